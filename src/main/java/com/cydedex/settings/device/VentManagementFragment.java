/*
 * Lists the vent accessories of one thermostat and lets the user start a calibration. initViews
 * filters the thermostat's passive_device list down to type 21 entries in vents, which the adapter
 * shares by reference. The calibrate button sends a JSON command with op_type 2 through a
 * DeviceAccSetEngine bound to the thermostat's physical_id. The reply arrives later in
 * calibrationListener, which only logs it and shows a toast; the list itself does not change.
 */
package com.cydedex.settings.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingBtn;

import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VentManagementFragment extends BaseFragment {
    private ListView ventList;
    private LoadingBtn calibrateButton;
    private DeviceItem device;
    /**
     * Filled in initViews and handed to VentAdapter as the same object, so the click handler's
     * empty check sees exactly the rows shown.
     */
    private List<AccessItem> vents = new ArrayList<>();
    /**
     * Null until the first tap; afterwards it holds the engine created by the latest tap.
     */
    private DeviceAccSetEngine accSetEngine;

    private DeviceAccSetEngine.ResponseListener calibrationListener = new DeviceAccSetEngine.ResponseListener() {

        @Override
        public void onResponse(int command, boolean result, String json) {
            // The command, result flag and raw JSON are logged; only the flag decides which toast
            // is shown.
            Logger.info("code = " + command + " -- ok = " + result + " -- content = " + json);
            if (result)
                AppUtil.showCenteredToast("Calibratie Succuess");
            else AppUtil.showCenteredToast("Calibratie Fail");
        }
    };

    @Override
    protected void initTitle(Bundle saved) {
        setTitle("Vent Management");
    }

    @Override
    protected void initViews() {
        ventList = (ListView) findViewById(R.id.lv_vent);
        calibrateButton = (LoadingBtn) findViewById(R.id.tv_cali_vent);

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when the thermostat has no vents.
                if (vents.size() == 0) {
                    AppUtil.showCenteredToast("no vent");
                    return;
                }
                // A new engine is created on every tap, for this thermostat's physical_id, and the
                // previous one is destroyed. The listener is attached before sending so that the
                // response reaches it.
                if (accSetEngine != null) {
                    accSetEngine.destroy();
                }
                accSetEngine = new DeviceAccSetEngine(device.physical_id);
                accSetEngine.setResponseListener(calibrationListener);
                JSONObject commands = new JSONObject();
                try {
                    commands.put("op_type", 2);
                    // The send sits inside the try only because JSONObject.put declares
                    // JSONException; if put fails, the send is skipped.
                    accSetEngine.sendCommand(commands.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // device type 21 marks a vent accessory
        for (int i = 0; i < device.passive_device.size(); i++) {
            AccessItem item=device.passive_device.get(i);
            if (item.device_type == 21) {
                vents.add(item);
            }
        }
        ventList.setAdapter(new VentAdapter(vents));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // device must be set before initViews reads passive_device and physical_id from it.
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_vent_mana, null);
    }

    class VentAdapter extends BaseAdapter {
        private List<AccessItem> vents;

        public VentAdapter(List<AccessItem> vents) {
            this.vents = vents;
        }

        public int getCount() {
            return vents.size();
        }

        public Object getItem(int position) {
            return vents.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled through the ViewHolder stored as the view's tag, so findViewById runs
         * only when a row is first inflated. Each call rebinds the name, bind_did and model icon
         * for the given position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_thermostat_vent, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_vent_title);
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_vent);
                holder.descText = (TextView) convertView.findViewById(R.id.tv_vent_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText(vents.get(position).device_name);
            holder.descText.setText(vents.get(position).bind_did);
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(vents.get(position).device_model)), holder.icon);
            return convertView;
        }

        public class ViewHolder {
            private TextView titleText;
            private SimpleDraweeView icon;
            private TextView descText;
        }
    }
}
