/*
 * Binds one liker's photo: each row starts with the default picture. It switches to the contact's
 * photo, turned into an image url, once ContactManager returns the contact, if the row still
 * belongs to the same like.
 */
package com.cydedex.ui.friends.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.helper.ContactManager;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

/**
 * The pictures of the users who liked a moment.
 */
public class LikeAdapter extends BaseAdapter2<CommentItem> {

    public LikeAdapter(Context context, List<CommentItem> likes) {
        super(context, likes, R.layout.item_moment_like);
    }

    public void setData(List<CommentItem> likes) {
        setItems(likes);
    }

    @Override
    public void bindView(ViewHolder holder, final CommentItem item, CommentItem before) {
        final SimpleDraweeView photo = (SimpleDraweeView) holder.getView(R.id.iv_like_user_photo);
        photo.setTag(item);
        // Reset before the lookup so a reused row doesn't keep the previous liker's photo while
        // waiting, or when no photo exists.
        photo.setImageResource(R.drawable.default_user_photo);
        ContactManager.getInstance().getContact(item.userid, new ContactManager.ContactListener() {
            @Override
            public void onResult(ContactInfo contact) {
                // A contact without a photoid keeps the default picture.
                if (contact != null && photo.getTag() == item && !TextUtils.isEmpty(contact.photoid)) {
                    ImageLoader.setViewImage(UrlUtil.buildImageUrl(contact.photoid), photo);
                }
            }
        });
    }
}
