/*
 * A profile page that reads everything from LoginManager2 in bindUserInfo, which runs in onResume,
 * so a change made on an edit page shows when the user comes back. Four rows (nickname, gender,
 * description and contact email) get this activity as click listener, and each opens
 * StandardActivity with its fragment class; the account row and the photo don't react to taps.
 * When no user info is loaded the page closes itself.
 */
package com.cydedex.ui.settings.userinfos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;

/**
 * The signed-in user's profile: picture, account, nickname, gender, description and contact
 * email. Each editable row opens its edit page; the rows are filled again when the user comes
 * back.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView photoView;
    private TextTextItemView accountItem;
    private TextTextItemView nicknameItem;
    private TextTextItemView genderItem;
    private TextTextItemView descriptionItem;
    private TextTextItemView contactEmailItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_user_info);
        setContentView(R.layout.activity_user_info);
        photoView = (SimpleDraweeView) findViewById(R.id.iv_user_photo);
        accountItem = (TextTextItemView) findViewById(R.id.item_user_account);
        nicknameItem = (TextTextItemView) findViewById(R.id.item_user_nickname);
        genderItem = (TextTextItemView) findViewById(R.id.item_user_gender);
        descriptionItem = (TextTextItemView) findViewById(R.id.item_user_description);
        contactEmailItem = (TextTextItemView) findViewById(R.id.item_user_contact_email);
        nicknameItem.setOnClickListener(this);
        genderItem.setOnClickListener(this);
        descriptionItem.setOnClickListener(this);
        contactEmailItem.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first display, so initViewsAndEvents needs no bind of its own.
        bindUserInfo();
    }

    private void bindUserInfo() {
        UserInfo user = LoginManager2.getUserInfo();
        if (user == null) {
            // With no user info there is nothing to show, so the page closes instead of showing
            // blank rows.
            finish();
            return;
        }
        // Without a photoid the view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(user.photoid)) {
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(user.photoid), photoView);
        }
        String account = LoginManager2.getLoginEmail();
        // The login email is preferred; an account with no login email shows its phone number
        // instead.
        accountItem.setValueText(!TextUtils.isEmpty(account) ? account : LoginManager2.getPhoneNumber());
        // Null fields are shown as empty text.
        nicknameItem.setValueText(user.nickname != null ? user.nickname : "");
        // genderText maps the code to a string resource: 2 gives female, while 0 or 5 give the
        // not-told text.
        genderItem.setValueText(getString(genderText(user.gender)));
        descriptionItem.setValueText(user.about != null ? user.about : "");
        String contactEmail = LoginManager2.getContactEmail();
        contactEmailItem.setValueText(contactEmail != null ? contactEmail : "");
    }

    /** 1 male, 2 female, anything else not told. */
    private static int genderText(int gender) {
        if (gender == 1) {
            return R.string.txt_gender_male;
        } else if (gender == 2) {
            return R.string.txt_gender_female;
        }
        return R.string.txt_gender_secrecy;
    }

    @Override
    public void onClick(View v) {
        Class<?> page;
        int id = v.getId();
        if (id == R.id.item_user_nickname) {
            page = NicknameFragment.class;
        } else if (id == R.id.item_user_gender) {
            page = GenderFragment.class;
        } else if (id == R.id.item_user_description) {
            page = DescriptionFragment.class;
        } else {
            // Only the four rows above get this listener, so the remaining case is the contact
            // email row.
            page = UpdateContactEmailFragment.class;
        }
        Intent intent = new Intent(this, StandardActivity.class);
        // A Class object is Serializable, so the fragment class itself travels in the extra.
        intent.putExtra("extra_fragment", page);
        startActivity(intent);
    }
}
