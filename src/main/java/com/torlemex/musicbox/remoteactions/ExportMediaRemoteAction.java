/*
 * Requests export of a list of media items in one format; each item records a type, name and url,
 * and more items can be appended after construction.
 */
package com.torlemex.musicbox.remoteactions;

import java.io.Serializable;
import java.util.ArrayList;

public class ExportMediaRemoteAction extends RemoteAction {

	public static class ExportMediaItem implements Serializable {
		private String type, name, url;

		public ExportMediaItem(String type, String name, String url) {
			this.type = type;
			this.name = name;
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getUrl() {
			return url;
		}
	}

	private static final long serialVersionUID = 1L;

	ArrayList<ExportMediaItem> items;
	String format;

	public ExportMediaRemoteAction(String id, String name, ArrayList<ExportMediaItem> items, String format) {
		super(id, name);
		// The caller's list is kept as is, not copied; it must be non-null, since both addItems
		// overloads call it directly and would throw NullPointerException otherwise.
		this.items = items;
		this.format = format;
	}

	public void addItems(ExportMediaItem item) {
		items.add(item);
	}

	public void addItems(ArrayList<ExportMediaItem> list) {
		items.addAll(list);
	}

	public String getFormat() {
		return format;
	}

	public ArrayList<ExportMediaItem> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return "Export " + getName();
	}
}
