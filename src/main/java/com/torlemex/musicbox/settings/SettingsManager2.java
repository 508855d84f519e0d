package com.torlemex.musicbox.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solnonix.net.device.IDvInvocation;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SettingsManager2 {
	private static final String TAG = "SettingsManager";

	private static SettingsManager2 instance;
	private Context context;

	public static final int ON_USE = 0;

	private SettingsManager2(Context context) {
		this.context = context;
	}

	public static SettingsManager2 getInstance() {
		if (instance == null) {
			instance = new SettingsManager2(MusicBoxApplication.getAppContext());
		}
		return instance;
	}

	private String getStoredPincode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("pincode", "");
	}

	/**
	 * Build the authorisation object from incoming data.
	 * @param invocation
	 * 		The incoming invocation, used for fetching the client address.
	 * @param tokenState
	 * 		State of the requested token; ON_USE marks an on-use token.
	 * @param tokenNumber
	 * 		Number that is combined with the client address and the state to create the token.
	 * @param pin
	 * 		Not used.
	 * @return
	 * 		The XML formatted reply string.
	 */
	public String buildAuthObject(IDvInvocation invocation, int tokenState,
			String tokenNumber, int pin) {
		StringBuilder sb = new StringBuilder();
		boolean ouToken = (tokenState == ON_USE);
		String hostAddress = Integer.toString(invocation.getClientAddress());
		String uniqueToken = hostAddress + "." + tokenState + "." + tokenNumber;

		sb.append("<authObject>")
				.append("<token>").append(escapeXml(uniqueToken)).append("</token>")
				.append("<onUseToken>").append(ouToken).append("</onUseToken>")
				.append("</authObject>");

		return sb.toString();
	}

	public String buildItemXml(String id, String pinCode) {
		return "<item id=\"" + escapeXml(id) + "\" pinCode=\"" + escapeXml(pinCode) + "\"/>";
	}

	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public String[] parseDeleteRequest(String request) {
		String[] itemData;

		// Is it XML or just an ID string?
		if (request.contains("<item id")) {
			// XML
			itemData = new String[2];
			// Parse it
			try {
				InputSource src = new InputSource(new StringReader(request.trim()));

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Refuse DOCTYPE declarations so that no external entities are resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// The parser does not support the feature
				}
				DocumentBuilder b = factory.newDocumentBuilder();
				Document d = b.parse(src);

				Node item = d.getFirstChild();
				if ("item".equals(item.getNodeName())) {
					NamedNodeMap map = item.getAttributes();
					// ID
					Node modelNode = map.getNamedItem("id");
					if (modelNode != null) {
						String name = modelNode.getNodeValue();
						itemData[0] = name;
					}
					// PIN code
					Node pinNode = map.getNamedItem("pinCode");
					if (pinNode != null) {
						String pin = pinNode.getNodeValue();
						itemData[1] = pin;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing delete request", e);
			}
		}
		else {
			// Single String
			itemData = new String[]{request};
		}
		return itemData;
	}

	/**
	 * Retrieves the remote deletion setting flag.
	 * @return
	 * 		Deletion enabled or not.
	 */
	public boolean isRemoteDeletionEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("remote_deletion", true);
	}

	public boolean isAudioBookmarksEnabled() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean("audioBookmarks", false);
    }

	/**
	 * Checks against the stored pin code, and if correct, updates to the new.
	 * @param oldPin
	 * 		The currently set pin code.
	 * @param newPin
	 * 		The pin code to be stored.
	 * @return
	 * 		True if successful.
	 */
	public boolean changePincode(String oldPin, String newPin) {
		boolean ok = false;
		if (checkPincode(oldPin)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putString("pincode", newPin).commit();
			ok = true;
		}
		return ok;
	}

	/**
	 * Checks whether a given pin code equals the set one.
	 * @param pinCode
	 * 		The code to be checked.
	 * @return
	 * 		True if the codes match.
	 */
	public boolean checkPincode(String pinCode) {
		return pinCode.equals(getStoredPincode());
	}

	/**
	 * Checks whether a pincode is set.
	 * @return
	 * 		False if no pincode is set.
	 */
	public boolean hasPincode() {
		return !getStoredPincode().isEmpty();
	}
}
