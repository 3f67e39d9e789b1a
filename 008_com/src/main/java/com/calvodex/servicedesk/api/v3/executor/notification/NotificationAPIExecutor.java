/*
 * Serves v3 API calls for the notifications under a parent entity, handling requests and changes
 * differently. performOperation reads KEY and USERID from the HTTP request and records the
 * system-user, move and approval-key flags on the shared apiForm. It then runs
 * isAuthorizedToPerformOperation before a GET or an add. A GET on changes goes through
 * NotificationAPIUtil, a GET on requests goes through the bridge's getDetails, and an add persists
 * through NotificationFactory. Output and status messages go into apiForm rather than the return
 * value. The bridge built in the constructor also backs the authorization, non-login and path
 * checks.
 */
package com.calvodex.servicedesk.api.v3.executor.notification;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.api.v3.util.notification.NotificationAPIUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationAPIExecutor extends SDPAPIV2ModuleExecutor {

	/**
	 * Created reflectively in the constructor; if loading the class fails, the stack trace is
	 * printed and this stays null.
	 */
	AeSdpBridgeInterface sdpBridge = null;
	private static Logger logger = Logger.getLogger(NotificationAPIExecutor.class.getName());

	public NotificationAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
		try {
			this.sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a GET, or an add with no entity id, produces output or a status; any other operation
	 * name falls through to the final return null untouched.
	 */
	public Object performOperation() throws SDPAPIException, Exception {
		String nonLoginKey = "";
		Long userId = null;

		if (this.apiForm.getHttpRequest() != null) {
			nonLoginKey = apiForm.getHttpRequest().getParameter("KEY");
			// A non-numeric USERID makes Long.valueOf throw NumberFormatException out of this
			// method.
			if(apiForm.getHttpRequest().getParameter("USERID")!=null)
			userId = Long.valueOf(apiForm.getHttpRequest().getParameter("USERID"));
		}
		// Because inputJson is read from apiForm after this, fromID reaches
		// persistNotificationJSON on an add.
		if(userId!=null){
			JSONObject inputData = apiForm.getAPIInputData();
			inputData.put("fromID", userId);
			apiForm.setAPIInputData(inputData);
		}
		JSONObject jsonObject = null;
		String operationName = this.apiForm.getOperationName();
		JSONObject inputJson = this.apiForm.getAPIInputData();
		// optBoolean yields false when forMove is absent.
		apiForm.setForMoveRequest(inputJson.optBoolean("forMove"));
		Long moduleId = this.apiForm.getParentEntityID();
		String module = this.apiForm.getParentEntity();
		boolean isSystemUser = false;
		// A request call with no technician id counts as a system user, which lets
		// isAuthorizedToPerformOperation skip the permission check when there is no HTTP request.
		if(module.equalsIgnoreCase("requests") && this.apiForm.getTechnicianID()==null){
			isSystemUser = true;
		}
		this.apiForm.setSystemUser(isSystemUser);
		this.apiForm.setApprovalKey(inputJson.optString("approvalKey"));
		if (operationName.equalsIgnoreCase("GET")) {
			Long entityID = this.apiForm.getEntityID();
			StatusMessageForm statusForm;
			// The "view" operation name is passed for GET and, further down, for add as well.
			if (isAuthorizedToPerformOperation(module, moduleId, String.valueOf(nonLoginKey), "view")) {
				// Will come here only if the entity id is given
				if (this.apiForm.getEntityID() != null) {
					if (module.equalsIgnoreCase("changes")) {
						// The entity id is the notification id. Passing module as the type
						// argument means the util sees "changes" as the type, so it takes its
						// lookup branch.
						long index = this.apiForm.getEntityID();
						NotificationAPIUtil NAPIUtil = NotificationAPIUtil.getInstance();
						jsonObject = NAPIUtil.getSingleNotificationAsJSON(module, moduleId, index, module);
						this.apiForm.addOutput(jsonObject);
						statusForm = MessageUtil.getInstance().constructMSGForm("success", "sdp.api.operation.success");
						statusForm.setStatusType("operation_success");
						this.apiForm.addOperationStatus("0", statusForm);
					} 
					else if (module.equalsIgnoreCase("requests")) {
						JSONObject details = new JSONObject();
						String type;
						try{
							// The type from INPUT_DATA, e.g. {"type":"..."}, selects which details
							// the bridge returns for the request.
							type =  inputJson.optString("type");
							if(type!=null && !"".equals(type)){
								this.apiForm.setForMoveRequest(inputJson.optBoolean("forMove"));
								details = sdpBridge.getDetails(moduleId, entityID, this.apiForm,type);	

								// Null details add no status at all, while an empty object is
								// reported as having no conversations.
								if (details != null) {
									if(details.length()>0){
										this.apiForm.addOutput(this.apiForm.getEntity(), details);

										this.apiForm.addOperationStatus("0",
												this.messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
									}
									else{
										this.apiForm.addOperationStatus("0",
												this.messageUtil.constructMSGForm("error", "sdp.requests.viewrequest.noconversations"));
									}
								} 	
								return null;
							}
							else{
								logger.log(Level.INFO, "Kindly set the type in the INPUT_DATA ie,INPUT_DATA={\"type\":\"type of the notifiction\"}");
								this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "sdp.api.v3.request.conversation.typeman"));
								return null;
							}
							
						}
						catch(Exception e){
							logger.log(Level.INFO, "Invalid URL found");
							this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "sdp.task.template.operation.notvalid"));
							return null;
						}
					}
				}
			}else{
				statusForm = MessageUtil.getInstance().constructMSGForm("error", "sdp.common.operation.autherror");
				statusForm.setStatusType("operation_failed");
				this.apiForm.addOperationStatus("0", statusForm);
			}
			}
			else if(operationName.equalsIgnoreCase("add") && this.apiForm.getEntityID()==null){
				StatusMessageForm statusForm;
				if(isAuthorizedToPerformOperation(module, moduleId, String.valueOf(nonLoginKey), "view")){
					Long notificationId = null;
					try{
						// The persisted result's notificationId is parsed through toString, so a
						// stored "42" becomes 42L.
						notificationId = Long.parseLong(NotificationFactory.getInstance().persistNotificationJSON(inputJson,module,moduleId).get("notificationId").toString());
					}catch(ServiceDeskException e){
						int errorCode = e.getErrorCode();
						// Error code 4018 gets a message built from the wrapper's failed uploads
						// and the configured attachment size. It is still rethrown, now carrying
						// that status form.
						if(errorCode == 4018){
							String failedUploads= this.apiForm.getHttpWrapper().getFailedUploads().toString();
							String maxSize = ServiceDeskUtil.getInstance().getFileAttachmentSize();
							String extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
							String message = "sdp.api.attachment.fail.reasons";
							if (extension != null && !"".equals(extension.trim())) {
								message= "sdp.api.attachment.fail.reasons";
							} else {
								message= "sdp.api.attachment.upload.size.failed";
							}
							statusForm = MessageUtil.getInstance().getSDException(message,failedUploads,maxSize).getStatusMessageForm();
							statusForm.setStatusType("operation_failed");
							e.setStatusMessageForm(statusForm);
							throw e;
						}
						// Every other ServiceDeskException is rethrown with a generic failure
						// form; other exception types propagate unchanged.
						statusForm = MessageUtil.getInstance().constructMSGForm("failure", "sdp.common.sendemail.failuremsg");
						statusForm.setStatusType("operation_failed");
						e.setStatusMessageForm(statusForm);
						throw e;
					}
					jsonObject = new JSONObject();
					// JSONObject.append wraps the value in an array, so the output is {"id":[42]},
					// not {"id":42}.
					jsonObject.append("id",notificationId);
					this.apiForm.addOutput(jsonObject);
					statusForm = MessageUtil.getInstance().constructMSGForm("success","sdp.common.mail.successNote");
					statusForm.setStatusType("operation_success");
					this.apiForm.addOperationStatus("0", statusForm);
				}
				else{
					statusForm = MessageUtil.getInstance().constructMSGForm("error", "sdp.common.operation.autherror");
					statusForm.setStatusType("operation_failed");
					this.apiForm.addOperationStatus("0", statusForm);
				}
			}
		return null;
	}

	/**
	 * Decides access per module; on an asset build it returns false for every module.
	 */
	private boolean isAuthorizedToPerformOperation(String module, Long moduleId, String nonLoginKey,
			String operation) throws Exception {
		
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (!sdUtil.isAssetBuild()) {
			// For requests, access is decided by the approval key or the user's permission on the request
			if (module.equalsIgnoreCase("requests")) {
				try {
					boolean hasPrivilege = true;
					boolean checkPermission = true;
					// With an HTTP request, the presence of APPROVAL_KEY alone replaces the user
					// permission check. If canViewApproval rejects it, an auth error is thrown
					// instead of returning false.
					if (this.apiForm.getHttpRequest() != null) {
						String approvalKey = this.apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
						if(approvalKey != null){
							checkPermission = false;
							apiForm.setFromApproval(true);
							if(!sdpBridge.canViewApproval(moduleId, approvalKey)){
								throw messageUtil.constructSDException("sdp.common.operation.autherror");
							}
						}
					}
					else if(apiForm.getForMoveRequest() || apiForm.getSystemUser()) {
						checkPermission = false;
					}

					if(checkPermission) {
						hasPrivilege = sdpBridge.checkUserPermission(moduleId);
					}
					return hasPrivilege;
				} catch (Exception e) {
					// The list info is cleared before rethrowing, so a failed check leaves none on
					// the form.
					this.apiForm.setListInfoJson(null);
					throw e;
				}

			} else {
				// Modules other than requests authorize the USERID parameter when present, and
				// otherwise the technician id.
				Long userId = null;
				if (this.apiForm.getHttpRequest() != null
						&& apiForm.getHttpRequest().getParameter("USERID") != null) {
					userId = Long.valueOf(apiForm.getHttpRequest().getParameter("USERID"));
				}
				else{
					userId = this.apiForm.getTechnicianID();
				}
				return sdpBridge.hasNotificationAuthorization(operation, userId, module, nonLoginKey, moduleId);
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns true only for changes when both KEY and USERID are present and the bridge accepts
	 * them; every other case yields FALSE. This method calls getHttpRequest() without a null
	 * check, so it needs a non-null request.
	 */
	public Boolean hasNonloginAuthorization(SDPAPIForm apiForm) throws Exception {
		String module = apiForm.getParentEntity();
		Long moduleId = apiForm.getParentEntityID();
		String nonLoginKey = apiForm.getHttpRequest().getParameter("KEY");
		String userId = apiForm.getHttpRequest().getParameter("USERID");
		Boolean isAuthorized = Boolean.FALSE;
		if (module.equalsIgnoreCase("changes") && nonLoginKey != null && userId != null) {
			return sdpBridge.hasChangeNonloginAuthorization(nonLoginKey, Long.valueOf(userId), moduleId);
		}
		return isAuthorized;
	}

	@Override
	public Map<String, String> getFieldTypeMap() throws Exception {
		// Maps each notification attribute exposed by the API to its field type name; a new
		// response attribute needs an entry here.
		HashMap<String, String> attributeToType = new HashMap<>();
		attributeToType.put("from", "ReferEntity_User");
		attributeToType.put("time", "DateTime");
		attributeToType.put("title", "String");
		attributeToType.put("to", "String_Array");
		attributeToType.put("cc", "String_Array");
		attributeToType.put("description", "String");
		attributeToType.put("type", "String");
		attributeToType.put("has_attachments", "Boolean");
		attributeToType.put("id", "Integer");
		attributeToType.put("attachments", (String) SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("merged_by", "ReferEntity_User");
		attributeToType.put("recipient", "ReferEntity_User");
		attributeToType.put("merged_on", "DateTime");
		attributeToType.put("sent_time", "DateTime");
		
		return attributeToType;
	}

	public String[] getDefaultFields() throws Exception {
		return new String[] { "id" };
	}

	public String getAttachmentModuleName() {
		return "Notifications";
	}

	/**
	 * Strips the first character and splits on "/". For example, "/changes/15/notifications/3"
	 * gives four parts, and "changes" with id 15 goes to isValidEntity.
	 */
	public boolean isValidAPIRequest(String requestPath) throws Exception {
		String[] url = requestPath.substring(1).split("/");
		// Both the list form with three segments and the single-item form with four are accepted.
		if (url.length != 3 && url.length != 4) {
			return false;
		}
		if (!url[2].equalsIgnoreCase("notifications")) {
			return false;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// A non-numeric second segment makes parseLong throw instead of returning false.
		Long moduleId = Long.parseLong(url[1]);
		if (!sdUtil.isAssetBuild()) {
			return sdpBridge.isValidEntity(url[0], moduleId);
		} else {
			return false;
		}
	}

	public String getSingularModuleName() throws Exception {
		return "notification";
	}
}
