/*
 * OkHttp interceptor that logs each request's method, URL and headers under the OkHttp tag and
 * passes the request on. It then logs the response's URL, protocol, status and headers, with the
 * round-trip time measured by System.nanoTime.
 */
package com.android.tcplugins.FileSystem;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class LoggingInterceptor implements Interceptor {
  final DriveConnection connection; 
    LoggingInterceptor(DriveConnection connection)
   {
       this.connection = connection; 
   }
    
  @Override 
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();

    long t1 = System.nanoTime();
    Log.d("OkHttp", String.format("Sending request %s %s%n%S", request.method(), request.url(),
          request.headers()));

    Response response = chain.proceed(request);

    // Protocols not matched below, and any error while reading the protocol, keep the HTTP/1.1
    // label.
    String protocol = "HTTP/1.1";
    try {
      switch (response.protocol()) {
        case HTTP_2:
        case H2_PRIOR_KNOWLEDGE:
          protocol = "HTTP/2";
          break;
          
        case QUIC:
          protocol ="QUIC";
          break;
      }        
    }catch (Throwable t)      {    
    }
    // Elapsed nanoseconds are divided by 1e6 to get milliseconds, so 12,345,678 ns logs as 12.3ms.
    long t2 = System.nanoTime();
    Log.d("OkHttp", String.format("Received response for %s via %s in %.1fms%n%s%n%s",
        response.request().url(), protocol, (t2 - t1) / 1e6d, response.code() + " " + response.message(),
        response.headers()));

    return response;
  }
}
