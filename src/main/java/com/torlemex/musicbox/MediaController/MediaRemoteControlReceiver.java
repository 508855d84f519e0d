/*
 * Maps media-button broadcasts onto the shared PlaybackController instance. Only
 * ACTION_MEDIA_BUTTON intents that carry a KeyEvent are handled. Play/pause pauses the controller
 * when it is playing and otherwise starts playback. Stop, next, previous, fast-forward, rewind and
 * both mute codes each call one controller method, and unknown codes are only logged.
 */
package com.torlemex.musicbox.MediaController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaRemoteControlReceiver extends BroadcastReceiver 
{
	private String tag = "MediaRemoteControlReceiver";
	PlaybackController player = null;
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.v(tag, "intent: "+intent.toString());
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{
			KeyEvent key = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			// The instance is fetched on each broadcast; if it is null, the key is dropped.
			player = PlaybackController.getInstance();

			if (key != null) 
			{
				// True only for a key-down with repeat count 0, so holding a key or releasing it
				// triggers nothing.
				boolean isActionUp = (key.getRepeatCount() == 0) && (key.getAction() == KeyEvent.ACTION_DOWN);

				if( player != null)
				{
					if(isActionUp) 
					{ 
						switch (key.getKeyCode())
						{
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							if(player.isPlaying()){
								player.togglePause();
							}
							else{
								player.startPlayback();
							}
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
							player.sendStopEvent();
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							player.playNext();
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							player.playPrevious();
							break;
						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
							player.seekForward();
							break;
						case KeyEvent.KEYCODE_MEDIA_REWIND:
							player.seekBackward();
							break;
						case KeyEvent.KEYCODE_MUTE:
						case KeyEvent.KEYCODE_VOLUME_MUTE:
							Log.v(tag, "Remote Mute..!");
							player.toggleMute();
							break;
						default:
							Log.e(tag, "Unrecognised remote key code: " + key.getKeyCode());
							break;
						}
					}
				}
			}
		}
	}
}
