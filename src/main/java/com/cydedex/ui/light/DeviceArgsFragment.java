/*
 * Base for fragments that read a DeviceItem from their arguments and report device changes to a
 * host through a listener set from outside.
 */
package com.cydedex.ui.light;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cydedex.data.device.DeviceItem;

import java.io.Serializable;

public class DeviceArgsFragment extends Fragment {

    protected OnDeviceChangedListener listener = null;

    public interface OnDeviceChangedListener {

        public void onDeviceChanged(DeviceItem deviceItem);
    }

    /**
     * Gives null when there are no arguments or the key is absent; the unchecked cast means a
     * wrong type fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T serializeFromArguments(String key) {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(key)) {
            return (T) arguments.getSerializable(key);
        }
        return null;
    }

    public void setDeviceChangedListener(OnDeviceChangedListener listener) {
        this.listener = listener;
    }
}
