/*
 * Reads and writes the job scheduler's tables through DataAccessUtil: tunables from
 * JobSchedulerConfig, job rows from JobDetails, and the JobModuleToExecutor and
 * JobStatusDefinition lookup tables, which are kept in CacheUtil after their first read. Tunables
 * are loaded once into a static Hashtable when the class initializes and are served by plain
 * getters. Job batches are fetched by status, oldest UPDATEDTIME first, in a batch size derived
 * from how full JobQueue is. Each row becomes a JobInfoObject: the code copies the id, the module
 * name and the executor class from the cached module map, parses INPUTJSON into a JobInput, then
 * lets the executor chosen by JobExecutorDecider load its input store. Status changes stamp
 * UPDATEDTIME, which moves a job behind untouched ones in later fetches.
 */
package com.calvodex.jobscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JobSchedulerUtil {
  private static Logger logger = Logger.getLogger(JobSchedulerUtil.class.getName());
  /**
   * Maps each tunable name to its integer value and is filled once by the static initializer,
   * either from the DB or from defaults. Every getter except getMaxJobRetryCount unboxes the
   * stored Integer without a guard, so a name missing from the map makes that getter throw
   * NullPointerException.
   */
  private static Hashtable<String, Integer> jobSchedulerConfigHash = new Hashtable<String, Integer>(8);
  private static JobSchedulerUtil jobSchedulerUtil;

  static {
    // The loader catches every exception and falls back to defaults, so a DB failure here never
    // makes class initialization fail.
    loadJobSchedulerConfigHashFromDB();
    jobSchedulerUtil = new JobSchedulerUtil();
  }

  /**
   * Fallback values; millisecond settings are written as seconds times 1000, e.g. 20 * 1000 =
   * 20000 ms between refills. Because put overwrites, any rows already read from the DB under
   * these names are replaced, while rows read under other names stay.
   */
  private static void loadDefaultJobSchedulerConfig() {
    jobSchedulerConfigHash.put("JOB_INFO_QUEUE_SIZE", 300);
    jobSchedulerConfigHash.put("RUNNABLE_JOB_QUEUE_SIZE", 100);
    jobSchedulerConfigHash.put("THREAD_KEEP_ALIVE_TIME_IN_MS", 30 * 1000);
    jobSchedulerConfigHash.put("CORE_THREAD_POOL_SIZE", 5);
    jobSchedulerConfigHash.put("MAX_THREAD_POOL_SIZE", 8);
    jobSchedulerConfigHash.put("JOB_INFO_QUEUE_THRESHOLD_PERCENTAGE_TO_REFILL", 70);
    jobSchedulerConfigHash.put("JOB_REFILL_INTERVAL_IN_MS", 20 * 1000);
    jobSchedulerConfigHash.put("EXECUTOR_THREAD_TIMEOUT_IN_SECONDS", 600);
    jobSchedulerConfigHash.put("SDP_EXECUTOR_THREAD_TIMEOUT_IN_SECONDS", 300);
    jobSchedulerConfigHash.put("MAX_JOB_RETRY_COUNT", 2);
  }

  public static JobSchedulerUtil getInstance() throws Exception {
    if (jobSchedulerUtil == null) {
      jobSchedulerUtil = new JobSchedulerUtil();
    }
    return jobSchedulerUtil;
  }

  private static void loadJobSchedulerConfigHashFromDB() {
    try {
      DataObject JobSchedulerConfigDO = DataAccessUtil.getInstance().get("JobSchedulerConfig", (Criteria) null);
      logger.log(Level.FINE, "JobSchedulerConfigDO: {0}", JobSchedulerConfigDO);
      Iterator itr = JobSchedulerConfigDO.getRows("JobSchedulerConfig");
      while (itr.hasNext()) {
        Row row = (Row) itr.next();
        // Every VALUE is parsed as an int, and a non-numeric VALUE throws NumberFormatException.
        // That exception lands in the catch below, which applies the defaults part way through the
        // rows.
        jobSchedulerConfigHash.put((String) row.get("NAME"), Integer.parseInt((String) row.get("VALUE")));
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, "Loading default JobScheduler config hash as there is an exception in getting values from DB: ", e);
      loadDefaultJobSchedulerConfig();
    }
  }

  public static int getJobRefillInterval() {
    return jobSchedulerConfigHash.get("JOB_REFILL_INTERVAL_IN_MS");
  }

  public static int getJobInfoQueueSize() {
    return jobSchedulerConfigHash.get("JOB_INFO_QUEUE_SIZE");
  }

  public static int getRunnableJobQueueSize() {
    return jobSchedulerConfigHash.get("RUNNABLE_JOB_QUEUE_SIZE");
  }

  public static int getCoreThreadPoolSize() {
    return jobSchedulerConfigHash.get("CORE_THREAD_POOL_SIZE");
  }

  public static int getMaxThreadPoolSize() {
    return jobSchedulerConfigHash.get("MAX_THREAD_POOL_SIZE");
  }

  public static int getThreadKeepAliveTimeInMilliSeconds() {
    return jobSchedulerConfigHash.get("THREAD_KEEP_ALIVE_TIME_IN_MS");
  }

  public static int getJobInfoQueueThreasholdPercentageToRefill() {
    return jobSchedulerConfigHash.get("JOB_INFO_QUEUE_THRESHOLD_PERCENTAGE_TO_REFILL");
  }

  public static long getSDPExecutorThreadTimeoutInSeconds() {
    return jobSchedulerConfigHash.get("EXECUTOR_THREAD_TIMEOUT_IN_SECONDS");
  }

  /**
   * Finds the row whose MODULENAME equals the enum's moduleName in the cached JobModuleToExecutor
   * DO and returns its TIMEOUTINSECONDS column, cast to int and then widened to long.
   */
  public static long getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum jobExecutorEnum)
      throws Exception {
    DataObject dataObject = getJobModuleToExecutorDOFromCache();
    Row row = dataObject.getRow("JobModuleToExecutor",
        new Criteria(Column.getColumn("JobModuleToExecutor", "MODULENAME"), jobExecutorEnum.moduleName,
            0));
    return (int) row.get("TIMEOUTINSECONDS");
  }

  /**
   * Returns true only when the module-to-executor mapping holds at least one row. A lookup error
   * is reported as empty by isJobModuleToExecutorEmpty, so in that case the scheduler stays off.
   */
  public static boolean isJobSchedulerEnabledToStart() {
    try {
      if (!isJobModuleToExecutorEmpty()) {
        return true;
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Going to return isJobSchedulerEnabledToStart as false due to an exception", e);
    }
    return false;
  }

  private static int getJobInfoQueueThreasholdSizeToRefill() {
    int jobInfoQueueThreasholdPercentageToRefill = getJobInfoQueueThreasholdPercentageToRefill();
    int numberOfJobsInJobQueue = JobQueue.size();
    logger.log(Level.FINE,
        "getJobInfoQueueThreasholdPercentageToRefill: {0}; getJobInfoQueueSize(): {1}; numberOfJobsInJobQueue: {2}",
        new Object[]{jobInfoQueueThreasholdPercentageToRefill, getJobInfoQueueSize(), numberOfJobsInJobQueue});
    // The percentage is taken of the free slots, with integer division. With the defaults (70
    // percent, queue size 300) and 100 queued jobs: 70 * (300 - 100) / 100 = 140.
    int thresholdCount = (jobInfoQueueThreasholdPercentageToRefill * (getJobInfoQueueSize() - numberOfJobsInJobQueue)) / 100;
    logger.log(Level.INFO,
        "thresholdCount: {0}; getJobInfoQueueThreasholdPercentageToRefill: {1}; getJobInfoQueueSize(): {2}; numberOfJobsInJobQueue: {3}",
        new Object[]{thresholdCount, jobInfoQueueThreasholdPercentageToRefill, getJobInfoQueueSize(), numberOfJobsInJobQueue});
    return thresholdCount;
  }

  private static int getOptimalJobCountLimitToFetch() {
    // Applies the percentage a second time to the threshold. Continuing the example, 140 * 70 /
    // 100 = 98 jobs per fetch, and a queue holding 300 jobs yields 0.
    return ((getJobInfoQueueThreasholdSizeToRefill() * getJobInfoQueueThreasholdPercentageToRefill()) / 100);
  }

  public static DataObject getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum jobStatus, int limit)
      throws RemoteException, DataAccessException, Exception {
    logger.log(Level.FINE, "limit jobStatus: {0}; limit: {1}", new Object[] {jobStatus.statusId, limit});

    SelectQuery sql = getJobDetailsSelectSQL();
    // Matches only rows whose STATUSID equals the given status's id.
    Criteria c = new Criteria(Column.getColumn("JobDetails", "STATUSID"), jobStatus.statusId, 0);
    sql.setCriteria(c);
    // Ascending UPDATEDTIME puts the jobs whose status changed longest ago first. Range(1, limit)
    // then caps the result at limit rows.
    SortColumn sortColumn = new SortColumn(Column.getColumn("JobDetails", "UPDATEDTIME"), true);
    DataAccessUtil.setRangeWithSort(sql, new Range(1, limit), sortColumn);
    logger.log(Level.FINE, "Batch Query:::: {0}", sql);
    return DataAccessUtil.getInstance().get(sql);
  }

  public static DataObject getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum jobStatus)
      throws RemoteException, DataAccessException, Exception {
    // The batch size follows the current JobQueue fill level, so each call may fetch a different
    // number of jobs.
    int limit = getOptimalJobCountLimitToFetch();
    return getJobDOFromDBForJobStatusWithLimit(jobStatus, limit);
  }

  private static DataObject getJobDetailsDOFromDB(Long jobId)
      throws Exception {
    DataObject dataObject = null;
    SelectQuery sql = getJobDetailsSelectSQL();
    Criteria crit = new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, 0);
    sql.setCriteria(crit);
    dataObject = DataAccessUtil.getInstance().get(sql);
    logger.log(Level.FINE, "dataObject for jobId {0} is {1}", new Object[]{jobId, dataObject});
    return dataObject;
  }

  public static JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
    // The executor that JobExecutorDecider picks for this job loads the input store, so each
    // module can fill its store in its own way.
    return JobExecutorDecider.decideJobExecutor(jobInfoObject).loadJobInputObjectStore(jobInfoObject);
  }

  private static SelectQuery getJobDetailsSelectSQL() {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("JobDetails"));
    sql.addSelectColumn(Column.getColumn("JobDetails", "*"));
    return sql;
  }

  public static JobInfoObject loadJobInputFromDB(JobInfoObject jobInfoObject) throws Exception {
    DataObject jobDetailsDO = getJobDetailsDOFromDB(jobInfoObject.getJobId());
    return fillJobInputFromDO(jobInfoObject, jobDetailsDO);
  }

  public static JobInfoObject fillJobInputFromDO(
      JobInfoObject jobInfoObject, DataObject jobDO) throws Exception {
    try {
      // Expects the DO to carry the job's JobDetails row, whose INPUTJSON must hold the text of a
      // JSON object. A missing row or unparsable text throws and goes to the catch.
      Row jobDetailsRow = jobDO.getRow("JobDetails");
      logger.log(Level.FINE, "jobDetailsRow: {0}", jobDetailsRow);
      String jobInputJSONString = (String) jobDetailsRow.get("INPUTJSON");
      JSONObject jobInputJSONObject = new JSONObject(jobInputJSONString);
      JobInput jobInput = new JobInput(jobInputJSONObject);
      jobInfoObject.setJobInput(jobInput);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in fillJobInputFromDB():", e);
      // The error text is stored on the info object before the rethrow, so a caller holding the
      // same object can still read why loading the input failed.
      jobInfoObject.setErrorInfo("Exception in fillJobInputFromDB(): " + e);
      throw e;
    }
    return jobInfoObject;
  }

  public static JobInfoObject getJobInfoObjectFromDO(DataObject jobDetailsDO) throws Exception {
    return fillAndGetJobInfoObjectFromDO(new JobInfoObject(), jobDetailsDO);
  }

  public static JobInfoObject getJobInfoObjectFromDO(DataObject jobDetailsDO,
      JobInputObjectStore jobInputObjectStore) throws Exception {
    JobInfoObject jobInfoObject = new JobInfoObject();
    // The store is set before the fill so that loadJobInputObjectStore receives an object that
    // already carries it.
    jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
    return fillAndGetJobInfoObjectFromDO(jobInfoObject, jobDetailsDO);
  }

  public static JobInfoObject fillAndGetJobInfoObjectFromDO(JobInfoObject jobInfoObject,
      DataObject jobDetailsDO) throws Exception {
    // The fill must come first: the object handed on to JobExecutorDecider then already carries
    // its id, module name, executor class and input.
    jobInfoObject = fillJobInfoObjectFromJobDetailsDO(jobInfoObject, jobDetailsDO);
    return loadJobInputObjectStore(jobInfoObject);
  }

  private static JobInfoObject fillJobInfoObjectFromJobDetailsDO(JobInfoObject jobInfoObject, DataObject jobDetailsDO)
      throws Exception {
    Row jobDetailsRow = jobDetailsDO.getRow("JobDetails");

    jobInfoObject.setJobId((Long) jobDetailsRow.get("JOBID"));
    Long jobModuleId = (Long) jobDetailsRow.get("MODULEID");
    // The module name and the executor class both come from the cached JobModuleToExecutor row
    // with this MODULEID, so the job's MODULEID must exist in that table.
    String jobModuleName = getJobModuleName(jobModuleId);
    jobInfoObject.setModuleName(jobModuleName);
    String jobExecutorName = getJobExecutorClassName(jobModuleId.longValue());
    jobInfoObject.setJobExecutorClass(jobExecutorName);
    jobInfoObject = fillJobInputFromDO(jobInfoObject, jobDetailsDO);
    return jobInfoObject;
  }

  public static void deleteCompletedJobsFromDB(long jobId) throws RemoteException, DataAccessException, Exception {
    // Deletes by JOBID alone; the job's status is not checked.
    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("JobDetails", "JOBID"), Long.valueOf(jobId), 0));
  }

  private static DataObject getJobModuleToExecutorDOFromDB() throws Exception {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("JobModuleToExecutor"));
    sql.addSelectColumn(Column.getColumn("JobModuleToExecutor", "*"));
    return DataAccessUtil.getInstance().get(sql);
  }

  private static DataObject getJobModuleToExecutorDOFromCache() throws Exception {
    // Reads the cached DO first and queries the DB only on a miss. The table name is registered
    // with the cache entry alongside the DO.
    DataObject dataObject = (DataObject) CacheUtil.getFromCache("JOBMODULETOEXECUTOR");
    if (dataObject == null) {
      dataObject = getJobModuleToExecutorDOFromDB();
      List<String> tablesList = new ArrayList<String>();
      tablesList.add("JobModuleToExecutor");
      CacheUtil.addToCache("JOBMODULETOEXECUTOR", dataObject, tablesList);
    }
    return dataObject;
  }

  private static boolean isJobModuleToExecutorEmpty() {
    try {
      return (getJobModuleToExecutorDOFromCache().isEmpty());
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while getting JobModule to Executor from Cache", e);
    }
    // Reached only when the lookup threw, so an error counts as an empty mapping.
    return true;
  }

  private static String getJobModuleExecutorStringColumn(long moduleId, String columnName)
      throws Exception {
    DataObject dataObject = getJobModuleToExecutorDOFromCache();
    Row row = dataObject.getRow("JobModuleToExecutor",
        new Criteria(Column.getColumn("JobModuleToExecutor", "MODULEID"), Long.valueOf(moduleId), 0));
    return (String) row.get(columnName);
  }

  public static String getJobModuleName(long moduleId) throws Exception {
    return getJobModuleExecutorStringColumn(moduleId, "MODULENAME");
  }

  public static String getJobExecutorClassName(long moduleId) throws Exception {
    return getJobModuleExecutorStringColumn(moduleId,  "EXECUTORCLASS");
  }

  public static String getJobExecutorClassName(String moduleName) throws Exception {
    DataObject dataObject = getJobModuleToExecutorDOFromCache();
    Row row = dataObject.getRow("JobModuleToExecutor",
        new Criteria(Column.getColumn("JobModuleToExecutor", "MODULENAME"), moduleName, 0));
    return (String) row.get("EXECUTORCLASS");
  }

  public static Long getJobModuleId(String moduleName) throws Exception {
    DataObject dataObject = getJobModuleToExecutorDOFromCache();
    Row row = dataObject.getRow("JobModuleToExecutor",
        new Criteria(Column.getColumn("JobModuleToExecutor", "MODULENAME"), moduleName, 0));
    logger.log(Level.FINE, "moduleName ::: {0} getJobModuleId row ::: {1}", new Object[]{moduleName, row});
    return (Long) row.get("MODULEID");
  }

  public static void updateJobStatus(Long jobId, JobSchedulerStatusEnum jobStatus) throws RemoteException, DataAccessException, Exception {
    UpdateQuery uq = new UpdateQueryImpl("JobDetails");
    Criteria c = new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, 0);
    uq.setCriteria(c);
    uq.setUpdateColumn("STATUSID", jobStatus.statusId);
    // Stamping the current time moves this job behind older rows of the same status in the
    // ascending UPDATEDTIME fetch.
    uq.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
    DataAccessUtil.getInstance().update(uq);
  }

  // Moves every job that is either in queue or in progress to the given status.
  private static void bulkUpdateJobStatus(JobSchedulerStatusEnum fromJobStatus, JobSchedulerStatusEnum toJobStatus) throws RemoteException, DataAccessException, Exception {
    UpdateQuery uq = new UpdateQueryImpl("JobDetails");
    Long[] fromJobstatus = { JobSchedulerStatusEnum.IN_QUEUE.statusId, JobSchedulerStatusEnum.IN_PROGRESS.statusId };
    Criteria c = new Criteria(Column.getColumn("JobDetails", "STATUSID"), fromJobstatus,
        8);
    uq.setCriteria(c);
    // Every matching row gets the same timestamp, so the reset jobs tie on UPDATEDTIME in later
    // batch fetches.
    uq.setUpdateColumn("STATUSID", toJobStatus.statusId);
    uq.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
    DataAccessUtil.getInstance().update(uq);
  }

  public static void updateInQueueJobStatusAsToQueue() throws RemoteException, DataAccessException, Exception {
    // Puts IN_QUEUE and IN_PROGRESS jobs back into TO_QUEUE, where
    // getJobDOFromDBForJobStatusWithLimit called with TO_QUEUE will fetch them again.
    bulkUpdateJobStatus(JobSchedulerStatusEnum.IN_PROGRESS, JobSchedulerStatusEnum.TO_QUEUE);
  }

  private static DataObject getJobStatusDOFromCache() throws Exception {
    // Follows the same read-through pattern as the module map: a miss loads the whole
    // JobStatusDefinition table and caches it under this key.
    DataObject dataObject = (DataObject) CacheUtil.getFromCache("JOBSTATUSDEFINITION");
    if (dataObject == null) {
      dataObject = getJobStatusDOFromDB();
      logger.log(Level.INFO, "__DEBUG__ | Fetching new values from DB: {0}", dataObject.size("JobStatusDefinition"));
      List<String> tablesList = new ArrayList<String>();
      tablesList.add("JobStatusDefinition");
      CacheUtil.addToCache("JOBSTATUSDEFINITION", dataObject, tablesList);
    }
    return dataObject;
  }

  private static DataObject getJobStatusDOFromDB() throws Exception {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("JobStatusDefinition"));
    sql.addSelectColumn(Column.getColumn("JobStatusDefinition", "*"));
    return DataAccessUtil.getInstance().get(sql);
  }

  public static Long getJobStatusId(String statusName) throws Exception {
    DataObject dataObject = getJobStatusDOFromCache();
    logger.log(Level.FINE, "__DEBUG__ | statusName: {0} JobStatusDO:\n {1}", new Object[]{statusName, dataObject});
    // Matches the row whose STATUSNAME equals statusName in the cached table and returns its
    // STATUSID.
    Row row = dataObject.getRow("JobStatusDefinition",
        new Criteria(Column.getColumn("JobStatusDefinition", "STATUSNAME"), statusName, 0));
    return (Long) row.get("STATUSID");
  }

  public static boolean isPendingJobAvailableInDB() throws RemoteException, DataAccessException, Exception {
    // A limit of 1 turns the batch query into an existence check for TO_QUEUE jobs.
    DataObject dataObject = getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum.TO_QUEUE, 1);
    return !(dataObject.isEmpty());
  }

  public static int getMaxJobRetryCount() {
    try {
      // If the name is missing, unboxing null throws NullPointerException. The catch below turns
      // that into the value 2, which matches the default put for this name.
      return jobSchedulerConfigHash.get("MAX_JOB_RETRY_COUNT");
    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception while getting max job retry count from config hash. Returning default value 2", e);
      return 2;
    }
  }
}
