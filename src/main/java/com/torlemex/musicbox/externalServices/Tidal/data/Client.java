package com.torlemex.musicbox.externalServices.Tidal.data;

/**
 * authorizedForOffline is a Boolean that may be null. Boolean.TRUE.equals(...) avoids the
 * NullPointerException that unboxing would throw.
 */
public class Client {

    @s0.a_2
    @s0.c_2("authorizedForOffline")
    private Boolean authorizedForOffline;
    /**
     * Stored as text only; nothing here parses it as a date.
     */
    @s0.a_2
    @s0.c_2("authorizedForOfflineDate")
    private String authorizedForOfflineDate;
    @s0.a_2
    @s0.c_2("id")
    private String id;
    @s0.a_2
    @s0.c_2("name")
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
