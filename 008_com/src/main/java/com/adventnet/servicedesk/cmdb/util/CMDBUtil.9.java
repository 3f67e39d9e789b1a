package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {

    private static Logger logger;

    /**
     * Returns the relationship ids for which ciTypeID is CITYPEID1 and the relationship is
     * visible. Results are sorted ascending and have no duplicates.
     */
    public Set getRelationShipIds(Long ciTypeID) throws Exception {
        Set<Long> relSet = new TreeSet<>();
        Table tb = new Table("Relationship");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String[] baseCol = {"RELATIONSHIPTYPEID"};
        String[] refCol = {"RELATIONSHIPTYPEID"};
        Join join = new Join("Relationship", "RelationshipType", baseCol, refCol, 1);
        sqImpl.addJoin(join);
        // At most 25 grouped rows are read, so at most 25 ids are returned.
        Range range = new Range(1, 25);
        sqImpl.setRange(range);
        Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), ciTypeID, 0);
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "ISVISIBLE"), true, 0));
        sqImpl.setCriteria(cr);
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "CITYPEID1")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "CITYPEID2")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "RELATIONSHIPID")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "RELATIONSHIPTYPEID")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "RELATTRIBUTECOLUMNNAME")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "RELATTRIBUTETABLENAME")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Relationship", "VIEWNAME")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RelationshipType", "RELATIONSHIP")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID")));
        // Grouping by target type and relationship name gives one row per pair. The MAX aggregates
        // pick the values for each group, so the id returned is the highest RELATIONSHIPID in it.
        List list = new ArrayList(1);
        list.add(Column.getColumn("Relationship", "CITYPEID2"));
        list.add(Column.getColumn("RelationshipType", "RELATIONSHIP"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        DataObject daob = DataAccessUtil.getInstance().get(sqImpl);
        if (daob.containsTable("Relationship")) {
            Iterator it = daob.getRows("Relationship");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long relationshipID = (Long) row.get("RELATIONSHIPID");
                relSet.add(relationshipID);
            }
        }
        return relSet;
    }
    /**
     * Returns how many CIType rows match the name, but deletes only the first one's TYPEID. For
     * example, two matches return 2 with one type deleted. No match returns 0 and deletes nothing.
     */
    public int deleteCIType(String ciType) throws Exception {
        int deletedRecords = 0;
        DataObject dObject = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType","TYPENAME"), ciType, 0,false));
        if(dObject.containsTable("CIType")) {
            deletedRecords = dObject.size("CIType");
            Long ciTypeId = (Long)dObject.getFirstRow("CIType").get("TYPEID");
            deleteCIType(ciTypeId);
        }
        return deletedRecords;
    }
    /**
     * Always applies the physical column drops as well as the metadata deletion.
     */
    public static List deleteAttributes(Long ciTypeID, Long attID, boolean forCIType) throws Exception {
        List columnsToBeDeleted = null;
        try {
            columnsToBeDeleted = deleteAttributes(ciTypeID, attID, forCIType, true);
            return columnsToBeDeleted;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * A null or empty list does nothing. Each entry is a Hashtable with TableName and ColumnName
     * keys.
     */
    private static void deleteColumns(List columnsToBeDeleted) throws Exception{
    	if( columnsToBeDeleted != null && columnsToBeDeleted.size() > 0 ) {
        	for (int i = 0; i < columnsToBeDeleted.size(); i++) {
        		Hashtable columnsData = (Hashtable) columnsToBeDeleted.get(i);
                String tableName = (String) columnsData.get("TableName");
                String columnName = (String)columnsData.get("ColumnName");
        		deleteColumn(tableName, columnName);
        	}
        }
    }
    /**
     * Runs in two passes over the same rows. The first only collects the physical columns to drop.
     * The second deletes the attribute rows and strips the column from views inside a transaction.
     * The collected columns are dropped only after that block commits, and never if it throws.
     * When forCIType is false, ciTypeID holds a RELATIONSHIPID, not a CI type id.
     */
    private static List deleteAttributes(Long ciTypeID, Long attID, boolean forCIType, boolean performMetadataChange) throws Exception {
    	List columnsToBeDeleted = new ArrayList();
        String tableName = "CITypeAttribute";
        String colName = "CITYPEID";
        String colAlias = null;
        ArrayList<String> attributeNames = new ArrayList();
        boolean isSwRel = false;
    	
        Object colAliasName = DBUtilities.getInstance().getResultObject("Attributes",
                new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attID, 0) , "COLUMNNAME");
        if (colAliasName != null) {
            colAlias = (String) colAliasName;
        }
        String dynamicTableName = getCITypeTableName(new Long(ciTypeID));
        String viewName = getCITypeViewName(new Long(ciTypeID));
        String citypeName = getCITypeName(new Long(ciTypeID));
        logger.log(Level.FINE, "hiiiiiiii forCI=" +forCIType);
        CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
    	CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));
        Row forRelRow =  null;
        if (!forCIType) {
            tableName = "RelationshipAttributes";
            colName = "RELATIONSHIPID";
            forRelRow = DBUtilities.getInstance().getTheFirstRow("Relationship", new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), ciTypeID, 0));
            Long citype1 = (Long) forRelRow.get("CITYPEID1");
            Long citype2 = (Long) forRelRow.get("CITYPEID2");
            citypeName = getCITypeName(citype1) + " " + CMDBUtil.getInstance().getRelationshipType((Long) forRelRow.get("RELATIONSHIPTYPEID"))
                    + " " + getCITypeName(citype2);
            dynamicTableName = (String) forRelRow.get("RELATTRIBUTETABLENAME");
            // Software relationships keep their attributes in SoftwareInstallation rather than the
            // table named in the relationship row.
            if(CMDBUtil.getInstance().isSwRel(null, null,ciTypeID)) {
                dynamicTableName = "SoftwareInstallation";
                isSwRel = true;
            }
            // RelView_<id> is used unless the relationship row carries its own VIEWNAME.
            viewName = "RelView_" + ciTypeID;
            if (forRelRow.get("VIEWNAME") != null) {
                viewName = (String) forRelRow.get("VIEWNAME");
            }
        }
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.addSelectColumn(Column.getColumn("Attributes", "*"));
        String[] col1 = {"ATTRIBUTEID"};
        String[] col2 = {"ATTRIBUTEID"};
        Join ciTypeJoin = new Join(tableName, "Attributes", col1, col2, 1);
        sq.addJoin(ciTypeJoin);
        Criteria crit = new Criteria(Column.getColumn(tableName, colName), ciTypeID, 0);
        crit = crit.and(new Criteria(Column.getColumn("Attributes", "ISDELETABLE"), true, 0));
        // With no attID, every deletable attribute of the CI type or relationship is matched.
        if (attID != null) {
            // For a relationship, this criteria replaces the one above entirely. It matches the id
            // in either RELATIONSHIPID or RELATIONSHIPID2, and the ISDELETABLE condition is not
            // kept.
            if (!forCIType) {
                Criteria crit1 = new Criteria(Column.getColumn("RelationshipAttributes", "RELATIONSHIPID2"), ciTypeID, 0);
                crit1 = crit1.or(Column.getColumn("RelationshipAttributes", "RELATIONSHIPID"), ciTypeID, 0);
                crit1 = crit1.and(new Criteria(Column.getColumn(tableName, "ATTRIBUTEID"), attID, 0));
                crit = crit1;
            } else {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "ATTRIBUTEID"), attID, 0));
            }
        }
        sq.setCriteria(crit);
        logger.log(Level.FINE, "hiiiiiiii quer=" + RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject daob = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "hiiiiiiii daob=" + daob);
        if (daob.containsTable(tableName)) {
            Iterator it = daob.getRows(tableName);
            while (it.hasNext()) {
            	Hashtable columnsDelete = new Hashtable();
                Row row = (Row) it.next();
                attID = (Long) row.get("ATTRIBUTEID");

                // The physical column is the alias looked up for the passed attID. Without one it
                // is ATTRIBUTE_<id>, e.g. attribute 42 gives ATTRIBUTE_42. Nothing is collected
                // when performMetadataChange is false.
                if (colAlias != null) {
                    if(performMetadataChange) {
                    	columnsDelete.put("TableName", dynamicTableName);
                    	columnsDelete.put("ColumnName", colAlias);
                    	columnsToBeDeleted.add(columnsDelete);
                    }                    
                } else {
                	if(performMetadataChange) {
                    	columnsDelete.put("TableName", dynamicTableName);
                    	columnsDelete.put("ColumnName", "ATTRIBUTE_" + attID);
                    	columnsToBeDeleted.add(columnsDelete);
                    }
                }
                logger.log(Level.FINE, "the column colAlias=" + colAlias);
            }
        }
        
        try {
            boolean transactionActive = false;
            // 6 means no transaction is associated with the current thread
            if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != 6){
                transactionActive = true;
            }
            // A transaction is started and committed here only when none is already bound to the
            // thread. Inside a caller's transaction, committing is left to the caller.
            if (!transactionActive) {
                ResourcesUtil.getInstance().getUserTransaction().begin();
            }
            if (daob.containsTable(tableName)) {
                Iterator it = daob.getRows(tableName);
                while (it.hasNext()) {
                	Hashtable columnsDelete = new Hashtable();
                    Row row = (Row) it.next();
                    attID = (Long) row.get("ATTRIBUTEID");
                    logger.log(Level.FINE, "the column colAlias=" + colAlias);
                    Criteria cr = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attID, 0);
                    attributeNames.add((String) daob.getValue("Attributes", "ATTRIBUTE", cr));
                    logger.log(Level.FINE, "the column =" + "ATTRIBUTE_" + attID + " id being deleted from " + viewName);

                    Long sourceFieldId = (Long) DBUtilities.getInstance().getResultObject("Attributes",
                            new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attID, 0) , "SOURCEFIELDID");
                    logger.log(Level.FINE, "hiiiiiiii attID=" + attID);
                    // without an alias, fall back to the column name of the attribute's source field
                    if (sourceFieldId != null  && colAlias == null) {
                    	colAlias = (String) DBUtilities.getInstance().getResultObject("SourceFields",
                                new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldId, 0) , "COLUMNNAME");
                    }
                    ResourcesUtil.getInstance().delete(cr);
                    
                    getInstance().deleteColumnInMCView(viewName, colAlias);
                    boolean isRequesterChildView = false;
                    if (!forCIType) {
                        logger.log(Level.FINE, "the column =" + "ATTRIBUTE_" + attID + " id being deleted from RelView_" + getRelationHierarchy(ciTypeID));
                        String childViewName = "RelView_" + getRelationHierarchy(ciTypeID);
                        if (DBUtilities.getInstance().getResultObject("Relationship", 
                                new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), getRelationHierarchy(ciTypeID), 0) , "VIEWNAME") != null) {
                        	childViewName = (String) DBUtilities.getInstance().getResultObject("Relationship",
                                new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), getRelationHierarchy(ciTypeID), 0) , "VIEWNAME");
                        }
                        getInstance().deleteColumnInMCView(childViewName, colAlias);
                    } else {
                        // For a CI type, the column is also removed from the view of every child
                        // type. A child whose view name contains RequesterView also triggers
                        // removal from AllUserView.
                        String viewNames;
                        Vector childVec = getChildCITypeIds(ciTypeID, null);
                        for (int i = 0; i < childVec.size(); i++) {
                        	viewNames = getCITypeViewName((Long) childVec.get(i));
                            if(viewNames.contains("RequesterView")) {
                                isRequesterChildView = true;
                            }
                            getInstance().deleteColumnInMCView(viewNames, colAlias);
                        }
                    }
                    if (viewName.equals("RequesterView") || isRequesterChildView) {
                    	getInstance().deleteColumnInMCView("AllUserView",colAlias);
                    }
                }
            }
            CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
            Vector swCITypeIDs = getChildCITypeIds(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software")), null);
            Vector wsIDsVec = getChildCITypeIds(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")), null);
            Vector serverIDsVec = getChildCITypeIds(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")), null);
            // For software relationships, the column is also removed from the Software view. It is
            // removed once more when the relationship is a Runs or Runs On between a workstation
            // or server type and a software type, in either direction.
            if (!forCIType) {
                if (isSwRel) {
                    Long swInsCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
                    viewName = getCITypeViewName(swInsCITypeId);
                    getInstance().deleteColumnInMCView(viewName, colAlias);
                    if(forRelRow != null) {
                        Long ciTypeId1 = (Long) forRelRow.get("CITYPEID1");
                        Long ciTypeId2 = (Long) forRelRow.get("CITYPEID2");
                        Long relTypeId = (Long) forRelRow.get("RELATIONSHIPTYPEID");
                        if (((wsIDsVec.contains(ciTypeId1) || serverIDsVec.contains(ciTypeId1)) && relTypeId.equals(CMDBUtil.getInstance().getInternalRelTypeId("Runs")) && swCITypeIDs.contains(ciTypeId2)) ||
                          ((wsIDsVec.contains(ciTypeId2) || serverIDsVec.contains(ciTypeId2)) && relTypeId.equals(CMDBUtil.getInstance().getInternalRelTypeId("Runs On")) && swCITypeIDs.contains(ciTypeId1)) ) {
                        	getInstance().deleteColumnInMCView(null, colAlias);
                        }
                    }
                }
            } else {
                if (swCITypeIDs.contains(ciTypeID)) {
                	getInstance().deleteColumnInMCView(null, colAlias);
                }
            }
            // The system log entry and report cleanup happen only when at least one attribute row
            // matched. For CI types, deleteReportEntries receives the attID of the last row
            // iterated.
            if (!daob.isEmpty()) {
                String systemLogMSGStr = "Deleted the relationship attribute(s) : " + attributeNames + " For relationship :" + citypeName;
                if (forCIType) {
                    systemLogMSGStr = "Deleted the attribute(s)" + attributeNames + " for citype :" + citypeName;
                    deleteReportEntries(ciTypeID, attID, daob);
                }
                ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "CITYPE", systemLogMSGStr, "", 2, 3);
            }

            if (!transactionActive) {
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        } catch (Exception ex) {
            AssetUtil.rollback();
            ex.printStackTrace();
            throw ex;
        }
        // Column drops run outside the transaction on purpose of ordering: they happen only once
        // the metadata deletion above has finished without an exception. If an outer transaction
        // was joined, they run before that outer transaction commits.
        for (int i = 0; i < columnsToBeDeleted.size(); i++) {
    		Hashtable columnsDelete = (Hashtable) columnsToBeDeleted.get(i);
            String deleteTableName = (String) columnsDelete.get("TableName");
            String columnName = (String)columnsDelete.get("ColumnName");
    		deleteColumn(deleteTableName, columnName);
    	}
        return columnsToBeDeleted;
    }
    public static void addColumn(String tableName,String columnName,String dataType,int maxSize) throws Exception {
    	try {
    		// The table name is resolved through MDHSettings before altering, unlike
    		// addColumnWithFK, which uses the name as given.
    		AlterTableQueryImpl alt = new AlterTableQueryImpl(MDHSettings.getInstance().getDynamicTableName(tableName), columnName, 1);
    		alt.setDataType(dataType);
    		alt.setMaxLength(maxSize);
    		DataAccessUtil.getInstance().alterTable(alt);
    	}
    	catch (Exception e) {
		logger.log(Level.FINE, "Error occured while creating column=" +e);
    		throw e;
		}
    }
    /**
     * details must hold columnName, masterTbl, colType, MaxSize as an Integer, slaveTbl,
     * refColName and fkName. A missing MaxSize throws on unboxing.
     */
    public static void addColumnWithFK(HashMap details) throws Exception {
    	try {
    		String columnName = (String)details.get("columnName");
        	String tableName = (String)details.get("masterTbl");
        	String dataType = (String)details.get("colType");
        	int maxSize = ((Integer)details.get("MaxSize")).intValue();
        	// The column is added in its own alter before the constraint, since the constraint
        	// references it. If the constraint step fails, the column stays.
        	AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 1);
    		alt.setDataType(dataType);
    		alt.setMaxLength(maxSize);
    		DataAccessUtil.getInstance().alterTable(alt);
    		
    		AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 6);
    		altForFK.setFKConstraint(2);
    		ArrayList localColList = new ArrayList();
    		localColList.add(columnName);
    		altForFK.setFKLocalColumns(localColList);
    		String slaveTbl = (String)details.get("slaveTbl");
    		altForFK.setFKMasterTableName(slaveTbl);
    		String refColName = (String)details.get("refColName");
    		ArrayList refList = new ArrayList();
    		refList.add(refColName);
    		altForFK.setFKReferenceColumns(refList);
    		String fkName = (String)details.get("fkName");
    		altForFK.setConstraintName(fkName);
    		DataAccessUtil.getInstance().alterTable(altForFK);
    	}
    	catch (Exception e) {
    		logger.log(Level.INFO, "Error occured while creating column=" +e);
    		throw e;
		}
    }
    /**
     * Any foreign key named <column>_FK is dropped before the column, e.g. ATTRIBUTE_42_FK before
     * ATTRIBUTE_42.
     */
    public static void deleteColumn(String tableName,String columnName) throws DataAccessException, Exception {
        try {    
        	String fkName = columnName + "_FK";
        	ForeignKeyDefinition fkd = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyDefinitionByName(fkName);
        	if(fkd != null) {
        		AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 7);
        		altForFK.setFKConstraint(2);
        		altForFK.setFKLocalColumns(fkd.getFkColumns());
        		altForFK.setFKMasterTableName(fkd.getMasterTableName());
        		altForFK.setFKReferenceColumns(fkd.getFkRefColumns());
        		altForFK.setConstraintName(fkName);
        		ResourcesUtil.getInstance().alterTable(altForFK);
        	}
        	AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 3);
    		ResourcesUtil.getInstance().alterTable(alt);
    	}
    	catch(DataAccessException e){
    		logger.log(Level.INFO,"the column is already deleted="+e);
    	}
        catch(Exception e) {
            logger.log(Level.INFO,"Error occured while deleting column="+e);
            throw e;
        }
    }
    
    /**
     * With check true, this builds a relationship attribute table keyed by PRIMARYKEYID with a
     * foreign key to CIRelAttributes. Otherwise it builds a CI table keyed by CIID with a foreign
     * key to the parent table, or to CI. For ciName Printer, the constraints are named Printer_PK
     * and Printer_FK.
     */
    public static void createTableForCI(String ciName, String parentTableName, boolean check) throws Exception {
        try {
            logger.log(Level.FINE, "begining  of the createTableForCI method=" + System.currentTimeMillis());
            logger.log(Level.FINE, "Ciname===" + ciName);
            TableDefinition td = new TableDefinition();
            td.setTableName(ciName);
            td.setDisplayName(ciName);
            ColumnDefinition cd = new ColumnDefinition();
            if (!check) {
                cd.setColumnName("CIID");
                cd.setDataType("BIGINT");
                cd.setDisplayName("CIID");
                cd.setMaxLength(19);
                td.addColumnDefinition(cd);
            }
            PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
            pkd.setName(ciName + "_PK");
            pkd.setTableName(ciName);
            if (check) {
                cd = new ColumnDefinition();
                cd.setColumnName("PRIMARYKEYID");
                cd.setDataType("BIGINT");
                ColumnDefinition cd1 = new ColumnDefinition();
                cd1.setColumnName("PRIMARYKEYID");
                cd1.setDataType("BIGINT");
                cd1.setDisplayName("PRIMARYKEYID");
                cd1.setMaxLength(19);
                td.addColumnDefinition(cd1);

                pkd.addColumnName("PRIMARYKEYID");
                ForeignKeyDefinition fkd = getFK(cd1, cd, "CIRelAttributes", ciName, ciName + "_FK");
                td.addForeignKey(fkd);
            } else {
                pkd.addColumnName("CIID");
                ForeignKeyDefinition fkd = new ForeignKeyDefinition();
                // The literal string "null", in any case, is treated the same as no parent.
                if (parentTableName != null && !"null".equalsIgnoreCase(parentTableName)) {
                    fkd = getFK(cd, cd, parentTableName, ciName, ciName + "_FK");
                } else {
                    fkd = getFK(cd, cd, "CI", ciName, ciName + "_FK");
                }
                td.addForeignKey(fkd);
            }
            td.setPrimaryKey(pkd);

            logger.log(Level.FINE, "before createTable Method=" + System.currentTimeMillis());
            DataAccessUtil.getInstance().createTable("CMDB", td);
            logger.log(Level.FINE, "After createTable of the method=" + System.currentTimeMillis());
            // The table is registered in DynamicTables under CMDB only after it has been created.
            // If registration fails, the created table remains.
            Row row = new Row("DynamicTables");
            row.set("TABLENAME", ciName);
            row.set("MODULE", "CMDB");
            DataObject daob = ResourcesUtil.getInstance().constructDataObject();
            daob.addRow(row);
            ResourcesUtil.getInstance().add(daob);
            logger.log(Level.FINE, "End of the createTableForCI method=" + System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error occured while creating CI table=" + e);
            throw e;
        }
    }


}
