/*
 * Downloads a URL into a local file on a background task and passes the outcome to a callback. The
 * static download and stopAll calls share one lazily created LoadRequest, guarded by the class
 * lock. Each request becomes a DownloadTask. Its doInBackground opens an HttpURLConnection,
 * streams the body into savePath while polling a volatile cancel flag, and returns a
 * DownloadResult, whose code and file onPostExecute hands to the callback. Codes are 0 for
 * success, the HTTP status for non-200 replies, -2 on timeout, -3 on other errors, and -5 when no
 * step set one.
 */
package com.cydedex.config;

import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/**
 * 异步下载工具
 */
public class LoadRequest extends AsyncTaskRunner {
    private static final String sessionId = UUID.randomUUID().toString();
    /**
     * Volatile so the unlocked null check in getInstance never sees a half-built object; stopAll
     * resets it to null, and the next download then builds a fresh instance.
     */
    protected static volatile LoadRequest instance;

    private LoadRequest() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner one stops two racing threads from each creating one.
     */
    protected static LoadRequest getInstance() {
        if (instance == null) {
            synchronized (LoadRequest.class) {
                if (instance == null) {
                    instance = new LoadRequest();
                }
            }
        }

        return instance;
    }

    /**
     * Takes the same class lock as download, so a racing download enqueues either on the old
     * instance before it is cancelled or on a new one afterwards; with no instance it does
     * nothing.
     */
    public static void stopAll() {
        Logger.debug("LoadRequest -- stopAllTask()");
        synchronized (LoadRequest.class) {
            if (instance != null) {
                instance.cancelAll();
                instance = null;
            }
        }
    }

    /**
     * A null or empty url starts nothing and returns null instead of a handle; otherwise the url
     * becomes the params that doInBackground casts back to a String.
     */
    protected TaskHandle enqueue(String url, String savePath, Callback callback) {
        if (!TextUtils.isEmpty(url)) {
            return getExecutor().execute(0, url, new DownloadTask(savePath, callback));
        }
        return null;
    }

    /**
     * A null listener still runs the download, but nothing is reported because DownloadTask skips
     * null callbacks.
     */
    public static TaskHandle download(String url, String savePath, ProgressListener listener) {
        Logger.info("url = " + url + " -- savePath = " + savePath);
        synchronized (LoadRequest.class) {
            return getInstance().enqueue(url, savePath, listener);
        }
    }

    public interface Callback {
        public void onResult(int code, File file);
    }

    /**
     * 监听下载进度
     */
    public interface ProgressListener extends Callback {
        public void onProgress(long totalLength, long readLength);
    }

    abstract static class CancelableTask implements DataCallback, TaskHandle {
        volatile boolean cancelled = false;

        /**
         * Only raises the flag, and returns true even if the task has already finished;
         * doInBackground notices it at its next check.
         */
        @Override
        public boolean cancel() {
            this.cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    class DownloadTask extends CancelableTask {
        final String savePath;
        final Callback callback;
        final boolean hasProgress;
        final ProgressListener progressListener;

        /**
         * Stays -1 without a progress listener. With one, it takes getContentLength, which is also
         * -1 when the server gives no usable length; in that case the end of doInBackground fills
         * it from the bytes read.
         */
        protected long totalLength = -1;

        public DownloadTask(String savePath, Callback callback) {
            this.savePath = savePath;
            this.callback = callback;
            if (callback instanceof ProgressListener) {
                this.progressListener = (ProgressListener) callback;
            } else {
                this.progressListener = null;
            }
            this.hasProgress = this.progressListener != null;
        }

        /**
         * Creates missing parent directories and an empty file, keeping an existing file as it is.
         * Any failure, including a bare file name whose getParentFile is null, is printed and
         * becomes null, which doInBackground returns with code -5.
         */
        private File createFile(String path) {
            try {
                File file = new File(path);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                return file;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void reportProgress(long readBytes) {
            if (progressListener != null) {
                progressListener.onProgress(totalLength, readBytes);
            }
        }

        /**
         * An exception thrown by the caller's onResult is caught and printed here, so it does not
         * leave the task.
         */
        @Override
        public void onPostExecute(Object object) {
            try {
                if (callback != null) {
                    DownloadResult result = (DownloadResult)object;
                    callback.onResult(result.code, result.file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object doInBackground(int id, Object params) {
            HttpURLConnection connection = null;
            BufferedInputStream input = null;
            FileOutputStream output = null;
            // Starts as code -5 with no file; that code is what the caller sees when the task is
            // cancelled before copying or createFile yields null.
            DownloadResult downloadResult = new DownloadResult();
            if (isCancelled()) {
                return downloadResult;
            }

            try {
                URL url = new URL((String) params);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(60000);
                connection.setConnectTimeout(8000);
                // The request is actually sent here, and the 8 s connect and 60 s read timeouts
                // start to apply.
                int responseCode = connection.getResponseCode();
                if (isCancelled()) {
                    return downloadResult;
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    downloadResult.code = responseCode;
                    return downloadResult;
                }

                input = new BufferedInputStream(connection.getInputStream());
                if (isCancelled()) {
                    return downloadResult;
                }

                downloadResult.file = createFile(savePath);
                if (isCancelled()) {
                    return downloadResult;
                }
                if (downloadResult.file == null) {
                    return downloadResult;
                }
                if (hasProgress) {
                    totalLength = connection.getContentLength();
                }
                // Not in append mode, so an existing file at savePath is truncated and
                // overwritten.
                output = new FileOutputStream(downloadResult.file);
                byte buf[] = new byte[2048];
                int count;
                long readBytes = 0;
                while (!isCancelled() && ((count = input.read(buf)) != -1)) {
                    output.write(buf, 0, count);
                    readBytes += count;
                    reportProgress(readBytes);
                }
                // A cancel during copying deletes the partial file and returns no file with code
                // still -5.
                if (isCancelled()) {
                    if (downloadResult.file.exists()) {
                        downloadResult.file.delete();
                    }
                    downloadResult.file = null;
                } else {
                    output.flush();
                    // With no Content-Length and, say, 5000 bytes read, earlier reports were
                    // onProgress(-1, n); this final one is onProgress(5000, 5000), so the listener
                    // reaches completion.
                    if (0 < readBytes && totalLength < 0L) {
                        totalLength = readBytes;
                        reportProgress(readBytes);
                    }
                    downloadResult.code = 0;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // -2: request timed out
                downloadResult.code = -2;
                downloadResult.file = null;
            } catch (Exception e) {
                e.printStackTrace();
                // -3: request exception
                downloadResult.code = -3;
                downloadResult.file = null;
            } finally {
                closeQuietly(input);
                closeQuietly(output);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return downloadResult;
        }

        class DownloadResult {
            public File file = null;
            public int code = -5;
        }
    }
}
