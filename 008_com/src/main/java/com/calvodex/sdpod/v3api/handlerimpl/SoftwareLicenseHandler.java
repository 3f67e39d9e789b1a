/*
 * Handles software license records. When access is restricted, queries are limited to the user's
 * sites, and attachment and upload operations need inventory roles on top of the inherited
 * authorization. The list query and the single-record query get the same site criteria, keyed by
 * the request's user id. On ADD under a parent, linking through an attachments field writes a row
 * into the referring field's table against the Resources parent. Any other collection field is
 * left to JSONDOConverter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class SoftwareLicenseHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(SoftwareLicenseHandler.class.getName());
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	public SoftwareLicenseHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Only restricted users get site criteria, keyed by the user id carried on the request.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, apiRequest.userId);
		}
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sq = super.getSelectQueryForEntityGet(id);
		// This method receives no APIRequest, so the request is read from APIContext to get the
		// user id for the same site criteria.
		APIRequest apiReq = APIContext.getAPIRequest();
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, apiReq.userId);
		}

        return sq;
    }
	 
	 @Override 
	 public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest)  throws Exception {		 
		 // The inherited check runs first and a false result ends the method; the role checks
		 // below can only turn true into false.
		 Boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);	
		if(!isAuthorized){
			return false;
		}
		 String entity_name = apiRequest.entity.getName();
		 String operationName = info.operationName;
		 // Reading attachments needs ViewInventoryWS, while uploads and attachment deletes need
		 // ModifyInventoryWS; other operations keep the inherited result.
		 if(apiRequest.operation ==  EntityOperation.GET && "attachment".equals(entity_name)) {
			 	if(!apiRequest.isUserInRole("ViewInventoryWS")) {    		
					return false;
				}
			}
		else if(apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName)) {
				if(!apiRequest.isUserInRole("ModifyInventoryWS")) {
					return false;
				}
		}
		else if(apiRequest.operation ==  EntityOperation.DELETE && "attachment".equals(entity_name)) {
			  	if(!apiRequest.isUserInRole("ModifyInventoryWS")) {
						return false;
				}
		}
		return isAuthorized;
	 }

	@Override 
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        // Mapping rows are written only on ADD; other operations leave the DO unchanged.
        if(ep.equals(EntityOperation.ADD)){
			Field referringField = navigationInfo.getRefField();
		// Without a referring field there is no collection to map into, so the add fails with
		// SDPAPIException 4007.
		if(referringField == null)
		{
		    LOGGER.info("Parent entity does not have a Collection field of type : "+ entity.getName());
		    throw new SDPAPIException(4007);
		}
		String refField = referringField.getName();
		if("attachments".equals(refField))
		{
		    Entity parentEntity = navigationInfo.getParentEntity();
		    Long parentEntityId = navigationInfo.getParentId();
		    // Parent id values are set for the Resources table regardless of which entity the
		    // parent is.
		    String parentTable = "Resources";
		    // A dummy column has no table to write, so nothing is added.
		    if(referringField.isDummyColumn()){
				LOGGER.info("no relation ship is there with child entity");
		    }
		    else{
		        Field relationshipField = EntityFields.getRelationshipField(entity,parentEntity);
		        // When the child already holds a relationship field to the parent, that column
		        // links them and no extra row is written; otherwise the link goes into the
		        // referring field's table.
		        if(relationshipField == null)
		        {
		            String tableName = referringField.getTableName();
		            Row row = null;
		            // An existing row for that table is updated in place rather than duplicated,
		            // so the DO keeps one link row per table, holding the parent's id values and
		            // this entity's id.
		            if(!entityDO.containsTable(tableName))
		            {
		                row = new Row(tableName);
		                APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row);
		                row.set(referringField.getColumnName(), idValue);
		                entityDO.addRow(row);
		            }
		            else
		            {
		                row = entityDO.getFirstRow(tableName);
		                APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row);
		                row.set(referringField.getColumnName(), idValue);
		                entityDO.updateRow(row);
		            }
		        }
		        else
		        {
					LOGGER.info("One to many relationship - Column already present in child entity");
		        }
		    }
		}
		else{
			// Fields other than attachments get the generic mapping-table row.
			JSONDOConverter.addMappingRowInMappingTable(navigationInfo,entity,entityDO,idValue);			
		}
		}		 
	}

}
