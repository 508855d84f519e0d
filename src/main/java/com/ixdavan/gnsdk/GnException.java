/*
 * Java exception that carries a native error's code, description, API, module and source error, or
 * wraps a native exception object by pointer. The error fields are set only by the six-argument
 * constructor, and getMessage reports the description, which is null for pointer-built instances.
 */
package com.ixdavan.gnsdk;

public class GnException extends java.lang.Exception {
	private transient long swigCPtr;
	private String errorAPI;
	private long errorCode;
	private String errorDescription;
	private String errorModule;
	protected transient boolean swigCMemOwn;
	private long sourceErrorCode;
	private String sourceErrorModule;

	protected GnException(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public long sourceErrorCode() {
		return sourceErrorCode;
	}

	public String sourceErrorModule() {
		return sourceErrorModule;
	}

	/**
	 * The ownership flag is cleared before the native delete, so a repeat call or finalize never
	 * frees twice. The pointer is zeroed even when this wrapper did not own it.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				gnsdk_javaJNI.delete_GnException(swigCPtr);
			}
			swigCPtr = 0;
		 }
	}

	@Override
	protected void finalize() {
		delete();
	}

	@Override
	public String getMessage() {
		return this.errorDescription;
	}

	public GnException(long errorCode, String errorDescription, String errorAPI, String errorModule, long sourceErrorCode, String sourceErrorModule) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		this.errorAPI = errorAPI;
		this.errorModule = errorModule;
		this.sourceErrorCode = sourceErrorCode;
		this.sourceErrorModule = sourceErrorModule;
	}

	/**
	 * Null maps to 0 so native calls get a zero pointer.
	 */
	protected static long getCPtr(GnException obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Creates a new native exception object that this wrapper owns and frees in delete.
	 */
	public GnException() {
		this(gnsdk_javaJNI.new_GnException(), true);
	}

	public String errorAPI() {
		return this.errorAPI;
	}

	public long errorCode() {
		return this.errorCode;
	}

	public String errorDescription() {
		return this.errorDescription;
	}

	public String errorModule() {
		return this.errorModule;
	}
}
