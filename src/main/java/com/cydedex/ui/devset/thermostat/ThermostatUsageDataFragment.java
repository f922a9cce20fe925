/*
 * Shows a thermostat's day-by-day usage history as a list, one row per record with the date, a
 * run-time bar and saved/total hours. onCreate takes the device from the arguments. initView
 * creates or reuses the adapter, loads the day and month names and requests usage for the device's
 * physical_id. The callback replaces the contents of usageList and notifies the adapter, which
 * reads usageList directly, so rows appear only after a successful result.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ThermostatUsageData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 恒温器电量使用记录
 *
 */
@SuppressLint("ValidFragment")
public class ThermostatUsageDataFragment extends BaseFragment implements View.OnClickListener
{
    /** 加载dialog */
    private Dialog progressDialog;
    /** 设备条目 */
    private DeviceItem deviceItem;
    /** 使用时间数据数组 */
    private List<ThermostatUsageData> usageList;
    /** 此ListView对应的Adapter */
    private UsageAdapter adapter;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, and Calendar counts Sunday as 1, so the array
     * starts with Sunday.
     */
    private int[] weekdayNameIds = new int[]{
            R.string.sun,
            R.string.mon,
            R.string.tue,
            R.string.wed,
            R.string.thu,
            R.string.fri,
            R.string.sat
    };
    /**
     * Indexed by day of month minus 1.
     */
    private String[] dayNames;
    /**
     * Indexed by the record's 1-based month minus 1.
     */
    private String[] monthNames;
    private ListView listView;
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_usage_data, null);
    }
    @Override
    protected void initView()
    {
        setTitle(R.string.txt_setting_item_thermostat_usage_data);
        listView = (ListView) findView(R.id.list_view);
        // The adapter is created once and set on each new list view. The usage request runs again
        // on every initView.
        if(adapter == null)
        {
            adapter = new UsageAdapter();
        }
        listView.setAdapter(adapter);

        dayNames = getResources().getStringArray(R.array.day_of_month);
        monthNames = getResources().getStringArray(R.array.twelve_month);
        progressDialog = DialogUtils.showDefaultLoadingDialog(context);
        // The loading dialog shown just before is dismissed in the callback whether the result is
        // success or failure.
        DeviceRequests.getThermostatUsage(deviceItem.physical_id, new DeviceRequests.ThermostatUsageCallback() {

            @Override
            public void onResult(int result, List<ThermostatUsageData> data)
            {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                if (ResultUtils.isSuccess(result))
                {
                    // The same list object is kept and refilled, so the adapter, which reads the
                    // field, sees the new rows.
                    if(usageList == null){
                        usageList = new ArrayList<ThermostatUsageData>();
                    }else{
                        usageList.clear();
                    }
                    usageList.addAll(data);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }

            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

        }
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }
    public static ThermostatUsageDataFragment newUsageDataInstance(DeviceItem item){
        ThermostatUsageDataFragment frament = new ThermostatUsageDataFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        frament.setArguments(bundle);
        return frament;
    }

    private class UsageAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // A null or empty list counts as zero rows.
            if(!AppUtils.isListEmpty(usageList))
            {
                return usageList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            if(!AppUtils.isListEmpty(usageList))
            {
                return usageList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // All rows share id 0.
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            UsageViewHolder vh;
            if(contentView == null) {
                contentView = View.inflate(getContext(), R.layout.item_thermostat_usage_data, null);
                vh = new UsageViewHolder();
                vh.monthText = (TextView) contentView.findViewById(R.id.tv_month);
                vh.timeText = (TextView) contentView.findViewById(R.id.tv_time);
                vh.progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
                vh.dataText = (TextView) contentView.findViewById(R.id.tv_data);
                contentView.setTag(vh);
            } else {
                vh = (UsageViewHolder) contentView.getTag();
            }

            ThermostatUsageData usageData = (ThermostatUsageData) getItem(position);
            // The calendar starts from the current time and only year, month and day are replaced.
            // mon is 1-based, which is why 1 is subtracted for Calendar.MONTH, so mon 3 sets
            // Calendar.MONTH to 2.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, usageData.year);
            cal.set(Calendar.MONTH, usageData.mon-1);
            cal.set(Calendar.DAY_OF_MONTH, usageData.day);
            // Reading the fields back makes Calendar recompute them, which gives the weekday for
            // the stored date.
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH); // 当前天数(几号)
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            vh.timeText.setText(dayNames[dayOfMonth-1]+" "+ getResources().getString(weekdayNameIds[dayOfWeek-1]));

            // The month header appears on the first row and on any row whose month differs from
            // the row above. Only mon is compared, not year.
            if(position == 0) {
                vh.monthText.setVisibility(View.VISIBLE);
            }else {
                ThermostatUsageData upperUsageData = (ThermostatUsageData) getItem(position-1);
                if(upperUsageData.mon == usageData.mon) {
                    vh.monthText.setVisibility(View.GONE);
                }else {
                    vh.monthText.setVisibility(View.VISIBLE);
                }
            }

            //设置月份
            vh.monthText.setText(monthNames[usageData.mon-1]);
            //进度条宽度
            ViewGroup.LayoutParams lp = vh.progressBar.getLayoutParams();
            // The bar takes the full dimension width at 1440 and scales linearly below that. The
            // multiplication runs before the integer division, so a width of 300 and a total of
            // 720 give 300*720/1440 = 150.
            lp.width =
                    context.getResources().getDimensionPixelOffset(R.dimen.thermostat_usage_data_width) * (usageData.cooltime+usageData.heattime)/1440;
            vh.progressBar.setLayoutParams(lp);
            int savedSec = usageData.coolsavetime+usageData.heatsavetime;
            int totalSec = usageData.cooltime+usageData.heattime;
            // The progress update is skipped when the total is 0, which keeps the division below
            // from dividing by zero.
            if(totalSec != 0) {
                // Shares saved over total as a percentage; saved 90 and total 360 give 0.25, so
                // progress 25.
                float fProgress = (float)savedSec/totalSec;
                vh.progressBar.setProgress((int)(fProgress * 100));
            }
            // Both values are divided by 60 and shown to one decimal, so 90 and 360 become
            // "1.5/6.0" followed by the txt_hr string.
            float savedData = savedSec / 60f;
            float targetData = totalSec / 60f;
            String str = String.format("%.1f/%.1f", savedData, targetData);
            str += getResources().getString(R.string.txt_hr);
            vh.dataText.setText(str);
            return contentView;
        }
        class UsageViewHolder{
            TextView monthText;
            TextView timeText;
            ProgressBar progressBar;
            TextView dataText;
        }
    }
}
