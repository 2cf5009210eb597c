package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravero.tcplugins.drive.R;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plug-in's own screens and services. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    PluginService service;

    @Before
    public void setUp() {
        PluginService.foregroundActive = false;
        service = Robolectric.buildService(PluginService.class).create().get();
    }

    static void turn() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    AlertDialog click(MainPreferenceActivity a, String key) {
        a.onPreferenceTreeClick(a.getPreferenceScreen(), a.findPreference(key));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        turn();
    }

    @Test
    public void settingsShowFormatsConvertSwitchDialogsAndResult() {
        MainPreferenceActivity a = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        ListPreference word = (ListPreference) a.findPreference("wordProcessing");
        assertEquals("OpenDocument text (odt)", word.getSummary());
        assertEquals(0, shadowOf(a).getResultCode());
        assertTrue(word.getOnPreferenceChangeListener().onPreferenceChange(word, "docx"));
        assertEquals("Word (docx)", word.getSummary());
        assertEquals(3, shadowOf(a).getResultCode());
        EditTextPreference types = (EditTextPreference) a.findPreference("convertTypes");
        CheckBoxPreference convert = (CheckBoxPreference) a.findPreference("convert");
        assertFalse(types.isEnabled());
        convert.getOnPreferenceChangeListener().onPreferenceChange(convert, true);
        assertTrue(types.isEnabled());

        AlertDialog version = click(a, "version_info");
        assertEquals("About Drive plugin", shadowOf(version).getTitle());
        assertTrue(shadowOf(version).getMessage().toString().startsWith("Drive plugin version 1.0\n"));
        press(version, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(version.isShowing());
        AlertDialog licenses = click(a, "licenses");
        assertTrue(shadowOf(licenses).getMessage().toString().contains("OkHttp"));
        press(licenses, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", shadowOf(app).getNextStartedActivity().getDataString());
        AlertDialog privacy = click(a, "privacy");
        assertTrue(shadowOf(privacy).getMessage().toString().startsWith("This plugin connects only to Google Drive"));
        press(privacy, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.google.com/drive/terms-of-service/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadingScreenStartsTheHostOrOffersItsDownload() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity started = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        assertTrue(started.isFinishing());
        assertEquals(LoadingActivity.TOTAL_COMMANDER_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(app).checkActivities(true);
        Activity missing = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        assertFalse(missing.isFinishing());
        assertTrue(((TextView) missing.findViewById(R.id.message)).getText().toString().endsWith("is not installed!"));
        Button download = missing.findViewById(R.id.button);
        assertEquals(View.VISIBLE, download.getVisibility());
        shadowOf(app).checkActivities(false);
        download.performClick();
        assertEquals("market://details?id=" + LoadingActivity.TOTAL_COMMANDER_PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadingScreenWithExtraStartsTheNotificationAndCloses() {
        Activity a = Robolectric.buildActivity(LoadingActivity.class, new Intent().putExtra("extra", "alice")).setup().get();
        assertTrue(a.isFinishing());
        assertTrue(PluginService.foregroundActive);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("EXTRA"));
        assertEquals("Plugin CloudDrive starting...", ShadowToast.getTextOfLatestToast());
    }

    LoginActivity startLogin() {
        Account account = new Account("alice@example.com", "com.google");
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(account);
        PluginService.account = account;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent("doe.Login")).setup().get();
        turn();
        return a;
    }

    @Test
    public void signInHandsTheTokenOver() throws Exception {
        LoginActivity a = startLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_SIGN_IN, signIn.requestCode);
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        for (int i = 0; i < 500 && service.authToken == null; i++)
            Thread.sleep(10);
        assertEquals(GoogleAuthUtil.getToken(app, PluginService.account, "oauth2:https://www.googleapis.com/auth/drive"), service.authToken);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelledSignInRetriesConsentOrEndsWithoutToken() {
        LoginActivity a = startLogin();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", service.authToken);
        assertTrue(a.isFinishing());

        service.authToken = null;
        service.consentIntent = new Intent("consent");
        LoginActivity b = startLogin();
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        turn();
        ShadowActivity.IntentForResult consent = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_AUTH_TOKEN, consent.requestCode);
        assertEquals("consent", consent.intent.getAction());
        shadowOf(b).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtra("authtoken", "t1"));
        assertEquals("t1", service.authToken);
        assertTrue(b.isFinishing());
    }

    @Test
    public void playServicesErrorShowsADialogThatEndsTheLogin() {
        service.playServicesError = 2;
        LoginActivity a = startLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        turn();
        assertEquals(0, service.playServicesError);
        assertTrue(a.isFinishing());
        assertTrue(Robolectric.buildActivity(LoginActivity.class, new Intent("other")).setup().get().isFinishing());
        // a screen that is left with Back and stops while the plug-in's service is gone
        PluginService.instance = null;
        ActivityController<LoginActivity> gone = Robolectric.buildActivity(LoginActivity.class, new Intent("doe.Login")).setup();
        gone.get().onBackPressed();
        gone.pause().stop();
    }

    @Test
    public void accountChooserAndPermissionRequestEndTheWait() throws Exception {
        Host host = new Host(null);
        PluginFunctions functions = host.service.functions;
        // no account to choose: the chooser is closed
        assertFalse(host.call(() -> Utilities.requestAccountAccess(host.service, functions)));
        host.addAccount("alice@example.com");
        assertTrue(host.call(() -> Utilities.requestAccountAccess(host.service, functions)));
        assertTrue(host.output.contains("START " + AccountAddActivity.class.getName()));
        assertEquals(1, Utilities.accountAddResult);
        // a denied permission is asked for once
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        assertFalse(host.call(() -> Utilities.hasAccountAccess(host.service, functions)));
        assertTrue(host.output.contains("START " + PermissionRequestActivity.class.getName()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("deniedOnce", false));
        host.output.clear();
        assertFalse(host.call(() -> Utilities.hasAccountAccess(host.service, functions)));
        assertTrue(host.output.isEmpty());
        host.drive.stop();
    }

    @Test
    public void notificationFollowsTheOpenConnections() {
        service.updateNotification(null, 1, "alice");
        assertTrue(PluginService.foregroundActive);
        Intent start = shadowOf(app).getNextStartedService();
        ForegroundService fg = Robolectric.buildService(ForegroundService.class, start).create().get();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, ForegroundService.class), fg.onBind(start));
        fg.updateNotification(start.getIntExtra("VALUE", 0), start.getStringExtra("EXTRA"));
        service.updateNotification(null, 1, "bob");
        Notification shown = shadowOf(fg).getLastForegroundNotification();
        assertEquals("Google Drive plugin active", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("alice, bob", shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1)
                .extras.getString(Notification.EXTRA_TEXT));
        service.updateNotification(null, 0, "alice");
        assertFalse(shadowOf(fg).isForegroundStopped());
        service.updateNotification(null, 0, "bob");
        assertTrue(shadowOf(fg).isForegroundStopped());
        assertFalse(PluginService.foregroundActive);
    }

    @Test
    public void serviceShowsToastsAndAppliesTheTheme() {
        service.showToast("hello");
        turn();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        service.themeIndex = 1;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent("doe.Login")).create().get();
        assertEquals(R.style.AppThemeAlt, a.getThemeResId());
        assertNotNull(a.findViewById(R.id.message));
    }
}
