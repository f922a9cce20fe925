package com.cydedex.ui.media.doorbell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a doorbell call: 0 none, 1 ringing, 2 talking. The doorbell screen starts the ringing;
 * the calling view accepts, refuses, hangs up or answers with a recorded voice message. Listeners
 * hear every state change.
 */
public class CallingController {
    /** Ring vibration: wait 0, vibrate 1 s, pause 1 s (repeated from index 0). */
    public static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    private static final String[] VOICE_MESSAGES = {
            "Please wait a moment.",
            "Please leave it at the door.",
            "Sorry, we can't come to the door right now."
    };

    public interface CallingListener {
        void onCallStateChanged(int state);
    }

    private static CallingController instance;

    private int state = 0;
    private DeviceItem device;
    private DeviceAccSetEngine engine;
    private Vibrator vibrator;
    private final List<CallingListener> listeners = new ArrayList<>();

    public static synchronized CallingController getInstance() {
        if (instance == null) {
            instance = new CallingController();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void addListener(CallingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallingListener listener) {
        listeners.remove(listener);
    }

    /**
     * A visitor pressed the doorbell: rings (vibrates) until the call is answered or ended.
     */
    public void ring(Activity activity, DeviceItem device) {
        this.device = device;
        if (engine != null) {
            engine.destroy();
        }
        engine = new DeviceAccSetEngine(device.physical_id);
        vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        setState(1);
    }

    public void accept() {
        if (state == 1) {
            stopRinging();
            setState(2);
        }
    }

    public void refuse() {
        if (state == 1) {
            stopRinging();
            setState(0);
        }
    }

    public void hangUp() {
        if (state == 2) {
            setState(0);
        }
    }

    /**
     * The screen moved to another camera: a call of the old one ends.
     */
    public void switchCamera() {
        if (state != 0) {
            stopRinging();
            setState(0);
        }
    }

    /**
     * Lets the owner pick one of the recorded answers; the doorbell plays it to the visitor and the
     * call ends.
     */
    public void sendVoiceMessage(Activity activity, FragmentManager manager) {
        if (state != 1 || device == null) {
            return;
        }
        new VoiceMessageDialog().show(manager, "voice_message");
    }

    private void playVoiceMessage(int index) {
        if (engine == null || state != 1) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("voice_message", index);
            engine.sendCommand(json.toString());
        } catch (JSONException e) {
            return;
        }
        refuse();
    }

    private void stopRinging() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private void setState(int newState) {
        state = newState;
        if (newState == 0 && engine != null) {
            engine.destroy();
            engine = null;
        }
        for (CallingListener listener : new ArrayList<>(listeners)) {
            listener.onCallStateChanged(newState);
        }
    }

    public static class VoiceMessageDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setItems(VOICE_MESSAGES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getInstance().playVoiceMessage(which);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
