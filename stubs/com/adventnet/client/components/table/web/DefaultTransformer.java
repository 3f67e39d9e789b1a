/*
 * Stand-in for the maker's web-client view framework: the default transformer of a table view's
 * column. The header shows the column's display name, a cell its value as text; a date column (a DATE, TIME or
 * TIMESTAMP column, or one whose renderer properties name a DATE_TIME_FORMAT) shows a BIGINT time in
 * milliseconds or a date through sdf.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DefaultTransformer {

    protected SimpleDateFormat sdf;
    protected String trimMsgLink;
    protected String defaultText;
    /** The link of the column's cells, as the last cell rendered left it. */
    protected String link;
    /** The name of the view whose column this renders (set as its rendering starts). */
    protected String viewName;

    public void initCellRendering(TransformerContext transCtx) throws Exception {
        Row columnRow = transCtx.getColumnConfigRow();
        viewName = transCtx.getViewContext() == null ? null : transCtx.getViewContext().getModel().getViewName();
        defaultText = (String) columnRow.get("DEFAULTTEXT");
        HashMap props = transCtx.getRendererConfigProps();
        boolean dateColumn = props != null && props.get("DATE_TIME_FORMAT") != null;
        if (transCtx instanceof TableTransformerContext) {
            String type = ((TableTransformerContext) transCtx).getSQLDataType();
            dateColumn |= type.startsWith("DATE") || type.startsWith("TIME");
        }
        sdf = dateColumn ? new SimpleDateFormat("dd MMM yyyy, HH:mm") : null;
        initLinkForActionName(transCtx, columnRow);
    }

    /** Hook: a column whose configuration names an action links each cell to it. */
    protected void initLinkForActionName(TransformerContext transCtx, Row columnRow) throws Exception {
    }

    /** Whether the column is shown at all. */
    protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception {
        return true;
    }

    public void renderHeader(TransformerContext transCtx) {
        transCtx.getRenderedAttributes().put("VALUE", transCtx.getDisplayName());
    }

    public void renderCell(TransformerContext transCtx) throws Exception {
        Object value = transCtx.getPropertyValue();
        if (sdf != null && value instanceof Number && ((Number) value).longValue() > 0) {
            value = sdf.format(new Date(((Number) value).longValue()));
        } else if (sdf != null && value instanceof Date) {
            value = sdf.format((Date) value);
        }
        transCtx.getRenderedAttributes().put("VALUE", value == null ? "" : String.valueOf(value));
    }
}
