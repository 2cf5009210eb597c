package com.android.tcplugins.FileSystem;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * Used only to fetch the ForegroundService instance. It unbinds right after, so the binding does
 * not keep the service alive.
 */
class PluginServiceConnection implements ServiceConnection {

    final PluginService service;
    final Context context;
    
    PluginServiceConnection (PluginService service, Context context) {
        this.service = service;
        this.context = context;
    }
    
    // Called on foreground service connect
    // Store the service and unbind
    @Override
    public void onServiceConnected (ComponentName className, IBinder binder) 
    {
        try 
        {
            // The cast holds only for an in-process LocalBinder. Any failure is swallowed, leaving
            // foregroundService unchanged.
            ForegroundService.LocalBinder bind = (ForegroundService.LocalBinder)binder;
            service.foregroundService = bind.getService();
            // Text updates that came before the instance are shown now.
            if (service.notificationItems.size() > 0)
                service.foregroundService.updateNotification(1, TextUtils.join(", ", service.notificationItems));
            // Unbinds through the service's stored connection, so that field must reference this
            // object.
            context.unbindService(service.foregroundConnection);
        } 
        catch (Throwable t) 
        {
        // do nothing
        }        
    }

    // Called on disconnect
    @Override
    public void onServiceDisconnected( ComponentName className) 
    {
        // nothing to do here
    }    
}
