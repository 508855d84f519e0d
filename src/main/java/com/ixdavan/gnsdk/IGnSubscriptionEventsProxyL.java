/*
 * Wraps a native subscription listener. recievedEvents passes each GnEventData to native code as
 * pointer plus object. The ownership flag decides whether delete and finalize free the native
 * object.
 */
package com.ixdavan.gnsdk;

class IGnSubscriptionEventsProxyL {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IGnSubscriptionEventsProxyL(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns the proxy's own pointer for an IGnCancellableProxy, and 0 for null or any other
   * canceller.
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
        gnsdk_javaJNI.delete_IGnSubscriptionEventsProxyL(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void recievedEvents(GnEventData event_data) {
  	    
  	gnsdk_javaJNI.IGnSubscriptionEventsProxyL_recievedEvents(swigCPtr, this, GnEventData.getCPtr(event_data), event_data);
  	}
  
  /**
   * Ownership is cleared before delete, so the pointer is zeroed and the native object is not
   * freed.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  protected void swigReleaseOwnership() {
    swigCMemOwn = false;
    gnsdk_javaJNI.IGnSubscriptionEventsProxyL_change_ownership(this, swigCPtr, false);
  }

  protected void swigTakeOwnership() {
    swigCMemOwn = true;
    gnsdk_javaJNI.IGnSubscriptionEventsProxyL_change_ownership(this, swigCPtr, true);
  }

  /**
   * New instances own their native object. director_connect follows with the already-set pointer
   * and flag so native code can call into this Java object.
   */
  public IGnSubscriptionEventsProxyL() {
    this(gnsdk_javaJNI.new_IGnSubscriptionEventsProxyL(), true);
    gnsdk_javaJNI.IGnSubscriptionEventsProxyL_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected static long getCPtr(IGnSubscriptionEventsProxyL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

}
