/*
 * Renders cells of the domain list view, turning the default cell output into row-specific links,
 * labels and status icons keyed on the row's DOMAINID. renderCell lets the parent transformer fill
 * the rendered attributes first, then rewrites VALUE or LINK for the Delete, DomainName,
 * Discovery_Status and Is_Public columns, and other columns keep the default output.
 * checkIfColumnRendererable hides the discovery status column unless the Assets module is enabled
 * and the IT helpdesk setting is on.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DomainTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(DomainTransformer.class.getName());

	/**
	 * This method is use to render the cell
	 */
	public void renderCell(TransformerContext tableContext) throws Exception
	{

		String propName = tableContext.getPropertyName();
		// When the context has no property name, the column alias from the column configuration is
		// used so the branches below can still match.
		if(propName == null)
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
		// This must run before the rendered attributes are read, because the status and public
		// branches read the default VALUE this call stores and then overwrite it.
		super.renderCell(tableContext);
		
		HashMap columnProperties = tableContext.getRenderedAttributes();
		
		Object id = tableContext.getAssociatedPropertyValue("DOMAINID");
		
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		if("Delete".equals(propName))
		{
			// The anchor has no text; clicking it calls the page's deleteDomain script with the
			// delete mode and this row's id.
			String value = "<a href='javascript:void(0)' onclick=\"javascript:deleteDomain('/EditDomain.do','mode=delete&id="+id+"')\">";
			value += "</a>";
			columnProperties.put("VALUE",value);
		}
		else if("DomainName".equals(propName))
		{
			columnProperties.put("LINK","/EditDomain.do?mode=edit&id="+id);
		}
		
		else if ("Discovery_Status".equals(propName))
		{
			// Any value other than UNDISCOVERED, including null, falls to the scanned icon and
			// label.
			String discoveryStatus = (String) columnProperties.get("VALUE");
			String image = null;
			String text = null;
			if("UNDISCOVERED".equals(discoveryStatus)){
				image = "<img src=\"/images/discoverystatus_undiscovere.gif\" width=\"18\" height=\"18\">";
				text = bnd.getString("sdp.admin.network.listview.discoverystatus.yettoscan");
			}
			else{
				image = "<img src=\"/images/discoverystatus_discovered.gif\" width=\"18\" height=\"18\">";
				text = bnd.getString("sdp.admin.network.listview.discoverystatus.scanned");
			}
			String value = image+" "+text;
			columnProperties.put("VALUE",value);
		}
		else if ("Is_Public".equals(propName))
		{
			// Only the exact string true gives the public label; null or any other value shows the
			// private label.
			String isPublic = (String) columnProperties.get("VALUE");
			String value = null;
			if("true".equals(isPublic)){
				value = bnd.getString("sdp.requests.viewrequest.notespublic");
			}
			else{
				value = bnd.getString("sdp.requests.viewrequest.notesprivate");
			}
			columnProperties.put("VALUE",value);	
		}
		
	}

	/**
	 * This method is used to check the column availability
	 * @return Whether the column is to be rendered or not.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext transCtx)throws Exception
	{
		// property name taken from the column configuration row
		String propName = (String) transCtx.getColumnConfigRow().get(3);
		if ("Discovery_Status".equals(propName))
		{
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || !MDHSettings.getInstance().isITHelpdesk())
			{
				return false;
			}
		}
		return super.checkIfColumnRendererable(transCtx);
	}
}
