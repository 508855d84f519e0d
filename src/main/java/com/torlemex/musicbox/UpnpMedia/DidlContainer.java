/*
 * Builds a DidlContainer from a DIDL-Lite container element. The searchable and childCount
 * attributes are read first, then each child element is matched by its qualified name and passed
 * to a setter or, for contributors, album art and res, parsed into its own object and added. Type
 * checks such as isMusicAlbum test the upnp:class prefix. Child objects are not parsed here; the
 * children list changes only through addChild, removeChild and clearChildren.
 */
package com.torlemex.musicbox.UpnpMedia;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DidlContainer extends DidlObject {
	/**
	 * Stays -1 when the childCount attribute is absent.
	 */
	protected int childCount = -1;

	protected ArrayList<DidlObject> children = new ArrayList<DidlObject>();
	protected boolean searchable;
	private static final String LOG_TAG = "DLContainer";

	public DidlContainer() {
		super();
		objectClass = "object.container";
	}

	public static DidlContainer parseContainer(Node node) {

		NamedNodeMap attribs;
		Node attrib;
		// Defaults used when the attributes are absent: not searchable, and a child count of -1.
		boolean searchable = false;
		int childCount = -1;

		attribs = node.getAttributes();

		attrib = attribs.getNamedItem("searchable");

		if (attrib != null) {
			searchable = DidlObject
					.parseFlag(attrib.getTextContent(), false);
		}

		attrib = attribs.getNamedItem("childCount");

		if (attrib != null) {
			childCount = DidlObject.parseIntOr(
					attrib.getTextContent(), -1);
		}

		DidlContainer container = new DidlContainer();

		container.setSearchable(searchable);
		container.setChildCount(childCount);

		NodeList nodeList = node.getChildNodes();
		Node innerNode;

		// Names are compared with their prefix as getNodeName returns them, so an element written
		// with another prefix is skipped, as are text and whitespace nodes, whose names start with
		// "#".
		for (int innerIdx = 0; innerIdx < nodeList.getLength(); innerIdx++) {
			innerNode = nodeList.item(innerIdx);

			// Each element goes to the setter paired with it below, e.g. dc:title to setArtist and
			// dc:date to setChildCountText; unlike DidlItem, upnp:genre and desc elements are not
			// read here.
			if ("dc:title".equals(innerNode.getNodeName())) {
				container.setArtist(innerNode.getTextContent());
			} else if ("upnp:class".equals(innerNode.getNodeName())) {
				container.setObjectClass(innerNode.getTextContent());
			} else if ("dc:date".equals(innerNode.getNodeName())) {
				container.setChildCountText(innerNode.getTextContent());
			} else if ("upnp:originalDiscNumber".equals(innerNode.getNodeName())) {
				container.setAlbum(innerNode.getTextContent());
			} else if ("upnp:originalTrackNumber".equals(innerNode.getNodeName())) {
				container.setGenre(innerNode.getTextContent());
			} else if ("dc:description".equals(innerNode.getNodeName())) {
				container.setCreatorName(innerNode.getTextContent());
			} else if ("upnp:album".equals(innerNode.getNodeName())) {
				container.setAlbumArt(innerNode.getTextContent());
			} else if (Contributor.isContributorRole(innerNode
					.getNodeName())) {
				Contributor contributor = Contributor
						.parseContributor(innerNode);

				if (contributor != null) {
					container.addContributor(contributor);
				}

			} else if ("upnp:albumArtURI".equals(innerNode.getNodeName())) {
				AlbumArtUri artUri = AlbumArtUri.fromNode(innerNode);

				if (artUri != null)
					container.addArtwork(artUri);
			} else if ("res".equals(innerNode.getNodeName())) {
				// A res element that parses to null is dropped.
				MediaResource mres = MediaResource.parseResource(innerNode);

				if (mres != null) {
					container.addResource(mres);
				}
			}
		}

		return container;
	}

	public DidlContainer(String id, String title, boolean restricted,
			boolean searchable, int childCount) {
		super(id, title, restricted);
		children = new ArrayList<DidlObject>();
		objectClass = "object.container";
		this.searchable = searchable;
		this.childCount = childCount;
	}

	public boolean addChild(DidlObject child) {
		return children.add(child);
	}

	public void clearChildren() {
		children.clear();
	}

	/**
	 * Returns the childCount attribute value, not the size of children, so it can be -1 or differ
	 * from the list.
	 */
	public int getChildCount2() {
		return childCount;
	}

	public boolean isSearchable() {
		return searchable;
	}

	/**
	 * Prefix matching means subclasses also count, e.g.
	 * "object.container.album.musicAlbum.special" is a music album.
	 */
	public boolean isMusicAlbum() {
		return objectClass.startsWith("object.container.album.musicAlbum");
	}

	public boolean isMusicArtist() {
		return objectClass.startsWith("object.container.person.musicArtist");
	}

	public boolean isPhotoAlbum() {
		return objectClass.startsWith("object.container.album.photoAlbum");
	}

	public boolean isPlaylist() {
		return objectClass.startsWith("object.container.playlistContainer");
	}

	public boolean removeChild(DidlObject child) {
		return children.remove(child);
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

}
