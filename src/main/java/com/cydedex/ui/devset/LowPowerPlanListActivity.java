/*
 * Shows the device's low-power plans in a list and lets the user add, edit, delete and switch
 * them. loadPlans asks DeviceSettingApi.getPlanList for the plans, and showPlans builds a fresh
 * PlanAdapter and a matching checkedStates array from the response. The top edit button enters a
 * selection mode: rows show check boxes and the bottom button deletes the checked plans. Outside
 * that mode, the bottom button opens LowPowerPlanAddOrEditActivity to add a plan, and tapping a
 * row opens it to edit that plan. Every return from that screen reloads the list; each row's
 * switch calls DeviceSettingApi.deletePlan and flips the cached enabled flag on success.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.data.schedule.LowPowerPlan;
import com.cydedex.data.schedule.PlanListResponse;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LowPowerPlanListActivity extends BaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener {

    private Dialog loadingDialog;
    private String deviceId;
    private PlanAdapter planAdapter;
    private PlanListResponse planData;
    /**
     * Holds the loading dialog opened by a row's switch; onDeleteResult dismisses it.
     */
    Dialog deleteDialog;
    private ListView planListView;
    private LoadingBtn submitButton;
    private TextView editButton,cancelButton, rightButton, titleText;
    /**
     * True while rows show check boxes instead of switches and the bottom button deletes. getView
     * reads it on each redraw, so every mode change is followed by notifyDataSetChanged.
     */
    private boolean editMode = false;
    /**
     * One entry per plan in planData, in list order. It is rebuilt all false in showPlans and
     * cleared on entering edit mode, so a new selection never starts with rows already checked.
     */
    private Boolean[] checkedStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpower_alert_list);
        deviceId = getIntent().getStringExtra("extra_device_id");
        planListView = findViewById(R.id.mLv);

        //设置监听器
        cancelButton = findViewById(R.id.text_left);
        titleText = findViewById(R.id.text_title);
        rightButton = findViewById(R.id.text_right);
        rightButton.setVisibility(View.GONE);
        editButton = findViewById(R.id.text_edit);
        editButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        findViewById(R.id.mBtn).setOnClickListener(this);

        //初始化界面
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleText.setText(getResources().getString(R.string.txt_lowpower_title_setting));
        titleText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.VISIBLE);

        submitButton = findViewById(R.id.mBtn);


        // The first load shows a loading dialog; later reloads refresh quietly.
        loadPlans(true);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) { }

    /**
     * 从添加/编辑页面返回后刷新列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the request or result code, so a plan saved on the add/edit screen
        // shows up. Both launches use request code 666 and are not told apart.
        loadPlans(false);
    }

    /**
     * 控件点击监听器
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_edit://编辑按钮（右上角）
            {
                editMode = true;
                // Entering edit mode turns the bottom button into delete, replaces the up arrow
                // with cancel and done, and unchecks every row.
                submitButton.setText(getResources().getString(R.string.txt_lowpower_btn_delete_plan));
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                cancelButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                for(int i=0;i<checkedStates.length;i++){
                    checkedStates[i] = false;
                }
                planAdapter.notifyDataSetChanged();

            }

            break;
            case R.id.text_left://cancel按钮
            {
                // Cancel, like done below, only restores the normal toolbar and bottom button and
                // redraws rows with switches; nothing is sent to the device.
                editMode = false;
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                submitButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));

                cancelButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.VISIBLE);
                planAdapter.notifyDataSetChanged();

            }
                break;
            case R.id.text_right://done按钮
            {
                editMode = false;
                submitButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                cancelButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.VISIBLE);
                planAdapter.notifyDataSetChanged();
            }
                break;
            case R.id.mBtn://底部按钮
            {
                if(editMode){
                    //删除选择的项
                    ArrayList<String> deleteId = new ArrayList<>();//存放保留的计划id


                    //添加未选中（保留）计划的Id
                    for(int i=0;i<planData.getPlans().size();i++){
                        // Unchecked rows are the plans that are kept. With three plans and only
                        // the middle one checked, the ids of rows 0 and 2 are collected, and
                        // deletePlans builds the list string from them.
                        if(!checkedStates[i]){
                            deleteId.add(planAdapter.getItem(i).getScheduleId());
                        }
                    }

                    //生成字符串
                    String list = DeviceSettingApi.getInstance().deletePlans(deleteId);
                    //delete
                    DeviceRequests.setScheduleList(deviceId, list, new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int i, JSONObject jsonObject) {

                            // On success the screen leaves edit mode and reloads without a dialog.
                            // On failure it stays in edit mode with the checked rows unchanged, so
                            // the user can try again.
                            if (ResultUtils.isSuccess(i)) {
                                editMode = false;
                                loadPlans(false);
                                submitButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
                                cancelButton.setVisibility(View.INVISIBLE);
                                rightButton.setVisibility(View.INVISIBLE);
                                editButton.setVisibility(View.VISIBLE);
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            }else {
                                Toast.makeText(LowPowerPlanListActivity.this,getResources().
                                        getString(R.string.txt_lowpower_tip_failed),Toast.LENGTH_SHORT).show();
                            }


                        }
                    });
                }else {

                    // Mode 2 opens the add screen, which receives no scheduleId.
                    Intent intent = new Intent(LowPowerPlanListActivity.this, LowPowerPlanAddOrEditActivity.class);
                    intent.putExtra("extra_device_id", deviceId);
                    intent.putExtra("mode", 2);
                    startActivityForResult(intent, 666);

                }


            }
            default:
                break;
        }
    }
    /**
     * 跳转到编辑界面
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(LowPowerPlanListActivity.this, LowPowerPlanAddOrEditActivity.class);

        // The row position indexes planData directly because the adapter was built from the same
        // response.
        LowPowerPlan lowPowerPlan = planData.getPlans().get(i);

        //传参
        intent.putExtra("mode",1);
        // The edit screen reads the plan from DeviceSettingApi's cache by scheduleId; there the
        // time extras are only logged.
        intent.putExtra("extra_device_id", deviceId);
        intent.putExtra("scheduleId",lowPowerPlan.getScheduleId());
        intent.putExtra("startTime",lowPowerPlan.getStartTime());
        intent.putExtra("stopTime",lowPowerPlan.getEndTime());

        startActivityForResult(intent, 666);
    }

    public void loadPlans(boolean loading) {
        if (loading) {
            // Only the first load stores a dialog here. showPlans closes it and nulls the field,
            // so a quiet reload finds nothing to dismiss.
            loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_loading);
        }
        // The response reaches showPlans through this callback; a null response shows the empty
        // view instead of the list.
        DeviceSettingApi.getInstance().getPlanList(deviceId, (response) -> showPlans(response));
    }
    /**
     * 显示计划列表数据
     */
    private void showPlans(PlanListResponse response) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (response != null) {
            // mContentA is the view shown without data and mContentB holds the list; after each
            // load exactly one of them is visible.
            findViewById(R.id.mContentA).setVisibility(View.GONE);
            findViewById(R.id.mContentB).setVisibility(View.VISIBLE);

            planAdapter = new PlanAdapter(response.getPlans());
            planListView.setAdapter(planAdapter);
            planData = response;//把数据缓存到全局变量
            editButton.setVisibility(View.VISIBLE);
            // Sized from the new plan list so that adapter positions index it one to one.
            checkedStates = new Boolean[planData.getPlans().size()];
            for(int i=0;i<checkedStates.length;i++){
                checkedStates[i] = false;
            }
            planListView.setOnItemClickListener(this);
        } else {
            findViewById(R.id.mContentA).setVisibility(View.VISIBLE);
            findViewById(R.id.mContentB).setVisibility(View.GONE);
            editButton.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * 格式化时间：如 07:56AM
     */
    public String formatTime12(int hour, int minute) {

        // Turns a 24-hour time into 12-hour text with a suffix: 0:05 gives "12:05AM", 9:30 gives
        // "09:30AM", 12:00 gives "12:00PM" and 18:30 gives "06:30PM". Any hour at or below zero
        // reads as 12 AM.
        if( hour <= 0){
            return String.format("%02d:%02dAM", 12, minute);
        }else if(hour < 12){
            return String.format("%02d:%02dAM", hour, minute);
        }else if(hour == 12){
            return String.format("%02d:%02dPM", 12, minute);
        }else {
            return String.format("%02d:%02dPM", hour-12, minute);
        }

    }
    /**
     * Adapter
     */
    class PlanAdapter extends BaseAdapter {

        private List<LowPowerPlan> plans;

        public PlanAdapter(List<LowPowerPlan> plans) {
            this.plans = plans;
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public LowPowerPlan getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; row clicks use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            View itemView;
            // Recycled rows reuse the holder stored as the view tag. That is why bindItem and
            // bindItemClicks set every view state and listener on each call, not only for new
            // rows.
            if (convertView == null) {
                holder = new ItemViewHolder();
                itemView = View.inflate(LowPowerPlanListActivity.this, R.layout.item_lowpower_alert_list, null);

                holder.switchView = (LoadingSwitch) itemView.findViewById(R.id.mSwitch);
                holder.checkBox = itemView.findViewById(R.id.mCheckBox);
                holder.dayText = itemView.findViewById(R.id.mTvDay);
                holder.timeText = itemView.findViewById(R.id.mTvTime);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ItemViewHolder) itemView.getTag();
            }

            bindItem(holder, plans.get(position));
            bindItemClicks(holder, position);
            return itemView;
        }
    }

    class ItemViewHolder {
        LoadingSwitch switchView;
        TextView timeText,dayText;
        CheckBox checkBox;
    }
    private void bindItem(ItemViewHolder holder, LowPowerPlan item) {
        //调整控件的状态

        String[] split = item.getStartTime().split(":");
        // Stored times are "H:M" strings and each half is parsed to an int, so "7:5" and "07:05"
        // give the same label.
        String hour = split[0];
        String minute = split[1];
        String startLabel = formatTime12(Integer.parseInt(hour),Integer.parseInt(minute));

        String[] split2 = item.getEndTime().split(":");
        String hour2 = split2[0];
        String minute2 = split2[1];
        String endLabel = formatTime12(Integer.parseInt(hour2),Integer.parseInt(minute2));
        String time = startLabel+" - "+endLabel;
        holder.timeText.setText(time);

        String days = formatDays(item.getRepeatMask());
        holder.dayText.setText(days);
        // The switch shows on only when the cached enabled value is exactly 1; any other value
        // shows off.
        holder.switchView.setState(item.getEnabled() != 1 ? 0 : 1);

        // Rows show the switch outside edit mode and the check box inside it, never both.
        holder.switchView.setVisibility(!editMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

    }
    /**
     * Binds listeners for a plan item when it's bound to the ListView.
     */
    private void bindItemClicks(ItemViewHolder holder, int position) {
        // Listeners are rebound on every bind so that a recycled row acts on its current position,
        // not the one it was first created for.
        holder.switchView.setOnClickListener((view) ->onPlanSwitchChanged(holder,position,view));
        holder.checkBox.setOnClickListener((view)->toggleChecked(position,view));
        // Restores this row's check from the array; a recycled check box would otherwise keep the
        // previous row's state.
        holder.checkBox.setChecked(checkedStates[position]);
    }

    private void toggleChecked(int position, View v) {
        // The CheckBox toggles itself on click, so flipping the array entry keeps the two in step.
        checkedStates[position] = !checkedStates[position];
    }

    /**
     * 处理日期
     */
    private String formatDays(int repeatMask) {
        // The order matches the bits: bit 0 is Sunday and bit 6 is Saturday, the same order as the
        // day buttons on the add/edit screen.
        String[] weekDays = new String[] {
                getString(R.string.sun), getString(R.string.mon),
                getString(R.string.tue), getString(R.string.wed),
                getString(R.string.thu), getString(R.string.fri),
                getString(R.string.sat)
        };
        String str = "";
        for (int i = 0; i < 7; i++) {
            // Example: mask 5 has bits 0 and 2 set, giving the sun and tue strings separated by ",
            // ". A mask of 0 gives an empty string.
            if ((repeatMask & (1 << i)) != 0) {
                str += weekDays[i] + ", ";//拼接
            }
        }
        if (str.endsWith(", ")) {
            str = str.substring(0, str.length() - 2);//去掉末尾的", "
        }
        return str;

    }
    /**
     * 设置开关状态回调接口
     */
    private void onPlanSwitchChanged(ItemViewHolder holder,int position,View view){

        //显示转圈并禁用开关
        LoadingSwitch switchView = holder.switchView;
        // Stored in deleteDialog because onDeleteResult only dismisses the dialog and redraws when
        // that field is set.
        deleteDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_loading);
        switchView.setLoading(true);//显示转圈

        LowPowerPlan lowPowerPlan = planAdapter.getItem(position);
        String planID = lowPowerPlan.getScheduleId();
        // The row does not change until the callback; the switch's drawn state comes from the
        // cached enabled flag, not from the tap.
        DeviceSettingApi.getInstance().deletePlan(deviceId, planID, (result)-> onDeleteResult( holder,  position,  result));
    }

    /**
     * 更新界面
     */
    private void onDeleteResult(ItemViewHolder holder, int position, int result){
        //关闭转圈
        LoadingSwitch switchView = holder.switchView;
        // The spinner stops for every result. A failure leaves the cached flag unchanged, so the
        // redraw puts the switch back where it was.
        switchView.setLoading(false);
        if(deleteDialog != null){
            deleteDialog.dismiss();
            LowPowerPlan lowPowerPlan = planAdapter.getItem(position);
            // Flips the cached plan's enabled flag on success and redraws, so the switch shows the device state.
            if (ResultUtils.isSuccess(result)) {
                lowPowerPlan.toggleEnabled();
            }

            planAdapter.notifyDataSetChanged();
        }



    }
}
