package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Renders the scan-now icon cell of the domain list and hides the "Scan" column when the Assets
 * module is off or this is not an IT helpdesk.
 */
public class DomainScanTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(DomainTransformer.class.getName());

	/**
	 * This method is use to render the cell
	 */
	public void renderCell(TransformerContext tableContext) throws Exception
	{

		String propName = tableContext.getPropertyName();
		if(propName == null)
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
		// The superclass fills the rendered attributes first; the VALUE and LINK set below replace
		// what it wrote.
		super.renderCell(tableContext);
		
		HashMap columnProperties = tableContext.getRenderedAttributes();
		
		Object id = tableContext.getAssociatedPropertyValue("DOMAINID");
		
		columnProperties.put("VALUE","<img src=\"/images/spacer.gif\" class=\"admin_scannowicon\" border=\"0\" vspace=\"0\" hspace=\"4\">");
		// Passes the domain id and a fixed second argument of -1 to the page's scanNow script.
		columnProperties.put("LINK","javascript:scanNow('"+id+"','-1')");
	
	}

	/**
	 * This method is used to check the column availability
	 * @return Whether the column is to be rendered or not.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext transCtx)throws Exception
	{
		// property name taken from the column configuration row
		String propName = (String) transCtx.getColumnConfigRow().get(3);
		if ("Scan".equals(propName))
		{
			// Either failing condition returns false before the superclass is consulted.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || !MDHSettings.getInstance().isITHelpdesk())
			{
				return false;
			}
		}
		return super.checkIfColumnRendererable(transCtx);
	}
}
