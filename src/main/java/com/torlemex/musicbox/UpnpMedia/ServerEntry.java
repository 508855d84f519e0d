package com.torlemex.musicbox.UpnpMedia;

// Wraps a server device together with the enabled state of its
// row buttons.

public class ServerEntry {

	/**
	 * The status and settings buttons stay disabled until their setters enable them.
	 */
	public ServerEntry(DeviceInfo device) {
		this.device = device;
	}
	
	private DeviceInfo device = null;
	private boolean statusEnabled = false;
	private boolean settingsEnabled = false;

	public DeviceInfo getDevice() {
		return device;
	}

	public boolean isSettingsEnabled() {
		return settingsEnabled;
	}

	public boolean isStatusEnabled() {
		return statusEnabled;
	}

	public void setSettingsEnabled(boolean enabled) {
		settingsEnabled = enabled;
	}

	public void setStatusEnabled(boolean enabled) {
		statusEnabled = enabled;
	}
}
