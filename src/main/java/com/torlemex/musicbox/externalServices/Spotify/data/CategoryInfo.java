/*
 * One browse category, with its id, display name, link and icon images.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

public class CategoryInfo {
    public String href;
    public List<Image> icons;
    public String id;
    public String name;
}
