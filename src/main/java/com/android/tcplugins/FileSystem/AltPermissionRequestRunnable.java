/*
 * Launches PermissionRequestActivity in a new task with the permission-request action, setting
 * PluginService.refCount to 2 first rather than the 1 that PermissionRequestRunnable uses. Any
 * throwable while doing so leaves -1 in Utilities.permissionResult; a false return from
 * startActivitySafely is not checked.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.Intent;

class AltPermissionRequestRunnable implements Runnable 
{
    final Context context;
    final PluginFunctions functions;
    
    // Constructor
    AltPermissionRequestRunnable (Context context, PluginFunctions functions)
    {
        this.context = context;
        this.functions = functions;
    }
    
    @Override
    public void run() 
    {
        try 
        {
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("dravero.RequestPermission");
            PluginService.refCount = 2;
            functions.startActivitySafely(intent);
        }
        catch(Throwable e)
        {
            Utilities.permissionResult = -1;
        }
    }
}
