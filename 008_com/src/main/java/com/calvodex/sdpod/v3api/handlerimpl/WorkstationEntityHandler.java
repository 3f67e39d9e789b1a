/*
 * Persists workstation assets through the v3 API by adjusting the generic asset handling for the
 * workstation tables. On add and edit, convertToDO and updateDOForEdit copy the resource id from
 * the Resources row into each workstation child table and fill default values. They also decide
 * which virtual-machine rows exist and pass workstation ids to sub requests. The other overrides
 * map workstation fields and relationships to their SystemInfo, NetworkInfo or Resources join
 * columns. They also narrow list filters and route link, copy and delete operations to asset
 * utilities or the asset entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkstationEntityHandler extends AssetEntityHandler
{
	public WorkstationEntityHandler(Entity entity)
	{
		super(entity);
	}
	
	/**
	 * Returns the child-table column that points back at the workstation for a referenced field,
	 * or null when the field has no referenced entity. The checks run in order, so attachments
	 * match on the referenced entity name before any field-name check. The
	 * virtual_machine/virtual_host branch tests this handler's own entity, so every other field on
	 * those entities resolves to WORKSTATIONID. Anything not matched falls through to the asset
	 * handler.
	 */
	public String getReferringColumnName(Field refField) throws Exception {
		Entity refEntity = refField.getRefEntity();
		if(refEntity!=null)
		{
			if ((refEntity.getName().equals("attachment"))) {
				return "RESOURCEID";
			} else if ((refField.getName().equals("costs"))) {
				return "RESOURCEID";
			} else if ((refField.getName().equals("network_adapters"))) {
				return "WORKSTATIONID";
			} else if ((refField.getName().equals("contracts")) || (refField.getName().equals("depreciation_values"))) {
				return "RESOURCEID";
			} else if ((refField.getName().equals("audit_history"))) {
				return "WORKSTATIONID";
			} else if ((entity.getName().equals("virtual_machine") || entity.getName().equals("virtual_host"))) {
				return "WORKSTATIONID";
			} else {
				return super.getReferringColumnName(refField);
			}
		}
		return null;
	}
	
	@Override protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// Records built from an asset parent keep the base conversion unchanged and skip all
		// workstation-specific row wiring below.
		if(apiRequest.getTransientValue("parentInfo")!= null && apiRequest.getTransientValue("parentInfo").equals("from_asset")){
			return dobj;
		}
		WorkstationBean currentBean = (WorkstationBean) apiRequest.inputData.getCurrentBeanObject();
        // wsId stays null when the data object has no Resources row, and every child row below
        // then gets a null WORKSTATIONID.
        Object wsId = null;
        String resourceName ="";
        if(dobj.containsTable("Resources"))
        {
			Row resourceRow = dobj.getRow("Resources");
			wsId = resourceRow.get("RESOURCEID");
			// Keeps SystemInfo in step with the resource: the workstation name is copied from
			// RESOURCENAME and the row is flagged as manually updated.
			if(dobj.containsTable("SystemInfo")) {
				Row systemInfoRow = dobj.getRow("SystemInfo");
				systemInfoRow.set("WORKSTATIONNAME", resourceRow.get("RESOURCENAME"));
				systemInfoRow.set("ISMANUALLYUPDATED",true);
				resourceName = (String)resourceRow.get("RESOURCENAME");
				Row componentRow = AssetApiUtil.getComponentRow((Long) resourceRow.get("COMPONENTID"));
                
                // ISSERVER is derived from the product's component type only when the request left
                // is_server unset, so an explicit value from the client wins.
                if (currentBean.isNull("is_server")) {
                    systemInfoRow.set("ISSERVER", AssetApiUtil.isServerProduct((Long) componentRow.get("COMPONENTTYPEID")));
                }
				
				dobj.updateRow(systemInfoRow);
			}
		}
		
		// All KeyboardInfo rows are relinked, whereas the single-row tables in the list below only
		// have their first row updated.
		if (dobj.containsTable("KeyboardInfo")) {
            Iterator childIt = dobj.getRows("KeyboardInfo");
            while (childIt.hasNext()) {
                Row childRow = (Row) childIt.next();
                childRow.set("WORKSTATIONID", wsId);
                dobj.updateRow(childRow);
            }
        }
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("AgentInfo");
		tableNames.add("OsInfo");
		tableNames.add("SoundCardInfo");
		tableNames.add("MemoryInfo");
        tableNames.add("SystemInfoDomain");
		String column = "WORKSTATIONID";
		for (int ind = 0; ind < tableNames.size(); ind++) {
			if (dobj.containsTable(tableNames.get(ind))) {
				Row row = dobj.getFirstRow(tableNames.get(ind));
				row.set(column,wsId);
				dobj.updateRow(row);
			}
		}
		if(dobj.containsTable("Workstation_Fields")){
			Iterator it = dobj.getRows("Workstation_Fields");
			while (it.hasNext()){
				Row resRow = (Row) it.next();
				resRow.set("WORKSTATIONID", wsId);
				dobj.updateRow(resRow);
			}
		}
		if (!dobj.containsTable("Workstation_Fields")) {
			// When the request sends no custom fields, a Workstation_Fields row is still added,
			// seeded with each alias's DEFAULT_VALUE for the Workstation_Fields table. If
			// ColumnAliases has several rows for the same column name, the last one wins.
			DataObject udfObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Workstation_Fields", 0));
			if (udfObject != null && udfObject.containsTable("ColumnAliases")) {
				Row udfRow = new Row("Workstation_Fields");
				udfRow.set("WORKSTATIONID", wsId);
				Iterator it = udfObject.getRows("ColumnAliases");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					udfRow.set(row.getString("COLUMNNAME"), row.getString("DEFAULT_VALUE"));
				}
				dobj.addRow(udfRow);
			}
		}
		
		apiRequest.inputData.getInputJSON();
		apiRequest.entity.getName();
		
		// deviceType defaults to 0 when there is no current bean, which keeps the VMInfo-creation
		// branch below from running.
		Integer deviceType = 0;
		if(currentBean != null){
			deviceType = currentBean.getDeviceType();
		}
        
		// A VMInfo row sent without a name takes the resource name. On add, a name that was
		// supplied is kept, unlike on edit.
		if (dobj.containsTable("VMInfo")) {
			Row vmRow = dobj.getFirstRow("VMInfo");
			vmRow.set("WORKSTATIONID", wsId);
			String vm_name = (String) vmRow.get("VMNAME");
			if (vm_name == null ||  "".equals(vm_name)) {
				vmRow.set("VMNAME", resourceName);
			}
			dobj.updateRow(vmRow);
		}

		if(dobj.containsTable("VMHosts")){
			Row hostRow = dobj.getFirstRow("VMHosts");
			hostRow.set("WORKSTATIONID", wsId);
			dobj.updateRow(hostRow);
		}
		
		// Device type 1 needs a VMInfo row even when the input did not include one, so an empty
		// one named after the resource is created.
		if(!dobj.containsTable("VMInfo") && deviceType.equals(1)){
			Row vmRow = new Row("VMInfo");
			vmRow.set("WORKSTATIONID", wsId);
			vmRow.set("VMNAME", resourceName);
			dobj.addRow(vmRow);
		}
		
		// Having either VM table forces ISSERVER to true, overriding the component-type result
		// above. This step expects a SystemInfo row to be present.
		if (dobj.containsTable("VMInfo") || dobj.containsTable("VMHosts")) {
            Row sysRow = dobj.getFirstRow("SystemInfo");
            sysRow.set("ISSERVER", true);
            dobj.updateRow(sysRow);
        }
		// Separate data object used only to obtain the generated workstation id for the sub requests
		DataObject tempDO = DataAccessUtil.getInstance().constructDataObject();
		Row wsTempRow = new Row("SystemInfo");
		wsTempRow.set("WORKSTATIONID", wsId);
		tempDO.addRow(wsTempRow);
		Row systemUserInfoRow = new Row("SystemUserInfo");
		systemUserInfoRow.set("WORKSTATIONID", wsId);
		tempDO.addRow(systemUserInfoRow);

		tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
		Long workstationId = (Long) tempDO.getFirstValue("SystemInfo", "WORKSTATIONID");
		if(dobj.containsTable("SoundCardInfo"))
		{
			Row soundCardRow = dobj.getFirstRow("SoundCardInfo");
			// An empty or missing sound card name becomes "-", the same rule updateDOForEdit
			// applies.
			if(soundCardRow.get("SOUNDCARDNAME")==null || "".equals(soundCardRow.get("SOUNDCARDNAME")) ){
				soundCardRow.set("SOUNDCARDNAME", "-");	
				dobj.updateRow(soundCardRow);
			}
		}
		// Each sub request receives the workstation id and its field definition under "subField"
		// plus the referenced entity name. Network adapters look their field up on the asset
		// entity, and every other sub entity looks it up on the workstation entity.
		if (apiRequest.subRequest != null && apiRequest.subRequest.size() > 0) {
			List subReqs = apiRequest.subRequest;
			for (int ind = 0; ind < subReqs.size(); ind++) {
				APIRequest.SubApiRequest subRequest = (APIRequest.SubApiRequest) apiRequest.subRequest.get(ind);
				Field parentField = subRequest.parentField;
				String entityName1 = parentField.getRefEntity().getName();

				if ("network_adapter".equals(entityName1)) {
					subRequest.setTransientValue("wsId", workstationId);
					Entity assetEntity = Entity.getByName("asset");
					String subReqName = parentField.getName();
					Field subField = assetEntity.getFieldByName(subReqName);
					subRequest.setTransientValue("subField" + entityName1, subField);
				} else {
					subRequest.setTransientValue("wsId", workstationId);
					Entity wsEntity = Entity.getByName("workstation");
					String subReqName = parentField.getName();
					Field subField = wsEntity.getFieldByName(subReqName);
					subRequest.setTransientValue("subField" + entityName1, subField);
				}

			}
		}
	
		return dobj;
	}
	
	/**
	 * Adds two extra conditions to the base criteria only for the ws_for_unknown_processors
	 * filter. The first compares SystemInfo.WORKSTATIONID against a subquery of workstations
	 * joined to ProcessorInfo and Resources. The second compares Resources.RESOURCEID against the
	 * disposed-resource derived column. Either condition is ANDed in, or used alone when the base
	 * criteria is null.
	 */
	@Override protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		JSONObject listInfoObj = input.getListInfo();
		if (listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name") && "ws_for_unknown_processors".equals(listInfoObj.getJSONObject("filter_by").optString("name"))) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
			sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
			sql.addJoin(new Join("SystemInfo", "ProcessorInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
			sql.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, 2));
			Column derivedCol = new DerivedColumn("WORKSTATIONID", sql);
			Criteria processorCri = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), derivedCol, 9);
			if (cri == null) {
				cri = processorCri;
			} else {
				cri = cri.and(processorCri);
			}
            
            Criteria resourceCriteria = null;
            
            // If building the disposed-resource condition throws, the stack trace is printed and
            // the list is filtered by the processor condition only.
            try {
                resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"),AssetApiUtil.getInstance().getDisposedDerivedColumn(), 9);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            if (resourceCriteria != null) {
                cri = (cri == null ? resourceCriteria :cri.and(resourceCriteria));
            }
		}
		return cri;
	}
	
	/**
	 * Applies the same per-table wiring as convertToDO to an edit. Here wsId, the resource id, is
	 * used directly and no generated ids are fetched. Requests coming from an asset parent return
	 * right after the base update.
	 */
	@Override protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception 
	{
		super.updateDOForEdit(apiRequest, dObj);
		if(apiRequest.getTransientValue("parentInfo")!= null && apiRequest.getTransientValue("parentInfo").equals("from_asset")){
			return;
		}
		WorkstationBean currentBean = (WorkstationBean) apiRequest.inputData.getCurrentBeanObject();
        Object wsId = null;
        String resourceName ="";
        if(dObj.containsTable("Resources")){
			Row resourceRow = dObj.getRow("Resources");
			wsId = resourceRow.get("RESOURCEID");
			if(dObj.containsTable("SystemInfo")){
				dObj.getRow("SystemInfo");
				resourceName = (String)resourceRow.get("RESOURCENAME");
			}
		}
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		apiRequest.entity.getName();
		
		Integer vm_type;
		Integer deviceType = 0;
		if(currentBean != null){
			deviceType = currentBean.getDeviceType();
		}

		// When both VM tables are present, vm_type from the input, or the bean's device type when
		// the input has none, decides which one to keep. Type 1 drops VMHosts, type 2 drops
		// VMInfo, and any other value keeps both.
		if(dObj.containsTable("VMInfo") && dObj.containsTable("VMHosts"))
        {
			vm_type = inputJSON.isNull("vm_type") ? currentBean.getDeviceType() : inputJSON.optInt("vm_type");
			if(vm_type == 1)
            {
				dObj.deleteRow(dObj.getFirstRow("VMHosts"));
			} 
            else if(vm_type == 2) 
            {
				dObj.deleteRow(dObj.getFirstRow("VMInfo"));			
			}
		}
		if(dObj.containsTable("VMInfo")){
			
			Row vmRow = dObj.getFirstRow("VMInfo");
			vmRow.set("WORKSTATIONID", wsId);
			String vm_name = (String) vmRow.get("VMNAME");
			// On edit the VM name is always forced to match the resource name, even if the client
			// sent a different one.
			if (vm_name == null || !(vm_name.equals(resourceName))) {
				vmRow.set("VMNAME", resourceName);
			}
			dObj.updateRow(vmRow);
		}
        if(dObj.containsTable("VMHosts")){
			Row hostRow = dObj.getFirstRow("VMHosts");
			hostRow.set("WORKSTATIONID", wsId);
			dObj.updateRow(hostRow);
		}
		// As on add, device type 1 without a VMInfo row gets a new row named after the resource.
		if(!dObj.containsTable("VMInfo") && deviceType.equals(1)){
			Row vmRow = new Row("VMInfo");
			vmRow.set("WORKSTATIONID", wsId);
			vmRow.set("VMNAME", resourceName);
			dObj.addRow(vmRow);
		}

		if (dObj.containsTable("VMInfo") || dObj.containsTable("VMHosts")) {
			
				Row sysRow = dObj.getFirstRow("SystemInfo");
				sysRow.set("ISSERVER", true);
				dObj.updateRow(sysRow);
			
		}
		if(dObj.containsTable("SoundCardInfo"))
		{
			Row soundCardRow = dObj.getFirstRow("SoundCardInfo");
			if(soundCardRow.get("SOUNDCARDNAME")==null || "".equals(soundCardRow.get("SOUNDCARDNAME")) )
			{
				soundCardRow.set("SOUNDCARDNAME", "-");	
				dObj.updateRow(soundCardRow);
			}
		}
		// Every edit marks SystemInfo as manually updated, and a missing service tag is set to
		// "-".
		if(dObj.containsTable("SystemInfo")){
			Row sysInfoRow = dObj.getFirstRow("SystemInfo");
			sysInfoRow.set("ISMANUALLYUPDATED",true);
			if(sysInfoRow.get("SERVICETAG") == null){
				sysInfoRow.set("SERVICETAG","-");
			}
			dObj.updateRow(sysInfoRow);
		}

		// Only network_adapter and workstation_usb_controller sub requests receive wsId here, and
		// no field definition is attached, unlike on add.
		if(apiRequest.subRequest != null && apiRequest.subRequest.size()>0)
		{
			List subReqs = apiRequest.subRequest;
			for(int ind = 0;ind<subReqs.size();ind++){
				APIRequest.SubApiRequest subRequest = (APIRequest.SubApiRequest) apiRequest.subRequest.get(ind);
				Field parentField = subRequest.parentField;
				String entityName1 = parentField.getRefEntity().getName();
				
				if("network_adapter".equals(entityName1) || "workstation_usb_controller".equals(entityName1) ){
					subRequest.setTransientValue("wsId", wsId);
				}
			}
		}
    }

	/**
	 * Deleting a workstation is delegated entirely to the asset delete API. For CMDB-group
	 * entities the current id is a CI id, so it is first mapped to its resource id.
	 */
	@Override protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		Long wsId = apiRequest.inputData.getCurrentEntityID();
		if ("cmdb".equals(apiRequest.entity.getGroup())) {
			wsId = CMDBUtil.getInstance().getResourceID(wsId);
		}
		SDPAPIUtil.invokeDeleteAPI("asset", wsId, null, apiRequest.userId, true , true , false,null);
	}
	
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView,
			List<String> includeList) throws Exception {
		// The list returned is the base class's array, handed back as is.
		JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
		if ((forListView || !apiRequest.isBulkOperation()) && (links.length() > 0 )) {
			for (int i = 0; i < links.length(); i++) {
				links.getJSONObject(i);
			}

		}
		return links;
	}
	
	/**
	 * Referring fields that AssetApiUtil recognises are matched on SystemInfo.WORKSTATIONID, and
	 * network_adapters on NetworkInfo.WORKSTATIONID. In both cases the column is compared with the
	 * referring entity's id. All other fields use the base criteria.
	 */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		String referringFieldName = referringField.getName();
		if (AssetApiUtil.hasRefFieldName(referringFieldName)) {
			Criteria crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), referringEntityId, 0);
			return crit;
		} else if (referringField.getName().equals("network_adapters")) {
            Criteria crit = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), referringEntityId, 0);
			return crit;
        } else {
			return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
		}
	}
	
	 public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception{
		 EntityOperation operation = apiRequest.operation;
		 String operationName = apiRequest.convenienceOperationName;
		// _links builds the base result first, then tags the request as it_asset_links and merges
		// in the workstation-specific links.
		if(operationName.equals("_links"))
		{
			APIResult result = super.handleOperation(apiRequest);
			apiRequest.setTransientValue("type","it_asset_links");
            Long resId = apiRequest.entityId;
			// A workstationci id is a CI id, so it is mapped to its resource id before the header
			// tabs are fetched.
			if(resId != null && apiRequest.entity.getName().equals("workstationci") ){
				resId = CMDBUtil.getInstance().getResourceID(resId); 
			}
			// The tabs are attached to the _links object of the base GET result, only when there
			// is an id to look them up for.
			if (resId != null) {
				JSONArray tabs = AssetApiUtil.getInstance().getHeaderTabs(apiRequest);
				((JSONObject) result.getResultJSON(EntityOperation.GET).opt("_links")).put("tabs", tabs);
			}
			JSONArray links = new AssetApiUtil().getLinksForWorkstations(apiRequest);
			return new AssetApiUtil().getMergedLinksResponse(apiRequest.entityId,result, links);
		}else if(operationName.equals("remote_control_links"))
		{
			JSONArray links = AssetApiUtil.getInstance().getLinksForWorkstations(apiRequest);
        	return AssetApiUtil.getInstance().getLinksResponse(apiRequest,links);
		}else if(operationName.equals("copy"))
		{
            InputData input = apiRequest.inputData;
            JSONObject inputObj = input.getInputJSON();
            if(inputObj != null){
                // number_copies must arrive as a numeric string. A JSON number fails the String
                // cast, and non-numeric text makes parseInt throw.
                int count = Integer.parseInt((String) inputObj.getJSONObject("copy").get("number_copies"));
				// Zero or negative counts do not throw. They return an unsuccessful copy_asset
				// response with a localized message, for example number_copies "0" leads here.
				if(count <= 0){
					EntityMessages em = new EntityMessages();
					em.addLocalizedSuccessMessage("sdp.security.settings.api.negative.value.errmsg");
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset", false);
					er.addMessages(em);
					return new APIResult(er);
				}
                AssetApiUtil.getInstance();
                // Copying an IT resource is refused with error code 7001 when the license has no
                // workstation count left.
                if(AssetApiUtil.isITResource(apiRequest.entityId) && AssetUtil.getInstance().isLicenseCountAvailable() == false){
                    throw new SDPAPIException("Your license type does not allow you to add or discover more than " + AssetUtil.getInstance().getWorkstationCount() + " workstations.",7001);
                }
                return AssetApiUtil.getInstance().handleCopyWorkstation(apiRequest.entityId, count,  apiRequest.userId);
            }
		}
		// Any other operation, and a copy request without an input body, goes to the base handler.
		return super.handleOperation(apiRequest);
	 }
	 
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		// asset_depreciation is read from ResourceDepreciation joined to Resources with all
		// depreciation columns selected. Every other collection uses the base query.
		if (field.getName().equals("asset_depreciation")) {
			SelectQuery sql = new SelectQueryImpl(new Table("ResourceDepreciation"));
			sql.addJoin(
					new Join("ResourceDepreciation", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
			sql.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
			return sql;
		} else {
			return super.getSelectQueryForCollectionField(field, id);
		}
	}
	 public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
    {
		// On ADD, network adapters and asset costs are linked to the parent id through their own
		// column, WORKSTATIONID or RESOURCEID. The navigation is then rebuilt against the asset
		// entity's field of the same name before the base mapping runs.
		if(EntityOperation.ADD.equals(ep)){
			String entityName = entity.getName();
			if(entityName.equals("network_adapter")){
				Long resourceId = navigationInfo.getParentId();
				entityDO.getRow("NetworkInfo").set("WORKSTATIONID",resourceId);
				String fieldName = navigationInfo.getRefField().getName();
				NavigationInfo navInfo = new NavigationInfo(Entity.getByName("asset"),resourceId , Entity.getByName("asset").getFieldByName(fieldName), null);
				super.addMappingRowsForSubEntity(navInfo, entity, entityDO, idValue, ep);
			}else if(entityName.equals("asset_cost")){
				Long resourceId = navigationInfo.getParentId();
				entityDO.getRow("ResourceCost").set("RESOURCEID",resourceId);
				String fieldName = navigationInfo.getRefField().getName();
				NavigationInfo navInfo = new NavigationInfo(Entity.getByName("asset"),resourceId , Entity.getByName("asset").getFieldByName(fieldName), null);
				super.addMappingRowsForSubEntity(navInfo, entity, entityDO, idValue, ep);
			}else{
				super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
			}
		}else{
			super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
		} 
		
	 }
	 
	/**
	 * Maps the SystemInfo parent to the join column of four child tables, for example NetworkInfo
	 * joins on WORKSTATIONID while ResourceCost joins on RESOURCEID. Other pairs are resolved by
	 * the base class.
	 */
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		if(parentTable.equals("SystemInfo") && childTable.equals("NetworkInfo")){
			return "WORKSTATIONID";
		}else if( parentTable.equals("SystemInfo") && childTable.equals("ResourceStateHistory")) {
			return "RESOURCEID";
		}else if( parentTable.equals("SystemInfo") && childTable.equals("ResourceCost")) {
			return "RESOURCEID";
		}else if( parentTable.equals("SystemInfo") && childTable.equals("AuditHistory")) {
			return "WORKSTATIONID";
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}
	/**
	 * Delegates unchanged, so workstation history uses the asset history rules.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
			NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
	
	/**
	 * In the advanced_filter and hardware contexts of the workstation entity, every field listed
	 * in WS_SUBENTITY_LIST is forced into the metadata, whatever the base rules decide.
	 */
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		String fieldName = field.getName();
		if(entity.getName().equals("workstation") && inputData != null && inputData.getContextParam() != null && (inputData.getContextParam().equals("advanced_filter") || inputData.getContextParam().equals("hardware")) && AssetConstants.WS_SUBENTITY_LIST.contains(fieldName)){
			return true;
		}else{
			return super.includeFieldInMetainfo(field, inputData, parentInfo);
		}
	}
	/**
	 * In the same contexts, the child fields of listed sub entities are all included except the id
	 * and back-reference fields. A few specific pairs are also left out, such as logical_drives
	 * with Description or hard_disks with drive_type.
	 */
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		String fieldName = f.getName();
		if(entity.getName().equals("workstation") && inputData != null && inputData.getContextParam() != null && (inputData.getContextParam().equals("advanced_filter") || inputData.getContextParam().equals("hardware")) && AssetConstants.WS_SUBENTITY_LIST.contains(fieldName)){
			if(childfield.getName().equals("id") || childfield.getName().equals("workstation") || childfield.getName().equals("workstationid") ){
				return false;
			}else if((childfield.getName().equals("Description") && fieldName.equals("logical_drives") ) || ( childfield.getName().equals("drive_type") && fieldName.equals("hard_disks")) || childfield.getName().equals("date") && fieldName.equals("physical_drives") || childfield.getName().equals("is_local_account") && fieldName.equals("user_accounts") || childfield.getName().equals("bios_date") && fieldName.equals("video_card") ){
				return false;
			}else{
				return true;
			}
		}else{
			return super.includeChildFields(f,childfield,inputData);
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		Criteria criteria	= super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest);
		// For the product field, allowed values are narrowed by joining ComponentType to
		// InternalComponentType. A criterion then compares COMPONENTTYPENAME with the names
		// Workstation and Server.
		if("product".equals(referEnt.getName())){
			joins.add(new Join("ComponentType","InternalComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},1));
			criteria = criteria.and(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),new String[]{"Workstation","Server"},2));
		}
		return criteria;
	}
}
