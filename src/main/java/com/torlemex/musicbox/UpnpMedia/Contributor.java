/*
 * Holds one person named in a DIDL-Lite metadata entry: the element name it came from, its
 * optional role and id attributes, and its text. parseContributor builds one from a DOM element.
 * The is* tests then classify it either by element name (artist, actor, author, creator, producer,
 * director) or by role attribute (album artist, composer, conductor, performer), so one person can
 * match one test of each kind. PersonList searches lists of these through those tests.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.util.Log;

import java.io.Serializable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("serial")
public class Contributor implements Serializable {
	protected String id;
	protected String text;
	protected String role;
	protected String elementName;

    public final static String ARTIST = "upnp:artist";
    public final static String AUTHOR = "upnp:author";
    public final static String ACTOR = "upnp:actor";
    public final static String CREATOR = "dc:creator";
    public final static String PRODUCER = "upnp:producer";
    public final static String DIRECTOR = "upnp:director";

    private final static String LOG_TAG = "DLPerson";


	public Contributor() {
	}

	/**
	 * Compares the name, ignoring case, with the six contributor element constants; "UPNP:Artist"
	 * gives true, while "dc:title" or null gives false.
	 */
	public static boolean isContributorRole(String name) {
        return ARTIST.equalsIgnoreCase(name) ||
                ACTOR.equalsIgnoreCase(name) ||
                AUTHOR.equalsIgnoreCase(name) ||
                CREATOR.equalsIgnoreCase(name) ||
                PRODUCER.equalsIgnoreCase(name) ||
                DIRECTOR.equalsIgnoreCase(name);
		}

	/**
	 * Expects an element node, because getAttributes returns non-null only for elements. Missing
	 * role or id attributes leave those fields null. The node name keeps its prefix, which is what
	 * lets it match the "upnp:" and "dc:" constants.
	 */
	public static Contributor parseContributor(Node node) {
		Contributor contributor = new Contributor();
		NamedNodeMap elmAttr = node.getAttributes();
		String val;
		Node attrNode = elmAttr.getNamedItem("role");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				contributor.setRole(val);
		}
		attrNode = elmAttr.getNamedItem("id");
		if (attrNode != null) {
			val = attrNode.getTextContent();
			if (val != null)
				contributor.setId(val);
		}
		contributor.setElementName(node.getNodeName());
		contributor.setText(node.getTextContent());
		return contributor;
	}

	public void logDetails() {
		// Prints, for example, "Person: upnp:artist(Composer) Name" with a role and "Person:
		// upnp:artist Name" without one.
		Log.i(LOG_TAG, "Person: " + getElementName()
				+ (getRole() != null ? "(" + getRole() + ") " : " ") + getText());
	}

	public boolean isActor() {
		return "upnp:actor".equalsIgnoreCase(elementName);
	}

	/**
	 * Role tests look only at role, so a upnp:artist element with role "AlbumArtist" passes both
	 * this test and isArtist.
	 */
	public boolean isAlbumArtist() {
		return "AlbumArtist".equalsIgnoreCase(role);
		}

	public boolean isArtist() {
        return ARTIST.equalsIgnoreCase(elementName);
		}

	public boolean isAuthor() {
		return "upnp:author".equalsIgnoreCase(elementName);
		}

	public boolean isComposer() {
		return "Composer".equalsIgnoreCase(role);
		}

	public boolean isConductor() {
		return "Conductor".equalsIgnoreCase(role);
		}

	public boolean isCreator() {
        return CREATOR.equalsIgnoreCase(elementName);
	}

	public boolean isDirector() {
		return "upnp:director".equalsIgnoreCase(elementName);
	}

	public boolean isPerformer() {
		return "Performer".equalsIgnoreCase(role);
		}

	public boolean isProducer() {
		return "upnp:producer".equalsIgnoreCase(elementName);
	}

	public Contributor(String name, String role, String value) {
		elementName = name;
		this.role = role;
		text = value;
	}

	public Contributor(String name, String value) {
		this(name, null, value);
    }

	public String getId() {
		return id;
    }

	public String getText() {
		return text;
    }

	public String getRole() {
		return role;
    }

	public String getElementName() {
		return elementName;
    }

	public void setId(String id) {
		this.id = id;
    }

	public void setText(String text) {
		this.text = text;
    }

	public void setRole(String role) {
		this.role = role;
    }

	public void setElementName(String elementName) {
		this.elementName = elementName;
    }

}
