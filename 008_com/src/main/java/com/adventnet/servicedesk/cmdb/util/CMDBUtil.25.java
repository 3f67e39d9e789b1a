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
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil
{
	
	private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());

	/**
	 * Returns null when no CIType row has this name. All CI types are loaded on every call.
	 */
	public Long getCITypeId(String ciTypeName) throws Exception {
		Long cITypeId = null;
		DataObject ciTypesDO = getAllCITypes();
		Criteria c = new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL, false);
		Row ciTypeRow = ciTypesDO.getRow("CIType", c);
		if (ciTypeRow != null) {
			cITypeId = (Long) ciTypeRow.get("TYPEID");
			return cITypeId;
		}
		
		return cITypeId;
	}
	//use this method to get the ID of mapped CITypes.
	public Long getInternalCITypeId(String internalCiTypeName) throws Exception {
		Long cITypeId = null;
		DataObject ciTypesDO = getAllCITypes();
		Criteria c = new Criteria(Column.getColumn("InternalCIType","TYPENAME"), internalCiTypeName, QueryConstants.EQUAL, false);
		Row ciTypeRow = ciTypesDO.getRow("InternalCIType", c);
		if (ciTypeRow != null) {
			cITypeId = (Long) ciTypeRow.get("TYPEID");
			return cITypeId;
		}
		return cITypeId;
	}
	//Requesters resolve to the CIType of "User"; other CIs to their own CIType
	public Long getESMCITypeID(Long ciId) throws Exception
	{
		if(ServiceDeskUtil.getInstance().isRequester(ciId))
		{				
			return getCITypeId(getEditedCIType("User"));
		}				
		else
		{
			return getCITypeId(ciId);
		}
	}
	
	/**
	 * The lookup is scoped to the helpdesk in the current thread. Returns null when the user ID or
	 * helpdesk is null, or when no portal user row matches.
	 */
	public Long getCIIDForUser(Long userId) throws Exception{
		Long ciID = null;
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if(userId != null && helpdeskId != null){
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
			DataObject dObj = ResourcesUtil.getInstance().get("PortalUsers",cri);
		if (dObj.containsTable("PortalUsers")) {
				Row portRow = dObj.getRow("PortalUsers");
				ciID = (Long)portRow.get("CIID");
			}
		}
		return ciID;
	}
	/**
	 * A null list gives an empty result. Names with no Resources row are left out, and the order
	 * follows the returned rows, not the input.
	 */
	public List getCIIDForResources(final List resourceNames) throws Exception {
		List ciids = new ArrayList();
		if (resourceNames != null) {
			final Criteria resourcesCriteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceNames.toArray(), QueryConstants.IN);
			final DataObject resourcesDO = DataAccessUtil.getInstance().get("Resources", resourcesCriteria);
			if (resourcesDO.containsTable("Resources")) {
				final Iterator resourcesRow = resourcesDO.getRows("Resources");
				while (resourcesRow.hasNext()) {
					final Row resourceRow = (Row) resourcesRow.next();
					final Long ciid = (Long) resourceRow.get("CIID");
					ciids.add(ciid);
				}
			}
		}
		return ciids;
	}
	
	/**
	 * Returns null for a null ID. Attributes are taken from the cached attributes of the CI's type
	 * and its parent types.
	 */
	public DataObject getCIDetailsDo(Long ciID) throws Exception {
		if (ciID != null) {
			Long ciTypeid = getESMCITypeID(ciID);
			Vector parentTypeIdVec = getInstance().getParentCITypeIds(ciTypeid,null);
			DataObject ciTypeAttributesDo = getCITypeAttrDOFromCache(parentTypeIdVec);
			SelectQuery sq = getCIDetailsSelectQuery(ciID, ciTypeAttributesDo);
			return DataAccessUtil.getInstance().get(sq);
		}
		return null;
	}
	
	//builds the view configuration of the related CI view for the given relationship
	public static void addRelViewConfig(final Long relId, String ciName) throws Exception {
		try {
			logger.log(Level.FINE, "Ciname inside===" + relId);
			final Row viewConfigRow = new Row("ViewConfiguration");
			viewConfigRow.set("VIEWNAME", "RelView_" + relId);
			viewConfigRow.set("TITLE", SDDataManager.getInstance().getProductName());
			viewConfigRow.set("DESCRIPTION", "CMDB listView of CI based on CIType");
			viewConfigRow.set("CUSTOMIZETYPE", "PERSONALIZE");
			final DataObject daob = ResourcesUtil.getInstance().constructDataObject();
			daob.addRow(viewConfigRow);
			final String viewName = (String) viewConfigRow.get("VIEWNAME");
			final Row webViewConfigRow = new Row("WebViewConfig");
			// VIEWNAME_NO is read back from the view row after it is added to the data object, and
			// keys the dependent rows.
			webViewConfigRow.set("VIEWNAME", viewConfigRow.get("VIEWNAME_NO"));
			webViewConfigRow.set("URL", "/mickeyclient/SDTable.jsp");
			webViewConfigRow.set("VIEWCONTROLLER", "com.adventnet.servicedesk.cmdb.action.CIRelationshipViewsController");
			daob.addRow(webViewConfigRow);
			final Row sdTableViewRow = new Row("ServiceDeskTableView");
			sdTableViewRow.set("VIEWNAME_NO", viewConfigRow.get("VIEWNAME_NO"));
			sdTableViewRow.set("VIEWNAME", viewName);
			sdTableViewRow.set("COLUMNALIAS", "CIRELATIONSHIPID");
			daob.addRow(sdTableViewRow);
			final Row templateViewParamsRow = new Row("TemplateViewParams");
			templateViewParamsRow.set("VIEWNAME", viewConfigRow.get("VIEWNAME_NO"));
			templateViewParamsRow.set("PARAMNAME", "relationshipTypeId");
			templateViewParamsRow.set("PARAMNAME", "ciTypeID2");
			templateViewParamsRow.set("PARAMNAME", "ciId");
			templateViewParamsRow.set("PARAMNAME", "isLocal");
			templateViewParamsRow.set("PARAMNAME", "relationshipId");
			daob.addRow(templateViewParamsRow);
			final Row acColConfigListRow = new Row("ACColumnConfigurationList");
			acColConfigListRow.set("NAME", viewName);
			daob.addRow(acColConfigListRow);
			final Row acTableViewConfigRow = new Row("ACTableViewConfig");
			acTableViewConfigRow.set("NAME", viewConfigRow.get("VIEWNAME_NO"));
			acTableViewConfigRow.set("NAVIGATIONCONFIG", ServiceDeskUtil.getInstance().getIDFromParentTable("ACNavigationConfiguration", "NAME", "NAME_NO", "PopUpNavigation"));
			acTableViewConfigRow.set("EMPTY_TABLE_MESSAGE", "ae.cmdb.listview.noinstallationmessage");
			acTableViewConfigRow.set("DISPLAYTYPE", "Horizontal");
			// The column list is linked by its NAME_NO, read after that row was added to the data
			// object.
			acTableViewConfigRow.set("COLUMNCONFIGLIST", acColConfigListRow.get("NAME_NO"));
			acTableViewConfigRow.set("ENABLEROWSELECTION", "NONE");
			daob.addRow(acTableViewConfigRow);
			final String[] colAlias = {"CheckBox", "CINAME"};
			final String[] colTransformer = {"com.adventnet.servicedesk.cmdb.action.RelCheckBoxTransformer", "com.adventnet.servicedesk.cmdb.action.CIRelationshipViewsTransformer"};
			final String[] colDisplay = {"checkbox", ciName};
			// Column 0 is the header-less checkbox. Column 1 shows the CI name, and only column 1
			// is sortable and searchable.
			for (int i = 0; i < colAlias.length; ++i) {
				final Row acColumnConfigRow = new Row("ACColumnConfiguration");
				acColumnConfigRow.set("CONFIGNAME", acColConfigListRow.get("NAME_NO"));
				acColumnConfigRow.set("COLUMNALIAS", colAlias[i]);
				if ("CheckBox".equals(colAlias[i])) {
					acColumnConfigRow.set("ISHEADERVISIBLE", Boolean.FALSE);
				}
				Boolean enableView = false;
				if (i == 1) {
					enableView = true;
				}
				acColumnConfigRow.set("COLUMNINDEX", i);
				acColumnConfigRow.set("SORTENABLED", enableView);
				acColumnConfigRow.set("SEARCHENABLED", enableView);
				acColumnConfigRow.set("DISPLAYNAME", colDisplay[i]);
				acColumnConfigRow.set("TRANSFORMER", colTransformer[i]);
				acColumnConfigRow.set("TRIM_MSG_LINK", "defaultTrimmedMessageDisplayer");
				daob.addRow(acColumnConfigRow);
			}
			ResourcesUtil.getInstance().add(daob);
		} catch (final Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Cant able to add View Config for relId=" + relId);
		}
	}
	
	/**
	 * Returns DATA_TYPE as a string, or null when the table and column pair is not found or has no
	 * data type.
	 */
	public static String getDataType(String tabName, String colName) throws Exception {
     	String dataType = null;
     	SelectQuery tableDetailsSQL = new SelectQueryImpl(Table.getTable("TableDetails"));
     	String[] table_id={"TABLE_ID"};
     	Join columnDetails_join =new Join("TableDetails", "ColumnDetails", table_id, table_id, Join.INNER_JOIN); 
     	tableDetailsSQL.addJoin(columnDetails_join);   	
	
		Criteria cr = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"),colName,QueryConstants.EQUAL);
		cr = cr.and(new Criteria(new Column("TableDetails", "TABLE_NAME"),tabName,QueryConstants.EQUAL));		
	
		tableDetailsSQL.setCriteria(cr);
		tableDetailsSQL.addSelectColumn(Column.getColumn("TableDetails", "*"));
		tableDetailsSQL.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
		
		DataObject tableDetailsDO = DataAccessUtil.getInstance().get(tableDetailsSQL);
		if(tableDetailsDO.containsTable("ColumnDetails")){
			Row columnDetailsRow = tableDetailsDO.getRow("ColumnDetails");
			dataType = columnDetailsRow.get("DATA_TYPE") == null ? null : columnDetailsRow.get("DATA_TYPE").toString();
		}
		return dataType; 
	}
	
	/**
	 * Each ID is parsed with Long.parseLong, so a non-numeric entry throws before anything is
	 * deleted. A null or empty array does nothing.
	 */
	public void deleteCI(String [] ciids) throws Exception{		
		if(ciids==null || ciids.length ==0){
			return;
		}
		final Long[] cis = new Long[ciids.length];
		int i=0;
		for(String ciid:ciids){
			cis[i++]= Long.parseLong(ciid);
		}
		deleteCI(cis);
	}
	
	/**
	 * A null or empty array does nothing. Support group and workstation CIs are removed through
	 * their own paths inside the loop.
	 */
	public void deleteCI(Long [] ci) throws Exception{
		if(ci==null || ci.length ==0){
			return;
		}
		// Barcodes are collected before any row is removed, and are deleted at the end only if a
		// delete path ran and the list is not empty.
		ArrayList barcodeIds = BarcodeUtil.getInstance().getBarcodesToDelete(ci);
		Criteria c = new Criteria(Column.getColumn("CI","CIID"),ci,QueryConstants.IN);
		List<Long> businessViews = new ArrayList<Long>();
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			// The bridge is loaded by class name only on service desk builds, and work-order
			// tables are updated before the CI rows go.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			ArrayList<Long> idList = new ArrayList<Long>();
			for(Long ciid : ci) {
				idList.add(ciid);
			}
			sdpBridge.updateWOTablesOnCIDeletion(idList);
			// Business views are captured while the CIs still exist so their stats can be
			// refreshed after deletion.
			businessViews = BusinessViewUtil.getInstance().getViewsContainingCIs(ci);
		}
		String ciNameToDisplay="";
		Boolean deleted = false;
		ArrayList<Long> parentIds = new ArrayList<Long>();
		ArrayList<Long> loans = new ArrayList<Long>();
		for(int i=0;i<ci.length;i++)
		{
			Long ciId = ci[i];
			if(ciId != null){
				Long resId = getInstance().getResourceID(ciId);
				if(resId != null)
				{
					Long parentId = AssetUtil.getInstance().getParentResourceID(resId);
					// Duplicates are skipped so each parent's asset cost is recomputed only once,
					// even when several deleted CIs share a parent.
					if(parentId != null && !parentIds.contains(parentId))
					{
						parentIds.add(parentId);
					}
					Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resId);
					// Duplicates are skipped so each active loan is checked and closed only once
					// after the deletions.
					if(loanId != null && !loans.contains(loanId))
					{
						loans.add(loanId);
					}
				}
			}
			Criteria crt = new Criteria( Column.getColumn("CI", "CIID"),ci[i],QueryConstants.EQUAL);
			DataObject dObject = DataAccessUtil.getInstance().get("CI", crt);
			// This is overwritten per CI and is used only for this CI's system log entry.
			ciNameToDisplay = (String)dObject.getFirstValue("CI", "CINAME");
			Long ciTypeId = getInstance().getCITypeId(ci[i]);
			String ciType = CMDBUtil.getCITypeName(ciTypeId);
			if(ciType.equals(getInstance().getEditedCIType("Support Group")))
			{
				deleted = true;
				Criteria gpcrt = new Criteria( Column.getColumn("QueueDefinition", "CIID"),ci[i],QueryConstants.EQUAL);
				// The group row is fetched before it is deleted, because its SITEID and QUEUENAME
				// are read after the delete.
				DataObject gpdaob = DataAccessUtil.getInstance().get("QueueDefinition", gpcrt);
				// The group delete and the site config cleanup share one user transaction; on
				// failure it rolls back and rethrows, which stops the rest of the batch.
				try	{
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().delete(gpcrt);// delete group definition
					// When the group has no site, the site configs referring to the queue by name
					// are removed as well.
					if(gpdaob.getFirstValue("QueueDefinition", "SITEID")==null){
						Criteria delcrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), gpdaob.getFirstValue("QueueDefinition", "QUEUENAME"),QueryConstants.EQUAL);
						AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(delcrit,"Queue");
					}
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch(Exception ex){
					AssetUtil.rollback();
					throw ex;
				}
			}
			else if(isWorkstationCI(ci[i]))
			{
				AssetUtil.getInstance().deleteWorkstation(new String[] {ci[i].toString()});
				deleted = true;
			}
			 ServiceDeskUtil.getInstance().populateSystemLog("CMDB", getCITypeName(ciNameToDisplay), "Deleted the CI "+ciNameToDisplay, "", 2, 3);
		}
		if(!deleted)
		{			
			// Large batches are deleted through IN criteria of at most 100 IDs. For example, 250
			// IDs give deletes of 100 and 100 inside the loop and 50 after it.
			if(ci.length > 100){
				List<Long> ciIds = new ArrayList<Long>();
				Criteria cri = null;
				for(int i = 0;i < ci.length;i++){
					// The chunk is flushed before the next ID is added, so a full chunk of 100
					// goes out when the 101st ID arrives.
					if(ciIds != null && ciIds.size() == 100){
						cri = new Criteria(Column.getColumn("CI","CIID"),ciIds.toArray(),QueryConstants.IN);
						ResourcesUtil.getInstance().delete(cri);
						ciIds.clear();
					}
					ciIds.add(ci[i]);
				}
				if(ciIds.size() > 0){
					cri = new Criteria(Column.getColumn("CI","CIID"),ciIds.toArray(),QueryConstants.IN);
					ResourcesUtil.getInstance().delete(cri);
				}
				deleted = true;
			}
			else{
				ResourcesUtil.getInstance().delete(c);
				deleted = true;
			}
		}
		if(deleted && !barcodeIds.isEmpty())
		{
			BarcodeUtil.getInstance().deleteBarcodes(barcodeIds);
		}
		if(!loans.isEmpty())
		{
			for(int i=0; i< loans.size(); i++)
			{
				Long loanId = loans.get(i);
				AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
			}
		}
		if(!parentIds.isEmpty())
		{
			for(int i=0; i< parentIds.size(); i++)
			{
				Long parentId = parentIds.get(i);
				if(parentId != null){
					AssetCostUtil.getInstance().updateAssetCosts(parentId,true);
				}
			}
		}
		// A failure here is only logged and does not undo or fail the deletion.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			try {
				BusinessViewUtil.getInstance().updateBusinessViewStats(businessViews.toArray(new Long[businessViews.size()]));
			}
			catch(Exception e) {
				logger.log(Level.INFO, "Failed to update businessviewstats "+e);
			}
		}
	}
	/**
	 * Returns true when the CI's resource has a SystemInfo row, joined on RESOURCEID =
	 * WORKSTATIONID.
	 */
	public boolean isWorkstationCI(long ciId) throws Exception
	{
		
		String[] workstationCIIds= null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		String[] resourceId= {"RESOURCEID"};
		String[] workstationId={"WORKSTATIONID"};
		Join systemInfo =new Join("Resources", "SystemInfo", resourceId, workstationId, Join.INNER_JOIN); 
		query.addJoin(systemInfo);
		query.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources","CIID"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL));
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if (dObject.containsTable("Resources"))
		{
			return true;
		}
		return false;
	}
	/**
	 * Each CI with this name is routed by its type's OTHERMAPTO. Department goes to
	 * deleteDepartmentList, groups in any case goes to deleteQueue, and any other value or none
	 * goes to deleteCI(String[]). Returns the number of matching CI rows visited.
	 */
	public int deleteCI(String ciName) throws Exception{
		DataObject citypeDO = getAllCITypes();

		int deletedRecords=0;
		Criteria c = new Criteria(Column.getColumn("CI","CINAME"),ciName,QueryConstants.EQUAL,false);
		DataObject dObject = DataAccessUtil.getInstance().get("CI",c);
		Iterator ciItr = dObject.getRows("CI");
		Row ciRow;
		while(ciItr.hasNext()){
			ciRow = (Row) ciItr.next();
			Long ciTypeId = (Long) ciRow.get("CITYPEID");
			Long ciId = (Long) ciRow.get("CIID");
			Row citypeRow = citypeDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"),ciTypeId,QueryConstants.EQUAL));
			if(citypeRow.get("OTHERMAPTO")!=null){
				String otherMapto = (String)citypeRow.get("OTHERMAPTO");
				if(otherMapto.equals("User")){
					String[] ss={ciId.toString()};
				}else if(otherMapto.equals("Department")){
					String[] ciList={ciId.toString()};
					deleteDepartmentList(ciList,(HttpServletRequest)null);
				}else if("groups".equalsIgnoreCase(otherMapto))
				{
					deleteQueue(ciId.toString());
				}
				else{
					String[] ciList={ciId.toString()};
					deleteCI(ciList);
				}
			}
			else{
					String[] ciList={ciId.toString()};
					deleteCI(ciList);
			}
			deletedRecords++;
		}
		return deletedRecords;
	}
	
	
	/**
	 * Uses the same routing by OTHERMAPTO as deleteCI(String), matching CIs by name.
	 */
	public int deleteCI(String ciTypeName, String ciName) throws Exception{
		DataObject citypeDO = getAllCITypes();
		int deletedRecords=0;
		Criteria c = new Criteria(Column.getColumn("CI","CINAME"),ciName,QueryConstants.EQUAL,false);
		DataObject dObject = DataAccessUtil.getInstance().get("CI",c);
		Iterator ciItr = dObject.getRows("CI");
		Row ciRow;
		while(ciItr.hasNext()){
			ciRow = (Row) ciItr.next();
			Long ciTypeId = (Long) ciRow.get("CITYPEID");
			Long ciId = (Long) ciRow.get("CIID");
			Row citypeRow = citypeDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"),ciTypeId,QueryConstants.EQUAL));
			if(citypeRow.get("OTHERMAPTO")!=null){
				String otherMapto = (String)citypeRow.get("OTHERMAPTO");
				if(otherMapto.equals("User")){
					String[] ss={ciId.toString()};
				}else if(otherMapto.equals("Department")){
					String[] ciList={ciId.toString()};
					deleteDepartmentList(ciList,(HttpServletRequest)null);
				}else if("groups".equalsIgnoreCase(otherMapto))
				{
					deleteQueue(ciId.toString());
				}
				else{
					String[] ciList={ciId.toString()};
					deleteCI(ciList);
				}
			}
			else{
					String[] ciList={ciId.toString()};
					deleteCI(ciList);
			}
			deletedRecords++;
		}
		return deletedRecords;
	}

	
	/**
	 * Returns how many CI rows matched the ID, or 0 when none did. On service desk builds the
	 * work-order tables are updated before the delete.
	 */
	public int deleteCI(Long ciId) throws Exception{

		int deletedRecords=0;
		Criteria c = new Criteria(Column.getColumn("CI","CIID"),ciId,QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("CI", c);
		if(dObject.containsTable("CI")){
			deletedRecords = dObject.size("CI");
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				ArrayList<Long> idList = new ArrayList<Long>();
				idList.add(ciId);
				sdpBridge.updateWOTablesOnCIDeletion(idList);
			}
			ResourcesUtil.getInstance().delete(c);
		}
		return deletedRecords;
	}
	
	/**
	 * The join is a LEFT JOIN. Returns null when no CI has this name. When several CIs share the
	 * name, the first CIType row is used.
	 */
	public String getCITypeName(String ciName) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
		String[] ciTypeId = {"CITYPEID"};
		String[] typeId = {"TYPEID"};
		Join join = new Join("CI", "CIType", ciTypeId, typeId,Join.LEFT_JOIN);
		sql.addJoin(join);		
		Criteria cri = new Criteria(Column.getColumn("CI","CINAME"),ciName,QueryConstants.EQUAL,false);
		sql.setCriteria(cri);
		
		sql.addSelectColumn(Column.getColumn("CIType","TYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType","TYPENAME"));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		
		String typeName = null;	    
	    if(dObj.containsTable("CIType"))
		{
	        Row typeRow = dObj.getFirstRow("CIType");
			typeName = (String)typeRow.get("TYPENAME");
		}
	    
		return typeName;
	}
	
}
