/*
 * Shows a fixed switch layout with no data or click handling; the view is inflated against the
 * container without attaching it, and its root is kept in rootView.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class SwitchFragment extends BaseFragment {

    private View rootView;

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_switch, container, false);
        return rootView;
    }
}
