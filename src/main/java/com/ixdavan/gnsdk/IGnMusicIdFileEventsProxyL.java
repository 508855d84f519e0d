/*
 * Extends the status-event wrapper with file-identification callbacks. Each method turns its info
 * or result objects and its canceller into native pointers and forwards them with the file or
 * album indexes. The subclass keeps its own native pointer while the parent gets an upcast one.
 * Both share the inherited swigCMemOwn flag, so freeing is decided once for both.
 */
package com.ixdavan.gnsdk;

class IGnMusicIdFileEventsProxyL extends IGnStatusEventsProxyL {
  /**
   * Hides the parent's private field: it holds this type's pointer, while the parent holds the
   * upcast form passed by the constructor.
   */
  private transient long swigCPtr;

  protected IGnMusicIdFileEventsProxyL(long cPtr, boolean cMemoryOwn) {
    // The parent sees the same native object as its base type, so inherited statusEvent calls use
    // the upcast pointer.
    super(gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_SWIGUpcast(cPtr), cMemoryOwn);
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
   * Frees the object through this type's delete routine, then calls super.delete. By then
   * swigCMemOwn is already false, so the parent only zeroes its pointer and the object is never
   * freed twice. For an owned instance, the native delete runs once and both pointers end at 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gnsdk_javaJNI.delete_IGnMusicIdFileEventsProxyL(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public void musicIdFileComplete(GnError completeError) {
    gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_musicIdFileComplete(swigCPtr, this, GnError.getCPtr(completeError), completeError);
  }

  /**
   * info goes over as pointer plus object. Both indexes pass through unchanged, and any canceller
   * that is not an IGnCancellableProxy is sent as pointer 0.
   */
  public void gatherFingerprint(GnMusicIdFileInfo info, long current_file_index, long all_files_index, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_gatherFingerprint(swigCPtr, this, GnMusicIdFileInfo.getCPtr(info), info, current_file_index, all_files_index, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void gatherMetadata(GnMusicIdFileInfo info, long current_file_index, long all_files_index, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_gatherMetadata(swigCPtr, this, GnMusicIdFileInfo.getCPtr(info), info, current_file_index, all_files_index, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void musicIdFileAlbumResult(GnResponseAlbums albums, long current_album_index, long all_albums_index, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_musicIdFileAlbumResult(swigCPtr, this, GnResponseAlbums.getCPtr(albums), albums, current_album_index, all_albums_index, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void musicIdFileMatchResult(GnResponseDataMatches data_matches, long current_album_index, long all_albums_index, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_musicIdFileMatchResult(swigCPtr, this, GnResponseDataMatches.getCPtr(data_matches), data_matches, current_album_index, all_albums_index, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void musicIdFileResultNotFound(GnMusicIdFileInfo info, long current_album_index, long all_albums_index, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_musicIdFileResultNotFound(swigCPtr, this, GnMusicIdFileInfo.getCPtr(info), info, current_album_index, all_albums_index, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  public void musicIdFileStatusEvent(GnMusicIdFileInfo info, GnMusicIdFileCallbackStatus status, long current_album_index, long all_albums_index, IGnCancellable canceller) {
	  IGnCancellableProxy canceller_proxy = (canceller instanceof IGnCancellableProxy) ? (IGnCancellableProxy)canceller : null;
	    
		// status is converted with swigValue, so a null status throws NullPointerException before
		// native code is reached.
		gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_musicIdFileStatusEvent(swigCPtr, this, GnMusicIdFileInfo.getCPtr(info), info, status.swigValue(), current_album_index, all_albums_index, getCancellerCPtrFromCancellable(canceller), canceller_proxy);
	}

  /**
   * Ownership is cleared first, so delete only zeroes both pointers and does not free the native
   * object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After release, neither delete nor finalize frees the native object; change_ownership reports
   * the new state to native code.
   */
  protected void swigReleaseOwnership() {
    swigCMemOwn = false;
    gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_change_ownership(this, swigCPtr, false);
  }

  protected void swigTakeOwnership() {
    swigCMemOwn = true;
    gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_change_ownership(this, swigCPtr, true);
  }

  public IGnMusicIdFileEventsProxyL() {
    this(gnsdk_javaJNI.new_IGnMusicIdFileEventsProxyL(), true);
    gnsdk_javaJNI.IGnMusicIdFileEventsProxyL_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected static long getCPtr(IGnMusicIdFileEventsProxyL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

}
