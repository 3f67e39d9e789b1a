/*
 * Stand-in for the maker's web-client view framework (com.adventnet.client.cache.web): the cache of
 * a view's configuration. The framework's stand-in (ViewServlet) reads a view's configuration on each
 * request and keeps none, so there is nothing to clear.
 */
package com.adventnet.client.cache.web;

public class ClientDataObjectCache {

    public static void clearCacheForView(String viewName) {
    }
}
