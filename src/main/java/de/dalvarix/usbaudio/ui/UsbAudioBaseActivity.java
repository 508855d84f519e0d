/*
 * Provides the shared controller logic for an Activity that records from, plays to, or loops audio
 * between the streaming interfaces of a USB audio device. Endpoint lists arrive through
 * deviceConfigHandler, which rebuilds the record and play radio groups. controlsStateHandler then
 * maps the checked formats back to interfaces and sets the ready flags that enable the Record,
 * Play and Loop buttons. The start listeners claim the selected interfaces, build a chain of
 * transfer objects from the chosen format and the buffer and packet counts, and set a running
 * flag. stopHandler reverses this by stopping the chain head and releasing the claimed interfaces.
 * The view fields are not assigned here, and UI changes go through Handler messages so that code
 * on other threads can post them.
 */
package de.dalvarix.usbaudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import app.usb.transfer.InputTransfer;
import app.usb.transfer.OutputTransfer;
import app.usb.transfer.ProcessingOutputTransfer;
import app.usb.transfer.ProcessingTransfer;
import app.usb.transfer.RawTransfer;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.generic.impl.AlternateSettingSwitch;
import de.dalvarix.usbaudio.transfer.generic.impl.SampleRateSetter;
import de.dalvarix.usbaudio.util.LogBuffer;
import de.dalvarix.usbaudio.util.UsbAudioReceiver;
import audio.AudioFormat;
import audio.ChannelInfo;
import usb.device.UsbDeviceBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class for creating an Activity that manages the audio process within a USB device. This skeleton provides
 * much of the event handling.
 */
public abstract class UsbAudioBaseActivity extends Activity {
	/**
	 * Upper limit for usbBufferCount in increaseBuffersListener; decreaseBuffersListener keeps the
	 * count at 2 or more.
	 */
	protected static final int MAX_USB_BUFFERS = 64;
	/**
	 * Upper bound for order; the two order listeners keep it between 1 and this value.
	 */
	protected static final int MAX_ORDER = 8;
	/**
	 * Dialog id requested by showAboutListener and the only id onCreateDialog builds a dialog for.
	 */
	protected static final int ABOUT_DIALOG_ID = 1;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, passed to the RawTransfer created when recording to a
	 * file.
	 */
	private static final long BUFFER_BYTES = 50 * 1024 * 1024;

	protected int usbDeviceId = -1;
	/**
	 * With -1, stopAllListener closes the connection with close(); any other value is passed to
	 * closeExisting() instead.
	 */
	protected int usbDeviceIndex = -1;
	/**
	 * Raw descriptor byte arrays keyed by device id; sendFeedbackListener writes every non-null
	 * array of every entry into the feedback text.
	 */
	protected HashMap<Integer, ArrayList<byte[]>> usbDescriptorsByDevice = new HashMap<Integer, ArrayList<byte[]>>();
	/**
	 * USB speed per device id, printed above that device's descriptors in the feedback text; a
	 * missing key prints as "null".
	 */
	protected HashMap<Integer, Integer> usbSpeeds = new HashMap<Integer, Integer>();

	protected LinearLayout recordLayout;
	protected LinearLayout playLayout;
	protected LinearLayout loopLayout;

	protected RadioGroup recordConfigGroup;
	/**
	 * Kept in the same order as the radio buttons of recordConfigGroup, so a button's id is also
	 * its index in this list.
	 */
	protected ArrayList<StreamFormat> recordConfigs;
	/**
	 * Input endpoints from the last EndpointPair; controlsStateHandler searches them to resolve
	 * selectedRecordInterface.
	 */
	protected ArrayList<StreamingControlRequest> recordInterfaces;
	protected StreamFormat selectedRecordConfig;
	protected StreamingControlRequest selectedRecordInterface;

	protected RadioGroup playConfigGroup;
	/**
	 * Parallel to playConfigGroup in the same way: a button's id equals its index here.
	 */
	protected ArrayList<StreamFormat> playConfigs;
	protected ArrayList<StreamingControlRequest> playInterfaces;
	protected StreamFormat selectedPlayConfig;
	protected StreamingControlRequest selectedPlayInterface;

	/**
	 * A ready flag means the checked format resolved to a device interface; stopHandler uses these
	 * flags to decide which start buttons to enable again.
	 */
	protected boolean recordReady;
	protected boolean playReady;
	protected boolean loopReady;
	/**
	 * Running flags tell stopHandler which transfer chain to stop; the start listeners set one
	 * only after start() returns without an exception.
	 */
	protected boolean recording;
	protected boolean playing;
	protected boolean looping;

	/**
	 * Head of the chain in record, file-record and loop mode; stopHandler stops it when recording
	 * or looping is set.
	 */
	protected ProcessingOutputTransfer recorder;
	protected InputTransfer recordFileWriter;
	/**
	 * Receives data from the head in play mode (from recordFileRecorder) and in loop mode (from
	 * recorder).
	 */
	protected ProcessingTransfer player;
	/**
	 * Head of the play chain; stopHandler stops it when playing is set.
	 */
	protected OutputTransfer recordFileRecorder;
	protected RawTransfer loopFileWriter;

	/**
	 * Output path handed to RawTransfer by startRecordFileListener.
	 */
	protected String recordFilePath;
	/**
	 * Latest descriptor stored by descriptorHandler, also handed to RawTransfer when recording to
	 * a file.
	 */
	protected byte[] lastDescriptor;
	protected Handler recordDataHandler;
	protected Handler recordErrorHandler;

	/**
	 * stopHandler releases it only while it is held.
	 */
	protected PowerManager.WakeLock wakeLock = null;

	protected ViewFlipper controlFlipper;
	protected Button deviceRescanButton;
	protected Button stopAllButton;
	protected Button sendLogButton;
	protected Button closeDeviceButton;
	protected Button aboutButton;
	protected Button exitButton;
	protected Button recordBufferedButton;
	protected Button loopFileButton;
	protected Button recordFileButton;
	protected Button stopButton;
	protected Button recordButton;
	protected Button playButton;
	protected Button loopButton;

	protected Button deviceSelectButton;
	protected ListView deviceList;
	protected ArrayList<UsbDeviceInfo> devices;
	protected ArrayAdapter<UsbDeviceInfo> deviceAdapter;
	protected UsbAudioReceiver deviceFinder;

	protected RadioButton[] channelRadioButtons;
	protected RadioGroup orderRadioGroup;
	protected TextView recordStatusLabel;
	protected TextView playStatusLabel;
	protected TextView orderLabel;
	protected TextView usbBuffersLabel;
	protected TextView isoPacketsLabel;
	/**
	 * order, usbBufferCount and isoPacketCount change only through the plus/minus listeners, each
	 * within its own bounds; the buffer and packet counts are read into every ChannelInfo built
	 * when a stream starts.
	 */
	protected int order;
	protected int usbBufferCount;
	protected int isoPacketCount;

	protected Button sampleRateButton;
	protected SeekBar recordRateSeekBar;
	protected TextView recordRateLabel;
	/**
	 * Rates in Hz produced by the logarithmic seek bar mapping and shown by the two rate handlers.
	 */
	protected int recordRate;
	protected SeekBar playRateSeekBar;
	protected TextView playRateLabel;
	protected int playRate;
	protected ControlViewHandler inputMeterHandler;
	protected ControlViewHandler outputMeterHandler;
	protected ControlViewHandler scopeHandler;
	protected Button orderIncreaseButton;
	protected Button orderDecreaseButton;
	protected Button usbBuffersIncreaseButton;
	protected Button usbBuffersDecreaseButton;
	protected Button isoPacketsIncreaseButton;
	protected Button isoPacketsDecreaseButton;
	protected Button monitorButton;
	protected Button clearLogButton;
	protected Button clearStatsButton;
	protected Button showLogButton;
	protected Button monitorIncreaseButton;
	protected Button monitorDecreaseButton;
	protected ToggleButton monitorToggle;

	protected Button feedbackButton;

	/**
	 * Shared device connection used by every start and stop path to claim and release interfaces;
	 * it is not created in this class.
	 */
	protected UsbDeviceBase usbConnection;

	// event listeners

	protected RadioGroup.OnCheckedChangeListener recordConfigChangeListener = new RadioGroup.OnCheckedChangeListener() {
		// Any change of the checked record format re-runs interface resolution and the button
		// states.
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			controlsStateHandler.sendEmptyMessage(0);
		}
	};
	/**
	 * Same as the record listener, for the play group.
	 */
	protected RadioGroup.OnCheckedChangeListener playConfigChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			controlsStateHandler.sendEmptyMessage(0);
		}
	};
	/**
	 * Rebuilds the record and play radio groups from the current interface lists, adding one
	 * button for each sample rate of each endpoint.
	 */
	protected Handler deviceConfigHandler = new Handler() {
		// Returns one more than the highest alternate among entries with the same bit depth,
		// channel count and sample rate, or 0 if none match. If matching entries report alternates
		// 0 and 1, the result is 2, so identical formats offered by several endpoints each get a
		// distinct entry.
		private int nextIndexOf(ArrayList<StreamFormat> list, StreamFormat format) {
			int maxAlternate = 0;
			for (StreamFormat sf : list) {
				if (sf.getBitDepth() == format.getBitDepth() && sf.getChannels() == format.getChannels() && sf.getSampleRate() == format.getSampleRate()) {
					if (sf.getAlternate() >= maxAlternate) {
						maxAlternate = sf.getAlternate() + 1;
					}
				}
			}
			return maxAlternate;
		}

		@Override
		public void handleMessage(Message msg) {
			// A message without an EndpointPair keeps the current interface lists and only
			// rebuilds the groups, as stopAllListener does after emptying the lists.
			if (msg.obj != null && msg.obj instanceof EndpointPair) {
				EndpointPair interfaces = (EndpointPair) msg.obj;
				recordInterfaces = interfaces.getInEndpoints();
				playInterfaces = interfaces.getOutEndpoints();
			}
			// When both group and list exist, recordInterfaces is iterated without a null check,
			// so it must already be set.
			if (recordConfigGroup != null && recordConfigs != null) {
				recordConfigGroup.removeAllViews();
				recordConfigs.clear();
				// idCounter is both the view id and the index into recordConfigs;
				// controlsStateHandler relies on this when it maps the checked id back to a
				// format.
				int idCounter = 0;
				for (StreamingControlRequest endpoint : recordInterfaces) {
					// An endpoint listing 44100 and 48000 Hz yields two buttons, one per rate.
					for (int sampleRate : endpoint.getSampleRates()) {
						RadioButton button = new RadioButton(getApplicationContext());
						StreamFormat format = new StreamFormat(sampleRate, endpoint.getChannels(), endpoint.getBitResolution());
						System.out.println("Record config: " + format);
						int nextAtlIndex = nextIndexOf(recordConfigs, format);
						// Only a repeated format gets the four-argument constructor carrying its
						// alternate number; the first occurrence uses the three-argument form.
						if (nextAtlIndex > 0) {
							format = new StreamFormat(sampleRate, endpoint.getChannels(), endpoint.getBitResolution(), nextAtlIndex);
						}
						recordConfigs.add(format);
						button.setText(format.toString());
						button.setId(idCounter);
						LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						if (idCounter == 0)
							button.setChecked(true);
						recordConfigGroup.addView(button, idCounter, params);
						idCounter++;
					}
				}
				// Selecting id 0 gives controlsStateHandler a checked id to look up whenever the
				// group has buttons; with no buttons nothing is checked.
				if (idCounter > 0) {
					recordConfigGroup.check(0);
				}
			}
			// Same rebuild for the play side, driven by playInterfaces.
			if (playConfigGroup != null && playConfigs != null) {
				playConfigGroup.removeAllViews();
				playConfigs.clear();
				int idCounter = 0;
				for (StreamingControlRequest endpoint : playInterfaces) {
					for (int sampleRate : endpoint.getSampleRates()) {
						RadioButton button = new RadioButton(getApplicationContext());
						StreamFormat format = new StreamFormat(sampleRate, endpoint.getChannels(), endpoint.getBitResolution());
						System.out.println("Play config: " + format);
						int nextAtlIndex = nextIndexOf(playConfigs, format);
						if (nextAtlIndex > 0) {
							format = new StreamFormat(sampleRate, endpoint.getChannels(), endpoint.getBitResolution(), nextAtlIndex);
						}
						playConfigs.add(format);
						button.setText(format.toString());
						button.setId(idCounter);
						LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						if (idCounter == 0)
							button.setChecked(true);
						playConfigGroup.addView(button, idCounter, params);
						idCounter++;
					}
				}
				if (idCounter > 0) {
					playConfigGroup.check(0);
				}
			}
			// Re-evaluates the buttons even when neither group exists, so the ready flags follow
			// the new interface lists.
			controlsStateHandler.sendEmptyMessage(0);
		}
	};
	/**
	 * Resolves each checked format to an interface, then sets the ready flags and enabled state of
	 * the Play, Record and Loop buttons. It runs after every rebuild and every radio change.
	 */
	protected Handler controlsStateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean found;
			// search if current play options exist on device
			if (playConfigs != null && playButton != null) {
				if (playConfigs.size() > 0) {
					// The checked radio button id is used directly as a list index, which holds
					// because deviceConfigHandler assigns ids 0..n-1 in list order.
					selectedPlayConfig = playConfigs.get(playConfigGroup.getCheckedRadioButtonId());
					found = false;
					// matching formats are counted across all interfaces
					int alternate = 0;
					// Walks the interfaces in the same order deviceConfigHandler built the
					// buttons, counting matches of rate, channels and bit depth; the nth match
					// belongs to the format whose alternate is n. Example: two endpoints both
					// offering 48000 Hz, 2 channels, 16 bits give the second button alternate 1,
					// so the first match raises the counter to 1 and the second match is selected.
					searchLoop: for (StreamingControlRequest intf : playInterfaces) {
						for (int rate : intf.getSampleRates()) {
							if (selectedPlayConfig.getSampleRate() == rate && selectedPlayConfig.getChannels() == intf.getChannels()
									&& selectedPlayConfig.getBitDepth() == intf.getBitResolution()) {
								if (alternate == selectedPlayConfig.getAlternate()) {
									selectedPlayInterface = intf;
									found = true;
									break searchLoop;
								} else {
									alternate++;
								}
							}
						}
					}
					// A format not found on the current interfaces leaves Play disabled.
					if (found == true) {
						playReady = true;
						playButton.setEnabled(true);
					} else {
						playReady = false;
						playButton.setEnabled(false);
					}
				} else {
					playReady = false;
					playButton.setEnabled(false);
				}
			}
			// search if current record options exist on device
			if (recordConfigs != null && recordButton != null) {
				if (recordConfigs.size() > 0) {
					selectedRecordConfig = recordConfigs.get(recordConfigGroup.getCheckedRadioButtonId());
					found = false;
					// matching formats are counted across all interfaces
					int alternate = 0;
					// Same counting search as for play, over recordInterfaces.
					searchLoop: for (StreamingControlRequest intf : recordInterfaces) {
						for (int rate : intf.getSampleRates()) {
							if (selectedRecordConfig.getSampleRate() == rate && selectedRecordConfig.getChannels() == intf.getChannels()
									&& selectedRecordConfig.getBitDepth() == intf.getBitResolution()) {
								if (alternate == selectedRecordConfig.getAlternate()) {
									selectedRecordInterface = intf;
									found = true;
									break searchLoop;
								} else {
									alternate++;
								}
							}
						}
					}
					if (found == true) {
						recordReady = true;
						recordButton.setEnabled(true);
					} else {
						recordReady = false;
						recordButton.setEnabled(false);
					}
				} else {
					recordReady = false;
					recordButton.setEnabled(false);
				}

			}
			// check if both play an record are available at the same rate. If so enable loop button
			if (loopButton != null && playConfigs != null && recordConfigs != null) {
				// Loop needs both sides resolved and equal sample rates, because it uses the
				// record side's AudioFormat for the whole chain; 48000 Hz in with 44100 Hz out
				// leaves Loop disabled.
				if (playReady && recordReady) {
					if (selectedPlayConfig.getSampleRate() == selectedRecordConfig.getSampleRate()) {
						loopReady = true;
						loopButton.setEnabled(true);
					} else {
						loopReady = false;
						loopButton.setEnabled(false);
					}
				} else {
					loopReady = false;
					loopButton.setEnabled(false);
				}
			}
		}
	};

	/**
	 * Builds a mail body with the build info, every stored descriptor and the buffered log lines,
	 * then opens a chooser for ACTION_SEND.
	 */
	protected View.OnClickListener sendFeedbackListener = new View.OnClickListener() {
		private static final String NEWLINE = "\r\n";

		@Override
		public void onClick(View v) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("plain/text");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "What's wrong with my sound card?");
			StringBuffer text = new StringBuffer();
			text.append("App name: " + getPackageName() + NEWLINE);
			text.append(NEWLINE);
			text.append("Manufacturer=" + Build.MANUFACTURER + NEWLINE);
			text.append("Product=" + Build.PRODUCT + NEWLINE);
			text.append("Model=" + Build.MODEL + NEWLINE);
			text.append(NEWLINE);
			text.append("USB descriptor data of my sound card(s):" + NEWLINE);
			text.append(NEWLINE);
			// Cards are numbered from 1 in HashMap key order, which is not sorted by device id.
			int device = 1;
			for (Integer deviceId : usbDescriptorsByDevice.keySet()) {
				ArrayList<byte[]> list = usbDescriptorsByDevice.get(deviceId);
				text.append("Card " + device + ":" + NEWLINE);
				text.append(NEWLINE);
				text.append("USB speed: " + usbSpeeds.get(deviceId) + NEWLINE);
				text.append(NEWLINE);
				// cfg advances only for non-null descriptors, so the generated array names stay
				// consecutive.
				int cfg = 1;
				for (byte[] descr : list) {
					if (descr != null) {
						// Each descriptor is written as a Java short array literal, one unsigned
						// value per byte.
						text.append("private static final short[] descriptor" + (cfg++) + " = new short[]{");
						for (int i = 0; i < descr.length; i++) {
							// Masking with 0xff prints bytes as 0..255; a byte of -1 prints as
							// 255.
							text.append(descr[i] & 0xff);
							if (i < descr.length - 1) {
								text.append(", ");
							}
						}
						text.append("};" + NEWLINE + NEWLINE);
					}
				}
				device++;
			}
			text.append(NEWLINE);
			text.append("Last log messages:" + NEWLINE);
			text.append("------------------" + NEWLINE);
			text.append(NEWLINE);
			// Empty log slots come back as null and are skipped.
			String[] lines = LogBuffer.getInstance().getLines();
			for (int j = 0; j < lines.length; j++) {
				if (lines[j] != null) {
					text.append(lines[j] + NEWLINE);
				}
			}
			text.append(NEWLINE);
			text.append("There is something wrong with my sound card:" + NEWLINE);
			text.append("--------------------------------------------" + NEWLINE);
			text.append("<Place your description here>");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
			// The chooser is started through the clicked view's context.
			v.getContext().startActivity(Intent.createChooser(sendIntent, "Send feedback mail..."));
		}

	};

	/**
	 * Opens the about dialog built in onCreateDialog.
	 */
	protected View.OnClickListener showAboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UsbAudioBaseActivity.this.showDialog(ABOUT_DIALOG_ID);
		}
	};

	/**
	 * Stops any running stream, closes the device, resets selections and flags, then posts
	 * messages that rebuild the config groups and reach the meter and scope handlers with a null
	 * obj.
	 */
	protected View.OnClickListener stopAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// stopHandler is called directly instead of posted, so the transfers stop before the
			// interface and device are released below.
			stopHandler.handleMessage(stopHandler.obtainMessage());
			// Releases interface 0, whichever interfaces the streams claimed.
			usbConnection.releaseInterface(0);
			if (usbDeviceIndex == -1) {
				usbConnection.close();
			} else {
				usbConnection.closeExisting(usbDeviceIndex);
			}
			usbConnection.destroyDeviceList();
			usbConnection.exit();
			recordButton.setEnabled(false);
			playButton.setEnabled(false);
			loopButton.setEnabled(false);
			selectedRecordConfig = null;
			selectedPlayConfig = null;
			recordReady = false;
			playReady = false;
			loopReady = false;
			recording = false;
			playing = false;
			looping = false;
			// Empty lists rather than null, so the rebuild posted next iterates over nothing and
			// leaves both groups empty.
			recordInterfaces = new ArrayList<StreamingControlRequest>();
			playInterfaces = new ArrayList<StreamingControlRequest>();
			Message msg = deviceConfigHandler.obtainMessage();
			deviceConfigHandler.sendMessage(msg);
			Message inputMeterMsg = inputMeterHandler.obtainMessage();
			inputMeterMsg.obj = null;
			inputMeterHandler.sendMessage(inputMeterMsg);
			Message outputMeterMsg = outputMeterHandler.obtainMessage();
			outputMeterMsg.obj = null;
			outputMeterHandler.sendMessage(outputMeterMsg);
			Message scopeMsg = scopeHandler.obtainMessage();
			scopeMsg.obj = null;
			scopeHandler.sendMessage(scopeMsg);
		}
	};
	/**
	 * Records from the selected input interface into an InputTransfer. It reads
	 * selectedRecordConfig and selectedRecordInterface, which are set once recordReady is true.
	 */
	protected View.OnClickListener startRecordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// enable usb
			usbConnection.claimInterface(selectedRecordInterface.getInterfaceNumber());

			// prepare parameters
			AudioFormat audioFormat = new AudioFormat(selectedRecordConfig.getSampleRate(), selectedRecordInterface.getChannels(),
					selectedRecordInterface.getBitResolution());
			// Combines the interface's endpoint address, alternate setting, packet size, subframe
			// size and bit depth with isoPacketCount and usbBufferCount; the last argument is the
			// inverse of isShortPackets().
			ChannelInfo chInfo = new ChannelInfo(selectedRecordInterface.getEndpointAddress(), selectedRecordInterface.getAlternateSetting(), isoPacketCount,
					selectedRecordInterface.getMaxPackets(), 0, usbBufferCount, selectedRecordInterface.getSubframeSize(), selectedRecordInterface
							.getBitResolution(), !selectedRecordInterface.isShortPackets());
			// Carries the interface's sampling-frequency and synchronisation flags and its
			// alternate setting into the transfer.
			SampleRateSetter sampleRateSetter = new SampleRateSetter(selectedRecordInterface.isSetSamplingFreq(), selectedRecordInterface.getEndpointAddress(),
					selectedRecordInterface.isSynchronizedFlag());
			AlternateSettingSwitch intfSwitch = new AlternateSettingSwitch(selectedRecordInterface.getInterfaceNumber(), selectedRecordInterface
					.getAlternateSetting());

			// create transfer and assign handlers
			recorder = new ProcessingOutputTransfer(usbConnection, chInfo, sampleRateSetter, intfSwitch, stopHandler);
			// The recorder passes its data to this writer; both objects get stopHandler.
			recordFileWriter = new InputTransfer(500, stopHandler);
			recorder.setTransfer(recordFileWriter);
			recorder.setCallback(audioFormat);

			// start streaming
			try {
				// Flags and buttons change only if start() returns normally; on IOException the
				// claimed interface is released and the buttons stay as they were.
				recorder.start();
				recording = true;
				recordButton.setEnabled(false);
				playButton.setEnabled(false);
				loopButton.setEnabled(false);
				stopButton.setEnabled(true);
			} catch (IOException e) {
				showToast("Error starting record!");
				usbConnection.releaseInterface(selectedRecordInterface.getInterfaceNumber());
			}
		}
	};

	/**
	 * Same setup as startRecordListener, except the recorder feeds a RawTransfer writing to
	 * recordFilePath with BUFFER_BYTES and lastDescriptor, and a wake lock is taken while
	 * recording.
	 */
	protected View.OnClickListener startRecordFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// enable usb
			usbConnection.claimInterface(selectedRecordInterface.getInterfaceNumber());

			// prepare parameters
			AudioFormat audioFormat = new AudioFormat(selectedRecordConfig.getSampleRate(), selectedRecordInterface.getChannels(),
					selectedRecordInterface.getBitResolution());
			ChannelInfo chInfo = new ChannelInfo(selectedRecordInterface.getEndpointAddress(), selectedRecordInterface.getAlternateSetting(), isoPacketCount,
					selectedRecordInterface.getMaxPackets(), 0, usbBufferCount, selectedRecordInterface.getSubframeSize(), selectedRecordInterface
							.getBitResolution(), !selectedRecordInterface.isShortPackets());
			SampleRateSetter sampleRateSetter = new SampleRateSetter(selectedRecordInterface.isSetSamplingFreq(), selectedRecordInterface.getEndpointAddress(),
					selectedRecordInterface.isSynchronizedFlag());
			AlternateSettingSwitch intfSwitch = new AlternateSettingSwitch(selectedRecordInterface.getInterfaceNumber(), selectedRecordInterface
					.getAlternateSetting());

			// create transfer and assign handlers
			recorder = new ProcessingOutputTransfer(usbConnection, chInfo, sampleRateSetter, intfSwitch, stopHandler);
			// recordDataHandler and recordErrorHandler go to the writer as given; they are not
			// assigned in this class.
			loopFileWriter = new RawTransfer(recordFilePath, BUFFER_BYTES, false, 500, lastDescriptor, recordDataHandler, recordErrorHandler, stopHandler);
			recorder.setTransfer(loopFileWriter);
			recorder.setCallback(audioFormat);

			// start streaming
			try {
				recorder.start();
				// Acquired only after start() succeeded; stopHandler releases it if it is held.
				wakeLock.acquire();
				recording = true;
				recordButton.setEnabled(false);
				playButton.setEnabled(false);
				loopButton.setEnabled(false);
				stopButton.setEnabled(true);
			} catch (IOException e) {
				showToast("Error starting record!");
				usbConnection.releaseInterface(selectedRecordInterface.getInterfaceNumber());
			}
		}
	};

	/**
	 * Plays through the selected output interface. OutputTransfer heads the chain and passes to
	 * the ProcessingTransfer bound to the USB connection.
	 */
	protected View.OnClickListener startPlaybackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// prepare parameters
			usbConnection.claimInterface(selectedPlayInterface.getInterfaceNumber());
			AudioFormat audioFormat = new AudioFormat(selectedPlayConfig.getSampleRate(), selectedPlayInterface.getChannels(), selectedPlayInterface
					.getBitResolution());
			ChannelInfo chInfo = new ChannelInfo(selectedPlayInterface.getEndpointAddress(), selectedPlayInterface.getAlternateSetting(), isoPacketCount,
					selectedPlayInterface.getMaxPackets(), 0, usbBufferCount, selectedPlayInterface.getSubframeSize(), selectedPlayInterface.getBitResolution(),
					!selectedPlayInterface.isShortPackets());
			SampleRateSetter sampleRateSetter = new SampleRateSetter(selectedPlayInterface.isSetSamplingFreq(), selectedPlayInterface.getEndpointAddress(),
					selectedPlayInterface.isSynchronizedFlag());
			AlternateSettingSwitch intfSwitch = new AlternateSettingSwitch(selectedPlayInterface.getInterfaceNumber(), selectedPlayInterface
					.getAlternateSetting());

			// create transfer and assign handlers
			recordFileRecorder = new OutputTransfer(stopHandler);
			player = new ProcessingTransfer(usbConnection, chInfo, sampleRateSetter, intfSwitch, 500, stopHandler);
			recordFileRecorder.setTransfer(player);
			recordFileRecorder.setCallback(audioFormat);

			// start streaming
			try {
				// stopHandler later stops this same head object while playing is set.
				recordFileRecorder.start();
				playing = true;
				recordButton.setEnabled(false);
				playButton.setEnabled(false);
				loopButton.setEnabled(false);
				stopButton.setEnabled(true);
			} catch (IOException e) {
				showToast("Error starting playback!");
				usbConnection.releaseInterface(selectedPlayInterface.getInterfaceNumber());
			}
		}
	};
	/**
	 * Streams the selected input straight into the selected output. Both interfaces are claimed,
	 * and the recorder heads a chain that passes to the player. The single AudioFormat comes from
	 * the record side, which controlsStateHandler only allows when both rates match.
	 */
	protected View.OnClickListener startLoopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// enable usb
			usbConnection.claimInterface(selectedRecordInterface.getInterfaceNumber());
			usbConnection.claimInterface(selectedPlayInterface.getInterfaceNumber());
			// prepare parameters
			AudioFormat audioFormat = new AudioFormat(selectedRecordConfig.getSampleRate(), selectedRecordInterface.getChannels(),
					selectedRecordInterface.getBitResolution());
			ChannelInfo recordChInfo = new ChannelInfo(selectedRecordInterface.getEndpointAddress(), selectedRecordInterface.getAlternateSetting(), isoPacketCount,
					selectedRecordInterface.getMaxPackets(), 0, usbBufferCount, selectedRecordInterface.getSubframeSize(), selectedRecordInterface
							.getBitResolution(), !selectedRecordInterface.isShortPackets());
			SampleRateSetter recordSampleRateSetter = new SampleRateSetter(selectedRecordInterface.isSetSamplingFreq(), selectedRecordInterface.getEndpointAddress(),
					selectedRecordInterface.isSynchronizedFlag());
			AlternateSettingSwitch recordIntfSwitch = new AlternateSettingSwitch(selectedRecordInterface.getInterfaceNumber(), selectedRecordInterface
					.getAlternateSetting());

			// Unlike the one-way paths, the play channel passes usbBufferCount as its fifth
			// argument where they pass 0.
			ChannelInfo playChInfo = new ChannelInfo(selectedPlayInterface.getEndpointAddress(), selectedPlayInterface.getAlternateSetting(), isoPacketCount,
					selectedPlayInterface.getMaxPackets(), usbBufferCount, usbBufferCount, selectedPlayInterface.getSubframeSize(), selectedPlayInterface
							.getBitResolution(), !selectedPlayInterface.isShortPackets());

			SampleRateSetter playSampleRateSetter = new SampleRateSetter(selectedPlayInterface.isSetSamplingFreq(), selectedPlayInterface.getEndpointAddress(),
					selectedPlayInterface.isSynchronizedFlag());
			AlternateSettingSwitch playIntfSwitch = new AlternateSettingSwitch(selectedPlayInterface.getInterfaceNumber(), selectedPlayInterface
					.getAlternateSetting());

			// create transfer and assign handlers
			recorder = new ProcessingOutputTransfer(usbConnection, recordChInfo, recordSampleRateSetter, recordIntfSwitch, stopHandler);
			player = new ProcessingTransfer(usbConnection, playChInfo, playSampleRateSetter, playIntfSwitch, 500, stopHandler);
			recorder.setTransfer(player);
			recorder.setCallback(audioFormat);

			// start streaming
			try {
				recorder.start();
				looping = true;
				recordButton.setEnabled(false);
				playButton.setEnabled(false);
				loopButton.setEnabled(false);
				stopButton.setEnabled(true);
			} catch (IOException e) {
				// On failure both interfaces claimed above are released.
				showToast("Error starting loop!");
				usbConnection.releaseInterface(selectedRecordInterface.getInterfaceNumber());
				usbConnection.releaseInterface(selectedPlayInterface.getInterfaceNumber());
			}
		}
	};

	/**
	 * Posts the stop instead of running it, then releases the wake lock if one exists.
	 */
	protected View.OnClickListener stopListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Message msg = stopHandler.obtainMessage();
			msg.obj = null;
			stopHandler.sendMessage(msg);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	};

	/**
	 * Central stop path, reached from the Stop button, from stopAllListener and from any transfer
	 * given this handler. A String obj is shown as a toast first.
	 */
	protected Handler stopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof String) {
				showToast((String) msg.obj);
			}
			// Each mode stops its own chain head and releases the interfaces its start listener
			// claimed; loop releases both.
			if (recording) {
				recorder.stop();
				usbConnection.releaseInterface(selectedRecordInterface.getInterfaceNumber());
			}
			if (playing) {
				recordFileRecorder.stop();
				usbConnection.releaseInterface(selectedPlayInterface.getInterfaceNumber());
			}
			if (looping) {
				recorder.stop();
				usbConnection.releaseInterface(selectedRecordInterface.getInterfaceNumber());
				usbConnection.releaseInterface(selectedPlayInterface.getInterfaceNumber());
			}
			// Flags are cleared even when nothing was running, so a second stop finds nothing to
			// stop.
			recording = false;
			playing = false;
			looping = false;
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			// Only start buttons whose format still resolves are enabled again.
			if (recordReady) {
				recordButton.setEnabled(true);
			}
			if (playReady) {
				playButton.setEnabled(true);
			}
			if (loopReady) {
				loopButton.setEnabled(true);
			}
			stopButton.setEnabled(false);
		}
	};

	/**
	 * Shows a long toast for each String posted to it on the thread that created the handler, the
	 * one constructing the activity.
	 */
	protected Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof String) {
				String message = (String) msg.obj;
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Lets any thread ask for a toast by posting to toastHandler instead of touching the UI.
	 */
	protected void showToast(String message) {
		Message msg = Message.obtain(toastHandler);
		msg.obj = message;
		toastHandler.sendMessage(msg);
	}

	/**
	 * Maps seek bar progress 0..100 logarithmically onto 0..20000 Hz.
	 */
	protected OnSeekBarChangeListener recordRateSeekListener = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// 100 is clamped to 99 because log10(0) is negative infinity.
			if (progress == 100)
				progress = 99;
			// rate = round((100 - 50 * log10(100 - p)) * 200): p=0 gives 0 Hz, p=50 gives about
			// 3010 Hz, p=90 gives 10000 Hz, p=99 gives 20000 Hz.
			int rate = Math.round((float) (100 - 50 * Math.log10(100 - progress)) * 20000 / 100);
			recordRate = rate;
			recordRateHandler.sendEmptyMessage(0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the play rate is raised to the record rate if lower, keeping play at or
			// above record.
			playRateHandler.sendEmptyMessage(1);
		}

	};
	protected OnSeekBarChangeListener playRateSeekListener = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (progress == 100)
				progress = 99;
			int rate = Math.round((float) (100 - 50 * Math.log10(100 - progress)) * 20000 / 100);
			playRate = rate;
			playRateHandler.sendEmptyMessage(0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the record rate is lowered to the play rate if higher.
			recordRateHandler.sendEmptyMessage(1);
		}

	};

	protected View.OnClickListener decreaseOrderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Keeps order at 1 or more.
			if (order > 1) {
				order--;
				orderHandler.sendEmptyMessage(0);
			}
		}
	};
	protected View.OnClickListener increaseOrderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (order < MAX_ORDER) {
				order++;
				orderHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * what 0 only updates the label; what 1 first lowers recordRate to playRate. Example: record
	 * 12000 and play 8000 both end at 8000.
	 */
	protected Handler recordRateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (playRate < recordRate) {
					recordRate = playRate;
				}
			}
			recordRateLabel.setText(recordRate + " Hz");
		}

	};

	/**
	 * what 1 raises playRate to recordRate when it is lower, then updates the label.
	 */
	protected Handler playRateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (recordRate > playRate) {
					playRate = recordRate;
				}
			}
			playRateLabel.setText(playRate + " Hz");
		}

	};

	protected Handler orderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			orderLabel.setText("Order=" + order);
		}

	};

	protected Handler recordStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof String) {
				String status = (String) msg.obj;
				recordStatusLabel.setText(status);
			}
		}
	};

	protected Handler playStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof String) {
				String status = (String) msg.obj;
				playStatusLabel.setText(status);
			}
		}
	};

	protected View.OnClickListener decreaseBuffersListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Keeps at least 2 USB buffers.
			if (usbBufferCount > 2) {
				usbBufferCount--;
				buffersHandler.sendEmptyMessage(0);
			}
		}
	};
	protected View.OnClickListener increaseBuffersListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (usbBufferCount < MAX_USB_BUFFERS) {
				usbBufferCount++;
				buffersHandler.sendEmptyMessage(0);
			}
		}
	};

	protected Handler buffersHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (usbBuffersLabel != null) {
				usbBuffersLabel.setText("USB buffers=" + usbBufferCount);
			}
		}
	};

	protected View.OnClickListener decreasePacketsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isoPacketCount > 1) {
				isoPacketCount--;
				packetsHandler.sendEmptyMessage(0);
			}
		}
	};
	protected View.OnClickListener increasePacketsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Keeps the ISO packet count within 1..8.
			if (isoPacketCount < 8) {
				isoPacketCount++;
				packetsHandler.sendEmptyMessage(0);
			}
		}
	};

	protected Handler packetsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isoPacketsLabel != null) {
				isoPacketsLabel.setText("ISO packets=" + isoPacketCount);
			}
		}
	};

	/**
	 * Stores the latest byte[] posted here in lastDescriptor for later file recordings; other
	 * payloads are ignored.
	 */
	protected Handler descriptorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof byte[]) {
				lastDescriptor = (byte[]) msg.obj;
			}
		}
	};

	/**
	 * Builds the about dialog for ABOUT_DIALOG_ID and returns null for any other id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == ABOUT_DIALOG_ID) {
			String version = null;
			// If the package info is missing, only the stack trace is printed and the version
			// suffix is left out.
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			// A versionName of 1.2 becomes " v1.2" after the app name.
			String ver = version != null ? " v" + version : "";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) means only the buttons close it: OK cancels it, and the
			// positive button opens the privacy policy in a browser.
			builder.setMessage("USB audio app" + ver + "\n© Sample Soundworks" + "\nhttp://www.soundworks.example/"
					+ "\nUses libusb (http://www.libusb.org) for USB access").setCancelable(false).setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setPositiveButton("Privacy policy", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundworks.example/android_privacy_policy.htm"));
					startActivity(browserIntent);
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

}
