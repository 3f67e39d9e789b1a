package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WOTemplateUtil {
       private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.WOTemplateUtil.class.getName());
       private static WorkOrderUtil woUtil = null;
       
       /**
        * Only SERVICE and INCIDENT are handled. Any other module gives an empty array. Inactive
        * templates are those with ISDELETED true.
        */
       public JSONArray getInactiveTemplatesOfModule(String module){
                JSONArray inactiveTemplates = new JSONArray();
                try{
                    if(module.equals("SERVICE") || module.equals("INCIDENT")){
                                boolean isCatalog = false;
                                if(module.equals("SERVICE")){
                                    isCatalog = true;
                                }
                                ServiceDeskUtil.getInstance().getUserId();
                                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isCatalog,0);
                                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                                // Catalog templates are collected service by service, and only
                                // under services returned as active. The template named Default
                                // Service Item is always left out.
                                if(isCatalog){
                                     DataObject dob = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                                     java.util.Iterator rowIter = dob.getRows("ServiceDefinition");
                                     while(rowIter.hasNext()){
                                        Row serviceRow = (Row) rowIter.next();
                                        Long serviceId =(Long)serviceRow.get("SERVICEID");
                                        String serviceName =(String)serviceRow.get("NAME");
                                        JSONArray templates = new JSONArray();
                                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceId,0);
                                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.TRUE,0);
                                         Criteria crit=new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0);
                                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                                        java.util.Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                                        while(templateRowItr.hasNext()){
                                            Row templateRow = (Row)templateRowItr.next();
                                            Long templateId = (Long)templateRow.get("TEMPLATEID");
                                            String templateName = (String)templateRow.get("TEMPLATENAME");
                                            if(!templateName.equals("Default Service Item")){
                                                inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                                            }
                                        }
                                    }
                                }
                                else{
                                     Criteria crit=new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0);
                                     Criteria crt = crit.and(templateCriteria);
                                     java.util.Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List",crt);
                                     while(ruleFieldTemplates.hasNext()) {
                                          Row templateRow = (Row)ruleFieldTemplates.next();
                                          Long templateId = (Long)templateRow.get("TEMPLATEID");
                                          String templateName = (String)templateRow.get("TEMPLATENAME");
                                            if(!templateName.equals("Default Service Item")){
                                                inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                                            }
                                   }
                                }
                    }
                
                }catch(Exception e){
                        logger.log(Level.INFO,"Exception in getting inactive templates list  for  module :: {0}",module);
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                 
             return inactiveTemplates;
       }
       
       /**
        * Replaces the module code with its display label, and the log message below reports that
        * label. An unknown module keeps its code and gets empty name and comment. Any failure logs
        * the error, and since the puts come last, the result is then empty.
        */
       public JSONObject getSubModuleDetails(String module, Long templateId){
            JSONObject templateDetails = new JSONObject();
            try{
                String templateName = "";
                String templateComment = "";
                if (module.equals("INCIDENT")){
                    module = "Request Template";
                    Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,0));
                    Row templateRow =DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                    templateName =(String)templateRow.get("TEMPLATENAME");
                    templateComment = (String)templateRow.get("COMMENTS");
                }
                else if(module.equals("SERVICE")){
                    module = "Service Template";
                    Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true,0));
                    Row templateRow =DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                    templateName =(String)templateRow.get("TEMPLATENAME");
                    templateComment = (String)templateRow.get("COMMENTS");
                 }
                else if(module.equals("CHANGE")){
                    module = "Change Template";
                    Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"),templateId,0);
                    DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();
                    templateName = (String) changeTpltDO.getValue("ChangeTemplate","NAME",moduleCriteria);
                    templateComment = (String) changeTpltDO.getValue("ChangeTemplate","COMMENTS" ,moduleCriteria);
                }
                templateDetails.put("module", module);
                templateDetails.put("templateName", templateName);
                templateDetails.put("templateComment", templateComment);
            }catch(Exception e){
                    logger.log(Level.INFO,"Exception in getting sub module details  for template Id ::{0} of module :: {1}",new Object[]{templateId, module});
                    logger.log(Level.SEVERE, e.getMessage(), e);
                 }
            return templateDetails;
            
        }
           public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields){
        ArrayList<FieldDetail> newFdList = new ArrayList<FieldDetail>();
        ArrayList<FieldDetail> evenArray = new ArrayList<FieldDetail>();
        int fieldsCnt = fields.size();
        Integer oddIndex = 1;
        Integer evenIndex = 2;
        Integer currentPosition = 0;
                    // Fields at even positions form the first column and get odd tab indexes 1, 3,
                    // 5 and so on. Fields at odd positions are gathered separately, get even tab
                    // indexes 2, 4, 6 and so on, and are appended after the first column. Example:
                    // positions 0, 1, 2, 3 come out in the order 0, 2, 1, 3 with tab indexes 1, 3,
                    // 2, 4.
                    for(int cnt=0; cnt<fieldsCnt; cnt++){
            FieldDetail fd = fields.get(cnt);
            try{
               String name = fd.getName();
               // CIID is kept only when the Assets module is enabled. Fields with position -1 are
               // left out of the result.
               if(!("CIID".equals(name)) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                  Integer pos = fd.getPosition();
                  if(pos != -1){                                    
                      if(pos%2 == 0){    
                           newFdList.add(fd);
                           // The tab index is set on the caller's FieldDetail objects themselves.
                           fd.setTabIndex(oddIndex);
                           oddIndex = oddIndex + 2;
                      }
                      else{
                           evenArray.add(fd);
                           fd.setTabIndex(evenIndex);
                           evenIndex = evenIndex + 2;
                      }
                  // Records the slot after the last placed field, so a field that fails below
                  // carries on the sequence.
                  currentPosition = pos + 1;
                 }                
               }
            }catch(Exception e){
                     // If reading a field fails, it gets the next sequential position and is
                     // placed by the parity of its loop index rather than its position.
                     fd.setPosition(currentPosition);
                     if(cnt%2 == 0){
                           newFdList.add(fd);
                           fd.setTabIndex(oddIndex);
                           oddIndex = oddIndex + 2;
                      }
                      else{
                           evenArray.add(fd);
                           fd.setTabIndex(evenIndex);
                           evenIndex = evenIndex + 2;
                      }
                    currentPosition = currentPosition + 1;
            }
        }
        if(!evenArray.isEmpty()){   
            Iterator<FieldDetail> evenItr = evenArray.iterator();
            while(evenItr.hasNext()){
                newFdList.add(evenItr.next());
            }
        }        
        return newFdList;
    }

       public void deleteFromTemplateGroupMapping(String queueName){
            try {
                DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
                Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),queueName, 0);
                java.util.Iterator queuesIterator = queuesDO.getRows("QueueDefinition",queueNameCrit);            
                // Mappings are cleared only once no queue with this name is left.
                if(!queuesIterator.hasNext()){
                    Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"),queueName, 0);            
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    // This runs after the delete, so the subquery lists only the template ids that
                    // still have a mapping. HAS_GROUP is reset only on templates that currently
                    // have it set to true.
                    SelectQuery tempGrpMapSQL = (SelectQuery) new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
                    Column templateIDcol = Column.getColumn("TemplateToGroupMapping","TEMPLATEID").distinct();
                    tempGrpMapSQL.addSelectColumn(templateIDcol);
                    UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List");
                    Criteria hasGroup = new Criteria(new Column("RequestTemplate_List", "HAS_GROUP"), true, 0);
                    hasGrpUpdateQry.setCriteria(hasGroup.and(new Criteria(new Column("RequestTemplate_List", "TEMPLATEID"),new DerivedColumn("DerivedColAlias",tempGrpMapSQL), 9)));
                    hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", Boolean.FALSE);
                    ResourcesUtil.getInstance().update(hasGrpUpdateQry);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,ex.getMessage(), ex);
            }
                   
        }

        public JSONObject getRoleList(){
            JSONObject rolesList = new JSONObject();
            try{
                Map roles = UserAdminUtil.getInstance().getUserRoles();
                Iterator rolesIter = roles.entrySet().iterator();
                while(rolesIter.hasNext()){
                    Map.Entry roleEntry = (Map.Entry)rolesIter.next();
                    // Each role's value is used as both key and value, so roles with the same
                    // value collapse into one entry.
                    rolesList.put(roleEntry.getValue().toString(), roleEntry.getValue().toString());
                }
            }
            catch(Exception e){
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return rolesList;
        }

        //Templates Related Methods
        public Hashtable getTemplatesHash(Long templateID, Boolean selectAll) throws Exception{
                List tableNames = new ArrayList();
                tableNames.add("RequestTemplate_List");
                tableNames.add("ServiceDefinition");
                // Active-only and all-template maps are cached under separate keys. Either one is
                // tied to changes in RequestTemplate_List and ServiceDefinition.
                String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
                Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
                if (templateHash == null) {
                    // Double-checked: only one thread per instance builds the map after a cache
                    // miss.
                    synchronized (this) {
                        templateHash = (Hashtable) CacheUtil.getFromCache(key);
                        if (templateHash == null) {
                            DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
                            Iterator templateIter = templateDO.getRows("RequestTemplate_List");
                            templateHash = new Hashtable();
                            while (templateIter.hasNext()) {
                                Row row = (Row) templateIter.next();
                                templateHash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
                            }
                            CacheUtil.addToCache(key, templateHash, tableNames);
                        }
                    }
                }
                // A requested id missing from the map is looked up among deleted definitions, so a
                // removed template can still be named.
                if(templateID != null && templateHash.get(templateID)== null){
                    templateHash = (Hashtable)woUtil.getDeletedDefinition(templateHash,"RequestTemplate_List","TEMPLATEID", "TEMPLATENAME", templateID );
                }
                return templateHash;
            }

            public Long getRequestTemplateId(String name, Long currentTemplateId) throws Exception {
                // selectAll is true, so inactive template names also resolve. Passing the current
                // id lets the name of a deleted current template resolve as well.
                return (Long)SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId, true), name);
            }
            
      /**
       * Returns null when templateId is null or is not in the map. The id is written as a string.
       */
      public JSONObject getRequestTemplateAsJSON(Long templateId, Boolean selectAll) throws Exception {
        JSONObject templateJSON = null;
        if (templateId != null) {
            Hashtable templateHash = getTemplatesHash(null, selectAll);
            if (templateHash.containsKey(templateId)) {
                templateJSON = new JSONObject().put("id", templateId.toString()).put("name", templateHash.get(templateId));
            }
        }
        return templateJSON;
    }
      /**
       * Resolves the user type from userId. On any failure it logs the error and returns an empty
       * object.
       */
      public JSONObject getTemplateFieldsJSON(Long templateId,Long userId,String mode){
                JSONObject returnJson = new JSONObject();
                try{
                    String userType = ServiceDeskUtil.getInstance().getUserType(userId);
                    returnJson = getTemplateFieldsJSON(templateId, userId, mode, userType);
                }
                catch(Exception ex){
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                return returnJson;
            }

     public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, String userType) {
                JSONObject returnJson = new JSONObject();
                try{
                    JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);
                    SDResourceBundle bnd = new SDResourceBundle(userId);
                    // A locale request stored on the thread takes precedence over the user's own
                    // resource bundle.
                    if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")){
                        bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
                    }
                    Iterator<String> fieldsIterator = fieldsJson.keys();
                    while(fieldsIterator.hasNext()){
                        String fieldKey = fieldsIterator.next();
                        JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
                        // The field is cloned through its string form, so translating the label
                        // leaves the source JSON unchanged.
                        JSONObject modifiedJson = new JSONObject(fieldJson.toString());
                        // Keys starting with udf_ or res_ keep their label as stored. All other
                        // labels are treated as resource-bundle keys.
                        if(fieldJson.has("label") && !fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")){                //No I18N
                            modifiedJson.put("label", bnd.getString((String)fieldJson.get("label")));                //No I18N
                        }
                       returnJson.put(fieldKey, modifiedJson);
                    }
                }
                catch(Exception ex){
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                return returnJson;
            }
         
        public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws JSONException {
            JSONObject templateFieldsJson = null;
            try {
                
                // One LRU cache per user type and mode, keyed by template id. Entries depend on
                // the tables listed below, so the cache ties them to changes in those tables.
                String cacheName = getTemplateFieldsCacheName(userType, mode);
                ArrayList tableNames = new ArrayList();
                tableNames.add("Form_Customizer");
                tableNames.add("ColumnAliases");
                tableNames.add("CatalogResource");
                tableNames.add("Resource_Question");
                tableNames.add("SiteDefinition");
                tableNames.add("ResourceTemplateMapping");
                templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
                // An empty cached object counts as a miss, so it is rebuilt. The second read
                // inside the lock stops two threads from building the same entry.
                if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
                    long time = System.currentTimeMillis();
                    synchronized (this) {
                        templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
                        if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
                            templateFieldsJson = new JSONObject();
                            String templateName = getTemplateName(templateId);
                            DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
                            Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                            HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
                            // User-defined fields are added after the defaults, so a user-defined
                            // field with the same key replaces the default entry.
                            allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));
                            
                            // The second argument is true for technicians or in view mode.
                            ArrayList templateQuestionDetails = ServiceCatalogUtil.getInstance().getTemplateResourceQuestionsList(templateId, "Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode));
                            int position = 0;
                            if (formCustomizerDO.containsTable("Form_Customizer")) {
                                Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");
                                int oddPos = 1;
                                int evenPos = 0;
                                while (formCustIter.hasNext()) {
                                    Row formCustRow = (Row) formCustIter.next();
                                    String fieldName = (String) formCustRow.get("FIELD_NAME");
                                    // Form_Customizer field names are lower-cased to match keys in
                                    // the default and user-defined field map. Fields missing from
                                    // that map are skipped.
                                    JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
                                    if (fieldJSON != null) {
                                        fieldJSON.put("requester_can_set", formCustRow.get("EDIT"));
                                        fieldJSON.put("requester_can_view", formCustRow.get("VIEWABLE"));
                                        fieldJSON.put("is_mandatory", formCustRow.get("MANDATORY"));
                                        int templatePos = 0;
                                        // Requesters use INDEX_REQ. Technicians, and anyone in
                                        // view mode, use INDEX_TECH.
                                        if (!userType.equalsIgnoreCase("Technician") && !mode.equals("view")) {
                                            templatePos = (int) formCustRow.get("INDEX_REQ");
                                        } else {
                                            templatePos = (int) formCustRow.get("INDEX_TECH");
                                        }
                                        // Subject and description never get a position. Every
                                        // other field goes into the even or odd column by the
                                        // parity of its template index, and takes that column's
                                        // next free slot.
                                        if (!"subject".equals(fieldName) && !"description".equals(fieldName)) {
                                            if (templatePos % 2 == 0) {
                                                fieldJSON.put("position", evenPos);
                                                evenPos += 2;
                                            } else {
                                                fieldJSON.put("position", oddPos);
                                                oddPos += 2;
                                            }
                                        }
                                        templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
                                    }
                                }
                                // The next free position after the customised fields, which is
                                // passed on to addRequestExtraFields. Example: template indexes 3,
                                // 4 and 6 give positions 1, 0 and 2, leaving oddPos 3 and evenPos
                                // 4, so position is 3.
                                position = (oddPos > evenPos ? oddPos : evenPos)-1;
                            }
                            addRequestExtraFields(userType,templateFieldsJson,position,isCatalogTemplate,mode);
                            for(int i=0;i<templateQuestionDetails.size();i++){
                                String apiName = (String)templateQuestionDetails.get(i);
                                JSONObject fieldJSON = (JSONObject)allDefaultFields.get(apiName.toLowerCase());
                                templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
                            }
                            CacheUtil.addToLRUCache(cacheName, templateId, templateFieldsJson, tableNames);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }

            // Return a copy so that callers cannot change the cached object.
            return new JSONObject(templateFieldsJson.toMap());
        }

        public JSONObject getTemplateFieldsJSONForOperation(Long templateId, boolean isServiceRequest, String operationType, String userType) throws Exception {
            JSONObject templateFields;
            templateFields = getTemplateFieldsJSON(templateId, operationType, userType);
            if (isServiceRequest) {
                // Questions from removed template sections are dropped only for technicians
                // outside view mode. The removal applies to the copy returned by
                // getTemplateFieldsJSON.
                if (!"view".equalsIgnoreCase(operationType) && "Technician".equalsIgnoreCase(userType)) {
                    ArrayList removedSectionQuestions = ServiceCatalogUtil.getInstance().getRemovedTemplateSectionQuestions(templateId);
                    for (Object obj : removedSectionQuestions) {
                        String questionKey = (String) obj;
                        if (templateFields.has(questionKey)) {
                            templateFields.remove(questionKey);
                        }
                    }
                }
            }
            return templateFields;
        }

}
