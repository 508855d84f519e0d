package com.torlemex.musicbox.settings;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.inAppBilling.InAppBillingManager;
import com.torlemex.musicbox.remoteactions.DevOpsRemoteAction;
import com.torlemex.musicbox.remoteactions.DevOpsRemoteAction.Op;
import com.torlemex.musicbox.remoteactions.DevOpsResponse;

import java.util.ArrayList;

/**
 * Server-side handler for DevOpsRemoteAction requests from the client.
 */
public class DevOptionsProcessor {
    private static final String LOG_TAG = "DeveloperOptions";

    /**
     * Sets the Ixdavan no-match flag if the request's data is 0 or 1, otherwise queries its state.
     * @return the updated op list after setting, or the current flag state after a query
     *  */
    private DevOpsResponse toggleIxdavanNoMatch(DevOpsRemoteAction request) {
        DevOpsResponse response;
        // Only 0 and 1 set the flag. Any other value, such as the client's -1, is a query.
        if (request.getDataInt() == 0 || request.getDataInt() == 1) {
            // (Re-) Set the flag
            IxdavanManager.getInstance().setDebugForceNoMatch(request.getDataInt() == 1);
            // Answers with a LIST so that the client rebuilds its menu with the new On/Off label.
            response = buildOpList();
        } else {
             // Query the state of the flag
            response = new DevOpsResponse(Op.IXDAVAN_NO_MATCH);
            response.setDataInt(IxdavanManager.getInstance().isDebugForceNoMatch() ? 1 : 0);
        }
        return response;
    }

    private DevOpsResponse buildOpList() {
        Context context = MusicBoxApplication.getAppContext();
        DevOpsResponse response = new DevOpsResponse(Op.LIST);
        ArrayList<Op> opList = new ArrayList<>();
        ArrayList<String> opNameList = new ArrayList<>();

        String opName;
        // CLEAR_CREDIT is listed only when the debug menu is enabled. IXDAVAN_NO_MATCH is always
        // listed.
        if (MusicBoxApplication.isDebugMenuEnabled()) {
            opList.add(Op.CLEAR_CREDIT);
            opName = context.getString(R.string.devOps_clearCredit);
            opNameList.add(opName);
        }
        IxdavanManager ixdavanManager = IxdavanManager.getInstance();
        // The label shows the current flag state, so the list must be rebuilt after each change.
        opName = ixdavanManager.isDebugForceNoMatch() ?
                context.getString(R.string.devOps_ixdavanNoMatchOn) :
                context.getString(R.string.devOps_ixdavanNoMatchOff);
        opList.add(Op.IXDAVAN_NO_MATCH);
        opNameList.add(opName);

        response.setOpList(opList);
        response.setOpNameList(opNameList);
        return response;
    }

    /*
     * Process the request and return the response, or null for an unexpected op.
     */
    public DevOpsResponse processRequest(DevOpsRemoteAction request) {
        DevOpsResponse response = null;

        switch (request.getOp()) {
            case CLEAR_CREDIT:
                response = new DevOpsResponse(Op.CLEAR_CREDIT);
                // clear credit if requested by the remote client
                InAppBillingManager.updateCredit(-99, MusicBoxApplication.getAppContext());
                break;
            case IXDAVAN_NO_MATCH:
                response = toggleIxdavanNoMatch(request);
                break;
            case LIST:
                response = buildOpList();
                break;
            default:
                Log.e(LOG_TAG, "processRequest: Unexpected op " + request.getOp());

        }
        return response;
    }
}
