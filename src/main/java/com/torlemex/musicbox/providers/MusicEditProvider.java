/*
 * Exposes the shared edit-playback manager as a device service. Action handlers forward
 * invocations to the manager, while player events arriving through the Observer callback are
 * copied into the published TransportState, Time, Volume and Mute properties. The constructor
 * enables the properties, sets their starting values, enables the actions, then registers for
 * events. The last reported position is cached so the Time action can answer without asking the
 * manager.
 */
package com.torlemex.musicbox.providers;

import android.util.Log;

import com.torlemex.musicbox.mediaEdit.MusicEditPlayManager;
import com.torlemex.musicbox.player.events.MuteChangedEvent;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.StatusChangedEvent;
import com.torlemex.musicbox.player.events.TimeUpdatedEvent;
import com.torlemex.musicbox.player.events.VolumeChangedEvent;

import java.util.Observable;
import java.util.Observer;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderTorlemexComMusicEdit1;

public class MusicEditProvider extends DvProviderTorlemexComMusicEdit1 implements
		  Observer, MediaListener {

	/**
	 * Obtained from getInstance, so it is shared rather than created per provider, yet dispose
	 * destroys it.
	 */
	private MusicEditPlayManager mediaEdit = MusicEditPlayManager.getInstance();
	
	private static final String TAG = "PrvMusicEdit";
	/**
	 * Last position from a time event, returned by the Time action; stays 0 until the first event.
	 */
	private long time = 0L;

	public MusicEditProvider(DvDevice aDevice) {
		super(aDevice);

		// Set up properties
		enablePropertyTransportState();
		enablePropertyTime();
		enablePropertyVolume();
		enablePropertyMute();

		setPropertyTransportState("Stopped");
		setPropertyTime(0L);
		long volume = mediaEdit.getVolume();
		// A negative volume from the manager is published as 0, so -1 becomes 0.
		setPropertyVolume((volume >= 0L) ? volume : 0L);
		setPropertyMute(false);

		// Set up actions
		enableActionSetEditSource();
		enableActionGetEditData();
		enableActionEditSave();
		enableActionGetEditProgress();
		enableActionSetEditConfirm();
		enableActionPlayerSetup();
		enableActionPlay();
		enableActionTransportState();
		enableActionTime();
		enableActionPlayerSetWindow();
		enableActionSeek();
		enableActionVolume();
		enableActionSetVolume();
		enableActionMute();
		enableActionSetMute();
		// Registered after every property is enabled and initialised, so the first event only
		// overwrites values that already exist.
		mediaEdit.addTimeObserver(this);
	}

	@Override
	protected void playerSetWindow(IDvInvocation invocation, long left, long top) {
		Log.v(TAG,"playerSetWindow "+left+", "+top);
		// The long coordinates are narrowed to int before reaching the manager.
		mediaEdit.setWindow((int)left, (int)top);
	}

	@Override
	protected void playerSetup(IDvInvocation invocation, String uri) {
		Log.v(TAG,"playerSetup");
		mediaEdit.setup(uri);
	}

	@Override
	protected void setMute(IDvInvocation invocation) {
		Log.v(TAG,"setMute");
		// No mute value is passed in; playback is only refreshed, and the Mute property changes
		// when a mute event comes back.
		mediaEdit.refreshPlayback();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The data is cast without a check, and event types not listed fall through to the default
		// and are ignored.
		PlayerEvent2 evt=(PlayerEvent2)data;
		switch (evt.getEventType()) {
			case EVENTSTATUSCHANGED:
				updateTransportState(((StatusChangedEvent)evt).getMessage());
				break;
			case EVENTVOLUMECHANGED:
				updateVolume(((VolumeChangedEvent)evt).getVolume());
				break;
			case EVENTMUTECHANGED:
				updateMute(((MuteChangedEvent)evt).getMuted());
				break;
			case EVENTTIMEUPDATED:
				updateTime(((TimeUpdatedEvent)evt).getPosition());
				break;
			default:
				break;
		}
		
	}
	private void updateMute(boolean muted) {
		Log.v(TAG,"updateMute "+muted);
		setPropertyMute(muted);
	}

	private void updateTime(long position) {
		setPropertyTime(position);
		// Keeps the cached position in step with the published property.
		time=position;
	}
	private void updateTransportState(String status) {
		setPropertyTransportState(status);
	}

	private void updateVolume(int volume) {
		setPropertyVolume(volume);
	}

	@Override
	public String getName() {
		return "MusicEdit";
	}

	@Override
	public void dispose() {
		// Clearing the field means a second dispose skips destroy and only calls the superclass.
		if (mediaEdit!=null) {
			mediaEdit.destroy();
			mediaEdit=null;
		}
		super.dispose();
	}

	@Override
	protected void play(IDvInvocation aInvocation) {
		// The single Play action starts or pauses depending on the manager's current state.
		mediaEdit.playPauseToggle();
	}

	@Override
	protected void seek(IDvInvocation aInvocation, long aPosition) {
		// The position is narrowed from long to int.
		mediaEdit.seek((int)aPosition);
	}

	@Override
	protected void setVolume(IDvInvocation aInvocation, long aVolume) {
		mediaEdit.setVolume((int)aVolume);
	}

	@Override
	protected long time(IDvInvocation aInvocation) {
		// Answers from the cached value without calling the manager.
		return time;
	}



}
