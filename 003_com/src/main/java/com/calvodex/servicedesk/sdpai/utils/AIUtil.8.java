package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the AI prediction features: dataset display text, enable flags, verification
 * history and data balance checks.
 */
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Builds label_1, label_2 and, for approval prediction only, label_3. Each holds the
     * URL-encoded, newline-joined distinct texts and their count.
     */
    public static JSONObject getDisplayData(String dataFor,String prediction, String language) throws Exception{
        JSONObject defaultData = new JSONObject();
        ArrayList<String> label1List = new ArrayList<>();
        ArrayList<String> label2List = new ArrayList<>();
        ArrayList<String> label3List = new ArrayList<>();
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+ "ZIA"+File.separator+"dataset"+File.separator;
        // Approval datasets live in their own subfolder under ZIA/dataset.
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            filePath = filePath + "approval" + File.separator;
        }
        String fileName = getDatasetFileName(prediction,dataFor,language);
        filePath = filePath + fileName;
        // If the dataset file is missing, the result is an empty object with no label keys.
        if (new File(filePath).exists()) {
            if (fileName.endsWith(".properties")) {
                Properties properties = new Properties();
                try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                    properties.load(fileInputStream);
                }
                // stringPropertyNames gives no order; the lists are sorted after loading.
                Set<String> datasetKeys = properties.stringPropertyNames();
               for (String datasetKey : datasetKeys) {
                   String datasetValue = properties.getProperty(datasetKey);
                   if (datasetKey.startsWith("display")) {
                       // Keys ending ".1" feed label_1 and keys ending ".0" feed label_2, the same
                       // mapping the text format uses for "1" and "0". Keys not starting with
                       // "display" are ignored.
                       if (datasetKey.endsWith(".1")) {
                           label1List.add(datasetValue);
                       } else if (datasetKey.endsWith(".0")) {
                           label2List.add(datasetValue);
                       } else if (datasetKey.endsWith(".2")) {
                           label3List.add(datasetValue);
                       }
                   }
               }
            } else {
                FileReader fileReader = new FileReader(filePath);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                    String line;
                    // Each line is "<label>;<text>" with a single-character label
                    while ((line = bufferedReader.readLine()) != null) {
                        if (!line.trim().equals("")) {
                            // A line counts only if its second character is ';', so the label must
                            // be exactly one character. Lines with any other label are skipped.
                            if (line.charAt(1) == ';') {
                                // The limit of 2 keeps any later semicolons inside the text.
                                String[] keyValuePair = line.split(";", 2);
                                String key = keyValuePair[1].trim();
                                String value = keyValuePair[0];
                                if (value.equals("1")) {
                                    label1List.add(key);
                                } else if (value.equals("0")) {
                                    label2List.add(key);
                                } else if (value.equals("2")) {
                                    label3List.add(key);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error in reading display data file", e);
                } finally {
                    fileReader.close();
                    bufferedReader.close();
                }
            }
            Collections.sort(label1List, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(label2List, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(label3List, String.CASE_INSENSITIVE_ORDER);
            // Sorting comes first so the distinct list stays in case-insensitive order. distinct
            // drops only exact repeats, so "Yes" and "yes" both stay and both count toward size.
            List<String> label1Distinct = label1List.stream().distinct().collect(Collectors.toList());
            String label1Collect = label1Distinct.stream().collect(Collectors.joining("\n"));
            // Because of the trailing newline every entry, including the last, ends in an encoded
            // "%0A". An empty list still yields "%0A" with size 0.
            label1Collect = label1Collect.concat("\n");
            // URLEncoder turns spaces into "+" and a literal plus into "%2B", so the replace below
            // only changes spaces. Example: "Needs review" plus the trailing newline becomes
            // "Needs+review%0A", then "Needs%20review%0A".
            label1Collect = URLEncoder.encode(label1Collect,"UTF-8");
            label1Collect = StringUtil.getInstance().replaceSomeString(label1Collect,"+","%20");
            JSONObject dataSet = new JSONObject();
            dataSet.put("data",label1Collect);
            dataSet.put("size",label1Distinct.size());
            defaultData.put("label_1", dataSet);
            List<String> label2Distinct = label2List.stream().distinct().collect(Collectors.toList());
            String label2Collect = label2Distinct.stream().collect(Collectors.joining("\n"));
            label2Collect = label2Collect.concat("\n");
            label2Collect = URLEncoder.encode(label2Collect,"UTF-8");
            label2Collect = StringUtil.getInstance().replaceSomeString(label2Collect,"+","%20");
            JSONObject dataSet1 = new JSONObject();
            dataSet1.put("data",label2Collect);
            dataSet1.put("size",label2Distinct.size());
            defaultData.put("label_2", dataSet1);
            // label_3 is built only for approval prediction. For other predictions, any label "2"
            // entries collected above are dropped.
            if(prediction.equalsIgnoreCase("approvalprediction")) {
                List<String> label3Distinct = label3List.stream().distinct().collect(Collectors.toList());
                String label3Collect = label3Distinct.stream().collect(Collectors.joining("\n"));
                label3Collect = label3Collect.concat("\n");
                label3Collect = URLEncoder.encode(label3Collect, "UTF-8");
                label3Collect = StringUtil.getInstance().replaceSomeString(label3Collect, "+", "%20");
                dataSet = new JSONObject();
                dataSet.put("data", label3Collect);
                dataSet.put("size", label3Distinct.size());
                defaultData.put("label_3", dataSet);
            }
        }
        return defaultData;
    }
    
    public static JSONObject getDataToDisplay(String prediction) throws Exception{
        JSONObject resultObj = new JSONObject(); 
        boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();
        if(prediction.equalsIgnoreCase("approvalprediction")) {
            // With no supported languages configured, only English is returned, keyed "English"
            // with locale en_US.
            if(AIConstants.MLAP_SUPPORTED_LANGUAGES.isEmpty()){
                    JSONObject displayObj = new JSONObject();
                    displayObj.put("customdata",getDisplayData("custom", prediction, "English"));
                    displayObj.put("displaydata",getDisplayData("display", prediction, "English"));
                    displayObj.put("locale_code", "en_US");
                    resultObj.put("English",displayObj);
               
            }else{
                for(String key:AIConstants.MLAP_SUPPORTED_LANGUAGES.keySet()){
                    String lang = AIConstants.MLAP_SUPPORTED_LANGUAGES.get(key);
                    // Without the localization license only the English entry is kept. Entries are
                    // keyed by language name and carry the map key as locale_code.
                    if(multiLingualLicense || "english".equalsIgnoreCase(lang)){
                        JSONObject customDataObj = getDisplayData("custom", prediction, lang); 
                        JSONObject displayDataObj = getDisplayData("display", prediction, lang);
                        JSONObject displayCustomOject = new JSONObject();
                        displayCustomOject.put("customdata",customDataObj);
                        displayCustomOject.put("displaydata",displayDataObj);
                        displayCustomOject.put("locale_code", key);
                        resultObj.put(lang,displayCustomOject);
                    }
                }
            }
             // Verified email approval data is added for approval prediction regardless of
             // languages or license.
             JSONObject verifiedDataObj = getDisplayData("custom", prediction, "verified-emailapproval");
             JSONObject verifiedData = new JSONObject();
             verifiedData.put("customdata",verifiedDataObj);
             resultObj.put("verified-emailapproval",verifiedData);

        }else{
            // Other predictions get a single "defaultdata" entry with no language.
            JSONObject displayData = getDisplayData("display",prediction,null);
            resultObj.put("defaultdata",displayData);
        }
        return resultObj;
    }
    public static void updateApprovalPrediction(String option) throws Exception{
        // Sets ENABLED on every module mapping of the approval prediction; the option string is
        // stored as given.
        UpdateQuery enabledisableQuery = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
        enabledisableQuery.setUpdateColumn("ENABLED",option);
        enabledisableQuery.addJoin(new Join("Zia_Module_Prediction_Mapping","ZIA_PREDICTIONS",new String[]{"PREDICTIONID"},new String[]{"ID"},2));
        Criteria predictioncriteria = new Criteria(new Column("ZIA_PREDICTIONS","INTERNALNAME"),"approvalprediction",0);
        enabledisableQuery.setCriteria(predictioncriteria);
        ResourcesUtil.getInstance().update(enabledisableQuery);
            logger.log(Level.INFO, "prediction updated successfully");
    }
    public static void disableApprovalAcknowledgementNotification() throws Exception {
        String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
        // Writes only when the current value is exactly "true". Any other value, including null,
        // is left untouched.
        if("true".equals(enableAcknowledgeNotification)){
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "false");
        }
    }
    /**
     * Returns the flag as a string, "true" or "false".
     */
    public static String getApprovalPrediction() throws Exception{
        Boolean isEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request","approvalprediction");
        if(isEnabled){
            return "true";
        }
        return "false";
    }

    /**
     * Only request, change, release, purchase_order and purchase_request are mapped. Any other
     * module returns null, and the first getString in the callers then throws
     * NullPointerException.
     */
    private static JSONObject getHistoryColumnObject(String module){
        JSONObject historyColumnObject = null;

        switch (module){
            case "request" :{
                historyColumnObject = new JSONObject(){{
                   put("table", "WorkOrderHistory");
                   put("entityId", "WORKORDERID");
                   put("operationOwnerId", "OPERATIONOWNERID");
                   put("operationTime", "OPERATIONTIME");
                   put("operation", "OPERATION");
                   put("historyId", "HISTORYID");
                }};
            }break;
            case "change" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "ChangeHistory");
                    put("entityId", "CHANGEID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "release" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "ReleaseHistory");
                    put("entityId", "RELEASEID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_order" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "POHistory");
                    put("entityId", "PURCHASEORDERID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_request" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "PRHistory");
                    put("entityId", "REQUESTID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
        }
        return historyColumnObject;
    }

    private static Long createHistoryRow(String module, Long entityId, Long loggedInUser, String operation) throws Exception{
        JSONObject historyColumnObject = getHistoryColumnObject(module);
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row(historyColumnObject.getString("table"));
        historyRow.set(historyColumnObject.getString("entityId"), entityId);
        historyRow.set(historyColumnObject.getString("operationOwnerId"), loggedInUser);
        historyRow.set(historyColumnObject.getString("operationTime"), System.currentTimeMillis());
        historyRow.set(historyColumnObject.getString("operation"), operation);
        historyDO.addRow(historyRow);
        DataAccessUtil.getInstance().add(historyDO);
        // The id is read after the add, since the diff rows need the HISTORYID that the insert
        // stores on this row.
        return historyRow.getLong(historyColumnObject.getString("historyId"));
    }

    /**
     * Covers the same five modules as the history mapping. Only the purchase order and purchase
     * request diff tables list an operation column.
     */
    private static JSONObject getHistoryDiffColumnObject(String module){
        JSONObject historyDiffColumnObject = null;
        switch (module){
            case "request" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "WorkOrderHistoryDiff");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "change" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "ChangeHistoryDiff");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "release" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "ReleaseHistoryDiff");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_order" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "POHistoryDiff");
                    put("operation", "OPERATION");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_request" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "PRHistoryDiff");
                    put("operation", "OPERATION");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
        }
        return historyDiffColumnObject;
    }

    /**
     * The row is returned unsaved, so the caller can add all diffs for one history entry in a
     * single add.
     */
    private static Row createHistoryDiffRow(String module, String operation, String columnName, String currentValue, Long historyId){
        JSONObject historyDiffColumnObject = getHistoryDiffColumnObject(module);
        Row historyDiffRow = new Row(historyDiffColumnObject.getString("table"));
        historyDiffRow.set(historyDiffColumnObject.getString("columnName"), columnName);
        historyDiffRow.set(historyDiffColumnObject.getString("currentValue"), currentValue);
        historyDiffRow.set(historyDiffColumnObject.getString("historyId"), historyId);
        // Only some history diff tables carry an operation column
        String operationColumn = historyDiffColumnObject.optString("operation");
        if (!operationColumn.isEmpty()) {
            historyDiffRow.set(operationColumn, operation);
        }
        return historyDiffRow;
    }

    public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception {
        Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
        // Lowercased so the module matches the case labels in the column mappings. module and
        // entityid are required; getString and getLong throw if either is absent.
        String module = verifyJSON.getString("module").toLowerCase();
        Long entityId = verifyJSON.getLong("entityid");
        String operation = verifyJSON.optString("operation");
        String content = verifyJSON.optString("mailcontent");
        String prediction = verifyJSON.optString("prediction");
        String verifiedas = verifyJSON.optString("verifiedas");
        boolean parserPrediction = verifyJSON.optBoolean("parser_prediction");
        String verifiedAction = verifyJSON.optString("verifiedAction");
        // parser_prediction defaults to false when absent, so the per-module history path is the
        // default.
        if(!parserPrediction) {
            // The history row is inserted first because every diff row points at its HISTORYID.
            Long historyId = createHistoryRow(module, entityId, loggedInUser, operation);
            DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
            historyDiffDO.addRow(createHistoryDiffRow(module, operation, "APPROVAL_MAIL_CONTENT", content, historyId));
            historyDiffDO.addRow(createHistoryDiffRow(module, operation, "ZIA_PREDICTED_AS", prediction, historyId));
            historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_AS", verifiedas, historyId));
            // optString returns "" for a missing key, so the action row is written only when an
            // action was sent.
            if (!verifiedAction.isEmpty()) {
                historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_ACTION", verifiedAction, historyId));
            }
            DataAccessUtil.getInstance().add(historyDiffDO);
        }else {
            // This path always writes to the work order history tables, whatever module was sent.
            DataObject hisdaob = ResourcesUtil.getInstance().constructDataObject();
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(entityId, loggedInUser, operation);
            hisdaob.addRow(hisRow);

            DataAccessUtil.getInstance().add(hisdaob);
            DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
            String props = verifyJSON.optString("props");
            String actions = verifyJSON.optString("actions");
            if(props!= null && ! props.isEmpty()){
                Row woHistoryDiffRowForParser = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowForParser.set("COLUMNNAME", "VERIFIED_PROPS");
                woHistoryDiffRowForParser.set("CURRENT_VALUE",props);
                woHistoryDiffRowForParser.set("HISTORYID",hisRow.get("HISTORYID"));
                hisdiff.addRow(woHistoryDiffRowForParser);
            }
            if(actions!= null && ! actions.isEmpty()){
                Row woHistoryDiffRowForParser = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowForParser.set("COLUMNNAME","VERIFIED_ACTIONS");
                woHistoryDiffRowForParser.set("CURRENT_VALUE",actions);
                woHistoryDiffRowForParser.set("HISTORYID",hisRow.get("HISTORYID"));
                hisdiff.addRow(woHistoryDiffRowForParser);
            }
                // USER_VERIFIED_AS is written even when empty, whereas the props and actions rows
                // are skipped when empty.
                Row woHistoryDiffRowForParser = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowForParser.set("COLUMNNAME", "USER_VERIFIED_AS");
                woHistoryDiffRowForParser.set("CURRENT_VALUE",verifiedas);
                woHistoryDiffRowForParser.set("HISTORYID",hisRow.get("HISTORYID"));
                hisdiff.addRow(woHistoryDiffRowForParser);
                DataAccessUtil.getInstance().add(hisdiff);
        }
    }
    public static Boolean isBalancedData(JSONArray label1JSON, JSONArray label2JSON, String action) throws Exception{
        logger.log(Level.FINE,"inside arr balanced data::app::{0}::rej::{1}",new Object[]{label1JSON, label2JSON});
        JSONObject dataObj = AIUtil.getWizardContent(action);
        JSONArray customLabel1 = new JSONArray();
        JSONArray customLabel2 = new JSONArray();
        if(dataObj.has("label_1_array")) {
            customLabel1 = dataObj.getJSONArray("label_1_array");
        }
        if(dataObj.has("label_2_array")) {
            customLabel2 = dataObj.getJSONArray("label_2_array");
        }
        logger.log(Level.FINE,"customLabel1::{0}::customLabel2{1}::",new Object[]{customLabel1, customLabel2});
        // The counts include the samples already saved in the wizard content for this action, as
        // well as the ones passed in.
        int label1Count = label1JSON.length() + customLabel1.length();
        int label2Count = label2JSON.length() + customLabel2.length();
        logger.log(Level.INFO,"label 1 count::{0}::label 2 count::{1}",new Object[]{label1Count, label2Count});
        int minCount = label1Count;
        int totalData = label1Count + label2Count;
        if(label2Count < label1Count){
            minCount = label2Count;
        }
        logger.log(Level.INFO,"mincount::{0}",minCount);
        // Data is balanced when the smaller class is at least 40% of all samples, using integer
        // division. Example: 6 and 4 gives 4*100/10 = 40, which is balanced; 7 and 4 gives 400/11
        // = 36, which is not. With no samples at all, totalData is 0 and the division throws
        // ArithmeticException.
        int minPercentage = minCount*100/totalData;
        logger.log(Level.INFO,"minper::{0}",minPercentage);
        if(minPercentage<40){
            return false;
        }
        return true;
    }

    /**
     * Same 40% rule as above, counting the keys of each object.
     */
    public static Boolean isBalancedData(JSONObject label1JSON, JSONObject label2JSON) throws Exception{
        logger.log(Level.INFO,"inside balanced data::");
        int minCount = label1JSON.length();
        int totalData = label1JSON.length() + label2JSON.length() ;
        if(label2JSON.length() < label1JSON.length()){
            minCount = label2JSON.length();
        }
        logger.log(Level.INFO,"mincount::{0}",minCount);
        // Two empty objects make totalData 0, and this throws ArithmeticException.
        int minPercentage = minCount*100/totalData;
        logger.log(Level.INFO,"minper::{0}",minPercentage);
        if(minPercentage<40){
            return false;
        }
        return true;
    }

    public static boolean modelAvailable(String action, Long moduleId) throws Exception{
        boolean modelAvailable = false;
        String model=null;
        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
        if(ziaModel != null){
            model = ziaModel.getModelId();
        }
        if(model != null) {
            // Returns true only when the module has an active model and an entry with that model
            // id exists under ZIA/output in the root directory.
            String modelPath = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA"+File.separator+"output"+File.separator+model;
            logger.log(Level.INFO,"modelpath::{0}",modelPath);
            File mfile = new File(modelPath);
            logger.log(Level.INFO,"file exists::{0}",mfile);
            if(mfile.exists()){
                modelAvailable = true;
            }
        }
        return modelAvailable;
    }

    public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception{
        if(prediction.equalsIgnoreCase("approvalprediction")){
        	// Boolean.parseBoolean gives false for null or anything other than "true", so a
        	// missing flag counts as not yet enabled.
        	return !Boolean.parseBoolean(getAIProperty("approval_prediction_enabled_once"));
        }else if(prediction.equalsIgnoreCase("reopenprediction")){
            return !Boolean.parseBoolean(getAIProperty("reopen_prediction_enabled_once"));
        }else {
            // For other predictions, "not yet enabled" means the action is off and no default
            // model exists for the module.
            ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
            Boolean isActionEnabled = aiModule.getActionEnabled();
            String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(aiModule.getId());
            logger.log(Level.INFO,"action enabled:::{0}::def model::{1}",new Object[]{isActionEnabled,defaultModel});
            if (!isActionEnabled && defaultModel == null) {
                return true;
            }
        }
        return false;
    }
}
