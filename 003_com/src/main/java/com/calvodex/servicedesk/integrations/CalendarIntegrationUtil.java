/*
 * Links the service desk to a remote calendar service. msCalendar routes incoming requests:
 * subscription validation, admin subscription and sync commands, the authorization-code login, and
 * change notifications, which are queued as readEvents jobs. readEvents turns all-day
 * out-of-office events into technician leaves and timed events into reminders. addChangeEvent,
 * addReleaseEvent, addOutlookReminder and calendarInegration push local records out as remote
 * events. All paths share the msCalendar configuration, tokens stored on its actions' request
 * configs, and field-data mappings that pair remote ids with local ids. getInstance must run
 * first, because it sets the static logger.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single handler for the msCalendar integration. Settings, tokens and mappings are read through
 * IntegrationUtil on each call, never held in fields. The instance is the monitor for the
 * synchronized blocks in readEvents and subscriptionAction.
 */
public class CalendarIntegrationUtil implements AppIntegrationHandler
{
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static CalendarIntegrationUtil ciUtil;
	/**
	 * Assigned on every getInstance call rather than when the class loads, so methods that log
	 * expect getInstance to have run at least once.
	 */
	private static Logger logger;

	/**
	 * Returns the shared instance, creating it on first use, and sets the static logger again on
	 * each call.
	 */
	public static CalendarIntegrationUtil getInstance() throws Exception{
		if(ciUtil == null){
			ciUtil = new CalendarIntegrationUtil();
		}
		
		logger = Logger.getLogger(CalendarIntegrationUtil.class.getName());
		
		return ciUtil;
	}
	
	/**
	 * Entry point from the integration framework. An empty body becomes "{}" so that msCalendar
	 * can always call has() on a JSON object. The type argument is not used.
	 */
	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
		return msCalendar(request, new JSONObject( (body.isEmpty()) ? "{}" : body));
	}
	
	/**
	 * Dispatches one request by testing parameters in a fixed order, and the first match wins:
	 * validationToken, then createSubscription or deleteSubscription (only for users with the
	 * SDAdmin role), code, syncLeaves, syncGroups, and finally a body carrying value. Most
	 * branches put their text under content. The code-success and notification branches return
	 * their own objects early.
	 */
	public JSONObject msCalendar(HttpServletRequest request, JSONObject body) throws Exception{
		
		JSONObject result = new JSONObject();
		String data = "";
		// Canned success envelope, used as content by the two subscription commands. It is built
		// on every call, whether or not those branches run.
		JSONObject responseObject = new JSONObject("{\"response_status\":{\"messages\":[{\"status_code\":\"200\",\"type\":\"success\",\"message\":\"success\"}],\"status\":\"success\"}}");
		// Subscription validation handshake: the token is echoed back unchanged as the content.
		if(request.getParameter("validationToken") != null){

			data = request.getParameter("validationToken");

		}
		else if(request.getParameter("createSubscription") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			// Stored subscriptions are removed first. subscriptionAction("create") skips any user
			// who still has a stored subscription id, so without the delete, users who are already
			// mapped would not be subscribed again.
			subscriptionAction("delete");
			subscriptionAction("create");
			data = responseObject.toString();
		}
		else if(request.getParameter("deleteSubscription") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			subscriptionAction("delete");
			data = responseObject.toString();
		}
		else if(request.getParameter("code") != null){
			// Authorization-code redirect: the code is exchanged for tokens. Success is reported
			// only as accessTokenGenerated true. A failure returns the provider's
			// error_description as content, or an empty content when none was given.
			result = getAccessToken(request.getParameter("code"));
			if(result.has("access_token")) {
				return new JSONObject().put("accessTokenGenerated", true);
			}
			if(result.has("error_description")){
				data = result.getString("error_description");
			}
		}
		else if("true".equals(request.getParameter("syncLeaves"))) {
			result = syncLeaves();
			data = result.toString();
		}
		else if("true".equals(request.getParameter("syncGroups"))) {
			result = syncGroups(request.getParameter("eventType"));
			data = result.toString();
		}
		else if(body.has("value")){
			JSONObject jobInputJson = new JSONObject();
			jobInputJson.put("moduleId", body.getJSONArray("value").getJSONObject(0));
			jobInputJson.put("EXECUTORTYPE", "external_integration");
			jobInputJson.put("service","mscalendar");
			jobInputJson.put("action", "readEvents");
			jobInputJson.put("module", "events");
			JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
			return new JSONObject().put("status", 202).put("content", "Accepted");
		}

		// Shared exit for every branch that did not return early. When no branch matched, content
		// is the empty string.
		result.put("content", data);

		return result;

	}
	
	/**
	 * Reloads the remote calendar groups and returns them as id/name pairs. For change and release
	 * syncing that is enabled or being enabled, a group mapping whose name no longer exists is
	 * pointed at the first group returned. Returns null when no msCalendar configuration exists.
	 * Errors are logged and rethrown.
	 */
	private JSONObject syncGroups(String eventType) throws Exception {
		JSONObject result = null;
		try {
			JSONObject serviceConfig = getServiceConfigObject();
			if(serviceConfig != null) {
				
				// Get current group mappings
				String currentGroupMapping = null;
				// Mappings are compared by name, not by id, so a renamed group counts as missing
				// and gets replaced by the default.
				if(serviceConfig.has("groupMapping") && serviceConfig.optJSONObject("groupMapping") != null) {
					currentGroupMapping = serviceConfig.optJSONObject("groupMapping").optString("name");
				}
				
				String currentGroupMappingRelease = null;
				if(serviceConfig.has("groupMappingRelease") && serviceConfig.optJSONObject("groupMappingRelease") != null) {
					currentGroupMappingRelease = serviceConfig.optJSONObject("groupMappingRelease").optString("name");
				}
				
				IntegrationUtil integUtil = IntegrationUtil.getInstance();
				Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
				integUtil.getActionID("getCalendarGroups", serviceID);
				
				String response = integUtil.executeIntegrationServiceAction("getCalendarGroups", serviceID, null);
				JSONObject responseObject = new JSONObject(response);
				// Any error in the reply triggers one delegated-token refresh through
				// getAccessToken(null) and a single retry. A second error is not retried; it
				// simply yields an empty groups list, because the reply then has no value array.
				if(responseObject.has("error")){
					getAccessToken(null);
					response = integUtil.executeIntegrationServiceAction("getCalendarGroups", serviceID, null);
					responseObject = new JSONObject(response);
				}
				
				JSONArray groupsArray = new JSONArray();
				// Only id and displayName are kept, with displayName stored under name. The
				// mapping checks below match against that name.
				if (responseObject.has("value")) {
					JSONArray groups = responseObject.getJSONArray("value");
					int groupsCount = groups.length();
					
					for(int i=0; i<groupsCount; i++) {
						JSONObject group = groups.getJSONObject(i);
						JSONObject groupObj = new JSONObject();
						groupObj.put("id", group.getString("id"));
						groupObj.put("name", group.getString("displayName"));
						groupsArray.put(groupObj);
					}
				}
				
				result = new JSONObject();
				result.put("groups", groupsArray);
				

				boolean configChanged = false;

				// eventType names the feature the caller is switching on. Any other value,
				// including null, only revalidates features that are already enabled.
				boolean enableChangeRequested = "enableChangeEvents".equals(eventType);
				boolean enableReleaseRequested = "enableReleaseEvents".equals(eventType);

				boolean changeEventsEnabled = serviceConfig.optBoolean("enableChangeEvents", false);
				boolean releaseEventsEnabled = serviceConfig.optBoolean("enableReleaseEvents", false);

				// Handle change event configuration
				if(enableChangeRequested || changeEventsEnabled) {
					boolean isValidMapping = false;
					
					// Check if current group mapping is still valid
					if(currentGroupMapping != null && !currentGroupMapping.isEmpty()) {
						int groupsArraySize = groupsArray.length();
						for(int i = 0; i < groupsArraySize; i++) {
							JSONObject group = groupsArray.getJSONObject(i);
							if(group.getString("name").equals(currentGroupMapping)) {
								isValidMapping = true;
								break;
							}
						}
					}
					
					// If mapping is invalid and we have groups, set default
					if(!isValidMapping && groupsArray.length() > 0) {
						// Example: the stored mapping names "Ops" but the groups are "Infra" and
						// "Apps"; the mapping becomes Infra with its id. With no groups at all
						// nothing changes. The enable flag is written only together with a new
						// mapping, so a request whose current mapping is still valid leaves the
						// configuration untouched.
						JSONObject defaultGroup = groupsArray.getJSONObject(0);
						JSONObject groupMapping = new JSONObject();
						groupMapping.put("name", defaultGroup.getString("name"));
						groupMapping.put("id", defaultGroup.getString("id"));
						serviceConfig.put("groupMapping", groupMapping);

						if(enableChangeRequested) {
							serviceConfig.put("enableChangeEvents", true);
						}

						configChanged = true;
					}
				}

				// Handle release event configuration
				if(enableReleaseRequested || releaseEventsEnabled) {
					boolean isValidMappingRelease = false;
					
					// Check if current group mapping release is still valid
					if(currentGroupMappingRelease != null && !currentGroupMappingRelease.isEmpty()) {
						int groupsArraySize = groupsArray.length();
						for(int i = 0; i < groupsArraySize; i++) {
							JSONObject group = groupsArray.getJSONObject(i);
							if(group.getString("name").equals(currentGroupMappingRelease)) {
								isValidMappingRelease = true;
								break;
							}
						}
					}
					
					// If mapping is invalid and we have groups, set default
					if(!isValidMappingRelease && groupsArray.length() > 0) {
						JSONObject defaultGroup = groupsArray.getJSONObject(0);
						JSONObject groupMappingRelease = new JSONObject();
						groupMappingRelease.put("name", defaultGroup.getString("name"));
						groupMappingRelease.put("id", defaultGroup.getString("id"));
						serviceConfig.put("groupMappingRelease", groupMappingRelease);

						if(enableReleaseRequested) {
							serviceConfig.put("enableReleaseEvents", true);
						}

						configChanged = true;
					}
				}

				// Update service configuration if changed
				if(configChanged) {
					// serviceConfig is the object fetched at the start and edited in place, so
					// this save also persists every other key it holds.
					IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(serviceConfig, "msCalendar");
				}
				
				// The effective mappings are echoed back so the caller can show the current
				// selection next to the group list.
				if(serviceConfig.has("groupMapping")) {
					result.put("groupMapping", serviceConfig.optJSONObject("groupMapping"));
				}
				
				if(serviceConfig.has("groupMappingRelease")) {
					result.put("groupMappingRelease", serviceConfig.optJSONObject("groupMappingRelease"));
				}
			}
			
			return result;
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Error syncing calendar groups: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Lists the active leave types. When a configuration exists, it also makes sure leaveMapping
	 * names one of them, falling back to the first type if it does not. updateLeave later matches
	 * the stored name when it turns a calendar event into a leave. Errors are logged and rethrown.
	 */
	private JSONObject syncLeaves() throws Exception {
		try {
			JSONObject serviceConfig = getServiceConfigObject();
			JSONObject result = new JSONObject();
			
			// Get the currently active leave types
			JSONArray leaveTypesArray = new JSONArray();
			// Only types that appear both in the full list and in the cached active id list are
			// offered; see getActiveLeaveTypes.
			Hashtable<Long, String> leaveTypes = getActiveLeaveTypes();
			Iterator<Map.Entry<Long, String>> iterator = leaveTypes.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Long, String> entry = iterator.next();
				JSONObject leaveType = new JSONObject();
				leaveType.put("id", entry.getKey().toString());
				leaveType.put("name", entry.getValue());
				leaveTypesArray.put(leaveType);
			}
			result.put("leaveTypes", leaveTypesArray);
			
			// Check current mapping and update if needed
			if(serviceConfig != null) {
				String currentLeaveMapping = serviceConfig.optString("leaveMapping");
				boolean isValidMapping = false;
				
				// Check if current mapping is still valid
				if(currentLeaveMapping != null && !currentLeaveMapping.isEmpty()) {
					// optString returns an empty string for a missing key, so an absent mapping
					// skips this loop and takes the default branch below.
					Iterator<Map.Entry<Long, String>> iter = leaveTypes.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<Long, String> entry = iter.next();
						if(entry.getValue().equals(currentLeaveMapping)) {
							isValidMapping = true;
							break;
						}
					}
				}
				
				// If current mapping is invalid or empty, set the first available leave type as default
				if(!isValidMapping && !leaveTypes.isEmpty()) {
					// Hashtable iteration order does not follow insertion or id order, so the
					// default is whichever name the table yields first. With no active types the
					// stored mapping is left as it is.
					String newLeaveMapping = leaveTypes.values().iterator().next();
					serviceConfig.put("leaveMapping", newLeaveMapping);
					// Update the service configuration
					IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(serviceConfig, "msCalendar");
					logger.log(Level.INFO, "Updated leave mapping from '" + currentLeaveMapping + "' to '" + newLeaveMapping + "'");
				}
				
				if(serviceConfig.has("leaveMapping")) {
					result.put("leaveMapping", serviceConfig.optString("leaveMapping"));
				}
			}
			
			return result;
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Error syncing leave types: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Mirrors a change request onto the mapped group calendar. ADD posts a new event and records
	 * its id, UPDATE patches the recorded event, and DELETE removes the event and its mapping.
	 * Nothing happens unless the integration is enabled, enableChangeEvents is true and a
	 * groupMapping exists. All failures are logged and swallowed, so callers never see an
	 * exception.
	 */
	public void addChangeEvent(JSONObject changeObj, String eventType) {
		try {
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			
			if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
				return;
			}
			
			// Check if change sync is enabled and group mapping is configured
			JSONObject serviceConfig = getServiceConfigObject();
			if (serviceConfig == null) {
				return;
			}
			
			// Check if we should use group calendar
			boolean useGroupCalendar = serviceConfig.optBoolean("enableChangeEvents", false) &&
			                            serviceConfig.has("groupMapping");
			String groupId = null;
			
			if (!useGroupCalendar) {
				// Group mapping is required for change sync
				return;
			}
			
			// Get the group ID from the configured group mapping
			groupId = serviceConfig.optJSONObject("groupMapping").optString("id");
			
			if (groupId == null) {
				logger.log(Level.WARNING, "Group mapping found but no matching group ID");
				return;
			}
			
			// Validate required data for scheduling
			if("ADD".equals(eventType) || "UPDATE".equals(eventType)) {
				// Check if change owner exists
				if (changeObj == null || changeObj.optJSONObject("change_owner") == null) {
					// A change without an owner is skipped, because the owner's id chooses the
					// event time zone. The next check likewise requires both scheduled times, as
					// epoch milliseconds under value, so no event is sent with missing times.
					logger.log(Level.WARNING, "Change owner details not found");
					return;
				}
				
				// Check if scheduled times exist
				if (!changeObj.has("scheduled_start_time") || !changeObj.has("scheduled_end_time") || 
					changeObj.getJSONObject("scheduled_start_time") == null || changeObj.getJSONObject("scheduled_end_time") == null ||
					!changeObj.getJSONObject("scheduled_start_time").has("value") || !changeObj.getJSONObject("scheduled_end_time").has("value")) {
					logger.log(Level.WARNING, "Scheduled start or end time not found");
					return;
				}
			}
			
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			Long actionID = integUtil.getActionID("crudEvents", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject req_config = actionDetails.getJSONObject("request_configs");
			String eventId = null;
			Long fieldsDataId = null;
			
			// Check existing event mapping
			JSONObject data = integUtil.getReverseFieldData();
			// The reverse field data is indexed by the local record id. The first entry's moduleId
			// is the remote event id saved by an earlier ADD, and fieldsDataID is the stored
			// mapping row used when deleting.
			if (data != null && data.has("msCalendar")) {
				JSONObject calendarData = data.getJSONObject("msCalendar");
				if (calendarData.has("Change")) {
					JSONObject changeData = calendarData.getJSONObject("Change");
					
					if (changeData.has(changeObj.getString("id"))) {
						JSONArray eventArray = changeData.getJSONArray(changeObj.getString("id"));
						if (eventArray.length() > 0) {
							eventId = eventArray.getJSONObject(0).getString("moduleId");
							fieldsDataId = eventArray.getJSONObject(0).getLong("fieldsDataID");
						}
					}
				}
			}
			
			// Skip updates until the base event has been created
			if ("UPDATE".equals(eventType) && eventId == null) {
				logger.log(Level.INFO, "Skipping calendar update for change {0} as base event is not yet available",
					changeObj.optString("id"));
				return;
			}
			
			// Replace user placeholder with group endpoint
			String url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "users/${user}/calendar", "groups/" + groupId + "/calendar");
			
			// The url built just above swaps the configured users/${user}/calendar segment for the
			// mapped group's path, so events land on the shared group calendar. A configured URL
			// without that exact segment is used unchanged.
			switch (eventType) {
				case "ADD":
				case "UPDATE": {
					JSONObject changeOwner = changeObj.getJSONObject("change_owner");
					Long userId = changeOwner.getLong("id");
					
					// Build event payload
					JSONObject req_payload = new JSONObject();
					req_payload.put("subject", changeObj.optString("title", "Change Request"));
					req_payload.put("isAllDay", false);
					req_payload.put("showAs", "busy");
					
					// Format start and end times
					String timeZoneId = getUserTimeZoneOrDefault(userId);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
					
					JSONObject startObj = new JSONObject();
					startObj.put("dateTime", dateFormat.format(new Date(changeObj.getJSONObject("scheduled_start_time").getLong("value"))));
					startObj.put("timeZone", timeZoneId);
					req_payload.put("start", startObj);
					
					JSONObject endObj = new JSONObject();
					endObj.put("dateTime", dateFormat.format(new Date(changeObj.getJSONObject("scheduled_end_time").getLong("value"))));
					endObj.put("timeZone", timeZoneId);
					req_payload.put("end", endObj);
					
					req_payload.put("allowNewTimeProposals", false);
					req_payload.put("isOrganizer", true);
					req_payload.put("responseRequested", false);

					// Set categories based on approval status
					JSONArray categories = new JSONArray();
					// Colour follows the lower-cased approval status name. A name containing
					// approved gives Green, and rejected or denied gives Red. Anything else gives
					// Yellow: for example, Pending Approval becomes pending approval, which does
					// not contain approved. With no approval_status the categories array is sent
					// empty.
					if (changeObj.has("approval_status") && changeObj.getJSONObject("approval_status") != null) {
						String status = changeObj.getJSONObject("approval_status").optString("name", "").toLowerCase();
						if (status.contains("Pending Approval")) {
							categories.put("Yellow category");
						} else if (status.contains("approved")) {
							categories.put("Green category");
						} else if (status.contains("rejected") || status.contains("denied")) {
							categories.put("Red category");
						} else {
							// Default for other statuses
							categories.put("Yellow category");
						}
					}
					req_payload.put("categories", categories);

					// Build event description
					StringBuilder description = new StringBuilder();
					
					// Use I18N for labels
					// Stage
					if (changeObj.has("stage") && changeObj.optJSONObject("stage") != null) {
						// The description is plain text with one localized "label: value" line per
						// field. Optional fields are left out when absent, while services and
						// implementer always get a line, with N/A as the fallback.
						description.append(SDPAPIUtil.getI18NString("sdp.admin.change.changestage") + ": ")
								  .append(changeObj.getJSONObject("stage").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Change Owner
					if (changeObj.has("change_owner") && changeObj.optJSONObject("change_owner") != null) {
						description.append(SDPAPIUtil.getI18NString("sdp.change.rfc.changeowner") + ": ")
								  .append(changeObj.getJSONObject("change_owner").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Change Requester
					if (changeObj.has("change_requester") && changeObj.optJSONObject("change_requester") != null) {
						description.append(SDPAPIUtil.getI18NString("sdp.change.rfc.changerequester") + ": ")
								  .append(changeObj.getJSONObject("change_requester").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Status
					if (changeObj.has("status") && changeObj.optJSONObject("status") != null) {
						description.append(SDPAPIUtil.getI18NString("sdp.admin.change.trigger.criteria.status") + ": ")
								  .append(changeObj.getJSONObject("status").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Technician Group
					if (changeObj.has("group") && changeObj.optJSONObject("group") != null) {
						description.append(SDPAPIUtil.getI18NString("common.group1") + ": ")
								  .append(changeObj.getJSONObject("group").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Services - always show, even if empty
					JSONArray servicesArray = changeObj.optJSONArray("services");
					// Example: services A and B produce "label: A, B". The separator is skipped
					// after the last entry, and an absent or empty array gives "label: N/A".
					int servicesCount = servicesArray != null ? servicesArray.length() : 0;
					if (servicesCount > 0) {
						description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": ");
						for(int i=0; i<servicesCount; i++) {
							JSONObject service = servicesArray.getJSONObject(i);
							description.append(service.optString("name", "N/A"));
							if (i < servicesCount-1) description.append(", ");
						}
						description.append("\n");
					} else {
						description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": N/A\n");
					}
					
					// Category
					if (changeObj.has("category") && changeObj.optJSONObject("category") != null) {
						description.append(SDPAPIUtil.getI18NString("sdp.inventory.listview.action.changecat") + ": ")
								  .append(changeObj.optJSONObject("category").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Approval Status
					if (changeObj.has("approval_status") && changeObj.optJSONObject("approval_status") != null) {
						description.append(SDPAPIUtil.getI18NString("sdp.approve.apprstatus") + ": ")
								  .append(changeObj.optJSONObject("approval_status").optString("name", "N/A"))
								  .append("\n");
					}
					
					// Implementer - always show, even if empty
					JSONArray rolesArray = changeObj.optJSONArray("roles");
					// The implementer is the user of the first roles entry whose role name is
					// exactly Implementer and that carries a user object. Entries without a user
					// are passed over, and N/A stays when none qualifies.
					int rolesCount = rolesArray != null ? rolesArray.length() : 0;
					String implementerName = "N/A";
					if (rolesCount > 0) {
						for(int i=0; i<rolesCount; i++) {
							JSONObject roleObject = rolesArray.getJSONObject(i).optJSONObject("role");
							if(roleObject != null && "Implementer".equals(roleObject.optString("name"))) {
								JSONObject userObject = rolesArray.getJSONObject(i).optJSONObject("user");
								if(userObject != null) {
									implementerName = userObject.optString("name", "N/A");
									break;
								}
							}
						}
					}
					description.append(SDPAPIUtil.getI18NString("mscalendar.implementer") + ": ")
							 .append(implementerName)
							 .append("\n");

					JSONObject body = new JSONObject();
					body.put("contentType", "text");
					body.put("content", description.toString());
					req_payload.put("body", body);
					
					JSONObject payload = new JSONObject();
					payload.put("content", req_payload);
					
					// UPDATE with a recorded event becomes a PATCH on url/eventId. Everything
					// else, in practice ADD, is a POST to the group calendar URL.
					if (eventType.equals("UPDATE") && eventId != null) {
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
					} else {
						payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
					}
					
					String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					JSONObject responseObject = new JSONObject(response);
					
					// Any error gets one delegated-token refresh and one retry of the same
					// payload. The retry's reply is not checked for errors again.
					if (responseObject.has("error")) {
						getAccessToken(null);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						responseObject = new JSONObject(response);
					}
					
					// Save event mapping for new events
					if (responseObject.has("id") && eventType.equals("ADD")) {
						// The mapping is stored only for ADD, and only when the service returned
						// an event id. It is keyed by the remote event id, and its value holds the
						// change id and owner id, which lets the reverse lookup above find the
						// event from the change id later.
						JSONObject serviceValue = new JSONObject();
						serviceValue.put("id", changeObj.getString("id"));
						serviceValue.put("userId", userId);
						integUtil.saveFieldsData(serviceID, "Change", responseObject.getString("id"), serviceValue.toString());
					}
					break;
				}
					
				// DELETE needs a recorded event, since otherwise there is nothing remote to
				// remove. The retry here happens only for InvalidAuthenticationToken, and the
				// mapping row is deleted whatever the remote result was.
				case "DELETE":
					if (eventId != null) {
						url = url + "/" + eventId;
						JSONObject payload = new JSONObject();
						payload.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
						
						String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						
						// A delete may come back with no body, so the reply is parsed only when
						// text came back.
						if (response != null && !response.isEmpty()) {
							JSONObject responseObject = new JSONObject(response);
							if (responseObject.has("error") && 
							    responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {
								getAccessToken(null);
								integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							}
						}
						
						// Delete event mapping
						if (fieldsDataId != null) {
							integUtil.deleteFieldsData(fieldsDataId);
						}
					}
					break;
			}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in addChangeEvent: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Release counterpart of addChangeEvent. It is gated by enableReleaseEvents and
	 * groupMappingRelease, and its mappings are kept under Release in the field data. The release
	 * engineer's id chooses the time zone. The description has no requester, group, approval or
	 * implementer lines, no categories are set, and failures are logged and swallowed.
	 */
	public void addReleaseEvent(JSONObject releaseObj, String eventType) {
		try {
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			
			if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
				return;
			}
			
			// Check if Release sync is enabled and group mapping is configured
			JSONObject serviceConfig = getServiceConfigObject();
			if (serviceConfig == null) {
				return;
			}
			
			// Check if we should use group calendar
			boolean useGroupCalendar = serviceConfig.optBoolean("enableReleaseEvents", false) &&
			                            serviceConfig.has("groupMappingRelease");

			if (!useGroupCalendar) {
				return;
			}

			String groupId = serviceConfig.optJSONObject("groupMappingRelease").optString("id");
			
			if (groupId == null) {
				logger.log(Level.WARNING, "Group mapping found but no matching group ID");
				return;
			}
			
			// Validate required data for scheduling
			if("ADD".equals(eventType) || "UPDATE".equals(eventType)) {
				// Check if scheduled times exist
				if (!releaseObj.has("scheduled_start_time") || !releaseObj.has("scheduled_end_time") || 
					releaseObj.getJSONObject("scheduled_start_time") == null || releaseObj.getJSONObject("scheduled_end_time") == null ||
					!releaseObj.getJSONObject("scheduled_start_time").has("value") || !releaseObj.getJSONObject("scheduled_end_time").has("value")) {
					logger.log(Level.WARNING, "Scheduled start or end time not found");
					return;
				}
			}
			
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			Long actionID = integUtil.getActionID("crudEvents", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject req_config = actionDetails.getJSONObject("request_configs");
			String eventId = null;
			Long fieldsDataId = null;
			
			// Check existing event mapping
			JSONObject data = integUtil.getReverseFieldData();
			if (data != null && data.has("msCalendar")) {
				JSONObject calendarData = data.getJSONObject("msCalendar");
				if (calendarData.has("Release")) {
					JSONObject releaseData = calendarData.getJSONObject("Release");
					
					if (releaseData.has(releaseObj.getString("id"))) {
						JSONArray eventArray = releaseData.getJSONArray(releaseObj.getString("id"));
						if (eventArray.length() > 0) {
							eventId = eventArray.getJSONObject(0).getString("moduleId");
							fieldsDataId = eventArray.getJSONObject(0).getLong("fieldsDataID");
						}
					}
				}
			}
			
			// Replace user placeholder with group endpoint
			String url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "users/${user}/calendar", "groups/" + groupId + "/calendar");
			
			// Unlike addChangeEvent there is no early exit for an UPDATE with no recorded event,
			// so such an update is sent as a POST to the group calendar.
			switch (eventType) {
				case "ADD":
				case "UPDATE": {
					// The release engineer is checked only here, after the time checks and the
					// mapping lookup. A missing engineer ends the switch through break, and
					// nothing is sent.
					if (releaseObj == null || releaseObj.optJSONObject("release_engineer") == null) {
						logger.log(Level.WARNING, "Release engineer details not found");
						break;
					}
					
					JSONObject releaseEngineer = releaseObj.optJSONObject("release_engineer");
					Long userId = releaseEngineer.getLong("id");
					
					// Build event payload
					JSONObject req_payload = new JSONObject();
					req_payload.put("subject", releaseObj.optString("title", "Release Event"));
					req_payload.put("isAllDay", false);
					req_payload.put("showAs", "busy");
					
					String timeZoneId = getUserTimeZoneOrDefault(userId);

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
					
					JSONObject startObj = new JSONObject();
					startObj.put("dateTime", dateFormat.format(new Date(releaseObj.getJSONObject("scheduled_start_time").getLong("value"))));
					startObj.put("timeZone", timeZoneId);
					req_payload.put("start", startObj);
					
					JSONObject endObj = new JSONObject();
					endObj.put("dateTime", dateFormat.format(new Date(releaseObj.getJSONObject("scheduled_end_time").getLong("value"))));
					endObj.put("timeZone", timeZoneId);
					req_payload.put("end", endObj);
					
					req_payload.put("allowNewTimeProposals", false);
					req_payload.put("isOrganizer", true);
					req_payload.put("responseRequested", false);
					
					StringBuilder description = new StringBuilder();
					
					// Use I18N for labels
					// Stage
					if (releaseObj.has("stage") && releaseObj.optJSONObject("stage") != null) {
						description.append(SDPAPIUtil.getI18NString("module.release.stages.name.si") + ": ")
								.append(releaseObj.getJSONObject("stage").optString("name", "N/A"))
								.append("\n");
					}
					
					// Release Engineer
					if (releaseObj.has("release_engineer") && releaseObj.optJSONObject("release_engineer") != null) {
						description.append(SDPAPIUtil.getI18NString("api.release.user.engineer") + ": ")
								.append(releaseObj.getJSONObject("release_engineer").optString("name", "N/A"))
								.append("\n");
					}
					
					// Status
					if (releaseObj.has("status") && releaseObj.optJSONObject("status") != null) {
						description.append(SDPAPIUtil.getI18NString("module.release.statuses.name.si") + ": ")
								.append(releaseObj.getJSONObject("status").optString("name", "N/A"))
								.append("\n");
					}
					
					// Services - always show, even if empty
					JSONArray servicesArray = releaseObj.optJSONArray("services");
					int servicesCount = servicesArray != null ? servicesArray.length() : 0;
					if (servicesCount > 0) {
						description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": ");
						for(int i=0; i<servicesCount; i++) {
							JSONObject service = servicesArray.getJSONObject(i);
							description.append(service.optString("name", "N/A"));
							if (i < servicesCount-1) description.append(", ");
						}
						description.append("\n");
					} else {
						description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": N/A\n");
					}
					
					// Category
					if (releaseObj.has("category") && releaseObj.optJSONObject("category") != null) {
						description.append(SDPAPIUtil.getI18NString("sdp.tasks.releasecategory") + ": ")
								.append(releaseObj.optJSONObject("category").optString("name", "N/A"))
								.append("\n");
					}

					JSONObject body = new JSONObject();
					body.put("contentType", "text");
					body.put("content", description.toString());
					req_payload.put("body", body);
					
					JSONObject payload = new JSONObject();
					payload.put("content", req_payload);
					
					if (eventType.equals("UPDATE") && eventId != null) {
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
					} else {
						payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
					}
					
					String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					JSONObject responseObject = new JSONObject(response);
					
					if (responseObject.has("error")) {
						getAccessToken(null);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						responseObject = new JSONObject(response);
					}
					
					// Save event mapping for new events
					if (responseObject.has("id") && eventType.equals("ADD")) {
						// The mapping is saved only for ADD with a returned id. It is keyed by the
						// remote event id and holds the release id and the engineer id.
						JSONObject serviceValue = new JSONObject();
						serviceValue.put("id", releaseObj.getString("id"));
						serviceValue.put("userId", userId);
						integUtil.saveFieldsData(serviceID, "Release", responseObject.getString("id"), serviceValue.toString());
					}
					break;
				}
					
				// Same delete flow as for changes: a retry only on InvalidAuthenticationToken,
				// then the mapping row is dropped regardless of the remote outcome.
				case "DELETE":
					if (eventId != null) {
						url = url + "/" + eventId;
						JSONObject payload = new JSONObject();
						payload.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
						
						String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						
						if (response != null && !response.isEmpty()) {
							JSONObject responseObject = new JSONObject(response);
							if (responseObject.has("error") && 
							    responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {
								getAccessToken(null);
								integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							}
						}
						
						// Delete event mapping
						if (fieldsDataId != null) {
							integUtil.deleteFieldsData(fieldsDataId);
						}
					}
					break;
			}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in addReleaseEvent: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates, updates or deletes a technician leave, made of a TechUnavailability row plus one
	 * DateUnAvailability row per day, from a calendar event. Only out-of-office events, or a null
	 * event type as used for deletions, are handled; other types return null. Returns the leave id
	 * for create and update, null for delete, and 0 when an exception escapes. readEvents checks
	 * for 0 before saving a mapping.
	 */
	private Long updateLeave(JSONObject leaveObject, Long leaveId, String action, String msEventType) {
		// The thread's user and validation flag are saved here so that the notification steps,
		// which run as the system user, can restore them in their finally blocks.
		Long oldUserID = MDHThreadLocal.getUserId();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			Row leaveRow = null;
			HashMap LeaveDetails = new HashMap();
			Boolean UpdateNotification = false;
			if(msEventType == null || msEventType.equalsIgnoreCase("oof")) {
				// Delete path. Queue and list cancellation notices go out first as the system
				// user. The finally block then restores the thread state and deletes by LEAVEID,
				// so the removal happens even when notifying fails.
				if("delete".equals(action)) {
					try {
						MDHThreadLocal.setUserSkipValidation(true);
						MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
						if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveQueueNotification", "QueueCancelLeave")) {
							QueueUtil.getInstance().notifyQueueLeave(leaveId, "Cancel");
						}
						if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveListNotification", "CancelLeave")) {
							QueueUtil.getInstance().notifyListLeave(leaveId, "Cancel");
						}
						return null;
					}
					catch(Exception e) {
						e.printStackTrace();
						return null;
					}
					finally {
						MDHThreadLocal.setUserId(oldUserID);
						MDHThreadLocal.setUserSkipValidation(skipUserValidation);
						Criteria crit = new Criteria(Column.getColumn("DateUnAvailability","LEAVEID"),leaveId,QueryConstants.EQUAL);
						crit = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),leaveId,QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(crit);
					}
				}
				DataObject leaveDO;
				// Update path. The current details are kept for the date comparison further down,
				// and the existing TechUnavailability row is loaded for editing. Its per-day rows
				// are deleted because they are rebuilt from the new dates.
				if("update".equals(action)) {
					LeaveDetails = LeaveUtil.getInstance().getLeaveDetails(leaveId);
				
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
					sql.addSelectColumn(Column.getColumn("TechUnavailability","*"));
					sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),leaveId,QueryConstants.EQUAL));
					leaveDO = DataAccessUtil.getInstance().get(sql);
					leaveRow = leaveDO.getRow("TechUnavailability");

					Criteria crit = new Criteria(Column.getColumn("DateUnAvailability","LEAVEID"),leaveId,QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit);
				}
				else {
					// Create path: the calendar user becomes technician, backup technician and
					// creator of the new leave.
					leaveDO = ResourcesUtil.getInstance().constructDataObject();
					leaveRow = new Row("TechUnavailability");
					leaveRow.set("TECHNICIANID", new Long(leaveObject.getLong("userId")));
					leaveRow.set("BACKUPTECHNICIANID", new Long(leaveObject.getLong("userId")));
					JSONObject serviceConfig = getServiceConfigObject();
					String configuredLeaveType = null;
					if(serviceConfig != null && serviceConfig.has("leaveMapping")) {
						configuredLeaveType = serviceConfig.getString("leaveMapping");
					}
					
					// Find the leave type ID by matching the configured name
					Hashtable<Long, String> allLeaveTypes = LeaveUtil.getInstance().getAllLeaveTypes();
					Long leaveTypeId = null;
					
					for (Long id : allLeaveTypes.keySet()) {
						String leaveTypeName = allLeaveTypes.get(id);
						
						if (configuredLeaveType != null && StringUtils.replace(leaveTypeName.toLowerCase(), " ", "").equals(StringUtils.replace(configuredLeaveType.toLowerCase(), " ", ""))) {
							leaveTypeId = id;
							break;
						}
					}
					
					if (leaveTypeId != null) {
						leaveRow.set("LEAVETYPEID", leaveTypeId);
					} else {
						logger.log(Level.WARNING, "Configured leave type '" + configuredLeaveType + "' not found in leave types. Using default.");
						if (!allLeaveTypes.isEmpty()) {
							leaveTypeId = allLeaveTypes.keySet().iterator().next();
							leaveRow.set("LEAVETYPEID", leaveTypeId);
						}
					}
					leaveRow.set("CREATEDBY", new Long(leaveObject.getLong("userId")));
					leaveRow.set("CREATEDDATE", new Long(System.currentTimeMillis()));
					leaveRow.set("FROMDATE", new Long(leaveObject.getLong("startDate")));
					leaveRow.set("TODATE", new Long(leaveObject.getLong("endDate")));
				}
				// The event subject becomes the leave comment on both create and update, so
				// editing the event title rewrites the leave text.
				leaveRow.set("COMMENTS", leaveObject.getString("title"));
				if("update".equals(action)) {
					leaveDO.updateRow(leaveRow);
				}
				else {
					leaveDO.addRow(leaveRow);
				}
				
				// Builds one DateUnAvailability row per calendar day, from startDate up to but not
				// including endDate. Example: a start at midnight of day D and an end at midnight
				// of D+3 give rows for D, D+1 and D+2; equal start and end give none. Adding days
				// through Calendar keeps the local clock time across daylight-saving shifts.
				Row unRow;
				long fromDate = leaveObject.getLong("startDate");
				long toDate = leaveObject.getLong("endDate");
				Calendar cal = Calendar.getInstance();

				while(fromDate < toDate) {
					unRow = new Row("DateUnAvailability");
					unRow.set("LEAVEID", leaveRow.get("LEAVEID"));
					unRow.set("LEAVEDATE", new Long(fromDate));
					leaveDO.addRow(unRow);
					cal.setTimeInMillis(fromDate);
					cal.add(Calendar.DATE, 1);
					fromDate = cal.getTimeInMillis();
				}
				// For the comparison, one day is taken off the new end before it is set against
				// the stored TO value. Notices go out only when the start or that adjusted end
				// moved. Example: with an unchanged start, a new end of D+4 is compared as D+3
				// against the stored TO.
				if("update".equals(action)){
					cal.setTimeInMillis(leaveObject.getLong("endDate"));
					cal.add(Calendar.DATE, -1);
					toDate = cal.getTimeInMillis();
					long fromOld = DateTime.dateInLong((String)LeaveDetails.get("FROM"), "dd MMM yyyy");
					long toOld = DateTime.dateInLong((String)LeaveDetails.get("TO"), "dd MMM yyyy");
					UpdateNotification = (fromOld != leaveObject.getLong("startDate")) || (toOld != toDate);
					ResourcesUtil.getInstance().update(leaveDO);
				}
				else {
					// A new leave always sends notices. Its generated LEAVEID is read back from
					// the data object after the add, and that value is what gets returned.
					ResourcesUtil.getInstance().add(leaveDO);
					leaveId = (Long)leaveDO.getFirstValue("TechUnavailability", "LEAVEID");
					UpdateNotification = true;
				}
				// Notices run as the system user with validation skipped. A failure while
				// notifying is printed, but the leave id is still returned, and the finally block
				// restores the caller's thread state.
				if(UpdateNotification) {
					try {
						MDHThreadLocal.setUserSkipValidation(true);
						MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
						if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveQueueNotification", "QueueApplyLeave")) {
							QueueUtil.getInstance().notifyQueueLeave(leaveId, "Apply");
						}
						if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveListNotification", "ApplyLeave")) {
							QueueUtil.getInstance().notifyListLeave(leaveId, "Apply");
						}
						return leaveId;
					}
					catch(Exception e) {
						e.printStackTrace();
						return leaveId;
					}
					finally {
						MDHThreadLocal.setUserId(oldUserID);
						MDHThreadLocal.setUserSkipValidation(skipUserValidation);
					}					
				}
				else {
					return leaveId;
				}
			}
			else {
				return null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return new Long("0");
		}
	}
	
	/**
	 * Processes one queued change notification. It resolves the subscription to a local user,
	 * fetches the event, and then does one of three things: syncs a reminder for timed events,
	 * creates or updates a leave for all-day out-of-office events, or, when the event no longer
	 * exists, removes the linked reminder and leave. Notifications for unknown subscriptions or
	 * portal requesters are ignored.
	 */
	public void readEvents(JSONObject resource) throws Exception {
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
		if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
		    return;
		}
		JSONObject data = integUtil.getReverseFieldData();
		String subscriptionId = resource.getString("subscriptionId");
		// The user mapping is reverse-indexed by subscription id. Its moduleId is the local user
		// id the subscription was created for.
		if (data.optJSONObject("msCalendar") == null || data.optJSONObject("msCalendar").optJSONObject("user") == null || !data.optJSONObject("msCalendar").optJSONObject("user").has(subscriptionId)) {
			return;
		}
		String userId = data.optJSONObject("msCalendar").optJSONObject("user").getJSONArray(subscriptionId).getJSONObject(0).getString("moduleId");
		
		// Check if user is portal-only (not a technician or admin)
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		// The portal check needs a helpdesk on the thread, so the default one is set when none is
		// present. If the check itself fails, processing continues, and the original helpdesk is
		// restored in every case.
		try {
			if(oldHelpDesk == null) {
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			
			// Skip processing for portal requesters
			if (MDHUsers.getInstance().isPortalRequester(new Long(userId))) {
				MDHThreadLocal.setHelpdeskId(oldHelpDesk);
				return;
			}
		} catch (Exception e) {
			// If checking fails, continue processing as a fallback
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}
		
		JSONObject value = new JSONObject();
		String eventId = resource.getJSONObject("resourceData").getString("id");
		Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
		integUtil.getActionID("readEvents", serviceID);
		
		// The request configs override only the url resource, using the path from the
		// notification, so the configured readEvents action fetches exactly the changed event.
		JSONObject payload = new JSONObject();
		JSONObject config = new JSONObject();
		String resourceStr = resource.get("resource").toString();
		JSONObject req_configs = new JSONObject().put("resource", resourceStr);
		config.put("url", req_configs);
		payload.put("request_configs", config);
		String response;
		JSONObject responseObject;
		try{
			response = integUtil.executeIntegrationServiceAction("readEvents", serviceID, payload);
			responseObject = new JSONObject(response);

		}
		catch(Exception ex){
			throw ex;
		}
		
		// Calendar mappings pair remote event ids with leave ids. A missing set is treated as
		// empty so that has() can be called safely below.
		JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
		if (fieldsData == null) {
			fieldsData = new JSONObject();
		}
		
		// Read failures caused by the token are handled with the application token, which
		// setupSubscriptionAccessToken stores on this action, followed by one retry. Other errors,
		// such as ErrorItemNotFound, go to the deletion branch further down.
		if (responseObject.has("error")) {
			String errorCode = responseObject.getJSONObject("error").optString("code");
			if ("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)) {
				setupSubscriptionAccessToken();
				response = integUtil.executeIntegrationServiceAction("readEvents", serviceID, payload);
				responseObject = new JSONObject(response);
			}
		}

		if(!responseObject.has("error")){
		// Timed events, whose isAllDay reads exactly false, only feed reminders and the cleanup
		// below. Any other event goes to the leave branch.
		if (responseObject.has("isAllDay") && responseObject.get("isAllDay").toString().equals("false")) {
			String showAs = responseObject.optString("showAs");
			// A reminder is synced only when the event is not out-of-office, its reminder is on,
			// and addRemindersInSDP is set in the integration configuration. With no stored
			// Reminder mapping, a created event gets a new reminder; with one, an updated event
			// rewrites the existing reminder.
			if (!showAs.equalsIgnoreCase("oof") && responseObject.optString("isReminderOn").equals("true") && serviceObject.optJSONObject("configuration").optBoolean("addRemindersInSDP", false)) {
				JSONObject reminderFieldsData = integUtil.getFieldsData("msCalendar", "Reminder", eventId);
				if (reminderFieldsData == null) {
					if (resource.getString("changeType").contains("created")) {
						addReminder(responseObject, userId);
					}
				} else {
					if (resource.getString("changeType").contains("update")) {
						String reminderId = reminderFieldsData.getJSONObject("value").getString("id");

						// The event start is parsed in the event's own time zone to get epoch
						// milliseconds. reminderMinutesBeforeStart, 15 when absent, becomes
						// remind_before in milliseconds; example: 10 minutes gives 600000.
						String userTimeZone = responseObject.getString("originalStartTimeZone");
						String startDateTime = responseObject.getJSONObject("start").getString("dateTime");
						String timeZone = responseObject.getJSONObject("start").getString("timeZone");
						SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
						utcFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
						Date utcDate = utcFormat.parse(startDateTime);

						SimpleDateFormat userFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
						userFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));

						long reminderDate = utcDate.getTime();
						long reminderMinutes = responseObject.optLong("reminderMinutesBeforeStart", 15);
						long reminderMillis = reminderMinutes * 60 * 1000;

						JSONObject reminderObject = new JSONObject().put("summary", responseObject.optString("subject", "Outlook Reminder")).put("date", new JSONObject().put("value", reminderDate)).put("remind_before", reminderMillis);
						// The update runs as the mapped user. If the result lacks a reminder
						// object, the method logs and returns, skipping the leave cleanup below.
						MDHThreadLocal.setUserId(Long.valueOf(userId));
						APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("reminder", Long.valueOf(reminderId), null, reminderObject, Long.valueOf(userId), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
						JSONObject remResponseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
						if (!remResponseObj.has("reminder")) {
							logger.log(Level.WARNING, "Failed to update reminder: " + reminderId);
							return;
						}
					}
				}
			}
			// A timed event that is still mapped to a leave was once all-day out-of-office. The
			// old leave is cancelled and its mapping removed, so turning an event from all-day
			// into timed drops the leave.
			if (resource.getString("changeType").contains("update") && fieldsData.has(eventId)) {
				JSONObject fieldObject = fieldsData.getJSONObject(eventId);
				Long leaveId = fieldObject.getJSONObject("value").getLong("id");
				updateLeave(null, leaveId, "delete", null);
				integUtil.deleteFieldsData(fieldObject.getLong("fieldsDataID"));
			}
			return;
			
		} else {
			
			// Only out-of-office events become leaves. Start and end are parsed with the
			// yyyy-MM-dd pattern, and the subject, organizer address, all-day flag and mapped user
			// id are carried into the leave object.
			String showAs = responseObject.optString("showAs");
			if (!showAs.equalsIgnoreCase("oof")) { return; }
			JSONObject leaveObject = new JSONObject();
			leaveObject.put("title", responseObject.optString("subject"));
			leaveObject.put("endDate", DateTime.dateInLong(responseObject.getJSONObject("end").getString("dateTime"), "yyyy-MM-dd"));
			leaveObject.put("startDate", DateTime.dateInLong(responseObject.getJSONObject("start").getString("dateTime"), "yyyy-MM-dd"));
			leaveObject.put("email", responseObject.getJSONObject("organizer").getJSONObject("emailAddress").getString("address"));
			leaveObject.put("allDay", responseObject.get("isAllDay").toString());
			leaveObject.put("userId", userId);
			// The Calendar mappings are read again while this instance's monitor and a
			// LoadbalancerSynchronized scope are held, so the existence check and the create
			// happen together under that lock. A leave is created when the event is not yet mapped
			// and the change is a create or update. The mapping is saved unless updateLeave
			// reported failure with 0.
			synchronized(this) {
				try(LoadbalancerSynchronized lb_sync = new LoadbalancerSynchronized()){
					
					fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
					if (fieldsData == null) {
						fieldsData = new JSONObject();
					}
					if (!fieldsData.has(eventId) && (resource.getString("changeType").contains("create") || resource.getString("changeType").contains("update"))) {
						Long leaveId = updateLeave(leaveObject, null, "create", showAs);
						if(leaveId != 0) {
							value.put("id", leaveId);
							value.put("userId", userId);
							integUtil.saveFieldsData(serviceID, "Calendar", eventId, value.toString());
						}
					}
					
				}
			}
			// fieldsData is the snapshot read under the lock before any create, so an event mapped
			// during this same call is not updated again here. For a mapped event whose leave no
			// longer has details, a fresh leave is created; otherwise the existing leave is
			// rewritten with the new dates and title.
			if (resource.getString("changeType").contains("update") && fieldsData.has(eventId)) {
				JSONObject fieldObject = fieldsData.getJSONObject(eventId);
				Long leaveId = fieldObject.getJSONObject("value").getLong("id");
				HashMap LeaveDetails = LeaveUtil.getInstance().getLeaveDetails(leaveId);
				if(LeaveDetails.size() == 0) {
					updateLeave(leaveObject, null, "create", showAs);
				}
				else {
					updateLeave(leaveObject, leaveId, "update", showAs);
				}
			}
		}
		
	}
	else{
		// ErrorItemNotFound means the event was deleted remotely. Its mapped reminder is deleted
		// as the mapped user; then, inside the cluster lock, its mapped leave is cancelled, and
		// both mappings are removed. Other error codes are ignored.
		if(responseObject.getJSONObject("error").getString("code").equals("ErrorItemNotFound")){
			synchronized(this) {
			JSONObject reminderFieldsData = integUtil.getFieldsData("msCalendar", "Reminder", eventId);
			if(reminderFieldsData != null){
				String reminderId = reminderFieldsData.getJSONObject("value").getString("id");
				MDHThreadLocal.setUserId(Long.valueOf(userId));
                APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("reminder", Long.valueOf(reminderId), null, Long.valueOf(userId), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
                apiRequest.er.getResultJSON(EntityOperation.DELETE);
				integUtil.deleteFieldsData(reminderFieldsData.getLong("fieldsDataID"));
				logger.log(Level.INFO, "Deleted reminder: " + reminderId + " for deleted event: " + eventId);
			}
			
			fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
			try(LoadbalancerSynchronized lb_sync = new LoadbalancerSynchronized()){
			fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
			if (fieldsData == null) {
				fieldsData = new JSONObject();
			}
			if (fieldsData.has(eventId)) {
				JSONObject fieldObject = fieldsData.getJSONObject(eventId);
				Long leaveId = fieldObject.getJSONObject("value").getLong("id");
				updateLeave(null, leaveId, "delete", null);
				integUtil.deleteFieldsData(fieldObject.getLong("fieldsDataID"));
			}
		}
		}
	}
	
}

}	
	
	/**
	 * Creates a local reminder for a timed calendar event, owned by the given user. It records a
	 * Reminder mapping keyed by the remote event id with the local reminder id, which
	 * addOutlookReminder uses later so it does not push the same reminder back out. Returns the
	 * raw add result whatever its outcome.
	 */
	public JSONObject addReminder(JSONObject responseObject, String userId) throws Exception {

        Long reminderOwnerId = null;
        try {
            // A non-numeric user id leaves the owner null, so the time zone lookup falls back to
            // the server default. The Long.valueOf calls further down still throw for such an id.
            reminderOwnerId = Long.valueOf(userId);
        } catch (Exception ignore) {
        }

        String userTimeZone = getUserTimeZoneOrDefault(reminderOwnerId);
        if (StringUtils.isEmpty(userTimeZone) && responseObject.has("originalStartTimeZone")) {
            userTimeZone = responseObject.optString("originalStartTimeZone");
        }

        String startDateTime = responseObject.getJSONObject("start").getString("dateTime");
        String timeZone = responseObject.getJSONObject("start").getString("timeZone");
        long reminderMinutes = responseObject.optLong("reminderMinutesBeforeStart", 15);
        long reminderMillis = reminderMinutes * 60 * 1000;

        // The start text is parsed with seven fractional digits in the event's start time zone,
        // and the resulting epoch value becomes the reminder date.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
        utcFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date utcDate = utcFormat.parse(startDateTime);

        SimpleDateFormat userFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
        userFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));

        long reminderDate = utcDate.getTime();
        String subject = responseObject.optString("subject", "Outlook Reminder");

        JSONObject dateObject = new JSONObject().put("value", reminderDate);
        JSONObject reminderObject = new JSONObject().put("summary", subject).put("date", dateObject).put("remind_before", reminderMillis);
        
        // The add runs as the reminder owner, and the thread user stays set to that id afterwards.
        MDHThreadLocal.setUserId(Long.valueOf(userId));
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("reminder", null, reminderObject, Long.valueOf(userId), false, false, false, false, null, false, Boolean.FALSE);
		JSONObject remResponseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);

		if (remResponseObj.has("reminder")) {
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			JSONObject serviceValue = new JSONObject();
			serviceValue.put("id", remResponseObj.optJSONObject("reminder").optString("id"));
			serviceValue.put("userId", userId);
			integUtil.saveFieldsData(serviceID, "Reminder", responseObject.optString("id"), serviceValue.toString());
		}
		
		return remResponseObj;
    }

	/**
	 * Pushes a local reminder to its creator's own calendar as a 15-minute event. ADD posts it and
	 * maps the remote id, UPDATE patches the mapped event, and DELETE removes the event and its
	 * mapping. Runs only when the integration is enabled and addRemindersInOutlook is set. Unlike
	 * the change and release pushers, it rethrows errors after logging them.
	 */
	public void addOutlookReminder(JSONObject reminderObj, String eventType) throws Exception {
		try {
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			
			if (serviceObject == null || !serviceObject.getBoolean("isEnabled") || 
			    !serviceObject.optJSONObject("configuration").optBoolean("addRemindersInOutlook", false)) {
				return;
			}
			
			// The creator is the calendar owner. A missing created_by object throws here, and the
			// exception is logged and rethrown by the catch below.
			Long userId = reminderObj.optJSONObject("created_by").optLong("id");
			
			// Get user email
			JSONObject searchCriteria = new JSONObject();
            // The target calendar is addressed by the creator's email, looked up by id through the
            // user list API. If the first user returned has no email_id, the call ends.
            searchCriteria.put("field", "id").put("condition", "is").put("values", userId);
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("search_criteria", searchCriteria), null, null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			
			if(!resultJSON.getJSONArray("users").getJSONObject(0).has("email_id")) {
				return;
			}
			
			String email = resultJSON.getJSONArray("users").getJSONObject(0).getString("email_id");
			
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			Long actionID = integUtil.getActionID("crudEvents", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject req_config = actionDetails.getJSONObject("request_configs");
			
			JSONObject payload = new JSONObject();
			String response;
            JSONObject responseObject;
			String eventId = null;
			Long fieldsDataId = null;
			
			// Check existing event mapping
			JSONObject data = integUtil.getReverseFieldData();
			if (data != null && data.has("msCalendar")) {
				JSONObject calendarData = data.getJSONObject("msCalendar");
				if (calendarData.has("Reminder")) {
					JSONObject reminderData = calendarData.getJSONObject("Reminder");
					
					// An existing mapping on ADD means addReminder created this reminder from a
					// calendar event, so posting it would duplicate that event, and the ADD is
					// dropped. For UPDATE and DELETE the mapping supplies the remote event id and
					// its row id.
					if (reminderData.has(reminderObj.getString("id"))) {
						if(eventType.equals("ADD")) {
							logger.log(Level.INFO, "Skipping reminder creation as it was created from Outlook: " + reminderObj.getString("id"));
							return;
						}
						JSONArray eventArray = reminderData.getJSONArray(reminderObj.getString("id"));
						if (eventArray.length() > 0) {
							eventId = eventArray.getJSONObject(0).getString("moduleId");
							fieldsDataId = eventArray.getJSONObject(0).getLong("fieldsDataID");
						}
					}
				}
			}
			
			// Skip UPDATE or DELETE operations without an event mapping
			if ((eventType.equals("UPDATE") || eventType.equals("DELETE")) && eventId == null) {
				logger.log(Level.INFO, "Skipping Outlook " + eventType + " for reminder without mapped event: " + reminderObj.optString("id"));
				return;
			}
			
			// Replace user placeholder with user email
			String url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "${user}", email);
			
			// The url built just above replaces ${user} with the creator's email, so these events
			// go to that user's calendar rather than to a group calendar.
			switch (eventType) {
				case "ADD":
				case "UPDATE":
					JSONObject req_payload = new JSONObject();
					req_payload.put("subject", reminderObj.getString("summary"));
					
					// Get timezone
					String timezone = null;
					// The scheduler time zone may be a display string, so only the text between
					// the first ( and the first ) is kept. Example: "India Standard Time
					// (Asia/Kolkata)" gives Asia/Kolkata. A value without parentheses is used
					// whole, and a missing or empty one falls back to the creator's zone.
					if(reminderObj.optJSONObject("scheduler") != null && reminderObj.getJSONObject("scheduler").has("timezone")) {
						String fullTimezone = reminderObj.getJSONObject("scheduler").getString("timezone");
						// Use the part inside the parentheses, if present
						if(fullTimezone.contains("(") && fullTimezone.contains(")")) {
							timezone = fullTimezone.substring(fullTimezone.indexOf("(") + 1, fullTimezone.indexOf(")"));
						} else {
							timezone = fullTimezone;
						}
					}

					if(StringUtils.isEmpty(timezone))	timezone = getUserTimeZoneOrDefault(userId);

					// Extract reminder time
					Long reminderTime = reminderObj.getJSONObject("date").getLong("value");
					
					// Format start and end times in the reminder's timezone
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone(timezone));
					
					String startTime = sdf.format(new Date(reminderTime));
					String endTime = sdf.format(new Date(reminderTime + 900000)); // 15 min duration (15*60*1000)
					
					JSONObject startObj = new JSONObject();
					startObj.put("dateTime", startTime);
					startObj.put("timeZone", timezone);
					req_payload.put("start", startObj);
					
					JSONObject endObj = new JSONObject();
					endObj.put("dateTime", endTime);
					endObj.put("timeZone", timezone);
					req_payload.put("end", endObj);
					
					req_payload.put("isReminderOn", true);
					
					// remind_before is stored in milliseconds, and the event field takes whole
					// minutes. Example: 1800000 becomes 30, and a missing value becomes 0.
					Long reminderMillis = reminderObj.optLong("remind_before");
					req_payload.put("reminderMinutesBeforeStart", reminderMillis / (1000 * 60));
					
					payload.put("content", req_payload);
					
					if (eventType.equals("UPDATE") && eventId != null) {
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
					} else {
						payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
					}
					
					response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					responseObject = new JSONObject(response);
					
					// One delegated-token refresh and retry on any error, as for change events.
					// The retry's reply is not checked again.
					if (responseObject.has("error")) {
						getAccessToken(null);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						responseObject = new JSONObject(response);
					}
					
					// Save event mapping for new events
					if (responseObject.has("id") && eventType.equals("ADD")) {
						JSONObject serviceValue = new JSONObject();
						serviceValue.put("id", reminderObj.getString("id"));
						serviceValue.put("userId", userId);
						integUtil.saveFieldsData(serviceID, "Reminder", responseObject.getString("id"), serviceValue.toString());
					}
					break;
					
				case "DELETE":
					if (eventId != null) {
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
						
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						
						if (response != null && !response.isEmpty()) {
							responseObject = new JSONObject(response);
							if (responseObject.has("error") && 
							    responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {
								getAccessToken(null);
								integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							}
						}
						
						// Delete event mapping
						if (fieldsDataId != null) {
							integUtil.deleteFieldsData(fieldsDataId);
						}
					}
					break;
			}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in addOutlookReminder: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Returns the user's stored time zone id. When the user is null, the lookup fails (logged at
     * FINE) or the stored value is empty, it returns the JVM default zone id instead.
     */
    private String getUserTimeZoneOrDefault(Long userId) {
        String timeZoneId = null;
        if (userId != null) {
            try {
                timeZoneId = ResourcesUtil.getInstance().getUserTimeZone(userId);
            } catch (Exception ex) {
                logger.log(Level.FINE, "Unable to fetch timezone for user: " + userId, ex);
            }
        }
        if (StringUtils.isEmpty(timeZoneId)) {
            timeZoneId = TimeZone.getDefault().getID();
        }
        return timeZoneId;
    }
	
	/**
	 * Keeps a user's calendar subscription in step with user events. create subscribes the given
	 * email, update replaces the subscription with one for the new email, and delete removes it.
	 * change_as_user first deletes every stored mapping whose value text holds that user id. That
	 * cleanup runs even when the integration is disabled; everything after it does not.
	 */
	public void userHandle(String action,Long userId,String email_id) throws Exception {
		IntegrationUtil integUtil = IntegrationUtil.getInstance();	
		JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
		// clean up the old mappings of the user
		if(action.equals("change_as_user")) {
			// Example: userId 42 matches stored values containing the text "userId":"42", that is,
			// user ids saved as quoted strings.
			Criteria crit1 = new Criteria(Column.getColumn("ServiceActionFieldsData","VALUE"), "\"userId\":\""+userId+"\"",QueryConstants.CONTAINS,false);
			ResourcesUtil.getInstance().delete(crit1);
		}
		if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
		    return;
		}
			
		if (action.equals("create")) {
			// The literal text null is treated like a missing email, and no subscription is made.
			if(email_id != null  &&  !email_id.equals("null")){
				userSubscription(action, userId.toString(), email_id);
			}
			return;
		}

		JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user", userId.toString()); 
		String data = null;
		if(fieldsData != null){
			data = fieldsData.getJSONObject("value").getString("id");
		}
		
		// For update, the stored subscription id is deleted first, and then a new subscription is
		// created for the new email.
		if(action.equals("update") && !email_id.isEmpty())
		{
			if(data != null) { 
				userSubscription("delete", userId.toString(),data);
			}
			userSubscription("create",userId.toString(),email_id);
		}
		if(data != null && action.equals("delete")) {
			userSubscription(action, userId.toString(), data);
		}
	}
		
	/**
	 * Performs one subscription call for one user. create subscribes data, an email, for change
	 * notifications; renew extends the subscription whose id is data; delete removes it. The
	 * stored user mappings are updated to match. Portal requesters are always switched to delete.
	 * Errors are printed and swallowed, and the method returns the last parsed reply, or an error
	 * object when no application token could be fetched.
	 */
	public JSONObject userSubscription(String action,String userId,String data) throws Exception {
		JSONObject responseObject = new JSONObject();
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		try {
			
			if (oldHelpDesk == null) {
		    	MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
			// Whatever was asked, a portal requester's call becomes a delete.
			if (MDHUsers.getInstance().isPortalRequester(new Long(userId))) {
		    	action = "delete";
			}
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			String response = "";
			
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			Long actionID = integUtil.getActionID("subscriptionAction",serviceID);
			JSONObject req_payload = new JSONObject();
			JSONObject payload = new JSONObject();
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			// Expiry is now plus 2 days and 23 hours, 71 hours ahead. Setting the UTC zone
			// afterwards does not move the instant that toInstant sends below.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.DATE, 2);
			cal.add(Calendar.HOUR, 23);
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			// create needs an email in data. With null data neither branch runs, and the empty
			// response object is returned.
			if("create".equals(action) && data != null) {
				// fetch application-level token to create subscription
				String appToken = setupSubscriptionAccessToken();
				if(appToken == null) {
					JSONObject error = new JSONObject();
					error.put("error", new JSONObject().put("message", "Unable to fetch application access token"));
					return error;
				}

				// The configured request payload template is copied through toMap, so the edits
				// below change only the copy. ${user_mail} in its resource is replaced by the
				// email.
				req_payload = new JSONObject(actionDetails.getJSONObject("request_configs").getJSONObject("request_payload").getJSONObject("data").toMap());
				req_payload.put("expirationDateTime",cal.toInstant());
				req_payload.put("resource", StringUtils.replace(req_payload.getString("resource"), "${user_mail}", data.toString()));
				payload.put("content", req_payload);
				response = integUtil.executeIntegrationServiceAction("subscriptionAction", serviceID, payload);
			}
			else if(action.equals("renew") || action.equals("delete")) {
				// ensure application token available for subscription actions
				String appToken = setupSubscriptionAccessToken();
				if(appToken == null) {
					JSONObject error = new JSONObject();
					error.put("error", new JSONObject().put("message", "Unable to fetch application access token"));
					return error;
				}

				// The subscription id is appended to the configured URL. renew sends a PATCH with
				// a new expirationDateTime and delete sends a DELETE with no content; both go
				// through the renewSubscription action.
				String url = actionDetails.getJSONObject("request_configs").getJSONObject("request_params").getString("url")+data;
				String method = "PATCH";
				if(action.equals("delete")){
					method = "DELETE";
				}
				else
				{
					req_payload.put("expirationDateTime",cal.toInstant());
					payload.put("content", req_payload);
				}
				payload.put("request_params", new JSONObject("{'http_method':'"+method+"','url':'"+url+"'}"));
				response = integUtil.executeIntegrationServiceAction("renewSubscription", serviceID, payload);
			}
			
			if(response != ""){
				responseObject = new JSONObject(response);
			}
			// After an InvalidAuthenticationToken error, the application token is refreshed and
			// the payload is resent once through the subscriptionAction action, whichever action
			// was used the first time.
			if(responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")){
				// refresh application-level token and retry
				if(setupSubscriptionAccessToken() == null) {
					return responseObject;
				}
				response = IntegrationUtil.getInstance().executeIntegrationServiceAction("subscriptionAction", serviceID, payload);
				responseObject = new JSONObject(response);
			}
			// ResourceNotFound means the subscription is already gone remotely, so the local user
			// mapping is dropped.
			if(responseObject.has("error") && responseObject.getJSONObject("error").optString("code","").equals("ResourceNotFound")){
				try{
					integUtil.deleteFieldsData(serviceID,"user",  userId);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// A returned subscription id is saved as the user's mapping, keyed by user id; the
			// reverse lookup in readEvents then turns the subscription id back into the user.
			// renew keeps the existing mapping, while delete removes it even after a failed remote
			// call.
			if(responseObject.has("id") && !"renew".equals(action) ){
				JSONObject value = new JSONObject("{'id':"+responseObject.getString("id")+"}");

				integUtil.saveFieldsData(serviceID,"user",  userId.toString(), value.toString());
			}
			if("delete".equals(action)) {
				integUtil.deleteFieldsData(serviceID,"user",  userId.toString());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}
		return responseObject;
	}

	// fetch application access token and store it in the auth details of the subscription actions
	private String setupSubscriptionAccessToken() throws Exception {
		// Returns null, after logging, when the token action is missing, the reply is empty, or
		// the reply lacks access_token. Callers treat null as failure and stop.
		JSONObject appTokenResponse = fetchAppAccessToken();
		if(appTokenResponse == null) {
			logger.log(Level.WARNING, "Unable to fetch application access token for calendar subscriptions");
			return null;
		}
		if(!appTokenResponse.has("access_token")) {
			logger.log(Level.WARNING, "Application token response missing access_token: " + appTokenResponse.toString());
			return null;
		}
		String accessToken = appTokenResponse.getString("access_token");

		// Save app access token to the subscription actions' auth details
		updateSubscriptionActionAuth(accessToken);
		return accessToken;
	}

	/**
	 * Runs the getAppAccessToken action with no payload and returns its parsed reply. Returns null
	 * when that action is not configured or the reply is empty.
	 */
	private JSONObject fetchAppAccessToken() throws Exception {
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
		String actionName = "getAppAccessToken";
		Long actionID = integUtil.getActionID(actionName, serviceID);
		if(actionID == null) {
			logger.log(Level.WARNING, "No integration action configured to fetch application token for msCalendar");
			return null;
		}
		String response = integUtil.executeIntegrationServiceAction(actionName, serviceID, null);
		if(response == null || response.isEmpty()) {
			return null;
		}
		return new JSONObject(response);
	}

	/**
	 * Writes the application token into the auth details of the subscriptionAction,
	 * renewSubscription and readEvents actions, skipping any that are not configured. The
	 * delegated-token actions updated by getAccessToken are left alone.
	 */
	private void updateSubscriptionActionAuth(String accessToken) throws Exception {
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
		String[] actionNames = {"subscriptionAction", "renewSubscription", "readEvents"};
		for(String actionName : actionNames) {
			Long actionID = integUtil.getActionID(actionName, serviceID);
			if(actionID == null) {
				continue;
			}
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			// The request config is copied via toMap before it is reduced. A url_params value
			// stored as JSON text is parsed back into an object; one that is empty, unparseable or
			// of another type is removed.
			JSONObject reqConfig = new JSONObject(actionDetails.getJSONObject("request_configs").toMap());

			Object urlParamsObj = reqConfig.opt("url_params");
			if(urlParamsObj != null && !(urlParamsObj instanceof JSONObject)) {
				try {
					if(urlParamsObj instanceof String && !"".equals(urlParamsObj)) {
						JSONObject parsed = new JSONObject(urlParamsObj.toString());
						reqConfig.put("url_params", parsed);
					} else {
						reqConfig.remove("url_params");
					}
				} catch (Exception e) {
					reqConfig.remove("url_params");
				}
			}

			// These four keys are removed from the copy, so the saved config carries only the
			// remaining keys along with the new auth details.
			reqConfig.remove("response_format");
			reqConfig.remove("request_fields");
			reqConfig.remove("request_payload");
			reqConfig.remove("request_headers");
			JSONObject authDetails = reqConfig.has("auth_details") ? reqConfig.getJSONObject("auth_details") : new JSONObject();
			authDetails.put("accessToken", accessToken);
			reqConfig.put("auth_details", authDetails);

			// encrypt_me gains auth_details.accessToken at most once, so repeated refreshes do not
			// make the list grow.
			JSONArray encryptArray = reqConfig.has("encrypt_me") ? reqConfig.getJSONArray("encrypt_me") : new JSONArray();
			if(!containsEncryptEntry(encryptArray, "auth_details.accessToken")) {
				encryptArray.put("auth_details.accessToken");
			}
			reqConfig.put("encrypt_me", encryptArray);

			integUtil.saveServiceActionReqConfigDetails(actionID, reqConfig);
		}
	}

	/**
	 * Linear search by string value. A null array counts as empty, so the result is then false.
	 */
	private boolean containsEncryptEntry(JSONArray encryptArray, String value) {
		int encryptCount = encryptArray != null ? encryptArray.length() : 0;
		for(int i = 0; i < encryptCount; i++) {
			if(value.equals(encryptArray.optString(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs a subscription command across users. create subscribes every active technician with an
	 * email who has no stored subscription; renew and delete act on every stored user
	 * subscription; reupdate is delete followed by create. The default helpdesk is set on the
	 * thread for the duration and then restored. Returns false when the integration is disabled
	 * (except for delete) or a renew is throttled, and true otherwise, including after an
	 * exception.
	 */
	public Boolean subscriptionAction(String action)
	{
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			if (!("delete".equals(action)) && (serviceObject == null || !serviceObject.getBoolean("isEnabled")) ) {
				return false;
			}
			if("reupdate".equals(action))
			{
				// A delete always returns true once it reaches this method, so create runs after
				// any delete attempt.
				return subscriptionAction("delete") && subscriptionAction("create");
			}
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			integUtil.getActionID("subscriptionAction",serviceID);
						
			if(action.equals("create")) {
				// Creation holds this instance's monitor and a LoadbalancerSynchronized scope, so
				// the existing-mapping check and the subscription that follows happen under that
				// lock.
				synchronized(this) {
					try(LoadbalancerSynchronized lb_sync = new LoadbalancerSynchronized()){
						DataObject doWO = getActiveTechniciansWithEmail();
						Set<Long> processedUserIds = new HashSet<>();
						Iterator it = doWO.getRows("AaaContactInfo");
						while(it.hasNext())
						{
							Row row = (Row)it.next();
							Long contactInfoId = (Long)row.get("CONTACTINFO_ID");
							String emailId = row.get("EMAILID") != null ? row.get("EMAILID").toString() : null;
							// The query gives one row per contact entry, so a user with several
							// contact entries appears several times; the set keeps only the first.
							// Users who already hold a subscription id are skipped.
							Long userId = (Long) doWO.getValue("AaaUserContactInfo", "USER_ID",new Criteria(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL));
							if(userId != null)	{
								if(processedUserIds.contains(userId)) {
									// for Duplicate, skip further processing
									continue;
								}
								processedUserIds.add(userId);
								
								JSONObject existingData = integUtil.getFieldsData("msCalendar", "user", userId.toString());
								if(existingData != null && existingData.has("value") && existingData.getJSONObject("value").has("id")) {
									continue;
								}
								userSubscription(action, userId.toString(),emailId);
							}
						}
					}
				}
			}
			else if(action.equals("renew") || action.equals("delete")){
				if(action.equals("renew")) {
					// Renewals are spaced at least two days apart using last_renew_time. Example:
					// a renew 36 hours after the last one gives a difference of 1.5 days, so the
					// method returns false without calling anything. Subscriptions are set to
					// expire 71 hours ahead, so a renewal soon after the two-day mark lands before
					// expiry.
					if(serviceObject.getJSONObject("configuration").has("last_renew_time")) {
						Long lastTime = serviceObject.getJSONObject("configuration").optLong("last_renew_time");
						Long currentTime = System.currentTimeMillis();
						Double diff = new Double(currentTime - lastTime) / (24 * 60 * 60 * 1000L);
						if (diff < 2) {
							return false;
						}
					}
				}
				// Each stored user mapping is keyed by user id, and its value id is the
				// subscription id passed on to userSubscription.
				JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user");
				if (fieldsData != null) {
					Iterator i = fieldsData.keys();
					while(i.hasNext()) {
						String userId = i.next().toString();
							String data = fieldsData.getJSONObject(userId).getJSONObject("value").getString("id");
							userSubscription(action, userId.toString(), data);
					}
				}
				// The renew time is written to the service configuration only after all users were
				// processed. An exception before this point leaves it unchanged, so the next call
				// tries again.
				if(action.equals("renew")) {
					serviceObject = integUtil.getIntegrationServiceConfiguration("msCalendar");
					serviceObject.put("last_renew_time", System.currentTimeMillis());
					integUtil.updateIntegrationServiceConfiguration(serviceObject, serviceID);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}
		return true;
	}
	
	/**
	 * Selects active technicians of the current thread's helpdesk who have a non-empty email. The
	 * inner joins require a contact link, a contact row, a PortalUsers row that is active in that
	 * helpdesk, and a PortalTechnicians row, so users lacking any of these are excluded.
	 */
	private DataObject getActiveTechniciansWithEmail() throws Exception {
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","STATUS"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		
		String[] userContactID = { "CONTACTINFO_ID" };
		String[] userContactUserID = { "USER_ID" };
		String[] sdUserTable = { "USERID" };
		String[] userContactTable = { "CONTACTINFO_ID" };
		
		Join join = new Join("SDUser","AaaUserContactInfo",sdUserTable,userContactUserID,Join.INNER_JOIN);
		sqImpl.addJoin(join);
		Join join1 = new Join("AaaUserContactInfo","AaaContactInfo",userContactID,userContactTable,Join.INNER_JOIN);
		sqImpl.addJoin(join1);
		Join portalUsersJoin = new Join("SDUser","PortalUsers",new String[] {"USERID"},new String[] {"USERID"},Join.INNER_JOIN);
		sqImpl.addJoin(portalUsersJoin);
		Join portalTechnicianJoin = new Join("PortalUsers","PortalTechnicians",new String[] {"ID"},new String[] {"ID"},Join.INNER_JOIN);
		sqImpl.addJoin(portalTechnicianJoin);

		Criteria activeSDUserCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
		Criteria emailNotEmptyCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),"",QueryConstants.NOT_EQUAL)
									   .and(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),null,QueryConstants.NOT_EQUAL));
		Criteria activePortalUserCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("PortalUsers","HELPDESKID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);

		sqImpl.setCriteria(activeSDUserCriteria
		.and(emailNotEmptyCriteria).and(activePortalUserCriteria).and(helpdeskCriteria));
		
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	/**
	 * Gets a delegated access token and stores it on the crudEvents and getCalendarGroups actions.
	 * With a code it uses getAccessTokenWithCode. With no code it uses the legacy getAccessToken
	 * action when only that one is configured, and otherwise the refresh-token action. A returned
	 * refresh token is saved for the next refresh, and the configuration is marked
	 * accessTokenGenerated. The parsed reply is returned as is, errors included.
	 */
	private JSONObject getAccessToken(String code) throws Exception
	{
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
		String response = null;
		// Check which action is available
		Long legacyActionID = integUtil.getActionID("getAccessToken", serviceID);
		Long getAccessTokenWithCodeActionID = integUtil.getActionID("getAccessTokenWithCode", serviceID);

		// When both the legacy and the code actions exist, the client secret kept on the legacy
		// action is copied to newer token actions that lack a valid one.
		if(legacyActionID != null && getAccessTokenWithCodeActionID != null) {
			ensureClientSecretInTokenActions(integUtil, serviceID, legacyActionID);
		}

		if(code != null && !code.isEmpty()) {
			// Flow with authorization code
			Long actionID = integUtil.getActionID("getAccessTokenWithCode", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject payload = new JSONObject();
			JSONObject requestConfigs = actionDetails.getJSONObject("request_configs");
			
			// Set the authorization code in url_params
			JSONObject urlParams = requestConfigs.has("url_params") ? requestConfigs.getJSONObject("url_params") : new JSONObject();
			// The code goes into url_params of the action's request configs, which are then passed
			// as the request_configs override for this single call.
			urlParams.put("code", code);
			requestConfigs.put("url_params", urlParams);
			
			payload.put("request_configs", requestConfigs);
			response = integUtil.executeIntegrationServiceAction("getAccessTokenWithCode", serviceID, payload);
		} else if(legacyActionID != null && getAccessTokenWithCodeActionID == null) {
			// Legacy action
			response = integUtil.executeIntegrationServiceAction("getAccessToken", serviceID, null);
		} else {
			// Refresh token flow
			response = integUtil.executeIntegrationServiceAction("getAccessTokenWithRefreshToken", serviceID, null);
		}
		
		JSONObject responseObject = new JSONObject(response);
		if (!responseObject.has("error")) {
			Long crudEventssactionID = integUtil.getActionID("crudEvents", serviceID);
			Long getCalendarGroupsactionID = integUtil.getActionID("getCalendarGroups", serviceID);
			// A fresh config holding only auth_details and its encrypt_me entry is saved for both
			// event and group actions, so both use the new token.
			JSONObject accessTokenConfig = new JSONObject();
			JSONObject authObject = new JSONObject();
			authObject.put("accessToken", responseObject.getString("access_token"));
			accessTokenConfig.put("auth_details", authObject);
			accessTokenConfig.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
			accessTokenConfig.remove("response_format");
			accessTokenConfig.remove("request_fields");
			accessTokenConfig.remove("request_payload");
			accessTokenConfig.remove("request_headers");
			integUtil.saveServiceActionReqConfigDetails(crudEventssactionID, accessTokenConfig);
			integUtil.saveServiceActionReqConfigDetails(getCalendarGroupsactionID, accessTokenConfig);
			
			// Save refresh token if present
			if(responseObject.has("refresh_token")) {
				Long getAccessTokenWithRefreshTokenActionID = integUtil.getActionID("getAccessTokenWithRefreshToken", serviceID);
				if(getAccessTokenWithRefreshTokenActionID != null) {
					JSONObject action = integUtil.getFullActionDetails(getAccessTokenWithRefreshTokenActionID);
					// The refresh token goes into url_params of a copy of the refresh action's
					// config. encrypt_me is replaced with the refresh-token and client-secret
					// paths, and the same four keys are stripped before saving.
					JSONObject refreshTokenConfig = new JSONObject(action.getJSONObject("request_configs").toMap());
					
					// Save refresh token in url_params for getAccessTokenWithRefreshToken action
					JSONObject urlParams = refreshTokenConfig.has("url_params") ? new JSONObject(refreshTokenConfig.getJSONObject("url_params").toMap()) : new JSONObject();
					urlParams.put("refresh_token", responseObject.getString("refresh_token"));
					refreshTokenConfig.put("url_params", urlParams);
					refreshTokenConfig.put("encrypt_me", new JSONArray().put("url_params.refresh_token").put("url_params.client_secret"));
					refreshTokenConfig.remove("response_format");
					refreshTokenConfig.remove("request_fields");
					refreshTokenConfig.remove("request_payload");
					refreshTokenConfig.remove("request_headers");
					
					integUtil.saveServiceActionReqConfigDetails(getAccessTokenWithRefreshTokenActionID, refreshTokenConfig);
					
					// Update integration service configuration to mark token as generated
					JSONObject configObject = integUtil.getIntegrationServiceConfiguration("msCalendar");
					// The flag is written only when it first changes from false to true.
					if(configObject != null && !configObject.optBoolean("accessTokenGenerated", false)) {
						configObject.put("accessTokenGenerated", true);
						integUtil.updateIntegrationServiceConfiguration(configObject, "msCalendar");
					}
				}
			}
		}
		return responseObject;
	}

	/**
	 * Copies a valid client secret from the legacy getAccessToken action into the url_params of
	 * getAccessTokenWithCode, getAccessTokenWithRefreshToken and getAppAccessToken. Only actions
	 * whose own secret is invalid receive it; an action that already has a real secret keeps its
	 * own. Nothing is written when the legacy secret itself is invalid.
	 */
	private void ensureClientSecretInTokenActions(IntegrationUtil integUtil, Long serviceID, Long legacyActionID) throws Exception {
		JSONObject legacyActionDetails = integUtil.getFullActionDetails(legacyActionID);
		String clientSecret = extractClientSecret(legacyActionDetails);
		if(isInvalidClientSecret(clientSecret)) {
			return;
		}

		String[] tokenActionNames = {"getAccessTokenWithCode", "getAccessTokenWithRefreshToken", "getAppAccessToken"};
		for(String actionName : tokenActionNames) {
			Long actionID = integUtil.getActionID(actionName, serviceID);
			if(actionID == null) {
				continue;
			}
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			if(actionDetails == null || !actionDetails.has("request_configs")) {
				continue;
			}

			JSONObject reqConfig = new JSONObject(actionDetails.getJSONObject("request_configs").toMap());
			JSONObject urlParams = reqConfig.has("url_params") ? new JSONObject(reqConfig.getJSONObject("url_params").toMap()) : new JSONObject();
			String existingClientSecret = urlParams.optString("client_secret", null);

			if(!isInvalidClientSecret(existingClientSecret)) {
				continue;
			}

			urlParams.put("client_secret", clientSecret);
			reqConfig.put("url_params", urlParams);

			// encrypt_me gains url_params.client_secret at most once, and the four request keys
			// are stripped before saving, as in the other config writers.
			JSONArray encryptArray = reqConfig.has("encrypt_me") ? reqConfig.getJSONArray("encrypt_me") : new JSONArray();
			if(!containsEncryptEntry(encryptArray, "url_params.client_secret")) {
				encryptArray.put("url_params.client_secret");
			}
			reqConfig.put("encrypt_me", encryptArray);

			reqConfig.remove("response_format");
			reqConfig.remove("request_fields");
			reqConfig.remove("request_payload");
			reqConfig.remove("request_headers");

			integUtil.saveServiceActionReqConfigDetails(actionID, reqConfig);
		}
	}

	/**
	 * Reads request_configs.url_params.client_secret. Any missing level, or an invalid secret,
	 * gives null.
	 */
	private String extractClientSecret(JSONObject actionDetails) {
		if(actionDetails == null || !actionDetails.has("request_configs")) {
			return null;
		}
		JSONObject requestConfigs = actionDetails.optJSONObject("request_configs");
		if(requestConfigs == null) {
			return null;
		}
		JSONObject urlParams = requestConfigs.optJSONObject("url_params");
		if(urlParams == null) {
			return null;
		}
		String clientSecret = urlParams.optString("client_secret", null);
		return isInvalidClientSecret(clientSecret) ? null : clientSecret;
	}

	/**
	 * Blank text, the text null and DUMMY in any case all count as no secret. Example: " " and
	 * "dummy" are invalid, while "abc" is valid.
	 */
	private boolean isInvalidClientSecret(String clientSecret) {
		return StringUtils.isBlank(clientSecret) || "null".equalsIgnoreCase(clientSecret) || "DUMMY".equalsIgnoreCase(clientSecret);
	} 	
	/**
	 * Pushes a local leave to the technician's calendar. create posts an event and maps its id to
	 * the leave, update patches the mapped event, and delete removes the event and its mapping.
	 * Only technicians with a stored calendar subscription are synced, and errors are printed and
	 * swallowed. On a token error the call is retried once with the application token passed as
	 * override_access_token.
	 */
	public void calendarInegration(String actionName,Long leaveId) {
		try {
			Long userId = null;
			Long fieldsDataId = null;
			String email = null;
			String eventId = null;
			String response = null;
			String url = null;
			HashMap leaveObject = new HashMap();
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			if(serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
				return; 
			}
			// A delete has no leave details left to read, so its technician comes from the stored
			// mapping instead.
			if(!actionName.equals("delete")) {
				leaveObject = LeaveUtil.getInstance().getLeaveDetails(leaveId);
				userId = (Long) leaveObject.get("TECHNICIANID");
			}
			if (!actionName.equals("create")) {
				// The Calendar reverse mapping is looked up by leave id to find the remote event,
				// its mapping row and the stored user. data stays null only when no Calendar
				// mappings exist at all; in that case a delete stops and an update is turned into
				// a create.
				JSONObject data = integUtil.getReverseFieldData();
				data = data.optJSONObject("msCalendar").optJSONObject("Calendar");
				if(data != null && data.optJSONArray(leaveId.toString()) != null) {
					data = data.getJSONArray(leaveId.toString()).getJSONObject(0);
					eventId = data.optString("moduleId");
					fieldsDataId = data.optLong("fieldsDataID");
					userId = data.optJSONObject("value").optLong("userId");
				}
				if (data == null && actionName.equals("delete")) {
					return;
				}
				if (data == null && actionName.equals("update")) {
					actionName = "create";
				}
			}
			if(userId == null) {
				return;
			}
			// A user mapping means the technician's calendar is subscribed; without one, the leave
			// is not pushed.
			JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user", userId.toString());
			if(fieldsData == null) {
				return;
			}
			
			JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "id").put("condition", "is").put("values", userId);
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("search_criteria", searchCriteria), null, null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			if(!resultJSON.getJSONArray("users").getJSONObject(0).has("email_id")) {
				return;
			}
			
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			Long actionID = integUtil.getActionID("crudEvents", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject req_config = actionDetails.getJSONObject("request_configs");
			// The event body starts from the action's request payload template, and only subject,
			// start dateTime and end dateTime are filled in.
			JSONObject req_payload = req_config.getJSONObject("request_payload").getJSONObject("data");
			JSONObject payload = new JSONObject();
			JSONObject responseObject = new JSONObject();
			Calendar cal = Calendar.getInstance();

			// The user's date format is fetched, but any value other than yyyy.MM.dd is replaced
			// by yyyy.MM.dd, so FROM and TO are always produced and parsed in that pattern.
			String defaultFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(MDHUsers.getInstance().getUserId());
			if(!defaultFormat.equals("yyyy.MM.dd")){
				defaultFormat = "yyyy.MM.dd";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat);
			// When numeric fromLong and toLong are present, FROM and TO are rebuilt from them in
			// that pattern. Otherwise the strings from the leave details are used as they are.
			if(leaveObject.get("fromLong") != null) 
			{
				Long fromLong = (Long)leaveObject.get("fromLong");
				Long toLong = (Long)leaveObject.get("toLong");
				String fromDate = sdf.format(new Date(fromLong));
				String toDate = sdf.format(new Date(toLong));
				leaveObject.put("FROM",fromDate);
				leaveObject.put("TO",toDate);
			}
			sdf = new SimpleDateFormat("dd MMM yyyy");	
			email = resultJSON.getJSONArray("users").getJSONObject(0).getString("email_id");
			switch(actionName) {
			case "create":
				// One day is added to TO before sending. Example: a leave whose TO is day D gets
				// an event ending at midnight of D+1, formatted as dd MMM yyyy.
				cal.setTimeInMillis(DateTime.dateInLong((String)leaveObject.get("TO"), defaultFormat));
				cal.add(Calendar.DATE, 1);
				leaveObject.put("TO",sdf.format(new Date(cal.getTimeInMillis())));
				req_payload.put("subject", leaveObject.get("COMMENTS"));
				req_payload.getJSONObject("start").put("dateTime",leaveObject.get("FROM"));
				req_payload.getJSONObject("end").put("dateTime",leaveObject.get("TO"));
				payload.put("content",req_payload);
				url = req_config.getJSONObject("request_params").getString("url");
				url = StringUtils.replace(url, "${user}", email);
				payload.put("request_params", new JSONObject("{'http_method':'POST','url':'"+url+"'}"));
				response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
				responseObject = new JSONObject(response);
				// A token error switches to the application token: it is fetched, stored on the
				// subscription actions, and passed as override_access_token for one retry. If it
				// cannot be fetched, the leave is not pushed.
				if(responseObject.has("error")){
					String errorCode = responseObject.getJSONObject("error").optString("code");
					if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)) {
						String appAccessToken = setupSubscriptionAccessToken();
						if(appAccessToken == null) {
							logger.log(Level.WARNING, "Unable to refresh application access token for leave create");
							break;
						}
						payload.put("override_access_token", appAccessToken);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						responseObject = new JSONObject(response);
					}
				}
				// The mapping is keyed by the remote event id and holds the leave id and user id,
				// in the same Calendar module readEvents reads. An incoming notification for this
				// event therefore finds the leave instead of creating another.
				if(responseObject.has("id")) {
					JSONObject serviceValue = new JSONObject();
					serviceValue.put("id", leaveId);
					serviceValue.put("userId", userId);
					integUtil.saveFieldsData(serviceID, "Calendar", responseObject.getString("id"), serviceValue.toString());
				}
				break;
			case "update":
				cal.setTimeInMillis(DateTime.dateInLong((String)leaveObject.get("TO"), defaultFormat));
				cal.add(Calendar.DATE, 1);
				leaveObject.put("TO",sdf.format(new Date(cal.getTimeInMillis())));
				req_payload.put("subject", leaveObject.get("COMMENTS"));
				req_payload.getJSONObject("start").put("dateTime",leaveObject.get("FROM"));
				req_payload.getJSONObject("end").put("dateTime",leaveObject.get("TO"));
				payload.put("content",req_payload);
				url = req_config.getJSONObject("request_params").getString("url");
				url = StringUtils.replace(url, "${user}", email);
				url = url+ "/"+eventId;
				payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'"+url+"'}"));
				response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
				responseObject = new JSONObject(response);
				if(responseObject.has("error")){
					String errorCode = responseObject.getJSONObject("error").optString("code");
					if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)) {
						String appAccessToken = setupSubscriptionAccessToken();
						if(appAccessToken == null) {
							logger.log(Level.WARNING, "Unable to refresh application access token for leave update");
							break;
						}
						payload.put("override_access_token", appAccessToken);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					}
				}
				break;
			// The mapping row is deleted after the remote call, whatever its outcome.
			case "delete":
				url = req_config.getJSONObject("request_params").getString("url");
				url = StringUtils.replace(url, "${user}", email);
				url = url+ "/"+eventId;
				payload.put("request_params", new JSONObject("{'http_method':'DELETE','url':'"+url+"'}"));
				response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
				if(response != ""){
					responseObject = new JSONObject(response);
				}
				if(responseObject.has("error")){
					String errorCode = responseObject.getJSONObject("error").optString("code");
					if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)) {
						String appAccessToken = setupSubscriptionAccessToken();
						if(appAccessToken == null) {
							logger.log(Level.WARNING, "Unable to refresh application access token for leave delete");
							break;
						}
						payload.put("override_access_token", appAccessToken);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					}
				}
				integUtil.deleteFieldsData(new Long(fieldsDataId));
				break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Derives a throttle key for incoming calendar requests. It is the subscription id of a
	 * notification whose subscription is known, or the validation token for a handshake.
	 * Otherwise, or when the integration is disabled, it is an empty string. The notification body
	 * comes from the thread's additional info under requestBody, and only its first value element
	 * is read.
	 */
	public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {

		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");

		if(serviceObject != null && serviceObject.getBoolean("isEnabled")) {
			Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
			if(requestBody != null && !requestBody.toString().isEmpty()) {
				JSONObject body = new JSONObject(requestBody.toString());
				JSONObject resource = body.optJSONArray("value").getJSONObject(0);
				JSONObject data = integUtil.getReverseFieldData();
				String subscriptionId = resource.getString("subscriptionId");		
				if (data.optJSONObject("msCalendar") == null || data.optJSONObject("msCalendar").optJSONObject("user") == null || !data.optJSONObject("msCalendar").optJSONObject("user").has(subscriptionId)) {
					return "";
				}
				return subscriptionId;
			}
			else if(request.getParameter("validationToken") != null){
				return request.getParameter("validationToken");
			}
			else {
				return "";
			}
		}

		return "";
	}
	
	/**
	 * Keeps only the leave types whose ids appear in the cached SDP_LeaveObjects list for
	 * LeaveTypeDefinition. A missing cache entry gives an empty table, and cached ids with no
	 * known name are dropped.
	 */
	private Hashtable<Long, String> getActiveLeaveTypes() throws Exception {
		Hashtable<Long, String> allLeaveTypes = LeaveUtil.getInstance().getAllLeaveTypes();
		List tableNames = new ArrayList();
		tableNames.add("LeaveTypeDefinition");
		JSONArray activeLeaveIds = (JSONArray)CacheManager.getCacheRepository().getFromCache("SDP_LeaveObjects", tableNames, true);
		Hashtable<Long, String> activeLeaveTypes = new Hashtable<Long, String>();
		if(activeLeaveIds != null) {
			for(int i = 0; i < activeLeaveIds.length(); i++) {
				Long leaveTypeId = (Long) activeLeaveIds.get(i);
				if(allLeaveTypes.containsKey(leaveTypeId)) {
					activeLeaveTypes.put(leaveTypeId, allLeaveTypes.get(leaveTypeId));
				}
			}
		}
		return activeLeaveTypes;
	}
	
	/**
	 * Reads the msCalendar configuration fresh on each call. The sync methods edit the returned
	 * object and save it back through updateIntegrationServiceConfiguration.
	 */
	private static JSONObject getServiceConfigObject() throws Exception {
		return IntegrationUtil.getInstance().getIntegrationServiceConfiguration("msCalendar");
	}
		
}
