/*
 * Runs a SmartLink Wi-Fi provisioning session and gathers the devices reported for it from two
 * sources at once. start calls SmartLinkRun from SmartLinkAPI, registers an OnEzLinkCallback as
 * ServerEngine's listener, and starts a countdown that polls the smartLink server endpoint, first
 * after 20 s and then 5 s after each reply. Both sources feed the same callback, which
 * deduplicates devices and reports the growing list to the caller. Static fields hold the single
 * active session; stop tears down the callback and, if a session was running, calls
 * SmartLinkClearup.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.FileNameUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartLink extends SmartLinkAPI {
    private static final int MONITOR_INTERVAL_TIME = 5 * 1000;
    private static final int MONITOR_START_TIME = 20 * 1000;
    /**
     * 20 000 + 5 000 × 17 = 105 000 ms, the first poll delay plus seventeen poll intervals, given
     * to the engine as its listen timeout; the poll loop itself ends only through stopTimer.
     */
    private static final int TOTAL_TIME_OUT = MONITOR_START_TIME + MONITOR_INTERVAL_TIME * 17;
    protected static boolean mIsRunning = false;
    protected static OnEzLinkCallback mOnEzCallback = null;

    /********* 引擎服务函数 *********/
    static private ServerEngine serverEngine() {
        return ServerEngine.getInstance();
    }

    /**
     * Asks the server which devices registered under this task hash, tagging the request with the
     * login token and the current Wi-Fi BSSID. On success, each entry of data becomes an
     * AddDevInfo built from physical_id, device_type and device_model.
     */
    static private void smartLink(String task, final ServerEngine.OnEzLinkListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.smartLink);
        req.put("tokenid", LoginManager2.getToken());
        req.put("smartlink_task", task);
        req.put("gateway_mac", AppUtils.getWifiBssid(CydedexApp.getAppContext()));

        HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject result) {
                // infos stays null on failure or on an empty data array, and mergeLanDevItems
                // treats null as nothing to add.
                List<AddDevInfo> infos = null;

                try {
                    if (ResultUtils.isSuccess(resultCode)) {
                        JSONArray array = result.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            AddDevInfo info = new AddDevInfo(item.getString("physical_id"), item.getInt("device_type"));
                            info.devModel = item.getString("device_model");
                            if (null == infos) {
                                infos = new ArrayList<>();
                            }
                            infos.add(info);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block passes the HTTP code to the listener whatever happened; if
                    // the third entry lacks device_model, the first two are still delivered.
                    if (null != listener) {
                        listener.onCallback(resultCode, infos);
                    }
                }
            }
        });
    }

    /********* 接口实现 *********/
    public static void start(String ssid, String password, OnRespondListener listener) {
        // SmartLinkStartup runs only when no session is active; a restart while running reuses
        // that session and just replaces the callback.
        if (!mIsRunning) {
            SmartLinkStartup();
            mIsRunning = true;
        }
        if (null != mOnEzCallback) {
            mOnEzCallback.stopTimer();
            serverEngine().stopEzLinkListen();
        }
        mOnEzCallback = new OnEzLinkCallback(listener);
        //开始smartlink配置  1通道一，2是通道二
        SmartLinkRun(ssid, password, (AppUtils.isChinese() ? 1 : 2));
        serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);

        // Schedules the first poll 20 s ahead and computes the task hash that the poll will send.
        mOnEzCallback.startTimer(ssid, password);
    }

    public static void stop() {
        if (null != mOnEzCallback) {
            SmartLinkStop();
            if (null != serverEngine()) {
                serverEngine().stopEzLinkListen();
            }
            mOnEzCallback.stopTimer();
            mOnEzCallback = null;
        }
        // SmartLinkClearup pairs with the SmartLinkStartup done when the first session began.
        if (mIsRunning) {
            SmartLinkClearup();
            mIsRunning = false;
        }
    }

    /*********************** 回调列表对象 ***********************/
    @SuppressLint("DefaultLocale")
    static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener, CountdownTimer.TimerCallback {
        ArrayList<AddDevInfo> mList = new ArrayList<>();

        private String smartLinkTask = null;
        private CountdownTimer mTimer = null;
        private OnRespondListener mListener;

        public OnEzLinkCallback(OnRespondListener l) {
            mListener = l;
        }

        private void addLanDevItem(AddDevInfo item) {
            if (null != item) {
                boolean newDevice = true;
                for (AddDevInfo info : mList) {
                    if (info.device_id.equalsIgnoreCase(item.device_id)) {
                        newDevice = false;
                        break;
                    }
                }

                if (newDevice) {
                    mList.add(item);
                }
            }
        }

        private void mergeLanDevItems(List<AddDevInfo> items) {
            if (null == items) {
                return;
            }

            int size = mList.size();
            for (AddDevInfo lanDevInfo : items) {
                addLanDevItem(lanDevInfo);
            }

            // notify result
            if (size < mList.size() && null != mListener) {
                mListener.onResult(0, mList);
            }
        }

        @Override
        public void onCallback(int resultCode, List<AddDevInfo> items) {
            // Engine results merge into the same list as poll results, so a device found by both
            // sources is reported once.
            if (ResultUtils.isSuccess(resultCode)) {
                mergeLanDevItems(items);
            } else if (resultCode == -2) { // 局域网添加，超时
                stopTimer();
                if (null != mListener) {
                    mListener.onResult(resultCode, mList);
                }
            }
        }

        @Override
        public void onTimer(int flag) {
            // Failed polls are ignored but still reschedule, the next poll follows 5 s after the
            // reply, and the loop ends when stopTimer nulls mTimer.
            smartLink(smartLinkTask, new ServerEngine.OnEzLinkListener() {
                @Override
                public void onCallback(int resultCode, List<AddDevInfo> items) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        mergeLanDevItems(items);
                    }

                    if (null != mTimer) {
                        mTimer.startOnce(OnEzLinkCallback.this, MONITOR_INTERVAL_TIME);
                    }
                }
            });
        }

        public void startTimer(String ssid, String password) {
            mTimer = new CountdownTimer();
            // The hash is stored just after scheduling; the first poll reads it only when the
            // timer fires 20 s later.
            mTimer.startOnce(this, MONITOR_START_TIME);

            // An empty or null password hashes the SSID alone, otherwise the SSID followed by the
            // password, and the hash is then upper-cased.
            if (TextUtils.isEmpty(password)) {
                smartLinkTask = FileNameUtil.toHash(ssid).toUpperCase();
            } else {
                smartLinkTask = FileNameUtil.toHash(ssid + password).toUpperCase();
            }
        }

        public void stopTimer() {
            this.mListener = null;
            if (null != mTimer) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }


    /****************** 接口列表 ******************/
    public interface OnRespondListener {
        void onResult(int result, List<AddDevInfo> infos);
    }
}
