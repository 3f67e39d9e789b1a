/*
 * Adjusts each cell of the list view after the default rendering. It rewrites link targets for the
 * service name and, in the impact view, for NAME and Edit, and greys out rows flagged as deleted.
 * checkIfColumnRendererable hides the ServiceNAME column when CMDB is enabled for the request.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AEEditDetailsTransformer extends SDDefaultTransformer{
	@Override
	public void renderCell(TransformerContext tableContext)throws Exception{
		// super runs first so LINK and the other attributes already exist; LINK must be present
		// for these columns or obj.toString() throws.
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
		if("ServiceNAME".equals(propName))
		{
			Object obj = columnProperties.get("LINK");
			String link = obj.toString();
			link += ("forwardTo=" + encodeParam(tableContext.getViewContext().getRequest().getParameter("forwardTo")));
			// When the row has a CI id, the link is replaced whole, dropping the forwardTo suffix.
			// For CI id 5, CMDB on gives ViewCIDetails.do?ciId=5& and CMDB off gives
			// AddCI.do?ciId=5&mode=edit.
			if(tableContext.getAssociatedPropertyValue("CI_CIID")!=null)
			{
				if(CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest()))
				{	
					link = "ViewCIDetails.do?ciId="+ tableContext.getAssociatedPropertyValue("CI_CIID")+"&";
					columnProperties.put("TARGET","_self");
				}	
				else{	
					link = "AddCI.do?ciId="+ tableContext.getAssociatedPropertyValue("CI_CIID")+"&mode=edit";
					columnProperties.put("TARGET","_self");
				}	
		    }   
			columnProperties.put("LINK", link);
		}
		String forwaerdTo = tableContext.getViewContext().getRequest().getParameter("forwardTo");
		if(forwaerdTo != null && forwaerdTo.equals("impact")
				&& (propName.equals("NAME") || propName.equals("Edit")))
		{
			Object obj = columnProperties.get("LINK");
			String link = obj.toString();
			link += ("forwardTo=" + encodeParam(tableContext.getViewContext().getRequest().getParameter("forwardTo")));
			columnProperties.put("LINK", link);
		}

		// The value is unboxed directly, so every row needs a non-null ServiceISDELETED; both
		// queries in AECommonListController select it.
		Boolean colName = (Boolean) tableContext.getAssociatedPropertyValue("ServiceISDELETED");

		if(colName)
		{
			columnProperties.put("CSSCLASS", "fontgray");	
		}

	}

	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// A null value passes through, and the concatenation above then writes it as the text
		// null.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {

		// index 3 of the column config row holds the column alias
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request=tableContext.getViewContext().getRequest();
		try {
			boolean cmdbEnabled = CMDBUtil.getInstance().isCMDBEnabled(request);
			// If neither the config row nor the column configuration gives an alias,
			// propName.equals throws, the catch swallows it and the column is still rendered.
			if(propName == null) {
				propName = 
						(String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			if(propName.equals("ServiceNAME") == false) {
				return true;
			}
			return !cmdbEnabled;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
}
