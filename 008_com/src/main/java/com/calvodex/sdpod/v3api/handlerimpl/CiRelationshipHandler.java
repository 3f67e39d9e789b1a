/*
 * Keeps CI relationships in pairs: creating one stores a forward row, an inverse row and a
 * CIRelationshipsHierarchy row linking the two. On create, convertToDO rejects a duplicate CI
 * pair, then builds the inverse row with swapped CIs and the inverse relationship type. It
 * resolves the relationship definition id for each direction from the CI types involved. On
 * delete, handleDelete uses the hierarchy table to find the partner row and removes it through a
 * nested delete call before deleting the current row. The nested call carries an is_child_request
 * flag so the partner's own delete does not start another one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CiRelationshipHandler extends DefaultEntityHandler {
    public CiRelationshipHandler(Entity entity) {
        super(entity);
    }

    /**
     * Turns one posted relationship into three rows: the forward row, its inverse and a hierarchy
     * link. Duplicates of the same parent-child CI pair fail with code 4001.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    	DataObject dataObject=super.convertToDO(apiRequest);
    	
    	Row firstRow=dataObject.getFirstRow("CIRelationships");
    	
    	Long relationshipTypeId = (Long)firstRow.get("RELATIONSHIPTYPEID");
    	// When the request arrives under a ci parent, the parent id in the path becomes the source
    	// CI, overriding any CIID in the body.
    	if (apiRequest.navigationInfo != null && Entity.getByName("ci").equals(apiRequest.navigationInfo.getParentEntity())) {
            firstRow.set("CIID",apiRequest.navigationInfo.getParentId());
        }
    	Long ciid = (Long) firstRow.get("CIID");
    	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	
    	Long ciid2 = (Long) firstRow.get("CIID2");
        Long relationshipTypeId2 = null;
        Long ciTypeId1 = CMDBUtil.getInstance().getCITypeId(ciid);
        Long ciTypeId2 = CMDBUtil.getInstance().getCITypeId(ciid2);
        // The duplicate check matches only this direction, CIID to CIID2. For example, CI 10 to CI
        // 20 is refused when a row 10→20 already exists.
        Criteria parentCheck=new Criteria(new Column("CIRelationships", "CIID"), ciid, QueryConstants.EQUAL);
        Criteria childCheck=new Criteria(new Column("CIRelationships", "CIID2"),ciid2,QueryConstants.EQUAL);
        Criteria relation=parentCheck.and(childCheck);
        DataObject presntData=DataAccessUtil.getInstance().get("CIRelationships", relation);
        Iterator iteratorPresent=presntData.getRows("CIRelationships");
        if(iteratorPresent.hasNext()){
            throw new SDPAPIException(bnd.getString("sdp.ci.relationships.error", new Long[]{ciid,ciid2}), 4001); 
        }
    	
    	
    	// These sets re-apply the read type id and the possibly path-overridden CIID to the
    	// forward row.
    	firstRow.set("RELATIONSHIPTYPEID",relationshipTypeId);
    	firstRow.set("CIID", ciid);
    	
    	// The inverse row swaps the two CIs. A forward row 10→20 gets an inverse row 20→10 with
    	// the inverse relationship type.
    	Row newRow=new Row("CIRelationships");
    	Object ciRelId=firstRow.get("CIRELATIONSHIPID");
    	newRow.set("CIID", ciid2);
    	newRow.set("CIID2", ciid);
    	 
    	relationshipTypeId2 = CMDBApiUtil.getInstance().fetchInverseRelationshipTypeId(relationshipTypeId);
    	newRow.set("RELATIONSHIPTYPEID",relationshipTypeId2);
    	
    	// The CI type ids from getParentCITypeIds for both sides feed IN criteria, so a
    	// relationship definition can match on any type in each list.
    	Vector ciTypeIdsVec1 = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId1, null);
        Vector ciTypeIdsVec2 = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId2, null);
        Long parentCITypeIdsArray[] = new Long[ciTypeIdsVec1.size()];
        Long childCITypeIdsArray[] = new Long[ciTypeIdsVec2.size()];
        for (int i = 0; i < ciTypeIdsVec1.size(); i++) {
            // Each Vector element is unboxed to long and boxed again into the Long array that the
            // IN criteria takes.
            parentCITypeIdsArray[i] = (long) ciTypeIdsVec1.get(i);
        }
        for (int i = 0; i < ciTypeIdsVec2.size(); i++) {
            childCITypeIdsArray[i] = (long) ciTypeIdsVec2.get(i);
        }

        // Forward definition: source types in CITYPEID1, target types in CITYPEID2, and the posted
        // relationship type.
        Criteria relCri = new Criteria( Column.getColumn("Relationship", "CITYPEID1"), parentCITypeIdsArray, QueryConstants.IN);
        relCri = relCri.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), childCITypeIdsArray, QueryConstants.IN));
        relCri = relCri.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId, QueryConstants.EQUAL));
        Long relationshipId = CMDBUtil.getInstance().getRelationShipID(relCri);
        
    	   // Inverse definition: the type lists trade columns and the inverse relationship type is
    	   // used.
    	   relCri = new Criteria( Column.getColumn("Relationship", "CITYPEID1"), childCITypeIdsArray, QueryConstants.IN);
    	    relCri = relCri.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), parentCITypeIdsArray, QueryConstants.IN));
    	    relCri = relCri.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId2, QueryConstants.EQUAL));
           Long relationshipId2 = CMDBUtil.getInstance().getRelationShipID(relCri);
        firstRow.set("RELATIONSHIPID", relationshipId);
        newRow.set("RELATIONSHIPID", relationshipId2);
        Object ciRelId2=newRow.get("CIRELATIONSHIPID");
        
        // The hierarchy row takes the CIRELATIONSHIPID values of the forward row and the inverse
        // row, and later deletes use it to find the partner.
        Row connection=new Row("CIRelationshipsHierarchy");
        connection.set("CIRELATIONSHIPID", ciRelId);
        connection.set("CIRELATIONSHIPID2", ciRelId2);
        
        // The forward row is updated in place; the inverse row and the link are added, so all
        // three are saved together as one data object.
        dataObject.updateRow(firstRow);
        dataObject.addRow(newRow);
        dataObject.addRow(connection);
    	return dataObject;
    }

    /**
     * Deletes a relationship together with its partner. A hierarchy row whose CIRELATIONSHIPID
     * equals this id marks the row as a forward one; otherwise it is treated as an inverse. Any
     * nested delete response other than status 2000 fails with code 4004.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Row firstRow=entityDO.getFirstRow("CIRelationships");
        Long cirelationshipid=(Long)firstRow.get("CIRELATIONSHIPID");
        //Get the inverse CIRelationship child id(get from hierarchy table who has ciRelationshipId2 as ciRelationshipId) as we have parent here,and then delete the inverse relationship
        Criteria searchIfInverseExists=new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID"), cirelationshipid, QueryConstants.EQUAL);
        DataObject dataObject=DataAccessUtil.getInstance().get("CIRelationshipsHierarchy", searchIfInverseExists);
        // The flag goes on the nested request so that its own handleDelete sees is_child_request
        // and skips deleting the partner again.
        HashMap transientMap = new HashMap();
        transientMap.put("is_child_request", "true");
        if (dataObject == null || !dataObject.containsTable("CIRelationshipsHierarchy")) {
            //If it came to here ,this is inverse which has a parent
            // In case we have a child delete relationship we need to get the parent id and invoke api with that
            Criteria searchForInverse=new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID2"), cirelationshipid, QueryConstants.EQUAL);
            DataObject dataObjectChild=DataAccessUtil.getInstance().get("CIRelationshipsHierarchy", searchForInverse);
            Iterator iteratorChild=dataObjectChild.getRows("CIRelationshipsHierarchy");
            Row row=(Row)iteratorChild.next();
            Long inverseCIRelationshipId=(Long)row.get("CIRELATIONSHIPID");
            // A request that is itself a nested delete only removes its own row, which stops the
            // pair from deleting each other back and forth.
            if (!"true".equals(apiRequest.getTransientValue("is_child_request"))) {
            APIRequest subReq=SDPAPIUtil.invokeDeleteAPI("ci_relationship", inverseCIRelationshipId, null, apiRequest.userId, true, true, false, transientMap);
            if(subReq.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getLong("status_code")!=2000L){
                 throw new SDPAPIException(4004,"Deletion of the CI relationship ID "+inverseCIRelationshipId+" failed.");
                }
            }
        }
        else
            {
            Iterator iteratorParent=dataObject.getRows("CIRelationshipsHierarchy");
            if(iteratorParent.hasNext()){
                //In case of child delete relationship need to get parent delete and invoke api with that
                Row row=(Row)iteratorParent.next();
                Long ciRelationshipid2=(Long)row.get("CIRELATIONSHIPID2");
                if (!"true".equals(apiRequest.getTransientValue("is_child_request"))) {
                	APIRequest subReq=SDPAPIUtil.invokeDeleteAPI("ci_relationship", ciRelationshipid2, null, apiRequest.userId, true, true, false, transientMap);
                if(subReq.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getLong("status_code")!=2000L){
                  throw new SDPAPIException(4004,"Deletion of the CI relationship ID "+ciRelationshipid2+" failed.");
                 }
                }
            }
        }
       
        // The current row is deleted last, after any partner delete has succeeded.
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
}
