package com.adventnet.servicedesk.software.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {
	
	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
	private String underLicensed = "sdp.asset.software.underlicensedsoftware";
	
	private String overLicensed = "sdp.asset.software.overlicensedsoftware";
	private String compliant = "sdp.asset.software.compliantsoftware";
	private Properties swNameMapping = new Properties();
	private static SoftwareUtil softwareUtil = null;
	
	/**
	 * The "SOFTWARE_UTIL" instance registered with ServiceDeskUtil is preferred. The name mapping
	 * below is filled only when that lookup gives null and a plain SoftwareUtil is built here.
	 */
	public static synchronized SoftwareUtil getInstance() throws Exception{
		if(softwareUtil == null){
			ServiceDeskUtil.getInstance();
			softwareUtil = (SoftwareUtil)ServiceDeskUtil.getUtilClassInstance("SOFTWARE_UTIL", null);
			if(softwareUtil == null){
				softwareUtil = new SoftwareUtil();
				softwareUtil.initializeSwNameMapping();
			}
			
		}
		return softwareUtil;
	}
	
	// Maps known software names to their normalized names
	private void initializeSwNameMapping(){
		swNameMapping.setProperty("windows 8 (x64)", "microsoft windows 8.x (64-bit)");
	}
	
	public DataObject getSoftwareLicenseType(Long swManufacturer) throws Exception{
		return getSoftwareLicenseType(swManufacturer, null);
	}
	
	/**
	 * Lists license types sorted by LICENSETYPE. A null or non-positive swManufacturer adds no
	 * manufacturer filter, and a null or non-positive licenseTypeId adds no license type filter.
	 */
	public DataObject getSoftwareLicenseType(Long swManufacturer, Long licenseTypeId) throws Exception
	{
		DataObject swmfglist = new SoftwareRepository().getSoftwareManufacturerList();
		Criteria criteria = new Criteria(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
		Row mfgrow=swmfglist.getRow("SoftwareManufacturer", criteria);
		// Stays false when the manufacturer is not in the list, so only that manufacturer's own
		// types match.
		boolean fetchDefaultLicenseTypes=false;
		if(mfgrow!=null){
			fetchDefaultLicenseTypes=(Boolean) mfgrow.get("SUPPORTDEFLICENSETYPES");
		}
		
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
		sqImpl.addSelectColumn( Column.getColumn("SoftwareLicenseTypes","*"));
		sqImpl.addSelectColumn( Column.getColumn("SoftwareManufacturer", "*"));
		String[] mfgId = {"SWMANUFACTURERID"};
		Join swmfg = new Join("SoftwareLicenseTypes", "SoftwareManufacturer", mfgId, mfgId, 1);
		sqImpl.addJoin(swmfg);
		if(swManufacturer != null && swManufacturer > 0){
			criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), swManufacturer , QueryConstants.EQUAL);
			// Manufacturers flagged SUPPORTDEFLICENSETYPES also get the shared types whose
			// SWMANUFACTURERID is null.
			if(fetchDefaultLicenseTypes){
				criteria = criteria.or(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), null, QueryConstants.EQUAL);
			}
			sqImpl.setCriteria(criteria);
		}
		if(licenseTypeId != null && licenseTypeId > 0L){
			// Reads the criteria back from the query rather than reusing the local variable. That
			// variable still holds the manufacturer lookup from above when no manufacturer filter
			// was set. For example, manufacturer 5 with default support and licenseTypeId 9 gives
			// (SWMANUFACTURERID = 5 or null) and LICENSETYPEID = 9.
			criteria = sqImpl.getCriteria();
			if(criteria != null){
				criteria = criteria.and(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"), licenseTypeId , QueryConstants.EQUAL);
			}else{
				criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"), licenseTypeId , QueryConstants.EQUAL);
			}
			sqImpl.setCriteria(criteria);
		}
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),true));
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	public String getComplianceTrack(Long trackId) throws Exception {
		String trackBy= (String)DataAccessUtil.getInstance().get("SoftwareComplianceTracking",  new Criteria(Column.getColumn("SoftwareComplianceTracking" , "TRACKBYID"), trackId,  QueryConstants.EQUAL)).getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
		return trackBy;
	}

	public String getInstallationType(Long installationTypeId) throws Exception {
		String trackBy= (String)DataAccessUtil.getInstance().get("SoftwareInstallationTypes",  new Criteria(Column.getColumn("SoftwareInstallationTypes" , "INSTALLATIONTYPEID"), installationTypeId,  QueryConstants.EQUAL)).getFirstRow("SoftwareInstallationTypes").get("NAME");
		return trackBy;
	}
	
	
	public DataObject getSoftwareUserAccessTypes() throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareUserAccessTypes", (Criteria)null);
	}
	
	public DataObject getSoftwareInstallationTypeList() throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareInstallationTypes", (Criteria)null);
	}
	
	public DataObject getSoftwareComplianceTracking() throws Exception{
		return DataAccessUtil.getInstance().get("SoftwareComplianceTracking",(Criteria)null);
	}

	
	public Long getSoftwareManufacturer(Long softwareId) throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("SoftwareList",  new Criteria(Column.getColumn("SoftwareList" , "SOFTWAREID"), softwareId,  QueryConstants.EQUAL)).getFirstRow("SoftwareList").get("SWMANUFACTURERID");
	}
	
	/**
	 * Returns null when no compliance tracking row joins to the license type.
	 */
	public String getTrackBy(Long licenseTypeId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
		String[] trackbyid = { "TRACKBYID" };
		Join join = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackbyid, trackbyid, 1);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking","TRACKBYID"));
		sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking","TRACKBY"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId, QueryConstants.EQUAL);//NO I18N
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("SoftwareComplianceTracking")){//NO I18N
			return (String)dObj.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");//NO I18N
		}
		return null;
	}
	
	
	
	/**
	 * Synchronized so that concurrent callers in this instance do not both try to add the same new
	 * manufacturer. A null name returns null.
	 */
	public synchronized Long getSoftwareManufacturerId(String mfgName) throws Exception
	{
		Long swmanId = null;
		if(mfgName != null){
			mfgName = mfgName.trim();
			// A blank or "-" name is filed under "Others". Longer names are cut to the NAME
			// column's max length, so the lookup and the insert below use the value as it would be
			// stored.
			if(!"".equals(mfgName) && !"-".equals(mfgName)){
				TableDefinition td = MetaDataUtil.getTableDefinitionByName("SoftwareManufacturer");
				ColumnDefinition cd = td.getColumnDefinitionByName("NAME");
				int columnLength = cd.getMaxLength();
				if( mfgName.length() > columnLength){
					logger.log(Level.INFO, "Software manufacturer name is {0}, so trim this to {1} charaters", new Object[]{mfgName, columnLength});	//No I18N
					mfgName = mfgName.substring(0, columnLength);
				}
			}else{
				mfgName = "Others";
			}
			DataObject dObj = new SoftwareRepository().getSoftwareManufacturerList();
			// The same criteria, including the false flag, is used in the fallback query, so both
			// lookups match names the same way.
			Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer","NAME"), mfgName, QueryConstants.EQUAL,false);
			Row row = dObj.getRow("SoftwareManufacturer",cri);
			if(row != null)
			{
				swmanId = (Long)row.get("SWMANUFACTURERID");
			}
			else{
				try{
					dObj = addSoftwareManufacturer(mfgName,null,"");
					row = dObj.getFirstRow("SoftwareManufacturer");
				}catch(Exception e){
					SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
					query.addSelectColumn(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"));
					query.setCriteria(new Criteria(Column.getColumn("SoftwareManufacturer","NAME"), mfgName, QueryConstants.EQUAL,false));
					DataObject dObject = DataAccessUtil.getInstance().get(query);
					if(dObject.containsTable("SoftwareManufacturer")){
						row = dObject.getFirstRow("SoftwareManufacturer");
					}
				}
				
				if(row != null)
				{
					swmanId = (Long)row.get("SWMANUFACTURERID");
				}
			}
		}
		return swmanId;
	}

	
	/**
	 * A null id gives "-". An id missing from the manufacturer list makes row null here.
	 */
	public String getSoftwareManufacturerName(Long mfgID) throws Exception
	{
		if(mfgID==null)
		{
			return "-";
		}
		DataObject dObj = new SoftwareRepository().getSoftwareManufacturerList();
		Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"), mfgID, QueryConstants.EQUAL);
		Row row = dObj.getRow("SoftwareManufacturer",cri);
		String mname = (String)row.get("NAME");
		return mname;
	}
	
	
	public DataObject getVendorList() throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("VendorDefinition"));
		String[] vendorId = { "VENDORID" };
		String[] orgId = {"ORG_ID"};
		// VendorDefinition.VENDORID is joined to SDOrganization.ORG_ID, so vendor names come from
		// the organization rows.
		Join join = new Join("VendorDefinition", "SDOrganization", vendorId, orgId, 2);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sql.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * The name is trimmed before storing. getSoftwareManufacturerId looks names up after trimming
	 * too.
	 */
	public DataObject addSoftwareManufacturer(String swMfgName, Long vendor, String description) throws Exception 
	{
		DataObject swmfg = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareManufacturer");
		 if(swMfgName!=null){
			 swMfgName = swMfgName.trim();
		 }
		row.set("NAME", swMfgName);
		row.set("DESCRIPTION", description);
		row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		swmfg.addRow(row);
		return ResourcesUtil.getInstance().add(swmfg);
	}
	
	/**
	 * Every column is overwritten, including CREATEDBY, which is set to the current user. The
	 * options are saved before the license type row.
	 */
	public DataObject updateSoftwareLicenseType(Long licenseTypeId, String licenseType, Long swManufacturer,Long swInstallationType, Long userAccessTypeId, Long swComplianceType, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception
	{
		DataObject swLicenseType = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
		Row row = swLicenseType.getFirstRow("SoftwareLicenseTypes");
		row.set("LICENSETYPE", licenseType);
		row.set("DISPLAYNAME", licenseType);
		row.set("SWMANUFACTURERID", swManufacturer);
		row.set("TRACKBYID", swComplianceType);
		row.set("INSTALLATIONTYPEID", swInstallationType);
		row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		row.set("ISPERPETUAL", isPerpetual);
		row.set("ISFREELICENSE", isFree);
		row.set("ISNODELOCKED", isNodeLocked);
		row.set("USERACCESSTYPEID", userAccessTypeId);
		swLicenseType.updateRow(row);
		
		// Makes the stored options equal the given names. For example, stored {A, B} with input
		// {B, C} adds C and deletes A.
		if(licenseOptions != null && licenseOptions.length > 0){
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
			DataObject swLicenseOptions = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
			ArrayList<String> list = new ArrayList<String>();
			for(String tmpOption : licenseOptions )
			{
				list.add(tmpOption);
				Row rowopt = swLicenseOptions.getRow("SoftwareLicenseOptions",new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"),tmpOption, QueryConstants.EQUAL));
				if( rowopt == null){
					rowopt = new Row("SoftwareLicenseOptions");
					rowopt.set("LICENSETYPEID", licenseTypeId);
					rowopt.set("OPTIONNAME", tmpOption);
					swLicenseOptions.addRow(rowopt);
				}
			}
			Row lrow = null;
			// Deletions are collected first and applied after the loop, so rows are not removed
			// from the DataObject while it is being iterated.
			ArrayList<Row> deletedList = new ArrayList<Row>();
			Iterator it = swLicenseOptions.getRows("SoftwareLicenseOptions");
			while(it.hasNext()){
				lrow = (Row)it.next();
				if(!list.contains(lrow.get("OPTIONNAME").toString())){
					deletedList.add(lrow);
				}
			}
			for(Row delrow : deletedList){
				swLicenseOptions.deleteRow(delrow);
			}
			ResourcesUtil.getInstance().update(swLicenseOptions);
		}else{
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
			DataObject swLicenseOptions = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
			if(swLicenseOptions.containsTable("SoftwareLicenseOptions")){//NO I18N
				Row lrow = null;
				Iterator it = swLicenseOptions.getRows("SoftwareLicenseOptions");//NO I18N
				while(it.hasNext()){
					lrow = (Row)it.next();
					swLicenseOptions.deleteRow(lrow);
				}
				ResourcesUtil.getInstance().update(swLicenseOptions);
			}
		}
		return ResourcesUtil.getInstance().update(swLicenseType);
	}

	public DataObject addSoftwareLicenseType(String licenseType, Long swManufacturer,Long swInstallationType, Long userAccessTypeId, Long swComplianceType, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception {
		DataObject swLicenseType = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareLicenseTypes");
		row.set("LICENSETYPE", licenseType);
		row.set("DISPLAYNAME", licenseType);
		row.set("SWMANUFACTURERID", swManufacturer);
		row.set("TRACKBYID", swComplianceType);
		row.set("INSTALLATIONTYPEID", swInstallationType);
		row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		row.set("ISPERPETUAL", isPerpetual);
		row.set("ISFREELICENSE", isFree);
		row.set("ISNODELOCKED", isNodeLocked);
		row.set("USERACCESSTYPEID", userAccessTypeId);
		swLicenseType.addRow(row);
		
		if(licenseOptions != null && licenseOptions.length > 0){
			for(String name :licenseOptions) {
				Row rowOption = new Row("SoftwareLicenseOptions");
				// The option rows take LICENSETYPEID from the new row before it is saved. Both
				// rows go into the database in the single add call below.
				rowOption.set("LICENSETYPEID", row.get("LICENSETYPEID"));
				rowOption.set("OPTIONNAME", name);
				swLicenseType.addRow(rowOption);
			}
		}
		return ResourcesUtil.getInstance().add(swLicenseType);
	}
	
	public Long addSoftwareLicenseOption(String licenseOption, Long licenseType) throws Exception{
		DataObject option = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareLicenseOptions");
		row.set("LICENSETYPEID", licenseType);
		row.set("OPTIONNAME", licenseOption);
		option.addRow(row);
		option = ResourcesUtil.getInstance().add(option);
		// Returns the LICENSEOPTIONID filled in by the add.
		return (Long) option.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
	}
	
	public DataObject getSoftwareLicenseOptions(Long licenseTypeId) throws Exception {
		
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"),licenseTypeId,QueryConstants.EQUAL);
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenseOptions"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "*"));
		sqImpl.setCriteria(cri);
		sqImpl.addSortColumn(new SortColumn(new Column("SoftwareLicenseOptions","OPTIONNAME"), true));
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	/**
	 * Removes the CALUsageInfo and ServerCALInfo rows for this license, in that order.
	 */
	public void deAllocateCALLicenses(Long licenseId) throws Exception{
		ResourcesUtil.getInstance().delete(new Criteria(new Column("CALUsageInfo","LICENSEID"),licenseId,QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(new Column("ServerCALInfo","LICENSEID"),licenseId,QueryConstants.EQUAL));
	}

	
}
