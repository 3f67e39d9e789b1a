/*
 * Renders a workstation list cell, then turns it into a link built from a configured menu item.
 * initLinkForActionName loads that item's data into the actionDataObj field, and renderCell reads
 * the base link and parameter rows from it, so the field must be loaded before any cell renders.
 * Name columns get a details link, the ErrorMessage column gets a troubleshooting popup, and other
 * columns get an assign dialog. Whether the link goes into LINK or ACTION_LINK depends on whether
 * the cell carries an ACTUAL_VALUE attribute.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WSQueryLinkTransformer extends WorkstationColumnTransformer
{
	/**
	 * Shared across every cell this transformer renders; it holds the WebMenuItem row and the
	 * ACParams rows of the configured action.
	 */
	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(WSQueryLinkTransformer.class.getName());
	
	public WSQueryLinkTransformer()
	{
	
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
		StringBuilder linkBuf = new StringBuilder(configuredLink);
		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		
		// These steps make the base link ready for parameters. For example, "ViewWSDetails.do"
		// becomes "ViewWSDetails.do?" and "a.do?x=1" becomes "a.do?x=1&", so name=value pairs can
		// be appended directly.
		if (configuredLink.indexOf('?') == -1) {
			linkBuf.append('?');
		}
		int lastChar = linkBuf.charAt(linkBuf.length() - 1);
		if ((lastChar != '?') && (lastChar != '&')) {
			linkBuf.append('&');
		}
		// Each ACParams row names a URL parameter, and its VALUE names the column property whose
		// value in the current row is URL-encoded as UTF-8. Each pair ends with '&'. For example,
		// NAME wsId and VALUE ASSETID with value 42 give "...?wsId=42&".
		Iterator ite = actionDataObj.getRows("ACParams");
		while (ite.hasNext())
		{
			Row webMenuParamDetails = (Row) ite.next();
			linkBuf.append(webMenuParamDetails.get("NAME"));
			linkBuf.append('=').append(URLEncoder.encode(String.valueOf(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE"))), "UTF-8")).append('&');
		}
		
		// A NOLINK rendered attribute stops every linking branch below; the cell keeps only what
		// the parent rendered.
		if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
			String propName = tableContext.getPropertyName();
			if ("Workstation".equals(propName) || "AssetName".equals(propName) || "LicenseName".equals(propName))
			{
				if(tableContext.getRequest().getParameter("fromLALicenseSearch")== null)
				{
					// When ACTUAL_VALUE is present, ACTION_LINK replaces any LINK. Otherwise LINK
					// is set, except in print mode, where no link is added.
					if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
					{
						if(tableContext.getRenderedAttributes().containsKey("LINK"))
						{
							tableContext.getRenderedAttributes().remove("LINK");
						}
						tableContext.getRenderedAttributes().put("ACTION_LINK",linkBuf.toString());
					}
	                                else if (tableContext.getRequest().getParameter("printMode") == null)
					{
						tableContext.getRenderedAttributes().put("LINK",linkBuf.toString());
					}
					else
					{
						logger.log(Level.FINE, "print mode ### no action link");
					}
				}
				// This check sits outside the fromLALicenseSearch test, so it also runs in license
				// search results. A license with an upgraded or downgraded id loses its LINK, and
				// its VALUE is wrapped in an expand icon plus a details anchor keyed by ASSETID.
				if ("AssetName".equals(propName) && (tableContext.getAssociatedPropertyValue("UPGRADEDLICENSEID") != null || tableContext.getAssociatedPropertyValue("DOWNGRADEDLICENSEID") != null ))
				{
						tableContext.getRenderedAttributes().remove("LINK");
						tableContext.getRenderedAttributes().put("VALUE","<a href='javascript:showUpgradeDowngradeLicenses("+tableContext.getAssociatedPropertyValue("ASSETID")+")'><img src='/images/attrib-showicon-plus.gif' style='width:13px; height:13px;'></a> <a href='ViewWSDetails.do?wsId="+tableContext.getAssociatedPropertyValue("ASSETID")+"'>"+tableContext.getRenderedAttributes().get("VALUE")+"</a>");
				}
			}
			else if ("ErrorMessage".equals(propName)) {
				String errStr = "";
				// When ERRORCODE is absent, the cell keeps its rendered text and errStr stays
				// empty, so the link points at the troubleshooting page with no anchor.
				if (tableContext.getAssociatedPropertyValue("ERRORCODE") != null) {
					int errCode = ((Integer) tableContext.getAssociatedPropertyValue("ERRORCODE")).intValue();
					String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errCode);
					tableContext.getRenderedAttributes().put("VALUE", errMsg);
					errStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(errCode);
				}
				// A non-empty error string becomes the page anchor, so the popup opens at that
				// error's section.
				if (!errStr.equals("")) {
					errStr = "#" + errStr;
				}
				String link = "/asset/Inventory_TroubleShooting.jsp" + errStr;
				// The ACTION_LINK form quotes the popup arguments with double quotes and the LINK
				// form with single quotes; both open the same 800 by 500 window.
				if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
				String href = "javascript:NewWindow(\"" + link + "\",\"troubleshoot\",\"800\", \"500\", \"yes\", \"center\");";
				if(tableContext.getRenderedAttributes().containsKey("LINK"))
				{
					tableContext.getRenderedAttributes().remove("LINK");
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", href);
				}else{
				String href = "javascript:NewWindow('" + link + "','troubleshoot','800', '500', 'yes', 'center');";
				tableContext.getRenderedAttributes().put("LINK", href);
				}
			}
			else{
                                SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
                                // Only users with ModifyInventoryWS get the assign dialog, and
                                // never when the request comes from group editing. The time
                                // parameter makes each dialog URL differ.
                                if (!"true".equals(tableContext.getRequest().getParameter("fromEditGroup")) && sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ModifyInventoryWS")) {
                                        String href = "javascript:showURLInDialog('"+linkBuf.toString()+"&time="+System.currentTimeMillis()+"','closeButton=yes,title="+bnd.getString("sdp.inventory.assignWSToUser.assign.title")+",width=420')";
                                        
                                        // When AssetUtil.isRemote is true, no link is attached to
                                        // these columns.
                                        if(!AssetUtil.isRemote){
                                        logger.log(Level.FINE, "Inside elseeeeeeee :{0} actula value is {1} action link {2} action link value:{3}", new Object[]{propName, tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"), tableContext.getRenderedAttributes().containsKey("ACTION_LINK"), tableContext.getRenderedAttributes().get("ACTION_LINK")});
                                        if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
                                                String hrefl = "javascript:showURLInDialog(\""+linkBuf.toString()+"&time="+System.currentTimeMillis()+"\",\"closeButton=yes,title="+bnd.getString("sdp.inventory.assignWSToUser.assign.title")+",width=420\")";
                                                if(tableContext.getRenderedAttributes().containsKey("LINK")){
                                                        tableContext.getRenderedAttributes().remove("LINK");
                                                }
                                                tableContext.getRenderedAttributes().put("ACTION_LINK", hrefl);
                                        }else{
                                                tableContext.getRenderedAttributes().put("LINK", href);
                                        }
                                            }
                                
                                }
                        }
		}
	}
	
	@Override
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception
	{
		// Index 8 of the column configuration row holds the action name. When it is null,
		// actionDataObj keeps whatever it held before.
		if(columnConfigRow.get(8) != null)
		{
			String actionName = (String) columnConfigRow.get(8);
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}
}
