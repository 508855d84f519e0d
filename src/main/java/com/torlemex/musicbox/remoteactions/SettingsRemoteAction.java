/*
 * Wraps one SettingItem and a change flag in a Serializable RemoteAction whose id and name are
 * always settingsId and settingsName, so every such request shares one id.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.settings.SettingItem;

/**
 * RemoteAction class specific to changing Settings Items.
 */
public class SettingsRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1L;

    private boolean change;
    private SettingItem settingsData;

    public SettingsRemoteAction(boolean change, SettingItem settingsData) {
        super("settingsId", "settingsName");

        this.change = change;
        this.settingsData = settingsData;
    }

    public SettingItem getSettingsData() {
        return settingsData;
    }

    public boolean isChange() {
        return change;
    }
}
