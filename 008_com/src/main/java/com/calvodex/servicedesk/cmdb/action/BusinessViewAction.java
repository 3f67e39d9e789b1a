/*
 * A Struts action for CMDB business views that dispatches on the "operation" request parameter
 * once the user is confirmed to hold the EnableCMDB role. Some branches only pick a forward name,
 * which is resolved through the mapping at the end. Others write JSON or plain text directly and
 * return null, so no forward happens. The user's "businessView" preference records whether the
 * list view or the dashboard was chosen last. That preference, the "skipBusinessViewPopUp"
 * preference and BusinessViewUtil's new-state flag together decide which page a plain visit opens
 * and whether the intro popup appears.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessViewAction extends Action {
    /**
     * Rebuilt from the current request at the start of each execute call and used for the CMDB tab
     * title.
     */
    SDResourceBundle bnd = null;
    private Logger logger = Logger.getLogger(BusinessViewAction.class.getName());

    public BusinessViewAction() {
    }

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.cmdb"));   
	String operation = request.getParameter("operation");
	String forward = null;
	// The posted reorder form is handled by the reorderViews branch, and openBusinessView is
	// treated exactly like a request with no operation.
	if(operation != null && "reorderViewsPost".equals(operation)){
		operation = "reorderViews";
	}
	else if(operation != null && "openBusinessView".equals(operation)){
		operation = null;
	}
	Long userId = (Long)request.getSession().getAttribute("userID");
	// Checked before any branch runs, so a user without the EnableCMDB role reaches no operation.
	if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB", userId)){
		return mapping.findForward("AuthError");
	}

    long accountId = WebClientUtil.getAccountId();
    String userPreference = ServiceDeskUtil.getInstance().getUserPreference(accountId,"businessView");
    Boolean isNewState = BusinessViewUtil.getInstance().isNewState(userId);
    String businessViewPopUpPreference = ServiceDeskUtil.getInstance().getUserPreference(accountId,"skipBusinessViewPopUp");
	
	// For a user in the new state, a plain visit, listView or dashboard all land on the list view
	// without saving a preference. The popup flag is true only while skipBusinessViewPopUp has
	// never been set. For example, a first visit with operation=dashboard shows the list view with
	// the popup.
	if(isNewState && (operation == null || (operation != null && (operation.equals("listView") || operation.equals("dashboard"))))){
		forward = "listView";
		if(businessViewPopUpPreference == null)
			request.setAttribute("newState", true);
		else
			request.setAttribute("newState", false);
	}
	else if(operation == null) {
		// The stored preference names the forward directly, for example "dashboard"; with no
		// stored preference the list view opens.
		if(userPreference != null)
			forward = userPreference;
		else
			forward = "listView";
	} 
	else if(operation.equals("skipTour")){
		// Only records the preference; forward stays null, so the final findForward is given null.
		ServiceDeskUtil.getInstance().setUserPreference(accountId, "skipBusinessViewPopUp", "true");
	}
    else if(operation.equals("listView")){
		// Choosing a view type also stores it, so the next plain visit opens the same page.
		ServiceDeskUtil.getInstance().setUserPreference(accountId, "businessView", "listView");
		forward = "listView";
	}
	else if(operation.equals("dashboard")){
		ServiceDeskUtil.getInstance().setUserPreference(accountId, "businessView", "dashboard");
		forward = "dashboard";
	}
    else if(operation.equals("getListOfViews")){
    	response.setContentType("application/json");
    	response.getWriter().write(BusinessViewUtil.getInstance().getUserPermittedViews(userId, null).toString());
    	return null;
	}
    else if(operation.equals("getWidgets")){
    	JSONArray cards = BusinessViewUtil.getInstance().getCards(userId);
    	response.setContentType("application/json");
    	response.getWriter().write(cards.toString());
    	return null;
    }
	else if(operation.equals("save")){	
		forward= "save";	
    }
    else if(operation.equals("edit")){
    	// The view id must parse as a long; a missing or non-numeric viewId throws
    	// NumberFormatException out of execute.
    	Long viewId = Long.parseLong(request.getParameter("viewId"));
    	request.setAttribute("viewId", viewId);
    	request.setAttribute("edit", true); 
    	forward = "edit";
    }
	else if(operation.equals("getViewDetails")){
		Long viewId = Long.parseLong(request.getParameter("viewId"));
		// View details are written only when BusinessViewUtil allows this user the view; otherwise
		// the AuthError page is shown.
		if(BusinessViewUtil.getInstance().isAllowed(userId, viewId)){
			JSONObject data = BusinessViewUtil.getInstance().getViewDetails(viewId);
			response.setContentType("application/json");
			response.getWriter().write(data.toString());
			return null;
		}
		else{
			forward = "AuthError";
		}
    }
	else if(operation.equals("editViewDetails")){
		Long viewId = Long.parseLong(request.getParameter("viewId"));
		String viewName = request.getParameter("viewName");
		String description = request.getParameter("description");
		String visibility = request.getParameter("visibility");
		Boolean isEditable = true;
		String []site = null;
		// A missing visibility becomes private, and public is downgraded to private for users
		// without the SDAdmin role.
		if(visibility == null){
			visibility = "private";
		}
		if(visibility.equals("public") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			visibility = "private";
		}
		// Only the view's owner may change its details; everyone else is sent to AuthError.
		if(BusinessViewUtil.getInstance().isOwner(userId, viewId)){
			if(visibility!=null && visibility.equals("public")){
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
					visibility= "private";
				}else{
					// When an admin makes a view public, the editable parameter must be present;
					// "on" makes the view editable and any other value makes it read-only.
					isEditable = request.getParameter("editable").equals("on");
					if(request.getParameter("sites") != null && !request.getParameter("sites").equals(""))
						site = request.getParameter("sites").split(",");
				}
			}
			// A null name, the literal text "null", or a blank name is rejected with the text
			// "viewnameempty" and nothing is updated.
			if(viewName != null &&  !viewName.equals("null") &&  !viewName.trim().equals("") )
			{
				BusinessViewUtil.getInstance().updateView(viewId, viewName, description, visibility, isEditable, site, userId);
				response.setContentType("application/text");
				response.getWriter().write("success");
			}
			else{
	    		response.setContentType("application/text");
	    		response.getWriter().write("viewnameempty");
	    	}
			return null;
		}
		else{
			forward = "AuthError";
		}
    }
	else if(operation.equals("saveView")){
		boolean duplicate = false;
		String viewName =  request.getParameter("viewName");
		// viewData must be a JSON object string; malformed text throws from the JSONObject
		// constructor before anything is saved.
		JSONObject viewData = new JSONObject(request.getParameter("viewData")); 
		String description = request.getParameter("description");
		String visibility = request.getParameter("visibility");
		Long baseCiid = Long.parseLong(request.getParameter("baseCiid"));
		Boolean isEditable = true;
		String []site = null;
		if(visibility == null){
			visibility = "private";
		}
		// Same visibility rules as editViewDetails: only SDAdmin users can save a public view and
		// set its editable flag and site list.
		if(visibility.equals("public")){
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
				visibility= "private";
			}
			else{
				isEditable = request.getParameter("editable").equals("on");
				if(request.getParameter("sites") != null && !request.getParameter("sites").equals(""))
					site = request.getParameter("sites").split(",");
			}
		}
		if(viewName != null &&  !viewName.equals("null") &&  !viewName.trim().equals("") )
		{
			// The reply carries the new view id, its name and the refreshed list of views the user
			// may see, so the page can update without reloading.
			Long viewId = BusinessViewUtil.getInstance().saveView(viewName, viewData, baseCiid, description, visibility, isEditable, site, userId);
			request.setAttribute("operation_success_simple", "Saved successfully");
			JSONObject result = new JSONObject();
			result.put("viewId", viewId);
			result.put("viewName", viewName);
			result.put("listOfViews", BusinessViewUtil.getInstance().getUserPermittedViews(userId, null));
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		}
		else{
    		response.setContentType("application/text");
    		response.getWriter().write("viewnameempty");
    	}
		return null;
	}
 	else if(operation.equals("updateView")){
 		Long viewId = Long.parseLong(request.getParameter("viewId"));
 		Long baseCI = Long.parseLong(request.getParameter("baseCiid"));
 		// The map is updated if the view is editable for this user or the user holds SDAdmin.
 		// Either way nothing is written here, and control falls through to findForward with
 		// forward still null.
 		if(BusinessViewUtil.getInstance().isEditable(userId, viewId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
 			JSONObject viewData = new JSONObject(request.getParameter("viewData")); 
 			BusinessViewUtil.getInstance().updateMapData(viewId, viewData, baseCI, userId);
 		}
   	}
	else if(operation.equals("deleteView")){
		// Expects a JSON array of view ids; for example "[12,15]" becomes {12, 15} before being
		// passed to deleteViews with the user id.
		String views = request.getParameter("views");
		JSONArray viewsArr = new JSONArray(views);
		Long viewIds[] = new Long[viewsArr.length()];
		for(int i=0; i<viewsArr.length(); i++){
			viewIds[i] = viewsArr.getLong(i);
		}
		BusinessViewUtil.getInstance().deleteViews(viewIds, userId);
		return null;
	}
	else if(operation.equals("reorderViews")){
		String views = request.getParameter("reorderedList");
		// With no reordered list the popup page is shown. Otherwise the order is applied and
		// "SUCCESS" or "FAILED" is written, because any exception is caught and logged here.
		if(views == null || views.equals("") || views.equals("null")){
			forward = "showReorderPopup";
		}
		else{
			response.setContentType("application/text");
			try{
				JSONArray viewsArr = new JSONArray(views);
				BusinessViewUtil.getInstance().reorderViews(userId,viewsArr);
				response.getWriter().write("SUCCESS");
		    }
			catch(Exception e){
				logger.log(Level.INFO,"Reorder business views failed for user "+userId,e);
				response.getWriter().write("FAILED");
			}
			return null;
		}
	}
	else if(operation.equals("showMoreInfo")){
		// Encoding and content type are set before forwarding so the included page renders as
		// UTF-8 HTML.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html");
		forward = "showMoreInfo";
	}
	else if(operation.equals("getCIDistribution")){
		Long viewId = Long.parseLong(request.getParameter("viewId"));
		JSONObject data  = BusinessViewUtil.getInstance().getCIDistribution(viewId);
		response.setContentType("application/json");
		response.getWriter().write(data.toString());
		return null;
	}
    // Reached only by branches that did not write a response; the forward name is resolved against
    // this action's mapping.
    return mapping.findForward(forward);
}
}
