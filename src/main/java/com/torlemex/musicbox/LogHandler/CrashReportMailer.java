/*
 * Packages a log file as JSON and POSTs it over HTTP, logging failures rather than throwing them.
 * sendReport reads the file through readEncodedFile, which turns each line into a LogLineEncoder
 * result in Base64 and joins the lines with '~'. It adds the file name and title to that text and
 * hands the JSON string to postReport. postReport returns the HTTP status code as text, or a fixed
 * error string if any step fails, and the caller only logs it.
 */
package com.torlemex.musicbox.LogHandler;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class CrashReportMailer {

	private static final String LOG_TAG = "CrashHandler";
	private static final String MAIL_URL = "http://reports.example/mail/";

	private String postReport(String packet) {
		// open connection
		HttpURLConnection urlConnection = null;
		String response = "";
		try {
			// The system property musicbox.reports.url, when set, replaces MAIL_URL; it is read
			// again on each send.
			URL url = new URL(System.getProperty("musicbox.reports.url", MAIL_URL));
			urlConnection = (HttpURLConnection) url.openConnection();
			// Both timeouts are 120000 ms (two minutes), so one send can block its caller for
			// several minutes.
			urlConnection.setReadTimeout(120000);
			urlConnection.setConnectTimeout(120000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// write json to output
			OutputStream outputStream = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					outputStream, "UTF-8"));
			writer.write(packet);

			// send the report and get the response
			writer.flush();
			writer.close();
			outputStream.close();
			urlConnection.connect();
			// getResponseCode completes the exchange and reads only the status, so 200 becomes
			// "200"; the response body is never read.
			response = "" + urlConnection.getResponseCode();
			urlConnection.disconnect();

		} catch (Exception e) {
			Log.e(LOG_TAG, "postHttp exception: " + e.getMessage());
			e.printStackTrace();
			return "postHttp exception";
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return response;
	}

	private String readEncodedFile(String filePath) {
		File file = new File(filePath);
		StringBuilder fileContents = null;
		Scanner sc = null;
		try {
			// The file length in bytes is only a starting capacity for the builder.
			fileContents = new StringBuilder((int) file.length());
			sc = new Scanner(file);
			LogLineEncoder logEncoder = new LogLineEncoder();
			byte[] encoded;
			while (sc.hasNextLine()) {
				encoded = logEncoder.encode(sc.nextLine());
				// Each line becomes one unwrapped Base64 token followed by '~', so two lines give
				// "A~B~" and an empty file gives "".
				fileContents.append(Base64.encodeToString(encoded, Base64.NO_WRAP));
				fileContents.append("~");
			}
		} catch (Exception e) {
			// When reading or encoding fails, the lines finished so far are still returned; null
			// comes back only if the builder was never created.
			Log.e(LOG_TAG, "readFile exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (sc != null)
				sc.close();
		}
		if (fileContents != null)
			return fileContents.toString();
		else
			return null;
	}

	public void sendReport(File logFile, String mailTitle) {
		JSONObject logPacket;
		try {
			logPacket = new JSONObject();
			// With org.json, putting a null value removes the key, so a null from readEncodedFile
			// leaves the packet with no "log" entry.
			logPacket.put("log", readEncodedFile(logFile.getAbsolutePath()));
			logPacket.put("logName", logFile.getName());
			logPacket.put("mailTitle", mailTitle);
			String response = postReport(logPacket.toString());
			Log.d(LOG_TAG,
					"sendReportPacket: Email sent with response code: "
							+ response);
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendReportPacket exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
