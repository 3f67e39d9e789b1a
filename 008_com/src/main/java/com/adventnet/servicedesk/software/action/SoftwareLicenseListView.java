/*
 * Handles the software license screen: it either forwards to the license list or deletes the
 * licenses checked on the form and writes an XML result. execute gates everything on the
 * IT-helpdesk setting and the ViewInventoryWS role. It then registers the view context and page
 * attributes and chooses between listing and deleting. deleteLicenses runs a per-license check for
 * restricted-access users, hands the IDs to the shared asset utility, and turns the returned
 * status into a localized message.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.SoftwareLicenseListViewForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SoftwareLicenseListView extends Action {

    private static Logger logger = Logger.getLogger(SoftwareLicenseListView.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException, Exception {
        // Outside IT-helpdesk mode, control falls through to the AuthError forward at the end,
        // whatever roles the user has.
        if (com.calvodex.mdh.MDHSettings.getInstance().isITHelpdesk()) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                return mapping.findForward("AuthError");
            }

            // The action parameter decides whether the licenses are listed or deleted.
            final String action = request.getParameter("action");

            // Registers the AllSoftwareLicenceView context against this request before either
            // branch runs.
            ViewContext.getViewContext("AllSoftwareLicenceView", "AllSoftwareLicenceView", request);

            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
            request.setAttribute("leftPanelView", "Software Licenses");
            
            com.adventnet.servicedesk.software.form.SoftwareLicenseListViewForm f = (com.adventnet.servicedesk.software.form.SoftwareLicenseListViewForm) form;
            String delete = f.getDelete();
            // Deletion is chosen when the form's delete field is set or when the action parameter
            // equals "delete" in any case. For example, a null delete field with action "DELETE"
            // still deletes. The list view renders only when both are absent.
            if (delete == null && !"delete".equalsIgnoreCase(action)) {
                return mapping.findForward("swLicensesListView");
            } else {
                return deleteLicenses(mapping, f, request, response);
            }
        }
        return mapping.findForward("AuthError");
    }

    /**
     * Writes the response itself and returns null, so Struts performs no forward on the delete
     * path. Only the restricted-access denial returns a forward.
     */
    private ActionForward deleteLicenses(ActionMapping mapping, SoftwareLicenseListViewForm form, HttpServletRequest request, HttpServletResponse res) throws Exception {
		Long[] swLicenseIdArr = form.getCheckbox();
		
		// The per-license permission check runs only for restricted-access users and only when IDs
		// were submitted. A null or empty array skips it and goes straight to the delete call. One
		// disallowed ID stops the whole request before anything is deleted.
		if((swLicenseIdArr != null) && (swLicenseIdArr.length != 0) && ServiceDeskUtil.getInstance().isRestrictedAccess()){
			for (Long licenseId : swLicenseIdArr) {
				if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)){
					request.setAttribute("technicianAllowed", "false");
					return mapping.findForward("AuthError");
				}
			}
		}
        DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(swLicenseIdArr);
        // A non-null message is treated as a resource key and localized. If the lookup fails, the
        // key text is kept and the stack trace printed. With no message, the native error text is
        // used instead.
        if (resObj.message != null) {
			try {
				resObj.message = ResourcesUtil.getInstance().getResourceBundle(request).getString(resObj.message);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
        } else {
            resObj.message = resObj.nativeErrorMessage;
        }
        // On success, the message is replaced by the localized success text whatever the utility
        // returned.
        if(resObj.statusCode == SoftwareConstants.SUCCESS){
			resObj.message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwarelicense.delete");
        }
        res.setContentType("text/xml");
        res.setCharacterEncoding("UTF-8");

        PrintWriter out = res.getWriter();
        try {
            // The body is a single result element whose code attribute carries the status code and
            // whose text is the message.
            out.print("<result code='" + resObj.statusCode + "'>" + resObj.message + "</result>");
        } catch (Exception ex) {
            out.print(ex.getMessage());
        }
        out.close();
		return null;
	}

}
