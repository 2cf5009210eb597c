/*
 * Maps slash-separated paths onto the Google Drive v3 REST API and offers listing, download,
 * streaming, upload, copy or move, delete, folder creation and permission display over them, all
 * sent with OkHttp. Paths become Drive ids through directoryCache, which holds one name-to-id
 * table per folder and is filled by listing folders on demand, so a cold lookup can list every
 * ancestor in turn. Every request goes through executeRequest, which adds the auth and common
 * headers, spaces requests apart and, after a 401, reauthorizes and resends once. ensureAuthorized
 * must succeed before any request: it gets the OAuth token through Google Play services, which may
 * block on an authorization flow run on the main thread, and builds the shared clients. A root
 * listing also gets four virtual folders (shared with me, shared drives, trash, computers), and a
 * real root name that collides with one of them makes that folder's name take an extra "!".
 */
package com.android.tcplugins.FileSystem;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DriveConnection {
	/**
	 * Result codes returned by downloadFile, openDownloadStream, copyFile and uploadFile; the
	 * comments on those methods say which case each code marks for that method.
	 */
	private final static int RESULT_OK = 0;
	private final static int RESULT_EXISTS = 1;
	private final static int RESULT_NOT_FOUND = 2;
	private final static int RESULT_READ_ERROR = 3;
	private final static int RESULT_WRITE_ERROR = 4;
	private final static int RESULT_ABORTED = 5;
	private final static int RESULT_NOT_SUPPORTED = 6;
	private final static int RESULT_EXISTS_RESUMABLE = 7;
	/**
	 * Returned by uploadFile when a non-multipart upload that was not cancelled fails in transport
	 * or with a 5xx status, and also on a 308 status. The session URL stays stored under "Resume",
	 * so the retry can continue the upload.
	 */
	public static final int RETRY_RESULT = -1;
	/**
	 * Number of extra leading "!" on each virtual root folder's name. listFiles recomputes these
	 * on every root listing.
	 */
	public int sharedFolderDepth = 0;
	public int sharedDrivesDepth = 0;
	public int trashDepth = 0;
	public int computersDepth = 0;
	/**
	 * Base names of the virtual folders; the *Name fields below are these labels with depth extra
	 * "!" in front.
	 */
	public String sharedFolderLabel = "!Shared";
	public String trashFolderLabel = "!Trash";
	public String computersFolderLabel = "!Computers";
	public String sharedDrivesFolderLabel = "!Shared Drives";
	public String sharedFolderName = "!Shared";
	public String trashFolderName = "!Trash";
	public String computersFolderName = "!Computers";
	public String sharedDrivesFolderName = "!Shared Drives";
	/**
	 * Paths with leading and trailing slash that lookupFileId and the is*Path checks compare
	 * against. listFiles rebuilds them whenever a depth changes.
	 */
	public String sharedPath = "/" + sharedFolderName + "/";
	public String sharedDrivesPath = "/" + sharedDrivesFolderName + "/";
	public String trashPath = "/" + trashFolderName + "/";
	public String computersPath = "/" + computersFolderName + "/";
	/**
	 * 32768 bytes, the read chunk size for JSON bodies and downloads.
	 */
	private final static int BUFFER_SIZE = 1024 * 32;
	/**
	 * The Drive alias for the root folder. lookupFileId also returns it for the four virtual
	 * folders, which is why listing code tests for it together with the path prefix.
	 */
	private final static String ROOT_FOLDER_ID = "root";
	PluginService pluginService;
	PluginFunctions pluginFunctions;
	/**
	 * Static, so the security provider install is tried once per process at the first HTTPS
	 * request, whether or not it succeeds.
	 */
	private static boolean playServicesLoaded = false;
	/**
	 * Built on first use by applyHeaders and reused after that.
	 */
	private String userAgent = "";
	Account account = null;
	/**
	 * Applied to the client builder only when not null.
	 */
	private List connectionSpecs = null;
	/**
	 * Read from the default preferences key "apiBaseUrl" when the clients are built. Requests
	 * under this prefix use client, and any other URL uses alternateClient.
	 */
	String apiBaseUrl = "";
	boolean networkAvailable = false;
	/**
	 * Set by setCancelled and reset at the start of getDownloadUrl and of the download loop. The
	 * download loop, listFiles paging and the enableWifi wait all check it.
	 */
	boolean cancelled = false;
	private MyTrustManager trustManager = null;
	/**
	 * Sent as "OAuth <token>". It stays null until ensureAuthorized gets one and is cleared after
	 * a 401 or by reauthorize.
	 */
	private String accessToken = null;
	/**
	 * Prefix of resumable-upload keys in the "Resume" preferences, which take the form accountKey
	 * + "/" + remoteName.
	 */
	public String accountKey = "";
	/**
	 * Set after a successful delete. The next listFiles sleeps one second and then clears it.
	 */
	private boolean listingStale = false;
	/**
	 * Kept so openFileStream can derive per-stream clients with the same TLS, DNS, cookie and
	 * timeout settings.
	 */
	OkHttpClient.Builder clientBuilder = null;
	private OkHttpClient client = null;
	/**
	 * Built from the same builder as client. It carries requests whose URL is not under
	 * apiBaseUrl, such as export links and resumable session URLs.
	 */
	private OkHttpClient alternateClient = null;
	/**
	 * Records which client the latest executeRequest used, so setCancelled cancels that one.
	 */
	private boolean useAlternateClient = false;
	/**
	 * True while an authorization flow is being waited on, so a nested ensureAuthorized does not
	 * start a second one.
	 */
	private boolean refreshingToken = false;
	okhttp3.Dns dns = new DriveDns(this);
	/**
	 * Maps a folder path with no trailing slash ("/" for the root) to a Hashtable of entry name to
	 * id string. The id string is "id" or "id\tlink".
	 */
	private Hashtable directoryCache = new Hashtable();
	/**
	 * Uptime of the last request, used to keep sends at least 260 ms apart.
	 */
	long lastRequestTime = SystemClock.uptimeMillis();
	static final int MODE_FILE = 1;
	static final int MODE_FOLDER = 2;
	/**
	 * 524288 bytes. Larger uploads use a resumable session and look for a stored one.
	 */
	private final int resumeThreshold = 1024 * 512;

	/**
	 * Orders by name and then by path, which holds the id string when listFiles sorts. Items with
	 * equal names therefore always come out in the same order, and the [n] renaming gives each one
	 * the same suffix on every listing.
	 */
	public class SortByNameComparator implements Comparator {
		public int compareItems(PluginItem item1, PluginItem item2) {
			int result = item1.name.compareTo(item2.name);
			if (result == 0) {
				// If either path is null, equal names compare as 0.
				if (item1.path != null && item2.path != null) {
					result = item1.path.compareTo(item2.path);
				}
			}
			return result;
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareItems((PluginItem) object1, (PluginItem) object2);
		}
	}

	/**
	 * Result of openFileStream. contentLength comes from Content-Length, or from Content-Range, or
	 * is -1; lastModified is the header text or "". client is the per-stream client that
	 * cancelCall aborts.
	 */
	public class StreamData {
		long contentLength;
		String lastModified;
		InputStream stream;
		OkHttpClient client;
	}

	/**
	 * One cookie list shared by all hosts; the url arguments are ignored.
	 */
	public class MyCookieJar implements okhttp3.CookieJar {
		private ArrayList cookies = new ArrayList();

		/**
		 * Returns the live list, so every request sends every stored cookie.
		 */
		@Override public List loadForRequest(HttpUrl url) {
			if (cookies != null) {
				return cookies;
			}
			return new ArrayList();
		}

		@Override public void saveFromResponse(HttpUrl url, List cookiesIn) {
			for (int i = 0; i < cookiesIn.size(); i++) {
				okhttp3.Cookie cookie = (okhttp3.Cookie) cookiesIn.get(i);
				// A cookie replaces any stored cookie with the same name, so at most one cookie
				// per name is kept. A failure on one cookie skips only that cookie.
				try {
					String nameNew = cookie.name();
					for (int i2 = 0; i2 < cookies.size(); i2++) {
						String nameOld = ((okhttp3.Cookie) cookies.get(i2)).name();
						if (nameNew.equals(nameOld)) {
							cookies.remove(i2);
							break;
						}
					}
					cookies.add(cookie);
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * No network or authorization work happens here; that waits for connect or the first
	 * ensureAuthorized.
	 */
	public DriveConnection(PluginService pluginService, PluginFunctions pluginFunctions, String pluginKey, Account account) {
		this.pluginService = pluginService;
		this.pluginFunctions = pluginFunctions;
		this.account = account;
		accountKey = pluginKey;
	}

	/**
	 * Sends through cookieClientParam when given, otherwise through client or alternateClient by
	 * URL. The response is returned for any status except a first 401. After that 401 the token is
	 * cleared, interactive authorization runs and the request is resent once, and the second
	 * response is returned whatever its status. A transport exception is retried once only when
	 * allowRetry is set and its message is null or contains "broken pipe"; any other exception is
	 * rethrown.
	 */
	private Response executeRequest(Request.Builder request, boolean allowRetry, OkHttpClient cookieClientParam) throws Exception {
		applyHeaders(request);
		Request builtRequest = request.build();
		// Google Play services' ProviderInstaller updates the platform security provider. A
		// failure is logged at level 6 and the request still proceeds.
		if (builtRequest.isHttps() && playServicesLoaded == false) {
			playServicesLoaded = true;
			try {
				ProviderInstaller.installIfNeeded(PluginService.getInstance());
			} catch (Throwable e) {
				String msg = "Google play services not loaded: ";
				if (e.getMessage() != null) {
					msg = msg + e.getMessage();
				}
				Log.d("GoogleDrive", msg);
				logMessage(6, msg);
			}
		}

		int maxLoop = 2;
		boolean retried = false;
		int retry = 0;
		while (maxLoop > 0) {
			maxLoop--;
			try {
				long currentTimeStamp = SystemClock.uptimeMillis();
				long difference = currentTimeStamp - lastRequestTime;
				// Example: the previous request was at uptime 1000 and this one starts at 1100, so
				// the difference is 100 and the thread sleeps 160 ms. The stored time is the one
				// taken before the sleep.
				if (difference > 0 && difference < 260) {
					try {
						Thread.sleep(260 - difference);
					} catch (Throwable ignore) {
					}
				}
				lastRequestTime = currentTimeStamp;

				OkHttpClient cookieClientToUse;
				if (cookieClientParam != null) {
					cookieClientToUse = cookieClientParam;
				} else {
					// Export links and upload session URLs lie outside apiBaseUrl and go through
					// alternateClient.
					if (alternateClient != null && !builtRequest.url().toString ().startsWith (apiBaseUrl)) {
						useAlternateClient = true;
						cookieClientToUse = alternateClient;
					} else {
						useAlternateClient = false;
						cookieClientToUse = client;
					}
				}

				Response response = cookieClientToUse.newCall (builtRequest).execute ();
				// The caller checks the status itself. Only a first 401 falls through to
				// reauthorization.
				if (response == null || response.code () != 401 || retried == true) {
					return response;
				}
				retry++;
				if (retry > 10) {
					break;
				}
				// clearToken drops the rejected token from Play services' cache, so the next
				// getToken cannot return it again.
				if (accessToken != null) {
					GoogleAuthUtil.clearToken(pluginService, accessToken);
				}
				accessToken = null;

				// authToken is used as the hand-off slot for a token from the authorization
				// flow, so it must be cleared before waiting on it.
				pluginService.authToken = null;
				// Passing true forces the interactive flow. If it yields no token, the 401
				// response goes back to the caller still open.
				if (ensureAuthorized(true) == false) {
					return response;
				}
				// Removing the old header first keeps the builder from sending two Authorization
				// headers.
				request.removeHeader("Authorization");
				request.addHeader("Authorization", "OAuth " + accessToken);
				// the request has to be built again to send the new token
				builtRequest = request.build();
				// The rejected response is closed before the resend so its connection is released.
				try {
					response.close();
				} catch (Throwable ignore) {
				}
			} catch (Exception e) {
				String message = e.getMessage();
				// A null message leaves maxLoop at 1, so the request may be tried once more.
				if (message == null) {
					if (e.getCause() != null) {
						e.getCause().getMessage();
					}
				} else if (!message.toLowerCase().contains("broken pipe")) {
					maxLoop = 0;
				}

				if (maxLoop <= 0 || allowRetry == false) {
					throw e;
				}
				reportError("Error, retrying");
				continue;
			}
			// After a reauthorization this allows exactly one more send, and retried makes its
			// response be returned as is.
			maxLoop = 1;
			retried = true;
		}

		throw new Exception("Error");
	}

	private void applyHeaders(Request.Builder request) {
		// An existing Connection header marks a builder that was already prepared, so executing
		// the same builder again adds no duplicate headers. The Authorization value uses the token
		// held at this moment.
		if (request.build().header("Connection") == null) {
			request.addHeader("Authorization", "OAuth " + accessToken);
			request.addHeader("Connection", "Keep-Alive");
			request.addHeader("Cache-Control", "no-cache");
			// Built once from the version names of this package and of the host app package, with
			// spaces removed. A package that cannot be read leaves its version empty.
			if (userAgent.length() == 0) {
				String driverVersion = "", tcVersion = "";
				try {
					driverVersion = pluginService.getPackageManager().getPackageInfo(pluginService.getPackageName(), PackageManager.GET_META_DATA).versionName.replace(" ", "");
				} catch (Exception ignored) {
				}
				try {
					tcVersion = pluginService.getPackageManager().getPackageInfo(LoadingActivity.TOTAL_COMMANDER_PACKAGE, PackageManager.GET_META_DATA).versionName.replace(" ", "");
				} catch (Exception ignored) {
				}
				userAgent = "driveplugin/" + driverVersion + " TotalCommander/" + tcVersion + " (Android; en_EN)";
			}
			// Replaces any User-Agent already on the builder, including a default one.
			request.removeHeader("User-Agent");
			request.addHeader("User-Agent", userAgent);
		}
	}

	/**
	 * Fills the name-to-id cache of one folder without building list items. Folders with no id
	 * return false and leave the cache untouched; a listing that fails returns false and drops
	 * it. Values are "id" or "id\tlink", where the link is an export URL, a shortcut target id,
	 * or "folder:" plus a target folder id.
	 */
	private boolean cacheDirectory(String path) {
		// Getting the folder's id may itself list its parent. A cold lookup of "/a/b/c" therefore
		// lists "/", then "/a", then "/a/b". Passing true lets a shortcut to a folder resolve to
		// its target.
		String parentId = getFileId(path, true);
		if (parentId == null) {
			return false;
		}
		// The table is created if absent and emptied first, so names removed on the server do not
		// survive a relisting.
		Hashtable fileIds = getDirectoryCache(path);
		fileIds.clear();

		String pageToken = null;
		String lastPageToken = null;
		while (true) {
			String url = null;
			boolean sharedDrivesCall = false, computersCall = false;
			// The four virtual roots all resolve to the root id, so the path prefix picks the
			// query. Folders below them have real ids and take the generic parents query.
			if (isSharedWithMePath(path) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/files?q=sharedWithMe+and+trashed%3Dfalse";
			} else if (isSharedDrivesPath(path) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/drives?fields=drives(id,name,createdTime),nextPageToken";
				sharedDrivesCall = true;
			} else if (isTrashPath(path) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/files?q=trashed%3Dtrue";
			} else if (isComputersPath(path) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/files?q=name+contains+%27computer%27+and+mimeType+%3D+%27application/vnd.google-apps.folder%27+and+trashed%3Dfalse";
				computersCall = true;
			} else {
				// The folder id goes into the query inside single quotes without escaping.
				url = "/drive/v3/files?q='" + parentId + "'+in+parents+and+trashed%3Dfalse";
			}
			// The token is URL-encoded, and a failure to encode sends the loop to the failure
			// branch. lastPageToken is kept so that a server repeating the same token ends paging.
			if (pageToken != null) {
				try {
					url += "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8");
				} catch (Exception ignored) {
					url = null;
				}
				lastPageToken = pageToken;
				pageToken = null;
			}
			if (url != null) {
				if (sharedDrivesCall == false) {
					// Only the fields this cache needs are requested; size and time are left out.
					// The drives call keeps the fields set in its own URL.
					url += "&fields=files(parents,webContentLink,exportLinks,id,mimeType,name,shortcutDetails),nextPageToken";
					// Items inside shared drives are only returned with these two flags.
					if (path.startsWith(sharedDrivesPath)) {
						url += "&includeItemsFromAllDrives=true&supportsAllDrives=true";
					}
				}
			}

			JSONTokener parser = null;
			if (url != null) {
				parser = fetchJson(url);
			}
			if (parser != null) {
				try {
					JSONObject driveFileList = (JSONObject) parser.nextValue();
					try {
						// getString throws when nextPageToken is absent, which ends paging after
						// this page.
						pageToken = driveFileList.getString("nextPageToken");
						if (lastPageToken != null) {
							if (pageToken.equals(lastPageToken)) {
								pageToken = null;
							}
						}
					} catch (Exception ignored) {
						pageToken = null;
					}

					JSONArray items;
					// The drives endpoint returns its list under "drives" and the files endpoint
					// under "files".
					if (sharedDrivesCall) {
						items = driveFileList.optJSONArray("drives");
					} else {
						items = driveFileList.optJSONArray("files");
					}
					if (items != null) {
						List allSharedDrivesNames = null;
						// Shared drives with the same name are numbered in listing order. For
						// example A, B, A becomes A, B, "A (2)". listFiles applies the same rule,
						// so both give the same names.
						if (sharedDrivesCall == true && items.length() > 0) {
							allSharedDrivesNames = new ArrayList(items.length());
						}
						int duplicates = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject fileJSON = items.optJSONObject(i);
							if (fileJSON != null) {
								String name = fileJSON.optString("name");
								if (sharedDrivesCall == true) {
									if (allSharedDrivesNames != null && name != null) {
										duplicates = 0;
										for (int j = 0; j < allSharedDrivesNames.size(); j++) {
											String compare = (String) allSharedDrivesNames.get(j);
											if (compare.equals(name)) {
												duplicates++;
											}
										}
										allSharedDrivesNames.add(name);
										if (duplicates > 0) {
											name = name + " (" + (duplicates + 1) + ")";
										}
									}
								} else if (computersCall == true && fileJSON.has("parents")) {
									continue;
								}

								String mimeType = fileJSON.optString("mimeType");
								String exportLink = null;
								// A shortcut to a folder stores "folder:<targetId>" as its link,
								// so getFileId with isDirectory true can step into it. A shortcut
								// to a file stores the target id and takes the target's MIME type,
								// so the export choice below works on the target.
								if (mimeType.equalsIgnoreCase("application/vnd.google-apps.shortcut")) {
									JSONObject shortcut = fileJSON.optJSONObject("shortcutDetails");
									if (shortcut != null) {
										String targetMimeType = shortcut.optString("targetMimeType");
										String targetId = shortcut.optString("targetId");
										if (targetMimeType != null && targetId != null) {
											if (targetMimeType.equalsIgnoreCase("application/vnd.google-apps.folder") == true) {
												exportLink = "folder:" + targetId;
											} else {
												mimeType = targetMimeType;
												exportLink = targetId;
											}
										}
									}
								}
								// A file without a webContentLink, such as a Google-native
								// document, gets an export URL picked by chooseExportFormat. When
								// such a URL is found it replaces any shortcut target id.
								if (mimeType.equalsIgnoreCase("application/vnd.google-apps.folder") == false) {
									String contentLink = fileJSON.optString("webContentLink");
									if (contentLink == null || contentLink.length() == 0) {
										JSONObject exportLinks = fileJSON.optJSONObject("exportLinks");
										if (exportLinks != null) {
											String formatKey = chooseExportFormat(mimeType, exportLinks);
											if (formatKey != null) {
												exportLink = exportLinks.optString(formatKey);
											}
										}
									}
								}

								// Items with the same name overwrite each other here. listFiles
								// instead keeps all of them under [n] names.
								String fileId = fileJSON.optString("id");
								if (fileId != null) {
									if (exportLink != null && exportLink.length() > 0) {
										fileId += "\t" + exportLink;
									}
									fileIds.put(name, fileId);
								}
							}
						}
					}
				} catch (JSONException ignored) {
				}

			} else {
				// A page that failed leaves no partial listing behind.
				directoryCache.remove(path.length() > 1 ? Utilities.stripTrailingSlash(path) : path);
				return false;
			}
			if (pageToken == null) {
				break;
			}
		}
		return true;
	}

	/**
	 * GETs an API path and returns a tokenizer over the whole body, or null on a transport error,
	 * a non-2xx status or a failed read mid-body, after reporting it.
	 */
	private JSONTokener fetchJson(String api) {
		JSONTokener parser = null;
		// The apiBaseUrl prefix makes executeRequest use the main client, and a broken pipe gets
		// one retry.
		Request.Builder request = new Request.Builder().url(apiBaseUrl + api).method("GET", null);
		Response response = null;
		try {
			response = executeRequest(request, true, null);
		} catch (Exception e) {
			String message = "";
			if (e.getMessage() != null) {
				message = e.getMessage();
			}
			// An unknown host is reported with a string resource put before the exception text.
			if (e instanceof UnknownHostException) {
				message = pluginService.getString(com.dravero.tcplugins.drive.R.string.M) + "\n" + message;
			}
			if (message.length() > 0) {
				String error = e.getMessage();
				if (error.length() > 0 && message.equals(error) == false) {
					error = message + "\n" + error;
				} else {
					error = message;
				}
				reportError(error);
			}
			return null;
		}

		int response_code = response.code();
		// Only a 2xx body is read. Any other status is reported with its status message and the
		// body is closed unread.
		if (response_code >= 200 && response_code < 300) {
		} else {
			ResponseBody responseError = null;
			reportError(response.message());
			responseError = response.body();
			if (responseError != null) {
				try {
					responseError.close();
				} catch (Exception ignored) {
				}
			}
			return null;
		}

		ResponseBody body = response.body();
		if (body != null) {
			InputStream in = null;
			try {
				in = body.byteStream();
			} catch (Exception e) {
				return null;
			}
			// The whole body is collected in memory before parsing, in chunks of up to 32768
			// bytes.
			byte[] downloadBuffer = new byte[BUFFER_SIZE];
			ByteArrayOutputStream observedBytes = new ByteArrayOutputStream();
			String observed = "";
			while (true) {
				try {
					int bytesRead = in.read(downloadBuffer);
					if (bytesRead == -1) {
						break;
					}
					if (bytesRead > 0) {
						// The body is decoded whole, so a multibyte UTF-8 character split across
						// two reads stays intact.
						observedBytes.write(downloadBuffer, 0, bytesRead);
					}
				} catch (Exception e) {
					// A body cut off is no listing: nothing of it is parsed.
					reportError(e.getMessage() != null ? e.getMessage() : e.toString());
					observedBytes = null;
					break;
				}
			}
			// The stream and the body are closed whether the read finished or failed.
			try {
				in.close();
			} catch (Exception ignored) {
			}
			try {
				in = null;
				body.close();
			} catch (Exception ignored) {
			}
			try {
				if (observedBytes != null) {
					// A decode or tokenizer failure leaves parser null, which callers treat as a
					// failed request.
					observed = Utilities.bytesToString(observedBytes.toByteArray(), "UTF-8");
					parser = new JSONTokener(observed);
				}
			} catch (Exception ignored) {
			}
		} else {
			try {
				response.close();
			} catch (Exception ignored) {
			}
		}
		return parser;
	}

	/**
	 * Logs one transfer at level 4, with a speed added when the time is above 0 ms.
	 */
	private void logTransfer(String from, String to, long amountRead, long msTaken) {
		String speed = "";
		if (msTaken > 0) {
			long bytesPerSecond=0;
			// Above 1,000,000 ms the time is first cut to whole seconds. For example 5,000,000
			// bytes over 2,000,000 ms gives 5,000,000 / 2000 = 2500 B/s.
			if (msTaken > 1000000) {
				bytesPerSecond = amountRead / (msTaken / 1000);
			} else {
				// Example: 3,000,000 bytes in 1500 ms gives 2,000,000 B/s. That shows as
				// 2,000,000/1024 = 1953 and tenth digit (20,000,000/1024) % 10 = 1, so "1953.1
				// kbytes/s".
				bytesPerSecond = (amountRead * 1000) / msTaken;
			}
			// Below 1000 B/s the speed shows in plain bytes, for example "512 bytes/s".
			if (bytesPerSecond < 1000) {
				speed = "" + bytesPerSecond + " bytes/s";
			} else {
				speed = "" + (int) (bytesPerSecond / 1024) + "." + ((int) (bytesPerSecond * 10 / 1024) % 10) + " kbytes/s";
			}
		}

		String message = pluginService.getString(com.dravero.tcplugins.drive.R.string.F);
		logMessage(4, message + " " + from + " -> " + to + ", " + amountRead + " bytes, " + speed);
	}

	/**
	 * Opens a download as a stream and hands it and its body out through the one-element arrays;
	 * the caller must release them with closeStream. Results are those of downloadFile; transport
	 * errors give RESULT_EXISTS and an ignored Range RESULT_NOT_SUPPORTED.
	 */
	public int openDownloadStream(String url, long startPos, InputStream[] streams, ResponseBody[] bodies) {
		if (ensureAuthorized(false) == false) {
			return RESULT_READ_ERROR;
		}
		// url is a drive path here. getDownloadUrl turns it into an export URL or a
		// files/<id>?alt=media link.
		url = getDownloadUrl(url);
		if (url == null) {
			return RESULT_NOT_FOUND;
		}

		Request.Builder request = new Request.Builder().url(url).method("GET", null);
		// The range is open-ended, "bytes=<startPos>-", so everything from startPos to the end is
		// asked for.
		if (startPos > 0) {
			request.addHeader("Range", "bytes=" + startPos + "-");
		}

		request.addHeader("Content-Length", "0");
		Response response;
		try {
			response = executeRequest(request, false, null);
		} catch (Exception e) {
			if (e.getMessage().length() > 0) {
				reportError(e.getMessage());
			}
			return RESULT_EXISTS;
		}

		if (response != null) {
			int response_code = response.code();
			// With a Range sent, any status other than 206 means the server did not honour it, so
			// the response is closed and not used.
			if (startPos > 0 && response_code != 206) {
				response.close();
				return RESULT_NOT_SUPPORTED;
			}
			if (response_code < 200 || response_code >= 300) {
				response.close();
				return RESULT_READ_ERROR;
			}
		}
		ResponseBody body = response.body();
		if (body != null) {
			InputStream fileInStream = null;
			try {
				fileInStream = body.byteStream();
			} catch (Exception ignored) {
				try {
					response.close();
					response = null;
				} catch (Throwable ignored2) {
				}
				return RESULT_READ_ERROR;
			}
			// Ownership passes to the caller; nothing is closed here on success.
			streams[0] = fileInStream;
			bodies[0] = body;
			return RESULT_OK;
		} else {
			try {
				response.close();
				response = null;
			} catch (Throwable ignored) {
			}
			return RESULT_READ_ERROR;
		}
	}

	public boolean createFolder(String path) {
		if (ensureAuthorized(false) == false) {
			return false;
		}
		// The path needs a slash to split parent from name.
		int slash = path.lastIndexOf('/');
		if (slash < 0) {
			return false;
		}
		// No folders are created under the shared-with-me view.
		if (isSharedWithMePath(path)) {
			return false;
		}
		String id = getFileId(path, false);
		// An existing entry counts as success only when its cache value has no "\t" link part. A
		// shortcut or an exported document under that name fails instead.
		if (id != null && id.length() > 0) {
			return id.contains("\t") == false;
		}
		String fileName = path.substring(slash + 1);
		String directory = path.substring(0, slash);
		String parentId;
		// "/x" gives directory "" and so the root; "/a/x" gives directory "/a".
		if (directory.length() <= 1) {
			parentId = ROOT_FOLDER_ID;
		} else {
			parentId = getFileId(directory, true);
		}
		if (parentId == null) {
			return false;
		}

		String url = apiBaseUrl + "/drive/v3/files?supportsAllDrives=true";
		Request.Builder request = new Request.Builder().url(url);
		request.addHeader("Content-type", "application/json");
		// JSONObject.quote escapes the name. supportsAllDrives lets the folder be created inside a
		// shared drive.
		String parameters = "{\"mimeType\": \"application/vnd.google-apps.folder\"," + "\"name\": " + JSONObject.quote(fileName) + "," + "\"parents\": [\"" + parentId + "\"]" + "}";
		RequestBody body;
		try {
			body = RequestBody.create(MediaType.parse("application/json"), parameters);
		} catch (Throwable ignored) {
			return false;
		}
		request.method("POST", body);
		Response response = null;
		try {
			response = executeRequest(request, true, null);
		} catch (Exception e) {
			if (e.getMessage().length() > 0) {
				reportError(e.getMessage());
			}
			return false;
		}
		if (response != null) {
			try {
				// The parent listing is dropped so the new folder is found on the next lookup; the
				// root listing is kept under "/".
				directoryCache.remove(directory.length() > 0 ? directory : "/");
			} catch (Exception ignored) {
			}
			int response_code = 0;
			try {
				response_code = response.code();
			} catch (Throwable ignored) {
			}
			try {
				response.close();
				response = null;
			} catch (Throwable ignored) {
			}
			// The parent listing was dropped above even when the status is not 2xx.
			if (response_code >= 200 && response_code < 300) {
				return true;
			}
		}
		return false;
	}

	public boolean deleteFile(String fileName) {
		if (ensureAuthorized(false) == false) {
			return false;
		}
		// isDirectory false means a shortcut to a folder resolves to the shortcut's own id, so
		// only the shortcut is removed.
		String fileId = getFileId(fileName, false);
		if (fileId == null) {
			return false;
		}
		String url = "/drive/v3/files/" + fileId + "?supportsAllDrives=true";
		Request.Builder request = new Request.Builder().url(apiBaseUrl + url).method("DELETE", null);
		request.addHeader("Content-Length", "0");
		Response response = null;
		try {
			response = executeRequest(request, true, null);
		} catch (Exception e) {
			if (e.getMessage().length() > 0) {
				reportError(e.getMessage());
			}
			return false;
		}

		if (response != null) {
			int response_code = 0;
			try {
				response_code = response.code();
				response.close();
				response = null;
			} catch (Throwable ignored) {
			}
			if (response_code >= 200 && response_code < 300) {
				// The next listing waits a second first, so the deleted item no longer appears in
				// the result; the cached entry goes at once.
				listingStale = true;
				invalidateCache(fileName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads to a file path or a "content:" URI. localNamePointer[0] may get an export
	 * extension appended, and the caller sees the final name. RESULT_EXISTS_RESUMABLE means the
	 * target exists and overwrite is off, RESULT_EXISTS that it is a directory, and
	 * RESULT_NOT_SUPPORTED that the resume was not honoured.
	 */
	public int downloadFile(String fileName, String[] localNamePointer, boolean overwrite, long fileSize, long fileDate, boolean resume) {
		// Used for the speed in the transfer log.
		long timeStarted = SystemClock.uptimeMillis();
		if (ensureAuthorized(false) == false) {
			return RESULT_READ_ERROR;
		}
		String url = getDownloadUrl(fileName);
		if (url == null) {
			return RESULT_NOT_FOUND;
		}

		Request.Builder request = new Request.Builder().url(url).method("GET", null);
		// Export URLs carry "exportFormat=<ext>", and 13 is the length of that key. For example
		// "…exportFormat=docx&…" turns "/sd/Report" into "/sd/Report.docx", while a name already
		// ending in ".DOCX" stays as it is. A content: URI keeps its name.
		int pos = url.lastIndexOf("exportFormat=");
		if (pos > 0) {
			if (localNamePointer[0].startsWith("content:") == false) {
				pos += 13;
				int pos2 = url.indexOf('&', pos);
				String extension;
				if (pos2 > 0) {
					extension = "." + url.substring(pos, pos2);
				} else {
					extension = "." + url.substring(pos);
				}
				if (!localNamePointer[0].toLowerCase().endsWith(extension.toLowerCase())) {
					localNamePointer[0] += extension;
				}
			}
		}

		long start = 0;
		OutputStream local = null;
		if (localNamePointer[0].startsWith("content:")) {
			if (overwrite == true || resume == true) {
				// Resuming needs at least 8192 bytes already present. For example a 5000-byte
				// partial file is downloaded again from 0, while a 100000-byte one continues from
				// byte 100000.
				if (resume == true) {
					MediaFileFunctions.SizeTime sizeTime = MediaFileFunctions.getSizeTime(pluginService, localNamePointer[0]);
					if (sizeTime != null) {
						start = sizeTime.size;
						if (start < 8192) {
							resume = false;
							start = 0;
						}
					} else {
						resume = false;
						start = 0;
					}
				} else {
					MediaFileFunctions.SizeTime sizeTime = MediaFileFunctions.getSizeTime(pluginService, localNamePointer[0]);
					resume = false;
					// A size of -1 with a known time is taken here to mean the URI names a
					// directory; a URI that does not exist yet has no entry.
					if (sizeTime != null && sizeTime.size == -1 && sizeTime.time != -1) {
						return RESULT_WRITE_ERROR;
					}
				}
			} else {
				// Without overwrite or resume, an existing entry with a size gives
				// RESULT_EXISTS_RESUMABLE. One with size -1 but a time gives RESULT_EXISTS.
				MediaFileFunctions.SizeTime sizeTime = MediaFileFunctions.getSizeTime(pluginService, localNamePointer[0]);
				resume = false;
				if (sizeTime != null) {
					if (sizeTime.size >= 0) {
						return RESULT_EXISTS_RESUMABLE;
					} else if (sizeTime.time != -1) {
						return RESULT_EXISTS;
					}
				}
			}

			// Only a resume opens the target now, in append mode. A fresh target is opened after a
			// 2xx answer, so a failed request leaves it as it was.
			if (resume == true) {
				local = MediaFileFunctions.openOutputStream(pluginService, localNamePointer[0], resume == true ? "wa" : "wt");
			}
		} else {
			// With overwrite an existing local file is deleted before the request. A directory at
			// that path gives RESULT_WRITE_ERROR.
			if (overwrite == true) {
				File localFile = new File(localNamePointer[0]);
				if (localFile.isFile()) {
					localFile.delete();
				}
				if (localFile.isDirectory()) {
					return RESULT_WRITE_ERROR;
				}
			} else {
				File localFile = new File(localNamePointer[0]);
				if (localFile.exists()) {
					if (localFile.isDirectory()) {
						return RESULT_EXISTS;
					} else if (resume == false && overwrite == false) {
						return RESULT_EXISTS_RESUMABLE;
					}
				}
			}
			if (resume == true) {
				RandomBufferedFileOutputStream buffered = null;
				try {
					buffered = new RandomBufferedFileOutputStream(localNamePointer[0], false);
				} catch (Exception ignored) {
				}
				local = buffered;

				if (buffered != null) {
					try {
						// The existing length is the resume offset, and the stream is seeked there
						// so new bytes are appended.
						start = buffered.getLength();
					} catch (Exception ignored) {
						start = 0;
					}
					if (start < 8192) {
						resume = false;
						start = 0;
						// the file is opened again below to be written from the start
						try {
							buffered.close();
						} catch (Exception ignored) {
						}
						local = null;
					} else {
						try {
							buffered.seek(start);
						} catch (Exception ignored) {
							try {
								buffered.close();
								buffered = null;
							} catch (Exception ignored2) {
							}
							return RESULT_WRITE_ERROR;
						}
					}
				} else {
					start = 0;
				}
			}
		}

		if (resume == true) {
			if (start > 0) {
				// Example: start 100000 with fileSize 0 sends "bytes=100000-". With fileSize
				// 200000 it sends "bytes=100000-200000".
				request.addHeader("Range", "bytes=" + start + "-" + (fileSize > start ? fileSize : ""));
			}
		}

		request.addHeader("Content-Length", "0");
		Response response = null;
		try {
			response = executeRequest(request, false, null);
		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null && message.length() > 0) {
				reportError(e.getMessage());
			}
			if (local != null) {
				try {
					local.close();
				} catch (Exception ignored) {
				}
			}
			return RESULT_READ_ERROR;
		}

		if (response != null) {
			int response_code = response.code();
			if (resume == true && response_code != 206) {
				if (local != null) {
					try {
						local.close();
						local = null;
					} catch (Exception ignored) {
					}
				}
				try {
					response.close();
					response = null;
				} catch (Throwable ignored) {
				}
				// A 416 when the local length already equals fileSize means the file was complete,
				// so the result is RESULT_OK.
				if (response_code == 416 && fileSize == start) {
					return RESULT_OK;
				}
				return RESULT_NOT_SUPPORTED;
			}
			if (response_code < 200 || response_code >= 300) {
				if (local != null) {
					try {
						local.close();
						local = null;
					} catch (Exception ignored) {
					}
				}
				try {
					response.close();
					response = null;
				} catch (Throwable ignored) {
				}
				return RESULT_READ_ERROR;
			}
		}

		ResponseBody body = response.body();
		if (body != null) {
			InputStream fileInStream = null;
			try {
				fileInStream = body.byteStream();
			} catch (Exception ignored) {
				if (local != null) {
					try {
						local.close();
						local = null;
					} catch (Exception ignored2) {
					}
				}
				try {
					body.close();
					body = null;
				} catch (Throwable ignoredParseException) {
				}
				return RESULT_READ_ERROR;
			}
			// A fresh download opens its target only here, after a 2xx status.
			if (resume == false) {
				if (localNamePointer[0].startsWith("content:")) {
					local = MediaFileFunctions.openOutputStream(pluginService, localNamePointer[0], "wt");
				} else {
					local = null;
					try {
						local = new RandomBufferedFileOutputStream(localNamePointer[0], false);
					} catch (Exception ignored) {
					}
				}
				if (local == null) {
					try {
						fileInStream.close();
						fileInStream = null;
					} catch (Throwable ignoredParseException) {
					}
					try {
						body.close();
						body = null;
					} catch (Throwable ignoredParseException) {
					}
					return RESULT_WRITE_ERROR;
				}
			}

			long lastUpdate = SystemClock.uptimeMillis();
			cancelled = false;
			byte[] downloadBuffer = new byte[BUFFER_SIZE];
			// Counting from start makes progress include the resumed part. For example with start
			// 100000 of 200000 the bar begins at 50%.
			long amountRead = start;
			int pendingWrite = 0;
			int result;
			while (true) {
				result = RESULT_READ_ERROR;
				int bytesRead;
				try {
					// Each read fills the rest of the buffer, so local writes go in full
					// 32768-byte blocks except the last one.
					bytesRead = fileInStream.read(downloadBuffer, pendingWrite, BUFFER_SIZE - pendingWrite);
				} catch (Exception ignored) {
					break;
				}
				if (bytesRead != -1) {
					if (bytesRead > 0) {
						pendingWrite += bytesRead;
						if (pendingWrite == BUFFER_SIZE) {
							try {
								local.write(downloadBuffer, 0, pendingWrite);
								pendingWrite = 0;
							} catch (Exception ignored) {
								result = RESULT_WRITE_ERROR;
								break;
							}
						}
					}
					amountRead += bytesRead;
					long newUpdate = SystemClock.uptimeMillis();
					// Progress is reported at completion or at most every 200 ms, capped at 100.
					// For example 150000 of 200000 reports 75.
					if (amountRead >= fileSize || absoluteValue(newUpdate - lastUpdate) > 200) {
						if (fileSize > 0) {
							try {
								double nPercent = ((double) amountRead * 100D / (double) fileSize);
								pluginFunctions.progressCallback.setProgress(Utilities.min(100, (int) nPercent));
							} catch (Exception ignored) {
							}
						}
						lastUpdate = newUpdate;
					}
					if (cancelled == false) {
						continue;
					}
					// A cancel ends the loop with RESULT_ABORTED after flushing the bytes already
					// buffered.
					result = RESULT_ABORTED;
				} else {
					result = RESULT_OK;
				}
				// write what is still buffered at the end or on abort
				if (pendingWrite > 0) {
					try {
						local.write(downloadBuffer, 0, pendingWrite);
					} catch (Exception ignored) {
						if (result == RESULT_OK) {
							result = RESULT_WRITE_ERROR;
						}
					}
				}
				break;
			}
			try {
				// setCancelled(true) also cancels the in-flight calls of the client the last
				// request used, which stops the transfer at the network level.
				if (cancelled == true) {
					setCancelled(true);
				}
				fileInStream.close();
				response.close();
				fileInStream = null;
				body = null;
			} catch (Exception ignored) {
			}
			try {
				local.close();
				local = null;
			} catch (Exception ignored) {
			}

			try {
				// The remote time is applied after the stream is closed, and failures are ignored.
				File localFile = new File(localNamePointer[0]);
				localFile.setLastModified(fileDate);
			} catch (Exception ignored) {
			}

			// The transfer is logged only for a full success.
			if (result == RESULT_OK) {
				// Only the bytes moved in this call are counted, not the resumed prefix.
				logTransfer(fileName, localNamePointer[0], amountRead - start, absoluteValue(SystemClock.uptimeMillis() - timeStarted));
			}
			return result;
		} else {
			try {
				response.close();
				response = null;
			} catch (Throwable ignored) {
			}
			return RESULT_READ_ERROR;
		}
	}

	/**
	 * Used for elapsed times in the transfer log and the progress timing.
	 */
	final long absoluteValue(long value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	/**
	 * Copies, or moves when move is true, within the drive. newDrive is not used. RESULT_EXISTS
	 * means the target exists and was not overwritten, or was just deleted so the caller may try
	 * again. A move can rename and reparent in one PATCH.
	 */
	public int copyFile(String oldFileName, String newFileName, boolean move, boolean overwrite, DriveConnection newDrive, long fileDate) {
		if (ensureAuthorized(false) == false) {
			return RESULT_READ_ERROR;
		}
		int slash = oldFileName.lastIndexOf('/');
		if (slash < 0) {
			return RESULT_NOT_FOUND;
		}
		// isDirectory false means a shortcut is copied or moved as the shortcut itself.
		String oldId = getFileId(oldFileName, false);
		String oldName = oldFileName.substring(slash + 1);
		String oldDirectory = oldFileName.substring(0, slash);
		String oldDirectoryId;
		if (oldDirectory.length() <= 1) {
			oldDirectoryId = ROOT_FOLDER_ID;
		} else {
			oldDirectoryId = getFileId(oldDirectory, true);
		}
		if (oldId == null || oldDirectoryId == null) {
			return RESULT_NOT_FOUND;
		}

		slash = newFileName.lastIndexOf('/');
		if (slash < 0) {
			return RESULT_NOT_SUPPORTED;
		}
		String checkNewFile = getFileId(newFileName, false);
		String newName = newFileName.substring(slash + 1);
		String newDirectory = newFileName.substring(0, slash);
		String newDirectoryId = ROOT_FOLDER_ID;
		if (newDirectory.length() > 1) {
			newDirectoryId = getFileId(newDirectory, true);
		}
		if (newDirectoryId == null) {
			return RESULT_NOT_SUPPORTED;
		}
		if (checkNewFile != null) {
			if (overwrite) {
				// A target with the same id as the source, such as a rename onto its own name, is
				// refused instead of being deleted.
				if (checkNewFile.equals(oldId)) {
					return RESULT_NOT_SUPPORTED;
				}
				if (deleteFile(newFileName) == false) {
					return RESULT_WRITE_ERROR;
				}
			}
			return RESULT_EXISTS;
		}

		String url = apiBaseUrl + "/drive/v3/files/" + oldId;
		if (!move) {
			url += "/copy";
		}
		url += "?supportsAllDrives=true";
		// A move between folders swaps parents in the same PATCH. A move within one folder only
		// renames.
		if (move && newDirectoryId.equals(oldDirectoryId) == false) {
			url += "&removeParents=" + oldDirectoryId + "&addParents=" + newDirectoryId;
		}

		Request.Builder request = new Request.Builder().url(url);
		request.addHeader("Content-type", "application/json");

		String dateString = "";
		// A fileDate of 0 or -1 means no time is sent, and the server sets its own.
		if (fileDate != 0 && fileDate != -1) {
			dateString = "\"modifiedTime\": \"" + formatTime(fileDate) + "\",";
		}

		String contentType;
		if (move) {
			contentType = "PATCH";
		} else {
			contentType = "POST";
		}
		String parameters;
		// The move body carries only name and the optional time. The copy body also names the
		// destination parent, and without it the copy would stay in the source folder.
		if (move) {
			parameters = "{" + dateString + "\"name\": " + JSONObject.quote(newName) + "}";
		} else {
			parameters = "{\"name\": " + JSONObject.quote(newName) + "," + dateString + "\"parents\": [\"" + newDirectoryId + "\"]" + "}";
		}
		RequestBody body;
		try {
			body = RequestBody.create(MediaType.parse("application/json"), parameters);
		} catch (Throwable ignored) {
			return RESULT_WRITE_ERROR;
		}
		request.method(contentType, body);
		Response response = null;
		try {
			response = executeRequest(request, true, null);
		} catch (Exception e) {
			if (e.getMessage().length() > 0) {
				reportError(e.getMessage());
			}
			return RESULT_WRITE_ERROR;
		}
		if (response != null) {
			int response_code = 0;
			try {
				response_code = response.code();
				response.close();
				response = null;
			} catch (Throwable ignored) {
			}
			if (response_code >= 200 && response_code < 300) {
				return RESULT_OK;
			}
			// Without overwrite, a 412 status is reported as the target existing.
			if (!overwrite && response_code == 412) {
				return RESULT_EXISTS;
			}
		}
		return RESULT_WRITE_ERROR;
	}

	/**
	 * Shows one dialog with a line for each owner, user, group or anyone permission, plus an
	 * e-mail line when there is one. It returns true once the id resolves, even when the
	 * permission request fails.
	 */
	public boolean showPermissions(String path) {
		if (ensureAuthorized(false) == false) {
			return false;
		}
		String id = getFileId(path, false);
		if (id == null) {
			return false;
		}

		String url = null;
		url = "/drive/v3/files/" + id + "/permissions?supportsAllDrives=true&fields=permissions(id,type,role,displayName,emailAddress)";
		JSONTokener parser = null;
		if (url != null) {
			parser = fetchJson(url);
		}
		if (parser != null) {
			try {
				JSONObject itemJSON = (JSONObject) parser.nextValue();
				JSONArray items = itemJSON.optJSONArray("permissions");
				String message = "File permissions:\n" + path + "\n\n";
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						JSONObject driveFilePerms = items.optJSONObject(i);
						if (driveFilePerms != null) {
							String displayName = driveFilePerms.optString("displayName", "");
							String role = driveFilePerms.optString("role", "");
							String type = driveFilePerms.optString("type", "");
							String email = driveFilePerms.optString("emailAddress", "");
							String permId = driveFilePerms.optString("id", "");
							// Permission id "anyoneWithLink" marks link sharing and adds " with
							// link" to the anyone line.
							boolean anyoneWithLink = permId.equals("anyoneWithLink");
							// An owner is shown by display name whatever its type.
							if (role.equals("owner")) {
								message += "owner: " + displayName + "\n";
							} else if (type.equals("user")) {
								message += role + ": user: " + displayName + "\n";
							} else if (type.equals("group")) {
								message += role + ": group: " + displayName + "\n";
							} else if (type.equals("anyone")) {
								message += role + ": anyone" + (anyoneWithLink ? " with link\n" : "\n");
							}
							if (email.contains("@")) {
								message += "mail: " + email + "\n";
							}
						}
					}
				}
				pluginFunctions.dialogCallback.showDialog(8, "Google Drive Plugin", message);
			} catch (Throwable ignored) {
			}
		}
		return true;
	}

	public StreamData openFileStream(String fileName, long startPos, long endPos) {
		if (ensureAuthorized(false) == false) {
			return null;
		}
		String url = getDownloadUrl(fileName);
		if (url == null) {
			return null;
		}

		Request.Builder request = new Request.Builder().url(url).method("GET", null);
		if (startPos > 0) {
			// endPos is inclusive, and a value below startPos leaves the range open. For example
			// 100 and 199 send "bytes=100-199". A startPos of 0 sends no Range, so endPos is then
			// ignored.
			String range = "bytes=" + startPos + "-" + (endPos >= startPos ? endPos : "");
			request.addHeader("Range", range);
		}
		request.addHeader("Content-Length", "0");
		Response response = null;
		OkHttpClient streamClient;
		try {
			// Each stream gets its own client and dispatcher so cancelCall can abort this call
			// without touching the shared ones or another stream's.
			streamClient = clientBuilder.build().newBuilder().dispatcher(new Dispatcher()).build();
			response = executeRequest(request, true, streamClient);
		} catch (Exception e) {
			if (e.getMessage().length() > 0) {
				reportError(e.getMessage());
			}
			return null;
		}

		if (response != null) {
			int response_code = response.code();
			if (startPos > 0 && response_code != 206) {
				// The per-stream dispatcher is cancelled so no call stays open on that client.
				cancelCall(streamClient);
				Log.d("GoogleDrive", "Range field not supported by server!");
				try {
					response.close();
					response = null;
				} catch (Throwable ignored) {
				}
				return null;
			}
			if (response_code < 200 || response_code >= 300) {
				cancelCall(streamClient);
				try {
					response.close();
					response = null;
				} catch (Throwable ignored) {
				}
				return null;
			}
		}

		StreamData streamData = new StreamData();
		ResponseBody body = response.body();
		if (body != null) {
			try {
				// For example "Content-Range: bytes 100-199/1000" with no Content-Length gives 199
				// - 100 + 1 = 100.
				String headerField = response.header("Content-Length", null);
				if (headerField != null) {
					streamData.contentLength = Long.parseLong(headerField);
				} else {
					streamData.contentLength = -1;
					headerField = response.header("Content-Range", null);
					if (headerField != null) {
						int minus = headerField.indexOf('-');
						int slash = headerField.indexOf('/');
						if (minus >= 0 && slash >= minus) {
							// Parsing assumes the 6-character "bytes " prefix. The range's end is
							// inclusive, so its length is end - start + 1.
							String string1 = headerField.substring(6, minus);
							String string2 = headerField.substring(minus + 1, slash);
							try {
								long start = Long.parseLong(string1);
								long end = Long.parseLong(string2);
								streamData.contentLength = end - start + 1;
							} catch (Exception ignored) {
							}
						}
					}
				}

				headerField = response.header("Last-Modified", null);
				if (headerField != null) {
					streamData.lastModified = headerField;
				} else {
					streamData.lastModified = "";
				}
			} catch (Exception ignored) {
			}
			// The response stays open and is released by closing the stream. cancelCall(client)
			// aborts it.
			streamData.client = streamClient;
			try {
				streamData.stream = body.byteStream();
			} catch (Exception e) {
				cancelCall(streamClient);
				return null;
			}
		}
		// When the body is null the result still comes back, but its stream is null.
		return streamData;
	}

	/**
	 * cancelAll cancels every call of that dispatcher. For clients from openFileStream that is
	 * exactly one stream.
	 */
	public static void cancelCall(OkHttpClient streamClient) {
		try {
			if (streamClient != null && streamClient.dispatcher() != null) {
				streamClient.dispatcher().cancelAll();
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Uploads a local file, a content: URI or a callback stream to a drive path. A local file or
	 * URI up to 524288 bytes goes in one multipart request. Larger sources, resume calls and
	 * callback streams use a resumable session, whose URL is kept under "Resume" until the upload
	 * succeeds. It returns the result codes, or RETRY_RESULT for failures the caller may retry.
	 */
	public int uploadFile(String localName, IRemoteCopyCallback localFileStream, String remoteName, boolean overwrite, boolean resume, long fileSize, long fileDate) {
		long timeStarted = SystemClock.uptimeMillis();
		if (ensureAuthorized(false) == false) {
			return RESULT_NOT_SUPPORTED;
		}
		String date = "";
		File localFile = null;
		IRemoteCopyCallback localFileStreamSource = localFileStream;
		boolean remoteProvider = false;
		if (localName != null) {
			try {
				// A local path supplies its own size and time, replacing the fileSize parameter. A
				// path that is neither a file nor readable gives RESULT_READ_ERROR.
				if (!localName.startsWith("content:")) {
					localFile = new File(localName);
					if (localFile.isFile() == false && localFile.canRead () == false) {
						return RESULT_READ_ERROR;
					}
					fileSize = localFile.length();
					date = formatTime(localFile.lastModified());
				} else {
					// A content: URI must report a size of 0 or more. Its data is read through
					// RemoteFileReader.
					MediaFileFunctions.SizeTime sizeTime = MediaFileFunctions.getSizeTime(pluginService, localName);
					fileSize = -1;
					if (sizeTime != null) {
						fileSize = sizeTime.size;
						if (sizeTime.time != -1) {
							date = formatTime(sizeTime.time);
						} else {
							date = "";
						}
					}
					if (fileSize < 0) {
						return RESULT_READ_ERROR;
					}
					localFileStreamSource = new RemoteFileReader(this, localName);
					remoteProvider = true;
				}
			} catch (Exception e) {
				return RESULT_READ_ERROR;
			}
		} else {
			// For a callback stream the given fileDate and fileSize are used.
			date = formatTime(fileDate);
		}

		// date becomes a JSON fragment and datetag the same fragment with a comma, for bodies that
		// have more fields after it.
		String datetag = "";
		if (date.length() > 0) {
			date = "\"modifiedTime\": \"" + date + "\"";
			datetag = date + ",";
		}

		int slash = remoteName.lastIndexOf('/');
		if (slash < 0) {
			return RESULT_NOT_SUPPORTED;
		}

		boolean convertFile = false;
		String convertType = "";

		// The extension is checked with spaces around it, for example " .docx ", against the
		// convertTypes list. On a match the file is converted to a Google type, and
		// "/a/Report.docx" is stored as "/a/Report".
		int extdot = remoteName.lastIndexOf('.');
		if (pluginFunctions.convertTypes != null && extdot > 0) {
			String extensionKey = " " + remoteName.substring(extdot) + " ";
			if (pluginFunctions.convertTypes.contains(extensionKey)) {
				convertType = remoteName.substring(extdot + 1);
				convertFile = true;
				remoteName = remoteName.substring(0, extdot);
				try {
					pluginFunctions.progressCallback.setFileNames(localName, remoteName);
				} catch (Throwable ignored) {
				}
			}
		}

		// The id is looked up under the final name, so a converted upload collides with an
		// existing document named without the extension.
		String oldId = getFileId(remoteName, false);

		String fileName = remoteName.substring(slash + 1);
		String directory = remoteName.substring(0, slash);
		String parentId;
		if (directory.length() <= 1) {
			parentId = ROOT_FOLDER_ID;
		} else {
			parentId = getFileId(directory, true);
		}
		if (parentId == null) {
			return RESULT_WRITE_ERROR;
		}

		String resumeUrl = "";
		// Only uploads above the threshold can have a stored session, so smaller ones skip the
		// lookup.
		if (fileSize > resumeThreshold) {
			SharedPreferences settings = pluginService.getSharedPreferences("Resume", 0);
			resumeUrl = settings.getString(accountKey + "/" + remoteName, "");
		}

		try {
			pluginFunctions.progressCallback.setProgress(0);
		} catch (Exception ignored) {
		}

		// An existing remote file or a stored resumable session both count as a conflict. Without
		// overwrite, a plain call returns RESULT_EXISTS when only the file exists and
		// RESULT_EXISTS_RESUMABLE when a session is pending; a resume call without a stored session
		// returns RESULT_WRITE_ERROR.
		if (oldId != null || resumeUrl.length() > 0) {
			if (overwrite) {
				if (oldId != null) {
					// With overwrite, "/<id>" goes into the URL so the request updates that file
					// in place with PATCH. When only a stored session exists the suffix is empty.
					oldId = "/" + oldId;
				} else {
					oldId = "";
				}
			} else if (!resume) {
				if (resumeUrl.length() == 0) {
					return RESULT_EXISTS;
				}
				return RESULT_EXISTS_RESUMABLE;
			} else if (resumeUrl.length() == 0) {
				return RESULT_WRITE_ERROR;
			}
		}
		// Any path that does not overwrite creates a new file.
		if (overwrite == false || oldId == null) {
			oldId = "";
		}

		String url = "/upload/drive/v3/files" + oldId + "?uploadType=multipart&supportsAllDrives=true";

		String contentType;
		if (localName != null) {
			contentType = Utilities.getMimeType(localName);
		} else {
			contentType = Utilities.getMimeType(fileName);
		}
		if (contentType == null) {
			contentType = "application/octet-stream";
		}

		String convertTag = "";
		if (convertFile) {
			// mapMimeType always returns a Google type, so a converted upload always names its
			// target type in the metadata.
			convertType = mapMimeType(contentType, convertType);
			if (convertType.length() > 0) {
				convertTag = "\"mimeType\": \"" + convertType + "\",";
			}
		}

		boolean multiPart = true;
		// Resumable when the file is large, when resuming, or when the source is a callback stream
		// of unknown length.
		if (fileSize > resumeThreshold || resume == true || (localFile == null && remoteProvider == false)) {
			multiPart = false;
		}

		long currentOffset = 0;
		Request.Builder request = null;
		if (multiPart == true) {
			Random random = new Random();
			// Example: draws of 7, 0 and 25 append "104", "97" and "122".
			String boundary = "boundary";
			// appends the character codes as numbers
			for (int i = 0; i < 16; i++) {
				boundary += 'a' + random.nextInt(26);
			}

			// An update sends only the time, so the name and parents stay as they are. A new file
			// gets its name, time, optional conversion type and parent.
			String parameters = "{" + date + " }";
			if (oldId.length() == 0) {
				parameters = "{";
				parameters += "\"name\": " + JSONObject.quote(fileName) + ",";
				parameters += datetag;
				parameters += convertTag;
				parameters += "\"parents\": [\"" + parentId + "\"]";

				parameters += "}";
			}
			RequestBody metadata = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), parameters);
			RequestBody mediaData;
			if (localFile != null) {
				mediaData = new FileRequestBody(this, MediaType.parse(contentType), localFile, 0, fileSize, pluginFunctions);
			} else {
				mediaData = new RemoteStreamRequestBody(this, MediaType.parse(contentType), localFileStreamSource, 0, fileSize, pluginFunctions);
			}
			MultipartBody requestBody = new MultipartBody.Builder (boundary).addPart(metadata).addPart(mediaData).build();
			// PATCH with an id suffix updates the file; POST creates one.
			request = new Request.Builder().method((oldId.length() > 0 ? "PATCH" : "POST"), requestBody).url(apiBaseUrl + url);
			request.addHeader("Content-type", "multipart/related; boundary=\"" + boundary + "\"");
		} else {
			Response response = null;
			String responseText = "";
			if (resume == false) {
				// This request opens a session: it sends the metadata, and the session URL comes
				// back in the Location header. X-Upload-Content-Length is sent only when the size
				// came from a local path or URI.
				url = "/upload/drive/v3/files" + oldId + "?uploadType=resumable&supportsAllDrives=true";
				request = new Request.Builder();
				request.url(apiBaseUrl + url);
				request.addHeader("Content-Type", "application/json; charset=UTF-8");
				request.addHeader("X-Upload-Content-Type", contentType);
				if (localName != null) {
					request.addHeader("X-Upload-Content-Length", "" + fileSize);
				}
				String parameters = "{" + date + " }";
				if (oldId.length() == 0) {
					parameters = "{";
					parameters += "\"name\": " + JSONObject.quote(fileName) + ",";
					parameters += datetag;
					parameters += convertTag;
					parameters += "\"parents\": [\"" + parentId + "\"]";
					parameters += "}";
				}
				RequestBody body;
				try {
					body = RequestBody.create(MediaType.parse("application/json"), parameters);
				} catch (Throwable ignored) {
					return RESULT_WRITE_ERROR;
				}
				request.method((oldId.length() > 0 ? "PATCH" : "POST"), body);

				try {
					response = executeRequest(request, false, null);
				} catch (Exception e) {
					if (e.getMessage().length() > 0) {
						reportError(e.getMessage());
					}
					return RESULT_WRITE_ERROR;
				}

				if (response != null) {
					try {
						response.close();
					} catch (Throwable ignored) {
					}
				}

				// Response headers can still be read after the body is closed.
				responseText = response.header("Location", null);
				if (responseText == null) {
					return RESULT_WRITE_ERROR;
				}
				resumeUrl = responseText;
			}
			if (resumeUrl.length() == 0) {
				return RESULT_WRITE_ERROR;
			}

			request = new Request.Builder().url(resumeUrl);
			RequestBody fileContent;
			if (resume == true) {
				fileContent = RequestBody.create(MediaType.parse(contentType), "");
				request.method("PUT", fileContent);
				request.addHeader("Content-Length", "0");
				request.addHeader("Content-Range", "bytes */*");
				response = null;
				try {
					response = executeRequest(request, false, null);
				} catch (Exception e) {
					if (e.getMessage().length() > 0) {
						reportError(e.getMessage());
					}
					return RESULT_WRITE_ERROR;
				}
				if (response == null) {
					return RESULT_WRITE_ERROR;
				}
				int response_code = response.code();
				try {
					response.close();
				} catch (Throwable ignored) {
				}
				responseText = response.header("Range", null);
				if (response_code != 308) {
					return RESULT_WRITE_ERROR;
				}

				// Example: "Range: bytes=0-524287" gives offset 524288. No Range header means
				// nothing was received, so the upload starts at 0.
				if (responseText != null) {
					int slash2 = responseText.lastIndexOf("-");
					if (slash2 < 0) {
						// With no "-" the substring starts at index 0 and parseLong fails on a
						// "bytes=" prefix, ending the resume with RESULT_WRITE_ERROR.
						slash2 = -1;
					}
					String temp = responseText.substring(slash2 + 1);
					try {
						currentOffset = Long.parseLong(temp) + 1;
					} catch (Throwable ignored) {
						return RESULT_WRITE_ERROR;
					}
				} else {
					currentOffset = 0;
				}
			}
			// The session URL is saved when starting at byte 0, so an interrupted upload can find
			// it on the next call.
			if (currentOffset == 0) {
				SharedPreferences.Editor editor = pluginService.getSharedPreferences("Resume", 0).edit();
				editor.putString(accountKey + "/" + remoteName, resumeUrl);
				editor.commit();
			}

			if (localFile != null) {
				fileContent = new FileRequestBody(this, MediaType.parse(contentType), localFile, currentOffset, fileSize, pluginFunctions);
			} else {
				fileContent = new RemoteStreamRequestBody(this, MediaType.parse(contentType), localFileStreamSource, currentOffset, fileSize, pluginFunctions);
			}
			request = new Request.Builder().url(resumeUrl);
			request.method("PUT", fileContent);
			if (currentOffset > 0) {
				// Example: offset 524288 with fileSize 1000000 sends "bytes
				// 524288-999999/1000000".
				String range = "bytes " + currentOffset + "-" + (fileSize - 1) + "/" + fileSize;
				request.addHeader("Content-Range", range);
			}
		}

		Response response = null;
		try {
			response = executeRequest(request, false, null);
		} catch (Exception e) {
			if (e.getMessage().length() > 0) {
				reportError(e.getMessage());
			}
			// A resumable upload that fails in transport can go on from the stored session, so the
			// caller is asked to retry.
			if (pluginFunctions.cancelled == false && multiPart == false) {
				return RETRY_RESULT;
			}
			return RESULT_WRITE_ERROR;
		}

		int result = RESULT_OK;
		if (response != null) {
			int response_code = 0;
			try {
				response_code = response.code();
			} catch (Throwable ignored) {
			}
			String responseText2 = "";
			if (response_code >= 200 && response_code < 300) {
				try {
					response.close();
					response = null;
					pluginFunctions.progressCallback.setProgress(100);
				} catch (Throwable ignored) {
				}
				// A finished resumable upload removes its stored session.
				if (multiPart == false) {
					SharedPreferences.Editor editor = pluginService.getSharedPreferences("Resume", 0).edit();
					editor.remove(accountKey + "/" + remoteName);
					editor.commit();
				}
			} else {
				ResponseBody body = response.body();
				try {
					// The error body is logged before the response is closed.
					responseText2 = body.string();
					if (responseText2 != null) {
						Log.d("OkHttp", responseText2);
					}
				} catch (Throwable ignored) {
				}
				try {
					response.close();
					response = null;
				} catch (Throwable ignored) {
				}
				if (pluginFunctions.cancelled == false && multiPart == false && response_code >= 500 && response_code <= 599 || response_code == 308) {
					return RETRY_RESULT;
				}
				result = RESULT_WRITE_ERROR;
			}
		}

		if (result == RESULT_OK) {
			String fileNameFrom = "plugin";
			if (localName != null) {
				fileNameFrom = localName;
			}
			// Only the bytes sent in this call are counted.
			logTransfer(fileNameFrom, remoteName, fileSize - currentOffset, absoluteValue(SystemClock.uptimeMillis() - timeStarted));
		}
		return result;
	}

	/**
	 * Formats milliseconds as a UTC timestamp with milliseconds and a literal Z, for example 0 as
	 * "1970-01-01T00:00:00.000Z".
	 */
	private String formatTime(long ms) {
		String date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		date = sdf.format(ms);
		// Puts a colon between the last two digit pairs only when the text ends in four digits, as
		// a "+0100" offset would. A string ending in the literal Z is left as it is.
		date = date.replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2");
		return date;
	}

	/**
	 * Returns the exportLinks key, which is a MIME type, that matches the user's format setting
	 * for this document kind. When the setting matches no key, fallbacks are tried in order:
	 * OpenDocument, any "application/vnd", plain text, image, audio, video, and finally any key.
	 * Returns null only when exportLinks is empty.
	 */
	private String chooseExportFormat(String mimeType, JSONObject links) {
		String formatKey = null;
		if (mimeType.equalsIgnoreCase("application/vnd.google-apps.document") || mimeType.equalsIgnoreCase("application/vnd.google-apps.kix")) {
			if (pluginFunctions.wordProcessingType.equals("odt")) {
				formatKey = findExportKey(links, "application/vnd.oasis");
				if (formatKey == null) {
					formatKey = findExportKey(links, "application/x-vnd.oasis");
				}
			} else if (pluginFunctions.wordProcessingType.equals("docx")) {
				// For example a document with setting "docx" takes the first key starting with
				// "application/vnd.openxmlformats-officedocument".
				formatKey = findExportKey(links, "application/vnd.openxmlformats-officedocument");
			} else if (pluginFunctions.wordProcessingType.equals("pdf")) {
				formatKey = findExportKey(links, "application/pdf");
			} else if (pluginFunctions.wordProcessingType.equals("html")) {
				formatKey = findExportKey(links, "text/html");
			} else if (pluginFunctions.wordProcessingType.equals("rtf")) {
				formatKey = findExportKey(links, "text/rtf");
			} else if (pluginFunctions.wordProcessingType.equals("txt")) {
				formatKey = findExportKey(links, "text/plain");
			}
		} else if (mimeType.equalsIgnoreCase("application/vnd.google-apps.spreadsheet") || mimeType.equalsIgnoreCase("application/vnd.google-apps.form")) {
			if (pluginFunctions.spreadsheetType.equals("ods")) {
				formatKey = findExportKey(links, "application/vnd.oasis");
				if (formatKey == null) {
					formatKey = findExportKey(links, "application/x-vnd.oasis");
				}
			} else if (pluginFunctions.spreadsheetType.equals("xlsx")) {
				formatKey = findExportKey(links, "application/vnd.openxmlformats-officedocument");
			} else if (pluginFunctions.spreadsheetType.equals("pdf")) {
				formatKey = findExportKey(links, "application/pdf");
			}
		} else if (mimeType.equalsIgnoreCase("application/vnd.google-apps.presentation")) {
			if (pluginFunctions.presentationType.equals("pptx")) {
				formatKey = findExportKey(links, "application/vnd.openxmlformats-officedocument");
			} else if (pluginFunctions.presentationType.equals("pdf")) {
				formatKey = findExportKey(links, "application/pdf");
			} else if (pluginFunctions.presentationType.equals("txt")) {
				formatKey = findExportKey(links, "text/plain");
			}
		} else if (mimeType.equalsIgnoreCase("application/vnd.google-apps.drawing")) {
			if (pluginFunctions.drawingType.equals("pdf")) {
				formatKey = findExportKey(links, "application/pdf");
			} else if (pluginFunctions.drawingType.equals("png")) {
				formatKey = findExportKey(links, "image/png");
			}
		}

		if (formatKey == null) {
			formatKey = findExportKey(links, "application/vnd.oasis");
			if (formatKey == null) {
				formatKey = findExportKey(links, "application/x-vnd.oasis");
			}
			if (formatKey == null) {
				formatKey = findExportKey(links, "application/vnd");
			}
			if (formatKey == null) {
				formatKey = findExportKey(links, "text/plain");
			}

			if (formatKey == null) {
				formatKey = findExportKey(links, "image/");
			}
			if (formatKey == null) {
				formatKey = findExportKey(links, "audio/");
			}
			if (formatKey == null) {
				formatKey = findExportKey(links, "video/");
			}

			if (formatKey == null) {
				// The empty prefix matches the first key in iteration order.
				formatKey = findExportKey(links, "");
			}
		}
		return formatKey;
	}

	/**
	 * Returns the first key whose lowercased form starts with text, in the JSON object's key
	 * order, or null. text must be lowercase to match.
	 */
	private String findExportKey(JSONObject export, String text) {
		Iterator<String> it = export.keys();
		while (it.hasNext()) {
			String key = it.next();
			if (key.toLowerCase().startsWith(text)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Adding the slash makes both "/!Computers" and "/!Computers/x" match the "/!Computers/"
	 * prefix. The checks use the current paths, which change with the depth.
	 */
	private boolean isComputersPath(String path) {
		path = Utilities.addTrailingSlash(path);
		if (path.startsWith(computersPath)) {
			return true;
		}
		return false;
	}

	private boolean isSharedWithMePath(String path) {
		path = Utilities.addTrailingSlash(path);
		if (path.startsWith(sharedPath)) {
			return true;
		}
		return false;
	}

	private boolean isSharedDrivesPath(String path) {
		path = Utilities.addTrailingSlash(path);
		if (path.startsWith(sharedDrivesPath)) {
			return true;
		}
		return false;
	}

	private boolean isTrashPath(String path) {
		path = Utilities.addTrailingSlash(path);
		if (path.startsWith(trashPath)) {
			return true;
		}
		return false;
	}

	/**
	 * Only a dot after the last slash counts. "/a.b/c" stays unchanged, "/a/c.txt" becomes "/a/c",
	 * and ".profile" keeps its name because its dot is at index 0.
	 */
	private String stripExtension(String fileName) {
		int slash = fileName.lastIndexOf('/');
		if (slash < 0) {
			slash = 0;
		}
		int dot = fileName.lastIndexOf('.');
		if (dot > slash) {
			fileName = fileName.substring(0, dot);
		}
		return fileName;
	}

	/**
	 * Cuts from the last "[" after the last slash, so "a[2]" becomes "a".
	 */
	private String stripIndexSuffix(String fileName) {
		int slash = fileName.lastIndexOf('/');
		if (slash < 0) {
			slash = 0;
		}
		int dot = fileName.lastIndexOf('[');
		if (dot > slash) {
			fileName = fileName.substring(0, dot);
		}
		return fileName;
	}

	/**
	 * Returns the last dot suffix with its dot, for example ".gz" for "c.tar.gz", or "" when there
	 * is none.
	 */
	private String getExtension(String fileName) {
		int slash = fileName.lastIndexOf('/');
		if (slash < 0) {
			slash = 0;
		}
		int dot = fileName.lastIndexOf('.');
		if (dot > slash) {
			return fileName.substring(dot);
		}
		return "";
	}

	/**
	 * The rules are checked in order and fall back to a document. For example "text/csv" becomes a
	 * spreadsheet, and "application/pdf" becomes a document.
	 */
	private String mapMimeType(String mimeType, String extension) {
		mimeType = mimeType.toLowerCase();
		extension = extension.toLowerCase();
		if (mimeType.equals("application/x-msmetafile")) {
			return "application/vnd.google-apps.drawing";
		}
		if (mimeType.equals("application/x-vnd.oasis.opendocument.spreadsheet") || mimeType.equals("application/vnd.oasis.opendocument.spreadsheet") || mimeType.equals("text/csv") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml") || mimeType.startsWith("application/vnd.ms-excel") || mimeType.equals("text/tab-separated-values") || extension.equals("ods") || extension.equals("xlsx")) {
			return "application/vnd.google-apps.spreadsheet";
		}
		if (mimeType.equals("application/x-vnd.oasis.opendocument.presentation") || mimeType.equals("application/vnd.oasis.opendocument.presentation") || mimeType.startsWith("application/vnd.ms-powerpoint") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.presentationml") || extension.equals("pptx")) {
			return "application/vnd.google-apps.presentation";
		}
		if (mimeType.equals("application/vnd.google-apps.script+text/plain") || mimeType.equals("application/vnd.google-apps.script+json")) {
			return "application/vnd.google-apps.script";
		}
		return "application/vnd.google-apps.document";
	}

	// bit 1: an IPv4 address is available, bit 2: an IPv6 address is available
	int getIpVersions() {
		int result = 0;
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				try {
					// Interfaces named "lo" or starting with "dummy" are skipped.
					if (!networkInterface.getName().startsWith("dummy") && !networkInterface.getName().equals("lo")) {
						for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
							if (!address.isLoopbackAddress()) {
								// Link-local addresses do not count, so an interface with only an
								// fe80:: address sets no bit.
								if (address.getAddress() != null && !address.isLinkLocalAddress()
										&& !address.isLoopbackAddress()) {
									// A 4-byte address is IPv4, and any other length is taken as
									// IPv6.
									if (address.getAddress().length == 4) {
										result |= 1;
									} else {
										result |= 2;
									}
								}
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
		return result;
	}

	public boolean isNetworkAvailable() {
		return networkAvailable;
	}

	/**
	 * Fills buffer up to length bytes across several reads. It returns -1 only when the stream
	 * ends before any byte, otherwise the count read. For example with length 100, reads of 60 and
	 * then -1 return 60. A read of 0 also stops it.
	 */
	public int readBlock(InputStream stream, byte[] buffer, int length) throws Exception {
		if (stream == null) {
			return 3;
		}
		int total = 0;
		do {
			int bytesRead = stream.read(buffer, total, length - total);
			if (bytesRead <= 0) {
				return bytesRead < 0 && total == 0 ? -1 : total;
			}
			total += bytesRead;
		} while (total != length);
		return length;
	}

	public boolean enableWifi() {
		WifiManager wifiManager = (WifiManager) pluginService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			// From API 29 on, when Wi-Fi cannot be switched on directly, the internet connectivity
			// panel is opened instead.
			if (!(networkAvailable = wifiManager.setWifiEnabled(true)) && Build.VERSION.SDK_INT >= 29) {
				Intent intent = new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY");
				networkAvailable = pluginFunctions.startActivitySafely(intent);
			}
			if (networkAvailable) {
				// Polls once a second, making up to 20 checks over about 20 s or stopping sooner
				// on a cancel. networkAvailable ends up as the last check's result.
				int tries = 20;
				do {
					if (tries <= 0 || checkConnection()) {
						break;
					}
					tries--;
					Thread.sleep(1000L, 0);
				} while (!cancelled);
			}
		} catch (Exception e) {
			networkAvailable = false;
		}
		return networkAvailable;
	}

	/**
	 * Only checks that an active network exists; it does not check that the API can be reached.
	 */
	public boolean checkConnection() {
		networkAvailable = false;
		try {
			networkAvailable = ((ConnectivityManager) pluginService.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
		} catch (Exception e) {
			networkAvailable = false;
		}
		return networkAvailable;
	}

	/**
	 * Cancels in-flight calls and drops both clients. accessToken is kept, so the next
	 * ensureAuthorized rebuilds clients without asking for a token.
	 */
	public void disconnect() {
		OkHttpClient mainClient = client;
		if (mainClient != null) {
			try {
				if (mainClient.dispatcher() != null) {
					client.dispatcher().cancelAll();
				}
			} catch (Throwable ignored) {
			}
			client = null;
		}
		OkHttpClient otherClient = alternateClient;
		if (otherClient != null) {
			try {
				if (otherClient.dispatcher() != null) {
					alternateClient.dispatcher().cancelAll();
				}
			} catch (Throwable ignored) {
			}
			alternateClient = null;
		}
	}

	/**
	 * The body is closed only when a stream was given.
	 */
	public void closeStream(InputStream stream, ResponseBody body) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable ignored) {
			}
			try {
				body.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * The flag stays set until getDownloadUrl or a download loop resets it. Per-stream clients
	 * from openFileStream are not cancelled here.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		if (cancelled) {
			try {
				OkHttpClient clientToCancel;
				if (useAlternateClient && alternateClient != null && alternateClient.dispatcher() != null) {
					clientToCancel = alternateClient;
				} else {
					if (useAlternateClient) {
						return;
					}
					if (client == null || client.dispatcher() == null) {
						return;
					}
					clientToCancel = client;
				}
				clientToCancel.dispatcher().cancelAll();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Splits a cache value "id\tlink". For example "abc\tfolder:xyz" gives "xyz" when isDirectory
	 * is true, skipping the tab and the seven characters of "folder:". Every other case gives
	 * "abc". A value without a tab is returned whole.
	 */
	protected String getFileId(String path, boolean isDirectory) {
		String id = resolveFileId(path);
		if (id != null) {
			int pos = id.lastIndexOf("\t");
			if (pos > 0) {
				String sub = id.substring(pos + 1);
				if (isDirectory && sub.startsWith("folder:")) {
					id = id.substring(pos + 8);
				} else {
					id = id.substring(0, pos);
				}
			}
		}
		return id;
	}

	/**
	 * May list folders through lookupFileId to fill the cache.
	 */
	protected String resolveFileId(String path) {
		return lookupFileId(path, false);
	}

	/**
	 * Returns the raw cache value, with any link part. With onlyCached true no listing is made,
	 * and an unlisted parent gives null.
	 */
	protected String lookupFileId(String path, boolean onlyCached) {
		if (path.equals("/")) {
			return ROOT_FOLDER_ID;
		}

		if (Utilities.addTrailingSlash(path).equals(sharedPath)) {
			return ROOT_FOLDER_ID;
		}
		if (Utilities.addTrailingSlash(path).equals(sharedDrivesPath)) {
			return ROOT_FOLDER_ID;
		}
		if (Utilities.addTrailingSlash(path).equals(trashPath)) {
			return ROOT_FOLDER_ID;
		}
		if (Utilities.addTrailingSlash(path).equals(computersPath)) {
			return ROOT_FOLDER_ID;
		}

		// Example: "/a/b/" becomes "/a/b", with directory "/a" and name "b". "/x" has directory
		// "/".
		path = Utilities.stripTrailingSlash(path);
		int index = path.lastIndexOf('/');
		if (index < 0) {
			return null;
		}

		String directory = "/";
		if (index != 0) {
			directory = path.substring(0, index);
		}
		index++;

		String fileName = path.substring(index);
		Hashtable cacheForPath = (Hashtable) directoryCache.get(directory);
		if (cacheForPath != null) {
			// A cached folder without the name gives null and is not listed again.
			return (String) cacheForPath.get(fileName);
		}

		if (onlyCached == false) {
			if (cacheDirectory(directory)) {
				cacheForPath = (Hashtable) directoryCache.get(directory);
				if (cacheForPath != null) {
					return (String) cacheForPath.get(fileName);
				}
			}
		}

		return null;
	}

	/**
	 * Takes a drive path. A cache value with a link uses the link: an export URL is used as it is,
	 * and a shortcut target id becomes files/<targetId>?alt=media. A plain id becomes
	 * files/<id>?alt=media.
	 */
	public String getDownloadUrl(String url) {
		cancelled = false;
		String id = resolveFileId(url);
		if (id != null) {
			int pos = id.lastIndexOf("\t");
			if (pos > 0) {
				id = id.substring(pos + 1);
			}
		} else {
			return null;
		}
		String link;
		if (!id.toLowerCase().matches("https?://.*")) {
			link = apiBaseUrl + "/drive/v3/files/" + id + "?alt=media";
		} else {
			link = id;
		}
		return link;
	}

	/**
	 * Returns the folder's table, creating an empty one, with any trailing slash removed except on
	 * "/".
	 */
	private Hashtable getDirectoryCache(String url) {
		if (url.length () > 1) {
			url = Utilities.stripTrailingSlash (url);
		}
		Hashtable cache = (Hashtable) directoryCache.get(url);
		if (cache == null) {
			cache = new Hashtable();
			directoryCache.put(url, cache);
		}
		return cache;
	}

	/**
	 * Removes one name from its parent's table, if that is cached. For example "/!Trash/" removes
	 * "!Trash" from the "/" table.
	 */
	private void invalidateCache(String path) {
		if (path.equals("/")) {
			return;
		}
		path = Utilities.stripTrailingSlash (path);
		int index = path.lastIndexOf('/');
		if (index >= 0) {
			String directory = "/";
			if (index != 0) {
				directory = path.substring(0, index);
			}
			index++;

			String fileName = path.substring(index);
			Hashtable cacheForPath = (Hashtable) directoryCache.get(directory);
			if (cacheForPath != null) {
				cacheForPath.remove(fileName);
			}
		}
	}

	/**
	 * Lists one folder page by page, building PluginItems and giving duplicate names [n] suffixes.
	 * It then refills that folder's cache with the final names, and at the root adds the four
	 * virtual folders. Returns null when authorization or the path lookup fails, when any page
	 * fails, or after a cancel.
	 */
	public List listFiles(String parentPath) {
		if (ensureAuthorized(false) == false) {
			return null;
		}

		if (listingStale == true) {
			listingStale = false;
			try {
				Thread.sleep(1000);
			} catch (Throwable ignored) {
			}
		}

		try {
			logMessage(3, "GET " + parentPath);
		} catch (Throwable ignored) {
		}
		List result = null;
		String parentId = getFileId(parentPath, true);
		if (parentId == null) {
			return null;
		}

		String pageToken = null;
		String lastPageToken = null;
		boolean sharedDrivesCall = false, computersCall = false;
		// sdf1 parses times ending in Z and sdf2 numeric offsets; each is set to UTC before it
		// parses.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		while (true) {
			String url = null;
			if (isSharedWithMePath(parentPath) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/files?q=sharedWithMe+and+trashed%3Dfalse";
			} else if (isSharedDrivesPath(parentPath) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/drives?fields=drives(id,name,createdTime),nextPageToken";
				sharedDrivesCall = true;
			} else if (isTrashPath(parentPath) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/files?q=trashed%3Dtrue";
			} else if (isComputersPath(parentPath) && parentId.equals(ROOT_FOLDER_ID)) {
				url = "/drive/v3/files?q=name+contains+%27computer%27+and+mimeType+%3D+%27application/vnd.google-apps.folder%27+and+trashed%3Dfalse";
				computersCall = true;
			} else {
				url = "/drive/v3/files?q='" + parentId + "'+in+parents+and+trashed%3Dfalse";
			}
			if (url != null) {
				if (sharedDrivesCall == false) {
					// The drives endpoint keeps its default page size.
					url += "&pageSize=1000";
				}
			}
			if (pageToken != null) {
				try {
					url += "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8");
				} catch (Exception ignored) {
					url = null;
				}
				lastPageToken = pageToken;
				pageToken = null;
			}
			if (url != null) {
				if (sharedDrivesCall == false) {
					url += "&fields=files(parents,webContentLink,exportLinks,size,id,mimeType,modifiedTime,name,shared,shortcutDetails),nextPageToken";
					if (parentPath.startsWith(sharedDrivesPath)) {
						url += "&includeItemsFromAllDrives=true&supportsAllDrives=true";
					}
				}
			}

			JSONTokener parser = null;
			if (url != null) {
				parser = fetchJson(url);
			}
			if (parser != null) {
				if (result == null) {
					result = new ArrayList();
				}
				try {
					JSONObject driveFileList = (JSONObject) parser.nextValue();
					try {
						pageToken = driveFileList.getString("nextPageToken");
						if (lastPageToken != null) {
							if (pageToken.equals(lastPageToken)) {
								pageToken = null;
							}
						}
					} catch (Exception ignored) {
						pageToken = null;
					}
					JSONArray items;
					if (sharedDrivesCall == true) {
						items = driveFileList.optJSONArray("drives");
					} else {
						items = driveFileList.optJSONArray("files");
					}
					if (items != null) {
						List allSharedDrivesNames = null;
						if (sharedDrivesCall == true && items.length() > 0) {
							allSharedDrivesNames = new ArrayList(items.length());
						}
						int duplicates = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject fileJSON = items.optJSONObject(i);
							if (fileJSON != null) {
								PluginItem pluginItem = new PluginItem();
								String timeString;
								if (sharedDrivesCall == true) {
									pluginItem.name = fileJSON.optString("name");
									if (allSharedDrivesNames != null && pluginItem.name != null) {
										duplicates = 0;
										for (int j = 0; j < allSharedDrivesNames.size(); j++) {
											String compare = (String) allSharedDrivesNames.get(j);
											if (compare.equals(pluginItem.name)) {
												duplicates++;
											}
										}
										allSharedDrivesNames.add(pluginItem.name);
										if (duplicates > 0) {
											pluginItem.name += " (" + (duplicates + 1) + ")";
										}
									}
									timeString = fileJSON.optString("createdTime");
								} else {
									pluginItem.name = fileJSON.optString("name");
									timeString = fileJSON.optString("modifiedTime");
									// Parentless folders only, as in cacheDirectory.
									if (computersCall == true && fileJSON.has("parents")) {
										continue;
									}
								}

								String mimeType = fileJSON.optString("mimeType");
								String exportLink = null;
								if (mimeType.equalsIgnoreCase("application/vnd.google-apps.shortcut")) {
									JSONObject shortcut = fileJSON.optJSONObject("shortcutDetails");
									if (shortcut != null) {
										String targetMimeType = shortcut.optString("targetMimeType");
										String targetId = shortcut.optString("targetId");
										if (targetMimeType != null && targetId != null) {
											// A folder shortcut gets mode 64 and the "folder:"
											// link, so it lists as a folder that can be entered.
											mimeType = targetMimeType;
											exportLink = targetId;
											if (mimeType.equalsIgnoreCase("application/vnd.google-apps.folder") == true) {
												exportLink = "folder:" + exportLink;
												pluginItem.mode = 64;
											}
										}
									}
								}
								boolean shared = fileJSON.optBoolean("shared", false);
								SimpleDateFormat sdf;
								// Fractional seconds at index 19 are removed so a time like
								// "yyyy-MM-ddTHH:mm:ss.SSSZ" fits sdf1. A time that does not parse
								// gives -1.
								if (timeString.endsWith("Z")) {
									if (timeString.length() > 20) {
										if (timeString.charAt(19) == '.') {
											timeString = timeString.substring(0, 19) + "Z";
										}
									}
									sdf = sdf1;
								} else {
									if (timeString.length() > 23 && timeString.charAt(21) == '.') {
										timeString = timeString.substring(0, 19) + timeString.substring(0, 23);
									}
									sdf = sdf2;
								}
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								try {
									pluginItem.lastModified = sdf.parse(timeString).getTime();
								} catch (Throwable ignored) {
									pluginItem.lastModified = -1;
								}
								// optLong gives 0 when size is absent, as for folders and
								// Google-native documents.
								pluginItem.size = fileJSON.optLong("size");
								if (sharedDrivesCall == true) {
									pluginItem.directory = true;
								} else {
									pluginItem.directory = mimeType.equalsIgnoreCase("application/vnd.google-apps.folder");
								}
								if (pluginItem.directory == true) {
									pluginItem.mode |= 0x10;
								} else {
									String contentLink = fileJSON.optString("webContentLink");
									if (contentLink == null || contentLink.length() == 0) {
										JSONObject exportLinks = fileJSON.optJSONObject("exportLinks");
										if (exportLinks != null) {
											String formatKey = chooseExportFormat(mimeType, exportLinks);
											if (formatKey != null) {
												exportLink = exportLinks.optString(formatKey);
											}
										}
									}
								}
								if (shared == true) {
									pluginItem.mode |= 0x20;
								}
								String fileId = fileJSON.optString("id");
								if (fileId != null) {
									if (exportLink != null && exportLink.length() > 0) {
										fileId += "\t" + exportLink;
									}
									// path holds the id string only until the cache is filled
									// below.
									pluginItem.path = fileId;
								}
								result.add(pluginItem);
							}
						}
					}
				} catch (JSONException ignored) {
				}

				try {
					logMessage(3, "GET " + parentPath + "  (" + result.size() + ")");
				} catch (Throwable ignored) {
				}
			} else {
				// A page that failed fails the whole listing.
				result = null;
			}

			// A cancel stops paging, and the partial result is discarded below.
			if (pageToken != null && cancelled == false) {
				continue;
			}
			break;
		}

		if (result != null && cancelled == false) {
			Hashtable cacheForPath = getDirectoryCache(parentPath);
			cacheForPath.clear();

			Collections.sort(result, new SortByNameComparator());

			// give duplicate names a unique [n] suffix
			int size = result.size();
			int counter = 0;
			String lastName = "";
			String lastBase = "";
			for (int index = 0; index < size; index++) {
				PluginItem entry = (PluginItem) result.get(index);

				String base = stripExtension(entry.name);
				if (base.equals(lastBase) == false) {
					counter = 1;
				}

				if (entry.name.equals(lastName)) {
					boolean exists;
					String newName;
					String extension = getExtension(entry.name);
					do {
						String strippedBase = stripIndexSuffix(base);
						exists = false;
						newName = base + "[" + counter + "]" + extension;
						counter++;

						for (int index2 = index + 1; index2 < size; index2++) {
							PluginItem entry2 = (PluginItem) result.get(index2);
							if (entry2.name.equals(newName)) {
								exists = true;
								break;
							}

							if (strippedBase.equals(stripIndexSuffix(stripExtension(entry.name))) == false) {
								break;
							}
						}
					} while (exists == true);
					entry.name = newName;
				} else {
					lastName = entry.name;
				}

				lastBase = base;
			}

			boolean rootPath = parentPath.equals("/");
			int newSharedFolderDepth = 0;
			int newSharedDrivesDepth = 0;
			int newTrashDepth = 0;
			int newComputersDepth = 0;

			int i = 0;
			while (i < result.size()) {
				PluginItem driveItem = (PluginItem) result.get(i);
				// The cache is keyed by the shown name, so a [n] name resolves to its own id. path
				// is cleared so the items carry no id.
				cacheForPath.put(driveItem.name, driveItem.path);
				driveItem.path = null;

				// Counts leading "!". For example a real root item "!Shared" gives depth 1, and
				// the virtual folder is then named "!!Shared".
				if (rootPath && driveItem.name.startsWith("!") && driveItem.name.contains(sharedFolderLabel)) {
					int depth = 0;
					for (int j = 0; j < driveItem.name.length(); j++) {
						if (driveItem.name.charAt(j) == '!') {
							depth++;
						} else {
							break;
						}
					}
					newSharedFolderDepth = Math.max(newSharedFolderDepth, depth);
				}

				if (rootPath && driveItem.name.startsWith("!") && driveItem.name.contains(sharedDrivesFolderLabel)) {
					int depth = 0;
					for (int j = 0; j < driveItem.name.length(); j++) {
						if (driveItem.name.charAt(j) == '!') {
							depth++;
						} else {
							break;
						}
					}
					newSharedDrivesDepth = Math.max(newSharedDrivesDepth, depth);
				}

				if (rootPath && driveItem.name.startsWith("!") && driveItem.name.contains(trashFolderLabel)) {
					int depth = 0;
					for (int j = 0; j < driveItem.name.length(); j++) {
						if (driveItem.name.charAt(j) == '!') {
							depth++;
						} else {
							break;
						}
					}
					newTrashDepth = Math.max(newTrashDepth, depth);
				}

				if (rootPath && driveItem.name.startsWith("!") && driveItem.name.contains(computersFolderLabel)) {
					int depth = 0;
					for (int j = 0; j < driveItem.name.length(); j++) {
						if (driveItem.name.charAt(j) == '!') {
							depth++;
						} else {
							break;
						}
					}
					newComputersDepth = Math.max(newComputersDepth, depth);
				}
				i++;
			}

			if (rootPath) {
				// On a depth change both the old and the new virtual names are removed from the
				// root table before the name and path are rebuilt.
				if (sharedFolderDepth != newSharedFolderDepth) {
					invalidateCache(sharedPath);
					sharedFolderDepth = newSharedFolderDepth;
					sharedFolderName = sharedFolderLabel;
					for (int i2 = 1; i2 <= newSharedFolderDepth; i2++) {
						sharedFolderName = "!" + sharedFolderName;
					}
					sharedPath = "/" + sharedFolderName + "/";
					invalidateCache(sharedPath);
				}
				PluginItem driveFolder = new PluginItem();
				driveFolder.name = sharedFolderName;
				// For virtual folders path holds a description text, not an id.
				driveFolder.path = "Files shared with you by other users";
				driveFolder.directory = true;
				driveFolder.mode = 16;
				result.add(driveFolder);

				if (sharedDrivesDepth != newSharedDrivesDepth) {
					invalidateCache(sharedDrivesPath);
					sharedDrivesDepth = newSharedDrivesDepth;
					sharedDrivesFolderName = sharedDrivesFolderLabel;
					for (int i2 = 1; i2 <= newSharedDrivesDepth; i2++) {
						sharedDrivesFolderName = "!" + sharedDrivesFolderName;
					}
					sharedDrivesPath = "/" + sharedDrivesFolderName + "/";
					invalidateCache(sharedDrivesPath);
				}
				driveFolder = new PluginItem();
				driveFolder.name = sharedDrivesFolderName;
				driveFolder.path = "Drives shared with your account";
				driveFolder.directory = true;
				driveFolder.mode = 16;
				result.add(driveFolder);

				if (trashDepth != newTrashDepth) {
					invalidateCache(trashPath);
					trashDepth = newTrashDepth;
					trashFolderName = trashFolderLabel;
					for (int i2 = 1; i2 <= newTrashDepth; i2++) {
						trashFolderName = "!" + trashFolderName;
					}
					trashPath = "/" + trashFolderName + "/";
					invalidateCache(trashPath);
				}
				driveFolder = new PluginItem();
				driveFolder.name = trashFolderName;
				driveFolder.path = "Deleted files (trashcan)";
				driveFolder.directory = true;
				driveFolder.mode = 16;
				result.add(driveFolder);

				if (computersDepth != newComputersDepth) {
					invalidateCache(computersPath);
					computersDepth = newComputersDepth;
					computersFolderName = computersFolderLabel;
					for (int i2 = 1; i2 <= newComputersDepth; i2++) {
						computersFolderName = "!" + computersFolderName;
					}
					computersPath = "/" + computersFolderName + "/";
					invalidateCache(computersPath);
				}
				driveFolder = new PluginItem();
				driveFolder.name = computersFolderName;
				driveFolder.path = "Computers";
				driveFolder.directory = true;
				driveFolder.mode = 16;
				result.add(driveFolder);
			} else if (computersCall == true) {
				PluginItem driveFolder = new PluginItem();
				// The computers listing ends with one extra entry whose name is a string resource
				// in angle brackets and whose path is "Instructions".
				driveFolder.name = "<" + pluginService.getString(com.dravero.tcplugins.drive.R.string.f) + ">";
				driveFolder.path = "Instructions";
				result.add(driveFolder);
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Every error report also pauses the calling thread for one second.
	 */
	private void reportError(String text) {
		logMessage(6, text);
		Log.d("GoogleDrive", text);
		try {
			Thread.sleep(1000);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Levels used here: 3 for request info, 4 for transfers, 6 for errors.
	 */
	private void logMessage(int level, String message) {
		try {
			pluginFunctions.progressCallback.log(level, message);
		} catch (Exception ignored) {
		}
	}

	private Response execute(Request.Builder request, boolean allowRetry) throws Exception {
		return executeRequest(request, allowRetry, null);
	}

	/**
	 * Checks the network, switching Wi-Fi on where there is none, then authorizes. networkAvailable
	 * keeps the network state for the caller.
	 */
	public boolean connect() {
		if (!checkConnection() && !enableWifi()) {
			return false;
		}
		return ensureAuthorized(false);
	}

	/**
	 * Drops the token and runs the interactive authorization, as a 401 in executeRequest does.
	 */
	public boolean reauthorize() {
		if (accessToken != null) {
			try {
				GoogleAuthUtil.clearToken(pluginService, accessToken);
			} catch (Throwable ignored) {
			}
		}
		accessToken = null;
		pluginService.authToken = null;
		return ensureAuthorized(true);
	}

	void requestAuthorization() {
		// The flow runs on the main thread. ensureAuthorized polls the fields on pluginService
		// that it sets.
		PluginService.mainHandler.post(new LoginIntentRunnable(this));
	}

	/**
	 * Makes sure an access token and HTTP clients exist. Without a token the call blocks until the
	 * authorization flow hands one back through authToken, or clears playServicesError. When
	 * checkOnly is true it always goes through that interactive flow instead of a silent getToken.
	 * Returns false when no client or token results.
	 */
	private boolean ensureAuthorized(boolean checkOnly) {
		if (accessToken == null || accessToken.length() == 0) {
			try {
				// When Play services are not available, the error code is handed to the flow and
				// this thread waits until playServicesError drops to 0 or below. The call then
				// returns false whatever the outcome.
				int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pluginService);
				if (availability != 0 && refreshingToken == false) {
					pluginService.consentIntent = null;
					pluginService.playServicesError = availability;
					pluginService.authToken = null;
					refreshingToken = true;
					try {
						requestAuthorization();
						while (pluginService.playServicesError > 0) {
							try {
								Thread.sleep(100);
							} catch (Throwable ignored) {
							}
						}
					} finally {
						refreshingToken = false;
					}
					return false;
				}

				logMessage(3, "Getting credentials for: " + account.name);
				// checkOnly throws the recoverable exception itself to go straight to the
				// interactive branch.
				if (checkOnly) {
					throw new UserRecoverableAuthException("", null);
				}
				// Asks for a token with full Drive access for the stored account.
				accessToken = GoogleAuthUtil.getToken(pluginService, account, "oauth2:https://www.googleapis.com/auth/drive");
			} catch (UserRecoverableAuthException e) {
				pluginService.playServicesError = 0;
				pluginService.consentIntent = e.getIntent();
				pluginService.authToken = null;
				// When another flow is already waiting, this call does not wait. accessToken stays
				// empty and the final check returns false.
				if (refreshingToken == false) {
					refreshingToken = true;
					String token;
					try {
						requestAuthorization();
						// Waits with no time limit until the authorization flow sets authToken.
						while (true) {
							token = pluginService.authToken;
							if (token != null) {
								break;
							}
							try {
								Thread.sleep(100);
							} catch (Throwable ignored) {
							}
						}

					} finally {
						refreshingToken = false;
					}
					accessToken = token;
				}
			} catch (Throwable exception) {
				try {
					pluginFunctions.dialogCallback.showDialog(8, "Google Drive Plugin", exception.toString());
				} catch (RemoteException ignored) {
				}
				return false;
			}
		}

		if (client == null && accessToken != null && accessToken.length() > 0) {
			try {
				apiBaseUrl = PreferenceManager.getDefaultSharedPreferences(pluginService).getString("apiBaseUrl", "https://www.googleapis.com");
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				trustManager = new MyTrustManager();
				sslcontext.init(null, new TrustManager[]{trustManager}, null);
				trustManager.pluginFunctions = pluginFunctions;
				trustManager.serverUrl = "www.googleapis.com";
				trustManager.context = pluginService;
				MyCookieJar cookieJar = new MyCookieJar();
				clientBuilder = new OkHttpClient.Builder().cookieJar(cookieJar).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).dns(dns).addInterceptor(new LoggingInterceptor(this)).hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).sslSocketFactory(sslcontext.getSocketFactory(), trustManager);
				if (connectionSpecs != null) {
					clientBuilder.connectionSpecs(connectionSpecs);
				}
				client = clientBuilder.build();
				alternateClient = clientBuilder.build();
			} catch (Throwable ignored) {
				client = null;
				alternateClient = null;
				return false;
			}
		}

		// False when the client could not be built or no token was obtained.
		if (client == null || accessToken == null || accessToken.length() <= 0) {
			return false;
		}
		return true;
	}
}
