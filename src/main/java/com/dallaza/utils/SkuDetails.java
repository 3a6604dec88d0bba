package com.dallaza.utils;

/** One product's details, as the JSON that the billing service gave. */
public class SkuDetails {
    private final String mJson;

    public SkuDetails(String json) {
        mJson = json;
    }

    public String getJson() {
        return mJson;
    }
}
