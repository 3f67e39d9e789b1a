/*
 * Builds the JSON that the CI relationship maps draw from. It makes nodes for configuration items
 * (CIs) and for CI types, each carrying a display name, type name, icon path, view permission,
 * counts from other applications and relationship data. Each public builder runs a single query
 * through DataAccessUtil, then reads the returned DataObject table by table with criteria lookups
 * rather than walking the joined rows. getCIChartJSON and getCITypeChartJSON put a children array
 * into a caller-supplied JSONObject under the parent node's key, so repeated calls grow a tree one
 * level at a time, and setInitialMapData supplies the root node. The shared instance comes from
 * getInstance, and subclasses can add data through checkAndAddVIPDetails.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBXmlUtil {
    /**
     * Shared instance, set once by getInstance; it may be a subclass instance handed back by
     * ServiceDeskUtil.
     */
    private static CMDBXmlUtil util = null;
    /**
     * Assigned in the constructor. Every instance, subclass instances included, runs that
     * constructor, so any instance method can log through it.
     */
    private static Logger logger = null;

    /**
     * Protected so that a subclass can be registered and built instead of this class; the logger
     * is assigned before init runs.
     */
    protected CMDBXmlUtil() throws Exception {
    		logger = Logger.getLogger(CMDBXmlUtil.class.getName());
        init();
    }

   

    private void init() throws Exception {
        
    }

    /**
     * Synchronized, so getInstance builds at most one instance. It first asks ServiceDeskUtil for
     * a class registered under "CMDBXML_UTIL" and casts the result to this type. It falls back to
     * a plain instance only when that lookup returns null. The first result is cached and returned
     * by every later call.
     */
    public static synchronized CMDBXmlUtil getInstance() throws Exception {
        if (util == null) {
            ServiceDeskUtil.getInstance();
            util = (CMDBXmlUtil) ServiceDeskUtil.getUtilClassInstance( "CMDBXML_UTIL",null);
            if(util == null){
            	util = new CMDBXmlUtil();
            }
        }
        return util;
    }
    
    /**
     * Loads one CI together with its software, CI type and other-application rows in one query,
     * shaped for getCIDetails(DataObject, Long). The criteria on SoftwareInfo.ISSUITEINSTALLATION,
     * one against false and one against null, are or-ed together and then and-ed onto the CI id
     * match.
     */
    private DataObject getCIDetailsDO(Long ciID) throws Exception {
    	//Getting other app count details of parent node
    	//Getting software info
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("CI")); 
        // CIID is the join column on both sides, both for SoftwareInfo here and for
        // CIInfo_OtherApps below.
        String[] base = {"CIID"};
        Join swInfo_Join = new Join("CI","SoftwareInfo", base, base, 1);
        sql.addJoin(swInfo_Join);
        String[] swId = {"SOFTWAREID"};
        Join swList_join = new Join("SoftwareInfo", "SoftwareList", swId, swId, 1);
        sql.addJoin(swList_join);
        //Getting ci type
        String baseCiType[] = {"CITYPEID"};
        String refCiType[] = {"TYPEID"};
        Join ciType_Join1 = new Join("CI", "CIType", baseCiType, refCiType, 1);
        sql.addJoin(ciType_Join1);
        
        Join otherAppJoin = new Join("CI","CIInfo_OtherApps", base, base,1);
        sql.addJoin(otherAppJoin);
        Column col = Column.getColumn("CIInfo_OtherApps", "MODULE");
		col.minimum();
        
        sql.addSelectColumn(col);
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "CIINFOID"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "COUNT"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "APPLICATION"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "CIID"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "URL"));
        //Getting software info
        sql.addSelectColumn(new Column("CI", "*"));
        sql.addSelectColumn(new Column("CIType", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
    	
        Criteria cr = new Criteria(Column.getColumn("CI", "CIID"), ciID, 0);
        Criteria suiteCri=new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, 0);
		suiteCri = suiteCri.or(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), null, 0));
		cr = cr.and(suiteCri);	
        sql.setCriteria(cr);
    
        DataObject ciRelDO = DataAccessUtil.getInstance().get(sql);
        return ciRelDO;
    }
    
    /**
     * Convenience form: runs the single-CI query, then builds the node from its result.
     */
    public JSONObject getCIDetails(Long ciId) throws Exception {
    	DataObject ciDetails = getCIDetailsDO(ciId);
    	return getCIDetails(ciDetails, ciId);
    }
    
    public JSONObject getCIDetails(DataObject ciDetails, Long ciId) throws Exception {
    	// Precondition: ciDetails must hold a CI row for ciId, because the row is read without a
    	// null check.
    	Row ciRow =  ciDetails.getRow("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
        String ciName = (String) ciRow.get("CINAME");        
        Long ciTypeID = (Long) ciRow.get("CITYPEID");
        boolean isScannedCIType = CMDBUtil.getInstance().isScannableCIType(ciTypeID);
        if (isScannedCIType && ciName.indexOf(".") > 0 && !(AssetUtil.getInstance().isValidIp(ciName)) ) {
        	ciName = ciName.substring(0, ciName.indexOf("."));
        }
        //SoftwareInfo
        Criteria criteria_swName = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId, 0);
        // When a SoftwareInfo row exists for this CI, the software name replaces the CI name,
        // including any trimmed host name.
        Long softwareId = (Long) ciDetails.getValue("SoftwareInfo", "SOFTWAREID", criteria_swName);
        if(softwareId != null){
        	criteria_swName = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        	ciName = (String) ciDetails.getValue("SoftwareList", "SOFTWARENAME", criteria_swName);
        }
        //CIType Name
        Criteria criteria_ciTypeName = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0);
        String ciTypeName = (String) ciDetails.getValue("CIType", "TYPENAME", criteria_ciTypeName);
        String imageName = (String) ciDetails.getValue("CIType", "IMAGEPATH", criteria_ciTypeName);
        // Default icon, replaced by the type's own IMAGEPATH under the same folder when one is
        // set.
        String imgURL = "/custom/customimages/citype_icon.png";
		if(imageName != null){
			imgURL = "/custom/customimages/"+imageName;
		}
		// The node carries only CIID and name at its top level; everything else goes into cidata.
		JSONObject ciObject = new JSONObject();
        ciObject.put("CIID", ciId);
        ciObject.put("name",ciName);
    	JSONObject ciData = new JSONObject();
    	//Check if user has permission to view the assets
        boolean isUserAllowedToViewAsset = true;
        // The per-user CI check is made only under restricted access; otherwise every CI is
        // viewable. canview is sent as the string "true" or "false", not as a boolean.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId);
		}
		if(isUserAllowedToViewAsset){
				ciData.put("canview", "true");
		}else{
				ciData.put("canview", "false");
		}
        ciData.put("ciType", ciTypeName);
        ciData.put("imageIcon", imgURL);
        
        // otherAppsCount sums COUNT over this CI's rows; for example, counts 2 and 3 give 5. Each
        // COUNT must be non-null, since it is unboxed for the sum and converted to a string for
        // the entry.
        if(ciDetails.containsTable("CIInfo_OtherApps")) {
	        JSONArray otherAppsInfo = new JSONArray();
	        Criteria otherAppsCri = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciId, 0);
	        Iterator otherAppsRowsItr = ciDetails.getRows("CIInfo_OtherApps", otherAppsCri);
	        Long notificationCount = 0L;
	        while(otherAppsRowsItr.hasNext()) {
	        	JSONObject ciOtherData = new JSONObject();
	        	Row otherAppRow = (Row) otherAppsRowsItr.next();
	        	Long count = (Long) otherAppRow.get("COUNT");
	        	String module = (String) otherAppRow.get("MODULE");
	        	String url = (String) otherAppRow.get("URL");
	        	String appName = (String) otherAppRow.get("APPLICATION");
	        	notificationCount +=count;
	        	ciOtherData.put("url", url);
	        	ciOtherData.put("appName", appName);
	        	ciOtherData.put("module", module);
	        	ciOtherData.put("count", count.toString());
	        	otherAppsInfo.put(ciOtherData);
	        }
	        ciData.put("otherAppsInfo", otherAppsInfo);
	        ciData.put("otherAppsCount", notificationCount);
        }
        
        // The hook runs last, so a subclass sees the finished ciData.
        checkAndAddVIPDetails(ciData, ciTypeID, ciId);
        ciObject.put("cidata", ciData);
    	return ciObject;
    }
    
    /**
     * Builds one level of a graph: one node per relationship row of ciId, and one link from ciId
     * to that row's CIID2 carrying the relationship data. alreadyMappedCIs must be non-null,
     * because getChildrenDetails adds ciId to it; the caller's vector therefore grows by one entry
     * per call.
     */
    public JSONObject getCIRelationshipDetailsAsJSON(Long ciId, Vector alreadyMappedCIs,Long userId ) throws Exception{
    	// nodes and links stay index-aligned, both following the relationship-name sort of the
    	// query.
    	JSONArray nodes = new JSONArray();
    	JSONArray links = new JSONArray();
    	// The relationship query runs before getChildrenDetails adds ciId to alreadyMappedCIs, so
    	// ciId itself is not part of this first CIID2 filter.
    	DataObject relationshipDetails = getCIRelationshipsDetails(ciId, alreadyMappedCIs);
    	DataObject childrenDetails = getChildrenDetails(relationshipDetails, alreadyMappedCIs, ciId);
    	Iterator ciReltionshipRowsItr = relationshipDetails.getRows("CIRelationships");
    	while (ciReltionshipRowsItr.hasNext()) {
    		Row cirelRow = (Row) ciReltionshipRowsItr.next();
	        Long ciId2 = (Long) cirelRow.get("CIID2");
	        // Reuses the joined relationship DataObject, so building a child's node needs no query
	        // of its own.
	        JSONObject ciObj = getCIDetails(relationshipDetails, ciId2);
	        JSONObject link = new JSONObject();
	        JSONObject relationDetails = new JSONObject();
	        //Check if the child node has children
	        Boolean hasChildren = false;
	        // A child has children when the second query returned any relationship row that starts
	        // from it. That query covered all of this level's children at once.
	        Iterator childrenRow = childrenDetails.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId2, 0));
	        if(childrenRow.hasNext()) {
	        	hasChildren = true;
	        }
	        // hasChildren is stored as a JSON boolean, unlike canview.
	        ciObj.put("hasChildren", hasChildren);
	        
	        //Relationship data
	        Long relationshipTypeId = (Long) cirelRow.get("RELATIONSHIPTYPEID");
	        Long ciRelationshipId = (Long) cirelRow.get("CIRELATIONSHIPID");
	        Long relationshipId = (Long) cirelRow.get("RELATIONSHIPID");
	        //Relationship type Name
	        Criteria criteria_relTypeName = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relationshipTypeId, 0);
	        String relationshipType = (String) relationshipDetails.getValue("RelationshipType", "RELATIONSHIP", criteria_relTypeName);
	        
	        // AttributesAvail1 and AttributesAvail2 are aliases of CIRelAttributes, joined on
	        // RELDID1 and RELDID2. A row in either alias marks the relationship as having
	        // attributes.
	        Criteria criteria_Attribute1 = new Criteria(Column.getColumn("AttributesAvail1", "RELDID1"), ciRelationshipId, 0);
	        Long attributeAvail1 = (Long) relationshipDetails.getValue("AttributesAvail1","PRIMARYKEYID",criteria_Attribute1);
	        
	        Criteria criteria_Attribute2 = new Criteria(Column.getColumn("AttributesAvail2", "RELDID2"), ciRelationshipId, 0);
        	Long attributeAvail2 = (Long) relationshipDetails.getValue("AttributesAvail2","PRIMARYKEYID",criteria_Attribute2);
        	
        	boolean havingRelAttribute = false;
        	if(attributeAvail2 != null || attributeAvail1 != null){
        		havingRelAttribute = true;
        	}
        	relationDetails.put("relation", relationshipType);
	        relationDetails.put("relId", ciRelationshipId.toString());
	        relationDetails.put("relTypeId", relationshipTypeId.toString());
	        // Attribute details cost one extra CMDBUtil call per link, made only when attributes
	        // exist and a relationship id is present.
	        if(havingRelAttribute && relationshipId != null){
	        	JSONObject ciRelAttr = CMDBUtil.getInstance().getRelationshipAttributesInfo(relationshipId, ciRelationshipId, userId);
	        	relationDetails.put("ciRelAttr", ciRelAttr);
	        }
	        // Links point from the expanded CI to each related CI, never the other way round.
	        link.put("source", ciId);
	        link.put("target", ciId2);
	        link.put("relationshipData", relationDetails);
	        nodes.put(ciObj);
	        links.put(link);
    	}
    	JSONObject data = new JSONObject();
    	data.put("nodes", nodes);
        data.put("links", links);
        return data;
    }
    
    /**
     * Runs one query for the relationships that leave any child listed in relationshipDetails, so
     * the caller can tell which children have further children. It adds baseCiid to mappedCiids
     * before building the query, so the CIID2 filter also covers the CI being expanded.
     */
    private DataObject  getChildrenDetails(DataObject relationshipDetails, Vector mappedCiids, Long baseCiid) throws Exception {
    	Iterator childrensItr = relationshipDetails.getRows("CIRelationships");
    	ArrayList<Long> children_cis = new ArrayList<>();
    	mappedCiids.add(baseCiid);
    	while (childrensItr.hasNext()) {
    		Row childrenRow = (Row) childrensItr.next();
    		children_cis.add((Long)childrenRow.get("CIID2"));
    	}
    	// Only CIRelationships is selected; the caller needs only row presence per CIID.
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("CIRelationships")); 
        sql.addSelectColumn(new Column("CIRelationships", "*"));
        // The children ids are passed as one array, so a single query covers every child of this
        // level.
        Criteria cr = new Criteria(Column.getColumn("CIRelationships", "CIID"), children_cis.toArray(), 8);
        if(mappedCiids != null && mappedCiids.size() >0){
            cr = cr.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), mappedCiids.toArray(), 9));
        }
        sql.setCriteria(cr);
        return DataAccessUtil.getInstance().get(sql);
    }
    
    /**
     * Queries the relationships leaving ciID. The rows are joined to the target CI on CIID2, and
     * to its software, its CI type, the relationship type, two aliased attribute tables and the
     * target's other-application rows. When ciIds2 is non-empty, CIID2 is also filtered against
     * it. The result is sorted on the relationship type name.
     */
    private DataObject getCIRelationshipsDetails(Long ciID, Vector ciIds2) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("CIRelationships")); 
        String[] base = {"CIID2"};
        String[] ref = {"CIID"};
        Join attrJoin = new Join("CIRelationships","CI", base,ref,2);
        sql.addJoin(attrJoin);
        //Getting software info
        Join swInfo_Join = new Join("CI", "SoftwareInfo", ref, ref, 1);
        sql.addJoin(swInfo_Join);
        String[] swId = {"SOFTWAREID"};
        Join swList_join = new Join("SoftwareInfo", "SoftwareList", swId, swId, 1);
        sql.addJoin(swList_join);
        //Getting ci type
        String base_ciType[] = {"CITYPEID"};
        String ref_ciType[] = {"TYPEID"};
        Join ciType_Join1 = new Join("CI", "CIType", base_ciType, ref_ciType, 1);
        sql.addJoin(ciType_Join1);
        
        String[] base1 = {"RELATIONSHIPTYPEID"};
        String[] ref1 = {"RELATIONSHIPTYPEID"};
    	Join attrJoin1 = new Join("CIRelationships", "RelationshipType", base1, ref1, 1);
    	sql.addJoin(attrJoin1);
         String[] base2 = {"CIRELATIONSHIPID"};
		String[] ref2 = {"RELDID1"};
		// CIRelAttributes is joined twice under separate aliases, once on RELDID1 and once on
		// RELDID2, so each can be looked up on its own afterwards.
		Join attrJoin2 = new Join("CIRelationships", "CIRelAttributes",base2, ref2,"CIRelationships","AttributesAvail1",1);
		sql.addJoin(attrJoin2);
         String[] base3 = {"CIRELATIONSHIPID"};
		String[] ref3 = {"RELDID2"};
		Join attrJoin3 = new Join("CIRelationships", "CIRelAttributes",base3, ref3,"CIRelationships","AttributesAvail2",1);
		sql.addJoin(attrJoin3);
		
		String[] base4 = {"CIID2"};
        String[] ref4 = {"CIID"};
        // Joined on CIID2, so these other-application rows belong to the related CI, not to ciID.
        Join otherAppJoin = new Join("CIRelationships","CIInfo_OtherApps", base4,ref4,1);
        sql.addJoin(otherAppJoin);
		
    	// The aliased attribute tables are selected under their alias names, which the builders
    	// use in their lookups.
    	sql.addSelectColumn(new Column("CIRelationships", "*"));
    	sql.addSelectColumn(new Column("AttributesAvail1", "*"));
    	sql.addSelectColumn(new Column("AttributesAvail2", "*"));
    	Column col = Column.getColumn("CIInfo_OtherApps", "MODULE");
		col.minimum();        
        sql.addSelectColumn(col);
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "CIINFOID"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "COUNT"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "APPLICATION"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "CIID"));
         sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "URL"));
        //Getting software info
        sql.addSelectColumn(new Column("CI", "*"));
        sql.addSelectColumn(new Column("RelationshipType", "*"));
        sql.addSelectColumn(new Column("CIType", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
    	
        Criteria cr = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciID, 0);
        // A null or empty vector leaves CIID2 unfiltered.
        if(ciIds2 != null && ciIds2.size() >0){
            cr = cr.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), ciIds2.toArray(), 9));
        }
        Criteria suiteCri=new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, 0);
		suiteCri = suiteCri.or(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), null, 0));
		cr = cr.and(suiteCri);	
        sql.setCriteria(cr);
        // This sort fixes the order of child nodes in both CI JSON builders.
        SortColumn sc = new SortColumn(Column.getColumn("RelationshipType","RELATIONSHIP"), true);
        sql.addSortColumn(sc);
        DataObject ciRelDO = DataAccessUtil.getInstance().get(sql);
        return ciRelDO;	
    }
    
    /**
     * Lists the relationships a CI type may have to other types. Relationship is joined to the
     * target CIType on CITYPEID2, to RelationshipType, and twice to RelationshipAttributes, once
     * on RELATIONSHIPID and once on RELATIONSHIPID2. The rows are matched on CITYPEID1 = ciTypeId
     * and filtered on the target's TYPENAME against "Base Element". Grouping by target type and
     * relationship type gives one row per pair.
     */
    private DataObject getCITypeRelationships(Long ciTypeId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Relationship")); 
        String typeId[] = {"TYPEID"};
        String typeId2[] = {"CITYPEID2"};
        Join ciTypeJoin = new Join("Relationship", "CIType", typeId2, typeId, 2);
    	sql.addJoin(ciTypeJoin);
    	
    	String[] relTypeId = {"RELATIONSHIPTYPEID"};
    	Join relTypeJoin = new Join("Relationship", "RelationshipType", relTypeId, relTypeId, 2);
    	sql.addJoin(relTypeJoin);
    	
    	String[] relAttrId = {"RELATIONSHIPID"};
    	Join relAttrJoin1 = new Join("Relationship", "RelationshipAttributes",relAttrId, relAttrId,"Relationship","AttributeAvailable1",1);
		sql.addJoin(relAttrJoin1);
		
		String[] relAttrId2 = {"RELATIONSHIPID2"};
    	Join relAttrJoin2 = new Join("Relationship", "RelationshipAttributes",relAttrId, relAttrId2,"Relationship","AttributeAvailable2",1);
		sql.addJoin(relAttrJoin2);
    	
    	Column col;
        // The query is grouped, so every selected column is wrapped in maximum(). The alias,
        // column name and table alias are then set back to the original ones, so the grouped
        // values are read back under their own table and column names. Each column takes its own
        // maximum; for example, relationship ids 7 and 12 for one pair give RELATIONSHIPID 12.
        col = Column.getColumn("Relationship", "RELATIONSHIPID");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPID");
        col.setColumnName("RELATIONSHIPID");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "CITYPEID1");
        col = col.maximum();
        col.setColumnAlias("CITYPEID1");
        col.setColumnName("CITYPEID1");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "CITYPEID2");
        col = col.maximum();
        col.setColumnAlias("CITYPEID2");
        col.setColumnName("CITYPEID2");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "RELATIONSHIPTYPEID");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPTYPEID");
        col.setColumnName("RELATIONSHIPTYPEID");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "CARDINALITY");
        col = col.maximum();
        col.setColumnAlias("CARDINALITY");
        col.setColumnName("CARDINALITY");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "RELATTRIBUTETABLENAME");
        col = col.maximum();
        col.setColumnAlias("RELATTRIBUTETABLENAME");
        col.setColumnName("RELATTRIBUTETABLENAME");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "RELATTRIBUTECOLUMNNAME");
        col = col.maximum();
        col.setColumnAlias("RELATTRIBUTECOLUMNNAME");
        col.setColumnName("RELATTRIBUTECOLUMNNAME");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("Relationship", "VIEWNAME");
        col = col.maximum();
        col.setColumnAlias("VIEWNAME");
        col.setColumnName("VIEWNAME");
        col.setTableAlias("Relationship");
        sql.addSelectColumn(col);
        
        // Both attribute aliases select RELATIONSHIPID and RELATIONSHIPID2, which
        // getCITypeChartJSON checks separately for each alias.
        col = Column.getColumn("AttributeAvailable2", "PRIMARYKEYID");
        col = col.maximum();
        col.setColumnAlias("PRIMARYKEYID");
        col.setColumnName("PRIMARYKEYID");
        col.setTableAlias("AttributeAvailable2");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable2", "RELATIONSHIPID");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPID");
        col.setColumnName("RELATIONSHIPID");
        col.setTableAlias("AttributeAvailable2");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable2", "RELATIONSHIPID2");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPID2");
        col.setColumnName("RELATIONSHIPID2");
        col.setTableAlias("AttributeAvailable2");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable2", "ATTRIBUTEID");
        col = col.maximum();
        col.setColumnAlias("ATTRIBUTEID");
        col.setColumnName("ATTRIBUTEID");
        col.setTableAlias("AttributeAvailable2");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable1", "PRIMARYKEYID");
        col = col.maximum();
        col.setColumnAlias("PRIMARYKEYID");
        col.setColumnName("PRIMARYKEYID");
        col.setTableAlias("AttributeAvailable1");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable1", "RELATIONSHIPID");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPID");
        col.setColumnName("RELATIONSHIPID");
        col.setTableAlias("AttributeAvailable1");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable1", "RELATIONSHIPID2");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPID2");
        col.setColumnName("RELATIONSHIPID2");
        col.setTableAlias("AttributeAvailable1");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("AttributeAvailable1", "ATTRIBUTEID");
        col = col.maximum();
        col.setColumnAlias("ATTRIBUTEID");
        col.setColumnName("ATTRIBUTEID");
        col.setTableAlias("AttributeAvailable1");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIPTYPEID");
        col.setColumnName("RELATIONSHIPTYPEID");
        col.setTableAlias("RelationshipType");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("RelationshipType", "RELATIONSHIP");
        col = col.maximum();
        col.setColumnAlias("RELATIONSHIP");
        col.setColumnName("RELATIONSHIP");
        col.setTableAlias("RelationshipType");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("CIType", "TYPEID");
        col = col.maximum();
        col.setColumnAlias("TYPEID");
        col.setColumnName("TYPEID");
        col.setTableAlias("CIType");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("CIType", "TYPENAME");
        col = col.maximum();
        col.setColumnAlias("TYPENAME");
        col.setColumnName("TYPENAME");
        col.setTableAlias("CIType");
        sql.addSelectColumn(col);
        
        col = Column.getColumn("CIType", "IMAGEPATH");
        col = col.maximum();
        col.setColumnAlias("IMAGEPATH");
        col.setColumnName("IMAGEPATH");
        col.setTableAlias("CIType");
        sql.addSelectColumn(col);
        
        
        // The grouping columns are the target type and the relationship type; every other column
        // above is an aggregate.
        List list = new ArrayList(1);
		list.add(Column.getColumn("Relationship", "CITYPEID2"));
		list.add(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
        
       
        // CITYPEID1 is the source side, so the rows describe relationships from the requested type
        // outward.
        Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), ciTypeId, 0);
        cr = cr.and(new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", 1));
        sql.setCriteria(cr);
    
        DataObject ciRelDO = DataAccessUtil.getInstance().get(sql);
        return ciRelDO;
    }
    
    
    /**
     * creates a JSON data for the related CIs of the requested CI.
     * @param jsonObjMain
     * @param ciId
     * @param alreadyMappedCIs
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getCIChartJSON(JSONObject jsonObjMain, Long ciId, Vector alreadyMappedCIs) throws Exception {
    	// Puts, under the key "CI"+ciId, an array with one child node per relationship of ciId.
    	// Node ids are "CI" plus the target id, and fromId points back to the parent key, so the
    	// client can link the levels. alreadyMappedCIs may be null or empty, in which case no
    	// CIID2 filter is applied; it is not modified here.
    	JSONArray childrenArray = new JSONArray();
    	String ciIdNode = "CI"+ciId;
    	DataObject relationshipDetails = getCIRelationshipsDetails(ciId, alreadyMappedCIs);
    	Iterator ciReltionshipRowsItr = relationshipDetails.getRows("CIRelationships");
    	while (ciReltionshipRowsItr.hasNext()){
    		Row cirelRow = (Row) ciReltionshipRowsItr.next();
        	Long ciId2 = (Long) cirelRow.get("CIID2");        	
        	        	
        	//ciID2 Name
        	Criteria criteria_ciName = new Criteria(Column.getColumn("CI", "CIID"), ciId2, 0);
        	// Read from the joined CI table by the target id; the same criteria also give the type
        	// id at two points below.
        	String ciName = (String) relationshipDetails.getValue("CI", "CINAME", criteria_ciName);
            
            Long ciTypeID = (Long) relationshipDetails.getValue("CI", "CITYPEID", criteria_ciName);
            boolean isScannedCIType = CMDBUtil.getInstance().isScannableCIType(ciTypeID);
            // The same host-name trimming as getCIDetails; a software name found next overrides
            // it.
            if (isScannedCIType && ciName.indexOf(".") > 0 && !(AssetUtil.getInstance().isValidIp(ciName)) ) {
            	ciName = ciName.substring(0, ciName.indexOf("."));
            }
            //SoftwareInfo
            Criteria criteria_swName = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId2, 0);
            Long softwareId = (Long) relationshipDetails.getValue("SoftwareInfo", "SOFTWAREID", criteria_swName);
            if(softwareId != null){
            	criteria_swName = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
            	ciName = (String) relationshipDetails.getValue("SoftwareList", "SOFTWARENAME", criteria_swName);
            }
            // title keeps the full name, and title is what goes into the node's name.
            String title = ciName;
        	if (ciName.length() > 15) {
         		ciName = StringUtil.getInstance().getUnHTMLTrimmedString(ciName, 25);
        	}
        	
        	//CIType Name
        	Long ciTypeId = (Long) relationshipDetails.getValue("CI", "CITYPEID", criteria_ciName);
        	Criteria criteria_ciTypeName = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
        	String ciTypeName = (String) relationshipDetails.getValue("CIType", "TYPENAME", criteria_ciTypeName);
        	String imageName = (String) relationshipDetails.getValue("CIType", "IMAGEPATH", criteria_ciTypeName);
        	
        	// ciRelId and ciRelationshipId hold the same CIRELATIONSHIPID value, one used for the
        	// attribute lookups and one for relId.
        	Long ciRelId = (Long) cirelRow.get("CIRELATIONSHIPID");
        	Long relationshipTypeId = (Long) cirelRow.get("RELATIONSHIPTYPEID");
        	Long ciRelationshipId = (Long) cirelRow.get("CIRELATIONSHIPID");
        	//Relationship type Name
        	
        	Criteria criteria_relTypeName = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relationshipTypeId, 0);
            String relationshipType = (String) relationshipDetails.getValue("RelationshipType", "RELATIONSHIP", criteria_relTypeName);
           //Check for Relationship Attributes
            Criteria criteria_Attribute1 = new Criteria(Column.getColumn("AttributesAvail1", "RELDID1"), ciRelId, 0);
            Long attributeAvail1 = (Long) relationshipDetails.getValue("AttributesAvail1","PRIMARYKEYID",criteria_Attribute1);
            
            Criteria criteria_Attribute2 = new Criteria(Column.getColumn("AttributesAvail2", "RELDID2"), ciRelId, 0);
        	Long attributeAvail2 = (Long) relationshipDetails.getValue("AttributesAvail2","PRIMARYKEYID",criteria_Attribute2);
        	
        	boolean havingRelAttribute = false;
        	if(attributeAvail2 != null || attributeAvail1 != null){
        		havingRelAttribute = true;
        	}
        	
            // Default icon, replaced by the type's IMAGEPATH when set.
            String imgURL = "/custom/customimages/citype_icon.png";
			if(imageName != null){
				imgURL = "/custom/customimages/"+imageName;
			}
        	
        	JSONObject ciObject = new JSONObject();
        	String ciIdNode2 = "CI"+ciId2;
        	ciObject.put("id", ciIdNode2);
            ciObject.put("name",title);
            ciObject.put("fromId",ciIdNode);
        	JSONObject ciData = new JSONObject();
        	//Check if user has permission to view the assets
            boolean isUserAllowedToViewAsset = true;
            // The view check is the same as in getCIDetails, but it is made for the related CI,
            // ciId2.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
    				isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId2);
    		}
    		if(isUserAllowedToViewAsset){
    				ciData.put("canview", "true");
    		}else{
    				ciData.put("canview", "false");
    		}
            ciData.put("ciType", ciTypeName);
            ciData.put("imageIcon", imgURL);
            ciData.put("relation", relationshipType);
            ciData.put("relId", ciRelationshipId.toString());
            ciData.put("relTypeId", relationshipTypeId.toString());
            // Unlike getCIDetails, no total count is kept here; only the per-application entries
            // are sent.
            if(relationshipDetails.containsTable("CIInfo_OtherApps")) {
	            JSONArray otherAppsInfo = new JSONArray();
	            Criteria otehrAppsCri = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciId2, 0);
	            Iterator otherAppsRowsItr = relationshipDetails.getRows("CIInfo_OtherApps", otehrAppsCri);
	            while (otherAppsRowsItr.hasNext()){
	            	JSONObject ciOtherData = new JSONObject();
	            	Row otherAppRow = (Row) otherAppsRowsItr.next();
	            	Long count = (Long) otherAppRow.get("COUNT");
	            	String module = (String) otherAppRow.get("MODULE");
	            	String url = (String) otherAppRow.get("URL");
	            	String appName = (String) otherAppRow.get("APPLICATION");
	            	ciOtherData.put("url", url);
	            	ciOtherData.put("appName", appName);
	            	ciOtherData.put("module", module);
	            	ciOtherData.put("count", count.toString());
	            	otherAppsInfo.put(ciOtherData);
	            }
	            ciData.put("otherAppsInfo", otherAppsInfo);
            }
        	// Only the relationship id is passed on; the attribute values themselves are not read
        	// here.
        	if(havingRelAttribute){
        		JSONObject ciRelAttr = new JSONObject();
        		ciRelAttr.put("ciRelId", ciRelId.toString());
        		ciData.put("ciAttribute", ciRelAttr);
        	}
            // The hook gets the related CI's type and id, not the parent's.
            checkAndAddVIPDetails(ciData,ciTypeId, ciId2);
    		ciObject.put("data", ciData);
        	childrenArray.put(ciObject);
        }
        // JSONObject.put replaces any array already stored under this key, so expanding the same
        // CI again overwrites its children.
        jsonObjMain.put(ciIdNode, childrenArray);
        return jsonObjMain;
    }	
    
    // Subclasses may add VIP details for the CI; by default the VIP marker is empty
    protected void checkAndAddVIPDetails(JSONObject ciData,Long ciTypeId, Long ciId) throws Exception {
	    ciData.put("VIP", "");
    }
    
    
    /**
     * method returns initial json data with a default rootnode
     * request parameter can be null. if the parameter is not null, then the json data object will be set as a request attribute
     * @param request
     * @param ciId
     * @return
     * @throws Exception
     */
    public JSONObject setInitialMapData(HttpServletRequest request, Long ciId) throws Exception{
    	//Get name and type of the ciId
    	SelectQuery sq = new SelectQueryImpl(new Table("CI")); 
        // Loads the root CI with its type, other-application rows and software in a single query.
        String[] ciType_Id = {"CITYPEID"};
        String[] ciType_Id2 = {"TYPEID"};
        Join ciType_join = new Join("CI", "CIType", ciType_Id, ciType_Id2, 2);
        sq.addJoin(ciType_join);
        String[] ci_Id = {"CIID"};
        Join otherApps = new Join("CI", "CIInfo_OtherApps", ci_Id, ci_Id, 1);
        sq.addJoin(otherApps);
        String[] swId = {"SOFTWAREID"};
        Join swInfo_Join = new Join("CI", "SoftwareInfo", ci_Id, ci_Id, 1);
        sq.addJoin(swInfo_Join);
        Join swList_Join = new Join("SoftwareInfo", "SoftwareList", swId, swId, 1);
        sq.addJoin(swList_Join);
        sq.addSelectColumn(new Column("CI", "*"));
        sq.addSelectColumn(new Column("CIType", "*"));
        sq.addSelectColumn(new Column("CIInfo_OtherApps", "*"));
        sq.addSelectColumn(new Column("SoftwareList", "*"));
        sq.addSelectColumn(new Column("SoftwareInfo", "*"));
    
    Criteria cr = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
        sq.setCriteria(cr);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
    	// When no CI row matches, the root is still built, with an empty name and type name and
    	// the default icon.
    	Iterator iterator = dObject.getRows("CI");
    	String ciName = "";
    	String ciTypeName ="";
    	String imageName = "/custom/customimages/citype_icon.png";
    	if(iterator.hasNext()) {
    		Row row = (Row) iterator.next();
        	ciName = (String) row.get("CINAME");
        	Long ciTypeId = (Long) row.get("CITYPEID");
        	boolean isScannedCIType = CMDBUtil.getInstance().isScannableCIType(ciTypeId);
        	// The same trimming and software-name override as the child builders.
        	if (isScannedCIType && ciName.indexOf(".") > 0 && !(AssetUtil.getInstance().isValidIp(ciName)) ) {
            	ciName = ciName.substring(0, ciName.indexOf("."));
            }
            //SoftwareInfo
            Criteria criteria_swName = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId, 0);
            Long softwareId = (Long) dObject.getValue("SoftwareInfo", "SOFTWAREID", criteria_swName);
            if(softwareId != null){
            	criteria_swName = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
            	ciName = (String) dObject.getValue("SoftwareList", "SOFTWARENAME", criteria_swName);
            }
        	//CIType Name
        	ciTypeName = (String) dObject.getFirstValue("CIType", "TYPENAME");
        	imageName = (String) dObject.getFirstValue("CIType", "IMAGEPATH");
        	if(imageName != null) {
        		imageName = "/custom/customimages/"+imageName;
        	}else
        	imageName = "/custom/customimages/citype_icon.png";
    	}
    	String nodeColor = "FFFFFF";
    	String alertImg = "../images/CI_info_attrib.png";
    	logger.log(Level.FINE, "nodeColor : "+nodeColor);
        // The module names are checked in a fixed priority: a Problems row wins over Changes, and
        // a Changes row wins over Incidents. Any match also switches to the alert image.
        if(dObject.containsTable("CIInfo_OtherApps")){
        	Criteria problemCrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Problems", 0, false);
        	Criteria incidentsCrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Incidents", 0, false);
        	Criteria changeCrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Changes", 0, false);
        	if(dObject.getRow("CIInfo_OtherApps", problemCrt) != null)
        	{
        		nodeColor= "FFDEDE";
        		alertImg = "../images/CI_info_attrib_alert.png";
        	}
        	else if(dObject.getRow("CIInfo_OtherApps", changeCrt) != null)
        	{
        		nodeColor= "CFF4E3";
        		alertImg = "../images/CI_info_attrib_alert.png";
        	}
        	else if(dObject.getRow("CIInfo_OtherApps", incidentsCrt) != null)
        	{
        		nodeColor= "E3EBF2";
        		alertImg = "../images/CI_info_attrib_alert.png";
        	}
        }
    	// The root's name is ciName itself, with no length trimming.
    	String title = ciName;    
    	 JSONObject initialJSON = new JSONObject();
         JSONArray rootArray = new JSONArray();
         JSONObject rootObject = new JSONObject();
         // The root key uses the same "CI"+id form that getCIChartJSON uses for its children key,
         // so the first expansion attaches to this node.
         String ciIdNode = "CI"+ciId;
         rootObject.put("id", ciIdNode);
         rootObject.put("name",ciName);
         // The fixed values fromId "root", relation "parent", relId "root" and relTypeId "_0"
         // stand in for the relationship data that a child node would carry.
         rootObject.put("fromId","root");
         JSONObject dataObject = new JSONObject();   
         dataObject.put("ciType", ciTypeName);
         dataObject.put("imageIcon", imageName);
         dataObject.put("relation", "parent");
         dataObject.put("relId", "root");
         dataObject.put("relTypeId", "_0");
         if(dObject.containsTable("CIInfo_OtherApps")){
         	JSONArray otherAppsInfo = new JSONArray();
         	   // All other-application rows are taken without a CIID filter, since the query
         	   // already matched one CI.
         	   Iterator otherAppsRowsItr = dObject.getRows("CIInfo_OtherApps");
             while (otherAppsRowsItr.hasNext()){
             	JSONObject ciOtherData = new JSONObject();
             	Row otherAppRow = (Row) otherAppsRowsItr.next();
                 Long count = (Long) otherAppRow.get("COUNT");
                 String module = (String) otherAppRow.get("MODULE");
                 String url = (String) otherAppRow.get("URL");
                 String appName = (String) otherAppRow.get("APPLICATION");
                 ciOtherData.put("url", url);
                 ciOtherData.put("appName", appName);
                 ciOtherData.put("module", module);
                 ciOtherData.put("count", count.toString());
                 otherAppsInfo.put(ciOtherData);
             }
             dataObject.put("otherAppsInfo", otherAppsInfo);
         }
         Criteria ci_criteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
         // Null when no CI row was found; it is passed to the hook as is.
         Long typeId = (Long) dObject.getValue("CI", "CITYPEID",ci_criteria);
         checkAndAddVIPDetails(dataObject,typeId, ciId);
         rootObject.put("data", dataObject);
         rootArray.put(rootObject);
         initialJSON.put("root", rootArray);
         
         // request may be null; the JSON is then only returned and not stored as a request
         // attribute.
         if(request != null){
        	 request.setAttribute("initialJSON",initialJSON);
         }
         return initialJSON;
    }
    
    
    /**
     * creates a JSON data for the CITypeDetails requested.
     * @param jsonObjMain
     * @param ciTypeId
     * @param randomId
     * @return JSONObject
     * @throws Exception
    */
    public JSONObject getCITypeChartJSON(JSONObject jsonObjMain, Long ciTypeId, String randomId) throws Exception
    {
    	// Puts, under randomId, an array with one node per allowed relationship of ciTypeId,
    	// followed by the type's parent and child types from the type hierarchy. randomId must be
    	// non-null, since it is both the key and every node's fromId.
    	JSONArray childrenArray = new JSONArray();
    	
    	DataObject relationshipDetails = getCITypeRelationships(ciTypeId);
    	Iterator reltionshipRowsItr = relationshipDetails.getRows("Relationship");
    	while (reltionshipRowsItr.hasNext()){
    		Row relationshipRow = (Row) reltionshipRowsItr.next();
        	// The grouped columns keep their original names through the aliases set in
        	// getCITypeRelationships.
        	Long ciTypeId2 = (Long) relationshipRow.get("CITYPEID2");      
        	Long relationshipId = (Long) relationshipRow.get("RELATIONSHIPID");
        	        	
        	//ciType2 Name
        	Criteria criteria_Name = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId2, 0);
        	String ciTypeName = (String) relationshipDetails.getValue("CIType", "TYPENAME", criteria_Name);
            String imageName = (String) relationshipDetails.getValue("CIType", "IMAGEPATH", criteria_Name);
        	

        	// AttributeAvailable1 and AttributeAvailable2 are each checked under both
        	// RELATIONSHIPID and RELATIONSHIPID2. A match in any of the four lookups flags the
        	// relationship as having attributes.
        	Criteria criteria_Attribute1 = new Criteria(Column.getColumn("AttributeAvailable2", "RELATIONSHIPID"), relationshipId, 0);
        	Long attributeAvail21 = (Long) relationshipDetails.getValue("AttributeAvailable2","PRIMARYKEYID",criteria_Attribute1);
        	
        	Criteria criteria_Attribute2 = new Criteria(Column.getColumn("AttributeAvailable2", "RELATIONSHIPID2"), relationshipId, 0);
        	Long attributeAvail22 = (Long) relationshipDetails.getValue("AttributeAvailable2","PRIMARYKEYID",criteria_Attribute2);
        	
        	Criteria criteria_Attribute11 = new Criteria(Column.getColumn("AttributeAvailable1", "RELATIONSHIPID"), relationshipId, 0);
        	Long attributeAvail11 = (Long) relationshipDetails.getValue("AttributeAvailable1","PRIMARYKEYID",criteria_Attribute11);
        	
        	Criteria criteria_Attribute12 = new Criteria(Column.getColumn("AttributeAvailable1", "RELATIONSHIPID2"), relationshipId, 0);
        	Long attributeAvail12 = (Long) relationshipDetails.getValue("AttributeAvailable1","PRIMARYKEYID",criteria_Attribute12);
        	logger.log(Level.FINE, "attributeAvail11 : "+attributeAvail11);
        	logger.log(Level.FINE, "attributeAvail12 : "+attributeAvail12);
        	logger.log(Level.FINE, "attributeAvail21 : "+attributeAvail21);
        	logger.log(Level.FINE, "attributeAvail22 : "+attributeAvail22);
        	logger.log(Level.FINE, "relId : "+relationshipId);
        	logger.log(Level.FINE, "relationshipId : "+relationshipId);
        	boolean havingRelAttribute = false;
        	if(attributeAvail12 != null || attributeAvail11 != null || attributeAvail21 != null || attributeAvail22 != null ){
        		havingRelAttribute = true;
        	}
        	
            
			String imgURL = "/custom/customimages/citype_icon.png";
			if(imageName != null){
				imgURL = "/custom/customimages/"+imageName;
			}
			
			Long relationshipTypeId = (Long) relationshipRow.get("RELATIONSHIPTYPEID");
        	Criteria criteria_relTypeName = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relationshipTypeId, 0);
            String relationshipType = (String) relationshipDetails.getValue("RelationshipType", "RELATIONSHIP", criteria_relTypeName);
            
            new Integer(ciTypeId2+"").intValue();
        	// The node id is a SecureRandom double scaled by 10000 and rounded, so it falls in
        	// 0..10000; for example 0.12345 gives 1235. The real type id travels in
        	// assetData.ciTypeId instead.
        	Double ciTypeD = new SecureRandom().nextDouble();
            Long ciTyperanL = Math.round(ciTypeD * 10000);
            JSONObject ciObject = new JSONObject();
            ciObject.put("id", ciTyperanL.toString());
            ciObject.put("name",ciTypeName);
            ciObject.put("fromId",randomId.toString());
            JSONObject ciData = new JSONObject();
            ciData.put("imageIcon", imgURL);
        	JSONObject additionalData = new JSONObject();
            additionalData.put("ciTypeId", ciTypeId2.toString());
        	ciData.put("assetData", additionalData);
        	ciData.put("relation", relationshipType);
            // relId here is the Relationship id of the type pair, not a CI relationship id.
            ciData.put("relId", relationshipId.toString());
            ciData.put("relTypeId", relationshipTypeId.toString());
            if(havingRelAttribute){
        		JSONObject ciRelAttr = new JSONObject();
        		ciRelAttr.put("relId", relationshipId.toString());
        		ciData.put("ciAttribute", ciRelAttr);
        	}
        	ciObject.put("data", ciData);
        	childrenArray.put(ciObject);
    	}
    	
    	// The hierarchy nodes are appended after the relationship nodes in the same array.
    	childrenArray = addHeritageRelationships(childrenArray, ciTypeId, randomId);
        jsonObjMain.put(randomId, childrenArray);
        return jsonObjMain;
    }	
    
    /**
     * Adds at most one "Child Of" node for the parent type of ciTypeId, then one "Parent Of" node
     * for each child type, all read from CMDBUtil.getAllCITypes(). The parent row is the hierarchy
     * row with TYPEID = ciTypeId, also filtered on PARENTTYPEID against the "Base Element" type
     * id. Each CIType row looked up must exist, because its fields are read without a null check.
     */
    private JSONArray addHeritageRelationships(JSONArray childrenArray, Long ciTypeId, String randomId) throws Exception{
    	CMDBUtil cmdbUtil = CMDBUtil.getInstance();
    	DataObject dObject =  CMDBUtil.getAllCITypes();
    	// The "Base Element" type id is resolved by name on every call.
    	Long baseciTypeId = cmdbUtil.getCITypeId("Base Element");
    	Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeId, 0);
    	cr = cr.and(new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), baseciTypeId, 1));
    	Row ciTypeHierarchyRow = dObject.getRow("CITypeHierarchy", cr);
    	if(ciTypeHierarchyRow != null) {
    		Long parentTypeId = (Long)ciTypeHierarchyRow.get("PARENTTYPEID");
    		Criteria ciTypeCriteria = new Criteria(new Column("CIType", "TYPEID"), parentTypeId, 0);
    		Row ciTypeRow = dObject.getRow("CIType", ciTypeCriteria);
    		String ciTypeName = (String)ciTypeRow.get("TYPENAME");
    		String imageName = (String)ciTypeRow.get("IMAGEPATH");
    		Long ciTypeId2 = parentTypeId;
    		Double ciTypeD = new SecureRandom().nextDouble();
    		logger.log(Level.FINE, "ciTypeD : "+ciTypeD);
            Long ciTyperanL = Math.round(ciTypeD * 10000);
            String imgURL = "/custom/customimages/citype_icon.png";
			if(imageName != null){
				imgURL = "/custom/customimages/"+imageName;
			}
            JSONObject ciObject = new JSONObject();
            // id, relId and relTypeId all take the string form of the same random double, so the
            // three keys share one value.
            ciObject.put("id", ciTypeD.toString());
            ciObject.put("name",ciTypeName);
            ciObject.put("fromId",randomId.toString());
            JSONObject ciData = new JSONObject();
            ciData.put("imageIcon", imgURL);
        	JSONObject additionalData = new JSONObject();
            additionalData.put("ciTypeId", ciTypeId2.toString());
        	ciData.put("assetData", additionalData);
        	ciData.put("relation", "Child Of");
            ciData.put("relId", ciTypeD.toString());
            ciData.put("relTypeId", ciTypeD.toString());
        	ciObject.put("data", ciData);
        	childrenArray.put(ciObject);
    	}
    	
    	// The children are every hierarchy row whose parent is ciTypeId; the array is unchanged
    	// when there are none.
    	cr = new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), ciTypeId, 0);
    	Iterator rowsItr = dObject.getRows("CITypeHierarchy", cr);
    	// One random value is drawn before the loop, so all "Parent Of" nodes share a relTypeId
    	// while each gets its own id.
    	Double relTypeRandowId = new SecureRandom().nextDouble();
    	while(rowsItr.hasNext()) {
    		ciTypeHierarchyRow = (Row)rowsItr.next();
    		Long childTypeId = (Long)ciTypeHierarchyRow.get("TYPEID");
    		Criteria ciTypeCriteria = new Criteria(new Column("CIType", "TYPEID"), childTypeId, 0);
    		Row ciTypeRow = dObject.getRow("CIType", ciTypeCriteria);
    		String ciTypeName = (String)ciTypeRow.get("TYPENAME");
    		String imageName = (String)ciTypeRow.get("IMAGEPATH");
    		Long ciTypeId2 = childTypeId;
    		Double ciTypeD = new SecureRandom().nextDouble();
    		logger.log(Level.FINE, "ciTypeD : "+ciTypeD);
            Long ciTyperanL = Math.round(ciTypeD * 10000);
            String imgURL = "/custom/customimages/citype_icon.png";
			if(imageName != null){
				imgURL = "/custom/customimages/"+imageName;
			}
            JSONObject ciObject = new JSONObject();
            ciObject.put("id", ciTypeD.toString());
            ciObject.put("name",ciTypeName);
            ciObject.put("fromId",randomId.toString());
            JSONObject ciData = new JSONObject();
            ciData.put("imageIcon", imgURL);
        	JSONObject additionalData = new JSONObject();
            additionalData.put("ciTypeId", ciTypeId2.toString());
        	ciData.put("assetData", additionalData);
        	ciData.put("relation", "Parent Of");
            ciData.put("relId", ciTypeD.toString());
            ciData.put("relTypeId", relTypeRandowId.toString());
        	ciObject.put("data", ciData);
        	childrenArray.put(ciObject);
    	}
    	// The same array that was passed in is returned, now holding the extra nodes.
    	return childrenArray;
    }
    
}
