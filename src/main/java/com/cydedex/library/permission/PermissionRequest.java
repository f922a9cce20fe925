package com.cydedex.library.permission;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * <p>Asks for runtime permissions from a fragment:
 * {@code PermissionRequest.with(this).requestCode(1).permissions(...).callback(cb).request()}.
 * When all are held already the callback is told at once; otherwise the system asks and the
 * fragment's result (passed on by the base fragment through {@link #onResult}) decides.</p>
 */
public class PermissionRequest {

    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();

    private final Fragment fragment;
    private int requestCode;
    private String[] permissions = new String[0];
    private PermissionCallback callback;

    private PermissionRequest(Fragment fragment) {
        this.fragment = fragment;
    }

    public static PermissionRequest with(Fragment fragment) {
        return new PermissionRequest(fragment);
    }

    public PermissionRequest requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
            return;
        }
        pending.put(requestCode, callback);
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Passes a permission result to the callback waiting for this request code, if any.
     */
    public static void onResult(int requestCode, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted(requestCode);
        } else {
            callback.onDenied(requestCode);
        }
    }
}
