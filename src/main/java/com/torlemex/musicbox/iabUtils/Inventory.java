package com.torlemex.musicbox.iabUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Represents an inventory of SKU details and purchase details. */
public class Inventory {

    /**
     * Both maps are keyed by SKU, so adding an entry for an existing SKU replaces the earlier one.
     */
    Map<String, Purchase> purchaseMap = new HashMap<>();
    Map<String, Purchase2> skuDetailsMap = new HashMap<>();

    Inventory() {
    }

    /**
     * A null itemType matches nothing, because equals(null) is false.
     */
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase2 skuDetails : skuDetailsMap.values()) {
            if (skuDetails.getType().equals(itemType)) {
                result.add(skuDetails.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(Purchase2 skuDetails) {
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public void removeSkuDetails(String sku) {
        // Removing a SKU that is absent leaves the map unchanged.
        if (skuDetailsMap.containsKey(sku))
            skuDetailsMap.remove(sku);
    }

    List<String> getSkus() {
        // Returns a new list, so changing it does not touch the map.
        return new ArrayList<String>(skuDetailsMap.keySet());
    }

    List<Purchase2> getAllSkuDetails() {
        return new ArrayList<Purchase2>(skuDetailsMap.values());
    }

    /**
     * Returns the SKU details for the given SKU, or null if we dont't have SKU details for that SKU.
     */
    public Purchase2 getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /** Returns whether we have a purchase for the given SKU. */
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }

}
