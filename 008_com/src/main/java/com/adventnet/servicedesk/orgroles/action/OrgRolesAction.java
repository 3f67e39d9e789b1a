/*
 * Serves the organization roles admin screen and its JSON calls from one Struts action. When the
 * action parameter is absent or equals vieworg, the request falls through to a page forward chosen
 * by whether the user holds the SDOrgAdmin role. Any other action value goes to a RoleUtils
 * singleton method whose JSON result is printed as text/plain. In those cases execute returns
 * null, because the response is already written. Write actions also need MDHSettings to report an
 * organization admin, and unrecognized actions forward to AuthError.
 */
package com.adventnet.servicedesk.orgroles.action;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class OrgRolesAction extends Action
{

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		request.setAttribute("isNewPage", "true");
		request.setAttribute("task", "orgroles");
		request.setAttribute("tabName",
				ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String forwardTo = "";
		String ipJsonAction = request.getParameter("action");
		//JSON actions write their result directly; unknown actions go to the authentication error page
		if(ipJsonAction!=null && !ipJsonAction.equals("vieworg"))
		{
			Locale locale = ResourcesUtil.getInstance().getLocale(request);
			SDResourceBundle bnd = new SDResourceBundle(locale);
			// Set before any branch so that every AuthError forward or dispatch below can show the
			// localized authorization message.
			request.setAttribute("ErrorMsg",bnd.getString("sdp.common.header.autherror"));
			RoleUtils ru = RoleUtils.getInstance();
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// Content type and UTF-8 encoding are set before getWriter, so the writer encodes in
			// UTF-8.
			PrintWriter out = response.getWriter();
			// Nine actions that carry an input_json body share one gate: the request must be a
			// POST and input_json must parse as a JSON object before any branch reads it.
			// delete_role and unusedEntities repeat only the POST check, since they read plain
			// parameters; searchAutoComplete and searchOrgRoles pass through no method check.
			if(ipJsonAction.equals("get_roles_all") || ipJsonAction.equals("get_roles_roleid") || ipJsonAction.equals("get_roles_entity") || ipJsonAction.equals("get_all_roles_userid")
					|| ipJsonAction.equals("add_role") || ipJsonAction.equals("add_association") || ipJsonAction.equals("update_role") || ipJsonAction.equals("update_association") ||
					ipJsonAction.equals("delete_association"))
			{
				// A non-POST request gets a JSON body of response_status with status failure,
				// status_code 400 and the localized message; the HTTP status itself is not set
				// here.
				if(!"post".equalsIgnoreCase(request.getMethod()))
				{
					JSONObject result = new JSONObject();
					JSONObject innerJson=new JSONObject();
					innerJson.put("status", "failure");
					innerJson.put("status_code", 400);
					innerJson.put("message", bnd.getString("sdp.common.header.autherror"));
					result.put("response_status", innerJson);
					out.println(result);
					return null;
				}
				String val = request.getParameter("input_json");
				// An empty input_json string, as in input_json= with no value, forwards to
				// AuthError; a missing parameter is left to the parse below.
				if (val != null && !val.equals(null) && val.isEmpty()) {
					return mapping.findForward("AuthError");
				}
				// This parse only validates the input; its result is discarded and each branch
				// parses the string again.
				try {
					new JSONObject(request.getParameter("input_json"));
				} catch (Exception e) {
					// The exception's text decides the outcome: a JSONException forwards to
					// AuthError, any other failure to the orgroles page.
					if (e.toString().contains("JSONException")) {
						return mapping.findForward("AuthError");
					} else {
						return mapping.findForward("orgroles");
					}
				}
			}
			if(ipJsonAction.equals("get_roles_all"))
			{
				JSONObject result  = new JSONObject();
				String entity = request.getParameter("entity");
				// parseBoolean yields false for a missing value or any value other than true, so
				// an absent needOrdered means unordered.
				boolean needOrdered = Boolean.parseBoolean(request.getParameter("needOrdered"));
				JSONObject ipJson  = new JSONObject(request.getParameter("input_json"));
				result = ru.getOrgRoles(ipJson,entity,needOrdered);
				request.setAttribute("result",result);
				out.println(result);
				return null;
			}
			else if(ipJsonAction.equals("get_roles_roleid"))
			{
				// parseLong throws NumberFormatException on a missing or non-numeric roleid, and
				// that exception propagates out of execute.
				Long roleId = Long.parseLong(request.getParameter("roleid"));
				JSONObject ipJson  = new JSONObject(request.getParameter("input_json"));
				out.println(ru.getOrgRolesForRoleId(ipJson,roleId,false, true));
				return null;
			}
			else if(ipJsonAction.equals("get_roles_entity"))
			{
				String eType = request.getParameter("eType");
				Long eId = Long.parseLong(request.getParameter("eId"));
				JSONObject ipJson  = new JSONObject(request.getParameter("input_json"));
				out.println(ru.getOrgRolesForEntity(ipJson,eType,eId));
				return null;
			}
			else if(ipJsonAction.equals("get_all_roles_userid"))
			{
				Long userId = Long.parseLong(request.getParameter("userId"));
				JSONObject ipJson = new JSONObject(request.getParameter("input_json"));
				out.println(ru.getOrgRolesForUserId(ipJson,userId));
				return null;
			}
			else if(ipJsonAction.equals("add_role"))
			{
				// Writes need MDHSettings to report an organization admin; otherwise the request
				// is forwarded to AuthError.jsp and null is returned, since the dispatcher has
				// produced the response.
				if(!MDHSettings.getInstance().isOrganizationAdmin())
				{
					RequestDispatcher rd=request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
					rd.forward(request, response);
					return null;
				}
				JSONObject ipJson = new JSONObject(request.getParameter("input_json"));
				out.println(ru.addOrgRole(ipJson));
				return null;
			}
			else if(ipJsonAction.equals("add_association"))
			{
				if(!MDHSettings.getInstance().isOrganizationAdmin())
				{
					RequestDispatcher rd=request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
					rd.forward(request, response);
					return null;
				}
				JSONObject ipJson = new JSONObject(request.getParameter("input_json"));
				out.println(ru.associateOrgRole(ipJson));
				return null;
			}
			else if(ipJsonAction.equals("update_role"))
			{
				if(!MDHSettings.getInstance().isOrganizationAdmin())
				{
					RequestDispatcher rd=request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
					rd.forward(request, response);
					return null;
				}
				JSONObject ipJson = new JSONObject(request.getParameter("input_json"));
				out.println(ru.updateOrgRole(ipJson));
				return null;
			}
			else if(ipJsonAction.equals("update_association"))
			{
				if(!MDHSettings.getInstance().isOrganizationAdmin())
				{
					RequestDispatcher rd=request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
					rd.forward(request, response);
					return null;
				}
				// operation_type is passed through unchecked; updateOrgRoleAssociation decides
				// what each value does.
				String opType = request.getParameter("operation_type");
				JSONObject ipJson = new JSONObject(request.getParameter("input_json"));
				out.println(ru.updateOrgRoleAssociation(ipJson,opType));
				return null;				
			}
			else if(ipJsonAction.equals("delete_role"))
			{
				// delete_role is outside the shared gate above, so it repeats the POST check here
				// before the admin check; it reads roleId as a parameter rather than from
				// input_json.
				if(!"post".equalsIgnoreCase(request.getMethod()))
				{
					JSONObject result = new JSONObject();
					JSONObject innerJson=new JSONObject();
					innerJson.put("status", "failure");
					innerJson.put("status_code", 400);
					innerJson.put("message", bnd.getString("sdp.common.header.autherror"));
					result.put("response_status", innerJson);
					out.println(result);
					return null;
				}
				if(!MDHSettings.getInstance().isOrganizationAdmin())
				{
					RequestDispatcher rd=request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
					rd.forward(request, response);
					return null;
				}
				Long roleId = Long.parseLong(request.getParameter("roleId"));
				out.println(ru.deleteRole(roleId));
				return null;
			}	
			else if(ipJsonAction.equals("delete_association"))
			{
				if(!MDHSettings.getInstance().isOrganizationAdmin())
				{
					RequestDispatcher rd=request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
					rd.forward(request, response);
					return null;
				}
				JSONObject ipJson = new JSONObject(request.getParameter("input_json"));
				out.println(ru.deleteAssociation(ipJson));
				return null;
			}

			else if(ipJsonAction.equals("unusedEntities"))
			{
				// Only the POST check applies here, with no organization admin check. limit,
				// offset and roleId must be present and numeric or parsing throws; needCount
				// defaults to false.
				if(!"post".equalsIgnoreCase(request.getMethod()))
				{
					JSONObject result = new JSONObject();
					JSONObject innerJson=new JSONObject();
					innerJson.put("status", "failure");
					innerJson.put("status_code", 400);
					innerJson.put("message", bnd.getString("sdp.common.header.autherror"));
					result.put("response_status", innerJson);
					out.println(result);
					return null;
				}
				String eType= request.getParameter("eType");
				String sText = request.getParameter("sText");
				Long roleId = Long.parseLong(request.getParameter("roleId"));
				int limit = Integer.parseInt(request.getParameter("limit"));
				int offset = Integer.parseInt(request.getParameter("offset"));
				boolean needCount = Boolean.parseBoolean(request.getParameter("needCount"));
				out.println(ru.getConfiguredEntityList(eType,roleId,limit,offset,needCount,sText));
				return null;
			}
			else if(ipJsonAction.equals("searchAutoComplete"))
			{
				// sType is parsed as an int and passed as the first argument of
				// searchAutoComplete, along with the entity type, partial text and count.
				int id = Integer.parseInt(request.getParameter("sType"));
				String type= request.getParameter("eType");
				String partialText=request.getParameter("sText");
				int count=Integer.parseInt(request.getParameter("count"));
				out.println(ru.searchAutoComplete(id,type,partialText,count));
				return null;
			}
			else if(ipJsonAction.equals("searchOrgRoles"))
			{
				String sText = request.getParameter("sText");
				Boolean defaultRoles = Boolean.parseBoolean(request.getParameter("defaultRoles"));
				Long count = Long.parseLong(request.getParameter("count"));
				out.println(ru.searchOrgRoles(sText, count, defaultRoles));
				return null;
			}
			else
			{
				// Any other action value, including a misspelled one, forwards to AuthError.
				forwardTo = "AuthError";
				return mapping.findForward(forwardTo);
			}
		}

		// Reached only when action is absent or vieworg. SDOrgAdmin users get the forward named by
		// the view parameter, defaulting to orgroles; others get AuthError with isNewPage reset to
		// false and a url of /HomePage.do.
		if(request.isUserInRole("SDOrgAdmin"))

		{
			forwardTo = request.getParameter("view");
			if(forwardTo == null)
			{
				forwardTo = "orgroles";
			}
		}
		else
		{
			request.setAttribute("isNewPage", "false");
			request.setAttribute("module", "AuthError");
			request.setAttribute("url", "/HomePage.do");
			forwardTo = "AuthError";
		}
		return mapping.findForward(forwardTo);
	}

}
