/*
 * The pager drives instantiateItem, setPrimaryItem and destroyItem within one update. All of their
 * fragment operations go into a single pending transaction, which finishUpdate commits. The object
 * handed back for a page is its Integer position, and isViewFromObject looks up the live fragment
 * by that key. Each fragment is tagged by container id and position, so one detached earlier or
 * restored by the FragmentManager is found and reattached instead of being built again.
 */
package com.cydedex.support.widget.viewpagerindicator;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * A fragment pager adapter that builds a page's fragment (getItem) only when the page is shown,
 * not when it is merely next to the shown one. Built fragments are detached when the pager drops
 * their page and attached again when it comes back.
 */
public abstract class LazyBaseViewPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Holds fragments currently attached, keyed by page position. destroyItem removes the entry.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    /**
     * Created on first need and set back to null after each commit.
     */
    private FragmentTransaction transaction;
    private Fragment primary;

    public LazyBaseViewPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    private static String tagOf(int containerId, int position) {
        return "lazy:pager:" + containerId + ":" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If no tagged fragment exists, nothing is built yet; setPrimaryItem creates it when the
        // page becomes current.
        Fragment fragment = fragmentManager.findFragmentByTag(tagOf(container.getId(), position));
        if (fragment != null) {
            transaction().attach(fragment);
            fragments.put(position, fragment);
            // A reattached page starts out invisible to the user until setPrimaryItem picks it.
            hide(fragment);
        }
        // Until the page is shown, its key stands for the fragment still to be built.
        return position;
    }

    private static void hide(Fragment fragment) {
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            // The first time a page becomes primary, getItem builds it. The add joins the same
            // pending transaction.
            fragment = getItem(position);
            fragments.put(position, fragment);
            transaction().add(container.getId(), fragment, tagOf(container.getId(), position));
        }
        // Repeated calls for the same page do nothing. A switch hides the previous fragment before
        // marking the new one visible.
        if (fragment != primary) {
            if (primary != null) {
                hide(primary);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.get(position);
        if (fragment != null) {
            // Detach keeps the fragment in the manager under its tag, which is what
            // instantiateItem finds later. Clearing primary keeps a later switch from hiding a
            // detached fragment.
            transaction().detach(fragment);
            fragments.remove(position);
            if (fragment == primary) {
                primary = null;
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Committing now means newly added fragments have views before the pager calls
            // isViewFromObject. The state-loss variant also runs after the activity state has been
            // saved.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page whose fragment is not built yet, or has no view, matches no view.
        Fragment fragment = fragments.get((Integer) object);
        return fragment != null && fragment.getView() == view;
    }
}
