/*
 * Builds, shows and returns the app's Android dialogs: alert and message dialogs, a loading
 * spinner, a download progress bar, a one-line text prompt, a device-share invite and device
 * upgrade prompts. Most message and confirm overloads only fill in defaults and feed into
 * showAlertDialog, either directly or through showDialogWithButtonRes and showResAlertDialog,
 * which turn positive string resource ids into text and treat 0 as "leave this part out".
 * showAlertDialog skips empty parts, runs one shared click listener before dismissing, shows the
 * dialog only while the Activity is not finishing, then restyles its buttons. The other builders
 * inflate their own layouts and show the dialog right away, so callers keep the returned Dialog
 * only to dismiss it.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.ContactManager;

/**
 * Stateless static helpers; each call builds a fresh dialog from its arguments and shares nothing
 * with other calls.
 */
public class DialogUtils {
    /**
     * Title and message are literal text while button labels are resource ids, and an id of 0 or
     * less drops that button; for example negativeRes 0 with positiveRes R.string.ok gives a
     * single positive button.
     */
    public static Dialog showDialogWithButtonRes(Context context, String title, String msg, int negativeRes,
                                                 int positiveRes, boolean cancelable, DialogInterface.OnClickListener listener) {
        return showAlertDialog(context,
                title,
                msg,
                negativeRes > 0 ? AppUtil.getStringRes(negativeRes) : null,
                positiveRes > 0 ? AppUtil.getStringRes(positiveRes) : null,
                cancelable,
                listener);
    }

    /**
     * All four texts are resource ids, and 0 turns into null so that showAlertDialog leaves that
     * part out; title 0 gives a dialog with no title bar text.
     */
    public static Dialog showResAlertDialog(Context context, @StringRes int title,
                                            @StringRes int msg, @StringRes int negativeRes,
                                            @StringRes int positiveRes, boolean cancelable, DialogInterface.OnClickListener listener) {
        return showAlertDialog(context,
                title > 0 ? AppUtil.getStringRes(title) : null,
                msg > 0 ? AppUtil.getStringRes(msg) : null,
                negativeRes > 0 ? AppUtil.getStringRes(negativeRes) : null,
                positiveRes > 0 ? AppUtil.getStringRes(positiveRes) : null,
                cancelable,
                listener);
    }

    /**
     * Both buttons share clickListener, so the listener tells them apart by its which argument,
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. The context is cast to Activity below,
     * so passing an application or service Context throws ClassCastException.
     */
    public static Dialog showAlertDialog(Context context, String title, String msg,
                                         String negativeBtn, String positiveBtn, boolean cancelable,
                                         final DialogInterface.OnClickListener clickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // TextUtils.isEmpty is true for both null and "", so either value omits the title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }

        // A button is added only when its label is non-empty; with both labels empty the dialog
        // has no buttons and closes only by cancel, if cancelable.
        if (!TextUtils.isEmpty(negativeBtn)) {
            builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The caller's listener runs before dismiss(), so it still sees the dialog
                    // showing; with a null listener the button only dismisses.
                    if (clickListener != null) {
                        clickListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
        }
        if (!TextUtils.isEmpty(positiveBtn)) {
            builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (clickListener != null) {
                        clickListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
        }
        builder.setCancelable(cancelable);
        final AlertDialog dialog = builder.create();
        // If the Activity is finishing the dialog is created but never shown, and it is still
        // returned so the caller's handling stays the same.
        if (!((Activity) context).isFinishing())
            dialog.show();
        // Buttons are restyled after show(): positive in the accent color, the others gray, all in
        // fake bold; a button that getButton cannot supply returns null and is skipped.
        Button alertButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (alertButton != null) {
            alertButton.setTextColor(AppUtil.getColorValue(R.color.text_color_accent));
            alertButton.getPaint().setFakeBoldText(true);
        }
        alertButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (alertButton != null) {
            alertButton.setTextColor(AppUtil.getColorValue(R.color.text_color_gray));
            alertButton.getPaint().setFakeBoldText(true);
        }
        alertButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (alertButton != null) {
            alertButton.setTextColor(AppUtil.getColorValue(R.color.text_color_gray));
            alertButton.getPaint().setFakeBoldText(true);
        }
        return dialog;
    }

    /**
     * Same as showDialogWithButtonRes with cancelable fixed to true.
     */
    public static Dialog showTitledDialog(Context context, String title, String message, int negativeRes, int positiveRes, DialogInterface.OnClickListener clickListener) {
        return showDialogWithButtonRes(context, title, message, negativeRes, positiveRes, true, clickListener);
    }

    /**
     * Single-button message dialog from a resource id with no listener, so the button only
     * dismisses.
     */
    public static Dialog showResMessageDialog(Context context, int strResMsg, int resButton, boolean cancelable) {
        return showResMessageWithListener(context, strResMsg, resButton, cancelable, null);
    }

    /**
     * Cancelable variant of showResMessageDialog.
     */
    public static Dialog showResMessage(Context context, int strResMsg, int resButton) {
        return showResMessageDialog(context, strResMsg, resButton, true);
    }

    /**
     * Passes 0 as the left button, so resButton becomes the only, positive, button and the dialog
     * has no title.
     */
    public static Dialog showResMessageWithListener(Context context, int strResMsg, int resButton, boolean cancelable, final DialogInterface.OnClickListener clickListener) {
        return showResDialogNoTitleCancelable(context, strResMsg, 0, resButton, cancelable, clickListener);
    }

    /**
     * Literal message, one positive button, cancelable, no listener.
     */
    public static Dialog showMessage(Context context, String strMsg, int resButton) {
        return showMessageWithButton(context, strMsg, resButton, true);
    }

    /**
     * resButton goes in the right slot, which maps to the positive button; the negative slot gets
     * 0 and is dropped.
     */
    public static Dialog showMessageWithButtonListener(Context context, String strMsg, int resButton, boolean cancelable, final DialogInterface.OnClickListener clickListener) {
        return showMessageDialog(context, strMsg, 0, resButton, cancelable, clickListener);
    }

    public static Dialog showMessageWithButton(Context context, String strMsg, int resButton, boolean cancelable) {
        return showMessageWithButtonListener(context, strMsg, resButton, cancelable, null);
    }

    /**
     * Left button maps to negative and right to positive; the title is null, so none is shown.
     */
    public static Dialog showMessageDialog(Context context, String strMsg, int resLeftButton, int resRightButton, boolean cancelable, final DialogInterface.OnClickListener clickListener) {
        return showDialogWithButtonRes(context, null, strMsg, resLeftButton, resRightButton, cancelable, clickListener);
    }

    /**
     * Two-button message dialog that is always cancelable.
     */
    public static Dialog showMessageWithButtons(Context context, String strMsg, int resLeftButton, int resRightButton, DialogInterface.OnClickListener clickListener) {
        return showMessageDialog(context, strMsg, resLeftButton, resRightButton, true, clickListener);
    }

    /**
     * Horizontal progress bar whose max is 100, so callers pass setProgress a percentage. Back
     * always cancels because setCancelable is fixed to true; the cancelable flag only controls
     * cancelling by a touch outside the dialog.
     */
    public static ProgressDialog showProgressDialog(Context context, boolean cancelable, View.OnClickListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setTitle(AppUtil.getStringRes(R.string.txt_download_downloading));
        dialog.setMax(100);
        // Both buttons have empty listeners, so a tap just closes the dialog through the
        // platform's default dismissal.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtil.getStringRes(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtil.getStringRes(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Cancelable message dialog with a single button.
     */
    public static Dialog showResMessageConfirm(Context convertView, int strResMsg, int resButton, final DialogInterface.OnClickListener listener) {
        // Resolves to a no-title dialog whose resButton is the single positive button.
        return showResMessageWithListener(convertView, strResMsg, resButton, true, listener);
    }

    /**
     * Despite the names, strMessage is the body text and message is the label of the single
     * positive button; no negative button is added.
     */
    public static Dialog showPlainDialog(Context context, String strMessage, String message, boolean cancelable, final DialogInterface.OnClickListener listener) {
        return showTextDialog(context, strMessage, null, message, cancelable, listener);
    }

    /**
     * Like showAlertDialog with no title: leftBtn is the negative label and rightBtn the positive
     * one, and a null label omits that button.
     */
    public static Dialog showTextDialog(Context context, String strMessage, String leftBtn, String rightBtn, boolean cancelable, final DialogInterface.OnClickListener listener) {
        return showAlertDialog(context, null, strMessage, leftBtn, rightBtn, cancelable, listener);
    }

    /**
     * Plain one-button text dialog without a listener, so the tap only dismisses.
     */
    public static Dialog showTextConfirmDialog(Context context, String strMessage, String message, boolean cancelable) {
        return showPlainDialog(context, strMessage, message, cancelable, null);
    }

    /**
     * Two-button text dialog that is always cancelable.
     */
    public static Dialog showConfirmTextDialog(Context context, String strMessage, String leftBtn, String rightBtn, final DialogInterface.OnClickListener listener) {
        return showTextDialog(context, strMessage, leftBtn, rightBtn, true, listener);
    }

    /**
     * Cancelable form of showTextConfirmDialog.
     */
    public static Dialog showConfirmDialog(Context context, String strMessage, String message) {
        return showTextConfirmDialog(context, strMessage, message, true);
    }

    /**
     * Title id 0 means no title; the dialog is always cancelable.
     */
    public static Dialog showResDialogNoTitle(Context context, int strResMsg, int leftResBtn, int rightResBtn, DialogInterface.OnClickListener listener) {
        return showResAlertDialog(context, 0, strResMsg, leftResBtn, rightResBtn, true, listener);
    }

    /**
     * Same as showResDialogNoTitle but the caller chooses whether the dialog can be cancelled.
     */
    public static Dialog showResDialogNoTitleCancelable(Context context, int strReMsg, int leftResBtn, int rightResBtn, boolean cancelable, DialogInterface.OnClickListener listener) {
        return showResAlertDialog(context, 0, strReMsg, leftResBtn, rightResBtn, cancelable, listener);
    }

    /**
     * Spinner with no message text that back can cancel.
     */
    public static Dialog showDefaultLoadingDialog(Context context) {
        return showLoadingDialog(context, true, null);
    }

    /**
     * A resMsg of 0 gives null, which hides the message line.
     */
    public static Dialog showLoadingDialogRes(Context context, int resMsg) {
        return showLoadingDialog(context, true, resMsg > 0 ? AppUtil.getStringRes(resMsg) : null);
    }

    public static Dialog showLoadingDialogCancelable(Context context, boolean cancelable) {
        return showLoadingDialog(context, cancelable, null);
    }

    /**
     * Same 0-means-no-message rule as showLoadingDialogRes, with cancelability chosen by the
     * caller.
     */
    public static Dialog showLoadingDialogWithCancel(Context context, boolean cancelable, int resID) {
        return showLoadingDialog(context, cancelable, resID > 0 ? AppUtil.getStringRes(resID) : null);
    }

    /**
     * Unlike showAlertDialog this does not cast the context or check isFinishing, and it always
     * calls show().
     */
    public static Dialog showLoadingDialog(Context context, boolean cancelable, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_dialog_loading, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_message);
        // GONE rather than INVISIBLE, so an absent message takes no space and the spinner stays
        // compact.
        if (TextUtils.isEmpty(message))
            tvMsg.setVisibility(View.GONE);
        else {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(message);
        }
        Dialog dialog = new Dialog(context, R.style.loadingDialogStyle);
        // WRAP_CONTENT keeps the window sized to the spinner instead of the default dialog width.
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * The caller owns etEdit and reads its text in the listener; the view is attached as the
     * dialog content, so it must not already have a parent. rightResBtn is the positive label,
     * leftResBtn the negative, and both buttons share listener.
     */
    public static Dialog showEditDialog(final Context context, final EditText etEdit, String editTitle, String editText, int rightResBtn, int leftResBtn, boolean cancelable, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set up the input
        builder.setTitle(editTitle);
        etEdit.setText(editText);
        // Select-all on focus lets typing replace the prefilled text.
        etEdit.setSelectAllOnFocus(true);
        etEdit.setMaxLines(1);
        etEdit.setFocusable(true);
        etEdit.setFocusableInTouchMode(true);
        etEdit.requestFocus();
        builder.setView(etEdit);
        // Set up the buttons
        builder.setPositiveButton(rightResBtn, listener);
        builder.setNegativeButton(leftResBtn, listener);
        // cancelListener fires on back or outside touch, not on button taps, which dismiss instead
        // of cancel.
        builder.setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        // The keyboard is requested in onShow because the field's window exists only once the
        // dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) etEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etEdit, 0);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Share invite dialog, it will show the username and the device is shared
     * by username
     *
     * @param activity       the activity
     * @param devItemData    which devcie this is
     * @param negativeClick  click the negetive button
     * @param positiveClick  click the positive button
     */
    public static Dialog showShareInviteDialog(Context activity,
                                               final DeviceItem devItemData, DialogInterface.OnClickListener negativeClick,
                                               DialogInterface.OnClickListener positiveClick) {
        // The title first shows the sharer's email cut to 20 characters and the device name cut to
        // 15, and may be updated later once the contact lookup answers.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View titleView = LayoutInflater.from(activity).inflate(R.layout.dlg_devlist_invite_title, null);
        TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
        tvTitle.setText(activity.getString(R.string.title_share_device, AppUtils.truncateWithEllipsis(devItemData.from_email, 20), AppUtils.truncateWithEllipsis(devItemData.device_name, 15)));

        // A final copy so the anonymous callback can capture the title view.
        final TextView finalTvTitle = tvTitle;
        ContactManager contactManager = ContactManager.getInstance();
        if (contactManager != null) {
            // When the owner is found, their display name replaces the email; otherwise the same
            // email title is written again, so the text is always set once the callback runs.
            contactManager.getContact(devItemData.owner_id, new ContactManager.ContactListener() {
                @Override
                public void onResult(ContactInfo contact) {
                    if (contact != null) {
                        finalTvTitle.setText(AppUtil.getStringFormatted(R.string.title_share_device, AppUtils
                                .truncateWithEllipsis(contact.showName(), 20), AppUtils.truncateWithEllipsis(devItemData.device_name, 15)));
                    } else {
                        finalTvTitle.setText(AppUtil.getStringFormatted(R.string.title_share_device,
                                AppUtils.truncateWithEllipsis(devItemData.from_email, 20), AppUtils.truncateWithEllipsis(devItemData.device_name, 15)));
                    }
                }
            });
        }

        View contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_devlist_invite,
                null);
        TextView tvShareDetails = (TextView) contentView
                .findViewById(R.id.tv_share_desc);
        SimpleDraweeView ivDeviceIcon = (SimpleDraweeView) contentView.findViewById(R.id.iv_device_icon);
        // A missing or empty share description falls back to the default string.
        if(TextUtils.isEmpty(devItemData.share_desc)){
            tvShareDetails.setText(R.string.txt_share_desc_default);
        }else{
            tvShareDetails.setText(devItemData.share_desc);
        }
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devItemData.device_model)),ivDeviceIcon);
        builder.setCustomTitle(titleView);
        builder.setView(contentView);
        // This builder setting is overridden below, where the created dialog is made
        // non-cancelable, so only the two buttons close it.
        builder.setCancelable(true);

        // Accept is positive and "no thanks" is negative; the caller's listeners run on tap and
        // the dialog then dismisses.
        builder.setPositiveButton(R.string.txt_share_accept_it, positiveClick);
        builder.setNegativeButton(R.string.txt_share_no_thanks, negativeClick);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // Same button styling as showAlertDialog: accent positive, gray negative, fake bold.
        Button alertButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (alertButton != null) {
            alertButton.setTextColor(AppUtil.getColorValue(R.color.text_color_accent));
            alertButton.getPaint().setFakeBoldText(true);
        }
        alertButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (alertButton != null) {
            alertButton.setTextColor(AppUtil.getColorValue(R.color.text_color_gray));
            alertButton.getPaint().setFakeBoldText(true);
        }

        return dialog;
    }

    /**
     * The builder is set non-cancelable, but the created dialog then takes the caller's cancelable
     * flag for both back and outside touch.
     */
    public static Dialog showForceUpgradeDialog(Context activity,
                                                final DeviceItem devItemData, boolean cancelable, DialogInterface.OnClickListener positiveClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_devlist_force_upgrade,
                null);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_upgrade_title);
        tvTitle.setText(R.string.txt_device_update_force_desc);
        TextView tvDeviceDesc = (TextView) contentView.findViewById(R.id.tv_device_version_desc);
        SimpleDraweeView ivDeviceIcon = (SimpleDraweeView) contentView.findViewById(R.id.iv_device_icon);
        // Name and version go on two lines; a null field is printed as the text "null" by string
        // concatenation.
        tvDeviceDesc.setText(devItemData.device_name + "\n" + devItemData.last_version);
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devItemData.device_model)),ivDeviceIcon);

        builder.setView(contentView);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.txt_force_upgrade_positive_btn), positiveClick);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * Two-button form of showForceUpgradeDialog with the same layout and cancel rules and an added
     * negative button.
     */
    public static Dialog showForceUpgradeTwoButtonDialog(Context activity,
                                                         final DeviceItem devItemData, boolean cancelable, DialogInterface.OnClickListener negativeClick
            , DialogInterface.OnClickListener positiveClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_devlist_force_upgrade,
                null);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_upgrade_title);
        tvTitle.setText(R.string.txt_device_update_force_desc);
        TextView tvDeviceDesc = (TextView) contentView.findViewById(R.id.tv_device_version_desc);
        SimpleDraweeView ivDeviceIcon = (SimpleDraweeView) contentView.findViewById(R.id.iv_device_icon);
        tvDeviceDesc.setText(devItemData.device_name + "\n" + devItemData.last_version);
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devItemData.device_model)),ivDeviceIcon);

        builder.setView(contentView);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.txt_force_upgrade_positive_btn), positiveClick);
        builder.setNegativeButton(activity.getString(R.string.txt_force_upgrade_negative_btn), negativeClick);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.show();
        // Only the negative button is grayed; the positive button keeps the theme color and
        // neither button is bolded.
        Button alertButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (alertButton != null) {
            alertButton.setTextColor(AppUtil.getColorValue(R.color.text_color_gray));
        }
        return dialog;
    }
}
