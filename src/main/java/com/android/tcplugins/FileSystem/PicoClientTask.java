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
      // The server object is the lock: the boxed counter is replaced on every change.
      synchronized (server.server) {
        ++server.server.prefetchCount;
      }      
      // The counter stays raised for the whole client handling, so it counts active clients.
      server.server.handleClient(client);
      synchronized (server.server) {
        --server.server.prefetchCount;
      }
    }
    
}
