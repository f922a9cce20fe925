/*
 * Grid adapter for seven sharing permission slots, 0 (alarm push) through 6 (lighting), each drawn
 * as an icon, a label and a LoadingSwitch. GridRowAdapter receives the visible-slot mask and
 * count. getRealPosition turns a grid position into a slot, and 255 from getNoneValue marks an
 * empty cell. A switch's state comes from the deviceType mask. Each toggle reaches
 * OnSwitchChangeListener with the grid position, which getPermissionKey maps back to a key.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.devicesetting.GridRowAdapter;

/**
 * 分享设备权限设定的Adapter
 */
public class SharingAuthorityAdapter extends GridRowAdapter {

    /**
     * The listener receives the switch view, its new state and the grid position, not the slot.
     */
    public interface OnSwitchChangeListener {
        void onSwitchChanged(View switchView, int switchState, int index);
    }

    /**
     * deviceType holds the mask of granted slots read by getSwitchState. deviceCategory is a
     * device type code used only to enable icons.
     */
    private int deviceType;
    private int shareType;
    private int deviceCategory;
    private OnSwitchChangeListener switchListener;

    public SharingAuthorityAdapter(Context context, int feature, int col, int deviceType, int shareType, int deviceCategory, OnSwitchChangeListener listener) {
        super(context, feature, col);
        this.deviceType = deviceType;
        this.shareType = shareType;
        this.deviceCategory = deviceCategory;
        this.switchListener = listener;
    }

    /**
     * 根据条目和设备类型设置图标是否可用
     */
    private void updateSwitchEnabled(final ViewHolder holdView, final int slotIndex) {
        // Icons are enabled only for slots 1 and 5, and only when deviceCategory is not 1. These
        // are the same slots AuthorMgrActivity opens a schedule for on click.
        switch(slotIndex) {
            case 1:
            case 5:
                if(deviceCategory != 1) {
                    holdView.iconView.setEnabled(true);
                } else {
                    holdView.iconView.setEnabled(false);
                }
                break;
            default:
                holdView.iconView.setEnabled(false);
                break;
        }
    }

    /**
     * The result is 1 or 0 so it can go straight into LoadingSwitch.setState.
     */
    public int getSwitchState(final int slotIndex) {
        return AppUtils.isBitSet(deviceType, slotIndex) ? 1 : 0;
    }

    public void bindItem(final int index, ViewHolder viewHolder, View layout) {

        final int slot = getRealPosition(index);

        // An empty cell becomes INVISIBLE rather than GONE, so it keeps its space and the grid
        // does not shift.
        if(slot != 255) {

            viewHolder.itemContainer.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(getItemResource(slot, 0));
            viewHolder.switchView.setState(getSwitchState(slot));
            viewHolder.iconView.setImageResource(getItemResource(slot, 1));
            updateSwitchEnabled(viewHolder, slot);
            // The listener is set again on every bind, so a recycled cell reports the index it now
            // shows rather than the one it was created for.
            viewHolder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, int checkedState) {
                    switchListener.onSwitchChanged(view, checkedState, index);
                }
            });

        } else {
            viewHolder.itemContainer.setVisibility(View.INVISIBLE);
        }
    }

    public String getPermissionKey(int index) {
        String permKey = null;
        // Each slot has one server key; a position whose slot falls outside 0–6 yields null.
        switch(getRealPosition(index)) {
            case 0:
                permKey = "al";
                break;
            case 1:
                permKey = "rb";
                break;
            case 2:
                permKey = "rotation";
                break;
            case 3:
                permKey = "pb";
                break;
            case 4:
                permKey = "vdownload";
                break;
            case 5:
                permKey = "answering";
                break;
            case 6:
                permKey = "lighting";
                break;
            default:
                break;
        }

        return permKey;
    }

    @Override
    public View createView(final int position, View fillView, ViewGroup parent) {
        // A new view and holder are made only when there is no view to reuse; the holder rides in
        // the view's tag for later binds.
        if(fillView == null) {
            fillView = View.inflate(context, R.layout.item_sharing_authority, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.itemContainer = fillView.findViewById(R.id.item_container);
            viewHolder.iconView = (ImageView) fillView.findViewById(R.id.iv_icon);
            viewHolder.nameText = (TextView) fillView.findViewById(R.id.tv_name);
            viewHolder.switchView = (LoadingSwitch) fillView.findViewById(R.id.item_switch);
            fillView.setTag(viewHolder);
        }
        bindItem(position, (ViewHolder) fillView.getTag(), fillView);
        return fillView;
    }

    @Override
    protected int getSlotCount() {
        // Seven slots, 0–6, the same range getPermissionKey and getItemResource handle.
        return 7;
    }

    @Override
    public Object getItem(final int position) {
        // Cells are addressed by slot through getRealPosition, so no item object is returned.
        return null;
    }

    @Override
    protected int getNoneValue() {
        // 255 is the value bindItem treats as an empty cell.
        return 255;
    }

    /**
     * valType 1 gives the slot's drawable and 0 its label string; any other valType or slot
     * returns 0.
     */
    public int getItemResource(int slot, int valType) {
        int ret = 0;
        switch(slot) {
            case 0: // alarm
                if(valType == 1) {
                    ret = R.drawable.devset_notify;
                } else if(valType == 0) {
                    ret = R.string.txt_setting_item_alarm_push;
                }
                break;

            case 1: // video
                if(valType == 1) {
                    ret = R.drawable.devset_camera;
                }
                else if(valType == 0) {
                    ret = R.string.txt_setting_item_livevideo;
                }
                break;

            case 2: // rotate
                if(valType == 1) {
                    ret = R.drawable.devset_rotation;
                } else  if(valType == 0) {
                    ret = R.string.txt_setting_item_rotation;
                }
                break;

            case 3: // pb
                if(valType == 1) {
                    ret = R.drawable.devset_playback;
                } else if(valType == 0) {
                    ret = R.string.txt_setting_item_playback;
                }
                break;

            case 4: // download
                if(valType == 1) {
                    ret = R.drawable.devset_video_download;
                } else  if(valType == 0) {
                    ret = R.string.txt_setting_item_video_download;
                }
                break;

            case 5: // dbell
                if(valType == 1) {
                    ret = R.drawable.devset_answer;
                } else if(valType == 0) {
                    ret = R.string.txt_setting_item_answer;
                }
                break;

            case 6: // light
                if(valType == 1) {
                    ret = R.drawable.devset_lighting;
                } else if(valType == 0) {
                    ret = R.string.txt_setting_item_light_ctrl;
                }
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Caches one cell's views so bindItem avoids repeated findViewById calls.
     */
    class ViewHolder {
        View itemContainer;
        ImageView iconView;
        TextView nameText;
        LoadingSwitch switchView;
    }
}
