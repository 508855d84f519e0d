package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * One offer entry. Every field is boxed or a String, so unset values read as null. No field is
 * checked or derived from another.
 */
public class Offer {
    @s0.a_2
    @s0.c_2("currency")
    private String currency;

    @s0.a_2
    @s0.c_2("description")
    private String description;

    @s0.a_2
    @s0.c_2("id")
    private Integer id;

    @s0.a_2
    @s0.c_2("label")
    private String label;

    /**
     * Double, not double, so a missing price stays null, and unboxing it throws a
     * NullPointerException. currency is stored separately and is not applied to the price here.
     */
    @s0.a_2
    @s0.c_2("price")
    private Double price;

    @s0.a_2
    @s0.c_2("type")
    private String type;

    @s0.a_2
    @s0.c_2("url")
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
