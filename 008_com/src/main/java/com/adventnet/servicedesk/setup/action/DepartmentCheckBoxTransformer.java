/*
 * Renders the selection checkbox column of the department list. The header gets a select-all
 * checkbox that targets the delDepList boxes and a localized title. Each cell gets a delDepList
 * checkbox whose value is that row's key. initCellRendering must run before any cell is rendered,
 * because it stores the key column's index in colIndex, which getPKValue then reads.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DepartmentCheckBoxTransformer extends SDDefaultTransformer {
    /**
     * Index of the key column, resolved from the view's configured alias in initCellRendering; it
     * is null until that method runs.
     */
    protected Object colIndex;
    private static Logger logger = Logger.getLogger(DepartmentCheckBoxTransformer.class.getName());
	@Override
	public void renderHeader(TransformerContext context) {
		Map headerProperties = context.getRenderedAttributes();
		// The onClick passes 'delDepList', the name renderCell gives each row's checkbox, so the
		// header box can toggle all of them.
		headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'delDepList')\";>");
		 HttpServletRequest request = context.getViewContext().getRequest();
		 // The display name is treated as a resource key; if the lookup fails, the original name
		 // stays and the error is only printed.
		 String dispName = context.getDisplayName();
		 try {
			 ((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		 }
		 catch(Exception ex){
		System.out.println("Error !!!. Table header value not found for key - "+dispName );	
		 }
	}
	@Override
	public void renderCell(TransformerContext context) throws Exception {
		
		Map columnProperties = context.getRenderedAttributes();
		
		// Modify VALUE
		columnProperties.put("VALUE", "<input type='checkbox' name='delDepList' value='"+getPKValue(context) +"'>");
		columnProperties.put("CSSCLASS","headercheckbox");
		String uniqueid = context.getViewContext().getUniqueId();
	}
	
	public void initCellRendering(TransformerContext context) throws Exception
    {     
     // The ServiceDeskTableView row of the view configuration supplies the COLUMNALIAS that names
     // the key column.
     Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
     String alias = (String)r.get("COLUMNALIAS");
     colIndex = context.getPropertyIndex(alias);
    }

    public Object getPKValue(TransformerContext context)
    {
    return context.getAssociatedIndexedValue(colIndex);
    }
}
