/*
 * onCreate builds two parallel lists, page ids and page titles, with one entry per tab. initViews
 * feeds them to a pager adapter that makes one DeviceSettingFragment per page. For a device that
 * is not a group, page 0 is the device itself and the pages from 1 on are its passive_device
 * channels. For a group, every page is a member. The selected channel is shifted by that same
 * offset to find the page opened first.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a device with channels (an NVR, a repeater, a group): one tab for the device itself
 * (not for a group, which has no settings of its own) and one per channel. The tab of the channel
 * in "extra_selected_channel" is shown first.
 */
public class NvrChannelSettingsFragment extends BaseFragment {

    private DeviceItem deviceItem;
    private int selectedChannel;
    /**
     * Index-aligned with pageTitles: entry i of each list describes tab i, so both must always be
     * added to together.
     */
    private final List<String> pageIds = new ArrayList<>();
    private final List<String> pageTitles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        selectedChannel = intFromArguments("extra_selected_channel", 0);
        if (!deviceItem.isGroup()) {
            pageIds.add(deviceItem.physical_id);
            pageTitles.add(deviceItem.getDeviceName());
        }
        if (deviceItem.isGroup()) {
            if (deviceItem.members != null) {
                for (int i = 0; i < deviceItem.members.size(); i++) {
                    DeviceItem member = deviceItem.getDevice(i);
                    // The tab title falls back to the member's id string when getDevice(i) returns
                    // null for that index.
                    pageIds.add(deviceItem.members.get(i));
                    pageTitles.add(member != null ? member.getDeviceName() : deviceItem.members.get(i));
                }
            }
        } else if (deviceItem.passive_device != null) {
            for (AccessItem channel : deviceItem.passive_device) {
                pageIds.add(channel.physical_id);
                // The title is chosen in order: device_name, then nick_name, then a numbered label
                // using channel_id + 1. For example, a channel with channel_id 0 and no names
                // shows as number 1.
                String name = !TextUtils.isEmpty(channel.device_name) ? channel.device_name : channel.nick_name;
                pageTitles.add(!TextUtils.isEmpty(name) ? name
                        : getString(R.string.txt_nvr_channel_num, channel.channel_id + 1));
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_nvr_channel_settings, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(deviceItem.getDeviceName());
        ViewPager pager = (ViewPager) findView(R.id.vp_channels);
        TabLayout tabs = (TabLayout) findView(R.id.tab_channels);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Only page 0 of a device that is not a group is the device itself. Every other
                // page, and every page of a group, is opened as a channel.
                boolean isChannel = deviceItem.isGroup() || position > 0;
                return DeviceSettingFragment.newInstance(pageIds.get(position), false, isChannel, false);
            }

            @Override
            public int getCount() {
                return pageIds.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles.get(position);
            }
        });
        tabs.setupWithViewPager(pager);
        // With a single page, such as a plain device with no channels or a one-member group, the
        // tab strip is hidden.
        tabs.setVisibility(pageIds.size() > 1 ? View.VISIBLE : View.GONE);
        // For a device that is not a group, channel 2 maps to page 3 because page 0 is the device,
        // while for a group channel 2 is page 2. An out-of-range index leaves the pager on its
        // first page.
        int page = deviceItem.isGroup() ? selectedChannel : selectedChannel + 1;
        if (page >= 0 && page < pageIds.size()) {
            pager.setCurrentItem(page);
        }
    }
}
