package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that keep CMDB CI type attributes in step with report column metadata, view
 * configuration and source field lists.
 */
public class CMDBUtil {

    private static Logger logger;

    /**
     * For each CITypeAttribute row in dObj, registers report columns under the report module named
     * after the row's CI type. Attributes without a source field get a plain column. Source fields
     * mapped to "All" get a new joined submodule plus a key and a display column. Other source
     * fields only make an existing column visible. If the module or the matching Attributes row in
     * dObj is missing, an exception is thrown.
     */
    private static void addReportEntry(DataObject dObj) throws Exception {
		try {
			Row ciTypeAttrRow = null;
            boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
			if (dObj.containsTable("CITypeAttribute")) {
				for (Iterator it = dObj.getRows("CITypeAttribute"); it.hasNext();) {
					Long moduleId, subModuleId;
					ciTypeAttrRow = (Row) it.next();
					Long ciTypeId = (Long) ciTypeAttrRow.get("CITYPEID");

					// Rows whose CI type ID is not found among all CI types are skipped without
					// error.
					DataObject ciTypesDO = CMDBUtil.getAllCITypes();
					Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL);
					Row ciTypeRow = ciTypesDO.getRow("CIType", c);
					if (ciTypeRow == null) {
						continue;
					}
					String ciTypeName = (String) ciTypeRow.get("TYPENAME");

					DataObject modules = ReportUtil.getInstance().getModuleNames();
					c = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), ciTypeName,
							QueryConstants.EQUAL, false);
					Row modRow = modules.getRow("Report_Modules", c);

					c = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), (Long) ciTypeAttrRow
							.get("ATTRIBUTEID"), QueryConstants.EQUAL);
					Row attrRow = dObj.getRow("Attributes", c);
					if ((modRow != null) && (attrRow != null) && (attrRow.get("SOURCEFIELDID") == null)) {
						moduleId = (Long) modRow.get("MODULE_ID");
						// Expects a ReportSubModule_Mapping row for the module in the same
						// DataObject; its BASE_SMID is the submodule that holds the type's own
						// columns.
						subModuleId = (Long) modules.getRow("ReportSubModule_Mapping",
								new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId,
										QueryConstants.EQUAL)).get("BASE_SMID");

						insertReportColumnDetails(attrRow, subModuleId);

						// IF THE CI TYPE IS USER.
                        if (!isAssetBuild && (CMDBUtil.getInstance().getEditedCIType("User").equalsIgnoreCase(ciTypeName))) {
                            String columnName, rcDisplayNameTemp = "";

                            columnName = attrRow.get("ATTRIBUTE").toString();
                            insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID(ciTypeName, "User details"));

                                // ATTRIBUTE is overwritten on the caller's row, so attribute
                                // "Location" is stored as "User_Location" for requester columns
                                // and "Tech_Location" for technician columns, and dObj keeps
                                // "Tech_Location" afterwards.
                                rcDisplayNameTemp = "User_" + columnName;
                                attrRow.set("ATTRIBUTE", rcDisplayNameTemp);
                                insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID("sdp.home.summary.allRequestsTitle", "Requester People CI Attributes"));
                                insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID("sdp.header.timespent", "Requester People CI Attributes"));
                                insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID("sdp.header.survey", "Requester People CI Attributes"));

                                rcDisplayNameTemp = "Tech_" +columnName;
                                attrRow.set("ATTRIBUTE", rcDisplayNameTemp);
                                insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID("sdp.header.timespent", "Technician People CI Attributes"));
                                insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID("sdp.home.summary.allRequestsTitle", "Technician People CI Attributes"));
                                insertReportColumnDetails(attrRow, ReportAPI.getInstance().getSubModuleID("sdp.header.survey", "Technician People CI Attributes"));
                        }
						// Skips the source-field branches and the exception below for this row.
						continue;
					}
					if ((modRow != null) && (attrRow != null) && (attrRow.get("SOURCEFIELDID") != null)) {
						Long sourceFieldId = (Long) attrRow.get("SOURCEFIELDID");

						// get ReportSubModule ID
						moduleId = (Long) modRow.get("MODULE_ID");
						subModuleId = (Long) modules.getRow("ReportSubModule_Mapping",
								new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId,
										QueryConstants.EQUAL)).get("BASE_SMID");

						Row subModuleRow = DataAccessUtil.getInstance().get(
								"ReportSubModules",
								new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId,
										QueryConstants.EQUAL)).getFirstRow("ReportSubModules");

						Row srcFieldRow = DataAccessUtil.getInstance().get(
								"SourceFields",
								new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldId,
										QueryConstants.EQUAL)).getFirstRow("SourceFields");

						// OTHERMAPTOS "All" means the attribute holds a key into the source
						// field's own table, so the report must join that table.
						String othersMapto = srcFieldRow.get("OTHERMAPTOS") == null ? null : srcFieldRow.get(
								"OTHERMAPTOS").toString();
						String columnName = (String) srcFieldRow.get("COLUMNNAME");
						if ((othersMapto != null) && (othersMapto.equals("All"))) {
							DataObject daob = ResourcesUtil.getInstance().constructDataObject();
							Row reportSubModule = new Row("ReportSubModules");
							reportSubModule.set("MODULE_ID", moduleId);
							reportSubModule.set("SUBMODULE_NAME", moduleId.toString());

							String baseTableAlias = (String) subModuleRow.get("TABLE_ALIAS");
							String baseTableName = (String) subModuleRow.get("TABLE_NAME");
							// Alias is table name plus attribute ID, e.g. table "T" and attribute
							// 42 give "T_42", so two attributes that point at the same table get
							// separate joins.
							String refTableAlias = srcFieldRow.get("TABLENAME") + "_" + attrRow.get("ATTRIBUTEID");
							String refTableName = (String) srcFieldRow.get("TABLENAME");
							reportSubModule.set("TABLE_NAME", refTableName);
							reportSubModule.set("TABLE_ALIAS", refTableAlias);
							// Join condition is base alias and attribute column equal to the
							// referenced table's first primary key column; only that first column
							// is used.
							String criteria = baseTableAlias + "." + attrRow.get("COLUMNNAME") + "=" + refTableAlias
									+ "."
									+ MetaDataUtil.getTableDefinitionByName(refTableName).getPrimaryKey()
											.getColumnList().get(0);
							reportSubModule.set("CRITERIA", (String) criteria);
							reportSubModule.set("JOIN_TYPE", "LEFT");
							daob.addRow(reportSubModule);

							Row reportColumn = new Row("ReportColumnDetails");
							reportColumn.set("SUBMODULE_ID", subModuleId);
							reportColumn.set("COLUMN_NAME", (String) attrRow.get("COLUMNNAME"));
							reportColumn.set("DISPLAY_NAME", ((String) (attrRow.get("COLUMNNAME"))).trim());
							// The key column stays hidden as a Long, while the display column
							// below, in the joined submodule, is shown as a String.
							reportColumn.set("DISPLAY_STATUS", Boolean.FALSE);
							// Links the hidden key column to the submodule row added just above.
							reportColumn.set("MAP2SUBMODULE", reportSubModule.get("SUBMODULE_ID"));
							reportColumn.set("DATA_TYPE", CMDBUtil.getInstance().getReportDataTypeId(
									"java.lang.Long"));
							reportColumn.set("ORDERID", new Long(999));
							daob.addRow(reportColumn);

							Row displayColumn = new Row("ReportColumnDetails");
							displayColumn.set("SUBMODULE_ID", reportSubModule.get("SUBMODULE_ID"));
							displayColumn.set("COLUMN_NAME", (String) srcFieldRow.get("COLUMNNAME"));
							displayColumn.set("DISPLAY_NAME", ((String) (attrRow.get("ATTRIBUTE"))).trim());
							displayColumn.set("DISPLAY_STATUS", Boolean.TRUE);
							displayColumn.set("PICKSTATUS", Boolean.TRUE);// for getting displayname in report module
							displayColumn.set("MAP2SUBMODULE", new Long(-1));
							displayColumn.set("DATA_TYPE", CMDBUtil.getInstance().getReportDataTypeId(
									"java.lang.String"));
							displayColumn.set("ORDERID", new Long(999));
							daob.addRow(displayColumn);
							ResourcesUtil.getInstance().add(daob);
						}// end-if "All"
						else {
							// Non-"All" source fields already have a column in the module's
							// submodule for that table; here it is only switched to visible.
							String tableName = (String) srcFieldRow.get("TABLENAME");
							moduleId = (Long) modules.getRow("Report_Modules",
									new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), ciTypeName,
											QueryConstants.EQUAL)).get("MODULE_ID");
							Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId,
									QueryConstants.EQUAL);
							cri = cri.and(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName,
									QueryConstants.EQUAL, false);
							subModuleId = (Long) (DataAccessUtil.getInstance().get("ReportSubModules", cri))
									.getFirstRow("ReportSubModules").get("SUBMODULE_ID");
							UpdateQuery uquery = new UpdateQueryImpl("ReportColumnDetails");
							Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),
									columnName, QueryConstants.EQUAL);
							cr = cr.and(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),
									subModuleId, QueryConstants.EQUAL));
							uquery.setCriteria(cr);
							uquery.setUpdateColumn("DISPLAY_STATUS", Boolean.TRUE);
							ResourcesUtil.getInstance().update(uquery);
						}// end else
					}// end-if
					else {
						throw new Exception("No rows found for the CIType '" + ciTypeName + "' in report module. ");
					}
				}
			}// end-if
		}// end-try
		catch (Exception ex) {
			throw ex;
		}
	}// end-method

    
    	/**
	 * DML Operation performed in this method is to insert new records into ReportColumnDetailEntries for attributes corresponding to referred CITypes. 
	 *  
	 * @param attrRow
	 * @param subModuleId
	 * @throws Exception
	 */
	private static void insertReportColumnDetails(Row attrRow, Long subModuleId) throws Exception {

		// Inserts one visible ReportColumnDetails row for the attribute in the given submodule.
		// DATA_TYPE defaults to String, becomes Long or Date for "Long" and "DateTime" attributes,
		// and "multi-line" fields override both. The attribute data type lookup must not return
		// null, or the comparison below fails.
		DataObject daob = ResourcesUtil.getInstance().constructDataObject();

		Row reportColumn = new Row("ReportColumnDetails");
		reportColumn.set("SUBMODULE_ID", subModuleId);
		reportColumn.set("COLUMN_NAME", (String) attrRow.get("COLUMNNAME"));
		reportColumn.set("DISPLAY_NAME", ((String) (attrRow.get("ATTRIBUTE"))).trim());
		reportColumn.set("DISPLAY_STATUS", Boolean.TRUE);
		reportColumn.set("MAP2SUBMODULE", Long.valueOf(-1L));
		Integer dataTypeId = (Integer) attrRow.get("DATATYPEID");
		String attributeDataType = CMDBUtil.getInstance().getAttributeDataType(dataTypeId);
		Long reportDataTypeId = CMDBUtil.getInstance().getReportDataTypeId("java.lang.String");
		if (attributeDataType.equals("Long")) {
			reportDataTypeId = CMDBUtil.getInstance().getReportDataTypeId("java.lang.Long");
		} else if (attributeDataType.equals("DateTime")) {
			reportDataTypeId = CMDBUtil.getInstance().getReportDataTypeId("java.util.Date");
		}

		// Checked after the data type mapping so multi-line fields take the text type whatever
		// their stored type is.
		if ("multi-line".equals(((String) attrRow.get("TYPEOFFIELD")))) {
		    reportDataTypeId = CMDBUtil.getInstance().getReportDataTypeId("javax.lang.Text");
		}
		
		reportColumn.set("DATA_TYPE", reportDataTypeId);
		reportColumn.set("ORDERID", new Long(999));
		// Pick-list attributes are flagged so the report shows their display value.
		if ("pick-list".equals(((String) attrRow.get("TYPEOFFIELD")))) {
		        reportColumn.set("PICKSTATUS", Boolean.TRUE);
                }
		daob.addRow(reportColumn);
		ResourcesUtil.getInstance().add(daob);
	}
        
	
	/**
	 * Adds the column to the view configuration of each type from getChildCITypeIds. Asset or
	 * component types, PeopleView, any BaseCITypeView and types mapped to User are skipped.
	 * ciTypeId is reused as the loop variable.
	 */
	public static void makeViewConfigEntries(Long ciTypeId, String colAlias, String displayName, 
		boolean sortEnable, boolean isDateTime) throws Exception {

	  Vector childVec = CMDBUtil.getChildCITypeIds(ciTypeId, null);
          DataObject ciTypesDo = CMDBUtil.getAllCITypes();
	  for (int i=0;i < childVec.size();i++) {
	    ciTypeId = (Long)childVec.get(i);
            String viewName = (String)ciTypesDo.getValue("CIType", "VIEWNAME", new Criteria(Column.getColumn
	                                    ("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL));
            // Exclusions below compare the portal view name, not the stored one.
            viewName = MDHSettings.getInstance().getPortalViewName(viewName);
            if (CMDBUtil.getInstance().isAssetOrComponent(ciTypeId) || viewName.equals("PeopleView") ||  viewName.contains("BaseCITypeView") || "User".equals(CMDBUtil.getCITypeOtherMapTo(ciTypeId))) {
                    continue;
            }
	    addColumnToViewConfig(viewName, colAlias, displayName, sortEnable, isDateTime,true);
	  }
	}

    	/**
    	 * Returns a list of [source field ID, localized display name, OTHERMAPTOS or ""], sorted
    	 * by the untranslated display key. Fields mapped to "All" are always included. Others are
    	 * included only when the type's hierarchy already has attributes and none of them uses
    	 * that field, so an empty hierarchy offers "All" fields only.
    	 */
    	public static Vector getSourceFields(HttpServletRequest request,Long mapTo) throws Exception{
    		String ciTypeID = request.getParameter("ciTypeID");
                SDResourceBundle bnd=new SDResourceBundle(request);
    		logger.log(Level.FINE, "citypeID=="+ciTypeID);
    		boolean isSDPBuild = !ServiceDeskUtil.getInstance().isAssetBuild();
			boolean isServiceCIType = false;
			Long itServiceId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IT Service"));
			Long businesServiceId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Business Service"));
    		DataObject sourceFieldsDO = null;
    		SelectQuery sq = null;
    		Vector ar = new Vector();
    		// The literal string "null" from the request counts as no CI type.
    		if(ciTypeID!=null && !"null".equalsIgnoreCase(ciTypeID))
    		{
    		sq = new SelectQueryImpl(new Table("CITypeAttribute"));
			sq.addSelectColumn(new Column("CITypeAttribute","*"));
			sq.addSelectColumn(new Column("Attributes","*"));
			
			String [] col1 = {"ATTRIBUTEID"};
			String [] col2 = {"ATTRIBUTEID"};
			Join ciTypeJoin = new Join("CITypeAttribute", "Attributes",col1 , col2,
					Join.LEFT_JOIN);
			sq.addJoin(ciTypeJoin);
    		
			Vector parentCITypeVec = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeID), null);
			Vector childCITypeVec = CMDBUtil.getInstance().getChildCITypeIds(new Long(ciTypeID), null);
			// Collects attributes of both ancestors and descendants, so a source field already
			// used anywhere in the hierarchy is not offered again.
			Criteria cr = new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),parentCITypeVec.toArray(),QueryConstants.IN);
			cr = cr.or(new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),childCITypeVec.toArray(),QueryConstants.IN));
			sq.setCriteria(cr);
			sourceFieldsDO = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, "sourceFieldsDO=="+sourceFieldsDO);
			if(sourceFieldsDO!=null)
			{
				for(Iterator it = sourceFieldsDO.getRows("Attributes");it.hasNext();) {
					Row row = (Row)it.next();
					ar.add((Long)row.get("SOURCEFIELDID")); 
				}
			}
			if(isSDPBuild){
				// A type counts as a service type when IT Service or Business Service is among its
				// parent types.
				isServiceCIType = itServiceId !=null && parentCITypeVec.contains(itServiceId);
				isServiceCIType = isServiceCIType || (businesServiceId !=null && parentCITypeVec.contains(businesServiceId));
			}
			
    		}
    		String othersMapTo = CMDBUtil.getCITypeOtherMapTo(new Long(ciTypeID));
    		sq = new SelectQueryImpl(new Table("SourceFields"));
    		sq.addSelectColumn(new Column("SourceFields","*"));
    		sq.addSortColumn(new SortColumn(new Column("SourceFields","DISPLAYNAME"), true));
			Criteria cr = new Criteria(Column.getColumn("SourceFields","OTHERMAPTOS"),"All",QueryConstants.EQUAL);
			// Null or -1 means no explicit component type was given, so the type's own map-to ID
			// is used.
			if(mapTo!=null && mapTo.longValue()!=-1) {
				cr = cr.or(new Criteria(Column.getColumn("SourceFields","COMPONENTTYPEID"),mapTo,QueryConstants.EQUAL));
			} 
			else {
				mapTo = CMDBUtil.getCITypeMapToId(new Long(ciTypeID));
				if(mapTo!=null && mapTo.longValue()!=-1) {
					cr = cr.or(new Criteria(Column.getColumn("SourceFields","COMPONENTTYPEID"),mapTo,QueryConstants.EQUAL));
				} 
			}
			if(othersMapTo != null && !"null".equalsIgnoreCase(othersMapTo))
				cr = cr.or(new Criteria(Column.getColumn("SourceFields","OTHERMAPTOS"),othersMapTo,QueryConstants.EQUAL));
			
			sq.setCriteria(cr);
			sourceFieldsDO = DataAccessUtil.getInstance().get(sq);
			Vector sourceFieldsVec = new Vector();
			if(sourceFieldsDO!=null)
			{
				for(Iterator it = sourceFieldsDO.getRows("SourceFields");it.hasNext();) {
					Row row = (Row)it.next();
					if((row.get("OTHERMAPTOS") != null && "All".equals((String)row.get("OTHERMAPTOS")))|| (!ar.isEmpty() && !ar.contains((Long)row.get("SOURCEFIELDID")))) {
						ArrayList sourceFieldAr = new ArrayList();
						sourceFieldAr.add((Long)row.get("SOURCEFIELDID"));
                        String tempDispName = (String)row.get("DISPLAYNAME");

						// Site and region are hidden for service types in SDP builds; the check
						// compares resource keys, so it must stay before translation.
						if (isSDPBuild && isServiceCIType && ("ae.cmdb.source.site".equals(tempDispName) || "ae.cmdb.source.region".equals(tempDispName))) {
							continue;
						}

                        try{
                                // If the key cannot be resolved, the raw key is kept as the
                                // display name.
                                tempDispName = bnd.getString(tempDispName);
                        } catch (Exception e){
                            logger.log(Level.SEVERE, "Exception while getting displaName: {0} ", e.getMessage());
                            e.printStackTrace();
                        }
                        sourceFieldAr.add(tempDispName);
						if(row.get("OTHERMAPTOS") != null)
							sourceFieldAr.add((String)row.get("OTHERMAPTOS"));
						else
							sourceFieldAr.add("");
						sourceFieldsVec.add(sourceFieldAr);
					}
	        }
			}
			logger.log(Level.FINE, "sourceFieldsVec=="+sourceFieldsVec);
    		return sourceFieldsVec;
    	}

		/**
		 * Returns the relationship type paired with the given one: its child when it is a parent,
		 * otherwise its parent when it is a child, otherwise null. Only the first matching row is
		 * used. Unlike getRelationHierarchy, the child-side lookup runs only when no parent-side
		 * row exists.
		 */
		public static Long getRelationTypeHierarchy(Long relationshipTypeID) throws Exception{
			Long relationShipTypeID2 = null;
			logger.log(Level.FINE, "relationshipTypeID=="+relationshipTypeID);
			SelectQuery sq = new SelectQueryImpl(new Table("RelationshipTypeHierarchy"));
	 		sq.addSelectColumn(new Column("RelationshipTypeHierarchy","*"));

	 		Criteria cr = new Criteria(Column.getColumn("RelationshipTypeHierarchy","PARENTRTID"),relationshipTypeID,QueryConstants.EQUAL);
		 	sq.setCriteria(cr);
		 	DataObject daob = DataAccessUtil.getInstance().get(sq);

	 		if(daob.containsTable("RelationshipTypeHierarchy")){
	 			logger.log(Level.FINE, "relationshipTypeID=="+relationshipTypeID);
	 			Row relationShipHierarchyRow = daob.getRow("RelationshipTypeHierarchy");
	 			relationShipTypeID2 = (Long)relationShipHierarchyRow.get("CHILDRTID");
	 		}else {
	 			logger.log(Level.FINE, "relationshipTypeID=="+relationshipTypeID);
	 			SelectQuery sq1 = new SelectQueryImpl(new Table("RelationshipTypeHierarchy"));
		 		sq1.addSelectColumn(new Column("RelationshipTypeHierarchy","*"));

		 		Criteria cr1 = new Criteria(Column.getColumn("RelationshipTypeHierarchy","CHILDRTID"),relationshipTypeID,QueryConstants.EQUAL);
		 		sq1.setCriteria(cr1);
		 		logger.log(Level.FINE, "cr1=="+cr1);
			 	daob = DataAccessUtil.getInstance().get(sq1);
		 		logger.log(Level.FINE, "daob1=="+daob);
		 		if(daob.containsTable("RelationshipTypeHierarchy")){
			 		Row relationShipHierarchyRow = daob.getRow("RelationshipTypeHierarchy");
			 		relationShipTypeID2 = (Long)relationShipHierarchyRow.get("PARENTRTID");
		 		}
		 	}
			return relationShipTypeID2;
		}

		/**
		 * Returns the paired relationship ID: the child when the ID is a parent, else the parent
		 * when it is a child, else null. Only the first row is used.
		 */
		public static Long getRelationHierarchy(Long relationshipID) throws Exception{
			Long relationShipID2 = null;
			SelectQuery sq = new SelectQueryImpl(new Table("RelationshipHierarchy"));
	 		sq.addSelectColumn(new Column("RelationshipHierarchy","*"));

	 		Criteria cr = new Criteria(Column.getColumn("RelationshipHierarchy","PARENTRID"),relationshipID,QueryConstants.EQUAL);
		 	sq.setCriteria(cr);
		 	DataObject daob = DataAccessUtil.getInstance().get(sq);

	 		if(daob.containsTable("RelationshipHierarchy")){
	 			Row relationShipHierarchyRow = daob.getRow("RelationshipHierarchy");
	 			relationShipID2 = (Long)relationShipHierarchyRow.get("CHILDRID");
	 		}
                        // Falls back whenever no partner was found, including a parent-side row
                        // whose CHILDRID is null.
                        if(relationShipID2 == null){
                            sq = new SelectQueryImpl(new Table("RelationshipHierarchy"));
                            sq.addSelectColumn(new Column("RelationshipHierarchy","*"));

                            cr = new Criteria(Column.getColumn("RelationshipHierarchy","CHILDRID"),relationshipID,QueryConstants.EQUAL);
                            sq.setCriteria(cr);
                            daob = DataAccessUtil.getInstance().get(sq);

                            if(daob.containsTable("RelationshipHierarchy")){
                                Row relationShipHierarchyRow = daob.getRow("RelationshipHierarchy");
                                relationShipID2 = (Long)relationShipHierarchyRow.get("PARENTRID");
                            }
                        }
			return relationShipID2;
		}

}
