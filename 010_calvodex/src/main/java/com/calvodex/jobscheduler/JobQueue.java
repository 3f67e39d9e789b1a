package com.calvodex.jobscheduler;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceImpl;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The jobs waiting to run: each is a JobDetails row (its module, status and input JSON); a job
 * queued in this server is also held here, in order, for the scheduler to take.
 */
public class JobQueue {

    private static final ConcurrentLinkedQueue<JobInfoObject> QUEUE = new ConcurrentLinkedQueue<>();

    /** Writes the job's JobDetails row with the given status, and this thread's help desk and user, and returns what was added. */
    public static DataObject addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum executor, JobSchedulerStatusEnum status) throws Exception {
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        Row row = new Row("JobDetails");
        row.set("MODULEID", JobSchedulerUtil.getJobModuleId(executor.moduleName));
        row.set("STATUSID", status.statusId);
        row.set("INPUTJSON", jobInput.toJSONObject().toString());
        row.set("UPDATEDTIME", System.currentTimeMillis());
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        row.set("USERID", MDHThreadLocal.getUserId());
        dataObject.addRow(row);
        return DataAccess.add(dataObject);
    }

    /** Writes the job as queued and holds it for the scheduler; true once it is queued. */
    public static boolean addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor) throws Exception {
        DataObject added = addOneTimeJobToDB(jobInput, executor, JobSchedulerStatusEnum.IN_QUEUE);
        JobInfoObject job = new JobInfoObject();
        job.setJobId((Long) added.getFirstValue("JobDetails", "JOBID"));
        job.setModuleName(executor.moduleName);
        job.setJobExecutorClass(executor.executorClass);
        job.setJobInput(jobInput);
        job.setJobInputObjectStore(objectStore);
        job.setHelpdeskAndUser(MDHThreadLocal.getHelpdesk(), MDHThreadLocal.getUserId());
        return QUEUE.add(job);
    }

    public static int size() {
        return QUEUE.size();
    }

    /** Holds a job (read back from JobDetails) for the scheduler to take. */
    static boolean add(JobInfoObject job) {
        return QUEUE.add(job);
    }

    /** The job queued first, taken off the queue; null when none waits. */
    static JobInfoObject poll() {
        return QUEUE.poll();
    }
}
