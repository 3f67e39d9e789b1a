package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {

	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
	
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

}
