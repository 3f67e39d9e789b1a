package com.adventnet.servicedesk.software.util;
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
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/*
 * Software reconciliation helpers: moving child records to a parent software entry,
 * relocating attachments, matching operating system and similarly named software,
 * and building the software detail query.
 */
@SuppressWarnings("rawtypes")
public class SoftwareUtil extends Repository
{
	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
	/**
	 * Read in OSReconcile: maps a lowercased new OS name to the old OS name it should be treated
	 * as equal to.
	 */
	private Properties swNameMapping = new Properties();
	
	/**
	 * Method to update parent software id in the given table, when reconcilation done.
	 * @param parentSwId, childSwId and table name
	 * @throws Exception
	 */
	private void updateSoftwareId(Long parentSwId, Long childSwId,String tableName,String columnName,String commonColumnName) throws Exception
	{
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			// One query loads the rows of both ids, so the loop below can test for an existing
			// parent row in memory instead of querying once per child row.
			sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), new Long[]{parentSwId,childSwId},8));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			Criteria parentSwCriteria=new Criteria(Column.getColumn(tableName, columnName), parentSwId,0);
			Criteria childSwCriteria=new Criteria(Column.getColumn(tableName, columnName), childSwId,0);
			Iterator childSwRows = dObj.getRows(tableName,childSwCriteria);
			while(childSwRows.hasNext()) {
				Row childSwRow = (Row)childSwRows.next();
				// A child row is moved only when the parent has no row with the same
				// commonColumnName value; otherwise it stays under the child id, so the parent
				// never ends up holding two rows for the same common value.
				Criteria parentSwCriteria1 = parentSwCriteria.and(new Criteria(Column.getColumn(tableName, commonColumnName), childSwRow.get(commonColumnName),0));
				if( !dObj.getRows(tableName,parentSwCriteria1).hasNext()) {
				childSwRow.set(columnName, parentSwId);
				dObj.updateRow(childSwRow);
				}
			}
			// All moved rows are written in a single update after the loop; if anything throws,
			// the table is named in the log and the exception is rethrown.
			ResourcesUtil.getInstance().update(dObj);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in updating "+ tableName + " Table for Software Reconcile");
			throw e;
		}
	}
	
	/**
	 * Method to transfer child software attachments to parent software, when reconcilation done.
	 * @param parentSwId, childSwId
	 * @throws Exception
	 */
	private void updateSoftwareAttachments(Long parentSwId, Long childSwId) throws Exception
	{
		String module = "software";
		DataObject dObj = AttachmentUtil.getInstance().getAttachmentDO(module, childSwId);
		if(dObj.containsTable("SDeskAttachment")) {
			
			Date dt = new Date(System.currentTimeMillis());
			// Locale.US keeps the month abbreviation in the folder name independent of the server
			// locale.
			SimpleDateFormat sd =new SimpleDateFormat("MMMyyyy",Locale.US);
			String date =  sd.format(dt);
			
			String separator = File.separator;
			String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
			String portalBasedPath=ServiceDeskUtil.getInstance().getPortalBasedPath();
			// attachmentPath is the relative form stored in the row and ends with a separator.
			// fullPath is the location on disk and has none, so line 112 adds one. portalBasedPath
			// is joined straight to module, so any separator between them must come from that
			// value.
			String attachmentPath=".."+separator+"fileAttachments" + separator + portalBasedPath  + module + separator + date + separator + parentSwId + separator;
			String fullPath= attachmentPathHome + separator + "fileAttachments" + separator + portalBasedPath + module + separator + date+separator + parentSwId.toString(); 
		
			Iterator iterator = dObj.getRows("SDeskAttachment");
			while(iterator.hasNext()) {
				Row attachmentRow = (Row)iterator.next();
				
				String fileName = attachmentRow.getString("ATTACHMENTNAME");
				String oldFilePath = AttachmentUtil.getInstance().getAbsolutePath(attachmentRow.getString("ATTACHMENTPATH"));
				// The check uses the stored path, but a protected file lives on disk under the
				// protected name, so that name is the one moved.
				Boolean isPasswordProtected = AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(oldFilePath);
				if(isPasswordProtected) {
					//file is password protected
					oldFilePath = AttachmentUtil.getInstance().getPasswordProtectedFileName(oldFilePath);
				}
				File file = new File (oldFilePath);
				// If the file is missing, the row keeps its old name and path and stays linked to
				// the child software.
				if(file.exists()) {
					String newFileName = AttachmentUtil.getInstance().checkAndUpdateFileName(fileName, module, null, String.valueOf(parentSwId));
			        File folder = new File(fullPath);
			        if (!folder.exists()) {
			        	folder.mkdirs();
			        }
					String newPath = fullPath + separator + newFileName;
					if(isPasswordProtected) {
						newPath = AttachmentUtil.getInstance().getPasswordProtectedFileName(newPath);
					}
					file.renameTo(new File (newPath));
					
					attachmentRow.set("ATTACHMENTNAME", newFileName);
					attachmentRow.set("ATTACHMENTPATH", attachmentPath + newFileName);
					dObj.updateRow(attachmentRow);
					ResourcesUtil.getInstance().update(dObj);
					
					// The attachment row is persisted before the SoftwareAttachment link is
					// repointed to the parent.
					moveAttachment(attachmentRow.getLong("ATTACHMENTID"), parentSwId);
				}
			}
		}
	}
	
	/**
	 * Repoints every SoftwareAttachment row for this attachment id to the given software without
	 * loading them first.
	 */
	private void moveAttachment(Long attachmentId, Long softwareId) throws Exception{
		UpdateQuery query = new UpdateQueryImpl("SoftwareAttachment");
		Criteria criteria = new Criteria(Column.getColumn("SoftwareAttachment", "ATTACHMENTID"), attachmentId, 0);
		query.setCriteria(criteria);
		query.setUpdateColumn("SOFTWAREID", softwareId);
		ResourcesUtil.getInstance().update(query);
	}
	
	/**
	 * Returns the SOFTWAREID of the first ReconciledSW row with this name, or null when there is
	 * none.
	 */
	public Long getReconciledSwId(String softwareName) throws Exception {
		SelectQuery reconciledQuery=new SelectQueryImpl(Table.getTable("ReconciledSW"));
		reconciledQuery.addSelectColumn(Column.getColumn("ReconciledSW", "*"));
		reconciledQuery.setCriteria(new Criteria(Column.getColumn("ReconciledSW","SOFTWARENAME"), softwareName, 0, false));
		DataObject dObject=DataAccessUtil.getInstance().get(reconciledQuery);
		if(dObject.containsTable("ReconciledSW"))
		{
			Long swId = dObject.getFirstRow("ReconciledSW").getLong("SOFTWAREID");
			return swId;
		}
		return null;
	}
	
	public void OSReconcile(DataObject oldDo, DataObject newDo, Long wsId) throws Exception
	{
		// Nothing is done unless a workstation id is given and both snapshots hold an OsInfo row
		// for it whose names differ.
		if(wsId != null )
		{
			Criteria osinfoCriteria = new Criteria(Column.getColumn("OsInfo","WORKSTATIONID"), wsId, 0);
			Row oldOsInfoRow = oldDo.getRow("OsInfo",osinfoCriteria);
			Row newOsInfoRow = newDo.getRow("OsInfo",osinfoCriteria);
			if(oldOsInfoRow != null && newOsInfoRow != null)
			{
				String oldOsName = oldOsInfoRow.getString("OSNAME").trim();
				String newOsName = newOsInfoRow.getString("OSNAME").trim();
				String modifiedOldOsName = null;
				String modifiedNewOsName = null;
				// The two names are normalised differently. For example, old "Microsoft Windows 10
				// Pro (64-bit)" becomes "Windows 10 Pro", and new "Microsoft Windows 10
				// Professional Edition x64" becomes "Windows 10 Professional", which the
				// pro/professional step below turns into "Windows 10 Pro".
				if(!oldOsName.equals(newOsName))
				{
					Boolean equal = false;
					//Using Replace All method to avoid case sensitivity
					modifiedOldOsName = oldOsName.replaceAll("(?i)"+Pattern.quote("®"), "").trim(); //removing ® from the Windows Name if present
					modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("(R)"), "").trim(); //removing (R) from the Windows Name if present
					modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("microsoft"), "").trim(); //removing "microsoft" from the Windows Name if preent
					modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("(64-bit)"), "").trim(); //removing "(64-bit) from the Windows Name if preent
					modifiedOldOsName = modifiedOldOsName.replaceAll("\\s{2,}", " ").trim(); //removing multiple spaces
					
					modifiedNewOsName = newOsName.replaceAll("(?i)"+Pattern.quote("microsoft"), "").trim(); //removing "Microsoft" from the Windows Name
					modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("edition"), "").trim(); //removing "edition" from the Windows Name
					// "(x64)" has to be stripped before "x64", or the bare pattern would leave an
					// empty "()" behind.
					modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("(x64)"), "").trim(); 
					modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("x64"), "").trim();
					modifiedNewOsName = modifiedNewOsName.replaceAll("\\s{2,}", " ").trim(); //removing multiple spaces
					
					if(modifiedOldOsName.equalsIgnoreCase(modifiedNewOsName)) {
						equal = true;
					} else {
						// "professional" itself contains "pro", so only the side that holds
						// "professional" is shortened, and only when the other side contains
						// "pro".
						if(modifiedNewOsName.toLowerCase().contains("professional") && modifiedOldOsName.toLowerCase().contains("pro"))
						{
							modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("professional"), "pro").trim();
						}
						else if(modifiedOldOsName.toLowerCase().contains("professional") && modifiedNewOsName.toLowerCase().contains("pro"))
						{
							modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("professional"), "pro").trim();
						}
						if(modifiedOldOsName.equalsIgnoreCase(modifiedNewOsName)) {
							equal = true;
						}
					}
					
					// The explicit mapping is keyed by the lowercased trimmed new name and
					// compared, ignoring case, with the raw old name. It can mark the pair equal
					// even when normalisation did not.
					if(swNameMapping.containsKey(newOsName.toLowerCase()) && ((String) swNameMapping.get(newOsName.toLowerCase())).equalsIgnoreCase(oldOsName)) {
						equal = true;
					}
					if(equal)
					{
						// The software named by the new OS is passed first and the old one second,
						// the same order SwReconcileForSimilarName uses for added and deleted
						// software.
						Long newSwId = getSoftwareId(newOsName);
						Long oldSwId=getSoftwareId(oldOsName);
						if(newSwId!=null && oldSwId!=null)
						{
							try {
								softwaresReconcile(newSwId, oldSwId);
							}
							catch(Exception e) {
								logger.log(Level.SEVERE,"Exception on auto-reconcile");
								e.printStackTrace();
							}
						}
					}
				}	
			}
		}
	}
	
	public void SwReconcileForSimilarName(Vector addedSw, Vector deletedSw) throws Exception {
		HashMap<String, Long> deletedSwMap = getInstance().getSoftwareListAsMap(deletedSw);
		for(int i = 0; i < addedSw.size(); i++) {	
			try {
				Row sw = (Row) addedSw.get(i);
				Long addedSwId = sw.getLong("SOFTWAREID");		
				String addedSwName = CommonAssetUtil.getInstance().getSoftwareName(addedSwId);
				String modifiedSwName = addedSwName;
				//Removing [TEXT Edition] From Software Name. Example : [GP Edition] , [Ultimate Edition], [Enterprise Edition]
				modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("[")+"[\\w\\s]+"+Pattern.quote(" edition]"), "").trim();
				// Lookups are exact, case-sensitive map keys, and deleted names are not
				// normalised. Each stage strips further from the previous one, and the first stage
				// that matches wins.
				if(deletedSwMap.containsKey(modifiedSwName)) {
					softwaresReconcile(addedSwId,deletedSwMap.get(modifiedSwName));
				} else {
					modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("(x64)"),"").trim();
					modifiedSwName = modifiedSwName.replaceAll("\\s{2,}", " ").trim(); //removing multiple spaces
					if(deletedSwMap.containsKey(modifiedSwName)) {
						softwaresReconcile(addedSwId,deletedSwMap.get(modifiedSwName));
					} else {
						modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("(64-bit)"),"").trim();
						modifiedSwName = modifiedSwName.replaceAll("\\s{2,}", " ").trim(); //removing multiple spaces
						if(deletedSwMap.containsKey(modifiedSwName)) {
							softwaresReconcile(addedSwId,deletedSwMap.get(modifiedSwName));
						}
					}
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE,"Exception on auto-reconcile");
				e.printStackTrace();
			}
		}
	}
	
	public HashMap getSoftwareListAsMap(Vector swInfo) throws Exception {
		HashMap<String, Long> swList = new HashMap<String, Long>();
		for(int i=0; i<swInfo.size(); i++) {
			Row row = (Row) swInfo.get(i);
			Long swId = row.getLong("SOFTWAREID");
			String swName = CommonAssetUtil.getInstance().getSoftwareName(swId);
			// When names repeat, the first SOFTWAREID seen for a name is kept.
			if(!swList.containsKey(swName))
			{
				swList.put(swName, swId);
			}
		}
		return swList;
	}
	
	/**
	 * Loads a software entry together with every related row. CALUsageInfo, UpgradeLicenses,
	 * DowngradeLicenses and SuiteSoftwares are each joined twice on different columns, so the
	 * second join needs the alias declared above.
	 */
	private DataObject getSoftwareCompleteDo(Long swId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String calClientAlias = "CALUsageInfo2";
		String upToLicense = "UpgradeLicenses2";
		String downToLicense = "DowngradeLicenses2";
		String suiteSw = "SuiteSoftwares2";
		sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.addSelectColumn(Column.getColumn("Resources", "*"));
		sql.addSelectColumn(Column.getColumn("PRRequestedItems", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "*"));
		sql.addSelectColumn(Column.getColumn(calClientAlias, "*"));
		sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
		sql.addSelectColumn(Column.getColumn(upToLicense, "*"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
		sql.addSelectColumn(Column.getColumn(downToLicense, "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareAttachment", "*"));
		sql.addSelectColumn(Column.getColumn("AgreementProducts", "*"));
		sql.addSelectColumn(Column.getColumn("SwAuditHistory", "*"));
		sql.addSelectColumn(Column.getColumn("SWMeter", "*"));
		sql.addSelectColumn(Column.getColumn("SWMeterHistory", "*"));
		sql.addSelectColumn(Column.getColumn("ReconciledSW", "*"));
		sql.addSelectColumn(Column.getColumn("SuiteSoftwares", "*"));
		sql.addSelectColumn(Column.getColumn(suiteSw, "*"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		sql.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("CI", "*"));
		
		String[] swListId = {"SOFTWAREID"};
		String[] componentDefinitionSwId = {"SOFTWAREID"};
		sql.addJoin(new Join("SoftwareList", "ComponentDefinitionSoftware", swListId, componentDefinitionSwId, 1));
		// These joins start from ComponentDefinitionSoftware, so that table has to be joined
		// first.
		sql.addJoin(new Join("ComponentDefinitionSoftware", "Resources", componentDefinitionSwId, new String[] {"COMPONENTID"}, 1));
		sql.addJoin(new Join("ComponentDefinitionSoftware", "PRRequestedItems", componentDefinitionSwId, new String[] {"COMPONENTID"}, 1));
		sql.addJoin(new Join("ComponentDefinitionSoftware", "PurchaseOrderItem", componentDefinitionSwId, new String[] {"COMPONENTID"}, 1));
		sql.addJoin(new Join("SoftwareList", "CALUsageInfo", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "CALUsageInfo", swListId, new String[] {"CLIENTSOFTWAREID"},"SoftwareList",calClientAlias,1));
		sql.addJoin(new Join("SoftwareList", "UpgradeLicenses", swListId, new String[] {"UPGRADEDFROM"}, 1));
		sql.addJoin(new Join("SoftwareList", "UpgradeLicenses", swListId, new String[] {"UPGRADEDTO"},"SoftwareList",upToLicense,1));
		sql.addJoin(new Join("SoftwareList", "DowngradeLicenses", swListId, new String[] {"DOWNGRADEDFROM"}, 1));
		sql.addJoin(new Join("SoftwareList", "DowngradeLicenses", swListId, new String[] {"DOWNGRADEDTO"},"SoftwareList",downToLicense,1));
		sql.addJoin(new Join("SoftwareList", "SoftwareAttachment", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "AgreementProducts", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "SwAuditHistory", swListId, new String[] {"SOFTWAREID"}, 1));	
		sql.addJoin(new Join("SoftwareList", "SWMeter", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "SWMeterHistory", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "ReconciledSW", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "SuiteSoftwares", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareList", "SuiteSoftwares", swListId, new String[] {"SUITESOFTWAREID"},"SoftwareList",suiteSw,1));
		sql.addJoin(new Join("SoftwareAttachment", "SDeskAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, 1));
		sql.addJoin(new Join("SoftwareList", "HotFixSoftwareInfo", swListId, new String[] {"SOFTWAREID"}, 1));	
		sql.addJoin(new Join("SoftwareList", "SoftwareInfo", swListId, new String[] {"SOFTWAREID"}, 1));
		sql.addJoin(new Join("SoftwareInfo", "CI", new String[] {"CIID"}, new String[] {"CIID"}, 1));
		
		// Question_Software_Options is only joined outside the asset build.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			sql.addSelectColumn(Column.getColumn("Question_Software_Options", "*"));
			sql.addJoin(new Join("SoftwareList", "Question_Software_Options", swListId, new String[] {"SOFTWAREID"}, 1));
		}
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj;
	}
	
	/**
	 * Uses the same pairing test as updateSoftwareId but only reports it. Returns true as soon as
	 * any child row shares its commonColumnName value with a parent row.
	 */
	private boolean isBothProductUnderSamePoOrPr(Long parentComponentId, Long childComponentId,String tableName,String columnName,String commonColumnName) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria c = new Criteria(Column.getColumn(tableName, columnName), new Long[]{parentComponentId,childComponentId},8);
		sql.setCriteria(c);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Criteria parentSwCriteria=new Criteria(Column.getColumn(tableName, columnName), parentComponentId,0);
		Criteria childSwCriteria=new Criteria(Column.getColumn(tableName, columnName), childComponentId,0);
		Iterator childSwRows = dObj.getRows(tableName,childSwCriteria);
		while(childSwRows.hasNext()) {
			Row childSwRow = (Row)childSwRows.next();
			Criteria parentSwCriteria1 = parentSwCriteria.and(new Criteria(Column.getColumn(tableName, commonColumnName), childSwRow.get(commonColumnName),0));
		if( dObj.getRows(tableName,parentSwCriteria1).hasNext()) {
				return true;
			}
		}
		return false;
	}
}
