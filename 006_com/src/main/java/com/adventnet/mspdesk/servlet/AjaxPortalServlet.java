/*
 * Serves the customer portal's Ajax calls. doGet and doPost pick a branch by the trimmed "action"
 * request parameter, and an unknown or missing action writes nothing. Most GET branches read their
 * ids from the raw query string through getFromParam and check that the customer portal is
 * accessible; on refusal they answer with printUnauthorizedAccess's plain-text message.
 * Helpdesk-scoped branches save the helpdesk id held in MDHThreadLocal, set the requested one for
 * the API call, and put the old value back afterwards, because later code on the same thread reads
 * that id. Successful branches write a JSON body, except getPortalHtml, which redirects to a login
 * HTML page; every exception is logged rather than sent to the client.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.mspdesk.util.SCPTopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AjaxPortalServlet extends HttpServlet  {

        private static Logger logger = Logger.getLogger(AjaxPortalServlet.class.getName());

	/**
	 * Finds a value in a raw query string by splitting it on '&' and taking each pair that starts
	 * with value; the text after the '=' is URL-decoded as UTF-8, and when several pairs match,
	 * the last one wins. For example "action=getTopics&helpdeskID=12" with value "helpdeskID"
	 * gives "12". Returns null for a null query, for no match, or for a pair with nothing after
	 * '='; a decoding failure is logged and returns whatever was found before it.
	 */
	protected String getFromParam(String param,String value){
		String retValue=null;

		try{

			if(param!=null) {
				String[] params=param.split("&");
				if(params!=null) {
					for(int i=0;i<params.length;i++) {
						if(params[i].startsWith(value)) {
							// Splitting on every '=' keeps only the text between the first and
							// second '=', so "k=a=b" yields "a".
							String[] split=params[i].split("=");
							if(split.length>=2) {
								retValue=URLDecoder.decode(split[1],"UTF-8");
							}

						}
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to parse parameter values",e);
		}		
			return retValue;
	}

	/**
	 * Resolves the customer portal linked to the helpdesk and reports whether it is accessible,
	 * giving false when no portal is linked. The lookup runs with the helpdesk temporarily set in
	 * MDHThreadLocal, and the finally block restores the caller's id even if the lookup throws;
	 * the accessibility check itself runs after the restore.
	 */
	private boolean isHelpdeskPortalAccessible(Long helpdeskID) throws Exception {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Long cxPortalID;
		try {
			MDHThreadLocal.setHelpdeskId(helpdeskID);
			cxPortalID = CustomerPortalUtil.getInstance().getCustomerPortalIdOfHelpdesk(helpdeskID);
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
		}
		return cxPortalID != null && SCPDeskUtil.getInstance().isCXPortalAccessible(cxPortalID);
	}

        /**
         * Dispatches GET actions through a fixed sequence of if-blocks, and each handled branch
         * returns after writing. A recognized action whose id parameter is missing usually falls
         * through the later checks and ends at the getPortalHtml test, which returns without
         * output; getSolutions returns directly instead.
         */
        @Override
        public void doGet(HttpServletRequest request, HttpServletResponse response)     {
                logger.log(Level.INFO,"This is inside AjaxPortalServlet doGet .....");
 		
		try {
 			String action=request.getParameter("action");
			action= (action==null)?"":action.trim(); 
			// The raw, still-encoded query string; getFromParam decodes only the pieces it
			// extracts.
			String param=request.getQueryString();

 			if("getPortalConfigurations".equals(action)) {
 				String portalIdStr=getFromParam(param,"portalId");
 					if(portalIdStr!=null) {
 					Long portalId=Long.valueOf(portalIdStr);
 					if(!SCPDeskUtil.getInstance().isCXPortalAccessible(portalId)){
 							printUnauthorizedAccess(request,response);						
 							return;
 						}

 					APIRequest newRequest=SDPAPIUtil.invokeAPICall("customer_portal",portalId,EntityOperation.GET,null,null,"portal_configurations",true,null,false, null);

 					// Uses an empty object when the API call returns no data, so header_logo is
 					// still added and a JSON body is always written.
 					JSONObject responseJson = newRequest.er.getData() !=null ? (JSONObject) newRequest.er.getData(): new JSONObject();

 					responseJson.put("header_logo", HeaderUtil.getInstance().getLogoURL(request));	

 					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				        PrintWriter out = response.getWriter(); 
					out.print(responseJson.toString());  
					out.close();

					return;
				}
			}

			if("getTopics".equals(action)) {
				String helpdeskID=getFromParam(param,"helpdeskID");

					if(helpdeskID!=null) {
						// Access is checked before the helpdesk id is swapped into MDHThreadLocal,
						// so a refused request leaves the thread's id untouched.
						if(!isHelpdeskPortalAccessible(Long.valueOf(helpdeskID))){
							printUnauthorizedAccess(request,response);
							return;
						}
						Long oldHelpDeskID=MDHThreadLocal.getHelpdesk();					 

 					// The topic lookup reads the helpdesk from MDHThreadLocal, so the requested id
 					// is set only for that call and the previous id is restored right after it.
 					MDHThreadLocal.setHelpdeskId(new  Long(helpdeskID));

					JSONObject responseJson = SCPTopicUtil.getInstance().getTopicsDetailsAsJSONObj();
					
					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
					

 					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				        PrintWriter out = response.getWriter(); 
					out.print(responseJson.toString());  
					out.close();

					return;
				}
			}

			if("getSolutions".equals(action)) {

 					// The PORTALID parameter is used as the helpdesk id here, and the customer
 					// portal is looked up from it below.
 					String helpdeskIDStr=getFromParam(param,"PORTALID");

					if(helpdeskIDStr!=null) {
						Long helpdeskID=Long.valueOf(helpdeskIDStr);
						Long oldHelpDeskID=MDHThreadLocal.getHelpdesk();					 

 					MDHThreadLocal.setHelpdeskId(helpdeskID);


					Long cxPortalID=CustomerPortalUtil.getInstance().getCustomerPortalIdOfHelpdesk(helpdeskID);

					// Here the id is set before the portal lookup, so this refusal path restores
					// the previous id itself before answering.
					if(cxPortalID==null || !SCPDeskUtil.getInstance().isCXPortalAccessible(cxPortalID)){
						MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
						printUnauthorizedAccess(request,response);
						return;
					}

					JSONObject configJson=CustomerPortalUtil.getInstance().getPortalConfigurationsJson(cxPortalID);

					// Stays empty when the portal configuration has no portal_options; otherwise
					// it takes the value of the non-logged_user_solutions option.
					String defSolutions="";

					if (configJson.has("portal_options")){
						JSONObject portalOpt=configJson.getJSONObject("portal_options");
						JSONObject solutionJson  = portalOpt.getJSONObject("non-logged_user_solutions");
						defSolutions = solutionJson.getString("value");
					}

  					String input_data=request.getParameter("input_data");

  					// input_data must be JSON holding a list_info object; that object is edited in
  					// place and sent on as the list request.
  					JSONObject inputJson= new JSONObject(input_data);
					JSONObject listInfoJson = (JSONObject) inputJson.get("list_info");



 					// Any other value restricts results to that topic group. The criterion {field
 					// topic_groups.id, condition is, value defSolutions, logical_operator and} is
 					// appended to the caller's search_criteria, or becomes its only entry when
 					// none was sent.
 					if(!defSolutions.equals("ALL_SOLUTIONS") && !defSolutions.equals("alltopics")){ //Note : If "alltopics" this will  return all the solutions.

						JSONArray search_crit=new JSONArray();

						JSONObject topic_group_search_crit = new JSONObject();
    						topic_group_search_crit.put("field", "topic_groups.id");
	    					topic_group_search_crit.put("condition", "is");
    		    			topic_group_search_crit.put("value", defSolutions);
	    					topic_group_search_crit.put("logical_operator", "and");

						if(listInfoJson.has("search_criteria") && !listInfoJson.isNull("search_criteria")){
							search_crit = listInfoJson.getJSONArray("search_criteria");
						}

						search_crit.put(topic_group_search_crit);					
						listInfoJson.put("search_criteria",search_crit); 
 					}

        			// Lists solutions with the possibly narrowed list_info while the requested
        			// helpdesk is still set in MDHThreadLocal.
        			APIResult newResult=SDPAPIUtil.invokeListAPICall("solution",new JSONObject().put("list_info",listInfoJson), null,null,null,null,true,true,null,null,null,true).result;
					JSONObject result=newResult.getResultJSON(EntityOperation.GET);

					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);

  					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				        PrintWriter out = response.getWriter(); 
					out.print(result.toString());  
					out.close();

				}

				// Returns even when PORTALID is missing, so the later action checks are never
				// reached for this action.
				return;
			}

			if("getSolutionDetails".equals(action)) {

 					String helpdeskIDStr=getFromParam(param,"PORTALID");

					if(helpdeskIDStr!=null) {
						Long helpdeskID=Long.valueOf(helpdeskIDStr);
						Long oldHelpDeskID=MDHThreadLocal.getHelpdesk();					 

					// Access is checked before solutionId is read; a missing solutionId then makes
					// Long.valueOf throw, which the outer catch logs.
					if(!isHelpdeskPortalAccessible(helpdeskID)){
						printUnauthorizedAccess(request,response);
						return;
					}

					String annIdStr=getFromParam(param,"solutionId");

					Long solId=Long.valueOf(annIdStr);

 					MDHThreadLocal.setHelpdeskId(Long.valueOf(helpdeskID.longValue()));

					APIRequest newRequest=SDPAPIUtil.invokeAPICall("solution",solId,EntityOperation.GET,null,null,true,null);

					JSONObject result=newRequest.er.getResultJSON(EntityOperation.GET);

					String description = result.getJSONObject("solution").getString("description");

                    // The description is rewritten by appendImageToken for entity "solution" and
                    // this id, and the rewritten text replaces the original in the response.
                    description = InlineImageUtil.getInstance().appendImageToken(description, "solution", solId);

					result.getJSONObject("solution").put("description", description);

					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);


  					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				        PrintWriter out = response.getWriter(); 
					out.print(result.toString());  
					out.close();

  					return;

				}
			}



			if("getAnnouncements".equals(action)) {
 				String helpdeskIDStr=getFromParam(param,"PORTALID");

					if(helpdeskIDStr!=null) {
						Long helpdeskID=Long.valueOf(helpdeskIDStr);
 				
  					// input_data is parsed before the access check, so malformed JSON fails here
  					// and is only logged, with no response body.
  					String input_data=request.getParameter("input_data");

  					JSONObject inputJson= new JSONObject(input_data);
					JSONObject listInfoJson = (JSONObject) inputJson.get("list_info");


						Long oldHelpDeskID=MDHThreadLocal.getHelpdesk();					 

 					// The id is set before isHelpdeskPortalAccessible, which saves and restores it
 					// on its own; the refusal path then restores the caller's id.
 					MDHThreadLocal.setHelpdeskId(Long.valueOf(helpdeskID.longValue()));

					if(!isHelpdeskPortalAccessible(helpdeskID)){
						MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
						printUnauthorizedAccess(request,response);
						return;
					}

					// Unlike getSolutions, the caller's list_info is passed through unchanged.
					APIResult newResult=SDPAPIUtil.invokeListAPICall("announcement",listInfoJson,"announcements",null,true,false).result;

					JSONObject result=newResult.getResultJSON(EntityOperation.GET);

					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);

  					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				        PrintWriter out = response.getWriter(); 
					out.print(result.toString());  
					out.close();

					return;
				}
			}

			if("getAnnouncementDetails".equals(action)) {

 					String helpdeskIDStr=getFromParam(param,"PORTALID");

					if(helpdeskIDStr!=null) {
						Long helpdeskID=Long.valueOf(helpdeskIDStr);
						Long oldHelpDeskID=MDHThreadLocal.getHelpdesk();					 

					if(!isHelpdeskPortalAccessible(helpdeskID)){
						printUnauthorizedAccess(request,response);
						return;
					}

					// The announcement id is read only after the access check, and the fetch runs
					// with the requested helpdesk set; the caller's id is restored before writing.
					String annIdStr=getFromParam(param,"announcementId");

					Long annId=Long.valueOf(annIdStr);
 					MDHThreadLocal.setHelpdeskId(Long.valueOf(helpdeskID.longValue()));


					APIRequest newRequest=SDPAPIUtil.invokeAPICall("announcement",annId,EntityOperation.GET,null,null,true,null);

					JSONObject result=newRequest.er.getResultJSON(EntityOperation.GET);

					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);


  					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				        PrintWriter out = response.getWriter(); 
					out.print(result.toString());  
					out.close();

  					return;

				}
			}

			if ("getCXPortalLoginDetails".equals(action)) {
 				String portalIdStr=getFromParam(param,"portalId");

					if(portalIdStr!=null) {
 					Long portalId=Long.valueOf(portalIdStr);
					if(!SCPDeskUtil.getInstance().isCXPortalAccessible(portalId)){
							printUnauthorizedAccess(request, response);
							return;
						}
  					JSONObject responseJson = CustomerPortalUtil.getInstance().getPortalLoginPlaceHolderDetails(request, portalId);

  					response.setContentType("application/json"); 
					response.setCharacterEncoding("UTF-8"); 

				     PrintWriter out = response.getWriter(); 
					out.print(responseJson.toString());  
					out.close();
  					return;
				}			
			}
			
			// Any action not handled above, including a recognized one whose id was missing, ends
			// here without writing a response.
			if(!"getPortalHtml".equals(action)) { //no i18n
				return;		
			}
				
			String portalIdStr=request.getParameter("portalId"); //NO OUTPUTENCODING
			// The check runs on portalId before the special values below are examined; a null or
			// non-numeric portalId makes the Long constructor throw, which the outer catch logs.
			if(!SCPDeskUtil.getInstance().isCXPortalAccessible(new Long(portalIdStr))){
					printUnauthorizedAccess(request,response);						
					return;
				}
			String rootPath=SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"login"+ File.separator;
			
			String fileName = "/custom/login/"; //no i18n
			// Picks the redirect target. For portal 7 it is
			// /custom/login/CustomerPortal_7_custom.html when that file exists in the root dir's
			// custom/login folder, otherwise /custom/login/CustomerPortalLoginTemplate.html;
			// portalId "-1" or "null" gives /custom/login/Login.html.
			if(portalIdStr != null && !"-1".equals(portalIdStr) && !"null".equals(portalIdStr)) { //no i18n
				Long portalId= Long.parseLong(portalIdStr);
				if(new File(rootPath + "CustomerPortal_" + portalId + "_custom.html").exists()) {
					fileName+= "CustomerPortal_" + portalId + "_custom.html";			
				}
				else {
					fileName += "CustomerPortalLoginTemplate.html";
				}
			}
			else {
				fileName += "Login.html";
			}

					response.setContentType("text/html"); 
					response.setCharacterEncoding("UTF-8"); 
				        PrintWriter out = response.getWriter();
					 // The client is redirected to the chosen path; this servlet writes no HTML
					 // itself.
					 response.sendRedirect(fileName);
					out.close();
			
 		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred:",e);
		}
	}

        /**
         * Handles the two POST actions, submitRequest and register, each taking a JSON input_data
         * that carries portalId and captcha_text; any other action writes nothing.
         */
        @Override
        public void doPost(HttpServletRequest request, HttpServletResponse response)    {
                logger.log(Level.INFO,"This is inside AjaxPortalServlet doPost .....");
		try {
 				String action=request.getParameter("action");

				action= (action==null)?"":action.trim(); 
 				if("submitRequest".equals(action)) {

		 			String input_data=request.getParameter("input_data");

					JSONObject requestDetails= new JSONObject(input_data);
					// Access is checked against portalId from the JSON body; a missing or
					// non-numeric portalId makes getLong throw, and the exception is only logged.
					if(!SCPDeskUtil.getInstance().isCXPortalAccessible(requestDetails.getLong("portalId"))){
							printUnauthorizedAccess(request,response);						
							return;
						}
  						String captcha=requestDetails.getString("captcha_text"); 
 						JSONObject returnJson = new JSONObject();
 						// A captcha mismatch returns a JSON object whose ERRORMSG holds a resource
 						// key, and the request is not submitted. On success the captcha text
 						// stored in the session is removed; it is kept when submitNLRequest
 						// reports ERRORMSG.
 						if(!CustomerPortalUtil.getInstance().isVaildCaptcha(request,"submit_request",captcha)) { //no i18n

 							returnJson.put("ERRORMSG","sdp.admin.custom.security.account.lock.invalid.captcha"); 
 						}
 						else {
 							returnJson = CustomerPortalUtil.getInstance().submitNLRequest(requestDetails);
							if(!returnJson.has("ERRORMSG")) {
								request.getSession().removeAttribute("submit_request_captcha_text"); //no i18n 
							}
 						}
 						response.setContentType("application/json"); 
						response.setCharacterEncoding("UTF-8"); 

					        PrintWriter out = response.getWriter(); 
						out.print(returnJson.toString());  
						out.close();
  						return;


  					}

					if("register".equals(action)) { //no i18n

		 			String input_data=request.getParameter("input_data");

					JSONObject registerDetails= new JSONObject(input_data);
					if(!SCPDeskUtil.getInstance().isCXPortalAccessible(registerDetails.getLong("portalId"))){
							printUnauthorizedAccess(request,response);						
							return;
						}
  						String captcha=registerDetails.getString("captcha_text"); 

  						JSONObject returnJson=new JSONObject();
 						if(!CustomerPortalUtil.getInstance().isVaildCaptcha(request,"register",captcha)) {      //no i18n
	 						returnJson.put("ERRORMSG","sdp.admin.custom.security.account.lock.invalid.captcha"); 
	 					}
	 					else {
	 						// On success the same submit_request_captcha_text session attribute is
	 						// removed as in submitRequest.
	 						returnJson = CustomerPortalUtil.getInstance().registerUser(registerDetails);
							if(!returnJson.has("ERRORMSG")) {
								request.getSession().removeAttribute("submit_request_captcha_text"); //no i18n
							}
 						}
 						response.setContentType("application/json"); 

						response.setCharacterEncoding("UTF-8"); 

					        PrintWriter out = response.getWriter(); 
						out.print(returnJson.toString());  
						out.close();
  						return;

  					}

		} catch(Exception e) {
				logger.log(Level.SEVERE,"Exception occurred:",e);
			}
  	}
  	
 	/**
 	 * Looks up the permission-failure text in the resource bundle chosen for the request, writes
 	 * it as UTF-8 plain text and closes the writer. The HTTP status is not changed here, so
 	 * callers see only the message body.
 	 */
 	protected void printUnauthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws Exception{
 			ResourceBundle bnd	= ResourcesUtil.getInstance().getResourceBundle(request);
			logger.log(Level.SEVERE,"Unauthorized access");
 			response.setContentType("text/plain");  //no i18n
			response.setCharacterEncoding("UTF-8");   //no i18n
			PrintWriter out = response.getWriter();    	
			out.print(bnd.getString("sdp.api.operation.failure.permission"));  
			out.close();
 	}

}
