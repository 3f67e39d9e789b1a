/*
 * Supplies the mappable fields for an integration module. The Product and SalesOrders modules are
 * answered by the product utility for the configured portal, and every other module goes to the
 * parent servlet.
 */
package com.calvodex.integrations;

import com.adventnet.servicedesk.product.util.SCPProductUtil;

import java.util.HashSet;
import java.util.logging.Logger;

public class SCPIntegrationServlet extends IntegrationServlet{
    private static Logger logger = Logger.getLogger(SCPIntegrationServlet.class.getName());
    
    @Override
    public HashSet getFieldsForModule(String product, String module) throws Exception {
        HashSet fieldSet = new HashSet();
        // The portal value is parsed as a long only in the two product branches, so other modules
        // still work when it is not numeric.
        String helpdeskId = IntegrationUtil.getInstance().getParam(product, "portal");
        if(module.equals("Product")){
            fieldSet = SCPProductUtil.getInstance().getProductFields(product,Long.parseLong(helpdeskId));
        }else if(module.equals("SalesOrders")){
            fieldSet = SCPProductUtil.getInstance().getSalesFields(product,Long.parseLong(helpdeskId));
        }else{
            fieldSet = super.getFieldsForModule(product, module);
        }
        return fieldSet;
    }
}
