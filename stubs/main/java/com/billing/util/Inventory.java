package com.billing.util;

import java.util.Map;

/** Part of the billing stand-in (see IabHelper): the purchases the store holds for the user. */
public class Inventory {
    Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
