/*
 * Holds the error reported by the service. Each enum constant's string value is identical to its
 * constant name, and toString returns that string.
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

public class HighResAudioErrorResponse {

  private HighResAudioError errorCode;
  private String localizadError;

  public HighResAudioError getErrorCode() {
    return errorCode;
  }

  /**
   * UNKNOWN and NO_DATA give catch-all codes alongside the specific login, session, download-limit
   * and file-id errors.
   */
  public enum HighResAudioError {
    MISSING_LOGIN("MISSING_LOGIN"), INVALID_LOGIN("INVALID_LOGIN"),
    SESSION_UNKNOWN("SESSION_UNKNOWN"), DOWNLOAD_LIMIT_REACHED("DOWNLOAD_LIMIT_REACHED"),
    UNKNOWN_FILEID("UNKNOWN_FILEID"), NO_DATA("NO_DATA"), UNKNOWN("UNKNOWN");

    private String typeValue;

    private HighResAudioError(String value) {
      this.typeValue = value;
    }

    public String getValue() {
      return typeValue;
    }

    public String toString() {
      return typeValue;
    }
  }
}
