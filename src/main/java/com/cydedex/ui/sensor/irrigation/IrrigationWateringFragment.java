/*
 * Shows the enabled holes of one irrigation accessory and lets the user start or stop watering
 * each one, with a live countdown per row. onCreate builds a DeviceAccSetEngine for the device and
 * attaches engineListener. onInit loads the holes, keeps those with enabled == 1 and sends a
 * status query (command 3). A tap either sends stop (command 2) or opens a minute picker, then
 * requestWatering, then a handler message that sends start (command 1). Each hole's watering field
 * (0 idle, 1 counting, 2 request pending, 3 finished) drives updateHoleView. Row holders are
 * looked up by hole_id and timers by the time view's hashCode.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.photo.MinuteSelectDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 灌溉-浇水
 */
public class IrrigationWateringFragment extends BaseFragment {

    /** 灌溉面板设备 */
    private DeviceItem device;

    /** 灌溉配件 */
    private AccessItem access;

    private RecyclerView recyclerView;
    /**
     * Row adapter; its clickedPosition field is read back by engineListener when a start or stop
     * response arrives.
     */
    private HoleAdapter holeAdapter;
    /** 所有的孔位 */
    private ArrayList<HoleItem> allHoles;
    /** 使能的孔位 */
    private ArrayList<HoleItem> enabledHoles = new ArrayList<>();
    /** 倒计时器 */
    private CountDownTimer countDownTimer;
    /** 倒计时器集合 */
    private SparseArray<CountDownTimer> countDownTimers = new SparseArray<>();
    /** 孔位ViewHolder集合 */
    private SparseArray<HoleViewHolder> holeViewHolders = new SparseArray<>();

    /**
     * A new picker is created for each tap in showTimePicker and dropped after a minute is chosen.
     */
    private MinuteSelectDialog timePicker;

    /** 灌溉命令控制引擎 */
    private DeviceAccSetEngine engine;

    /**
     * The three animations are built once in initAnimations and shared by every row; fillAfter
     * keeps rows in their end pose until updateHoleView clears them in state 0.
     */
    private Animation scaleAnimation;
    private Animation translateAnimation;
    private AnimationSet holeAnimationSet;

    private View rootView;

    /**
     * Argument keys must match those read in onCreate.
     */
    public static IrrigationWateringFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        Bundle args = new Bundle();
        IrrigationWateringFragment fragment = new IrrigationWateringFragment();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void onInit(Bundle savedInstanceState) {
        // Animations are built before the data load, so they exist before any row can enter state
        // 1.
        initAnimations();
        initData();
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.mRc_hole);
        // The cache size equals the enabled-hole count (zero here, reset in onLoaded), so
        // off-screen rows stay in the view cache instead of going to the recycled pool.
        recyclerView.setItemViewCacheSize(enabledHoles.size());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        holeAdapter = new HoleAdapter();
        recyclerView.setAdapter(holeAdapter);
    }

    public void initData() {
        bindLoadingView(recyclerView);
        showLoading();
        // Holes are fetched by device and accessory ids; onCached is ignored, so only the final
        // onLoaded result updates the list.
        HoleManager.loadHoles(device.physical_id, access.physical_id, new HoleManager.HoleListener() {

            @Override
            public void onCached(ArrayList<HoleItem> holeItems) {

            }

            @Override
            public void onLoaded(ArrayList<HoleItem> holeItems) {
                hideLoading();
                // A null list means the load failed: a toast is shown and the current list is left
                // untouched.
                if (holeItems == null) {
                    AppUtil.showShortToastRes(com.cydedex.R.string.tip_operation_failed);
                    return;
                }
                allHoles = holeItems;

                enabledHoles.clear();
                for (HoleItem holeItem : allHoles) {
                    // Only holes with enabled == 1 are kept; every position in this class indexes
                    // enabledHoles, not allHoles.
                    if (holeItem.enabled == 1) {
                        enabledHoles.add(holeItem);
                    }
                }

                recyclerView.setItemViewCacheSize(enabledHoles.size());
                holeAdapter.notifyDataSetChanged();

                // Status is queried only after the list is filled, so the replies can be matched
                // to existing holes.
                queryWateringStatus();
            }
        });
    }

    /**
     * 重命名和更换图片之后更新浇水界面孔位信息
     */
    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        // Event 402 copies the new name and image into the matching enabled hole and stops at the
        // first match; disabled holes are not searched.
        if (event.what == 402) {
            HoleItem item = (HoleItem) event.obj;
            for (HoleItem holeItem : enabledHoles) {
                if (item.hole_id == holeItem.hole_id) {
                    holeItem.image_url = item.image_url;
                    holeItem.name = item.name;
                    holeAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (event.what == 403) {
            cancelAllCountdowns();
            holeViewHolders.clear();
            enabledHoles.clear();
            holeAdapter.notifyDataSetChanged();
            initData();
        }
    }

    private class HoleAdapter extends RecyclerView.Adapter<HoleViewHolder> {

        /**
         * Position of the most recent tap; op_type 1 and 2 responses are applied to whichever row
         * this points at when the reply arrives.
         */
        public int clickedPosition;

        @Override
        public HoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HoleViewHolder(View.inflate(getContext(), R.layout.item_irrigation_water_hole, null));
        }

        @Override
        public void onBindViewHolder(HoleViewHolder holder, final int position) {
            final HoleItem hole = enabledHoles.get(position);
            holder.nameView.setText(hole.getHoleName());
            // next_water_time is in seconds, so it is scaled by 1000 to milliseconds before
            // formatting on a 12-hour clock with an AM/PM marker.
            if (hole.next_water_schedule != null && hole.next_water_schedule.next_water_time != 0) {
                holder.timeView.setText(getResources().getString(R.string.txt_schedule_next) + " "
                        + DateUtil.formatTimeMillis("dd/MM hh:mm a", hole.next_water_schedule.next_water_time * 1000L));
            } else {
                holder.timeView.setText(getResources().getString(R.string.txt_schedule_no));
            }
            // When the URL is empty, the image view keeps whatever image it last showed.
            if (!TextUtils.isEmpty(hole.image_url)) {
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(hole.image_url), holder.imageView);
            }
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    // A running hole gets a stop command (time 0) and is marked pending (2) until
                    // the response arrives; otherwise the minute picker opens.
                    if (hole.isWatering()) {
                        engine.sendHoleCommand(2, access.physical_id, hole.hole_id, 0);
                        hole.watering = 2;
                        updateHoleView(position, hole);
                    } else {
                        showTimePicker(position);
                    }
                }
            });

            // Binding overwrites the holder stored for this hole_id; updateHoleView,
            // startCountdown and resetHoleStatus all find rows through this map.
            holeViewHolders.put(hole.hole_id, holder);
            updateHoleView(position, hole);
        }

        @Override
        public int getItemCount() {
            return enabledHoles.size();
        }
    }

    /**
     * 查询浇水状态
     */
    private void queryWateringStatus() {
        // The query is sent with hole id 0 and time 0; engineListener's op_type 3 branch handles
        // each entry of the reply, and nothing is sent when there are no enabled holes.
        if (enabledHoles.size() > 0) {
            engine.sendHoleCommand(3, access.physical_id, 0, 0);
        }
    }

    /**
     * Message what 1 carries the row position in arg1 and the target watering state in arg2: 2
     * sends the start command, 0 resets the row.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                int position = msg.arg1;
                int watering = msg.arg2;
                HoleItem hole = enabledHoles.get(position);
                hole.watering = watering;
                // 发送开启浇水命令
                if (watering == 2) {
                    // default_time is held in seconds; requestWatering sets it from minutes, so 5
                    // minutes are sent as 300.
                    engine.sendHoleCommand(1, access.physical_id, hole.hole_id, hole.default_time);
                } else if (watering == 0) {
                    resetHoleStatus(position);
                }
            }
        }
    };

    /**
     * Returns early if no row is bound for the hole. Otherwise it finds the hole by id, replaces
     * any timer on that row, switches the row to state 1 and counts down the remaining seconds.
     */
    private void startCountdown(int hole_id) {
        final HoleViewHolder holder = holeViewHolders.get(hole_id);
        if (holder == null) {
            return;
        }
        for (int i = 0; i < enabledHoles.size(); i++) {
            final int position = i;
            if (enabledHoles.get(i).hole_id == hole_id) {
                final HoleItem hole = enabledHoles.get(i);
                // Timers are keyed by the row's time view hashCode, so a new countdown on the same
                // view cancels the old one first.
                countDownTimer = countDownTimers.get(holder.timeView.hashCode());
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Entering state 1 runs the shrink animations; the mode label depends on from:
                // values of 100 or more pick one string, lower values the other.
                hole.watering = 1;
                updateHoleView(position, hole);
                // 显示倒计时
                final String modeText = getString(hole.from >= 100 ? R.string.txt_notify_schedule_camera
                        : R.string.txt_repeater_light_mode_manual);
                // The remaining duration is water_time minus currentProgress, ticking each second;
                // for example, 600 s total with 120 s already run gives 480000 ms.
                countDownTimer = new CountDownTimer(1000 * (hole.water_time - hole.currentProgress), 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        int total = hole.water_time * 1000;
                        // Progress is measured against the full water_time, so a resumed countdown
                        // starts partway: (600000 - 480000) * 100 / 600000 = 20. The 100L keeps
                        // the product in long arithmetic.
                        holder.progressBar.setProgress((int) ((total - millisUntilFinished) * 100L / total));

                        // For 120 s elapsed out of 600 s, the text reads "02:00 / 10:00 (mode)",
                        // with the elapsed part coloured through Html.fromHtml.
                        String usedTime = holder.formatDuration((int) ((total - millisUntilFinished) / 1000L));
                        String restTime = " / " + holder.formatDuration(hole.water_time) + " (" + modeText + ")";
                        String source = "<font color='#f04f43'>" + usedTime + "</font>" + restTime;
                        holder.timeView.setText(Html.fromHtml(source));
                    }

                    @Override
                    public void onFinish() {
                        // State 3 shows the done icon; two seconds later the handler resets the
                        // row to state 0.
                        hole.watering = 3;
                        updateHoleView(position, hole);
                        Message message = handler.obtainMessage(1);
                        message.arg1 = position;
                        message.arg2 = 0;
                        handler.sendMessageDelayed(message, 2000);
                    }
                };
                countDownTimer.start();
                // The timer is stored under the same view key that later cancels it.
                countDownTimers.put(holder.timeView.hashCode(), countDownTimer);
            }
        }
    }

    /**
     * Holds the views of one hole row; which controls are visible is set only by updateHoleView.
     */
    private class HoleViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private SimpleDraweeView imageView;
        private ProgressBar progressBar;
        private View actionView;
        private TextView statusView;
        private ProgressBar actionProgressBar;
        private ImageView actionIcon;
        private LinearLayout infoLayout;

        public HoleViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_hole_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_hole_time_info);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.iv_hole_image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_hole_progressbar);
            actionView = itemView.findViewById(R.id.item_hole_action);
            statusView = (TextView) itemView.findViewById(R.id.item_hole_action_status);
            actionProgressBar = (ProgressBar) itemView.findViewById(R.id.item_hole_action_progress);
            actionIcon = (ImageView) itemView.findViewById(R.id.item_hole_action_image);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.mLL_info);
        }

        /**
         * 格式化时间输出
         * @param seconds 秒
         * 当时间超过一小时时，显示 HH:mm:ss
         * 没有超过时，显示 mm:ss
         */
        private String formatDuration(int seconds) {
            // Durations of an hour or more use three fields: 3725 s gives hh 1, mm 2, ss 5, so
            // "01:02:05". Shorter ones use two fields: 125 s gives "02:05".
            if (seconds >= 3600) {
                int hh = seconds / 3600;
                int mm = (seconds - hh * 3600) / 60;
                int ss = seconds - hh * 3600 - mm * 60;
                return String.format("%02d", hh) + ":" + String.format("%02d", mm) + ":" + String.format("%02d", ss);
            }
            int mm = seconds / 60;
            int ss = seconds % 60;
            return String.format("%02d", mm) + ":" + String.format("%02d", ss);
        }
    }

    /**
     * 更新孔位控制状态
     */
    private void updateHoleView(final int position, final HoleItem hole) {
        // Maps watering 0 to 3 onto the row's visibility and animations, and leaves any other
        // value unchanged; the hole must already have a bound holder, since the result is used
        // without a null check.
        final HoleViewHolder holder = holeViewHolders.get(hole.hole_id);
        switch (hole.watering) {
            case 0: // 正常，可以点击
                holder.actionView.setSelected(false);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.actionProgressBar.setVisibility(View.INVISIBLE);
                holder.actionIcon.setVisibility(View.INVISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.statusView.setText(R.string.txt_water_status_run);
                // A visible progress bar means the row was counting, so its progress and
                // currentProgress are reset and the next countdown runs the full duration.
                if (holder.progressBar.getVisibility() == View.VISIBLE) {
                    enabledHoles.get(position).currentProgress = 0;
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setVisibility(View.GONE);
                }
                // 清除动画
                if (holder.imageView.getAnimation() != null) {
                    // fillAfter keeps the shrunk and shifted pose, so the animations must be
                    // cleared explicitly to restore the row.
                    holder.imageView.clearAnimation();
                }
                if (holder.infoLayout.getAnimation() != null) {
                    holder.infoLayout.clearAnimation();
                }
                if (holder.actionView.getAnimation() != null) {
                    holder.actionView.clearAnimation();
                }
                break;
            case 1: // 定时器定时中，允许停止
                holder.actionView.setSelected(true);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.actionProgressBar.setVisibility(View.INVISIBLE);
                holder.actionIcon.setVisibility(View.INVISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.statusView.setText(R.string.txt_water_status_stop);
                // Animations run only on entry to the running layout; the progress bar appears 600
                // ms later, after the 400 ms animations have finished.
                if (holder.progressBar.getVisibility() != View.VISIBLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                    }, 600);
                    holder.imageView.startAnimation(scaleAnimation);
                    holder.infoLayout.startAnimation(holeAnimationSet);
                    holder.actionView.startAnimation(translateAnimation);
                }
                break;
            case 2: // 正在请求，loading
                // Pending request: only the action spinner shows, and the time text and progress
                // bar are hidden.
                holder.statusView.setVisibility(View.INVISIBLE);
                holder.actionProgressBar.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.INVISIBLE);
                holder.timeView.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case 3: // 计时完毕，显示完成图标
                holder.statusView.setVisibility(View.INVISIBLE);
                holder.actionProgressBar.setVisibility(View.INVISIBLE);
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.INVISIBLE);
                // The bar is filled to 100 in case the final tick came before the full duration
                // had elapsed.
                holder.progressBar.setProgress(100);
                break;
        }
    }

    /**
     * 轮询灌溉孔位的灌溉状态
     */
    private DeviceAccSetEngine.ResponseListener engineListener = new DeviceAccSetEngine.ResponseListener() {

        // Every engine reply comes here. A "watering failed" desc is checked first for any
        // command; otherwise only command 29 is handled, by op_type.
        @Override
        public void onResponse(int cmd, boolean b, String resultString) {
            Logger.info("code = " + cmd + " -- ok = " + b + " -- content = " + resultString);

            // 服务器返回 watering failed
            try {
                // A missing desc field or a non-JSON body throws and falls through to the normal
                // handling; a "watering failed" desc resets every enabled hole to idle.
                JSONObject json = new JSONObject(resultString);
                String desc = json.getString("desc");
                if (desc.contentEquals("watering failed")) {
                    for (int i = 0; i < enabledHoles.size(); i++) {
                        HoleItem hole = enabledHoles.get(i);
                        hole.watering = 0;
                        updateHoleView(i, hole);
                    }
                    AppUtil.showShortToastRes(R.string.request_failed);
                    return;
                }
            } catch (Exception e) {
                // 没有 desc 字段时继续处理
            }

            // Replies for commands other than 29 are only logged.
            if (cmd == 29) {
                try {
                    JSONObject object = new JSONObject(resultString);
                    int op_type = object.getInt("op_type");
                    switch (op_type) {
                        case 1: // 开始浇水
                            int clickedPosition = holeAdapter.clickedPosition;
                            // On success, the status query is sent only if the row is still
                            // pending (2); a stop sent in the meantime will have changed the
                            // state.
                            if (b) {
                                HoleItem hole = enabledHoles.get(clickedPosition);
                                // 如果浇水孔位的状态在请求过程中已经停止,则不发送查询命令
                                // 发送查询浇水状态命令
                                if (hole.watering == 2) {
                                    queryWateringStatus();
                                }
                            } else {
                                AppUtil.showShortToastRes(R.string.operate_failed);
                                // A failed start resets the tapped row through the handler, using
                                // arg2 0.
                                Message msg = handler.obtainMessage(1);
                                msg.arg1 = clickedPosition;
                                msg.arg2 = 0;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 2: // 停止浇水
                            int position = holeAdapter.clickedPosition;
                            // The stop reply resets the row whether or not it succeeded.
                            resetHoleStatus(position);
                            break;
                        case 3: // 查询浇水状态
                            // result_tasks is itself a JSON string holding an array; each entry is
                            // matched to an enabled hole by hole_id, and entries with no match are
                            // ignored.
                            String result_tasks = object.getString("result_tasks");
                            JSONArray jsonArray = new JSONArray(result_tasks);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject albums = (JSONObject) jsonArray.get(i);
                                int hole_id = albums.getInt("hole_id");
                                for (HoleItem hole : enabledHoles) {
                                    if (hole.hole_id == hole_id) {
                                        int watering = albums.getInt("watering");
                                        hole.watering = watering;
                                        // from and water_time are optional and keep their previous
                                        // values when absent.
                                        if (albums.has("from")) {
                                            hole.from = albums.getInt("from");
                                        }
                                        if (albums.has("water_time")) {
                                            hole.water_time = albums.getInt("water_time");
                                        }
                                        // Only entries with run_time start a countdown, resumed
                                        // from run_time seconds; entries without it change
                                        // watering but do not redraw the row.
                                        if (albums.has("run_time")) {
                                            hole.run_time = albums.getInt("run_time");
                                            hole.currentProgress = hole.run_time;
                                            startCountdown(hole.hole_id);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    // A parse error stops the loop, but holes updated before the error keep their
                    // new values.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns the row to idle: state 0, visuals updated, its countdown cancelled and the schedule
     * text restored in the same way as onBindViewHolder.
     */
    private void resetHoleStatus(int position) {
        final HoleItem hole = enabledHoles.get(position);
        final HoleViewHolder holder = holeViewHolders.get(hole.hole_id);
        hole.watering = 0;
        updateHoleView(position, hole);
        countDownTimer = countDownTimers.get(holder.timeView.hashCode());
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (hole.next_water_schedule != null && hole.next_water_schedule.next_water_time != 0) {
            holder.timeView.setText(getResources().getString(R.string.txt_schedule_next) + " "
                    + DateUtil.formatTimeMillis("dd/MM hh:mm a", hole.next_water_schedule.next_water_time * 1000L));
        } else {
            holder.timeView.setText(getResources().getString(R.string.txt_schedule_no));
        }
    }

    /**
     * 初始化动画
     */
    public void initAnimations() {
        // Shrinks the hole image to 70% around its top-left corner, the default pivot, over 400
        // ms.
        scaleAnimation = new ScaleAnimation(1f, 0.7f, 1f, 0.7f);
        scaleAnimation.setDuration(400);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setFillAfter(true);

        // Moves the action control up by 12% of its parent's height.
        translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -0.12f);
        translateAnimation.setDuration(400);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setFillAfter(true);

        // The info block shrinks to 90% while moving left by 10% of its own width and up by 10% of
        // the parent's height; AnimationSet(false) lets each child keep its own interpolator.
        ScaleAnimation ascaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f);
        ascaleAnimation.setDuration(400);
        ascaleAnimation.setRepeatCount(0);
        ascaleAnimation.setFillAfter(true);

        TranslateAnimation atranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.1f,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -0.1f);
        atranslateAnimation.setDuration(400);
        atranslateAnimation.setRepeatCount(0);
        atranslateAnimation.setFillAfter(true);

        holeAnimationSet = new AnimationSet(false);
        holeAnimationSet.addAnimation(ascaleAnimation);
        holeAnimationSet.addAnimation(atranslateAnimation);
        holeAnimationSet.setFillAfter(true);
    }

    /**
     * 发送灌溉命令
     * @param position 点击孔位的下标
     * @param mins 浇水的时间 （分钟）
     */
    private void requestWatering(final int position, final int mins) {
        Logger.info("position = " + position + " -- time = " + mins);
        // The configuration call carries the chosen minutes; its callback ignores cmd and always
        // continues to the start step.
        DeviceRequests.setWaterHoleConfig(device.physical_id, access.physical_id,
                enabledHoles.get(position).hole_id, mins, null, new ApiCallbacks.ResultCallback() {

            @Override
            public void onResult(int cmd) {
                HoleItem hole = enabledHoles.get(position);
                // Stores the time in seconds, marks the row pending, then hands off to the
                // handler, which sends start command 1 with default_time.
                hole.default_time = mins * 60;
                hole.watering = 2;
                updateHoleView(position, hole);
                Message msg = handler.obtainMessage(1);
                msg.arg1 = position;
                msg.arg2 = 2;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 取消所有的倒计时器
     */
    public void cancelAllCountdowns() {
        // Timers are cancelled but left in the map, so later lookups by view hashCode still find
        // them and cancel them again harmlessly.
        if (countDownTimers == null) {
            return;
        }
        for (int i = 0, size = countDownTimers.size(); i < size; i++) {
            int key = countDownTimers.keyAt(i);
            CountDownTimer timer = countDownTimers.get(key);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * 显示时间选择器
     * @param position 孔位下标
     */
    private void showTimePicker(final int position) {
        // The device is re-read from DeviceManager to pick up the accessory's latest max_run_time
        // in seconds (3600 becomes 60 minutes); 240 minutes is used when no matching accessory is
        // found.
        device = DeviceManager.getInstance().getDevice(device.physical_id);
        int accMaxWaterTime = 240;
        if (device.passive_device != null) {
            for (int i = 0; i < device.passive_device.size(); i++) {
                AccessItem accessItem = device.passive_device.get(i);
                if (access.physical_id.equals(accessItem.physical_id)) {
                    accMaxWaterTime = accessItem.max_run_time / 60;
                }
            }
        }

        timePicker = new MinuteSelectDialog(getContext(), accMaxWaterTime);
        timePicker.setTitle(getString(R.string.txt_water_time_dlg_title, enabledHoles.get(position).getHoleName()));
        timePicker.setMinSelectListener(new MinuteSelectDialog.MinSelectListener() {
            @Override
            public void onMinSelect(int min) {
                requestWatering(position, min);
                timePicker = null;
            }
        });
        // The picker starts on the hole's default time converted to minutes, so 300 s shows as 5.
        timePicker.setInterval(enabledHoles.get(position).default_time / 60);
        timePicker.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) serializeFromArguments("device_item");
        access = (AccessItem) serializeFromArguments("extra_access_item");

        // The engine is bound to the device id, and its listener is set before any command can be
        // sent.
        engine = new DeviceAccSetEngine(device.physical_id);
        engine.setResponseListener(engineListener);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the engine and clearing queued handler messages keeps delayed resets and
        // start commands from running after the fragment is gone.
        if (engine != null) {
            engine.destroy();
            engine = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Countdowns are tied to row views, so they are stopped when the view hierarchy is torn
        // down.
        cancelAllCountdowns();
    }

    @Override
    protected boolean useEventBus() {
        // Enables delivery of events 402 and 403 to onEvent.
        return true;
    }

    /**
     * 创建页面视图
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with the container for layout parameters but not attached, as the fragment
        // framework expects.
        rootView = inflater.inflate(R.layout.fragment_irrigation_watering, container, false);
        return rootView;
    }
}
