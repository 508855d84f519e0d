/*
 * Base wrapper for native status listeners. statusEvent forwards a status, a percentage, byte
 * counts and a canceller. The ownership flag declared here is shared with subclasses and decides
 * whether delete and finalize free the native object.
 */
package com.ixdavan.gnsdk;

class IGnStatusEventsProxyL {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IGnStatusEventsProxyL(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private long getCancellerCPtrFromCancellable(IGnCancellable canceller) 
  {
    if(canceller instanceof IGnCancellableProxy)
      return IGnCancellableProxy.getCPtr((IGnCancellableProxy)canceller);
    else
      return 0;
  }

  
  
  
  /**
   * Subclasses call this after their own delete. By then swigCMemOwn is false, so this only zeroes
   * the pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gnsdk_javaJNI.delete_IGnStatusEventsProxyL(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * st must be non-null because swigValue is called on it; a non-proxy canceller is sent as
   * pointer 0.
   */
  public void statusEvent(GnStatus st, long percent_complete, long bytes_total_sent, long bytes_total_received, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnStatusEventsProxyL_statusEvent(swigCPtr, this, st.swigValue(), percent_complete, bytes_total_sent, bytes_total_received, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Clears the flag so delete and finalize stop freeing the native object, then reports the change
   * to native code.
   */
  protected void swigReleaseOwnership() {
    swigCMemOwn = false;
    gnsdk_javaJNI.IGnStatusEventsProxyL_change_ownership(this, swigCPtr, false);
  }

  protected void swigTakeOwnership() {
    swigCMemOwn = true;
    gnsdk_javaJNI.IGnStatusEventsProxyL_change_ownership(this, swigCPtr, true);
  }

  public IGnStatusEventsProxyL() {
    this(gnsdk_javaJNI.new_IGnStatusEventsProxyL(), true);
    gnsdk_javaJNI.IGnStatusEventsProxyL_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected static long getCPtr(IGnStatusEventsProxyL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

}
