/*
 * Customizes how product-vendor rows are rendered in a list view, on top of SDDefaultTransformer.
 * renderCell lets the base class fill each cell first, then overrides LINK, CSSCLASS or VALUE for
 * four columns. The edit icon and the Products cell link to the vendor edit page only for users
 * with the ModifyInventoryWS permission. Warranty years and months are merged into one localized
 * text, and the component price is shown with the vendor's currency symbol.
 * checkIfColumnRendererable returns true, so this class hides no column.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProductVendorTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(ProductVendorTransformer.class.getName());
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        String moduleName = tableContext.getPropertyName();
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The base class renders first, so VALUE already holds the base value when the warranty
        // branch reads it.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        if ("editProductVendor".equals(propName)) {
            // The id in the edit link is the same row's ProductCheckBox value.
            String href = "AddCompVendor.do?action=get&fromModule=vendor&mode=edit&id=" + tableContext.getAssociatedPropertyValue("ProductCheckBox");     //No I18N
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {     //No I18N
                tableContext.getRenderedAttributes().put("LINK", href);  //NO I18N
                tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");   //No I18N
            } else {
                tableContext.getRenderedAttributes().put("LINK", "");
                tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");   //No I18N
            }
            tableContext.getRenderedAttributes().put("VALUE", "");
        } else if ("Products".equals(propName)) {
            String href = "AddCompVendor.do?action=get&fromModule=vendor&mode=edit&id=" + tableContext.getAssociatedPropertyValue("ProductCheckBox");     //No I18N
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {     //No I18N
                tableContext.getRenderedAttributes().put("LINK", href);  //NO I18N
            } else {
                tableContext.getRenderedAttributes().put("LINK", "");
            }
        } else if("WARRANTYPERIODYRS".equals(propName)){
            // A missing part shows as "-". For example, years 2 with no months value renders as "2
            // <years label>, - <months label>".
            String warrantyPeriodYrs = "-";
            String warrantyPeriodMths = "-";
            if(tableContext.getRenderedAttributes().get("VALUE")!=null){
                warrantyPeriodYrs = tableContext.getRenderedAttributes().get("VALUE").toString();
            }
            if(tableContext.getAssociatedPropertyValue("WARRANTYPERIODMTHS")!=null){
                warrantyPeriodMths = tableContext.getAssociatedPropertyValue("WARRANTYPERIODMTHS").toString();
            }
            tableContext.getRenderedAttributes().put("VALUE", warrantyPeriodYrs+" "+bnd.getString("sdp.admin.productvendor.listview.warranty.years")+", "+warrantyPeriodMths+" "+bnd.getString("sdp.admin.productvendor.listview.warranty.months"));
        } else if("COMPONENTPRICE".equals(propName) && tableContext.getAssociatedPropertyValue("COMPONENTPRICE")!=null){
            // The row's NAME value is HTML-decoded before it is used to look up the vendor's
            // organization id.
            Long vendorID = ServiceDeskUtil.getInstance().getOrganizationID(XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("NAME")));
            Double compPrice = (Double) tableContext.getAssociatedPropertyValue("COMPONENTPRICE");
            // The result is the decimal-formatted price, a space, then the HTML-encoded currency
            // symbol in parentheses.
            String compPriceWithCurrencySymbol= AssetUtil.getInstance().getNumberInDecimalFormat(compPrice).toString()+" ("+XSSEncoder.getInstance().encodeHTML(new CurrencyUtil().getVendorCurrencySymbol(vendorID))+")";
            tableContext.getRenderedAttributes().put("VALUE", compPriceWithCurrencySymbol);
        }
    }


    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        String displayName = (String) tableContext.getColumnConfigRow().get(4);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        return true;
    }
}
