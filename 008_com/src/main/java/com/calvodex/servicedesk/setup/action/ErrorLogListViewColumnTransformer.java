/*
 * Customizes cells of the error log list after default rendering. The error message cell is cut to
 * 50 characters and linked to a details popup, a missing performer shows the system user label,
 * and the attachment cell shows a paperclip glyph styled by whether attachments exist. Other
 * columns keep the default rendering.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ErrorLogListViewColumnTransformer extends SDDefaultTransformer {
	private static Logger logger = Logger.getLogger(ErrorLogListViewColumnTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
    {
	
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);

		logger.log(Level.FINE,"Rendering cell : {0}", propName);
		// Columns without a property name fall back to their configured alias.
		if(propName==null){
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		
		if(propName.equals("Error_Message"))
		{
			String desc = (String) tableContext.getAssociatedPropertyValue(propName);
			if (desc == null)
				desc = "";

			super.renderCell(tableContext);

			if (!"".equals(desc)) 
			{
				// A message of 50 characters or more is cut to its first 50; if that leaves more
				// '&' than ';', as in one ending "a &amp", everything from the last '&' is dropped
				// and " ..." added. A cut message without a broken entity gets no ellipsis.
				if (desc.length() >= 50) {
					desc = desc.substring(0, 50);
					
					// cut before a trailing HTML entity that was split by the truncation
					int count1, count2;
					// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one
					// equals the count of each character, including a trailing one.
					count1 = desc.split("&", -1).length - 1;
					count2 = desc.split(";", -1).length - 1;
					
					if (count1 > count2) {
						desc = desc.substring(0, desc.lastIndexOf("&")) + " ...";
					}
				}
			}
			columnProperties.put("VALUE", desc);
			// The link opens ErrorLogDetails.do for this row's Error_ID in a 450 by 400 window.
			columnProperties.put("LINK", "javascript:NewWindow('ErrorLogDetails.do?errorId=" + tableContext.getAssociatedPropertyValue("Error_ID").toString() +"','ErrorLogDetails', '450', '400','yes','center')" );
		}
		else if(propName.equals("Performed_By"))
		{
			String owner = (String) tableContext.getAssociatedPropertyValue(propName);
			// A null performer is shown with the localized system user label.
			if (owner == null)
				owner = bnd.getString("sdp.reports.customReport.systemuser");
			super.renderCell(tableContext);
			columnProperties.put("VALUE", owner);
		}
		else if(propName.equals("HasAttachments"))
		{
			Boolean hasAttach = (Boolean)tableContext.getAssociatedPropertyValue(propName);
			String value = "";
			if (hasAttach){value = "<span class='sdp-glyph sdp-glyph-paperclip cur-ptr'>";}
			else{value = "<span class='sdp-glyph sdp-glyph-paperclip opac3'>";}
			super.renderCell(tableContext);
			columnProperties.put("VALUE", value);
		}
		else
		{
			super.renderCell(tableContext);
		}
    }
}
