package com.cydedex.ui.devadd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.ui.MainActivity;
import com.libcore.PairingDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/** Test help for the add-device flows: the phone's Wi-Fi, permissions and sound, and the shown page. */
public final class Phone {
    private Phone() {
    }

    /** Signs in and opens the home, with the app's host list loaded as the launcher loads it. */
    static MainActivity openHome(String email) {
        Application app = RuntimeEnvironment.getApplication();
        ApiEndpoints.loadHostConfig(JsonUtil.readRawResource(app, R.raw.default_host));
        // Voice prompts play for half a second on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return AppRunner.loginAndOpenHome(email, "secret12");
    }

    /** The phone is on this Wi-Fi network (as the application and this screen see it). */
    public static void onWifi(Context screen, String ssid, String bssid) {
        for (Context c : new Context[]{RuntimeEnvironment.getApplication(), screen}) {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(wm).setConnectionInfo(info);
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
            // mobile data is off
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** The phone joined the device's own access point: the device answers at the network's gateway (DHCP). */
    static void onAccessPoint(Context screen, PairingDevice device) {
        onWifi(screen, device.accessPointName(), "02:00:00:00:00:01");
        byte[] a = PairingDevice.accessPointGateway().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
        for (Context c : new Context[]{RuntimeEnvironment.getApplication(), screen}) {
            shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        }
    }

    /** The add-device page shown on top. */
    static Fragment page(Activity activity) {
        Fragment top = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                top = f;
            }
        }
        return top;
    }

    static void type(Activity activity, int id, String text) {
        TextView v = Phone.viewOf(activity, id);
        v.setText(text);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T viewOf(Activity activity, int id) {
        Fragment f = page(activity);
        View v = f != null && f.getView() != null ? f.getView().findViewById(id) : null;
        return (T) (v != null ? v : activity.findViewById(id));
    }

    /** Opens the add-device host at the page a build opens first (extra_fragment), as startForResult does. */
    static Activity openAddPage(Class<? extends Fragment> page, AddDevBaseFragment.AddDevState state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class);
        intent.putExtra("extra_fragment", page);
        intent.putExtra("status_info", state);
        intent.putExtra("add_to_back_stack", true);
        ShadowChoreographer.setPaused(true);
        ActivityController<AddDeviceActivity> c = Robolectric.buildActivity(AddDeviceActivity.class, intent).create();
        ringerSilent(c.get());
        c.start().postCreate(null).resume().visible();
        AppRunner.settle(1500);
        return c.get();
    }

    /** The phone's ringer is on silent: the scanners then beep not (no sound file is played). */
    static void ringerSilent(Context screen) {
        for (Context c : new Context[]{RuntimeEnvironment.getApplication(), screen}) {
            ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    /** Taps a view of the page shown on top and lets the app settle. */
    static Activity tap(Activity activity, int id) {
        View v = viewOf(activity, id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + page(activity));
        }
        v.performClick();
        AppRunner.settle(1500);
        Activity next = AppRunner.follow(activity);
        return next;
    }

    /** Lets this much time pass on the app's clock (a second at a time; replies arrive in between). */
    static void waitFor(long millis) {
        for (long t = 0; t < millis; t += 1000) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            AppRunner.settle(60);
        }
    }

    /** Lets the app run, its clock moving, until the flow shows a page of this type (up to 15 s), and lays it out. */
    static void waitForPage(Activity activity, Class<? extends Fragment> type) {
        com.cydedex.ui.login.LoginSteps.until(() -> type.isInstance(page(activity)));
        AppRunner.settle(1000);
    }

    /** Taps a button of the dialog shown last. */
    static Activity tapDialog(Activity activity, int which) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        try {
            ((View) d.getClass().getMethod("getButton", int.class).invoke(d, which)).performClick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppRunner.settle(1500);
        return AppRunner.follow(activity);
    }

    /** Hands the add page's result back to the screen that started it, as the system does. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppRunner.settle(2000);
    }

    /** A finger taps the middle of this view: the touch goes down through its window, as a real one does. */
    static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.settle(1500);
    }
}
