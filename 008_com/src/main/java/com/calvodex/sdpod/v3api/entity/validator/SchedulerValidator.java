package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerValidator extends DefaultEntityValidator {
    private static Logger logger = Logger.getLogger(SchedulerValidator.class.getName());

    public SchedulerValidator(Entity entity) {
        super(entity);
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.navigationInfo == null){
            throw new SDPAPIException("sdp.common.scheduler.direct.notallowed", 4001); //NO I18N
        }
        logger.log(Level.FINE, "validateAndPreProcess : oldBean:{0}", oldBean);
        logger.log(Level.FINE, "validateAndPreProcess : newBean:{0}", newBean);
        Long scheduleStartTime = null;
        if (newBean.has("start_time")) { //start_time given in input, checking that it is not in the past. //NO I18N
            scheduleStartTime = newBean.optJSONObject("start_time").optLong("value"); //NO I18N
            logger.log(Level.FINE, "validateAndPreProcess : scheduleStartTime:{0}", scheduleStartTime);
            if (scheduleStartTime < System.currentTimeMillis()) {
                logger.log(Level.SEVERE, "validateAndPreProcess : The start time of the schedule cannot be less than the current time");
                throw new SDPAPIException("sdp.common.scheduler.starttime.less.failure", 4001); //NO I18N
            }
        }
        logger.log(Level.FINE, "Verifying schedule name");
        if(newBean.has("schedule_name")) {
            boolean isValidScheduleName = SchedulerUtil.getInstance().verifyScheduleName(apiRequest);
            if (!isValidScheduleName) {
                throw new SDPAPIException("common.scheduler.schedulename.invalid", 4001); //NO I18N
            }
            logger.log(Level.FINE, "verifying task name");
            String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
            logger.log(Level.FINE, "parent entity --> {0}", parentEntity);
            SchedulerUtil.getInstance().verifyAndGetTaskEngineTaskName(parentEntity);
            if(newBean.has("frequency")) { //check if frequency is given //NO I18N
                String frequency = (String) newBean.get("frequency"); // check frequency type //NO I18N
                switch (frequency) {
                    case "minutes": //NO I18N
                    case "hours": //NO I18N
                        logger.log(Level.FINE, "addScheduleHandler - checkPeriodicFrequencySchedule.");
                        break;
                    case "once": //NO I18N
                        logger.log(Level.FINE, "addScheduleHandler - checkOneTimeFrequencySchedule.");
                        break;
                    case "daily": //NO I18N
                        logger.log(Level.FINE, "addScheduleHandler - checkDailyFrequencySchedule.");
                        break;
                    case "weekly": //NO I18N
                        logger.log(Level.FINE, "addScheduleHandler - checkWeeklyFrequencySchedule.");
                        checkWeeklyFrequencySchedule(newBean);
                        break;
                    case "monthly": //NO I18N
                        logger.log(Level.FINE, "addScheduleHandler - checkMonthlyFrequencySchedule.");
                        checkMonthlyFrequencySchedule(newBean);
                        break;
                    case "yearly": //NO I18N
                        logger.log(Level.FINE, "addScheduleHandler - checkYearlyFrequencySchedule.");
                       checkYearlyFrequencySchedule(newBean);
                        break;
                    default: //No I18N
                        logger.log(Level.SEVERE, "addScheduleHandler - Frequency given is wrong.");
                        throw new SDPAPIException("sdp.common.scheduler.frequency.value.wrong", 4001); //No I18N
                }
            }
            if(newBean.has("frequency") && !"once".equals(newBean.optString("frequency"))){ //checking if given frequency is not equal to once //NO I18N
            	checkRepeatEnd(newBean);
            }
        } else {
            throw new SDPAPIException("common.scheduler.schedulename.error", 4012); //NO I18N
        }


    }

    private void checkRepeatEnd(EntityBeanObject newBean) throws Exception {
    	if(newBean.has("repeat_end")){ //NO I18N
            JSONObject repeatendJson = newBean.getJSONObject("repeat_end"); //NO I18N
    		if(repeatendJson.has("after_occurrences")){ //NO I18N
            	logger.log(Level.FINE, "checkRepeatEnd - has 'after_occurrences'.");
            }
            else if(repeatendJson.has("on")){ //NO I18N
            	logger.log(Level.FINE, "checkRepeatEnd - has 'on'.");
            	Long scheduleStartTime = newBean.optJSONObject("start_time").optLong("value"); //NO I18N
    			Long scheduleEndTime = repeatendJson.optJSONObject("on").optLong("value"); //NO I18N
    			logger.log(Level.FINE, "checkRepeatEnd : scheduleStartTime:{0}", scheduleStartTime);
    			logger.log(Level.FINE, "checkRepeatEnd : scheduleEndTime:{0}", scheduleEndTime);
    			if (scheduleEndTime < System.currentTimeMillis() || scheduleEndTime < scheduleStartTime) {
    				logger.log(Level.SEVERE, "validateAndPreProcess : The start time of the schedule cannot be less than the current time");
    				throw new SDPAPIException("sdp.common.scheduler.endtime.less.failure", 4001); //NO I18N
    			}
            }
            else if(repeatendJson.has("never")){ //NO I18N
            	logger.log(Level.FINE, "checkRepeatEnd - has 'never'.");
            }
    		else{
    			logger.log(Level.SEVERE, "checkRepeatEnd - cannot be empty.");
    			throw new SDPAPIException("sdp.common.scheduler.frequency.repeatend.notpresent", 4001); //No I18N
    		}
    	} else { //repeat_end is required for recurring schedules
			logger.log(Level.SEVERE, "checkRepeatEnd - cannot be empty.");
			throw new SDPAPIException("sdp.common.scheduler.frequency.repeatend.notpresent", 4001); //No I18N
    	}
    }
    /**
     * For weekly type of schedule, check if "days_of_week" is present inside "weekly" block.
     *
     * @param newBean
     * @throws Exception
     */
    private void  checkWeeklyFrequencySchedule(EntityBeanObject newBean) throws Exception{
        if(newBean.has("weekly")){ //NO I18N
            JSONObject weeklyJson = newBean.getJSONObject("weekly"); //NO I18N
            if(!weeklyJson.has("days_of_week")){ //NO I18N
            	logger.log(Level.SEVERE, "checkWeeklyFrequencySchedule - days_of_week data is not present.");
                throw new SDPAPIException("sdp.common.scheduler.frequency.weekly.config.wrong", 4001); //No I18N
            }
        }
        else{
        	logger.log(Level.SEVERE, "checkMonthlyFrequencySchedule - weekly given is empty.");
            throw new SDPAPIException("sdp.common.scheduler.frequency.weekly.notpresent", 4001); //No I18N
        }
    }

    /**
     * For monthly type of schedule, check that the "monthly" block is present.
     * If "weeks_of_month" is present (and "days_of_month" is not), then both "week_of_month" and "day_of_week"
     * should be present in its first entry.
     *
     * @param newBean
     * @throws Exception
     */
    private void checkMonthlyFrequencySchedule(EntityBeanObject newBean) throws Exception{
        if(newBean.has("monthly")){ //NO I18N
            JSONObject monthlyJson = newBean.getJSONObject("monthly"); //NO I18N
            if(monthlyJson.has("days_of_month")){ //NO I18N
            	logger.log(Level.FINE, "checkMonthlyFrequencySchedule - days_of_month data is present.");
            }
            else if(monthlyJson.has("weeks_of_month")){ //NO I18N
                JSONObject monthly_weeks_of_month_Json = monthlyJson.getJSONArray("weeks_of_month").getJSONObject(0); //NO I18N
                if(!monthly_weeks_of_month_Json.has("week_of_month") || !monthly_weeks_of_month_Json.has("day_of_week")){ //NO I18N
                	logger.log(Level.SEVERE, "checkMonthlyFrequencySchedule - Configuration provided for monthly is wrong.");
                    throw new SDPAPIException("sdp.common.scheduler.frequency.monthly.config.wrong", 4001); //No I18N
                }
            }
        }
        else{
        	logger.log(Level.SEVERE, "checkMonthlyFrequencySchedule - monthly given is empty.");
            throw new SDPAPIException("sdp.common.scheduler.frequency.monthly.notpresent", 4001); //No I18N
        }
    }

    /**
     * For yearly schedule, check that the "yearly" block is present and contains "months_of_year".
     * If "weeks_of_month" is present (and "days_of_month" is not), then both "week_of_month" and "day_of_week"
     * should be present in its first entry.
     * @param newBean
     * @throws Exception
     */
    private void checkYearlyFrequencySchedule(EntityBeanObject newBean) throws Exception{
        if(newBean.has("yearly")){ //No I18N
            JSONObject yearlyJson = newBean.getJSONObject("yearly"); //No I18N
            if(!yearlyJson.has("months_of_year")){ //No I18N
            	logger.log(Level.SEVERE, "checkYearlyFrequencySchedule - months_of_year data is not present.");
                throw new SDPAPIException("sdp.common.scheduler.frequency.yearly.config.wrong", 4001); //No I18N
            }
            if(yearlyJson.has("days_of_month")){ //No I18N
            	logger.log(Level.FINE, "checkYearlyFrequencySchedule - days_of_month data is present.");
            } else if(yearlyJson.has("weeks_of_month")){ //No I18N
                JSONObject weeks_of_month_Json = yearlyJson.getJSONArray("weeks_of_month").getJSONObject(0); //No I18N
                if(!weeks_of_month_Json.has("week_of_month") || !weeks_of_month_Json.has("day_of_week")){ //No I18N
                	logger.log(Level.SEVERE, "checkYearlyFrequencySchedule - Configuration provided for monthly is wrong.");
                    throw new SDPAPIException("sdp.common.scheduler.frequency.yearly.config.wrong", 4001); //No I18N
                }
            }
        }else{
        	logger.log(Level.SEVERE, "checkMonthlyFrequencySchedule - yearly given is empty.");
            throw new SDPAPIException("sdp.common.scheduler.frequency.yearly.notpresent", 4001); //No I18N
        }
    }


}
