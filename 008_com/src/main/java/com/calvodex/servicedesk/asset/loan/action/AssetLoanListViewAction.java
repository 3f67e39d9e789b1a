/*
 * Struts action that opens an asset list view. Users without the ViewInventoryWS role are sent to
 * the AuthError forward. The asset type is taken from the request parameter, then the request
 * attribute, then the form, and request attributes naming the view are set from it. The action
 * also builds a string of default site filter entries that depends on restricted access and on how
 * many sites the user belongs to.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.form.AssetLoanForm;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AssetLoanListViewAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AssetLoanForm f = (AssetLoanForm) form;
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        String assetType = request.getParameter("assetType");
        if (assetType == null) {
            assetType = (String) request.getAttribute("assetType");
        }
        if (assetType == null) {
            assetType = f.getAssetType();
        }
        String viewName = "";
        if (assetType != null) {
            // The view name is the asset type plus "ListView", so a type "X" gives "XListView";
            // with no type the name stays empty.
            viewName = assetType + "ListView";
        }
        request.setAttribute("assetType", assetType);
        request.setAttribute("leftPanelView", assetType);
        request.setAttribute("viewName", viewName);
        SDResourceBundle bnd = new SDResourceBundle(request);

        //Multiple Site Data Starts Here.
        String defaultSiteData = "[{\"id\":-1,\"text\": \"" + bnd.getString("ae.contract.resource.filter.allSites") + "\"},{\"id\":0,\"text\": \"" + bnd.getString("sdp.admin.org.technician.organizationdefault") + "\"}]";
        Map userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
        int sitesCount = userSites.size();
        // Restricted users without the "Resources not in any site" role get only the all-sites
        // entry; all other users count the organization-default entry as one more site.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            defaultSiteData = "{\"id\":-1,\"text\": \"" + bnd.getString("ae.contract.resource.filter.allSites") + "\"}";
        } else {
            sitesCount = sitesCount + 1;
        }
        // A count of 1 leaves a single choice, so no default site data is sent; for example, an
        // unrestricted user with no sites gets the empty string.
        if (sitesCount == 1) {
            defaultSiteData = "";
        }
        request.setAttribute("defaultSiteData", defaultSiteData);
        return mapping.findForward("listview");
    }
}
