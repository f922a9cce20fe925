/*
 * Hosts fragments in the single R.id.fragment_content container and implements FragmentRouter for
 * navigation between them. On start it reads a fragment class from the 'extra_fragment' intent
 * extra, builds it with the remaining extras as arguments, and places it with setFragmentHidden.
 * Each push method creates a fragment through instantiateFragment and passes it to
 * switchToFragment. switchToFragment adds the new fragment over the current one, hides the current
 * one and records a back-stack entry; for BaseFragment targets it also stores the source fragment
 * and request code. onBackPressed finishes the activity rather than popping the last remaining
 * entry.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.base.FragmentRouter;
import com.cydedex.support.util.Logger;

@SuppressWarnings("unchecked")
public abstract class BaseFragmentActivity extends BaseActivity2 implements FragmentRouter {
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The content view is set before any transaction so the fragment_content container exists
        // when the first fragment is placed.
        setContentView(R.layout.activity_standard);
        if (intent != null && intent.hasExtra("extra_fragment")) {
            Bundle bundle = intent.getExtras();
            Class<? extends Fragment> fragmentClazz = (Class) bundle.getSerializable("extra_fragment");
            // The class extra is removed so only real arguments remain; if nothing else is left
            // the fragment gets null args, which instantiateFragment turns into an empty Bundle.
            bundle.remove("extra_fragment");
            Fragment fragment = instantiateFragment(fragmentClazz, !bundle.isEmpty() ? bundle : null);
            // 'add_to_back_stack' defaults to true, so the first fragment normally occupies one
            // back-stack entry.
            setFragmentHidden(fragment, intent.getBooleanExtra("add_to_back_stack", true));
        }
    }
    
    /**
     * Supplied target fragment must not be null
     *
     * @param currentFragment
     * @param targetFragment
     * @param requestCode
     */
    private void switchToFragment(Fragment currentFragment, Fragment targetFragment, int requestCode) {
        Logger.info("Fragment: " + targetFragment.getClass().getName());
        
        // Only BaseFragment subclasses receive the source fragment and request code; other
        // fragments are added without them.
        if (targetFragment instanceof BaseFragment) {
            BaseFragment tempFrag = (BaseFragment) targetFragment;
            tempFrag.setSourceFragment(currentFragment);
            tempFrag.setRequestCode(requestCode);
        }
        
        // The simple class name serves as both the fragment tag and the back-stack name, so two
        // instances of the same class share a tag.
        String targetTag = targetFragment.getClass().getSimpleName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        int animEnter = R.anim.h_fragment_enter;
        int animExit = R.anim.h_fragment_exit;
        int animPopEnter = R.anim.h_fragment_pop_enter;
        int animPopExit = R.anim.h_fragment_pop_exit;
        
        transaction.setCustomAnimations(animEnter, animExit, animPopEnter, animPopExit);
        // Adding instead of replacing keeps the current fragment alive. Hiding it and recording
        // the entry lets a back press pop to it, using the pop animations.
        transaction.add(R.id.fragment_content, targetFragment, targetTag);
        transaction.hide(currentFragment);
        transaction.addToBackStack(targetTag);
        transaction.commit();
    }
    
    @Override
    public void setFragmentHidden(Fragment targetFragment, boolean saveState) {
        Logger.info("Fragment: " + targetFragment.getClass().getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes whatever fragment is in the container; with saveState false the change
        // cannot be popped.
        transaction.replace(R.id.fragment_content, targetFragment, targetFragment.getClass().getSimpleName());
        if (saveState) {
            transaction.addToBackStack(targetFragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

    @Override
    protected BaseActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseActivity.TransitionMode.FADE;
    }
    
    public void startFragmentInstanceWithArgs(Fragment currentFragment, Fragment newFragment, Bundle args, int requestCode) {
        // Arguments are only set when both values are non-null, so an argument Bundle already on
        // newFragment is kept when args is null.
        if (newFragment != null && args != null) {
            newFragment.setArguments(args);
        }
        switchToFragment(currentFragment, newFragment, requestCode);
    }

    @Override
    public void pushFragmentForResult(Fragment currentFragment, Class<? extends Fragment> clazz, int requestCode) {
        pushFragmentWithArgsForResult(currentFragment, clazz, null, requestCode);
    }

    @Override
    public void pushFragmentWithArgs(Fragment currentFragment, Class<? extends Fragment> clazz, Bundle args) {
        // A request code of -1 marks pushes that expect no result.
        pushFragmentWithArgsForResult(currentFragment, clazz, args, -1);
    }

    @Override
    public void pushFragment(Fragment currentFragment, Class<? extends Fragment> clazz) {
        pushFragmentWithArgsForResult(currentFragment, clazz, null, -1);
    }

    @Override
    public void replaceFragment(Fragment currentFragment, Fragment newFragment) {
        startFragmentInstanceWithArgs(currentFragment, newFragment, null, -1);
    }

    @Override
    public void pushFragmentWithArgsForResult(Fragment currentFragment, Class<? extends Fragment> clazz, Bundle args, int requestCode) {
        Fragment newFragment = instantiateFragment(clazz, args);
        switchToFragment(currentFragment, newFragment, requestCode);
    }

    @Override
    public void setTargetFragment(Fragment currentFragment, Fragment newFragment, int requestCode) {
        startFragmentInstanceWithArgs(currentFragment, newFragment, null, requestCode);
    }

    /**
     * Requires a public no-argument constructor. Any failure, including a null class, is rethrown
     * as a RuntimeException. The returned fragment always has a non-null arguments Bundle.
     */
    public <T extends Fragment> T instantiateFragment(Class<T> clazz, Bundle args) {
        try {
            Fragment fragment = clazz.newInstance();
            if (fragment != null) {
                if (args != null) {
                    fragment.setArguments(args);
                } else {
                    fragment.setArguments(new Bundle());
                }
            }
            return (T) fragment;
        } catch (Exception e) {
            throw new RuntimeException("StandardActivity::newFragment() failed.");
        }
    }
    
    @Override
    public void onBackPressed() {
        // When getBackStackEntryCount() returns 0 or 1, the activity finishes instead of delegating
        // to super.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
