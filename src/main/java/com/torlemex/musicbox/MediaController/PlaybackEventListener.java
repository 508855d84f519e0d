/*
 * Callbacks through which a player reports position, duration and buffer changes.
 */
package com.torlemex.musicbox.MediaController;

public interface PlaybackEventListener {
	
	public void onPositionChanged(int position);
	public void onDurationChanged(int position);
	public void onBufferChanged(int position);
}
