/*
 * Shows the remote actions of one server, whose UDN comes from the "udn" argument, and lets the
 * user cancel them, clear them or answer overwrite questions. onStart looks up the server's
 * MediaRemoteActionProxy and registers this fragment as its listener, and onStop unregisters it.
 * The full action list is fetched on a background thread. Its result, like later list pushes, goes
 * through onActionsUpdated, which reads progress and interactions and rebuilds the items on the UI
 * thread. Single progress and interaction callbacks update one item in place and post
 * notifyDataSetChanged. The items list is shared with the adapter, and its lookups and rebuild run
 * under the fragment's lock.
 */
package com.torlemex.musicbox.RemoteActionStatus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;
import java.util.List;

public class RemoteActionFragment extends DialogHostFragment implements MediaRemoteActionProxy.RemoteActionListener {
    private static final String TAG = "RemoteActionFragment";
    /**
     * Kept from onAttach and used only to post list refreshes onto the UI thread from proxy
     * callbacks.
     */
    private Activity activity;
    private Context context;
    private UpnpControlPoint deviceRegistry = null;    //!< application service variables
    /**
     * Stays null unless the server reports a remote action version above 0. Every button handler
     * checks it for null first.
     */
    private MediaRemoteActionProxy remoteProxy = null;

    /**
     * Backing list of the adapter. It is rebuilt in place by refreshItems, so the adapter keeps
     * working on the same object.
     */
    private ArrayList<RemoteActionItem> items;    //!< list of remote action items to display
    private String deviceUdn = null;
    private RemoteActionAdapter adapter = null;
    private ListView listView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceUdn = getArguments().getString("udn");
        }
        // Created only when missing, so a fragment instance that is created again keeps its
        // existing list.
        if (items == null) {
            items = new ArrayList<RemoteActionItem>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancetats) {
        View viewRoot;

        Log.v(TAG, "::onCreateView()::");
        viewRoot = inflater.inflate(R.layout.remote_actions, container, false);
        // The context is taken from the inflated view.
        context = viewRoot.getContext();
        setupViews(viewRoot);

        return(viewRoot);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroy");
        super.onDestroy();
    }

    // Find a matching interaction
    private RemoteInteraction findInteraction(List<RemoteInteraction> list, String id) {
        for (RemoteInteraction interaction: list) {
            if (id.equals(interaction.getId())) {
                return interaction;
            }
        }
        return null;
    }

    private RemoteActionItem findItem(ArrayList<RemoteActionItem> list, String id) {
        for (RemoteActionItem item: list) {
            if (id.equals(item.getActionId())) {
                return item;
            }
        }
        return null;
    }

    // Find a related RemoteResponse object
    private RemoteResponse findResponse(List<RemoteResponse> list, String id) {
        for (RemoteResponse response: list) {
            if (id.equals(response.getId())) {
                return response;
            }
        }
        return null;
    }

    /**
     * Synchronized on the fragment so that a lookup from a proxy callback thread cannot run in the
     * middle of the rebuild in refreshItems.
     */
    private synchronized RemoteActionItem findItemById(String actionId) {
        for (RemoteActionItem item : items) {
            if (actionId.equals(item.getActionId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs the list request off the calling thread. The result then takes the same path as an
     * update pushed by the proxy.
     */
    private void fetchActions() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<RemoteAction> actions = remoteProxy.getActionList();
                onActionsUpdated(actions, remoteProxy);
            }
        });
        thread.start();
    }

    private void setupViews(View viewRoot)
    {
        // Server spinner is not needed
        ((CustomDeviceSpinner)viewRoot.findViewById(R.id.remoteActions_serverSpinner)).setVisibility(View.GONE);
        listView = (ListView)viewRoot.findViewById(R.id.remoteActions_listView);
        // Wraps the shared items list, so refreshItems and the callbacks only need to call
        // notifyDataSetChanged.
        adapter = new RemoteActionAdapter(viewRoot.getContext(), items);
        listView.setAdapter(adapter);

        TextView emptyView = (TextView)viewRoot.findViewById(R.id.remoteActions_emptyView);
        listView.setEmptyView(emptyView);

        adapter.setCancelListener(new RemoteActionAdapter.CancelListener()
        {
            @Override
            public void onCancel(View button, int position)
            {
                // The same handler serves the "cancel" and "clear" labels, because the adapter
                // uses one button for both.
                if (remoteProxy != null) {
                    RemoteActionItem item = adapter.getItem(position);
                    Log.v(TAG, "Cancelling " + item.getActionId());
                    remoteProxy.cancelRemoteAction(item.getActionId());
                }
            }
        });
        adapter.setOverwriteListener(new RemoteActionAdapter.OverwriteListener()
        {
            @Override
            public void onOverwriteAnswer(int position, boolean yes, boolean all) {
                RemoteActionItem item = adapter.getItem(position);
                // The answer is addressed by action id, not by position. yes and all come straight
                // from the row's buttons and check box.
                OverwriteRemoteAnswer answer = new OverwriteRemoteAnswer(item.getActionId(), yes, all);
                if (remoteProxy != null) {
                    remoteProxy.interact(answer);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Log.v(TAG, "Select for position " + position);
            }
        });

        Button clearAll = (Button)viewRoot.findViewById(R.id.remoteActions_clearAll);
        clearAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "Pressed Clear All");
                if (remoteProxy != null) {
                    remoteProxy.cleanFinishedActions();
                }
            }
        });
    }

    /**
     * Rebuilds items in the order of ra. Item objects whose id is still present are reused, and
     * the response and interaction found in rr and ri replace those stored on them. Items whose
     * ids are no longer in ra are dropped.
     */
    private void refreshItems(List<RemoteAction> ra, List<RemoteResponse> rr,
                              List<RemoteInteraction> ri) {
        // A copy is taken because items is cleared below. Entries that are matched are removed
        // from the copy, so what is left at the end is the actions that disappeared.
        ArrayList<RemoteActionItem> prevList = new ArrayList<>(items.size());
        for (RemoteActionItem item: items) {
            prevList.add(item);
        }

        synchronized (this) {
            items.clear();
            for (RemoteAction action : ra) {
                RemoteActionItem item = findItem(prevList, action.getId());
                if (item == null) {
                    Log.i(TAG, "add action " + action);
                    item = new RemoteActionItem(action);
                }
                else {
                    Log.i(TAG, "keep action " + action);
                    // A kept item is reused as the same object, so any interaction stored on it
                    // earlier stays in place unless a new one is attached below.
                    prevList.remove(item);
                }
                items.add(item);

                // The response from rr replaces the one on the item, since progress updates may
                // have been missed while no listener was registered.
                RemoteResponse resp =findResponse(rr, action.getId());
                if (resp != null) {
                    item.setResponse(resp);
                    // An interaction is attached while the response asks for one.
                    if (resp.getStatus() == RemoteResponse.RemoteStatus.INTERACTION_REQUIRED) {
                        RemoteInteraction interaction = findInteraction(ri, action.getId());
                        if (interaction != null) {
                            item.setInteraction(interaction);
                        }
                    }
                }
            }
        }

        for (RemoteActionItem item: prevList) {
            Log.i(TAG, "delete action " + item.getAction());
        }
        Log.i(TAG, "remoteItemList: size " + items.size());
        // Runs on the UI thread, because onActionsUpdated posts this method there.
        adapter.notifyDataSetChanged();
    }

    // RemoteActionListener callbacks
    @Override
    public void onActionsUpdated(List<RemoteAction> ra, MediaRemoteActionProxy proxy) {
        Log.i(TAG, "onActionsUpdated");
        // Progress and interactions are read on the calling thread. Only the list rebuild is
        // posted to the UI thread.
        final List<RemoteResponse> rr = proxy.readProgress();
        final List<RemoteInteraction> ri = proxy.readInteractions();
        final List<RemoteAction> fa = ra;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                refreshItems(fa, rr, ri);
            }
        });
    }

    @Override
    public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy proxy) {
        Log.d(TAG, "Interaction message received");
        String id = interaction.getId();
        Log.i(TAG, "id " + id);
        // An interaction for an id that is not in the list is dropped.
        RemoteActionItem item = findItemById(id);
        if (item != null) {
            item.setInteraction(interaction);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onProgress(RemoteResponse progress, MediaRemoteActionProxy proxy){
        // Progress for an unknown id is ignored. Otherwise the new response replaces the stored
        // one and the row is redrawn from it.
        RemoteActionItem item = findItemById(progress.getId());
        if (item != null) {
            item.setResponse(progress);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //get application service variables
        OpenHomeStack stack = OpenHomeStack.peekInstance();

        deviceRegistry = stack.getControlPoint();
        // Without a control point or a UDN argument no proxy is obtained, and the list stays as it
        // is.
        if (deviceRegistry != null && deviceUdn != null) {
            UpnpControlPoint.ServerDevice server = deviceRegistry.getServer(deviceUdn);
            if (server != null && server.getRemoteActionVersion() > 0) {
                remoteProxy = server.getRemoteActionProxy();
            }
        }
        if (remoteProxy != null) {
            // The listener is added before fetching, so updates arriving during the fetch are also
            // delivered.
            remoteProxy.addListener(this);
            fetchActions();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (remoteProxy != null) {
            // Matches the addListener call in onStart, so no callbacks reach the fragment while it
            // is stopped.
            remoteProxy.removeListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
