package com.torlemex.musicbox.externalServices.highResAudio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.torlemex.musicbox.R;

/**
 * The sign-in button: while a sign-in runs it says so instead of its own label.
 */
public class SignButtonView extends Button {

    private CharSequence label;

    public SignButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        if (label == null) {
            label = getText();
            setText(R.string.highres_signing_in);
        }
    }

    public void stopProgress() {
        if (label != null) {
            setText(label);
            label = null;
        }
    }
}
