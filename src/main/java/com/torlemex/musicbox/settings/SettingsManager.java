/*
 * Answers remote settings requests for the device: processAction sends a change request to
 * modifySettings and any other request to listSettings. listSettings reads SharedPreferences and
 * builds a list of SettingItem entries, and which entries it includes depends on the tablet layout
 * and the XmlConfig selection. modifySettings checks the single item it receives, stores the new
 * value, and passes it on to the matching subsystem. If the item is invalid, it overwrites the
 * item with the current stored value and flags an error. The constructor builds option lists whose
 * values and labels share indexes, and getValidIndex both fixes and saves stored values that are
 * not in those lists. A power amplifier change is held behind a static flag, which is set before a
 * background task starts and cleared when that task finishes.
 */
package com.torlemex.musicbox.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ModuleConfig;
import com.torlemex.musicbox.ModuleConfig.PwrAmpMode;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.StandbyManager;
import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.VideoSurface.VideoPresentationController;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzClient;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.mediaEdit.SaveArtistArtworkThread;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.remoteactions.SettingsResponse;

import java.util.ArrayList;

/**
 * Each instance builds its own option lists. The changeInProgress flag is static, so every
 * instance shares it.
 */
public class SettingsManager {
    /**
     * Preference key for the file manager's show-hidden checkbox. Both listSettings and the
     * SETTING_SHOW_HIDDEN change case use this key.
     */
    public static final String FILE_MGR_SHOW_HIDDEN_KEY = "fileMgrShowHidden";
    public static final String USER_NAME_KEY = "userName";
    /**
     * The quality keys below store a position in the matching label list, not a rate or
     * resolution.
     */
    public static final String TIDAL_VIDEO_QUALITY_KEY = "TidalVideoQuality";
    public static final String TIDAL_AUDIO_QUALITY_KEY = "TidalAudioQuality";
    public static final String SPOTIFY_AUDIO_QUALITY_KEY = "SpotifyAudioQuality";
    public static final String QOBUZ_AUDIO_QUALITY_KEY = "QobuzAudioQuality";
    /**
     * Holds a boolean. listSettings and modifySettings show true as label index 0 and false as
     * index 1.
     */
    public static final String MIRROR_HDMI_KEY = "MirrorHDMI";

    public static final String BACKUP_SCHEDULE_HOUR_KEY = "backup_schedule_hour";
    public static final String BACKUP_SCHEDULE_MINUTE_KEY = "backup_schedule_minute";
    public static final String BACKUP_SCHEDULE_FREQUENCY_KEY = "backup_schedule_frequency";
    public static final String BACKUP_SCHEDULE_WEEK_DAY_NUMBER_KEY = "backup_schedule_week_day_number";
    public static final String BACKUP_SCHEDULE_WEEK_DAY_NAME_KEY = "backup_schedule_week_day_name";
    public static final String BACKUP_SCHEDULE_ENABLED_STATE_KEY = "backup_schedule_enabled_state";
    public static final String LAST_BACKUP_COMPLETE_KEY = "lastBackupComplete";

    /**
     * These defaults apply when a preference is missing. For settings backed by a list,
     * getValidIndex looks up the default in its option list. If the default is not there, it logs
     * an error and returns index 0.
     */
    public static final int DEFAULT_STANDBY_MINUTES = 15;
    public static final boolean DEFAULT_KEEP_AWAKE = false;
    /**
     * Zero means the normal amplifier mode. Any other stored number is shown and applied as the
     * disabled mode.
     */
    public static final int DEFAULT_PWR_AMP_MODE = 0;
    public static final int DEFAULT_SPEAKER_LOAD = 8;
    public static final int DEFAULT_REC_CACHE_AGE = 30;
    /**
     * defaultRecCacheSize picks between this value and the tablet value below, based on the
     * layout.
     */
    public static final int MAX_REC_CACHE_SIZE = 100;
    public static final int DEFAULT_TABLET_REC_CACHE_SIZE = 1;
    /**
     * Kept as a string because OUTPUT_RATE_KEY is stored as a string. Callers parse it with
     * Integer.parseInt before comparing it with outputRateOptions.
     */
    public static final String DEFAULT_OUTPUT_RATE = "192000";
    public static final boolean DEFAULT_AUDIO_BOOKMARKS = false;
    public static final boolean DEFAULT_REMOTE_DELETION = true;
    public static final String DEFAULT_PINCODE = "";
    public static final boolean DEFAULT_SHOW_HIDDEN = false;
    /**
     * These are indexes into the label lists built in the constructor. For example, TIDAL video
     * index 1 is the second of its four labels.
     */
    public static final int DEFAULT_TIDAL_VIDEO_QUALITY_INDEX = 1;
    public static final int DEFAULT_TIDAL_AUDIO_QUALITY_INDEX = 2;
    public static final int DEFAULT_SPOTIFY_AUDIO_QUALITY_INDEX = 2;
    public static final int DEFAULT_QOBUZ_AUDIO_QUALITY_INDEX = 1;
    public static final boolean DEFAULT_MIRROR_HDMI = true;

    // Setting IDs
    public static final int SETTING_FRIENDLY_NAME = 1;
    /**
     * SettingItem.getSetting carries these IDs. The switch in modifySettings and the items built
     * by listSettings key on them, so changing a number breaks clients that send the old one.
     */
    public static final int SETTING_STANDBY_TIMER = 2;
    public static final int SETTING_KEEP_AWAKE = 3;
    public static final int SETTING_POWER_AMP = 4;
    public static final int SETTING_SPEAKER_LOAD = 5;
    public static final int SETTING_REC_CACHE_AGE = 6;
    public static final int SETTING_REC_CACHE_SIZE = 7;
    public static final int SETTING_OUTPUT_RATE = 8;
    public static final int SETTING_BOOKMARKS = 9;
    public static final int SETTING_REMOTE_DELETION = 10;
    public static final int SETTING_PINCODE = 11;
    public static final int SETTING_SHOW_HIDDEN = 12;
    public static final int SETTING_TIDAL_VIDEO_QUALITY = 13;
    public static final int SETTING_TIDAL_AUDIO_QUALITY = 14;
    public static final int SETTING_SPOTIFY_AUDIO_QUALITY = 15;
    public static final int SETTING_QOBUZ_AUDIO_QUALITY = 16;
    public static final int SETTING_MIRROR_HDMI = 17;
    /**
     * This is not a real setting. modifySettings treats it as a request to save artist artwork
     * from the item's value list.
     */
    public static final int ACTION_CHANGE = 200;
    public static final String ARTIST_ARTWORK_KEY = "ARTIST_ARTWORK";

    private static final String TAG = "Settings";
    public static final String FRIENDLY_NAME_KEY = "FriendlyName";
    public static final String STANDBY_TIMER_KEY = "StandbyTimer";
    /**
     * STANDBY_TIMER_KEY holds a string index into the timings table in convertStandbyTimer and is
     * read only there. STANDBY_TIMER_MINUTES_KEY holds the minute value that every other path
     * reads and writes.
     */
    public static final String STANDBY_TIMER_MINUTES_KEY = "StandbyTimerMinutes";
    public static final String KEEP_AWAKE_KEY = "KeepAwake";
    public static final String PWR_AMP_MODE_KEY = "PwrAmpMode";
    public static final String SPEAKER_LOAD_KEY = "SpeakerLoad";
    public static final String REC_CACHE_MAX_AGE_KEY = "recCacheMaxAge";
    public static final String REC_CACHE_MAX_SIZE_KEY = "recCacheMaxSize";
    /**
     * Stored with putString by saveOutputRate and read with getString, unlike the integer-valued
     * keys around it.
     */
    public static final String OUTPUT_RATE_KEY = "OutputRate";
    public static final String AUDIO_BOOKMARKS_KEY = "audioBookmarks";
    public static final String REMOTE_DELETION_KEY = "remote_deletion";
    public static final String PINCODE_KEY = "pincode";

    /**
     * Set by acquireChangeLock(true) in the power amp case and cleared only by
     * PowerAmpTask.onPostExecute. While it is set, further power amp changes are refused.
     */
    private static boolean changeInProgress;

    /**
     * Values are in minutes and 0 is shown as always on. getValidIndex clamps to the first and
     * last entries and takes the last as the maximum, so the list must stay in ascending order.
     */
    private static final int standbyTimerOptions[] = {0, 1, 15, 30, 60, 240};
    /**
     * Values are in hertz. The constructor derives each label by dividing by 1000.
     */
    private static final int[] outputRateOptions = {48000, 96000, 192000};
    private Context context;
    /**
     * This is the default shared preferences of the application context. Every read and write in
     * this class uses it.
     */
    private SharedPreferences prefs;
    /**
     * Each value list and its label list are built in step, so index i in one matches index i in
     * the other. A SettingItem value index therefore picks both the stored value and the shown
     * label.
     */
    private ArrayList<Integer> standbyTimerValues;
    private ArrayList<String> standbyTimerLabels;
    private ArrayList<Integer> outputRateValues;
    private ArrayList<String> outputRateLabels;
    private ArrayList<Integer> speakerLoadValues;
    private ArrayList<String> speakerLoadLabels;
    /**
     * The quality lists have no value list because the stored preference is the index itself. The
     * order of the add calls in the constructor fixes what each stored number means.
     */
    private ArrayList<String> tidalVideoQualityLabels;
    private ArrayList<String> tidalAudioQualityLabels;
    private ArrayList<String> spotifyAudioQualityLabels;
    private ArrayList<String> qobuzAudioQualityLabels;
    /**
     * Filled from a resource array. Index 0 means mirroring is on and any other index means off,
     * as both listSettings and modifySettings map it.
     */
    private ArrayList<String> mirrorHdmiLabels;

    /**
     * Needs MusicBoxApplication.getAppContext to return a context already, because string
     * resources and preferences are loaded immediately.
     */
    public SettingsManager() {
        this.context = MusicBoxApplication.getAppContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.standbyTimerValues = new ArrayList(standbyTimerOptions.length);
        this.standbyTimerLabels = new ArrayList(standbyTimerOptions.length);
        // Labels follow the values. 0 gets the always-on label, 1 the one-minute label and 60 the
        // one-hour label. 15 and 30 use the minutes format, and 240 uses the hours format with 4.
        for (int standbyTimerOption : standbyTimerOptions) {
            this.standbyTimerValues.add(standbyTimerOption);
            if (standbyTimerOption == 0) {
                this.standbyTimerLabels.add(this.context.getString(R.string.settings_standbyAlwaysOn));
            } else if (standbyTimerOption == 1) {
                this.standbyTimerLabels.add(this.context.getString(R.string.settings_standbyOneMinute));
            } else if (standbyTimerOption == 60) {
                this.standbyTimerLabels.add(this.context.getString(R.string.settings_standbyOneHour));
            } else if (standbyTimerOption <= 60 || standbyTimerOption % 60 != 0) {
                this.standbyTimerLabels.add(this.context.getString(R.string.settings_standbyMinutes, new Object[]{Integer.valueOf(standbyTimerOption)}));
            } else {
                this.standbyTimerLabels.add(this.context.getString(R.string.settings_standbyHours, new Object[]{Integer.valueOf(standbyTimerOption / 60)}));
            }
        }
        this.outputRateValues = new ArrayList(outputRateOptions.length);
        this.outputRateLabels = new ArrayList(outputRateOptions.length);
        for (int outputRateOption : outputRateOptions) {
            this.outputRateValues.add(outputRateOption);
            // Integer division turns 192000 into "192 kHz" and 48000 into "48 kHz". A rate that is
            // not a whole number of kilohertz would lose its remainder in the label.
            int outputRateKhz = outputRateOption / 1000;
            this.outputRateLabels.add(outputRateKhz + " kHz");
        }
        this.speakerLoadValues = new ArrayList();
        this.speakerLoadLabels = new ArrayList();
        // Covers 3 through 16 ohms inclusive, which is 14 entries. The default of 8 ohms sits at
        // index 5.
        for (int i = 3; i <= 16; i++) {
            this.speakerLoadValues.add(i);
            this.speakerLoadLabels.add(i + " ohms");
        }
        this.tidalVideoQualityLabels = new ArrayList();
        // The order of these additions sets the meaning of stored indexes 0 to 3, and
        // TidalClient.setVideoResolution receives the same index.
        this.tidalVideoQualityLabels.add(this.context.getString(R.string.settings_tidalVideoQualityLow));
        this.tidalVideoQualityLabels.add(this.context.getString(R.string.settings_tidalVideoQualityMedium));
        this.tidalVideoQualityLabels.add(this.context.getString(R.string.settings_tidalVideoQualityHigh));
        this.tidalVideoQualityLabels.add(this.context.getString(R.string.settings_tidalVideoQualityHD));
        this.tidalAudioQualityLabels = new ArrayList();
        // Index 2, the default, is the third label added here.
        this.tidalAudioQualityLabels.add(this.context.getString(R.string.settings_tidalAudioQualityNormal));
        this.tidalAudioQualityLabels.add(this.context.getString(R.string.settings_tidalAudioQualityHigh));
        this.tidalAudioQualityLabels.add(this.context.getString(R.string.settings_tidalAudioQualityHifi));
        this.spotifyAudioQualityLabels = new ArrayList();
        this.spotifyAudioQualityLabels.add(this.context.getString(R.string.settings_spotifyAudioQualityLow));
        this.spotifyAudioQualityLabels.add(this.context.getString(R.string.settings_spotifyAudioQualityMedium));
        this.spotifyAudioQualityLabels.add(this.context.getString(R.string.settings_spotifyAudioQualityHigh));
        this.qobuzAudioQualityLabels = new ArrayList();
        this.qobuzAudioQualityLabels.add(this.context.getString(R.string.settings_qobuzAudioQualityMP3));
        this.qobuzAudioQualityLabels.add(this.context.getString(R.string.settings_qobuzAudioQualityCD));
        this.qobuzAudioQualityLabels.add(this.context.getString(R.string.settings_qobuzAudioQualityHires));
        this.qobuzAudioQualityLabels.add(this.context.getString(R.string.settings_qobuzAudioQualityHighest));
        // The order of the resource array matters: modifySettings treats its first entry as
        // mirroring on.
        String[] hdmiLabels = this.context.getResources().getStringArray(R.array.media_route_config_options);
        this.mirrorHdmiLabels = new ArrayList();
        for (String label : hdmiLabels) {
            this.mirrorHdmiLabels.add(label);
        }
    }

    // Returns true only when the lock was free and has now been taken; passing false releases it
    private synchronized boolean acquireChangeLock(boolean set) {
        boolean acquired;
        acquired = true;
        // Taking the lock succeeds only when the flag was clear. A second take before the release
        // returns false, and modifySettings then refuses the power amp change.
        if (set && !changeInProgress) {
            changeInProgress = true;
        } else if (set) {
            acquired = false;
        } else {
            changeInProgress = false;
            acquired = false;
        }
        return acquired;
    }

    /**
     * Returns the position of testValue in options. If it is not there, this method finds a
     * replacement index and saves the replacement value through the matching save method. That
     * save also updates StandbyManager, ModuleConfig or MainActivity, so even a listing request
     * can write preferences.
     */
    private int getValidIndex(int settingId, int testValue, ArrayList<Integer> options, int defaultValue) {
        int index = options.indexOf(testValue);
        if (index == -1) {
            if (settingId == SETTING_STANDBY_TIMER) {
                // A negative minute count maps to index 0, the always-on entry.
                if (testValue < 0) {
                    index = 0;
                } else if (testValue > options.get(options.size() - 1)) {
                    index = options.size() - 1;
                } else {
                    // Pick the closest option, skipping the first one
                    int smallestDiff = 9999;
                    // Worked examples: 10 is 9 away from 1 and 5 away from 15, so it maps to 15.
                    // 45 ties between 30 and 60, and the strict less-than keeps the first, 30. 2
                    // maps to 1. Starting at 1 means a positive value that is not in the list
                    // never becomes always on. The starting value of 9999 is larger than any
                    // difference possible within the range 1 to 240.
                    for (int i = 1; i < options.size(); i++) {
                        int diff = Math.abs(options.get(i) - testValue);
                        if (diff < smallestDiff) {
                            index = i;
                            smallestDiff = diff;
                        }
                    }
                }
            } else {
                // Settings other than standby fall back to the default value's position instead of
                // the nearest value.
                index = options.indexOf(defaultValue);
                if (index == -1) {
                    Log.e("Settings", "getValidIndex: Setting " + settingId + ", default (" + defaultValue + ") is NOT in the list");
                    // When the default is also missing, this returns 0 without saving anything.
                    return 0;
                }
            }
            // The corrected value is persisted, so the next read of the preference finds a valid
            // entry.
            int validValue = options.get(index);
            switch (settingId) {
                case SETTING_STANDBY_TIMER /*2*/:
                    Log.v("Settings", "getValidIndex standby timer: changing invalid " + testValue + " to " + validValue);
                    saveStandbyTimer(validValue);
                    break;
                case SETTING_SPEAKER_LOAD /*5*/:
                    Log.v("Settings", "getValidIndex speaker load: changing invalid " + testValue + " to " + validValue);
                    saveSpeakerLoad(validValue);
                    break;
                case SETTING_OUTPUT_RATE /*8*/:
                    Log.v("Settings", "getValidIndex output rate: changing invalid " + testValue + " to " + validValue);
                    saveOutputRate(validValue);
                    break;
                // An unexpected ID is only logged. The index found above is still returned.
                default:
                    Log.e("Settings", "getValidIndex: Unexpected setting " + settingId);
                    break;
            }
        }
        return index;
    }

    /**
     * The order of additions here is the order of items in the response. Checks on the tablet
     * layout and XmlConfig decide which items appear. The second argument of the response, true,
     * distinguishes a listing from the single-item reply of modifySettings.
     */
    private SettingsResponse listSettings() {
        Log.v("Settings", "listSettings");
        ArrayList<SettingItem> settingsItemsArrayList = new ArrayList();
        int setting, nSetting;
        SettingItem item;
        // The friendly name is offered only outside the tablet layout, and a fixed default is
        // shown when it is unset.
        if (!MusicBoxApplication.isTabletLayout()) {
            item = new SettingItem(SETTING_FRIENDLY_NAME, this.context.getString(R.string.settings_friendlyNameTitle));
            item.setSingleValue(this.prefs.getString(FRIENDLY_NAME_KEY, "Plato"));
            settingsItemsArrayList.add(item);
        }
        // Items grouped under this check appear only when XmlConfig's selected index is above
        // zero.
        if (XmlConfig.getInstance().getSelectedIndex() > 0) {
            item = new SettingItem(SETTING_STANDBY_TIMER, this.context.getString(R.string.settings_standbyTitle));
            // Reading the standby value may rewrite it through getValidIndex if the stored minutes
            // are not in standbyTimerOptions.
            nSetting = getValidIndex(SETTING_STANDBY_TIMER, this.prefs.getInt(STANDBY_TIMER_MINUTES_KEY, DEFAULT_STANDBY_MINUTES), this.standbyTimerValues, DEFAULT_STANDBY_MINUTES);
            item.setValues(this.standbyTimerLabels);
            item.setValueIndex(nSetting);
            settingsItemsArrayList.add(item);
            item = new SettingItem(SETTING_KEEP_AWAKE, this.context.getString(R.string.settings_mediaServerTitle));
            boolean active = this.prefs.getBoolean(KEEP_AWAKE_KEY, DEFAULT_KEEP_AWAKE);
            item.setCheckBox(true);
            item.setChecked(active);
            settingsItemsArrayList.add(item);
            // Power amp items need the hardware to be fitted, and the speaker load item also needs
            // the dynamic capability.
            if (ModuleConfig.isPwrAmpFitted()) {
                item = new SettingItem(SETTING_POWER_AMP, this.context.getString(R.string.settings_powerAmpTitle));
                setting = this.prefs.getInt(PWR_AMP_MODE_KEY, DEFAULT_PWR_AMP_MODE);
                ArrayList<String> dropList = new ArrayList();
                dropList.add(this.context.getString(R.string.settings_pwrAmpNormal));
                dropList.add(this.context.getString(R.string.settings_pwrAmpDisabled));
                item.setValues(dropList);
                // Any stored mode other than 0 is shown as disabled, matching how modifySettings
                // maps the index back.
                item.setValueIndex(setting == 0 ? 0 : 1);
                settingsItemsArrayList.add(item);
                if (ModuleConfig.isPwrAmpDynamicCapable()) {
                    item = new SettingItem(SETTING_SPEAKER_LOAD, this.context.getString(R.string.settings_speakerLoadTitle));
                    nSetting = getValidIndex(SETTING_SPEAKER_LOAD, this.prefs.getInt(SPEAKER_LOAD_KEY, DEFAULT_SPEAKER_LOAD), this.speakerLoadValues, DEFAULT_SPEAKER_LOAD);
                    item.setValues(this.speakerLoadLabels);
                    item.setValueIndex(nSetting);
                    settingsItemsArrayList.add(item);
                }
            }

            // Mirror HDMI setting.
            item = new SettingItem(SETTING_MIRROR_HDMI, this.context.getString(R.string.media_route_config_title));
            // Converts the stored boolean to a label index: true becomes 0 and false becomes 1.
            setting = this.prefs.getBoolean(MIRROR_HDMI_KEY, DEFAULT_MIRROR_HDMI) ? 0 : 1;
            item.setValues(mirrorHdmiLabels);
            item.setValueIndex(setting);
            settingsItemsArrayList.add(item);
        }
        // The cache items are offered when the config selection is positive or the device uses the
        // tablet layout.
        if (XmlConfig.getInstance().getSelectedIndex() > 0 || MusicBoxApplication.isTabletLayout()) {
            item = new SettingItem(SETTING_REC_CACHE_AGE, this.context.getString(R.string.settings_recCacheAgeTitle));
            nSetting = this.prefs.getInt(REC_CACHE_MAX_AGE_KEY, DEFAULT_REC_CACHE_AGE);
            item.setSingleValue(String.valueOf(nSetting));
            settingsItemsArrayList.add(item);
            item = new SettingItem(SETTING_REC_CACHE_SIZE, this.context.getString(R.string.settings_recCacheSizeTitle));
            // The fallback depends on the layout: 1 on a tablet, 100 otherwise.
            nSetting = this.prefs.getInt(REC_CACHE_MAX_SIZE_KEY, defaultRecCacheSize());
            item.setSingleValue(String.valueOf(nSetting));
            settingsItemsArrayList.add(item);
        }
        if (XmlConfig.getInstance().getSelectedIndex() > 0) {
            // The build's incremental version string is parsed as an integer and compared with a
            // fixed threshold. Integer.parseInt throws NumberFormatException if that string is not
            // purely numeric.
            if (Integer.parseInt(Build.VERSION.INCREMENTAL) > Integer.parseInt("20160930")) {
                item = new SettingItem(SETTING_OUTPUT_RATE, this.context.getString(R.string.settings_outputRateTitle));
                // The stored string is parsed before lookup. A stored rate such as 44100 would be
                // replaced by the default of 192000 and saved.
                nSetting = getValidIndex(SETTING_OUTPUT_RATE, Integer.parseInt(this.prefs.getString(OUTPUT_RATE_KEY, DEFAULT_OUTPUT_RATE)), this.outputRateValues, Integer.parseInt(DEFAULT_OUTPUT_RATE));
                item.setValues(this.outputRateLabels);
                item.setValueIndex(nSetting);
                settingsItemsArrayList.add(item);
            }
        }
        // Items in this block appear only outside the tablet layout.
        if (!MusicBoxApplication.isTabletLayout()) {
            item = new SettingItem(SETTING_BOOKMARKS, this.context.getString(R.string.settings_bookmarksTitle));
            boolean bookmarksOn = this.prefs.getBoolean(AUDIO_BOOKMARKS_KEY, DEFAULT_AUDIO_BOOKMARKS);
            item.setCheckBox(true);
            item.setChecked(bookmarksOn);
            settingsItemsArrayList.add(item);
            item = new SettingItem(SETTING_REMOTE_DELETION, this.context.getString(R.string.settings_remoteDeletionTitle));
            boolean active = this.prefs.getBoolean(REMOTE_DELETION_KEY, DEFAULT_REMOTE_DELETION);
            item.setCheckBox(true);
            item.setChecked(active);
            settingsItemsArrayList.add(item);
            item = new SettingItem(SETTING_PINCODE, this.context.getString(R.string.settings_pincodeTitle));
            // The pincode itself is never sent. The client sees either the empty-pincode label or
            // a fixed mask.
            item.setSingleValue(this.prefs.getString(PINCODE_KEY, DEFAULT_PINCODE).isEmpty() ? this.context.getString(R.string.settings_pincodeEmpty) : "****");
            settingsItemsArrayList.add(item);
            item = new SettingItem(SETTING_SHOW_HIDDEN, this.context.getString(R.string.settings_showHiddemTitle));
            boolean showHidden = this.prefs.getBoolean(FILE_MGR_SHOW_HIDDEN_KEY, DEFAULT_SHOW_HIDDEN);
            item.setCheckBox(true);
            item.setChecked(showHidden);
            settingsItemsArrayList.add(item);

            // TIDAL video quality.
            item = new SettingItem(SETTING_TIDAL_VIDEO_QUALITY, this.context.getString(R.string.settings_tidalVideoQualityTitle));
            // The quality entries pass the stored index straight to setValueIndex, without a
            // getValidIndex check.
            nSetting = this.prefs.getInt(TIDAL_VIDEO_QUALITY_KEY, DEFAULT_TIDAL_VIDEO_QUALITY_INDEX);
            item.setValues(this.tidalVideoQualityLabels);
            item.setValueIndex(nSetting);
            settingsItemsArrayList.add(item);

            // TIDAL audio quality.
            item = new SettingItem(SETTING_TIDAL_AUDIO_QUALITY, this.context.getString(R.string.settings_tidalAudioQualityTitle));
            nSetting = this.prefs.getInt(TIDAL_AUDIO_QUALITY_KEY, DEFAULT_TIDAL_AUDIO_QUALITY_INDEX);
            item.setValues(this.tidalAudioQualityLabels);
            item.setValueIndex(nSetting);
            settingsItemsArrayList.add(item);

            // Spotify audio quality.
            item = new SettingItem(SETTING_SPOTIFY_AUDIO_QUALITY, this.context.getString(R.string.settings_spotifyAudioQualityTitle));
            nSetting = this.prefs.getInt(SPOTIFY_AUDIO_QUALITY_KEY, DEFAULT_SPOTIFY_AUDIO_QUALITY_INDEX);
            item.setValues(this.spotifyAudioQualityLabels);
            item.setValueIndex(nSetting);
            settingsItemsArrayList.add(item);

            // Qobuz audio quality.
            item = new SettingItem(SETTING_QOBUZ_AUDIO_QUALITY, this.context.getString(R.string.settings_qobuzAudioQualityTitle));
            nSetting = this.prefs.getInt(QOBUZ_AUDIO_QUALITY_KEY, DEFAULT_QOBUZ_AUDIO_QUALITY_INDEX);
            item.setValues(this.qobuzAudioQualityLabels);
            item.setValueIndex(nSetting);
            settingsItemsArrayList.add(item);
        }
        // Returned after listing. In the response, true marks a full listing and false marks a
        // single-item change reply.
        return new SettingsResponse(true, settingsItemsArrayList);
    }

    /**
     * Handles one item per request. Valid input is stored and pushed to its subsystem. Invalid
     * input causes the same item to be rewritten with the stored value and, for most cases,
     * flagged with setListError. In every case the possibly updated item is echoed back.
     */
    private SettingsResponse modifySettings(SettingsRemoteAction action) {
        SettingItem actionItem = action.getSettingsData();
        // One editor serves the whole switch, and each case calls apply itself. Paths that only
        // reject input never apply it.
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        int settingValue;
        switch (actionItem.getSetting()) {
            case SETTING_FRIENDLY_NAME /*1*/:
                Log.d("Settings", "modifySettings: Setting friendly name to: " + actionItem.getValue());
                prefsEditor.putString(FRIENDLY_NAME_KEY, actionItem.getValue());
                prefsEditor.apply();
                // The OpenHomeService name is updated first. An existing OpenHomeStack is then
                // asked to republish, and the step is skipped when peekInstance returns null.
                OpenHomeService.getInstance().setFriendlyName(actionItem.getValue());
                if (OpenHomeStack.peekInstance() != null)
                    OpenHomeStack.peekInstance().republish();
                break;
            case SETTING_STANDBY_TIMER /*2*/:
                // A valid index maps to minutes. For example, index 3 gives 30, which
                // saveStandbyTimer stores and sends to StandbyManager and MainActivity.
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.standbyTimerValues.size()) {
                    settingValue = this.standbyTimerValues.get(actionItem.getValueIndex());
                    Log.d("Settings", "modifySettings: Setting standby timer to: " + settingValue + " minutes");
                    saveStandbyTimer(settingValue);
                    break;
                }
                Log.e("Settings", "modifySettings: standby timer index of " + actionItem.getValueIndex() + " is out of range");
                // For a bad index, the client gets the full label list and the position of the
                // stored value, repaired through getValidIndex if needed, so it can reset its
                // control.
                settingValue = getValidIndex(SETTING_STANDBY_TIMER, this.prefs.getInt(STANDBY_TIMER_MINUTES_KEY, DEFAULT_STANDBY_MINUTES), this.standbyTimerValues, DEFAULT_STANDBY_MINUTES);
                actionItem.setValues(this.standbyTimerLabels);
                actionItem.setValueIndex(settingValue);
                actionItem.setListError(true);
                break;
            case SETTING_KEEP_AWAKE /*3*/:
                Log.d("Settings", "modifySettings: Setting media server (keep awake) to: " + actionItem.isChecked());
                prefsEditor.putBoolean(KEEP_AWAKE_KEY, actionItem.isChecked());
                prefsEditor.apply();
                // The checkbox inverts standby: checking it disables standby, and unchecking it
                // enables standby again.
                StandbyManager.setStandbyEnabled(!actionItem.isChecked());
                break;
            case SETTING_POWER_AMP /*4*/:
                settingValue = actionItem.getValueIndex();
                // A change is refused while a previous PowerAmpTask has not finished. The refusal
                // path below echoes the stored mode instead.
                if (acquireChangeLock(true)) {
                    Log.d("Settings", "modifySettings: Setting power amplifier to mode: " + settingValue);
                    AudioManager audio = (AudioManager) MusicBoxApplication.getAppContext().getSystemService("audio");
                    // The volume is capped only when an AudioManager is available and the current
                    // mode, read before the new one is applied, is not NORMAL.
                    if (!(audio == null || ModuleConfig.getPwrAmpMode() == PwrAmpMode.NORMAL)) {
                        int maxVolume = audio.getStreamMaxVolume(3);
                        int volume = audio.getStreamVolume(3);
                        // Worked example: with a maximum of 15, the cap is (15 + 1) / 5 = 3. A
                        // current volume of 10 is lowered to 3 and the item is flagged so the
                        // client can show a toast.
                        int newVolume = (maxVolume + 1) / 5;
                        if (volume > newVolume) {
                            audio.setStreamVolume(3, newVolume, 0);
                            actionItem.setPwrAmpVolToast(true);
                        }
                    }
                    // The preference is written before the task runs, so it shows the requested
                    // mode even while the hardware change is still in progress.
                    prefsEditor.putInt(PWR_AMP_MODE_KEY, settingValue);
                    prefsEditor.apply();
                    // Index 0 becomes NORMAL and any other index becomes DISABLED. ModuleConfig
                    // applies the mode on the AsyncTask's background thread.
                    new PowerAmpTask().execute(new PwrAmpMode[]{settingValue == 0 ? PwrAmpMode.NORMAL : PwrAmpMode.DISABLED});
                    break;
                }
                Log.d("Settings", "modifySettings: Can't change power amplifier mode");
                // The drop-down list is rebuilt the same way as in listSettings, so the echoed
                // item matches a listing.
                int setting = this.prefs.getInt(PWR_AMP_MODE_KEY, DEFAULT_PWR_AMP_MODE);
                ArrayList<String> dropList = new ArrayList();
                dropList.add(this.context.getString(R.string.settings_pwrAmpNormal));
                dropList.add(this.context.getString(R.string.settings_pwrAmpDisabled));
                actionItem.setValues(dropList);
                actionItem.setValueIndex(setting == 0 ? 0 : 1);
                break;
            case SETTING_SPEAKER_LOAD /*5*/:
                // Same pattern as the standby timer. For example, index 5 maps to 8 ohms and is
                // passed to ModuleConfig.setPwrAmpLoad.
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.speakerLoadValues.size()) {
                    settingValue = this.speakerLoadValues.get(actionItem.getValueIndex());
                    Log.d("Settings", "modifySettings: Setting speaker load to: " + settingValue + " ohms");
                    saveSpeakerLoad(settingValue);
                    break;
                }
                Log.e("Settings", "modifySettings: speaker load index of " + actionItem.getValueIndex() + " is out of range");
                settingValue = getValidIndex(SETTING_SPEAKER_LOAD, this.prefs.getInt(SPEAKER_LOAD_KEY, DEFAULT_SPEAKER_LOAD), this.speakerLoadValues, DEFAULT_SPEAKER_LOAD);
                actionItem.setValues(this.speakerLoadLabels);
                actionItem.setValueIndex(settingValue);
                actionItem.setListError(true);
                break;
            case SETTING_REC_CACHE_AGE /*6*/:
                // parseCacheSetting returns -1 for null, non-numeric, negative or overflowing
                // text. Zero is accepted.
                settingValue = parseCacheSetting(actionItem.getValue());
                if (settingValue < 0) {
                    Log.e("Settings", "modifySettings: record cache age of " + actionItem.getValue() + " is out of range");
                    // On rejection, the client gets back the stored age instead of the text it
                    // sent.
                    actionItem.setSingleValue(String.valueOf(this.prefs.getInt(REC_CACHE_MAX_AGE_KEY, DEFAULT_REC_CACHE_AGE)));
                    actionItem.setListError(true);
                    break;
                }
                Log.d("Settings", "modifySettings: Setting record cache age to: " + settingValue);
                prefsEditor.putInt(REC_CACHE_MAX_AGE_KEY, settingValue);
                prefsEditor.apply();
                // The new age takes effect in OpenHomeService right after it is saved.
                OpenHomeService.getInstance().setRecCacheMaxAge(settingValue);
                break;
            case SETTING_REC_CACHE_SIZE /*7*/:
                settingValue = parseCacheSetting(actionItem.getValue());
                if (settingValue < 0) {
                    Log.e("Settings", "modifySettings: record cache size of " + actionItem.getValue() + " is out of range");
                    // The fallback for a missing stored size depends on the layout, as in
                    // listSettings.
                    actionItem.setSingleValue(String.valueOf(this.prefs.getInt(REC_CACHE_MAX_SIZE_KEY, defaultRecCacheSize())));
                    actionItem.setListError(true);
                    break;
                }
                Log.d("Settings", "modifySettings: Setting record cache size to: " + settingValue);
                prefsEditor.putInt(REC_CACHE_MAX_SIZE_KEY, settingValue);
                prefsEditor.apply();
                OpenHomeService.getInstance().setRecCacheMaxSize(settingValue);
                break;
            case SETTING_OUTPUT_RATE /*8*/:
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.outputRateValues.size()) {
                    // For example, index 1 gives 96000, which saveOutputRate stores as the string
                    // "96000".
                    settingValue = this.outputRateValues.get(actionItem.getValueIndex());
                    Log.d("Settings", "modifySettings: Setting output rate to: " + settingValue + " Hz");
                    saveOutputRate(settingValue);
                    break;
                }
                Log.e("Settings", "modifySettings: output rate index of " + actionItem.getValueIndex() + " is out of range");
                // The repair path parses the stored string and may rewrite it, as getValidIndex
                // does during listing.
                settingValue = getValidIndex(SETTING_OUTPUT_RATE, Integer.parseInt(this.prefs.getString(OUTPUT_RATE_KEY, DEFAULT_OUTPUT_RATE)), this.outputRateValues, Integer.parseInt(DEFAULT_OUTPUT_RATE));
                actionItem.setValues(this.outputRateLabels);
                actionItem.setValueIndex(settingValue);
                actionItem.setListError(true);
                break;
            case SETTING_BOOKMARKS /*9*/:
                Log.d("Settings", "modifySettings: Setting audio bookmarks to: " + actionItem.isChecked());
                // The checkbox cases only write the preference and notify no other component.
                prefsEditor.putBoolean(AUDIO_BOOKMARKS_KEY, actionItem.isChecked());
                prefsEditor.apply();
                break;
            case SETTING_REMOTE_DELETION /*10*/:
                Log.d("Settings", "modifySettings: Setting remote delete to: " + actionItem.isChecked());
                prefsEditor.putBoolean(REMOTE_DELETION_KEY, actionItem.isChecked());
                prefsEditor.apply();
                break;
            case SETTING_PINCODE /*11*/:
                boolean requestError;
                // Expects at least three entries. Entry 1 is passed as the old pincode and entry 2
                // as the new one, and entry 0 is not read here.
                ArrayList<String> paramList = actionItem.getValues();
                if (paramList == null || paramList.size() < 3) {
                    if (paramList == null) {
                        Log.e("Settings", "modifySettings: Pincode values null");
                    } else {
                        Log.e("Settings", "modifySettings: Pincode supplied insufficeint data; " + paramList.size() + " items");
                    }
                    actionItem.setListError(true);
                    requestError = true;
                } else {
                    // A false result from changePincode is treated as a wrong old pincode and
                    // flagged with setBadPin rather than setListError.
                    requestError = !SettingsManager2.getInstance().changePincode(paramList.get(1), paramList.get(2));
                    if (requestError) {
                        Log.d("Settings", "modifySettings: Bad old pincode");
                        actionItem.setBadPin(true);
                    } else {
                        // An empty new pincode is logged as a clear rather than a change.
                        Log.d("Settings", "modifySettings: " + (paramList.get(2).isEmpty() ? "cleared" : "changed") + " pincode");
                    }
                }
                if (requestError) {
                    // After any pincode error, the value is masked again the same way listSettings
                    // does it. After a successful change, the item returns unchanged.
                    actionItem.setSingleValue(this.prefs.getString(PINCODE_KEY, DEFAULT_PINCODE).isEmpty() ? this.context.getString(R.string.settings_pincodeEmpty) : "****");
                    break;
                }
                break;
            case SETTING_SHOW_HIDDEN /*12*/:
                Log.d("Settings", "modifySettings: Setting fileManager show hidden files to: " + actionItem.isChecked());
                prefsEditor.putBoolean(FILE_MGR_SHOW_HIDDEN_KEY, actionItem.isChecked());
                prefsEditor.apply();
                break;
            case SETTING_TIDAL_VIDEO_QUALITY /*13*/:
                // Quality indexes are checked against the size of their label list. The index
                // itself is stored and handed to the client's static setter.
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.tidalVideoQualityLabels.size()) {
                    setting = actionItem.getValueIndex();
                    Log.d("Settings", "modifySettings: Setting TIDAL video quality to: " + this.tidalVideoQualityLabels.get(setting));
                    prefsEditor.putInt(TIDAL_VIDEO_QUALITY_KEY, setting);
                    prefsEditor.apply();
                    TidalClient.getInstance();
                    TidalClient.setVideoResolution(setting);
                    break;
                }
                Log.e("Settings", "modifySettings: TIDAL video quality index of " + actionItem.getValueIndex() + " is out of range");
                // Out-of-range input is answered with the stored index and the full label list.
                int tidalVideoQuality = this.prefs.getInt(TIDAL_VIDEO_QUALITY_KEY, DEFAULT_TIDAL_VIDEO_QUALITY_INDEX);
                actionItem.setValues(this.tidalVideoQualityLabels);
                actionItem.setValueIndex(tidalVideoQuality);
                actionItem.setListError(true);
                break;
            case SETTING_TIDAL_AUDIO_QUALITY /*14*/:
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.tidalAudioQualityLabels.size()) {
                    setting = actionItem.getValueIndex();
                    Log.d("Settings", "modifySettings: Setting TIDAL audio quality to: " + this.tidalAudioQualityLabels.get(setting));
                    prefsEditor.putInt(TIDAL_AUDIO_QUALITY_KEY, setting);
                    prefsEditor.apply();
                    TidalClient.getInstance();
                    TidalClient.setAudioQuality(setting);
                    break;
                }
                Log.e("Settings", "modifySettings: TIDAL audio quality index of " + actionItem.getValueIndex() + " is out of range");
                int nquality = this.prefs.getInt(TIDAL_AUDIO_QUALITY_KEY, DEFAULT_TIDAL_AUDIO_QUALITY_INDEX);
                actionItem.setValues(this.tidalAudioQualityLabels);
                actionItem.setValueIndex(nquality);
                actionItem.setListError(true);
                break;
            case SETTING_SPOTIFY_AUDIO_QUALITY /*15*/:
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.spotifyAudioQualityLabels.size()) {
                    setting = actionItem.getValueIndex();
                    Log.d("Settings", "modifySettings: Setting Spotify audio quality to: " + this.spotifyAudioQualityLabels.get(setting));
                    prefsEditor.putInt(SPOTIFY_AUDIO_QUALITY_KEY, setting);
                    prefsEditor.apply();
                    SpotifyClient.getInstance();
                    SpotifyClient.setAudioQuality(setting);
                    break;
                }
                Log.e("Settings", "modifySettings: Spotify audio quality index of " + actionItem.getValueIndex() + " is out of range");
                int squality = this.prefs.getInt(SPOTIFY_AUDIO_QUALITY_KEY, DEFAULT_SPOTIFY_AUDIO_QUALITY_INDEX);
                actionItem.setValues(this.spotifyAudioQualityLabels);
                actionItem.setValueIndex(squality);
                actionItem.setListError(true);
                break;
            case SETTING_QOBUZ_AUDIO_QUALITY /*16*/:
                if (actionItem.getValueIndex() >= 0 && actionItem.getValueIndex() < this.qobuzAudioQualityLabels.size()) {
                    setting = actionItem.getValueIndex();
                    Log.d("Settings", "modifySettings: Setting Qobuz audio quality to: " + this.qobuzAudioQualityLabels.get(setting));
                    prefsEditor.putInt(QOBUZ_AUDIO_QUALITY_KEY, setting);
                    prefsEditor.apply();
                    QobuzClient.getInstance();
                    QobuzClient.setAudioQuality(setting);
                    break;
                }
                Log.e("Settings", "modifySettings: Qobuz audio quality index of " + actionItem.getValueIndex() + " is out of range");
                squality = this.prefs.getInt(QOBUZ_AUDIO_QUALITY_KEY, DEFAULT_QOBUZ_AUDIO_QUALITY_INDEX);
                actionItem.setValues(this.qobuzAudioQualityLabels);
                actionItem.setValueIndex(squality);
                actionItem.setListError(true);
                break;
            case SETTING_MIRROR_HDMI /*17*/:
                // The range is checked before anything is saved, so an invalid index leaves the
                // stored mirroring choice unchanged.
                if (actionItem.getValueIndex() < 0 || actionItem.getValueIndex() >= this.mirrorHdmiLabels.size()) {
                    Log.e("Settings", "modifySettings: mirrorHdmi index of " + actionItem.getValueIndex() + " is out of range");
                    int nMirrorHdmi = this.prefs.getBoolean(MIRROR_HDMI_KEY, DEFAULT_MIRROR_HDMI) ? 0 : 1;
                    actionItem.setValues(this.mirrorHdmiLabels);
                    actionItem.setValueIndex(nMirrorHdmi);
                    actionItem.setListError(true);
                    break;
                }
                setting = actionItem.getValueIndex();
                Log.d("Settings", "modifySettings: Setting mirrorHdmi to: " + this.mirrorHdmiLabels.get(setting));
                // Index 0 means mirroring is on. The value is final because the Runnable below
                // captures it.
                final boolean mirrorHdmi = setting == 0;
                prefsEditor.putBoolean(MIRROR_HDMI_KEY, mirrorHdmi);
                prefsEditor.apply();
                // The presentation update is posted to the main thread. The preference has already
                // been applied before the Runnable runs.
                MusicBoxApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoPresentationController.peekInstance(SettingsManager.this.context).updatePresentation(MediaRouter.getInstance(SettingsManager.this.context), mirrorHdmi);
                    }
                });
                break;
            case ACTION_CHANGE /*200*/:
                // The item's value list is handed to SaveArtistArtworkThread on a new thread. No
                // preference is written and the item is echoed unchanged.
                new Thread(new SaveArtistArtworkThread(actionItem.getValues())).start();
                break;
            default:
                Log.e("Settings", "modifySettings: Unrecognised setting " + actionItem.getSetting());
                break;
        }

        // The reply holds only the handled item, which may have been corrected, and uses false to
        // mark a change reply.
        ArrayList<SettingItem> settingsItemsArrayList = new ArrayList(1);
        settingsItemsArrayList.add(actionItem);
        return new SettingsResponse(false, settingsItemsArrayList);
    }

    // Returns the parsed value, or -1 when the text is not a non-negative integer
    private static int parseCacheSetting(String text) {
        // Examples: null gives -1, "30" gives 30, "0" gives 0, "-5" gives -1, and "abc" gives -1.
        // Text too large for an int also throws NumberFormatException and gives -1.
        if (text == null) {
            return -1;
        }
        try {
            int value = Integer.parseInt(text);
            return value >= 0 ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void saveOutputRate(int i) {
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        // Stored as a decimal string to match the getString and parseInt read path used elsewhere
        // in this class.
        prefsEditor.putString(OUTPUT_RATE_KEY, String.valueOf(i));
        prefsEditor.apply();
        // MainActivity receives the new rate once it is stored.
        MainActivity.setControllerOutputRate(i);
    }

    private void saveSpeakerLoad(int i) {
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.putInt(SPEAKER_LOAD_KEY, i);
        prefsEditor.apply();
        // ModuleConfig receives the load in ohms once it is stored.
        ModuleConfig.setPwrAmpLoad(i);
    }

    /**
     * Persists the minutes and then updates both the local StandbyManager timeout and the
     * controller in MainActivity. getValidIndex relies on this method to make a repaired value
     * take effect.
     */
    private void saveStandbyTimer(int i) {
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        prefsEditor.putInt(STANDBY_TIMER_MINUTES_KEY, i);
        prefsEditor.apply();
        StandbyManager.setStandbyTimeout(i);
        MainActivity.setControllerStandbyTimer(i);
    }

    /**
     * Converts STANDBY_TIMER_KEY, which stores a string index, into minutes. The result is snapped
     * to standbyTimerOptions, saved under STANDBY_TIMER_MINUTES_KEY and returned. Without the old
     * key, this returns 15 and saves nothing. A stored string that is not numeric makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int convertStandbyTimer() {
        if (!this.prefs.contains(STANDBY_TIMER_KEY)) {
            return DEFAULT_STANDBY_MINUTES;
        }
        int i;
        int setting = Integer.parseInt(this.prefs.getString(STANDBY_TIMER_KEY, "4"));
        // Trace: index 2 gives 2 minutes, which snaps to 1. Index 3 gives 5, which becomes 15
        // below. Index 4 gives 10, which snaps to 15. Index 5 gives 30, which is already valid.
        int[] timings = new int[]{0, 1, 2, 5, 10, 30};
        if (setting < 0 || setting >= timings.length) {
            // An out-of-range index such as 9 falls back to timings[4], which is 10 minutes and
            // ends up as 15.
            i = timings[4];
        } else {
            i = timings[setting];
        }
        if (i == 5) {
            i = DEFAULT_STANDBY_MINUTES;
        }
        // When i is not in the list, getValidIndex has already saved the snapped value, so the
        // save below writes it a second time.
        int testSetting = getValidIndex(SETTING_STANDBY_TIMER, i, this.standbyTimerValues, DEFAULT_STANDBY_MINUTES);
        int minutes = this.standbyTimerValues.get(testSetting).intValue();
        // The log shows 5 when i was replaced by the default, and the original i otherwise.
        Log.d("Settings", "convertStandbyTimer: " + (i != DEFAULT_STANDBY_MINUTES ? Integer.valueOf(i) : Integer.valueOf(5)) + " converted to " + minutes);
        saveStandbyTimer(minutes);
        return minutes;
    }

    /**
     * The single entry point: a change request goes to modifySettings and any other request gets a
     * full listing.
     */
    public SettingsResponse processAction(SettingsRemoteAction action) {
        if (action.isChange()) {
            return modifySettings(action);
        }
        return listSettings();
    }

    /**
     * A public static method so code outside this class can use the same layout-dependent default
     * as listSettings and modifySettings.
     */
    public static int defaultRecCacheSize() {
        if (MusicBoxApplication.isTabletLayout()) {
            return DEFAULT_TABLET_REC_CACHE_SIZE;
        }
        return MAX_REC_CACHE_SIZE;
    }

    /**
     * Applies the power amp mode through ModuleConfig on AsyncTask's background thread. When the
     * task finishes, it releases the change flag on the main thread so the next change can be
     * accepted.
     */
    private class PowerAmpTask extends AsyncTask<PwrAmpMode, Void, Void> {
        private PowerAmpTask() {
        }

        @Override
        protected Void doInBackground(PwrAmpMode... pwrAmpModes) {
            // Only the first mode passed to execute is used, and modifySettings always passes
            // exactly one.
            ModuleConfig.setPwrAmpMode(pwrAmpModes[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This is the only place the flag is cleared, so a task that never reaches
            // onPostExecute keeps blocking later power amp changes.
            SettingsManager.this.acquireChangeLock(false);
        }
    }
}
