/*
 * Shows the message as a long Toast with the service as context; it should run on a thread with a
 * Looper, such as the main thread, since Toast needs one.
 */
package com.android.tcplugins.FileSystem;

import android.widget.Toast;

class ToastRunnable implements Runnable 
{
    final PluginService service;
    final String message;
    
    // Constructor
    ToastRunnable (PluginService service, String message)
    {
        this.service = service;
        this.message = message;
    }
    
    @Override
    public void run() 
    {
            Toast.makeText(service, message, Toast.LENGTH_LONG).show();
    }
}
