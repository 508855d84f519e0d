/*
 * Client details decoded from JSON and nested in SessionInfo under the "client" key. The id is
 * held as a String, so whatever the payload sends is kept as text.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Client {

    /**
     * Boolean wrapper: null when absent, so unboxing it directly throws NullPointerException.
     */
    @Expose
    @SerializedName("authorizedForOffline")
    private Boolean authorizedForOffline;
    /**
     * Raw date string, separate from the flag above; nothing here keeps the two consistent.
     */
    @Expose
    @SerializedName("authorizedForOfflineDate")
    private String authorizedForOfflineDate;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;

    public Boolean getAuthorizedForOffline() {
        return authorizedForOffline;
    }

    public String getAuthorizedForOfflineDate() {
        return authorizedForOfflineDate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAuthorizedForOffline(Boolean authorizedForOffline) {
        this.authorizedForOffline = authorizedForOffline;
    }

    public void setAuthorizedForOfflineDate(String authorizedForOfflineDate) {
        this.authorizedForOfflineDate = authorizedForOfflineDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
