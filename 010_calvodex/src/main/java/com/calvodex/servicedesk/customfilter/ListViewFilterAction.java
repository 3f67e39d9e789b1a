/*
 * Serves the custom-filter page for the module named in the "module" request parameter, and sends
 * users who may not add filters there to the authorization error page. It looks up the current
 * user, sets a request attribute that selects the header tab for that module, and for projects
 * under an MSP license it also records the requester's account in the session. When the module's
 * custom-view feature is on, it adds the module's display and API names and the preferred-columns
 * flag before forwarding to the shared JSP.
 */
package com.calvodex.servicedesk.customfilter;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewFilterAction extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	long userid;
    	try {
    		// Without a user id no permission check is possible, so a lookup failure is rethrown
    		// unchecked instead of being handled.
    		userid=ServiceDeskUtil.getInstance().getUserId();
    	}catch(Exception e) {
    		throw new RuntimeException(e);
    	}
    	String module = request.getParameter("module");
        if (CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module)) {
            if ("project".equalsIgnoreCase(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.projects");
                try {
                    // Only non-technicians under an MSP license get WF_ACCOUNTID in the session,
                    // and any error in this lookup sends the user to the error page instead of the
                    // filter page.
                    if (ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnician()) {
                        Long userAccount = MSPFactory.getAccountUtil().getRequesterAccount(userid);
                        request.getSession().setAttribute("WF_ACCOUNTID", userAccount.toString());
                    }
                } catch (Exception e) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            } else if ("task".equalsIgnoreCase(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.home");
            } else if ("change".equalsIgnoreCase(module)) {
			   request.setAttribute("TAB_SELECT", "sdp.header.changes");
			}else if("request".equals(module)){
				request.setAttribute("TAB_SELECT", "sdp.header.requests");
			} else if ("solution".equals(module)) {
                request.setAttribute("TAB_SELECT", "sdp.solutions.managetopics.solutions");
            } else {
                try {
                    // Only "accountcontract" on an MSP or SCP setup gets a tab here. Any other
                    // module leaves TAB_SELECT unset, and that triggers the tabName fallback
                    // further down.
                    if (ServiceDeskUtil.getInstance().isMSPOrSCP() && "accountcontract".equalsIgnoreCase(module)) {
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            request.setAttribute("TAB_SELECT", "sdp.header.admin");
                        } else {
                            request.setAttribute("TAB_SELECT", "sdp.header.contracts");
                        }
                    }
                } catch (Exception e) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            }

            // The Boolean is unboxed by the if below.
            Boolean customViewFeatureEnabled = CustomFilterUtil.isCustomViewFeatureEnabled(module);
            if (customViewFeatureEnabled) {
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
                String tabName = (String) request.getAttribute("TAB_SELECT");
                // tabName is set only when no branch above chose a header tab, so the page can
                // title itself with the module's plural display name.
                if (tabName == null) {
                    request.setAttribute("tabName", moduleDetail.getDisplayPluralName());
                }
                request.setAttribute("module_plural_name", moduleDetail.getApiPluralName());
                request.setAttribute("isPrefColsEnabled", CustomFilterUtil.isPreferredColumnsEnabled(module));
                request.setAttribute("isCustomViewFeatureEnabled", true);
            }

            request.getRequestDispatcher("/common/CustomFilter.jsp").forward(request, response);
        } else {
            response.sendRedirect("/jsp/AuthError.jsp");
        }
    }

}
