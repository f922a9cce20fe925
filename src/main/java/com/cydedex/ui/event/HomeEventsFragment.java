/*
 * Shows a pull-to-refresh list of alarm events, either for all devices or for the single device,
 * sub-device or group named in the fragment arguments, with device and category filter popups
 * above it. The popups write the shared fields deviceId, subDeviceId, filterKeyword, filterType
 * and filterSubType, and every reload goes through loadAlarms. loadAlarms picks one of four
 * AlarmListManager queries from the build flavor and the group flag and hands over an
 * AlarmLoadCallback. That callback replaces or appends adapter data, moves the lastCreateTime
 * paging cursor and refreshes the edit menu item. A listener registered in onCreate and removed in
 * onDestroy applies alarm removals and updates; subscription builds also add a footer row that
 * opens subscription or order pages depending on cloud status.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.helper.AlarmListManager.AlarmChangeListener;
import com.cydedex.helper.AlarmListManager.AlarmListCallback;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ResultUtils;
import com.cydedex.immersionbar.StatusBarHelper;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.EventFilterPopupWnd;
import com.cydedex.support.widget.EventFilterPopupWndSmartz;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.adapter.AlarmListAdapter;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "ValidFragment"})
public class HomeEventsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    // Shared AlarmListManager instance; while it is null, loadAlarms does nothing and no change
    // listener is registered.
    private AlarmListManager alarmLoader = null;

    private PullToRefreshListView alertListView;

    private ImageView leftIcon, rightIcon;
    private RelativeLayout deviceFilterLayout, categoryFilterLayout;
    private TextView deviceFilterText, categoryFilterText;

    private AlarmListAdapter alertAdapter;
    private View rootView;
    private View filterView;

    private Menu optionsMenu;
    private MenuInflater menuInflater;

    // Keyword sent only by the non-subscription queries in loadAlarms.
    private String filterKeyword = "";
    // Empty means the all-devices screen: the filter bar is shown and there is no back button;
    // otherwise it starts as the extra_hub_physical_id argument and can be replaced by the device
    // filter.
    private String deviceId = "";
    // Starts as the extra_physical_id argument; group queries never send it.
    private String subDeviceId = "";

    // Paging cursor for pull-up loads; 0 asks for the first page and is what every refresh sends.
    private long lastCreateTime = 0;

    private boolean isGroup = false;//是否是群组

    private View footerView;

    // First alarm of the first non-empty page in a subscription build; once set it is never
    // cleared, so the footer check in AlarmLoadCallback stops running.
    AlarmItem firstAlarm = null;

    // Filled in onCreate for subscription builds with a deviceId and turned into the
    // cloud_device_key extra, 1 or 0, by the footer click.
    boolean isLowPowerDevice = false;

    // Changes a label only when the text still has characters after trim and space removal, so a
    // blank value keeps the old label, while the matching arrow icon (left for device, right for
    // category) is always enabled or disabled. Any other view is ignored; text must not be null
    // because trim is called on it.
    private void setFilterText(TextView view, String text, boolean enable) {
        if (deviceFilterText == view) {
            if (!TextUtils.isEmpty(text.trim().replace(" ", ""))) {
                deviceFilterText.setText(text);
            }
            leftIcon.setEnabled(enable);
        } else if (categoryFilterText == view) {
            if (!TextUtils.isEmpty(text.trim().replace(" ", ""))) {
                categoryFilterText.setText(text);
            }
            rightIcon.setEnabled(enable);
        }
    }

    // Mode 1 comes from the device filter tap, and mode 2 from the category tap in
    // non-subscription builds; the popup opens with the current keyword, deviceId and subDeviceId.
    private void showDeviceFilter(final int filterTypeValue, final View anchor) {
        Logger.debugTagged("", "---mDeviceId--");
        EventFilterPopupWnd wnd = new EventFilterPopupWnd(activity, filterView, filterTypeValue, filterKeyword, deviceId,
                subDeviceId);
        wnd.setOnFilterListener(new EventFilterPopupWnd.OnFilterListener() {

            @Override
            public void onFilterResult(String keyword, String alertCategoryStr, String deviceId,
                                       String deviceFilterStr) {
                // The popup can report after the fragment stopped being active, when its views and
                // loading state must not be touched.
                if (!isActive()) {
                    return;
                }
                if (!TextUtils.isEmpty(keyword)) {
                    keyword.equalsIgnoreCase(filterKeyword);
                } else {
                    if (!TextUtils.isEmpty(filterKeyword)) {
                        filterKeyword.equalsIgnoreCase(keyword);
                    }
                }
                if (!TextUtils.isEmpty(deviceId)) {
                    deviceId.equalsIgnoreCase(HomeEventsFragment.this.deviceId);
                } else {
                    if (!TextUtils.isEmpty(HomeEventsFragment.this.deviceId)) {
                        HomeEventsFragment.this.deviceId.equalsIgnoreCase(deviceId);
                    }
                }
                // The keyword is always taken, but deviceId only in mode 1, so a category change
                // in mode 2 keeps the current device selection.
                filterKeyword = keyword;
                if (filterTypeValue == 1) {
                    HomeEventsFragment.this.deviceId = deviceId;
                    if (!TextUtils.isEmpty(deviceFilterStr.trim().replace(" ", ""))) {
                        deviceFilterText.setText(deviceFilterStr);
                    }
                    setFilterText(deviceFilterText, deviceFilterStr, true);
                }
                if (!TextUtils.isEmpty(alertCategoryStr.trim().replace(" ", ""))) {
                    categoryFilterText.setText(alertCategoryStr);
                }
                setFilterText(categoryFilterText, alertCategoryStr, true);

                // Loading is shown before every branch below and hidden by the refresh callback,
                // or by the branch for an unknown device.
                showLoading();

                if (filterTypeValue == 1) {
                    // An empty id, or one containing "-", is used as it is and only subDeviceId is
                    // cleared; any other id is looked up first so the query gets the device's
                    // physical id and, for type 31, its hub.
                    if (!TextUtils.isEmpty(HomeEventsFragment.this.deviceId) && !HomeEventsFragment.this.deviceId.contains("-")) {
                        DeviceManager manager = DeviceManager.getInstance();
                        if (manager != null) {
                            Logger.error("mDeviceId:" + HomeEventsFragment.this.deviceId);
                            manager.getDevice(HomeEventsFragment.this.deviceId, new DeviceManager.DeviceCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem item) {
                                    if (null != item) {
                                        // Types 30 and any type except 31 set the same values.
                                        if (item.type() == 30) {
                                            HomeEventsFragment.this.deviceId = item.physical_id;
                                            HomeEventsFragment.this.subDeviceId = "";
                                        } else if (item.type() == 31) {
                                            // sub device: alarms are queried through its hub
                                            HomeEventsFragment.this.deviceId = item.hub_id;
                                            HomeEventsFragment.this.subDeviceId = item.physical_id;
                                        } else {
                                            HomeEventsFragment.this.deviceId = item.physical_id;
                                            HomeEventsFragment.this.subDeviceId = "";
                                        }
                                        loadAlarms(false);
                                    } else {
                                        // With no device found no query is made, so the loading
                                        // view has to be hidden here.
                                        hideLoading();
                                    }
                                }
                            });
                        }
                    } else {
                        HomeEventsFragment.this.subDeviceId = "";
                        loadAlarms(false);
                    }
                } else {
                    loadAlarms(false);
                }

            }

            @Override
            public void onDismiss() {
                // On close, the anchor loses its selected state and both arrow icons are disabled;
                // the labels are passed back unchanged, so they stay as they are.
                anchor.setSelected(false);
                CharSequence sequence = deviceFilterText.getText();
                setFilterText(deviceFilterText, sequence.subSequence(0, sequence.length()).toString(), false);
                sequence = categoryFilterText.getText();
                setFilterText(categoryFilterText, sequence.subSequence(0, sequence.length()).toString(), false);
            }
        });
        wnd.show();
    }

    // Subscription-only filter values sent by loadGroupAlarms and loadDeviceAlarms; empty strings
    // mean no type filter was picked yet.
    String filterType = "";
    String filterSubType = "";
    // Last raw selections from the subscription popup, handed back to it on the next open so it
    // can start from them.
    ArrayList filterItems, filterCategories;

    // Used only in subscription builds, from the category tap.
    private void showCategoryFilter(final int filterTypeValue, final View anchor) {
        EventFilterPopupWndSmartz wnd = new EventFilterPopupWndSmartz(activity, filterView,
                filterKeyword, filterItems, filterCategories, deviceId);
        wnd.setOnFilterListener(new EventFilterPopupWndSmartz.OnFilterListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                CharSequence sequence = deviceFilterText.getText();
                setFilterText(deviceFilterText, sequence.subSequence(0, sequence.length()).toString(), false);
                sequence = categoryFilterText.getText();
                setFilterText(categoryFilterText, sequence.subSequence(0, sequence.length()).toString(), false);
            }

            @Override
            public void onFilterResult(String alertCategoryStr, String filterType,
                                       String filterSubType, ArrayList filterItems,
                                       ArrayList arrayList) {
                if (!isActive()) {
                    return;
                }
                // Set directly, unlike setFilterText, so a blank category string does clear the
                // label.
                categoryFilterText.setText(alertCategoryStr);
                showLoading();
                // These fields must be set before loadAlarms, which reads them; the selection
                // lists below are not read by the load.
                HomeEventsFragment.this.filterType = filterType;
                HomeEventsFragment.this.filterSubType = filterSubType;

                loadAlarms(false);

                HomeEventsFragment.this.filterItems = filterItems;
                HomeEventsFragment.this.filterCategories = arrayList;
            }
        });
        wnd.show();
    }

    // A color of 0 leaves the text unstyled; any other value colors the whole text.
    private SpannableStringBuilder colorText(CharSequence text, int colorInt) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        if (colorInt != 0) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(colorInt), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    // The first theme check that matches decides the color, and the fallback is the same value as
    // the first branch, so the result is never 0 and colorText always applies a span.
    private int getHighlightColor() {
        int colorInt = 0;
        if (AppConfig.isLightBlueTheme()) {
            colorInt = 0xFF00A8E2;
        } else if (AppConfig.isRedTheme()) {
            colorInt = 0xFFBA0C2F;
        } else if (AppConfig.isTealTheme()) {
            colorInt = 0xFF06C1AE;
        } else if (AppConfig.isOrangeTheme()) {
            colorInt = 0xFFEA5514;
        } else if (AppConfig.isServiceBuild()) {
            colorInt = 0xFF0076D6;
        } else {
            colorInt = 0xFF00A8E2;
        }
        return colorInt;
    }

    // Puts both labels back to their "all" strings and disables both arrow icons.
    private void resetFilterTexts() {
        setFilterText(deviceFilterText, getString(R.string.txt_alert_devices_all), false);
        setFilterText(categoryFilterText, getString(R.string.txt_alert_category_all), false);
    }

    // Reports false while the adapter does not exist yet, so the edit item counts as visible
    // before initViews.
    private boolean isAlertListEmpty() {
        if (alertAdapter != null) {
            return alertAdapter.isEmpty();
        }

        return false;
    }

    // isMore false is a refresh: cursor 0 and a callback with isRefresh true. isMore true
    // continues from lastCreateTime, for example a stored 123 is sent as it is. Subscription
    // builds send filterType and filterSubType; other builds send filterKeyword with a null third
    // value. Group screens omit subDeviceId.
    private void loadAlarms(boolean isMore) {
        if (alarmLoader != null) {
            if (AppConfig.isSubscriptionBuild()) {
                if (isGroup) {
                    alarmLoader.loadGroupAlarms(deviceId, filterType, filterSubType, isMore ? lastCreateTime : 0, new AlarmLoadCallback(!isMore));
                } else {
                    alarmLoader.loadDeviceAlarms(deviceId, subDeviceId, filterType, filterSubType, isMore ? lastCreateTime : 0, new AlarmLoadCallback(!isMore));
                }
            } else {
                if (isGroup) {
                    alarmLoader.loadCloudAlarms(deviceId, null, filterKeyword, isMore ? lastCreateTime : 0, new AlarmLoadCallback(!isMore));
                } else {
                    alarmLoader.loadAlarms(deviceId, subDeviceId, null, filterKeyword, isMore ? lastCreateTime : 0,
                            new AlarmLoadCallback(!isMore));
                }
            }
        }
    }

    // One callback per request, remembering whether that request was a refresh or a pull-up page.
    private class AlarmLoadCallback implements AlarmListCallback {
        boolean isRefresh;

        public AlarmLoadCallback(boolean refresh) {
            isRefresh = refresh;
        }

        @Override
        public void onResult(int result, List<AlarmItem> data, int keyValue) {
            if (!isActive()) {
                return;
            }
            // showLoading is only called before refresh loads, so only those hide it; a pull-up
            // ends only the pull animation.
            if (isRefresh) {
                hideLoading();
            }
            // The pull animation stops for both directions whether the result is a success or not.
            alertListView.onRefreshComplete();
            if (data == null || data.size() == 0) {
                if (isRefresh) {
                    lastCreateTime = 0;
                }
            } else {
                // Paging cursor for the next "load more": the last item's create_time divided by
                // 1000 (e.g. 123456 becomes 123). An empty or null refresh page resets it to 0,
                // while an empty or null load-more page keeps the current cursor.
                lastCreateTime = data.get(data.size() - 1).create_time / 1000;
            }
            // The cursor above is moved before the result code is checked, while the adapter
            // changes only on success: a refresh replaces the rows, a pull-up appends them.
            if (ResultUtils.isSuccess(result)) {
                if (isRefresh) {
                    alertAdapter.replaceData(data);
                } else {
                    alertAdapter.appendData(data);
                }
                alertAdapter.notifyDataSetChanged();

                setEmptyState(isAlertListEmpty());
                updateOptionsMenu();
                // A successful load clears the stored new-alarm marker.
                PreferenceHelper2.putString("key_alarm_info_new", "");
            }
            // Footer check for subscription builds, on single-device screens only: it runs until a
            // non-empty page arrives, and adds the footer when that first alarm has view_type 0
            // and the list holds exactly one footer view.
            if (AppConfig.isSubscriptionBuild() && firstAlarm == null) {
                if (TextUtils.isEmpty(deviceId) || isGroup) {
                    return;
                }
                if (data != null && !data.isEmpty()) {
                    firstAlarm = data.get(0);
                    if (firstAlarm.view_type == 0
                            && alertListView.getRefreshableView().getFooterViewsCount() == 1) {
                        alertListView.getRefreshableView().addFooterView(footerView);
                        updateFooterText();
                    }
                }
            }
        }
    }

    // Rebuilds the menu with the menu and inflater saved in onCreateOptionsMenu, and does nothing
    // before that call. It repeats the add, visibility and tint steps so the edit item follows the
    // current list, then asks the activity to redraw the menu.
    private void updateOptionsMenu() {
        if (optionsMenu != null && menuInflater != null) {
            optionsMenu.clear();
            super.onCreateOptionsMenu(optionsMenu, menuInflater);
            optionsMenu.add(Menu.NONE, Menu.FIRST + 1, 0, getString(R.string.alarm_edit)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = optionsMenu.findItem(Menu.FIRST + 1);
            boolean visible = !isAlertListEmpty();
            item.setVisible(visible);
            int colorInt = getHighlightColor();
            item.setTitle(colorText(item.getTitle(), colorInt));
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The filter bar shows only on the all-devices screen.
        filterView.setVisibility(TextUtils.isEmpty(deviceId) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initViews() {

        StatusBarHelper.setupStatusBar(getActivity(), getToolbar());
        PushNotifier.getInstance().attach(getContext());
        // Opening the events screen clears the stored alarm-info marker.
        PreferenceHelper2.putString("key_alarm_info", "");
        setTitle(R.string.title_home_events);

        filterView = rootView.findViewById(R.id.event_filter_view);
        deviceFilterText = (TextView) rootView.findViewById(R.id.tv_filter_device);

        categoryFilterText = (TextView) rootView.findViewById(R.id.tv_filter_category);

        alertListView = (PullToRefreshListView) rootView.findViewById(R.id.list_fragment);
        // The footer exists only in subscription builds; in other builds footerView stays null.
        if (AppConfig.isSubscriptionBuild()) {
            footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_alert_list_footer, null);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cloud status is fetched on every tap. Flag 0 opens SubscribeLeadActivity
                    // with cloud_trial_key 1, and flags -1, -2 and -3 open it with 0. Any other
                    // flag opens WebActivity showing BrowserFragment with the order list URL.
                    LoginManager2.fetchCloudStatus(new LoginManager2.CloudStatusListener() {
                        @Override
                        public void onRecv(int flag) {
                            // Without a deviceId the tap does nothing.
                            if (TextUtils.isEmpty(deviceId)) {
                                return;
                            }
                            if (flag == 0) {
                                Intent intent =
                                        new Intent(getActivity(), SubscribeLeadActivity.class);
                                if (isLowPowerDevice) {
                                    intent.putExtra("cloud_device_key", 1);
                                } else {
                                    intent.putExtra("cloud_device_key", 0);
                                }
                                intent.putExtra("cloud_trial_key", 1);
                                startActivity(intent);
                            } else if (flag == -1 || flag == -2 || flag == -3) {
                                Intent intent =
                                        new Intent(activity, SubscribeLeadActivity.class);
                                if (isLowPowerDevice) {
                                    intent.putExtra("cloud_device_key", 1);
                                } else {
                                    intent.putExtra("cloud_device_key", 0);
                                }
                                intent.putExtra("cloud_trial_key", 0);
                                Log.e("aaa", "-----------  EventFilterPopupWndSmartz");
                                activity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, WebActivity.class);
                                intent.putExtra("extra_fragment", BrowserFragment.class);
                                intent.putExtra("load_url",
                                        ApiEndpoints.orderListUrl());
                                activity.startActivity(intent);
                            }
                        }
                    });
                }
            });
        }
        deviceFilterLayout = (RelativeLayout) rootView.findViewById(R.id.rl_filter_device);
        categoryFilterLayout = (RelativeLayout) rootView.findViewById(R.id.rl_filter_category);

        leftIcon = (ImageView) findView(R.id.mIv_left);
        rightIcon = (ImageView) findView(R.id.mIv_right);

        // The loading view is tied to the list, so showLoading and hideLoading cover it.
        bindLoadingView(alertListView);
        //Can do refresh up and down
        alertListView.setMode(PullToRefreshBase.Mode.BOTH);
        alertListView.setOnRefreshListener(refreshListener);

        alertAdapter = new AlarmListAdapter(getActivity());
        alertListView.setAdapter(alertAdapter);
        alertListView.setOnItemClickListener(this);

        deviceFilterLayout.setOnClickListener(this);
        categoryFilterLayout.setOnClickListener(this);

        showLoading();

        // First load is a refresh; resetFilterTexts then shows the "all" labels with both icons
        // disabled.
        loadAlarms(false);

        resetFilterTexts();
    }

    // Pull-down reloads from cursor 0, and pull-up asks for the next page from lastCreateTime.
    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(com.cydedex.support.widget.pulltorefresh.PullToRefreshBase refreshView) {
            loadAlarms(false);//Reload alarm list
        }

        @Override
        public void onPullUpToRefresh(com.cydedex.support.widget.pulltorefresh.PullToRefreshBase refreshView) {
            loadAlarms(true);
        }
    };

    @Override
    protected boolean showBackButton() {
        // A back button appears only when the screen was opened for a device or group.
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Each tap marks its label selected and enables its icon before the popup opens; the
        // popup's onDismiss undoes both.
        switch (v.getId()) {
            case R.id.rl_filter_device:
                deviceFilterText.setSelected(true);
                CharSequence sequence = deviceFilterText.getText();
                setFilterText(deviceFilterText, sequence.subSequence(0, sequence.length()).toString(), true);
                showDeviceFilter(1, deviceFilterText);
                break;
            case R.id.rl_filter_category:
                categoryFilterText.setSelected(true);
                CharSequence alertCategorySequence = categoryFilterText.getText();
                Logger.info("oriCategoryStr:" + alertCategorySequence);
                setFilterText(categoryFilterText, alertCategorySequence.subSequence(0,
                        alertCategorySequence.length()).toString(), true);
                // Subscription builds start a cloud status fetch with no listener and use the
                // Smartz popup; other builds reuse the device popup in mode 2, which keeps the
                // device selection.
                if (AppConfig.isSubscriptionBuild()) {
                    LoginManager2.fetchCloudStatus(null);
                    showCategoryFilter(2, categoryFilterText);
                } else {
                    showDeviceFilter(2, categoryFilterText);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing ids give the all-devices screen, and a missing group flag counts as false.
        deviceId = stringFromArguments("extra_hub_physical_id");
        subDeviceId = stringFromArguments("extra_physical_id");
        isGroup = booleanFromArguments("extra_is_group", false);
        setHasOptionsMenu(true);

        // The listener stays registered until onDestroy, so changes arrive even while the fragment
        // is hidden; the listener returns early when the fragment is not active.
        alarmLoader = AlarmListManager.getInstance();
        if (alarmLoader != null) {
            alarmLoader.addListener(alarmListener);
        }
        // Only subscription builds with a deviceId look up the device here; that lookup takes the
        // device straight from the return value of getDevice.
        if (AppConfig.isSubscriptionBuild()) {
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }
            isLowPowerDevice = DeviceManager.getInstance().getDevice(deviceId).isLowpowerDevice();
            updateFooterText();
        }

    }

    // The adapter's current rows, also handed to the edit screen and to AlarmNavigator.
    public List<AlarmItem> getAlarmList() {
        return alertAdapter.getData();
    }

    @Override
    public void onDestroy() {
        if (alarmLoader != null) {
            alarmLoader.removeListener(alarmListener);
        }
        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_home_events_list, container, false);
        return rootView;
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        super.onEventMessage(msg);
        // Event 103 triggers a full refresh.
        if (msg.what == 103) {
            loadAlarms(false);
        }
    }

    // Type 1 removes the listed ids and reloads if that leaves the list empty, so the next page
    // shows up. Type 2 swaps in the new alarm for every row with the same id, inside the adapter's
    // own list, and then pushes that list back. Other types are ignored.
    private AlarmChangeListener alarmListener = new AlarmChangeListener() {

        @Override
        public void onAlarmChanged(int messageType, List<String> alarmsIds, AlarmItem alarm) {
            if (!isActive()) {
                return;
            }
            if (messageType == 1) {
                alertAdapter.removeAlarms(alarmsIds);
                alertAdapter.notifyDataSetChanged();
                if (isAlertListEmpty()) {
                    loadAlarms(false);
                }
                getActivity().supportInvalidateOptionsMenu();
            } else if (messageType == 2) {
                List<AlarmItem> list = alertAdapter.getData();
                if (AppUtils.isListEmpty(list)) {
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    AlarmItem al = list.get(i);
                    if (alarm.id.equals(al.id)) {
                        list.set(i, alarm);
                    }
                }
                alertAdapter.replaceData(list);
                alertAdapter.notifyDataSetChanged();
            }
        }
    };
    // Last cloud status flag from updateFooterText; -1 until the first reply.
    int subscriptionState = -1;

    // Fills the two footer lines once the cloud status arrives. The first line is the same in
    // every case, and the second follows the same 0, -1/-2/-3 or other split as the footer click.
    // Needs footerView, which only subscription builds inflate.
    public void updateFooterText() {
        LoginManager2.fetchCloudStatus(new LoginManager2.CloudStatusListener() {
            @Override
            public void onRecv(int flag) {
                subscriptionState = flag;
                TextView foota = (TextView) footerView.findViewById(R.id.foota);
                TextView footb = (TextView) footerView.findViewById(R.id.footb);
                if (subscriptionState == 0) {
                    foota.setText("Alert are currently only stored for a limited duration.");
                    footb.setText("Start a free trial to store them for 60 days!");
                } else if (subscriptionState == -1 || subscriptionState == -2 || subscriptionState == -3) {
                    foota.setText("Alert are currently only stored for a limited duration.");
                    footb.setText("Subscribe now to store them for 60 days!");
                } else {
                    foota.setText("Alert are currently only stored for a limited duration.");
                    footb.setText("Enable clould service now to store them for 60 days!");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<AlarmItem> alarmlist = getAlarmList();
        // Editing opens only when the edit item is chosen and the list has rows; the adapter's
        // list goes along as a Serializable extra.
        if (item.getItemId() == Menu.FIRST + 1 && alarmlist != null && alarmlist.size() > 0) {
            Intent intent = new Intent(getActivity(), AlarmEditActivity.class);
            intent.putExtra("alarm_list", (Serializable) alarmlist);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu and inflater so updateOptionsMenu can rebuild the menu later.
        optionsMenu = menu;
        menuInflater = inflater;

        super.onCreateOptionsMenu(menu, inflater);

        menu.add(Menu.NONE, Menu.FIRST + 1, 0, getString(R.string.alarm_edit)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the edit item while the list is empty and tints its title with the theme color.
        MenuItem item = menu.findItem(Menu.FIRST + 1);
        boolean visible = !isAlertListEmpty();
        item.setVisible(visible);
        int colorInt = getHighlightColor();
        item.setTitle(colorText(item.getTitle(), colorInt));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible triggers a refresh; the menu is rebuilt both on hide and on show.
        if (!hidden) {
            loadAlarms(false);
        }
        updateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has a header row, so adapter positions are shifted by one
        int index = position - 1;
        // For example, position 1 maps to adapter index 0, while the header row at position 0
        // gives -1 and is skipped.
        if (index >= 0 && index < alertAdapter.getCount()) {
            alertAdapter.onItemSelected(view, index);
            if (index >= 0) {
                AlarmItem alarm = alertAdapter.getAlarm(index);
                if (null != alarm) {
                    // Alarms of type 38 or 39 are only marked as selected in the adapter and do
                    // not open.
                    if (alarm.type == 38
                            || alarm.type == 39) {
                        return;
                    }
                }

                if (null != alarm) {
                    // The navigator gets the index and the whole list, not just the tapped alarm.
                    AlarmNavigator.openAlarm(getContext(), alarm, index, alertAdapter.getData(), false);

                    // Only unread alarms (if_read 0) with view_type 3 are marked as read here,
                    // with no callback.
                    if (alarm.if_read == 0 && alarm.view_type == 3) {
                        AlarmListManager.getInstance().markRead(alarm, 1, null);
                    }
                }

            }
        }
    }
}
