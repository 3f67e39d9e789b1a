/*
 * Serves asset relationships reached by navigating from a parent asset, such as attachments, with
 * its own query building, parent scoping and result reshaping. getSelectQuery collects the
 * relationship table plus the partial-field tables of each referenced entity. For
 * ResourceAssociation it also adds a second Resources join under the refEntity alias, which
 * appendRefEntityPartialFields uses for child_asset columns. appendCriteriaForNavInfo restricts
 * rows to the parent and turns CMDB ids into resource ids. convertToJSONArray collapses the rows
 * into unique id and name pairs for the assets on the far side of the parent, while isAuthorized
 * refuses components and blocks changes to expired or disposed assets.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetRelationshipHandlerImpl extends MtoNRelationshipHandlerImpl {
	/**
	 * Alias of the second Resources join. appendRefEntityPartialFields must use this same name for
	 * child_asset columns.
	 */
	String joinAlias = "refEntity";
	String childAsset = "child_asset";
	String parentAsset = "parent_asset";
	String component_attachments ="component_attachments";
	String business_service_connections = "business_service_connections";
	String asset_connections ="asset_connections";
	String asset_attachments = "asset_attachments";

	public AssetRelationshipHandlerImpl(ManyToManyRelationship relationship) {
		super(relationship);
	}

	public SelectQuery getSelectQuery() throws Exception {
		APIRequest req = APIContext.getAPIRequest();
		NavigationInfo nav = req.navigationInfo;
        String tableName = relationship.getTableName();
        // The LinkedHashSet keeps the relationship table first and drops any table shared by
        // several referenced entities.
        LinkedHashSet<String> tablesList = new LinkedHashSet<String>();
        tablesList.add(tableName);
        List<Field> fields = EntityFields.getFields(relationship);
        if(fields != null) {
        	for(Field field : fields) {
        		if(field.getRefEntity() != null) {
        			tablesList.addAll(SDPAPIUtil.getPartialFieldTables(field.getRefEntity()));
        		}
        	}
        }
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<>(tablesList));
        Table associatedTable = null;
        String[] assCol = null;
       // Only ResourceAssociation gets the aliased join of ASSTTORESOURCEID to
       // Resources.RESOURCEID; other tables get no extra join.
       if(tableName.equals("ResourceAssociation") ) {
	        associatedTable = new Table("ResourceAssociation");
	        assCol = new String[] {"ASSTTORESOURCEID"};
	     }
        
        if(associatedTable!=null) {
        	Table resourcesJoinTable2 = new Table("Resources", joinAlias);
            query.addJoin(new Join(associatedTable, resourcesJoinTable2, assCol, new String[] {"RESOURCEID"}, 1));
        }
        if(nav.getRefField()!= null) {
        	  // Attachment paths join ComponentDefinition to ComponentType and ComponentType to
        	  // ResourceType, then filter on ResourceType.TYPE: Component for
        	  // component_attachments, Asset for asset_attachments.
        	  if(nav.getRefField().getName().equals(component_attachments) || nav.getRefField().getName().equals(asset_attachments)) {
                  Join j1 = new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1);
                  Join j2 = new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, 1);
                  Join j3 = new Join("ComponentType", "ResourceType", new String[] {"RESOURCETYPEID"}, new String[] {"RESOURCETYPEID"}, 1);
                  query.addJoin(j2);
                  query.addJoin(j3);
                  if(nav.getRefField().getName().equals(component_attachments)) {
                  // setCriteria replaces any criteria the query already held.
                  query.setCriteria(new Criteria( new Column("ResourceType","TYPE"),"Component",0));
                  }
                  else {
                	  query.setCriteria(new Criteria( new Column("ResourceType","TYPE"),"Asset",0)); 
                  }
               }

        }
        return query;
	}
	
	protected void appendRefEntityPartialFields(SelectQuery query, Entity refEntity, String refFieldName) throws Exception {
		List<Field> fields = EntityFields.getPartialFields(refEntity);
		for(Field field : fields) {
			String tableName = field.getTableName();
			// Only Resources columns are selected; partial fields stored in other tables are
			// skipped.
			if(!"Resources".equals(tableName)) {
				continue;
			}
			// child_asset columns read from the refEntity alias, so they come from the second
			// Resources join. Every column is aliased as refField#field, for example
			// child_asset#name.
			if(childAsset.equalsIgnoreCase(refFieldName)) {
				tableName = joinAlias;
			}
			Column col = new Column(tableName, field.getColumnName(), getColumnAliasName(refFieldName, field.getName()));
			query.addSelectColumn(col);
		}
	}
	private String getColumnAliasName(String refEntity, String fieldName) 
	{
		return refEntity+"#"+fieldName;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The checks below run only when the parent granted access. They can refuse or throw, but
		// they never grant.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		
		if(isAuthorized) {
			NavigationInfo navInfo=apiRequest.navigationInfo;
			if (navInfo!=null){
				Long entityId=navInfo.getParentId();
				// assetci and workstationci parents carry CI ids, which are turned into resource
				// ids before the checks below.
				if (navInfo.getParentEntity().getName().equals("assetci")||navInfo.getParentEntity().getName().equals("workstationci")) { //incase of CI /workstation CI get the resource IDS
					entityId=CMDBUtil.getInstance().getResourceID(entityId);
				}
				// Relationships of a component resource are refused for every operation.
				if (AssetApiUtil.isComponentByResourceId(entityId))
				{
				return false;
				}
				if (apiRequest.operation !=EntityOperation.GET) { //operations other than get are refused on expired or disposed assets
					HashMap resState=AssetApiUtil.getResourceStateAsMap(entityId);
		    		if (!resState.isEmpty()) {
		    			String state=(String)resState.get(entityId);
				        // An empty state map skips this check. An Expired or Disposed state,
				        // compared without case, throws SDPAPIException 4002 instead of returning
				        // false.
				        if(state.equalsIgnoreCase("Expired") || state.equalsIgnoreCase("Disposed")) {
				        	throw new SDPAPIException(4002);
				    		}
				    	}
				}
			}
		}
		return isAuthorized;
	}
	
	
	protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception {
		// Without navigation info, or without a parent entity or parent id, the incoming criteria
		// are returned unchanged.
		if(navInfo == null) {
			return orig;
		}
		Entity parentEntity = navInfo.getParentEntity();
		Long parentId = navInfo.getParentId();
		if(parentEntity == null || parentId == null) {
			return orig;
		}
		// Parents in the cmdb group carry CI ids, which are mapped to resource ids.
		if("cmdb".equals(parentEntity.getGroup())) {
			parentId = CMDBUtil.getInstance().getResourceID(parentId);
		}
		
		Field parentIdField = EntityFields.getIdentifierField(parentEntity);
		String parentTable = parentIdField.getTableName();
		// The identifier table is kept only for the asset entity; any other parent looks up its
		// referring column from Resources.
		if(!parentEntity.getName().equals("asset")) {
			parentTable="Resources";
		}
		String colName = SDPMetaDataUtil.getReferringColumnName(parentTable, relationship.getTableName());
		Column col = Column.getColumn(relationship.getTableName(), colName);
		Criteria crit = new Criteria(col, parentId, 0);
		String pathName= getPathName(navInfo);
		// Attachment paths match the parent on ResourceAssociation.ASSTTORESOURCEID, replacing the
		// referring-column criterion.
		if(pathName.equals(component_attachments) || pathName.equals(asset_attachments)) {
			 crit= new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), parentId, 0);
		 }
		// ANDed onto the incoming criteria, or used alone when there were none.
		orig = orig == null ? crit : orig.and(crit);
		return orig;
	}
	
	/**
	 * Requires the navigation info to have a ref field.
	 */
	private String getPathName(NavigationInfo navInfo) {
		return navInfo.getRefField().getName();
	}
	
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		JSONArray resultAry = MtoNJSONDOConverter.convertToJSONArray(apiRequest, query, relationship, listInfo);
		// Keying by id removes duplicate assets. HashMap order is not defined, and a later row
		// with the same id overwrites the name.
		HashMap<String,String> resultMap = new HashMap<String,String>();
		// navigationInfo must be non-null here, because the parent id is read from it directly.
		Long parentId=apiRequest.navigationInfo.getParentId();
		if(apiRequest.navigationInfo!= null && apiRequest.navigationInfo.getParentEntity() != null && "cmdb".equals(apiRequest.navigationInfo.getParentEntity().getGroup())) {
			parentId = CMDBUtil.getInstance().getResourceID(parentId);
		}
		for (int i = 0; i < resultAry.length(); i++)  
		{  
		org.json.JSONObject json = resultAry.getJSONObject(i);  
		String pathname = getPathName(apiRequest.navigationInfo);
		org.json.JSONObject passet= json.getJSONObject("parent_asset");
		org.json.JSONObject casset = json.optJSONObject("child_asset");
		String id =passet.optString("id");
		// Only rows whose parent_asset differs from the navigated parent are kept, keyed by that
		// parent_asset. Example: parent 10 with rows whose parent_asset ids are 10 and 7 (name A)
		// gives [{id:7, name:A}].
		if (!id.equals(String.valueOf(parentId))){
			casset=passet;
			resultMap.put(casset.getString("id"),casset.getString("name"));
		}
		
		} 
		// The converted array is rebuilt as id and name objects from the map; every other column
		// is dropped.
		resultAry =new JSONArray();
		Set<Map.Entry<String, String>> keyset = resultMap.entrySet();
		Iterator<Map.Entry<String, String>> keysetiter=keyset.iterator();
		while(keysetiter.hasNext()){
			JSONObject resJson = new JSONObject();
			Map.Entry<String, String> res=keysetiter.next();
			resJson.put("id", res.getKey());
			resJson.put("name", res.getValue());
			resultAry.put(resJson);
		}
		
		return resultAry;
	}
	
}
