/*
 * Shows a DialogFragment whose dialog, built in code, is a column of buttons pinned to the bottom
 * of the window. The Builder collects titles, the outside-touch flag and a listener, puts the
 * first two and the flag into the arguments Bundle, and shows a new fragment; onCreateDialog reads
 * them back to make the buttons. The isCancel flag links clicks to the single onDismiss callback:
 * it starts true, and only another button sets it false before dismissing.
 */
package com.cydedex.support.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A sheet of buttons at the bottom of the screen: the other buttons in the order given, then the
 * cancel button. A tap on another button reports its index and closes the sheet; the cancel
 * button, the back key and (if allowed) a touch outside close it as cancelled.
 */
public class ActionListSheet extends DialogFragment {

    public interface ActionSheetListener {
        void onDismiss(boolean isCancel);

        void onOtherButtonClick(int index);
    }

    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_CANCEL_OUTSIDE = "cancelable_outside";

    private ActionSheetListener listener;
    /**
     * The back key, an outside touch and the cancel button all leave this true, so each of them is
     * reported to onDismiss as a cancel.
     */
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();
        float density = context.getResources().getDisplayMetrics().density;
        // 8 dp in pixels, used as the panel padding and as the gap above the cancel button; e.g.
        // 16 px at density 2.
        int pad = (int) (8 * density);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);

        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        // Without other titles the sheet holds only the cancel button.
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                final int index = i;
                TextView button = createButton(context, titles[i], 0xFF2196F3);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before dismiss so that onDismiss reports false for this close.
                        isCancel = false;
                        dismiss();
                        if (listener != null) {
                            listener.onOtherButtonClick(index);
                        }
                    }
                });
                // A 1 px top margin leaves a thin gap between buttons, compared with the 8 dp gap
                // before cancel.
                panel.addView(button, buttonParams(1, density));
            }
        }
        TextView cancel = createButton(context, args.getString(ARG_CANCEL_TITLE), Color.GRAY);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancel = true;
                dismiss();
            }
        });
        panel.addView(cancel, buttonParams(pad, density));

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        // Defaults to true when the key is absent.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCEL_OUTSIDE, true));
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background, bottom gravity and full width make the white
            // buttons appear to rise from the screen's bottom edge with no dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static TextView createButton(Context context, String title, int color) {
        TextView button = new TextView(context);
        button.setText(title);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        return button;
    }

    private static LinearLayout.LayoutParams buttonParams(int topMargin, float density) {
        // Every button is 48 dp tall, e.g. 96 px at density 2.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density));
        lp.topMargin = topMargin;
        return lp;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs for every close, whatever caused it, and hands the flag to the listener.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(isCancel);
        }
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelTitle;
        private String[] otherTitles;
        private boolean cancelableOnTouchOutside = true;
        private ActionSheetListener listener;

        Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            // The platform's own cancel string is the default title.
            this.cancelTitle = context.getString(android.R.string.cancel);
        }

        public Builder setCancelButtonTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionListSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, cancelTitle);
            args.putStringArray(ARG_OTHER_TITLES, otherTitles);
            args.putBoolean(ARG_CANCEL_OUTSIDE, cancelableOnTouchOutside);
            ActionListSheet sheet = new ActionListSheet();
            sheet.setArguments(args);
            // The listener is set on the instance rather than in the arguments, which hold only
            // the titles and the outside-touch flag.
            sheet.listener = listener;
            // Shown under the tag ActionListSheet; the returned sheet can be dismissed by the
            // caller.
            sheet.show(fragmentManager, "ActionListSheet");
            return sheet;
        }
    }
}
