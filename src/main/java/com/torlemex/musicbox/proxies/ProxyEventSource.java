package com.torlemex.musicbox.proxies;

/**
 * Lets a proxy report that something observed has changed.
 */
public interface ProxyEventSource {

    public void setEventListener(ProxyEventListener listener);

    public interface ProxyEventListener {

        /**
         * An event was detected so something has changed in the proxy being observed
         */
        void onEvent();

    }

}
