/*
 * Checks that each callback proxy carries its calls across a binder to a local Stub and back.
 * Arguments must arrive in order and unchanged, return values and nulls must come back, and a byte
 * array filled on the stub side must reach the caller's buffer. Robolectric supplies the Binder
 * and Parcel machinery the proxies use.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The callback proxies against live stubs, as the plug-in calls the file manager's callbacks in
 * another process (the plug-in's own interface is driven through its proxy in PluginJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    @Test
    public void progressCallsArriveInOrder() throws Exception {
        // Each stub method records its arguments as text, so one list comparison checks both the
        // order and the values.
        List<String> calls = new ArrayList<>();
        IRemoteProgressCallback proxy = new RemoteProgressCallbackProxy(new IRemoteProgressCallback.Stub() {
            @Override public void setProgress(int percent) { calls.add("progress " + percent); }
            @Override public void setFileNames(String source, String target) { calls.add(source + " -> " + target); }
            @Override public void log(int level, String message) { calls.add(level + " " + message); }
        }.asBinder());
        proxy.setProgress(42);
        // A null target name must survive the parcel; string concatenation then records it as
        // "null".
        proxy.setFileNames("/a", null);
        proxy.log(3, "LIST /");
        assertEquals(Arrays.asList("progress 42", "/a -> null", "3 LIST /"), calls);
    }

    @Test
    public void dialogAnswersAndIntentsCross() throws Exception {
        List<String> calls = new ArrayList<>();
        IRemoteDialogCallback proxy = IRemoteDialogCallback.Stub.asInterface(new IRemoteDialogCallback.Stub() {
            @Override public String showDialog(int type, String title, String text) {
                calls.add(type + " " + title + " " + text);
                // Only type 9 answers. Any other type returns null, which checks that a null
                // string crosses back.
                return type == 9 ? "yes" : null;
            }
            @Override public int launchIntent(Intent intent, int flags) {
                calls.add(intent == null ? "none" : intent.getAction() + " " + intent.getPackage() + " " + flags);
                return 1;
            }
        }.asBinder());
        // Rewrapping the same binder in RemoteDialogCallbackProxy makes the asserted calls go
        // through that class rather than through whatever asInterface returned.
        proxy = new RemoteDialogCallbackProxy(proxy.asBinder());
        assertEquals("yes", proxy.showDialog(9, "Drive", "Retry?"));
        assertNull(proxy.showDialog(10, "Drive", "Open?"));
        assertEquals(1, proxy.launchIntent(new Intent("android.intent.action.MAIN").setPackage("x.y"), -1));
        // A null Intent must reach the stub as null, which it records as "none".
        assertEquals(1, proxy.launchIntent(null, 0));
        assertEquals(Arrays.asList("9 Drive Retry?", "10 Drive Open?", "android.intent.action.MAIN x.y -1", "none"), calls);
    }

    @Test
    public void copyStreamBufferComesBackFilled() throws Exception {
        long[] opened = {-1};
        boolean[] closed = {false};
        IRemoteCopyCallback proxy = new RemoteCopyCallbackProxy(new IRemoteCopyCallback.Stub() {
            @Override public boolean open(long offset) { opened[0] = offset; return true; }
            @Override public int read(byte[] buffer, int nBytes) {
                for (int i = 0; i < nBytes; i++)
                    buffer[i] = (byte) (i + 1);
                return nBytes;
            }
            @Override public void close() { closed[0] = true; }
        }.asBinder());
        // 1L << 33 is 8589934592, beyond the int range, so an offset cut to 32 bits would fail the
        // next assertion.
        assertTrue(proxy.open(1L << 33));
        assertEquals(1L << 33, opened[0]);
        byte[] buffer = new byte[5];
        // The stub writes only the first 3 of the 5 bytes. The untouched tail must stay 0 in the
        // caller's array.
        assertEquals(3, proxy.read(buffer, 3));
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, buffer);
        proxy.close();
        assertTrue(closed[0]);
    }
}
