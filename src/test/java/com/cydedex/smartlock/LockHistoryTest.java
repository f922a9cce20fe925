/*
 * Seeds 22 lock events and opens the lock's history from its home row. The test checks that the
 * first page lists 20 events, newest first, labelled with the fingerprint or user behind them. A
 * pull up at the list's end must then load the older ones.
 */
package com.cydedex.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LockHistoryTest {

    @Test
    public void historyShowsTheLocksEventsByFingerprintAndPagesOlderOnes() {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith("history@example.com", "secret12", "HUB001", 1, "Hall hub");
        cloud.addAccessory("HUB001", "LOCK01", 29, "Front door");
        String thumb = cloud.addFingerprint("LOCK01", "Thumb");
        // Events are 60,000 ms apart and alternate between types 38 and 39. Only the last two (i =
        // 21 and i = 20) carry a finger id or a sender's name.
        long t0 = 1700000000000L;
        for (int i = 0; i < 22; i++) {
            JsonObject e = new JsonObject();
            e.addProperty("type", i % 2 == 0 ? 38 : 39);
            e.addProperty("create_time", t0 + i * 60000L);
            if (i == 21) {
                e.addProperty("finger_id", thumb);
            }
            if (i == 20) {
                e.addProperty("from_username", "Ann");
            }
            cloud.addEvent("LOCK01", e);
        }
        MainActivity main = HomeRows.signIn("history@example.com", "secret12");
        Activity history = AppRunner.tap(HomeRows.open(main, "Front door"), R.id.item_smartlock_records);
        assertEquals(SmartLockAlertActivity.class, history.getClass());

        PullToRefreshListView pull = history.findViewById(R.id.mLv_alarm);
        ListView list = pull.getRefreshableView();
        // Row 0 ends with the finger's name, so it is event 21. That means the list is newest
        // first and the first page stops at 20 of the 22.
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(type(list, 0).endsWith(" by Thumb"));
        assertTrue(type(list, 1).endsWith(" by Ann"));

        // A pull up at the end of the list brings the two older events.
        list.setSelection(19);
        AppRunner.settle(500);
        long now = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        float y = pull.getHeight() - 10;
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y - 500, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y - 500, 0));
        AppRunner.settle(2000);
        // The two older events are appended after the settle, making 22 rows.
        assertEquals(22, list.getAdapter().getCount());
    }

    private static String type(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_alarm_type)).getText().toString();
    }
}
