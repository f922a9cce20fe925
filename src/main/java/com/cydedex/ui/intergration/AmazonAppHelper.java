/*
 * Reports whether the Alexa companion app package is installed by asking PackageManager for its
 * package info.
 */
package com.cydedex.ui.intergration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AmazonAppHelper {
    private static String amazonPackageName = "com.amazon.dee.app";

    public static boolean isAmazonAppInstalled(Context context) {
        boolean isInstalled = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(AmazonAppHelper.amazonPackageName, 0);
            isInstalled = (info != null);
        } catch (PackageManager.NameNotFoundException exception) {
            isInstalled = false;
        }
        return isInstalled;
    }
}
