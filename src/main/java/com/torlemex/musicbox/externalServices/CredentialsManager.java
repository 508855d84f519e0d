/*
 * Keeps one Account per streaming service in a process-wide singleton, backed by a private
 * SharedPreferences file. On construction each service's username, enabled flag and encrypted
 * password are loaded, and a password found only under the old key is re-encrypted and saved under
 * the new key. login reuses the service client's current session, or signs in again with the
 * stored credentials. setPassword encrypts a new password and hands it to storeCredentials, which
 * persists it. The manager replaces Account objects rather than editing them in place.
 */
package com.torlemex.musicbox.externalServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.externalServices.Qobuz.data.LoginResult;
import com.torlemex.musicbox.externalServices.Tidal.data.SessionInfo2;
import com.torlemex.musicbox.utils.RSAUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class CredentialsManager {

    private static final String TAG = "CredentialsManager";

    public static final String TIDAL_HOST = "tidalhifi.com";
    public static final String SPOTIFY_HOST = "spotifyab.com";
    public static final String QOBUZ_HOST = "qobuz.com";


    /**
     * Order in which the constructor loads accounts; these names become the map keys that
     * getServiceNames returns.
     */
    private static final String[] SERVICES = new String[] {
            TIDAL_HOST, SPOTIFY_HOST, QOBUZ_HOST
    };

    private static CredentialsManager instance;

    /**
     * Accounts keyed by service host name, filled for every entry of SERVICES at construction.
     */
    private HashMap<String, Account> accounts;
    private Context context;
    private SharedPreferences prefs;

    public CredentialsManager() {
        Log.i(TAG, "Creating CustomCredentials");

        accounts = new HashMap<>();
        context = MusicBoxApplication.getAppContext();
        RSAUtils.init();
        prefs = MusicBoxApplication.getAppContext()
                .getSharedPreferences("PrvCredentials", Context.MODE_PRIVATE);

        for (String name : SERVICES) {
            String user = prefs.getString(usernameKey(name), "");
            // A service with no stored flag counts as enabled.
            boolean enabled = prefs.getBoolean(enabledKey(name), true);
            String enc64 = prefs.getString(passwordKey1(name), null);
            // One-time migration: when the current key is absent, the old value is decoded,
            // re-encrypted through RSAUtils, written under the new key and committed, so later
            // starts skip this branch.
            if (enc64 == null) {
                // migrate the password stored under the old key
                String encPassword = prefs.getString(passwordKey(name), "");
                byte[] enc = Base64.decode(encPassword, Base64.NO_WRAP);

                byte[] pass = RSAUtils.reencrypt(enc);

                enc64 = Base64.encodeToString(pass, Base64.NO_WRAP);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(passwordKey1(name), enc64);
                editor.commit();
            }

            byte[] enc = Base64.decode(enc64, Base64.NO_WRAP);

            Account account = new Account(user, enc, enabled);

            // userId comes from the service client: the country code for TIDAL_HOST and the app id
            // for QOBUZ_HOST, while SPOTIFY_HOST keeps the empty string from the Account
            // constructor.
            if( TIDAL_HOST.equals(name)) {
                account.userId =  com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().getCountryCode();
            } else if( QOBUZ_HOST.equals(name))  {
                account.userId =  com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().getAppId();
            }
            accounts.put(name, account);

        }

    }

    /**
     * Lazily creates the single instance under the class lock, so the first caller's thread runs
     * the preference reads and RSAUtils.init.
     */
    public synchronized static CredentialsManager getInstance () {
        if ( instance == null) {
            instance = new CredentialsManager();
        }
        return instance;
    }

    /**
     * Decrypts the stored password and logs in synchronously. Only a non-empty token replaces the
     * in-memory account (enabled, with the app id); nothing is written to preferences. A null
     * login result returns the empty string.
     */
    private String authenticateQobuz(String user, byte[] enc) {
        String session = "";

        String pass = decryptPassword( enc);

        LoginResult result =
                com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().loginSync(user, pass);
        if( result != null) {
            session = result.getUserAuthToken();
        }

        if (session != null && !session.isEmpty()) {
            Account account = new Account(user, enc, true);
            account.userId =  com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().getAppId();

            accounts.put(QOBUZ_HOST, account);
        }

        return session;
    }

    /**
     * Same flow as authenticateQobuz: only a non-empty session id replaces the in-memory account,
     * with the country code as userId.
     */
    private String authenticateTidal(String user, byte[] pass) {
        String session = "";

        String password = decryptPassword( pass);

        SessionInfo2 result = com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().syncLogin(user, password);
        if( result != null) {
            session = result.getSessionId();
        }

        if (session != null && !session.isEmpty()) {
            Account account = new Account(user, pass, true);

            account.userId =  com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().getCountryCode();

            accounts.put(TIDAL_HOST, account);
        }

        return session;
    }

    /**
     * Replaces the account with an empty, enabled one and removes all four preference keys,
     * including the old password key used by the migration.
     */
    public void clearCredentials(String name) {

        Account account  = new Account("", new byte[0], true);

        if( TIDAL_HOST.equals(name)) {
            account.userId =  com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().getCountryCode();
        } else if( QOBUZ_HOST.equals(name))  {
            account.userId =  com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().getAppId();
        }

        accounts.put(name, account);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(usernameKey(name));
        editor.remove(passwordKey1(name));
        editor.remove(passwordKey(name));
        editor.remove(enabledKey(name));
        editor.commit();
    }

    /**
     * Any failure gives the empty string; a null array also ends there, because the length log
     * throws inside the try.
     */
    public String decodeUtf8(byte[] enc) {
        String pass;
        try {
            Log.i(TAG, "encPassword length " + enc.length);
            pass = new String(enc, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, e);
            pass = "";
        }

        return pass;
    }

    /**
     * Decryption errors are logged and turned into the empty string, so authentication then runs
     * with an empty password.
     */
    public String decryptPassword( byte[] enc) {
        String pass;

        try {
            Log.i(TAG, "encPassword length " + enc.length);
            pass = RSAUtils.decryptLegacy(enc);
        } catch (Exception e) {
            Log.w(TAG, e);
            pass = "";
        }

        return pass;
    }


    /**
     * Returns null for names that are not in the map.
     */
    public Account getAccount(String name) {
        if (!accounts.containsKey(name)) {
            return null;
        }

        return accounts.get(name);
    }

    public Set<String> getServiceNames() { return accounts.keySet(); }


    /**
     * First asks the service client for its current session, and signs in again only when that is
     * empty and a username is stored. For SPOTIFY_HOST the fallback returns the stored password
     * bytes decoded as text. Unknown names give the empty string.
     */
    public String login(String name, String sessionId) {
        Account account = getAccount(name);
        String session;

        Log.i(TAG, "login " + name);
        if (TIDAL_HOST.equals(name)) {
            session = com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().getSessionId();
            if ((session == null || session.isEmpty()) && !account.username.isEmpty()) {
                session = authenticateTidal(account.username, account.password);
            }
        } else if (QOBUZ_HOST.equals(name)) {
            session = com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().getAuthToken();
            if ((session == null || session.isEmpty()) && !account.username.isEmpty()) {
                session = authenticateQobuz(account.username, account.password);
            }
        } else if (SPOTIFY_HOST.equals(name)) {
            session = com.torlemex.musicbox.externalServices.Spotify.SpotifyClient.getInstance().getAccessToken();
            if ((session == null || session.isEmpty()) && !account.username.isEmpty()) {
                session = decodePlainPassword(account.username, account.password);
            }
        } else {
             session = "";
        }
        return session;
    }

    /**
     * Ends the client session only; stored credentials and the account map are left as they are.
     * SPOTIFY_HOST has no action here.
     */
    public void logout(String name) {
        Log.i(TAG, "logout");

        if( TIDAL_HOST.equals(name)) {
            com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().logout();
        } else if( QOBUZ_HOST.equals(name))  {
            com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().logout();
        } else if( SPOTIFY_HOST.equals(name))  {
        }
    }


    /**
     * SPOTIFY_HOST passwords are kept as raw UTF-8 bytes, while the others are RSA-encrypted with
     * the public key PEM. On any exception the method returns without storing anything.
     */
    public void setPassword(String name, String user, String password) {
        byte[] enc;

        if( SPOTIFY_HOST.equals(name)) {
            try {
                enc = password.getBytes ( "UTF-8");
                Log.i(TAG, "set encPassword length " + enc.length);
            } catch (Exception e) {
                Log.w(TAG, "failed to encrypt password");
                return;
            }
        } else {
            try {
                enc = RSAUtils.encrypt( RSAUtils.getPublicKeyPem(), password);
                Log.i(TAG, "set encPassword length " + enc.length);
            } catch (Exception e) {
                Log.w(TAG, "failed to encrypt password");
                return;
            }
        }

        storeCredentials(name, user, enc);
    }

    /**
     * Returns false and writes nothing when the user, the password bytes and enabled=true all
     * match the current account. Otherwise it installs a new enabled account and persists it. For
     * SPOTIFY_HOST only the enabled flag is written, so its user and password live in memory only.
     */
    public boolean storeCredentials(String name, String user,  byte[] enc) {
        Account account;
        account = getAccount(name);

        Log.i(TAG, "set user password");

        // Arrays.equals compares array contents, so re-entering the same password counts as
        // unchanged, provided the encryption yields identical bytes.
        if (user.equals(account.username) && Arrays.equals(enc, account.password) && true == account.enabled) {
            return false;
        }

        account = new Account(user, enc, true);
        if( TIDAL_HOST.equals(name)) {
            account.userId =  com.torlemex.musicbox.externalServices.Tidal.TidalClient.getInstance().getCountryCode();
        } else if( QOBUZ_HOST.equals(name))  {
            account.userId =  com.torlemex.musicbox.externalServices.Qobuz.QobuzClient.getInstance().getAppId();
        }


        accounts.put(name,account);

        SharedPreferences.Editor editor = prefs.edit();
        if( !SPOTIFY_HOST.equals(name)) {
            editor.putString(usernameKey(name), user);
            String  enc64 = Base64.encodeToString(enc, Base64.NO_WRAP);
            editor.putString(passwordKey1(name), enc64);
        }
        editor.putBoolean(enabledKey(name), true);
        // commit writes synchronously, unlike the apply used in setEnabled.
        editor.commit();

        return true;
    }


    /**
     * Returns true only when the flag actually changes. For example, if the account is enabled and
     * true is requested, the comparison gives false and nothing is written. The new account copies
     * the username, password and userId.
     */
    public boolean setEnabled(String name, boolean enabled) {
        Account account = getAccount(name);
        boolean modified = true;

        // This is an assignment, not a comparison: modified takes the result of the inequality,
        // which also decides the branch.
        if( modified = account.enabled != enabled) {
            Account updated = new Account(account.username, account.password, enabled);
            updated.userId = account.userId;

            accounts.put(name, updated);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(enabledKey(name), enabled);
            editor.apply();
        }

        return modified;
    }

    /**
     * Preference keys are the service name plus a suffix; for example, a name "x" gives
     * "x.enabled".
     */
    private static String enabledKey(String name) {

        return name+".enabled";
    }
    /**
     * Current password key; the constructor fills it from passwordKey when it is missing.
     */
    private static String passwordKey1(String name) {

        return name+".password1";
    }
    /**
     * Old password key, read only by the constructor's migration and removed by clearCredentials.
     */
    private static String passwordKey(String name) {

        return name+".password";
    }

    private static String usernameKey(String name) {
        return name+".username";
    }

    /**
     * Returns the stored bytes as UTF-8 text; the name argument is not used.
     */
    private String decodePlainPassword(String name, byte[] enc) {
        String  password = decodeUtf8( enc);

        return password;
    }

    /**
     * The same public key PEM that setPassword uses for encryption.
     */
    public String getEncryptionKey() {
        return RSAUtils.getPublicKeyPem();
    }


    /**
     * An inner (non-static) class, so each Account is tied to a manager instance. password holds
     * RSA-encrypted bytes for most services and plain UTF-8 bytes for SPOTIFY_HOST. sessionToken
     * starts empty and is not set anywhere in this class.
     */
    public class Account {

        public String username;
        public byte[] password;
        public boolean enabled;
        public String sessionToken;
        public String userId;

        /**
         * Unlike the accounts the manager builds, a default Account starts disabled.
         */
        public Account() {
            this("",  new byte[0], false);
        }

        public Account(String u, byte[] p, boolean enable) {
            username = u;
            password = p;
            enabled = enable;
            sessionToken = "";
            userId = "";
        }
    }

}
