package com.adventnet.servicedesk.setup.util;

/**
 * What follows the progress of a directory import of requesters (ADUtil.processUserData): each user added,
 * overwritten or failed, by name (ADImporter's updater writes them to the import's progress).
 */
public interface RequestersCountUpdater {

	void upDateAddedRequestersCount(String userName);

	void upDateOverWrittenRequestersCount(String userName);

	void upDateFailedRequestersCount(String userName);
}
