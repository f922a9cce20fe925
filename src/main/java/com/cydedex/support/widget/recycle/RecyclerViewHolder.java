/*
 * Holds one row view and caches each child looked up by id, so repeated binds of a recycled row
 * skip findViewById. The setters return the holder so calls can be chained. Image paths go through
 * UrlUtil.buildImageUrl, then either straight into a Fresco SimpleDraweeView or, for any other
 * ImageView, through an asynchronous load guarded by the view's tag.
 */
package com.cydedex.support.widget.recycle;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.support.util.UrlUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;

/** A row of BaseRecyclerView, finding its child views by id once. */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        // A lookup that finds nothing stores null, which this check treats as not cached, so that
        // id is searched again on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked here. A view of the wrong type fails with ClassCastException where
        // the caller assigns the result.
        return (T) view;
    }

    public RecyclerViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /** Loads a stored file's picture (a path the storage server serves) into an image view. */
    public RecyclerViewHolder setImageUrl(int viewId, String url) {
        // The id must name an ImageView, or the assignment throws.
        final ImageView view = getView(viewId);
        final String imageUrl = UrlUtil.buildImageUrl(url);
        if (view instanceof SimpleDraweeView) {
            ImageLoader.setViewImage(imageUrl, (SimpleDraweeView) view);
        } else {
            // The tag records the last URL this view asked for, and the load callback compares
            // against it.
            view.setTag(imageUrl);
            ImageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // A recycled row may have been given another picture meanwhile.
                    if (imageUrl.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }
        return this;
    }
}
