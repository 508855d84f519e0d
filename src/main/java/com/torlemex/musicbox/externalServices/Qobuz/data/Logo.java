package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * Holds one String. getLogo returns null until setLogo is called.
 */
public class Logo {
    @s0.a_2
    @s0.c_2("logo")
    private String logo;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
