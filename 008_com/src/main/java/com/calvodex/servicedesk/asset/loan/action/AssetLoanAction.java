/*
 * Struts action that branches on the "mode" request parameter after a role check: the view role is
 * needed for every mode, and the modify role is also needed for newLoan, editLoanDate and
 * returnLoan. editLoanDate builds a loan JSON with asset ids and start and end dates formatted
 * yyyy-MM-dd for the next page. getDateTime writes a millisecond value straight into the response.
 * viewLoan, under restricted access, checks the loan's site against the user's sites. All other
 * paths forward to the mapping named after the mode.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetLoanAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
	throws Exception {
        String mode = request.getParameter("mode");
        boolean isViewer = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
        boolean isEditor = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
        // A user with only the view role who asks for "returnLoan" gets AuthError, while the same
        // user asking for "viewLoan" passes.
        if (!isViewer || ((!isEditor && ("newLoan".equals(mode) || "editLoanDate".equals(mode) || "returnLoan".equals(mode))))){
            return mapping.findForward("AuthError");
        }
        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
        // Set for every mode that reaches this point, including getDateTime, before branching.
        request.setAttribute("tabName",bundle.getString("sdp.header.inventory"));
        
        if ("editLoanDate".equals(mode)) {
            // new Long throws NumberFormatException when loanId is absent or not numeric.
            Long assetLoanId = new Long(request.getParameter("loanId"));
            String resourceIdStr = request.getParameter("resourceIds");
            JSONObject loanJSON = new JSONObject();
            loanJSON.put("id", assetLoanId);
            JSONArray resJSONArr = new JSONArray();
            JSONObject assetJSON = null;
            if(resourceIdStr != null && !"".equals(resourceIdStr)){
               // The parameter is JSON array text, such as "[101,102]".
               JSONArray resourceIds = new JSONArray(resourceIdStr);
                for (int i = 0; i < resourceIds.length(); i++) {
                    // Dates come from the loaned-asset record only when exactly one resource id is
                    // sent; with several ids assetJSON stays null and the loan's own dates are
                    // used below.
                    if(resourceIds.length() == 1){
                        JSONObject loanedAssetJSON = AssetLoanUtil.getInstance().getLoanResourcesJSON(resourceIds.optLong(i));
                        assetJSON = loanedAssetJSON;
                    }
                    // optLong yields 0 for entries that are not numbers, so they are dropped;
                    // "[5,\"x\"]" becomes [5].
                    if(resourceIds.optLong(i) != 0L){
                        resJSONArr.put(resourceIds.optLong(i));
                    }
                }
            }
            loanJSON.put("asset",resJSONArr);
            if(assetJSON != null){
                JSONObject startTime = assetJSON.optJSONObject("start_time");
                JSONObject endTime = assetJSON.optJSONObject("end_time");
                
                // The raw millisecond "value" is kept, and a yyyy-MM-dd display_value is added
                // beside it.
                String start = DateTime.longdateToString(startTime.optLong("value"), "yyyy-MM-dd");
                String end = DateTime.longdateToString(endTime.optLong("value"), "yyyy-MM-dd");
                startTime.put("display_value",start);
                endTime.put("display_value",end);
                loanJSON.put("start_time",startTime);
                loanJSON.put("end_time",endTime);
            }else{
                JSONObject assetLoanJSON = SDPAPIUtil.getJSONObjectForEntity("asset_loan",assetLoanId,EntityOperation.GET,null,null,true,null);
                JSONObject startTime = assetLoanJSON.optJSONObject("start_time");
                // The end date is read from "extended_to" but stored under "end_time", so the page
                // reads the same key on both branches.
                JSONObject endTime = assetLoanJSON.optJSONObject("extended_to");
                
                String start = DateTime.longdateToString(startTime.optLong("value"), "yyyy-MM-dd");
                String end = DateTime.longdateToString(endTime.optLong("value"), "yyyy-MM-dd");
                startTime.put("display_value",start);
                endTime.put("display_value",end);
                loanJSON.put("start_time",startTime);
                loanJSON.put("end_time",endTime);
            }
            request.setAttribute("editLoanJSON", loanJSON);
        } else if ("getDateTime".equals(mode)) {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            String dateFormat = request.getParameter("date_format");
            String display_value = request.getParameter("date_string");
            Boolean isEndOfTheDay = Boolean.valueOf(request.getParameter("is_endtime"));
            // Stays 0 if constructDateTime throws, so the client then receives "0".
            Long datetime = 0L;
             try {
                 datetime = AssetLoanUtil.getInstance().constructDateTime(display_value, dateFormat, isEndOfTheDay); 
             } catch (Exception e) {
                 e.printStackTrace();
             }
            PrintWriter out = response.getWriter();
            out.print(datetime);
            out.close();
            // Returning null tells Struts the response is already written, so no forward happens.
            return null;
        }else if("viewLoan".equals(mode)) {
			Long loanId = new Long(request.getParameter("loanId"));
			// The site check runs only under restricted access; otherwise any viewer may open the
			// loan.
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				AssetLoanBean bean = (AssetLoanBean) SDPAPIUtil.getEntityBeanObject("asset_loan", loanId);
				Long siteId = bean.getSiteID();
				Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
				// Access is allowed when the loan has no site and the user holds the "Resources
				// not in any site" role, or when the loan's site id is a key in the user's site
				// map.
				if (!((siteId == null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (siteId != null && siteDetails.containsKey(siteId)))) {
					return mapping.findForward("AuthError");
				}
			}
		}
        // The forward name equals the mode, so each mode that reaches here needs a forward of that
        // name in the mapping.
        return mapping.findForward(mode);
    }
}
