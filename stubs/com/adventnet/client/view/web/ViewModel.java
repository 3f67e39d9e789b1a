/*
 * Stand-in for the maker's web-client view framework: a view's configuration as the host read it from
 * webclient-views.properties (its name, controller, transformer and table, and its features).
 */
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;

import java.util.Map;

public class ViewModel {

    private final String viewName;
    private final Map<String, String> features;
    private final DataObject viewConfiguration;
    private final Map<String, Object> compiledData = new java.util.HashMap<>();

    public ViewModel(String viewName, Map<String, String> features, DataObject viewConfiguration) {
        this.viewName = viewName;
        this.features = features;
        this.viewConfiguration = viewConfiguration;
    }

    public String getViewName() {
        return viewName;
    }

    /** A feature of the view (e.g. UDF_FIELDS_TABLE); null when the view has none. */
    public String getFeatureValue(String name) {
        return features.get(name);
    }

    /** The view's configuration rows (ViewConfiguration with its VIEWNAME; ACColumnConfiguration of each column, UINavigationConfig when it navigates). */
    public DataObject getViewConfiguration() {
        return viewConfiguration;
    }

    /** Keeps what the view worked out for its rendering under the name (e.g. COLUMN_OBJECTS); null forgets it. */
    public void addCompiledData(String name, Object value) {
        if (value == null) {
            compiledData.remove(name);
        } else {
            compiledData.put(name, value);
        }
    }
}
