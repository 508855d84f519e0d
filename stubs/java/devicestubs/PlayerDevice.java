// Stand-in for the music box's player (a device, not rebuilt): publishes, in this process, a
// MediaRenderer with the services no provider of the app offers, and keeps their state for real.
package devicestubs;

import android.content.Context;

import com.torlemex.musicbox.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgInfo1;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgPlaylist1;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgProduct1;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgTime1;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgVolume1;
import org.solnonix.net.device.providers.DvProviderUpnpOrgAVTransport1;
import org.solnonix.net.device.providers.DvProviderUpnpOrgConnectionManager1;
import org.solnonix.net.device.providers.DvProviderUpnpOrgRenderingControl1;

/**
 * The box's player: Product (sources), Playlist (the play queue), Time, Volume, Info and the
 * plain UPnP AVTransport, RenderingControl and ConnectionManager. Its state is real (tracks with
 * their uri and metadata and ids, transport state, shuffle, repeat, volume, mute, source index)
 * and every change is evented.
 * It plays nothing: Time reports the position last sought. Start it with {@link #start(Context)}.
 */
public class PlayerDevice
{
    /** Errors the player answers with: an unknown id and a value out of range. */
    public static final int ERROR_BAD_ID = 800;
    public static final int ERROR_OUT_OF_RANGE = 802;
    static final long VOLUME_MAX = 100;
    static final long TRACKS_MAX = 1000;
    /**
     * Type and name of each source. The app selects input port p as index p + 2: index 2 is port 0,
     * the internal input that its grid leaves out, here UPnP AV; the inputs follow by port (phono,
     * three line, two coaxial, two optical) and the USB audio input comes last.
     */
    static final String[][] SOURCES = {{"Playlist", "Playlist"}, {"Radio", "Radio"}, {"UpnpAv", "UPnP AV"},
            {"Analog", "Phono"}, {"Analog", "Line 1"}, {"Analog", "Line 2"}, {"Analog", "Line 3"},
            {"Digital", "Coaxial 1"}, {"Digital", "Coaxial 2"}, {"Digital", "Optical 1"}, {"Digital", "Optical 2"},
            {"UsbAudio", "USB Audio"}};

    private static PlayerDevice sInstance;

    private final DvDevice iDevice;
    final ProductService iProduct;
    final PlaylistService iPlaylist;
    final TimeService iTime;
    final VolumeService iVolume;
    final InfoService iInfo;
    final AVTransportService iAVTransport;
    final RenderingControlService iRenderingControl;
    final ConnectionManagerService iConnectionManager;

    private PlayerDevice(String aManufacturer, String aModelName, String aFriendlyName)
    {
        // a device keeps its udn: a restarted player is found again under the one the app stored
        iDevice = new DvDevice("player-" + UUID.nameUUIDFromBytes(aFriendlyName.getBytes()));
        iDevice.setAttribute("Upnp.Domain", "upnp.org");
        iDevice.setAttribute("Upnp.Type", "MediaRenderer");
        iDevice.setAttribute("Upnp.Version", "1");
        iDevice.setAttribute("Upnp.FriendlyName", aFriendlyName);
        iDevice.setAttribute("Upnp.Manufacturer", aManufacturer);
        iDevice.setAttribute("Upnp.ModelName", aModelName);
        iProduct = new ProductService(iDevice);
        iPlaylist = new PlaylistService(iDevice);
        iTime = new TimeService(iDevice);
        iVolume = new VolumeService(iDevice);
        iInfo = new InfoService(iDevice);
        iAVTransport = new AVTransportService(iDevice);
        iRenderingControl = new RenderingControlService(iDevice);
        iConnectionManager = new ConnectionManagerService(iDevice);
        iDevice.setEnabled();
    }

    /**
     * Publishes the player, once per process, under a manufacturer and model name that the app
     * counts as the box (its own manufacturer, the product name).
     */
    public static synchronized PlayerDevice start(String aManufacturer, String aModelName, String aFriendlyName)
    {
        if (sInstance == null)
        {
            sInstance = new PlayerDevice(aManufacturer, aModelName, aFriendlyName);
        }
        return sInstance;
    }

    /** Publishes the player as the box: the app's own manufacturer and its product name as model. */
    public static PlayerDevice start(Context aContext)
    {
        return start(aContext.getString(R.string.manufacturer_name), aContext.getString(R.string.app_name),
                aContext.getString(R.string.app_name) + " player");
    }

    /** Withdraws the player: control points see it go. */
    public static synchronized void stop()
    {
        if (sInstance != null)
        {
            sInstance.iDevice.destroy();
            sInstance = null;
        }
    }

    public String getUdn()
    {
        return iDevice.getUdn();
    }

    /** One track of a list: its id, uri and DIDL-Lite metadata. */
    static class Entry
    {
        final long iId;
        final String iUri;
        final String iMetadata;

        Entry(long aId, String aUri, String aMetadata)
        {
            iId = aId;
            iUri = aUri;
            iMetadata = aMetadata;
        }
    }

    /** A list of tracks with ids given in order, as the Playlist service keeps them. */
    static class TrackList
    {
        final List<Entry> iTracks = new ArrayList<Entry>();
        long iNextId = 1;

        int indexOf(long aId)
        {
            for (int i = 0; i < iTracks.size(); i++)
            {
                if (iTracks.get(i).iId == aId)
                {
                    return i;
                }
            }
            return -1;
        }

        Entry get(long aId)
        {
            int i = indexOf(aId);
            return i < 0 ? null : iTracks.get(i);
        }

        /** Inserts after aAfterId (0: at the start) and returns the new id. */
        long insert(long aAfterId, String aUri, String aMetadata)
        {
            int at = aAfterId == 0 ? 0 : indexOf(aAfterId) + 1;
            if (at == 0 && aAfterId != 0)
            {
                throw new ActionError("Id not found", ERROR_BAD_ID);
            }
            if (iTracks.size() >= TRACKS_MAX)
            {
                throw new ActionError("List full", ERROR_OUT_OF_RANGE);
            }
            Entry track = new Entry(iNextId++, aUri, aMetadata);
            iTracks.add(at, track);
            return track.iId;
        }

        void delete(long aId)
        {
            int i = indexOf(aId);
            if (i < 0)
            {
                throw new ActionError("Id not found", ERROR_BAD_ID);
            }
            iTracks.remove(i);
        }

        /** The ids as big-endian 32-bit values. */
        byte[] idArray()
        {
            byte[] a = new byte[iTracks.size() * 4];
            for (int i = 0; i < iTracks.size(); i++)
            {
                putUint(a, i, iTracks.get(i).iId);
            }
            return a;
        }

        /** A TrackList document for the ids given, space separated; unknown ids are skipped. */
        String readList(String aIdList)
        {
            StringBuilder xml = new StringBuilder("<TrackList>");
            for (String id : aIdList.trim().split("\\s+"))
            {
                Entry t = id.isEmpty() ? null : get(Long.parseLong(id));
                if (t != null)
                {
                    xml.append("<Entry><Id>").append(t.iId).append("</Id><Uri>").append(escape(t.iUri))
                       .append("</Uri><Metadata>").append(escape(t.iMetadata)).append("</Metadata></Entry>");
                }
            }
            return xml.append("</TrackList>").toString();
        }
    }

    static void putUint(byte[] aArray, int aIndex, long aValue)
    {
        for (int b = 0; b < 4; b++)
        {
            aArray[aIndex * 4 + b] = (byte)(aValue >> (24 - 8 * b));
        }
    }

    static String escape(String aText)
    {
        return aText == null ? "" : aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Seconds of a DIDL-Lite res duration "h:mm:ss[.f]", 0 if none. */
    static long durationOf(String aMetadata)
    {
        Matcher m = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)").matcher(aMetadata == null ? "" : aMetadata);
        return m.find() ? Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3)) : 0;
    }

    static String formatTime(long aSeconds)
    {
        return String.format("%d:%02d:%02d", aSeconds / 3600, aSeconds / 60 % 60, aSeconds % 60);
    }

    static long parseTime(String aTime)
    {
        long seconds = 0;
        for (String part : aTime.split("\\.")[0].split(":"))
        {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds;
    }

    /** The track now playing changed (uri and metadata, null if none): Time and Info follow it. */
    void trackChanged(String aUri, String aMetadata)
    {
        iTime.propertiesLock();
        iTime.setPropertySeconds(0);
        // Duration is read from the duration attribute in the metadata the control point sent, and
        // is 0 when there is none. The real player takes it from the stream it plays.
        iTime.setPropertyDuration(durationOf(aMetadata));
        iTime.propertiesUnlock();
        iInfo.setTrack(aUri == null ? "" : aUri, aMetadata == null ? "" : aMetadata);
    }

    /** Volume and mute are one amplifier, whichever service sets them. */
    synchronized void setVolume(long aVolume)
    {
        if (aVolume > VOLUME_MAX)
        {
            throw new ActionError("Volume out of range", ERROR_OUT_OF_RANGE);
        }
        iVolume.setPropertyVolume(aVolume);
        iRenderingControl.update();
    }

    synchronized void setMute(boolean aMute)
    {
        iVolume.setPropertyMute(aMute);
        iRenderingControl.update();
    }

    class ProductService extends DvProviderAvOpenhomeOrgProduct1
    {
        ProductService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertySourceCount();
            enablePropertySourceIndex();
            enablePropertySourceXml();
            StringBuilder xml = new StringBuilder("<SourceList>");
            for (String[] s : SOURCES)
            {
                xml.append("<Source><Name>").append(s[1]).append("</Name><Type>").append(s[0])
                   .append("</Type><Visible>true</Visible></Source>");
            }
            setPropertySourceXml(xml.append("</SourceList>").toString());
            setPropertySourceCount(SOURCES.length);
            setPropertySourceIndex(0);
            enableActionSource();
            enableActionSourceIndex();
            enableActionSourceXml();
            enableActionSetSourceIndex();
        }

        protected Source source(IDvInvocation aInvocation, long aIndex)
        {
            if (aIndex >= SOURCES.length)
            {
                throw new ActionError("Source index out of range", ERROR_OUT_OF_RANGE);
            }
            return new Source(SOURCES[(int)aIndex][0], SOURCES[(int)aIndex][1]);
        }

        protected long sourceIndex(IDvInvocation aInvocation)
        {
            return getPropertySourceIndex();
        }

        protected String sourceXml(IDvInvocation aInvocation)
        {
            return getPropertySourceXml();
        }

        protected void setSourceIndex(IDvInvocation aInvocation, long aValue)
        {
            if (aValue >= SOURCES.length)
            {
                throw new ActionError("Source index out of range", ERROR_OUT_OF_RANGE);
            }
            setPropertySourceIndex(aValue);
        }
    }

    class PlaylistService extends DvProviderAvOpenhomeOrgPlaylist1
    {
        private final TrackList iList = new TrackList();

        PlaylistService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyIdArray();
            enablePropertyTransportState();
            enablePropertyId();
            enablePropertyShuffle();
            enablePropertyRepeat();
            setPropertyTransportState("Stopped");
            enableActionPlay();
            enableActionPause();
            enableActionStop();
            enableActionNext();
            enableActionPrevious();
            enableActionSeekId();
            enableActionSeekSecondAbsolute();
            enableActionId();
            enableActionRepeat();
            enableActionSetRepeat();
            enableActionShuffle();
            enableActionSetShuffle();
            enableActionIdArray();
            enableActionTransportState();
            enableActionInsert();
            enableActionReadList();
            enableActionDeleteId();
            enableActionDeleteAll();
        }

        /** Makes aId the current track (0: none) and tells Time and Info. */
        private void select(long aId)
        {
            Entry t = iList.get(aId);
            setPropertyId(t == null ? 0 : aId);
            trackChanged(t == null ? null : t.iUri, t == null ? null : t.iMetadata);
        }

        private void changed()
        {
            setPropertyIdArray(iList.idArray());
        }

        protected synchronized void play(IDvInvocation aInvocation)
        {
            if (iList.iTracks.isEmpty())
            {
                return;
            }
            if (iList.get(getPropertyId()) == null)
            {
                select(iList.iTracks.get(0).iId);
            }
            // Only the reported state becomes Playing. Nothing is fetched or decoded, so Seconds
            // stays at the last sought value and a track never ends by itself; here only Next,
            // Previous, SeekId and deletes change the track. The real player counts the position
            // up as it plays and goes on to the next track when one ends.
            setPropertyTransportState("Playing");
        }

        protected synchronized void pause(IDvInvocation aInvocation)
        {
            if ("Playing".equals(getPropertyTransportState()))
            {
                setPropertyTransportState("Paused");
            }
        }

        protected synchronized void stop(IDvInvocation aInvocation)
        {
            setPropertyTransportState("Stopped");
            iTime.setPropertySeconds(0);
        }

        private void step(int aBy)
        {
            int i = iList.indexOf(getPropertyId());
            int size = iList.iTracks.size();
            if (size == 0)
            {
                return;
            }
            int next = getPropertyShuffle() ? (int)(Math.random() * size) : i + aBy;
            if (next < 0 || next >= size)
            {
                if (!getPropertyRepeat())
                {
                    setPropertyTransportState("Stopped");
                    return;
                }
                next = (next + size) % size;
            }
            select(iList.iTracks.get(next).iId);
        }

        protected synchronized void next(IDvInvocation aInvocation)
        {
            step(1);
        }

        protected synchronized void previous(IDvInvocation aInvocation)
        {
            step(-1);
        }

        protected synchronized void seekId(IDvInvocation aInvocation, long aValue)
        {
            if (iList.get(aValue) == null)
            {
                throw new ActionError("Id not found", ERROR_BAD_ID);
            }
            select(aValue);
            setPropertyTransportState("Playing");
        }

        protected synchronized void seekSecondAbsolute(IDvInvocation aInvocation, long aValue)
        {
            if (aValue > iTime.getPropertyDuration() && iTime.getPropertyDuration() > 0)
            {
                throw new ActionError("Position out of range", ERROR_OUT_OF_RANGE);
            }
            iTime.setPropertySeconds(aValue);
        }

        protected long id(IDvInvocation aInvocation)
        {
            return getPropertyId();
        }

        protected boolean repeat(IDvInvocation aInvocation)
        {
            return getPropertyRepeat();
        }

        protected void setRepeat(IDvInvocation aInvocation, boolean aValue)
        {
            setPropertyRepeat(aValue);
        }

        protected boolean shuffle(IDvInvocation aInvocation)
        {
            return getPropertyShuffle();
        }

        protected void setShuffle(IDvInvocation aInvocation, boolean aValue)
        {
            setPropertyShuffle(aValue);
        }

        protected synchronized IdArray idArray(IDvInvocation aInvocation)
        {
            return new IdArray(0, getPropertyIdArray());
        }

        protected String transportState(IDvInvocation aInvocation)
        {
            return getPropertyTransportState();
        }

        protected synchronized long insert(IDvInvocation aInvocation, long aAfterId, String aUri, String aMetadata)
        {
            long id = iList.insert(aAfterId, aUri, aMetadata);
            changed();
            return id;
        }

        protected synchronized String readList(IDvInvocation aInvocation, String aIdList)
        {
            return iList.readList(aIdList);
        }

        protected synchronized void deleteId(IDvInvocation aInvocation, long aValue)
        {
            iList.delete(aValue);
            if (aValue == getPropertyId())
            {
                select(0);
                setPropertyTransportState("Stopped");
            }
            changed();
        }

        protected synchronized void deleteAll(IDvInvocation aInvocation)
        {
            iList.iTracks.clear();
            select(0);
            setPropertyTransportState("Stopped");
            changed();
        }
    }

    class TimeService extends DvProviderAvOpenhomeOrgTime1
    {
        TimeService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyDuration();
            enablePropertySeconds();
            enableActionTime();
        }

        protected Time time(IDvInvocation aInvocation)
        {
            return new Time(getPropertyDuration(), getPropertySeconds());
        }
    }

    class VolumeService extends DvProviderAvOpenhomeOrgVolume1
    {
        VolumeService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyVolume();
            enablePropertyMute();
            enablePropertyRouteAudioToHdmi();
            enablePropertyAudioToHdmi();
            enablePropertyVolumeMax();
            setPropertyVolumeMax(VOLUME_MAX);
            setPropertyVolume(VOLUME_MAX / 4);
            enableActionSetVolume();
            enableActionVolume();
            enableActionSetMute();
            enableActionMute();
            enableActionSetRouteAudioToHdmi();
            enableActionRouteAudioToHdmi();
            enableActionAudioToHdmi();
            enableActionCharacteristics();
        }

        protected void setVolume(IDvInvocation aInvocation, long aValue)
        {
            PlayerDevice.this.setVolume(aValue);
        }

        protected long volume(IDvInvocation aInvocation)
        {
            return getPropertyVolume();
        }

        protected void setMute(IDvInvocation aInvocation, boolean aValue)
        {
            PlayerDevice.this.setMute(aValue);
        }

        protected boolean mute(IDvInvocation aInvocation)
        {
            return getPropertyMute();
        }

        /** Route 0 plays on the box's own outputs, 1 also on HDMI. */
        protected void setRouteAudioToHdmi(IDvInvocation aInvocation, long aValue)
        {
            if (aValue > 1)
            {
                throw new ActionError("Route out of range", ERROR_OUT_OF_RANGE);
            }
            propertiesLock();
            setPropertyRouteAudioToHdmi(aValue);
            setPropertyAudioToHdmi(aValue == 1);
            propertiesUnlock();
        }

        protected long routeAudioToHdmi(IDvInvocation aInvocation)
        {
            return getPropertyRouteAudioToHdmi();
        }

        protected boolean audioToHdmi(IDvInvocation aInvocation)
        {
            return getPropertyAudioToHdmi();
        }

        protected Characteristics characteristics(IDvInvocation aInvocation)
        {
            return new Characteristics(VOLUME_MAX, VOLUME_MAX);
        }
    }

    class InfoService extends DvProviderAvOpenhomeOrgInfo1
    {
        private String iUri = "";
        private String iMetadata = "";

        InfoService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyBitDepth();
            enablePropertyBitRate();
            enablePropertyCodecName();
            enablePropertyDuration();
            enablePropertySampleRate();
            enableActionTrack();
        }

        /** Details come from the res element of the track's metadata that holds its uri (else the first); the codec is its MIME type. */
        synchronized void setTrack(String aUri, String aMetadata)
        {
            iUri = aUri;
            iMetadata = aMetadata;
            // Bit depth, sample rate, bit rate and codec come only from the attributes of the
            // metadata's res element, and are 0 or empty where those attributes are missing. The
            // real player reports the details of the stream it decodes.
            Matcher res = Pattern.compile("<res([^>]*)>" + Pattern.quote(escape(aUri)) + "</res>").matcher(aMetadata);
            String details = res.find() ? res.group(1) : aMetadata;
            propertiesLock();
            setPropertyDuration(durationOf(aMetadata));
            setPropertyBitDepth(attribute(details, "bitsPerSample"));
            setPropertySampleRate(attribute(details, "sampleFrequency"));
            setPropertyBitRate(attribute(details, "bitrate"));
            Matcher m = Pattern.compile("protocolInfo=\"[^:]*:[^:]*:([^:;\"]*)").matcher(details);
            setPropertyCodecName(m.find() ? m.group(1) : "");
            propertiesUnlock();
        }

        private long attribute(String aMetadata, String aName)
        {
            Matcher m = Pattern.compile(aName + "=\"(\\d+)\"").matcher(aMetadata);
            return m.find() ? Long.parseLong(m.group(1)) : 0;
        }

        protected synchronized Track track(IDvInvocation aInvocation)
        {
            return new Track(iUri, iMetadata);
        }
    }

    class AVTransportService extends DvProviderUpnpOrgAVTransport1
    {
        private String iUri = "";
        private String iMetadata = "";
        private String iNextUri = "";
        private String iNextMetadata = "";
        private String iState = "NO_MEDIA_PRESENT";
        private long iSeconds;

        AVTransportService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyLastChange();
            update();
            enableActionSetAVTransportURI();
            enableActionSetNextAVTransportURI();
            enableActionGetTransportInfo();
            enableActionGetPositionInfo();
            enableActionStop();
            enableActionPlay();
            enableActionPause();
            enableActionSeek();
        }

        /** Events the state as LastChange: Event/InstanceID/&lt;X val="…"/&gt;. */
        private void update()
        {
            setPropertyLastChange("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                    + "<TransportState val=\"" + iState + "\"/><AVTransportURI val=\"" + escape(iUri) + "\"/>"
                    + "<CurrentTrackURI val=\"" + escape(iUri) + "\"/><NextAVTransportURI val=\"" + escape(iNextUri) + "\"/>"
                    + "<CurrentTrackDuration val=\"" + formatTime(durationOf(iMetadata)) + "\"/></InstanceID></Event>");
        }

        private void check(long aInstanceID)
        {
            if (aInstanceID != 0)
            {
                throw new ActionError("Invalid InstanceID", 718);
            }
        }

        protected synchronized void setAVTransportURI(IDvInvocation aInvocation, long aInstanceID, String aCurrentURI, String aCurrentURIMetaData)
        {
            check(aInstanceID);
            iUri = aCurrentURI;
            iMetadata = aCurrentURIMetaData;
            iSeconds = 0;
            if ("NO_MEDIA_PRESENT".equals(iState))
            {
                iState = "STOPPED";
            }
            trackChanged(iUri, iMetadata);
            update();
        }

        protected synchronized void setNextAVTransportURI(IDvInvocation aInvocation, long aInstanceID, String aNextURI, String aNextURIMetaData)
        {
            check(aInstanceID);
            iNextUri = aNextURI;
            iNextMetadata = aNextURIMetaData;
            update();
        }

        protected synchronized GetTransportInfo getTransportInfo(IDvInvocation aInvocation, long aInstanceID)
        {
            check(aInstanceID);
            return new GetTransportInfo(iState, "OK", "1");
        }

        protected synchronized GetPositionInfo getPositionInfo(IDvInvocation aInvocation, long aInstanceID)
        {
            check(aInstanceID);
            String time = formatTime(iSeconds);
            return new GetPositionInfo(iUri.isEmpty() ? 0 : 1, formatTime(durationOf(iMetadata)), iMetadata, iUri, time, time);
        }

        protected synchronized void stop(IDvInvocation aInvocation, long aInstanceID)
        {
            check(aInstanceID);
            if (!"NO_MEDIA_PRESENT".equals(iState))
            {
                iState = "STOPPED";
                iSeconds = 0;
            }
            update();
        }

        protected synchronized void play(IDvInvocation aInvocation, long aInstanceID, String aSpeed)
        {
            check(aInstanceID);
            if ("NO_MEDIA_PRESENT".equals(iState))
            {
                throw new ActionError("Transition not available", 701);
            }
            // Only the state becomes PLAYING and the uri is never fetched. The position therefore
            // stays where the last Seek put it, and the next uri is taken only by Seek with
            // TRACK_NR 2. A playing renderer advances the position and moves to the next uri
            // itself when the current track ends.
            iState = "PLAYING";
            update();
        }

        protected synchronized void pause(IDvInvocation aInvocation, long aInstanceID)
        {
            check(aInstanceID);
            if (!"PLAYING".equals(iState))
            {
                throw new ActionError("Transition not available", 701);
            }
            iState = "PAUSED_PLAYBACK";
            update();
        }

        /** Seeks within the track (REL_TIME / ABS_TIME) or, with TRACK_NR 2, moves to the next uri. */
        protected synchronized void seek(IDvInvocation aInvocation, long aInstanceID, String aUnit, String aTarget)
        {
            check(aInstanceID);
            if ("REL_TIME".equals(aUnit) || "ABS_TIME".equals(aUnit))
            {
                iSeconds = parseTime(aTarget);
            }
            else if ("TRACK_NR".equals(aUnit) && "2".equals(aTarget) && !iNextUri.isEmpty())
            {
                setAVTransportURI(aInvocation, 0, iNextUri, iNextMetadata);
                iNextUri = "";
                iNextMetadata = "";
            }
            else
            {
                throw new ActionError("Seek mode not supported", 710);
            }
            update();
        }
    }

    class RenderingControlService extends DvProviderUpnpOrgRenderingControl1
    {
        RenderingControlService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyLastChange();
            update();
            enableActionGetMute();
            enableActionSetMute();
            enableActionGetVolume();
            enableActionSetVolume();
        }

        /** Events volume and mute as LastChange. */
        void update()
        {
            setPropertyLastChange("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                    + "<Volume channel=\"Master\" val=\"" + iVolume.getPropertyVolume() + "\"/>"
                    + "<Mute channel=\"Master\" val=\"" + (iVolume.getPropertyMute() ? 1 : 0) + "\"/></InstanceID></Event>");
        }

        private void check(long aInstanceID, String aChannel)
        {
            if (aInstanceID != 0 || !"Master".equals(aChannel))
            {
                throw new ActionError("Invalid InstanceID or Channel", 702);
            }
        }

        protected boolean getMute(IDvInvocation aInvocation, long aInstanceID, String aChannel)
        {
            check(aInstanceID, aChannel);
            return iVolume.getPropertyMute();
        }

        protected void setMute(IDvInvocation aInvocation, long aInstanceID, String aChannel, boolean aDesiredMute)
        {
            check(aInstanceID, aChannel);
            PlayerDevice.this.setMute(aDesiredMute);
        }

        protected long getVolume(IDvInvocation aInvocation, long aInstanceID, String aChannel)
        {
            check(aInstanceID, aChannel);
            return iVolume.getPropertyVolume();
        }

        protected void setVolume(IDvInvocation aInvocation, long aInstanceID, String aChannel, long aDesiredVolume)
        {
            check(aInstanceID, aChannel);
            PlayerDevice.this.setVolume(aDesiredVolume);
        }
    }

    class ConnectionManagerService extends DvProviderUpnpOrgConnectionManager1
    {
        ConnectionManagerService(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertySourceProtocolInfo();
            enablePropertySinkProtocolInfo();
            setPropertySinkProtocolInfo("http-get:*:*:*");
            enableActionGetProtocolInfo();
        }

        protected GetProtocolInfo getProtocolInfo(IDvInvocation aInvocation)
        {
            return new GetProtocolInfo(getPropertySourceProtocolInfo(), getPropertySinkProtocolInfo());
        }
    }
}
