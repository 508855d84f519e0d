/*
 * Draws one list row per remote action and turns taps on a row into calls on listeners the host
 * registers. getView inflates a row once, caches its child views in a ViewHolder and wires its
 * buttons. On every bind it tags those buttons with the row position and calls updateProgress,
 * which fills the row from the item's action type and its latest ProgressResponse. The "all" check
 * box state is kept in a map keyed by action id, not by row, so it survives row recycling and list
 * rebuilds. The Yes and No buttons read that map when they report an overwrite answer.
 */
package com.torlemex.musicbox.RemoteActionStatus;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.CdRipRemoteAction;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.HighResRemoteAction;
import com.torlemex.musicbox.remoteactions.MediaRescanRemoteAction;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteActionAdapter extends ArrayAdapter<RemoteActionItem> {
    private static final String TAG = "RemoteActionAdapter";
    /**
     * Created once from the constructor's context and used by getView to inflate every new row.
     */
    private LayoutInflater inflater;

    /**
     * Maps an action id to whether its "all" check box is ticked. The check box listener writes it
     * and the Yes/No buttons and getView read it. An id with no entry counts as unticked.
     */
    private HashMap<String, Boolean> allOverwriteFlags;
    // Value for INDETERMINATE progress bar state
    public static final int INDETERMINATE = -99;
    // Interface for canceling a progress item
    public interface CancelListener {
        // position is the array element in the adapter - it is contained in the button tag
        public void onCancel(View button, int position);
    }
    // Listener for Cancel (Delete) button presses
    private CancelListener cancelListener = null;

    // Interface for processing a Yes/No overwrite answer, optionally for all items
    public interface OverwriteListener {
        // position is the array element in the adapter - it is contained in the button tag
        public void onOverwriteAnswer(int position, boolean yes, boolean all);
    }
    // Listener for overwrite answers
    private OverwriteListener overwriteListener = null;

    // Listener for Cancel button
    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is set in getView on every bind, so it always holds the position the row
            // currently shows.
            int index = (Integer) v.getTag();
            if (cancelListener != null) {
                cancelListener.onCancel(v, index);
            }
        }
    };

    // Holds references to the fields of a row in the view.
    public static class ViewHolder
    {
        /**
         * Set on every bind so that updateProgress can reach the action and its response through
         * the holder alone.
         */
        RemoteActionItem item;
        TextView titleView;
        TextView textView;
        Button cancelButton;
        ProgressBar progressBar;
        TextView progLeftView;
        TextView progRightView;
        LinearLayout overwriteLayout;
        Button yesButton;
        Button noButton;
        CheckBox allCheckBox;
    }

    /**
     * The items list is handed to ArrayAdapter as its backing list, so changes the caller makes to
     * that list show up after notifyDataSetChanged.
     */
    public RemoteActionAdapter(Context context, ArrayList<RemoteActionItem> items)
    {
        super(context, R.layout.remote_action_item, items);
        inflater = LayoutInflater.from(context);

        allOverwriteFlags = new HashMap();
    }

    // Update the progress in the ViewHolder
    static public void updateProgress(Context context, RemoteActionAdapter.ViewHolder holder,
                                       boolean all) {
        RemoteAction action = holder.item.getAction();
        RemoteResponse response = holder.item.getResponse();
        // Without a response the method returns before touching any view.
        if (response == null) {
            return;
        }
        if (!(response instanceof ProgressResponse)) {
            Log.e(TAG, "updateProgress: response id " + response.getId() +
                    " is not a ProgressResponse - ignoring it");
            return;
        }
        ProgressResponse progressResponse = (ProgressResponse)response;
        // attention marks an end state (ERROR or FINISHED), where the same button clears the row
        // instead of cancelling.
        boolean attention = false;
        boolean overwrite = false;
        // Whether the "all" check box is offered when asking to overwrite
        boolean showAllOption = true;
        String progItemText = "";
        String progLeftText = null;
        String progRightText = null;
        // -1 means "leave the bar as it is". Statuses that do not set a percent (ERROR,
        // INTERACTION_REQUIRED, OVERWRITE) keep the bar where it was.
        int progPercent = -1;

        switch (progressResponse.getStatus()) {
            case NOT_STARTED: {
                if (progressResponse.getName() != null) {
                    progItemText = progressResponse.getName();
                }
                progPercent = 0;
                break;
            }
            case RUNNING: {
                progItemText = progressResponse.getName();
                // The server's value is passed through unchanged, so a RUNNING response carrying
                // INDETERMINATE shows a spinning bar.
                progPercent = progressResponse.getProgress();
                break;
            }
            case ERROR: {
                attention = true;
                if (progressResponse.getMsg() != null) {
                    progItemText = progressResponse.getMsg();
                } else {
                    // A literal message takes precedence over the string resource id.
                    progItemText = context.getString(progressResponse.getMessageResId());
                }
                break;
            }
            case INTERACTION_REQUIRED: {
                progItemText = context.getString(R.string.interaction_required);
                break;
            }
            case FINISHED: {
                attention = true;
                progItemText = progressResponse.getName();
                progPercent = 100;
                break;
            }
            case OVERWRITE: {
                overwrite = true;
                progItemText = progressResponse.getName();
            }
        }
        // Only the label changes here. Either label still goes through cancelClickListener.
        if (attention) {
            holder.cancelButton.setText(context.getString(R.string.clear));
        } else {
            holder.cancelButton.setText(context.getString(R.string.cancel));
        }

        // The type-specific branches below can replace the generic progItemText chosen by status.
        // Only the file-style actions fill in the left and right progress labels.
        String titleText;
        if (action instanceof HighResRemoteAction) {
            HighResRemoteAction har = (HighResRemoteAction)action;
            titleText = context.getString(R.string.download_title, har.getTrackId());
            switch (progressResponse.getStatus()) {
                case RUNNING: {
                    progItemText = har.getTrackTitle();
                    break;
                }
                case FINISHED: {
                    progItemText = context.getString(R.string.highres_download_progress_finished);
                    break;
                }
            }
        }
        else if (action instanceof ExportMediaRemoteAction) {
            ExportMediaRemoteAction emr = (ExportMediaRemoteAction)action;
            titleText = context.getString(R.string.export_title, emr.getName());
            switch (progressResponse.getStatus()) {
                case RUNNING: {
                    int item = progressResponse.getItem();
                    ArrayList<ExportMediaRemoteAction.ExportMediaItem> items = emr.getItems();
                    int nItems = items.size();
                    if (item >= 0 && item < nItems) {
                        String itemText = nItems > 1 ? context.getString(R.string.process_stage,
                                item + 1, nItems) + " " : "";
                        progItemText = itemText +
                                items.get(item).getName();
                        if (nItems > 0) {
                            // Scales the per-item percent to the whole export. For example, item
                            // index 1 of 4 at 50% gives (100 + 50) / 4 = 37, so the bar covers all
                            // items in one sweep.
                            progPercent = (item * 100 + progPercent) / nItems;
                        }
                    }
                    break;
                }
                case FINISHED: {
                    progItemText = context.getString(R.string.export_finished);
                    break;
                }
            }
        }
        else if (action instanceof FileOperationRemoteAction) {
            FileOperationRemoteAction foa = (FileOperationRemoteAction)action;
            titleText = foa.getName();
            progLeftText = progressResponse.getProgLeft();
            progRightText = progressResponse.getProgRight();
            if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                progItemText = context.getString(R.string.fileMgr_complete);
            }
        }
        else if (action instanceof CdRipRemoteAction) {
            CdRipRemoteAction cda = (CdRipRemoteAction)action;
            titleText = context.getString(R.string.ripcd_title, cda.getName());
            progLeftText = progressResponse.getProgLeft();
            progRightText = progressResponse.getProgRight();
            if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                progItemText = context.getString(R.string.ripcd_finished);
            }
        }
        else if (action instanceof MediaRescanRemoteAction) {
            titleText = context.getString(R.string.serverList_mediaRescan);
            progLeftText = progressResponse.getProgLeft();
            progRightText = progressResponse.getProgRight();
            if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                progItemText = context.getString(R.string.fileMgr_complete);
            }
        }
        else if (action instanceof MetadataRemoteAction) {
            titleText = context.getString(R.string.metadataEdit_title);
            progLeftText = progressResponse.getProgLeft();
            progRightText = progressResponse.getProgRight();
            if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                progItemText = context.getString(R.string.fileMgr_complete);
            }
        }
        else if (action instanceof MusicEditRemoteAction) {
            // MusicEdit shows only the left label, so the right one ends up hidden below.
            progLeftText = progressResponse.getProgLeft();
            if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                titleText = context.getString(R.string.fileMgr_complete);
            }
            else {
                if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.NOT_STARTED &&
                        progressResponse.getExtras() != null &&
                        !progressResponse.getExtras().isEmpty()) {
                    // Before the edit starts, the first extra string, when one is present, is used
                    // as the title.
                    titleText = progressResponse.getExtras().get(0);
                } else {
                    titleText = context.getString(R.string.musicEdit_msg_saving);
                }
            }
            // A music edit can only be answered for itself, so the "all" option is hidden for it.
            showAllOption = false;
        }
        else {
            // Any action type not matched above still gets a row, with a generic title and the
            // status-based text.
            titleText = context.getString(R.string.unknown);
        }

        if (overwrite) {
            titleText += ": " + context.getString(R.string.fileMgr_overwrite);
        }
        holder.titleView.setText(titleText);

        holder.textView.setText(progItemText);
        // Reset on every bind because recycled rows may have been left indeterminate by an earlier
        // item.
        if (progPercent == INDETERMINATE) {
            holder.progressBar.setIndeterminate(true);
        } else {
            holder.progressBar.setIndeterminate(false);
        }
        if (progPercent >= 0) {
            holder.progressBar.setProgress(progPercent);
        }
        // A null label hides its view, so rows for action types without side labels collapse them.
        if (progLeftText == null) {
            holder.progLeftView.setVisibility(View.GONE);
        } else {
            holder.progLeftView.setVisibility(View.VISIBLE);
            holder.progLeftView.setText(progLeftText);
        }
        if (progRightText == null) {
            holder.progRightView.setVisibility(View.GONE);
        } else {
            holder.progRightView.setVisibility(View.VISIBLE);
            holder.progRightView.setText(progRightText);
        }
        // This fires the check box listener, which stores the value back under the action id taken
        // from the tag. getView therefore sets the tags before calling here.
        holder.allCheckBox.setChecked(all);

        if (overwrite) {
            holder.overwriteLayout.setVisibility(View.VISIBLE);
            // Visibility of the check box is decided only while the overwrite panel is shown.
            holder.allCheckBox.setVisibility(showAllOption ? View.VISIBLE : View.GONE);
        } else {
            holder.overwriteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Listeners are attached only when a row is first inflated. They find their item through
        // the view tags, so they stay correct when the row is reused for another position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.remote_action_item, parent, false);
            holder = new RemoteActionAdapter.ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.remoteAction_title);
            holder.textView = (TextView)convertView.findViewById(R.id.remoteAction_text);
            holder.cancelButton = (Button)convertView.findViewById(R.id.remoteAction_cancel);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.remoteAction_progress);
            holder.progLeftView = (TextView)convertView.findViewById(R.id.remoteAction_progLeft);
            holder.progRightView = (TextView)convertView.findViewById(R.id.remoteAction_progRight);
            holder.overwriteLayout = (LinearLayout)convertView.findViewById(R.id.remoteAction_overwrite);
            holder.yesButton = (Button)convertView.findViewById(R.id.remoteAction_owYes);
            holder.noButton = (Button)convertView.findViewById(R.id.remoteAction_owNo);
            holder.allCheckBox = (CheckBox)convertView.findViewById(R.id.remoteAction_owAll);
            convertView.setTag(holder);

            holder.cancelButton.setOnClickListener(cancelClickListener);
            holder.yesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int index = (Integer) v.getTag();
                    RemoteActionItem item = getItem(index);
                    // The "all" choice comes from the map rather than from the check box, keyed by
                    // this row's action id.
                    Boolean allChecked = allOverwriteFlags.get(item.getActionId());
                    boolean all = false;
                    if (allChecked != null && allChecked) {
                        all = true;
                    }
                    Log.d(TAG, "Pressed YES, all: " + all + ", position: " + index);
                    if (overwriteListener != null) {
                        overwriteListener.onOverwriteAnswer(index, true, all);
                    }
                }
            });
            holder.noButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int index = (Integer) v.getTag();
                    RemoteActionItem item = getItem(index);
                    Boolean allChecked = allOverwriteFlags.get(item.getActionId());
                    boolean all = false;
                    if (allChecked != null && allChecked) {
                        all = true;
                    }
                    Log.d(TAG, "Pressed NO, all: " + all + ", position: " + index);
                    if (overwriteListener != null) {
                        overwriteListener.onOverwriteAnswer(index, false, all);
                    }
                }
            });
            holder.allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    int index = (Integer) buttonView.getTag();
                    RemoteActionItem item = getItem(index);
                    // Keyed by action id, so the choice follows the action if its position changes
                    // after a list rebuild.
                    allOverwriteFlags.put(item.getActionId(), isChecked);
                }
            });
        } else {
            holder = (RemoteActionAdapter.ViewHolder)convertView.getTag();
        }
        // Tags must be refreshed before updateProgress. Otherwise its setChecked call would let
        // the check box listener store the flag under the action of the row's previous position.
        holder.cancelButton .setTag(position);
        holder.yesButton .setTag(position);
        holder.noButton .setTag(position);
        holder.allCheckBox.setTag(position);

        RemoteActionItem item = getItem(position);
        if (item == null) {
            Log.v(TAG, "Null entry: " + position);
        }
        holder.item = item;
        // No entry in the map means the box is unticked.
        Boolean allChecked = allOverwriteFlags.get(item.getActionId());
        boolean all = false;
        if (allChecked != null) {
            all = allChecked;
        }
        updateProgress(getContext(), holder, all);

        return convertView;
    }


    public void setCancelListener(CancelListener l) {
        cancelListener = l;
    }

    public void setOverwriteListener(OverwriteListener l) {
        overwriteListener = l;
    }

}
