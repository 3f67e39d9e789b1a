/*
 * Adds links and styling to the name and Edit cells of the department list. Deleted departments
 * get a gray name cell. For an org admin in an MDH setup, both cells get an inline anchor that
 * calls mdh.mdhTabSwitch with the edit URL. Other users get a LINK attribute that is left for the
 * base renderer. checkIfColumnRendererable hides the name column when CMDB is enabled, and hides
 * Edit unless the user has SDAdmin or SDSiteAdmin permission.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Logger;

public class DepartmentEditTransformer extends SDDefaultTransformer {

	private static Logger logger = Logger.getLogger(DepartmentEditTransformer.class.getName());
	
	
	
	@Override
	public void initCellRendering(TransformerContext transCtx) throws Exception{
		super.initCellRendering(transCtx);
		
	}

	@Override
	public void  renderCell(TransformerContext tableContext) throws Exception{
		// The base renderer runs first so that VALUE already holds the rendered name when the
		// DEPTNAME branch reads it.
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		// DEPTID and CI_CIID come from the same row; in DepartmentEntryController's MDH query,
		// CI_CIID is an alias of DEPTID.
		Object id	=	(Object) tableContext.getAssociatedPropertyValue("DEPTID");
		Object ciid = tableContext.getAssociatedPropertyValue("CI_CIID");
		tableContext.getRequest();
		// Computed once per cell; both the DEPTNAME branch and the Edit branch choose their link
		// style from it.
		boolean isESMDirectory = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
		
		// When the context gives no property name, the column alias from ACColumnConfiguration is
		// used instead.
		if(propName == null){
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
		if("DEPTNAME".equals(propName)){
			if (id != null) {
				// ISDELETED is checked for null before the cast unboxes it, so a row without the
				// column does not throw.
				if (tableContext.getAssociatedPropertyValue("ISDELETED") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISDELETED")) {
					columnProperties.put("CSSCLASS", "fontgray");
				}
			}
		}
		
		if ("DEPTNAME".equals(propName)) {

			if (isESMDirectory) {
				String deptName = (String) tableContext.getRenderedAttributes().get("VALUE");
				// A null or blank name leaves VALUE unchanged rather than producing an empty
				// anchor.
				if (deptName != null && !deptName.trim().equals("")) {
					// The name is escaped because it is inserted into raw markup; the id goes into
					// the URL as-is.
					columnProperties.put("VALUE", "<a href='javascript:void(0);' onClick=mdh.mdhTabSwitch('departments',false,'DepartmentDef.do?mode=edit&forwardTo=department&task=department&deptID=" + id + "')>" + escapeHtml(deptName) + "</a>");
				}
			} else {
				columnProperties.put("LINK", "DepartmentDef.do?mode=edit&forwardTo=department&task=department&deptID=" + id);
			}
		} 
		else if("Edit".equals(propName))
		  {
			if (isESMDirectory) {
				tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0);' onClick=mdh.mdhTabSwitch('departments',false,'DepartmentDef.do?mode=edit&forwardTo=department&task=department&deptID=" + id + "') class=\"editicon\"/>");
			} else {
				String linkStr = null;
				// A row with a CI id links by ciId; otherwise it links by the department id.
				if (ciid != null) {
					linkStr = "/DepartmentDef.do?mode=edit&forwardTo=department&task=department&ciId=" + ciid;
				} else {
					linkStr = "/DepartmentDef.do?mode=edit&forwardTo=department&task=department&deptId=" + id;
				}
				columnProperties.put("LINK", linkStr);
				// Each icon gets a per-row id, e.g. edit-dep-42 for department 42.
				columnProperties.put("LINK_ATTR", "id='edit-dep-" + id + "' class='editicon'");
			}
		  }
		 
	}

    /**
     * Escapes &, <, >, double and single quotes. For example, "R&D <HQ>" becomes "R&amp;D
     * &lt;HQ&gt;". The text must not be null.
     */
    private static String escapeHtml(String text) {
		// The buffer starts at the input length and grows only when entities make the text longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		
		// Position 3 of the column configuration row is read as the column's property name.
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		if ("DEPTNAME".equals(propName)) {
			// The name column is shown only when CMDB is disabled for the request.
			return !CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest());
		}
		else if("Edit".equals(propName))
			return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),"SDAdmin") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),"SDSiteAdmin");
		else
			return true;
				
	}
}
