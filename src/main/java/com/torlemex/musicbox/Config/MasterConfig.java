/*
 * Holds the app-wide settings (volume, balance, selected input, EULA accepted and viewed flags,
 * HDMI audio routing and the pinned media controller flag) and moves them between three forms:
 * Android SharedPreferences, an XML `<master>` element and log output. loadFromPreferences reads
 * each key and falls back to defaults for any that are missing. It then writes the whole set back,
 * so the stored keys are complete after the first run. toXml and loadFromXml use the same element
 * names, so text produced by one can be read back by the other. No method checks ranges; getters,
 * setters and loaders pass values through unchanged.
 */
package com.torlemex.musicbox.Config;

import android.content.SharedPreferences;
import android.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Configuration parameters which apply to the entire app
*/
public class MasterConfig {
    private static final String TAG = "MasterConfig";

    /**
     * Plain ints with no bounds enforced anywhere in this class, so a setter or loader stores any
     * value it is given, including negatives.
     */
    private int volume;
    private int balance;
    private int input;
    private boolean eulaStatus;
    private boolean eulaViewed;
    private boolean routeAudioToHdmi;
    private boolean pinnedMediaController;

    /**
     * Used by loadFromPreferences for missing keys and by resetDefaults; the constructor sets
     * volume to 0 instead, so a new object reports volume 0 until it is loaded or reset.
     */
    private static final int DEFAULT_VOLUME = 20;
    private static final int DEFAULT_BALANCE = 0;

    public MasterConfig() {
        volume = 0;
        balance = 0;
        input = 0;
        eulaStatus = false;
        eulaViewed = false;
        routeAudioToHdmi = false;
        pinnedMediaController = false;
    }

    /**
     * Builds one `<master>` element with a child per field, named to match loadFromXml, e.g.
     * volume 20 gives "<volume>20</volume>"; the values are ints and booleans, so no character
     * escaping is needed.
     */
    public String toXml() {
        String retstr = "";
        Log.v(TAG, "Extracting Master config");
        retstr += "<master>\n";
        retstr += "<volume>" + Integer.toString(volume) + "</volume>\n";
        retstr += "<balance>" + Integer.toString(balance) + "</balance>\n";
        retstr += "<input>" + Integer.toString(input) + "</input>\n";
        retstr += "<eula_status>" + Boolean.toString(eulaStatus) + "</eula_status>\n";
        retstr += "<eula_viewed>" + Boolean.toString(eulaViewed) + "</eula_viewed>\n";
        retstr += "<routeAudioToHdmi>" + Boolean.toString(routeAudioToHdmi) + "</routeAudioToHdmi>\n";
        retstr += "<pinnedMediaController>" + Boolean.toString(pinnedMediaController) + "</pinnedMediaController>\n";
        retstr += "</master>\n";
        return retstr;
    }

    public void loadFromPreferences(SharedPreferences sharedPref) {
        // Loads the Master configuration from the Android preferences
        boolean saveNeeded = false;
        Log.v(TAG,"Restoring Master config");
        // Restore the preferences
        if (sharedPref.contains("MasterConfig_volume")) {
            volume = sharedPref.getInt("MasterConfig_volume", 0);
        } else {
            volume = DEFAULT_VOLUME;
            Log.v(TAG, "Re-initialising volume to: " + volume);
            saveNeeded = true;
        }
        if (sharedPref.contains("MasterConfig_balance")) {
            balance = sharedPref.getInt("MasterConfig_balance", 0);
        } else {
            balance = DEFAULT_BALANCE;
            Log.v(TAG, "Re-initialising balance to: " + balance);
            saveNeeded = true;
        }
        if (sharedPref.contains("MasterConfig_input")) {
            input = sharedPref.getInt("MasterConfig_input", 0);
        } else {
            input = 0;
            Log.v(TAG, "Re-initialising selected input to: " + input);
            saveNeeded = true;
        }

        if (sharedPref.contains("MasterConfig_eula_status")) {
            eulaStatus = sharedPref.getBoolean("MasterConfig_eula_status", false);
        } else {
            eulaStatus = false;
            Log.v(TAG, "Re-initialising EULA status to: " + eulaStatus);
            saveNeeded = true;
        }

        if (sharedPref.contains("MasterConfig_eula_viewed")) {
            eulaViewed = sharedPref.getBoolean("MasterConfig_eula_viewed", false);
        } else {
            eulaViewed = false;
            Log.v(TAG, "Re-initialising EULA viewed to: " + eulaViewed);
            saveNeeded = true;
        }

        if (sharedPref.contains("MasterConfig_routeAudioToHdmi")) {
            routeAudioToHdmi = sharedPref.getBoolean("MasterConfig_routeAudioToHdmi", false);
        } else {
            routeAudioToHdmi = false;
            Log.v(TAG, "Re-initialising routeAudioToHdmi to: " + routeAudioToHdmi);
            saveNeeded = true;
        }

        // This key has no "MasterConfig_" prefix; savePreferences writes the same string, and the
        // two must stay identical or the flag is reset on every load.
        if (sharedPref.contains("PinnedMediaController")) {
            pinnedMediaController = sharedPref.getBoolean("PinnedMediaController", false);
        } else {
            pinnedMediaController = false;
            Log.v(TAG, "Re-initialising pinnedMediaController to: " + pinnedMediaController);
            saveNeeded = true;
        }

        // Any missing key rewrites all seven keys, so on a fresh install volume becomes 20,
        // everything else 0 or false, and the next load finds every key and skips the save.
        if (saveNeeded) {
            savePreferences(sharedPref);
        }
    }

    public void loadFromXml(Node node) {
        // Loads the Master configuration from an XML
        // node within an XML document
        Log.v(TAG,"Loading Master config");
        // Only direct children are examined; unknown names, including whitespace text nodes
        // between elements, are ignored, and an absent element leaves that field unchanged.
        try {
            NodeList childList = node.getChildNodes();
            for (int j = 0; j < childList.getLength(); j++) {
                Node paramnode = childList.item(j);
                if ("volume".equals(paramnode.getNodeName())) {
                    // Integer.parseInt throws on empty, padded or non-numeric text, which ends the
                    // loop: fields read before the bad element keep their new values and later
                    // ones keep their old values.
                    volume = Integer.parseInt(paramnode.getTextContent());
                } else if ("balance".equals(paramnode.getNodeName())) {
                    balance = Integer.parseInt(paramnode.getTextContent());
                } else if ("input".equals(paramnode.getNodeName())) {
                    input = Integer.parseInt(paramnode.getTextContent());
                } else if ("eula_status".equals(paramnode.getNodeName())) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text becomes false rather than an error.
                    eulaStatus = Boolean.parseBoolean(paramnode.getTextContent());
                } else if ("eula_viewed".equals(paramnode.getNodeName())) {
                    eulaViewed = Boolean.parseBoolean(paramnode.getTextContent());
                } else if ("routeAudioToHdmi".equals(paramnode.getNodeName())) {
                    routeAudioToHdmi = Boolean.parseBoolean(paramnode.getTextContent());
                } else if ("pinnedMediaController".equals(paramnode.getNodeName())) {
                    pinnedMediaController = Boolean.parseBoolean(paramnode.getTextContent());
                }
            }
        } catch (Exception e) {
            // The failure is only logged; the caller is not told and the object keeps whatever mix
            // of values was loaded so far.
            Log.e(TAG,"Failed to load Master config");
        }
    }

    public void logSettings() {
        Log.v(TAG,"::Master config::");
        Log.v(TAG,"volume: " + getVolume());
        Log.v(TAG,"balance: " + getBalance());
        Log.v(TAG,"Selected Input: " + getInput());
        Log.v(TAG,"Eula: Accepted: " + getEulaStatus() + " " + "Viewed: " + getEulaViewed());
        Log.v(TAG,"routeAudioToHdmi: " + getRouteAudioToHdmi());
        Log.v(TAG,"pinnedMediaController: " + getPinnedMediaController());
    }

    /**
     * Changes the in-memory values only; nothing is written until savePreferences is called, and
     * the return value is always true.
     */
    public boolean resetDefaults() {
        volume = DEFAULT_VOLUME;
        balance = DEFAULT_BALANCE;
        input = 0;
        eulaStatus = false;
        eulaViewed = false;
        routeAudioToHdmi = false;
        pinnedMediaController = false;
        return true;
    }

    /**
     * All seven keys are put in one editor and written together by commit, which writes
     * synchronously; its boolean result is not checked.
     */
    public void savePreferences(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("MasterConfig_volume", volume);
        editor.putInt("MasterConfig_balance", balance);
        editor.putInt("MasterConfig_input", input);
        editor.putBoolean("MasterConfig_eula_status", eulaStatus);
        editor.putBoolean("MasterConfig_eula_viewed", eulaViewed);
        editor.putBoolean("MasterConfig_routeAudioToHdmi", routeAudioToHdmi);
        editor.putBoolean("PinnedMediaController", pinnedMediaController);
        editor.commit();
    }

    public int getBalance() {
        return balance;
    }

    public boolean getEulaStatus() {
        return eulaStatus;
    }

    public boolean getEulaViewed() {
        return eulaViewed;
    }

    public boolean getPinnedMediaController() {
        return pinnedMediaController;
    }

    public boolean getRouteAudioToHdmi() {
        return routeAudioToHdmi;
    }

    public int getInput() {
        return input;
    }

    public int getVolume() {
        return volume;
    }

    public void setBalance(int bal) {
        balance = bal;
    }

    public void setEulaStatus(boolean status) {
        eulaStatus = status;
    }

    public void setEulaViewed(boolean viewed) {
        eulaViewed = viewed;
    }

    public void setPinnedMediaController(boolean pinned) {
        pinnedMediaController = pinned;
    }

    public void setRouteAudioToHdmi(boolean value) {
        routeAudioToHdmi = value;
    }

    public void setInput(int inp) {
        input = inp;
    }

    public void setVolume(int vol) {
        volume = vol;
    }
}
