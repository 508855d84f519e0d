/*
 * Wraps a native ingest-status listener. The public constructor creates the native object and
 * connects this Java instance to it. statusEvent forwards each status with an identifier and a
 * canceller. The ownership flag decides whether delete and finalize free the native side.
 */
package com.ixdavan.gnsdk;

class IGnLookupLocalStreamIngestEventsProxyL {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IGnLookupLocalStreamIngestEventsProxyL(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns the native pointer only for a canceller that is an IGnCancellableProxy; any other
   * implementation, and null, give 0 because instanceof is false.
   */
  private long getCancellerCPtrFromCancellable(IGnCancellable canceller) 
  {
    if(canceller instanceof IGnCancellableProxy)
      return IGnCancellableProxy.getCPtr((IGnCancellableProxy)canceller);
    else
      return 0;
  }

  
  
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gnsdk_javaJNI.delete_IGnLookupLocalStreamIngestEventsProxyL(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void statusEvent(GnLookupLocalStreamIngestStatus status, String identifier, IGnCancellable canceller) {
	  // The canceller goes to native code both as a raw pointer and as its proxy, so a non-proxy
	  // canceller arrives as pointer 0 with a null proxy.
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnLookupLocalStreamIngestEventsProxyL_statusEvent(swigCPtr, this, status.swigValue(), identifier, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  protected void swigReleaseOwnership() {
    swigCMemOwn = false;
    gnsdk_javaJNI.IGnLookupLocalStreamIngestEventsProxyL_change_ownership(this, swigCPtr, false);
  }

  protected void swigTakeOwnership() {
    swigCMemOwn = true;
    gnsdk_javaJNI.IGnLookupLocalStreamIngestEventsProxyL_change_ownership(this, swigCPtr, true);
  }

  /**
   * this(...) must run first so swigCPtr already holds the new pointer when director_connect
   * receives it.
   */
  public IGnLookupLocalStreamIngestEventsProxyL() {
    this(gnsdk_javaJNI.new_IGnLookupLocalStreamIngestEventsProxyL(), true);
    gnsdk_javaJNI.IGnLookupLocalStreamIngestEventsProxyL_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected static long getCPtr(IGnLookupLocalStreamIngestEventsProxyL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

}
