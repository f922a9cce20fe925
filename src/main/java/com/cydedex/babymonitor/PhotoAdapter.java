/*
 * Feeds a RecyclerView with a flat list of PhotoItem rows, where type 0 is a date header and type
 * 1 is a file thumbnail with a checkbox. getItemViewType returns the item's data type and
 * onCreateViewHolder picks the holder from it. onBindViewHolder then loads the file with Glide or
 * formats the header date through DateFormatUtil. Tapping a photo flips that item's selection and
 * rebinds just that row.
 */
package com.cydedex.babymonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * setPhotos stores the caller's list itself, so later changes the caller makes to that list
     * show up here without a notify call.
     */
    private List<PhotoItem> photos = new ArrayList<>();
    private Context context;

    public PhotoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type equals dataType, so the 0 and 1 checked in onCreateViewHolder must match
        // PhotoItem's values.
        return photos.get(position).getDataType();
    }

    public void setPhotos(List<PhotoItem> photos) {
        // A null argument is ignored and the previous list stays in place.
        if (photos != null) {
            this.photos = photos;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        PhotoItem photoItem = photos.get(position);

        if (photoItem == null)
            return;
        // Photo rows load the file and show the selection state. Header rows, in the else branch,
        // show the item's time through DateFormatUtil as yyyy-MM-dd, which treats that time as
        // seconds.
        if (holder instanceof PhotoViewHolder) {
            Uri uri =Uri.parse("file://" + photoItem.getPath());
            Glide.with(context).load(uri).into(((PhotoViewHolder) holder).photo);
            ((PhotoViewHolder) holder).checkBox.setChecked(photos.get(position).isSelect());

            ((PhotoViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("aaa","点击位置   "+position);
                    // position was captured when the row was bound, so the click toggles the item
                    // that sat there at that moment.
                    photos.get(position).revertSelect();
                    // Rebinds only this row, which updates its checkbox from the flipped flag.
                    notifyItemChanged(position);
                }
            });

        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(DateFormatUtil.formatTime(photoItem.getTime() + "" , "yyyy-MM-dd"));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_babymonitor_head, null));
        } else if (viewType == 1) {
            return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_babymonitor_photo, null));
        } else {
          // Any view type other than 0 or 1 yields no holder.
          return null;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // Reads tv_title from the header layout.
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView photo;
        private CheckBox checkBox;
        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Reads the image and checkbox ids from the photo layout.
            photo = itemView.findViewById(R.id.iv_photo);
            checkBox = itemView.findViewById(R.id.mCheckBox);
        }
    }
}
