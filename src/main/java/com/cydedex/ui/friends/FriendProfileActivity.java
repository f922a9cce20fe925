/*
 * Shows another user's profile from a ContactInfo passed as a serializable extra, and finishes at
 * once when none was passed. The photo loads only when photoid is non-empty, through a URL built
 * by UrlUtil; missing email or about text shows as empty.
 */
package com.cydedex.ui.friends;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.UrlUtil;

/**
 * The public profile of another user ("extra_contact_info"): picture, name, gender, email and
 * what they wrote about themselves.
 */
public class FriendProfileActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.title_people_friend_profile);
        setContentView(R.layout.activity_friend_profile);
        ContactInfo contact = (ContactInfo) getSerializeFromExtra("extra_contact_info");
        if (contact == null) {
            // finish does not end this method, so the return keeps the null contact from being
            // read.
            finish();
            return;
        }
        if (!TextUtils.isEmpty(contact.photoid)) {
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(contact.photoid), (SimpleDraweeView) findViewById(R.id.iv_user_photo));
        }
        ((TextView) findViewById(R.id.tv_user_name)).setText(contact.showName());
        ((TextView) findViewById(R.id.tv_user_email)).setText(contact.email != null ? contact.email : "");
        ((TextView) findViewById(R.id.tv_what_up)).setText(contact.about != null ? contact.about : "");
        ImageView genderIcon = (ImageView) findViewById(R.id.iv_user_gender);
        // A gender of 1 shows the male icon, 2 the female icon, and any other value, such as 0,
        // shows no icon.
        if (contact.gender == 1) {
            genderIcon.setImageResource(R.drawable.icon_gender_male);
        } else if (contact.gender == 2) {
            genderIcon.setImageResource(R.drawable.icon_gender_female);
        } else {
            genderIcon.setImageDrawable(null);
        }
    }
}
