package com.adventnet.servicedesk.asset.util;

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
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

    protected ArrayList getNetworkAsArrayList(SelectQuery query) throws Exception {
        Iterator iterator = DataAccessUtil.getInstance().get(query).getRows("DiscoveryConfiguration");

        ArrayList list = new ArrayList();

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();

            String domainName = (String) row.get("NETWORKADDRESS");
            Long domainId = (Long) row.get("NETWORKID");
            Boolean isRangeScan = (Boolean) row.get("ISRANGESCAN");

            CommonListForm clf = new CommonListForm();
            // A null NETWORKID throws at this point.
            clf.setId(domainId.toString());
            
            if(isRangeScan){
                String fromIPAddress = (String) row.get("FROMIPADDRESS");
                String toIPAddress = (String) row.get("TOIPADDRESS");
                clf.setName(fromIPAddress+"-"+toIPAddress);
            }
            else{
                clf.setName(domainName);
            }
            
            list.add(clf);
        }
        return list;
    }

    /**
     * <p> to be able to display the list of available networks for selection</p>
     * @return ArrayList
     * @param accountId
     * @throws Exception
     */
    public ArrayList getNetwork(Long accountId) throws Exception {
        return getNetwork();
    }
    /**
     * To escape back slash given a string
     * @param text
     * @return String
     * @throws Exception
     */
    public static String escapeBackslash(String text) throws Exception {

        // Doubles every backslash, so "a\b" becomes "a\\b". Each hit inserts one backslash in
        // front and moves the search index past the pair (index + 2), so the inserted one is never
        // found again. The loop stops once no backslash is left at or after index. A null text
        // throws from the StringBuffer constructor.
        StringBuffer s = new StringBuffer(text);
        int index = 0;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                index = s.indexOf("\\", index);
                if (index < 0) {
                    break;
                }
                s.insert(index, '\\');
                index = index + 2;
            }
        }
        return s.toString();
    }
    
    /**
     * <p>To remove domain prefix from the login name.</p>
     *
     * @param loginName
     * @return the login name without its domain prefix
     * @throws Exception
     */
    public String removeDomainPrefix(String loginName) throws Exception {

        if (loginName != null && loginName.lastIndexOf('\\') != -1) {

            loginName = loginName.substring((loginName.lastIndexOf('\\') + 1), loginName.length());
        }

        return loginName;

    }
    /**
     * Get the number of days between two dates
     *
     * @param date1
     * @param date2
     * @return difference of days between two dates
     */
    public int printDiff(Date date1, Date date2, String fmt, TimeZone tz) {
        Calendar cal1 = null, cal2 = null;

        if (tz == null) {
            cal1 = Calendar.getInstance();
            cal2 = Calendar.getInstance();
        } else {
            cal1 = Calendar.getInstance(tz);
            cal2 = Calendar.getInstance(tz);
        }

        cal1.setTime(date1);
        // Adds the zone and DST offsets to the epoch millis so that the day split below falls on
        // local midnight in tz, or in the default zone when tz is null, rather than on UTC
        // midnight.
        long ldate1 = date1.getTime() + cal1.get(Calendar.ZONE_OFFSET) + cal1.get(Calendar.DST_OFFSET);

        cal2.setTime(date2);
        long ldate2 = date2.getTime() + cal2.get(Calendar.ZONE_OFFSET) + cal2.get(Calendar.DST_OFFSET);

        int hr1 = (int) (ldate1 / 3600000);
        int hr2 = (int) (ldate2 / 3600000);

        int days1 = hr1 / 24;
        int days2 = hr2 / 24;

        // Counts local calendar-day boundaries, not elapsed 24-hour periods. For example, 23:00 on
        // one day and 01:00 the next day are two hours apart but give 1. Two times on the same
        // local day give 0. The result is negative when date2 is before date1.
        int dateDiff = days2 - days1;

        return dateDiff;
    }

    public DataObject getSoftwareProducts(Long compId) throws Exception{
         SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

         String softwareId[] = {"SOFTWAREID"};
         Join join = new Join("ComponentDefinitionSoftware", "SoftwareList", softwareId, softwareId, 1);
         sqImpl.addJoin(join);

         // SoftwareList is only a bridge to SoftwareInfo; its own columns are not selected.
         Join join_swInfo = new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, 1);
         sqImpl.addJoin(join_swInfo);

         String componentId[] = {"COMPONENTID"};
         Join join_Component = new Join("ComponentDefinitionSoftware", "ComponentDefinition", componentId, componentId, 1);
         sqImpl.addJoin(join_Component);

         Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),compId, 0);
         sqImpl.setCriteria(criteria);

         sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
         sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
         DataObject swInfoDO = DataAccessUtil.getInstance().get(sqImpl);
         return swInfoDO;
    }

    public void updateSiteToAsset(Long siteId,Vector resIds) throws Exception{

        if (resIds != null && resIds.size()>0) {

            for (int i = 0; i < resIds.size(); i++) {

                // Entries in resIds must be Strings holding a number. Any other type fails the
                // cast, and non-numeric text throws NumberFormatException.
                Long resourceId = new Long((String) resIds.get(i));
                // The previous site is read before handleSiteChange overwrites it, so the history
                // entry can record both the old and the new site.
                Long previousSite = CommonAssetUtil.getInstance().getAssetSiteId(resourceId);
                handleSiteChange(resourceId,siteId,previousSite,true,true);

                Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);

        ArrayList array =new ArrayList(); //To handle SD Updated Attribute
        array.add(siteId);
        array.add(previousSite);
        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,
        "SDOrganization", 2,
        null, array, null); // SD Updated Attributes
            }

            //Updated SiteId to CI

            Criteria resCr = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resIds.toArray(), 8);
            // After the per-resource loop, the CIs of all the given resources get the new SITEID
            // in one update query.
            Vector ciIdVec1 = DBUtilities.getInstance().getResultVector("Resources", resCr, "CIID");
            UpdateQuery uquery=new UpdateQueryImpl("CI");
            uquery.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciIdVec1.toArray(), 8));
            uquery.setUpdateColumn("SITEID",siteId);
            ResourcesUtil.getInstance().update(uquery);

        }
    }

    public void handleSiteChange(Long resourceId,Long siteId,Long previousSite,boolean isUpdateResLocOnly,boolean isCiHistoryForParentNeeded) throws Exception{

        logger.log(Level.FINE,"Going to update site for asset id : {0} with siteId :{1} and previousSiteId : {2}",new Object[] {resourceId,siteId,previousSite});
        Long regionId = null;

        if (siteId != null) {
            // The region always follows the site. A null site leaves regionId null, so the region
            // is cleared along with the site.
            regionId = CommonAssetUtil.getInstance().getRegionID(siteId); // to get the RegionID for a given Site
        }

        // When isUpdateResLocOnly is false, ResourceLocation is left alone, but software site and
        // CI history are still handled below.
        if(isUpdateResLocOnly){
            if (siteId != null) {
                Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
                DataObject resLocationDo = DataAccessUtil.getInstance().get("ResourceLocation", cr);
                if (resLocationDo.containsTable("ResourceLocation")) {

                    Row resourceLocationRow = resLocationDo.getFirstRow("ResourceLocation");
                    resourceLocationRow.set("SITEID", siteId);
                    resourceLocationRow.set("REGIONID", regionId);
                    resLocationDo.updateRow(resourceLocationRow);
                    ResourcesUtil.getInstance().update(resLocationDo);
                } else { // if the resource Location table does not have resource information.
                    DataObject resLoc = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("ResourceLocation");
                    row.set("RESOURCEID", resourceId);
                    row.set("SITEID", siteId);
                    row.set("REGIONID", regionId);
                    // A newly created location row gets "-" as LOCATION, because only site and
                    // region are known here.
                    row.set("LOCATION", "-");
                    resLoc.addRow(row);
                    ResourcesUtil.getInstance().add(resLoc);
                }
            } else { // if site id is null

                Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
                DataObject resLocationDo = DataAccessUtil.getInstance().get("ResourceLocation", cr);
                if (resLocationDo.containsTable("ResourceLocation")) {

                    Row resourceLocationRow = resLocationDo.getFirstRow("ResourceLocation");
                    resourceLocationRow.set("SITEID", null);
                    resourceLocationRow.set("REGIONID", null);
                    resLocationDo.updateRow(resourceLocationRow);
                    ResourcesUtil.getInstance().update(resLocationDo);
                }
            }
        }

        // Runs whatever the flags are, so software under the resource always follows the new site,
        // including null.
        CMDBUtil.getInstance().updateSiteForSoftware(siteId,resourceId);

        if(isCiHistoryForParentNeeded){

        Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
        // The history list holds the new site first and the previous site second.
        ArrayList array =new ArrayList(); //To handle SD Updated Attribute
        array.add(siteId);
        array.add(previousSite);
        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,
        "SDOrganization", 2,
        null, array, null); // SD Updated Attributes
        }

        // Associated resources move from the same previousSite to the same siteId. Each one goes
        // through the full handling, including its own associated resources and its own CI history
        // entry.
        List associatedResources=getImmediateAssociatedResources(resourceId,previousSite);
        for(int i=0;i<associatedResources.size();i++){
            Long rId=(Long)associatedResources.get(i);
            handleSiteChange(rId, siteId, previousSite,true,true);
        }
    }

    public void updateSiteToInStoreWS(Long siteId,Vector resIds) throws Exception{

        if (resIds != null && resIds.size()>0) {

            // The loop below walks resIds after filterInStoreResources has received it, so that
            // call decides which resources get moved. Unlike updateSiteToAsset, no bulk CI SITEID
            // update follows.
            filterInStoreResources(resIds);

            for (int i = 0; i < resIds.size(); i++) {
                
                Long resourceId = new Long((String) resIds.get(i));
                Long previousSite = CommonAssetUtil.getInstance().getAssetSiteId(resourceId);
                handleSiteChange(resourceId, siteId, previousSite,true,true);
            }
        }
    }

    /**
     * Base query rooted at Resources that selects only RESOURCEID. The many joins let a caller add
     * criteria on owner, site, region, hardware and network columns without extending the query.
     */
    public SelectQueryImpl createDynamicGroupSQL()throws Exception{

        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));

        String resourceId[] = {"RESOURCEID"}; // No I18N
        Join join = new Join("Resources", "ResourceLease", resourceId, resourceId, 1);
        sqImpl.addJoin(join);

        String resourceStateId[] = {"RESOURCESTATEID"}; // No I18N
        Join join_state = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, 1);
        sqImpl.addJoin(join_state);

        String vendorId[] = {"VENDORID"}; // No I18N
        Join join_vendor = new Join("Resources", "VendorDefinition", vendorId, vendorId, 1);
        sqImpl.addJoin(join_vendor);

        String componentId[] = {"COMPONENTID"}; // No I18N
        Join join_compDef = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sqImpl.addJoin(join_compDef);

        String componentTypeId[] = {"COMPONENTTYPEID"}; // No I18N
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
        sqImpl.addJoin(join_compType);

        Join join_AssetOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
        sqImpl.addJoin(join_AssetOwner);

        String assetOwnerId[] = {"RESOURCEOWNERID"}; // No I18N
        Join join_AssetToAsset = new Join("ResourceOwner", "ResourceAssociation", assetOwnerId, assetOwnerId, 1);
        sqImpl.addJoin(join_AssetToAsset);

        String asstToResourceId[] = {"ASSTTORESOURCEID"}; // No I18N
        // Resources is joined a second time through ResourceAssociation under the alias
        // "AssetToAssetResource". Without the alias it would clash with the root Resources table
        // of this query.
        Join join_Resources = new Join("ResourceAssociation", "Resources", asstToResourceId, resourceId, "ResourceAssociation", "AssetToAssetResource",1);

        sqImpl.addJoin(join_Resources);

        String userId[] = {"USERID"}; // No I18N
        Join join_sdUser = new Join("ResourceOwner", "SDUser", userId, userId, 1);
        sqImpl.addJoin(join_sdUser);

        String user_Id[] = {"USER_ID"}; // No I18N
        // SDUser.USERID is matched to AaaUser.USER_ID; the column names differ between the two
        // tables.
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id, 1);
        sqImpl.addJoin(join_aaaUser);

        String deptId[] = {"DEPTID"}; // No I18N
        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, 1);
        sqImpl.addJoin(join_dept);

        String siteId[] = {"SITEID"}; // No I18N

        Join join_resloc = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
        sqImpl.addJoin(join_resloc);

        Join join_site = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, 1);
        sqImpl.addJoin(join_site);

        String orgId[] = {"ORG_ID"}; // No I18N
        // SiteDefinition.SITEID is matched to SDOrganization.ORG_ID, which is how the site's name
        // is reached.
        Join join_site_name = new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1);
        sqImpl.addJoin(join_site_name);

        String regionId[] = {"REGIONID"}; // No I18N
        Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, 1);
        sqImpl.addJoin(join_region);

        String workstationId[] = {"WORKSTATIONID"}; // No I18N
        // SystemInfo and NetworkInfo are keyed by WORKSTATIONID, which is matched to the
        // resource's RESOURCEID.
        Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfo);

        String domainId[] = {"DOMAINID"}; // No I18N
        Join join_SystemInfoDomain = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfoDomain);

        Join join_Domain = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, 1);
        sqImpl.addJoin(join_Domain);

        Join join_MemInfo = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MemInfo);

        Join join_OsInfo = new Join("SystemInfo", "OsInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_OsInfo);

        Join join_ProcessorInfo = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_ProcessorInfo);

        Join join_MonitorInfo = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MonitorInfo);

        Join join_MouseInfo = new Join("SystemInfo", "MouseInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MouseInfo);

        Join join_KeyboardInfo = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_KeyboardInfo);

        Join join_networkInfo = new Join("Resources", "NetworkInfo", resourceId, workstationId, 1);
        sqImpl.addJoin(join_networkInfo);

        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));

        return sqImpl;
    }


    private static Logger logger;
}
