/*
 * Stand-in for the maker's web-client view framework: the TransformerContext that the host fills
 * for each column, then for each row of that column.
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class DefaultTransformerContext implements TransformerContext {

    private final ViewContext viewContext;
    private final DataObject columnConfiguration;
    private final Row columnConfigRow;
    private final HashMap rendererConfigProps;
    private PageContext pageContext;
    private HashMap renderedAttributes = new HashMap();
    private String propertyName;
    private String displayName;
    private Map<String, Object> rowValues = new HashMap<>();
    private final java.util.List<String> indexedProperties = new java.util.ArrayList<>();

    public DefaultTransformerContext(ViewContext viewContext, DataObject columnConfiguration, Row columnConfigRow, HashMap rendererConfigProps) {
        this.viewContext = viewContext;
        this.columnConfiguration = columnConfiguration;
        this.columnConfigRow = columnConfigRow;
        this.rendererConfigProps = rendererConfigProps;
        this.propertyName = (String) columnConfigRow.get("COLUMNALIAS");
        this.displayName = (String) columnConfigRow.get("DISPLAYNAME");
    }

    /** The row whose cell is rendered next (values by column alias); the rendered attributes start empty. */
    public void setRow(Map<String, Object> rowValues) {
        this.rowValues = rowValues;
        this.renderedAttributes = new HashMap();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return request != null ? request : viewContext.getRequest();
    }

    private HttpServletRequest request;

    /** The request the view is rendered for, where it is another than the view context's. */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public HashMap getRendererConfigProps() {
        return rendererConfigProps;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getPropertyValue() {
        return rowValues.get(propertyName);
    }

    public Object getAssociatedPropertyValue(String propertyName) {
        return rowValues.get(propertyName);
    }

    public int getPropertyIndex(String propertyName) {
        if (!indexedProperties.contains(propertyName)) {
            indexedProperties.add(propertyName);
        }
        return indexedProperties.indexOf(propertyName);
    }

    public Object getAssociatedIndexedValue(Object index) {
        return rowValues.get(indexedProperties.get(((Number) index).intValue()));
    }
}
