/*
 * Adds links and display changes on top of the default cell rendering for software list views.
 * initLinkForActionName loads the menu item data for a column's configured action into the shared
 * actionDataObj field, and renderCell builds a parameterized link from it. renderCell then acts on
 * the property name: it sets agreement links, shows localized license type labels with expired
 * ones in red, or adds allocated upgrade and downgrade counts to the installed value.
 * checkIfColumnRendererable hides the agreementNumber column when the request carries
 * fromLALicenseSearch.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareLinkTransformer extends SDDefaultTransformer {

    /**
     * Menu item data for the column being initialised, set by initLinkForActionName and read by
     * renderCell. It keeps its last value when a later column has no action name.
     */
    DataObject actionDataObj;
    private static Logger logger = Logger.getLogger(SoftwareLinkTransformer.class.getName());
    /**
     * Static bundle built from the first request that reaches the DISPLAYNAME branch and reused by
     * every later render in any instance of this class.
     */
    private static SDResourceBundle bnd = null;

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        
        StringBuilder linkBuf = null;
        // Ensures one separator sits before the parameters. For example, "view.do" becomes
        // "view.do?", "view.do?a=1" becomes "view.do?a=1&", and "view.do?" is left unchanged.
        if (actionDataObj != null && actionDataObj.containsTable("WebMenuItem")) {
            String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
            linkBuf = new StringBuilder(configuredLink);
            if(configuredLink.indexOf('?') == -1){
                linkBuf.append('?');
            }
            int lastChar = linkBuf.charAt(linkBuf.length()-1);
            if (lastChar!='?' && lastChar!='&') {
                linkBuf.append('&');
            }
            // Each ACParams row appends NAME=value&, where value is the current row's property
            // named by the row's VALUE field.
            Iterator ite = actionDataObj.getRows("ACParams");
            while (ite.hasNext()) { // Adding parameters of the link.
                Row webMenuParamDetails = (Row)ite.next();
                linkBuf.append(webMenuParamDetails.get("NAME"));
                linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
            }
        }
        String propName = tableContext.getPropertyName();
        // Falls back to the configured column alias when the context has no property name.
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // Cells flagged NOLINK skip the link and label handling. Among them, only the Installed
        // column is adjusted, by adding allocated upgrade or downgrade counts.
        if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
            logger.log(Level.FINE, "Prop Name to render link : {0}", propName);
            // The uppercase AGREEMENTNUMBER sets a JavaScript LINK attribute and HTML-encodes the
            // value. The lowercase agreementNumber branch below wraps the value in an anchor
            // inline instead. In both branches, values that are empty or "-" are left unchanged.
            if ("AGREEMENTNUMBER".equals(propName)) {
				String href = "javascript:viewLicenseAgreement('operation=viewagreement&agreementId=" + tableContext.getAssociatedPropertyValue("AGREEMENTID") + "')";
                tableContext.getRenderedAttributes().put("LINK", href);
				
				String agreementNumber = (String) tableContext.getRenderedAttributes().get("VALUE");
				if ((agreementNumber != null) && !agreementNumber.trim().equals("") && !agreementNumber.trim().equals("-")) {
					tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(agreementNumber));
				}
			} else if ("DISPLAYNAME".equals(propName)) {
				if(bnd == null) {
					bnd = new SDResourceBundle(tableContext.getRequest());
				}
				String licenseType = (String) tableContext.getRenderedAttributes().get("VALUE");
				boolean isExpired = Boolean.FALSE;
				// The expired key is compared before translation, because after the lookup the
				// value is a localized label and no longer matches the key.
				if("sdp.contract.listViewI.expired".equals(licenseType)) {
					isExpired = Boolean.TRUE;
				}
				// If the key is missing from the bundle, the raw value is kept and the error
				// message goes to standard output.
				try {
					licenseType = bnd.getString(licenseType);
					if(isExpired) {
						licenseType = "<span style='color: rgb(255, 0, 0);' >"+licenseType+"</span>";
					}
				} catch(Exception e) {
					System.out.println(e.getMessage());
				}
				tableContext.getRenderedAttributes().put("VALUE", licenseType);
			} else if ("agreementNumber".equals(propName)) {
				String agreementNumber = (String) tableContext.getRenderedAttributes().get("VALUE");
				if ((agreementNumber != null) && !agreementNumber.trim().equals("") && !agreementNumber.trim().equals("-")) {
					agreementNumber = "<a href=\"javascript:viewLicenseAgreement('operation=viewagreement&agreementId=" + tableContext.getAssociatedPropertyValue("AGREEMENTID") + "')\" id='" + tableContext.getAssociatedPropertyValue("ASSETID") + "'>" + agreementNumber + "</a>";
					tableContext.getRenderedAttributes().put("VALUE", agreementNumber);
				}
			}
        } else if ("Installed".equals(propName)) {
			// An upgraded license takes precedence over a downgraded one. The allocated count for
			// the row's ASSETID is added to the displayed value, so a displayed 5 with 2 upgrade
			// allocations shows 7. The cell value must parse as a long.
			if (tableContext.getAssociatedPropertyValue("UPGRADEDLICENSEID") != null) {
				Long upgradeCount = new SoftwareUtil().getUpgradeLicensesAllocatedCount(Long.valueOf(tableContext.getAssociatedPropertyValue("ASSETID").toString()));
				upgradeCount += Long.valueOf(tableContext.getRenderedAttributes().get("VALUE").toString());
				tableContext.getRenderedAttributes().put("VALUE", upgradeCount);
			} else if (tableContext.getAssociatedPropertyValue("DOWNGRADEDLICENSEID") != null) {
				Long downgradeCount = new SoftwareUtil().getDowngradeLicensesAllocatedCount(Long.valueOf(tableContext.getAssociatedPropertyValue("ASSETID").toString()));
				downgradeCount += Long.valueOf(tableContext.getRenderedAttributes().get("VALUE").toString());
				tableContext.getRenderedAttributes().put("VALUE", downgradeCount);
			}
        }
    }

	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
		// Reads the property name from position 3 of the column configuration row rather than from
		// the context.
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		if (tableContext.getRequest().getParameter("fromLALicenseSearch") != null && "agreementNumber".equals(propName)) {
			return false;
		}
		return true;
	}
	
    @Override
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception{
        // Position 8 of the column configuration row holds the action name. When it is null, the
        // previous actionDataObj stays in place.
        if(columnConfigRow.get(8) != null){
            String actionName = (String)columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}
