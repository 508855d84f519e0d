/*
 * Shows the tracks of the logged-in account, grouped under album header rows, and sends their
 * downloads as remote actions to UPnP server devices, tracking each row's progress. When the
 * fragment is shown, onResume takes the session string and asks the REST service for a revision
 * number. Only when that differs from the last parsed one does it fetch the full list, rewrite it
 * into JSON and refill mItemList in place. After each load the fragment listens to the
 * remote-action proxies of supported servers, and progress messages then update the matching row
 * and record which proxy carries which track id. A tap stores the row in mPosition and opens a
 * dialog, whose confirm callback starts or cancels downloads.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioErrorResponse;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaItem;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaResponse;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaTrack;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaWrapper;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioUserData;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.HighResRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.utils.StringConverterFactory;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as the manager callback for the adapter and download dialog (onAlbumSelected,
 * onDialogConfirm) and as the listener for remote-action progress from server proxies.
 */
public class HighResAudioDownloadFragment extends DialogHostFragment implements HighResAudioManagerCallback, MediaRemoteActionProxy.RemoteActionListener {

    private static final String TAG = "HighResAudioDwnldFrag";
    /**
     * Bundle key under which onSaveInstanceState stores mItemList and onCreateView reads it back.
     */
    private static final String MEDIA_LIST = "MediaList";

    /**
     * Rows shown by the list: album header wrappers mixed with track wrappers, in the order
     * generateAlbumView builds. The adapter holds this same object, so loads and logout clear and
     * refill it in place, and it is only reassigned in onCreateView.
     */
    private ArrayList<HighResAudioMediaWrapper> mItemList;
    private HighResAudioMediaAdapter mAdapter;
    private TextView mUsername;
    private TextView mLogout, mEmptyView;
    private Gson mGson;
    /**
     * Session string copied from HighResAudioMainFragment in onResume and sent with every REST
     * call and every HighResRemoteAction; null or empty is treated as logged out.
     */
    String userData;
    private Activity mActivity;
    /**
     * Index into mItemList of the row whose dialog was opened last; onDialogConfirm reads it, so
     * it must be set before a dialog can confirm.
     */
    int mPosition = -1;
    /**
     * Maps each server proxy that has reported progress to the track ids (as strings) it reported,
     * so that a cancel can be routed to the right proxy.
     */
    HashMap<MediaRemoteActionProxy, List<String>> mPrx;

    // Keeps track of the revision_id
    private int revisionId = -1;

    // Keeps track if the current fragment is being shown
    private boolean isShown = false;

    // The device listener that subscribeToRemoteActions last registered with the media manager
    private UpnpControlPoint.DeviceListener serverListener;


    /**
     * Sends a cheap revision query and calls loadMediaList only when the returned number differs
     * from revisionId. Because revisionId starts at -1 and logout resets it to -1, the first check
     * after login reloads whenever the server returns any other number. Callbacks are delivered
     * through the MusicBoxApplication::runOnMainThread executor.
     */
    private void checkRevisionId() {
        Log.d(TAG, "Checking revisionId");
        Retrofit retrofit = new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.highres.url", "https://highresaudio.com/"))
                .addConverterFactory(new StringConverterFactory())
                .build();

        HighResAudioRestAPI service = retrofit.create(HighResAudioRestAPI.class);

        // The revision endpoint is keyed by the same session string as the list download.
        Call<String> mediaStringResponse = service.revisionPool(userData);
        mediaStringResponse.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String downloadMedia = response.body();
                if (downloadMedia == null) {
                    Log.e(TAG, "Error getting revision Id: empty response");
                    return;
                }

                // A body holding "response_status" is an error object rather than a number; the
                // revision check is dropped and the current list stays as it is.
                if (downloadMedia.contains("response_status")) {
                    return;
                }

                // The body is expected to be a plain integer. For example, "17" while revisionId
                // is 16 triggers a reload, and "16" leaves the list untouched.
                int revision = Integer.parseInt(downloadMedia);

                if (revision != revisionId) {
                    loadMediaList();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Error getting revision Id " + t.getLocalizedMessage());
            }
        });
    }

    // Returns false when no data is available or the download limit is reached
    private boolean handleInvalidSessionDownloadMediaError(String downloadMedia) {
        // Decides whether loadMediaList should stop. For NO_DATA and DOWNLOAD_LIMIT_REACHED the
        // caller goes on to clear the list, so the empty view shows. Any other error code makes
        // the caller return and keep the old rows.
        HighResAudioErrorResponse errorResponse = mGson.fromJson(downloadMedia, HighResAudioErrorResponse.class);
        switch (errorResponse.getErrorCode()) {
            case NO_DATA:
            case DOWNLOAD_LIMIT_REACHED:
                return false;

            default:
                return true;
        }
    }

    /**
     * Inserts an album header before each run of consecutive tracks that share an album title. For
     * example, tracks titled A, A, B give header A, track, track, header B, track. A later run of
     * A again (A, B, A) gets a second A header. A track with a null title gets no header and
     * leaves the previous title in place.
     */
    private List<HighResAudioMediaWrapper> generateAlbumView(List<HighResAudioMediaTrack> mediaList) {
        List<HighResAudioMediaWrapper> newMediaList = new ArrayList<>();

        String previousValue = "";

        for (HighResAudioMediaTrack mediaItem : mediaList) {
            // The header copies album-level fields from the first track of the run, so it can be
            // shown and later matched by title in onDialogConfirm.
            if (!(mediaItem.getAlbumTitle() == null) && !previousValue.equals(mediaItem.getAlbumTitle())) {
                HighResAudioMediaItem item = new HighResAudioMediaItem();
                item.setAlbumTitle(mediaItem.getAlbumTitle());
                item.setAlbumId(mediaItem.getAlbumId());
                item.setArtist(mediaItem.getArtist());
                item.setThumbURL(mediaItem.getThumbURL());
                item.setCover(mediaItem.getCover());
                item.setCoverSmall(mediaItem.getCoverSmall());
                item.setFormatId(mediaItem.getFormatId());
                item.setFormatName(mediaItem.getFormatName());
                newMediaList.add(new HighResAudioMediaWrapper(item, HighResAudioMediaWrapper.HighResType.TYPE_ALBUM));
                previousValue = mediaItem.getAlbumTitle();
            }
            newMediaList.add(new HighResAudioMediaWrapper(mediaItem, HighResAudioMediaWrapper.HighResType.TYPE_TRACK));
        }

        return newMediaList;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept for strings, toasts, runOnUiThread and the casts to MainActivity
        // that reach the UPnP media manager.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.highres_audio_manager, parent, false);
        // The instance is retained across configuration changes, so fields such as revisionId,
        // mPrx and serverListener outlive a recreated view.
        setRetainInstance(true);

        ListView list = (ListView) v.findViewById(R.id.itemsList);

        mUsername = (TextView) v.findViewById(R.id.username);
        mEmptyView = (TextView) v.findViewById(R.id.emptyList);
        mLogout = (TextView) v.findViewById(R.id.account_settings);
        mGson = new Gson();

        // Restores rows saved by onSaveInstanceState through the host's saved-state bundle;
        // otherwise the fragment starts with an empty list that onResume may fill.
        if (getSavedState() != null && getSavedState().containsKey(MEDIA_LIST)) {
            mItemList = (ArrayList<HighResAudioMediaWrapper>) getSavedState().getSerializable(MEDIA_LIST);
        }
        else {
            mItemList = new ArrayList<>();
        }

        // The proxy-to-track map is rebuilt with each view, so cancel routing only knows proxies
        // that reported progress since then.
        mPrx = new HashMap<>();

        // Passing this lets the adapter call back into onAlbumSelected for album rows.
        mAdapter = new HighResAudioMediaAdapter(mActivity, this, mItemList);
        list.setAdapter(mAdapter);
        list.setEmptyView(mEmptyView);

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens details only for track rows; showTrackDetails ignores album
                // headers.
                showTrackDetails(position);
                return true;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on either kind of row opens the download dialog for that position.
                showDownloadDialog(position);
            }
        });

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setTitle(getString(R.string.highres_logout));
                alertDialogBuilder.setMessage(getString(R.string.highres_logout_msg));
                String positiveButtonStr = getString(R.string.confirm);
                alertDialogBuilder.setCancelable(false).setPositiveButton(positiveButtonStr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout runs only after confirmation; the dialog cannot be
                                // cancelled by tapping outside it.
                                performLogout();
                            }
                        }
                );
                String negativeButtonStr = getString(R.string.cancel);
                alertDialogBuilder.setCancelable(false).setNegativeButton(negativeButtonStr,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        return v;
    }

    @Override
    public void onActionsUpdated(List<RemoteAction> remoteActions, MediaRemoteActionProxy remoteActionProxy) {

    }

    @Override
    public void onProgress(RemoteResponse response, MediaRemoteActionProxy remoteActionProxy) {
        Log.d(TAG, "Progress message received");
        // Only ProgressResponse messages carry the id, status and progress used below; anything
        // else is ignored.
        if (!(response instanceof ProgressResponse))
            return;

        final ProgressResponse newProgressResponse = (ProgressResponse)response;
        // The list and adapter are touched only on the UI thread, so the message is handled there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final HighResAudioMediaWrapper item = getHighResAudioItem(newProgressResponse.getId());

                Log.d(TAG, "Parsing message");
                if (item != null && (item.getHighResItem() instanceof HighResAudioMediaTrack)) {
                    final HighResAudioMediaTrack trackItem = (HighResAudioMediaTrack)item.getHighResItem();
                    // Records which proxy reports this track, adding each id at most once per
                    // proxy; onDialogConfirm uses this to send cancels.
                    if (mPrx.containsKey(remoteActionProxy)) {
                        if (!mPrx.get(remoteActionProxy).contains(String.valueOf(trackItem.getTrackId()))) {
                            mPrx.get(remoteActionProxy).add(String.valueOf(trackItem.getTrackId()));
                        }
                    }
                    else {
                        ArrayList<String> trackIds = new ArrayList<String>();
                        trackIds.add(String.valueOf(trackItem.getTrackId()));
                        mPrx.put(remoteActionProxy, trackIds);
                    }
                    Log.d(TAG, "Setting status to " + newProgressResponse.getStatus());
                    // RUNNING maps to DOWNLOADING and ERROR to ERROR. Other statuses leave the
                    // state as it is, apart from the FINISHED case below.
                    if (newProgressResponse.getStatus() == RemoteResponse.RemoteStatus.RUNNING) {
                        item.setDownloadState(HighResAudioMediaWrapper.DownloadState.DOWNLOADING);
                    }
                    else if (newProgressResponse.getStatus() == RemoteResponse.RemoteStatus.ERROR) {
                        item.setDownloadState(HighResAudioMediaWrapper.DownloadState.ERROR);
                    }
                    // The box resends its whole progress list, FINISHED entries included, so only a row
                    // still waiting or downloading takes a FINISHED as its own and counts it.
                    else if (newProgressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED
                            && (item.getDownloadState() == HighResAudioMediaWrapper.DownloadState.WAITING
                            || item.getDownloadState() == HighResAudioMediaWrapper.DownloadState.DOWNLOADING)) {
                        item.setDownloadState(HighResAudioMediaWrapper.DownloadState.COMPLETE);
                        if (item.getHighResItem() instanceof HighResAudioMediaTrack) {
                            HighResAudioMediaTrack itemToUpdate = (HighResAudioMediaTrack)item.getHighResItem();
                            // Counting the finished download here keeps the downloaded versus
                            // maxDownload check in onDialogConfirm current without a reload.
                            itemToUpdate.setDownloaded(itemToUpdate.getDownloaded() + 1);
                        }
                    }
                    // Update UI
                    Log.d(TAG, "Setting progress to " + newProgressResponse.getProgress());
                    // The progress value is stored for every accepted message, whatever its
                    // status.
                    item.setProgress(newProgressResponse.getProgress());
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    Log.e(TAG, "Message discarded");
                }
            }
        });
    }

    @Override
    public void onInteraction(RemoteInteraction remoteInteraction, MediaRemoteActionProxy remoteActionProxy) {
    }

    @Override
    protected void onFragmentShow() {
        super.onFragmentShow();
        isShown = true;
        // Being shown is signalled through onFragmentShow, which sets the flag first and then runs
        // onResume itself, so the load logic there also runs when the host shows this fragment.
        onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        isShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While not shown (before onFragmentShow or after onPause), a system resume does nothing;
        // the list is refreshed only for a visible fragment.
        if (isShown) {
            userData = HighResAudioMainFragment.userData;
            if ((userData == null) || (userData.isEmpty())) {
                mUsername.setText(mActivity.getString(R.string.account, "-"));
                mEmptyView.setText(mActivity.getString(R.string.highres_login));
            } else {
                // The account name and empty text are set only while there are no rows; otherwise
                // the current rows stay on screen while the revision is checked.
                if (mItemList.isEmpty()) {
                    mUsername.setText(mActivity.getString(R.string.account, getAccountInfo()));
                    mEmptyView.setText(mActivity.getString(R.string.highres_empty));
                }

                // Each resume with a session checks the revision, but the list is refetched only
                // when it changed.
                checkRevisionId();
            }
        }
    }

    private String getAccountInfo() {
        // Parses the session string as user JSON just to show the surname in the account line.
        HighResAudioUserData currentUser = mGson.fromJson(userData, HighResAudioUserData.class);
        return currentUser.getSurname();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this listener from the proxies and the device listener when the fragment is
        // finally destroyed, since it is retained across configuration changes.
        unsubscribeToRemoteActions();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // The list is stored before super and then handed to the host with setSavedState, which
        // onCreateView reads back.
        savedInstance.putSerializable(MEDIA_LIST, mItemList);
        super.onSaveInstanceState(savedInstance);
        setSavedState(savedInstance);
    }

    /**
     * Finds the track row whose integer trackId, written as a decimal string, equals the given id,
     * e.g. id "42" matches trackId 42. Album headers are skipped, and null is returned when
     * nothing matches.
     */
    private HighResAudioMediaWrapper getHighResAudioItem(String id) {
        if (mItemList != null) {
            for (HighResAudioMediaWrapper item : mItemList) {
                if (item.getHighResItem() instanceof HighResAudioMediaTrack) {
                    HighResAudioMediaTrack trackItem = (HighResAudioMediaTrack)item.getHighResItem();
                    if (String.valueOf(trackItem.getTrackId().intValue()).equals(id)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onAlbumSelected(int position) {
        showDownloadDialog(position);
    }

    @Override
    public void onDialogConfirm(boolean cancelPreviousDownloads, UpnpControlPoint.ServerDevice server) {
        // mPosition was set by showDownloadDialog just before the dialog opened.
        final HighResAudioMediaWrapper item = mItemList.get(mPosition);

        // Cancel downloads
        if (cancelPreviousDownloads) {
            // A cancel always resets the row to NOT_STARTED. A cancel request is sent only for a
            // track row, and only to proxies that reported progress for that track. An album
            // header only has its state reset.
            item.setDownloadState(HighResAudioMediaWrapper.DownloadState.NOT_STARTED);
            mAdapter.notifyDataSetChanged();
            if (item.getHighResItem() instanceof HighResAudioMediaTrack) {
                HighResAudioMediaTrack media = (HighResAudioMediaTrack)item.getHighResItem();
                // Every proxy that lists the track id receives the cancel, since progress for one
                // track may have come from more than one proxy.
                for (Map.Entry<MediaRemoteActionProxy, List<String>> entry : mPrx.entrySet()) {
                    for (String trackId : entry.getValue()) {
                        if (trackId.equals(String.valueOf(media.getTrackId()))) {
                            entry.getKey().cancelRemoteAction(String.valueOf(media.getTrackId()));
                        }
                    }
                }
            }
        }
        // START/RESUME downloads
        else {
            // A row already DOWNLOADING is not started again; the dialog offers cancellation for
            // such rows instead.
            if (item.getDownloadState() != HighResAudioMediaWrapper.DownloadState.DOWNLOADING) {
                HighResAudioMediaItem media = item.getHighResItem();
                if (media instanceof HighResAudioMediaTrack) {
                    // Check if it can be downloaded
                    HighResAudioMediaTrack newMedia = (HighResAudioMediaTrack)item.getHighResItem();
                    // The per-track download quota is checked locally. For example, downloaded 2
                    // with maxDownload 3 starts a job, while 3 and 3 shows the limit toast.
                    if (newMedia.getDownloaded() < newMedia.getMaxDownload()) {
                        HighResRemoteAction action = new HighResRemoteAction(newMedia.getTrackId(),
                                newMedia.getPaidId(),
                                newMedia.getFormatId(),
                                newMedia.getAlbumId(),
                                newMedia.getFileExt(),
                                newMedia.getTrackTitle(),
                                userData,
                                newMedia.getSize()
                        );
                        server.getRemoteActionProxy().startRemoteAction(action);
                        // The row waits until the first progress message moves it to DOWNLOADING,
                        // ERROR or COMPLETE.
                        item.setDownloadState(HighResAudioMediaWrapper.DownloadState.WAITING);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.highres_download_max_reached), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An album header starts every track row with the same album title that is not
                    // already downloading and is under its quota. The header itself matches its
                    // own title but is skipped because it is not a track.
                    for (HighResAudioMediaWrapper itemDownload : mItemList) {
                        if (media.getAlbumTitle().equals(itemDownload.getHighResItem().getAlbumTitle())) {
                            if (itemDownload.getHighResItem() instanceof HighResAudioMediaTrack) {
                                if (itemDownload.getDownloadState() != HighResAudioMediaWrapper.DownloadState.DOWNLOADING) {
                                    HighResAudioMediaTrack newMedia = (HighResAudioMediaTrack) itemDownload.getHighResItem();
                                    if (newMedia.getDownloaded() < newMedia.getMaxDownload()) {
                                        itemDownload.setDownloadState(HighResAudioMediaWrapper.DownloadState.DOWNLOADING);
                                        HighResRemoteAction action = new HighResRemoteAction(newMedia.getTrackId(),
                                                newMedia.getPaidId(),
                                                newMedia.getFormatId(),
                                                newMedia.getAlbumId(),
                                                newMedia.getFileExt(),
                                                newMedia.getTrackTitle(),
                                                userData,
                                                newMedia.getSize()
                                        );
                                        server.getRemoteActionProxy().startRemoteAction(action);
                                        itemDownload.setDownloadState(HighResAudioMediaWrapper.DownloadState.WAITING);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.highres_download_max_reached_item, newMedia.getTrackTitle()), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void loadMediaList() {
        Log.d(TAG, "Loading MediaList");
        // Fetches the full list for the session, replaces mItemList, refreshes the adapter and
        // then subscribes to server progress.
        Retrofit retrofit = new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.highres.url", "https://highresaudio.com/"))
                .addConverterFactory(new StringConverterFactory())
                .build();

        HighResAudioRestAPI service = retrofit.create(HighResAudioRestAPI.class);

        Call<String> mediaStringResponse = service.downloadMediaList(userData);
        mediaStringResponse.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String downloadMedia = response.body();
                if (downloadMedia == null) {
                    okhttp3.Response raw = response.raw();
                    // With no body, the toast shows the HTTP status code and reason, e.g. "404 Not
                    // Found", or "error" when there is no raw response.
                    String errorMsg = raw != null ? raw.code() + " " + raw.message() : "error";
                    showDownloadMediaError(errorMsg);
                    return;
                }

                // Error objects are first given to handleInvalidSessionDownloadMediaError. Only
                // NO_DATA and DOWNLOAD_LIMIT_REACHED go on to the clearing below.
                if (downloadMedia.contains("response_status")) {
                    if (handleInvalidSessionDownloadMediaError(downloadMedia))
                        return;
                }
                mItemList.clear();
                // Only a body that mentions "maxDownload" is parsed as tracks; otherwise the list
                // stays empty and the empty view shows.
                if (downloadMedia.contains("maxDownload")) {
                    List<HighResAudioMediaWrapper> mediaList = parseMediaList(downloadMedia);
                    mItemList.addAll(mediaList);
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        mLogout.setVisibility(View.VISIBLE);
                    }
                });

                // Progress subscription is refreshed after every load, including one that found no
                // tracks.
                subscribeToRemoteActions();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The localized message is preferred, with getMessage as the fallback when it is
                // null or empty.
                String message = t.getLocalizedMessage() != null && !t.getLocalizedMessage().isEmpty()
                        ? t.getLocalizedMessage() : t.getMessage();
                showDownloadMediaError(message);
            }
        });
    }

    private List<HighResAudioMediaWrapper> parseMediaList(String mediaList) {
        // Fix list to JSON List compliance
        mediaList = mediaList.substring(1, mediaList.length()-1);
        // Turns the server's array into an object. For example,
        // [{"revissionID":"12"},{"trackId":...}] loses its brackets and becomes
        // {"revision":12,"list":[{"trackId":...}]}. If the first element is not exactly that
        // revision object, no "list" wrapper is added, but "]}" is still appended.
        mediaList = mediaList.replaceAll("\\{\"revissionID\":\"(\\d+)\"\\}\\,\\{", "{\"revision\":$1,\"list\":[{") + "]}";
        // Numeric fields arrive as quoted digits and are unquoted so Gson reads them as numbers,
        // e.g. "maxDownload":"3" becomes "maxDownload":3.
        mediaList = mediaList.replaceAll("\"maxDownload\":\"(\\d+)\"", "\"maxDownload\":$1");
        mediaList = mediaList.replaceAll("\"size\":\"(\\d+)\"", "\"size\":$1");
        mediaList = mediaList.replaceAll("\"date\":\"(\\d+)\"", "\"date\":$1");
        mediaList = mediaList.replaceAll("\"downloaded\":\"(\\d+)\"", "\"downloaded\":$1");
        mediaList = mediaList.replaceAll("\"trackNumber\":\"(\\d+)\"", "\"trackNumber\":$1");
        // Every pair of adjacent quotes, such as an empty string value, becomes null, so such
        // fields parse as null rather than "".
        mediaList = mediaList.replaceAll("\"\"", "null");
        // This literal escape sequence is removed wherever it appears before parsing.
        mediaList = mediaList.replaceAll("\\%83\\%C2", "");
        // Each %22 becomes a backslash-escaped quote, so it stays inside its JSON string value.
        mediaList = mediaList.replaceAll("%22", "\\\\\"");

        HighResAudioMediaResponse response = mGson.fromJson(mediaList, HighResAudioMediaResponse.class);
        // The parsed revision becomes the value that later checkRevisionId calls compare against.
        revisionId = response.getRevision();
        List<HighResAudioMediaWrapper> album = generateAlbumView(response.getList());

        return album;
    }

    /**
     * Blanks the stored username, password and session in preferences, clears both session copies,
     * empties the list and resets revisionId so the next login reloads.
     */
    private void performLogout() {
        // Delete user data and refresh view
        mActivity.getSharedPreferences(mActivity.getString(R.string.pref_highres), Context.MODE_PRIVATE)
                .edit()
                .putString(mActivity.getString(R.string.pref_highres_username), "")
                .putString(mActivity.getString(R.string.pref_highres_password), "")
                .putString(mActivity.getString(R.string.pref_highres_userdata), "")
                .apply();

        mUsername.setText(mActivity.getString(R.string.account, "-"));
        mEmptyView.setText(mActivity.getString(R.string.highres_login));

        HighResAudioMainFragment.userData = null;
        userData = null;

        mLogout.setVisibility(View.INVISIBLE);
        mItemList.clear();
        mAdapter.notifyDataSetChanged();

        // With revisionId back at -1, the next revision check after a new login refetches the list
        // unless the server returns -1.
        revisionId = -1;
    }

    /**
     * Both branches open the same dialog, titled with the track title for a track row or the album
     * title for a header. The dialog is flagged as DOWNLOADING so it can offer cancellation. The
     * position is stored for onDialogConfirm.
     */
    private void showDownloadDialog(int position) {
        HighResAudioMediaWrapper item = mItemList.get(position);
        HighResAudioMediaItem media = item.getHighResItem();
        if (media instanceof HighResAudioMediaTrack) {
            HighResAudioMediaTrack newMedia = (HighResAudioMediaTrack) media;
            DialogFragment downloadDialog = HighResAudioDownloadDialog.newInstance(
                    item.getDownloadState() == HighResAudioMediaWrapper.DownloadState.DOWNLOADING,
                    newMedia.getTrackTitle(), this);
            mPosition = position;
            downloadDialog.show(getFragmentManager(), null);
        }
        else {
            DialogFragment downloadDialog = HighResAudioDownloadDialog.newInstance(
                    item.getDownloadState() == HighResAudioMediaWrapper.DownloadState.DOWNLOADING,
                    media.getAlbumTitle(), this);
            mPosition = position;
            downloadDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Errors are shown to the user as a long toast and also logged.
     */
    private void showDownloadMediaError(String errorMessage) {
        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
        Log.e(TAG, "downloadMediaError: " + errorMessage);
    }

    /**
     * Only track rows have a details dialog; long presses on album headers do nothing.
     */
    private void showTrackDetails(int position) {
        HighResAudioMediaItem item = mItemList.get(position).getHighResItem();
        if (item instanceof HighResAudioMediaTrack) {
            HighResAudioTrackDetailsDialog trackDetailsDialog = HighResAudioTrackDetailsDialog.newInstance((HighResAudioMediaTrack)item);
            trackDetailsDialog.show(getFragmentManager(), null);
        }
    }

    private void subscribeToRemoteActions() {
        // Registers with every supported server known now that has a proxy, then keeps
        // registrations in step as servers appear and disappear.
        for (UpnpControlPoint.ServerDevice device : ((MainActivity) mActivity).getUpnpMediaManager().getServers()) {
            if (MusicBoxApplication.isSupportedManufacturer(device.getManufacturer())) {
                MediaRemoteActionProxy remoteActionProxy = device.getRemoteActionProxy();
                if (remoteActionProxy != null) {
                    Log.d(TAG, "Subscribing to: " + device.getFriendlyName());
                    remoteActionProxy.addListener(this);
                }
            }
        }

        // The device callbacks cast each device to ServerDevice, since this listener is registered
        // as a server listener.
        UpnpControlPoint.DeviceListener listener = new UpnpControlPoint.DeviceListener() {

            @Override
            public void deviceAdded(UpnpControlPoint.UpnpDevice added) {
                if (MusicBoxApplication.isSupportedManufacturer(added.getManufacturer())) {
                    MediaRemoteActionProxy remoteActionProxy = ((UpnpControlPoint.ServerDevice)added).getRemoteActionProxy();
                    if (remoteActionProxy != null) {
                        Log.d(TAG, "Subscribing to: " + added.getFriendlyName());
                        remoteActionProxy.addListener(HighResAudioDownloadFragment.this);
                    }
                }
            }

            @Override
            public void deviceRemoved(UpnpControlPoint.UpnpDevice removed) {
                if (MusicBoxApplication.isSupportedManufacturer(removed.getManufacturer())) {
                    MediaRemoteActionProxy remoteActionProxy = ((UpnpControlPoint.ServerDevice)removed).getRemoteActionProxy();
                    if (remoteActionProxy != null) {
                        Log.d(TAG, "Unsubscribing from: " + removed.getFriendlyName());
                        remoteActionProxy.removeListener(HighResAudioDownloadFragment.this);
                    }
                }
            }
        };

        // replaces the one an earlier load registered
        ((MainActivity) mActivity).getUpnpMediaManager().removeServerListener(serverListener);
        // Remembering the listener lets the next load and onDestroy remove exactly this
        // registration.
        serverListener = listener;
        ((MainActivity) mActivity).getUpnpMediaManager().addServerListener(listener);
    }

    /**
     * Removes this listener from the servers known now, and the device listener registered in
     * subscribeToRemoteActions from the media manager.
     */
    private void unsubscribeToRemoteActions() {
        ((MainActivity) mActivity).getUpnpMediaManager().removeServerListener(serverListener);
        for (UpnpControlPoint.ServerDevice device : ((MainActivity) mActivity).getUpnpMediaManager().getServers()) {
            if (MusicBoxApplication.isSupportedManufacturer(device.getManufacturer())) {
                MediaRemoteActionProxy remoteActionProxy = device.getRemoteActionProxy();
                if (remoteActionProxy != null) {
                    remoteActionProxy.removeListener(this);
                }
            }
        }
    }
}
