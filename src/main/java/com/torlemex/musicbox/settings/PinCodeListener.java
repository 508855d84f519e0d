/*
 * Callback that receives the PIN text confirmed in InsertPinCodeDialog.
 */
package com.torlemex.musicbox.settings;

public interface PinCodeListener {
    void onPinCodeEntered(String pinCode);
}
