/*
 * Converts between track lists of PlayListChannel and XML text. Serialising wraps each channel's
 * own toXml or toRawEntryXml output in one TrackList element. Parsing builds a DOM, walks the
 * Entry children of the document's first node and rebuilds channels from their Id, Uri and
 * Metadata fields. Parse and node-serialising failures are logged rather than thrown, giving an
 * empty string, an empty list or the channels decoded so far.
 */
package com.torlemex.musicbox.playlist;

import android.util.Log;

import com.torlemex.musicbox.channel.PlayListChannel;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PlaylistUtils {
	private static final String TAG = "PlaylistUtils";

	/**
	 * Copies the list into a CopyOnWriteArrayList and serialises that copy.
	 */
	public static String toTrackListXml(ArrayList<PlayListChannel> playlist) {
		return trackListToXml(new CopyOnWriteArrayList<PlayListChannel>(playlist));
	}

	/**
	 * No escaping happens here; each entry's markup comes entirely from the channel's toXml.
	 */
	public static String trackListToXml(CopyOnWriteArrayList<PlayListChannel> playlist) {
		StringBuilder sb = new StringBuilder();
		sb.append("<TrackList>");
		for (PlayListChannel ch : playlist) {
			sb.append(ch.toXml());
		}
		sb.append("</TrackList>");
		return sb.toString();
	}

	public static String trackListToRawXml(CopyOnWriteArrayList<PlayListChannel> playlist) {
		StringBuilder sb = new StringBuilder();
		sb.append("<TrackList>");
		for (PlayListChannel ch : playlist) {
			sb.append(ch.toRawEntryXml());
		}
		sb.append("</TrackList>");
		return sb.toString();
	}

	/**
	 * Serialises a DOM node to text without an XML declaration, returning an empty string if the
	 * transform fails.
	 */
	public static String nodeToXmlText(Node node) {
		String rc = "";
		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			javax.xml.transform.Source source = new DOMSource(node);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			rc = result.getWriter().toString();
		} catch (Exception e) {
			Log.e(TAG, "node2XmlText: " + e);
		}
		return rc;
	}

	/**
	 * Returns one channel per Entry child that has a non-negative integer Id. For example, an
	 * Entry with Id 4, Uri u and Metadata m yields a channel with uri u, metadata "m" and id 4.
	 * Unknown fields are ignored, a missing Uri stays null, and an exception stops the walk but
	 * keeps the entries already added.
	 */
	public static ArrayList<PlayListChannel> parseTrackList(Node list) {
		ArrayList<PlayListChannel> rc = new ArrayList<PlayListChannel>();

		try {
			NodeList children = list.getChildNodes();
			for (int ix = 0; ix < children.getLength(); ix++) {
				Node n = children.item(ix);
				if ("Entry".equals(n.getNodeName())) {
					NodeList fields = n.getChildNodes();
					// -1 marks "no valid Id seen", and such entries are skipped below.
					int id = -1;
					String metaData = "";
					String uri = null;
					for (int fx = 0; fx < fields.getLength(); fx++) {
						Node e = fields.item(fx);
						if ("Id".equals(e.getNodeName())) {
							try {
								id = Integer.parseInt(e.getTextContent());
							} catch (NumberFormatException nfe) {
								Log.e(TAG, "invalid playlist entry id");
							}
						} else if ("Uri".equals(e.getNodeName())) {
							uri = e.getTextContent();
						} else if ("Metadata".equals(e.getNodeName())) {
							Node inner = e.getFirstChild();
							// Metadata stored as plain or escaped text is taken as text.
							// Otherwise, only its first child node is serialised back into XML
							// markup.
							if(inner == null || inner.getNodeType() == Node.TEXT_NODE) //not xml tags
								metaData = e.getTextContent();
							else
								metaData = nodeToXmlText(inner);
						}
					}
					if (id >= 0)
						rc.add(new PlayListChannel(uri, metaData, id));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to decode Playlist");
		}

		return rc;
	}

	/**
	 * Trims the input so leading whitespace does not break parsing, treats the document's first
	 * node as the track list, and returns an empty list on any failure.
	 */
	public static ArrayList<PlayListChannel> xmlToTrackList(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml.trim()));
			Document doc = db.parse(is);
			return parseTrackList(doc.getFirstChild());
		} catch (Exception e) {
			Log.e(TAG, "xml2ChPlaylList: " + e);
			return new ArrayList<PlayListChannel>();
		}
	}

}
