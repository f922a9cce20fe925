/*
 * Shows a name field and, when Save in the title bar is pressed, sends the trimmed name to
 * LoginManager2.addSceneMode behind a loading dialog. On success it builds a ModeInfo from the
 * typed name and the mode_type in the reply, returns it with RESULT_OK and finishes. On a failed
 * reply, or when the request is not sent, it shows an error and stays open so the user can try
 * again.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ModeInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.InputEditTextView;

import org.json.JSONObject;

/**
 * Names a new scene mode and creates it on the server (/mode/user_mode_add). The new mode goes
 * back to the caller as "extra_data_add_mode_info".
 */
public class CreateNewModeActivity extends BaseActivity {

    private InputEditTextView nameInput;

    /**
     * The result is delivered to the given fragment's onActivityResult under requestCode.
     */
    public static void start(Fragment fragment, Context context, int requestCode) {
        fragment.startActivityForResult(new Intent(context, CreateNewModeActivity.class), requestCode);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_create_new_mode);
        setTitle(R.string.txt_create_new_mode);
        setRightText(R.string.save);
        nameInput = (InputEditTextView) findViewById(R.id.et_mode_name);
    }

    /** The title bar's right button: Save. */
    @Override
    protected void refreshSelection() {
        final String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.txt_create_new_mode_empty_name);
            return;
        }
        // Closed on every path: in the reply callback, or just below when the request is not sent.
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        boolean sent = LoginManager2.addSceneMode(name, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(code)) {
                    // The new mode's type comes in "data", or at the top level of the reply.
                    JSONObject data = json.optJSONObject("data");
                    ModeInfo info = new ModeInfo();
                    // Falls back to -1 when neither object holds mode_type.
                    info.mode_type = (data != null ? data : json).optInt("mode_type", -1);
                    info.mode_name = name;
                    Intent result = new Intent();
                    // The cast selects the Parcelable overload of putExtra.
                    result.putExtra("extra_data_add_mode_info", (Parcelable) info);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    showToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
        // When addSceneMode reports false, the dialog is closed here and the error for code -1 is
        // shown.
        if (!sent) {
            loadingDialog.dismiss();
            showToast(ResultUtils.getErrorMessage(-1));
        }
    }
}
