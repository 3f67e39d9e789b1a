package com.calvodex.servicedesk.api.cmdb.ci;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;

/**
 * Updates CMDB CIs from an API request, choosing the form type from the CI type category.
 */
public class CIExecutor {

	private static Logger logger = Logger.getLogger(CIExecutor.class.getName());
	private Long technicianId = -1L;
	private APIResourceBundle bnd = null;

	/**
	 * Updates every CI matched by the criteria in the input record with the same values, and
	 * returns the merged result of all updates.
	 */
	public DataObject updateCI(XmlRecordDetails record, Document inputXML, String ciType, Long ciTypeId) throws SDPAPIException {
		DataObject finalDO = null;
		try{

			Map<String, String> updateColumnList = record.getRecords();

			// VM details are kept apart and only passed on to workstation and server forms
			HashMap vmDataHash = new HashMap();
			if(updateColumnList.containsKey("Is VM Host")){
				vmDataHash.put("Is VM Host", updateColumnList.get("Is VM Host"));
				updateColumnList.remove("Is VM Host");
			}
			if(updateColumnList.containsKey("Allowed VMs")){
				vmDataHash.put("Allowed VMs", updateColumnList.get("Allowed VMs"));
				updateColumnList.remove("Allowed VMs");
			}
			if(updateColumnList.containsKey("Is Virtual Machine")){
				vmDataHash.put("Is Virtual Machine", updateColumnList.get("Is Virtual Machine"));
				updateColumnList.remove("Is Virtual Machine");
			}
			if(updateColumnList.containsKey("VM Host")){
				vmDataHash.put("VM Host", updateColumnList.get("VM Host"));
				updateColumnList.remove("VM Host");
			}

			HashMap<String, ArrayList> subColumns  = record.getSubRecords();

			SelectQuery sql = getSelectQuery(ciType, inputXML, updateColumnList);
			HashMap columnDetails = new LinkedHashMap();
			Iterator it = null;
			// Columns are collected first and removed afterwards, so the select list is not
			// changed while it is being iterated. Only the CIID column added below remains.
			for(Object column : sql.getSelectColumns()){
				Column colDef = (Column)column;
				columnDetails.put(colDef.getColumnAlias(), colDef);
			}
			for(it = columnDetails.keySet().iterator();it.hasNext();){
				sql.removeSelectColumn((Column)columnDetails.get(it.next()));
			}
			// Grouping is cleared so the query returns plain CI rows. Only the first group-by
			// column is removed.
			if(sql.getGroupByClause() != null){
				sql.setGroupByClause(null);  	
			}
			List<Column> list = (List<Column>)sql.getGroupByColumns(); 
			if(list != null && list.size()>0){
				sql.removeGroupByColumn(list.get(0));
			}

			// The alias "ci" is the table name that the containsTable("ci") check and the row loop
			// read.
			sql.addSelectColumn(Column.getColumn("ci", "CIID"));

			List joinsList = sql.getJoins();
			boolean isJoinPresentForCI = false;
			boolean isResourcesPresent = false;
			String resourceTableAlias = "";
			for(int ind = 0; ind < joinsList.size(); ind++){
				Join join = (Join) joinsList.get(ind);
				if(join.getBaseTableName().equals("CI") || join.getReferencedTableName().equals("CI")){
					isJoinPresentForCI = true;
				}
				// If several joins touch Resources, the alias of the last one is used.
				if(join.getBaseTableName().equals("Resources") || join.getReferencedTableName().equals("Resources")){
					isResourcesPresent = true;
					if(join.getBaseTableName().equals("Resources")){
						resourceTableAlias = join.getBaseTableAlias();
					} else{
						resourceTableAlias = join.getReferencedTableAlias();
					}
				}
			}

			// CI is joined through Resources only when no join already touches CI. Otherwise the
			// query is run as built.
			if(!isJoinPresentForCI) {
				if(isResourcesPresent){
					sql.addJoin(new Join("Resources", "CI", new String[] {"CIID"}, new String[] {"CIID"}, resourceTableAlias, "ci", 1));
					sql.addJoin(new Join("CI", "BaseElement", new String[] {"CIID"}, new String[] {"CIID"}, "ci", "BaseElement", 1));
				}
			}
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			// No CI matched the input criteria.
			if(!dObj.containsTable("ci")){
				throw new SDPAPIException(3019);
			}
			// Used to get Component Type name when CI is of type Asset ci :Start
			DataObject ciTypeDetails = CMDBUtil.getInstance().getCITypeData(ciTypeId);
			String componentTypeName = null;
			if(ciTypeDetails.containsTable("ComponentType")){
				Row componentType = ciTypeDetails.getFirstRow("ComponentType");
				componentTypeName = (String)componentType.get("COMPONENTTYPENAME");
			}
			// Every CI type is expected to have a CIType row. OTHERMAPTO selects the branch used
			// below.
			String ciTypeCategory = (String) ciTypeDetails.getFirstRow("CIType").get("OTHERMAPTO");
			// Used to get Component Type name when CI is of type Asset ci :End

			Row row = null;
			int count = 1;
			HashMap<String,String> updateColumnListTemp = new HashMap<String,String>();
			// This is a snapshot of the input. Each pass reassigns, removes and adds keys on its
			// map, so every CI starts again from a fresh clone of this snapshot.
			updateColumnListTemp.putAll(record.getRecords());
			for( Iterator it1 = dObj.getRows("ci"); it1.hasNext();) {
				AddCIForm form = null;
				DataObject ciDetails = null;
				row = (Row)it1.next();
				Long ciId1 = (Long)row.get("CIID");
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					if (!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId1) ) {
						// This throws from inside the loop, so any CIs handled in earlier passes
						// have already been updated and stay updated.
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"),3006);	
					}
				}

				updateColumnList = (Map)updateColumnListTemp.clone();
				sql = getCIDetailsSelectQuery(ciTypeId,(Long)row.get("CIID"),componentTypeName,updateColumnList);
				ciDetails = DataAccessUtil.getInstance().get(sql);

				// Asset CI (Workstation_CI and Server_CI):Start 
				if( ciTypeDetails.containsTable("ComponentType") ) { // Workstation, Server, Printer and Network device
					// Component types other than Workstation and Server use AssetDefForm and never
					// receive the VM values.
					if(!AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName) && 
							!AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)){ // Printer and Network device
						form = new AssetDefForm();
						// A Resources row must exist in the CI details for this asset branch.
						Long assetIdLong = (Long)ciDetails.getFirstRow("Resources").get("RESOURCEID");
						resetNetworkInfoDetailsifEmpty(updateColumnList,assetIdLong);
						form.setAllCIDataHash(updateColumnList);

						((AssetDefForm)form).setAssetID(assetIdLong.toString());
						updateAssetFormDetails((AssetDefForm)form,ciDetails,subColumns);
					}else{ // Workstation and Server
						form = new AddWorkstationForm();
						updateColumnList.putAll(vmDataHash);
						form.setAllCIDataHash(updateColumnList);

						updateWorkstationFormDetails((AddWorkstationForm)form,ciDetails,componentTypeName,subColumns);
					}
				}
				// Asset CI (Workstation_CI and Server_CI):End
				else if ("Department".equals(ciTypeCategory)) {
					// Department CIs are refused on MDH setups and for users who are not
					// organisation admins.
					if (MDHSettings.getInstance().isMDHSetup()) {
						throw new SDPAPIException("Department CI cannot be updated in ESM builds that have portals", 3016);
					}
					if (!MDHSettings.getInstance().isOrganizationAdmin()) {
						throw new SDPAPIException(bnd.getString("sdp.api.add.asset.no.permissions.general"), 3016);
					}
					form = new DepartmentDefForm();
					form.setAllCIDataHash(updateColumnList);
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
					query.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
					query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
					query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
					query.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));
					query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
					query.addSelectColumn(Column.getColumn("PortalDepartments", "CIID"));
					query.addSelectColumn(Column.getColumn("PortalDepartments", "DEPTID"));    		
					query.setCriteria(new Criteria(Column.getColumn("PortalDepartments", "CIID"),(Long)row.get("CIID"),0));       
					DataObject ddObj = DataAccessUtil.getInstance().get(query);
					if(ddObj.containsTable("DepartmentDefinition")){
						Row dRow = ddObj.getFirstRow("DepartmentDefinition");
						((DepartmentDefForm)form).setDeptId(dRow.get("DEPTID").toString());
						((DepartmentDefForm)form).setDepartmentName(dRow.get("DEPTNAME").toString());
						((DepartmentDefForm)form).setDescription((String)dRow.get("DEPTDESC"));
						if(dRow.get("SITEID") != null){
							((DepartmentDefForm)form).setLocation(dRow.get("SITEID").toString());
						}
					} 
				}
				else if ("IT Service".equals(ciTypeCategory)) {
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianId)){
						throw new SDPAPIException(bnd.getString("sdp.api.add.asset.no.permissions.general"), 3016);
					} 
					form = new ServiceDefForm();
					form.setAllCIDataHash(updateColumnList);
				}
				else if("User".equals(ciTypeCategory)) {
					throw new SDPAPIException("User CMDB APIs are not supported in this format for ESM builds that have portals. Please use the V3 format.", 3016);
				}
				else if("Software Installation".equals(ciTypeCategory)) {
					form = new AddCIForm();
					form.setAllCIDataHash(updateColumnList);
					/**
					 * Get the DataObject having the values of SoftwareInfo Table and its related tables.
					 */
					DataObject swdObj = getSoftwareInfoDB((Long)row.get("CIID"));	

					String softwareName = updateColumnList.get(bnd.getString("sdp.header.software"));

					Long swId = null;
					swId = (Long)swdObj.getFirstValue("SoftwareInfo", "SOFTWAREID");

					String wsName = updateColumnList.get(bnd.getString("sdp.inventory.workstations.listview.ws"));

					Long wsId = null;
					wsId = (Long)swdObj.getFirstValue("SoftwareInfo", "WORKSTATIONID");

					updateColumnList.put("isSWIns", "true");
					updateColumnList.put("SWWorkstationId",wsId.toString());
					updateColumnList.put("CI_SoftwareInfo_SOFTWAREID", swId.toString());
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.installpath")) != null){
						updateColumnList.put("CI_SoftwareInfo_LOCATION",updateColumnList.get(bnd.getString("sdp.api.softwareci.installpath")));
					} else{
						updateColumnList.put("CI_SoftwareInfo_LOCATION",(String)swdObj.getFirstValue("SoftwareInfo", "LOCATION"));
					}
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.version")) != null){
						updateColumnList.put("CI_SoftwareInfo_FILEVERSION",updateColumnList.get(bnd.getString("sdp.api.softwareci.version")));
					} else{
						updateColumnList.put("CI_SoftwareInfo_FILEVERSION",(String)swdObj.getFirstValue("SoftwareInfo", "FILEVERSION"));
					}
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.installedon")) != null){
						updateColumnList.put("CI_SoftwareInfo_FILECREATEDTIME",updateColumnList.get(bnd.getString("sdp.api.softwareci.installedon")));
					} else if(swdObj.getFirstValue("SoftwareInfo", "FILECREATEDTIME") != null){
						updateColumnList.put("CI_SoftwareInfo_FILECREATEDTIME",swdObj.getFirstValue("SoftwareInfo", "FILECREATEDTIME").toString());
					}
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.licensekey")) != null){
						updateColumnList.put("CI_SWInstallationKeyInfo_PRODUCTKEY",updateColumnList.get(bnd.getString("sdp.api.softwareci.licensekey")));
					} else if(swdObj.containsTable("SWInstallationKeyInfo")){
						updateColumnList.put("CI_SWInstallationKeyInfo_PRODUCTKEY",(String)swdObj.getFirstValue("SWInstallationKeyInfo", "PRODUCTKEY"));
					}
				} else if("groups".equals(ciTypeCategory)){
					form = new QueueDefForm();
					form.setAllCIDataHash(updateColumnList);

					DataObject groups = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "CIID"), (Long) row.get("CIID"), 0));
					Row groupRow = null;
					if (groups.containsTable("QueueDefinition")) {
						groupRow = groups.getFirstRow("QueueDefinition");
						((QueueDefForm)form).setQueueID(groupRow.get("QUEUEID").toString());
					}

					// The first key is read as a literal, not through the bundle.
					// "sdp.common.name" is tried only when the first key is absent.
					String ciName = "ae.cmdb.asset.addrelationship.search.columnCIName";
					if (updateColumnList.get(ciName) == null) {
						ciName = "sdp.common.name";
					}
					if (updateColumnList.get(ciName) != null) {
						((QueueDefForm)form).setQueueName(updateColumnList.get(ciName));
					} else if (groupRow != null) {
						((QueueDefForm)form).setQueueName((String)groupRow.get("QUEUENAME"));
					}
					if(updateColumnList.get(bnd.getString("sdp.common.description")) != null){
						((QueueDefForm)form).setDescription(updateColumnList.get(bnd.getString("sdp.common.description")));
					} else if (groupRow != null){
						((QueueDefForm)form).setDescription((String)groupRow.get("QUEUEDESCRIPTION"));
					}
					// If the site name does not resolve to an id, the queue site is left unset
					// rather than rejected.
					if(updateColumnList.get(bnd.getString("sdp.inventory.workstation.listview.site")) != null){
						Long siteId = AssetUtil.getInstance().getSiteId(updateColumnList.get(bnd.getString("sdp.inventory.workstation.listview.site")));
						if(siteId != null){
							((QueueDefForm)form).setQueueSITEID(siteId.toString());
						}
					} else if(groupRow != null && groupRow.get("SITEID")!= null){
						((QueueDefForm)form).setQueueSITEID(groupRow.get("SITEID").toString());
					}
					// The owner must match a user's first name. An unknown name fails with 3021,
					// and the key is removed so the later owner check does not run again.
					if(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null){
						Long userID = getUserID(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
						if(userID == null){
							Object param[] = new Object[1];
							param[0] = updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
							throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchtechnician.available", param),3021);
						}
						updateColumnList.put("CI_SupportGroup_OWNEDBY",userID.toString());
						updateColumnList.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
					}

				} else {
					form = new AddCIForm();
					form.setAllCIDataHash(updateColumnList);
				}
				updateCommonCIFormDetails(form,ciDetails);
				//addition of value for businessimpact - start
				if(updateColumnList.containsKey(bnd.getString("ae.cmdb.base.businessImpact"))) {
					String impact = updateColumnList.get(bnd.getString("ae.cmdb.base.businessImpact"));
					Long impactID = CMDBUtil.getInstance().getImpactId(impact, null);
					updateColumnList.put("ae.cmdb.base.businessImpact", impactID.toString());
					updateColumnList.remove(bnd.getString("ae.cmdb.base.businessImpact"));
				}
				//addition of value for businessimpact - end

				// Replacing System attributes -Start
				replaceValueForSystemAttributes(updateColumnList, ciTypeId);
				// Replacing System attributes -End
				// Replacing the values in the form with default Attributes.
				replaceValueForDefaultAttributes(updateColumnList, ciTypeId);

				// From here on, edits go to the map the form returns, not to the per-CI clone.
				updateColumnList = form.getAllCIDataHash();
				updateColumnList.remove(bnd.getString("sdp.common.name").trim());	
				updateColumnList.remove(bnd.getString("sdp.common.desc").trim());	
				updateColumnList.remove(bnd.getString("sdp.inventory.workstation.listview.site").trim());	


				// The owner is resolved the same way as for groups, but is stored as the business
				// service owner.
				if(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null){
					Long userID = getUserID(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
					if(userID == null){
						Object param[] = new Object[1];
						param[0] = updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
						throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchtechnician.available", param),3021);
					}
					updateColumnList.put("CI_BusinessService_OWNEDBY",userID.toString());
					updateColumnList.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
				}
				// IP address: set on the form for workstations and servers, as a network info column otherwise
				if(updateColumnList.containsKey(bnd.getString("ae.cmdb.source.ipAddress")) && updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"))!=null){
					Long topMostCITypeID =  CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeId);
					CMDBUtil.getInstance();
					String ciTypeName = CMDBUtil.getCITypeName(topMostCITypeID);
					if(!AssetUtil.getInstance().isValidIp(updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress")))){
						logger.log(Level.INFO, "Invalid IP Provided");
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",new Object[] {"IP Address",updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"))}),3021);
					}
					// The cast assumes that a CI whose top-level type is Workstation or Server was
					// given an AddWorkstationForm above.
					if (ciTypeName.equals(CMDBUtil.getInstance().getEditedCIType("Workstation")) || ciTypeName.equals(CMDBUtil.getInstance().getEditedCIType("Server"))) {
						((AddWorkstationForm)form).setIpAddress(new String[]{updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"))});
					} else {
						String ipAddress = updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"));
						updateColumnList.put("CI_NetworkInfo_IPADDRESS",ipAddress);
						updateColumnList.remove(bnd.getString("ae.cmdb.source.ipAddress"));
					}
				}
				form.setIsDataFromApi(true);
				// History is constructed before updateCIDetails writes the new values.
				CMDBUtil.getInstance().constructDOForCIhistoryInfo(form,ciId1);
				// isHelpdeskSource is true for apis.
				DataObject tmpfinalDO = CMDBUtil.getInstance().updateCIDetails(form, true);

				// Saving the CI history recorded while updating
				DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
				// History is saved only when both the header and the detail tables were filled.
				if(ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")) {
					ResourcesUtil.getInstance().add(ciHisDetailsDO);
				}

				// The first CI's result becomes the returned DataObject, and later results are
				// merged into it. If the query matched no rows, null is returned.
				if(count == 1){
					finalDO = tmpfinalDO;
				} else {
					finalDO.merge(tmpfinalDO);
				}
				count++;
			}
			return finalDO;
		} catch (SDPAPIException sdex) {
			throw sdex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/**
	 * Resolves a user by first name through the technician join chain. If several users match, the
	 * first row wins; if none match, null is returned.
	 */
	private Long getUserID(String userName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},1));
		sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"}, new String[]{"USERID"}, 1));
		sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));

		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria cri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0,false);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("AaaUser")){
			Row row = dObj.getFirstRow("AaaUser");
			return (Long)row.get("USER_ID");
		}
		return null;
	}

}
