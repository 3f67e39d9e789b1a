package com.calvodex.servicedesk.api.cmdb.ci;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class CIExecutor {

    private String emptyValue ="(empty)";

    private SelectQuery getCIDetailsSelectQuery(Long ciTypeId, Long ciId, String componentTypeName, Map<String, String> updateColumnList) throws Exception {
        // The CI's own type id is used, whatever type id the caller passed.
        Long ciTypeIdFromCiId = CMDBUtil.getInstance().getCITypeId(ciId);
        if (ciTypeIdFromCiId != ciTypeId) {
            ciTypeId = ciTypeIdFromCiId;
        }
        // Attribute sets of the type and its parent types are merged into one DataObject, so
        // inherited attributes are included. This relies on the vector holding at least one id.
        Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
        DataObject ciTypeAttributesDo = null, tmpdObj = null;
        Long citypeid = null;
        int size = parentTypeIdVec.size();
        for (int i = 0; i < size; i++) {
            citypeid = (Long) parentTypeIdVec.get(i);
            if (ciTypeAttributesDo != null) {
                ciTypeAttributesDo.merge(CMDBUtil.getInstance().getCITypeAttributesDo(citypeid, null));
            } else {
                ciTypeAttributesDo = CMDBUtil.getInstance().getCITypeAttributesDo(citypeid, null);
            }
        }
        if (ciTypeAttributesDo.containsTable("SourceFields")) {
            String attrName = null;
            Row row = null;
            Iterator it = ciTypeAttributesDo.getRows("Attributes", new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1));
            while (it.hasNext()) {
                row = (Row) it.next();
                attrName = (String) row.get("ATTRIBUTE");

                if(updateColumnList.containsKey(attrName)){
                    if(ciTypeAttributesDo.containsTable("SourceFields")){
                        row = ciTypeAttributesDo.getRow("SourceFields",new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),(Long)row.get("SOURCEFIELDID"),0));
                        String tableName = (String)row.get("TABLENAME");
                        // Values for these tables are left exactly as supplied and are not turned
                        // into keys.
                        if(!("AaaContactInfo".equalsIgnoreCase(tableName) ||"SystemInfo".equalsIgnoreCase(tableName) ||
                                "MemoryInfo".equalsIgnoreCase(tableName) || "OSInfo".equalsIgnoreCase(tableName) ||
                                "HardDiskInfo".equalsIgnoreCase(tableName) || "SWInstallationKeyInfo".equalsIgnoreCase(tableName) || "SoftwareInfo".equalsIgnoreCase(tableName))){
                            String compareColumn=(String)row.get("COLUMNNAME");
                            PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
                            // Only the first primary-key column is used, so lookup tables are
                            // expected to have a single-column key.
                            String pkColumnName= (String) pkd.getColumnList().get(0);
                            tmpdObj =DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,compareColumn),(String)updateColumnList.get(attrName),0,false));
                            if(tmpdObj.containsTable(tableName)){
                                row = tmpdObj.getFirstRow(tableName);
                                // This rewrites the caller's map in place, swapping the display
                                // value for the key of the matching row. If several rows match,
                                // the first one is used.
                                updateColumnList.put(attrName,row.get(pkColumnName).toString());
                            }else if(!emptyValue.equalsIgnoreCase((String)updateColumnList.get(attrName))){
                                throw new SDPAPIException("Value ['"+(String)updateColumnList.get(attrName)+"'] is not found for the field '"+attrName+"'",3020);
                            }else{
                                updateColumnList.put(attrName,null);
                            }
                        }
                    }
                }
            }
        }

        if (ciTypeAttributesDo.containsTable("Attributes")) {
            tmpdObj = null;
            String attrName = null;
            String colName = null;
            Integer colType = null;
            Row row=null;
            Iterator it = ciTypeAttributesDo.getRows("Attributes", (Criteria) null);
            while(it.hasNext()) {
                row = (Row) it.next();
                attrName =(String) row.get("ATTRIBUTE");
                colName = (String)row.get("COLUMNNAME");
                colType = (Integer)row.get("DATATYPEID");
                // Attributes the caller did not supply are filled from the CI's stored row. This
                // way the map ends up holding the full record, not just the changed fields.
                if(!(updateColumnList.containsKey(attrName))){
                    Long tmpCiTypeId = (Long)ciTypeAttributesDo.getRow("CITypeAttribute",new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"),(Long)row.get("ATTRIBUTEID"),0)).get("CITYPEID");
                    // The table is the one of the type that declares the attribute, which may be a
                    // parent type, and it is read by this CI's id.
                    String ciTypeTableName = (String)ciTypeAttributesDo.getRow("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"),tmpCiTypeId,0)).get("TABLENAME");
                    tmpdObj = DataAccessUtil.getInstance().get(ciTypeTableName,(new Criteria(Column.getColumn(ciTypeTableName, "CIID"),ciId,0)));
                    if(tmpdObj.containsTable(ciTypeTableName)){
                        Row tmpRow = tmpdObj.getFirstRow(ciTypeTableName);
                        // Attachment names are never copied. Null stored values are left out of
                        // the map rather than written as null.
                        if(!("ATTACHMENTNAME".equals(colName))&& (colName != null)){
                            if(tmpRow.get(colName) != null){
                                // Values of this data type hold epoch milliseconds and are
                                // returned as yyyy-MM-dd in the JVM's default time zone. For
                                // example, 86400000 gives 1970-01-02 under UTC.
                                if(colType!= null && colType == 3){
                                    String dateValue = (tmpRow.get(colName)).toString();
                                    updateColumnList.put(attrName,new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(dateValue).longValue())));
                                }else{
                                    updateColumnList.put(attrName,(tmpRow.get(colName)).toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        SelectQuery sql = CMDBUtil.getInstance().getCIDetailsSelectQuery(ciId, ciTypeAttributesDo);
        // The base query may already reference Resources, so the join is added only when absent to
        // avoid joining the table twice.
        if (!sql.getTableList().contains(Table.getTable("Resources"))) {
            sql.addJoin(new Join("CI", "Resources", new String[]{"CIID"}, new String[]{"CIID"}, 1));
        }
        String[] resId = new String[]{"RESOURCEID"};
        /*CIDetails's Query Join statements*/
        Join resLoc = new Join("Resources", "ResourceLocation", resId, resId, 1);
        sql.addJoin(resLoc);
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        // Workstation and Server compare against their edited product-type names. If no component
        // type is given, only ResourceLocation is added.
        if (!AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName) && (!AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName))) {
            if(componentTypeName==null){
                System.out.println("Calling");
            }
            if(componentTypeName != null){
                sql.addSelectColumn(Column.getColumn("Resources", "*"));
                Join resLease = new Join("Resources", "ResourceLease", resId, resId, 1);
                sql.addJoin(resLease);
                sql.addSelectColumn(Column.getColumn("ResourceLease", "*"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
                sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
                Join resCost = new Join("Resources", "ResourceCost", resId, resId, 1);
                sql.addJoin(resCost);
                sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));
                Join resOwner = new Join("Resources", "ResourceOwner", resId, resId, 1);
                sql.addJoin(resOwner);
                Join resAssociation = new Join("ResourceOwner", "ResourceAssociation", resId, resId, 1);
                sql.addJoin(resAssociation);
            }
        } else {
            sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
            sql.addSelectColumn(Column.getColumn("Resources", "*"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
            Join resLease = new Join("Resources", "ResourceLease", resId, resId, 1);
            sql.addJoin(resLease);
            sql.addSelectColumn(Column.getColumn("ResourceLease", "*"));
            Join resCost = new Join("Resources", "ResourceCost", resId, resId, 1);
            sql.addJoin(resCost);
            sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));
            Join resOwner = new Join("Resources", "ResourceOwner", resId, resId, 1);
            sql.addJoin(resOwner);
            Join resAssociation = new Join("ResourceOwner", "ResourceAssociation", resId, resId, 1);
            sql.addJoin(resAssociation);
        }
        return sql;
    }

    /**
     * Returns the ASSTTORESOURCEID of the first association row for the owner, or null when the
     * owner has no association.
     */
    private Long getAssociatedAssetId(Long resourceOwnerId)throws Exception{
        Long associatedAssetId = null;
        DataObject dObj = DataAccessUtil.getInstance().get("ResourceAssociation",new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"),resourceOwnerId,0));
        if(dObj.containsTable("ResourceAssociation")){
            Row row = dObj.getFirstRow("ResourceAssociation");
            associatedAssetId = (Long)row.get("ASSTTORESOURCEID");
        }
        return associatedAssetId;
    }


}
