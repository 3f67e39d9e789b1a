package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The run of a scheduled AI training job (AITrainingTask), which no file of the tree held: the job is the one whose id
 * ends the schedule's name (TrainingScheduler: NAME_jobId), its module the job's AI_TrainingJob.MODULEID. The module's
 * data set is gathered as AIUtil gathers it for a training and, when it is large enough, handed to the AI service
 * (ZiaOperationHandler) with the operation asked for; a created model's training is told to the technicians'
 * space (AIUtil.updateStatusInTechSpace "training"), as AIUtil's own trainings do.
 */
public class AITrainingUtil {

    private static final Logger LOGGER = Logger.getLogger(AITrainingUtil.class.getName());

    private AITrainingUtil() {
    }

    public static void handleTrainingJob(TaskContext context, String operation) throws Exception {
        Long scheduleId = context.getScheduleID();
        String scheduleName = scheduleId == null ? null
                : (String) DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstValue("Schedule", "SCHEDULE_NAME");
        if (scheduleName == null || scheduleName.lastIndexOf('_') < 0) {
            LOGGER.log(Level.WARNING, "No training job named by the schedule {0}", scheduleName);
            return;
        }
        Long jobId = Long.valueOf(scheduleName.substring(scheduleName.lastIndexOf('_') + 1));
        Row jobRow = AIUtil.getTrainingJobDO().getRow("AI_TrainingJob", new Criteria(Column.getColumn("AI_TrainingJob", "JOBID"), jobId, QueryConstants.EQUAL));
        ZiaPredictionModule aiModule = jobRow == null ? null : AIModuleDAO.getInstance().getModule((Long) jobRow.get("MODULEID"));
        if (aiModule == null) {
            LOGGER.log(Level.WARNING, "The training job {0} has no AI module", jobId);
            return;
        }
        String action = aiModule.getAction();
        TrainingJob job = new TrainingJob();
        job.setId(jobId);
        TrainingParameter trParams = new TrainingParameter();
        trParams.setJob(job).setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser()).setOperation(operation);
        trParams.setAlgorithm(AIUtil.getAlgorithm(operation, action));
        JSONObject result = AIUtil.getTrainingDataset(trParams, true);
        if (!"success".equals(result.getString("status"))) {
            LOGGER.log(Level.INFO, "Training job {0} of {1} not run: insufficient data set {2}", new Object[]{jobId, action, result});
            return;
        }
        ZiaOperationHandler.getInstance().trainData(trParams);
        if ("create".equals(operation)) {
            AIUtil.updateStatusInTechSpace("training", action);
        }
    }
}
