/*
 * Creates a channel through the Channel constructor and logs its type name as a warning.
 */
package com.torlemex.musicbox.channel;

import android.util.Log;

public class InputChannel extends Channel {
	private static final String TAG = "ChannelInput";

	public InputChannel(String typeName, String itemId, int frequency) {
		super(typeName, itemId, frequency);
		Log.w(TAG, typeName);
	}

}
