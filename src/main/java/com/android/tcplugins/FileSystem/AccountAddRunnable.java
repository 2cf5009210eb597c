/*
 * Launches AccountAddActivity in a new task when run, after setting the shared
 * PluginService.refCount to 1. If building or starting the intent throws, it records -1 in
 * Utilities.permissionResult; the boolean that startActivitySafely returns is not consulted.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.Intent;

class AccountAddRunnable implements Runnable 
{
    final Context context;
    final PluginFunctions functions;
    
    // Constructor
    AccountAddRunnable (Context context, PluginFunctions functions)
    {
        this.context = context;
        this.functions = functions;
    }
    
    @Override
    public void run() 
    {
        try 
        {
            Intent intent = new Intent(context, AccountAddActivity.class);
            // NEW_TASK lets the activity start from a context that is not an Activity, such as a
            // service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("dravero.AddAccount");
            PluginService.refCount = 1;
            functions.startActivitySafely(intent);
        }
        catch(Throwable e)
        {
            Utilities.permissionResult = -1;
        }
    }
}
