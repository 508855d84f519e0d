package com.torlemex.musicbox.UpnpMedia;

import org.w3c.dom.Node;

/**
 * A DIDL-Lite desc element: its id attribute and its text.
 */
public class DescriptionElement {
	private final String id;
	private final String value;

	public DescriptionElement(String id, String value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * A desc element without an id attribute gets the id "".
	 */
	public static DescriptionElement fromNode(Node node) {
		Node idNode = node.getAttributes().getNamedItem("id");
		return new DescriptionElement(idNode != null ? idNode.getTextContent() : "", node.getTextContent());
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
