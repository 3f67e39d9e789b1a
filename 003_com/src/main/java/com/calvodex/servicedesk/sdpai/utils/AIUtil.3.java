package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Decides whether Zia suggestions may be shown on work order woId for loggedInUser, from its
     * trash, reopen, completion and approval state and then from the user's access and roles.
     */
    public static boolean getStatusRoleCheckForZia(long woId,boolean isInternalCall,Long loggedInUser) throws Exception{
        boolean showSuggestion = true;
        ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList("IS_CATALOG_TEMPLATE", "ISSHARED", "REQUESTERID", "OBOID", "DEPTID", "SITEID", "ISPARENT"));//No I18N
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID", "REOPENED", "APPR_STATUSID", "EDITORID", "OWNERID"));//No I18N
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woId, reqTablesList);
        Row wosRow = woDO.getRow("WorkOrderStates"); //No I18N
        Long currentStatus = (Long) wosRow.getLong("STATUSID"); //No I18N
        boolean isReOpened = wosRow.getBoolean("REOPENED"); //No I18N
        // A work order whose ISPARENT is false is treated as trashed.
        boolean isTrash =  !woDO.getRow("WorkOrder").getBoolean("ISPARENT");//No I18N
        Long currentApprStatus = wosRow.getLong("APPR_STATUSID");//No I18N
        // Suggestions are shown only for a live request that is not reopened, not in a completed
        // status and has no approval status set at all.
        if(!isTrash && (!isReOpened && !completedStatusIds.contains(currentStatus)) && (currentApprStatus==null))
        {
                    // Internal calls skip the per-request access check but still go through the
                    // role checks below.
                    if (!isInternalCall) {//Checking access level for the request
                        if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId,woDO, null)){
                            showSuggestion = false;
                        }
                    }
                    if(showSuggestion){
                        if (MDHUsers.getInstance().isPortalTechnician(loggedInUser)) { // If logged in user is portal technician
                            String[] rolesToHave = {"CreateRequests", "ModifyRequests"};
                            boolean hasRoles = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave,loggedInUser, true);
                            if(!hasRoles){
                                showSuggestion = false;
                            }
                        } else {
                            // Not a portal technician
                            Long allowedToModifyRequest = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, "Requester", (DataObject) woDO, false);
                            // Only a return of exactly 1 counts as allowed; any other value hides
                            // the suggestion.
                            if (!allowedToModifyRequest.equals(1L)) { // not allowed (access level) so user should not see the apply suggestion
                                showSuggestion = false;
                            }
                        }
                    }
        }else{
           // No suggestion for trashed, reopened, completed or approval-pending requests
            showSuggestion = false;
        }
        return showSuggestion;
    }

    /**
     * Returns true only when the status and role check passes and no discard, recommendation or
     * applied record for this work order and action stops it.
     */
    public static boolean canProceedAISuggestion(long woId, String action,boolean isInternalCall,Long loggedInUser) throws Exception{      

        boolean canProceed = true;
        boolean isUserDiscarded = false;
        boolean isTechDiscarded = false;
        boolean isRecommended = false;
        boolean isApplied = false;
        boolean statusRoleCheckForSuggestion = getStatusRoleCheckForZia(woId,isInternalCall,loggedInUser);
        if(statusRoleCheckForSuggestion){       
        String associatedRole = getAssociatedUserRole(woId);
        // Any action other than "categoryprediction" (case-insensitive) is treated as a template
        // suggestion.
        if(action.equalsIgnoreCase("categoryprediction")){
            action="category";
        }else{
            action="template";
        }
        JSONArray children = new JSONArray().put(new JSONObject().put("field", "action").put("condition", "=").put("value", action).put("logical_operator", "AND"));
        JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woId);
        search_cri.put("children", children);
        JSONObject list_info = new JSONObject();                                    
        list_info.put("search_criteria",search_cri);
        JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail", list_info, null, true, false);
        // Only exactly one discard record is read; with none, or with more than one, every flag
        // stays false and the suggestion is allowed.
        if(result.length() == 1){
            JSONObject discardDetails = result.optJSONObject(0);
            logger.log(Level.INFO,"discard details::{0}",discardDetails);
            isUserDiscarded = (boolean) discardDetails.get("is_user_discarded");
            isTechDiscarded = (boolean) discardDetails.get("is_tech_discarded");
            isRecommended = (boolean) discardDetails.get("is_recommended");
            isApplied = (boolean) discardDetails.get("is_applied");
        }
        // An applied or recommended suggestion blocks everyone, whatever their role or discard
        // state.
        if(isApplied||isRecommended){
            canProceed = false;
        }else{
            // a requester's discard stops only requesters
            if("requester".equals(associatedRole) && isUserDiscarded){
                canProceed = false;
            }else{
                // a technician's discard stops everyone
                if(isTechDiscarded){
                    canProceed = false;              
                }
            }
        }
        }else{
            logger.log(Level.INFO, "Zia prediction is stopped based on its current status / approval status / Role");
            canProceed = false;
        }

        return canProceed;

    }


    /**
     * Builds the Zia action list grouped by module name, for example
     * {"general":[{"approvalprediction":{...}}],"request":[{"categoryprediction":{...}}]}, and
     * caches it under ZIA_MODULE_JSON.
     */
    public static JSONObject getZIAActionList() throws Exception{

                // Every table this method reads, including both accuracy tables queried per row,
                // is listed so the cached entry is registered against all of them.
                List tableNames = new ArrayList(); //No I18N
                tableNames.add("ZIA_PREDICTIONS"); //No I18N
                tableNames.add("Zia_Module_Prediction_Mapping"); //No I18N
                tableNames.add("AI_TrainingDetail"); //No I18N
                tableNames.add("AI_TrainingJob"); //No I18N
                tableNames.add("AI_ZIAModel"); //No I18N
                tableNames.add("ZIA_CumulativeAccuracy"); //No I18N
                tableNames.add("AI_AccuracyDetails"); //No I18N
                JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON"); //No I18N
                // The query runs only on a cache miss; an empty result is cached as an empty
                // object too.
                if(moduleObj==null){
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS")); //No I18N
                sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "ID")); //No I18N
                sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME")); //No I18N
                sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "DISPLAYNAME")); //No I18N
                SortColumn predictionSort = new SortColumn(Column.getColumn("ZIA_PREDICTIONS", "ID"), Boolean.TRUE);
                sql.addSortColumn(predictionSort);
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ID")); //No I18N
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "PREDICTIONID")); //No I18N
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ENABLED")); //No I18N
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "MODULEID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "JOBID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "JOBID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "STATUS")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "ENABLED")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "MODULEID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "TRAININGID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "LASTUPDATETIME")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "LASTUPDATEDBY")); //No I18N


                Join predictionJoin = new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping", new String[]{"ID"}, new String[]{"PREDICTIONID"}, 2);
                sql.addJoin(predictionJoin);
                
                // Only prediction mappings for the request entity are loaded.
                Criteria requestCriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "MODULEID"), SDModuleUtil.getEntityID("request"), 0); //No I18N
                sql.setCriteria(requestCriteria);

                Join trainingJoin = new Join("Zia_Module_Prediction_Mapping", "AI_TrainingJob", new String[]{"ID"}, new String[]{"MODULEID"}, 1);
                sql.addJoin(trainingJoin);
                
                Join trainingdetailJoin = new Join("AI_TrainingJob", "AI_TrainingDetail", new String[]{"JOBID"}, new String[]{"JOBID"}, 1);
                sql.addJoin(trainingdetailJoin);

                Join ziamodelJoin = new Join("Zia_Module_Prediction_Mapping", "AI_ZIAModel", new String[]{"ID"}, new String[]{"MODULEID"}, 1);
                sql.addJoin(ziamodelJoin);

                DataObject moduleDO = ResourcesUtil.getInstance().get(sql);

                moduleObj = new JSONObject();
                JSONObject propertyObj = null;
                String moduleName = null;
                JSONArray proparray = null;

              if (!moduleDO.isEmpty() && moduleDO.containsTable("ZIA_PREDICTIONS")) {
                  Iterator moduleItr = moduleDO.getRows("ZIA_PREDICTIONS");
                  while (moduleItr.hasNext()) {
                      JSONObject propObject = new JSONObject();
                      String actionname = null;
                      Row modRow = (Row) moduleItr.next();

                      Criteria modulepredictionCriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "PREDICTIONID"), modRow.get("ID"), 0); //No I18N
                      Row modulepredictionRow = moduleDO.getRow("Zia_Module_Prediction_Mapping", modulepredictionCriteria); //No I18N

                    // moduleId is the mapping row's own ID, not its MODULEID column; the
                    // training-job, model and accuracy tables all key their MODULEID on this
                    // mapping row ID.
                    Long moduleId = (Long) modulepredictionRow.get("ID");

                    actionname = (String) modRow.get("INTERNALNAME");
                    // approvalprediction is grouped under "general"; every other action goes under
                    // "request".
                    if(actionname.equalsIgnoreCase("approvalprediction")){
                        moduleName = "general";
                    }                    
                    else{
                        moduleName = "request";
                    }
                    
                    propertyObj = new JSONObject();
                    // Actions sharing a module name are appended to the same array, each wrapped
                    // in an object keyed by its action name.
                    if(moduleObj.has(moduleName)){
                        proparray = moduleObj.getJSONArray(moduleName);
                    }else{
                        proparray = new JSONArray();
                    }
                    
                    propertyObj.put("actionname", actionname);
                    propertyObj.put("displayname", (String) modRow.get("DISPLAYNAME"));
                    propertyObj.put("is_action_enabled", (Boolean) modulepredictionRow.get("ENABLED"));
                    
                    Long trainingId=null;                    
                    if(moduleDO.containsTable("AI_ZIAModel")){             
                    
                    // Only the enabled model for this mapping supplies trainedon and trainedby;
                    // with no enabled model both keys are left out.
                    Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0);//No I18N
                    modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));

                    Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);//No I18N

                    if(modelRow!=null){

                    trainingId = (Long) modelRow.get("TRAININGID");//No I18N
                    Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");//No I18N
                    Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");//No I18N

                    String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));//No I18N                    
                    // For example, a stored time is rendered as "2020-01-31 14:05:09".
                    String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");//No I18N                    
                    propertyObj.put("trainedon", timeToDisplay); //No I18N
                    propertyObj.put("trainedby", userName); //No I18N
                }
                    }
                    if(moduleDO.containsTable("AI_TrainingDetail")){         

                    // The training status comes from the enabled model's TRAININGID, so it
                    // describes that model's training run.
                    Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId, 0);//No I18N                    
                    Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);//No I18N

                    if(trRow!=null){

                    String status = (String) trRow.get("STATUS");//No I18N
                    propertyObj.put("trainingstatus", status); //No I18N
                }
                    }
                    String accuracyTable="ZIA_CumulativeAccuracy"; 
                    String accuracyTableid="ID"; 
                    String moduleIdColumn="MODULEID"; 
                    String accuracyOnColumn="ACCURACY_ON"; 
                    String accuracyColumn="ACCURACY";

                    // Category and template predictions read AI_AccuracyDetails; every other
                    // action reads ZIA_CumulativeAccuracy, and both tables use the same column
                    // names.
                    if(actionname.equalsIgnoreCase("categoryprediction") || actionname.equalsIgnoreCase("templateprediction")){
                        accuracyTableid="ID"; 
                        accuracyTable="AI_AccuracyDetails"; 
                        moduleIdColumn="MODULEID"; 
                        accuracyOnColumn="ACCURACY_ON"; 
                        accuracyColumn="ACCURACY";                       
                    }

                    SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, accuracyTableid));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, moduleIdColumn));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, accuracyOnColumn));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, accuracyColumn));
                    Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable, moduleIdColumn), moduleId, 0); //No I18N
                    accsql.setCriteria(accuracyCri);
                    // Sorted by ACCURACY_ON descending so the first row is the latest accuracy.
                    SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable, accuracyOnColumn), false);
                    accsql.addSortColumn(accsc);
                    DataObject accDO = ResourcesUtil.getInstance().get(accsql);
                    Integer accuracy = 0;
                    // The accuracy key is added only when accuracy rows exist; it falls back to 0
                    // if the first row cannot be read.
                    if (!accDO.isEmpty()) {
                        Row accuracyRow = accDO.getFirstRow(accuracyTable);
                        if (accuracyRow != null) {
                            accuracy = (Integer) accuracyRow.get(accuracyColumn);
                        }
                        propertyObj.put("accuracy", accuracy);
                    }

                    propObject.put(actionname, propertyObj);
                    proparray.put(propObject);

                    moduleObj.put(moduleName, proparray);

                }
                }
                CacheUtil.addToCache("ZIA_MODULE_JSON", moduleObj, tableNames);
                }
                return moduleObj;
            }

        /**
         * Lists the request actions Zia may suggest; an action counts only when it is enabled and
         * has a default model, and category is checked before template.
         */
        public static ArrayList getZiaSuggestionList() throws  Exception{
            ArrayList ziaAllowedList=new ArrayList();
            ZiaPredictionModule categoryPrediction=AIModuleDAO.getInstance().getModule("request","categoryprediction");//No I18N
            if(categoryPrediction.getActionEnabled()){
                String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(categoryPrediction.getId());
                if(defaultModel!=null)
                    ziaAllowedList.add(categoryPrediction.getAction());
            }
            ZiaPredictionModule templatePrediction=AIModuleDAO.getInstance().getModule("request","templateprediction");//No I18N
            if(templatePrediction.getActionEnabled()){
                String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(templatePrediction.getId());
                if(defaultModel!=null)
                    ziaAllowedList.add(templatePrediction.getAction());
            }
            return ziaAllowedList;
        }
        
        /**
         * True when at least one Zia suggestion action is currently allowed.
         */
        public static Boolean canZiaSuggests() throws  Exception{
            return getZiaSuggestionList().size()>0;
        }

        /**
         * Matches action against the values returned by getAction(), and rebuilds the list on
         * every call.
         */
        public static boolean isZiaSuggestionEnabled(String action) throws  Exception{
            return getZiaSuggestionList().contains(action);
        }

    /**
     * An empty field list leaves the result false.
     */
    public static boolean canDoCategoryPrediction(Long templateId) throws Exception{
        //	canDoCategoryPrediction - check whether category prediction can be done for the request
        //	(CATEGORYID field has a position above 0 and no default value).
        boolean canDoCategoryPrediction = false;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Iterator<FieldDetail> fdIter = templateArray.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            logger.log(Level.FINE, "field name::{0}::default::{1}::enabled::{2}::view::{3}::pos::{4}", new Object[]{fd.getName(), fd.getDefaultValue(), fd.getEnabled(), fd.getViewable(), fd.getPosition()});
            // Enabled and viewable are only logged; just the name, position and default value
            // decide.
            if (fd.getName().equals("CATEGORYID") && (fd.getPosition() > 0)
                    && (fd.getDefaultValue() == null)) {
                canDoCategoryPrediction = true;
            }
        }
        logger.log(Level.INFO, "canDoCategoryPrediction:::{0}", canDoCategoryPrediction);
        return canDoCategoryPrediction;
    }

    /**
     * Returns false when the template is not among those the current user can see, or when it is a
     * catalog template and ServiceCatalog is not enabled.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception{
        boolean checkScope = true;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
        // The user's visibility criteria and the template ID must both match the same cached row.
        tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);//No I18N
        if (tempRow != null) {
            if (tempRow.getBoolean("IS_CATALOG_TEMPLATE") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
                checkScope = false;
                logger.log(Level.INFO, "Zia predicted template cannot be shown because service catalog module is not available for the current license");
            }
        } else {
            logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : {0}", userId);
            checkScope = false;
        }
        return checkScope;
    }

}
