/*
 * Lists a device's passive accessories followed by one "Add Accessory" row. Rows can be swiped to
 * delete or tapped to open their detail screen. The list is first copied from the argument device
 * item in initViews, and the adapter holds that same list instance. Later changes arrive through
 * onEvent: event 8 renames a matching item, 101 removes one by physical_id, and 338 reloads from
 * DeviceManager. removeAccessory never edits the list itself; on success it posts 101, which comes
 * back through onEvent. Every event ends with the adapter being pointed at the list again and
 * redrawn on the UI thread.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.recycle.RecycleViewDivider;
import com.cydedex.support.widget.recycle.RecyclerTouchListener;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.accessory.AccessoryDetailFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectedAccessoriesFragment extends BaseFragment {

    private DeviceItem deviceItem;
    private RecyclerView recyclerView;
    /**
     * Shared with AccessoryAdapter by reference. Mutations here become visible once
     * notifyDataSetChanged runs.
     */
    private List<AccessItem> accessories = new ArrayList<>();
    private AccessoryAdapter adapter;
    private RecyclerTouchListener onTouchListener;
    /**
     * Number of rows appended after the accessories. With 1 and three accessories the adapter
     * reports 4 rows, and position 3 becomes the add row.
     */
    private int extraRows = 1;

    /**
     * The index is an adapter position; its physical_id is read once before the request, so the
     * callback does not depend on the list. The list itself is changed only when event 101 arrives
     * back through onEvent.
     */
    private void removeAccessory(final int index) {
        // The loading dialog is dismissed in the callback, or in the catch block if building the
        // body or starting the request throws.
        final Dialog progress = DialogUtils.showDefaultLoadingDialog(getContext());
        try {
            // The request body is a one-element JSON array holding a single object with the
            // accessory's physical_id.
            JSONArray array = new JSONArray();
            JSONObject items = new JSONObject();
            final String physicalId = accessories.get(index).physical_id;
            items.put("physical_id", physicalId);
            array.put(items);
            DeviceRequests.removeHubDevice(deviceItem, array.toString(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int i) {
                    progress.dismiss();
                    if (ResultUtils.isSuccess(i)) {
                        EventBus.post(new EventMessage(101, physicalId));
                    } else {
                        // On failure the list is left untouched and the result code is turned into
                        // a toast message.
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(i));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            progress.dismiss();
        }

    }

    /**
     * Fetches the device by physical_id from DeviceManager. The callback does nothing once the
     * fragment is inactive. Otherwise it clears and refills the existing list in place on the UI
     * thread, so the adapter's reference stays valid.
     */
    private void loadAccessories() {
        DeviceManager.getInstance().getDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(final DeviceItem device) {
                if (!isActive()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        accessories.clear();
                        for (int idx = 0; idx < device.passive_device.size(); idx += 1) {
                            accessories.add(device.passive_device.get(idx));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle("Connected Accessories");
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.rv_connect_accessory);
        // Needs deviceItem set by onCreate; a missing argument would fail here. Items are
        // appended, not replacing anything already in the list.
        for (int idx = 0; idx < deviceItem.passive_device.size(); idx += 1) {
            accessories.add(deviceItem.passive_device.get(idx));
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
                new RecycleViewDivider(getActivity(), LinearLayoutManager.HORIZONTAL, 1, getActivity().getResources().getColor(R.color.divider_line)));


        adapter = new AccessoryAdapter(accessories);/*将数据绑定到适配器*/

        recyclerView.setAdapter(adapter);
        // Swipe options are tied to the row ids used by AccessoryViewHolder (rlb) and the delete
        // views. Option clicks reach SwipeOptionListener, and row clicks reach RowClickListener.
        onTouchListener = new RecyclerTouchListener(getActivity(), recyclerView);
        onTouchListener.isFoot(true);
        onTouchListener.setClickable(new RowClickListener())
                .setSwipeOptionViews(R.id.rl_del)
                .setSwipeable(R.id.rlb, R.id.deleView, new SwipeOptionListener());

        recyclerView.addOnItemTouchListener(onTouchListener);

    }

    /**
     * Asks for confirmation first; only the positive button calls removeAccessory. position is an
     * adapter position, and removeAccessory indexes accessories with it directly.
     */
    private class SwipeOptionListener implements RecyclerTouchListener.OnSwipeOptionsClickListener {
        @Override
        public void onSwipeOptionClicked(int viewId, final int position) {
            /*点击事件*/
            DialogUtils.showTextDialog(activity, activity.getString(R.string.txt_thermostat_delete_accessory), getString(R.string.cancel), getString(R.string.txt_thermostat_comfirm), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        removeAccessory(position);
                    }
                }
            });
        }
    }

    /**
     * Both callbacks are empty. Row taps are handled by the click listener that onBindViewHolder
     * sets on holder.row.
     */
    private class RowClickListener implements RecyclerTouchListener.OnRowClickListener {
        @Override
        public void onRowClicked(int position) {

        }

        @Override
        public void onIndependentViewClicked(int independentViewID, int position) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_accessories, null);
    }

    /**
     * Renders accessory rows (type 1) followed by extraRows add rows (type 2).
     */
    private class AccessoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AccessItem> items;

        public AccessoryAdapter(List<AccessItem> data) {
            this.items = data;
        }

        /**
         * Only swaps the reference and does not notify. Callers must call notifyDataSetChanged
         * afterward, as onEvent does.
         */
        public void updateItems(List<AccessItem> data) {
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return items.size() + extraRows;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 2 items and extraRows 1, positions 0 and 1 give type 1 and position 2
            // gives type 2. With extraRows 0 every position is type 1.
            int count = getAccessoryCount();
            if ((extraRows != 0) && (position >= count)) {
                return 2;
            }
            return 1;
        }

        public int getAccessoryCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
            if (h instanceof AccessoryViewHolder) {
                // The icon URL is derived from the item's device_model through
                // ApiEndpoints.iconUrl and UrlUtil.buildImageUrl.
                String iconUrl = UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(items.get(position).device_model));
                AccessoryViewHolder holder = (AccessoryViewHolder) h;

                ImageLoader.setViewImage(iconUrl, holder.icon);
                holder.name.setText(items.get(position).device_name);
                // The listener captures the position at bind time. It opens
                // AccessoryDetailFragment with both the parent device and the tapped accessory.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, StandardActivity2.class);
                        intent.putExtra("extra_fragment", AccessoryDetailFragment.class);
                        intent.putExtra("device_item", deviceItem);
                        intent.putExtra("extra_accessory_item", (Serializable) items.get(position));
                        activity.startActivity(intent);
                    }
                });
            } else if (h instanceof AddButtonViewHolder) {
                AddButtonViewHolder holder = (AddButtonViewHolder) h;
                holder.addText.setText("Add Accessory");
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, StandardActivity2.class);
                        intent.putExtra( "extra_fragment", AddAccessoryFragment.class);
                        intent.putExtra("device_item", deviceItem);
                        activity.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types must match getItemViewType; any other value returns null.
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_thermostat_accessories, parent, false);
                RecyclerView.ViewHolder holder = new AccessoryViewHolder(view);
                return holder;
            } else if (viewType == 2) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.temperature_schedule_add, parent, false);
                RecyclerView.ViewHolder holder = new AddButtonViewHolder(view);
                return holder;
            }
            return null;
        }

        public class AccessoryViewHolder extends RecyclerView.ViewHolder {

            private SimpleDraweeView icon;
            private TextView name;
            private RelativeLayout row;

            public AccessoryViewHolder(View view) {
                super(view);
                this.row = (RelativeLayout) view.findViewById(R.id.rlb);
                this.name = (TextView) view.findViewById(R.id.tv_title);
                this.icon = (SimpleDraweeView) view.findViewById(R.id.iv_access_icon);
            }
        }

        /*add-按钮-添加*/
        public class AddButtonViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout addButton;
            private TextView addText;

            public AddButtonViewHolder(View view) {
                super(view);
                this.addButton = (RelativeLayout) view.findViewById(R.id.btn_add);
                this.addText = (TextView) view.findViewById(R.id.tv_recycle_bottom);
            }
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        Log.d("thermo", "---onEventComming---");
        // Events 8 and 101 stop at the first matching physical_id, so removing inside the loop
        // never skips an index.
        switch (event.what) {
            case 8:
                // Event 8 carries the object in obj and is cast to AccessItem. Only device_name is
                // copied onto the matching entry.
                AccessItem item = (AccessItem) event.obj;
               for (int idx = 0; idx < accessories.size(); idx += 1) {
                    if (accessories.get(idx).physical_id.equals(item.physical_id)) {
                        accessories.get(idx).device_name = item.device_name;
                        break;
                    }
                }
                break;
            case 101:
                String physicalId = (String) event.obj;
                for (int idx = 0; idx < accessories.size(); idx += 1) {
                    if (accessories.get(idx).physical_id.equals(physicalId)) {
                        accessories.remove(idx);
                        break;
                    }
                }
                break;
            // The reload is asynchronous. The redraw below runs with the old data, and
            // loadAccessories notifies again when the device arrives.
            case 338:
                 loadAccessories();
                break;
            default:
                break;
        }

        // Runs for every event, including unhandled codes, so each event causes a full redraw.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateItems(accessories);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
