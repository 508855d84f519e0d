/*
 * Describes one DIDL-Lite res element: its uri, its audio and size attributes, and its
 * protocolInfo string. parseResource fills one in from a DOM element's attributes and text. The
 * static helpers split protocolInfo on colons, taking the third field as the mime type and the
 * fourth as additional info. codecForMimeType turns a mime type into a short codec label. Numbers
 * that are not given stay 0.
 */
package com.torlemex.musicbox.UpnpMedia;

import com.torlemex.musicbox.utils.TimeUtils;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("serial")
public class MediaResource implements Serializable {
	protected String resolution;
	protected int bitsPerSample;
	protected String uri;
	protected String protocolInfo;
	protected long duration;
	protected long size;
	protected long bitrate;
	protected int sampleRate;
	protected int channels;

    private final static String LOG_TAG = "DLRes";

	public MediaResource() {
		duration = Long.valueOf(0);
		size = Long.valueOf(0);
		channels = 0;
		bitrate = Long.valueOf(0);
		sampleRate = 0;
		bitsPerSample = 0;
		uri = null;
	}

	public static String parseAdditionalInfo(String protocolInfo) {
		// StringTokenizer merges adjacent colons, so "a::b:c" gives only three tokens and the
		// positions shift. Returns the fourth token, or null when there are fewer; a null argument
		// throws.
		StringTokenizer stok = new StringTokenizer(protocolInfo, ":");
		if (stok.hasMoreTokens()) {
			stok.nextToken();
			if (stok.hasMoreTokens()) {
				stok.nextToken();
				if (stok.hasMoreTokens()) {
					stok.nextToken();
					if (stok.hasMoreTokens()) {
						return stok.nextToken();
					}
				}
			}
		}
		return null;
	}

	public static String parseMimeType(String protocolInfo) {
		// Returns the third token, so "http-get:*:audio/mpeg:*" gives "audio/mpeg"; empty fields
		// are not counted here either.
		StringTokenizer stok = new StringTokenizer(protocolInfo, ":");
		if (stok.hasMoreTokens()) {
			stok.nextToken();
			if (stok.hasMoreTokens()) {
				stok.nextToken();
				if (stok.hasMoreTokens()) {
					return stok.nextToken();
				}
			}
		}
		return null;
	}

	public static MediaResource parseResource(Node node) {
		NamedNodeMap elmAttr = node.getAttributes();
		String val;

		MediaResource res = new MediaResource();

		// Non-numeric values make Integer.valueOf or Long.valueOf throw NumberFormatException out
		// of this method, so one bad attribute fails the whole resource. Bitrate is read as an
		// int, so a value above the int range fails even though the field is a long.
		Node attrNode = elmAttr.getNamedItem("bitrate");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setBitrate(Integer.valueOf(val));
		}
		attrNode = elmAttr.getNamedItem("size");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setSize(Long.valueOf(val));
		}
		attrNode = elmAttr.getNamedItem("duration");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setDuration(TimeUtils.parseDuration(val));
		}
		attrNode = elmAttr.getNamedItem("nrAudioChannels");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setChannels(Integer.valueOf(val));
		}
		attrNode = elmAttr.getNamedItem("sampleFrequency");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setSampleRate(Integer.valueOf(val));
		}
		attrNode = elmAttr.getNamedItem("bitsPerSample");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setBitsPerSample(Integer.valueOf(val));
		}
		attrNode = elmAttr.getNamedItem("protocolInfo");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setProtocolInfo(val);
		}
		attrNode = elmAttr.getNamedItem("resolution");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				res.setResolution(val);
		}
		// The uri comes from the element's text content, not from an attribute.
		if (res.getUri() == null)
			res.setUri(node.getTextContent());
		return res;
	}

	public boolean isOriginal() {
		// Only a protocolInfo with exactly four tokens can qualify.
		// "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_CI=0" and "http-get:*:audio/mpeg:*" give
		// true; a fourth field with DLNA.ORG_CI=1 gives false. A null protocolInfo throws.
		StringTokenizer stok = new StringTokenizer(protocolInfo, ":");
		if (stok.countTokens() == 4) {
			for (int t = 0; t < 3; t++)
				stok.nextToken();
			String token = stok.nextToken();
			return token.contains("DLNA.ORG_CI=0") || token.equals("*");
		}
		return false;
	}

	public MediaResource(String uri, String protocolInfo, long size,
			long duration, long bitrate, int channels, int sampleRate,
			int bitsPerSample, String resolution) {
		this.uri = uri;
		this.protocolInfo = protocolInfo;
		this.duration = Long.valueOf(duration);
		this.size = Long.valueOf(size);
		this.resolution = resolution;
		this.channels = Integer.valueOf(channels);
		this.bitrate = Long.valueOf(bitrate);
		this.sampleRate = Integer.valueOf(sampleRate);
		this.bitsPerSample = Integer.valueOf(bitsPerSample);
	}

	public long getBitrate() {
		return bitrate;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public Long getDuration() {
		return duration;
	}

	public int getChannels() {
		return channels;
	}

	public String getProtocolInfo() {
		return protocolInfo;
	}

	/**
	 * The mime type named in the protocolInfo, null without one.
	 */
	public String getMimeType() {
		return protocolInfo == null ? null : parseMimeType(protocolInfo);
	}

	/**
	 * A codec name to show for a mime type: "audio/mpeg" gives "MP3", "audio/x-flac" gives "FLAC",
	 * "audio/mp4" gives "AAC", "audio/L16" gives "PCM"; others give their subtype in capitals.
	 */
	public static String codecForMimeType(String mimeType) {
		// Takes the text after the first '/', or the whole string when there is no '/',
		// lower-cases it and strips any "x-" prefix. "audio/L24;rate=44100" becomes
		// "l24;rate=44100" and gives "PCM", and "audio/x-wav" gives "WAV". A null argument throws.
		String subtype = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase();
		if (subtype.startsWith("x-"))
			subtype = subtype.substring(2);
		if (subtype.equals("mpeg"))
			return "MP3";
		if (subtype.equals("mp4") || subtype.equals("mp4a-latm") || subtype.equals("aac-adts"))
			return "AAC";
		if (subtype.startsWith("l16") || subtype.startsWith("l24"))
			return "PCM";
		return subtype.toUpperCase();
	}

	public String getResolution() {
		return resolution;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public long getSize() {
		return size;
	}

	public String getUri() {
		return uri;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
