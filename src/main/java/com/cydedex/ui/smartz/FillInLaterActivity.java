package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

/**
 * Reached when the personal info step is skipped. It says the details can be filled in later and
 * goes on to SubmitProfileActivity, which sends whatever SmartzState holds; back returns to
 * PersonalInfoActivity.
 */
public class FillInLaterActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_d);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                startActivity(new Intent(this, SubmitProfileActivity.class));
                break;
            case R.id.mIv_back:
                finish();
                break;
        }
    }
}
