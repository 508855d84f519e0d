/*
 * Tracks the installed app version and provides helpers for an update check. It reads the version
 * name from the package manager, downloads a remote resource fully into memory and wraps it in a
 * ServerResponse, reads build properties from that response, and reads or writes small local
 * files. scheduleUpdateCheck runs a remote fetch on a new thread and re-arms itself through a
 * Timer every 24 hours, while checkForUpdates fetches on the caller's thread. The static
 * updateDisabled flag gates checkForUpdates and readHistory.
 */
package com.torlemex.musicbox.Updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.torlemex.musicbox.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class VersionManager {
	private static final String LOG_TAG = "VersionManager";
	private static final String BASE_URL = "http://www.vendor.example/plato/";
	private static final int BUFFER_SIZE = 4096;
	private static final int PORT_PRIMARY = 9990;
	private static final int PORT_SECONDARY = 9991;
	/**
	 * Shared by all instances; when true, checkForUpdates does nothing and readHistory returns
	 * null.
	 */
	private static boolean updateDisabled = false;

	/**
	 * Version strings start as "Unset"; the constructor replaces currentVersion, bootVersion and
	 * storedVersion with the installed version name.
	 */
	private String currentVersion = "Unset";
	private String bootVersion = "Unset";
	private String storedVersion = "Unset";
	private String pendingVersion = "Unset";
	private String remoteVersion = "Unset";

	private Long checkTimestamp = null;
	private Long buildTimestamp = null;

	private Context context;
	private Timer updateTimer = null;

	public VersionManager(Context ctx, boolean forceUpdate) {
		context = ctx;

		currentVersion = getAppVersion(ctx);

		// bootVersion and storedVersion start equal to the installed version, so getStoredVersion
		// returns it right after construction.
		bootVersion = currentVersion;
		storedVersion = currentVersion;

		Log.i(LOG_TAG, "Current version: " + currentVersion);

	}

	private void restoreState() {

	}

	/**
	 * Returns the trimmed file text only when the whole file fits in BUFFER_SIZE bytes and is not
	 * empty; otherwise, or on any I/O error, it returns null.
	 */
	private String readFile(File file) {
		InputStream in;
		String value = null;

		try {
			in = new FileInputStream(file);
			int bytesRead, offset = 0, totalBytes = 0;
			byte[] buf = new byte[BUFFER_SIZE];

			totalBytes = BUFFER_SIZE;
			bytesRead = -1;

			// Reads until end of stream or a full buffer; a file of exactly 4096 bytes fills the
			// buffer, so the loop ends with bytesRead still positive and the check below gives
			// null, as it does for a 5000-byte file.
			while (offset < totalBytes) {
				bytesRead = in.read(buf, offset, BUFFER_SIZE - offset);

				if (bytesRead == -1)
					break;

				offset += bytesRead;
			}
			in.close();

			// only accept content that fit completely into the buffer
			if (bytesRead == -1 && offset > 0) {
				// The whole 4096-byte buffer is decoded, so trim also strips the zero bytes after
				// shorter content, since trim removes every character at or below a space.
				value = (new String(buf)).trim();
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage());
		}

		return value;
	}

	private String getAppVersion(Context ctx) {
		// Falls back to "Unknown" when the package lookup fails; a package without a versionName
		// yields null instead.
		String version = "Unknown";

		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// discard.
		}

		return version;
	}

	private void fetchRemote(String baseUrl) {
	}

	private String readBuildId(ServerResponse resp) {
		return resp.getProperty("ro.build.id");
	}

	/**
	 * Converts the seconds value of ro.build.date.utc to milliseconds, so "12" becomes 12000; a
	 * missing or non-numeric property makes parseLong throw, which is logged and gives null.
	 */
	private Long readBuildDate(ServerResponse resp) {
		Long timestamp = null;

		try {
			timestamp = Long.parseLong(resp.getProperty("ro.build.date.utc")) * 1000L;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage());
		}

		return timestamp;
	}

	/**
	 * Returns null when the string is not a valid URL or when download fails, since download
	 * returns null on error.
	 */
	private ServerResponse fetchUrl(String urlString) {
		ServerResponse response = null;
		URL url;

		try {
			url = new URL(urlString);
			response = download(url);
		} catch (Exception e) {
			Log.e(LOG_TAG, "URL was " + urlString);
			Log.e(LOG_TAG, "Error: " + e.getMessage());
		}

		return response;
	}

	/**
	 * Reads the whole body into memory before building the ServerResponse; any failure prints the
	 * stack trace and returns null, and the finally block closes the stream on every path.
	 */
	ServerResponse download(URL url) {
		InputStream input = null;
		ServerResponse response;

		try {
			url.openConnection();

			input = url.openStream();

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] buf = new byte[153600];

			int count;

			while ((count = input.read(buf)) > 0) {

				out.write(buf, 0, count);

				buf = new byte[153600];

			}

			input.close();

			response = new ServerResponse(out, context);

		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					// discard
				}
			}
		}

		return response;
	}

	private void applyUpdate() {

	}

	/**
	 * History lives in the app's external cache directory under a fixed file name.
	 */
	private File historyFile() {
		File dataDir = context.getExternalCacheDir();

		return new File(dataDir, "plato.history");
	}

	/**
	 * Returns the full history text, or null when updates are disabled or the file cannot be
	 * opened or read.
	 */
	public String readHistory() {
		String val = null;

		if (!updateDisabled) {
			FileInputStream in;
			StringBuilder sb = new StringBuilder();
			byte[] buf = new byte[BUFFER_SIZE];

			try {
				in = new FileInputStream(historyFile());

				int count;
				while ((count = in.read(buf)) != -1) {
					sb.append(new String(buf, 0, count));
				}

				val = sb.toString();

				in.close();
			} catch (Exception e) {
				// discard
			}
		}

		return val;
	}

	/**
	 * Replaces any existing contents with the string's bytes in the platform default charset;
	 * errors are logged and the stream is still closed.
	 */
	private void writeFile(File file, String data) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			out.write(data.getBytes());
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// discard
				}
			}
		}
	}

	/**
	 * Cancels any earlier timer so repeated calls do not stack daily checks; each timer fires once
	 * after 86,400,000 ms and calls this method again, which starts a new fetch thread and a new
	 * timer, so checks repeat every 24 hours.
	 */
	public void scheduleUpdateCheck() {

		if (updateTimer != null) {
			updateTimer.cancel();
		}

		// The fetch runs on its own thread so the caller is not blocked by it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchRemote(BASE_URL);
			}
		}).start();

		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				scheduleUpdateCheck();
			}
		}, 24 * 60 * 60 * 1000);
	}

	/**
	 * Unlike scheduleUpdateCheck, fetches on the calling thread and is skipped when updateDisabled
	 * is set.
	 */
	public void checkForUpdates() {

		if (!updateDisabled) {
			fetchRemote(BASE_URL);
		}
	}

	public void updateNow() {
		applyUpdate();
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * Returns the running device's Build.ID, not the ro.build.id read from a server response.
	 */
	public String getBuildId() {
		return Build.ID;
	}

	public String getStoredVersion() {
		return storedVersion;
	}

	public String getRemoteVersion() {
		return remoteVersion;
	}

	/**
	 * Each byte becomes two uppercase hex digits and a colon, then the last colon is dropped;
	 * bytes {0x0A, (byte) 0xFF} give "0A:FF", since %X prints a negative byte as its unsigned
	 * value. Returns an empty string when no address is available or formatting fails.
	 */
	public String getMacAddress() {
		String val = "";
		String hex = "%02X:";

		try {
			byte[] hwAddr = NetUtils.getHardwareAddress();
			if (hwAddr == null)
				return "";

			StringBuilder buf = new StringBuilder();
			for (int idx = 0; idx < hwAddr.length; idx++)
				buf.append(String.format(hex, hwAddr[idx]));

			if (buf.length() > 0)
				buf.deleteCharAt(buf.length() - 1);

			val = buf.toString();
		} catch (Exception e) {
			// discard
		}

		return val;
	}
}
