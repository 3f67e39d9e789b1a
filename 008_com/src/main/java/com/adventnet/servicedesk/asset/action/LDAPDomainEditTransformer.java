/*
 * Transforms list-view cells for LDAP domain rows into links and labels driven by a configured
 * menu item. initLinkForActionName loads that menu item's data into the shared actionDataObj field
 * from the column configuration, and renderCell reads it later, so it must already be set for the
 * link-building branches. DOMAINCONTROLLER cells become a link to the menu action, ISIMPORTED
 * cells become Yes or No, and every other column is replaced with an import anchor that calls
 * importLdapfromListView with the row's id.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class LDAPDomainEditTransformer extends SDDefaultTransformer{

	/**
	 * Shared by both overridden methods; it holds the WebMenuItem row and the ACParams rows for
	 * the column's action. It keeps its last value whenever the config column holds no action
	 * name.
	 */
	DataObject actionDataObj;

    @Override
	public void renderCell(TransformerContext tableContext) throws Exception {
    	    // Default rendering runs first, so the VALUE attribute read next is the
    	    // already-rendered value.
    	    super.renderCell(tableContext);
    	    HttpServletRequest request = tableContext.getViewContext().getRequest();
    	    SDResourceBundle bnd = new SDResourceBundle(request);
    		HashMap columnProperties = tableContext.getRenderedAttributes();
    	    Object columnValue = columnProperties.get("VALUE");
    	    String propName =  tableContext.getPropertyName();
    	    tableContext.getDisplayName();
    	    
    	    if("DOMAINCONTROLLER".equals(propName)){
    		
    		String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");
    		StringBuilder linkBuf = new StringBuilder(configuredLink);
    	    	// Makes sure the link ends in '?' or '&' before parameters are added. For example,
    	    	// "a.do" becomes "a.do?", "a.do?x=1" becomes "a.do?x=1&", and "a.do?" is left
    	    	// unchanged.
    	    	if (configuredLink.indexOf('?') == -1) {
                            linkBuf.append('?');
                        }
                
                        int lastChar = linkBuf.charAt(linkBuf.length()-1);
                        if (lastChar != '?' && lastChar != '&') {
                            linkBuf.append('&');
                        }

                // Each ACParams row appends NAME=value, where the row's VALUE names another
                // property of the same table row whose value is substituted. A trailing '&'
                // remains after the last pair.
                Iterator ite = actionDataObj.getRows("ACParams");
                while (ite.hasNext()) {
                        Row webMenuParamDetails = (Row) ite.next();
                        linkBuf.append(webMenuParamDetails.get("NAME")).append('=').append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE"))).append('&');
                }
                
    	    	columnProperties.put("LINK",linkBuf.toString());
    	    	columnProperties.put("TARGET","SDPHeaderFrame");
    	    	columnProperties.put("VALUE",String.valueOf(columnValue));
    	    }else if("ISIMPORTED".equals(propName)){
    	    	// Any value whose string form is not exactly "true" is shown as No.
    	    	if(columnValue.toString().equals("true")){
    	    		columnProperties.put("VALUE", "Yes");
    	    	}else{
    	    		columnProperties.put("VALUE", "No");
    	    	}

    	    }else{
    	    	Long id = null;
    	    	String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");
    			StringBuilder linkBuf = new StringBuilder(configuredLink);
    		    	if (configuredLink.indexOf('?') == -1) {
                            linkBuf.append('?');
                        }
                    
                        int lastChar = linkBuf.charAt(linkBuf.length()-1);
                        if (lastChar != '?' && lastChar != '&') {
                            linkBuf.append('&');
                        }

                    // The same parameter loop runs here. id ends up holding the value of the last
                    // ACParams parameter cast to Long, so that property must resolve to a Long;
                    // with no parameters it stays null and the script is called with null.
                    Iterator ite = actionDataObj.getRows("ACParams");
                    while (ite.hasNext()) {
                            Row webMenuParamDetails = (Row) ite.next();
                            linkBuf.append(webMenuParamDetails.get("NAME")).append('=').append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE"))).append('&');
                            id = (Long) tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE"));
                    }
                    
        	    	columnProperties.put("TARGET","SDPHeaderFrame");
        	    	// The cell value becomes raw HTML that carries the localized button label.
        	    	columnProperties.put("VALUE","<a href='javascript:void(0);' onclick='importLdapfromListView("+id+");'><span class=\"cspr import icon-sm flat mr5\"></span>"+bnd.getString("sdp.inventory.assetImport.importButtonValue")+"</a>");
    	    }
    	}  

	@Override
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
		// Index 8 of the column config row holds the action name; when it is null the field is
		// left unchanged.
		if(columnConfigRow.get(8) != null){
			String actionName = (String)columnConfigRow.get(8);
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}

}
