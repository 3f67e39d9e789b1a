/*
 * Renders service plan list cells. After the default transformer fills the cell, the
 * DefaultServicePlan column's VALUE is replaced with an icon span. The default plan gets an
 * enabled icon with a localized title. Any other plan gets a clickable disabled icon whose onclick
 * calls makeAsDefaultServicePlan with the row's ServicePlanId.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SCPServicePlanTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(SCPServicePlanTransformer.class.getName());
	
	@Override
    public void renderCell(TransformerContext tableContext) throws Exception 
    {
		String propName = tableContext.getPropertyName();
        if(propName == null)
        {       
        	// With no property name on the context, the column alias from the column configuration
        	// is used, so the DefaultServicePlan check below can still match.
        	propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        HashMap columnProperties = tableContext.getRenderedAttributes();
        HttpServletRequest request =(tableContext.getViewContext().getRequest());
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The default rendering runs first, so the VALUE entries put below overwrite what it
        // stored in the shared attribute map.
        super.renderCell(tableContext);
        if ("DefaultServicePlan".equals(propName)) {
			Long servicePlanId = (Long) tableContext.getAssociatedPropertyValue("ServicePlanId");
			// The associated DefaultServicePlan value is cast to Boolean and unboxed directly, so
			// the row must carry it.
			if ((Boolean) tableContext.getAssociatedPropertyValue("DefaultServicePlan")) {
				columnProperties.put(
						"VALUE",
						"<span class='cspr enable icon-sm' title='"
								+ bnd.getString("scp.billing.default.serviceplan")
								+ "'></span>");
			} 
			else {
				columnProperties.put(
						"VALUE",
						"<span class='cspr disable icon-sm cur-ptr' title='"
								+ bnd.getString("scp.billing.default.mark.serviceplan")
								+ "' onclick='javascript:makeAsDefaultServicePlan("
								+ servicePlanId + ")'></span>");
			}
		}
	}
}
