package com.cydedex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydedex.AppRunner;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /** What MainActivity opens for a notification tap carrying this push. */
    private static Intent routed(String devId, int type, String alarmId) {
        PushAlarmInfo info = new PushAlarmInfo();
        info.dev_id = devId;
        info.alarm_type = type;
        info.id = alarmId;
        info.create_time = System.currentTimeMillis() / 1000;
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("alarm_info", info);
        MainActivity main = AppRunner.start(MainActivity.class, tap);
        AppRunner.settle(1500);
        Intent next = shadowOf(main).getNextStartedActivity();
        // what the home itself opened is not the push's
        while (next != null && next.getComponent().getClassName().equals(StandardActivity.class.getName())
                && next.getSerializableExtra("extra_fragment") != EmergencyFragment.class) {
            next = shadowOf(main).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void anAlarmPushOpensTheScreenItsTypeNames() {
        CloudServer cloud = AppRunner.cloud();
        String[] ids = new String[2];
        HomeRun.open("push@example.com", uid -> {
            cloud.setDeviceField("CAM-P1", "device_capacity_func", 1);
            cloud.bindDevice(uid, "CAM-P1", 0, "Porch");
            JsonObject withVideo = new JsonObject();
            withVideo.addProperty("type", 1);
            withVideo.addProperty("video_url", "http://127.0.0.1:1/clip.mp4");
            ids[0] = cloud.addEvent("CAM-P1", withVideo);
            ids[1] = cloud.addEvent("CAM-P1", 1);
        });
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the home's own screens
        }

        // an event with a clip opens its video
        Intent video = routed("CAM-P1", 1, ids[0]);
        assertEquals(AlarmDetailPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(ids[0], ((AlarmItem) video.getSerializableExtra("extra_alarm_item")).id);

        // an event the cloud no longer has opens the clip page from the push alone, at the push's
        // time (sent in seconds, kept in milliseconds; minutes ago on the app's clock)
        Intent gone = routed("CAM-P1", 1, "GONE1");
        assertEquals(AlarmDetailPlayActivity.class.getName(), gone.getComponent().getClassName());
        assertEquals(System.currentTimeMillis(), ((AlarmItem) gone.getSerializableExtra("extra_alarm_item")).create_time, 3600_000);

        // one without a clip opens the live view
        Intent live = routed("CAM-P1", 1, ids[1]);
        assertEquals(CameraPlayActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(0, live.getIntExtra("play_type", -1));

        // a ring opens the doorbell call
        Intent ring = routed("CAM-P1", 11, null);
        assertEquals(DoorbellCameraPlayActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(1, ring.getIntExtra("call_state", 0));

        // an emergency opens the emergency page
        Intent urgent = routed("CAM-P1", 24, null);
        assertEquals(EmergencyFragment.class, urgent.getSerializableExtra("extra_fragment"));
    }
}
