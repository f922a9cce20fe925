/*
 * Lists the fingerprints stored on a smart lock and leads to the add and edit screens. The device
 * comes from the "device_item" extra. loadFingerprints fetches the hub info with getHubInfo,
 * parses it with Gson into FingerListResponse, and hands the list to an adapter that shows each
 * name. Tapping a row opens FingerPrintEditFragment inside StandardActivity with the device and
 * the chosen FingerItem, and the add button opens FingerPrintAddStartFragment the same way. Events
 * 411, 412 and 413 from the bus trigger a reload, which keeps the list current after those screens
 * change it.
 */
package com.cydedex.smartlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.smartlock.FingerListResponse;
import com.cydedex.data.smartlock.FingerListResponse.FingerItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;

import org.json.JSONObject;

public class FingerPrintMgrActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private DeviceItem deviceItem;
    private ListView listView;
    private FingerPrintAdapter adapter;
    private View addButton;

    /**
     * Holds the list by reference and shows only finger_name. A null list counts as empty.
     */
    private class FingerPrintAdapter extends BaseAdapter {

        private Context context;
        private List<FingerItem> fingers;

        public FingerPrintAdapter(Context context, List<FingerItem> fingers) {
            super();
            this.context = context;
            setFingers(fingers);
        }


        private void bindView(FingerNameHolder holder, int i) {
            FingerItem item= (FingerItem) this.getItem(i);
            holder.nameView.setText(item.getFinger_name());
        }

        @Override
        public int getCount() {
            if (AppUtils.isListEmpty(fingers)) {
                return 0;
            } else {
                return fingers.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (AppUtils.isListEmpty(fingers)) {
                return null;
            } else {
                // Expects position to be in range; ListView passes only positions below getCount.
                return fingers.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick works from position and ignores the id
            // argument.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            FingerNameHolder holder = null;
            View child = convertView;
            // Rows are recycled. A new row is inflated and tagged with a holder only when
            // convertView is null; otherwise the holder stored in its tag is reused.
            if (child == null) {
                holder = new FingerNameHolder();
                child = View.inflate(context, R.layout.item_fingerprint, null);
                holder.nameView = (TextView) child.findViewById(R.id.tv_finger_name);
                child.setTag(holder);
            } else {
                holder = (FingerNameHolder) child.getTag();
            }

            bindView(holder, i);

            return child;
        }


        /**
         * Replaces the list without redrawing. Callers must call notifyDataSetChanged afterwards,
         * as loadFingerprints does.
         */
        public void setFingers(List<FingerItem> fingers) {
            this.fingers = fingers;
        }
    }

    class FingerNameHolder {
        TextView nameView;
    }


    private void loadFingerprints() {
        DeviceRequests.getHubInfo(deviceItem, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int msgCode, JSONObject rspBody) {
                // A failed request leaves the current list as it is.
                if (ResultUtils.isSuccess(msgCode)) {
                    FingerListResponse rsp = new com.google.gson.Gson().fromJson(rspBody.toString(), FingerListResponse.class);
                    List<FingerItem> fingers = rsp.getData();
                    adapter.setFingers(fingers);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        setContentView(R.layout.activity_finger_print_mgr);
        setTitle(R.string.smartlock_setting_fingerprintmana);

        listView = (ListView) findViewById(R.id.lv_fingerprints);

        // Starts with a null list, so no rows show until the first load finishes.
        adapter = new FingerPrintAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        addButton = findViewById(R.id.btn_add_new_fingerprint);
        addButton.setOnClickListener(this);
        loadFingerprints();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", FingerPrintEditFragment.class);
        intent.putExtra("device_item", deviceItem);
        // The chosen FingerItem is passed to the edit fragment under fingerPrintItemKey.
        FingerItem fingerItem = (FingerItem) adapter.getItem(position);
        intent.putExtra(FingerPrintEditFragment.fingerPrintItemKey, fingerItem);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint:
            Intent intent = new Intent(this, StandardActivity.class);
            intent.putExtra("extra_fragment", FingerPrintAddStartFragment.class);
            intent.putExtra("device_item", deviceItem);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        switch (event.what) {
        case 411:
        case 412:
        case 413:
            // All three ids lead to a full reload from the server, not a local update.
            loadFingerprints();
            break;

        default:
            break;
        }
    }

}
