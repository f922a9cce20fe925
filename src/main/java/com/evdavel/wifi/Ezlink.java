/*
 * Collects the devices that ServerEngine reports to its EzLink listener, keeping one static
 * session at a time. start stops any earlier session and registers a fresh OnEzLinkCallback with
 * the engine for TOTAL_TIME_OUT, and stop unregisters it. The callback deduplicates incoming
 * devices and passes the whole accumulated list to the caller's OnRespondListener each time it
 * grows.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;

import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.util.CountdownTimer;

import java.util.ArrayList;
import java.util.List;

public class Ezlink {
    private static final int MONITOR_INTERVAL_TIME = 5 * 1000;
    private static final int MONITOR_START_TIME = 20 * 1000;
    /**
     * 20 000 + 5 000 × 17 = 105 000 ms, handed to the engine as the listen timeout.
     */
    private static final int TOTAL_TIME_OUT = MONITOR_START_TIME + MONITOR_INTERVAL_TIME * 17;
    protected static boolean mIsRunning = false;
    protected static OnEzLinkCallback mOnEzCallback = null;

    /********* 引擎服务函数 *********/
    static private ServerEngine serverEngine() {
        return ServerEngine.getInstance();
    }

    /********* 接口实现 *********/
    public static void start(OnRespondListener listener) {
        if (!mIsRunning) {
            mIsRunning = true;
        }
        // The old callback is silenced and the engine's listening is stopped before the new
        // callback registers, so the earlier listener receives nothing once a new session starts.
        if (null != mOnEzCallback) {
            mOnEzCallback.stopTimer();
            serverEngine().stopEzLinkListen();
        }
        mOnEzCallback = new OnEzLinkCallback(listener);
        serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);
    }

    public static void stop() {
        if (null != mOnEzCallback) {
            if (null != serverEngine()) {
                serverEngine().stopEzLinkListen();
            }
            mOnEzCallback.stopTimer();
            mOnEzCallback = null;
        }
        if (mIsRunning) {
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

        /**
         * Devices match by device_id ignoring case, so ab12 and AB12 count once and the first copy
         * seen is kept; null items are skipped.
         */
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

            // Only growth triggers a report. With 2 stored devices, a batch of 3 that holds 1
            // repeat leaves 4, so onResult(0, list) fires once with the full list; a batch made
            // only of repeats fires nothing.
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

        }

        /**
         * Clearing mListener here is what keeps a stopped or replaced session from reporting
         * further results.
         */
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
