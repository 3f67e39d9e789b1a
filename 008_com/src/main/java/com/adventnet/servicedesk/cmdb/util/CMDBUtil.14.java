package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {

    private static Logger logger;

    
    /**
     * Builds the detail query for one CI, or for every CI when cIID is null. All joins are LEFT
     * joins, so a CI missing any related row is still returned. With a null ciTypeAttributesDo,
     * only CI and CIType columns are selected.
     */
    public SelectQuery getCIDetailsSelectQuery(Long cIID, DataObject ciTypeAttributesDo) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));
        logger.log(Level.FINE, "Attributes do for CI selectQueyr: {0}", new Object[]{ciTypeAttributesDo});

        // The CI key is aliased CI_CIID because many tables joined below also carry a CIID column.
        // The alias keeps the CI table's own value distinguishable in the result.
        Column cc = new Column("CI", "CIID");
        cc.setColumnAlias("CI_CIID");
        sq.addSelectColumn(cc);
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));
        sq.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        sq.addSelectColumn(Column.getColumn("CI", "CREATEDDATE"));
        sq.addSelectColumn(Column.getColumn("CI", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("CI", "LABEL"));
        sq.addSelectColumn(Column.getColumn("CI", "LASTMODIFIED"));
        sq.addSelectColumn(Column.getColumn("CI", "LIFECYCLEGROUPIDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("CI", "SITEID"));
        sq.addSelectColumn(Column.getColumn("CI", "VERSION"));

        Join ciTypeJoin = new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
        sq.addJoin(ciTypeJoin);
        sq.addSelectColumn(Column.getColumn("CIType", "*"));


        String[] resBase_join = new String[]{"CIID"};

        if (ciTypeAttributesDo != null) {
            // The Resources and Barcodes joins are added only when this CI already has a Resources
            // row.
            DataObject dObj = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), cIID, QueryConstants.EQUAL));
            if (dObj.containsTable("Resources")) {
                sq.addSelectColumn(Column.getColumn("Resources", "*"));
                Join resJoin = new Join("CI", "Resources", resBase_join, resBase_join, Join.LEFT_JOIN);
                sq.addJoin(resJoin);

                String[] barcodeId = new String[]{"BARCODEID"};
                // Barcodes is joined from Resources, so this must come after the Resources join.
                Join barcodeJoin = new Join("Resources", "Barcodes", barcodeId, barcodeId, Join.LEFT_JOIN);
                sq.addJoin(barcodeJoin);
                sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
            }
            // PortalUsers must be joined first, because PortalTechnicians and SDUser hang off it.
            // Only SDUser columns are selected from this chain.
            Join portalUserJoin = new Join("CI", "PortalUsers", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN);
            Join portalTechnicianJoin = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN);
            Join userJoin = new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
            sq.addJoin(portalUserJoin);
            sq.addJoin(portalTechnicianJoin);
            sq.addJoin(userJoin);
            sq.addSelectColumn(Column.getColumn("SDUser", "*"));

            Join softwareInfojoin = new Join("CI", "SoftwareInfo", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN);
            sq.addJoin(softwareInfojoin);
            sq.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));

            // The two sides use different names for the same user key: USERID in SDUser, USER_ID
            // in AaaUserContactInfo.
            String[] baseTableColumn = {"USERID"};
            String[] refTableColumns = {"USER_ID"};

            // AaaUserContactInfo must stay in the query, because the AAAContactInfo join further
            // down is made from it.
            Join join2 = new Join("SDUser", "AaaUserContactInfo", baseTableColumn, refTableColumns, Join.LEFT_JOIN);
            sq.addJoin(join2);
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
            

            // Each CIType row with a TABLENAME column adds that type's own table, keyed on CIID.
            Iterator ciTypeitr = ciTypeAttributesDo.getRows("CIType");
            while (ciTypeitr.hasNext()) {
                Row row1 = (Row) ciTypeitr.next();
                if (row1.getColumnType("TABLENAME") != null) {
                    String tableName = (String) row1.get("TABLENAME");
                    String[] ciid = {"CIID"};
                    Join join_1 = new Join("CI", tableName, ciid, ciid, Join.LEFT_JOIN);
                    sq.addJoin(join_1);
                    sq.addSelectColumn(Column.getColumn(tableName, "*"));

                    Long ciTypeId = (Long) row1.get("TYPEID");
                    Criteria commonFieldsCri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, QueryConstants.EQUAL);
                    Iterator attributeItr = ciTypeAttributesDo.getRows("CITypeAttribute", commonFieldsCri);
                    while (attributeItr.hasNext()) {
                        Row attributeRow = (Row) attributeItr.next();
                        Long attributeId = (Long) attributeRow.get("ATTRIBUTEID");
                        // Only attributes that have both a column name and a source field become
                        // lookup joins.
                        commonFieldsCri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
                        commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"),null,QueryConstants.NOT_EQUAL));
                        commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,QueryConstants.NOT_EQUAL));
                        Iterator commonFieldsitr = ciTypeAttributesDo.getRows("Attributes", commonFieldsCri);
                        while (commonFieldsitr.hasNext()) {
                            Row attributesRow = (Row) commonFieldsitr.next();
                            String columnName = (String) attributesRow.get("COLUMNNAME");
                            Long srcFieldId = (Long) attributesRow.get("SOURCEFIELDID");
                         
                            Criteria tableNameCri = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), srcFieldId, QueryConstants.EQUAL);
                            // The source field's table name decides which key column the attribute
                            // column points to. Every matched source field therefore needs a table
                            // name here. Tables not in the list below get no join.
                            String srcTableName = (String) ciTypeAttributesDo.getValue("SourceFields", "TABLENAME", tableNameCri);
                            String[] baseColumn = {columnName};
                            String[] refColumn = null;
                            String refTableAlias = null;
                            if (srcTableName.equalsIgnoreCase("SDOrganization")) {
                            	refColumn = new String[]{"ORG_ID"};
								// The alias is the lookup table plus the attribute column, so the
								// same table can be joined once per column. For example, AaaUser
								// attributes on columns OWNER and MANAGER give aliases
								// AaaUser_OWNER and AaaUser_MANAGER. The selected columns then
								// come from the alias, not the table name.
								refTableAlias = srcTableName +"_" + columnName;
                            } else if (srcTableName.equalsIgnoreCase("DepartmentDefinition")) {
								refColumn = new String[]{"DEPTID"};
								refTableAlias = srcTableName +"_" + columnName;
							} else if (srcTableName.equalsIgnoreCase("RegionDefinition")) {
								refColumn = new String[]{"REGIONID"};
								refTableAlias = srcTableName +"_" + columnName;
							} else if (srcTableName.equalsIgnoreCase("AaaUser")) {
								refColumn = new String[]{"USER_ID"};
								refTableAlias = srcTableName +"_" + columnName;
							} else if (srcTableName.equalsIgnoreCase("ImpactDefinition")) {
								refColumn = new String[]{"IMPACTID"};
								refTableAlias = srcTableName +"_" + columnName;
							}
                          if(refColumn != null){
		                        // A join that cannot be added is logged at FINE and skipped. That
		                        // attribute simply has no lookup columns.
		                        try{
		                            Join join = new Join(tableName, srcTableName, baseColumn, refColumn, tableName, refTableAlias, Join.LEFT_JOIN);
		                            sq.addJoin(join);
		                            sq.addSelectColumn(Column.getColumn(refTableAlias, "*"));
		                        }catch(Exception e){
		                            logger.log(Level.FINE, "Error ignored to handle the schedule csv import opertion....");
		                        }
                          }
                        }
                    }
                }
            }
            
            // Source fields tied to a component type add component tables, joined from Resources.
            if(ciTypeAttributesDo.containsTable("SourceFields")){
                Criteria c = new Criteria(Column.getColumn("SourceFields","TABLENAME"),null,QueryConstants.NOT_EQUAL);
                c = c.and(new Criteria(Column.getColumn("SourceFields","COMPONENTTYPEID"),null,QueryConstants.NOT_EQUAL));
                Iterator itr = ciTypeAttributesDo.getRows("SourceFields",c);
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    // The table list is re-read on every row because it grows as joins are added.
                    // This keeps a table already in the query, from any earlier step or row, from
                    // being joined twice.
                    ArrayList tableList=  (ArrayList)sq.getTableList();
                    if(r.get("TABLENAME")!=null && !tableList.contains(Table.getTable((String)r.get("TABLENAME")))){
                        logger.log(Level.FINE, "Table Name : {0}",(String)r.get("TABLENAME"));                   
                        String tableName = (String)r.get("TABLENAME");
                        Long componentTypeId = (Long)r.get("COMPONENTTYPEID");
                        if(componentTypeId!=null){
                            if(tableName.equalsIgnoreCase("ComponentDefinition")){
                                Join join = new Join ("Resources",tableName,new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},Join.LEFT_JOIN);    
                                sq.addJoin(join);
                                sq.addSelectColumn(Column.getColumn(tableName,"*"));
                            }
                            else{
                                String[] base = {"RESOURCEID"};
                                String[] ref = null;
                                String componentType = AssetUtil.getInstance().getComponentTypeByName(componentTypeId);
                                // Server and Workstation component types, and NetworkInfo, point
                                // at the resource through WORKSTATIONID. All other component
                                // tables use RESOURCEID. The type name is compared with the names
                                // returned by getEditedProductType.
                                if((componentType!=null && (componentType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")) || componentType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation")))) || tableName.equalsIgnoreCase("NetworkInfo")){
                                    ref = new String[]{"WORKSTATIONID"};
                                }else{
                                    ref = new String[]{"RESOURCEID"};
                                }
                                Join join = new Join ("Resources",tableName,base,ref,Join.LEFT_JOIN);    
                                sq.addJoin(join);
                                sq.addSelectColumn(Column.getColumn(tableName,"*"));    
                            }
                        }
                    }
                }
                
                // User-mapped source fields with no component type. Of these, only AAAContactInfo
                // is joined, through the AaaUserContactInfo join added above.
                c = new Criteria(Column.getColumn("SourceFields","TABLENAME"),null,QueryConstants.NOT_EQUAL);
                c = c.and(new Criteria(Column.getColumn("SourceFields","COMPONENTTYPEID"),null,QueryConstants.EQUAL));
                Criteria c2 = new Criteria(Column.getColumn("SourceFields","OTHERMAPTOS"),"User",QueryConstants.EQUAL);
                c= c.and(c2);
                itr = ciTypeAttributesDo.getRows("SourceFields",c);
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    ArrayList tableList=  (ArrayList)sq.getTableList();
                    if(r.get("TABLENAME")!=null && !tableList.contains(Table.getTable((String)r.get("TABLENAME")))){
                        logger.log(Level.FINE, "Table Name : {0}",(String)r.get("TABLENAME"));
                        String tableName = (String)r.get("TABLENAME");
                        if(tableName.equalsIgnoreCase("AAAContactInfo"))
                            {
                                Join join = new Join ("AaaUserContactInfo",tableName,new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);    
                                sq.addJoin(join);
                                sq.addSelectColumn(Column.getColumn(tableName,"*"));    
                        }             
                    }
                }
                
                // Software-installation source fields with no component type. These are joined
                // from the SoftwareInfo join added above.
                c = new Criteria(Column.getColumn("SourceFields","TABLENAME"),null,QueryConstants.NOT_EQUAL);
                c = c.and(new Criteria(Column.getColumn("SourceFields","COMPONENTTYPEID"),null,QueryConstants.EQUAL));
                c= c.and(new Criteria(Column.getColumn("SourceFields","OTHERMAPTOS"),"Software Installations",QueryConstants.EQUAL));
                itr = ciTypeAttributesDo.getRows("SourceFields",c);
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    ArrayList tableList=  (ArrayList)sq.getTableList();
                    if(r.get("TABLENAME")!=null && !tableList.contains(Table.getTable((String)r.get("TABLENAME")))){
                        logger.log(Level.FINE, "*********Table Name : {0}",(String)r.get("TABLENAME"));
                        String tableName = (String)r.get("TABLENAME");    
                        if(tableName.equalsIgnoreCase("SWInstallationKeyInfo"))
                            {
                                String[] joinColumn = {"SOFTWAREINFOID"};
                                Join join = new Join ("SoftwareInfo","SWInstallationKeyInfo",joinColumn,joinColumn,Join.LEFT_JOIN);    
                                sq.addJoin(join);
                                sq.addSelectColumn(Column.getColumn(tableName,"*"));    
                        }  
                        else if(tableName.equalsIgnoreCase("SoftwareManufacturer"))
                            {
                                // SoftwareManufacturer is reached only through SoftwareList, so
                                // SoftwareList is joined first. Its own columns are not selected.
                                String[] joinColumn = {"SOFTWAREID"};
                                Join join = new Join ("SoftwareInfo","SoftwareList",joinColumn,joinColumn,Join.LEFT_JOIN);    
                                sq.addJoin(join);
                                joinColumn = new String[]{"SWMANUFACTURERID"};
                                Join join1 = new Join ("SoftwareList","SoftwareManufacturer",joinColumn,joinColumn,Join.LEFT_JOIN);    
                                sq.addJoin(join1);
                                sq.addSelectColumn(Column.getColumn("SoftwareManufacturer","*"));    
                        }             
                    }
                } 
            }
        }
        // With a null cIID no criteria is set, and the query returns every CI.
        if (cIID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), cIID, QueryConstants.EQUAL));
        }

        logger.log(Level.FINE, "***ciInfo Querry: {0}", RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }
    
    
    /**
     * Discovery variant: selects only CI, CIType and the per-type tables. Resources is joined
     * whenever attributes are given, without checking for a Resources row and without selecting
     * its columns. Type tables are added as in getCIDetailsSelectQuery, but no attribute lookups
     * or source-field tables are joined.
     */
    public SelectQuery getCIDetailsSelectQueryForDiscovery(Long cIID, DataObject ciTypeAttributesDo) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));
        logger.log(Level.FINE, "Attributes do for CI selectQueyr: {0}", new Object[]{ciTypeAttributesDo});

        Column cc = new Column("CI", "CIID");
        cc.setColumnAlias("CI_CIID");
        sq.addSelectColumn(cc);
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));
        sq.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        sq.addSelectColumn(Column.getColumn("CI", "CREATEDDATE"));
        sq.addSelectColumn(Column.getColumn("CI", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("CI", "LABEL"));
        sq.addSelectColumn(Column.getColumn("CI", "LASTMODIFIED"));
        sq.addSelectColumn(Column.getColumn("CI", "LIFECYCLEGROUPIDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("CI", "SITEID"));
        sq.addSelectColumn(Column.getColumn("CI", "VERSION"));

        Join ciTypeJoin = new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
        sq.addJoin(ciTypeJoin);
        sq.addSelectColumn(Column.getColumn("CIType", "*"));


        String[] resBase_join = new String[]{"CIID"};

        if (ciTypeAttributesDo != null) {
           
            Join resJoin = new Join("CI", "Resources", resBase_join, resBase_join, Join.LEFT_JOIN);
            sq.addJoin(resJoin);
         
            Iterator ciTypeitr = ciTypeAttributesDo.getRows("CIType");
            while (ciTypeitr.hasNext()) {
                Row row1 = (Row) ciTypeitr.next();
                if (row1.getColumnType("TABLENAME") != null) {
                    String tableName = (String) row1.get("TABLENAME");
                    String[] ciid = {"CIID"};
                    Join join_1 = new Join("CI", tableName, ciid, ciid, Join.LEFT_JOIN);
                    sq.addJoin(join_1);
                    sq.addSelectColumn(Column.getColumn(tableName, "*"));

                }
            }        
        }
        if (cIID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), cIID, QueryConstants.EQUAL));
        }

        logger.log(Level.FINE, "***ciInfo Querry: {0}", RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Delegates to the three-argument handleAddCI, passing false as the last argument.
     */
    public DataObject handleAddCI(AddCIForm form, DataObject basicdataDO) throws Exception {
        return handleAddCI(form, basicdataDO, false);
    }

}
