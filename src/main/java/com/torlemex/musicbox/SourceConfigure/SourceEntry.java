/*
 * Holds one source name for the source list, plus an image resource id that stays 0 until it is
 * set.
 */
package com.torlemex.musicbox.SourceConfigure;

public class SourceEntry {

    private String name;
	private int imageResId;

    public SourceEntry(String name) {
		this.name = name;
	}

    public String getName() { return name; }

	public int getImageResId() { return imageResId; }

    public void setImageResId(int imageResId) { this.imageResId = imageResId; }

}
