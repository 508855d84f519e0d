/*
 * Stand-in for the music-ID native SDK (not served): a plain stand-in holding only the types the
 * SDK's Java wrappers in this package name. No native library is loaded, so nothing here does
 * lookups; the app's IxdavanManager talks to the music-ID lookup service itself.
 */
package com.ixdavan.gnsdk;

/** Its values are the native ones, which the stand-in does not know. */
public enum GnMusicIdStreamProcessingStatus {
  ;

  public int swigValue() {
    return ordinal();
  }
}
