package com.cydedex.ui.friends.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.CommentItem;
import com.cydedex.helper.ContactManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a moment: who wrote it (and to whom it replies) and the text.
 */
public class CommentAdapter extends BaseAdapter {

    private final Context context;
    private List<CommentItem> comments = new ArrayList<>();

    public CommentAdapter(Context context, List<CommentItem> comments) {
        this.context = context;
        setData(comments);
    }

    public void setData(List<CommentItem> comments) {
        this.comments = comments != null ? comments : new ArrayList<CommentItem>();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_moment_comment, null);
        }
        final CommentItem item = comments.get(position);
        final TextView nameView = (TextView) convertView.findViewById(R.id.tv_comment_user);
        final TextView replyView = (TextView) convertView.findViewById(R.id.tv_comment_reply_to);
        ((TextView) convertView.findViewById(R.id.tv_comment_content)).setText(item.content);
        nameView.setTag(item);
        nameView.setText(item.userid);
        replyView.setVisibility(TextUtils.isEmpty(item.reply_userid) ? View.GONE : View.VISIBLE);
        ContactManager.getInstance().getContact(item.userid, new ContactManager.ContactListener() {
            @Override
            public void onResult(ContactInfo contact) {
                // The row may have been reused for another comment meanwhile.
                if (contact != null && nameView.getTag() == item) {
                    nameView.setText(contact.showName());
                }
            }
        });
        if (!TextUtils.isEmpty(item.reply_userid)) {
            replyView.setText(context.getString(R.string.reply_to, item.reply_userid));
            ContactManager.getInstance().getContact(item.reply_userid, new ContactManager.ContactListener() {
                @Override
                public void onResult(ContactInfo contact) {
                    if (contact != null && nameView.getTag() == item) {
                        replyView.setText(context.getString(R.string.reply_to, contact.showName()));
                    }
                }
            });
        }
        return convertView;
    }
}
