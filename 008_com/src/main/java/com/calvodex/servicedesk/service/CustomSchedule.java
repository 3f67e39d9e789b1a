/*
 * Runs one scheduled custom job for the task engine and records its outcome. The schedule's row
 * supplies an executor string, an execution type, arguments and a portal id. The type selects one
 * of three routes: a Java action class reached through the service-desk bridge, a custom function
 * run through CustomFunctionUtil, or an external command built from an executor file. Tokens of
 * the form "$REPORTID:<n>" are first exported as report CSV and JSON files, or for custom
 * functions passed as ids. Each recorded message goes through addCustomDescription to the system
 * log and the schedule's RESULT column, while the portal context sits in MDHThreadLocal for the
 * whole run.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.sdpapi.v2.executor.customschedule.CustomScheduleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomSchedule implements Task{
	
	private Logger logger = Logger.getLogger(CustomSchedule.class.getName());

		/**
		 * Early returns skip the report directory cleanup at the end, but the finally block still
		 * clears the thread-local portal context.
		 */
		public void executeTask(TaskContext taskContext) {
			logger.log(Level.INFO,"Inside CustomSchedule Starts");
			Long scheduleID=null;
			try{
				DataObject customScheduleDO = taskContext.getTaskInputDO();
				logger.log(Level.INFO,"Custom Schedule DO ::::: "+customScheduleDO);
				scheduleID = (Long)customScheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID");
				String scheduleName = (String)customScheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
				
				// If no Custom_Schedule row matches, the map is empty, executorClass stays null
				// and the trim below throws; the outer catch only logs that.
				HashMap customInfoMap = getCustomInfo(scheduleID);
				String executionType = (String)customInfoMap.get("EXECUTION_TYPE");
				// executorclass holds the class name or the script name
				String executorClass = (String)customInfoMap.get("EXECUTORCLASS");
				// Keeps the empty default only when the map lacks the key, which happens only when
				// no schedule row was found.
				String arguments = "";
				if(customInfoMap.containsKey("arguments")){
					arguments = (String)customInfoMap.get("arguments"); 
				}
				Long portalId = (Long)customInfoMap.get("portalId");
				logger.log(Level.INFO,"executorClass::::::"+executorClass);
				executorClass=executorClass.trim();
				// An executor prefixed with "java " is treated as a class executor
				if(executorClass.startsWith("java")){
					executionType="class";
					executorClass = executorClass.substring(5).trim();
				}
				// Must run before any report conversion, because the CSV file names use
				// MDHThreadLocal.getHelpdesk().
				MDHThreadLocal.loadHelpdeskDetails(portalId);
				if("class".equals(executionType) && executorClass!=null){
					// A null result means some token could not be converted, such as a non-numeric
					// report id or a failed export.
					HashMap additionalProps = reportToJSONConverterClass(executorClass);
					if(additionalProps == null){
						addCustomDescription(scheduleID, "Error in format of executor", 1,scheduleName);
						return;
					}
					// The first token is the class name; removing it leaves only the argument
					// entries for the action.
					executorClass = additionalProps.get("class").toString();
					additionalProps.remove("class");
					try{
						// Any exception while creating the bridge, resolving the action or
						// building ExecutorData is reported under the same "Class not found"
						// message.
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						ActionInterface actionInfClass = sdpBridge.getActionInterface(executorClass);
						ExecutorData executorData = new ExecutorData(additionalProps, null, null, null);
						try{
							// A "result" key in the returned JSON becomes the stored message; an
							// exception from the action stores its message as a failure of type 1.
							JSONObject returnJSON = actionInfClass.execute(executorData);
							if(returnJSON.has("result")){
								addCustomDescription(scheduleID, returnJSON.getString("result"), 2,scheduleName);
							}
							else{
								addCustomDescription(scheduleID, "Executed Successfully", 2,scheduleName);
							}
						}
						catch(Exception e){
							addCustomDescription(scheduleID, e.getMessage(), 1,scheduleName);
							e.printStackTrace();
						}
					}
					catch (Exception e){
						addCustomDescription(scheduleID, "Class not found", 1,scheduleName);
						e.printStackTrace();
					}
				}
				// if dynamic function then start execution
				else if("custom_function".equals(executionType)){
					// Null when the query returned no Custom_Schedule_CFMapping row.
					Long function_id = (Long)customInfoMap.get("function_id");
					logger.log(Level.INFO,"Execution of Custom Schedule Deluge script started for the function_id::::::::::::"+function_id);
					
					try{
						JSONObject paramDetailsJson = new JSONObject();
						JSONArray reportArray = new JSONArray();
						// Only report ids reach the function: arguments "x $REPORTID:7
						// $REPORTID:9" give [{"id":7},{"id":9}], and the plain token "x" is
						// dropped.
						reportArray = getReportArrayForDelugeScriptFromExecutor(arguments);
						paramDetailsJson.put("reportObj",reportArray);
						JSONObject dreResponse = CustomFunctionUtil.executeScript(function_id,paramDetailsJson);
						logger.log(Level.INFO,"dreResponse::::::::::::"+dreResponse);
						String result = dreResponse.getString("result"); 
						String executionMesg="";
						// On success the message is output.message when output is a JSON object,
						// else output's string form; on "failed" it is errorMessage; any other
						// result leaves it empty. Every case is stored with type 2, and exceptions
						// here are only printed, never recorded.
						if("success".equals(result))
						{
							if(dreResponse.get("output") instanceof JSONObject){
								executionMesg=dreResponse.getJSONObject("output").getString("message");
								
							}
							else{
							  executionMesg=dreResponse.get("output").toString();
							  
						    	}
						}
						else if("failed".equals(result)){
							executionMesg=dreResponse.getString("errorMessage");
							
						}
					
						addCustomDescription(scheduleID, executionMesg, 2,scheduleName);
						}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				// script executor
				else if("script".equals(executionType) && executorClass!=null){
					String executor_file = executorClass;
					logger.log(Level.INFO,"executor_file:::::::::"+executor_file);
					// Only the file name is checked here; its content supplies the actual command
					// text below.
					if(!CommonUtil.getInstance().isExecutorFileExist(executor_file)){
						addCustomDescription(scheduleID, executor_file+" Not available in sdp_home/integration/custom_scripts/executor_files directory", 1,scheduleName);
						return;
					}
					if(executorClass == null){
						addCustomDescription(scheduleID, "Error in format of executor", 1,scheduleName);
						return;
					}
					Process proc = null;
					String output="";
					try{
						// Command text is the executor file's content followed by the schedule
						// arguments, after which each report token is replaced by a JSON file
						// path. A null from that conversion makes the next trim throw, which the
						// catch below records as a failure.
						String executor=CommonUtil.getInstance().getExecutorFileContent(executor_file)+" "+arguments;
						executor = executor.trim();
						executor = reportToJSONConverterScript(executor);
						logger.log(Level.INFO,"executor:::::::::"+executor);
						// The process runs with integration/custom_scripts under the root
						// directory as its working directory, so relative paths in the command
						// resolve there.
						String base_path = SDDataManager.getInstance().getRootDir() + "integration"+ File.separator + "custom_scripts";
						logger.log(Level.INFO,"base_path:::::::::"+base_path);
						File dir = new File(base_path);
						executor=executor.trim();
						
				        // Splitting on single spaces feeds ProcessBuilder directly with no shell,
				        // so the first token must be the program itself.
				        ProcessBuilder pb = new ProcessBuilder(executor.split(" "));
				        pb.directory(dir);
				        proc = pb.start();
				        // Standard output is read only after the process has exited.
				        proc.waitFor();
				        try {
					        BufferedReader reader =new BufferedReader(new InputStreamReader(proc.getInputStream()));
					        String line = null;
					        while ((line = reader.readLine()) != null) {
					             output +=line+"\n";
					        }
					        reader.close();
					     }
					     catch(Exception e) {
					        e.printStackTrace();
					     }
				        // Standard error is consulted only when standard output is empty: stderr
				        // text is stored as a failure of type 1, and both streams empty give
				        // "Executed Successfully". Non-empty stdout is stored as type 2 and stderr
				        // is ignored.
				        if("".equals(output)){
				        	String errorOutput="";
				        	try {
						        BufferedReader reader =new BufferedReader(new InputStreamReader(proc.getErrorStream()));
						        String line = null;
						        while ((line = reader.readLine()) != null) {
						             errorOutput +=line+"\n";
						        }
						        reader.close();
						     }
						     catch(Exception e) {
						        e.printStackTrace();
						    }
				        	if(!"".equals(errorOutput)){
				        		addCustomDescription(scheduleID, errorOutput, 1,scheduleName);
				        	}
				        	else{
				        		addCustomDescription(scheduleID, "Executed Successfully", 2,scheduleName);
				        	}
				        }
				        else if(!"".equals(output)){
				        	addCustomDescription(scheduleID, output, 2,scheduleName); 
				        }
				        logger.log(Level.INFO,"success output:::::::::"+output);    
					}
					catch (Exception ex){
						addCustomDescription(scheduleID, ex.getMessage(), 1,scheduleName);
					}
				}
				// The CSV files written by the converter methods live here; any exception from
				// this cleanup is only logged by the outer catch.
				File reportFileDir = new File(SDDataManager.getInstance().getRootDir() + "integration"+ File.separator + "custom_schedule_reports");
				FileUtils.cleanDirectory(reportFileDir);
				logger.log(Level.INFO,"Inside CustomSchedule Ended:::::::::::::;");	
			} catch(Exception exception){
				try{
					logger.log(Level.INFO," Exception while trying to Call Custom Schedule::"+exception.getMessage());
					exception.printStackTrace();
				}
				catch(Exception e){
					logger.log(Level.INFO," Exception while trying to Call Custom Schedule");
				}
			}
			finally{
				// Runs on every exit, including the early returns, so the next task on this thread
				// does not inherit the portal context.
				MDHThreadLocal.remove();
				logger.log(Level.INFO,"WorkEngine's Default Transaction resumes.");
			}
			logger.log(Level.INFO,"Inside CustomSchedule Ends");
		}
		/**
		 * Only logs; a running action or external process is not interrupted.
		 */
		public void stopTask(){
			logger.log(Level.INFO,"CustomSchedule ---> stopTask() called ... ");

		}
		
		/**
		 * Callers pass messageType 1 on failure paths and 2 otherwise; it goes unchanged into the
		 * system log entry.
		 */
		private void addCustomDescription(Long scheduleID,String message,int messageType,String scheduleName) throws Exception {
			Criteria criteria = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"),scheduleID,0);
			// The system log entry is written before the row lookup, so it is kept even when the
			// RESULT update fails.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedules", "Schedule : "+scheduleName+" executed, Result: "+message, "",messageType,4);
			DataObject scheduleDO = DBUtilities.getInstance().getRows("Custom_Schedule", criteria);
			try {
				Row scheduleRow = scheduleDO.getRow("Custom_Schedule");
				scheduleRow.set("RESULT", message);
				scheduleDO.updateRow(scheduleRow);
				// The row is changed in memory first; only the persistence call runs inside the
				// user transaction, which is rolled back if anything in this block throws.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(scheduleDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				e.printStackTrace();
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		}
		
		/**
		 * Reads the schedule and, when present, its custom function mapping through the select
		 * query from CustomScheduleUtil, filtered on SCHEDULE_ID. It fills EXECUTORCLASS,
		 * EXECUTION_TYPE, arguments and portalId, and adds function_id only when the mapping table
		 * is present. Query errors are printed, and the map returned may then be empty.
		 */
		private HashMap getCustomInfo(Long scheduleID)throws Exception {
			HashMap infoMap = new HashMap();

			try {
				SelectQueryImpl sql1 = CustomScheduleUtil.getInstance().getCustomSelectQuery();
				Criteria schedCrit = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"),scheduleID,0);
				sql1.setCriteria(schedCrit);
				DataObject customScheduleDo = ResourcesUtil.getInstance().get(sql1);
				String executorClass = null;
				String executionType=null;
				String arguments =null;
				Long function_id=null;
				Long portalId =null;
				if (customScheduleDo.containsTable("Custom_Schedule")) {
					executorClass = (String) customScheduleDo.getFirstValue("Custom_Schedule", "EXECUTORCLASS");
					executionType = (String)customScheduleDo.getFirstValue("Custom_Schedule", "EXECUTION_TYPE");
					arguments = (String)customScheduleDo.getFirstValue("Custom_Schedule", "ARGUMENTS");
					portalId = (Long)customScheduleDo.getFirstValue("Custom_Schedule", "HELPDESKID");
					infoMap.put("EXECUTORCLASS", executorClass);
					infoMap.put("EXECUTION_TYPE", executionType);
					infoMap.put("arguments", arguments);
					infoMap.put("portalId", portalId);
					
					
					if (customScheduleDo.containsTable("Custom_Schedule_CFMapping")) {
						 function_id = (Long) customScheduleDo.getFirstValue("Custom_Schedule_CFMapping", "CFDETAILID");
						 infoMap.put("function_id", function_id);
						 
						}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return infoMap;
		}
		/**
		 * Example: "com.x.Act foo $REPORTID:12 $REPORTID:15" gives {class=com.x.Act, foo=foo,
		 * json_file_path_1=<JSON for 12>, json_file_path_2=<JSON for 15>}. Plain tokens map to
		 * themselves, so repeated ones collapse into one entry, and any exception makes the whole
		 * result null.
		 */
		private HashMap reportToJSONConverterClass(String executor) throws Exception{
			String reportParamName = "$REPORTID:";
			executor=executor.trim();
	        String[] buildExecutorString = executor.split("\\s+");
	        HashMap additionalProps = new HashMap();
	        int jsonCnt =1;
	        for(int i=0;i<buildExecutorString.length;i++){
	        try{
	        	if(buildExecutorString[i].contains(reportParamName)){
	        		// The id is everything after the first colon, so "$REPORTID:12" yields 12; a
	        		// non-numeric rest throws NumberFormatException, leading to the null return.
	        		String reportIdStr = buildExecutorString[i].substring((buildExecutorString[i].indexOf(":")+1), buildExecutorString[i].length());
	        		Long reportId = Long.parseLong(reportIdStr);
	        		ByteArrayOutputStream byteArrayOutputStream = ReportUtil.getInstance().exportToCSV(reportId);
	        		String fpath = SDDataManager.getInstance().getRootDir() + "integration"+ File.separator + "custom_schedule_reports";
	        		if(!new File(fpath).isDirectory()){
	        			new File(fpath).mkdir();
	        		}
	            	// Naming the file reportId_helpdesk_csh.csv keeps the same report exported for
	            	// different portals in separate files.
	            	String csvFilePath = fpath+ File.separator +reportId+"_"+MDHThreadLocal.getHelpdesk()+"_csh.csv";
	            	ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, csvFilePath);
	            	logger.log(Level.INFO,"Printing the csvFilePath"+csvFilePath);
	        		String output_file_path = ReportUtil.getInstance().csvToJSONConverter(csvFilePath,reportId);
	        		additionalProps.put("json_file_path_"+jsonCnt, output_file_path);
	        		jsonCnt++;
	        	}
	        	else if(i != 0){
	        		additionalProps.put(buildExecutorString[i], buildExecutorString[i]);
	        	}
	        	else{
	        		additionalProps.put("class", buildExecutorString[0]);
	        	}
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        	logger.log(Level.INFO,"Problem with executor string ");
	        	return null;
	        }
	        }
	        logger.log(Level.INFO,"Printing the additionalProps"+additionalProps);
	        return additionalProps;
		}
		
		/**
		 * Rebuilds the command with single spaces, swapping each report token for its JSON file
		 * path, so "run.sh a $REPORTID:7" becomes "run.sh a <JSON path for 7>". Backslashes in the
		 * path become forward slashes, and on Windows the path is wrapped in double quotes. Any
		 * conversion error returns null.
		 */
		private String reportToJSONConverterScript(String executor) throws Exception{
			String modifiedExecutor="";
			String reportParamName = "$REPORTID:";
			executor=executor.trim();
	        String[] buildExecutorString = executor.split("\\s+");
	        for(int i=0;i<buildExecutorString.length;i++){
	        	if(buildExecutorString[i].contains(reportParamName)){
	        		try{
	        		String reportIdStr = buildExecutorString[i].substring((buildExecutorString[i].indexOf(":")+1), buildExecutorString[i].length());
	        		Long reportId = Long.parseLong(reportIdStr);
	        		ByteArrayOutputStream byteArrayOutputStream = ReportUtil.getInstance().exportToCSV(reportId);
	        		String fpath = SDDataManager.getInstance().getRootDir() + "integration"+ File.separator + "custom_schedule_reports";
	        		if(!new File(fpath).isDirectory()){
	        			new File(fpath).mkdir();
	        		}
	            	String csvFilePath = fpath+ File.separator +reportId+"_"+MDHThreadLocal.getHelpdesk()+"_csh.csv";
	            	ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, csvFilePath);
	            	logger.log(Level.INFO,"Printing the csvFilePath:::::"+csvFilePath);
	        		if(csvFilePath != null){
	        			String output_file_path = ReportUtil.getInstance().csvToJSONConverter(csvFilePath,reportId);
	        			output_file_path = output_file_path.replace("\\", "/");
	        			if (System.getProperty("os.name").indexOf("Windows") != -1) {
	        			output_file_path = "\""+output_file_path+"\"";
	        			}
	        			// A report token in first position leaves a leading space here, which the
	        			// caller's trim removes.
	        			modifiedExecutor = modifiedExecutor+" "+output_file_path;
	        		}
	        		else{
	        			return null;
	        		}
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        		logger.log(Level.INFO,"Problem with executor string ");
	        		return null;
	        	}
	        	}
	        	else{
	        		modifiedExecutor = modifiedExecutor+(modifiedExecutor.equals("") ? buildExecutorString[i]:" "+buildExecutorString[i]);
	        	}
	        }
	        return modifiedExecutor;
		}
		/**
		 * Unlike the other converters, a bad report id is only printed and skipped rather than
		 * failing the whole call, and non-report tokens are ignored.
		 */
		private JSONArray getReportArrayForDelugeScriptFromExecutor(String report_arguments) throws Exception{
			JSONArray reportArray = new JSONArray();
			String reportParamName = "$REPORTID:";
			report_arguments=report_arguments.trim();
	        String[] buildExecutorString = report_arguments.split("\\s+");
	        for(int i=0;i<buildExecutorString.length;i++){
	        	if(buildExecutorString[i].contains(reportParamName)){
	        		try{
	        		String reportIdStr = buildExecutorString[i].substring((buildExecutorString[i].indexOf(":")+1), buildExecutorString[i].length());
					JSONObject reportObj = new JSONObject();
					reportObj.put("id",Long.parseLong(reportIdStr));
					reportArray.put(reportObj); 
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        		logger.log(Level.INFO,"Problem with executor string ");
	        	}
	        	}
	        	
	        }
	        return reportArray;
		}
}
