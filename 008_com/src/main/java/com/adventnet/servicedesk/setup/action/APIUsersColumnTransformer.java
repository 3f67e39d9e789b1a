/*
 * Cell transformer for the API-user list. After the default rendering it rewrites the display of
 * four columns. The column is picked by property name or, when that is null, by its configured
 * alias. The edit column becomes a script link carrying the row's CheckBox value, status and
 * expiry show localized text, and status messages are localized when the bundle knows them.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

public class APIUsersColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(APIUsersColumnTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        // Columns without a property name fall back to the COLUMNALIAS from the column
        // configuration, so an alias such as APIUserEdit still matches below.
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        if ("APIUserEdit".equals(propName)) {
            // The CheckBox value of the row is placed unquoted into editAPIUser(...), for example
            // editAPIUser(5) for a value of 5.
            Object loginId = tableContext.getAssociatedPropertyValue("CheckBox");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("LINK", "javascript:editAPIUser(" + loginId + ")");
            columnProperties.put("CSSCLASS", "editicon");
        } else if ("STATUS".equals(propName)) {
            SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
            // Only the exact text "active" shows as enabled. Any other value, including a
            // different letter case, shows as disabled.
            if ("active".equals(tableContext.getAssociatedPropertyValue("STATUS").toString())) {
                tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.common.enabled"));
            } else {
                tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.admin.api.disabled"));
            }
        } else if ("VALIDITY".equals(propName)) {
            // A null or -1 VALIDITY shows "never expires". Any other value keeps the default
            // rendering from super.renderCell.
            if (tableContext.getAssociatedPropertyValue("VALIDITY") == null || "-1".equals(tableContext.getAssociatedPropertyValue("VALIDITY").toString())) {
                SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
                tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.common.register.neverexpires"));
            }
        } else if ("STATUSMESSAGE".equals(propName)) {
            SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
            String statusText = tableContext.getAssociatedPropertyValue("STATUSMESSAGE").toString();
            // The stored message is tried as a bundle key. If the lookup throws, the exception is
            // ignored and the raw text is shown.
            try {
                statusText = bnd.getString(statusText);
            } catch (Exception e) {
            }
            tableContext.getRenderedAttributes().put("VALUE", statusText);
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        // Returns true for every context, whatever the column.
        return true;
    }

}
