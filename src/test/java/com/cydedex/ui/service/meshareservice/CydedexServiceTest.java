/*
 * Checks the app's server channel from sign-in onward. After login it starts CydedexService from
 * the Intent the home issued, then feeds the core events and checks their effects. A device-list
 * refresh makes a device bound in the cloud appear on the home list. An alarm push posts one
 * notification: a tap on it reopens the home and the event, and its single action clears it and
 * opens the live page. A forced-offline push makes the app broadcast the token force-offline
 * action. listed builds each adapter row itself, so rows that are not laid out still count.
 */
package com.cydedex.ui.service.meshareservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.login.Splash;
import com.google.gson.JsonObject;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CydedexServiceTest {

    /** Follows the service the home started, as the system would create and start it. */
    static CydedexService startedService(Application app) {
        // Throws if the home never asked for the service, rather than building one from nothing.
        Intent started = AppRunner.startedService(CydedexService.class);
        if (started == null) {
            throw new AssertionError("the home started no CydedexService");
        }
        // create and then startCommand(0, 1) mirror the system's calls: no flags and start id 1.
        CydedexService service = Robolectric.buildService(CydedexService.class, started).create().startCommand(0, 1).get();
        AppRunner.settle(500);
        return service;
    }

    /** Whether the home's device list has a row showing this name (the list may be laid out short). */
    static boolean listed(MainActivity home, String name) {
        ListView list = home.findViewById(R.id.dev_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds row i afresh with no recycled view, so it does not matter if a short layout
            // lacks that row as a child.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View v, List<String> out) {
        // Depth-first, so a view's own text goes in before its children's, and every text is
        // trimmed.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void theServerChannelRefreshesDevicesShowsAlarmsAndPassesOnAForcedOffline() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        MainActivity home = AppRunner.loginAndOpenHome("channel@example.com", "secret12");
        startedService(app);
        assertTrue(ClientCore.isServerConnected());

        // A device added elsewhere: the server says the list changed and the home shows it.
        cloud.bindDevice(cloud.userIdOf("channel@example.com"), "CAM-CH1", 0, "Garage camera");
        // Binding in the cloud alone must not change the home until the server announces it.
        assertFalse(listed(home, "Garage camera"));
        assertTrue(ClientCore.serverPush(ZEventCode.Z_REFRESH_DEVLIST, "{}"));
        AppRunner.settle(2000);
        assertTrue(listed(home, "Garage camera"));

        // The camera reports a motion alarm; the server pushes it and the phone shows it.
        JsonObject event = new JsonObject();
        event.addProperty("type", 0);
        event.addProperty("video_url", "clips/garage-1.mp4");
        // The event is stored first so that the push can carry its id.
        String eventId = cloud.addEvent("CAM-CH1", event);
        JSONObject push = new JSONObject().put("id", eventId).put("dev_id", "CAM-CH1").put("alarm_type", 0)
                .put("device_name", "Garage camera").put("create_time", System.currentTimeMillis() / 1000).put("channel", 0);
        assertTrue(ClientCore.serverPush(ZEventCode.Z_RECV_PUSH_ALARM, push.toString()));
        AppRunner.settle(500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Exact class match: the notification's saved intent must carry a PushAlarmInfo, not a
        // subclass.
        assertEquals(new PushAlarmInfo().getClass(), ((PushAlarmInfo) shadowOf(n.contentIntent).getSavedIntent()
                .getSerializableExtra("alarm_info")).getClass());

        // A tap on it opens the home, which opens that event.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity opened = AppRunner.start(MainActivity.class, open);
        AppRunner.settle(1500);
        // The home, opened with the notification's intent, must start the alarm detail page for
        // the pushed event.
        Intent detail = shadowOf(opened).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(AlarmDetailPlayActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(eventId, ((AlarmItem) detail.getSerializableExtra("extra_alarm_item")).id);

        // Its "live" button goes to AlarmActionReceiver: the notification goes, the live page opens.
        assertEquals(1, n.actions.length);
        // Sent as a broadcast. Afterwards the manager holds no notification, and the next started
        // activity is read from the application.
        app.sendBroadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        AppRunner.settle(300);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(33, ((PushAlarmInfo) live.getSerializableExtra("alarm_info")).alarm_type);

        // Signed in elsewhere: the server forces this client offline and the app is told.
        assertTrue(ClientCore.serverPush(ZEventCode.Z_RECV_FORCE_OFFLINE, "{}"));
        AppRunner.settle(300);
        // Scans every broadcast sent so far for the force-offline action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppConfig.tokenForceOfflineAction.equals(i.getAction())));
    }
}
