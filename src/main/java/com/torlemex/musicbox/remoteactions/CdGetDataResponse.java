/*
 * Wraps a CdRipperClient.CdDesc as the reply to a CdGetData request; every instance is built with
 * the name "CdGetData" and returns the description exactly as stored.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.cdripperapi.CdRipperClient;

public class CdGetDataResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    private CdRipperClient.CdDesc cdDesc;

    public CdGetDataResponse(CdRipperClient.CdDesc cdDesc) {
        super("CdGetData");
        this.cdDesc = cdDesc;
    }

    public CdRipperClient.CdDesc getCdDesc() {
        return cdDesc;
    }

    @Override
    public String toString() {
        return "CdGetData response " + cdDesc;
    }
}
