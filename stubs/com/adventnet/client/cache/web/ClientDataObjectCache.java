/*
 * Stand-in for the maker's web-client view framework: its cache of each view's configuration data. The stand-in
 * host (ViewServlet) reads a view's configuration anew on every request and keeps none between them, so a view whose
 * configuration rows were changed has nothing cached to drop.
 */
package com.adventnet.client.cache.web;

public class ClientDataObjectCache {

    /** Drops what is cached of the view's configuration: the stand-in host caches none. */
    public static void clearCacheForView(String viewName) {
    }
}
