package com.torlemex.musicbox.providers;

import android.util.Log;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderTorlemexComRendererAction1;

/**
 * Renderer Action provides user interface control for rendering actions from external services.
 */
public class RendererActionProvider extends DvProviderTorlemexComRendererAction1 implements com.torlemex.musicbox.remoteactions.RemoteActionManager.RemoteChanged, MediaListener{
	
	private final String tag = "PrvRendererAction";


	/**
	 * Published as Notifications and used only as a change signal. It is 0 at construction and
	 * pre-incremented on each completion, so the first publish is 1. Being an int, it wraps to
	 * negative after 2147483647 increments.
	 */
	private int notificationCount;
	
	/**
	 * Default constructor for RendererAction provider. 
	 * @param aDevice Device that will deal with the service provided
	 */
	public RendererActionProvider(DvDevice aDevice) {
		super(aDevice);
		Log.i(tag,"Creating PrvRendererAction");
	
		notificationCount = 0;
		
		enableActionGetSupportedActions();
		enableActionAddRemoteAction();
		enableActionInteract();
		enableActionCancelRemoteAction();
		enableActionCleanFinishedActions();
		enableActionGetActionList();
		enableActionGetInteraction();
		enableActionGetProgress();
		enableActionGetProgressList();
		
		// Enable the properties first, then seed them from RemoteActionManager, so subscribers see
		// its current actions, interactions and progress rather than empty values.
		enablePropertyActions();
		enablePropertyInteraction();
		enablePropertyProgress();
		enablePropertyNotifications();
		
		setPropertyActions(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().getPropertyActions());		
		setPropertyInteraction(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().getPropertyInteractions());	
		setPropertyProgress(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().getPropertyProgress());
		setPropertyNotifications(notificationCount);
		
		// Subscribe only after every property is enabled and set, since the callbacks write them.
		// RemoteActionProvider registers with the same getInstance() and handles the same calls.
		com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().addRemoteListener(this);
	}
	
	/**
	 * Add a full openHome command in json format.
	 * 
	 * @param aInvocation Invocation object containing input and output arguments that can be got / set
	 * @param aRemoteActionRequest Json request for the desired command
	 * @return string return value if action fails
	 */
	@Override
	protected String addRemoteAction(IDvInvocation aInvocation, String aRemoteActionRequest){
		Log.i(tag,"addRemoteAction");
		// Whatever string the manager returns is passed back as the action's result.
		return(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().addRemoteAction(aRemoteActionRequest));
	}

	/**
	 * Removes the action from the actions queue.
	 * 
	 * @param aInvocation Invocation object containing input and output arguments that can be got / set
	 * @param aActionId ID of the action to cancel
	 */
	@Override
	protected void cancelRemoteAction(IDvInvocation aInvocation, String aActionId) {
		Log.i(tag,"cancelRemoteAction");
		com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().cancelRemoteAction(aActionId);
	}

	/**
	 * Cleans last tasks progress.
	 * 
	 * @param aInvocation Invocation object containing input and output arguments that can be got / set
	 */
	@Override
	protected void cleanFinishedActions(IDvInvocation aInvocation) {
		Log.i(tag,"cleanFinishedActions");
		com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().cleanFinishedProgress();
	}
	
	/**
	 * Unregister action callback listeners
	 */
	@Override
	public void dispose() {		
		// Remove the listener first so no callback reaches the provider after super.dispose().
		com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().removeRemoteListener(this);
		super.dispose();
	}
	
	/**
	 * Returns the list of completed actions.
	 * 
	 * @param aInvocation Invocation object containing input and output arguments that can be got / set
	 * @return Actions:1 Json format action response
	 */
	@Override
	protected String getActionList(IDvInvocation aInvocation) {
		Log.i(tag,"getActionList");
		// Returns the manager's current value rather than this provider's Actions property.
		return(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().getPropertyActions());
	}
	
	/**
	 * Returns the list of on going actions.
	 * 
	 * @param aInvocation Invocation object containing input and output arguments that can be got / set
	 * @return Actions:1 Json format list of actions progress
	 */
	@Override
	protected String getProgressList(IDvInvocation aInvocation) {
		Log.i(tag,"getProgressList");
		return(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().getPropertyProgress());
	}


	/**
	 * Handles actions from other services which need interaction with user
	 * 
	 * @param aInvocation Invocation object containing input and output arguments that can be got / set
	 * @param aResponse Complete interaction response
	 */
	@Override
	protected void interact(IDvInvocation aInvocation, String aResponse) {
		Log.i(tag,"interact");
		com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().interactionResponse(aResponse);
	}


	/**
	 * This method is called on RendererAction completion
	 * 
	 * @param aActionResponse Json response from the completed remote action
	 */
	@Override
	public void onActionsChanged(String aActionResponse) {
		Log.i(tag, "onActionsChanged: "+aActionResponse);
		setPropertyActions(aActionResponse);
	}

	/**
	 * This method is called on RendererAction Interactions
	 * 
	 * @param aInteractionRequest Json request for interaction with the user
	 */
	@Override
	public void onInteractionChanged(String aInteractionRequest) {
		Log.i(tag, "onInteractionChanged: "+aInteractionRequest);
		setPropertyInteraction(aInteractionRequest);		
	}

	/**
	 * Getter for RendererAction service name
	 * 
	 * @return name of the service 
	 */
	@Override
	public String getName() {
		return "RendererAction";
	}
	
	/**
	 * This method is called when any action has completed. 
	 * Listen to any changes here
	 */
	@Override
	public void onNotificationChanged(){
		// Update value if you want to keep listen to remote interactions
		setPropertyNotifications(++notificationCount);
	}

	/**
	 * This method is called when any action has progress update. 
	 * Listen to the progress here
	 * 
	 * @param aProgress The progress actions listed in Json format
	 */
	@Override
	public void onProgressChanged(String aProgress) {
		setPropertyProgress(aProgress);
	}

	/**
	 * Get string array with supported actions
	 * 
	 * @return Json formated list of supported actions.
	 */
	@Override
	protected String getSupportedActions(IDvInvocation aInvocation) {
		Log.i(tag,"getSupportedActions");
		return(com.torlemex.musicbox.remoteactions.RemoteActionManager.getInstance().getSupportedActions());
	}
}
