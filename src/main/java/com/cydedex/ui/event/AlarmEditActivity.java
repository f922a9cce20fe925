/*
 * Lets the user pick alarms from a list and delete them. The alarm list arrives as a serialized
 * extra and is shown by an adapter in selection mode; each tap toggles an item and updates the
 * delete counter. Tapping the counter asks for confirmation. deleteSelected then sends the
 * selected items to AlarmListManager and, on success, drops the deleted entries and closes the
 * screen once the list is empty.
 */
package com.cydedex.ui.event;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.AlarmItem;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.helper.AlarmListManager.AlarmResultCallback;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseTitleActivity;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.event.adapter.AlarmListAdapter;

import java.util.List;
import java.util.Set;

public class AlarmEditActivity extends BaseTitleActivity implements OnClickListener, OnItemClickListener {

    private AlarmListManager alarmManager = null;

    private PullToRefreshListView listView;

    private AlarmListAdapter adapter;

    private DeleteNumView deleteNumView;

    /**
     * Read from the "alarm_list" extra before bindViews, which hands it to the adapter.
     */
    private List<AlarmItem> alarmList = null;

    /**
     * Created on the first delete and shown again on later ones instead of being rebuilt.
     */
    private Dialog loadingDialog = null;

    private void bindViews() {
        listView = (PullToRefreshListView) findViewById(R.id.list_fragment);
        deleteNumView = (DeleteNumView) findViewById(R.id.events_del_viewgroup);
        adapter = new AlarmListAdapter(AlarmEditActivity.this, alarmList, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        deleteNumView.setOnClickListener(this);
    }

    /**
     * The callback's string list names the alarms that were deleted, and the adapter removes them.
     * The counter is then re-read from the adapter's remaining selection. On a failed result the
     * dialog still closes and the list is left unchanged.
     */
    protected void deleteSelected() {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(AlarmEditActivity.this);
        } else {
            loadingDialog.show();
        }

        Set<AlarmItem> deleteAlarms = adapter.getSelectedItems();
        alarmManager.deleteAlarms(deleteAlarms, new AlarmResultCallback() {

            @Override
            public void onResult(int result, List<String> strings) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (ResultUtils.isSuccess(result)) {
                    adapter.removeAlarms(strings);
                    deleteNumView.setDeleNum(adapter.getSelectedItems().size());
                    if (adapter.isEmpty()) {
                        AlarmEditActivity.this.finish();
                    }
                }
            }
        });
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        alarmManager = AlarmListManager.getInstance();
        // Must run before bindViews, because the adapter is built with this list.
        alarmList = (List<AlarmItem>) getSerializeFromExtra("alarm_list");

        setContentView(R.layout.activity_alarmedit_list);
        this.setTitle(R.string.title_events_edit_select_alarm);
        this.setRightText(R.string.txt_alert_btn_select);
        bindViews();
        refreshAlarms();
    }

    @Override
    protected void onBackAction() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.events_del_viewgroup:
            DialogUtils.showResDialogNoTitle(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive (delete) button starts deletion; the cancel button does
                    // nothing here.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteSelected();
                    }
                }
            });
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View viewSel, int mpos, long id) {
        Logger.info("-alarm---pos :" + mpos);
        // The list view's position is one higher than the adapter index, so mpos 3 toggles adapter
        // item 2. Position 0 and positions past the adapter's end are ignored.
        int pos = mpos - 1;

        if (pos < 0 || pos >= adapter.getCount()) {
            return;
        }

        adapter.toggleItem(viewSel, pos);
        deleteNumView.setDeleNum(adapter.getSelectedItems().size());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void refreshAlarms() {
        adapter.resetSelection();
        deleteNumView.setDeleNum(adapter.getSelectedItems().size());

        adapter.notifyDataSetChanged();
    }
}
