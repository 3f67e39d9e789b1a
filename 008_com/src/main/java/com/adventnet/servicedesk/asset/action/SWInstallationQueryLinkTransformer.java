/*
 * Builds the hyperlinks for cells in a software-installation table. renderCell lets the parent
 * render the cell first. It then builds a query string from the configured action link and from
 * parameters read from the row. Depending on the column's property name, it stores the result in
 * the rendered attributes as LINK, ACTION_LINK or VALUE. renderCell reads actionDataObj without a
 * null check, so it relies on initLinkForActionName having loaded that field.
 * checkIfColumnRendererable uses view state and the user's role to decide whether the
 * RemoveLicence and AllocateLicence columns render.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SWInstallationQueryLinkTransformer extends SoftwareColumnTransformer {

	private static Logger logger = Logger.getLogger(SoftwareQueryLinkTransformer.class.getName());
	/**
	 * Menu item data for the column's action: one WebMenuItem row with the base link, plus
	 * ACParams rows naming the query parameters. It is held per instance, so every cell this
	 * transformer renders uses the value loaded last.
	 */
	private DataObject actionDataObj;
	protected Object colIndex;

	public SWInstallationQueryLinkTransformer() {
	}

	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		// The base URL is the ACTIONLINK of the action's WebMenuItem row.
		String configuredLink = (String) this.actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");

		StringBuilder linkBuf = new StringBuilder(configuredLink);
		// These two checks make the link end in '?' or '&' so parameters can be appended directly.
		// For example, "Show.do" becomes "Show.do?", "Show.do?a=1" becomes "Show.do?a=1&", and
		// "Show.do?" stays unchanged.
		if (configuredLink.indexOf('?') == -1) {
			linkBuf.append('?');
		}

		int lastChar = linkBuf.charAt(linkBuf.length() - 1);

		if (lastChar != '?' && lastChar != '&') {
			linkBuf.append('&');
		}
		Long workstationId = null;

		// Each ACParams row maps NAME to the row property named by VALUE and is appended unencoded
		// as name=value&, so the link keeps its trailing '&'. Under an MSP license the
		// selectedSite parameter is left out, and the workstationId value is kept for the
		// AllocateLicence branch.
		Iterator ite = this.actionDataObj.getRows("ACParams");
		while (ite.hasNext()) {
			Row webMenuParamDetails = (Row) ite.next();
			String paramName = (String) webMenuParamDetails.get("NAME");
			if(!ServiceDeskUtil.getInstance().isMSPLicense() || !"selectedSite".equals(paramName)) {
				linkBuf.append(paramName).append('=')
						.append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE")))
						.append('&');
			}
			if(ServiceDeskUtil.getInstance().isMSPLicense() && "workstationId".equals(paramName)) {
				workstationId  = (Long) tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE"));
			}
		}
		// A NOLINK attribute from the parent's rendering stops here, after the link is built but
		// before anything is stored.
		if (tableContext.getRenderedAttributes().get("NOLINK") != null) {
			return;
		}

		String propName = tableContext.getPropertyName();
		// When the context has no property name, the column alias from the column configuration is
		// used instead.
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration",
					"COLUMNALIAS");
		}
		logger.log(Level.INFO, "Prop Name to render link : {0}", propName);

		if ("Workstation".equals(propName)) {
			// When the cell already has an ACTUAL_VALUE, the link goes into ACTION_LINK and any
			// plain LINK is dropped; otherwise it becomes the LINK.
			if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
				if (tableContext.getRenderedAttributes().containsKey("LINK")) {
					tableContext.getRenderedAttributes().remove("LINK");
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
			} else {
				tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
			}
		}

		if ("Licence".equals(propName)) {
			if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
				if (tableContext.getRenderedAttributes().containsKey("LINK")) {
					tableContext.getRenderedAttributes().remove("LINK");
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
			} else {
				tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
			}
		} else if ("FullName".equals(propName)) {
			// A user's name is linked only when the row has a USER_ID and CMDB is enabled for the
			// request. The popup URL relies on the trailing separator to append fromSW=true&.
			if ((tableContext.getAssociatedPropertyValue("USER_ID") != null)
					&& (CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest()))) {
				String href = "javascript:NewWindow('" + linkBuf.toString()
						+ "fromSW=true&','userdetails','400','300','yes','center')";
				tableContext.getRenderedAttributes().put("LINK", href);
			}
		} else if ("AllocateLicence".equals(propName)) {
			SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
			// The site comes from the selectedSite request attribute, or else selectedSiteId.
			// Under MSP it is replaced by the site of the workstation captured in the parameter
			// loop.
			Object selectedSiteId = tableContext.getRequest().getAttribute("selectedSite");
			if (selectedSiteId == null) {
				selectedSiteId = tableContext.getRequest().getAttribute("selectedSiteId");
			}
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				selectedSiteId = CommonAssetUtil.getInstance().getAssetSiteId(new Long(workstationId)) +"";
			}
			String href = "javascript:NewWindow('" + linkBuf.toString() + "selectedSite="+selectedSiteId.toString()
					+ "','Associate_Asset','640','350','yes','center')";
			tableContext.getRenderedAttributes().put("LINK", href);
			tableContext.getRenderedAttributes().put("VALUE",
					"<img src='/images/software_attachlicence.gif' border='0' title='"
							+ bnd.getString("sdp.inventory.swDetail.allocLicButtonValue") + "'>");
		} else if ("AllocateCAL".equals(propName)) {
			// siteId and swId come from request parameters and are URL-encoded. The current time
			// as fromSWDetailsPage makes each generated URL distinct.
			String licenseOption=(String)tableContext.getAssociatedPropertyValue("Option");
			SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
			String href = "javascript:showURLInDialog('" + linkBuf.toString() + "siteId="
					+ encodeQueryValue(tableContext.getRequest().getParameter("siteId")) + "&softwareId="
					+ encodeQueryValue(tableContext.getRequest().getParameter("swId")) + "&licenseOption="
					+ tableContext.getAssociatedPropertyValue("LICENSEOPTIONID") + "&fromSWDetailsPage="
					+ System.currentTimeMillis()
					+ "','title=" + bnd.getString("sdp.license.allocate.caldetails")+ ",closeButton=yes,position=absolute,width=700,left=50,top=0')";
			// Rows whose license option is "Per Processor" get no allocation link or icon.
			if (!"Per Processor".equals(licenseOption)) {
				tableContext.getRenderedAttributes().put("LINK", href);
				tableContext.getRenderedAttributes().put("CSSCLASS", "alocatelicenceicon");
			}
		} else if ("RemoveLicence".equals(propName)) {
			SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
			// The delete icon's onClick returns the result of confirmRemoveLicense, so the link is
			// followed only when that call allows it.
			tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
			tableContext.getRenderedAttributes().put("VALUE",
					"<img src='/images/deleteicon.gif' title='"
							+ bnd.getString("sdp.inventory.swdetails.deallocateLicense")
							+ "' border='0' onClick='return confirmRemoveLicense()'>");
		}
	}

	/**
	 * String.valueOf turns a null parameter into "null" before UTF-8 form encoding; for example "a
	 * b&c" becomes "a+b%26c".
	 */
	private static String encodeQueryValue(String value) throws Exception {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
		// The action name is the value at index 8 of the column configuration row. When it is
		// null, actionDataObj keeps whatever it held before.
		if (columnConfigRow.get(8) != null) {
			String actionName = (String) columnConfigRow.get(8);
			this.actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}

	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
		// The property name is read from index 3 of the column configuration row.
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		Boolean canAllocateLicense = Boolean.FALSE;
		try {
			// Any failure in the role check is swallowed, which leaves canAllocateLicense false.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
				canAllocateLicense = Boolean.TRUE;
			}
		} catch (Exception e) {
		}

		// RemoveLicence renders only when the view has no licenseId state parameter.
		if ("RemoveLicence".equals(propName)) {
			if (tableContext.getViewContext().getStateParameter("licenseId") != null) {
				return false;
			}
			return true;
		} else if ("AllocateLicence".equals(propName)) {
			// AllocateLicence renders only for Managed software, for users with the
			// ModifyInventoryWS role, and not when opened from the license details page. Every
			// other column always renders.
			if ("Managed".equals(tableContext.getViewContext().getStateParameter("softwareType")) && canAllocateLicense
					&& tableContext.getViewContext().getStateParameter("isFromLicenseDetailsPage") == null) {
				return true;
			}
			return false;
		}
		return true;
	}
}
