package com.adventnet.servicedesk.cmdb.util;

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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for CMDB CI types, their relationships and relationship attributes.
 */
public class CMDBUtil {

    private static Logger logger;

    /**
     * This method is used to get 'Outgoing' relationship from the CI type which
     * is represented by ciTypeId.
     *
     * @param ciTypeId the CI type id
     * @return HashMap - key: childCITypeId + "_" + RelationshipTypeID + "_" + RelationshipID; value:
     * array of string containing details like RelationshipID, RelationshipType,
     * RelationshipView etc
     * @throws Exception
     */
    public static HashMap getCITypeRelationships(Long ciTypeId) throws Exception {
        // The Software type and its child types, used only to decide whether ciTypeId is a
        // software type.
        Long swCITypeID = getInstance().getCITypeId(getInstance().getEditedCIType("Software"));
        Vector swVec =getChildCITypeIds(swCITypeID, null);
        HashMap hm = new LinkedHashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("Relationship"));
        sq.addSelectColumn(new Column("Relationship", "RELATIONSHIPID"));
        sq.addSelectColumn(new Column("Relationship", "CITYPEID1"));
        sq.addSelectColumn(new Column("Relationship", "CITYPEID2"));
        sq.addSelectColumn(new Column("Relationship", "RELATTRIBUTETABLENAME"));
        sq.addSelectColumn(new Column("Relationship", "CARDINALITY"));
        sq.addSelectColumn(new Column("Relationship", "RELATIONSHIPTYPEID"));
        sq.addSelectColumn(new Column("Relationship", "RELATTRIBUTECOLUMNNAME"));
        sq.addSelectColumn(new Column("Relationship", "VIEWNAME"));
        sq.addSelectColumn(new Column("RelationshipType", "RELATIONSHIPTYPEID"));
        sq.addSelectColumn(new Column("RelationshipType", "DESCRIPTION"));
        sq.addSelectColumn(new Column("RelationshipType", "RELATIONSHIP"));
        
        // Sorted by relationship name in ascending order.
        sq.addSortColumn(new SortColumn(Column.getColumn("RelationshipType", "RELATIONSHIP"), true));

        Join joinCIRelationship = new Join("Relationship", "RelationshipType", new String[]{"RELATIONSHIPTYPEID"},
                new String[]{"RELATIONSHIPTYPEID"}, 1);
        sq.addJoin(joinCIRelationship);
        // Relationships whose CITYPEID1 is any of the types from getParentCITypeIds are returned
        // as outgoing relationships of ciTypeId.
        Vector vect =getInstance().getParentCITypeIds(ciTypeId, null);
        Criteria cr=new Criteria(Column.getColumn("Relationship", "CITYPEID1"),vect.toArray(),8);
        // Relationships that are not visible are left out.
        cr=cr.and(new Criteria(Column.getColumn("Relationship", "ISVISIBLE"),true, 0));
        // For Software types, and types that are children of Software, an extra condition on
        // CITYPEID2 against the Workstation and Server type trees is added.
        if(swVec.contains(ciTypeId))
        {
            Vector wsVec= getChildCITypeIds(getInstance().getCITypeId(getInstance().getEditedCIType("Workstation")), null);
            wsVec.addAll(getChildCITypeIds(getInstance().getCITypeId(getInstance().getEditedCIType("Server")),null));
            cr=cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"),wsVec.toArray(),9));
        }
        sq.setCriteria(cr);
        //groupby clause on classtypeid2 to get no duplication of same childs
        List list = new ArrayList(2);
        list.add(Column.getColumn("Relationship", "CITYPEID2"));
        list.add(Column.getColumn("RelationshipType", "RELATIONSHIP"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
         sq = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        //wrap every select column in a MAX aggregate so it fits the group by clause
        List colsList = sq.getSelectColumns();
        Iterator itr = colsList.iterator();
        while (itr.hasNext()) {
            Column c = (Column) itr.next();
            sq.removeSelectColumn(c);
            Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
        sq.addSelectColumn(cc1);
        }
         logger.log(Level.FINE,"getCITypeRelationships Querry: {0}", RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject resDo = DataAccessUtil.getInstance().get(sq);
         logger.log(Level.FINE,"getCITypeRelationships resDo: {0}", resDo);
        if (!resDo.isEmpty()) {
            Iterator resItr = resDo.getRows("Relationship");
            while (resItr.hasNext()) {
                Row resRow = (Row) resItr.next();
                if (resRow != null) {
                    String[] ar = new String[5];
                    Long childCITypeId = (Long) resRow.get("CITYPEID2");
                    String childCIType = getInstance().getCIType(childCITypeId);
                    ar[0] = ((Long) resRow.get("RELATIONSHIPID")).toString();
                    ar[1] = ((Long) resRow.get("CITYPEID2")).toString();
                    Long relTypeId = (Long) resRow.get("RELATIONSHIPTYPEID");
                    ar[2] = relTypeId.toString();
                    Criteria cr1 = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relTypeId, 0);
                    String relType = (String) resDo.getValue("RelationshipType", "RELATIONSHIP", cr1);
                    // Both names are HTML-encoded because the string is emitted as markup together
                    // with the &nbsp; and <b> tags.
                    ar[3] = XSSEncoder.getInstance().encodeHTML(relType) + "&nbsp;-&nbsp;<b>" + XSSEncoder.getInstance().encodeHTML(childCIType) + "</b>";
                    ar[4] = (String) resRow.get("VIEWNAME");
                    // The key has the form childCITypeId_relTypeId_relationshipId, for example
                    // "12_3_45". The LinkedHashMap keeps rows in the order they are read here.
                    hm.put(childCITypeId + "_" + relTypeId+"_"+ar[0], ar);                    
                }                
            }
        }
         logger.log(Level.FINE,"getCITypeRelationships hm: {0}", hm);
        return hm;
    }
    
    /**
     * This method is used to get all the CIs already connected to the CI
     * represented by ciId through the relationship represented by relationshipId.
     *
     * @param ciId the CI id
     * @param relationshipId the relationship id
     * @return Vector - ids of all the connected CIs
     * @throws Exception
     */
    public Vector getAllreadyConnectedCIs(Long ciId,Long relationshipId) throws Exception{
        Vector v = new Vector();
        // Returns the CIID2 of every CIRelationships row from ciId through relationshipId; the
        // vector is empty when there are none.
        Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"),ciId,0);
        c = c.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPID"),relationshipId,0));
        DataObject dO = DataAccessUtil.getInstance().get("CIRelationships", c);
        if(!dO.isEmpty() && dO.containsTable("CIRelationships")){
            Iterator itr = dO.getRows("CIRelationships");
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                v.add((Long)r.get("CIID2"));
            }
        }
        
        logger.log(Level.FINE," the alreadyConnected cis vector : {0}", v);
        return v;
    }
    
    
    /**
     * Decides whether a relationship is a software relationship between a Server or Workstation
     * type and a Software type.
     */
    public boolean isSwRel(Long ciTypeId,Long ciTypeId2,Long relId) throws Exception {
        boolean bool = false;
        String relationshipType=null;

        // When relId is given, the ciTypeId and ciTypeId2 arguments are replaced by the two CI
        // types of that relationship, if it exists.
        if(relId != null){//when relId is given, the CI types are read from that relationship
         SelectQuery sq = new SelectQueryImpl(new Table("Relationship"));
         String[] base1 = {"RELATIONSHIPTYPEID"};
         Join j = new Join("Relationship", "RelationshipType", base1, base1, 1);
         sq.addJoin(j);
         Criteria cr = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"),relId,0);
        sq.setCriteria(cr);

        sq.addSelectColumn(Column.getColumn("Relationship", "*"));
        sq.addSelectColumn(Column.getColumn("RelationshipType", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sq);

        if(dObject.containsTable("Relationship")){
            Row relationshipRow=dObject.getFirstRow("Relationship");
            ciTypeId=(Long)relationshipRow.get("CITYPEID1");
            ciTypeId2=(Long)relationshipRow.get("CITYPEID2");
        }
         if(dObject.containsTable("RelationshipType")){
            Row relTypeRow=dObject.getFirstRow("RelationshipType");
            relationshipType = (String)relTypeRow.get("RELATIONSHIP");
        }
        }
        String ciTypeName = getCIType(ciTypeId);
        String ciTypeName2 = getCIType(ciTypeId2);
        // Both directions count: true only on IT helpdesk when one side is exactly the edited
        // Server or Workstation type and the other the edited Software type. Child types of these
        // do not match, since names are compared.
        if(MDHSettings.getInstance().isITHelpdesk() && ((getInstance().getEditedCIType("Server").equalsIgnoreCase(ciTypeName)||getInstance().getEditedCIType("Workstation").equalsIgnoreCase(ciTypeName)) && 
                getInstance().getEditedCIType("Software").equalsIgnoreCase(ciTypeName2)||(getInstance().getEditedCIType("Server").equalsIgnoreCase(ciTypeName2)||getInstance().getEditedCIType("Workstation").equalsIgnoreCase(ciTypeName2))&& 
                getInstance().getEditedCIType("Software").equalsIgnoreCase(ciTypeName))){

          bool = true;
        }
     //Check for rel type and make bool false
     if(bool && relationshipType != null){
       if(relationshipType.equalsIgnoreCase(getInstance().getEditedRelationshipType("Runs")) || relationshipType.equalsIgnoreCase(getInstance().getEditedRelationshipType("Runs On"))){
            bool=true;
       } else{
           bool = false;
       }
     }
    return bool;
    }
    
    
    /**
     * Returns true when relId is a "Runs" relationship between the two type trees, each tree being
     * the type with its parent and child types.
     */
    public boolean checkForSWInstallationRelation(Long ciTypeId, Long ciTypeId2, Long relId) throws Exception{
        Vector childIds = getChildCITypeIds(ciTypeId, null);
        Vector parentIds = getParentCITypeIds(ciTypeId, null);
        childIds.addAll(parentIds);
        Vector childIds2 = getChildCITypeIds(ciTypeId2, null);
        Vector parentIds2 = getParentCITypeIds(ciTypeId2, null);
        childIds2.addAll(parentIds2);
        boolean bool  =false;
        Table table = Table.getTable("Relationship");
        SelectQuery sq = new SelectQueryImpl(table);
        String[] base1 = {"RELATIONSHIPTYPEID"};
        String[] ref1 = {"RELATIONSHIPTYPEID"};
        Join j = new Join("Relationship", "RelationshipType", base1, ref1, 1);
        Join internalJoin = new Join("RelationshipType", "InternalRelationshipType", ref1, ref1, 1);
        sq.addJoin(j);
        sq.addJoin(internalJoin);
        Criteria cr = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), relId, 0);
        // This is matched against the internal relationship name "Runs", not the edited one, so
        // renamed relationship types still match.
        cr = cr.and(new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"), "Runs", 0));
        // Direction matters: the relationship must run from ciTypeId's parent or child types as
        // CITYPEID1 to ciTypeId2's parent or child types as CITYPEID2.
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID1"), childIds.toArray(), 8));
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), childIds2.toArray(), 8));
        sq.setCriteria(cr);

        sq.addSelectColumn(Column.getColumn("Relationship", "*"));
        sq.addSelectColumn(Column.getColumn("RelationshipType", "*"));
        sq.addSelectColumn(Column.getColumn("InternalRelationshipType", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE," dObject for swins check : {0}", dObject);
        bool = !dObject.isEmpty();
        return bool;
}
    
     
/**
     * This method is used to get details of CI type level relationship attributes for a given relationshipId.
     *
     * @param relationshipId the relationship id
     * @return vec- containing the attribute names, picklist values, field types, data types,
     * column names, relationship types, relationship type ids, relationship attribute table names
     * and relationship attribute column names
     * @throws Exception
     */
    public Vector getRelAttributeDetails(Long relationshipId) throws Exception {
        Vector vec = new Vector();
        //get from reln attr table
        Table table = Table.getTable("RelationshipAttributes");
        SelectQuery sq = new SelectQueryImpl(table);
        String[] base1 = {"ATTRIBUTEID"};
        String[] ref1 = {"ATTRIBUTEID"};
        Join j = new Join("RelationshipAttributes", "Attributes", base1, ref1, 1);
        sq.addJoin(j);
        String[] base2 = {"ATTRIBUTEID"};
        String[] ref2 = {"ATTRIBUTEID"};
        j = new Join("Attributes", "PicklistValues", base2, ref2, 1);
        sq.addJoin(j);
        String[] base3 = {"DATATYPEID"};
        String[] ref3 = {"DATATYPEID"};
        j = new Join("Attributes", "Datatype", base3, ref3, 1);
        sq.addJoin(j);
        String[] base4 = {"SOURCEFIELDID"};
        String[] ref4 = {"SOURCEFIELDID"};
        j = new Join("Attributes", "SourceFields", base4, ref4, 1);
        sq.addJoin(j);
        Criteria cr = new Criteria(Column.getColumn("RelationshipAttributes", "RELATIONSHIPID"), relationshipId, 0);
        // An attribute belongs to the relationship when either RELATIONSHIPID or RELATIONSHIPID2
        // holds relationshipId.
        cr = cr.or(new Criteria(Column.getColumn("RelationshipAttributes", "RELATIONSHIPID2"), relationshipId, 0));
        sq.setCriteria(cr);
        
        sq.addSelectColumn(Column.getColumn("Attributes", "*"));
        sq.addSelectColumn(Column.getColumn("PicklistValues", "*"));
        sq.addSelectColumn(Column.getColumn("RelationshipAttributes", "*"));
        sq.addSelectColumn(Column.getColumn("Datatype", "*"));
        sq.addSelectColumn(Column.getColumn("SourceFields", "*"));
        
        //get from dataobject
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        Vector attributeName = new Vector();
        Vector picklistValues = new Vector();
        Vector fieldTypeVec = new Vector();
        Vector dataTypeVec = new Vector();
        Vector columnNameVec = new Vector();
        //				save in vector
        if (!dObject.isEmpty() && dObject.containsTable("Attributes")) {
            Iterator itr1 = dObject.getRows("Attributes");
            String attributeNameStr = "";
            while (itr1.hasNext()) {
                Row r1 = (Row) itr1.next();
                if(attributeNameStr!=(String)r1.get("ATTRIBUTE")) {
                    attributeNameStr = (String) r1.get("ATTRIBUTE");
                    Iterator itr = dObject.getRows("PicklistValues", new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), r1.get("ATTRIBUTEID"), 0));
                    HashMap pickMap = new HashMap();
                    while (itr.hasNext()) {
                        Row r3 = (Row) itr.next();
                        pickMap.put((Long) r3.get("PICKLISTID"), (String) r3.get("VALUE"));
                    }
                    // Picklist values are keyed by PICKLISTID; an attribute with no picklist
                    // values still adds a map so the positions stay aligned.
                    picklistValues.add(ServiceDeskUtil.getInstance().getSortedHash(pickMap));
                    attributeName.add(attributeNameStr);
                    // Column name comes from Attributes first and falls back to the linked
                    // SourceFields row.
                    if (r1.get("COLUMNNAME") != null) {
                        columnNameVec.add((String) r1.get("COLUMNNAME"));
                    } else {
                        Row rr1 = dObject.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), r1.get("SOURCEFIELDID"), 0));
                        if (rr1 != null && rr1.get("COLUMNNAME") != null) {
                            columnNameVec.add((String) rr1.get("COLUMNNAME"));
                        } else {
                            columnNameVec.add("-1");
                        }
                    }

                    if (r1.get("TYPEOFFIELD") != null) {
                        fieldTypeVec.add((String) r1.get("TYPEOFFIELD"));
                    } else {
                        fieldTypeVec.add("-1");
                    }
                    Row rrr1 = dObject.getRow("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), r1.get("DATATYPEID"), 0));
                    if (rrr1 != null && rrr1.get("DATATYPE") != null) {
                        dataTypeVec.add((String) rrr1.get("DATATYPE"));
                    } else {
                        dataTypeVec.add("-1");
                    }

                }
            }
        }
        // Callers read this vector by position: 0 names, 1 picklists, 2 field types, 3 data types,
        // 4 column names, then 5 to 8 below. Positions 0 to 4 stay parallel, one entry per
        // attribute, which is why every gap is filled with "-1".
        vec.add(attributeName);
        vec.add(picklistValues);
        vec.add(fieldTypeVec);
        vec.add(dataTypeVec);
        vec.add(columnNameVec);

        //get from reln table and add it for vecs
        sq = new SelectQueryImpl(new Table("Relationship"));
        String[] baseCol = {"RELATIONSHIPTYPEID"};
        String[] refCol = {"RELATIONSHIPTYPEID"};
        j = new Join("Relationship", "RelationshipType", baseCol, refCol, 1);
        sq.addJoin(j);
        sq.addSelectColumn(Column.getColumn("Relationship", "*"));
        sq.addSelectColumn(Column.getColumn("RelationshipType", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), relationshipId, 0));
        dObject = DataAccessUtil.getInstance().get(sq);

        Vector relTypeVec = new Vector();
        Vector relTypeIDVec = new Vector();
        Vector relTableNameVec = new Vector();
        Vector relAttrColumnVec = new Vector();
        // Positions 5 to 8 hold at most one entry each and are empty when relationshipId matches
        // no relationship.
        if (!dObject.isEmpty()) {
            Row relTypeRow = dObject.getFirstRow("RelationshipType");
            String relType = (String) relTypeRow.get("RELATIONSHIP");
            relTypeVec.add(relType);
            relTypeIDVec.add((Long) relTypeRow.get("RELATIONSHIPTYPEID"));
            Row relRow = dObject.getFirstRow("Relationship");
            String relTableName = (String) relRow.get("RELATTRIBUTETABLENAME");
            relTableNameVec.add(relTableName);
            String relAttrColumnName = (String) relRow.get("RELATTRIBUTECOLUMNNAME");
            relAttrColumnVec.add(relAttrColumnName);
        }
        vec.add(relTypeVec);
        vec.add(relTypeIDVec);
        vec.add(relTableNameVec);
        vec.add(relAttrColumnVec);        
        logger.log(Level.FINE," the relationship attribute details vec : {0}", vec);
        return vec;
    }

     /**
     * This method is used to add the system attributes selected in the request to a CI type
     * and to write a system log entry for it.
     *
     * @param request the request holding ciTypeId and the selected system attributes
     * @throws Exception
     */
    public static void addSysAtt(HttpServletRequest request) throws Exception {
    	String ciTypeId = request.getParameter("ciTypeId");
    	logger.log(Level.FINE, "=ciTypeId="+ciTypeId);
    	Map map=request.getParameterMap(); 
    	ArrayList selectedRowID=new ArrayList();
		// Selected attributes arrive as form fields named "SysAtt_<rowId>" whose value is the
		// source field id; the name is in "Value_<rowId>". For "SysAtt_4" the row id is "4".
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String formElementName = (String) it.next();
			if (formElementName.indexOf("SysAtt_") != -1) {
				String rowId[] = formElementName.split("_");
				selectedRowID.add(rowId[1]);
			}
		}
		logger.log(Level.FINE,"the selectedRowID="+selectedRowID);
		
    	ArrayList attArray = new ArrayList(); 
    	ArrayList<String> attNameArray = new ArrayList<String>();
		for (int i = 0; i < selectedRowID.size(); i++) {
			String name[] = (String[]) map.get("Value_" + selectedRowID.get(i));
			attNameArray.add(name[0]);
			String sourceFieldId[] = (String[]) map.get("SysAtt_" + selectedRowID.get(i));
			// Attributes are added one at a time, so an exception part way leaves the earlier ones
			// added and skips the system log entry below.
			attArray.add(addCITypeSysAtt(name[0], new Long(sourceFieldId[0]),new Long(ciTypeId)));
		}
		logger.log(Level.FINE,"the attArray="+attArray);
                // One log entry covers all attributes added by this request, listing their names.
                ServiceDeskUtil.getInstance().populateSystemLog("CMDB",
                                    "CITYPE", "Updated citype :" + getInstance().getCIType(new Long(ciTypeId)) + " added System attributes : " + attNameArray, "", 2,2);
    }


}
