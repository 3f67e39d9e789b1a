/*
 * Transforms cells and headers of the suite installation list, adding a row checkbox and a link on
 * the installed count. initCellRendering stores in colIndex the index of the primary key column
 * named by the ServiceDeskTableView COLUMNALIAS. renderCell reads that index through getPKValue to
 * fill each checkbox's value. The header checkbox selects all workstationIds boxes.
 * checkIfColumnRendererable hides the checkbox column when the request has a positive
 * suiteScanRuleId.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Map;
import java.util.logging.Logger;

public class SuiteInstallationTranformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(SuiteInstallationTranformer.class.getName());
    /**
     * Set by initCellRendering, which must run before renderCell for getPKValue to return row
     * values.
     */
    protected Object colIndex; // Column index to get PK Value
    private SDResourceBundle bnd = null;

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        if ("CheckBox".equals(propName)) {
            Map columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "<input type='checkbox' name='workstationIds' value='"+getPKValue(tableContext)+"'>");
            // After the checkbox is filled, the alias is read, so a checkbox column whose alias is
            // InstalledCount also gets the link below.
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        if ("InstalledCount".equals(propName)) {
            // Builds a JavaScript array of the requested software IDs. With several IDs a leading
            // -1 is added, so IDs 4 and 9 give "[-1,4,9]" and a single ID 4 gives "[4]". Each ID
            // is parsed as a long, so a non-numeric value throws.
            String[] softwareIds = tableContext.getRequest().getParameterValues("softwareId");
            StringBuffer buffer = new StringBuffer();
            if (softwareIds.length > 1) {
                buffer.append("[-1");
                for (String softwareId : softwareIds) {
                    buffer.append("," + Long.valueOf(softwareId));
                }
            } else {
                buffer.append("[" + Long.valueOf(softwareIds[0]));
            }
            buffer.append("]");
            // For workstation 12 with a single ID 4, this gives
            // javascript:showInstalledSoftwares([4], 12).
            String href = "javascript:showInstalledSoftwares(" + buffer + ", " + tableContext.getAssociatedPropertyValue("WORKSTATIONID") + ")";
            tableContext.getRenderedAttributes().put("LINK", href);

        }

    }

	/**
	*
	*renderHeader for each column. adds checkbox to select all elements on List View
	*/
    public void renderHeader(TransformerContext context) {
        try {
            // A failure in the default header rendering is printed, and the checkbox header is
            // still set.
            super.renderHeader(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String propName = context.getPropertyName();
        if ("CheckBox".equals(propName)) {
            Map headerProperties = context.getRenderedAttributes();
            headerProperties.put("VALUE", "<input type='checkbox' name='checkbox25' onClick=\"selectAllSw(this.form,'workstationIds')\";>");
        }
    }

	/**
	* Method to get value of primary key and returns
	*/
    public Object getPKValue(TransformerContext context) {
        // Looks up the row value at the index initCellRendering stored.
        return context.getAssociatedIndexedValue(colIndex);
    }

	/**
	*This Method getting alias to get primary key value
	*
	*/
    public void initCellRendering(TransformerContext context) throws Exception {

        String alias = (String) context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView").get("COLUMNALIAS");
        colIndex = context.getPropertyIndex(alias);
    }

	/**
	*Returns whether the column should be rendered or not.
	*
	*/
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        boolean isRenderable = true;
        // Any exception, including a non-numeric suiteScanRuleId, is printed and the last value
        // set is returned. If the parent check itself threw, the column stays renderable.
        try {
            isRenderable = super.checkIfColumnRendererable(tableContext);
            String propName = tableContext.getPropertyName();
            if ("CheckBox".equals(propName) && tableContext.getRequest().getParameter("suiteScanRuleId") != null) {
                Long suiteScanRuleId = Long.valueOf(tableContext.getRequest().getParameter("suiteScanRuleId"));
                // Zero or negative rule IDs keep the checkbox column visible.
                if (suiteScanRuleId > 0) {
                    isRenderable = false;
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return isRenderable;
    }

}
