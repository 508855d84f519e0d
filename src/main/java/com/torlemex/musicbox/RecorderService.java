package com.torlemex.musicbox;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torlemex.musicbox.UsbAudio.AudioRecordMux;
import com.torlemex.musicbox.UsbAudio.UsbAudioManager;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;

import app.usb.transfer.RawTransfer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The box's recorder. It captures the selected input, the box's own audio input or a USB audio
 * device, through AudioRecordMux, and on RECORD records it as a clip of the record list: WAV files
 * written by a RawTransfer (WavRecordingConsumer, WavFileWriter, RecordingFileNamer), one file per
 * minute, with the level meter's readings as the record list's levels and the written size as its
 * progress. It also carries out the USB audio remote actions through UsbAudioManager: SELECT
 * records from the chosen device and STOP ends that.
 */
public class RecorderService extends Service {
    private static final String TAG = "RecorderService";
    private static final String ACTION = "com.torlemex.musicbox.recorder.action.";
    private static final String EXTRA = "com.torlemex.musicbox.recorder.extras.";

    private static UsbAudioManager usbAudioManager;

    private final Object lock = new Object();
    private AudioRecordMux input;
    private CaptureThread capture;
    private audio.AudioFormat format;
    private RawTransfer clip;
    private File clipDir;
    private int clipId;
    private final String[] levels = new String[2];

    private final Handler levelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0 && msg.what < levels.length) levels[msg.what] = (String) msg.obj;
            RecordList.getInstance(false).setCurrentUri(levels[0] + ";" + levels[1]);
        }
    };
    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            RecordList.getInstance(false).postRawMessage((String) msg.obj);
        }
    };
    /** Reports from the consumer: a finished or broken recording ends the clip. */
    private final Handler statusHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.w(TAG, "status: " + msg.obj);
            RecordList.getInstance(false).postMessage((String) msg.obj);
            stopClip();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static synchronized UsbAudioManager getUsbAudioManager() {
        if (usbAudioManager == null) usbAudioManager = new UsbAudioManager();
        return usbAudioManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);
        if (action == null) return START_NOT_STICKY;
        if (RemoteActionManager.isStart(intent)) {
            handleUsbAudio((UsbAudioRemoteAction) RemoteActionManager.getRemoteAction(intent),
                    (UsbAudioResponse) RemoteActionManager.getRemoteResponse(intent));
        } else if (action.equals(ACTION + "START")) {
            // a box input: recorded only when the input allows it
            stopCapture();
            if ((intent.getFlags() & 1) != 0) {
                // 24-bit capture needs Android 12; before it the input is recorded at 16 bits
                startCapture(-1, intent.getIntExtra(EXTRA + "SAMPLE_RATE", 48000),
                        Build.VERSION.SDK_INT >= 31 ? intent.getIntExtra(EXTRA + "BITS_PER_SAMPLE", 16) : 16);
            }
        } else if (action.equals(ACTION + "STOP")) {
            stopCapture();
        } else if (action.equals(ACTION + "RECORD")) {
            // record() sends flag 1, play() flag 0
            if ((intent.getFlags() & 1) != 0) startClip();
            else stopClip();
        } else if (action.equals(ACTION + "REC_MONITOR")) {
            RecordList.getInstance(false).postFlagEvent(intent.getFlags() == 2);
        } else if (action.equals(ACTION + "CLEAR_CLIP")) {
            Arrays.fill(levels, null);
            RecordList.getInstance(false).setCurrentUri("");
        } else if (action.equals(ACTION + "SWITCH")) {
            // the selected input's settings for the box's audio hardware, as key=value pairs each ended by ';'
            String settings = intent.getStringExtra(ACTION + "SWITCH");
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setParameters(settings.endsWith(";") ? settings : settings + ";");
        } else if (action.equals(ACTION + "SHUTDOWN")) {
            stopCapture();
            stopSelf();
        } else {
            // metadata lookup, saving and the amplifier settings are not this recorder's
            Log.i(TAG, "not handled here: " + action);
        }
        return START_NOT_STICKY;
    }

    private void handleUsbAudio(UsbAudioRemoteAction action, UsbAudioResponse response) {
        if (action == null) return;
        switch (action.getOp()) {
            case SELECT:
                stopCapture();
                startCapture(action.getDeviceId(), getUsbAudioManager().getSampleRate(action.getDeviceId()), 16);
                break;
            case STOP:
                stopCapture();
                break;
            default:
                // true when a recording device went away
                if (getUsbAudioManager().processAction(action, response)) stopCapture();
        }
    }

    /** deviceId -1 is the box's own input; a USB device gives 16-bit stereo. */
    private void startCapture(int deviceId, int sampleRate, int bits) {
        synchronized (lock) {
            if (sampleRate <= 0) {
                Log.e(TAG, "startCapture: no sample rate for device " + deviceId);
                return;
            }
            int bufferSize = sampleRate * bits / 8;
            if (deviceId >= 0) {
                input = new AudioRecordMux(deviceId, bufferSize, getUsbAudioManager());
            } else {
                input = new AudioRecordMux(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                        bits == 24 ? AudioFormat.ENCODING_PCM_24BIT_PACKED : AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            input.startRecording();
            if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "startCapture: input " + deviceId + " does not record");
                input.release();
                input = null;
                return;
            }
            format = new audio.AudioFormat(sampleRate, (short) 2, (short) bits);
            capture = new CaptureThread(input);
            capture.start();
        }
    }

    private void stopCapture() {
        stopClip();
        CaptureThread thread;
        synchronized (lock) {
            thread = capture;
            capture = null;
            if (input != null) input.release();
            input = null;
        }
        if (thread != null) {
            thread.running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.w(TAG, e);
            }
        }
    }

    private void startClip() {
        synchronized (lock) {
            if (clip != null) return;
            if (capture == null) startCapture(-1, 48000, 16);
            if (capture == null) return;
            RecordList recordList = RecordList.getInstance(false);
            clipId = recordList.generateId();
            clipDir = new File(getExternalFilesDir(null), "Recordings/clip" + clipId);
            // one minute per file
            RawTransfer transfer = new RawTransfer(clipDir.getPath(), format.getSampleRate() * format.getBitsPerSample() / 4L * 60, true, 500, null,
                    levelHandler, progressHandler, statusHandler);
            transfer.setCallback(format);
            try {
                transfer.start();
            } catch (IOException e) {
                Log.e(TAG, "startClip", e);
                recordList.postMessage(e.getMessage());
                return;
            }
            clip = transfer;
            clipId = recordList.insertTrack(-1, "file:///Record" + clipDir.getPath(), metadata("Recording " + clipId));
        }
    }

    private void stopClip() {
        synchronized (lock) {
            if (clip == null) return;
            clip.stop();
            clip = null;
            // the clip becomes its first file, which plays
            String[] files = clipDir.list();
            if (files != null && files.length > 0) {
                Arrays.sort(files);
                RecordList.getInstance(false).updateTrack(clipId, "file://" + new File(clipDir, files[0]).getPath(),
                        metadata("Recording " + clipId));
            }
        }
    }

    private static String metadata(String title) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"\" parentID=\"\" restricted=\"1\"><dc:title>"
                + title + "</dc:title><upnp:class>object.item.audioItem</upnp:class></item></DIDL-Lite>";
    }

    /** Reads the input and hands what it reads to the clip, if one records. */
    private class CaptureThread extends Thread {
        private final AudioRecordMux source;
        private volatile boolean running = true;

        CaptureThread(AudioRecordMux source) {
            super("RecorderCapture");
            this.source = source;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[6144]; // whole 16- and 24-bit stereo frames
            while (running) {
                int read = source.read(buffer, 0, buffer.length);
                if (read <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                synchronized (lock) {
                    if (clip != null) {
                        try {
                            clip.writeBytes(buffer, 0, read);
                        } catch (IOException e) {
                            Log.e(TAG, "capture", e);
                        }
                    }
                }
            }
        }
    }
}
