/*
 * Renders cells of software list views: after the superclass has filled the cell, it builds an
 * action URL from the menu item that initLinkForActionName loaded and appends one name=value pair
 * per parameter row, each value read from the current row. The column's property name, or its
 * column alias when no property name is set, then picks a branch that writes LINK, ACTION_LINK,
 * VALUE or CSSCLASS into the rendered attributes. Print preview drops links, and edit icons and
 * edit links need the ModifyInventoryWS permission. actionDataObj must already hold the menu data
 * when renderCell runs, since it is read without a null check.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SoftwareQueryLinkTransformer extends SoftwareColumnTransformer {
    /**
     * Menu item data for the column's configured action, replaced each time initLinkForActionName
     * finds an action name, and shared by every later renderCell call on this instance.
     */
    private DataObject actionDataObj;
    private static Logger logger = Logger.getLogger(SoftwareQueryLinkTransformer.class.getName());
	/**
	 * Created lazily from the first request that needs it and then reused by every instance and
	 * every later call, because it is static.
	 */
	private static SDResourceBundle bnd = null;  
    
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        
        // The configured link is the base of every URL built below, so a missing ACTIONLINK fails
        // here before any cell attribute is changed.
        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        // Makes the link ready for parameters: "/a.do" becomes "/a.do?", and "/a.do?id=5" becomes
        // "/a.do?id=5&"; a link already ending in '?' or '&' is left as it is.
        if (configuredLink.indexOf('?') == -1) {
            linkBuf.append('?');
        }
        int lastChar = linkBuf.charAt(linkBuf.length() - 1);
        if (lastChar != '?' && lastChar != '&') {
            linkBuf.append('&');
        }
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // A request attribute takes precedence over the request parameter of the same name; only
        // the exact string "true" counts as print preview further down.
        String isPrintPreview = (String) request.getAttribute("isPrintPreview");
        if (isPrintPreview == null){
        	isPrintPreview = (String) request.getParameter("isPrintPreview");
        }

        // Each ACParams row adds NAME=value&, where VALUE names a property of the current row, so
        // with parameters present the link always ends in '&'.
        for (Iterator ite = actionDataObj.getRows("ACParams"); ite.hasNext();) {
            Row webMenuParamDetails = (Row) ite.next();
            linkBuf.append(webMenuParamDetails.get("NAME"));
            linkBuf.append('=')
                    .append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE")))
                    .append('&');
        }
        // A cell already marked NOLINK keeps the superclass rendering and none of the branches
        // below run.
        if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
            String propName = tableContext.getPropertyName();
            if(propName==null){
            	propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            if("Software".equals(propName) || "Software_Name".equals(propName) || "SoftwareName".equals(propName) || "SWName".equals(propName) ){
            	
            	// Link handling for software name columns is skipped when the request carries
            	// fromLALicenseSearch, but the suite icon step below still runs.
            	if(tableContext.getRequest().getParameter("fromLALicenseSearch") == null)
            	{ 
            		// When the superclass left an ACTUAL_VALUE, the link goes into ACTION_LINK and
            		// any plain LINK is dropped; in print preview ACTUAL_VALUE replaces VALUE and
            		// no link is kept.
            		if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
	            		if (tableContext.getRenderedAttributes().containsKey("LINK")) {
	            			tableContext.getRenderedAttributes().remove("LINK");
	            		}
	            		if (isPrintPreview != null && isPrintPreview.equals("true")){
	            			tableContext.getRenderedAttributes().remove("LINK");
	            			tableContext.getRenderedAttributes().put("VALUE", tableContext.getRenderedAttributes().remove("ACTUAL_VALUE"));
	            		} else {
	            			tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
		            	}
            		} else {
            			if (isPrintPreview != null && isPrintPreview.equals("true")){
	            			tableContext.getRenderedAttributes().remove("LINK");
	            		} else {
	            			tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
	            		}
            		}
            	}
                // Suite software gets an info icon that calls showInstalledSoftwares with the
                // software id and a workstation id, placed before a link to the workstation list
                // filtered by that software id.
                if(tableContext.getAssociatedPropertyValue("SOFTWAREID") != null && CommonAssetUtil.getInstance().isSuiteSoftware(Long.valueOf(tableContext.getAssociatedPropertyValue("SOFTWAREID").toString()))) {
                	String workstationId = (String) tableContext.getViewContext().getStateParameter("wsId");
                	// The wsId state parameter is normalised to a number string: missing or
                	// non-numeric gives "-1", and " 12 " gives "12", so the script call always
                	// receives a numeric argument.
                	if(workstationId == null){
                		workstationId = "-1";
        			} else {
        				try {
        					workstationId = String.valueOf(Long.parseLong(workstationId.trim()));
        				} catch (NumberFormatException nfe) {
        					workstationId = "-1";
        				}
        			}
        			if (bnd == null){
                		bnd = new SDResourceBundle(tableContext.getRequest());
                	}
                	String value = "<a title='"+bnd.getString("ae.software.listview.installed.suite.info")+"' href='javascript:showInstalledSoftwares(["+tableContext.getAssociatedPropertyValue("SOFTWAREID")+"], "+workstationId+", true)'><img src='/images/suite_software.gif' style='width:13px; height:13px;'></a>&nbsp;"
                					+ "<a href='/SWWorkstationListView.do?criteria="+tableContext.getAssociatedPropertyValue("SOFTWAREID") +"'>"+ tableContext.getRenderedAttributes().get("VALUE")+"</a>";
					tableContext.getRenderedAttributes().put("VALUE",value);
                }
            } else if("DISPLAYNAME".equals(propName)){
            	if (bnd == null){
            		bnd = new SDResourceBundle(tableContext.getRequest());
            	}
            	// VALUE is used as a resource bundle key; if the lookup throws, the untranslated
            	// value is shown and only the exception message is printed.
            	String licenseType = (String) tableContext.getRenderedAttributes().get("VALUE");
            	try{
	            	licenseType = (String)bnd.getString(licenseType);
            	}catch(Exception e){
            		System.out.println(e.getMessage());
            	}
            	tableContext.getRenderedAttributes().remove("LINK");
            	tableContext.getRenderedAttributes().put("VALUE",licenseType);
            }else if("editProduct".equals(propName)){
            	String href = "javascript:editProduct("+tableContext.getAssociatedPropertyValue("editProduct")+")";
            	// Permitted users get an edit icon anchor as VALUE; others get an empty LINK and
            	// the noediticon class, and the superclass VALUE is left in place.
            	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
            		tableContext.getRenderedAttributes().put("VALUE", "<a href=\"javascript:editProduct("+tableContext.getAssociatedPropertyValue("editProduct")+")\" class=\"editicon\"/>");
					tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
				}else{
            	tableContext.getRenderedAttributes().put("LINK", "");
            	tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
            }
            	
            }else if("COMPONENTNAME".equals(propName)){
            	String href = "javascript:editProduct("+tableContext.getAssociatedPropertyValue("editProduct")+")";
            	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
            		tableContext.getRenderedAttributes().put("LINK", href);
				}else{
            	tableContext.getRenderedAttributes().put("LINK", "");
            	}
            }else if("editswlicensetype".equals(propName)){
            	String createdBy = (String)tableContext.getAssociatedPropertyValue("FIRST_NAME");
            	// The edit icon also needs a FIRST_NAME value on the row; otherwise the cell shows
            	// a non-breaking space with the noediticon class.
            	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS") && createdBy!=null){//NO I18N
            		tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
            		tableContext.getRenderedAttributes().put("VALUE", "<a href=\"javascript:editLicenseType("+tableContext.getAssociatedPropertyValue("editswlicensetype")+")\" class=\"editicon\"/>");
            	}else{
            		tableContext.getRenderedAttributes().put("VALUE", "&nbsp;");
            		tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
            	}
            }else if("editVendorProduct".equals(propName)){
            	String href = "javascript:editProductVendor("+tableContext.getAssociatedPropertyValue("VendorCheckBox")+")";
            	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
            		tableContext.getRenderedAttributes().put("LINK", href);
					tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
				}else{
            		tableContext.getRenderedAttributes().put("LINK", "");
            		tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
            		
            }
            	// Set in both cases, so this column only ever shows its icon through LINK and
            	// CSSCLASS.
            	tableContext.getRenderedAttributes().put("VALUE", "");
            }
            else if("editProductType".equals(propName) || "COMPONENTTYPENAME".equals(propName)){
            	// The editProductType column renders an edit icon as VALUE, while
            	// COMPONENTTYPENAME keeps its text and gets a script LINK only when the user is
            	// permitted.
            	if("editProductType".equals(propName)){
            		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
            			String productType = (String)tableContext.getAssociatedPropertyValue("COMPONENTTYPENAME");
            			tableContext.getRenderedAttributes().put("VALUE", "<a href=\"javascript:editProductType("+tableContext.getAssociatedPropertyValue("editProductType")+")\" class=\"editicon\"/>");
            			tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
            		}else{
						tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
            			tableContext.getRenderedAttributes().put("VALUE", "&nbsp;");
					}
            	}
            	else {
            		String productType = (String)tableContext.getAssociatedPropertyValue("COMPONENTTYPENAME");
                	
                	String href = "javascript:editProductType("+tableContext.getAssociatedPropertyValue("editProductType")+")";
                	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
                		tableContext.getRenderedAttributes().put("LINK", href);
					}else{
                	tableContext.getRenderedAttributes().put("LINK", "");
                }
                }
        }	
        else if("EditSWInstallation".equals(propName) || "EditLicSWInstallation".equals(propName)){
            	// The built link opens in a dialog, and the appended current time makes each
            	// generated URL different from the last.
            	String href = "javascript:showURLInDialog('"+linkBuf.toString()+"&time="+System.currentTimeMillis()+"','closeButton=no,position=relative,width=475,height=300')";
            	if(isPrintPreview != null && isPrintPreview.equals("true")){
            		tableContext.getRenderedAttributes().put("LINK", "");
            	}else{
	            	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
	            		tableContext.getRenderedAttributes().put("LINK", href);
					}else{
	            	tableContext.getRenderedAttributes().put("LINK", "");
	            }
            	}
            	// The icon class follows the permission alone, so in print preview a permitted
            	// user still sees the editicon class with an empty link.
            	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
            		tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
            	}
            	else{
            		tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
            	}
            }
        else if("Hotfix".equals(propName)) {
			// The link already ends in '?' or '&', so "/h.do?" becomes "/h.do?action=view" before
			// the same ACTUAL_VALUE and print preview handling used for software names.
			linkBuf.append("action=view");
			if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
        		if (tableContext.getRenderedAttributes().containsKey("LINK")) {
        			tableContext.getRenderedAttributes().remove("LINK");
        		}
        		if (isPrintPreview != null && isPrintPreview.equals("true")){
        			tableContext.getRenderedAttributes().remove("LINK");
        			tableContext.getRenderedAttributes().put("VALUE", tableContext.getRenderedAttributes().remove("ACTUAL_VALUE"));
        		} else {
        			tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
            	}
    		} else {
    			if (isPrintPreview != null && isPrintPreview.equals("true")){
        			tableContext.getRenderedAttributes().remove("LINK");
        		} else {
        			tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
        		}
    		}
        }
     }   
     
    }
    
    
    /**
     * Reads the action name from index 8 of the column configuration row; when that is null,
     * actionDataObj keeps whatever it held before.
     */
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
        if (columnConfigRow.get(8) != null) {
            String actionName = (String) columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}
