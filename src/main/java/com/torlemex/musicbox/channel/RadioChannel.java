/*
 * Represents a radio channel that keeps a display name, a sort order, the last resolved string and
 * an XML entry. Each constructor builds the entry once from the id, escaped uri and escaped
 * metadata that Channel supplies. Channels sort by order, then by name.
 */
package com.torlemex.musicbox.channel;

import com.torlemex.musicbox.utils.XmlEscaper;

public class RadioChannel extends Channel implements Comparable<RadioChannel> {
	private String entry = "";
	private String name = "";
	private int order = 0;
	private String resolved = "";

	/**
	 * The name comes from the given metadata. The entry is built after super returns, so it
	 * reflects the superclass state at that moment.
	 */
	public RadioChannel(String typeName, String itemId, int frequency, String metadata) {
		super(typeName, itemId, frequency);
		setName(metadata);
		setEntry(buildEntry());
	}

	// Builds the XML entry with the escaped uri and metadata of this channel.
	private String buildEntry() {
		return new StringBuilder().append("<Entry><Id>").append(getId()).append("</Id>")
				.append("<Uri>").append(XmlEscaper.escape(getUri())).append("</Uri>")
				.append("<Metadata>").append(XmlEscaper.escape(getMetadata())).append("</Metadata>")
				.append("</Entry>").toString();
	}

	/**
	 * Without metadata, the name falls back to getDefaultName.
	 */
	public RadioChannel(String typeName, String itemId, int frequency) {
		super(typeName, itemId, frequency);
		setName(getDefaultName());
		setEntry(buildEntry());
	}

	private void setEntry(String entry) {
		this.entry = entry;
	}

	private void setName(String name) {
		this.name = name;
	}

	@Override
	public String getMetadata() {
		return super.getMetadata();
	}

	@Override
	public String resolve(String first, String second) {
		// Keeps the superclass result so getResolved can return it later.
		resolved = super.resolve(first, second);
		return resolved;
	}

	@Override
	public int compareTo(RadioChannel other) {
		// Order compares as a number; names then compare with case ignored, so "jazz" and "Jazz" compare equal.
		int byOrder = Integer.compare(order, other.order);
		if (byOrder != 0) {
			return byOrder;
		}
		return name.compareToIgnoreCase(other.name);
	}

	public String getEntry() {
		return this.entry;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Joins order and name as text: order 2 and "Jazz" give "2Jazz". Because strings compare by
	 * character, "10Jazz" sorts before "2Jazz".
	 */
	public String getSortKey() {
		return order + name;
	}

	public String getResolved() {
		return this.resolved;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setResolved(String resolved) {
		this.resolved = resolved;
	}

	@Override
	public String describe() {
		return new StringBuilder().append("Radio:").append(super.getId()).toString();
	}
}
