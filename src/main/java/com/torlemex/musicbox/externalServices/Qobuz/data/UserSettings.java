/*
 * Holds a block of player and interface preferences as Gson reads it from JSON, from grid layout
 * and sidebar choices to playback options such as volume, crossfade, gapless, loop and shuffle.
 * Two members are nested objects parsed by other types: browser through BrowserInfo and last_state
 * through PlaybackEvent. Every scalar uses a wrapper type, so null marks a key that was absent or
 * JSON null rather than false or 0. The getters and setters only copy references, with no checks
 * on ranges or combinations.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserSettings {
    /**
     * When Gson writes an instance out under its default settings, fields left null are omitted
     * from the JSON, so unset settings produce no key at all rather than a null.
     */
    @Expose
    @SerializedName("filter_columns_visible")
    private Boolean filterColumnsVisible;

    /**
     * gridColumns and excludedGenreIds stay null, not empty, when their keys are absent or JSON
     * null, so callers must check before iterating.
     */
    @Expose
    @SerializedName("grid_columns")
    private List<String> gridColumns = null;

    @Expose
    @SerializedName("grid_sort_column")
    private String gridSortColumn;

    @Expose
    @SerializedName("grid_sort_direction")
    private Boolean gridSortDirection;

    @Expose
    @SerializedName("grid_view_mode")
    private String gridViewMode;

    @Expose
    @SerializedName("now_playing")
    private String nowPlaying;

    @Expose
    @SerializedName("offline_library_cache_visible")
    private Boolean offlineLibraryCacheVisible;

    @Expose
    @SerializedName("offline_library_unsupported_format_visible")
    private Boolean offlineLibraryUnsupportedFormatVisible;

    @Expose
    @SerializedName("playlists_sort")
    private String playlistsSort;

    @Expose
    @SerializedName("sidebar")
    private String sidebar;

    /**
     * sidebarWidth and the other Integer settings accept only whole JSON numbers. A value of 240
     * fills the field, while 240.5 or a value over 2147483647 makes Gson fail the whole parse.
     */
    @Expose
    @SerializedName("sidebar_width")
    private Integer sidebarWidth;

    @Expose
    @SerializedName("html5_audio_forced")
    private Boolean html5AudioForced;

    /**
     * Each element is boxed to Integer, so a JSON array [2, 5] becomes a List holding 2 and 5. A
     * null entry inside the array stays a null element.
     */
    @Expose
    @SerializedName("excluded_genre_ids")
    private List<Integer> excludedGenreIds = null;

    @Expose
    @SerializedName("browser")
    private BrowserInfo browser;

    /**
     * Filled by PlaybackEvent's own mapping; it is null when last_state is missing.
     */
    @Expose
    @SerializedName("last_state")
    private PlaybackEvent lastState;

    @Expose
    @SerializedName("init_playback_restore")
    private Boolean initPlaybackRestore;

    @Expose
    @SerializedName("player_audio_format")
    private Integer playerAudioFormat;

    /**
     * playerCrossfade and playerCrossfadeDuration are separate keys. Nothing here ties the
     * duration to the flag, so a duration may be present while crossfade is false or null.
     */
    @Expose
    @SerializedName("player_crossfade")
    private Boolean playerCrossfade;

    @Expose
    @SerializedName("player_crossfade_duration")
    private Integer playerCrossfadeDuration;

    @Expose
    @SerializedName("player_fullscreen")
    private Boolean playerFullscreen;

    @Expose
    @SerializedName("player_gapless")
    private Boolean playerGapless;

    @Expose
    @SerializedName("player_loop")
    private Integer playerLoop;

    @Expose
    @SerializedName("player_mute")
    private Boolean playerMute;

    @Expose
    @SerializedName("player_offline_format")
    private Integer playerOfflineFormat;

    @Expose
    @SerializedName("player_shuffle")
    private Boolean playerShuffle;

    @Expose
    @SerializedName("player_type")
    private String playerType;

    /**
     * playerVolume and the other player numbers carry no range check, so any int the JSON holds,
     * negative or large, is stored as is.
     */
    @Expose
    @SerializedName("player_volume")
    private Integer playerVolume;

    @Expose
    @SerializedName("featured_menu")
    private String featuredMenu;

    @Expose
    @SerializedName("facebook_auto_login")
    private Boolean facebookAutoLogin;

    public String getPlaylistsSort() {
        return playlistsSort;
    }

    public String getSidebar() {
        return sidebar;
    }

    public Integer getSidebarWidth() {
        return sidebarWidth;
    }

    /**
     * The setters store the given reference directly. A BrowserInfo or list passed in stays shared
     * with the caller, so later changes on either side show in both.
     */
    public void setBrowser(BrowserInfo browser) {
        this.browser = browser;
    }

    public void setExcludedGenreIds(List<Integer> excludedGenreIds) {
        this.excludedGenreIds = excludedGenreIds;
    }

    public void setFacebookAutoLogin(Boolean facebookAutoLogin) {
        this.facebookAutoLogin = facebookAutoLogin;
    }

    public void setFeaturedMenu(String featuredMenu) {
        this.featuredMenu = featuredMenu;
    }

    public void setFilterColumnsVisible(Boolean filterColumnsVisible) {
        this.filterColumnsVisible = filterColumnsVisible;
    }

    public void setGridColumns(List<String> gridColumns) {
        this.gridColumns = gridColumns;
    }

    public void setGridSortColumn(String gridSortColumn) {
        this.gridSortColumn = gridSortColumn;
    }

    public void setGridSortDirection(Boolean gridSortDirection) {
        this.gridSortDirection = gridSortDirection;
    }

    public void setGridViewMode(String gridViewMode) {
        this.gridViewMode = gridViewMode;
    }

    public void setHtml5AudioForced(Boolean html5AudioForced) {
        this.html5AudioForced = html5AudioForced;
    }

    public void setInitPlaybackRestore(Boolean initPlaybackRestore) {
        this.initPlaybackRestore = initPlaybackRestore;
    }

    public void setLastState(PlaybackEvent lastState) {
        this.lastState = lastState;
    }

    public void setNowPlaying(String nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public void setOfflineLibraryCacheVisible(Boolean offlineLibraryCacheVisible) {
        this.offlineLibraryCacheVisible = offlineLibraryCacheVisible;
    }

    public void setOfflineLibraryUnsupportedFormatVisible(Boolean offlineLibraryUnsupportedFormatVisible) {
        this.offlineLibraryUnsupportedFormatVisible = offlineLibraryUnsupportedFormatVisible;
    }

    public void setPlayerAudioFormat(Integer playerAudioFormat) {
        this.playerAudioFormat = playerAudioFormat;
    }

    public void setPlayerCrossfade(Boolean playerCrossfade) {
        this.playerCrossfade = playerCrossfade;
    }

    public void setPlayerCrossfadeDuration(Integer playerCrossfadeDuration) {
        this.playerCrossfadeDuration = playerCrossfadeDuration;
    }

    public void setPlayerFullscreen(Boolean playerFullscreen) {
        this.playerFullscreen = playerFullscreen;
    }

    public void setPlayerGapless(Boolean playerGapless) {
        this.playerGapless = playerGapless;
    }

    public void setPlayerLoop(Integer playerLoop) {
        this.playerLoop = playerLoop;
    }

    public void setPlayerMute(Boolean playerMute) {
        this.playerMute = playerMute;
    }

    public void setPlayerOfflineFormat(Integer playerOfflineFormat) {
        this.playerOfflineFormat = playerOfflineFormat;
    }

    public BrowserInfo getBrowser() {
        return browser;
    }

    public void setPlayerShuffle(Boolean playerShuffle) {
        this.playerShuffle = playerShuffle;
    }

    public List<Integer> getExcludedGenreIds() {
        return excludedGenreIds;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    /**
     * Returns null when facebook_auto_login was absent, and unboxing that null into a boolean
     * throws NullPointerException, so compare it with Boolean.TRUE.equals instead.
     */
    public Boolean getFacebookAutoLogin() {
        return facebookAutoLogin;
    }

    public void setPlayerVolume(Integer playerVolume) {
        this.playerVolume = playerVolume;
    }

    public String getFeaturedMenu() {
        return featuredMenu;
    }

    public void setPlaylistsSort(String playlistsSort) {
        this.playlistsSort = playlistsSort;
    }

    public Boolean getFilterColumnsVisible() {
        return filterColumnsVisible;
    }

    public void setSidebar(String sidebar) {
        this.sidebar = sidebar;
    }

    public List<String> getGridColumns() {
        return gridColumns;
    }

    public void setSidebarWidth(Integer sidebarWidth) {
        this.sidebarWidth = sidebarWidth;
    }

    public String getGridSortColumn() {
        return gridSortColumn;
    }

    public Boolean getGridSortDirection() {
        return gridSortDirection;
    }

    public String getGridViewMode() {
        return gridViewMode;
    }

    public Boolean getHtml5AudioForced() {
        return html5AudioForced;
    }

    public Boolean getInitPlaybackRestore() {
        return initPlaybackRestore;
    }

    /**
     * Hands back the stored PlaybackEvent itself, so changes made through the returned object
     * alter the state held by this settings object.
     */
    public PlaybackEvent getLastState() {
        return lastState;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }


    public Boolean getOfflineLibraryCacheVisible() {
        return offlineLibraryCacheVisible;
    }

    public Boolean getOfflineLibraryUnsupportedFormatVisible() {
        return offlineLibraryUnsupportedFormatVisible;
    }

    public Integer getPlayerAudioFormat() {
        return playerAudioFormat;
    }

    public Boolean getPlayerCrossfade() {
        return playerCrossfade;
    }

    public Integer getPlayerCrossfadeDuration() {
        return playerCrossfadeDuration;
    }

    public Boolean getPlayerFullscreen() {
        return playerFullscreen;
    }

    public Boolean getPlayerGapless() {
        return playerGapless;
    }

    public Integer getPlayerLoop() {
        return playerLoop;
    }

    public Boolean getPlayerMute() {
        return playerMute;
    }

    public Integer getPlayerOfflineFormat() {
        return playerOfflineFormat;
    }

    public Boolean getPlayerShuffle() {
        return playerShuffle;
    }

    public String getPlayerType() {
        return playerType;
    }

    /**
     * Returns null, not 0, when player_volume was absent; unboxing it to an int then throws
     * NullPointerException.
     */
    public Integer getPlayerVolume() {
        return playerVolume;
    }
}
