package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {
	private static final HashMap<String, String> WORKSTATION_REF_ENTITY = new HashMap<String, String>();
	public static boolean isNWAdapterAllowed(Long comTypeId) throws Exception {

		// Looks for the component type being a Non-IT category or a Component resource type;
		// adapters are allowed only when no such row is found.
		SelectQuery sq =  new SelectQueryImpl(Table.getTable("ComponentType"));
		sq.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("ResourceCategory","CATEGORY"));
		sq.addSelectColumn(Column.getColumn("ResourceType","TYPE"));
		
		Join join1=new Join("ComponentType","ResourceCategory",
				new String[] {"RESOURCECATEGORYID"},new String[] {"RESOURCECATEGORYID"},2);
		sq.addJoin(join1);
		
		Join join2=new Join("ComponentType","ResourceType",
				new String[] {"RESOURCETYPEID"},new String[] {"RESOURCETYPEID"},2);
		sq.addJoin(join2);
		

		
		Criteria cri =new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"), comTypeId, 0);
		Criteria crit =new Criteria(Column.getColumn("ResourceCategory","CATEGORY"), "Non-IT", 0);
		crit = crit.or(new Criteria(Column.getColumn("ResourceType","TYPE"), "Component", 0));

		// The filter is the component type id AND (category Non-IT OR type Component).
		cri = cri.and(crit);
		sq.setCriteria(cri);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		if (dObj != null && dObj.containsTable("ComponentType")) {
			return false;
		}
		return true;
	}
	public HashSet getOptimiedAssetSearchCriteriaForAssetAPI(String searchString) throws Exception{
		HashSet<Long> resourceIDs=new HashSet<Long>();
		resourceIDs.addAll(getAssetIDs_UniqueInfo(searchString));
		resourceIDs.addAll(getAssetIDs_AssetInfo(searchString));
		resourceIDs.addAll(getAssetIDs_OwnerInfo(searchString));

		// Which 500 ids are kept follows HashSet iteration order, not relevance or the order the
		// three lookups ran; duplicates across the lookups are already merged before the count.
		if(resourceIDs.size()>500) {
			ArrayList<Long> ids=new ArrayList<Long>(resourceIDs);
			resourceIDs=new HashSet<Long>(ids.subList(0, 500));
		}		
		return resourceIDs;
	}
	public HashSet<Long> getOptimiedWSSearchIdsForAssetAPI(String searchStr) throws Exception{
		HashSet<Long> toReturn=new HashSet<Long>();

		toReturn.addAll(getWsIDs_WsInfo(searchStr));
		toReturn.addAll(getWsIDs_OwnerInfo(searchStr));
		toReturn.addAll(getWsIDs_AssetInfo(searchStr));

		// As with assets, the 500 kept ids follow HashSet iteration order, so repeated searches
		// over the same matches can return different subsets.
		if(toReturn.size()>500) {
			ArrayList<Long> ids=new ArrayList<Long>(toReturn);
			toReturn=new HashSet<Long>(ids.subList(0, 500));
		}		
		return toReturn;
	}
	
	/**
	 * Returns the component's definition row, or null when the id matches nothing.
	 */
	public static Row getComponentRow(Long componentId) throws Exception{
		Criteria c=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,0);
		DataObject dob=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentDefinition", c);
		if(!dob.isEmpty()){
			return dob.getRow("ComponentDefinition");
		}
		return null;
	}
	
	/**
	 * True only when the name is a key of WORKSTATION_REF_ENTITY.
	 */
	public static boolean hasRefFieldName(String refFieldName){
			boolean criteria = false;
			if(WORKSTATION_REF_ENTITY.containsKey(refFieldName)){
				criteria = true;
			}
			return criteria;
	}
	/**
	 * Builds, without saving, the state history, lease, owner and association rows for assigning
	 * an asset, resolving user, department and site from either ids or names in the current bean.
	 */
	public static DataObject getAssetOwnerDetails(InputData inputData, Long userID, Row resourceRow) throws Exception {
		DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();
		AssetBean currentBean = (AssetBean)inputData.getCurrentBeanObject();
		String isLeased = null;
		if (!currentBean.isNull("loan_start")){
		 isLeased = "on";
		}
		boolean isLease = false;
		Long leaseStartLong = null;
		Long leaseEndLong = null;
		String assignedType = null;
		// A used_by_asset value makes this an association, and it takes priority over any user or
		// department in the bean.
		if (!currentBean.isNull("used_by_asset")){
			assignedType = "Associate";
		} else {
			assignedType = "Assign";
		}
		String user = null;
		if (!currentBean.isNull("user")){
			JSONObject userObj = currentBean.optJSONObject("user");
			// An id wins over a name when both are given.
			if(!userObj.isNull("id")){
				Long userId = (Long)userObj.optLong("id");
				user = userId.toString();
			} else if(!userObj.isNull("name")){
				String userName = (String)userObj.optString("name");
				// A name is matched exactly against FIRST_NAME, and the first matching user is
				// taken.
				DataObject userObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0));
				if(userObject != null){
					Row userRow = userObject.getFirstRow("AaaUser");
					Long userId = (Long)userRow.get("USER_ID");
					user = userId.toString();
				}
			}
		}
		String department = null;
		if (!currentBean.isNull("department")){
			JSONObject deptObj = currentBean.optJSONObject("department");
			if(!deptObj.isNull("id")){
				Long deptId = (Long)deptObj.optLong("id");
				department = deptId.toString();
			} else if(!deptObj.isNull("name")){
				String deptName = (String)deptObj.optString("name");
				String siteName = null;
				// A site id is turned into a site name because getDepartmentId is called with
				// names here.
				if(!deptObj.isNull("site")){
					JSONObject siteObj = deptObj.optJSONObject("site");
					if(!siteObj.isNull("id")){
						Long siteId = (Long)siteObj.getLong("id");
						DataObject siteObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0));
						if(siteObject != null){
							Row siteRow = siteObject.getFirstRow("SDOrganization");
							siteName = (String)siteRow.get("NAME");
						}
					} else if(!siteObj.isNull("name")){
						siteName = (String)siteObj.optString("name");
					}
				}
				// Without a site, the department is looked up by name alone.
				if(siteName != null){
					Long deptId = AssetUtil.getInstance().getDepartmentId(deptName,siteName);
					department = deptId.toString();
				} else {
					Long deptId = AssetUtil.getInstance().getDepartmentId(deptName);
					department = deptId.toString();
				}
			}
		}
		// The asset's existing state id is reused, so the new history row records an owner change,
		// not a state change.
		Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
		Long ownerUserId = null;
		Long deptId = null;
		if(user != null){
			ownerUserId = new Long(user);
		}
		if(department != null){
			deptId = new Long(department);
		}
		// Lease times are taken only when loan_start is set; loan_end is read from the same bean
		// and defaults to 0 if its value is absent.
		if (isLeased != null) {
			JSONObject startTime = (JSONObject)currentBean.optJSONObject("loan_start");
			JSONObject endTime = (JSONObject)currentBean.optJSONObject("loan_end");
			leaseStartLong = startTime.optLong("value");
			leaseEndLong =  endTime.optLong("value");
			isLease = true;
		}
		String asset = null;
		if (!currentBean.isNull("used_by_asset")){
			JSONObject assetObj = currentBean.optJSONObject("used_by_asset");
			JSONObject listInfo = new JSONObject();
			Object[] assetKeys = assetObj.keySet().toArray();
			for(int index = 0; index < assetKeys.length; index++){
				String field = (String)assetKeys[index];
				Object value = assetObj.get(field);
				JSONObject searchCriteria = new JSONObject();
				java.util.ArrayList<Object> list = new java.util.ArrayList<Object>();
				list.add(value);
				searchCriteria.put("field", field);
				searchCriteria.put("condition", "is");
				searchCriteria.put("values", list);
				listInfo.put("search_criteria", searchCriteria);
			}
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("asset", listInfo, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
			JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray assetList = result.getJSONArray("assets");
			// Only the first asset returned by the list call is used.
			if(assetList.length() > 0){
				Long assetID  = ((JSONObject) assetList.opt(0)).getLong("id");
				asset = assetID.toString();
			}
		}
		// Nothing is staged unless a user, department or associated asset was resolved; otherwise
		// the returned DataObject has no rows.
		if(ownerUserId != null || deptId != null || asset != null){
			Long time = System.currentTimeMillis();
			Row resourceStateHistoryRow = new Row("ResourceStateHistory");
			resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
			resourceStateHistoryRow.set("STARTTIME", time);
			resourceStateHistoryRow.set("USERID", userID);
			resourceStateHistoryRow.set("COMMENTS", currentBean.getStateComment());
			ownerDO.addRow(resourceStateHistoryRow);
			if(isLease){
				Row rlRow = new Row("ResourceLease");
				rlRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				rlRow.set("STARTTIME", leaseStartLong);
				rlRow.set("ENDTIME", leaseEndLong);
				ownerDO.addRow(rlRow);
			}
			Row row = new Row("ResourceOwner");
			row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
			assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			assetOwnerHistoryRow.set("STARTTIME", time);
			// Links the owner history to the state history row created above; that row is added to
			// ownerDO first.
			assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
			assetOwnerHistoryRow.set("ISLEASED", isLease);
			assetOwnerHistoryRow.set("TASKUSERID", userID);
			assetOwnerHistoryRow.set("COMMENTS", currentBean.getStateComment());
			// An Assign with neither user nor department adds no ResourceOwner or owner-history
			// rows, only the state history and any lease row.
			if(assignedType.equals("Assign") && (ownerUserId != null || deptId != null)){
				row.set("USERID", ownerUserId);
				row.set("DEPTID", deptId);
				assetOwnerHistoryRow.set("USERID", ownerUserId);
				assetOwnerHistoryRow.set("DEPTID", deptId);
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}
			if(assignedType.equals("Associate")){
				Row resoAssoRow = new Row("ResourceAssociation");
				resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
				resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(resoAssoRow);
				// The associated asset's current owner and department replace whatever user or
				// department the bean gave, so both assets share one owner.
				DataObject associatedOwnerDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), new Long(asset), 0));
				if (!associatedOwnerDO.isEmpty()){
					Row assoOwnerRow = associatedOwnerDO.getFirstRow("ResourceOwner");
					Long assoOwnerId = (Long) assoOwnerRow.get("USERID");
					Long assoDeptId = (Long) assoOwnerRow.get("DEPTID");
					row.set("USERID", assoOwnerId);
					row.set("DEPTID", assoDeptId);
					assetOwnerHistoryRow.set("USERID", assoOwnerId);
					assetOwnerHistoryRow.set("DEPTID", assoDeptId);
				}
				Row asOwnerHisRow = new Row("ResourceAssociationHistory");
				asOwnerHisRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
				asOwnerHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				asOwnerHisRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(asOwnerHisRow);
				// The owner and owner-history rows are added only after their user and department
				// are final.
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}
		}
		return ownerDO;
	}
	/**
	 * Returns null when the component type id has no matching ResourceType row.
	 */
	public static String getResourceTypeForComponentTypeId(Long componentTypeID) throws Exception {
		String returnValue=null;
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("ComponentType"));
		
		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_ResourceType = new Join("ComponentType", "ResourceType",
				resourceTypeId, resourceTypeId, 2);
		sqImpl.addJoin(join_ResourceType);
		Criteria criteria=new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		DataObject resourcetypeDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		
		if(resourcetypeDO.containsTable("ResourceType")){
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
			returnValue = (String)resourceTypeRow.get("TYPE");
		}
		return returnValue;
	}
	/**
	 * Returns the open state and owner history for the asset: rows whose ENDTIME is null in both
	 * tables, with any association history attached.
	 */
	public static DataObject getPreviousHistory(Long assetID) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
		Column c = new Column(null,"*");
		sql.addSelectColumn(c);
		Join owner=new Join("ResourceStateHistory","ResourceOwnerHistory",new String[]{"STATEHISTORYID"},new String[]{"STATEHISTORYID"},1);
		sql.addJoin(owner);
		Join asso=new Join("ResourceOwnerHistory","ResourceAssociationHistory",new String[]{"RESOURCEOWNERID"},new String[]{"RESOURCEOWNERID"},1);
		sql.addJoin(asso);
		Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), assetID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
		sql.setCriteria(criteria);
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		return dob;
	} 
	
	/**
	 * Returns null when the resource id matches no Resources row.
	 */
	public static Long getComponentID(Long resourceID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		Criteria c = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceID,0);
		sql.setCriteria(c);
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(!dob.isEmpty()){
			Row resourceRow = dob.getRow("Resources");
			return (Long)resourceRow.get("COMPONENTID");
		}
		return null;
	}
	
	/**
	 * Throws error 7001 only when an IT asset moves into In Use from Expired or Disposed, judged
	 * by its open state history, and the license count is used up.
	 */
	public static void checkLicense(AssetBean oldBean,AssetBean newBean) throws Exception{
		Long activeStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
		Long expiredStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long assetID = newBean.getId();
		boolean isITResource = AssetUtil.getInstance().isITResource(assetID);
		Long newResourceStateId = newBean.getAssetStateId();
		
		
		DataObject historyDO = getPreviousHistory(assetID);
		// When open history exists, its state replaces this value, so the history row, not
		// oldBean, decides the previous state.
		Long prevStateId = oldBean==null?null:oldBean.getAssetStateId();
		if(activeStateId.equals(newResourceStateId)){
			if(historyDO.containsTable("ResourceStateHistory")){
				Row stHisRow = historyDO.getFirstRow("ResourceStateHistory");
				prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
				if((prevStateId.equals(expiredStateId) || prevStateId.equals(disposedStateId))){
					if( isITResource && !AssetUtil.getInstance().isLicenseCountAvailable()){
						Long allowedWSCount = AssetUtil.getInstance().getWorkstationCount();
						throw new SDPAPIException("Your license type does not allow you to add or discover more than "+allowedWSCount+" IT assets.",7001);
					}
				}
			}
		}
	} 
	
	/**
	 * True only when the resource's type is exactly "Component"; a missing resource or type row
	 * gives false.
	 */
	public static boolean isComponentByResourceId(Long resourceId) throws Exception{
		String[] componentId = { "COMPONENTID" };
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table
				.getTable("Resources"));
		Join join= new Join("Resources","ComponentDefinition",componentId,componentId,1);
		sqImpl.addJoin(join);
		String[] componentTypeId={"COMPONENTTYPEID"};
		Join join_componentType=new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,1);
		sqImpl.addJoin(join_componentType);
		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_resourceType = new Join("ComponentType", "ResourceType",
				resourceTypeId, resourceTypeId, 1);
		sqImpl.addJoin(join_resourceType);
		Criteria c = new Criteria(Column.getColumn("Resources",
				"RESOURCEID"), resourceId, 0);
		sqImpl.setCriteria(c);
		Column column = Column.getColumn("ResourceType", "*");
		sqImpl.addSelectColumn(column);
		DataObject dO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		if(dO.containsTable("ResourceType")){
			Row resourceTypeRow = dO.getFirstRow("ResourceType");
			String resourceType = (String) resourceTypeRow.get("TYPE");
			if(resourceType.equals("Component")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts NetworkInfo rows for the workstation; 0 when it has none.
	 */
	public static int networkAdapterCount(long resId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
		sq.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
		sq.setCriteria(new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), Long.valueOf(resId), 0));
		DataObject dObj =  com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		int adapterCount = 0;
		if(dObj.containsTable("NetworkInfo")){
			Iterator it = dObj.getRows("NetworkInfo");
			while(it.hasNext()){
				adapterCount++;
				it.next();
			}
		}
		return adapterCount;
	}
	
	/**
	 * Recomputes the parent's costs and writes them back through the asset update handler; a null
	 * parent does nothing.
	 */
	public static void updateAssetData(Long parentId,boolean isTxn) throws Exception{
		if(parentId != null){
			HashMap<String, Double> cost = AssetApiUtil.getAssetCosts(parentId);
			AssetApiUtil.updateAssetData(parentId,cost,false,isTxn);
		}
	}
	
	/**
	 * With deleteResourceCost set, only the asset's ResourceToCost rows are deleted and
	 * valuesToSet is ignored; otherwise each map entry becomes an asset field in an UPDATE
	 * request.
	 */
	public static void updateAssetData(Long assetId,HashMap<String, Double> valuesToSet, boolean deleteResourceCost,boolean inTxn) throws Exception {
		if (deleteResourceCost) {
			Criteria crt=new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"),assetId,0);
			ResourcesUtil.getInstance().delete(crt);
		} else {
			JSONObject json = new JSONObject(valuesToSet);		
			// The id is put into the JSON after the map entries, so it overrides any "id" key in
			// valuesToSet.
			json.put("id", assetId);	
			JSONObject assetData = new JSONObject();
			assetData.put("asset",json);	
			Entity e=Entity.getByName("asset");	
			DefaultEntityHandler reqhandler = (DefaultEntityHandler) EntityLocator
					.getEntityHandler(e);
			InputData data = new InputData(assetData, e, assetId);
			APIRequest request = APIRequest.getInstance(data, null,true,EntityOperation.UPDATE);
			request.operation = EntityOperation.UPDATE;
			reqhandler.handleAPICall(request);
		}
	}
	
	/**
	 * Months are 0-based: 0 gives Jan and 11 gives Dec; any other number gives null.
	 */
	public static String getMonth(int num) throws Exception{
		HashMap<Integer,String> monthMapping = new HashMap<Integer,String>();
		monthMapping.put(0, "Jan");
		monthMapping.put(1, "Feb");
		monthMapping.put(2, "Mar");
		monthMapping.put(3, "Apr");
		monthMapping.put(4, "May");
		monthMapping.put(5, "Jun");
		monthMapping.put(6, "Jul");
		monthMapping.put(7, "Aug");
		monthMapping.put(8, "Sep");
		monthMapping.put(9, "Oct");
		monthMapping.put(10, "Nov");
		monthMapping.put(11, "Dec");
		return monthMapping.get(num);
	}
}
