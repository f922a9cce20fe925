/*
 * Shows a ViewPager of live-view pages for one hub, taking the hub, its camera id list and an
 * optional title from the arguments. Each page is a MultiChannelLiveFragment built from the hub
 * and the page index. The camera list is only counted, to size the pager at four channels per
 * page.
 */
package com.cydedex.ui.room;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.media.multichannel.MultiChannelLiveFragment;

import java.util.List;

/**
 * Live view of the cameras of a room hub ("extra_hub_device", cameras in "extra_id_list"), four
 * per page, titled with the room's name ("extra_title").
 */
public class RoomLiveFragment extends BaseFragment {
    private static final int CHANNELS_PER_PAGE = 4;

    private ViewPager pager;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        pager = new ViewPager(inflater.getContext());
        // The pager adapter places page fragments into the container by its view id, so the pager
        // needs one.
        pager.setId(View.generateViewId());
        return pager;
    }

    @Override
    protected void initViews() {
        String title = stringFromArguments("extra_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        final DeviceItem hub = (DeviceItem) serializeFromArguments("extra_hub_device");
        List<String> ids = getArguments() != null ? getArguments().getStringArrayList("extra_id_list") : null;
        int cameras = ids != null ? ids.size() : 0;
        // Ceiling division with at least one page: 5 cameras give (5 + 3) / 4 = 2 pages, and 0
        // cameras give 1. Without a hub there are no pages.
        final int pages = hub == null ? 0 : Math.max(1, (cameras + CHANNELS_PER_PAGE - 1) / CHANNELS_PER_PAGE);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return MultiChannelLiveFragment.newInstance(hub, position, 0);
            }

            @Override
            public int getCount() {
                return pages;
            }
        });
    }
}
