/*
 * Shows three fragment pages in a ViewPager, built on demand by a FragmentPagerAdapter whose
 * getItem maps each position to a new fragment instance. The adapter keeps the fragments it has
 * made in the support fragment manager, so getItem runs again only when a page has to be
 * recreated.
 */
package com.cydedex.ui.smartz;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.smartz.home.HomeFragment;
import com.cydedex.ui.smartz.home.PageBFragment;
import com.cydedex.ui.smartz.home.PageCFragment;

/**
 * The home of the simplified brand: the overview page (alarms, devices, tips) and two more pages
 * side by side.
 */
public class SmartzHomeActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smartz_home);
        ViewPager pager = (ViewPager) findViewById(R.id.vp_smartz_home);
        // Only the visible page is resumed. The other pages stop at the started state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return HomeFragment.newInstance();
                } else if (position == 1) {
                    return PageBFragment.newInstance();
                }
                // Position 2, and any other value, falls through to PageCFragment.
                return PageCFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }
}
