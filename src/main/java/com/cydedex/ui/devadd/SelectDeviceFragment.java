/*
 * Lets the user pick one device from the list passed in the arguments, then moves the add flow on
 * from that choice. onCreate turns the device list into ListItem rows, laid out differently for
 * smart kits and for accessories, and wraps them in a DeviceAdapter that setupViews attaches to
 * the list view. Tapping a row makes it the single selected item and enables the submit button.
 * onClick then reads that selection and starts the next fragment; for accessories it first asks
 * the server for hub devices and may require a firmware upgrade. The shared addState decides the
 * title, the row text and the branch taken at every step.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SelectDeviceFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * Row kinds, which also serve as the adapter's view-type ids, so they must stay within 0 to 3
     * to fit the four types reported by getViewTypeCount. A device row switches between the first
     * two when it is selected; the other two are header text rows.
     */
    static final int TYPE_DEVINFO_NOT_BIND = 0;
    static final int TYPE_DEVINFO_SELECTED = 1;
    static final int TYPE_DESC_NOTBIND = 2;
    static final int TYPE_DESC_BOUND = 3;

    /**
     * Only its length is read, as the view-type count.
     */
    static final int[] viewTypes = {TYPE_DEVINFO_NOT_BIND, TYPE_DEVINFO_SELECTED,
            TYPE_DESC_NOTBIND, TYPE_DESC_BOUND
    };

    /**
     * One list row: a header carries only a type, while a device row also carries its AddDevInfo.
     * type is mutable because selecting a row rewrites it in place.
     */
    static class ListItem {
        public int type;
        public AddDevInfo info;

        public ListItem(int type) {
            this(type, null);
        }

        public ListItem(int type, AddDevInfo info) {
            this.type = type;
            this.info = info;
        }
    }

    private class DeviceAdapter extends BaseAdapter {
        public final List<ListItem> items;

        public DeviceAdapter(List<ListItem> items) {
            this.items = items;
        }

        /**
         * Builds a fresh row view for a type and tags it with that type, so getView can tell
         * whether a recycled view fits. Header types become plain text views, and both device
         * types share one inflated layout.
         */
        private View createItemView(final int type) {
            View view = null;
            if (type == TYPE_DESC_NOTBIND) {
                TextView tvNotBind = new TextView(activity);
                tvNotBind.setText(R.string.txt_adddev_list_title_newkit);
                view = tvNotBind;
            } else if (type == TYPE_DESC_BOUND) {
                TextView tvBound = new TextView(activity);
                tvBound.setText(R.string.txt_adddev_list_title_bindkit);
                view = tvBound;
            } else {
                view = View.inflate(activity, R.layout.devadd_item_nvr, null);
            }
            view.setTag(type);
            return view;
        }


        /**
         * Fills a device row; header rows need nothing beyond what createItemView set. The row
         * text depends on the flow: smart kits show the device id, accessories load the device
         * name through DeviceManager.
         */
        private void bindView(View view, final ListItem info, final int position) {
            if (info.type == TYPE_DEVINFO_NOT_BIND || info.type == TYPE_DEVINFO_SELECTED) {
                SimpleDraweeView ivIcon = (SimpleDraweeView) view.findViewById(R.id.iv_dev_icon);
                bindDeviceIcon(ivIcon, info.info);

                final TextView tvDevInfo = (TextView) view.findViewById(R.id.tv_dev_id);
                if (addState.isSmartKit()) {
                    tvDevInfo.setText(getString(R.string.txt_adddev_devid_prefix, info.info.device_id));
                } else if (addState.isAccessory()) {
                    // The device name arrives asynchronously and is written only while the row
                    // still shows the same item. A null result leaves the text empty.
                    tvDevInfo.setText("");
                    tvDevInfo.setTag(info);
                    // The manager is fetched once and kept in the fragment field for later rows.
                    if (deviceItemManager == null)
                        deviceItemManager = DeviceManager.getInstance();

                    if (deviceItemManager != null) {
                        deviceItemManager.getDevice(info.info.device_id, new com.cydedex.helper.DeviceManager.DeviceCallback() {
                            @Override
                            public void onDeviceLoaded(DeviceItem item) {
                                if (item != null && tvDevInfo.getTag() == info) {
                                    tvDevInfo.setText(item.device_name);
                                }
                            }
                        });
                    }
                }

                ImageView ivSelected = (ImageView) view.findViewById(R.id.iv_select);
                // The check mark follows the row type, which the click handler below rewrites.
                ivSelected.setSelected(info.type == TYPE_DEVINFO_SELECTED);

                View vContent = view.findViewById(R.id.item_content);
                vContent.setTag(info);
                vContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ListItem item = (ListItem) v.getTag();
                        // Keeps at most one row selected: the previous row is set back to an
                        // unselected device row before the tapped one is marked. Tapping the row
                        // that is already selected does nothing. notifyDataSetChanged rebinds the
                        // rows so both check marks update, and because the type is also the view
                        // type, getView rebuilds those two rows.
                        if (item != null && item != selectedItem) {
                            if (selectedItem != null) {
                                selectedItem.type = TYPE_DEVINFO_NOT_BIND;
                            }
                            item.type = TYPE_DEVINFO_SELECTED;
                            selectedItem = item;

                            submitButton.setEnabled(true);
                            notifyDataSetChanged();
                        }
                    }

                });
            }
        }

        public ListItem getSelectedItem() {
            return selectedItem;
        }

        /**
         * The row whose type is TYPE_DEVINFO_SELECTED, or null until the user taps one; the
         * fragment's submit handler reads it.
         */
        public ListItem selectedItem = null;


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes.length;
        }

        @Override
        public int getItemViewType(int position) {
            final ListItem info = getItem(position);
            // Returns the row's current type, so a row that becomes selected moves from view type
            // 0 to view type 1.
            return info.type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ListItem info = getItem(position);
            if (convertView == null) {
                convertView = createItemView(info.type);
            } else if ((Integer) convertView.getTag() != info.type) {
                convertView = createItemView(info.type);
            }
            bindView(convertView, info, position);
            return convertView;
        }
    }



    /**
     *@brief firmware version match check
     *
     *<br> returns false for 6.2.0 firmware with a build number below 54,
     *<br> which has to be upgraded before an accessory can be added.
    **/
    private boolean isUpgradeRequired(String version) {
        String[] subVersions = version.split("\\.");
        Logger.info("version=" + version);

        // With exactly three parts the last part is also the minor number, so build and minor hold
        // the same value.
        int buildVersion = Integer.parseInt(subVersions[subVersions.length - 1].trim());

        int versionMajor = Integer.parseInt(subVersions[0].trim().substring(1));
        int versionMiddle = Integer.parseInt(subVersions[1].trim());
        int versionMinor = Integer.parseInt(subVersions[2].trim());

        if (versionMajor == 6 && versionMiddle == 2) {
            if (buildVersion >= 54 || versionMinor > 0) {
                return true;
            } else {

                return false;
            }
        } else {
            return true;
        }

    }

    private DeviceAdapter adapter;

    private ListView listView;
    private View submitButton;
    private TextView tipView;
    /**
     * Created on first need in bindView.
     */
    private DeviceManager deviceItemManager;

    /**
     * Puts unbound devices first under a new-kit header and bound devices after a bound-kit
     * header. Unbound devices are pushed to the front one by one, so they come out in reverse
     * input order; bound devices keep input order. Example: A unbound, B bound, C unbound, D bound
     * gives NOTBIND header, C, A, BOUND header, B, D. Every device row starts as
     * TYPE_DEVINFO_NOT_BIND, so bound devices can be selected too.
     */
    private void setupSmartKitList(List<AddDevInfo> list) {
        boolean didHaveNotBound = false;
        boolean didListStarted = false;

        final LinkedList<ListItem> items = new LinkedList<>();

        AddDevInfo info;
        for (int i = 0, n = list.size(); i < n; i++) {
            info = list.get(i);
            if (!info.hasBind()) {
                items.addFirst(new ListItem(TYPE_DEVINFO_NOT_BIND, info));
                didHaveNotBound = true;
            } else {
                if (!didListStarted) {
                    items.addLast(new ListItem(TYPE_DESC_BOUND));
                    didListStarted = true;
                }
                items.addLast(new ListItem(TYPE_DEVINFO_NOT_BIND, info));
            }
        }

        if (didHaveNotBound) {
            // Added after the loop so the header lands ahead of all unbound rows; with no unbound
            // devices there is no header.
            items.addFirst(new ListItem(TYPE_DESC_NOTBIND));
        }

        adapter = new DeviceAdapter(items);
    }

    /**
     * Accessory flow: one flat list without headers, in input order, that leaves out devices whose
     * devType is 1.
     */
    private void setupAccessoryList(List<AddDevInfo> list) {
        final ArrayList<ListItem> items = new ArrayList<>();

        for (AddDevInfo info : list) {
            if (info.devType != 1) {
                items.add(new ListItem(TYPE_DEVINFO_NOT_BIND, info));
            }
        }
        adapter = new DeviceAdapter(items);
    }

    /** create an instance with data items */
    public static SelectDeviceFragment newInstance(AddDevState state, ArrayList<AddDevInfo> list) {
        Logger.logLocation();
        SelectDeviceFragment fragment = new SelectDeviceFragment();

        Bundle args = new Bundle();
        // The list key must match the one read back in onCreate.
        args.putSerializable("status_info", state);
        args.putParcelableArrayList("device_list", list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the adapter before any view exists, so setupViews can attach it. If the state is
        // neither smart kit nor accessory, adapter stays null.
        final ArrayList<AddDevInfo> list = parcelableArrayListFromArguments("device_list");
        if (addState.isSmartKit()) {
            setupSmartKitList(list);
        } else if (addState.isAccessory()) {
            setupAccessoryList(list);
        }
    }

    private Dialog progressDialog;
    /**
     * Asks the server for the hub devices of the chosen accessory; the caller opens the loading
     * dialog before this call. The new-platform flag is written into addState first because the
     * request reads it from there.
     */
    private void bindDevice(final ListItem item) {
        addState.is_new_platform_dev = (item.info.isNewPlatformDevice == 1);
        DeviceRequests.getHubDevices(addState.is_new_platform_dev,
                item.info.device_id, item.info.devType, new HttpCallbacks.HttpResultListener() {

                    @Override
                    public void onHttpResult(int errCode, JSONObject result) {
                        // The reply can arrive after the fragment has gone; it is then dropped
                        // without touching views or state.
                        if (!isActive())
                            return;

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (ResultUtils.isSuccess(errCode)) {
                            // devId and devType are stored only on success, so a failed request
                            // changes nothing in addState except the platform flag.
                            addState.devId = item.info.device_id;
                            addState.devType = item.info.devType;

                            startFragment(RemoteSettingFragment.newInstance(addState), true);
                        } else {
                            DialogUtils.showResMessageConfirm(activity, R.string.errcode_100100107,
                                    R.string.ok, null);
                        }
                    }

                });
    }

    /**
     * Offers cancel or upgrade now. Only the positive button acts: it opens the upgrade screen for
     * the selected device with request code 6.
     */
    private void showUpgradeDialog(final ListItem item) {
        DialogUtils.showTextDialog(activity,
                activity.getString(R.string.dlg_force_device_with_accessory_upgrade_content),
                getString(R.string.cancel),
                activity.getString(R.string.dlg_force_upgrade_now), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                            intent.putExtra("extra_device_id", item.info.device_id);
                            startActivityForResult(intent, 6);
                        }
                    }
                });
    }
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sel_device, null);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
    }

    @Override
    protected void setupViews() {
        // The wireless check comes first, so a state that is both wireless and a smart kit gets
        // the wireless title.
        if (addState.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (addState.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else {
            setTitle(R.string.title_adddev_add_accessory);
        }

        tipView = findView(R.id.tv_tool_tip);
        submitButton = findView(R.id.btn_submit);

        listView = findView(R.id.lv_device_list);

        listView.setAdapter(adapter);
        if (addState.isAccessory()) {
            tipView.setText(R.string.txt_adddev_add_sel_device_tip);
        }

        // Stays disabled until a row is tapped; the row click handler is the only place that
        // enables it.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
    }

    /**
     * Shows a local icon for the device kind at once, then has the image loader fetch the server
     * picture into the same view.
     */
    protected void bindDeviceIcon(SimpleDraweeView iconView, AddDevInfo info) {
        if (info.isNvr()) {
            iconView.setActualImageResource(R.drawable.dev_icon_nvr);
        } else if (info.isDvr()) {
            iconView.setActualImageResource(R.drawable.dev_icon_dvr);
        } else {
            iconView.setActualImageResource(R.drawable.dev_icon_ipc);
        }
        String url = UrlUtil.buildImageUrl(info.devPicUrl);
        ImageLoader.setViewImage(url, iconView);
    }

    @Override
    public void onClick(View v) {

        // Nothing happens unless a selected row with device info exists.
        if (v.getId() == R.id.btn_submit) {
            ListItem item = adapter.getSelectedItem();
            if (addState.isSmartKit()) {
                // Smart kit: an already bound device opens its detail page, and an unbound one
                // goes to kit binding as a one-element list.
                if (item != null && item.info != null && item.info.hasBind()) {
                    addState.devId = item.info.device_id;
                    startFragment(DeviceDetailFragment.newInstance(addState), true);
                } else if (item != null && item.info != null) {
                    final ArrayList<AddDevInfo> list = new ArrayList<>();
                    list.add(item.info);
                    startFragment(KitBindFragment.newInstance(addState, list), true);
                }
            } else if (addState.isAccessory()) {
                if (item != null && item.info != null) {
                    // Accessories of devType 7 must pass the firmware check first; every other
                    // accessory type is bound straight away. The loading dialog is kept in
                    // progressDialog so the request callback can dismiss it.
                    if (item.info.devType != 7) {
                        progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
                        bindDevice(item);
                    } else {
                        if (isUpgradeRequired(item.info.version)) {
                            progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
                            bindDevice(item);
                        } else{
                            showUpgradeDialog(item);
                        }
                    }

                }
            }
        }
    }
}
