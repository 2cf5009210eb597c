/*
 * Runs the server's accept loop and hands each accepted socket to a PicoClientTask on its own new
 * thread. A failed accept is ignored unless the server socket is closed, which ends the loop.
 */
package com.android.tcplugins.FileSystem;

import java.net.Socket;

class PicoAcceptLoop implements Runnable {
    final PicoServer server; 
    PicoAcceptLoop(PicoServer server)
    {
        this.server = server; 
    }
    @Override
    public void run() {
      try {
        while (true) {
          Socket client = null;
          try {
            client = server.serverSocket.accept();
          
            Thread task = new Thread(new PicoClientTask(this, client));
            task.start();
          } catch (Throwable t) {
            if (server.serverSocket.isClosed()) {
              return;
            }
          }
        }
      } catch(Throwable t)
      {          
      }
      
    }
    
}
