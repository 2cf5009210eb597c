package com.android.tcplugins.FileSystem;

import java.net.Socket;

class PicoClientTask implements Runnable {
    final PicoAcceptLoop server; 
    final Socket socket; 
    PicoClientTask(PicoAcceptLoop server, Socket socket)
    {
        this.server = server; 
        this.socket = socket; 
    }

    @Override
    public void run() {
      Socket client = socket;
      // Locking on a boxed Integer that is replaced on every increment does not give mutual
      // exclusion.
      synchronized (server.server.prefetchCount) {
        ++server.server.prefetchCount;
      }      
      // The counter stays raised for the whole client handling, so it counts active clients.
      server.server.handleClient(client);
      synchronized (server.server.prefetchCount) {
        --server.server.prefetchCount;
      }
    }
    
}
