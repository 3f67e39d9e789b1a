/*
 * Customises list-view cells for queue rows. renderCell turns the QUEUENAME and Edit columns into
 * links, either a queue-edit JavaScript call by QUEUEID or an AddCI.do edit link when the row has
 * a CI_CIID, and it greys out deleted queues. checkIfColumnRendererable hides QUEUENAME when CMDB
 * is enabled and shows Edit only to SDAdmin or SDSiteAdmin users. Both call
 * setFromTabInStateParam, the check only for the Edit column, which resolves the source tab and
 * saves it as the view's fromTab state parameter.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class GroupEditTransformer extends SDDefaultTransformer {
	
	private static Logger logger = Logger.getLogger(GroupEditTransformer.class.getName());

	public GroupEditTransformer() {
		super();
	}
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception{
		// The default rendering runs first, so the LINK, CSSCLASS and VALUE put below replace what
		// it set.
		super.renderCell(tableContext);
		
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object id = tableContext.getAssociatedPropertyValue("QUEUEID");
        Object tabName = setFromTabInStateParam(tableContext);
		
		// A column without a property name is matched by its COLUMNALIAS from the column
		// configuration.
		if(propName==null){
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		if("QUEUENAME".equals(propName)){
			String linkStr = "javascript:callQueueAjax('Edit',"+id+")";
			
			// A row linked to a CI opens the CI edit page with the resolved tab instead of the
			// queue popup.
			if(tableContext.getAssociatedPropertyValue("CI_CIID")!=null){
				linkStr = "AddCI.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&mode=edit&fromTab="+tabName;
			}
			columnProperties.put("LINK",linkStr);
			// A deleted queue is shown in the fontgray class, with its VALUE replaced by the queue
			// name inside an anchor without href.
			if((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")){
				tableContext.getRenderedAttributes().put("CSSCLASS", "fontgray");
				tableContext.getRenderedAttributes().put("VALUE", "<a > " + tableContext.getAssociatedPropertyValue("QUEUENAME") + "</a>");	
			}
		}else if("Edit".equals(propName)){
			String linkStr = "javascript:callQueueAjax('Edit',"+id+")";
			if(tableContext.getAssociatedPropertyValue("CI_CIID")!=null){
				linkStr = "AddCI.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&mode=edit&fromTab="+tabName;
			}
			columnProperties.put("LINK",linkStr);
		}
	}
	
	@Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
	  
	   // Position 3 of the column config row is read as the property name, with COLUMNALIAS as the
	   // fallback.
	   String propName = (String)tableContext.getColumnConfigRow().get(3);
	   HttpServletRequest request = tableContext.getViewContext().getRequest();
	   boolean cmdbEnabled;
	   try {
		   cmdbEnabled = CMDBUtil.getInstance().isCMDBEnabled(request);
		   if(propName==null){
			   propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		   }
		   logger.log(Level.INFO, "Prop name : {0}",propName);
		   if(propName.equals("QUEUENAME")){
			   return !cmdbEnabled;
		   }
		   else if("Edit".equalsIgnoreCase(propName)) {
			   setFromTabInStateParam(tableContext);
			   return( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(), "SDAdmin") //NO I18N
					   || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(), "SDSiteAdmin"));		   
		   }
		   else {
		   	return true;
		   }
	   }catch(Exception e) {
		   e.printStackTrace();
		   // On any failure the Edit column is hidden and every other column stays visible.
		   return !"Edit".equalsIgnoreCase(propName); //NO I18N
	   }
    }
	
	private Object setFromTabInStateParam(TransformerContext tableContext) {
		Object tabName = tableContext.getViewContext().getRequest().getAttribute("tabName");
		// The tab is looked up first as the request attribute tabName, then as the request
		// parameter fromTab, then as the saved fromTab state parameter; the first non-null value
		// is used and saved back.
		if(tabName == null) {
			tabName = tableContext.getViewContext().getRequest().getParameter("fromTab");
		}
		if(tabName == null) {
			tabName = tableContext.getViewContext().getStateParameter("fromTab");
		}			
		if(tabName != null) {
			logger.log(Level.INFO, "setFromTabInStateParam: fromTab={0}" ,tabName); //NO I18N
			tableContext.getViewContext().setStateParameter("fromTab", tabName);
		}
		
		// A CMDB tab is reported as Admin when CMDB is disabled for the request, while the state
		// parameter keeps "CMDB" because it was stored before this check.
		if(tabName != null && "CMDB".equalsIgnoreCase(tabName.toString())) {
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			try {
				if(!CMDBUtil.getInstance().isCMDBEnabled(request))
					tabName = "Admin";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return tabName;
	}
}
