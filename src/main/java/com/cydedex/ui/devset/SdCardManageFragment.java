/*
 * Shows a device's SD card storage as a pie chart with used and free labels, and runs a format of
 * the card with a simulated progress bar. loadData asks a DeviceAccSetEngine for the card status,
 * and the shared storageListener turns each reply into a layout through showSdCardState.
 * Formatting moves through formatStage: the confirm dialog calls startFormat, the reset reply (cmd
 * 22) leads to a delayed status query (cmd 21), and that reply ends the run as success or failure.
 * timerCallback advances progressTicks, and past 600 ticks the run fails as a timeout.
 * onDestroyView releases the engine, the timer and the loading dialog.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.AppConfig;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.StoragePieChart;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.timeview.CovedProgressBar;

import java.text.DecimalFormat;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SdCardManageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Root of the local card section; it stays visible for every state that showSdCardState draws.
     */
    private View localContainer;
    /**
     * Cloud section, shown only in the no-SD-card-feature layout (state -1) and hidden in all
     * others.
     */
    private View cloudContainer;
    private View emptyContainer;
    private View sdcardEmptyIcon;
    private View sdcardEmptyText;
    private View cloudEmptyIcon;
    private View cloudEmptyTips;
    private StoragePieChart sdcardPieChart;
    private StoragePieChart cloudPieChart;
    private TipsColorTextView sdcardUsedTips;
    private TipsColorTextView sdcardFreeTips;
    private TipsColorTextView cloudUsedTips;
    private TipsColorTextView cloudAvailableTips;
    private TextView offlineTextView;
    private TextView formatButton;
    private CovedProgressBar formatProgressBar;

    protected DeviceItem device = null;

    private Dialog progressDialog = null;
    private CountdownTimer delayedTaskRunner = null;
    private DeviceAccSetEngine accSetEngine = null;

    private int sdcardState = -255; // -255->正在获取

    /**
     * Last used and free figures parsed from a status reply, in the device's own units; both stay
     * 0 until a reply carries them.
     */
    private float usedCapacity = 0f;
    private float freeCapacity = 0f;
    private int progressTicks = 0;
    // 0->停止,1->正在格式化,2->格式化成功监听,3->失败,4->超时,5->格式化成功
    private int formatStage = 0;
    private PlaceholderDialog placeholderDialog;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent, so the layout root's own layout params are not applied here.
        View view = inflater.inflate(R.layout.fragment_set_storage, null);
        return view;
    }

    /**
     * The key "device_item" must match the one onCreate reads back.
     */
    public static SdCardManageFragment newInstance(DeviceItem device) {
        SdCardManageFragment fragment = new SdCardManageFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    static class PlaceholderDialog extends Dialog {
        protected PlaceholderDialog() {
            super(null);
        }
    }
    // 判断是否有SD卡属性
    private boolean hasSdCardFeature() {
        // Extend flag 17 decides whether loadData queries the device at all or shows the
        // no-feature layout; with no device it is false.
        if (device != null)
            return device.isExtendValid(17, false);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    /**
     * Mode 0 swaps the cloud chart and labels for the empty icon and tips; mode 1 shows the chart
     * filled to 100 with "0G" labels; any other value changes nothing.
     */
    private void updateStorageVisibility(int storageMode) {
        switch (storageMode) {
            case 0: {
                cloudPieChart.setVisibility(View.GONE);
                cloudUsedTips.setVisibility(View.GONE);
                cloudAvailableTips.setVisibility(View.GONE);
                cloudEmptyIcon.setVisibility(View.VISIBLE);
                cloudEmptyTips.setVisibility(View.VISIBLE);
            }
            break;
            case 1: {
                cloudPieChart.setVisibility(View.VISIBLE);
                cloudUsedTips.setVisibility(View.VISIBLE);
                cloudAvailableTips.setVisibility(View.VISIBLE);
                cloudPieChart.setmUsedStorage(100);
                cloudUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, "0G"));
                cloudAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, "0G"));
            }
            break;
        }
    }

    private void showSdCardState(int state) {
        // The state is stored before drawing, so sdcardState always holds the last layout shown.
        sdcardState = state;
        // -1 is the no-feature layout: the card shows as empty, the format button is gone, and the
        // cloud section appears with its empty view.
        if (sdcardState == -1) {
            localContainer.setVisibility(View.VISIBLE);
            sdcardEmptyIcon.setVisibility(View.VISIBLE);
            sdcardEmptyText.setVisibility(View.VISIBLE);
            formatButton.setVisibility(View.GONE);
            sdcardPieChart.setVisibility(View.GONE);
            sdcardUsedTips.setVisibility(View.GONE);
            sdcardFreeTips.setVisibility(View.GONE);
            cloudContainer.setVisibility(View.VISIBLE);
            // 云存不显示时, cloudEmpty与cloudPieChart互斥
            updateStorageVisibility(0);
        } else {
            localContainer.setVisibility(View.VISIBLE);
            cloudContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Only the normal state enables the format button here; the unmounted case below
            // enables it again on its own.
            if(state == 0) {
                formatButton.setEnabled(true);
            } else {
                formatButton.setEnabled(false);
            }
            switch (sdcardState) {
                case -2: // 查询失败
                    sdcardEmptyIcon.setVisibility(View.VISIBLE);
                    sdcardEmptyText.setVisibility(View.VISIBLE);
                    formatButton.setVisibility(View.GONE);
                    sdcardPieChart.setVisibility(View.GONE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardFreeTips.setVisibility(View.GONE);
                    break;
                case 0:// 正常
                    sdcardEmptyIcon.setVisibility(View.GONE);
                    sdcardEmptyText.setVisibility(View.GONE);
                    sdcardPieChart.setVisibility(View.VISIBLE);
                    if (supportsFormat()) {
                        // A visible progress bar means a format has just finished, so the button
                        // waits 1000 ms, the same delay used after the bar's finish animation in
                        // setFormatStep.
                        if (formatProgressBar.getVisibility() != View.VISIBLE) {
                            formatButton.setVisibility(View.VISIBLE);
                        } else {
                            formatButton.postDelayed(new Runnable() {
                                public void run() {
                                    formatButton.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }
                    } else {
                        formatButton.setVisibility(View.INVISIBLE);
                    }

                    // The pie gets the used share as a percent, and the labels divide by 1000 and
                    // print up to two decimals: used 8000 and free 24000 give total 32000, a pie
                    // value of 25, and labels "8G" and "24G".
                    float total = usedCapacity + freeCapacity;
                    Logger.info("total mUsedCapacity=" + usedCapacity);
                    Logger.info("total mFreeCapacity=" + freeCapacity);
                    // A zero total would divide by zero, so the chart and both labels fall back to
                    // 0.
                    if (total > 0f) {
                        sdcardPieChart.setmUsedStorage(usedCapacity * 100f / total);
                        DecimalFormat df = new DecimalFormat("0.##");
                        sdcardUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(usedCapacity / 1000) + "G"));
                        sdcardFreeTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(freeCapacity / 1000) + "G"));
                    } else {
                        sdcardPieChart.setmUsedStorage(0f);
                        DecimalFormat df = new DecimalFormat("0.##");
                        sdcardUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(0) + "G"));
                        sdcardFreeTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(0) + "G"));
                    }

                    break;
                case 1:// 没有SD卡
                    sdcardEmptyIcon.setVisibility(View.VISIBLE);
                    sdcardEmptyText.setVisibility(View.VISIBLE);
                    formatButton.setVisibility(View.GONE);
                    sdcardPieChart.setVisibility(View.GONE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardFreeTips.setVisibility(View.GONE);
                    break;
                case 2:// 未挂载
                    // An unmounted card can still be formatted, so the button is shown and enabled
                    // beside the unmounted text while the chart and labels are hidden.
                    offlineTextView.setVisibility(View.VISIBLE);
                    offlineTextView.setText(getResources().getString(R.string.txt_sdcard_unmounted));
                    formatButton.setEnabled(true);
                    formatButton.setVisibility(View.VISIBLE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardFreeTips.setVisibility(View.GONE);
                    formatProgressBar.setVisibility(View.GONE);
                    sdcardPieChart.setVisibility(View.GONE);
                    break;
                case 3: // 错误
                case 4: // 超时或离线
                    // States 3 and 4 share one layout; 4 is also what loadData shows for an
                    // offline device, and the offline text keeps its layout text.
                    sdcardPieChart.setVisibility(View.GONE);
                    formatButton.setVisibility(View.GONE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardFreeTips.setVisibility(View.GONE);
                    offlineTextView.setVisibility(View.VISIBLE);
                    break;
            }

        }

    }

    private void startFormat() {
        // This switches the engine to mode 1 before starting the progress timer with timerCallback
        // and 100, then enters stage 1.
        accSetEngine.setMode(1);
        delayedTaskRunner.start(timerCallback, 100);
        setFormatStep(1);
        // The button is hidden rather than gone so the layout keeps its space while the progress
        // bar takes its place.
        formatButton.setVisibility(View.INVISIBLE);
        formatProgressBar.setVisibility(View.VISIBLE);
        offlineTextView.setVisibility(View.GONE);
    }

    /**
     * 是否支持SD卡的格式化
     */
    private boolean supportsFormat() {
        // Every device type other than 7 may format; type 7 needs extend flag 17's sibling flag
        // 29.
        return device.type() != 7 || device.isExtendValid(29, false);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // This relies on the views from bindViews already being bound, since every branch below
        // draws into them.
        setTitle(R.string.title_sdcard_manage);

        if (hasSdCardFeature()) {
            // The timer, loading dialog and engine are created only for an online device that has
            // the feature; on the other paths they stay null, and the layouts drawn there hide the
            // format button.
            if (device.isOnline()) {
                delayedTaskRunner = new CountdownTimer();
                progressDialog = DialogUtils.showDefaultLoadingDialog(context);
                accSetEngine = new DeviceAccSetEngine(device.physical_id);
                accSetEngine.setResponseListener(storageListener);
                accSetEngine.requestStatus();
            } else {
                showSdCardState(4);
            }
        } else {
            showSdCardState(-1);
        }
        // Runs on every path, so the cloud section always starts in its empty form.
        updateStorageVisibility(0);
    }

    protected void setFormatStep(int step) {
        // Step 1 starts a run from any stage, resetting the tick count and disabling the button so
        // a second format cannot begin.
        if (step == 1) {
            progressTicks = 0;
            formatButton.setEnabled(false);
            formatStage = step;
        } else if (step == 2) {
            // Step 2 only follows step 1, which ignores a repeated or late reset reply; 5000 ms
            // later it asks for status, and that reply decides success or failure.
            if (formatStage == 1) {
                formatStage = step;
                delayedTaskRunner.start(new CountdownTimer.TimerCallback() {
                    @Override
                    public void onTimer(int timerEvent) {
                        // A callback that fires after the fragment has left the screen does
                        // nothing.
                        if (!isActive()) {
                            return;
                        }
                        accSetEngine.requestStatus();
                    }
                }, 5000L);
            }
        } else if (step == 3 || step == 4) {
            // Failure (3) and timeout (4) act only during a run and leave formatStage at 3 or 4
            // rather than 0, so later status replies are not drawn by showSdCardState.
            if (formatStage == 1 || formatStage == 2) {
                formatStage = step;
                progressTicks = 0;
                delayedTaskRunner.cancel();
                formatButton.setEnabled(true);
                formatProgressBar.setVisibility(View.INVISIBLE);
                formatButton.setVisibility(View.VISIBLE);
                AppUtil.showShortToastRes(R.string.tip_failed);
            }
        } else if (step == 5) {
            // Success requires stage 2 and leaves formatStage at 2; the card layout is redrawn
            // with the figures from the last reply before the bar plays its finish animation.
            if (formatStage == 2) {
                progressTicks = 0;
                delayedTaskRunner.cancel();
                formatButton.setEnabled(true);
                showSdCardState(0);
                // The bar is hidden, the button comes back after 1000 ms and the success toast is
                // shown only once the finish animation ends.
                formatProgressBar.setDone(new CovedProgressBar.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        formatProgressBar.setVisibility(View.INVISIBLE);
                        formatButton.postDelayed(new Runnable() {
                            public void run() {
                                formatButton.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                        AppUtil.showShortToastRes(R.string.tip_success);
                    }
                });
            }
        }
    }

    @Override
    protected void bindViews() {
        localContainer = findView(R.id.local_container);
        cloudContainer = findView(R.id.cloud_container);
        emptyContainer = findView(R.id.empty_container);
        // The empty, chart, offline and format views are looked up inside their own section
        // containers, while the tip labels are found from the whole fragment view.
        sdcardEmptyIcon = localContainer.findViewById(R.id.iv_sdcard_empty);
        sdcardEmptyText = localContainer.findViewById(R.id.tv_sdcard_empty);
        cloudEmptyIcon = cloudContainer.findViewById(R.id.iv_cloud_empty);
        cloudEmptyTips = cloudContainer.findViewById(R.id.tips_cloud_empty);
        cloudUsedTips = (TipsColorTextView) findView(R.id.tips_status_cloud_used);
        cloudAvailableTips = (TipsColorTextView) findView(R.id.tips_status_cloud_available);
        sdcardUsedTips = (TipsColorTextView) findView(R.id.tips_status_sdcard_used);
        sdcardFreeTips = (TipsColorTextView) findView(R.id.tips_status_sdcard_available);
        sdcardPieChart = (StoragePieChart) localContainer.findViewById(R.id.cpb_sdcard_storage);
        cloudPieChart = (StoragePieChart) cloudContainer.findViewById(R.id.cpb_cloud_storage);
        offlineTextView = (TextView) localContainer.findViewById(R.id.tv_device_off_line);
        formatButton = (TextView) localContainer.findViewById(R.id.btn_format);
        formatProgressBar = (CovedProgressBar) localContainer.findViewById(R.id.format_progress_bar);
        // The fragment itself handles clicks, and onClick only responds to the format button.
        formatButton.setOnClickListener(this);
    }
    // response for status and reset_sd commands

    final DeviceAccSetEngine.ResponseListener storageListener = new DeviceAccSetEngine.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, String data) {
            // Logged before the isActive check, so replies after the view is gone still show up in
            // the log.
            Logger.info("total content=" + data);
            if (!isActive()) {
                return;
            }
            // 收到此状态报文时视为格式化成功
            if (formatStage != 0 && device.device_type == 37 && AppConfig.isSpecialBrand() && data.contains("{\"desc\":\"query SD card status ok\",\"free\":0,\"result_code\":0,\"result_reason\":\"OK\",\"sd_card\":3,\"used\":0}")) {
                formatStage = 2;
                setFormatStep(5);
                delayedTaskRunner.cancel();
            }

            if (cmd == 21) {// query sd card status

                // The loading dialog belongs to the first status query only; later replies find it
                // null.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (!success) {
                    // A failed query is drawn as state -2 only outside a run; during a format it
                    // is ignored, and the timer's timeout still ends the run.
                    if (formatStage == 0) {
                        showSdCardState(-2);
                    }
                } else {

                    // Only the four listed keys are read; an empty map means nothing usable came
                    // back, and the stored figures are left alone.
                    Map<String, String> map = JsonUtil.parseToMap(data, new String[]{"desc", "free", "sd_card", "used"});

                    if (data == null || map.size() == 0) {
                        return;
                    }
                    // A reply without "sd_card" stays at -1, which draws the no-feature layout; a
                    // non-numeric value makes Integer.valueOf throw NumberFormatException.
                    int sdCardState = -1;

                    if (map.containsKey("sd_card"))
                        sdCardState = Integer.valueOf(map.get("sd_card"));

                    // The figures are stored before any drawing so that showSdCardState and the
                    // success path both use this reply's numbers.
                    if (map.containsKey("free")) {
                        float capacity = Float.valueOf(map.get("free"));
                        freeCapacity = capacity;
                    }
                    if (map.containsKey("used")) {
                        float capacity = Float.valueOf(map.get("used"));
                        usedCapacity = capacity;
                    }

                    // Outside a run the state is drawn as is; during a run only 0 (success) and 2
                    // (failure) move the stage, and any other state changes nothing.
                    if (formatStage == 0) {
                        showSdCardState(sdCardState);
                    } else if (sdCardState == 0) {// 正常
                        setFormatStep(5);
                    } else if (sdCardState == 2) {
                        setFormatStep(3);
                    }
                }
            } else if (cmd == 22) {// reset sd card
                // A successful reset reply moves to stage 2 to wait for the confirming status; a
                // failed one ends the run as a failure.
                if (success) {
                    setFormatStep(2);
                } else {
                    setFormatStep(3);
                }
            }
        }

    };

    // 模拟格式化进度
    final CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int timerEvent) {
            // A callback that fires after the fragment has left the screen does nothing.
            if (!isActive()) {
                return;
            }

            if (0 != freeCapacity) {
                float capacity = (freeCapacity + usedCapacity) / 1000;
                if (capacity <= 16) {
                    progressTicks++;
                } else if (capacity <= 32) {
                    progressTicks++;
                } else {
                    progressTicks++;
                }
            } else {
                progressTicks++;
            }

            // One tick per timer event. 600 ticks is both full scale and the timeout, so the
            // progress is progressTicks * 100 / 600; for example, 300 ticks gives 50. Step 4 takes
            // effect only from stage 1 or 2.
            if (progressTicks > 600) {// 超时保护
                setFormatStep(4);
            } else {
                // Outside stages 1 and 2 the bar is left alone, so a failed or finished run keeps
                // its last drawn value.
                if (formatStage == 1 || formatStage == 2) {
                    formatProgressBar.setmProgress(((int) (progressTicks * 100f / 600f)));
                }
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_format:
                DialogUtils.showResAlertDialog(context, R.string.tip_storage_local_format_title,
                        R.string.tip_storage_local_format_content, R.string.cancel, R.string.txt_sdcard_btn_format, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The format starts only on the positive button; cancel or dismiss
                                // leaves the card state as it is.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startFormat();
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The engine is destroyed and cleared first so that no reply reaches storageListener once
        // the views are gone.
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        // Cancelling the timer stops both the progress callback and any pending delayed status
        // query.
        if (delayedTaskRunner != null) {
            delayedTaskRunner.cancel();
        }

        // The loading dialog is dismissed here in case the first status reply never came.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (placeholderDialog != null) {
            throw null;
        }
        super.onDestroyView();
    }
}
