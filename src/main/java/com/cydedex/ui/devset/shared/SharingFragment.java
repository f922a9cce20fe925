/*
 * Lists the accounts a device is shared with, in one of two modes chosen by "is_edit". In view
 * mode it loads the list itself through getSharingList, shows an edit menu item while the list is
 * not empty, opens AuthorMgrActivity for a row and ShareDeviceActivity for the button, and merges
 * what those screens return in onActivityResult. In edit mode it loads nothing, shows no title,
 * menu or share button, takes its rows from setSharedList and ticks rows in selected, which the
 * host reads through getSelectedSharing. After each change refreshList keeps selected within
 * sharedList and updates the empty text and menu.
 */
package com.cydedex.ui.devset.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The users a device is shared with. In view mode a row opens the sharee's permissions, the
 * button shares the device with someone else and the menu opens the edit mode, where rows are
 * ticked for removal.
 */
public class SharingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes for the three screens this fragment opens, told apart in onActivityResult.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_EDIT = 2;
    private static final int REQUEST_SHARE = 3;
    private static final int MENU_EDIT = 1;

    private DeviceItem deviceItem;
    private boolean isEdit;
    /**
     * The adapter's own data; changed in place and never replaced.
     */
    private final List<SharingInfo> sharedList = new ArrayList<>();
    /**
     * Ticked sharees, used only in edit mode; refreshList drops any that have left sharedList.
     */
    private final List<SharingInfo> selected = new ArrayList<>();
    private SharingAdapter adapter;
    private TextView emptyText;

    public static SharingFragment newInstance(DeviceItem deviceItem, boolean isEdit) {
        SharingFragment fragment = new SharingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putBoolean("is_edit", isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be called before initViews; the adapter is then still null and the rows are drawn when
     * initViews calls refreshList.
     */
    public void setSharedList(List<SharingInfo> list) {
        sharedList.clear();
        if (list != null) {
            sharedList.addAll(list);
        }
        if (adapter != null) {
            refreshList();
        }
    }

    /**
     * The ticked sharees (true) or the others (false).
     */
    public List<SharingInfo> getSelectedSharing(boolean isSelected) {
        ArrayList<SharingInfo> result = new ArrayList<>();
        for (SharingInfo info : sharedList) {
            if (selected.contains(info) == isSelected) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        isEdit = booleanFromArguments("is_edit");
        // Only view mode has the edit menu item.
        setHasOptionsMenu(!isEdit);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_sharing, container, false);
    }

    @Override
    protected boolean shouldShowTitle() {
        return !isEdit;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_devset_share_manager);
        ListView listView = (ListView) findView(R.id.lv_sharing);
        emptyText = (TextView) findView(R.id.tv_empty);
        View shareButton = findView(R.id.btn_share);
        shareButton.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        shareButton.setOnClickListener(this);
        adapter = new SharingAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Draws any list handed in through setSharedList before the views existed.
        refreshList();
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // Edit mode gets its rows from setSharedList instead.
        if (!isEdit) {
            loadSharing();
        }
    }

    private void loadSharing() {
        // Only the returned list is used; the total is ignored.
        DeviceRequests.getSharingList(deviceItem.physical_id, 0, 100, new ApiCallbacks.AddingDeviceCallback<SharingInfo>() {
            @Override
            public void onResult(int result, List<SharingInfo> list, int total) {
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(result)) {
                    setSharedList(list);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    private void refreshList() {
        // A sharee removed by a reload or an edit result cannot stay ticked.
        selected.retainAll(sharedList);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(sharedList.isEmpty() ? View.VISIBLE : View.GONE);
        // Rebuilds the menu so the edit item follows whether the list is empty; getActivity is
        // null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_EDIT, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(MENU_EDIT);
        if (item != null) {
            // The edit item is hidden while the device is shared with no one.
            item.setVisible(!sharedList.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            Intent intent = new Intent(getActivity(), ShareMgrEditActivity.class);
            intent.putExtra("device_item", deviceItem);
            // putExtra needs a Serializable value, which an ArrayList is and the List type is not.
            intent.putExtra("shared_list", new ArrayList<>(sharedList));
            startActivityForResult(intent, REQUEST_EDIT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share) {
            Intent intent = new Intent(getActivity(), ShareDeviceActivity.class);
            intent.putExtra("device_item", deviceItem);
            startActivityForResult(intent, REQUEST_SHARE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharingInfo info = sharedList.get(position);
        // In edit mode a tap toggles the tick as a checkbox would; in view mode it opens that
        // sharee's permission screen.
        if (isEdit) {
            if (!selected.remove(info)) {
                selected.add(info);
            }
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(getActivity(), AuthorMgrActivity.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("share_info", info);
            startActivityForResult(intent, REQUEST_PERMISSION);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from the server whatever the share screen's result code, before the result code
        // and data checks below.
        if (requestCode == REQUEST_SHARE) {
            loadSharing();
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Serializable result = data.getSerializableExtra("result");
        // The edit screen returns the remaining list, which replaces the current one as a whole.
        if (requestCode == REQUEST_EDIT && result instanceof List) {
            setSharedList((List<SharingInfo>) result);
        } else if (requestCode == REQUEST_PERMISSION && result instanceof SharingInfo) {
            SharingInfo changed = (SharingInfo) result;
            // Replaces every entry whose id matches the changed sharee, keeping its position in
            // the list.
            for (int i = 0; i < sharedList.size(); i++) {
                if (sharedList.get(i).id == changed.id) {
                    sharedList.set(i, changed);
                }
            }
            refreshList();
        }
    }

    private class SharingAdapter extends BaseAdapter2<SharingInfo> {

        SharingAdapter() {
            super(getContext(), sharedList, R.layout.item_sharing);
        }

        @Override
        public void bindView(ViewHolder holder, SharingInfo info, SharingInfo before) {
            // Example: a sharee with an empty to_email and friend_name and phone P shows P as both
            // name and account.
            String account = !TextUtils.isEmpty(info.to_email) ? info.to_email : info.to_phone;
            String name = !TextUtils.isEmpty(info.friend_name) ? info.friend_name : account;
            holder.setText(R.id.tv_name, name);
            holder.setText(R.id.tv_account, account);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.cb_select);
            // The checkbox is visible only in edit mode, but its checked state is always read from
            // selected.
            checkBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selected.contains(info));
        }
    }
}
