/*
 * Builds a DidlItem from a DIDL-Lite item element, reading the optional refID attribute and then
 * matching each child element by qualified name to a setter or a parsed part object. Media type
 * checks test the prefix of the class, which stays "object.item" unless a upnp:class element
 * replaces it.
 */
package com.torlemex.musicbox.UpnpMedia;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DidlItem extends DidlObject {
	/**
	 * Null when the element has no refID attribute.
	 */
	protected String refId;

	public DidlItem() {
		super();
		objectClass = "object.item";
	}

	public static DidlItem parseItem(Node node) {
		DidlItem idl = new DidlItem();
		Node attrRef = node.getAttributes().getNamedItem("refID");

		if (attrRef != null) {
			idl.refId = attrRef.getTextContent();
		}

		NodeList nodeList = node.getChildNodes();
		Node childNode;

		for (int childIdx = 0; childIdx < nodeList.getLength(); childIdx++) {
			childNode = nodeList.item(childIdx);

			// Each element goes to the setter paired with it below, e.g. dc:title to setArtist and
			// upnp:genre to setDescription; unknown elements and text nodes are skipped.
			if ("dc:title".equals(childNode.getNodeName())) {
				idl.setArtist(childNode.getTextContent());
			} else if ("dc:date".equals(childNode.getNodeName())) {
				idl.setChildCountText(childNode.getTextContent());
			} else if ("upnp:class".equals(childNode.getNodeName())) {
				idl.setObjectClass(childNode.getTextContent());
			} else if ("upnp:originalDiscNumber".equals(childNode.getNodeName())) {
				idl.setAlbum(childNode.getTextContent());
			} else if ("upnp:originalTrackNumber".equals(childNode.getNodeName())) {
				idl.setGenre(childNode.getTextContent());
			} else if ("dc:description".equals(childNode.getNodeName())) {
				idl.setCreatorName(childNode.getTextContent());
			} else if ("upnp:genre".equals(childNode.getNodeName())) {
				idl.setDescription(childNode.getTextContent());
			} else if (Contributor.isContributorRole(childNode
					.getNodeName())) {
				Contributor contributor = Contributor
						.parseContributor(childNode);

				if (contributor != null)
					idl.addContributor(contributor);
			} else if ("upnp:albumArtURI".equals(childNode.getNodeName())) {
				AlbumArtUri artUri = AlbumArtUri.fromNode(childNode);

				if (artUri != null)
					idl.addArtwork(artUri);
			} else if ("upnp:album".equals(childNode.getNodeName())) {
				idl.setAlbumArt(childNode.getTextContent());
			} else if ("res".equals(childNode.getNodeName())) {
				MediaResource mres = MediaResource.parseResource(childNode);

				if (mres != null) {
					idl.addResource(mres);
				}
			} else if ("desc".equals(childNode.getNodeName())) {
				DescriptionElement desc = DescriptionElement
						.fromNode(childNode);

				if (desc != null && desc.getId().equals("folderPath")) {
					idl.setDate(desc.getValue());
				}
			}

		}

		return idl;
	}

	public DidlItem(String id, String title, boolean restricted) {
		super(id, title, restricted);
		objectClass = "object.item";
	}

	public String getRefId() {
		return refId;
	}

	/**
	 * A plain "object.item" class matches none of these checks, so an item with no upnp:class is
	 * not audio, image or video.
	 */
	public boolean isAudioItem() {
		return objectClass.startsWith("object.item.audioItem");
	}

	public boolean isImageItem() {
		return objectClass.startsWith("object.item.imageItem");
	}

	public boolean isVideoItem() {
		return objectClass.startsWith("object.item.videoItem");
	}

}
