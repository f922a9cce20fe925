package com.cydedex.data.alexa;

import android.text.TextUtils;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;

import org.json.JSONObject;

/**
 * Linking of the account with Alexa: link state, unlinking, and the pages that open the Alexa app
 * (or its store page when the app is missing) on the account-linking screen.
 */
public class AlexaAccountManager {
    private static final AlexaAccountManager instance = new AlexaAccountManager();

    public interface UrlCallback {
        void onUrl(String url);
    }

    public static AlexaAccountManager getInstance() {
        return instance;
    }

    public boolean getLinkStatus(HttpResultListener listener) {
        return DeviceRequests.getAlexaStatus(listener);
    }

    public boolean unlink(HttpResultListener listener) {
        return DeviceRequests.unlinkAlexaAccount(listener);
    }

    /** The page to use when the Alexa app is not installed. */
    public boolean getInstallUrl(UrlCallback callback) {
        return DeviceRequests.getAlexaFallbackUrl(new UrlReply(callback));
    }

    /** The link that opens account linking in the Alexa app. */
    public boolean getOpenUrl(UrlCallback callback) {
        return DeviceRequests.getAlexaAppUrl(new UrlReply(callback));
    }

    /** Hands the "url" of a successful reply (in "data" or at the top) to the callback. */
    private static class UrlReply implements HttpResultListener {
        private final UrlCallback callback;

        UrlReply(UrlCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject body) {
            if (!ResultUtils.isSuccess(result) || body == null) {
                return;
            }
            JSONObject data = body.optJSONObject("data");
            String url = data != null ? data.optString("url") : body.optString("url");
            if (!TextUtils.isEmpty(url)) {
                callback.onUrl(url);
            }
        }
    }
}
