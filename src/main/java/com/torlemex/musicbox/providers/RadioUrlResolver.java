/*
 * Exposes an OpenHome Radio service whose channels are presets held in memory and saved as XML in
 * the app's storage directory. The constructor publishes initial properties, starts a background
 * load of the presets file and registers with the music player. A control point chooses a channel
 * with SetId or SetChannel, and Play then hands that channel to the player; player events come
 * back through update and set the Id and TransportState properties. SetChannel object ids starting
 * with "+preset" or "-preset" edit the list, after which the IdArray property is rebuilt and a
 * background task rewrites the file. Synchronized methods guard the channel list, and presetsLock
 * keeps the file read and the file write from overlapping.
 */
package com.torlemex.musicbox.providers;

import android.os.AsyncTask;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.channel.RadioChannel;
import com.torlemex.musicbox.externalServices.TuneIn.TuneInClient;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.player.MusicPlayer;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.RadioPlayNameEvent;
import com.torlemex.musicbox.player.events.RadioStatusEvent;
import com.torlemex.musicbox.player.events.RadioTrackIdEvent;
import com.torlemex.musicbox.utils.TimeUtils;
import com.torlemex.musicbox.utils.XmlEscaper;

import app.playlist.AshxParser;
import app.playlist.PlaylistParser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgRadio1;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RadioUrlResolver extends DvProviderAvOpenhomeOrgRadio1 implements Observer, MediaListener {

    private static final String LOG_TAG = "PrvRadio";

    private static final String PRESETS_FILE_NAME = "presets.xml";
    /**
     * Declares the DIDL-Lite, dc and upnp namespaces that the elements written by
     * buildDidlMetadata rely on.
     */
    private static final String DIDL_HEADER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
    private static final String DIDL_FOOTER = "</DIDL-Lite>";

    /**
     * One fair permit shared by PresetsLoaderTask and PresetsWriterTask, so the presets file is
     * never read while it is being written.
     */
    private final Semaphore  presetsLock = new Semaphore(1, true);

    int channelCount = 0;

    //For In Memory Presets
    private byte[] idArrayBytes = new byte[100];
    private List<RadioChannel> channels= new ArrayList<>();
    /**
     * Channel sent by SetChannel that is not a preset command; Play uses it when currentChannelId
     * is 0.
     */
    private RadioChannel pendingChannel=null;
    /**
     * -99 until SetId or SetChannel is called, so Play does nothing; 0 means play pendingChannel,
     * and a positive value is the id of a preset to look up.
     */
    private int currentChannelId = -99;

    public RadioUrlResolver(final DvDevice aDevice)
    {
        super(aDevice);

        Log.i(LOG_TAG, "Creating CustomRadio");
        enablePropertyChannelsMax();
        enablePropertyId();
        enablePropertyIdArray();
        enablePropertyMetadata();
        enablePropertyProtocolInfo();
        enablePropertyTransportState();
        enablePropertyUri();

        // Placeholder values so every enabled property has a value before any preset is loaded.
        setPropertyChannelsMax(0);
        setPropertyId(0);
        setPropertyIdArray(idArrayBytes);
        setPropertyMetadata("");
        setPropertyProtocolInfo(OpenHomeService.getInstance().getProtocolInfo());
        setPropertyTransportState("Stopped");
        setPropertyUri("");
        // The load runs on an AsyncTask thread, so the updateIdArray call below may see an empty
        // list; the loader ends with replaceChannels, which publishes the loaded list once it is
        // ready.
        loadPresets();
        updateIdArray();
        propertiesLock();
        setPropertyIdArray(idArrayBytes);
        setPropertyChannelsMax(channels.size());
        propertiesUnlock();
        Log.i(LOG_TAG, "Added Radio Channels: " + channels.size());

        enableActionChannel();
        enableActionChannelsMax();
        enableActionId();
        enableActionIdArray();
        enableActionIdArrayChanged();
        enableActionRead();
        enableActionPause();
        enableActionPlay();
        enableActionProtocolInfo();
        enableActionReadList();
        enableActionSeekSecondAbsolute();
        enableActionSeekSecondRelative();
        enableActionSetChannel();
        enableActionSetId();
        enableActionStop();
        enableActionTransportState();

        // Registers for player events, which arrive in update.
        MusicPlayer.getInstance().addListener(this);
    }

    /**
     * Encodes each channel id as four big-endian bytes: the id becomes a 32-character binary
     * string, the strings are joined and each 8-character slice is parsed back into a byte.
     * Example: id 258 gives "00000000000000000000000100000010", which yields bytes 0, 0, 1, 2. A
     * negative id already has 32 binary digits, so -1 gives four bytes of 255, which byteValue
     * turns into -1. An empty list gives an empty array and ChannelsMax 0.
     */
    private synchronized void updateIdArray() {
        Log.i(LOG_TAG, "Start of UpdateIdArray Radio");
        //The int array is split to bytes so we need num of ints * 4 bytes
        int size = channels.size() * 4;
        StringBuilder stringBuilder = new StringBuilder();
        byte[] bytes = new byte[size];
        for (RadioChannel c:channels
                ) {
            try {
                stringBuilder.append(padLeft(Integer.toBinaryString(c.getId()), 32, '0'));
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.toString());
            }
        }
        String r = stringBuilder.toString();
        byte[] val = new byte[r.length() / 8];
        for (int i = 0; i < val.length; i++) {
            int index = i * 8;
            int j = Integer.parseInt(r.substring(index, index + 8), 2);
            Integer integer = j;
            byte b = integer.byteValue();
            val[i] = b;
        }
        // Kept so callers can republish the same array inside propertiesLock.
        idArrayBytes = val;
        Log.i(LOG_TAG, "End of UpdateIdArray Radio");
        setPropertyIdArray(val);
        setPropertyChannelsMax(channels.size());
    }

    /**
     * An incoming channel replaces an existing one only when its name matches an existing title,
     * ignoring case, and metatextKuva is "station"; the replacement goes to the end of the list,
     * not into the old slot.
     */
    private synchronized void addOrUpdateChannel(String name, String uri, String imageUri, boolean generated, String idInHexFormat, String metatextKuva, String bitrate) {

        String metadata = buildDidlMetadata(name, uri, imageUri, bitrate);

        RadioChannel itemToRemove = null;
        RadioChannel itemToadd = null;
        // Computed before any removal, so a replacement receives a fresh id. Example: with ids 1
        // and 3, updating the channel with id 1 removes it and adds the new entry with id 4.
        int id = nextChannelId();

        try {
            // Parsed as a decimal number; both callers in this class pass "", which fails to
            // parse, so the max + 1 id above is kept.
            id = Integer.parseInt(idInHexFormat);
        } catch (Exception ex) {
            Log.i(LOG_TAG, "Could Not Parse ChannelID: " + idInHexFormat);

        }

        for (RadioChannel chnl: channels
             ) {
            if (name.equalsIgnoreCase(chnl.getTitle()) && metatextKuva.equalsIgnoreCase("station")) {
                itemToRemove = chnl;
                itemToadd = new RadioChannel(uri, metadata, id, name);
                Log.i(LOG_TAG, "Updated Channel: " + itemToadd.getId() + " - " + itemToadd.getUri());
                break;
            }
        }

        if (itemToRemove != null) {
            channels.remove(itemToRemove);
        }

        if (itemToadd == null)
            itemToadd = new RadioChannel(uri, metadata, id, name);

        channels.add(itemToadd);
        Log.i(LOG_TAG, "Added Channel: " + itemToadd.getId() + " - " + itemToadd.getUri());
    }

    /**
     * Builds one DIDL-Lite item whose id and title are the escaped name, whose res holds the
     * escaped stream uri and whose class is a generic audio item. A null uri or name becomes an
     * empty string.
     */
    private String buildDidlMetadata(String name, String uri, String imageUri, String bitrate) {
        StringBuilder stringBuilder = new StringBuilder();
        if (uri == null)
            uri = "";

        if (name == null)
            name = "";

        stringBuilder.append(DIDL_HEADER);
        stringBuilder.append("<item id=\"" + XmlEscaper.escape(name) + "\">");
        stringBuilder.append("<dc:title>");
        stringBuilder.append(XmlEscaper.escape(name));
        stringBuilder.append("</dc:title>");

        //res
        stringBuilder.append("<res");
        if (bitrate != null) {
            try {
                // The bitrate argument is taken as kbit/s and written in bit/s, so "128" becomes
                // bitrate="128000"; a value that is not a number leaves the attribute out.
                int kbits=Integer.valueOf(bitrate) * 1000;
                stringBuilder.append(" bitrate=\"" + kbits + "\"");
            } catch (Exception e) {
            }
        }
        stringBuilder.append(">");
        stringBuilder.append(XmlEscaper.escape(uri));
        stringBuilder.append("</res>");

        //upnp:class
        stringBuilder.append("<upnp:class>");
        //TODO  I think this should be some more accurate ...
        stringBuilder.append("object.item.audioItem");
        stringBuilder.append("</upnp:class>");

        //add image url
        if (imageUri != null && !imageUri.isEmpty()) {
            stringBuilder.append("<upnp:albumArtURI>");
            stringBuilder.append(XmlEscaper.escape(imageUri));
            stringBuilder.append("</upnp:albumArtURI>");
        }

        stringBuilder.append("</item>");
        stringBuilder.append(DIDL_FOOTER);

        return stringBuilder.toString();
    }

    /**
     * Id 0 plays the channel kept by SetChannel. A positive id is matched against a copy of the
     * list, so the lock is held only while copying. A negative id, or an id with no match, plays
     * nothing.
     */
    private void playSelectedChannel() {
        if (currentChannelId == 0 && pendingChannel!=null)
        {
            playChannel(pendingChannel);
        }
        else if (currentChannelId > 0) {
            for (RadioChannel chnl : snapshotChannels()
                    ) {
                if (chnl.getId() == currentChannelId) {
                    playChannel(chnl);
                    break;
                }
            }
        }
    }

    /**
     * Plays the first channel whose title matches, ignoring case; if none matches, nothing
     * happens.
     */
    private synchronized void playChannelByName(String chName) {
        for (RadioChannel chnl : channels
                ) {
            if (chnl.getTitle().equalsIgnoreCase(chName)) {
                playChannel(chnl);
                break;
            }
        }
    }

    /**
     * Turns a channel uri into a direct stream url in two steps. A uri starting with the TuneIn
     * base url is first resolved through AshxParser; if it lists both "aac,mp3", the mp3 variant
     * is tried first and the aac variant second. If nothing is found, the intermediate url becomes
     * null. The result, or the original uri for other hosts, is then passed to PlaylistParser, and
     * the first entry it returns is the stream url. The method returns null when the playlist step
     * gives no entries.
     */
    public static String resolveStreamUrl(RadioChannel channel) {

        String playableUrl = channel.getUri();
        String contentUrl=null;
        boolean isRadioTime = channel.getUri().toLowerCase().startsWith(TuneInClient.baseUrl());
        if (isRadioTime) {
            if (channel.getUri().contains("aac,mp3")) {
                String audioUri = channel.getUri().replace("aac,mp3", "mp3");
                AshxParser ashxParser = new AshxParser();
                LinkedList<String> mp3Url = ashxParser.parse(audioUri);
                if (mp3Url.size() > 0) {
                    Log.i(LOG_TAG, "Selecting mp3: " + audioUri);
                    playableUrl = mp3Url.get(0);
                } else {
                    audioUri = channel.getUri().replace("aac,mp3", "aac");
                    LinkedList<String> aacUrl = ashxParser.parse(audioUri);
                    if (aacUrl.size() > 0) {
                        Log.i(LOG_TAG, "Selecting aac: " + audioUri);
                        playableUrl = aacUrl.get(0);
                    } else {
                        playableUrl = null;
                    }
                }
            } else {
                AshxParser ashxParser = new AshxParser();
                LinkedList<String> aUrl = ashxParser.parse(channel.getUri());
                if (aUrl.size() > 0) {
                    Log.i(LOG_TAG, "Selecting: " + channel.getUri());
                    playableUrl = aUrl.get(0);
                } else {
                    playableUrl = null;
                }
            }
        }
        Log.i(LOG_TAG, "Selected url: " + playableUrl);
        PlaylistParser playlistParser = new PlaylistParser();
        LinkedList<String> c = playlistParser.parse(playableUrl);
        //This should contain one item...
        if (c.size() > 0) {
            contentUrl=c.get(0);
            Log.i(LOG_TAG, "Stream url: " + contentUrl);
        }

        return  contentUrl;
    }


    /**
     * Returns one more than the largest id, or 1 for an empty list, so generated ids are at least
     * 1 and never collide with 0, which Play reads as the pending channel. It iterates the list
     * without locking, so callers must already hold the monitor, as addOrUpdateChannel does.
     */
    private int nextChannelId() {
        int maxId = 0;
        for (RadioChannel c : channels) {
            if (c.getId() > maxId)
                maxId = c.getId();
        }
        return maxId + 1;
    }

    /**
     * Returns a copy taken under the monitor, so callers can iterate while other threads replace
     * or edit the list.
     */
    private synchronized List<RadioChannel> snapshotChannels() {
        return new ArrayList<>(channels);
    }

    /**
     * Adds leading pad characters up to the requested length; a longer input is returned
     * unchanged.
     */
    private String padLeft(String inputString, int length, char padCharacter) {
        StringBuilder stringBuilder = new StringBuilder();
        int diff = length - inputString.length();
        while (diff > 0) {
            stringBuilder.append(padCharacter);
            diff--;
        }
        stringBuilder.append(inputString);
        return stringBuilder.toString();
    }


    private void playChannel(RadioChannel chnl) {

        Log.i(LOG_TAG, "Play Found the Channel: " + chnl.getId());

        MusicPlayer.getInstance().playRadio(chnl);
    }


    ///////****Action Interface Implementation**********///////////


    /**
     * UPnP Action Channel
     * <p>
     * Returns the uri and metadata of the first channel in the list.
     */
    @Override
    protected Channel channel(IDvInvocation invocation) {
        Log.i(LOG_TAG, "Channel" + TimeUtils.describeInvocation(invocation));
        // Reads the current list reference without locking; an empty list yields an empty uri and
        // empty metadata.
        List<RadioChannel> current = channels;
        if (current.isEmpty()) {
            return new DvProviderAvOpenhomeOrgRadio1.Channel("", "");
        }
        RadioChannel chnl=current.get(0);
        return new DvProviderAvOpenhomeOrgRadio1.Channel(chnl.getUri(),chnl.getMetadata());

    }

    /**
     * UPnP Action ChannelsMax
     * <p>
     * Returns the ChannelsMax property.
     */
    @Override
    protected long channelsMax(IDvInvocation invocation) {
        Log.i(LOG_TAG, "ChannelsMax" + TimeUtils.describeInvocation(invocation));
        return getPropertyChannelsMax();
    }

    /**
     * The given list becomes the live list itself, not a copy. The loader calls this with the
     * current list only to re-encode and republish the ids once loading is done.
     */
    public synchronized void replaceChannels(List<RadioChannel> chs)
    {
        Log.i(LOG_TAG, "Start of AddRadioChannels");
        channels = chs;
        updateIdArray();
        propertiesLock();
        setPropertyIdArray(idArrayBytes);
        setPropertyChannelsMax(chs.size());
        propertiesUnlock();
        Log.i(LOG_TAG, "Added Radio Channels: " + chs.size());
    }

    /**
     * UPnP Action Id
     * <p>
     * Returns the Id property of the currently playing channel.
     */
    @Override
    protected long id(IDvInvocation invocation) {
        Log.i(LOG_TAG, "Id" + TimeUtils.describeInvocation(invocation));
        return getPropertyId();
    }

    /**
     * UPnP Action IdArray
     * <p>
     * Returns the list of channel ids, four bytes per id.
     */
    @Override
    protected IdArray idArray(IDvInvocation invocation) {
        Log.i(LOG_TAG, "GetIdArray" + TimeUtils.describeInvocation(invocation));
        byte[] array = getPropertyIdArray();
        // Returns the encoded id bytes with token 0.
        return new IdArray(0, array);

    }

    /**
     * Does nothing when the presets file does not exist; otherwise parsing happens on a background
     * task and this method returns at once.
     */
    public void loadPresets() {
        Log.i(LOG_TAG, "Radio getChannels");
        File rootDir = TimeUtils.getStorageDir(MusicBoxApplication.getContext(), null);
        File file = new File(rootDir, PRESETS_FILE_NAME);
        if (file.exists()) {
            new PresetsLoaderTask().execute(file);
        }
    }

    /**
     * UPnP Action Pause
     * <p>
     * Stops the player.
     */
    @Override
    protected void pause(IDvInvocation invocation) {
        Log.i(LOG_TAG, "Pause" + TimeUtils.describeInvocation(invocation));
        MusicPlayer.getInstance().stop();
    }

    /**
     * UPnP Action Play
     * <p>
     * Plays the channel selected by SetId or SetChannel, if any.
     */
    @Override
    protected void play(IDvInvocation invocation) {
        Log.i(LOG_TAG, "Play" + TimeUtils.describeInvocation(invocation));

        // Also false for the initial -99, so Play before any SetId or SetChannel only logs.
        if (currentChannelId >= 0) {
            Log.i(LOG_TAG, "Play Channel Set: " + currentChannelId);
            playSelectedChannel();
        } else {
            Log.i(LOG_TAG, "Current Channel " + currentChannelId + " Not Playing..");
        }
    }

    /**
     * UPnP Action ProtocolInfo
     * <p>
     * Returns the protocol info supported by the renderer.
     */
    @Override
    protected String protocolInfo(IDvInvocation invocation) {
        Log.i(LOG_TAG, "protocolInfo" + TimeUtils.describeInvocation(invocation));
        return OpenHomeService.getInstance().getProtocolInfo();
    }

    /**
     * UPnP Action Read
     * <p>
     * Returns the metadata of the channel at the given list position.
     *
     * @param index position of the channel in the list
     * @return metadata of this channel
     */
    @Override
    protected String read(IDvInvocation invocation, long index) {
        Log.i(LOG_TAG, "Read: " + index + TimeUtils.describeInvocation(invocation));
        List<RadioChannel> current = channels;
        // An index outside the list returns empty metadata; the long is cast to int only after
        // this check.
        if (index < 0 || index >= current.size()) {
            return "";
        }
        return current.get((int) index).getMetadata();
    }

    /**
     * UPnP Action ReadList
     * <p>
     * Returns all channels; the requested id list is only logged.
     *
     * @param idList XML-encoded list of Channel IDs to get info for.
     * @return channelList List of radio stream info
     */
    @Override
    protected synchronized String readList(IDvInvocation invocation, String idList) {
        Log.i(LOG_TAG, "ReadList: " + idList + TimeUtils.describeInvocation(invocation));
        Log.i(LOG_TAG, "ReadList");

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("<ChannelList>");
        int count=0;
        // Each channel adds its own entry text, so the result lists every channel in list order
        // whatever ids were asked for.
        for (RadioChannel c:channels
                  ) {
            count++;
            stringBuilder.append(c.getEntry());
        }
        stringBuilder.append("</ChannelList>");
        Log.i(LOG_TAG, "ReadList Contains : " + count);

        return stringBuilder.toString();
    }

    /**
     * UPnP Action SeekSecondAbsolute
     * <p>
     * Not supported; the request is only logged.
     */
    @Override
    protected void seekSecondAbsolute(IDvInvocation invocation, long value) {
        Log.i(LOG_TAG, "Seek Absolute" + TimeUtils.describeInvocation(invocation));
    }

    /**
     * UPnP Action SeekSecondRelative
     * <p>
     * Not supported; the request is only logged.
     */
    @Override
    protected void seekSecondRelative(IDvInvocation invocation, int value) {
        Log.i(LOG_TAG, "Seek Relative" + TimeUtils.describeInvocation(invocation));
    }

    /**
     * UPnP Action SetChannel
     * <p>
     * A channel whose item id starts with "+preset" adds or updates a preset, "-preset=&lt;id&gt;" deletes
     * the preset with that id (-1 deletes all). Any other channel is kept to be played by Play.
     *
     * @param uri New channel
     * @param channelMedatadat Metadata describing the channel
     */
    @Override
    protected synchronized void setChannel(IDvInvocation invocation, String uri, String channelMedatadat) {
        Log.i(LOG_TAG, "SetChannel" + TimeUtils.describeInvocation(invocation));

        // The channel is built with id 0 and its object id decides the command: "+preset" adds or
        // updates, "-preset" deletes, and anything else is kept for Play.
        RadioChannel rChannel=new RadioChannel(uri, channelMedatadat,0);

        if (rChannel.getObjectId().startsWith("+preset")) {
            String bitrate=null;
            // The channel bitrate is in bit/s and addOrUpdateChannel expects kbit/s, so 128000 is
            // passed as "128" and buildDidlMetadata later turns it back into 128000.
            if (rChannel.getBitrate()>0)
                bitrate=String.valueOf(rChannel.getBitrate()/1000);

            addOrUpdateChannel(rChannel.getDefaultName(), uri, rChannel.getImageUri(), false, "", "station",bitrate);
            // The id array is rebuilt before the writer starts, so the published ids already match
            // what will be saved.
            updateIdArray();
            new PresetsWriterTask().execute();
        } else if (rChannel.getObjectId().startsWith("-preset")) {
            // The id is the text after the first "="; "-preset=5" deletes id 5 and "-preset=-1"
            // clears the list. Missing or non-numeric text leaves id 0, so nothing changes and
            // nothing is written.
            int index = rChannel.getObjectId().indexOf("=");
            if (index >= 0) {
                int id=0;
                try {
                    id = Integer.parseInt(rChannel.getObjectId().substring(index + 1));
                }
                catch (Exception ex) {

                }
                if (id != 0) {
                    if (id==-1) {
                        //delete all
                        Log.i(LOG_TAG, "delete all presets");
                        channels.clear();
                    }
                    else
                    {
                        RadioChannel presetToDelete=null;
                        for (RadioChannel chnl:channels
                             ) {
                            if (id == chnl.getId()) {
                                presetToDelete=chnl;
                                Log.i(LOG_TAG, "delete preset: " + presetToDelete.getTitle());
                                break;
                            }
                        }
                        if (presetToDelete != null) {
                            channels.remove(presetToDelete);
                        }
                    }
                    // Runs even when no preset had the given id, so the array is republished and
                    // the file rewritten unchanged.
                    updateIdArray();
                    new PresetsWriterTask().execute();
                }
            }
        } else {

                // Setting currentChannelId to 0 makes the next Play use this channel instead of a
                // preset.
                pendingChannel =rChannel;
                currentChannelId = 0;
        }
    }

    /**
     * UPnP Action SetId
     * <p>
     * Selects the channel with the given id to be played by Play.
     *
     * @param value Unique channel ID
     * @param uri only logged
     */
    @Override
    protected void setId(IDvInvocation invocation, long value, String uri) {
        Log.i(LOG_TAG, "Set ID: " + value + " URI: " + uri + TimeUtils.describeInvocation(invocation));
        // The long is cast to int; passing 0 selects the channel last kept by SetChannel.
        currentChannelId = (int) value;
    }

    /**
     * UPnP Action Stop
     * <p>
     * Stops the player.
     */
    @Override
    protected void stop(IDvInvocation invocation) {
        Log.i(LOG_TAG, "Stop" + TimeUtils.describeInvocation(invocation));
        MusicPlayer.getInstance().stop();
    }

    /**
     * UPnP Action TransportState
     * <p>
     * Returns the TransportState property.
     */
    @Override
    protected String transportState(IDvInvocation invocation) {
        Log.i(LOG_TAG, "TransportState" + TimeUtils.describeInvocation(invocation));
        return getPropertyTransportState();

    }

    /**
     * UPnP Action IdArrayChanged
     * <p>
     * Always reports that the id array has not changed.
     */
    @Override
    protected boolean idArrayChanged(IDvInvocation invocation, long value) {
        Log.i(LOG_TAG, "idArrayChanged" + TimeUtils.describeInvocation(invocation));
        return false;
    }


    /**
     * Receives player notifications: status changes set TransportState, track ids set the Id
     * property, and play-by-name requests look a preset up by title. Other event types are
     * ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        PlayerEvent2 event=(PlayerEvent2)arg;
        switch (event.getType())
        {
            case EVENTRADIOSTATUSCHANGED:
                RadioStatusEvent statusEvent=(RadioStatusEvent)event;
                onRadioStatusChanged(statusEvent.getStatus());
                break;
            case EVENTRADIOPLAYINGTRACKID:
                RadioTrackIdEvent trackIdEvent=(RadioTrackIdEvent)event;
                onPlayingTrackId(trackIdEvent.getTrackId());
                break;
            case EVENTRADIOPLAYNAME:
                RadioPlayNameEvent playNameEvent=(RadioPlayNameEvent)event;
                playChannelByName(playNameEvent.getName());
                break;
            default:
                break;
        }
    }

    private void onPlayingTrackId(int id) {
        setPropertyId(id);
    }

    private void onRadioStatusChanged(String status) {
        setPropertyTransportState(status);
    }

    @Override
    public String getName() {
        return "Radio";
    }


    ///////////***** Private Classes ***////////////////////////////
    private class PresetsLoaderTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            boolean locked = false;

            try {
                // If the wait is interrupted, parsing goes ahead without the permit, and the
                // locked flag stops it from being released later.
                presetsLock.acquire();
                locked = true;
            } catch (InterruptedException e) {}
            File file = params[0];
            Log.v(LOG_TAG, "Reading presets file");
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                // External entities are never loaded
                docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                Document document = docBuilder.parse(file);
                Node node = document.getFirstChild();
                // Only a first node named Presets is read; inside it, only Entry children count,
                // and within each entry only Name, Uri, ImageUri and Bitrate are read. Whitespace
                // text nodes fall through these checks.
                if (node.getNodeName().equals("Presets")) {
                    NodeList children = node.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node item = children.item(i);
                        if (item.getNodeName().equals("Entry")) {
                            NodeList grandChildren = item.getChildNodes();
                            String name = null;
                            String uri = null;
                            String imageUri = null;
                            String bitrate=null;
                            for (int j = 0; j < grandChildren.getLength(); j++) {
                                Node grandChild = grandChildren.item(j);
                                if (grandChild.getNodeName().equals("Name")) {
                                    name = grandChild.getTextContent();
                                } else if (grandChild.getNodeName().equals("Uri")) {
                                    uri = grandChild.getTextContent();
                                } else if (grandChild.getNodeName().equals("ImageUri")) {
                                    imageUri = grandChild.getTextContent();
                                }
                                else if (grandChild.getNodeName().equals("Bitrate")) {
                                    bitrate = grandChild.getTextContent();
                                }
                            }
                            // Any element missing from an entry is passed on as null.
                            addOrUpdateChannel(name, uri, imageUri, false, "", "station",bitrate);
                        }
                    }
                }
            } catch (Exception ex) {
                // On a parse error, entries added before the failure stay in the list.
                Log.e(LOG_TAG, "ReadPresets: " + ex);
            }
            if (locked) {
                // The permit is released before replaceChannels, so the file lock is never held
                // while waiting for this object's monitor.
                presetsLock.release();
            }
            replaceChannels(channels);
            return null;
        }
    }



    /**
     * Writes the preset list back to presets.xml in the format PresetsLoaderTask reads.
     */
    private class PresetsWriterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder presetsEntriesData = new StringBuilder();
            presetsEntriesData.append("<Presets>");
            // The snapshot is taken before the file lock, so edits made after this point are
            // written by the next writer task.
            for (RadioChannel ch:snapshotChannels()) {
                presetsEntriesData.append("<Entry>");
                presetsEntriesData.append("<Name>");
                presetsEntriesData.append(XmlEscaper.escape(ch.getTitle()));
                presetsEntriesData.append("</Name>");
                presetsEntriesData.append("<Uri>");
                presetsEntriesData.append(XmlEscaper.escape(ch.getUri()));
                presetsEntriesData.append("</Uri>");
                presetsEntriesData.append("<ImageUri>");
                // ImageUri is written for every entry; the loader reads an empty one back as an
                // empty string, which buildDidlMetadata omits.
                presetsEntriesData.append(XmlEscaper.escape(ch.getImageUri()));
                presetsEntriesData.append("</ImageUri>");
                if (ch.getBitrate()>0) {
                    presetsEntriesData.append("<Bitrate>");
                    // Stored in kbit/s, the unit buildDidlMetadata expects when the file is loaded
                    // again.
                    presetsEntriesData.append(String.valueOf(ch.getBitrate() / 1000));
                    presetsEntriesData.append("</Bitrate>");
                }
                presetsEntriesData.append("</Entry>");
            }
            presetsEntriesData.append("</Presets>");
            boolean locked = false;
            try {
                // Held until the file is closed, so a loader never parses a half-written file.
                presetsLock.acquire();
                locked = true;
            } catch (InterruptedException e) {}
            String presetsEntriesDataStr = presetsEntriesData.toString();
            PrintWriter pw = null;
            File rootDir = TimeUtils.getStorageDir(MusicBoxApplication.getContext(), null);
            File file = new File(rootDir, PRESETS_FILE_NAME);
            try {
                presetsEntriesDataStr = new String(presetsEntriesDataStr.getBytes(), "UTF-8");
                // Creating a PrintWriter on the file truncates any existing presets file; close in
                // the finally block flushes the text and frees the file even after an error.
                pw = new PrintWriter(file);
                pw.print(presetsEntriesDataStr);
            }
            catch(Exception ex) {
                Log.e(LOG_TAG, "WritePresets exception: " + ex);
            }
            finally {
                if (pw != null) {
                    pw.close();
                }
            }
            if (locked) {
                presetsLock.release();
            }
            return null;
        }
    }
}
