/*
 * Carries the user's current subscription state and the list of available plans as deserialized by
 * Gson, with JSON keys bound through SerializedName. Dates, times and prices are kept as the raw
 * strings received and are not parsed here. size and get give index access to the products list
 * and stay usable when that list has been replaced by null.
 */
package com.lordetra.android.presentain.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription plan data
 */
public class PlanSubscription {
    @SerializedName("current_plan_id")
    private String currentPlanId;

    @SerializedName("expiration_date")
    private String expirationDate;

    /**
     * No SerializedName, so Gson binds this to a JSON key named payer.
     */
    private boolean payer;

    @SerializedName("subscription_price")
    private String subscriptionPrice;

    @SerializedName("use_subscription")
    private boolean isSubscription;

    @SerializedName("current_plan_name")
    private String currentPlanName;

    @SerializedName("purchase_time")
    private String purchaseTime;

    /**
     * Starts empty so callers see zero products before any are set; setProducts may still replace
     * it with null, which size and get guard against.
     */
    private List<Plan> products = new ArrayList<Plan>();

    public String getCurrentPlanId() {
        return currentPlanId;
    }

    public void setCurrentPlanId(String currentPlanId) {
        this.currentPlanId = currentPlanId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isPayer() {
        return payer;
    }

    public void setPayer(boolean payer) {
        this.payer = payer;
    }

    public String getSubscriptionPrice() {
        return subscriptionPrice;
    }

    public void setSubscriptionPrice(String subscriptionPrice) {
        this.subscriptionPrice = subscriptionPrice;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    public void setSubscription(boolean isSubscription) {
        this.isSubscription = isSubscription;
    }

    public List<Plan> getProducts() {
        return products;
    }

    public void setProducts(List<Plan> products) {
        this.products = products;
    }

    public int size() {
        return getProducts() != null ? getProducts().size() : 0;
    }

    /**
     * Returns null only when the list is null; an index outside 0 to size() - 1 still makes the
     * list throw IndexOutOfBoundsException.
     */
    public Plan get(int location) {
        return getProducts() == null ? null : getProducts().get(location);
    }

    public String getCurrentPlanName() {
        return currentPlanName;
    }

    public void setCurrentPlanName(String currentPlanName) {
        this.currentPlanName = currentPlanName;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
}
