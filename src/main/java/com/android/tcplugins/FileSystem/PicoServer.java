/*
 * Serves Drive files to local clients over a minimal HTTP server. The constructor binds a
 * ServerSocket and starts a daemon thread running PicoAcceptLoop with this instance. handleClient
 * refuses non-loopback peers, parses the GET line, URL-decodes the path, rejects ".." segments,
 * reads an optional Range header and hands off to streamFile. streamFile opens the file through
 * DriveConnection, or reuses a stream opened earlier by prefetch, then writes a header from
 * buildResponseHeader and copies the body. Shared fields carry state between calls: the prefetched
 * stream and its path, and the last byte and path of the most recent request that started at 0.
 */
package com.android.tcplugins.FileSystem;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

public class PicoServer {

    /**
     * 0 asks the system for a free port; the constructor then replaces it with the port actually
     * bound.
     */
    private int port = 0;
    ServerSocket serverSocket = null;
    private Thread serverThread;
    private DriveConnection connection = null;

    /**
     * Stripped path of the stream held in prefetched; streamFile consumes or closes it and clears
     * both.
     */
    private String requestPath = null;
    private DriveConnection.StreamData prefetched;

    /**
     * Non-zero while prefetch is opening a stream, so a prefetch arriving meanwhile clears the
     * pending one instead of opening another.
     */
    public Integer prefetchCount = 0;
    /**
     * Set when streaming throws or the file stream fails to close, and never reset in this class.
     */
    public boolean failed = false;
    /**
     * Last byte index and stripped path from the latest request that started at byte 0, used to
     * bound open-ended ranges and report the total size.
     */
    private long fileLastByte = -1;
    private String rangePath = null;

    /**
     * Answers with an HTTP/1.0 status line and the same text as a plain-text body, then closes the
     * socket; write and close errors are ignored.
     */
    private void sendStatus(Socket socket, String status) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(Utilities.stringToBytes("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\n\r\n" + status + "\r\n", "UTF-8"));
            out.flush();
            out.close();
        }
        catch (Throwable tr) {
        }
        try {
            socket.close();
        }
        catch (Throwable tr) {
        }
    }

    /**
     * Builds the response head, sending 200 for a whole-file request (start 0, end -1) and 206
     * otherwise. The ETag is a hash of name, date and length, and the content type comes from the
     * file name, falling back to application/octet-stream.
     */
    private String buildResponseHeader(String fileName, long length, String lastModified, long rangeStart, long rangeEnd) {
        String response;
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        if ((rangeStart <= 0) && (rangeEnd == -1))
            response = "HTTP/1.1 200 OK\r\n";
        else
            response = "HTTP/1.1 206 Partial Content\r\n";
        response += "Date: " + dateFormat.format(new Date()) + "\r\n";
        response += "Server: Apache/1.0 (Unix)\r\n";
        response += "ETag: \"" + Integer.toHexString((fileName + lastModified + length).hashCode()) + "\"\r\n";
        response += "Accept-Ranges: bytes\r\n";
        response += "Content-Length: " + length + "\r\n";
        response += "Cache-Control: max-age=604800\r\n";
        response += "Connection: close\r\n";
        response += "Content-Type: ";

        String ctype = Utilities.getMimeType(fileName);
        if (ctype == null)
            ctype = "application/octet-stream";
        response += ctype;

        if (lastModified != null && lastModified.length() > 0)
            response += "\r\nLast-Modified: " + lastModified;

        if ((rangeStart > 0) || (rangeEnd != -1)) {
            // the last byte sent, then the whole size where the range runs to the end of the file
            String total = "*";
            if ((rangeEnd == -1) || ((rangeEnd == this.fileLastByte) && stripFirstPathSegment(fileName).equals(rangePath)))
                total = "" + (rangeStart + length);
            response += "\r\nContent-Range: bytes " + rangeStart + "-" + (rangeStart + length - 1) + "/" + total;
        }

        response += "\r\n\r\n";

        return response;
    }

    /**
     * Streams one file (or range) to the socket and always closes the file stream, the client
     * call, the output and the socket afterwards, even after a failure.
     */
    private void streamFile(Socket socket, String path, long rangeStart, long rangeEnd) {

        InputStream fileStream = null;
        OutputStream out = null;

        DriveConnection connection = this.connection;

        DriveConnection.StreamData streamData = null;

        try {

            out = socket.getOutputStream();

            String fileName = stripFirstPathSegment(path);

            // reuse the stream opened by prefetch() if it is for the same file
            if ((requestPath != null) && requestPath.equals(fileName) && (rangeStart == 0)) {
                Log.d("TC:Google Drive "+Thread.currentThread().getId(), "pre-buffered");
                // Prefetched data started at byte 0, so it is reused only for a request from the
                // start of the same stripped path.
                streamData = prefetched;
            }
            else {
                Log.d("TC:Google Drive "+Thread.currentThread().getId(), "new connection");
                // A prefetched stream for another file or offset is closed so it does not stay
                // open unread.
                if (prefetched != null)
                    prefetched.stream.close();
            }

            // A prefetched stream serves at most one request.
            prefetched = null;
            requestPath = null;

            if ((connection != null) && (streamData == null)) {
                // Example: after a whole-file request on a 1500-byte file set fileLastByte to
                // 1499, "bytes=1000-" for that file is opened as 1000 to 1499, so the header can
                // report the full size.
                if ((rangeStart > 0) && (rangeEnd < 0))
                    if ((rangePath != null) && rangePath.equals(fileName))
                        rangeEnd = this.fileLastByte;
                streamData = connection.openFileStream(fileName, rangeStart, rangeEnd);
                Log.d("TC:Google Drive "+Thread.currentThread().getId(), "connection established");
            }

            // No connection or a failed open gives 404.
            if ((connection == null) || (streamData == null)) {
                sendStatus(socket, "404 Not Found");
                return;
            }

            fileStream = streamData.stream;

            long length = streamData.contentLength;

            // Remembers the stream's content length minus one as the last byte of this file;
            // "bytes=0-0" (end 0) is excluded.
            if ((rangeStart == 0) && (rangeEnd != 0)) {
                this.fileLastByte = length - 1;
                this.rangePath = fileName;
            }

            // A bounded range sends end minus start plus one bytes, capped by what the stream
            // reports, e.g. "bytes=0-99" gives 100.
            if (rangeEnd != -1) {
                length = rangeEnd - rangeStart + 1;
                if (streamData.contentLength <= length)
                    length = streamData.contentLength;
            }

            String responseHeader = buildResponseHeader(path, length, streamData.lastModified, rangeStart, rangeEnd);
            Log.d("TC:Google Drive "+Thread.currentThread().getId(), responseHeader);

            out.write(Utilities.stringToBytes(responseHeader, "UTF-8"));
            out.flush();

            // Copies in 32 KB chunks; if the stream ends early, fewer bytes than Content-Length
            // are sent.
            byte buffer[] = new byte[32768];
            while (length > 0) {
                int bytesToCopy = (length > buffer.length) ? buffer.length : (int)length;
                int bytesRead = fileStream.read(buffer, 0, bytesToCopy);
                if (bytesRead < 0)
                    break;
                out.write(buffer, 0, bytesRead);
                length -= bytesRead;
            }
            out.flush();
        }
        catch (Throwable tr) {
            failed = true;
            String errMsg = tr.getMessage();
            if (errMsg == null)
                errMsg = tr.toString();
            Log.d("TC:Google Drive "+Thread.currentThread().getId(), errMsg);
        }

        try {
            if (fileStream != null)
                fileStream.close();
        }
        catch (Throwable tr) {
            failed = true;
        }

        try {
            if (streamData != null) {
                // Runs even when streaming failed, since it sits after the catch: the stream's
                // HTTP client is passed to DriveConnection.cancelCall.
                OkHttpClient client = streamData.client;
                if (client != null)
                    DriveConnection.cancelCall( client );
            }
        }
        catch (Throwable tr) {
        }

        try {
            if (out != null)
                out.close();
        }
        catch (Throwable tr) {
        }

        // One request per connection, matching the "Connection: close" header.
        try {
            socket.close();
        }
        catch (Throwable tr) {
        }
    }

    /**
     * Skips leading slashes, then returns everything from the next slash. For example
     * "/drive/Folder/a.txt" gives "/Folder/a.txt" and "//a/b" gives "/b". With no further slash,
     * as in "/drive" or "", p is past the end, the substring throws, and "" is returned.
     */
    public static String stripFirstPathSegment(String filename) {

        int c;
        int filenameLen = filename.length();

        for (c=0; c<filenameLen; c++)
            if (filename.charAt(c) != '/')
                break;

        int p = filename.indexOf('/', c);
        if (p < 0)
            p = filenameLen+1;

        String result = "";
        try {
            result = filename.substring(p);
        }
        catch (Exception e) {
        }

        return result;

    }

    /**
     * Handles one connection and answers every failure with an error status.
     */
    final void handleClient(Socket socket) {

        String filename = null;
        InputStream in = null;

        try {

            // only requests from this device are served
            SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
            boolean isLoopback = false;
            if (remoteSocketAddress instanceof InetSocketAddress) {
                InetAddress inetAddress = ((InetSocketAddress) remoteSocketAddress).getAddress();
                if ((inetAddress != null) && inetAddress.isLoopbackAddress())
                    isLoopback = true;
            }
            if (! isLoopback) {
                sendStatus(socket, "403 Forbidden");
                return;
            }

            in = socket.getInputStream();
            if (in == null)
                return;

            filename = null;

            // A single read of up to 8192 bytes; header text beyond that or arriving in a later
            // packet is not seen.
            int headerLength = 8192;
            byte [] headerBuf = new byte[headerLength];
            in.read(headerBuf);

            // windows-1252 maps each byte to one character, so percent escapes survive intact. If
            // no line can be read, nextLine throws and the catch sends 400.
            Scanner scan = new Scanner(Utilities.bytesToString(headerBuf, "windows-1252"));
            String line = scan.nextLine();

            Log.d("TC:Google Drive request", line);

            String type = line.startsWith("GET ") ? "GET" : null;

            if (type == null) {
                sendStatus(socket, "501 Not Implemented");
                return;
            }

            // The path lies between "GET " and the next space. Without that space filename stays
            // null, and the following indexOf throws into the 400 handler.
            if (line.length() >= 4) {
                int start = 4;
                int startPos = line.indexOf(' ', start);
                if (startPos > 0)
                    filename = line.substring(start, startPos);
                int querypos = filename.indexOf('?');
                if (querypos >= 0)
                    filename = filename.substring(0, querypos);

                // URL-decode the requested path
                byte[] buffer = new byte[line.length()];
                int pos = 0;
                // The buffer is sized by the whole request line, which is never shorter than the
                // path, and decoding yields at most one byte per character.
                for (int i = 0; i < filename.length(); i++) {
                    char ch = filename.charAt(i);
                    switch (ch) {
                        case '+':
                            buffer[pos++] = ' ';
                            break;
                        case '%':
                            // "%41" becomes byte 0x41; a truncated or non-hex escape throws and
                            // leads to 400.
                            buffer[pos++] = (byte) Integer.parseInt(filename.substring(i + 1, i + 3), 16);
                            i += 2;
                            break;
                        default:
                            buffer[pos++] = (byte) ch;
                            break;
                    }
                }
                // The bytes are read as UTF-8, so "%C3%A9" becomes one é character.
                filename = Utilities.bytesToString(buffer, 0, pos, "UTF-8");
            }

            // Rejects paths containing a segment of two or more dots between slashes, such as
            // "/a/../b".
            if (filename == null || filename.length() == 0 || filename.matches(".*\\/\\.{2,}\\/.*")) {
                sendStatus(socket, "400 Bad Request");
                return;
            }

            long rangeStart = 0;
            long rangeEnd = -1;
            // Header lines are read until a blank line or the end of the buffered text.
            while (true) {
                String header;
                try {
                    header = scan.nextLine();
                }
                catch (Throwable tr) {
                    break;
                }
                if (header.trim().length() == 0)
                    break;
                int colonPos = header.indexOf(':');
                if (colonPos <= 0)
                    continue;
                // Example: "Range: bytes=100-199" gives start 100 and end 199, while "bytes=-500"
                // leaves start 0 and sets end 500. A part that fails to parse keeps its default of
                // 0 or -1, and a later Range header overrides an earlier one for the parts it
                // supplies.
                if (! header.toLowerCase().startsWith("range"))
                    continue;
                String range = header.substring(colonPos+1).toLowerCase();
                int bytesPos = range.indexOf("bytes=");
                if (bytesPos < 0)
                    continue;
                Log.d("TC:Google Drive request", "range: " + range);
                range = range.substring(bytesPos + 6);
                colonPos = range.indexOf('-');
                if (colonPos < 0)
                    continue;
                String rangePart = range.substring(0,colonPos);
                if (rangePart.length() > 0) {
                    rangeStart = 0;
                    try {
                        rangeStart = Long.parseLong(rangePart);
                    }
                    catch (Exception e) {
                    }
                }
                rangePart = range.substring(colonPos+1);
                if (rangePart.length() > 0) {
                    rangeEnd = -1;
                    try {
                        rangeEnd = Long.parseLong(rangePart);
                    }
                    catch (Exception e) {
                    }
                }
            }

            streamFile(socket, filename, rangeStart, rangeEnd);
            in.close();
        }
        catch (Throwable tr) {
            // Any exception while parsing becomes 400; if the socket is already closed, sendStatus
            // ignores the write errors.
            sendStatus(socket, "400 Bad Request");
        }

    }

    public DriveConnection getConnection() {
        return this.connection;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Opens the file from byte 0 ahead of the request and remembers the connection for later
     * requests, so the next streamFile for the same stripped path starting at 0 can skip opening.
     * With no connection, or while another prefetch is opening, the pending prefetch is cleared
     * instead.
     */
    public void prefetch(DriveConnection connection, String path) {
        if (connection != null)
            this.connection = connection;
        String filename = stripFirstPathSegment(path);
        if ((this.connection != null) && (prefetchCount == 0)) {
            requestPath = filename;
            prefetchCount++;
            prefetched = this.connection.openFileStream(filename, 0, -1);
            prefetchCount--;
        }
        else {
            requestPath = null;
            prefetched = null;
        }
    }

    /**
     * Binds before starting the thread, so getPort is valid once the constructor returns; the
     * daemon flag keeps the thread from holding the process open.
     */
    public PicoServer(int listenPort) throws IOException {
        port = listenPort;
        serverSocket = new ServerSocket(port);
        if (port == 0)
            port = serverSocket.getLocalPort();
        serverThread = new Thread(new PicoAcceptLoop( this ));
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /**
     * Closing the server socket makes a blocked accept() throw; join then waits for the accept
     * thread to end, and errors are ignored.
     */
    public void stop() {
        try {
            serverSocket.close();
            serverThread.join();
        }
        catch ( Throwable tr ) {
        }
    }

}
