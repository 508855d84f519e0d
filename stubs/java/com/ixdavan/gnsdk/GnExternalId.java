/*
 * Stand-in for the music-ID native SDK (not served): a plain stand-in holding only the types the
 * SDK's Java wrappers in this package name. No native library is loaded, so nothing here does
 * lookups; the app's IxdavanManager talks to the music-ID lookup service itself.
 */
package com.ixdavan.gnsdk;

public class GnExternalId {

  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected GnExternalId(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
}
