package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for Zia training. They read technician-verified predictions, build labelled mail
 * sets, create training history and jobs, and count dataset rows.
 */
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Returns the predictions used for accuracy, within the window from getAccuracyDateCriteria
     * (index 0 is the start, index 1 the end). This is not a pure read: both branches delete data
     * before querying.
     */
    public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception
    {
        Long[] timePeriod = getAccuracyDateCriteria();
        Long fromTime = timePeriod[0];
        Long toTime = timePeriod[1];
        logger.log(Level.INFO, "for accuracy::from::{0}::to::{1}", new Object[]{fromTime, toTime});

        DataObject returnObj = new WritableDataObject();
        if("parser".equalsIgnoreCase(action))
        {
            // For "parser" this call also removes parser notifications, and it passes fromTime.
            ZiaParserNotificationUtil.getInstance().deleteParserNotifications(fromTime);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ZIA_PARSERPREDICTION"));
            sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "PARSEID"));
            sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"));
            sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISVALID"));
            sq.addJoin(new Join("ZIA_PARSERPREDICTION", "ZIA_PARSERPREDICTION_PROPERTIES", new String[]{"PARSEID"}, new String[]{"PARSEID"}, 2));
            Criteria fromCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"), fromTime, 4);
            Criteria toCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"), toTime, 6);
            sq.setCriteria(fromCriteria.and(toCriteria));
            returnObj = DataAccessUtil.getInstance().get(sq);
        }
        else
        {
            // Any action other than "parser" or "reopenprediction" falls through to the approval
            // table.
            String tableName = "ZIA_ApprovalPrediction";
            String columnName1 = "ACTION_DATE";
            String columnName2 = "PREDICTION";
            if ("reopenprediction".equalsIgnoreCase(action))
            {
                tableName = "ZIA_ReopenPrediction";
                columnName1 = "ACTION_DATE";
                columnName2 = "PREDICTION";
            }

            DataObject dobj = ResourcesUtil.getInstance().get(tableName,(Criteria) null );

            ArrayList<Long> zids = new ArrayList<>();
            Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
            // For approval, the delete targets ZIA_PREDICTION_INDEX rows whose ZID belongs to the
            // snapshot rows matching delcri. For reopen, delcri stays on the prediction table
            // itself.
            if ("approvalprediction".equalsIgnoreCase(action)) {
                Iterator<Row> predictionIter = dobj.getRows(tableName, delcri);
                while (predictionIter.hasNext()) {
                    zids.add(predictionIter.next().getLong("ZID"));
                }
                delcri = new Criteria(Column.getColumn("ZIA_PREDICTION_INDEX", "ZID"), zids.toArray(), 8);
            }
            logger.log(Level.FINE, "delcri::{0}", delcri);

            // This runs on every accuracy call, so repeated calls keep removing rows at the
            // fromTime boundary.
            ResourcesUtil.getInstance().delete(delcri);
            Criteria cri = new Criteria(Column.getColumn(tableName,columnName1),fromTime,5);
            cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
            cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));

            returnObj = dobj.getDataObject(tableName, cri);
        }

        return returnObj;
    }

    /**
     * Returns verified approval or reopen predictions, together with their platform-AI rows, in a
     * window that ends now. The window starts at the EXECUTION_START_TIME of the AIUpdateSchedule
     * task input. If that row is absent, the start is 0, so every verified row up to now is
     * returned.
     */
    public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception
    {
        Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();

        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base={"SCHEDULE_ID"};
        Join j0=new Join("Task_Input","Schedule",base,base,2);
        sql.addJoin(j0);
        Criteria c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"AIUpdateSchedule",0);
        sql.setCriteria(c);

        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("Task_Input"))
        {
            // If several Task_Input rows match, only the one getRow returns is used.
            // EXECUTION_START_TIME must be non-null here.
            Row row=dObject.getRow("Task_Input");
            Timestamp startTimeStamp=(Timestamp)row.get("EXECUTION_START_TIME");
            Long schStartTime=startTimeStamp.getTime();
            fromTime=schStartTime;
        }

        logger.log(Level.INFO, "For update::from::{0}::to::{1}", new Object[]{fromTime, toTime});

        String tableName = "ZIA_ApprovalPrediction";
        String columnName = "VERIFIEDON";
        String platformAITable = "ZIA_Approval_PlatformAI_Prediction";
        String pkColumnName = "ID";
        String predictionIDColumnName = "PREDICTIONID";

        Column pkColumn = Column.getColumn(tableName, pkColumnName);
        Column predictionColumn = Column.getColumn(tableName, "PREDICTION");
        Column mailContentColumn = Column.getColumn(tableName, "MAILCONTENT");
        Column isValidColumn = Column.getColumn(tableName, "ISVALID");
        Column platformAIPKColumn = Column.getColumn(platformAITable, "ID");
        Column predictionIDColumn = Column.getColumn(platformAITable, predictionIDColumnName);

        // Reopen reuses the same column names, so only the two table names differ.
        if ("reopenprediction".equalsIgnoreCase(action))
        {
            tableName = "ZIA_ReopenPrediction";
            columnName = "VERIFIEDON";
            platformAITable = "ZIA_Reopen_PlatformAI_Prediction";
            pkColumnName = "ID";
            predictionIDColumnName = "PREDICTIONID";

            pkColumn = Column.getColumn(tableName, pkColumnName);
            predictionColumn = Column.getColumn(tableName, "PREDICTION");
            mailContentColumn = Column.getColumn(tableName, "MAILCONTENT");
            isValidColumn = Column.getColumn(tableName, "ISVALID");
            platformAIPKColumn = Column.getColumn(platformAITable, "ID");
            predictionIDColumn = Column.getColumn(platformAITable, predictionIDColumnName);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(pkColumn);
        selectQuery.addSelectColumn(predictionColumn);
        selectQuery.addSelectColumn(mailContentColumn);
        selectQuery.addSelectColumn(isValidColumn);
        selectQuery.addSelectColumn(platformAIPKColumn);
        selectQuery.addSelectColumn(predictionIDColumn);

        // MODULEID and VERIFIED_ACTION are selected only for approval. processApprovalVerifiedData
        // reads both for every row.
        if("approvalprediction".equalsIgnoreCase(action)) {
            selectQuery.addSelectColumn(Column.getColumn(tableName, "MODULEID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "VERIFIED_ACTION"));
        }

        Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));

        selectQuery.setCriteria(cri);
        // Prediction ID is joined to PREDICTIONID. Callers look up the platform-AI row per
        // prediction and treat a null result as "not predicted by platform AI".
        selectQuery.addJoin(new Join(tableName, platformAITable, new String[]{pkColumnName}, new String[]{predictionIDColumnName}, 1));

        DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
        logger.log(Level.FINE, "dobj in update training::{0}", dobj);

        return dobj;
    }

    /**
     * Builds approval training samples: label_1 is Approve, label_2 is Reject, label_3 is Need
     * Clarification. Rows marked invalid are labelled by the technician's VERIFIED_ACTION. Valid
     * rows count only when platform AI made the prediction, and then they are labelled by that
     * prediction. MAILCONTENT, ISVALID and, for invalid rows, VERIFIED_ACTION must be non-null, or
     * unboxing and the calls below throw.
     */
    public static void processApprovalVerifiedData(Long portalID) throws Exception {

        logger.log(Level.INFO, "inside processApprovalverification");
        JSONObject customDataSet=new JSONObject();
        JSONArray label_1_array=new JSONArray();
        JSONArray label_2_array=new JSONArray();
        JSONArray label_3_array=new JSONArray();
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "approvalprediction");
        Iterator itr=verifiedDO.getRows("ZIA_ApprovalPrediction");

        // These lists keep each label free of duplicate mail text. Each check is a linear scan, so
        // cost grows with the square of the row count.
        ArrayList<String> label_1_list = new ArrayList<>();
        ArrayList<String> label_2_list = new ArrayList<>();
        ArrayList<String> label_3_list = new ArrayList<>();

        while(itr.hasNext())
        {
            Row row=(Row)itr.next();
            Long id = row.getLong("ID");
            String prediction = (String)row.get("PREDICTION");
            String mailContent = (String)row.get("MAILCONTENT");
            Boolean isValid = (Boolean)row.get("ISVALID");
            Long verifiedAction = row.getLong("VERIFIED_ACTION");

            Row platformAIRow = verifiedDO.getRow("ZIA_Approval_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Approval_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            // Line breaks are flattened so that each sample is a single line of text.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");

            if(!isValid) {
                Long approveID = AIUtil.getApprovalActionId("Approve");
                Long rejectID = AIUtil.getApprovalActionId("Reject");
                Long needClarificationID = AIUtil.getApprovalActionId("Need Clarification");
                // A verified action matching none of the three IDs adds nothing.
                if(verifiedAction.equals(approveID)) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                }
                else if(verifiedAction.equals(rejectID)) {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
                else if(verifiedAction.equals(needClarificationID)) {
                    if (!label_3_list.contains(mailContent)) {
                        label_3_array.put(mailContent);
                        label_3_list.add(mailContent);
                    }
                }
            } else if(isPlatformAIPredicted) {
                String module = ZIAModuleMapper.getInstance().getModuleName(row.getLong("MODULEID"));
                if(prediction.equalsIgnoreCase("Approve")) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else if(prediction.equalsIgnoreCase("Reject")) {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                } else if(prediction.equalsIgnoreCase("Need Clarification")) {
                    // A valid "Need Clarification" prediction is kept only when the module name is
                    // "Request"; otherwise the row is dropped.
                    if(module.equalsIgnoreCase("Request")) {
                        if (!label_3_list.contains(mailContent)) {
                            label_3_array.put(mailContent);
                            label_3_list.add(mailContent);
                        }
                    }
                }
            }
        }
        customDataSet.put("verified-emailapproval", new JSONObject().put("label_1", label_1_array)
                .put("label_2", label_2_array).put("label_3", label_3_array));

        // Training runs only if at least one label gained a sample. The diff is derived from the
        // full set built above.
        if(label_1_array.length() > 0 || label_2_array.length() > 0 || label_3_array.length() > 0)
        {
            JSONObject customDatasetDiff = AIUtil.getDiffBasedCustomDataset("approvalprediction", customDataSet);
            TrainingParameter trParams = new TrainingParameter();
            trParams.setActionName("approvalprediction").setUpdateSchedule(true);
            trParams.setCustomDataset(customDataSet);
            trParams.setCustomDatasetDiff(customDatasetDiff);

            AIUtil.traincustomizedData(trParams, false);

            logger.log(Level.INFO, "Approval data customized successfully");
        }
    }

    /**
     * Builds reopen training samples: label_1 collects Reopen cases and label_2 collects Retain
     * Closure cases. Each label is sent as a diff with "added" filled and "deleted" always empty.
     * For "Unable to predict", a valid row goes to label_1 and an invalid row to label_2. A wrong
     * Reopen or Retain Closure prediction goes to the opposite label. A valid prediction counts
     * only if platform AI made it.
     */
    public static void processReopenVerifiedData(Long portalID) throws Exception {

        logger.log(Level.INFO, "inside processreopenverification");
        JSONObject label1DiffData = new JSONObject();
        JSONObject label2DiffData = new JSONObject();
        label1DiffData.put("deleted", new JSONArray());
        label2DiffData.put("deleted", new JSONArray());

        JSONArray label_1_array=new JSONArray();
        JSONArray label_2_array=new JSONArray();
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "reopenprediction");
        Iterator itr=verifiedDO.getRows("ZIA_ReopenPrediction");

        ArrayList label_1_list = new ArrayList();
        ArrayList label_2_list = new ArrayList();

        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            Long id = row.getLong("ID");
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");

            Row platformAIRow = verifiedDO.getRow("ZIA_Reopen_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Reopen_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");

            if(prediction.equalsIgnoreCase("Unable to predict")) {
                if (isValid) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
            } else if(!isValid && prediction.equalsIgnoreCase("Reopen")) {//verified action is expected to be "Retain Closure"
                if (!label_1_list.contains(mailContent)) {
                    label_2_array.put(mailContent);
                    label_1_list.add(mailContent);
                }
            } else if(!isValid && prediction.equalsIgnoreCase("Retain Closure")) {//verified action is expected to be "Reopen"
                if (!label_2_list.contains(mailContent)) {
                    label_1_array.put(mailContent);
                    label_2_list.add(mailContent);
                }
            } else if(isValid && isPlatformAIPredicted) {
                if (prediction.equalsIgnoreCase("Reopen")) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
            }

        }
        label1DiffData.put("added", label_1_array);
        label2DiffData.put("added", label_2_array);
        if(label_1_array.length() > 0 || label_2_array.length() > 0) {

            // The balance status is cleared with "delete" when the data is balanced. Otherwise it
            // is stored as the text "false".
            Boolean isBalancedData = AIUtil.isBalancedData(label_1_array, label_2_array, "reopenprediction");
            logger.log(Level.INFO, "isBalancedData in tech verification::{0}", isBalancedData);
            if (isBalancedData) {
                AIUtil.setDataBalancedStatus("delete", "reopenprediction");
            } else {
                AIUtil.setDataBalancedStatus(isBalancedData.toString(), "reopenprediction");
            }

            TrainingParameter trParams = new TrainingParameter();
            trParams.setLabel2JSON(label2DiffData).setLabel1JSON(label1DiffData).setActionName("reopenprediction");
            AIUtil.traincustomizedData(trParams, false);

            logger.log(Level.INFO, "Reopen data customized successfully");
        }
    }

    /**
     * Persists a zia_training_detail record and returns the bean from the add response. Approval
     * and reopen entries are written as COMPLETED with a start time of now. Other actions are
     * written as INPROGRESS with no start time set.
     */
    public static TrainingDetail createHistory(TrainingHistoryParameter historyParams, String actionname) throws Exception {

        TrainingDetail history = (TrainingDetail) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
        history.setModuleId(historyParams.getModuleId());
        history.setJob(historyParams.getJobId());
        history.setFirstRecord(historyParams.getFirstRecord());
        history.setLastRecord(historyParams.getLastRecord());
        history.setRecordCount(historyParams.getRecordCount());
        history.setOperation(historyParams.getOperation());

        if(actionname.equalsIgnoreCase("approvalprediction") || actionname.equalsIgnoreCase("reopenprediction"))
        {
            history.setStartTime(System.currentTimeMillis());
            history.setStatus("COMPLETED");
        }
        else
        {
            history.setStatus("INPROGRESS");
        }

        APIRequest newRequest = SDPAPIUtil.invokeAddAPI("zia_training_detail", null, history, historyParams.getUserId(), true, true, false, false, null, false, false);

        history = (TrainingDetail) newRequest.er.getData();

        return history;
    }

    /**
     * Returns the training job for a module. If the module has no job, it creates one named
     * "default training". If several jobs match, the first row is reused.
     */
    public static Long getTrainingJobID(Long moduleID, Long rowcount) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleID, 0);
        DataObject trainingJob = getTrainingJobDO().getDataObject("AI_TrainingJob", crit);
        Long jobId = null;

        if (!trainingJob.isEmpty()) {
            Row jobRow = trainingJob.getRow("AI_TrainingJob");
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job available::{0}", jobId);
        } else {
            trainingJob = ResourcesUtil.getInstance().constructDataObject();
            Row jobRow = new Row("AI_TrainingJob");
            jobRow.set("NAME", "default training");
            jobRow.set("MODULEID", moduleID);
            String action = AIModuleDAO.getInstance().getModule(moduleID).getAction();
            Long rowCount;
            // For approval and reopen, ROWS comes from the default dataset size and the rowcount
            // argument is ignored. Other actions use rowcount, or 0 when it is null.
            if (action.equals("approvalprediction") || action.equals("reopenprediction")) {
                rowCount = getTrainingRecordCount(action, "default");
            } else {
                rowCount = rowcount == null ? 0L : rowcount.longValue();
            }
            jobRow.set("ROWS", rowCount);
            trainingJob.addRow(jobRow);
            ResourcesUtil.getInstance().add(trainingJob);

            // JOBID is read after the add, so it is the value the persistence layer assigned.
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job created ::jobid::{0}", jobId);
        }
        return jobId;
    }

    public static Long getTrainingJobID(Long moduleID) throws Exception {
        return getTrainingJobID(moduleID, null);
    }

    public static Long getTrainingJobID(TrainingParameter trParams) throws Exception {
        return getTrainingJobID(trParams.getAimodule().getId(), Long.valueOf(trParams.getRowCount()));
    }

    /**
     * Counts training records. For approval, the count comes from ApprovalPrediction: the default
     * size or the total size. Any Throwable there yields 0. Other actions count the non-blank
     * lines of the English dataset file under ZIA/dataset in the server home. A missing file
     * yields 0. For example, lines "a", "", "  ", "b" give 2.
     */
    public static Long getTrainingRecordCount(String action, String datasetType) throws Exception {

        if(action.equals("approvalprediction")) {
            try {
                if (datasetType.equalsIgnoreCase("default")) {
                    return ApprovalPrediction.getInstance().getDefaultDataSize();
                } else {
                    return ApprovalPrediction.getInstance().getTotalDataSize();
                }
            }catch (Throwable t){
                return 0L;
            }
        }

        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
        String fileName = getDatasetFileName(action, datasetType, "english");
        int rowCount = 0;
        String filePathNew = filePath + fileName;
        if (new File(filePathNew).exists())
        {
            try (FileReader fr = new FileReader(filePathNew);BufferedReader br = new BufferedReader(fr);)
            {
                String line = br.readLine();
                while (line != null)
                {
                    if (!line.trim().equals(""))
                    {
                        rowCount++;
                    }

                    line = br.readLine();
                }
            }
        }

        return (long) rowCount;
    }

    /**
     * Only the "request" module gathers data. Every other module returns "success" without setting
     * a row count or a corpus. The returned status is "failure" when fewer rows than the
     * configured minimum are found.
     */
    public static JSONObject getTrainingDataset(TrainingParameter trParams, boolean isDatasetRequired) throws Exception {

        JSONObject resultObject = new JSONObject();
        AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
        ZiaPredictionModule aimodule = trParams.getAimodule();
        Long recordCount = 0L;
        Long firstRecord = 0L;
        Long lastRecord = 0L;
        String moduleName = aimodule.getName();

        if("request".equalsIgnoreCase(moduleName))
        {
            try {
                List woList;
                String minimumLimitProperty = trParams.getOperation().equals("create")? "min_limit_create" : "min_limit_update";
                // The parser always uses min_limit_create_for_parser, whatever the operation. The
                // property must hold an integer string, or valueOf throws.
                Integer minimumLimit = "parser".equalsIgnoreCase(aimodule.getAction())? Integer.valueOf(AIUtil.getAIProperty("min_limit_create_for_parser")) : Integer.valueOf(AIUtil.getAIProperty(minimumLimitProperty));
                woList = woUtil.getWOList(null, trParams.getAimodule(), trParams.getOperation(), isDatasetRequired, minimumLimit);

                if(woList.size()>0)
                {
                    // With the dataset required, the count is the list size. Without it, the first
                    // element is an Integer holding the count.
                    recordCount = isDatasetRequired ? Long.valueOf(woList.size()) : ((Integer) woList.get(0)).longValue();
                }

                // The row count is stored before the limit check, so failures record it too. For
                // example, 40 rows against a limit of 50 returns failure with recordCount 40 and
                // minLimit 50.
                trParams.setRowCount(recordCount);

                if (recordCount < minimumLimit.intValue())
                {
                    return resultObject.put("status", "failure")
                            .put("recordCount", recordCount)
                            .put("minLimit", minimumLimit);
                }

                if (isDatasetRequired)
                {
                    trParams.setDataList(woList);
                    File file = AIFileUtil.writeDataIntoFile(trParams);
                    // The list's last entry becomes firstRecord and its first entry becomes
                    // lastRecord. recordCount equals the list size here.
                    firstRecord = ((AIWorkOrder) woList.get((int) (recordCount - 1))).getWorkOrderId();
                    lastRecord = ((AIWorkOrder) woList.get(0)).getWorkOrderId();
                    trParams.setCorpusPath(file.getPath()).setFirstRecord(firstRecord).setLastRecord(lastRecord);
                }
            }
            catch(Exception e){
                // The error is logged and rethrown, so callers still see it.
                logger.log(Level.SEVERE, "Error in getting the training dataset", e);
                throw e;
            }
        }

        return resultObject.put("status", "success");
    }
}
