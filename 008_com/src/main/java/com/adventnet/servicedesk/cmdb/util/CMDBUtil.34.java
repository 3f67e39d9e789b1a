package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil 
{
    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());

        
    public DataObject addCIDetails(String ciName,Long ciTypeID,Long siteID) throws Exception
    {
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        if(ciTypeID != null)
        {            
            Row ciRow = new Row("CI");
            ciRow.set("CINAME",ciName);
            ciRow.set("CITYPEID",ciTypeID);
            ciRow.set("SITEID",siteID);
            ciRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());
            dObj.addRow(ciRow);
            
            // one row in the table of every CI type up the hierarchy
            Vector ciTypeIDs = getParentCITypeIds(ciTypeID,null);
            for(int i=0; i<ciTypeIDs.size();i++)
            {
                String tableName = getCITypeTableName((Long)ciTypeIDs.get(i));
                Row row = new Row(tableName);
                // Each type-table row takes the CIID of the CI row added above, so all rows share
                // one key.
                row.set("CIID", ciRow.get("CIID"));
                dObj.addRow(row);
            }
            return dObj;
        }
       else
       {
            // With no CI type there is nothing to build; callers get null rather than an empty
            // object.
            return null;
       }
    }
    
    
    
    public DataObject updateVMRelationship(DataObject ciDO) throws Exception
    {
        Object guestCIId = ciDO.getFirstValue("CI", "CIID");
        Long runsRelationshipTypeId = null;
        Long runsOnRelationshipTypeId = null;
        Criteria cr1, cr2;
        DataObject relTypesDO = CMDBUtil.getInstance().getAllRelationshipTypes();
        logger.log(Level.INFO, "DEBUG : relTypesDO - {0}",relTypesDO);
        cr1 = new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"), "Virtualized by", QueryConstants.EQUAL);
        Row relTypeRow = relTypesDO.getRow("RelationshipType", cr1);

        runsOnRelationshipTypeId = (Long) relTypeRow.get("RELATIONSHIPTYPEID");
        // The "Virtualized by" type may sit on either side of its RelationshipTypeHierarchy row,
        // so both columns are matched and the opposite column is taken as the paired type.
        cr2 = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), runsOnRelationshipTypeId, QueryConstants.EQUAL);
        cr2 = cr2.or(new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), runsOnRelationshipTypeId, QueryConstants.EQUAL));
        Row relTypeHierarchyRow = relTypesDO.getRow("RelationshipTypeHierarchy", cr2);
        Long relTypeHierParent = (Long) relTypeHierarchyRow.get("PARENTRTID");
        Long relTypeHierChild = (Long) relTypeHierarchyRow.get("CHILDRTID");
        if (relTypeHierParent.equals(runsOnRelationshipTypeId)) {
            runsRelationshipTypeId = relTypeHierChild;
        } else {
            runsRelationshipTypeId = relTypeHierParent;
        }
        
        // Only rows with an empty CIID or CIID2 are picked up, so fully linked relationships are
        // left unchanged.
        Criteria ciRelationshipsCriteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), null,QueryConstants.EQUAL);
        ciRelationshipsCriteria=ciRelationshipsCriteria.or(new Criteria(Column.getColumn("CIRelationships", "CIID2"),null,QueryConstants.EQUAL));

        Criteria vmRelCri = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), runsRelationshipTypeId, QueryConstants.EQUAL);
        vmRelCri=vmRelCri.or(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), runsOnRelationshipTypeId, QueryConstants.EQUAL));

        // fill the missing side of the VM relationships with the guest CI
        Iterator ciRelRows = ciDO.getRows("CIRelationships",ciRelationshipsCriteria.and(vmRelCri));
        while(ciRelRows.hasNext())
        {
            Row ciRelRow = (Row)ciRelRows.next();
            Object CIID=ciRelRow.get("CIID");
            // When CIID is set, the criteria imply CIID2 is the empty side. A row with both sides
            // empty gets only CIID filled.
            if(CIID==null)
            {
                ciRelRow.set("CIID",guestCIId);
                ciDO.updateRow(ciRelRow);
            }    
            else
            {
                ciRelRow.set("CIID2",guestCIId);
                ciDO.updateRow(ciRelRow);
            }
        }
        return ciDO;
    }
    
    
    public DataObject addVMRelationships(DataObject dObj,Object hostResId, Object hostCIID,Object guestCIID,boolean isFromScan,boolean isUpdate)  throws Exception
    {
        logger.log(Level.INFO, "test debug12");
        if (dObj != null)
        {
            Long runsRelationshipTypeId = null;
            Long runsOnRelationshipTypeId = null;
            Criteria cr1, cr2;
            DataObject relTypesDO = CMDBUtil.getInstance().getAllRelationshipTypes();
            cr1 = new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"), "Virtualized by", QueryConstants.EQUAL);
            Row relTypeRow = relTypesDO.getRow("RelationshipType", cr1);
            runsOnRelationshipTypeId = (Long) relTypeRow.get("RELATIONSHIPTYPEID");
            // The "Virtualized by" type may sit on either side of its hierarchy row; whichever
            // column it is not in gives the paired type used for the host-to-guest row.
            cr2 = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), runsOnRelationshipTypeId, QueryConstants.EQUAL);
            cr2 = cr2.or(new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), runsOnRelationshipTypeId, QueryConstants.EQUAL));
            Row relTypeHierarchyRow = relTypesDO.getRow("RelationshipTypeHierarchy", cr2);
            Long relTypeHierParent = (Long) relTypeHierarchyRow.get("PARENTRTID");
            Long relTypeHierChild = (Long) relTypeHierarchyRow.get("CHILDRTID");
            if (relTypeHierParent.equals(runsOnRelationshipTypeId)) {
                runsRelationshipTypeId = relTypeHierChild;
            } else {
                runsRelationshipTypeId = relTypeHierParent;
            }
            
            // on update, relationships already present with VMInfo are not added again
            boolean isAddRelation=true;
            // Adding is skipped only on an update whose object already carries both VMInfo and
            // CIRelationships; a new object always gets the pair.
            if(isUpdate && dObj.containsTable("VMInfo") && dObj.containsTable("CIRelationships"))
            {
                isAddRelation=false;
            }
          if(isAddRelation)
          {
            DataObject relDO = ResourcesUtil.getInstance().constructDataObject();
            // The host-to-guest row uses the paired type and the guest-to-host row uses
            // "Virtualized by". The delete criteria in deleteOldVMRelationship match this same
            // orientation.
            Row ciRelationshipsRow = new Row("CIRelationships");
            ciRelationshipsRow.set("CIID", hostCIID);
            ciRelationshipsRow.set("CIID2", guestCIID);
            ciRelationshipsRow.set("RELATIONSHIPTYPEID", runsRelationshipTypeId);
            if(isFromScan){
                ciRelationshipsRow.set("RELATIONSHIPTEXT", "VMHOST_VMS_SCAN");
            }
            relDO.addRow(ciRelationshipsRow);

            Row ciRelationshipsRow2 = new Row("CIRelationships");
            ciRelationshipsRow2.set("CIID", guestCIID);
            ciRelationshipsRow2.set("CIID2", hostCIID);
            ciRelationshipsRow2.set("RELATIONSHIPTYPEID", runsOnRelationshipTypeId);
            if(isFromScan){
                ciRelationshipsRow2.set("RELATIONSHIPTEXT", "VMHOST_VMS_SCAN");
            }
            relDO.addRow(ciRelationshipsRow2);

            Row ciRelationshipsHierarchyRow = new Row("CIRelationshipsHierarchy");
            // The hierarchy row pairs the two directions through their CIRELATIONSHIPID values, so
            // both relationship rows must be built before it.
            ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID", ciRelationshipsRow.get("CIRELATIONSHIPID"));
            ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID2", ciRelationshipsRow2.get("CIRELATIONSHIPID"));
            relDO.addRow(ciRelationshipsHierarchyRow);

            // The relationship rows are built in their own object and merged, so the caller
            // receives one object holding the CI and its links.
            dObj.merge(relDO);
         }
         
        }
        return dObj;
    } 

    
        
    private void deleteOldVMRelationship(DataObject ciDO, Object guestCIId) throws Exception
    {
        Long hostCIId = null;
        
        if(!ciDO.containsTable("VMInfo")){
            // VMInfo is gone: take the old host from its delete operation
            List aiList = ciDO.getOperations();
            int i = 0;
            int operCount = aiList.size();
            for (i = 0; i < operCount; i++)
            {
                ActionInfo ai = (ActionInfo) aiList.get(i);
                // 3: delete operation
                if (ai.getOperation() == 3)
                {
                    // The first deleted VMInfo row gives the old host, and the loop stops there. A
                    // null HOSTID leaves hostCIId null.
                    if(ai.getValue().getOriginalTableName().equals("VMInfo"))
                    {
                        Row vmRow = ai.getValue();
                        Long oldResId = (Long) vmRow.get("HOSTID");
                        if(oldResId != null){
                            hostCIId = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), oldResId, QueryConstants.EQUAL), "CIID");
                        }
                        break;
                    }                                        
                }
            }            
        }
        else{
            Long hostResId = (Long)ciDO.getFirstValue("VMInfo", "HOSTID");
            // The original value is the host before this update. The lookup runs only when the
            // host was cleared or changed, for example from 5 to 7, in which case the CIID of host
            // 5 is used.
            Long oldHostId = (Long)ciDO.getRow("VMInfo").getOriginalValue("HOSTID");
            if(oldHostId != null) {
                if(hostResId == null || (oldHostId.compareTo(hostResId) != 0))
                {
                    hostCIId = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), oldHostId, QueryConstants.EQUAL), "CIID");
                }
            }
        }
 
        Long runsRelationshipTypeId = null;
        Long runsOnRelationshipTypeId = null;
        Criteria cr1, cr2;
        DataObject relTypesDO = CMDBUtil.getInstance().getAllRelationshipTypes();
        cr1 = new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"), "Virtualized by", QueryConstants.EQUAL);
        Row relTypeRow = relTypesDO.getRow("RelationshipType", cr1);
        // Without a "Virtualized by" type both type ids stay null and go into the delete criteria
        // as null.
        if(relTypeRow != null){
            runsOnRelationshipTypeId = (Long) relTypeRow.get("RELATIONSHIPTYPEID");
            // The paired type is found on whichever side of the hierarchy row does not hold the
            // "Virtualized by" id.
            cr2 = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), runsOnRelationshipTypeId, QueryConstants.EQUAL);
            cr2 = cr2.or(new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), runsOnRelationshipTypeId, QueryConstants.EQUAL));
            Row relTypeHierarchyRow = relTypesDO.getRow("RelationshipTypeHierarchy", cr2);
            Long relTypeHierParent = (Long) relTypeHierarchyRow.get("PARENTRTID");
            Long relTypeHierChild = (Long) relTypeHierarchyRow.get("CHILDRTID");
            if (relTypeHierParent.equals(runsOnRelationshipTypeId)) {
                runsRelationshipTypeId = relTypeHierChild;
            } else {
                runsRelationshipTypeId = relTypeHierParent;
            }        
        }
        
        Criteria delRelCri1 = new Criteria(Column.getColumn("CIRelationships", "CIID"), hostCIId, QueryConstants.EQUAL);
        delRelCri1 = delRelCri1.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), guestCIId, QueryConstants.EQUAL));
        delRelCri1 = delRelCri1.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), runsRelationshipTypeId, QueryConstants.EQUAL));
        Criteria delRelCri2 = new Criteria(Column.getColumn("CIRelationships", "CIID"), guestCIId, QueryConstants.EQUAL);
        delRelCri2 = delRelCri2.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), hostCIId, QueryConstants.EQUAL));
        delRelCri2 = delRelCri2.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), runsOnRelationshipTypeId, QueryConstants.EQUAL));
        // Both directions of the old host/guest pair are removed in one delete.
        ResourcesUtil.getInstance().delete(delRelCri1.or(delRelCri2));
    }
    
    
     
    public static DataObject getCIRelationshipsDetails(Long ciID,Long ciID2,Long ciTypeID,Long relTypeID)throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("CIRelationships"));
        String base[] = {"CIID2"};
        String ref[] = {"CIID"};
        // CIID2 is joined to CI, so the CI columns describe the related CI, and ciTypeID filters
        // on that side.
        Join attrJoin = new Join("CIRelationships","CI", 
                        base,
                        ref,
                        Join.INNER_JOIN);
            
        sql.addJoin(attrJoin);
        
        String base1[] = {"RELATIONSHIPTYPEID"};
        String ref1[] = {"RELATIONSHIPTYPEID"};
        // Left join, so relationships whose type has no RelationshipType row are still returned.
        Join attrJoin1 = new Join("CIRelationships","RelationshipType", 
                        base1,
                        ref1,
                        Join.LEFT_JOIN);
            
        sql.addJoin(attrJoin1);
        
        sql.addSelectColumn(new Column("CIRelationships", "*"));
        sql.addSelectColumn(new Column("CI", "*"));
        sql.addSelectColumn(new Column("RelationshipType", "*"));
        sql.addSelectColumn(Column.getColumn("CIRelationships","RELATIONSHIPTYPEID"));
        // ciID is always applied, even when null. Every other filter is added only when its
        // argument is non-null.
        Criteria cr=new Criteria(Column.getColumn("CIRelationships","CIID"),ciID,QueryConstants.EQUAL);
        if(ciID2 != null)
        {
            cr = cr.and(new Criteria(Column.getColumn("CIRelationships","CIID2"),ciID2,QueryConstants.EQUAL));
        }
        if(ciTypeID != null)
        {
            cr = cr.and(new Criteria(Column.getColumn("CI","CITYPEID"),ciTypeID,QueryConstants.EQUAL));
        }
        if(relTypeID != null)
        {
            cr=cr.and(new Criteria(Column.getColumn("CIRelationships","RELATIONSHIPTYPEID"),relTypeID,QueryConstants.EQUAL));
        }
        sql.setCriteria(cr);
        
        DataObject ciRelDO= DataAccessUtil.getInstance().get(sql);
        return ciRelDO;
    }
    
}
