/*
 * Lists the user's scene modes and lets the user add a mode, open one for editing, or reorder the
 * list. setupList attaches ModeAdapter, shows a cancellable loading dialog and fetches modes
 * through LoginManager2. Each non-empty result replaces modeList, which is then ordered by the
 * positions stored in SceneModeStore. EventBus messages 26 and 27 re-sort or refetch the list, and
 * an options-menu item opens the ordering screen with the current list. Results from the add and
 * edit screens append or remove a single mode. modeList is the one list that both the fragment and
 * the adapter read.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.ScrollableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SceneModeSetFragment extends BaseFragment implements  View.OnClickListener, AdapterView.OnItemClickListener {

    private ScrollableListView modeListView;
    private View addModeButton;

    private ModeAdapter modeAdapter;
    private List<ModeInfo> modeList;

    /**
     * Created in setupList and dismissed in the loadModes callback; it is cancellable, so the user
     * can close it before the result arrives.
     */
    private Dialog loadingDialog;

    // Accent color of the menu title, depending on the build's theme
    private int getThemeColor() {
        int color = 0;
        // Every branch assigns a non-zero color, so applyColor always applies a span to the title.
        // The blue branch and the fallback return the same value.
        if (AppConfig.isBlueThemeBuild()) {
            color = -16733982;
        } else if (AppConfig.isRedThemeBuild()){
            color = -4584401;
        } else if (AppConfig.isTealThemeBuild()){
            color = -16334418;
        } else if (AppConfig.isOrangeThemeBuild()){
            color = -1420012;
        } else {
            color = -16733982;
        }
        return color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be called, and the order item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 12 is looked up again in onPrepareOptionsMenu and onOptionsItemSelected, so all
        // three must keep the same value.
        MenuItem orderItem = menu.add(Menu.NONE, 12, 0, getString(R.string.order));
        orderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * The span covers the whole title, from 0 to its length. A color of 0 returns the text
     * unstyled.
     */
    private SpannableStringBuilder applyColor(CharSequence title, int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        if(color != 0){
            ssb.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Relies on the item added in onCreateOptionsMenu; findItem would give null if id 12 were
        // not in the menu.
        MenuItem mro = menu.findItem(12);
        mro.setVisible(true);

        int color = getThemeColor();

        mro.setTitle(applyColor(mro.getTitle(),color));

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == 12){
            Intent intent = new Intent(context, SceneModeOrderEditActivity.class);
            // The cast holds because setupList makes modeList an ArrayList, which is Serializable.
            // The list is sent in its current on-screen order.
            intent.putExtra("extra_mode_data_list", (Serializable) SceneModeSetFragment.this.modeList);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_set, null);
    }

    @Override
    protected void initViews() {
        modeListView = (ScrollableListView) findView(R.id.lv_mode);
        addModeButton = findView(R.id.item_add_mode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.title_txt_scene_mode_setting);
        addModeButton.setOnClickListener(this);

        modeListView.setOnItemClickListener(this);
        setupList();
    }

    private void setupList() {
        // The adapter is attached before modeList is created; getCount returns 0 while modeList is
        // still null.
        modeAdapter = new ModeAdapter();
        modeListView.setAdapter(modeAdapter);

        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        loadingDialog.setCancelable(true);

        // Created empty before loadModes, so a sort or an added mode has a list to work on before
        // the first response.
        modeList = new ArrayList<>();
        loadModes();
    }


    @Override
    protected void handleMessage(EventMessage msg) {
        super.handleMessage(msg);
        // 26 only reorders the modes already held, while 27 fetches the list again, which sorts it
        // again once the result arrives.
        switch (msg.what) {
            case 26:
                sortModes();
                break;
            case 27:
                loadModes();
                break;
        }
    }

    // Puts modes with a stored position first in that order, then the remaining ones
    private void sortModes() {
        final Map<Integer, Integer> orderList = SceneModeStore.getModeOrder();
        if(!AppUtils.isMapEmpty(orderList)){
            Collection<Integer> list = orderList.values();
            List<ModeInfo> sortModeItem = new ArrayList<>();
            List<ModeInfo> modeItems = new ArrayList<>();
            for(ModeInfo t : modeList){
                // Modes whose type has no stored position keep their relative order and are placed
                // after the ordered ones.
                if(!list.contains(t.mode_type)){
                    sortModeItem.add(t);
                }
            }
            // Keys are read as positions 0 to size-1. With a stored order of {0→2, 1→0} and modes
            // of types 0, 1 and 2, modeItems becomes [2, 0]. The unlisted type 1 follows, giving
            // [2, 0, 1]. A stored type that matches no mode adds nothing.
            for(int i = 0; i < orderList.size(); i++){
                for(ModeInfo t : modeList){
                    if(orderList.get(i) == t.mode_type){
                        modeItems.add(t);
                        break;
                    }
                }
            }
            modeList.clear();
            modeList.addAll(modeItems);
            modeList.addAll(sortModeItem);
        }
        // Runs even when no order is stored, so a fresh load still refreshes the list view.
        modeAdapter.notifyDataSetChanged();
    }

    private void loadModes() {
        LoginManager2.getModeList(new ApiCallbacks.ListListener<ModeInfo>() {
            @Override
            public void onResult(int result, List<ModeInfo> list) {
                // The dialog is dismissed for every result. A null or empty list leaves the
                // previous modeList and its display untouched.
                loadingDialog.dismiss();
                if (list != null && list.size() > 0) {
                    modeList.clear();
                    modeList.addAll(list);
                    sortModes();
                }
            }
        });
    }

    @Override
    public boolean handleBack() {
        // Posts event 307 before the default back handling runs.
        EventBus.post(new EventMessage(307));
        return super.handleBack();
    }

    @Override
    protected boolean showsToolbar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_add_mode:
                // Request code 10001 is the one onActivityResult sends to handleAddedMode.
                CreateNewModeActivity.start(this, context, 10001);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ModeInfo info = null;
        // Guards against a click position beyond the adapter's count.
        if(position < modeAdapter.getCount()) {
            info = modeList.get(position);
            // Request code 10003 matches the case in onActivityResult that calls
            // handleRemovedMode.
            startFragmentForResult(SceneModeDevicesSetFragment.newInstance(info), 10003);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and so are request codes other than 10001 and
        // 10003.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10001: {
                    handleAddedMode(data);
                    break;
                }
                case 10003:{
                    handleRemovedMode(data);
                    break;
                }
            }
        }
    }

    private void handleAddedMode(Intent data) {
        if (data != null) {
            ModeInfo info = data.getParcelableExtra("extra_data_add_mode_info");
            if (info != null) {
                // The new mode is appended at the end without sorting; it takes a stored position
                // only after a later sort.
                modeList.add(info);
                modeAdapter.notifyDataSetChanged();
            }
        }
    }

    private void handleRemovedMode(Intent data) {
        if(data != null) {
            ModeInfo info =  data.getParcelableExtra("extra_data_mode_info");
            if(info != null) {
                // Removes the first element equal to info under ModeInfo's equals; if none
                // matches, the list is unchanged but the view is still notified.
                modeList.remove(info);
                modeAdapter.notifyDataSetChanged();
            }
        }
    }

    private class ModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty modeList both give 0, so the list view can be drawn before any data
            // arrives.
            if(modeList!= null && modeList.size() > 0) {
                return modeList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return modeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the list is sorted or edited.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_scene_mode, null);
                holder = new ViewHolder();

                holder.modeName = (TextView) convertView.findViewById(R.id.tv_mode);
                holder.modeIcon = (ImageView) convertView.findViewById(R.id.iv_mode);
                holder.divider = convertView.findViewById(R.id.divider_line);
                holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first row gets the top background, the last row the bottom one, and all others
            // the middle one. With a single mode, position 0 takes the top background because that
            // check comes first.
            if(position == 0) {
                holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if(position == getCount()-1) {
                holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            ModeInfo info = modeList.get(position);

            holder.modeName.setText(info.mode_name);
            holder.modeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Types 0 and 1 each get their own icon; every other type shares the custom icon.
            switch (info.mode_type) {
                case 0:
                    holder.modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                    break;
                case 1:
                    holder.modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    break;
                default:
                    holder.modeIcon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                    break;

            }

            // The last row hides its divider. With one mode, that row both hides its divider and
            // uses the top background.
            if(position == getCount()-1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views in the convertView tag, so reused rows skip findViewById.
         */
        class ViewHolder {
            TextView modeName;
            ImageView modeIcon;
            View divider;
            LinearLayout container;
        }
    }
}
