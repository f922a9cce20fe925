/*
 * Shows a device's live video as swipeable pages of four channels each, with a white channel grid
 * hidden over the pager. Tapping the toolbar shows or hides the grid. Picking a channel turns the
 * pager to that channel's page and hides the grid. While the grid is open, the back key closes it
 * instead of leaving the screen. Orientation changes switch between the portrait and landscape
 * layouts.
 */
package com.cydedex.ui.media.multichannel;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.media.play.BaseMediaActivity;

/**
 * Live view of a new-platform NVR or group, four channels per page (MultiChannelLiveFragment).
 * Tapping the title shows a grid of all channels; picking one turns to its page.
 */
public class MultiCameraPlayActivity extends BaseMediaActivity {
    /**
     * Channel n is on page n / 4. For example, channel 6 is on page 1.
     */
    private static final int CHANNELS_PER_PAGE = 4;

    private ViewPager pager;
    private RecyclerView channelGrid;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container);
        setTitle(mDeviceItem != null ? mDeviceItem.getDeviceName() : "");

        FrameLayout frame = new FrameLayout(this);
        pager = new ViewPager(this);
        // FragmentStatePagerAdapter adds its page fragments to the container by that container's
        // id, so the pager needs an id.
        pager.setId(View.generateViewId());
        frame.addView(pager);
        channelGrid = new RecyclerView(this);
        channelGrid.setBackgroundColor(Color.WHITE);
        channelGrid.setLayoutManager(new GridLayoutManager(this, 2));
        channelGrid.setVisibility(View.GONE);
        frame.addView(channelGrid);
        // below the toolbar of the container layout
        LinearLayout root = (LinearLayout) ((FrameLayout) findViewById(android.R.id.content)).getChildAt(0);
        // With a height of 0 and a weight of 1, the frame fills the space that the toolbar leaves.
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        final int channel = getIntent().getIntExtra("device_channel", 0);
        // The count is at least 1, so there is always at least one page.
        final int channelCount = mDeviceItem != null ? Math.max(mDeviceItem.channelCount(), 1) : 1;
        // This is a ceiling division. For example, 9 channels give (9 + 3) / 4 = 3 pages.
        final int pages = (channelCount + CHANNELS_PER_PAGE - 1) / CHANNELS_PER_PAGE;
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Only the page holding the starting channel gets that channel's slot within the
                // page; every other page starts at slot 0. For example, channel 6 gives page 1,
                // slot 2.
                int index = position == channel / CHANNELS_PER_PAGE ? channel % CHANNELS_PER_PAGE : 0;
                return MultiChannelLiveFragment.newInstance(mDeviceItem, position, index);
            }

            @Override
            public int getCount() {
                return pages;
            }
        });
        pager.setCurrentItem(channel / CHANNELS_PER_PAGE, false);

        ChannelAdapter adapter = new ChannelAdapter(this, mDeviceItem);
        adapter.setChannelSelectListener(new ChannelAdapter.ChannelSelectListener() {
            @Override
            public void onChannelSelected(View view, int selected) {
                pager.setCurrentItem(selected / CHANNELS_PER_PAGE, false);
                channelGrid.setVisibility(View.GONE);
            }
        });
        channelGrid.setAdapter(adapter);
        if (mToolbar != null) {
            mToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channelGrid.setVisibility(isGridVisible() ? View.GONE : View.VISIBLE);
                }
            });
        }
        // The first layout follows the current orientation, since no configuration change has
        // arrived yet.
        setPortraitLayout(AppUtil.isPortrait());
    }

    public boolean isGridVisible() {
        return channelGrid != null && channelGrid.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        if (isGridVisible()) {
            channelGrid.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape gets the portrait layout.
        setPortraitLayout(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
    }
}
