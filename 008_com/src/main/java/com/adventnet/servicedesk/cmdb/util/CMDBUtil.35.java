package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Utility methods for adding CI relationships and keeping the cached relationship views and
 * business view statistics in line with them.
 */
public class CMDBUtil {

    private static Logger logger;

    /**
     * For each selected ID this builds a forward CIRelationships row (ciId to selected) and a
     * reverse row (selected to ciId). It also builds a CIRelationshipsHierarchy row linking the
     * two, plus attribute rows when the relationship has attribute columns. Everything is
     * persisted by one add call, and then the business views are updated. A null relationshipId
     * means a CI-level relationship, which never gets attribute rows unless the software
     * installation flag is set.
     */
    public DataObject addRelationshipForCI(AddRelationshipForWSForm form) throws Exception {
        String relationshipId = form.getRelationshipId();
        String ciId = form.getciId();
        String[] selectedCIIds = null;
        String relationshipTypeId = form.getRelationshipTypeId();
        boolean isCILevelRelationship = false;
        boolean isAttributeAvailable = false;//relationship carries attribute columns
        if(relationshipId != null)
         {
             selectedCIIds = form.getCheckbox();
         }
        else //CI Level Relationship
         {
             selectedCIIds = form.getCheckbox();
             relationshipTypeId = form.getRelationshipTypeId();
             isCILevelRelationship = true;
         }
        HashMap relAttrMap = form.getAllAttrDataHash();
        boolean isSWIns=false;
        // The flag is set only when the map holds the string "true". It forces the non-CI-level
        // path even with a null relationshipId, so attribute rows are written. Whenever isSWIns is
        // true, relAttrMap is non-null.
        if(relAttrMap != null && relAttrMap.containsKey("isSWIns") && "true".equals(relAttrMap.get("isSWIns")))
        {
        	isSWIns=true;
			isCILevelRelationship=false;
        }
        DataObject dObject = null;
        try {
            dObject = ResourcesUtil.getInstance().constructDataObject();
            String table = null;
            String colName = null;
            String colAliasName = null;
            Vector colVec = new Vector();
            Vector dataTypeVec = new Vector();
            Vector columnAliasVec = new Vector();
            if (! isCILevelRelationship) {
                if(relationshipTypeId != null && relationshipId != null) 
                {
                    Vector relAttributeVec = getInstance().getRelAttributeDetails(new Long(relationshipId));
                    logger.log(Level.FINE," relAttributeVec : {0}relationshipTypeId : {1} relationshipId :{2}",new Object[]{relAttributeVec,relationshipTypeId,relationshipId});
                    
                    if(relAttributeVec != null)
                    {
                        // Index 7 holds the attribute table name, index 3 the data types and index
                        // 4 the column names. colVec and columnAliasVec both come from index 4, so
                        // each alias equals its column name.
                        table = (String)((Vector)relAttributeVec.get(7)).get(0);
                        colVec = (Vector)relAttributeVec.get(4);
                        dataTypeVec = (Vector)relAttributeVec.get(3);
                        columnAliasVec = (Vector)relAttributeVec.get(4);
                    }
                }
                if(isSWIns)
				{
					 // Software installations always use this table, whatever the relationship
					 // details returned.
					 table="SoftwareInstallation";
				}
            }

            // selectedCIIds must be non-null. An empty array adds no rows but still runs the add
            // and the view update.
            for(int ii = 0; ii < selectedCIIds.length; ii++)
            {
                // Entries equal to "on" are not IDs and are skipped.
                if("on".equals(selectedCIIds[ii])) { continue; }
                Row ciRow = null;
                if(isSWIns)
                {
                     String selectedCiId = selectedCIIds[ii];
                     Criteria swCr = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), new Long(selectedCiId), 0);
					 String swName = (String)DBUtilities.getInstance().getResultObject("SoftwareList",swCr,"SOFTWARENAME");
					 Criteria ciCr = new Criteria(Column.getColumn("CI", "CIID"), new Long(ciId), 0);
				     String ciName = (String)DBUtilities.getInstance().getResultObject("CI",ciCr,"CINAME");
					 // In this branch the selected ID is a SoftwareList ID. A new CI is created
					 // for each selected ID, and it becomes the other end of both relationship
					 // rows. Its CIID is read and copied into other rows before anything is
					 // persisted. Those rows stay linked only because they all go into the same
					 // DataObject and the same add call.
					 ciRow = new Row("CI");
					 // A software named "Editor" related to a CI named "WS1" yields the CI name
					 // "Editor (WS1)".
					 ciRow.set("CINAME",swName+" ("+ciName+")");
					 Long ciTypeId = (Long)DBUtilities.getInstance().getResultObject("SoftwareList",swCr,"CITYPEID");
					 ciRow.set("CITYPEID",ciTypeId);
					 ciRow.set("SITEID",AssetUtil.getInstance().getSiteId(Long.valueOf(ciId)));
					 ciRow.set("DESCRIPTION", "This is SWinstallations created from SWRelationship");
					 
					 Row swInfo = new Row("SoftwareInfo");
					 swInfo.set("SOFTWAREID",new Long(selectedCiId));
					 // The installation belongs to the resource behind ciId, not to the new CI.
					 swInfo.set("WORKSTATIONID",getInstance().getResourceID(new Long(ciId)));
					 	 
					 // Per-row form values are keyed as prefix_COLUMN_selectedId.
					 String formElementName1 = "Date_FILECREATEDTIME_" + selectedCiId;
					 
					 if(relAttrMap.containsKey(formElementName1))
					 {
					   String value1 = (String) relAttrMap.get(formElementName1);
					   // An empty date is left unset. A non-empty one must be in yyyy-MM-dd form.
					   if(value1 != null && !"".equals(value1)) { swInfo.set("FILECREATEDTIME",new Long(DateTime.dateInLong(value1,"yyyy-MM-dd"))); }
					 }
					 
					 formElementName1 = "text_FILEVERSION_" + selectedCiId;
					 
					 if(relAttrMap.containsKey(formElementName1))
					 {
					   String value2 = (String) relAttrMap.get(formElementName1);
					   // A present but empty value is stored as the empty string.
					   swInfo.set("FILEVERSION",value2);
			   		 }
			   		 
			   		 formElementName1 = "text_LOCATION_" + selectedCiId;
					 if(relAttrMap.containsKey(formElementName1))
					 {
					   String value3 = (String) relAttrMap.get(formElementName1);
					   swInfo.set("LOCATION",value3);
			   		 }
			   		 else
			   		 {
                        // LOCATION defaults to "-" when the form has no key for it. FILEVERSION
                        // and FILECREATEDTIME are just left unset.
                        swInfo.set("LOCATION","-");
			   		 }
			   		 logger.log(Level.FINE,"ciRow.get(CI.CIID)" + ciRow.get("CIID"));	
				   	 Long systemId=ServiceDeskUtil.getInstance().getSystemUser();
                     swInfo.set("ADDEDBY",systemId);
                     swInfo.set("CIID",ciRow.get("CIID"));
                     dObject.addRow(ciRow);
                     dObject.addRow(swInfo);
                     Row baseElementRow = new Row("BaseElement");
                     baseElementRow.set("CIID", ciRow.get("CIID"));
                     dObject.addRow(baseElementRow);
                     
                }

                String realtionshipText=form.getRelationshipText();
                // For software installations this is still the SoftwareList ID. It is used below
                // only for matching form keys, while the relationship rows point at the new CI.
                String selectedCiId = selectedCIIds[ii];
                Row ciRelationshipsRow1 = new Row("CIRelationships");
                if(realtionshipText != null)
                {
                    ciRelationshipsRow1.set("RELATIONSHIPTEXT",realtionshipText);
                }
                ciRelationshipsRow1.set("CIID", new Long(ciId));
				if(isSWIns)
				{
					 ciRelationshipsRow1.set("CIID2",ciRow.get("CIID"));
				}
				else
				{

					 ciRelationshipsRow1.set("CIID2", new Long(selectedCiId));
				}	
                if(relationshipTypeId != null) { ciRelationshipsRow1.set("RELATIONSHIPTYPEID", new Long(relationshipTypeId)); }
                if(relationshipId != null) { ciRelationshipsRow1.set("RELATIONSHIPID", new Long(relationshipId)); }
                
                Row ciRelationshipsRow2 = new Row("CIRelationships");
                if(realtionshipText != null)
                {
                    ciRelationshipsRow2.set("RELATIONSHIPTEXT",realtionshipText);
                }
				if(isSWIns)
				{
					 ciRelationshipsRow2.set("CIID",ciRow.get("CIID"));
				}
				else
				{

					 ciRelationshipsRow2.set("CIID", new Long(selectedCiId));
				}
                ciRelationshipsRow2.set("CIID2", new Long(ciId));
                // The reverse row uses the counterpart type and relationship from the hierarchy
                // tables. Either may be null when no counterpart exists.
                if(relationshipTypeId != null) { ciRelationshipsRow2.set("RELATIONSHIPTYPEID", getHierarchyRelationshipTypeID(new Long(relationshipTypeId))); }
                if(relationshipId != null) { ciRelationshipsRow2.set("RELATIONSHIPID", getHierarchyRelationshipID(new Long(relationshipId))); }
                
                // Once set, this stays true for later selections. colVec is the same for every
                // selection, so the result does not change between them.
                if(colVec.size() > 0) { isAttributeAvailable = true; }
                
                // Software installations always get an attribute row, even when there are no
                // attribute columns.
                if(isSWIns)
					      isAttributeAvailable = isSWIns;
                
                if(!isCILevelRelationship && isAttributeAvailable)
                {
                    String relID1 = null;
                    String relID2 = null;
                    // When not a software installation, colVec can be non-empty only if
                    // relationshipId was given, so both column names come from the Relationship
                    // table here.
                    if(relationshipId != null) {
                        Criteria ciCr1 = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), new Long(relationshipId), 0);
                        relID1 = (String)DBUtilities.getInstance().getResultObject("Relationship",ciCr1,"RELATTRIBUTECOLUMNNAME");
                        Criteria ciCr2 = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), getHierarchyRelationshipID(new Long(relationshipId)), 0);
                        relID2 = (String)DBUtilities.getInstance().getResultObject("Relationship",ciCr2,"RELATTRIBUTECOLUMNNAME");
                    }
					
					if(isSWIns)
					{
						// The attribute column name of the forward relationship decides which slot
						// gets the forward row. With WORKSTATIONID the forward row goes to
						// RELDID2, otherwise to RELDID1.
						if(relID1 != null && relID1.equals("WORKSTATIONID"))
						{
						  	relID1 = "RELDID2";
							relID2 = "RELDID1";
						}
						else
						{
						  	relID1 = "RELDID1";
							relID2 = "RELDID2";
						}	
					}
                    
                    Row ciRelAttributesRow = new Row("CIRelAttributes");
                    ciRelAttributesRow.set(relID1, ciRelationshipsRow1.get("CIRELATIONSHIPID"));
                    ciRelAttributesRow.set(relID2, ciRelationshipsRow2.get("CIRELATIONSHIPID"));
                    dObject.addRow(ciRelAttributesRow);
                    
                    Row relattributeTableRow = new Row(table);
										
                    // PRIMARYKEYID ties the attribute table row to the CIRelAttributes row built
                    // just above.
                    relattributeTableRow.set("PRIMARYKEYID",ciRelAttributesRow.get("PRIMARYKEYID"));
                    if(isSWIns)
                      relattributeTableRow.set("CIID",ciRow.get("CIID"));

                    for(int colItr = 0; colItr<colVec.size(); colItr++)
                    {
                        colName = (String)colVec.get(colItr);
                        colAliasName = (String)columnAliasVec.get(colItr);
                        // These three values are already stored on the SoftwareInfo row.
                        if(isSWIns && (colName.equals("LOCATION") || colName.equals("FILEVERSION") ||colName.equals("FILECREATEDTIME")))
						{
							continue;
						}
						String dataType = (String)dataTypeVec.get(colItr);
                        if(relAttrMap != null)
                        {
                            Iterator it = relAttrMap.keySet().iterator();
                            while(it.hasNext()) 
                            {
                                String formElementName = (String) it.next();
                                
                                // Form control keys are skipped. A key counts as a value for this
                                // column when it contains both the selected ID and the column name
                                // anywhere in it.
                                if(formElementName.indexOf("checkbox") != -1 || formElementName.equals("action") || formElementName.equals("submit") || formElementName.equals("relationshipId") || formElementName.equals("ciId") || formElementName.equals("relationshipTypeId")) { continue; }
                                if(formElementName.indexOf(selectedCiId)!=-1 && formElementName.indexOf(colName)>=0 && table != null)
                                {
                                    String value = (String) relAttrMap.get(formElementName);
                                    if(value != null && colName != null && !value.equals("null"))
                                    {
                                        logger.log(Level.FINE,"dataType=="+dataType+"=colName="+colName+"=formElementName="+formElementName+"=index="+formElementName.indexOf(colName));
                                        // String values are stored as given. Long and DateTime
                                        // values are skipped when empty, and any other type is
                                        // stored as a string. A non-numeric Long value throws,
                                        // which rolls back the whole call.
                                        if("String".equals(dataType))
                                        {
                                            relattributeTableRow.set(colName.toUpperCase(), value);
                                            continue;
                                        }
                                        if("Long".equals(dataType))
                                        {
                                            if(!"null".equals(value) && !"".equals(value)) { relattributeTableRow.set(colName.toUpperCase(), new Long(value)); }
                                            continue;
                                        }
                                        if("DateTime".equals(dataType))
                                        {
                                            if(value != null && !"".equals(value)) { relattributeTableRow.set(colName.toUpperCase(), new Long(DateTime.dateInLong(value,"yyyy-MM-dd"))); }
                                            continue;
                                        }
                                        relattributeTableRow.set(colName.toUpperCase(), value);
                                    }
                                }
                            }
                        }
                    }
                    dObject.addRow(relattributeTableRow);
                }
                // This row links the forward and reverse rows so they are treated as one
                // relationship.
                Row ciRelationshipsHierarchyRow = new Row("CIRelationshipsHierarchy");
                ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID", ciRelationshipsRow1.get("CIRELATIONSHIPID"));
                ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID2", ciRelationshipsRow2.get("CIRELATIONSHIPID"));
                dObject.addRow(ciRelationshipsHierarchyRow);
                // The forward row is added before the reverse row. updateBusinessViews skips a
                // reverse row that directly follows its forward row.
                dObject.addRow(ciRelationshipsRow1);
                dObject.addRow(ciRelationshipsRow2);
            }
            logger.log(Level.FINE,"Relationship addition: {0}",new Object[]{dObject});
            // Only this call persists anything. Any failure above or here rolls back the
            // transaction and is rethrown as a plain Exception.
            dObject = ResourcesUtil.getInstance().add(dObject);
            updateBusinessViews(dObject);
            return dObject;
        } catch (DataAccessException ae) {
            ae.printStackTrace();
            ServiceDeskUtil.rollback("Exception while rolling back transaction, While adding new relationship.");
            String fmessage = "Exception while rolling back transaction, While adding new relationship";
            logger.log(Level.SEVERE,fmessage,ae);
            // Error code 1001 is reported as a duplicate relationship. Every other code keeps the
            // original message.
            if(ae.getErrorCode() == 1001) throw new Exception("Relationship already added.");
            else throw new Exception("Error : " + ae.getMessage());
        } catch (Exception dae) {
            dae.printStackTrace();
            ServiceDeskUtil.rollback("Exception while rolling back transaction, While adding new relationship.");
            String fmessage = "Exception while rolling back transaction, While adding new relationship";
            logger.log(Level.SEVERE,fmessage,dae);
            throw new Exception("Error : " + dae.getMessage());
        }
    }
    
    /**
     * Reloads the whole RelationshipViewData table into the cache. If the table is empty, the
     * previous cache entry is left as it was.
     */
    private void updateViewDataInCache() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("RELATIONSHIPVIEWDATA");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RelationshipViewData"));
        sq.addSelectColumn(Column.getColumn("RelationshipViewData", "*"));
        DataObject viewDO = DataAccessUtil.getInstance().get(sq);
        if(!viewDO.isEmpty()) {
            CacheUtil.addToCache("RELATIONSHIPVIEWDATA", viewDO, tableNames);
        }
    }
    
    /**
     * Adds a node to every relationship view that shows one end of a new relationship as expanded.
     * The other end becomes an unexpanded child under it. This runs in its own transaction after
     * the relationship rows are already persisted.
     */
    private void updateBusinessViews(DataObject relDO) throws DataAccessException, Exception {
        updateViewDataInCache();
        DataObject viewDO = (DataObject)CacheUtil.getFromCache("RELATIONSHIPVIEWDATA");
        
        if(viewDO == null) return;
        
        DataObject newRVDataDO = DataAccessUtil.getInstance().constructDataObject();
        Iterator it = relDO.getRows("CIRelationships");
        Long ciId = null;
        Long ciId2 = null;
        Long newCI = null;
        Set viewStatsToBeUpdated = new HashSet();
        ResourcesUtil.getInstance().getUserTransaction().begin();
        
        while(it.hasNext()){
            Row r = (Row)it.next();
            // skip the reverse row of the pair handled just before
            if(((Long)r.get("CIID")).equals(ciId2) && ((Long)r.get("CIID2")).equals(ciId)) { continue; }
            ciId = (Long)r.get("CIID");
            ciId2 = (Long)r.get("CIID2");
            Long relId = (Long) r.get("CIRELATIONSHIPID");
            
            Criteria c1 = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId, 0);
            Criteria c2 = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId2, 0);
            Criteria expandedCriteria = new Criteria(Column.getColumn("RelationshipViewData", "ISEXPANDED"), true, 0);
            
            // Rows for either end are visited, but updatedViews limits each view to one new node
            // per relationship.
            Iterator viewIt = viewDO.getRows("RelationshipViewData", c1.or(c2));
            Set updatedViews = new HashSet();
            
            while(viewIt.hasNext()){
                Row vRow = (Row)viewIt.next();
                Long viewId = (Long)vRow.get("VIEWID");
                JSONObject ciObj = new JSONObject();
                Long parentCiid = null;
                Long childCiid = null;
                if(!updatedViews.contains(viewId)) 
                {
                    Criteria c3 = new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, 0);
                    Row viewRow = null;
                    Row t1 = viewDO.getRow("RelationshipViewData", c1.and(c3));
                    Row t2 = viewDO.getRow("RelationshipViewData", c2.and(c3));
                    
                    // If both ends are in the view, a node is added only when at least one is
                    // expanded. If t1 is expanded, ciId is the parent and t2's DATA is copied.
                    // Otherwise ciId2 is the parent and t1's DATA is copied. If neither is
                    // expanded, the view is skipped.
                    if(t1 != null && t2 != null){
                        if((Boolean)t1.get("ISEXPANDED") || (Boolean)t2.get("ISEXPANDED")) {
                            if(!(Boolean)t1.get("ISEXPANDED")) {
                                ciObj = new JSONObject((String)t1.get("DATA"));
                                parentCiid = ciId2;
                                childCiid = ciId;
                            }
                            else {
                                ciObj = new JSONObject((String)t2.get("DATA"));
                                parentCiid = ciId;
                                childCiid = ciId2;
                            }
                        }
                        else continue;
                    }
                    else if((viewRow = viewDO.getRow("RelationshipViewData", c1.and(c3).and(expandedCriteria))) != null) {
                        parentCiid = ciId;
                        childCiid = ciId2;
                    }
                    else if((viewRow = viewDO.getRow("RelationshipViewData", c2.and(c3).and(expandedCriteria))) != null){
                        parentCiid = ciId2;
                        childCiid = ciId;
                    }
                    else continue;                    
                    ciObj.put("CIID", childCiid);
                    newCI = childCiid;
                    Row newRVRow = new Row("RelationshipViewData");
                    newRVRow.set("VIEWID", viewId);
                    newRVRow.set("CIID", childCiid);
                    newRVRow.set("PARENTCIID", parentCiid);
                    // New nodes start collapsed.
                    newRVRow.set("ISEXPANDED", new Boolean(false));
                    newRVRow.set("DATA", ciObj.toString());
                    newRVRow.set("RELATIONSHIPID", relId);
                    newRVDataDO.addRow(newRVRow);
                    viewStatsToBeUpdated.add(viewId);
                }
                updatedViews.add(viewId);
            }
        }
        
        ResourcesUtil.getInstance().add(newRVDataDO);
        
        // Business view statistics are updated only outside the asset build.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()){
            Long[] views = (Long[])viewStatsToBeUpdated.toArray(new Long[viewStatsToBeUpdated.size()]);
            BusinessViewUtil.getInstance().updateBusinessViewStats(views);
        }
        // The cache is refreshed only after commit, so it reflects the added rows.
        ResourcesUtil.getInstance().getUserTransaction().commit();
        updateViewDataInCache();
    }

    /**
     * Adds the CI's counts per module to every BusinessViewStats row for the given views. Request
     * counts go to INCIDENT. Modules other than the four listed are ignored. When all four counts
     * are zero, nothing is queried or updated.
     */
    public void updateBusinessViewStats(Set views, Long ciId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CIInfo_OtherApps"));
        Criteria c = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciId , 0);
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
        DataObject otherAppDO = DataAccessUtil.getInstance().get(sql);
        Long request = new Long(0);
        Long problem = new Long(0);
        Long change = new Long(0);
        Long eChange = new Long(0);
        
        if(!otherAppDO.isEmpty() && otherAppDO.containsTable("CIInfo_OtherApps")) {
            Iterator it = otherAppDO.getRows("CIInfo_OtherApps");
            while(it.hasNext()){
                Row r = (Row)it.next();
                String module = (String)r.get("MODULE");
                if(module.equals("Request"))
                    request = (Long)r.get("COUNT");
                else if(module.equals("Change"))
                    change = (Long)r.get("COUNT");
                else if(module.equals("EmergencyChange"))
                    eChange = (Long)r.get("COUNT");
                else if(module.equals("Problem"))
                    problem = (Long)r.get("COUNT");
            }
        }

        if(!(request == 0 && problem == 0 && change == 0 && eChange == 0)) {
            SelectQuery sql2 = new SelectQueryImpl(Table.getTable("BusinessViewStats"));
            Criteria c2 = new Criteria(Column.getColumn("BusinessViewStats", "VIEWID"), views.toArray(), 8);
            sql2.setCriteria(c2);
            sql2.addSelectColumn(Column.getColumn("BusinessViewStats", "*"));
            DataObject statDO = DataAccessUtil.getInstance().get(sql2);
            
            if(!statDO.isEmpty() && statDO.containsTable("BusinessViewStats")) {
                Iterator statIt = statDO.getRows("BusinessViewStats");
                while(statIt.hasNext()){
                    Row r = (Row)statIt.next();
                    r.set("INCIDENT", ((Long)r.get("INCIDENT") + request));
                    r.set("PROBLEM", ((Long)r.get("PROBLEM") + problem));
                    r.set("CHANGE", ((Long)r.get("CHANGE") + change));
                    r.set("EMERGENCYCHANGE", ((Long)r.get("EMERGENCYCHANGE") + eChange));
                    statDO.updateRow(r);
                }
                ResourcesUtil.getInstance().update(statDO);
            }
        }
    }

    /**
     * Returns the counterpart of givenId in RelationshipTypeHierarchy. The child is returned when
     * givenId is a parent. Otherwise the parent is returned when givenId is a child, and null when
     * it is neither. Only the first matching row is used.
     */
    public Long getHierarchyRelationshipTypeID(Long givenId) throws Exception
    {
        logger.log(Level.FINE," In getHierarchyRelationshipTypeID method ,the given id{0}",new Object[]{givenId});
        Long returnId=null;
        Criteria c = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"),givenId, 0);
        DataObject dO =  DataAccessUtil.getInstance().get("RelationshipTypeHierarchy", c);
        if(dO.containsTable("RelationshipTypeHierarchy")){
            Row row = dO.getFirstRow("RelationshipTypeHierarchy");
            returnId = (Long) row.get("CHILDRTID");
        }
        else
        {
            c = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"),givenId, 0);
            dO =  DataAccessUtil.getInstance().get("RelationshipTypeHierarchy", c);
            if(dO.containsTable("RelationshipTypeHierarchy")){
                Row row = dO.getFirstRow("RelationshipTypeHierarchy");
                returnId = (Long) row.get("PARENTRTID");
            }
        }
        return returnId;
    }

}
