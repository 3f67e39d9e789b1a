package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Serves CMDB API reads of configuration items as XML strings. Each query from SDPAPIUtil is
 * narrowed by the CI type list configured for the caller's user type.
 */
@SuppressWarnings("unchecked")
public class CIExecutor {
	/**
	 * Marker string that resetNetworkInfoDetailsifEmpty compares supplied values against.
	 */
	private String emptyValue = "(empty)";
	private Long technicianId = -1L;
	private Locale locale = null;
	private APIResourceBundle bnd = null;
	
	/**
	 * For attributes of the CI type and its parent types that have no source field, moves values
	 * in mainColumns from the localized label key to the raw attribute name. Example: if bnd maps
	 * "x" to "X Label" and mainColumns holds "X Label" -> "v", it ends up holding "x" -> "v".
	 */
	private void replaceValueForDefaultAttributes (Map mainColumns, Long ciTypeId) throws Exception {		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
		String[] attrId = {"ATTRIBUTEID"};
		Join attr = new Join("CITypeAttribute", "Attributes", attrId, attrId, 1);
		sql.addJoin(attr);
				
		// Parent CI types are included so inherited attributes are matched too.
		Criteria cri = new Criteria(Column.getColumn ("CITypeAttribute", "CITYPEID"),  CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null).toArray(), 8);
		cri = cri.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));
		sql.addSelectColumn(Column.getColumn("Attributes", "COLUMNNAME"));
		
		// Called before getSelectSQL so any change it makes to the query appears in the generated
		// SQL.
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		
		String selectQuery = RelationalAPI.getInstance().getSelectSQL(sql);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(selectQuery);
			String attrName = null;
			while (rs.next()) {
				// Column 2 is ATTRIBUTE because of the select order ATTRIBUTEID, ATTRIBUTE,
				// COLUMNNAME. Reordering those select columns changes what is read here.
				attrName = rs.getString(2);
				String keyString = null;
				// If the lookup fails, keyString stays null and the map is left alone for this
				// attribute, unless it holds a null key.
				try {
					keyString = bnd.getString ((String) attrName);
				}
				catch (Exception e) {}
				if (mainColumns.containsKey(keyString)) {
					mainColumns.put(attrName, mainColumns.get(keyString));
					mainColumns.remove(keyString);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	}
	
	/**
	 * For attributes backed by a source field, replaces the value in mainColumns, keyed by
	 * attribute name, with the primary key of the source table row whose column equals that value.
	 * Example: "Region" -> "North" becomes "Region" -> "12" when that row's key is 12.
	 */
	private void replaceValueForSystemAttributes (Map mainColumns, Long ciTypeId) throws Exception {		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
		String[] attrId = {"ATTRIBUTEID"};
		Join attr = new Join("CITypeAttribute", "Attributes", attrId, attrId, 1);
		sql.addJoin(attr);
		
		String[] srcFieldId = {"SOURCEFIELDID"};
		Join source = new Join("Attributes", "SourceFields", srcFieldId, srcFieldId, 2);
		sql.addJoin(source);
		
		Criteria cri = new Criteria(Column.getColumn ("CITypeAttribute", "CITYPEID"),  CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null).toArray(), 8);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));
		sql.addSelectColumn(Column.getColumn("Attributes", "SOURCEFIELDID"));
		
		sql.addSelectColumn(Column.getColumn("SourceFields", "SOURCEFIELDID"));
		sql.addSelectColumn(Column.getColumn("SourceFields", "TABLENAME"));
		sql.addSelectColumn(Column.getColumn("SourceFields", "COLUMNNAME"));
		
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		try {
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			String attrName = null;
			if (dObj != null && dObj.containsTable("Attributes")) {
				Iterator itr = dObj.getRows("Attributes");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					attrName = row.getString("ATTRIBUTE").toString();
					if (mainColumns.containsKey(attrName)) {
						// The source row comes from the same DataObject, matched on SOURCEFIELDID,
						// so no extra query runs per attribute.
						Row srcRow = dObj.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), 0));
						replaceValue(mainColumns, attrName, srcRow.getString("TABLENAME"), srcRow.getString("COLUMNNAME"));
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only the first primary key column is used. If no row matches, the value stays as given. If
	 * several rows match, the first row returned wins.
	 */
	private void replaceValue (Map mainColumns, String attrName, String tableName, String columnName) throws Exception {
		try {
			PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
			String pkColumnName =(String) pkd.getColumnList().get(0);
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, pkColumnName));
			sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), mainColumns.get(attrName), 0));
			
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if (dObj != null && dObj.containsTable(tableName)) {
				Row row = dObj.getFirstRow(tableName);
				mainColumns.put (attrName, row.get(pkColumnName).toString());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String read(Document inputXML) throws SDPAPIException {
		return read (inputXML, null);
	}
	
	/**
	 * A citype/name element in the XML overrides the ciType argument. Only the first citype
	 * element and its first name child are read.
	 */
	public String read(Document inputXML, String ciType) throws SDPAPIException {
		try {
			
			if (inputXML.getElementsByTagName("citype").item(0) != null) {//No I18N
				NodeList typeList = inputXML.getElementsByTagName("citype").item(0).getChildNodes();//No I18N
				String nodeName = "name";//No I18N
				for (int i = 0; i < typeList.getLength(); i++) {
					if (typeList.item(i).getNodeName().equals(nodeName)) {
						// An empty name element has no child node. The exception that follows is
						// reported with code 3001.
						ciType = typeList.item(i).getFirstChild().getNodeValue();
						break;
					}
				}
			}
			
			if (ciType == null) {
				ciType = "ae.cmdb";//No I18N
			}
			
			Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciType);
			String otherMapTo = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID);
			
			// CI types mapped to User are refused before any query is built.
			if (otherMapTo != null && "User".equals(otherMapTo)) {//No I18N
				throw new SDPAPIException ("User CMDB APIs are not supported in this format for ESM builds that have portals. Please use the V3 format.", 3016);
			}
			
			ReportUtil.getInstance().clearUserProperties(ServiceDeskUtil.getInstance().getUserId());
			HashMap sqlDetails = new HashMap();
			try {
				sqlDetails = SDPAPIUtil.getInstance().getSelectQuery(ciType, inputXML, -1, locale);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new SDPAPIException ("Invalid CIType name '" + ciType + "' specified.", 3025);
			}
			SelectQuery sql = (SelectQuery) sqlDetails.get("SQL_QUERY");
			String value = null;

			// The config value is a comma-separated list of CI type IDs, or "None" or "All" in any
			// case. Requesters and technicians read different keys. Users with the EnableCMDB role
			// skip the list, and a null value means no restriction.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			    value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForReq", "CMDBFeatures");
			}
			else {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForTech", "CMDBFeatures");
			}
			
			// Unlike the page-based read, an empty string is not skipped here.
			if (value != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole ("EnableCMDB")) {
					if("None".equalsIgnoreCase(value)) {
						throw new SDPAPIException ("Please mention the list of CI type to access using CMDB API", 3016);
					}
					else if (!"All".equalsIgnoreCase(value)) {
						List<Table> tableList = sql.getTableList();
						
						// CIType is joined from "ci" under the alias "citype" only if the query
						// lacks it in either plain or aliased form, so citype.TYPEID resolves.
						// This depends on CI being aliased "ci" in the query.
						if (!tableList.contains(Table.getTable("CIType")) && !tableList.contains(Table.getTable("CIType", "citype"))) {
							sql.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", 1));
						}

						// IDs are not trimmed: "1, 2" yields "1" and " 2".
						String[] ids = value.split(",");	
						Criteria cri = sql.getCriteria(); 
						if (cri != null) {
							// The list is ANDed on, so it can only narrow the existing criteria.
							cri = cri.and(new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8));
						}
						else {
							cri = new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8);
						}
						sql.setCriteria(cri);
					}
				}				
			}
					
			
			Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, inputXML, locale, (ArrayList) sqlDetails.get("COLUMN_TYPE_DETAILS"), technicianId, sqlDetails);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (SDPAPIException sdex) {
			throw sdex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException (ex.getMessage(), 3001);
		}
	}
	
	public String read(int pageNumber) throws SDPAPIException {
		return read(pageNumber, null);
	}
	
	/**
	 * Looks up CIs by name. A null ciType uses the default type with no type filter. An unknown
	 * type fails with code 3021.
	 */
	public String getCIDetails(String ciType, String ciName, String returnColumns) throws SDPAPIException {
		try {
			Long ciTypeId = null;
			if (ciType == null) {
				ciType = "ae.cmdb";//No I18N
			}
			else {
				ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
				if (ciTypeId == null) {
					throw new SDPAPIException (bnd.getString("sdp.admin.api.citype.unknown", new Object[] { ciType }), 3021);
				}
			}
			HashMap sqlDetails = SDPAPIUtil.getInstance().getSelectQuery(ciType, null, -1, locale, returnColumns);
			SelectQuery sql = (SelectQuery) sqlDetails.get("SQL_QUERY");
			Criteria cri = sql.getCriteria();
			String ciTableAlias = "ci";//No I18N
			boolean isCITableJoined = false;
			List<Table> tableJoin = sql.getTableList();
			// Checks whether CI is already in the query under the alias "ci".
			for(Object tableObj : tableJoin) {
				Table table = (Table) tableObj;
				if(ciTableAlias.equals(table.getTableAlias())) {
					isCITableJoined = true;
					break;
				}
			}
			
			// Otherwise CI is joined to the base table, the first in the table list, on that
			// table's first primary key column = CIID, so the CINAME filter can resolve.
			if(!isCITableJoined) {
				String baseTableName = ((Table) sql.getTableList().get(0)).getTableName();
				String baseTableNameAlias = ((Table) sql.getTableList().get(0)).getTableAlias();
				PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(baseTableName).getPrimaryKey();
				String pkColumnName =(String) pkd.getColumnList().get(0);
				Join cijoin = new Join(baseTableName, "CI", new String[] { pkColumnName }, new String[] { "CIID" }, baseTableNameAlias, ciTableAlias, 1);//No I18N
				sql.addJoin(cijoin);
			}
			Criteria mainCri = new Criteria(Column.getColumn(ciTableAlias, "CINAME"), ciName, 0, false);//No I18N
			// The type filter is added only when the caller named a type.
			if (ciTypeId != null) {
				mainCri = mainCri.and(Column.getColumn(ciTableAlias, "CITYPEID"), ciTypeId, 0);//No I18N
			}
			if (cri != null) {
				cri = cri.and(mainCri);
			}
			else {
				cri = mainCri;
			}
			String value = null;

			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForReq", "CMDBFeatures");//No I18N
			}
			else {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForTech", "CMDBFeatures");//No I18N
			}
					
			if (value != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole ("EnableCMDB")) {
					if("None".equalsIgnoreCase(value)) {
						throw new SDPAPIException ("Please mention the list of CI type to access using CMDB API", 3016);
					}
					else if (!"All".equalsIgnoreCase(value)) {
						List<Table> tableList = sql.getTableList();
						
						if (!tableList.contains(Table.getTable("CIType")) && !tableList.contains(Table.getTable("CIType", "citype"))) {
							sql.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", 1));
						}

						String[] ids = value.split(",");
						if (cri != null) {
							cri = cri.and(new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8));
						}
						else {
							cri = new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8);
						}
					}
				}				
			}
			// Here the criteria are set once, after the access filter is combined. The other reads
			// call setCriteria inside the filter branch instead.
			sql.setCriteria(cri);
			
			Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, null, locale, (ArrayList) sqlDetails.get("COLUMN_TYPE_DETAILS"), technicianId, sqlDetails);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (SDPAPIException sdex) {
			throw sdex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException (ex.getMessage(), 3001);
		}
	}
	
	public String read(int pageNumber, String ciType) throws SDPAPIException {
		try {
			if (ciType == null) {
				ciType = "ae.cmdb";//No I18N
			}
			ReportUtil.getInstance().clearUserProperties(ServiceDeskUtil.getInstance().getUserId());
			HashMap sqlDetails = SDPAPIUtil.getInstance().getSelectQuery(ciType, null, pageNumber, locale);
			SelectQuery sql = (SelectQuery) sqlDetails.get("SQL_QUERY");
			String value = null;

			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			    value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForReq", "CMDBFeatures");
			}
			else {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForTech", "CMDBFeatures");
			}
					
			// Here an empty config value means no restriction, the same as null.
			if (value != null && !"".equals(value)) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole ("EnableCMDB")) {
					
					if("None".equalsIgnoreCase(value)) {
						throw new SDPAPIException ("Please mention the list of CI type to access using CMDB API", 3016);
					}
					else if (!"All".equalsIgnoreCase(value)) {
						List<Table> tableList = sql.getTableList();
						
						if (!tableList.contains(Table.getTable("CIType")) && !tableList.contains(Table.getTable("CIType", "citype"))) {
							sql.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", 1));
						}
						
						String[] ids = value.split(",");	
						Criteria cri = sql.getCriteria(); 
						if (cri != null) {
							cri = cri.and(new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8));
						}
						else {
							cri = new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8);
						}
						sql.setCriteria(cri);
					}
				}				
			}
			
			Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, null, locale, (ArrayList) sqlDetails.get("COLUMN_TYPE_DETAILS"), technicianId, sqlDetails);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (SDPAPIException sdex) {
			throw sdex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			throw new SDPAPIException (ex.getMessage(), 3001);
		}
	}
	
	private DataObject getSoftwareInfoDB(Long ciId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));//No I18N
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId, 0));//No I18N
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns the stored VALUE of a non-deleted pick list entry matching table, column and value.
	 * If none matches, it throws with the column alias in the message.
	 */
	private String validatePickListData(String tableName, String columnName, String value, String columnAlias) throws Exception {
		Criteria cri = new Criteria (Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0, false);
		cri = cri.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0, false);
		cri = cri.and(Column.getColumn("UDF_PickListValues", "VALUE"), value, 0, false);
		cri = cri.and (new Criteria (new Column("UDF_PickListValues", "IS_DELETED"), false, 0));
		
		DataObject dObj = DataAccessUtil.getInstance().get("UDF_PickListValues", cri);
		if (dObj.containsTable("UDF_PickListValues")) {
			Row row = dObj.getFirstRow("UDF_PickListValues");
			return (String) row.get("VALUE");
		}
		
		throw new Exception ("Value '"+value+"' is not found for the column "+ columnAlias);
	}
	
	/**
	 * Checks run in order. Types mapped to IT Service, User, groups or Department need SDAdmin.
	 * Asset types need DeleteInventoryWS. All other types need both DeleteInventoryWS and
	 * EnableCMDB.
	 */
	private boolean isUserCanDeleteCI(String ciName, String ciType) throws Exception{
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciType);
		String otherMapTo = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID);		
		ArrayList adminCITypes = new ArrayList();
		adminCITypes.add("IT Service");
		adminCITypes.add("User");
		adminCITypes.add("groups");
		adminCITypes.add("Department");
		
		if (adminCITypes.contains(otherMapTo)) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				return true;
			}
			return false;
		}	
		Boolean isAssetCIType = CMDBUtil.getInstance().isAsset(ciTypeID);	
		if (isAssetCIType) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")) {
				return true;
			}
			return false;
		}
		else if (!CMDBUtil.getInstance().isDefaultCIType(ciTypeID)) {	
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")
				&& ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {					
				return true;
			}
			return false;
		}
		else if (CMDBUtil.getInstance().isDefaultCIType(ciTypeID) && !isAssetCIType) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS") 
				&& ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {					
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * When the asset has a NetworkInfo row, copies its IP address, MAC address and netmask into
	 * CI_NetworkInfo_* keys. With no row, the map is unchanged.
	 */
	private void resetNetworkInfoDetailsifEmpty(Map<String, String> updateColumnList, Long assetId) throws Exception{
		DataObject networkDO=DataAccessUtil.getInstance().get("NetworkInfo",new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"), assetId,0));
		if(networkDO == null || networkDO.isEmpty()){
			return;
		}
		Row networkRow=networkDO.getFirstRow("NetworkInfo");
		// Each stored value is copied only when the update map has no key for that field's
		// localized label. Only the first NetworkInfo row of the asset is used.
		if(!updateColumnList.containsKey(bnd.getString("ae.cmdb.source.ipAddress")) && !emptyValue.equals(updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress")))){
			updateColumnList.put("CI_NetworkInfo_IPADDRESS", networkRow.getString("IPADDRESS"));
		}
		if(!updateColumnList.containsKey(bnd.getString("ae.cmdb.source.macAddress")) && !emptyValue.equals(updateColumnList.get(bnd.getString("ae.cmdb.source.macAddress")))){
			updateColumnList.put("CI_NetworkInfo_MACADDRESS", networkRow.getString("MACADDRESS"));
		}
		if(!updateColumnList.containsKey(bnd.getString("sdp.inventory.detailWS.IPNetmask")) && !emptyValue.equals(updateColumnList.get(bnd.getString("sdp.inventory.detailWS.IPNetmask")))){
			updateColumnList.put("CI_NetworkInfo_IPNETMASK", networkRow.getString("IPNETMASK"));
		}
	}
	
}
