/*
 * Callback contract through which a scan reports totals, per-host requests, successes, failures,
 * exclusions, errors and completion.
 */
package com.adventnet.servicedesk.asset.discovery;

public interface ScanCountUpdater {
	
	/**
	 * Called once per host just before its scan task is scheduled.
	 */
	public void upDateRequestCount(String host);
	
	public void upDateFailedRequestCount(String host, String errCode, String errString);
	
	public void upDateSuccessRequestCount(String host);
	
	public void upDateExcludedRequestCount(String host, boolean linux);
	
	public void upDateTotalCount(int totalCount);
	
	public void actionCompleted(boolean val);
	
	public void alreadyScanned(String site);
	
	public void updateErrors(String err);
	
	public void updateScanTermination();
}
