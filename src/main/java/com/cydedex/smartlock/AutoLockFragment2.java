/*
 * Lets the user choose how long the smart lock waits before locking again, from five fixed
 * choices, and saves that choice to the hub. onCreate reads the DeviceItem from the arguments.
 * initViews builds one checkable row per choice, based on the device's current lock_duration.
 * Tapping a row moves the single check mark and updates selectedIndex. The save button sends the
 * seconds at selectedIndex through saveLockDuration; on success the new value is written into the
 * DeviceItem, posted as event 415, and the fragment goes back.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 锁定之后
 */
public class AutoLockFragment2 extends BaseFragment implements View.OnClickListener {

    private ListView listView;
    private LockDurationAdapter adapter;
    private TextView saveButton;
    private TextView titleView;

    /**
     * Indexes both durationLabels and durationSeconds. It stays 0 when the stored duration matches
     * no choice, so saving then sends 10 seconds.
     */
    private int selectedIndex = 0;
    private List<LockDurationItem> items = new ArrayList<LockDurationItem>();
    /**
     * durationLabels and durationSeconds are parallel arrays: entry i of one is the text shown for
     * the seconds in entry i of the other, so both must keep the same length and order.
     */
    private String[] durationLabels = { "10 seconds", "20 seconds", "30 seconds",
            "1 minute", "3 minutes" };
    private int[] durationSeconds = { 10, 20, 30, 60, 180 };

    private DeviceItem deviceItem;

    Dialog loadingDialog = null;

    /**
     * Builds a one-element JSON array holding the device's physical_id and the new lock_duration
     * in seconds; for example, the 1 minute row sends lock_duration 60.
     */
    private void saveLockDuration(final int duration) {
        JSONArray jsonArray = new JSONArray();
        JSONObject finger = new JSONObject();
        try {
            finger.put("physical_id", deviceItem.physical_id);
            finger.put("lock_duration", duration);
            jsonArray.put(finger);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loading dialog is shown only when setHubList reports that the request was sent, and
        // a second dialog is never stacked on one already showing.
        if (DeviceRequests.setHubList(deviceItem, jsonArray.toString(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int requestCode, JSONObject result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Only a successful result updates the local copy and leaves the page; on failure
                // the dialog is still dismissed and the user stays here.
                if (ResultUtils.isSuccess(requestCode)) {
                    // The duration is set before posting, so listeners of event 415 receive the
                    // object with the new value already in it.
                    deviceItem.lock_duration = duration;

                    EventMessage msg = new EventMessage();
                    msg.what = 415;
                    msg.obj = deviceItem;
                    EventBus.post(msg);

                    goBack();
                }
            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }
    }

    private void initData() {
        items.clear();

        // A duration of 0 is treated as 20 seconds. This writes 20 into the DeviceItem itself, so
        // the second row gets checked.
        if (deviceItem.lock_duration == 0) deviceItem.lock_duration = 20;

        for (int i = 0; i < durationLabels.length; i++) {
            LockDurationItem item = new LockDurationItem();
            item.setData(durationLabels[i]);
            // Exactly one row is checked when the stored duration equals a listed value; a value
            // such as 45 checks none and leaves selectedIndex unchanged.
            if (deviceItem.lock_duration == durationSeconds[i]) {
                item.setbCheck(true);
                selectedIndex = i;
            } else {
                item.setbCheck(false);
            }
            items.add(item);
        }
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        setTitle("Auto Locking");
    }

    @Override
    protected void initViews() {
        // initData must run before the adapter is built, because the adapter shows the same items
        // list that initData fills.
        initData();
        listView = (ListView) findView(R.id.lv_lock);
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Auto Locking");
        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);

        adapter = new LockDurationAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Clearing every flag before setting the tapped one keeps a single check mark. The
                // adapter holds this same list, so notifyDataSetChanged redraws from it.
                for (LockDurationItem item : items) {
                    item.setbCheck(false);
                }

                items.get(i).setbCheck(true);

                selectedIndex = i;

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting_lockafter, container, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.text_save:

            // Sends the seconds for the last tapped or initially matched row; for example, index 3
            // sends 60.
            saveLockDuration(durationSeconds[selectedIndex]);

            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    class LockDurationItem implements Serializable {
        private String data;

        private Boolean bCheck;

        public String getData() {
            return data;
        }

        public Boolean getbCheck() {
            return bCheck;
        }

        public void setData(String str) {
            this.data = str;
        }

        public void setbCheck(Boolean b) {
            this.bCheck = b;
        }
    }

    /**
     * Renders the list it is handed, which is the fragment's own items list, so changes made in
     * the click listener appear after notifyDataSetChanged.
     */
    class LockDurationAdapter extends BaseAdapter {

        private List<LockDurationItem> items;

        public LockDurationAdapter(List<LockDurationItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates the row and looks up its views only once, then reuses them from the tag
            // when the list recycles the row.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_smartlocl_after, null);
                viewHolder = new ViewHolder();
                viewHolder.container = (RelativeLayout) view.findViewById(R.id.rl_prority);
                viewHolder.labelView = (TextView) view.findViewById(R.id.tv_priority);
                viewHolder.checkIcon = (ImageView) view.findViewById(R.id.img_priority);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.labelView.setText(items.get(i).getData());
            // getbCheck returns a Boolean that is unboxed here; initData sets it on every item, so
            // it is never null.
            if (items.get(i).getbCheck()) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkIcon.setVisibility(View.GONE);
            }

            return view;
        }

        public class ViewHolder {
            private RelativeLayout container;
            private ImageView checkIcon;
            private TextView labelView;
        }
    }
}
