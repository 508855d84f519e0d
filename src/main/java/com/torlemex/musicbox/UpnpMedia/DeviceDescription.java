/*
 * Parses a UPnP device description XML string, inside the constructor, into the friendly name,
 * manufacturer, model name, device type and a list of icons. The walk goes from the document to
 * root, then device, then the direct children of device, so fields of any nested device are not
 * read. Parse errors are logged and swallowed. Fields found before a failure keep their values,
 * the rest stay null, and the icon list is created first so it is never null.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeviceDescription {
	private String friendlyName=null;
	private String manufacturer=null;
	private String modelName=null;
	private String deviceType=null;
	private ArrayList<DeviceIcon> icons=null;

	/**
	 * One icon entry. As an inner class it is created through an enclosing DeviceDescription
	 * instance, as the parser does. Height, width and depth stay 0 when the XML omits them.
	 */
	public class DeviceIcon{
		public String mimeType;
		public String url;
		public int height;
		public int width;
		private int depth;

		public DeviceIcon(String url,String mimetype,int height,int width,int depth){
			this.url=url;
			this.mimeType=mimetype;
			this.height=height;
			this.width=width;
			this.depth=depth;
		}
	}

	public DeviceDescription(String xml) {
		icons = new ArrayList<DeviceDescription.DeviceIcon>();

		// Any failure in here, including a null xml argument, ends the whole parse in the catch
		// below rather than escaping the constructor.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Turns off external entities, so the parser does not load outside content that
				// the received document names.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// not every parser supports these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Trimmed because the XML declaration must come first, and leading whitespace before
			// it makes the parse fail.
			InputSource is = new InputSource(new StringReader(xml.trim()));
			Document doc = db.parse(is);
			NodeList docChildren = doc.getChildNodes();

			for (int qq = 0; qq < docChildren.getLength(); qq++) {
				Node docChild = docChildren.item(qq);
				// Names are compared exactly, prefix included, because the factory is not
				// namespace aware; a root named "x:root" would be skipped.
				if ("root".equals(docChild.getNodeName())) {

					NodeList rootChildren = docChild.getChildNodes();
					for (int q = 0; q < rootChildren.getLength(); q++) {
						Node rootChild = rootChildren.item(q);

						if ("device".equals(rootChild.getNodeName())) {

							NodeList deviceChildren = rootChild.getChildNodes();
							for (int qu = 0; qu < deviceChildren.getLength(); qu++) {
								Node deviceChild = deviceChildren.item(qu);

								// If an element is repeated, the later value overwrites the
								// earlier one.
								if ("friendlyName".equals(deviceChild.getNodeName())) {
									setFriendlyName(deviceChild.getTextContent());
								} else if ("deviceType".equals(deviceChild.getNodeName())) {
									setDeviceType(deviceChild.getTextContent());
								} else if ("manufacturer".equals(deviceChild.getNodeName())) {
									setManufacturer(deviceChild.getTextContent());
								} else if ("modelName".equals(deviceChild.getNodeName())) {
									setModelName(deviceChild.getTextContent());
								} else if ("iconList".equals(deviceChild.getNodeName())) {

									NodeList iconListChildren = deviceChild.getChildNodes();

									for (int qua = 0; qua < iconListChildren.getLength(); qua++) {
										Node iconListChild = iconListChildren.item(qua);
										if ("icon".equals(iconListChild.getNodeName())) {

											NodeList iconChildren = iconListChild.getChildNodes();
											String url=null;
											String mimetype=null;
											int height=0,width=0,depth=0;
											for (int quad = 0; quad < iconChildren.getLength(); quad++) {
												Node iconChild = iconChildren.item(quad);
												if ("mimetype".equals(iconChild.getNodeName())) {
													mimetype=iconChild.getTextContent();
												}
												else if ("url".equals(iconChild.getNodeName())) {
													url=iconChild.getTextContent();
												}
												else if ("height".equals(iconChild.getNodeName())) {
													// A non-numeric size throws NumberFormatException,
													// which stops parsing of every remaining icon and
													// field, not only this one.
													height=Integer.parseInt(iconChild.getTextContent());
												}
												else if ("width".equals(iconChild.getNodeName())) {
													width=Integer.parseInt(iconChild.getTextContent());
												}
												else if ("depth".equals(iconChild.getNodeName())) {
													depth=Integer.parseInt(iconChild.getTextContent());
												}
											}

											// Icons without a url are dropped; a missing mimetype
											// is stored as null.
											if (url != null)
												addIcon(new DeviceIcon(url,mimetype,height,width,depth));

										}
									}
								}

							}
						}
					}
				}
			}

		} catch (Exception ex) {
			Log.e("UpnpDeviceDesc", "Error DeviceDescXml", ex);
		}
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Returns the live list, so any change the caller makes shows in this object.
	 */
	public ArrayList<DeviceIcon> getIcons() {
		return icons;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModelName() {
		return modelName;
	}

	public void addIcon(DeviceIcon icon){
		icons.add(icon);
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModelName(String modeName) {
		this.modelName = modeName;
	}
}
