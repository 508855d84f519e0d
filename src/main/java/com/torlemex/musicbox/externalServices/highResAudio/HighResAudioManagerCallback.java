/*
 * Lets the media list report album download taps by position, and a dialog report completion with
 * a server device.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

public interface HighResAudioManagerCallback {
    void onDialogConfirm(boolean isComplete, UpnpControlPoint.ServerDevice serverDevice);
    void onAlbumSelected(int position);
}
