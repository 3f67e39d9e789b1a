package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
    
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    
    /**
     * Creates a rule when ruleId is null; otherwise clears its action, criteria and template
     * mappings and rebuilds them from ruleObject. Returns the saved RULEID, or null when the save
     * fails.
     */
    public Long saveRuleData(JSONObject ruleObject,String tempId,String module,String jsCode,String ruleId){
        Long ruleid = null;
        try{
            //deleting the existing rule mappings before the rule is updated
            if(ruleId!=null){
                Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                // The old mappings are removed in their own transaction, committed before the rule
                // is saved in the second transaction below.
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(ruleActionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleConditionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            
            //preparing the actual rule to be created/updated
            String ruleName = ruleObject.get("RULENAME").toString();
            // The name is cut to at most 250 characters: a 300-character name keeps its first 250,
            // and shorter names stay as they are.
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0,maxLength);
            boolean result = true;
            // All RuleFormField rows are loaded once and reused for every field lookup below.
            DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField",(Criteria)null);
            DataObject dobj =  ResourcesUtil.getInstance().constructDataObject();
            if(ruleId!=null){
                Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                dobj = DataAccessUtil.getInstance().get("RuleData",ruleCriteria);
            }
            try{
                String fieldIdName = null,listener = null;
                if(ruleObject.has("FIELDID")){
                    fieldIdName = ruleObject.get("FIELDID").toString();
                    listener = ruleObject.get("LISTENER").toString();
                }
                String ruleEvent = ruleObject.get("RuleEvent").toString();
                // A missing key among these throws JSONException, caught below as a failed save.
                JSONArray ruleCriterias = new JSONArray(ruleObject.get("CRITERIAS").toString());
                JSONArray ruleActions = new JSONArray(ruleObject.get("ACTIONS").toString());
                Boolean isEnabled = ruleObject.getBoolean("ISENABLED");
                String userType = ruleObject.get("USERTYPE").toString();
                String operationType = ruleObject.get("OPERATIONTYPE").toString();
                JSONArray tempIds = new JSONArray(ruleObject.get("TEMPLATEIDS").toString());
                Integer ruleType = ruleObject.getInt("RULETYPE");
                
                Row ruleDataRow = new Row("RuleData");
                if(ruleId != null){
                    ruleDataRow = dobj.getRow("RuleData");
                }
                ruleDataRow.set("RULENAME", ruleName);
                ruleDataRow.set("USERTYPE", userType);
                ruleDataRow.set("JSCODE", jsCode);
                ruleDataRow.set("ISENABLED", isEnabled);
                ruleDataRow.set("FORMTYPE", operationType);
                ruleDataRow.set("RULETYPE", ruleType);
                // FIELDID is cleared first, so an update whose input has no FIELDID drops the
                // earlier link.
                ruleDataRow.set("FIELDID", null);
                if(fieldIdName != null){
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),fieldIdName, QueryConstants.EQUAL,true);
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);
                    if(fieldFormRow == null){
                        fieldFormRow =new Row("RuleFormField");
                         fieldFormRow.set("FIELDNAME", fieldIdName);
                         fieldFormRow.set("LISTENER",listener);
                         // The new field row goes into dobj, so it is stored in the same
                         // transaction as the rule that refers to it.
                         dobj.addRow(fieldFormRow);
                    }
                    ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                }
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
                // Event types are cached under this key and reloaded from the table on a cache
                // miss.
                DataObject ruleEventTypeDO =  (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                if(ruleEventTypeDO == null){
                    ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes",(Criteria)null);
                    CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", ruleEventTypeDO, Arrays.asList("RuleEventTypes"));
                }
                // An unknown RuleEvent makes getRow return null; the call on it throws, ending in
                // the catch below with result false and a rollback.
                Long ruleTypeId = (Long)ruleEventTypeDO.getRow("RuleEventTypes",ruleTypeCriteria).get("RULETYPEID");
                ruleDataRow.set("RULETYPEID", ruleTypeId);
                ruleDataRow.set("MODULE", module);
                if(ruleId != null){
                    dobj.updateRow(ruleDataRow);
                }else{
                    dobj.addRow(ruleDataRow);
                }
  
                // All action types are loaded once, ordered by RULEACTIONTYPEID, and searched per
                // action.
                DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes",null,"RULEACTIONTYPEID",true,-1);
                //Getting all the action fields
                if(ruleActions.length() != 0){
                     for(int i=0;i<ruleActions.length();i++){
                        JSONObject fieldAct = ruleActions.getJSONObject(i);
                        String actionType = fieldAct.get("ACTIONTYPE").toString();
                        Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),actionType, QueryConstants.EQUAL); 
                        Iterator itr = actionRowDO.getRows("RuleActionTypes", crit1);
                        // An ACTIONTYPE with no matching RuleActionTypes row makes next() throw,
                        // ending in the catch below.
                        Row row= (Row) itr.next();
                        String actionTypeId = row.get("RULEACTIONTYPEID").toString();
                        Row ruleActionMapRow = new Row("RuleActionsMap");
                        ruleActionMapRow.set("RULEID",ruleDataRow.get("RULEID"));
                        ruleActionMapRow.set("RULEACTIONTYPEID",new Long(actionTypeId));
                        dobj.addRow(ruleActionMapRow);

                        // Action type id 7 reads no FIELDS array and gets no RuleActionFieldsMap
                        // rows.
                        if(!actionTypeId.equals("7")){
                            JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");
                            for(int j=0;j<fieldArray.length();j++){
                                JSONObject fieldDet = fieldArray.getJSONObject(j);
                                String fieldId = fieldDet.get("FIELDID").toString();
                                String listen = fieldDet.get("LISTENER").toString();
                                Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
                                // The field rows link to the action map row added just above
                                // through its RULEACTIONID.
                                ruleActionFieldsRow.set("RULEACTIONID",ruleActionMapRow.get("RULEACTIONID"));
                                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),fieldId, QueryConstants.EQUAL,true);
                                Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);
                                // A name missing from the stored fields is looked up among rows
                                // added earlier in this call, so a new field name used twice gets
                                // a single RuleFormField row.
                                if(fieldFormRow == null){
                                    fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                                    if(fieldFormRow == null){
                                       fieldFormRow =new Row("RuleFormField");
                                       fieldFormRow.set("FIELDNAME", fieldId);
                                       fieldFormRow.set("LISTENER",listen);
                                       dobj.addRow(fieldFormRow); 
                                    }
                                        
                            }
                            ruleActionFieldsRow.set("FIELDID",fieldFormRow.get("FIELDID"));
                            
                            // VALUES is optional here. It must parse as a JSON array and is stored
                            // as that array's string form.
                            if(fieldDet.has("VALUES")){
                                String values = fieldDet.get("VALUES").toString();
                                JSONArray valuesArray = new JSONArray(values);
                                ruleActionFieldsRow.set("FIELDVALUE",valuesArray.toString());
                            }
                               
                            dobj.addRow(ruleActionFieldsRow); 
                            }
                        }
                    }
                }
                
               //Getting the conditions
              if(ruleCriterias.length() != 0){
                    for (int i=0;i< ruleCriterias.length();i++){
                         JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                         Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
                         ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                         String operator = ruleCriteria.get("OPERATOR").toString();
                         String condition = ruleCriteria.get("CONDITION").toString();
                         String critField = ruleCriteria.get("FIELDID").toString();
                         String critListener = ruleCriteria.get("LISTENER").toString();
                         Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),critField, QueryConstants.EQUAL,true);
                         Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);
                         if(fieldFormRow == null){
                             fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                             if(fieldFormRow == null){
                                    fieldFormRow =new Row("RuleFormField");
                                    fieldFormRow.set("FIELDNAME", critField);
                                    fieldFormRow.set("LISTENER",critListener);
                                    dobj.addRow(fieldFormRow);   
                             }
                               
                         } 
                         ruleCriteriaMapRow.set("FIELDID",fieldFormRow.get("FIELDID"));
                         ruleCriteriaMapRow.set("OPERATOR_STRING",operator);
                         ruleCriteriaMapRow.set("CONDITION_STRING",condition);
                         // VALUES is required on every condition; one RuleCriteriaFieldValues row
                         // is added per element, e.g. ["a","b"] gives two rows.
                         JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");
                         if(valuesArray.length() != 0){
                             for(int j=0;j<valuesArray.length();j++){
                                Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                String fieldVal = valuesArray.get(j).toString();
                                criteriaFieldValuesRow.set("RULECRITERIAID",ruleCriteriaMapRow.get("RULECRITERIAID"));
                                criteriaFieldValuesRow.set("FIELDVALUE",fieldVal);
                                dobj.addRow(criteriaFieldValuesRow); 
                             }
                        }
                        dobj.addRow(ruleCriteriaMapRow);

                    }
                }
                // Rule type 3 never gets template mappings, even when TEMPLATEIDS is non-empty.
                if(tempIds.length() != 0 && ruleType != 3){
                    for(int i=0;i<tempIds.length();i++){
                        Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                        ruleTemplatesMapRow.set("RULEID",ruleDataRow.get("RULEID"));
                        ruleTemplatesMapRow.set("TEMPLATEID",tempIds.get(i));
                        dobj.addRow(ruleTemplatesMapRow);                                         
                    }
                }
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if(ruleId != null){
                    ResourcesUtil.getInstance().update(dobj); 
                }else{
                    ResourcesUtil.getInstance().add(dobj);   
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // RULEID is read only after the commit succeeded.
                ruleid = (Long) ruleDataRow.get("RULEID");
                // Page scripts are regenerated only after the commit, so the rebuilt files include
                // the saved rule.
                if(module.equals("PAGESCRIPT"))
                   constructPSJSfile();
            }
            catch(Exception e){
                result = false;
                logger.log(Level.SEVERE,e.getMessage(),e);
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
                String cause = null;
                String msg = null;
                int infotype,action;
                // infotype is 2 on success and 1 on failure; action is 1 for a create and 2 for an
                // update.
                if(result){
                    infotype = 2;
                    if(ruleId == null){
                         msg = "Rule is successfully created";
                    }else{
                        msg = "Rule is successfully updated";
                    }
                }
                else{
                    infotype = 1;
                    msg = "Error in creation/updation  rule";
                    cause = "Exception thrown";
                }
                if(ruleId ==  null)
                    action = 1;
                else
                    action = 2;
                // jsCode, and RULEID only when the save succeeded, are put into ruleObject before
                // it is logged.
                ruleObject.put("jsCode", jsCode);
                if(module.equals("CHANGE")){
                    // A null or non-numeric tempId throws here and skips the system log below.
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dobj, dobj, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_template", Long.valueOf(tempId), null));
                }   
                if(ruleid != null)
                    ruleObject.put("RULEID", ruleid);
                
                // Only the first template id is logged. An empty TEMPLATEIDS array throws here, so
                // the system log is skipped, though a committed rule id is still returned.
                populateFieldFormRuleSystemLog(module,ruleObject.getJSONArray("TEMPLATEIDS").getLong(0),msg, infotype, action,cause,ruleName,ruleObject);
        
        }catch(Exception e){
           // Only tempId and module are logged here, not the exception.
           logger.log(Level.SEVERE,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
        }
        return ruleid;
   }
    
     /**
      * Groups enabled PAGESCRIPT rules by OPERATIONTYPE and writes one JavaScript file per page
      * key. Returns false if any write fails.
      */
     public Boolean constructPSJSfile()
    {
        try
        {
            JSONObject commonRules = new JSONObject();
            JSONObject mapFileName = new JSONObject();
  
            mapFileName.put("rdp_page", "ps_request_details");
            mapFileName.put("rlv_page", "ps_request_listview");
            mapFileName.put("all_page","CustomScripts");
            String fileData="";
            try
            {
                
                // If loading the rules fails, the error is logged and the files below are still
                // written, each holding an empty array, e.g. "var rdp_page=[]".
                JSONObject rulesObject = getRulesObject("PAGESCRIPT","-1","get_rules","all");
              
                   Iterator<String> eventTypeItr = rulesObject.keys();
                    while(eventTypeItr.hasNext()){
                      String event = eventTypeItr.next();
                      JSONArray rulesArray = rulesObject.getJSONArray(event);
                      for( int i=0;i<rulesArray.length();i++)
                        {
                            JSONObject ruleJson = rulesArray.getJSONObject(i);
                            Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                            String operation = ruleJson.get("OPERATIONTYPE").toString();
                            JSONArray tempArray = new JSONArray();
                            // Disabled rules are left out of the files.
                            if (isEnabled)
                            {
                                    if (commonRules.has(operation))
                                    {                                           
                                        tempArray = (JSONArray) commonRules.get(operation);
                                    }
                                tempArray.put(ruleJson);
                                commonRules.put(operation, tempArray);
                            }
                        }
                    }             
             }
            catch (Exception e)
            {
                logger.log(Level.SEVERE,"Exception while writing rule",e); 
            }
            
            Iterator<String> eventTypeItr = mapFileName.keys();
                while(eventTypeItr.hasNext())
                {
                    String operation = eventTypeItr.next();
                                            
                    // Only the three keys of mapFileName are written. An operation with no enabled
                    // rule still gets a file with an empty array, and OPERATIONTYPE values outside
                    // these keys never reach a file.
                    JSONArray rulesArray = new JSONArray();
                    if(commonRules.has(operation)){
                        rulesArray = commonRules.getJSONArray(operation);
                    }
                   
                   // Each file holds one variable named after the key, e.g. var rlv_page=[{...}].
                   fileData = "var "+operation+"="+rulesArray.toString();
                  
                    //File writting
                    String filename = "../custom/scripts/"+mapFileName.get(operation)+"_PORTALID_"+MDHThreadLocal.getHelpdesk()+".js";
                    File file = new File(filename);

                    // if file doesn't exists, then create it
                    if (!file.exists()) {
                            file.createNewFile();
                    }
                    // FileWriter without append truncates the file, so each run replaces the whole
                    // content.
                    FileWriter fr= new FileWriter(file.getAbsoluteFile());
                    BufferedWriter br = new BufferedWriter(fr);
                    fr.write(fileData);
                    fr.close();

                }
          // The timestamp changes only after all three files are written; any failure before it
          // returns false.
          GlobalConfigUtil.getInstance().updateGlobalConfigValue("timestamp", "pagescript", ""+System.currentTimeMillis());
           
        }
        catch (Exception e)
        {
          
                    return false;
        }
        return true;
       
    }
    
    /**
     * ORs one FIELDID equality per id. Returns null for an empty vector. A non-Long element is
     * logged, and the criteria built so far are returned.
     */
    public Criteria getFieldsCriteria(Vector fieldIds,String tableName){
        Criteria resultFieldCriteria = (Criteria)null;
        try{
            for(int i=0;i<fieldIds.size();i++){
                Long fieldId = (Long) fieldIds.get(i);
                if(resultFieldCriteria == null)
                 resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"),fieldId, QueryConstants.EQUAL);
                else
                 resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"),fieldId, QueryConstants.EQUAL));
        }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resultFieldCriteria;
    }
    
    public void deleteRowsFromTableWithRowIds(String tableName,String primaryKeyName, ArrayList primaryKeysList)throws Exception {
        // An empty list deletes nothing; a delete failure is logged, not rethrown.
        if(!primaryKeysList.isEmpty()){
            Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName), primaryKeysList.toArray(), 8);
            try{
                ResourcesUtil.getInstance().delete(removedRows);
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception in deleting rows from table with a given list pf primary key ids ::",e);
            }
        }
    }
    
     public void handleRulesForRemovedQuestions(Long templateId,Long resourceId,ArrayList questionIds)throws Exception{
         ArrayList fieldList = new ArrayList();
          if(!questionIds.isEmpty())
                {     
                     for(int i=0; i<questionIds.size(); i++)
                     {
                           // Each name takes the form RES_<resourceId>_QUS_<questionId>, e.g.
                           // resource 5 and question 12 give RES_5_QUS_12.
                           fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));
                     }
                      deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE",fieldList,false);
               }
     }
     
    /**
     * The list starts as a copy of newFieldSet. Each old field name is taken out of it, and an old
     * dynamic field that has a getUdfHolder and is absent from the new set is added as holder name
     * plus field name. Example: new {a,b}, old {b,c}, with c dynamic and holder h, gives [a, h.c].
     */
    public void deleteRulesForRemovedFieldsInFWTemplates(String module,long templateId,Set<String> oldFieldSet,Set<String> newFieldSet)throws Exception{
        ArrayList<String> fieldToBeDeleted = new ArrayList<>(newFieldSet);
        for (String fieldName : oldFieldSet) {
            Field field = EntityFields.getFieldByName(Entity.getByName(module), fieldName);
            if ((field == null || !field.isDynamicField() || fieldToBeDeleted.contains(fieldName))){
                 fieldToBeDeleted.remove(fieldName);
            }
            else{
               if(((DynamicField)field).getUdfHolder() != null){
                   fieldToBeDeleted.add(((DynamicField)field).getUdfHolder().getName()+"."+fieldName);
                   fieldToBeDeleted.remove(fieldName);
               }
            }
        }
        if(!fieldToBeDeleted.isEmpty()){
           // This query only checks that some rule of this module is mapped to the template; the
           // deletion below gets the same criteria again.
           SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RuleData"));
           Join rulesAndTemplates = new Join("RuleData", "RuleTemplatesMap", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
           sql.addJoin(rulesAndTemplates);
           sql.addSelectColumn(new Column("RuleData", "*"));
           sql.addSelectColumn(new Column("RuleTemplatesMap", "*"));
           sql.setCriteria(new Criteria(new Column("RuleData","MODULE"),module,QueryConstants.EQUAL).and(new Criteria(new Column("RuleTemplatesMap","TEMPLATEID"),templateId,QueryConstants.EQUAL)));
           DataObject fafrDO = DataAccessUtil.getInstance().get(sql);
            if(fafrDO.size("RuleData")>0)
                deleteRuleDetailsForRemovedFieldsForRule(new Criteria(new Column("RuleData","MODULE"),module,QueryConstants.EQUAL)
                            .and(new Criteria(new Column("RuleTemplatesMap","TEMPLATEID"),templateId,QueryConstants.EQUAL)),fieldToBeDeleted); 
        }
       
    }
}
