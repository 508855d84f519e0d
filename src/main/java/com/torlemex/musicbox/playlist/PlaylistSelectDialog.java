/*
 * Shows a picker, which the user cannot dismiss by backing out, that lists one service's
 * playlists, lets the user pick one or create a new one, and reports the outcome to the target
 * fragment through DialogClickListener. onCreateDialog reads the service name and media item from
 * the arguments and builds the list and title. onStart rewires the positive button and starts
 * queryPlaylists, whose asynchronous results are moved into the shared playlists list on the UI
 * thread. The new-playlist path hides this dialog, shows a StringInputDialog aimed back at this
 * fragment, and onInputEntered either shows this dialog again or creates the playlist and
 * finishes. Each finishing path shown goes through selectPlaylist, which passes a null id on
 * cancel or failure.
 */
package com.torlemex.musicbox.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.dialogs.StringInputDialog;

import java.util.ArrayList;

public class PlaylistSelectDialog extends DialogFragment implements StringInputDialog.StringInputListener {

    private static final String SERVICE_KEY = "service";
    private static final String MEDIA_ITEM_KEY = "mediaItem";

    private static final String PLAYLIST_SELECT_DIALOG_TAG = "PlaylistSelectDialog";

    /**
     * Set from the target fragment in onCreate; selectPlaylist hands it the chosen id, or null,
     * together with the media item.
     */
    private DialogClickListener listener = null;
    private MainActivity activity;
    private Context context;
    private View rootView = null;
    private String serviceName = "";
    private MediaItem mediaItem = null;
    /**
     * Created in setupListView and held by reference by the adapter, so every change to it must be
     * followed by notifyDataSetChanged; playlistExists also checks new names against it.
     */
    private ArrayList<PlaylistItem> playlists = null;
    private ListView listView = null;
    private PlaylistSelectAdapter adapter = null;
    private String selectedPlaylistId = "";

    public interface DialogClickListener {
        void onPlaylistChosen(String playlistId, MediaItem mediaItem);
    }

    /**
     * Clears the list, then starts an asynchronous browse of the service; the completion listener
     * copies PlaylistItem results into playlists and may ask the handler for further pages.
     */
    private void queryPlaylists() {
        // Emptying first means a repeated call, such as a second onStart, starts over rather than
        // appending duplicates.
        if (playlists != null) {
            playlists.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        final ArrayList<MediaItem> results = new ArrayList<>();
        // The handler fills this results list, which the completion listener drains after each
        // page.
        MediaQueryAsyncHandler queryHandler = new MediaQueryAsyncHandler(context, results, serviceName);
        queryHandler.setStatusListener(new OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(MediaQueryAsyncHandler handler, final QueryParams params, final long newStartingIndex) {
                // If the activity reference is null, there is no UI thread to post to, so the page
                // is dropped.
                if (activity == null)
                    return;
                // Views and the adapter are only touched on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (params.getErrorCode() != MediaQueryAsyncHandler.ErrorCode.NO_ERROR) {
                            // Resources are only read while the fragment is attached. The error
                            // code's numeric value indexes the error string array, so code 2 shows
                            // the third string.
                            if (PlaylistSelectDialog.this.isAdded()) {
                                String[] errors = context.getResources().getStringArray(R.array.search_error_strings);
                                String text = errors[params.getErrorCode().getCode()];
                                ((TextView) listView.getEmptyView()).setText(text);
                            }
                            return;
                        }
                        // Failures while moving results are only logged, and the adapter is still
                        // refreshed with whatever was copied.
                        try {
                            for (MediaItem item : results) {
                                if (item instanceof PlaylistItem)
                                    playlists.add((PlaylistItem) item);
                            }
                            // Cleared so the next page's results are not added a second time.
                            results.clear();
                        } catch (Exception e) {
                            Log.i(PLAYLIST_SELECT_DIALOG_TAG, "Overlapped list results: " + e.getMessage());
                        }
                        adapter.notifyDataSetChanged();
                        // More pages are requested only while a page timeout is set and the
                        // handler reports a non-zero next index.
                        if (params.getPageTimeout() > 0 && newStartingIndex != 0) {
                            handler.browseRadio(params);
                        }
                        // The "no match" text is shown only when the browse is finished with
                        // nothing found, so it does not flash between pages.
                        if (playlists.size() == 0 && params.getPageTimeout() == 0)
                            ((TextView) listView.getEmptyView()).setText(R.string.no_match_found);
                    }
                });
            }
        });

        // Starts from index 0 with NOMATCH, so this is a browse rather than a text search.
        QueryParams browseParams = queryHandler.new QueryParams(0, 0, 0);
        browseParams.setMatchType(MatchType.NOMATCH);
        queryHandler.queryNextPage(browseParams);
    }

    /**
     * The service name and media item travel in the arguments bundle, so they are read back in
     * onCreateDialog after any re-creation.
     */
    public static PlaylistSelectDialog newInstance(String service, MediaItem mediaItem) {
        PlaylistSelectDialog dialog = new PlaylistSelectDialog();
        Bundle args = new Bundle();
        args.putString(SERVICE_KEY, service);
        args.putSerializable(MEDIA_ITEM_KEY, mediaItem);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Without arguments, serviceName stays empty and mediaItem null, so the generic title is used
     * and a created playlist is reported with a null item.
     */
    public static PlaylistSelectDialog newEmptyInstance() {
        return new PlaylistSelectDialog();
    }

    /**
     * Suggests a default name from the item's parent id. If that name is taken, it tries suffixes
     * 1 to 10: with "Jazz" and "Jazz 1" in use, the suggestion is "Jazz 2". If all ten are taken,
     * there is no default.
     */
    private void showNewPlaylistDialog() {

        String initialName = null;
        if (mediaItem != null) {
            String parentId = mediaItem.getParentId();
            if (parentId != null && playlistExists(parentId)) {
                int ix = 0;
                // The post-increment means the check sees ix values 0 to 9 and builds names with
                // suffixes 1 to 10.
                while (ix++ < 10) {
                    String next = mediaItem.getParentId() + " " + ix;
                    if (playlistExists(next) == false) {
                        initialName = next;
                        break;
                    }
                }
            }
            else {
                // The parent id is used as is here, and a null parent id leaves the prompt without
                // a default.
                initialName = parentId;
            }
        }

        StringInputDialog d = StringInputDialog.newInstance();
        Bundle args = new Bundle();
        Resources res = activity.getResources();
        args.putString("dlgTitle", res.getString(R.string.playlistMgr_newPlaylist));
        args.putString("dlgMessage", res.getString(R.string.playlistNew_namePrompt));
        if (initialName != null)
            args.putString("dlgDefaultTxt", initialName);
        d.setArguments(args);
        // Targets this fragment so the prompt's answer comes back through onInputEntered.
        d.setTargetFragment(this, 0);
        d.show(getFragmentManager(),"newDialog");
        // hidden while the name prompt is open; shown again in onInputEntered
        getDialog().hide();
    }

    /**
     * Linear, case-sensitive scan comparing each playlist's parent id with the candidate name.
     */
    private boolean playlistExists(String newName) {
        for (PlaylistItem pl : playlists) {
            if (pl.getParentId().equals(newName))
                return true;
        }

        return false;
    }

    /**
     * The single exit for this dialog: it notifies the listener, then dismisses.
     */
    private void selectPlaylist(String playlistName, MediaItem mediaItem) {
        listener.onPlaylistChosen(playlistName, mediaItem);
        dismiss();
    }

    private void setupListView(View view) {
        listView = (ListView) view.findViewById(R.id.playlistSelect_playlistListview);
        playlists = new ArrayList<>();
        adapter = new PlaylistSelectAdapter(activity, playlists);
        listView.setAdapter(adapter);
        // The row position indexes straight into playlists, which is the same list the adapter
        // shows.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPlaylistId = playlists.get(position).getItemId();
                Log.d(PLAYLIST_SELECT_DIALOG_TAG, "onItemClick: Selected playlist " + selectedPlaylistId + ", " + playlists.get(position).getParentId());
                selectPlaylist(selectedPlaylistId, mediaItem);
            }
        });

        TextView emptyView = (TextView) view.findViewById(R.id.playlistSelect_emptyView);
        // The empty view doubles as the status line for errors and "no match" text.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onInputEntered(String text, String tag) {
        // A null text means the prompt produced no name, so this dialog is shown again and stays
        // open.
        if (text == null) {
            getDialog().show();
            return;
        }
        // A duplicate name brings this dialog back with a toast instead of creating a second
        // playlist with that name.
        boolean exists = playlistExists(text);
        if (exists) {
            getDialog().show();
            Toast toast = Toast.makeText(context, text + context.getString(R.string.playlistMgr_exists), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Both callbacks close the dialog; an error is reported as a null playlist id, the same as
        // cancel.
        MediaQueryAsyncHandler queryHandler = new MediaQueryAsyncHandler(MusicBoxApplication.getAppContext(), null, serviceName);
        queryHandler.createPlaylist(text, new QueryCallback() {
            @Override
            public void onError(int code, String message) {
                selectPlaylist(null, mediaItem);
            }

            @Override
            public void onResult(String playlistId) {
                selectPlaylist(playlistId, mediaItem);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Only the buttons or a list tap can close the dialog.
        setCancelable(false);

        // A target fragment that does not implement DialogClickListener fails here with a clearer
        // message.
        if (listener == null) {
            try {
                listener = (DialogClickListener) getTargetFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.playlist_select_dialog, (ViewGroup) getActivity().findViewById(R.id.playlistSelect));
        rootView = view;

        Bundle args = getArguments();
        // Arguments are absent after newEmptyInstance, and the defaults then stay in place.
        if (args != null) {
            serviceName = args.getString(SERVICE_KEY, "");
            mediaItem = (MediaItem) args.getSerializable(MEDIA_ITEM_KEY);
        }
        activity = (MainActivity) getActivity();
        context = getContext();
        setupListView(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Title choice: an explicit service name wins; otherwise a service key derived from the
        // media item's id is used; otherwise the generic title is shown.
        if(serviceName.isEmpty()) {
            if(mediaItem == null || MediaQueryAsyncHandler.getServiceKey(mediaItem.getItemId()).isEmpty())
                builder.setTitle(getString(R.string.playlistSelect_title));
            else
                builder.setTitle(getString(R.string.playlistSelect_service_title,
                        MediaQueryAsyncHandler.getServiceDisplayName(MediaQueryAsyncHandler.getServiceKey(mediaItem.getItemId()))));
        }
        else {
            builder.setTitle(getString(R.string.playlistSelect_service_title,
                    MediaQueryAsyncHandler.getServiceDisplayName(serviceName)));
        }

        // The listener is left empty so that the button exists; onStart replaces its click
        // handling.
        builder
                .setCancelable(false)
                .setPositiveButton(R.string.playlistSelect_newPlaylist,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                            }
                        });
        builder
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports a null playlist id to the listener before closing.
                        selectPlaylist(null, mediaItem);
                    }
                });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the inflated view from any parent it still has.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
    }

    @Override
    public void onStart() {
        Log.i(PLAYLIST_SELECT_DIALOG_TAG, "onStart");
        super.onStart();

        // Replacing the button's own click listener once the dialog exists stops AlertDialog from
        // dismissing on that press, so the picker stays behind the name prompt.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button next = dialog.getButton(Dialog.BUTTON_POSITIVE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPlaylistDialog();
            }
        });
        // Runs on every start, and queryPlaylists empties the list first.
        queryPlaylists();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
