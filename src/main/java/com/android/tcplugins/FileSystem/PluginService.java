/*
 * Hosts the plugin as an Android service. onBind hands out one lazily created PluginFunctions
 * binder when the intent action names IPluginFunctions, and the service keeps itself in a static
 * instance that getInstance returns. It also holds shared plugin state: the main-thread handler,
 * the login account, the theme choice, and an app locale that is reapplied on configuration
 * changes. updateNotification keeps a list of labels for running operations and starts, updates or
 * stops a foreground service that shows them.
 */
package com.android.tcplugins.FileSystem;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dravero.tcplugins.drive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginService extends Service {
    
  static PluginService instance;

  NotificationManager notificationManager;

  PluginFunctions functions = null;

	boolean initialized = false;

	public Locale appLocale = null, systemLocale = null;

  public String languageTag = "";

  public Intent consentIntent = null;

  public int playServicesError = 0;

  boolean running = false;

  boolean needsRefresh = false;

  ServiceConnection foregroundConnection = null;

  ForegroundService foregroundService = null;

  public static boolean foregroundActive = false;

  List notificationItems = new ArrayList();

  public static int refCount = 0;

  public static Handler mainHandler;

  public String authToken;

  public static Account account;

  int themeIndex = 0;


  public static PluginService getInstance() {
    return instance;
  }

  /**
   * Index 1 picks the alternate theme and 0 the default; any other index leaves the activity's
   * theme unchanged.
   */
  public void applyTheme(Activity a)
  {
  int themeid = 0;
  switch(themeIndex)
   {
    case 1: themeid = R.style.AppThemeAlt;
            break;
    case 0: themeid = R.style.AppTheme;
            break;
   }
   if (themeid != 0)
    a.setTheme(themeid);
  }

  /**
   * Posts to the main-thread handler so it can be called from any thread, but only after onCreate
   * has set mainHandler.
   */
  public void showToast(String s) {
    mainHandler.post(new ToastRunnable(this, s));
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    instance = this;
    String className = IPluginFunctions.class.getName();
    String intentactionClass = intent.getAction();
    int classDot = className.lastIndexOf('.');
    int actionDot = intentactionClass.lastIndexOf('.');
    // Only the part from the last dot is compared. IPluginFunctions' qualified name gives
    // .IPluginFunctions, so an action ending in .IPluginFunctions binds and any other gets null. A
    // null action throws.
    if ((classDot > 0) && (actionDot > 0)) {
      String classSub = className.substring(classDot);
      String intentactionClassSub = intentactionClass.substring(actionDot);
      if (classSub.equals(intentactionClassSub)) {
        if (functions == null)
          functions = new PluginFunctions(this);
        return functions;
      }
    }
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    instance = this;
    return START_STICKY;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Captured before appLocale becomes the default, so systemLocale keeps the device's own
    // locale.
    systemLocale = Locale.getDefault();    
    if (appLocale == null || newConfig == null)
      return;

    Locale.setDefault(appLocale);
    Configuration config = new Configuration(newConfig);
    config.locale = appLocale;
    getBaseContext().getResources().updateConfiguration(config, 
                getBaseContext().getResources().getDisplayMetrics());

  }


  @Override
  public void onCreate() {
    instance = this;
    systemLocale = Locale.getDefault();    
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    mainHandler = new Handler(getMainLooper());
  }
  
  @Override
  public void onDestroy() {
    notificationManager.cancel(1);
    updateNotification(null,0,"");
  }

  void updateNotification(Context context, int value, String what)
   {
     if(Build.VERSION.SDK_INT < 21)
       return;
     String s="";
     // Labels may repeat: each nonzero call appends one, and a zero call removes one occurrence.
     // If other labels remain, value is forced to 1 so the notification stays. For example, with
     // Upload and Download listed, a zero call for Upload leaves the text Download.
     if (what!=null && what.length() > 0)
      {
       if (value!=0)
         notificationItems.add(what);
       else
        {
         if (notificationItems.contains(what))
          notificationItems.remove(what);
         if (notificationItems.size() > 0)
          value = 1;
        }
       
       if (value!=0)
       { 
        for(int i=0; i<notificationItems.size(); i++)
         {
          if (i > 0)
           s += ", ";
          s += (String)notificationItems.get(i);
         }
       }
      }  
       
     Intent intent;
     if (value!=0)
     {
      if (!foregroundActive)
       {   
        running = true;
        foregroundActive = true;
        if (context == null)
         context = this;
                
        intent = new Intent(context, ForegroundService.class);
        intent.putExtra(ForegroundService.VALUE_NAME, value);
        intent.putExtra(ForegroundService.EXTRA_NAME, s);
        try {
          context.startService(intent);
          ServiceConnection serviceConnection;
          serviceConnection = new PluginServiceConnection(this, context);
          foregroundConnection = serviceConnection;
          context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } catch (Throwable t) {
          // Resetting the flag lets the next call try to start the service again.
          foregroundActive = false;
        }
       } 
         else
       {
        // While foregroundService is still null, this update is dropped.
        if (foregroundService != null)
         {
          try {
            foregroundService.updateNotification(value, s);
          } catch (Throwable t) {
          }
         }
       } 
     }
      else
     {
       // A zero value with an empty label, or for the last remaining label, reaches here and
       // clears the whole list.
       notificationItems.clear();
       running = false;
       try
       {
        if (foregroundService!=null)
        {    
          foregroundService.updateNotification(0, "");
        } else
        {
          NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
          // Without a foreground service object, the notification with id 2 is cancelled directly.
          notificationManager.cancel(2);
        } 
       }catch(Throwable t)
       {
       }
       foregroundActive = false;
       foregroundService = null;
     } 
   }


}
