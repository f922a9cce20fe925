package com.cydedex.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.fragment.BaseFragmentActivity;

/**
 * <p>Hosts the fragment class named by the "extra_fragment" extra; the other extras become its
 * arguments. Back goes first to the page in front.</p>
 */
public class StandardActivity extends BaseFragmentActivity {

    /**
     * Opens a page by class: an Activity is started as it is, a Fragment in a StandardActivity.
     */
    public static void start(Context context, Class<?> clazz) {
        Intent intent;
        if (Activity.class.isAssignableFrom(clazz)) {
            intent = new Intent(context, clazz);
        } else {
            intent = new Intent(context, StandardActivity.class);
            intent.putExtra("extra_fragment", clazz);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Fragment front = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (front instanceof BaseFragment && front.isVisible() && ((BaseFragment) front).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
