/*
 * Drives the plug-in end to end through its binder interface against a local Drive stub server.
 * setUp builds a Host that wires the service, the stub and one account. Each test then calls
 * IPluginFunctions methods through host.call and checks the stub's files, local files in a
 * temporary folder, shared preferences, and host.output, where started activities, intents and
 * dialogs are recorded as text lines. Most tests list a folder before acting on the items in it.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import drivestub.DriveServer;

/** The plug-in calls, each through the binder as the file manager makes them. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * A temporary folder for local source and target files, which JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Host host;
    IPluginFunctions plugin;
    DriveServer drive;

    @Before
    public void setUp() throws Exception {
        // The host provides the binder proxy of the plug-in and the stub server. Every test starts
        // with one account, which the plug-in shows as alice.
        host = new Host(null);
        plugin = host.plugin;
        drive = host.drive;
        host.addAccount("alice@example.com");
    }

    @After
    public void tearDown() {
        // Stops the stub server so it does not outlive the test.
        drive.stop();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes the content depend only on the size, so bytes(5) gives the
        // same array on every call.
        new Random(n).nextBytes(b);
        return b;
    }

    List<String> names(String path) throws Exception {
        // listFiles can return null. names passes that null on unchanged, so a test can assert a
        // failed listing.
        List<?> items = host.call(() -> plugin.listFiles(path));
        if (items == null)
            return null;
        List<String> names = new ArrayList<>();
        for (Object item : items)
            names.add(((PluginItem) item).name);
        return names;
    }

    /**
     * Writes the content into a new file in the temporary folder and returns it.
     */
    File local(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void rootListsSettingsAccountsWithNumberedNamesAndGrantItem() throws Exception {
        // Adds a second account with the same local part as the first, and a third with a
        // different one.
        host.addAccount("alice@other.org");
        host.addAccount("bob@example.com");
        List<?> items = host.call(() -> plugin.listFiles("/"));
        // comments collects each item's path field, which for an account item holds the full
        // account name.
        List<String> names = new ArrayList<>(), comments = new ArrayList<>();
        for (Object o : items) {
            names.add(((PluginItem) o).name);
            comments.add(((PluginItem) o).path);
        }
        // Settings comes first and the grant item last. Accounts show by their local part, and the
        // repeated one gets a digit: alice, then alice2.
        assertEquals(Arrays.asList("<Settings & Privacy>", "alice", "alice2", "bob", "<Grant access to accounts>"), names);
        assertEquals("alice@other.org", comments.get(2));
        // alice is listed first. Work is then made there, and the two listings check that it shows
        // up under alice only.
        names("/alice/");
        assertTrue(host.call(() -> plugin.makeDirectory("/alice/Work")));
        assertFalse(names("/bob/").contains("Work"));
        assertTrue(names("/alice/").contains("Work"));
    }

    @Test
    public void folderListingPagesNumbersDuplicatesAndDeepensVirtualFolders() throws Exception {
        // With at most 2 entries per page, the 5 root entries take 3 pages, so the listing must
        // collect several pages.
        drive.maxPageSize = 2;
        drive.add("root", "a.txt", "text/plain", bytes(3));
        // A second a.txt in the same folder is listed as a[1].txt, with the counter placed before
        // the extension.
        drive.add("root", "a.txt", "text/plain", bytes(4));
        drive.add("root", "b.txt", "text/plain", bytes(5));
        // A real folder named !Trash sorts with the other real entries. The virtual trash folder
        // appended after them then appears as !!Trash.
        drive.add("root", "!Trash", DriveServer.FOLDER, null);
        drive.add("root", "Docs", DriveServer.FOLDER, null);
        assertEquals(Arrays.asList("!Trash", "Docs", "a.txt", "a[1].txt", "b.txt", "!Shared", "!Shared Drives", "!!Trash", "!Computers"),
                names("/alice/"));
        // The listing also started LoadingActivity, which host.output records as a START line.
        assertTrue(host.output.contains("START " + LoadingActivity.class.getName()));
    }

    @Test
    public void listingDecodesTheWholeBodyOrFailsWhenItIsCutOff() throws Exception {
        drive.maxPageSize = 1000;
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // 200 names, each a number plus a non-ASCII pair repeated 100 times, all fit on one
            // page of up to 1000 entries and make a long body.
            expected.add(i + " " + "\u6587\u4ef6".repeat(100));
            drive.add("root", expected.get(i), "text/plain", null);
        }
        // With cutListings set to 1, the first listing must give null instead of a partial list,
        // and the repeated listing must hold every name.
        drive.cutListings = 1;
        assertNull(names("/alice/"));
        assertTrue(names("/alice/").containsAll(expected));
    }

    @Test
    public void virtualFoldersListSharedTrashedDrivesAndComputers() throws Exception {
        // A shared file with no parent, a trashed root file, and a parentless folder that the
        // computers view picks up.
        drive.add(null, "from bob.txt", "text/plain", bytes(1)).sharedWithMe = true;
        drive.add("root", "old.txt", "text/plain", bytes(1)).trashed = true;
        drive.add(null, "My computer", DriveServer.FOLDER, null);
        // An ordinary root folder whose name starts with "computer", which must not appear under
        // !Computers.
        drive.add("root", "computer games", DriveServer.FOLDER, null);
        DriveServer.DriveFile team = drive.addDrive("Team");
        // A second shared drive with the same name, listed as "Team (2)".
        drive.addDrive("Team");
        drive.add(team.id, "plan.txt", "text/plain", bytes(1));
        // The account root is listed first, which brings the virtual folders into view.
        names("/alice/");
        assertEquals(Arrays.asList("from bob.txt"), names("/alice/!Shared/"));
        assertEquals(Arrays.asList("old.txt"), names("/alice/!Trash/"));
        assertEquals(Arrays.asList("Team", "Team (2)"), names("/alice/!Shared Drives/"));
        assertEquals(Arrays.asList("plan.txt"), names("/alice/!Shared Drives/Team/"));
        // Besides the parentless folder, !Computers ends with the entry that opens the Drive app.
        assertEquals(Arrays.asList("My computer", "<Open Google Drive app>"), names("/alice/!Computers/"));
    }

    @Test
    public void downloadWritesTheFileAndMoveDeletesTheSource() throws Exception {
        byte[] content = bytes(70000);
        String id = drive.add("root", "a.bin", "application/octet-stream", content).id;
        names("/alice/");
        File target = new File(tmp.getRoot(), "a.bin");
        String[] local = {target.getPath()};
        // Mode 1 moves: the result is 0, the local file holds all 70000 bytes, and the stub no
        // longer has the source.
        assertEquals(0, (int) host.call(() -> plugin.downloadFile("/alice/a.bin", local, 1, 0, 0)));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertNull(drive.file(id));
        // a target URI that does not exist yet, and a file in a folder shortcut never listed
        DriveServer.DriveFile docs = drive.add("root", "Docs", DriveServer.FOLDER, null);
        // Link is a folder shortcut to Docs. /alice/Link/in.txt must resolve through it even
        // though the path was never listed.
        drive.add("root", "Link", DriveServer.FOLDER, null).shortcutTargetId = docs.id;
        drive.add(docs.id, "in.txt", "text/plain", content);
        names("/alice/");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow content resolver accepts writes to this unregistered URI through the given
        // stream, which lets the test read back what the plug-in wrote.
        shadowOf(host.app.getContentResolver()).registerOutputStream(Uri.parse("content://docs/in.txt"), written);
        assertEquals(0, (int) host.call(() -> plugin.downloadFile("/alice/Link/in.txt", new String[] {"content://docs/in.txt"}, 2, 0, 0)));
        assertArrayEquals(content, written.toByteArray());
    }

    @Test
    public void contentReaderStartsAtTheOffsetThoughTheStreamSkipsLess() throws Exception {
        byte[] content = bytes(10000);
        Uri uri = Uri.parse("content://docs/a.bin");
        // This stream skips at most 1000 bytes per call. Reaching offset 5000 therefore needs at
        // least 5 skips, and open must keep skipping until it gets there.
        shadowOf(host.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content) {
            @Override public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1000));
            }
        });
        RemoteFileReader reader = new RemoteFileReader(new DriveConnection(host.service, null, "alice", null), uri.toString());
        assertTrue(reader.open(5000));
        byte[] buffer = new byte[100];
        assertEquals(100, reader.read(buffer, 100));
        // The 100 bytes read must be exactly bytes 5000 to 5099 of the content.
        assertArrayEquals(Arrays.copyOfRange(content, 5000, 5100), buffer);
    }

    @Test
    public void downloadAnswersExistingTargetsOverwriteAndResume() throws Exception {
        byte[] content = bytes(40000);
        drive.add("root", "a.bin", "application/octet-stream", content);
        names("/alice/");
        // The local file holds only the first 10000 of the 40000 bytes.
        File target = local("a.bin", Arrays.copyOf(content, 10000));
        String[] local = {target.getPath()};
        // exists and no overwrite: 7; a folder as target: 1
        assertEquals(7, (int) host.call(() -> plugin.downloadFile("/alice/a.bin", local, 0, 0, 0)));
        assertEquals(1, (int) host.call(() -> plugin.downloadFile("/alice/a.bin", new String[] {tmp.getRoot().getPath()}, 0, 0, 0)));
        // resume fetches the rest after the 10000 bytes that are there
        assertEquals(0, (int) host.call(() -> plugin.downloadFile("/alice/a.bin", local, 4, content.length, 0)));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // The target is replaced by 5 unrelated bytes. Mode 2 overwrites it wholesale and restores
        // the exact content.
        Files.write(target.toPath(), bytes(5));
        assertEquals(0, (int) host.call(() -> plugin.downloadFile("/alice/a.bin", local, 2, 0, 0)));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // a file that is not there: 2
        assertEquals(2, (int) host.call(() -> plugin.downloadFile("/alice/none.bin", local, 2, 0, 0)));
    }

    @Test
    public void convertedUploadIsExportedWithTheExtensionOfTheSetting() throws Exception {
        // Conversion is on for doc and docx, and word-processing documents are exported as docx.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("convert", true)
                .putString("convertTypes", "doc,docx").putString("wordProcessing", "docx").commit();
        byte[] content = bytes(2000);
        File source = local("report.docx", content);
        names("/alice/");
        // The converted upload is stored as a native document whose name lacks the extension, so
        // the stub finds it under "report".
        assertEquals(0, (int) host.call(() -> plugin.uploadLocalFile(source.getPath(), "/alice/report.docx", 0)));
        assertEquals("application/vnd.google-apps.document", drive.find("root", "report").mimeType);
        names("/alice/");
        // The export name takes the last segment of the local name and adds the setting's
        // extension: "dir/report" becomes "report.docx".
        assertEquals("report.docx", host.call(() -> plugin.getExportName("/alice/report", "dir/report")));
        // A local name already ending in the extension, here in upper case, gives null.
        assertNull(host.call(() -> plugin.getExportName("/alice/report", "report.DOCX")));
        String[] local = {new File(tmp.newFolder(), "report").getPath()};
        // The download target has no extension, and local[0] comes back rewritten to end in .docx.
        assertEquals(0, (int) host.call(() -> plugin.downloadFile("/alice/report", local, 0, 0, 0)));
        assertTrue(local[0].endsWith("report.docx"));
        assertArrayEquals(content, Files.readAllBytes(new File(local[0]).toPath()));
        // a format changed in the settings screen counts from the next listing on
        host.call(() -> plugin.executeAction(new String[] {"/<Settings & Privacy>"}, "open"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("wordProcessing", "pdf").commit();
        names("/alice/");
        assertEquals("report.pdf", host.call(() -> plugin.getExportName("/alice/report", "report")));
    }

    @Test
    public void smallAndResumableUploadsStoreTheSameBytesAndMoveDeletesTheSource() throws Exception {
        // 1000 bytes and 600 KiB, so the two uploads take the small and the resumable path.
        byte[] small = bytes(1000), large = bytes(600 * 1024);
        File smallFile = local("small.bin", small), largeFile = local("large.bin", large);
        names("/alice/");
        // Mode 1 moves, so the small source file must be gone afterwards.
        assertEquals(0, (int) host.call(() -> plugin.uploadLocalFile(smallFile.getPath(), "/alice/small.bin", 1)));
        assertEquals(0, (int) host.call(() -> plugin.uploadLocalFile(largeFile.getPath(), "/alice/large.bin", 0)));
        assertArrayEquals(small, drive.find("root", "small.bin").content);
        assertArrayEquals(large, drive.find("root", "large.bin").content);
        assertFalse(smallFile.exists());
        // A finished upload leaves no entry in the Resume preferences.
        assertTrue(host.app.getSharedPreferences("Resume", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void uploadAnswersExistingFilesPendingSessionsAndOverwrite() throws Exception {
        drive.add("root", "a.bin", "application/octet-stream", bytes(10));
        File source = local("a.bin", bytes(700 * 1024));
        names("/alice/");
        // The target exists and mode 0 does not overwrite, so the result is 1.
        assertEquals(1, (int) host.call(() -> plugin.uploadLocalFile(source.getPath(), "/alice/a.bin", 0)));
        // Mode 4 resumes. With no saved session for b.bin, the result is 4.
        assertEquals(4, (int) host.call(() -> plugin.uploadLocalFile(source.getPath(), "/alice/b.bin", 4)));
        // The saved session key is the account name plus the path, "alice//b.bin". The stored URL
        // carries an upload id the stub does not know.
        host.app.getSharedPreferences("Resume", Context.MODE_PRIVATE).edit().putString("alice//b.bin", drive.baseUrl() + "/upload/drive/v3/files?uploadType=resumable&upload_id=gone").commit();
        // With a saved session the stub rejects, the upload gives 7.
        assertEquals(7, (int) host.call(() -> plugin.uploadLocalFile(source.getPath(), "/alice/b.bin", 0)));
        // Mode 2 overwrites the 10-byte file with all 700 KiB of the source.
        assertEquals(0, (int) host.call(() -> plugin.uploadLocalFile(source.getPath(), "/alice/a.bin", 2)));
        assertArrayEquals(Files.readAllBytes(source.toPath()), drive.find("root", "a.bin").content);
    }

    /** A host stream that fails once in the middle, as a dropped connection would. */
    static class FailingOnce extends ExampleHost.FileSource {
        /**
         * failed keeps the failure to a single time, and read counts the bytes handed out so far.
         */
        boolean failed;
        long read;

        FailingOnce(File file) {
            super(file);
        }

        @Override public int read(byte[] buffer, int nBytes) throws RemoteException {
            // Once more than 100000 bytes have gone out, the next read throws a single time.
            if (!failed && read > 100000) {
                failed = true;
                throw new RemoteException("gone");
            }
            int n = super.read(buffer, nBytes);
            // A -1 end marker must not lower the count.
            read += Math.max(n, 0);
            return n;
        }
    }

    @Test
    public void uploadFromHostStreamResumesAfterAFailure() throws Exception {
        byte[] content = bytes(600 * 1024);
        FailingOnce source = new FailingOnce(local("s.bin", content));
        names("/alice/");
        // The size and a modification time of 1700000000000 ms are passed in with the stream.
        assertEquals(0, (int) host.call(() -> plugin.uploadWithCallback(source, "/alice/s.bin", 0, content.length, 1700000000000L)));
        // The failure did happen, yet the upload finished with the full content and the given
        // time.
        assertTrue(source.failed);
        DriveServer.DriveFile stored = drive.find("root", "s.bin");
        assertArrayEquals(content, stored.content);
        assertEquals(1700000000000L, stored.modifiedTime);
    }

    @Test
    public void copyStreamReadsTheFile() throws Exception {
        byte[] content = bytes(100000);
        drive.add("root", "a.bin", "application/octet-stream", content);
        names("/alice/");
        IRemoteCopyCallback stream = host.call(() -> plugin.createCopyCallback("/alice/a.bin"));
        assertTrue(stream.open(0));
        // The buffer is 10 bytes longer than the file. One read returns all 100000 bytes, and the
        // next returns -1 for the end.
        byte[] buffer = new byte[content.length + 10];
        assertEquals(content.length, stream.read(buffer, buffer.length));
        assertEquals(-1, stream.read(buffer, buffer.length));
        stream.close();
        assertArrayEquals(content, Arrays.copyOf(buffer, content.length));
        // Once closed, the stream cannot be opened again.
        assertFalse(stream.open(0));
    }

    @Test
    public void copyRenameAndMoveInsideDrive() throws Exception {
        DriveServer.DriveFile docs = drive.add("root", "Docs", DriveServer.FOLDER, null);
        DriveServer.DriveFile sub = drive.add(docs.id, "Sub", DriveServer.FOLDER, null);
        drive.add("root", "Other", DriveServer.FOLDER, null);
        byte[] content = bytes(100);
        DriveServer.DriveFile a = drive.add(docs.id, "a.txt", "text/plain", content);
        names("/alice/");
        // Both the account root and Docs are listed before copying out of Docs.
        names("/alice/Docs/");
        assertEquals(0, (int) host.call(() -> plugin.copyFile("/alice/Docs/a.txt", "/alice/Other/a.txt", false, false, 0, 0)));
        // The copy lands in Other with the same bytes, and the source stays in Docs.
        assertArrayEquals(content, drive.find(drive.find("root", "Other").id, "a.txt").content);
        // the target exists: 1, also after an overwrite deleted it, and then the retry goes through
        names("/alice/Other/");
        assertEquals(1, (int) host.call(() -> plugin.copyFile("/alice/Docs/a.txt", "/alice/Other/a.txt", false, false, 0, 0)));
        assertEquals(1, (int) host.call(() -> plugin.copyFile("/alice/Docs/a.txt", "/alice/Other/a.txt", false, true, 0, 0)));
        assertEquals(0, (int) host.call(() -> plugin.copyFile("/alice/Docs/a.txt", "/alice/Other/a.txt", false, false, 0, 0)));
        // a target folder that is not there: 6
        assertEquals(6, (int) host.call(() -> plugin.copyFile("/alice/Docs/a.txt", "/alice/None/a.txt", false, false, 0, 0)));
        // rename, a move under the same top folder, and a move to another one (copy and delete)
        assertEquals(0, (int) host.call(() -> plugin.copyFile("/alice/Docs/a.txt", "/alice/Docs/b.txt", true, false, 0, 0)));
        // The rename changes the stub file in place and keeps its id.
        assertEquals("b.txt", a.name);
        names("/alice/Docs/");
        assertEquals(0, (int) host.call(() -> plugin.copyFile("/alice/Docs/b.txt", "/alice/Docs/Sub/b.txt", true, false, 0, 0)));
        // A move inside Docs only replaces the parents of the same file.
        assertEquals(Arrays.asList(sub.id), a.parents);
        names("/alice/Docs/Sub/");
        assertEquals(0, (int) host.call(() -> plugin.copyFile("/alice/Docs/Sub/b.txt", "/alice/Other/b.txt", true, false, 0, 0)));
        // A move to another top folder removes the original id, and Other gets a file with the
        // same bytes.
        assertNull(drive.file(a.id));
        assertArrayEquals(content, drive.find(drive.find("root", "Other").id, "b.txt").content);
    }

    @Test
    public void makeAndDeleteFoldersAndDeleteByUri() throws Exception {
        drive.add("root", "x.txt", "text/plain", bytes(5));
        names("/alice/");
        // Nested folders work right after creation, without a listing in between.
        assertTrue(host.call(() -> plugin.makeDirectory("/alice/New")));
        assertTrue(host.call(() -> plugin.makeDirectory("/alice/New/Inner")));
        assertEquals(DriveServer.FOLDER, drive.find(drive.find("root", "New").id, "Inner").mimeType);
        assertTrue(host.call(() -> plugin.deleteItem("/alice/New")));
        assertNull(drive.find("root", "New"));
        // An account root cannot be deleted.
        assertFalse(host.call(() -> plugin.deleteItem("/alice")));
        // The URI path /alice/x.txt is split into the account and the file path, as with plug-in
        // paths.
        assertTrue(host.call(() -> plugin.deleteFromUri("content://com.dravero.tcplugins.drive/alice/x.txt")));
        assertNull(drive.find("root", "x.txt"));
    }

    @Test
    public void openActionsAnswerEachKindOfItem() throws Exception {
        DriveServer.DriveFile docs = drive.add("root", "Docs", DriveServer.FOLDER, null);
        drive.add("root", "Link", DriveServer.FOLDER, null).shortcutTargetId = docs.id;
        drive.add("root", "a.txt", "text/plain", bytes(5));
        String[] item = {"/<Settings & Privacy>"};
        // Opening the settings item returns 0 and starts the preference activity.
        assertEquals(0, (int) host.call(() -> plugin.executeAction(item, "open")));
        assertTrue(host.output.contains("START " + MainPreferenceActivity.class.getName()));
        String[] account = {"/alice"};
        // Opening an account returns -2 and rewrites the path to the ///account form.
        assertEquals(-2, (int) host.call(() -> plugin.executeAction(account, "open")));
        assertEquals("///alice", account[0]);
        // An account that does not exist gives 1.
        assertEquals(1, (int) host.call(() -> plugin.executeAction(new String[] {"/nobody"}, "open")));
        names("/alice/");
        String[] shortcut = {"/alice/Link"};
        // A folder shortcut, like an account, gets -2 and its path in the /// form.
        assertEquals(-2, (int) host.call(() -> plugin.executeAction(shortcut, "open")));
        assertEquals("///alice/Link", shortcut[0]);
        // Plain folders and files give -1.
        assertEquals(-1, (int) host.call(() -> plugin.executeAction(new String[] {"/alice/Docs"}, "open")));
        assertEquals(-1, (int) host.call(() -> plugin.executeAction(new String[] {"/alice/a.txt"}, "open")));
        names("/alice/!Computers/");
        assertEquals(0, (int) host.call(() -> plugin.executeAction(new String[] {"/alice/!Computers/<Open Google Drive app>"}, "open")));
        // The last output line records the MAIN intent sent to the Drive app package.
        assertEquals("INTENT android.intent.action.MAIN com.google.android.apps.docs", host.output.get(host.output.size() - 1));
        String[] grant = {"/<Grant access to accounts>"};
        // The grant item returns -2, rewrites the path to "///" and starts the account chooser
        // activity.
        assertEquals(-2, (int) host.call(() -> plugin.executeAction(grant, "open")));
        assertEquals("///", grant[0]);
        assertTrue(host.output.contains("START " + AccountAddActivity.class.getName()));
    }

    @Test
    public void propertiesShowSettingsOrSharing() throws Exception {
        DriveServer.DriveFile a = drive.add("root", "a.txt", "text/plain", bytes(5));
        a.permissions.add(DriveServer.permission("reader", "user", "Bob", "bob@example.com"));
        // A link-style permission with type anyone and empty name and mail.
        a.permissions.add(DriveServer.permission("reader", "anyone", "", ""));
        // Properties of the plug-in root open the settings screen.
        assertEquals(0, (int) host.call(() -> plugin.executeAction(new String[] {"/"}, "properties")));
        assertTrue(host.output.contains("START " + MainPreferenceActivity.class.getName()));
        names("/alice/");
        assertEquals(0, (int) host.call(() -> plugin.executeAction(new String[] {"/alice/a.txt"}, "properties")));
        // The dialog of type 8 lists the owner first, then each permission in the order it was
        // added.
        assertEquals("DIALOG 8 Google Drive Plugin: File permissions: /a.txt  owner: Drive owner mail: owner@example.com "
                + "reader: user: Bob mail: bob@example.com reader: anyone ", host.output.get(host.output.size() - 1));
    }

    @Test
    public void streamServerServesTheFileWithRanges() throws Exception {
        byte[] content = bytes(50000);
        drive.add("root", "movie.mp4", "video/mp4", content);
        names("/alice/");
        String[] item = {"/alice/movie.mp4"};
        // startserver returns 0 and replaces item[0] with the base URL of a local HTTP server. The
        // tests below append the item path to it.
        assertEquals(0, (int) host.call(() -> plugin.executeAction(item, "startserver")));
        assertTrue(item[0].startsWith("http://127.0.0.1:"));
        HttpURLConnection whole = (HttpURLConnection) new URL(item[0] + "/alice/movie.mp4").openConnection();
        assertEquals(200, whole.getResponseCode());
        try (InputStream in = whole.getInputStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        HttpURLConnection part = (HttpURLConnection) new URL(item[0] + "/alice/movie.mp4").openConnection();
        part.setRequestProperty("Range", "bytes=20000-");
        // An open-ended range gets 206, and the Content-Range carries the total of 50000.
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 20000-49999/50000", part.getHeaderField("Content-Range"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(content, 20000, content.length), in.readAllBytes());
        }
        HttpURLConnection span = (HttpURLConnection) new URL(item[0] + "/alice/movie.mp4").openConnection();
        span.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, span.getResponseCode());
        assertEquals(1000, span.getContentLength());
        // The closed range 1000-1999 gives exactly 1000 bytes, and the total in Content-Range is
        // "*".
        assertEquals("bytes 1000-1999/*", span.getHeaderField("Content-Range"));
        try (InputStream in = span.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(content, 1000, 2000), in.readAllBytes());
        }
        HttpURLConnection missing = (HttpURLConnection) new URL(item[0] + "/alice/none.mp4").openConnection();
        // A path with no file behind it gets 404.
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    public void disconnectDropsTheConnectionAndAllResumeState() throws Exception {
        drive.add("root", "a.txt", "text/plain", bytes(5));
        names("/alice/");
        // A resume entry under the alice prefix, which disconnect must clear.
        host.app.getSharedPreferences("Resume", Context.MODE_PRIVATE).edit().putString("alice//x", "url").commit();
        // Disconnecting an account returns the plug-in root.
        assertEquals("/", host.call(() -> plugin.disconnect("/alice/")));
        assertTrue(host.app.getSharedPreferences("Resume", Context.MODE_PRIVATE).getAll().isEmpty());
        String[] local = {new File(tmp.getRoot(), "a.txt").getPath()};
        // After the disconnect, a download from that account gives 3.
        assertEquals(3, (int) host.call(() -> plugin.downloadFile("/alice/a.txt", local, 0, 0, 0)));
    }

    @Test
    public void cancelledTransfersStopUntilCleared() throws Exception {
        drive.add("root", "a.txt", "text/plain", bytes(5));
        names("/alice/");
        String[] local = {new File(tmp.getRoot(), "a.txt").getPath()};
        // setCancelled returns nothing, so the lambda returns null for host.call.
        host.call(() -> { plugin.setCancelled("/alice/a.txt", true); return null; });
        // A download of a cancelled path gives 5 until the flag is cleared.
        assertEquals(5, (int) host.call(() -> plugin.downloadFile("/alice/a.txt", local, 0, 0, 0)));
        host.call(() -> { plugin.setCancelled("/alice/a.txt", false); return null; });
        assertEquals(0, (int) host.call(() -> plugin.downloadFile("/alice/a.txt", local, 0, 0, 0)));
    }

    @Test
    public void thumbnailsCapabilitiesAndSettings() throws Exception {
        Bitmap settings = host.call(() -> plugin.getThumbnail("/<Settings & Privacy>"));
        // The expected width is 32 dp in pixels at this density, the same formula as
        // Utilities.scaleBitmap.
        int size = Math.round(32 * host.app.getResources().getDisplayMetrics().density);
        assertEquals(size, settings.getWidth());
        assertNotNull(host.call(() -> plugin.getThumbnail("//alice/")));
        // A file gets no thumbnail.
        assertNull(host.call(() -> plugin.getThumbnail("/alice/a.txt")));
        assertEquals(0x67ff3, (int) host.call(() -> plugin.getCapabilities()));
        // A Drive file has no local path.
        assertNull(host.call(() -> plugin.getLocalPath("/alice/a.txt")));
        host.call(() -> { plugin.applySetting("de", 0, PluginFunctions.SETTING_LANGUAGE); return null; });
        assertEquals("de", host.service.appLocale.getLanguage());
        // The language setting changes both the service's locale and the app resources'
        // configuration.
        assertEquals("de", host.app.getResources().getConfiguration().locale.getLanguage());
        // An empty language goes back to the system locale.
        host.call(() -> { plugin.applySetting("", 0, PluginFunctions.SETTING_LANGUAGE); return null; });
        assertEquals(host.service.systemLocale, host.service.appLocale);
        host.call(() -> { plugin.applySetting("LIGHT", 0, PluginFunctions.SETTING_THEME); return null; });
        // LIGHT selects theme index 1.
        assertEquals(1, host.service.themeIndex);
        // Restores US as the default locale for the tests that follow.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void revokedTokenSignsInAgainThroughTheLoginScreen() throws Exception {
        drive.add("root", "a.txt", "text/plain", bytes(5));
        names("/alice/");
        String scope = "oauth2:https://www.googleapis.com/auth/drive";
        // The stub marks alice's current token as revoked. The next call must start LoginActivity
        // and still make the folder.
        drive.revokedTokens.add(GoogleAuthUtil.getToken(host.app, new Account("alice@example.com", "com.google"), scope));
        assertTrue(host.call(() -> plugin.makeDirectory("/alice/New")));
        assertTrue(host.output.contains("START " + LoginActivity.class.getName()));
        assertNotNull(drive.find("root", "New"));
    }

    @Test
    public void pathsSplitIntoAccountAndPath() {
        // "///acc/x/y" splits into the account "acc" and the path "/x/y". A bare account has an
        // empty path, and the root has an empty account.
        assertEquals("acc", PluginFunctions.extractAccount("///acc/x/y"));
        assertEquals("/x/y", PluginFunctions.extractPath("///acc/x/y"));
        assertEquals("", PluginFunctions.extractPath("/acc"));
        assertEquals("", PluginFunctions.extractAccount("/"));
        // Dropping the first segment turns "/acc/x" into "/x".
        assertEquals("/x", PicoServer.stripFirstPathSegment("/acc/x"));
    }
}
