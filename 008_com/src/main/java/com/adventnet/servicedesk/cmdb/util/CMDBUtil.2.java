package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.CIAttributesForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for CMDB CI types. This part adds an attribute to a CI type, both as
 * configuration rows and as a physical column in the type's table.
 */
public class CMDBUtil {

    private static Logger logger;
    /**
    * 
    *<pre>
    * METHOD: addCIAttribute()    
    *</pre>
    *<p> This method will carry out the following Actions.<br/>   
    *<br>It will physically add a column to the database table which stores the CI corresponding to the CI type 
    * 
    *@param form
    *@param ciTypeId
    *@exception Exception
    * 
    */
    public static Long addCIAttribute(CIAttributesForm form, Long ciTypeId) throws Exception {

        // Everything up to the commit runs in one user transaction. The physical column is added
        // only after the commit, so no schema change happens while the configuration rows are
        // still uncommitted.
        String attName = form.getAttributeName();
        String attDescription = form.getAttributeDesc();
        String dataType = form.getDataType();
        String fieldType = form.getFieldType();
        String[] pickListValues = form.getFromList();
        Long sourceField = null;
        // The form may carry the literal text "null" for no source field; that is treated the same
        // as a real null.
        if (form.getSourceFieldID() != null && !"null".equals(form.getSourceFieldID())) {
            sourceField = new Long(form.getSourceFieldID());
        }
        boolean addColumn = false;
        String tabName = null;
        String columnName = null;
        String columnDataType = null;
        int maxSize = 0;
        Long attID = null;
        // Asset and component types are looked up before the transaction starts. These types get
        // no view configuration entries in either branch below.
        boolean isAssetOrComponent = CMDBUtil.getInstance().isAssetOrComponent(ciTypeId);
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            logger.log(Level.FINE, "addCIAttribute====called");
            DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
            Row attributeRow = new Row("Attributes");
            attributeRow.set("ATTRIBUTE", attName);
            attributeRow.set("SOURCEFIELDID", sourceField);
            attributeRow.set("DESCRIPTION", attDescription);
            String otherMapTos = null;
            boolean sortEnabled = false;
            boolean isDateTime = false;
            String colAlias = null;
            if (sourceField != null) {
                DataObject daobSF = DBUtilities.getInstance().getRows("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceField, 0));
                Iterator itr = daobSF.getRows("SourceFields");

                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String sourceDataType = getDataType((String) row.get("TABLENAME"), (String) row.get("COLUMNNAME"));
                    String sourceFieldName = (String) row.get("TABLENAME");
                    otherMapTos = (String) row.get("OTHERMAPTOS");
                    // A source-field attribute takes its data type from the source column. The
                    // lookup tables listed here become String pick-lists that are not sortable;
                    // any other CHAR or VARCHAR column becomes a sortable single-line field. If
                    // the source row is missing or its type is neither CHAR, VARCHAR nor BIGINT,
                    // DATATYPEID and TYPEOFFIELD stay unset.
                    if ("CHAR".equals(sourceDataType) || "VARCHAR".equals(sourceDataType)) {
                        attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                        if ("DepartmentDefinition".equals(sourceFieldName) || "SystemInfo".equals(sourceFieldName) || "ImpactDefinition".equals(sourceFieldName) || "SDOrganization".equals(sourceFieldName) || "RegionDefinition".equals(sourceFieldName) || "AaaUser".equals(sourceFieldName)) {
                            attributeRow.set("TYPEOFFIELD", "pick-list");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        } else {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                            sortEnabled = true;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        }
                    } else if ("BIGINT".equals(sourceDataType)) {
                        attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("Long"));
                        if ("DepartmentDefinition".equals(sourceFieldName) || "SystemInfo".equals(sourceFieldName) || "ImpactDefinition".equals(sourceFieldName) || "SDOrganization".equals(sourceFieldName) || "RegionDefinition".equals(sourceFieldName) || "AaaUser".equals(sourceFieldName)) {
                            attributeRow.set("TYPEOFFIELD", "pick-list");
                            // This overrides the Long set just above, so a BIGINT key into a
                            // lookup table is stored as a String pick-list.
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        } else if ("SoftwareInfo".equals(sourceFieldName) && "FILECREATEDTIME".equalsIgnoreCase((String) row.get("COLUMNNAME"))) {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("DateTime"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        } else {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("Long"));
                            sortEnabled = false;
                            isDateTime = true;
                            colAlias = (String) row.get("COLUMNNAME");
                        }
                    }
                }
            } else {
                // A dataType other than these three leaves DATATYPEID unset. A String with no
                // fieldType leaves TYPEOFFIELD unset.
                if ("String".equals(dataType)) {
                    String typeOfField = null;
                    attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                    if (fieldType != null) {
                        attributeRow.set("TYPEOFFIELD", fieldType);
                    }
                } else if ("Long".equals(dataType)) {
                    attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("Long"));
                    attributeRow.set("TYPEOFFIELD", "single-line");
                } else if ("DateTime".equals(dataType)) {
                    attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("DateTime"));
                    attributeRow.set("TYPEOFFIELD", "single-line");
                }
            }

            attDO.addRow(attributeRow);
            // The generated ATTRIBUTEID is needed now, before the row is stored, because the
            // column name is built from it. For example, ATTRIBUTEID 42 gives the column
            // ATTRIBUTE_42.
            attDO = DataAccessUtil.getInstance().fillGeneratedValues(attDO);
            logger.log(Level.FINE, "The otherMapTos=" + otherMapTos);

            DataObject ciTypesDo = CMDBUtil.getAllCITypes();
            tabName = (String) ciTypesDo.getValue("CIType", "TABLENAME", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
            logger.log(Level.FINE, "sourceField==" + sourceField);
            // Software and User types include their child types. User types get no view entries,
            // and Software types also have the attribute added to their software installation
            // data.
            Vector swCITypeIDs = CMDBUtil.getInstance().getChildCITypeIds(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software")), null);
            Vector userCITypeIDs = CMDBUtil.getInstance().getChildCITypeIds(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")), null);
            if (sourceField == null) {
                attributeRow = attDO.getFirstRow("Attributes");
                attributeRow.set("COLUMNNAME", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"));
                attDO.updateRow(attributeRow);

                // Multi-line strings get a CHAR(4000) column and other strings get CHAR(250). Long
                // and DateTime both use a BIGINT(19) column, so a DateTime is stored as a number.
                if ("String".equals(dataType)) {
                    if ("multi-line".equals(fieldType)) {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "CHAR";
                        maxSize = 4000;
                    } else {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "CHAR";
                        maxSize = 250;
                    }

                    if(!userCITypeIDs.contains(ciTypeId) && !isAssetOrComponent){
                            CMDBUtil.makeViewConfigEntries(ciTypeId, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID") , attName , true, false);
                      }
                    if (swCITypeIDs.contains(ciTypeId)) {
                        attDO = CMDBUtil.updateSWInstallationAtt(attDO, ciTypeId, (Long) attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                } else if ("Long".equals(dataType)) {
                    addColumn = true;
                    columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    columnDataType = "BIGINT";
                    maxSize = 19;
                    if (!userCITypeIDs.contains(ciTypeId)  && !isAssetOrComponent) {
                        CMDBUtil.makeViewConfigEntries(ciTypeId, "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                    if (swCITypeIDs.contains(ciTypeId)) {
                        attDO = CMDBUtil.updateSWInstallationAtt(attDO, ciTypeId, (Long) attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                } else if ("DateTime".equals(dataType)) {
                    addColumn = true;
                    columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    columnDataType = "BIGINT";
                    maxSize = 19;
                    if (!userCITypeIDs.contains(ciTypeId) && !isAssetOrComponent) {
                        CMDBUtil.makeViewConfigEntries(ciTypeId, "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"), attName, true, true);
                    }
                    if (swCITypeIDs.contains(ciTypeId)) {
                        attDO = CMDBUtil.updateSWInstallationAtt(attDO, ciTypeId, (Long) attributeRow.get("ATTRIBUTEID"), attName, false, true);
                    }
                }
            } else if (sourceField != null) {
                attributeRow = attDO.getFirstRow("Attributes");
                logger.log(Level.FINE, "The otherMapTos=" + otherMapTos);
                // A source-field attribute gets a column of its own only when OTHERMAPTOS is
                // "All". Otherwise COLUMNNAME stays unset and the view entry keeps pointing at the
                // source column name held in colAlias.
                if (otherMapTos != null && "All".equals(otherMapTos)) {
                    colAlias = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    attributeRow.set("COLUMNNAME", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"));
                    attDO.updateRow(attributeRow);
                    // Only the sortable string case gets a CHAR(250) column. Every other source
                    // type gets a BIGINT(19) column.
                    if (sortEnabled) {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "CHAR";
                        maxSize = 250;
                    } else {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "BIGINT";
                        maxSize = 19;
                    }
                }
                if (!isAssetOrComponent) {
                    CMDBUtil.makeViewConfigEntries(ciTypeId, colAlias, attName, sortEnabled, isDateTime);
                }
            }

            // Pick-list values are stored only for pick-lists defined through the form.
            // Source-field pick-lists get none here.
            if ("String".equals(dataType) && fieldType != null && "pick-list".equals(fieldType) && pickListValues != null) {
                for (int i = 0; i < pickListValues.length; i++) {
                    Row pickListRow = new  Row("PicklistValues");
                    pickListRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
                    pickListRow.set("VALUE", pickListValues[i]);
                    attDO.addRow(pickListRow);
                }
            }
            Row relAttributeRow = new  Row("CITypeAttribute");
            relAttributeRow.set("CITYPEID", ciTypeId);
            // The index is read before this CITypeAttribute row is stored.
            relAttributeRow.set("ATTRIBUTE_INDEX", getIndexCount(ciTypeId));
            relAttributeRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
            attDO.addRow(relAttributeRow);
            attID = (Long) attributeRow.get("ATTRIBUTEID");
            attDO = ResourcesUtil.getInstance().add(attDO);
            // The ID is re-read from the stored result, in case the add returns a different
            // generated value.
            if(attDO.containsTable("Attributes")){
            	attID =(Long) attDO.getFirstValue("Attributes", "ATTRIBUTEID");
            }
            addReportEntry(attDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
            AssetUtil.rollback();
            throw e;
        }
        // The column is added after the commit; if that fails, the stored attribute configuration is removed again.
        if (addColumn) {
            try {
                // If the column cannot be added, the committed attribute is deleted again and the
                // original exception is rethrown. If the delete also fails, its exception
                // propagates instead, and the success message is not logged.
                addColumn(tabName, columnName, columnDataType, maxSize);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Adding column in tabel "+tabName+" for column "+columnName+" failed.Hence trying to delete the attribute configuration");
                revertAddedAttributes(ciTypeId,attID,true,false);
                logger.log(Level.INFO, "Successfully deleted the attribute : "+attName);
                throw e;
            }
        }
        // The system log entry is written only after both the configuration rows and the column
        // have been stored.
        ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "CITYPE", "Updated the citype :" + CMDBUtil.getInstance().getCIType(ciTypeId) + " added attribute : [ name :" + attName + ",Description :" + attDescription + "]", "", 2, 2);
        return attID;
    }
    /**
     * This method adds a new CI type attribute from the
     * attribute-data sent via HttpServletRequest.
     * @param request
     * @param ciTypeId
     * @return the id of the added attribute
     * @throws Exception
     */
    public Long addCIAttribute(HttpServletRequest request, Long ciTypeId) throws Exception {
        // Builds the form from the request parameters and then uses the same path as the
        // form-based variant.
        CIAttributesForm form = new CIAttributesForm();
        setAttributeFormData(form, request, ciTypeId);
        return addCIAttribute(form, ciTypeId);
    }
    
    
  	/**
  	 * Deletes the attribute configuration for the CI type through deleteAttributes, always passing
  	 * true and false as the last two arguments. Any failure is printed and rethrown to the caller.
  	 */
  	private static void revertAddedAttributes(Long ciTypeId,Long attID,boolean forCIType,boolean performMetadataChange) throws Exception{
		try{
			deleteAttributes(ciTypeId,attID,true,false);
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	} 

}
