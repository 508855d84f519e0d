/*
 * Builds a control panel for a PlayerControls instance. setAnchorView inflates the layout,
 * bindViews wires each control it finds, show attaches this view to the anchor and hide removes
 * it. Clicks, drags, held volume buttons and key presses call into the player, refresh the
 * matching icons and report to an optional ControlViewUpdateListener through
 * notifyControlViewUpdate. Player callbacks come in through the MediaControlListener methods and
 * are posted onto the anchor view, so the refreshes run on that view's thread. The progress bar
 * uses a 0..1000 scale and the volume bar 0..99, and the volumeChanging and progressDragging flags
 * can stop hide from removing the panel.
 */
package com.torlemex.musicbox.MediaController;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlemex.musicbox.Config.MasterConfig;
import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Acts both as the on-screen panel and as the player's MediaControlListener; setMediaController
 * registers it, and onUpdate, onSourceAttached and onSourceDetached are the entry points for
 * player-side changes.
 */
public class MediaControllerView extends FrameLayout implements UpnpMediaController.MediaControlListener {
    private static final String TAG = "MediaControllerView";

    /**
     * Null until setMediaController; most handlers and updaters check it and do nothing while it
     * is null.
     */
    private PlayerControls player;
    /**
     * Parent that show adds this view to and hide removes it from; the player callbacks also post
     * their work onto it.
     */
    private ViewGroup anchorView;
    /**
     * Inflated layout holding every control; it is set only by makeControllerView, so the getters
     * that use it need setAnchorView to have run with a non-null view.
     */
    private View controllerView;
	private ImageButton pauseButton;
	private ImageButton fullscreenButton;
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton recMonButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton speakersButton;
    private ImageButton volUpButton;
    private ImageButton volDownButton;
	/**
	 * True after show has added this view to the anchor and false after hide or a fresh inflate;
	 * isShowing reports it.
	 */
	private boolean shown;
	private SeekBar progressBar;
	private TextView timeCurrent;
	StringBuilder formatBuilder;
	private Context context;
	private TextView progressLabel;
	private boolean showSeekButtons;
	private TextView timeTotal;
	private boolean minimalMode;
	Formatter formatter;
	private ImageButton pinButton;
	private boolean pinned;
    private boolean showSkip;
    private TextView volLabel;
    /**
     * Step applied on each repeat of a held volume button, either ADJUST_UP or ADJUST_DOWN.
     */
    private int progressAdjust;
    /**
     * Taken from controllerView at touch-down; it is null while the view is detached, and then a
     * held button moves the volume only once.
     */
    private Handler handler;
    private String volLabelText;
    private ImageButton muteButton;
    private SeekBar volumeBar;
    /**
     * Set while a volume button is held or the volume slider is dragged; hide refuses to remove
     * the panel while it is set.
     */
    private boolean volumeChanging;
    private TextView volMsgLabel;
    private XmlConfig configStore;
    private ControlViewUpdateListener controlViewListener;
    /**
     * Delay between repeated volume steps while a volume button is held.
     */
    private static final int PROGRESS_UPDATE_MS = 300;
    /**
     * Set between the start and end of a progress-bar drag; updateProgress leaves the bar alone
     * and hide refuses to run while it is set.
     */
    private boolean progressDragging;
    private static final int TIMEOUT_MS = 3000;
    private static final int ADJUST_UP = 1;
    private static final int ADJUST_DOWN = -1;
    private MasterConfig audioSettings;

	/**
	 * Uses the defaults of the attribute constructor: seek buttons on and minimal mode on.
	 */
	public MediaControllerView(Context context) {
        super(context);
        this.context = context;
    	showSeekButtons = true;
        minimalMode = true;
    	Log.i(TAG, "MediaControllerView");
    }

	/**
	 * Same as the plain constructor except the caller chooses showSeekButtons, which bindViews
	 * reads only when minimalMode is false.
	 */
	public MediaControllerView(Context context, boolean showSeekButtons) {
        super(context);
        this.context = context;
        this.showSeekButtons = showSeekButtons;
        minimalMode = true;
        Log.i(TAG, "MediaControllerView");
    }

	public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with no inflated view, so onFinishInflate binds nothing until makeControllerView
        // has run.
        controllerView = null;
    	this.context = context;
    	showSeekButtons = true;
        minimalMode = true;
    	Log.i(TAG, "MediaControllerView");
    }

    //step the volume bar by the given amount
    private void adjustProgress(int adjust) {
    	// Moves the volume bar by one step and sends the new level to player.setBufferSize.
    	// Out-of-range steps are dropped, so at 99 with a step of +1 the value 100 is over the max
    	// of 99 and nothing changes. The label still updates when there is no player.
    	int val;
    	if (volumeBar != null) {
			val = volumeBar.getProgress() + adjust;
			if (val < 0 || val > volumeBar.getMax())  
				return;
        	// The label and bar still move when no player is set; only the player call is skipped.
        	if (player != null) {
        		player.setBufferSize(val);
        	}
			volLabel.setText(volLabelText + " " + val);
			volumeBar.setProgress(val);
		}
    }
    
    
    //update "buttons" based on state/capability
    private void updateButtonStates() {
    	// Shows or hides each control according to the player method its branch asks, disabling
    	// each hidden one except the speakers button.
    	if (player == null)
    		return;
    	
        // A throw partway through leaves the remaining controls unchanged.
        try {
	        if (progressBar != null) {
	        	// Hidden controls are also disabled. A hidden progress bar gets the view's enabled flag
	        	// back when it is shown again; the other controls are turned back on only by setEnabled.
	        	if (!player.isAvailable()) {
	            	progressBar.setEnabled(false);
	                progressBar.setVisibility(View.GONE);
	        		progressLabel.setVisibility(View.GONE);
	        		timeCurrent.setVisibility(View.GONE);
	        		timeTotal.setVisibility(View.GONE);
	        	} else {
	        		if (progressBar.getVisibility() != View.VISIBLE)
	        			progressBar.setEnabled(isEnabled());
	        		progressBar.setVisibility(View.VISIBLE);
	        		progressLabel.setVisibility(View.VISIBLE);
	        		timeCurrent.setVisibility(View.VISIBLE);
	        		timeTotal.setVisibility(View.VISIBLE);
	        	}
	        }
			// The pause button's visibility follows player.isPreparing.
			if (pauseButton != null) {
				if (!player.isPreparing()) {
					pauseButton.setEnabled(false);
					pauseButton.setVisibility(View.GONE);
				} else {
					pauseButton.setVisibility(View.VISIBLE);
				}
			} 
			if (rewButton != null) {
				if (!player.isReady()) {
					rewButton.setEnabled(false);
					rewButton.setVisibility(View.GONE);		
				} else {
					rewButton.setVisibility(View.VISIBLE);		
				}
			} 
			if (ffwdButton != null) {
				if (!player.isFinished()) {
					ffwdButton.setEnabled(false);
					ffwdButton.setVisibility(View.GONE);		
				} else {
					ffwdButton.setVisibility(View.VISIBLE);		
				}
			} 
			if (nextButton != null) {
				if (!player.isEmpty()) {
					nextButton.setEnabled(false);
					nextButton.setVisibility(View.GONE);		
				} else {
					nextButton.setVisibility(View.VISIBLE);		
				}
			} 
			if (prevButton != null) {
				if (!player.isShowing()) {
					prevButton.setEnabled(false);
					prevButton.setVisibility(View.GONE);		
				} else {
					prevButton.setVisibility(View.VISIBLE);		
				}
			}
			if (recMonButton != null) {
				if (!player.isRecMonAvailable()) {
					recMonButton.setEnabled(false);
					recMonButton.setVisibility(View.GONE);		
				} else {
					recMonButton.setVisibility(View.VISIBLE);		
				}
			}
			if (shuffleButton != null) {
				if (!player.isShuffleEnabled()) {
					shuffleButton.setEnabled(false);
					shuffleButton.setVisibility(View.GONE);		
				} else {
					shuffleButton.setVisibility(View.VISIBLE);		
				}
			} 
			if (repeatButton != null) {
				if (!player.isRepeatEnabled()) {
					repeatButton.setEnabled(false);
					repeatButton.setVisibility(View.GONE);		
				} else {
					repeatButton.setVisibility(View.VISIBLE);		
				}
			} 
	        // The speakers button changes only its visibility and is never disabled here.
	        if (speakersButton != null) {
	            if (!player.isAudioRouteAvailable()) {
	                speakersButton.setVisibility(View.GONE);
	            } else {
	                speakersButton.setVisibility(View.VISIBLE);
	            }
	        }
        } catch (IncompatibleClassChangeError ex) {
        	// ignored
        }
    }

    /**
     * While recording, a playing player is sent prepare and a stopped one start; otherwise it
     * alternates pause and start. The icon is refreshed and listeners are told to pop the panel.
     */
    private void togglePlayPause() {
    	if (player == null) 
    		return;
    	
    	if (player.isRecording()) {
            if (player.isPlaying()) {
                player.prepare();
            }
            else {
                player.start();
            }
    	} else {
    		if (player.isPlaying()) 
    			player.pause();
    		else 
    			player.start();
    	}
		updatePlayPauseIcon();
		notifyControlViewUpdate(true);
    }


	/**
	 * Despite the name, the only player call here is skipPrevious.
	 */
	private void toggleFullScreen() {
    	if (player == null) 
    		return;
      	
    	player.skipPrevious();
    }

 
	/**
	 * Despite the name, the only player call here is skipNext.
	 */
	private void toggleMute() {
    	if (player == null) 
    		return;
      	
		player.skipNext();
    }

	//toggle the pinned state and store it in the settings
	private OnClickListener pinListener = new OnClickListener() {
	    // Pinning sends a pop request and unpinning sends pop=false, which is the only place a
	    // false value reaches the listener. The new state is saved through the XmlConfig
	    // singleton, and bindViews reads it back on the next inflate.
	    public void onClick(View v) {
	    	if (pinned) {
	    		pinned = false;
		    	pinButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));
		    	notifyControlViewUpdate(false);
	    	} else {
		    	pinned = true;
		    	pinButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_collapse));
		    	notifyControlViewUpdate(true);
			}
	    	Log.v(TAG, "Pin...: " + pinned);
		    XmlConfig.getInstance().getSettings().setPinnedMediaController(pinned);
	     }
	};
    
	//repeat the volume step while a volume button is held down
	Runnable progressUpdater = new Runnable() {
	    // Reschedules itself each time, so the volume keeps stepping every PROGRESS_UPDATE_MS
	    // until stopVolumeAdjust removes the pending callback.
	    public void run() {
	    	adjustProgress(progressAdjust);
	        handler.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
	    }
	};


	/**
	 * Does nothing when no listener is registered; pop tells the listener whether the panel should
	 * be brought forward.
	 */
	private void notifyControlViewUpdate(boolean pop) {
		if (controlViewListener != null) 
			controlViewListener.onControlViewUpdate(pop);
    } 
    
	   
    //volUp button raises the volume bar while held
	private OnTouchListener volUpTouchListener = new OnTouchListener() {
	    // Returns true on every event so the button keeps receiving the whole gesture, including
	    // the ACTION_UP that stops the repeat.
	    public boolean onTouch(View v, MotionEvent event) {
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
		    	// The handler is fetched at each press because it exists only while the view is
		    	// attached.
		    	handler = controllerView.getHandler();
		    	startVolumeAdjust(ADJUST_UP);
		    	break;
		        
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
		    	stopVolumeAdjust();
		        break;
		    }
		        
		    return true;
		}
	};

    /**
     * Steps once at once, then queues repeats. Removing any queued runnable first keeps a second
     * press from starting a second repeat chain.
     */
    private void startVolumeAdjust(int direction) {
    	volumeChanging = true;
    	progressAdjust = direction;
    	
    	adjustProgress(progressAdjust);
	            	
    	if (handler != null) {
        	handler.removeCallbacks(progressUpdater);
	        handler.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
    	}
    }
	 	
    /**
     * Clearing the flag lets hide run again; removing the callback ends the repeat chain started
     * by startVolumeAdjust.
     */
    private void stopVolumeAdjust() {
    	volumeChanging = false;
    	if (handler != null) {
        	handler.removeCallbacks(progressUpdater);
    	}
    }
    
    //volDown button lowers the volume bar while held
	private OnTouchListener volDownTouchListener = new OnTouchListener() {
	    // Mirror of volUpTouchListener with ADJUST_DOWN.
	    public boolean onTouch(View v, MotionEvent event) {
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
		    	handler = controllerView.getHandler();
		    	startVolumeAdjust(ADJUST_DOWN);
		    	break;
		        
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
		    	stopVolumeAdjust();
		        break;
		    }
		        
		    return true;
		}
	};

	/**
	 * bindViews hides this button, so in the inflated layout it is reached only if something makes
	 * it visible again.
	 */
	private OnClickListener fullscreenListener = new OnClickListener() {
	    public void onClick(View v) {
	    	Log.v(TAG, "Full screen");
	        toggleFullScreen();
	        notifyControlViewUpdate(true);
        }
	};

	/**
	 * The listener notifies after toggleMute, which does nothing without a player; the
	 * notification is still sent.
	 */
	private OnClickListener muteListener = new OnClickListener() {
	    public void onClick(View v) {
	    	Log.v(TAG, "Mute");
	        toggleMute();
	        notifyControlViewUpdate(true);
       }
	};

    
	/**
	 * Opens a single-choice dialog over the audio route options. The preselected row is 0 when
	 * player.getState() is 2 and 1 otherwise, and choosing row 0 sends 2 to player.setVolume while
	 * any other row sends 1. Cancel only closes the dialog.
	 */
	private OnClickListener speakersListener = new OnClickListener() {
	    public void onClick(View v) {
	        Log.v(TAG, "Speakers");
	        if (player == null) 
	        	return;
	        
	        //ask the user for the audio route
	        final String cancel_label = context.getString(R.string.cancel);
	        final String[] options = context.getResources().getStringArray(R.array.audio_route_config_options);
	        
	        // This mapping assumes the options array has at least two entries, matching the two
	        // values used below.
	        int original_value = (player.getState() == 2) ? 0 : 1;
	        
	        // set up dialog   
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(R.string.audio_route_config_title)
	        	   .setSingleChoiceItems(options, original_value, new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface dialog, int which) {
		        		   Log.v(TAG, "AudioRoute Config option: " + options[which]);
		        		   int route = (which == 0) ? 2 : 1;
		        		   player.setVolume(route);
		        		   dialog.dismiss();
		        	   }
		           }).setNegativeButton(cancel_label, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.dismiss();
		               }
		           });
            AlertDialog alert = builder.create();
            alert.show();
       }
	};
   
    //shuffle button
	private OnClickListener shuffleListener = new OnClickListener() {
	    // Both the logged text and the new value come from isTrackChanging, the same flag
	    // updateShuffleTint uses to tint this button.
	    public void onClick(View v) {
	        if (player == null) 
	        	return;
	        
	      Log.v(TAG, "Shuffle setting " + (player.isTrackChanging() ? "off" : "on"));
	      player.setRepeat(!player.isTrackChanging());
		    notifyControlViewUpdate(true);
        }
      };
 
      //repeat button
  	private OnClickListener repeatListener = new OnClickListener() {
  	    // The new value sent to setMuted is the inverse of isLoading, the same flag
  	    // updateRepeatTint uses to tint this button.
  	    public void onClick(View v) {
  	        if (player == null) 
  	        	return;
  	        
  	      Log.v(TAG, "Repeat setting " + (player.isLoading() ? "off" : "on"));
  	      player.setMuted(!player.isLoading());
  		    notifyControlViewUpdate(true);
          }
      };	

    //seek when the user drags the progress bar
    private SeekBar.OnSeekBarChangeListener progressSeekListener = new SeekBar.OnSeekBarChangeListener() {

		// Kept across callbacks, so the release sends the last value computed from a user change.
		// A drag with no change event sends the position read when the touch started.
		private long seekPosition = 0;

		// Converts the 0..1000 bar position to player time and shows it live without seeking. For
		// example, with a duration of 240 and progress 500, seekPosition is 240 * 500 / 1000 =
		// 120.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
			if (player == null) {
				return;
			}

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = player.getDuration();
            // The long multiply runs before the divide, so small durations keep their precision
            // instead of truncating to zero first.
            seekPosition = (duration * progress) / 1000L;

            if (timeCurrent != null) {
                timeCurrent.setText(stringForTime((int) seekPosition));
            }
        }

        // The seek happens only on release, through setSpeed with the last computed position. The
        // flag is cleared before updateProgress so the bar is redrawn from the player's position.
        public void onStopTrackingTouch(SeekBar bar) {
			if (player == null) {
				return;
			}

        	player.setSpeed((int)seekPosition);

        	progressDragging = false;

            updateProgress();
            updatePlayPauseIcon();
            updateRecMonIcon();
            updateTints();
      		notifyControlViewUpdate(true);
        }

        // Seeds seekPosition so that a touch with no movement seeks to where playback already was.
        public void onStartTrackingTouch(SeekBar bar) {
        	if (player != null) {
        		seekPosition = player.getCurrentPosition();
        	}
        	progressDragging = true;
        }
    };
    
    
    //update volume based on user-dragging of volume slider
    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

        // Sends each user-made slider change to player.setBufferSize, using the same 0..99 range
        // as adjustProgress.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
        	if (player != null) {
        		player.setBufferSize(progress);
        	}

			volLabel.setText(volLabelText + " " + progress);
        }

        // Clearing volumeChanging here lets hide remove the panel again after the drag.
        public void onStopTrackingTouch(SeekBar bar) {
			volumeChanging = false;
      		notifyControlViewUpdate(true);
        }

        public void onStartTrackingTouch(SeekBar bar) {
			volumeChanging = true;
        }
    };
    
    //rewind button (step back 5)
    private OnClickListener rewListener = new OnClickListener() {
        // Sends the current position minus 5 to setSpeed with no lower bound, so a position of 3
        // sends -2.
        public void onClick(View v) {
        	Log.v(TAG, "Rew");
        	if (player == null) 
        		return;

		    int position = player.getCurrentPosition() - 5; 
		    player.setSpeed(position);
        	
            updateProgress();
      		notifyControlViewUpdate(true);
        }
    };

    //fast forward button (step forward 15)
    private OnClickListener ffwdListener = new OnClickListener() {
        // Sends the current position plus 15 to setSpeed with no upper bound; at position 40 it
        // sends 55.
        public void onClick(View v) {
        	Log.v(TAG, "Ffwd");
    	   	if (player == null) 
        		return;

    	   	int position = player.getCurrentPosition(); 
    	   	Log.i(TAG, "Ffwd: pos " + position);
    	   	
        	player.setSpeed(position + 15);
            updateProgress();
            notifyControlViewUpdate(true);
        }
    };
    
    //previous button
    private OnClickListener prevListener = new OnClickListener() {
        // The previous button's only player call is setAutoPlay(false).
        public void onClick(View v) {
        	if (player == null) 
        		return;
        	
        	player.setAutoPlay(false);
      		notifyControlViewUpdate(true);
        }
    };

    //next button
    private OnClickListener nextListener = new OnClickListener() {
        // The next button's only player call is setAutoPlay(true).
        public void onClick(View v) {
        	if (player == null) 
        		return;
        	
        	player.setAutoPlay(true);
      		notifyControlViewUpdate(true);
        }
    };

    //rec-mon button
    private OnClickListener recMonListener = new OnClickListener() {
        // Flips the value read from isMuted through setShuffle, only when rec-mon is available.
        // updateRecMonIcon reads the same isMuted flag.
        public void onClick(View v) {
        	if (player == null) 
        		return;
        	
        	if (player.isRecMonAvailable()) {
            	player.setShuffle(!player.isMuted());
        	}
      		notifyControlViewUpdate(true);
        }
    };

    //pause button
    private OnClickListener pauseListener = new OnClickListener() {
        // togglePlayPause already notifies, so each click reaches the listener twice.
        public void onClick(View v) {
            togglePlayPause();
    		notifyControlViewUpdate(true);
      }
    };

    /**
     * Returns 0 when there is no player.
     */
    public int getCurrentPosition() {
    	if (player == null) {
    		return 0;
    	}
    	return player.getCurrentPosition();
    }
    
    /**
     * Fills the bar and time labels from the player and returns the position, or 0 when it skips.
     * For example, position 30 and duration 120 give 1000 * 30 / 120 = 250 on the 0..1000 bar, and
     * a buffer of 40 percent gives a secondary progress of 400.
     */
    private int updateProgress() {
        // A missing player or a disabled bar resets the bar to zero instead of leaving a stale
        // position.
        if (player == null || progressBar == null || !progressBar.isEnabled()) {
        	if (progressBar != null)
        		progressBar.setProgress(0); // reset the progress
            return 0;
        }

        // Skipping during a drag keeps the player's position from overwriting the value under the
        // user's finger.
        if (progressDragging) {
    		return 0;
        }

		// A completed player pins the bar at its max and leaves the time labels as they were.
		if (player.isCompleted()) {
			progressBar.setProgress(progressBar.getMax());
        	return progressBar.getMax();
		} 

        int position = player.getCurrentPosition();
        int duration = player.getDuration();

        if (progressBar != null) {
            // A zero or negative duration leaves the primary bar unchanged, which also avoids
            // dividing by zero.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress( (int) pos);
            }
            int percent = player.getBufferPercent();
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (timeTotal != null)
            timeTotal.setText(stringForTime(duration));

        if (timeCurrent != null)
            timeCurrent.setText(stringForTime(position));

        return position;
    }

    /**
     * Splits the value as whole seconds. For example, 3725 gives 1 hour, 2 minutes and 5 seconds,
     * shown as "1:02:05", and 125 gives "02:05". It needs formatter and formatBuilder, which
     * bindViews creates.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The formatter appends to formatBuilder, so the builder is cleared before each call to
        // keep results from piling up.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public boolean isPlaying() {
    	if (player == null) 
    		return false;
        return player.isPlaying();
    }
    
    /**
     * The result comes from player.isStopped, and false when there is no player.
     */
    public boolean isRecording() {
    	if (player == null) 
    		return false;
        return player.isStopped();
    }
    
    /**
     * Inflates the layout without a parent, binds its controls and marks the panel as not shown;
     * setAnchorView adds the result as this view's child.
     */
    protected View makeControllerView() {
        controllerView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.media_controller, null);

        bindViews(controllerView);
        shown = false;
        
        return controllerView;
    }
    
    /**
     * Looks up each control by id and wires the ones the layout contains; any missing id leaves
     * that field null, and the other methods check for null. The pin state is loaded first from
     * the saved settings.
     */
    private void bindViews(View anchor) {

    	//pin (set up first)
        pinButton = (ImageButton) anchor.findViewById(R.id.mediacontroller_pin);
        if (pinButton != null) {
        	pinButton.requestFocus();
            pinButton.setOnClickListener(pinListener);
            
            pinned = XmlConfig.getInstance().getSettings().getPinnedMediaController();
        	if (pinned) {
    	    	pinButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_collapse));
        	} else {
        		pinButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));
        	}
        }

        volUpButton = (ImageButton) anchor.findViewById(R.id.mediacontroller_vol_up);
        if (volUpButton != null) {
        	volUpButton.requestFocus();
            volUpButton.setOnTouchListener(volUpTouchListener);
        }
        
        volDownButton = (ImageButton) anchor.findViewById(R.id.mediacontroller_vol_down);
        if (volDownButton != null) {
           	volDownButton.requestFocus();
            volDownButton.setOnTouchListener(volDownTouchListener);
        }
        
        volLabelText = context.getResources().getString(R.string.media_control_volume);
       
        //pause button
        pauseButton = (ImageButton) anchor.findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.requestFocus();
        	pauseButton.setOnClickListener(pauseListener);
        }

        fullscreenButton = (ImageButton) anchor.findViewById(R.id.fullscreen);
        if (fullscreenButton != null) {
        	fullscreenButton.requestFocus();
        	fullscreenButton.setOnClickListener(fullscreenListener);
        	// The fullscreen button always starts hidden.
        	fullscreenButton.setVisibility(View.GONE);
        }

        muteButton = (ImageButton) anchor.findViewById(R.id.mediacontroller_mute);
        if (muteButton != null) {
        	muteButton.requestFocus();
        	muteButton.setOnClickListener(muteListener);
        }
 
        speakersButton = (ImageButton) anchor.findViewById(R.id.mediacontroller_speakers);
        if (speakersButton != null) {
        	speakersButton.requestFocus();
	    	speakersButton.setOnClickListener(speakersListener);
        }
 
        ffwdButton = (ImageButton) anchor.findViewById(R.id.ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(ffwdListener);
            // Visibility here follows showSeekButtons only when minimalMode is false.
            if (!minimalMode)
                ffwdButton.setVisibility(showSeekButtons ? View.VISIBLE : View.GONE);
        }

        rewButton = (ImageButton) anchor.findViewById(R.id.rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(rewListener);
            if (!minimalMode)
                rewButton.setVisibility(showSeekButtons ? View.VISIBLE : View.GONE);
        }

        nextButton = (ImageButton) anchor.findViewById(R.id.next);
        // In minimal mode the skip buttons keep their layout visibility here; updateButtonStates
        // decides it later.
        if (nextButton != null && !minimalMode && !showSkip) {
            nextButton.setVisibility(View.GONE);
        }

        prevButton = (ImageButton) anchor.findViewById(R.id.prev);
        if (prevButton != null && !minimalMode && !showSkip) {
            prevButton.setVisibility(View.GONE);
        }

        recMonButton = (ImageButton) anchor.findViewById(R.id.recMon);
        if (recMonButton != null && !minimalMode && !showSkip) {
            recMonButton.setVisibility(View.GONE);
        }

        shuffleButton = (ImageButton) anchor.findViewById(R.id.shuffle);
        if (shuffleButton != null) {
        	shuffleButton.requestFocus();
	    	shuffleButton.setOnClickListener(shuffleListener);
        }

         repeatButton = (ImageButton) anchor.findViewById(R.id.repeat);
         if (repeatButton != null) {
         	repeatButton.requestFocus();
         	repeatButton.setOnClickListener(repeatListener);
         }
          
         progressBar = (SeekBar) anchor.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
        	progressBar.setOnSeekBarChangeListener(progressSeekListener);
            // The 0..1000 scale is what updateProgress and the seek listener assume when
            // converting to and from player time.
            progressBar.setMax(1000);
        }

        volumeBar = (SeekBar) anchor.findViewById(R.id.mediacontroller_volume);
        if (volumeBar != null) {
            if (volumeBar instanceof SeekBar) {
               	volumeBar.setOnSeekBarChangeListener(volumeSeekListener);
            }
            // Caps the volume range at 0..99 for adjustProgress, the slider and setBufferSize.
            volumeBar.setMax(99);
        }
        
        volLabel = (TextView)anchor.findViewById(R.id.vol_label);
        timeTotal = (TextView) anchor.findViewById(R.id.time);
        timeCurrent = (TextView) anchor.findViewById(R.id.time_current);
        progressLabel = (TextView)anchor.findViewById(R.id.progress_label);

        // Formatter and builder share one buffer that stringForTime clears before each use.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        volMsgLabel = (TextView)anchor.findViewById(R.id.vol_msg);
        
        setupNavButtons();

    }
    
   
    /**
     * The listener fields are set when the object is built, so these buttons are wired and enabled
     * here.
     */
    private void setupNavButtons() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            prevButton.setEnabled(prevListener != null);
        }

        if (recMonButton != null) {
        	recMonButton.setOnClickListener(recMonListener);
        	recMonButton.setEnabled(recMonListener != null);
        }
    }

    /**
     * With no player every key is consumed and does nothing. Only the first down event of a press
     * acts, so auto-repeat cannot toggle play and pause over and over. Volume keys fall through to
     * normal handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	if (player == null) {
            return true;
        }
    	
        int keyCode = event.getKeyCode();
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
            	togglePlayPause();
           		notifyControlViewUpdate(true);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !player.isPlaying()) {
                player.start();
                updatePlayPauseIcon();
                notifyControlViewUpdate(true);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && player.isPlaying()) {
                player.pause();
                updatePlayPauseIcon();
                notifyControlViewUpdate(true);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
        		|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
        		|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // volume keys get the default handling
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu close the panel on the first press; hide can still refuse during a
            // drag.
            if (uniqueDown) {
            	hide();
            }
            return true;
        } else {

        	// Any other key brings the panel forward and is then dispatched normally.
        	notifyControlViewUpdate(true);
            return super.dispatchKeyEvent(event);
        }
    }
	
    @Override
    public void onFinishInflate() {
        // Binds only when the controller view was already inflated; the attribute constructor
        // leaves it null.
        if (controllerView != null) {
        	bindViews(controllerView);
        }
    }

    /**
     * Applies the flag to each control, then lets updateButtonStates hide and disable the ones the
     * player reports as unavailable. super.setEnabled runs last, so isEnabled() read inside
     * updateButtonStates still returns the flag from before this call.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (ffwdButton != null) {
            ffwdButton.setEnabled(enabled);
        }
        if (rewButton != null) {
            rewButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (prevButton != null) {
            prevButton.setEnabled(enabled && prevListener != null);
        }
        if (recMonButton != null) {
        	recMonButton.setEnabled(enabled && recMonListener != null);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }

        updateButtonStates();
        super.setEnabled(enabled);
    }

    /**
     * Attaches this view to the anchor at most once, full width and at the bottom. The icon,
     * volume, tint and progress refreshes run on every call, even when the view was already shown
     * or there is no anchor.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void show() {
        if (!shown && anchorView != null) {
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            updateButtonStates();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT, 
			        ViewGroup.LayoutParams.WRAP_CONTENT, 
			        Gravity.BOTTOM);
            
            // If the view already has a parent it is not added again and shown stays false.
            if (getParent() == null) {
                setFitsSystemWindows(true);
                
                if (player != null) {
                    player.isEnded();
                }
            	           	
                anchorView.addView(this, params);
                shown = true;
            } else {
                Log.e(TAG, "Oops view has got unstuck!!");
            }
        }
        updatePlayPauseIcon();
        updateFullscreenIcon();
        updateVolumeUi();
        updateRecMonIcon();
        updateTints();

        // cause the progress bar to be updated even if not playing
        updateProgress();
    }

	/**
	 * Returns false without a change when there is no anchor, or while the volume or progress bar
	 * is being dragged. Removing a view that is not in the anchor is logged and still counts as
	 * hidden.
	 */
	public boolean hide() {
		if (anchorView == null) {
			return false;
		}
		if (volumeChanging || progressDragging)
			return false;
		
		try {
			Log.v(TAG, "Remove media controls view");
			anchorView.removeView(this);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		shown = false;
		
		return true;
	}
    
	//update the play/pause (or record) icon
    public void updatePlayPauseIcon() { 
       // While recording, the record icon reflects isStopped; otherwise the play/pause icon
       // reflects isPlaying.
       if (controllerView == null || pauseButton == null || player == null) {
            return;
       }
       if (player.isRecording()) {
    	   if (player.isStopped()) { 
       		  pauseButton.setImageResource(R.drawable.record_stop);
       	} else {
       		  pauseButton.setImageResource(R.drawable.record);
       	}
       } else if (player.isPlaying()) {
       	  pauseButton.setImageResource(R.drawable.ic_media_pause);
       } else {
       	  pauseButton.setImageResource(R.drawable.ic_media_play);
       }
    }
    
    //update the fullscreen icon
    public void updateFullscreenIcon() { 
     if (controllerView == null) {
         return;
      }
      if (fullscreenButton != null && player != null) {
      		if (player.isFullScreen()) {
				fullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_shrink);
    		} else {
     			fullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_stretch);
    		}
        }
    }
 
    //update the rec-mon icon
    public void updateRecMonIcon() {
        // When rec-mon is unavailable the icon is left as it was; otherwise isMuted picks the on
        // or off image.
        if (controllerView == null) {
        	return;
        }
     
        if (recMonButton != null && player != null) {
        	if (!player.isRecMonAvailable()) {
				return;   
        	} else {
           	  if (player.isMuted()) {
                 	 recMonButton.setImageResource(R.drawable.rec_mon_on);
           	  } else {
    		          	 recMonButton.setImageResource(R.drawable.rec_mon_off);
            	}
       	  } 	
        }
    }   

    //update the volume controls
    private void updateVolumeUi() {
    	// Only volLabel is checked; muteButton, volumeBar and volMsgLabel are used without a null
    	// check, so the layout must contain them.
    	if (controllerView == null || volLabel == null || player == null) {
            return;
    	}
		XmlConfig config = XmlConfig.getInstance();
		int level = config.getSettings().getVolume();

		
		if (player != null) {
			// When isPaused is true the volume controls are replaced by a message, and the bar is
			// set to the level saved in the settings.
			if (player.isPaused()) {
				muteButton.setVisibility(View.INVISIBLE);
				volumeBar.setVisibility(View.GONE);
				volLabel.setVisibility(View.INVISIBLE);
				volMsgLabel.setVisibility(View.VISIBLE);
				volMsgLabel.setText(context.getResources().getString(R.string.media_control_audioHdmi));
			} else { 
				volMsgLabel.setVisibility(View.GONE);
				muteButton.setVisibility(View.VISIBLE);
				volumeBar.setVisibility(View.VISIBLE);
				volLabel.setVisibility(View.VISIBLE);

				// Otherwise the bar level comes from getPlaybackIndex, and the label shows the
				// mute or volume text followed by that number.
				level = player.getPlaybackIndex();
				if (player.isVolumeMuted()) {
					String muteString = context.getResources().getString(R.string.media_control_mute);
					volLabel.setText(muteString + level);
					muteButton.setImageResource(R.drawable.ic_action_volume_muted);
				} else {
					String volString = context.getResources().getString(R.string.media_control_volume);
					volLabel.setText(volString + " " + level);
					muteButton.setImageResource(R.drawable.ic_action_volume_on);
				}
			}
		}
		volumeBar.setProgress(level);
    }

    //update repeat icon
   private void updateRepeatTint() {
      // Changes nothing unless repeat is enabled; then a null filter clears the tint when
      // isLoading is false.
      if (controllerView == null || repeatButton == null) {
            return;
      }
      if (player != null && player.isRepeatEnabled()) {
      	LightingColorFilter filter = null;
      	if (player.isLoading()) {
     		// The same color is used to multiply and to add, giving the button the selected
     		// foreground tint.
     		filter = new LightingColorFilter(
     		    context.getResources().getColor(R.color.selected_foreground), 
     		    context.getResources().getColor(R.color.selected_foreground));
      	}
      	repeatButton.setColorFilter(filter);
      }
   }
   
    //update shuffle icon
    private void updateShuffleTint() {
        // Same pattern as updateRepeatTint, keyed on isShuffleEnabled and isTrackChanging.
        if (controllerView == null || shuffleButton == null) {
              return;
        }
		if (player != null && player.isShuffleEnabled()) {
	        LightingColorFilter filter = null;
	      	if (player.isTrackChanging()) {
	     		filter = new LightingColorFilter(
	     		    context.getResources().getColor(R.color.selected_foreground), 
	     		    context.getResources().getColor(R.color.selected_foreground));
	      	}
	        shuffleButton.setColorFilter(filter);
		}
    }
      
    public void updateTints() {
    	updateShuffleTint();
    	updateRepeatTint();
    }
    
    /**
     * Registers this view as the player's listener and refreshes all icons. A null player is
     * accepted; the refreshes then return early, but a player set earlier is not unregistered.
     */
    public void setMediaController(PlayerControls player) {
        this.player = player;
        if (player != null) {
        	player.setMediaControlListener(this);
        }

        updatePlayPauseIcon();
        updateFullscreenIcon();
        updateVolumeUi();
        updateRecMonIcon();
        updateTints();
    }

    /**
     * A null anchor drops the inflated content. Otherwise a new controller view replaces any old
     * one, which also resets shown to false through makeControllerView.
     */
    public void setAnchorView(ViewGroup view) {
        anchorView = view;
        if (anchorView == null) 
        	removeAllViews();
        else {
            FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            removeAllViews();
            addView(makeControllerView(), parent);
        }
    }

        /**
         * Mirrors the saved pin setting once bindViews has loaded it.
         */
        public boolean getMediaControlPinState() {
            return pinned;
        }

        /**
         * Needs setAnchorView to have inflated the controller view first.
         */
        public void getControllerLocationInWindow(int[] location) {
           controllerView.getLocationInWindow(location);
        }

        /**
         * Needs setAnchorView to have inflated the controller view first.
         */
        public int getViewLeft() {
            return controllerView.getLeft();
        }

        public boolean isShowing() {
           return shown;
        }

        //refresh play, rec-mon and tint state on the anchor's thread
        @Override
        public void onUpdate() {
            // The work is posted to the anchor so views are touched on its thread; with no anchor
            // the update is dropped.
            if (anchorView != null) {
                anchorView.post(new Runnable() {
                    public void run() {
                        updatePlayPauseIcon();
                        updateRecMonIcon();
                        updateTints();
                    }
                });
            }
        }


        //refresh the speakers button and the volume controls
        @Override
        public void onSourceAttached() {
            // Refreshes the speakers button the same way as updateButtonStates, then the volume
            // controls, on the anchor's thread.
            if (anchorView != null) {
                anchorView.post(new Runnable() {
                    public void run() {
                        if (speakersButton != null && player != null) {
                            if (!player.isAudioRouteAvailable()) {
                                speakersButton.setVisibility(View.GONE);
                           } else{
                                speakersButton.setVisibility(View.VISIBLE);
                        }
                        }
                        updateVolumeUi();
                    }
                });
            }
        }

        //refresh the progress bar
        @Override
        public void onSourceDetached() {
            // Posts updateProgress onto the anchor, which resets the bar to zero when the bar is
            // disabled or there is no player.
            if (anchorView != null) {
                anchorView.post(new Runnable() {
                    public void run() {
                        updateProgress();
                    }
                });
            }
        }

        /**
         * Only one listener is held; setting a new one replaces the old, and null turns
         * notifications off.
         */
        public void setOnControlViewUpdateListener(ControlViewUpdateListener listener) {
            controlViewListener = listener;
        }

        /**
         * The pop argument is true for every caller except the unpin action in pinListener.
         */
        public static interface ControlViewUpdateListener {
        	public void onControlViewUpdate(boolean pop);
        }

        /**
         * Reports the event as a request to bring the panel forward but returns false, leaving the
         * event unconsumed.
         */
        @Override
        public boolean onTrackballEvent(MotionEvent ev) {
    		notifyControlViewUpdate(true);
        	return false;
        }

        /**
         * Consumes every touch on the panel so it does not reach views behind it, and notifies the
         * listener each time.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
    		notifyControlViewUpdate(true);
    		return true;
    	}
}
