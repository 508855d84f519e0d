// Stand-in for the in-app billing service's product details (Google Play billing is not served).
package com.torlemex.musicbox.iabUtils;

/** A product on sale: its SKU, type, title and price. */
public class Purchase2 {
    private final String type;
    private final String sku;
    private final String title;
    private final String price;

    public Purchase2(String type, String sku, String title, String price) {
        this.type = type;
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getType() { return type; }
    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
