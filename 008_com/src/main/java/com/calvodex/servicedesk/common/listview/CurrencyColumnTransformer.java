/*
 * Renders a price column in a list view. The header gets the default currency appended in
 * HTML-encoded parentheses, and TOTALPRICE cells are reformatted to two decimals after the parent
 * renders them. Header errors are logged and swallowed, so the parent's header stays.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CurrencyColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(CurrencyColumnTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        try {
            String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
            ((DefaultTransformerContext) tableContext).setDisplayName(tableContext.getDisplayName() + "(" + XSSEncoder.getInstance().encodeHTML(defcurr) + ")");
            // Overwrites the VALUE that the parent render stored with the old name.
            tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
        } catch (Exception ex) {
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String propName = tableContext.getPropertyName();
        logger.log(Level.FINE, "Rendering cell : {0}", propName);

        if (propName == null) {
            // Falls back to the column alias when no property name is bound.
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // Parent renders first, so the formatted VALUE below replaces its output.
        super.renderCell(tableContext);

        if (propName.equals("TOTALPRICE")) {
            Double cost = (Double) tableContext.getAssociatedPropertyValue("TOTALPRICE");
            // A null price renders as an empty cell.
            String costStr = "";
            if (cost != null) {
                costStr = ServiceDeskUtil.getInstance().getDouble2DecStr(cost);
            }
            tableContext.getRenderedAttributes().put("VALUE", costStr);
        }
    }
}
