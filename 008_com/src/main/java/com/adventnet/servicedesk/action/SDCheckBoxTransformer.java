package com.adventnet.servicedesk.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.Map;

/**
 * The selection column of a list view: a check box in the header that selects every row's check box (named
 * checkbox), and in each row a check box whose value is the row's id (the column's value).
 */
public class SDCheckBoxTransformer extends SDDefaultTransformer {

    @Override
    public void renderHeader(TransformerContext context) {
        context.getRenderedAttributes().put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
    }

    /** The row's id: the column's value. */
    protected Object getPKValue(TransformerContext context) {
        return context.getPropertyValue();
    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        Map attributes = context.getRenderedAttributes();
        Object id = getPKValue(context);
        attributes.put("VALUE", id == null ? "" : "<input type='checkbox' class='formcheckbox' name='checkbox' value='" + id + "'>");
    }
}
