package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil
{
	private static Logger logger = Logger.getLogger(UserAPIUtil.class.getName());
	
	/**
	 * Builds the CI, per-parent-type and PortalUsers rows for a user in one DataObject and returns
	 * it without saving. If the User CI type has no id, the empty DataObject is returned.
	 */
	public DataObject addUserCIDetails(Long userId, Long helpdeskID) throws Exception
	{
		DataObject dObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		
		if(ciTypeID != null)
		{
			Row rowObj = null;
			Long deptID = null;
			rowObj = new Row("CI");
			rowObj.set("CINAME", ServiceDeskUtil.getInstance().getUserName(userId));
			rowObj.set("CITYPEID", ciTypeID);
			
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			if(userDO.containsTable("DepartmentDefinition"))
			{
				rowObj.set("SITEID", userDO.getFirstValue("DepartmentDefinition","SITEID"));
				deptID = (Long) userDO.getFirstValue("DepartmentDefinition","DEPTID");
			}
			
			rowObj.set("DESCRIPTION", userDO.getFirstValue("AaaUser","DESCRIPTION"));
			dObject.addRow(rowObj);
			// The same CIID from the CI row links every parent-type row and the PortalUsers row.
			Object ciID = dObject.getFirstRow("CI").get("CIID");
			
			Vector ciTypeIDs = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
			for (int i = 0; i < ciTypeIDs.size(); i++)
			{
				String tableName = CMDBUtil.getCITypeTableName((Long) ciTypeIDs.get(i));
				rowObj = new Row(tableName);
				rowObj.set("CIID", ciID);
				dObject.addRow(rowObj);
			}

			rowObj = new Row("PortalUsers");
			rowObj.set("CIID", ciID);
			rowObj.set("USERID", userId);
			rowObj.set("HELPDESKID", helpdeskID);
			dObject.addRow(rowObj);
			
			if(deptID != null)
			{
				// Generated values are filled first so that the CIID read from PortalUsers can be
				// used for the department relationship rows.
				dObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(dObject);
				DataObject deptDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				deptDObj = CMDBUtil.getInstance().addUserDeptRelationships(deptDObj, deptID, (Long) dObject.getFirstRow("PortalUsers").get("CIID"));
				if(deptDObj != null && !deptDObj.isEmpty())
				{
					dObject.merge(deptDObj);
				}
			}
		}
		return dObject;
	}

	/**
	 * True only when a RESIGNED PortalUsers row exists for this user and helpdesk.
	 */
	private boolean isPortalRequesterDeleted(Long userId, Long helpdeskId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL));

		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("PortalUsers", cri);
		return dObject.containsTable("PortalUsers");
	}

	private void associateUserSiteMapping(DataObject dObject, Long userID, Long helpdeskID) throws Exception
	{
		ArrayList<Long> siteIDs = new ArrayList<Long>();
		// The null entry makes the no-site mapping part of the set, along with every active site.
		siteIDs.add(null);
		Map siteMap = ServiceDeskUtil.getInstance().getAllActiveSites();

		if (siteMap != null && siteMap.size() > 0)
		{
			for (Object siteID: siteMap.keySet())
			{
				siteIDs.add(Long.valueOf(siteID.toString()));
			}
		}

		Criteria cri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("UserSiteMapping", "SITEID"), siteIDs.toArray(), QueryConstants.IN);
		cri = cri.and(Column.getColumn("UserSiteMapping", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);

		DataObject dObj = ResourcesUtil.getInstance().get("UserSiteMapping", cri);
		// Only missing user/site pairs are added to the caller's dObject. If the lookup returns
		// null, nothing is added.
		if (dObj != null)
		{
			Row rowObj = null;
			for(Long siteID : siteIDs)
			{
				rowObj = dObj.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, QueryConstants.EQUAL));
				if(rowObj == null)
				{
					rowObj = new Row("UserSiteMapping");
					rowObj.set("USERID", userID);
					rowObj.set("SITEID", siteID);
					rowObj.set("HELPDESKID", helpdeskID);
					dObject.addRow(rowObj);
				}
			}
		}
	}
	
	public DataTransferObject associatePortalUsers(JSONObject requesterDetails) throws Exception
	{
		DataTransferObject dto = new DataTransferObject();
		TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
		
		// The flag is read with getBoolean, so a request without "is_alluser_as_requester" fails
		// here, before any helpdesk context is switched.
		boolean isAllUserRequester = requesterDetails.getBoolean("is_alluser_as_requester");
		// When not every user is a requester, a non-null "requester_conditions" array is required,
		// since the criteria rows are rebuilt from it later.
		if(!isAllUserRequester && (!requesterDetails.has("requester_conditions") || requesterDetails.optJSONArray("requester_conditions") == null))
		{
			throw new SDPAPIException("mdh.instance.field.empty", "'requester_conditions'", 11011, new ArrayList<>());
		}
		
		if(!isAllUserRequester && requesterDetails.has("requester_conditions"))
		{
			JSONArray reqConditions = requesterDetails.getJSONArray("requester_conditions");
			ArrayList<Long> inList = new ArrayList<>();
			ArrayList<Long> exList = new ArrayList<>();
			
			for(int i =0; i < reqConditions.length(); i++)
			{
				String logicOperator = reqConditions.getJSONObject(i).getString("logical_operator");
				if("User".equals(reqConditions.getJSONObject(i).get("field")))
				{
					// Each matching "User" condition replaces the earlier list, so only the last
					// "is" list and the last other-condition list are checked below.
					if("is".equals(reqConditions.getJSONObject(i).get("condition")))
					{
						inList = convertJSONArrayToList(reqConditions.getJSONObject(i).getJSONArray("values"));
					}
					else
					{
						exList = convertJSONArrayToList(reqConditions.getJSONObject(i).getJSONArray("values"));
					}
				}
				
				// Only "AND", "OR" and "-" are accepted; the check runs for every condition, not
				// only "User" ones.
				if(!(logicOperator.equals("AND") || logicOperator.equals("OR") || logicOperator.equals("-")))
				{
					throw new SDPAPIException("mdh.instance.field.unknown", "'logical_operator' for requester condtitions", 11011, new ArrayList<>());
				}
			}
			
			// retainAll changes inList to the intersection; any user that is both included and
			// excluded rejects the request.
			inList.retainAll(exList);
			if(!inList.isEmpty())
			{
				throw new SDPAPIException("sdp.api.exception.same.users.in.include.exclude",4001);
			}
			
			ArrayList<Long> hdOwners = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHThreadLocal.getHelpdesk());
			String name = null;
			// Every excluded helpdesk owner is gathered into one comma-separated name string, so
			// the error reports all of them at once.
			for(Long id : hdOwners)
			{
				if(exList.contains(id.toString()))
				{
					if(name == null)
					{
						name = ServiceDeskUtil.getInstance().getUserName(id);
					}
					else
					{
						name += ","+ServiceDeskUtil.getInstance().getUserName(id);
					}
				}
			}
			
			if(name != null)
			{
				throw new SDPAPIException("sdp.api.exception.cannot.add.owners.in.exclude.list", name, 4001, "Exclude_List");
			}
		}
		
		DataObject criteriaDO = null;
		Boolean old_isAllUserAsReq = null;
		Boolean new_isAllUserAsReq = null;
		Criteria cri = null;
		JSONArray criteriaDetails = null;
		Boolean isExceptionOccurs = false;
		
		// The caller's helpdesk and user are saved because loadHelpdeskDetails switches the thread
		// context; the outer finally restores both.
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserID = MDHThreadLocal.getUserId();
		
		try
		{
			Long helpdeskID = requesterDetails.getLong("id");
			MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			JSONObject oldRequesterDetails = MDHSettings.getInstance().getAllHelpdeskDetails(helpdeskID).getJSONArray("portal_details").getJSONObject(0);
			// Returns an empty dto when the stored details have the flag key but opt gives null
			// for it.
			if(!(!oldRequesterDetails.has("is_alluser_as_requester") || oldRequesterDetails.opt("is_alluser_as_requester") != null))
			{
				return dto;
			}

			if(requesterDetails.opt("is_alluser_as_requester") == null)
			{
				return dto;
			}
			
			// Get the new configuration and old configuration
			old_isAllUserAsReq = (oldRequesterDetails.has("is_alluser_as_requester")) ? oldRequesterDetails.getBoolean("is_alluser_as_requester") : null;
			new_isAllUserAsReq = requesterDetails.getBoolean("is_alluser_as_requester");
			
			if(!new_isAllUserAsReq)
			{
				criteriaDetails = requesterDetails.getJSONArray("requester_conditions");
			}
			
			try
			{
				txnMgr.begin();
				// With the flag unchanged and true, nothing is written. With it unchanged and
				// false, the old criteria are deleted and rebuilt from the request.
				if (new_isAllUserAsReq.equals(old_isAllUserAsReq))
				{
					if (!new_isAllUserAsReq)
					{
						cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(cri);
	
						updateRequesterConfiguration(helpdeskID, Boolean.FALSE);
						criteriaDO = addRequesterCriteria(criteriaDetails, helpdeskID);
					}
				}
				else if (new_isAllUserAsReq)
				{
					updateRequesterConfiguration(helpdeskID, Boolean.TRUE);
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
				}
				else
				{
					updateRequesterConfiguration(helpdeskID, Boolean.FALSE);
					criteriaDO = addRequesterCriteria(criteriaDetails, helpdeskID);
				}
				// Set last in the try, so any exception leaves the error status and the finally
				// rolls back.
				dto.statusCode = HttpServletResponse.SC_OK;
			}
			catch (Exception e)
			{
				isExceptionOccurs = true;
				e.printStackTrace();
				dto.statusCode = 11001;
				dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");

				//Re-throwing the exception
				throw e;
			}
			finally
			{
				try
				{
					// The commit or rollback choice rests only on statusCode. A failing commit or
					// rollback is only printed.
					if (dto.statusCode != HttpServletResponse.SC_OK)
					{
						txnMgr.rollback();
					}
					else
					{
						txnMgr.commit();
						dto.statusCode = HttpServletResponse.SC_OK;
						dto.message = "success";
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// User import runs after the commit, outside the transaction, so a failure there does
			// not undo the configuration change.
			if (!isExceptionOccurs)
			{
				if (new_isAllUserAsReq)
				{
					dto = addAllOrganizationUserAsReq(helpdeskID);
				}
				else
				{
					dto = associateUsers(criteriaDO, helpdeskID);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			dto.statusCode = 11001;
			dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");
		}
		finally
		{
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
			MDHThreadLocal.setUserId(oldUserID);
		}
		return dto;
	}

	private DataTransferObject addAllOrganizationUserAsReq(Long helpdeskID) throws Exception
	{
		DataTransferObject dto = new DataTransferObject();
		dto.statusCode = HttpServletResponse.SC_OK;

		// Retrieve the list of active organization/user who are not requester for the helpdesk
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		subQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		Criteria sCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
		sCriteria = sCriteria.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		sCriteria = sCriteria.and(Column.getColumn("PortalUsers", "CIID"), null, QueryConstants.NOT_EQUAL);
		subQuery.setCriteria(sCriteria);
		DerivedColumn columnObj = new DerivedColumn("USERID", subQuery);
		Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), columnObj, QueryConstants.NOT_IN);
		cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

		query.setCriteria(cri);
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(query);
		// With no such users, the dto is SC_OK with no message.
		if(dObject.containsTable("SDUser"))
		{
			Row rowObj = null;
			ArrayList<Long> userIDs = new ArrayList<>();
			for (Iterator it = dObject.getRows("SDUser"); it.hasNext();)
			{
				rowObj = (Row) it.next();
				userIDs.add((Long) rowObj.get("USERID"));
			}

			logger.log(Level.INFO,"Starting to add user list in portal");
			// The thread-local flag is set for the duration of importUsersIntoPortal and removed
			// only after the import succeeds.
			MDHThreadLocal.setAdditionalInfo("isNeedToUpdateSite", true);

			try
			{
				importUsersIntoPortal(userIDs);
				//Clearing the Verify User List
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VerifyUsers","ID"),null,QueryConstants.NOT_EQUAL));
				dto.statusCode = HttpServletResponse.SC_OK;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				dto.statusCode = 11001;
				dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");

				//Re-throwing the exception to retrieve it in an upper catch block
				throw e;
			}
			finally
			{
				if(dto.statusCode == HttpServletResponse.SC_OK)
				{
					dto.message = "success";
				}
			}
			MDHThreadLocal.removeAdditionalInfo("isNeedToUpdateSite");
			logger.log(Level.INFO,"SuccessFully added user list in portal");
		}
		return dto;
	}

	private void updateRequesterConfiguration(Long helpdeskID, boolean isAllUserAsRequester) throws Exception
	{
		UpdateQuery uquery = new UpdateQueryImpl("HelpDeskDetails");
		uquery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
		uquery.setUpdateColumn("IS_ALLUSER_AS_REQUESTER", isAllUserAsRequester);
		ResourcesUtil.getInstance().update(uquery);
	}
	
	private void handleCIRelationshipChanges(ArrayList<Long> newUserList,ArrayList<Long> deletedUserList) throws Exception
	{
		if(newUserList!= null && newUserList.size()>0 )
		{
			for(Long userID: newUserList)
			{
				// A relationship is added only when the user has both a department and a CIID in
				// the current helpdesk.
				Long userCIID = getUserCIID(userID);
				Long deptID = getDeptIDForUser(userID);
				if(deptID != null && userCIID!=null)
				{
					DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
					dObj = CMDBUtil.getInstance().addUserDeptRelationships(dObj,deptID,userCIID);
					com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dObj);
				}
				
			}
		}
		
		if(deletedUserList!= null && deletedUserList.size()>0 )
		{
			for(Long userID: deletedUserList)
			{
				Long userCIID = getUserCIID(userID);
				// Removes every relationship in which the user's CI is on either side.
				Criteria crit = new Criteria(Column.getColumn("CIRelationships","CIID"),userCIID,QueryConstants.EQUAL);
				crit = crit.or(new Criteria(Column.getColumn("CIRelationships","CIID2"),userCIID,QueryConstants.EQUAL));
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(crit);
			}
		}
	}
	
	public Long getDeptCIIDForUser(Long userID) throws Exception
	{
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && dObj.containsTable("PortalDepartments"))
		{
			// Scoped to the helpdesk on the current thread. Returns null when that helpdesk has no
			// row.
			Criteria cri = new Criteria(Column.getColumn("PortalDepartments","HELPDESKID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
			Row row = dObj.getRow("PortalDepartments",cri);
			if(row != null)
			{
				toReturn = (Long)row.get("CIID");
			}
		}
		return toReturn;
	}
	
	public Long getDeptIDForUser(Long userID) throws Exception
	{
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && dObj.containsTable("UserDepartment"))
		{
			// Only the first UserDepartment row is used, without any helpdesk filter.
			Row row = dObj.getFirstRow("UserDepartment");
			toReturn = (Long)row.get("DEPTID");
		}
		return toReturn;
	}
	
	public Long getUserCIID(Long userID) throws Exception
	{
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && dObj.containsTable("PortalUsers"))
		{
			// Scoped to the helpdesk on the current thread, so the same user can give a different
			// CIID in another helpdesk.
			Criteria cri = new Criteria(Column.getColumn("PortalUsers","HELPDESKID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
			Row row = dObj.getRow("PortalUsers",cri);
			if(row != null)
			{
				toReturn = (Long)row.get("CIID");
			}
		}
		return toReturn;
	}

	private ArrayList<Long> getExistingRequesterList(Long helpdeskID) throws Exception
	{
		ArrayList<Long> userIDList = new ArrayList<Long>();
		SelectQuery query =  new SelectQueryImpl(Table.getTable("PortalUsers"));
		query.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		query.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
		// Filters only on ACTIVE status. One entry is added per returned row.
		query.setCriteria(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL));
		DataObject dObject = ResourcesUtil.getInstance().get(query);
		if(dObject.containsTable("PortalUsers"))
		{
			Row rowObj = null;
			for (Iterator it = dObject.getRows("PortalUsers"); it.hasNext();)
			{
				rowObj = (Row) it.next();
				userIDList.add((Long) rowObj.get("USERID"));
			}
		}
		return userIDList;
	}
	
}
