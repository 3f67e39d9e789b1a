/*
 * Reads and writes approval settings kept as rows of the ApprovalConfigurations table, each keyed
 * by category and parameter and optionally tied to a help desk. Reads go through a cached list of
 * JSON objects, built from every table row and stored under one cache key together with the
 * ApprovalConfigurations and HelpDeskDetails table names. Under an MDH setup, lookups use the
 * current thread's help desk to choose rows. Writes build criteria from category, parameter and
 * help desk, then update, add or delete rows through ResourcesUtil. The add-or-update path reads
 * the current value first to decide between an insert and an update.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalConfigUtil {

    private static Logger logger=Logger.getLogger(ApprovalConfigUtil.class.getName());
    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static ApprovalConfigUtil approvalConfigUtil=null;

    public static ApprovalConfigUtil getInstance() {
    	if(approvalConfigUtil==null){
    		approvalConfigUtil=new ApprovalConfigUtil();
    	}
        return approvalConfigUtil;
    }

    /**
     * Matches on both category and parameter, and a null or empty argument matches nothing, so the
     * method returns null. Without a current help desk, the first matching row in cache order
     * wins, whatever its HELPDESKID. With one, a row for that help desk returns at once. Otherwise
     * the last matching row with no help desk is kept as the fallback. Example: rows (null help
     * desk, "x") and (help desk 5, "y"), current help desk 5, gives "y"; current help desk 7 gives
     * "x".
     */
    public String getApprovalConfigValue(String parameter,String catogory) throws Exception
    {
    	ArrayList approvalConfigCache=getApprovalConfigCache();
    	// Null outside an MDH setup, which turns off all help desk filtering below.
    	Long currentHelpdeskId = MDHSettings.getInstance().isMDHSetup() ? MDHThreadLocal.getHelpdesk() : null;
    	String fallbackValue = null;
    	for(Iterator iter = approvalConfigCache.iterator(); iter.hasNext();)
		{
    		JSONObject approvalConfigObj=(JSONObject)iter.next();
                if(catogory!=null && !catogory.isEmpty() && catogory.equals(approvalConfigObj.get("CATEGORY")) && parameter!=null && !parameter.isEmpty() &&  parameter.equals(approvalConfigObj.get("PARAMETER")))
                {
                	if(currentHelpdeskId != null) {
	                	// The cache stores HELPDESKID only for rows that have one, so opt yields
	                	// null for rows without a help desk.
	                	Long rowHelpdeskId = (Long) approvalConfigObj.opt("HELPDESKID");
	                	if(currentHelpdeskId.equals(rowHelpdeskId)) {
	                		return (String)approvalConfigObj.get("PARAMVALUE");
	                	}
	                	// a row without helpdesk is used only when no helpdesk specific row exists
                		if(rowHelpdeskId == null) {
        	    			fallbackValue = (String)approvalConfigObj.get("PARAMVALUE");
        	    		}
                	} else {
                		return (String)approvalConfigObj.get("PARAMVALUE");
                	}
                }
		}
    	return fallbackValue;
    }
    
    /**
     * Builds a parameter-to-value map for one category. With a current help desk, only rows for
     * exactly that help desk are kept, and rows without a help desk are skipped rather than used
     * as a fallback. Without one, every row of the category is added, and a later row with the
     * same parameter overwrites an earlier one.
     */
    public Map<String, String> getApprovalConfigValuesForCategory(String catogory) throws Exception
    {
    	Map<String, String> values = new HashMap<String, String>();
    	ArrayList approvalConfigCache=getApprovalConfigCache();
    	Long currentHelpdeskId = MDHSettings.getInstance().isMDHSetup() ? MDHThreadLocal.getHelpdesk() : null;
    	for(Iterator iter = approvalConfigCache.iterator(); iter.hasNext();)
		{
    		JSONObject approvalConfigObj=(JSONObject)iter.next();
    		if(catogory!=null && !catogory.isEmpty() && catogory.equals(approvalConfigObj.get("CATEGORY"))) {
                if(currentHelpdeskId!=null) {
                	Long rowHelpdeskId = (Long) approvalConfigObj.opt("HELPDESKID");
	                if(!currentHelpdeskId.equals(rowHelpdeskId)) {
	                	continue;
	                }
                }
	    		values.put((String)approvalConfigObj.get("PARAMETER"), (String)approvalConfigObj.get("PARAMVALUE"));
    		}
		}
    	return values;
    }


    /**
     * The default applies only when the lookup returns null; any non-null stored value, even an
     * empty one, is returned unchanged.
     */
    public String getApprovalConfigValue(String parameter,String catogory,String defaultValue) throws Exception
    {
    	String returnValue=getApprovalConfigValue(parameter, catogory);

    	if(returnValue==null)
    	{
    		return defaultValue;
    	}
    	else
    	{
    		return returnValue;
    	}

    }



    /**
     * Passing no help desk means the update reaches every row matching category and parameter,
     * whatever its HELPDESKID.
     */
    public void updateApprovalConfigValue(String parameter,String category,String value) throws Exception
     {
       updateApprovalConfigValue(parameter, category, value, null);
     }

   /**
    * Category and parameter conditions come from getApprovalConfigCriteria, and the HELPDESKID
    * condition is added only when an id is given.
    */
   public void updateApprovalConfigValue(String parameter,String category,String value,Long helpdeskID) throws Exception
     {
         UpdateQuery updateQuery=new UpdateQueryImpl("ApprovalConfigurations");
         Criteria approvalConfigCrit = getApprovalConfigCriteria(parameter,category);
         updateQuery.setUpdateColumn("PARAMVALUE", value);
         if(helpdeskID != null) {
        	 approvalConfigCrit = approvalConfigCrit.and(new Criteria(Column.getColumn("ApprovalConfigurations","HELPDESKID"),helpdeskID,0));
         }
         updateQuery.setCriteria(approvalConfigCrit);
         ResourcesUtil.getInstance().update(updateQuery);
         logger.log(Level.FINE, "Updated for Parameter:{0} and Category: {1} with value {2}",new Object[]{parameter,category,value});
     }

	public void addOrUpdateApprovalConfig(String parameter,String category,String value) throws Exception
	{
    	addOrUpdateApprovalConfig(parameter, category, value, null, null);
	}
    public void addOrUpdateApprovalConfig(String parameter,String category,String value,String description) throws Exception
    {
    	addOrUpdateApprovalConfig(parameter, category, value, description, null);
    }
    /**
     * Whether a row exists is decided by a cached lookup for the calling thread's help desk, not
     * for the helpdeskID argument. A null result inserts a new row. A value that differs ignoring
     * case triggers an update. Example: stored "true" and new value "TRUE" write nothing.
     */
    public void addOrUpdateApprovalConfig(String parameter,String category,String value,String description,Long helpdeskID) throws Exception
    {
        String rowValue=getApprovalConfigValue(parameter, category);

        if(rowValue==null)
        {
          // A new DataObject that carries the single row to be added.
          DataObject approvalDO=DataAccessUtil.getInstance().constructDataObject();
          Row approvalRow=new Row("ApprovalConfigurations");
          approvalRow.set("CATEGORY", category);
          approvalRow.set("PARAMETER", parameter);
          approvalRow.set("PARAMVALUE", value);
          // DESCRIPTION and HELPDESKID are set only when supplied; otherwise those columns stay
          // unset on the new row.
          if(description!=null)
          {
              approvalRow.set("DESCRIPTION", description);
          }
          if(helpdeskID != null) {
        	  approvalRow.set("HELPDESKID", helpdeskID);
          }
          approvalDO.addRow(approvalRow);
          ResourcesUtil.getInstance().add(approvalDO);
          logger.log(Level.FINE, "Added for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter,category,value});
        }
        else if(!rowValue.equalsIgnoreCase(value))
          {
        	if(helpdeskID != null) {
        		 updateApprovalConfigValue(parameter,category,value,helpdeskID);
        	} else {
        		 updateApprovalConfigValue(parameter,category,value);
        	}
          }
    }

   /**
    * Returns the cached list when it is present and non-empty. Otherwise it reads all table rows
    * (null criteria) and rebuilds the list. Because an empty list counts as missing, an empty
    * table is re-read on every call. Each entry holds PARAMETER, CATEGORY and PARAMVALUE, plus
    * HELPDESKID only when the column is non-null.
    */
   private ArrayList getApprovalConfigCache() throws Exception
   {
    	ArrayList approvalConfigCache=(ArrayList)CacheUtil.getFromCache("APPROVAL_CONFIGURATIONS");
        if(approvalConfigCache==null || approvalConfigCache.isEmpty())
        {
            DataObject approvalConfigDO=DataAccessUtil.getInstance().get("ApprovalConfigurations",(Criteria)null);
            Iterator approvalConfigRowsItr=approvalConfigDO.getRows("ApprovalConfigurations");
            Row row=null;
            approvalConfigCache=new ArrayList();
            while(approvalConfigRowsItr.hasNext())
            {
                row = (Row) approvalConfigRowsItr.next();
                JSONObject approvalConfigObj=new JSONObject();

                String parameter = (String) row.get("PARAMETER");
                approvalConfigObj.put("PARAMETER", parameter);

                String category = (String) row.get("CATEGORY");
                approvalConfigObj.put("CATEGORY", category);

                String paramvalue = (String) row.get("PARAMVALUE");
                approvalConfigObj.put("PARAMVALUE", paramvalue);
                
                Long helpdeskId = (Long) row.get("HELPDESKID");
                if(helpdeskId != null) {
                	approvalConfigObj.put("HELPDESKID", helpdeskId);
                }
                approvalConfigCache.add(approvalConfigObj);
            }
            // Both table names go with the list into addToCache; the initial capacity of 1 simply
            // grows when the second name is added.
            ArrayList cacheTableNames = new ArrayList(1);
            cacheTableNames.add("ApprovalConfigurations");
            cacheTableNames.add("HelpDeskDetails");
            CacheUtil.addToCache("APPROVAL_CONFIGURATIONS", approvalConfigCache, cacheTableNames);
        }
        return approvalConfigCache;
    }

   /**
    * Same as the three-argument form, with no help desk condition.
    */
   public Criteria getApprovalConfigCriteria(String parameter,String category) throws Exception
   {
	   return getApprovalConfigCriteria(parameter, category, null);
   }
   
   /**
    * ANDs a condition for each non-null argument, in the order category, parameter, help desk.
    * When all three are null it returns null. Example: parameter "P", category "C" and no help
    * desk give the CATEGORY condition AND the PARAMETER condition.
    */
   public Criteria getApprovalConfigCriteria(String parameter,String category, Long helpdeskId) throws Exception
   {
	   Criteria returnCriteria = null;
	    if(category!=null)
	    {
	    	returnCriteria = new Criteria(Column.getColumn("ApprovalConfigurations","CATEGORY"),category,0,false);
	    }
	    if(parameter!=null)
	    {
	    	if(returnCriteria!=null)
	    	{
	    		returnCriteria=returnCriteria.and(new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"),parameter,0,false));
	    	}
	    	else
	    	{
	    		returnCriteria = new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"),parameter,0,false);
	    	}
	    }
	    if(helpdeskId!=null) {
	    	if(returnCriteria!=null) {
	    		returnCriteria=returnCriteria.and(new Criteria(Column.getColumn("ApprovalConfigurations","HELPDESKID"),helpdeskId,0,false));
	    	} else {
	    		returnCriteria = new Criteria (Column.getColumn("ApprovalConfigurations","HELPDESKID"),helpdeskId,0,false);
	    	}
	    }
	    return returnCriteria;
   }

    /**
     * Deletes by category and parameter only, so matching rows of every help desk are affected.
     * Any exception is logged at SEVERE and not rethrown, so callers cannot tell whether the
     * delete succeeded.
     */
    public void deleteApprovalconfigRow(String parameter, String category)
    {
        try {
            ResourcesUtil.getInstance().delete(getApprovalConfigCriteria(parameter, category));
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception is geting while deleting a ApprovalConfig table row",ex);
        }
    }

}
