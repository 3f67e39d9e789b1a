package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SoftwareUtil extends Repository{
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
}
