/*
 * Holds the user data from a login reply: user id, session id, last name, surname and the reply's
 * response_status.
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

public class HighResAudioUserData {

  private int userID;
  private String sessionID;
  private String lastname;
  private String surname;
  /**
   * Named to match the RESPONSE_STATUS key in HighResAudioConstants.
   */
  private String response_status;

  public String getLastname() {
    return lastname;
  }

  public String getResponse_status() {
    return response_status;
  }

  public String getSessionID() {
    return sessionID;
  }

  public String getSurname() {
    return surname;
  }

  public int getUserID() {
    return userID;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public void setResponse_status(String response_status) {
    this.response_status = response_status;
  }

  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  public void setSurname(String surname) {
    this.surname = surname;
  }

  public void setUserID(int userID) {
    this.userID = userID;
  }
}
