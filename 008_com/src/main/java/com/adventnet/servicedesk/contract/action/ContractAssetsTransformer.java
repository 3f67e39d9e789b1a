/*
 * Renders cells of the contract-asset table. It runs the default rendering first, then replaces
 * the IsInContract column's VALUE with "Yes" or "No". The choice depends on whether that row's
 * associated contract id is non-null.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractAssetsTransformer extends SDDefaultTransformer{
    private static Logger logger = Logger.getLogger(ContractAssetsTransformer.class.getName());

    public void renderCell(TransformerContext tableContext) throws Exception{
        String propName = tableContext.getPropertyName();

        logger.log(Level.FINE, "Rendering cell : {0}", propName);

        // If the context has no property name, the column alias from the ACColumnConfiguration row
        // identifies the column instead.
        if (propName == null) {
            propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        super.renderCell(tableContext);

       
        // Because super.renderCell has already run, this put overwrites the default VALUE. A row
        // whose IsInContract id is 7 shows "Yes", and a null id shows "No".
        if (propName.equals("IsInContract")) {
                Long contractID = (Long)tableContext.getAssociatedPropertyValue("IsInContract");
                if(contractID != null)
                    tableContext.getRenderedAttributes().put("VALUE", "Yes");
                else
                    tableContext.getRenderedAttributes().put("VALUE", "No");
        }


    }
}
