package com.cydedex.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.Splash;

/**
 * <p>Entry from a notification action: hands the push ("alarm_info") to the main screen, which
 * opens what the push is about (live view for type 33). Without a signed-in user it opens the
 * start screen instead. Shows nothing itself.</p>
 */
public class InformationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forward(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forward(intent);
    }

    private void forward(Intent intent) {
        Intent next;
        if (LoginManager2.isLoggedIn()) {
            next = new Intent(this, MainActivity.class);
            next.putExtra("alarm_info", intent.getSerializableExtra("alarm_info"));
            // An open main screen gets the push through onNewIntent.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            next = new Intent(this, Splash.class);
        }
        startActivity(next);
        finish();
    }
}
