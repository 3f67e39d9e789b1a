/*
 * Stand-in for the maker's web-client view framework: what a column's transformer is handed while a
 * view's header and cells are rendered: the view, the column's configuration, the current cell's
 * value and the other values of its row, and the attributes it renders (VALUE, LINK, CSSCLASS ...).
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public interface TransformerContext {

    ViewContext getViewContext();

    HttpServletRequest getRequest();

    PageContext getPageContext();

    void setPageContext(PageContext pageContext);

    /** The column's ACColumnConfiguration row, in a DataObject. */
    DataObject getColumnConfiguration();

    Row getColumnConfigRow();

    /** The renderer's properties of the column (e.g. TYPE, DATE_TIME_FORMAT); null when it has none. */
    HashMap getRendererConfigProps();

    /** What the transformer renders for the header or the cell; VALUE is shown. */
    HashMap getRenderedAttributes();

    /** The column's alias. */
    String getPropertyName();

    String getDisplayName();

    /** The current cell's value. */
    Object getPropertyValue();

    /** The value of another column (by alias) in the current row. */
    Object getAssociatedPropertyValue(String propertyName);

    /** The index by which the column of that alias is read in each row (getAssociatedIndexedValue). */
    int getPropertyIndex(String propertyName);

    /** The value of the column of that index (getPropertyIndex) in the current row. */
    Object getAssociatedIndexedValue(Object index);
}
