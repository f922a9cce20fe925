/*
 * Static helpers built on the context from CydedexApp.getContext(). They cover resource lookups by
 * name or id, toasts, starting a service in the foreground, and a few view and device checks.
 * Every toast method goes through makeToast, which reuses one cached Toast and restores its first
 * placement on each reuse. On Android 8.0 or later, a service started with startServiceCompat must
 * then call startForegroundNotification, which registers the single notification channel cached in
 * notificationChannel.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import java.lang.reflect.Method;

public class AppUtil
{
    /**
     * This is the one Toast that every show method reuses, together with the gravity and offsets
     * it had when first made. It stays null until the first toast is shown.
     */
    private static ToastState cachedToast;
    /**
     * The first startForegroundNotification call on Android 8.0 or later creates this channel, and
     * the process keeps it. Later calls with other ids or names do not make new channels.
     */
    private static NotificationChannel notificationChannel = null;

    /**
     * 根据资源名和资源类型获取包中的资源ID
     * @param resName 资源名
     * @param resType 资源类型，取值举例 layout, drawable, string, ...
     * @return
     */
    public static int getResourceId(String resName, String resType)
    {
        Resources resources = getAppResources();
        // getIdentifier returns 0 when this package has no resource of that name and type, so
        // callers should treat 0 as not found.
        int id = resources.getIdentifier(resName, resType, getAppPackageName());
        return id;
    }

    /**
     * 获取应用包名
     * @return
     */
    public static String getAppPackageName()
    {
        return  getAppContext().getPackageName();
    }

    /**
     * 获取当前应用的入门类Application
     * @return
     */
    public static Context getAppContext()
    {
        return CydedexApp.getContext();
    }

    /**
     * 获取应用的资源
     * @return
     */
    public static Resources getAppResources()
    {
        return getAppContext().getResources();
    }

    /**
     * 获取状态栏高度
     * @return
     */
    public static int getStatusBarHeight()
    {
	    // This looks up the framework's own dimen, not an app resource, and converts it to whole
	    // pixels for the current density.
	    int resourceId = getAppResources().getIdentifier("status_bar_height", "dimen", "android");
        return getAppResources().getDimensionPixelOffset(resourceId);
    }

    /**
     * 获取底部按钮高度
     * @return
     */
    public static int getNavigationBarHeight()
    {
        // This is the same lookup as getStatusBarHeight, but for the framework navigation bar
        // dimen. It reports that size whether or not a bar is shown; hasNavigationBar decides
        // that.
        int resourceId = getAppResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return getAppResources().getDimensionPixelOffset(resourceId);
    }

    /**
     * 根据资源名和资源类型获取包中的资源ID
     * @param resName 资源名
     * @return
     */
    public static int getDrawableId(String resName)
    {
        return getResourceId(resName, "drawable");
    }

    /**
     * 根据资源ID和参数返回格式化后的文字值
     * @param id
     * @param values
     */
    public static String getStringFormatted(int id, Object... values)
    {
        // values fill the string resource's format placeholders in order, for example %1$s and
        // %2$d.
        return getAppResources().getString(id, values);
    }

    /**
     * 根据资源名和string类型获取包中的资源ID
     * @param resName 资源名
     * @return
     */
    public static int getStringId(String resName)
    {
        return getResourceId(resName, "string");
    }

    /**
     * 根据id取得布尔类型值
     * @param id
     * @return
     */
    public static boolean getBoolRes(int id){
        return getAppResources().getBoolean(id);
    }

    /**
     * 根据资源ID返回文字值
     * @param id 资源ID
     * @return
     */
    public static String getStringRes(int id) {
        return getAppResources().getString(id);
    }

    /**
     * 显示短时间的Toast提示文字
     * @param text  需要显示的文本，如果为null则无效
     */
    public static void showShortToast(CharSequence text)
    {
        // Null and empty text are both skipped, so an empty toast never appears.
        if (!TextUtils.isEmpty(text)) {
            makeToast(text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示短时间的Toast提示文字
     * @param resId  需要显示的文本，如果为null则无效
     */
    public static void showShortToastRes(int resId)
    {
        // Ids of 0 or below are ignored. The resolved string then goes through the same empty
        // check as showShortToast.
        if (resId > 0) {
            showShortToast(getStringRes(resId));
        }
    }

    /**
     * 显示长时间的Toast提示文字
     * @param text  需要显示的文本，如果为null则无效
     */
    public static void showLongToast(CharSequence text)
    {
        if (!TextUtils.isEmpty(text)) {
            makeToast(text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示长时间的Toast提示文字
     * @param resId  需要显示的文本，如果为null则无效
     */
    public static void showLongToastRes(int resId)
    {
        if (resId > 0) {
            showLongToast(getStringRes(resId));
        }
    }

    /**
     * 显示居中短时间的Toast提示文字
     * @param text  需要显示的文本，如果为null则无效
     */
    public static void showCenteredToast(CharSequence text)
    {
        if (!TextUtils.isEmpty(text)) {
            Toast toast = makeToast(text, Toast.LENGTH_SHORT);
            // Gravity is set on the shared cached toast. makeToast restores the original placement
            // on the next reuse, so later short or long toasts are not centered.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * 显示居中短时间的Toast提示文字
     * @param resId  需要显示的文本，如果为null则无效
     */
    public static void showCenteredToastRes(int resId)
    {
        if (resId > 0) {
            showCenteredToast(getStringRes(resId));
        }
    }

    /**
     * 以适配android 8.0的方式启动service
     * @param context
     * @param intent
     */
    public static void startServiceCompat(Context context, Intent intent) {
        // From Android 8.0, the service started here must soon call startForeground, for example
        // via startForegroundNotification, or the system stops it. Earlier versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void ensureNotificationChannel(Context context, String channelId, String channelName, int importance) {
        // Only the first call creates and registers a channel. Later calls reuse it and ignore
        // their channelId, channelName and importance.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(true);
            NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * 开启前台服务式通知
     * @param s
     */
    public static void startForegroundNotification(Service s)
    {
        // Below Android 8.0 nothing is posted and the service is not moved to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "cydedexService";
            // The channel must exist before a notification that names it is posted. Low importance
            // keeps this ongoing notification quiet.
            ensureNotificationChannel(s, notificationChannelId, "notification", NotificationManager.IMPORTANCE_LOW);
            Notification notification = new androidx.core.app.NotificationCompat.Builder(s, notificationChannelId)
                .setContentTitle(s.getResources().getString(R.string.app_name))
                .setContentText(s.getResources().getString(R.string.txt_service_notification, s.getResources().getString(R.string.app_name)))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_logo)
                .setAutoCancel(true)
                .setSound(null)
                .build();
            // The notification id is fixed at 10000, so repeated calls replace the same
            // notification instead of adding new ones.
            s.startForeground(10000, notification);
        }
    }

    @SuppressLint("ShowToast")
    private static Toast makeToast(CharSequence message, int duration)
    {
        // On first use the toast is built from the application context, and ToastState records its
        // default gravity and offsets.
        ToastState toastState = cachedToast;
        if (toastState == null) {
            Toast toast = Toast.makeText(getAppContext(), message, duration);
            cachedToast = new ToastState(toast);
        } else {
            // Reuse updates text and duration and resets the position. This undoes any setGravity
            // a caller such as showCenteredToast applied last time.
            toastState.toast.setText(message);
            toastState.toast.setDuration(duration);
            toastState.applyPosition();
        }
        // The caller always gets the cached toast, so changes it makes stay on that toast until
        // the next reuse resets placement.
        return cachedToast.toast;
    }

    /**
     * 设置EditText为只读状态
     * @param editText
     * @param value
     */
    public static void setEditTextReadOnly(EditText editText, boolean value) {
        // A null field is ignored.
        if (null == editText) return;
        // Passing true hides the cursor and blocks both key and touch focus. Passing false turns
        // all three back on.
        editText.setCursorVisible(!value);
        editText.setFocusable(!value);
        editText.setFocusableInTouchMode(!value);
    }

    public static PackageInfo getPackageInfoSafe()
    {
        PackageInfo packageInfo = null;
        try
        {
            // Flag 0 asks for the basic package data only.
            packageInfo = getAppContext().getPackageManager().getPackageInfo(getAppPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace(System.err);
        }
        // This never returns null. On lookup failure it returns an empty PackageInfo with default
        // fields, so callers must not assume versionName is set.
        if (packageInfo == null)
        {
            packageInfo = new PackageInfo();
        }
        return packageInfo;
    }

    public static boolean isPortrait() {
        Configuration configuration = getAppResources().getConfiguration();
        return Configuration.ORIENTATION_PORTRAIT == configuration.orientation;
    }

    public static int getColorValue(int resID) {
        return getAppResources().getColor(resID);
    }

    public static int dpToPx(Context context, float dbValue){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel before truncation. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px.
        return (int)(dbValue * scale + 0.5f);
    }

    public static boolean hasNavigationBar() {
        boolean hasNavigationBar = false;
        // This starts from the framework's config_showNavigationBar flag when that resource
        // exists. Otherwise it starts from false.
        int showId = getAppResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (showId > 0) {
            hasNavigationBar = getBoolRes(showId);
        }

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties is reached by reflection. The static get is invoked with the class
            // as receiver, and Java ignores the receiver for static methods.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // The property overrides the framework flag: "1" means no navigation bar and "0" means
            // one. Any other value, or any reflection failure caught below, keeps the flag.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * 缓存的Toast及其初始位置
     */
    static final class ToastState {
        public final Toast toast;
        public final int gravity;
        public final int xOffset;
        public final int yOffset;

        /**
         * The constructor reads the placement from the freshly made toast before any caller
         * changes it, so applyPosition can restore it later.
         */
        public ToastState(Toast toast) {
            this.toast = toast;
            this.gravity = toast.getGravity();
            this.xOffset = toast.getXOffset();
            this.yOffset = toast.getYOffset();
        }

        public void applyPosition() {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    /**
     * 自定义的输入完成按钮事件监听器
     */
    public static class EditorDoneListener implements TextView.OnEditorActionListener  {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only the Done action is consumed. Other actions return false, so the default editor
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method manager exists and is active,
                // but the Done action counts as handled either way.
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(),0);
                }
                return true;
            }
            return false;
        }
    }
}
