package com.ixdavan.gnsdk;

/**
 * Java handle over a native cancellable. swigCMemOwn says whether this object frees the native
 * side.
 */
class IGnCancellableProxy implements IGnCancellable {

    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected IGnCancellableProxy( long cPtr, boolean cMemoryOwn ) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    public synchronized void delete() {
        if( swigCPtr != 0 ) {
            if( swigCMemOwn ) {
                // Ownership is cleared and the pointer zeroed, so a second delete() or a later
                // finalize() never frees the native object twice.
                swigCMemOwn = false;
                gnsdk_javaJNI.delete_IGnCancellableProxy( swigCPtr );
            }
            swigCPtr = 0;
        }
    }

    protected static long getCPtr( IGnCancellableProxy obj ) {
        // A null wrapper maps to native address 0.
        return ( obj == null ) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }
    
    
    /**
     * Query cancellable status
     * 
     * @return boolean indicating if an operation is cancelled
     */
    public boolean isCancelled() {
        return gnsdk_javaJNI.IGnCancellableProxy_isCancelled( swigCPtr, this );
    }
    
    /**
     * Turn cancellable status off or on
     * 
     * @param cancel  Whether or not the operation is cancelled 
     * 
     */
    public void setCancel( boolean cancel ) {
        gnsdk_javaJNI.IGnCancellableProxy_setCancel( swigCPtr, this, cancel );
    }
    
}
