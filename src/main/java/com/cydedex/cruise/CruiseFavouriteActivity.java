/*
 * Shows the positions from CruisePositionManager in visiting order and reloads them in onResume,
 * so changes made on the screens it opens show up on return. moveUp builds a copy with one entry
 * moved above its neighbour and sends the full id order. Only on success is that order stored in
 * PresetStore and shown. A tap on a row first fetches the DeviceItem from DeviceManager, then
 * opens CruiseAddActivity in edit mode for that position. The delete button opens
 * CruiseDeleteActivity without "should_refresh".
 */
package com.cydedex.cruise;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.cruise.manager.CruisePositionManager;
import com.cydedex.cruise.model.PositionListResponse;
import com.cydedex.cruise.preset.PresetStore;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's favourite (cruise) positions, "physical_id", in the order the camera visits them.
 * The arrow moves a position one place up (preset_pos_change reorder); a tap opens the position
 * over live video to rename or delete it; the delete button opens CruiseDeleteActivity. The list
 * is loaded again each time the screen comes back.
 */
public class CruiseFavouriteActivity extends BaseActivity implements View.OnClickListener {

    private String physicalId;
    /**
     * Backs the adapter, and showPositions replaces its contents as a whole.
     */
    private final List<PositionListResponse.Position> positions = new ArrayList<>();
    private PositionAdapter adapter;
    /**
     * Visible only when the loaded list is empty.
     */
    private View emptyView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cruise_favourite);
        setTitle(R.string.txt_title_cruise_favourite);
        physicalId = getIntent().getStringExtra("physical_id");

        ListView listView = (ListView) findViewById(R.id.lv_cruise_positions);
        adapter = new PositionAdapter();
        listView.setAdapter(adapter);
        emptyView = findViewById(R.id.tv_cruise_empty);
        findViewById(R.id.btn_cruise_delete).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than at setup covers the first display as well as each return from
        // the edit and delete screens.
        loadPositions();
    }

    private void loadPositions() {
        CruisePositionManager.loadPositions(physicalId, new CruisePositionManager.OnPositionsLoadedListener() {
            @Override
            public void onPositionsLoaded(ArrayList<PositionListResponse.Position> list) {
                // The reply can come after the screen has closed, and its views are then left
                // alone.
                if (isFinishing()) {
                    return;
                }
                // On failure the previous list stays on screen.
                if (list == null) {
                    AppUtil.showShortToastRes(R.string.txt_lowpower_tip_failed);
                    return;
                }
                showPositions(list);
            }
        });
    }

    private void showPositions(List<PositionListResponse.Position> list) {
        positions.clear();
        positions.addAll(list);
        adapter.notifyDataSetChanged();
        // Updated after the data, so the hint matches the current count.
        emptyView.setVisibility(positions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the new order; the list changes only when the server accepts it.
     */
    private void moveUp(int index) {
        // The first row has nothing above it, and indexes beyond the list are ignored.
        if (index <= 0 || index >= positions.size()) {
            return;
        }
        // The work is done on a copy, so the shown list stays unchanged if the server refuses.
        final List<PositionListResponse.Position> reordered = new ArrayList<>(positions);
        // Removing at index and inserting at index - 1 swaps the entry with the one above it, so
        // [A, B, C] with index 2 becomes [A, C, B].
        reordered.add(index - 1, reordered.remove(index));
        List<String> ids = new ArrayList<>();
        for (PositionListResponse.Position position : reordered) {
            ids.add(position.pp_id);
        }
        // The server receives the whole order as comma-joined pp_ids, for example "A,C,B", not
        // just the moved entry.
        DeviceRequests.reorderPresetPositions(physicalId, TextUtils.join(",", ids), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // Once the screen is closing, the reply is ignored.
                if (isFinishing()) {
                    return;
                }
                if (ResultUtils.isSuccess(code)) {
                    // PresetStore gets the same order that is shown.
                    PresetStore.setPositions(reordered);
                    showPositions(reordered);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }

    private void openPosition(final PositionListResponse.Position position) {
        // The live view needs the full DeviceItem, so it is fetched by physical id first, and a
        // null result opens nothing.
        DeviceManager.getInstance().getDevice(physicalId, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem device) {
                if (device == null || isFinishing()) {
                    return;
                }
                Intent intent = new Intent(CruiseFavouriteActivity.this, CruiseAddActivity.class);
                intent.putExtra("device_item", device);
                // Channel 0 and play type 0, since CruiseAddActivity shows its edit page for any
                // play type.
                intent.putExtra("device_channel", 0);
                intent.putExtra("play_type", 0);
                // With a preset id, CruiseAddActivity edits this position instead of adding one,
                // with its name prefilled.
                intent.putExtra("extra_preset_id", position.pp_id);
                intent.putExtra("extra_preset_name", position.name);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cruise_delete) {
            Intent intent = new Intent(this, CruiseDeleteActivity.class);
            // Without "should_refresh", CruiseDeleteActivity does not restart CruiseManager, and
            // this list reloads in onResume anyway.
            intent.putExtra("physical_id", physicalId);
            startActivity(intent);
        }
    }

    private class PositionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return positions.size();
        }

        @Override
        public Object getItem(int position) {
            return positions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a view is inflated only when none is passed in.
            if (convertView == null) {
                convertView = View.inflate(CruiseFavouriteActivity.this, R.layout.item_cruise_favourite, null);
            }
            final PositionListResponse.Position item = positions.get(position);
            ((TextView) convertView.findViewById(R.id.tv_position_index)).setText(String.valueOf(position + 1));
            ((TextView) convertView.findViewById(R.id.tv_position_name)).setText(item.name);
            View upView = convertView.findViewById(R.id.iv_position_up);
            // INVISIBLE rather than GONE keeps the arrow's space, so the first row lines up with
            // the others.
            upView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            // Listeners are set again on each bind, so a recycled view acts on its current index
            // and item.
            upView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveUp(position);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPosition(item);
                }
            });
            return convertView;
        }
    }
}
