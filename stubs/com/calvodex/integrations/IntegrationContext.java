/*
 * Stand-in for the integrations framework's context of a sync (the integrated product and the module being
 * synced), which no registry serves.
 */
package com.calvodex.integrations;

public class IntegrationContext {

    private final IntegratedProduct product;
    private final String module;

    public IntegrationContext(IntegratedProduct product, String module) {
        this.product = product;
        this.module = module;
    }

    public IntegratedProduct getIntegratedProduct() {
        return product;
    }

    public String getIntegratedProductName() {
        return product.getName();
    }

    public String getModule() {
        return module;
    }
}
