package com.android.tcplugins.FileSystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Class to reference functions that require Android API level 23 (runtime permissions and
 * settings write access).
 */
@TargetApi(Build.VERSION_CODES.M)
public class AndroidMFunctions {
    private static String ACCOUNTS_PERMISSION = android.Manifest.permission.GET_ACCOUNTS;
    private static String CREDENTIALS_PERMISSION = android.Manifest.permission.USE_CREDENTIALS;
    private static String WRITE_STORAGE_PERMISSION =
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static String READ_STORAGE_PERMISSION =
        android.Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * POST_NOTIFICATIONS only exists on newer platforms; the check below relies on the runtime
     * knowing it.
     */
    private static String NOTIFICATION_PERMISSION = android.Manifest.permission.POST_NOTIFICATIONS;



    /**
     * Requires API 23 and later, like the rest of this class.
     */
    public static boolean canWriteSettings(Context context) {
        return (Settings.System.canWrite(context));
    }
    /**
     * Function to check and return whether the plugin has the permissions needed to access a
     * Google account.
     * @param context An Android Context from which to check the permissions
     * @return True if the plugin has the needed permissions, False otherwise
     */
    public static boolean hasAccountPermissions(Context context) {
        // Both permissions must be granted; either one missing gives false.
        return (context.checkSelfPermission(ACCOUNTS_PERMISSION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(CREDENTIALS_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Function to check and return if the application can post notifications.
     * @param context An Android Context from which to check the application's permission to post notifications.
     * @return True if the application can post notifications.
     */
    public static boolean hasNotificationPermission(Context context) {
        return (context.checkSelfPermission(NOTIFICATION_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Function to check and return whether the plugin has the builtin storage permissions (read
     * and write External Storage).
     * @param context An Android Context from which to check the permissions
     * @return True if the plugin has the permissions needed, False otherwise
     */
    public static boolean hasStoragePermissions(Context context) {
        // Both read and write must be granted.
        return (context.checkSelfPermission(WRITE_STORAGE_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(READ_STORAGE_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Function to request that the user grant an application the builtin account permissions (get
     * accounts and use credentials).
     * @param activity The Android Activity that will use the permissions.
     * @param requestCode An integer that will be sent to onRequestPermissionsResult() that can be
     * used to identify the source of the request.
     */
    public static void requestAccountPermissions(Activity activity, int requestCode) {
        // The user may grant only some of these; the result arrives in onRequestPermissionsResult
        // with the given code.
        activity.requestPermissions(new String[] { ACCOUNTS_PERMISSION, CREDENTIALS_PERMISSION
        }, requestCode);
    }

    /*
    * Function to request permission for the application to post notifications
    *
    * @param activity The Activity necessary to request permissions
    */
    public static void requestNotificationPermission(Activity activity) {
        // Always uses request code 1, so the handler cannot tell this apart from other requests
        // using 1.
        activity.requestPermissions(new String[] {NOTIFICATION_PERMISSION}, 1);
    }

    /**
     * Function to request that the user grant an application the builtin storage permissions (read
     * and write external storage).
     * @param activity The Android Activity that will use the permissions
     * @param requestCode An integer that will be sent to onRequestPermissionsResult() that can be
     * used to identify the source of the request.
     */
    public static void requestStoragePermissions(Activity activity, int requestCode) {
        activity.requestPermissions(new String[] { READ_STORAGE_PERMISSION,
            WRITE_STORAGE_PERMISSION }, requestCode);
    }
}
