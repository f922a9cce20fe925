/*
 * Shows the irrigation history of one device and access pair as an expandable list with
 * pull-to-refresh in both directions. Pulling down resets the cursor to 0, so the next response
 * replaces the whole list. Pulling up uses the start_time of the last loaded entry as max_time and
 * appends the next page of up to 20, dropping entries repeated at that boundary. Every change to
 * the shared history field ends in updateEmptyState, which hands the data to the adapter and
 * switches between the list and the empty view. Event code 28 opens a confirmation dialog that can
 * clear the history on the server.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.HistoryList;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.cydedex.ui.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 灌溉应用 - History.
 * Paginated expandable list of irrigation history.
 */
public class IrrigationHistoryFragment extends BaseFragment
{
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private View rootView;

    private PullToRefreshExpandableListView refreshListView;
    private HistoryAdapter historyAdapter;
    /**
     * Replaced outright by a first-page load or a clear, and extended in place by later pages; the
     * adapter only sees the new object once updateEmptyState passes it on.
     */
    private HistoryList history = new HistoryList();
    private LinearLayout emptyView;
    /**
     * Paging cursor sent as max_time; 0 asks for the first page and makes loadHistory replace the
     * list rather than append.
     */
    private Long pageStartTime = 0l;
    protected Dialog progressDialog;

    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2()
    {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView)
        {
            // Resetting to 0 makes the response replace the list, so pulling down always rebuilds
            // it from the first page.
            pageStartTime = 0l;
            loadHistory(pageStartTime);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView)
        {

            // With no loaded entries the cursor keeps its previous value, which is 0 unless an
            // earlier page moved it.
            if (history != null && history.getData() != null && history.getData().size() > 0)
            {
                pageStartTime = history.getData().get(history.getData().size()-1).getStart_time();
            }
            loadHistory(pageStartTime);
        }
    };

    /** Create a new instance with device and access items. */
    public static IrrigationHistoryFragment newInstance(DeviceItem deviceItem, AccessItem accessItem)
    {
    	IrrigationHistoryFragment fragment = new IrrigationHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean shouldLoad()
    {
        return true;
    }

    /**
     * Requests up to 20 entries no later than pageStart; a result for pageStart 0 replaces
     * history, and any other result is appended to it.
     */
    private void loadHistory(final Long pageStart)
    {
    	HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("hub_id", deviceItem.physical_id);
        hashMap.put("physical_id", accessItem.physical_id);
        hashMap.put("max_time", pageStart);
        hashMap.put("count", 20);
        DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterHistory, hashMap,
        		new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject requestJson) {
            	// The loading view and the refresh spinner are cleared on every response,
            	// including failures.
            	hideLoading();
                refreshListView.onRefreshComplete();

                if (ResultUtils.isSuccess(result)) {
					// The whole response object is mapped onto HistoryList with Gson, so field
					// names must match that class.
					HistoryList hl = new com.google.gson.Gson().fromJson(requestJson.toString(), HistoryList.class);
					if (pageStart != 0) {
						// Entries at pageStart that are already loaded come back again; skip them.
						int skip = 0;
						// Counts the trailing loaded entries that share the cursor time. For
						// example, loaded times 50, 40, 30, 30 with pageStart 30 give skip 2.
						for (int i = history.getData().size() - 1; i >= 0 && pageStart.equals(history.getData().get(i).getStart_time()); i--) {
							skip++;
						}
						int from = 0;
						// Drops at most skip leading response entries that still match the cursor.
						// Continuing the example, a response of 30, 30, 20, 10 gives from 2, so
						// only 20 and 10 are appended. A response of three entries at 30 would
						// keep the third one.
						while (from < skip && from < hl.getData().size() && pageStart.equals(hl.getData().get(from).getStart_time())) {
							from++;
						}
						history.getData().addAll(hl.getData().subList(from, hl.getData().size()));
					} else {
						// A first-page response replaces the list object outright.
						history = hl;
					}
					updateEmptyState();
				} else {
					AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
				}
            }
        });
    }

    /**
     * When the list is empty, the adapter is not updated and keeps its old data, but the list view
     * is hidden.
     */
    private void updateEmptyState()
    {
        if (history.getData().size() > 0) {
            historyAdapter.setData(history);
            historyAdapter.notifyDataSetChanged();
            refreshListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to delete this pair's history; the local list is reset only on success, and
     * a failure just shows the server's error text.
     */
    private void clearHistory()
    {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("hub_id", deviceItem.physical_id);
        hashMap.put("physical_id", accessItem.physical_id);
        DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterHistoryDel, hashMap, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject requestJson) {
                refreshListView.onRefreshComplete();

                if (ResultUtils.isSuccess(result)) {
                    history = new HistoryList();
                    updateEmptyState();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    /** Ensure schedules are loaded. */
	public void ensureSchedulesLoaded()
	{
        // Loads schedules only when ScheduleManager holds none, so repeated calls do no work once
        // the cache is filled.
        if (ScheduleManager.getSchedules().isEmpty())
        {
            progressDialog = DialogUtils.showDefaultLoadingDialog(context);
            // The dialog cannot be dismissed by the user; it stays until onLoaded runs, because
            // onCached does nothing.
            progressDialog.setCancelable(false);
            ScheduleManager.loadSchedules(deviceItem, accessItem, new ScheduleManager.ScheduleListener()
            {
                @Override
                public void onCached(ArrayList<IrrigationSchedule> data)
                {
                }

                @Override
                public void onLoaded(ArrayList<IrrigationSchedule> data)
                {

                    // Nulling the field after dismissing means a second onLoaded call cannot
                    // dismiss it again.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    updateEmptyState();
                }
            });
        }
    }

    @Override
    protected void initView()
    {
        // Runs before the list, adapter and empty view below are set up.
        ensureSchedulesLoaded();
        refreshListView = (PullToRefreshExpandableListView) rootView.findViewById(R.id.list_fragment);
        refreshListView.getRefreshableView().setGroupIndicator(null);
        // BOTH enables pull-down and pull-up, which map to the two listener methods.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        historyAdapter = new HistoryAdapter(getActivity(), history);
        refreshListView.getRefreshableView().setAdapter(historyAdapter);
        refreshListView.setOnRefreshListener(refreshListener);
        bindLoadingView(refreshListView);

        emptyView = (LinearLayout) findView(R.id.no_data);
        setEmptyState(false);

        // pageStartTime is still 0 here, so the first load replaces history.
        loadHistory(pageStartTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, before initView builds requests from these items.
        deviceItem = (DeviceItem)serializeFromArguments("device_item");
        accessItem = (AccessItem)serializeFromArguments("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {

        // attachToRoot is false, so the framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_irrigation_history, container, false);
        return rootView;
    }

    @Override
    protected void handleEvent(EventMessage event)
    {
        super.handleEvent(event);
        // Event code 28 only opens a confirmation; the history is cleared only if the user
        // confirms.
        if (event.what == 28)
        {
            DialogUtils.showResDialogNoTitleCancelable(getActivity(), R.string.txt_schedule_del, R.string.cancel, R.string.clear, false, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // -1 is the value of DialogInterface.BUTTON_POSITIVE, so only the positive
                    // button calls clearHistory.
                    if (which == -1)
                    {
                        clearHistory();
                    }

                }
            });
        }

    }


    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }
}
