package com.torlemex.musicbox.VideoSurface;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import androidx.fragment.app.DialogFragment;

/**
 * Fragment extension to support presentations on the external display.
 *
 */
@SuppressLint("NewApi")
public abstract class PresentationFragment extends DialogFragment {

    private Display display = null;
    private Presentation presentation = null;

    /**
     * While a presentation is attached, resources resolve against the external display's context.
     * Otherwise this is the activity, which is null when the fragment is not attached.
     */
    @Override
    public Context getContext() {
        if (presentation != null)
            return presentation.getContext();
        return getActivity();
    }

    /**
     * Handing back the Presentation makes DialogFragment.show() render on the external display.
     * setPresentationDisplay must run before show(), or a normal dialog is built.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (presentation != null)
            return presentation;
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Attaches the fragment to the specified display by creating a presentation on it,
     * or detaches it when the display is null.
     *
     */
    public void setPresentationDisplay(Context context, Display display) {
        if (display == null) {
            presentation = null;
        } else {
            // The fragment's own theme is applied to the presentation window.
            presentation = new Presentation(context, display,
                    getTheme());
        }
        this.display = display;
    }

	public Display getDisplay() {
		return display;
	}
}
