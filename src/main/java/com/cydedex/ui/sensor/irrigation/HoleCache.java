/*
 * Lets the user set a watering time in minutes for each hole of an access item before the next
 * scheduling step. initViews loads the holes through HoleManager into the static holes list, which
 * the adapter reads directly. Tapping a row opens a minute dialog that writes run_time_setting on
 * that hole. The submit button needs at least one hole with a time above zero and then opens a
 * StandardActivity hosting IrrigationScheduleTimeFragment; when that activity returns with this
 * fragment's request code, the fragment finishes.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.photo.MinuteSelectDialog;

import java.util.ArrayList;

/**
 * hole add
 */
public class HoleCache extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView pipeListView;
    private Button submitButton;

    /**
     * Static, so it is shared by every instance and outlives this fragment; a load replaces its
     * contents, not the list itself, and the per-hole times set here stay in it.
     */
    public static ArrayList<HoleItem> holes = new ArrayList<HoleItem>();
    private PipeAdapter pipeAdapter = new PipeAdapter();
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private MinuteSelectDialog timeDialog;

    /**
     * Request code for the follow-up screen; onActivityResult matches on it.
     */
    private int requestCode = 5;


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Both items are read from the arguments here, so they are set before initViews passes
        // their physical_id values to the loader.
        deviceItem = (DeviceItem)serializeFromArguments("device_item");
        accessItem = (AccessItem)serializeFromArguments("access_item");
        View contentView = inflater.inflate(R.layout.fragment_irrigation_schedule_add_pipe, null);
        return contentView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        setTitle(R.string.irrigation_schedule_edit_type_add);

        pipeListView = (ListView) findViewById(R.id.list_view);
        pipeListView.setOnItemClickListener(this);
        submitButton = (Button)findViewById(R.id.mBt_submit);
        submitButton.setOnClickListener(this);

        pipeListView.setAdapter(pipeAdapter);
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id,
                new HoleManager.HoleListener() {
                    @Override
                    public void onLoaded(ArrayList<HoleItem> items) {
                        if (items != null) {
                            // A successful load clears the list first, so earlier entries and
                            // their times are replaced; a null result leaves the list as it was.
                            holes.clear();
                            holes.addAll(items);
                            pipeAdapter.notifyDataSetChanged();
                        } else { // load failed
                            AppUtil.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }

                    @Override
                    public void onCached(ArrayList<HoleItem> items) {
                    }
                }

        );
    }




    private void showTimeDialog(final int index) {
        // A new dialog is built on each tap; the listeners capture index, so it must stay valid in
        // holes while the dialog is open.
        timeDialog = new MinuteSelectDialog(getContext());
        timeDialog.setTitle(getString(R.string.txt_water_time_dlg_title, holes.get(index).getHoleName()));
        timeDialog.setConfirmText(getString(R.string.txt_confirm));
        timeDialog.setCancelText(getString(R.string.txt_schedule_dontset));
        timeDialog.setMinSelectListener(new MinuteSelectDialog.MinSelectListener() {
            @Override
            public void onMinSelect(int value) {
                // The chosen minutes are stored straight on the shared hole item.
                holes.get(index).run_time_setting = value;
                timeDialog = null;
                pipeAdapter.notifyDataSetChanged();
            }
        });
        timeDialog.setCancelListener(new MinuteSelectDialog.CancelListener() {
            @Override
            public void cancel() {
                // The cancel button reads as "don't set", so it clears the hole's time to 0, which
                // the list shows as not set.
                holes.get(index).run_time_setting = 0;
                pipeAdapter.notifyDataSetChanged();
            }
        });
        timeDialog.setConfirmListener(new MinuteSelectDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Confirm only refreshes the list; the value itself is written by the min-select
                // listener.
                pipeAdapter.notifyDataSetChanged();
            }
        });
        timeDialog.setInterval(0);
        timeDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with this request code closes this screen, whatever resultCode is.
        if (requestCode == this.requestCode) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit button registers this listener; with an empty or null list the tap does
        // nothing.
        if (holes != null &&  holes.size() != 0) {
            boolean toast = false;

            // At least one hole must have a time above zero; otherwise a toast is shown and
            // nothing starts.
            for (HoleItem item : holes) {
                if (item.run_time_setting > 0) {
                    toast = true;

                }
            }

            if (!toast) { // no hole valid
                Toast.makeText(getContext(), R.string.txt_schedule_toast, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent subActivity = new Intent(getContext(), StandardActivity.class);
            subActivity.putExtra("extra_fragment", IrrigationScheduleTimeFragment.class);


            // Only the device and access items travel in the intent; the hole times are not added
            // to it.
            subActivity.putExtra("device_item", deviceItem);
            subActivity.putExtra("access_item", accessItem);

            startActivityForResult(subActivity, requestCode);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showTimeDialog(position);
    }


    /**
     * Reads the static holes list by position; getItem and getItemId return placeholders, so the
     * click handler works from the position alone.
     */
    private class PipeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return holes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_irrigation_add_pipe, null);
            }

            TextView nameView = (TextView) view.findViewById(R.id.tv_pipe_name);
            TextView timeView = (TextView) view.findViewById(R.id.mTv_info);

            SimpleDraweeView mMIv = (SimpleDraweeView) view.findViewById(R.id.mIv);
            nameView.setText(holes.get(position).getHoleName());
            ImageLoader.setViewImage(holes.get(position).image_url, mMIv);

            // A time below 1 minute shows the not-set text in gray; any other shows the formatted
            // minutes in the accent colour, so 15 fills the txt_schedule_mins format with 15.
            if (holes.get(position).run_time_setting < 1) {
                timeView.setText(R.string.txt_schedule_notset);
                timeView.setTextColor(getResources().getColor(R.color.text_color_gray));
            } else {
                timeView.setText(String.format(getResources().getString(R.string.txt_schedule_mins),
                        holes.get(position).run_time_setting));
                timeView.setTextColor(getResources().getColor(R.color.color_accent));
            }

            return view;
        }
    }

}
