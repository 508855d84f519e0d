/*
 * Runs one background download-and-import job for each high-res track request, keyed by item id in
 * a map owned by the service. onStartCommand creates a HandlerThread per item. Its handler drives
 * a state machine from download through import and server confirmation to a final FINISHED or
 * ERROR progress report. Network callbacks, a separate copy thread and the import listener all
 * feed it CONTINUE, IMPORT_FINISHED or ERROR messages. The state field and the confirmation retry
 * counter live on the service, so every item thread reads and writes the same values. Each item's
 * files sit in their own folder and are deleted when the item ends or is cancelled, and the
 * service stops itself once the map is empty.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.StandbyManager;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.HighResRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.utils.StringConverterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HighResAudioRemoteDownloadService extends Service {
	/**
	 * Running items by id; an entry is added before its thread starts and removed by cleanUpItem,
	 * and an empty map is the cue for stopSelf.
	 */
	private HashMap<String, DownloadHighResFileThread> mDownloadMediaList;
	private static final String TAG = "HighResAudioRemoteServ";
	/**
	 * Message codes sent to an item's handler; CONTINUE sets no state and only lets processState
	 * advance from the current one.
	 */
	private final static int CONTINUE = 1;
	private final static int IMPORT_FINISHED = 3;
	private final static int ERROR = 4;

	/**
	 * Extra confirmation attempts after a failure, so up to three confirm calls go out before the
	 * counter reaches zero.
	 */
	private final int RETRY_ATTEMPTS = 2;

	/**
	 * Current step of the item state machine, holding the thread class's state constants; one
	 * field shared by all item threads.
	 */
	private int state;

	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning() tells callers whether a service
	 * instance exists.
	 */
	private static boolean isRunning = false;

	private final Object lock = new Object();
	
	private int confirmRetryAttempts = RETRY_ATTEMPTS;
	
	/**
	 * One item's worker: the looper thread applies state changes one message at a time, while
	 * downloadThread does the blocking file copy.
	 */
	class DownloadHighResFileThread extends HandlerThread implements
			Handler.Callback {

		private final int START_DOWNLOAD = 1;
		private final int DOWNLOADING = 2;
		private final int READY_TO_IMPORT = 5;
		private final int IMPORTING = 6;
		private final int CONFIRM_DOWNLOAD = 7;
		private final int CONFIRMING_DOWNLOAD = 8;
		private final int STATE_FINISHED = 9;
		private final int STATE_ERROR = 10;
		/**
		 * Created in onLooperPrepared, so it is null until this thread's looper runs; every
		 * callback reports back through it.
		 */
		Handler handler = null;
		HighResRemoteAction highResRemoteAction;
		ProgressResponse highResResponse;
		/**
		 * Written by the copy thread and read when processState starts the import.
		 */
		File tmpFile = null;
		/**
		 * Resource id of the error text, taken from an ERROR message's arg1 and sent with the
		 * final ERROR status.
		 */
		private int errorMessage = 0;
		Thread downloadThread;

		public DownloadHighResFileThread(String name,
				HighResRemoteAction remoteAction, ProgressResponse response) {
			super(name);
			highResRemoteAction = remoteAction;
			highResResponse = response;
		}

		/**
		 * Tells the server the track was delivered. An error status, which leaves no body, a body
		 * containing "ERROROBJECT" or a failure after the last retry ends the item as an error.
		 * Otherwise FINISHED is published and CONTINUE moves CONFIRMING_DOWNLOAD on to the final
		 * report.
		 */
		private void finishDownload() {

			Log.d(TAG, "finishDownload " + highResRemoteAction.getName());
			// Callbacks run on the main thread through the app's executor, the base URL can be
			// replaced by a system property, and the string converter lets the reply be read as a
			// String.
			Retrofit retrofit = new Retrofit.Builder()
					.callbackExecutor(MusicBoxApplication::runOnMainThread)
					.baseUrl(System.getProperty("musicbox.highres.url", "https://highresaudio.com/"))
					.addConverterFactory(new StringConverterFactory()).build();
			HighResAudioRestAPI service = retrofit
					.create(HighResAudioRestAPI.class);
			Call<String> response = service.confirmDownload(
					highResRemoteAction.getUserData(),
					highResRemoteAction.getAlbumId(),
					highResRemoteAction.getTrackId(),
					highResRemoteAction.getFormatId(),
					highResRemoteAction.getPaidId());
			response.enqueue(new Callback<String>() {
				@Override
				public void onResponse(Call<String> call,
						Response<String> response) {
					if (response.body() == null || response.body().contains("ERROROBJECT")){
						Message msg = Message
								.obtain(null, ERROR);
						msg.arg1 = RemoteResponse.ERROR_DOWNLOAD_FAILED;
						handler.sendMessage(msg);
					}
					else {
						confirmRetryAttempts = RETRY_ATTEMPTS;
						Log.d(TAG, "Task completed " + highResRemoteAction.getName());
						highResResponse.setStatus(RemoteResponse.RemoteStatus.FINISHED);
						RemoteActionManager.getInstance().newProgress(highResResponse);
						Message msg = Message
								.obtain(null, CONTINUE);
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					// With RETRY_ATTEMPTS 2 the counter goes 2, 1, 0 over two retries, and the
					// third failure sends ERROR.
					if (confirmRetryAttempts != 0){
						// A Retrofit call can run only once, so a clone is enqueued with this same
						// callback.
						call.clone().enqueue(this);
						confirmRetryAttempts--;
					}
					else {
						Message msg = Message
								.obtain(null, ERROR);
						msg.arg1 = RemoteResponse.ERROR_DOWNLOAD_FAILED;
						handler.sendMessage(msg);
					}
				}
			});
		}

		/**
		 * Builds title.ext inside the item's folder, creating the folder chain if needed; the file
		 * itself is created later by the copy.
		 */
		final File getTempFile(String filename, String fileExt) {
			File dest = getHighResFolder(highResResponse.getId());
			File file = new File(dest, filename + "." + fileExt);
			Log.d(TAG, "Getting temp file: " + filename + ". Dest folder: "
					+ file.getAbsolutePath());
			return file;
		}

		/**
		 * Moves the item one step and returns true only in the two terminal states, after
		 * publishing their report. A clean run goes START_DOWNLOAD to DOWNLOADING, then CONTINUE
		 * to IMPORTING, IMPORT_FINISHED to CONFIRM_DOWNLOAD and on to CONFIRMING_DOWNLOAD, then
		 * CONTINUE to the finished report.
		 */
		private boolean processState() {
			boolean isFinished = false;
			Log.i(TAG, "processState: " + state);
			switch (state) {
			case START_DOWNLOAD:
				state = DOWNLOADING;
				startDownload();
				break;
			case READY_TO_IMPORT:
			// A finished copy arrives here as CONTINUE while DOWNLOADING; the state ends as
			// IMPORTING before the import begins.
			case DOWNLOADING:
				state = READY_TO_IMPORT;
				Log.i(TAG, "Import " + tmpFile.getName());
				state = IMPORTING;
				startImport(tmpFile);
				break;
			case IMPORTING:
				// No break: control falls through, so IMPORTING goes straight to the confirmation
				// call.
				state = CONFIRM_DOWNLOAD;
			case CONFIRM_DOWNLOAD:
				state = CONFIRMING_DOWNLOAD;
				finishDownload();
				break;
			case CONFIRMING_DOWNLOAD:
			// Item -1 and progress 100 make up the final FINISHED report, and returning true tells
			// handleMessage to clean up.
			case STATE_FINISHED:
				isFinished = true;
				highResResponse.setItem(-1);
				highResResponse.setProgress(100);
				highResResponse.setStatus(RemoteResponse.RemoteStatus.FINISHED);
				RemoteActionManager.getInstance().newProgress(highResResponse);
				break;
			case STATE_ERROR:
				isFinished = true;
				highResResponse.setItem(-1);
				// Progress -1 marks the failed item, with errorMessage as the reason.
				highResResponse.setProgress(-1);
				highResResponse.setStatus(RemoteResponse.RemoteStatus.ERROR,
						errorMessage);
				RemoteActionManager.getInstance().newProgress(highResResponse);
				break;
			default:
				break;
			}
			return isFinished;
		}

		/**
		 * Requests the file, checks its length against the expected size, then copies it on a
		 * separate thread so the looper stays free for messages.
		 */
		private void startDownload() {
			Integer paidId = highResRemoteAction.getPaidId();
			Integer formatId = highResRemoteAction.getFormatId();
			Integer trackId = highResRemoteAction.getTrackId();
			final long size = highResRemoteAction.getSize();
			String userData = highResRemoteAction.getUserData();
			final String trackTitle = highResRemoteAction.getTrackTitle();
			final String fileExt = highResRemoteAction.getFileExt();
			Retrofit retrofit = new Retrofit.Builder()
					.callbackExecutor(MusicBoxApplication::runOnMainThread)
					.baseUrl(System.getProperty("musicbox.highres.url", "https://highresaudio.com/")).build();
			HighResAudioRestAPI service = retrofit
					.create(HighResAudioRestAPI.class);
			Call<ResponseBody> response = service.downloadFile(userData,
					trackId, formatId, paidId);
			// A one-element array lets the anonymous copy thread read the body assigned inside
			// this callback.
			final ResponseBody[] body = new ResponseBody[1];
			response.enqueue(new Callback<ResponseBody>() {

				@Override
				public void onResponse(Call<ResponseBody> call,
						Response<ResponseBody> response) {
					body[0] = response.body();

					try {
						// A refused download (an error status leaves no body) or one whose length
						// differs from the expected file size ends the item as failed
						if (body[0] == null || body[0].contentLength() != size) {
							if (body[0] != null)
								body[0].close();
							Message msg = Message
									.obtain(null, ERROR);
							msg.arg1 = RemoteResponse.ERROR_DOWNLOAD_FAILED;
							handler.sendMessage(msg);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					downloadThread = new Thread() {
						@Override
						public void run() {
							super.run();
							// A hold named after the track is kept for the length of the copy and
							// released in finally only if it was granted.
							String holdName = "HiResDL:"+trackTitle;
							boolean hasHold = StandbyManager.acquireHold(holdName);
							long total = 0;
							FileOutputStream f = null;
							InputStream inputStream = null;
							try {
								byte[] fileReader = new byte[8192];

								inputStream = body[0].byteStream();

								tmpFile = getTempFile(trackTitle, fileExt);
								if (tmpFile == null) {
									Log.d(TAG, "Tmp file null");
									Message msg = Message.obtain(null, ERROR);
									msg.arg1 = RemoteResponse.ERROR_UNABLE_TO_CREATE_TEMP_FILE;
									handler.sendMessage(msg);
									return;
								}
								f = new FileOutputStream(tmpFile);

								// Starting at -1 makes the first chunk always publish a progress
								// report.
								int progress = -1;
								Log.d(TAG, "first read");
								int read;
								// Each read happens before the interrupt check, so a cancel stops
								// the copy at the next chunk boundary.
								while ((read = inputStream.read(fileReader)) > 0
										&& !downloadThread.isInterrupted()) {
									total += read;
									// Percent of the expected size, computed in long before the
									// cast: with size 20000, a first 8192-byte read gives 819200 /
									// 20000 = 40, and a report goes out only when this whole
									// number changes.
									int cProgress = (int) ((total * 100) / size);
									if (progress != cProgress) {
										progress = cProgress;
										highResResponse.setProgress(cProgress);
										highResResponse
												.setStatus(RemoteResponse.RemoteStatus.RUNNING);
										RemoteActionManager.getInstance()
												.newProgress(highResResponse);
									}
									f.write(fileReader, 0, read);
								}
								// A cancelled copy deletes its partial file and sends no message,
								// leaving the item's end to cancelProcess.
								if (downloadThread.isInterrupted()) {
									tmpFile.delete();
								} else {
									f.flush();
									Message msg = Message
											.obtain(null, CONTINUE);
									handler.sendMessage(msg);
								}
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(TAG, "IOException" + e.getMessage());

								if (tmpFile != null)
									tmpFile.delete();
								// An I/O error caused by a cancel is not reported as a download
								// failure.
								if (!downloadThread.isInterrupted()) {
									Message msg = Message
											.obtain(null, ERROR);
									msg.arg1 = RemoteResponse.ERROR_DOWNLOAD_FAILED;
									handler.sendMessage(msg);
								}
							} finally {
								Log.d(TAG, "Downloaded " + total + " of " + size);
								if (hasHold) {
									StandbyManager.releaseHold(holdName);
								}
								try {
									if (f != null) {
										f.close();
									}
									if (inputStream != null) {
										inputStream.close();
									}
								} catch (IOException e) {
									Log.d(TAG, "IOException closing resources after download process"+e.getMessage());
								}
							}
						}
					};
					downloadThread.start();
				}
				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					Log.e(TAG, t.getLocalizedMessage());
					Message msg = Message
							.obtain(null, ERROR);
					msg.arg1 = RemoteResponse.ERROR_DOWNLOAD_FAILED;
					handler.sendMessage(msg);
				}
			});
		}

		/**
		 * Hands the file to a file-operation sub-action and turns that sub-action's status updates
		 * into handler messages.
		 */
		private void startImport(File file) {

			ArrayList<String> files = new ArrayList<>();
			files.add(file.getAbsolutePath());
			FileOperationRemoteAction operationRemoteAction = new FileOperationRemoteAction(
					highResResponse.getId(), "Import HRA",
					2, files);
			operationRemoteAction.setImportType(1);
			
			RemoteActionManager.SubRemoteActionListener subRemoteActionListener = new RemoteActionManager.SubRemoteActionListener() {
				@Override
				public void onProgress(ProgressResponse response) {
					Log.i(TAG, "onProgress: import " + response.getProgress());
					// ERROR passes on the import's own message id, and FINISHED sends
					// IMPORT_FINISHED, then cancels the sub-action by this item's id.
					if (response.getStatus() == RemoteResponse.RemoteStatus.ERROR) {
						Message msg = Message
								.obtain(null, ERROR);
						msg.arg1 = response.getMessageResId();
						handler.sendMessage(msg);
					} else if (response.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
						Message msg = Message
								.obtain(null, IMPORT_FINISHED);
						handler.sendMessage(msg);
						response.setStatus(RemoteResponse.RemoteStatus.RUNNING);
						RemoteActionManager.getInstance().cancelSubRemoteAction(
								highResRemoteAction.getId());
					}
				}
			};
			RemoteActionManager.getInstance().addSubRemoteAction(operationRemoteAction,
					subRemoteActionListener);
			Log.i(TAG, "started Import");
		}

		/**
		 * Turns a message into a state, then runs one processState step. Once that step ends the
		 * item, its entry and folder are removed, this looper is quit and the service stops if no
		 * items remain.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case IMPORT_FINISHED:
				state = CONFIRM_DOWNLOAD;
				break;
			case CONTINUE:
				Log.i(TAG, "msg CONTINUE: ");
				break;
			case ERROR:
				state = STATE_ERROR;
				errorMessage = msg.arg1;
				break;
			}
			if (processState()) {
				cleanUpItem(highResRemoteAction.getId());
				// Quitting the looper lets this HandlerThread's run end.
				quit();
				if (mDownloadMediaList.isEmpty()) {
					stopSelf();
				}
			}
			return false;
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			handler = new Handler(this);
			state = START_DOWNLOAD;
			processState();
		}
	}

	public HighResAudioRemoteDownloadService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Starting service");
		super.onCreate();
		mDownloadMediaList = new HashMap<>();
		isRunning = true;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		isRunning = false;
	}

	/**
	 * Deletes the direct children of a folder, then the folder itself, logging the children's
	 * total size; a plain file path is just deleted.
	 */
	private void cleanFileCache(String path) {
		Log.d(TAG, "Cleaning file cache");
		if (path == null) {
			Log.d(TAG, "Path to clean cannot be null");
			return;
		}
		long bytesBefore = 0;
		File file = new File(path);
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				bytesBefore += child.length();
				child.delete();
			}
		}
		file.delete();
		Log.d(TAG, "Deleted bytes: " + bytesBefore);
	}

	private void cleanUpItem(String itemId) {
		mDownloadMediaList.remove(itemId);
		// getHighResFolder recreates the folder if it is missing, so the delete always gets a
		// path.
		cleanFileCache(getHighResFolder(itemId).getAbsolutePath());
	}
	
	/**
	 * Returns highRes/itemId under the app's external files folder, creating each level as needed;
	 * the .nomedia marker keeps media scanners from indexing these downloads.
	 */
	private File getHighResFolder(String itemId){
		File cache = MusicBoxApplication.getAppContext()
				.getExternalFilesDir(null);
		if (!cache.exists()){
			cache.mkdir();
		}
		File file = new File(cache, ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File tmpItemsParentFolder = new File(cache, "highRes");
		if (!tmpItemsParentFolder.exists()){
			tmpItemsParentFolder.mkdir();
		}
		File tmpItemFolder = new File(tmpItemsParentFolder, itemId);
		if (!tmpItemFolder.exists()){
			tmpItemFolder.mkdirs();
		}
		return tmpItemFolder;
	}

	/**
	 * Interrupts the threads only while the copy thread is alive. The item's files and map entry
	 * are removed and its looper quit in every case. An unknown id only triggers the stop check.
	 */
	protected void cancelProcess(String itemId) {
		Log.d(TAG, "Cancel process " + itemId);
		if (mDownloadMediaList.containsKey(itemId)) {
			DownloadHighResFileThread thread = mDownloadMediaList.get(itemId);
			if (thread.downloadThread != null && thread.downloadThread.isAlive()) {
				Log.d(TAG, "Interrupting threads");
				thread.downloadThread.interrupt();
				thread.interrupt();
			}
			// Interrupting does not end a looper, so the item's looper is quit as well.
			thread.quit();
			cleanUpItem(itemId); 
		}
		if (mDownloadMediaList.isEmpty()){
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without extras carries no action and is ignored.
		if (intent.getExtras() == null)
			return START_NOT_STICKY;

		// Start intents create a new item and cancel intents end one by its action id.
		// START_NOT_STICKY keeps the system from recreating the service with these intents after
		// it is killed.
		if (RemoteActionManager.isStart(intent)) {

			HighResRemoteAction remoteAction = (HighResRemoteAction) RemoteActionManager
					.getRemoteAction(intent);
			ProgressResponse response = (ProgressResponse) RemoteActionManager
					.getRemoteResponse(intent);
			String itemId = remoteAction.getId();

			DownloadHighResFileThread downloadHighResFileThread = new DownloadHighResFileThread(
					itemId, remoteAction, response);
			// A second start with the same item id replaces the earlier entry in the map. The entry
			// exists before the thread starts, so an item that ends at once still removes it.
			mDownloadMediaList.put(itemId, downloadHighResFileThread);
			downloadHighResFileThread.start();

			Log.d(TAG, "Adding item to download: " + remoteAction.toString());
		} else if (RemoteActionManager.isCancel(intent))
			cancelProcess(RemoteActionManager.getActionId(intent));

		return START_NOT_STICKY;
	}

	public static boolean isRunning() {
		return isRunning;
	}

}
