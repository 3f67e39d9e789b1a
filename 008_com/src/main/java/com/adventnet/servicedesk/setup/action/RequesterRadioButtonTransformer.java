/*
 * Renders a radio-button column for picking one user: the header shows a localized title plus a
 * hidden input, and each cell is a radio named userList that submits its form when clicked, with
 * the row's key as its value. initCellRendering finds the key column from the ServiceDeskTableView
 * row of the view configuration and stores its index in colIndex, which getPKValue reads for every
 * cell, so it must run before renderCell.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequesterRadioButtonTransformer extends SDDefaultTransformer {

    protected Object colIndex;
    @Override
    public void renderHeader(TransformerContext context){
        HttpServletRequest request = context.getViewContext().getRequest();
        String dispName = context.getDisplayName();
        try{
            ((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
        }catch (Exception ex){
            System.out.println("Error !!!. Table header value not found for key - "+dispName);
        }
        Map headerProperties = context.getRenderedAttributes();
        // The header value is replaced by a hidden input.
        headerProperties.put("VALUE","<input type='hidden' name='dummy'>");
    }
    @Override
    public void renderCell(TransformerContext context) throws Exception {
        Map columnProperties = context.getRenderedAttributes();
        columnProperties.put("VALUE","<input type='radio' name='userList' onClick=\"this.form.submit()\" "+
                            "value='"+getPKValue(context)+"'>");
    }
    @Override
    public void initCellRendering(TransformerContext context)throws Exception{
        Row r =  context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
        String alias = (String)r.get("COLUMNALIAS");
        // Cached once per table so each cell looks up its key by index.
        colIndex = context.getPropertyIndex(alias);
    }
    public Object getPKValue(TransformerContext context){
        return context.getAssociatedIndexedValue(colIndex);
    }
}
