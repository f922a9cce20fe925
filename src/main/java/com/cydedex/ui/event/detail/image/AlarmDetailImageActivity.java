/*
 * Builds its layout in code: a white title line above a black ViewPager with one page per alarm
 * from the intent list. Each page loads the first non-empty URL of the alarm's comma-separated
 * image_url through ImageLoader. showAlarm runs for the start page and on every page change: it
 * rewrites the title with the alarm's accessory name and creation time shifted by the device
 * offset, and marks an unread alarm read both on the item and through AlarmListManager. A
 * "device_item" extra, when present, is used for every alarm; otherwise each alarm's device is
 * looked up by from_id.
 */
package com.cydedex.ui.event.detail.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.DateUtil;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the pictures of alarms without video ("extra_alarm_list"), starting at
 * "extra_select_index". The line above them shows the device and the time of the alarm in front, and an
 * unread alarm is marked read once shown.
 */
public class AlarmDetailImageActivity extends BaseActivity {
    /**
     * The activity's own copy, so the pager's count cannot change under it.
     */
    private final List<AlarmItem> alarms = new ArrayList<>();
    private DeviceItem device;
    private TextView title;

    @Override
    @SuppressWarnings("unchecked")
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        List<AlarmItem> list = (List<AlarmItem>) getIntent().getSerializableExtra("extra_alarm_list");
        if (list != null) {
            alarms.addAll(list);
        }
        // Optional; when null each alarm's device is looked up in showAlarm.
        device = (DeviceItem) getIntent().getSerializableExtra("device_item");
        int index = getIntent().getIntExtra("extra_select_index", 0);

        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(0xFF000000);
        // the page has no action bar: the device and time show in a line above the pictures
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF000000);
        title = new TextView(this);
        title.setTextColor(0xFFFFFFFF);
        // Raw pixels, not density-independent ones.
        title.setPadding(24, 24, 24, 24);
        page.addView(title);
        // Height 0 with weight 1 lets the pager fill all the space below the title.
        page.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showAlarm(position);
            }
        });
        // Called directly because no page change is reported when the start page is 0, already
        // current; with an out-of-range index the pager stays on page 0 and the title stays empty.
        if (index >= 0 && index < alarms.size()) {
            pager.setCurrentItem(index, false);
            showAlarm(index);
        }
    }

    private void showAlarm(int position) {
        AlarmItem alarm = alarms.get(position);
        // An offset_seconds of 3600 adds 3,600,000 ms to create_time before formatting; with no
        // device the time is formatted unshifted.
        DeviceItem owner = device != null ? device : DeviceManager.getInstance().getDevice(alarm.from_id);
        title.setText(alarm.getAccessoryName(owner) + "  "
                + DateUtil.formatMillisGmt("yyyy-MM-dd HH:mm:ss",
                alarm.create_time + (owner != null ? owner.offset_seconds * 1000L : 0L)));
        if (alarm.if_read == 0) {
            // Set on the item first, so paging back to this alarm does not call markRead again.
            alarm.if_read = 1;
            AlarmListManager.getInstance().markRead(alarm, 1, null);
        }
    }

    private static String firstImage(AlarmItem alarm) {
        if (TextUtils.isEmpty(alarm.image_url)) {
            return null;
        }
        // Skips blank parts: for ",  ,a.jpg" the first non-empty trimmed part is "a.jpg"; an
        // all-blank list gives null and the page stays black.
        for (String url : alarm.image_url.split(",")) {
            if (!TextUtils.isEmpty(url.trim())) {
                return url.trim();
            }
        }
        return null;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page's ImageView is also the key object returned by instantiateItem, so identity
            // is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView image = new ImageView(AlarmDetailImageActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            String url = firstImage(alarms.get(position));
            if (url != null) {
                // The final ImageView is captured so the loaded bitmap lands on this page's own
                // view.
                ImageLoader.loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        image.setImageBitmap(bitmap);
                    }
                });
            }
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
