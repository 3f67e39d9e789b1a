/*
 * After the inventory role check, copies the "type" and "criteria" request parameters into request
 * attributes of the same names and forwards to "assetListView", where a controller can read them
 * as attributes. Unauthorised users go to "AuthError" instead.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AssetListViewFilterActionForGraph extends Action {

    Logger logger = Logger.getLogger(WSListViewFilterAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
          return mapping.findForward("AuthError");
        }

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));

        // A missing parameter sets a null attribute, which the servlet API treats as removing it.
        String type = request.getParameter("type");
        request.setAttribute("type", type);
        String criteria = request.getParameter("criteria");
        request.setAttribute("criteria", criteria);

        return mapping.findForward("assetListView");
    }
}
