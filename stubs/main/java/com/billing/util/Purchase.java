package com.billing.util;

/** Part of the billing stand-in (see IabHelper): one item the user bought. */
public class Purchase {
    String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String toString() {
        return "Purchase:" + sku;
    }
}
