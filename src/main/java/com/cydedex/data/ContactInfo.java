package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.JsonBean;
import com.cydedex.support.util.AppUtil;

/**
 * Public profile of another user (a friend, the owner of a shared device).
 */
public class ContactInfo extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String user_id;
    public String nickname;
    public String email;
    public String photoid;
    public int gender;
    public String about;

    /** The nickname, else the email, else the text for a user without a public name. */
    public String showName() {
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        return AppUtil.getStringRes(R.string.txt_public_name);
    }
}
