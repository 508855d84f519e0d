/*
 * Contract for a renderer's playlist. It exposes the name, update id, track ids and track info,
 * and changes the list by playing, inserting after a given track id, replacing or clearing tracks,
 * with a listener told of updates and failures.
 */
package com.torlemex.musicbox.proxies;

import java.util.ArrayList;

public interface PlaylistProxy
{
    interface PlaylistListener {
        void onUpdate();
        void onFailure();
    }
    
    public void setPlaylistListener(PlaylistListener listener);

    public String getName();

    public ArrayList<Integer> getTrackIds(boolean refresh);

    public void playTrack(int trackId);

    public void deleteAll();

    public long getUpdateId();

    public String getTrackInfo(ArrayList<Integer> requestedTrackIds);

    public void addTrack(int afterId, String uri, String metadata, Boolean play);

    public void setTracks(int afterId, ArrayList<String> uris, ArrayList<String> metaDataList, boolean play);

}
