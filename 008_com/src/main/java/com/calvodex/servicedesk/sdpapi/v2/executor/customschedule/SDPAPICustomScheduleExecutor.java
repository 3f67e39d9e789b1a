/*
 * Handles API requests on custom schedules (add, GET, GET_ALL, delete and update), and only for
 * logged-in users holding the SDAdmin role. performOperation hands every request to
 * customScheduleHanlder, which branches on the operation name. It validates the first input JSON
 * object, calls CustomScheduleUtil to store, look up, list or delete schedules, and reports
 * results through apiForm.addOutput and apiForm.addOperationStatus rather than through a return
 * value. Two private helpers support the add and update branches: reportValidation reduces an
 * arguments string to its $REPORTID tokens and checks them against CustomReport_Details, and
 * checkIsStartTimeGreaterCurrentTime compares times at minute precision.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.customschedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPICustomScheduleExecutor extends SDPAPIV2ModuleExecutor
{
    private static Logger logger = Logger.getLogger(SDPAPICustomScheduleExecutor.class.getName());
    /**
     * Shared singleton that builds every status message the handler attaches to the form.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPICustomScheduleExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
    }

    /**
     * Always returns null. Callers must read the outcome from the form's output and operation
     * status, which customScheduleHanlder fills in.
     */
    public Object performOperation() throws SDPAPIException, Exception
    {
        customScheduleHanlder(apiForm);
        return null;
    }

    @Override
    public String[] getDefaultFields()
    {
        // No fields are returned by default for this module.
        String[] defaultFields = {};
        return defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception
    {
        // The same name is the key under which getScheduleDetails results are read in the GET,
        // delete and update branches.
        return "custom_schedules";
    }

    @Override
    public boolean skipModuleIDCheck() throws Exception
    {
        // Returning true asks the framework to skip its own module ID check. GET, delete and
        // update do their own check by testing whether getScheduleDetails gives an empty
        // custom_schedules object.
        return true;

    }

    @Override
    public List getMandatoryInputFields() throws Exception
    {
        // Fields are only required for add, so the other operations get an empty list.
        List mandatoryFields = new ArrayList();
        if (apiForm.getOperationName().equals("add"))
        {
            mandatoryFields.add("name");
            mandatoryFields.add("is_enabled");
            mandatoryFields.add("start_time");
            mandatoryFields.add("is_periodic");
            mandatoryFields.add("executor_type");
            // Only the first entity in the input array is examined. org.json getString throws if
            // executor_type is absent, so add requests without it fail here.
            JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
            String executor_type = inputData.getString("executor_type");
            // A custom_function schedule names its target through function_id rather than
            // executor, so executor is required only for the other types.
            if (!"custom_function".equals(executor_type))
            {
                mandatoryFields.add("executor");
            }
            mandatoryFields.add("start_time");
        }
        return mandatoryFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception
    {
        // Declares the expected type of each attribute. Times use DateTime, function_id is Integer
        // and created_by refers to a user entity.
        Map attributeToType = new HashMap();
        attributeToType.put("name", "String");
        attributeToType.put("id", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("is_enabled", "Boolean");
        attributeToType.put("is_default", "Boolean");
        attributeToType.put("is_periodic", "Boolean");
        attributeToType.put("interval_type", "String");
        attributeToType.put("interval_value", "Integer");
        attributeToType.put("executor_type", "String");
        attributeToType.put("executor", "String");
        attributeToType.put("arguments", "String");
        attributeToType.put("result", "String");
        attributeToType.put("description", "String");
        attributeToType.put("start_time", "DateTime");
        attributeToType.put("last_time", "DateTime");
        attributeToType.put("next_time", "DateTime");
        attributeToType.put("created_time", "DateTime");
        attributeToType.put("created_by", "ReferEntity_User");
        attributeToType.put("function_id", "Integer");
        return attributeToType;
    }

    /**
     * Builds the message parameter list, checks the role and then runs the branch for the
     * operation. Each failed validation records one error status and returns, except for the
     * script-file check, which records a status and then throws. An operation name outside the
     * five handled ones adds neither output nor status.
     */
    private void customScheduleHanlder(SDPAPIForm apiForm) throws Exception
    {
        logger.log(Level.INFO, "Inside customScheduleHanlder function of SDPAPICustomScheduleExecutor ");
        String operation = apiForm.getOperationName();
        CustomScheduleUtil csUtil = CustomScheduleUtil.getInstance();
        List paramsList = new LinkedList();
        // The localized "custom.schedule" label is the single parameter passed to generic messages
        // such as api.added.success and api.name.alreadyexist.
        Long userID = ServiceDeskUtil.getInstance().getLoginId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        paramsList.add(bnd.getString("custom.schedule"));
        // Users without SDAdmin fall through to the autherror status at the end.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
        {
            if ("add".equals(operation))
            {
                // Add proceeds only while capacity remains. For example, a maximum of 10 with 10
                // existing schedules gives 0, so the request is refused with add.failure.max.
                int maxCount = csUtil.getMaximumAllowedSchedules();
                int currentCount = csUtil.getTotalSchedulesCount();
                if (maxCount - currentCount > 0)
                {
                    JSONArray inputData = apiForm.getEntityInputArray();
                    JSONObject inputJson = inputData.getJSONObject(0);
                    // The name is trimmed and then cut to at most 150 characters. A 200-character
                    // name keeps its first 150, and the min guard keeps substring in range for
                    // shorter names.
                    String scheduleName = inputJson.getString("name").trim();
                    int maxLength = (scheduleName.length() < 150 ? scheduleName.length() : 150);
                    scheduleName = scheduleName.substring(0, maxLength);
                    // The duplicate check runs here but is only acted on at the end. Every other
                    // validation error therefore takes precedence over a name clash.
                    boolean status = csUtil.checkSchedule(scheduleName); // check if name already exists
                    String executorType = inputJson.getString("executor_type");
                    String executor_file = "";
                    String report_arguments = null; 
                    // The raw arguments are captured as a trimmed string for report validation
                    // further down.
                    if (inputJson.has("arguments") && inputJson.get("arguments") != null)
                    {
                        report_arguments = (inputJson.get("arguments")).toString().trim();                        
                    }
                    // The trimmed, truncated name is written back so that addCustomSchedule stores
                    // that form.
                    inputJson.put("name", scheduleName);
                    // Any executor_type other than class, script or custom_function is rejected.
                    if (!(executorType.equals("class") || executorType.equals("script") || executorType.equals("custom_function")))
                    {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.executortype"));
                        return;
                    }
                    if ("script".equals(executorType))
                    {
                        // For scripts, the trimmed executor value must pass CommonUtil's
                        // executor-file check. On failure the status is recorded and a bare
                        // Exception is thrown, so the error propagates out of performOperation
                        // instead of returning normally.
                        executor_file = inputJson.getString("executor").trim();
                        if (!CommonUtil.getInstance().isValidExecutorFile(executor_file))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("failed", "api.customschedules.invalid.executor_file"));
                            throw new Exception();
                        }
                    }
                    // A custom_function schedule must carry a function_id.
                    if ("custom_function".equals(executorType) && !inputJson.has("function_id"))
                    {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.function_id"));
                        return;
                    }
                    if ("custom_function".equals(executorType) && inputJson.has("function_id"))
                    {
                        // The id must resolve to an existing custom function, which
                        // getCustomFunctionByID signals by a non-empty object, and that function's
                        // function_type must be "schedule". All three failures give the same
                        // invalid.function_id error.
                        Long function_id = inputJson.getLong("function_id");

                        JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(function_id);
                        if (customFunctionJSON.length() <= 0)
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.function_id"));
                            return;
                        }
                        else
                        {
                            String function_type = customFunctionJSON.getString("function_type");
                            if (!"schedule".equals(function_type))
                            {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.function_id"));
                                return;
                            }
                        }
                    }
                    // The start time must fall in a later minute than now; see
                    // checkIsStartTimeGreaterCurrentTime.
                    if (inputJson.has("start_time"))
                    {
                        boolean is_start_time_greater_ct = checkIsStartTimeGreaterCurrentTime(inputJson.getLong("start_time"));
                        if (!is_start_time_greater_ct)
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.adschedule.time.greater"));
                            return;
                        }
                    }
                    // The checks run in a fixed order: more than three report ids, then unknown
                    // ids, then duplicates. Only the first failure is reported.
                    if (report_arguments != null)
                    {
                        JSONObject reportObj = reportValidation(report_arguments);
                        if (reportObj.has("report_count_error"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.max.report.arguments.error"));
                            return;
                        }
                        if (reportObj.has("invalid_reportIds_list"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.reportids"));
                            return;
                        }
                        if (reportObj.getBoolean("duplicate_report_ids_found"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.duplicate.reportids"));
                            return;
                        }
                        // On success the arguments are replaced by the filtered string, with every
                        // non-$REPORTID token removed.
                        if (reportObj.has("report_arguments"))
                        {
                            report_arguments = reportObj.getString("report_arguments");
                            inputJson.put("arguments", report_arguments);
                        }
                    }
                    // executor is overwritten with executor_file, which holds a value only for
                    // script. For class and custom_function the stored executor is the empty
                    // string, whatever the input supplied.
                    inputJson.put("executor", executor_file);
                    if (status) // if name already exists
                    {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.name.alreadyexist", paramsList));
                    }
                    else
                    {
                        // addCustomSchedule returns null when storing fails. Otherwise the stored
                        // schedule is re-read by its new id to form the output.
                        Long scheduleId = csUtil.addCustomSchedule(inputJson);
                        if (scheduleId == null)
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.added.failure", paramsList));
                        }
                        else
                        {
                            apiForm.addOutput(csUtil.getScheduleDetails(scheduleId));
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));
                        }
                    }
                }
                else
                {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.add.failure.max"));
                }
            }
            else if ("GET".equals(operation))
            {
                // When no entity ID is given, this branch adds neither output nor status.
                Long scheduleId = apiForm.getEntityID();
                JSONObject output_data = new JSONObject();
                if (scheduleId != null)
                {
                    output_data = csUtil.getScheduleDetails(scheduleId);
                    // An empty custom_schedules object means no schedule has that id.
                    if ((output_data.getJSONObject("custom_schedules")).length() == 0)
                    {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.enityid.failure", paramsList));
                        return;
                    }
                    apiForm.addOutput(output_data);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
                }
            }
            else if ("GET_ALL".equals(operation))
            {
                JSONObject searchCriteria = new JSONObject();
                JSONObject listInfoJson = apiForm.getListInfoJson();
                List requiredFields = apiForm.getFieldsRequired();
                // An empty field list is swapped for a fresh empty ArrayList before it goes into
                // the search criteria.
                if (requiredFields.isEmpty())
                {
                    requiredFields = new ArrayList();
                }
                // The paging and filter info from the request and the wanted fields are passed
                // together as one criteria object.
                searchCriteria.put("list_info", listInfoJson);
                searchCriteria.put("fields_required", requiredFields);
                JSONObject output_data = new JSONObject();
                output_data = csUtil.getCustomSchedules(searchCriteria);
                // The list_info returned by the utility replaces the request's, so the response
                // reflects the actual result set. The operation name is reset to GET_ALL for the
                // output stage.
                apiForm.setListInfoJson(output_data.getJSONObject("list_info"));  
                apiForm.setOperationName("GET_ALL");                
                apiForm.addOutput(output_data);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            }
            else if ("delete".equals(operation))
            {
                Long scheduleId = apiForm.getEntityID();
                // Existence is checked first, so deleting an unknown id reports enityid.failure
                // rather than attempting the delete.
                if ((csUtil.getScheduleDetails(scheduleId).getJSONObject("custom_schedules")).length() == 0)
                {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.enityid.failure", paramsList));
                }
                else
                {
                    // Any exception from the delete is caught and turned into a deleted.failure
                    // status.
                    try
                    {
                        csUtil.deleteCustomSchedule(scheduleId);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.deleted.failure", paramsList));
                    }
                }
            }
            else if ("update".equals(operation))
            {
                Long scheduleId = apiForm.getEntityID();
                // Update works on the stored record. Input fields override stored ones, and
                // missing fields are filled from storage before saving.
                JSONObject existing_data = csUtil.getScheduleDetails(scheduleId);
                if (existing_data.getJSONObject("custom_schedules").length() == 0)
                {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.enityid.failure", paramsList));
                }
                else
                {
                    JSONArray inputData = apiForm.getEntityInputArray();
                    JSONObject scheduleObjInput = inputData.getJSONObject(0);
                    JSONObject scheduleObjOutput = existing_data.getJSONObject("custom_schedules");
                    // The executor type in effect is the input's if given, otherwise the stored
                    // one. A schedule already of type script is therefore revalidated even when
                    // the request omits executor_type.
                    String effectiveExecutorType = scheduleObjInput.has("executor_type") ? scheduleObjInput.getString("executor_type") : scheduleObjOutput.optString("executor_type");
                    if ("script".equals(effectiveExecutorType))
                    {
                        // The file checked is the new executor if supplied, else the stored one.
                        // As in add, failure records a status and then throws.
                        String executor_file = scheduleObjInput.has("executor") ? scheduleObjInput.getString("executor").trim() : scheduleObjOutput.optString("executor").trim();
                        if (!CommonUtil.getInstance().isValidExecutorFile(executor_file))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("failed", "api.customschedules.invalid.executor_file"));
                            throw new Exception();

                        }
                    }
                    if (scheduleObjInput.has("name"))
                    {
                        String scheduleName = scheduleObjInput.getString("name").trim();
                        int maxLength = (scheduleName.length() < 150 ? scheduleName.length() : 150);
                        scheduleName = scheduleName.substring(0, maxLength);
                        scheduleObjInput.put("name", scheduleName);
                        // Uniqueness is checked only when the name changes, so resubmitting a
                        // schedule's own name is not reported as a clash with itself.
                        if (!scheduleName.equals(scheduleObjOutput.getString("name")))
                        {
                            boolean status = csUtil.checkSchedule(scheduleName); // check if name already exists        
                            if (status) // if name already exists
                            {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.name.alreadyexist", paramsList));
                                return;
                            }
                        }
                    }
                    // The executor type and function_id rules from add apply only when the request
                    // itself sends executor_type.
                    if (scheduleObjInput.has("executor_type"))
                    {
                        String executorType = scheduleObjInput.getString("executor_type");
                        if (!(executorType.equals("class") || executorType.equals("script") || executorType.equals("custom_function")))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.executortype"));
                            return;
                        }

                        if ("custom_function".equals(executorType) && !scheduleObjInput.has("function_id"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.function_id"));
                            return;
                        }

                        if ("custom_function".equals(executorType) && scheduleObjInput.has("function_id"))
                        {
                            Long function_id = scheduleObjInput.getLong("function_id");

                            JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(function_id);
                            if (customFunctionJSON.length() <= 0)
                            {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.function_id"));
                                return;
                            }
                            else
                            {
                                String function_type = customFunctionJSON.getString("function_type");
                                if (!"schedule".equals(function_type))
                                {
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.function_id"));
                                    return;
                                }
                            }
                        }
                    }
                    // A supplied executor is trimmed in place. Unlike add, it is not blanked for
                    // non-script types.
                    if (scheduleObjInput.has("executor"))
                    {
                        String executor = scheduleObjInput.optString("executor").trim();
                        scheduleObjInput.put("executor", executor);
                    }
                    // Arguments go through the same report validation and error order as in add,
                    // and the filtered string replaces the input value.
                    if (scheduleObjInput.has("arguments") && scheduleObjInput.get("arguments") != null)
                    {
                        String report_arguments = (scheduleObjInput.get("arguments")).toString().trim();                        
                        JSONObject reportObj = reportValidation(report_arguments);
                        if (reportObj.has("report_count_error"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.max.report.arguments.error"));
                            return;
                        }
                        if (reportObj.has("invalid_reportIds_list"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.invalid.reportids"));
                            return;
                        }
                        if (reportObj.getBoolean("duplicate_report_ids_found"))
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.customschedules.duplicate.reportids"));
                            return;
                        }
                        if (reportObj.has("report_arguments"))
                        {
                            report_arguments = reportObj.getString("report_arguments");
                            scheduleObjInput.put("arguments", report_arguments);
                        }
                    }
                    // When start_time is sent, interval_type must also be present, because
                    // JSONObject.get throws on a missing key. The future-time check then runs only
                    // when that value prints as "null".
                    if (scheduleObjInput.has("start_time") && "null".equals((scheduleObjInput.get("interval_type")).toString()))
                    {
                        boolean is_start_time_greater_ct = checkIsStartTimeGreaterCurrentTime(scheduleObjInput.getLong("start_time"));
                        if (!is_start_time_greater_ct)
                        {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.adschedule.time.greater"));
                            return;
                        }
                    }
                    // Copies each stored key the input lacks. For example, an input holding only
                    // name gains the stored executor_type, start_time and other fields, while
                    // input values always win.
                    Iterator iterator = scheduleObjOutput.keys();
                    while (iterator.hasNext())
                    {
                        String key = iterator.next().toString();
                        if (!scheduleObjInput.has(key))
                        {
                            Object value = scheduleObjOutput.get(key);
                            scheduleObjInput.put(key, value);
                        }
                    }
                    // The merged object is saved with addCustomSchedule. The id it returns
                    // replaces scheduleId for re-reading the details shown in the output.
                    scheduleId = csUtil.addCustomSchedule(scheduleObjInput);
                    apiForm.addOutput(csUtil.getScheduleDetails(scheduleId));
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                }
            }
        }
        else
        {
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
        }
    }

    // Keeps only $REPORTID:<id> tokens and checks them against the existing custom reports
    private JSONObject reportValidation(String report_argument) throws Exception
    {
        // The result always has duplicate_report_ids_found. It has report_count_error when there
        // are more than three ids, invalid_reportIds_list when some id is not found, and
        // report_arguments whenever the count check passes.
        JSONObject reportValidationObj = new JSONObject();
        int reportCount = 0;
        boolean duplicate_report_ids_found = false;
        JSONArray invalidReportIdsList = new JSONArray();
        report_argument = report_argument.trim();
        // The string is split on runs of whitespace. Each token is either a report reference or
        // removed from the string.
        String[] reportArguments = report_argument.split("\\s+");
        final int reportArugumentsLen = reportArguments.length;
        ArrayList reports = new ArrayList();
        for (int i = 0; i < reportArugumentsLen; i++)
        {
            String reportArg = reportArguments[i];
            // A token counts only if it is exactly $REPORTID: followed by digits. For "$REPORTID:5
            // foo $REPORTID:5", both references are kept, a duplicate is flagged, the count is 2,
            // and "foo" is stripped, leaving "$REPORTID:5  $REPORTID:5".
            if (reportArg.matches("\\$REPORTID:\\d+"))
            {
                String reportIdStr = reportArguments[i].substring(reportArguments[i].indexOf(":") + 1, reportArguments[i].length());
                if (reports.contains(reportIdStr))
                {
                    duplicate_report_ids_found = true;
                }
                // Duplicates are still added and counted, so repeated ids also count toward the
                // limit of three.
                reports.add(reportIdStr);
                reportCount += 1;
            }
            else
            {
                report_argument = report_argument.replace(reportArguments[i], "");
            }
        }
        reportValidationObj.put("duplicate_report_ids_found", duplicate_report_ids_found);
        // On too many ids the method returns early, without querying the database and without
        // report_arguments.
        if (reportCount > 3)
        {
            reportValidationObj.put("report_count_error", true);
            return reportValidationObj;
        }
        DataObject dObj = null;
        try
        {
            // A single query fetches the CustomReport_Details rows built from all collected ids
            // together with a REPORTTYPE_ID condition. An exception is printed, leaving dObj null.
            Criteria crit = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reports.toArray(), 8);
            crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2L, 0));
            dObj = DBUtilities.getInstance().getRows("CustomReport_Details", crit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Each collected id is looked up among the fetched rows, and any id with no matching row
        // is listed as invalid.
        for (int i = 0; i < reports.size(); i++)
        {
            String reportId = (String) reports.get(i);
            Row reportRow = dObj.getRow("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
            if (reportRow == null)
            {
                invalidReportIdsList.put(reportId);
            }
        }
        if (invalidReportIdsList.length() > 0)
        {
            reportValidationObj.put("invalid_reportIds_list", invalidReportIdsList);
        }
        // The string stored here is the filtered argument text, not the original input.
        reportValidationObj.put("report_arguments", report_argument);
        return reportValidationObj;
    }

    /**
     * Both times have their seconds and milliseconds zeroed in the default Calendar, and the
     * result is a strict comparison. With now at 10:15:40, a start of 10:15:59 becomes 10:15:00
     * and fails, while 10:16:05 becomes 10:16:00 and passes.
     */
    private boolean checkIsStartTimeGreaterCurrentTime(Long schedule_start_date_long) throws Exception
    {
        boolean is_greater = false;
        try
        {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(schedule_start_date_long));
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            Long schedule_start_time_long = c.getTimeInMillis();

            Calendar c1 = Calendar.getInstance();
            c1.setTime(new Date(System.currentTimeMillis()));
            c1.set(Calendar.MILLISECOND, 0);
            c1.set(Calendar.SECOND, 0);
            Long current_time_long = c1.getTimeInMillis();
            if (schedule_start_time_long > current_time_long)
            {
                is_greater = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return is_greater;
    }
}
