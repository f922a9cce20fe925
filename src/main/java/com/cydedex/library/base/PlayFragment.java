package com.cydedex.library.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.cydedex.immersionbar.ImmersionBar;

/**
 * <p>Base of the app's dialog fragments: a full-width dialog without title showing the layout
 * from {@link #setLayoutId()}.</p>
 */
public abstract class PlayFragment extends DialogFragment {

    protected View mRootView;
    protected Window mWindow;
    protected ImmersionBar mImmersionBar;

    /**
     * @return the dialog's layout resource
     */
    protected abstract int setLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        mRootView = inflater.inflate(setLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isImmersionBarEnabled()) {
            mImmersionBar = ImmersionBar.with(this);
            mImmersionBar.init();
        }
    }

    /**
     * Stretches the dialog to the full width; subclasses may place it further (gravity,
     * animations) through {@link #mWindow}.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            mWindow = getDialog().getWindow();
            if (mWindow != null) {
                mWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Binds the views of {@link #mRootView}.
     */
    protected void initView() {
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }
}
