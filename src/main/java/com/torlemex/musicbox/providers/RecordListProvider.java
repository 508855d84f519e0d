package com.torlemex.musicbox.providers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.PlayerStateEvent;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderTorlemexComRecordlist1;

/**
 * Recordlist service has the following state variables:<ul>
 * <li><b>Id</b>: Value; <audio clip id>; Mandatory;</li>
 * <li><b>ProtocolInfo</b>: Value; <protocol info elements in mime type>; Mandatory;</li>
 * <li><b>TracksMax</b>: Value; <Maximum number of tracks>, Mandatory.</li>
 * </ul> 
 */
public class RecordListProvider extends DvProviderTorlemexComRecordlist1 implements Observer, MediaListener {
	private static final String logTag = "PrvRecordList";

	/**
	 * Shared record list fetched in the constructor. It feeds the id array, track reads and
	 * TracksMax, and dispose() sets it to null, so no handler that reads it may run after that.
	 */
	private com.torlemex.musicbox.playlist.RecordList playlist = null;

	/**
	 * Default constructor for RecordList provider.
	 * 
	 * @param aDevice
	 *            Device that will deal with the service provided
	 */
	public RecordListProvider(DvDevice aDevice) {
		super(aDevice);
		Log.i(logTag, "Creating CustomRecordList");
		// Each property is enabled before any set call on it below. Keep that order when adding a
		// property.
		super.enablePropertyLevels();
		super.enablePropertyTransportState();
		super.enablePropertyId();
		super.enablePropertyTracksMax();
		super.enablePropertyProtocolInfo();
		super.enablePropertyIdArray();
		enablePropertyRecordMonitor();		
		enablePropertyAnalogPath();
		enablePropertyProgress();
		// TracksMax is read from this list once, here, and is never published again afterwards.
		playlist = com.torlemex.musicbox.playlist.RecordList.getInstance(true);
		
		// Start with Id 0 and an empty id array, then fill it from the tracks already in the list.
		// It is rebuilt again on EVENTPLAYLISTCHANGED.
		byte[] idArray = new byte[0];
		super.setPropertyId(0);
		super.setPropertyProtocolInfo(com.torlemex.musicbox.openhome.OpenHomeService.getInstance().getProtocolInfo());
		super.setPropertyTracksMax(playlist.getMaxSize());
		super.setPropertyTransportState("Stopped");
		super.setPropertyIdArray(idArray);
		updateIdArray();
		super.setPropertyLevels("");
		super.setPropertyProgress("");
		
		// AnalogPath and RecordMonitor always start opposite: with module 0 fitted the path is on
		// and the monitor off, otherwise the reverse.
		if(com.torlemex.musicbox.ModuleConfig.getInstance().isModuleFitted(0)){
			setPropertyAnalogPath(true);
			setPropertyRecordMonitor(false);
		} else {
			setPropertyAnalogPath(false);
			setPropertyRecordMonitor(true);
		}
		
		

		enableActionPlay();
		enableActionRecord();
		enableActionStop();
		enableActionTransportState();
		enableActionId();
		enableActionRead();
		enableActionReadList();
		enableActionReadAlternativeList();
		enableActionUpdateTrack();
		enableActionDeleteId();
		enableActionDeleteAll();
		enableActionTracksMax();
		enableActionIdArray();
		enableActionIdArrayChanged();
		enableActionProtocolInfo();
		enableActionLookupMetadata();
		enableActionGetRecordMonitor();
		enableActionSetRecordMonitor();
		enableActionGetLevels();
		enableActionClearLevels();
		enableActionRecordAction();
		enableActionAnalogPath();
		
		// Subscribe last, because update() writes properties that must already be enabled and set.
		playlist.addObserver(this);
	}

	/**
	 * Rebuilds IdArray as 4 big-endian bytes per clip, in list order. Example: ids 1 and 258 give
	 * 00 00 00 01 00 00 01 02. An empty list publishes an empty array. If conversion fails, the
	 * previous array stays published.
	 */
	private void updateIdArray() {
		
		CopyOnWriteArrayList<com.torlemex.musicbox.channel.InputChannel> clips = playlist.getTracks();
		
		int arraySize = clips.size()*4;
		StringBuilder sb = new StringBuilder();
        byte[] newIdArray = new byte[arraySize];
        for (com.torlemex.musicbox.channel.InputChannel clip : clips) {
        	String binaryId="";
			// A negative id already yields 32 two's-complement digits, so it still takes exactly 4
			// bytes. A clip whose id throws here is left out, and later ids move up.
			try {        		
				// string of length 32
				binaryId = padLeft(Integer.toBinaryString(clip.getId()),32,'0');
				sb.append(binaryId);
			} catch (Exception e) {
				Log.e(logTag, e.toString());
			}
        }
        
		
		int newLength = sb.length()/8;
        newIdArray = new byte[newLength];
        
		try {
			// Each 8-digit group parses to 0..255. The byte cast keeps the bits, so 255 is stored
			// as -1.
			for(int i = 0; i<newLength;i++){
				// string of length 8
				newIdArray[i] = (byte) Integer.valueOf(Integer.parseInt(sb.substring(i*8, (i*8)+8), 2)).intValue();
			}
			
	        super.setPropertyIdArray(newIdArray);
	        

		} catch (Exception e) {
			Log.e(logTag, "Error Writing Bytes: " + sb.toString(), e);
		}

	}

	/**
	 * Builds the ReadList reply. Ids are matched as decimal strings split on single spaces, so
	 * "07" does not match 7. Output follows playlist order, not request order. Duplicates appear
	 * once and unknown ids are dropped.
	 */
	private String buildTrackList(String aList) {
        String[] ids = aList.split(" ");
        HashMap<String,String> clipIndex = new HashMap<String,String>();
        for(String id : ids){
        	clipIndex.put(id, id);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("<TrackList>");
        CopyOnWriteArrayList<com.torlemex.musicbox.channel.InputChannel> clips = playlist.getTracks();
        for (com.torlemex.musicbox.channel.InputChannel clip : clips) {
        	if(clipIndex.containsKey(""+clip.getId())){
        		sb.append(clip.toXml());		
        	}
        	
        }
        sb.append("</TrackList>");
		return sb.toString();
	}
	
	private String padLeft(String s, int n, char c) {
        StringBuilder sb = new StringBuilder();
		// When s already has n or more characters, the loop does not run and s is returned whole,
		// never truncated.
		for(int i = n - s.length(); i>0;i--){
			sb.append(c);
		}
		
        return sb.append(s).toString();
    }
	
	private void updatePlayingTrack(int aTrack) {
		Log.i(logTag, "playingTrack: " + aTrack);
		super.setPropertyId(aTrack);
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 */
	@Override
	protected void clearLevels(IDvInvocation aInvocation) {
		// startService only queues the intent, so this action returns before RecorderService acts
		// and reports no outcome.
		Context context = MusicBoxApplication.getAppContext();			
		Intent startIntent = new Intent(context,
				RecorderService.class);
		startIntent
				.setAction("com.torlemex.musicbox.recorder.action.CLEAR_CLIP");
		context.startService(startIntent);
		
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 */
	@Override
	protected void deleteAll(IDvInvocation aInvocation) {
		Log.i(logTag, "DeleteAll" + TimeUtils.describeInvocation(aInvocation));
		playlist.deleteAll();
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @param aValue
	 *            ui4 value, passed as an argument to the action
	 */
	@Override
	protected void deleteId(IDvInvocation aInvocation, long aValue) {
		Log.i(logTag, "DeleteId: " + aValue + TimeUtils.describeInvocation(aInvocation));
		playlist.deleteById(aValue);
	}

	/**
	 * Unsubscribe before disposing the list so no update() runs during teardown. super.dispose()
	 * comes last.
	 */
	@Override
	public void dispose() {
		playlist.deleteObserver(this);
		playlist.dispose();
		playlist = null;
		super.dispose();
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return ui4 return value, passed as a return argument from the action
	 */
	@Override
	protected long id(IDvInvocation aInvocation) {
		Log.i(logTag, "GetId" + TimeUtils.describeInvocation(aInvocation));
		return (getPropertyId());
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return IdArray return value, passed as a return argument from the action
	 */
	@Override
	protected IdArray idArray(IDvInvocation aInvocation) {
		Log.i(logTag, "GetIdArray" + TimeUtils.describeInvocation(aInvocation));
		byte[] lIdArray = getPropertyIdArray();
		return (new IdArray(0, lIdArray));
	}

	@Override
	protected void lookupMetadata(IDvInvocation invocation) {
		Log.i(logTag, "lookupMetadata" + TimeUtils.describeInvocation(invocation));
		Context context = MusicBoxApplication.getAppContext();			
		Intent startIntent = new Intent(context,
				RecorderService.class);
		startIntent
				.setAction("com.torlemex.musicbox.recorder.action.IXDAVAN");
		context.startService(startIntent);
		
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 */
	@Override
	protected void play(IDvInvocation aInvocation) {
		Log.i(logTag, "Play" + TimeUtils.describeInvocation(aInvocation));
		Context context = MusicBoxApplication.getAppContext();			
		Intent startIntent = new Intent(context,
				RecorderService.class);
		startIntent
				.setAction("com.torlemex.musicbox.recorder.action.RECORD");
		// play() and record() send the same RECORD action and differ only in flags, 0 here and 1
		// in record().
		startIntent.setFlags(0);
		context.startService(startIntent);
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return string return value, passed as a return argument from the action
	 */
	@Override
	protected String protocolInfo(IDvInvocation aInvocation) {
		String lString = getPropertyProtocolInfo();
		Log.i(logTag, "GetProtocolInfo: \r\n" + lString + TimeUtils.describeInvocation(aInvocation));
		return (lString);
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @param aId
	 *            i4 value, passed as an argument to the action
	 * @return Read return value, passed as a return argument from the action
	 */
	@Override
	protected Read read(IDvInvocation aInvocation, long aId) {
		Log.i(logTag, "Read Index: " + aId + TimeUtils.describeInvocation(aInvocation));
		// aId is a long compared with an int clip id, so ids outside int range never match.
		// Unknown ids and errors both return empty uri and metadata.
		try {
			CopyOnWriteArrayList<com.torlemex.musicbox.channel.InputChannel> clips = playlist.getTracks();
			for (com.torlemex.musicbox.channel.InputChannel clip : clips) {
				if(clip.getId() == aId){
					return (new Read(clip.getUri(), clip.getMetadata()));
				}				
			}
		} catch (Exception e) {
			Log.e(logTag, "Error read Index: " + aId, e);
		}
		return (new Read("", ""));
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @param aIdList
	 *            String value, passed as an argument to the action
	 * @return string return value, passed as a return argument from the action
	 */
	@Override
	protected String readList(IDvInvocation aInvocation, String aIdList) {
		Log.i(logTag, "ReadList: " + aIdList + TimeUtils.describeInvocation(aInvocation));
		return(buildTrackList(aIdList));
	}

	@Override
	protected void record(IDvInvocation invocation) {
		Log.i(logTag, "Record" + TimeUtils.describeInvocation(invocation));
		Context context = MusicBoxApplication.getAppContext();			
		Intent startIntent = new Intent(context,
				RecorderService.class);
		startIntent
				.setAction("com.torlemex.musicbox.recorder.action.RECORD");
		startIntent.setFlags(1);
		context.startService(startIntent);
	}
	
	@Override
	protected void recordAction(IDvInvocation invocation,
			String aAction) {
		Log.i(logTag, "setRecordMonitor" + TimeUtils.describeInvocation(invocation) + ", action: " + aAction);
		Context context = MusicBoxApplication.getAppContext();			
		Intent startIntent = new Intent(context,
				RecorderService.class);
		startIntent
				.setAction("com.torlemex.musicbox.recorder.action.REC_ACTION");
		startIntent.putExtra("rec_action", aAction);
		context.startService(startIntent);	
	}

	/**
	 * Action handler.
	 * 
	 * @param invocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @param aEnable
	 *            boolean value, passed as an argument to the action
	 */
	@Override
	protected void setRecordMonitor(IDvInvocation invocation, boolean aEnable) {
		// Requests are ignored while AnalogPath is false. RecordMonitor is not set here; it
		// changes only on EVENTRECORDMONITORCHANGED. Flags 2 asks to enable, 0 to disable.
		if(getPropertyAnalogPath()){
			Log.i(logTag, "setRecordMonitor" + TimeUtils.describeInvocation(invocation));
			Context context = MusicBoxApplication.getAppContext();			
			Intent startIntent = new Intent(context,
					RecorderService.class);
			startIntent
					.setAction("com.torlemex.musicbox.recorder.action.REC_MONITOR");
			startIntent.setFlags(aEnable?2:0);
			context.startService(startIntent);	
		}		
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return ui4 return value, passed as a return argument from the action
	 */
	@Override
	protected long tracksMax(IDvInvocation aInvocation) {
		long lVariable = getPropertyTracksMax();
		Log.i(logTag, "GetTracksMax: " + lVariable + TimeUtils.describeInvocation(aInvocation));
		return (lVariable);
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return string return value, passed as a return argument from the action
	 */
	@Override
	protected String transportState(IDvInvocation aInvocation) {
		String lString = getPropertyTransportState();
		Log.i(logTag, "TransportState: " + lString + TimeUtils.describeInvocation(aInvocation));
		return (lString);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes the list notifies only with PlayerEvent2. Other data throws
		// ClassCastException, and null throws NullPointerException. Unlisted event types are
		// ignored.
		PlayerEvent2 event = (PlayerEvent2)data;
		switch (event.getType()) {
				case EVENTPLAYLISTSTATUSCHANGED:
					setTransportState(((PlayerStateEvent)event).getState());
				break;
				case EVENTPLAYLISTCHANGED:
					com.torlemex.musicbox.player.events.PlayerListChangedEvent listEvent = 
						(com.torlemex.musicbox.player.events.PlayerListChangedEvent)event;
					// The whole array is rebuilt from the current tracks on every change.
					updateIdArray();
				break;
				case EVENTPLAYLISTPLAYINGTRACKID:
					updatePlayingTrack(((com.torlemex.musicbox.player.events.PlayingTrackIdEvent)event).getTrackId());
				break;
				case EVENTRECORDMONITORCHANGED:
					updateRecordMonitor(((com.torlemex.musicbox.player.events.PlayerFlagEvent)event).getFlag());
				break;
				case EVENTRECORDPROGRESSCHANGED:
					updateProgress(((com.torlemex.musicbox.player.events.PlayerMessageEvent)event).getMessage());
				break;
			}
		
	}
	
	private void updateRecordMonitor(boolean aFlag){
		super.setPropertyRecordMonitor(aFlag);
	}
	
	private void updateProgress(String aMsg){
		super.setPropertyProgress(aMsg);
	}
	
	/**
	 * Action handler.
	 * 
	 * @param invocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return boolean return value, passed as a return argument from the action
	 */
	@Override
	protected boolean analogPath(IDvInvocation invocation) {
		return (getPropertyAnalogPath());
	}

	public void setTransportState(String anAction) {
		super.setPropertyTransportState(anAction);
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return string return value, passed as a return argument from the action
	 */
	@Override
	protected String getLevels(IDvInvocation aInvocation) {
		return playlist.getCurrentUri();
	}

	/**
	 * Getter for the RecordList service name
	 * 
	 * @return name of the service 
	 */
	@Override
	public String getName() {
		return "RecordList";
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @return boolean return value, passed as a return argument from the action
	 */
	@Override
	protected boolean getRecordMonitor(IDvInvocation aInvocation) {
		return (getPropertyRecordMonitor());
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 * @param aSequenceNumber
	 *            ui4 value, passed as an argument to the action
	 * @return boolean return value, passed as a return argument from the action
	 */
	@Override
	protected boolean idArrayChanged(IDvInvocation aInvocation,
			long aSequenceNumber) {
		Log.i(logTag, "GetIdArrayChanged" + TimeUtils.describeInvocation(aInvocation));
		boolean lReturnValue = false;
		return (lReturnValue);
	}

	/**
	 * Action handler.
	 * 
	 * @param aInvocation
	 *            Invocation object containing input and output arguments that
	 *            can be got / set
	 */
	@Override
	protected void stop(IDvInvocation aInvocation) {
		Log.i(logTag, "Stop" + TimeUtils.describeInvocation(aInvocation));
	}

}
