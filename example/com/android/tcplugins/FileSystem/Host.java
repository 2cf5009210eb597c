// Example host: plays the part of the file manager app that binds this plug-in, which can't be had
// here. Under Robolectric it adds the device's Google accounts, grants the plug-in's permissions as
// a user who allowed them, starts the Drive stand-in and points the "apiBaseUrl" setting at it,
// binds PluginService and talks to it through the IPluginFunctions proxy, as a host in another
// process would. It runs each call on a worker thread, as binder threads do, while the main looper
// turns, and opens each activity that the plug-in starts, answering as a user who allows.
package com.android.tcplugins.FileSystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import drivestub.DriveServer;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final DriveServer drive;
    public final PluginService service;
    public final IPluginFunctions plugin;
    /** Log lines, dialogs and started activities, in order. */
    public final List<String> output = new ArrayList<>();
    /** The answer to dialogs; null is a user who cancels. */
    public String dialogAnswer = "OK";
    /**
     * When echo is null, lines go only to output.
     */
    private final PrintStream echo;

    public Host(PrintStream echo) throws Exception {
        this.echo = echo;
        PluginService.foregroundActive = false; // as in a new process
        // These permissions are granted up front, so the plug-in's permission checks pass as for a
        // user who allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.USE_CREDENTIALS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        drive = new DriveServer();
        // The setting is committed synchronously before the service is created and bound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiBaseUrl", drive.baseUrl()).commit();
        service = Robolectric.buildService(PluginService.class).create().get();
        // The proxy wraps the service's binder, so every call is marshalled through Parcels.
        plugin = new PluginFunctionsProxy(service.onBind(new Intent("com.example.host.IPluginFunctions")));
        plugin.setCallbacks(new IRemoteProgressCallback.Stub() {
            // Progress and file names are dropped; only log lines are recorded.
            @Override public void setProgress(int percent) { }
            @Override public void setFileNames(String source, String target) { }
            @Override public void log(int level, String message) { say("LOG " + level + " " + message); }
        }, new IRemoteDialogCallback.Stub() {
            @Override public String showDialog(int type, String title, String text) {
                say("DIALOG " + type + " " + title + ": " + text.replace('\n', ' '));
                return dialogAnswer;
            }
            @Override public int launchIntent(Intent intent, int flags) {
                say("INTENT " + intent.getAction() + " " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage()));
                // Returning 0 means the host did not start the intent; the interface uses 1 for a
                // started one.
                return 0;
            }
        });
    }

    public void addAccount(String name) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
    }

    void say(String line) {
        // say runs on the worker thread and on the main thread, so additions to output are locked.
        synchronized (output) {
            output.add(line);
        }
        if (echo != null)
            echo.println(line);
    }

    /** Runs a plug-in call on a worker thread while the main looper turns. */
    public <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The main looper turns every 5 ms, so main-thread work that the call waits on can run. A
        // final turn after the call ends flushes what it posted last.
        while (!task.isDone()) {
            turn();
            Thread.sleep(5);
        }
        turn();
        // An exception from the call comes back wrapped in an ExecutionException.
        return task.get();
    }

    private void turn() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        Intent intent;
        // Every started activity is drained and logged, but only screens of this package are
        // opened.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            say("START " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                open(intent);
        }
    }

    /** Opens one of the plug-in's screens and answers it as a user who allows. */
    private void open(Intent intent) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            ShadowActivity shadow = shadowOf(activity);
            // The last permission request is answered with the current grants, so the permissions
            // granted in the constructor come back granted.
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null) {
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++)
                    results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
            Account[] accounts = AccountManager.get(app).getAccountsByType("com.google");
            // The account chooser gets the first Google account. With no accounts, the chooser
            // stays unanswered.
            if (chooser != null && accounts.length > 0) {
                shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name));
                // the screen may go on working on its own threads before it closes
                for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                }
            }
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            // A screen still open is paused and stopped, not destroyed.
            if (!activity.isFinishing())
                controller.pause().stop();
        } catch (ReflectiveOperationException | InterruptedException e) {
            // A screen that cannot be opened is logged instead of failing the call.
            say("CANNOT OPEN " + intent + ": " + e);
        }
    }
}
