/*
 * Read-only value filled by Gson through reflection: the plain field names match their JSON keys,
 * and only storeId needs a mapping, to store_id. The price stays as unparsed text.
 */
package com.lordetra.android.presentain.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One purchasable plan. storeId is the product id (SKU) in the store.
 */
public class Plan {
    private String id;
    private String title;
    private String price;
    private String description;
    @SerializedName("store_id")
    private String storeId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getStoreId() {
        return storeId;
    }
}
