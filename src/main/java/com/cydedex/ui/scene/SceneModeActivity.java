/*
 * Opens a StandardActivity for a result, naming SceneModeSetFragment in "extra_fragment" as the
 * page to show. The class object travels as a Serializable extra.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.ui.activity.StandardActivity;

/**
 * The scene-mode list of the account (SceneModeSetFragment).
 */
public class SceneModeActivity extends StandardActivity {

    public static void startSceneModeForResult(Fragment fragment, Context context, int requestCode) {
        Intent intent = new Intent(context, SceneModeActivity.class);
        intent.putExtra("extra_fragment", SceneModeSetFragment.class);
        fragment.startActivityForResult(intent, requestCode);
    }
}
