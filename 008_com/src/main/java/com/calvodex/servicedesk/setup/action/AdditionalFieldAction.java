/*
 * Struts action that dispatches on the mode request parameter to add, delete, load for editing, or
 * update an additional field. Add and delete go through the v3 API helpers on the udf_field
 * entity, while edit and update are handed to AdditionalFieldUtil. Before any of that, add, delete
 * and update requests that are not POST are turned away, with a JSON failure for XMLHttpRequest
 * callers and the AuthError forward for others. Delete, edit and update write a JSON body and
 * return null; add, and any other or missing mode, forward to PeopleUDFPage. The resource bundle
 * field is built from the first request this instance handles and reused after that.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.setup.form.AdditionalFieldForm;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Handles adding, deleting, editing and updating of additional fields.
 *
 *
 */
public class AdditionalFieldAction extends Action
{
	private static Logger logger = Logger.getLogger(AdditionalFieldAction.class.getName());
	SDResourceBundle bnd = null;
	

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
	    if(bnd == null) {
        	this.bnd = new SDResourceBundle(request);
        }
	    AdditionalFieldForm addFieldForm = (AdditionalFieldForm)form;
		String mode = request.getParameter("mode");
		request.setAttribute("tabName","Admin");
		request.setAttribute("templateId", addFieldForm.getTemplateId());
		// Modes that change data must arrive as POST; a GET with mode=delete, for example, stops
		// here before any API context is set or any API call is made.
		if (!"POST".equals(request.getMethod()) && Arrays.asList("add", "delete", "update").contains(mode)) {
            // AJAX callers get a JSON failure body their script can show; ordinary page requests
            // are forwarded to the AuthError page instead.
            if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
                JSONObject obj = new JSONObject();
                obj.put("status", "failure");
                obj.put("respMessage", bnd.getString("sdp.common.operation.autherror") );
                writeJSONToStream(obj, response);
                return null;
            }
            return mapping.findForward("AuthError");
        }
		// Record the caller's IP and user agent in the API context before any of the API calls
		// below run.
		APIContext.setClientIP(request.getRemoteAddr());
		APIContext.setUserAgent(request.getHeader("USER-AGENT"));
		if("add".equals(mode)){
			// addCIAttribute throws on any failure instead of returning a status, so errors leave
			// execute as exceptions; on success the list page is filtered by the form's CI type.
			addCIAttribute(addFieldForm);
			request.setAttribute("filterType", addFieldForm.getCiType());										
						return mapping.findForward("PeopleUDFPage");
		}
		else if("delete".equals(mode)) {
			String attributeId = request.getParameter("attributeId");
			// Both ids are parsed with parseLong, so a missing or non-numeric parameter throws
			// NumberFormatException before anything is deleted.
			Long templateId = Long.parseLong(request.getParameter("templateId"));
			// The field's API name is read before the delete so it is still available for the
			// mapping cleanup once the field is gone.
			String apiName = getAPIName(Long.parseLong(attributeId));
			boolean apiResult = deleteAttribute(Long.valueOf(attributeId),templateId);
			
			StringBuilder respMessage = new StringBuilder();
			String result = null;
			// Mapping rows are removed only after a successful delete; a false result leaves them
			// in place and reports failure.
			if(apiResult) {
				logger.log(Level.INFO,"Attribute {0} for CI Type {1} deleted successfully",new Object[]{attributeId,templateId});
				respMessage.append(bnd.getString("sdp.admin.additionalfields.delete.success"));
				result = "success";
                deleteMEOneFWTableEntries(apiName);
				}
			else {
				result = "failure";
				logger.log(Level.SEVERE,"Exception when deleting attribute {0} for CI Type {1}",new Object[]{attributeId,templateId});
				respMessage.append(bnd.getString("sdp.admin.additionalfields.delete.failure"));
			}
			try {
				JSONObject jsonObj= new JSONObject();
				jsonObj.put("status",result);
				jsonObj.put("respMessage",respMessage.toString());
				writeJSONToStream(jsonObj, response);
                return null;
			}
			catch(JSONException e) {
				logger.log(Level.SEVERE,"Exception when constructing JSON for delete attribute response - attributeId {0} for CI Type {1}",new Object[]{attributeId,templateId});
				e.printStackTrace();
				throw e;
			}
		}
		else if ("edit".equals(mode)) {
			String attributeId = request.getParameter("attributeId");
			String templateId = request.getParameter("templateId");
			// Loads the stored properties of the field for the edit dialog and returns them
			// unchanged as the JSON body.
			JSONObject jsonEditObj = AdditionalFieldUtil.getAttributeProperties(Long.parseLong(attributeId),Long.parseLong(templateId));
			writeJSONToStream(jsonEditObj, response);
			return null;
		}
		else if ("update".equals(mode)) {
			Long updatedAttributeId = AdditionalFieldUtil.updateCIAttribute(request);
			JSONObject jsonUpdateObject = new JSONObject();
			// The returned id is unboxed and compared with -1, which marks failure; any other id
			// counts as success.
			if(updatedAttributeId!=-1L){
				jsonUpdateObject.put("status","success");
				jsonUpdateObject.put("respMessage",bnd.getString("sdp.admin.additionalfields.update.success"));
			}
			else{
				jsonUpdateObject.put("status","failure");
				jsonUpdateObject.put("respMessage",bnd.getString("sdp.admin.additionalfields.update.failure"));
			}
			writeJSONToStream(jsonUpdateObject, response);
			return null;
		}
		// Any other or missing mode just shows the additional field list page.
		return mapping.findForward("PeopleUDFPage");
        }
	
	/**
	 * Creates a template under the given custom module by posting only its display name to
	 * /custom_modules/{id}/templates; only a successful status is logged, and nothing is thrown
	 * when the status is anything else.
	 */
	private void callAPIToCreateTemplate(String templateName, String customModuleId) throws Exception {
		JSONObject inputDataJson = new JSONObject();
		inputDataJson.put("display_name", templateName);
		String urlPath = "/custom_modules/" + customModuleId + "/templates";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("custom_template", null, EntityOperation.ADD, inputDataJson, navInfo, Boolean.valueOf(false), null);
		if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			logger.log(Level.INFO,"Custom Module : Technician Template Created under User Module");
		}
		
	}
	

	/**
	 * Builds the udf_field payload from the form, creates the field through the add API and, for
	 * pick lists, bulk-adds the options to the new field. It either throws or returns 0, never the
	 * new field's id.
	 */
	protected Long addCIAttribute(AdditionalFieldForm addFieldForm) throws Exception {    
		String fieldName = addFieldForm.getFieldName();
    	 String ciType = addFieldForm.getCiType();
    	 Long templateId = addFieldForm.getTemplateId();
    	 JSONArray pickListItems = new JSONArray();
    	 JSONObject inputData = new JSONObject();	
		try {    	
        	String defaultValue = "";
	    	String description = addFieldForm.getDescription();   	 	 	
	    	String fieldType = addFieldForm.getFieldType();
	    	// The technician template id is needed for the user_add check further down.
	    	Long techID = CustomModuleUtil.getEntityID("technician");
	    	if("single-line".equals(fieldType)){
	    		defaultValue = addFieldForm.getSingleLineDefaultValue();
	    	}else if("multi-line".equals(fieldType)){
	    		defaultValue = addFieldForm.getMultiLineDefaultValue();
	    	}else if("pick-list".equals(fieldType)){
	    		// Options come from one comma-separated string and empty pieces are skipped, so
	    		// "Red,,Blue," yields two options, Red and Blue; pieces are not trimmed, so "Red,
	    		// Blue" keeps a leading space on " Blue".
	    		String addPick = addFieldForm.getAddPick();	  
	    		if(addPick != null && !"".equals(addPick)){
		    		String[] items = addPick.split(",");
		    		for(int index =0; index<items.length; index++){
		    			if(items[index] != null && !"".equals(items[index])){
		    					JSONObject jObj = new JSONObject();
		    					jObj.put("name", items[index]);
		    					pickListItems.put(jObj);
		    			}
		    		}
	    		}
	    	}
	    	// Maps the form's hyphenated type codes to the API's names, e.g. "date-time" becomes
	    	// "Date/Time"; an unknown code is sent unchanged.
	    	if(fieldType != null){
	    		if(fieldType.equals("single-line")){
	    			fieldType = "Single Line";
	    		}else if(fieldType.equals("multi-line")){
	    			fieldType = "Multi Line";
	    		}else if(fieldType.equals("pick-list")){
	    			fieldType = "Pick List";
	    		}else if(fieldType.equals("numeric")){
	    			fieldType = "Numeric";
	    		}else if(fieldType.equals("date-time")){
	    			fieldType = "Date/Time";
	    		}
	    	}
	    	inputData.put("field_type",fieldType);
	    	// Numeric fields get no default_value key at all; pick-list and date-time fields send
	    	// the empty string left in defaultValue.
	    	if(!"Numeric".equals(fieldType)){
	    		inputData.put("default_value",defaultValue);
	    	}
	    	inputData.put("display_name",fieldName);
	    	inputData.put("description",description);
	    	inputData.put("module",new JSONObject().put("id", templateId));
	    	// is_encrypted is sent only when the form value equals the string "true"; otherwise
	    	// the key is omitted.
	    	if (addFieldForm.getEncryptValue()!=null && addFieldForm.getEncryptValue()!= JSONObject.NULL && addFieldForm.getEncryptValue().equals("true")){
	    		inputData.put("is_encrypted", addFieldForm.getEncryptValue());
	    	}
	    	// is_pii is sent only when the form value equals Boolean true; otherwise the key is
	    	// omitted.
	    	if (addFieldForm.getIsPii()!=null && addFieldForm.getIsPii()!= JSONObject.NULL && addFieldForm.getIsPii().equals(true)){
	    		inputData.put("is_pii", addFieldForm.getIsPii());
	    	}
	    	// The user_add flag is set in two cases: outside MDH when the target template is not
	    	// the technician one, and inside MDH when the current user holds the SDOrgAdmin role.
	    	if(((!MDHSettings.getInstance().isMDHSetup()) && (!templateId.equals(techID))) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
	    		MDHThreadLocal.setAdditionalInfo("user_add", "true");
	    	}
	    	String urlPath = "/udf_fields";
	    	
	    	APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("udf_field", urlPath, inputData, MDHThreadLocal.getUserId(), false, false, false, false,null,false);
	    	
	    	JSONObject result = apiRequest.result.getResultJSON(EntityOperation.ADD);
	    	
			// A failed add throws with the first message of the response_status block, so the
			// option step below never runs for a field that was not created.
			if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				logger.log(Level.INFO,"Additional Field creation failed");
				throw new Exception(result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
	    	}
	    	else{
	    		logger.log(Level.INFO,"Additional Field created successfully");
	    	}
	    	// Options are added only for pick lists with at least one item, under the new field's
	    	// id, e.g. /udf_fields/42/options for field 42.
	    	if("Pick List".equals(fieldType) && pickListItems.length() > 0){
	    		Long id = result.getJSONObject("udf_field").getLong("id");
	    		urlPath = "/udf_fields/" + id + "/options";
	    		apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, pickListItems, MDHThreadLocal.getUserId(), false, false, false, false,null,false);
	    		
		    	result = apiRequest.result.getResultJSON(EntityOperation.ADD);
		    	
				if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					logger.log(Level.INFO,"Allowed values additional failed for pick list");
					throw new Exception(result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		    	}
		    	else{
		    		logger.log(Level.INFO,"Allowed values has been added successfully for pick list");
		    	}
	    	}
			
		}
		catch(Exception e){
			// Every failure, including the API errors thrown above, is logged with the field name
			// and CI type and then rethrown as a new Exception holding only the message, so the
			// caller sees neither the original type nor its stack trace.
			logger.log(Level.SEVERE,"Exception when adding attribute {0} for CI Type {1}",new Object[]{fieldName,ciType});
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
    	
		return 0L;
	}
	
	/**
	 * calls API to delete Attribute
	 * @param attributeId
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	protected boolean deleteAttribute(Long attributeId, Long templateId)throws Exception {	
		boolean result = true;
		// Deleting an org-admin people attribute without org-admin rights throws rather than
		// returning false, so execute propagates the exception instead of writing a failure JSON.
		if(!MDHSettings.getInstance().isOrganizationAdmin() && MDHSettings.getInstance().isOrgAdminPeopleAttribute(attributeId)) {
			 throw new Exception("User does not have sufficient permission to perform this operation");
		 }
        Long userTemplateId = CustomModuleUtil.getEntityID("User");
        // Inside MDH, an SDOrgAdmin deleting a field of the User template marks the thread with
        // user_udf_delete before the API call.
        if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && userTemplateId.equals(templateId)) {
            MDHThreadLocal.setAdditionalInfo("user_udf_delete","true");
        }
    	APIRequest apiRequest = SDPAPIUtil.invokeAPICall("udf_field", attributeId, EntityOperation.DELETE, null, null, Boolean.valueOf(false), null);// No I18N
    	// Only an explicit FAILED status returns false; any other final status counts as success.
    	if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)){ 
    	 	return false; 
     	 } 
    	return result;
	}
	
	
	private void writeJSONToStream(JSONObject jsonObj, HttpServletResponse response) throws Exception{
		// Content type and UTF-8 encoding are set before getWriter, as the servlet API requires
		// for the encoding to apply; the writer is closed afterwards, so nothing more can be
		// written to this response.
		response.setContentType("text/JSON"); // no i18n
		response.setCharacterEncoding("UTF-8"); // no i18n
		response.getWriter().print(jsonObj.toString());
		response.getWriter().close();
	}
	
	/**
	 * Fetches the field through the API and returns its name property; org.json throws if
	 * udf_field or name is absent from the result.
	 */
	private String getAPIName(Long attributeId) throws Exception {
		String apiName;
        APIRequest attributeGetResponse = SDPAPIUtil.invokeAPICall("udf_field", attributeId, EntityOperation.GET, null, null, Boolean.valueOf(false), null);
        JSONObject resultJSON = attributeGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("udf_field");
        apiName = resultJSON.getString("name");
		return apiName;
	}
	
	 private void deleteMEOneFWTableEntries(String apiName) throws Exception 
	    {
		 // Removes the SDADFieldMap rows selected by this criteria on SDFieldName and the given
		 // API name.
		 Criteria cr = new Criteria(Column.getColumn("SDADFieldMap",  "SDFieldName"), apiName, 0);
		 DataAccessUtil.getInstance().delete(cr);
	    }	 }
