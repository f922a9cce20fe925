package com.cydedex.api;

import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.base.JsonBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The callback types of the request builders, and the listeners that turn a reply into them.
 */
public class ApiCallbacks {

    public interface ResultCallback {
        void onResult(int result);
    }

    public interface ResultCallback2<T> {
        void onResult(int result, T item);
    }

    public interface ListListener<T> {
        void onResult(int result, List<T> list);
    }

    /**
     * Also gets the whole reply as text.
     */
    public interface ListCallback<T> {
        void onResult(int result, List<T> list, String json);
    }

    /**
     * Also gets the reply's "total" (the list size when the reply has none).
     */
    public interface AddingDeviceCallback<T> {
        void onResult(int result, List<T> list, int total);
    }

    /**
     * Passes on the result code alone. The callback may be null.
     */
    public static class ResultAdapter implements HttpResultListener {
        private final ResultCallback callback;

        public ResultAdapter(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int code, JSONObject body) {
            if (callback != null) {
                callback.onResult(code);
            }
        }
    }

    /**
     * Reads the reply's "data" array into items of the given class. On success the list is never
     * null (empty when there is no data); on failure it is null. The callback may be null.
     */
    public static class ClassedCallback<T extends JsonBean> implements HttpResultListener {
        private final Class<T> cls;
        private ListListener<T> listListener;
        private ListCallback<T> listCallback;
        private AddingDeviceCallback<T> addingCallback;

        public ClassedCallback(Class<T> cls, ListListener<T> listener) {
            this.cls = cls;
            this.listListener = listener;
        }

        public ClassedCallback(Class<T> cls, ListCallback<T> callback) {
            this.cls = cls;
            this.listCallback = callback;
        }

        public ClassedCallback(Class<T> cls, AddingDeviceCallback<T> callback) {
            this.cls = cls;
            this.addingCallback = callback;
        }

        @Override
        public void onHttpResult(int code, JSONObject body) {
            List<T> list = null;
            if (ResultUtils.isSuccess(code)) {
                list = new ArrayList<>();
                JSONArray data = body.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    T item = JsonBean.createFromJson(cls, data.optJSONObject(i));
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
            if (listListener != null) {
                listListener.onResult(code, list);
            }
            if (listCallback != null) {
                listCallback.onResult(code, list, body.toString());
            }
            if (addingCallback != null) {
                addingCallback.onResult(code, list, body.optInt("total", list != null ? list.size() : 0));
            }
        }
    }
}
