/*
 * Extends the status-event wrapper with stream-identification callbacks. Album results,
 * identifying and processing statuses, and a final error are each forwarded to native code with
 * this type's pointer. The class keeps its own pointer and hands the parent an upcast one. Both
 * share the inherited swigCMemOwn flag.
 */
package com.ixdavan.gnsdk;

class IGnMusicIdStreamEventsProxyL extends IGnStatusEventsProxyL {
  private transient long swigCPtr;

  protected IGnMusicIdStreamEventsProxyL(long cPtr, boolean cMemoryOwn) {
    super(gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_SWIGUpcast(cPtr), cMemoryOwn);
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
   * Order matters: this type's native delete runs while swigCMemOwn is still true. super.delete
   * then sees the flag false and only zeroes the parent's pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gnsdk_javaJNI.delete_IGnMusicIdStreamEventsProxyL(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * A non-proxy or null canceller reaches native code as pointer 0 with a null proxy.
   */
  public void musicIdStreamAlbumResult(GnResponseAlbums album_result, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_musicIdStreamAlbumResult(swigCPtr, this, GnResponseAlbums.getCPtr(album_result), album_result, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void musicIdStreamIdentifyingStatusEvent(GnMusicIdStreamIdentifyingStatus status, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		// A null status throws NullPointerException at swigValue before the native call.
		gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_musicIdStreamIdentifyingStatusEvent(swigCPtr, this, status.swigValue(), getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void musicIdStreamProcessingStatusEvent(GnMusicIdStreamProcessingStatus status, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_musicIdStreamProcessingStatusEvent(swigCPtr, this, status.swigValue(), getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  protected void swigReleaseOwnership() {
    swigCMemOwn = false;
    gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_change_ownership(this, swigCPtr, false);
  }

  protected void swigTakeOwnership() {
    swigCMemOwn = true;
    gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_change_ownership(this, swigCPtr, true);
  }

  /**
   * Creates an owned native object, then connects this instance; the this(...) call must come
   * first so swigCPtr is set.
   */
  public IGnMusicIdStreamEventsProxyL() {
    this(gnsdk_javaJNI.new_IGnMusicIdStreamEventsProxyL(), true);
    gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected static long getCPtr(IGnMusicIdStreamEventsProxyL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * completeError is passed as pointer and object together, and no canceller is involved.
   */
  public void musicIdStreamIdentifyCompletedWithError(GnError completeError) {
    gnsdk_javaJNI.IGnMusicIdStreamEventsProxyL_musicIdStreamIdentifyCompletedWithError(swigCPtr, this, GnError.getCPtr(completeError), completeError);
  }

}
