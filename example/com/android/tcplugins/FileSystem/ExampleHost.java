// Example host's script runner: runs the steps of the tab-separated script named by the system
// property "script" against the plug-in, one line a step (see README.md), and prints the results.
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/**
 * The Robolectric runner supplies the Android classes that Host, the binder stubs and the plug-in
 * need on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        String server = "";
        try {
            for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
                // Only a '#' in the first column marks a comment; an indented '#' line is read as
                // a step.
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                // The limit -1 keeps trailing empty fields, so "listFiles" and a tab give two
                // fields and still match the one-argument call, with "" as the argument.
                String[] f = line.split("\t", -1);
                if (f[0].equals("account")) {
                    host.addAccount(f[1]);
                    host.say("account " + f[1]);
                } else if (f[0].equals("get")) {
                    get(host, f[1].replace("$server", server), f.length > 2 ? f[2] : null);
                } else {
                    String url = step(host, f);
                    if (url.startsWith("http://"))
                        server = url;
                }
            }
        } finally {
            host.drive.stop();
        }
    }

    /** Fetches from the stream server as a media player would. */
    static void get(Host host, String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            connection.setRequestProperty("Range", range);
        // Sends the request; getInputStream then throws on an error status, which ends the whole
        // script.
        int status = connection.getResponseCode();
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        }
        host.say("get " + url + (range != null ? " " + range : "") + " -> " + status + ", " + body.length + " bytes, sha256 " + sha256(body, body.length));
    }

    /**
     * Calls the IPluginFunctions method named by the first field with the others as arguments;
     * returns the array argument after the call, or "".
     */
    static String step(Host host, String[] f) throws Exception {
        java.lang.reflect.Method method = null;
        // Matches by name and field count only; if several match, the last one getMethods lists
        // wins.
        for (java.lang.reflect.Method m : IPluginFunctions.class.getMethods())
            if (m.getName().equals(f[0]) && m.getParameterCount() == f.length - 1)
                method = m;
        if (method == null)
            throw new IllegalArgumentException("No plug-in call " + f[0] + " with " + (f.length - 1) + " arguments");
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String v = f[i + 1];
            // The word "null" gives null for any type; a String[] gets a one-element array the
            // plug-in can write into; an IRemoteCopyCallback gets a FileSource over that local
            // path; any other type gets the field as a String.
            args[i] = v.equals("null") ? null
                    : types[i] == String[].class ? new String[] {v}
                    : types[i] == int.class ? Integer.parseInt(v)
                    : types[i] == long.class ? Long.parseLong(v)
                    : types[i] == boolean.class ? Boolean.parseBoolean(v)
                    : types[i] == IRemoteCopyCallback.class ? new FileSource(new File(v)) : v;
        }
        java.lang.reflect.Method call = method;
        // Runs on a worker thread while Host turns the main looper; a plug-in exception arrives
        // wrapped in InvocationTargetException.
        Object result = host.call(() -> call.invoke(host.plugin, args));
        // A copy stream, as createCopyCallback returns, is read to its end and logged as its
        // length and hash.
        if (result instanceof IRemoteCopyCallback)
            result = readWhole((IRemoteCopyCallback) result);
        host.say(f[0] + " -> " + (result instanceof List ? ((List<?>) result).size() + " items" : result));
        if (result instanceof List)
            for (Object o : (List<?>) result) {
                PluginItem item = (PluginItem) o;
                host.say("  " + item.name + "\t" + item.size + "\t" + (item.directory ? "dir" : "file") + "\t" + item.lastModified + "\t" + item.path);
            }
        // Only the first array argument is logged and returned, and only after the call, so it
        // shows what the plug-in wrote.
        for (Object arg : args)
            if (arg instanceof String[]) {
                host.say("  array: " + ((String[]) arg)[0]);
                return ((String[]) arg)[0];
            }
        return "";
    }

    /** Opens the plug-in's copy stream, reads it whole and closes it. */
    static String readWhole(IRemoteCopyCallback stream) throws Exception {
        // Reads from offset 0; a stream that won't open is reported as "open failed" and is
        // neither read nor closed.
        if (!stream.open(0))
            return "open failed";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long length = 0;
        int n;
        // Any count of 0 or less ends the loop, so -1 at the end and an empty read both stop it.
        while ((n = stream.read(buffer, buffer.length)) > 0) {
            digest.update(buffer, 0, n);
            length += n;
        }
        stream.close();
        return length + " bytes, sha256 " + hex(digest.digest());
    }

    static String sha256(byte[] data, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data, 0, length);
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a byte as two unsigned hex digits: -1 gives "ff", 10 gives "0a"; a 32-byte
        // digest gives 64 characters.
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** A local file served to the plug-in as the host's copy stream. */
    static class FileSource extends IRemoteCopyCallback.Stub {
        final File file;
        /**
         * Set only by open, so read and close need a successful open first.
         */
        RandomAccessFile in;

        FileSource(File file) {
            this.file = file;
        }

        @Override public boolean open(long offset) {
            try {
                in = new RandomAccessFile(file, "r");
                // Seeking past the end is allowed by RandomAccessFile; later reads then return -1.
                in.seek(offset);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override public int read(byte[] buffer, int nBytes) throws RemoteException {
            try {
                // RandomAccessFile gives -1 at end of file, as the IRemoteCopyCallback read
                // contract expects.
                return in.read(buffer, 0, nBytes);
            } catch (IOException e) {
                // The interface lets read throw only RemoteException, so just the message is kept.
                throw new RemoteException(e.getMessage());
            }
        }

        @Override public void close() {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
