/*
 * Holds the state and hooks shared by the temperature fragments: a process-wide display unit, the
 * query time and offset, the device, scroll and touch bookkeeping, and a unit-change listener
 * taken from the host activity on attach.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.common.Point;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

public class BaseTemperatureFragment extends BaseFragment {
	/**
	 * Static, so every temperature fragment reads and toggles the same unit; it starts as
	 * Fahrenheit.
	 */
	public static TemperatureUnit unit = TemperatureUnit.FAHRENHEIT;

	public enum TemperatureUnit {
		/** 摄氏 */
		DEGREE,
		/** 华氏 */
		FAHRENHEIT,
	}

	public interface OnUnitChangeListener {
		void onUnitChanged();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	@Override
	protected void initViews() {
	}

    @Override
    protected void initArguments(Bundle args) { }

	protected long startQueryTime;
	protected int timeOffset = 0;

	protected DeviceItem deviceItem;

	protected ImageView switchImage;

	protected OnUnitChangeListener listener = null;

	protected Point scrollOffset = new Point();

	protected float touchDownX = 0.0f;
	protected float touchDownY = 0.0f;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement OnUnitChangeListener, or this cast throws
		// ClassCastException on attach.
		listener = (OnUnitChangeListener) activity;
	}

	public void refresh() {

	}
}
