/*
 * Hosts the add-device flow and keeps a shared map of candidate devices that its fragments read
 * back through the public getters. Fragments start timed loops: startPolling asks the server every
 * 2 s for devices being added, while startSearch rescans over Bluetooth every 500 ms, and each
 * loop reschedules itself from its own callback through the single handler. Results merge into
 * foundDevices keyed by device id, minus entries the fragments mark as ignored, and the handler
 * reports progress and timeouts as EventBus messages. Destroying the activity nulls the handler,
 * and every loop checks for that before rescheduling.
 */
package com.cydedex.ui.devadd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.ui.devadd.scan.WirelessPowerUpFragment;
import com.cydedex.ui.fragment.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AddDeviceActivity extends BaseFragmentActivity
{
    /**
     * Candidates from every scan and poll, keyed by device_id; the first entry for an id is kept
     * and nothing here removes one, so the map only grows while the activity lives.
     */
    private HashMap<String, AddDevInfo> foundDevices = new HashMap<String, AddDevInfo>();
    private BluetoothHelper scanner;
    /**
     * Ids the user chose to skip; stays null until the first add call, so every reader handles
     * null.
     */
    private HashMap<String, AddDevInfo> ignoredDevices;
    /**
     * Set once a LAN scan has found a non-ignored device; the next scan result then posts message
     * 7, so the notice comes one 500 ms cycle later.
     */
    private boolean pendingNotify = false;
    /**
     * Physical ids already toasted as linked elsewhere; HashSet.add returns false on a repeat,
     * which is what limits the toast to once per id.
     */
    private HashSet<String> otherAccountNotified = new HashSet<String>();

    // Drives the polling loops and posts the matching events to the fragments.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Fires once, 90 s after startPolling, then hands over to message 2, which repeats
            // every 30 s posting event 324 until message 3 removes it.
            case 1: {
                    EventBus.post(new EventMessage(323));

                    AddDeviceActivity.this.handler.sendEmptyMessageDelayed(2, 30000);
                }

                break;
            case 2: {

                    EventBus.post(new EventMessage(324));

                    AddDeviceActivity.this.handler.sendEmptyMessageDelayed(2, 30000);
                }

                break;
            // Sent after a poll or scan that leaves foundDevices non-empty; it stops the 1/2
            // timers but not message 4, so polling keeps running and event 325 is posted again on
            // each later successful cycle.
            case 3: {
                    AddDeviceActivity.this.handler.removeMessages(1);
                    AddDeviceActivity.this.handler.removeMessages(2);
                    EventBus.post(new EventMessage(325));
                }
                break;
            case 4: {
                    AddDeviceActivity.this.pollAddingDevices();
                }
                break;
            case 5: {
                    AddDeviceActivity.this.scanNewDevices();
                }
                break;
            // Timeout for startSearch after 60 s: dropping message 8 ends the LAN scan loop, then
            // event 336 is posted.
            case 6: {
                    AddDeviceActivity.this.handler.removeMessages(8);
                    EventBus.post(new EventMessage(336));
                }
                break;
            // Posted by scanLanDevices once a candidate is pending; removing 6 cancels the 60 s
            // timeout so only event 337 reaches the fragments.
            case 7: {
                    AddDeviceActivity.this.handler.removeMessages(6);
                    AddDeviceActivity.this.handler.removeMessages(8);
                    EventBus.post(new EventMessage(337));
                }
                break;
            case 8: {
                    AddDeviceActivity.this.scanLanDevices();
                }
                break;
            case 9: {
                    AddDeviceActivity.this.pollAddingDevicesFallback();
                }
                break;
            case 10: {
                    AddDeviceActivity.this.handler.removeMessages(9);
                    EventBus.post(new EventMessage(339));
                }
                break;
            // Counterpart of case 3 for the fallback poll; it removes only the 9 and 10 messages
            // already queued when it runs.
            case 11: {
                    AddDeviceActivity.this.handler.removeMessages(9);
                    AddDeviceActivity.this.handler.removeMessages(10);
                    EventBus.post(new EventMessage(325));
                }
                break;
            }

        }

    };

    /**
     * Server poll behind message 4; whatever the reply, the callback schedules the next poll 2 s
     * later, so a failed or empty reply just retries. Example: a successful reply with two items,
     * one in state 2, adds one entry and toasts once.
     */
    private void pollAddingDevices() {
        DeviceRequests.getAddingDevices(true, new ApiCallbacks.AddingDeviceCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int code, java.util.List<AddingDeviceItem> datas, int total) {
                if (ResultUtils.isSuccess(code) && datas != null && datas.size() > 0) {
                    for (AddingDeviceItem addingDevice : datas) {
                        // Devices in state 2 are never added; the toast is shown once per device id
                        // while the server still lists them.
                        if(addingDevice.device_state == 2){
                            Log.e("aaa","其他账号添加A   ========  "+addingDevice.physical_id);
                            if (AddDeviceActivity.this.otherAccountNotified.add(addingDevice.physical_id)) {
                                Toast.makeText(CydedexApp.getAppContext(),"The device is already linked to another account.", Toast.LENGTH_SHORT).show();
                            }
                            continue;
                        }
                        AddDevInfo lanDevInfo = new AddDevInfo(addingDevice.physical_id, addingDevice.device_type, addingDevice.pic_url, addingDevice.physical_id, addingDevice.trial_duration);
                        // Keeps the entry already stored for this id, so a later poll with changed
                        // fields does not replace it.
                        if (!AddDeviceActivity.this.foundDevices.containsKey(lanDevInfo.device_id)) {
                            AddDeviceActivity.this.foundDevices.put(lanDevInfo.device_id, lanDevInfo);
                        }
                    }

                    // Tests the whole map, not this reply, so once anything was found message 3 is
                    // sent on every later successful poll.
                    if (AddDeviceActivity.this.foundDevices.size() > 0) {
                        Message msg = new Message();
                        msg.what = 3;
                        if (AddDeviceActivity.this.handler != null) {
                            AddDeviceActivity.this.handler.sendMessage(msg);
                        }
                    }
                }

                // The handler is null after onDestroy; checking here stops the loop from
                // rescheduling on a destroyed activity.
                if (AddDeviceActivity.this.handler != null) {
                    AddDeviceActivity.this.handler.sendEmptyMessageDelayed(4, 2000);
                }
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on and wakes it, since the flow waits on timers of up to 90 s.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // Held false for the activity's lifetime; onDestroy writes true back.
        AppSettings.putBoolean("key_wait_random_second", false);

        if(AppConfig.isCloudFlavor()) {
            LoginManager2.fetchCloudStatus(null);
        }
    }

    @Override
    protected void onDestroy() {
        AppSettings.putBoolean("key_wait_random_second", true);

        if (this.handler != null) {
            // Removing all messages drops queued loop steps, and nulling the handler makes
            // callbacks still in flight skip rescheduling.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack there is nothing to pop, so the activity closes.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if(stackCount == 0) {
            finish();
        } else {

            // A visible fragment may consume the back press itself.
            boolean flag = true;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // No break: every visible AddDevBaseFragment gets handleBackPressed, and any one
            // returning true cancels the default handling.
            for(int i = 0; i < fragments.size(); ++i) {
                Fragment fragment = fragments.get(i);
                if(fragment != null && fragment instanceof AddDevBaseFragment && fragment.isVisible()) {
                    if(((AddDevBaseFragment)fragment).handleBackPressed()) {
                        flag = false;
                    }
                }
            }

            // Example: one entry left and no fragment consumed the press, so finish() runs and
            // super.onBackPressed() is still called afterwards.
            if(getSupportFragmentManager().getBackStackEntryCount() == 1 && flag) {
                finish();
            }
            if(flag) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Chooses the first fragment class by flavor and passes it as extra_fragment; the result comes
     * back to parentFragment under reqCode.
     */
    public static void startForResult(Fragment parentFragment, Context context, int reqCode) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        if(AppConfig.isPrimaryFlavor() || AppConfig.isCloudFlavor()) {
            intent.putExtra("extra_fragment", WirelessPowerUpFragment.class);
        } else if(AppConfig.isWirelessFlavor()) {
             intent.putExtra("extra_fragment", WirelessPowerUpFragment.class);
        } else {
            intent.putExtra("extra_fragment", AddDevMainFragment.class);
        }
        intent.putExtra("add_to_back_stack", true);
        parentFragment.startActivityForResult(intent, reqCode);
    }

    /**
     * One Bluetooth scan behind message 8; each result reschedules the next scan 500 ms later,
     * forming the loop startSearch begins. Only devices for which notBindByAny() is true are kept.
     */
    private void scanLanDevices() {
        scanner = new BluetoothHelper();
        scanner.startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> devs) {
                if(devs != null) {
                    for(AddDevInfo dev : devs) {
                        if(dev.notBindByAny() && !foundDevices.containsKey(dev.device_id)) {
                            foundDevices.put(dev.device_id, dev);
                        }
                    }

                    // Checked before pendingNotify is set below, so the first result with a
                    // candidate only arms the flag. Example: scan A finds a new device and sets
                    // the flag; scan B 500 ms later sends message 7.
                    if(pendingNotify) {
                        Message message = new Message();
                        message.what = 7;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    }

                    if(foundDevices.size() > 0 && getPendingDevices() != null) {
                        pendingNotify = true;
                    }
                }
                // Queued after message 7 was sent; message 7 removes it only if it is handled
                // after this line runs.
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(8, 500);
                }
            }
        });
    }

    /**
     * Same server poll as pollAddingDevices but driven by message 9 and without the state-2 check,
     * so such devices are added too; a non-empty map sends message 11.
     */
    private void pollAddingDevicesFallback() {
        DeviceRequests.getAddingDevices(true, new ApiCallbacks.AddingDeviceCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int code, java.util.List<AddingDeviceItem> datas, int total) {
                if (ResultUtils.isSuccess(code) && datas != null && datas.size() > 0) {
                    for (AddingDeviceItem addingDevice : datas) {
                        AddDevInfo lanDevInfo = new AddDevInfo(addingDevice.physical_id, addingDevice.device_type, addingDevice.pic_url,addingDevice.physical_id, addingDevice.trial_duration);
                        if (!foundDevices.containsKey(lanDevInfo.device_id))
                        {
                            foundDevices.put(lanDevInfo.device_id, lanDevInfo);
                        }
                    }

                    if (foundDevices.size() > 0) {
                        Message msg = new Message();
                        msg.what = 11;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                }

                if (handler != null) {
                    handler.sendEmptyMessageDelayed(9, 2000);
                }
            }

        });
    }

    /**
     * Bluetooth scan behind message 5 that reschedules itself every 2 s; it filters on hasBind()
     * instead of notBindByAny() and reports through message 3 like the server poll.
     */
    private void scanNewDevices() {
        scanner = new BluetoothHelper();
        scanner.startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> devs) {
                if(devs != null) {
                    for(AddDevInfo dev : devs) {

                        if((!dev.hasBind()) && !foundDevices.containsKey(dev.device_id)) {
                            foundDevices.put(dev.device_id, dev);
                        }
                    }

                    if(foundDevices.size() > 0) {
                        Message msg = new Message();
                        msg.what = 3;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                }
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(5, 2000);
                }
            }
        });
    }

    /**
     * A null device still creates the map, so after any call getIgnoredDevices returns a map
     * rather than null.
     */
    public void addIgnoredDevice(AddDevInfo device) {
        if(ignoredDevices == null) {
            ignoredDevices = new HashMap<String, AddDevInfo>();
        }

        if(device != null) {
            ignoredDevices.put(device.device_id, device);
        }
    }

    /**
     * The list and its entries must be non-null; dev.device_id is read without a check.
     */
    public void addIgnoredDevices(ArrayList<AddDevInfo> devices) {
        if(ignoredDevices == null) {
            ignoredDevices = new HashMap<String, AddDevInfo>();
        }

        for(AddDevInfo dev : devices) {
            ignoredDevices.put(dev.device_id, dev);
        }
    }

    /**
     * The 60 s timeout (6) is queued before the first scan (8), which runs at once. Both calls use
     * handler directly, so this must come before onDestroy.
     */
    public void startSearch() {
        this.handler.sendEmptyMessageDelayed(6, 60000);
        this.handler.sendEmptyMessage(8);
    }

    /**
     * Drops every queued step of all loops at once; the handler stays usable, so startSearch or
     * startPolling can restart afterwards.
     */
    public void cancelPendingMessages() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * First status event (1) after 90 s and first poll (4) after 2 s.
     */
    public void startPolling() {
        this.handler.sendEmptyMessageDelayed(1, 90000);
        this.handler.sendEmptyMessageDelayed(4, 2000);
    }

    /**
     * Returns the live map, or null if nothing has been ignored yet; changes made by the caller
     * affect getPendingDevices.
     */
    public HashMap<String, AddDevInfo> getIgnoredDevices() {
        return ignoredDevices;
    }

    /**
     * Returns null both when nothing is found and when every found device is ignored, never an
     * empty list; order follows HashMap iteration and is unspecified.
     */
    public ArrayList<AddDevInfo> getPendingDevices() {
        if(foundDevices != null && foundDevices.size() > 0) {
            ArrayList<AddDevInfo> res = null;
            if(ignoredDevices == null) {
                for(AddDevInfo dev : foundDevices.values()) {
                    if(res == null) {
                        res = new ArrayList<AddDevInfo>();
                    }
                    res.add(dev);
                }
            } else {
                for(AddDevInfo dev : foundDevices.values()) {
                    if(!ignoredDevices.containsKey(dev.device_id)) {
                        if(res == null) {
                            res = new ArrayList<AddDevInfo>();
                        }
                        res.add(dev);
                    }
                }
            }
            return res;
        } else {
            return null;
        }
    }

    /**
     * Same filter as getPendingDevices but returns the first match; with HashMap ordering, which
     * device comes first is not fixed.
     */
    public AddDevInfo getFirstPendingDevice() {
        if(foundDevices != null && foundDevices.size() > 0) {
            if(ignoredDevices == null) {
                Iterator<AddDevInfo> iterator = foundDevices.values().iterator();
                if(iterator.hasNext()) {
                    return iterator.next();
                }
            } else {
                for(AddDevInfo dev : foundDevices.values()) {
                    if(!ignoredDevices.containsKey(dev.device_id)) {
                        return dev;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds nothing to the base handling.
     */
    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }
}
