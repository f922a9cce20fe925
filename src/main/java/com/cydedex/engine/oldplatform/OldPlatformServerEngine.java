package com.cydedex.engine.oldplatform;

import android.os.Handler;
import android.os.Looper;

import com.cydedex.AppConfig;
import com.cydedex.data.LoginInfo;
import com.cydedex.support.util.ClientConfig;
import com.cydedex.support.util.Logger;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection to the old platform's access server (ClientCore server type 1), which old
 * platform devices need before they can play. It exists while an old platform account is signed
 * in (OldPlatformBridge makes it); its events reach the observers on the main thread.
 */
public class OldPlatformServerEngine implements GlobalObserver {

    /** ClientCore server type of the old platform */
    static final int SERVER_TYPE = 1;

    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static OldPlatformServerEngine instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GlobalObserver.OnServerObserver> observers = new ArrayList<>();
    private int state = IDLE;

    /** null while no old platform account is signed in */
    public static OldPlatformServerEngine getInstance() {
        return instance;
    }

    /** Makes the engine (once) and connects it with this login. */
    static OldPlatformServerEngine createInstance(LoginInfo info) {
        if (instance == null) {
            instance = new OldPlatformServerEngine();
            ClientCore.Initialize(SERVER_TYPE, instance, "", ClientConfig.getConfig());
        }
        instance.disconnect();
        instance.connect(info);
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    void connect(LoginInfo info) {
        if (state != IDLE) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("token_id", info.mTokenID);
            json.put("client_id", info.userId());
            json.put("encrypt_key", info.user.encrypt_key);
            json.put("encrypt_key_id", info.user.encrypt_key_id);
            json.put("client_version", ClientCore.GetVersion());
            json.put("client_type", 3);
            json.put("cid", "" + AppConfig.productCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ClientCore.ConnectServer(SERVER_TYPE, json.toString());
        state = CONNECTING;
    }

    public void disconnect() {
        if (state != IDLE) {
            ClientCore.DisConnectServer(SERVER_TYPE);
        }
        state = IDLE;
    }

    /** Disconnects for good: the observers, which wait for a connection, are dropped. */
    public void logout() {
        disconnect();
        observers.clear();
    }

    /** Shuts the old platform's side of ClientCore down; the engine is not used again. */
    public void release() {
        disconnect();
        observers.clear();
        ClientCore.UnInitialize(SERVER_TYPE);
        if (instance == this) {
            instance = null;
        }
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public void addObserver(GlobalObserver.OnServerObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(GlobalObserver.OnServerObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void OnGlobalEvent(final int code, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ZEventCode event = ZEventCode.values()[code];
                Logger.info("old platform server: " + event + " " + content);
                switch (event) {
                    case Z_CONN_ACC_SRV_OK:
                        state = CONNECTED;
                        break;
                    case Z_CONN_ACC_SRV_FAILED:
                    case Z_CONN_ACC_SRV_BROKEN:
                    case Z_CONN_ACC_TOKEN_INVALID:
                    case Z_DISCONN_ACC_SRV_OK:
                        state = IDLE;
                        break;
                    default:
                        break;
                }
                for (GlobalObserver.OnServerObserver observer : new ArrayList<>(observers)) {
                    observer.onEvent(event, content);
                }
            }
        });
    }
}
