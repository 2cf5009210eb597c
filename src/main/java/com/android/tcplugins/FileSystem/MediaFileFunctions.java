package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Size, time, streams and deletion of "content:" URIs through the ContentResolver.
 */
public class MediaFileFunctions {

    /** size is -1 for a folder or an unknown size, time -1 for an unknown time. */
    public static class SizeTime {
        public long size = -1;
        public long time = -1;
    }

    /** Size and time of a URI, or null when the provider has no such entry. */
    public static SizeTime getSizeTime(Context context, String uri) {
        String[] columns = {DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        // try-with-resources closes the cursor on every return path. Any provider exception gives
        // null, the same as a missing entry.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri), columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            SizeTime sizeTime = new SizeTime();
            // The size column is ignored for folders, so a folder keeps size -1 even when the
            // provider reports a size.
            if (!cursor.isNull(0) && !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)))
                sizeTime.size = cursor.getLong(0);
            if (!cursor.isNull(1))
                sizeTime.time = cursor.getLong(1);
            return sizeTime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the other helpers, a failure here is thrown as FileNotFoundException instead of
     * returning null.
     */
    public static InputStream openInputStream(Context context, String uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(Uri.parse(uri));
    }

    /** Opens for writing, mode "wt" to truncate or "wa" to append; null when that fails. */
    public static OutputStream openOutputStream(Context context, String uri, String mode) {
        try {
            return context.getContentResolver().openOutputStream(Uri.parse(uri), mode);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean deleteFile(Context context, String uri) {
        try {
            Uri u = Uri.parse(uri);
            // Document URIs need deleteDocument. Other content URIs go through delete, where any
            // deleted row counts as success.
            if (DocumentsContract.isDocumentUri(context, u))
                return DocumentsContract.deleteDocument(context.getContentResolver(), u);
            return context.getContentResolver().delete(u, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
