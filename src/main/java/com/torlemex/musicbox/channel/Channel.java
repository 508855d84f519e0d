package com.torlemex.musicbox.channel;

import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.utils.XmlEscaper;

import java.io.Serializable;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of a track list, radio list or record list: its id in that list, its uri and its
 * DIDL-Lite metadata. The getters read the metadata's item: the id attribute, dc:title,
 * upnp:artist, upnp:album, upnp:genre, dc:date, upnp:originalTrackNumber, upnp:albumArtURI,
 * upnp:class, and the first res element (its text and attributes). Contributors, album art
 * entries and resources come from the item as DidlObject parses it (refresh).
 */
public class Channel implements Serializable {

	private String uri = "";
	private String metadata = "";
	private int id;
	private String upnpClass;
	private Bookmark bookmark;
	private transient DidlObject item;

	public Channel() {
	}

	public Channel(String uri, String metadata, int id) {
		this.uri = uri == null ? "" : uri;
		this.metadata = metadata == null ? "" : metadata;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * The uri given, or the res element's text when none was given.
	 */
	public String getUri() {
		return uri.isEmpty() ? element("res") : uri;
	}

	public String getMetadata() {
		return metadata;
	}

	/**
	 * The id attribute of the metadata's item.
	 */
	public String getObjectId() {
		return attribute("item", "id");
	}

	public String getTitle() {
		return element("dc:title");
	}

	/**
	 * The title, or the uri when the metadata has none.
	 */
	public String getDefaultName() {
		String title = getTitle();
		return title.isEmpty() ? uri : title;
	}

	public String getArtist() {
		String artist = element("upnp:artist");
		return artist.isEmpty() ? element("dc:creator") : artist;
	}

	/**
	 * The id of the artist container the track's upnp:artist links to, null if it links none.
	 */
	public String getArtistId() {
		String artistId = attribute("upnp:artist", "id");
		return artistId.isEmpty() ? null : artistId;
	}

	public String getAlbum() {
		return element("upnp:album");
	}

	public String getGenre() {
		return element("upnp:genre");
	}

	public String getDate() {
		return element("dc:date");
	}

	public String getTrackNumberText() {
		return element("upnp:originalTrackNumber");
	}

	/**
	 * The last part of the object id: the library's id of the track.
	 */
	public String getTrackId() {
		String objectId = getObjectId();
		return objectId.substring(objectId.lastIndexOf('/') + 1);
	}

	public String getImageUri() {
		return element("upnp:albumArtURI");
	}

	public String getUpnpClass() {
		return upnpClass != null ? upnpClass : element("upnp:class");
	}

	public void setUpnpClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}

	/**
	 * The mime type, the third field of the res element's protocolInfo.
	 */
	public String getMimeType() {
		String[] info = attribute("res", "protocolInfo").split(":");
		return info.length > 2 ? info[2] : null;
	}

	/**
	 * The res element's text: the url that plays the track.
	 */
	public String getUrl() {
		return element("res");
	}

	public String getDetail() {
		return element("dc:description");
	}

	public int getBitrate() {
		return (int) number(attribute("res", "bitrate"));
	}

	public long getSampleRate() {
		return number(attribute("res", "sampleFrequency"));
	}

	public long getBitDepth() {
		return number(attribute("res", "bitsPerSample"));
	}

	public long getChannelCount() {
		return number(attribute("res", "nrAudioChannels"));
	}

	public long getSize() {
		return number(attribute("res", "size"));
	}

	/**
	 * The res element's duration (H:MM:SS[.fff]) in milliseconds, 0 if it has none.
	 */
	public long getDurationMs() {
		String[] parts = attribute("res", "duration").split(":");
		if (parts.length != 3)
			return 0;
		try {
			return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
					+ Math.round(Double.parseDouble(parts[2]) * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The path of the uri: for a record list clip, where the box holds it ("/Record/…" while it
	 * records, "/Input/…", "/Error/…").
	 */
	public String getPath() {
		String path = getUri();
		try {
			String uriPath = new URI(path).getPath();
			if (uriPath != null)
				path = uriPath;
		} catch (Exception e) {
			// not a uri: the text is the path
		}
		return path;
	}

	/**
	 * "unrecognised" for a clip whose metadata names no title yet, else "recognised".
	 */
	public String getRecognitionState() {
		return getTitle().isEmpty() ? "unrecognised" : "recognised";
	}

	public Bookmark getBookmark() {
		return bookmark;
	}

	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	/**
	 * Where play starts: the bookmark's position in seconds, null without a bookmark.
	 */
	public Duration getStartPosition() {
		return bookmark == null ? null : Duration.ofSeconds(bookmark.getPosition());
	}

	/**
	 * Parses the metadata again into its item.
	 */
	public void refresh() {
		ArrayList<DidlObject> objects = metadata.isEmpty() ? null : DidlObject.parseDidl(metadata);
		item = objects == null || objects.isEmpty() ? null : objects.get(0);
	}

	/**
	 * Parses the metadata unless it was parsed already.
	 */
	public void prepare() {
		if (item == null)
			refresh();
	}

	/**
	 * The uri with first replaced by second.
	 */
	public String resolve(String first, String second) {
		return getUri().replace(first, second);
	}

	public String getAlbumArtist() {
		prepare();
		return item == null ? "" : item.getAlbumArtist();
	}

	public String getComposer() {
		prepare();
		return item == null ? "" : item.getComposer();
	}

	public String getCreator() {
		prepare();
		return item == null ? "" : item.getCreator();
	}

	public ArrayList<AlbumArtUri> getEntries() {
		prepare();
		return item == null ? null : item.getArtworks();
	}

	public ArrayList<MediaResource> getResources() {
		prepare();
		return item == null ? null : item.getResources();
	}

	public String describe() {
		return "Channel:" + id;
	}

	/**
	 * The entry as an OpenHome track list gives it: Id, Uri and escaped Metadata.
	 */
	public String toXml() {
		return "<Entry><Id>" + id + "</Id><Uri>" + XmlEscaper.escape(getUri()) + "</Uri><Metadata>"
				+ XmlEscaper.escape(metadata) + "</Metadata></Entry>";
	}

	/**
	 * The entry with the metadata unescaped, as a stored play list file keeps it.
	 */
	public String toRawEntryXml() {
		return "<Entry><Id>" + id + "</Id><Uri>" + XmlEscaper.escape(getUri()) + "</Uri><Metadata>"
				+ metadata + "</Metadata></Entry>";
	}

	private String element(String name) {
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>([^<]*)</" + name + ">").matcher(metadata);
		return m.find() ? unescape(m.group(2)) : "";
	}

	private String attribute(String element, String name) {
		Matcher m = Pattern.compile("<" + element + "\\s[^>]*?\\b" + name + "=\"([^\"]*)\"").matcher(metadata);
		return m.find() ? unescape(m.group(1)) : "";
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
