/*
 * startDownload builds an OkHttp call from the ApiRequest through HttpCallbacks, records its
 * DownloadTask in a shared set and enqueues it. On OkHttp's callback thread the reply is either
 * written by save or turned into a failure code. Each outcome ends in finish, which drops the task
 * from the set and posts onComplete unless the task was cancelled. Keeping tasks in the set lets
 * clear cancel them all. DownloadTask.cancel sets the flag that save and finish check, cancels the
 * call and removes the task.
 */
package com.cydedex.config;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Downloads the file an ApiRequest answers with into a local path. Listeners run on the main
 * thread. Result codes: 0 done, the HTTP status for a non-200 reply, -2 timeout, -3 any other
 * failure. A cancelled download reports nothing and leaves no file.
 */
public class DeviceCache {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Downloads not yet finished, locked on itself because callbacks, cancel and clear reach it
     * from different threads.
     */
    private static final Set<DownloadTask> tasks = new HashSet<>();

    public interface DownloadListener {
        void onProgress(long totalBytes, long readBytes);

        void onComplete(int resultCode, File file);
    }

    public interface ProgressListener {
        void onProgress(long totalBytes, long readBytes);

        void onComplete(int resultCode, File file, String url);
    }

    public static DownloadTask startDownload(ApiRequest req, final String savePath, final DownloadListener listener) {
        // Timeouts come from the request through clientFor, and the URL and body come from
        // buildRequest.
        Call call = HttpCallbacks.clientFor(req).newCall(HttpCallbacks.buildRequest(req));
        final DownloadTask task = new DownloadTask(call);
        synchronized (tasks) {
            tasks.add(task);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // A timeout gives -2 and any other failure gives -3, including the one a cancelled
                // call raises; finish drops that code for a cancelled task.
                finish(task, e instanceof SocketTimeoutException ? -2 : -3, null, listener);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    // Any status other than 200 is reported as itself, for example 404, with no
                    // file.
                    if (response.code() != 200) {
                        finish(task, response.code(), null, listener);
                        return;
                    }
                    File file = save(task, response, savePath, listener);
                    // save returns null only after a cancel, so this -3 is then suppressed by
                    // finish.
                    finish(task, file != null ? 0 : -3, file, listener);
                } catch (SocketTimeoutException e) {
                    finish(task, -2, null, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    finish(task, -3, null, listener);
                } finally {
                    // Closes the response on every path, the early return included.
                    response.close();
                }
            }
        });
        return task;
    }

    /**
     * Cancels every download in progress.
     */
    public static void clear() {
        List<DownloadTask> pending;
        synchronized (tasks) {
            // The set is copied under the lock and the tasks are cancelled outside it, because
            // each cancel removes its task from the set.
            pending = new ArrayList<>(tasks);
        }
        for (DownloadTask task : pending) {
            task.cancel();
        }
    }

    static void remove(DownloadTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    // Writes the body to savePath, reporting progress; null when cancelled (the partial file is
    // deleted).
    private static File save(DownloadTask task, Response response, String savePath, final DownloadListener listener) throws IOException {
        File file = new File(savePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // contentLength is -1 when the length is unknown, and onProgress receives that value
        // unchanged.
        final long total = response.body().contentLength();
        InputStream input = response.body().byteStream();
        FileOutputStream output = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            long read = 0;
            int count;
            // The flag is checked before each read, so a cancel stops writing within one 8 KB
            // buffer.
            while (!task.cancelled && (count = input.read(buf)) != -1) {
                output.write(buf, 0, count);
                read += count;
                // A final copy, so each posted Runnable reports the count reached when it was
                // posted.
                final long done = read;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(total, done);
                    }
                });
            }
        } finally {
            output.close();
            input.close();
        }
        // The partial file is deleted, so nothing half-written stays at savePath.
        if (task.cancelled) {
            file.delete();
            return null;
        }
        return file;
    }

    private static void finish(final DownloadTask task, final int code, final File file, final DownloadListener listener) {
        remove(task);
        // Checked here and again on the main thread, since a cancel can land between the post and
        // the run.
        if (task.cancelled) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!task.cancelled) {
                    listener.onComplete(code, file);
                }
            }
        });
    }
}
