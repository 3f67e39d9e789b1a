package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;

/**
 * The progress of a directory import of requesters (ADUtil.processUserData): how many were added,
 * overwritten and failed, with the names of the failed ones.
 */
public class RequestersCountUpdater {

	private int totalRequestersCount;
	private int addedRequestersCount;
	private int overWrittenRequestersCount;
	private final ArrayList<String> failedUsersList = new ArrayList<String>();

	public synchronized void setTotalRequestersCount(int totalRequestersCount) {
		this.totalRequestersCount = totalRequestersCount;
	}

	public synchronized void upDateAddedRequestersCount(String userName) {
		addedRequestersCount++;
	}

	public synchronized void upDateOverWrittenRequestersCount(String userName) {
		overWrittenRequestersCount++;
	}

	public synchronized void upDateFailedRequestersCount(String userName) {
		failedUsersList.add(userName);
	}

	public synchronized ArrayList<String> getFailedUsersList() {
		return new ArrayList<String>(failedUsersList);
	}
}
