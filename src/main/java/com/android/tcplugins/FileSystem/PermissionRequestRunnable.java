/*
 * Starts PermissionRequestActivity in a new task, with PluginService.refCount set to 1 beforehand,
 * and reports failure through Utilities.permissionResult.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.Intent;

class PermissionRequestRunnable implements Runnable 
{
    final Context context;
    final PluginFunctions functions;
    
    // Constructor
    PermissionRequestRunnable (Context context, PluginFunctions functions)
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
            intent.setAction("dravero.RequestPermission");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PluginService.refCount = 1;
            // Both a false return here and a thrown error mark the request as failed, so either
            // kind of failure leaves -1 in permissionResult.
            if (!functions.startActivitySafely(intent))
                Utilities.permissionResult = -1;
        }
        catch(Throwable e)
        {
            Utilities.permissionResult = -1;
        }
    }
}
