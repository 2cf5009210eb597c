/*
 * Implements the remote file-system interface that a host app calls through Binder to browse,
 * transfer, create and delete files in the device's "com.google" accounts. Host paths have the
 * form "/account/path": extractAccount takes the first segment as the account key, extractPath
 * keeps the rest, and the key selects a cached DriveConnection to which the work is delegated.
 * Only listFiles puts connections into the cache, so an account folder must be listed before
 * downloads, uploads, copies, deletes or folder creation on it can succeed. setCallbacks must run
 * first, because most calls log through progressCallback and end in their error return when it is
 * absent.
 */
package com.android.tcplugins.FileSystem;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dravero.tcplugins.drive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one PluginService; the connection cache, account arrays, callbacks, cancel
 * flag and preferences below are shared by every remote call.
 */
public class PluginFunctions extends IPluginFunctions.Stub {

	public static final int DIALOG_TYPE_0 = 0;
	public static final int DIALOG_TYPE_1 = 1;
	public static final int DIALOG_TYPE_2 = 2;
	public static final int DIALOG_TYPE_3 = 3;
	public static final int DIALOG_TYPE_4 = 4;
	public static final int DIALOG_TYPE_5 = 5;
	public static final int DIALOG_TYPE_6 = 6;
	public static final int DIALOG_TYPE_7 = 7;
	public static final int DIALOG_TYPE_8 = 8;
	public static final int DIALOG_TYPE_OK = 9;
	public static final int DIALOG_TYPE_RETRY = 10;

	public static final int CODE_101 = 0x65;
	public static final int CODE_102 = 0x66;
	public static final int CODE_103 = 0x67;
	public static final int CODE_104 = 0x68;
	public static final int CODE_105 = 0x69;
	public static final int CODE_106 = 0x6a;

	public static final int FLAG_BIT_0 = 1;
	public static final int FLAG_BIT_1 = 2;
	public static final int FLAG_BIT_2 = 4;
	public static final int FLAG_BIT_3 = 8;

	public static final int FLAG_BIT_4 = 16;
	public static final int FLAG_BIT_5 = 32;
	public static final int FLAG_BIT_6 = 64;
	public static final int FLAG_BIT_7 = 128;
	public static final int FLAG_BIT_8 = 256;
	public static final int FLAG_BIT_9 = 512;
	public static final int FLAG_BIT_10 = 1024;

	public static final int FLAG_BIT_11 = 0x800;
	public static final int FLAG_BIT_12 = 0x1000;
	public static final int FLAG_BIT_13 = 0x2000;
	public static final int FLAG_BIT_14 = 0x4000;
	public static final int FLAG_BIT_15 = 0x8000;
	public static final int FLAG_BIT_17 = 0x20000;
	public static final int FLAG_BIT_18 = 0x40000;

	public static final int FLAG_2048 = 0x800;
	public static final int SETTING_THEME = 0x1001;

	/**
	 * Bits of the copyFlags argument, tested by downloadFile, uploadLocalFile and
	 * uploadWithCallback.
	 */
	private static final int COPY_FLAG_MOVE = 1;
	private static final int COPY_FLAG_OVERWRITE = 2;
	private static final int COPY_FLAG_RESUME = 4;
	private static final int COPY_FLAG_8 = 8;
	private static final int COPY_FLAG_16 = 16;

	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;
	public static final int TYPE_7 = 7;
	public static final int TYPE_8 = 8;

	/**
	 * Result codes returned to the host by the transfer methods; downloadFile compares the code
	 * from DriveConnection against RESULT_OK and returns it unchanged, so both sides use this
	 * numbering.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_EXISTS = 1;
	private static final int RESULT_NOT_FOUND = 2;
	private static final int RESULT_READ_ERROR = 3;
	private static final int RESULT_WRITE_ERROR = 4;
	private static final int RESULT_ABORTED = 5;
	private static final int RESULT_NOT_SUPPORTED = 6;
	private static final int RESULT_EXISTS_RESUMABLE = 7;
	/**
	 * Return values of executeAction; with ACTION_REDIRECT the new target is written back into
	 * filelist[0].
	 */
	private static final int ACTION_DONE = 0;
	private static final int ACTION_ERROR = 1;
	private static final int ACTION_NOT_HANDLED = -1;
	private static final int ACTION_REDIRECT = -2;

	public static final int SETTING_LANGUAGE = 0x1000;


	/**
	 * Starts true so the first listing or server start loads preferences; openSettings sets it
	 * again so changes made there are re-read.
	 */
	private boolean prefsStale = true;

	/**
	 * These defaults match the fallbacks used by loadPreferences.
	 */
	public String wordProcessingType = "odt";
	public String spreadsheetType = "ods";
	public String presentationType = "pptx";
	public String drawingType = "pdf";
	/**
	 * Stays null unless the "convert" preference is on.
	 */
	public String convertTypes = null;

	/**
	 * Written only by setCancelled and never reset elsewhere; one flag covers every account.
	 */
	public boolean cancelled = false;
	public IRemoteProgressCallback progressCallback = null;
	IRemoteDialogCallback dialogCallback = null;

	private PluginService service = null;

	/**
	 * Maps account key to DriveConnection; created on the first setConnection, so it is null until
	 * an account has been listed.
	 */
	private Hashtable connectionCache = null;
	private PicoServer server = null;
	/**
	 * Holds the connection while listFiles is still connecting, so setCancelled can reach it
	 * before it enters the cache.
	 */
	DriveConnection pendingConnection = null;
	/**
	 * accountNames, accountEmails and accounts are parallel arrays with the same index, filled by
	 * loadAccounts; the short names are the account keys used in paths.
	 */
	private String[] accountNames = null;
	private String[] accountEmails = null;
	private Account[] accounts = null;
	/**
	 * Uptime of the last account-access request, used to ask at most once per second.
	 */
	long lastRefresh = 0;

	public PluginFunctions(PluginService parent) {
		this.service = parent;
	}

	public void loadPreferences() {

		// Cleared before the null check, so a missing preference store does not cause a reload on
		// every call.
		prefsStale = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		if (prefs == null)
			return;
		wordProcessingType = prefs.getString("wordProcessing", "odt");
		spreadsheetType = prefs.getString("spreadsheet", "ods");
		presentationType = prefs.getString("presentation", "pptx");
		drawingType = prefs.getString("drawing", "pdf");

		String cvt = null;
		if (prefs.getBoolean("convert", false))
		{
			cvt = prefs.getString("convertTypes", "");
			cvt = cvt.replaceAll(",", " ");
			cvt = cvt.replaceAll(";", " ");
			// Separators become spaces and each entry gets a leading dot, e.g. "doc,xls;ppt"
			// becomes " .doc .xls .ppt ", with every entry framed by spaces.
			cvt = " ." + cvt.replaceAll(" ", " .") + " ";
		}
		convertTypes = cvt;
	}

	@Override
	public List listFiles(String dirname) throws RemoteException {
		try {
			progressCallback.log(3, "LIST " + dirname);
			if (dirname.equals("/")) {
				// Below API 26 account access is requested again when the root is listed,
				// throttled through lastRefresh.
				if (Utilities.getApiLevel() < 26 && Math.abs(SystemClock.uptimeMillis() - lastRefresh) > 1000)
				{
					Utilities.requestAccountAccess(service, this);
					lastRefresh = SystemClock.uptimeMillis();
				}
				loadAccounts();
				if (service != null)
					service.needsRefresh = false;

				ArrayList res = new ArrayList();
				PluginItem dir = new PluginItem();

				// This exact text is matched again in executeAction and getThumbnail, so all three
				// must build it the same way.
				dir.name = "<" + service.getString(R.string.settings) + " & Privacy>";

				dir.path = " ";
				// flags 1 is given to the settings entry and to account entries, but not to the
				// add-account or grant-access entries.
				dir.flags = 1;

				res.add(dir);

				if (accountEmails == null || accountEmails.length == 0)
				{
					if (Utilities.getApiLevel() < 26)
					{
						dir = new PluginItem();
						dir.name = "<" + service.getString(R.string.add_account) + ">";
						dir.path = " ";
						res.add(dir);
					}
				}
				else
				{
					for (int m = 0; m < accountEmails.length; m++) {

						dir = new PluginItem();

						dir.name = accountNames[m];
						// The entry shows the short name but its path is the full email.
						dir.path = accountEmails[m];

						dir.flags = 1;

						res.add(dir);
					}
				}

				if (Utilities.getApiLevel() >= 26)
				{
					dir = new PluginItem();
					dir.name = "<" + service.getString(R.string.grant_access) + ">";
					dir.path = " ";
					res.add(dir);
				}

				return res;
			}

			if (!Utilities.hasAccountAccess(service, this))
				return null;

			// For "/alice/Docs/a.txt" the account is "alice" and the path passed on is
			// "/Docs/a.txt".
			String account = extractAccount(dirname);
			DriveConnection dc = getConnection(account);

			if (prefsStale)
				loadPreferences();

			// Stays true only for a cached connection whose network is still available; it decides
			// whether a failed listing drops the connection and whether CONNECT is logged.
			boolean reusedConnection = true;

			if (dc == null) { // Not connected yet

				int accIndex = findAccountIndex(account);
				if (accIndex < 0)
					return null;

				reusedConnection = false;
				// On API 21+ a loading screen is started when the service is not in the
				// foreground; otherwise only the notification is updated.
				if (Build.VERSION.SDK_INT >= 21)
				{
					if (!service.foregroundActive)
					{
						Intent startIntent = new Intent(service, LoadingActivity.class);
						startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startIntent.putExtra("extra", account);
						startActivitySafely(startIntent);
					}
					else
						service.updateNotification(null, 1, account);
				}
				dc = new DriveConnection(service, this, account, accounts[accIndex]);
				pendingConnection = dc;
				
				// On a failed connect the user is asked; any non-null reply from the dialog
				// triggers reauthorize.
				if (!dc.connect() && showDialog(DIALOG_TYPE_OK, "Google Drive", service.getString(R.string.connect_failed) + "\n" + service.getString(R.string.connect_retry)) != null) 
					dc.reauthorize();
				
				pendingConnection = null;
				// Only a connection that reports the network available is cached; otherwise null
				// is returned and the next listing builds a new one.
				if (dc.networkAvailable)
					setConnection(account, dc);
				else
				{
					service.updateNotification(null, 0, account);
					return null;
				} 
			}
			else if (!dc.isNetworkAvailable()) // Connected, failed
			{
				dc.connect();
				reusedConnection = false;
			}

			List res = dc.listFiles(extractPath(dirname));
			// A failed listing on a new or just reconnected connection disconnects it and removes
			// it from the cache; a failure on a reused one leaves it cached.
			if (res == null && !reusedConnection)
			{
				dc.disconnect();
				service.updateNotification(null, 0, account);
				setConnection(account, null);
				return null;
			}
			if (!reusedConnection && res != null)
			{
				String log = "CONNECT " + account;
				progressCallback.log(1, log);
			}
			return res;
		} 
		catch (Exception e) {
		}
		// Reached also when any step above throws, including a missing progressCallback.
		return null;
	}

	/**
	 * Matches the short display name, not the email, loading accounts on first use; returns -1
	 * when there are none or no match.
	 */
	private int findAccountIndex(String account) {
		if (accountNames == null)
			loadAccounts();
		if (accountNames == null)
			return -1;

		int m = 0;
		while (m < accountNames.length) {
			if (account.equals(accountNames[m]))
				return m;
			m++;
		}
		return -1;
	}

	/**
	 * Skips leading slashes and returns the rest from the next slash on: "//alice/x" gives "/x";
	 * "/alice" sets ind past the end, substring throws and "" is returned.
	 */
	public static String extractPath(String name) {
		int tlen = name.length();
		int m = 0;
		while (m < tlen && name.charAt(m) == '/')
			m++;
		int ind = name.indexOf('/', m);
		if (ind < 0)
			ind = tlen + 1;
		String res = "";
		try {
			res = name.substring(ind);
		} 
		catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns the first segment after leading slashes: "///alice" and "/alice/x" both give
	 * "alice", "/" gives "".
	 */
	public static String extractAccount(String name) {
		int tlen = name.length();
		int m = 0;
		while (m < tlen && name.charAt(m) == '/')
			m++;
		int ind = name.indexOf('/', m);
		if (ind < 0)
			ind = tlen;
		return name.substring(m, ind);
	}

	boolean checkPermissions()
	{
		return Utilities.requestPermissions(service, this);
	}

	final DriveConnection getConnection(String account) {
		if (connectionCache == null)
			return null;
		return (DriveConnection) connectionCache.get(account);
	}

	/**
	 * A null value removes the entry instead of storing it, since Hashtable rejects null values.
	 */
	private void setConnection(String account, DriveConnection value) {
		if (connectionCache == null)
			connectionCache = new Hashtable(10);
		if (value != null)
			connectionCache.put(account, value);
		else
			connectionCache.remove(account);
	}

	private void loadAccounts() {
		try {
			AccountManager accMan = AccountManager.get(service);

			// Only accounts of type "com.google" are listed.
			Account[] accs = accMan.getAccountsByType("com.google");

			if (accs == null || accs.length <= 0) {
				accountNames = null;
				accountEmails = null;
				return;
			}

			accounts = accs;

			accountEmails = new String[accs.length];
			accountNames = new String[accs.length];

			for (int m = 0; m < accs.length; m++) {
				String name = accs[m].name;

				accountEmails[m] = name;

				int ind = name.indexOf('@');
				if (ind > 0)
					name = name.substring(0, ind);

				// make display names unique by appending a counter
				int d = 1;
				// With three accounts named alice, the second becomes "alice2"; the third matches
				// "alice" (d=2, "alice2") and then "alice2" (drop last char, d=3), ending as
				// "alice3".
				for (int n = 0; n < m; n++) {
					if (name.equals(accountNames[n])) {
						if (d > 1)
							name = name.substring(0, name.length() - 1);
						name += Integer.toString(++d);
					}
				}
				accountNames[m] = name;
			}
		} 
		catch (Throwable t) {
		} // Some other error
	}

	/**
	 * The host is asked to launch first, and result is true only when it answers 1; otherwise the
	 * service starts the intent itself and false is returned even if that start works.
	 */
	public boolean startActivitySafely(Intent intent) {
		boolean result = false;
		try {
			result = (1 == dialogCallback.launchIntent(intent, -1));
		} 
		catch (Throwable t) {
		}
		if (!result) {
			try {
				service.startActivity(intent);
			} 
			catch (Exception e) {
				return result;
			}
		}
		return result;
	}

	void openSettings() {
		Intent intent = new Intent(service, MainPreferenceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivitySafely(intent);
		// The settings activity runs apart from this call, so prefs are only marked stale for the
		// next listing or server start.
		prefsStale = true;
	}

	void promptOpenDocsApp() {
		String title = service.getString(R.string.open_docs);
		String msg = service.getString(R.string.open_docs_message);
		msg += "\n\n" + service.getString(R.string.open_docs_hint);
		try {
			// A null reply, from no callback or a dismissed dialog, ends without launching the
			// docs app.
			if (null == showDialog(DIALOG_TYPE_RETRY, title, msg))
				return;
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.setPackage("com.google.android.apps.docs");
			startActivitySafely(intent);
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the host's reply; null when no dialog callback is set or the call throws, which
	 * callers treat as a refusal.
	 */
	public String showDialog(int type, String title, String msg) {
		try {
			if (dialogCallback != null)
				return dialogCallback.showDialog(type, title, msg);
		} catch (Exception e) {
		}
		return null;
	}

	void showProperties(String dirname) {
	}

	@Override
	public IRemoteCopyCallback createCopyCallback(String folder) throws RemoteException {
		try {
			// Returns null when the stream cannot be created.
			return new RemoteCopyStream(this, folder);
		} catch (Throwable e) {
		}
		return null;
	}

	@Override
	public int downloadFile(String filename, String[] remotename, int copyFlags, long localSize, long localDate)
			throws RemoteException {
		boolean overwrite = (copyFlags & COPY_FLAG_OVERWRITE) != 0;
		boolean resume = (copyFlags & COPY_FLAG_RESUME) != 0;
		boolean move = (copyFlags & COPY_FLAG_MOVE) != 0;
		try {
			// setFileNames runs before the cancel check, so the progress display names the file
			// even for an aborted copy.
			if (filename.length() < 3)
				return RESULT_NOT_FOUND;

			progressCallback.setFileNames(filename, remotename[0]);
			if (cancelled)
				return RESULT_ABORTED;

			progressCallback.log(3, "GET " + filename);

			String account = extractAccount(filename);
			DriveConnection dc = getConnection(account);

			// No cached connection means the account was never listed, reported as a read error.
			if (dc == null)
				return RESULT_READ_ERROR;

			filename = extractPath(filename);
			int ret = dc.downloadFile(filename, remotename, overwrite, localSize, localDate, resume);
			// Any failure while cancelled is reported as RESULT_ABORTED.
			if (ret != RESULT_OK && cancelled)
				return RESULT_ABORTED;
			// A move deletes the remote file only after a successful download; the delete result
			// is ignored.
			if (ret == RESULT_OK && move)
				dc.deleteFile(filename);
			return ret;
		} 
		catch (Exception e) {

			return RESULT_READ_ERROR;
		}
	}

	@Override
	public Bitmap getThumbnail(String filename) throws RemoteException {
		try {
			String normalized = Utilities.normalizePath(filename);
			int ind = normalized.lastIndexOf('/');
			// Only items directly below the root, such as "/alice", get an icon; deeper paths
			// return null.
			if (ind == 0) {
				String account = extractAccount(filename);
				if (account == null || account.length() <= 0)
					return null;

				Resources resources = service.getResources();
				Drawable dr = account.equals("<" + service.getString(R.string.settings) + " & Privacy>") ? resources
						.getDrawable(R.drawable.settings_icon) : resources
						.getDrawable(R.drawable.drive_icon);
				// A drawable that is not a BitmapDrawable makes the cast throw and the method
				// return null.
				BitmapDrawable iconD = (BitmapDrawable) dr;

				Bitmap b = iconD.getBitmap();
				if (b == null)
					return null;
				// The bitmap is scaled by the screen density.
				final float density = resources.getDisplayMetrics().density;
				return Utilities.scaleBitmap(b, density);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public int executeAction(String[] filelist, String action) throws RemoteException {
		try {
			if (filelist != null && filelist.length > 0)
				progressCallback.log(3, action + " " + filelist[0]);

			// The leading character, expected to be '/', is removed. An empty or null list throws,
			// and the catch turns that into ACTION_ERROR.
			String dirname = filelist[0].substring(1);

			// "open" on a root-level item is handled here: the settings entry, the grant-access
			// entry or an account, which is redirected as "///alice".
			if (action.compareTo("open") == 0 && dialogCallback != null) {
				String account;
				if (dirname.indexOf('/') < 0) {
					if (dirname.equals("<" + service.getString(R.string.settings) + " & Privacy>")) {
						openSettings();
						return ACTION_DONE;
					}
					else if (dirname.equals("<" + service.getString(R.string.grant_access) + ">"))
					{
						// On API 33+ the stored "deniedOnce" flag is reset before checkPermissions
						// runs.
						if (Utilities.getApiLevel() >= 33)
						{
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
							editor.putBoolean("deniedOnce", false);
							editor.commit();
						}
						if (checkPermissions())
						{
							// ACTION_REDIRECT tells the caller to navigate to the path that was
							// rewritten into filelist[0]. "///" leads back to the root listing.
							filelist[0] = "///";
							return ACTION_REDIRECT;
						}
						return ACTION_DONE;
					}

					// An unknown account name is an error; a known one is redirected to its own
					// root.
					if (findAccountIndex(dirname) < 0)
						return ACTION_ERROR;
					filelist[0] = "///" + dirname;

					return ACTION_REDIRECT;
				}
				else {
					account = extractAccount(filelist[0]);
					DriveConnection dc = getConnection(account);
					if (dc != null) {
						dirname = extractPath(filelist[0]);
						// The open-docs entry exists only inside the connection's computersPath
						// folder and prompts for the docs app.
						if (dc.computersPath != null && dirname.equals(dc.computersPath + "<" + service.getString(R.string.open_docs) + ">")) {
							promptOpenDocsApp();
							return ACTION_DONE;
						}

						String opens = dc.resolveFileId(dirname);
						if (opens != null && opens.contains("\tfolder:")) {
							// Folders are handed back with an extra "//" prefix and ACTION_REDIRECT,
							// so the host opens them as directories. For other items
							// ACTION_NOT_HANDLED lets the host handle them the default way.
							filelist[0] = "//" + filelist[0];
							return ACTION_REDIRECT;
						}
						else
							return ACTION_NOT_HANDLED;
					}
					return ACTION_NOT_HANDLED;
				}
			} 
			else if (action.compareTo("startserver") == 0) {
				if (server == null) {
					try {
						server = new PicoServer(0);
					} 
					catch (Exception e) {
						return ACTION_ERROR;
					}
					if (prefsStale)
						loadPreferences();
				}

				String accountName = extractAccount(filelist[0]);

				DriveConnection conn = server.getConnection();

				// The server's current connection is reused when it serves the same account, has
				// no prefetch running and has not failed; otherwise a new DriveConnection is made,
				// which is not added to the cache.
				if (conn != null && conn.accountKey.equals(accountName)
						&& server.prefetchCount.intValue() <= 0 && !server.failed)
					server.prefetch(null, filelist[0]);
				else {
					int m = findAccountIndex(accountName);
					if (m < 0)
						return ACTION_ERROR;
					conn = new DriveConnection(service, this, accountName,
							accounts[m]);
					server.prefetch(conn, filelist[0]);
				}

				// The local address is returned through filelist[0].
				filelist[0] = "http://127.0.0.1:" + server.getPort();
				return ACTION_DONE;

			} 
			else if (action.compareTo("properties") == 0 && dialogCallback != null) {
				// A root-level item opens settings when its name is empty and otherwise goes to
				// showProperties; deeper paths show permissions through a cached connection.
				if (dirname.indexOf('/') < 0) {
					int len = dirname.length();
					if (len == 0)
						openSettings();
					else
						showProperties(dirname);
					return ACTION_DONE;
				} 
				else {
					String account = extractAccount(filelist[0]);
					DriveConnection dc = getConnection(account);
					if (dc != null) {
						dc.showPermissions(extractPath(filelist[0]));
						return ACTION_DONE;
					}
					return ACTION_NOT_HANDLED;
				}
			}
			// Unknown actions, and "open" or "properties" without a dialog callback, end here as
			// ACTION_DONE.
			return ACTION_DONE;
		} catch (Exception e) {
		}
		return ACTION_ERROR;
	}

	@Override
	public String getLocalPath(String filename) throws RemoteException {
		return null;
	}

	@Override
	public String getExportName(String filename, String suggestion)
			throws RemoteException {
		// Needs a cached connection for the account.
		String account = extractAccount(filename);
		DriveConnection dc = getConnection(account);
		if (dc == null)
			return null;
		filename = extractPath(filename);

		// A suggestion ending in "/" is a folder and gets no export name.
		if (suggestion.endsWith("/"))
			return null;

		int ind = suggestion.lastIndexOf('/');
		if (ind >= 0)
			suggestion = suggestion.substring(ind + 1);

		String url = dc.getDownloadUrl(filename);
		if (url == null)
			return null;

		String ext = null;
		// The extension comes from the exportFormat parameter of the download URL; 13 is the
		// length of "exportFormat=". With "...?exportFormat=docx&x=1" and suggestion "dir/Report",
		// the result is "Report.docx".
		ind = url.lastIndexOf("exportFormat=");
		if (ind > 0) {
			ind += 13;
			int ind2 = url.indexOf('&', ind);

			if (ind2 > 0)
				ext = "." + url.substring(ind, ind2);
			else
				ext = "." + url.substring(ind);

			// Null when the suggestion already ends with that extension, compared ignoring case.
			if (!suggestion.toLowerCase().endsWith(ext.toLowerCase()))
				return suggestion + ext;
		}
		return null;
	}

	@Override
	public int uploadLocalFile(String srcfile, String destfile, int copyflags)
			throws RemoteException {
		boolean overwrite = (copyflags & COPY_FLAG_OVERWRITE) != 0;
		boolean resume = (copyflags & COPY_FLAG_RESUME) != 0;
		boolean move = (copyflags & COPY_FLAG_MOVE) != 0;
		int retCode;
		try {
			long firstTry;

			// Logging and the connection lookup happen before setFileNames here, so a missing
			// connection returns before the progress display is set.
			if (destfile.length() < 3)
				return RESULT_WRITE_ERROR;

			progressCallback.log(3, "PUT " + destfile);
			
			String account = extractAccount(destfile);
			DriveConnection dc = getConnection(account);

			if (dc == null)
				return RESULT_READ_ERROR;

			String remotePath = extractPath(destfile);

			progressCallback.setFileNames(srcfile, destfile);
			if (cancelled)
				return RESULT_ABORTED;

			int timeout = 5;
			int timeoutSeconds = 1;
			// RETRY_RESULT from upload is treated as a dropped connection. The code reconnects
			// and retries up to 5 times, sleeping 1, 2, 4, 8 and 16 s. Each retry resumes the
			// upload. An attempt that ran for more than 10 s before it dropped refills the budget,
			// and so does a failed reconnect after which the user signed in again.
			do {
				
				firstTry = SystemClock.uptimeMillis();
				retCode = dc.uploadFile(srcfile, null, remotePath, overwrite, resume, 0, 0);
				if (retCode == DriveConnection.RETRY_RESULT) {
					long now = SystemClock.uptimeMillis();
					// after an attempt of over 10 seconds the retry count is refilled
					if (now > (firstTry + 10000))
						timeout = 5;
					if (timeout > 0) {
						// When reconnecting fails the user is asked; a non-null reply and a
						// successful reauthorize restart the 1 s wait and the full retry count.
						if (!dc.connect())
						{
							if (showDialog(DIALOG_TYPE_OK, "Google Drive", service.getString(R.string.connect_failed) + "\n" + service.getString(R.string.connect_retry)) != null 
									&& dc.reauthorize()) {
								timeoutSeconds = 1;
								timeout = 5;
							}
						}
						Thread.sleep(timeoutSeconds * 1000L);
						timeout--;
						timeoutSeconds *= 2;
						resume = true;
					}
					// When the retries run out, the last RETRY_RESULT is reported as
					// RESULT_WRITE_ERROR. The value is also set while retries are still pending,
					// but the next attempt overwrites it.
					retCode = RESULT_WRITE_ERROR;
				} else {
					timeout = 0;
				}
			} while (timeout > 0);

			// A move deletes the local source only after a successful upload; content: URIs go
			// through MediaFileFunctions, other paths through File.delete, and the delete result
			// is ignored.
			if (retCode == 0 && move) {
				if (srcfile.startsWith("content:"))
					MediaFileFunctions.deleteFile(service, srcfile);
				else
					new File(srcfile).delete();
			}

			return retCode;
		} 
		catch (Exception e) {
		}
		// Any exception, including an interrupted sleep, is reported as RESULT_NOT_FOUND.
		return RESULT_NOT_FOUND;
	}

	@Override
	public int uploadWithCallback(IRemoteCopyCallback data,
			String destfile, int copyflags, long localDate, long localSize)
			throws RemoteException {
		int retCode;
		boolean overwrite = (copyflags & COPY_FLAG_OVERWRITE) != 0;
		boolean resume = (copyflags & COPY_FLAG_RESUME) != 0;
		try {
			long firstTry;

			if (destfile.length() < 3)
				return RESULT_WRITE_ERROR;

			progressCallback.log(3, "PUT " + destfile);

			String account = extractAccount(destfile);
			DriveConnection dc = getConnection(account);

			if (dc == null)
				return RESULT_READ_ERROR;

			String remotePath = extractPath(destfile);

			progressCallback.setFileNames(null, destfile);
			if (cancelled)
				return RESULT_ABORTED;

			int timeout = 5;
			int timeoutSeconds = 1;
			do {

				firstTry = SystemClock.uptimeMillis();
				retCode = dc.uploadFile(null, data, remotePath, overwrite,
						resume, localDate, localSize);
				if (retCode == DriveConnection.RETRY_RESULT) {
					long now = SystemClock.uptimeMillis();
					// after an attempt of over 10 seconds the retry count is refilled
					if (now > (firstTry + 10000))
						timeout = 5;
					if (timeout > 0) {
						if (!dc.connect())
						{
							if (showDialog(DIALOG_TYPE_OK, "Google Drive", service.getString(R.string.connect_failed) + "\n" + service.getString(R.string.connect_retry)) != null 
									&& dc.reauthorize()) {
								timeoutSeconds = 1;
								timeout = 5;
							}
						}
						Thread.sleep(timeoutSeconds * 1000L);
						timeout--;
						timeoutSeconds *= 2;
						resume = true;
					}
					// When the retries run out, RETRY_RESULT is reported as RESULT_WRITE_ERROR, as
					// in uploadLocalFile.
					retCode = RESULT_WRITE_ERROR;
				} else {
					timeout = 0;
				}
			} while (timeout > 0);

			return retCode;
		} 
		catch (Exception e) {
		}
		return RESULT_NOT_FOUND;
	}

	@Override
	public int copyFile(String srcfile, String destfile, boolean move,
			boolean srcFileExists, long size, long fileMTime)
			throws RemoteException {
		try {
			int ret;
			String account1 = extractAccount(srcfile);
			DriveConnection dc1 = getConnection(account1);

			String account2 = extractAccount(destfile);
			DriveConnection dc2 = getConnection(account2);

			srcfile = extractPath(srcfile);
			destfile = extractPath(destfile);

			// Copying one account root onto another account root is refused as not supported.
			if (srcfile.length() == 0 && destfile.length() == 0
					&& !account1.equals(account2))
				return RESULT_NOT_SUPPORTED;

			if (dc1 == null || dc2 == null)
				return RESULT_NOT_FOUND;

			// when a move can't be done directly, copy and delete the source afterwards
			boolean checkParent = true;
			if (move) {
				// Within one connection a direct move is kept when either path is at the top level
				// or both share the same top folder, ignoring case: "/Docs/a" to "/Docs/b" moves
				// directly, while "/Docs/a" to "/Work/a" becomes a copy and a delete. A move
				// between connections is always a copy and a delete.
				if (dc1 == dc2)
				{
					int pi1 = srcfile.indexOf("/", 1);
					int pi2 = destfile.indexOf("/", 1);
					if (pi1 <= 0 || pi2 <= 0 || pi1 == pi2 && srcfile.substring(0, pi1).equalsIgnoreCase(destfile.substring(0, pi2)))
						checkParent = false;
					else
						move = false;
				}
				else
					move = false;
			}
			else
				checkParent = false;

			// dc2 is passed as the target connection, so copies across accounts are handled by
			// dc1.
			ret = dc1.copyFile(srcfile, destfile, move, srcFileExists, dc2, fileMTime);

			// If that delete fails after a successful copy, a read error is reported, even though the
			// copy itself succeeded.
			if (ret == RESULT_OK && checkParent && !dc1.deleteFile(srcfile))
				ret = RESULT_READ_ERROR;
			return ret;
		} 
		catch (Exception e) {
		}
		return RESULT_NOT_FOUND;
	}

	@Override
	public boolean deleteFromUri(String path) throws RemoteException {
		// The URI is turned into a plugin path and handled by deleteItem.
		return deleteItem(Utilities.pathFromUri(path));
	}

	@Override
	public boolean makeDirectory(String filename) throws RemoteException {
		try {
			// Paths under three characters cannot hold an account and a name; a cached connection
			// is also required.
			if (filename.length() < 3)
				return false;

			progressCallback.log(3, "MKDIR " + filename);

			String account = extractAccount(filename);
			DriveConnection dc = getConnection(account);

			if (dc == null)
				return false;

			filename = extractPath(filename);
			return dc.createFolder(filename);
		} 
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean deleteItem(String dirname) throws RemoteException {
		try {
			if (dirname.length() < 2)
				return false;

			progressCallback.log(3, "DELETE " + dirname);

			String account = extractAccount(dirname);
			dirname = extractPath(dirname);
			// An account root such as "/alice" has an empty path and is never deleted.
			if (dirname.length() <= 0)
				return false;

			DriveConnection dc = getConnection(account);

			if (dc == null)
				return false;

			return dc.deleteFile(dirname);
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void setCallbacks(IRemoteProgressCallback remoteUi,
			IRemoteDialogCallback remoteD) throws RemoteException {
		// Both callbacks are replaced together, and most other calls depend on them.
		this.progressCallback = remoteUi;
		this.dialogCallback = remoteD;
	}

	@Override
	public String disconnect(String dirname) throws RemoteException {
		try {
			if (service != null)
				service.needsRefresh = false;
			// The cached connection is closed and removed, so the next listing of that account
			// connects again.
			String account = extractAccount(dirname);
			DriveConnection dc = getConnection(account);
			if (dc != null) {
				dc.disconnect();
				setConnection(account, null);
				service.updateNotification(null, 0, account);
			}
			progressCallback.log(2, "DISCONNECT "
					+ account);
			
			// All entries of the "Resume" preferences are cleared, not only those of this account.
			SharedPreferences.Editor ed = service.getSharedPreferences("Resume", Context.MODE_PRIVATE).edit();
			ed.clear();
			ed.commit();
		} catch (Exception e) {
		}
		// "/" is returned whether or not the steps above succeeded.
		return "/";
	}

	@Override
	public void applySetting(String name, int value, int type)
			throws RemoteException {
		if (type == SETTING_LANGUAGE) {
			try {
				String languageCode = "";
				if (service != null && service.appLocale != null)
					languageCode = service.appLocale.getLanguage();

				// The name is compared ignoring case with the current app language; an empty name
				// restores systemLocale only when an app locale was set.
				if (!name.equalsIgnoreCase(languageCode)) {
					if (name.length() > 0 || (service.appLocale != null)) {
						if (name.length() > 0)
							service.appLocale = new Locale(name);
						else
							service.appLocale = service.systemLocale;

						// For "de" the locale becomes the default and is pushed into the base
						// context's resources, so later getString calls use it.
						Locale.setDefault(service.appLocale);
						Configuration config = new Configuration(service
								.getBaseContext().getResources()
								.getConfiguration());
						config.locale = service.appLocale;
						service.getBaseContext()
								.getResources()
								.updateConfiguration(
										config,
										service.getBaseContext().getResources()
												.getDisplayMetrics());
					}
				}
			} 
			catch (Exception e) {
			}
		} 
		else if (type == SETTING_THEME)
			PluginService.getInstance().themeIndex = name.equals("LIGHT") ? 1 : 0;
	}

	@Override
	public int getCapabilities() throws RemoteException {
		// The fixed base mask has none of FLAG_BIT_2, FLAG_BIT_3 or FLAG_BIT_17, so alternate mode
		// adds FLAG_BIT_17 and other modes add the two lower bits.
		int ret = 0x47ff3;
		if (Utilities.isAlternateMode())
			ret |= FLAG_BIT_17;
		else
			ret |= FLAG_BIT_3 | FLAG_BIT_2;

		return ret;
	}

	@Override
	public void setCancelled(String filename, boolean cancel)
			throws RemoteException {
		try {
			// The flag is set before the lookups, so transfers see it even if the account path is
			// invalid.
			cancelled = cancel;

			String account = extractAccount(filename);
			DriveConnection dc = getConnection(account);
			
			if (dc != null)
				dc.setCancelled(cancel);

			// Also reaches a connection that listFiles is still building and has not cached yet.
			if (pendingConnection != null)
				pendingConnection.setCancelled(cancel);
		}
		catch (Exception e) {
		}
	}
}
