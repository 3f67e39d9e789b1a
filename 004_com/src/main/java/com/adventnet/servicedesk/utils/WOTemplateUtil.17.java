package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the field and template lists used by field-and-form rules for request, service, change
 * and related modules.
 */
public class WOTemplateUtil
{

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	private static WorkOrderUtil woUtil = null;
    
    public JSONObject getFieldJsonAction(HttpServletRequest request){
        JSONObject fieldJson = new JSONObject();
        // A missing or non-numeric templateId throws here, outside the try, and reaches the
        // caller.
        Long templateId =Long.parseLong(request.getParameter("templateId"));
        String module =request.getParameter("module");
        try{
           // getJSONObject throws when REVFIELDOBJECT is absent. The catch then returns the empty
           // object built above.
           fieldJson = getFieldJSON(module,templateId,request).getJSONObject("REVFIELDOBJECT");                
        }catch(Exception e){
            logger.log(Level.SEVERE , e.getMessage(),e);
        }
        return fieldJson;
    }
    
    public JSONObject getFieldJSON(String module, Long templateId,HttpServletRequest request){
        return getFieldJSON(module,templateId,request,Boolean.FALSE);
    }
    
    /**
     * Returns LOGINDETAILS, REQUESTERDETAILS (not for CM), FIELDOBJECT (field name to type, title
     * and allowed values) and REVFIELDOBJECT (the same fields with allowed values keyed by display
     * name). Any exception is logged and whatever was built so far is returned.
     */
    public JSONObject getFieldJSON(String module, Long templateId,HttpServletRequest request,boolean fromFAFR){    
        JSONObject resultFieldObject = new JSONObject();
        JSONObject fieldObject = new JSONObject(); 
        JSONObject reversefieldObject = new JSONObject(); 
        Map<String,String> fieldType = getFieldTypeMap();
        Map<String,String> fieldMap = getFieldMapForModule(module);
        List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();
        boolean isArrayFormat = false;
        try{
            // These helpers write into reversefieldObject and fieldObject. The field loop later
            // writes into the same objects by field name, so a field with a matching name replaces
            // their entry.
            JSONObject loginJson = getLoginDetails(reversefieldObject); 
            JSONObject requesterJson = getRequesterDetails(reversefieldObject, module); 
            getApprovalDetails(fieldObject,reversefieldObject);
            resultFieldObject.put("LOGINDETAILS",loginJson);
            if(!module.equals("CM")){
                resultFieldObject.put("REQUESTERDETAILS",requesterJson);
            }
            Long userId = null;
            // userId is only used for CHANGE. Without a request it comes from ServiceDeskUtil.
            if(request != null){
               userId = (Long)request.getSession().getAttribute("userID");
            }else{
               userId = ServiceDeskUtil.getInstance().getUserId();
            }
            if(request != null){
                String requiredFormat = request.getParameter("requiredFormat");
                if(requiredFormat != null && "array".equalsIgnoreCase(requiredFormat)){
                    isArrayFormat = true;
                }
            }
            SDResourceBundle bnd = new SDResourceBundle(request);
            // A "locale" entry in SDPThreadLocal replaces the request's bundle. The value must be
            // an HttpServletRequest.
            if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")){
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            ArrayList fieldDetails = null;
            Boolean revertWFStatusCutDown = false;
            if(module.equals("INCIDENT") || module.equals("PAGESCRIPT")){
                fieldDetails = getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false,fromFAFR);
                revertWFStatusCutDown = true;
            } else if(module.equals("SERVICE")){
                fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false,fromFAFR);
                revertWFStatusCutDown = true;
            } else if(module.equals("CHANGE")){
                fieldDetails = ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId,userId);
            } else if(module.equals("CM")){
                fieldDetails = new ArrayList();
            } else if(module.equals("RELEASE")){
                fieldDetails = new ArrayList();
            }
            
            // Restrict the status allowed values to the states of the template's workflow
            if(revertWFStatusCutDown && fieldDetails != null && request != null){
                Long wfID = RequestFlowBuilderUtil.getInstance().getWorkFlowIDFromTemplate(templateId);
                if(wfID != null){ 
                ArrayList<Long> wfNodes = RequestFlowBuilderUtil.getInstance().getAllStateIds(EntityBeanObject.getNewBeanObject(Entity.getByName("request")), wfID);
                if(wfNodes != null && !wfNodes.isEmpty()){
                  for(int i = 0; i<fieldDetails.size(); i++) {
                    FieldDetail fieldDetail = (FieldDetail)fieldDetails.get(i);
                    if(fieldDetail.getName().equals("STATUSID")) {
                        Hashtable allowedValues = woUtil.statusDefinitionFGA(request,HdServiceDeskUtil.getInstance().getStatusID("Open"));
                        // Trimming the key set removes those status entries from the Hashtable
                        // itself. Only statuses whose ids are states of the template's workflow
                        // stay. A match needs the Hashtable keys to be Long, like the workflow
                        // node ids.
                        allowedValues.keySet().retainAll(wfNodes); 
                        fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedValues)); 
                        break;
                      }
                   }
                  }
                }
            }

            JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();

            JSONObject subCategoryJSON = new JSONObject();
            JSONObject itemAllowedValues = new JSONObject();
            JSONObject SubCategoryJSONOld = new JSONObject();
            JSONObject ItemAllowedValuesOld = new JSONObject();

            // Each CSI entry is read as [name, {serviceKey: [name, {itemKey: [name, ...]}]}].
            // Labels chain child to parent: item "Laptop" under service "Hardware" in category
            // "Desktop" becomes "Laptop>>Hardware>>Desktop". The *Old maps keep the bare names.
            // Keys are merged across categories, so a key repeated in another category keeps the
            // last label.
            Iterator<String> keys = CSI.keys();
            while(keys.hasNext()) {
                String categorykey = keys.next();
                JSONArray category = CSI.getJSONArray(categorykey);
                JSONObject serviceObject = category.getJSONObject(1);

                String categoryVal = category.get(0).toString();
                Iterator<String> servicekeys = serviceObject.keys();
                while(servicekeys.hasNext()){
                    String servicekey = servicekeys.next();
                    JSONArray service = serviceObject.getJSONArray(servicekey);
                    String serviceVal = service.get(0).toString();
                    SubCategoryJSONOld.put(servicekey, serviceVal);
                    serviceVal = serviceVal+ ">>" + categoryVal;
                    subCategoryJSON.put(servicekey,serviceVal);
                    JSONObject itemObject = service.getJSONObject(1);
                    Iterator<String> itemkeys = itemObject.keys();
                    while(itemkeys.hasNext()){
                        String itemkey = itemkeys.next();
                        JSONArray item = itemObject.getJSONArray(itemkey);
                        String itemVal = item.get(0).toString();
                        ItemAllowedValuesOld.put(itemkey, itemVal);
                        itemVal = itemVal+ ">>" + serviceVal;
                        itemAllowedValues.put(itemkey, itemVal);
                    }
                }

            }

            JSONObject changeStatusJSONOrig = new JSONObject();
            Iterator fdIter = fieldDetails.iterator();
            while(fdIter.hasNext()){
                JSONObject fieldJSON = new JSONObject();
                JSONObject allowedValuesObj = new JSONObject();
                ArrayList<JSONObject> allowedValuesArray = new ArrayList<JSONObject>();
                JSONArray sortedKeyArr = new JSONArray(); //Keys of the additional field's allowed values, in their order
                JSONObject reversefieldJSON = new JSONObject();
                JSONObject reverseAllowedValues = new JSONObject();                                          
                FieldDetail fd = (FieldDetail)fdIter.next();
                Boolean isUDF = fd.getIsUDF();
                String href = fd.getHrefURL();
                String viewId =fd.getName();  
                String title = fd.getDisplayName();                
                // Depends only on the request, so every field gets the same value: true for
                // FieldFormRule URIs or action=getFieldJson.
                Boolean isFAFR = request != null && ((request.getRequestURI() != null && request.getRequestURI().contains("FieldFormRule")) || "getFieldJson".equalsIgnoreCase(request.getParameter("action")));//NO I18N
                // Reads as (reference field and not FAFR) or (CHANGE and an unwanted change
                // field).
                if(fd.getIsReferField() && !isFAFR || ((module.equals("CHANGE")) && (unwantedChangeFields.contains(viewId)))){//Reference fields are only shown for FAFR, not for request form
                    continue;
                }
                // From here on every check uses the mapped name, not the FieldDetail name.
                if(fieldMap.containsKey(viewId)){
                    viewId = fieldMap.get(viewId);
                }
                String fieldtype;
                // Additional fields use their own type. System fields prefer the major type, and
                // the overrides apply only when a major type exists. The result is then normalised
                // through getFieldTypeMap.
                if(isUDF){
                   fieldtype = fd.getType();
                }else{
                    fieldtype = fd.getMajorType();
                    if(fieldtype == null){
                       fieldtype = fd.getType();
                    }else if(viewId.equals("ASSET") && module.equals("CHANGE")){
                       fieldtype = "MultiSelect";
                    }else if(viewId.equals("COMPLETEDTIME")){
                       fieldtype = "date";
                    }else if(viewId.equals("SERVICE")&& module.equals("CHANGE")){
                       fieldtype = "MultiSelect";
                    }else if(viewId.equals("CI")&& module.equals("CHANGE")){
                       fieldtype = "MultiSelect";
                    }
                }
                if(fieldType.containsKey(fieldtype)){
                    fieldtype = fieldType.get(fieldtype);
                }

                // Only system field titles are resource keys. A missing key keeps the raw title.
                if(!isUDF){
                    try{
                        title = bnd.getString(title);
                    }
                    catch(MissingResourceException ex){
                        logger.log(Level.FINE, "field title not i18n-ed");
                    }
                        
                }
                if(fd.getAllowedValues()!=null && fd.getAllowedValues().size()>0){
                        Iterator iter =  fd.getAllowedValues().iterator();
                    if("SITE".equals(viewId)&&("INCIDENT".equals(module) || "SERVICE".equals(module))){

                        // The thread-local flags are set only for request-form calls and are
                        // cleared once the site list is loaded.
                        if(request != null && !isFAFR){
                            APIContext.getThreadLocal().put("isFromRequestForm", true);
                            APIContext.getThreadLocal().put("ignore_operation", true);
                        }

                        Map sites = getSitesToLoadAllowedValues(request);
                        iter = HdServiceDeskUtil.getAsArrayList(sites).iterator();

                        APIContext.getThreadLocal().remove("isFromRequestForm");
                        APIContext.getThreadLocal().remove("ignore_operation");
                    }
                    String val,key;
                    while(iter.hasNext()){
                       // Additional field values are display strings. Their key is the list value
                       // id, except in CHANGE, where the text itself is the key. sorted_order and
                       // the array format from this loop are filled only for additional fields.
                       if(isUDF){
                            val = iter.next().toString();
                            if(module.equals("CHANGE")){
                                key = val;
                            }else{
                                key = ((Long)fd.getListValues().get(val)).toString();
                            }
                            if(isArrayFormat){
                              JSONObject tempObj = new JSONObject();
                              tempObj.put("id", key);
                              tempObj.put("name", val);
                              allowedValuesArray.add(tempObj);
                            }
                            sortedKeyArr.put(key);
                        }else{
                          CommonListForm f =(CommonListForm) iter.next();
                          key = f.getId();
                          val = f.getName();               
                        }
                        allowedValuesObj.put(key,val);
                        // Keyed by display name, so when two values share a name the later id
                        // wins.
                        reverseAllowedValues.put(val,key);
                    }
                    // The five kept values are taken from reverseAllowedValues, which is keyed by
                    // display name. Values that share a name have already collapsed to one. The
                    // order follows JSONObject key iteration, not the source list. The reverse map
                    // still holds every value.
                    if(viewId.equals("GROUP") || viewId.equals("SITE")){ //To send only the 1st 5 group or site values as part of the JSON
                        allowedValuesObj =  new JSONObject();
                        Iterator<String> allowedKeys = reverseAllowedValues.keys();
                        for(int i=0; allowedKeys.hasNext() && i<5 ; i++){
                            String value = allowedKeys.next();
                            allowedValuesObj.put(reverseAllowedValues.get(value).toString(),value);   
                        }
                    }
                }
                if(viewId.equals("APPROVERS")){
                    fieldtype = "multipleselect";
                    JSONObject approversAllowedValues = new JSONObject();
                    approversAllowedValues = getApproverAllowedValues();
                    allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
                    reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
                }
                if(viewId.equals("SPACE")){
                    fieldtype = "multipleselect";
                }
                // SUBCATEGORY and ITEM use the chained CSI labels. GROUP and TECHNICIAN get no
                // reverse allowed values.
                if(viewId.equals("SUBCATEGORY")){
                    allowedValuesObj = subCategoryJSON;
                    fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                }
                else if(viewId.equals("ITEM")){
                    allowedValuesObj = itemAllowedValues;
                    fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                }
                else if(viewId.equals("GROUP")||viewId.equals("TECHNICIAN")){
                }
                else{
                    reversefieldJSON.put("AllowedValues",reverseAllowedValues);
                }
                if(module.equals("CHANGE") && viewId.equals("STATUS")){
                    fieldJSON.put("ALLOWEDVALUESOLD",changeStatusJSONOrig);
                }
                reversefieldJSON.put("TITLE",title);
                // Applied before both TYPE entries, so INCIDENT and SERVICE date fields show as
                // datetime in both outputs.
                fieldtype = ((("date".equalsIgnoreCase(fieldtype))&&(("INCIDENT".equals(module) || "SERVICE".equals(module)))) ? "datetime" : fieldtype );
                reversefieldJSON.put("TYPE", fieldtype);
                if(isArrayFormat){
                    if(!isUDF){
                        // For GROUP and SITE this converts the five-value subset.
                        allowedValuesArray = getArrayFromObject(allowedValuesObj);
                    }
                   fieldJSON.put("AllowedValues", allowedValuesArray);               
                }else{
                   fieldJSON.put("AllowedValues", allowedValuesObj);
                }
                fieldJSON.put("sorted_order",sortedKeyArr);
	        ArrayList fieldsList = new ArrayList();
	        fieldsList.add("REQUESTERDETAILS");
                fieldsList.add("REQUESTER_NAME");
	        fieldsList.add("EDITORID");
	        fieldsList.add("COMPLETEDDATE");
	        fieldsList.add("RESOLVEDDATE");
	        fieldsList.add("RESPONDEDDATE");
	        fieldsList.add("FR_DUETIME");
	        if(module.equals("PAGESCRIPT")){
	            fieldsList.add("ATTACHMENT");
	        }
	        // With no template (-1) the resolution field is excluded as well.
	        if(templateId==-1){
	            fieldsList.add("RESOLUTION");
	        }
	        Collections.sort(fieldsList);
                // A field is listed only when no template is given or the field has a position on
                // the template, and when it is not in the excluded list.
                if(templateId == -1 || fd.getPosition() != -1){
                  if(!fieldsList.contains(viewId)){
                    ArrayList systemFields = new ArrayList();
                    systemFields.add("STATUS");
                    systemFields.add("GROUP");
                    systemFields.add("SITE");
                    // Compared after type normalisation and case-sensitively. STATUS, GROUP and
                    // SITE never get the "not specified" option.
                    if((fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)){
                       // The "0" option is added after AllowedValues was stored. In object format
                       // the stored JSONObject is this same instance, so it picks up the entry. In
                       // array format org.json copies a collection into a new JSONArray on put, so
                       // the list is stored again below.
                       allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                       JSONObject notSepcifiedObject = new JSONObject(); 
                       notSepcifiedObject.put("id","0");
                       notSepcifiedObject.put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                       allowedValuesArray.add(0,notSepcifiedObject);
                       if(isArrayFormat){
                       fieldJSON.put("AllowedValues", allowedValuesArray);  
                       }
                    }
                    fieldJSON.put("TITLE",title);
                    fieldJSON.put("IsUDF",isUDF);
                    fieldJSON.put("TYPE", fieldtype);
                    fieldJSON.put("VALUE", viewId);
                    fieldJSON.put("HREF", href);
                    if(isUDF){
                      fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
                    }else{
                      fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
                    }
                    // Keyed by the mapped name, so a later field with the same mapped name
                    // replaces an earlier one.
                    fieldObject.put(viewId, fieldJSON);
                    reversefieldObject.put(viewId, reversefieldJSON);
                    }
                }
                // Both keys are written only inside the loop. When fieldDetails is empty (CM and
                // RELEASE always give an empty list), neither key is set, and getFieldJsonAction
                // then falls back to an empty object.
                resultFieldObject.put("FIELDOBJECT", fieldObject);
                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);

                }
            }catch(Exception e){
             logger.log(Level.INFO , "Exception in getting fields JSON  for template Id ::{0} of module :: {1}",new Object[]{templateId,module});
             logger.log(Level.SEVERE , e.getMessage(),e);
            }
        return resultFieldObject;
    }
    
    /**
     * Groups templates for a picker. SERVICE gives one category per active service, even a service
     * with no templates. INCIDENT gives one "Incident Templates" category. CHANGE gives one
     * category with no name, excluding templateid. Other modules give an empty array.
     */
    public JSONArray getAllTemplatesOfModule(String module, String templateid){
        JSONArray templates = new JSONArray();
        try{
        if(module.equals("SERVICE") || module.equals("INCIDENT")){
                boolean isCatalog = false;
                if(module.equals("SERVICE")){
                    isCatalog = true;
                    
                }
                ServiceDeskUtil.getInstance().getUserId();
                // Only used by the INCIDENT branch. The SERVICE branch builds its own criteria per
                // service.
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);
                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                // Fails on a non-numeric template id
                new Long(templateid);
                if(isCatalog){
                   DataObject dob= ServiceCatalogUtil.getInstance().getActiveServicesDO();
                   Iterator rowIter = dob.getRows("ServiceDefinition");
                   while(rowIter.hasNext()){
                       Row serviceRow = (Row) rowIter.next();
                       Long serviceId =(Long) serviceRow.get("SERVICEID");
                       String serviceName = (String)serviceRow.get("NAME");
                       JSONArray serviceTemplates = new JSONArray();
                       Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceId,QueryConstants.EQUAL);
                       Criteria getServiceTemplatesCrit =new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),(Object)Boolean.TRUE,QueryConstants.EQUAL);
                       Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                       serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                       Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List",serviceCategoryCrit);
                       while(templateRowItr.hasNext()){
                          Row templateRow = (Row)templateRowItr.next();
                          Long templateId = (Long)templateRow.get("TEMPLATEID");
                          String templateName = (String)templateRow.get("TEMPLATENAME");
                          // Matched by exact name, so a renamed default item is listed.
                          if(!templateName.equals("Default Service Item")){
                              serviceTemplates.put(new JSONObject().put("VALUE",templateId).put("TITLE",templateName));
                              }
                       }
                       JSONObject serviceCategory =new JSONObject();
                       serviceCategory.put("CATEGORY", serviceName);
                       serviceCategory.put("TEMPLATES", serviceTemplates);
                       templates.put(serviceCategory);
                   }
                }else{  
                    JSONArray incidentTemplates = new JSONArray();
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                    Criteria crt = crit.and(templateCriteria);
                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while(ruleFieldTemplates.hasNext() ){
                       Row templateRow = (Row)ruleFieldTemplates.next();
                       Long templateId = (Long)templateRow.get("TEMPLATEID");
                       String templateName = (String)templateRow.get("TEMPLATENAME");
                       if(!templateName.equals("Default Service Item")){
                        incidentTemplates.put(new JSONObject().put("VALUE",templateId).put("TITLE",templateName));
                        }
                    }
                    JSONObject templatesCategory =new JSONObject();
                    templatesCategory.put("CATEGORY", "Incident Templates");
                    templatesCategory.put("TEMPLATES", incidentTemplates);  
                    templates.put(templatesCategory);
                } 
            }else if(module.equals("CHANGE")){
                 // A non-numeric templateid throws and yields an empty array. Exclusion relies on
                 // Long.equals, so the map keys must be Long.
                 Long tempId = new Long(templateid);
                 JSONArray changeTemplates = new JSONArray();
                 ReadOnlyMap<Long,String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();
                 for(Object templateId:changeTemplatesMap.keySet()){
                     if(!templateId.equals(tempId)){
                         String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                         changeTemplates.put(new JSONObject().put("VALUE",templateId).put("TITLE",templateName));
                     }
                 }
                JSONObject templatesCategory =new JSONObject();
                templatesCategory.put("TEMPLATES", changeTemplates);
                templates.put(templatesCategory);
            }

        }catch(Exception e){
            logger.log(Level.INFO , "Exception in getting templates list  for  module :: {0}",module);
            logger.log(Level.SEVERE , e.getMessage(),e);
        }
          
      return templates;
    }      
}
