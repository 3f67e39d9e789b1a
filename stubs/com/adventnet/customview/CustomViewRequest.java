/*
 * Stand-in for the maker's custom view framework (com.adventnet.customview.CustomViewRequest):
 * a request for a view's data, made of the select query to run.
 */
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {

    private final SelectQuery selectQuery;
    private final java.util.Map<String, Object> properties = new java.util.HashMap<>();

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    /** A property of the request that the view reads (such as TOTAL, a total count already known). */
    public void set(String key, Object value) {
        properties.put(key, value);
    }

    private final java.util.Map<String, com.adventnet.customview.service.ServiceConfiguration> configurations = new java.util.HashMap<>();

    /** A setting for the services that produce the view's data (such as its query's template values). */
    public void putServiceConfiguration(com.adventnet.customview.service.ServiceConfiguration configuration) {
        configurations.put(configuration.getServiceName(), configuration);
    }

    public com.adventnet.customview.service.ServiceConfiguration getServiceConfiguration(String serviceName) {
        return configurations.get(serviceName);
    }
}
