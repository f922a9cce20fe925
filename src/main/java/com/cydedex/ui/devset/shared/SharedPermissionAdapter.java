/*
 * Draws the permission grid of a shared device on top of GridRowAdapter, which takes the flags and
 * count and maps each grid position to a permission bit through getRealPosition. This class
 * supplies nine slots, the padding value 255 and, for each bit, an icon and a label. createView
 * shows that icon and label, or hides the cell when the position is padding.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.devicesetting.GridRowAdapter;

/**
 * The grid of what the owner of a shared device lets this user do. The mask bits are the ones
 * SharedDeviceFragment sets: 0 live video, 1 rotation, 2 playback, 3 download, 4 answering,
 * 5 lighting, 6 temperature, 7 humidity, 8 bluetooth.
 */
public class SharedPermissionAdapter extends GridRowAdapter {

    public SharedPermissionAdapter(Context context, int permissionFlags, int permissionCount) {
        super(context, permissionFlags, permissionCount);
    }

    /**
     * The permission bit shown at the position, or 255 for a padding cell.
     */
    public int getPermissionType(int position) {
        // Lets a click handler tell which permission a cell stands for without knowing where the
        // padding falls.
        return getRealPosition(position);
    }

    @Override
    protected int getNoneValue() {
        // Marks padding cells; 255 lies outside the bits 0 to 8, so it never collides with a real
        // permission.
        return 255;
    }

    @Override
    protected int getSlotCount() {
        // Nine bits, 0 to 8, matching the cases in getIcon and getName.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        // Cells carry no item object; callers use getPermissionType instead.
        return null;
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_shared_permission, null);
        }
        int slot = getRealPosition(position);
        if (slot == 255) {
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        }
        // A recycled view may have been hidden as a padding cell, so visibility is set back here.
        convertView.setVisibility(View.VISIBLE);
        ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(getIcon(slot));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(getName(slot));
        return convertView;
    }

    /**
     * Bits 0 to 7 have their own cases and bit 8 takes the default; padding never reaches here
     * because createView returns first.
     */
    private int getIcon(int slot) {
        switch (slot) {
            case 0:
                return R.drawable.devset_camera;
            case 1:
                return R.drawable.devset_rotation;
            case 2:
                return R.drawable.devset_playback;
            case 3:
                return R.drawable.devset_video_download;
            case 4:
                return R.drawable.devset_answer;
            case 5:
                return R.drawable.devset_lighting;
            case 6:
                return R.drawable.devset_temper_new;
            case 7:
                return R.drawable.devset_humidity_new;
            default:
                return R.drawable.devset_bluetooth_new;
        }
    }

    private int getName(int slot) {
        switch (slot) {
            case 0:
                return R.string.txt_setting_item_livevideo;
            case 1:
                return R.string.txt_setting_item_rotation;
            case 2:
                return R.string.txt_setting_item_playback;
            case 3:
                return R.string.txt_setting_item_video_download;
            case 4:
                return R.string.txt_setting_item_answer;
            case 5:
                return R.string.txt_setting_item_light_ctrl;
            case 6:
                return R.string.txt_setting_item_temperature;
            case 7:
                return R.string.txt_setting_item_humid;
            default:
                return R.string.txt_setting_item_bluetooth;
        }
    }
}
