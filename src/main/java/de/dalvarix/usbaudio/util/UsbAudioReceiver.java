package de.dalvarix.usbaudio.util;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Message;

import app.audio.device.AudioDeviceProbe;
import de.dalvarix.usbaudio.request.FeatureUnitControl;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.ui.EndpointPair;
import usb.device.UsbDeviceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * An abstract class for broadcast receivers notifying about the attachment of a
 * USB device. It shares the same code for opening the device.
 * </p>
 * 
 * <p>
 * Interfaces claimed by the Android kernel driver are detached before the
 * device configuration is set and interface 0 is claimed.
 * </p>
 * 
 */
public abstract class UsbAudioReceiver extends BroadcastReceiver {

	private final int bufferSize;
	private final Handler statusHandler;
	private final Handler playbackHandler; 
	private final Handler captureHandler;
	private final Handler mixerHandler;
	private final Handler nameHandler;
	private final Handler infoHandler;
	private final Handler endpointHandler;
	private final HashMap<Integer, ArrayList<byte[]>> descriptorMap;
	private final HashMap<Integer, Integer> altMap;
	private final Handler logHandler;

	private static final LogBuffer log = LogBuffer.getInstance();

	public UsbAudioReceiver(int bufferSize, Handler playbackHandler, Handler captureHandler, Handler mixerHandler,
			Handler infoHandler, Handler nameHandler, Handler statusHandler, Handler endpointHandler,
			HashMap<Integer, ArrayList<byte[]>> descriptorMap, HashMap<Integer, Integer> altMap, Handler logHandler) {
		this.bufferSize = bufferSize;
		this.playbackHandler = playbackHandler;
		this.captureHandler = captureHandler;
		this.mixerHandler = mixerHandler;
		this.infoHandler = infoHandler;
		this.nameHandler = nameHandler;
		this.statusHandler = statusHandler;
		this.endpointHandler = endpointHandler;
		this.descriptorMap = descriptorMap;
		this.altMap = altMap;
		this.logHandler = logHandler;
	}

	/**
	 * This logs the text as an error and also posts it to the status handler for display.
	 */
	private void reportError(String message) {
		log.error(message);
		Message msg = Message.obtain(statusHandler);
		msg.obj = message; 
		statusHandler.sendMessage(msg);
	}
	
	/**
	 * Opens a USB device and reports its controls and streams to the handlers.
	 * 
	 * @param device the native device
	 * @param itemPos the position of the device in the device list
	 * @param name the Android device name, ending in bus and device number
	 * @param fileDescriptor the file descriptor granted by Android or a negative value
	 * 
	 */
	protected void openDevice(UsbDeviceBase device, int itemPos, final String name, int fileDescriptor) {
		// disable the device while it is opened
		device.setEnabled(false); 

		// A non-zero result stops here, before any device list exists, so nothing needs to be
		// freed.
		int ret = device.init(bufferSize * 2); // really needed?
		if (ret != 0) {
			reportError("No memory available!");
			return;
		}

		boolean deviceOpen = false;
		int numDevices = device.createDeviceList();
		System.out.println("Native number devices found: " + numDevices);
		if (numDevices > 0) {
			deviceOpen = true;

			// now match between the Android device index and the native device
			// pos int the list, otherwise the wrong device may be grabbed....
			int pos = 0;
			// With exactly one native device, position 0 is used without matching.
			if (numDevices > 1) {
				if (fileDescriptor < 0) { // enumerating, not with Android USB manager
					pos = itemPos;
				} else {
					// The Android name ends in bus and address. For example,
					// "/dev/bus/usb/001/005" gives bus 1 and address 5.
					String[] parts = name.split("/");
					if (parts.length > 2) {
						// read device address and bus number
						try {
							int bNumber = Integer
									.parseInt(parts[parts.length - 2]);
							int bAddress = Integer
									.parseInt(parts[parts.length - 1]);
							System.out.println("Androids USB device bus="
									+ bNumber + ", device=" + bAddress);
							// setDeviceByPosition changes the current device, so the bus and
							// address getters read position i. With no match, or a parse failure,
							// pos stays 0.
							for (int i = 0; i < numDevices; i++) {
								device.setDeviceByPosition(i);
								System.out.println("Native bus number="
										+ device.getDeviceBusNumber());
								System.out.println("Native device address="
										+ device.getDeviceAddress());
								if ((device.getDeviceAddress() == bAddress)
										&& (device.getDeviceBusNumber() == bNumber)) {
									System.out.println("Matching device found!");
									pos = i;
									break;
								}
							}
						} catch (NumberFormatException nfe) {
							System.out
									.println("USB device name parsing failed - ignoring.");
						}
					}
				}
			}
			device.setDeviceByPosition(pos);
		} else {
			// Without a native list, the device can only be used through a granted descriptor. A
			// negative descriptor leaves the device unopened.
			if (fileDescriptor >= 0) {
				// no enumeration available but special permissions for using
				// the fd given
				ret = device.allocatePrivateDevice(fileDescriptor);
				if (ret == 0) {
					deviceOpen = true;
				}
			}
		}

		if (deviceOpen == true) {
			// The open call chosen here must be paired on teardown: closeExisting with the same
			// descriptor, or close otherwise.
			if (fileDescriptor >= 0) ret = device.openExisting(fileDescriptor); else ret = device.open(); // open device from list if individual privileged access has not been granted
					
			// parse the device descriptors
			if (ret == 0) {
				AudioDeviceProbe probe = new AudioDeviceProbe(device);
				// Manufacturer and product name are sent below even if parsing fails.
				boolean parsed = probe.readDevice(fileDescriptor);

				// send back all info that we have so far!
				Message result = infoHandler.obtainMessage();
				result.obj = probe.getManufacturer();
				infoHandler.sendMessage(result);

				// send back the product name and print the serial
				result = nameHandler.obtainMessage();
				result.obj = probe.getProductName();
				nameHandler.sendMessage(result);

				System.out.println("Serial number string: " + probe.getSerialNumber());

				if (parsed) {
					if (probe.isConfigured()) {

						// detach all interfaces that may have been claimed by the Android
						// kernel driver - otherwise, the claim will fail later on
						Integer[] interfaces = probe.getInterfaceIds();
						if (interfaces != null) {
							for (int i = 0; i < interfaces.length; i++) {
								System.out.println("Detaching interface nr. " + interfaces[i]);
								device.detachKernelDriver(interfaces[i]);
							}
						}						

						// A failing set configuration is only logged; the device
						// is used in any case.
						int status = device.setConfiguration(probe.getProtocol());
						// A busy error with the wanted configuration already active is reported as
						// fine. Any other status is only logged, and the code continues either
						// way.
						if (status != 0) {
							System.out.println("SET CONFIGURATION error=" + status);
							if ((status == -6/* Resource busy*/) && (device.getConfiguration() == probe.getProtocol())) {
								System.out.println("Requested configuration already active - continue!");
							}
						}						

						// A failed claim is only logged, and the controls are still read and sent.
						if (device.claimInterface(0) != 0) {
							System.out.println("Could not claim interface 0!!!");
						}

						// Send all playback controls
						HashMap<Integer, FeatureUnitControl> playFUs = probe.getPlayControls();
						if (playbackHandler != null) {
							// clear first
							result = playbackHandler.obtainMessage();
							// A null message first clears the layout. Handler messages are
							// processed in order, so the controls posted next are added to an
							// empty layout.
							result.obj = null;
							playbackHandler.sendMessage(result);
							// add content
							Iterator<FeatureUnitControl> it = playFUs.values()
									.iterator();
							while (it.hasNext()) {
								FeatureUnitControl fuc = it.next();
								// read out the current value that is already
								// sent back to the UI
								probe.handleFeatureControl(fuc);
								result = playbackHandler.obtainMessage();
								result.obj = fuc;
								playbackHandler.sendMessage(result);
							}
						}

						// Send all capture controls
						if (captureHandler != null) {
							result = captureHandler.obtainMessage();
							result.obj = null;
							captureHandler.sendMessage(result);

							HashMap<Integer, FeatureUnitControl> recordFUs = probe.getRecordControls();
							Iterator<FeatureUnitControl> it = recordFUs.values().iterator();
							while (it.hasNext()) {
								FeatureUnitControl fuc = it.next();
								// read out the current value that is already
								// sent back to the UI
								probe.handleFeatureControl(fuc);
								result = captureHandler.obtainMessage();
								result.obj = fuc;
								captureHandler.sendMessage(result);
							}
						}

						// Send all other feature unit controls
						if (mixerHandler != null) {
							result = mixerHandler.obtainMessage();
							result.obj = null;
							mixerHandler.sendMessage(result);

							HashMap<Integer, FeatureUnitControl> others = probe.getOtherControls();
							Iterator<FeatureUnitControl> it = others.values().iterator();
							while (it.hasNext()) {
								FeatureUnitControl fuc = it.next();
								// read out the current value that is already
								// sent back to the UI
								probe.handleFeatureControl(fuc);
								result = mixerHandler.obtainMessage();
								result.obj = fuc;
								mixerHandler.sendMessage(result);
							}
						}
						
						
						// Endpoint streaming control requests (command, mode,
						// sample rate...)
						ArrayList<StreamingControlRequest> recordReqs = probe.getRecordStreams();
						ArrayList<StreamingControlRequest> playReqs = probe
								.getPlayStreams();
						EndpointPair ep = new EndpointPair(playReqs, recordReqs);
						result = endpointHandler.obtainMessage();
						result.obj = ep;
						endpointHandler.sendMessage(result);
						// Raw descriptors and speed are keyed by list position. They are also
						// stored on the failure paths below.
						descriptorMap.put(itemPos, probe.getRawDescriptors());
						altMap.put(itemPos, probe.getSpeed());
						
						result = logHandler.obtainMessage();
						result.obj = probe.getCalData();
						logHandler.sendMessage(result);

						// enable the device again
						device.setEnabled(true);

					} else {
						reportError("Device not a sound card? Otherwise please report.");
						descriptorMap.put(itemPos, probe.getRawDescriptors());
						altMap.put(itemPos, probe.getSpeed());
						// Teardown runs in the reverse order of setup: interface, open handle,
						// private device, list, library. The device is not re-enabled on this
						// path.
						device.releaseInterface(0); // if it was set before but fails
						if (fileDescriptor < 0) device.close(); else device.closeExisting(fileDescriptor);
						device.freePrivateDevice();
						device.destroyDeviceList();
						device.exit();
					}
				} else {
					reportError("Parser error - please report!");
					descriptorMap.put(itemPos, probe.getRawDescriptors());
					altMap.put(itemPos, probe.getSpeed());
					device.releaseInterface(0); // if it was set before but fails
					if (fileDescriptor < 0) device.close(); else device.closeExisting(fileDescriptor);
					device.freePrivateDevice();
					device.destroyDeviceList();
					device.exit();
				}
			} else {
				reportError("Native open call failed!");
				// Open failed, so there is no interface to release and no handle to close.
				device.freePrivateDevice();
				device.destroyDeviceList();
				device.exit();
			}
		} else {
			reportError("Native layer could not find any devices!");
			// There is no private device here, because allocatePrivateDevice was either not called
			// or failed.
			device.destroyDeviceList();
			device.exit();
		}
	}
};
