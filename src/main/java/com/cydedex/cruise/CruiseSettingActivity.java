/*
 * Shows and edits one device's auto-cruise settings: an on/off switch, a mode choice (1 or 2), a
 * plan choice (1 or 2), and a time plan made of on/off times, repeat-day bits and an interval in
 * seconds. On start it reads the device status and the schedule from the server into fields, then
 * refreshViews paints the switch, the select icons, the time block and the favourite row from
 * autoCruise, cruiseMode and cruisePlan. Each row click sends one change to the server and updates
 * the local field and deviceItem only when the result is a success, then posts event 8 carrying
 * deviceItem. Each schedule edit sends a full one-entry schedule rebuilt from onTime, offTime,
 * repeatDay and interval, so those four fields must hold the last saved values.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.cruise.manager.CruisePositionManager;
import com.cydedex.cruise.model.PositionListResponse;
import com.cydedex.cruise.model.TimePlanResponse;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click handler for every row wired in bindClickListeners; all server callbacks write
 * straight into its fields and views.
 */
public class CruiseSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "extra_device_id" intent extra and used for status, position and preset
     * requests, while mode, plan and schedule writes use deviceItem.physical_id instead.
     */
    private String deviceId;
    private ImageView selectIcon0;
    private ImageView selectIcon1;
    private ImageView selectIcon2;
    private ImageView selectIcon3;
    private LoadingSwitch cruiseSwitch;
    private View timeBlock;
    private TextView timeText;
    private TextView repeatText;
    private TextView intervalText;
    private View favoriteItem;

    /**
     * Device record that mode and plan edits update and send with event 8; assigned by both the
     * status callback and the DeviceManager lookup, so whichever of those runs last decides which
     * object later edits change.
     */
    private DeviceItem deviceItem;
    /**
     * Cached cruise state that refreshViews reads; the defaults 0, 0 and 1 stay in place until the
     * status reply is parsed, and each click handler changes one of them only after the server
     * accepts the change.
     */
    private int autoCruise = 0;
    private int cruiseMode = 0;
    private int cruisePlan = 1;
    /**
     * Holds the first schedule entry from getSchedule; it stays null until that reply parses, and
     * then the repeat and interval dialogs start from 0.
     */
    private TimePlanResponse.TimePlan timePlan;
    /**
     * Schedule values sent back on every schedule edit; onTime and offTime stay null until loaded
     * or saved, and then the time picker is opened with no preset times.
     */
    String onTime;
    String offTime;
    int repeatDay;
    int interval;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Runs before the layout is set, ahead of any view lookup or request in this screen.
        LoginManager2.clearSessionCallbacks();
        // The layout must be set before initView looks up views, and the views must exist before
        // loadCruiseData's callbacks call refreshViews or set the schedule labels.
        setContentView(R.layout.courise_setting_activity);
        setTitle(getResources().getText(R.string.txt_title_cruise_auto));

        // 获取设备ID
        deviceId = getIntent().getStringExtra("extra_device_id");

        // 初始化视图和监听器
        initView();
        bindClickListeners();

        // 加载巡航数据
        loadCruiseData();
    }

    /**
     * Looks up every view this screen touches and wires the cruise switch, whose listener sends
     * each new value to the server at once.
     */
    private void initView() {
        // 初始化所有视图引用
        selectIcon0 = findViewById(R.id.mIvSelect0);
        selectIcon1 = findViewById(R.id.mIvSelect1);
        selectIcon2 = findViewById(R.id.mIvSelect2);
        selectIcon3 = findViewById(R.id.mIvSelect3);
        cruiseSwitch = findViewById(R.id.mSwitch);
        timeBlock = findViewById(R.id.mBlockC);
        timeText = findViewById(R.id.mTv_time);
        repeatText = findViewById(R.id.mTv_repeat);
        intervalText = findViewById(R.id.mTv_interval);
        favoriteItem = findViewById(R.id.mItemFavorite);

        // 设置开关监听
        cruiseSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int value) {
                // Visibility follows the switch immediately, before the server answers, while
                // autoCruise itself changes only on a successful reply.
                timeBlock.setVisibility(value == 0 ? View.VISIBLE : View.GONE);
                Log.e("bbb","设置的参数B   "+value);
                // Only the first of the three cruise slots carries a value here; the mode and plan
                // slots are passed as -1.
                DeviceRequests.modifyDeviceCruise(deviceId, value, -1, -1, new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int cmd, JSONObject response) {
                        Log.e("bbb", "设置参数返回  " + response.toString());
                        if (ResultUtils.isSuccess(cmd)) {
                            // Both the field and the shared deviceItem are updated, so later
                            // refreshViews calls and event listeners see the new switch value;
                            // with no deviceItem yet, only the field changes and no event is
                            // posted.
                            autoCruise = value;
                            if (deviceItem != null) {
                                deviceItem.auto_cruise = value;
                                // 发送事件，更新设备巡航状态
                                EventBus.post(new EventMessage(8, deviceItem));
                            }
                            Log.e("bbb","保存的参数B   "+value);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets mode 2 on the server, then checks the saved positions and, if there are none, offers to
     * open CruiseAddActivity. Does nothing while deviceItem is null. The mItemB click calls it
     * only after counting at least two preset positions.
     */
    public void enableCustomCruise() {
        if (deviceItem != null) {
            showLoading();
            DeviceRequests.modifyDeviceCruise(deviceItem.physical_id, -1, 2, -1, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int cmd, JSONObject response) {
                    Log.e("aaa", "设置后的状态   " + response.toString());
                    // The loading dialog is closed before the result is checked, so it also closes
                    // when the request fails.
                    hideLoading();
                    if (ResultUtils.isSuccess(cmd)) {
                        cruiseMode = 2;
                        // refreshViews reads only the activity fields, so updating deviceItem
                        // after it does not change what is drawn.
                        refreshViews();
                        deviceItem.cruise_mode = cruiseMode;
                        EventBus.post(new EventMessage(8, deviceItem));

                        // This second check asks CruisePositionManager with deviceId, separately
                        // from the preset count that mItemB checked before calling this method.
                        CruisePositionManager.loadPositions(deviceId, new CruisePositionManager.OnPositionsLoadedListener() {
                            @Override
                            public void onPositionsLoaded(ArrayList<PositionListResponse.Position> positions) {
                                // 判断点位数量
                                if (positions == null || positions.isEmpty()) {
                                    // Shown only when the list is null or empty; the listener does
                                    // not look at which button was pressed and opens
                                    // CruiseAddActivity on any click it receives.
                                    DialogUtils.showConfirmTextDialog(CruiseSettingActivity.this,
                                            "The favourite position is empty,please add at list ONE position",
                                            "Cancel", "Yes",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Log.e("aaa", "==================================001");
                                                    // Passes the current deviceItem, channel 0, play
                                                    // type 0 and a back-to-live flag set to true;
                                                    // showLessThanTwoPositionsTip sends the same extras
                                                    // with the device from DeviceManager.
                                                    Intent intent = new Intent(CruiseSettingActivity.this, CruiseAddActivity.class);
                                                    intent.putExtra("device_item", deviceItem);
                                                    intent.putExtra("device_channel", 0);
                                                    intent.putExtra("play_type", 0);
                                                    intent.putExtra("extra_back_to_live", true);
                                                    startActivity(intent);
                                                }
                                            });
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Starts three lookups: device status, the DeviceManager device and the schedule. The status
     * and schedule replies each fill their own fields and views in their own callbacks.
     */
    public void loadCruiseData() {
        DeviceRequests.getDeviceStatusList(deviceId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int cmd, JSONObject response) {
                // createFromJson receives the first element of the data array, or null when the
                // reply has no data key.
                DeviceItem deviceItem1 = DeviceItem.createFromJson(response.has("data") ? response.optJSONArray("data").optJSONObject(0) : null);
                try {
                    // The same element is read again with the throwing getters, so a missing or
                    // empty array, or any missing key, jumps to the catch and shows the failure
                    // toast before any field is assigned.
                    JSONObject data = response.getJSONArray("data").getJSONObject(0);
                    // This local deviceId shadows the field; only deviceItem.physical_id receives
                    // the value.
                    String deviceId = data.getString("physical_id");
                    int autoCruise = data.getInt("auto_cruise");
                    int cruiseMode = data.getInt("cruise_mode");
                    int cruisePlan = data.getInt("cruise_plan");
                    deviceItem = deviceItem1;
                    deviceItem.physical_id = deviceId;
                    deviceItem.auto_cruise = autoCruise;
                    deviceItem.cruise_mode = cruiseMode;
                    deviceItem.cruise_plan = cruisePlan;
                    // Copies into the fields refreshViews reads; for example auto_cruise 1,
                    // cruise_mode 2 and cruise_plan 1 hide the time block, select icon 1, show the
                    // favourite row and select icon 2.
                    CruiseSettingActivity.this.autoCruise = deviceItem.auto_cruise;
                    CruiseSettingActivity.this.cruiseMode = deviceItem.cruise_mode;
                    CruiseSettingActivity.this.cruisePlan = deviceItem.cruise_plan;
                    Log.e("bbb","请求的参数B   "+CruiseSettingActivity.this.autoCruise);
                    Log.e("bbb","获取的状态B    "+CruiseSettingActivity.this.autoCruise);
                    Log.e("aaa", "巡航三个状态   " + deviceItem1.auto_cruise + "   " + deviceItem1.cruise_mode + "   " + deviceItem1.cruise_plan);
                    refreshViews();

                } catch (Exception e) {
                    Toast.makeText(CruiseSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                }


            }
        });

        DeviceManager.getInstance().getDevice(deviceId, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem1) {
                // Replaces deviceItem with the DeviceManager copy, which then becomes the object
                // later edits update and send in events.
                deviceItem = deviceItem1;
            }
        });


        // deviceItem is read at the moment this request is built, not when its reply arrives.
        DeviceRequests.getSchedule(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int cmd, JSONObject response) {
                Log.e("aaa", "时间计划   " + response.toString());
                // Only the first entry is used; an empty list throws at get(0) and the catch
                // ignores it, leaving the schedule views and fields as they were.
                TimePlanResponse timePlanResponse = new Gson().fromJson(response.toString(), TimePlanResponse.class);
                try {
                    timePlan = timePlanResponse.getData().get(0);
                    String text = timePlan.on_at + "-" + timePlan.off_at;
                    timeText.setText(text);
                    onTime = timePlan.on_at;
                    offTime = timePlan.off_at;
                    repeatText.setText(formatRepeatDays(timePlan.repeat_day));
                    repeatDay = timePlan.repeat_day;
                    // Intervals below 10 are raised to 10 before display and storage, so a server
                    // value of 5 shows "10s" and interval becomes 10; the raised value reaches the
                    // server only with a later schedule edit.
                    if (timePlan.interval < 10) {
                        timePlan.interval = 10;
                    }

                    intervalText.setText(timePlan.interval + "s");
                    interval = timePlan.interval;
                } catch (Exception e) {

                }


            }
        });
    }


    /**
     * Asks the user to add cruise positions; only the positive button fetches the device from
     * DeviceManager and opens CruiseAddActivity with that device rather than deviceItem.
     */
    public void showLessThanTwoPositionsTip() {
        DialogUtils.showConfirmTextDialog(this,
                getResources().getString(R.string.txt_tip_cruise_position_less_than2),
                getResources().getString(R.string.txt_tip_cruise_position_less_not_now),
                getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DeviceManager.getInstance().getDevice(deviceId, new DeviceManager.DeviceCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem dev) {
                                    Log.e("aaa", "==================================002");
                                    Intent intent = new Intent(CruiseSettingActivity.this, CruiseAddActivity.class);
                                    intent.putExtra("device_item", dev);
                                    intent.putExtra("device_channel", 0);
                                    intent.putExtra("play_type", 0);
                                    intent.putExtra("extra_back_to_live", true);
                                    startActivity(intent);
                                }
                            });

                        }
                    }
                });
    }

    /**
     * Paints only from autoCruise, cruiseMode and cruisePlan. Values outside the listed cases
     * leave the matching views as they were: autoCruise 2 sets the switch state but leaves the
     * time block untouched, and cruiseMode 0 changes no icon.
     */
    public void refreshViews() {
        cruiseSwitch.setState(autoCruise);
        Log.e("aaa", "==========================  autoMode   " + autoCruise);
        if (autoCruise == 0) {
            timeBlock.setVisibility(View.VISIBLE);
        } else if (autoCruise == 1) {
            timeBlock.setVisibility(View.GONE);
        }

        // Mode 1 marks icon 0 and hides the favourite row; mode 2 marks icon 1 and shows that row.
        switch (cruiseMode) {
            case 1:
                selectIcon0.setVisibility(View.VISIBLE);
                selectIcon1.setVisibility(View.GONE);
                favoriteItem.setVisibility(View.GONE);
                break;
            case 2:
                selectIcon0.setVisibility(View.GONE);
                selectIcon1.setVisibility(View.VISIBLE);
                favoriteItem.setVisibility(View.VISIBLE);
                break;
        }

        // Plan 1 marks icon 2 and plan 2 marks icon 3, each hiding the other.
        switch (cruisePlan) {
            case 1:
                selectIcon2.setVisibility(View.VISIBLE);
                selectIcon3.setVisibility(View.GONE);
                break;
            case 2:
                selectIcon2.setVisibility(View.GONE);
                selectIcon3.setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * All eight rows route to onClick; mItemFavorite is the same view held in favoriteItem, so
     * hiding it in mode 1 also removes its click target.
     */
    public void bindClickListeners() {
        findViewById(R.id.mRl_time).setOnClickListener(this);
        findViewById(R.id.mRl_repeat).setOnClickListener(this);
        findViewById(R.id.mRl_interval).setOnClickListener(this);
        findViewById(R.id.mItemFavorite).setOnClickListener(this);
        findViewById(R.id.mItemA).setOnClickListener(this);
        findViewById(R.id.mItemB).setOnClickListener(this);
        findViewById(R.id.mItemC).setOnClickListener(this);
        findViewById(R.id.mItemD).setOnClickListener(this);
    }

    /**
     * At most one loading dialog is tracked at a time.
     */
    Dialog loadingDialog = null;

    /**
     * Any open dialog is dismissed before a new one is shown, so repeated requests do not leave an
     * earlier dialog open behind the new one.
     */
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
    }


    /**
     * Calling this with no dialog open does nothing, which lets callbacks call it without tracking
     * state.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sets mode 1; here the loading dialog closes after the result is handled, whether or
            // not the request succeeded.
            case R.id.mItemA:
                if (deviceItem != null) {
                    showLoading();
                    DeviceRequests.modifyDeviceCruise(deviceItem.physical_id, -1, 1, -1, new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int cmd, JSONObject response) {
                            Log.e("aaa", "设置后的状态   " + response.toString());
                            if (ResultUtils.isSuccess(cmd)) {
                                cruiseMode = 1;
                                refreshViews();
                                deviceItem.cruise_mode = cruiseMode;
                                EventBus.post(new EventMessage(8, deviceItem));
                            }
                            hideLoading();
                        }
                    });
                }
                break;
            case R.id.mItemB:
                // Does not switch the mode directly: it first counts preset positions. One preset
                // shows the tip, three presets call enableCustomCruise and send mode 2; a null
                // list does nothing and a failed request shows the failure toast.
                DeviceRequests.getPresetPositions(deviceId, new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int cmd, JSONObject response) {
                        if (!ResultUtils.isSuccess(cmd)) {
                            Toast.makeText(CruiseSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            PositionListResponse positionResponse = new Gson().fromJson(response.toString(), PositionListResponse.class);
                            if (positionResponse != null) {
                                ArrayList<PositionListResponse.Position> positions = positionResponse.getData();
                                if (positions != null) {
                                    // 判断点位数量
                                    int positionCount = positions.size();
                                    Log.e("aaa", "巡航点   " + positionCount);
                                    if (positionCount < 2) {
                                        showLessThanTwoPositionsTip();
                                    } else {
                                        enableCustomCruise();
                                    }
                                }
                            } else {
                                // An unparsable reply is treated like having too few positions.
                                showLessThanTwoPositionsTip();
                            }
                        }
                    }
                });
                break;
            // Mode rows (A, B) and plan rows (C, D) are independent; C sends plan 1 and D sends
            // plan 2, each in the third slot.
            case R.id.mItemC:
                if (deviceItem != null) {
                    showLoading();
                    DeviceRequests.modifyDeviceCruise(deviceItem.physical_id, -1, -1, 1, new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int cmd, JSONObject response) {
                            hideLoading();
                            Log.e("aaa", "设置后的状态   " + response.toString());
                            if (ResultUtils.isSuccess(cmd)) {
                                cruisePlan = 1;
                                refreshViews();
                                deviceItem.cruise_plan = 1;
                                EventBus.post(new EventMessage(8, deviceItem));
                            }
                        }
                    });
                }
                break;
            case R.id.mItemD:
                if (deviceItem != null) {
                    showLoading();
                    DeviceRequests.modifyDeviceCruise(deviceItem.physical_id, -1, -1, 2, new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int cmd, JSONObject response) {
                            hideLoading();
                            Log.e("aaa", "设置后的状态   " + response.toString());
                            if (ResultUtils.isSuccess(cmd)) {
                                cruisePlan = 2;
                                refreshViews();
                                deviceItem.cruise_plan = 2;
                                EventBus.post(new EventMessage(8, deviceItem));
                            }
                        }
                    });
                }
                break;
            case R.id.mItemFavorite:
                // Opens the favourite list with deviceItem's physical id.
                Intent intent = new Intent(this, CruiseFavouriteActivity.class);
                intent.putExtra("physical_id", deviceItem.physical_id);
                startActivity(intent);

                break;
            case R.id.mRl_time:

                Log.e("aaa", "================000");
                // Preset times are passed only when both onTime and offTime are non-empty;
                // otherwise null is passed.
                String[] times = null;
                if (!TextUtils.isEmpty(onTime) && !TextUtils.isEmpty(offTime)) {
                    times = new String[]{onTime, offTime};
                }

                final PlayFragment playFragment = new PlayFragment(this, times, new PlayFragment.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String[] times) {
                        Log.e("aaa", "选择的时间   " + times[0] + "   " + times[1]);
                        String text = times[0] + "-" + times[1];
                        // The label changes before the server answers, while onTime and offTime
                        // change only on success, so a failed save leaves later edits sending the
                        // old times.
                        timeText.setText(text);
                        // Builds a one-entry schedule array with the picked times plus the current
                        // repeatDay and interval; any JSON error is ignored and the array is sent
                        // as built.
                        JSONArray jsonArray=new JSONArray();
                        JSONObject object=new JSONObject();
                        try {
                            object.put("on_at",times[0]);
                            object.put("off_at",times[1]);
                            object.put("repeat_day",repeatDay);
                            object.put("interval",interval);
                            jsonArray.put(object);
                        }catch (Exception e){

                        }
                        // Time edits use setDeviceScheduleUpdate, repeat edits
                        // setDeviceScheduleCopy and interval edits setDeviceSchedule, each also
                        // given the interval as a separate argument.
                        DeviceRequests.setDeviceScheduleUpdate(deviceItem.physical_id, interval, jsonArray.toString(),new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int cmd, JSONObject response) {
                                Log.e("aaa", "设置重复天数   " + response.toString());
                                if (ResultUtils.isSuccess(cmd)) {
                                    onTime = times[0];
                                    offTime = times[1];
                                }
                            }
                                                });
                    }
                });
                playFragment.show();
                //弹出时间选择对话框供用户修改
                break;

            case R.id.mRl_repeat:
                // The dialog starts from timePlan's repeat bits, or 0 when no schedule has been
                // loaded.
                final RepeatDialog repeatDialog = new RepeatDialog(this, timePlan != null?timePlan.repeat_day:0, new RepeatDialog.OnRepeatSelectedListener() {
                    @Override
                    public void onRepeatSelected(int days) {
                        Log.e("aaa", "选择天数   " + days);
                        // The label changes at once; repeatDay follows only when the server
                        // accepts the change.
                        repeatText.setText(formatRepeatDays(days));
                        JSONArray jsonArray=new JSONArray();
                        JSONObject object=new JSONObject();
                        try {
                            object.put("on_at",onTime);
                            object.put("off_at",offTime);
                            object.put("repeat_day",days);
                            object.put("interval",interval);
                            jsonArray.put(object);
                        }catch (Exception e){

                        }
                        DeviceRequests.setDeviceScheduleCopy(deviceItem.physical_id, interval, jsonArray.toString(),new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int cmd, JSONObject response) {
                                Log.e("aaa", "设置重复天数   " + response.toString());
                                if (ResultUtils.isSuccess(cmd)) {
                                    // Both repeatDay and timePlan are updated on success, so the
                                    // next repeat dialog opens with the saved bits and later time
                                    // or interval edits send them.
                                    repeatDay = days;
                                    if (timePlan != null) {
                                        timePlan.repeat_day = repeatDay;
                                    }
                                }
                            }
                        });
                    }
                });
                repeatDialog.show();
                //弹出重复选择对话框供用户修改
                break;

            case R.id.mRl_interval:
                // Starts from timePlan.interval, which the load step has already raised to at
                // least 10, or from 0 when no schedule is loaded.
                final IntervalDialog intervalDialog = new IntervalDialog(this, timePlan != null?timePlan.interval:0, new IntervalDialog.OnIntervalSelectedListener() {
                    @Override
                    public void onIntervalSelected(int seconds) {
                        Log.e("aaa", "选择秒数   " + seconds);
                        intervalText.setText(seconds + "s");
                        JSONArray jsonArray=new JSONArray();
                        JSONObject object=new JSONObject();
                        try {
                            object.put("on_at",onTime);
                            object.put("off_at",offTime);
                            object.put("repeat_day",repeatDay);
                            // The picked seconds go both into the entry and into the separate
                            // interval argument, while the interval field changes only on success.
                            object.put("interval",seconds);
                            jsonArray.put(object);
                        }catch (Exception e){

                        }
                        DeviceRequests.setDeviceSchedule(deviceItem.physical_id, seconds, jsonArray.toString(),new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int cmd, JSONObject response) {
                                Log.e("aaa", "设置时间戳   " + response.toString());
                                if (ResultUtils.isSuccess(cmd)) {
                                    interval=seconds;
                                }
                            }
                        });
                    }
                });
                intervalDialog.show();
                //弹出间隔时间选择对话框供用户修改
                break;
        }
    }

    /**
     * Turns a repeat-day bit mask into space-separated day names with a trailing space. For
     * example 35 has bits 0, 1 and 5 set, so the loop appends mon and fri and the check after it
     * appends sun; 0 gives an empty string, and bits above 6 are never read.
     */
    public String formatRepeatDays(int data) {
        StringBuffer mStringBuffer = new StringBuffer();

        // bit 0 is Sunday, bits 1..6 are Monday..Saturday; Sunday is appended last
        for (int i = 0; i < 7; i++) {
            if (AppUtils.isBitSet(data, i)) {
                switch (i) {
                    case 1:
                        mStringBuffer.append(getResources().getString(R.string.mon));
                        mStringBuffer.append(" ");
                        break;
                    case 2:
                        mStringBuffer.append(getResources().getString(R.string.tue));
                        mStringBuffer.append(" ");
                        break;
                    case 3:
                        mStringBuffer.append(getResources().getString(R.string.wed));
                        mStringBuffer.append(" ");
                        break;
                    case 4:
                        mStringBuffer.append(getResources().getString(R.string.thu));
                        mStringBuffer.append(" ");
                        break;
                    case 5:
                        mStringBuffer.append(getResources().getString(R.string.fri));
                        mStringBuffer.append(" ");
                        break;
                    case 6:
                        mStringBuffer.append(getResources().getString(R.string.sat));
                        mStringBuffer.append(" ");
                        break;

                }

            }
        }
        if (AppUtils.isBitSet(data, 0)) {
            mStringBuffer.append(getResources().getString(R.string.sun));
            mStringBuffer.append(" ");
        }
        return mStringBuffer.toString();
    }

}
