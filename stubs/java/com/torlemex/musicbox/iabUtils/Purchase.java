// Stand-in for the in-app billing service's purchase record (Google Play billing is not served).
package com.torlemex.musicbox.iabUtils;

/** A purchase of one SKU, with the developer payload that was sent when it was bought. */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;

    public Purchase(String itemType, String sku, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }

    @Override
    public String toString() { return "Purchase " + itemType + " " + sku; }
}
