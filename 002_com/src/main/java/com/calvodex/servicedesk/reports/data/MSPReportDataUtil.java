/*
 * Extends report data handling for the account-based edition. It hides report folders for disabled
 * features, narrows technician lists for account managers, adds allowed metric aliases, and
 * carries account and site filters into report configs and titles. modifyCriteriaforReportFolders
 * turns the list from hideReportFoldersBasedOnModules into a condition on folder names. The
 * instance comes from a holder class and is built on the first getInstance call.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPReportDataUtil extends ReportDataUtil
{
	private static Logger logger = Logger.getLogger(MSPReportDataUtil.class.getName());
	
	
	/**
	 * The holder's static block runs once, when getInstance first touches it; JVM class
	 * initialization makes that creation thread-safe without locking.
	 */
	private static class ObjectHolder
	{
		public static MSPReportDataUtil instance = null;
		
		static
		{
			try
			{
				instance = (MSPReportDataUtil)ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null); //To get instance of the configured class, if any.
				
				if(instance == null) //Lets create default instance.
				{
					instance = new MSPReportDataUtil();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPReportDataUtil:", e);
			}
		}
	}
	
	public static MSPReportDataUtil getInstance()
    {
       return ObjectHolder.instance;
    }
	
	protected MSPReportDataUtil()
	{
	}
	
	/**
	 * Starts from the base list and appends the folder name of each feature switched off in
	 * FeatureConfigurator.
	 */
	@Override
	public List hideReportFoldersBasedOnModules() throws Exception {
		List flist=super.hideReportFoldersBasedOnModules();
		if(!FeatureConfigurator.IS_OLA_REPORTS_ENABLED)
		{
			flist.add("ola.reports.folder");
		}
		if(!FeatureConfigurator.IS_TIMEELAPSED_REPORTS_ENABLED){
			flist.add("sdp.folder.timeAnalysis");
		}
		if(!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED)
		{
			flist.add("sdp.report.folder.sgt");
		}
		if(!FeatureConfigurator.IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED){
			flist.add("sdp.folder.task");
		}
		return flist;
	}
	/**
	 * Adds three aliases to the caller's list in place, without checking for duplicates.
	 */
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases)
	{
		allowedAliases.add("wam");
		allowedAliases.add("ad");
        allowedAliases.add("port_acc");
	}
	/*
	Returns only the current user if the user is an account manager; otherwise defers to the parent implementation.
	*/
	@Override
	public ArrayList getAllAssociatedTechnicians(Long userID,String module) throws Exception
	{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) //If the user is an account manager then return only that user.
		{
			ArrayList users=new ArrayList();
			users.add(ServiceDeskUtil.getInstance().getUserId());
			return users;
		}
		else //If normal user
		{
			return super.getAllAssociatedTechnicians(userID,module);
		}
	}
	
	/**
	 * Builds the hidden list afresh on each call and merges a FOLDER_NAME condition over it into
	 * sdpCrit; an empty list returns sdpCrit unchanged. Example: with only OLA reports disabled
	 * and nothing hidden by the base, the array is ["ola.reports.folder"].
	 */
	public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception{
		List flist=hideReportFoldersBasedOnModules();
		if(flist.size()>0){
		return APIFrameworkUtil.mergeCriteria(sdpCrit, new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"),flist.toArray(),9)); 
		}
		return sdpCrit;
	}
	
	/**
	 * Copies a filter only when it holds a real id: null, "null" in any case and "0" leave the
	 * config's existing value untouched.
	 */
	public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID)
    {
        if(filterSiteID != null && !"null".equalsIgnoreCase(filterSiteID) && !"0".equals(filterSiteID))
        {
            apiReportConfig.setFilterSiteID(filterSiteID);
        }
        if(filterAccountID != null && !"null".equalsIgnoreCase(filterAccountID) && !"0".equals(filterAccountID))
        {
            apiReportConfig.setFilterAccountID(filterAccountID);
        }
	}
	
	/**
	 * A site filter wins over an account filter and yields "account name , site name"; an account
	 * filter alone yields the account name. Any failure, such as the id "null" throwing on parse,
	 * is logged and the title is returned as given.
	 */
	public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID)
	{
		try 
		{
			String suffix = null;

			if (filterSiteID != null)
			{
				Long siteIDL = Long.parseLong(filterSiteID);
				suffix = MSPFactory.getAccountUtil().getAccountNameFromSite(siteIDL) + " , " + ServiceDeskUtil.getInstance().getSiteName(siteIDL);
			}
			else if (filterAccountID != null)
			{
				suffix =  MSPFactory.getAccountUtil().getAccountName(Long.parseLong(filterAccountID));
			}

			if (suffix != null)
			{
				reportTitle = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.msp.common.for", new Object[] {
						reportTitle, suffix
				});
			}

		} 
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception when trying to set account/site name in Report Title");
			logger.log(Level.FINE, "Stack Trace : ", ex);
		}

		return reportTitle;
	}
}
