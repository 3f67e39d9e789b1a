/*
 * Schedules AI model training and related one-time calendar jobs. The bulk-scheduling methods walk
 * the per-portal prediction map from AIUtil. For each portal they switch the thread-local helpdesk
 * before checking retirement, licence and model state, then restore the caller's helpdesk in a
 * finally block. Jobs that need training go through addTrainingSchedule, which builds a "Once"
 * JSON for the current date, hour and minute and passes it to TrainingScheduler. Vector
 * solution-search schedules are built as Properties and registered directly with CalendarScheduler
 * one minute ahead.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIConfigUtil {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static AIConfigUtil confUtil = null;
	private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

	/**
	 * Returns Instance of AIConfigUtil.
	 *
	 * @throws Exception
	 */
	public static AIConfigUtil getInstance() throws Exception {
		logger.entering("AIConfigUtil", "getInstance()");
		if (confUtil == null) {
			confUtil = new AIConfigUtil();
		}
		logger.exiting("AIConfigUtil", "getInstance()");
		return confUtil;
	}

	
	/**
	 * method to add training job
	 *
	 * @param jobID      Long - jobId
	 * @param jsonObject JSONObject - schedule details
	 */
	public static void addTrainingJob(Long jobID, JSONObject jsonObject) {
		try {
			String jobClass = null;
			logger.log(Level.INFO, "scheduler json::{0}", jsonObject);
			// A missing "type" key makes JSONObject.get throw, which is caught and logged below.
			// Only the exact value "Periodic" takes the periodic path; any other value goes to
			// calendar scheduling under the AITrainingSchedule name.
			Object type = jsonObject.get("type");
			if (type.equals("Periodic")) {
				TrainingScheduler.handlePeriodicScheduling(jobID, jsonObject);
			} else {
				TrainingScheduler.handleCalendarScheduling(jobID, jsonObject, "AITrainingSchedule");
			}
		} catch (Exception ex) {
			// Only the message is logged, without the stack trace, and the method never throws to
			// its caller.
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}
	
	/**
	 * method to add default training job
	 */
	public static void addDefaultAITraining() throws Exception {
		Long moduleId = null;
		String action = "";
		// Map shape: portal id to prediction name to module name to bean.
		HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
		// The loop overwrites the thread-local helpdesk for each portal, so the caller's value is
		// saved here and put back in the finally block.
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		try {
			if (portalwisePrediction != null) {
				for (Long portalid : portalwisePrediction.keySet()) {
					HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
					for (String prediction : predictionmap.keySet()) {
						// Approval prediction is skipped here because
						// addApprovalPredictionTraining schedules it separately.
						if (!prediction.equals("approvalprediction")) {
							HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get(prediction);
							// Only the "request" module's bean is read, and each non-approval
							// prediction is expected to have one. A missing entry would end the
							// whole loop with an exception.
							ZiaPredictionModule predictionbean = modulewisepredictionbean.get("request");
							if(predictionbean.getActionEnabled()){
								moduleId = predictionbean.getId();
								action = predictionbean.getAction();
								// The portal context is switched before the licence check and
								// model lookups so that those calls run against this portal.
								MDHThreadLocal.setHelpdeskId(portalid);
								logger.log(Level.INFO, "Training started for portalid::{0}::moduleid::{1}", new Object[] { portalid, moduleId });
								if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalid)) {
								    logger.log(Level.INFO, "Training started for the active portals::{0}", new Object[] { portalid });
									Long jobId = null;
									logger.log(Level.INFO,"action::{0}", action);
									JSONObject dataJson = null;
									boolean needTraining;
									// For the parser action, training is needed when no parser
									// data JSON can be read. For any other action, training is
									// needed when AIUtil reports no model for the module.
									if ("parser".equals(action)) {
										dataJson = ZiaParser.getInstance().readParserDataJson();
										needTraining = dataJson == null;
									} else {
										needTraining = !AIUtil.modelAvailable(action, moduleId);
									}

									if (needTraining) {
                                        logger.log(Level.INFO, "Going to add default training for {0}", action);
										// A null job id means nothing is scheduled for this
										// module.
										jobId = AIUtil.getTrainingJobID(moduleId);
										if (jobId != null) {
                                            addTrainingSchedule(jobId, "AITrainingSchedule");
                                        }
									} else {
                                        logger.log(Level.INFO, "Model already available for {0}", action);
                                        // A parser that already has data is still scheduled, but
                                        // under the AIParserInitSchedule name instead of the
                                        // training one.
                                        if ("parser".equals(action)) {
                                            logger.log(Level.INFO, "Going to initialise the NLBot for {0} in a schedule", portalid);
                                            jobId = AIUtil.getTrainingJobID(moduleId);
                                            if (jobId != null) {
                                                addTrainingSchedule(jobId, "AIParserInitSchedule");
                                            }
                                        }
                                    }
								} else {
									logger.log(Level.INFO, "Default training is not done for the retired/expired portal::{0}",new Object[] {portalid});
								}
							}
						}
					}
				}
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(helpdeskid);
		}
	}
	
	public static void addApprovalPredictionTraining() throws Exception {
			HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
			Long helpdeskid = MDHThreadLocal.getHelpdesk();
			try {
				if (portalwisePrediction != null) {
					for (Long portalid : portalwisePrediction.keySet()) {
						HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
						// Every portal is expected to have an "approvalprediction" entry with a
						// "request" bean. Unlike addDefaultAITraining, the action-enabled flag is
						// not checked, and the portal id comes from the bean rather than from the
						// map key.
						HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get("approvalprediction");
						ZiaPredictionModule predictionbean = modulewisepredictionbean.get("request");
						Long portalID =predictionbean.getPortalId();
						Long moduleId = predictionbean.getId();
						MDHThreadLocal.setHelpdeskId(portalID);
						if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
							logger.log(Level.INFO, "Approval Prediction training started for the active portal::{0}", portalID);
							Long jobId = AIUtil.getTrainingJobID(moduleId);
							if(jobId != null) {
							addTrainingSchedule(jobId, "AITrainingSchedule");
							logger.log(Level.INFO, "Approval Prediction training is scheduled during startup");
							}
						} else {
							logger.log(Level.INFO, "Approval Prediction training is not done for the retired/expired portal::{0}", portalID);
						}
					}
				}
			} finally {
				MDHThreadLocal.setHelpdeskId(helpdeskid);
			}
	}

	/**
	 * Add Vector Store Schedule
	 *
	 */
	public static void addVectorSolutionSearchSchedule(){
		// An empty id selects the generic schedule name, and the existing-schedule delete step is
		// skipped.
		addVectorSolutionSearchSchedule("");
	}

	/**
	 * Add Vector Store Schedule
	 * @param solutionId String
	 *
	 */
	public static void addVectorSolutionSearchSchedule(String solutionId) {
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
		Calendar calInsta = Calendar.getInstance();
		Date date = calInsta.getTime();
		String formattedDate = dateFormater.format(date);
		// For example, solutionId "42" gives "ZiaSolVecSearchTask_42", while "" gives
		// "ZiaSolVecSearchTask".
		String scheduleName=solutionId.isEmpty()?"ZiaSolVecSearchTask":"ZiaSolVecSearchTask_"+solutionId;

		// Setup the properties for a one-time schedule
		Properties prop = new Properties();
		prop.put("workflowName", "ZiaSolVecSearchTemplate");
		prop.put("scheduleName", scheduleName);
		prop.put("scheduleType", "Once");
		// The schedule runs one minute after now on today's date; at 14:30 the converter receives
		// hour 14 and minute 31.
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(calInsta.get(Calendar.HOUR_OF_DAY), calInsta.get(Calendar.MINUTE) + 1));
		prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(formattedDate));
		prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(formattedDate));
		prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(formattedDate));
		logger.log(Level.INFO,"Schedule Once Properties : {0}", prop);
		CalendarScheduler scheduler = new CalendarScheduler();

        // Only per-solution names contain an underscore, so an earlier schedule for the same
        // solution is removed before re-adding. The generic schedule is not removed.
        if(scheduleName.contains("_"))
            deleteVectorSolutionSearchSchedule(scheduleName);

        scheduler.addSchedule(prop);
	}

	/**
	 * Delete Vector Store Schedule
	 *
	 * @param scheduleName String
	 */
	public static void deleteVectorSolutionSearchSchedule(String scheduleName) {
		try {
			logger.log(Level.INFO,"ZIA:: Deleting Schedule : {0}",scheduleName);
			CalendarScheduler scheduler=new CalendarScheduler();
			// Failures are logged and swallowed, so the caller goes on to add the new schedule
			// anyway.
			scheduler.deleteExistingCalendarSchedules(scheduleName);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"ZIA:: Exception occurred while deleting schedule "+scheduleName,e);
		}
	}

	/**
	 * method to add training schedule
	 *
	 * @param jobId Long
	 * @param scheduleName String
	 * @throws Exception
	 */
	public static void addTrainingSchedule(Long jobId,String scheduleName) throws Exception{
		// Builds a one-time schedule for the current minute with no offset; at 09:05 it sends the
		// "dd-MM-yyyy" date, hour 9 and minutes 5.
		JSONObject scheduler = new JSONObject();
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
		Calendar calInsta = Calendar.getInstance();
		scheduler.put("type", "Once");
		scheduler.put("date", dateFormater.format(calInsta.getTime()));
		scheduler.put("hour", calInsta.get(Calendar.HOUR_OF_DAY));
		scheduler.put("minutes", calInsta.get(Calendar.MINUTE));
		TrainingScheduler.handleCalendarScheduling(jobId, scheduler, scheduleName);

	}
}
