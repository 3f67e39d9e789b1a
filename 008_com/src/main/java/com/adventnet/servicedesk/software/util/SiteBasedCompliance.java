/*
 * Holds one site's license compliance figures: purchased, installed, allocated and downgrade
 * counts and their difference. Callers write the public fields directly, because the class has no
 * setters and only reads them back through getters.
 */
package com.adventnet.servicedesk.software.util;

public class SiteBasedCompliance{
	public Long siteId = null;
	public String siteName = null;
	public Long purchased = null;
	public Long installed = null;
	public Long allocated = null;
	public Integer orglicensesallocatedcount=null;
	public Integer allocatedDowngradeLicenseCount=null;
	/**
	 * Nothing here computes this value; whoever fills the other fields must set it.
	 */
	public Long difference = null;
	public String getSiteName() {
		return siteName;
	}
	public Integer getAllocatedDowngradeLicenseCount() {
		return allocatedDowngradeLicenseCount;
	}
	public Long getSiteId() {
		return siteId;
	}
	public Long getPurchased() {
		return purchased;
	}
	public Long getInstalled() {
		return installed;
	}
	public Long getAllocated() {
		return allocated;
	}
	public Integer getOrgLicensesAllocatedCount(){
		return orglicensesallocatedcount;
	}
	public Long getDifference() {
		return difference;
	}

}
