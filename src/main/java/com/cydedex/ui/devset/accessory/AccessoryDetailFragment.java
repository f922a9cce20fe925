/*
 * Reads the hub and the accessory from the arguments and shows the accessory's icon, id, model,
 * version and name. For the hub's owner, the name row and the remove button are wired up; for
 * anyone else the name row loses its arrow and the remove button is hidden. A rename made
 * elsewhere comes back as event 8 and refreshes both name views. Removal asks for confirmation,
 * sends the accessory's id to the hub, and on success posts the removal and leaves the screen.
 */
package com.cydedex.ui.devset.accessory;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.ModifyInfoFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * General settings of one accessory of a hub ("device_item" the hub, "extra_accessory_item" the
 * accessory): its name (renamed through ModifyInfoFragment), id, model and firmware, and, for the
 * hub's owner, removing it from the hub. A removal posts event 101 with the accessory's id.
 */
public class AccessoryDetailFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem hubItem;
    private AccessItem accessItem;
    private TextTextItemView nameItem;
    private LoadingBtn removeButton;

    public static AccessoryDetailFragment newInstance(DeviceItem hub, AccessItem access) {
        AccessoryDetailFragment fragment = new AccessoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", hub);
        args.putSerializable("extra_accessory_item", access);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returning true is what lets onEvent receive the renamed accessory.
     */
    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hubItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("extra_accessory_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_accessory_detail, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_title_device_setting_general);
        // The icon address is built from the accessory's model alone, so accessories of the same
        // model show the same icon.
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(accessItem.device_model)),
                (SimpleDraweeView) findView(R.id.iv_device_icon));
        ((TextView) findView(R.id.tv_device_id)).setText(accessItem.physical_id);
        nameItem = (TextTextItemView) findView(R.id.item_access_name);
        ((TextTextItemView) findView(R.id.item_access_model)).setValueText(accessItem.device_model);
        ((TextTextItemView) findView(R.id.item_access_version)).setValueText(accessItem.device_version);
        removeButton = (LoadingBtn) findView(R.id.btn_remove_access);
        // showName fills both the header name and the name row, so the rename handler can refresh
        // both with one call.
        showName();

        // Ownership is checked on the hub, not on the accessory. A user who does not own the hub
        // gets no click listener on either view.
        if (hubItem.isOwned()) {
            nameItem.setOnClickListener(this);
            removeButton.setOnClickListener(this);
        } else {
            nameItem.setRightArrowVisibility(false);
            removeButton.setVisibility(View.GONE);
        }
    }

    private void showName() {
        nameItem.setValueText(accessItem.device_name);
        ((TextView) findView(R.id.tv_device_name)).setText(accessItem.device_name);
    }

    /**
     * Only event 8 for an accessory with the same physical_id counts. Renames of other
     * accessories, or other kinds of objects, are ignored.
     */
    @Override
    protected void onEvent(EventMessage msg) {
        // ModifyInfoFragment posts the renamed accessory.
        if (msg.what == 8 && msg.obj instanceof AccessItem
                && accessItem.physical_id.equals(((AccessItem) msg.obj).physical_id)) {
            // Only the name is copied from the posted object; every other field of accessItem
            // stays as it was loaded.
            accessItem.device_name = ((AccessItem) msg.obj).device_name;
            showName();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_access_name) {
            // The rename screen gets both the hub and this accessory. Its result returns through
            // the event bus to onEvent, not as a return value.
            startFragment(ModifyInfoFragment.newInstance(240, hubItem, accessItem));
        } else if (v.getId() == R.id.btn_remove_access) {
            DialogUtils.showResDialogNoTitle(getContext(), R.string.txt_tip_remove_accessory, R.string.cancel,
                    R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button removes the accessory; the other button does
                            // nothing.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                removeAccessory();
                            }
                        }
                    });
        }
    }

    private void removeAccessory() {
        // The request body is a JSON array holding one object with the accessory's physical_id.
        JSONArray list = new JSONArray();
        try {
            list.put(new JSONObject().put("physical_id", accessItem.physical_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loading state is stopped only in the callback, and only when the fragment is still
        // active.
        removeButton.startLoading();
        DeviceRequests.removeHubDevice(hubItem, list.toString(), new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (!isActive()) {
                    return;
                }
                removeButton.stopLoading();
                if (ResultUtils.isSuccess(result)) {
                    // Posted before goBack, and it carries only the physical_id string, not the
                    // AccessItem.
                    EventBus.post(new EventMessage(101, accessItem.physical_id));
                    goBack();
                } else {
                    // On failure the screen stays open with the button usable again, so the user
                    // can retry.
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }
}
