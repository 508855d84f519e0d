/*
 * Shows and edits tag metadata for one track, an album or a list of tracks on the selected media
 * server, through that server's remote action proxy. onCreateView turns the arguments into trimmed
 * ids and a requestId, setupViews builds the header controls and list, and onStart registers this
 * fragment as a listener and sends a GET when it holds no items. onResponse accepts only responses
 * with this requestId and applies them on the UI thread: GET fills the item list shared with the
 * adapter and sets which buttons work, while CHECK_LOCK opens the music editor or reports a lock.
 * Saving sends the edited items, any new artwork and the renumber choice as a SAVE action.
 */
package com.torlemex.musicbox.mediaEdit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.remoteactions.MetadataResponse;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.utils.NetUtils;

import image2.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataEditFragment extends DialogHostFragment implements MediaRemoteActionProxy.RemoteActionListener, MediaRemoteActionProxy.RemoteResponseCallback {
    private static final String TAG = "MetadataEditFragment";
    /**
     * Request code given to the image picker started through the parent fragment and checked again
     * in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 100;

    private Activity activity;
    private MetadataAdapter adapter;
    private String albumArtwork;
    private String albumId;
    private ImageButton albumImage;
    /**
     * Taken from the last GET response and kept across recreation by setSavedState; the edit and
     * create buttons also need hasEditSupport.
     */
    private boolean canEditMusic = false;
    private boolean canSave = false;
    private Context context;
    private Button createButton;
    private Button editButton;
    private TextView errorView;
    /**
     * Set in onStart from the proxy's support for MusicEditRemoteAction; false whenever no proxy
     * was found.
     */
    private boolean hasEditSupport = false;
    private TextView messageView;
    /**
     * The adapter holds this same list, so text typed into rows is what saveMetadata sends; it is
     * filled from a GET response or restored state.
     */
    private ArrayList<MetadataItem> metadataItems;
    /**
     * Local file path of artwork picked by the user; null means the passed-in albumArtwork is
     * shown and no new artwork is sent on save.
     */
    private String newArtworkPath = null;
    /**
     * Replaced as a whole on each onActionsUpdated and handed to the status panel.
     */
    private CopyOnWriteArrayList<RemoteAction> pendingActions;
    private MediaRemoteActionProxy remoteProxy = null;
    /**
     * Ties sent actions to their responses; built in onCreateView as "track:", "album:" or
     * "trackList:" followed by an id.
     */
    private String requestId;
    private CheckBox renumberCheckBox;
    private boolean renumberChecked = false;
    /**
     * -1 hides the renumber box, 1 shows it enabled, and any other value shows it disabled;
     * saveMetadata sends the renumber flag only for 1.
     */
    private int renumberMode = -1;
    private Button saveButton;
    /**
     * Same object as this, used as the response callback from inner classes.
     */
    private MetadataEditFragment self;
    private RemoteActionStatusPanel statusPanel;
    /**
     * Ids trimmed to their last path segment; null for an album request, and later filled or
     * replaced by a GET response or a finished progress response.
     */
    private ArrayList<String> trackIds;

    /**
     * Item ids 0 and 1 select the after and before edit types. Either choice only sends a
     * CHECK_LOCK action with that type, and the editor opens later in onResponse if the lock check
     * allows it.
     */
    private void showCreateMenu() {
        final PopupMenu popupMenu = new PopupMenu(this.context, this.createButton);
        Menu menu = popupMenu.getMenu();
        String menuCreateAfter = this.context.getString(R.string.metaEdit_createAfter);
        String menuCreateBefore = this.context.getString(R.string.metaEdit_createBefore);
        menu.add(0, 0, 0, menuCreateAfter);
        menu.add(0, 1, 0, menuCreateBefore);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MetadataRemoteAction action = new MetadataRemoteAction(MetadataEditFragment.this.requestId, MetadataRemoteAction.Op.CHECK_LOCK);
                switch (item.getItemId()) {
                    case 0:
                        popupMenu.dismiss();
                        action.setEditType(MusicEditFragment.EDIT_TYPE_NEXT);
                        action.setTrackIdList(MetadataEditFragment.this.trackIds);
                        MetadataEditFragment.this.remoteProxy.addRemoteAction(action, MetadataEditFragment.this.self);
                        return true;
                    case 1:
                        popupMenu.dismiss();
                        action.setEditType(MusicEditFragment.EDIT_TYPE_PREVIOUS);
                        action.setTrackIdList(MetadataEditFragment.this.trackIds);
                        MetadataEditFragment.this.remoteProxy.addRemoteAction(action, MetadataEditFragment.this.self);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Returns the value of the first item whose tag id matches, adding "/" and the total when the
     * total is non-empty, e.g. value "3" with total "12" gives "3/12". A null list or no match
     * gives an empty string.
     */
    private String getMetaValue(String metaTag) {
        if (this.metadataItems != null) {
            Iterator it = this.metadataItems.iterator();
            while (it.hasNext()) {
                MetadataItem item = (MetadataItem) it.next();
                if (metaTag.equals(item.getTagId())) {
                    String retval = item.getValue();
                    String total = item.getTotal();
                    if (total != null && !total.isEmpty()) {
                        retval = retval + "/" + total;
                    }
                    return retval;
                }
            }
        }
        return "";
    }

    /**
     * Needs at least one track id and passes only the first one. The editor is pushed only when
     * the parent fragment is a ParentFragmentWrapper; with any other parent, or none, the call
     * ends without showing anything.
     */
    private void openMusicEdit(int editType) {
        String fragTitle;
        if (this.trackIds == null || this.trackIds.isEmpty()) {
            Log.w(TAG, "openMusicEdit: trackIdList is " + (this.trackIds == null ? "null" : "empty"));
            return;
        }
        Bundle args = new Bundle();
        args.putInt("editType", editType);
        args.putString("trackId", this.trackIds.get(0));
        args.putString("trackTitle", getMetaValue("track_title"));
        args.putString("trackNumber", getMetaValue("track_number"));
        args.putString("artist", getMetaValue("artist"));
        args.putString("discNumber", getMetaValue("disc_number"));
        args.putString("genre", getMetaValue("genre"));
        MusicEditFragment fragment = new MusicEditFragment();
        fragment.setArguments(args);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            if (editType == MusicEditFragment.EDIT_TYPE_CURRENT) {
                fragTitle = getString(R.string.musicEdit);
            } else {
                fragTitle = getString(R.string.musicEdit_create);
            }
            if (parentFragment instanceof ParentFragmentWrapper) {
                ((ParentFragmentWrapper) parentFragment).addChildFragmentToBackStack(fragment, fragTitle);
            }
        }
    }

    private void saveMetadata() {
        // Clearing focus first makes the focused row's listener copy its text into its
        // MetadataItem before the list is sent, so the last edit is not lost; the soft keyboard is
        // then hidden.
        View v = this.activity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
            ((InputMethodManager) this.context.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        MetadataRemoteAction action = new MetadataRemoteAction(this.requestId, MetadataRemoteAction.Op.SAVE);
        action.setAlbumId(this.albumId);
        // Track ids are sent only when the list is non-null, non-empty and has no null entry;
        // otherwise the save carries only albumId.
        if (!(this.trackIds == null || this.trackIds.isEmpty() || this.trackIds.contains(null))) {
            action.setTrackIdList(this.trackIds);
        }
        action.setMetadataList(this.metadataItems);
        if (this.newArtworkPath != null) {
            action.setNewArtworkUri(NetUtils.getUrl(this.newArtworkPath));
        }
        // The checkbox is read only when renumbering is enabled, i.e. mode 1.
        if (this.renumberMode == 1) {
            action.setRenumber(this.renumberCheckBox.isChecked());
        }
        // startRemoteAction answers with a status string, and only this exact reply is reported,
        // with a toast.
        if (this.remoteProxy.startRemoteAction(action).equals("Error actionId exists")) {
            Toast.makeText(this.context, getString(R.string.metadataEdit_exists), 0).show();
        }
    }

    /**
     * Must run after onCreate has created metadataItems, because the adapter takes that list, and
     * before onStart, which uses albumImage, editButton and errorView.
     */
    private void setupViews(View v) {
        ListView metadataView = (ListView) v.findViewById(R.id.metadata_list);
        metadataView.setDivider(null);
        metadataView.setDividerHeight(0);
        View emptyView = v.findViewById(R.id.metadata_empty_view);
        // errorView sits inside the empty view, so its text shows whenever the list holds no
        // items, such as before GET answers or after a GET error clears the list.
        metadataView.setEmptyView(emptyView);
        this.errorView = (TextView) emptyView.findViewById(R.id.metadata_error);
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.metadata_edit_list_header, (ViewGroup) null);
        // The header is added before setAdapter, the order ListView requires on older platform
        // versions.
        metadataView.addHeaderView(headerView);
        this.adapter = new MetadataAdapter(this.context, this.metadataItems);
        metadataView.setAdapter(this.adapter);
        this.albumImage = (ImageButton) headerView.findViewById(R.id.metadata_albumImg);
        this.albumImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Artwork can be picked only while saving is enabled; the picker is started from
                // the parent fragment with REQUEST_PICK_IMAGE.
                if (MetadataEditFragment.this.saveButton.isEnabled()) {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("image/*");
                    MetadataEditFragment.this.getParentFragment().startActivityForResult(intent, MetadataEditFragment.REQUEST_PICK_IMAGE);
                }
            }
        });
        this.saveButton = (Button) headerView.findViewById(R.id.metadata_saveBtn);
        this.saveButton.setEnabled(this.canSave);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetadataEditFragment.this.saveMetadata();
            }
        });
        this.editButton = (Button) headerView.findViewById(R.id.metadata_editBtn);
        // Set here from canEditMusic alone; onStart and GET responses then also require
        // hasEditSupport.
        this.editButton.setEnabled(this.canEditMusic);
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is not opened here; the CHECK_LOCK response decides whether the
                // current track can be edited.
                MetadataRemoteAction action = new MetadataRemoteAction(MetadataEditFragment.this.requestId, MetadataRemoteAction.Op.CHECK_LOCK);
                action.setEditType(MusicEditFragment.EDIT_TYPE_CURRENT);
                action.setTrackIdList(MetadataEditFragment.this.trackIds);
                MetadataEditFragment.this.remoteProxy.addRemoteAction(action, MetadataEditFragment.this.self);
            }
        });
        this.createButton = (Button) headerView.findViewById(R.id.metadata_createBtn);
        this.createButton.setEnabled(this.canEditMusic);
        this.createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetadataEditFragment.this.showCreateMenu();
            }
        });
        this.renumberCheckBox = (CheckBox) headerView.findViewById(R.id.metadata_renumber);
        // Visibility GONE for mode -1 and VISIBLE otherwise; a restored checked state is applied
        // only when the box is enabled.
        this.renumberCheckBox.setVisibility(this.renumberMode == -1 ? 8 : 0);
        this.renumberCheckBox.setEnabled(this.renumberMode == 1);
        if (this.renumberCheckBox.isEnabled()) {
            this.renumberCheckBox.setChecked(this.renumberChecked);
        }
        this.messageView = (TextView) headerView.findViewById(R.id.metadata_message);
        // The panel shows progress for MetadataRemoteAction actions in the view with id
        // metadata_progress.
        this.statusPanel = new RemoteActionStatusPanel(v, MetadataRemoteAction.class, this.activity, R.id.metadata_progress);
    }

    @Override
    public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy proxy) {
        Log.i(TAG, "onActionsUpdated");
        this.pendingActions.clear();
        this.pendingActions.addAll(actions);
        List<RemoteResponse> statusList = proxy.readProgress();
        if (this.statusPanel != null) {
            this.statusPanel.updateActions(this.pendingActions, statusList);
        }
    }

    @Override
    public void onResponse(RemoteResponse response) {
        // Ignores other response types, other request ids, and any response while activity is
        // null; the work is posted to the UI thread because it changes views.
        if ((response instanceof MetadataResponse) && response.getId() != null && response.getId().equals(this.requestId) && this.activity != null) {
            final MetadataResponse mdResponse = (MetadataResponse) response;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mdResponse.getOp() == MetadataRemoteAction.Op.GET) {
                        if (mdResponse.isError()) {
                            // On a GET error the list is emptied so the empty view shows the error
                            // message.
                            MetadataEditFragment.this.metadataItems.clear();
                            MetadataEditFragment.this.adapter.notifyDataSetChanged();
                            MetadataEditFragment.this.errorView.setText(mdResponse.getMessage());
                            return;
                        }
                        MetadataEditFragment.this.metadataItems.clear();
                        MetadataEditFragment.this.metadataItems.addAll(mdResponse.getMetadataList());
                        MetadataEditFragment.this.adapter.notifyDataSetChanged();
                        MetadataEditFragment.this.messageView.setText(mdResponse.getMessage());
                        MetadataEditFragment.this.canSave = mdResponse.isCanSave();
                        MetadataEditFragment.this.canEditMusic = mdResponse.isCanEditMusic();
                        MetadataEditFragment.this.saveButton.setEnabled(MetadataEditFragment.this.canSave);
                        MetadataEditFragment.this.editButton.setEnabled(MetadataEditFragment.this.canEditMusic && MetadataEditFragment.this.hasEditSupport);
                        MetadataEditFragment.this.createButton.setEnabled(MetadataEditFragment.this.canEditMusic && MetadataEditFragment.this.hasEditSupport);
                        // The unsupported-edit note is shown only when the server message is
                        // empty, so it never overwrites that message.
                        if (!MetadataEditFragment.this.hasEditSupport && MetadataEditFragment.this.canEditMusic && MetadataEditFragment.this.messageView.getText().toString().isEmpty()) {
                            MetadataEditFragment.this.messageView.setText(MetadataEditFragment.this.context.getString(R.string.musicEdit_unsupported));
                        }
                        // For an album request trackIds is null, so the track id named in the
                        // response becomes the one that the edit, create and save paths use.
                        if (MetadataEditFragment.this.canEditMusic && (MetadataEditFragment.this.trackIds == null || MetadataEditFragment.this.trackIds.isEmpty())) {
                            MetadataEditFragment.this.trackIds = new ArrayList();
                            MetadataEditFragment.this.trackIds.add(mdResponse.getEditMusicTrackId());
                        }
                        // Applies the same hide, show and enable rules as setupViews, using the
                        // mode from the response.
                        MetadataEditFragment.this.renumberMode = mdResponse.getCanRenumber();
                        MetadataEditFragment.this.renumberCheckBox.setVisibility(MetadataEditFragment.this.renumberMode == -1 ? 8 : 0);
                        MetadataEditFragment.this.renumberCheckBox.setEnabled(MetadataEditFragment.this.renumberMode == 1);
                    } else if (mdResponse.getOp() == MetadataRemoteAction.Op.CHECK_LOCK) {
                        // Music editing opens only when the lock check allows it; otherwise a
                        // short toast reports the file lock.
                        if (mdResponse.isCanEditMusic()) {
                            MetadataEditFragment.this.openMusicEdit(mdResponse.getEditType());
                        } else {
                            Toast.makeText(MetadataEditFragment.this.context, MetadataEditFragment.this.activity.getString(R.string.metaEdit_msg_fileLock), 0).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode " + requestCode);
        // Acts only on REQUEST_PICK_IMAGE with resultCode -1 (RESULT_OK) and non-null data; the
        // picked URI is resolved to a local file path through its "_data" column.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == -1 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                boolean ok = false;
                String[] filePath = {"_data"};
                Cursor cursor = this.context.getContentResolver().query(uri, filePath, null, null, null);
                if (cursor != null) {
                    ok = true;
                }
                // A null cursor or a cursor with no rows clears newArtworkPath, so an earlier pick
                // is dropped and the next save sends no new artwork.
                if (ok && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    this.newArtworkPath = cursor.getString(cursor.getColumnIndexOrThrow(filePath[0]));
                } else {
                    this.newArtworkPath = null;
                    Log.w(TAG, "GetImage: MediaStore lookup empty");
                }
                // The cursor is closed in both branches once the path has been read.
                if (cursor != null) {
                    cursor.close();
                }
                if (this.newArtworkPath != null) {
                    // Shown with a "file:" prefix, the same form onStart uses to show this path
                    // again after a restart.
                    ImageLoader.load(this.albumImage, "file:" + this.newArtworkPath);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.v(TAG, "onAttach");
        // The attaching context is kept both as a Context and as an Activity; the cast expects the
        // host to be an Activity.
        this.context = context;
        this.activity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        this.self = this;
        // Reads the keys that setSavedState writes. If metadataList is missing, an empty list is
        // created below and onStart fetches the items again.
        if (savedInstanceState != null) {
            this.canSave = savedInstanceState.getBoolean("canSave");
            this.canEditMusic = savedInstanceState.getBoolean("canEditMusic");
            this.renumberMode = savedInstanceState.getInt("canRenumber", -1);
            this.renumberChecked = savedInstanceState.getBoolean("renumberChecked");
            this.newArtworkPath = savedInstanceState.getString("newAlbumArtwork");
            this.metadataItems = savedInstanceState.getParcelableArrayList("metadataList");
        }
        if (this.metadataItems == null) {
            this.metadataItems = new ArrayList<>();
        }
        // Thread-safe list, since onActionsUpdated replaces its contents while the status panel
        // iterates it.
        this.pendingActions = new CopyOnWriteArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.metadata_edit, container, false);
        // Reads albumId, trackId, trackIdList and albumArtwork from the arguments; each id is cut
        // to the part after its last "/", e.g. "a/b/123" becomes "123".
        Bundle extras = getArguments();
        this.albumId = extras.getString("albumId");
        String trackId = extras.getString("trackId");
        this.trackIds = extras.getStringArrayList("trackIdList");
        this.albumArtwork = extras.getString("albumArtwork");
        // An empty list is treated the same as no list.
        if (this.trackIds != null && this.trackIds.isEmpty()) {
            this.trackIds = null;
            Log.e(TAG, "onCreateView: Called with empty trackIdList");
        }
        if (this.albumId != null) {
            String[] segments = this.albumId.split("/");
            // split drops trailing empty strings, so a string made only of slashes gives length 0
            // and is left unchanged.
            if (segments.length > 0) {
                this.albumId = segments[segments.length - 1];
            }
        }
        if (trackId != null) {
            String[] segments = trackId.split("/");
            if (segments.length > 0) {
                trackId = segments[segments.length - 1];
            }
        }
        if (this.trackIds != null) {
            for (int i = 0; i < this.trackIds.size(); i++) {
                String[] segments = this.trackIds.get(i).split("/");
                if (segments.length > 0) {
                    this.trackIds.set(i, segments[segments.length - 1]);
                }
            }
        }
        // A single track takes priority over an album, which takes priority over a track list. For
        // example, trackId "x/7" gives requestId "track:7" and trackIds ["7"], while albumId
        // "m/42" alone gives "album:42" with trackIds null.
        if (trackId != null) {
            this.requestId = "track:" + trackId;
            this.trackIds = new ArrayList<>();
            this.trackIds.add(trackId);
        } else if (this.albumId != null) {
            this.requestId = "album:" + this.albumId;
            this.trackIds = null;
        } else if (this.trackIds != null) {
            StringBuilder sb = new StringBuilder();
            for (String track : this.trackIds) {
                sb.append(track);
            }
            // The ids are joined with no separator and hashed, e.g. ["1","2"] gives
            // "12".hashCode() = 49*31+50 = 1569, so the requestId is "trackList:1569".
            this.requestId = "trackList:" + sb.toString().hashCode();
        } else {
            // With none of the three ids, requestId stays null.
            Log.e(TAG, "onCreateView: bad operation");
        }
        setupViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy proxy) {
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onProgress(RemoteResponse response, MediaRemoteActionProxy proxy) {
        if (response instanceof ProgressResponse) {
            ProgressResponse actResponse = (ProgressResponse) response;
            // A FINISHED progress response for this requestId whose extras form a non-empty list
            // with no null entries replaces trackIds, so later saves and edits use those ids.
            if (actResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED && actResponse.getId().equals(this.requestId) && actResponse.getExtras() != null && !actResponse.getExtras().isEmpty() && !actResponse.getExtras().contains(null)) {
                this.trackIds = actResponse.getExtras();
            }
            if (this.statusPanel != null) {
                this.statusPanel.updateResponse(actResponse);
            }
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // Artwork picked earlier is shown ahead of the passed-in artwork, so a pick kept in saved
        // state is shown again after recreation.
        if (this.newArtworkPath != null) {
            Log.d(TAG, "onStart loading new artwork " + this.newArtworkPath);
            ImageLoader.load(this.albumImage, "file:" + this.newArtworkPath);
        } else {
            Log.d(TAG, "onStart loading passed in artwork " + this.albumArtwork);
            ImageLoader.load(this.albumImage, this.albumArtwork);
        }
        // The proxy is looked up again on every start. If no server is selected, or its remote
        // action version is 0 or less, the proxy stays null and the unsupported message is shown.
        this.remoteProxy = null;
        UpnpControlPoint.ServerDevice serverDevice = OpenHomeStack.peekInstance().getControlPoint().getSelectedServer();
        if (serverDevice != null && serverDevice.getRemoteActionVersion() > 0) {
            this.remoteProxy = serverDevice.getRemoteActionProxy();
        }
        boolean hasSupport = false;
        if (this.remoteProxy != null) {
            hasSupport = this.remoteProxy.isSupportedAction(MetadataRemoteAction.class.getSimpleName());
            this.hasEditSupport = this.remoteProxy.isSupportedAction(MusicEditRemoteAction.class.getSimpleName());
        }
        // Both buttons need the server's permission from the last GET and support for music edits
        // on this proxy.
        this.editButton.setEnabled(this.canEditMusic && this.hasEditSupport);
        this.createButton.setEnabled(this.canEditMusic && this.hasEditSupport);
        if (hasSupport) {
            this.remoteProxy.addListener(this);
            // A GET is sent only when no items are held, so items restored from saved state are
            // not fetched again.
            if (this.metadataItems.isEmpty()) {
                MetadataRemoteAction action = new MetadataRemoteAction(this.requestId, MetadataRemoteAction.Op.GET);
                action.setAlbumId(this.albumId);
                // The same track id rule as saveMetadata: only a non-empty list with no null
                // entries is attached.
                if (!(this.trackIds == null || this.trackIds.isEmpty() || this.trackIds.contains(null))) {
                    action.setTrackIdList(this.trackIds);
                }
                this.remoteProxy.addRemoteAction(action, this);
                return;
            }
            return;
        }
        // Reached when no proxy exists or it does not support MetadataRemoteAction; the text
        // appears through the empty view.
        this.errorView.setText(getString(R.string.metadata_unsupported));
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
        // Undoes the addListener made in onStart; the proxy is null when onStart found no server.
        if (this.remoteProxy != null) {
            this.remoteProxy.removeListener(this);
        }
    }

    @Override
    public void setSavedState(Bundle b) {
        if (b != null) {
            b.putBoolean("canSave", this.canSave);
            b.putBoolean("canEditMusic", this.canEditMusic);
            b.putInt("canRenumber", this.renumberMode);
            // The live checkbox state is used when the view exists; otherwise the last restored
            // value is written back.
            if (this.renumberCheckBox != null) {
                b.putBoolean("renumberChecked", this.renumberCheckBox.isChecked());
            } else {
                b.putBoolean("renumberChecked", this.renumberChecked);
            }
            // An empty list is not stored, so after a restore the items are fetched again.
            if (!this.metadataItems.isEmpty()) {
                b.putParcelableArrayList("metadataList", this.metadataItems);
            }
            if (this.newArtworkPath != null) {
                b.putString("newAlbumArtwork", this.newArtworkPath);
            }
            super.setSavedState(b);
        }
    }
}
