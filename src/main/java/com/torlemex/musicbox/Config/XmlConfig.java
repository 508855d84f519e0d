package com.torlemex.musicbox.Config;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

/**
 * The xml config class
 *
 */

public class XmlConfig {
  private static final String TAG = "XMLConfig";
  //number of channels
  private static int channelCount = 9;

  private static XmlConfig instance = null;
  private ConfigListener listener;

  /**
   *
   * only one instance allowed
   *
   * @return  the instance
   */
  public static XmlConfig getInstance() {
    if (instance == null) {
      instance = new XmlConfig();
    }
    return instance;
  }

  public interface ConfigListener {
    void onConfigChanged(XmlConfig config);
  }

  //selected channel index
  private int selectedIndex = 0;

  //number of enabled channels
  private int enabledCount = 0;

  //master setting
  private MasterConfig settings;

  //input channels
  public ArrayList<InputConfig> channels = new ArrayList<>();

  /**
   * config constructor
   */
  private XmlConfig() {
    //create global settings
    settings = new MasterConfig();

    //create channel settings
    if (Build.BOARD.equals("NUCLEUS"))
      channelCount = 2;

    // channelCount is static: 9 by default, 2 on a NUCLEUS board. It is set before the list is
    // filled, so channels.size() equals channelCount afterwards.
    for (int i = 0; i < channelCount; i++) {
      InputConfig newInputConfig = new InputConfig(i);
      channels.add(newInputConfig);
    }
  }

  /**
   * Get channel parameters
   */
  public InputConfig getChannel(int idx) {
    // Out-of-range indexes return null instead of throwing.
    if ((idx >= 0) && (idx < channels.size()))
      return channels.get(idx);
    else
      return null;
  }

  /**
   * find source by name
   */
  public InputConfig findChannel(String name) {
    // name must not be null; the first channel with a matching name wins.
    for (InputConfig channel: channels)
      if (name.equals(channel.getName()))
        return channel;
    return null;
  }

  // load settings from preferences
  public void loadPreferences(SharedPreferences prefs) {
    if (settings != null)
      settings.loadFromPreferences(prefs);
    // enabledCount is recounted from scratch: one for each channel whose restore reports true.
    enabledCount = 0;
    for (InputConfig channel: channels) {
      if (channel.restoreFromPreferences(prefs))
        enabledCount++;
    }
  }

  /**
   * logs current settings
   */
  public void dumpConfig() {
    Log.v(TAG, "::Config file dump::");
    if (settings != null) {
      settings.logSettings();
    }

    for (InputConfig channel: channels) {
      if (channel != null)
        channel.logConfig();
    }

    Log.v(TAG, "End of Config file dump");
  }

  /**
   * initialize all to default
   */
  public void resetConfig() {
    Log.v(TAG, "Re-Init XML config");
    if (settings == null)
      settings = new MasterConfig();

    settings.resetDefaults();
    //restore parameters
    for (InputConfig channel: channels) {
      channel.reset();
    }
  }

  /**
   * Writes setting to prefs file.
   */
  public void applyPreferences(SharedPreferences prefs) {
    // Save global settings first
    if (settings != null)
      settings.savePreferences(prefs);

    int idx = 0;
    //save config of used channels only
    for (InputConfig channel: channels) {
      // Saves channels 0 through enabledCount - 1. With enabledCount 3, indexes 0 to 2 are
      // written, which is three channels.
      if (idx >= enabledCount)
        break;
      channel.saveToPreferences(prefs);
      idx++;
    }

    // Listeners are told only after everything is written.
    if (null != listener)
      listener.onConfigChanged(this);
  }

  /**
   * show or hide a channel
   */
  public void setChannelEnabled(int index, boolean enable) {
    // Indexes outside 0..channelCount-1 are ignored.
    if ((index >= 0) && (index < channelCount)) {
      channels.get(index).setVisible(enable);
    }
  }

  /**
   * set index of selected channel
   */
  public void selectChannel(int index) {
    //selected channel is enabled
    selectedIndex = index;
    // Index 2 gives enabledCount 3, which applyPreferences then uses as its save bound.
    enabledCount = index + 1;
  }

  /**
   * Gets the global settings structure.
   */
  public MasterConfig getSettings() {
    return settings;
  }

  /**
   * Get num of enabled channels
   */
  public int getEnabledCount() {
    return enabledCount;
  }

  /**
   * Get index of selected channel
   */
  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setListener(ConfigListener listener) {
    this.listener = listener;
  }

}
