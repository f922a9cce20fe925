package com.cydedex.support.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Runs callbacks on the main thread, once after a delay or repeatedly with a period. Several
 * callbacks can run on one timer; each gets its own tick count (1 on the first tick).
 */
public class CountdownTimer {

    public interface TimerCallback {
        void onTimer(int count);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<TimerCallback, Task> tasks = new HashMap<>();

    private class Task implements Runnable {
        final TimerCallback callback;
        final long period;
        int count = 0;

        Task(TimerCallback callback, long period) {
            this.callback = callback;
            this.period = period;
        }

        @Override
        public void run() {
            if (tasks.get(callback) != this) {
                return;
            }
            count++;
            if (period > 0) {
                handler.postDelayed(this, period);
            } else {
                tasks.remove(callback);
            }
            callback.onTimer(count);
        }
    }

    /** Repeats every period ms, the first tick one period from now. */
    public void start(TimerCallback callback, long period) {
        start(callback, period, period);
    }

    /** Repeats every period ms, the first tick delay ms from now. */
    public void start(TimerCallback callback, long delay, long period) {
        schedule(callback, delay, period);
    }

    /** Ticks once, delay ms from now. */
    public void startOnce(TimerCallback callback, long delay) {
        schedule(callback, delay, 0);
    }

    private void schedule(TimerCallback callback, long delay, long period) {
        cancel(callback);
        Task task = new Task(callback, period);
        tasks.put(callback, task);
        handler.postDelayed(task, delay);
    }

    public boolean hasCallback(TimerCallback callback) {
        return tasks.containsKey(callback);
    }

    public void cancel(TimerCallback callback) {
        Task task = tasks.remove(callback);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }

    public void cancel() {
        tasks.clear();
        handler.removeCallbacksAndMessages(null);
    }
}
