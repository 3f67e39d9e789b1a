/*
 * Checks a backup approver period before it is saved, using the user, backup approver and from/to
 * dates read from the bean. Updates are limited by time: changed dates can't fall before today, an
 * expired record can't change, and a started one keeps its from, user and backup approver. Adds
 * take the user's reporting manager as backup approver when none is given. Both then require to
 * not before from and check the users against approver, site and portal rules when they are new or
 * changed. Last, a clash that BackupApproverUtil finds with an existing record is rejected.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupApproverValidator extends DefaultEntityValidator{
	
	private static final Logger LOGGER = Logger.getLogger(BackupApproverValidator.class.getName());
	protected Entity entity;
	
    public BackupApproverValidator(Entity entity) 
    {
        super(entity);
    }
	
    
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
    	Long userId = currentBean.getJSONObject("user").getLong("id");
		Long backupApproverId = null;
    	Long fromDate= currentBean.getJSONObject("from").getLong("value");
    	Long toDate= currentBean.getJSONObject("to").getLong("value");
		APIRequest apiRequest = APIContext.getAPIRequest();
		 if (apiRequest.operation == EntityOperation.UPDATE) 
		{
			// The first element of today's range is the lower bound that a changed from or to date
			// must not fall below.
			Long[] today = DateTime.getFromToTimes("today");
			boolean fromDateModified = false;
			Long oldFromDate = fromDate;
			if (diff.containsKey("from")) 
			{
				FieldDiff fd = diff.get("from");
				JSONObject fromDateObj = (JSONObject) fd.getOldValue();
				oldFromDate = fromDateObj.getLong("value");
				
				// Only a real change to from is checked; resending the stored value passes even if
				// it now lies in the past.
				if (!(oldFromDate.equals(fromDate))) {
					fromDateModified = true;
					if (today[0] > fromDate) {
						LOGGER.log(Level.INFO, "from date must be greater than today {0}", fromDate);
						throw new SDPAPIException(4001, "from");
					}
				}
			}
			boolean toDateModified = false;
			Long oldToDate = toDate;
			if (diff.containsKey("to")) 
			{
				FieldDiff fd = diff.get("to");
				JSONObject toDateObj = (JSONObject) fd.getOldValue();
				oldToDate = toDateObj.getLong("value");
				
				if (!(oldToDate.equals(toDate))) {
					toDateModified = true;
					if (today[0] > toDate) {
						LOGGER.log(Level.INFO, "to date must be greater than today {0}", toDate);
						throw new SDPAPIException(4001, "to");
					}
				}
			}
			Long currentTime = System.currentTimeMillis();
			// Once the stored to date has passed, the record can't be updated at all, whatever the
			// diff holds.
			if(currentTime > oldToDate)
			{
				LOGGER.log(Level.INFO, "Not allowed to update. Config is expired {0}", diff);
				throw new SDPAPIException(4009);
			}
			// After the stored from date is reached the period is live, so from, user and
			// backup_approver are frozen; to may still change.
			if (oldFromDate <= currentTime && diff != null && (fromDateModified || diff.containsKey("user") || diff.containsKey("backup_approver"))) 
			{
				LOGGER.log(Level.INFO, "Not allowed to update user and backup user {0}", diff);
				ArrayList fieldList = new ArrayList();
				fieldList.add("from");
				fieldList.add("user");
				fieldList.add("backup_approver");
				throw new SDPAPIException(4009,fieldList);
			}
			backupApproverId = currentBean.getJSONObject("backup_approver").getLong("id");
		}
		else if (apiRequest.operation == EntityOperation.ADD) 
		{
			// On add, the backup approver falls back to the user's reporting manager, and 4012 is
			// raised if neither gives one.
			if (currentBean.has("backup_approver") && currentBean.getJSONObject("backup_approver").has("id")) 
			{
				backupApproverId = currentBean.getJSONObject("backup_approver").getLong("id");
			}
			else 
			{
				backupApproverId = UserAdminUtil.getInstance().getReportingTo(userId);
			}
			if(backupApproverId==null)
			{
				throw new SDPAPIException(4012,"backup_approver");
			}
		}
		// This applies to both operations: from 1000 with to 900 fails naming both fields, while
		// equal dates pass.
		if(toDate < fromDate ) 
		{
			LOGGER.log(Level.INFO, " To Date must greater than from");
			ArrayList fieldList = new ArrayList();
			fieldList.add("from");
			fieldList.add("to");
			throw new SDPAPIException(4001,fieldList);
		}
		currentBean.getJSONObject("from").put("value",fromDate);
		currentBean.getJSONObject("to").put("value",toDate);
		// User rules run on every add and on updates that touch user or backup_approver.
		if (apiRequest.operation == EntityOperation.ADD || diff != null && (diff.containsKey("user") || diff.containsKey("backup_approver"))) 
		{
			// Only on add must the user already be an approver, unless the caller is an
			// organization admin.
			if (apiRequest.operation == EntityOperation.ADD && !MDHSettings.getInstance().isOrganizationAdmin() && !BackupApproverUtil.getInstance().isApprover(userId)) 
			{
				LOGGER.log(Level.INFO, "The given user id {0} is not approver", userId);
				throw new SDPAPIException(4001);
			}
			if (userId.equals(backupApproverId)) 
			{
				LOGGER.log(Level.INFO, "userId and backupApproverId are same:  {0} ", userId);
				ArrayList fieldList = new ArrayList();
				fieldList.add("backup_approver");
				fieldList.add("user");
				throw new SDPAPIException(4001, fieldList);
			}
			// With sites enabled, restricted access and a caller without the SDAdmin role, both
			// users' sites must be among the caller's mapped sites.
			if (ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess()
					&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) 
			{
				Vector<Long> siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
				Long approverSite = ServiceDeskUtil.getInstance().getUserSite(userId);
				// -1 becomes null before the membership test, so a user without a site passes only
				// if the caller's site list holds null.
				if (approverSite == -1) {
					approverSite = null;
				}
				Long backupApproverSite = ServiceDeskUtil.getInstance().getUserSite(backupApproverId);
				if (backupApproverSite == -1) {
					backupApproverSite = null;
				}
				if ((!siteIds.contains(approverSite)) || (!siteIds.contains(backupApproverSite))) {
					ArrayList fieldList = new ArrayList();

					fieldList.add("backup_approver");
					fieldList.add("user");
					throw new SDPAPIException(4001, fieldList);
				}
			}
			// Non-admins may only pick portal users; each failing side is named in one error.
			if (!MDHSettings.getInstance().isOrganizationAdmin()) 
			{
				ArrayList fieldList = new ArrayList();
				if (!MDHUsers.getInstance().isPortalUser(userId))
				{
					fieldList.add("user");
				}
				if (!MDHUsers.getInstance().isPortalUser(backupApproverId)) 
				{
					fieldList.add("backup_approver");
				}
				if (!fieldList.isEmpty()) 
				{
					throw new SDPAPIException(4001, fieldList);
				}
			}
		}
		Long id=null;
		if(currentBean.has("id"))
		{
			id = currentBean.getLong("id");
		}
		// Any BackupApproverDetails row returned for these dates, users and id counts as a clash,
		// raised as 4008.
		DataObject dob=BackupApproverUtil.getInstance().getBackupApproverDO(fromDate,toDate,userId,backupApproverId,id);
		if (dob.containsTable("BackupApproverDetails"))
		{
			LOGGER.log(Level.INFO, "Duplicate Entry for given data {0}", dob);
			Row row = dob.getFirstRow("BackupApproverDetails");
			ArrayList fieldList = new ArrayList();
			// The error names user when the row's USER_ID is this user, and backup_approver when
			// it is the chosen backup. It names both when the row's backup is this user; otherwise
			// the list stays empty.
			Long approverId = (Long) row.get("USER_ID");
			if (userId.equals(approverId)) {
				fieldList.add("user");
			}
			else if(backupApproverId.equals(approverId))
			{
				fieldList.add("backup_approver");
			}
			else 
			{
				Long backupAppr = (Long) row.get("BACKUP_APPROVERID");
				if (userId.equals(backupAppr)) {
					fieldList.add("user");
					fieldList.add("backup_approver");
				}
			}
			throw new SDPAPIException(4008, fieldList);
		}

	}
}
