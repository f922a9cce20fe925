package com.cydedex.support.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Permissions are asked for by bit flags that callers may combine: 1 camera, 2 storage, 8 SMS,
 * 16 microphone, 64 fine location, 128 coarse location, 256 notifications.
 */
public class PermissionUtil {

    private static final int[] FLAGS = {1, 2, 8, 16, 64, 128, 256};
    private static final String[][] PERMISSIONS = {
            {Manifest.permission.CAMERA},
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.ACCESS_FINE_LOCATION},
            {Manifest.permission.ACCESS_COARSE_LOCATION},
            {"android.permission.POST_NOTIFICATIONS"},
    };

    private static String[] permissionsOf(int flags) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((flags & FLAGS[i]) != 0) {
                for (String p : PERMISSIONS[i]) {
                    list.add(p);
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** True when every permission of the flags is granted. */
    public static boolean hasPermission(Context context, int flags) {
        for (String p : permissionsOf(flags)) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions of the flags; context must be an Activity, else nothing happens. */
    public static void requestPermission(Context context, int flags, int requestCode) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissionsOf(flags), requestCode);
        }
    }

    /** Asks through the fragment, so the result comes to its onRequestPermissionsResult. */
    public static void requestPermission(Fragment fragment, int flags, int requestCode) {
        fragment.requestPermissions(permissionsOf(flags), requestCode);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, 1);
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        requestPermission(activity, 1, requestCode);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, 64);
    }

    public static void requestLocationPermission(Fragment fragment, int requestCode) {
        requestPermission(fragment, 64 | 128, requestCode);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkNotificationPermission(Context context) {
        return hasPermission(context, 256) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    public static void requestNotificationPermission(Activity activity, int checkResult) {
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            requestPermission(activity, 256, 256);
        }
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkStoragePermission(Context context) {
        return hasPermission(context, 2) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    public static void requestStoragePermission(Activity activity, int checkResult) {
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            requestPermission(activity, 2, 2);
        }
    }
}
