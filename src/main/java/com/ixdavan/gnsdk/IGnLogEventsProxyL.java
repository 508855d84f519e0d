/*
 * Wraps a native log-event object through JNI. The public constructor creates the native object
 * and connects it to this instance. logMessage then forwards each call with the stored pointer.
 * delete and finalize free the native object only while swigCMemOwn is true.
 */
package com.ixdavan.gnsdk;

class IGnLogEventsProxyL {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IGnLogEventsProxyL(long cPtr, boolean cMemoryOwn) {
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
   * Calling this more than once is harmless: the first call frees the object if owned and zeroes
   * swigCPtr, so any later call, including the one from finalize, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gnsdk_javaJNI.delete_IGnLogEventsProxyL(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  protected void swigReleaseOwnership() {
    swigCMemOwn = false;
    gnsdk_javaJNI.IGnLogEventsProxyL_change_ownership(this, swigCPtr, false);
  }

  protected void swigTakeOwnership() {
    swigCMemOwn = true;
    gnsdk_javaJNI.IGnLogEventsProxyL_change_ownership(this, swigCPtr, true);
  }

  public IGnLogEventsProxyL() {
    this(gnsdk_javaJNI.new_IGnLogEventsProxyL(), true);
    gnsdk_javaJNI.IGnLogEventsProxyL_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected static long getCPtr(IGnLogEventsProxyL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * message_type is converted with swigValue, so a null type throws NullPointerException before
   * native code is reached; the boolean comes straight from the native call.
   */
  public boolean logMessage(int bytes_written, GnLogMessageType message_type, long category, String message) {
    return gnsdk_javaJNI.IGnLogEventsProxyL_logMessage(swigCPtr, this, bytes_written, message_type.swigValue(), category, message);
  }

}
