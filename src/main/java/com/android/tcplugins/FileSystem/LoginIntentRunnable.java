/*
 * Puts the connection's account in the static PluginService.account and opens LoginActivity with
 * the doe.Login action. The activity starts as a new task because it is launched from the plugin
 * service, not from an activity.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

class LoginIntentRunnable implements Runnable {

   
    final DriveConnection connection; 
    LoginIntentRunnable (DriveConnection connection)
    {
        this.connection = connection; 
    }
    
    @Override
    public void run() {
      PluginService.account = connection.account;
      Intent dialogIntent = new Intent(connection.pluginService, LoginActivity.class);
      dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      dialogIntent.setAction("doe.Login");
      connection.pluginFunctions.startActivitySafely(dialogIntent);
    }

}
