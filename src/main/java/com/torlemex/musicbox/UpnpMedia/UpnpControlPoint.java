/*
 * Tracks the UPnP media servers and renderers that a control point stack discovers, and keeps the
 * user's chosen server, playlist server, player renderer and ext-source renderer. Two device-list
 * listeners receive add and remove callbacks. A UDN that offers the needed services gets a
 * ServerDevice or RendererDevice, whose load records the service versions, puts the device in the
 * shared servers or renderers list and resolves "LOCAL" choices to a real UDN. The listener then
 * matches the stored UDNs again, tells selection listeners of any change and, once multiple-device
 * mode is on, announces additions to device listeners. dispose drains both lists, unloads each
 * device and destroys the stack lists.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.proxies.AvTransportProxy;
import com.torlemex.musicbox.proxies.ConnectionManagerProxy;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.CredentialsProxy;
import com.torlemex.musicbox.proxies.ExtSourceProxyImpl;
import com.torlemex.musicbox.proxies.InfoProxy;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.proxies.MoodGridProxy;
import com.torlemex.musicbox.proxies.MusicEditProxy;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.proxies.ProductProxy;
import com.torlemex.musicbox.proxies.RadioProxy;
import com.torlemex.musicbox.proxies.RecordListProxy;
import com.torlemex.musicbox.proxies.RenderingControlProxy;
import com.torlemex.musicbox.proxies.RendererRemoteActionProxy;
import com.torlemex.musicbox.proxies.TimeProxy;
import com.torlemex.musicbox.proxies.VolumeProxy;
import com.torlemex.musicbox.utils.NetUtils;

import java.io.BufferedInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceList;
import org.solnonix.net.controlpoint.CpDeviceListListener;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.CpUpnpDeviceListFactory;
import org.solnonix.net.core.ControlPointStack;

// ControlPoint and holder of upnp ServerDevice & RendererDevice

/**
 * Control point used for accessing upnp devices.
 * 
 */
public class UpnpControlPoint {
  /**
   * Told of devices joining and leaving. deviceAdded runs before the device is marked ready, so a
   * getServers or getRenderers call made inside the callback does not yet include that device in
   * multiple-device mode.
   */
  public interface DeviceListener {
    public void deviceAdded(UpnpDevice d);
    public void deviceRemoved(UpnpDevice d);
  }
  /**
   * Receives the renderer that has just become selected, which may be null when the stored UDN no
   * longer matches any listed renderer.
   */
  public interface RendererSelectionListener {
    public void onRendererSelected(RendererDevice r);
  }
  /**
   * Receives the newly selected server or playlist server, which may be null after the selected
   * one is removed.
   */
  public interface ServerSelectionListener {
    public void onServerSelected(ServerDevice server);
  }
   
  private static final String LOG_TAG = "ControlPoint";

  /**
   * These domain prefixes are joined to a service name with a dot, and the result is looked up as
   * the attribute "Upnp.Service." plus that key in getServiceVersion.
   */
  private static final String UPNP_ORG_DOMAIN = "upnp.org";
  private static final String OPENHOME_DOMAIN = "av.solnonix.org";
  private static final String VENDOR_DOMAIN = "torlemex.com";

  // Upnp std services
  public static final String CONNECTION_MANAGER_SERVICE = UPNP_ORG_DOMAIN + ".ConnectionManager";
  /**
   * isRendererDevice and isServerDevice test these standard keys to decide whether a newly seen
   * UDN becomes a device object at all.
   */
  public static final String AV_TRANSPORT_SERVICE = UPNP_ORG_DOMAIN + ".AVTransport";
  public static final String RENDERING_CONTROL_SERVICE = UPNP_ORG_DOMAIN + ".RenderingControl";
  public static final String CONTENT_DIRECTORY_SERVICE = UPNP_ORG_DOMAIN + ".ContentDirectory";

  // OpenHome services
  public static final String PRODUCT_SERVICE = OPENHOME_DOMAIN + ".Product";
  /**
   * RendererDevice.load records these versions only when the Product service is present, and
   * loadServices uses them to pick that family of proxies.
   */
  public static final String PLAYLIST_SERVICE = OPENHOME_DOMAIN + ".Playlist";
  public static final String PLAYLIST_MANAGER_SERVICE = OPENHOME_DOMAIN + ".PlaylistManager";
  public static final String RADIO_SERVICE = OPENHOME_DOMAIN + ".Radio";
  public static final String VOLUME_SERVICE = OPENHOME_DOMAIN + ".Volume";
  public static final String TIME_SERVICE = OPENHOME_DOMAIN + ".Time";
  public static final String INFO_SERVICE = OPENHOME_DOMAIN + ".Info";
  public static final String CREDENTIALS_SERVICE = OPENHOME_DOMAIN + ".Credentials";

  // Vendor services
  public static final String MUSIC_EDIT_SERVICE = VENDOR_DOMAIN + ".MusicEdit";
  /**
   * Vendor keys: servers record remote action, mood grid and music edit, and renderers record the
   * rest when they have a Product service.
   */
  public static final String EXT_SOURCE_SERVICE = VENDOR_DOMAIN + ".ExtSource";
  public static final String RECORDLIST_SERVICE = VENDOR_DOMAIN + ".Recordlist";
  public static final String REMOTE_ACTION_SERVICE = VENDOR_DOMAIN + ".RemoteAction";
  public static final String MOOD_GRID_SERVICE = VENDOR_DOMAIN + ".MoodGrid";
  public static final String RENDERER_ACTION_SERVICE = VENDOR_DOMAIN + ".RendererAction";

  /**
   * Upper bound on the icon height that parseDeviceXml will pick, and the divisor loadIcon uses to
   * work out a subsample factor.
   */
  private static final int MAX_ICON_SIZE = 128;
  /**
   * Singleton slot filled by getInstance and cleared by dispose, so the next getInstance call with
   * a context and stack builds a fresh control point.
   */
  private static UpnpControlPoint instance = null;
  private Context context = null;
  private ControlPointStack controlPointStack = null;
  /**
   * Stack list of MediaServer type 1 devices. dispose sets the field to null before destroying it,
   * and both refresh methods skip a null list.
   */
  private CpDeviceListUpnpDeviceType serverList = null;
  private CpDeviceListUpnpDeviceType rendererList = null;
  /**
   * Shared list of listed servers, written by listServer and by removal and swapped out by
   * takeNewServers. Copy-on-write iteration works over a snapshot, so deviceRemoved can remove
   * entries while it loops.
   */
  private CopyOnWriteArrayList<ServerDevice> servers = new CopyOnWriteArrayList<ServerDevice>();
  private CopyOnWriteArrayList<RendererDevice> renderers = new CopyOnWriteArrayList<RendererDevice>();
  /**
   * Returned as is by getServers while multipleServers is false.
   */
  private ArrayList<ServerDevice> serverCache = new ArrayList<ServerDevice>();
  private ArrayList<RendererDevice> rendererCache = new ArrayList<RendererDevice>();
  /**
   * Device listeners. They are added, removed and notified under this object's monitor.
   */
  private ArrayList<DeviceListener> serverListeners = new ArrayList<DeviceListener>();
  private ArrayList<DeviceListener> rendererListeners = new ArrayList<DeviceListener>();
  /**
   * Either a real UDN or "LOCAL". ServerDevice.load replaces "LOCAL" with the UDN of the first
   * local server that loads.
   */
  private String serverUdn = null; // may not exist yet
  private String serverData = null; // cached friendly name

  private ServerDevice selectedServer = null; // may b null

  /**
   * Player UDN to match, or "LOCAL", which RendererDevice.load resolves to the UDN of the first
   * local renderer.
   */
  private String playerUdn = null;
  // may not exist yet
  private String playerData = null; // cached device data
  private RendererDevice selectedRenderer = null; // may b null

  /**
   * Playlist server UDN. A match also needs the server's manufacturer to pass the application's
   * own-manufacturer check.
   */
  private String playlistServerUdn = null;
  // may not exist yet
  private String playlistServerData = null; // cached friendly name
  private ServerDevice selectedPlaylistServer = null; // may b null

  /**
   * Ext-source UDN. RendererDevice.load resolves "LOCAL" under stricter board and layout
   * conditions than it uses for the player.
   */
  private String extSourceUdn = null;
  // may not exist yet
  private String extSourceData = null; // cached device data
  private RendererDevice selectedExtSourceRenderer = null; // may b null
  /**
   * Makes both listener callbacks return at once and makes every proxy getter return null.
   */
  private boolean disposed = false;

  /**
   * Once true, getServers filters the live list by readiness and every loaded server is announced.
   * The constructor flag sets it, or the first server that passes isOnLocalNetwork does.
   */
  private boolean multipleServers = false;

  private boolean multipleRenderers = false;

  /**
   * Names stored and returned for callers; nothing in this class reads them.
   */
  private ArrayList<String> rendererNames = new ArrayList<String>();

  private ArrayList<String> serverNames = new ArrayList<String>();

  /**
   * True while new servers may be created and listed. The methods that read it also synchronize on
   * it.
   */
  private Boolean serversPending;

  /**
   * Both flags start FALSE. The constructor sets each to TRUE before creating its list, so devices
   * reported through that list's listener can be created.
   */
  private Boolean renderersPending = serversPending = Boolean.FALSE;

  private CopyOnWriteArrayList<ServerSelectionListener> serverSelectionListeners = new CopyOnWriteArrayList<ServerSelectionListener>();

  private CopyOnWriteArrayList<ServerSelectionListener> playlistServerSelectionListeners = new CopyOnWriteArrayList<ServerSelectionListener>();

  private CopyOnWriteArrayList<RendererSelectionListener> playerSelectionListeners = new CopyOnWriteArrayList<RendererSelectionListener>();

  private CopyOnWriteArrayList<RendererSelectionListener> extSourceSelectionListeners = new CopyOnWriteArrayList<RendererSelectionListener>();

  /**
   * Created at field initialisation so that they already exist when the constructor hands them to
   * the list factory.
   */
  private ServerDeviceListener serverDeviceListener = new ServerDeviceListener();

  private RendererDeviceListener rendererDeviceListener = new RendererDeviceListener();

  /**
   * Order matters: each pending flag is raised before its device list is created. Otherwise
   * createServer or createRenderer would return null and the listener would drop devices reported
   * right away.
   */
  public UpnpControlPoint(Context context, ControlPointStack controlPointStack, boolean seenPlatoBefore) {
    Log.w(LOG_TAG, "Creating " + context + " stack " + controlPointStack + " seenPlatoBefore " + seenPlatoBefore);
    this.disposed = false;
    this.context = context;
    this.controlPointStack = controlPointStack;
    // Paired with WakeLockManager.destroy in dispose.
    WakeLockManager.init();
    // With this flag set, multiple-device mode starts on for both kinds of device, so every loaded
    // device is announced from the start rather than only after a device on the local network
    // appears.
    if (seenPlatoBefore) {
      this.multipleServers = true;
      this.multipleRenderers = true;
    }
    serversPending = Boolean.TRUE;
    // Requests devices of type "MediaServer", version 1, under the upnp.org domain, with
    // serverDeviceListener receiving callbacks.
    this.serverList = (CpDeviceListUpnpDeviceType)new CpUpnpDeviceListFactory(controlPointStack).createListDeviceType(UPNP_ORG_DOMAIN,
        "MediaServer", 1, this.serverDeviceListener);
    Log.w(LOG_TAG, "Server list created " + this.serverList);
    renderersPending = Boolean.TRUE;
    this.rendererList = (CpDeviceListUpnpDeviceType)new CpUpnpDeviceListFactory(controlPointStack).createListDeviceType(
        UPNP_ORG_DOMAIN, "MediaRenderer", 1, this.rendererDeviceListener);
    Log.w(LOG_TAG, "Renderer list created " + this.rendererList);
  }

  /**
   * Hands the caller the current renderer list and installs an empty one, then lowers the flag so
   * that later create and list calls refuse. A second call returns null. dispose uses it to take
   * every renderer for unloading.
   */
  private CopyOnWriteArrayList<RendererDevice> takeNewRenderers() {
    synchronized (renderersPending) {
      CopyOnWriteArrayList<RendererDevice> r;
      if (renderersPending) {
        r = this.renderers;
        this.renderers = new CopyOnWriteArrayList<RendererDevice>();
      } else {
        r = null;
      }
      renderersPending = Boolean.FALSE;
      return r;
    }
  }

  /**
   * Server counterpart of takeNewRenderers, with the same swap-and-close rule and a null result on
   * a second call.
   */
  private CopyOnWriteArrayList<ServerDevice> takeNewServers() {
    synchronized (serversPending) {
      CopyOnWriteArrayList<ServerDevice> s;
      if (serversPending) {
        s = this.servers;
        this.servers = new CopyOnWriteArrayList<ServerDevice>();
      } else {
        s = null;
      }
      serversPending = Boolean.FALSE;
      return s;
    }
  }

  /**
   * Returns null once takeNewRenderers has run, or before the constructor has set the flag. The
   * listener then logs the renderer as not added. The new renderer is listed by its load.
   */
  private RendererDevice createRenderer(String deviceUdn) {
    synchronized (renderersPending) {
      RendererDevice device;
      if (renderersPending) {
        device = new RendererDevice(deviceUdn);
      } else {
        device = null;
      }
      return device;
    }
  }

  /**
   * Same rule as createRenderer: a new ServerDevice only while serversPending is true, otherwise
   * null.
   */
  private ServerDevice createServer(String deviceUdn) {
    synchronized (serversPending) {
      ServerDevice device;
      if (serversPending) {
        device = new ServerDevice(deviceUdn);
      } else {
        device = null;
      }
      return device;
    }
  }

  /**
   * Lists a loaded renderer, so that whoever finds it can load its services. Returns false once
   * takeNewRenderers has run.
   */
  private boolean listRenderer(RendererDevice device) {
    synchronized (renderersPending) {
      if (renderersPending) {
        this.renderers.addIfAbsent(device);
      }
      return renderersPending;
    }
  }

  /**
   * addIfAbsent uses UpnpDevice.equals (type and UDN), so a server that loads again after being
   * announced once more stays in the list only once. The pending flag is returned so that load can
   * unload and back out once listing has closed.
   */
  private boolean listServer(ServerDevice device) {
    synchronized (serversPending) {
      if (serversPending) {
        this.servers.addIfAbsent(device);
      }
      return serversPending;
    }
  }

  /**
   * Matches extSourceUdn against the renderers again. When the result differs from changed (the
   * previous selection, or null when called from the add listener), it loads the new renderer's
   * services, notifies listeners and unloads the old renderer unless it is still the player.
   * Example: R is both player and ext source, and the ext source becomes S; S is loaded, listeners
   * get S, and R stays loaded because selectedRenderer equals R.
   */
  private synchronized void updateExtSourceRenderer(RendererDevice changed) {
    RendererDevice newSelected = findStoredExtSourceRenderer();
    this.selectedExtSourceRenderer = newSelected;
    if (!isSameDevice(changed, newSelected)) {
      if (this.selectedExtSourceRenderer != null) {
        this.selectedExtSourceRenderer.loadServices();
      }
      for (RendererSelectionListener l : this.extSourceSelectionListeners) {
        l.onRendererSelected(this.selectedExtSourceRenderer);
      }
      if (changed != null && !isSameDevice(changed, this.selectedRenderer)) {
        changed.unloadServices();
      }
    }

  }

  /**
   * Listeners are told first and the device is marked ready afterwards. In multiple-device mode,
   * getRenderers starts including it only after this point.
   */
  private synchronized void notifyRendererAdded(RendererDevice renderer) {
    for (DeviceListener listener : this.rendererListeners) {
      listener.deviceAdded(renderer);
    }
    renderer.markReady();
  }

  /**
   * Unlike the renderer updates, no services are loaded or unloaded here, because
   * ServerDevice.load already loads its services.
   */
  private synchronized void updatePlaylistServer(ServerDevice changed) {
    ServerDevice newSelected = findStoredPlaylistServer();
    this.selectedPlaylistServer = newSelected;
    if (!isSameDevice(changed, newSelected)) {
      for (ServerSelectionListener l : this.playlistServerSelectionListeners) {
        l.onServerSelected(this.selectedPlaylistServer);
      }
    }

  }

  private synchronized void notifyServerAdded(ServerDevice device) {
    for (DeviceListener listener : this.serverListeners) {
      listener.deviceAdded(device);
    }
    device.markReady();
  }

  /**
   * Mirror of updateExtSourceRenderer for the player. The old renderer keeps its services when it
   * is still the ext source.
   */
  private synchronized void updatePlayerRenderer(RendererDevice changed) {
    RendererDevice newSelected = findStoredPlayerRenderer();
    this.selectedRenderer = newSelected;
    if (!isSameDevice(changed, newSelected)) {
      if (this.selectedRenderer != null) {
        this.selectedRenderer.loadServices();
      }
      for (RendererSelectionListener l : this.playerSelectionListeners) {
        l.onRendererSelected(this.selectedRenderer);
      }
      if (changed != null && !isSameDevice(changed, this.selectedExtSourceRenderer)) {
        changed.unloadServices();
      }
    }

  }
  /**
   * Notifies selection listeners only when the match found differs from changed. A null-to-null
   * result notifies no one.
   */
  private synchronized void updateSelectedServer(ServerDevice changed) {
    ServerDevice newSelected = findStoredServer();
    this.selectedServer = newSelected;
    if (!isSameDevice(changed, newSelected)) {
      for (ServerSelectionListener l : this.serverSelectionListeners) {
        l.onServerSelected(this.selectedServer);
      }
    }
  }

  /**
   * Get the instance of {@code UpnpControlPoint}, creating it when context and stack are given.
   * @param context
   * @param cs
   * @param seenPlatoBefore
   */
  public static UpnpControlPoint getInstance(Context context, ControlPointStack cs, boolean seenPlatoBefore) {
    if (instance == null ) {
      if ( context != null && cs != null) {
        instance = new UpnpControlPoint(context, cs, seenPlatoBefore);        
      } else {
        Log.w(LOG_TAG,"getInstance: instance is null & supplies context and/or cs is also null.");
      }
    }
    return instance;
  }

  /**
   * Find previous Ext source, return null if not found.
   */
  private RendererDevice findStoredExtSourceRenderer() {
    RendererDevice newSelected = null;
    if (this.extSourceUdn != null) {
      for (RendererDevice r : this.renderers) {
        if (this.extSourceUdn.equals(r.getUdn()) || ("LOCAL".equals(this.extSourceUdn) && r.isLocal())) {
          newSelected = r;

          Log.v(LOG_TAG, "Selected uPnP ext source: " + newSelected.getFriendlyName());
          Log.v(LOG_TAG, "Selected uPnP ext source: " + newSelected.getUdn());
          break;
        }
      }
    }
    if (newSelected == null) {
      Log.v(LOG_TAG, "Unable to find stored ext source...");
    }
    return newSelected;
  }

  /**
   * Besides matching the UDN, requires the manufacturer to pass isOwnManufacturer. It sets
   * selectedPlaylistServer itself and calls getPlaylistManagerProxy so that the proxy exists if
   * the server reports that service. The return value of that call is not used.
   */
  private ServerDevice findStoredPlaylistServer() {
    ServerDevice newSelected = null;
    if (this.playlistServerUdn != null) {
      for (ServerDevice s : this.servers) {
        if (this.playlistServerUdn.equals(s.getUdn()) || ("LOCAL".equals(this.playlistServerUdn) && s.isLocal())) {
          if (MusicBoxApplication.isOwnManufacturer(s.getManufacturer())) {
            newSelected = s;
            this.selectedPlaylistServer = s;
            s.getPlaylistManagerProxy();
            Log.v(LOG_TAG, "Selected uPnP playlist server: " + newSelected.getFriendlyName());
            Log.v(LOG_TAG, "Selected uPnP playlist server: " + newSelected.getUdn());
            break;
          }
        }
      }
    }
    if (newSelected == null) {
      Log.v(LOG_TAG, "Unable to find stored playlist server...");
    }
    return newSelected;
  }

  /**
   * Same first-match rule as findStoredExtSourceRenderer, applied to playerUdn.
   */
  private RendererDevice findStoredPlayerRenderer() {
    RendererDevice newSelected = null;
    if (this.playerUdn != null) {
      for (RendererDevice r : this.renderers) {
        if (this.playerUdn.equals(r.getUdn()) || ("LOCAL".equals(this.playerUdn) && r.isLocal())) {
          newSelected = r;
          Log.v(LOG_TAG, "Selected uPnP player: " + newSelected.getFriendlyName());
          Log.v(LOG_TAG, "Selected uPnP player: " + newSelected.getUdn());
          break;
        }
      }
    }
    if (newSelected == null) {
      Log.v(LOG_TAG, "Unable to find stored renderer...");
    }
    return newSelected;
  }

  /**
   * Same first-match rule over servers, applied to serverUdn.
   */
  private ServerDevice findStoredServer() {
    ServerDevice newSelected = null;
    if (this.serverUdn != null) {
      for (ServerDevice s : this.servers) {
        if (this.serverUdn.equals(s.getUdn()) || ("LOCAL".equals(this.serverUdn) && s.isLocal())) {
          newSelected = s;
          Log.v(LOG_TAG, "Selected uPnP server: " + newSelected.getFriendlyName());
          Log.v(LOG_TAG, "Selected uPnP server: " + newSelected.getUdn());
          break;
        }
      }
    }
    if (newSelected == null) {
      Log.v(LOG_TAG, "Unable to find stored server...");
    }
    return newSelected;
  }

  /**
   * Reads the device attribute "Upnp.Service." plus the key. A missing or non-numeric value gives
   * 0, which every caller treats as "service absent". Example: "2" gives 2, and "v2" fails to
   * parse and gives 0.
   */
  protected static int getServiceVersion(CpDevice device, String serviceType) {
    String version = device.getAttribute("Upnp.Service." + serviceType).getValue();
    if (version != null) {
      try {
        return Integer.parseInt(version);
      } catch (Exception ignored) {
      }

    }
    return 0;

  }

  /**
   * Accepts either of two profiles: the three standard services, or Product, Time and Volume
   * together. Example: a device with ConnectionManager and AVTransport but neither
   * RenderingControl nor Product is rejected.
   */
  private boolean isRendererDevice(CpDevice device) {
    if (getServiceVersion(device, CONNECTION_MANAGER_SERVICE) > 0
        && getServiceVersion(device, AV_TRANSPORT_SERVICE) > 0
        && getServiceVersion(device, RENDERING_CONTROL_SERVICE) > 0) {
      return true;
    }
    if (getServiceVersion(device, PRODUCT_SERVICE) > 0 && getServiceVersion(device, TIME_SERVICE) > 0
        && getServiceVersion(device, VOLUME_SERVICE) > 0) {
      return true;
    }
    return false;
  }

  /**
   * A server needs both ConnectionManager and ContentDirectory with versions above zero.
   */
  private boolean isServerDevice(CpDevice device) {
    if (getServiceVersion(device, CONNECTION_MANAGER_SERVICE) > 0
        && getServiceVersion(device, CONTENT_DIRECTORY_SERVICE) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Refresh the renderer list.
   */
  public void refreshRendererList() {
    if (this.rendererList != null) {
      Log.i(LOG_TAG, "refresh renderer list");
      this.rendererList.refresh();
    }
  }

  /**
   * Refresh the server list.
   */
  public void refreshServerList() {
    if (this.serverList != null) {
      Log.i(LOG_TAG, "refresh server list");
      this.serverList.refresh();
    }
  }

  /**
   * Returns the device list as it stands after removal, using the same multiple-mode rule as
   * getRenderers.
   */
  public synchronized ArrayList<RendererDevice> removeRendererListener(DeviceListener listener) {
    this.rendererListeners.remove(listener);
    return getRenderers();    
  }
  public synchronized ArrayList<ServerDevice> removeServerListener(DeviceListener listener) {
    this.serverListeners.remove(listener);
    return getServers();
  }
  /**
   * The contains check keeps a listener from being notified twice. Copy-on-write lists let
   * notification loops run while listeners are added or removed.
   */
  public void addExtSourceSelectionListener(RendererSelectionListener l) {
    if (!this.extSourceSelectionListeners.contains(l)) {
      this.extSourceSelectionListeners.add(l);
    }
  }
  public void addPlaylistServerSelectionListener(ServerSelectionListener l) {
    if (!this.playlistServerSelectionListeners.contains(l)) {
      this.playlistServerSelectionListeners.add(l);
    }
  }
  public void addPlayerSelectionListener(RendererSelectionListener l) {
    if (!this.playerSelectionListeners.contains(l)) {
      this.playerSelectionListeners.add(l);
    }
  }
  /**
   * Add a listener for changes to the selected server.
   *
   * @param l
   */
  public void addServerSelectionListener(ServerSelectionListener l) {
    if (!this.serverSelectionListeners.contains(l)) {
      this.serverSelectionListeners.add(l);
    }
  }

  /**
   * Set the ext source device to look for.
   * @param deviceUdn
   * @param deviceData
   */
  public void setExtSource(String deviceUdn, String deviceData) {
    // A null or empty UDN keeps the previous stored UDN but still runs matching again.
    // deviceRemoved relies on this: the removed renderer is already out of the list, so the
    // selection either clears or moves to another "LOCAL" match.
    if (deviceUdn != null && !deviceUdn.isEmpty()) {
      Log.i(LOG_TAG, "Looking for ext source " + deviceUdn);
      this.extSourceUdn = deviceUdn;
      this.extSourceData = deviceData;
    }
    updateExtSourceRenderer(this.selectedExtSourceRenderer);
  }
  /**
   * The snapshot is taken before registration, so the caller can seed its view with it and then
   * follow later additions.
   */
  public synchronized ArrayList<RendererDevice> addRendererListener(DeviceListener listener) {
    ArrayList<RendererDevice> ret = getRenderers();
    if (!this.rendererListeners.contains(listener)) {
      this.rendererListeners.add(listener);
    }    
    return ret;
  }
  /**
   * Set the playlist server device to look for.
   *
   * @param deviceUdn
   */
  public void setPlaylistServer(String deviceUdn, String deviceData) {
    // Empty input keeps the stored playlist UDN and only runs matching again, as deviceRemoved
    // uses it.
    if (deviceUdn != null && !deviceUdn.isEmpty()) {
      Log.i(LOG_TAG, "Looking for playlist server " + deviceUdn);
      this.playlistServerUdn = deviceUdn;
      this.playlistServerData = deviceData;
    }
    updatePlaylistServer(this.selectedPlaylistServer);
  }  

  /**
   * Returns the servers known before the listener was registered.
   */
  public synchronized ArrayList<ServerDevice> addServerListener(DeviceListener listener) {
    ArrayList<ServerDevice> ret = getServers();
    if (!this.serverListeners.contains(listener)) {
      this.serverListeners.add(listener);
    }    
    return ret;
}  
  
  /**
   * Set the player device to look for.
   * @param deviceUdn
   * @param deviceData
   */
  public void setPlayer(String deviceUdn, String deviceData) {
    // Empty input keeps playerUdn and runs matching again, which may unload the previous
    // renderer's services.
    if (deviceUdn != null && !deviceUdn.isEmpty()) {
      Log.i(LOG_TAG, "Looking for player " + deviceUdn);
      this.playerUdn = deviceUdn;
      this.playerData = deviceData;
    }
    updatePlayerRenderer(this.selectedRenderer);
  }

  /**
   * Set the device to look for.
   *
   * @param deviceUdn
   */
  public void setServer(String deviceUdn, String deviceData) {
    // Stores the UDN and its cached data only for a non-empty UDN, then runs matching with the
    // previous selection as the value to compare against.
    if (deviceUdn != null && !deviceUdn.isEmpty()) {
      Log.i(LOG_TAG, "Looking for server " + deviceData + " (" + deviceUdn + ")");
      this.serverData = deviceData;
      this.serverUdn = deviceUdn;
    }
    updateSelectedServer(this.selectedServer);
  }

  /**
   * udn must not be null, since equals is called on it.
   */
  public boolean hasRenderer(String udn) {
    for (RendererDevice r : this.renderers) {
      if (udn.equals(r.getUdn())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Release the resources for the control point stack.
   */
  public void dispose() {
    // Steps in order: flag disposal so callbacks and proxy getters bail out, clear the singleton,
    // close the renderer list and unload each renderer, destroy the stack list after nulling the
    // field, then do the same for servers. The flag is reset to false at the end.
    Log.i(LOG_TAG, "dispose called");
    disposed = true;
    instance = null;
    WakeLockManager.destroy();
    CopyOnWriteArrayList<RendererDevice> removed = takeNewRenderers();
    if (removed != null) {
      for (RendererDevice r : removed) {
        Log.w(LOG_TAG, "Removing renderer " + r.getFriendlyName());
        r.unload();
      }
    }
    CpDeviceList copy = this.rendererList;
    if (copy != null) {
      this.rendererList = null;
      copy.destroy();
    }
    CopyOnWriteArrayList<ServerDevice> removedServers = takeNewServers();
    if (removedServers != null) {
      for (ServerDevice s : removedServers) {
        Log.w(LOG_TAG, "Removing server " + s.getFriendlyName());
        s.unload();
      }
    }
    copy = this.serverList;
    if (copy != null) {
      this.serverList = null;
      copy.destroy();
    }
    disposed = false;
  }

  /**
   * Returns the first renderer in list order whose host was found to be local, or null.
   */
  public RendererDevice getLocalRenderer() {
    for (RendererDevice device : this.renderers) {
      if (device.isLocal()) {
        Log.v(LOG_TAG, "Local renderer: " + device.getFriendlyName());
        return device;
      }
    }
    return null;
  }

  public ServerDevice getLocalServer() {
    for (ServerDevice device : this.servers) {
      if (device.isLocal()) {
        Log.v(LOG_TAG, "Local server: " + device.getFriendlyName());
        return device;
      }
    }
    return null;
  }

  /**
   * udn must not be null. Matching is exact, with no "LOCAL" handling.
   */
  public RendererDevice getRenderer(String udn) {
    for (RendererDevice r : this.renderers) {
      if (udn.equals(r.getUdn())) {
        return r;
      }
    }
    return null;
  }
  /**
   * In multiple mode a new list holds only ready renderers. Otherwise the cache list object itself
   * is returned, so callers share it.
   */
  public ArrayList<RendererDevice> getRenderers() {
    if (this.multipleRenderers) {
      ArrayList<RendererDevice> ret = new ArrayList<RendererDevice>(this.renderers.size());
      for (RendererDevice d : this.renderers) {
        if (d.isReady()) {
          ret.add(d);
        }
      }
      return ret;
    } else {
      return this.rendererCache;
    }
  }


  public RendererDevice getExtSourceRenderer() {
    // On tablet layout, unless the current selection is both local and remote-only, replaces it
    // with the first local remote-only renderer and notifies listeners. Services are not loaded or
    // unloaded here. If no such renderer exists, the current selection is kept.
    if (MusicBoxApplication.isTabletLayout()
        && (this.selectedExtSourceRenderer == null || !this.selectedExtSourceRenderer.isLocal() || !this.selectedExtSourceRenderer
            .isRemoteOnly())) {
      for (RendererDevice device : this.renderers) {
        if (device.isLocal() && device.isRemoteOnly()) {
          this.selectedExtSourceRenderer = device;
          for (RendererSelectionListener l : this.extSourceSelectionListeners) {
            l.onRendererSelected(this.selectedExtSourceRenderer);
          }
          break;
        }
      }
    }
    return this.selectedExtSourceRenderer;
  }

  public RendererDevice getPlayerRenderer() {
    // Tablet-layout override for the player, with the same rule and the same lack of service
    // loading as getExtSourceRenderer.
    if (MusicBoxApplication.isTabletLayout()
        && (this.selectedRenderer == null || !this.selectedRenderer.isLocal() || !this.selectedRenderer
            .isRemoteOnly())) {
      for (RendererDevice device : this.renderers) {
        if (device.isLocal() && device.isRemoteOnly()) {
          this.selectedRenderer = device;
          for (RendererSelectionListener l : this.playerSelectionListeners) {
            l.onRendererSelected(this.selectedRenderer);
          }
          break;
        }
      }
    }
    return this.selectedRenderer;
  }

  public ServerDevice getSelectedServer() {
    // Tablet-layout override for the server: the first local remote-only server replaces any
    // selection that is not both.
    if (MusicBoxApplication.isTabletLayout()
        && (this.selectedServer == null || !this.selectedServer.isLocal() || !this.selectedServer.isRemoteOnly())) {
      for (ServerDevice device : this.servers) {
        if (device.isLocal() && device.isRemoteOnly()) {
          this.selectedServer = device;
          for (ServerSelectionListener l : this.serverSelectionListeners) {
            l.onServerSelected(this.selectedServer);
          }
          break;
        }
      }
    }
    return this.selectedServer;
  }

  /**
   * udn must not be null. Returns a listed server whether or not it is ready.
   */
  public ServerDevice getServer(String udn) {
    for (ServerDevice r : this.servers) {
      if (udn.equals(r.getUdn())) {
        return r;
      }
    }
    return null;
  }

  /**
   * Same rule as getRenderers: ready servers in multiple mode, otherwise the cache list object
   * itself.
   */
  public ArrayList<ServerDevice> getServers() {
    if (this.multipleServers) {
      ArrayList<ServerDevice> ret = new ArrayList<ServerDevice>(this.servers.size());
      for (ServerDevice d : this.servers) {
        if (d.isReady()) {
          ret.add(d);
        }
      }
      return ret;
    } else {
      return this.serverCache;
    }
  }

  public void removeExtSourceSelectionListener(RendererSelectionListener l) {
    this.extSourceSelectionListeners.remove(l);
  }
  
  public void removePlaylistServerSelectionListener(ServerSelectionListener l) {
    this.playlistServerSelectionListeners.remove(l);
  }
  
  public void removePlayerSelectionListener(RendererSelectionListener l) {
    this.playerSelectionListeners.remove(l);
  }

  /**
   * Remove a listener for changes to the selected server.
   *
   * @param l
   */
  public void removeServerSelectionListener(ServerSelectionListener l) {
    this.serverSelectionListeners.remove(l);
  }

  public void setServerNames(ArrayList<String> names) {
    // Keeps the caller's list object, not a copy.
    this.serverNames = names;
  }

  public void setRendererNames(ArrayList<String> names) {
    this.rendererNames = names;
  }
  
  public ArrayList<String> getServerNames() {
    return this.serverNames;
  }
  public ArrayList<String> getRendererNames() {
    return this.rendererNames;
  }
  
  public boolean hasMultipleRenderers() {
    return this.multipleRenderers;
  }

  public boolean hasMultipleServers() {
    return this.multipleServers;
  }

  public String getExtSourceData() {
    return this.extSourceData;
  }
  public String getExtSourceUdn() {
    return this.extSourceUdn;
  }
  public ServerDevice getPlaylistServer() {
    return this.selectedPlaylistServer;
  }

  public String getPlaylistServerData() {
    return this.playlistServerData;
  }
  public String getPlaylistServerUdn() {
    return this.playlistServerUdn;
  }
  public String getPlayerData() {
    return this.playerData;
  }
  public String getPlayerUdn() {
    return this.playerUdn;
  }

  /**
   * Get the cached friendly name of the selected server
   *
   * @return
   */
  public String getServerData() {
    return this.serverData;
  }
  /**
   * Get the udn of the server we are looking for.
   *
   * @return
   */
  public String getServerUdn() {
    return this.serverUdn;
  }
  /**
   * Test if two {@code UpnpDevice} map to the same device.
   *
   *
   * @param d1
   * @param d2
   *
   * @return {@code true} if they do.
   */
  public boolean isSameDevice(UpnpDevice d1, UpnpDevice d2) {
    // Two nulls count as the same; one null does not. Otherwise equality is by type and UDN.
    // Example: a ServerDevice and a RendererDevice with the same UDN differ, because their types
    // are "Server" and "Renderer".
    if (d1 == null) {
      return d2 == null;
    }
    return d1.equals(d2);
  }

  /**
   * Receives MediaServer list callbacks from the stack and turns them into ServerDevice objects
   * and notifications.
   */
  private class ServerDeviceListener extends CpDeviceListListener {

    public ServerDeviceListener() {
    }

    @Override
    public void deviceAdded(CpDevice device) {
      if (disposed) {
        return;
      }
      ServerDevice s = null;
      String udn = device.getUdn();
      s = getServer(udn);
      if (s == null) {
        if (isServerDevice(device)) {
          s = createServer(udn);
        }
        if (s == null) {
          Log.w(LOG_TAG, "Server not added " + udn);
          return;
        }
      }
      if (s.load(device)) {
        // Empty selections are filled only from a device that counts, meaning multiple mode is on
        // or the server passes isOnLocalNetwork.
        if (multipleServers || s.isOnLocalNetwork()) {
          if (selectedServer == null) {
            updateSelectedServer(null);
          }
          if (selectedPlaylistServer == null) {
            updatePlaylistServer(null);
          }
        }
        // The first server on the local network in single mode announces the servers listed
        // earlier but silent, before switching modes.
        if (!multipleServers && s.isOnLocalNetwork()) {
          for (ServerDevice o : servers) {
            if (!o.equals(s)) {
              Log.v(LOG_TAG, "Previous Server device added: " + o.getFriendlyName());
              notifyServerAdded(o);
            }
          }
          multipleServers = true;
        }
        if (multipleServers) {
          Log.v(LOG_TAG, "Server device added: " + s.getFriendlyName());
          notifyServerAdded(s);
        }

      }
    }

    @Override
    public void deviceRemoved(CpDevice device) {
      for (ServerDevice r : servers) {
        if (r.matchesDevice(device)) {
          Log.i(LOG_TAG, "Server removing " + device.getUdn());
          synchronized (UpnpControlPoint.this) {
            if (!serverListeners.isEmpty()) {
              for (DeviceListener listener : serverListeners) {
                listener.deviceRemoved(r);
              }
            }
          }
          servers.remove(r);
          if (r.equals(selectedServer)) {
            Log.w(LOG_TAG, "Selected server has been removed");
            setServer("", "");
          }
          if (r.equals(selectedPlaylistServer)) {
            Log.w(LOG_TAG, "Selected playlist server has been removed");
            setPlaylistServer("", "");
          }
          r.unload();
        }
      }
    }
  }

  /**
   * Server proxies are built lazily by getters only when the matching service version is non-zero,
   * and every getter returns null after dispose.
   */
  public class ServerDevice extends UpnpDevice {
    // service proxies
    private ConnectionManagerProxy connectionManagerProxy = null;
    private ContentDirectoryProxyImpl contentDirectoryProxy = null;
    private PlaylistManagerProxy playlistManagerProxy = null;
    private MusicEditProxy musicEditProxy = null;
    private MediaRemoteActionProxy remoteActionProxy = null;
    private MoodGridProxy moodGridProxy = null;
    /**
     * Construct a new server device.
     *
     * @param proxy
     *          The udn of the device.
     */
    public ServerDevice(String proxy) {
      super(proxy,"Server");
    }
    /**
     * Add a device.
     *
     * @param device
     *
     * @return
     */
    @Override
    public synchronized boolean load(CpDevice device) {
      super.load(device);
      loadServiceVersion(device, CONNECTION_MANAGER_SERVICE);
      loadServiceVersion(device, CONTENT_DIRECTORY_SERVICE);
      loadServiceVersion(device, PLAYLIST_MANAGER_SERVICE);
      loadServiceVersion(device, MUSIC_EDIT_SERVICE);
      loadServiceVersion(device, REMOTE_ACTION_SERVICE);
      loadServiceVersion(device, MOOD_GRID_SERVICE);

      loadServices();
      if (servers == null || disposed || !listServer(this)) {
        Log.w(LOG_TAG, "load: unable to add server");
        unload();
        return false;
      }
      if ("LOCAL".equals(serverUdn) && isLocal()) {
        serverUdn = getUdn();
        serverData = getFriendlyName();
      }
      if ("LOCAL".equals(playlistServerUdn) && isLocal()) {
        playlistServerUdn = getUdn();
        playlistServerData = getFriendlyName();
      }      
      return true;
    }
    
    @Override
    public synchronized void unload() {
      Log.i(LOG_TAG, "serverProxy unload " + getUdn());
      if (this.loaded) {
        unloadServices();
        super.unload();
      }
    }    
    
    public ContentDirectoryProxyImpl getContentDirectoryProxy() {
      if (disposed) {
        return null;
      }
      if (this.contentDirectoryProxy == null) {
        if (getServiceVersion(CONTENT_DIRECTORY_SERVICE) != 0) {
          this.contentDirectoryProxy = new ContentDirectoryProxyImpl(this);
        }
      }
      return this.contentDirectoryProxy;
    }
    /**
     * For a new server, isServerDevice ensures that the first two services have versions above
     * zero, so those getters return proxies unless disposed. Any exception is logged, and
     * servicesLoaded is set either way, so a second call does not retry.
     */
    public void loadServices() {
      Log.i(LOG_TAG, "serverProxy loadServices " + getUdn());
      if (!servicesLoaded) {
        try {
          getConnectionManagerProxy().load(device);
          getContentDirectoryProxy().load(device);
          if (getPlaylistManagerProxy() != null) {
            getPlaylistManagerProxy().load(device);
          }
          if (getRemoteActionProxy() != null) {
            getRemoteActionProxy().load(device);
          }
          if (getMoodGridProxy() != null) {
            getMoodGridProxy().load(device);
          }
        } catch (Exception e) {
          Log.w(LOG_TAG,e);
        }
        servicesLoaded = true;
      }
    }
    public ConnectionManagerProxy getConnectionManagerProxy() {
      if (disposed) {
        return null;
      }
      if (this.connectionManagerProxy == null) {
        if (getConnectionManagerVersion() != 0) {
          this.connectionManagerProxy = new ConnectionManagerProxy(this);
        }
      }
      return this.connectionManagerProxy;
    }
    public MoodGridProxy getMoodGridProxy() {
      if (disposed) {
        return null;
      }
      if (this.moodGridProxy == null) {
        if (getServiceVersion(MOOD_GRID_SERVICE) != 0) {
          this.moodGridProxy = new MoodGridProxy(this);
        }
      }
      return this.moodGridProxy;
    }
    public MusicEditProxy getMusicEditProxy() {
      if (disposed) {
        return null;
      }
      if (this.musicEditProxy == null) {
        if (getServiceVersion(MUSIC_EDIT_SERVICE) != 0) {
          this.musicEditProxy = new MusicEditProxy(this);
        }
      }
      return this.musicEditProxy;
    }
    public PlaylistManagerProxy getPlaylistManagerProxy() {
      if (disposed) {
        return null;
      }
      if (this.playlistManagerProxy == null) {
        if (getServiceVersion(PLAYLIST_MANAGER_SERVICE) != 0) {
          this.playlistManagerProxy = new PlaylistManagerProxy(this);
        }
      }
      return this.playlistManagerProxy;
    }
    public MediaRemoteActionProxy getRemoteActionProxy() {
      if (disposed) {
        return null;
      }
      if (this.remoteActionProxy == null) {
        if (getServiceVersion(REMOTE_ACTION_SERVICE) != 0) {
          this.remoteActionProxy = new MediaRemoteActionProxy(this);
        }
      }
      return this.remoteActionProxy;
    }
    /**
     * Unloads whichever proxies exist but keeps them, so a later loadServices reuses the same
     * objects.
     */
    public void unloadServices() {
      if (servicesLoaded == true) {
        if (connectionManagerProxy != null) {
          connectionManagerProxy.unload();
        }
        if (contentDirectoryProxy != null) {
          contentDirectoryProxy.unload();
        }
        if (this.playlistManagerProxy != null) {
          this.playlistManagerProxy.unload();
        }
        if (this.moodGridProxy != null) {
          this.moodGridProxy.unload();
        }
        if (this.musicEditProxy != null) {
          this.musicEditProxy.unload();
        }
        if (this.remoteActionProxy != null) {
          this.remoteActionProxy.unload();
        }
        servicesLoaded = false;
      }
    }

  }

  /**
   * Receives MediaRenderer list callbacks and turns them into RendererDevice objects, selections
   * and notifications.
   */
  private class RendererDeviceListener extends CpDeviceListListener {

    public RendererDeviceListener() {
    }

    @Override
    public void deviceAdded(CpDevice device) {
      if (disposed) {
        return;
      }
      RendererDevice r = null;
      String udn = device.getUdn();
      r = getRenderer(udn);
      if (r == null) {
        if (isRendererDevice(device)) {
          r = createRenderer(udn);
        }
        if (r == null) {
          Log.w(LOG_TAG, "Renderer not added " + udn);
          return;
        }
      }
      if (r.load(device)) {
        if (multipleRenderers || r.isOnLocalNetwork()) {
          if (selectedRenderer == null) {
            updatePlayerRenderer(null);
          }
          if (selectedExtSourceRenderer == null) {
            updateExtSourceRenderer(null);
          }
        }
        if (!multipleRenderers && r.isOnLocalNetwork()) {
          for (RendererDevice o : renderers) {
            if (!o.equals(r)) {
              Log.v(LOG_TAG, "Previous Renderer device added: " + o.getFriendlyName());
              notifyRendererAdded(o);
            }
          }
          multipleRenderers = true;
        }
        if (multipleRenderers) {
          Log.v(LOG_TAG, "Renderer device added: " + r.getFriendlyName());
          notifyRendererAdded(r);
        }
      }
    }

    @Override
    public void deviceRemoved(CpDevice device) {
      for (RendererDevice r : renderers) {
        if (r.matchesDevice(device)) {
          Log.i(LOG_TAG, "Renderer removing " + device.getUdn());
          synchronized (UpnpControlPoint.this) {
            if (!rendererListeners.isEmpty()) {
              for (DeviceListener listener : rendererListeners) {
                listener.deviceRemoved(r);
              }
            }
          }
          renderers.remove(r);
          if (r.equals(selectedRenderer)) {
            Log.w(LOG_TAG, "Selected renderer has been removed");
            setPlayer("", "");
          }
          if (r.equals(selectedExtSourceRenderer)) {
            Log.w(LOG_TAG, "Selected Ext Source renderer has been removed");
            setExtSource("", "");
          }
          r.unload();
        }
      }
    }
  }

  /**
   * A renderer's service proxies are loaded only while it is selected as player or ext source,
   * through the update methods.
   */
  public class RendererDevice extends UpnpDevice {
    // service proxies
    private ConnectionManagerProxy connectionManagerProxy = null;
    private ProductProxy productProxy = null;
    private RenderingControlProxy renderingControlProxy = null;
    private AvTransportProxy avTransportProxy = null;
    private PlaylistProxy2 playlistProxy = null;
    private RecordListProxy recordlistProxy = null;
    private ExtSourceProxyImpl extSourceProxy = null;
    private RadioProxy radioProxy = null;
    private CredentialsProxy credentialsProxy = null;
    private VolumeProxy volumeProxy = null;
    private TimeProxy timeProxy = null;
    private InfoProxy infoProxy = null;
    private RendererRemoteActionProxy rendererActionProxy = null;

    public RendererDevice(String proxy) {
      super(proxy,"Renderer");
    }

    /**
     * Takes the first resource in list order that is not excluded. Above 16 bits per sample is
     * skipped when the manufacturer string contains the tested name, and above 48000 Hz is skipped
     * for a local renderer not on either listed board. Example: for a local renderer, [96000 Hz,
     * 44100 Hz] gives the 44100 Hz entry. A null list, or one where every entry is skipped, gives
     * null.
     */
    private MediaResource chooseBestResourceOf(ArrayList<MediaResource> resources) {
      MediaResource ret = null;
      if (resources != null) {
        boolean sonos = getManufacturer()!=null && getManufacturer().contains("Sonos");
        boolean local = isLocal() && !("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD));
        for (MediaResource r : resources) {
          Log.i(LOG_TAG, "res: rate " + r.getSampleRate() + " bits " + r.getBitsPerSample());
          if (sonos && r.getBitsPerSample() > 16) {
            Log.i(LOG_TAG,"skipping " + r.getUri() + " for Sonos");
          } else if (local && r.getSampleRate() > 48000) {
            Log.i(LOG_TAG,"skipping " + r.getUri() + " for Local");
          } else {
            ret = r;
            break;
          }
        }
      }
      return ret;
    }

    /**
     * Unload all services
     */
    private synchronized void unloadServices() {
      Log.i(LOG_TAG, "rendererProxy unloadServices " + getUdn());
      if (servicesLoaded) {
        Log.i(LOG_TAG, "rendererProxy unloadingServices " + getUdn());
        if (productProxy != null) {
          productProxy.unload();
        }
        if (avTransportProxy != null) {
          avTransportProxy.unload();
        }
        if (renderingControlProxy != null) {
          renderingControlProxy.unload();
        }
        if (playlistProxy != null) {
          playlistProxy.unload();
        }
        if (recordlistProxy != null) {
          recordlistProxy.release();
        }
        if (extSourceProxy != null) {
          extSourceProxy.unload();
        }
        if (radioProxy != null) {
          radioProxy.unload();
        }
        if (credentialsProxy != null) {
          credentialsProxy.unload();
        }
        if (volumeProxy != null) {
          volumeProxy.unload();
        }
        if (timeProxy != null) {
          timeProxy.unload();
        }
        if (infoProxy != null) {
          infoProxy.unload();
        }
        if (connectionManagerProxy != null) {
          connectionManagerProxy.unload();
        }
        if (rendererActionProxy != null) {
          rendererActionProxy.unload();
        }
        servicesLoaded = false;          
      }
    }
    /**
     * Add a device.
     *
     * @param device
     *
     * @return
     */
    @Override
    public synchronized boolean load(CpDevice device) {
      super.load(device);
      if (loadServiceVersion(device, PRODUCT_SERVICE) > 0) {
        loadServiceVersion(device, PLAYLIST_SERVICE);
        loadServiceVersion(device, RADIO_SERVICE);
        loadServiceVersion(device, TIME_SERVICE);
        loadServiceVersion(device, VOLUME_SERVICE);
        loadServiceVersion(device, INFO_SERVICE);
        loadServiceVersion(device, CREDENTIALS_SERVICE);
        loadServiceVersion(device, RECORDLIST_SERVICE);
        loadServiceVersion(device, EXT_SOURCE_SERVICE);
        loadServiceVersion(device, RENDERER_ACTION_SERVICE);
      }
      loadServiceVersion(device, CONNECTION_MANAGER_SERVICE);
      loadServiceVersion(device, AV_TRANSPORT_SERVICE);
      loadServiceVersion(device, RENDERING_CONTROL_SERVICE);
      if (renderers == null || disposed || !listRenderer(this)) {
        Log.w(LOG_TAG, "load: unable to add player");
        unload();
        return false;
      }
      if ("LOCAL".equals(playerUdn) && isLocal()) {
        playerUdn = getUdn();
        playerData = getFriendlyName();
      }
      // Runs before the fallback below. Once it resolves extSourceUdn, the value is no longer
      // "LOCAL" and the fallback is skipped.
      if ("LOCAL".equals(extSourceUdn) && ("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD) || MusicBoxApplication.isTabletLayout()) && isLocal()) {
        extSourceUdn = getUdn();
        extSourceData = getFriendlyName();
      }
      // fall back to a renderer on the local network
      if (!multipleRenderers && isOnLocalNetwork() && "LOCAL".equals(extSourceUdn)
          && !("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD))) {
        extSourceUdn = getUdn();
        extSourceData = getFriendlyName();
      }
      return true;
    }

    @Override
    public synchronized void unload() {
      Log.i(LOG_TAG, "rendererProxy unload " + getUdn());
      if (this.loaded) {
        unloadServices();
        super.unload();
      }
    }

    /**
     * Get the duration of the best resource from a list.
     *
     *
     * @return the value of the best resource, or -1 if there is none
     */
    public long getResourceDuration( ArrayList<MediaResource> resources) {
      // -1 means no resource survived chooseBestResourceOf.
      long ret = -1;
      MediaResource r = chooseBestResourceOf(resources);
      if (r != null) {
        ret = r.getDuration();
      }
      return ret;
    }

    /**
     * A Product renderer loads the Product family, with the optional proxies gated by version; any
     * other renderer loads the standard three. A null getter result or any other exception is
     * printed and the remaining steps are skipped, with servicesLoaded still set.
     */
    public synchronized void loadServices() {
      if (!servicesLoaded) {
        Log.i(LOG_TAG, "rendererProxy loadingServices " + getUdn());
        try {
          if (getServiceVersion(PRODUCT_SERVICE) > 0) {
            getProductProxy().load(device);
            getPlaylistProxy().load(device);
            getTimeProxy().load(device);
            getVolumeProxy().load(device);
            getInfoProxy().load(device);
            if (getServiceVersion(RADIO_SERVICE) > 0) {
              getRadioProxy().load(device);
            }
            if (getServiceVersion(CREDENTIALS_SERVICE) > 0) {
              getCredentialsProxy().load(device);
            }
            if (getServiceVersion(EXT_SOURCE_SERVICE) > 0) {
              getExtSourceProxy().load(device);
            }
            if (getServiceVersion(RECORDLIST_SERVICE) > 0) {
              getRecordlistProxy().load(device);
            }
            if (getServiceVersion(RENDERER_ACTION_SERVICE) > 0) {
              getRendererActionProxy().load(device);
            }
          } else {
            getConnectionManagerProxy().load(device);
            getAVTransportProxy().load(device);
            getRenderingControlProxy().load(device);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        servicesLoaded = true;
      }
    }

    /**
     * Return true is the best resource is lossless
     *
     *
     * @return true if lossless, false if lossy or if there is no suitable resource
     */
    public boolean isBestResourceLossless(ArrayList<MediaResource> resources) {
      // Uses isOriginal on the chosen resource; false also covers the case where no resource is
      // chosen.
      boolean ret = false;
      MediaResource r = chooseBestResourceOf(resources);
      if (r != null) {
        ret = r.isOriginal();
      }
      return ret;
    }

    /**
     * Each getter below follows one pattern: null after dispose, otherwise a proxy created once
     * and cached when the service version is non-zero, and null when that service is absent.
     */
    public AvTransportProxy getAVTransportProxy() {
      if (disposed) {
        return null;
      }
      if (this.avTransportProxy == null) {
        if (getAVTransportVersion() != 0) {
          this.avTransportProxy = new AvTransportProxy(this);
        }
      }
      return this.avTransportProxy;
    }

    public ConnectionManagerProxy getConnectionManagerProxy() {
      if (disposed) {
        return null;
      }
      if (this.connectionManagerProxy == null) {
        if (getConnectionManagerVersion() != 0) {
          this.connectionManagerProxy = new ConnectionManagerProxy(this);
        }
      }
      return this.connectionManagerProxy;
    }

    public CredentialsProxy getCredentialsProxy() {
      if (disposed) {
        return null;
      }
      if (this.credentialsProxy == null) {
        if (getCredentialsVersion() != 0) {
          this.credentialsProxy = new CredentialsProxy(this);
        }
      }
      return this.credentialsProxy;
    }

    public ExtSourceProxyImpl getExtSourceProxy() {
      if (disposed) {
        return null;
      }
      if (this.extSourceProxy == null) {
        if (getExtSourceVersion() != 0) {
          this.extSourceProxy = new ExtSourceProxyImpl(this);
        }
      }
      return this.extSourceProxy;
    }

    public InfoProxy getInfoProxy() {
      if (disposed) {
        return null;
      }
      if (this.infoProxy == null) {
        if (getInfoVersion() != 0) {
          this.infoProxy = new InfoProxy(this);
        }
      }
      return this.infoProxy;
    }

    public PlaylistProxy2 getPlaylistProxy() {
      if (disposed) {
        return null;
      }
      if (this.playlistProxy == null) {
        if (getPlaylistVersion() != 0) {
          this.playlistProxy = new PlaylistProxy2(this);
        }
      }
      return this.playlistProxy;
    }

    public ProductProxy getProductProxy() {
      if (disposed) {
        return null;
      }
      if (this.productProxy == null) {
        if (getProductVersion() != 0) {
          this.productProxy = new ProductProxy(this);
        }
      }
      return this.productProxy;
    }

    public RadioProxy getRadioProxy() {
      if (disposed) {
        return null;
      }
      if (this.radioProxy == null) {
        if (getRadioVersion() != 0) {
          // The radio proxy is also given whether the manufacturer passes isOwnManufacturer.
          this.radioProxy = new RadioProxy(this, MusicBoxApplication.isOwnManufacturer(getManufacturer()));
        }
      }
      return this.radioProxy;
    }

    public RecordListProxy getRecordlistProxy() {
      if (disposed) {
        return null;
      }
      if (this.recordlistProxy == null) {
        if (getRecordlistVersion() != 0) {
          this.recordlistProxy = new RecordListProxy(this);
        }
      }
      return this.recordlistProxy;
    }

    public RendererRemoteActionProxy getRendererActionProxy() {
      if (disposed) {
        return null;
      }
      if (this.rendererActionProxy == null) {
        if (getRendererActionVersion() != 0) {
          this.rendererActionProxy = new RendererRemoteActionProxy(this);
        }
      }
      return this.rendererActionProxy;
    }

    public RenderingControlProxy getRenderingControlProxy() {
      if (disposed) {
        return null;
      }
      if (this.renderingControlProxy == null) {
        if (getRenderingControlVersion() != 0) {
          this.renderingControlProxy = new RenderingControlProxy(this);
        }
      }
      return this.renderingControlProxy;
    }

    public TimeProxy getTimeProxy() {
      if (disposed) {
        return null;
      }
      if (this.timeProxy == null) {
        if (getTimeVersion() != 0) {
          this.timeProxy = new TimeProxy(this);
        }
      }
      return this.timeProxy;
    }

    public VolumeProxy getVolumeProxy() {
      if (disposed) {
        return null;
      }
      if (this.volumeProxy == null) {
        if (getVolumeVersion() != 0) {
          this.volumeProxy = new VolumeProxy(this);
        }
      }
      return this.volumeProxy;
    }

    /**
     * Only the first DIDL object's resources are considered. Unparseable XML, no objects or no
     * resources all give null.
     */
    public String getBestResourceUrl(String metaDataXml) {
      String ret = null;

      ArrayList<DidlObject> objects = DidlObject.parseDidl(metaDataXml);
      if (objects != null && !objects.isEmpty() && objects.get(0) != null) {
        ArrayList<MediaResource> resources = objects.get(0).getResources();
        if (resources != null) {
          ret = getBestResourceUrl(resources);
        }
      }
      return ret;
    }
    public String getBestResourceUrl(ArrayList<MediaResource> resources) {
      String ret = null;
      MediaResource r = chooseBestResourceOf(resources);
      if (r != null) {
        ret = r.getUri();
      }
      return ret;
    }
  }

  /**
   * Base for both device kinds: identity, description fields, the held CpDevice reference and the
   * recorded service versions. Equality is by type and UDN.
   */
  public class UpnpDevice {
    private String deviceType = null;
    private String baseUrl = null;
    private String udn = null;
    private String friendlyName = null;
    private String iconUrl = null;
    private Bitmap icon = null;
    private String manufacturer = null;
    private String modelName = null;
    protected CpDevice device = null;
    /**
     * Set in load from whether the Location host is this machine.
     */
    protected Boolean local = Boolean.FALSE;
    protected boolean servicesLoaded = false;
    /**
     * loaded tracks whether a CpDevice reference is held. ready is set once by markReady and never
     * reset in this class.
     */
    protected boolean loaded = false;
    protected boolean ready = false;
    /**
     * Holds only versions above zero, so a missing key means the service is absent.
     */
    protected HashMap<String, Integer> serviceVersions = new HashMap<String, Integer>();

    public UpnpDevice(String udn, String type) {
      super();
      this.udn = udn;
      // The friendly name stays "Unknown" until load finds a Location attribute.
      this.deviceType  = type;
      this.friendlyName = "Unknown";
    }
    private void parseDeviceXml() {
      String xml = this.device.getAttribute("Upnp.DeviceXml").getValue();
      if (xml != null) {
        DeviceDescription description = new DeviceDescription(xml);
        DeviceDescription.DeviceIcon bestIcon = null;
        URI bestUri = null;
        for (DeviceDescription.DeviceIcon icon : description.getIcons()) {
          if (icon.height <= MAX_ICON_SIZE && (bestIcon == null || icon.height > bestIcon.height) && icon.url != null) {
            URI uri = null;
            try {
              uri = new URI(icon.url);
            } catch (Exception ignore) {
            }
            if (uri != null) {
              bestIcon = icon;
              bestUri = uri;
            }
          }
        }
        if (bestUri != null) {
          if (bestUri.isAbsolute()) {
            this.setIconUrl(bestIcon.url);
          } else if (this.getBaseUrl() != null) {
            if (bestIcon.url.startsWith("/")) {
              this.setIconUrl(this.getBaseUrl() + bestIcon.url);
            } else {
              this.setIconUrl(this.getBaseUrl() + "/" + bestIcon.url);
            }
          }
          loadIcon(bestIcon);
        }
        this.setManufacturer(description.getManufacturer());
        this.setModelName(description.getModelName());
      }
    }

    /**
     * Connect timeout 3 s, read timeout 5 s. Any failure is logged and gives null, and the stream
     * is closed in finally.
     */
    private Bitmap fetchBitmap(String url, BitmapFactory.Options opts) {
      Bitmap ret = null;
      BufferedInputStream in = null;
      try {
        URL _url = new URL(url);
        URLConnection connection = _url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        in = new BufferedInputStream(connection.getInputStream());
        ret = BitmapFactory.decodeStream(in, null, opts);
      } catch (Exception ignore) {
        Log.e(LOG_TAG,"URL was " + url);
        Log.e(LOG_TAG,"Error: " + ignore.getMessage());
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (Exception e) {
          }
        }
      }
      return ret;
    }
    /**
     * Reads the map filled by loadServiceVersion, unlike the static overload, which reads the
     * device attributes directly.
     */
    protected int getServiceVersion(String serviceType) {
      Integer version = serviceVersions.get(serviceType);
      if (version == null) {
        return 0;
      } else {
        return version.intValue();
      }
    }
    public int getTimeVersion() {
      return getServiceVersion(TIME_SERVICE);
    }

    public int getVolumeVersion() {
      return getServiceVersion(VOLUME_SERVICE);
    }
    /**
     * Return true if the manufacturer is our own and the model name is a product name.
     *
     * @return
     */
    public boolean isOnLocalNetwork() {
      return MusicBoxApplication.isOwnManufacturer(getManufacturer()) && MusicBoxApplication.isProductName(getModelName());
    }

    /**
     * True for a media server whose ContentDirectory names search capabilities.
     */
    public boolean supportsSearch() {
      String capabilities = this instanceof ServerDevice
          ? ((ServerDevice) this).getContentDirectoryProxy().getSearchCapabilities() : null;
      return capabilities != null && !capabilities.isEmpty();
    }

    public boolean isRemoteOnly() {
      return MusicBoxApplication.isOwnManufacturer(getManufacturer()) && MusicBoxApplication.isProductOrAppName(getModelName()) && !MusicBoxApplication.isProductName(getModelName());
    }
    
    public boolean load(CpDevice d) {
      Log.i(LOG_TAG, deviceType + " added " + this.udn);
      if (this.loaded) {
        Log.w(LOG_TAG, "Already loaded " + deviceType + " " + this.udn);
      }
      d.addRef();
      if (this.loaded && this.device != null) {
        this.device.removeRef();
      }
      this.device = d;
      this.loaded = true;
      String url = d.getAttribute("Upnp.Location").getValue();
      if (url != null) {
        try {
          Uri uri = Uri.parse(url);
          this.baseUrl = uri.getScheme() + "://" + uri.getAuthority();
        } catch (Exception e) {
          Log.w("TAG",e);
        }
        Log.i(LOG_TAG, "  at " + baseUrl);
        String[] parts = this.baseUrl.split(":");
        if (parts.length > 1 && parts[1].startsWith("//")) {
          this.local = NetUtils.isLocalHost(parts[1].substring(2));
        }
        this.friendlyName = d.getAttribute("Upnp.FriendlyName").getValue();
        if (local) {
          this.friendlyName = this.friendlyName + " (Local)";
        }
        Log.i(LOG_TAG, "  named " + this.friendlyName);
      }
      // reads icon, manufacturer and model name
      parseDeviceXml();
      return true;
    }

    /**
     * Returns the raw version, including 0, so that callers can branch on it, but stores only
     * positive values.
     */
    protected int loadServiceVersion(CpDevice device, String serviceType) {
      int ver = UpnpControlPoint.getServiceVersion(device, serviceType);
      if (ver > 0) {
        serviceVersions.put(serviceType, ver);
      }
      if (RENDERER_ACTION_SERVICE.equals(serviceType)) {
        Log.w(LOG_TAG,"loadServiceVersion: SERVICE_RENDERERACTION " + ver);
      }
      return ver;
    }
    /**
     * The subsample factor is the larger side divided by 128 with integer division. Since
     * parseDeviceXml passes heights of at most 128, only width can trigger it. Example: width 512
     * and height 100 give 512 / 128 = 4.
     */
    public void loadIcon(DeviceDescription.DeviceIcon deviceIcon) {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      if (deviceIcon.height > MAX_ICON_SIZE || deviceIcon.width > MAX_ICON_SIZE) {
        if (deviceIcon.height > deviceIcon.width) {
          opts.inSampleSize = deviceIcon.height / MAX_ICON_SIZE;
          Log.i(LOG_TAG, "subsample height "
              + deviceIcon.height);
        } else {
          opts.inSampleSize = deviceIcon.width / MAX_ICON_SIZE;
          Log.i(LOG_TAG, "subsample width "
              + deviceIcon.width);
        }
      } else {
        opts.inSampleSize = 1;
      }

      this.icon = fetchBitmap(this.iconUrl, opts);
    }
    /**
     * Releases the held CpDevice reference and clears it. The service proxies are handled by the
     * subclass overrides before this runs.
     */
    public void unload() {
      if (this.loaded) {
        if (this.device != null) {
          this.device.removeRef();
          this.device = null;
        }
        this.loaded = false;
      }
    }

    public synchronized void dispose() {
      Log.i(LOG_TAG, "DeviceProxy: dispose");
    }

    public int getAVTransportVersion() {
      return getServiceVersion(AV_TRANSPORT_SERVICE);
    }

    public int getConnectionManagerVersion() {
      return getServiceVersion(CONNECTION_MANAGER_SERVICE);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof UpnpDevice)) {
        return false;
      }
      final UpnpDevice other = (UpnpDevice) obj;
      if (this.deviceType != null
          && this.deviceType.equals(other.getType())
          && getUdn() != null
          && getUdn().equals(other.getUdn())) {
        Log.i(LOG_TAG, this + " equals " + other);
        Log.i(LOG_TAG, deviceType + " " + getFriendlyName());
        return true;
      } else {
        return false;
      }
    }
    public int getContentDirectoryVersion() {
      return getServiceVersion(CONTENT_DIRECTORY_SERVICE);
    }
    public int getCredentialsVersion() {
      return getServiceVersion(CREDENTIALS_SERVICE);
    }
    public int getExtSourceVersion() {
      return getServiceVersion(EXT_SOURCE_SERVICE);
    }
    public int getInfoVersion() {
      return getServiceVersion(INFO_SERVICE);
    }
    public int getMoodGridVersion() {
      return getServiceVersion(MOOD_GRID_SERVICE);
    }
    public int getMusicEditVersion() {
      return getServiceVersion(MUSIC_EDIT_SERVICE);
    }

    public int getPlaylistManagerVersion() {
      return getServiceVersion(PLAYLIST_MANAGER_SERVICE);
    }
    public int getPlaylistVersion() {
      return getServiceVersion(PLAYLIST_SERVICE);
    }
    public int getProductVersion() {
      return getServiceVersion(PRODUCT_SERVICE);
    }

    public int getRadioVersion() {
      return getServiceVersion(RADIO_SERVICE);
    }

    public int getRecordlistVersion() {
      return getServiceVersion(RECORDLIST_SERVICE);
    }

    public int getRemoteActionVersion() {
      return getServiceVersion(REMOTE_ACTION_SERVICE);
    }
    public int getRendererActionVersion() {
      return getServiceVersion(RENDERER_ACTION_SERVICE);
    }
    public int getRenderingControlVersion() {
      return getServiceVersion(RENDERING_CONTROL_SERVICE);
    }

    public String getUdn() {
      return this.udn;
    }
    public boolean isReady() {
      return ready;
    }
    public boolean isLocal() {
      return local;
    }

    /**
     * Compares the UDN reported by the stack device with this device's UDN. A null device never
     * matches.
     */
    public boolean matchesDevice(CpDevice device) {
      return device != null && device.getUdn().equals(getUdn());
    }
    /**
     * Called by the notify methods after device listeners have run. The flag is what makes
     * getServers and getRenderers include the device in multiple mode.
     */
    public void markReady() {
      this.ready = true;
    }
    public void setIconUrl(String url) {
      this.iconUrl = url;
    }

    public void setManufacturer(String manufacturer) {
      this.manufacturer = manufacturer;
    }

    public void setModelName(String modelName) {
      this.modelName = modelName;
    }
    public String getBaseUrl() {
      return baseUrl;
    }
    public CpDevice getDevice() {
      return device;
    }
    public String getType() {
      return this.deviceType;
    }
    public Bitmap getIcon() {
      return this.icon;
    }
    public String getIconUrl() {
      return this.iconUrl;
    }    
    public String getManufacturer() {
      return this.manufacturer;
    }
    public String getModelName() {
      return this.modelName;
    }
    public String getFriendlyName() {
      return this.friendlyName;
    }
  }
}
