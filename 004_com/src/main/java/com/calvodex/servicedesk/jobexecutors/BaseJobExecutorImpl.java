package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInfoObject;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the service desk's job executors: the job that the scheduler made this executor for, and
 * the object store of a job read back from JobDetails, which its executor rebuilds from the job's JSON
 * input (loadEntityObjectStore).
 */
public abstract class BaseJobExecutorImpl implements JobExecutor {

	private static final Logger LOGGER = Logger.getLogger(BaseJobExecutorImpl.class.getName());

	protected JobInfoObject jobInfoObject;

	public BaseJobExecutorImpl(JobInfoObject jobInfoObject) {
		this.jobInfoObject = jobInfoObject;
	}

	/** Rebuilds the job's object store from its input; a job of no known entity keeps none. */
	public void loadEntityObjectStore() throws Exception {
	}

	@Override
	public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
		this.jobInfoObject = jobInfoObject;
		loadEntityObjectStore();
		return jobInfoObject;
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " of " + jobInfoObject.getModuleName() + " timed out", toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " of " + jobInfoObject.getModuleName() + " failed", e);
	}
}
