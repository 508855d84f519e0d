package com.torlemex.musicbox.MediaQuery;

import android.util.SparseArray;

/**
 * Receives int-keyed string results, as from getMenuItems in MediaQueryBackend.
 */
public interface SparseResultListener {
    void onSparseResult(SparseArray<String> result);
}
