// Stand-in for the lyrics plugin's client library (not served). The plugin app is never installed
// here: a lyrics request fails with a_2, and the download prompt only says so.
package com.musixmatch.lyrics;

import android.content.Context;
import android.os.RemoteException;
import android.widget.Toast;

public class b_2 {
    private final Context context;
    private String title = "";

    public b_2(Context context) {
        this.context = context;
    }

    /** Sets the title and subtitle of the lyrics window. */
    public void s(String title, String subtitle) {
        this.title = title;
    }

    /** Asks the plugin for the lyrics of a track. */
    public void z(String artist, String track, String album, long duration) throws a_2, RemoteException {
        throw new a_2("lyrics plugin not installed");
    }

    /** Offers the plugin for download. */
    public void m() {
        Toast.makeText(context, title + ": plugin not installed", Toast.LENGTH_SHORT).show();
    }

    /** True when the plugin app is installed. */
    public boolean o() {
        return false;
    }

    /** Binds to the plugin. */
    public void k() {
    }

    /** Unbinds from the plugin. */
    public void l() {
    }
}
