/*
 * Lists the watering schedules of one accessory on a hub and opens the add or edit screen from
 * that list. loadSchedules asks ScheduleManager for the schedules. Its cached and loaded callbacks
 * both replace the shared schedules list and refresh the ScheduleAdapter, which draws each row as
 * the schedule name above its repeat days and section time. The list is reloaded when the activity
 * is created, when a launched screen returns a result, and when the fragment is shown again after
 * being hidden. A footer row after the last schedule starts the add flow, and a schedule row opens
 * the edit screen with that schedule attached.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;

public class IrrigationScheduleFragment2
        extends BaseFragment
        implements ListView.OnItemClickListener
{
    private View rootView;
    private ListView listView;
    private LinearLayout footerLayout;
    private ScheduleAdapter adapter;
    private String[] weekdayNames;
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    /**
     * Shared by the adapter and the click handler; its size is also the footer row's position, so
     * it must match what the adapter shows.
     */
    public ArrayList<IrrigationSchedule> schedules = new ArrayList<>();

    public static IrrigationScheduleFragment2 newInstance(DeviceItem deviceItem, AccessItem accessItem)
    {
        IrrigationScheduleFragment2 fragment = new IrrigationScheduleFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void loadSchedules() {
        // Each callback replaces the whole list rather than appending to it, so when both a cached
        // and a loaded list arrive the rows are not duplicated.
        ScheduleManager.loadSchedules(deviceItem, accessItem, new ScheduleManager.ScheduleListener() {
            @Override
            public void onCached(ArrayList<IrrigationSchedule> schedules) {
                // Runs on whatever thread calls it, unlike onLoaded, and relies on the adapter
                // already set in initViews; before that, adapter is null.
                IrrigationScheduleFragment2.this.schedules.clear();
                IrrigationScheduleFragment2.this.schedules.addAll(schedules);
                IrrigationScheduleFragment2.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaded(final ArrayList<IrrigationSchedule> schedules) {
                // The list is refilled and the adapter notified together on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrrigationScheduleFragment2.this.schedules.clear();
                        IrrigationScheduleFragment2.this.schedules.addAll(schedules);
                        IrrigationScheduleFragment2.this.adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup)
    {
        this.rootView = layoutInflater.inflate(R.layout.fragment_irrigation_schedule, viewGroup, false);
        return this.rootView;
    }

    @Override
    protected void initViews()
    {
        // Index order matters: formatRepeatDays maps bit i of repeat_day to entry i, so Sunday is
        // bit 0 and Saturday is bit 6.
        this.weekdayNames = new String[] {
            this.getString(R.string.sun),
            this.getString(R.string.mon),
            this.getString(R.string.tue),
            this.getString(R.string.wed),
            this.getString(R.string.thu),
            this.getString(R.string.fri),
            this.getString(R.string.sat),
        };
        this.listView = (ListView)this.rootView.findViewById(R.id.list_view);
        this.footerLayout = (LinearLayout)View.inflate(this.getContext(), R.layout.footer_irrigation_add, null);

        // The footer sits at position schedules.size(), which onItemClick uses to tell an add from
        // an edit.
        this.listView.addFooterView(this.footerLayout);
        this.listView.setOnItemClickListener(this);
        // No loading indicator is kept while schedules load; rows appear once a callback fills the
        // list.
        this.hideLoading();

        this.adapter = new ScheduleAdapter();
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void initData(Bundle paramBundle)
    {
    }

    @Override
    public void onActivityCreated(Bundle paramBundle)
    {
        super.onActivityCreated(paramBundle);


        // First load, once the activity exists and the views and adapter have been set up.
        this.loadSchedules();
    }

    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);

        // Reloads regardless of the request and result codes, so returning from add or edit shows
        // the current list.
        this.loadSchedules();
    }

    @Override
    public void onAttach(Activity paramActivity)
    {
        super.onAttach(paramActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
        this.accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    public boolean hasToolbar()
    {
        return false;
    }

    @Override
    public void onHiddenChanged(boolean paramBoolean)
    {
        super.onHiddenChanged(paramBoolean);

        // paramBoolean is true when the fragment is being hidden, so the list reloads only when it
        // becomes visible again.
        if(!paramBoolean) {
            this.loadSchedules();
        }
    }

    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
    {
        // With 3 schedules the rows are positions 0 to 2 and the footer is position 3, so position
        // 3 takes the add branch.
        if(paramInt == this.schedules.size()) {
            // add
            Intent intent = new Intent(this.getContext(), StandardActivity.class);
            // StandardActivity is told which fragment class to host through "extra_fragment". Both
            // branches use request code 0, and onActivityResult does not check it.
            intent.putExtra("extra_fragment", HoleCache.class);
            intent.putExtra("device_item", this.deviceItem);
            intent.putExtra("access_item", this.accessItem);
            this.startActivityForResult(intent, 0);

        } else {
            // edit
            Intent intent = new Intent(this.getContext(), StandardActivity.class);
            intent.putExtra("extra_fragment", IrrigationScheduleEditFragment.class);
            intent.putExtra("device_item", this.deviceItem);
            intent.putExtra("access_item", this.accessItem);
            // The schedule travels as an intent extra, so IrrigationSchedule must be Serializable
            // or Parcelable.
            intent.putExtra("extra_schedule_item", this.schedules.get(paramInt));
            this.startActivityForResult(intent, 0);
        }
    }

    private class ViewHolder {
        public TextView timeText;
        public TextView repeatText;
        public View underline;
    }

    /**
     * getCount counts only the schedules; ListView adds the footer from addFooterView on its own,
     * so it is not counted here.
     */
    private class ScheduleAdapter extends BaseAdapter {
        /**
         * Builds a comma-separated list of weekday names from a 7-bit mask. For example, 34 (bits
         * 1 and 5) gives the mon and fri names joined by ", ", and 0 gives an empty string. The
         * trailing separator is cut off after the loop.
         */
        private String formatRepeatDays(int repeatDays) {
            String ret = "";

            for (int i=0; i<7; i++) {
                if ((repeatDays & 1 << i) != 0) {
                    ret += weekdayNames[i] + ", ";
                }
            }

            if (ret.endsWith(", ")) {
                ret = ret.substring(0, ret.length()-2);
            }

            return ret;
        }

        @Override
        public int getCount() {
            return IrrigationScheduleFragment2.this.schedules.size();
        }

        @Override
        public Object getItem(int i) {
            return IrrigationScheduleFragment2.this.schedules.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                // Inflated without a parent; recycled rows reuse the ViewHolder stored in the
                // view's tag instead of calling findViewById again.
                view = LayoutInflater.from(IrrigationScheduleFragment2.this.getContext()).inflate(R.layout.item_irrigation_schedule, null);

                holder = new ViewHolder();
                holder.timeText = (TextView)view.findViewById(R.id.tv_time_info);
                holder.repeatText = (TextView)view.findViewById(R.id.tv_repeater_info);
                holder.underline = view.findViewById(R.id.underline);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            IrrigationSchedule schedule = IrrigationScheduleFragment2.this.schedules.get(i);

            holder.timeText.setText(schedule.schedule_name);

            // In Chinese the time follows the days after a single space; other languages insert "
            // at ", so a row reads like the mon and fri names, then " at ", then the section time.
            if("zh".equals(CydedexApp.getLanguage())){
                holder.repeatText.setText(formatRepeatDays(schedule.repeat_day) + " " + schedule.getSectionTime());
            } else {
                holder.repeatText.setText(formatRepeatDays(schedule.repeat_day) + " at " + schedule.getSectionTime());
            }

            return view;
        }
    }
}
