package com.solsatra.android.ANMP.GloftZRHM.iab.common;

/**
 * Purchase settings: a non-empty product id override is bought in place of the requested one.
 */
public class BillingConfig {
    private final String productIdOverride;

    public BillingConfig(String productIdOverride) {
        this.productIdOverride = productIdOverride;
    }

    public String getProductIdOverride() {
        return productIdOverride;
    }
}
