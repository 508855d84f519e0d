/*
 * Wrapper that Gson reads for the device list under "devices".
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

public class DevicesResponse {
    public List<Device> devices;
}
