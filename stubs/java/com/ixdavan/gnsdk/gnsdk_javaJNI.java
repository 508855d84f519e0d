/*
 * Stand-in for the music-ID native SDK (not served): a plain stand-in holding only the types the
 * SDK's Java wrappers in this package name. No native library is loaded, so nothing here does
 * lookups; the app's IxdavanManager talks to the music-ID lookup service itself.
 */
package com.ixdavan.gnsdk;

/** The native entry points the wrappers call. */
public class gnsdk_javaJNI {
  public final static native long GnExternalIdIterator___ref__(long arg0, GnExternalIdIterator arg1);
  public final static native long GnExternalIdIterator_distance(long arg0, GnExternalIdIterator arg1, long arg2, GnExternalIdIterator arg3);
  public final static native boolean GnExternalIdIterator_hasNext(long arg0, GnExternalIdIterator arg1);
  public final static native long GnExternalIdIterator_next(long arg0, GnExternalIdIterator arg1);
  public final static native long GnExternalIdProvider_count(long arg0, GnExternalIdProvider arg1);
  public final static native long GnExternalIdProvider_getData(long arg0, GnExternalIdProvider arg1, long arg2);
  public final static native boolean GnGdoObject_isNull(long arg0, GnGdoObject arg1);
  public final static native boolean IGnCancellableProxy_isCancelled(long arg0, IGnCancellableProxy arg1);
  public final static native void IGnCancellableProxy_setCancel(long arg0, IGnCancellableProxy arg1, boolean arg2);
  public final static native void IGnLogEventsProxyL_change_ownership(IGnLogEventsProxyL arg0, long arg1, boolean arg2);
  public final static native void IGnLogEventsProxyL_director_connect(IGnLogEventsProxyL arg0, long arg1, boolean arg2, boolean arg3);
  public final static native boolean IGnLogEventsProxyL_logMessage(long arg0, IGnLogEventsProxyL arg1, int arg2, int arg3, long arg4, String arg5);
  public final static native void IGnLookupLocalStreamIngestEventsProxyL_change_ownership(IGnLookupLocalStreamIngestEventsProxyL arg0, long arg1, boolean arg2);
  public final static native void IGnLookupLocalStreamIngestEventsProxyL_director_connect(IGnLookupLocalStreamIngestEventsProxyL arg0, long arg1, boolean arg2, boolean arg3);
  public final static native void IGnLookupLocalStreamIngestEventsProxyL_statusEvent(long arg0, IGnLookupLocalStreamIngestEventsProxyL arg1, int arg2, String arg3, long arg4, IGnCancellableProxy arg5);
  public final static native long IGnMusicIdFileEventsProxyL_SWIGUpcast(long arg0);
  public final static native void IGnMusicIdFileEventsProxyL_change_ownership(IGnMusicIdFileEventsProxyL arg0, long arg1, boolean arg2);
  public final static native void IGnMusicIdFileEventsProxyL_director_connect(IGnMusicIdFileEventsProxyL arg0, long arg1, boolean arg2, boolean arg3);
  public final static native void IGnMusicIdFileEventsProxyL_gatherFingerprint(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnMusicIdFileInfo arg3, long arg4, long arg5, long arg6, IGnCancellableProxy arg7);
  public final static native void IGnMusicIdFileEventsProxyL_gatherMetadata(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnMusicIdFileInfo arg3, long arg4, long arg5, long arg6, IGnCancellableProxy arg7);
  public final static native void IGnMusicIdFileEventsProxyL_musicIdFileAlbumResult(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnResponseAlbums arg3, long arg4, long arg5, long arg6, IGnCancellableProxy arg7);
  public final static native void IGnMusicIdFileEventsProxyL_musicIdFileComplete(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnError arg3);
  public final static native void IGnMusicIdFileEventsProxyL_musicIdFileMatchResult(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnResponseDataMatches arg3, long arg4, long arg5, long arg6, IGnCancellableProxy arg7);
  public final static native void IGnMusicIdFileEventsProxyL_musicIdFileResultNotFound(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnMusicIdFileInfo arg3, long arg4, long arg5, long arg6, IGnCancellableProxy arg7);
  public final static native void IGnMusicIdFileEventsProxyL_musicIdFileStatusEvent(long arg0, IGnMusicIdFileEventsProxyL arg1, long arg2, GnMusicIdFileInfo arg3, int arg4, long arg5, long arg6, long arg7, IGnCancellableProxy arg8);
  public final static native long IGnMusicIdStreamEventsProxyL_SWIGUpcast(long arg0);
  public final static native void IGnMusicIdStreamEventsProxyL_change_ownership(IGnMusicIdStreamEventsProxyL arg0, long arg1, boolean arg2);
  public final static native void IGnMusicIdStreamEventsProxyL_director_connect(IGnMusicIdStreamEventsProxyL arg0, long arg1, boolean arg2, boolean arg3);
  public final static native void IGnMusicIdStreamEventsProxyL_musicIdStreamAlbumResult(long arg0, IGnMusicIdStreamEventsProxyL arg1, long arg2, GnResponseAlbums arg3, long arg4, IGnCancellableProxy arg5);
  public final static native void IGnMusicIdStreamEventsProxyL_musicIdStreamIdentifyCompletedWithError(long arg0, IGnMusicIdStreamEventsProxyL arg1, long arg2, GnError arg3);
  public final static native void IGnMusicIdStreamEventsProxyL_musicIdStreamIdentifyingStatusEvent(long arg0, IGnMusicIdStreamEventsProxyL arg1, int arg2, long arg3, IGnCancellableProxy arg4);
  public final static native void IGnMusicIdStreamEventsProxyL_musicIdStreamProcessingStatusEvent(long arg0, IGnMusicIdStreamEventsProxyL arg1, int arg2, long arg3, IGnCancellableProxy arg4);
  public final static native void IGnStatusEventsProxyL_change_ownership(IGnStatusEventsProxyL arg0, long arg1, boolean arg2);
  public final static native void IGnStatusEventsProxyL_director_connect(IGnStatusEventsProxyL arg0, long arg1, boolean arg2, boolean arg3);
  public final static native void IGnStatusEventsProxyL_statusEvent(long arg0, IGnStatusEventsProxyL arg1, int arg2, long arg3, long arg4, long arg5, long arg6, IGnCancellableProxy arg7);
  public final static native void IGnSubscriptionEventsProxyL_change_ownership(IGnSubscriptionEventsProxyL arg0, long arg1, boolean arg2);
  public final static native void IGnSubscriptionEventsProxyL_director_connect(IGnSubscriptionEventsProxyL arg0, long arg1, boolean arg2, boolean arg3);
  public final static native void IGnSubscriptionEventsProxyL_recievedEvents(long arg0, IGnSubscriptionEventsProxyL arg1, long arg2, GnEventData arg3);
  public final static native void delete_GnException(long arg0);
  public final static native void delete_GnExternalIdIterator(long arg0);
  public final static native void delete_GnExternalIdProvider(long arg0);
  public final static native void delete_IGnCancellableProxy(long arg0);
  public final static native void delete_IGnLogEventsProxyL(long arg0);
  public final static native void delete_IGnLookupLocalStreamIngestEventsProxyL(long arg0);
  public final static native void delete_IGnMusicIdFileEventsProxyL(long arg0);
  public final static native void delete_IGnMusicIdStreamEventsProxyL(long arg0);
  public final static native void delete_IGnStatusEventsProxyL(long arg0);
  public final static native void delete_IGnSubscriptionEventsProxyL(long arg0);
  public final static native long new_GnException();
  public final static native long new_GnExternalIdIterator(long arg0, GnExternalIdProvider arg1, long arg2);
  public final static native long new_GnExternalIdProvider(long arg0, GnDataObject arg1, String arg2);
  public final static native long new_IGnLogEventsProxyL();
  public final static native long new_IGnLookupLocalStreamIngestEventsProxyL();
  public final static native long new_IGnMusicIdFileEventsProxyL();
  public final static native long new_IGnMusicIdStreamEventsProxyL();
  public final static native long new_IGnStatusEventsProxyL();
  public final static native long new_IGnSubscriptionEventsProxyL();
}
