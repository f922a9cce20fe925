/*
 * Lists a device's preset positions from DeviceRequests.getPresetList and opens PresetEditFragment
 * to add or edit one. The presets list is the adapter's own data, so each change to it is followed
 * by refresh, which also shows the empty text when no preset is left. Loading starts in initData,
 * once initViews has built the adapter, and event-bus messages keep the list current: 210 reloads
 * from the server, while 211 drops the deleted preset locally without a request.
 */
package com.cydedex.ui.devset.preset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset positions of a pan/tilt device ("device_item"). A row opens the preset's editor,
 * the add button a new one. The list reloads when an editor saves (210) or deletes (211).
 */
public class PresetManagerFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private DeviceItem deviceItem;
    /**
     * Backing list of PresetAdapter; it is cleared and refilled in place, never replaced, because
     * the adapter holds this same list.
     */
    private final List<PresetItem> presets = new ArrayList<>();
    private PresetAdapter adapter;
    private TextView emptyText;

    public static PresetManagerFragment newInstance(DeviceItem deviceItem) {
        PresetManagerFragment fragment = new PresetManagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_preset_manager, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_devset_pivot_preset);
        ListView listView = (ListView) findView(R.id.lv_presets);
        emptyText = (TextView) findView(R.id.tv_empty);
        findView(R.id.btn_add_preset).setOnClickListener(this);
        adapter = new PresetAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadPresets();
    }

    /**
     * On success the rows are replaced even when the server returns null, which leaves the list
     * empty and shows the empty text; on failure the old rows stay and only a toast appears.
     */
    private void loadPresets() {
        DeviceRequests.getPresetList(deviceItem, new ApiCallbacks.ListListener<PresetItem>() {
            @Override
            public void onResult(int result, List<PresetItem> list) {
                // The reply may arrive after the fragment is gone; the list and views are then
                // left untouched.
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(result)) {
                    presets.clear();
                    if (list != null) {
                        presets.addAll(list);
                    }
                    refresh();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(presets.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns on delivery of event-bus messages to onEvent.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage msg) {
        if (msg.what == 210) {
            loadPresets();
        } else if (msg.what == 211 && msg.obj instanceof PresetItem) {
            String name = ((PresetItem) msg.obj).preset_name;
            // Removes every preset with the deleted preset's name, walking backwards so a removal
            // does not shift the next index still to be checked; presets without a name are never
            // removed.
            for (int i = presets.size() - 1; i >= 0; i--) {
                if (presets.get(i).preset_name != null && presets.get(i).preset_name.equals(name)) {
                    presets.remove(i);
                }
            }
            refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button registers this listener, so any click opens the editor in add mode
        // with no preset.
        startFragment(PresetEditFragment.newInstance(deviceItem, true, null));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tapped preset to the editor with the flag false, the opposite of the add
        // button's true.
        startFragment(PresetEditFragment.newInstance(deviceItem, false, presets.get(position)));
    }

    /**
     * Binds only the preset name on each row; the previous item, before, is not used.
     */
    private class PresetAdapter extends BaseAdapter2<PresetItem> {

        PresetAdapter() {
            super(getContext(), presets, R.layout.item_preset);
        }

        @Override
        public void bindView(ViewHolder holder, PresetItem item, PresetItem before) {
            holder.setText(R.id.tv_preset_name, item.preset_name);
        }
    }
}
