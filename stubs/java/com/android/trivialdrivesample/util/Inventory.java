// Stand-in for the billing helper's Inventory: the owned purchases and sku details a query found.
package com.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }

    void addSkuDetails(String sku, SkuDetails d) {
        mSkuDetails.put(sku, d);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases.values());
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
