package com.torlemex.musicbox;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.Ixdavan.IdResponse;
import com.torlemex.musicbox.Ixdavan.MusicIdSession;
import com.torlemex.musicbox.UsbAudio.AudioRecordMux;
import com.torlemex.musicbox.UsbAudio.UsbAudioManager;
import com.torlemex.musicbox.database.MediaScanner;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;
import com.torlemex.musicbox.utils.XmlEscaper;

import app.usb.transfer.RawTransfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The box's recorder. It captures the selected input, the box's own audio input or a USB audio
 * device, through AudioRecordMux, and on RECORD records it as a clip of the record list: WAV files
 * written by a RawTransfer (WavRecordingConsumer, WavFileWriter, RecordingFileNamer), one file per
 * minute, with the level meter's readings as the record list's levels and the written size as its
 * progress. It also carries out the USB audio remote actions through UsbAudioManager: SELECT
 * records from the chosen device and STOP ends that. When the input's music-ID mode asks for it, a
 * MusicIdSession looks up what the input plays from its latest audio (automatically in the album
 * and track modes, on IXDAVAN in all): the tracks it finds stand in the record list, and those of a
 * clip are saved as the clip's files under the titles found.
 */
public class RecorderService extends Service implements MusicIdSession.MusicIdListener {
    private static final String TAG = "RecorderService";
    private static final String ACTION = "com.torlemex.musicbox.recorder.action.";
    private static final String EXTRA = "com.torlemex.musicbox.recorder.extras.";
    /** The length of a music-ID sample: submitAudio dates a sample this long before it was handed on. */
    private static final int MUSIC_ID_SAMPLE_MS = 6500;

    private static UsbAudioManager usbAudioManager;

    private final Object lock = new Object();
    private AudioRecordMux input;
    private CaptureThread capture;
    private audio.AudioFormat format;
    private RawTransfer clip;
    private File clipDir;
    private int clipId;
    private long clipStartMs;
    private MusicIdSession musicId;
    /** The input's latest audio for the music-ID look-ups, a ring of sampled bytes; null when music ID is off. */
    private byte[] sample;
    private long sampled;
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
                InputConfig.IxdavanMode mode = InputConfig.IxdavanMode.fromCode(intent.getIntExtra(EXTRA + "IXDAVAN_MODE", -1));
                if (mode != null) startMusicId(mode);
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
        } else if (action.equals(ACTION + "IXDAVAN")) {
            // look up what the input plays now
            submitSample(-1);
        } else if (action.equals(ACTION + "SET_GN_MODE")) {
            InputConfig.IxdavanMode mode = InputConfig.IxdavanMode.fromCode(intent.getIntExtra(EXTRA + "IXDAVAN_MODE", -1));
            if (musicId != null && mode != null) musicId.setSearchMode(mode);
        } else if (action.equals(ACTION + "SHUTDOWN")) {
            stopCapture();
            stopSelf();
        } else {
            // saving chosen tracks (REC_ACTION) and the amplifier settings are not this recorder's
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

    /** The input's latest audio is kept from now on for the session, which takes the input's mode. */
    private void startMusicId(InputConfig.IxdavanMode mode) {
        synchronized (lock) {
            if (capture == null) return;
            if (musicId == null) {
                musicId = new MusicIdSession();
                musicId.setListener(this);
            }
            musicId.setSearchMode(mode);
            sample = new byte[format.getSampleRate() * MUSIC_ID_SAMPLE_MS / 1000 * format.getBitsPerSample() / 4];
            sampled = 0;
        }
    }

    /** Hands the input's latest audio, oldest first, to the session: group -1 starts a new response, else it resamples that one. */
    private void submitSample(int group) {
        synchronized (lock) {
            int length = sample == null ? 0 : (int) Math.min(sampled, sample.length);
            if (length == 0) {
                Log.w(TAG, "music ID: no audio to look up");
                return;
            }
            byte[] pcm = new byte[length];
            int head = sampled < sample.length ? 0 : (int) (sampled % sample.length);
            System.arraycopy(sample, head, pcm, 0, length - head);
            System.arraycopy(sample, 0, pcm, length - head, head);
            int frames = length / (format.getBitsPerSample() / 4);
            // the folder also takes the album art found
            musicId.submitAudio(pcm, 0, length, frames, new File(getExternalFilesDir(null), "Recordings").getPath(),
                    format.getSampleRate(), format.getBitsPerSample(), false, group, frames / format.getSampleRate(), 0);
        }
    }

    /** Adds audio read to the sample; the input's first full sample starts the look-ups, unless they are manual. */
    private void keep(byte[] data, int length) {
        long before = sampled;
        for (int done = 0; done < length; ) {
            int at = (int) (sampled % sample.length), n = Math.min(length - done, sample.length - at);
            System.arraycopy(data, done, sample, at, n);
            done += n;
            sampled += n;
        }
        if (before < sample.length && sampled >= sample.length && musicId.getSearchMode() != InputConfig.IxdavanMode.MANUAL) submitSample(-1);
    }

    private void stopCapture() {
        synchronized (lock) {
            // tracks of the input that no clip holds are done with
            if (clip == null && sample != null) musicId.closeRecordingStream(false, null);
            sample = null;
        }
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
            clipStartMs = System.nanoTime() / 1000000L;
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
            clipId = recordList.insertTrack(-1, "file:///Record" + clipDir.getPath(), metadata("Recording " + clipId, null, null));
        }
    }

    private void stopClip() {
        synchronized (lock) {
            if (clip == null) return;
            clip.stop();
            clip = null;
            // the session saves the tracks it found in the clip through queueSave
            if (musicId != null) musicId.closeRecordingStream(true, clipDir.getPath());
            // the clip becomes its first file, which plays
            String[] files = clipDir.list();
            if (files != null && files.length > 0) {
                Arrays.sort(files);
                // an updated track takes a new id
                final int id = clipId, track = RecordList.getInstance(false).updateTrack(clipId, "file://" + new File(clipDir, files[0]).getPath(),
                        metadata("Recording " + clipId, null, null));
                // once in the library, the file's track id becomes the clip's item id: the track that the record list's edit opens
                MediaScannerConnection.scanFile(this, new String[]{new File(clipDir, files[0]).getPath()}, null, (path, uri) -> {
                    if (uri != null) new MediaScanner().start3(path, uri, MediaScanner.OP_SCAN_AUDIO, new Bundle(), (scanned, trackUri, result) ->
                            RecordList.getInstance(false).updateTrack(track, "file://" + path, metadata("Recording " + id, null, null)
                                    .replace("<item id=\"\"", "<item id=\"" + uri.getLastPathSegment() + "\"")));
                });
            }
        }
    }

    /** Each track becomes the clip's file (one a minute) that holds the start of its sample, under the title found. */
    @Override
    public void queueSave(ArrayList<Integer> saveList, boolean isRecording) {
        File[] files;
        long startMs;
        synchronized (lock) {
            files = clipDir == null ? null : clipDir.listFiles();
            startMs = clipStartMs;
        }
        if (files == null || files.length == 0) return;
        Arrays.sort(files);
        for (int id : saveList) {
            IdResponse response = musicId.getResponse(id);
            if (response == null) continue;
            Bundle details = musicId.getTrackDetails(id);
            int file = (int) Math.min(files.length - 1, Math.max(0, (response.getTimestamp() - startMs) / 60000));
            RecordList.getInstance(false).updateTrack(response.getSubmitCount(), "file://" + files[file].getPath(), details == null
                    ? metadata(response.getCurrentTitle(), response.getCurrentAlbum(), response.getCurrentArtist())
                    : metadata(details.getString("trackTitle"), details.getString("albumTitle"), details.getString("trackArtist")));
        }
        musicId.removeTracks(saveList);
    }

    @Override
    public void onResampleDue() {
        submitSample(-1);
    }

    @Override
    public void onUnidentified(IdResponse response) {
        // only look-ups outside the session's responses come here, and this recorder makes none
        Log.i(TAG, "music ID: look-up outside the session, " + response.getState());
    }

    @Override
    public void requestResample(int responseId) {
        submitSample(responseId);
    }

    @Override
    public RecordList getPlaylist() {
        return RecordList.getInstance(false);
    }

    @Override
    public boolean isRecording() {
        return clip != null;
    }

    /** album null: a plain clip. */
    private static String metadata(String title, String album, String artist) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"\" parentID=\"\" restricted=\"1\"><dc:title>"
                + XmlEscaper.escape(title) + "</dc:title>" + (album == null ? "" : "<upnp:album>" + XmlEscaper.escape(album)
                + "</upnp:album><upnp:artist>" + XmlEscaper.escape(artist) + "</upnp:artist>")
                + "<upnp:class>object.item.audioItem</upnp:class></item></DIDL-Lite>";
    }

    /** Reads the input and hands what it reads to the clip, if one records, and to the music-ID sample. */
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
                    if (sample != null) keep(buffer, read);
                }
            }
        }
    }
}
