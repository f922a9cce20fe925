/*
 * Copies the scene modes passed in the intent into a list, which an adapter shows one row at a
 * time with up and down arrows. An arrow swaps its row with its neighbour through move. Save in
 * the title bar stores the mode types in the current order as one comma-joined string under
 * SceneModeStore.KEY_MODE_ORDER, posts event 26, and closes.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reorders the scene modes passed in "extra_mode_data_list" with the up and down arrows of each
 * row. Save stores the mode types in the new order (SceneModeStore's key, joined with ",") and
 * posts event 26 so the mode list re-sorts.
 */
public class SceneModeOrderEditActivity extends BaseActivity {

    /**
     * Display order. Swaps change it, and Save writes it out as it stands.
     */
    private final List<ModeInfo> modes = new ArrayList<>();
    private OrderAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scene_mode_order_edit);
        setTitle(R.string.order);
        setRightText(R.string.save);
        // A missing extra leaves the list empty.
        List<ModeInfo> list = (List<ModeInfo>) getIntent().getSerializableExtra("extra_mode_data_list");
        if (list != null) {
            modes.addAll(list);
        }
        ListView listView = (ListView) findViewById(R.id.lv_mode_order);
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);
    }

    /** The title bar's right button: Save. */
    @Override
    protected void refreshSelection() {
        List<String> types = new ArrayList<>();
        for (ModeInfo mode : modes) {
            types.add(String.valueOf(mode.mode_type));
        }
        // Types 3, 0 and 1 in that order are stored as "3,0,1".
        AppSettings.putString(SceneModeStore.KEY_MODE_ORDER, TextUtils.join(",", types));
        // Posted before finish, so listeners hear about the new order as this screen closes.
        EventBus.post(new EventMessage(26));
        finish();
    }

    private void move(int from, int to) {
        // A move past either end is ignored. For example, the top row's up arrow would target -1.
        if (to < 0 || to >= modes.size()) {
            return;
        }
        // Swaps the two neighbours in place.
        Collections.swap(modes, from, to);
        adapter.notifyDataSetChanged();
    }

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return modes.size();
        }

        @Override
        public Object getItem(int position) {
            return modes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row keeps its old views. The text, visibility and listeners below are
                // reset on every call.
                convertView = View.inflate(SceneModeOrderEditActivity.this, R.layout.item_scene_mode_order, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_mode_name)).setText(modes.get(position).mode_name);
            View up = convertView.findViewById(R.id.iv_mode_up);
            View down = convertView.findViewById(R.id.iv_mode_down);
            // The first row can't go up, nor the last one down.
            up.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            down.setVisibility(position < modes.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            // Listeners are set anew each time, so the captured position always matches the row
            // currently shown.
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(position, position - 1);
                }
            });
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(position, position + 1);
                }
            });
            return convertView;
        }
    }
}
