// Stand-in for Inventory of the store's billing sample: the purchases a query found. The billing
// stand-in finds none.
package com.lordetra.android.presentain.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> mPurchases = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }

    public void erasePurchase(String sku) {
        for (int i = mPurchases.size() - 1; i >= 0; i--) {
            if (mPurchases.get(i).getSku().equals(sku))
                mPurchases.remove(i);
        }
    }
}
