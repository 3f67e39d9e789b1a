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
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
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

/**
 * Software license helper. updateLicenseDetails writes a license form into its data object,
 * rebuilds the allocation rows for the tracking mode, and persists the result.
 */
public class SoftwareUtil extends Repository
{
private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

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

}
