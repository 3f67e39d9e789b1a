/*
 * Renders a list view's checkbox column. The header becomes a select-all box that calls
 * selectAllSw for inputs named swcheckbox, and each cell becomes a swcheckbox input whose value is
 * the row's key. initCellRendering must run before renderCell, because it sets colIndex from the
 * COLUMNALIAS of the ServiceDeskTableView configuration row, and getPKValue reads that index for
 * each row.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWCheckBoxTransformer extends SDDefaultTransformer
{

	/**
	 * Null until initCellRendering runs; shared across all cells rendered by this instance.
	 */
	protected Object colIndex;
	private static Logger logger = Logger.getLogger(SWCheckBoxTransformer.class.getName());

	public SWCheckBoxTransformer()
	{
		super();
	}

	public void renderHeader(TransformerContext context)
	{
	try {
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName = context.getDisplayName();
		// The display name is used as a resource key; if the lookup fails, the raw key is kept and
		// only a console message is printed.
		try {
			((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}
		catch(Exception ex) {
			System.out.println("Error !!!. Table header value not found for key - "+dispName);
		}
		context.getRenderedAttributes().put("VALUE", context.getDisplayName());
		Map headerProperties = context.getRenderedAttributes();
		// Replaces the VALUE put two lines up, so the header shows only the select-all checkbox.
		headerProperties.put("VALUE", "<input type='checkbox' name='checkbox25' onClick=\"selectAllSw(this.form,'swcheckbox')\";>");
	}catch(Exception ex) {
		logger.log(Level.INFO," Exception occurs while rendering headers of listview : {0}",ex.getMessage());
	}	
	}

	public void renderCell(TransformerContext context) throws Exception {

		Map columnProperties = context.getRenderedAttributes();
		columnProperties.put("VALUE", "<input type='checkbox' name='swcheckbox' value='"+getPKValue(context)+"'>");
	}
	public void initCellRendering(TransformerContext context)throws Exception
	{

		Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");

		String alias = (String) r.get("COLUMNALIAS");
		// The index is resolved once per rendering pass rather than per cell.
		colIndex = context.getPropertyIndex(alias);
	}

	public Object getPKValue(TransformerContext context)
	{
		return context.getAssociatedIndexedValue(colIndex);
	}

}
