/*
 * Shows the lock's alert history in a pull-to-refresh list and labels each entry with the
 * fingerprint name or user behind it. The first load and every pull-down fetch the fingerprint
 * list through FingerPrintListLoader first, and only then the newest alerts from AlarmListManager,
 * so names are ready when rows are drawn. Pulling up fetches more alerts using the create_time of
 * the last one shown and appends them, dropping an entry repeated at the boundary. The adapter
 * groups rows by day, showing the date only on the first alert of each day, and an empty-tip view
 * replaces the list when there is nothing to show.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.smartlock.FingerListResponse.FingerItem;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SmartLockAlertActivity extends BaseActivity {
    /**
     * Set by each successful fingerprint load and null until then. While it is null, rows show the
     * user name or the bare time.
     */
    private List<FingerItem> fingerprints;
    private PullToRefreshListView alertListView;
    private AlertAdapter alertAdapter;
    private LinearLayout emptyTipView;
    /**
     * Passed as the fingerprint argument to every loadAlarms call; nothing here reassigns it.
     */
    private String fingerId = "";

    private DeviceItem deviceItem;


    // 加载指纹信息和手机Alert。这样指纹信息能够提前加载好，alert列表展示的时候烂命能够显示指纹信息。
    private void loadFingerprintsAndAlerts() {
        // If the fingerprint load fails, the alert request is skipped, so the list keeps what it
        // showed before.
        FingerPrintListLoader.getInstance().loadFingerPrints(deviceItem, new FingerPrintListLoader.FingerPrintListCallback() {
            @Override
            public void onResult(boolean success, List<FingerItem> fingers) {
                if (success) {
                    fingerprints = fingers;
                    // The time argument here is 0, whereas loadOlderAlerts passes the create_time
                    // of the last alert shown.
                    AlarmListManager.getInstance().loadAlarms(deviceItem.hub_id, deviceItem.physical_id, null, fingerId, 0, new LatestAlertsCallback());
                } else {
                    alertListView.onRefreshComplete();
                    showToast(getString(R.string.tip_operation_failed));
                }
            }
        });
    }


    private class LatestAlertsCallback implements AlarmListManager.AlarmListCallback {
        @Override
        public void onResult(int code, List<AlarmItem> alarms, int requestCount) {
            // Called first so the pull indicator stops whether or not the request succeeded.
            alertListView.onRefreshComplete();
            if (ResultUtils.isSuccess(code)) {
                // The fetched list replaces the adapter's list by reference. Later pull-up pages
                // are appended to that same list object.
                alertAdapter.setAlarms(alarms);
                alertAdapter.notifyDataSetChanged();
                alertListView.onRefreshComplete();
                // An empty result hides the list and shows the tip view instead.
                setListVisible(!alarms.isEmpty());
            } else {
                // 请求失败同返回结果为空时逻辑一致，保证在未连接网络等情况下能够正常显示界面
                setListVisible(false);
            }
        }
    }

    private class OlderAlertsCallback implements AlarmListManager.AlarmListCallback {
        @Override
        public void onResult(int code, List<AlarmItem> alarms, int requestCount) {
            alertListView.onRefreshComplete();
            if (ResultUtils.isSuccess(code)) {
                // An empty page ends the pull with nothing appended.
                if (alarms.isEmpty()) {
                    return;
                }
                // If the first fetched alert has the same id as the last one shown, it is dropped,
                // so the boundary alert is not listed twice. Example: shown [a1..a20] and fetched
                // [a20, a21, a22] gives an appended [a21, a22].
                if (alarms.get(0).id.contentEquals(alertAdapter.getAlarms().get(alertAdapter.getAlarms().size() - 1).id)) {
                    alarms.remove(0);
                }
                alertAdapter.appendAlarms(alarms);
                alertAdapter.notifyDataSetChanged();
                alertListView.onRefreshComplete();
            }
        }
    }


    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
            loadFingerprintsAndAlerts();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
            loadOlderAlerts();
        }
    };

    private void loadOlderAlerts() {
        // With nothing loaded there is no create_time to page from, so the pull ends and the empty
        // tip is shown.
        if(alertAdapter.getAlarms().isEmpty()) {
            alertListView.onRefreshComplete();
            setListVisible(false);
            return;
        }
        // The last item in the adapter is the paging point, and its create_time goes to
        // loadAlarms.
        long lastAlertTime = alertAdapter.getAlarms().get(alertAdapter.getAlarms().size() - 1).create_time;
        AlarmListManager.getInstance().loadAlarms(deviceItem.hub_id, deviceItem.physical_id, null, fingerId, lastAlertTime, new OlderAlertsCallback());
    }

    /**
     * Exactly one of the list and the empty tip is visible at a time.
     */
    private void setListVisible(boolean visible) {
        alertListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        emptyTipView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smart_lockalert);
        setTitle(R.string.txt_smartlock_title_alert);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        alertAdapter = new AlertAdapter();
        alertListView = (PullToRefreshListView) findViewById(R.id.mLv_alarm);
        emptyTipView = (LinearLayout) findViewById(R.id.mLL_tip);
        alertListView.setAdapter(alertAdapter);
        // BOTH turns on pull-down, which fetches the newest alerts, and pull-up, which fetches
        // more, on the same list.
        alertListView.setMode(PullToRefreshBase.Mode.BOTH);
        alertListView.setOnRefreshListener(refreshListener);
        loadFingerprintsAndAlerts();
    }

    /**
     * Scans every fingerprint and keeps the last one whose id matches the alarm's finger_id
     * exactly, case-sensitive. It returns the empty string when none match. getView calls it only
     * when finger_id is non-empty and fingerprints have loaded.
     */
    public String findFingerName(AlarmItem alarmItem, List<FingerItem> fingerItems) {
        String fingerName = "";
        for (FingerItem fingerItem : fingerItems) {
            if (fingerItem.getFinger_id().contentEquals(alarmItem.finger_id)) {
                fingerName = fingerItem.getFinger_name();
            }
        }
        return fingerName;
    }

    class AlertAdapter extends BaseAdapter {
        List<AlarmItem> alarms = new ArrayList<AlarmItem>();

        private void setAlarms(List<AlarmItem> alarmList) {
            alarms = alarmList;
        }

        private void appendAlarms(List<AlarmItem> alarms) {
            this.alarms.addAll(alarms);
        }

        private List<AlarmItem> getAlarms() {
            return alarms;
        }

        /**
         * Compares this alert's GMT-formatted day with the previous alert's day. Example: when two
         * neighbouring alerts format to the same day string, the second returns false and shares
         * the first one's header. Row 0 always shows its date.
         */
        boolean shouldShowDate(List<AlarmItem> alarmItems, int position) {
            if (position == 0) {
                return true;
            }
            String lastTime = DateUtil.formatMillisGmt("MMM dd, yyyy", alarmItems.get(position - 1).create_time);
            String currentTime = DateUtil.formatMillisGmt("MMM dd, yyyy", alarmItems.get(position).create_time);
            if (lastTime.contentEquals(currentTime)) {
                return false;
            }
            return true;
        }

        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null for every position; getView reads alarms directly.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            AlertViewHolder holder = null;
            if (v == null) {
                holder = new AlertViewHolder();
                v = View.inflate(SmartLockAlertActivity.this, R.layout.item_layout_lockalarm, null);
                holder.dateView = (TextView) v.findViewById(R.id.tv_item_date);
                holder.iconView = (ImageView) v.findViewById(R.id.alarm_type_icon);
                holder.typeView = (TextView) v.findViewById(R.id.tv_alarm_type);
                holder.descView = (TextView) v.findViewById(R.id.tv_alarm_desc);
                v.setTag(holder);
            } else {
                holder = (AlertViewHolder) v.getTag();
            }

            AlarmItem alarmItem = alarms.get(pos);
            String fingerName = "";

            if (!TextUtils.isEmpty(alarmItem.finger_id) && fingerprints != null && !fingerprints.isEmpty()) {
                fingerName = findFingerName(alarmItem, fingerprints);
            }

            String smartLockUserName = alarmItem.from_username;

            // Label priority is the fingerprint name, then from_username, then the time alone. The
            // time is always formatted as hh:mm:ss a in GMT.
            if (!TextUtils.isEmpty(fingerName)) {
                String show_time_and_finger = DateUtil.formatMillisGmt("hh:mm:ss a", alarmItem.create_time) + " by " + fingerName;
                holder.typeView.setText(show_time_and_finger);
            } else if (!TextUtils.isEmpty(smartLockUserName)) {
                String show_time_and_username = DateUtil.formatMillisGmt("hh:mm:ss a", alarmItem.create_time) + " by " + smartLockUserName;
                holder.typeView.setText(show_time_and_username);
            } else {
                String onlyTime = DateUtil.formatMillisGmt("hh:mm:ss a", alarmItem.create_time);
                holder.typeView.setText(onlyTime);
            }

            holder.dateView.setText(DateUtil.formatMillisGmt("MMM dd, yyyy", alarms.get(pos).create_time));
            // The date text is set on every row but hidden unless this alert starts a new day,
            // according to shouldShowDate.
            holder.dateView.setVisibility(shouldShowDate(alarms, pos) ? View.VISIBLE : View.GONE);

            // The description pairs the alert time with the device name that
            // AlarmItem.getDeviceName gives for this lock.
            holder.descView.setText(String.format("%s - %s", DateUtil.formatMillisGmt("hh:mm:ss a", alarms.get(pos).create_time), alarms.get(pos).getDeviceName(deviceItem)));
            // Type 38 gets the unlock icon; any other type gets the lock icon.
            holder.iconView.setImageResource(alarms.get(pos).type == 38 ? R.drawable.icon_alarm_smartlock_unlock : R.drawable.icon_alarm_smartlock_lock);
            return v;
        }

        class AlertViewHolder {
            public TextView dateView = null;
            public ImageView iconView = null;
            public TextView typeView = null;
            public TextView descView = null;
        }
    }
}
