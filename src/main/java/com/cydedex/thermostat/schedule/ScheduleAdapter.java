/*
 * Feeds a RecyclerView with one row per schedule item from a list it shares with the caller,
 * followed by one trailing add row. getItemViewType sorts positions into schedule rows (type 1)
 * and the add row (type 2). onCreateViewHolder inflates the matching layout and onBindViewHolder
 * fills it. setDeviceItem must run before binding, because the work mode decides which
 * temperatures a row shows and the display type decides how values are rounded or converted.
 * Clicks on the add button are passed to the listener given to setOnItemClickListener.
 */
package com.cydedex.thermostat.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.ScheduleListResponse;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.AppUtils;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so the owner can clear and refill this same list and then
     * call notifyDataSetChanged to change what is shown.
     */
    private List<ScheduleListResponse.ScheduleItem> schedules;
    private Context context;
    private View.OnClickListener itemClickListener;
    /**
     * Number of add rows after the schedules; with 0, every position is treated as a schedule row.
     */
    private int addItemCount = 1;

    public static class AddViewHolder extends RecyclerView.ViewHolder{
        private RelativeLayout addButton;

        public AddViewHolder(View view) {
            super(view);
            addButton = (RelativeLayout) view.findViewById(R.id.btn_add);
        }
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder{
        private TextView heatNumView,coolNumView,timeView;
        private LinearLayout heatLayout,coolLayout;

        public ScheduleViewHolder(View view) {
            super(view);
            heatNumView = (TextView) view.findViewById(R.id.tv_heat_num);
            coolNumView = (TextView) view.findViewById(R.id.tv_cool_num);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            heatLayout = (LinearLayout) view.findViewById(R.id.heat_Llt);
            coolLayout = (LinearLayout) view.findViewById(R.id.cool_Llt);
        }
    }

    /**
     * Set by setDeviceItem; true means stored temperatures are only rounded, false means they go
     * through AppUtils.fahrenheitToCelsiusRounded.
     */
    private boolean useFahrenheit = true;
    private int workMode;
    private int heatTemp,coolTemp;

    public ScheduleAdapter(Context context, List<ScheduleListResponse.ScheduleItem> schedules) {
        this.schedules = schedules;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * temp_show_type 0 selects the rounding-only path and any other value selects conversion.
     * Nothing is redrawn here, so call it before rows are bound.
     */
    public void setDeviceItem(DeviceItem item) {
        workMode = item.work_mode;
        useFahrenheit = item.temp_show_type == 0;
    }

    @Override
    public int getItemCount() {
        // For 3 schedules and one add row this returns 4.
        return getScheduleCount() + addItemCount;
    }

    @Override
    public int getItemViewType(int i) {
        int scheduleCount = getScheduleCount();
        // With 3 schedules, positions 0 to 2 give type 1 and position 3 gives type 2, the add row.
        if (addItemCount == 0 || i < scheduleCount) {
            return 1;
        }
        return 2;
    }

    public int getScheduleCount() {
        return schedules.size();
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Schedule rows read item i straight from the list, which relies on getItemViewType giving
        // type 1 only below the list size; every schedule row also gets its time text from the
        // item's showTime.
        if (holder instanceof ScheduleViewHolder){
            ScheduleListResponse.ScheduleItem item = schedules.get(i);
            // Mode 0 shows heat and cool, 1 hides the heat block and shows cool, 2 hides the cool
            // block and shows heat; any other mode sets only the time.
            if (workMode == 0){
                if (useFahrenheit){
                    heatTemp = AppUtils.roundToInt(item.getHeat_temp());
                    coolTemp = AppUtils.roundToInt(item.getCool_temp());
                }else{
                    heatTemp = AppUtils.fahrenheitToCelsiusRounded(item.getHeat_temp());
                    coolTemp = AppUtils.fahrenheitToCelsiusRounded(item.getCool_temp());
                }
                ((ScheduleViewHolder)holder).heatNumView.setText(String.valueOf(heatTemp));
                ((ScheduleViewHolder)holder).coolNumView.setText(String.valueOf(coolTemp));
            }else if (workMode == 1){
                ((ScheduleViewHolder)holder).heatLayout.setVisibility(View.GONE);
                if (useFahrenheit){
                    coolTemp = AppUtils.roundToInt(item.getCool_temp());
                }else{
                    coolTemp = AppUtils.fahrenheitToCelsiusRounded(item.getCool_temp());
                }
                ((ScheduleViewHolder)holder).coolNumView.setText(String.valueOf(coolTemp));
            }else if (workMode == 2){
                ((ScheduleViewHolder)holder).coolLayout.setVisibility(View.GONE);
                if (useFahrenheit){
                    heatTemp = AppUtils.roundToInt(item.getHeat_temp());
                }else{
                    heatTemp = AppUtils.fahrenheitToCelsiusRounded(item.getHeat_temp());
                }
                ((ScheduleViewHolder)holder).heatNumView.setText(String.valueOf(heatTemp));
            }
            ((ScheduleViewHolder)holder).timeView.setText(DateUtil.toAmPmTime(item.getShowTime()));
        }else if (holder instanceof AddViewHolder){
            ((AddViewHolder)holder).addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the add button's click, with the button as the view, to the listener
                    // from setOnItemClickListener.
                    itemClickListener.onClick(view);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Handles the two types getItemViewType returns; any other value yields null.
        if (viewType == 1) {
            ScheduleViewHolder holder = new ScheduleViewHolder(inflater.inflate(R.layout.item_temperature_schedule, parent, false));
            return holder;
        }else if (viewType == 2){
            AddViewHolder holder = new AddViewHolder(inflater.inflate(R.layout.temperature_schedule_add, parent, false));
            return holder;
        }
        return null;
    }
}
