/*
 * Resolves a host for OkHttp through InetAddress.getAllByName and then applies the connection's IP
 * version setting. A setting of 1 keeps only 4-byte IPv4 addresses, 2 keeps only longer IPv6
 * addresses, and any other value keeps both, with the other type woven in between the IPv4 ones. A
 * null host and a NullPointerException from the system resolver both reach the caller as
 * UnknownHostException, the one exception lookup declares.
 */
package com.android.tcplugins.FileSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves host names with InetAddress and filters or orders the addresses by the connection's network address setting
 */
class DriveDns implements Dns {
  final DriveConnection connection; 
  
  
  DriveDns (DriveConnection connection) {
    this.connection = connection;
  }
  
  @Override
  public List lookup(String host) throws UnknownHostException {
      if (host == null)
        throw new UnknownHostException("hostname == null");
              try {
                  InetAddress[] addresses = InetAddress.getAllByName(host);
                  List otherAddresses = null;
                  ArrayList addrlist = new ArrayList(1);
                  // Read on every lookup, so a changed setting affects the next resolution.
                  int ipVersions = connection.getIpVersions();
                  for (int i = 0; i < addresses.length; i++) {
                    if (ipVersions == 2) {
                      if (addresses[i].getAddress().length > 4) {
                        addrlist.add(addresses[i]);                
                      }
                    } else if (ipVersions == 1) {
                      if (addresses[i].getAddress().length == 4) {
                        addrlist.add(addresses[i]);                
                      }
                    } else {
                      // In mixed mode non-IPv4 addresses are collected apart.
                      if (addresses[i].getAddress().length != 4) {
                        if (otherAddresses == null) {
                          otherAddresses = new ArrayList(1);
                        } 
                        otherAddresses.add(addresses[i]);                
                        continue;
                      }
                      addrlist.add(addresses[i]);                
                    }
                  }
                  // if both types are returned, interleave the addresses of the other type starting at position 1
                  if (otherAddresses != null) {
                    // With IPv4 A, B, C and IPv6 X, Y the list becomes A, X, B, Y, C. With no IPv4
                    // at all, pos starts at 0 and is clamped to the end each time, giving X, Y in
                    // resolver order.
                    int pos = Math.min(1, addrlist.size());
                    for (int i = 0; i < otherAddresses.size(); i++) {
                      addrlist.add(pos, otherAddresses.get(i));
                      pos += 2;
                      pos = Math.min(pos, addrlist.size());
                    }                    
                  }
                  // If filtering removes every address, an empty list is returned rather than an
                  // exception.
                  return addrlist;
              } catch (NullPointerException e)  {
                  UnknownHostException unknownHost = new UnknownHostException("Broken system behaviour for dns lookup of " + host);
                  unknownHost.initCause(e);
                  throw unknownHost;
              }
    
  }
}
