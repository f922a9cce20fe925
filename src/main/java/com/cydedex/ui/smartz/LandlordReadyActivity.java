package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

/**
 * Last sign-up step for a landlord or property manager (chosen in ChooseRoleActivity): the account
 * is ready, and the devices added can be shared with the tenants. Next opens the home page.
 */
public class LandlordReadyActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_k);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandlordReadyActivity.this, SmartzHomeActivity.class);
                // The sign-up screens left in the task are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
