/*
 * Finds USB audio devices, opens one at a time through a native USB layer, picks a 16-bit stereo
 * capture stream, and runs a recording pipeline whose samples AudioRecordMux reads. Remote actions
 * enter through processAction, which dispatches attach, detach, list, open, permission, gain and
 * format operations; outcomes go back as device lists or as fresh notification keys. The fields
 * activeDeviceId, usbFileDescriptor, recording and deviceMap are shared by every path and describe
 * which device the native layer currently holds. Recording runs as setupRecording, then
 * startRecording, then read, and ends with release; the constructor also probes which encoders the
 * platform offers.
 */
package com.torlemex.musicbox.UsbAudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.FileManager.UsbStorage;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.NotificationResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.FeatureUnitControl;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.generic.impl.AlternateSettingSwitch;
import de.dalvarix.usbaudio.transfer.generic.impl.SampleRateSetter;
import de.dalvarix.usbaudio.ui.StreamFormat;

import app.audio.device.AudioDeviceProbe;
import app.usb.transfer.ProcessingOutputTransfer;
import audio.AudioFormat;
import audio.ChannelInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UsbAudioManager {
    /**
     * Handed to ChannelInfo in setupRecording as its block size argument.
     */
    private static final int BLOCK_SIZE = 32;

    private Context context;
    private NativeInterface nativeInterface;
    /**
     * -1 when no device is held; openDevice stores the descriptor, and detach, openWithPermission
     * and the parse and sound-card failure paths reset it.
     */
    private int usbFileDescriptor = -1;

    private static final String TAG = "UsbAudio";
    /**
     * Per-device record in deviceMap: identity from attach or scanDevices, plus what openDevice
     * learned (names, chosen stream and rate, error flag and user message), read by sendDeviceList
     * and setupRecording. sampleRate stays 0 until a usable stream is found.
     */
    private class DeviceInfo {
        private int deviceId = -1;
        private String deviceName = null;
        private int vendorId = -1;
        private int productId = -1;
        private boolean opened = false;
        private String manufacturer = null;
        private String product = null;
        private boolean error = false;
        private String message = null;
        private StreamingControlRequest recordConfig = null;
        private int sampleRate = 0;
    }
    private  HashMap<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>();
    /**
     * -1 while no native session is open; openDevice sets it after the stream search even when no
     * suitable stream was found.
     */
    private int activeDeviceId = -1;
    /**
     * True from setupRecording until release or a failed startRecording; detach and
     * openWithPermission use it to stop the pipeline first, and sendDeviceList to mark the active
     * device.
     */
    private boolean recording = false;
    private ProcessingOutputTransfer recordingPipeline;
    private UsbAudioConsumer usbConsumer;
    /**
     * Incremented for every key so no two notification keys in a run repeat.
     */
    private AtomicInteger notificationCounter = new AtomicInteger();
    private int gainDb = 0;
    /**
     * 0 when gainDb is 0, otherwise 1; kept in step by updateGainMode after every gain change.
     */
    private int gainMode;
    private InputConfig.RecordFormat format = InputConfig.RecordFormat.FLAC;
    /**
     * Codes of record formats the constructor found no encoder for; sent with every device list.
     */
    private ArrayList<Integer> unsupportedFormats = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * Response from the last openWithPermission call; openDevice sends the device list to it when
     * set, otherwise posts a notification. A PERMISSION-triggered openDevice reuses whatever is
     * left here.
     */
    private UsbAudioResponse pendingResponse;

    /**
     * Receives error messages from the recording pipeline and stops recording via release; built
     * with no Looper argument, so it runs on the thread that constructs this manager.
     */
    private android.os.Handler producerErrorHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            Log.e(TAG,"producerErrorHandler - releasing the USB audio interface");
            release();
        }
    };

    public UsbAudioManager() {
        Log.v(TAG, "UsbAudio creator");
        context = MusicBoxApplication.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Gain defaults to 0 dB, so gainMode starts at 0 unless a nonzero gain was saved.
        gainDb = preferences.getInt("usbAudioGainDb",0);
        updateGainMode();
        // A stored code that fromCode maps to null falls back to FLAC below.
        int intFormat = preferences.getInt("usbAudioFormat", format.getCode());
        format = InputConfig.RecordFormat.fromCode(intFormat);
        if (format==null) {
            Log.e(TAG,"UsbAudio: null format - defaulting to FLAC");
            format = InputConfig.RecordFormat.FLAC;
        }
        Log.v(TAG, "UsbAudio: gainDb "+gainDb+", format "+format);

        // Must exist before scanDevices, which may open the first device through it.
        nativeInterface = new NativeInterface();
        // get a list of attached usb devices
        // populate deviceMap with device info
        scanDevices();

        // check if we can encode with flac or aac
        int numInfos = MediaCodecList.getCodecCount();
        // A flag is set as soon as any encoder lists the MIME type; AAC relies on that listing
        // alone, while FLAC is confirmed below by configuring a real encoder.
        boolean flacSupported = false;
        boolean aacSupported = false;
        for (int j = 0; j < numInfos; j++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(j);
            if (!info.isEncoder()) continue;
            String[] types = info.getSupportedTypes();
            for (int k = 0; k < types.length; k++) {
                if (types[k].equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_FLAC)) flacSupported = true;
                if (types[k].equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) aacSupported = true;
            }
        }
        if (flacSupported) { // check there is really an encoder available
            // 48 kHz stereo at compression level 2 serves only as a test configuration; any
            // exception marks FLAC unsupported, and the encoder is released either way.
            MediaFormat flacformat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, 48000, 2);
            flacformat.setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 2);
            MediaCodec encoder = null;
            try {
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
                encoder.configure(flacformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                Log.w(TAG, "UsbAudio flac codec exception: " + e);
                flacSupported = false;
            } finally {
                if (encoder != null) encoder.release();
            }
        }
        // With both supported, unsupportedFormats stays empty; otherwise each missing format's
        // code is added once.
        if (flacSupported && aacSupported) {
            Log.i(TAG, "UsbAudio: flacSupported " + flacSupported + ", aacSupported " + aacSupported);
        } else {
            if (!flacSupported) {
                unsupportedFormats.add(InputConfig.RecordFormat.FLAC.getCode());
            }
            if (!aacSupported) {
                unsupportedFormats.add(InputConfig.RecordFormat.AAC.getCode());
            }
            Log.w(TAG, "UsbAudio: flacSupported " + flacSupported + ", aacSupported " + aacSupported);
        }
    }

    /**
     * Records a newly attached device, posts a notification, and opens it only when no device is
     * active, passing no response so the outcome goes out as a notification.
     */
    private void attach(UsbAudioRemoteAction remoteAction) {
        Log.d(TAG, "attach: "+remoteAction.getDeviceId());

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceId = remoteAction.getDeviceId();
        deviceInfo.deviceName = remoteAction.getDeviceName();
        deviceInfo.vendorId = remoteAction.getVendorId();
        deviceInfo.productId = remoteAction.getProductId();
        deviceMap.put(deviceInfo.deviceId,deviceInfo);

        RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
        // If we are still IDLE we may as well open the device - trigurring a permission if needed
        if (activeDeviceId==-1) {
            openWithPermission(remoteAction.getDeviceId(),null);
        }
    }

    /**
     * Forgets a removed device and returns true only if it was the active device and was
     * recording. For the active device the native session is torn down in full and the active
     * state reset; any other device is just dropped from the map.
     */
    private boolean detach(UsbAudioRemoteAction remoteAction) {
        boolean active = false;
        Log.d(TAG, "dettach: "+remoteAction.getDeviceId());

        int openDeviceId = remoteAction.getDeviceId();
        if (openDeviceId == activeDeviceId) {
            if (recording) {
                active = true;
                Log.d(TAG, "dettach: device is active, so stopping it");
                // Stops the pipeline before the native layer is closed underneath it.
                release();
            }
            nativeInterface.releaseInterface(0);
            if (usbFileDescriptor > -1) nativeInterface.closeExisting(usbFileDescriptor);
            nativeInterface.freePrivateDevice();
            nativeInterface.destroyDeviceList();
            nativeInterface.setLoggingEnabled(false); //disable native logging
            nativeInterface.exit();
            usbFileDescriptor = -1;
            activeDeviceId = -1;
        }
        // remove from the device map
        deviceMap.remove(remoteAction.getDeviceId());
        RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
        return active;
    }

    /**
     * Fills deviceMap from the attached audio devices and tries to open only the first one when
     * none is active; later devices are listed but left closed. One notification follows the loop,
     * also when no devices are found.
     */
    private void scanDevices() {
        Log.d(TAG, "initialUsbAudioDevices");

        Collection<UsbDevice> devices = UsbStorage.getInstance().getAudioDevices();
        boolean openedADevice = false;
        for (UsbDevice device: devices) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.deviceId = device.getDeviceId();
            deviceInfo.deviceName = device.getDeviceName();
            deviceInfo.vendorId = device.getVendorId();
            deviceInfo.productId = device.getProductId();
            deviceMap.put(deviceInfo.deviceId,deviceInfo);

            // if we are still IDLE like open the device - on the first usb audio device
            if (activeDeviceId==-1) {
                // Prevents several permission requests when the first device is still waiting for
                // permission and activeDeviceId therefore stays -1.
                if (!openedADevice) {
                    openWithPermission(device.getDeviceId(),null);
                    openedADevice = true;
                }
            }
        }
        RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
    }


    /**
     * Builds display entries for every known device plus gain, format and unsupported formats, and
     * sends them as a progress response; entry order follows HashMap iteration.
     */
    private void sendDeviceList(UsbAudioResponse response) {
        Log.d(TAG, "list: deviceMap size "+deviceMap.size());
        ArrayList<UsbAudioResponse.DeviceDisplayInfo> deviceDisplayArrayList = new ArrayList<UsbAudioResponse.DeviceDisplayInfo>();

        for (DeviceInfo info: deviceMap.values()) {
            UsbAudioResponse.DeviceDisplayInfo disp = new UsbAudioResponse.DeviceDisplayInfo(info.deviceId,
                    info.deviceName, info.vendorId, info.productId);
            disp.setOpened(info.opened);
            disp.setManufacturer(info.manufacturer);
            disp.setProduct(info.product);
            disp.setError(info.error);
            disp.setMessage(info.message);
            deviceDisplayArrayList.add(disp);
            if (info.deviceId == activeDeviceId) {
                // The index is the entry's position in the list just built, and is set only while
                // recording.
                if (recording) response.setActiveDevice(deviceDisplayArrayList.size()-1);
            }
        }
        response.setDeviceList(deviceDisplayArrayList);
        response.setGainDb(gainDb);
        response.setFormat(format.getCode());
        response.setUnsupportedFormats(unsupportedFormats);

        RemoteActionManager.getInstance().newProgress(response);
    }

    /**
     * Opens the device natively, reads its descriptors, claims it and picks a capture stream.
     * Failures set deviceInfo.error or a message and undo native setup; success stores the stream
     * choice and makes this the active device. The finally block reports the outcome on every
     * path, early returns included.
     */
    private void openDevice(int deviceId) {
        Log.d(TAG, "openDevice: deviceId "+deviceId);

        DeviceInfo deviceInfo = deviceMap.get(deviceId);
        if (deviceInfo == null) {
            Log.e(TAG,"openDevice: No deviceInfo entry found for "+deviceId);
            return;
        }

        int result;
        try {
            // These early returns happen before any native call, but the finally block still
            // reports.
            UsbDevice usbDevice = UsbStorage.getInstance().getUsbDevice(deviceId);
            if (usbDevice == null) {
                Log.e(TAG,"openDevice: deviceId "+deviceId+" getUsbDevice() returns null");
                deviceInfo.error = true;
                return;
            }
            // Stored in the field so detach and the failure paths below can close it later.
            usbFileDescriptor = UsbStorage.getInstance().openDevice(usbDevice);
            if (usbFileDescriptor == -1) {
                Log.e(TAG,"openDevice: deviceId "+deviceId+", bad usbFileDescriptor");
                deviceInfo.error = true;
                return;
            }
            nativeInterface.setLoggingEnabled(false); // disable native logging
            // A nonzero result stops here, before any native device list exists.
            result = nativeInterface.init(0x40);
            if (result != 0) {
                Log.e(TAG,"openDevice: Not enough memory for usbAudio, init returned "+result);
                deviceInfo.error = true;
                return;
            }
            // create device list
            int devnr = nativeInterface.createDeviceList();
            Log.v(TAG, "openDevice: Native number devices found: " + devnr);
            // With native devices listed, the matching one must be selected; with none, the
            // Android file descriptor is wrapped as a private device instead.
            if (devnr > 0) { // We found some USB devices on the native side
                int ndev = -1;
                if (devnr > 1) {
                    // get the bus and device numbers at the end of the device name
                    String[] split = usbDevice.getDeviceName().split("/");
                    if (split.length > 2) {
                        try {
                            int busNumber = Integer.parseInt(split[split.length - 2]); // bus number
                            int deviceNumber = Integer.parseInt(split[split.length - 1]); // device number

                            Log.d(TAG, "openDevice: Looking for USB device bus=" + busNumber + ", device=" + deviceNumber);
                            for (int i = 0; i < devnr; i++) {
                                nativeInterface.setDeviceByPosition(i);
                                Log.d(TAG, "openDevice: Native bus number=" + nativeInterface.getDeviceBusNumber()
                                        + ", Native device address=" + nativeInterface.getDeviceAddress());
                                if (nativeInterface.getDeviceAddress() == deviceNumber && nativeInterface.getDeviceBusNumber() == busNumber) {
                                    Log.d(TAG, "openDevice: Matching device found!");
                                    ndev = i;
                                    break;
                                }
                            }
                        } catch (NumberFormatException x) {
                            Log.e(TAG, "openDevice: USB device name parsing failed - ignoring.");
                        }
                    }
                } else {
                    // A single native device is taken without matching.
                    ndev = 0;
                }
                // No match (unparsable or short name, or no equal pair) falls back to selecting by
                // vendor and product id.
                if (ndev == -1) {
                    nativeInterface.setDeviceByVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
                } else {
                    nativeInterface.setDeviceByPosition(ndev);
                }
                // next, open
                result = 0;
            } else { //No USB device found - take matching USB file descriptor...
                if (usbFileDescriptor >= 0) {
                    // A nonzero result is normalised to -1 so the open below is skipped.
                    result = nativeInterface.allocatePrivateDevice(usbFileDescriptor);
                    if (result != 0) {
                        result = -1;
                    }
                } else {
                    result = 0;
                }

            }
            if (result == 0) {
                result = nativeInterface.openExisting(usbFileDescriptor);
                if (result == 0) {
                    // Manufacturer and product names are stored even if later steps fail, so the
                    // list can show them.
                    AudioDeviceProbe probe = new AudioDeviceProbe(nativeInterface);
                    boolean parsed = probe.readDevice(usbFileDescriptor);
                    deviceInfo.manufacturer = probe.getManufacturer();
                    deviceInfo.product = probe.getProductName();

                    Log.d(TAG, "openDevice: Serial number string: " + probe.getSerialNumber());

                    if (parsed) {
                        if (probe.isConfigured()) {
                            Integer[] interfaces = probe.getInterfaceIds();
                            if (interfaces != null) {
                                Log.d(TAG, "openDevice: Detaching " + interfaces.length + " interfaces");
                                for (int i = 0; i < interfaces.length; i++) {
                                    // Each listed interface is detached from its kernel driver;
                                    // only the last result is kept, and setConfiguration
                                    // overwrites it.
                                    result = nativeInterface.detachKernelDriver(interfaces[i]);
                                }
                            }
                            result = nativeInterface.setConfiguration(probe.getProtocol());
                            if (result != 0) {
                                Log.d(TAG, "openDevice: SET CONFIGURATION error="+result);
                                // A -6 result with the wanted configuration already active is only
                                // logged; setup continues whatever setConfiguration returns.
                                if (result == -6 && nativeInterface.getConfiguration() == probe.getProtocol()) {
                                    Log.d(TAG, "openDevice: Requested configuration already active - continue!");
                                }
                            }
                            // Failure to claim interface 0 is logged but does not stop the open.
                            result = nativeInterface.claimInterface(0);
                            if (result != 0) {
                                Log.d(TAG, "openDevice: Could not claim interface 0!!!");
                            }

                            // enumerate and add controls to lists
                            HashMap<Integer, FeatureUnitControl> playControls = probe.getPlayControls();
                            Log.d(TAG, "openDevice: playControls " + playControls.size());
                            for (FeatureUnitControl control : playControls.values()) {
                                probe.handleFeatureControl(control);
                                Log.d(TAG, "openDevice playControls: " + describeSelector(control.getEntityId()) + ", " + control.getName());
                            }
                            HashMap<Integer, FeatureUnitControl> recordControls = probe.getRecordControls();
                            Log.d(TAG, "openDevice: recordControls " + recordControls.size());
                            for (FeatureUnitControl control : recordControls.values()) {
                                probe.handleFeatureControl(control);
                                Log.d(TAG, "openDevice recordControls: " + describeSelector(control.getEntityId()) + ", " + control.getName());
                            }
                            HashMap<Integer, FeatureUnitControl> otherControls = probe.getOtherControls();
                            Log.d(TAG, "openDevice: otherControls " + otherControls.size());
                            for (FeatureUnitControl control : otherControls.values()) {
                                probe.handleFeatureControl(control);
                                Log.d(TAG, "openDevice otherControls: " + describeSelector(control.getEntityId()) + ", " + control.getName());
                            }

                            // Keeps the highest rate up to 48000 Hz among 2-channel 16-bit
                            // settings across all record streams, stopping at 48000. Example:
                            // rates 44100, 96000, 48000 take 44100, skip 96000, then take 48000
                            // and stop.
                            int sampleRate = 0;
                            StreamingControlRequest recordStreamConfig = null;
                            for (StreamingControlRequest conf : probe.getRecordStreams()) {
                                int[] sampleRates = conf.getSampleRates();
                                for (int rate : sampleRates) {
                                    Log.d(TAG, "openDevice: Record config: " + new StreamFormat(rate,
                                            conf.getChannels(), conf.getBitResolution()).toString());
                                    //This is hardcode - not ideal
                                    if (conf.getChannels() == 2 && conf.getBitResolution() == 16
                                            && rate > sampleRate && rate <= 48000) {
                                        recordStreamConfig = conf;
                                        sampleRate = rate;
                                        if (sampleRate==48000) break;
                                    }
                                }
                                if (sampleRate==48000) break;
                            }
                            // Without a match the device stays not opened and gets a message,
                            // while the native session stays open and the device still becomes
                            // active.
                            if (sampleRate > 0) {
                                deviceInfo.recordConfig = recordStreamConfig;
                                deviceInfo.sampleRate = sampleRate;
                                deviceInfo.opened = true;
                                Log.d(TAG, "openDevice: Found " + sampleRate + " Hz, 2 channel, 16 bit");
                            } else {
                                Log.e(TAG, "openDevice: Couldn't find suitable recordStreamConfig");
                                deviceInfo.message = context.getString(R.string.usbAudio_noConfig);
                            }
                            // Native logging stays off throughout the open and is turned on only
                            // on this path.
                            nativeInterface.setLoggingEnabled(true); // enable the logging on the native side - after we have opened the device
                            activeDeviceId = deviceId;
                            return;

                        } else {
                            // Parsed but not a sound card: the native session is closed and the
                            // descriptor forgotten, with a user message instead of the error flag.
                            Log.w(TAG, "openDevice: Device not a sound card?");
                            // Clean up...
                            result = nativeInterface.releaseInterface(0);
                            nativeInterface.closeExisting(usbFileDescriptor);
                            nativeInterface.freePrivateDevice();
                            nativeInterface.destroyDeviceList();
                            nativeInterface.exit();

                            deviceInfo.message = context.getString(R.string.usbAudio_notSoundCard);
                            usbFileDescriptor = -1;
                        }
                    } else {
                        // Same cleanup as the branch above, reported through the error flag.
                        Log.e(TAG, "openDevice: Parser error");
                        // Clean up...
                        result = nativeInterface.releaseInterface(0);
                        nativeInterface.closeExisting(usbFileDescriptor);
                        nativeInterface.freePrivateDevice();
                        nativeInterface.destroyDeviceList();
                        nativeInterface.exit();

                        deviceInfo.error = true;
                        usbFileDescriptor = -1;
                    }
                } else {
                    // Only the device list and native context are torn down here;
                    // usbFileDescriptor keeps its value.
                    Log.e(TAG, "openDevice: Native open call failed!");
                    //cleanup
                    nativeInterface.destroyDeviceList();
                    nativeInterface.exit();

                    deviceInfo.error = true;
                }
            } else {
                Log.e(TAG, "openDevice: Native layer could not find any devices!");
                //cleanup
                nativeInterface.destroyDeviceList();
                nativeInterface.exit();

                deviceInfo.error = true;
            }

        } finally {
            // Runs on every exit path, including the early returns, so a report is sent for every
            // attempt.
            if (pendingResponse != null) sendDeviceList(pendingResponse);
            else {
                Log.d(TAG,"openDevice: openResponse is null so sending a notification");
                RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
            }
        }
    }

    /**
     * Stores the response for openDevice, shuts down any open native session (stopping recording
     * first and clearing every opened flag), then opens directly if permission is held or requests
     * it. With permission pending, openDevice runs later when a PERMISSION action is processed.
     */
    private void openWithPermission(int deviceId,UsbAudioResponse response) {
        Log.d(TAG, "openWithPermission: deviceId "+deviceId);

        // Set before any early return, so a null response also clears one left by an earlier call.
        pendingResponse = response;

        DeviceInfo deviceInfo = deviceMap.get(deviceId);
        if (deviceInfo == null) {
            Log.e(TAG,"openWithPermission: No deviceInfo entry found for "+deviceId);
            return;
        }
        // An already opened device is left as is, and nothing is sent to the response.
        if (deviceInfo.opened) return;

        UsbDevice usbDevice = UsbStorage.getInstance().getUsbDevice(deviceId);
        if (usbDevice == null) {
            Log.e(TAG,"openWithPermission: deviceId "+deviceId+" getUsbDevice() returns null");
            deviceInfo.error = true;
            return;
        }
        // Only one device is held natively, so opening another first ends the current session.
        boolean result = nativeInterface.isDeviceOpen();
        if (result) {
            if (recording) release();
            nativeInterface.releaseInterface(0);
            nativeInterface.closeExisting(usbFileDescriptor);
            nativeInterface.freePrivateDevice();
            nativeInterface.destroyDeviceList();
            nativeInterface.exit();
            usbFileDescriptor = -1;
            activeDeviceId = -1;

            for (DeviceInfo x:deviceMap.values()) {
                x.opened = false;
            }
        }
        int permissionState = UsbStorage.getInstance().getPermissionState(deviceId);
        // -1 ends the call without any report.
        if (permissionState == -1) return;
        if (permissionState == 1) {
            Log.d(TAG, "openWithPermission: deviceId " + deviceId + " already has permission");
            openDevice(deviceId);
        }else {
            UsbStorage.getInstance().requestPermission(deviceId, 1);
        }
    }

    private void updateGainMode() {
        // 0 when no gain is applied, otherwise 1
        if (gainDb==0) gainMode=0; else gainMode = 1;
    }

    /**
     * A code fromCode maps to null falls back to FLAC; the choice is saved to preferences and
     * echoed back in a device list.
     */
    private void setFormat(UsbAudioRemoteAction remoteAction, UsbAudioResponse response) {
        format = InputConfig.RecordFormat.fromCode(remoteAction.getFormat());
        if (format==null) {
            Log.e(TAG,"setFormat: null format - defaulting to FLAC");
            format = InputConfig.RecordFormat.FLAC; // default is flac
        }
        Log.d(TAG,"setFormat: "+format);
        preferences.edit().putInt("usbAudioFormat",format.getCode()).apply();
        sendDeviceList(response);
    }

    /**
     * Applies the gain at once to a running consumer, saves it, and echoes it back; a later
     * setupRecording reads it from gainDb.
     */
    private void setGain(UsbAudioRemoteAction remoteAction,UsbAudioResponse response) {
        gainDb = remoteAction.getGainDb();
        updateGainMode();
        Log.d(TAG,"setGain: "+gainDb+"dB");
        if (usbConsumer != null) {
            usbConsumer.setGain(gainDb);
        }
        preferences.edit().putInt("usbAudioGainDb",gainDb).apply();
        sendDeviceList(response);
    }

    /**
     * 0 for an unknown device or one where openDevice found no suitable stream.
     */
    public int getSampleRate(int deviceId) {
        DeviceInfo deviceInfo = deviceMap.get(deviceId);
        if (deviceInfo!=null) return deviceInfo.sampleRate;
        else return 0;
    }

    /**
     * Dispatches one remote operation and returns true only for a DETACH that stopped an active
     * recording. A null action returns false without sending anything.
     */
    public boolean processAction(UsbAudioRemoteAction remoteAction, UsbAudioResponse response) {
        boolean active = false;
        if (remoteAction == null)  {
            Log.e(TAG,"processAction: remoteAction is null");
            return active;
        }
        Log.d(TAG, "processAction: op "+remoteAction.getOp());
        switch (remoteAction.getOp()) {
            case ATTACH:
                attach(remoteAction);
                break;
            case DETACH:
                active = detach(remoteAction);
                break;
            case LIST:
                sendDeviceList(response);
                break;
            case OPEN:
                openWithPermission(remoteAction.getDeviceId(),response);
                break;
            case PERMISSION:
                openDevice(remoteAction.getDeviceId());
                break;
            case GAIN:
                setGain(remoteAction,response);
                break;
            case FORMAT:
                setFormat(remoteAction,response);
                break;
        }
        return active;
    }
    /**
     * Returns 0 instead of failing when no device is active or setupRecording has not yet made a
     * consumer; otherwise the consumer decides how many bytes are copied.
     */
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (activeDeviceId == -1) {
            Log.w(TAG, "read: no usb device active");
            return 0;
        }
        if (usbConsumer == null) {
            Log.w(TAG, "read: usbConsumer is null");
            return 0;
        }
        return usbConsumer.read(audioData, offsetInBytes, sizeInBytes);
    }

    /**
     * Stops the pipeline and releases the stream's interface but keeps the device open and active,
     * so setupRecording can run again. Exceptions are caught and logged, so recording is still
     * marked off and a notification sent.
     */
    public void release() {
        Log.d(TAG, "release");
        try {
            if (recordingPipeline != null) {
                recordingPipeline.stop();
            }
            if (activeDeviceId > -1) {
                DeviceInfo deviceInfo = deviceMap.get(activeDeviceId);
                if (deviceInfo!=null) {
                    if (deviceInfo.recordConfig != null)
                    nativeInterface.releaseInterface(deviceInfo.recordConfig.getInterfaceNumber());
                } else {
                    Log.e(TAG, "release: deviceId " + activeDeviceId + " has no entry in deviceMap");
                }
            } else {
                Log.w(TAG, "release: openDeviceId " + activeDeviceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "release exception: "+e.getMessage());
            e.printStackTrace();
        }

        recording = false;
        RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
    }

    /**
     * Claims the chosen stream's interface and builds the pipeline from the stream settings: a
     * ChannelInfo, a sample rate setter, an alternate setting switch, and a consumer sized by
     * internalBufferSize with the current gain. A missing device entry or stream returns early and
     * leaves recording false.
     */
    void setupRecording(int deviceId,int internalBufferSize) {
        DeviceInfo deviceInfo = deviceMap.get(deviceId);
        if (deviceInfo==null) {
            Log.e(TAG, "setupRecording: deviceId " + deviceId + " has no entry in deviceMap");
            return;
        }

        StreamingControlRequest recordStreamConfig  = deviceInfo.recordConfig;
        if (recordStreamConfig == null) {
            Log.e(TAG,"setupRecording: recordStreamConfig is null");
            return;
        }
        nativeInterface.claimInterface(recordStreamConfig.getInterfaceNumber());

        AudioFormat af = new AudioFormat(deviceInfo.sampleRate, recordStreamConfig.getChannels(), recordStreamConfig.getBitResolution());
        // The last argument is the negation of isShortPackets.
        ChannelInfo ci = new ChannelInfo(recordStreamConfig.getEndpointAddress(), recordStreamConfig.getAlternateSetting(), 4, recordStreamConfig.getMaxPackets(), 0, BLOCK_SIZE, recordStreamConfig.getSubframeSize(), recordStreamConfig.getBitResolution(), !recordStreamConfig.isShortPackets());
        SampleRateSetter srs = new SampleRateSetter(recordStreamConfig.isSetSamplingFreq(), recordStreamConfig.getEndpointAddress(), recordStreamConfig.isSynchronizedFlag());
        AlternateSettingSwitch ass = new AlternateSettingSwitch(recordStreamConfig.getInterfaceNumber(),recordStreamConfig.getAlternateSetting());
        recordingPipeline = new ProcessingOutputTransfer(nativeInterface, ci, srs, ass, producerErrorHandler);
        usbConsumer = new UsbAudioConsumer(internalBufferSize,gainDb);

        // Consumer and audio format are attached before recording is flagged; the pipeline does
        // not start until startRecording.
        recordingPipeline.setTransfer(usbConsumer);
        recordingPipeline.setCallback(af);
        recording = true;
        RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
    }

    /**
     * Starts the pipeline built by setupRecording; on IOException it releases the stream
     * interface, clears recording, notifies and returns false, which AudioRecordMux turns into
     * state -1.
     */
    boolean startRecording() {
        Log.d(TAG,"startRecording");
        boolean result = true;

        try {
            recordingPipeline.start();
        } catch (IOException e) {
            Log.e(TAG, "startRecording: Error starting record!");
            DeviceInfo deviceInfo = deviceMap.get(activeDeviceId);
            if (deviceInfo != null) {
                if (deviceInfo.recordConfig != null) {
                    nativeInterface.releaseInterface(deviceInfo.recordConfig.getInterfaceNumber());
                }
            } else {
                Log.e(TAG, "startRecording: deviceId " + activeDeviceId + " has no entry in deviceMap");
            }
            result = false;
            recording = false;
            RemoteActionManager.getInstance().setNotification(NotificationResponse.NotificationType.USB_AUDIO, newNotificationKey());
        }
        return result;
    }

    /**
     * Names a few control codes for the log; any other value gives "Unrecognised selector"
     * followed by the number. Called with entity ids from the feature controls.
     */
    private String describeSelector(short selector) {
        String s = "Unrecognised selector " + (int)selector;
        switch (selector) {
            case 7:
                s = "FEATURE_UNIT_AUTOMATIC_GAIN_CONTROL";
                break;
            case 3:
                s = "FEATURE_UNIT_BASS_CONTROL";
                break;
            case 1:
                s = "FEATURE_UNIT_MUTE_CONTROL";
                break;
            case 2:
                s = "FEATURE_UNIT_VOLUME_CONTROL";
                break;
            case 0:
                s = "FU_CONTROL_UNDEFINED";
                break;
        }
        return s;
    }

    /**
     * Prefix plus a per-key counter, e.g. "UsbAudio:1" then "UsbAudio:2"; the AtomicInteger keeps
     * keys distinct even across threads.
     */
    private String newNotificationKey() {
        return "UsbAudio:"+notificationCounter.incrementAndGet();
    }

    public int getGainMode() { return gainMode; }
    public InputConfig.RecordFormat getFormat() { return format; }

}
