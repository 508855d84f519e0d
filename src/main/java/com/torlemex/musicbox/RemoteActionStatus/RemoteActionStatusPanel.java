/*
 * Shows the progress of one remote action in a panel built from views under a parent view, and
 * sends cancel and overwrite answers back to a media server. The caller passes lists of actions
 * and responses to updateActions. It picks the first action that passes the class filter and the
 * source filter, then hands that action's response to updateResponse. updateResponse posts a
 * StatusUpdater to the activity's UI thread, which either hides the container or shows it and
 * refreshes the progress views. Button clicks go through a proxy that is either set directly or
 * resolved lazily from the control point's server.
 */
package com.torlemex.musicbox.RemoteActionStatus;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteActionStatusPanel {
	private static final String LOG_TAG= "RmtActionSingleStatus";
	
	private  Activity activity;

	private LinearLayout container;
	private RemoteActionAdapter.ViewHolder views;
	/**
	 * An action's runtime class must equal one of these exactly, since getClass is compared and
	 * subclasses do not match; an empty list lets every class through.
	 */
	private ArrayList<Class> actionClassFilter= new ArrayList<Class>();
	/**
	 * Only actions from this source are shown, unless it is ANY, which the constructor sets.
	 */
	private RemoteAction.ActionSrc actionSource;
	/**
	 * While null, resolveProxy uses the control point's selected server instead of looking one up
	 * by UDN.
	 */
	private String targetUdn= null;
	/**
	 * Cached after the first successful lookup in the click listener; setProxy replaces it at any
	 * time.
	 */
	private MediaRemoteActionProxy targetProxy= null;
	
	/**
	 * The action on display; StatusUpdater takes a snapshot of it when it is built.
	 */
	private RemoteAction currentAction;
	
	private View.OnClickListener buttonClickListener= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The proxy is looked up on the first click, not at construction, so a server found
			// later can still be used; a failed lookup is retried on the next click.
			if (targetProxy == null) {
				targetProxy= resolveProxy();
			}
			if (targetProxy == null) {
				// No server with remote-action support, so the click is dropped.
				return;
			}
			if (v.getId() == R.id.remoteAction_cancel) {
				// do cancel
				if (currentAction != null) {
					// The cancel is addressed by action id; with no current action the click does
					// nothing.
					targetProxy.cancelRemoteAction(currentAction.getId());
				}
				
			} else if (v.getId() == R.id.remoteAction_owYes 
					|| v.getId() == R.id.remoteAction_owNo) {
				// do overwrite
				boolean doOverwrite= 
					(v.getId() == R.id.remoteAction_owYes);
				if (currentAction != null) {
					// Yes and No share this path; the answer carries which of the two was pressed
					// and the current state of the all checkbox.
					OverwriteRemoteAnswer ans= new OverwriteRemoteAnswer(
							currentAction.getId(), 
							doOverwrite, 
							views.allCheckBox.isChecked());
					targetProxy.interact(ans);
				}						
			}
		}
		
	};

	/**
	 * actionClass may be null, which leaves the filter empty. The parent must hold every
	 * remoteAction view and the container, because the listener and visibility calls below
	 * dereference them.
	 */
	public RemoteActionStatusPanel(View parent, Class actionClass, Activity activitySource, int containerId) {
		super();
		
		if (actionClass != null) 
			addActionClassFilter(actionClass);
		this.activity= activitySource;
		this.actionSource= RemoteAction.ActionSrc.ANY;
		
		this.views= new RemoteActionAdapter.ViewHolder();
		container= (LinearLayout)parent.findViewById(containerId);
		views.titleView= (TextView)parent.findViewById(R.id.remoteAction_title);
		views.textView= (TextView)parent.findViewById(R.id.remoteAction_text);
		views.cancelButton= (Button)parent.findViewById(R.id.remoteAction_cancel);
		views.progressBar= (ProgressBar)parent.findViewById(R.id.remoteAction_progress);
		views.progLeftView= (TextView)parent.findViewById(R.id.remoteAction_progLeft);
		views.progRightView= (TextView)parent.findViewById(R.id.remoteAction_progRight);
		views.overwriteLayout= (LinearLayout)parent.findViewById(R.id.remoteAction_overwrite);
		views.yesButton= (Button)parent.findViewById(R.id.remoteAction_owYes);
		views.noButton= (Button)parent.findViewById(R.id.remoteAction_owNo);
		views.allCheckBox= (CheckBox)parent.findViewById(R.id.remoteAction_owAll);
		
		views.cancelButton.setOnClickListener(buttonClickListener);
		views.yesButton.setOnClickListener(buttonClickListener);
		views.noButton.setOnClickListener(buttonClickListener);
		
		// The panel and the overwrite row start hidden; StatusUpdater shows the container once an
		// action appears.
		views.overwriteLayout.setVisibility(View.GONE);
		container.setVisibility(View.GONE);
		
		// lets the container take the focus when it is shown
		container.setFocusable(true);
		container.setFocusableInTouchMode(true);
	}
	
	/**
	 * Returns null when there is no control point or no matching server, or when the server
	 * reports a remote-action version of 0 or less.
	 */
	private MediaRemoteActionProxy resolveProxy() {
		UpnpControlPoint cp= OpenHomeStack.peekInstance().getControlPoint();
		if (cp != null) {
			ServerDevice sd;
			if (targetUdn != null) {
				sd= cp.getServer(targetUdn);
			} else {
				sd= cp.getSelectedServer();
			}
			
			if (sd != null && sd.getRemoteActionVersion() > 0) {
				return sd.getRemoteActionProxy();
			}
		}
		return null;
	}
	
	public void addActionClassFilter(Class actionClass) {
		// Adding the same class twice keeps one entry.
		if (!actionClassFilter.contains(actionClass)) 
			actionClassFilter.add(actionClass);
	}
	
	public void updateActions(List<RemoteAction> actions, List<RemoteResponse> responses) {
		
        // A null list leaves the current action and the panel untouched. responses is not checked,
        // so it must be non-null whenever a qualifying action is found.
        if (actions == null) return;
        
        RemoteAction newAction= null;

        for (RemoteAction cur: actions) {
            
            // skip any we have been ignoring
            if (!actionClassFilter.isEmpty()) {
            	if (!actionClassFilter.contains(cur.getClass())) {
            		continue;
            	}
            }
            if (actionSource != RemoteAction.ActionSrc.ANY) {
            	if (actionSource != cur.getActionSrc()) 
            		continue;
            }
            
            // use this one!
            newAction= cur;
            // Only the first qualifying action in list order is shown; any later ones wait until
            // it leaves the list.
            break;
        }
        
        // Avoids posting to the UI thread when the panel is already hidden and there is still
        // nothing to show.
        if (currentAction == null && newAction == null) {
            // nothing shown and nothing to show; do nothing
            return;
        }
        currentAction= newAction;
        
        // status changed since last update
        if (newAction == null) {
        	// The action is gone; a null response makes updateResponse post a StatusUpdater that
        	// hides the container.
        	updateResponse(null);
        } else {
            // If no response carries the action's id, nothing is posted, and the panel keeps its
            // old display until a matching response arrives.
            for (RemoteResponse response: responses) {
                if (response.getId().equals(currentAction.getId())) {
                	updateResponse(response);
                    break;
                }
            }
        }
	}
    
    /**
     * Also called directly with single responses. Responses for other ids are dropped without a
     * log entry, a matching id that is not a ProgressResponse is only logged, and nothing is
     * posted without an activity.
     */
    public void updateResponse(RemoteResponse resp) {
        if (resp == null) {
            // A null response hides the panel only when there really is no current action; with an
            // action present it is ignored.
            if (currentAction == null && activity != null) {
            	activity.runOnUiThread(new StatusUpdater(null));
            }
        } else {
            if (currentAction != null && (resp.getId().equals(currentAction.getId()))) {
                
                // got response for current action
                if (resp instanceof ProgressResponse) {
                	if (activity != null) {
                		activity.runOnUiThread(new StatusUpdater((ProgressResponse) resp));
                	}
                    
                } else {
                    Log.e(LOG_TAG, "updateResponse: id's match (" + resp.getId() + "), but not a ProgressResponse");
                }
            }
        }
    }
	
	
    /**
     * Copies currentAction when it is built, so a later change does not affect an update that is
     * already posted.
     */
    private class StatusUpdater implements Runnable {

        private ProgressResponse response;
       
        private RemoteAction action;

        public StatusUpdater(ProgressResponse response) {
            this.response= response;
            this.action= currentAction;
        }
        @Override
        public void run() {
                        	
        	if (action == null) {
        		container.setVisibility(View.GONE);
        		return;
        	}

        	// Focus is requested only on the change from GONE to VISIBLE, so repeated progress
        	// updates do not pull focus each time.
        	boolean makeVisible= (container.getVisibility() == View.GONE);
        	container.setVisibility(View.VISIBLE);
        	if (makeVisible) container.requestFocus();
        	
        	// no response yet: only the container is shown
            if (response == null) return;
            	                
            RemoteActionItem item= new RemoteActionItem(action);
            item.setResponse(response);
            views.item= item;
            // The all checkbox is cleared only while the overwrite row is still hidden, so the
            // user's choice survives repeated OVERWRITE updates.
            if (response.getStatus() == RemoteResponse.RemoteStatus.OVERWRITE 
            	&& views.overwriteLayout.getVisibility() == View.GONE) {
            	// overwrite was not showing, initialize
            	views.allCheckBox.setChecked(false);
            }
            // Hands the holder, with its new item and the checkbox state, to the same static
            // helper the adapter class provides.
            RemoteActionAdapter.updateProgress(
            	MusicBoxApplication.getAppContext(), views, views.allCheckBox.isChecked());
        }
        
    }

	public void setActionSource(RemoteAction.ActionSrc actionSource) {
		this.actionSource = actionSource;
	}

	public void setProxy(MediaRemoteActionProxy proxy) {
		targetProxy= proxy;
	}
	
	public void setTargetUdn(String udn) {
		targetUdn= udn;
	}

}
