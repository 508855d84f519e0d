/*
 * Holds one album-art link from a DIDL-Lite upnp:albumArtURI element, pairing the URI text with an
 * optional dlna:profileID attribute; fromNode builds it from a DOM node and the setters let
 * callers change either part.
 */
package com.torlemex.musicbox.UpnpMedia;

import java.io.Serializable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AlbumArtUri implements Serializable {
	protected String profileId;
	protected String uri = null;

	private static final String LOG_TAG = "DLArt";

	/**
	 * The URI is the element's whole text content; the profile stays null when the attribute is
	 * absent.
	 */
	public static AlbumArtUri fromNode(Node node) {
		AlbumArtUri uri;
		NamedNodeMap attribs;
		Node item;
		String profile;

		attribs = node.getAttributes();
		uri = new AlbumArtUri();

		item = attribs.getNamedItem("dlna:profileID");

		if (item != null) {
			profile = item.getTextContent();

			if (profile != null)
				uri.setProfileId(profile);
		}

		if (uri.getUri() == null) {
			uri.setUri(node.getTextContent());
		}

		return uri;
	}

	public AlbumArtUri() {
		uri = null;
	}

	public AlbumArtUri(String uri, String profileId) {
		this.uri = uri;
		this.profileId = profileId;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getUri() {
		return uri;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

}
