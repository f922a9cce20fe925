/*
 * Declares the navigation a fragment can ask its host for: pushing a fragment by class, with or
 * without a Bundle of arguments and an int for a result, hiding or showing one, replacing one, and
 * linking a target fragment with a request code.
 */
package com.cydedex.library.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * <p>Navigation operations a fragment can request from its host.</p>
 */
public interface FragmentRouter {

    void setTargetFragment(Fragment sourceFragment, Fragment targetFragment, int requestCode);

    void pushFragment(Fragment sourceFragment, Class<? extends Fragment> targetFragment);

    void pushFragmentWithArgs(Fragment sourceFragment, Class<? extends Fragment> targetFragment, Bundle args);

    void pushFragmentWithArgsForResult(Fragment sourceFragment, Class<? extends Fragment> targetFragment, Bundle args, int flag);

    void pushFragmentForResult(Fragment sourceFragment, Class<? extends Fragment> targetFragment, int flag);

    void setFragmentHidden(Fragment fragment, boolean hide);

    void replaceFragment(Fragment oriFragment,Fragment targetFragment);
}
