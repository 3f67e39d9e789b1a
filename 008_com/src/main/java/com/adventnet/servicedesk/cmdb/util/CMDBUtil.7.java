package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {
	
	private static Logger logger;
	
	public void addCITypeData(HttpServletRequest request, Long ciTypeID) throws Exception {
		boolean addForeignKey = false;
		boolean deleteForeignKey = false;
		Long prevParentCITypeId = null;
		Long addcurrentParentCITypeId = null;
		boolean productTypeAdded = false;
		boolean productTypeDeleted = false;
		try {
			// Everything up to the commit runs in one user transaction. Any exception, including a
			// failure in the report-module steps after the commit, calls AssetUtil.rollback() and
			// is rethrown.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
			String col1[] = {"TYPEID"};
			String col2[] = {"TYPEID"};
			Join ciTypeJoin = new Join("CIType","CITypeHierarchy",col1,col2,1);
			sq.addJoin(ciTypeJoin);
			String map2[] = {"MAPTO"};
			String compType[] = {"COMPONENTTYPEID"};
			Join join2 = new Join("CIType", "ComponentType", map2, compType, 1);
			sq.addJoin(join2);
			sq.addSelectColumn(new Column("CIType", "*"));
			sq.addSelectColumn(new Column("CITypeHierarchy", "*"));
			sq.addSelectColumn(new Column("ComponentType", "*"));
			Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0);
			sq.setCriteria(cr);
			DataObject daob = DataAccessUtil.getInstance().get(sq);
			Long dbResTypeId 		  	  = 	null; 
			Long currentResTypeId 	  = 	null;
			if(daob.containsTable("ComponentType")){
				dbResTypeId = (Long) daob.getFirstRow("ComponentType").get("RESOURCETYPEID");
			} 
			
			Row ciTypeRow1= daob.getRow("CIType"); 
		
			String ciType = request.getParameter("ciTypeName");
			// A missing or non-numeric parentCIType throws NumberFormatException, which rolls back
			// the transaction.
			Long parentCIType = new Long(request.getParameter("parentCIType"));
			String description = request.getParameter("CITypeDescription");
			String mapTo=null; String otherMapTo=null;
	 		String prevMapTo = null; String prevOthMapTo =null;
	 		Vector childCITypeIds = getChildCITypeIds(ciTypeID,null);
			logger.log(Level.FINE,"ciTypeID==="+ciTypeID);
	 		logger.log(Level.FINE,"childCITypeIds==="+childCITypeIds);
			Long baseElementId = getCITypeId("Base Element");
			Long existingParentType = null;
			Boolean isDefault=(Boolean)ciTypeRow1.get("ISDEFAULT");
			if(daob.containsTable("CITypeHierarchy")){
				Row ciTypeHieRow = daob.getFirstRow("CITypeHierarchy");
				// Default types keep their stored parent, whatever parentCIType was submitted.
				// ISDEFAULT is unboxed here, so it must not be null.
				if(isDefault){
					parentCIType=(Long)ciTypeHieRow.get("PARENTTYPEID");
				}
				existingParentType = (Long) ciTypeHieRow.get("PARENTTYPEID");
			}
			Long currentParentCITypeId = null;
			// Values of 0 or below, such as -1 for "no parent", leave this null. The report-module
			// step after the commit compares it with existingParentType.
			if (parentCIType > 0)
				currentParentCITypeId = parentCIType;
			
			logger.log(Level.FINE,"parentCIType="+parentCIType);
			logger.log(Level.FINE,"CITypeDescription="+description);
			logger.log(Level.FINE,"ciTypeName="+ciType);
			
			String createProductType = request.getParameter("createProductType");
			String resourceType 	 = request.getParameter("resourceType");
			if(resourceType!=null) 
				currentResTypeId 		 = new Long(resourceType);
			String category 		 = request.getParameter("category");
			
			logger.log(Level.FINE,"resourceType="+resourceType+"="+"createProductType="+createProductType+"="+"category="+category);
			
			DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
			Row r_productType = new Row("ComponentType");
			if(ciTypeID!=null){
				Object dbMapTo = ciTypeRow1.get("MAPTO");
				if(dbMapTo!=null) {
					mapTo = dbMapTo.toString();
				}
				Object dbOthermapTo = ciTypeRow1.get("OTHERMAPTO");
				if(dbOthermapTo!=null){
					otherMapTo = dbOthermapTo.toString();
				}
               
			}
	 		logger.log(Level.FINE, "createProductType -"+createProductType+" : parentCIType -"+parentCIType+" :mapTo-"+mapTo);
						
			if("true".equalsIgnoreCase(createProductType)){
				Long resourceCatId = null;
				Long resourceTypeId = null;
				SetUpCommonForm form = null;
				
				if(resourceType != null && !"null".equalsIgnoreCase(resourceType)){
					if(category != null && !"null".equalsIgnoreCase(category)){
						// Resource type "1" selects the "Asset" resource type. Any other value
						// selects "Component".
						if("1".equals(resourceType)){
							resourceTypeId = (Long)DBUtilities.getInstance().getResultObject("ResourceType",new Criteria(new Column("ResourceType","TYPE"),"Asset",0),"RESOURCETYPEID");
							
						}else{
							resourceTypeId = (Long)DBUtilities.getInstance().getResultObject("ResourceType",new Criteria(new Column("ResourceType","TYPE"),"Component",0),"RESOURCETYPEID");
						}
						
						// The category parameter is compared as a string with the Non-IT category
						// id. Any other value maps to "IT".
						if(AssetUtil.getInstance().getCategoryId("Non-IT").toString().equals(category)){
							resourceCatId = (Long)DBUtilities.getInstance().getResultObject("ResourceCategory",new Criteria(new Column("ResourceCategory","CATEGORY"),"Non-IT",0),"RESOURCECATEGORYID");
						}else{
							resourceCatId = (Long)DBUtilities.getInstance().getResultObject("ResourceCategory",new Criteria(new Column("ResourceCategory","CATEGORY"),"IT",0),"RESOURCECATEGORYID");
						}
					}
				}
				
				// With no existing mapping, a new ComponentType row is inserted, and its generated
				// COMPONENTTYPEID becomes mapTo. The id is read only after add().
				if(mapTo == null){
					r_productType.set("COMPONENTTYPENAME",ciType);
					if (resourceCatId != null && resourceTypeId != null) {
						r_productType.set("RESOURCECATEGORYID", resourceCatId);
						r_productType.set("RESOURCETYPEID",resourceTypeId);
					}
					dobj1.addRow(r_productType);
					ResourcesUtil.getInstance().add(dobj1);
					productTypeAdded =  true;
					mapTo = ((Long)r_productType.get("COMPONENTTYPEID")).toString();
				}else if(resourceCatId !=null && resourceTypeId != null && (parentCIType == null || "-1".equals(parentCIType.toString()) || baseElementId.toString().equals(parentCIType.toString()))){
					//product type is edited as asset
					form = new SetUpCommonForm();
					form.setResourceType(resourceTypeId.toString());
					form.setCategory(resourceCatId.toString());
					form.setName(ciType);
					Long userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
					saveProductTypeInfo(new Long(mapTo),form,userID);
				}
			} 
			
			// Turning product type off on a mapped top-level type clears MAPTO for the type and
			// its descendants and stops tracking the component type as an asset.
			if("false".equals(createProductType) && (parentCIType == null || "-1".equals(parentCIType.toString()) || baseElementId.toString().equals(parentCIType.toString())) && mapTo != null){
				//clear the component type mapping of this type and its child types
				Vector childVec = getChildCITypeIds(ciTypeID,null);
				UpdateQuery uq = new UpdateQueryImpl("CIType");
				uq.setUpdateColumn("MAPTO",null);		
				Criteria tmpCri = new Criteria(Column.getColumn("CIType", "TYPEID"),childVec.toArray(),8);
				tmpCri = tmpCri.or(new Criteria(Column.getColumn("CIType", "TYPEID"),ciTypeID,0));
				uq.setCriteria(tmpCri);
				ResourcesUtil.getInstance().update(uq);
				//stop tracking the component type as an asset
				AssetUtil.getInstance().donotTrackAsAsset(new Long(mapTo));
				productTypeDeleted = true;
			}
			logger.log(Level.FINE,"parentCIType===" + parentCIType);
			String parentCITypeName = null;
			// A type with a real parent inherits the parent's mapping. The parent's MAPTO wins
			// over OTHERMAPTO, and if the parent has neither, both are cleared.
			if (parentCIType != null && !"-1".equals(parentCIType.toString()) && !baseElementId.toString().equals(parentCIType.toString())) {
				Object parentMapTo = getCITypeMapToId(new Long(parentCIType.longValue()));
				Object parentOtherMapTo = getCITypeOtherMapTo(new Long(parentCIType.longValue()));
				if (parentMapTo != null) {
					mapTo = parentMapTo.toString();
					otherMapTo = null;
				}else if(parentOtherMapTo!=null){
					otherMapTo= parentOtherMapTo.toString();
					mapTo = null;
				}else{
					mapTo = null;
					otherMapTo = null;
				}
				parentCITypeName = getCITypeName(new Long(parentCIType.longValue()));
				// Under the edited "User" type, when the parent has no OTHERMAPTO, the type keeps
				// its own stored OTHERMAPTO.
				if(parentOtherMapTo==null && CMDBUtil.getInstance().getEditedCIType("User").equals(parentCITypeName)){
					otherMapTo = (String)ciTypeRow1.get("OTHERMAPTO");
				}
			}

			String oldCITypeName = null;
			if (ciTypeID != null) {
				String addprevParentCITypeId = null;
	 			Row ciTypeRow = daob.getRow("CIType");
	 			oldCITypeName = (String) ciTypeRow.get("TYPENAME");
				if(ciType != null && !"".equals(ciType.trim())) {
					ciTypeRow.set("TYPENAME",ciType);	
					ciTypeRow.set("DESCRIPTION",description);
					// These reads still see the stored mapping, because MAPTO and OTHERMAPTO are
					// only set further down.
					if(ciTypeRow.get("MAPTO")!=null){ 
						prevMapTo = ciTypeRow.get("MAPTO").toString();
					}
					if(ciTypeRow.get("OTHERMAPTO")!=null){
						prevOthMapTo = (String)ciTypeRow.get("OTHERMAPTO").toString();
					}
	 				logger.log(Level.FINE,"CITypeDescription="+description);
		 				// "User" and "SupportGroup" go to OTHERMAPTO and clear MAPTO. "-1" leaves
		 				// both columns as they are. Any other value must parse as a Long.
		 				if(mapTo != null){
			 				if(mapTo.equals("User") || mapTo.equals("SupportGroup")){
			 					ciTypeRow.set("OTHERMAPTO",otherMapTo);
			 					ciTypeRow.set("MAPTO",null);
			 				}else if(!mapTo.equals("-1")){
			 					ciTypeRow.set("MAPTO",new Long(mapTo));
			 					ciTypeRow.set("OTHERMAPTO",null);
			 				}
		 				}

				}
 				// Source field mappings of this type are deleted when its component type mapping
 				// changes.
 				if(prevMapTo!=null && !"null".equalsIgnoreCase(prevMapTo) && !prevMapTo.equalsIgnoreCase(mapTo)){
 					deleteAssSourceFields(ciTypeID);
 				}
				// Passed to updateParentCITypeValues as "None", "Add" or "Update".
				String changesInAsset =  "None";
 				if(prevMapTo==null && mapTo!=null){
					changesInAsset =  "Add";
				}
				if(prevMapTo!=null && mapTo!=null && prevMapTo!=mapTo){
					changesInAsset =  "Update";
				}
				// The logo is updated on the row before it is saved, so both changes go into the
				// same update.
				updateCITypeLogo(baseElementId,ciTypeID,existingParentType,currentParentCITypeId,ciTypeRow);
				daob.updateRow(ciTypeRow);
				ResourcesUtil.getInstance().update(daob);
				logger.log(Level.FINE, "the mapTo====="+mapTo);
				logger.log(Level.FINE, "changesInAsset ::::::1"+changesInAsset);
			if("true".equals(createProductType)) {
				if(mapTo != null) {
	 				// Propagates the new mapping to every id from getChildCITypeIds. That list was
	 				// fetched before the hierarchy was changed.
	 				DBUtilities.getInstance().updateColumnStatus("CIType","MAPTO",new Long(mapTo ),new Criteria(Column.getColumn("CIType", "TYPEID"),childCITypeIds.toArray(),8));
	 	 		}else{
	 	 			DBUtilities.getInstance().updateColumnStatus("CIType","MAPTO",null,new Criteria(Column.getColumn("CIType", "TYPEID"),childCITypeIds.toArray(),8));
	 	 		}
			}
				if (otherMapTo != null) {
					DBUtilities.getInstance().updateColumnStatus("CIType", "OTHERMAPTO",otherMapTo,new Criteria(Column.getColumn("CIType", "TYPEID"),childCITypeIds.toArray(),8));
				}else{
					// When OTHERMAPTO is null, descendants are cleared unless the parent (or this
					// type, when there is no parent) is the edited "User" type.
					if(parentCITypeName == null){
						parentCITypeName = getCITypeName(ciTypeID);
					}
					if(!CMDBUtil.getInstance().getEditedCIType("User").equals(parentCITypeName)){
						DBUtilities.getInstance().updateColumnStatus("CIType", "OTHERMAPTO",null,new Criteria(Column.getColumn("CIType", "TYPEID"),childCITypeIds.toArray(),8));
					}
				}
				// The hierarchy row is read again, because daob now holds the saved CIType row.
				sq = new SelectQueryImpl(new Table("CITypeHierarchy"));
				sq.addSelectColumn(new Column("CITypeHierarchy", "*"));
				Criteria cr1 = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0);
				sq.setCriteria(cr1);
				daob = DataAccessUtil.getInstance().get(sq);
				if(daob.containsTable("CITypeHierarchy")){
					Row ciTypeHiRow = daob.getFirstRow("CITypeHierarchy");
					addprevParentCITypeId = ciTypeHiRow.get("PARENTTYPEID").toString();
					// A real parent is written with a fresh CHILDLEVEL. Parent-dependent values,
					// relationships and FK flags are only redone when the parent actually changed.
					// With the same parent, they are only redone when a product type was added or
					// deleted.
					if (parentCIType != null && new Long(parentCIType.longValue()).longValue() != -1L) {
						ciTypeHiRow.set("PARENTTYPEID", parentCIType);
						ciTypeHiRow.set("CHILDLEVEL", getSiblingId(parentCIType));
					    daob.updateRow(ciTypeHiRow);
						ResourcesUtil.getInstance().update(daob);					   
						if(!addprevParentCITypeId.equalsIgnoreCase(parentCIType.toString())){
							logger.log(Level.FINE, "---1==");
							updateParentCITypeValues(ciTypeID,new Long(addprevParentCITypeId),parentCIType,changesInAsset,mapTo);
							addForeignKey = true;
							addcurrentParentCITypeId = parentCIType;
							deleteForeignKey = true;
							prevParentCITypeId = new Long(addprevParentCITypeId);
							updateCIRelatioships(ciTypeID,new Long(addprevParentCITypeId));
						}else{
							if(productTypeAdded){
								logger.log(Level.FINE, "---2==");
								updateParentCITypeValues(ciTypeID,new Long(addprevParentCITypeId),parentCIType,changesInAsset,mapTo);
								addForeignKey = false;
								deleteForeignKey = false;
							}else if(productTypeDeleted){
								logger.log(Level.FINE, "---3==");
								updateParentCITypeValues(ciTypeID,new Long(addprevParentCITypeId),null,null,mapTo);
								addForeignKey = false;
								deleteForeignKey = false;
							}
						}
					} else {						
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID,0));
						if(!"null".equalsIgnoreCase(addprevParentCITypeId)){
							logger.log(Level.FINE, "---4==");
							updateParentCITypeValues(ciTypeID,new Long(addprevParentCITypeId),null,changesInAsset,mapTo);
							addForeignKey = true;
							addcurrentParentCITypeId = null;
							deleteForeignKey = true;
							prevParentCITypeId = new Long(addprevParentCITypeId);
						}
					}
				}else{
					// First-time parent assignment inserts the hierarchy row. No FK flags are set
					// on this path.
					if(parentCIType!=null && new Long(parentCIType.longValue()).longValue()!=-1L){
						DataObject daob1 = ResourcesUtil.getInstance().constructDataObject();
						Row row = new Row("CITypeHierarchy");
						row.set("TYPEID", ciTypeID);
						row.set("PARENTTYPEID", parentCIType);
						row.set("CHILDLEVEL",getSiblingId(parentCIType));
						daob1.addRow(row);
						ResourcesUtil.getInstance().add(daob1);
						logger.log(Level.FINE, "---3==");
						updateParentCITypeValues(ciTypeID,null,parentCIType,changesInAsset,mapTo);
					}
				}

				
				
				boolean isFirst = true;
				// Each listed type's CHILDLEVEL becomes its parent's CHILDLEVEL plus 1, with a
				// missing parent level treated as 0. For example, a parent at level 2 gives 3.
				// Parent levels come from the snapshot loaded before the loop, so levels written
				// earlier in this loop are not seen by later entries.
				if(childCITypeIds.size()>1){
					DataObject allciTypesDo = getAllCITypes();
					for(int i=0;i<childCITypeIds.size();i++){
						cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), (Long)childCITypeIds.get(i), 0);
						parentCIType = (Long)allciTypesDo.getValue("CITypeHierarchy", "PARENTTYPEID",cr);
						Criteria parentSibLevelCr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), parentCIType, 0);
						Long parentSibLevel = 0L;
						if(allciTypesDo.getValue("CITypeHierarchy", "CHILDLEVEL",parentSibLevelCr)!=null){
							parentSibLevel = (Long)allciTypesDo.getValue("CITypeHierarchy", "CHILDLEVEL",parentSibLevelCr);
						}
						DBUtilities.getInstance().updateColumnStatus("CITypeHierarchy", "CHILDLEVEL",parentSibLevel+1,cr);
					}
				}

				// A non-default type that leaves Base Element with a changed mapping stops
				// tracking its old component type as an asset.
				if(!isDefault && baseElementId.toString().equalsIgnoreCase(addprevParentCITypeId) && prevMapTo!=null && mapTo!=null && !prevMapTo.toString().equals(mapTo.toString())){
					logger.log(Level.INFO,"deleting the component type becuse we are moving the asset type asset to child of another asset type.");
					AssetUtil.getInstance().donotTrackAsAsset(new Long(prevMapTo));
				}
			}
		     ResourcesUtil.getInstance().getUserTransaction().commit();
			 boolean isModuleNewlyAdded = false;
		     // The report module is rebuilt when the type gains, loses or changes its parent. The
		     // parent module id is looked up by the old type name.
		     if (existingParentType == null && currentParentCITypeId != null) {
					DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0));
					typeObj.getFirstRow("CIType");
					DataObject reportDO = ReportUtil.getInstance().getModuleNames();
					Criteria parentIdCr = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), oldCITypeName, 0,false);
					Long reportParentId = (Long) reportDO.getValue("Report_Modules", "MODULE_ID", parentIdCr);
						deleteReportEntries(oldCITypeName);
						addReportModuleEntry(typeObj, resourceType, reportParentId);
						isModuleNewlyAdded = true;
				}
				else if (existingParentType != null && currentParentCITypeId == null) {
					DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0));
					typeObj.getFirstRow("CIType");
					DataObject reportDO = ReportUtil.getInstance().getModuleNames();
					Criteria parentIdCr = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), oldCITypeName, 0,false);
					Long reportParentId = (Long) reportDO.getValue("Report_Modules", "MODULE_ID", parentIdCr);
					deleteReportEntries(oldCITypeName);
					addReportModuleEntry(typeObj, resourceType, reportParentId);
					isModuleNewlyAdded = true;
				}
				// both the existing and the current parent type are set, but they differ
				else if (existingParentType != null && currentParentCITypeId != null && (new Long(existingParentType.longValue()).longValue() != new Long(currentParentCITypeId.longValue()).longValue())) {
					DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0));
					typeObj.getFirstRow("CIType");
					DataObject reportDO = ReportUtil.getInstance().getModuleNames();
					Criteria parentIdCr = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), oldCITypeName, 0,false);
					Long reportParentId = (Long) reportDO.getValue("Report_Modules", "MODULE_ID", parentIdCr);
						deleteReportEntries(oldCITypeName);
						addReportModuleEntry(typeObj, resourceType, reportParentId);
						isModuleNewlyAdded = true;
				}
		     
				// Gaining or losing a resource type rebuilds report entries for each listed type,
				// each under its own parent, or only for this type when the list has one entry.
				if (dbResTypeId == null && currentResTypeId!= null) {
					if (childCITypeIds.size()>1) {
						DataObject allciTypesDo = getAllCITypes();
						for (int i = 0; i < childCITypeIds.size(); i++) {
							DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), (Long) childCITypeIds.get(i), 0));
							cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), (Long) childCITypeIds.get(i), 0);
							Long reportParentId = (Long) allciTypesDo.getValue("CITypeHierarchy","PARENTTYPEID", cr);
							String ciTypeName = (String) typeObj.getFirstValue("CIType", "TYPENAME");
							deleteReportEntries(ciTypeName);
							addReportModuleEntry(typeObj, currentResTypeId.toString(), reportParentId);
						}
					} else {
						DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0));
						typeObj.getFirstRow("CIType");
						deleteReportEntries(oldCITypeName);
						DataObject reportDO = ReportUtil.getInstance().getModuleNames();
						Criteria parentIdCr = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), oldCITypeName, 0,false);
						Long reportParentId = (Long) reportDO.getValue("Report_Modules", "MODULE_ID", parentIdCr);
						addReportModuleEntry(typeObj, currentResTypeId.toString(), reportParentId);
					}
					isModuleNewlyAdded = true;
				}
				else if(dbResTypeId != null && currentResTypeId== null){
					if (childCITypeIds.size()>1) {
						DataObject allciTypesDo = getAllCITypes();
						for (int i = 0; i < childCITypeIds.size(); i++) {
							DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), (Long) childCITypeIds.get(i), 0));
							cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), (Long) childCITypeIds.get(i), 0);
							Long reportParentId = (Long) allciTypesDo.getValue("CITypeHierarchy","PARENTTYPEID", cr);
							String ciTypeName = (String) typeObj.getFirstValue("CIType", "TYPENAME");
							deleteReportEntries(ciTypeName);
							addReportModuleEntry(typeObj, null, reportParentId);
						}
					} else {
						DataObject typeObj = DataAccessUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0));
						typeObj.getFirstRow("CIType");
						DataObject reportDO = ReportUtil.getInstance().getModuleNames();
						Criteria parentIdCr = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), oldCITypeName, 0,false);
						Long reportParentId = (Long) reportDO.getValue("Report_Modules", "MODULE_ID", parentIdCr);
						deleteReportEntries(oldCITypeName);
						addReportModuleEntry(typeObj, null, reportParentId);
					}
					isModuleNewlyAdded = true;
				}else if(dbResTypeId != null && currentResTypeId!= null && dbResTypeId.longValue()!= currentResTypeId.longValue()){
				}
		     
		     
		     // The existing report module is only renamed when it was not rebuilt above.
		     if(!isModuleNewlyAdded && !oldCITypeName.equals(ciType)){
	              DataObject repModuleDO = DataAccessUtil.getInstance().get("Report_Modules",new Criteria(Column.getColumn("Report_Modules","MODULE_NAME"), oldCITypeName, 0));
	              if(repModuleDO != null && repModuleDO.containsTable("Report_Modules")){
	                Row repModuleRow = repModuleDO.getFirstRow("Report_Modules");
	                repModuleRow.set("MODULE_NAME", ciType);
	                repModuleDO.updateRow(repModuleRow);
	                ResourcesUtil.getInstance().update(repModuleDO);
	              }
			 }
				// Newly created report modules also get the type's attribute report entries.
				if (isModuleNewlyAdded) {
				    DataObject attrDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(ciTypeID);
					addReportEntry(attrDo);
				}
			} catch (Exception e) {
			AssetUtil.rollback();
			throw e;
		}		 
		
		//update the table FK definitions to match the new parent type
		if(deleteForeignKey || addForeignKey || productTypeAdded || productTypeDeleted){
			String tableName = getCITypeTableName(ciTypeID);
			if(deleteForeignKey){
				//delete the fk relationship to parent table
				removeTableFKDef(tableName, prevParentCITypeId);
			}
			if(addForeignKey){
				//add the fk relationship from current table to the new parent table
				addTableFKDef(tableName, addcurrentParentCITypeId);
			}

			//add a base record in each type table for the CIs of this type and its child types
			if((deleteForeignKey && addForeignKey) || productTypeAdded || productTypeDeleted){
				try {
					Vector childCITypeIds = getChildCITypeIds(ciTypeID, null);
					Criteria cr = new Criteria(Column.getColumn("CI", "CITYPEID"), childCITypeIds.toArray(), 8);
					DataObject ciTypeAttDo = DataAccessUtil.getInstance().get("CI", cr);					
					if(!ciTypeAttDo.isEmpty() && ciTypeAttDo.containsTable("CI") ){
						DataObject daob = ResourcesUtil.getInstance().constructDataObject();					
						Iterator ciRows = ciTypeAttDo.getRows("CI");
						while(ciRows.hasNext()){
							Row ciRow = (Row) ciRows.next();
							Long  ciType = (Long)ciRow.get("CITYPEID");
							// The same descendant list is fetched again for each CI.
							Vector childIds = getChildCITypeIds(ciTypeID, null);
				 			for(int i = 0; i < childIds.size(); i++){
				 				Long citype = (Long)childIds.get(i);
				 				tableName = getCITypeTableName(citype);
				 				Row newRow = new Row(tableName);
								newRow.set("CIID", (Long)ciRow.get("CIID"));
								//create data objects for adding the base record to all the classes
								daob.addRow(newRow);
				 				if(citype.toString().equals(ciRow.get("CITYPEID").toString())){
				 					//stop once the CI's own type is reached
				 					break;
				 				}
				 			}
						}				
						ResourcesUtil.getInstance().add(daob);
					}
				} catch (Exception e) {
					AssetUtil.rollback();
					throw e;
				}
			}
		}
		// The system log entry is written only after every step above has succeeded.
		ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "CIType", "Updated CIType : "+getCIType(ciTypeID), "", 2, 2);
		
		
	}
}
