/*
 * Holds the callback interfaces used for moment loads and deletes; each one receives the result
 * code first.
 */
package com.cydedex.callback;

import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;

import java.util.List;

/** Answers of MomentManager's moment loads and deletes. */
public class MomentCallbacks {

    public interface MomentCallback {
        void onResult(int result, MomentItem moment);
    }

    public interface CommentsCallback {
        /**
         * Comments and likes arrive as two separate lists.
         */
        void onResult(int result, List<CommentItem> comments, List<CommentItem> likes);
    }

    public interface DeleteCallback {
        void onResult(int result);
    }
}
