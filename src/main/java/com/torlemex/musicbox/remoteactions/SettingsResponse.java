/*
 * Returns a list of SettingItem entries with a listAll flag. The id starts as settingsResponseId,
 * and the list is stored as passed, with no setter to replace it.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.settings.SettingItem;

import java.util.ArrayList;

/**
 * RemoteResponse class specific to responding to requests for Settings Items.
 */
public class SettingsResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    private boolean listAll;
    private ArrayList<SettingItem> settingsDataList;

    public SettingsResponse(boolean listAll, ArrayList<SettingItem> settingsDataList) {
        super("settingsResponseId");

        this.listAll = listAll;
        this.settingsDataList = settingsDataList;
    }

    public ArrayList<SettingItem> getSettingsDataList() {
        return settingsDataList;
    }

    public boolean isListAll() {
        return listAll;
    }
}
