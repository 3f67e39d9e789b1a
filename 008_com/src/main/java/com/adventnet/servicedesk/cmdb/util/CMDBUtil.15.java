package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for building configuration item data objects.
 */
public class CMDBUtil {

    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());

    /**
     *  handleAddCI method wil be invoked while CI is going to be added. This method wil be handling CI's
     * as well  as attributes of CI using
     * AddCIForm.
     *
     * @param form AddCIForm
     * @param basicdataDO DataObject
     * @param invokedDuringScan true when the CI is added during a scan
     *
     * @return DataObject
     *
     * @throws Exception
     */
    public DataObject handleAddCI(final AddCIForm form, DataObject basicdataDO, boolean invokedDuringScan) throws Exception {
        DataObject parentCITypesDO;

        //add the ci details
        logger.log(Level.FINE, "Inside the handleAddCI : {0}", new Object[]{form});
        final Map dataHash = form.getAllCIDataHash();
        logger.log(Level.FINE, " all dataHash : {0}", new Object[]{dataHash});
        final String ciTypeId = form.getCiTypeId();
        this.canAllowOrgAdminFields();
        boolean allowInstanceField = this.canAllowPortalAdminFields();
        // True when the type maps to Department; used to hide the impact column from users without
        // portal admin rights.
        final boolean isCommonCITable = "Department".equals(getInstance().getCITypeOtherMapTo(Long.valueOf(ciTypeId)));

		Long stateID = null;
        
        // Without an incoming object a new one is built. If the resources helper fails, the
        // generic helper is used instead.
        if (basicdataDO == null) {
            try {
                basicdataDO = ResourcesUtil.getInstance().constructDataObject();
            } catch (Exception exp) {
                exp.printStackTrace();
                basicdataDO = DataAccessUtil.getInstance().constructDataObject();
            }
        }
        final Row ciRow = new Row("CI");


		// The resource state is kept so that IP addresses of a disposed resource are not recorded
		// further down.
		if(basicdataDO.containsTable("Resources"))
		  {
		  	stateID =(Long)basicdataDO.getFirstRow("Resources").getLong("RESOURCESTATEID");
		    }
		// A blank CI name falls back to the resource name.
		if((form.getCiName()==null || form.getCiName().trim().equals("")) && basicdataDO.containsTable("Resources"))
		  {
		  	form.setCiName(basicdataDO.getFirstRow("Resources").get("RESOURCENAME").toString());
		    }
        if (form.getCiName() != null) {
            // The name is trimmed and runs of spaces are collapsed, so "  My   Box " becomes "My
            // Box".
            ciRow.set("CINAME", form.getCiName().trim().replaceAll(" +", " "));
			logger.log(Level.FINE,"ciname before {0} and after {1}",new Object[]{form.getCiName(),form.getCiName().replaceAll(" +", " ")});
        }
        ciRow.set("CITYPEID", new Long(ciTypeId));
        ciRow.set("DESCRIPTION", form.getCiDescription());

        //to get the site Id
        if (basicdataDO.containsTable("ResourceLocation")) {
            final Row siteRow = basicdataDO.getFirstRow("ResourceLocation");
            ciRow.set("SITEID", siteRow.get("SITEID"));
        } else if (basicdataDO.containsTable("UserDepartment")) {
            final Row siteRow = basicdataDO.getFirstRow("UserDepartment");
            final Long deptId = (Long) siteRow.get("DEPTID");
            final Long siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
            ciRow.set("SITEID", siteId);
        } else if (basicdataDO.containsTable("DepartmentDefinition")) {
            final Row siteRow = basicdataDO.getFirstRow("DepartmentDefinition");
            final Long siteId = (Long) siteRow.get("SITEID");
            ciRow.set("SITEID", siteId);
        } else if (form.getCiSite() != null && !form.getCiSite().equals("0") && !form.getCiSite().equals("-1") && !form.getCiSite().equals("null") && !form.getCiSite().trim().equals("") && !form.getCiSite().trim().equals("undefined")) {
            ciRow.set("SITEID", new Long(form.getCiSite()));
        }
        // The CIID copied into the linked rows below is read from ciRow after this add, so keep
        // the add ahead of those reads.
        basicdataDO.addRow(ciRow);
        //to add resource/portal/department details
        //to update ciid in Resources
        if (basicdataDO.containsTable("Resources")) {
            final Row resourceRow = basicdataDO.getFirstRow("Resources");
            resourceRow.set("CIID", ciRow.get("CIID"));
            basicdataDO.updateRow(resourceRow);
        }
        // Portal user, queue and service links are set only outside a scan.
        if (!invokedDuringScan) {
            //to update portalusers for the ciid to its set
            if (basicdataDO.containsTable("PortalUsers")) {
                final Row portalUserRow = basicdataDO.getFirstRow("PortalUsers");
                portalUserRow.set("CIID", ciRow.get("CIID"));
                basicdataDO.updateRow(portalUserRow);
            }

            // Only the first of these tables present gets the CIID.
            if (basicdataDO.containsTable("QueueDefinition")) {
                //to update the ciid in queue definition
                final Row resourceRow = basicdataDO.getFirstRow("QueueDefinition");
                resourceRow.set("CIID", ciRow.get("CIID"));
                basicdataDO.updateRow(resourceRow);
            } else if (basicdataDO.containsTable("ServiceDefinition")) {
                // to update the ciid in service definition
                final Row resourceRow = basicdataDO.getFirstRow("ServiceDefinition");
                resourceRow.set("CIID", ciRow.get("CIID"));
                basicdataDO.updateRow(resourceRow);
            } else if (basicdataDO.containsTable("DepartmentDefinition")) {
            }
        }
        Vector parentTypeVec;
        // During a scan, each parent type gets a row holding only CIID. No attribute values from
        // the form are copied.
        if (invokedDuringScan == true) {
            //invoked during scan operation
        	
        	parentCITypesDO = this.getParentCITypesDO(new Long(ciTypeId),null);
            Iterator ciTypesRows = parentCITypesDO.getRows("CIType");
            while (ciTypesRows.hasNext()){
                final Row ciTypeRow = (Row) ciTypesRows.next();
                final String tableName = (String) ciTypeRow.get("TABLENAME");
                final Row newTableRow = new Row(tableName);
                newTableRow.set("CIID", ciRow.get("CIID"));
                basicdataDO.addRow(newTableRow);
            }
            // In the scan path, the presence of the isSWIns key alone triggers the relationship,
            // whatever its value. The non-scan path requires the value "true".
            if ((dataHash != null) && dataHash.containsKey("isSWIns")) {
                logger.log(Level.INFO, "add software installation invoked");
                final Object wsId = dataHash.get("SWWorkstationId");
                final Object wsCIID = dataHash.get("SWWorkstationCIID");
                final Long wsCiTypeId = (Long) dataHash.get("SWWorkstationCITypeId");
                basicdataDO = addSWRelationshipDetails(basicdataDO, wsId, wsCIID, wsCiTypeId);
            }
        } else {
            parentTypeVec = this.getParentCITypeIds(new Long(ciTypeId),null);
            this.getCITypeOtherMapTo(Long.valueOf(ciTypeId));
            for(int indexmain=0;indexmain<parentTypeVec.size();indexmain++){
                // Attributes without a source field, or with a source field and a column name;
                // attachment attributes are excluded.
                Criteria criteria = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, QueryConstants.EQUAL);
                Criteria commonFieldsCri = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, QueryConstants.NOT_EQUAL);
                commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, QueryConstants.NOT_EQUAL));
                criteria = criteria.or(commonFieldsCri);
                criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"), false, QueryConstants.EQUAL));
            DataObject attrDo = this.getCITypeAttributesDo((Long)parentTypeVec.get(indexmain),criteria);
            // With no matching attributes, a row holding only CIID is still added to the type's
            // table, using the cached type definition.
            if(attrDo.isEmpty()){
                DataObject doForFK = getCITypeAttrDOFromCache((Long)parentTypeVec.get(indexmain));
                Row citypeRow = doForFK.getFirstRow("CIType");
                String tableName = (String)citypeRow.get("TABLENAME");
                Row attrRow = new Row(tableName);
                attrRow.set("CIID", ciRow.get("CIID"));
                basicdataDO.addRow(attrRow);
            }
            if (!attrDo.isEmpty() && attrDo.containsTable("Attributes")) {
                String tableName;
                Row citypeRow = attrDo.getFirstRow("CIType");
                tableName = (String)citypeRow.get("TABLENAME");
                // When portal admin fields are not allowed, a DepartmentCI type is skipped with
                // continue. This also skips the source-field and software-installation steps below
                // for that type, because they sit in the same loop iteration.
                if("DepartmentCI".equals(tableName) && allowInstanceField == false){
                	continue;
                }
                Row attrRow = new Row(tableName);
                attrRow.set("CIID", ciRow.get("CIID"));
                if (dataHash != null) {
                    final Iterator itr = attrDo.getRows("Attributes");
                    while (itr.hasNext()) {
                        final Row attRow = (Row) itr.next();
                        final String columnName = (String) attRow.get("COLUMNNAME");
						// On department-mapped types, the impact column is left unset when portal
						// admin fields are not allowed.
						if(isCommonCITable && "BaseElement".equals(tableName) && columnName.equalsIgnoreCase("IMPACTID") && allowInstanceField == false){
							continue;
						}
                        final Long sourceFieldId = (Long) attRow.get("SOURCEFIELDID");
                        String value = null;
                        // The value is looked up first by "CI_<table>_<column>", for example
                        // "CI_BaseElement_IMPACTID", and otherwise by the attribute name.
                        String keyString = "CI_" + tableName + "_" + columnName;
                        if(dataHash.containsKey(keyString)){
                            value = (String) dataHash.get(keyString);
                        }
                        else{
                            value = (String) dataHash.get((String) attRow.get("ATTRIBUTE"));
                        }
						
                        // Only pick-list attributes with no source field pass through value
                        // validation.
                        if(attRow.get("SOURCEFIELDID") == null && attRow.get("TYPEOFFIELD").toString().equalsIgnoreCase("pick-list")){
                            value= validatePickListValue((Long) attRow.get("ATTRIBUTEID"), value, (String) attRow.get("ATTRIBUTE"));
                        }
                        Integer dataTypeId = null;

                        if (sourceFieldId != null) {
                            final Criteria crr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldId, QueryConstants.EQUAL);
                            final Row sourceFieldRow = attrDo.getRow("SourceFields", crr);
                            final String sourceFieldTableName = (String) sourceFieldRow.get("TABLENAME");
                            final String sourceFieldColumnName = (String) sourceFieldRow.get("COLUMNNAME");

                            // These source columns are forced to the Long data type, so the form
                            // value must be a numeric id. new Long throws NumberFormatException on
                            // anything else. The same list appears twice more below, so keep all
                            // three in step.
                            if ((sourceFieldTableName.equals("SystemInfo") && sourceFieldColumnName.equals("MODEL")) ||
                                    (sourceFieldTableName.equals("ComponentDefinition") && sourceFieldColumnName.equals("COMPONENTNAME")) ||
                                    (sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME")) ||
                                    (sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME")) ||
                                    (sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME")) ||
                                    (sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME")) ||
                                    (sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME"))) {
                                dataTypeId = this.getDataTypeId("Long");
                            }
                        }
                        logger.log(Level.INFO, "Table : {0},Column {1},value {2}", new Object[]{tableName, columnName, value});
                        if (dataTypeId == null) {
                            dataTypeId = (Integer) attRow.get("DATATYPEID");
                        }
                        final String dataType = this.getDataType(dataTypeId);


                        // Null, the literal "null" and blank values are skipped, leaving the
                        // column unset.
                        if ((dataType != null) && (value != null) && !value.equals("null") && !value.trim().equals("")) {
                            // The impact column is always stored as a Long, whatever its
                            // configured data type.
                            if(tableName.equalsIgnoreCase("BaseElement") && columnName.equalsIgnoreCase("IMPACTID") ){
                                attrRow.set(columnName,new Long(value));
                                continue;
                            }
                            if (dataType.equals("DateTime")) {
                                // The date is normalized before being parsed with the yyyy-MM-dd
                                // pattern into a long.
                                value = this.validateDateFormat(value);
                                attrRow.set(columnName, new Long(DateTime.dateInLong(value, "yyyy-MM-dd")));
                            } else if (dataType.equals("Long")) {
                                attrRow.set(columnName, new Long(value));
                            }else if (dataType.equals("Boolean")) {
                                // Booleans are stored as the strings "true" or "false"; anything
                                // other than a case-insensitive "TRUE" becomes "false".
                                if((value != null) && ("TRUE".equalsIgnoreCase(value))){
                                    attrRow.set(columnName, "true");
                                }else{
                                    attrRow.set(columnName, "false");
                                }
                                
                            } else {
                                attrRow.set(columnName, value);
                            }
                        }
                    }
                }

                basicdataDO.addRow(attrRow);
            }
                // Source-field values are written only when addSrcFieldData is "true", and this is
                // done once per parent type.
                if ((dataHash != null) && dataHash.containsKey("addSrcFieldData") && dataHash.get("addSrcFieldData").toString().trim().equals("true")) {
                    //to get the tableNames for the types
                    final Vector tableNames = this.getSrcFieldTableNames(parentTypeVec);
                    // Source fields of these tables are excluded, as are fields whose OTHERMAPTOS
                    // is "All"; a null OTHERMAPTOS is kept.
                    Criteria cr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, QueryConstants.NOT_EQUAL);
                    cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "ComponentDefinition", QueryConstants.NOT_EQUAL));
                    cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "SDOrganization", QueryConstants.NOT_EQUAL));
                    cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "RegionDefinition", QueryConstants.NOT_EQUAL));
                    Criteria cri = new Criteria(Column.getColumn("SourceFields", "OTHERMAPTOS"), "All", QueryConstants.NOT_EQUAL);
                    cri = cri.or(Column.getColumn("SourceFields", "OTHERMAPTOS"), null, QueryConstants.EQUAL);
                    cr = cr.and(cri);
                    final DataObject attrSrcDo = this.getCITypeAttributesDo((Long)parentTypeVec.get(indexmain), cr);
                    logger.log(Level.FINE, "attrSrcDo  : {0}", new Object[]{attrSrcDo});
                    logger.log(Level.FINE, "tableNames  : {0}", new Object[]{tableNames});
                    if (!tableNames.isEmpty() && !attrSrcDo.isEmpty() && attrSrcDo.containsTable("SourceFields")) {
                        for (int index = 0; index < tableNames.size(); index++) {
                            final String tableName = (String) tableNames.get(index);
                            Row srcFieldRow = new Row(tableName);
                            //to update the resources id in the src fields table rows
                            String refColumn = "RESOURCEID";
                            // NetworkInfo rows refer to the resource through WORKSTATIONID rather
                            // than RESOURCEID.
                            if (tableName.equalsIgnoreCase("NetworkInfo")) {
                                refColumn = "WORKSTATIONID";
                            }
                            //to check if there is row exist for the resource id.
                            if (basicdataDO.containsTable("Resources")) {
                                logger.log(Level.FINE, "tableName  : {0}", new Object[]{tableName});
                                srcFieldRow.set(refColumn, basicdataDO.getFirstValue("Resources", "RESOURCEID"));
                            }
                            // An existing row with the same reference id is reused, so repeated
                            // parent types or columns fill one row per table instead of adding
                            // duplicates.
                            srcFieldRow = basicdataDO.findRow(srcFieldRow);

                            if (srcFieldRow == null) {
                                srcFieldRow = new Row(tableName);
                                srcFieldRow.set(refColumn, basicdataDO.getFirstValue("Resources", "RESOURCEID"));
                                basicdataDO.addRow(srcFieldRow);
                            }

                            final Criteria crr = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), tableName, QueryConstants.EQUAL);
                            final Iterator itr = attrSrcDo.getRows("SourceFields", crr);
                            while (itr.hasNext()) {
                                final Row attRow = (Row) itr.next();
                                final String sourceFieldTableName = (String) attRow.get("TABLENAME");
                                final String sourceFieldColumnName = (String) attRow.get("COLUMNNAME");
                                Integer dataTypeId = null;
                                if ((sourceFieldTableName.equals("SystemInfo") && sourceFieldColumnName.equals("MODEL")) ||
                                        (sourceFieldTableName.equals("ComponentDefinition") && sourceFieldColumnName.equals("COMPONENTNAME")) ||
                                        (sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME")) ||
                                        (sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME")) ||
                                        (sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME")) ||
                                        (sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME")) ||
                                        (sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME"))) {
                                    dataTypeId = this.getDataTypeId("Long");
                                }
                                final Row findRow = attrSrcDo.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), (Long) attRow.get("SOURCEFIELDID"), QueryConstants.EQUAL));
                                logger.log(Level.FINE, "attribute row  : {0}", new Object[]{findRow});
                                final String columnName = (String) attRow.get("COLUMNNAME");
                                final String keyString = "CI_" + tableName + "_" + columnName;
                                String value = null;
                                if(dataHash.containsKey(keyString)){
                                    value = (String) dataHash.get(keyString);
                                }
                                else{
                                    value = (String) dataHash.get((String) findRow.get("ATTRIBUTE"));
                                }
                                logger.log(Level.FINE, "Table : {0},Column {1},value {2}", new Object[]{tableName, columnName, value});

                                if (dataTypeId == null) {
                                    dataTypeId = (Integer) findRow.get("DATATYPEID");
                                }
                                final String dataType = this.getDataType(dataTypeId);
                                // Unlike the attribute loop, only the literal "null" is skipped
                                // here, so an empty string reaches the type conversion.
                                if ((dataType != null) && (value != null) && !value.equals("null")) {


                                    if (dataType.equals("DateTime")) {
                                        value = this.validateDateFormat(value);
                                        srcFieldRow.set(columnName, new Long(DateTime.dateInLong(value, "yyyy-MM-dd")));
                                    } else if (dataType.equals("Long")) {
                                        srcFieldRow.set(columnName, new Long(value));
                                    } else {
                                            srcFieldRow.set(columnName, value);
                                    }
                                    if( "NetworkInfo".equals(tableName) && "IPADDRESS".equals(columnName) ){
										
                                        // A disposed resource keeps no network rows: every
                                        // NetworkInfo row in the object is deleted. Otherwise the
                                        // address is appended to the resource's comma-separated
                                        // IPADDRESSES.
                                        if(stateID != null && stateID == (long)ResourceStateInfoUtil.getInstance().getDisposedStateID()){
                                            basicdataDO.deleteRows("NetworkInfo",(Criteria)null);
                                        }else{
                                            AssetUtil.getInstance().assignValuesInCommaSeparated(basicdataDO, basicdataDO.getRow("Resources"), "IPADDRESSES", new String[]{value});
                                        }
                                    }
                                }
                                logger.log(Level.FINE,"Update SRC table query string: {0}", new Object[]{srcFieldRow.toString()});
                                // The row is updated after every column, so it reflects each value
                                // as it is set.
                                basicdataDO.updateRow(srcFieldRow);
                            }
                        }
                    }
                }

                String isSWIns = null;

                if ((dataHash != null) && dataHash.containsKey("isSWIns")) {
                    isSWIns = (String) dataHash.get("isSWIns");
                }
                logger.log(Level.INFO,": isSWIns {0}", new Object[]{isSWIns});
                // The software installation rows are written only when isSWIns is exactly "true".
                if ((isSWIns != null) && isSWIns.equals("true")) {
                    final String parentCITypeName = getCITypeName(new Long(ciTypeId));
                    String swName = null;
                    final String swId = (String) dataHash.get("CI_SoftwareInfo_SOFTWAREID");
                    if (dataHash.containsKey("SWWorkstationId") && (swId != null)) {
                        Row osInfo=null;
                        Row swInfo=null,swInsKey=null;
                        // Rows already in the object are reused, so a second parent type fills the
                        // same software rows.
                        if(basicdataDO.containsTable("SoftwareInfo")){
                            swInfo= basicdataDO.getFirstRow("SoftwareInfo");
                        }else{
                            swInfo = new Row("SoftwareInfo");
                        }
                        if(basicdataDO.containsTable("SWInstallationKeyInfo")){
                            swInsKey= basicdataDO.getFirstRow("SWInstallationKeyInfo");
                        }else{
                            swInsKey = new Row("SWInstallationKeyInfo");
                        }
                        final Object wsId = dataHash.get("SWWorkstationId");
                        // The CI takes the site of the workstation it is installed on. This
                        // replaces any site chosen earlier and updates the CI row already added.
                        Long siteId = AssetUtil.getInstance().getResourceSite(new Long(wsId+""));
                        ciRow.set("SITEID", siteId);
                        basicdataDO.updateRow(ciRow);
                        // An OsInfo row is built only for the Operating System type, and only when
                        // the database has none for the workstation. Otherwise osInfo stays null
                        // and no OS version is written.
                        if(this.getInstance().getEditedCIType("Operating System").equals(parentCITypeName)){
                            if(basicdataDO.containsTable("OsInfo")){
                              osInfo = basicdataDO.getFirstRow("OsInfo");
                            }else{
                              Criteria cri = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId,QueryConstants.EQUAL);
                               DataObject osDO = DBUtilities.getInstance().getRows("OsInfo",cri);
                              if(osDO.isEmpty()){
                                 osInfo = new Row("OsInfo");
                                 osInfo.set("WORKSTATIONID", wsId);
                                 osInfo.set("OSNAME",CommonAssetUtil.getInstance().getSoftwareName(new Long(swId)));
                                
                              }
                            }                            
                            
                         }
                        // The key row takes whatever SOFTWAREINFOID the software row holds at this
                        // point.
                        swInsKey.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                        swInfo.set("SOFTWAREID",new Long(swId));
                        swInfo.set("WORKSTATIONID",wsId);                      
                        swInfo.set("CIID",ciRow.get("CIID"));
						
						Long systemId = ServiceDeskUtil.getInstance().getSystemUser();
                        swInfo.set("ADDEDBY",systemId);
                        Criteria cr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, QueryConstants.NOT_EQUAL);
                        cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"),new String[]{"SoftwareInfo","SWInstallationKeyInfo"}, QueryConstants.IN));
                        final DataObject attrSrcDo = this.getCITypeAttributesDo((Long)parentTypeVec.get(indexmain), cr);
                         if (!attrSrcDo.isEmpty() && attrSrcDo.containsTable("SourceFields")) {
                            
                                final Iterator itr = attrSrcDo.getRows("SourceFields");
                                while (itr.hasNext()) {
                                    final Row attRow = (Row) itr.next();
                                    final String sourceFieldTableName = (String) attRow.get("TABLENAME");
                                    final String sourceFieldColumnName = (String) attRow.get("COLUMNNAME");
                                    Integer dataTypeId = null;
                                    if ((sourceFieldTableName.equals("SystemInfo") && sourceFieldColumnName.equals("MODEL")) ||
                                            (sourceFieldTableName.equals("ComponentDefinition") && sourceFieldColumnName.equals("COMPONENTNAME")) ||
                                            (sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME")) ||
                                            (sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME")) ||
                                            (sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME")) ||
                                            (sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME")) ||
                                            (sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME"))) {
                                        dataTypeId = this.getDataTypeId("Long");
                                    }
                                    final Row findRow = attrSrcDo.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), (Long) attRow.get("SOURCEFIELDID"), QueryConstants.EQUAL));
                                    logger.log(Level.FINE, "attribute row  : {0}", new Object[]{findRow});
                                    final String columnName = (String) attRow.get("COLUMNNAME");
                                    // The SoftwareInfo key wins over the SWInstallationKeyInfo key
                                    // when both are present.
                                    final String keyString = "CI_SoftwareInfo_" + columnName;
                                    String value = null;
                                    if(dataHash.containsKey(keyString)){
                                        value = (String) dataHash.get(keyString);
                                    }
                                    else if(dataHash.containsKey("CI_SWInstallationKeyInfo_"+columnName)){
                                        value = (String) dataHash.get("CI_SWInstallationKeyInfo_"+columnName);
                                    }
                                    logger.log(Level.FINE, "Table : {0},Column {1},value {2}", new Object[]{"SoftwareInfo", columnName, value});
                                    if (dataTypeId == null) {
                                        dataTypeId = (Integer) findRow.get("DATATYPEID");
                                    }
                                    final String dataType = this.getDataType(dataTypeId);
                                    logger.log(Level.INFO, " dataType : {0}", new Object[]{dataType});
                                    // SOFTWAREID and WORKSTATIONID are already set from the hash
                                    // and the workstation id, so form attributes never overwrite
                                    // them.
                                    if ((dataType != null) && (value != null) && !value.equals("null") && !columnName.equals("SOFTWAREID") && !columnName.equals("WORKSTATIONID")) {
                                        logger.log(Level.INFO,": datatype{0}", new Object[]{dataType});
                                        // Values found under the SWInstallationKeyInfo key go to
                                        // the key row as raw strings, with no date or Long
                                        // conversion.
                                        if(dataHash.containsKey("CI_SWInstallationKeyInfo_"+columnName)){
                                            swInsKey.set(columnName, value);
                                        }else if (dataType.equals("DateTime")) {
                                            final String date = this.validateDateFormat(value);
                                            swInfo.set(columnName, new Long(DateTime.dateInLong(date, "yyyy-MM-dd")));
                                        } else if (dataType.equals("Long")) {
                                            swInfo.set(columnName, new Long(value));
                                        } else{
                                                swInfo.set(columnName, value);
                                        }
                                        if(osInfo != null && dataHash.containsKey("CI_SoftwareInfo_FILEVERSION")){
                                            osInfo.set("VERSION", dataHash.get("CI_SoftwareInfo_FILEVERSION"));
                                        }
                                    }else if(!columnName.equals("SOFTWAREID") && !columnName.equals("WORKSTATIONID") && dataHash.containsKey("CI_SWInstallationKeyInfo_"+columnName) && value != null){
                                        swInsKey.set(columnName, value);
                                    }
                                }
                           }
                              // If the hash holds SoftwareInfoAdded with any value, the software,
                              // key and OS rows are neither added nor updated.
                              String swInfoAdded=(String) dataHash.get("SoftwareInfoAdded");
                         if(swInfoAdded==null){
                            // Whether the rows are updated or added depends only on
                            // SWInstallationKeyInfo already being in the object.
                            if(basicdataDO.containsTable("SWInstallationKeyInfo")){              
                            basicdataDO.updateRow(swInfo);
                            basicdataDO.updateRow(swInsKey);
                            if(osInfo != null){
                                basicdataDO.updateRow(osInfo);
                            }
                            }else{                   
                            basicdataDO.addRow(swInfo);
                            basicdataDO.addRow(swInsKey);
                            if(osInfo != null){
                                basicdataDO.addRow(osInfo);
                            }
                            }

                         }
                         // The workstation relationship is added only on the last parent type, so
                         // it is added once even though this block runs for every parent type.
                         if(indexmain==parentTypeVec.size()-1){
                         final Object wsCIID = dataHash.get("SWWorkstationCIID");
                         final Long wsCiTypeId = (Long) dataHash.get("SWWorkstationCITypeId");
                         basicdataDO = addSWRelationshipDetails(basicdataDO, wsId, wsCIID, wsCiTypeId);
                        }
                    }
                }
            }
            // A software installation is recorded in the history of the workstation's CI. Any
            // other add is recorded against the new CI and merged into the result.
            if ((dataHash != null) && dataHash.containsKey("isSWIns") && ((String) dataHash.get("isSWIns")).equals("true")
                    && dataHash.containsKey("SWWorkstationId") && (dataHash.get("CI_SoftwareInfo_SOFTWAREID") != null)) {
                	ArrayList array = new ArrayList();
                    String swName = CommonAssetUtil.getInstance().getSoftwareName(Long.valueOf((String) dataHash.get("CI_SoftwareInfo_SOFTWAREID")));
                    array.add(swName);
                    this.handleAddDeleteCIhistory(null, null, this.getConfigurationItemID(dataHash.get("SWWorkstationId")), "SoftwareInfo", 1, null,array, null);
            } else {
                final DataObject dObj = this.handleCIHistoryForCIAdd(form, ciRow.get("CIID"), null, form.getCiName());
                basicdataDO.merge(dObj);
            }
        }

        logger.log(Level.FINE, " Final DO For addition : {0}", basicdataDO);
        // The returned object can differ from the one passed in: a new one is built when null is
        // passed, and addSWRelationshipDetails reassigns it. Callers must use the return value.
        return basicdataDO;
    }

}
