/*
 * Stand-in for the CD ripper app's service: speaks the Messenger protocol of CdRipperClient,
 * reports the disc described in stubs/data/cdripper/disc.json (system property cdripper.data
 * points elsewhere) and rips its tracks as real 16-bit stereo tones of the track durations, in the
 * format the client asks for (wav, or flac / mp3 / aac through the app's own AudioFileOutput).
 */
package com.torlemex.cdripper;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlemex.cdripperapi.CdRipperClient.CdDesc;
import com.torlemex.cdripperapi.CdRipperClient.CdMetadata;
import com.torlemex.cdripperapi.CdRipperClient.CdRelease;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

public class CdRipperService extends Service {
    private static final int MSG_CONNECT = 1;
    private static final int MSG_GETCD = 3;
    private static final int MSG_RIPCD = 4;
    private static final int MSG_RIPCD_CANCEL = 5;
    private static final int MSG_EJECT = 6;
    private static final int MSG_CONNECTED = 20;
    private static final int MSG_GETCD_REPLY = 23;
    private static final int MSG_PROGRESS_UPDATE = 24;
    private static final int SAMPLE_RATE = 44100;

    private volatile boolean ejected = false;
    private volatile boolean cancelled = false;
    private HandlerThread thread;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("CdRipperService");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    private static void send(Messenger to, int what, Bundle data) {
        Message reply = Message.obtain(null, what);
        reply.arg1 = 1;     // service version
        if (data != null) {
            reply.setData(data);
        }
        try {
            to.send(reply);
        } catch (RemoteException e) {
            // client gone
        }
    }

    private boolean handle(Message msg) {
        Messenger client = msg.replyTo;
        Bundle data = msg.getData();
        data.setClassLoader(CdRelease.class.getClassLoader());
        switch (msg.what) {
            case MSG_CONNECT:
                send(client, MSG_CONNECTED, null);
                break;
            case MSG_GETCD:
                Bundle reply = new Bundle();
                reply.putParcelable("cdDataList", ejected ? null : readDisc());
                send(client, MSG_GETCD_REPLY, reply);
                break;
            // This stub never clears ejected, so once a client ejects, every later MSG_GETCD is
            // answered with no disc and every later rip reports status 1 at its first selected
            // track. That lasts until the service is created again, whereas a physical drive can
            // take another disc.
            case MSG_EJECT:
                ejected = true;
                // the drive tells its client that the disc is gone
                Bundle none = new Bundle();
                none.putParcelable("cdDataList", null);
                send(client, MSG_GETCD_REPLY, none);
                break;
            case MSG_RIPCD_CANCEL:
                cancelled = true;
                break;
            case MSG_RIPCD:
                cancelled = false;
                CdRelease release = data.getParcelable("cdRelease");
                File output = (File) data.getSerializable("output");
                rip(client, release, data.getInt("trackNum"), output, data.getString("params", "wav"));
                break;
            default:
                break;
        }
        return true;
    }

    private static CdMetadata metadata(JsonObject values) {
        CdMetadata metadata = new CdMetadata();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            metadata.putString(e.getKey(), e.getValue().getAsString());
        }
        return metadata;
    }

    private CdDesc readDisc() {
        File file = new File(System.getProperty("cdripper.data", "stubs/data/cdripper/disc.json"));
        try {
            JsonObject disc = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            ArrayList<CdRelease> releases = new ArrayList<>();
            for (JsonElement r : disc.getAsJsonArray("releases")) {
                JsonObject release = r.getAsJsonObject();
                ArrayList<CdMetadata> tracks = new ArrayList<>();
                for (JsonElement t : release.getAsJsonArray("tracks")) {
                    CdMetadata track = metadata(t.getAsJsonObject());
                    // the disc's audio is played from the drive: each track as a WAV file
                    int number = tracks.size() + 1;
                    File wav = new File(getCacheDir(), "cd/" + number + ".wav");
                    if (!wav.isFile()) {
                        wav.getParentFile().mkdirs();
                        writeWav(wav, track.getInt(CdMetadata.KEY_DURATION), number, null);
                    }
                    track.putString(CdMetadata.KEY_MEDIA_ID, "cd-" + number);
                    track.putString(CdMetadata.KEY_MEDIA_URI, wav.toURI().toString());
                    tracks.add(track);
                }
                releases.add(new CdRelease(release.get("priority").getAsInt(), metadata(release.getAsJsonObject("album")), tracks));
            }
            return new CdDesc(disc.get("toc").getAsString(), releases);
        } catch (IOException | RuntimeException e) {
            return new CdDesc("NOT_AUDIO", new ArrayList<>());
        }
    }

    private void progress(Messenger client, int status, int percent, int track) {
        if (client == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt("status", status);
        data.putInt("progress", percent);
        data.putInt("trackNum", track);
        send(client, MSG_PROGRESS_UPDATE, data);
    }

    /** Rips one track (trackNum 1..n) or, for trackNum <= 0, all of them. */
    private void rip(Messenger client, CdRelease release, int trackNum, File output, String format) {
        ArrayList<CdMetadata> tracks = release.getTracks();
        output.mkdirs();
        for (int i = 1; i <= tracks.size(); i++) {
            if (trackNum > 0 && i != trackNum) {
                continue;
            }
            if (cancelled || ejected) {
                progress(client, 1, 0, i);
                return;
            }
            CdMetadata track = tracks.get(i - 1);
            String title = track.getString(CdMetadata.KEY_TITLE).replaceAll("[/\\\\:*?\"<>|]", "_");
            File file = new File(output, String.format("%02d %s.%s", i, title, format));
            try {
                if ("wav".equals(format)) {
                    writeWav(file, track.getInt(CdMetadata.KEY_DURATION), i, client);
                } else {
                    encode(file, format, release.getAlbum(), track, i, client);
                }
            } catch (IOException | RuntimeException e) {
                progress(client, 2, 0, i);
                return;
            }
        }
        progress(client, 0, 100, 0);
    }

    /** Writes the track's tone in another format, tagged from the release, through the app's writers. */
    private void encode(File file, String format, CdMetadata album, CdMetadata track, int trackNum, Messenger client)
            throws IOException {
        AudioFileOutput out = AudioFileOutput.create(file, format);
        if (out == null) {
            throw new IOException("unknown format " + format);
        }
        int durationMs = track.getInt(CdMetadata.KEY_DURATION);
        out.writeHeader(SAMPLE_RATE, 2, 16, 320000, track.getString(CdMetadata.KEY_TITLE), track.getString(CdMetadata.KEY_ARTIST),
                album.getString(CdMetadata.KEY_ALBUM), album.getString(CdMetadata.KEY_ALBUM_ARTIST), null, album.getString(CdMetadata.KEY_GENRE),
                album.getString(CdMetadata.KEY_DATE), album.getString(CdMetadata.KEY_DISC_NUMBER), Integer.toString(trackNum), durationMs, null);
        writeTone(durationMs, trackNum, client, out::writeAudio);
        out.flush();
        out.close();
    }

    private interface Sink {
        void write(byte[] buffer, int offset, int length) throws IOException;
    }

    private void writeWav(File file, int durationMs, int track, Messenger client) throws IOException {
        int frames = (int) ((long) SAMPLE_RATE * durationMs / 1000);
        int dataLength = frames * 4;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] header = new byte[44];
            put(header, 0, "RIFF");
            putInt(header, 4, 36 + dataLength);
            put(header, 8, "WAVE");
            put(header, 12, "fmt ");
            putInt(header, 16, 16);
            header[20] = 1;                 // PCM
            header[22] = 2;                 // stereo
            putInt(header, 24, SAMPLE_RATE);
            putInt(header, 28, SAMPLE_RATE * 4);
            header[32] = 4;
            header[34] = 16;
            put(header, 36, "data");
            putInt(header, 40, dataLength);
            out.write(header);
            writeTone(durationMs, track, client, out::write);
        }
    }

    /** A sine of 220 Hz times the track number, in 16-bit stereo blocks, reporting progress by tenths. */
    private void writeTone(int durationMs, int track, Messenger client, Sink out) throws IOException {
        int frames = (int) ((long) SAMPLE_RATE * durationMs / 1000);
        byte[] block = new byte[SAMPLE_RATE * 4 / 10];
        double frequency = 220.0 * track;
        int lastPercent = -1;
        for (int frame = 0; frame < frames; ) {
            int count = Math.min(block.length / 4, frames - frame);
            for (int i = 0; i < count; i++) {
                short v = (short) (Math.sin(2 * Math.PI * frequency * (frame + i) / SAMPLE_RATE) * 8000);
                block[i * 4] = block[i * 4 + 2] = (byte) v;
                block[i * 4 + 1] = block[i * 4 + 3] = (byte) (v >> 8);
            }
            out.write(block, 0, count * 4);
            frame += count;
            int percent = (int) (100L * frame / frames);
            if (percent / 10 != lastPercent / 10) {
                lastPercent = percent;
                progress(client, 0, percent, track);
            }
        }
    }

    private static void put(byte[] b, int off, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, off, 4);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
