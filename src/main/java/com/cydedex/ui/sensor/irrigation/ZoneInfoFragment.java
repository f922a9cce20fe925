/*
 * Shows one irrigation zone's name, image and enable switch, built from the device, access and
 * hole items passed in its arguments. onCreate reads those three items back, initViews binds the
 * widgets and fills in the name, and initData loads the image and sets the switch, which needs
 * enableItem assigned by initViews first. Flipping the switch sends the new state to the server
 * behind a loading dialog, and on success updates holeItem and posts event 403. Tapping the image
 * or name row opens another fragment with holeItem, and event 402 redraws the image and name from
 * holeItem.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class ZoneInfoFragment extends BaseFragment implements View.OnClickListener, LoadingSwitch.OnCheckedChangedListener {

    private TextTextItemView zoneNameItem;
    private TextTextItemView enableItem;
    private SimpleDraweeView holeImage;
    private LinearLayout imageLayout;

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private HoleItem holeItem;

    private Dialog loadingDialog;

    /**
     * The keys written here must match the ones read in onCreate; the hole item's key is
     * "extra_hole_item", unlike the other two.
     */
    public static ZoneInfoFragment newInstance(DeviceItem deviceItem, AccessItem accessItem, HoleItem holeItem) {
        ZoneInfoFragment fragment = new ZoneInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        bundle.putSerializable("extra_hole_item", holeItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
        holeItem = (HoleItem) serializeFromArguments("extra_hole_item");
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_zone_info, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.txt_water_setting_zone));

        loadHoleImage();
        // Only an enabled value of exactly 1 shows the switch on; every other value, such as 0 or
        // 2, shows it off.
        enableItem.setSwitchState(holeItem.enabled == 1 ? 1 : 0);
    }

    private void loadHoleImage() {
        // With an empty or null image_url nothing is loaded, so the view keeps whatever it already
        // shows, including after a 402 refresh.
        if(!TextUtils.isEmpty(holeItem.image_url)) {
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(holeItem.image_url), holeImage);
        }
    }

    @Override
    protected void initViews() {

        zoneNameItem = (TextTextItemView) findView(R.id.item_zone_name);
        enableItem = (TextTextItemView) findView(R.id.item_zone_enable);
        // The switch row is made enabled so it accepts taps and reports them to onCheckedChanged.
        enableItem.setEnabled(true);
        holeImage = (SimpleDraweeView) findView(R.id.iv_hole_image);
        imageLayout = (LinearLayout) findView(R.id.item_image);
        imageLayout.setOnClickListener(this);
        zoneNameItem.setOnClickListener(this);
        enableItem.setOnCheckedChangedListener(this);
        // The name is set here and set again from holeItem whenever event 402 arrives.
        String zoneName = holeItem.name;
        zoneNameItem.setValueText(zoneName);
    }

    @Override
    public void onCheckedChanged(View view, final int isChecked) {

        // The dialog is kept in a field so the asynchronous callback can dismiss it, whether the
        // request succeeds or fails.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        // The request names the zone by the device's and access item's physical ids plus hole_id;
        // isChecked is final so the callback can store it.
        DeviceRequests.setWaterHoleEnabled(deviceItem.physical_id, accessItem.physical_id,
                                       holeItem.hole_id, isChecked, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(result)) {
                    // The local model changes only after the server confirms, so a failed request
                    // leaves holeItem.enabled at its old value.
                    holeItem.enabled = isChecked;
                    // 403: the zone's enable state changed
                    EventBus.post(new EventMessage(403, holeItem));
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {

        // Only the image row and the name row register this listener in initViews, so other ids
        // fall through to default.
        switch (v.getId()) {
        case R.id.item_image:
            startFragment(IrrigationImageFragment.newInstance(deviceItem, accessItem, holeItem));
            break;
        case R.id.item_zone_name:
            startFragment(HoleRenameFragment.newInstance(deviceItem, accessItem, holeItem));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        /**
         * 1、图片刷新事件
         * 2、区域名称刷新
         */

        switch (event.what) {
        // Event 402 re-reads image_url and name from holeItem; all other codes, including the 403
        // this fragment posts, are ignored here.
        case 402:
            loadHoleImage();
            String zoneName = holeItem.name;
            zoneNameItem.setValueText(zoneName);
            break;
        default:
            break;

        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
