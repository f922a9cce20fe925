package com.cydedex.config;

import okhttp3.Call;

/**
 * A download started by DeviceCache.startDownload; cancel stops it and drops its result.
 */
public class DownloadTask implements TaskHandle {
    final Call call;
    volatile boolean cancelled;

    DownloadTask(Call call) {
        this.call = call;
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        call.cancel();
        DeviceCache.remove(this);
        return true;
    }
}
