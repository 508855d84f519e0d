/*
 * Base type for DIDL-Lite browse results. It holds the fields shared by containers and items, plus
 * lists of resources, artworks and contributors. parseDidl turns a DIDL-Lite string into objects
 * by passing each top-level container or item element to parseObject. parseObject reads the shared
 * attributes and hands the element to DidlContainer or DidlItem. The contributor getters choose a
 * person from the PersonList by role or element and return "" when nobody matches.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DidlObject {
	protected boolean restricted;

	protected String parentId;
	protected String title;
	protected String objectClass;
	protected String date;
	protected String description;
	protected String creatorName;
	protected String artist;
	protected String album;
	protected String albumArt;
	protected String genre;

	protected String childCountText;

	/**
	 * Created on first add, so getResources and getArtworks return null until something is added;
	 * contributors, in contrast, is never null.
	 */
	protected ArrayList<MediaResource> resources = null;
	protected ArrayList<AlbumArtUri> artworks = null;
	protected PersonList contributors = new PersonList();

    private final static String LOG_TAG = "DLObj";

	protected DidlObject(){
		objectClass = "object";
	}

	protected DidlObject(String title, String parentId, boolean restricted){
		this.title = title;
		this.parentId = parentId;
		this.restricted = restricted;
		objectClass = "object";
	}


    public boolean isContainer(){
        // A prefix test: "object.container.album.musicAlbum" is a container and
        // "object.item.audioItem.musicTrack" is an item, while the default "object" is neither.
        return objectClass.startsWith("object.container");
    }

    public boolean isItem(){
        return objectClass.startsWith("object.item");
    }

    public boolean isRestricted(){
        return restricted;
    }

	public String getArtist() {
		return artist;
	}

	public String getGenre() {
		return genre;
	}

	public int getChildCount() {
		// Missing or malformed text gives 0: null or "abc" make Integer.valueOf throw and the
		// catch keeps 0, while "12" gives 12.
		int val = 0;
		try {
			val = Integer.valueOf(childCountText);
		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * True only for "true" in any case or the number 1; "yes", "0", null and non-numeric text give
	 * false.
	 */
	public static boolean parseFlag(String val, boolean defaultValue) {
		if (Boolean.parseBoolean(val))
			return true;

		return (parseIntOr(val, 0) == 1 ? true : false);
	}

	/**
	 * Returns the fallback for null, empty or non-numeric text and for numbers outside the int
	 * range.
	 */
	public static int parseIntOr(String val, int defaultVal) {
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	public static ArrayList<DidlObject> parseDidl(String dlFragment) {
		// Stays null if setup or parsing fails, so a caller gets null for bad XML; a failure after
		// the list exists returns the objects gathered so far.
		ArrayList<DidlObject> didlObjectList = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// not every parser supports these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource(new StringReader(dlFragment.trim()));
			Document doc = db.parse(is);

			didlObjectList = new ArrayList<DidlObject>();
			// Reads only the direct children of the document's first node, which is expected to be
			// the DIDL-Lite element; element names must match exactly, so prefixed names are
			// skipped.
			NodeList list = doc.getFirstChild().getChildNodes();
			for (int q = 0; q < list.getLength(); q++) {
				Node child = list.item(q);
				if ("container".equals(child.getNodeName())
						|| "item".equals(child.getNodeName())) {
					DidlObject didlObject = parseObject(child);
					if (didlObject != null)
						didlObjectList.add(didlObject);
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Error dlFragment", ex);
		}
		return didlObjectList;
	}

	public static DidlObject parseObject(Node node) {
		NamedNodeMap elmAttr = node.getAttributes();

		String objectId = null;
		Node idNode = elmAttr.getNamedItem("id");
		if (idNode != null)
			objectId = idNode.getTextContent();

		String parentId = null;
		Node attrNode = elmAttr.getNamedItem("parentID");
		if (attrNode != null)
			parentId = attrNode.getTextContent();

		// Restricted defaults to true when the attribute is absent.
		boolean restricted = true;
		attrNode = elmAttr.getNamedItem("restricted");
		if (attrNode != null)
			restricted = parseFlag(attrNode.getTextContent(), true);

		DidlObject object = null;

		if ("container".equals(node.getNodeName())) {
			object = DidlContainer.parseContainer(node);
		} else if ("item".equals(node.getNodeName())) {
			object = DidlItem.parseItem(node);
		}
		// Applied after the subclass parser, so these three values replace anything it set for
		// them.
		if (object != null) {
			object.setTitle(objectId);
			object.setParentId(parentId);
			object.setRestricted(restricted);
		}
		return object;
	}

	public boolean removeArtwork(AlbumArtUri artworkUri) {
		if (artworks == null)
			return false;
		return artworks.remove(artworkUri);
	}

	public boolean removeResource(MediaResource mediaResource) {
		if (resources == null)
			return false;
		return resources.remove(mediaResource);
	}

	public void setContributors(PersonList contributors) {
		// Null clears the current list rather than storing null, which keeps contributors non-null
		// for the getters; a non-null list is stored by reference.
		if (contributors == null)
			this.contributors.clear();
		else
			this.contributors = contributors;
	}

	public void setAlbumArt(String albumArt) {
		this.albumArt = albumArt;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public void setChildCountText(String childCountText) {
		this.childCountText = childCountText;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void addArtwork(AlbumArtUri artworkUri) {
		if (artworks == null)
			artworks = new ArrayList<AlbumArtUri>();
		artworks.add(artworkUri);
	}

	public boolean addResource(MediaResource mediaRes) {
		if (resources == null)
			resources = new ArrayList<MediaResource>();
		return resources.add(mediaRes);
	}

	public void addContributor(Contributor contributor) {
		contributors.add(contributor);
	}

	public void clearArtworks() {
		if (artworks != null)
			artworks.clear();
	}

	public void clearResources() {
		if (resources != null)
			resources.clear();
	}

	public String getAlbumArtist() {
		Contributor p = contributors.findAlbumArtist();
		return p != null ? p.getText() : "";
	}

	/**
	 * Tries, in order, an artist element with no role, then anyone with role Performer, then any
	 * artist element. With [upnp:artist role AlbumArtist "A", upnp:artist "B"] the result is "B";
	 * with only the first entry it is "A".
	 */
	public String getMainArtist() {
		Contributor p = contributors.findUnroledArtist();
		if (p != null)
			return p.getText();

		p = contributors.findPerformer();
		if (p != null)
			return p.getText();

		p = contributors.findArtist();
		return p != null ? p.getText() : "";
	}

	public String getComposer() {
		Contributor p = contributors.findComposer();
		return p != null ? p.getText() : "";
	}

	public String getConductor() {
		Contributor p = contributors.findConductor();
		return p != null ? p.getText() : "";
	}

	public String getCreator() {
		Contributor p = contributors.findCreator();
		return p != null ? p.getText() : "";
	}

	public String getPerformer() {
		Contributor p = contributors.findPerformer();
		return p != null ? p.getText() : "";
	}

	public String getProducer() {
		Contributor p = contributors.findProducer();
		return p != null ? p.getText() : "";
	}

	public String getAlbumArt() {
		return albumArt;
	}

	public ArrayList<AlbumArtUri> getArtworks() {
		return artworks;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public String getChildCountText() {
		return childCountText;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public String getAlbum() {
		return album;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public String getParentId() {
		return parentId;
	}

	public PersonList getContributors() {
		return contributors;
	}

	public ArrayList<MediaResource> getResources() {
		return resources;
	}
}
