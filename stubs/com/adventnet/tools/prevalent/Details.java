/*
 * Stand-in for the maker's licence tool's product details of a licence (com.adventnet.tools.prevalent.Details): not
 * rebuilt; only DataClass hands one out, and there is no licence data.
 */
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Details {

    public String getProductLicenseType() {
        throw new IllegalStateException("No licence data");
    }

    public Properties getComponentProperties(String component) {
        throw new IllegalStateException("No licence data");
    }
}
