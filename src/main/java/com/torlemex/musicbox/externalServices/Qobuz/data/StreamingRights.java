/*
 * Holds a set of streaming and purchase rights as Gson parses it. It has flags for lossy,
 * lossless, hi-res, mobile and offline streaming and related purchases, lists of included format
 * group, supplier and label ids, a color scheme and two label strings. Every flag is a boxed
 * Boolean, so each one can be true, false or null, and a missing key gives null. The class only
 * stores values; it does not combine the flags or check the id lists against anything.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StreamingRights {

    /**
     * Testing a flag directly, as in an if on getLossyStreaming(), unboxes it and throws
     * NullPointerException when the key was absent; comparing with Boolean.TRUE.equals avoids
     * that.
     */
    @Expose
    @SerializedName("lossy_streaming")
    private Boolean lossyStreaming;
    @Expose
    @SerializedName("lossless_streaming")
    private Boolean losslessStreaming;
    @Expose
    @SerializedName("hires_streaming")
    private Boolean hiresStreaming;
    @Expose
    @SerializedName("mobile_streaming")
    private Boolean mobileStreaming;
    @Expose
    @SerializedName("hfp_purchase")
    private Boolean hfpPurchase;
    /**
     * Gson reads the generic element type from the field, so elements come back as Integer, and a
     * value that is not a whole number in int range fails the parse. The list stays null, not
     * empty, when the key is absent.
     */
    @Expose
    @SerializedName("included_format_group_ids")
    private List<Integer> includedFormatGroupIds = null;
    @Expose
    @SerializedName("included_supplier_ids")
    private List<Integer> includedSupplierIds = null;
    @Expose
    @SerializedName("included_label_ids")
    private List<Integer> includedLabelIds = null;
    @Expose
    @SerializedName("offline_streaming")
    private Boolean offlineStreaming;
    /**
     * Typed as Logo while keyed color_scheme; Gson goes by the declared type, so the JSON object
     * under that key is parsed into a Logo.
     */
    @Expose
    @SerializedName("color_scheme")
    private Logo colorScheme;
    @Expose
    @SerializedName("short_label")
    private String shortLabel;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("hires_purchases_streaming")
    private Boolean hiresPurchasesStreaming;

    public Logo getColorScheme() {
        return colorScheme;
    }

    public Boolean getHfpPurchase() {
        return hfpPurchase;
    }

    public Boolean getHiresPurchasesStreaming() {
        return hiresPurchasesStreaming;
    }

    public Boolean getHiresStreaming() {
        return hiresStreaming;
    }

    /**
     * Returns the stored list itself, so a caller's edits reach this object.
     */
    public List<Integer> getIncludedFormatGroupIds() {
        return includedFormatGroupIds;
    }

    public List<Integer> getIncludedLabelIds() {
        return includedLabelIds;
    }

    public List<Integer> getIncludedSupplierIds() {
        return includedSupplierIds;
    }

    public String getLabel() {
        return label;
    }

    public Boolean getLosslessStreaming() {
        return losslessStreaming;
    }

    public Boolean getLossyStreaming() {
        return lossyStreaming;
    }

    public Boolean getMobileStreaming() {
        return mobileStreaming;
    }

    public Boolean getOfflineStreaming() {
        return offlineStreaming;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public void setColorScheme(Logo colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setHfpPurchase(Boolean hfpPurchase) {
        this.hfpPurchase = hfpPurchase;
    }

    public void setHiresPurchasesStreaming(Boolean hiresPurchasesStreaming) {
        this.hiresPurchasesStreaming = hiresPurchasesStreaming;
    }

    public void setHiresStreaming(Boolean hiresStreaming) {
        this.hiresStreaming = hiresStreaming;
    }

    public void setIncludedFormatGroupIds(List<Integer> includedFormatGroupIds) {
        this.includedFormatGroupIds = includedFormatGroupIds;
    }

    public void setIncludedLabelIds(List<Integer> includedLabelIds) {
        this.includedLabelIds = includedLabelIds;
    }

    public void setIncludedSupplierIds(List<Integer> includedSupplierIds) {
        this.includedSupplierIds = includedSupplierIds;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLosslessStreaming(Boolean losslessStreaming) {
        this.losslessStreaming = losslessStreaming;
    }

    public void setLossyStreaming(Boolean lossyStreaming) {
        this.lossyStreaming = lossyStreaming;
    }

    public void setMobileStreaming(Boolean mobileStreaming) {
        this.mobileStreaming = mobileStreaming;
    }

    public void setOfflineStreaming(Boolean offlineStreaming) {
        this.offlineStreaming = offlineStreaming;
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
    }

}
