package com.torlemex.musicbox.proxies;

/**
 * Implemented by proxies that can describe their device state and report when it changes.
 */
public interface ProxyStatusSource {

    void setStatusListener(ProxyStatusListener listener);

    /**
     * Provides a status message describing the state of the device
     * @param forView           True, the string is meant to be used to be displayed on a view
     * @return                  The string containing a status message
     */
    String describeState(boolean forView);

    public interface ProxyStatusListener {
        void onStatusChanged();
    }



}
