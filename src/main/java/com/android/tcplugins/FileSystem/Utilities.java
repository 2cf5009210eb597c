package com.android.tcplugins.FileSystem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.nio.charset.Charset;

/**
 * Static helpers, and the permission and account flows that run an activity from a binder thread
 * and wait for the result it leaves in permissionResult or accountAddResult.
 */
public class Utilities {

    /** 0 while a permission request runs, then 1 for granted or -1 for denied or failed. */
    public static volatile int permissionResult = 0;
    /** 0 while the account chooser runs, then 1 for a chosen account or -1. */
    public static volatile int accountAddResult = 0;

    /**
     * Channel used when buildNotification gets a null channelId.
     */
    private static final String CHANNEL_ID = "plugin";

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Charset.forName throws for an unknown or illegal charset name; it never returns null.
     */
    public static String bytesToString(byte[] bytes, int offset, int length, String charset) {
        return new String(bytes, offset, length, Charset.forName(charset));
    }

    public static String bytesToString(byte[] bytes, String charset) {
        return bytesToString(bytes, 0, bytes.length, charset);
    }

    public static byte[] stringToBytes(String s, String charset) {
        return s.getBytes(Charset.forName(charset));
    }

    /** The MIME type of a file name by its extension, or null when it is unknown. */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "dir.x/file" has no extension.
        // "a.tar.gz" gives "gz".
        if (dot < 0 || dot < fileName.lastIndexOf('/'))
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
    }

    public static String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    public static String stripTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** Collapses repeated slashes and drops a trailing one, so "//acc/" becomes "/acc". */
    public static String normalizePath(String path) {
        path = path.replaceAll("/{2,}", "/");
        // A path of length 0 or 1 stays as it is, so "//" becomes "/" and is not stripped to "".
        return path.length() > 1 ? stripTrailingSlash(path) : path;
    }

    /** The plugin path of a URI, e.g. "content://authority/acc/dir" gives "/acc/dir". */
    public static String pathFromUri(String uri) {
        // Only a string that starts with a URI scheme is parsed. A plain path such as "/acc/dir"
        // comes back unchanged.
        return uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? Uri.parse(uri).getPath() : uri;
    }

    /** Scales an icon to 32 dp for the display density. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float density) {
        // For example, density 1.5 gives a 48 by 48 pixel bitmap. The aspect ratio is not kept.
        int size = Math.round(32 * density);
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a notification on the given channel, or the plugin's own one, creating the channel
     * where the platform has channels.
     */
    public static Notification buildNotification(Context context, Bitmap largeIcon, String title, String text,
            PendingIntent contentIntent, int smallIcon, boolean silent, NotificationManager manager, String channelId) {
        Notification.Builder builder;
        if (getApiLevel() >= 26) {
            if (channelId == null)
                channelId = CHANNEL_ID;
            // The title also becomes the channel's name. Silent notifications get a low-importance
            // channel.
            NotificationChannel channel = new NotificationChannel(channelId, title,
                    silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setSmallIcon(smallIcon)
                .setOnlyAlertOnce(silent);
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        return builder.build();
    }

    /**
     * With scoped storage (API 30 and later) the app's local files reach the plugin as streams, not
     * as paths.
     */
    public static boolean isAlternateMode() {
        return getApiLevel() >= 30;
    }

    /**
     * True when the account permissions are granted, asking for them where they are missing.
     */
    public static boolean hasAccountAccess(Context context, PluginFunctions functions) {
        // Below API 23 permissions are granted at install, so there is nothing to ask.
        if (getApiLevel() < 23 || AndroidMFunctions.hasAccountPermissions(context))
            return true;
        // Once a request was denied, askOnce returns false without asking again.
        return askOnce(context, new AltPermissionRequestRunnable(context, functions));
    }

    /**
     * Below API 26 the account permissions give access to the accounts; from API 26 on, accounts
     * are visible only once the user picked them in the account chooser.
     */
    public static boolean requestAccountAccess(Context context, PluginFunctions functions) {
        if (getApiLevel() < 26)
            return hasAccountAccess(context, functions);
        // Only 1 counts as access. A -1 from the chooser or from an interrupted wait means none.
        return runAndWait(new AccountAddRunnable(context, functions)) == 1;
    }

    /**
     * Asks for the notification permission (API 33 and later) or the storage permissions where
     * missing, then for account access. True when account access was given.
     */
    public static boolean requestPermissions(Context context, PluginFunctions functions) {
        // A missing permission starts one request. Its outcome is not used; only account access
        // decides the return value.
        boolean granted = getApiLevel() >= 33 ? AndroidMFunctions.hasNotificationPermission(context)
                : getApiLevel() < 23 || AndroidMFunctions.hasStoragePermissions(context);
        if (!granted)
            askOnce(context, new PermissionRequestRunnable(context, functions));
        return requestAccountAccess(context, functions);
    }

    /** Runs a request unless one was denied before, and remembers a denial in "deniedOnce". */
    private static boolean askOnce(Context context, Runnable request) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Nothing in this class clears the flag, so after one denial no request from askOnce is
        // shown again.
        if (prefs.getBoolean("deniedOnce", false))
            return false;
        if (runAndWait(request) == 1)
            return true;
        // commit writes synchronously, so the flag is stored before the caller goes on.
        prefs.edit().putBoolean("deniedOnce", true).commit();
        return false;
    }

    /**
     * Posts the runnable to the main thread and waits until the activity it starts, or the runnable
     * itself on failure, sets one of the result fields.
     */
    private static int runAndWait(Runnable request) {
        // Both results are reset first. A value left over from an earlier request would end the
        // wait at once.
        permissionResult = 0;
        accountAddResult = 0;
        PluginService.mainHandler.post(request);
        // Polls every 100 ms. Must not be called on the main thread, where the posted request
        // could never run while this loop waits.
        while (permissionResult == 0 && accountAddResult == 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a denial, even though the started activity may
                // still be showing.
                return -1;
            }
        }
        // permissionResult wins when both fields were set.
        return permissionResult != 0 ? permissionResult : accountAddResult;
    }
}
