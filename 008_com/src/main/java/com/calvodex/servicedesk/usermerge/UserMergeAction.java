/*
 * Serves the user-merge screens for organization admins and also runs the scheduled merge itself.
 * execute checks the SDOrgAdmin role, refuses four of the actions unless they arrive by POST, and
 * then dispatches on the "action" parameter. Some actions answer with JSON written straight to the
 * response. Others set request attributes and forward to a view. Most branches first call
 * UserMergeUtil.canAllowMerge. When it returns false, they answer with the previous-merge warning
 * or fall back to the requester list view. userMerge is the background half: it reads the latest
 * merge-details row, merges the users recorded there, writes the success and failure CSVs, adds a
 * system log entry and marks the row Completed.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

public class UserMergeAction extends Action
{
	private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.usermerge.UserMergeAction.class.getName());
	/**
	 * One UserMergeUtil singleton is shared by every request and by the scheduled merge.
	 */
	private static UserMergeUtil mergeUtil = UserMergeUtil.getInstance();
	public static final String MODULENAME = "user-merge";
	private static final String MERGE_SUCCESS = "success";
	private static final String MERGE_FAILURE = "failure";
	/**
	 * Instance lock. Struts 1 keeps one Action instance per class, so this lock serializes the
	 * submitUserData calls handled by that instance.
	 */
	private final Object synchronizeLockObj = new Object();

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// The role check runs before everything else, so even the GET-allowed selectFilter view
    	// returns AuthError to other users.
    	if(!request.isUserInRole("SDOrgAdmin"))
		{
			return mapping.findForward("AuthError");
		}
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	String action = request.getParameter("action");
    	String fromParam = request.getParameter("from");
    	logger.log(Level.INFO,"Action Parameter : {0}, From parameter : {1}",new Object[]{action,fromParam});
    	// These actions are accepted only through POST
    	if(!"POST".equalsIgnoreCase(request.getMethod()) && Arrays.asList(new String[]{"redirectCheck", "submitFilter", "fetchUserMergeListView", "submitUserData"}).contains(action))
    	{
    		return mapping.findForward("AuthError");
    	}
    	// Answers with {"result":"success"} when a merge may start; otherwise with "failure", the
    	// localized previous-merge text and msgtype "warning".
    	if("redirectCheck".equals(action))
    	{
    		response.setContentType("application/json");
    		response.setCharacterEncoding("UTF-8");
    		PrintWriter out = response.getWriter();
    		JSONObject resultJSON = new JSONObject();
    		if(mergeUtil.canAllowMerge())
    		{
    			resultJSON.put("result", MERGE_SUCCESS);
    		}
    		else
    		{
    			resultJSON.put("result", MERGE_FAILURE);
    			resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.error.previousmerge"));
    			resultJSON.put("msgtype", "warning");
    		}
    		out.write(resultJSON.toString());
    		// Closing the writer commits the JSON body. execute later returns null, so Struts does
    		// not forward as well.
    		out.close();
    	}
    	else if("selectFilter".equals(action))
    	{
    		if(mergeUtil.canAllowMerge())
    		{
    			// These attributes feed the showFilter view; the same set is repeated in
    			// submitFilter so that view always has them.
    			request.setAttribute("filter", mergeUtil.getFilters(bnd));
    			request.setAttribute("prevMerge", mergeUtil.getLastMergeAsJSON());
    			request.setAttribute("task", "requester");
    			request.setAttribute("subtask", "usermerge");
    			request.setAttribute("showMergeWorkflow", mergeUtil.showMergeWorkflowDiagramOnFilterLoad());
    			return mapping.findForward("showFilter");
    		}
    		else
    		{
    			// When a merge is not allowed, the filter page is skipped and the requester list
    			// view is shown instead.
    			return mapping.findForward("requesterListView");
    		}
    	}
    	else if("submitFilter".equals(action))
    	{
    		if(!mergeUtil.canAllowMerge())
    		{
    			return mapping.findForward("requesterListView");
    		}
    		String JSONString = request.getParameter("selFilters");
    		request.setAttribute("filter", mergeUtil.getFilters(bnd));
    		request.setAttribute("prevMerge", mergeUtil.getLastMergeAsJSON());
    		request.setAttribute("task", "requester");
    		request.setAttribute("subtask", "usermerge");
    		// A missing or empty selFilters value re-shows the filter page without a list.
    		if(JSONString == null || "".equals(JSONString))
    		{
    			request.setAttribute("selFilter", null);
    			request.setAttribute("displayList", "false");
    			return mapping.findForward("showFilter");
    		}
    		else
    		{
    			// The parameter is URL-encoded JSON. A malformed string makes the JSONObject
    			// constructor throw, and that exception leaves execute.
    			String tempJSONString = URLDecoder.decode(JSONString, "UTF-8");
    			JSONObject filterObject = new JSONObject(tempJSONString);
    			logger.log(Level.INFO,"Submitted filter : {0}",filterObject);
    			// Only filters accepted by checkFilterOptions are stored as selFilter. A rejected
    			// filter re-shows the page with displayList "false".
    			if(mergeUtil.checkFilterOptions(filterObject))
    			{
    				request.setAttribute("selFilter", filterObject);
    				request.setAttribute("displayList", "true");
    			}
    			else
    			{
    				request.setAttribute("selFilter", null);
    				request.setAttribute("displayList", "false");
    			}
    			return mapping.findForward("showFilter");
    		}
    	}
    	else if("fetchUserMergeListView".equals(action))
    	{
    		response.setContentType("application/json");
    		response.setCharacterEncoding("UTF-8");
    		PrintWriter out = response.getWriter();
    		JSONObject resultJSON = new JSONObject();
    		// Only the "requesterList" origin is handled; any other "from" value gets a failure
    		// message.
    		if("requesterList".equals(fromParam))
    		{
    			String JSONString = request.getParameter("selValues");
    			if(!mergeUtil.canAllowMerge())
    			{
    				resultJSON.put("result", MERGE_FAILURE);
    				resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.error.previousmerge"));
    				resultJSON.put("msgtype", "warning");
    			}
    			else if(JSONString != null && !"".equals(JSONString))
    			{
    				String tempJSONString = URLDecoder.decode(JSONString, "UTF-8");
    				try
    				{
    					JSONObject fetchObject = new JSONObject(tempJSONString);
    					logger.log(Level.FINE, "CI list object to fetch user details : {0}", fetchObject);
    					// A missing "sduserid" key or a non-array value throws here and ends in
    					// the failure JSON from the catch below.
    					JSONArray selSDUserID = (JSONArray) fetchObject.get("sduserid");
    					// With fewer than two ids, the client gets "Error while parsing input
    					// JSON, Minimum 2 users required to generate list view".
    					if(selSDUserID.length() < 2)
     					{
     						throw new Exception("Minimum 2 users required to generate list view");
     					}
    					ArrayList<Long> sduserid = new ArrayList<Long>();
    					for(int i=0;i<selSDUserID.length();i++)
    					{
    						// Each element must be a JSON number; longValue drops any fraction, so
    						// 7.0 becomes 7.
    						sduserid.add(((Number) selSDUserID.get(i)).longValue());
    					}
    					try
    					{
    						MDHSettings.getInstance().getPurePortalUsersList(sduserid);
    						//Removed org admins from pure user list
    						sduserid.removeAll(MDHSettings.getInstance().getAllOrganizationAdmins());

    						// Example: three ids are selected and one is an org admin. The list
    						// keeps two users, so the view is built, and because 2 differs from 3
    						// the purerequestercount1 info is added. If no user remains, the
    						// result is still success, with only the purerequestercount0 info and
    						// no list view object.
    						if(sduserid.size() >= 1)
    						{
    							JSONObject userMergeListViewObject = mergeUtil.getUserMergeListViewObjectForRequesterListView(sduserid.toArray(new Long[0]));
        						// A null list view object is treated as an error and reported
        						// through the outer catch.
        						if(userMergeListViewObject == null)
        						{
        							throw new Exception("Error! No Requesters found.");
        						}
        						userMergeListViewObject = mergeUtil.populateHeadersAndKeys(userMergeListViewObject,request);
        						resultJSON.put("result", MERGE_SUCCESS);
        						resultJSON.put("listViewObject", userMergeListViewObject);
        						resultJSON.put("msg", "show");
        						if(sduserid.size() != selSDUserID.length())
        						{
        							resultJSON.put("info", bnd.getString("sdp.admin.usermerge.purerequestercount1"));
        						}
    						}
    						else
    						{
    							resultJSON.put("result", MERGE_SUCCESS);
    							resultJSON.put("info", bnd.getString("sdp.admin.usermerge.purerequestercount0"));
    						}
    					}
    					catch(Exception e)
    					{
    						throw e;
    					}
    				}
    				catch(Exception e)
    				{
    					// Every failure in this branch, util errors included, is reported with the
    					// "Error while parsing input JSON" prefix.
    					logger.log(Level.SEVERE, "Error while parsing JSON for userMergeListViewForRequesterList {0}", e.getMessage());
    					resultJSON.put("result", MERGE_FAILURE);
    					resultJSON.put("msg", "Error while parsing input JSON, "+e.getMessage());
    				}	
    			}
    			else
    			{
    				// Reached when selValues is missing or empty.
    				resultJSON.put("result", MERGE_FAILURE);
    				resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.error.paramerror"));
    			}
    		}
    		else
    		{
    			resultJSON.put("result", MERGE_FAILURE);
    			resultJSON.put("msg", "Action call does not correspond to required module.");
    		}
    		out.write(resultJSON.toString());
    		out.close();
    	}
    	else if("submitUserData".equals(action))
    	{
    		// The lock covers both the canAllowMerge check and the persist. Two submissions on
    		// this instance therefore cannot both pass the check before either one is stored.
    		synchronized(synchronizeLockObj)
    		{
    			response.setContentType("application/json");
        		response.setCharacterEncoding("UTF-8");
        		PrintWriter out = response.getWriter();
        		JSONObject resultJSON = new JSONObject();
        		String userDataParam = request.getParameter("userData");
        		// The value is decoded only when the parameter is present, so a missing parameter
        		// stays null and hits the valueerror branch.
        		String userDataString = userDataParam != null ? URLDecoder.decode(userDataParam, "UTF-8") : null;
        		if(userDataString == null || "".equals(userDataString))
        		{
        			resultJSON.put("result", MERGE_FAILURE);
        			resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.error.valueerror"));
        		}
        		else
        		{
        			if(!mergeUtil.canAllowMerge())
        			{
        				resultJSON.put("result", MERGE_FAILURE);
        				resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.error.previousmerge"));
        				resultJSON.put("msgtype", "warning");
        			}
        			else
        			{
        				// isError starts true, so an exception before the persist returns, such as
        				// bad JSON, still produces the schedulefailure message.
        				boolean isError = true;
        				try
            			{
            				JSONObject userDataObject = new JSONObject(userDataString);
            				// sanitizeAndPersistUserData returns true on success; the "from"
            				// parameter is passed through unchanged.
            				isError = !mergeUtil.sanitizeAndPersistUserData(userDataObject, fromParam);
            				if(!isError)
            				{
            					resultJSON.put("result", MERGE_SUCCESS);
            					// This text fills the placeholder of the schedulesuccess message.
            					// It switches to SDOrgAdmin(s) when the MDH setup is active.
            					String notifyTo = "SDAdmin(s)";
            					if(MDHSettings.getInstance().isMDHSetup())
            					{
            						notifyTo = "SDOrgAdmin(s)";
            					}
            					resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.schedulesuccess", new Object[]{notifyTo}));
            				}
            			}
            			catch(Exception e)
            			{
            				logger.log(Level.SEVERE, "Exception while processing data submission and schedule initiation : {0}", e.getMessage());
            			}
            			if(isError)
            			{
            				resultJSON.put("result", MERGE_FAILURE);
                			resultJSON.put("msg", bnd.getString("sdp.admin.usermerge.schedulefailure"));
            			}
        			}
        		}
        		out.write(resultJSON.toString());
        		out.close();
    		}	
    	}
        // Every branch that does not forward ends here. An unknown or missing action therefore
        // returns an empty response.
        return null;
    }
    /**
     * Runs the merge stored in the latest merge-details row, but only when continueLastMerge
     * agrees. UserMergeTask calls this method; every exception is logged here and not rethrown.
     */
    public void userMerge()
    {
    	try
    	{
    		if(mergeUtil.continueLastMerge())
    		{
    			Row r = mergeUtil.getLastRowUserMergeDetails();
    			logger.log(Level.INFO,"Row details for User merge : {0}",r);
    			// MERGEDATA holds the submitted merge data as a JSON string. A STATUS of "Partial"
    			// is passed on to both CSV writers.
    			Long mergeId = (Long) r.get("MERGEID");
    			String mergeStatus = (String) r.get("STATUS");
    			Long initiator = (Long)r.get("INITIATOR");
    			boolean isMergePartial = "Partial".equals(mergeStatus);
    			JSONObject mergeData = new JSONObject((String) r.get("MERGEDATA"));
    			JSONArray selValues = mergeUtil.getSelectedValuesIfExists(mergeData);
    			logger.log(Level.FINE, "User Ids for merge : {0}", selValues);
    			// If the merge data has no selected values, the row is only marked Completed. No
    			// merge runs and no system log entry is made.
    			if(selValues != null)
    			{
    				CSVWriteUtil csvWriteSuccess = mergeUtil.getCSVUtilObject(mergeId, MERGE_SUCCESS, isMergePartial);
    				CSVWriteUtil csvWriteFailure = mergeUtil.getCSVUtilObject(mergeId, MERGE_FAILURE, isMergePartial);
    				// mergeUsers writes per-user outcomes into the two CSV writers and returns the
    				// result map used for the system log.
    				HashMap mergeResultMap = mergeUtil.mergeUsers(mergeId, mergeData, csvWriteSuccess, csvWriteFailure);
    				// The row is read again instead of reusing r, so populateSystemLog sees the
    				// details as they stand after mergeUsers.
    				Long errorLogId = mergeUtil.populateSystemLog(mergeResultMap, mergeUtil.getLastRowUserMergeDetails());
    				// The merge is marked Completed before the attachments are added. A failure in
    				// the attachment step below is caught on its own and does not affect that
    				// status.
    				mergeUtil.updateUserMergeDetails(mergeId, "Completed", errorLogId);
    				// Adding Entry to System Log
    				HashMap attachmentMap = new HashMap();
    				HashMap csvMap = csvWriteSuccess.getFileMap();
    				// The success and failure file maps are combined into one attachment map; on a
    				// key clash, the failure entry wins.
    				csvMap.putAll(csvWriteFailure.getFileMap());
    				attachmentMap.put("attDetails", csvMap);
    				try
    				{
    					ErrorLogUtil.getInstance().addErrorLogEntry(errorLogId, attachmentMap);
    				}
    				catch(Exception e)
    				{
    					logger.log(Level.SEVERE, "Exception while trying to add entry to System Log : {0}", e.getMessage());
    					e.printStackTrace();
    				}
    				logger.log(Level.INFO, "Going to mark merge as completed with mergeResultMap value : {0}",mergeResultMap);
    				// Notifies the initiator against the new error log id. The Long initiator is
    				// narrowed to an int here.
    				ADUtil.getInstance().updateUserOpNotify(errorLogId, null, "user-merge", initiator.intValue());
    			}
    			else
    			{
    				mergeUtil.updateUserMergeDetails(mergeId, "Completed");
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// An exception before the updateUserMergeDetails call leaves the row without the
    		// Completed status; it is only logged.
    		logger.log(Level.SEVERE, "Exception in userMerge : {0}", e.getMessage());
    		logger.log(Level.SEVERE, "", e.fillInStackTrace());
    	}
    }
}
