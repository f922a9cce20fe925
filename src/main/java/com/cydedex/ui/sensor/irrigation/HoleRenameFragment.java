/*
 * Renames one irrigation hole on the server and then mirrors the new name locally. The device,
 * access and hole items arrive as Serializable arguments and are read in createContentView, and
 * initView fills the name field from the hole. A tap on the submit button checks the field, shows
 * a loading dialog and sends the new name. Only when the server reports success does the hole's
 * name change, get stored through HoleManager and get announced on the EventBus. The screen closes
 * after every response, whether it succeeded or failed.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

/**
 * Rename a single irrigation hole.
 */
public class HoleRenameFragment extends BaseFragment implements View.OnClickListener
{
	private EditText nameEdit;
	private Button submitButton;
	private DeviceItem deviceItem;
	private AccessItem accessItem;
	/**
	 * Hole being renamed; its name field changes only after the server accepts the new name.
	 */
	private HoleItem hole;
	private Dialog loadingDialog;

    /** Create a new instance. */
    public static HoleRenameFragment newInstance(DeviceItem deviceItem, AccessItem accessItem, HoleItem hole)
    {
    	// The bundle keys must match the ones createContentView reads back, or those fields come
    	// out null.
    	HoleRenameFragment fragment = new HoleRenameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        bundle.putSerializable("extra_hole_item", hole);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs from onStop, so the keyboard tied to the name field's window is closed whenever the
     * screen stops.
     */
    private void hideKeyboard()
    {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
    	imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    @Override
    protected void initView()
    {
        setTitle(getString(R.string.setting));
        nameEdit = (EditText) findView(R.id.mEt_name);
        // Depends on hole having been set in createContentView; a null hole would throw here.
        nameEdit.setText(hole.getHoleName());
        submitButton = (Button) findView(R.id.mBt_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only a truly empty field is rejected; the text is not trimmed, so a name made only of
        // spaces is sent.
        if (nameEdit.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.txt_no_content), Toast.LENGTH_SHORT).show();
            return;
        }
        // Held in a final local so the callback can store exactly the text that was sent.
        final String newName = nameEdit.getText().toString();
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceRequests.setWaterHoleConfig(deviceItem.physical_id, accessItem.physical_id, hole.hole_id, 0, newName, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                // Dismissed before branching, so the dialog closes on both success and failure.
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(result)) {
                    // Local state and the HoleManager copy change only on success, so a failed
                    // request leaves them as they were.
                    hole.name = newName;
                    HoleManager.updateHole(hole);
                    EventBus.post(new EventMessage(402, hole));
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
                // Closes the screen on both outcomes; after a failure the user sees only the
                // toast.
                finish();
            }
        });
    }

    @Override
    public void onStop()
    {
    	super.onStop();
		hideKeyboard();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
        hole = (HoleItem) serializeFromArguments("extra_hole_item");
    	return inflater.inflate(R.layout.fragment_irrigation_schedule_hole_rename, null);
    }

    @Override
    protected void restoreState(Bundle bundle) {}
}
