package com.cydedex.data;

import android.content.Context;
import android.text.format.DateUtils;

import com.cydedex.data.base.JsonBean;
import com.cydedex.helper.LoginManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of a user (text and pictures) with its comments and likes.
 */
public class MomentItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String momentid;
    public String userid;
    public String describe;
    /** Ids of the pictures. */
    public List<String> resourceid;
    /** Milliseconds since 1970. */
    public long create_time;
    public int comment_count;
    public List<CommentItem> comment;
    public List<CommentItem> like;

    /** Adds a like to the likes, anything else to the comments. */
    public void addComment(CommentItem item) {
        if (item == null) {
            return;
        }
        if (item.type == CommentItem.TYPE_LIKE) {
            if (like == null) {
                like = new ArrayList<CommentItem>();
            }
            like.add(item);
        } else {
            if (comment == null) {
                comment = new ArrayList<CommentItem>();
            }
            comment.add(item);
            comment_count++;
        }
    }

    public void delComment(CommentItem item) {
        if (item == null) {
            return;
        }
        if (like != null) {
            like.remove(item);
        }
        if (comment != null && comment.remove(item)) {
            comment_count--;
        }
    }

    /** The like of the signed-in user, or null. */
    public CommentItem myLikeComment() {
        String me = LoginManager2.getUserId();
        if (like == null || me == null) {
            return null;
        }
        for (CommentItem item : like) {
            if (me.equals(item.userid)) {
                return item;
            }
        }
        return null;
    }

    public boolean isLiked() {
        return myLikeComment() != null;
    }

    /** How long ago it was posted, e.g. "5 minutes ago". */
    public String showTime(Context context) {
        return DateUtils.getRelativeTimeSpanString(create_time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
