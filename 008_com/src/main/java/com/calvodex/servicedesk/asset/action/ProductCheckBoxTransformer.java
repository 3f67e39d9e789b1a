/*
 * Renders the checkbox column of the product list view, with a select-all box in the header and
 * one box per row. Both methods let the superclass render first, then replace VALUE only for the
 * configured product view, blanking it when product roles are on and the user lacks
 * DeleteProducts.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.Map;

public class ProductCheckBoxTransformer extends SDCheckBoxTransformer {

    /**
     * Resolved once per instance. Views with any other name keep the superclass output.
     */
    private String viewName = MDHSettings.getInstance().getPortalViewName("ProductView");

    @Override
    public void renderHeader(TransformerContext context) {
        super.renderHeader(context);
        Map headerProperties = context.getRenderedAttributes();
        // Header errors are printed and swallowed, so the header keeps the superclass rendering.
        // renderCell lets its exceptions propagate instead.
        try {
            if (viewName.equals(context.getViewContext().getModel().getViewName())) {
                if (ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED && !ServiceDeskUtil.getInstance().isUserContainsRole("DeleteProducts")) {
                    headerProperties.put("VALUE", "");

                } else {
                    headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);
        HashMap columnProperties = context.getRenderedAttributes();
        if (viewName.equals(context.getViewContext().getModel().getViewName())) {
            if (ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED && !ServiceDeskUtil.getInstance().isUserContainsRole("DeleteProducts")) {
                columnProperties.put("VALUE", "");
            } else {
                // Each row box holds the row's primary key and shares the name checkbox.
                columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
            }
        }
    }
}
