/*
 * Playback device; volume_percent is an Integer, so it can be null when absent.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class Device {
    public String id;
    public boolean is_active;
    public boolean is_restricted;
    public String name;
    public String type;
    public Integer volume_percent;
}
