/*
 * Holds one setting row: a numeric id, a title, either a list of selectable values with the index
 * of the current one or a checked state for a check box, and flags set on a write result. Until
 * setValues or setSingleValue creates the list, addValue does nothing and getValue returns an
 * empty string.
 */
package com.torlemex.musicbox.settings;

import java.io.Serializable;
import java.util.ArrayList;

public class SettingItem implements Serializable {
	private int setting;
	private String title;
	private boolean isCheckBox;
	private ArrayList<String> values;
	private int valueIndex;
	private boolean isChecked;
	private boolean listError;
	private boolean badPin;
	private boolean pwrAmpVolToast;

	public SettingItem(int setting, String title) {
		this.setting = setting;
		this.title = title;
		this.isCheckBox = false;
		this.listError = false;
		this.badPin = false;
		this.pwrAmpVolToast = false;
		// Index 0 makes getValue show the first value once a list exists.
		this.valueIndex = 0;
	}

	/**
	 * Appends after the existing entries, so index 0 stays the shown value; the pin flow adds the
	 * old and new pin this way.
	 */
	public void addValue(String value) {
		if (values != null) {
			values.add(value);
		}
	}

	/**
	 * Returns "" when the list is null, the index is past its end or the entry is null; for
	 * example, values ["Off"] with index 1 gives "".
	 */
	public String getValue() {
		if (values != null && valueIndex < values.size() && values.get(valueIndex) != null) {
			return values.get(valueIndex);
		}
		else {
			return "";
		}
	}

	/**
	 * Replaces the whole list, dropping any other options, and resets the index so this value
	 * becomes the shown one.
	 */
	public void setSingleValue(String value) {
		values = new ArrayList<String>();
		values.add(value);
		valueIndex = 0;
	}

	public int getSetting() {
		return setting;
	}

	public String getTitle() {
		return title;
	}

	public int getValueIndex() {
		return valueIndex;
	}

	public ArrayList<String> getValues() {
		return values;
	}

	public boolean isBadPin() {
		return badPin;
	}

	public boolean isCheckBox() {
		return isCheckBox;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public boolean isListError() {
		return listError;
	}

	public boolean isPwrAmpVolToast() {
		return pwrAmpVolToast;
	}

	public void setBadPin(boolean badPin) {
		this.badPin = badPin;
	}

	public void setCheckBox(boolean isCheckBox) {
		this.isCheckBox = isCheckBox;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setListError(boolean listError) {
		this.listError = listError;
	}

	public void setPwrAmpVolToast(boolean pwrAmpVolToast) {
		this.pwrAmpVolToast = pwrAmpVolToast;
	}

	public void setValueIndex(int valueIndex) {
		this.valueIndex = valueIndex;
	}

	/**
	 * Stores the given list reference as it is, so later changes to that list show through
	 * getValues.
	 */
	public void setValues(ArrayList<String> values) {
		this.values = values;
	}
}
