/*
 * Lets the user choose how many devices to add, from 1 to 255, with plus and minus buttons, then
 * passes the count on to the Wi-Fi config step. The count is held in a field and mirrored in
 * countText. On submit the count is also written to addState.totalDeviceCount, which the search
 * step compares with the number of devices found.
 */
package com.cydedex.ui.devadd.p;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDevBaseFragment {

	private View submitButton;
	private View plusButton;
	private View minusButton;
	private TextView countText;
	
	/**
	 * Starts at 1, and the click handler keeps it within 1 to 255.
	 */
	private int count = 1;
	
	public static IpcCountFragment newInstance(AddDevState addState) {
		Logger.logLocation();
		IpcCountFragment fragment = new IpcCountFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", addState);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initViews() {
		submitButton = findView(R.id.btn_submit);
		plusButton = findView(R.id.iv_plus);
		minusButton = findView(R.id.iv_minus);
		countText = (TextView)findView(R.id.tv_count);
		countText.setText(count + "");
		submitButton.setOnClickListener(clickListener);
		plusButton.setOnClickListener(clickListener);
		minusButton.setOnClickListener(clickListener);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
	}
	
	final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_submit:
				// Storing the count in addState lets the search step stop as soon as that many
				// devices have answered; the count also travels on into the QR payload.
				addState.totalDeviceCount = count;
				startFragment(WifiConfigFragment.newInstance(addState, count),
						true);
				break;
			case R.id.iv_plus:
				// At 255 a plus tap changes nothing; at 1 a minus tap changes nothing.
				if (count < 255) {
					count++;
					countText.setText(count + "");
				}
				break;
			case R.id.iv_minus:
				if (1 < count) {
					count--;
					countText.setText(count + "");
				}
				break;
			default:
				break;
			}
		}
	};
}
