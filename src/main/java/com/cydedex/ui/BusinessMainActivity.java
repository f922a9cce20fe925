package com.cydedex.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.fragment.MeBusinessFragment;
import com.cydedex.ui.fragment.WebFragment;

/**
 * Home of a business login: the portal page (WebFragment, which loads this activity's "url"
 * extra) and the business Me tab with the logout, switched by the two tabs at the bottom.
 */
public class BusinessMainActivity extends BaseActivity implements View.OnClickListener {

    private Fragment[] pages;
    private View[] tabs;
    private int current = -1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_business_main);
        Fragment web = getSupportFragmentManager().findFragmentByTag("page0");
        Fragment me = getSupportFragmentManager().findFragmentByTag("page1");
        pages = new Fragment[]{web != null ? web : new WebFragment(), me != null ? me : new MeBusinessFragment()};
        tabs = new View[]{findViewById(R.id.tv_business_tab_web), findViewById(R.id.tv_business_tab_me)};
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
        showPage(0);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showPage(i);
                return;
            }
        }
    }

    /** Adds the page the first time, then only hides and shows, so the web page keeps its state. */
    private void showPage(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i != index && pages[i].isAdded()) {
                transaction.hide(pages[i]);
            }
        }
        if (pages[index].isAdded()) {
            transaction.show(pages[index]);
        } else {
            transaction.add(R.id.fl_business_content, pages[index], "page" + index);
        }
        transaction.commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
        current = index;
    }
}
