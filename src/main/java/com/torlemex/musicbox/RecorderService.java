package com.torlemex.musicbox;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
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
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.database.MediaScanner;
import com.torlemex.musicbox.inAppBilling.InAppBillingManager;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediaFormats.WavFile;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;
import com.torlemex.musicbox.utils.XmlEscaper;

import app.usb.transfer.RawTransfer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The box's recorder. It captures the selected input, the box's own audio input or a USB audio
 * device, through AudioRecordMux, and on RECORD records it as a clip of the record list: a cache of
 * WAV files written by a RawTransfer (WavRecordingConsumer, WavFileWriter, RecordingFileNamer), one
 * file per minute, with the level meter's readings as the record list's levels and the written size
 * as its progress. A finished clip becomes one file in the input's record format, handed on to the
 * library with its cache for music edit. It also carries out the USB audio remote actions through
 * UsbAudioManager: SELECT records from the chosen device and STOP ends that, and it applies the
 * input's and the amplifier's settings to the box's audio hardware. When the input's music-ID mode
 * asks for it, a MusicIdSession looks up what the input plays from its latest audio (automatically
 * in the album and track modes, on IXDAVAN in all): the tracks it finds stand in the record list,
 * and those of a finished clip wait there, ready to save, for the record list's REC_ACTION.
 */
public class RecorderService extends Service implements MusicIdSession.MusicIdListener {
    private static final String TAG = "RecorderService";
    private static final String ACTION = "com.torlemex.musicbox.recorder.action.";
    private static final String EXTRA = "com.torlemex.musicbox.recorder.extras.";
    /** The length of a music-ID sample: submitAudio dates a sample this long before it was handed on. */
    private static final int MUSIC_ID_SAMPLE_MS = 6500;
    /** The amplifier settings: the action, its extra and the box's audio hardware parameter it sets. */
    private static final String[][] AMP_SETTINGS = {{"SET_DELAY", "PLAY_DELAY", "Play Delay"}, {"SET_BIAS", "BIAS_TYPE", "Pwramp Bias"},
            {"SET_PWRAMP_MODE", "PWRAMP_MODE", "Pwramp Mode"}, {"SET_LOAD", "LOAD", "Pwramp Load"}};

    private static UsbAudioManager usbAudioManager;

    private final Object lock = new Object();
    private AudioRecordMux input;
    private CaptureThread capture;
    private audio.AudioFormat format;
    private RawTransfer clip;
    private File clipDir;
    private int clipId, entryId;
    /** The format a finished clip and the tracks saved from it take, null: the USB audio screen's; the clip's cache stays WAV. */
    private InputConfig.RecordFormat recordFormat = InputConfig.RecordFormat.WAV;
    /** Tracks the music-ID session found in finished clips, ready to save, by response id. */
    private final HashMap<Integer, ReadyTrack> ready = new HashMap<>();
    /** The overwrite answer given for all (0 keep old, 1 keep new, 2 keep both), -1 while none is. */
    private int overwriteAll = -1;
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
            // the key as PlaybackController writes it
            recordFormat = InputConfig.RecordFormat.fromCode(intent.getIntExtra("com.torlemex.musicboxrecorder.extras.RECORD_FORMAT", 1));
            if (intent.hasExtra(EXTRA + "PLAY_DELAY")) setParameter("Play Delay", intent.getIntExtra(EXTRA + "PLAY_DELAY", 0));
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
        } else if (action.equals(ACTION + "REC_ACTION")) {
            recordAction(intent.getStringExtra("rec_action"));
        } else if (action.equals(ACTION + "SHUTDOWN")) {
            stopCapture();
            stopSelf();
        } else {
            for (String[] setting : AMP_SETTINGS)
                if (action.equals(ACTION + setting[0])) setParameter(setting[2], intent.getIntExtra(EXTRA + setting[1], 0));
        }
        return START_NOT_STICKY;
    }

    /** One setting of the box's audio hardware, ended by ';' as SWITCH ends its own. */
    private void setParameter(String key, int value) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setParameters(key + "=" + value + ";");
    }

    private void handleUsbAudio(UsbAudioRemoteAction action, UsbAudioResponse response) {
        if (action == null) return;
        switch (action.getOp()) {
            case SELECT:
                stopCapture();
                startCapture(action.getDeviceId(), getUsbAudioManager().getSampleRate(action.getDeviceId()), 16);
                recordFormat = null;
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
        AudioRecordMux source;
        synchronized (lock) {
            thread = capture;
            capture = null;
            source = input;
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
        if (source != null) source.release();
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
            // one minute per file, each with an empty INFO list before its samples, as music edit reads a cache file
            RawTransfer transfer = new RawTransfer(clipDir.getPath(), format.getSampleRate() * format.getBitsPerSample() / 4L * 60, true, 500,
                    new byte[]{'L', 'I', 'S', 'T', 4, 0, 0, 0, 'I', 'N', 'F', 'O'},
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
            entryId = recordList.insertTrack(-1, "file:///Record" + clipDir.getPath(), metadata("Recording " + clipId, null, null));
        }
    }

    private void stopClip() {
        synchronized (lock) {
            if (clip == null) return;
            clip.stop();
            clip = null;
            // the clip's cache: one file a minute, named data1.wav on, as music edit and the session read it
            String[] files = clipDir.list();
            if (files != null) Arrays.sort(files);
            for (int i = 0; files != null && i < files.length; i++) new File(clipDir, files[i]).renameTo(new File(clipDir, "data" + (i + 1) + ".wav"));
            // the session saves the tracks it found in the clip through queueSave
            if (musicId != null) musicId.closeRecordingStream(true, clipDir.getPath());
            if (files == null || files.length == 0) return;
            // the clip becomes one file in the input's record format beside its cache, which plays
            final File cache = clipDir, file = new File(clipDir.getPath() + "." + extension());
            final int id = entryId, rate = format.getSampleRate(), bits = format.getBitsPerSample();
            final String title = "Recording " + clipId;
            new Thread(() -> {
                try {
                    long ms = writeTrack(cache, file, rate, bits, 0, Long.MAX_VALUE, title, null, null);
                    handOn(file, cache, rate, 0, ms, false, id, title, null, null);
                } catch (Exception e) {
                    // AAC needs the host's encoder
                    Log.e(TAG, "stopClip", e);
                    RecordList.getInstance(false).postMessage(String.valueOf(e.getMessage()));
                }
            }, "RecorderClip").start();
        }
    }

    /**
     * Hands a finished file on: the record list entry plays it; it is logged in its clip's record log and scanned into
     * the library with the clip's cache, so that music edit can trim or split it from the cache; once scanned, its track
     * id is the entry's item id, the track that the record list's edit opens.
     */
    private void handOn(File file, File cache, int rate, long startMs, long ms, boolean demo, int entry, final String title,
                        final String album, final String artist) throws IOException {
        // an updated entry takes a new id
        final int track = RecordList.getInstance(false).updateTrack(entry, Uri.fromFile(file).toString(), metadata(title, album, artist));
        synchronized (RecorderService.class) {
            RandomAccessFile log = new RandomAccessFile(new File(cache, "record_log.xml"), "rw");
            String end = "</RecordLog>\n", head = log.length() == 0 ? "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<RecordLog>\n<cacheDir frameRate=\""
                    + rate + "\" />\n" : "";
            log.seek(head.isEmpty() ? log.length() - end.length() : 0);
            log.write((head + "<Track path=\"" + XmlEscaper.escape(file.getPath()) + "\" fileNo=\"" + (startMs / 60000 + 1) + "\" frameNo=\""
                    + startMs % 60000 * rate / 1000 + "\" duration=\"" + ms + "\" />\n" + end).getBytes("UTF-8"));
            log.close();
        }
        final Bundle extras = new Bundle();
        extras.putString(MediaScanner.PARAM_CACHE_DIR, cache.getPath());
        extras.putInt(MediaScanner.PARAM_DEMO, demo ? 1 : 0);
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, (path, uri) -> {
            if (uri != null) new MediaScanner().start(path, uri, MediaScanner.OP_SCAN_AUDIO, extras, (scanned, trackUri, result) ->
                    RecordList.getInstance(false).updateTrack(track, Uri.fromFile(file).toString(), metadata(title, album, artist)
                            .replace("<item id=\"\"", "<item id=\"" + uri.getLastPathSegment() + "\"")));
        });
    }

    /**
     * Writes the cached audio from startMs on, at most ms long, as one file in the format its extension names, under the
     * tags given (album null: none); returns the length written in ms.
     */
    private long writeTrack(File cache, File out, int rate, int bits, long startMs, long ms, String title, String album, String artist)
            throws IOException {
        WavFile wav = new WavFile();
        int frameBytes = bits / 4, expandedBytes = bits > 16 ? 8 : 4;
        long skip = startMs * rate / 1000, frames = -skip;
        ArrayList<WavFile.WavInputStream> files = new ArrayList<>();
        for (File file; (file = new File(cache, "data" + (files.size() + 1) + ".wav")).isFile(); frames += files.get(files.size() - 1).getDataLength() / frameBytes) {
            files.add(wav.new WavInputStream(file, 4096 * frameBytes));
            files.get(files.size() - 1).readHeader(file.length());
        }
        frames = Math.max(0, Math.min(frames, ms == Long.MAX_VALUE ? frames : ms * rate / 1000));
        long written = frames;
        // WAV keeps the samples as captured; the other writers take 16-bit samples, or 24-bit ones in 32 bits
        String extension = out.getName().substring(out.getName().lastIndexOf('.') + 1);
        AudioFileOutput output = extension.equals("wav") ? null : AudioFileOutput.create(out, extension);
        WavFile.WavOutputStream wavOut = output == null ? wav.new WavOutputStream(out, 4096 * frameBytes) : null;
        if (output == null) wavOut.writeHeadersWithTags(rate, 2, bits, (int) frames, title, artist, album, artist, null, null, null, null, null, 0, null);
        else output.writeHeader(rate, 2, bits, rate * bits * 2, title, artist, album, artist, null, null, null, null, null,
                (int) (frames * 1000 / rate), null);
        byte[] buffer = new byte[4096 * expandedBytes];
        for (WavFile.WavInputStream in : files) {
            long held = in.getDataLength() / frameBytes;
            if (skip < held && frames > 0) {
                in.skipBytes((int) (skip * frameBytes));
                for (long left = held - skip; left > 0 && frames > 0; ) {
                    int n = (int) Math.min(4096, Math.min(left, frames));
                    if (output == null) wavOut.writeRawSamples(buffer, 0, in.readPcm(buffer, 0, n));
                    else output.writeAudio(buffer, 0, in.readPcmFramesExpanded(buffer, 0, n) / frameBytes * expandedBytes);
                    left -= n;
                    frames -= n;
                }
            }
            skip = Math.max(0, skip - held);
            in.close();
        }
        if (output == null) {
            wavOut.flush();
            wavOut.close();
        } else {
            output.flush();
            output.close();
        }
        return written * 1000 / rate;
    }

    private String extension() {
        InputConfig.RecordFormat chosen = recordFormat != null ? recordFormat : getUsbAudioManager().getFormat();
        return chosen == InputConfig.RecordFormat.FLAC ? "flac" : chosen == InputConfig.RecordFormat.AAC ? "aac" : "wav";
    }

    /** A track the music-ID session found in a finished clip: where the clip's cache holds it, and its tags. */
    private static class ReadyTrack {
        File cache;
        int rate, bits;
        long startMs, ms;
        String title, album, artist;
        /** Saved as a demo, cut to 30 s; asked: waiting for the overwrite answer. */
        boolean demo, asked;
    }

    /** The tracks found in a finished clip wait, ready to save, for the record list's choice; isRecording: the one is the recording itself. */
    @Override
    public void queueSave(ArrayList<Integer> saveList, boolean isRecording) {
        StringBuilder progress = new StringBuilder(isRecording ? "ReadyToSaveDummy" : "ReadyToSave");
        synchronized (lock) {
            // an answer for all holds for one round of saves
            overwriteAll = -1;
            for (int id : saveList) {
                IdResponse response = musicId.getResponse(id);
                if (response == null) continue;
                Bundle details = musicId.getTrackDetails(id);
                ReadyTrack track = new ReadyTrack();
                track.cache = clipDir;
                track.rate = format.getSampleRate();
                track.bits = format.getBitsPerSample();
                // the sample was taken the found offset into the track
                track.startMs = Math.max(0, response.getTimestamp() - Math.max(0, response.getCurrentTrackId()) - clipStartMs);
                track.ms = response.getCurrentDuration() > 0 ? response.getCurrentDuration() : Long.MAX_VALUE;
                track.title = details == null ? response.getCurrentTitle() : details.getString("trackTitle");
                track.album = details == null ? response.getCurrentAlbum() : details.getString("albumTitle");
                track.artist = details == null ? response.getCurrentArtist() : details.getString("trackArtist");
                ready.put(id, track);
                musicId.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.READY, id, true, response.isNoMatch());
                progress.append(";id=").append(id).append(";track=").append(ready.size());
            }
        }
        RecordList.getInstance(false).postRawMessage(progress.toString());
    }

    /**
     * The record list's choice for the tracks ready to save: "buy;abort;" drops them, "buy;demo;id=…;" saves those named as
     * demos, "buy;buy;id=…;" and "save_upto;id=…" (the entry and all above it) save them whole for a credit each,
     * "overwrite;id=…;yesNo=…;all=…" answers for an entry whose file exists (0 keep old, 1 keep new, 2 keep both).
     */
    private void recordAction(String command) {
        Log.i(TAG, "REC_ACTION " + command);
        String[] parts = command == null ? new String[]{""} : command.split(";");
        ArrayList<Integer> ids = new ArrayList<>();
        int answer = -1;
        boolean all = false;
        for (String part : parts) {
            if (part.startsWith("id=")) ids.add(Integer.valueOf(part.substring(3)));
            if (part.startsWith("yesNo=")) answer = Integer.parseInt(part.substring(6));
            if (part.startsWith("all=")) all = part.equals("all=1");
        }
        // the session's lock is taken outside this one, as the session calls in here holding it
        if (command != null && command.startsWith("buy;abort")) {
            ArrayList<Integer> dropped;
            synchronized (lock) {
                dropped = new ArrayList<>(ready.keySet());
                for (int id : dropped) musicId.updateActivity(MusicIdSession.UpdateAction.DELETE, MusicIdSession.ActivityState.READY, id, true, false);
                ready.clear();
            }
            musicId.removeTracks(dropped);
            return;
        }
        synchronized (lock) {
            if (parts[0].equals("save_upto") && !ids.isEmpty()) {
                int upTo = ids.remove(0);
                for (InputChannel entry : RecordList.getInstance(false).getTracks()) {
                    for (int id : ready.keySet()) if (musicId.getResponse(id).getSubmitCount() == entry.getId()) ids.add(id);
                    if (entry.getId() == upTo) break;
                }
            } else if (parts[0].equals("overwrite") && !ids.isEmpty()) {
                int entry = ids.remove(0);
                if (all) overwriteAll = answer;
                for (Map.Entry<Integer, ReadyTrack> track : ready.entrySet())
                    if (track.getValue().asked && (all || musicId.getResponse(track.getKey()).getSubmitCount() == entry)) ids.add(track.getKey());
                save(ids, answer);
                return;
            }
            ids.retainAll(ready.keySet());
            if (ids.isEmpty()) return;
            boolean demo = parts.length > 1 && parts[1].equals("demo");
            // a whole track costs a credit; a demo is free
            if (!demo && !InAppBillingManager.spendCredit(ids.size(), this)) {
                RecordList.getInstance(false).postMessage(getString(R.string.record_noCredit));
                return;
            }
            for (int id : ids) ready.get(id).demo = demo;
            save(ids, -1);
        }
    }

    /** Saves the tracks into the library, in the background; answer: the overwrite answer for them, -1 none yet. */
    private void save(final ArrayList<Integer> ids, final int answer) {
        new Thread(() -> {
            for (int id : ids) {
                ReadyTrack track;
                File file;
                int entry;
                boolean keepOld;
                synchronized (lock) {
                    track = ready.get(id);
                    if (track == null) continue;
                    int choice = answer >= 0 ? answer : overwriteAll;
                    file = MediaFileUtils.createAlbumMusicFile(track.artist, track.album, track.title, null, null, extension());
                    for (int copy = 2; file.exists() && choice == 2; copy++)
                        file = MediaFileUtils.createAlbumMusicFile(track.artist, track.album, track.title + " " + copy, null, null, extension());
                    track.asked = file.exists() && choice < 0;
                    keepOld = file.exists() && choice == 0;
                    musicId.updateActivity(track.asked ? MusicIdSession.UpdateAction.OVERWRITE : keepOld ? MusicIdSession.UpdateAction.DELETE
                            : MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.SAVING, id, true, false);
                    if (track.asked) continue;
                    ready.remove(id);
                    entry = musicId.getResponse(id).getSubmitCount();
                }
                // outside the recorder's lock, as in recordAction
                musicId.removeTracks(new ArrayList<>(Collections.singletonList(id)));
                if (keepOld) continue;
                try {
                    file.getParentFile().mkdirs();
                    long ms = writeTrack(track.cache, file, track.rate, track.bits, track.startMs, track.demo ? Math.min(track.ms, 30000) : track.ms,
                            track.title, track.album, track.artist);
                    handOn(file, track.cache, track.rate, track.startMs, ms, track.demo, entry, track.title, track.album, track.artist);
                } catch (Exception e) {
                    Log.e(TAG, "save", e);
                    RecordList.getInstance(false).postMessage(String.valueOf(e.getMessage()));
                }
            }
        }, "RecorderSave").start();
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
