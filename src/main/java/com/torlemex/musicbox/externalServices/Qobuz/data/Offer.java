/*
 * Holds one offer as parsed by Gson: strings for currency, description, label, type and url, plus
 * a numeric id and price. The accessors only read or replace those values.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Offer {
    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Integer, so an absent id is null rather than 0.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("label")
    private String label;

    /**
     * Double, so a JSON price of 9.99 is stored as the nearest binary double rather than exactly,
     * and arithmetic on it follows floating-point rules. A missing price is null.
     */
    @Expose
    @SerializedName("price")
    private Double price;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("url")
    private String url;

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Double getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
