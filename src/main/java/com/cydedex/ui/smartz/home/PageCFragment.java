/*
 * Shows the static fragment_c layout with no data, views or listeners: newInstance only calls the
 * empty constructor, and both setup hooks are left empty.
 */
package com.cydedex.ui.smartz.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class PageCFragment extends BaseFragment {
    public PageCFragment() {
    }

    public static PageCFragment newInstance() {
        PageCFragment fragment = new PageCFragment();
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates without a parent, so root layout attributes are not resolved against a
        // container.
        return inflater.inflate(R.layout.fragment_c, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViewsAndEvents() {

    }
}
