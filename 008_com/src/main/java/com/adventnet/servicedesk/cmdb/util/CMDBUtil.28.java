package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.AlterTableQueryImpl;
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
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {

	private static Logger logger;
	
	/**
	 * Removes, from the type ciTypeID, the attributes that take their value from a source field
	 * and have no COLUMNNAME alias of their own. For each one, the source column is first dropped
	 * from the view of every type returned by getChildCITypeIds, and then the type's link to the
	 * attribute is deleted.
	 */
	public static void deleteAssSourceFields(Long ciTypeID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("CITypeAttribute"));
		sq.addSelectColumn(new Column("CITypeAttribute","*"));
		sq.addSelectColumn(new Column("Attributes","*"));
		String [] baseTableColumn = {"ATTRIBUTEID"};
		String [] refTableColumn = {"ATTRIBUTEID"};
		Join relationshiptype1Join = new Join("CITypeAttribute", "Attributes", baseTableColumn, refTableColumn, Join.LEFT_JOIN);
		sq.addJoin(relationshiptype1Join);
		Criteria cr = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeID, QueryConstants.EQUAL);
		cr = cr.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, QueryConstants.NOT_EQUAL));
		cr = cr.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, QueryConstants.EQUAL));

		sq.setCriteria(cr);
		DataObject ciTypeAttDo = DataAccessUtil.getInstance().get(sq);
		if(ciTypeAttDo.containsTable("Attributes")){
			Iterator it = ciTypeAttDo.getRows("Attributes");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long attrId  = (Long)row.get("ATTRIBUTEID");
				// Reassigning cr here does not touch the query above, which has already been run.
				cr = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeID, QueryConstants.EQUAL);
                		cr = cr.and(new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attrId, QueryConstants.EQUAL));
                		String colName = (String)DBUtilities.getInstance().getResultObject("SourceFields", new Criteria(new Column("SourceFields", "SOURCEFIELDID"),(Long) row.get("SOURCEFIELDID"),QueryConstants.EQUAL), "COLUMNNAME");	
				Vector childVec = getChildCITypeIds(ciTypeID, null);
	 			for (int i=0; i<childVec.size();i++){ 
					Long childCITypeID = (Long)childVec.get(i);
					String viewName = getCITypeViewName(childCITypeID);
					// Workstation and Server use fixed view names instead of the name from
					// getCITypeViewName.
					if(getInstance().getCITypeId(getInstance().getEditedCIType("Workstation")).intValue() == childCITypeID.intValue()){
						viewName = "WorkstationView";
					}
					else if(getInstance().getCITypeId(getInstance().getEditedCIType("Server")).intValue() == childCITypeID.intValue()){
						viewName = "Server_CITypeView";
					}
					getInstance().deleteColumnInMCView(viewName,colName);
				}
            			ResourcesUtil.getInstance().delete(cr);
			}
		}
	}

	/**
	 * Rebuilds the views for ciTypeID and the types below it, then moves every CI of ciTypeID out
	 * of the old parent chain's tables and into the new chain's tables. Any exception is logged at
	 * INFO and not rethrown, so callers never see a failure.
	 */
	private static void updateParentCITypeValues(Long ciTypeID, Long prevParentCIType, Long currParentCIType,String changesInAsset, String mapTo) throws Exception{
		logger.log(Level.FINE, "UpdateParentCITypeValues the begin==");
		try{
			DataObject ciTypesDO = getAllCITypes();
			Vector childVec = getChildCITypeIds(ciTypeID, null);
			Vector parentVec = new Vector();
			// With no previous parent, parentVec stays empty and no old parent rows are deleted.
			if(prevParentCIType != null){
				parentVec = getInstance().getParentCITypeIds(prevParentCIType, null);
			}
			logger.log(Level.FINE, "test the ==" + childVec);
 			// All child views are dropped before any are rebuilt, so the column adds below start
 			// from fresh view configs.
 			for (int i=0; i<childVec.size();i++){ 
				String viewname = MDHSettings.getInstance().getPortalViewName("CITypeView_" + childVec.get(i));
				getInstance().deleteMickeyClientView(viewname);
 				logger.log(Level.FINE, "deletingggggg test the ==" + childVec.get(i));
				deleteAssSourceFields((Long)childVec.get(i));
			}
			for (int i=0; i<childVec.size();i++){ 
				logger.log(Level.FINE, "child id the ==" + childVec.get(i));
				addViewConfig((Long)childVec.get(i));	
				logger.log(Level.FINE, "child id the 2 ==" + childVec.get(i));
			}
			for (int i=0; i<childVec.size();i++){ 
				SelectQuery sq = new SelectQueryImpl(new Table("CITypeAttribute"));
				sq.addSelectColumn(new Column("CITypeAttribute","*"));
				sq.addSelectColumn(new Column("Attributes","*"));
				String [] baseTableColumn = {"ATTRIBUTEID"};
				String [] refTableColumn = {"ATTRIBUTEID"};
				Join relationshiptype1Join = new Join("CITypeAttribute", "Attributes", baseTableColumn, refTableColumn, Join.LEFT_JOIN);
				sq.addJoin(relationshiptype1Join);
				Criteria cr = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), childVec.get(i), QueryConstants.EQUAL);
				sq.setCriteria(cr);
				DataObject ciTypeAttDo = DataAccessUtil.getInstance().get(sq);
				if(ciTypeAttDo.containsTable("Attributes")){
					Iterator it = ciTypeAttDo.getRows("Attributes");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						//view name of the child CI type
						Criteria viewNameCr = new Criteria(Column.getColumn("CIType", "TYPEID"), (Long)childVec.get(i), QueryConstants.EQUAL);
						String ciTypeViewName = (String)ciTypesDO.getValue("CIType", "VIEWNAME", viewNameCr);
						ciTypeViewName = MDHSettings.getInstance().getPortalViewName(ciTypeViewName);
						String attName = (String)row.get("ATTRIBUTE");
						String columnAlias = (String)row.get("COLUMNNAME");
						logger.log(Level.FINE, "test the attName==" + attName);
						String dataType = null;
						if(row.get("DATATYPEID") != null){
							 dataType = (String)DBUtilities.getInstance().getResultObject("Datatype", new Criteria(new Column("Datatype", "DATATYPEID"),(Integer) row.get("DATATYPEID"),QueryConstants.EQUAL), "DATATYPE");	
						}
						if(row.get("SOURCEFIELDID") != null){
                					String colName = (String)DBUtilities.getInstance().getResultObject("SourceFields", new Criteria(new Column("SourceFields", "SOURCEFIELDID"),(Long) row.get("SOURCEFIELDID"),QueryConstants.EQUAL), "COLUMNNAME");	
                					String tabName = (String)DBUtilities.getInstance().getResultObject("SourceFields", new Criteria(new Column("SourceFields", "SOURCEFIELDID"),(Long) row.get("SOURCEFIELDID"),QueryConstants.EQUAL), "TABLENAME");	
							logger.log(Level.FINE, "test the colName==" + colName + "=tabName=" + tabName + " columnAlias "+ columnAlias);
							String sourceDataType = getDataType(tabName,colName);
							// Only CHAR, VARCHAR and BIGINT source columns get a view column;
							// other source types are skipped.
							if("CHAR".equals(sourceDataType) || "VARCHAR".equals(sourceDataType)){
								// For these lookup tables the view column is the attribute's own
								// COLUMNNAME alias, not the source column name.
								if("DepartmentDefinition".equals(tabName) || "SystemInfo".equals(tabName) || "ImpactDefinition".equals(tabName) || "SDOrganization".equals(tabName) || "RegionDefinition".equals(tabName) || "AaaUser".equals(tabName)){
									addColumnToViewConfig(ciTypeViewName, columnAlias, attName,true, false, true);
								}else{
									addColumnToViewConfig(ciTypeViewName, colName, attName,true, false, true);
								}
							}else if("BIGINT".equals(sourceDataType)){
								if("DepartmentDefinition".equals(tabName)|| "SystemInfo".equals(tabName)|| "ImpactDefinition".equals(tabName) || "SDOrganization".equals(tabName) || "RegionDefinition".equals(tabName)|| "AaaUser".equals(tabName)){
									addColumnToViewConfig(ciTypeViewName, columnAlias, attName,false , false, true);
								}else{
									// SoftwareInfo.FILECREATEDTIME gets the same flags as a custom
									// Long attribute. Other BIGINT source columns get the flags of
									// a custom DateTime attribute.
									if("SoftwareInfo".equals(tabName) && "FILECREATEDTIME".equalsIgnoreCase(colName)) {
										addColumnToViewConfig(ciTypeViewName, colName, attName,false , false, true);
									}
									else {
										addColumnToViewConfig(ciTypeViewName, colName, attName,false , true, true);
									}
								}
							}
						}else if("String".equals(dataType)){
                       					// Custom attributes are named by id in the view. For
                       					// example, ATTRIBUTEID 301 gives ATTRIBUTE_301.
                       					addColumnToViewConfig(ciTypeViewName, "ATTRIBUTE_" + row.get("ATTRIBUTEID"), attName,true , false, true);
						}else if("Long".equals(dataType)){
                       					addColumnToViewConfig(ciTypeViewName,"ATTRIBUTE_"+ row.get("ATTRIBUTEID"),attName ,false, false, true);
						}else if("DateTime".equals(dataType)){
                       					addColumnToViewConfig(ciTypeViewName,"ATTRIBUTE_"+ row.get("ATTRIBUTEID"),attName,false, true, true);
						}
					}
		    		}
			}

			Criteria tableNameCr = new Criteria(new Column("CIType", "TYPEID"), ciTypeID, QueryConstants.EQUAL);
			String ciTypeTableName = (String)ciTypesDO.getValue("CIType", "TABLENAME", tableNameCr);
			SelectQuery sq = new SelectQueryImpl(new Table(ciTypeTableName));
			sq.addSelectColumn(new Column(ciTypeTableName, "*"));
			sq.addSelectColumn(new Column("CI", "*"));
			String [] ciid = {"CIID"};
			Join joinCIRelationship = new Join(ciTypeTableName, "CI", ciid, ciid, Join.INNER_JOIN);
			sq.addJoin(joinCIRelationship);

			DataObject ciTypeAttDo = DataAccessUtil.getInstance().get(sq);
			DataObject daob = ResourcesUtil.getInstance().constructDataObject();
			logger.log(Level.FINE, "==parentCITypeTableName==before adding data");
			String compTypeName = null; 
			Long compDefId = null;
			// new Long(mapTo) throws NumberFormatException for a null or non-numeric mapTo. The
			// outer catch then abandons the whole move.
			if(changesInAsset != null && (changesInAsset.equals("Add") || changesInAsset.equals("Update"))){
				compTypeName = AssetUtil.getInstance().getComponentTypeByName(new Long(mapTo)); 
				// The component definition is looked up only when the type has at least one CI to
				// attach it to.
				if(ciTypeAttDo.containsTable(ciTypeTableName)){
					compDefId = AssetUtil.getInstance().getComponentDefId("Unknown "+compTypeName,new Long(mapTo));
				}
			}
			if(ciTypeAttDo.containsTable(ciTypeTableName)){
				Iterator it = ciTypeAttDo.getRows(ciTypeTableName);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long ciID = (Long)row.get("CIID");
					Row ciRow = new Row("CI");
					ciRow.set("CIID", ciID);
					ciRow = ciTypeAttDo.findRow(ciRow);
					String ciName = (String)ciRow.get("CINAME");
					logger.log(Level.FINE, "changesInAsset::::::::2");
					if(changesInAsset != null && (changesInAsset.equals("Add") || changesInAsset.equals("Update"))){
						changesInAssetDetails(ciName, ciID,compDefId,compTypeName,daob,changesInAsset);
					}
					Vector newParentVec = getInstance().getParentCITypeIds(ciTypeID, null);
					for (int i=0; i<newParentVec.size();i++){ 
						// The parent list is compared by id and ciTypeID is skipped, so the CI's
						// row in its own table is never added again or deleted.
						if(ciTypeID.intValue() != ((Long)newParentVec.get(i)).intValue()){
							Criteria parentCITypeTableNameCr = new Criteria(new Column("CIType", "TYPEID"),(Long)newParentVec.get(i), QueryConstants.EQUAL);
							String parentCITypeTableName = (String)ciTypesDO.getValue("CIType", "TABLENAME", parentCITypeTableNameCr);
							logger.log(Level.FINE, "==newparentCITypeTableName==" + i + "==" + parentCITypeTableName);
							Row newRow = new Row(parentCITypeTableName);
							newRow.set("CIID", ciID);
							daob.addRow(newRow);
						}
					}
					for (int i=0; i<parentVec.size();i++){ 
						if(ciTypeID.intValue() != ((Long)parentVec.get(i)).intValue()){
							Criteria parentCITypeTableNameCr = new Criteria(new Column("CIType", "TYPEID"),(Long)parentVec.get(i), QueryConstants.EQUAL);
							String parentCITypeTableName = (String)ciTypesDO.getValue("CIType", "TABLENAME", parentCITypeTableNameCr);
							Criteria cr = new Criteria(Column.getColumn(parentCITypeTableName, "CIID"), ciID, QueryConstants.EQUAL);
							logger.log(Level.FINE, "==oldparentCITypeTableName==" + i + "==" + parentCITypeTableName + "==cr=" + cr);
							// Old parent rows are deleted immediately, one call per table, while
							// new rows wait in daob until the single update below.
							ResourcesUtil.getInstance().delete(cr);
						}
					}
				}

			}
			// This one update writes the new parent rows and all asset changes for every CI
			// together.
			ResourcesUtil.getInstance().update(daob);
			// This is skipped when an earlier step throws.
			getInstance().clearMickeyCache();
			logger.log(Level.FINE, "UpdateParentCITypeValues the End==");
		}catch(Exception e){
			logger.log(Level.INFO, "error while UpdateParentCITypeValues fk ==" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Adds the Resources and SystemInfo changes for one CI to daob. Nothing is written here.
	 */
	private static void changesInAssetDetails(String ciName, Long ciID,Long compDefId,String compTypeName,DataObject daob,String changesInAsset) throws Exception{
		logger.log(Level.FINE, "changesInAsset::::::::" + changesInAsset);
		DataObject dObject = null;
		Row resourceRow = null;
		Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		// On Update, the existing Resources row gets the new component and any SystemInfo row is
		// deleted. A fresh SystemInfo row is added below only for Server or Workstation types.
		if(changesInAsset.equals("Update")){
			SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
			String [] base1= {"RESOURCEID"};
			String [] ref1= {"WORKSTATIONID"};
			Join j = new Join("Resources", "SystemInfo",base1,ref1,Join.LEFT_JOIN);
			sq.addJoin(j);
			Criteria cr = new Criteria(Column.getColumn("Resources", "CIID"), ciID, QueryConstants.EQUAL);
			sq.setCriteria(cr);
			sq.addSelectColumn(new Column("Resources","*"));
			sq.addSelectColumn(new Column("SystemInfo","*"));
			dObject = DataAccessUtil.getInstance().get(sq);
			if(dObject.containsTable("Resources")){
				resourceRow = dObject.getFirstRow("Resources");
				resourceRow.set("COMPONENTID",compDefId);
				dObject.updateRow(resourceRow);
			}
			if(dObject.containsTable("SystemInfo")){
				Row systemInfoRow = dObject.getFirstRow("SystemInfo");
				dObject.deleteRow(systemInfoRow);
			}
		}else{
			// On Add, a new Resources row is created in the In Store state. RESOURCEID is not set
			// here.
			dObject = ResourcesUtil.getInstance().constructDataObject();
			resourceRow = new Row("Resources");
			resourceRow.set("RESOURCENAME",ciName);
			resourceRow.set("CIID",ciID);
			resourceRow.set("COMPONENTID",compDefId);
			resourceRow.set("RESOURCESTATEID",inStoreStateId);
			dObject.addRow(resourceRow);
		}

		if(compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server")) || compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))){
			Row systemInfoRow = new Row("SystemInfo");		//SystemInfo row
			 systemInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
			 systemInfoRow.set("WORKSTATIONNAME",ciName);
			if(compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				// ISSERVER is set only for Server; Workstation rows leave it unset.
				systemInfoRow.set("ISSERVER",Boolean.TRUE);
			}
			dObject.addRow(systemInfoRow);
		}
		// The changes are merged into the caller's daob so that all CIs are written in one update.
		daob.merge(dObject);
	}

	/**
	 * The key name must match the ciTypeTableName + "_FK" name used in addTableFKDef. Failures are
	 * logged, not thrown.
	 */
	public static void removeTableFKDef(String ciTypeTableName, Long parentId) throws Exception{
		try{
			String ciTypeParTabName = "CI";
			if(parentId != null){
				ciTypeParTabName = getCITypeTableName(parentId);
			}
	    		ColumnDefinition ciId= new ColumnDefinition();
			ciId.setColumnName("CIID");
			
	        	AlterTableQueryImpl alt = new AlterTableQueryImpl(ciTypeTableName);
		        alt.removeForeignKey(ciTypeTableName+"_FK");
			logger.log(Level.FINE,  "test the ==" + alt);
			DataAccessUtil.getInstance().alterTable(alt);
		}
		catch(Exception e){
			logger.log(Level.INFO,"error while deleting fk ==", e);
		}
	}

	/**
	 * Adds a foreign key on CIID from ciTypeTableName to the parent type's table, or to CI when
	 * parentId is null. Failures are logged at INFO and not thrown.
	 */
	public static void addTableFKDef(String ciTypeTableName,Long parentId) throws Exception{
		try{
			String ciTypeParTabName = "CI";
			if(parentId != null){
				ciTypeParTabName = getCITypeTableName(parentId);
			}
	    		ColumnDefinition ciId= new ColumnDefinition();
			ciId.setColumnName("CIID");
		        AlterTableQueryImpl alt = new AlterTableQueryImpl(ciTypeTableName);
			
			ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
			fkDef.setName(ciTypeTableName+"_FK");
			fkDef.setMasterTableName(ciTypeParTabName);
			
			ForeignKeyColumnDefinition fkColumnDef = new
			ForeignKeyColumnDefinition();

			fkColumnDef.setLocalColumnDefinition(ciId);
			// The same definition is used on both sides, so both the local and the referenced
			// column are named CIID.
			fkColumnDef.setReferencedColumnDefinition(ciId);
			fkDef.addForeignKeyColumns(fkColumnDef);
			fkDef.setConstraints(1);
			alt.addForeignKey(fkDef);
			
			DataAccessUtil.getInstance().alterTable(alt);
		}
		catch(Exception e){
			logger.log(Level.INFO,"error while adding fk ==", e);
		}
	}
	/**
	 * Returns null for null input. The array has one slot per input CIID, filled in row order
	 * rather than input order. Slots with no matching row stay null. The array holds at most one
	 * PortalUsers row per CIID; more rows than input entries would overflow it.
	 */
	public String [] getUserIdList(String ciidList[]) throws Exception{
	        String returnList [] = null;
		if(ciidList != null){
			returnList = new String[ciidList.length];
			Criteria c = new Criteria(Column.getColumn("PortalUsers", "CIID"), ciidList, QueryConstants.IN);
			DataObject dataObject = DataAccessUtil.getInstance().get("PortalUsers",c);
			if(!dataObject.isEmpty()){
				Iterator iter = dataObject.getRows("PortalUsers");
				int i = 0;
				while(iter.hasNext()){
					Row row = (Row) iter.next();
					Long userid = (Long)row.get("USERID");
					returnList[i] = userid + "";
					i ++;
				}
			}
		}
		return returnList;
	}
	/**
	 * Returns null when ciid is null or no PortalUsers row matches. If several rows match, the
	 * first row's USERID is returned.
	 */
	public Object getUserId(Long ciid) throws Exception{
	        Object userId = null;
		if(ciid != null){
			Criteria c = new Criteria(Column.getColumn("PortalUsers", "CIID"), ciid, QueryConstants.EQUAL);
			DataObject dataObject = DataAccessUtil.getInstance().get("PortalUsers",c);
			if(!dataObject.isEmpty()){
				userId = dataObject.getFirstValue("PortalUsers", "USERID"); //No I18N
			}
		}
		return userId;
	}
	/**
	 * Returns null when no Resources row has this id. Otherwise returns the first row's CIID,
	 * which may itself be null.
	 */
	public Long getConfigurationItemID(Object resourceId) throws Exception{
		
		Long CIID =null;
		Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		DataObject dO = DataAccessUtil.getInstance().get("Resources",c);

			if (dO.containsTable("Resources")) {
	    
	    		Row CIrow = dO.getFirstRow("Resources");
	    		CIID = (Long) CIrow.get("CIID");
	    		return CIID;
		}
    return CIID;
		}
	
}
