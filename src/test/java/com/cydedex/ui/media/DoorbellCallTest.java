/*
 * Simulates a doorbell ring by starting the home with a push alarm extra, then drives the call
 * screen that the home launches. The tests read the call state from the CallingController
 * singleton: 1 while ringing, 2 once answered, and 0 after a refusal or a voice-message reply. The
 * device side is read through ClientCore.deviceState. Answering swaps the calling view for the
 * media view.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.doorbell.CallingController;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DoorbellCallTest {

    /** The doorbell rings: its call push is tapped and the home opens the call screen. */
    private static Activity ring(String physicalId) {
        // This is the payload the home reads from its "alarm_info" extra; create_time is in
        // seconds, and alarm type 11 is the value both tests use for a ring.
        PushAlarmInfo info = new PushAlarmInfo();
        info.dev_id = physicalId;
        info.alarm_type = 11;
        info.create_time = System.currentTimeMillis() / 1000;
        MainActivity main = AppRunner.start(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("alarm_info", info));
        Intent next;
        // Drains each activity the home started, skipping any that are not the doorbell screen; if
        // the queue empties without one, the ring counts as failed.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (DoorbellCameraPlayActivity.class.getName().equals(next.getComponent().getClassName())) {
                return AppRunner.start(DoorbellCameraPlayActivity.class, next);
            }
        }
        throw new AssertionError("the ring opened no doorbell screen");
    }

    @Test
    public void aRingOpensTheDoorbellWhichIsAnsweredThenHungUp() throws Exception {
        // Answering makes the phone talk, so RECORD_AUDIO is granted first; the second test never
        // answers with talk and skips the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaRun.homeWithCamera("bell@example.com", "BELL0001", 3, "Front door");
        Activity call = ring("BELL0001");
        assertEquals(1, CallingController.getInstance().getState());
        assertEquals(View.VISIBLE, call.findViewById(R.id.camera_calling_view).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.camera_media_view_port).getVisibility());

        // answer: the doorbell's sound is on and it hears the phone
        call.findViewById(R.id.calling_tv_accept).performClick();
        AppRunner.settle(1500);
        assertEquals(2, CallingController.getInstance().getState());
        assertEquals(View.GONE, call.findViewById(R.id.camera_calling_view).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.camera_media_view_port).getVisibility());
        LivePlayFragment live = (LivePlayFragment) ((DoorbellCameraPlayActivity) call).getSupportFragmentManager().getFragments().get(0);
        // The player is read by reflection from the fragment's field; audio state 3 is also the
        // value LiveViewTest expects after turning sound on.
        assertEquals(3, ((DevicePlayer) MediaRun.field(live, "player")).getAudioState());
        assertTrue(ClientCore.deviceState("BELL0001").getBoolean("talking"));
        // A positive talk_bytes_heard shows that microphone audio reached the device, not only
        // that talking was flagged.
        assertTrue(ClientCore.deviceState("BELL0001").getLong("talk_bytes_heard") > 0);

        // hang up with the talk button
        MediaRun.control(call.findViewById(R.id.camera_media_view_port), "mTalkButton").performClick();
        AppRunner.settle(1000);
        assertFalse(ClientCore.deviceState("BELL0001").getBoolean("talking"));
    }

    @Test
    public void aRingIsRefusedOrAnsweredWithAVoiceMessage() throws Exception {
        MediaRun.homeWithCamera("bell2@example.com", "BELL0002", 3, "Back door");
        Activity call = ring("BELL0002");
        call.findViewById(R.id.calling_tv_refuse).performClick();
        AppRunner.settle(500);
        assertEquals(0, CallingController.getInstance().getState());
        assertEquals(View.GONE, call.findViewById(R.id.camera_calling_view).getVisibility());
        // optBoolean is used because after a refusal the device state may have no "talking" key,
        // and org.json's getBoolean throws on a missing key.
        assertFalse(ClientCore.deviceState("BELL0002").optBoolean("talking"));
        // The refused call screen is finished before the second ring, so the next ring opens a
        // fresh doorbell screen.
        call.finish();

        // the owner picks a recorded answer: the doorbell plays it and the call ends
        call = ring("BELL0002");
        call.findViewById(R.id.calling_tv_voice_msg).performClick();
        AppRunner.settle(500);
        // Item index 1 picks the second recorded answer in the list dialog; the device then
        // reports voice_message 1, and the call state returns to 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AppRunner.settle(1000);
        assertEquals(1, ClientCore.deviceState("BELL0002").getInt("voice_message"));
        assertEquals(0, CallingController.getInstance().getState());
    }
}
