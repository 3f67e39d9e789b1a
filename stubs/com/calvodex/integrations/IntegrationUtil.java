/*
 * Stand-in for the integrations framework's registry of integrated products, which no registry serves: a
 * product's "default" parameters are read from <plug-in folder>/<product>/conf/params.properties the first
 * time it is asked for, and its modules' last sync times are kept while the program runs.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    private final Map<String, IntegratedProduct> products = new ConcurrentHashMap<>();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    public IntegratedProduct getIntegratedProduct(String product) throws Exception {
        IntegratedProduct integrated = products.get(product);
        if (integrated == null) {
            integrated = new IntegratedProduct(product);
            File file = new File(IntegrationHandler.getPluginDir() + File.separator + product + File.separator + "conf", "params.properties");
            if (file.exists()) {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
                integrated.getParams().get("default").putAll(props);
            }
            products.putIfAbsent(product, integrated);
            integrated = products.get(product);
        }
        return integrated;
    }

    /** The product's "default" parameter of that name; null when it has none. */
    public String getParam(String product, String name) throws Exception {
        Object value = getIntegratedProduct(product).getParams().get("default").get(name);
        return value == null ? null : value.toString();
    }

    public long getLastSyncTime(IntegratedProduct product, String module) {
        return product.getLastSyncTime(module);
    }

    /** The name the product is shown under: the name it is integrated under (the stand-in keeps no other). */
    public String getProductDisplayName(String product) throws Exception {
        return getIntegratedProduct(product).getName();
    }
}
