package com.cydedex.config;

/**
 * A job for AsyncTaskRunner: doInBackground runs on a worker thread, then onPostExecute gets its
 * result on the main thread.
 */
public interface DataCallback {
    Object doInBackground(int id, Object params);

    void onPostExecute(Object result);
}
