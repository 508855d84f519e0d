/*
 * Walks the external IDs held by a native provider, one position at a time, through native calls
 * keyed by this wrapper's pointer. Callers check hasNext before next. The wrapper from next owns
 * its native ID, while the one from __ref__ does not.
 */
package com.ixdavan.gnsdk;

public class GnExternalIdIterator {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected GnExternalIdIterator(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * Frees the native iterator only if owned, and clears the flag first so repeat calls do
	 * nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				gnsdk_javaJNI.delete_GnExternalIdIterator(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * Starts at the given position in the container, passing both its pointer and its Java object.
	 */
	public GnExternalIdIterator(GnExternalIdProvider container,
			long position ) {
		this(gnsdk_javaJNI.new_GnExternalIdIterator(GnExternalIdProvider.getCPtr(container), container, position), true);
	}

	protected static long getCPtr(GnExternalIdIterator obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * The returned wrapper does not own its native object, so deleting it frees nothing.
	 */
	public GnExternalId __ref__() throws GnException {
		return new GnExternalId(gnsdk_javaJNI.GnExternalIdIterator___ref__(swigCPtr, this), false);
	}

	public long distance(GnExternalIdIterator other) {
		return gnsdk_javaJNI.GnExternalIdIterator_distance(swigCPtr, this, GnExternalIdIterator.getCPtr(other), other);
	}

	public boolean hasNext() {
		return gnsdk_javaJNI.GnExternalIdIterator_hasNext(swigCPtr, this);
	}

	public GnExternalId next() throws GnException {
		return new GnExternalId(gnsdk_javaJNI.GnExternalIdIterator_next(swigCPtr, this), true);
	}
}
