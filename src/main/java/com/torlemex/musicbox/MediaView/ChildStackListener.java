/*
 * Callbacks a parent receives when its child fragment back stack grows or changes.
 */
package com.torlemex.musicbox.MediaView;

public interface ChildStackListener {
    public void onChildStackGrown();
    public void onChildStackChanged();
}
