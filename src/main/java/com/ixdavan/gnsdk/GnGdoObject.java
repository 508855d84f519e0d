/*
 * Package-private handle to a native data object that can only report whether its pointer is null.
 */
package com.ixdavan.gnsdk;

class GnGdoObject {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected GnGdoObject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * An owning wrapper throws here after clearing its flag, so its pointer stays set. A non-owning
   * one just zeroes the pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  protected static long getCPtr(GnGdoObject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public boolean isNull() {
    return gnsdk_javaJNI.GnGdoObject_isNull(swigCPtr, this);
  }

}
