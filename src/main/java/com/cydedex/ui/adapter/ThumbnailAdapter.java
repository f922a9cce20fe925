/*
 * setData sets the slot labels and drops any frames, then addFrame fills the slots in the order
 * frames arrive. Frame i belongs to slot i. setCutRange stores a half-open index range that
 * onBindViewHolder applies as transparency. Each slot is built in code, with an image filling it
 * and its time label at the bottom start.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.ui.media.thumbnail.VideoEditInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of video frames under the video editor, one slot of the given width per label (the
 * slot's time), filled in order as frames arrive. Slots inside the cut range are dimmed.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    private final Context context;
    private final int itemWidth;
    private final List<String> labels = new ArrayList<>();
    /**
     * The frames are indexed by arrival. More frames than labels may be stored, but the extra ones
     * are never shown.
     */
    private final List<VideoEditInfo> frames = new ArrayList<>();
    /**
     * With -1 to -1 the range is empty, so nothing is dimmed.
     */
    private int cutStart = -1;
    private int cutEnd = -1;

    public ThumbnailAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public void setData(List<String> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
        // Frames from an earlier label set are dropped, so the new slots start empty.
        frames.clear();
        notifyDataSetChanged();
    }

    /** The next frame, shown in the next empty slot. */
    public void addFrame(VideoEditInfo frame) {
        frames.add(frame);
        // Only a frame that has a slot triggers a redraw: with 10 labels, an 11th frame is stored
        // but shows nowhere.
        if (frames.size() <= labels.size()) {
            notifyItemChanged(frames.size() - 1);
        }
    }

    /** Dims the slots from start up to (not including) end. */
    public void setCutRange(int start, int end) {
        cutStart = start;
        cutEnd = end;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout slot = new FrameLayout(context);
        // Every slot is exactly itemWidth pixels wide and as tall as the strip.
        slot.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        slot.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView time = new TextView(context);
        time.setTextColor(Color.WHITE);
        time.setTextSize(10);
        slot.addView(time, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        return new Holder(slot, image, time);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.time.setText(labels.get(position));
        // A slot whose frame has not arrived yet is cleared, so a recycled view does not keep
        // another slot's picture.
        VideoEditInfo frame = position < frames.size() ? frames.get(position) : null;
        if (frame != null && frame.path != null) {
            // The bitmap is decoded from the file again on every bind; nothing is cached.
            holder.image.setImageBitmap(BitmapFactory.decodeFile(frame.path));
        } else {
            holder.image.setImageDrawable(null);
        }
        // The alpha is set on every bind, so recycled slots are reset. For example, a range of 2
        // to 5 dims slots 2, 3 and 4 to 0.3.
        holder.itemView.setAlpha(position >= cutStart && position < cutEnd ? 0.3f : 1f);
    }

    @Override
    public int getItemCount() {
        // The count comes from the labels, not the frames, so empty slots exist before their
        // frames arrive.
        return labels.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView time;

        Holder(FrameLayout itemView, ImageView image, TextView time) {
            super(itemView);
            this.image = image;
            this.time = time;
        }
    }
}
