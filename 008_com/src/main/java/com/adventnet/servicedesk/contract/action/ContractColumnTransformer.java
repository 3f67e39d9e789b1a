/*
 * Renders headers and cells of the contract list table. renderHeader localizes each header title
 * through SDResourceBundle and appends the HTML-encoded default currency to the Cost header.
 * renderCell runs the default rendering, then adjusts the values of the contract id, vendor and
 * cost columns and adds a view link on contract name and id columns.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContractColumnTransformer extends SDDefaultTransformer{

	private static Logger logger = Logger.getLogger(ContractColumnTransformer.class.getName());

	@Override
	public void renderHeader(TransformerContext transCtx) {
		super.renderHeader(transCtx);
		try{
			HashMap renAttr = transCtx.getRenderedAttributes();
			String propName = transCtx.getPropertyName();
			if(propName==null){			
				DataObject colDO = transCtx.getColumnConfiguration();							
				propName = (String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");			
			}			
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();
			// The display name is used as a resource key. When the lookup throws, the header keeps
			// its unlocalized name.
			try{
				((DefaultTransformerContext)transCtx).setDisplayName(new SDResourceBundle(req).getString(dispName));
			} catch(Exception ex){
				// The &nbsp; placeholder header has no key, so its failed lookup is not logged.
				if(!"&nbsp;".equals(dispName)) {
					logger.log(Level.FINE,"Error !!!. Table header value not found for key - {0}", dispName);
				}
			}
			// The suffix goes onto the already localized name; with default currency "USD" the
			// header becomes "Cost(USD)".
			if("Cost".equals(propName)){
				String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
				((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getDisplayName()+"("+XSSEncoder.getInstance().encodeHTML(defcurr)+")");
			}
			// Exceptions from any earlier step land in the outer catch and are logged at INFO, so
			// VALUE may then be left as the default rendering set it.
			renAttr.put("VALUE", transCtx.getDisplayName());
		}catch(Exception ex){
			logger.log(Level.INFO," Exception occurs while rendering headers of listview : {0}",ex.getMessage());
		}
	}

	public void renderCell(TransformerContext tableContext) throws Exception{
		String propName = tableContext.getPropertyName();

		logger.log(Level.FINE, "Rendering cell : {0}", propName);

		if (propName == null) {
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}

		super.renderCell(tableContext);
		// Overrides the default VALUE with the raw associated CustContractId value.
		if(propName.equals("CustContractId")){
			tableContext.getRenderedAttributes().put("VALUE",tableContext.getAssociatedPropertyValue("CustContractId"));  
		}
		if(propName.equals("MaintenanceVendor")){
			// An existing TRIMMED_VALUE is kept as it is; otherwise VALUE is replaced with the raw
			// vendor value.
			if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE"))
				tableContext.getRenderedAttributes().put("TRIMMED_VALUE",tableContext.getRenderedAttributes().get("TRIMMED_VALUE"));
			else
				tableContext.getRenderedAttributes().put("VALUE",tableContext.getAssociatedPropertyValue("MaintenanceVendor"));  
		}
		if (propName.equals("ContractName") || propName.equals("CustContractId")) {
				Long ContractId = (Long)tableContext.getAssociatedPropertyValue("ContractId");
				// Both columns link to the contract view page for the row's ContractId, e.g.
				// contractID=42.
				tableContext.getRenderedAttributes().put("LINK","ContractDef.do?contractMode=viewContract&contractID="+ContractId);
				// When the default rendering set ACTUAL_VALUE, the URL is moved from LINK to
				// ACTION_LINK.
				if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
					if(tableContext.getRenderedAttributes().containsKey("LINK")) {
						tableContext.getRenderedAttributes().remove("LINK");
					}
					tableContext.getRenderedAttributes().put("ACTION_LINK","ContractDef.do?contractMode=viewContract&contractID="+ContractId);
				}
		}
		if (propName.equals("Cost")) {
				Double cost = (Double)tableContext.getAssociatedPropertyValue("Cost");
				String costStr = "";
				// A null cost renders as an empty string rather than "null". Other values go
				// through getDouble2DecStr, e.g. 1250.5 formatted to two decimal places.
				if(cost != null) {
					costStr = ServiceDeskUtil.getInstance().getDouble2DecStr(cost);
				}
				tableContext.getRenderedAttributes().put("VALUE", costStr);
		}

	}
}
