/*
 * Loads the positions through CruisePositionManager into a list that the adapter shares, and keeps
 * the ticked positions by pp_id in selectedIds. Tapping a row toggles its id and enables the
 * delete button only while at least one id is ticked. onClick sends the ticked ids and, on
 * success, removes them from PresetStore, restarts CruiseManager when asked to, and closes the
 * screen. A failed delete enables the button again so the user can retry.
 */
package com.cydedex.cruise;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.cruise.manager.CruiseManager;
import com.cydedex.cruise.manager.CruisePositionManager;
import com.cydedex.cruise.model.PositionListResponse;
import com.cydedex.cruise.preset.PresetStore;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's cruise positions ("physical_id") with a tick box each; the delete button removes the
 * ticked ones (preset_pos_change delete). With "should_refresh" the live view's cruise state is
 * loaded again afterwards (CruiseManager.start), so its count of new positions starts over.
 */
public class CruiseDeleteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The camera whose positions are listed and deleted, from the "physical_id" extra.
     */
    private String physicalId;
    private boolean shouldRefresh;
    private final List<PositionListResponse.Position> positions = new ArrayList<>();
    /**
     * The pp_id values of ticked rows, in tap order, cleared whenever the list reloads so no id
     * outlives its row.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private PositionAdapter adapter;
    private View deleteButton;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cruise_delete);
        setTitle(R.string.txt_title_cruise_delete);
        physicalId = getIntent().getStringExtra("physical_id");
        shouldRefresh = getIntent().getBooleanExtra("should_refresh", false);

        ListView listView = (ListView) findViewById(R.id.lv_cruise_positions);
        adapter = new PositionAdapter();
        listView.setAdapter(adapter);
        deleteButton = findViewById(R.id.btn_cruise_delete);
        deleteButton.setOnClickListener(this);
        // Stays off until a row is ticked.
        deleteButton.setEnabled(false);
        loadPositions();
    }

    private void loadPositions() {
        CruisePositionManager.loadPositions(physicalId, new CruisePositionManager.OnPositionsLoadedListener() {
            @Override
            public void onPositionsLoaded(ArrayList<PositionListResponse.Position> list) {
                // The reply can arrive after the screen has closed, and its views are then left
                // alone.
                if (isFinishing()) {
                    return;
                }
                // null means the load failed, and the previous list stays.
                if (list == null) {
                    AppUtil.showShortToastRes(R.string.txt_lowpower_tip_failed);
                    return;
                }
                positions.clear();
                positions.addAll(list);
                // A fresh list drops the earlier ticks, so the button goes off with them.
                selectedIds.clear();
                deleteButton.setEnabled(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Other views and an empty selection are ignored, so an empty delete request is never
        // sent.
        if (v.getId() != R.id.btn_cruise_delete || selectedIds.isEmpty()) {
            return;
        }
        // A snapshot of the ticked ids, so taps made during the request don't change what
        // PresetStore removes.
        final List<String> ids = new ArrayList<>(selectedIds);
        // Off while the request runs, so a second tap can't send it twice.
        deleteButton.setEnabled(false);
        // Ids are joined with commas, so ticking "p1" and "p3" sends "p1,p3".
        DeviceRequests.deletePresetPositions(physicalId, TextUtils.join(",", ids), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // On failure the list stays as it is and the same selection can be sent again.
                if (!ResultUtils.isSuccess(code)) {
                    deleteButton.setEnabled(true);
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    return;
                }
                PresetStore.removePresets(ids);
                if (shouldRefresh) {
                    CruiseManager.start(physicalId, null);
                }
                AppUtil.showShortToastRes(R.string.tip_success);
                finish();
            }
        });
    }

    private class PositionAdapter extends BaseAdapter2<PositionListResponse.Position> {

        PositionAdapter() {
            super(CruiseDeleteActivity.this, positions, R.layout.item_cruise_delete);
        }

        @Override
        public void bindView(ViewHolder holder, final PositionListResponse.Position item, PositionListResponse.Position before) {
            holder.setText(R.id.tv_position_name, item.name);
            final CheckBox checkBox = (CheckBox) holder.getView(R.id.cb_select);
            // Rows are recycled, so the box is set from selectedIds on every bind rather than kept
            // from an earlier row.
            checkBox.setChecked(selectedIds.contains(item.pp_id));
            // The whole row toggles the selection, and the box and the button then follow
            // selectedIds.
            holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIds.contains(item.pp_id)) {
                        selectedIds.remove(item.pp_id);
                    } else {
                        selectedIds.add(item.pp_id);
                    }
                    checkBox.setChecked(selectedIds.contains(item.pp_id));
                    deleteButton.setEnabled(!selectedIds.isEmpty());
                }
            });
        }
    }
}
