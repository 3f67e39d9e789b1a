package com.adventnet.servicedesk.asset.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil
{
    private static Logger logger;
     /* updating ci relationships from one ci to another. */
    private void updateCIRelationships(Long parentCIID , Long childCIID ,Long childCITypeID ,Long parentCITypeID) throws Exception
    {
        // Moves the child CI's relationship pairs onto the parent. Each CIRelationshipsHierarchy
        // row ties a relationship (alias CIRELATIONSHIPS1) to its counterpart (alias
        // CIRELATIONSHIPS2), so both sides of every pair are loaded together. When no pair
        // matches, nothing is written.
        SelectQueryImpl sql= new SelectQueryImpl(new Table("CIRelationshipsHierarchy"));
        String[] base={"CIRELATIONSHIPID"};
        String[] ref={"CIRELATIONSHIPID"};
        Join attrJoin1 = new Join("CIRelationshipsHierarchy","CIRelationships",base,ref,"CIRelationshipsHierarchy","CIRELATIONSHIPS1",1);
        sql.addJoin(attrJoin1);
        base=new String[]{"CIRELATIONSHIPID2"};
        ref=new String[]{"CIRELATIONSHIPID"};
        Join attrJoin2 = new Join("CIRelationshipsHierarchy","CIRelationships",base,ref,"CIRelationshipsHierarchy","CIRELATIONSHIPS2",1);
        sql.addJoin(attrJoin2);
        sql.addSelectColumn(new Column("CIRelationshipsHierarchy","*"));
        sql.addSelectColumn(new Column("CIRELATIONSHIPS1","*"));
        sql.addSelectColumn(new Column("CIRELATIONSHIPS2","*"));

        // Outgoing side: the child is CIID, and the other end is filtered against the CIs the
        // parent already links to as CIID.
        Criteria cr=new Criteria(Column.getColumn("CIRELATIONSHIPS1", "CIID"), childCIID, 0);
        Criteria c=new Criteria(Column.getColumn("CIRelationships", "CIID"), parentCIID, 0);
        Vector relatedCIVec=DBUtilities.getInstance().getResultVector("CIRelationships",c,"CIID2"); 
        cr=cr.and(new Criteria(Column.getColumn("CIRELATIONSHIPS1", "CIID2"), relatedCIVec.toArray(), 9));
        // Incoming side mirrors the outgoing one: the child is CIID2, and the other end is
        // filtered against the CIs that already link to the parent as CIID2.
        Criteria cr2=new Criteria(Column.getColumn("CIRELATIONSHIPS2", "CIID2"), childCIID, 0);
        c=new Criteria(Column.getColumn("CIRelationships", "CIID2"), parentCIID, 0);
        relatedCIVec=DBUtilities.getInstance().getResultVector("CIRelationships",c,"CIID"); 
        cr2=cr2.and(new Criteria(Column.getColumn("CIRELATIONSHIPS2", "CIID"), relatedCIVec.toArray(), 9));
        cr=cr.or(cr2);
        sql.setCriteria(cr);
        DataObject ciRelDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "ciRelDO before: {0}", ciRelDO);
        // Only relationship ids valid for the parent's CI type are re-pointed in place. Any other
        // outgoing relationship is copied further below.
        Vector resVec = getCITypeRelationships(parentCITypeID);
        Vector cirelVec=new Vector();
        if(!ciRelDO.isEmpty()) {
            Iterator itr = ciRelDO.getRows("CIRELATIONSHIPS1");
            while(itr.hasNext()) {
                Row ciRelRow = (Row) itr.next();
                if(resVec.contains((Long)ciRelRow.get("RELATIONSHIPID"))){
                    // A re-pointed row keeps its CIRELATIONSHIPID. Recording it in cirelVec stops
                    // the copy loop from duplicating it, so both re-point loops must run before
                    // that loop.
                    ciRelRow.set("CIID", parentCIID);
                    cirelVec.add((Long)ciRelRow.get("CIRELATIONSHIPID"));
                    ciRelDO.updateRow(ciRelRow);
                }
            }
            itr = ciRelDO.getRows("CIRELATIONSHIPS2");
            while(itr.hasNext()) {
                Row ciRelRow = (Row) itr.next();
                if(resVec.contains((Long)ciRelRow.get("RELATIONSHIPID"))){
                    ciRelRow.set("CIID2", parentCIID);
                    cirelVec.add((Long)ciRelRow.get("CIRELATIONSHIPID"));
                    ciRelDO.updateRow(ciRelRow);
                }
            }
            logger.log(Level.FINE, "cirelVec: {0}", cirelVec);
            itr = ciRelDO.getRows("CIRELATIONSHIPS1");
            DataObject addDO = DataAccessUtil.getInstance().constructDataObject();
            boolean add=false;
            while(itr.hasNext()) {
                Row ciRelRow = (Row) itr.next();
                if(cirelVec.contains((Long)ciRelRow.get("CIRELATIONSHIPID"))){
                    continue;
                }
                // Each outgoing relationship that was not re-pointed becomes a new pair plus a
                // hierarchy row linking the two. For example, with parent 10 and a child row
                // linking to CI 12, the new rows are (10, 12) and (12, 10), both with the old type
                // and text.
                Row newCIRelRow = new Row("CIRelationships");
                newCIRelRow.set("CIID", parentCIID);
                newCIRelRow.set("CIID2", ciRelRow.get("CIID2"));
                newCIRelRow.set("RELATIONSHIPTYPEID", ciRelRow.get("RELATIONSHIPTYPEID"));
                newCIRelRow.set("RELATIONSHIPTEXT", ciRelRow.get("RELATIONSHIPTEXT"));
                addDO.addRow(newCIRelRow);
                Long relId = (Long) ciRelRow.get("CIRELATIONSHIPID");
                Criteria ciRelCriteria = new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID"), relId, 0);
                Row ciRelHierRow = ciRelDO.getRow("CIRelationshipsHierarchy", ciRelCriteria);
                Long ciRelId2 = (Long) ciRelHierRow.get("CIRELATIONSHIPID2");
                Criteria ciRelCriteria2 = new Criteria(Column.getColumn("CIRELATIONSHIPS2", "CIRELATIONSHIPID"), ciRelId2, 0);
                ciRelDO.getRow("CIRELATIONSHIPS2", ciRelCriteria2);
                Row newCIRelRow2 = new Row("CIRelationships");
                newCIRelRow2.set("CIID2", parentCIID);
                newCIRelRow2.set("CIID", ciRelRow.get("CIID2"));
                newCIRelRow2.set("RELATIONSHIPTYPEID", ciRelRow.get("RELATIONSHIPTYPEID"));
                newCIRelRow2.set("RELATIONSHIPTEXT", ciRelRow.get("RELATIONSHIPTEXT"));
                addDO.addRow(newCIRelRow2);
                Row newCIRelHierarRow = new Row("CIRelationshipsHierarchy");
                // The hierarchy row takes its ids from the two new rows after they have been added
                // to addDO.
                newCIRelHierarRow.set("CIRELATIONSHIPID", newCIRelRow.get("CIRELATIONSHIPID"));
                newCIRelHierarRow.set("CIRELATIONSHIPID2", newCIRelRow2.get("CIRELATIONSHIPID"));
                addDO.addRow(newCIRelHierarRow);
                add=true;
            }
            if(add){
                logger.log(Level.FINE, "addDO after: {0}", addDO);
                // The new pairs are added before the re-pointed rows are saved.
                ResourcesUtil.getInstance().add(addDO);
            }
            logger.log(Level.FINE, "ciRelDO after: {0}", ciRelDO);
            // This single update saves the re-pointed rows of both aliases.
            ResourcesUtil.getInstance().update(ciRelDO);
        }
    }

    /**
     * Returns the RELATIONSHIPID of every relationship where either CI type is among the ids
     * CMDBUtil returns for ciTypeId. The result is an empty Vector when nothing matches, and it is
     * never null.
     */
    private Vector getCITypeRelationships(Long ciTypeId) throws Exception
    {
        	SelectQuery sq = new SelectQueryImpl(new Table("Relationship"));
            sq.addSelectColumn(new Column("Relationship", "RELATIONSHIPID"));
            sq.addSelectColumn(new Column("Relationship", "CITYPEID1"));
            sq.addSelectColumn(new Column("Relationship", "CITYPEID2"));
            sq.addSelectColumn(new Column("RelationshipType", "RELATIONSHIPTYPEID"));
            sq.addSelectColumn(new Column("RelationshipType", "RELATIONSHIP"));
            sq.addSortColumn(new SortColumn(Column.getColumn("RelationshipType", "RELATIONSHIP"),true));
            Join joinCIRelationship = new Join("Relationship","RelationshipType",new String[]{"RELATIONSHIPTYPEID"},new String[]{"RELATIONSHIPTYPEID"},1);
            sq.addJoin(joinCIRelationship);
            Vector vect = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
            Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), vect.toArray(), 8);
            cr = cr.or(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), vect.toArray(), 8));
            sq.setCriteria(cr);
            List list = new ArrayList(2);
            list.add(Column.getColumn("Relationship", "CITYPEID2"));
            list.add(Column.getColumn("RelationshipType", "RELATIONSHIP"));
            // Grouping by CITYPEID2 and relationship name yields one row per group.
            GroupByClause gbc = new GroupByClause(list);
            sq.setGroupByClause(gbc);
            // The MAX wrapping below runs on the columns of the query returned here, so it must
            // come after this call.
            sq=(SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
            //Wrap every select column in a MAX aggregate so it fits the group by
            List colsList=sq.getSelectColumns();
            Iterator itr1=colsList.iterator();
            while(itr1.hasNext()){
                Column c=(Column)itr1.next();
                sq.removeSelectColumn(c);
                Column cc1=ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
                sq.addSelectColumn(cc1);
            }
            DataObject resDo = (DataObject)DataAccessUtil.getInstance().get(sq);
            Vector resVec = new Vector();
            if(!resDo.isEmpty()){
                Iterator itr = resDo.getRows("Relationship");
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    resVec.add((Long)r.get("RELATIONSHIPID"));
                }
            }
            logger.log(Level.FINE, "resVec: {0}", resVec);
            return resVec;
    }
    /* Updating dependant OOTB tables workorder,change..*/
    private void updateSDPTablesOnReconcile(Long parentCIID , Long childCIID) throws Exception
    {
        // Every table in this list holds the CI in a column named CIID. A table that uses another
        // column name cannot be added here without changing columnName.
        String[] sdp_tables={"WorkOrder","WorkOrderToCI","Arc_WorkOrderToCI","SWorkOrderToCI","ChangeToCI","ChangeTplt_CI"};
        String columnName= "CIID";
        for(int i=0;i < sdp_tables.length; i++){
            String tableName=sdp_tables[i];
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childCIID, 0);
            sq.setCriteria(criteria);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            // A table with no rows for the child is skipped, so no update is issued for it.
            if(dObj.containsTable(tableName)){
                Iterator rows = dObj.getRows(tableName);
                while(rows.hasNext()){
                    Row row = (Row) rows.next();
                    // Rows are re-pointed in place, not copied, so the child keeps no reference in
                    // these tables afterwards.
                    row.set( columnName, parentCIID);
                    dObj.updateRow(row);
                }
                ResourcesUtil.getInstance().update(dObj);
            }
        }
    }
/* Updating dependant OOTB tables problem..*/

    private void updateProblemTableOnReconcile(Long parentID, Long childID) throws Exception {
        // sdp_tables and sdp_cols are paired by index and must stay the same length.
        String[] sdp_tables = {"ProblemToAsset"};
        String[] sdp_cols = {"ASSETID"};
        for (int i = 0; i < sdp_tables.length; i++) {
            String tableName = sdp_tables[i];
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), childID, 0);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            boolean isChanged = false;
            if (dObj.containsTable(tableName)) {
                // isChanged is true exactly when rows for the child were found, so the update runs
                // only then.
                isChanged = true;
                Iterator rows = dObj.getRows(tableName);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    row.set(sdp_cols[i], parentID);
                    dObj.updateRow(row);
                }
            }
            if(isChanged){
                ResourcesUtil.getInstance().update(dObj);
            }
        }
    }
}
