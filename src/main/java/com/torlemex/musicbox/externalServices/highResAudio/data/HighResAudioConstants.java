/*
 * Holds the service's web addresses, the relative paths of its user pages, and the JSON keys and
 * values used in its replies.
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

public class HighResAudioConstants {
  /**
   * Ends with a slash, and the relative paths below have none at the start, so appending one gives
   * exactly one separator.
   */
  public static final String BASE_URL_API = "https://highresaudio.com/";
  public static final String URL_ROOT = "https://www.highresaudio.com";
  public static final String URL_LOGIN = "user/login";
  public static final String URL_REGISTRATION = "user/signup";
  public static final String URL_MYACCOUNT = "user/account";
  public static final String URL_REMIND_PASSWORD = "user/forgotpassword";
  public static final String URL_LOGOUT = "user/logout";
  public static final String URL_HOME = "site/index";

  public static final String RESPONSE_STATUS_OK = "JSONOBJECT";
  public static final String RESPONSE_STATUS_ERROR = "ERROROBJECT";

  /**
   * "response_status" and "errorCode" match the field names in HighResAudioUserData and
   * HighResAudioErrorResponse.
   */
  public static final String RESPONSE_STATUS = "response_status";
  public static final String RESPONSE_ERROR_CODE = "errorCode";
  public static final String RESPONSE_LOCALIZED_ERROR = "localizedError";
}
