/*
 * Hides the AssetName and Workstation columns of a query-link list when CMDB is enabled for the
 * request, and shows every other column. When the configuration row has no property name, the
 * COLUMNALIAS of the column configuration is used. If reading the CMDB setting or the name throws,
 * the stack trace is printed and the column is shown.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.action.WSQueryLinkTransformer;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;

import javax.servlet.http.HttpServletRequest;

public class CIQueryLinkTransformer extends WSQueryLinkTransformer{
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        HttpServletRequest request=tableContext.getViewContext().getRequest();
        boolean cmdbEnabled;
        try {
            cmdbEnabled=CMDBUtil.getInstance().isCMDBEnabled(request);
            if (propName == null) {
                propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
    
            }
    
            if (!propName.equals("AssetName")  && !propName.equals("Workstation")) {
    
                return true;
            }
        }
        catch (Exception e) {
           e.printStackTrace();
           return true;
        }
        
        // Only AssetName and Workstation get here, and they are shown only when CMDB is disabled.
        return !cmdbEnabled;
    }
}
