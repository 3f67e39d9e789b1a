package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {
    private static Logger logger;
    
    /**
     * Builds the list-view query for one CI type, or for all CIs when citypeId is null.
     * excludeTablesList must be non-null, and it holds Table objects whose joins are left out. At
     * most 25 rows, starting at row 0, are fetched.
     */
    public SelectQuery getCIDetailsSQLForView(Long citypeId, List excludeTablesList) throws Exception
    {
        SelectQuery sq = null;  
        String otherMapTo = null;
        String ciTypeName = null;
        if(citypeId != null){
            // A non-null citypeId must match a CIType row, because the row is read without a null
            // check.
            DataObject ciTypeDO=getAllCITypes();
            Criteria ciTypeRowCr = new Criteria(Column.getColumn("CIType", "TYPEID"), citypeId,QueryConstants.EQUAL);
            Row ciTypeRow = ciTypeDO.getRow("CIType", ciTypeRowCr);
            String ciTypetableName = (String)ciTypeRow.get("TABLENAME");
            otherMapTo = ciTypeRow.get("OTHERMAPTO")==null?null:(String)ciTypeRow.get("OTHERMAPTO");
            Long mapTo = ciTypeRow.get("MAPTO")==null?null:(Long)ciTypeRow.get("MAPTO");
            ciTypeName = (String)ciTypeRow.get("TYPENAME");
            
            sq = new SelectQueryImpl(Table.getTable(ciTypetableName)); 
            
            String[] resBaseJoin={"CIID"};
            Join join_CIBaseEl = new Join(ciTypetableName, "CI", resBaseJoin, resBaseJoin, Join.INNER_JOIN);
            sq.addJoin(join_CIBaseEl);
            // A type with a MAPTO value is backed by an asset, so its CIs must have a Resources
            // row. The Barcodes left join keeps CIs that have no barcode.
            if(mapTo!=null){
                Join join_Resource = new Join("CI", "Resources", resBaseJoin, resBaseJoin, Join.INNER_JOIN);
                sq.addJoin(join_Resource);
                String[] barcodeJoin=new String[]{"BARCODEID"};
                Join join_Barcode = new Join("Resources", "Barcodes", barcodeJoin, barcodeJoin,Join.LEFT_JOIN);
                sq.addJoin(join_Barcode);
                sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
            }
            
            // This criterion names SoftwareInfo, which this method joins only when OTHERMAPTO is
            // "Software Installation". setCriteria replaces any criteria already on the query.
            if(ciTypetableName.equalsIgnoreCase("SoftwareInstallation")){
                sq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL));                                
            }
            
        }else{
            sq = new SelectQueryImpl(Table.getTable("CI")); 
            String[] resBaseJoin={"CIID"};            
            Join join_Resource = new Join("CI", "Resources", resBaseJoin, resBaseJoin, Join.INNER_JOIN);
            sq.addJoin(join_Resource);
            String[] barcodeJoin=new String[]{"BARCODEID"};
            Join join_Barcode = new Join("Resources", "Barcodes", barcodeJoin, barcodeJoin,Join.LEFT_JOIN);
            sq.addJoin(join_Barcode);
            sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
        } 
        Column cc=new Column("CI","CIID");
        cc.setColumnAlias("CI_CIID");
        cc.setTableAlias("CI");
        cc.setColumnName("CIID");
        sq.addSelectColumn(cc);
        // The same CI.CIID is selected a second time so that the view can refer to it by the alias
        // VIEWRELATIONSHIPS.
        cc=new Column("CI","CIID");
        cc.setColumnAlias("VIEWRELATIONSHIPS");
        sq.addSelectColumn(cc);
        //here the default pagination set as 25
        sq.setRange(new Range(0, 25));
        Column cc1=new Column("CI","CINAME");
        cc1.setColumnAlias("CINAME");
        sq.addSelectColumn(cc1);
        sq.addSelectColumn(Column.getColumn("CI","CREATEDDATE"));
        sq.addSelectColumn(Column.getColumn("CI","LABEL"));
        sq.addSelectColumn(Column.getColumn("CI","LASTMODIFIED"));
        sq.addSelectColumn(Column.getColumn("CI","LIFECYCLEGROUPIDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("CI","VERSION"));
           
        if(!excludeTablesList.contains(Table.getTable("SiteDefinition"))){
            String[] ciSiteColumns=new String[]{"SITEID"};
            Join joinCisitedomain = new Join("CI", "SiteDefinition", ciSiteColumns, ciSiteColumns,Join.LEFT_JOIN);
            sq.addJoin(joinCisitedomain);
            String[] joinColumnRegion=new String[]{"REGIONID"};
            Join sdRegionjoin = new Join("SiteDefinition", "RegionDefinition", joinColumnRegion, joinColumnRegion, Join.LEFT_JOIN);
            sq.addJoin(sdRegionjoin);
            String[] siteRefName=new String[]{"ORG_ID"};
            // The organization row whose ORG_ID equals the site's SITEID supplies the site name.
            // Every site join is a left join, so CIs with no site still appear.
            Join SDOrgjoin = new Join("SiteDefinition", "SDOrganization", ciSiteColumns, siteRefName, Join.LEFT_JOIN);
            sq.addJoin(SDOrgjoin);
            sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME","Site Name"));
            sq.addSelectColumn(Column.getColumn("RegionDefinition","REGIONNAME"));

        }
        // An inner join, so only CIs that have a SoftwareInfo row are listed for these types.
        if(otherMapTo!= null && otherMapTo.equals("Software Installation")){
            Join softwareInfojoin = new Join("CI", "SoftwareInfo",new String[]{"CIID"}, new String[]{"CIID"}, Join.INNER_JOIN);
            sq.addJoin(softwareInfojoin);
            sq.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWARE"));
            sq.addSelectColumn(Column.getColumn("SoftwareInfo","LOCATION"));
            sq.addSelectColumn(Column.getColumn("SoftwareInfo","FILESIZE"));
            sq.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));
            sq.addSelectColumn(Column.getColumn("SoftwareInfo","FILECREATEDTIME"));
            
            String[] swId ={"SOFTWAREID"};
            Join swListJoin =new Join("SoftwareInfo","SoftwareList",swId,swId,Join.LEFT_JOIN);
            sq.addJoin(swListJoin);
            sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
            sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));           
        }
        if(citypeId != null){
            String[] ciTypeColumns=new String[]{"CITYPEID"};
            String[] typeIdCol=new String[]{"TYPEID"};
            Join ciTypeJoin = new Join("CI", "CIType", ciTypeColumns, typeIdCol, Join.INNER_JOIN);
            sq.addJoin(ciTypeJoin);
            
            Column cc2 = new Column("CIType","TYPENAME");
            cc2.setColumnAlias("TYPENAME");
            sq.addSelectColumn(cc2);
            
            //Get the AttributeDetails - Common Fields,UserDefined,SourceField
            DataObject ciTypeAttributesDo =ResourcesUtil.getInstance().constructDataObject();
            // Attribute rows of every type id returned here are merged into one DataObject. The
            // loop below then walks each of those types' tables.
            Vector parentTypeIdVec=getParentCITypeIds(citypeId,null);
            for(int index=0;index<parentTypeIdVec.size();index++){
                Long citypeid=(Long)parentTypeIdVec.get(index);
                
                DataObject attributesDo=getCITypeAttrDOFromCache(citypeid);
                ciTypeAttributesDo.merge(attributesDo);
            }

            if (ciTypeAttributesDo != null)
            {
                //for Users Tab
                if(getEditedCIType("User").equals(ciTypeName) || (otherMapTo!= null && otherMapTo.equals("User"))){
                    sq.addJoin(new Join("CI", "PortalUsers", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));   
                    sq.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));   
                    String[] baseTableColumn = {"USERID"};
                    String[] refTableColumns = {"USER_ID"};
                    Join join2 = new Join("SDUser", "AaaUserContactInfo", baseTableColumn, refTableColumns, Join.LEFT_JOIN);
                    sq.addJoin(join2);  
                    // The below column addition is for checking the VIP user field in users tab list view
                    if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                    sq.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER","ISVIPUSER"));
                    }
                }

            Iterator ciTypeitr = ciTypeAttributesDo.getRows("CIType");
            logger.log(Level.FINE,"the DO=====" + ciTypeAttributesDo);
            while(ciTypeitr.hasNext()){
                Row row1 = (Row)ciTypeitr.next();
                String tableName = (String) row1.get("TABLENAME");
                String[] ciid = {"CIID"};
                // The type's own table is already the query's base table, so a join is added only
                // for tables not yet in the query. Each such table is left-joined to CI on CIID.
                if (!sq.getTableList().contains(Table.getTable(tableName))){
                    Join join_1 = new Join("CI", tableName, ciid, ciid, Join.LEFT_JOIN);
                    sq.addJoin(join_1);
                }
                
                Long ciTypeId = (Long)row1.get("TYPEID");
                Criteria commonFieldsCri = new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"), ciTypeId, QueryConstants.EQUAL);
                Iterator attributeItr = ciTypeAttributesDo.getRows("CITypeAttribute",commonFieldsCri);
                while(attributeItr.hasNext()){
                    Row attributeRow = (Row)attributeItr.next();

                    Long attributeId = (Long)attributeRow.get("ATTRIBUTEID");
                     
                    // Attributes with both a column and a source field are lookup fields. Their
                    // value comes from the joined source table rather than from the type table.
                    commonFieldsCri = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
                    commonFieldsCri=commonFieldsCri.and(new Criteria(Column.getColumn("Attributes","COLUMNNAME"), null, QueryConstants.NOT_EQUAL));
                    commonFieldsCri=commonFieldsCri.and(new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"), null, QueryConstants.NOT_EQUAL));
                    Iterator commonFieldsitr = ciTypeAttributesDo.getRows("Attributes",commonFieldsCri);    
                    while(commonFieldsitr.hasNext()){  
                        Row attributesRow = (Row)commonFieldsitr.next();
                        String columnName = (String)attributesRow.get("COLUMNNAME");

                        Long srcFieldId = (Long)attributesRow.get("SOURCEFIELDID");
 
                        Criteria srcFieldCri = new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"), srcFieldId, QueryConstants.EQUAL);
                        String srcTableName = (String)ciTypeAttributesDo.getValue("SourceFields","TABLENAME",srcFieldCri);
                        String srccolName = (String)ciTypeAttributesDo.getValue("SourceFields","COLUMNNAME",srcFieldCri);
                        String[] baseColumn = {columnName};
                        String[] refColumn = null;
                        String refTableAlias = null;
                        // The lookup table is aliased as source table plus attribute column, e.g.
                        // column X pointing at SDOrganization gives alias SDOrganization_X, so the
                        // same table can be joined once per attribute.
                        if(srcTableName.equalsIgnoreCase("SDOrganization"))
                        {
                            refColumn = new String[]{"ORG_ID"};
                            refTableAlias = srcTableName+"_"+columnName;
                        }
                        else if(srcTableName.equalsIgnoreCase("DepartmentDefinition"))
                        {
                            refColumn = new String[]{"DEPTID"};
                            refTableAlias = srcTableName+"_"+columnName;
                        }
                        else if(srcTableName.equalsIgnoreCase("RegionDefinition"))
                        {
                            refColumn = new String[]{"REGIONID"};
                            refTableAlias = srcTableName+"_"+columnName;
                        }
                        else if(srcTableName.equalsIgnoreCase("AaaUser"))
                        {
                            refColumn = new String[]{"USER_ID"};
                            refTableAlias = srcTableName+"_"+columnName;
                        }
						else if(srcTableName.equalsIgnoreCase("ImpactDefinition"))
						{
							refColumn = new String[]{"IMPACTID"};
							refTableAlias = srcTableName+"_"+columnName;
						}
                        // Source tables other than the five above get neither a join nor a select
                        // column.
                        if(refColumn != null)
                        {
                            // The select column below is added even when this alias is excluded
                            // and not joined here.
                            if (!excludeTablesList.contains(Table.getTable(srcTableName,refTableAlias))){
                                Join join = new Join(tableName, srcTableName, baseColumn, refColumn, tableName,refTableAlias,Join.LEFT_JOIN);
                                sq.addJoin(join);
                            }
                            // The looked-up value is selected under the attribute's own column
                            // name.
                            sq.addSelectColumn(new Column(refTableAlias,srccolName,columnName));
                        }
                    }
                    
                    // Attributes with no source field that are not attachments are plain columns
                    // of the type table.
                    Criteria userDefinedFieldsCri = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
                    userDefinedFieldsCri=userDefinedFieldsCri.and(new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"), null, QueryConstants.EQUAL));
                    userDefinedFieldsCri=userDefinedFieldsCri.and(new Criteria(Column.getColumn("Attributes","ISATTACHMENT"),false, QueryConstants.EQUAL));
                    Iterator userDefinedFieldsitr = ciTypeAttributesDo.getRows("Attributes",userDefinedFieldsCri);    
                    while(userDefinedFieldsitr.hasNext()){  
                        Row attributesRow = (Row)userDefinedFieldsitr.next();
                        String columnName = (String)attributesRow.get("COLUMNNAME");
                        sq.addSelectColumn(Column.getColumn(tableName, columnName));
                    }
               }
          }
          
          // SourceFields rows with a component type map to asset component tables reached through
          // Resources.
          if(ciTypeAttributesDo.containsTable("SourceFields")){
              Criteria c = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), null, QueryConstants.NOT_EQUAL) ;
              c = c.and(new Criteria(Column.getColumn("SourceFields", "COMPONENTTYPEID"), null, QueryConstants.NOT_EQUAL));          
              Iterator itr = ciTypeAttributesDo.getRows("SourceFields",c);
              while(itr.hasNext()){
                  Row r1 = (Row) itr.next();
                  // Each row checks the tables already in the query, so a table shared by several
                  // fields is joined once.
                  ArrayList tableList=(ArrayList)sq.getTableList();
                  String tableName = (String) r1.get("TABLENAME");                  
                  String columnName = (String)r1.get("COLUMNNAME");
                  logger.log(Level.FINE,"Table Name : {0}",tableName ); 
                  // These tables are never joined. IPADDRESS is read from Resources, which is
                  // joined above only when the type has a MAPTO, and every other column of them
                  // returns the CI name under the field's column name.
                  if(tableName.equals("NetworkInfo") || tableName.equals("HardDiskInfo") || tableName.equals("ProcessorInfo")){
                      if(columnName.equals("IPADDRESS")){
                         sq.addSelectColumn(Column.getColumn("Resources","IPADDRESSES",columnName));
                      }
                      else {
                         sq.addSelectColumn(Column.getColumn("CI","CINAME",columnName));
                      }
                  }
                  else if (!tableList.contains(Table.getTable(tableName))){
                      Long componentTypeId = (Long) r1.get("COMPONENTTYPEID");

                        // ComponentDefinition is keyed by COMPONENTID, not by resource.
                        if (tableName.equalsIgnoreCase("ComponentDefinition"))
                        {
                            Join join = new Join("Resources", tableName, new String[]
                            {
                                "COMPONENTID"
                            }, new String[]
                           {
                                "COMPONENTID"
                           }, Join.LEFT_JOIN);
                            sq.addJoin(join);
                            sq.addSelectColumn(Column.getColumn(tableName, columnName));
                        }
                        else
                        {
                            String[] base =
                            {
                                "RESOURCEID"
                            };
                            String[] ref = null;

                            String componentType = AssetUtil.getInstance().getComponentTypeByName(componentTypeId);
                            // Server and Workstation component tables, and NetworkInfo, key on
                            // WORKSTATIONID; other component tables key on RESOURCEID. Both join
                            // from Resources.RESOURCEID.
                            if (componentType.equalsIgnoreCase(AssetUtil.getInstance().
                                                               getEditedProductType("Server")) ||
                                componentType.equalsIgnoreCase(AssetUtil.getInstance().
                                                               getEditedProductType("Workstation")) ||
                                tableName.equalsIgnoreCase("NetworkInfo"))
                            {
                                ref = new String[]
                                      {
                                      "WORKSTATIONID"};
                            }
                            else
                            {
                                ref = new String[]
                                      {
                                      "RESOURCEID"};
                            }
                            Join join = new Join("Resources", tableName, base, ref, Join.LEFT_JOIN);

                            sq.addJoin(join);
                            sq.addSelectColumn(Column.getColumn(tableName, columnName));
                        }
                    }
                  else{
                      sq.addSelectColumn(Column.getColumn(tableName, columnName));
                  }                  
              }
              //For others mapTo -User
              c = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), null, QueryConstants.NOT_EQUAL) ;
              c = c.and(new Criteria(Column.getColumn("SourceFields", "COMPONENTTYPEID"), null, QueryConstants.EQUAL));
              Criteria c2=new Criteria(Column.getColumn("SourceFields", "OTHERMAPTOS"), "User", QueryConstants.EQUAL);              
              c = c.and(c2);
              itr = ciTypeAttributesDo.getRows("SourceFields",c);
              while(itr.hasNext()){
                  Row r1 = (Row) itr.next();
                  ArrayList tableList=(ArrayList)sq.getTableList();
                  String tableName = (String) r1.get("TABLENAME");                  
                  String columnName = (String)r1.get("COLUMNNAME"); 
                  logger.log(Level.FINE,"Table Name : {0}",tableName ); 
                  if(tableList.contains(Table.getTable(tableName))){
                      sq.addSelectColumn(Column.getColumn(tableName, columnName));
                  }
                  else if(tableName.equalsIgnoreCase("AAAContactInfo")){
                      // AaaUserContactInfo is joined only in the User branch above, so this join
                      // needs that branch to have run first; User source fields on any other table
                      // not yet in the query are skipped.
                      Join join = new Join("AaaUserContactInfo", tableName, new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
                      sq.addJoin(join); 
                      sq.addSelectColumn(Column.getColumn(tableName, columnName));
                  }
              }
              //For others mapTo -Software Installation
              c = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), null, QueryConstants.NOT_EQUAL) ;
              c = c.and(new Criteria(Column.getColumn("SourceFields", "COMPONENTTYPEID"), null, QueryConstants.EQUAL));
              // Only SWInstallationKeyInfo is joined here, off SoftwareInfo. Unlike the User loop,
              // a field whose table is already in the query gets no column from this loop.
              c = c.and(new Criteria(Column.getColumn("SourceFields", "OTHERMAPTOS"), "Software Installations", QueryConstants.EQUAL));              
              itr = ciTypeAttributesDo.getRows("SourceFields",c);
              while(itr.hasNext()){
                  Row r1 = (Row) itr.next();
                  ArrayList tableList=(ArrayList)sq.getTableList();
                  if (r1.get("TABLENAME") != null && !tableList.contains(Table.getTable((String)r1.get("TABLENAME")))) {
                      logger.log(Level.FINE,"Table Name : {0}",(String) r1.get("TABLENAME"));
                      String tableName = (String) r1.get("TABLENAME");
                      String columnName = (String) r1.get("COLUMNNAME");
                      if(tableName.equalsIgnoreCase("SWInstallationKeyInfo")){
                          String[] joinColumn={"SOFTWAREINFOID"};
                          Join join_1 = new Join("SoftwareInfo", tableName, joinColumn, joinColumn, Join.LEFT_JOIN);
                          sq.addJoin(join_1);  
                          sq.addSelectColumn(Column.getColumn(tableName, columnName));
                      }
                      
                  }
              }

          }
            
          logger.log(Level.FINE,"ciInfo Querry For View: {0}",RelationalAPI.getInstance().getSelectSQL(sq));        
            }
        }
        return sq;
    }

    
}
