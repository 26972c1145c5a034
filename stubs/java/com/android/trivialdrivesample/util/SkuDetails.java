// Stand-in for the billing helper's SkuDetails: a catalogue entry's title, description and price.
package com.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    SkuDetails(String title, String description, String price) {
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
