package com.torlemex.musicbox.exportAs;

import static java.lang.Math.abs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.ContinueRemoteAnswer;
import com.torlemex.musicbox.remoteactions.ContinueRemoteQuery;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction.ExportMediaItem;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteQuery;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * A service that exports media to a remote device
 */
public class MediaExportService extends Service
   implements MediaQueryAsyncHandler.OnQueryCompleteListener, MediaRemoteActionProxy.RemoteActionListener {

	// action used in intent to indicate the user has pressed
	//  the "Cancel" button
	public static final String CANCEL_EXPORT_ACTION = "CancelExport";

	public static final String ITEM_NAME_EXTRA = "ItemName";
	public static final String CONTINUE_OK_ACTION = "ContinueOK";
	public static final String CONTINUE_CLEARED_ACTION = "ContinueCleared";
	public static final String OVERWRITE_CLEARED_ACTION = "OverwriteCleared";
	public static final String OVERWRITE_YES_ACTION = "OverwriteYes";
	public static final String OVERWRITE_YES_TO_ALL_ACTION = "OverwriteYesToAll";
	public static final String OVERWRITE_NO_ACTION = "OverwriteNo";
	public static final String TITLE_EXTRA = "TitleExtra";
	public static final String MESSAGE_EXTRA = "MessageExtra";

	// manager for showing notifications
	private NotificationManager notificationManager;
	// control point for browsing is fixed
	private UpnpControlPoint upnpManager;
	// base for notification identifiers
	private final int notificationIdBase = 8888;

	// query when doing queries
	private MediaQueryAsyncHandler mediaQuery;
	// Store files to be processed
	private ArrayList<String> pendingNames;
	// store the users pending incomplete export jobs
	private HashMap<String, ExportOptions> exportJobs;

	// listener for interaction of control points and remote action
	private DeviceListener deviceListener;
	// synchronize access
	private final Object lock = new Object();
	// intent extras used to start an export
	public static final String
 URI_EXTRA = "UriExtra", NAME_EXTRA = "NameExtra",
						 TYPE_EXTRA = "TypeExtra",
						 DEST_UDN_EXTRA = "DestUdnExtra",
						 FORMAT_EXTRA = "FormatExtra",
						 ALBUM_EXTRA = "AlbumExtra",
						 ID_EXTRA = "IdExtra";
	// debug tag for log messages
	private static final String TAG = "MediaExportService";
	// states for export progress
	private static final int STATE_NEW = 0,
				 STATE_RUNNING = 1,
				 STATE_ERROR = 2,
				 STATE_FINISHED = 3;
	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		/*
		 * services that connect to this do so via this method.
		 * OUR service does not allow this so return null
		 */
		return null;
	}

	/**
	 * Shows a notification on the phone that queries the user to continue an
	 * export action.
	 * @param message message to show
	 * @param name name of the album for which the confirmation will be done
	 */
	@SuppressWarnings("deprecation")
	private void showContinuePrompt(String name, String message) {
		ExportOptions album = findExportByName(name);
		// Prompts are shown only for exports that are still registered.
		if (null == album) return;

		// Build and return the notification
		int icon = android.R.drawable.stat_sys_download;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		String contentText = getString(R.string.ok_to_continue);
		// Add the clear action
		String actionTitle = getString(R.string.cancel);
		Intent cancelIntent = new Intent(CANCEL_EXPORT_ACTION);
		cancelIntent.putExtra(ITEM_NAME_EXTRA, name);
		// A random request code keeps the PendingIntents of different exports apart. Intents that
		// differ only in extras would otherwise match an existing PendingIntent, and the wrong
		// name would be delivered. FLAG_CANCEL_CURRENT drops any matching older one.
		PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this,
		                                    abs(new Random().nextInt()),
		                                    cancelIntent,
		                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action cancelAction = new NotificationCompat.Action(0, actionTitle, cancelPendingIntent);
		// Add the ok action
		actionTitle = getString(R.string.ok);
		Intent okIntent = new Intent(CONTINUE_OK_ACTION);
		okIntent.putExtra(ITEM_NAME_EXTRA, name);
		PendingIntent okPendingIntent = PendingIntent.getBroadcast(this,
		                                abs(new Random().nextInt()),
		                                okIntent,
		                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action okAction = new NotificationCompat.Action(0, actionTitle, okPendingIntent);
		// Add the cleared action

		Intent ContinueClearedIntent = new Intent(CONTINUE_CLEARED_ACTION);
		ContinueClearedIntent.putExtra(ITEM_NAME_EXTRA, name);
		PendingIntent ContinueClearedPendingIntent = PendingIntent.getBroadcast(this,
		                                             abs(new Random().nextInt()),
		                                             ContinueClearedIntent,
		                                             PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// build the notification
		builder.setContentTitle(message)
		.setTicker(message)
		.setContentText(contentText)
		.setSmallIcon(icon)
		.setDeleteIntent(ContinueClearedPendingIntent)
		.addAction(cancelAction)
		.addAction(okAction);

		// Every notification of one export uses the id name.hashCode() + 8888, so a prompt
		// replaces the progress notification and the next update replaces the prompt. For the name
		// "A" this is 65 + 8888 = 8953. The sum wraps on int overflow but stays fixed for a given
		// name.
		notificationManager.notify(name.hashCode() + notificationIdBase, builder.build());
	}

	/**
	 * Shows a notification on the phone that asks the user whether an
	 * existing file should be overwritten.
	 * @param title title of the notification
	 * @param message message to show
	 * @param name name of the album for which the confirmation will be done
	 */
	@SuppressWarnings("deprecation")
	private void showOverwritePrompt(String name, String title, String message) {
		ExportOptions album = findExportByName(name);
		if (null == album) return;

		// Check if "yes to all" was pressed already on one of the prompts
		if (album.isCancelled()) {
			handleOverwriteAnswer(name, OVERWRITE_YES_TO_ALL_ACTION);
			return;
		}

		Log.i(TAG, "buildOverwrite");
		// Build and return the notification
		int icon = android.R.drawable.stat_sys_download;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		// Add the yes to all action
		String actionTitle = getString(R.string.yes_for_all);
		Intent yesToAllIntent = new Intent(OVERWRITE_YES_TO_ALL_ACTION);
		yesToAllIntent.putExtra(ITEM_NAME_EXTRA, name);
		PendingIntent yesToAllPendingIntent = PendingIntent.getBroadcast(this,
		                                      abs(new Random().nextInt()),
		                                      yesToAllIntent,
		                                      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action yesToAllAction = new NotificationCompat.Action(0, actionTitle, yesToAllPendingIntent);
		// Add the yes action
		actionTitle = getString(R.string.yes);
		Intent yesIntent = new Intent(OVERWRITE_YES_ACTION);
		yesIntent.putExtra(ITEM_NAME_EXTRA, name);
		PendingIntent yesPendingIntent = PendingIntent.getBroadcast(this,
		                                 abs(new Random().nextInt()),
		                                 yesIntent,
		                                 PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action yesAction = new NotificationCompat.Action(0, actionTitle, yesPendingIntent);
		// Add the no action
		actionTitle = getString(R.string.no);
		Intent noIntent = new Intent(OVERWRITE_NO_ACTION);
		noIntent.putExtra(ITEM_NAME_EXTRA, name);
		PendingIntent noPendingIntent = PendingIntent.getBroadcast(this,
		                                abs(new Random().nextInt()),
		                                noIntent,
		                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action noAction = new NotificationCompat.Action(0, actionTitle, noPendingIntent);
		// Add the cleared action

		Intent OverwriteClearedIntent = new Intent(OVERWRITE_CLEARED_ACTION);
		OverwriteClearedIntent.putExtra(ITEM_NAME_EXTRA, name);
		OverwriteClearedIntent.putExtra(TITLE_EXTRA, title);
		OverwriteClearedIntent.putExtra(MESSAGE_EXTRA, message);
		PendingIntent OverwriteClearedPendingIntent = PendingIntent.getBroadcast(this,
		                                              abs(new Random().nextInt()),
		                                              OverwriteClearedIntent,
		                                              PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// build the notification
		builder.setContentTitle(title)
		.setTicker(title)
		.setContentText(message)
		.setSmallIcon(icon)
		.setDeleteIntent(OverwriteClearedPendingIntent)
		.addAction(yesToAllAction)
		.addAction(yesAction)
		.addAction(noAction);

		notificationManager.notify(name.hashCode() + notificationIdBase, builder.build());
	}

	/**
	 * 	Create an export remote action and populate it with a list of items
	 * @param album the album with the options already set
	 * @param exportItems the items to add
	 * @return the populated action
	 */
	private ExportMediaRemoteAction createExportAction(ExportOptions album, ArrayList<ExportMediaItem> exportItems) {
		// Create new export action
		ExportMediaRemoteAction exportAction = new ExportMediaRemoteAction(album.getName(),
		    album.getName(), exportItems, album.getExtension());
		album.setRemoteAction(exportAction);
		return exportAction;
	}

	/*
	 * Find the remote action of a specific action
	 */
	private RemoteAction findActionById(List<RemoteAction> actions, @NonNull String id) {
		for (RemoteAction action : actions) {
			// Jobs and device actions share the job name as identifier, which is also the key for
			// progress and interaction messages.
			if (id.equals(action.getId())) return action;
		}
		return null;
	}

	/**
	 * Show the final notification
	 * @param name name of export
	 * @param resourceId id of resource string with message
	 */
	@SuppressWarnings("deprecation")
	private void showFinalNotification(String name, int resourceId) {
		// cancel the previous notification
		notificationManager.cancel(name.hashCode() + notificationIdBase);
		// Build the notification
		int icon = android.R.drawable.stat_sys_download_done;
		// Build the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		String title = buildNotificationTitle(name);
		// A maximum and progress of 0 remove the progress bar left by the running notification.
		builder.
		setContentTitle(title)
		.setContentText(getString(resourceId))
		.setProgress(0, 0, false)
		.setAutoCancel(true)
		.setSmallIcon(icon);
		notificationManager.notify(name.hashCode() + notificationIdBase, builder.build());

	}

	/*
	 * Find an export instance by name
	 */
	private ExportOptions findExportByName(String name) {
		ExportOptions album = null;
		// Scan album list
		for (ExportOptions a : exportJobs.values()) {
			if (a.getName().equals(name)) {
				album = a;
				break;
			}
		}
		return album;
	}

	/*
	 * Find an export instance by a id identifier
	 */
	private ExportOptions findExportById(String id) {
		ExportOptions exportAlbum = null;
		// Scan album list
		for (ExportOptions a : exportJobs.values()) {
			// Matches on the title, not the name. The title is set when the job is created: the ID
			// extra for albums and playlists, the name for artists and genres, and empty for
			// single items. It must equal the search term the query was started with, because
			// onQueryComplete looks the job up by that term.
			if (a.getTitle().equals(id)) {
				exportAlbum = a;
				break;
			}
		}
		return exportAlbum;
	}

	/**
	 * Find a device instance associated with an UDN
	 * @param udn the identifier of the device to find
	 * @return the device found, null otherwise
	 */
	private ServerDevice findDeviceByUdn(String udn) {
		ServerDevice dev = null;
		for (ServerDevice localDev : upnpManager.getServers()) {
			if (localDev.getUdn().equals(udn)) {
				dev = localDev;
				break;
			}
		}
		return dev;
	}

	/*
	 * Register broadcast receiver of button clicks
	 */
	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(CANCEL_EXPORT_ACTION);
		filter.addAction(CONTINUE_OK_ACTION);
		filter.addAction(CONTINUE_CLEARED_ACTION);
		filter.addAction(OVERWRITE_NO_ACTION);
		filter.addAction(OVERWRITE_YES_ACTION);
		filter.addAction(OVERWRITE_YES_TO_ALL_ACTION);
		filter.addAction(OVERWRITE_CLEARED_ACTION);
		// Not exported, so only broadcasts from this app, including its own notification
		// PendingIntents, reach the receiver.
		registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/*
	 * Queries for all the tracks in a store related to the album and create an export request action
	 */
	private void exportAlbum(ExportOptions album) {
		showStartNotification(album.getName());
		// Create a query object, collecting the results in the job's own list
		mediaQuery = new MediaQueryAsyncHandler(this, album.getQueryResults(), "");
		// Set query status listener
		mediaQuery.setStatusListener(this);
		// Setup query, the first argument selects how paging continues
		QueryParams queryState = mediaQuery.new QueryParams(0, 0, 0);
		// Search by album, thus show all tracks matching the selected album
		queryState.setSearchTerm(album.getArtist());
		queryState.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
		// Paging continues while the page timeout stays above 0.
		queryState.setPageTimeout(50);
		// Launch query
		mediaQuery.searchByArtistName(queryState);
	}

	/*
	 * Queries for all the tracks of a music store related to the artist and create an export request action
	 */
	private void exportArtist(ExportOptions album) {
		showStartNotification(album.getName());
		// Create a query object, collecting the results in the job's own list
		mediaQuery = new MediaQueryAsyncHandler(this, album.getQueryResults(), "");
		// Set query status listener
		mediaQuery.setStatusListener(this);
		// Setup query, the first argument selects how paging continues
		QueryParams queryState = mediaQuery.new QueryParams(1, 0, 0);
		// Search by artist
		queryState.setSearchTerm(album.getName());
		// Artist exports search by name and use the artist field as the genre filter.
		queryState.setGenreFilter(album.getArtist());
		queryState.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
		queryState.setPageTimeout(50);
		// Launch query
		mediaQuery.browseGenres(queryState);
	}

	/*
	 * Queries for all the tracks of a music store related to the genre and create an export request action
	 */
	private void exportGenre(ExportOptions album) {
		showStartNotification(album.getName());
		// Create a query object, collecting the results in the job's own list
		mediaQuery = new MediaQueryAsyncHandler(this, album.getQueryResults(), "");
		// Set query status listener
		mediaQuery.setStatusListener(this);
		// Setup query, the first argument selects how paging continues
		QueryParams queryState = mediaQuery.new QueryParams(2, 0, 0);
		// Search by genre
		queryState.setSearchTerm(album.getName());
		queryState.setMatchType(MediaQueryAsyncHandler.MatchType.NOMATCH);
		queryState.setPageTimeout(50);
		// Launch query
		mediaQuery.searchByGenre(queryState);
	}

	/*
	 * Queries for all the tracks of a music store related to the playlist and create an export request action
	 */
	private void exportPlaylist(ExportOptions album) {
		showStartNotification(album.getName());
		// Create a query object, collecting the results in the job's own list
		mediaQuery = new MediaQueryAsyncHandler(this, album.getQueryResults(), "");
		// Set query status listener
		mediaQuery.setStatusListener(this);
		// Setup query, the first argument selects how paging continues
		QueryParams queryState = mediaQuery.new QueryParams(3, 0, 0);
		// Search by playlist
		queryState.setSearchTerm(album.getArtist());
		queryState.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
		queryState.setPageTimeout(50);
		// Launch query
		mediaQuery.browseSimilar(queryState);
	}

	/*
	 * Create and start to request the remote action for an export process
	 */
	private void startRemoteExport(ExportOptions album) {
		// Get the device
		ServerDevice dev = findDeviceByUdn(album.getOutputName());

		// If the destination server is not known, nothing is sent and the start notification
		// stays.
		if (null != dev) {
			// Get the active export action
			ExportMediaRemoteAction exportAction = album.getRemoteAction();
			// The job is marked new before the action is sent, so onActionsUpdated does not drop
			// it while the device has not yet listed the action. The first progress message moves
			// it to running.
			album.setProgress(STATE_NEW);
			// Start the remote action
			dev.getRemoteActionProxy().startRemoteAction(exportAction);
			album.setRemoteAction(exportAction);
			// Show notification
			updateProgressNotification(album.getName(),
			                           exportAction.getItems(), 0, 0);
		}
	}

	/*
	 * Show the notification for a starting export
	 */
	private void showStartNotification(String mName) {
		// Get the notification builder of the export job
		NotificationCompat.Builder builder = findExportByName(mName).getNotificationBuilder();

		// Add the clear action
		String actionTitle = getString(R.string.cancel);
		Intent cancelIntent = new Intent(CANCEL_EXPORT_ACTION);
		cancelIntent.putExtra(ITEM_NAME_EXTRA, mName);
		PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this,
		                                    abs(new Random().nextInt()),
		                                    cancelIntent,
		                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action CancelAction = new NotificationCompat.Action(0, actionTitle, cancelPendingIntent);
		// build the notification
		builder.addAction(CancelAction);

		String message = getString(R.string.export_title, mName);
		builder.
		setContentTitle(buildNotificationTitle(mName))
		.setContentText(message)
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setProgress(100, 0, false);
		notificationManager.notify(mName.hashCode() + notificationIdBase, builder.build());
	}

	/*
	 * Start to listen events from the devices
	 */
	private void subscribeToDevices() {
		MediaRemoteActionProxy proxy;
		for (ServerDevice device : upnpManager.getServers()) {
			// Only devices of supported manufacturers are listened to.
			if (MusicBoxApplication.isSupportedManufacturer(device.getManufacturer())) {
				// Subscribe to remote actions
				proxy = device.getRemoteActionProxy();
				if (null != proxy) {
					Log.d(TAG, "Subscribing to: " + device.getFriendlyName());
					proxy.addListener(this);
				}
			}
		}
		// Register potential new devices
		deviceListener = new DeviceListener() {
			@Override
			public void deviceAdded(UpnpDevice dev) {
				if (MusicBoxApplication.isSupportedManufacturer(dev.getManufacturer())) {
					// Subscribe to remote actions
					MediaRemoteActionProxy proxy = ((ServerDevice) dev).getRemoteActionProxy();
					if (null != proxy) {
						Log.d(TAG, "Subscribing to: " + dev.getFriendlyName());
						proxy.addListener(MediaExportService.this);
					}
				}
			}

			@Override
			public void deviceRemoved(UpnpDevice dev) {
				if (MusicBoxApplication.isSupportedManufacturer(dev.getManufacturer())) {
					// Unsubscribe from remote actions
					MediaRemoteActionProxy proxy = ((ServerDevice) dev).getRemoteActionProxy();
					if (null != proxy) {
						Log.d(TAG, "Unsubscribing from: " + dev.getFriendlyName());
						proxy.removeListener(MediaExportService.this);
					}
				}
			}
		};
		upnpManager.addServerListener(deviceListener);
	}

	/**
	 * Unsubscribe the notification to the devices that provide remote actions
	 */
	private void unsubscribeFromDevices() {
		// The listener is removed first so no device added during the loop gets a new
		// subscription.
		upnpManager.removeServerListener(deviceListener);
		for (ServerDevice device : upnpManager.getServers()) {
			if (MusicBoxApplication.isSupportedManufacturer(device.getManufacturer())) {
				// Remove listening remote actions
				MediaRemoteActionProxy proxy = device.getRemoteActionProxy();
				if (null != proxy)
					proxy.removeListener(MediaExportService.this);
			}
		}
	}

	/*
	 * Update the export progress notification
	 */
	private void updateProgressNotification(@NonNull String name, @NonNull ArrayList<ExportMediaItem> items,
	                                        int index, int progress) {
		ExportOptions album = findExportByName(name);
		if (null == album) return;
		// Get the album's notification
		NotificationCompat.Builder builder = album.getNotificationBuilder();
		String message = "";
		if (items.size() > 1) {
			// The stage prefix is shown only when the export has more than one item.
			message = getString(R.string.process_stage, index + 1, items.size()) + " ";
		}

		// The index must be within the item list; it comes from the device's progress message.
		message += items.get(index).getName();

		// Update values
		builder.setContentTitle(buildNotificationTitle(name));
		builder.setContentText(message);
		// Progress is a percentage against a maximum of 100.
		builder.setProgress(100, progress, false);
		notificationManager.notify(name.hashCode() + notificationIdBase, builder.build());
	}

	/**
	 * Cancel the process by deleting item and removing notifications
	 * @param name the name of the album export process to cancel
	 */
	protected void cancelExport(String name) {
		Log.d(TAG, "Cancel process to export files");

		// Get the job
		ExportOptions exportJob = exportJobs.get(name);
		// Stop any active remote process
		if (null != exportJob) {
			// The destination device is looked up by the UDN stored as the output name.
			ServerDevice dev = findDeviceByUdn(exportJob.getOutputName());
			if (null != dev) {
				// actively stop the action
				dev.getRemoteActionProxy().cancelRemoteAction(exportJob.getName());
			}
		}
		// The job is removed even if it was not found; removing a missing key does nothing.
		exportJobs.remove(name);

		// Cancelling can run before onCreate has set the manager.
		if (null != notificationManager)
			notificationManager.cancel(name.hashCode() + notificationIdBase);

		// Show a Toast
		Toast.makeText(this, getString(R.string.export_cancelled), Toast.LENGTH_SHORT).show();

		// Check if more export jobs are in progress
		if (exportJobs.isEmpty()) stopIfIdle();
	}

	/**
	 * Send an answer to allow a waiting export process to continue
	 * and remove its notification
	 * @param name the name of the album export process to continue
	 */
	protected void continueExport(String name) {
		Log.d(TAG, "Continue process for " + name);
		ExportOptions exportJob = exportJobs.get(name);
		if (null != exportJob) {
			// Find the device running the export
			ServerDevice dev = findDeviceByUdn(exportJob.getOutputName());
			if (null != dev) {
				// answer the pending query
				ContinueRemoteAnswer answer = new ContinueRemoteAnswer(name);
				dev.getRemoteActionProxy().interact(answer);
			}
		}
		if (notificationManager != null)
			notificationManager.cancel(name.hashCode() + notificationIdBase);
	}

	/*
	 * Collects the queried tracks into the export action and keeps paging
	 */
	@Override
	public void onQueryComplete(MediaQueryAsyncHandler query, QueryParams queryState, long batchSize) {
		// Look for the current export process
		ExportOptions export = findExportById(queryState.getSearchTerm());
		int notifyError = 0;
		if (null != export) {
			// Each job collects its pages in its own list, so jobs queried at once keep apart
			ArrayList<MediaItem> queryResults = export.getQueryResults();
			if (null != queryResults) {
				// Generate list of file paths
				if (queryState.getErrorCode() == ErrorCode.NO_ERROR
				    && batchSize != 0
				    && queryState.getLimit() + queryState.getProgress() <= 150) {
					// Compose the action to do an export for all the items
					ArrayList<ExportMediaItem> items = new ArrayList<>(queryResults.size());
					for (MediaItem item : queryResults) {
						if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK &&
						    MediaQueryAsyncHandler.isLocalService(item.getResourceName())) {
							// Only tracks whose resource belongs to a local service are exported.
							// Other results are dropped, so a full page can add nothing.
							items.add(new ExportMediaItem(item.getType().toString(),
							                              item.getParentId(), item.getResourceName()));
						}
					}
					// Release resources
					queryResults.clear();
					ExportMediaRemoteAction exportAction = export.getRemoteAction();
					// The first page creates the remote action; later pages append to it.
					if (null == exportAction) exportAction = createExportAction(export, items);
					else exportAction.addItems(items);

					// Check last result
					if (queryState.getLimit() == 0) {
						if (exportAction.getItems().isEmpty()) {
							notifyError = R.string.export_no_tracks;
						} else {
							// Start the process for the whole export
							new Thread() {
								@Override
								public void run() {
									Log.i(TAG, "startExportProcess");
									// Start the process for the export
									startRemoteExport(export);
								}
							}.start();
						}
					}
				} else if (queryState.getProgress() + queryState.getLimit() > 150) {
					notifyError = R.string.export_too_many_tracks;
				} else {
					notifyError = R.string.export_error;
				}
			}
		}

		// Keep going unless the export has failed
		if (notifyError == 0 && queryState.getPageTimeout() > 0) {
			// The position is the first QueryParams argument chosen by the export methods: 0 album,
			// 1 artist, 2 genre, 3 playlist. Each must re-issue the same query kind it started
			// with, or paging mixes results.
			switch (queryState.getPosition()) {
			case 0:
				query.searchByArtistName(queryState);
				break;
			case 1:
				query.browseGenres(queryState);
				break;
			case 2:
				query.searchByGenre(queryState);
				break;
			case 3:
				query.browseSimilar(queryState);
				break;
			default:
				Log.e(TAG, "onQueryComplete: Unhandled case: " + queryState.getPosition());
				break;
			}
		}

		// Show error if needed
		if (notifyError != 0) {
			// Here export is never null, because notifyError is set only inside the branch that
			// found the export.
			showFinalNotification(export.getName(), notifyError);
			// Clean up
			exportJobs.remove(export.getName());
			// Check if more export jobs are in progress
			if (exportJobs.isEmpty()) stopIfIdle();
		}
	}

	/**
	 * Send the overwrite answer to a waiting export process
	 * Client should remove the notification that was shown
	 * @param name The name of the process to continue
	 * @param action what to do if files exists
	 */
	protected void handleOverwriteAnswer(String name, String action) {
		Log.d(TAG, "Overwrite process for " + name + " " + action);
		// Get the job
		ExportOptions exportJob = exportJobs.get(name);
		if (null != exportJob) {
			// Find the device running the export
			ServerDevice dev = findDeviceByUdn(exportJob.getOutputName());
			// Only the three known answers are forwarded. The notification is cancelled
			// regardless.
			if (null != dev &&
			    (action.equals(OVERWRITE_NO_ACTION) ||
			     action.equals(OVERWRITE_YES_ACTION) ||
			     action.equals(OVERWRITE_YES_TO_ALL_ACTION))) {
				// Remember if it is applied to all
				if (action.equals(OVERWRITE_YES_TO_ALL_ACTION)) {
					exportJob.setCancelled(true);
				}
				// Overwrite is true for "yes" and "yes to all"; the last flag is true only for
				// "yes to all".
				OverwriteRemoteAnswer answer = new OverwriteRemoteAnswer(name,
				                               action.equals(OVERWRITE_YES_ACTION) ||
				                               action.equals(OVERWRITE_YES_TO_ALL_ACTION),
				                               action.equals(OVERWRITE_YES_TO_ALL_ACTION));
				dev.getRemoteActionProxy().interact(answer);
			}
		}
		if (notificationManager != null)
			notificationManager.cancel(name.hashCode() + notificationIdBase);
	}

	/*
	 * Drops the export jobs whose remote action is no longer listed by the device
	 */
	@Override
	public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy proxy) {
		UpnpDevice dev = proxy.getDevice();
		// With no device the UDN cannot match a job's output name, so nothing is removed unless
		// that name is empty.
		String udn = (null != dev) ? dev.getUdn() : "";
		// Check active export job
		if (exportJobs.isEmpty()) return;

		// Check if there is problem with the downloads
		ArrayList<String> removeList = new ArrayList<>();
		for (ExportOptions job : exportJobs.values()) {
			// Check if action is available
			if (udn.equals(job.getOutputName()) &&
			    job.getProgress() != STATE_NEW &&
			    findActionById(actions, job.getName()) == null) {
				removeList.add(job.getName());
			}
		}
		// Process the removed download list
		for (String name : removeList) {
			Log.i(TAG, "Removing action " + name);
			// Notify job cancellation
			if (notificationManager != null)
				notificationManager.cancel(name.hashCode() + notificationIdBase);

			// Remove job from list
			exportJobs.remove(name);
		}
		// Check if more export jobs are in progress
		if (exportJobs.isEmpty()) stopIfIdle();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		upnpManager = OpenHomeStack.peekInstance().getControlPoint();
		// Make sure there is a upnp control point available
		OpenHomeStack.peekInstance().acquire();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		exportJobs = new HashMap<>();
		// register receiver clear out buttons
		registerActionReceiver();
		// Listen for remote actions
		subscribeToDevices();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with registerActionReceiver in onCreate.
		unregisterReceiver(actionReceiver);
		// Remove remote action listeners
		unsubscribeFromDevices();
		// Release the upnp stack
		OpenHomeStack.peekInstance().release();
	}

	/*
	 * Shows a prompt for queries sent by the device running an export
	 */
	@Override
	public void onInteraction(RemoteInteraction message, MediaRemoteActionProxy proxy) {
		Log.d(TAG, "Interaction message received");
		String name = message.getId();
		// Check if that message needed to be handled
		ExportOptions album = findExportByName(name);

		if (null != album) {
			if (message instanceof ContinueRemoteQuery) {
				// Get message to show
				String continueStr = getString(((ContinueRemoteQuery) message).getMessageResId());
				Log.i(TAG, "Continue: " + continueStr);
				showContinuePrompt(name, continueStr);
			} else if (message instanceof OverwriteRemoteQuery) {
				// Create expected answer
				String mediaName = ((OverwriteRemoteQuery) message).getName();
				Log.i(TAG, "Overwrite: " + mediaName + " for " + name);
				showOverwritePrompt(name, "Export " + mediaName, "Overwrite?");
			}
		}
	}

	/*
	 * Updates the notification of an export from the device's progress messages
	 */
	@Override
	public void onProgress(RemoteResponse response, MediaRemoteActionProxy proxy) {
		Log.d(TAG, "Progress message received");
		if (response instanceof ProgressResponse) {
			ProgressResponse progResponse = (ProgressResponse) response;
			String name = progResponse.getId();
			// Find the name
			ExportOptions album = findExportByName(name);
			// Only update locally if it is running
			if (null != album) {
				// Check that it should be keep updated or show an error
				if (STATE_NEW == album.getProgress())
					album.setProgress(STATE_RUNNING);
				// Check correct progress to update notification
				ArrayList<ExportMediaItem> items = album.getRemoteAction().getItems();
				int progress = progResponse.getProgress();
				int index = progResponse.getItem();
				int size = items.size();
				Log.d(TAG, "Setting status to " + progResponse.getStatus());

				if (progResponse.getStatus() == RemoteResponse.RemoteStatus.RUNNING) {
					// Compute progress based on items in process
					int total = progress;
					if (size > 0)
						total = (progress + index * 100) / size;
					// Update notification
					updateProgressNotification(name, items, index, total);
				} else if (progResponse.getStatus() == RemoteResponse.RemoteStatus.ERROR) {
					// The error notification is shown once, however many error messages arrive.
					if (album.getProgress() != STATE_ERROR) {
						showFinalNotification(name, R.string.export_error);
						album.setProgress(STATE_ERROR);
					}
				} else if (progResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
					// This guard keeps repeated finished messages from showing the final
					// notification or calling stopIfIdle more than once.
					if (album.getProgress() != STATE_FINISHED) {
						// Show final notification and clean the list for this case
						showFinalNotification(name, R.string.export_finished);
						// Clean up
						exportJobs.remove(album.getName());
						// Check if more export jobs are in progress
						if (exportJobs.isEmpty()) stopIfIdle();
						album.setProgress(STATE_FINISHED);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Nothing to export without extras
		if (null == intent.getExtras()) {
			return Service.START_NOT_STICKY;
		}
		// Retrieve arguments
		MediaItemType itemType = (MediaItemType) intent.getExtras().get(TYPE_EXTRA);
		// A missing name becomes the empty string and is still used as the job key.
		String name = intent.getExtras().getString(NAME_EXTRA, "");
		String toDevice = intent.getExtras().getString(DEST_UDN_EXTRA, null);
		String fileExtension = intent.getExtras().getString(FORMAT_EXTRA, null);

		// Jobs are keyed by name, so a second request for the same name is refused while the first
		// runs.
		if (exportJobs.containsKey(name)) {
			// Already exporting take no action
			Toast.makeText(this, getString(R.string.export_already_running, name), Toast.LENGTH_SHORT).show();
			return Service.START_NOT_STICKY;
		}

		Log.i(TAG, "exportAs: " + name + " to " + toDevice + " as " + fileExtension);
		// Build the export job instance
		ExportOptions exportJob = new ExportOptions(this, name, new NotificationCompat.Builder(this));
		exportJob.setMediaType(itemType);
		exportJob.setOutputName(toDevice);
		exportJob.setExtension(fileExtension);
		// The job must be in the map before the export starts. showStartNotification and
		// updateProgressNotification look it up by name, and showStartNotification dereferences
		// the result without a null check.
		exportJobs.put(name, exportJob);

		// Check type of content
		switch (itemType) {
		case MEDIA_ITEM_ALBUM: {
			// Compose the action to do an export for all the items in a album
			exportJob.setArtist(intent.getExtras().getString(ID_EXTRA, ""));
			// The ID extra becomes both search term and title, so the query result can be matched
			// back to this job.
			exportJob.setTitle(exportJob.getArtist());
			// Send a query based on the export parameters provided
			exportAlbum(exportJob);
			break;
		}

		case MEDIA_ITEM_ARTIST: {
			// Artist and genre exports search by name, so the title is the name.
			exportJob.setTitle(exportJob.getName());
			exportArtist(exportJob);
			break;
		}

		case MEDIA_ITEM_GENRE: {
			exportJob.setTitle(exportJob.getName());
			exportGenre(exportJob);
			break;
		}

		case MEDIA_ITEM_TRACK: {
			// Compose the action to do an export for the track
			String resourceUri = intent.getExtras().getString(URI_EXTRA, "");
			String path = intent.getExtras().getString(ALBUM_EXTRA, null);
			showStartNotification(name);
			// Create a export item
			exportJob.setOutputPath(path);
			// Single items need no query, so no search term has to match the title.
			exportJob.setTitle("");
			// Create new export action
			ArrayList<ExportMediaItem> items = new ArrayList<>(1);
			items.add(new ExportMediaItem(itemType.toString(), name, resourceUri));
			// Start the service
			createExportAction(exportJob, items);
			startRemoteExport(exportJob);
			break;
		}

		case MEDIA_ITEM_PLAYLIST: {
			exportJob.setArtist(intent.getExtras().getString(ID_EXTRA, ""));
			exportJob.setTitle(exportJob.getArtist());
			exportPlaylist(exportJob);
			break;
		}

		case MEDIA_ITEM_IMAGE: {
			String resourceUri = intent.getExtras().getString(URI_EXTRA, "");
			String uuid = intent.getExtras().getString(ID_EXTRA, "");
			showStartNotification(name);
			// Create a export item
			exportJob.setTitle("");
			// Create new export action
			ArrayList<ExportMediaItem> items = new ArrayList<>(1);
			items.add(new ExportMediaItem(itemType.toString(), name, resourceUri));
			// Start the service
			createExportAction(exportJob, items);
			startRemoteExport(exportJob);
			break;
		}

		case MEDIA_ITEM_VIDEO: {
			String resourceUri = intent.getExtras().getString(URI_EXTRA, "");
			String uuid = intent.getExtras().getString(ID_EXTRA, "");
			showStartNotification(name);
			// Create a export item
			exportJob.setTitle("");
			// Create new export action
			ArrayList<ExportMediaItem> items = new ArrayList<>(1);
			items.add(new ExportMediaItem(itemType.toString(), name, resourceUri));
			// Start the service
			createExportAction(exportJob, items);
			startRemoteExport(exportJob);
			break;
		}

		default:
			break;
		}
		// Not sticky: the service is not restarted with a null intent after being killed.
		return Service.START_NOT_STICKY;
	}

	/*
	 * Utility method to generate consistent titles
	 */
	private String buildNotificationTitle(String mName) {
		return MusicBoxApplication.getAppName() + ": " + getString(R.string.export_title, mName);
	}

	/**
	 * Stop the service
	 */
	private void stopIfIdle() {
		// Called only when the job map is empty.
		stopSelf();
	}

	// receives clicks from notification
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Button clicked");
			String action = intent.getAction();
			// Every PendingIntent built here carries ITEM_NAME_EXTRA, so the export name is always
			// present for these actions.
			String name = intent.getExtras().getString(ITEM_NAME_EXTRA);
			if (action.equals(CANCEL_EXPORT_ACTION)) {
				// cancel the item with the actionIntent
				cancelExport(name);
			} else if (action.equals(CONTINUE_CLEARED_ACTION) ||
			           action.equals(CONTINUE_OK_ACTION)) {
				// Dismissing the continue prompt counts as OK.
				continueExport(name);
			} else if (action.equals(OVERWRITE_CLEARED_ACTION)) {
				// Show the overwrite prompt again
				name = intent.getExtras().getString(ITEM_NAME_EXTRA);
				String title = intent.getExtras().getString(TITLE_EXTRA);
				String message = intent.getExtras().getString(MESSAGE_EXTRA);
				// Dismissing the overwrite prompt shows it again, so only an explicit answer ends
				// it. Title and message travel in the extras so the prompt can be rebuilt.
				showOverwritePrompt(name, title, message);
			} else if (action.equals(OVERWRITE_NO_ACTION) ||
			           action.equals(OVERWRITE_YES_ACTION)
			           || action.equals(OVERWRITE_YES_TO_ALL_ACTION)) {
				// Continue with the process
				handleOverwriteAnswer(name, action);
			}
		}
	};
}
