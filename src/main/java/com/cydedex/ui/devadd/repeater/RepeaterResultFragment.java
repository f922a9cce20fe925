/*
 * Final page of the repeater flow: it tells the user how many devices were found and, when the
 * button is pressed, ends the flow through closePage. The number shown is the device_channel of
 * repeaterList.get(0) minus oldDeviceChannel. WifiConnectFragment has already replaced that list
 * entry with the freshly queried device.
 */
package com.cydedex.ui.devadd.repeater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.ui.devadd.AddDevBaseFragment;

public class RepeaterResultFragment extends AddDevBaseFragment implements View.OnClickListener {
    private TextView tipsText;
    private View submitButton;

    public static RepeaterResultFragment newInstance(AddDevState state) {
        RepeaterResultFragment fragment = new RepeaterResultFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void closePage() {
        // The event is posted first, then the repeater is returned as the added device and the
        // host activity is finished, so the whole flow closes, not just this page.
        EventBus.post(new EventMessage(308));
        returnAddedDevices(addState.repeaterList);
        getActivity().finish();
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        tipsText = (TextView) findView(R.id.tv_tips);
        submitButton = findView(R.id.btn_submit);

        // Example: with oldDeviceChannel 4 and a reported device_channel of 7, the tip shows 3
        // newly found devices.
        tipsText.setText(getString(R.string.txt_tips_succeed_to_find,
                addState.repeaterList.get(0).device_channel - addState.oldDeviceChannel));
        submitButton.setOnClickListener(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_repeater_ipc_result, null);
    }

    @Override
    public void onClick(View v) {
        // The button ends the whole flow rather than going back to the previous page.
        closePage();
    }
}
