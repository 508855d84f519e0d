package com.torlemex.musicbox.Updates;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/** An update server's answer: a build properties file ("ro.build.id=..." lines). */
public class ServerResponse {
	private static final String LOG_TAG = "ServerResponse";
	private final Properties properties = new Properties();

	public ServerResponse(ByteArrayOutputStream body, Context context) {
		try {
			properties.load(new ByteArrayInputStream(body.toByteArray()));
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage());
		}
	}

	/** The value for the key, or null when the answer has none. */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
