package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that load license details and domain and network lists for asset screens.
 */
public class AssetUtil
{
	private static Logger logger;
	/**
	 * Table list passed to the cache with the ALL_DOMAINS entry. It is a shared static, so changes
	 * affect every caller.
	 */
	public static ArrayList<String> domainTable=new ArrayList <String>(1);
	
	/**
	 * 
	 * @param rId resource id of the license
	 * @param isEdit whether the details are loaded for editing
	 * @throws Exception
	 * @return hashtable containing details of license
	 */
public Hashtable getLicenseInformation(Long  rId, boolean isEdit) throws Exception {
        DataObject licenseDO = new SoftwareLicenseRepository().getLicenseDetails(rId);
        Hashtable licenseHt = new Hashtable();

        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
        licenseHt.put("Currency", currency);
        SimpleDateFormat fmt =  new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String resourceName, resourceTag;
        
        if(licenseDO.containsTable("Resources")) {
            Row resourceRow = licenseDO.getFirstRow("Resources");
            resourceName = (String)resourceRow.get("RESOURCENAME");
            resourceTag = (String)resourceRow.get("ASSETTAG");
            Long acqDate = (Long) resourceRow.get("ACQUISITIONDATE");
            Long expDate = (Long) resourceRow.get("EXPIRYDATE");

            // "-" is the display placeholder for a missing tag, used the same way for the other
            // empty text fields.
            if(resourceTag == null) {
                resourceTag = "-";
            }
            
            licenseHt.put("RESOURCEID",resourceRow.get("RESOURCEID"));
            licenseHt.put("ResourceName", resourceName);
            licenseHt.put("ResourceTag", resourceTag);
            licenseHt.put("componentId", (Long) resourceRow.get("COMPONENTID"));
            
            // Dates are stored as the decimal string of the Long value, with "-" when null.
            if(acqDate != null) {
                licenseHt.put("AcquisitionDate", acqDate.toString());
            } else {
                licenseHt.put("AcquisitionDate", "-");
            }

            if(expDate != null) {
                licenseHt.put("ExpiryDate", expDate.toString());
            } else {
                licenseHt.put("ExpiryDate", "-");
            }
            
            Long poID = getPONumber((Long)resourceRow.get("RESOURCEID"));
            licenseHt.put("purchaseOrderId", poID);
       	licenseHt.put("poCustomNumber",getPOCustomNumber(poID));
        }
        
        if(licenseDO.containsTable("LicenseStatus")) {
            Row statusRow = licenseDO.getFirstRow("LicenseStatus");
            licenseHt.put("STATUSNAME",(String)statusRow.get("STATUSNAME"));
            licenseHt.put("DISPLAYNAME",(String)statusRow.get("DISPLAYNAME"));            
            
            // The upgraded-license lookup is only done for licenses whose status is "Disposed".
            if("Disposed".equals(statusRow.get("STATUSNAME").toString()))
            {
                Row upgradedLicenseRow = CommonAssetUtil.getInstance().getUpgradedLicenseRow(rId);
                if(upgradedLicenseRow != null)
                {
                    licenseHt.put("ISUPGRADED",Boolean.TRUE);
                    licenseHt.put("UPGRADEDLICENSEID", (Long) upgradedLicenseRow.get("UPGRADEDLICENSEID"));
                    licenseHt.put("UPGRADEDTO", (Long) upgradedLicenseRow.get("UPGRADEDTO"));
                }
            }
         }
            
        if(licenseDO.containsTable("UpgradeLicenses")) {
            Row upgradeLicense = licenseDO.getFirstRow("UpgradeLicenses");
            if(upgradeLicense.get("UPGRADEDFROM") != null) {
                licenseHt.put("upgradedTo",(Long) upgradeLicense.get("UPGRADEDTO"));
                licenseHt.put("upgradedFromLicenseId",(Long) upgradeLicense.get("BASELICENSEID"));
            }
         }
            
        if(licenseDO.containsTable("isDowngraded")) {
            Row downgradeLicense = licenseDO.getFirstRow("isDowngraded");
            if(downgradeLicense.get("DOWNGRADEDLICENSEID") != null) {
                licenseHt.put("isHavingDowngradeLicenses", Boolean.TRUE);
            }
            
            // Keyed by DOWNGRADEDTO. If two rows share that key, the later row's entry replaces
            // the earlier one but keeps the earlier insertion position.
            Map downgradedSoftwareDetails = new LinkedHashMap();
            Long downgradedTo = null;
            Row downgradeRow = null;
            Iterator it = licenseDO.getRows("isDowngraded");
            while ( it.hasNext() ) {
                downgradeRow = (Row)it.next();
                downgradedTo = (Long)downgradeRow.get("DOWNGRADEDTO");
                DowngradeLicense dl = new DowngradeLicense();
                dl.licenseId = (Long)downgradeRow.get("DOWNGRADEDLICENSEID");
                // Runs one extra query per downgrade row to read that license's key.
                dl.licenseKey = (String)DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),downgradeRow.get("DOWNGRADEDLICENSEID"),QueryConstants.EQUAL)).getFirstRow("SoftwareLicenses").get("LICENSEKEY");
                dl.isLicenseAllocated = CommonAssetUtil.getInstance().isLicenseAllocated(dl.licenseId);
                downgradedSoftwareDetails.put(downgradedTo, dl);
            }
            licenseHt.put("downgradedSoftwareDetails", downgradedSoftwareDetails);
        }
            
        if(licenseDO.containsTable("LicenseAgreement")) {
            licenseHt.put("agreementNumber", licenseDO.getFirstRow("LicenseAgreement").get("AGREEMENTNUMBER"));
        }
        
        if(licenseDO.containsTable("SoftwareList")) {
            Row swListRow = licenseDO.getFirstRow("SoftwareList");
            String swName = (String) swListRow.get("SOFTWARENAME");
            licenseHt.put("SoftwareName",swName);
            licenseHt.put("SoftwareId",swListRow.get("SOFTWAREID"));
        }
        if(licenseDO.containsTable("SoftwareLicenses")) {
            Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
            if((Boolean)swLicensesRow.get("ISUPGRADELICENSE")){
                licenseHt.put("licenseCategory", "upgrade");
                // Runs after the UpgradeLicenses section, so a non-null upgradedFromLicenseId
                // found here replaces the one taken from BASELICENSEID. Upgrade is checked before
                // downgrade; a row with neither flag is "standard".
                Long upgradedFromSoftwareId = CommonAssetUtil.getInstance().getUpgradedFromSoftware(rId);
                licenseHt.put("upgradedFromId", upgradedFromSoftwareId);
                licenseHt.put("upgradedFrom", CommonAssetUtil.getInstance().getUpgradedFromSoftware(rId));
                Long upgradedFromLicenseId = CommonAssetUtil.getInstance().getUpgradedFromLicenseId(rId,upgradedFromSoftwareId);
                if(upgradedFromLicenseId != null)
                {
                    licenseHt.put("upgradedFromLicenseId",upgradedFromLicenseId);
                }
            }
            else if((Boolean)swLicensesRow.get("ISDOWNGRADELICENSE")){
                licenseHt.put("licenseCategory", "downgrade");
                Long baseLicenseId = CommonAssetUtil.getInstance().getDowngradeBaseLicenseId(rId);
                Row upgradedInfo = CommonAssetUtil.getInstance().getUpgradedFromSoftwareRow(baseLicenseId);
                Boolean isUpgraded = Boolean.FALSE;
                if(upgradedInfo != null)
                {
                    Long upgradedFromSoftwareId = (Long)upgradedInfo.get("UPGRADEDFROM");
                    // Reads SoftwareId put by the SoftwareList section above; that section must
                    // stay before this one.
                    Long licenseSoftwareId = Long.valueOf(licenseHt.get("SoftwareId").toString());
                    // Compares the primitive values, because two Long objects with equal values
                    // need not be ==.
                    if(upgradedFromSoftwareId.longValue() == licenseSoftwareId.longValue())
                    {
                        isUpgraded = Boolean.TRUE;
                        // Replaces any upgradedTo set earlier from UpgradeLicenses.
                        licenseHt.put("upgradedTo",(Long) upgradedInfo.get("UPGRADEDTO"));
                    }
                }
                // downgradedFrom is only looked up when the base license was not upgraded from
                // this license's own software.
                if(!isUpgraded)
                {
                    Long downgradedFrom = CommonAssetUtil.getInstance().getDowngradedFromSoftware(rId);
                    if(downgradedFrom != null)
                    {
                        licenseHt.put("downgradedFrom",downgradedFrom);
                    }
                }
                if(baseLicenseId != null)
                {
                    licenseHt.put("baseLicenseId",baseLicenseId);
                }
            }
            else{
                licenseHt.put("licenseCategory", "standard");
            }
            String licenseKey = (String)swLicensesRow.get("LICENSEKEY");
            if(licenseKey != null) {
                licenseHt.put("LicenseKey", licenseKey);
            } else {
                licenseHt.put("LicenseKey", "-");
            }
            
            Long deptid = (Long)swLicensesRow.get("DEPTID");
            if(deptid != null) {
                // When the department name lookup returns null, the name is read directly from
                // DepartmentDefinition. deletedDeptId records that this path was taken.
                if(ServiceDeskUtil.getInstance().getDepartmentName(deptid) == null) {
                    SelectQuery sq = new SelectQueryImpl(new Table("DepartmentDefinition"));

                    sq.addSelectColumn(new Column("DepartmentDefinition", "*"));
                    Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptid,QueryConstants.EQUAL);
                    sq.setCriteria(cr);
                    DataObject deptDO = DataAccessUtil.getInstance().get(sq);
                    Row deptRow = deptDO.getFirstRow("DepartmentDefinition");
                    String  deptName = (String)deptRow.get("DEPTNAME");
                    licenseHt.put("department", deptName);
                    licenseHt.put("deletedDeptId", deptid);
                } else {
                    licenseHt.put("department",ServiceDeskUtil.getInstance().getDepartmentName(deptid));
                }
                licenseHt.put("departmentId", deptid);
            }
            // This count may be replaced by -1 in the license type section below.
            if((swLicensesRow.get("INSTALLATIONSCOUNT") != null)) {
                licenseHt.put("noOfInstallation", (Long)swLicensesRow.get("INSTALLATIONSCOUNT"));
            }
            if(swLicensesRow.get("DESCRIPTION") != null) {
                licenseHt.put("description",(String)swLicensesRow.get("DESCRIPTION"));
            }
            else
            {
                licenseHt.put("description","-");
            }
        }
        if(licenseDO.containsTable("UserLicenses")) {
            Row concurrent = licenseDO.getFirstRow("UserLicenses");
            licenseHt.put("noOfUsersAllowed", concurrent.get("NOOFUSERS"));
        }
        if(licenseDO.containsTable("NodeLockedLicenses")) {
            Row nodelocked = licenseDO.getFirstRow("NodeLockedLicenses");
            // -1 stands for a node-locked license not allocated to a workstation.
            licenseHt.put("nodeLicenseAllocateTo", nodelocked.get("WORKSTATIONID") == null? new Long(-1):nodelocked.get("WORKSTATIONID"));
            licenseHt.put("nodeLicenseOSName", nodelocked.get("OSNAME"));
            licenseHt.put("nodeLicenseHostID", nodelocked.get("HOSTID"));
            if(licenseDO.containsTable("AllocatedTo")) {
            	Row alloc = licenseDO.getFirstRow("AllocatedTo");
            	licenseHt.put("nodeLicenseAllocateToWS", alloc.get("WORKSTATIONNAME") == null? "-" :alloc.get("WORKSTATIONNAME"));
            }
        }
        if(licenseDO.containsTable("SoftwareManufacturer")) {
            Row swMfg = licenseDO.getFirstRow("SoftwareManufacturer");
            licenseHt.put("softwareManufacturerId", swMfg.get("SWMANUFACTURERID"));
            licenseHt.put("softwareManufacturer",  swMfg.get("NAME"));
        }
        if(licenseDO.containsTable("SoftwareLicenseTypes")) {
           Row swLicenseType = licenseDO.getFirstRow("SoftwareLicenseTypes");
           String licenseType = (String)swLicenseType.get("LICENSETYPE");
           
           licenseHt.put("LicenseType", licenseType);
           licenseHt.put("displayLicenseType", (String)swLicenseType.get("DISPLAYNAME"));
           licenseHt.put("LicenseTypeID", (Long)swLicenseType.get("LICENSETYPEID"));
           if(licenseDO.containsTable("SoftwareInstallationTypes")) {
               String insType  = (String)licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
               // This section runs after the SoftwareLicenses section, so an "Unlimited"
               // installation type replaces the stored INSTALLATIONSCOUNT with -1.
               if("Unlimited".equals(insType)){
                   licenseHt.put("noOfInstallation", -1L);
               }
           }
           if(licenseDO.containsTable("SoftwareComplianceTracking")) {
               licenseHt.put("TRACKBY", (String)licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY"));
           }
	    licenseHt.put("TRACKBYID", swLicenseType.get("TRACKBYID"));
	if (swLicenseType.get("INSTALLATIONTYPEID") != null) {
            licenseHt.put("INSTALLATIONTYPEID", swLicenseType.get("INSTALLATIONTYPEID"));
           }
           licenseHt.put("ISPERPETUAL", swLicenseType.get("ISPERPETUAL"));
           licenseHt.put("ISFREELICENSE", swLicenseType.get("ISFREELICENSE"));
           licenseHt.put("ISFREESUPPORT", swLicenseType.get("ISFREESUPPORT"));
	     licenseHt.put("ISCOMPANYWIDE",  swLicenseType.get("ISCOMPANYWIDE"));
           licenseHt.put("LICENSETYPE",  swLicenseType.get("LICENSETYPE"));
	    if (swLicenseType.get("ISNODELOCKED") != null) {
            licenseHt.put("ISNODELOCKED",  swLicenseType.get("ISNODELOCKED"));
		  
	    }
	    if (swLicenseType.get("USERACCESSTYPEID") != null) {
	            licenseHt.put("USERACCESSTYPEID",  swLicenseType.get("USERACCESSTYPEID"));
	    }
 }        
        // Only the "Purchase Cost" factor is used. Its cost row is matched by the factor's
        // RESOURCECOSTFACTORID within the same DataObject.
        if (licenseDO.containsTable("ResourceCostFactor")) {
            Criteria criteria = new Criteria(Column
                    .getColumn("ResourceCostFactor", "COSTFACTORDESC"),
                    "Purchase Cost", QueryConstants.EQUAL);
            Row resourceCostFactorRow = licenseDO.getRow("ResourceCostFactor",
                    criteria);
            if (resourceCostFactorRow != null) {
                Long rCostFactorId = (Long) resourceCostFactorRow
                        .get("RESOURCECOSTFACTORID");

                criteria = new Criteria(Column.getColumn("ResourceCost",
                        "RESOURCECOSTFACTORID"), rCostFactorId,
                        QueryConstants.EQUAL);
                Row resourceCostRow = licenseDO.getRow("ResourceCost", criteria);
                Double cost = (Double) resourceCostRow.get("COST");
                licenseHt.put("Cost", cost);
            }
        }
        if(licenseDO.containsTable("SDOrganization")) {
            Row aaaOrganizationRow = licenseDO.getFirstRow("SDOrganization");
            Long aOrgId = (Long)aaaOrganizationRow.get("ORG_ID");
            String orgName = (String) aaaOrganizationRow.get("NAME");
            
            licenseHt.put("Vendor", orgName);
            licenseHt.put("VendorId", aOrgId);
        }
        
        Vector licenseUdfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("SoftwareLicense_Fields");
        
        if ( licenseUdfVector.size() > 0 && licenseDO.containsTable("SoftwareLicense_Fields"))
        {
        	Hashtable defaultValues =  SoftwareUtil.getInstance().getAdditionalFieldDefaultVaues("SoftwareLicense_Fields");

            // Indexes into the user-defined-field vector: 0 types, 1 aliases, 3 column names, 5
            // column types. Each list is read at i-1, so entry n-1 describes UDF_CHARn, for n =
            // 1..12.
            Vector columnAlias = (Vector)licenseUdfVector.get(1);
            Vector typeVec = (Vector)licenseUdfVector.get(0);
            Vector columnVec = (Vector)licenseUdfVector.get(3);
            Vector columnType = (Vector)licenseUdfVector.get(5);
            
            Row addf = licenseDO.getFirstRow("SoftwareLicense_Fields");
            
            if(addf!=null)
            {
                String udfChar = "UDF_CHAR";
                String udfLong = "UDF_LONG";
                String udfDate = "UDF_DATE";
                String udfCost = "UDF_COST";
                for (int i = 1; i <= 12; i++) {
                    String value = (String) addf.get(udfChar + i);

                    // In edit mode the field's default is put first. A non-null stored value below
                    // then overwrites it, so the default survives only when the stored value is
                    // null.
                    if ( defaultValues.containsKey(udfChar + i) && isEdit)
                    	licenseHt.put(udfChar + i, defaultValues.get(udfChar + i));
                    
                    if (value != null) {
                        String cName = (String) columnVec.get(i-1);
                        String type = (String) typeVec.get(i-1);
                        // Pick-list values are validated only when editing. A failure whose
                        // message starts with "Value " is logged and skipped, leaving the default,
                        // or no key, in place. Any other exception propagates.
                        if("Pick List".equalsIgnoreCase((String)columnType.get(i-1)) && isEdit) {
                        	 try {
                                 value = ServiceDeskUtil.getInstance().validateAdditionalPickListValue( "SoftwareLicense_Fields", cName, value, (String)columnAlias.get(i-1));
                                 licenseHt.put(udfChar + i, value);
                             }catch(Exception e) {
                                if( e.getMessage().startsWith("Value " ) ) {
                                    logger.log ( Level.INFO, e.getMessage() );
                                } else {
                                    throw e;
                                }
                            }
                        } else {
                                licenseHt.put(udfChar + i, value);
                            }
                        }
                	}
                // Number, date and cost fields 1..4 are copied only when non-null and get no
                // defaults.
                for (int i=1; i <= 4; i++) {
                    if (addf.get(udfLong + i) != null) {
                    	licenseHt.put(udfLong + i, addf.get(udfLong + i));
                    }
                }
                for (int i=1; i <= 4; i++) {
                    if (addf.get(udfDate + i) != null) {
                    	licenseHt.put(udfDate + i, addf.get(udfDate + i));
                    }
                }
                for (int i=1; i <= 4; i++) {
                    if (addf.get(udfCost + i) != null) {
                    	licenseHt.put(udfCost + i, addf.get(udfCost + i));
                    }
                }
            }
        }
        
               
        if(licenseDO.containsTable("SoftwareLicenses"))
                {
                    Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
                    Boolean isUpgradeLicense = (Boolean)swLicensesRow.get("ISUPGRADELICENSE");
                    Boolean isDowngradeLicense = (Boolean)swLicensesRow.get("ISDOWNGRADELICENSE");
                    Long allocatedLicenseCount = CommonAssetUtil.getInstance().getAllocatedCount(rId);
                    // InstalledIn is only set for a positive allocation count, so zero and null
                    // both leave it absent.
                    if( allocatedLicenseCount != null && allocatedLicenseCount > 0)
                    {
                        licenseHt.put("InstalledIn", allocatedLicenseCount);
                    }
                }

	// site is -1 when there is no location row or SITEID is null.
	if (licenseDO.containsTable("ResourceLocation")) {
		Row resLoc = licenseDO.getFirstRow("ResourceLocation");
		if(resLoc.get("SITEID") != null)
			licenseHt.put("site", (Long)resLoc.get("SITEID"));
		else
			licenseHt.put("site", new Long(-1));
	} else
		  licenseHt.put("site", new Long(-1));
        
        // licenseOption falls back to "-" when no option row exists or it has no name.
        if(licenseDO.containsTable("SoftwareLicenseOptions")) {
            Row licenseOption = licenseDO.getFirstRow("SoftwareLicenseOptions");
            if(licenseOption.get("OPTIONNAME") != null) {
                licenseHt.put("licenseOptionId", (Long)licenseOption.get("LICENSEOPTIONID"));
                licenseHt.put("licenseOption", licenseOption.get("OPTIONNAME"));
            } else {
                licenseHt.put("licenseOption","-");
            }
        } else {
            licenseHt.put("licenseOption","-");
        }
        
        // Client access license properties
        if(licenseDO.containsTable("ClientAccessLicense")) {
            // noofprocessor is "-" unless PROCESSORCOUNT is set.
            Row calprop = licenseDO.getFirstRow("ClientAccessLicense");
            if(calprop != null)
            {
                if(calprop.get("PROCESSORCOUNT") != null)
                    licenseHt.put("noofprocessor",  calprop.get("PROCESSORCOUNT"));
                else
                    licenseHt.put("noofprocessor",  "-");
            }
            else
                licenseHt.put("noofprocessor",  "-");
            
            if(licenseDO.containsTable("ServerCALInfo")) {
                Row serverCal = licenseDO.getFirstRow("ServerCALInfo");
                if(serverCal != null) {
                    licenseHt.put("softwareInfoId",  serverCal.get("SOFTWAREINFOID"));
                }
            }
        }
        /*
         * Keys in the returned Hashtable include: ResourceName, ResourceTag, AcquisitionDate, ExpiryDate, RESOURCEID, LicenseType, noOfUsersAllowed, noOfInstallation, LicenseKey, department, softwareManufacturerId, softwareManufacturer, SoftwareName, SoftwareId, upgradedFrom, upgradedFromId, Vendor, nodeLicenseOSName, nodeLicenseHostID, nodeLicenseAllocateToWS, description, Currency, Cost and the additional field values of SoftwareLicense_Fields
         */
        return licenseHt;
    }

	
	/**
	 * @return ArrayList built from the sorted map of domain id to domain name
	 * taken from the DomainInfo table
	 **/
	public ArrayList getDomains() throws Exception {
		DataObject domainsDO = getAllDomainDetails();
		Iterator iterator = domainsDO.getRows("DomainInfo");
		HashMap list = new HashMap();

		while ( iterator.hasNext () ) {
			Row row = (Row) iterator.next ();
			String domainName = (String) row.get ("DOMAINNAME");
			Long domainId = (Long) row.get (  "DOMAINID" );
			list.put ( domainId ,domainName); 
		}
		LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap( list );
		return ServiceDeskUtil.getAsArrayList( sortedMap );
	}

	/**
	 * accountId is not used; every account gets the full domain list.
	 */
	public ArrayList getDomains(Long accountId) throws Exception {
		return getDomains();
	}

	/**
	 * Returns the cached DomainInfo rows and queries them only on a cache miss. The result is then
	 * stored under ALL_DOMAINS and shared by later callers.
	 */
	public DataObject getAllDomainDetails() throws Exception {
		DataObject domainDO = (DataObject) CacheManager.getCacheRepository().getFromCache( "ALL_DOMAINS" , domainTable , true );
		if( domainDO == null ) {
			SelectQuery query = getSelectQueryForDomain();
			domainDO = DataAccessUtil.getInstance().get(query);
			CacheManager.getCacheRepository().addToCache("ALL_DOMAINS", domainDO, domainTable);
		}
		return domainDO;
	}
	
	/**
	 * Overriding this changes what getAllDomainDetails loads and caches under ALL_DOMAINS.
	 */
	protected SelectQuery getSelectQueryForDomain() throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("DomainInfo"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		return query;
	}
	
	
	/**
	 * @return ArrayList of the networks configured in the DiscoveryConfiguration table
	 **/
	public ArrayList getNetwork() throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("DiscoveryConfiguration"));
		query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKID"));
		query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKADDRESS"));
		query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "ISRANGESCAN"));
		query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "FROMIPADDRESS"));
		query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "TOIPADDRESS"));

		return getNetworkAsArrayList(query);
	}

	
}
