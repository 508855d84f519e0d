/*
 * Tracks USB devices and volumes on an Android host and bridges attached CD drives to a separate
 * ripper service. Volume paths are read through StorageManager by reflection, and USB devices are
 * classified only by their first interface as audio, CD drive or mass storage. A single shared
 * instance from getInstance is built from the application context. Without USB host support the
 * managers stay null and most methods fall back to defaults. The listener list drives the
 * lifecycle: the first addListener registers the broadcast receivers and connects the CD client,
 * and removing the last listener disconnects and unregisters. Receivers and CD callbacks update
 * cdStatus, cdRelease and cdDesc, then call notifyListeners; audio attach, detach and permission
 * events are forwarded to RecorderService as start intents carrying a UsbAudioRemoteAction.
 */
package com.torlemex.musicbox.FileManager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.torlemex.cdripperapi.CdRipperClient;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class UsbStorage {

    /**
     * Called with no arguments on any storage, device or CD change, so a listener must re-query
     * whatever state it shows.
     */
    public interface UsbStorageListener {
        void onUsbStorageChanged();
    }

    private static final String TAG = "UsbStorage";
    private Context context = null;
    private UsbManager usbManager;
    private StorageManager storageManager;
    /**
     * Stays null only when USB host is unsupported. Otherwise it holds the volume paths other than
     * primary external storage. It is loaded once and never refreshed by the receivers.
     */
    private ArrayList<String> mountPoints = null;
    private BroadcastReceiver storageReceiver;
    private BroadcastReceiver usbDeviceReceiver;
    private UsbDeviceConnection deviceConnection;

    /**
     * Not synchronized. The change from empty to non-empty and back decides when receivers are
     * registered and the CD client connects.
     */
    ArrayList<UsbStorageListener> listeners = new ArrayList<>();
    /**
     * Only ever "UNLOADED", "LOADING", "NOT_AUDIO" or "AUDIO": onDataLoaded passes the first three
     * through from the TOC and maps any other TOC to "AUDIO".
     */
    private String cdStatus = "UNLOADED";
    private CdRipperClient cdRipperClient;
    /**
     * Name of the drive that created cdRipperClient. Empty means none, and unloadCdService ignores
     * detaches of any other drive.
     */
    private String cdDeviceName = "";
    /**
     * versionCode of the ripper package, or 0 when it is not installed or USB host is unsupported.
     */
    private int cdRipperVersion;

    private CdRipperClient.CdRelease cdRelease;
    private CdRipperClient.CdDesc cdDesc;

    private CdRipperClient.CdDataCallback cdDataCallback = new CdRipperClient.CdDataCallback() {
        @Override
        public void onDataLoaded(CdRipperClient.CdDesc cdDesc) {
            super.onDataLoaded(cdDesc);
            UsbStorage.this.cdDesc = cdDesc;
            if (cdDesc != null) {
                cdStatus = cdDesc.getToc();
                // For example, a TOC of "LOADING" becomes the status itself and clears the
                // release. A TOC that is not one of the three markers is taken as an audio disc,
                // so the preferred release is stored and the status becomes "AUDIO".
                if (cdStatus.equals("LOADING") || cdStatus.equals("UNLOADED") || cdStatus.equals("NOT_AUDIO")) {
                    cdRelease = null;
                } else {
                    cdRelease = cdDesc.getPreferredRelease();
                    cdStatus = "AUDIO";
                }
            } else {
                cdStatus = "UNLOADED";
                cdRelease = null;
            }
            // Listeners are notified even when the description is null, so they see the reset to
            // "UNLOADED".
            notifyListeners();
        }

        @Override
        public void onError() {
            super.onError();
        }
    };

    /**
     * Connecting requests the disc data, and the reply arrives in cdDataCallback. A suspended
     * connection clears the CD state and notifies. A failed connection only logs, so the previous
     * status stays.
     */
    private CdRipperClient.ConnectionCallback connectionCallback = new CdRipperClient.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.i(TAG, "onConnected");
            cdRipperClient.getCdData(cdDataCallback);
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            Log.i(TAG, "onConnectionFailed");
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            Log.i(TAG, "onConnectionSuspended");
            resetCdState();
        }
    };

    private static UsbStorage instance;
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized UsbStorage getInstance() {
        if (instance == null) {
            instance = new UsbStorage();
        }
        return instance;
    }

    /**
     * The constructor is public, so an instance made here keeps its own listeners, receivers and
     * CD client apart from the shared one.
     */
    public UsbStorage() {
        context = MusicBoxApplication.getAppContext();
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // storageManager must be set before this call; otherwise loadMountPoints returns an
            // empty list.
            mountPoints = loadMountPoints();
            cdRipperVersion = queryCdRipperVersion();
            // A CD drive that is already attached gets a client here, but it does not connect yet
            // because no listener exists; the first addListener connects it.
            scanDevices();
        } else {
            Log.i(TAG, "UsbHost not supported");
        }
    }

    /**
     * Returns the installed versionCode, or 0 when the package is not found.
     */
    private int queryCdRipperVersion() {
        int version = 0;
        String packageName = "com.torlemex.cdripper";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            Log.v(TAG, "CDRipper: " + packageInfo.versionName + " code: " + packageInfo.versionCode);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, "CDRipper package not found");
        }
        return version;
    }

    /**
     * Reports 1 while mountPoints is null, matching the single fallback path from getMountPoint.
     * After getMountPoint loads an empty list without a manager, the count becomes 0.
     */
    public int getMountPointCount() {
        if (mountPoints != null) {
            return mountPoints.size();
        } else {
            return 1;
        }
    }

    /**
     * Hands out the internal list itself, so a caller that changes it changes this class's state.
     */
    public ArrayList<String> getUsbMountPoints() {
        if (mountPoints == null) {
            mountPoints = loadMountPoints();
        }
        Log.i(TAG, "getUsbMountPoints: " + mountPoints.toString());
        return mountPoints;
    }

    /**
     * With at most one mount point it is returned as is. With several, the parent of the first is
     * returned, e.g. "/mnt/usb/sda1" gives "/mnt/usb". A path without '/' is returned whole.
     */
    public String getUsbRootPath() {
        // With no mount points the count is 0, so the "/mnt/udisk" fallback from getMountPoint is
        // returned unchanged.
        String path = getMountPoint(0);
        if (getMountPointCount() <= 1) {
            return path;
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return path;
        }
        return path.substring(0, slash);
    }

    /**
     * The default is "unmountable" before KitKat and Environment.MEDIA_UNKNOWN from KitKat on. It
     * is replaced only when the hidden getVolumeState method can be invoked by reflection, and any
     * failure silently keeps the default.
     */
    public String getVolumeState(String volumePath) {
        String state = "unmountable";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            state = Environment.MEDIA_UNKNOWN;
        }
        if (storageManager != null) {
            try {
                Method method = StorageManager.class.getMethod("getVolumeState", String.class);
                state = (String) method.invoke(storageManager, volumePath);
                Log.i(TAG, volumePath +" state " + state);
            } catch (Exception e) {
            }
        }
        return state;
    }

    /**
     * Returns 1 when permission is granted, 0 when it is not, and -1 for an unknown device id.
     * Without a manager getUsbDevice also yields null, so that case is -1 too.
     */
    public int getPermissionState(int deviceId) {
        int state = -1;

        UsbDevice device = getUsbDevice(deviceId);
        if (device == null) {
            Log.w(TAG, "hasPermission: deviceID " + deviceId + " not found");
            return state;
        }
        if (usbManager != null) {
            if (usbManager.hasPermission(device))
                state = 1;
            else
                state = 0;
        }
        return state;
    }

    /**
     * True only when at least one USB device is attached and at least one cached mount point
     * reports mounted. The two checks are independent, so the attached device need not be the one
     * behind the volume.
     */
    public boolean isAnyAvailable() {
        boolean available = false;
        boolean deviceAttached = false;
        boolean mounted = false;

        if (usbManager != null) {
            if (usbManager.getDeviceList() != null && !usbManager.getDeviceList().isEmpty()) {
                deviceAttached = true;
            }
        }
        if (mountPoints != null) {
            for (String mountPoint : mountPoints) {
                if (Environment.MEDIA_MOUNTED.equals(getVolumeState(mountPoint))) {
                    mounted = true;
                }
            }
        }
        available = mounted && deviceAttached;
        Log.i(TAG, "isAnyAvailable: " + available);
        return available;
    }

    /**
     * cdRelease is set only when the status becomes "AUDIO", and only if the preferred release is
     * non-null.
     */
    public boolean isAudioCdDataAvailable() {
        boolean available = false;

        if (cdRelease != null) {
            available = true;
        }
        Log.i(TAG, "audioCdDataAvailable: " + available);
        return available;
    }

    /**
     * True as soon as a CD drive has been seen and a client created, even before the service
     * connects or a disc is inserted.
     */
    public boolean isCdAvailable() {
        boolean available = false;

        if (cdRipperClient != null) {
            available = true;
        }
        Log.i(TAG, "isCdAvailable: " + available);
        return available;
    }

    /**
     * Uses the path chosen by getImportHome, which may be the "/mnt/udisk" fallback.
     */
    public boolean isImportHomeAvailable() {
        boolean available = false;
        if (Environment.MEDIA_MOUNTED.equals(getVolumeState(getImportHome()))) {
            available = true;
        }
        Log.i(TAG, "isImportHomeAvailable: " + available);
        return available;
    }

    /**
     * Writes one line per attached device. The CD test comes first, and isStorageDevice excludes
     * CD drives anyway, so a drive is labeled only once.
     */
    public String getDeviceInfo() {
        String newLine = System.getProperty("line.separator");
        StringBuilder info = new StringBuilder();
        info.append("USB Devices" + newLine);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                info.append("Vendor ID: " + device.getVendorId());
                info.append(", Product ID: " + device.getProductId());
                if (isCdDrive(device)) {
                    info.append(", CD drive");
                } else {
                    if (isStorageDevice(device)) {
                        info.append(", probably storage device");
                    }
                }
                info.append(newLine);
            }
        }
        info.append(newLine);
        return info.toString();
    }

    /**
     * Callbacks must not add or remove listeners, since the list is iterated in place.
     */
    private void notifyListeners() {
        for (UsbStorageListener listener : listeners) {
            listener.onUsbStorageChanged();
        }
    }

    /**
     * Only the change to an empty list tears down. The client object is kept, so a later
     * addListener reconnects it.
     */
    public void removeListener(UsbStorageListener listener) {
        Log.i(TAG, "removed " + listener);
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            if (cdRipperClient != null) {
                cdRipperClient.disconnect();
            }
            unregisterReceivers();
        }
    }

    /**
     * Duplicates are ignored. For the first listener, registerReceivers ends with notifyListeners,
     * so that listener gets an immediate callback.
     */
    public void addListener(UsbStorageListener listener) {
        if (!listeners.contains(listener)) {
            boolean connect = listeners.isEmpty();
            listeners.add(listener);
            Log.i(TAG, "added " + listener);
            if (connect) {
                registerReceivers();
                if (cdRipperClient != null) {
                    cdRipperClient.connect();
                }
            }
        }
    }

    public void ejectCd() {
        if (cdRipperClient != null) {
            cdRipperClient.ejectCd();
        }
    }

    /**
     * Returns an empty list when there is no manager, but null if reading the device list throws.
     */
    public ArrayList<UsbDevice> getAudioDevices() {
        ArrayList<UsbDevice> devices = new ArrayList<UsbDevice>();
        try {
            if (usbManager != null) {
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    if (isAudioDevice(device)) {
                        devices.add(device);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getAudioDevices exception: " + ex.getMessage());
            devices = null;
        }
        return devices;
    }

    public String getCdStatus() {
        Log.i(TAG, "cdStatus: " + cdStatus);
        return cdStatus;
    }

    /**
     * Returns -1 when there is no manager or the device cannot be opened. The last connection
     * opened is kept so that its descriptor stays open while the native side uses it.
     */
    public int openDevice(UsbDevice device) {
        int deviceFd = -1;
        if (usbManager != null) {
            deviceConnection = usbManager.openDevice(device);
            if (deviceConnection != null)
                deviceFd = deviceConnection.getFileDescriptor();
        }
        return deviceFd;
    }

    /**
     * Linear search by id; returns null when no attached device matches.
     */
    public UsbDevice getUsbDevice(int deviceId) {
        UsbDevice device = null;
        try {
            if (usbManager != null) {
                for (UsbDevice list : usbManager.getDeviceList().values()) {
                    if (list.getDeviceId() == deviceId) {
                        device = list;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getUsbDevice exception: " + ex.getMessage());
        }
        return device;
    }

    /**
     * On the "PLATO" or "NUCLEUS" boards the first mount point is used. Elsewhere the first path
     * containing "usb" or "udisk" in any case wins, e.g. "/storage/USBdisk1" matches after
     * lowercasing. If none matches, the first mount point is used.
     */
    public String getImportHome() {
        String importHome = null;
        if ("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD)) {
            importHome = getMountPoint(0);
        } else {
            if (mountPoints != null) {
                for (String mountPoint : mountPoints) {
                    if (mountPoint.toLowerCase().contains("usb") || mountPoint.toLowerCase().contains("udisk")) {
                        importHome = mountPoint;
                        break;
                    }
                }
            }
            if (importHome == null) {
                importHome = getMountPoint(0);
            }
        }
        return importHome;
    }

    /**
     * Any index without an entry returns "/mnt/udisk". For example, getMountPoint(3) with two
     * paths, or getMountPoint(0) on an empty list, both give the fallback.
     */
    public String getMountPoint(int no) {
        if (mountPoints == null) {
            mountPoints = loadMountPoints();
        }
        try {
            return mountPoints.get(no);
        } catch (Exception e) {
            return "/mnt/udisk";
        }
    }

    public int getCdRipperVersion() {
        return cdRipperVersion;
    }

    public CdRipperClient.CdDesc getCdDesc() {
        return cdDesc;
    }

    /**
     * Synchronized with unloadCdService. Only one client exists at a time, so a second CD drive is
     * ignored while one is loaded. The client connects at once only if listeners already exist.
     */
    private synchronized void loadCdService(UsbDevice device) {
        if (cdRipperClient == null) {
            Log.i(TAG, "loadCdService");
            cdDeviceName = device.getDeviceName();
            ComponentName cdRipperService = new ComponentName("com.torlemex.cdripper", "com.torlemex.cdripper" + ".CdRipperService");
            cdRipperClient = new CdRipperClient(context, cdRipperService, connectionCallback);
            if (!listeners.isEmpty()) {
                cdRipperClient.connect();
            }
        }
    }

    /**
     * Acts only for the drive recorded in cdDeviceName. The name is cleared even when no client
     * exists, so the next attached drive can load.
     */
    private synchronized void unloadCdService(UsbDevice device) {
        if (device.getDeviceName().equals(cdDeviceName)) {
            if (cdRipperClient != null) {
                cdRipperClient.disconnect();
                cdRipperClient = null;
                resetCdState();
            }
            cdDeviceName = "";
        }
    }

    /**
     * Notifies listeners so they drop any disc data they show.
     */
    private void resetCdState() {
        cdDesc = null;
        cdRelease = null;
        cdStatus = "UNLOADED";
        notifyListeners();
    }

    /**
     * Calls the hidden getVolumePaths by reflection and skips the primary external storage path.
     * Any failure leaves the list empty, not null, so the lazy reload in the getters does not run
     * again.
     */
    private ArrayList<String> loadMountPoints() {
        ArrayList<String> mountPoints = new ArrayList<String>();
        if (storageManager != null) {
            try {
                Method method = StorageManager.class.getMethod("getVolumePaths");
                String paths[] = (String[]) method.invoke(storageManager);
                for (String path : paths) {
                    if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        mountPoints.add(path);
                        Log.i(TAG, path + " added");
                    }
                }
            } catch (Exception e) {
            }
        }
        return mountPoints;
    }

    /**
     * The reqId value the receiver treats as an audio permission request. Any other value is only
     * logged.
     */
    public static final int AUDIO_REQUEST_ID = 1;

    /**
     * The reqId extra travels inside the PendingIntent and is read back by usbDeviceReceiver. The
     * result is therefore handled only while a listener keeps that receiver registered.
     */
    public void requestPermission(int deviceId, int reqId) {
        Log.d(TAG, "requestPermission: deviceId " + deviceId + ", reqId " + reqId );
        UsbDevice device = getUsbDevice(deviceId);
        if (device == null) {
            Log.w(TAG, "requestPermission: deviceID " + deviceId + " not found");
            return;
        }
        Intent intent = new Intent(USB_PERMISSION_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("reqId", reqId);
        // From Android S a PendingIntent must declare mutability. It is mutable so that UsbManager
        // can add the device and grant extras to the broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        if (usbManager != null) {
            usbManager.requestPermission(device, pendingIntent);
        }
    }

    /**
     * One constant serves both the permission intent and the receiver filter, so the two always
     * match.
     */
    private static final String USB_PERMISSION_ACTION = "com.torlemex.musicbox.USB_PERMISION";

    /**
     * Gated on usbManager exactly like registerReceivers, so the pair always covers the same
     * receivers.
     */
    private void unregisterReceivers() {
        if (usbManager != null) {
            context.unregisterReceiver(storageReceiver);
            context.unregisterReceiver(usbDeviceReceiver);

        }
    }

    /**
     * The storage receiver only notifies, because mountPoints is not reloaded. Listeners re-query
     * volume states instead.
     */
    private void registerReceivers() {
        if (usbManager != null) {
            storageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "Storage: " +  intent.getAction() + " path " + intent.getData());
                    notifyListeners();
                }
            };
            // listen for mount changes
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_CHECKING);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_NOFS);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file URI as data, so the filter needs this scheme for them
            // to match.
            filter.addDataScheme("file");
            context.registerReceiver(storageReceiver, filter);

            usbDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "UsbDevice: " + intent.getAction());
                    // The device and interface layout is logged for every broadcast, including
                    // permission replies.
                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        Log.i(TAG, "Vendor " + usbDevice.getVendorId() + " Device " + usbDevice.getProductId());
                        Log.i(TAG, "Class " + usbDevice.getDeviceClass() + " SubClass " + usbDevice.getDeviceSubclass());
                        Log.i(TAG, "Protocol " + usbDevice.getDeviceProtocol() + " I/F count " +usbDevice.getInterfaceCount());
                        for (int ix = 0; ix < usbDevice.getInterfaceCount(); ix++) {
                            UsbInterface usbInterface = usbDevice.getInterface(ix);
                            Log.i(TAG, "iface " + ix + " class " + usbInterface.getInterfaceClass() + " subclass " + usbInterface.getInterfaceSubclass());
                            Log.i(TAG, "endpoints " +usbInterface.getEndpointCount());
                            for (int endp = 0; endp < usbInterface.getEndpointCount(); endp++) {
                                Log.i(TAG, "endp " + endp + " type " + usbInterface.getEndpoint(endp).getType());
                            }
                        }
                    }
                    // An attached CD drive gets a client. An audio device is sent to
                    // RecorderService as an ATTACH action carrying its name, vendor and product
                    // ids.
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                        if (isCdDrive(usbDevice)) {
                            loadCdService(usbDevice);
                        }
                        if (isAudioDevice(usbDevice)) {
                            Log.i(TAG, "mUsbDeviceReceiver: Attached audio device Id " + usbDevice.getDeviceId() + ", Name " + usbDevice.getDeviceName());
                            UsbAudioRemoteAction action = new UsbAudioRemoteAction(usbDevice.getDeviceId(), UsbAudioRemoteAction.Op.ATTACH);
                            action.deviceAttached(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
                            Intent recordIntent = new Intent(UsbStorage.this.context, RecorderService.class);
                            recordIntent.putExtra("ActionIdExtra", action.getId());
                            recordIntent.putExtra("ItemExtra", action);
                            recordIntent.setAction("ActionStart");
                            UsbStorage.this.context.startService(recordIntent);
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        if (isCdDrive(usbDevice)) {
                            unloadCdService(usbDevice);
                        }
                        if (isAudioDevice(usbDevice)) {
                            Log.i(TAG, "mUsbDeviceReceiver: Detached audio device Id " + usbDevice.getDeviceId() + ", Name " + usbDevice.getDeviceName());
                            RemoteAction action = new UsbAudioRemoteAction(usbDevice.getDeviceId(), UsbAudioRemoteAction.Op.DETACH);
                            Intent recordIntent = new Intent(UsbStorage.this.context, RecorderService.class);
                            recordIntent.putExtra("ActionIdExtra", action.getId());
                            recordIntent.putExtra("ItemExtra", action);
                            recordIntent.setAction("ActionStart");
                            UsbStorage.this.context.startService(recordIntent);
                        }
                    } else if (USB_PERMISSION_ACTION.equals(intent.getAction()) && usbDevice != null) {
                        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        // A reply without the extra reads as 0, so it takes the logging branch.
                        int reqId = intent.getIntExtra("reqId", 0);
                        if (reqId == AUDIO_REQUEST_ID) {
                            Log.i(TAG, "mUsbDeviceReceiver: USB Audio device id " + usbDevice.getDeviceId() + " granted " + permissionGranted);
                            if (permissionGranted) {
                                RemoteAction action = new UsbAudioRemoteAction(usbDevice.getDeviceId(), UsbAudioRemoteAction.Op.PERMISSION);
                                Intent recordIntent = new Intent(UsbStorage.this.context, RecorderService.class);
                                recordIntent.putExtra("ActionIdExtra", action.getId());
                                recordIntent.putExtra("ItemExtra", action);
                                recordIntent.setAction("ActionStart");
                                UsbStorage.this.context.startService(recordIntent);
                            }
                        }
                        else {
                            Log.i(TAG, "Vendor " + usbDevice.getVendorId() + " Device " + usbDevice.getProductId() + " granted " + permissionGranted);
                        }
                    }
                    // Every broadcast ends with a notification, whatever branch ran.
                    notifyListeners();
                }
            };
            // listen for new devices:
            filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(USB_PERMISSION_ACTION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // From Android 13 the receiver is registered as not exported, so only system
            // broadcasts and those from this app arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbDeviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbDeviceReceiver, filter);
            }

            // Listeners get a first callback right after registration so they can read the current
            // state.
            notifyListeners();
        }
    }

    /**
     * Only interface 0 is checked. For example, a device whose first interface is HID and second
     * is audio reports false.
     */
    private boolean isAudioDevice(UsbDevice device) {
        if (device.getInterfaceCount() > 0) {
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                Log.d(TAG, "isAudioDevice: Class audio");
                return true;
            }
        }
        return false;
    }

    /**
     * Requires mass storage class 8 with subclass 2 or 5 on interface 0, and bulk transfer type on
     * both of its first two endpoints.
     */
    private boolean isCdDrive(UsbDevice device) {
        if (device.getInterfaceCount() > 0) {
            // cd rom
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface.getInterfaceClass() == 8 &&
                    (usbInterface.getInterfaceSubclass() == 2 || usbInterface.getInterfaceSubclass() == 5) &&
                    usbInterface.getEndpointCount() >= 2 &&
                    usbInterface.getEndpoint(0).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    usbInterface.getEndpoint(1).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mass storage class on interface 0 that does not pass the CD drive test.
     */
    private boolean isStorageDevice(UsbDevice device) {
        if (device.getInterfaceCount() > 0) {
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface.getInterfaceClass() == 8 && !isCdDrive(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once at construction. It looks only for CD drives, so audio devices attached before
     * startup are not forwarded to RecorderService.
     */
    private void scanDevices() {
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                Log.i(TAG,"device Vendor " + device.getVendorId() + " Device " + device.getProductId());
                if (isCdDrive(device)) {
                    loadCdService(device);
                }
            }
        }
    }

    /**
     * Does nothing without a client, and the callback is then never invoked.
     */
    public void ripCd(CdRipperClient.CdRelease release, int nn, File dir, String trackName, CdRipperClient.RipCdCallback callback) {
        if (cdRipperClient != null) {
            cdRipperClient.ripCd(release, nn, dir, trackName, callback);
        }
    }

    /**
     * Does nothing when no client exists.
     */
    public void cancelRipCd() {
        if (cdRipperClient != null) {
            cdRipperClient.ripCdCancel();
        }
    }
}
