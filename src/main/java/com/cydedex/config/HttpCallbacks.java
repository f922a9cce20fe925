package com.cydedex.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends ApiRequests to the cloud and hands each reply to its listener on the main thread. The
 * code is ResultUtils.parseResultCode of the reply; transport failures give -1 (no connection),
 * -2 (timeout), -3 (bad reply) or -6 (no network), a non-200 reply its HTTP status. The body is
 * never null: on a failure it is {"result": code}. When a host can't be reached, the next host
 * of that type (ApiEndpoints.refreshHost) is tried, once per known host.
 */
public class HttpCallbacks {

    public interface HttpResultListener {
        void onHttpResult(int code, JSONObject body);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Set<Call> calls = new HashSet<>();
    private static OkHttpClient client;

    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Queues the request; the listener (may be null) gets the result. A request of a host type
     * without a host (HOST_TYPE_NULL) goes to its path as a whole URL.
     */
    public static boolean send(ApiRequest req, HttpResultListener listener) {
        Logger.debug("http " + req.getUrl());
        if (!isNetworkAvailable()) {
            deliver(listener, -6, null);
            return true;
        }
        enqueue(req, listener, ApiEndpoints.hostCountOrDefault(req.getHostType()));
        return true;
    }

    /**
     * Sends the request on the calling thread (not the main thread) and returns the reply, or
     * null when there is none or it is not JSON.
     */
    public static JSONObject sendNow(ApiRequest req) {
        try {
            Response response = clientFor(req).newCall(buildRequest(req)).execute();
            try {
                return response.isSuccessful() ? new JSONObject(response.body().string()) : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Logger.error("http failed " + req.getUrl() + ": " + e);
            return null;
        }
    }

    /**
     * Cancels every request in flight; their listeners are not called.
     */
    public static void cancelAll() {
        List<Call> pending;
        synchronized (calls) {
            pending = new ArrayList<>(calls);
            calls.clear();
        }
        for (Call call : pending) {
            call.cancel();
        }
    }

    static Request buildRequest(ApiRequest req) {
        Request.Builder builder = new Request.Builder();
        if (req.isUploadRequest()) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> entry : req.getParams().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof File) {
                    File file = (File) value;
                    body.addFormDataPart(entry.getKey(), file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file));
                } else {
                    body.addFormDataPart(entry.getKey(), String.valueOf(value));
                }
            }
            builder.url(req.getUrl()).post(body.build());
        } else if (req.isPostRequest()) {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : req.getParams().entrySet()) {
                body.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
            builder.url(req.getUrl()).post(body.build());
        } else {
            String query = req.getParamString();
            builder.url(query.isEmpty() ? req.getUrl() : req.getUrl() + "?" + query);
        }
        return builder.build();
    }

    static OkHttpClient clientFor(ApiRequest req) {
        return client().newBuilder()
                .readTimeout(req.getReadTimeout(), TimeUnit.MILLISECONDS)
                .connectTimeout(req.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    private static void enqueue(final ApiRequest req, final HttpResultListener listener, final int triesLeft) {
        final Call call;
        try {
            call = clientFor(req).newCall(buildRequest(req));
        } catch (IllegalArgumentException e) {
            // the host is not a usable http(s) URL
            Logger.error("http bad url " + req.getUrl());
            deliver(listener, -3, null);
            return;
        }
        synchronized (calls) {
            calls.add(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (!finish(c)) {
                    return;
                }
                if (e instanceof SocketTimeoutException) {
                    deliver(listener, -2, null);
                } else if (triesLeft > 1) {
                    ApiEndpoints.refreshHost(req.getHostType());
                    enqueue(req, listener, triesLeft - 1);
                } else {
                    Logger.error("http failed " + req.getUrl() + ": " + e);
                    deliver(listener, -1, null);
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!finish(c)) {
                        return;
                    }
                    String text = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        deliver(listener, response.code(), null);
                        return;
                    }
                    JSONObject body = new JSONObject(text);
                    deliver(listener, ResultUtils.parseResultCode(body), body);
                } catch (IOException e) {
                    deliver(listener, e instanceof SocketTimeoutException ? -2 : -1, null);
                } catch (JSONException e) {
                    deliver(listener, -3, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    // Drops a finished call; false when it was cancelled, so nothing is delivered.
    private static boolean finish(Call call) {
        synchronized (calls) {
            return calls.remove(call) && !call.isCanceled();
        }
    }

    private static void deliver(final HttpResultListener listener, final int code, JSONObject body) {
        if (listener == null) {
            return;
        }
        if (body == null) {
            body = new JSONObject();
            try {
                body.put("result", String.valueOf(code));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final JSONObject result = body;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onHttpResult(code, result);
            }
        });
    }

    private static boolean isNetworkAvailable() {
        Context context = CydedexApp.getAppContext();
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
