package com.cydedex.ui.friends.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.helper.ContactManager;
import com.cydedex.support.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the users who liked a moment.
 */
public class LikeAdapter extends BaseAdapter {

    private final Context context;
    private List<CommentItem> likes = new ArrayList<>();

    public LikeAdapter(Context context, List<CommentItem> likes) {
        this.context = context;
        setData(likes);
    }

    public void setData(List<CommentItem> likes) {
        this.likes = likes != null ? likes : new ArrayList<CommentItem>();
    }

    @Override
    public int getCount() {
        return likes.size();
    }

    @Override
    public Object getItem(int position) {
        return likes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_moment_like, null);
        }
        final CommentItem item = likes.get(position);
        final SimpleDraweeView photo = (SimpleDraweeView) convertView.findViewById(R.id.iv_like_user_photo);
        photo.setTag(item);
        photo.setImageResource(R.drawable.default_user_photo);
        ContactManager.getInstance().getContact(item.userid, new ContactManager.ContactListener() {
            @Override
            public void onResult(ContactInfo contact) {
                if (contact != null && photo.getTag() == item && !TextUtils.isEmpty(contact.photoid)) {
                    ImageLoader.setViewImage(UrlUtil.buildImageUrl(contact.photoid), photo);
                }
            }
        });
        return convertView;
    }
}
