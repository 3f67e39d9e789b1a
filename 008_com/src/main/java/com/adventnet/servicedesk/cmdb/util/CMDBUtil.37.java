package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMDBUtil {

	private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());

	/**
	 * This builds a JSON map keyed "1".."n", where each value is a map with Name and Value for one
	 * attribute of the relationship. A missing value becomes "-". Status is always "success", and
	 * cirelationshipId must not be null.
	 */
	public JSONObject getRelationshipAttributesInfo(Long relationshipId,
			Long cirelationshipId,Long userIdBnd) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(userIdBnd);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		SelectQuery sq  = new SelectQueryImpl(Table.getTable("Relationship"));
		Criteria cr = new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"),relationshipId,QueryConstants.EQUAL );
		sq.setCriteria(cr);
		sq.addSelectColumn(Column.getColumn("Relationship","RELATIONSHIPID"));
		sq.addSelectColumn(Column.getColumn("Relationship","RELATTRIBUTETABLENAME"));
		sq.addSelectColumn(Column.getColumn("Relationship","RELATTRIBUTECOLUMNNAME"));
		DataObject relationshipdo =  DataAccessUtil.getInstance().get(sq);
		String relAttrTableName=(String)relationshipdo.getFirstValue("Relationship","RELATTRIBUTETABLENAME");
		String relAttrJoinColName=(String)relationshipdo.getFirstValue("Relationship","RELATTRIBUTECOLUMNNAME");
		ResourcesUtil.getInstance().constructDataObject();
		DataObject basicData = getRelationshipData(relationshipId,cirelationshipId);
		Map attributeInfo =null;

		JSONObject jsonObj = new JSONObject();
		if (!relationshipdo.isEmpty() && basicData != null && !basicData.isEmpty())
		{
			Table table = Table.getTable("RelationshipAttributes");
			SelectQuery sqImpl  = new SelectQueryImpl(table);
			String [] base1 = {"ATTRIBUTEID"};
			String [] ref1 =   {"ATTRIBUTEID"};
			Join attrJoin = new Join("RelationshipAttributes","Attributes",base1,ref1,Join.INNER_JOIN);
			sqImpl.addJoin(attrJoin);
			String [] base2 = {"DATATYPEID"};
			String [] ref2 =  {"DATATYPEID"} ;
			Join dataTypeJoin = new Join("Attributes","Datatype",base2,ref2,Join.LEFT_JOIN);
			sqImpl.addJoin(dataTypeJoin);
			String [] base3 = {"SOURCEFIELDID"};
			String [] ref3 =  {"SOURCEFIELDID"} ;
			Join srcFieldJoin = new Join("Attributes","SourceFields",base3,ref3,Join.LEFT_JOIN);
			sqImpl.addJoin(srcFieldJoin);
			cr = new Criteria(Column.getColumn("RelationshipAttributes","RELATIONSHIPID"),relationshipId,QueryConstants.EQUAL );
			// An attribute belongs to the relationship if it is linked through either
			// RELATIONSHIPID or RELATIONSHIPID2.
			cr =  cr.or(new Criteria(Column.getColumn("RelationshipAttributes","RELATIONSHIPID2"),relationshipId,QueryConstants.EQUAL ));
			sqImpl.setCriteria(cr);
			sqImpl.addSelectColumn(Column.getColumn("Attributes", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SourceFields", "*"));
			sqImpl.addSelectColumn(Column.getColumn("Datatype", "*"));
			sqImpl.addSelectColumn(Column.getColumn("RelationshipAttributes", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
			if (!dObject.isEmpty()) {
				Iterator itr = dObject.getRows("Attributes");
				int i=1;
				while (itr.hasNext()) {
					attributeInfo = new HashMap();
					Row attributeRow = (Row) itr.next();
					// Attributes with a source field take their value from that field's table and
					// column. The others use the relationship's own attribute table.
					if (attributeRow.get("SOURCEFIELDID") != null) {
						Long srcField = (Long) attributeRow.get("SOURCEFIELDID");
						Criteria srcCr = new Criteria(Column.getColumn(
								"SourceFields", "SOURCEFIELDID"), srcField,
								QueryConstants.EQUAL);
						Row srcRow = dObject.getRow("SourceFields", srcCr);
						String columnName = (String) srcRow.get("COLUMNNAME");
						String dispName = (String) srcRow.get("DISPLAYNAME");
						try {
							// If the bundle lookup fails, the stored display name is kept
							// unchanged.
							dispName = bnd.getString(dispName);
						} catch (Exception e) {

						}
						String tableName = (String) srcRow.get("TABLENAME");
						attributeInfo.put("Name", dispName);
						if (basicData.containsTable(tableName)) {

							Object value = basicData.getFirstValue(tableName,columnName);
							if (value != null) {

								Integer dataTypeID = (Integer) attributeRow
										.get("DATATYPEID");
								Criteria dataTypeCr = new Criteria(Column
										.getColumn("Datatype", "DATATYPEID"),
										dataTypeID, QueryConstants.EQUAL);
								Row dataTypeRow = dObject.getRow("Datatype",
										dataTypeCr);
								String dataType = (String) dataTypeRow
										.get("DATATYPE");
								if (dataType != null
										&& dataType.equals("DateTime")) {
									
									// The DateTime value goes through its string form into a Long.
									// A non-numeric value throws NumberFormatException.
									String valueStr = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),new Long(value+""),"-");
									attributeInfo.put("Value", valueStr);

								} else {
									attributeInfo.put("Value", value);
								}
							} else {
								attributeInfo.put("Value", "-");
							}
						} else {
							// not there - some other relationship has this
							// ATTR -so ignored
							attributeInfo.put("Value", "-");
						}
					} else {
						String columnName = (String) attributeRow
								.get("COLUMNNAME");
						String attributeName = (String) attributeRow
								.get("ATTRIBUTE");
						try {
							attributeName = bnd.getString(attributeName);
						} catch (Exception e) {

						}
						// getRelationshipData joins SoftwareInstallation rather than SoftwareInfo
						// for this table, so values must be read from SoftwareInstallation. The
						// reassignment persists for later iterations of the loop.
						if(relAttrTableName.equals("SoftwareInfo")){
							relAttrTableName = "SoftwareInstallation";
						}
						Object value = basicData.getFirstValue(relAttrTableName,
								columnName);
						attributeInfo.put("Name", attributeName);
						if (value != null) {
							Integer dataTypeID = (Integer) attributeRow
									.get("DATATYPEID");
							Criteria dataTypeCr = new Criteria(Column.getColumn(
									"Datatype", "DATATYPEID"), dataTypeID,
									QueryConstants.EQUAL);
							Row dataTypeRow = dObject
									.getRow("Datatype", dataTypeCr);
							String dataType = (String) dataTypeRow
									.get("DATATYPE");
							if (dataType != null && dataType.equals("DateTime")) {
								String valueStr = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),new Long(value+""),"-");
								attributeInfo.put("Value", valueStr);
							} else {
								attributeInfo.put("Value", value);
							}
						} else {
							attributeInfo.put("Value", "-");
						}

					}
					jsonObj.put(i+"", attributeInfo);
					i++;
				}
				// The count is one more than the number of entries. For example, three attribute
				// rows give keys "1", "2" and "3" and a count of "4". It is absent when no
				// attribute rows exist.
				jsonObj.put("count",i+"");

			}
		}
		jsonObj.put("status","success");
		jsonObj.put("cirelationshipid",cirelationshipId.toString());
		jsonObj.put("relationshipid",relationshipId.toString());
		logger.log(Level.FINE,"JSON++"+jsonObj);
		return jsonObj;
	}



	/**
	 * This returns null when the Relationship row is missing or has no attribute table name.
	 */
	public DataObject getRelationshipData(Long relationshipId,Long cirelationshipId) throws Exception{
		//get the table and join col from Relationship
		DataObject dobj = null;
		SelectQuery sq  = new SelectQueryImpl(Table.getTable("Relationship"));
		Criteria cr = new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"),relationshipId,QueryConstants.EQUAL );
		sq.setCriteria(cr);
		sq.addSelectColumn(Column.getColumn("Relationship","RELATIONSHIPID"));
		sq.addSelectColumn(Column.getColumn("Relationship","RELATTRIBUTETABLENAME"));
		sq.addSelectColumn(Column.getColumn("Relationship","RELATTRIBUTECOLUMNNAME"));
		DataObject relationshipdo =  DataAccessUtil.getInstance().get(sq);
		String relAttrTableName=(String)relationshipdo.getFirstValue("Relationship","RELATTRIBUTETABLENAME");
		String relAttrJoinColName=(String)relationshipdo.getFirstValue("Relationship","RELATTRIBUTECOLUMNNAME");
		if(relAttrTableName!= null && !relAttrTableName.equals("SoftwareInfo")){
			sq = new SelectQueryImpl(Table.getTable("CIRelAttributes"));
			String [] base = {"PRIMARYKEYID"};
			Join join = new Join("CIRelAttributes",relAttrTableName,base,base,Join.LEFT_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("CIRelAttributes", "*"));
			sq.addSelectColumn(Column.getColumn(relAttrTableName, "*"));
			// The relationship's attribute column name is used as the CIRelAttributes column that
			// is filtered by cirelationshipId.
			cr = new Criteria(new Column("CIRelAttributes",relAttrJoinColName),cirelationshipId,QueryConstants.EQUAL);
			sq.setCriteria(cr);
			dobj = DataAccessUtil.getInstance().get(sq);
		}
		else if(relAttrTableName != null && relAttrTableName.equals("SoftwareInfo")){
			sq = new SelectQueryImpl(Table.getTable("CIRelAttributes"));
			String [] base = {"PRIMARYKEYID"};
			Join join = new Join("CIRelAttributes","SoftwareInstallation",base,base,Join.LEFT_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("CIRelAttributes", "*"));
			sq.addSelectColumn(Column.getColumn("SoftwareInstallation", "*"));
			String [] base1 = {"CIID"};
			String [] ref =  {"CIID"} ;
			// These are left joins, so CIRelAttributes rows are kept even when no software or key
			// rows match.
			join = new Join("SoftwareInstallation","SoftwareInfo",base1,ref,Join.LEFT_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
			String [] base2 = {"SOFTWAREINFOID"};
			String [] ref2 =  {"SOFTWAREINFOID"} ;
			Join join2 = new Join("SoftwareInfo","SWInstallationKeyInfo",base2,ref2,Join.LEFT_JOIN);
			sq.addJoin(join2);
			sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "*"));
			// Choosing RELDID2 for WORKSTATIONID and RELDID1 otherwise decides which end of
			// CIRelAttributes is matched against cirelationshipId. Swapping them returns the other
			// side's attribute rows.
			if(relAttrJoinColName.equals("WORKSTATIONID")){
				relAttrJoinColName="RELDID2";
			}else{
				relAttrJoinColName="RELDID1";
			}
			cr = new Criteria(new Column("CIRelAttributes",relAttrJoinColName),cirelationshipId,QueryConstants.EQUAL);
			sq.setCriteria(cr);
			dobj = DataAccessUtil.getInstance().get(sq);
		}
		logger.log(Level.FINE,"DATA:::"+dobj);
		return dobj;
	}

	/**
	 * This method used to copy an CI Details.
	 * @param ciID
	 * @param count- No of Copies
	 * @throws Exception
	 */
	public static void copyCIDetails(Long ciID, int count) throws Exception{
		Long ciTypeID;
		String ciName;
		String desc;
		Long siteID;
		DataObject daob = getInstance().getCIDetailsDo(ciID);
		Row ciRow;
		logger.log(Level.FINE,"the daob=for ciID="+ciID+"=is="+daob);
		if(daob.containsTable("CI")){
			ciTypeID = (Long)daob.getFirstValue("CI", "CITYPEID");
			ciName = (String)daob.getFirstValue("CI", "CINAME");
			desc = (String)daob.getFirstValue("CI", "DESCRIPTION");
			siteID = (Long)daob.getFirstValue("CI", "SITEID");
			Vector parCITypeIDVec = getInstance().getParentCITypeIds(ciTypeID,null);
			DataObject ciDO;
			// The CI total is recomputed on every pass because each pass adds one CI. With 10 CIs
			// and count 2, the names are "Copy of X-11" and then "Copy of X-12". A count of zero
			// or less copies nothing.
			while(count>0){
				int ciCount = getInstance().getCICount();
				ciDO = ResourcesUtil.getInstance().constructDataObject();
				ciRow = new Row("CI");
				ciRow.set("CINAME", "Copy of "+ciName+"-"+(ciCount+1));
				ciRow.set("CITYPEID", ciTypeID);
				ciRow.set("DESCRIPTION", desc);
				ciRow.set("SITEID", siteID);
				ciDO.addRow(ciRow);		
				for (int i=0;i<parCITypeIDVec.size();i++){
					String tableName = getCITypeTableName((Long)parCITypeIDVec.get(i));
					logger.log(Level.FINE,"the values is==="+tableName);
					if(daob.containsTable(tableName)){
						Row dyTabRow = daob.getRow(tableName);
						// This links the copied type-table row to the new CI row's CIID. The same
						// Row object from daob is reused on every pass, with its CIID overwritten.
						dyTabRow.set("CIID", ciRow.get("CIID"));
						ciDO.addRow(dyTabRow);	
					}
				}
				logger.log(Level.FINE,"====CMDB===DO="+ciDO);
				ResourcesUtil.getInstance().add(ciDO);
				count--;
			}
		}	
	}

	/**
	 * This method used to get all CI Count.
	 * @throws Exception
	 */
	public static int getCICount() throws Exception{
		int count=0;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CI"));
		sql.addSelectColumn(Column.getColumn("CI", "CIID"));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		count = daob.size("CI");
		return count;
	}


	/**
	 * This method used to get available CITypeList for Header Bar
	 * @param sb
	 * @return
	 */
	public StringBuffer getCITypeListForHeader(StringBuffer sb,String ciTypeDivId)throws Exception
	{
		return getCITypeListForHeader(sb,(Criteria)null,null,new Vector(),ciTypeDivId);
	}

	public StringBuffer getCITypeListForHeader(StringBuffer sb,Criteria mainCri,String ciTypeDivId)throws Exception
	{
		return getCITypeListForHeader(sb,mainCri,"updateCITypeId",new Vector(),ciTypeDivId);
	}
	private Vector forcITypeHeaderVc = new Vector();
	private int count_Index = 0;
	/**
	 * This is synchronized because forcITypeHeaderVc and count_Index are instance fields shared
	 * with appendChildCIType. Both are reset at the end so the next call starts numbering at 1.
	 */
	public synchronized StringBuffer getCITypeListForHeader(StringBuffer sb,Criteria mainCri,String callBackfn,Vector ignoreCITypeList,String ciTypeDivId)throws Exception
	{
		if(callBackfn == null){
			callBackfn = "updateCITypeId";
		}
		if(ignoreCITypeList == null){
			ignoreCITypeList = new Vector();
		}
		forcITypeHeaderVc = new Vector();
		new ArrayList();
		DataObject allCITypesDO = getAllCITypes();

		String[] base = { "TYPEID" };
		Join ciTypeJoin = new Join("CIType", "CITypeHierarchy", base, base, Join.INNER_JOIN);

		// CHILDLEVEL 1 selects the top-level types that start the menu.
		Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy","CHILDLEVEL"), new Long(1L),QueryConstants.EQUAL);

		Vector cisForCriteria = new Vector();
		if(mainCri !=null){
			Iterator ciTypeRowsForCriteria = allCITypesDO.getRows("CIType",mainCri); 
			while(ciTypeRowsForCriteria.hasNext())
			{
				Row row = (Row) ciTypeRowsForCriteria.next();
				Long ciTypeId = (Long) row.get("TYPEID");
				cisForCriteria.add(ciTypeId);
			}
		}

		sb.append("<div style=\"position:relative\"><iframe class='allCIdropdown pos-abs' style='display:none;' src='/framework/html/blank.html' width='235' height='200' frameborder='0'></iframe>");
		if(ciTypeDivId==null){
			sb.append("<div id=\"mnuContent\" style=\"z-index:300 !important\">");
		}else{
			sb.append("<div class=\"mnuContent\" id='"+ciTypeDivId+"' style=\"z-index:300 !important\">");
		}

		sb.append("\n");
		sb.append("<ul>");
		sb.append("\n");
		Iterator ciTypeRows = allCITypesDO.getRows("CIType",cr,ciTypeJoin); 
		while(ciTypeRows.hasNext())
		{
			Row row = (Row) ciTypeRows.next();
			Long ciTypeId = (Long) row.get("TYPEID");
			Long topMostParentId = getTopMostParentCITypeID(ciTypeId);
			Long peopleCITypeId = getCITypeId(getEditedCIType("User"));
			// Under IT360, types under the User hierarchy are added to the caller's
			// ignoreCITypeList, so that Vector is changed by this call.
			if(ServiceDeskUtil.isIT360){
				if(topMostParentId.equals(peopleCITypeId)){
					ignoreCITypeList.add(ciTypeId);
				}
			}
			if(!ignoreCITypeList.contains(ciTypeId)){
				if(mainCri != null){
					// mainCri only filters top-level types. Children added by appendChildCIType
					// are not checked against it.
					if(!cisForCriteria.contains(ciTypeId)){
						continue;
					}
				}
				String citype = (String) row.get("TYPENAME");
				String imageUrl=(String) row.get("IMAGEPATH");
				if (imageUrl != null &&  !("null".equalsIgnoreCase(imageUrl)) ) {
					imageUrl="custom/customimages/"+imageUrl;
				}else{
					imageUrl="custom/customimages/citype_icon.png";
				}
				count_Index++;
				// citype.charAt(0) requires a non-empty type name.
				sb.append("<li count='"+count_Index+"' ciTypeId='"+ciTypeId+"' searchChar='"+citype.charAt(0)+"'>");
				sb.append("<a href=\"javascript:"+callBackfn+"('"+XSSEncoder.getInstance().encodeJS(citype)+"','"+ciTypeId+"');\" class=\"fontBlack\">&nbsp;"+XSSEncoder.getInstance().encodeHTML(citype)+"</a>");
				sb.append("</li>");
				sb.append("\n");
				sb = appendChildCIType(sb,ciTypeId,callBackfn,ignoreCITypeList,allCITypesDO,2L);
			}
			// Ignored top-level types are still recorded here, so appendChildCIType will not emit
			// them again when they are reached as someone's child.
			forcITypeHeaderVc.add(ciTypeId);
		}
		sb.append("</ul>");
		sb.append("\n");
		sb.append("</div></div>");
		sb.append("\n");
		forcITypeHeaderVc.removeAllElements();
		count_Index = 0;
		return sb;
	}
	/**
	 * This emits the children of ciTypeID whose CHILDLEVEL equals level, then recurses one level
	 * deeper. For example, a root at level 1 gets level-2 children, and their children are looked
	 * up at level 3. Each child gets its own nested <li><ul>.
	 */
	private StringBuffer appendChildCIType(StringBuffer sb,Long ciTypeID,String callBackfn,Vector ignoreCITypeList,DataObject allCITypesDO,long level) throws Exception{
		String[] base = { "TYPEID" };
		Join ciTypeJoin = new Join("CIType", "CITypeHierarchy", base, base, Join.INNER_JOIN);

		Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy","CHILDLEVEL"), new Long(level),QueryConstants.EQUAL);
		cr = cr.and(new Criteria(Column.getColumn("CITypeHierarchy","PARENTTYPEID"), ciTypeID,QueryConstants.EQUAL));
		Iterator ciTypeRows = allCITypesDO.getRows("CIType",cr,ciTypeJoin);
		while(ciTypeRows.hasNext()){
			Row ciTypeRow = (Row) ciTypeRows.next();
			Long childCITypeID =(Long)ciTypeRow.get("TYPEID");

			String imageUrl=(String) ciTypeRow.get("IMAGEPATH");
			if (imageUrl != null &&  !("null".equalsIgnoreCase(imageUrl)) ) {
				imageUrl="custom/customimages/"+imageUrl;
			}else{
				imageUrl="custom/customimages/citype_icon.png";
			}
			String citype = (String) ciTypeRow.get("TYPENAME");
			// Types already emitted or ignored are skipped, so a type reachable through several
			// parents appears only once in the menu.
			if(!forcITypeHeaderVc.contains(childCITypeID)){
				if(!ignoreCITypeList.contains(childCITypeID)){
					sb.append("<li>");
					sb.append("\n");
					sb.append("<ul>");
					sb.append("\n");
					count_Index++;
					sb.append("<li count='"+count_Index+"' ciTypeId='"+childCITypeID+"' searchChar='"+citype.charAt(0)+"'>");
					sb.append("<a href=\"javascript:"+callBackfn+"('"+XSSEncoder.getInstance().encodeJS(citype)+"','"+childCITypeID+"');\" class=\"fontBlack\">&nbsp;"+XSSEncoder.getInstance().encodeHTML(citype)+"</a>");
					sb.append("</li>");
					sb.append("\n");
					sb = appendChildCIType(sb,childCITypeID,callBackfn,ignoreCITypeList,allCITypesDO,level+1);
					sb.append("</ul>");
					sb.append("\n");
					sb.append("</li>");
					sb.append("\n");
				}
				// This is recorded even when the type is ignored, which keeps it and its subtree
				// out of later branches.
				forcITypeHeaderVc.add(childCITypeID);
			}
		}
		return sb;
	}
	/** Used to get ProductName based on the CITypeId
	 * 
	 * @param ciTypeId
	 * @return
	 * @throws Exception
	 */
	public static HashMap getCITypeProductNames(Long ciTypeId) throws Exception{
		// A LinkedHashMap keeps components in query order. Keys mix Long component IDs with the
		// String key "isAssetType", which is always added last.
		HashMap hm = new LinkedHashMap();
		Long componentTypeId = getCITypeMapToId(ciTypeId);
		if(componentTypeId !=  null){
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
			String[] baseCol = new String[]{"COMPONENTTYPEID"};
			Join join = new Join("ComponentType","ComponentDefinition",baseCol,baseCol,Join.LEFT_JOIN);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
			Criteria cr = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId,QueryConstants.EQUAL);
			sql.setCriteria(cr);
			DataObject daob = DataAccessUtil.getInstance().get(sql);
			if(daob != null){
				Iterator it = daob.getRows("ComponentDefinition");
				while(it.hasNext()){
					Row row = (Row)it.next();
					hm.put((Long)row.get("COMPONENTID"), (String)row.get("COMPONENTNAME"));
				}
			}
			hm.put("isAssetType", "true");
		}else{
			// With no mapped component type, the map holds only isAssetType "false".
			hm.put("isAssetType", "false");
		}
		return hm;
	}
	/** Check whether CIType is an Asset or not
	 * 
	 * @param ciTypeId
	 * @return
	 * @throws Exception
	 */
	public boolean isAsset(Long ciTypeId) throws Exception{
		DataObject ciTypesDO = getAllCITypes();
		Criteria criteria = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId,QueryConstants.EQUAL);
		Row ciTypeRow = ciTypesDO.getRow("CIType", criteria);
		if(ciTypeRow != null){
			Long mapTo = (Long)ciTypeRow.get("MAPTO");
			if(mapTo != null){
				return true;
			}
		}
		return false;
	}
}
