package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

	private static Logger logger;

    /**
     * Links the software CI in the first CI row to a workstation CI in both directions. A
     * workstation CI id or type id that is not supplied is looked up from resId. Rows are only
     * added to ciDo here, not persisted.
     */
    public DataObject addSWRelationshipDetails(DataObject ciDo, Object resId, Object wsCIID, Long wsCiTypeId) throws Exception {
    	logger.log(Level.FINE, "Inside adding the Relationship for SW : {0}",new Object[]{resId});
    	if (wsCIID == null) {
            wsCIID = getInstance().getConfigurationItemID(resId);
        }
        Row ciRow = ciDo.getFirstRow("CI");
        Long ciTypeId1 = (Long) ciRow.get("CITYPEID");
        if (wsCiTypeId == null) {
            wsCiTypeId = getInstance().getCITypeId((Long) wsCIID);
        }
            DataObject relTypesDO = getAllRelationshipTypes();
            Long relationshipTypeId = getInstance().getInternalRelTypeId("Runs On");
            DataObject relDO = getAllRelationships();
            // Ancestor type ids are copied into long arrays because the IN criteria below take
            // arrays. A null element would fail on unboxing.
            Vector parentCITypeIds = getParentCITypeIds(ciTypeId1, null);
            Vector wsParentCITypeIds = getParentCITypeIds(wsCiTypeId, null);
            long parentCITypeIdsArray[] = new long[parentCITypeIds.size()];
            long wsParentCITypeIdsArray[] = new long[wsParentCITypeIds.size()];
            for (int i = 0; i < parentCITypeIds.size(); i++) {
                parentCITypeIdsArray[i] = (Long) parentCITypeIds.get(i);
            }
            for (int i = 0; i < wsParentCITypeIds.size(); i++) {
                wsParentCITypeIdsArray[i] = (Long) wsParentCITypeIds.get(i);
            }
            // Forward relationship: software CI -> workstation CI
            Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), parentCITypeIdsArray, QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), wsParentCITypeIdsArray, QueryConstants.IN));
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId, QueryConstants.EQUAL));

            logger.log(Level.FINE, "relDO " + relDO + " cr " + cr);
            // Ancestor types are matched on both sides, so a relationship defined on a parent CI
            // type applies here. This assumes a matching row exists, and the first match is taken.
            Row relationshipRow = relDO.getRow("Relationship", cr);
            Long relationshipId = (Long) relationshipRow.get("RELATIONSHIPID");
            Row ciRelationshipsRow1 = new Row("CIRelationships");
            ciRelationshipsRow1.set("CIID", ciRow.get("CIID"));
            ciRelationshipsRow1.set("CIID2", wsCIID);
            ciRelationshipsRow1.set("RELATIONSHIPID", relationshipId);
            ciRelationshipsRow1.set("RELATIONSHIPTYPEID", relationshipTypeId);
            ciDo.addRow(ciRelationshipsRow1);
            // Reverse relationship uses the parent relationship type of the forward one
            Criteria cr1 = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), relationshipTypeId, QueryConstants.EQUAL);
            Row relTypeHierarchyRow = relTypesDO.getRow("RelationshipTypeHierarchy", cr1);
            // The reverse relationship uses the parent of the "Runs On" type in
            // RelationshipTypeHierarchy, so the hierarchy must hold a row whose CHILDRTID is that
            // type.
            relationshipTypeId = (Long) relTypeHierarchyRow.get("PARENTRTID");
            // Same lookup as the forward one with the two type arrays swapped, so the workstation
            // side is CITYPEID1.
            cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), wsParentCITypeIdsArray, QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), parentCITypeIdsArray, QueryConstants.IN));
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId, QueryConstants.EQUAL));
            relationshipRow = relDO.getRow("Relationship", cr);
            relationshipId = (Long) relationshipRow.get("RELATIONSHIPID");
            Row ciRelationshipsRow2 = new Row("CIRelationships");
            ciRelationshipsRow2.set("CIID2", ciRow.get("CIID"));
            ciRelationshipsRow2.set("CIID", wsCIID);
            ciRelationshipsRow2.set("RELATIONSHIPID", relationshipId);
            ciRelationshipsRow2.set("RELATIONSHIPTYPEID", relationshipTypeId);
            ciDo.addRow(ciRelationshipsRow2);
            Row ciRelAttributesRow = new Row("CIRelAttributes");
            // The CIRelAttributes and CIRelationshipsHierarchy rows take their ids from the two
            // CIRelationships rows, so both of those rows must be added before these are built.
            ciRelAttributesRow.set("RELDID2", ciRelationshipsRow2.get("CIRELATIONSHIPID"));
            ciRelAttributesRow.set("RELDID1", ciRelationshipsRow1.get("CIRELATIONSHIPID"));
            ciDo.addRow(ciRelAttributesRow);
            Row ciRelationshipsHierarchyRow = new Row("CIRelationshipsHierarchy");
            ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID", ciRelationshipsRow1.get("CIRELATIONSHIPID"));
            ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID2", ciRelationshipsRow2.get("CIRELATIONSHIPID"));
            ciDo.addRow(ciRelationshipsHierarchyRow);
    		if(ciDo.containsTable("SoftwareInstallation")){
    			Row softwareInstalltionRow = ciDo.getFirstRow("SoftwareInstallation");
    			// The SoftwareInstallation row is linked to the new relationship pair through the
    			// PRIMARYKEYID of the CIRelAttributes row added just above.
    			softwareInstalltionRow.set("PRIMARYKEYID", ciRelAttributesRow.get("PRIMARYKEYID"));
    			ciDo.updateRow(softwareInstalltionRow);
    			logger.log(Level.FINE, " Software Installtion Row +: {0}",new Object[]{ciDo.getFirstRow("SoftwareInstallation").toString()});
    		}
        return ciDo;
    }
    
    /**
     * True only when the CI type maps to a component type whose name equals the edited "Server"
     * product type. An unknown type or a null MAPTO gives false.
     */
    public boolean isServerForCIType(Long ciTypeID) throws Exception {
        DataObject ciTypeDO = getAllCITypesWithCompType();
        Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, QueryConstants.EQUAL);
        Row ciTypeRow = ciTypeDO.getRow("CIType", cr);
        if (ciTypeRow != null) {
            Long mapTo = (Long) ciTypeRow.get("MAPTO");
            if (mapTo != null) {
                cr = new Criteria(new Column("ComponentType", "COMPONENTTYPEID"), mapTo, QueryConstants.EQUAL);
                Row compTypeRow = ciTypeDO.getRow("ComponentType", cr);
                String typeName = (String) compTypeRow.get("COMPONENTTYPENAME");
                if (typeName.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * For each "Runs" relationship from a Workstation or Server type, or any of their child types,
     * to ciTypeID, adds a RelationshipAttributes row to attDO and adds the attribute column to
     * both related views. Errors outside the view step are logged and rethrown.
     */
    public static DataObject updateSWInstallationAtt(DataObject attDO, Long ciTypeID, Long attributeID, String displayName, boolean sortEnable, boolean isDateTime) throws Exception {
        try {
            Long wsID = getInstance().getCITypeId(getInstance().getEditedCIType("Workstation"));
            Long serverID = getInstance().getCITypeId(getInstance().getEditedCIType("Server"));
            Vector wsIDsVec = getChildCITypeIds(wsID, null);
            Vector serverIDsVec = getChildCITypeIds(serverID, null);
            SelectQuery sq = new SelectQueryImpl(new Table("Relationship"));
            sq.addSelectColumn(new Column("Relationship", "RELATIONSHIPID"));
            Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID2"), ciTypeID, QueryConstants.EQUAL);
            Criteria cr1 = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), wsIDsVec.toArray(), QueryConstants.IN);
            Criteria cr2 = cr1.or(new Criteria(Column.getColumn("Relationship", "CITYPEID1"), serverIDsVec.toArray(), QueryConstants.IN));
            cr = cr.and(cr2);
            Criteria relTypeCr = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), getInstance().getInternalRelTypeId("Runs"), QueryConstants.EQUAL);
            cr = cr.and(relTypeCr);
            sq.setCriteria(cr);
            // Grouping by VIEWNAME yields one relationship per view, so each view gets the column
            // added once.
            List list = new ArrayList(2);
            list.add(Column.getColumn("Relationship", "VIEWNAME"));
            GroupByClause gbc = new GroupByClause(list);
            sq.setGroupByClause(gbc);
            sq = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
            // Wrap every selected column in MAX() so the GROUP BY query is valid
            List colsList = sq.getSelectColumns();
            Iterator itr = colsList.iterator();
            while (itr.hasNext()) {
                Column c = (Column) itr.next();
                sq.removeSelectColumn(c);
                Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
                sq.addSelectColumn(cc1);
            }
            logger.log(Level.FINE, "swInstallation Querry: {0}", RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject resDo = DataAccessUtil.getInstance().get(sq);
			if(!resDo.isEmpty()&&resDo.containsTable("Relationship")){
            	Iterator iterRelRow=resDo.getRows("Relationship");
            	while (iterRelRow.hasNext()) {
            		Row relRow=(Row)iterRelRow.next();
            		Long parRelId=(Long)relRow.get("RELATIONSHIPID");
            		Long chRelId=getRelationHierarchy(parRelId);
            		Row relAttRow=new Row("RelationshipAttributes");
            		relAttRow.set("RELATIONSHIPID", parRelId);
            		relAttRow.set("RELATIONSHIPID2", chRelId);
            		relAttRow.set("ATTRIBUTEID",attributeID);
            		attDO.addRow(relAttRow);
					String parViewName=(String)DBUtilities.getInstance().getResultObject("Relationship", new Criteria(new Column("Relationship","RELATIONSHIPID"), parRelId,QueryConstants.EQUAL), "VIEWNAME");
					String childViewName=(String)DBUtilities.getInstance().getResultObject("Relationship", new Criteria(new Column("Relationship","RELATIONSHIPID"), chRelId,QueryConstants.EQUAL), "VIEWNAME");
					try {
							// Column alias is "ATTRIBUTE_" plus the id, e.g. attribute 42 gives
							// "ATTRIBUTE_42". A failure here is logged only, so the
							// RelationshipAttributes row is still added and the remaining views
							// are still processed.
							addColumnToViewConfig(parViewName,"ATTRIBUTE_"+attributeID,displayName,sortEnable,isDateTime,false);
							addColumnToViewConfig(childViewName, "ATTRIBUTE_"+attributeID, displayName, sortEnable, isDateTime,false);
					} catch (Exception e) {
						e.printStackTrace();
						logger.log(Level.INFO, "error occured adding column to view == "+e);
					}
				}
            }
           return attDO;
        } catch (Exception e) {
            logger.log(Level.INFO, "error occured updateSWInstallationAtt == " + e);
            throw e;
        }
    }

    /**
     * A no-op when no CITypeAttribute row has this id. Otherwise only the first row found is
     * updated.
     */
    public static void updateCITypeAttIndex(Long attributeID, Integer attIndex) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("CITypeAttribute"));
        sq.addSelectColumn(new Column("CITypeAttribute", "*"));
        Criteria cr = new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject ciTypeAttDo = DataAccessUtil.getInstance().get(sq);
        if (!ciTypeAttDo.isEmpty() && ciTypeAttDo.containsTable("CITypeAttribute")) {
            Row relRow = ciTypeAttDo.getFirstRow("CITypeAttribute");
            relRow.set("ATTRIBUTE_INDEX", attIndex);
            ciTypeAttDo.updateRow(relRow);
            ResourcesUtil.getInstance().update(ciTypeAttDo);
        }
    }

    /**
     * Sets the display name of one column in the view's column configuration and in the table
     * columns of the view and all its personalized copies.
     */
    public static void updateMickyColDisplayNames(String viewName, String colAliase, String displayName) throws Exception {
    	Long id=ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
		Criteria mcAccolumnCr = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, QueryConstants.EQUAL);
		mcAccolumnCr = mcAccolumnCr.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), colAliase, QueryConstants.EQUAL));
		ArrayList persViewNameIds=ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);
		Criteria mcActableCr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewNameIds.toArray(), QueryConstants.IN);
		mcActableCr = mcActableCr.and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), colAliase, QueryConstants.EQUAL));
		updateMickyColDisplayNames(mcAccolumnCr, mcActableCr, displayName);
	}

	/**
	 * Both DataObjects are updated and saved separately, one after the other.
	 */
	private static void updateMickyColDisplayNames(Criteria mcAccolumnCr, Criteria mcActableCr, String attName) throws Exception {
		SelectQuery sqAcCol = new SelectQueryImpl(new Table("ACColumnConfiguration"));
		sqAcCol.addSelectColumn(new Column("ACColumnConfiguration", "*"));
		sqAcCol.setCriteria(mcAccolumnCr);
		DataObject acColDo = DataAccessUtil.getInstance().get(sqAcCol);
		acColDo.set("ACColumnConfiguration", "DISPLAYNAME", attName);
		ResourcesUtil.getInstance().update(acColDo);
		SelectQuery sqAcTable = new SelectQueryImpl(new Table("ACTableColumns"));
		sqAcTable.addSelectColumn(new Column("ACTableColumns", "*"));
		sqAcTable.setCriteria(mcActableCr);
		DataObject acTableDo = DataAccessUtil.getInstance().get(sqAcTable);
		acTableDo.set("ACTableColumns", "DISPLAYNAME", attName);
		ResourcesUtil.getInstance().update(acTableDo);
	}

    /**
     * Updates an attribute's name, description, default value and pick values from request
     * parameters. A changed name is renamed in every list view that shows the column. Returns
     * attributeID unchanged.
     */
    public static Long updateCIAttribute(HttpServletRequest request, Long attributeID, Long ciTypeID) throws Exception {
        String[] pickListValues;
        DataObject pickListDO = ResourcesUtil.getInstance().constructDataObject();
        DataObject daob = getAttributeDO(attributeID);
        Row attRow = daob.getFirstRow("Attributes");
        SDResourceBundle bnd = new SDResourceBundle(request);
       	String prevDisplayName=(String)attRow.get("ATTRIBUTE");
       	// If the stored name has no bundle entry, the raw stored name is kept.
       	try {
			prevDisplayName=bnd.getString(prevDisplayName);
		} catch (Exception e) {
		}
        String colName = (String) attRow.get("COLUMNNAME");
		// An empty or null COLUMNNAME falls back to the source field's column name. That name is
		// used only if it is non-empty.
		if("".equals(colName) || colName == null){
			Long SrcFieldID = (Long) attRow.get("SOURCEFIELDID");
			if(SrcFieldID!=null){
			DataObject sourceFieldsDO = null;
			SelectQuery sq = null;
			sq = new SelectQueryImpl(new Table("SourceFields"));
			sq.addSelectColumn(new Column("SourceFields", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), SrcFieldID, QueryConstants.EQUAL);
			// The whole SourceFields table is fetched, and the row is then picked in memory by
			// SOURCEFIELDID.
			sourceFieldsDO = DataAccessUtil.getInstance().get(sq);
			Row sourceFieldRow = sourceFieldsDO.getRow("SourceFields", criteria);
			String colmName=(String)sourceFieldRow.get("COLUMNNAME");
			if(!"".equals(colmName) && colmName != null){
				colName=colmName;
			}
			}
		}
        logger.log(Level.FINE, "attID==" + attributeID + "===citypeID=" + ciTypeID);
        String viewName = getCITypeViewName(ciTypeID);
        // In IT helpdesk mode, the Workstation and Server types use fixed view names instead of
        // the one stored for the type.
        if(MDHSettings.getInstance().isITHelpdesk())
        {
    	   if((getInstance().getCITypeId(getInstance().getEditedCIType("Workstation"))).intValue() == ciTypeID.intValue())
    	   {
    		   viewName = "WorkstationView";
    	   }
    	   else if((getInstance().getCITypeId(getInstance().getEditedCIType("Server"))).intValue() == ciTypeID.intValue())
    	   {
    		   viewName = "Server_CITypeView";
    	   }
        }
        Long currSourceFieldId = null;
        String currDataType = request.getParameter("dataType");
        String currFieldType = request.getParameter("fieldType");
        String attName = request.getParameter("attName");
        String attDescription = request.getParameter("attDescription");
        String attDefaultValue = request.getParameter("attDefaultValue");
        // The literal string "null", in any case, counts as no source field.
        if (request.getParameter("sourceField") != null && !"null".equalsIgnoreCase(request.getParameter("sourceField"))) {
            currSourceFieldId = Long.valueOf(request.getParameter("sourceField"));
        }
        String oldAttrName = (String) attRow.get("ATTRIBUTE");
        // This compares against the localized previous name, so an unchanged translated name
        // neither overwrites ATTRIBUTE nor triggers the column rename below.
        if (!(prevDisplayName).equals(attName)) {
            attRow.set("ATTRIBUTE", attName);
        }
    	if(!prevDisplayName.equals(attName)){
			// Rename the column in this CI type's view, its child CI type views and their personalized copies
			Long colConfListId=ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", MDHSettings.getInstance().getPortalViewName(viewName));
			Criteria mcAccolumnCr = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), colConfListId, QueryConstants.EQUAL);
			ArrayList persViewIds=ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);
			Criteria mcActableCr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewIds.toArray(), QueryConstants.IN);
			Vector childTypeIds=getChildCITypeIds(ciTypeID,null);
			Criteria cr=new Criteria(Column.getColumn("CIType", "TYPEID"), childTypeIds.toArray(),QueryConstants.IN);
			DataObject allCITypeDO=getInstance().getAllCITypesDO(cr);
	    	    		Iterator itr = allCITypeDO.getRows("CIType");
	    	    		boolean isRequesterChildView = false;
	    	    		while(itr.hasNext()){
	    	    			Row citypeRow = (Row)itr.next();
	    	    			String mcViewName = (String)citypeRow.get("VIEWNAME");
							colConfListId=ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", MDHSettings.getInstance().getPortalViewName(mcViewName));
							mcAccolumnCr=mcAccolumnCr.or(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), colConfListId, QueryConstants.EQUAL));
							persViewIds=ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(mcViewName);
							mcActableCr=mcActableCr.or(new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewIds.toArray(), QueryConstants.IN));
							if(mcViewName.equals("RequesterView")){
								isRequesterChildView = true;
							}
	    	    		}
	    	    		// A column shown in RequesterView, or in a child type's view that is
	    	    		// RequesterView, is also renamed in AllUserView and its personalized
	    	    		// copies.
	    	    		if(viewName.equals("RequesterView") || isRequesterChildView){
	    	    			persViewIds=ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized("AllUserView");
							colConfListId=ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", "AllUserView");
							mcAccolumnCr=mcAccolumnCr.or(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), colConfListId, QueryConstants.EQUAL));
							mcActableCr=mcActableCr.or(new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewIds.toArray(), QueryConstants.IN));
	    	    		}
			// Added after all the OR branches, so the column alias limits the whole combined
			// criteria, not just the last branch.
			mcAccolumnCr = mcAccolumnCr.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), colName, QueryConstants.EQUAL));
			mcActableCr = mcActableCr.and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), colName, QueryConstants.EQUAL));
			updateMickyColDisplayNames(mcAccolumnCr, mcActableCr, attName);
		}
        // A blank description leaves the stored one unchanged. The parameter must be present,
        // because trim() is called on it.
        if (!("".equals(attDescription.trim()))) {
            attRow.set("DESCRIPTION", attDescription);
        }
        // Only an exactly empty default leaves the stored value unchanged.
        if (!("").equals(attDefaultValue)) {
            attRow.set("DEFAULT_VALUE", attDefaultValue);
        }
        // Existing pick values are deleted first, so the submitted list replaces them. If neither
        // the parameter nor the request attribute holds values, the attribute ends up with none.
        if ("pick-list".equals(currFieldType)) {
            deleteAttPickValues(attributeID);
            pickListValues = request.getParameterValues("fromList");
            if (pickListValues == null && request.getAttribute("pickListValues") != null) {
                pickListValues = (String[]) (String[]) request.getAttribute("pickListValues");
            }
            if (pickListValues != null) {
                for (int i = 0; i < pickListValues.length; i++) {
                    Row pickListRow = new Row("PicklistValues");
                    pickListRow.set("ATTRIBUTEID", attRow.get("ATTRIBUTEID"));
                    pickListRow.set("VALUE", pickListValues[i]);
                    pickListDO.addRow(pickListRow);
                }
            }
        }
        daob.updateRow(attRow);
        daob = ResourcesUtil.getInstance().update(daob);
        if (!pickListDO.isEmpty()) {
            ResourcesUtil.getInstance().add(pickListDO);
        }
        // oldAttrName is the raw stored name read before the update, not the localized one.
        updateReportEntries(daob, oldAttrName);
        ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "CITYPE", "Updated the citype :" + getInstance().getCIType(ciTypeID) + " updated attribute : [ name :" + attName + ",Description :" + attDescription + "]", "", 2, 2);
        return attributeID;
    }

    /**
     * Deletes every pick-list value of the attribute.
     */
    public static void deleteAttPickValues(Long attributeID) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cr);
    }

}
