/*
 * Declares no constructor and no setters, so its values come only from deserialization. With the
 * app's Gson naming policy, formatted_price fills formattedPrice. The price and the duration
 * arrive as ready-made text, and features stays null when the JSON lacks it.
 */
package com.draberix.youtv.models;

import java.util.List;

/**
 * A subscription plan of the shop. A product without an identifier can't be bought in the app.
 */
public class Product {
    private String name;
    private boolean active;
    private boolean free;
    private String identifier;
    private boolean recommended;
    private String formattedPrice;
    private String duration;
    private List<String> features;

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFree() {
        return free;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getDuration() {
        return duration;
    }

    public List<String> getFeatures() {
        return features;
    }
}
