/*
 * Renders a list view's delete column. The deleteCIType header becomes a fixed-width spacer, and
 * cells show a trash icon that is active only for SDAdmin users on types outside the excluded
 * list. Both render methods fall back to the column alias when the context has no property name,
 * and both call the default renderer before overwriting VALUE.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeleteColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(DeleteColumnTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext context) {
        super.renderHeader(context);
        try {
            String propName = context.getPropertyName();
            if (propName == null) {
                // The alias lets columns configured only by alias still match the names below.
                propName = (String) context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }

             if ("deleteCIType".equals(propName)) { //No I18N
                 context.getRenderedAttributes().put("VALUE",  "<img src='/images/spacer.gif' width='30px' height='1'>"); //No I18N
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }
    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);
        HttpServletRequest request = context.getViewContext().getRequest();
        String propName = context.getPropertyName();
        if (propName == null) {
            propName = (String) context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        // This greyed icon with no handler stays when the permission or exclusion check fails, and
        // for any column other than the two below.
        String link = "<a class=\"trash-icon icon-sm list-sprite cur-def disable-opacity3\" href=\"javascript:void(0)\"></a>"; //No I18N
        String delete = new SDResourceBundle(request).getString("sdp.common.delete"); //No I18N
        if ("deleteProductType".equals(propName)) { //No I18N
            Long productTypeId = (Long) context.getAssociatedPropertyValue("deleteProductType"); //No I18N
            List<Long> excludedProductTypes = AssetUtil.getInstance().getProductTypesExcludedToHide();
            // Ids in getProductTypesExcludedToHide never get an active link, even for SDAdmin.
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !excludedProductTypes.contains(productTypeId)) {
                link = "<a title='" + delete + "' class=\"trash-icon icon-sm list-sprite\" onclick=\"javascript:deleteProductTypeDialog(this," + productTypeId + ")\" href=\"javascript:void(0)\" ></a>"; //No I18N
            }
        }

        if ("deleteCIType".equals(propName)) { //No I18N
            // The CI type id comes from PARENTCITID, not from the deleteCIType property.
            Long ciTypeId = (Long) context.getAssociatedPropertyValue("PARENTCITID"); //No I18N
            List<Long> excludedCITypes = CMDBUtil.getInstance().getCITypesExcludedToHide();
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !excludedCITypes.contains(ciTypeId)) {
                link = "<a title='" + delete + "' class=\"trash-icon icon-sm list-sprite\" onclick=\"javascript:deleteCITypeDialog(" + ciTypeId + ")\" href=\"javascript:void(0)\"></a>"; //No I18N
            }
        }

        // VALUE is overwritten on every call, replacing the default cell content, and CSSCLASS is
        // always headercheckbox.
        context.getRenderedAttributes().put("VALUE", link);
        context.getRenderedAttributes().put("CSSCLASS", "headercheckbox");
    }
}
