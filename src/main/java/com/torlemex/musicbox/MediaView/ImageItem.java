/*
 * Image entry holding camera details passed at construction, while format, resolution and size
 * come from the first attached media resource. Each resource-backed getter returns an empty string
 * or 0 while no resources list has been set.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.MediaResource;

public class ImageItem extends MediaItem {
	private String exposure;
	private String isoSpeed;
	private String make;
	private String model;
	private String focalLength;

	public ImageItem(String itemId, String parentId, String exposure, String isoSpeed, String artist, String make, String model, String focalLength) {
		super(MediaItemType.MEDIA_ITEM_IMAGE, itemId, artist, parentId);
		this.exposure = exposure;
		this.isoSpeed = isoSpeed;
		this.make = make;
		this.model = model;
		this.focalLength = focalLength;
	}

	/**
	 * Returns the MIME type parsed from the first resource's protocol info, not a size.
	 */
	public String getFormattedSize() {
	    return resources == null ? "" : MediaResource.parseMimeType(resources.get(0).getProtocolInfo());
	}
	
	public String getResolution() {
	    return resources == null ? "" : resources.get(0).getResolution();
	}

    public long getFileSize() {
        return resources == null ? 0 : resources.get(0).getSize();
    }
    
	public String getIsoSpeed() { 
		return isoSpeed; 
	}
	
	public String getModel() { 
		return model; 
	}
	
	public String getFocalLength() { 
		return focalLength; 
	}
	
	public String getExposure() { 
		return exposure; 
	}
	
	public String getMake() { 
		return make; 
	}
}
