package com.cydedex.data;

import com.cydedex.data.base.JsonBean;

/**
 * A comment on a moment, or a like (a like is kept as a comment item of type TYPE_LIKE).
 */
public class CommentItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_COMMENT = 0;
    public static final int TYPE_LIKE = 1;

    public String commentid;
    public String momentid;
    public String userid;
    /** User the comment answers, if any. */
    public String reply_userid;
    public String content;
    public int type;
    /** Milliseconds since 1970. */
    public long create_time;
}
