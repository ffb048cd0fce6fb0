package com.solsatra.android.ANMP.GloftZRHM.iab;

/**
 * The product of the purchase in progress.
 */
public class BillingSession {
    private String productId = null;

    public BillingSession() {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
