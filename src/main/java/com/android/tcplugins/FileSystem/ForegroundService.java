package com.android.tcplugins.FileSystem;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.dravero.tcplugins.drive.R;

/**
 * A subclass of IntentService which is capable of running a service in the foreground with the
 * displayed notification being updated.
 */
public class ForegroundService extends IntentService {
    public static final String VALUE_NAME = "VALUE";
    public static final String EXTRA_NAME = "EXTRA";
    /**
     * Set to 0 when the notification is removed; otherwise not read in this class.
     */
    private int lastAction = -1;
    private int lastValue = -1;
    private boolean isForeground = false;
    private NotificationManager notificationManager = null;
    private final IBinder binder = new LocalBinder();

    /**
     * These parameter-type arrays are not referenced in this class.
     */
    private static final Class[] BOOLEAN_PARAM_TYPES = {boolean.class};
    private static final Class[] NOTIFICATION_PARAM_TYPES = {int.class, Notification.class};
    private static final Class[] FLAG_PARAM_TYPES = {boolean.class};

    public ForegroundService() {
        super("TCPluginForegroundService");
    }

    public ForegroundService(String name) {
        super(name);
    }

    /**
     * Extracts the value and text from the intent extras and updates the notification with them.
     * @param intent An Intent that specifies the action to take.
     */
    private void handleExtras(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // A missing VALUE reads as 0, which removes the notification rather than showing one.
        int value = extras.getInt(VALUE_NAME);
        String file = extras.getString(EXTRA_NAME);
        updateNotification(value, file);
    }

    /**
     * Function called by {@link #handleExtras} or externally to update the displayed notification.
     * If value=0, then text is ignored and the previously displayed notification is removed.  If
     * value=0 and there is no notification present, nothing is done.
     *
     * @param value 0 to remove the currently presented notification (if any), any other integer to
     * show or update the notification.
     * @param text A text string or "" to place in the notification (ignored when removing).
     */
    void updateNotification(int value, String text) {
        try {
            // Created lazily and reused on later calls.
            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (value != 0) {
                String title = getString(R.string.B);
                Intent notificationIntent = new Intent();
                notificationIntent.setClassName(LoadingActivity.TOTAL_COMMANDER_PACKAGE, LoadingActivity.TOTAL_COMMANDER_PACKAGE + LoadingActivity.TOTAL_COMMANDER_SUFFIX);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.putExtra("dravero_fileName", "///drive");
                notificationIntent.putExtra("plugin", true);
                // FLAG_IMMUTABLE exists from API 23, so it is added only there.
                int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23) {
                    intentFlag |= PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent contentIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, intentFlag);

                Notification notification = Utilities.buildNotification(this, null, title,
                    text, contentIntent, R.drawable.x, true, notificationManager, null);
                // Keeps the notification from being swiped away while work is in progress.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                // The first update enters the foreground state; later ones only replace
                // notification 1 in place.
                if (!isForeground) {
                    startForeground(1, notification);
                }
                else {
                    notificationManager.notify(1, notification);
                }
                isForeground = true;
            }
            else {
                // Removing when not in the foreground does nothing.
                if (isForeground) {
                    lastAction = 0;
                    stopForegroundCompat();
                    try {
                        // The cancel is guarded separately so that a failure still clears
                        // isForeground.
                        notificationManager.cancel(1);
                    }
                    catch (Throwable ignored) {
                    }
                    isForeground = false;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Leaves the foreground state and removes its notification, using stopForeground(int) on
     * API 24 and later and stopForeground(boolean) otherwise.
     */
    void stopForegroundCompat() {
        try {
            // The int overload is used from API 24; STOP_FOREGROUND_REMOVE is the same flag passed
            // as true below.
            if (Build.VERSION.SDK_INT >= 24) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            else {
                stopForeground(true);
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Returns the local binder of this service.
     * @param arg0 An Intent.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Removes the notification and ends the wait loop of {@link #onHandleIntent}.
     */
    @Override
    public void onDestroy() {
        // Clearing the flag ends the wait loop in onHandleIntent if it is still running.
        updateNotification(0, "");
        PluginService.foregroundActive = false;
        super.onDestroy();
    }

    /**
     * Handles an Intent by updating the notification, then waits while the plugin service keeps
     * the foreground flag set.
     * @param intent An Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        handleExtras(intent);
        // Keeps the worker thread busy so that the service stays started; it polls once per second
        // and exits only when the flag is cleared.
        while (PluginService.foregroundActive == true) {
            try {
                Thread.sleep(1000);
            }
            catch (Throwable ex) {
            }
        }
        // remain in foreground until the foreground flag is cleared
    }


    /**
     * Binder class giving local access to this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Valid only within the same process; used for direct calls such as updateNotification.
         */
        ForegroundService getService() {
            return ForegroundService.this;
        }
    }

}
