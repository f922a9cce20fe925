package com.cydedex.library.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * <p>A pager of fixed fragments with tab titles. Subclasses give the pages in
 * {@link #getFragments()} and their titles, index for index, in {@link #getTitles()} or
 * {@link #getPageTitles()}.</p>
 */
public abstract class FragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment[] getFragments();

    public CharSequence[] getTitles() {
        return null;
    }

    public CharSequence[] getPageTitles() {
        return getTitles();
    }

    /**
     * The pages are asked for once and then kept, so each position keeps its fragment.
     */
    private Fragment[] fragments() {
        if (fragments == null) {
            fragments = getFragments();
        }
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments()[position];
    }

    @Override
    public int getCount() {
        return fragments().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence[] titles = getPageTitles();
        return titles != null && position < titles.length ? titles[position] : null;
    }
}
