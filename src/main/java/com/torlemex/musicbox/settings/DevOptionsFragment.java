/*
 * Shows the developer options of a remote server as a tappable list. onStart finds the server's
 * proxy from the "udn" argument. If the proxy supports DevOpsRemoteAction, it asks for the option
 * list; otherwise it shows a not-supported row and an Exit row. Replies arrive in onResponse and
 * are posted to the UI thread as a ResponseRunnable, which rebuilds the labels and the label-to-op
 * map or opens an on/off dialog. The dialog's choice comes back through onOptionSelected, which
 * sends the new value to the server.
 */
package com.torlemex.musicbox.settings;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.SingleChoiceDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.DevOpsRemoteAction;
import com.torlemex.musicbox.remoteactions.DevOpsRemoteAction.Op;
import com.torlemex.musicbox.remoteactions.DevOpsResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This fragment is intended for Testing.
 */
public class DevOptionsFragment extends DialogHostFragment implements MediaRemoteActionProxy.RemoteResponseCallback, SingleChoiceDialog.SingleChoiceListener {
    private static final String TAG = "DevOptionsFragment";
    private MediaRemoteActionProxy remoteProxy = null;
    private String deviceUdn = null;
    /**
     * Backing list of listAdapter; it is changed in place, then notifyDataSetChanged is called.
     */
    private ArrayList<String> itemLabels;
    private ArrayAdapter<String> listAdapter;
    private Context context;
    /**
     * Kept so that ResponseRunnable, where this is the runnable, can set this fragment as the
     * dialog's target.
     */
    private DevOptionsFragment fragment;
    /**
     * Set on attach and cleared on detach. onResponse and ResponseRunnable drop their work while
     * it is null.
     */
    private Activity activity;
    private TextView waitingText;
    /**
     * Maps each shown label to its op. Rows without an entry, such as the not-supported text, map
     * to null. Two equal labels would share one entry.
     */
    private HashMap<String, Op> opByLabel;

    private void processItemClick(int index) {
        String label = listAdapter.getItem(index);
        final Op op = opByLabel.get(label);
        // Tapping a row that has no op, such as the not-supported text, ends here.
        if (op == null) {
            Log.e(TAG, "processItemClick: op is null for " + label + ", index " + index);
            return;
        }
        switch (op) {
            case EXIT:
                Log.d(TAG, "processItemClick: op EXIT");
                MusicBoxApplication.setAppCrashed(false);

                activity.onBackPressed();

                break;
            // The toast is shown at once. The CLEAR_CREDIT answer only hides waitingText, because
            // ResponseRunnable handles only LIST and IXDAVAN_NO_MATCH.
            case CLEAR_CREDIT:
                // clear credit. Do not wait for server result
                Toast.makeText(context, R.string.devOps_clearCreditConfirm, Toast.LENGTH_SHORT).show();
                DevOpsRemoteAction remoteAction = new DevOpsRemoteAction(Op.CLEAR_CREDIT);
                if (remoteProxy != null) {
                    remoteProxy.addRemoteAction(remoteAction, this);
                }
                break;
            case IXDAVAN_NO_MATCH:
                // The server treats 0 and 1 as set and any other value as a query, answering a
                // query with the current 0 or 1. That answer opens the on/off dialog in
                // ResponseRunnable.
                remoteAction = new DevOpsRemoteAction(Op.IXDAVAN_NO_MATCH);
                remoteAction.setDataInt(-1); // -1 means: query the current value from the server
                if (remoteProxy != null) {
                    remoteProxy.addRemoteAction(remoteAction, this);
                }
                break;
            default:
                Log.w(TAG, "processItemClick: Unhandled op " + op);
        }
    }

    private void setupViews(View view) {
        waitingText = view.findViewById(R.id.settings_waiting);
        ListView listView = view.findViewById(R.id.settings_list);
        // create the adapter
        itemLabels = new ArrayList<>();
        opByLabel = new HashMap<>();

        // The adapter wraps itemLabels directly, so later changes to the list appear after
        // notifyDataSetChanged.
        listAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_1, itemLabels);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Clicked pos " + position + ", " + itemLabels.get(position));
                processItemClick(position);
            }
        });

    }

    @Override
    public void onOptionSelected(int which, String value) {
        // -1 is ignored. Otherwise the index is sent as the value: with options {off, on}, picking
        // "on" sends 1, which sets the flag. The server then replies with a fresh LIST whose label
        // shows the new state.
        if (which == -1) return;
        DevOpsRemoteAction remoteAction = new DevOpsRemoteAction(Op.IXDAVAN_NO_MATCH);
        remoteAction.setDataInt(which);
        if (remoteProxy != null) {
            remoteProxy.addRemoteAction(remoteAction, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or this cast throws.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without a udn, remoteProxy stays null in onStart and only the not-supported and Exit
            // rows appear.
            deviceUdn = getArguments().getString("udn");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.settings, container, false);

        context = view.getContext();
        fragment = this;

        setupViews(view);

        return view;
    }

    @Override
    public void onResponse(RemoteResponse remoteData) {
        if (!(remoteData instanceof DevOpsResponse)) {
            Log.e(TAG, "onRemoteData: remoteResponse NOT DevOpsResponse");
            return;
        }
        final DevOpsResponse devOpsResponse = (DevOpsResponse) remoteData;

        if (activity != null) {
            // ResponseRunnable touches views, so it runs on the UI thread. If the fragment is
            // detached, the response is dropped.
            activity.runOnUiThread(new ResponseRunnable(devOpsResponse));
        }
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
    
        // initialize the remoteProxy pointer, which remains null if not possible
        UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();
        if (controlPoint != null) {
            if (deviceUdn != null) {
                UpnpControlPoint.ServerDevice serverDevice = controlPoint.getServer(deviceUdn);
                // The proxy is taken only when the server reports a remote action version above 0;
                // otherwise it stays null.
                if (serverDevice != null && serverDevice.getRemoteActionVersion() > 0) {
                    remoteProxy = serverDevice.getRemoteActionProxy();
                }
            }
        }
        // request the list of available commands from the DeveloperOption processor on server side
        boolean supportsOptions = false;
        if (remoteProxy != null) {
            // Support is checked by the simple class name, "DevOpsRemoteAction".
            supportsOptions = remoteProxy.isSupportedAction(DevOpsRemoteAction.class.getSimpleName());
        }
        if (supportsOptions) {
            DevOpsRemoteAction remoteAction = new DevOpsRemoteAction(Op.LIST);
            remoteProxy.addRemoteAction(remoteAction, this);
        } else {
            // just display "This feature is not supported" and Exit.
            waitingText.setVisibility(View.GONE);
            itemLabels.clear();
            opByLabel.clear();
            itemLabels.add(context.getString(R.string.devOps_notSupported));
            itemLabels.add(context.getString(R.string.devOps_exit));
            // Only Exit gets an op; the not-supported row stays unmapped, so tapping it does
            // nothing.
            opByLabel.put(context.getString(R.string.devOps_exit), Op.EXIT);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setSavedState(Bundle state) {
        // A null bundle is ignored rather than passed to the base class.
        if (state == null) return;

        super.setSavedState(state);
    }

    private class ResponseRunnable implements Runnable {
        private DevOpsResponse response;

        ResponseRunnable(DevOpsResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            // The reply may arrive after the fragment is detached or its view is destroyed; in
            // that case nothing is touched.
            if (activity == null || getView() == null) return;
            waitingText.setVisibility(View.GONE);

            if (response.getOp() == Op.LIST) {
                // update the adapter with the op list
                itemLabels.clear();
                opByLabel.clear();

                // opList and opNameList are parallel lists read by the same index. For example,
                // with the debug menu enabled the server sends CLEAR_CREDIT and IXDAVAN_NO_MATCH,
                // so the list shows those two labels plus Exit.
                for (int i = 0; i < response.getOpList().size(); i++) {
                    itemLabels.add(response.getOpNameList().get(i));
                    opByLabel.put(response.getOpNameList().get(i), response.getOpList().get(i));
                }
                itemLabels.add(context.getString(R.string.devOps_exit));
                opByLabel.put(context.getString(R.string.devOps_exit), Op.EXIT);
                listAdapter.notifyDataSetChanged();
            } else if (response.getOp() == Op.IXDAVAN_NO_MATCH) {
                SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", activity.getString(R.string.devOps_ixdavanNoMatch_title));
                args.putStringArray("dlgOptionsArray",
                        new String[] {activity.getString(R.string.generic_off),
                                activity.getString(R.string.generic_on)});
                // The server's 0 or 1 preselects the matching index in {off, on}.
                args.putInt("dlgSelected", response.getDataInt());
                dialog.setArguments(args);
                // The target fragment lets the dialog's choice reach onOptionSelected.
                dialog.setTargetFragment(fragment, 0);
                dialog.show(getFragmentManager(), "ixdavanNoMatch");
            }
        }
    }
}
