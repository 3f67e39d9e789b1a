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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.text.SimpleDateFormat;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import java.util.Calendar;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import org.jfree.chart.encoders.KeypointPNGEncoderAdapter;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.general.PieDataset;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.calvodex.servicedesk.common.ImageUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.calvodex.framework.dto.DataTransferObject;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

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

	

	/**
	 * Replaces all CAL usage rows of a license with rows for wsList inside one user transaction. A
	 * null or empty wsList only clears rows. Any exception rolls back and is rethrown.
	 */
	public void allocateCAL(Long licenseId, Long softwareId, Long avaiableCAL,String[] wsList,Long licenseOption) throws Exception {
		try{
		ResourcesUtil.getInstance().getUserTransaction().begin();
		DataObject swProductDO = ResourcesUtil.getInstance().constructDataObject();
		Long siteCheck = AssetUtil.getInstance().getResourceSite(licenseId);
		int newIns=0;
		if (wsList != null && wsList.length > 0) {
			Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
			HashSet<String> installedList = new HashSet<String>();
			int otherIns=0;
			String licOptName = null;
			// Under restricted access and a device, server or mailbox option, only rows for
			// workstations this user may see are deleted. The others stay and are counted in
			// otherIns.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				try{
					String licOptId = null;
					SelectQuery licSql=new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
					licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
					licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
					Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
					licSql.setCriteria(licCri);
					DataObject licDob=DataAccessUtil.getInstance().get(licSql);
					if (licDob.containsTable("SoftwareLicenses")) {
						Row licRow = licDob.getFirstRow("SoftwareLicenses");
						licOptId = licRow.get("LICENSEOPTIONID").toString();
						if (licOptId != null) {
							licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
						}
					}
				}
				catch(Exception e){
					logger.log(Level.INFO,"Error while fetching license option name: " + e);
				}
				if(licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
					SelectQuery calSql=new SelectQueryImpl(Table.getTable("CALUsageInfo"));
					calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
					calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
					calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
					calSql.setCriteria(cri);
					DataObject calDob=DataAccessUtil.getInstance().get(calSql);
					if(calDob.containsTable("CALUsageInfo")){
						Iterator calIt = calDob.getRows("CALUsageInfo");
						while(calIt.hasNext()){
							Row row=(Row)calIt.next();
							String installedWs = row.get("WORKSTATIONID").toString();
							if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(installedWs))){
								installedList.add(installedWs);
							}
							else{
								otherIns++;
							}
						}
						if(installedList != null && installedList.size() > 0){
							String[] installedStr = new String[installedList.size()];
							int j = 0;
							for(String ele : installedList){
								installedStr[j++] = ele;
							}
							Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), installedStr, 8));
							ResourcesUtil.getInstance().delete(calCri);
						}
					}
				}
				else{
					ResourcesUtil.getInstance().delete(cri);
				}
			}
			else{
				ResourcesUtil.getInstance().delete(cri);
			}
			boolean licenseAssigned = false;
			List workstationList = new ArrayList();
			Map wsswmap = new LinkedHashMap();
			// An entry is "workstationId" or "workstationId,clientSoftwareId". "12,34" maps
			// workstation 12 to client software 34, and "12" leaves CLIENTSOFTWAREID null. A
			// non-numeric part throws and rolls back.
			for(int i = 0;i < wsList.length;i++){
				String wsId=wsList[i];
				if(wsId.indexOf(",")>=0){
					String[] tempIds=wsId.split(",");
					wsswmap.put(Long.valueOf(tempIds[0]),Long.valueOf(tempIds[1]));
				}
				// Duplicate workstation ids stay in the list and each gets its own row. The map
				// keeps the last client software id given.
				workstationList.add(Long.valueOf(wsList[i].split(",")[0]));
			}
			newIns = workstationList.size();

				String calLicenseOption = (String)DataAccessUtil.getInstance().get("SoftwareLicenseOptions",(new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOption, 0))).getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
			
				// Stops after avaiableCAL rows or when the list runs out. With avaiableCAL 3 and
				// five workstations, only the first three get rows.
				for(int i = 0; i<avaiableCAL && workstationList.size()>0; i++){
					Long wsId = (Long)workstationList.get(0);
					Row calusage = new Row("CALUsageInfo");
					calusage.set("SOFTWAREID", softwareId);
					calusage.set("LICENSEID", licenseId);
					calusage.set("CLIENTSOFTWAREID", (Long)wsswmap.get(wsId));
					// For per-user licenses the id is stored as USERID, and neither the site check
					// nor the access check applies.
					if("Per Seat - User".equals(calLicenseOption)){
						calusage.set("USERID", wsId);
					}
					else{
						// When the license has a site above zero, every workstation must be in
						// that same site. One mismatch throws, which also rolls back the deletes
						// already made.
						if(siteCheck!=null && siteCheck>0){
							Long resSite = AssetUtil.getInstance().getResourceSite(wsId);
							if(!siteCheck.equals(resSite)){
								throw new Exception("Unauthorized asset access");
							}
						}
						if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)){
							throw new Exception("Unauthorized asset access");
						}
						calusage.set("WORKSTATIONID", wsId);
					}
					swProductDO.addRow(calusage);
					licenseAssigned = true;
					workstationList.remove(0);
					if(workstationList.size()==0){
						break;
					}
				}
			
			// When no row was built, ALLOCATED is left unchanged even though the old rows were
			// deleted.
			if(licenseAssigned){
				swProductDO = ResourcesUtil.getInstance().add(swProductDO);
				UpdateQuery query=new UpdateQueryImpl("SoftwareLicenses");
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					if(licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
						// Hidden rows kept earlier are added back. With 2 hidden and 3 submitted,
						// ALLOCATED becomes 5.
						query.setUpdateColumn("ALLOCATED", (otherIns+newIns));
					}
					else{
						query.setUpdateColumn("ALLOCATED", newIns);
					}
				}
				else{
					query.setUpdateColumn("ALLOCATED", newIns);
				}
				query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
				ResourcesUtil.getInstance().update(query);
			}

		} else {
			Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
			HashSet<String> installedList = new HashSet<String>();
			int otherIns=0;
			int totalIns=0;
			String licOptName = null;
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				try{
					String licOptId = null;
					SelectQuery licSql=new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
					licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
					licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
					Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
					licSql.setCriteria(licCri);
					DataObject licDob=DataAccessUtil.getInstance().get(licSql);
					if (licDob.containsTable("SoftwareLicenses")) {
						Row licRow = licDob.getFirstRow("SoftwareLicenses");
						licOptId = licRow.get("LICENSEOPTIONID").toString();
						if (licOptId != null) {
							licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
						}
					}
				}
				catch(Exception e){
					logger.log(Level.INFO,"Error while fetching license option name: " + e);
				}
				if(licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
					SelectQuery calSql=new SelectQueryImpl(Table.getTable("CALUsageInfo"));
					calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
					calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
					calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
					calSql.setCriteria(cri);
					DataObject calDob=DataAccessUtil.getInstance().get(calSql);
					if(calDob.containsTable("CALUsageInfo")){
						Iterator calIt = calDob.getRows("CALUsageInfo");
						while(calIt.hasNext()){
							Row row=(Row)calIt.next();
							String installedWs = row.get("WORKSTATIONID").toString();
							if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(installedWs))){
								installedList.add(installedWs);
							}
							else{
								otherIns++;
							}
						}
						if(installedList != null && installedList.size() > 0){
							String[] installedStr = new String[installedList.size()];
							int j = 0;
							for(String ele : installedList){
								installedStr[j++] = ele;
							}
							Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), installedStr, 8));
							ResourcesUtil.getInstance().delete(calCri);
						}
					}
					// When the list is empty, only the rows this user could not see remain.
					// ALLOCATED becomes that count, or 0 when everything was deleted.
					totalIns = otherIns;
				}
				else{
					ResourcesUtil.getInstance().delete(cri);
				}
			}
			else{
				ResourcesUtil.getInstance().delete(cri);
			}
			UpdateQuery query=new UpdateQueryImpl("SoftwareLicenses");
			query.setUpdateColumn("ALLOCATED", totalIns);
			query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
			ResourcesUtil.getInstance().update(query);
		}
		// Commit runs only after the deletes, inserts and counter update have all succeeded.
		ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			AssetUtil.getInstance().rollback();
			throw e;
		}
	}

	/**
	 * Loads the stored license record first, then hands the form and that record to the
	 * three-argument overload with true.
	 */
	public Long updateLicenseDetails(SoftwareLicenseForm f) throws Exception{
		Long licenseId = f.getLicenseID();     
		DataObject licenseDO = new SoftwareLicenseRepository().getLicenseDetails(licenseId);
		return updateLicenseDetails(f, licenseDO, true);  
	}

    /**
     * Software license helper. updateLicenseDetails writes a license form into its data object,
     * rebuilds the allocation rows for the tracking mode, and persists the result.
     */

    // Writes a software license's details, cost, allocations and location back to its data object.
    public Long updateLicenseDetails(SoftwareLicenseForm form,DataObject licenseDO, boolean updateNullValue)throws Exception
    {
        // updateNullValue true means blank form fields clear stored values. False leaves them
        // unchanged, so a partial form only changes what it carries.
        Long licenseId=form.getLicenseID();
        Long licenseOption = form.getLicenseOption();
        String calLicenseOption = null;
        try
        {
            // If this lookup fails, the error is only printed and calLicenseOption stays null.
            // Every option-name test below is then false, so the non-Per-Processor paths are
            // taken.
            calLicenseOption = (String)DataAccessUtil.getInstance().get("SoftwareLicenseOptions",new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID") , licenseOption , 0)).getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returned to the caller. It stays null when licenseDO has no SoftwareList row.
        Long swId=null;
        if(licenseDO.containsTable("SoftwareList"))
        {
            Row swListRow=licenseDO.getFirstRow("SoftwareList");
            swId=(Long)swListRow.get("SOFTWAREID");
        }
        Row resourceRow=null;
        if(licenseDO.containsTable("Resources"))
        {
            resourceRow=licenseDO.getFirstRow("Resources");
            String resourceName=form.getLicenseName();
            if(resourceName!=null && !resourceName.equals(""))
            {
                resourceRow.set("RESOURCENAME",resourceName);
            }
            Long vendorId=form.getVendorID();
            if(vendorId!=null && vendorId>0)
            {
                resourceRow.set("VENDORID",vendorId);
            }
            else if(updateNullValue)
            {
                resourceRow.set("VENDORID",null);
            }
            String acqDate=form.getPurchaseDate();
            if(acqDate!=null && !acqDate.equals(""))
            {
                try
                {
                    // A value that does not parse as yyyy-MM-dd, or parses to a non-positive time,
                    // is read as epoch milliseconds instead. If it is neither, the
                    // NumberFormatException from the fallback leaves the method.
                    long tmpAcqDate = DateTime.dateInLong(acqDate,"yyyy-MM-dd");
                    if(tmpAcqDate > 0)
                    {
                        resourceRow.set("ACQUISITIONDATE",tmpAcqDate);
                    }
                    else
                    {
                        resourceRow.set("ACQUISITIONDATE",Long.parseLong(acqDate));
                    }
                }
                catch(Exception ex)
                {
                    resourceRow.set("ACQUISITIONDATE",Long.parseLong(acqDate));
                }
            }
            else if(updateNullValue)
            {
                resourceRow.set("ACQUISITIONDATE",null);
            }

            String expDate=form.getExpiryDate();
            if(expDate!=null && !expDate.equals(""))
            {
                try
                {
                    // Appending 23:59 makes the expiry fall at the last minute of the given day,
                    // so the license still counts as active for that whole day.
                    long tmpExpDate = DateTime.dateInLong((expDate+" 23:59"),"yyyy-MM-dd HH:mm");
                    if(tmpExpDate > 0)
                    {
                        resourceRow.set("EXPIRYDATE",tmpExpDate);
                    }
                    else
                    {
                        resourceRow.set("EXPIRYDATE",Long.parseLong(expDate));
                    }
                }
                catch(Exception ex)
                {
                    resourceRow.set("EXPIRYDATE",Long.parseLong(expDate));
                }
            }
            else if(updateNullValue)
            {
                resourceRow.set("EXPIRYDATE",null);
            }

            licenseDO.updateRow(resourceRow);
        }
        String swInstallationType=null;
        if(licenseDO.containsTable("SoftwareInstallationTypes"))
        {
            swInstallationType=(String)licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
        }
        String trackBy=null;
        if(licenseDO.containsTable("SoftwareComplianceTracking"))
        {
            trackBy=(String)licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
        }

        // Read without a containsTable check, so licenseDO must hold a SoftwareLicenseTypes row.
        Row swlicensetyperow = licenseDO.getFirstRow("SoftwareLicenseTypes");
        String licenseTypeName = (String)swlicensetyperow.get("LICENSETYPE");

        Row swLicenseRow=null;
        if(licenseDO.containsTable("SoftwareLicenses"))
        {
            swLicenseRow=licenseDO.getFirstRow("SoftwareLicenses");
            String licenseKey=form.getLicenseKey();
            if(licenseKey!=null && !licenseKey.equals(""))
            {
                // A key of "-" clears the stored key even on a partial update.
                if("-".equals(licenseKey)){
                    swLicenseRow.set("LICENSEKEY",null);
                }
                else {
                    swLicenseRow.set("LICENSEKEY",licenseKey);
                }
            }
            else if(updateNullValue)
            {
                swLicenseRow.set("LICENSEKEY",null);
            }
            Long licenseType=form.getLicenseType();
            if(licenseType!=null && licenseType>0)
            {
                // When the type changes, the installation type, tracking mode and type row are
                // reloaded from the new type. The count and allocation rules below then follow the
                // new type, not the one already held in licenseDO.
                if(licenseType.longValue()!=((Long)swLicenseRow.get("LICENSETYPEID")).longValue()){
                    DataObject swlType = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseType);
                    if(swlType.containsTable("SoftwareInstallationTypes")){
                        swInstallationType = (String)swlType.getFirstRow("SoftwareInstallationTypes").get("NAME");
                    }
                    if(swlType.containsTable("SoftwareComplianceTracking")){
                        trackBy = (String)swlType.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
                    }
                    swlicensetyperow = swlType.getFirstRow("SoftwareLicenseTypes");
                    licenseTypeName = (String)swlicensetyperow.get("LICENSETYPE");

                }
                swLicenseRow.set("LICENSETYPEID",licenseType);
            }
            if(licenseOption!=null && licenseOption>0)
            {
                swLicenseRow.set("LICENSEOPTIONID",licenseOption);
            }
            else if(updateNullValue)
            {
                swLicenseRow.set("LICENSEOPTIONID",null);
            }
            // A null description is stored as a single space whatever updateNullValue says.
            if(form.getDescription()!=null)
            {
                swLicenseRow.set("DESCRIPTION",form.getDescription());
            }
            else{
                swLicenseRow.set("DESCRIPTION"," ");
            }
            if(form.getDepartmentName()!=null && form.getDepartmentName() >0)
            {
                swLicenseRow.set("DEPTID",form.getDepartmentName());
            }
            else if(updateNullValue)
            {
                swLicenseRow.set("DEPTID",null);
            }
            Long expiryDateInLong = (Long) resourceRow.get("EXPIRYDATE");
            // Status follows the expiry time against the current clock. Without an expiry, the
            // status is left unchanged.
            if(expiryDateInLong != null && expiryDateInLong > 0)
            {
                if(System.currentTimeMillis() > expiryDateInLong)
                {
                    swLicenseRow.set("STATUSID",CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
                }
                else
                {
                    swLicenseRow.set("STATUSID",CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
                }
            }
            // Single and OEM always mean one installation, and Unlimited is stored as null. A
            // Multiple license without a form count keeps its stored count.
            if("Single".equals(swInstallationType) || "OEM".equals(swInstallationType))
            {
                swLicenseRow.set("INSTALLATIONSCOUNT", 1L);
            }
            else if("Multiple".equals(swInstallationType))
            {
                if(form.getInstallationCount()!=null)
                {
                    swLicenseRow.set("INSTALLATIONSCOUNT", form.getInstallationCount());
                }
            }
            else if("Unlimited".equals(swInstallationType))
            {
                swLicenseRow.set("INSTALLATIONSCOUNT",null);
            }
            // CAL tracking overrides the installation count set just above. Per Processor stores
            // null because processors, not installations, are counted there.
            if("CAL".equals(trackBy)){
                if(form.getCalLicenseCount()!=null)
                {
                    if(!"Per Processor".equals(calLicenseOption)){
                        swLicenseRow.set("INSTALLATIONSCOUNT", form.getCalLicenseCount());
                    }else{
                        swLicenseRow.set("INSTALLATIONSCOUNT", null);
                    }
                }
            }else if("User".equals(trackBy))
            {
                // Access type 1 fixes the allowed users at 1 and type 3 stores -1. These values
                // are written to UserLicenses further down.
                Long userAccessTypeId = (Long)swlicensetyperow.get("USERACCESSTYPEID");
                if(userAccessTypeId != null && userAccessTypeId == 1){
                    form.setNoOfUsersAllowed(new Long(1));
                }
                else if (userAccessTypeId != null && userAccessTypeId == 3){
                    form.setNoOfUsersAllowed(-1L);
                }
            }
            licenseDO.updateRow(swLicenseRow);
        }
        Double cost = form.getPurchaseCost();
        if(licenseDO.containsTable("ResourceCostFactor"))
        {
            Criteria criteria = new Criteria(new Column("ResourceCostFactor","COSTFACTORDESC"), "Purchase Cost", 0);
            Row resourceCostFactorRow=licenseDO.getRow("ResourceCostFactor", criteria);
            if(resourceCostFactorRow!=null)
            {
                Long rCostFactorId=(Long)resourceCostFactorRow.get("RESOURCECOSTFACTORID");
                criteria = new Criteria(new Column("ResourceCost","RESOURCECOSTFACTORID"), rCostFactorId, 0);
                Row resourceCostRow=licenseDO.getRow("ResourceCost", criteria);
                // With an existing Purchase Cost row, a given cost overwrites it. A full update
                // without a cost deletes the row.
                if(cost != null) 
                {
                	resourceCostRow.set("COST", cost);
                	licenseDO.updateRow(resourceCostRow);
                }
                else if(updateNullValue)
                {
                	licenseDO.deleteRow(resourceCostRow);
                }
            }

        }
        else if(cost != null)
        {
        	Criteria criteria = new Criteria(new Column("ResourceCostFactor","COSTFACTORDESC"), "Purchase Cost", 0);
            DataObject pcfDO = DataAccessUtil.getInstance().get("ResourceCostFactor", criteria);
            if(pcfDO.containsTable("ResourceCostFactor"))
            {
            	 Row pcfRow = pcfDO.getFirstRow("ResourceCostFactor");
                 Long rcfId = (Long) pcfRow.get("RESOURCECOSTFACTORID");
                 Row rCostRow = new Row("ResourceCost");
                 rCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                 rCostRow.set("RESOURCECOSTFACTORID",rcfId);
                 rCostRow.set("COST",cost);
                 rCostRow.set("RESOURCEID",licenseId);
                 licenseDO.addRow(rCostRow);
            }
           
        }

        CommonAssetUtil.getInstance().addAdditionalFields("SoftwareLicense_Fields","LICENSEID",form,resourceRow.get("RESOURCEID"),licenseDO,false,form.getClass().getSuperclass());


        // Update Allocation for per processor, server, seat, mailbox...
        Row compsw = licenseDO.getFirstRow("ComponentDefinitionSoftware");
        if("CAL".equals(trackBy)){
            // Switching to CAL tracking drops any user and node-locked allocations held by this
            // license.
            Criteria cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);

            Long associatedServer = form.getAssociatedServer();
            // A server is linked only for Per Server and Per Processor, and only if the software
            // is recorded on that server in SoftwareInfo. Otherwise any existing link is kept.
            if(associatedServer!=null && associatedServer>0 && ("Per Server".equals(calLicenseOption) || "Per Processor".equals(calLicenseOption)))
            {
                if(compsw!=null)
                {
                    Long softwareId=(Long)compsw.get("SOFTWAREID");
                    Criteria c=new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),associatedServer,0);
                    c=c.and(Column.getColumn("SoftwareInfo","SOFTWAREID"),softwareId,0);
                    DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo",c);
                    if(dObj.containsTable("SoftwareInfo"))
                    {
                        Row swInfo=dObj.getFirstRow("SoftwareInfo");
                        if(swInfo!=null)
                        {
                            if(licenseDO.containsTable("ServerCALInfo")){
                                Row serverCAL = licenseDO.getFirstRow("ServerCALInfo");
                                serverCAL.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                                serverCAL.set("LICENSEID",resourceRow.get("RESOURCEID"));
                                licenseDO.updateRow(serverCAL);
                            }else{
                                Row serverCAL = new Row("ServerCALInfo");
                                serverCAL.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                                serverCAL.set("LICENSEID",resourceRow.get("RESOURCEID"));
                                licenseDO.addRow(serverCAL);
                            }
                        }
                    }
                }
            }else if(updateNullValue){
                cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
                ResourcesUtil.getInstance().delete(cri);
            }

            String[] wsList = form.getAllocateToWSList(); // returns "workstationId,clientsoftwareId" concatenated with comma separation.
            int newIns = 0;
            // Falls back to the license's stored site when the form gives none, so allocations
            // stay limited to that site.
            Long siteCheck = form.getSite();
            if(siteCheck == null){
                siteCheck = AssetUtil.getInstance().getResourceSite(licenseId);
            }
            if(wsList!=null && wsList.length > 0)
            {
                cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
                // A set, so a workstation with several usage rows appears once in the delete
                // criteria.
                HashSet<String> installedList=new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    try
                    {
                        // The option is read from the stored SoftwareLicenses row rather than the
                        // form, so this branch follows the option saved before this update. A
                        // failed lookup is only logged and leaves licOptName null, which means
                        // every existing usage row is deleted.
                        String licOptId = null;
                        SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
                        Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,0);
                        licSql.setCriteria(licCri);
                        DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                        if(licDob.containsTable("SoftwareLicenses")){
                            Row licRow = licDob.getFirstRow("SoftwareLicenses");
                            licOptId = licRow.get("LICENSEOPTIONID").toString();
                            if(licOptId != null){
                                licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
                            }
                        }
                    }
                    catch(Exception e){
                        logger.log(Level.INFO,"Error while fetching license option name: "+e);
                    }
                    // Under restricted access and these three options, only the usage rows on
                    // workstations the current user may see are deleted. Rows on other
                    // workstations stay and are counted in otherIns. Example: 5 stored rows, 2 not
                    // visible, 3 submitted: 3 deleted, 2 kept, 3 added, ALLOCATED becomes 5.
                    if(licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName)))
                    {

                        SelectQuery calSql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo","USAGEINFOID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo","WORKSTATIONID"));
                        calSql.setCriteria(cri);
                        DataObject calDob = DataAccessUtil.getInstance().get(calSql);

                        if(calDob.containsTable("CALUsageInfo")){
                            Iterator calIt = calDob.getRows("CALUsageInfo");
                            while(calIt.hasNext()){
                                Row row = (Row)calIt.next();
                                String installedWs = row.get("WORKSTATIONID").toString();
                                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(installedWs))){
                                    installedList.add(installedWs);
                                }else{
                                    otherIns++;
                                }
                            }
                            if(installedList!=null && installedList.size()>0)
                            {
                                String[] installedStr = new String[installedList.size()];
                                int j=0;
                                for(String ele : installedList)
                                {
                                    installedStr[j++]=ele;
                                }
                                Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),installedStr,8));
                                ResourcesUtil.getInstance().delete(calCri);
                            }
                        }
                    }
                    else
                    {
                        ResourcesUtil.getInstance().delete(cri);
                    }
                }
                else
                {
                    ResourcesUtil.getInstance().delete(cri);
                }
                // Per Processor licenses get no CALUsageInfo rows and ALLOCATED is left unchanged,
                // although the existing usage rows were already deleted above.
                if(!"Per Processor".equals(calLicenseOption)){
                    List workstationList = new ArrayList();
                    Map wsswmap = new LinkedHashMap();
                    for(int i=0;i<wsList.length;i++)
                    {
                        String wsId=wsList[i]; //concatenation of WorkstationID and ClientSoftwareID
                        // An entry is "workstationId,clientSoftwareId". An entry without a comma
                        // is still allocated by its first id, but its CLIENTSOFTWAREID is stored
                        // as null.
                        if(wsId.indexOf(",")>=0){
                            String[] tempIds = wsId.split(",");
                            wsswmap.put(Long.valueOf(tempIds[0]),Long.valueOf(tempIds[1]));
                        }
                        workstationList.add(Long.valueOf(wsList[i].split(",")[0]));
                    }
                    newIns = workstationList.size();
                    for(int i=0;i<workstationList.size();i++)
                    {
                        Long wsId=(Long)workstationList.get(i);
                        Row calusage = new Row("CALUsageInfo");
                        calusage.set("SOFTWAREID",swId);
                        calusage.set("LICENSEID",resourceRow.get("RESOURCEID"));
                        calusage.set("CLIENTSOFTWAREID",(Long)wsswmap.get(wsId));
                        // For Per Seat - User, the first id is stored as a user, so the site and
                        // permission checks apply only to workstation ids.
                        if("Per Seat - User".equals(calLicenseOption)){
                            calusage.set("USERID",wsId);
                        }else{
                            // Any workstation outside the license's site, or one the restricted
                            // user may not access, throws. This stops the method before licenseDO
                            // is written at the update below.
                            if(siteCheck != null && siteCheck > 0){
                                Long resSite =AssetUtil.getInstance().getResourceSite(wsId);
                                if(!siteCheck.equals(resSite)){
                                    throw new Exception("Unauthorized asset access");
                                }
                            }
                            if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                                if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId)){
                                    throw new Exception("Unauthorized asset access");
                                }
                            }
                            calusage.set("WORKSTATIONID",wsId);
                        }
                        licenseDO.addRow(calusage);
                    }
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    if(licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                        // Keeps the hidden usage rows in the count, so ALLOCATED matches the rows
                        // left in CALUsageInfo after this update.
                        swLicenseRow.set("ALLOCATED",otherIns+newIns);
                    }
                    else{
                        swLicenseRow.set("ALLOCATED",newIns);
                    }
                }
                else {
                        swLicenseRow.set("ALLOCATED",newIns);
                    }
                licenseDO.updateRow(swLicenseRow);
                }
            }
            else if(updateNullValue)
            {
                cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
                HashSet<String> installedList=new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    try
                    {
                        String licOptId = null;
                        SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
                        Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,0);
                        licSql.setCriteria(licCri);
                        DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                        if(licDob.containsTable("SoftwareLicenses")){
                            Row licRow = licDob.getFirstRow("SoftwareLicenses");
                            licOptId = licRow.get("LICENSEOPTIONID").toString();
                            if(licOptId != null){
                                licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
                            }
                        }
                    }
                    catch(Exception e){
                        logger.log(Level.INFO,"Error while fetching license option name: "+e);
                    }
                    if(licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName)))
                    {

                        SelectQuery calSql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo","USAGEINFOID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo","WORKSTATIONID"));
                        calSql.setCriteria(cri);
                        DataObject calDob = DataAccessUtil.getInstance().get(calSql);

                        if(calDob.containsTable("CALUsageInfo")){
                            Iterator calIt = calDob.getRows("CALUsageInfo");
                            while(calIt.hasNext()){
                                Row row = (Row)calIt.next();
                                String installedWs = row.get("WORKSTATIONID").toString();
                                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(installedWs))){
                                    installedList.add(installedWs);
                                }else{
                                    otherIns++;
                                }
                            }
                            if(installedList!=null && installedList.size()>0)
                            {
                                String[] installedStr = new String[installedList.size()];
                                int j=0;
                                for(String ele : installedList)
                                {
                                    installedStr[j++]=ele;
                                }
                                Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),installedStr,8));
                                ResourcesUtil.getInstance().delete(calCri);
                            }
                        }
                        // Only the rows this user cannot see remain, so the count drops to exactly
                        // those.
                        swLicenseRow.set("ALLOCATED",otherIns);
                    }
                    else
                    {
                        ResourcesUtil.getInstance().delete(cri);
                        swLicenseRow.set("ALLOCATED",0);
                    }
                }
                else
                {
                    ResourcesUtil.getInstance().delete(cri);
                    swLicenseRow.set("ALLOCATED",0);
                }
                licenseDO.updateRow(swLicenseRow);
            }
            if(licenseDO.containsTable("ClientAccessLicense")){
                Row calrow = licenseDO.getFirstRow("ClientAccessLicense");
                if(form.getCalLicenseCount()!=null) {
                    if("Per Processor".equals(calLicenseOption)){
                        calrow.set("NOOFCAL",null);
                    }else{
                        calrow.set("NOOFCAL",form.getCalLicenseCount());
                    }
                }
                if(form.getProcessorCount()!=null)
                    calrow.set("PROCESSORCOUNT",form.getProcessorCount());
                licenseDO.updateRow(calrow);
            } else if(form.getLicenseOption()!=null && form.getLicenseOption()>0L){
                Row calrow = new Row("ClientAccessLicense");
                calrow.set("LICENSEID",resourceRow.get("RESOURCEID"));
                if("Per Processor".equals(calLicenseOption) && form.getProcessorCount()!=null && form.getProcessorCount() > 0L){
                    calrow.set("PROCESSORCOUNT",form.getProcessorCount());
                    calrow.set("NOOFCAL",null);
                }else{
                    calrow.set("NOOFCAL",form.getCalLicenseCount());
                }
                licenseDO.addRow(calrow);
            }
        }else if("User".equals(trackBy)){
            // User tracking removes every CAL, server and node-locked allocation before writing
            // the user count.
            Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);

            Row userLicenses = null;
            if(licenseDO.containsTable("UserLicenses"))
            {
                userLicenses = licenseDO.getFirstRow("UserLicenses");
            }
            else
            {
                userLicenses = new Row("UserLicenses");
            }
            userLicenses.set("LICENSEID", resourceRow.get("RESOURCEID"));
            if(form.getNoOfUsersAllowed() != null)
                userLicenses.set("NOOFUSERS", form.getNoOfUsersAllowed());
            if(licenseDO.containsTable("UserLicenses"))
            {
                licenseDO.updateRow(userLicenses);
            }
            else
            {
                licenseDO.addRow(userLicenses);
            }
            if(updateNullValue){
                List<Long> associatedLicenses = getAllRelatedLicenses((Long)resourceRow.get("RESOURCEID"));
                // Usage rows are replaced for this license and for every id getAllRelatedLicenses
                // returns. Each listed user is added to each of those licenses, so 2 licenses and
                // 3 users give 6 rows.
                cri = new Criteria(Column.getColumn("UserLicenseUsageInfo","LICENSEID"),associatedLicenses.toArray(),8);
                ResourcesUtil.getInstance().delete(cri);
                if(form.getAllocateToUser()!=null){
                    for(Long tmpLicenseId : associatedLicenses){
                        for(Long unlicensedUser : form.getAllocateToUser()){
                            Row uluserRow = new Row("UserLicenseUsageInfo");
                            uluserRow.set("LICENSEID",tmpLicenseId);
                            uluserRow.set("USERID",unlicensedUser);
                            licenseDO.addRow(uluserRow);
                        }
                    }
                }
            }
        }
        else if(swlicensetyperow.get("ISNODELOCKED")!=null && (Boolean)swlicensetyperow.get("ISNODELOCKED"))
        {
            Long softwareId=(Long)compsw.get("SOFTWAREID");
            Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            if(form.getAllocateToWorkstation()!=null && form.getAllocateToWorkstation() > 0L)
            {
                // The same site and access checks as for CAL workstations apply to the single
                // node-locked workstation.
                Long siteTest = form.getSite();
                if(siteTest != null && siteTest > 0){
                    Long resSite = AssetUtil.getInstance().getResourceSite(form.getAllocateToWorkstation());
                    if(!siteTest.equals(resSite)){
                        throw new Exception("Unauthorized asset access");
                    }
                }
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),form.getAllocateToWorkstation())){
                        throw new Exception("Unauthorized asset access");
                    }
                }

                if(licenseDO.containsTable("NodeLockedLicenses"))
                {
                    Row node=licenseDO.getFirstRow("NodeLockedLicenses");
                    Long wsId=(Long)node.get("WORKSTATIONID");
                    node.set("LICENSEID",resourceRow.get("RESOURCEID"));
                    node.set("WORKSTATIONID",form.getAllocateToWorkstation());
                    node.set("OSNAME",form.getOSName());
                    node.set("HOSTID",form.getHostID());
                    licenseDO.updateRow(node);
                    // Moving to a different workstation first releases the old allocations, then
                    // allocates on the new one. The same workstation is allocated again without
                    // releasing.
                    if(wsId != null && wsId.longValue() != form.getAllocateToWorkstation().longValue()){
                        new SoftwareLicenseFactory().deAllocateLicenses((Long)resourceRow.get("RESOURCEID"));
                        allocateSoftwareLicense(form.getAllocateToWorkstation(),softwareId,(Long)resourceRow.get("RESOURCEID"));
                    }
                    else{
                        allocateSoftwareLicense(form.getAllocateToWorkstation(),softwareId,(Long)resourceRow.get("RESOURCEID"));
                    }
                }
                else if (form.getAllocateToWorkstation() > 0L)
                {
                    Row node=new Row("NodeLockedLicenses");
                    node.set("LICENSEID",resourceRow.get("RESOURCEID"));
                    node.set("WORKSTATIONID",form.getAllocateToWorkstation());
                    node.set("OSNAME",form.getOSName());
                    node.set("HOSTID",form.getHostID());
                    licenseDO.addRow(node);
                    allocateSoftwareLicense(form.getAllocateToWorkstation(),softwareId,(Long)resourceRow.get("RESOURCEID"));
                }

            }
            else if(updateNullValue && licenseDO.containsTable("NodeLockedLicenses"))
            {
                // On a full update with no workstation, the node row is kept but detached, and its
                // allocations are released.
                Row node=licenseDO.getFirstRow("NodeLockedLicenses");
                Long licId = (Long)node.get("LICENSEID");
                node.set("WORKSTATIONID",null);
                licenseDO.updateRow(node);
                new SoftwareLicenseFactory().deAllocateLicenses(licId);
            }
        }
        else{
            // With no CAL, user or node-locked mode, every allocation table is cleared for this
            // license.
            Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),0);
            ResourcesUtil.getInstance().delete(cri);
        }
        Map downgradeSoftwares = form.getDowngradeSoftwares();
        // Standard downgrade rights are handled only when this license is not itself a downgrade
        // license.
        if(!"downgrade".equals(form.getLicenseCategory()) && downgradeSoftwares != null && downgradeSoftwares.size() > 0)
        {
            new SoftwareLicenseFactory().handleStandardDowngradeLicenses(form,licenseDO,downgradeSoftwares,true);
        }
        // licenseDO is persisted before the bulk updates below, which run directly against the
        // tables and not through licenseDO.
        licenseDO = ResourcesUtil.getInstance().update(licenseDO);
        // Downgrade licenses inherit the dates, vendor, status, option and user count of this
        // license. The installation count is copied only for Multiple installation types.
        List<Long> downgradeLicenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds((Long)resourceRow.get("RESOURCEID"));
        if(downgradeLicenses != null)
        {
            UpdateQuery query = new UpdateQueryImpl("Resources");
            Criteria cri = new Criteria(Column.getColumn("Resources","RESOURCEID"),downgradeLicenses.toArray(),8);
            query.setCriteria(cri);
            query.setUpdateColumn("ACQUISITIONDATE",(Long)resourceRow.get("ACQUISITIONDATE"));
            query.setUpdateColumn("EXPIRYDATE",(Long)resourceRow.get("EXPIRYDATE"));
            query.setUpdateColumn("VENDORID",(Long)resourceRow.get("VENDORID"));
            DataAccessUtil.getInstance().update(query);

            query = new UpdateQueryImpl("SoftwareLicenses");
            cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),downgradeLicenses.toArray(),8);
            query.setCriteria(cri);
            Long expiryDateInLong = (Long) resourceRow.get("EXPIRYDATE");
            // A missing or non-positive expiry leaves the downgrade licenses' status unchanged, as
            // for this license above.
            if(expiryDateInLong != null && expiryDateInLong > 0)
            {
                if(System.currentTimeMillis() > expiryDateInLong)
                {
                    query.setUpdateColumn("STATUSID",CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
                }
                else
                {
                    query.setUpdateColumn("STATUSID",CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
                }
            }
            if(swLicenseRow != null)
            {
                query.setUpdateColumn("LICENSEOPTIONID",(Long)swLicenseRow.get("LICENSEOPTIONID"));
            }
            if("Multiple".equals(swInstallationType) && form.getInstallationCount() != null){
                query.setUpdateColumn("INSTALLATIONSCOUNT", form.getInstallationCount());
            }
            DataAccessUtil.getInstance().update(query);
            if("User".equals(trackBy) && form.getNoOfUsersAllowed() != null)
            {
                query = new UpdateQueryImpl("UserLicenses");
                cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"),downgradeLicenses.toArray(),8);
                query.setCriteria(cri);
                query.setUpdateColumn("NOOFUSERS",form.getNoOfUsersAllowed());
                DataAccessUtil.getInstance().update(query);
            }
        }
        if(licenseDO.containsTable("ResourceLocation"))
        {
            Row row=licenseDO.getFirstRow("ResourceLocation");
            // A site above 0 moves the license to that site and removes its organization-wide
            // marker. A site of -1 on a full update clears site and region and marks the license
            // organization-wide.
            if(form.getSite() != null && form.getSite() > 0)
            {
                row.set("SITEID",form.getSite());
                row.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(form.getSite()));
                licenseDO.updateRow(row);
                if(licenseDO.containsTable("OrganizationLicenses"))
                {
                    row=licenseDO.getFirstRow("OrganizationLicenses");
                    licenseDO.deleteRow(row);
                }
            }
            else if(form.getSite() != null && form.getSite() == -1 && updateNullValue)
            {
                row.set("SITEID",null);
                row.set("REGIONID",null);
                licenseDO.updateRow(row);
                if(licenseDO.containsTable("OrganizationLicenses"))
                {
                    row=licenseDO.getFirstRow("OrganizationLicenses");
                    row.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                    licenseDO.updateRow(row);
                }
                else
                {
                    row=new Row("OrganizationLicenses");
                    row.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                    licenseDO.addRow(row);
                }
            }
        }
        else if(form.getSite() != null && form.getSite() > 0){
            Row row=null;

            if(licenseDO.containsTable("OrganizationLicenses"))
            {
                licenseDO.deleteRow(licenseDO.getFirstRow("OrganizationLicenses"));
            }
            row=new Row("ResourceLocation");
            row.set("RESOURCEID",resourceRow.get("RESOURCEID"));
            row.set("SITEID",form.getSite());
            row.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(form.getSite()));
            row.set("LOCATION","-");
            licenseDO.addRow(row);
        }
        else if(updateNullValue) {
            Row row=new Row("ResourceLocation");
            row.set("RESOURCEID",resourceRow.get("RESOURCEID"));
            row.set("LOCATION","-");
            licenseDO.addRow(row);
            if(!licenseDO.containsTable("OrganizationLicenses")){
                Row rowObj = new Row("OrganizationLicenses");
                rowObj.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                licenseDO.addRow(rowObj);
            }
        }
        // A second write is needed because the location rows are changed after the first update
        // above.
        ResourcesUtil.getInstance().update(licenseDO);
        return swId;
    }

	/**
	 *To get the related licenses
	 *<br> It returns the single level upgraded or downgraded related licenses
	 * <br>If the passed <b>licenseId</b> is a downgraded license, we returns the base license id
	 * 		<br> Also we append the downgraded licenses of the <b>baseLicenseId</b>
	 * <br>If the passed <b>licenseId</b> is a base license, we can directly get downgraded licenses
	 * @param licenseId Software License Id to get the identify the resources
	 * @return <b>List</b> the list of license ids
	 * @throws Exception if unable to execute the query
	 */
	private List getAllRelatedLicenses(Long licenseId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, 0);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		List licenses = null;
		if (dObj.containsTable("DowngradeLicenses")) {
			// Only the first base license found is used.
			Long baseLicenseId = (Long) dObj.getFirstRow("DowngradeLicenses").get("BASELICENSEID");
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(baseLicenseId);
			// The base id is appended to the list returned by getDowngradeLicenseIds, so that list
			// must accept additions.
			licenses.add(baseLicenseId);
		} else {
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(licenseId);
			licenses.add(licenseId);
		}
		return licenses;
	}

	/**
	 * To set the Software License Details on the form
	 * @param licenseInfo the Hashtable which holds the license details
	 * @param f the software license form to be filled
	 * @throws Exception if can not get license details
	 */
	public void setSWLicenseDetails(Hashtable licenseInfo, SoftwareLicenseForm f) throws Exception {

		if (licenseInfo.get("componentId") != null) {
			f.setComponentID((Long) licenseInfo.get("SoftwareId"));
		}

		String resourceName = (String) licenseInfo.get("ResourceName");
		if (resourceName != null) {
			f.setLicenseName(resourceName);
		}

		// renew license
		String acqDate = (String) licenseInfo.get("AcquisitionDate");
		String expiryDate = (String) licenseInfo.get("ExpiryDate");
		// "-" marks an unset date, and the other date fields use the same check. Set dates are
		// epoch milliseconds held as strings.
		if ((acqDate != null) && (!acqDate.equals("-"))) {
			if ("renew".equals(f.getOperation()) && (expiryDate != null) && !expiryDate.equals("-")) {
				// On renew the purchase date becomes the day after the old expiry (86400000 ms is
				// one day). This only happens when both dates are set, so a renewal without an
				// expiry keeps the acquisition date.
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(expiryDate) + (86400000L), "yyyy-MM-dd"));
			} else {
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(acqDate), "yyyy-MM-dd"));
			}

		}
		if ((expiryDate != null) && (!expiryDate.equals("-"))) {

			// renew only expiry date
			if ("renew".equals(f.getOperation()) && (acqDate != null) && (!acqDate.equals("-"))) {
				// On renew the new expiry adds the old term length again, so the renewed period
				// matches the old one. For example, acquisition at 0 and expiry at 365 days give a
				// new expiry at 730 days.
				Long diffDate = (Long.valueOf(expiryDate)) - (Long.valueOf(acqDate));
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate) + (diffDate), "yyyy-MM-dd"));
			} else {
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate), "yyyy-MM-dd"));

			}

		}

		String activeFromDate = (String) licenseInfo.get("activeFromDate");
		if ((activeFromDate != null) && !activeFromDate.equals("-")) {
			f.setActiveFromDate(DateTime.longdateToString(new Long(activeFromDate), "yyyy-MM-dd"));
		}

		String activeToDate = (String) licenseInfo.get("activeToDate");
		if ((activeToDate != null) && !activeToDate.equals("-")) {
			f.setActiveToDate(DateTime.longdateToString(new Long(activeToDate), "yyyy-MM-dd"));
		}

		String softwareName = (String) licenseInfo.get("SoftwareName");
		if (softwareName != null) {
			f.setSoftwareName(softwareName);
		}
		String licenseKey = (String) licenseInfo.get("LicenseKey");
		if (licenseKey != null) {
			f.setLicenseKey(licenseKey);
		}
		Long licenseTypeID = (Long) licenseInfo.get("LicenseTypeID");
		if (licenseTypeID != null) {
			f.setLicenseType(licenseTypeID);
		}

		String licenseCategory = (String) licenseInfo.get("licenseCategory");
		// A missing category is shown as "standard".
		licenseCategory = licenseCategory == null ? "standard" : licenseCategory;
		f.setLicenseCategory(licenseCategory);

		// For Upgraded and Downgraded Licenses
		Long licensedSoftware = (Long) licenseInfo.get("upgradedFrom");
		// upgradedFrom wins over downgradedFrom when both are present.
		licensedSoftware = (licensedSoftware == null) ? (Long) licenseInfo.get("downgradedFrom") : licensedSoftware;
		if (licensedSoftware != null) {
			f.setLicensedSoftware(licensedSoftware);
		}

		f.setTrackby(getComplianceTrack((Long) licenseInfo.get("TRACKBYID")));
		String installationType = null;
		if (licenseInfo.get("INSTALLATIONTYPEID") != null) {
			installationType = getInstallationType((Long) licenseInfo.get("INSTALLATIONTYPEID"));
			f.setInstallationType(installationType);
		} else {
			f.setInstallationType("NA");
		}

		// These flags are copied as they are, so an absent key sets null on the form.
		f.setIsperpetual((Boolean) licenseInfo.get("ISPERPETUAL"));
		f.setIsfreelicense((Boolean) licenseInfo.get("ISFREELICENSE"));
		f.setIsfreesupport((Boolean) licenseInfo.get("ISFREESUPPORT"));
		f.setIscompanylicense((Boolean) licenseInfo.get("ISCOMPANYWIDE"));
		f.setLicenseTypeName((String) licenseInfo.get("LICENSETYPE"));
		f.setIsnodelockedlicense((Boolean) licenseInfo.get("ISNODELOCKED"));
		f.setUserAccessType((Long) licenseInfo.get("USERACCESSTYPEID"));
		String poNumber = (String) licenseInfo.get("poNumber");
		f.setPoNumber(poNumber);
		String description = (String) licenseInfo.get("description");
		f.setDescription(description);
		Double cost = (Double) licenseInfo.get("Cost");
		if (cost != null) {
			f.setPurchaseCost(cost);
		}
		Long vendorId = (Long) licenseInfo.get("VendorId");
		if (vendorId != null) {
			f.setVendorID(vendorId);
		}
		f.setSite((Long) licenseInfo.get("site"));
		f.setDepartmentName((Long) licenseInfo.get("departmentId"));

		String licenseType = (String) licenseInfo.get("LicenseType");

		// installationType stays null when no INSTALLATIONTYPEID is given, so "NA" never matches
		// here and the stored installation count is used. Single and Unlimited always show a count
		// of 1.
		if ("Single".equals(installationType) || "Unlimited".equals(installationType)) {
			f.setInstallationCount(new Long(1));
		} else {
			if (licenseInfo.get("noOfInstallation") != null) {
				f.setInstallationCount((Long) licenseInfo.get("noOfInstallation"));
				// The same installation count also fills the CAL license count.
				f.setCalLicenseCount(new Long(licenseInfo.get("noOfInstallation").toString()));
			}
		}

		if (licenseInfo.get("licenseOptionId") != null) {
			f.setLicenseOption((Long) licenseInfo.get("licenseOptionId"));
		}
		if (licenseInfo.get("softwareManufacturerId") != null) {
			f.setSoftwareManufacturer((Long) licenseInfo.get("softwareManufacturerId"));
		}
		if (licenseInfo.get("noOfUsersAllowed") != null) {
			Long usersAllowed = (Long) licenseInfo.get("noOfUsersAllowed");
			// A stored -1 for users allowed is shown as 1.
			usersAllowed = (usersAllowed.longValue() == -1) ? 1L : usersAllowed;
			f.setNoOfUsersAllowed(usersAllowed);
		}

		if (licenseInfo.get("nodeLicenseAllocateTo") != null) {
			f.setAllocateToWorkstation((Long) licenseInfo.get("nodeLicenseAllocateTo"));
		}
		if (licenseInfo.get("namedLicenseUsedById") != null) {
			f.setNamedLicenseUsedBy((Long) licenseInfo.get("namedLicenseUsedById"));
		}
		if (licenseInfo.get("nodeLicenseOSName") != null) {
			f.setOSName((String) licenseInfo.get("nodeLicenseOSName"));
		}
		if (licenseInfo.get("nodeLicenseHostID") != null) {
			f.setHostID((String) licenseInfo.get("nodeLicenseHostID"));
		}
		// The processor count is parsed from its string form, and "-" means unset.
		if ((licenseInfo.get("noofprocessor") != null) && !licenseInfo.get("noofprocessor").toString().equals("-")) {
			f.setProcessorCount(new Integer(licenseInfo.get("noofprocessor").toString()));
		}
		if (licenseInfo.get("notifybefore") != null) {
			f.setNotifyBefore((Long) licenseInfo.get("notifybefore"));
			// Notify users are only read when notifybefore is set. An empty or null user list
			// leaves the form's list untouched.
			Long escalationId = (Long) licenseInfo.get("notifyto");
			if (escalationId != null) {
				Vector users = ServiceDeskUtil.getInstance().getNotifyUsers(escalationId);
				if (users != null && users.size() > 0) {
					int len = users.size();
					String[] userList = new String[len];
					for (int i = 0; i < len; i++) {
						userList[i] = users.get(i).toString();
					}
					f.setUserList(userList);
				}
			}
		}
		if (licenseInfo.get("softwareInfoId") != null) {
			Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
					licenseInfo.get("softwareInfoId"), 0);
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);

			// Only the first matching SoftwareInfo row supplies the associated server.
			if (dObj.containsTable("SoftwareInfo")) {
				Row sinfo = dObj.getFirstRow("SoftwareInfo");
				f.setAssociatedServer((Long) sinfo.get("WORKSTATIONID"));
			}
		}

		// Additional fields are applied last, after every standard field.
		CommonAssetUtil.getInstance().setAdditionalFields(f, licenseInfo);

	}

	/**
	 * A null option sorts the result by workstation name.
	 */
	public HashMap getAllocatedUserAndAsset(Long licenseId) throws Exception {
		return getAllocatedUserAndAsset(licenseId, null);
	}

	/**
	 * Returns the users and workstations a license is allocated to, keyed by their id and valued
	 * by display name.
	 */
	public HashMap getAllocatedUserAndAsset(Long licenseId, Long licenseOption) throws Exception {
		String[] tmp = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		String[] sysId = { "WORKSTATIONID" };
		Join wsList = new Join("CALUsageInfo", "SystemInfo", sysId, sysId, 1);
		sql.addJoin(wsList);
		String[] userId1 = { "USER_ID" };
		String[] userId2 = { "USERID" };
		Join userList = new Join("CALUsageInfo", "AaaUser", userId2, userId1, 1);
		sql.addJoin(userList);
		Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
		sql.setCriteria(cri);
		String licOptName = null;
		 
		try {
			String licOptId = null;
			SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
			licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
			licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
			Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
			licSql.setCriteria(licCri);
			DataObject licDob = DataAccessUtil.getInstance().get(licSql);
			if(licDob.containsTable("SoftwareLicenses")) {
				Row licRow = licDob.getFirstRow("SoftwareLicenses");
				licOptId = licRow.get("LICENSEOPTIONID").toString();
				if(licOptId != null) {
					licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
				}
				
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Error while fetching license option name: "+e);
		}
		 
		// Option 2 is listed by user first name, and every other option or null by workstation
		// name.
		if (licenseOption != null && licenseOption == 2L) {
			sql.addSortColumn(new SortColumn(new Column("AaaUser", "FIRST_NAME"), true));	
		}
		else {
			sql.addSortColumn(new SortColumn(new Column("SystemInfo", "WORKSTATIONNAME"), true));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Returns an empty map when the license has no CALUsageInfo rows.
		HashMap data = new LinkedHashMap();

		if (dObj.containsTable("CALUsageInfo")) {
			Row row = null;
			Row urow = null;
			Row wsrow = null;
			Long wsId = null;
			Long swId = null;
			Long userId = null;
			Criteria crit = null;
			String allocatedId = null;
			String allocatedName = null;
			Iterator it = dObj.getRows("CALUsageInfo");

			while (it.hasNext()) {
				row = (Row) it.next();
				wsId = (Long) row.get("WORKSTATIONID");
				swId = (Long) row.get("CLIENTSOFTWAREID");
				userId = (Long) row.get("USERID");
				if (wsId != null) {
					crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
					wsrow = dObj.getRow("SystemInfo", crit);
					if (wsrow != null) {
						// Rows are filtered by the current user's workstation access only for
						// these three option names. When the option name could not be read, no row
						// is filtered.
						if (licOptName != null
								&& ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))) {
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								// skip workstations the current user may not see
								if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),
										Long.parseLong(wsrow.get("WORKSTATIONID").toString()))) {
									continue;
								}
								allocatedId = wsrow.get("WORKSTATIONID").toString();
								allocatedName = (String) wsrow.get("WORKSTATIONNAME");
							} else {
								allocatedId = wsrow.get("WORKSTATIONID").toString();
								allocatedName = (String) wsrow.get("WORKSTATIONNAME");
							}
						} else {
							allocatedId = wsrow.get("WORKSTATIONID").toString();
							allocatedName = (String) wsrow.get("WORKSTATIONNAME");
						}
					}
				}
				if (userId != null) {
					crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
					urow = dObj.getRow("AaaUser", crit);
					// A matching user overrides the workstation chosen above, so a row with both
					// yields the user.
					if (urow != null) {
						allocatedId = urow.get("USER_ID").toString();
						allocatedName = (String) urow.get("FIRST_NAME");
					}
				}

				if (swId != null) {
					// The client software id is appended as "id,swId" so the same user or
					// workstation can appear once for each client software.
					allocatedId = allocatedId + "," + swId;
				}
				// Keys keep the sorted query order because the map is a LinkedHashMap. A key that
				// repeats replaces the earlier name.
				data.put(allocatedId, allocatedName);
			}
		}
        return data;
	}

	/**
	 * Update the SoftwareInfo table with the Software License details
	 * @param workstation identify the workstation to whom the license to be allocated
	 * @param softwareId the software id
	 * @param licenseId the license id
	 * @throws Exception if unable to update
	 */
	public void allocateSoftwareLicense(Long workstation, Long softwareId, Long licenseId) throws Exception {
		UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
		cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstation, 0);
		uquery.setCriteria(cri);
		uquery.setUpdateColumn("LICENSEID", licenseId);
		ResourcesUtil.getInstance().update(uquery);
	}

	/**
	 * NodeLockedLicense de-allocation
	 * @param licenseId the license id
	 * @throws Exception if unable to delete
	 */
	public void deAllocateNodeLockedLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), licenseId, 0));
	}

	/**
	 * Removes every user allocation of the license.
	 */
	public void deAllocateUserLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("UserLicenses", "LICENSEID"), licenseId, 0));
	}

	/**
	 * Returns one aggregated row set of purchased licenses for the software and site, leaving out
	 * downgraded and Disposed licenses.
	 */
	public DataObject getPurchasedLicensesDetails(Long softwareId, Long siteId) throws Exception {
		SelectQuery sq = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(softwareId, siteId, null, Boolean.valueOf(false));
		List<Column> columnList = sq.getSelectColumns();
		// The base query's columns are dropped and replaced with maximum() aggregates, so each
		// output column comes from an aggregate.
		for (Column col : columnList) {
			sq.removeSelectColumn(col);
		}
		Column col1 = Column.getColumn("Resources", "RESOURCEID", "RESID").maximum();
		// The name, alias and table alias are set again on the aggregate so the results can be
		// read under the aliases given here.
		col1.setColumnName("RESOURCEID");
		col1.setColumnAlias("RESID");
		col1.setTableAlias("Resources");
		sq.addSelectColumn(col1);

		Column col1a = Column.getColumn("Resources", "RESOURCENAME").maximum();
		col1a.setColumnName("RESOURCENAME");
		col1a.setColumnAlias("RESOURCENAME");
		col1a.setTableAlias("Resources");
		sq.addSelectColumn(col1a);

		Column col2 = Column.getColumn("Resources", "ACQUISITIONDATE", "AcqDate").maximum();
		col2.setColumnName("ACQUISITIONDATE");
		col2.setColumnAlias("AcqDate");
		col2.setTableAlias("Resources");
		sq.addSelectColumn(col2);
		Column col3 = Column.getColumn("Resources", "EXPIRYDATE", "ExpDate").maximum();
		col3.setColumnName("EXPIRYDATE");
		col3.setColumnAlias("ExpDate");
		col3.setTableAlias("Resources");
		sq.addSelectColumn(col3);

		Column col4 = Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID", "LicenseTypeID").maximum();
		col4.setColumnName("LICENSETYPEID");
		col4.setColumnAlias("LicenseTypeID");
		col4.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4);

		Column col4a = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
		col4a.setColumnName("DISPLAYNAME");
		col4a.setColumnAlias("License Type");
		col4a.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4a);

		Column col5 = Column.getColumn("SoftwareLicenses", "RESOURCEID", "ASSETID").maximum();
		col5.setColumnName("RESOURCEID");
		col5.setColumnAlias("ASSETID");
		col5.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col5);
		Column col6 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
		col6.setColumnName("LICENSEKEY");
		col6.setColumnAlias("LicenseKey");
		col6.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6);

		Column col6a = Column.getColumn("SoftwareLicenses", "LICENSETYPEID").maximum();
		col6a.setColumnName("LICENSETYPEID");
		col6a.setColumnAlias("LICENSETYPEID");
		col6a.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6a);

		Column col6d = Column.getColumn("SoftwareLicenses", "ALLOCATED").maximum();
		col6d.setColumnName("ALLOCATED");
		col6d.setColumnAlias("ALLOCATED");
		col6d.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6d);

		Column col6b = Column.getColumn("ResourceLocation", "RESOURCEID").maximum();
		col6b.setColumnName("RESOURCEID");
		col6b.setColumnAlias("RESOURCEID");
		col6b.setTableAlias("ResourceLocation");
		sq.addSelectColumn(col6b);

		Column col6c = Column.getColumn("ResourceLocation", "SITEID").maximum();
		col6c.setColumnName("SITEID");
		col6c.setColumnAlias("SITEID");
		col6c.setTableAlias("ResourceLocation");
		sq.addSelectColumn(col6c);

		Column col7 = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
		col7.setColumnName("INSTALLATIONSCOUNT");
		// This alias differs from the one passed when the column is built, and results carry the
		// alias set here.
		col7.setColumnAlias("License Purchased");
		col7.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col7);

		Column col8 = Column.getColumn("SDOrganization", "ORG_ID").maximum();
		col8.setColumnName("ORG_ID");
		col8.setColumnAlias("ORG_ID");
		col8.setTableAlias("SDOrganization");
		sq.addSelectColumn(col8);

		Column col9 = Column.getColumn("SDOrganization", "NAME", "Site").maximum();
		col9.setColumnName("NAME");
		col9.setColumnAlias("Site");
		col9.setTableAlias("SDOrganization");
		sq.addSelectColumn(col9);

		// Ignore downgraded licenses
		CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sq);
		// Ignore Disposed licenses
		Criteria existCriteria = sq.getCriteria();
		// The Disposed filter is ANDed onto any existing criteria, or becomes the only criteria
		// when there is none.
		if (existCriteria != null) {
			existCriteria = existCriteria
					.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		} else {
			existCriteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		}
		sq.setCriteria(existCriteria);
		DataObject reqData = DataAccessUtil.getInstance().get(sq);
		return reqData;
	}

    /**
     * Query helpers for software licensing. They list users and workstations not yet covered by a
     * license, list installed workstations, and resolve software ids.
     */

    /**
     * Returns the user IDs that are covered by a client access license (CAL).
     */
    private ArrayList getLicensedClientSWUsers(Long softwareId, Long licenseId) throws Exception{
        ArrayList wslist = new ArrayList();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
        Criteria criteria = null;
        if(softwareId != null && softwareId > 0) {
            criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId, 0);
        }
        // licenseId is unboxed here, so it must not be null. Pass -1 or 0 to leave out the license
        // term. When both terms are present, a usage row matches on either the client software or
        // the license.
        if(licenseId > 0){
            if(criteria != null) {
                criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0));
            } else {
                criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
            }
        }
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));

        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        // An empty result leaves the list empty, never null. A user with several usage rows
        // appears more than once, which does not change the exclusion.
        if (dObject.containsTable("CALUsageInfo")) {
            Row row = null;
            for (Iterator it = dObject.getRows("CALUsageInfo"); it.hasNext();) {
                row = (Row) it.next();
                wslist.add(row.get("USERID"));
            }
        }

        return wslist;
    }

    /**
     * Returns the workstation IDs that are already covered by a client access license.
     */
    private ArrayList getLicensedClientSWInstallations(Long softwareId, Long licenseId) throws Exception{
        ArrayList wslist = new ArrayList();

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
        Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId, 0);	            
        // Same rule: licenseId must not be null. softwareId is used as given, even when it is
        // null.
        if(licenseId > 0){
            criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0));
        }
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));

        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        // An empty result gives an empty list, never null. Duplicate workstation ids are possible
        // and harmless for the exclusion.
        if (dObject.containsTable("CALUsageInfo")) {
            Row row = null;
            for (Iterator it = dObject.getRows("CALUsageInfo"); it.hasNext();) {
                row = (Row) it.next();
                wslist.add(row.get("WORKSTATIONID"));
            }
        }
        return wslist;
    }

    /**
     * Returns users that are not covered by an available license.
     */
    public DataObject getUnLicensedUsers(Long swId, Long siteId) throws Exception {
        return getUnLicensedUsers(swId, null, siteId, null, null,null);
    }

    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long siteId, Long licenseId, String searchText,ArrayList listofusers) throws Exception {
        // A null siteId becomes {null}, which the site checks treat as all sites.
        return getUnLicensedUsers(swId, deptId, new Long[]{siteId}, licenseId, searchText, listofusers);
    }

    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteId, Long licenseId, String searchText,ArrayList listofusers) throws Exception{
        SelectQueryImpl sqImpl = null;
        if(swId != null && swId > 0){
            sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String[] softwareId = new String[]{"SOFTWAREID"};
            Join join = new Join("SoftwareList","SoftwareInfo",softwareId,softwareId,2);
            sqImpl.addJoin(join);
            String[] resourceId = new String[]{"RESOURCEID"};
            String[] workstationId = new String[]{"WORKSTATIONID"};
            Join join_resource = new Join("SoftwareInfo","Resources",workstationId,resourceId,2);
            sqImpl.addJoin(join_resource);
            Join join_resown = new Join("Resources","ResourceOwner",resourceId,resourceId,2);
            sqImpl.addJoin(join_resown);
            String[] userId = new String[]{"USERID"};
            String[] user_Id = new String[]{"USER_ID"};
            Join resown = new Join("ResourceOwner","AaaUser",userId,user_Id,2);
            sqImpl.addJoin(resown);
            // Only installations with no license assigned count as unlicensed.
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);	            
            // Users already holding a CAL for this software or license are left out. A null or
            // empty list adds no term.
            if(listofusers != null && listofusers.size() > 0) {
                criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(), 9);
            }
            if(swId != null && swId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0));
            }
            //By Default It will be All
            if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
                sqImpl.addJoin(resl);
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
            }
            if(deptId != null && deptId > 0) {
                criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
            }
            sqImpl.setCriteria(criteria);
            List list= new ArrayList(1);
            list.add(Column.getColumn("AaaUser", "USER_ID"));
            GroupByClause gbc=new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            // Grouping by USER_ID gives one row per user even when that user owns several
            // unlicensed installations. The other selected columns must therefore be aggregates,
            // and max() picks the highest SOFTWAREINFOID and SOFTWAREID among that user's rows.
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID") );
            Column aau = new Column("AaaUser", "FIRST_NAME");
            aau=aau.maximum();
            // The aggregate is renamed and re-aliased to its plain column name so callers can read
            // FIRST_NAME from AaaUser as if it were not aggregated. The SoftwareInfo columns below
            // get the same treatment.
            aau.setColumnName("FIRST_NAME");
            aau.setColumnAlias("FIRST_NAME");
            aau.setTableAlias("AaaUser");
            sqImpl.addSelectColumn(aau);
            Column c = new Column("SoftwareInfo", "SOFTWAREINFOID");
            c = c.maximum();
            c.setColumnName("SOFTWAREINFOID");
            c.setColumnAlias("SOFTWAREINFOID");
            c.setTableAlias("SoftwareInfo");
            sqImpl.addSelectColumn(c);
            c = new Column("SoftwareInfo", "SOFTWAREID");
            c = c.maximum();
            c.setColumnName("SOFTWAREID");
            c.setColumnAlias("SOFTWAREID");
            c.setTableAlias("SoftwareInfo");
            sqImpl.addSelectColumn(c);
            // Sorts on the aggregated column, because plain FIRST_NAME is not in the group by.
            sqImpl.addSortColumn(new SortColumn(aau, true));
        }else{
            sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
            String[] userId = new String[]{"USERID"};
            String[] user_Id = new String[]{"USER_ID"};
            Join resown = new Join("AaaUser","SDUser",user_Id,userId,1);
            sqImpl.addJoin(resown);
            Join ud = new Join("SDUser","UserDepartment",userId,userId,1);
            sqImpl.addJoin(ud);
            
            // With no software given, every active user is a candidate.
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            if(listofusers != null && listofusers.size() > 0) {
                criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(), 9);
            }
            // Without software, the site comes from the user's department rather than from a
            // workstation location.
            if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                String[] deptIds = new String[]{"DEPTID"};
                Join dd = new Join("UserDepartment","DepartmentDefinition",deptIds,deptIds,1);
                sqImpl.addJoin(dd);
                criteria = criteria.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 8);
            }
            if((deptId != null) && (deptId > 0)){
                criteria = criteria.and(Column.getColumn("UserDepartment", "DEPTID"), deptId, 0);
            }
            // The search text filters only this branch, and the software branch ignores it.
            // Wildcards on both sides match the text anywhere in the first name.
            if((searchText != null) && (!searchText.trim().equals(""))){
                criteria = criteria.and(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+searchText+"*", 2, false);
            }
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sqImpl.setCriteria(criteria);
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        }
        
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception {
        // Wraps the single site into an array; a null site becomes {null} and means all sites.
        return getUnLicensedUsers(swId, deptId, new Long[]{siteId}, licenseId, searchText);
    }

    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteId, Long licenseId, String searchText) throws Exception {
        // licenseId must not be null, because getLicensedClientSWUsers unboxes it.
        ArrayList listofusers = getLicensedClientSWUsers(swId, licenseId);
        return getUnLicensedUsers(swId, deptId, siteId, licenseId, searchText, listofusers);
    }

    public Long getSoftwareId(String softwareName) throws Exception{	    
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
        sqImpl.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        if(dobj.containsTable("SoftwareList")){
            // With several matching names, only the first row's id is returned. Returns null when
            // no name matches.
            return (Long)dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
        }
        return null;
    }

    public Long getSoftwareId(Long compId) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), compId, 0);
        sqImpl.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        if(dobj.containsTable("ComponentDefinitionSoftware")){
            // Takes the first mapping for the component. Returns null when the component has no
            // software mapped.
            return (Long)dobj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
        }
        return null;
    }

    public DataObject getUnLicensedInstallations(String softwareName,Long siteId)throws Exception{
        Long softwareId = getSoftwareId(softwareName);
        // -1 keeps the license term out of the CAL lookup, so only usage rows for this client
        // software count. An unknown name gives a null id, which sends the query down the
        // all-workstations branch.
        return getUnLicensedInstallations(softwareId, (Long)null, siteId, new Long(-1), null);
    }

    /**
     * Wraps the single site into an array; a null site means all sites.
     */
    public DataObject getInstalledWorkstations(Long softwareId, Long siteId) throws Exception {
        return getInstalledWorkstations(softwareId, new Long[]{siteId});
    }

    /**
     * Lists workstations holding a standalone installation of the software, sorted by name. siteId
     * follows the first-element rule.
     */
    public DataObject getInstalledWorkstations(Long softwareId, Long[] siteId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] softId = new String[]{"SOFTWAREID"};
        Join join = new Join("SoftwareList","SoftwareInfo",softId,softId,2);
        sqImpl.addJoin(join);

        String[] resourceId = new String[]{"RESOURCEID"};
        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join join_resource = new Join("SoftwareInfo","Resources",workstationId,resourceId,2);
        sqImpl.addJoin(join_resource);

        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        // Suite installations are left out. A workstation with several standalone rows for the
        // same software can appear more than once.
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0);
        if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
            Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
            sqImpl.addJoin(resl);
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
        }

        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception {
        // Wraps the single site into an array; a null site becomes {null} and means all sites.
        return getUnLicensedInstallations(softwareId, deptId, new Long[]{siteId}, licenseId, searchText);
    }

    public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long[] siteId, Long licenseId, String searchText) throws Exception{	    
        // Computed before the branch because both branches exclude these workstations. licenseId
        // must not be null here.
        ArrayList listofws = getLicensedClientSWInstallations(softwareId, licenseId);
        SelectQuery sqImpl = null;
        if(softwareId != null && softwareId > 0){
                sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
                String[] softId = new String[]{"SOFTWAREID"};
                Join join = new Join("SoftwareList","SoftwareInfo",softId,softId,2);
                sqImpl.addJoin(join);

                String[] resourceId = new String[]{"RESOURCEID"};
                String[] workstationId = new String[]{"WORKSTATIONID"};
                Join join_resource = new Join("SoftwareInfo","Resources",workstationId,resourceId,2);
                sqImpl.addJoin(join_resource);

                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0));

                //By Default It will be All
                if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                    Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
                    sqImpl.addJoin(resl);
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
                }

                // The exclusion term is added only when licensed workstations exist. The list is
                // never null.
                if(listofws.size() > 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), listofws.toArray(), 9));
                }
                if(deptId != null && deptId > 0) {
                    Join resOwn = new Join("Resources","ResourceOwner",resourceId,resourceId,1);
                    sqImpl.addJoin(resOwn);
                    criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
                }
                // Removed assets are never listed.
                criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
                sqImpl.setCriteria(criteria);

                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
                sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        	}else{
        		sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));

                String[] resourceId = new String[]{"RESOURCEID"};
                String[] workstationId = new String[]{"WORKSTATIONID"};
                Join join_resource = new Join("SystemInfo","Resources",workstationId,resourceId,1);
                sqImpl.addJoin(join_resource);
                // Criteria start out null here because every term is optional. Each term either
                // starts the criteria or is and-ed onto them.
                Criteria criteria = null;

                if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                    Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
                    sqImpl.addJoin(resl);
                    criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
                }

                if(listofws.size() > 0) {
                    if(criteria != null) {
                        criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(), 9);
                    } else {
                        criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(), 9);
                    }
                }
                if(deptId != null && deptId > 0) {
                    Join resOwn = new Join("Resources","ResourceOwner",resourceId,resourceId,1);
                    sqImpl.addJoin(resOwn);
                    if(criteria != null) {
                        criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
                    } else {
                        criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
                    }
                }

                if((searchText != null) && (!searchText.trim().equals(""))){
                    if(criteria != null) {
                        criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*"+searchText+"*", 2, false);
                    } else {
                        criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*"+searchText+"*", 2, false);
                    }
                }
                // The removed-asset criterion is always applied, so criteria is never null when it
                // is set on the query.
                if(criteria != null) {
                    criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
                } else {
                    criteria = AssetUtil.getInstance().getRemovedAssetCriteria();
                }
                sqImpl.setCriteria(criteria);
                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        	}
            // Restricted technicians without an explicit site only see their own sites
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null || siteId.length == 0 || siteId[0] == null || siteId[0] <= 0)) {
                ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "WORKSTATIONID", "SystemInfo");
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            }
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
            return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * True when clientSWID is one of the software entries mapped to component serverSWProduct.
     */
    public boolean isServerSoftware(Long clientSWID, Long serverSWProduct) throws Exception{
        boolean vissame = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] swId = new String[]{"SOFTWAREID"};
            Join join_sw = new Join("ComponentDefinitionSoftware" , "SoftwareList", 
                            swId,swId,1);
            sql.addJoin(join_sw);
        Criteria criteria= new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID") ,serverSWProduct,0);
        criteria=criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"),clientSWID,0);
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        Row row = null;
        // The criteria already limit rows to clientSWID under this component, so any returned row
        // makes the result true.
        for (Iterator it = dObject.getRows("SoftwareList"); it.hasNext();) {
                row = (Row) it.next();
                if(row.get("SOFTWAREID").equals(clientSWID)){
                    vissame=true;
                return vissame;
                }
        }
        return vissame;
    }

		public SelectQuery getCALUserDetails(Long softwareId,Long selectedSiteId, Long licenseId) throws Exception{
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		    
	        String[] resourceId = {"RESOURCEID"};
	        String[] licId = {"LICENSEID"};
	        // The licence is joined by CALUsageInfo.LICENSEID against Resources.RESOURCEID. This
	        // is why the licenseId filter below is placed on Resources.
	        Join join_resource = new Join("CALUsageInfo","Resources",licId,resourceId,1);
	        sql.addJoin(join_resource);
	        
	        String[] wsId = {"WORKSTATIONID"};
	        Join ws = new Join("CALUsageInfo","SystemInfo",wsId,wsId,1);
	        sql.addJoin(ws);
	        
	        String[] userId1 = {"USERID"};
	        String[] userId2 = {"USER_ID"};
	        Join user = new Join("CALUsageInfo","AaaUser",userId1,userId2,1);
	        sql.addJoin(user);   
	        
	        String[] cswId = {"CLIENTSOFTWAREID"};
	        String[] swId = {"SOFTWAREID"};
	        Join swList = new Join("CALUsageInfo","SoftwareList",cswId,swId,1);
	        sql.addJoin(swList);
	        	        
	        Criteria cri =  new Criteria(Column.getColumn("CALUsageInfo", "SOFTWAREID"),softwareId,0);
	        // Without a licenseId, usage of every licence of the software is listed.
	        if (licenseId != null) {
                cri = cri.and(Column.getColumn("Resources", "RESOURCEID"),licenseId,0);
            }
	        sql.setCriteria(cri);

	        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME","Workstation"));
	        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","User"));
	        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
	        
	        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
	        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
	        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
	        sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
	        
	        // A positive id filters to that site. Under restricted access with no usable id, the
	        // user's own sites apply. Without restricted access and no positive or -2 id, no site
	        // filter is added.
	        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                if (selectedSiteId != null && selectedSiteId > 0) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
                }
                else if (selectedSiteId != null && selectedSiteId == -2) {
                    //for no site
                    Criteria criteria = sql.getCriteria();
                    // Relies on addSiteTables above having joined ResourceLocation, so the tables
                    // must be added before this criteria.
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                    sql.setCriteria(criteria);
                }
	            else {//setting the default selectedSiteId as the User's siteId if not set
	                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
	            }
	        }
            else if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
            }
            else if (selectedSiteId != null && selectedSiteId == -2) {
                //for no site
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                Criteria criteria = sql.getCriteria();
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                sql.setCriteria(criteria);
            }
	        
	        return sql;
		}

		public SelectQuery getCALSummaryDetails(Long softwareId,Long selectedSiteId) throws Exception{	        
		    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		    
			String[] compId = {"COMPONENTID"};		    
		    Join join_comp = new Join("ComponentDefinitionSoftware","Resources",compId,compId,1);
		    sql.addJoin(join_comp);		    
		    
		    String[] resId = {"RESOURCEID"};
		    Join join_res = new Join("Resources","SoftwareLicenses",resId,resId,1);
		    sql.addJoin(join_res);
		    
		    String[] licId = {"LICENSEID"};
		    // Links SoftwareLicenses.RESOURCEID to ClientAccessLicense.LICENSEID.
		    Join join_lic = new Join("SoftwareLicenses","ClientAccessLicense",resId,licId,2);
		    sql.addJoin(join_lic);		    
	        
		    String[] licOpId = {"LICENSEOPTIONID"};
	        Join join_resource = new Join("SoftwareLicenses","SoftwareLicenseOptions",licOpId,licOpId,1);
	        sql.addJoin(join_resource);   
	        
	        Join organ =  new Join("SoftwareLicenses","OrganizationLicenses",resId,resId,1);
            sql.addJoin(organ);
		    
		    String[] lTypeId = {"LICENSETYPEID"};
            Join ws = new Join("SoftwareLicenses","SoftwareLicenseTypes",lTypeId,lTypeId,1);
            sql.addJoin(ws); 
            
	        Criteria cri =  new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,0);
	        // Must match the stored LICENSETYPE text exactly.
	        cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"),"Client Access License",0);
	        sql.setCriteria(cri);

	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID"));
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID","CheckBox"));
	        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME","License Name"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME","Option"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY","LicenseKey"));
	        // Purchased, Installed and Available CAL all read NOOFCAL, so the query returns the
	        // same value in all three.
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL","Purchased CAL"));
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL","Installed CAL"));
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL","Available CAL"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"));
	        
	        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                if (selectedSiteId != null && selectedSiteId > 0) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
                }
                else if (selectedSiteId != null && selectedSiteId == -2) {
                    //for no site
                    Criteria criteria = sql.getCriteria();
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                    sql.setCriteria(criteria);
                }
	            else {//setting the default selectedSiteId as the User's siteId if not set
	                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
	            }
	        }
            else if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
            }
            else if (selectedSiteId != null && selectedSiteId == -2) {
                //for no site
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                Criteria criteria = sql.getCriteria();
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                sql.setCriteria(criteria);
            }
	        
	        // The OR wraps the whole earlier criteria, including the site filter. Rows of this
	        // software that match the OrganizationLicenses condition are returned whatever their
	        // licence type or site. Moving this above the site block would change that.
	        Criteria criteria = sql.getCriteria();
            Criteria swcri  =  new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,0);
            swcri = swcri.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"),null,1);
            criteria = criteria.or(swcri);
            sql.setCriteria(criteria);

	        return sql;
		}

		public DataObject getAdditionalFieldPickValues(String tableName) throws Exception{
			DataObject dO = null;
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
			sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
			
			Criteria cri =  new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),tableName,0);
			// Deleted pick values are left out.
			cri =  cri.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"),Boolean.valueOf(false),0));
			sql.setCriteria(cri);
			sql.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
			
			dO = DataAccessUtil.getInstance().get(sql);
			return dO;
		}

	    public boolean isSiteEnabled() throws Exception{
	        Map sites = ServiceDeskUtil.getInstance().getAllSite();
	        // A single site, or none, counts as not enabled.
	        return sites.size() > 1;
	    }

	    public Hashtable getAdditionalFieldDefaultVaues(String tableName) throws Exception{
	        Hashtable defValues = new Hashtable();
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));

	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "DEFAULT_VALUE"));

	        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
	        sql.setCriteria(cri);
	        DataObject dObj = DataAccessUtil.getInstance().get(sql);
	        if(dObj.containsTable("ColumnAliases")){
	        	Row row = null;
	        	Iterator it = dObj.getRows("ColumnAliases");
	        	while(it.hasNext()){
	        		row = (Row)it.next();
	        		// Hashtable rejects null values, so columns without a default are skipped. The
	        		// result is empty when the table has no aliases.
	        		if (row.get("DEFAULT_VALUE") != null) {
                        defValues.put(row.get("COLUMNNAME"),row.get("DEFAULT_VALUE"));
                    }            
	        	}
	        }
	        return defValues;
	    }

	    public Long getLicenseSite(Long licenseId) throws Exception{
	    	Long siteId = CommonAssetUtil.getInstance().getAssetSiteId(licenseId);
	    	// -1 is returned instead of null, so callers always get a Long.
	    	if(siteId == null){
	    		siteId = -1l;
	    	}
	    	return siteId;
	    }

	    /**
	     * Returns the SOFTWAREID of the first matching row, or null when the licence is not found
	     * or has no ComponentDefinitionSoftware row.
	     */
	    public Long getLicenseSoftware(Long licenseId)throws Exception{
	    	SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
	        String[] compId = {"COMPONENTID"};
	        Join cds = new Join("Resources","ComponentDefinitionSoftware",compId,compId,1);
	        sql.addJoin(cds);
	        
	        Criteria cri =  new Criteria(Column.getColumn("Resources", "RESOURCEID"),licenseId,0);
	        sql.setCriteria(cri);

	        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
	        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
	        
	        DataObject dObj = DataAccessUtil.getInstance().get(sql);
	        if(dObj.containsTable("ComponentDefinitionSoftware")){
	        	return (Long)dObj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
	        }
	        return null;
	    }

	    public void deleteCAL(String[] selectedCALIds) throws Exception{
	        Criteria cri  = null;
	        // Each id is deleted with its own call, in array order. An empty array deletes
	        // nothing.
	        for(String calLicenseId: selectedCALIds){
	            cri = new Criteria(Column.getColumn("Resources","RESOURCEID"),calLicenseId,0);
	            ResourcesUtil.getInstance().delete(cri);
	        }
	    }

	    public Boolean isCALAllocated(Long resourceId) throws Exception{
	    	Criteria cri  = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceId,0);
	    	DataObject dObj =  DataAccessUtil.getInstance().get("CALUsageInfo", cri);
	    	// TRUE as soon as any usage row refers to the licence.
	    	if(dObj.containsTable("CALUsageInfo")){
	    		return Boolean.TRUE;
	    	}
	    	return Boolean.FALSE;
	    }

	    public Boolean createNewAdditionalField(HttpServletRequest request) throws Exception{
	        Boolean isAdded = Boolean.TRUE;
	        String fieldType = request.getParameter("fieldType");
	        String tableName = request.getParameter("tableName");
	        String columnAlias = request.getParameter("fieldName");
	        String columnName = "UDF_CHAR";
	        String desc = request.getParameter("description");
	        String adminLabel = fieldType;
	        // Single Line, Multi Line and Pick List all share the UDF_CHAR columns under the "Text
	        // Field" label. Any other unrecognised type keeps UDF_CHAR and its own name as the
	        // label.
	        if("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType)){
	        	adminLabel = "Text Field";
	        }
	        else if("Numeric Field".equals(fieldType)){
	        	columnName = "UDF_LONG";
	        }
	        else if("Date/Time Field".equals(fieldType)){
	        	columnName = "UDF_DATE";
	        }
	        Integer columnIndex = null;
	        try{
	            // A failed lookup is treated like a full column set, and the method returns FALSE.
	            columnIndex = getAvailableAdditionalColumnIndex(tableName,adminLabel);
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
            }
	        if(columnIndex == null){
	        	isAdded = Boolean.FALSE;
	        }
	        else{
	        	try{
	        		//Row to ColumnAliases table
	        		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
	        		Row row = new Row("ColumnAliases");
	        		row.set("TABLENAME", tableName);
	        		// Column name and label carry the same index, e.g. "UDF_LONG3" and "Numeric
	        		// Field 3". getFreeColumn and the prefix query depend on this format.
	        		row.set("COLUMNNAME", columnName+columnIndex);
	        		row.set("ALIASNAME", columnAlias);
	        		row.set("ADMINLABEL", adminLabel+" "+columnIndex);
	        		row.set("COLUMNDESC", desc);
	        		row.set("FIELD_TYPE", fieldType);
	        		row.set("DEFAULT_VALUE", request.getParameter("defaultValue"));
	        		dObj.addRow(row);
	        		
	        		// The alias row is stored before the pick values. If the pick list insert
	        		// fails, the alias row stays and FALSE is still returned.
	        		ResourcesUtil.getInstance().add(dObj);
	        		
	        		// Access-control columns are refreshed for every table except
	        		// PurchaseRequest_Fields.
	        		if(!"PurchaseRequest_Fields".equals(tableName)) {
	        			ServiceDeskUtil.getInstance().updateACTableColumns(tableName);
	        		}
	        		
	        		//Rows to UDF_PickListValues table
	        		String[] pickValues = request.getParameterValues("picklist");
	        		
	        		if(pickValues != null && pickValues.length > 0){
	        			dObj = ResourcesUtil.getInstance().constructDataObject();
	        			// VALUE_INDEX follows the order of the request parameters, starting at 1,
	        			// which is the order getAdditionalFieldPickValues sorts by.
	        			int index = 1;
	        			Row opt= null;
	        			for(String optionValue: pickValues){
	        				opt = new Row("UDF_PickListValues");
	        				opt.set("TABLENAME",tableName);
	        				opt.set("COLUMNNAME",columnName+columnIndex);
	        				opt.set("VALUE",optionValue);
	        				opt.set("VALUE_INDEX",Integer.valueOf(index));
	        				dObj.addRow(opt);
	        				index++;
	        			}
	        			ResourcesUtil.getInstance().add(dObj);
	        		}
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        		isAdded = Boolean.FALSE;
	        	}
	        }
	        return isAdded;
	    }

	    private Integer getAvailableAdditionalColumnIndex(String tableName, String adminLabel) throws Exception{
	        Integer columnIndex = null;
	        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));

	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

	        // The trailing "*" picks up labels that begin with adminLabel, such as "Text Field 3"
	        // written by createNewAdditionalField.
	        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ADMINLABEL"),adminLabel+"*",2);
	        cri = cri.and(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
	        sql.setCriteria(cri);
	        DataObject dObj = DataAccessUtil.getInstance().get(sql);
	        if(dObj.containsTable("ColumnAliases")){
	        	if("Text Field".equals(adminLabel)){
	        		// Text fields share 12 columns, while numeric and date fields have 4 each.
	        		// Once the type is full, columnIndex stays null.
	        		if(dObj.size("ColumnAliases") < 12){
	        			columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"),12);
	        		}
	        		
	        	}
	        	else if("Numeric Field".equals(adminLabel)){
	        		if(dObj.size("ColumnAliases") < 4){
	        			columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"),4);
	        		}
	        	}
	        	else if ("Date/Time Field".equals(adminLabel)) {
	        		if(dObj.size("ColumnAliases") < 4){
	        			columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"),4);
	        		}
                }
	        }
	        else {
	            // When no row matches, 1 is returned for any label, including one not handled by
	            // the branches above.
	            columnIndex = new Integer(1);
            }
	        return columnIndex;
	    }

	    private Integer getFreeColumn(Iterator rows,int maxColumnSize) throws Exception{
	    	Integer columnIndex = null;
			Row row = null;
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			String columnName = null;
			while(rows.hasNext()){
				row = (Row)rows.next();
				columnName = row.get("COLUMNNAME").toString();
				// All three column prefixes (UDF_CHAR, UDF_LONG, UDF_DATE) are eight characters
				// long, so "UDF_CHAR7" gives 7. A COLUMNNAME that is shorter or has a non-numeric
				// suffix throws here.
				indexes.add(new Integer(columnName.substring(8,columnName.length())));
			}
			// Picks the lowest unused index from 1 to maxColumnSize. With indexes {1, 2, 4} and a
			// maximum of 4 it returns 3, and it returns null when every index is taken.
			for(int i=1;i<=maxColumnSize;i++){
				if(!indexes.contains(new Integer(i))){
					columnIndex = new Integer(i);
					break;
				}
			}
	        return columnIndex;
	    }

	    private Long addSoftwareProduct(String softwareName, String manufacturerName) throws Exception{
	        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
	        Row componentRow = new Row("SoftwareList");
	        componentRow.set("SOFTWARENAME", softwareName);
	        componentRow.set("SWMANUFACTURERID", getSoftwareManufacturerId(manufacturerName));
	        componentRow.set("SOFTWARETYPEID", new SoftwareRepository().getSoftwareTypeId("Managed"));
	        // A missing "Others" category leaves SOFTWARECATEGORYID null.
	        componentRow.set("SOFTWARECATEGORYID", getSWCategoryId("Others"));
	        // Uses the edited name of the Software CI type, not the literal name.
	        componentRow.set("CITYPEID", CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software")));
	        dobj.addRow(componentRow);
	        // SOFTWAREID is read from the DataObject returned by add, not from the one built
	        // above.
	        dobj = ResourcesUtil.getInstance().add(dobj);
	        if(dobj.containsTable("SoftwareList")){
	        	return (Long)dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
	        }
	        return null;
	    }

	    public String getSWCategoryName(Long swCategoryId) throws Exception{
	    	 Hashtable swCompTypeHash = getAllSoftwareCategory();
	    	 Object categoryName = null;
	    	 for (Iterator it = swCompTypeHash.keySet().iterator(); it.hasNext();) {
	    		    categoryName = it.next();
	    		    // Values are compared through their string form, so any numeric id type in the
	    		    // cache matches. The first matching name is returned, and null is returned
	    		    // when none matches.
	    		    if((Long.valueOf(swCompTypeHash.get(categoryName).toString())).longValue() == swCategoryId.longValue()){
	    		    	return categoryName.toString();
	    		    }
	    	}
	    	 return null;
	    }

	    public Long getSWCategoryId(String swCategory) throws Exception{
	        Hashtable swCategoryHash = getAllSoftwareCategory();
	        Long swCategoryId = null;
	        // getAllSoftwareCategory returns null when there are no categories.
	        if (swCategoryHash != null) {
                swCategoryId = (Long)swCategoryHash.get(swCategory);
            }
	        return swCategoryId;
	    }

	    public Hashtable getAllSoftwareCategory() throws Exception {
	    	List tableNames = new ArrayList();
	    	tableNames.add("SoftwareCategory");
	    	// The cached map is tied to the SoftwareCategory table through tableNames.
	    	Hashtable swCategoryHash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SWCategory_List", tableNames, true);
	    	if(swCategoryHash == null)
	    	{
		        DataObject swCategoryDo = DataAccessUtil.getInstance().get("SoftwareCategory", ( Criteria ) null);
		        // With no category rows, null is returned and nothing is cached, so the table is
		        // read again on the next call.
		        if (swCategoryDo.containsTable("SoftwareCategory")) {
		            swCategoryHash = new Hashtable();
		            Iterator swCategoryRows = swCategoryDo.getRows("SoftwareCategory");
		            while (swCategoryRows.hasNext()) {
		                Row swCategoryRow = (Row)swCategoryRows.next();
		                Long swCateId = (Long)swCategoryRow.get("SOFTWARECATEGORYID");
		                String swCate = (String)swCategoryRow.get("SOFTWARECATEGORY");
		                swCategoryHash.put(swCate, swCateId);
		            }
			        CacheManager.getCacheRepository().addToCache("SWCategory_List", swCategoryHash, tableNames);
		        }
	    	}
	        return swCategoryHash;
	    }

    /**
     * Software-level helpers that keep a software entry's CI type and its per-installation CIs in
     * step.
     */

    /**
     * Moves every CI of one software entry to ciTypeID. A null ciTypeID instead unlinks and
     * deletes those CIs. Any failure is printed and rethrown.
     */
    public void updateSwCIType(Long swID, Long ciTypeID)throws Exception
    {
        try
        {
            SelectQuery sql = new SelectQueryImpl(new Table("SoftwareList"));
            String[] swInfoId={"SOFTWAREID"};
            Join j1 = new Join("SoftwareList","SoftwareInfo",swInfoId,swInfoId,1);
            sql.addJoin(j1);
            String[] wsId = {"WORKSTATIONID"};
            String[] resId ={"RESOURCEID"};
            Join j2 = new Join("SoftwareInfo","Resources",wsId,resId,1);
            sql.addJoin(j2);
            String[] ciId={"CIID"};
            Join j3 = new Join("SoftwareInfo","CI",ciId,ciId,1);
            sql.addJoin(j3);
            sql.addSelectColumn(new Column("SoftwareList","SOFTWAREID"));
            sql.addSelectColumn(new Column("SoftwareList","SOFTWARETYPEID"));
            sql.addSelectColumn(new Column("SoftwareList","CITYPEID"));
            sql.addSelectColumn(new Column("SoftwareList","SOFTWARENAME"));
            sql.addSelectColumn(new Column("CI","CIID"));
            sql.addSelectColumn(new Column("CI","CITYPEID"));
            sql.addSelectColumn(new Column("SoftwareInfo","SOFTWAREINFOID"));
            sql.addSelectColumn(new Column("SoftwareInfo","WORKSTATIONID"));
            sql.addSelectColumn(new Column("SoftwareInfo","CIID"));
            sql.addSelectColumn(new Column("Resources","RESOURCEID"));
            sql.addSelectColumn(new Column("Resources","RESOURCENAME"));
            sql.addSelectColumn(new Column("Resources","CIID"));
            // One software ID, so SoftwareList yields at most one row; SoftwareInfo, Resources and
            // CI hold one row per installation.
            Criteria cr = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swID,0);
            sql.setCriteria(cr);
            
            DataObject swDaob = DataAccessUtil.getInstance().get(sql);
            String swName=null;
            Long swTypeID=null;
            Long childCiTypeId=null;
            Long mangedTypeId=null;
            boolean isUpdateype=true;
            // If the software is not found, childCiTypeId stays null, so the parent-table sync and
            // the history step below are skipped.
            if(swDaob.containsTable("SoftwareList"))
            {
            	Row swListRow=swDaob.getFirstRow("SoftwareList");
            	swTypeID = (Long)swListRow.get("SOFTWARETYPEID");
            	swName=(String)swListRow.get("SOFTWARENAME");
            	// This old type must be read before CITYPEID is overwritten below; the table sync
            	// and the history entry both depend on it.
            	childCiTypeId=(Long) swListRow.get("CITYPEID");
            	mangedTypeId=new SoftwareRepository().getSoftwareTypeId("Managed");
//              Update the CITYPEID
            	swListRow.set("CITYPEID", ciTypeID);
            	swDaob.updateRow(swListRow);
            }
            if(ciTypeID != null){
            ArrayList ciIds=new ArrayList();
            if(swDaob.containsTable("CI")){
            	 Iterator ciRows=swDaob.getRows("CI");
                 while(ciRows.hasNext()){
                 	Row ciRow=(Row) ciRows.next();
                 	ciRow.set("CITYPEID", ciTypeID);
                 	swDaob.updateRow(ciRow);
                 	ciIds.add(ciRow.get("CIID"));
                 }
                // add rows for the new type's parent tables and drop those of the old type only
                  if (ciTypeID != null && childCiTypeId != null && ciIds.size() > 0) {
                   Vector parentCITypeIds=CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
                   Vector childCiTypeIds=CMDBUtil.getInstance().getParentCITypeIds(childCiTypeId, null);
                   int size=parentCITypeIds.size();
                   for(int i=size-1;i>=0;i--) {
                	   Object parent= parentCITypeIds.get(i);
                	   if(!childCiTypeIds.contains(parent))
                	   {
                		   String tableName=CMDBUtil.getInstance().getCITypeTableName(new Long(parent.toString()));
                	   for (Object tmpciId : ciIds) {
                     	 Row ciRow=new Row(tableName);
                     	 ciRow.set("CIID", tmpciId);
                     	 swDaob.addRow(ciRow);
                       }
                	   }
                   }
                   for (Object child : childCiTypeIds)
                   {
                		   if(!parentCITypeIds.contains(child))
                		   {
                			   String tablename = CMDBUtil.getInstance().getCITypeTableName(new Long( child.toString()));
                			   // Every software CI always carries BaseElement and
                			   // SoftwareInstallation rows, so these are never deleted even if the
                			   // old chain lists them.
                			   if(!tablename.equals("SoftwareInstallation") && !tablename.equals("BaseElement"))
                			   ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(tablename, "CIID"), ciIds.toArray(), 8));
                		   }
                   }
                  
                   
                }
            }else{
            	Iterator ciRows=swDaob.getRows("SoftwareInfo");
                while(ciRows.hasNext()){
                	Row row=(Row) ciRows.next();
                    if(ciTypeID!=null)
                    {
                    	Long workstationId=(Long)row.get("WORKSTATIONID");
                    	Criteria resourceCriteria=new Criteria(Column.getColumn("Resources","RESOURCEID"),workstationId,0);
                    	Row resourceRow=swDaob.getRow("Resources",resourceCriteria);
                    	Long wsCIID=(Long)resourceRow.get("CIID");
                    	String resourceName=(String)resourceRow.get("RESOURCENAME");
                    	Long resourceId=(Long)resourceRow.get("RESOURCEID");
                    	Long wsCITypeId=CMDBUtil.getInstance().getCITypeId(wsCIID);
                    	DataObject swCITypeDO = null;
						
						swCITypeDO =  DataAccessUtil.getInstance().constructDataObject();
                        Row ciRow = new Row("CI");
                        // Names read like "swName (resourceName)", e.g. "Editor (PC-01)".
                        ciRow.set("CINAME", swName+" ("+resourceName+")");
                        ciRow.set("CITYPEID", ciTypeID);
                        swCITypeDO.addRow(ciRow);

                        // All rows built for this CI take the CIID read from the new CI row, which
                        // ties them to that CI before the merge.
                        Row swbaseRow = new Row("BaseElement");
                        swbaseRow.set("CIID", ciRow.get("CIID"));
                        swCITypeDO.addRow(swbaseRow);

                        Row swInstallationRow = new Row("SoftwareInstallation");
                        swInstallationRow.set("CIID", ciRow.get("CIID"));
                        swCITypeDO.addRow(swInstallationRow);
                        
                        Vector parentCITypeIds=CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
             			DataObject ciTypeDO=CMDBUtil.getInstance().getAllCITypes();
             			Criteria ciTypeCriteria=new Criteria(Column.getColumn("CIType", "TYPEID"), parentCITypeIds.toArray(), 8);
             			Iterator ciTypeRows=ciTypeDO.getRows("CIType", ciTypeCriteria);
             			while(ciTypeRows.hasNext()){
             				Row ciTypeRow=(Row)ciTypeRows.next();
             				String tablename=(String)ciTypeRow.get("TABLENAME");
             				// Skipped because both rows were already added just above, and adding
             				// them again would duplicate them.
             				if(!tablename.equals("SoftwareInstallation") && !tablename.equals("BaseElement")) {
             					Row row1=new Row(tablename);
             					row1.set("CIID", ciRow.get("CIID"));
             					swCITypeDO.addRow(row1);
             				}
             			}
                        // The returned object replaces swCITypeDO, so the relationship rows added
                        // here are part of the merge.
                        swCITypeDO=CMDBUtil.getInstance().addSWRelationshipDetails(swCITypeDO,resourceId,wsCIID,wsCITypeId);
                        swDaob.merge(swCITypeDO);
                        // Links the installation to its new CI.
                        row.set("CIID",ciRow.get("CIID"));
                        swDaob.updateRow(row);
                    }
                    else
                    {
                    	row.set("CIID",null);
                    	swDaob.updateRow(row);
                    }
                }
            }
            // One write covers the SoftwareList type, the retyped or new CIs and the added
            // parent-table rows. Deletes from dropped tables were issued earlier.
            ResourcesUtil.getInstance().update(swDaob); 
        }
            else {
            	List deletableCIRows= new ArrayList();
            	 if(swDaob.containsTable("SoftwareInfo")){
            		 Iterator ciRows=swDaob.getRows("SoftwareInfo");
                     while(ciRows.hasNext()){
                     	Row ciRow=(Row) ciRows.next();
                     	// Clears the links in memory; they are saved by the update at the end of
                     	// this branch.
                     	ciRow.set("CIID", null);
                     	swDaob.updateRow(ciRow);
                     }
                     if(swDaob.containsTable("CI")){
                    	// adding in list
                    	 int count=0;
                    	 ciRows=swDaob.getRows("CI");
                         while(ciRows.hasNext()){
                         	Row ciRow=(Row) ciRows.next();
                         	deletableCIRows.add(ciRow.get("CIID"));
                         	count=count+1;
                         }
                         
                         int startIndex=0;
                         int totalRecords=deletableCIRows.size();
                         // Works in batches of 100 IDs; startIndex advances with k, so 250 IDs
                         // give batches 0-99, 100-199 and 200-249.
                         for(int k=startIndex; k<totalRecords; k+=100)
                         {
                         	ArrayList tmp=new ArrayList(100);
                         	for(int l=k; l<startIndex+100 && l<totalRecords; l++)
                         	{
                         		tmp.add(deletableCIRows.get(l));
                         	}
                         	// Clears the SoftwareInfo references to a batch before deleting its CI
                         	// rows, so no SoftwareInfo row still points at a deleted CI.
                         	UpdateQuery uquery=new UpdateQueryImpl("SoftwareInfo");
                         	Criteria c=new Criteria(Column.getColumn("SoftwareInfo","CIID"),tmp.toArray(),8);
                         	uquery.setCriteria(c);
                         	uquery.setUpdateColumn("CIID", null);
                         	ResourcesUtil.getInstance().update(uquery);
                         	if(tmp.size()>0) {
                         	ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"),tmp.toArray(),8));
                         	}
                         	startIndex=startIndex+100;
                         }
                     }
            	 }
                ResourcesUtil.getInstance().update(swDaob); 
            }
          // record the CI type change in each CI's history
            if (ciTypeID != null && childCiTypeId!=null && !childCiTypeId.equals(ciTypeID)) {
                if (swDaob.containsTable("CI")) {
                    Iterator ciRow = swDaob.getRows("CI");
                    while (ciRow.hasNext()) {
                        Row row = (Row) ciRow.next();
                        Long cIId = (Long) row.get("CIID");
                        ArrayList array=new ArrayList();
                        array.add(CMDBUtil.getInstance().getCITypeName(ciTypeID));
                        array.add(CMDBUtil.getInstance().getCITypeName(childCiTypeId));
                        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, cIId, "CI", 2, null, array, null);
                    }

                }
            }
           
        }
        catch(Exception e){
        	e.printStackTrace();
            throw e;
        }
        
    }

    /**
     * Sets the software's type to the "Managed" type, writing only when it differs.
     */
    private void updateSoftwareTypetoManaged(Long swID) throws Exception{
    	
    	SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable("SoftwareList"));
    	 sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));
         
    	 sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
         
         String swTypeId[] = new String[] { "SOFTWARETYPEID" }; 
    	 String baseId[] = new String[] { "SOFTWARETYPEID" };
         Join join = new Join("SoftwareList", "SoftwareType", baseId, swTypeId, 2);
         sqImpl.addJoin(join);
         Criteria cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swID,0);
    	 sqImpl.setCriteria(cri);
         DataObject swDobj=DataAccessUtil.getInstance().get(sqImpl);
         if(swDobj.containsTable("SoftwareList"))
         {
        	Row row=swDobj.getFirstRow("SoftwareList");
        	
         	
         	Long softTypeId=(Long)row.get("SOFTWARETYPEID");
         	// The comparison uses longValue so that two distinct Long objects with equal values
         	// count as equal.
         	if(softTypeId.longValue()!=new SoftwareRepository().getSoftwareTypeId("Managed").longValue())
         	{
         		row.set("SOFTWARETYPEID", new SoftwareRepository().getSoftwareTypeId("Managed"));
         		// update the changes
         		swDobj.updateRow(row);
        
         		ResourcesUtil.getInstance().update(swDobj);
         	
         	}
         }
    
    	
    }

    /**
     * Imports one CSV row as a software license. csvData maps a CSV header to its cell, and the
     * request parameter named after each field gives the header mapped to that field. A license
     * whose key is already stored is updated, otherwise a new one is added. For most fields the
     * CSV value wins, then the stored value of the existing license, then a default.
     */
    public void addOrUpdateLicense(HashMap csvData , ArrayList csvColumns,
                                                            HttpServletRequest request,SoftwareLicenseForm f) throws Exception {
        String dateformat = request.getParameter("ACQUISITIONDATE_FORMAT");
        String swMfgName, licenseTypeName;
        String licenseKey=null;
        f.getCalLicenseCount();
        f.getProcessorCount();
        swMfgName = null;
        licenseTypeName = null;
        f.setLicenseCount(new Integer(1));
        licenseKey = (String)csvData.get(request.getParameter("LICENSEKEY"));
        Long licenseId = null;
        // A blank key never matches a stored license, so such a row always adds a new one.
        if(licenseKey != null && !licenseKey.trim().equals("")){
            licenseId = isLicenseAlreadyAdded(licenseKey);
        }
        f.setLicenseKey(licenseKey);
        DataObject licenseDO = null;
        if(licenseId != null){
          licenseDO = new SoftwareLicenseRepository().getLicenseDetails(licenseId);
        }
        if(csvColumns.contains("SWMANUFACTURERID")) {
            swMfgName = (String)csvData.get(request.getParameter("SWMANUFACTURERID"));
        }
        if(csvColumns.contains("LICENSETYPEID")){
            licenseTypeName = (String) csvData.get(request.getParameter("LICENSETYPEID"));
        }
        // Manufacturer or type name may be null when their columns are unmapped. An unresolved
        // type aborts the row before anything is written.
        Long licenseTypeId = getSoftwareLicenseTypeId(swMfgName,licenseTypeName);
        if(licenseTypeId == null){
          SDResourceBundle bnd=new SDResourceBundle(request);
          throw new Exception(bnd.getString("sdp.software.license.typenotfound"));
        }
        f.setLicenseType(licenseTypeId);
        Long licenseOptionId = null;
        // CSV option first. A new license defaults to "Others", and an existing one keeps its
        // stored option or falls back to "Others" when none is stored.
        if(csvColumns.contains("LICENSEOPTIONID") && csvData.get(request.getParameter("LICENSEOPTIONID")) != null){
          licenseOptionId = getLicenseOptionId(licenseTypeId,(String) csvData.get(request.getParameter("LICENSEOPTIONID")));
        }else if(licenseId == null){
          licenseOptionId = getLicenseOptionId(licenseTypeId,"Others");
        }else if(licenseDO != null){
          licenseOptionId = (Long)licenseDO.getFirstRow("SoftwareLicenses").get("LICENSEOPTIONID");
          if(licenseOptionId == null){
              licenseOptionId = getLicenseOptionId(licenseTypeId,"Others");
          }
        }
        f.setLicenseOption(licenseOptionId);
        String swName = (String)csvData.get(request.getParameter("COMPONENTID"));
        Long swId = null;
        SDResourceBundle bnd=new SDResourceBundle(request);
        if (swName == null || swName.equals("")) {
            throw new Exception(bnd.getString("sdp.inventory.newSW.emptySwMsg"));
        } else {
            swId = getSoftwareId(swName);
            if (swId  == null) {
                // Unknown software is created under the CSV manufacturer. A null id means it could
                // not be created, and the row is rejected.
                swId =addSoftwareProduct(swName,swMfgName);
                if(swId == null){
                 throw new Exception(bnd.getString("sdp.software.type.notmanaged"));
                }
            }
            else{
              // Existing software is switched to managed so the license can attach to it.
              updateSoftwareTypetoManaged(swId);
            }
        }
        f.setComponentID(swId);
        Long vendorId = null;
      if(csvColumns.contains("VENDORID") && csvData.get(request.getParameter("VENDORID")) != null) {
            try {
                String tmp = (String)csvData.get(request.getParameter("VENDORID"));
                if(tmp != null && !tmp.trim().equals("")){
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VendorDefinition"));
                sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        String[] vId = {"VENDORID"};
        String[] orgId = {"ORG_ID"};
        Join join = new Join("VendorDefinition", "SDOrganization", vId, orgId, 1);
        sqImpl.addJoin(join);
                Criteria cri = new Criteria(Column.getColumn("SDOrganization", "NAME"), tmp, 2, false);
                sqImpl.setCriteria(cri);
                DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                if(dObj.containsTable("SDOrganization")){
                    vendorId = (Long) dObj.getFirstRow("SDOrganization").get("ORG_ID");
                }
                if(vendorId == null){
                    dObj = ResourcesUtil.getInstance().constructDataObject();
                    Row org = new Row("SDOrganization");
                    org.set("NAME", tmp);
                    org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                    org.set("DESCRIPTION", "-");
                    dObj.addRow(org);
                    Row vrow = new Row("VendorDefinition");
                    // The vendor row reuses the organization row's ORG_ID, so both rows are added
                    // in one data object and stay linked. The id is then read back from the data
                    // object returned by add.
                    vrow.set("VENDORID", org.get("ORG_ID"));
                    vrow.set("CURRENCYID", new CurrencyUtil().getBaseCurrencyID());
                    dObj.addRow(vrow);
                    dObj = ResourcesUtil.getInstance().add(dObj);
                    if(dObj.containsTable("SDOrganization")){
                        vendorId = (Long) dObj.getFirstRow("SDOrganization").get("ORG_ID");
                    }
                }
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        } else if(licenseDO != null){
          // Reached only when the vendor column is unmapped or its cell is null. A blank but
          // non-null cell skips this fallback and leaves the vendor null even on an update.
          vendorId = (Long)licenseDO.getFirstRow("Resources").get("VENDORID");
        }
        f.setVendorID(vendorId);
        Long installationCount = null;
        // An unparseable count is printed and left null.
        if(csvColumns.contains("INSTALLATIONSCOUNT") &&
               csvData.get(request.getParameter("INSTALLATIONSCOUNT")) != null ) {
            String tmp = (String)csvData.get(request.getParameter("INSTALLATIONSCOUNT"));
            if(tmp != null && !tmp.trim().equals("")){
                try {
                    installationCount= new Long(tmp);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } else if (installationCount == null && licenseDO != null)  {
          installationCount = (Long)licenseDO.getFirstRow("SoftwareLicenses").get("INSTALLATIONSCOUNT");
        } else if (installationCount == null){
          // A new license with no count gets 1, unless its type is perpetual or free, in which
          // case it stays null.
          Row swInsRow = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"),licenseTypeId,0)).getFirstRow("SoftwareLicenseTypes");
          Boolean isPerpetual =(Boolean) swInsRow.get("ISPERPETUAL");
          Boolean isFreeLicense = (Boolean) swInsRow.get("ISFREELICENSE");
          if(!isPerpetual && !isFreeLicense){
              installationCount = 1l;
          }
        }
        f.setInstallationCount(installationCount);
        // The CAL count takes the same value as the installation count, so the CAL usage check
        // further down compares usage against this number.
        f.setCalLicenseCount(installationCount);
        Long noOfUsers = null;
        if(csvColumns.contains("NOOFUSERS")) {
            String tmp = (String)csvData.get(request.getParameter("NOOFUSERS"));
            if(tmp != null && !tmp.trim().equals("")){
                try {
                    noOfUsers =  new Long(tmp);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        if (noOfUsers == null && licenseDO != null && licenseDO.containsTable("UserLicenses")) {
            noOfUsers = (Long)licenseDO.getFirstRow("UserLicenses").get("NOOFUSERS");
        }
        f.setNoOfUsersAllowed(noOfUsers);
        Long acqDate = null;
        if(csvColumns.contains("ACQUISITIONDATE")) {
            String tmp = (String)csvData.get(request.getParameter("ACQUISITIONDATE"));
            // "-1" counts as no date. Values are parsed with the pattern from
            // ACQUISITIONDATE_FORMAT into epoch millis, and a failed parse falls back to the
            // stored date.
            if(tmp != null && !tmp.trim().equals("") && dateformat !=null && !tmp.trim().equals("-1")){
                try{
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                acqDate = new Long(sdf.parse(tmp).getTime());
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        }
        if (acqDate == null && licenseDO != null) {
            acqDate = (Long)licenseDO.getFirstRow("Resources").get("ACQUISITIONDATE");
        }
        if(acqDate != null){
            // The form takes dates as millisecond strings.
            f.setPurchaseDate(acqDate.toString());
        }
        Long expDate = null;
        if(csvColumns.contains("EXPIRYDATE") ) {
            String tmp = (String)csvData.get(request.getParameter("EXPIRYDATE"));
            if(tmp != null && !tmp.trim().equals("") && dateformat !=null && !tmp.trim().equals("-1")) {
                try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                expDate = new Long(sdf.parse(tmp).getTime());
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        if (expDate == null && licenseDO != null) {
            expDate = (Long)licenseDO.getFirstRow("Resources").get("EXPIRYDATE");
        }
        if(expDate != null){
            f.setExpiryDate(expDate.toString());
        }
        Double cost = null;
        if(csvColumns.contains("COST")){
            try {
                // A null or non-numeric cell leaves cost null, and the stored cost then applies.
                cost=new Double((String)csvData.get(request.getParameter("COST")));
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
        if (cost == null && licenseDO != null && licenseDO.containsTable("ResourceCost")){
            cost = (Double)licenseDO.getFirstRow("ResourceCost").get("COST");
        }
        f.setPurchaseCost(cost);
        String tmp = (String)csvData.get(request.getParameter("SITEID"));
        Long site = null;
        // The site name is resolved first by the asset lookup, then by the import lookup, then
        // from the stored location.
        site = AssetUtil.getInstance().getSiteId(tmp);
        if (site == null && tmp != null && !tmp.trim().equals("")) {
            site = CMDBUtil.getInstance().getSiteIdForImport(tmp, request);
        }
        if(site == null && licenseDO != null && licenseDO.containsTable("ResourceLocation")){
            site = (Long)licenseDO.getFirstRow("ResourceLocation").get("SITEID");
            }
        // Unlimited license types are never tied to a site.
        if(site != null && site > 0 && !isUnlimitedLicenseType(licenseTypeId) ){
            f.setSite(site);
        }
        else{
            f.setSite(null);
        }
        String description = null;
        if(csvColumns.contains("DESCRIPTION")) {
            description = (String)csvData.get(request.getParameter("DESCRIPTION"));
        }
        if(description == null && licenseDO != null)  {
            description = (String)licenseDO.getFirstRow("SoftwareLicenses").get("DESCRIPTION");
        }
        f.setDescription(description);
        // The UDF setters are declared on the form's superclass, and getDeclaredMethod only finds
        // methods declared on that exact class, so lookup goes through the superclass and not
        // through f.getClass().
        Class c = f.getClass().getSuperclass();
        Vector licenseUdfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("SoftwareLicense_Fields");
        if(licenseUdfVector.size() > 0) {
            // Defaults for the additional fields are applied first, so mapped CSV values below
            // overwrite them.
            CommonAssetUtil.getInstance().setAdditionalFields(f,
                                                              getAdditionalFieldDefaultVaues("SoftwareLicense_Fields"));
            // additional field values from the CSV are passed to the form through its setUDF_* setters
            Class[] param_types = {Class.forName("java.lang.String")};
            Object[] param_values = new Object[1];
            String udfChar = "UDF_CHAR";
            String udfLong = "UDF_LONG";
            String udfDate = "UDF_DATE";
            String udfCost = "UDF_COST";
            String cName, type;
            // Positions in the field vector: 0 holds types, 1 column aliases, 3 column names and 5
            // column types, each indexed by UDF number minus one.
            Vector columnAlias =(Vector) licenseUdfVector.get(1);
            Vector typeVec = (Vector) licenseUdfVector.get(0);
            Vector columnVec = (Vector) licenseUdfVector.get(3);
            Vector columnType =  (Vector) licenseUdfVector.get(5);

        // A request parameter UDF_CHARn marks that field as mapped. Its cell is found through the
        // header mapped to the field's column name. Pick list values are validated first, and
        // blank values leave the default in place.
        for(int i=1; i<=12; i++) {
            if(request.getParameter(udfChar + i) != null) {
                cName = (String)columnVec.get(i - 1);
                type = (String)typeVec.get(i - 1);
                param_values[0] = csvData.get(request.getParameter(cName));
                if("Pick List".equalsIgnoreCase((String)columnType.get(i-1)) && param_values[0]!=null &&  !param_values[0].toString().trim().equals("")){
                    param_values[0] = ServiceDeskUtil.getInstance().validateAdditionalPickListValue("SoftwareLicense_Fields",cName,param_values[0].toString(),(String)columnAlias.get(i-1));
                }
                if(param_values[0] != null  && !param_values[0].toString().trim().equals("")) {
                    c.getDeclaredMethod("set" + udfChar + i, param_types).invoke(f, param_values);
                }
            }
        }
        for(int i=1; i<=4; i++) {
            if(request.getParameter(udfLong + i) != null) {
                param_values[0] = null;
                try {
                    // The cell is trimmed and reparsed. For example " 42 " is passed as "42", and
                    // non-numeric cells are skipped.
                    Long tmpLong = new Long((csvData.get(request.getParameter(udfLong + i)).toString().trim()));
                    param_values[0] = tmpLong.toString();
                } catch (Exception e) {
                    System.out.println("Number parsing error : " + e.getMessage());
                }
                if(param_values[0] != null) {
                    c.getDeclaredMethod("set" + udfLong + i, param_types).invoke(f, param_values);
                }
            }
        }
        Long dateValue = null;
        Object tmpDateString = null;
        for(int i=1; i<=4; i++) {
            if(request.getParameter(udfDate + i) != null) {
                param_values[0] = null;
                tmpDateString = csvData.get(request.getParameter(udfDate + i));
                if(tmpDateString != null && !tmpDateString.toString().trim().equals("") && dateformat !=null && !tmpDateString.toString().trim().equals("-1")){
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                        dateValue = new Long(sdf.parse(tmpDateString.toString()).getTime());
                        // Dates at or before the epoch are left unset rather than passed as zero
                        // or negative millis.
                        if (dateValue > 0) {
                            param_values[0] = dateValue.toString();
                        }else{
                            param_values[0]=null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike the acquisition and expiry dates, an unparseable additional date
                        // aborts the whole row instead of being skipped.
                        throw new Exception("Date parsing error : " + e.getMessage());
                    }
                }
                if(param_values[0] != null) {
                    c.getDeclaredMethod("set" + udfDate + i, param_types).invoke(f, param_values);
                }
            }
        }
                Double tmpCostValue = null;
        for(int i=1; i<=4; i++) {
            if(request.getParameter(udfCost + i) != null) {
                param_values[0] = null;
                try {
                        // Cost goes through Double, so "12" is passed as "12.0".
                        tmpCostValue = new Double((csvData.get(request.getParameter(udfCost + i)).toString().trim()));
                        param_values[0] = tmpCostValue.toString();
                } catch (Exception e) {
                        System.out.println("Cost parsing error : " + e.getMessage());
                }
                if(param_values[0] != null) {
                    c.getDeclaredMethod("set" + udfCost + i, param_types).invoke(f, param_values);
                }
            }
        }
      }
        // Update path. Once a license is allocated, edits may not shrink it below current usage or
        // move it to another type or site. Any such breach throws before updateLicenseDetails
        // writes anything.
        if(licenseId != null) {
          f.setLicenseID(licenseId);
          Boolean isLicenseAlreadyAllocated;
          String swInstallationType = null;
          String trackBy = null;
          Row resourceRow=licenseDO.getFirstRow("SoftwareLicenses");
          isLicenseAlreadyAllocated = CommonAssetUtil.getInstance().isLicenseAllocated((Long)resourceRow.get("RESOURCEID"));
          Row swlicensetyperow = licenseDO.getFirstRow("SoftwareLicenseTypes");
          if(licenseDO.containsTable("SoftwareInstallationTypes")) {
              swInstallationType = (String)licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
          }
          if(licenseDO.containsTable("SoftwareComplianceTracking")) {
              trackBy = (String)licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
          }
          if(isLicenseAlreadyAllocated && !"CAL".equals(trackBy)){
              
              Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
              if(!(f.getLicenseType().equals((Long)swLicensesRow.get("LICENSETYPEID")))){
                  throw new Exception(bnd.getString("ae.software.license.edit.licensetype.cannot.alter"));
              }
              Row resourceLocationRow=licenseDO.getFirstRow("ResourceLocation");
              // A null form site, set for unlimited types or site ids at or below zero, skips this
              // check.
              if ((f.getSite() != null) && (!f.getSite().equals((Long)resourceLocationRow.get("SITEID")))) {
                  throw new Exception(bnd.getString("ae.software.license.edit.site.cannot.alter"));
              }
              // Single and OEM installations are pinned to one installation. Multiple may not drop
              // below the workstations already using the license.
              if ("Single".equals(swInstallationType) || "OEM".equals(swInstallationType)) {
                  f.setInstallationCount(1L);
              }
              else if ("Multiple".equals(swInstallationType)) {
                  if (f.getInstallationCount() != null){
                      Long allocatedWs = getAlloctatedWorkstationCount(licenseId);
                      if(allocatedWs > f.getInstallationCount()) {
                          throw new Exception(bnd.getString("ae.software.license.edit.installcount.cannot.alter"));
                      }
                  }
              }
              else if("User".equals(trackBy)){
                  Long userAccessTypeId = (Long) swlicensetyperow.get("USERACCESSTYPEID");
                  if(f.getNoOfUsersAllowed() != null && userAccessTypeId != 3){
                      Long allocatedUsers = getAllocatedUserCount(licenseId);
                      if(allocatedUsers > f.getNoOfUsersAllowed()){
                          throw new Exception(bnd.getString("ae.software.license.edit.user.cannot.alter"));
                      }
                  }
              }
          }
          else if("CAL".equals(trackBy)){
              if(f.getCalLicenseCount() != null){
                  if(isCALAllocated(licenseId)){
                      Long calUsage = CommonAssetUtil.getInstance().getCALUsageCount(licenseId);
                      if(calUsage > f.getCalLicenseCount()){
                          throw new Exception(bnd.getString("ae.software.license.edit.calcount.cannot.alter"));
                      }
                  }
              }
          }
          else{
              Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
              // An unallocated license may change type. If no option was resolved for it, the
              // option falls back to the new type's "Others".
              if(!(f.getLicenseType().equals((Long)swLicensesRow.get("LICENSETYPEID")))){ //if license not allocatd if licensetype is changes set licenseoption to others.
                if(licenseOptionId == null){
                    f.setLicenseOption(getLicenseOptionId(f.getLicenseType(),"Others"));          
                }
              }
          }
          updateLicenseDetails(f, licenseDO,false);
      }else{
        new SoftwareLicenseFactory().addSoftwareLicense(f);
      }
   }

  /**
   * True only when this type's installation type is "Unlimited".
   */
  private boolean isUnlimitedLicenseType(Long licenseTypeId) throws Exception{
    SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
    query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
    Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0);
    criteria = criteria.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"), 0);
    query.setCriteria(criteria);
    DataObject dObject = DataAccessUtil.getInstance().get(query);
    if(dObject.containsTable("SoftwareLicenseTypes")){
      return true ;
    }
    return false;
  }

  /**
   * Counts usage rows for the license. The count comes back as an Integer under the USAGEINFOID
   * alias, and the result is 0 when no row is returned.
   */
  private Long getAllocatedUserCount(Long licenseId) throws Exception{
    Integer count =0;
        SelectQuery sql =
            (SelectQuery)new SelectQueryImpl(Table.getTable("UserLicenseUsageInfo"));
        Column col = (Column)Column.getColumn("UserLicenseUsageInfo", "USAGEINFOID").count();
        col.setColumnName("USAGEINFOID");
        col.setColumnAlias("USAGEINFOID");
        col.setTableAlias("UserLicenseUsageInfo");
        sql.addSelectColumn(col);
        Criteria cri = new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"),
                                    licenseId, 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("UserLicenseUsageInfo")){
            count = (Integer)dObj.getFirstRow("UserLicenseUsageInfo").get("USAGEINFOID");
        }
        return new Long(count);
  }

  /**
   * Counts SoftwareInfo rows bound to the license, meaning workstations using it. The result is 0
   * when no row is returned.
   */
  private Long getAlloctatedWorkstationCount(Long licenseId) throws Exception{
    Integer count = 0;
      SelectQuery sql =
          (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareInfo"));
      Column wscount = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
      wscount.setColumnAlias("SOFTWAREINFOID");
      wscount.setColumnName("SOFTWAREINFOID");
      wscount.setTableAlias("SoftwareInfo");
      sql.addSelectColumn(wscount);
      Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","LICENSEID"),licenseId, 0);
      sql.setCriteria(cri);
      DataObject dObj = DataAccessUtil.getInstance().get(sql);
      if(dObj.containsTable("SoftwareInfo")){
          count = (Integer)dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
      }
      return new Long(count);
  }

  /**
   * Returns the RESOURCEID of the first license stored with this key, which serves as the license
   * id, or null when there is none.
   */
  public Long isLicenseAlreadyAdded(String licenseKey) throws Exception{
     DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","LICENSEKEY"),licenseKey,0,false));
     if(dObj.containsTable("SoftwareLicenses")){
          return (Long)dObj.getFirstRow("SoftwareLicenses").get("RESOURCEID");
     }
     return null;
   }

  /**
   * Returns the option's name, or null when the id matches no option.
   */
  public String getLicenseOptionName(Long licenseOptionId) throws Exception{
     DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions",new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"),licenseOptionId,0));
     if(dObj.containsTable("SoftwareLicenseOptions")){
          return (String)dObj.getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
     }
     return null;
   }

    // Helpers that look up or create license options and license types, build queries for agreements
    // and managed or unmanaged software, and remove software from suites.

	private Long getLicenseOptionId(Long licenseTypeId, String licenseOption) throws Exception
	{
		Long licenseOptionId = null;
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, 0);
		cri = cri.and(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), licenseOption, 0, false);
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
		// An existing option for this type and name is reused. A new row is created only when none
		// exists and licenseOption is non-null. With a null option and no match, the result is
		// null.
		if(dObj.containsTable("SoftwareLicenseOptions"))
		{
			licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
		}
		else if(licenseOption != null)
		{
			dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("SoftwareLicenseOptions");
			row.set("LICENSETYPEID", licenseTypeId);
			row.set("OPTIONNAME",licenseOption);
			dObj.addRow(row);
			dObj = ResourcesUtil.getInstance().add(dObj);
			// The id is read from the DataObject returned by add, which carries the stored row.
			if(dObj.containsTable("SoftwareLicenseOptions"))
			{
				licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			}
		}
		return licenseOptionId;
	}	  

	private Long getSoftwareLicenseTypeId(String swMfgName, String licenseTypeName) throws Exception
	{
		Long swMgfId = null;
		Long licenseTypeId = null;
		DataObject dObj = null;
		if(swMfgName != null && !swMfgName.trim().equals(""))
		{
			dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), swMfgName, 0, false));
			if(dObj.containsTable("SoftwareManufacturer"))
			{
				swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID");
			}
			// Unknown manufacturer names fall back to the "Others" manufacturer. A blank name
			// leaves swMgfId null, so both lookups below then search types with no manufacturer.
			if(swMgfId == null)
			{
				 dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "Others", 0, false));
				 swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID");
			}
		}
		// licenseTypeName must not be null, or this call throws NullPointerException.
		if(licenseTypeName.equalsIgnoreCase("CAL"))
		{
			licenseTypeName = "Client Access License";
		}
		// The name is matched with a trailing wildcard, and the first row found wins.
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"),licenseTypeName+"*", 2, false);
		cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), swMgfId, 0);
		dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
		if(dObj.containsTable("SoftwareLicenseTypes"))
		{
			licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
		}
		else
		{
			// Second try: the same name among license types with no manufacturer.
			cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"),licenseTypeName+"*", 2, false);
			cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), null, 0);
			dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
			if(dObj.containsTable("SoftwareLicenseTypes"))
			{
				licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
			}
		}
		return licenseTypeId;
	}	

	public void deleteLicenseTypes(String[] licenseTypeId) throws Exception
	{
		ResourcesUtil rs =ResourcesUtil.getInstance();
		// The whole id array goes into one criteria, so a single delete call covers all ids.
		rs.delete(new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,8));
	}

	public SelectQuery getAllAgreements(Long softwareId,Long expirein) throws Exception{
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		// Only the first 25 rows are returned.
		Range range=new Range(1,25);
		sql.setRange(range);
		Column dist = new Column("LicenseAgreement", "AGREEMENTID", "AGREEMENTID");
		dist = dist.distinct();
		dist.setColumnName("AGREEMENTID");        dist.setColumnAlias("AGREEMENTID");
		dist.setTableAlias("LicenseAgreement"); 
		sql.addSelectColumn(dist);
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER","AGREEMENTNUMBER"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ACQUISITIONDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID", "ExpireIn"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYBEFORE"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME","Manufacturer"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement", "POCUSTOMID","POCUSTOMID"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "STATUSID"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "DISPLAYNAME","DISPLAYNAME"));
	        sql.addSelectColumn(Column.getColumn("LicenseAgreement_Fields", "*"));
		String[] statusId = {"STATUSID"};
		Join join1 = new Join("LicenseAgreement","AgreementStatus",statusId,statusId,1);
		sql.addJoin(join1);
		String[] agreeId = {"AGREEMENTID"};
		Join join2 = new Join("LicenseAgreement","LicenseAgreement_Fields",agreeId,agreeId,1);
		sql.addJoin(join2);
		
		String[] mfgId = {"SWMANUFACTURERID"};
		Join join3 = new Join("LicenseAgreement","SoftwareManufacturer",mfgId,mfgId,1);
		sql.addJoin(join3);
		
		if( softwareId != null && softwareId.longValue() > 0)
		{
			Join join4 = new Join("LicenseAgreement","LAAssociation",agreeId,agreeId,1);
			sql.addJoin(join4);
			String[] resId = {"RESOURCEID"};
			String[] licId = {"LICENSEID"};
			Join join5 = new Join("LAAssociation","Resources",licId,resId,1);
			sql.addJoin(join5);
			String[] compId = {"COMPONENTID"};
			Join join6 = new Join("Resources","ComponentDefinitionSoftware",compId,compId,1);
			sql.addJoin(join6);
			Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,0);
			sql.setCriteria(cri);
		}
		
		// expirein selects the filter: a positive value is a day window, -1 means Active, -2 means
		// Expired. Null, 0 or any other negative value adds no status or expiry filter.
		if(expirein != null && expirein.intValue() > 0)
		{
			Calendar cal = Calendar.getInstance();
			// Calendar is lenient by default, so adding days past the month end rolls over. For
			// example, expirein 7 on 28 March gives 4 April, and the fields below move it to
			// 23:59:59.999 of that day.
			cal.set(Calendar.DATE, cal.get(Calendar.DATE)+expirein.intValue());
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        cal.set(Calendar.MILLISECOND, 999);
			long expirytime = cal.getTimeInMillis();
			Long timeNow = System.currentTimeMillis();
			Criteria criteria = sql.getCriteria();
			Criteria criteria1 = new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"),new Long(expirytime),7);
			// The window excludes agreements that have already expired, because EXPIRYDATE is also
			// compared with the current time.
			criteria1 = criteria1.and(new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"),timeNow,4)); 
			// Any software criteria set above is kept and extended rather than replaced.
			if(criteria == null)
			{
				criteria = criteria1;
			}
			else
			{
				criteria = criteria.and(criteria1);
			}
			sql.setCriteria(criteria);			
		}
        else if(expirein != null && expirein.intValue() == -1){
                Criteria criteria = sql.getCriteria();
			if(criteria == null)
			{
				criteria = new Criteria(Column.getColumn("AgreementStatus","STATUSNAME"), "Active", 0);
			}
                else{
                        criteria = criteria.and(Column.getColumn("AgreementStatus","STATUSNAME"), "Active", 0);
			}
                sql.setCriteria(criteria);
		}
        else if(expirein != null && expirein.intValue() == -2){
                Criteria criteria = sql.getCriteria();
			if(criteria == null)
			{
				criteria = new Criteria(Column.getColumn("AgreementStatus","STATUSNAME"), "Expired", 0);
			}
                else{
                        criteria = criteria.and(Column.getColumn("AgreementStatus","STATUSNAME"), "Expired", 0);
                }
                sql.setCriteria(criteria);
            }
		
		return sql;
	}

	public String getAttachIconName(String attachFileName) throws Exception
	{
		String imageName = "image_icon.gif";
			
		// Only the suffix is tested, without a dot, so a name such as "xhtml" also maps to the
		// HTML icon. A null name throws NullPointerException.
		if(attachFileName.toLowerCase().endsWith("pdf"))
		{
			imageName = "acrobatexport.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("xls"))
		{
			imageName = "excelexport.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("html") || attachFileName.toLowerCase().endsWith("htm"))
		{
			imageName = "htmlimage.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("csv") || attachFileName.toLowerCase().endsWith("txt"))
		{
			imageName = "csvexport.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("doc"))
		{
			imageName = "word_document_icon.gif";
		}
		else
		{
			imageName = "image_icon.gif";
		}
		
		return imageName;
	}

	public DataObject getActiveAgreements(Long softwareManufacturerId) throws Exception{
		// Returns null, not an empty DataObject, when the id is null or not positive, so callers
		// must check for it.
		if( softwareManufacturerId != null && softwareManufacturerId.longValue()>0) {
			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","SWMANUFACTURERID"),softwareManufacturerId,0);
	 		// The second condition compares STATUSID with the id of the "Expired" status.
	 		cri = cri.and(Column.getColumn("LicenseAgreement","STATUSID"),new LicenseAgreementRepository().getAgreementStatusId("Expired"),1);
	 		return DataAccessUtil.getInstance().get("LicenseAgreement", cri); 			
		}
		return null;
	}

 public HashMap getAllManagedSoftwares() throws Exception
	{
		return getAllManagedSoftwares(null);
	}

public DataObject getAllManagedSoftwaresAsDObject(Long softwareManufacturerId) throws Exception
	{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, false, false);
	}

public DataObject getAllManagedSoftwaresAsDObject(Long softwareManufacturerId, Boolean ignoreSuiteSoftwares) throws Exception
	{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, ignoreSuiteSoftwares, false);
	}	

/**
 * The Boolean flags are unboxed, so passing null for either throws NullPointerException.
 */
public DataObject getAllManagedSoftwaresAsDObject(Long softwareManufacturerId, Boolean ignoreSuiteSoftwares, Boolean ignoreSuiteComponentSoftware) throws Exception
	{
		SelectQueryImpl sqImpl =new SelectQueryImpl(Table.getTable("SoftwareList"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList","SOFTWARENAME"),true));
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWARETYPEID"),new SoftwareRepository().getSoftwareTypeId("Managed"),0);
		if(softwareManufacturerId != null && softwareManufacturerId>0)
		{
			criteria = criteria.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),softwareManufacturerId,0);
		}
		// Tests SOFTWAREID against the suite ids in SuiteSoftwares.
		if(ignoreSuiteSoftwares)
		{
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
			Column queryObj = new DerivedColumn("SUITESOFTWAREID", subquery);
			criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWAREID"),queryObj,9);
		}
		// Tests SOFTWAREID against the component ids in SuiteSoftwares; both subquery filters may
		// apply together.
		if(ignoreSuiteComponentSoftware)
		{
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SOFTWAREID"));
			Column queryObj = new DerivedColumn("SOFTWAREID", subquery);
			criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWAREID"),queryObj,9);
		}
		sqImpl.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	private int getInstalledCount(DataObject dObj, Long workstationId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
		int count = 0;
		Iterator it = dObj.getRows("SoftwareInfo", cri);
		while(it.hasNext())
		{
			it.next();
			count++;
		}
		return count;
	}

	public void deleteFromSuite(Long suiteId, Long suiteComponentId) throws Exception
	{
		// Loads only installations that were flagged as suite installations for the components of
		// this suite.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteId, 0);
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
		sql.setCriteria(cri);
		String[] swId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares","SoftwareInfo",swId,swId,1);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("SoftwareInfo"))
		{
			Row row = null;
			ArrayList<Long> installedWSList = new ArrayList<Long>();
			cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentId, 0);
			Long workstationId = null;
			Iterator it = dObj.getRows("SoftwareInfo",cri);
			while(it.hasNext())
			{
				row = (Row)it.next();
				workstationId = (Long)row.get("WORKSTATIONID");
				// A workstation can carry several rows for the same component, so ids are
				// de-duplicated before the per-workstation pass.
				if(!installedWSList.contains(workstationId))
				{
					installedWSList.add(workstationId);
				}
			}
			List<Long> workstationsToBeDeleted = new ArrayList<Long>();
			for(Long wsId:installedWSList)
			{
				cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentId, 0);
				cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0);
				// Takes the first matching row; each workstation in installedWSList is known to
				// have at least one row for this component.
				row = dObj.getRow("SoftwareInfo", cri);
				row.set("ISSUITEINSTALLATION", Boolean.FALSE);
				dObj.updateRow(row);
				// only the suite installation itself is left on this workstation
				if(getInstalledCount(dObj, wsId) == 1)
				{
					workstationsToBeDeleted.add(wsId);
				}
			}
			// The flag updates are written before the delete below, and the SuiteSoftwares link is
			// removed last. The link delete runs even when no SoftwareInfo rows were found.
			ResourcesUtil.getInstance().update(dObj);
			if(workstationsToBeDeleted.size() > 0)
			{
				// Removes the suite's own SoftwareInfo row, not the component's, and only on
				// workstations collected in the loop above.
				cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteId, 0);
				cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"),workstationsToBeDeleted.toArray(), 8);
				ResourcesUtil.getInstance().delete(cri);
			}
		}
		cri = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), suiteComponentId, 0);
		cri = cri.and(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),suiteId, 0);
		ResourcesUtil.getInstance().delete(cri);
	}

	public HashMap getAllManagedSoftwares(Long softwareManufacturerId) throws Exception
	{
		return getAllManagedSoftwares(softwareManufacturerId, false);
	}	

public HashMap getAllManagedSoftwares(Long softwareManufacturerId, Boolean ignoreSuiteComponentSoftware) throws Exception
	{
		// LinkedHashMap keeps the name sort order of the query. Keys are software ids, so two
		// programs with the same name both stay. The map is empty when nothing matches.
		HashMap swHt = new LinkedHashMap();
		DataObject softwareDO = null;
		if(ignoreSuiteComponentSoftware)
		{
			softwareDO = getAllManagedSoftwaresAsDObject(softwareManufacturerId, false, true);
		}
		else
		{
			softwareDO = getAllManagedSoftwaresAsDObject(softwareManufacturerId);
		}
		if(softwareDO.containsTable("SoftwareList"))
		{
			Row swListRow = null;
			Long swId = null;
			String software=null;
			Iterator swListRows = softwareDO.getRows("SoftwareList");
			while(swListRows.hasNext())
			{
				swListRow = (Row)swListRows.next();
				swId = (Long)swListRow.get("SOFTWAREID");
				software = (String)swListRow.get("SOFTWARENAME");
				swHt.put(swId,software);
			}
		}
		return swHt;
	}

    public DataObject getAllUnManagedSoftwares( Long softwareManufacturerId) throws Exception
	{
		SelectQueryImpl sqImpl =new SelectQueryImpl(Table.getTable("SoftwareList"));
		
		String[] softwareId = {"SOFTWAREID"};
		String[] swTypeId = {"SOFTWARETYPEID"};
		Join join = new Join("SoftwareList","SoftwareType",swTypeId,swTypeId,2);
		sqImpl.addJoin(join);
		
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList","SOFTWARENAME"),true));
		
		// The type is compared with the "Managed" name through the joined SoftwareType table, and
		// the results are sorted by software name.
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"Managed",1);
		if(softwareManufacturerId != null && softwareManufacturerId>0)
		{
			criteria = criteria.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),softwareManufacturerId,0);
		}
		sqImpl.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sqImpl);
	}

    /**
     * Builds the license bar charts for the software home page as PNG files plus HTML image maps, and
     * counts rarely used licenses. A siteId of -2 skips the database and yields an empty chart or a
     * zero count.
     */

	/**
	 * Charts rarely used licenses as one bar per software title, tallest first. Returns an image
	 * map and an img tag that point at the saved PNG.
	 */
	public String getRarelyUsedSoftwareLicenseGraph(HttpServletRequest req) throws Exception {
		// Parsing happens outside the try, so a missing or non-numeric parameter is thrown to the
		// caller instead of producing the error chart.
		Long siteId = new Long(req.getParameter("siteId"));
		Long swManufacturer = new Long(req.getParameter("swManufacturer"));
		SDResourceBundle bnd = new SDResourceBundle(req);
		String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator;
		// The file name is built from the user id and the current millisecond, so each request
		// writes a new image. The returned img tag refers to this same name.
		String fileName = ServiceDeskUtil.getInstance().getUserId()+"__"+System.currentTimeMillis()+".png";
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		Connection conn=null;
		Statement stmt =null;
		ResultSet rs = null;
		try
	    {
			int colCount=0;
			DefaultCategoryDataset  dcd = new DefaultCategoryDataset();
			// Maps software name to SOFTWAREID for the bar links, in query order. Two titles with
			// the same name share one entry and one bar, and the later row wins.
			HashMap hm = new LinkedHashMap();
			// With -2 the dataset stays empty and the chart shows the no-data message.
			if(siteId!=-2)
			{ 
				SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
				String[] compId = {"COMPONENTID"};
				Join j1 = new Join("ComponentDefinitionSoftware", "Resources", compId, compId, 1);
				sqImpl.addJoin(j1);
				String[] resId = {"RESOURCEID"};
				Join join1 = new Join("Resources", "SoftwareLicenses", resId, resId, 1);
				sqImpl.addJoin(join1);
				String[] typeId = {"LICENSETYPEID"};
				Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, 1);
				sqImpl.addJoin(join2);
				String[] trackId = {"TRACKBYID"};
				Join trackj = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
				sqImpl.addJoin(trackj);
				String[] licId = {"LICENSEID"};
				// This join matches SoftwareLicenses.RESOURCEID to SoftwareInfo.LICENSEID, not to
				// a column of the same name.
				Join join3 = new Join("SoftwareLicenses", "SoftwareInfo", resId , licId , 1);
				sqImpl.addJoin(join3);
				String[] swInfo = {"SOFTWAREINFOID"};
				Join j2 = new Join("SoftwareInfo","WmiSWUsageInfo", swInfo , swInfo, 1 );
				sqImpl.addJoin(j2);
				Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "ISFREELICENSE"), false, 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"),1);
				cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL",1 );
				cri=cri.and(Column.getColumn("WmiSWUsageInfo","SOFTWAREUSAGE"),"Rarely",0);
				String[] swIds = {"SOFTWAREID"};
				// SoftwareList is always joined here because SOFTWARENAME is selected, even
				// without a manufacturer filter.
				Join j3 = new Join("ComponentDefinitionSoftware","SoftwareList", swIds , swIds, 1 );
				sqImpl.addJoin(j3);
				if(swManufacturer!=null && swManufacturer > 0){
					cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
				}
				sqImpl.setCriteria(cri);
				// An explicit site takes priority. Site restrictions for the user are applied only
				// when no site was given.
				if((siteId!=null && siteId > 0) || (ServiceDeskUtil.getInstance().isRestrictedAccess())){
					Join j4 = new Join("SoftwareLicenses", "ResourceLocation", resId, resId, 1);
					sqImpl.addJoin(j4);
					if(siteId!=null && siteId > 0) {
						cri = cri.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0));
						// cri.and returns the criteria that was reassigned, so the query must be
						// given the extended criteria again.
						sqImpl.setCriteria(cri);
					} else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId()); 
					}
				}
				Column c= Column.getColumn("SoftwareInfo","SOFTWAREINFOID");
				c=c.count();
				// The alias keeps the aggregated column addressable under its plain name.
				c.setColumnName("SOFTWAREINFOID");
				c.setColumnAlias("SOFTWAREINFOID");
				c.setTableAlias("SoftwareInfo");
				sqImpl.addSelectColumn(c); 
				// Descending count, so the most frequent titles come first on the axis.
				sqImpl.addSortColumn(new SortColumn(c, false));
				c = Column.getColumn("SoftwareList","SOFTWARENAME");
				c=c.maximum();
				c.setColumnName("SOFTWARENAME");
				c.setColumnAlias("SOFTWARENAME"); 
				c.setTableAlias("SoftwareList");
				sqImpl.addSelectColumn(c);
				// The ResultSet reads depend on this select order: 1 is the count, 2 the name, 3
				// the SOFTWAREID.
				sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
				ArrayList list = new ArrayList(1);
				list.add(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
				GroupByClause gbc = new GroupByClause(list);
				sqImpl.setGroupByClause(gbc); 
				sqImpl.setRange(new Range(1, 0));
				// Runs after every join and criterion is in place, so it works on the final query
				// before SQL is generated.
				MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
				String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sqImpl);
				try{
					conn=DBUtilities.getInstance().getConnection("Rarely Used Software License Graph");
					stmt = conn.createStatement();
					rs = stmt.executeQuery(sqlQuery);
					String[] tmp= null;
					while(rs.next()) {
						hm.put(rs.getString(2),rs.getString(3));
						dcd.setValue(rs.getLong(1),"",rs.getString(2));
						colCount++;
					
					}
				}finally{
					// Resources are closed in reverse order of opening, even when the query
					// throws.
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}      
			}
			// Bundle strings carry the HTML apostrophe entity. The chart draws plain text, so it
			// is turned back into a quote.
			String count = bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;", "'");
			JFreeChart chart = ChartFactory.createBarChart3D("", null, count, dcd ,PlotOrientation.VERTICAL, false, true, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
			plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
			plot.setBackgroundPaint(Color.decode("#FFFFFF"));
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			BarRenderer3D renderer = new BarRenderer3D(8.00d,8.00d);
			renderer.setDrawBarOutline(true);  
			// The maximum bar width is a fraction of the axis. Narrower bars stop many categories
			// from crowding together.
			if(colCount < 7) {
				renderer.setMaximumBarWidth(.05);
			} else {
				renderer.setMaximumBarWidth(.02);
			}
			renderer.setSeriesPaint(0,Color.decode("#a6ce39"));
			renderer.setItemURLGenerator(new StandardCategoryURLGenerator(){
				public String generateURL(CategoryDataset data, int series, int category)
				{
					String colKey= (String) data.getColumnKey(category);
					String rowKey= (String) data.getRowKey(series);
					// The link carries the SOFTWAREID taken from hm for the clicked bar, plus the
					// requested site.
					return "/SWWorkstationListView.do?criteria="+hm.get(colKey)+"&selectedSite="+siteId;
				}
			});
			renderer.setToolTipGenerator(new CategoryToolTipGenerator(){
				public String generateToolTip(CategoryDataset dataset, int row, int column) {
					String colKey = (String)dataset.getColumnKey(column);
					String rowKey = (String)dataset.getRowKey(row);                    
					try {
						// The name is HTML-encoded for the tooltip. If encoding fails, the raw
						// name is used.
						return XSSEncoder.getInstance().encodeHTML(colKey) + " (" + dataset.getValue(rowKey,colKey).longValue()+")";
					} catch (Exception e) {
						return colKey + " (" + dataset.getValue(rowKey,colKey).longValue()+")";
					}
				}
			});
			plot.setRenderer(renderer);
			CategoryAxis domainAxis = plot.getDomainAxis();
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));// 30-degree slant labels
			domainAxis.setMaximumCategoryLabelLines(2);
			// Each bar gets 70 px, with a floor of 340 px below 7 bars. For example, 10 bars give
			// 700 px and 4 bars give 340 px.
			int width = 70 * colCount;
			if(colCount < 7) {
				width = 340;
			}
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart,width, 200,info);
		}
		catch (Exception e) {
			e.printStackTrace();
			DefaultPieDataset dataset = new DefaultPieDataset();
	        PiePlot3D plot = new PiePlot3D(dataset);
	        plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
	        JFreeChart chart= new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart, 340, 200,info);
		}
		// The map name must match the usemap reference so the bar links and tooltips attach to the
		// image.
		return ChartUtilities.getImageMap("swmeteringgraph", info) + "\n"+"<img border='0' usemap='#swmeteringgraph' src='/custom/customimages/" + fileName + "'>";
	}

	/**
	 * Adds up the per-software counts of rarely used licenses, using the same filters as the
	 * rarely used chart. Returns 0 for siteId -2. On a query error it logs and returns whatever
	 * was summed before the failure, so the result is 0 if nothing was read.
	 */
	public Long getRarelyUsedLicenseCount(Long swManufacturer, Long siteId) throws Exception{
		if(siteId!=null && siteId==-2) return 0L;
		Connection conn=null;
		Statement stmt =null;
		ResultSet rs = null;
		Long rarelyUsedLicenses = 0L;
		try
		{
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
			String[] compId = {"COMPONENTID"};
			Join j1 = new Join("ComponentDefinitionSoftware", "Resources", compId, compId, 1);
			sqImpl.addJoin(j1);
			String[] resId = {"RESOURCEID"};
			Join join1 = new Join("Resources", "SoftwareLicenses", resId, resId, 1);
			sqImpl.addJoin(join1);
			String[] typeId = {"LICENSETYPEID"};
			Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, 1);
			sqImpl.addJoin(join2);
			String[] trackId = {"TRACKBYID"};
			Join trackj = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
			sqImpl.addJoin(trackj);
			String[] licId = {"LICENSEID"};
			Join join3 = new Join("SoftwareLicenses", "SoftwareInfo", resId , licId , 1);
			sqImpl.addJoin(join3);
			String[] swInfo = {"SOFTWAREINFOID"};
			Join j2 = new Join("SoftwareInfo","WmiSWUsageInfo", swInfo , swInfo, 1 );
			sqImpl.addJoin(j2);
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "ISFREELICENSE"), false, 0);
			cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"),1);
			cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL",1 );
			cri=cri.and(Column.getColumn("WmiSWUsageInfo","SOFTWAREUSAGE"),"Rarely",0);
			// SoftwareList is joined only when it is needed for the manufacturer filter, because
			// no SoftwareList column is selected here.
			if(swManufacturer!=null && swManufacturer > 0){
				String[] swIds = {"SOFTWAREID"};
				Join j3 = new Join("ComponentDefinitionSoftware","SoftwareList", swIds , swIds, 1 );
				sqImpl.addJoin(j3);
				cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
			}
			sqImpl.setCriteria(cri);
			if((siteId!=null && siteId > 0) || (ServiceDeskUtil.getInstance().isRestrictedAccess())){
				Join j4 = new Join("SoftwareLicenses", "ResourceLocation", resId, resId, 1);
				sqImpl.addJoin(j4);
				if(siteId!=null && siteId > 0) {
					cri = cri.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0));
					sqImpl.setCriteria(cri);
				} else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId()); 
				}
			}
			Column c= Column.getColumn("SoftwareInfo","SOFTWAREINFOID");
			c=c.count();
			c.setColumnName("SOFTWAREINFOID");
			c.setColumnAlias("SOFTWAREINFOID");
			c.setTableAlias("SoftwareInfo");
			sqImpl.addSelectColumn(c); 
			ArrayList list = new ArrayList(1);
			list.add(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
			GroupByClause gbc = new GroupByClause(list);
			sqImpl.setGroupByClause(gbc);
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sqImpl);
			try{
				conn=DBUtilities.getInstance().getConnection("Rarely Used License Count");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sqlQuery);
				// There is one row per SOFTWAREID group, and the total is summed across all
				// titles.
				while(rs.next()) {
					rarelyUsedLicenses+=rs.getLong(1);
				}
			}finally{
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rarelyUsedLicenses;
	}

	/**
	 * Charts licenses with AVAILABLE above zero, one bar per software title.
	 */
	public String getUnusedSoftwareLicense(HttpServletRequest req) throws Exception {
		Long siteId = Long.valueOf(req.getParameter("siteId"));
		Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
		SDResourceBundle bnd = new SDResourceBundle(req);
		String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator;
		String fileName = ServiceDeskUtil.getInstance().getUserId()+"__"+System.currentTimeMillis()+".png";
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		try {
			DefaultCategoryDataset  dcd = new DefaultCategoryDataset();
			HashMap swinfo = new LinkedHashMap();
			String tableName= "SWComplianceDetails";
			String purchasedColumn = "PURCHASED";
			// Site-scoped or restricted requests read per-site compliance, whose purchased total
			// lives in a different column.
			if((siteId!=null && siteId > 0) || (ServiceDeskUtil.getInstance().isRestrictedAccess())){
				tableName= "SWComplianceBySite";
				purchasedColumn ="TOTALSITELICENSES";
			}
			int colCount =0;
			if(siteId==null || siteId!=-2){
				SelectQuery sql = getSQLQueryForUnusedLicenses(swManufacturer, siteId);
				if(tableName.equals("SWComplianceBySite")){
					// On the per-site table these columns are wrapped in MAX but keep their plain
					// names. This lets the rows still be read as SoftwareList.SOFTWAREID and
					// SOFTWARENAME.
					Column column = Column.getColumn("SoftwareList", "SOFTWAREID").maximum();
					column.setColumnAlias("SOFTWAREID");
					column.setColumnName("SOFTWAREID");
					column.setTableAlias("SoftwareList");
					sql.addSelectColumn(column);
					column = Column.getColumn("SoftwareList", "SOFTWARENAME").maximum();
					column.setColumnAlias("SOFTWARENAME");
					column.setColumnName("SOFTWARENAME");
					column.setTableAlias("SoftwareList");
					sql.addSelectColumn(column);
				}
				else{
					sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
					sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
				}
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				// No rows of the compliance table leaves the dataset empty and shows the no-data
				// message.
				if(dObj.containsTable(tableName))
				{
					Row row = null;
					Long purchased = null, allocated = null, allocatedtodw = null, available = null;
					Iterator it = dObj.getRows(tableName);
					while (it.hasNext()) {
						row = (Row)it.next();
						available = (Long) row.get("AVAILABLE");
						// A null AVAILABLE throws on unboxing, and the request then ends in the
						// error chart.
						if(available > 0){
							// The name is looked up from the SoftwareList rows in the same
							// DataObject by this row's SOFTWAREID.
							String swName = (String) dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), (Long)row.get("SOFTWAREID"), 0)).get("SOFTWARENAME");
							dcd.setValue(available,"",swName);
							colCount++;
							swinfo.put(swName, row.get("SOFTWAREID"));
						}
					}
				}      
			}
			String count = bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;", "'");
			JFreeChart chart = ChartFactory.createBarChart3D("", null, count, dcd ,PlotOrientation.VERTICAL, false, true, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
			plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
			plot.setBackgroundPaint(Color.decode("#FFFFFF"));
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			BarRenderer3D renderer = new BarRenderer3D(8.00d,8.00d);
			renderer.setDrawBarOutline(true);  
			// The bar width switches at 8 bars here, while the image width below switches at 7.
			// With 7 bars the image is 490 px and the wider bar limit still applies.
			if(colCount < 8) {
				renderer.setMaximumBarWidth(.05);
			} else {
				renderer.setMaximumBarWidth(.02);
			}
			renderer.setSeriesPaint(0,Color.decode("#a6ce39"));
			renderer.setItemURLGenerator(new StandardCategoryURLGenerator(){
				public String generateURL(CategoryDataset data, int series, int category)
				{
					return "/SWWorkstationListView.do?criteria="+swinfo.get(data.getColumnKey(category))+"&selectedSite="+siteId;
				}
			});
			renderer.setToolTipGenerator(new CategoryToolTipGenerator(){
				public String generateToolTip(CategoryDataset dataset, int row, int column) {
					String colKey = dataset.getColumnKey(column).toString();
					String rowKey = dataset.getRowKey(row).toString();                    
					try {
						return XSSEncoder.getInstance().encodeHTML(colKey) + " (" + dcd.getValue(rowKey,colKey).longValue()+")";
					} catch (Exception e) {
						return colKey + " (" + dcd.getValue(rowKey,colKey).longValue()+")";
					}
				}
			});
			plot.setRenderer(renderer);
			CategoryAxis domainAxis = plot.getDomainAxis();
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));// 30-degree slant labels
			domainAxis.setMaximumCategoryLabelLines(2);
			int width = 70 * colCount;
			if(colCount < 7) {
				width = 340;
			}
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart,width, 200,info);
		}
		catch (Exception e) {
			e.printStackTrace();
			DefaultPieDataset dataset = new DefaultPieDataset();
			PiePlot3D plot = new PiePlot3D(dataset);
			plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
			JFreeChart chart= new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart, 340, 200,info); 
		}
		return ChartUtilities.getImageMap("swmeteringgraph", info) + "\n"+"<img border='0' usemap='#swmeteringgraph' src='/custom/customimages/" + fileName + "'>";
	}

		/**
		 * Builds the query for software with spare licenses, optionally filtered by manufacturer
		 * and site. Returns SOFTWAREID and AVAILABLE read back under the chosen table's name.
		 */
		private SelectQuery getSQLQueryForUnusedLicenses(Long swManufacturer,Long siteId) throws Exception
		{
			String tableName = "SWComplianceDetails";
			// The per-site table is used for a positive site, the default site (-2) or a
			// restricted user. getUnusedLicenseInformationByMfg picks the same table
			// independently, so both conditions must stay in step.
			if((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				tableName = "SWComplianceBySite";
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			String purchasedColumn = "PURCHASED";
			if(tableName.equals("SWComplianceBySite"))
			{
				// The per-site table holds one row per software per site, so rows are grouped by
				// SOFTWAREID and the other columns are aggregated. The aliases restore the plain
				// column and table names so callers read "AVAILABLE" from the same table as the
				// ungrouped query.
				Column column = Column.getColumn(tableName, "SWCOMPID").maximum();
				column.setColumnName("SWCOMPID");
				column.setColumnAlias("SWCOMPID");
				column.setTableAlias("SWComplianceBySite"); //-- Caution: Hardcoding
				sql.addSelectColumn(column);
				sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
				column = Column.getColumn(tableName, "AVAILABLE").summation();
				column.setColumnName("AVAILABLE");
				column.setColumnAlias("AVAILABLE");
				column.setTableAlias(tableName);
				sql.addSelectColumn(column);
				purchasedColumn = "TOTALSITELICENSES";

				ArrayList group = new ArrayList(1);
				group.add(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
				GroupByClause gbc = new GroupByClause(group);
				sql.setGroupByClause(gbc);
			}
			else
			{
				sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
				sql.addSelectColumn(Column.getColumn(tableName, "AVAILABLE"));
			}

			String [] swId = {"SOFTWAREID"};
			Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
			sql.addJoin(swList);

			Criteria cri = null;
			if(swManufacturer != null && swManufacturer > 0)
			{
				cri = new Criteria( Column.getColumn("SoftwareList","SWMANUFACTURERID"), swManufacturer,0);
			}
			if(siteId != null && siteId > 0)
			{
				if(cri != null)
				{
					cri = cri.and( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
				else
				{
					cri = new Criteria( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
			}
			else if(siteId != null && siteId == -2) //handle default site aspect
			{
				if(cri != null)
				{
					cri = cri.and( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
				else
				{
					cri = new Criteria( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
			}
			else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
				if(restrictedSites != null && restrictedSites.size() > 0)
				{
					ArrayList<Long> sites = new ArrayList<>(restrictedSites.size());
					Iterator it = restrictedSites.keySet().iterator();
					while(it.hasNext())
					{
						sites.add((Long)it.next());
					}

					if(cri != null)
					{
						cri = cri.and( Column.getColumn(tableName,"SITEID"), sites.toArray(),8);
					}
					else
					{
						cri = new Criteria( Column.getColumn(tableName,"SITEID"), sites.toArray(),8);
					}
					if(ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default site aspect
					{
						// Rows with no SITEID are added as an alternative to the user's site list.
						cri = cri.or(Column.getColumn(tableName,"SITEID"),null,0);
					}
				}
			}
			// These filters run before grouping, so only site rows with surplus feed the sum.
			// Example: site A has purchased 10, installed 4, available 6; site B has purchased 2,
			// installed 5. Only A is kept, giving 6.
			Criteria tmpCri = new Criteria(Column.getColumn(tableName,purchasedColumn),Column.getColumn(tableName,"INSTALLED"),5);
			tmpCri =  tmpCri.and(Column.getColumn(tableName,"AVAILABLE"),0L,5); //available should be greater than 0

			if(cri != null)
			{
				cri = cri.and(tmpCri);
			}
			else
			{
				cri = tmpCri;
			}
			sql.setCriteria(cri);

			return sql;
		}

		public Long getUnusedLicenseInformationByMfg(Long swManufacturer,Long siteId) throws Exception
		{
			// The default site reports no unused licenses and skips the query.
			if(siteId != null && siteId == -2) //handle default site aspect
			{
				return 0L;
			}

			String tableName = "SWComplianceDetails";
			String purchasedColumn = "PURCHASED";
			// No -2 check is needed here because that value has already returned.
			if((siteId != null && siteId > 0) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				tableName = "SWComplianceBySite";
				purchasedColumn = "TOTALSITELICENSES";
			}

			SelectQuery sql = getSQLQueryForUnusedLicenses(swManufacturer,siteId);

			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			Long unusedLicenses = 0L;
			if(dObj.containsTable(tableName))
			{
				Row row = null;

				Long purchased = null;
				Long allocated = null;
				Long allocatedtodw = null;
				Long available = null;
				Iterator it = dObj.getRows(tableName);

				while(it.hasNext())
				{
					row = (Row) it.next();
					available = (Long) row.get("AVAILABLE");
					// Only positive values add to the total.
					if(available > 0)
					{
						unusedLicenses = unusedLicenses + available;
					}
				}
			}
			return unusedLicenses;
		}

		public ArrayList getSoftwareCountByType(Long swManufacturer,Long siteId) throws Exception
		{
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareType"));
			Range range = new Range(1,0);
			sqImpl.setRange(range);

			String [] swTypeId = {"SOFTWARETYPEID"};
			Join slist = new Join("SoftwareType","SoftwareList",swTypeId,swTypeId,1);
			sqImpl.addJoin(slist);

			sqImpl.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"));
			// Grouping is by type id only, so the name is aggregated to give one value per id.
			sqImpl.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPE").maximum());

			String [] softwareId = {"SOFTWAREID"};

			Criteria criteria = null;
			if(swManufacturer != null && swManufacturer > 0)
			{
				criteria = new Criteria( Column.getColumn("SoftwareList","SWMANUFACTURERID"), swManufacturer,0);
				sqImpl.setCriteria(criteria);
			}
			if((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				Join j2 = new Join("SoftwareList","SWComplianceBySite",softwareId,softwareId,1);
				sqImpl.addJoin(j2);
				// The same software has a row for each site, so it is counted once per type.
				// Example: one title in three sites adds 1, not 3.
				sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite","SOFTWAREID").distinct().count());
				if(siteId != null && (siteId > 0 || siteId == -2))
				{
					// The default site is matched as a null SITEID.
					Long tempSiteId = (siteId == -2)?null:siteId;
					if(criteria != null)
					{
						criteria =criteria.and (Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,0);
					}
					else
					{
						criteria = new Criteria( Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,0);
					}
					sqImpl.setCriteria(criteria);
				}
				else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(), "SWComplianceBySite"); //Caution: hardcoding
				}
			}
			else
			{
				Join j2 = new Join("SoftwareList","SWComplianceDetails",softwareId,softwareId,1);
				sqImpl.addJoin(j2);
				sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails","SOFTWAREID").count());
			}

			if((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				Criteria tmpCri = sqImpl.getCriteria();
				// Software is kept when it has licenses or installs above zero, or when
				// TOTALSITELICENSES is exactly -1.
				Criteria customCri = new Criteria(Column.getColumn("SWComplianceBySite","TOTALSITELICENSES"),0L,5);
				customCri =  customCri.or(Column.getColumn("SWComplianceBySite","INSTALLED"),0L,5);
				customCri =  customCri.or(Column.getColumn("SWComplianceBySite","TOTALSITELICENSES"),-1L,0);

				if(tmpCri != null)
				{
					tmpCri = tmpCri.and(customCri);
				}
				else
				{
					tmpCri = customCri;
				}

				sqImpl.setCriteria(tmpCri);
			}
			else
			{
				Criteria tmpCri = sqImpl.getCriteria();
				Criteria customCri = new Criteria(Column.getColumn("SWComplianceDetails","PURCHASED"),0L,5);
				customCri =  customCri.or( Column.getColumn("SWComplianceDetails","INSTALLED"),0L,5); //installed count should be greater than 0
				customCri =  customCri.or( Column.getColumn("SWComplianceDetails","PURCHASED"),-1L,0);

				if(tmpCri != null)
				{
					tmpCri = tmpCri.and(customCri);
				}
				else
				{
					tmpCri = customCri;
				}

				sqImpl.setCriteria(tmpCri);
			}
			ArrayList group = new ArrayList(1);
			group.add(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
			GroupByClause gbc = new GroupByClause(group);
			sqImpl.setGroupByClause(gbc);

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			ArrayList list = new ArrayList();

			// This must run after the last setCriteria call, or the criteria it adds would be
			// replaced.
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			try
			{
				conn = DBUtilities.getInstance().getConnection("Software Count By Type");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
				SoftwareTypeDetails std = null;

				while(rs.next())
				{
					std = new SoftwareTypeDetails();
					// The column positions follow the select order: type id, type name, count.
					// Adding a select column before the count shifts these.
					std.softwareTypeId = rs.getLong(1);
					std.softwareType = rs.getString(2);
					std.count = rs.getLong(3);

					list.add(std);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
			return list;
		}

		/**
		 * Counts agreements for one software, or for all of them when softwareId is null or not
		 * positive. It reaches the software through the agreement's licenses and their resources.
		 */
		public Hashtable getLicenseAgreementExpiryBySoftware(Long softwareId) throws Exception
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
			sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
			sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));

			String [] agreementId = {"AGREEMENTID"};
			Join association = new Join("LicenseAgreement","LAAssociation",agreementId,agreementId, 1);
			sql.addJoin(association);

			String [] licenseId = {"LICENSEID"};
			String [] resourceId = {"RESOURCEID"};
			// LAAssociation.LICENSEID is joined to SoftwareLicenses.RESOURCEID.
			Join license = new Join("LAAssociation","SoftwareLicenses",licenseId,resourceId, 1);
			sql.addJoin(license);

			Join resource = new Join("SoftwareLicenses","Resources",resourceId,resourceId, 1);
			sql.addJoin(resource);

			String[] componentId = {"COMPONENTID"};
			Join software = new Join("Resources","ComponentDefinitionSoftware",componentId,componentId,1);
			sql.addJoin(software);

			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"), null, 1);

			if(softwareId != null && softwareId > 0)
			{
				cri = cri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			}
			sql.setCriteria(cri);

			DataObject dObject = DataAccessUtil.getInstance().get(sql);

			Long expired = 0L;
			Long expireInNext7 = 0L;
			Long expireInNext30 = 0L;
			if(dObject.containsTable("LicenseAgreement"))
			{
				Row agree = null;
				Double days = null;

				Iterator it = dObject.getRows("LicenseAgreement");

				while(it.hasNext())
				{
					agree = (Row) it.next();

					if(agree.get("EXPIRYDATE") != null)
					{
						// Days left are fractional. Example: an expiry 36 hours ahead gives 1.5
						// days. An expiry at or before now counts as expired.
						days = (new Double(((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())) / (24 * 60 * 60 * 1000D);

						if(days<=0)
						{
							expired++;
						}
						// The 7-day and 30-day buckets overlap. An agreement due in 5 days is
						// counted in both.
						if(days > 0 && days <= 7)
						{
							expireInNext7++;
						}
						if(days > 0 && days <= 30)
						{
							expireInNext30++;
						}
					}
				}
			}
			Hashtable hash = new Hashtable();
			hash.put("expired", expired);
			hash.put("expirein7", expireInNext7);
			hash.put("expirein30", expireInNext30);

			return hash;
		}

		/**
		 * Same bucketing as getLicenseAgreementExpiryBySoftware, but filtered by the manufacturer
		 * stored on the agreement itself, with no joins.
		 */
		public Hashtable getLicenseAgreementExpiryInformation(Long swManufacturer) throws Exception
		{
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
			sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
			sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));

			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"), null, 1);

			if(swManufacturer != null && swManufacturer > 0)
			{
				cri = cri.and( Column.getColumn("LicenseAgreement","SWMANUFACTURERID"), swManufacturer, 0);
			}
			sqImpl.setCriteria(cri);

			DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);

			Long expired = 0L;
			Long expireInNext7 = 0L;
			Long expireInNext30 = 0L;
			if(dObject.containsTable("LicenseAgreement"))
			{
				Row agree = null;
				Double days = null;

				Iterator it = dObject.getRows("LicenseAgreement");
				while(it.hasNext())
				{
					agree = (Row) it.next();
					if(agree.get("EXPIRYDATE") != null)
					{
						days = (new Double(((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())) / (24 * 60 * 60 * 1000D);
						if(days<=0)
						{
							expired++;
						}
						if(days > 0 && days <= 7)
						{
							expireInNext7++;
						}
						if(days > 0 && days <= 30)
						{
							expireInNext30++;
						}
					}
				}
			}
			Hashtable hash = new Hashtable();
			hash.put("expired", expired);
			hash.put("expirein7", expireInNext7);
			hash.put("expirein30", expireInNext30);

			return hash;
		}

    /**
     * Builds the software metering chart and per-software purchased and installed counts. Each method
     * opens its own connection and closes it before returning.
     */

    public String getSoftwareMeteringGraph(HttpServletRequest req, String softwareUsage, String softwareType) throws Exception {
        // Long.valueOf throws before the try block when the parameter is missing or not numeric.
        // The caller therefore gets the exception rather than the fallback chart. siteId is also
        // captured by the URL generator below.
        Long siteId = Long.valueOf(req.getParameter("siteId"));
        Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
        SDResourceBundle bnd = new SDResourceBundle(req);
        String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator;
        // The user id plus the current millisecond keeps files from different users and calls
        // apart.
        String fileName = ServiceDeskUtil.getInstance().getUserId() + "__" + System.currentTimeMillis() + ".png";
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WmiSWUsageInfo"));
            String[] swInfoId = {"SOFTWAREINFOID"};
            Join swJoin = new Join("WmiSWUsageInfo", "SoftwareInfo", swInfoId, swInfoId, 1);
            sql.addJoin(swJoin);
            Criteria criteria = new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"), softwareUsage, 0);
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId(softwareType), 0);
            if (swManufacturer != null && swManufacturer > 0) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            }
            sql.setCriteria(criteria);
            // Site filtering applies when the user has restricted access, or when siteId is
            // positive or -2. With restricted access, the user's own sites are used and the
            // requested siteId is ignored.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (siteId != null && (siteId > 0 || siteId == -2L))) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
                    Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                    if (restrictedSites != null && restrictedSites.size() > 0) {
                        ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
                        Iterator it = restrictedSites.keySet().iterator();
                        while (it.hasNext()) {
                            sites.add(((Long) it.next()));
                        }
                        Criteria cri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), sites.toArray(), 8);
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                            // Users holding this role also see software on resources whose
                            // location has no site.
                            cri = cri.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                        }
                        // The combined condition is set on the query again so that it carries the
                        // site restriction along with the earlier filters.
                        criteria = criteria.and(cri);
                        sql.setCriteria(criteria);
                    }
                } else {
                    String[] wsId = {"WORKSTATIONID"};
                    String[] resId = {"RESOURCEID"};
                    Join resl = new Join("SoftwareInfo", "ResourceLocation", wsId, resId, 1);
                    sql.addJoin(resl);
                    // A siteId of -2 is passed as a null SITEID. It selects workstations whose
                    // location carries no site, as opposed to one particular site.
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId == -2 ? null : siteId, 0);
                    sql.setCriteria(criteria);
                }
            }
            String[] swId = {"SOFTWAREID"};
            Join swlJoin = new Join("SoftwareInfo", "SoftwareList", swId, swId, 1);
            sql.addJoin(swlJoin);
            // The query is grouped by SOFTWAREID, so the name and id are read through MAX, which
            // returns the single value each group holds. Result columns are 1 = installation
            // count, 2 = name and 3 = id, and the loop below reads them in that order.
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME").maximum());
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID").maximum());
            List list = new ArrayList(1);
            list.add(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sql.setGroupByClause(gbc);
            sql.setRange(new Range(1, 0));
            sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count(), false));
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            DefaultCategoryDataset dcd = new DefaultCategoryDataset();
            int colCount = 0;
            // This maps each software name to its software id, so a bar's URL can point at the
            // right software. It is final because the anonymous URL generator reads it.
            final HashMap hm = new HashMap();
            try {
                conn = DBUtilities.getInstance().getConnection("Software Metering Graph");
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sqlQuery);
                while (rs.next()) {
                    // Bars are keyed by software name. Two software entries with the same name
                    // share one bar, and the later row replaces both the bar value and the id
                    // stored in hm.
                    dcd.setValue(rs.getLong(1), "", rs.getString(2));
                    colCount++;
                    hm.put(rs.getString(2), rs.getLong(3));
                }
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
            // The bundle text holds the apostrophe as an HTML entity, which the chart would draw
            // literally, so it is turned back into a plain apostrophe.
            String count = bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;", "'");
            JFreeChart chart = ChartFactory.createBarChart3D("", null, count, dcd, PlotOrientation.VERTICAL, false, true, true);
            chart.setBackgroundPaint(Color.decode("#FFFFFF"));
            CategoryPlot plot = chart.getCategoryPlot();
            plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
            plot.setBackgroundPaint(Color.decode("#FFFFFF"));
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            BarRenderer3D renderer = new BarRenderer3D(8.0, 8.0);
            renderer.setDrawBarOutline(true);
            // MaximumBarWidth is a fraction of the axis length. With few bars the cap is 5% so
            // bars stay narrow; from 8 bars up it drops to 2%.
            if (colCount < 8) {
                renderer.setMaximumBarWidth(0.05);
            } else {
                renderer.setMaximumBarWidth(0.02);
            }
            renderer.setSeriesPaint(0, Color.decode("#a6ce39"));
            renderer.setItemURLGenerator(new StandardCategoryURLGenerator() {
                public String generateURL(CategoryDataset data, int series, int category) {
                    String colKey = (String) data.getColumnKey(category);
                    String rowKey = (String) data.getRowKey(series);
                    return "/SWWorkstationListView.do?criteria=" + hm.get(colKey) + "&selectedSite=" + siteId;
                }
            });
            renderer.setToolTipGenerator(new CategoryToolTipGenerator() {
                public String generateToolTip(CategoryDataset dataset, int row, int column) {
                    String colKey = (String) dataset.getColumnKey(column);
                    String rowKey = (String) dataset.getRowKey(row);
                    try {
                        // The tooltip ends up in the HTML image map, so the software name is
                        // HTML-encoded. If the encoder throws, the raw name is used instead.
                        return XSSEncoder.getInstance().encodeHTML(colKey) + " (" + dataset.getValue(rowKey, colKey).longValue() + ")";
                    } catch (Exception e) {
                        return colKey + " (" + dataset.getValue(rowKey, colKey).longValue() + ")";
                    }
                }
            });
            plot.setRenderer(renderer);
            CategoryAxis domainAxis = plot.getDomainAxis();
            // 0.5235987755982988 is π/6, so category labels are rotated upward by 30 degrees.
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
            domainAxis.setMaximumCategoryLabelLines(2);
            // The chart is 70 px wide per bar, but never narrower than 340 px below 7 bars. For
            // example, 3 bars give 340 px and 10 bars give 700 px, always at a height of 200 px.
            int width = colCount * 70;
            if (colCount < 7) {
                width = 340;
            }
            ChartUtilities.saveChartAsPNG(new File(directory + fileName), chart, width, 200, info);
        } catch (Exception e) {
            e.printStackTrace();
            DefaultPieDataset dataset = new DefaultPieDataset();
            PiePlot3D plot = new PiePlot3D(dataset);
            plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
            JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
            chart.setBackgroundPaint(Color.decode("#FFFFFF"));
            ChartUtilities.saveChartAsPNG(new File(directory + fileName), chart, 340, 200, info);
        }
        // The image map name must match the usemap attribute for bar links and tooltips to work.
        return ChartUtilities.getImageMap("swmeteringgraph", info) + "\n" + "<img border='0' usemap='#swmeteringgraph' src='/custom/customimages/" + fileName + "'>";
    }

    /**
     * This method is to return hash map containing PK as key and Purchased
     * License count as value
     *
     * @param site <code>Long</code> site.
     * @param softwareManufacturer <code>Long</code> manufacturer of the software.
     * @return <code>HashMap</code> returning hash map with ID as key and count
     * as value.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, boolean fetchCost) throws Exception {
        return getPurchasedLicensesCount(site, softwareManufacturer, null, fetchCost);
    }

    /**
     * This method is to return hash map containing PK as key and Purchased
     * License count as value
     *
     * @param site <code>Long</code> site.
     * @param softwareManufacturer <code>Long</code> manufacturer of the software.
     * @return <code>HashMap</code> returning hash map with ID as key and count
     * as value.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer) throws Exception {
        return getPurchasedLicensesCount(site, softwareManufacturer, null, false);
    }

    /**
     * This method is to return hash map containing PK as key and Purchased
     * License count as value
     *
     * @param site <code>Long</code> site.
     * @param softwareManufacturer <code>Long</code> manufacturer of the software.
     * @param pkValue <code>ArrayList</code> softwareIds.
     * @return <code>HashMap</code> returning hash map with ID as key and count
     * as value.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, ArrayList pkValue) throws Exception {
        return getPurchasedLicensesCount(site, softwareManufacturer, pkValue, false);
    }

    /**
     * This method is used to return hashmap containing Software Id and
     * corresponding Purchased Count
     *
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, ArrayList pkValues, boolean fetchCost) throws Exception {
        // Keys are Long software ids with Long purchased counts. When fetchCost is set, String
        // keys of the form id + "_cost" are added with Double values; for example, id 12 gives
        // "12_cost".
        HashMap swCountHash = new LinkedHashMap<Long, Long>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] swIds = {"SOFTWAREID"};
            Join join_swmfg = new Join("ComponentDefinitionSoftware", "SoftwareList", swIds, swIds, 1);
            sqImpl.addJoin(join_swmfg);
            Column cc = Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID");
            sqImpl.addSelectColumn(cc);
            Criteria criteria = null;
            if (softwareManufacturer != null && softwareManufacturer > 0) {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturer, 0);
                sqImpl.setCriteria(criteria);
            }
            String[] softwareId = {"SOFTWAREID"};
            // Without restricted access and with no positive site, purchased counts come from
            // SWComplianceDetails. Otherwise they come from the per-site table SWComplianceBySite.
            if (!ServiceDeskUtil.getInstance().isRestrictedAccess() && (site == null || site <= 0)) {
                Join join = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, 1);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceDetails", "PURCHASED");
                // MAX is needed because the query groups by SOFTWAREID. It is also unaffected by
                // the extra rows the cost joins add, whereas COST is summed over them.
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", softwareId, softwareId, 1);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES");
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);
                // With restricted access, the user's sites decide the rows and the site argument
                // is not used.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(), "SWComplianceBySite");
                } else {
                    // criteria is still null here when no manufacturer was given.
                    if (criteria != null) {
                        criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
                    } else {
                        criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
                    }
                    sqImpl.setCriteria(criteria);
                }
            }
            if (fetchCost) {
                Column c = Column.getColumn("ResourceCost", "COST");
                c = c.summation();
                c.setColumnName("PurchasedCost");
                sqImpl.addSelectColumn(c);

                String[] base = {"COMPONENTID"};
                String[] refer = {"COMPONENTID"};
                Join j0 = new Join("ComponentDefinitionSoftware", "Resources", base, refer, 1);
                sqImpl.addJoin(j0);

                base = new String[]{"RESOURCEID"};
                Join joinCost = new Join("Resources", "ResourceCost", base, base, 1);
                sqImpl.addJoin(joinCost);
            }
            Criteria cri = sqImpl.getCriteria();
            if (pkValues != null && pkValues.size() > 0) {
                // no criteria may have been set yet when neither manufacturer nor site is given
                if (cri == null) {
                    cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), 8);
                } else {
                    cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), 8);
                }
            }
            sqImpl.setCriteria(cri);
            List list = new ArrayList(1);
            list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            sqImpl.setRange(new Range(1, 0));
            Long swId = null;
            Long swCount = null;
            String costtext = "_cost";
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            conn = DBUtilities.getInstance().getConnection("Purchased License Count");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
            while (rs.next()) {
                swId = rs.getLong(1);
                swCount = rs.getLong(2);
                if (swId != null && swCount != null) {
                    swCountHash.put(swId, swCount);
                }
                if (fetchCost) {
                    // Column 3 is PurchasedCost, present only when fetchCost added it.
                    swCountHash.put(swId + costtext, rs.getDouble(3));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swCountHash;
    }

    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer) throws Exception {
        return getInstalledSoftwareCount(siteId, swManufacturer, false);
    }

    /**
     * This method is used to return hashmap containing Software Id and
     * corresponding Installed Count
     */
    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer, boolean fetchSoftwareName) throws Exception {
        // Only software of the "Managed" type is counted. Values are Long counts, or Strings when
        // fetchSoftwareName is set.
        HashMap installed = new LinkedHashMap<Long, Long>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Installed Software Count");
            stmt = conn.createStatement();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String[] swId = {"SOFTWAREID"};
            String tableName = "SWComplianceDetails";
            // The table used for INSTALLED follows the same rule as the purchased counts: the
            // global table without restricted access or a positive site, and SWComplianceBySite
            // otherwise.
            if (!ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null || siteId <= 0)) {
                Join join = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
                sql.addJoin(join);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", swId, swId, 1);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
                tableName = "SWComplianceBySite";
            }
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
            if (swManufacturer != null && swManufacturer > 0) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            }
            sql.setCriteria(criteria);
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (siteId != null && siteId > 0)) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId(), "SWComplianceBySite");
                } else {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
                    sql.setCriteria(criteria);
                }
            }
            sql.addSelectColumn(Column.getColumn(tableName, "INSTALLED"));
            if (fetchSoftwareName) {
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            }
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            rs = stmt.executeQuery(sqlQuery);
            String sep = ",";
            // The query is not grouped. When several per-site rows exist for one software, the
            // last row read wins.
            while (rs.next()) {
                if (!fetchSoftwareName) {
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED"));
                } else {
                    // The value is "count,name", for example "7,Some Tool". Names may contain
                    // commas, so only the first comma separates the count.
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED") + sep + rs.getString("SOFTWARENAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return installed;
    }

    public String getGraph(HttpServletRequest req) throws Exception {
        // A missing or non-numeric siteId or swManufacturer throws here, outside the try. The
        // caller then gets the exception and no fallback image is written.
        Long siteId = Long.valueOf(req.getParameter("siteId"));
        Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));

        String directory = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator;
        // The userId plus a millisecond timestamp keeps file names apart between users and between
        // requests.
        String fileName = ServiceDeskUtil.getInstance().getUserId() + "__" + System.currentTimeMillis() + ".png";
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        SDResourceBundle bnd = new SDResourceBundle(req);
        try {
            DefaultPieDataset dcd = getPieDataset(siteId, swManufacturer);
            Long compliant = (Long) dcd.getValue("Compliant");
            Long underLicensed = (Long) dcd.getValue("Under Licensed");
            Long overLicensed = (Long) dcd.getValue("Over Licensed");

            PiePlot3D plot = new PiePlot3D(dcd);
            plot.setSectionOutlinePaint(Color.decode("#FFFFFF"));
            plot.setDepthFactor(0.3f);

            // getPieDataset always sets all three keys to non-null Longs, so this unboxing cannot
            // fail. The background is painted white only when every count is zero. Otherwise it is
            // left unpainted so the transparent chart background shows through.
            if (compliant == 0 && underLicensed == 0 && overLicensed == 0) {
                plot.setBackgroundPaint(Color.decode("#FFFFFF"));
            } else {
                plot.setBackgroundImage(null);
                plot.setBackgroundPaint(null);
            }
            plot.setInteriorGap(0.4);
            plot.setOutlinePaint(null);
            // The bundle text holds the HTML apostrophe entity, which the chart would otherwise
            // draw literally.
            plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
            plot.setIgnoreNullValues(true);
            plot.setLabelGenerator(null);
            plot.setIgnoreZeroValues(false);

            // Section indices follow the key order set in getPieDataset: 0 is Compliant, 1 is
            // Under Licensed and 2 is Over Licensed. Reordering those setValue calls swaps the
            // colours.
            plot.setSectionPaint(0, new Color(166, 206, 56));
            plot.setSectionPaint(1, new Color(246, 139, 89));
            plot.setSectionPaint(2, new Color(125, 157, 202));
            plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1}"));

            // Each pie section links to the software list filtered by its compliance type
            plot.setURLGenerator(new StandardPieURLGenerator() {
                public String generateURL(PieDataset data, Comparable key, int pieIndex) {

                    String param = "/SoftwareListView.do?fromSoftwareHome=true&showZeroCount=false";
                    param = param + "&softwareManufacturer=" + swManufacturer;
                    param = param + "&site=" + siteId;
                    Long typeId = null;
                    try {
                        // If the lookup fails, typeId stays null and the URL carries swType=null.
                        typeId = new SoftwareRepository().getSoftwareTypeId("Managed");
                    } catch (Exception e) {
                    }
                    // 1, 2 and 3 are the same type ids getPieDataset reads. Any key other than the
                    // two licensed ones maps to 1.
                    Long swCompType = 1L;
                    if (key.equals("Under Licensed")) {
                        swCompType = 2L;
                    } else if (key.equals("Over Licensed")) {
                        swCompType = 3L;
                    }
                    return param + "&swType=" + typeId + "&swComplianceType=" + swCompType;
                }
            });
            JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
            chart.setBackgroundPaint(new Color(0f, 0f, 0f, 0.0f));
            // Cleanup runs before the new file is created, so this request's image is never among
            // those removed.
            deleteTempFiles(new File(directory), ServiceDeskUtil.getInstance().getUserId());
            File f = new File(directory + fileName);
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(f);
                // The ARGB image and alpha encoding keep the zero-alpha chart background
                // transparent in the PNG.
                BufferedImage bufferedImage = chart.createBufferedImage(360, 166, BufferedImage.TYPE_INT_ARGB, info);
                KeypointPNGEncoderAdapter encoder = new KeypointPNGEncoderAdapter();
                encoder.setEncodingAlpha(true);
                encoder.encode(bufferedImage, fout);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fout != null) {
                    fout.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            DefaultPieDataset dataset = new DefaultPieDataset();
            PiePlot3D plot = new PiePlot3D(dataset);
            plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
            JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
            chart.setBackgroundPaint(Color.decode("#FFFFFF"));
            ChartUtilities.saveChartAsPNG(new File(directory + fileName), chart, 300, 200, info);
        }
        // The map name must match the usemap value, and the src path mirrors the directory built
        // from the root dir.
        return ChartUtilities.getImageMap("compliancePieChart", info) + "\n<img border='0' usemap='#compliancePieChart' src='/custom/customimages/" + fileName + "'>";
    }

	public DefaultPieDataset getPieDataset(Long siteId, Long swManufacturer) throws Exception {
		String tableName = "SWComplianceDetails";
		String pkColumn = "SOFTWAREID";
		// A site id above 0 or equal to -2, or any restricted user, switches to per-site rows.
		if ((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			tableName = "SWComplianceBySite";
		}
		Long compliant = 0L;
		Long underLicensed = 0L;
		Long overLicensed = 0L;
		// In a restricted view across all sites, each type is counted by its own query on
		// SWComplianceBySite, because one software can carry different types in different sites.
		// The Compliant count is tested against a subquery of software that is over or under
		// licensed in some site. Over Licensed is tested against a subquery of software that is
		// under licensed. Under Licensed is tested against none.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null || siteId == -1)) {
			Criteria cri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant")), 0);
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
			Criteria tmpCri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), new Long[] { CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed"), CommonAssetUtil.getInstance()
							.getSWComplianceTypeId("Under Licensed")}, 8);
			subquery.setCriteria(tmpCri);
			Column dc = new DerivedColumn("SOFTWAREID", subquery);
			cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, 9);
			compliant = getCount(cri, siteId, swManufacturer);

			cri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed")), 0);
			underLicensed = getCount(cri, siteId, swManufacturer);

			cri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed")), 0);
			subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
			tmpCri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed")), 0);
			subquery.setCriteria(tmpCri);
			dc = new DerivedColumn("SOFTWAREID", subquery);
			cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, 9);
			overLicensed = getCount(cri, siteId, swManufacturer);
		} else {
			SelectQuery sql = getPieChartQuery(tableName, pkColumn, siteId, swManufacturer);
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			String query = RelationalAPI.getInstance().getSelectSQL(sql);
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			try {
				conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
				Long swCompTypeId = null;
				while (rs.next()) {
					// Type ids 1, 2 and 3 are fixed here, while the restricted branch looks them
					// up by name. Other ids are skipped, and a type with no row stays 0.
					swCompTypeId = rs.getLong(2);
					if (swCompTypeId == 1) {
						compliant = rs.getLong(1);
					} else if (swCompTypeId == 2) {
						underLicensed = rs.getLong(1);
					} else if (swCompTypeId == 3) {
						overLicensed = rs.getLong(1);
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			} finally {
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
		}
		// All three keys are always set, in this order, with non-null values; getGraph relies on
		// both the order and the values.
		DefaultPieDataset dcd = new DefaultPieDataset();
		dcd.setValue("Compliant", compliant);
		dcd.setValue("Under Licensed", underLicensed);
		dcd.setValue("Over Licensed", overLicensed);
		return dcd;
	}

	private Long getCount(Criteria cri, Long siteId, Long swManufacturer) throws Exception {
		String tableName = "SWComplianceBySite";
		String pkColumn = "SOFTWAREID";
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		Column column = Column.getColumn(tableName, pkColumn).distinct().count();
		column.setColumnName(pkColumn);
		column.setColumnAlias(pkColumn);
		column.setTableAlias(tableName);
		sql.addSelectColumn(column);
		// A null or empty site map adds no site filter.
		Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		if (restrictedSites != null && restrictedSites.size() > 0) {
			ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
			for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
				sites.add((Long) it.next());
			}
			Criteria tmpcri = new Criteria((Column.getColumn("SWComplianceBySite", "SITEID")), sites.toArray(), 8);
			if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				tmpcri = tmpcri.or((Column.getColumn("SWComplianceBySite", "SITEID")), null, 0);
			}
			cri = cri.and(tmpcri);
		}
		String[] swId = { "SOFTWAREID" };
		Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
		sql.addJoin(swList);
		if (swManufacturer != null && swManufacturer > 0) {
			cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
		}
		cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);

		// This is the same INSTALLED/TOTALSITELICENSES filter that getPieChartQuery adds for
		// SWComplianceBySite, so both paths count the same rows.
		Criteria zeroCount = new Criteria((Column.getColumn(tableName, "INSTALLED")), Long.valueOf(0), 5);
		zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(0), 5);
		zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(-1), 0);
		cri = cri.and(zeroCount);
		sql.setCriteria(cri);
		return getCount(sql);
	}

	/**
	 * Returns 0 when the query yields no row or fails; a failure is only logged.
	 */
	private Long getCount(SelectQuery sql) throws Exception {
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		String query = RelationalAPI.getInstance().getSelectSQL(sql);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Long count = 0L;
		try {
			conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return count;
	}

	private SelectQuery getPieChartQuery(String tableName, String pkColumn, Long siteId, Long swManufacturer) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		Column column = Column.getColumn(tableName, pkColumn).distinct().count();
		column.setColumnName(pkColumn);
		column.setColumnAlias(pkColumn);
		column.setTableAlias(tableName);
		sql.addSelectColumn(column);
		// The select order is fixed: column 1 is the distinct software count and column 2 the type
		// id, which is how getPieDataset reads them.
		sql.addSelectColumn(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
		List list = new ArrayList(1);
		list.add(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		Criteria cri = null;
		if (siteId != null && (siteId > 0 || siteId == -2)) {
			// A siteId of -2 becomes a SITEID null test, so only software not tied to any site is
			// counted.
			cri = new Criteria((Column.getColumn(tableName, "SITEID")), (siteId == -2 ? null : siteId), 0);
			Criteria criteria = new Criteria((Column.getColumn("SWComplianceBySite", "INSTALLED")), Long.valueOf(0), 5);
			criteria = criteria.or((Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")), Long.valueOf(0), 5);
			criteria = criteria.or((Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")), Long.valueOf(-1), 0);
			cri = cri.and(criteria);
		} else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if (restrictedSites != null && restrictedSites.size() > 0) {
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
					sites.add((Long) it.next());
				}
				cri = new Criteria((Column.getColumn("SWComplianceBySite", "SITEID")), sites.toArray(), 8);
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					cri = cri.or((Column.getColumn("SWComplianceBySite", "SITEID")), null, 0);
				}
			}
		} else {
			// This branch runs exactly when getPieDataset picked SWComplianceDetails, so that
			// table's columns are named directly.
			cri = new Criteria((Column.getColumn("SWComplianceDetails", "INSTALLED")), Long.valueOf(0), 5);
			cri = cri.or((Column.getColumn("SWComplianceDetails", "PURCHASED")), Long.valueOf(0), 5);
			cri = cri.or((Column.getColumn("SWComplianceDetails", "PURCHASED")), Long.valueOf(-1), 0);
		}
		String[] swId = { "SOFTWAREID" };
		Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
		sql.addJoin(swList);
		if (swManufacturer != null && swManufacturer > 0) {
			if (cri != null) {
				cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
			} else {
				cri = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
			}
		}
		// cri can still be null here, for a restricted user with no sites. The Managed type filter
		// is applied either way.
		if (cri != null) {
			cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
		} else {
			cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
		}
		if ("SWComplianceBySite".equals(tableName)) {
			Criteria zeroCount = new Criteria((Column.getColumn(tableName, "INSTALLED")), Long.valueOf(0), 5);
			zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(0), 5);
			zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(-1), 0);
			cri = cri.and(zeroCount);
		}
		sql.setCriteria(cri);
		return sql;
	}

    /**
     * Removes files and directories in the folder whose names contain "_" followed by userId. A
     * matched directory loses only its direct children before it is removed, and failed deletes
     * are ignored.
     */
    private void deleteTempFiles(File file, Long userId) {
        File[] tmp = file.listFiles();
        // listFiles returns null when the folder is missing or is not a directory.
        if (tmp == null) {
            return;
        }
        int len = tmp.length;
        for (int i = 0; i < len; i++) {
            if (tmp[i].getName().indexOf("_" + userId) >= 0) {
                if (tmp[i].isFile()) {
                    tmp[i].delete();
                } else {
                    File[] childs = tmp[i].listFiles();
                    if (childs != null && childs.length > 0) {
                        for (int j = 0; j < childs.length; j++) {
                            childs[j].delete();
                        }
                    }
                    tmp[i].delete();
                }
            }
        }
    }

	/**
	 * Returns null, not an empty array, when the fetched DataObject has no UserLicenseUsageInfo
	 * table. Otherwise the array holds one USERID per row, in iteration order.
	 */
	public Long[] getLicenseAllocatedUsers(Long licenseId) throws Exception {
		Long[] users = null;
		DataObject dObject = DataAccessUtil.getInstance().get("UserLicenseUsageInfo", new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"), licenseId, 0));
		if (dObject.containsTable("UserLicenseUsageInfo")) {
			int size = dObject.size("UserLicenseUsageInfo");
			int count = 0;
			users = new Long[size];
			Row row = null;
			for (Iterator it = dObject.getRows("UserLicenseUsageInfo"); it.hasNext();) {
				row = (Row) it.next();
				users[count++] = (Long) row.get("USERID");
			}
		}
		return users;
	}

    /**
     * Builds select queries that read one software entry along with its manufacturer, type, category,
     * suite, attachment and license compliance data.
     */

    /**
     * Returns a grouped query for one software, with license figures either totalled or per site
     * depending on access mode and the site chosen. selectedSiteId: null, 0 or -1 mean all sites,
     * -2 means no site, and a positive value means that site.
     */
    private SelectQuery getSoftwareCompleteQuery(Long softwareId, Long selectedSiteId) throws Exception {

        Table tb = Table.getTable("SoftwareList");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Range range = new Range(1, 0);

        sqImpl.setRange(range);

        ServiceDeskUtil sutil = ServiceDeskUtil.getInstance();

        // Every column is wrapped in MAX and grouped by SOFTWAREID so the one-to-many joins
        // (suites, attachments, site rows) fold into a single row per software. Each MAX is taken
        // on its own, so two values in the result can come from different joined rows.
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "SOFTWAREID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "SOFTWARENAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "DESCRIPTION")));
        // COST is present only when ServiceCatalog is enabled. Every later column shifts by one
        // position, so code reading results by index must check the same flag.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "COST")));
        }
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "NAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "LOGO")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPEID")));


        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPE")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "COMPLIANCETYPE")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SuiteSoftwares", "SWSUITEID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareAttachment", "ATTACHMENTID")));
        //License by Site condition
        if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && (selectedSiteId == null || selectedSiteId == -1L || selectedSiteId == 0L)) {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "PURCHASED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID")));
        } else {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SITEID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID")));
        }
        String[] baseTableColumns;
        String[] swId = {"SOFTWAREID"};
        String[] suiteSoftwareId = {"SUITESOFTWAREID"};
        Join j1_ext = new Join("SoftwareList", "SuiteSoftwares", swId, suiteSoftwareId, 1);
        sqImpl.addJoin(j1_ext);
        String[] componentId = {"COMPONENTID"};
        String[] resourceId = {"RESOURCEID"};
        baseTableColumns = new String[]{"SOFTWARETYPEID"};
        //Softwaretypeid join
        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j2);
        String[] swCategoryId = {"SOFTWARECATEGORYID"};
        Join j20 = new Join("SoftwareList", "SoftwareCategory", swCategoryId, swCategoryId, 1);
        sqImpl.addJoin(j20);
        Join softattach = new Join("SoftwareList", "SoftwareAttachment", swId, swId, 1);
        sqImpl.addJoin(softattach);
        //License by Site condition
        if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && (selectedSiteId == null || selectedSiteId == -1L || selectedSiteId == 0L)) {
            Join j6 = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
            sqImpl.addJoin(j6);
            baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
            // The join to SWComplianceType hangs off the compliance table joined just above and
            // needs that table to be in the query.
            Join join7 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
            sqImpl.addJoin(join7);
        } else {
            Join j6 = new Join("SoftwareList", "SWComplianceBySite", swId, swId, 1);
            sqImpl.addJoin(j6);
            baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
            Join join7 = new Join("SWComplianceBySite", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
            sqImpl.addJoin(join7);
        }
        baseTableColumns = new String[]{"SWMANUFACTURERID"};
        Join join8 = new Join("SoftwareList", "SoftwareManufacturer", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join8);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);

        //License by Site condition
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // Restricted access always joins SWComplianceBySite. A null or 0 site adds no site
            // filter here; -1 narrows to the current user's sites.
            if (selectedSiteId != null && selectedSiteId > 0L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, 0);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
            } else if (selectedSiteId != null && selectedSiteId == -1L) {

                Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());

                if (siteDetails != null && siteDetails.size() > 0) {
                    List userSites = new ArrayList(siteDetails.size());
                    for (Iterator it = siteDetails.keySet().iterator(); it.hasNext(); ) {
                        userSites.add(it.next());
                    }
                    // The keys of the user's site map are the site IDs matched against
                    // SWComplianceBySite.SITEID.
                    Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), 8);

                    // Holders of this role also see compliance rows that belong to no site, so
                    // null SITEID is OR-ed with the user's sites.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                    }
                    criteria = criteria.and(criTemp);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                }
            }
        } else {
            // Without restricted access, only a positive site or -2 reaches the SWComplianceBySite
            // join. Null, 0 and -1 use SWComplianceDetails and need no site filter.
            if (selectedSiteId != null && selectedSiteId > 0L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, 0);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
            }
        }
        sqImpl.setCriteria(criteria);
        // Grouping by SOFTWAREID alone works only because every selected column is an aggregate.
        List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        return sqImpl;
    }

    /**
     * Returns an ungrouped query for one software, using SWComplianceDetails with no site filter.
     * Because nothing is aggregated, several suites or attachments give one row per combination.
     */
    private SelectQuery getSoftwareBasicQuery(Long softwareId) throws Exception {

        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "DESCRIPTION"));
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "COST"));
        }
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "LOGO"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
        sqImpl.addSelectColumn(Column.getColumn("SuiteSoftwares", "SWSUITEID"));

        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));
        // Every column of SWComplianceDetails is read here, while the grouped query lists its
        // columns one by one.
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareAttachment", "ATTACHMENTID"));
        String[] baseTableColumns;

        String[] swId = {"SOFTWAREID"};
        String[] suiteSoftwareId = {"SUITESOFTWAREID"};
        Join j1_ext = new Join("SoftwareList", "SuiteSoftwares", swId, suiteSoftwareId, 1);
        sqImpl.addJoin(j1_ext);
        baseTableColumns = new String[]{"SOFTWARETYPEID"};
        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j2);
        String[] swCategoryId = {"SOFTWARECATEGORYID"};
        Join j20 = new Join("SoftwareList", "SoftwareCategory", swCategoryId, swCategoryId, 1);
        sqImpl.addJoin(j20);

        baseTableColumns = new String[]{"SWMANUFACTURERID"};
        Join join8 = new Join("SoftwareList", "SoftwareManufacturer", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join8);
        Join swComp = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
        sqImpl.addJoin(swComp);
        String[] swCompTypeId = {"SWCOMPLIANCETYPEID"};
        Join swCompType = new Join("SWComplianceDetails", "SWComplianceType", swCompTypeId, swCompTypeId, 1);
        sqImpl.addJoin(swCompType);
        Join softattach = new Join("SoftwareList", "SoftwareAttachment", swId, swId, 1);
        sqImpl.addJoin(softattach);

        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        sqImpl.setCriteria(criteria);
        return sqImpl;
    }

    /**
     * This method returns the details of software
     */
    public Properties getSoftwareCount(Long softwareId, Long selectedSiteId) throws Exception {
        // Every branch below sets exactly one of AVAILABLE, AVAILABLE_DOWNGRADE or
        // AVAILABLE_COMPANYWIDE_LICENSES. They are tried in this order: the compliance AVAILABLE
        // count, then organization licenses, then downgrade licenses for the site, then downgrade
        // licenses for resources in no site.
        SelectQuery sqImpl = getSoftwareCompleteQuery(softwareId, selectedSiteId);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Properties prop = new Properties();
        prop.put("ISREMOTESERVER", CommonAssetUtil.getInstance().isRemoteServer());
        if (!dObj.containsTable("SoftwareList")) {
            // From here on dObj holds the basic query result, so the suite, name, type, category
            // and attachment checks further down read that result instead.
            sqImpl = getSoftwareBasicQuery(softwareId);
            dObj = DataAccessUtil.getInstance().get(sqImpl);
            prop.put("COMPLIANCETYPE", "Compliant");
            prop.put("INSTALLED", 0L);
            prop.put("INSTALLATIONSCOUNT", 0L);
            Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
            if (organizationLicenseCount != 0L) {
                // A -1 organization count is copied into INSTALLATIONSCOUNT as well, the same -1
                // that getSoftwareBasicCount reports when any site row has a negative license
                // count.
                if (organizationLicenseCount == -1L) {
                    prop.put("INSTALLATIONSCOUNT", -1L);
                }
                prop.put("AVAILABLE_COMPANYWIDE_LICENSES", organizationLicenseCount);
            } else {
                Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                // The second lookup with -2 happens only for users with the 'Resources not in any
                // site' role, and is skipped when -2 was already the selected site.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && availableDowngrades == 0 && selectedSiteId != -2L) {   //If user is belongs to 'Resources not in any site' role, the available downgrade licenses are counted here by considering the softwares installed in machines with clientsite = null too.
                    availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                }
                if (availableDowngrades != 0L) {
                    if (availableDowngrades == -1L) {
                        prop.put("AVAILABLE_DOWNGRADE", -1L);
                    } else {
                        prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                    }
                } else {
                    prop.put("AVAILABLE", 0L);
                }
            }
        } else {
            // Without a SWComplianceType table COMPLIANCETYPE is left unset on this path. A null
            // type is stored as "NA".
            if (dObj.containsTable("SWComplianceType")) {
                Row scomp = dObj.getFirstRow("SWComplianceType");
                String complianceType = (String) scomp.get("COMPLIANCETYPE");
                prop.put("COMPLIANCETYPE", complianceType == null ? "NA" : complianceType);
            }
            if (dObj.containsTable("SWComplianceDetails")) {
                Row swcomp = dObj.getFirstRow("SWComplianceDetails");
                prop.put("INSTALLED", swcomp.get("INSTALLED"));
                prop.put("INSTALLATIONSCOUNT", swcomp.get("PURCHASED"));
                if ((Long) swcomp.get("AVAILABLE") != 0L) {   //if available already calc license available return it
                    prop.put("AVAILABLE", swcomp.get("AVAILABLE"));
                } else { //else downgrade licenses available 
                    Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                    // Unlike the role-gated lookups in the other branches, this fallback to -2
                    // runs for every user.
                    if (availableDowngrades == 0) {   //none found, so also count the downgrade licenses of machines with site = null
                        availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                    }
                    if (availableDowngrades != 0L) {
                        if (availableDowngrades == -1L) {
                            prop.put("AVAILABLE_DOWNGRADE", -1L);
                        } else {
                            prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                        }
                    } else {
                        prop.put("AVAILABLE", 0L);
                    }
                }
            } else if (dObj.containsTable("SWComplianceBySite")) {
                Row swcomp = dObj.getFirstRow("SWComplianceBySite");
                Long availableLicenses =  ((Long) swcomp.get("AVAILABLE")).longValue();
                // Under restricted access the first SWComplianceBySite row is not used. INSTALLED,
                // INSTALLATIONSCOUNT and availableLicenses are rebuilt by summing only the rows
                // the user's sites allow.
                if(!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    prop.put("INSTALLED", swcomp.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", swcomp.get("TOTALSITELICENSES"));
                }
                else {
                    Map data = getSoftwareBasicCount(softwareId, selectedSiteId);
                    prop.put("INSTALLED", data.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", data.get("TOTALSITELICENSES"));
                    availableLicenses = (Long) data.get("AVAILABLE");
                }
                if (availableLicenses != 0L) {   //if available site based license count available return it
                    prop.put("AVAILABLE", availableLicenses);
                } else {    //else organization licenses available
                    Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
                    if (organizationLicenseCount != 0L) {
                        if (organizationLicenseCount == -1L) {
                            prop.put("INSTALLATIONSCOUNT", -1L);
                        }
                        prop.put("AVAILABLE_COMPANYWIDE_LICENSES", organizationLicenseCount);
                    } else {   //else downgrade license available
                        Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                        if (availableDowngrades == 0) {   //none found, so also count the downgrade licenses of machines with site = null
                            availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                        }
                        if (availableDowngrades != 0) {
                            if (availableDowngrades == -1L) {
                                prop.put("AVAILABLE_DOWNGRADE", -1L);
                            } else {
                                prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                            }
                        } else {
                            prop.put("AVAILABLE", 0L);
                        }
                    }
                }
            } else {
                // With neither compliance table, installed and purchased counts are reported as 0
                // before the license fallbacks run.
                prop.put("INSTALLED", 0L);
                prop.put("INSTALLATIONSCOUNT", 0L);
                Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
                if (organizationLicenseCount != 0L) {
                    if (organizationLicenseCount == -1L) {
                        prop.put("INSTALLATIONSCOUNT", -1L);
                    }
                    prop.put("AVAILABLE_COMPANYWIDE_LICENSES", organizationLicenseCount);
                } else {
                    Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && availableDowngrades == 0 && selectedSiteId != -2L) {   //If user is belongs to 'Resources not in any site' role, the available downgrade licenses are counted here by considering the softwares installed in machines with clientsite = null too.
                        availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                    }
                    if (availableDowngrades == 0L && availableDowngrades != -1L) {
                        prop.put("AVAILABLE", 0L);
                    } else if (availableDowngrades == -1L) {
                        prop.put("AVAILABLE_DOWNGRADE", -1L);
                    } else {
                        prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                    }
                }
            }
        }
        prop.put("SOFTWAREID", softwareId);
        prop.put("ISSUITESOFTWARE", Boolean.FALSE);
        // When the software is itself a suite, its component rows come from a separate query;
        // otherwise it is checked for membership in a suite.
        if (dObj.containsTable("SuiteSoftwares")) {
            prop.put("ISSUITESOFTWARE", Boolean.TRUE);
            prop.put("SUITECOMPONENTSOFTWARES", getSuiteSoftwares(softwareId).getRows("SoftwareList"));
        } else {
            // ISSUITEMEMBER and the suite keys are set only when a suite id is found, and are left
            // absent otherwise.
            Long suiteId = getSuiteSoftwareId(softwareId);
            if (suiteId != null) {
                prop.put("ISSUITEMEMBER", Boolean.TRUE);
                prop.put("SUITENAME", CommonAssetUtil.getInstance().getSoftwareName(suiteId));
                prop.put("SUITEID", suiteId);
                prop.put("COMPONENTINSTALLEDCOUNT", getComponentSoftwareInstalledCount(softwareId, selectedSiteId));
            }
        }
        if (dObj.containsTable("SoftwareList")) {
            Row slist = (Row) dObj.getFirstRow("SoftwareList");
            prop.put("SOFTWARENAME", (String) slist.get("SOFTWARENAME"));
            if (dObj.containsTable("SoftwareManufacturer")) {
                Row manufacturerRow = (Row) dObj.getFirstRow("SoftwareManufacturer");
                prop.put("SWMANUFACTURERID", (Long) manufacturerRow.get("SWMANUFACTURERID"));
                prop.put("MANUFACTURERNAME", (String) manufacturerRow.get("NAME"));
                prop.put("LOGO", (String) manufacturerRow.get("LOGO"));
            }
            String description = (String) slist.get("DESCRIPTION");
            // A missing description is shown as "-".
            if (description == null) {
                description = "-";
            }
            prop.put("DESCRIPTION", description);
            // COST is added, formatted by the global number configuration, only when the
            // ServiceCatalog module is enabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                prop.put("COST", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) slist.get("COST")));
            }
        }
        if (dObj.containsTable("SoftwareType")) {
            Row stype = (Row) dObj.getFirstRow("SoftwareType");
            prop.put("SOFTWARETYPEID", stype.get("SOFTWARETYPEID"));
            prop.put("SOFTWARETYPE", stype.get("SOFTWARETYPE"));
        }
        if (dObj.containsTable("SoftwareCategory")) {
            Row scat = (Row) dObj.getFirstRow("SoftwareCategory");
            prop.put("SOFTWARECATEGORY", scat.get("SOFTWARECATEGORY"));
            prop.put("SOFTWARECATEGORYID", scat.get("SOFTWARECATEGORYID"));
        }

        // The presence of SoftwareAttachment only decides ISATTACHED; the attachment rows
        // themselves are loaded by a separate join query.
        if (dObj.containsTable("SoftwareAttachment")) {
            prop.put("SDeskAttachment", getSoftwareAttachments(softwareId).getRows("SDeskAttachment"));
            prop.put("ISATTACHED", Boolean.TRUE);
        } else {
            prop.put("ISATTACHED", Boolean.FALSE);
        }
        prop.put("LICENCEDCOUNT", getLicensedInstallationsCount(softwareId, selectedSiteId));
        prop.put("ISRESTRICTEDACCESS", ServiceDeskUtil.getInstance().isRestrictedAccess());
        return prop;
    }

    /**
     * Sums the SWComplianceBySite rows for the software over the requested sites. siteId is
     * compared unboxed, so it must be non-null.
     */
    private Map getSoftwareBasicCount(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        // Zero or any negative id other than -2 means all sites of the user. If the user has no
        // sites and lacks the role, no site filter is added at all.
        if(siteId <= 0 && siteId != -2L) { // all sites of the user
            Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if(siteDetails != null && siteDetails.size() > 0) {
                ArrayList userSites = new ArrayList(siteDetails.size());
                Iterator it = siteDetails.keySet().iterator();
                while(it.hasNext()) {
                    userSites.add(it.next());
                }
                Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                }
                criteria = criteria.and(criTemp);
            } 
            else {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                }
            }
        }
        else {
            // -2 selects the rows whose SITEID is null; any positive id selects that one site.
            criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), (siteId == -2L ? null : siteId), 0);
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Boolean isUnlimitedLicenseAvailable = Boolean.FALSE;
        Long purchased = 0L;
        Long installed = 0L;
        Long available = 0L;
        Long purchasedCount;
        // A negative TOTALSITELICENSES on any row makes the total -1 and forces AVAILABLE to 0.
        // For example, rows (licenses 5, installed 3, available 2) and (-1, 2, 0) give INSTALLED
        // 5, TOTALSITELICENSES -1, AVAILABLE 0. Rows (5, 3, 2) and (10, 4, 6) give 5+10=15
        // licenses, 3+4=7 installed and 2+6=8 available.
        if(dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            Iterator it = dObj.getRows("SWComplianceBySite");
            while(it.hasNext()) {
                row = (Row) it.next();
                purchasedCount = (Long) row.get("TOTALSITELICENSES");
                installed += (Long) row.get("INSTALLED");
                if(purchasedCount < 0) {
                    isUnlimitedLicenseAvailable = Boolean.TRUE;
                }
                else {
                    purchased += purchasedCount;
                }
                available += (Long) row.get("AVAILABLE");
            }
            if (isUnlimitedLicenseAvailable) {
                available = 0L;
            }
        }
        Map data = new LinkedHashMap();
        data.put("INSTALLED", installed);
        if(isUnlimitedLicenseAvailable) {
            data.put("TOTALSITELICENSES", -1L);
        }
        else {
            data.put("TOTALSITELICENSES", (Long) purchased);
        }
        data.put("AVAILABLE", available);
        return data;
    }

    /**
     * Returns the SDeskAttachment rows linked to the software through SoftwareAttachment on
     * ATTACHMENTID.
     */
    private DataObject getSoftwareAttachments(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareAttachment"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));
        String[] attachId = {"ATTACHMENTID"};
        Join join = new Join("SoftwareAttachment", "SDeskAttachment", attachId, attachId, 1);
        sql.addJoin(join);
        Criteria attachCri = new Criteria(Column.getColumn("SoftwareAttachment", "SOFTWAREID"), softwareId, 0);
        sql.setCriteria(attachCri);
        DataObject dObject = (DataObject) DataAccessUtil.getInstance().get(sql);
        return dObject;
    }

    public Long getLicensedInstallationsCount(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
        // Only SoftwareInfo rows whose LICENSEID meets this null criterion are counted as licensed
        // installations.
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
        // Under restricted access the site tables are always joined. A null id, or one that is not
        // positive, -1 or -2, then adds no site filter.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) { // restricted site access
            ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
            if (siteId != null && siteId > 0) { // a specific site
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
            } else if (siteId != null && siteId == -2) { // resources not in any site
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
            } else if (siteId != null && siteId == -1) { // All sites
                Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                if (siteDetails != null && siteDetails.size() > 0) {
                    ArrayList userSites = new ArrayList(siteDetails.size());
                    Iterator it = siteDetails.keySet().iterator();
                    while (it.hasNext()) {
                        userSites.add(it.next());
                    }
                    Criteria criTemp = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), userSites.toArray(), 8);
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        criTemp = criTemp.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                    }
                    criteria = criteria.and(criTemp);
                } else {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                    }
                }
            }
        } else {
            // Without restricted access, a null id, -1 or any other non-positive id except -2
            // skips the site join and counts installations across the whole organization.
            if (siteId != null && siteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
            } else if (siteId != null && siteId == -2) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
            }
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            // The count is the number of SoftwareInfo rows returned; no rows gives 0.
            return new Long(dObj.size("SoftwareInfo"));
        }
        return 0L;
    }

    /**
     * Adds one SOFTWAREID per matching SoftwareInfo row, so a software installed several times
     * appears several times in the list.
     */
    public ArrayList getLicensedSoftwares(Long componentId) throws Exception {
        ArrayList list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        String[] swId = {"SOFTWAREID"};
        Join sgm = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, 1);
        sql.addJoin(sgm);
        Join sinf = new Join("SoftwareList", "SoftwareInfo", swId, swId, 1);
        sql.addJoin(sinf);
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
        cri = cri.and(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            Iterator it = dObj.getRows("SoftwareInfo");
            while (it.hasNext()) {
                list.add((Long) ((Row) it.next()).get("SOFTWAREID"));
            }
        }
        return list;
    }

    /**
     * This method calls the method to return the CAL information of software.
     */
    public Properties getCALInformation(Long softwareId, Long selectedSiteId) throws Exception {
        // Delegates with null as the third argument.
        return getCALInformation(softwareId, selectedSiteId, null);
    }

    /**
     * Builds the queries and lookups for software license and compliance screens. Every filter on a
     * table assumes that table was joined into the same query earlier in the method.
     */

	/*
    *____________________________________________________________________________
    * This Method is used for fetching the available CAL license
    * for that software.
    *____________________________________________________________________________
    *
    * @param  The Software id
    * @return The Properties object
    */
	public Properties getCALInformation(Long softwareId,Long selectedSiteId,Long licenseId) throws Exception{
		Properties prop = new Properties();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        String componentId[] = {"COMPONENTID"};
        String resourceId[] = {"COMPONENTID"};
        Join j0 = new Join("ComponentDefinitionSoftware", "Resources", componentId, resourceId, 1);
        sqImpl.addJoin(j0);
        
        String resid[] = {"RESOURCEID"};
        Join j_swLicense = new Join("Resources", "SoftwareLicenses",
        		resid, resid, 1);
        sqImpl.addJoin(j_swLicense);
               
        String licenseTypeId[] = {"LICENSETYPEID"};
        Join swLicenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes",
        		licenseTypeId, licenseTypeId, 1);
        sqImpl.addJoin(swLicenseType);
        
        String trackId[] = {"TRACKBYID"};
        Join swLicenseTrack = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking",
        		trackId, trackId, 1);
        sqImpl.addJoin(swLicenseTrack);
        
        String licId[] = {"LICENSEID"};
        // ClientAccessLicense is keyed by LICENSEID, which holds the license's RESOURCEID, so the
        // two column names differ here.
        Join cal = new Join("SoftwareLicenses", "ClientAccessLicense",
        		resid, licId, 1);
        sqImpl.addJoin(cal);
        
        String swLicOptions[] = {"LICENSEOPTIONID"};
        Join swlicop = new Join("SoftwareLicenses", "SoftwareLicenseOptions",
        		swLicOptions, swLicOptions, 1);
        sqImpl.addJoin(swlicop);
        
        Join organ = new Join("SoftwareLicenses", "OrganizationLicenses",
        		resid, resid, 1);
        sqImpl.addJoin(organ);
        
        String swIds[] ={"SOFTWAREID"};
        Join slist= new Join("ComponentDefinitionSoftware","SoftwareList",swIds,swIds,1);
        sqImpl.addJoin(slist);
        
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        // Only licenses whose license type is tracked by "CAL" contribute rows.
        criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 0);
        
        if(licenseId != null){
        	criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
        }
        
        sqImpl.setCriteria(criteria);
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){			          
            ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID", "Resources");                
	        if(selectedSiteId != null && selectedSiteId > 0){
	           ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,selectedSiteId);
	        }
	        else if(selectedSiteId != null && selectedSiteId == -2){
	        	// addSiteCriteria and addSiteTables change the query's own criteria, so the local
	        	// variable is read back before anything is added to it.
	        	criteria = sqImpl.getCriteria();
				// This method never joins ResourceLocation itself, so this null-site condition
				// depends on addSiteTables having run just above.
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
	            sqImpl.setCriteria(criteria);	            
	        }
	        else{                
	           // Without a selected site, restricted users are limited to their own sites.
	           ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
	        }
        }
        else if(selectedSiteId != null && selectedSiteId > 0){
            ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID","Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,selectedSiteId);        
        }        
        else if(selectedSiteId != null && selectedSiteId == -2){
        	ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID", "Resources");
        	criteria = sqImpl.getCriteria();
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
            sqImpl.setCriteria(criteria);
        }
        
        	// This condition is ORed onto whatever site filtering was applied above. Matching rows
        	// for this software are therefore kept whatever their site. When no licenseId is
        	// given, only rows with an OrganizationLicenses entry get this bypass.
        	criteria = sqImpl.getCriteria();
        	Criteria swcri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        	if(licenseId != null){
        		swcri = swcri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
	        }else{
	        	swcri = swcri.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
	        }
        	swcri = swcri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 0);
        	criteria = criteria.or(swcri);
        	sqImpl.setCriteria(criteria);
        	
        List list = new ArrayList(3);
		list.add(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
		// Grouping by license option is skipped for a single license. That license's rows then
		// fold into one group per CAL license.
		if(licenseId == null){
			list.add(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
		}
		list.add(Column.getColumn("ClientAccessLicense", "LICENSEID"));
		GroupByClause gbc = new GroupByClause(list);
		sqImpl.setGroupByClause(gbc);
		// Each aggregate keeps its original table, column and alias names. The rows read below can
		// then be fetched as "ClientAccessLicense", "SoftwareLicenseOptions" and so on, under
		// their plain column names.
		Column cc=Column.getColumn("SoftwareLicenses", "RESOURCEID");
		cc=cc.maximum();
		cc.setColumnName("RESOURCEID");
		cc.setColumnAlias("RESOURCEID");
		cc.setTableAlias("SoftwareLicenses");
		sqImpl.addSelectColumn(cc);
		
		cc=Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID");
		cc=cc.maximum();
		cc.setColumnName("LICENSEOPTIONID");
		cc.setColumnAlias("LICENSEOPTIONID");
		cc.setTableAlias("SoftwareLicenseOptions");
		sqImpl.addSelectColumn(cc);
		
		Column c=Column.getColumn("ClientAccessLicense", "NOOFCAL");
		c=c.summation();
		c.setColumnName("NOOFCAL");
		c.setColumnAlias("NOOFCAL");
		c.setTableAlias("ClientAccessLicense");
		sqImpl.addSelectColumn(c);
		
		c=Column.getColumn("ClientAccessLicense", "LICENSEID");
		c=c.maximum();
		c.setColumnName("LICENSEID");
		c.setColumnAlias("LICENSEID");
		c.setTableAlias("ClientAccessLicense");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("SoftwareLicenseOptions", "OPTIONNAME")).maximum();
		c.setColumnAlias("OPTIONNAME");
		c.setTableAlias("SoftwareLicenseOptions");
		c.setColumnName("OPTIONNAME");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("ComponentDefinitionSoftware", "COMPONENTID")).maximum();
		c.setColumnAlias("COMPONENTID");
		c.setTableAlias("ComponentDefinitionSoftware");
		c.setColumnName("COMPONENTID");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("SoftwareList", "SOFTWAREID")).maximum();
		c.setColumnName("SOFTWAREID");
		c.setColumnAlias("SOFTWAREID");
		c.setTableAlias("SoftwareList");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("SoftwareList", "SWMANUFACTURERID")).maximum();
		c.setColumnName("SWMANUFACTURERID");
		c.setColumnAlias("SWMANUFACTURERID");
		c.setTableAlias("SoftwareList");
		sqImpl.addSelectColumn(c);
		
		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		Row row = null;
		ArrayList licIds = new ArrayList();
		if(dObject.containsTable("ClientAccessLicense")){
			// A row without NOOFCAL counts as one CAL. For example, rows with 5, null and 10 give
			// 16.
			Long purchasedCAL = new Long(0);
			Iterator it = dObject.getRows("ClientAccessLicense");
			while(it.hasNext()){
				row = (Row) it.next();
				// These LICENSEIDs drive the usage count below. If the list stays empty, the count
				// query is skipped and INSTALLEDCAL stays 0.
				licIds.add(row.get("LICENSEID"));
				if(row != null && row.get("NOOFCAL") != null){
					purchasedCAL = purchasedCAL + (Long)row.get("NOOFCAL");
				} else{
					purchasedCAL++;
				}
			}
			prop.put("PURCHASEDCAL", purchasedCAL);
		}
		
		prop.put("ISPERPROCESSOR", Boolean.FALSE);
		if(dObject.containsTable("SoftwareLicenseOptions")){
			// LICENSEOPTIONID and LICENSEOPTION come from the first row only. ISPERPROCESSOR
			// instead checks every option row for "Per Processor".
			row = dObject.getFirstRow("SoftwareLicenseOptions");
			
			if(row != null && row.get("OPTIONNAME") != null){
				prop.put("LICENSEOPTIONID", row.get("LICENSEOPTIONID"));
				prop.put("LICENSEOPTION", row.get("OPTIONNAME"));
				Criteria tempCri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), "Per Processor", 0);
				if( dObject.getRow("SoftwareLicenseOptions",tempCri) != null){
					prop.put("ISPERPROCESSOR", Boolean.TRUE);
				}	
			}else{
				// "-" marks a missing option name. LICENSEOPTIONID is left unset in that case.
				prop.put("LICENSEOPTION", "-");	
			}
		}
		if(dObject.containsTable("ComponentDefinitionSoftware")){
			row = dObject.getFirstRow("ComponentDefinitionSoftware");
			if(row != null && row.get("COMPONENTID") != null){
				prop.put("COMPONENTID",row.get("COMPONENTID"));
			}else{
				// 0 stands for "no component" when the row or its COMPONENTID is absent.
				prop.put("COMPONENTID",new Long(0));
			}
		}
		if(dObject.containsTable("SoftwareList")){
			row = dObject.getFirstRow("SoftwareList");
			if(row != null){
				prop.put("SWMANUFACTURERID",row.get("SWMANUFACTURERID"));
			}
		}
		
		
		Integer installedCount = new Integer(0);
		if(licIds.size() > 0){
			sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
			c = Column.getColumn("CALUsageInfo", "USAGEINFOID");
			// Counts CALUsageInfo rows across all collected licenses. The count comes back under
			// the USAGEINFOID name and is read as an Integer.
			c = c.count();
			c.setColumnName("USAGEINFOID");
			c.setColumnAlias("USAGEINFOID");
			c.setTableAlias("CALUsageInfo");
			sqImpl.addSelectColumn(c);
			
			criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licIds.toArray(), 8);
			sqImpl.setCriteria(criteria);
			dObject = DataAccessUtil.getInstance().get(sqImpl);
						
			if(dObject.containsTable("CALUsageInfo")){
				row = dObject.getFirstRow("CALUsageInfo");
				if(row != null && row.get("USAGEINFOID") != null){
					installedCount = (Integer) row.get("USAGEINFOID");
				}
			}
		}
		
		prop.put("INSTALLEDCAL", installedCount);		
		return prop;
		
	}

	/*
	 *____________________________________________________________________________
	 * The list of all software.
	 *____________________________________________________________________________ 
	 * @return The SelectQuery object
	 */	
	public SelectQuery getSoftwareSelectQuery(Long swTypeId,String searchString,Long swComplianceType,Long site,Long swManufacturer) throws Exception {
		  
		  Table tb = Table.getTable("SoftwareList");
		  SelectQuery sqImpl = new SelectQueryImpl(tb);
		  // Only the first page of 25 rows is fetched. Callers that page must replace this range.
		  Range range = new Range(1,25);
		  sqImpl.setRange(range);
	      
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME","Manufacturer"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE","Type"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY","Category"));
		   sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE","ComplianceType"));
	         
	      String baseTableColumns[] = null;
	      // Per-site figures come from SWComplianceBySite whenever a site is given (other than -1)
	      // or access is restricted. Otherwise the organization-wide SWComplianceDetails is used.
	      // Both branches expose the same column aliases, so the result columns do not change.
	      if(( site!=null && (site ==null || site!=-1)) || ServiceDeskUtil.getInstance().isRestrictedAccess()){ 
			   String[] softwareId = {"SOFTWAREID"};
			   Join j8 = new Join("SoftwareList", "SWComplianceBySite",softwareId, softwareId, 1);
			   sqImpl.addJoin(j8);
			   baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
		       Join j6 = new Join("SWComplianceBySite", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
		       sqImpl.addJoin(j6);
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES","Purchased"));
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED", "Installed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED", "Allocated"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE", "Available"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED", "FrequentlyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED", "OccasionallyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "RARELYUSED", "RarelyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));				       
		   }
	       else{		  
	    	   String[] softwareId = {"SOFTWAREID"};
			   Join j8 = new Join("SoftwareList", "SWComplianceDetails",softwareId, softwareId, 1);
			   sqImpl.addJoin(j8);
			   baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
		       Join j6 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
		       sqImpl.addJoin(j6);
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED", "Purchased"));
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "INSTALLED", "Installed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATED", "Allocated"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE", "Available"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED", "FrequentlyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED", "OccasionallyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "RARELYUSED", "RarelyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));	   
	       }
	      baseTableColumns = new String[]{"SOFTWARETYPEID"};  
	       
	      sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"),true));
	      
          Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
          sqImpl.addJoin(j2);
          
          baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
          Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, 1);
          sqImpl.addJoin(j4);
          
          String[] mfgId = {"SWMANUFACTURERID"};
          Join j7 = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, 1);
          sqImpl.addJoin(j7);
          
          Criteria criteria = null;
          
	      if(swTypeId!=null){
	          criteria =  new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, 0);      
	      }
	      if(searchString!=null){
	          // Matches the search text anywhere in the name.
	          criteria  = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*"+searchString+"*", 2,false);
	      }
	      
	      if(swManufacturer!=null && swManufacturer>0){
	    	  if(criteria!=null){
	    		  criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"),swManufacturer,0);
	    	  }else{
	    		  criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"),swManufacturer,0);
	    	  }
	      }
	      if(ServiceDeskUtil.getInstance().isRestrictedAccess()){	 
  		   Criteria criTemp = null;
	       // The user's site ids are the keys of this map.
	       Map siteDetails  = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	       if(siteDetails != null && siteDetails.size()>0 ){
	           ArrayList userSites = new ArrayList(siteDetails.size());
	           for(Iterator it = siteDetails.keySet().iterator();it.hasNext();){
	           	userSites.add(it.next());
	           }
	           criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), 8);
	           // Users with this role also see rows that have no site.
	           if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
	               criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"),null, 0);
	           }						       
	       }else if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ){
	       	if(criteria != null){
	       		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),null, 0);
	       	}
	       	else{
	       		criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
	       	}
	       }
	       if(criTemp!=null){
	       	if(criteria!=null)
	       		criteria = criteria.and(criTemp);
	       	else
	       		criteria = criTemp;
	       }
		}
	    // A positive site narrows to that site's row in SWComplianceBySite. The compliance type
	    // filter then applies to that same per-site row.
	    if(site!=null && site >0){
	       	if(criteria != null){
	    		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),site, 0);
	    	}
	       	else{
	       		criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
	       	}
	       	if(swComplianceType!=null)
	       		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    }else if(ServiceDeskUtil.getInstance().isRestrictedAccess() && swComplianceType!=null){
	    	if(criteria != null)
	    		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    	else
	    		criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    }else if(swComplianceType!=null){
	    	if(criteria != null)
	    		criteria  = criteria.and(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    	else
	    		criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    }
	    sqImpl.setCriteria(criteria);
	    return sqImpl;
	}

	  /*
     *____________________________________________________________________________
     * The list of all the agreements for a particular software.
     *____________________________________________________________________________ 
     * @param  The Software id
     * @return The SelectQuery object
     */	
	public SelectQuery getAllAgreements(Long softwareId, Long expirein,String mfgId) throws Exception{
		SelectQuery agreementQuery = getAllAgreements(softwareId, expirein);
		if(mfgId != null)
		{
			Criteria agreementCriteria = agreementQuery.getCriteria();
			// The base query may carry no criteria, so the filter either starts the criteria or is
			// ANDed on.
			if(agreementCriteria == null)
			{
				agreementCriteria=new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), 0);
			}
			else
			{
				agreementCriteria = agreementCriteria.and(new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), 0));
			}
			agreementQuery.setCriteria(agreementCriteria);
		}
		return agreementQuery;
	}

	/**
	 * Returns software categories sorted by name, as id/name pairs. The list is cached under
	 * "SWCategoryList" against the SoftwareCategory table.
	 */
	public ArrayList getAllSWCategory() throws Exception{
		ArrayList list= new ArrayList();
		List tableNames = new ArrayList();
		tableNames.add("SoftwareCategory");
		list = (ArrayList)CacheManager.getCacheRepository().getFromCache("SWCategoryList",tableNames,true);
		if (list != null) {
			  return list;
		 }
		list= new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		sql.addSelectColumn(Column.getColumn("SoftwareCategory","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), true));
		DataObject swCategoryDo=DataAccessUtil.getInstance().get(sql);
		if(swCategoryDo.containsTable("SoftwareCategory")){
			Iterator it=swCategoryDo.getRows("SoftwareCategory");
			while(it.hasNext()){
				CommonListForm clf=new CommonListForm();
				Row swCategoryRow=(Row)it.next();
				Long swCategoryId=(Long)swCategoryRow.get("SOFTWARECATEGORYID");
				String swCategory=(String)swCategoryRow.get("SOFTWARECATEGORY");
				clf=new CommonListForm();
				clf.setId(swCategoryId.toString());
				clf.setName(swCategory);
				list.add(clf);
			}
			// The cache is filled only when categories exist. An empty result is queried again on
			// the next call.
			CacheManager.getCacheRepository().addToCache("SWCategoryList",list,tableNames);
		}
		return list;
	}

	/**
	 * Same as getAllSWCategory, for software types, cached under "SWTypeList".
	 */
	public ArrayList getAllSWType() throws Exception{
		ArrayList list= new ArrayList();
		List tableNames = new ArrayList();
		tableNames.add("SoftwareType");
		list = (ArrayList)CacheManager.getCacheRepository().getFromCache("SWTypeList",tableNames,true);
		if (list != null) {
			  return list;
		 }
		list= new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
		sql.addSelectColumn(Column.getColumn("SoftwareType","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"), true));
		DataObject swTypeDo=DataAccessUtil.getInstance().get(sql);
		if(swTypeDo.containsTable("SoftwareType")){
			Iterator it=swTypeDo.getRows("SoftwareType");
			while(it.hasNext()){
				CommonListForm clf=new CommonListForm();
				Row swTypeRow=(Row)it.next();
				Long swTypeId=(Long)swTypeRow.get("SOFTWARETYPEID");
				String swType=(String)swTypeRow.get("SOFTWARETYPE");
				clf=new CommonListForm();
				clf.setId(swTypeId.toString());
				clf.setName(swType);
				list.add(clf);
			}
			// The cache is filled only when types exist, so an empty table is re-queried each
			// time.
			CacheManager.getCacheRepository().addToCache("SWTypeList",list,tableNames);
		}
		return list;
		
	}

	public void updateSoftwareManufacturer(Long softwareId,Long manufacturerID) throws Exception {

		try{
			
			List<Long> allSoftwareIds = null;
			// For a suite, its component IDs are processed too, with the suite itself inserted
			// first. Any other software is handled alone.
			if(CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)){
				allSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
				allSoftwareIds.add(0, softwareId);
			}else{
				allSoftwareIds = new ArrayList<Long>(1);
				allSoftwareIds.add(softwareId);
			}

			//if the software is suite component, then we shall not update the software manufacturer and also software license->license type. 
			if(!CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId)){
				for(Long tempSoftwareId : allSoftwareIds){
					// License types are moved before the manufacturer column is changed. If this
					// throws, the software keeps its old manufacturer.
					updateSWLicenseType(tempSoftwareId,manufacturerID);
					UpdateQuery uquery = new UpdateQueryImpl("SoftwareList");
					Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), tempSoftwareId, 0);
					uquery.setCriteria(cri);
					uquery.setUpdateColumn("SWMANUFACTURERID", manufacturerID);
					ResourcesUtil.getInstance().update(uquery);
				}
			}
		}catch(Exception ex){
			// The trace is printed and the same exception is rethrown, so callers still see the
			// failure.
			ex.printStackTrace();
			throw ex;
		}
	}

	private void updateSWLicenseType(Long softwareId,Long manufacturerID) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String[] compIds = {"COMPONENTID"};
		Join join1 = new Join("ComponentDefinitionSoftware", "Resources", compIds, compIds, 1);
		sql.addJoin(join1);
		
		String[] resIds = {"RESOURCEID"};
		Join join2 = new Join("Resources", "SoftwareLicenses", resIds, resIds, 1);
		sql.addJoin(join2);
		
		String[] swLicType = {"LICENSETYPEID"};
		Join join3 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", swLicType, swLicType, 1);
		sql.addJoin(join3);
		
		String[] swLicOption = {"LICENSEOPTIONID"};
		Join join4 = new Join("SoftwareLicenses", "SoftwareLicenseOptions", swLicOption, swLicOption, 1);
		sql.addJoin(join4);

		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
		sql.setCriteria(cri);

		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","*"));
		
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		
		// The table is present only when some license is tied to this software. With none, nothing
		// is changed.
		if (dObj.containsTable("SoftwareLicenses")) {//Only for associated cases.
			
			// Fetched once per software and reused for every license, so types created in the loop
			// are not in it.
			DataObject mfgLicenseTypes = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), manufacturerID, 0));
			Row row = null;
			for (Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) {
				row = (Row) it.next();
				Long licenseTypeId = getLicenseTypeId((Long) row.get("LICENSETYPEID"), manufacturerID, mfgLicenseTypes, dObj);
				// A null result leaves that license's type and option untouched.
				if(licenseTypeId != null){
					// The type must be written before the option. updateLicenseOption only updates
					// rows whose LICENSETYPEID already equals the new type.
					updateLicenseType((Long) row.get("RESOURCEID"), licenseTypeId);
					updateLicenseOption((Long) row.get("RESOURCEID"), (Long) row.get("LICENSEOPTIONID"), licenseTypeId,dObj);
				}
			}
		}
	}

	private Long getLicenseTypeId(Long licenseTypeId,Long manufacturerId,DataObject mfgLicenseTypes,DataObject allLicenseDetails) throws Exception {

		Long typeId = null;
		
		Row row = allLicenseDetails.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"), licenseTypeId, 0));
		
		// When the manufacturer already has types, the first one matching LICENSETYPE and all
		// eight attributes is reused, and a copy is made only if none matches. If the source type
		// row is missing, the result is null.
		if(mfgLicenseTypes !=  null && mfgLicenseTypes.containsTable("SoftwareLicenseTypes")){
			
			if(row != null){
				
				Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), (String)row.get("LICENSETYPE"), 0,false);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"), (Long)row.get("TRACKBYID"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"), (Long)row.get("INSTALLATIONTYPEID"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"), (Long)row.get("USERACCESSTYPEID"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"), (Boolean)row.get("ISPERPETUAL"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"), (Boolean)row.get("ISFREELICENSE"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"), (Boolean)row.get("ISFREESUPPORT"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"), (Boolean)row.get("ISCOMPANYWIDE"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"), (Boolean)row.get("ISNODELOCKED"), 0);
				
				Row liceneTypeRow = mfgLicenseTypes.getRow("SoftwareLicenseTypes", cri);
				
				if(liceneTypeRow != null){
					typeId = (Long) liceneTypeRow.get("LICENSETYPEID");
				}else{
					typeId = addLicenseType(row,manufacturerId); 
				}
			}
			
		}else{
			
			if(row != null){
				
				// When the manufacturer has no types, a type with CREATEDBY set is always copied.
				// Otherwise, an existing type with the same attributes and no manufacturer is
				// reused. If no such type exists, the result is null.
				if(row.get("CREATEDBY") != null){
					typeId = addLicenseType(row,manufacturerId); 
				}else{
					
					Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), (String)row.get("LICENSETYPE"), 0,false);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"), (Long)row.get("TRACKBYID"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"), (Long)row.get("INSTALLATIONTYPEID"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"), (Long)row.get("USERACCESSTYPEID"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"), (Boolean)row.get("ISPERPETUAL"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"), (Boolean)row.get("ISFREELICENSE"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"), (Boolean)row.get("ISFREESUPPORT"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"), (Boolean)row.get("ISCOMPANYWIDE"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"), (Boolean)row.get("ISNODELOCKED"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), null, 0);
					
					DataObject tmpObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
					
					if(tmpObj != null && tmpObj.containsTable("SoftwareLicenseTypes")){
						typeId = (Long)tmpObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
					}
				}
			}
		}
		
		return typeId;
	}

	/**
	 * Copies the source type's attributes under the given manufacturer and returns the new
	 * LICENSETYPEID. Error code 1001 is turned into a message naming the manufacturer. Other data
	 * errors are rethrown unchanged.
	 */
	private Long addLicenseType(Row row,Long manufacturerId) throws Exception {
		
		try{
			DataObject ltypeObj = ResourcesUtil.getInstance().constructDataObject();
			Row newRow = new Row("SoftwareLicenseTypes");
			newRow.set("LICENSETYPE", row.get("LICENSETYPE"));
			newRow.set("DISPLAYNAME", row.get("DISPLAYNAME"));
			newRow.set("SWMANUFACTURERID", manufacturerId);
			newRow.set("TRACKBYID", row.get("TRACKBYID"));
			newRow.set("INSTALLATIONTYPEID", row.get("INSTALLATIONTYPEID"));
			newRow.set("USERACCESSTYPEID", row.get("USERACCESSTYPEID"));
			newRow.set("CREATEDBY", row.get("CREATEDBY"));
			newRow.set("ISPERPETUAL", row.get("ISPERPETUAL"));
			newRow.set("ISFREELICENSE", row.get("ISFREELICENSE"));
			newRow.set("ISFREESUPPORT", row.get("ISFREESUPPORT"));
			newRow.set("ISCOMPANYWIDE", row.get("ISCOMPANYWIDE"));
			newRow.set("ISNODELOCKED", row.get("ISNODELOCKED"));
			ltypeObj.addRow(newRow);
			ltypeObj = ResourcesUtil.getInstance().add(ltypeObj);
			return (Long) ltypeObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
		}catch(DataAccessException dae){
			if(dae.getErrorCode() == 1001){
				throw new Exception("Same set of conflicted custom license type(s) is exists for the manufacturer '"+getSoftwareManufacturerName(manufacturerId)+"'.\nSo Kindly remove the newly created Custom License Type(s) for the manufacturer '"+getSoftwareManufacturerName(manufacturerId)+"' and then try again.");
			}else{
				throw dae;
			}
		}
	}

	private void updateLicenseType(Long resourceId,Long licenseTypeId) throws Exception {
		
		UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, 0);
		uquery.setCriteria(cri);
		uquery.setUpdateColumn("LICENSETYPEID", licenseTypeId);
		ResourcesUtil.getInstance().update(uquery);
	}

	private void updateLicenseOption(Long resourceId,Long licenseOptionId,Long licenseTypeId,DataObject allLicenseOptions) throws Exception {
		
		// The option name comes from the rows prefetched in updateSWLicenseType. A license with no
		// option there keeps its option ID.
		Row row = allLicenseOptions.getRow("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"), licenseOptionId, 0));
		
		if(row != null){
			
			String optionName = (String) row.get("OPTIONNAME");
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"), optionName, 0,false);
			cri = cri.and(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"), licenseTypeId, 0);
			// Reuses the option with the same name under the new type, or creates it. Repeated
			// runs therefore do not add duplicate options.
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
			
			Long newOptionId = null;
			if (dObj != null && dObj.containsTable("SoftwareLicenseOptions")) {
				newOptionId = (Long) dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			} else {
				Row myrow = new Row("SoftwareLicenseOptions");
				myrow.set("LICENSETYPEID", licenseTypeId);
				myrow.set("OPTIONNAME", optionName);
				DataObject swLicOption = ResourcesUtil.getInstance().constructDataObject();
				swLicOption.addRow(myrow);
				swLicOption = ResourcesUtil.getInstance().add(swLicOption);
				newOptionId = (Long) swLicOption.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			}
			
			if(newOptionId != null){
				
				UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
				cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, 0);
				cri = cri.and(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"), licenseTypeId, 0);
				uquery.setCriteria(cri);
				uquery.setUpdateColumn("LICENSEOPTIONID", newOptionId);
				ResourcesUtil.getInstance().update(uquery);
			}
		}
	}

	public Hashtable getSWManufacturerListForCI() throws Exception
	{
		List tableName = new ArrayList(1); 
		tableName.add("SoftwareManufacturer");
		tableName.add("SoftwareList");
		// The table list is passed with the cache key. On a miss, the query result is stored under
		// the same key for later calls.
		DataObject swMfgDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SWMFGLISTFORCI", tableName, true);
		if(swMfgDO == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
			String[] swmanf_Id = {"SWMANUFACTURERID"};
			Join join = new Join("SoftwareManufacturer","SoftwareList", swmanf_Id, swmanf_Id, 2);
			sql.addJoin(join);
		    Criteria cr = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, 1);
		    sql.setCriteria(cr);
			sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
			sql.addSortColumn(new SortColumn(new Column("SoftwareManufacturer", "NAME"), true));
			swMfgDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("SWMFGLISTFORCI",swMfgDO,tableName);
		}
		// A Hashtable keeps no order, so the NAME sort above is lost. A Hashtable also rejects
		// nulls, so a manufacturer with a null NAME would throw NullPointerException here.
		Hashtable swHt = new Hashtable();
		if(swMfgDO.containsTable("SoftwareManufacturer"))
		{
			Iterator swManfRows = swMfgDO.getRows("SoftwareManufacturer");
			while (swManfRows.hasNext())
			{
				Row swManfRow = (Row) swManfRows.next();
				Long swManfId = (Long) swManfRow.get("SWMANUFACTURERID");
				String name = (String) swManfRow.get("NAME");
				swHt.put(swManfId, name);
			}
		}
		return swHt;
	}

	/**
	 * Single-suite lookup with no rule: rows are grouped per workstation without a count filter.
	 */
	public SelectQuery getSuiteInstallations(Long suiteSoftwareId,Long siteId) throws Exception {
		
		return getSuiteInstallations(new Long[]{suiteSoftwareId}, siteId, null);
	}

	public Long[] getSuiteInstallationIds(Long[] softwareIds,Long siteId,Long suiteRuleId) throws Exception {
		
		SelectQuery sql = getSuiteInstallations(softwareIds, siteId, suiteRuleId);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Returns null, not an empty array, when no workstation matches. Callers must check for
		// null.
		Long[] workstationIds = null;
		if(dObj.containsTable("SystemInfo")){
			// Sized from the row count, so each WORKSTATIONID fills exactly one slot.
			workstationIds = new Long[dObj.size("SystemInfo")];
			int index = 0;
			for(Iterator it=dObj.getRows("SystemInfo");it.hasNext();){
				workstationIds[index++] = (Long) ((Row)it.next()).get("WORKSTATIONID");
			}
		}
		return workstationIds;
	}

	public SelectQuery getSuiteInstallations(Long[] softwareIds,Long siteId,Long suiteRuleId) throws Exception {
		
		String tableName = "SoftwareList";
		// The mode test here is repeated at 308, 375 and 385. With a rule and several IDs, the
		// query starts from SoftwareList and matches all IDs. Otherwise it starts from
		// SuiteSoftwares and uses only softwareIds[0] as the suite. All four tests must stay in
		// step. softwareIds must be non-null and non-empty.
		if(suiteRuleId == null || softwareIds.length == 1){
			tableName = "SuiteSoftwares";
		}
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		
		String[] swId = {"SOFTWAREID"};
		
		if(suiteRuleId == null || softwareIds.length == 1){
			Join join = new Join("SuiteSoftwares", "SoftwareList", swId, swId, 1);
			sql.addJoin(join);
		}
		
		Join join2 = new Join("SoftwareList", "SoftwareInfo", swId, swId, 1);
		sql.addJoin(join2);
		
		String[] wsId = {"WORKSTATIONID"};
		Join join3 = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, 1);
		sql.addJoin(join3);
		
		String[] resId = {"RESOURCEID"};
		Join join4 = new Join("SoftwareInfo","ResourceOwner",wsId,resId,1);
		sql.addJoin(join4);
		
		String[] userId = { "USERID" };
		String[] user_Id = { "USER_ID" };
		Join join5 = new Join("ResourceOwner", "AaaUser", userId, user_Id, 1);
		sql.addJoin(join5);
		
		String[] deptId = { "DEPTID" };
		Join join6 = new Join("ResourceOwner", "DepartmentDefinition", deptId,deptId, 1);
		sql.addJoin(join6);

		Join resLoc = new Join("SystemInfo","ResourceLocation",wsId,resId,1);
		sql.addJoin(resLoc);
		
		String[] site = { "SITEID" };
		String[] org = { "ORG_ID" };
		Join siteJoin = new Join("ResourceLocation", "SDOrganization", site,org, 1);
		sql.addJoin(siteJoin);
		
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		
		// The query groups on WORKSTATIONID alone, so every other selected column is wrapped in an
		// aggregate. The aliases keep the result column names equal to the plain names.
		Column wsName = new Column("SystemInfo", "WORKSTATIONNAME").maximum();
		wsName.setColumnName("WORKSTATIONNAME");
		wsName.setColumnAlias("WORKSTATIONNAME");
		wsName.setTableAlias("SystemInfo");
		sql.addSelectColumn(wsName);

		Column countColumn = new Column("SoftwareInfo", "SOFTWAREINFOID").count();
		countColumn.setColumnAlias("InstalledCount");
		countColumn.setColumnName("SOFTWAREINFOID");
		countColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(countColumn);
		
		Column userColumn = new Column("AaaUser", "FIRST_NAME").maximum();
		userColumn.setColumnAlias("FIRST_NAME");
		userColumn.setColumnName("FIRST_NAME");
		userColumn.setTableAlias("AaaUser");
		sql.addSelectColumn(userColumn);
		
		Column deptColumn = new Column("DepartmentDefinition", "DEPTNAME").maximum();
		deptColumn.setColumnAlias("DEPTNAME");
		deptColumn.setColumnName("DEPTNAME");
		deptColumn.setTableAlias("DepartmentDefinition");
		sql.addSelectColumn(deptColumn);	
		
		Column siteColumn = new Column("SDOrganization", "NAME").maximum();
		siteColumn.setColumnAlias("NAME");
		siteColumn.setColumnName("NAME");
		siteColumn.setTableAlias("SDOrganization");
		sql.addSelectColumn(siteColumn);	
		
		Criteria cri = null;
		
		if(suiteRuleId != null && softwareIds.length != 1){
			cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, 8);
			
		}else{
			cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareIds[0], 0);
		}
		
		// Only installations not flagged as suite installations and with no license attached are
		// counted.
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, 0);
		cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
		
		// Suite mode only. In rule mode with several IDs, workstations are not filtered on having
		// any of the listed software.
		if(suiteRuleId == null || softwareIds.length == 1){
			
			// leave out workstations that already have the suite software itself installed
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareIds[0], 0);
			subquery.setCriteria(tmpCri);
			Column queryObj = new DerivedColumn("WORKSTATIONID", subquery);
			cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), queryObj, 9);			
		}
		
		sql.setCriteria(cri);
		
		updateSiteCriteriaForSoftware(sql, siteId,true);
		
		sql.addSortColumn(new SortColumn(countColumn, false));

		List list = new ArrayList(1);
        list.add(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		GroupByClause gbc = null;
		
		if(suiteRuleId == null){
			gbc = new GroupByClause(list);
		}else{
			
			Criteria havingCriteria = null;
			
			// A rule ID of zero or below still groups by workstation but adds no HAVING filter. A
			// positive value is compared against the installed count.
			if(suiteRuleId > 0){
				havingCriteria = new Criteria(countColumn, suiteRuleId, 4);
			}
			
			gbc = new GroupByClause(list,havingCriteria);
		}
		
		sql.setGroupByClause(gbc);	
		sql.setRange(new Range(1, 0));
		
		return sql;
	}

	/**
	 * For each component of the suite swId, marks the unlicensed, non-suite installations on the
	 * given workstations as suite installations. It then installs the suite on those workstations
	 * that lack it.
	 */
	public void updateAsSuiteInstallation(Long swId, Long[] wsIds)  throws Exception{
		DataObject suiteSWObj = getSuiteSoftwares(swId);
		if(suiteSWObj.containsTable("SoftwareList")){
			Long suiteSwId = null;
			ArrayList<Long> ws = new ArrayList<Long>();
			Iterator its = suiteSWObj.getRows("SoftwareList");
			while(its.hasNext()){
				suiteSwId = (Long)((Row)its.next()).get("SOFTWAREID");
				Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),suiteSwId,QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsIds,QueryConstants.IN);
				cri = cri.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"), Boolean.FALSE, QueryConstants.EQUAL);
				DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
				if(dObj.containsTable("SoftwareInfo")){
					Row row = null;
					Long wsId = null;
					Iterator it = dObj.getRows("SoftwareInfo");
					while(it.hasNext()){
						row = (Row)it.next();
						wsId = (Long)row.get("WORKSTATIONID");
						// A workstation is queued once even if several suite components are found
						// on it. It is skipped if the suite itself already has a SoftwareInfo row
						// there, licensed or not.
						if(!ws.contains(wsId)  && !isAlreadyInstalled(wsId, swId))
							ws.add(wsId);
						// The component row is marked as part of the suite whether or not its
						// workstation was queued.
						row.set("ISSUITEINSTALLATION", Boolean.TRUE);
						dObj.updateRow(row);
					}
					ResourcesUtil.getInstance().update(dObj);
				}
			}
			if(ws.size()>0){
				Long[] workstationIds = new Long[ws.size()];
				int index = 0;
				Iterator it = ws.iterator();
				while(it.hasNext()){
					workstationIds[index++]=(Long)it.next();
				}
				// Installs the suite swId itself on the queued workstations; the component rows
				// were already saved per component above.
				new SoftwareFactory().addSoftwareInstallation(workstationIds,new Long[]{swId});
			}
		}
	}

	/**
	 * True when the workstation has any SoftwareInfo row for the software, licensed or not.
	 */
	private boolean isAlreadyInstalled(Long workstationId,Long softwareId)throws Exception{
	        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
	        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
	        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
	        criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if(dObject.containsTable("SoftwareInfo")){
				return true;
			}
			return false;
	}

	public DataObject getSuiteInstallationDetails(Long softwareId,Long workstationId) throws Exception{
		DataObject suiteSWObj = getSuiteSoftwares(softwareId);
		Long[] suiteSwIds = null;
		if(suiteSWObj.containsTable("SoftwareList")){
			suiteSwIds = new Long[suiteSWObj.size("SoftwareList")];
			int i=0;
			Iterator its = suiteSWObj.getRows("SoftwareList");
			while(its.hasNext()){
				suiteSwIds[i++] = (Long)((Row)its.next()).get("SOFTWAREID");
			}
		}
		DataObject dObject = getSuiteInstallationDetails(suiteSwIds,workstationId);
		// With no usable workstation id, the suite's component list itself is returned.
		if(dObject == null){
			dObject = suiteSWObj;
		}
		return dObject;
	}

	public DataObject getSuiteInstallationDetails(Long[] softwareIds,Long workstationId) throws Exception{
		// A null or non-positive workstation id gives null instead of running a query.
		if(workstationId != null && workstationId > 0){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"));
			sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
			sql.addSelectColumn(Column.getColumn("SoftwareList","PRODUCTVERSION"));

			sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","SOFTWAREINFOID"));
			sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTKEY"));

			String[] softwareID = {"SOFTWAREID"};
			Join slist = new Join("SoftwareInfo","SoftwareList",softwareID,softwareID,1);
			sql.addJoin(slist);

			String[] swInfoID = {"SOFTWAREINFOID"};
			Join swKeyInfo = new Join("SoftwareInfo","SWInstallationKeyInfo",swInfoID,swInfoID,1);
			sql.addJoin(swKeyInfo);

			Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),softwareIds,QueryConstants.IN);
			cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),workstationId,QueryConstants.EQUAL);
			// Only installations without a license are returned.
			cri = cri.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,QueryConstants.EQUAL);
			sql.setCriteria(cri);
			return DataAccessUtil.getInstance().get(sql);
		}
		return null;
	}

	public Long getSWComplianceTypeId(String swComplianceType) throws Exception{
		return CommonAssetUtil.getInstance().getSWComplianceTypeId(swComplianceType);
	}

	public void updateSoftwareType(String softName, Long swId)throws Exception{
	       if(softName != null){
	                // Copy the type of the same software without its " (...)" edition suffix
	                int index = softName.lastIndexOf(" (");
	                if(index != -1){
	                        // Only the last " (" starts the suffix, so "Editor (Pro) (x64)" is
	                        // looked up as "Editor (Pro)".
	                        String swWithoutEdition = softName.substring(0,index);
	                        DataObject softwareDO = AssetUtil.getInstance().getAllSoftware();
	                        Long swTypeId = (Long)softwareDO.getValue("SoftwareList","SOFTWARETYPEID",new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), swWithoutEdition, 0,false));
	                        Long ciTypeId = (Long)softwareDO.getValue("SoftwareList","CITYPEID",new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), swWithoutEdition, 0,false));
	                        // CITYPEID is copied together with the type even when it is null.
	                        // Nothing is changed when the base name has no type.
	                        if(swTypeId != null){
	                        	UpdateQuery uq =    new UpdateQueryImpl("SoftwareList");
	                    		uq.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId , QueryConstants.EQUAL));
	                    		uq.setUpdateColumn("SOFTWARETYPEID", swTypeId);
	                    		uq.setUpdateColumn("CITYPEID",ciTypeId);
	                    		ResourcesUtil.getInstance().update(uq);
	                        }
	                }
	       }
	}

	/**
	 * Loads one installation with its workstation, owners, owner names and manufacturer. The
	 * result is both the notification payload and the source of the owner row.
	 */
	private DataObject getSoftwareDetailsForNotification(Long softwareInfoId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] swId = {"SOFTWAREID"};
		Join sijoin = new Join("SoftwareList","SoftwareInfo",swId,swId,1);
		sql.addJoin(sijoin);

		String[] wsId = {"WORKSTATIONID"};
		Join wsjoin = new Join("SoftwareInfo","SystemInfo",wsId,wsId,1);
		sql.addJoin(wsjoin);

		String[] resId = {"RESOURCEID"};
		Join resJoin = new Join("SystemInfo","ResourceOwner",wsId,resId,2);
		sql.addJoin(resJoin);

		String[] userID = {"USERID"};
		String[] user_ID = {"USER_ID"};
		Join resuJoin = new Join("ResourceOwner","AaaUser",userID,user_ID,2);
		sql.addJoin(resuJoin);

		String[] mfgId = {"SWMANUFACTURERID"};
		Join resMfg = new Join("SoftwareList","SoftwareManufacturer",mfgId,mfgId,2);
		sql.addJoin(resMfg);

		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","LOCATION"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILECREATEDTIME"));

		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));

		sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));

		sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));

		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","NAME"));

		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"), softwareInfoId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sql);
	}

        public void notifyProhibitedSoftwares(){
                try{
                        // Does nothing unless notifying users of prohibited software is turned on.
                        if(ServiceDeskUtil.getInstance().getAssetNotification("notifyProhibitedSWToUsers")){
                        	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
	                 	String[] swId = {"SOFTWAREID"};
				Join sijoin = new Join("SoftwareList","SoftwareInfo",swId,swId,1);
				sql.addJoin(sijoin);
				sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
				sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
				sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
				Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Prohibited"),QueryConstants.EQUAL);
				sql.setCriteria(cri);
                                DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if(dObject.containsTable("SoftwareInfo")){
					Long softwareInfoId = null;
                        		Long workstationId = null;
                        		Long softwareId = null;
                        		Long userId = null;
                        		Row row = null;
                        		HashMap allProhibitedInstallations = getNotifiedProhibitedInstallations();
                        		ArrayList alreadyNotifiedSoftwares = (ArrayList)allProhibitedInstallations.get("NOTIFIED");
                        		ArrayList nonNotifiedSoftwares = (ArrayList)allProhibitedInstallations.get("NONNOTIFIED");
	                        	DataObject descObj = null;
        	               		if(dObject.containsTable("SoftwareInfo")){
        	                        	descObj = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "notifyProhibitedSWToUsers", QueryConstants.EQUAL));
        	                	}
                        		// Without a NotificationContent row for this type, no notification
                        		// is sent and nothing is recorded.
                        		if(descObj != null && descObj.containsTable("NotificationContent")){
                        			Iterator it = dObject.getRows("SoftwareInfo");
                        			while(it.hasNext()){
                        				row = (Row)it.next();
				                        softwareInfoId = (Long)row.get("SOFTWAREINFOID");
				                        // Installations with a stored notification id are never
				                        // notified again.
				                        if(alreadyNotifiedSoftwares.contains(softwareInfoId)){
				                                continue;
				                        }
				                        workstationId = (Long)row.get("WORKSTATIONID");
				                        DataObject  prohibitedSwDetails = getSoftwareDetailsForNotification(softwareInfoId);
				                        // Only the first owner row of the workstation is used.
				                        // Installations on workstations with no owner get no
				                        // notification and no SoftwareNotification row, so they
				                        // are checked again on every run.
				                        Row userRow = prohibitedSwDetails.getRow("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),workstationId,QueryConstants.EQUAL));
				                        if(userRow != null){
					                        userId = (Long)userRow.get("USERID");
					                        Vector notificationIDs = NotificationFactory.getInstance().sendNotification("notifyProhibitedSWToUsers",prohibitedSwDetails,userId);
					                        Long notificationId = null;
					                        // When sendNotification returns no ids, the row is
					                        // stored with a null notification id. That puts the
					                        // installation back in the not-notified list on the
					                        // next run, so it is tried again.
					                        if(notificationIDs.size() > 0){
					                        	notificationId = new Long(notificationIDs.get(0).toString());
					                        }
					                        // An existing SoftwareNotification row with no
					                        // notification id is updated rather than a second row
					                        // added, so each installation keeps one row.
					                        if(nonNotifiedSoftwares.contains(softwareInfoId)){
					                        	UpdateQuery uquery = new UpdateQueryImpl("SoftwareNotification");
					                        	uquery.setCriteria(new Criteria(new Column("SoftwareNotification", "SOFTWAREINFOID"), softwareInfoId, QueryConstants.EQUAL));
					                  	       	uquery.setUpdateColumn("NOTIFICATIONID", notificationId);
					                  	       	ResourcesUtil.getInstance().update(uquery);
					                        }
					                        else{
					                                DataObject newNotificationObj = ResourcesUtil.getInstance().constructDataObject();
					                                Row notiObj = new Row("SoftwareNotification");
					                                notiObj.set("SOFTWAREINFOID", softwareInfoId);
					                                notiObj.set("NOTIFICATIONID",notificationId);
					                                newNotificationObj.addRow(notiObj);
					                                ResourcesUtil.getInstance().add(newNotificationObj);
					                        }
				                	}
				        	}
			        	}
		        	}
                	}
                        
                }catch(Exception exp){
                        // All failures are printed and logged, never thrown to the caller.
                        exp.printStackTrace();
                        try{
	                        ServiceDeskUtil.getInstance().populateErrorLog("Software",exp.getMessage(),"");
                        }catch(Exception exp1){
                        	exp1.printStackTrace();
                        }
                }
        }

        /**
         * Splits SoftwareNotification rows by whether NOTIFICATIONID is set. NOTIFIED and
         * NONNOTIFIED each hold SOFTWAREINFOID values.
         */
        private HashMap getNotifiedProhibitedInstallations(){
        	HashMap hash = new LinkedHashMap(2);
        	ArrayList alreadyNotifiedSoftwares = new ArrayList();
        	ArrayList nonNotifiedSoftwares = new ArrayList();
        	try{
	        	DataObject dObject = DataAccessUtil.getInstance().get("SoftwareNotification", (Criteria) null);
	        	Row row = null;
	        	Iterator it = dObject.getRows("SoftwareNotification");
	        	while(it.hasNext()){
	        		row = (Row)it.next();
	        		if(row.get("NOTIFICATIONID") != null){
		        		alreadyNotifiedSoftwares.add((Long)row.get("SOFTWAREINFOID"));
		        	}
		        	else{
		        		nonNotifiedSoftwares.add((Long)row.get("SOFTWAREINFOID"));
		        	}
	        	}
        	}
        	catch(Exception exp){
        		// On a read failure both lists come back empty. Every prohibited installation is
        		// then treated as never notified and gets a new SoftwareNotification row.
        		exp.printStackTrace();
        	}
        	hash.put("NOTIFIED",alreadyNotifiedSoftwares);
        	hash.put("NONNOTIFIED",nonNotifiedSoftwares);
        	return hash;
        }

        private Long getSuiteSoftwareId(Long softwareId) throws Exception{
        	Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
	        DataObject dObj = DataAccessUtil.getInstance().get("SuiteSoftwares", cri);
        	if(dObj.containsTable("SuiteSoftwares")){
        		// Only the first row is used if the software appears in several suites; null when
        		// it is in none.
        		return (Long)dObj.getFirstRow("SuiteSoftwares").get("SUITESOFTWAREID");
        	}
        	return null;
        }             

        /**
         * Returns "success" or a localized message, and also adds the outcome message to the
         * request.
         */
        public String handleRemoveLicense(Long[] installationIds,HttpServletRequest request)throws Exception{
		String status="success";
		SDResourceBundle bnd = new SDResourceBundle(request);
		if(installationIds==null || installationIds.length==0){
			// With nothing selected, the localized prompt is returned instead of "success".
			return (bnd.getString("sdp.inventory.listviewWS&SW.jsSelect"));
		}
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installationIds, QueryConstants.IN);
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			DataObject swInfoDO = DataAccessUtil.getInstance().get(sql);
			ArrayList deallocatedLicenses = new ArrayList();
			if(swInfoDO.containsTable("SoftwareInfo")){
	                                Row deallrow =  null;
					Iterator it = swInfoDO.getRows("SoftwareInfo");
					while(it.hasNext()){
						 deallrow = 	(Row)it.next();
						 // Installations without a license add a null entry here, and the list
						 // still goes into the IN criteria below.
						 deallocatedLicenses.add((Long)deallrow.get("LICENSEID"));
					}
					// Clears the license on every selected installation in one update.
					swInfoDO.set("SoftwareInfo", "LICENSEID", null);
					swInfoDO = ResourcesUtil.getInstance().update(swInfoDO);
			}
             
             //Downgrade licenses implementation
             if(deallocatedLicenses.size()>0){
                 DataObject nodeLockedDO = DataAccessUtil.getInstance().get("NodeLockedLicenses", new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), deallocatedLicenses.toArray(), QueryConstants.IN));
                 if(nodeLockedDO.containsTable("NodeLockedLicenses")){
                     Row nodeLockedRow = null;
                     
                     DataObject downgradeLicensesDO = null;
                     new SoftwareLicenseRepository();
                     for(Iterator it = nodeLockedDO.getRows("NodeLockedLicenses"); it.hasNext();){
                         nodeLockedRow = (Row)it.next();
                         downgradeLicensesDO = CommonAssetUtil.getInstance().getDowngradeLicenses((Long)nodeLockedRow.get("LICENSEID"));
                         if(downgradeLicensesDO.containsTable("DowngradeLicenses")){
                             for(Iterator itr= downgradeLicensesDO.getRows("DowngradeLicenses"); itr.hasNext();){
                                 deallocatedLicenses.add((Long)((Row)itr.next()).get("DOWNGRADEDLICENSEID"));
                             }
                         }
                     }
                     // Deletes the node-locked rows of the deallocated licenses and of the
                     // downgrade licenses of those that are node-locked. This runs only when at
                     // least one deallocated license has a node-locked row.
                     ResourcesUtil.getInstance().delete(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), deallocatedLicenses.toArray(), QueryConstants.IN));
                 }
             }
			String msg= bnd.getString("sdp.swdetailspage.workstation.swlicense.deallocate.success");
			AssetUtil.addSuccessMessage(request, msg);
		}
		catch(Exception e){
			// Any failure, including one after the licenses were cleared, returns the failure
			// message as the status.
			String msg=bnd.getString("sdp.swdetailspage.workstation.swdelete.problem");
			status=msg;
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.addFailureMessage(request, msg, true);
		}
		return status;
	}

        /**
         * Counts installations whose license is one of the upgrades recorded for the given base
         * license.
         */
        public Long getUpgradeLicensesAllocatedCount(Long licenseId) throws Exception{
         SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
         Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
         // The count is aliased to SOFTWAREINFOID so it can be read back as that column of the
         // first SoftwareInfo row below.
         col.setColumnAlias("SOFTWAREINFOID");
         col.setColumnName("SOFTWAREINFOID");
         col.setTableAlias("SoftwareInfo");
         sql.addSelectColumn(col);
         SelectQuery subquery = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
         subquery.addSelectColumn(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"));
         Criteria tmpCri = new Criteria(Column.getColumn("UpgradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
         subquery.setCriteria(tmpCri);
         Column dc = new DerivedColumn("UPGRADEDLICENSEID", subquery);
         Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), dc, QueryConstants.IN);
         sql.setCriteria(criteria);
         DataObject dObj = DataAccessUtil.getInstance().get(sql);
         if(dObj.containsTable("SoftwareInfo")){
            // Example: base license 10 was upgraded to 11 and 12, three installations hold 11 and
            // two hold 12, so the count is 5.
            return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
         }
         // No result row gives 0 rather than null.
         return 0l;

        }

    /**
     * Query and delete helpers for software products, suites, downgrade licenses and the per-type
     * license summary.
     */

	/**
	 * Returns the licenses registered as downgrades of the given base license, each joined through
	 * its resource to its software definition.
	 */
	public DataObject getDowngradeLicenseDetails(Long licenseId)
	throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses","BASELICENSEID"), licenseId, QueryConstants.EQUAL));
		String[] baseLicenseId = {"DOWNGRADEDLICENSEID"};
		String[] resId = {"RESOURCEID"};
		Join swlicense = new Join("DowngradeLicenses","SoftwareLicenses", baseLicenseId, resId, 1);
		sql.addJoin(swlicense);
		Join res = new Join("SoftwareLicenses","Resources", resId, resId, 1);
		sql.addJoin(res);
		String[] compId = {"COMPONENTID"};
		Join cds = new Join("Resources","ComponentDefinitionSoftware", compId, compId, 1);
		sql.addJoin(cds);
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public Long getDowngradeLicensesAllocatedCount(Long licenseId)
	throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
		// The alias, name and table alias are set so the count can be read back at line 71 as
		// SoftwareInfo.SOFTWAREINFOID.
		col.setColumnAlias("SOFTWAREINFOID");
		col.setColumnName("SOFTWAREINFOID");
		col.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(col);
		// installations whose license is one of the downgrades of the given base license
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		subquery.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
		subquery.setCriteria(tmpCri);
		Column dc = new DerivedColumn("DOWNGRADEDLICENSEID", subquery);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), dc, QueryConstants.IN);
		sql.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// When the result holds no SoftwareInfo row, the count is reported as 0.
		if (dObj.containsTable("SoftwareInfo"))
		{
			return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
		}
		return 0L;
	}

	private void removeSoftwareProduct(Long softwareId)throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("ComponentDefinitionSoftware",new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL));
		// Deleting the product (Application) linked with the software
		if (!dObj.containsTable("ComponentDefinitionSoftware"))
		{
			return;
		}
		// Only the first linked component is deleted. Any further rows for the same software are
		// left in place.
		Long compId = (Long) dObj.getFirstRow("ComponentDefinitionSoftware").get("COMPONENTID");
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),compId,QueryConstants.EQUAL));
	}

	/**
	 * Deletes the given softwares along with their products and suite installations
	 * @param softwareList ids of the softwares to delete
	 */
	public void deleteSoftwares(ArrayList<Long> softwareList)
	throws Exception
	{
		if (softwareList == null || softwareList.size() <= 0)
		{
			return;
		}
		Criteria cri = null;
		for (Long softwareId : softwareList)
		{
			cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			// The product is removed before the SoftwareList row is deleted at line 119.
			removeSoftwareProduct(softwareId);
			List<Long> suiteComponentSoftwares = null;
			// Suite members are collected before the SoftwareList row is deleted, so the lookup
			// sees the suite as it stood.
			if (CommonAssetUtil.getInstance().isSuiteSoftware(softwareId))
			{
				suiteComponentSoftwares = new ArrayList<Long>();
				DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails();
				if (dObject.containsTable("SuiteSoftwares"))
				{
					Row row = null;
					Iterator it = dObject.getRows("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL));
					while(it.hasNext())
					{
						row = (Row) it.next();
						suiteComponentSoftwares.add((Long) row.get("SOFTWAREID"));
					}
				}
			}
			ResourcesUtil.getInstance().delete(cri);
			if (suiteComponentSoftwares != null && suiteComponentSoftwares.size() > 0)
			{
				// Only the members' suite installations are deleted (ISSUITEINSTALLATION true).
				// Their standalone installations are kept.
				removeSuiteInstallation(suiteComponentSoftwares);
			}
		}
	}

	private void removeSuiteInstallation(List<Long> suiteComponentSoftwares)
	throws Exception
	{
		// This keeps an empty IN list from reaching the delete.
		if (suiteComponentSoftwares.size() > 0)
		{
			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwares.toArray(), QueryConstants.IN);
			criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(criteria);
		}
	}

	public DataObject getSuiteSoftwares(Long softwareId)
	throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] swId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares","SoftwareList", swId, swId, 1);
		sql.addJoin(join);
		// With a null softwareId no criteria is set, and the memberships of every suite are
		// returned.
		if (softwareId != null)
		{
			Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
		}
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "FILEVERSION"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "PRODUCTVERSION"));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * siteId -1 selects all sites, -2 selects resources in no site, and a positive value selects
	 * one site. The result is -1 for unlimited and 0 when no row matches.
	 */
	private Long getPurchasedCALCount(Long softwareId, Long siteId)
	throws Exception
	{
		Long calPurchaseCount = 0L;
		// An unrestricted all-sites request reads the single aggregate row from
		// SWComplianceDetails instead of summing per-site rows.
		if (siteId != null && siteId == -1L && !ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails","SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails","CALCOUNT"));
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if (dObject.containsTable("SWComplianceDetails"))
			{
				calPurchaseCount = (Long) dObject.getFirstRow("SWComplianceDetails").get("CALCOUNT");
			}
		}
		else
		{
			if (siteId != null && siteId == -2)
			{
				// -2 becomes null, the same SITEID value used below for resources not in any site.
				siteId = null;
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite","SWCOMPID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite","CALCOUNT"));
			Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite","SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			if (!ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				criteria = criteria.and(Column.getColumn("SWComplianceBySite","SITEID"), siteId, QueryConstants.EQUAL);
			}
			else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				if(siteId !=null &&  siteId == -1L)
				{
					Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
					if(siteDetails != null && siteDetails.size() > 0)
					{
						ArrayList userSites = new ArrayList(siteDetails.size());
						Iterator it =siteDetails.keySet().iterator();
						while(it.hasNext())
						{
							userSites.add(it.next());
						}
						Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), QueryConstants.IN);
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
						{
							criTemp = criTemp.or( Column.getColumn("SWComplianceBySite","SITEID"),null, QueryConstants.EQUAL);
						}
						criteria = criteria.and(criTemp);
					}
					else
					{
						// If the user has no sites and lacks this role, no site filter is added at
						// all, so every site's rows are summed.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
						{
							criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),null, QueryConstants.EQUAL);
						}
					}
				}
				else if(siteId == null || siteId > 0 )
				{
					criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
				}
			}
			sql.setCriteria(criteria);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if (dObject.containsTable("SWComplianceBySite"))
			{
				Row row = null;
				Long purchasedCount;
				Boolean isUnlimitedPurchased = Boolean.FALSE;
				Iterator it = dObject.getRows("SWComplianceBySite");
				while(it.hasNext())
				{
					purchasedCount = (Long) ((Row)it.next()).get("CALCOUNT");
					// A CALCOUNT of -1 means unlimited and overrides the sum. For example, 5 and
					// 10 give 15, but 5 and -1 give -1.
					if (purchasedCount == -1)
					{
						isUnlimitedPurchased = Boolean.TRUE;
						break;
					}
					calPurchaseCount += purchasedCount;
				}
				if (isUnlimitedPurchased)
				{
					calPurchaseCount = -1L;
				}
				return calPurchaseCount;
			}
		}
		return calPurchaseCount;
	}

	/**
	 * Builds the license summary of a software, keyed by license type id
	 *
	 * @param softwareId
	 * @param siteId
	 * @return Map of license type id to LicenseDetails object
	 * @throws Exception
	 */
	public Map getLicensesByType(Long softwareId,Long siteId) throws Exception {
		// LinkedHashMap insertion order is the display order: total (-1), available (-3), per-type
		// entries, then the other, organization, downgrade and CAL rows. Putting an existing key
		// keeps its place, while remove-then-put moves it to the end.
		Map hash= new LinkedHashMap();
		Long purchasedCount = 0L;
		LicenseDetails ld = null;
		int calPurchaseCount = 0;
		
		ld = new LicenseDetails();
		SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ld.licenseTypeName=bnd.getString("ae.software.total.license.purchased");
		ld.licenseCount="0";
		ld.licenseTypeId="-1";
		hash.put(ld.licenseTypeId, ld);

		ld = new LicenseDetails();
		ld.licenseTypeName=bnd.getString("sdp.inventory.software.listView.available");
		ld.licenseCount="0";
		ld.licenseTypeId="-3";
		hash.put(ld.licenseTypeId, ld);
		
		DataObject dObject = null;
		// A null siteId or -2 skips the query and falls through to the no-license branch.
		if(siteId != null && siteId != -2){
		SelectQuery sql = getLicensesByTypeSQL(softwareId, siteId);
		dObject = DataAccessUtil.getInstance().get(sql);
		}
		
		if (dObject != null && dObject.containsTable("SoftwareLicenses")) {
			Row row = null;
			Criteria cri = null;
			Long licenseTypeId=null;
			Long numOfInstallations=null;
			Long otherLicenseTypesCount = 0L;
			String unlimitedLicenseType = null;
			Boolean isUnlimitedLicensePurchased = Boolean.FALSE;
			int totalLicenseTypes = 0; //total number of Other license types(exclude 3 fixed License types)
			int licenseTypeSummaryCount = 3;
			Boolean isHavingCAL=Boolean.FALSE;
			// A type tracked by id 4 (CAL) lowers the per-type threshold to 2 and loads the CAL
			// count shown under -6 at the end.
			if (dObject.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID"), 4L, QueryConstants.EQUAL)) != null)
			{
				isHavingCAL = Boolean.TRUE;
				licenseTypeSummaryCount = 2;
				calPurchaseCount = getPurchasedCALCount(softwareId, siteId).intValue();
			}
			Long trackById = null;
			List<Long>  otherLicenseTypeList = new ArrayList<Long>();
			for (Iterator it = dObject.getRows("SoftwareLicenses"); it.hasNext();) {
				ld = new LicenseDetails();
				row = (Row) it.next();
				licenseTypeId = (Long) row.get("LICENSETYPEID");
				cri = new Criteria(Column.getColumn("SoftwareLicenseTypes",
						"LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
				numOfInstallations = (Long) row.get("INSTALLATIONSCOUNT");
				// A null installation count is treated as -1, which means unlimited.
				numOfInstallations = numOfInstallations==null ? -1 :numOfInstallations;
				trackById = (Long)dObject.getRow("SoftwareLicenseTypes",cri).get("TRACKBYID");
				if(trackById != null && trackById != 4L) //skip CAL license types
				{
					if (numOfInstallations == -1) {
						isUnlimitedLicensePurchased = true;
						licenseTypeSummaryCount = 3;
						totalLicenseTypes--;//Decrement unlimited License
						unlimitedLicenseType = (String) dObject.getRow(
								"SoftwareLicenseTypes", cri).get("LICENSETYPE");
					}
					else if(totalLicenseTypes > licenseTypeSummaryCount) { //Maximum three license types summary
						otherLicenseTypesCount += numOfInstallations;
						otherLicenseTypeList.add(licenseTypeId);
					} else {
						ld.licenseTypeName = (String) dObject.getRow(
								"SoftwareLicenseTypes", cri).get("LICENSETYPE");
						ld.licenseCount = numOfInstallations.toString();
						ld.licenseTypeId = licenseTypeId.toString();
						hash.put(ld.licenseTypeId, ld);
					}
					if(trackById != null && trackById != 4L) //skip CAL license types
						purchasedCount += numOfInstallations;
				}
				totalLicenseTypes++;
			}
			ld = (LicenseDetails) hash.get("-1");
			
			if(isUnlimitedLicensePurchased){
				// With an unlimited type, the total shows that type's name rather than a number.
				ld.licenseCount = unlimitedLicenseType;
				ld.isUnlimitedPurchased = true;
			}else {
				ld.licenseCount = purchasedCount.toString();
			}
			// The key is already present, so the total keeps its first position.
			hash.put(ld.licenseTypeId, ld);
			if (otherLicenseTypesCount > 0) {
				ld = new LicenseDetails();
				ld.licenseTypeName =bnd.getString("ae.software.other.license.count");
				ld.licenseCount = otherLicenseTypesCount.toString();
				ld.setOtherLicenseTypes(otherLicenseTypeList);
				ld.licenseTypeId = "-2";
				hash.put(ld.licenseTypeId, ld);
			}
			//available row is filled from the compliance details unless unlimited licenses are purchased
			if(!isUnlimitedLicensePurchased) {
				if(siteId != null && (siteId >0 || siteId == -2) || ServiceDeskUtil.getInstance().isRestrictedAccess()) { //Site specific
					Long availableLicenses = 0L;
					if (!ServiceDeskUtil.getInstance().isRestrictedAccess())
					{
						cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (siteId == -2 ? null : siteId), QueryConstants.EQUAL);
						dObject = DataAccessUtil.getInstance().get("SWComplianceBySite", cri);
						if (dObject.containsTable("SWComplianceBySite"))
						{
							// availableLicenses stays 0 when no compliance row exists, which leads
							// into the organization and downgrade fallback below.
							availableLicenses = (Long) dObject.getFirstRow("SWComplianceBySite").get("AVAILABLE");
						}
					}
					else
					{
						availableLicenses = (Long)getSoftwareBasicCount(softwareId, siteId).get("AVAILABLE");
					}
					ld=(LicenseDetails) hash.get("-3");
					if(availableLicenses == -1) {
						ld.licenseCount="Unlimited";
						ld.isUnlimitedPurchased = Boolean.TRUE;
					} else {
						ld.licenseCount=availableLicenses.toString();
					}

					if("0".equals(ld.licenseCount)) { //downgrade/organization licenses count
						Long orgLicenseCount=getOrganizationLicenseCount(softwareId);
						if(orgLicenseCount != 0) // 0 means no licenses added
						{
							// The entry is removed before its id changes so no stale -3 entry
							// remains. The put at line 403 re-adds it at the end.
							hash.remove(ld.licenseTypeId);
							ld.licenseTypeId="-4";
							if(orgLicenseCount == -1) { //unlimited
								ld.licenseCount="Unlimited";
								ld.isUnlimitedPurchased = Boolean.TRUE;
							} else {
								ld.licenseCount=orgLicenseCount.toString();
							}
						}
						else {
							Long availableDowngrades=getDowngradeLicenseCount(softwareId,siteId);
							if(availableDowngrades ==0){
								// A zero downgrade count for the site is retried with -2.
								availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
							}
							if (availableDowngrades!= 0 || availableDowngrades== -1) {// Avoiding case of having 0 available downgrades.
								hash.remove(ld.licenseTypeId);
								ld.licenseTypeId="-5";//For downgrades
								if(availableDowngrades == -1) { //unlimited
									ld.isUnlimitedPurchased = Boolean.TRUE;
									ld.licenseCount="Unlimited*";
								} else {
									// The "*" suffix marks counts taken from downgrade licenses
									// rather than the software's own.
									ld.licenseCount=availableDowngrades+"*";
								}
							}
						}
						hash.put(ld.licenseTypeId, ld);
					}
				}
				else {
					cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
					dObject = DataAccessUtil.getInstance().get("SWComplianceDetails", cri);
					// If no compliance row exists, the count keeps its initial "0" and the
					// downgrade fallback applies.
					ld = (LicenseDetails) hash.get("-3");
					if (dObject.containsTable("SWComplianceDetails")) {
						Long availableLicenses = (Long) dObject
								.getFirstRow("SWComplianceDetails").get("AVAILABLE");
						if(availableLicenses == -1) {
							ld.isUnlimitedPurchased = Boolean.TRUE;
							ld.licenseCount="Unlimited";
						} else {
							ld.licenseCount = availableLicenses.toString();
						}
					}

					if("0".equals(ld.licenseCount)) { //downgrade licenses count
						Long availableDowngrades=getDowngradeLicenseCount(softwareId,siteId);
						if(availableDowngrades ==0){
							 availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
						}
						if (availableDowngrades!= 0 || availableDowngrades== -1) {// Avoiding case of having 0 available downgrades.
							hash.remove(ld.licenseTypeId);
							ld.licenseTypeId="-5";//For downgrades
							if(availableDowngrades == -1) { //unlimited
								ld.isUnlimitedPurchased = Boolean.TRUE;
								ld.licenseCount="Unlimited*";
							} else {
								ld.licenseCount=availableDowngrades+"*";
							}
						}
						
					}
					hash.put(ld.licenseTypeId, ld);
				}
			}
			else { //To make available license row displayed along with 'Unlimited'
				ld=(LicenseDetails) hash.get("-3");
				ld.isUnlimitedPurchased = Boolean.TRUE;
				ld.licenseCount="Unlimited";
				hash.put(ld.licenseTypeId, ld);
			}
		} else { // when no license available
			ld = (LicenseDetails) hash.get("-1");
			ld.licenseCount = "0";
			hash.put(ld.licenseTypeId, ld);
			// With no own licenses, organization licenses replace the available row first, and
			// downgrades only when there are none.
			Long orgLicenseCount=getOrganizationLicenseCount(softwareId);
			if(orgLicenseCount != 0) // 0 means no licenses added
			{
				ld=(LicenseDetails) hash.get("-3");
				hash.remove(ld.licenseTypeId);
				ld.licenseTypeId="-4";
				if(orgLicenseCount == -1) { //unlimited
					ld.isUnlimitedPurchased = Boolean.TRUE;
					ld.licenseCount="Unlimited*";

					LicenseDetails obj = (LicenseDetails) hash.get("-1");
					// The total was set to "0" just above, so an unlimited organization license
					// turns it into "Unlimited".
					if(obj.licenseCount.equals("0")) {
						obj.licenseCount = "Unlimited";
					}
				} else {
					ld.licenseCount=orgLicenseCount+"*";
				}
				hash.put(ld.licenseTypeId, ld);
			}
			else {
					Long availableDowngrades=getDowngradeLicenseCount(softwareId,siteId);
					if(availableDowngrades ==0){
						 availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
					}
					if (availableDowngrades!= 0 || availableDowngrades== -1) {// Avoiding case of having 0 available downgrades.
						ld=(LicenseDetails) hash.get("-3");
						hash.remove(ld.licenseTypeId);
						ld.licenseTypeId="-5";//For downgrades
						if(availableDowngrades == -1) { //unlimited
							ld.isUnlimitedPurchased = Boolean.TRUE;
							ld.licenseCount="Unlimited*";
						} else {
							ld.licenseCount=availableDowngrades+"*";
						}
						hash.put(ld.licenseTypeId, ld);
					}
			}

		}
		// calPurchaseCount is only set when a CAL type was found, so the -6 row is appended last
		// and only in that case.
		if(calPurchaseCount != 0)
		{
			ld = new LicenseDetails();
			ld.licenseTypeId = "-6"; //-6 keys reserved for CAL...
			ld.licenseTypeName = bnd.getString("ae.software.license.filter.option.cal");
			if(calPurchaseCount == -1)
			{
				ld.licenseCount = "Unlimited";
			}
			else
			{
				ld.licenseCount = calPurchaseCount+"";
			}
			hash.put(ld.licenseTypeId, ld);
		}
		return hash;
	}

    /**
     * Site-based software license compliance queries. Site ids follow one convention throughout: a
     * positive id is a single site, -2 means resources with no site, and -1 or null means all sites.
     */

    /**
     * Returns -1 when the software has a PURCHASED -1 compliance record, or when any counted
     * license has a null or -1 installation count. Otherwise it sums installation count minus
     * allocated over the non-disposed licenses not tracked by CAL, and returns 0 if there are
     * none. Example: licenses with counts 10/4 and 5/5 give 6.
     */
    private Long getOrganizationLicenseCount(final Long softwareId) throws Exception {
        SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Object)softwareId, 0);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), (Object)(-1L), 0);
        sql.setCriteria(criteria);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SWComplianceDetails")) {
            return -1L;
        }
        sql = (SelectQuery)new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        final String[] componentId = { "COMPONENTID" };
        final Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
        sql.addJoin(resources);
        final String[] resourceId = { "RESOURCEID" };
        final Join softwareLicenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 1);
        sql.addJoin(softwareLicenses);
        final String[] licenseTypeId = { "LICENSETYPEID" };
        final Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
        sql.addJoin(licenseType);
        final String[] trackById = { "TRACKBYID" };
        final Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
        sql.addJoin(trackBy);
        final Join organizationLicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 2);
        sql.addJoin(organizationLicense);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), (Object)softwareId, 0);
        cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), (Object)"CAL", 1);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), (Object)CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        sql.setCriteria(cri);
        // This call follows setCriteria, because another setCriteria afterwards would replace
        // whatever this call changed.
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        final DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareLicenses")) {
            Row row = null;
            Long purchased = 0L;
            Long allocated = 0L;
            Long available = 0L;
            final Iterator it = dObj.getRows("SoftwareLicenses");
            while (it.hasNext()) {
                row = (Row)it.next();
                purchased = (Long)row.get("INSTALLATIONSCOUNT");
                allocated = (Long)row.get("ALLOCATED");
                // One license without a fixed count makes the whole total -1, so the remaining
                // rows are skipped.
                if (purchased == null || purchased == -1L) {
                    return -1L;
                }
                available += purchased - allocated;
            }
            return available;
        }
        return 0L;
    }

    private SelectQuery getSelectQueryForLicenseSummary(final Long softwareId, final Long siteId) throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        final String[] licTypeId = { "LICENSETYPEID" };
        final Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licTypeId, licTypeId, 1);
        sql.addJoin(licenseType);
        final String[] resId = { "RESOURCEID" };
        final Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(resJoin);
        final Join resLocJoin = new Join("Resources", "ResourceLocation", resId, resId, 1);
        sql.addJoin(resLocJoin);
        final String[] compId = { "COMPONENTID" };
        final Join component = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(component);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), (Object)softwareId, 0);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"), (Object)CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        sql.setCriteria(criteria);
        // Both helpers work on the criteria already set, so they must follow setCriteria.
        this.updateSiteCriteriaForSoftware(sql, siteId);
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        return sql;
    }

    /**
     * Returns one row per license type. Every other selected column is wrapped in MAX so the
     * grouping is valid. The summed INSTALLATIONSCOUNT keeps its own name and alias, so rows are
     * read as before. Example: two licenses of one type with counts 5 and 3 give a single row with
     * 8.
     */
    private SelectQuery getLicensesByTypeSQL(final Long softwareId, final Long siteId) throws Exception {
        final SelectQuery sql = this.getSelectQueryForLicenseSummary(softwareId, siteId);
        // -2 stands for resources not associated to any site
        if (siteId != null && siteId == -2L) {
            // For -2, only licenses tracked by Workstation or User are included.
            final String[] trackById = { "TRACKBYID" };
            final Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
            sql.addJoin(trackBy);
            Criteria criteria = sql.getCriteria();
            criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), (Object)new String[] { "Workstation", "User" }, 8);
            sql.setCriteria(criteria);
        }
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "RESOURCEID")));
        final Column column = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT").summation();
        column.setColumnName("INSTALLATIONSCOUNT");
        column.setColumnAlias("INSTALLATIONSCOUNT");
        column.setTableAlias("SoftwareLicenses");
        sql.addSelectColumn(column);
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID")));
        final List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"));
        final GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        return sql;
    }

    /**
     * Returns one SiteBasedCompliance for each matching site row of the software. Rows are
     * filtered by compliance type and, under restricted access, by the user's sites.
     */
    public ArrayList getSiteBasedCompliance(final Long softwareId, final String filterBy) throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        final String[] siteId = { "SITEID" };
        final Join siteDef = new Join("SWComplianceBySite", "SiteDefinition", siteId, siteId, 1);
        sql.addJoin(siteDef);
        final String[] orgId = { "ORG_ID" };
        final Join org = new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1);
        sql.addJoin(org);
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
        // "violatedsites" selects compliance type 2. Any other value, including null, selects type
        // 3.
        if ("violatedsites".equals(filterBy)) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)2L, 0);
        }
        else {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)3L, 0);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            final Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if (siteDetails != null && siteDetails.size() > 0) {
                final ArrayList userSites = new ArrayList(siteDetails.size());
                final Iterator it = siteDetails.keySet().iterator();
                while (it.hasNext()) {
                    userSites.add(it.next());
                }
                Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)userSites.toArray(), 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
                }
                cri = cri.and(criTemp);
            }
            else if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
            }
        }
        sql.setCriteria(cri);
        final DataObject dObj = DataAccessUtil.getInstance().get(sql);
        final ArrayList swComplianceDetails = new ArrayList();
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            long available = 0L;
            final Iterator it2 = dObj.getRows("SWComplianceBySite");
            while (it2.hasNext()) {
                row = (Row)it2.next();
                final SiteBasedCompliance obj = new SiteBasedCompliance();
                obj.siteId = (Long)row.get("SITEID");
                if (obj.siteId != null) {
                    // The name comes from the SDOrganization row whose ORG_ID equals the site id.
                    // This holds because the join above pairs SiteDefinition.SITEID with
                    // SDOrganization.ORG_ID.
                    obj.siteName = (String)dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object)row.get("SITEID"), 0)).get("NAME");
                }
                else {
                    // A missing site becomes -2 so callers and the count helpers share one marker
                    // for resources with no site. The helpers turn -2 back into null before they
                    // query.
                    obj.siteId = -2L;
                    obj.siteName = "Not associated to any site";
                }
                obj.purchased = (Long)row.get("TOTALSITELICENSES");
                obj.installed = (Long)row.get("INSTALLED");
                obj.allocated = (Long)row.get("ALLOCATED");
                obj.orglicensesallocatedcount = this.getAllocatedOrganizationLicenseCount(obj.siteId, (Long)row.get("SOFTWAREID"));
                obj.allocatedDowngradeLicenseCount = this.getAllocatedDowngradeLicenseCount(obj.siteId, (Long)row.get("SOFTWAREID"));
                // Without a site license total the difference is left unset, but the row is still
                // returned.
                if (obj.purchased != null) {
                    if ("violatedsites".equals(filterBy)) {
                        // For violated sites the difference is allocated minus installed, so a
                        // shortfall is negative. Example: allocated 5 and installed 8 give -3.
                        available = obj.allocated - obj.installed;
                        obj.difference = available;
                    }
                    else {
                        // Purchased minus net allocations: allocations to downgrade software are
                        // added, and installations covered by organization licenses or by
                        // downgrade licenses are taken back out. Example: purchased 10, allocated
                        // 4, allocated to downgrade 2, organization 1, downgrade 1 gives 10 - (4 +
                        // 2 - 1 - 1) = 6.
                        available = obj.purchased - (obj.allocated + (Long)row.get("ALLOCATEDTODOWNGRADESW") - obj.orglicensesallocatedcount.intValue() - obj.allocatedDowngradeLicenseCount.intValue());
                        obj.difference = available;
                    }
                }
                swComplianceDetails.add(obj);
            }
        }
        return swComplianceDetails;
    }

    /**
     * Counts license-linked, non-suite installations of the software at the site whose license is
     * a downgrade license. Any failure is logged and yields 0, so no query exception reaches the
     * caller.
     */
    private Integer getAllocatedDowngradeLicenseCount(Long siteId, final Long softwareId) throws Exception {
        Integer allocatedCount = 0;
        // -2 goes back to null because the SITEID criterion below compares against null to match
        // installations with no site location.
        siteId = ((siteId != null && siteId == -2L) ? null : siteId);
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            final Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            final String[] resId = { "RESOURCEID" };
            final Join swLicense = new Join("SoftwareInfo", "SoftwareLicenses", new String[] { "LICENSEID" }, resId, 2);
            query.addJoin(swLicense);
            final Join resource = new Join("SoftwareInfo", "Resources", new String[] { "WORKSTATIONID" }, resId, 1);
            query.addJoin(resource);
            final Join resourceLocation = new Join("Resources", "ResourceLocation", resId, resId, 1);
            query.addJoin(resourceLocation);
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), (Object)softwareId, 0);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), (Object)null, 1);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), (Object)Boolean.FALSE, 0);
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), (Object)siteId, 0);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), (Object)Boolean.TRUE, 0);
            query.setCriteria(criteria);
            final DataObject dObject = DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("SoftwareInfo")) {
                // COUNT yields a single row, and the value is read under the alias set above.
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }
        catch (final Exception exp) {
            SoftwareUtil.logger.log(Level.INFO, "Error while fetching org license allocated workstation count : " + exp.getMessage());
        }
        return allocatedCount;
    }

    /**
     * Counts license-linked, non-suite installations at the site whose license is an organization
     * license and not a downgrade license. Errors are logged and yield 0.
     */
    private Integer getAllocatedOrganizationLicenseCount(Long siteId, final Long softwareId) throws Exception {
        Integer allocatedCount = 0;
        siteId = ((siteId != null && siteId == -2L) ? null : siteId);
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            final Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), (Object)softwareId, 0);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), (Object)null, 1);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), (Object)Boolean.FALSE, 0);
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), (Object)siteId, 0);
            criteria = criteria.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), (Object)null, 1);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), (Object)Boolean.TRUE, 1);
            // Setting criteria before the joins is fine, because the query runs only after all
            // joins are added.
            query.setCriteria(criteria);
            final String[] resId = { "RESOURCEID" };
            final Join orgLicense = new Join("SoftwareInfo", "OrganizationLicenses", new String[] { "LICENSEID" }, resId, 2);
            query.addJoin(orgLicense);
            final Join swLicense = new Join("OrganizationLicenses", "SoftwareLicenses", resId, resId, 2);
            query.addJoin(swLicense);
            final Join resourceLoc = new Join("SoftwareInfo", "ResourceLocation", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, 1);
            query.addJoin(resourceLoc);
            final DataObject dObject = DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("SoftwareInfo")) {
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }
        catch (final Exception exp) {
            SoftwareUtil.logger.log(Level.INFO, "Error while fetching org license allocated workstation count : " + exp.getMessage());
        }
        return allocatedCount;
    }

    public HashMap getSiteBasedCompliance(final Long softwareId) throws Exception {
        // -1 selects every site, because it passes neither site filter in the overload.
        // Long.valueOf makes the Long overload the only match. A bare null second argument would
        // fit both overloads and would not compile without a cast.
        return this.getSiteBasedCompliance(softwareId, Long.valueOf(-1L));
    }

    public HashMap getSiteBasedCompliance(final Long softwareId, final Long siteId) throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
        // A positive id filters to one site and -2 filters to rows with no site. Any other value,
        // including null and -1, leaves all sites in.
        if (siteId != null && siteId > 0L) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)siteId, 0);
        }
        else if (siteId != null && siteId == -2L) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
        }
        // Restricted users see only rows for their own sites. They also see rows with no site when
        // they hold the "Resources not in any site" role.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            final Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if (siteDetails != null && siteDetails.size() > 0) {
                final ArrayList userSites = new ArrayList(siteDetails.size());
                final Iterator it = siteDetails.keySet().iterator();
                while (it.hasNext()) {
                    userSites.add(it.next());
                }
                Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)userSites.toArray(), 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
                }
                cri = cri.and(criTemp);
            }
            else if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
            }
        }
        sql.setCriteria(cri);
        final DataObject dObj = DataAccessUtil.getInstance().get(sql);
        int underLicensed = 0;
        int overLicensed = 0;
        if (dObj.containsTable("SWComplianceBySite")) {
            Long purchased = 0L;
            // Only the all-sites view (null or -1) checks the software-wide PURCHASED -1 record.
            // When that record exists, both counts stay 0 and the result reports the software as
            // compliant.
            if (siteId == null || siteId == -1L) {
                cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Object)softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), (Object)(-1L), 0);
                if (DataAccessUtil.getInstance().get("SWComplianceDetails", cri).containsTable("SWComplianceDetails")) {
                    purchased = -1L;
                }
            }
            if (purchased != -1L) {
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)2L, 0);
                // Rows are counted from the already-fetched DataObject, filtered in memory by
                // compliance type: 2 counts under-licensed sites and 3 counts over-licensed sites.
                final Iterator it = dObj.getRows("SWComplianceBySite", cri);
                while (it.hasNext()) {
                    it.next();
                    underLicensed++;
                }
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)3L, 0);
                final Iterator it1 = dObj.getRows("SWComplianceBySite", cri);
                while (it1.hasNext()) {
                    it1.next();
                    overLicensed++;
                }
            }
        }
        // keyed by compliance type id: 2 = under licensed, 3 = over licensed, 1 = compliant
        final HashMap data = new LinkedHashMap(2);
        data.put(2L, underLicensed);
        data.put(3L, overLicensed);
        // Key 1 is added only when no site is under or over licensed, and that includes the case
        // where no rows matched at all. Values under 2 and 3 are Integer, while the value under 1
        // is Long.
        if (underLicensed == 0 && overLicensed == 0) {
            data.put(1L, 1L);
        }
        return data;
    }

    static {
        SoftwareUtil.logger = Logger.getLogger(SoftwareUtil.class.getName());
    }

	/**
	 * Counts non-suite installations of the software within the site. All three counts are 0 when
	 * no row matches.
	 */
	public HashMap getSoftwareInstallationDetails(Long softwareId, Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri= new Criteria(Column.getColumn( "SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn( "SoftwareInfo", "ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL);
		Long disposedId=CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long expiredId=CommonAssetUtil.getInstance().getAssetStateId("Expired");
		// Installations on disposed or expired assets are left out of every count.
		cri = cri.and(Column.getColumn( "Resources", "RESOURCESTATEID"),new Long[] {expiredId,disposedId},QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		String[] wsId={"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		String[] resId={"RESOURCEID"};
		Join res = new Join("SystemInfo","Resources",wsId,resId,Join.LEFT_JOIN);
		sql.addJoin(res);
		Join resLoc = new Join("Resources","ResourceLocation",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(resLoc);
		sql.addSelectColumn(Column.getColumn( "SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn( "SoftwareInfo", "LICENSEID"));
		CommonAssetUtil.getInstance().updateSiteCriteria(sql,siteId);

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount=0L,licensed=0L,unlicensed=0L ;
		if(dObj.containsTable("SoftwareInfo")){
			totalCount=Long.valueOf(dObj.size("SoftwareInfo"));
			Iterator it=dObj.getRows("SoftwareInfo",new Criteria(Column.getColumn( "SoftwareInfo", "LICENSEID"),null,QueryConstants.EQUAL) );
			while(it.hasNext()){
				it.next();
				unlicensed++;
			}
			// The null and non-null filters split the rows, so licensed + unlicensed equals
			// totalCount. For example, 10 installations with 3 lacking a license give 7 licensed.
			it=dObj.getRows("SoftwareInfo",new Criteria(Column.getColumn( "SoftwareInfo", "LICENSEID"),null,QueryConstants.NOT_EQUAL) );
			while(it.hasNext()){
				it.next();
				licensed++;
			}
		}
		// A LinkedHashMap keeps the keys in insertion order for callers.
		HashMap data = new LinkedHashMap();
		data.put("totalInstallations", totalCount);
		data.put("licensed", licensed);
		data.put("unlicensed", unlicensed);
		return data;
	}

	/**
	 * Counts the owners of machines that have the software installed, split into user and
	 * department owners. No resource-state filter is applied here. All counts are 0 when nothing
	 * matches.
	 */
	public HashMap getSoftwareUserDetails(Long softwareId, Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri= new Criteria(Column.getColumn( "SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn( "SoftwareInfo", "ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		String[] wsId={"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		String[] resId={"RESOURCEID"};
		Join res = new Join("SystemInfo","Resources",wsId,resId,Join.LEFT_JOIN);
		sql.addJoin(res);
		Join resLoc = new Join("Resources","ResourceLocation",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(resLoc);
		Join resOwner = new Join("Resources","ResourceOwner",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(resOwner);
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
		CommonAssetUtil.getInstance().updateSiteCriteria(sql,siteId);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount=0L,userCount=0L,departmentCount=0L;
		if(dObj.containsTable("ResourceOwner")){
			totalCount=Long.valueOf(dObj.size("ResourceOwner"));
			// owners without a user are counted as departments
			Iterator it=dObj.getRows("ResourceOwner",new Criteria(Column.getColumn( "ResourceOwner", "USERID"),null,QueryConstants.EQUAL) );
			while(it.hasNext()){
				it.next();
				departmentCount++;
			}
			// Owners with a user make up the rest, so user + department equals totalUsers.
			it=dObj.getRows("ResourceOwner",new Criteria(Column.getColumn( "ResourceOwner", "USERID"),null,QueryConstants.NOT_EQUAL) );
			while(it.hasNext()){
				it.next();
				userCount++;
			}
		}
		HashMap data = new LinkedHashMap();
		data.put("totalUsers", totalCount);
		data.put("user", userCount);
		data.put("department", departmentCount);
		return data;
	}

	public void allocateLicense(Long softwareId, Long licenseId, Long[] wsIds) throws Exception{

		SoftwareLicenseRepository swLicenseRepo=new SoftwareLicenseRepository();
		Long licenseSiteId = swLicenseRepo.getLicenseSite(licenseId);
		Map<Long,Long> wsSites = null;
		boolean isCompanyWideLicense=false;
		// A license site id of -1 marks a company-wide license, and every given workstation then
		// qualifies. Otherwise the site of each workstation must equal the license site.
		if(licenseSiteId == -1) {
			isCompanyWideLicense=true;
		}
		else {
			wsSites=CommonAssetUtil.getInstance().getAssetsSite(wsIds);
		}
		int count=0;
		for(Long workstationId: wsIds){
			// Workstations on a different site are skipped without an error.
			if(isCompanyWideLicense || wsSites.get(workstationId).equals(licenseSiteId)){
				Criteria criteria= new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"),workstationId,QueryConstants.EQUAL));
				DataObject swInfoDO=DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
				// Workstations without this software installed are skipped. Only the first
				// matching SoftwareInfo row is given the license.
				if(swInfoDO.containsTable("SoftwareInfo")){
					Row swInfoRow=swInfoDO.getFirstRow("SoftwareInfo");
					swInfoRow.set("LICENSEID", licenseId);
					swInfoDO.updateRow(swInfoRow);
					ResourcesUtil.getInstance().update(swInfoDO);
					count ++;
				}
			}
		}
	}

	public HashMap getSoftwareLicensesDetails(Long softwareId, Long siteId) throws Exception{
		HashMap licenseDetails=new LinkedHashMap();
		HashMap upgradedFromSoftwares=new LinkedHashMap();
		SelectQuery sql=getSelectQueryForLicenseSummary(softwareId,siteId);
		String[] trackById={"TRACKBYID"};
		Join trackBy=new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
		sql.addJoin(trackBy);
		Criteria criteria=sql.getCriteria();
		// Only licenses tracked by workstation or by user are summarised.
		criteria=criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),new String[]{"Workstation","User"},QueryConstants.IN);
		sql.setCriteria(criteria);
		String[] swId={"SOFTWAREID"};
		Join swList=new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(swList);
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ISUPGRADELICENSE"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ALLOCATED"));
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		
		DataObject dObj=DataAccessUtil.getInstance().get(sql);
		// If no Workstation- or User-tracked license matches, the returned map stays empty and
		// none of the three keys is present.
		if(dObj.containsTable("SoftwareLicenses")){
			Criteria cri=new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
			cri=cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
			boolean isUnlimitedInstallations=false;
			Row row=null;
			Long purchasedCount=0L;
			Long baseLicenseId=null;
			Iterator it=dObj.getRows("SoftwareLicenses", cri);
			// Base licenses are those flagged as neither upgrade nor downgrade. A null
			// INSTALLATIONSCOUNT means unlimited, so summing stops at the first one. After the
			// loop baseLicenseId holds the last row read, and that row is used for the name lookup
			// below.
			while(it.hasNext()){ // base licenses
				row=(Row) it.next();
				baseLicenseId=(Long)row.get("RESOURCEID");
				
				Long purchased=(Long) row.get("INSTALLATIONSCOUNT");
				if(purchased==null){
					isUnlimitedInstallations=true;
					break;
				}
				purchasedCount+=purchased;
			}
			// The name is resolved from rows already fetched. If any link in the chain is missing,
			// the name is looked up directly by softwareId instead.
			String swName=getSoftwareName(dObj,baseLicenseId);
			if(swName==null){
				swName=CommonAssetUtil.getInstance().getSoftwareName(softwareId);
			}
			// dots in the name are replaced by bullet characters
			swName=swName.replaceAll("\\.","\u2022");
			HashMap data = new LinkedHashMap();
			if(isUnlimitedInstallations)
				data.put(swName, "Unlimited");
			else
				data.put(swName, purchasedCount);
			
			licenseDetails.put("directLicenseDetails", data);
			
			cri=new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),Boolean.TRUE,QueryConstants.EQUAL);
			cri=cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
			isUnlimitedInstallations=false;
            HashMap upgradedSWs=new LinkedHashMap();
    		Long upgradedFromSoftwareId=null;
    		Iterator it1=dObj.getRows("SoftwareLicenses", cri);
    		while(it1.hasNext()){
    			// upgrade licenses
   			 row=(Row) it1.next();
   			baseLicenseId=(Long)row.get("RESOURCEID");
   			Long purchased=(Long) row.get("INSTALLATIONSCOUNT");
        	Row upgradedFromRow= getUpgradedFromSoftwareRow(baseLicenseId);
        	upgradedFromSoftwareId=(Long) upgradedFromRow.get("SOFTWAREID");
        	swName=(String) upgradedFromRow.get("SOFTWARENAME");
			swName=swName.replaceAll("\\.","\u2022");
        	// Counts are merged per upgraded-from name. A count is added to the count already
        	// held, and a null count turns the entry into "Unlimited". For example, licenses of 5
        	// and 3 from the same software give 8.
        	if(upgradedSWs.get(swName)!=null && !upgradedSWs.get(swName).toString().equals("Unlimited")){
        		if(purchased==null){
        			upgradedSWs.put(swName, "Unlimited");
        		}
        		else{
        			purchased+=(Long)upgradedSWs.get(swName);
        			upgradedSWs.put(swName, purchased);
        		}
        	}
        	else{
        		if(purchased==null){
        			upgradedSWs.put(swName, "Unlimited");
        		}
        		else{
        			upgradedSWs.put(swName, purchased);
        		}
        	}
        	// A later license with the same name replaces the software id stored here.
        	upgradedFromSoftwares.put(swName,upgradedFromSoftwareId);
    		}
    		licenseDetails.put("upgradeLicenseDetails", upgradedSWs);
    		licenseDetails.put("upgradedFromSoftwares", upgradedFromSoftwares);
    		
    		return licenseDetails;
		}

		return licenseDetails;
	}

	/**
	 * Returns the DOWNGRADEDLICENSEID of the first matching row, or null when none matches.
	 */
	public Long getUpgradedFromLicenseId(Long baseLicenseId,Long upgradedFromSoftwareId) throws Exception{
		SelectQuery sql=new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria criteria=new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"),baseLicenseId,QueryConstants.EQUAL);
		criteria=criteria.and(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"),upgradedFromSoftwareId,QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("DowngradeLicenses")){
			return (Long)dObject.getFirstRow("DowngradeLicenses").get("DOWNGRADEDLICENSEID");
		}
		return null;
	}

	/**
	 * Finds the software the given upgrade license was upgraded from. Returns null when the
	 * license has no upgrade row.
	 */
	public Row getUpgradedFromSoftwareRow(Long baseLicenseId) throws Exception{
		SelectQuery sql=new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		String[] swId={"SOFTWAREID"};
		String[] upgradedSWs={"UPGRADEDFROM"};
		Join swList=new Join("UpgradeLicenses", "SoftwareList", upgradedSWs, swId, Join.LEFT_JOIN);
		sql.addJoin(swList);
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		Criteria cri=new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"),baseLicenseId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareList")){
			return dObject.getFirstRow("SoftwareList");
		}
		return null;
	}

	/**
	 * Follows Resources to ComponentDefinitionSoftware to SoftwareList within the given DataObject
	 * only. Returns null as soon as a link is missing.
	 */
	private String getSoftwareName(DataObject dObj,Long baseLicenseId)throws Exception{
		Row resRow=dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"),baseLicenseId,QueryConstants.EQUAL));
		if(resRow!=null){
			Long componentId=(Long)resRow.get("COMPONENTID");
			Row compRow=dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"),componentId,QueryConstants.EQUAL));
			if(compRow!=null){
				Long softwareId=(Long)compRow.get("SOFTWAREID");
				Row swRow=dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),softwareId,QueryConstants.EQUAL));
				if(swRow!=null){
					return (String)swRow.get("SOFTWARENAME");
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty map when the software id matches no row.
	 */
	public HashMap getSoftwareDetailsForEdit(Long softwareId) throws Exception{
		HashMap hash = new LinkedHashMap();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String [] swId = {"SOFTWAREID"};
		Join compliance = new Join("SoftwareList","SWComplianceDetails",swId,swId,Join.LEFT_JOIN);
		query.addJoin(compliance);
		query.addSelectColumn(Column.getColumn( "SoftwareList", "*"));
		query.addSelectColumn(Column.getColumn( "SWComplianceDetails", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn( "SWComplianceDetails", "PURCHASED"));
		query.addSelectColumn(Column.getColumn( "SWComplianceDetails", "ALLOCATED"));
		Criteria cri= new Criteria(Column.getColumn( "SoftwareList", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("SoftwareList")){
			Row swRow = dObj.getFirstRow("SoftwareList");
			String softwareName=(String)swRow.get("SOFTWARENAME");
			// A name of 80 characters or more is cut to 80 and gets " ..." added. A name of
			// exactly 80 is marked too, and a 100-character name becomes 84 characters.
			if(softwareName.length()>=80){
				softwareName=softwareName.substring(0, 80)+" ...";
			}
			hash.put("SOFTWAREID",(Long)swRow.get("SOFTWAREID"));
			hash.put("SOFTWARENAME",softwareName);
			Long ciTypeId=(Long)swRow.get("CITYPEID");
			if(ciTypeId==null)
				ciTypeId=new Long(-1);
			hash.put("CITYPEID",ciTypeId);
			hash.put("DESCRIPTION",((swRow.get("DESCRIPTION")==null)?"-":(String)swRow.get("DESCRIPTION")));
			hash.put("SWMANUFACTURERID",(Long)swRow.get("SWMANUFACTURERID"));			
			hash.put("SOFTWARECATEGORYID",(Long)swRow.get("SOFTWARECATEGORYID"));			
			hash.put("SOFTWARETYPEID",(Long)swRow.get("SOFTWARETYPEID"));
			// COST and IMAGES are present only when the ServiceCatalog module is enabled.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
				hash.put("COST", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) swRow.get("COST")));
				String images=(String)swRow.get("IMAGES");
				hash.put("IMAGES", ImageUtil.getInstance().getImagesURIFromName(ImageUtil.UploadEntity.software_software_image, images,softwareId));
			}

			Row complicenRow = dObj.getRow("SWComplianceDetails",new Criteria( Column.getColumn( "SWComplianceDetails", "SOFTWAREID"),(Long)swRow.get("SOFTWAREID"),QueryConstants.EQUAL));
			Boolean isEdiable = Boolean.TRUE;
			if(complicenRow != null){
				Long purchased=(Long)complicenRow.get("PURCHASED");
				Long allocated = (Long)complicenRow.get("ALLOCATED");
				// The software stops being editable once any licenses are purchased or any are
				// allocated. With no compliance row it stays editable.
				if(purchased != null && purchased != 0L){
					isEdiable = Boolean.FALSE;
				}
				else if(allocated != null && allocated > 0L){
					isEdiable = Boolean.FALSE;
				}
			}
			hash.put("ISEDITABLE",isEdiable);
		}
		return hash; 
	}

	public DataObject getSoftwareCategories() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		sq.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		sq.addSelectColumn((Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY")));
		// Sorted ascending by category name.
		sq.addSortColumn(new SortColumn("SoftwareCategory", "SOFTWARECATEGORY",true));
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Maps each child CI type id of the Software CI type to an HTML display name, in the order the
	 * child ids are returned. Returns an empty map when the Software type id is not found.
	 */
	public HashMap getSoftwareCITypes() throws Exception{
		HashMap hash = new LinkedHashMap();
		Long swInstID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
		if(swInstID != null){
			CMDBUtil.getInstance();
			Vector childVec = CMDBUtil.getChildCITypeIds(swInstID, null);
			for(int i = 0; i < childVec.size(); i++)
			{
				Long childCITypeID = (Long)childVec.get(i);
				Long sibLevel = (Long)DBUtilities.getInstance().getResultObject("CITypeHierarchy",new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"),childCITypeID,QueryConstants.EQUAL),"CHILDLEVEL");
				String displayName = CMDBUtil.getInstance().getCIType(childCITypeID);
				displayName = XSSEncoder.getInstance().encodeHTML(displayName);
				if(sibLevel != null)
				{
					// indent the name by its level in the CI type hierarchy
					displayName = "-"+displayName;
					for(int j=0; j<sibLevel.intValue(); j++)
					{
						// The name is HTML-encoded before this markup is added, so the &nbsp;
						// entities are not escaped. For example, level 2 gives
						// "&nbsp;&nbsp;&nbsp;&nbsp;-Name".
						displayName = "&nbsp;&nbsp;"+displayName;
					}
				}
				hash.put(childCITypeID, displayName);
			}
		}
		return hash;
	}

    /**
     * Software utilities: updating a software record's details and looking up
     * license allocation and downgrade information, including site-based
     * filtering of those lookups.
     */

    /**
     * Every step runs in its own try block, so one failure does not stop the rest. The returned
     * text is "success" only if no step failed. Otherwise it is the text of the last failing step,
     * since later steps overwrite it.
     */
    public String updateSoftwareDetails(Long softwareId, Long ciTypeId, Long manufacturerId, Long categoryId, Long softwareTypeId, String description, Double cost, String[] imagesArr) throws Exception {
        Long[] swIds=new Long[1];
        swIds[0]=softwareId;
        String message = "success";
        //Set SWCITYPE.
        try {
            if(ciTypeId!=null){
                // -1 means clear the CI type, so null is written.
                if(ciTypeId==-1){
                    ciTypeId=null;
                }
                // Only the CI type step runs in an explicit user transaction, and it is rolled
                // back on failure. The other steps commit on their own.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                CMDBUtil.getInstance().updateSwCIType(swIds, ciTypeId);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        }
        catch (Exception exp) {
            AssetUtil.rollback();
            exp.printStackTrace();
            message = "Error while updating CI Type.";
        }
        //Set Manufacturer
        try{
            if(manufacturerId!=null){
                updateSoftwareManufacturer(softwareId, manufacturerId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            message = "Error while updating software manufacturer.";
        }
        // set software category id
        try {
            if(categoryId!=null){
                new SoftwareFactory().updateSoftwareCategory(new Long[]{softwareId}, categoryId);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            message = "Error while updating software category.";
        }
        //update software type
        try{
            if(softwareTypeId!=null){
                DataTransferObject respObj = new SoftwareFactory().updateSoftwareType(softwareTypeId, swIds );
                // A non-success status from the factory sets its own message without throwing.
                if(respObj.statusCode!=SoftwareConstants.SUCCESS){
                    message = respObj.message;
                }
            }
        }
        catch (Exception excep) {
            excep.printStackTrace();
            message = "Error while updating software type.";
        }
        //Update Software Description, cost and images
        try {
            // The row is loaded and written only when at least one of these is given. If no
            // SoftwareList row matches softwareId, nothing happens and no error is reported.
            if (description != null || cost != null || imagesArr != null) {
                DataObject myDobj = DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0));
                Row row = null;
                if (myDobj.containsTable("SoftwareList")) {
                    row = myDobj.getFirstRow("SoftwareList");
                    if (description != null) {
                        row.set("DESCRIPTION", description);
                    }
                    // Cost and images are ignored unless the ServiceCatalog module is enabled.
                    if(cost != null && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        row.set("COST", cost);
                    }
                    String oldImages=null,images=null;
                    if(imagesArr != null && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        oldImages = (String)row.get("IMAGES");
                        // An empty array, or a first element of "", clears IMAGES to null.
                        if(imagesArr != null && imagesArr.length>0 && !"".equals(imagesArr[0])){
                            images =  ImageUtil.getInstance().getImageNamesFromImgPath(imagesArr);                        
                        }
                        row.set("IMAGES", images);
                    }
                    myDobj.updateRow(row);
                    DataAccessUtil.getInstance().update(myDobj);
                    // This gets the old and new image names so it can reconcile uploads. When
                    // imagesArr is null, both are null.
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        ImageUtil.getInstance().handleUploadedImages(softwareId, ImageUtil.UploadEntity.software_software_image, oldImages, images);
                    }
                }
            }
        }
        catch (Exception expn) {
            expn.printStackTrace();
            message = "Error while updating software description.";
        }
        return message; 
        
    }     

    /**
     * Returns allocation counts for a software: licenses downgraded from it to other software,
     * plus its own installations. All counts are filtered by site as in
     * updateSiteCriteriaForSoftware.
     */
    public HashMap getAllocatdDetails(Long softwareId,Long siteId) throws Exception{
        SelectQuery sql = new  SelectQueryImpl(Table.getTable("DowngradeLicenses")); 
        String downgradedLicId[] = {"DOWNGRADEDLICENSEID"};
        String softwareLicId[] = {"RESOURCEID"};
        Join swLicense=new Join("DowngradeLicenses","SoftwareLicenses",downgradedLicId,softwareLicId,1);
        sql.addJoin(swLicense);
        Join swWorkstationJoin=new Join("SoftwareLicenses","Resources",softwareLicId,softwareLicId,1);
        sql.addJoin(swWorkstationJoin);
        Join swWorkstationJoinLocation=new Join("Resources","ResourceLocation",softwareLicId,softwareLicId,1);
        sql.addJoin(swWorkstationJoinLocation);

        String swId[] = {"SOFTWAREID"};
        String downgradedSWId[] = {"DOWNGRADEDTO"};
        Join swToLicense=new Join("DowngradeLicenses","SoftwareList",downgradedSWId,swId,1);
        sql.addJoin(swToLicense);
        
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        Criteria criteria=new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareId, 0);
        criteria=criteria.and(Column.getColumn("SoftwareLicenses","ALLOCATED"), 0L, 5);
        sql.setCriteria(criteria);
        //Add site criteria depending on the user's access
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            updateSiteCriteriaForSoftware(sql, siteId,true);
        }else{
            updateSiteCriteriaForSoftware(sql, siteId);
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        HashMap otherSWLicenseAllocated=new LinkedHashMap(); 
        HashMap allocatedToOtherSoftwares = new LinkedHashMap();        
        Long allocatedToOtherSoftwareCount = 0L;
        if(dObj.containsTable("DowngradeLicenses")){
            Row row = null;
            Iterator it = dObj.getRows("DowngradeLicenses");
            while(it.hasNext()){
                row= (Row) it.next();
                
                // ALLOCATED is cast to Long. The license row is found by the id the
                // DowngradeLicenses row points to.
                Long allocated=(Long) dObj.getRow("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),(Long)row.get("DOWNGRADEDLICENSEID"), 0)).get("ALLOCATED");
                String swName=(String)dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),(Long)row.get("DOWNGRADEDTO"), 0)).get("SOFTWARENAME");
                // Dots in names become U+2022, so keys of the returned maps differ from the stored
                // names. Callers must apply the same replacement to look one up.
                swName=swName.replaceAll("\\.", "\u2022");
                // Rows are summed per display name. Two different software with one name merge
                // into one entry that keeps the first row's DOWNGRADEDTO id. Example: A=3, B=2,
                // A=4 gives {A=7, B=2} and a total of 9.
                allocatedToOtherSoftwareCount = allocatedToOtherSoftwareCount + allocated;
                if(otherSWLicenseAllocated.containsKey(swName))
                {                    
                    allocated=allocated+(Long)otherSWLicenseAllocated.get(swName);
                }
                else{
                    allocatedToOtherSoftwares.put(swName, (Long)row.get("DOWNGRADEDTO"));
                }
                otherSWLicenseAllocated.put(swName,allocated);
            }
        }
        
        sql = new  SelectQueryImpl(Table.getTable("SoftwareList"));
        Join softwareDetails=new Join("SoftwareList","SoftwareInfo",swId,swId,1);
        sql.addJoin(softwareDetails);
        
        String wsId[] = {"WORKSTATIONID"};
        Join resourceLocation=new Join("SoftwareInfo","ResourceLocation",wsId,softwareLicId,1);
        sql.addJoin(resourceLocation);
        criteria=new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,0);
        criteria=criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"),null,1);
        sql.setCriteria(criteria);
        //Add site criteria depending on the user's access
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            updateSiteCriteriaForSoftware(sql, siteId,true);
        }else{
            updateSiteCriteriaForSoftware(sql, siteId);
        } 
        // The count is aliased as SOFTWAREINFOID so it is read back under that column of
        // SoftwareInfo. It comes back as an Integer, not a Long.
        Column count = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
        count.setColumnAlias("SOFTWAREINFOID");
        count.setColumnName("SOFTWAREINFOID");
        count.setTableAlias("SoftwareInfo");
        sql.addSelectColumn(count);
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        // The name is wrapped in MAX only so it can be selected with the GROUP BY on SOFTWAREID.
        // Since grouping is on that one id, there is at most one row.
        Column softwareName=Column.getColumn("SoftwareList", "SOFTWARENAME").maximum();
        softwareName.setColumnName("SOFTWARENAME");
        softwareName.setColumnAlias("SOFTWARENAME");
        softwareName.setTableAlias("SoftwareList");
        sql.addSelectColumn(softwareName);
        ArrayList list=new ArrayList(1);
        list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
        GroupByClause gbc=new GroupByClause(list);
        sql.setGroupByClause(gbc);
        dObj = DataAccessUtil.getInstance().get(sql);        
        String baseSoftwareName = null;
        Long totalLicenseOfBaseSoftware = 0l;
        // baseSoftwareName stays null when nothing matched the criteria.
        if(dObj.containsTable("SoftwareList")){
            baseSoftwareName = (String)dObj.getFirstRow("SoftwareList").get("SOFTWARENAME");
            baseSoftwareName=baseSoftwareName.replaceAll("\\.", "\u2022");
        }
        Long allocateBaseSoftwareCount=0L;
        if(dObj.containsTable("SoftwareInfo")){
            Row row = dObj.getFirstRow("SoftwareInfo");            
            // Both totals get the same count. totalAllocated is this count plus the downgraded
            // allocations, for example 5 + 9 = 14.
            allocateBaseSoftwareCount = allocateBaseSoftwareCount + (Integer)row.get("SOFTWAREINFOID");
            totalLicenseOfBaseSoftware = totalLicenseOfBaseSoftware + (Integer)row.get("SOFTWAREINFOID");
        }        
        Long totalAllocated = totalLicenseOfBaseSoftware + allocatedToOtherSoftwareCount;   

        HashMap hash=new LinkedHashMap();
        hash.put("allocatedToOtherSoftwares", allocatedToOtherSoftwares);
        hash.put("otherSWLicenseAllocated",otherSWLicenseAllocated);
        hash.put("totalAllocated",totalAllocated);
        hash.put("baseSoftwareName", baseSoftwareName);
        hash.put("allocateBaseSoftwareCount",allocateBaseSoftwareCount);       
        return hash;
    }

    /**
     * Same as the three-argument form with resources in no site matched as SITEID -1.
     */
    private void updateSiteCriteriaForSoftware(SelectQuery sql,Long siteId) throws Exception {
       updateSiteCriteriaForSoftware(sql, siteId,false);
   }

    /**
     * siteId selects the scope: above 0 means one site, -2 means resources in no site, -1 means
     * every site of the current user. When fetchNotInAnySite is true, "no site" is matched as a
     * null SITEID. Otherwise it is matched as SITEID -1. The query must already join
     * ResourceLocation.
     */
    private void updateSiteCriteriaForSoftware(SelectQuery sql,Long siteId, boolean fetchNotInAnySite) throws Exception {
       Criteria criteria = sql.getCriteria();
       if(ServiceDeskUtil.getInstance().isRestrictedAccess())
       {
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());    
           // addSiteCriteria replaces the query's criteria, so it is read again here. Using the
           // copy from before that call would drop the user's site restriction.
           criteria = sql.getCriteria();
           if(siteId != null && siteId > 0){
                criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),siteId,0);
           }
           else if(siteId != null && siteId == -2){                    
               if(fetchNotInAnySite){
                   criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),null,0);
               }
               else{
                    criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),-1L,0);
               }
           }
           else if(siteId != null && siteId == -1)
           {
                Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                if(siteDetails != null && siteDetails.size() > 0)
                {
                    ArrayList userSites = new ArrayList(siteDetails.size());
                    Iterator it = siteDetails.keySet().iterator();
                    while(it.hasNext())
                    {
                        userSites.add(it.next());
                    }
                    Criteria criTemp = new Criteria(Column.getColumn("ResourceLocation","SITEID"),userSites.toArray(),8);
                    if(fetchNotInAnySite){
                        criTemp = criTemp.or(Column.getColumn("ResourceLocation","SITEID"),null,0);
                    }
                    criteria = criteria.and(criTemp);
                }
                else if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                    if(fetchNotInAnySite){
                        criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"), null, 0);
                   }
                   else{
                        criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"), -1L, 0);
                   }
                }
           }               
       }
       else {
                // Without restricted access no user-site criteria is added, so -1 or null leaves
                // the query unfiltered by site. Here -2 always compares SITEID with -1, never with
                // null.
                if(siteId != null && siteId > 0){
                    criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),siteId,0);
                }
                else if(siteId != null && siteId == -2){
                    criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),-1L,0);
                }
        }
        sql.setCriteria(criteria);
    }   

    /**
     * Maps each active license downgraded to this software, keyed by DOWNGRADEDLICENSEID, to the
     * name of the software it was downgraded from, in row order. Returns null, not an empty map,
     * when no row matches.
     */
    public Map getAvailableDowngradeLicenseDetails(Long softwareId, Long selectedSiteId) throws Exception
    {
        SelectQuery sql = new  SelectQueryImpl(Table.getTable("DowngradeLicenses")); 
        String swId[] = {"SOFTWAREID"};
        String downgradedSWId[] = {"DOWNGRADEDFROM"};
        Join swToLicense=new Join("DowngradeLicenses","SoftwareList",downgradedSWId,swId,1);
        sql.addJoin(swToLicense);
        
        String softwareLicId[] = {"RESOURCEID"};
        String downgradedLicId[] = {"DOWNGRADEDLICENSEID"};
        Join swLicense=new Join("DowngradeLicenses","SoftwareLicenses",downgradedLicId,softwareLicId,1);
        sql.addJoin(swLicense);
        
        String licenseStatusId[] = {"STATUSID"};
        Join licenseStatusJoin=new Join("SoftwareLicenses","LicenseStatus",licenseStatusId,licenseStatusId,1);
        sql.addJoin(licenseStatusJoin); 
        
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId, 0);
        cri = cri.and(Column.getColumn("LicenseStatus","STATUSNAME"), "Active", 0,false);
        sql.setCriteria(cri);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "SoftwareLicenses");
            // A positive site also keeps licenses whose resource has no site. -2 keeps only those
            // with no site.
            if (selectedSiteId != null && selectedSiteId > 0) {
                Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), selectedSiteId, 0);
                tempCriteria = tempCriteria.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
            }
            else if(selectedSiteId!=null && selectedSiteId == -2){
                Criteria criteria = sql.getCriteria();               
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                sql.setCriteria(criteria);
            }            
            else{
                 ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
            }
        } else {
            // Without restricted access, site tables are joined only for a positive site or -2.
            // Otherwise the result is not filtered by site.
            if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "SoftwareLicenses");
                Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), selectedSiteId, 0);
                tempCriteria = tempCriteria.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
            }
            else if(selectedSiteId!=null && selectedSiteId == -2){
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "SoftwareLicenses");
                Criteria criteria = sql.getCriteria();               
                criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),null,0);
                sql.setCriteria(criteria);
            }
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Map licenseDetails = null;
        if(dObj.containsTable("DowngradeLicenses")){
            licenseDetails = new LinkedHashMap(dObj.size("DowngradeLicenses"));
            Long downgradedLicenseDetailsId = null;
            Long downgradedFromSoftwareId = null;
            Row row = null, softwareRow=null;
            Iterator it = dObj.getRows("DowngradeLicenses");
            while(it.hasNext()){
                row= (Row) it.next();
                downgradedLicenseDetailsId = (Long)row.get("DOWNGRADEDLICENSEID");
                downgradedFromSoftwareId = (Long)row.get("DOWNGRADEDFROM");
                cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),downgradedFromSoftwareId, 0);
                softwareRow = dObj.getRow("SoftwareList", cri);
                // A row whose source software is not in the result is skipped rather than added
                // with a null name.
                if(softwareRow != null){
                     licenseDetails.put(downgradedLicenseDetailsId, softwareRow.get("SOFTWARENAME"));
                }               
            }
        }
        return licenseDetails;       
        
    }      

    /**
     * Query helpers for software licenses, suite installations, compliance software and site
     * filtering.
     */

	/**
	 * Returns the number of licenses which can be downgraded for a software, or -1 if any of them has no installation limit
	 * @param softwareId
	 */
	public Long getDowngradeLicenseCount(Long softwareId,Long selectedSiteId)throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
    	String[] resId = {"RESOURCEID"};
    	String[] downgradedId = {"BASELICENSEID"};
    	Join swLicense = new Join("DowngradeLicenses","SoftwareLicenses", downgradedId,resId,1);
    	sql.addJoin(swLicense);
    	
    	String[] statusId = {"STATUSID"};
    	Join status = new Join("SoftwareLicenses","LicenseStatus", statusId,statusId,1);
    	sql.addJoin(status);
    	
       	sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
    	sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
    	sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
    	
    	Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses","DOWNGRADEDTO"), softwareId , 0);
    	cri = cri.and(Column.getColumn("LicenseStatus","STATUSNAME"),"Active",0,false);
    	
    	sql.setCriteria(cri);
    	
    	// Under restricted access the site tables are always joined. A positive site ID keeps that
    	// site plus resources with no site. -2 keeps only resources with no site. Any other value
    	// falls back to the user's own sites.
    	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			 ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID","SoftwareLicenses");
				if(selectedSiteId!=null && selectedSiteId>0){
					Criteria existingCriteria=sql.getCriteria();
			    	existingCriteria=existingCriteria.and(Column.getColumn("ResourceLocation", "SITEID"), new Long[]{selectedSiteId,null}, 8);
			    	sql.setCriteria(existingCriteria);
				}
				else if(selectedSiteId!=null&&selectedSiteId==-2){
					Criteria criteria=sql.getCriteria();
					criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
					sql.setCriteria(criteria);
				}
				else
				{
					Map restrictedSites=ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
					if(restrictedSites!=null&&restrictedSites.size()>0){
						Criteria criteria=sql.getCriteria();
						ArrayList<Long> sites=new ArrayList<Long>(restrictedSites.size());
						for(Iterator it=restrictedSites.keySet().iterator();it.hasNext();){
							sites.add((Long)it.next());
						}
						// The null entry sits beside the user's site IDs so resources without a
						// site match too.
						sites.add(null);
						criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"),sites.toArray(),8);
						sql.setCriteria(criteria);
					}
					else
					{
						// A user with no sites gets the no-site filter only when holding this
						// role. Otherwise no site criterion is added at all.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
							Criteria criteria=sql.getCriteria();
							criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
							sql.setCriteria(criteria);
						}
					}
				}
		}
		else{
			// Without restricted access, the site filter applies only for a positive ID or -2. A
			// null or other value joins no site tables and counts licenses from every site.
			if(selectedSiteId!=null&&selectedSiteId>0){
				ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID","SoftwareLicenses");
				Criteria existingCriteria=sql.getCriteria();
		    	existingCriteria=existingCriteria.and(Column.getColumn("ResourceLocation", "SITEID"), new Long[]{selectedSiteId,null}, 8);
		    	sql.setCriteria(existingCriteria);
			}
			else if(selectedSiteId!=null&&selectedSiteId==-2){
				ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID","SoftwareLicenses");
				Criteria criteria=sql.getCriteria();
				criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				sql.setCriteria(criteria);
			}
		}
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	// Stays 0 when no active license downgrades to this software.
    	Long totalInstallationCount = 0L;
    	if(dObj.containsTable("SoftwareLicenses")){
    		Row row = null;
    		Long installationCount;
			for(Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) 
		    {
				row = (Row)it.next();
				installationCount = (Long)row.get("INSTALLATIONSCOUNT");
				// One license with no installation limit makes the whole total unlimited, so -1 is
				// returned at once and the remaining rows are not read.
				if(installationCount == null){
					totalInstallationCount = -1L;
					return totalInstallationCount;
				}
				// Each license adds its free installations. For example, licenses of 10 installs
				// with 4 allocated and 5 with 5 allocated give 6 + 0 = 6.
				totalInstallationCount = totalInstallationCount + (installationCount - (Long)row.get("ALLOCATED"));
			}	 
    	}
  
    	return totalInstallationCount;
	}

	public void updateSuiteScanSettings(Long siteId, Long suiteSoftwareId, Long suiteRuleId, Long[] workstationIds) throws Exception {

		// The rule is looked up by software alone, and only the first matching row is updated.
		DataObject dObject = DataAccessUtil.getInstance().get("SuiteScanRule", new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteSoftwareId, 0));

		if (dObject.containsTable("SuiteScanRule")) {
			Row row = dObject.getFirstRow("SuiteScanRule");
			//Updating existing rule value
			row.set("RULEVALUE", suiteRuleId);
			dObject.updateRow(row);
			ResourcesUtil.getInstance().update(dObject);
		}
		else {
			//Adding new rule value for software
			Row row = new Row("SuiteScanRule");
			row.set("SOFTWAREID", suiteSoftwareId);
			row.set("RULEVALUE", suiteRuleId);
			dObject.addRow(row);
			ResourcesUtil.getInstance().add(dObject);
		} 
        // A positive rule replaces the caller's workstation IDs with the ones discovered for the
        // rule. Otherwise the passed IDs are used as given.
        if(suiteRuleId > 0)
            {
                workstationIds = getSuiteInstallationIds(suiteSoftwareId, null, suiteRuleId);
            }
		if (workstationIds != null && workstationIds.length > 0) {
			updateAsSuiteInstallation(suiteSoftwareId, workstationIds);
		}
	}

	/**
	 * 
	 * @param suiteSoftwareId
	 * @param siteId - if not null, possible suite installations specific to that site will be mapped to the given suite software ID
	 * @throws Exception
	 */
	public void executeSuiteAutomaticDiscovery(Long suiteSoftwareId,Long siteId) throws Exception {

		// Failures are logged and swallowed, so callers never learn that discovery did not run.
		try {
		Long[] workstationIds = null;
		Long suiteRuleId = CommonAssetUtil.getInstance().getSuiteScanRuleValue(suiteSoftwareId);
			// A rule value of zero or less means no automatic discovery for this suite.
			if (suiteRuleId > 0) {
				workstationIds = getSuiteInstallationIds(suiteSoftwareId,siteId, suiteRuleId);
				if (workstationIds != null && workstationIds.length > 0) {
					updateAsSuiteInstallation(suiteSoftwareId, workstationIds);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.INFO, "Error while discovering suite installation automatically : ", exp.getMessage());
		}

	}

	/**
	 * Collects the component software of the suite and looks up workstations that hold them under
	 * the given rule.
	 */
	public Long[] getSuiteInstallationIds(Long suiteSoftwareId, Long siteId,Long suiteRuleId) throws Exception
    {
         DataObject dObj = CommonAssetUtil.getInstance().getSuiteDetails();
		 Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteSoftwareId, 0);
         ArrayList<Long> tempSuiteComponentIds=new ArrayList<Long>();
         for(Iterator it=dObj.getRows("SuiteSoftwares", cri);it.hasNext();){
               tempSuiteComponentIds.add((Long)((Row) it.next()).get("SOFTWAREID"));
            }
        // A suite with a single component is padded with -1, so the array passed on holds at least
        // two IDs. A suite with no components stays empty.
        if(tempSuiteComponentIds.size() == 1)
			tempSuiteComponentIds.add(-1L);
        Long[] suiteComponentIds = new Long[tempSuiteComponentIds.size()];
        int index = 0;
        for(Long componentId : tempSuiteComponentIds){
        	suiteComponentIds[index++] = componentId;
        }
         
        return getSuiteInstallationIds(suiteComponentIds, siteId,suiteRuleId);
    }

	/**
	 * Returns the DataObject of softwares from which the given parameter software is upgraded
	 * @param softwareId
	 * @throws Exception
	 */
	public DataObject getUpgradedFromSoftwares(Long softwareId)throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		Join software = new Join("UpgradeLicenses", "SoftwareList", new String [] {"UPGRADEDFROM"}, new String [] {"SOFTWAREID"}, 1);
		sql.addJoin(software);
		sql.setCriteria(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"), softwareId, 0));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Returns the list of active technicians whose e-mail id is neither null nor empty
	 * @throws Exception
	 */
	public DataObject getUsersList()throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"},1));
		sql.addJoin(new Join("PortalUsers","SDUser",new String[]{"USERID"},new String[]{"USERID"},1));
		
		String[] userId = {"USERID"};
    	String[] user_Id = {"USER_ID"};
    	Join sdu = new Join("SDUser", "AaaUser", userId, user_Id, 1);
    	sql.addJoin(sdu);

    	Join aau = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, 1);
    	sql.addJoin(aau);
    	
    	String[] contactInfoId = {"CONTACTINFO_ID"};
    	Join contact = new Join("AaaUserContactInfo", "AaaContactInfo", contactInfoId, contactInfoId, 2);
    	sql.addJoin(contact);


		Criteria cri = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE",0);

		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID")); 
    	sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		// Together with the next line, this leaves out contacts whose e-mail is null or empty.
		cri = cri.and(Column.getColumn("AaaContactInfo", "EMAILID"),(Object)null,1);
    	cri = cri.and(Column.getColumn("AaaContactInfo", "EMAILID"),(Object)"",1);
    	sql.setCriteria(cri);
		// Sorted by first name, ascending.
		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * To get the user sites
	 * @throws Exception
	 */
	public Map getUserSites() throws Exception {
		Map userSites = null;
	    // Restricted users see only their own sites, and everyone else sees all sites.
	    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
	      userSites = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	    }
	    else {
	      userSites = AssetUtil.getInstance().getAllSites();
	    } 
	    return userSites;
	}

	/**
	 * Returns the licenseid used for allocated for the particular software in the workstation  
	 * @param softwareId - Id of the software
	 * @param workstationId - Id of the workstation having the software
	 * @return - Returns the allocated license id if the software is allocated from the license or null
	 * then returned.
	 * @throws Exception
	 */
    public Long getAllocatedLicenseId(Long softwareId, Long workstationId) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
    	Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
    	criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
    	// Only installations tied to a license are considered. If several match, the first row's
    	// license is returned.
    	criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1); 
    	sql.setCriteria(criteria);
    	sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
    	sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
    	DataObject dObject = DataAccessUtil.getInstance().get(sql);
    	if(dObject.containsTable("SoftwareInfo")){
    		
    		return (Long)dObject.getFirstRow("SoftwareInfo").get("LICENSEID");
    	}
    	return null;
    }

	/**
	 * This method will return list of all softwares which are added for calculation from compliance application.
	 * @return - List of component software IDs from compliance calculation applications
	 * @throws Exception
	 */
	public List<Long> getComplianceCalculatedSoftwareIds() throws Exception {
		return getComplianceCalculatedSoftwareIds(null);
	}

	/**
	 * This method will return list of all softwares which are added for calculation from compliance application and those 
	 * all which are also available in the given list as parameter
	 * @param softwareIds
	 * @throws Exception
	 */
	public List<Long> getComplianceCalculatedSoftwareIds(Long[] softwareIds) throws Exception {
		List<Long> calculatedIds = new ArrayList<Long>();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
		sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		// A null array means no filter, so every software in the compliance details is returned. A
		// non-null array limits the result to those IDs.
		if (softwareIds != null) {
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareIds, 8));
		}
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SWComplianceDetails")){
			
			for(Iterator it = dObject.getRows("SWComplianceDetails"); it.hasNext();){
				calculatedIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
			}
		}
		// Empty, never null, when nothing matches.
		return calculatedIds;
	}

	/**
	 * Returns the number of distinct workstations, in the given site, that hold the software as a
	 * suite installation and are neither disposed nor expired.
	 */
	private int getComponentSoftwareInstalledCount(Long softwareId,Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] wsId = {"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo", "SystemInfo", wsId,wsId,1);
		sql.addJoin(sysinfo);
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo", "Resources", wsId,resId,1);
		sql.addJoin(res);
		Join resLoc = new Join("Resources", "ResourceLocation", resId,resId,1);
		sql.addJoin(resLoc);
		
		// The columns are aggregated, so the maximum primary key gives the result row an identity.
		// Resetting names and aliases lets the row be read back as a SoftwareInfo row.
		Column pkColumn = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
		pkColumn.setColumnAlias("SOFTWAREINFOID");
		pkColumn.setColumnName("SOFTWAREINFOID");
		pkColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(pkColumn);
		// Counts each workstation once even when it has several matching SoftwareInfo rows.
		Column countColumn = Column.getColumn("SoftwareInfo", "WORKSTATIONID").distinct().count();
		countColumn.setColumnName("WORKSTATIONID");
		countColumn.setColumnAlias("WORKSTATIONID");
		countColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(countColumn);
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
		ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		// Resources in disposed or expired states are left out of the count.
		criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"),expiredAndDisposedStates.toArray(),9);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
		sql.setCriteria(criteria);
		// Site criteria are added only after the main criteria are set, so they build on them.
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareInfo")){
			// second selected column holds the distinct workstation count
			return (Integer)dObject.getFirstRow("SoftwareInfo").get(2);
		}
		// Zero when no suite installation matches.
		return 0;
	}

	public DataObject getResourceLocationDO(Long wsID) throws Exception {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceLocation"));
    	// A null ID adds no criteria and returns every ResourceLocation row.
    	if(wsID != null){
    		Criteria cri = new Criteria (Column.getColumn("ResourceLocation", "RESOURCEID"), wsID, 0);
    		sqImpl.setCriteria(cri);
    	}
    	sqImpl.addSelectColumn(new Column("ResourceLocation", "*"));
    	DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
		return dobj;
    }

    public Object getWorkstationSite(Long wsId) throws Exception{
         DataObject dobj = getResourceLocationDO(wsId);
         // With a null ID this returns the site of whichever row comes first.
         if(dobj.containsTable("ResourceLocation")){
             return dobj.getFirstValue("ResourceLocation", "SITEID");
         }
         // Null when the workstation has no location row.
         return null;
     }

	/**
	 * This method will return the software details object for the given software IDs with their installation
	 * and suite scan rule details.
	 * @param softwareIds
	 * @throws Exception
	 */
    public DataObject getSoftwareDetails(Long[] softwareIds) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
    	Join swInfoJoin = new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
    	sql.addJoin(swInfoJoin);
		Join swSuiteJoin = new Join("SoftwareList", "SuiteScanRule", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
		sql.addJoin(swSuiteJoin);
    	sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("SuiteScanRule", "*"));

    	// A null array returns all software with their installations and suite rules.
    	if (softwareIds != null) {
    		Criteria criteria = new Criteria (Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, 8);
    		sql.setCriteria(criteria);
    	}
		return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Merges a duplicate software (the child) into another (the parent): references move to the
     * parent, installations are merged, and the child is deleted.
     */

	/**
	 * Returns true on success and throws with a localized message when the merge is refused. If
	 * either id is null, nothing happens and true is still returned.
	 */
	public boolean softwaresReconcile(Long parentSwId,Long childSwId) throws Exception
	{
		Row parentSwListRow;
		Row childSwListRow;
		DataObject upDownDo;
		CalculateCompliance cc;
		Long managedTypeId;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(parentSwId!=null && childSwId!=null){

			// All pre-checks below run before the transaction starts, so a refused merge writes
			// nothing.
			DataObject swDo= getSoftwareDetails(new Long[] {parentSwId,childSwId});

			parentSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),parentSwId,0));
			childSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),childSwId,0));

			// Both softwares must have the same manufacturer.
			if(!(parentSwListRow.get("SWMANUFACTURERID").equals(childSwListRow.get("SWMANUFACTURERID"))))
			{
				throw new Exception(bnd.getString("sdp.software.reconcile.manufacturernotsame.error.message"));
			}
			// Rejected if the fetched details of either software contain any SuiteScanRule row.
			if(swDo.containsTable("SuiteScanRule")){
				throw new Exception(bnd.getString("sdp.software.reconcile.suitenonsuite.error.message"));
			}

			// An upgrade or downgrade link between parent and child, in either direction, blocks
			// the merge.
			upDownDo = getUpgradedToFromSoftwares(parentSwId);
			Criteria upDoCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"),childSwId,0);
			upDoCri = upDoCri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"),childSwId,0));
			Iterator it = upDownDo.getRows("UpgradeLicenses", upDoCri);
			if(it.hasNext())
			{
				throw new Exception(bnd.getString("sdp.software.reconcile.upgradedlicencesfound.error.message"));
			}

			upDownDo = getDowngradedToFromSoftwares(parentSwId);
			Criteria downDoCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"),childSwId,0);
			downDoCri = downDoCri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"),childSwId,0));
			it = upDownDo.getRows("DowngradeLicenses", downDoCri);
			if(it.hasNext())
			{
				throw new Exception(bnd.getString("sdp.software.reconcile.downgradedlicencesfound.error.message"));
			}

			// Every write from here to commit is in one user transaction; any failure rolls it
			// back and is rethrown to the caller.
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();

				String parentSwName = CommonAssetUtil.getInstance().getSoftwareName(parentSwId);
				String childSwName = CommonAssetUtil.getInstance().getSoftwareName(childSwId);
				logger.log(Level.INFO, "Software Reconcile : Parent Software : "+ parentSwName +" , Child Software : "+childSwName);
				logger.log(Level.INFO, "Child Software DO which will be modified/deleted "+"\n"+getSoftwareCompleteDo(childSwId));

				managedTypeId = new SoftwareRepository().getSoftwareTypeId("Managed");

				// Product component, CAL and upgrade/downgrade references are carried over only
				// from a Managed child. The parent is made Managed first so that it can own them.
				if(childSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId)){

					if(!(parentSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId))){
						updateSoftwareTypetoManaged(parentSwId);
						logger.log(Level.INFO, "Software Reconcile :"+ parentSwName + "is changed to Managed type");
					}
					// May throw when both products appear in one purchase request or purchase
					// order; the transaction is then rolled back.
					updateComponentDefinitionSoftware(parentSwId,childSwId);
					updateSoftwareId(parentSwId,childSwId,"CALUsageInfo","SOFTWAREID");
					updateSoftwareId(parentSwId,childSwId,"CALUsageInfo","CLIENTSOFTWAREID");
					updateSoftwareId(parentSwId,childSwId,"UpgradeLicenses","UPGRADEDFROM");
					updateSoftwareId(parentSwId,childSwId,"UpgradeLicenses","UPGRADEDTO");
					updateSoftwareId(parentSwId,childSwId,"DowngradeLicenses","DOWNGRADEDFROM");
					updateSoftwareId(parentSwId,childSwId,"DowngradeLicenses","DOWNGRADEDTO");
				}

				// Throws when parent and child belong to different suites.
				updateSuiteInstallation(parentSwId,childSwId);
				updateSoftwareAttachments(parentSwId,childSwId);
				updateSoftwareId(parentSwId,childSwId,"SoftwareAttachment","SOFTWAREID");
				updateSoftwareId(parentSwId,childSwId,"HotFixSoftwareInfo","SOFTWAREID","HOTFIXID");

				updateSoftwareId(parentSwId,childSwId, "AgreementProducts","SOFTWAREID");	

				updateSoftwareId(parentSwId,childSwId, "SwAuditHistory","SOFTWAREID");
				updateSoftwareId(parentSwId,childSwId, "SWMeter", "SOFTWAREID");
				updateSoftwareId(parentSwId,childSwId, "SWMeterHistory", "SOFTWAREID");

				// Existing aliases that point at the child are repointed to the parent before the
				// child's own name is added as an alias below.
				updateSoftwareId(parentSwId,childSwId, "ReconciledSW","SOFTWAREID");
				if(!ServiceDeskUtil.getInstance().isAssetBuild()){
					// Skipped in the asset build.
					updateSoftwareId(parentSwId,childSwId,"Question_Software_Options","SOFTWAREID","QUESTIONID");
				}



				// Installations must be merged while the child still exists, before it is deleted
				// below.
				updateSoftwareInfo(parentSwId, childSwId);
				// Records the child's name as an alias of the parent, unless an alias for that
				// name already exists.
				if(getReconciledSwId(CommonAssetUtil.getInstance().getSoftwareName(childSwId)) ==null)
				{
					Row reconciledSWRow = new Row("ReconciledSW");
					reconciledSWRow.set("SOFTWARENAME",CommonAssetUtil.getInstance().getSoftwareName(childSwId));
					reconciledSWRow.set("SOFTWAREID", parentSwId);
					reconciledSWRow.set("HELPDESKID", parentSwListRow.getLong("HELPDESKID"));

					DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
					dObject1.addRow(reconciledSWRow);
					ResourcesUtil.getInstance().add(dObject1);
				}

				ArrayList swIds=new ArrayList(1);
				swIds.add(childSwId);
				deleteSoftwares(swIds);

				// Compliance is recalculated for the parent only, after the child is gone.
				cc = new CalculateCompliance();
				cc.calculate(new Long[]{parentSwId});

				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			catch(Exception e)
			{
				AssetUtil.rollback();
				e.printStackTrace();
				throw e;
			}
		}

		return true;
	}

	/**
	 * For each installation of the child, if the parent is not installed on that workstation, the
	 * row is moved to the parent. Otherwise the parent's row takes the child's license and CI only
	 * where it has none, and the child's row is not changed here.
	 */
	private void updateSoftwareInfo(Long parentSwId, Long childSwId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		Join swInfoJoin = new Join("SoftwareList","SoftwareInfo",new String[]{"SOFTWAREID"},new String[]{"SOFTWAREID"},1);
		sql.addJoin(swInfoJoin);
		Join resJoin = new Join("SoftwareInfo","Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},1);
		sql.addJoin(resJoin);
		Join ciJoin = new Join("SoftwareInfo","CI",new String[]{"CIID"},new String[]{"CIID"},1);
		sql.addJoin(ciJoin);
		sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("Resources", "*"));
		sql.addSelectColumn(Column.getColumn("CI", "*"));
		// Fetches the rows of both ids in one query.
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), new Long[] {
				parentSwId, childSwId }, 8);
		sql.setCriteria(criteria);
		DataObject swDetails = DataAccessUtil.getInstance().get(sql);

		Row parentSwListRow = swDetails.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),parentSwId,0));
		String parentSwName = (String)parentSwListRow.get("SOFTWARENAME");
		DataObject parentSwInfoRows = swDetails.getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, 0));		
		
		Iterator childSwInfoIt = swDetails.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), childSwId, 0));
		while(childSwInfoIt.hasNext()){
			Row childSwInfo = (Row) childSwInfoIt.next();
			Long childSwInfoWorkstationId = (Long) childSwInfo.get("WORKSTATIONID");
			Long childCiId = (Long) childSwInfo.get("CIID");
			Row childResRow = swDetails.getRow("Resources", childSwInfo);
			Row childCiRow = swDetails.getRow("CI", childSwInfo);
			Boolean isCiChanged = false;
			if(!isAlreadyInstalled(childSwInfoWorkstationId,parentSwId)){
				childSwInfo.set("SOFTWAREID", parentSwId);
				swDetails.updateRow(childSwInfo);
				isCiChanged = true;
			} else {
				Row parentSwInfoRow = parentSwInfoRows.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), childSwInfoWorkstationId, 0));
				if(parentSwInfoRow.get("LICENSEID") == null && childSwInfo.get("LICENSEID") != null){
					parentSwInfoRow.set("LICENSEID", (Long)childSwInfo.get("LICENSEID"));
				}
				if(parentSwInfoRow.get("CIID") == null && childCiId != null){
					parentSwInfoRow.set("CIID", childCiId);
					isCiChanged = true;
				}
				swDetails.updateRow(parentSwInfoRow);
			}
			// A CI that moved or was attached is renamed to "parent name (workstation name)". For
			// example, "Office" on "PC-01" becomes "Office (PC-01)".
			if(childCiId != null && isCiChanged){
				String wsName = (String)childResRow.get("RESOURCENAME");
				childCiRow.set("CINAME", parentSwName + " (" + wsName + ")");
				swDetails.updateRow(childCiRow);
			}
			// The whole data object is written once per child installation.
			DataAccessUtil.getInstance().update(swDetails);
		}
	}

	public DataObject getUpgradedToFromSoftwares(Long softwareId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"),softwareId,0);
		cri = cri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"),softwareId,0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public DataObject getDowngradedToFromSoftwares(Long softwareId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"),softwareId,0);
		cri = cri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"),softwareId,0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * If both softwares have product components, the child component's references move to the
	 * parent component. If only the child has one, that component is renamed after the parent
	 * software and linked to it. If the child has none, nothing changes.
	 */
	private void updateComponentDefinitionSoftware(Long parentSwId, Long childSwId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));

		Criteria swidsCriteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), new Long[] { parentSwId,childSwId }, 8);
		query.setCriteria(swidsCriteria);

		DataObject swDetails = DataAccessUtil.getInstance().get(query);

		Row parentSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), parentSwId, 0));
		Row childSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), childSwId, 0));

		if(parentSwRow != null && childSwRow != null) {
			Long childComponentId =childSwRow.getLong("COMPONENTID");
			Long parentComponentId =parentSwRow.getLong("COMPONENTID");

			String parentComponentName = AssetUtil.getInstance().getComponentName(parentComponentId);
			String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);

			if(isBothProductUnderSamePoOrPr(parentComponentId,childComponentId,"PRRequestedItems","COMPONENTID","REQUESTID") || isBothProductUnderSamePoOrPr(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID", "PURCHASEORDERID")) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.software.reconcile.products.error.message"));
			}else {
				// Names are rewritten before ids are repointed because both steps select rows by
				// the child component id. After the id update, no rows would match.
				updateResourceName(childComponentId, childComponentName, parentComponentName);
				updateSoftwareId(parentComponentId, childComponentId, "Resources", "COMPONENTID");
				updateComponentName(parentComponentName,childComponentId,"PRRequestedItems","COMPONENTID","ITEMNAME");
				updateSoftwareId(parentComponentId, childComponentId, "PRRequestedItems", "COMPONENTID");
				updateComponentName(parentComponentName,childComponentId,"PurchaseOrderItem","COMPONENTID","ITEMNAME");
				updateSoftwareId(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID");
			}
		} else if(parentSwRow == null && childSwRow != null){
			Long childComponentId =childSwRow.getLong("COMPONENTID");
			String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);
			// Returns the name actually applied, which may carry a numeric suffix.
			String parentComponentName =updateComponentName(parentSwId, childComponentId);
			updateResourceName(childComponentId,childComponentName,parentComponentName);
			updateComponentName(parentComponentName,childComponentId,"PRRequestedItems","COMPONENTID","ITEMNAME");
			updateComponentName(parentComponentName,childComponentId,"PurchaseOrderItem","COMPONENTID","ITEMNAME");
			childSwRow.set("SOFTWAREID", parentSwId);
			swDetails.updateRow(childSwRow);
		}

		ResourcesUtil.getInstance().update(swDetails);
	}

	/**
	 * Renames resources whose name starts with the child component name followed by " - ", "
	 * (upgrade) - " or " (downgrade) - ". For example, "Office - 12" becomes "Suite - 12" when the
	 * parent is "Suite". String.replace changes every occurrence of that text, not only the
	 * leading one.
	 */
	private void updateResourceName(Long componentID, String childComponentName, String parentComponentName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentID, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("Resources")) {
			Iterator it = dObj.getRows("Resources");
			while(it.hasNext()){
				Row row = (Row) it.next();
				String resourceName = row.getString("RESOURCENAME");
				if(resourceName.startsWith(childComponentName +" - ")){
					resourceName = resourceName.replace(childComponentName +" - ",parentComponentName+" - ");
					row.set("RESOURCENAME", resourceName);
					dObj.updateRow(row);
				}
				else if(resourceName.startsWith(childComponentName+" (upgrade) - ")){
					resourceName = resourceName.replace(childComponentName+" (upgrade) - ",parentComponentName+" (upgrade) - ");
					row.set("RESOURCENAME", resourceName);
					dObj.updateRow(row);
				}
				else if(resourceName.startsWith(childComponentName+" (downgrade) - ")){
					resourceName = resourceName.replace(childComponentName+" (downgrade) - ",parentComponentName+" (downgrade) - ");
					row.set("RESOURCENAME", resourceName);
					dObj.updateRow(row);
				}
			}
			ResourcesUtil.getInstance().update(dObj);
		}
	}

	/**
	 * Renames a component after the parent software. If "Office" and "Office-1" are taken, the
	 * result is "Office-2".
	 */
	private String updateComponentName(Long parentSwId,Long componentId) throws Exception {
		String componentName = CommonAssetUtil.getInstance().getSoftwareName(parentSwId);
		int i=1;
		// If the name is taken, append the first free numeric suffix
		if(CommonAssetUtil.getInstance().getComponentID(componentName) != null){
			while(CommonAssetUtil.getInstance().getComponentID(componentName+"-"+i) != null){
				i +=1;
			}
			componentName+="-"+i;
		}
		UpdateQuery query = new UpdateQueryImpl("ComponentDefinition");
		query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
		query.setUpdateColumn("COMPONENTNAME", componentName);
		DataAccessUtil.getInstance().update(query);
		return componentName;

	}

	/**
	 * Overwrites the name column in every row of the table that has the given component id.
	 */
	private void updateComponentName(String componentName,Long componentId,String tableName,String componentIDColumn,String componentNameColumn) throws Exception {
		try{
			UpdateQuery query = new UpdateQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, componentIDColumn), componentId, 0);
			query.setCriteria(criteria);
			query.setUpdateColumn(componentNameColumn, componentName);
			ResourcesUtil.getInstance().update(query);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while updating component Name in "+tableName);
			throw e;
		}
	}

	/**
	 * Moves every row whose column holds the child id over to the parent id. A failure is logged
	 * with the table name and rethrown so that the caller's transaction rolls back.
	 */
	private void updateSoftwareId(Long parentSwId,Long childSwId,String tableName,String columnName) throws Exception
	{
		try{
			UpdateQuery query = new UpdateQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childSwId, 0);
			query.setCriteria(criteria);
			query.setUpdateColumn(columnName, parentSwId);
			ResourcesUtil.getInstance().update(query);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while updating softwareId in "+tableName);
			throw e;
		}
	}

	/**
	 * If both softwares are in the same suite, the child's membership is removed. If they are in
	 * different suites, the merge is refused. If only the child is in a suite, its membership
	 * moves to the parent. If the child is in no suite, nothing changes.
	 */
	private void updateSuiteInstallation(Long parentSwId,Long childSwId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails();

		Row parentSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), parentSwId, 0));
		Row childSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, 0));

		if(parentSwIdRow != null && childSwIdRow != null) {
			if(!(parentSwIdRow.get("SUITESOFTWAREID").equals(childSwIdRow.get("SUITESOFTWAREID")))) {
				throw new Exception(bnd.getString("sdp.software.reconcile.twocomponentsoftware.error.message"));
			}else {
				Long suiteId = (Long)childSwIdRow.get("SUITESOFTWAREID");
				Long swComId = (Long)childSwIdRow.get("SOFTWAREID");
				deleteFromSuite(suiteId, swComId);	
			}
		}else if(parentSwIdRow == null && childSwIdRow != null) {
			UpdateQuery query = new UpdateQueryImpl("SuiteSoftwares");
			query.setCriteria(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, 0));
			query.setUpdateColumn("SOFTWAREID", parentSwId);
			ResourcesUtil.getInstance().update(query);
		}
	}

	/**
	 * Returns null for a null id.
	 */
	public Long getWsIdForSWInstallation(Long swinstallationID) throws Exception {
		if(swinstallationID != null){
			return (Long)DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), swinstallationID, 0)).getFirstRow("SoftwareInfo").get("WORKSTATIONID");
		}
		return null;
	}

	/**
	 * Access is always granted without restricted access, and for null or -1. For -2 the user
	 * needs that role, and a positive id needs access to that site. Any other value, including 0,
	 * is denied.
	 */
	public boolean isUserCanAccessSite(Long siteId) throws Exception {
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess())
			return true;
		if(siteId == null)
			return true;
		if(siteId == -1)
			return true;
		if(siteId == -2 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
			return true;
		if(siteId > 0 && ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId))
			return true;
		return false;
	}

    /*
     * Software reconciliation helpers: moving child records to a parent software entry,
     * relocating attachments, matching operating system and similarly named software,
     * and building the software detail query.
     */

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
