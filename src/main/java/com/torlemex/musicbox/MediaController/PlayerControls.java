/*
 * Declares what a player must offer: state queries such as prepared, buffering, playing, paused or
 * ended, and readers for position, duration and buffer. It also declares transport commands such
 * as start, pause, stop, seek, skip and rewind, and settings for shuffle, repeat, volume, mute,
 * speed and autoplay. An implementation also accepts a UpnpMediaController.MediaControlListener
 * and a playback index. No call order is fixed at this level.
 */
package com.torlemex.musicbox.MediaController;

public interface PlayerControls {

	boolean isEmpty();
	boolean isOnline();
	boolean isConnected();
	boolean isAvailable();
	boolean hasNext();

    boolean isPrepared();
    boolean isSeekable();

    public boolean isBuffering();
    public boolean isPreparing();
    public boolean isPlaying();
    public boolean isPaused();
    public boolean isStopped();
    public boolean isEnded();

    int getCurrentPosition();
    int getDuration();
    int getBufferPercent();

    boolean isRepeatEnabled();
    boolean isShuffleEnabled();

    public void start();
    public void setBufferSize(int size);
    public void stop();
    public void pause();
    public void seekTo(int pos);
    public void prepare();

    public void setShuffle(boolean shuffle);
    public void setRepeat(boolean repeat);
    public int getVolume();
    public void setVolume(int percent);
    public void setMuted(boolean isMuted);
    public int getState();
    public void setSpeed(int percent);
    public void setAutoPlay(boolean autoPlay);

	public boolean isReady();
	public boolean isActive();
	public boolean isFinished();
	public boolean isLoading();
	public boolean isMuted();

	public void setPlaybackIndex(int index);
	public void setMediaControlListener(UpnpMediaController.MediaControlListener listener);

	int getPlaybackIndex();
	boolean isAudioRouteAvailable();
	boolean isCompleted();
	boolean isFullScreen();
	boolean isRecMonAvailable();
	boolean isRecording();
	boolean isShowing();
	boolean isTrackChanging();
	boolean isVolumeMuted();

	void skipNext();
	void skipPrevious();
	void rewind();
	
}
