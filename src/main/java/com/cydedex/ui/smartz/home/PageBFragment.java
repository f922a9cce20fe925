/*
 * Shows the static fragment_b layout with no data, views or listeners: newInstance only calls the
 * empty constructor, and both setup hooks are left empty.
 */
package com.cydedex.ui.smartz.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class PageBFragment extends BaseFragment {
    public PageBFragment() {
    }

    public static PageBFragment newInstance() {
        PageBFragment fragment = new PageBFragment();
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates without a parent, so root layout attributes are not resolved against a
        // container.
        return inflater.inflate(R.layout.fragment_b, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViewsAndEvents() {

    }
}
