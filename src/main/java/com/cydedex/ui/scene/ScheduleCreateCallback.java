/*
 * Handles the server reply to creating a schedule from ScheduleAddFragment, writing back into that
 * fragment's fields. It dismisses the fragment's loading dialog first. On success it copies
 * data.id from the reply into the fragment's scheduleInfo, posts event 318 with it and returns to
 * the previous screen. On the conflict code or a non-success code the fragment stays open and its
 * repeatDays goes back to oldDays.
 */
package com.cydedex.ui.scene;

import android.content.DialogInterface;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ScheduleCreateCallback implements HttpCallbacks.HttpResultListener {

    final ScheduleAddFragment fragment;
    /**
     * The local weekday mask, captured before submitSchedule applied the zone shift.
     */
    final int oldDays;

    ScheduleCreateCallback(ScheduleAddFragment fragment, int oldDays) {
        super();
        this.fragment = fragment;
        this.oldDays = oldDays;
    }

    @Override
    public void onHttpResult(int errCode, JSONObject jsonResult) {
        fragment.loadingDialog.dismiss();
        if (ResultUtils.isSuccess(errCode) && jsonResult != null) {
            try {
                // A missing "data" object or "id" throws and lands in the catch, which shows the
                // error toast.
                JSONObject data = jsonResult.getJSONObject("data");
                fragment.scheduleInfo.id = data.getInt("id");
                EventBus.post(new EventMessage(318, fragment.scheduleInfo));
                fragment.goBack();
            } catch (JSONException e) {
                AppUtil.showShortToastRes(R.string.errcode_100100107);
                e.printStackTrace();
            }
            return;
        } else if (errCode == 100500034) {
            // Without this, the next submit would shift the already shifted mask a second time.
            fragment.repeatDays = oldDays;
            DialogUtils.showResMessageConfirm(fragment.getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    }
                }
            });
            return;
        } else {
            AppUtil.showShortToastRes(R.string.errcode_100100107);
            // Restore the repeat days from before the time zone shift
            fragment.repeatDays = oldDays;
            return;
        }
    }

}
