/*
 * Exposes a stored set of service credentials to control points through the Credentials service.
 * The constructor publishes three properties: the account ids, the encryption public key and a
 * sequence number starting at 1. Each action hands its work to the CredentialsManager singleton.
 * Clear, a successful set and a successful setEnabled all increment the sequence number, which
 * tells clients to re-read. Failures are reported to the caller as ActionError code 800 for an
 * unknown id and code 801 for a failed login.
 */
package com.torlemex.musicbox.providers;

import android.util.Log;

import com.torlemex.musicbox.externalServices.CredentialsManager;
import com.torlemex.musicbox.utils.RSAUtils;

import java.util.Observable;
import java.util.Observer;

import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgCredentials1;

public class CredentialsProvider extends DvProviderAvOpenhomeOrgCredentials1 implements Observer, MediaListener {
    private static final String TAG = "PrvCredentials";

    public CredentialsProvider(DvDevice aDevice)
    {
        super(aDevice);
        Log.i(TAG, "Creating CustomCredentials");
        // populate available credentials ids
        String ids = new String();
        // Joins the service names with single spaces, so names "a" and "b" give "a b"; an empty
        // list leaves ids as "".
        for (String id : CredentialsManager.getInstance().getServiceNames()) {
            if (!ids.isEmpty()) ids +=" ";
            ids += id;
        }
        // Each property is enabled before any setProperty call touches it.
        enablePropertyIds();
        enablePropertyPublicKey();
        enablePropertySequenceNumber();
        // Notify control points of available credentials
        Log.i(TAG, "id: " + ids);
        setPropertyIds(ids);
        // Set public key
        String pk = CredentialsManager.getInstance().getEncryptionKey();
        Log.i(TAG, "pk: " + pk);
        // A missing key is published as an empty string rather than null.
        if (pk == null) pk = "";
        setPropertyPublicKey(pk);
        // Counting starts at 1, and updateSequenceNumber raises it from there.
        setPropertySequenceNumber(1);
        // Register the Actions with the underlying DV Provider Layer
        enableActionGet();
        enableActionClear();
        enableActionGetIds();
        enableActionGetPublicKey();
        enableActionGetSequenceNumber();
        enableActionLogin();
        enableActionReLogin();
        enableActionSet();
        enableActionSetEnabled();
    }

    // Decrypts an encrypted password; returns an empty string on failure
    private String decodePassword(byte[] encPassword)
    {
        String password = "";
        try {
            Log.i(TAG, "encPassword length " + encPassword.length);
            password = RSAUtils.decryptLegacy(encPassword);
        } catch (Exception exc) {
            Log.w(TAG, exc);
        }
        return password;
    }


    @Override
    protected void clear(IDvInvocation invocation, String aId)
    {
        // The sequence number is bumped even when the id had no stored credentials.
        CredentialsManager.getInstance().clearCredentials(aId);
        updateSequenceNumber();
    }

    @Override
    protected DvProviderAvOpenhomeOrgCredentials1.Get get(IDvInvocation invocation, String aId)
    {
        CredentialsManager.Account creds = CredentialsManager.getInstance().getAccount(aId);
        if (creds == null) {
            // An unknown id is reported to the invoking control point as ActionError 800 instead
            // of returning empty fields.
            throw new ActionError("invalid id", 800);
        }
        return new DvProviderAvOpenhomeOrgCredentials1.Get(creds.username, creds.password, creds.enabled, creds.sessionToken, creds.userId);
    }

    @Override
    protected String login(IDvInvocation invocation, String aId)
    {
        // Passes a null token, whereas reLogin passes the caller's token; a null or empty result
        // becomes ActionError 801.
        String sessionToken = CredentialsManager.getInstance().login(aId, null);
        if (sessionToken == null || sessionToken.isEmpty()) {
            throw new ActionError("login failed", 801);
        }
        return sessionToken;
    }

    @Override
    protected void set(IDvInvocation invocation, String aId, String aUserName, byte[] aPassword)
    {
        // The password bytes are handed to storeCredentials as received, without decoding here.
        boolean saved = CredentialsManager.getInstance().storeCredentials(aId, aUserName, aPassword);
        // if credentials are stored then we want a fresh login
        if (saved) {
            // Only when the store succeeds is the account logged out and the sequence bumped; a
            // false result changes neither.
            CredentialsManager.getInstance().logout(aId);
            updateSequenceNumber();
        }
    }

    @Override
    protected void setEnabled(IDvInvocation invocation, String aId, boolean aEnabled)
    {
        // The sequence number moves only when setEnabled returns true.
        if (CredentialsManager.getInstance().setEnabled(aId, aEnabled)) {
            updateSequenceNumber();
        }
    }

    private void updateSequenceNumber()
    {
        // Reads, increments and writes the property, so 1 becomes 2 and the change is evented to
        // subscribers.
        long seq = getPropertySequenceNumber();
        seq++;
        setPropertySequenceNumber(seq);
    }

    @Override
    public void dispose()
    {
         super.dispose();
    }

    @Override
    protected String getIds(IDvInvocation invocation)
    {
        // Answered from the published property, so it matches the evented value.
        return getPropertyIds();
    }

    @Override
    public String getName() {
        // Strips the three-character prefix, giving "Credentials".
        return TAG.substring(3);
    }

    @Override
    protected String getPublicKey(IDvInvocation invocation)
    {
        return getPropertyPublicKey();
    }

    @Override
    protected long getSequenceNumber(IDvInvocation invocation)
    {
        return getPropertySequenceNumber();
    }

    @Override
    protected String reLogin(IDvInvocation invocation, String aId, String aToken)
    {
        String sessionToken = CredentialsManager.getInstance().login(aId, aToken);
        if (sessionToken == null || sessionToken.isEmpty()) {
            throw new ActionError("login failed", 801);
        }
        return sessionToken;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
