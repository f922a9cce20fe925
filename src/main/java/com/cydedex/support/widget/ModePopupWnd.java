/*
 * Builds a full-width popup with one 48dp row per ModeInfo, the selected mode ticked and blue, and
 * show() drops it below the anchor view. A row tap first dismisses the popup, then onModeClicked
 * chooses the action: the entry of type 1001 opens SceneModeActivity with request code 4 through
 * the fragment, the already selected mode does nothing, and any other mode is passed to
 * LoginManager2.updateModeAndSchedule. A failed result shows a toast with its error text. The
 * popup is focusable and an outside touch closes it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydedex.config.ResultUtils;
import com.cydedex.data.ModeInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.scene.SceneModeActivity;

import java.util.List;

/**
 * The scene mode list dropped below the home title bar, the current mode ticked. Choosing another
 * mode switches the account to it (the home page reloads its modes once the stored current mode
 * changes); the entry of type 1001 opens the scene mode settings for the fragment's result 4.
 */
public class ModePopupWnd {

    private static final int MODE_SETTINGS = 1001;

    private final Context context;
    private final View anchor;
    private final Fragment fragment;
    private final PopupWindow popup;

    public ModePopupWnd(Context context, View anchor, List<ModeInfo> modes, Fragment fragment) {
        this.context = context;
        this.anchor = anchor;
        this.fragment = fragment;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        for (final ModeInfo mode : modes) {
            TextView item = new TextView(context);
            // The list is fixed at construction, so ticks and colours show the selection as it was
            // when the popup was built.
            item.setText(mode.isSelect ? "\u2713 " + mode.mode_name : mode.mode_name);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setTextColor(mode.isSelect ? 0xFF2196F3 : Color.DKGRAY);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(pad, 0, pad, 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    onModeClicked(mode);
                }
            });
            content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        }
        // The last argument makes the popup focusable, so it takes key events such as back while
        // shown.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A background drawable is set together with outside-touchable so a touch outside
        // dismisses the popup.
        popup.setOutsideTouchable(true);
    }

    private void onModeClicked(ModeInfo mode) {
        // The settings entry is checked before isSelect, so it opens the settings even if it is
        // marked selected.
        if (mode.mode_type == MODE_SETTINGS) {
            SceneModeActivity.startSceneModeForResult(fragment, context, 4);
            return;
        }
        // Choosing the mode that is already ticked sends no request.
        if (mode.isSelect) {
            return;
        }
        LoginManager2.updateModeAndSchedule(mode.mode_type, -1, new LoginManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                // Only failures are reported here; on success nothing in this class changes the
                // rows.
                if (!ResultUtils.isSuccess(result)) {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    public void show() {
        popup.showAsDropDown(anchor);
    }
}
