// Stand-in for the lyrics plugin's client library (not served): thrown when the plugin app is not installed.
package com.musixmatch.lyrics;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
