/*
 * Binds one comment row: the comment text, the writer's name and, for a reply, a "reply to" line.
 * Both names first show the raw user id. Each is replaced by the contact's display name when
 * ContactManager returns a contact. A result is applied only if the row's name view is still
 * tagged with the same comment, since a reused row may by then show another one.
 */
package com.cydedex.ui.friends.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.CommentItem;
import com.cydedex.helper.ContactManager;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

/**
 * The comments of a moment: who wrote it (and to whom it replies) and the text.
 */
public class CommentAdapter extends BaseAdapter2<CommentItem> {

    public CommentAdapter(Context context, List<CommentItem> comments) {
        super(context, comments, R.layout.item_moment_comment);
    }

    public void setData(List<CommentItem> comments) {
        setItems(comments);
    }

    @Override
    public void bindView(ViewHolder holder, final CommentItem item, CommentItem before) {
        final TextView nameView = (TextView) holder.getView(R.id.tv_comment_user);
        final TextView replyView = (TextView) holder.getView(R.id.tv_comment_reply_to);
        holder.setText(R.id.tv_comment_content, item.content);
        // The tag is what both contact callbacks compare against, including the one that writes
        // the reply line.
        nameView.setTag(item);
        nameView.setText(item.userid);
        // Set both ways on every bind because a reused row may still show the reply line of an
        // earlier comment.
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
            // The raw reply user id is shown until the contact lookup supplies a display name.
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
    }
}
