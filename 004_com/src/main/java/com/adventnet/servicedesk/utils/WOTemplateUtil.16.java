package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	  public Map<String, String> getFieldTypeMap() {
			
			Map<String, String> fieldType = new HashMap<String, String>();
			fieldType.put("Pick List","multiselect");
		    fieldType.put("Multiple","multiselect");
		    fieldType.put("Chooser","multiselect");
		    fieldType.put("status","multiselect");
		    fieldType.put("mode","multiselect");
		    fieldType.put("level","multiselect");
		    fieldType.put("priority","multiselect");
		    fieldType.put("technician","multiselect");
		    fieldType.put("group","multiselect");
		    fieldType.put("category","multiselect");
		    fieldType.put("subCategory","multiselect");
		    fieldType.put("item","multiselect");
		    fieldType.put("site","multiselect");
		    fieldType.put("emailcc","multiselect");
		    fieldType.put("Boolean","multiselect");
		    fieldType.put("Single Line","text");
		    fieldType.put("Multi Line","textarea");
		    fieldType.put("Description","textarea");
		    fieldType.put("Subject","text");
		    fieldType.put("reason","textarea");
		    fieldType.put("Text","text");  
		    fieldType.put("Numeric Field","number");
		    fieldType.put("Numeric","number");
		    fieldType.put("Decimal","number");
		    fieldType.put("Decimal Field","number");
			fieldType.put("Date/Time Field","date");
			fieldType.put("Date/Time","date");
			fieldType.put("createddate","date");
			fieldType.put("respondeddate","date");
			fieldType.put("duebydate","date");
			fieldType.put("completeddate","date");
			fieldType.put("resolveddate","date");
			fieldType.put("frduebydate","date");
			fieldType.put("Not Editable","text");
			fieldType.put("MultiSelect","multipleselect");
			fieldType.put("CheckBox","checkbox");
			fieldType.put("RichText","textarea");
			fieldType.put("Radio","radio");
			fieldType.put("Rich Text Area","textarea");
		    return fieldType;
		}

	  public JSONObject getTemplateTaskJSON(Long templateId){
		  JSONObject tasksJson = new JSONObject();
		  try {
			DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
			if(templateTaskDO.containsTable("TaskTemplateDetails")){
				Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
		 		    		 	while(iter.hasNext()) {
		 		    		 		Row taskRow = (Row)iter.next();
		 			 		 		Long taskId = ((Long)taskRow.get("TEMPLATEID"));	
		 			 		 		String taskTitle = ((String)taskRow.get("TITLE"));	
		 			 		 		tasksJson.put(taskId.toString(), taskTitle);
			 			 	}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		  return tasksJson;
	  }
	  
	  public JSONObject getResourceAllowedValues(JSONArray options, boolean isManualOptions) {
			JSONObject allowedOptions = new JSONObject();
			try {
				int len = options.length();
				for(int i=0;i<len;i++) {
					JSONObject option = options.getJSONObject(i);
					String key = option.get("id").toString();
					JSONObject newOption = new JSONObject();
					newOption.put("value", option.get("name"));
					if(option.has("translated_name")) {
						newOption.put("translated_name", option.get("translated_name"));
					}
					if(option.has("cost")) {
						newOption.put("cost", option.get("cost"));
					}
					if(option.has("images")) {
						newOption.put("images", option.getJSONArray("images"));
					}
					if(option.getString("id")!=null) {
						newOption.put("id",option.getString("id"));
					}
					newOption.put("sort_index", i+1);//added sort index
					allowedOptions.put(key, newOption);
				}
			}
			catch(Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
			
			return allowedOptions;
		}
	  
	  public JSONArray getResourceAllowedValuesAsArray(JSONArray options, boolean isManualOptions, JSONArray allowedOptions) {
			int len = options.length();
			for (int i = 0; i < len; i++) {
				JSONObject option = options.getJSONObject(i);
					String key = isManualOptions ? option.get("name").toString() : option.get("id").toString();
					JSONObject newOption = new JSONObject();
					newOption.put("value", option.get("name"));
					if (option.has("translated_name")) {
						newOption.put("translated_name", option.get("translated_name"));
					}
					if (option.has("cost")) {
						newOption.put("cost", option.get("cost"));
					}
					if (option.has("images")) {
						newOption.put("images", option.getJSONArray("images"));
					}
					if (option.getString("id") != null) {
						newOption.put("id", option.getString("id"));
					}
					newOption.put("sort_index", i+1);// added sort index
					
					allowedOptions.put(newOption);
				}
			return allowedOptions;
		}

	  public JSONObject getResourcesJsonAction(HttpServletRequest request) {
          JSONObject resourceJson = new JSONObject();
          try {
              String woIDstr = request.getParameter("woID");
              String requiredFormat = request.getParameter("requiredFormat");
              boolean isArrayFormat = (requiredFormat!=null && "array".equalsIgnoreCase(requiredFormat));
                if(woIDstr!=null){
                	Long woID  = Long.parseLong(woIDstr);
    		         Boolean isUserAllowedForAccess  = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                    if(!isUserAllowedForAccess) {
                    	resourceJson.put("status", "failure");
                    	SDResourceBundle bnd = new SDResourceBundle(request);
                    	resourceJson.put("message",bnd.getString("sdp.common.noprivilege"));
                    }
                    else {
                    	Long templateID = getInstance().getTemplateForWorkOrder(woID.toString());
                    	resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat);
                    	 
                     }
                }
                else if(request.getParameter("templateId") != null){
                	Long templateID  = Long.parseLong(request.getParameter("templateId"));
                	resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat);
                }
                else{
                	resourceJson.put("status", "failure");
                	resourceJson.put("message", "woID is missing");
                }
          }
          catch(Exception ex){
              logger.log(Level.SEVERE, ex.getMessage(), ex);
          }
          return resourceJson;
      }
	
	  
	 public JSONObject getTemplateResourcesJSON(Long templateId) { 
		 return getTemplateResourcesJSON(templateId, false);
	 }
	 
public JSONObject getTemplateResourcesJSON(Long templateId, boolean optionsAsArray) {
		  JSONObject resourceJson = new JSONObject();
		  try {
			  ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
			  Long userId = ServiceDeskUtil.getInstance().getUserId();
			  SDResourceBundle bnd = new SDResourceBundle(userId);
			  if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
                	 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			  }
		       SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
		       Join resTemplate =new Join("CatalogResource","ResourceTemplateMapping",new String[]{"UID"},new String[]{"RESOURCEID"},1);
		        sql.addJoin(resTemplate); 
		        Criteria crit =new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"),templateId,0);
		        Criteria inactiveAsscnCrit =new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"),false,0);
		        Criteria inactiveResCrit =new Criteria(Column.getColumn("CatalogResource", "ISDELETED"),false,0);
		        sql.setCriteria(crit.and(inactiveAsscnCrit).and(inactiveResCrit));
		        sql.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
		        sql.addSelectColumn(Column.getColumn("CatalogResource", "TITLE"));
		 		sql.addSelectColumn(Column.getColumn("CatalogResource", "FIXED"));//NO I18N
		        DataObject crDO = DataAccessUtil.getInstance().get(sql);
		        if(crDO.containsTable("CatalogResource")) {
		        	boolean isImageEnableForAnyQstn = false;
		        	Iterator iter = crDO.getRows("CatalogResource");
			 		while(iter.hasNext()) {
			 			Row resRow = (Row)iter.next();
				 		Long resourceId = ((Long)resRow.get("UID"));	
				 		String resourceTitle = ((String)resRow.get("TITLE"));	
				 		Boolean fixed = (Boolean) resRow.get("FIXED");
				 		if(!fixed) {
				 			SelectQuery sql2 = new SelectQueryImpl(Table.getTable("Resource_Question"));
							sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
							sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
							sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
							Join questionjoin = new Join("Resource_Question", "ColumnAliases",new String[] { "QUESTIONID" }, new String[] { "COLUMNALIASESID" }, 1);
							sql2.addJoin(questionjoin);
							Criteria cri = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0);
							cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
							cri = cri.and(new Criteria(Column.getColumn("ColumnAliases","STATUS"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), 0));
							sql2.setCriteria(cri);
							DataObject qDO = DataAccessUtil.getInstance().get(sql2);
							Iterator qiter = qDO.getRows("Resource_Question");
							while(qiter.hasNext()) {
								Row qR = (Row) qiter.next();
								Long qid = ((Long)qR.get("QUESTIONID"));
								JSONObject question = sCatalogUtil.getQuestionDetails(qid, true);
								isImageEnableForAnyQstn = isImageEnableForAnyQstn || question.optBoolean("hasImages",false);
								String questionTitle = question.get("question").toString();
								String answerType = question.get("answerType").toString();
								String questionType = "multiselect";
								if (answerType.matches("Single Line")) {
									questionType = "text";
								}
								else if(answerType.matches("Radio")) {
									questionType = "radio";
								}
								else if (answerType.equals("CheckBox")) {
									questionType = "multicheckbox";
								}
								JSONArray options = question.getJSONArray("options");
								JSONObject allowedValues = null;
								JSONArray allowedValuesArray = null;
								
								if(optionsAsArray) {
									allowedValuesArray = new JSONArray();
									if(options.length()!=0) {
										allowedValuesArray.put(new JSONObject().put("id", "0").put("name",bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));//NO I18N
									}
									allowedValuesArray = getResourceAllowedValuesAsArray(options,"0".equals(question.get("referenceBy").toString()), allowedValuesArray);
								}
								else {
									allowedValues = getResourceAllowedValues(options,"0".equals(question.get("referenceBy").toString()));
									if(options.length()!=0) {
										allowedValues.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));//NO I18N
									}
								}
								String resourceQuestionId = question.optString("fieldName");
								JSONObject updatedResource = new JSONObject();
								updatedResource.put("VALUE", resourceQuestionId);
								updatedResource.put("TITLE", questionTitle);
								updatedResource.put("TYPE", questionType);
								updatedResource.put("CATEGORY", resourceTitle);
								updatedResource.put("ResourceID", "RES_"+resourceId);
								updatedResource.put("AllowedValues", optionsAsArray ? allowedValuesArray : allowedValues);
								resourceJson.put(resourceQuestionId, updatedResource);
							}
				 		}
				 	}
			 		if(isImageEnableForAnyQstn && !resourceJson.isEmpty()) {
			 			String imageToken = InlineImageUtil.getInstance().getImageToken("request", null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			 			resourceJson.put("IMAGE_TOKEN", imageToken);
			 		}
		        }
		  }
		  catch(Exception ex) {
			  logger.log(Level.SEVERE, ex.getMessage(), ex);
		  }
		  return resourceJson;
	  }
	  
	 public JSONObject getApproverAllowedValues()
	 {
		 JSONObject allowedValues=new JSONObject();
		 JSONObject rallowedValues=new JSONObject();
		 JSONObject allowedValuesObject=new JSONObject();
		 try{
			 Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
			 Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
			 for(Map.Entry<String, HashMap> entry : entrySet){
				 JSONObject approverDetails = new JSONObject();
				 String apprverId             = (String) entry.getKey();
				 HashMap apprverDetails       = (HashMap) entry.getValue();
				 String apprverName           = (String) apprverDetails.get("NAME");
				 approverDetails.put("name", apprverName);
				 String details               = (String) apprverDetails.get("EMAIL");
				 approverDetails.put("info", details);
				 allowedValues.put(apprverId, approverDetails);
				 rallowedValues.put(entry.getValue().get("NAME").toString(), apprverId);
			}
			 allowedValuesObject.put("allowedValues",allowedValues);
			 allowedValuesObject.put("rallowedValues", rallowedValues);
		 }catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
		}
		 return allowedValuesObject;
	 }
	 
	 public void getApprovalDetails(JSONObject fieldObject ,JSONObject reversefieldObject){
		 JSONObject allowedValuesAppr=new JSONObject();
		 try{
			 ApprovalUtil appUtil=ApprovalUtil.getInstance();
			 HashMap statusMap=ApprovalUtil.getApprStatusMap();
			 
			 Long userId = ServiceDeskUtil.getInstance().getUserId();
			 SDResourceBundle bnd = new SDResourceBundle(userId);
			 if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
                	 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			  }
			 
			 Set<Map.Entry<Long, String>> entrySet=statusMap.entrySet();
			 for(Map.Entry<Long , String> entry : entrySet){
				 allowedValuesAppr.put(entry.getKey().toString(), entry.getValue());
			 }
			 ArrayList<String> title = new ArrayList<String>();
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
			 

			 ArrayList<String> approval=new ArrayList<String>();
			 approval.add("APPROVALSTATUS");

			 Iterator itrApproval=approval.iterator();
			 Iterator itrTitle = title.iterator();
			 String category =bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
			 while(itrApproval.hasNext()){
				 JSONObject obj=new JSONObject();
				 String value =(String) itrApproval.next();
				 String tit = (String) itrTitle.next();
				 if(value == "APPROVALSTATUS"){
					 obj.put("AllowedValues",allowedValuesAppr);
					 obj.put("TYPE","multiselect");
				 }
				 obj.put("VALUE", value);
				 obj.put("TITLE", tit);
				 obj.put("CATEGORY", category);
				 fieldObject.put(value, obj);
				 reversefieldObject.put(value, obj);
			 }
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Approval Details" , e);
		 }
	 }
	 
	 public JSONObject getRequesterDetails(JSONObject reversefieldObject ,String module){
		 JSONObject allowedValues=new JSONObject();
		 JSONObject requesterDetails = new JSONObject();
		 try{
        	Long userId = ServiceDeskUtil.getInstance().getUserId();
        	SDResourceBundle bnd = new SDResourceBundle(userId);
        	if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
               	 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
        	}
        	
			ArrayList<String> requester = new ArrayList<String>();
			requester.add("REQUESTER");
				requester.add("REQUESTER.JOBTITLE");
			 if(!ServiceDeskUtil.isSCPLicense()) {
				 requester.add("REQUESTER.DEPARTMENT");
			 }
			requester.add("REQUESTER.EMAILID");
			
			if(!ServiceDeskUtil.isMSPOrSCP()||ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {	
			requester.add("REQUESTER.ASSETS");
			}
			ArrayList<String> title = new ArrayList<String>();
			title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
					title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
				
			 if(!ServiceDeskUtil.isSCPLicense()) {
				 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
			 }
			title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
			
			if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {	
			title.add(bnd.getString("sdp.helpdesk.common.cis"));
			}
			String category = bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
			Boolean showOBOUserField=false;
			try{
				String showOBO = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
				showOBOUserField = Boolean.valueOf(showOBO);
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Exception in getting showOBO inside Field Form Rules Action -->> Requester Details", e);
			}
			
			if(showOBOUserField){
				requester.add("REQUESTER.OBO");
				title.add(bnd.getString("sdp.request.view.details.onbehalfof"));
			}
			Iterator itrValue=requester.iterator();
			Iterator itrTitle=title.iterator();
			while(itrValue.hasNext()){
				JSONObject obj = new JSONObject();
				String value =(String) itrValue.next();
				String tit = (String) itrTitle.next();
				obj.put("VALUE", value);
				obj.put("TITLE", tit);
				obj.put("TYPE", "text");
				obj.put("AllowedValues", allowedValues);
				obj.put("CATEGORY", category);
				if(value.equals("REQUESTER") || value.equals("REQUESTER.OBO")){
					obj.put("TYPE", "text_notEmpty");
				}
				requesterDetails.put(value, obj);
				reversefieldObject.put(value, obj);
			}
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Requester Details" , e);
		 }
		 return requesterDetails;
	 }
	 public JSONObject getLoginDetails(JSONObject reversefieldObject){
		 JSONObject allowedValues = new JSONObject();
		 JSONObject loginDetails = new JSONObject();
		 try{
			 JSONObject rolesList = getRoleList();
			 Long userId = ServiceDeskUtil.getInstance().getUserId();
			 SDResourceBundle bnd = new SDResourceBundle(userId);
			 if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
                 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			 }
			ArrayList<String>  loginValue=new ArrayList<String>();
			loginValue.add("LOGGEDIN_USERID");
			loginValue.add("USERNAME");
			loginValue.add("LOGINNAME");
			loginValue.add("ROLES");

			 ArrayList<String> title = new ArrayList<String>();
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName"));
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
			 title.add(bnd.getString("common.roles"));
				
				String category = bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
				
				 Iterator itrVal=loginValue.iterator();
				 Iterator itrTit=title.iterator();
				 while(itrVal.hasNext()){
					 String value = (String) itrVal.next();
					 String tit = (String) itrTit.next();
					 JSONObject obj = new JSONObject();
					 obj.put("VALUE", value);
					 obj.put("TITLE",tit);
					if(value.equals("ROLES")){
						obj.put("TYPE","multiselect_notEmpty");
						obj.put("AllowedValues", rolesList);
					}
					else if(value.equals("LOGGEDIN_USERID")){
						obj.put("TYPE", "number_notEmpty");
						obj.put("AllowedValues",allowedValues);
					}
					else{
						obj.put("TYPE", "text_notEmpty");
						obj.put("AllowedValues", allowedValues);
					}
					obj.put("CATEGORY", category); 
					loginDetails.put(value,obj);
					reversefieldObject.put(value, obj);
				 }
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> login Details",e);
		 }
		 return loginDetails;
	 
	 }
}
