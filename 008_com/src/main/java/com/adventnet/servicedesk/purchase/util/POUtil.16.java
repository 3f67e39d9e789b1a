package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

	private static Logger logger = Logger.getLogger(POUtil.class.getName());

	private static Hashtable poStatusMapping = new Hashtable();

	/**
	 * Returns true only when every mandatory closure key that contains UDF_CHAR, UDF_LONG or
	 * UDF_DATE has a non-empty value. Keys of any other kind are never checked, and a PO with no
	 * PurchaseOrder_Fields row also returns true.
	 */
	public boolean validatePOClosureFields( String poID ) throws Exception
	{

		ArrayList fields = getPOCloseMandatoryFieldKeys();


		boolean status = true;

		Iterator itr = fields.iterator();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));

		sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));


		Criteria cri = new Criteria (Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poID, 0);

		sql.setCriteria(cri);
		DataObject obj = DataAccessUtil.getInstance().get(sql);

		Iterator iter = obj.getRows("PurchaseOrder_Fields");


		while (iter.hasNext()) {
			Row current = (Row) iter.next();




			while (itr.hasNext()){
			String key = (String) itr.next();

			if(key.indexOf("UDF_CHAR")!= -1)
			{
				String fieldValue = (String) current.get(key);
				if(fieldValue == null || fieldValue.equals(""))
				{
					status = false;
				}
			}
			else if(key.indexOf("UDF_LONG") != -1)
			{
				// Numbers and dates are turned into text so that a missing value and an empty one
				// are both treated as unset.
				String temp = current.get(key) == null ? "" : current.get(key).toString();
				if((temp == null) || (temp.equals("")))
				{
					status = false;
				}
			}
			else if(key.indexOf("UDF_DATE") != -1)
			{
				String temp = current.get(key) == null ? "" : current.get(key).toString();
				if((temp == null) || (temp.equals("")))
				{
					status = false;
				}
			}
		}

		}
		return status;
	}

	/**
	 * Exposes the PO's additional fields as request attributes named by type prefix plus column,
	 * for example long_UDF_LONG1 or text_UDF_CHAR12. The four long, four date, four cost and
	 * twelve char slots must exist as columns. When the PO has no row, no attribute is set.
	 */
	public void setPOAddtionalFieldValue(HttpServletRequest req, String poId) throws Exception
	{
		DataObject poDO = DataAccessUtil.getInstance().get("PurchaseOrder_Fields", new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poId, 0));


		if (poDO.containsTable("PurchaseOrder_Fields")) {
			Row poRow = poDO.getFirstRow("PurchaseOrder_Fields");

			for(int i=1;i<=4;  i++)
			{
				req.setAttribute("long_UDF_LONG"+i,(poRow.get("UDF_LONG"+i) == null? "":  poRow.get("UDF_LONG"+i).toString()));
			}

			for(int i=1;i<=4;  i++)
			{

				// The stored value is epoch milliseconds and is shown as yyyy-MM-dd, the same
				// pattern updatePOMandatoryFields parses on the way back in.
				req.setAttribute("date_UDF_DATE"+i,(poRow.get("UDF_DATE"+i) == null? "":  new SimpleDateFormat("yyyy-MM-dd").format(new Date(( Long)poRow.get("UDF_DATE"+i)))));
			}

			for(int i=1;i<=4;  i++)
			{
				req.setAttribute("cost_UDF_COST"+i,(new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2)));
			}
			for(int i=1;i<=12;  i++)
			{
				req.setAttribute("text_UDF_CHAR"+i,(poRow.get("UDF_CHAR"+i) == null? "":  poRow.get("UDF_CHAR"+i).toString()));
			}


		}
	}


	/**
	 * Only a DataAccessException is logged and swallowed, so the caller cannot tell that the
	 * update failed. A non-numeric UDF_LONG value throws NumberFormatException, which is not
	 * caught here. Keys are matched by substring, and any key that is not a char, long or date
	 * field is ignored.
	 */
	public void updatePOMandatoryFields(String poID , Hashtable mfieldsValue) throws Exception
	{

		try {
			logger.log(Level.INFO, "Going to update mandatory field values from pop-up for the Id : " + poID + ". The field values mapping is : " + mfieldsValue );
			String key = "";

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));

			sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));



			Criteria crit = new Criteria (Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poID, 0);

			sql.setCriteria(crit);

			DataObject manDo = DataAccessUtil.getInstance().get(sql);


			Row row=manDo.getFirstRow("PurchaseOrder_Fields");


			Enumeration enumer = mfieldsValue.keys();

			while(enumer.hasMoreElements())
			{
				key = (String) enumer.nextElement();
				if(key.indexOf("UDF_CHAR")!= -1)
				{
					String value = (String) mfieldsValue.get(key);
					row.set(key,value);
				}
				else if(key.indexOf("UDF_LONG") != -1)
				{
					// The value must be a plain integer string. An empty string throws as well.
					Long value = new Long((String)mfieldsValue.get(key));
					row.set(key,value);
				}
				else if(key.indexOf("UDF_DATE") != -1)
				{
					String text = (String) mfieldsValue.get(key);
					// The text must be in yyyy-MM-dd, matching the format used when the date
					// attributes are rendered.
					Long value = new Long( DateTime.dateInLong(text,"yyyy-MM-dd"));
					row.set(key,value);
				}
			}
			// All new values are set on the first row before a single update, so the fields are
			// written together in one call.
			manDo.updateRow(row);
			manDo = ResourcesUtil.getInstance().update(manDo);
			logger.log(Level.INFO,"Update success for the mandatory field values for PO "+ poID);
		}
		catch(DataAccessException e){
			logger.log(Level.INFO,"Exception while updating the mandatory field values for PO "+poID+". "+e);
		}
	}



	/**
	 * The cache maps status name to id. If two rows share a name, the later one wins. A failure is
	 * only logged at FINE, which leaves the cache empty, and the next lookup then tries again.
	 */
	private static void populatePOStatusMappingCache() {

		try {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POStatus"));
			sql.addSelectColumn(Column.getColumn("POStatus", "*"));					
			DataObject obj = DataAccessUtil.getInstance().get(sql);

			Iterator iter = obj.getRows("POStatus");
			while (iter.hasNext()) {

				Row current = (Row) iter.next();

				Long statusID = (Long) current.get("STATUSID");
				String statusName = (String) current.get("STATUSNAME");

				poStatusMapping.put(statusName, statusID);
			}

			logger.log(Level.FINE, "The PO Status Cache mapping size: "+ poStatusMapping.size());
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception while populating the PO Status mapping cache. "+ex);
		}

	}// populatePOStatusMappingCache

	/**
	 * Returns -1 for an unknown name or when the lookup fails, so callers must treat -1 as "not
	 * found". The cache fills lazily on first use and is never reloaded once it holds an entry.
	 * Two threads that arrive together may both fill it, which only rewrites the same entries.
	 */
	public static long getPOStatusID(String statusName) {

		Long statusID = new Long("-1");

		try {

			if (poStatusMapping.size() == 0) {
				populatePOStatusMappingCache();
			}

			statusID = (Long) poStatusMapping.get(statusName);
			logger.log(Level.INFO, "Returned PO status id for status name " + statusName + " is : "+statusID);

			if (statusID == null) {
				statusID = new Long("-1");
			}
		} catch (Exception ex) {
			statusID = new Long("-1");
			logger.log(Level.FINE, "Exception in getting the PO status id for PO Status name : "+ statusName);
		}
		return statusID;

	}// getPOStatusID


	/**
	 * Returns the TYPE of every non-consumable resource type linked to the items of this PO, in
	 * the order the DataObject yields its ResourceType rows.
	 */
	public ArrayList getAllReceivedResourceType(Long poId) throws Exception {
		ArrayList arrayList = new ArrayList();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		String[] compDefId = {"COMPONENTID"};

		Join join1 = new Join("PurchaseOrderItem", "ComponentDefinition",compDefId,compDefId,1);
		sqImpl.addJoin(join1);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join join2 = new Join("ComponentDefinition", "ComponentType",compTypeId,compTypeId,1);
		sqImpl.addJoin(join2);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join join3 = new Join("ComponentType", "ResourceType",resTypeId,resTypeId,1);
		sqImpl.addJoin(join3);

		// Resource types other than "Consumable"
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0);
		criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1);
		sqImpl.setCriteria(criteria);

		sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));


		DataObject resourcePODO = DataAccessUtil.getInstance().get(sqImpl);

		if (resourcePODO.containsTable("ResourceType")) {

			Iterator itr = resourcePODO.getRows("ResourceType");

			while (itr.hasNext()) {
				Row row1 = (Row) itr.next();


				String resourceType = (String)row1.get("TYPE");

				arrayList.add(resourceType);

			}
		}

		return arrayList;


	}

	/**
	 * This method is used to obtain the approvers ids for a particular level.
	 * @param poId - PO id
	 * @param approvalLevel - Level of which approvers needs to be obtained.
	 * @return - list of approvers id
	 * @throws Exception
	 */
	public ArrayList getApproverIdsOfLevel(Long poId,Long approvalLevel) throws Exception{

		ArrayList<Long> appIdList = new ArrayList<>();

		JSONArray approvalArray = getApproversDetails(poId,approvalLevel);

		if(approvalArray!=null){
			for(int i = 0; i< approvalArray.length(); i++){

				JSONObject approvals = approvalArray.optJSONObject(i);
				// Each approval must carry an approver object, otherwise this line throws. A
				// missing id becomes 0.
				Long approverId = approvals.optJSONObject("approver").optLong("id");
				appIdList.add(approverId);
			}
		}

		return appIdList;
	}

	/**
	 * This method is used to obtain the current approving level of loggedin user, based on the PO id
	 * @param poID - PO id
	 * @return Approval level of loggedin user
	 * @throws Exception
	 */
	public Long getApprovalLevelOfApprover(Long poID) throws Exception
	{
		return getApprovalLevelOfApprover(poID,ServiceDeskUtil.getInstance().getUserId());
	}
	/**
	 * This method is used to obtain the current approving level of a particular user based on the PO id and user id
	 * @param poID - PO id
	 * @param userId - userId
	 * @return Approval level of user
	 * @throws Exception
	 */
	public Long getApprovalLevelOfApprover(Long poID,Long userId) throws Exception
	{

		Long appLevel =  null;

		String condition = null;

		JSONArray levelArray = getApprovalLevels(poID);

		if(levelArray!=null)
		{
			for (int i = 0; i< levelArray.length(); i++){
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);

				Long approvalLevelId = approvalLevelobj.optLong("id");

				JSONArray approvals = getApprovals(poID,approvalLevelId);


				for(int j = 0 ; j<approvals.length(); j++){
					JSONObject approvalObj = approvals.getJSONObject(j);

					Long approver = approvalObj.optJSONObject("approver").optLong("id");

					if(approver.equals(userId)){
						int level = approvalLevelobj.optInt("level");
						appLevel = new Long(level);
					}
				}
			}

		}
		return appLevel;
	}

	/**
	 * This method is used to obtain the total number of approval levels for a particular PO id
	 * @param poID - PO id
	 * @return Total No of Approval level
	 * @throws Exception
	 */
	public int getTotalNoOfApprovalLevel(Long poID) throws Exception{

		JSONArray levelArray = getApprovalLevels(poID);

		// Assumes the API always returns an approval_levels array. A null array would throw here.
		return levelArray.length();
	}
	/**
	 * Lists only non-deleted levels, sorted by level number, and later methods rely on that order.
	 */
	public JSONArray getApprovalLevels(Long poID) throws Exception{

		String url="/purchase_orders/"+poID+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		JSONObject list_info = new JSONObject();

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		list_info.put("search_criteria",searchRule);

		list_info.put("sort_field","level");

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONArray levelArray = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");

		return levelArray;
	}
	/**
	 * Lists only non-deleted approvals of one level, sorted by id.
	 */
	public JSONArray getApprovals(Long poID,Long levelId) throws Exception{

		String url ="/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
		SDPAPIUtil.getNavigationInfo(url);

		JSONObject list_info = new JSONObject();

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		list_info.put("search_criteria",searchRule);

		list_info.put("sort_field","id");

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONArray approvals = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");

		return approvals;
	}

	/**
	 * This method is used to obtain the Approved Users of a current level for a particular PO id
	 * @param poID - PO id 
	 * @param approvalLevel - Current Approving Level
	 * @return Number of Approved Users for current level
	 * @throws Exception
	 */
	public int getPOApprovedUsersCount(Long poID,Long approvalLevel) throws Exception
	{
		int count = 0;

		Long levelId = getLevelId(poID, approvalLevel);

		JSONArray approvalsObj = getApprovals(poID, levelId);

		for(int i=0;i<approvalsObj.length();i++) {

			JSONObject approvals = approvalsObj.optJSONObject(i);

			Long status = approvals.optJSONObject("status").optLong("id");

			// Approvals still to be sent or pending are skipped. Every other status is counted.
			if(status.equals(MultiLevelApprovalUtil.to_be_sent) || status.equals(MultiLevelApprovalUtil.pending)){

			}else{
				count++;
			}
		}

		return count;
	}
	public ArrayList getNotApprovedApprovers(Long poID,Long approvalLevel) throws Exception
	{
		ArrayList mailIds = new ArrayList();

		DataObject dObj = getPOApproverInfo(poID, approvalLevel, true);

		if(dObj != null && dObj.containsTable("AaaContactInfo"))
		{
			Iterator rows = dObj.getRows("AaaContactInfo");

			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				String mailId = (String)row.get("EMAILID");
				// Skips blank addresses and the "-" placeholder, and adds each address only once.
				if(mailId != null && !"".equals(mailId.trim()) && !"-".equals(mailId.trim()) && !mailIds.contains(row.get("EMAILID").toString()))
					mailIds.add(row.get("EMAILID").toString());
			}
		}

		return mailIds;
	}

	/**
	 * This method is used to obtain the current status id of a level, based on the approval level
	 * @param poID - PO id
	 * @param approvalLevel - current approving level
	 * @return status id
	 * @throws Exception
	 */
	public Long getLevelStatusId(Long poID,Long approvalLevel) throws Exception
	{
		Long levelStatus = null;

		String url = "/purchase_orders/"+poID+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		JSONArray child_cri = new JSONArray();

		child_cri.put(new JSONObject().put("field","level").put("condition","eq").put("value",approvalLevel).put("logical_operator","AND"));

		searchRule.put("children",child_cri);

		JSONObject list_info = new JSONObject();

		list_info.put("search_criteria",searchRule);

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		// Only the first match is used, and null is returned when no non-deleted level has this
		// number.
		JSONObject levelObj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);

		if(levelObj != null) {

			levelStatus = levelObj.optJSONObject("status").optLong("id");

		}
		return levelStatus;
	}

	/**
	 * This method is used to obtain the  Approvers Details based on the PO id and current approving level
	 * @param poID - PO id 
	 * @param approvalLevel - current approving level
	 * @return Approver Details of a particular level
	 * @throws Exception
	 */
	public JSONArray getApproversDetails(Long poID,Long approvalLevel) throws Exception{

		JSONArray approvalArray = new JSONArray();
		try{
			JSONArray levelArray = getApprovalLevels(poID);

			for(int i = 0;i<levelArray.length();i++){
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);

				Long approvalLevelId = approvalLevelobj.optLong("id");

				Long level = approvalLevelobj.optLong("level");

				// If several levels share the number, the approvals of the last one are returned.
				// If none matches, the result is an empty array rather than null.
				if(level.equals(approvalLevel)){
					approvalArray = getApprovals(poID,approvalLevelId);
				}
			}

		}catch(Exception e){

			// The stack trace is printed and the exception is rethrown unchanged, so callers still
			// see the failure.
			e.printStackTrace();

			throw e;

		}

		return approvalArray;
	}

	private DataObject getPOLevelInfoDO( Long poId ) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
		String[] levelInfoId = { "LevelID" };
		String[] levelId = { "id" };
		Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel",
				levelInfoId, levelId, 1);
		sq.addJoin(levelInfo);

		Criteria cri = new Criteria(Column
				.getColumn("Purchase_ApprovalLevel", "EntityID"), poId,
				0);
		// Deleted approval levels are left out of the result.
		cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel",
				"is_deleted"), Boolean.FALSE, 0));

		sq.setCriteria(cri);
		sq
		.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		return dObj;
	}
	/**
	 * This method is used to obtain inProcess approval level based on the PO id
	 * @param poId - PO Id
	 * @return inProcess level of a PO
	 * @throws Exception
	 */
	public Long getInProcessLevel(Long poId) throws Exception{


		Long inProcessLevel =  null;

		JSONObject levelobj = getInProcessLevelObject(poId);

		if(levelobj!=null)
		{	
			int Level = levelobj.optInt("level");

			inProcessLevel = new Long(Level);

		}

		return inProcessLevel;
	}

	public Boolean isCurrentLevelPending(Long poId) throws Exception{

		Boolean isPending = false;

		JSONObject levelobj = getInProcessLevelObject(poId);

		if(levelobj!=null)
		{	
			String levelStatus =  levelobj.optJSONObject("status").optString("name");
			
			// The query already filters on the pending status id. This name check is an extra
			// condition on top of that filter.
			if("Pending Approval".equals(levelStatus)){
				isPending = true;
			}

		}

		return isPending;

	}
	/**
	 * Returns the first non-deleted level whose status id is pending, or null if there is none. No
	 * sort field is given, so when several levels are pending, the API's default order decides
	 * which one is returned.
	 */
	public JSONObject getInProcessLevelObject(Long poId) throws Exception{

		String url="/purchase_orders/"+poId+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		Long pendingstatusId = MultiLevelApprovalUtil.pending;

		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		JSONArray child_cri = new JSONArray();

		child_cri.put(new JSONObject().put("field","status.id").put("condition","eq").put("value",pendingstatusId).put("logical_operator","AND"));

		searchRule.put("children",child_cri);

		JSONObject list_info = new JSONObject();

		list_info.put("search_criteria",searchRule);

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);

		return levelobj;
	}
	/**
	 * This method is used to obtain the First approval level based on the PO id
	 * @param poId - PO Id
	 * @return First Level of a PO
	 * @throws Exception
	 */
	public Long getFirstLevel(Long poId) throws Exception{

		Long inProcessLevel =  null;

		String url="/purchase_orders/"+poId+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		Long pendingstatusId = MultiLevelApprovalUtil.pending;

		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		JSONArray child_cri = new JSONArray();

		child_cri.put(new JSONObject().put("field","status.id").put("condition","eq").put("value",sentstatusId).put("logical_operator","AND"));

		searchRule.put("children",child_cri);

		JSONObject list_info = new JSONObject();

		list_info.put("search_criteria",searchRule);

		list_info.put("sort_field","id");

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);

		if(levelobj != null)
		{	
			int Level = levelobj.optInt("level");

			inProcessLevel = new Long(Level);

		}

		return inProcessLevel;
	}

	/**
	 * This method is used to obtain the owner id of PO based on the PO id
	 * @param poId - PO Id
	 * @return owner id of a PO
	 * @throws Exception
	 */
	public Long getPOOwnerId(Long poId) throws Exception{
		Long ownerId = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0), "OWNERID");
		return ownerId;

	}

	/**
	 * This method is used to get Already existing Service Tag.                 
	 * @param serviceTagArray - service tag array
	 * @return - Existing Service Tag.
	 * @throws Exception
	 */
	public Vector getAllConFlictedServiceTags(String[] serviceTagArray) throws Exception {
		Vector existingSerTagVector = new Vector();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
		// case-insensitive match on the service tags
		Criteria criteria = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"), serviceTagArray,8,false);
		sqImpl.setCriteria(criteria);
		DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

		if (sysInfoDO.containsTable("SystemInfo")) {
			Iterator itr = sysInfoDO.getRows("SystemInfo");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				existingSerTagVector.add(((String)row.get("SERVICETAG")).toUpperCase());
			}
		}

		return existingSerTagVector;
	}

}
