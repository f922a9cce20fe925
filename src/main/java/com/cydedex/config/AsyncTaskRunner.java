package com.cydedex.config;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs DataCallback jobs on worker threads and posts their results to the main thread. Each
 * runner keeps its own jobs, so cancelAll stops only those; the static execute uses a shared one.
 */
public class AsyncTaskRunner {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static AsyncTaskRunner shared;

    private final Executor executor = new Executor();

    public static TaskHandle execute(int id, Object params, DataCallback callback) {
        synchronized (AsyncTaskRunner.class) {
            if (shared == null) {
                shared = new AsyncTaskRunner();
            }
        }
        return shared.getExecutor().execute(id, params, callback);
    }

    protected Executor getExecutor() {
        return executor;
    }

    /**
     * Cancels every job of this runner that has not delivered yet; their onPostExecute is not
     * called.
     */
    public void cancelAll() {
        executor.cancelAll();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static class Executor {
        private final Set<Task> tasks = new HashSet<>();

        public TaskHandle execute(int id, Object params, DataCallback callback) {
            Task task = new Task(this, id, params, callback);
            synchronized (tasks) {
                tasks.add(task);
            }
            task.future = pool.submit(task);
            return task;
        }

        void cancelAll() {
            List<Task> pending;
            synchronized (tasks) {
                pending = new ArrayList<>(tasks);
                tasks.clear();
            }
            for (Task task : pending) {
                task.cancel();
            }
        }

        void remove(Task task) {
            synchronized (tasks) {
                tasks.remove(task);
            }
        }
    }

    private static class Task implements Runnable, TaskHandle {
        final Executor owner;
        final int id;
        final Object params;
        final DataCallback callback;
        volatile boolean cancelled;
        Future<?> future;

        Task(Executor owner, int id, Object params, DataCallback callback) {
            this.owner = owner;
            this.id = id;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                value = callback.doInBackground(id, params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                value = null;
            }
            final Object result = value;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    owner.remove(Task.this);
                    if (!cancelled) {
                        callback.onPostExecute(result);
                    }
                }
            });
        }

        /**
         * A job not started yet never runs; a running one is asked to stop when it is itself a
         * TaskHandle (cooperative), and its result is dropped.
         */
        @Override
        public boolean cancel() {
            cancelled = true;
            owner.remove(this);
            if (future != null) {
                future.cancel(false);
            }
            if (callback instanceof TaskHandle) {
                ((TaskHandle) callback).cancel();
            }
            return true;
        }
    }
}
