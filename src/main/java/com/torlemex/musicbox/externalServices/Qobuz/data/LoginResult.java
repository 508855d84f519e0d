/*
 * Holds the reply to a login as Gson parses it: the auth token string from user_auth_token and the
 * user profile from user. Either one stays null when its key is missing.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResult {

    @Expose
    @SerializedName("user_auth_token")
    private String userAuthToken;
    @Expose
    @SerializedName("user")
    private UserProfile user;

    public UserProfile getUser() {
        return user;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public void setUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
    }

}
