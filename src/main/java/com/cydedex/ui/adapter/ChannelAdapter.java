/*
 * updateGroup flattens one DeviceItem into two lists of equal length: the device whose preview is
 * shown for each cell, and the cell's label. RecyclerView then asks for cells, which are built in
 * code with an image above a one-line name. onBindViewHolder loads the preview through
 * ImageDisplayManager, passing the position as the channel index. Taps go to the listener set with
 * setChannelSelectListener.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.ImageDisplayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the channels of a group (its member devices) or of an NVR/hub (its passive devices):
 * preview image and name. A tap reports the channel index.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

    public interface ChannelSelectListener {
        void onChannelSelected(View view, int channel);
    }

    private final Context context;
    /**
     * Entry i of channels and entry i of names describe channel i. The two lists are always
     * cleared and filled together.
     */
    private final List<DeviceItem> channels = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ChannelSelectListener listener;

    public ChannelAdapter(Context context, DeviceItem device) {
        this.context = context;
        updateGroup(device);
    }

    /**
     * Rebuilds the channel list from the device.
     */
    public void updateGroup(DeviceItem device) {
        channels.clear();
        names.clear();
        if (device != null) {
            // A group whose member list is null does not take this branch; it is handled by the
            // passive-device or single-device branch below.
            if (device.isGroup() && device.devices != null) {
                for (DeviceItem member : device.devices) {
                    channels.add(member);
                    names.add(member.device_name);
                }
            } else if (device.passive_device != null && !device.passive_device.isEmpty()) {
                for (AccessItem access : device.passive_device) {
                    // Each passive device adds the parent device itself, so all cells share one
                    // device and differ only by name and position. For example, a hub with 3
                    // passive devices gives 3 channels, all pointing at the hub.
                    channels.add(device);
                    names.add(access.device_name);
                }
            } else {
                // A plain device is one channel. A null device leaves both lists empty.
                channels.add(device);
                names.add(device.device_name);
            }
        }
        notifyDataSetChanged();
    }

    public void setChannelSelectListener(ChannelSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // The padding is 4 dp converted to pixels; at density 2.0 that is 8 px.
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is 90 dp high; at density 3.0 that is 270 px.
        item.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (90 * context.getResources().getDisplayMetrics().density)));
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        item.addView(name);
        return new ChannelHolder(item, image, name);
    }

    @Override
    public void onBindViewHolder(final ChannelHolder holder, int position) {
        holder.name.setText(names.get(position));
        // The position is passed as the channel index, so the image manager can choose that
        // channel's preview for a shared device.
        ImageDisplayManager.getInstance().displayImage(holder.image, channels.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (listener != null) {
                    // The position is read when the tap happens, not when the cell was bound, so
                    // it stays right after the list changes. It is RecyclerView.NO_POSITION (-1)
                    // while the holder has no position.
                    listener.onChannelSelected(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ChannelHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ChannelHolder(View itemView, ImageView image, TextView name) {
            super(itemView);
            this.image = image;
            this.name = name;
        }
    }
}
