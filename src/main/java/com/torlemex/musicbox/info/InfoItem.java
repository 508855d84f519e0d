/*
 * Serializable row for the info screens: a label, a text value, a flag marking it as a section
 * title, and an info type that lets a row stand for a whole sub-page.
 */
package com.torlemex.musicbox.info;

import java.io.Serializable;

public class InfoItem implements Serializable {
	
	private String label;
	private String value;
	private boolean isTitle;
    private int infoType;

	public InfoItem(String label, String value) {
		this.label = label;
		this.value = value;
		this.isTitle = false;
        this.infoType = 0;
	}

	public InfoItem(String label, String value, boolean isTitle) {
		this.label = label;
		this.value = value;
		this.isTitle = isTitle;
        this.infoType = 0;
	}

	/**
	 * Builds a non-title link row with an empty value, whose infoType names the page it leads to.
	 */
	public InfoItem(String label, int infoType) {
		this.label = label;
		this.value = "";
		this.isTitle = false;
        this.infoType = infoType;
 	}

    public int getInfoType() {
        return infoType;
    }

    public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isTitle() {
		return isTitle;
	}

	public void setTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}
}
