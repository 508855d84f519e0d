package com.torlemex.musicbox.VoiceCmd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaSelectDialogFragment;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import java.util.ArrayList;

/**
 * The class does quite a lot. It defines cmd words and a structure for search types.
 * Interprets the return values to process the user request. If search hit causes the Tab layer to popup
 * with the media list and menu.
 */
public class VoiceSearchFragment extends DialogHostFragment
        implements MediaSelectDialogFragment.DialogClickListener,  MediaQueryAsyncHandler.OnQueryCompleteListener
{
    private static final String TAG = "VoiceCmdFragment";
    public static final int MODE_PLAY_NOW = 0;
    public static final int MODE_ENQUEUE = 1;

    private int searchType;
    private static final int  SEARCH_ARTIST =0;
    private static final int  SEARCH_ALBUM = 1;
    private static final int  SEARCH_PLAYLIST = 2;
    private static final int  SEARCH_TRACK = 3;

    /**
     * Collects hits across the queries of one play search; playSearch and applyAction clear it.
     */
    private ArrayList<MediaItem> resultItems = null;
    private int resultCount;
    private MediaQueryAsyncHandler searchQuery;
    private MediaQueryAsyncHandler.QueryParams searchRequest;
    private String searchTerm;
    private MainActivity activity;
    private MediaQueryAsyncHandler.PlayAction playAction;
    /**
     * Taken from the OpenHomeStack control point on the first search and kept afterwards.
     */
    private UpnpControlPoint renderer = null;
    /**
     * Shared with every MediaQueryAsyncHandler created here, which fills it; onQueryComplete moves
     * its contents into resultItems and clears it.
     */
    private ArrayList<MediaItem> pendingItems = new ArrayList<>();

    /**
     * Start the search. Process user string defining which search WS to use.
     * Will do a sequential search on all types if no hits.
     */
    private int startSearch(String searchStr) {
        // Every search starts with artists; onQueryComplete moves on to album, playlist and track
        // while nothing has matched.
        searchType = SEARCH_ARTIST;
        return runSearch(searchStr);
    };

    /**
     * Add items from the result list to the play queue.
     * @param action: Enum either first entry and then add trailing, or add all
     */
    private void enqueueResults(final MediaQueryAsyncHandler.PlayAction action) {
        UpnpControlPoint.RendererDevice playerRenderer = renderer.getPlayerRenderer();
        if (playerRenderer == null) {
            Log.v(TAG, "No renderer selected..!");
            // Without a player renderer the user picks an action in the select dialog;
            // applyAction then reruns the whole search with that action.
            showPlayFromHereDialog(resultItems.get(0).getTitle());
            return;
        }

        PlayQueueInsertHandler pqih = new PlayQueueInsertHandler(playerRenderer, action);

        // The first item is always inserted, and later ones only while each inserted item is a
        // track. Example: [track, track, album, track] inserts the first three.
        for (MediaItem item : resultItems) {
            ((MainActivity) getActivity()).getNowPlayingPrimary().loadItem(item, pqih);
            if (item.getType() != MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
                break;
        }

        // Enqueueing stays on the current tab; only the play actions switch to Now Playing.
        if (action == MediaQueryAsyncHandler.PlayAction.PLAYNOW || action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    /* Show the current Now Playing items */
                    ((MainActivity) getActivity()).showNowPlayingTab();
                }
            });
        }
    }

    /**
     * Search playlists for the given search term
     */
    private void searchPlaylists(String type, String searchString){
        if (renderer == null)
            renderer = OpenHomeStack.peekInstance().getControlPoint();

        searchQuery = new MediaQueryAsyncHandler(getActivity().getBaseContext(), pendingItems, type);
        searchQuery.setStatusListener(this);
        // The first argument equals SEARCH_PLAYLIST, as each search method passes its own type
        // constant; onQueryComplete logs it back through getPosition.
        searchRequest = searchQuery.new QueryParams(2, 0, 0);
        searchRequest.setSearchTerm(searchString);
        searchRequest.setMatchType(MediaQueryAsyncHandler.MatchType.CONTAINS);
        searchQuery.browseRadio(searchRequest);
    }

    /**
     * Search artists for the given search term
     */
    private void searchArtists(String type, String searchString){
        if (renderer == null)
            renderer = OpenHomeStack.peekInstance().getControlPoint();

        searchQuery = new MediaQueryAsyncHandler(getActivity().getBaseContext(), pendingItems, type);
        searchQuery.setStatusListener(this);
        searchRequest = searchQuery.new QueryParams(0, 0, 0);
        searchRequest.setSearchTerm(searchString);
        searchRequest.setMatchType(MediaQueryAsyncHandler.MatchType.CONTAINS);
        searchQuery.browseByRelease(searchRequest);
    }

    /**
     * Search albums for the given search term
     */
    private void searchAlbums(String type, String searchString){
        if (renderer == null)
            renderer = OpenHomeStack.peekInstance().getControlPoint();

        searchQuery = new MediaQueryAsyncHandler(getActivity().getBaseContext(), pendingItems, type);
        searchQuery.setStatusListener(this);
        searchRequest = searchQuery.new QueryParams(1, 0, 0);
        searchRequest.setSearchTerm(searchString);
        searchRequest.setMatchType(MediaQueryAsyncHandler.MatchType.CONTAINS);
        searchQuery.browseTopTracks(searchRequest);
    }

    /**
     * Search tracks for the given search term
     */
    private void searchTracks(String type, String searchString){
        if (renderer == null)
            renderer = OpenHomeStack.peekInstance().getControlPoint();

        searchQuery = new MediaQueryAsyncHandler(getActivity().getBaseContext(), pendingItems, type);
        searchQuery.setStatusListener(this);
        searchRequest = searchQuery.new QueryParams(3, 0, 0);
        searchRequest.setSearchTerm(searchString);
        searchRequest.setMatchType(MediaQueryAsyncHandler.MatchType.CONTAINS);
        searchQuery.browseHistory(searchRequest);
    }

    /**
     * Show the select dialog for the given item so the user can choose how to play it.
     */
    private void showPlayFromHereDialog(String name) {
        MediaSelectDialogFragment dialog = MediaSelectDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", name);
        args.putBoolean("playFromHere", true);
        dialog.setArguments(args);
        dialog.setTargetFragment(VoiceSearchFragment.this, 0);
        dialog.show(getFragmentManager(), "VoiceCmdopenSelectDialog");
    }

    /**
     * Returns 1 without querying when the drawer is on YouTube; playSearch passes this on and the
     * caller falls back to a plain search. Otherwise returns 0, even for an unknown searchType
     * where no query starts.
     */
    private int runSearch(String searchStr) {
        Log.v(TAG, "processSearch: Type: "+ searchType + " String:" + searchStr);
        // Reset so onQueryComplete sees zero and can move on to the next search type.
        resultCount = 0;
        String type;

        if (((MainActivity)getActivity()).getDrawerPosition().equals(MainActivity.NavDrawerPosition.TIDAL)) {
            type = "tidal";
        } else if (((MainActivity)getActivity()).getDrawerPosition().equals(MainActivity.NavDrawerPosition.SPOTIFY)) {
                type = "spotify";
        } else if (((MainActivity)getActivity()).getDrawerPosition().equals(MainActivity.NavDrawerPosition.QOBUZ)) {
            type = "qobuz";
        } else if (((MainActivity)getActivity()).getDrawerPosition().equals(MainActivity.NavDrawerPosition.YOUTUBE)) {
            return 1;
        } else {
            // Empty type for any drawer position other than the listed services.
            type = "";
        }

        switch (searchType) {
            case SEARCH_ARTIST:
                searchArtists(type, searchStr);
                break;

            case SEARCH_ALBUM:
                searchAlbums(type, searchStr);
                break;

            case SEARCH_PLAYLIST:
                searchPlaylists(type, searchStr);
                break;

            case SEARCH_TRACK:
                searchTracks(type, searchStr);
                break;

            default:
                Log.v(TAG, "processSearch: Unrecognised search tag: " + searchType);
        }
        return 0;
    }

    /**
     * Show dialog to user to indicate no search type found a match.
     */
    private void showNoMatchesDialog(String searchTerm) {
        MessageDialog dialog = MessageDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", getActivity().getString(R.string.voiceRecognition_NoMatchesDlgTitle));
        args.putString("dlgMessage", getActivity().getString(R.string.voiceRecognition_NoMatchesDlgMsg,searchTerm));
        dialog.setArguments(args);
        dialog.setTargetFragment(VoiceSearchFragment.this, 0);
        dialog.show(getFragmentManager(), "VoiceCmdshowNoMatchesDialog");
    }

    /**
     * Launch user requested play search. Will add hits to play queue...
     * @return 0 indicates success in search.
     */
    public int playSearch(String searchStr)
    {
        Log.v(TAG, "Play: " + searchStr);
        // Default for voice play; applyAction can replace it and rerun the search.
        playAction = MediaQueryAsyncHandler.PlayAction.PLAYNOW;
        searchTerm = searchStr;
        if (resultItems == null)
            resultItems = new ArrayList<>();
        else
            resultItems.clear();
        return startSearch(searchStr);
    }

    /**
     * Show dialog to user to indicate this cmd string is not recognised
     * @param cmdString String sent from google speech services
     */
    public void showUnrecognisedDialog(String cmdString) {

        MessageDialog dialog = MessageDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", getActivity().getString(R.string.voiceRecognition_cmdNotRecognisedDlgTitle));
        args.putString("dlgMessage", getActivity().getString(R.string.voiceRecognition_cmdNotRecognisedString, cmdString)
        +'\n'+'\n'+getActivity().getString(R.string.voiceRecognition_cmdNotRecognisedCmds)
        +'\n'+'\t' +getActivity().getString(R.string.voiceRecognition_CmdFind)+" "+getActivity().getString(R.string.artist)+"|"+getActivity().getString(R.string.playlist)+"|"+getActivity().getString(R.string.album)+"|"+getActivity().getString(R.string.track)
        +'\n'+'\t' +getActivity().getString(R.string.voiceRecognition_CmdSearch)+" "+getActivity().getString(R.string.artist)+"|"+getActivity().getString(R.string.playlist)+"|"+getActivity().getString(R.string.album)+"|"+getActivity().getString(R.string.track)
        +'\n'+'\t' +getActivity().getString(R.string.voiceRecognition_CmdPlay)  +" "+getActivity().getString(R.string.artist)+"|"+getActivity().getString(R.string.playlist)+"|"+getActivity().getString(R.string.album)+"|"+getActivity().getString(R.string.track));
        dialog.setArguments(args);
        dialog.setTargetFragment(VoiceSearchFragment.this, 0);
        dialog.show(getFragmentManager(), "VoiceCmdNotRecognisedDialog");
    }

    /**
     * Called once per query. A hit adds reqCount to resultCount and enqueues everything collected
     * so far; an empty answer with nothing found yet tries the next search type.
     */
    @Override
    public void onQueryComplete(MediaQueryAsyncHandler query, final MediaQueryAsyncHandler.QueryParams request, final long reqCount) {
        Log.v(TAG, "QueryComplete: " + reqCount + " SearchType: " + request.getPosition()+" ReqCount="+request.getPageTimeout());

        // Run on the UI thread because this may show dialogs, start a new query and switch tabs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resultLimit = 3;
                if (reqCount >0) {
                    for (MediaItem item : pendingItems){
                        resultItems.add(item);
                    }
                    pendingItems.clear();
                    resultCount +=reqCount;
                } else if(resultCount == 0){
                    Log.v(TAG, "No Matches: "+searchType);
                    // resultLimit equals SEARCH_TRACK, so types run artist, album, playlist,
                    // track; a phrase matching nothing makes four queries before the no-matches
                    // dialog.
                    if (searchType < resultLimit) {
                        searchType++;
                        runSearch(searchTerm);
                    } else
                    {
                        showNoMatchesDialog(request.getSearchTerm());
                    }
                    return;
                }
                if(resultCount > 0){
                    enqueueResults(playAction);
                }
            }
        });
    }

    @Override
    public void applyAction(MediaQueryAsyncHandler.PlayAction action) {
        playAction = action;
        // Restarts from the artist search with an empty resultItems, so earlier hits are not
        // enqueued again.
        resultItems.clear();
        startSearch(searchTerm);
    }

    @Override
    public void onOperationFinished(MediaQueryAsyncHandler.PlayAction action) {
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // Stored for onQueryComplete, which posts its work to this activity.
        this.activity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its query state and result lists, across activity recreation.
        setRetainInstance(true);
    }


    public static VoiceSearchFragment newInstance() {
        return new VoiceSearchFragment();
    }
}
