package com.cydedex.ui.sensor.irrigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScreenUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shows a month calendar and, below it, the irrigation schedules for the chosen weekday. A
 * vertical fling on the list slides it up or down.
 */
public class IrrigationScheduleFragment extends BaseFragment implements View.OnClickListener {

    private ExpandableListView listView;
    private ScheduleAdapter adapter;
    private ArrayList<IrrigationSchedule> schedules = new ArrayList<IrrigationSchedule>();
    protected Dialog loadingDialog;

    ArrayList<IrrigationSchedule> filteredSchedules = new ArrayList<>();
    private View rootView;
    private MonthView calendar;
    private ImageView leftArrow;//前一个月箭头
    private ImageView rightArrow;//后一个月箭头
    private TextView timeText;//日历头部年月显示
    private Date currentMonth;//当前月份
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private View tipView;
    private int selectedDay = -1;

    public static IrrigationScheduleFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        IrrigationScheduleFragment fragment = new IrrigationScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Formats to the year and two-digit month with the literal characters between. It also writes
     * the result into the header as a side effect. If the header view is not yet bound, that
     * exception is swallowed and the text is still returned.
     */
    private String formatMonth(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
        String timeData = sdf.format(date);

        try {
            //textView for show month and year
            timeText.setText(timeData);
        } catch (Exception e) {
        }
        return timeData;
    }

    /**
     * Parses text made by formatMonth. Returns null when the text does not match the pattern.
     */
    private Date parseMonth(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
        Date time = null;
        try {
            time = sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    protected void initView() {
        listView = (ExpandableListView) findView(R.id.expandableListView);
        calendar = (MonthView) findView(R.id.cal);
        calendar.setFirstInfo(ScheduleManager.getRepeatDays());
        leftArrow = (ImageView) findView(R.id.mIv_left);
        rightArrow = (ImageView) findView(R.id.mIv_right);
        timeText = (TextView) findView(R.id.mTv_time);
        tipView = findView(R.id.mTip);

        // Formatting and then parsing back drops the day and time, so currentMonth always holds
        // the first day of a month at midnight.
        String month = formatMonth(new Date());
        timeText.setText(month);
        currentMonth = parseMonth(month);
        //set click listener
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);

        setTitle(R.string.title_irrigation_schedule);
        adapter = new ScheduleAdapter(schedules);
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(touchListener);
        int[] locations = new int[2];
        listView.getLocationOnScreen(locations);
        loadSchedules();

        // A picked weekday replaces the list contents. refreshList then drops schedules canceled
        // on the selected date.
        calendar.setOnClickListener(new MonthView.DayListener() {
            @Override
            public void onDaySelected(int day) {
                selectedDay = day;
                schedules.clear();
                schedules.addAll(ScheduleManager.getSchedulesByDay(day));
                refreshList();
            }


            @Override
            public void onChecked(int year, int month, int day) {
                // Shows the tip instead of the list when every schedule on that date has been
                // canceled.
                if (ScheduleManager.isAllCanceled(year, month, day)) {
                    tipView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    tipView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns the input unchanged when there is no calendar or no selected day. Otherwise it
     * returns the shared filteredSchedules field, which the next call clears. The adapter holds
     * that same list, so a caller must not keep it across calls.
     */
    public ArrayList<IrrigationSchedule> filterByDate(ArrayList<IrrigationSchedule> schedules1) {
        if (calendar == null) {
            return schedules1;
        }
        String currentDay = calendar.getSelcectFormatDay();
        if (TextUtils.isEmpty(currentDay)) {
            return schedules1;
        }
        filteredSchedules.clear();
        for (IrrigationSchedule schedule : schedules1) {
            // Keeps a schedule unless its canceled_dates contains the selected day.
            if (schedule.canceled_dates.isEmpty()) {
                filteredSchedules.add(schedule);
            } else if (!schedule.canceled_dates.contains(currentDay)) {
                filteredSchedules.add(schedule);
            }
        }
        return filteredSchedules;
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    private float slideDistance = 300;

    public IrrigationScheduleFragment() {
    }


    /**
     * Thresholds are in dp converted to pixels at construction. The application context is used
     * because the fragment has no context yet.
     */
    private int swipeUpDistance = ScreenUtil.dp2px(CydedexApp.getAppContext(), 10);
    private int swipeUpVelocity = ScreenUtil.dp2px(CydedexApp.getAppContext(), 80);
    private int swipeDownDistance = ScreenUtil.dp2px(CydedexApp.getAppContext(), 8);
    private int swipeDownVelocity = ScreenUtil.dp2px(CydedexApp.getAppContext(), 60);
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // An upward fling of more than 10 dp hides the list, and a downward fling of more than
            // 8 dp shows it. Any exception here, such as a null start event, is ignored.
            try {
                if ((e1.getY() - e2.getY()) > swipeUpDistance && Math.abs(velocityY) > swipeUpVelocity) {
                    hideList();
                }
                if ((e2.getY() - e1.getY()) > swipeDownDistance && Math.abs(velocityY) > swipeDownVelocity) {
                    showList();
                }
            } catch (Exception e) {

            }
            // Returning false lets the list keep handling the touch itself.
            return false;
        }
    };

    /**
     * -1 is neither shown nor hidden, so the first showList or hideList call always animates. Only
     * the end states are checked, so a call made during an animation starts another one.
     */
    private int animationState = -1;
    private int STATE_HIDING = 1;
    private int STATE_HIDDEN = 2;
    private int STATE_SHOWING = 3;
    private int STATE_SHOWN = 4;


    public void showList() {
        if (animationState == STATE_SHOWN) {
            return;
        }

        final ObjectAnimator animator = new ObjectAnimator();
        // Slides the list from the raised offset back to its place over 200 ms.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(listView, "translationY", -slideDistance, 0);
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new ObjectAnimator.AnimatorListener() {
            int startY = 0;

            @Override
            public void onAnimationStart(Animator animator) {
                animationState = STATE_SHOWING;
                int[] locations = new int[2];
                listView.getLocationOnScreen(locations);
                startY = locations[1];

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                int[] locations = new int[2];
                listView.getLocationOnScreen(locations);
                // The on-screen position includes the translation. The height therefore fills from
                // the list's current top to 64 dp above the screen bottom. For example, a 1920 px
                // screen with the top at 600 px and 64 dp equal to 192 px gives 1128 px.
                params.height = ScreenUtil.getScreenHeight(getContext()) - locations[1] - ScreenUtil.dp2px(getContext(), 64);
                listView.setLayoutParams(params);
                animationState = STATE_SHOWN;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();

    }

    public void loadSchedules() {
        // DAY_OF_WEEK is 1 for Sunday to 7 for Saturday whatever the first day of the week is.
        // Subtracting 1 gives 0 to 6, so Wednesday becomes 3.
        final Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SATURDAY);
        ScheduleManager.loadSchedules(deviceItem, accessItem, new ScheduleManager.ScheduleListener() {
            @Override
            public void onLoaded(ArrayList<IrrigationSchedule> orginSchedules) {
                //加载好数据后加载数据,如果未选择日期默认当天
                schedules.clear();
                // Until a day is picked, the list shows today's weekday.
                schedules.addAll(ScheduleManager.getSchedulesByDay(selectedDay >= 0 ? selectedDay : calendar.get(Calendar.DAY_OF_WEEK) - 1));
                refreshList();
                refreshCalendar();
                // Closes any dialog opened by the cancel flow, whose success path ends here.
                dismissLoading();
            }

            // Cached results are ignored; only fresh data updates the view.
            @Override
            public void onCached(ArrayList<IrrigationSchedule> schedules) {

            }
        });
    }

    public void hideList() {
        if (animationState == STATE_HIDDEN) {
            return;
        }

        final ObjectAnimator animator = new ObjectAnimator();
        // Slides the list up by slideDistance over 300 ms. The same height rule is applied at the
        // end.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(listView, "translationY", 0f, -slideDistance);
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new ObjectAnimator.AnimatorListener() {
            int startY = 0;

            @Override
            public void onAnimationStart(Animator animator) {
                animationState = STATE_HIDING;
                int[] locations = new int[2];
                listView.getLocationOnScreen(locations);
                startY = locations[1];

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                int[] locations = new int[2];
                listView.getLocationOnScreen(locations);
                params.height = ScreenUtil.getScreenHeight(getContext()) - locations[1] - ScreenUtil.dp2px(getContext(), 64);
                listView.setLayoutParams(params);
                animationState = STATE_HIDDEN;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
    }


    private final int expandedHeight = 300;
    private final int collapsedHeight = 200;

    public void showLoading() {
        // Not cancelable, so the dialog stays until the request finishes. It is closed in onLoaded
        // or on a failed cancel.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        loadingDialog.setCancelable(false);

    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Must stay below gestureListener, because field initializers run in text order.
     */
    private GestureDetector gestureDetector = new GestureDetector(gestureListener);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The calendar grid and the header month move by the same step.
            case R.id.mIv_left: {

                calendar.moveMonth(-1);
                changeMonth(-1);
            }
            break;
            case R.id.mIv_right:
                calendar.moveMonth(1);
                changeMonth(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match those written in newInstance.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads schedules and holes each time the fragment becomes visible again.
        if (hidden == false) {
            loadSchedules();
            loadHoles();
        }
    }

    /**
     * 计划列表适配器: 计划为父项, 其设置的水孔为子项
     */
    public class ScheduleAdapter extends BaseExpandableListAdapter {

        private ArrayList<IrrigationSchedule> schedules;

        /**
         * At first this is the fragment's own schedules list; refreshList later swaps in the
         * filtered list.
         */
        public ScheduleAdapter(ArrayList<IrrigationSchedule> schedules) {

            this.schedules = schedules;
        }

        public void setSchedules(ArrayList<IrrigationSchedule> schedules) {
            this.schedules = schedules;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return schedules.get(groupPosition).getHoleMin(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_irrigation_child, parent, false);
            }


            TextView valueText = (TextView) convertView.findViewById(R.id.child);
            TextView mTime = (TextView) convertView.findViewById(R.id.mTime);
            SimpleDraweeView mIv = (SimpleDraweeView) convertView.findViewById(R.id.mIv);
            ArrayList settedHole = schedules.get(groupPosition).getSettedHole();
            // The child index points into the schedule's set holes. An empty image URL leaves the
            // image unset.
            String imageUrl = ((HoleItem) settedHole.get(childPosition)).image_url;

            if (!imageUrl.isEmpty()) {
                ImageLoader.setViewImage(((HoleItem) settedHole.get(childPosition)).image_url, mIv);
            }


            valueText.setText(((HoleItem) settedHole.get(childPosition)).getHoleName());

            int id = ((HoleItem) settedHole.get(childPosition)).hole_id;

            // Minutes are looked up by hole id, not by position.
            mTime.setText(schedules.get(groupPosition).getHoleMinById(id) + getResources().getString(R.string.min));
            if (isExpanded && settedHole.size() != 0) {
                convertView.findViewById(R.id.root).setBackgroundResource(R.drawable.bg_shape_irriagtion_schedule_child_open);
            } else {
                convertView.findViewById(R.id.root).setBackgroundResource(R.drawable.bg_shape_irriagtion_schedule_child_close);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return schedules.get(groupPosition).getSettedHole().size();
        }

        @Override
        public IrrigationSchedule getGroup(int groupPosition) {
            return schedules.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return schedules.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            String title = getGroup(groupPosition).schedule_name;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_irrigation_group, parent, false);
            }
            TextView headerText = (TextView) convertView.findViewById(R.id.header);
            TextView valueText = (TextView) convertView.findViewById(R.id.sub);

            TextView cancel = (TextView) convertView.findViewById(R.id.mBt_calcel);
            // The listener is set on every bind so a recycled view captures the current group
            // position.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showResDialogNoTitleCancelable(getContext(), R.string.txt_day_delete, R.string.cancel, R.string.txt_confirm, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                String currentDay = calendar.getSelcectFormatDay();
                                // Only the selected day is canceled. Nothing is sent when no day
                                // is selected or that day is already canceled for this schedule.
                                if (!currentDay.isEmpty()
                                        && !ScheduleManager.isDateCanceled(getGroup(groupPosition), currentDay)) {
                                    showLoading();
                                    DeviceRequests.cancelSchedule(getGroup(groupPosition).schedule_id, currentDay, new HttpCallbacks.HttpResultListener() {
                                        @Override
                                        public void onHttpResult(int resultCode, JSONObject result) {
                                            if (ResultUtils.isSuccess(resultCode)) {
                                                AppUtil.showShortToastRes(R.string.errcode_100100074);

                                                // A successful cancel reloads, and onLoaded then
                                                // dismisses the loading dialog.
                                                loadSchedules();
                                            } else {
                                                AppUtil.showShortToastRes(R.string.errcode_100100107);
                                                dismissLoading();
                                            }
                                        }
                                    });
                                }
                            } else {
                                dialog.dismiss();
                            }

                        }
                    });
                }
            });
            ArrayList schedule = schedules.get(groupPosition).getSettedHole();

            if (schedule.size() == 0) {
                valueText.setText(getResources().getString(R.string.txt_schedule_no_schedule));
            } else {
                valueText.setText(String.format(getResources().getString(R.string.txt_water_count), schedule.size(), schedules.get(groupPosition).getSectionTime()));
            }
            headerText.setText(title);
            if (schedule.size() != 0) {
                if (isExpanded) {
                    valueText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_irr_schedule_open, 0);
                } else {
                    valueText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_irr_schedule_off, 0);
                }
            }
            if (isExpanded) {
                convertView.findViewById(R.id.root).setBackgroundResource(R.drawable.bg_shape_irriagtion_schedule_group_open);
            } else {
                convertView.findViewById(R.id.root).setBackgroundResource(R.drawable.bg_shape_irriagtion_schedule_group_close);
            }
            return convertView;
        }


        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change when the list is filtered.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


    }

    /**
     * change month function when user click (>) or (<)
     *
     * @param month 值为-1或者+1
     */
    public void changeMonth(int month) {
        // Calendar.add rolls over the year, so December plus one gives January of the next year.
        // The format and parse round trip also updates the header.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentMonth);
        calendar.add(Calendar.MONTH, month);
        currentMonth = parseMonth(formatMonth(calendar.getTime()));

    }

    public void refreshCalendar() {
        calendar.setFirstInfo(ScheduleManager.getRepeatDays());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.fragment_irrigation_schedule_calendar, parent, false);
        return rootView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    public void loadHoles() {
        // deviceItem and accessItem must be set, which onCreate does from the arguments.
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id, new HoleManager.HoleListener() {
            @Override
            public void onCached(ArrayList<HoleItem> holes) {
                // The calendar is redrawn for cached holes as well as fresh ones. Fresh results
                // are ignored when null.
                calendar.invalidate();
            }

            @Override
            public void onLoaded(ArrayList<HoleItem> holes) {
                if (holes != null) {
                    calendar.invalidate();
                }
            }
        });
    }

    public void refreshList() {
        ArrayList<IrrigationSchedule> schedules1 = filterByDate(schedules);

        // When the filtered list is empty, only the views switch and the adapter keeps its
        // previous list.
        if (schedules1.size() == 0) {
            tipView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setSchedules(schedules1);
            // The notification is posted to the UI thread because this also runs from load
            // callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
