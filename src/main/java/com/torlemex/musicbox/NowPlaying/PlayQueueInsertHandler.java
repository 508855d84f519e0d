/*
 * Sends a list of media items to a renderer's play queue. The constructor picks the queue proxy:
 * the playlist proxy when the renderer reports a playlist version above zero, otherwise the AV
 * transport proxy. queryItems resolves each item to a resource id plus DIDL metadata, kept in two
 * parallel lists, and notes which streaming prefixes appeared. For a matching renderer it pushes
 * stored credentials for those services before writing the tracks. It then writes with a position
 * and overwrite flag taken from the play action, and reports progress.
 */
package com.torlemex.musicbox.NowPlaying;

import android.util.Log;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.externalServices.CredentialsManager;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.proxies.CredentialsProxy;
import com.torlemex.musicbox.proxies.PlaylistProxy;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

import java.util.ArrayList;
import java.util.List;

import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgCredentials1;

/*
    Async task to add items to the correct playlist:
        1. Resolve to a URI (if available)
        2. If there's a URI, send the correct item type to the correct service
        3. Else do nothing
 */


public class PlayQueueInsertHandler extends MediaQueryTask {
    private final static String TAG = "PlayqueueInsertHandler";
    private UpnpControlPoint.RendererDevice renderer;
    private PlaylistProxy playQueue;
    /**
     * Changed by queryItems after a successful write, so the same handler behaves differently on a
     * second run.
     */
    private MediaQueryAsyncHandler.PlayAction insertMode;
    /**
     * Set by addItem and never cleared, so once set they stay true for later queryItems runs on
     * this instance.
     */
    private boolean hasTidal=false;
    private boolean hasSpotify=false;
    private boolean hasQobuz=false;

    public PlayQueueInsertHandler(UpnpControlPoint.RendererDevice renderer, MediaQueryAsyncHandler.PlayAction mode) {
        insertMode = mode;
        this.renderer = renderer;
        if (renderer != null) {
            if (renderer.getPlaylistVersion()>0) {
                this.playQueue = renderer.getPlaylistProxy();
            }
            else {
                this.playQueue = renderer.getAVTransportProxy();
            }
        }

    }

    private void addItem(MediaItem item, ArrayList<String> ids, ArrayList<String> metalist) throws InterruptedException {

        // Types other than track, video and image keep this initial blank metadata, but they are
        // still queued if a resource id resolves.
        String metadata="";
        switch (item.getType()) {
            case MEDIA_ITEM_TRACK:
                metadata = ContentDirectoryProvider.trackDidl((TrackItem)item);
                break;
            case MEDIA_ITEM_VIDEO:
                metadata = ContentDirectoryProvider.videoDidl((VideoItem)item);
                break;
            case MEDIA_ITEM_IMAGE:
                metadata = ContentDirectoryProvider.photoDidl((ImageItem)item);
                break;
        }
        String resId = resolveUri(item);
        // Items without a resource id are skipped. Otherwise each list gains exactly one entry, so
        // index i of ids always pairs with index i of metalist.
        if (resId != null) {

            // Only the first matching prefix counts, so one id sets at most one flag; for example,
            // an id beginning with qobuz sets only hasQobuz.
            if ( resId.startsWith("tidal")) {
                hasTidal = true;
            }
            else if ( resId.startsWith("spotify")) {
                hasSpotify=true;
            }
            else if ( resId.startsWith("qobuz")) {
                hasQobuz=true;
            }

            ids.add(resId);
            metalist.add(metadata);
        }
    }

    /**
     * Prefers the renderer's best URL among the item's resources and falls back to the item's
     * resource name. Either may be null, which addItem treats as a skip.
     */
    private String resolveUri(MediaItem item) {
        String resolverId = null;
        if (renderer!= null) {
            resolverId = renderer.getBestResourceUrl(item.getResources());
        }
        if (resolverId == null) {
            resolverId = item.getResourceName();
        }
        return resolverId;
    }

    @Override
    public void queryItems(List<MediaItem> playlist) {
        ArrayList<String> trackIds = new ArrayList<>();
        ArrayList<String> metadataList = new ArrayList<>();
        for (MediaItem item: playlist) {
            // An InterruptedException from one item is printed, and the loop moves on to the next
            // item.
            try {
                addItem(item, trackIds, metadataList);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // send external credentials
        if ((hasTidal || hasSpotify || hasQobuz) && ! renderer.isLocal() && (renderer.isOnLocalNetwork() || renderer.isRemoteOnly())) {
            // Reached only when a service flag is set and the renderer is not local but is on the
            // local network or is remote-only. A null credentials proxy skips every service.
            CredentialsProxy proxy = renderer.getCredentialsProxy();
            if (proxy != null) {
                if (hasTidal) {
                    // validate TIDAL credentials
                    CredentialsManager.Account account = CredentialsManager.getInstance().getAccount("tidalhifi.com");
                    // A stored TIDAL account with a non-empty username is required; without one,
                    // nothing is fetched or sent for TIDAL.
                    if (account != null && account.username != null && !account.username.isEmpty()) {
                        Log.i(TAG, "info: name " + account.username);
                        //  fetch remote credentials
                        CpProxyAvOpenhomeOrgCredentials1.Get fetch = proxy.fetchCredentials("tidalhifi.com");
                        if (fetch != null) {
                            Log.i(TAG, "infoRemote: enabled " + fetch.getEnabled() + " name " + fetch.getUserName());
                            // When the renderer already has an enabled entry with the same
                            // username, nothing is sent. Otherwise a renderer on the local network
                            // receives the decrypted password, while a remote-only renderer gets
                            // progress 1 and the method returns before any track is written.
                            if (fetch.getEnabled() && fetch.getUserName() != null && !fetch.getUserName().isEmpty() &&
                                    fetch.getUserName().equals(account.username)) {
                            } else {
                                if (renderer.isOnLocalNetwork()) {
                                    String password = CredentialsManager.getInstance().decryptPassword(account.password);
                                    proxy.syncSetCredentials("tidalhifi.com", account.username, password);
                                } else {
                                    Log.i(TAG, "PlatoApp doesn't have required TIDAL credentials");
                                    if (progressListener != null) {
                                        progressListener.onProgress(1);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                if (hasSpotify) {
                    // Unlike TIDAL and Qobuz, no local account is checked. Whenever a remote entry
                    // is returned and the renderer is on the local network, the user id and access
                    // token are sent regardless of the remote state. A remote-only renderer gets
                    // nothing, and the run continues.
                    CpProxyAvOpenhomeOrgCredentials1.Get fetch = proxy.fetchCredentials("spotifyab.com");
                    if (fetch != null) {
                        Log.i(TAG, "hasSpotify: enabled " + fetch.getEnabled() + ", username " + fetch.getUserName() + ".");
                        if (renderer.isOnLocalNetwork()) {
                            Log.i(TAG, "hasSpotify: sending accessToken");
                            proxy.syncSetCredentials("spotifyab.com", SpotifyClient.getInstance().getUserId(), SpotifyClient.getInstance().getAccessToken());
                        }
                    }
                }
                if (hasQobuz) {
                    // validate Qobuz credentials
                    CredentialsManager.Account account = CredentialsManager.getInstance().getAccount("qobuz.com");
                    if (account != null && account.username != null && !account.username.isEmpty()) {
                        //  fetch remote credentials
                        CpProxyAvOpenhomeOrgCredentials1.Get fetch = proxy.fetchCredentials("qobuz.com");
                        if (fetch != null) {
                            // Same rule as TIDAL: skip if the usernames match on an enabled entry,
                            // set the credentials when on the local network, else report 1 and
                            // stop.
                            if (fetch.getEnabled() && fetch.getUserName() != null && !fetch.getUserName().isEmpty() &&
                                    fetch.getUserName().equals(account.username)) {
                            } else {
                                if (renderer.isOnLocalNetwork()) {
                                    String password = CredentialsManager.getInstance().decryptPassword(account.password);
                                    proxy.syncSetCredentials("qobuz.com", account.username, password);
                                } else {
                                    Log.i(TAG, "PlatoApp doesn't have required Qobuz credentials");
                                    if (progressListener != null) {
                                        progressListener.onProgress(1);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Calculate relative position
        int insertAfter = -1;
        // Only PLAYNEXT sets a position, taken from playQueue.getUpdateId() and cast to int. A
        // value of 0 becomes -1 like the other modes, while a value of 7 stays 7.
        if (insertMode == MediaQueryAsyncHandler.PlayAction.PLAYNEXT) {
            insertAfter = (int)playQueue.getUpdateId();
            if (insertAfter == 0) {
                insertAfter = -1;
            }
        }
        // PLAYNOW and PLAYFROMHERE replace the queue; every other action inserts without
        // overwriting.
        boolean overWrite = (insertMode == MediaQueryAsyncHandler.PlayAction.PLAYNOW || insertMode == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE);
        playQueue.setTracks(insertAfter, trackIds, metadataList, overWrite);
        if (insertMode == MediaQueryAsyncHandler.PlayAction.PLAYNOW || insertMode == MediaQueryAsyncHandler.PlayAction.PLAYNEXT ||
                insertMode ==   MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE ) {
            // After one write, any of the three play actions becomes ADDTOPLAYLIST, so a second
            // queryItems on this handler appends at -1 without overwrite.
            insertMode = MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST;
        }
        if (progressListener != null) {
            // 0 marks a completed write; the credential paths report 1 instead and return earlier.
            progressListener.onProgress(0);
        }
    }
}
