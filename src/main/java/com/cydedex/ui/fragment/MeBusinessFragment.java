/*
 * Shows the business "me" page, whose only wired control is the logout item. Tapping logout starts
 * StartActivity and then calls finish. The shared-preference callback and initData are empty, and
 * onCreate only writes a debug log when arguments are present.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.login.StartActivity;

public class MeBusinessFragment extends BaseFragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private TextTextItemView logoutItem;

    @Override
    protected void initViews() {
        // The view cast relies on item_logout in the inflated layout being a TextTextItemView; the
        // fragment itself receives the click.
        logoutItem = (TextTextItemView) findView(R.id.item_logout);
        logoutItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item_logout) {
            Log.d("alex", "in on click logout");
            startActivity(new Intent(getContext(), StartActivity.class));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are checked but not read; only their presence is logged.
        if (getArguments() != null) {
            Log.d("alex", "here");
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_me_business, container, false);
    }
}
