/*
 * Exposes a native collection of external IDs taken from a data object and filtered by
 * acceptSource. Access is by index through count and getData.
 */
package com.ixdavan.gnsdk;

public class GnExternalIdProvider {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected GnExternalIdProvider(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * Releases the native object only if owned, so a second call or finalize frees nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				gnsdk_javaJNI.delete_GnExternalIdProvider(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public GnExternalIdProvider(GnDataObject object, String acceptSource) {
		this(gnsdk_javaJNI.new_GnExternalIdProvider(GnDataObject.getCPtr(object), object, acceptSource), true);
	}

	protected static long getCPtr(GnExternalIdProvider obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public long count() {
		return gnsdk_javaJNI.GnExternalIdProvider_count(swigCPtr, this);
	}

	/**
	 * Each call wraps a new owned native ID that is freed by its own delete or finalize.
	 */
	public GnExternalId getData(long index) {
		return new GnExternalId(gnsdk_javaJNI.GnExternalIdProvider_getData(swigCPtr, this, index), true);
	}
}
