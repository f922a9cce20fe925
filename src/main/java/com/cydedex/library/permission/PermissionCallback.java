package com.cydedex.library.permission;

/**
 * <p>The answer to a {@link PermissionRequest}.</p>
 */
public interface PermissionCallback {

    void onGranted(int requestCode);

    void onDenied(int requestCode);
}
