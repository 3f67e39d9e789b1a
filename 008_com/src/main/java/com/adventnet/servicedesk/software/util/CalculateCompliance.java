/*
 * Computes software licence compliance and stores it in two tables: SWComplianceDetails, with one
 * row per software, and SWComplianceBySite, with one row per site and software pair. The driver
 * calculateComplianceForSoftware first widens the software id set along downgrade links and
 * recounts ALLOCATED on each licence. It then marks suite installations from scan rules and builds
 * the overall figures, plus the per-site figures when sites exist. Each figure builder runs one
 * SQL aggregate and merges its column into a shared map, creating entries for ids not yet seen. A
 * null id array means every software, and failures are signalled by setting the static
 * complianceCalculatedCount to -1.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Working data for a run lives in method-local maps that are handed from one builder to the next,
 * so instances can be reused; the static counter below is the one value that outlives a call and
 * is shared by every instance.
 */
public class CalculateCompliance {

    private java.util.Properties properties = new Properties();

    private static Logger logger = Logger.getLogger(CalculateCompliance.class.getName());

    /**
     * Progress counter shared by all instances and threads. The overall pass adds one per
     * SoftwareList row and takes one away before classifying. The site pass adds one every
     * progressTarget entries and ends by setting it to the site count. Most query helpers set it
     * to -1 when they fail. Nothing in this class sets it back to zero before a run, so its
     * starting value is whatever the previous run or the caller left.
     */
    public static int complianceCalculatedCount =  0;

    /**
     * Full recalculation: a null id array travels through every step and means no SOFTWAREID
     * filter is added to any query, delete or update.
     */
    public void calculate() throws Exception {
        calculateComplianceForSoftware(null);
    }
    /**
     * Incremental run over the software ids pending in ComplianceCalculationUtil's modified list.
     * While a scan is running, only entries idle for at least 60 seconds are taken. When nothing
     * qualifies the helper returns null and no step runs at all, so neither table is touched.
     */
    public void calculate(boolean isScanRunning) throws Exception {
        Long[] softwareIds = getSoftwareIdsToCalculateCompliance(isScanRunning);
        if(softwareIds != null){
            calculateComplianceForSoftware(softwareIds);
        }
    }
    
     /**
      * Runs the pipeline for a caller-chosen id array. Passing null here behaves like calculate(),
      * a full run over all software. Anything that escapes is only printed; nothing is rethrown to
      * the caller.
      */
     public void calculate(Long[] softwareIds) throws Exception {
         try{
             calculateComplianceForSoftware(softwareIds);
         }catch(Exception e){
            e.printStackTrace(); //NO I18N
         }
    }

    /**
     * Step order: the id set is widened, then licence ALLOCATED values are recounted, then suite
     * rules are applied ahead of the counting steps, whose installation queries filter on
     * SoftwareInfo.ISSUITEINSTALLATION. After that the overall table is rebuilt, then the site
     * table, and finally the pending entries this run covered are removed. An exception in any
     * step skips the rest, is logged, and clears the schedule flag, so callers of calculate never
     * see it.
     */
    private void calculateComplianceForSoftware(Long[] softwareIds) throws Exception {
        try {
            // The schedule status flag stays true for the whole run; both the normal end and the
            // catch block clear it, so it cannot be left set after an exception.
            ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(true);
            logger.log(Level.INFO, "#######SOFTWARE compliance started######"); // NO I18N
            // Taken before any work starts. A pending entry whose lastScanTime is later than this
            // moment was rescanned while the run was in progress, so it is kept for the next run
            // instead of being cleared.
            Long scheduleRunTime = System.currentTimeMillis();
            
            if(softwareIds != null){
                // Adds both ends of every DowngradeLicenses row that touches a given id. For input
                // {10} and a row from 10 to 7 the list becomes [7, 10], so the figures for both
                // related products are recomputed together.
                List<Long> softwareIdsList = getSoftwareIdWithDowngradeUpgrade(softwareIds);
                softwareIds = softwareIdsList.toArray(new Long[softwareIdsList.size()]);
            }
            
            // Rewrites SoftwareLicenses.ALLOCATED for the licences of these software ids, or for
            // all licences when the array is null.
            updateAllocatedDetails(softwareIds);

            logger.log(Level.INFO, "\nApplying suite scan rule"); // NO I18N
            applySuiteScanRule(softwareIds);
            logger.log(Level.INFO, "\nSuite scan rule applied"); // NO I18N

            logger.log(Level.INFO, "\nUpdating overall software compliance"); // NO I18N
            updateOverallSoftwareCompliance(softwareIds);
            logger.log(Level.INFO, "\nOverall software compliance - COMPLETED"); // NO I18N

            // A count of 0 means no SiteDefinition rows exist. The site step is then skipped
            // entirely, and SWComplianceBySite keeps whatever rows it already had.
            Integer siteCount = getSiteCount();
            if(siteCount != null && siteCount > 0){
                logger.log(Level.INFO, "\nUpdating site based software compliance"); // NO I18N
                updateSoftwareComplianceForSite(softwareIds, siteCount);
                logger.log(Level.INFO, "\nSite based software compliance - COMPLETED"); // NO I18N
            }

            // Only ids that are in this run's array are considered. In a full run softwareIds is
            // null, so no pending entries or CompliancePendingList rows are cleared here.
            Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
            if(modifiedSoftwareIds != null){
                if( modifiedSoftwareIds.size() > 0 && softwareIds != null){
                    DiscoverDetails discoverDetails = null;
                    ArrayList filterArray = new ArrayList();
                    for(Long softwareId  : softwareIds)
                    {
                        discoverDetails = (DiscoverDetails)modifiedSoftwareIds.get(softwareId);
                        // Example: with scheduleRunTime 1000 and lastScanTime 900 the entry is
                        // cleared; with lastScanTime 1200 the software was rescanned mid-run and
                        // stays pending.
                        if(discoverDetails != null && scheduleRunTime > discoverDetails.lastScanTime){
                            // Removal happens while walking the id array, not the map's own
                            // iterator, so this loop does not remove from a collection it is
                            // iterating.
                            modifiedSoftwareIds.remove(softwareId);
                            filterArray.add(softwareId);
                        }
                    }

                    if(filterArray.size() > 0){
                        // The delete-processed flag brackets the CompliancePendingList delete of
                        // the cleared ids, so other code reading the flag can tell that this
                        // delete is running.
                        ComplianceCalculationUtil.getInstance().setDeleteProcessed(true);
                        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"),filterArray.toArray(), QueryConstants.IN));
                        ComplianceCalculationUtil.getInstance().setDeleteProcessed(false);
                    }
                }
            }

            ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(false);
            logger.log(Level.INFO, "#######SOFTWARE compliance finished######"); // NO I18N
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Unable to calculate software compliance : "+ e.getMessage()); // NO I18N
            logger.log(Level.INFO,e.getMessage() + "\n"); // NO I18N
            try{
                ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(false);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Counts sites by joining SiteDefinition to SDOrganization on SITEID = ORG_ID and returning
     * the number of SiteDefinition rows in the result. The sort by organisation name has no effect
     * on the count. When no row comes back it returns 0.
     */
    private Integer getSiteCount() throws Exception{
        SelectQuery sq=new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq.addJoin(new Join("SiteDefinition","SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("SiteDefinition","*"));
        sq.addSelectColumn(Column.getColumn("SDOrganization","*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"),true));
        DataObject doWO=DataAccessUtil.getInstance().get(sq);
        if(doWO.containsTable("SiteDefinition")){
            return doWO.size("SiteDefinition");
        }
        return 0;
    }

    /**
     * Returns "softwareId-siteId" strings, one for each CAL-tracked licence whose
     * INSTALLATIONSCOUNT is null. Note the order is software first, the reverse of the
     * "siteId-softwareId" keys used by the site maps. On failure it sets the counter to -1 and
     * returns what it has collected so far instead of throwing.
     */
    private List getUnlimitedCALPurchasedSite() throws Exception{
        List unlimitedCALSoftwares = new ArrayList();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{            
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                    "select SOFTWAREID, resl.SITEID from SoftwareLicenses sl LEFT JOIN Resources res ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN ResourceLocation resl ON res.RESOURCEID = resl.RESOURCEID"+
                    " LEFT JOIN ComponentDefinitionSoftware cds ON res.COMPONENTID = cds.COMPONENTID"+
                    " LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID"+
                    " LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID"+
                    " WHERE sct.TRACKBY = 'CAL' AND INSTALLATIONSCOUNT IS NULL")); // NO I18N

            while(rs.next())
            {
                // getLong returns 0 for a SQL NULL, so a licence without a ResourceLocation yields
                // a key such as "5-0".
                unlimitedCALSoftwares.add(rs.getLong(1)+"-"+rs.getLong(2)); // NO I18N
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            return unlimitedCALSoftwares;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return unlimitedCALSoftwares;
    }

    /**
     * Fills the site map through seven builders in a fixed order; the first one creates the map
     * and the rest add columns to it. It then turns each entry into a SWComplianceBySite row,
     * replaces the stored rows, applies the unlimited markers and classifies every row with plain
     * SQL. An exception from a builder propagates, because the builders run before the try block.
     * Later failures set the counter to -1 and are swallowed.
     */
    public void updateSoftwareComplianceForSite(Long[] softwareIds, Integer siteCount) throws Exception{
        logger.log(Level.INFO, "SITE BASED COMPLIANCE STARTED"); // NO I18N
        
        Map<String, SiteSoftwareDetails> details = getInstalledDetailsBySite(softwareIds);
        details = getPurchasedDetailsBySite(softwareIds, details );
        details = getDirectlyAllocatedInstallationBySite(softwareIds, details);
        details = getAllocatedDetailsBySite(softwareIds, details);
        details = getAllocatedToOtherDetailsBySite(softwareIds, details);
        details = getUsageDetailsBySite(softwareIds, details);
        details = getCALDetailsBySite(softwareIds, details);
        
        Connection conn = null;
        Statement stmt = null;
        try{            
            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();

            String siteSoftware = null;
            String separator = "-";
            SiteSoftwareDetails softwareObj =  null;
            // Progress step: with 25 entries and 4 sites it is 6, and the counter rises when
            // totalCount is 6, 12, 18 and 24. When there are fewer entries than sites it is 0, and
            // every entry counts. siteCount must be positive; the driver checks this, and a zero
            // passed directly would make this division throw ArithmeticException.
            int progressTarget = details.size() / siteCount.intValue();
            int totalCount = 1;
            Long available = 0L;
            getAlreadyCalculatedSoftwares();
            logger.log(Level.INFO, ""); // NO I18N
            for(Iterator it = details.keySet().iterator();it.hasNext();){
                siteSoftware = (String)it.next();
                softwareObj = (SiteSoftwareDetails)details.get(siteSoftware);
                if(softwareObj == null){
                    totalCount++;
                    continue;
                }
                // Available is purchased minus licences consumed directly and through downgrades,
                // floored at zero. With purchased 10, direct 6 and others 3 it is 1; with
                // purchased 5, direct 4 and others 3 it is -2, stored as 0. When nothing countable
                // was purchased it is 0.
                if(softwareObj.purchased > 0 ){
                    available = (softwareObj.purchased - (softwareObj.directlyallocated + softwareObj.allocatedtoothers));
                    available = (available < 0)?0L:available;
                }else{
                   available = 0L;
                }
                Row row = null;
                row = new Row("SWComplianceBySite"); // NO I18N
                logger.log(Level.SEVERE, " SITEID = "+ softwareObj.siteId+", SOFTWAREID = "+softwareObj.softwareId); // NO I18N
                row.set("SOFTWAREID", softwareObj.softwareId); // NO I18N
                // -1 is the COALESCE marker for installations or licences with no
                // ResourceLocation; that bucket is stored with a null SITEID.
                row.set("SITEID", softwareObj.siteId.longValue() == -1 ? null : softwareObj.siteId); // NO I18N
                row.set("INSTALLED", softwareObj.installed); // NO I18N
                // Only real site ids carry licence and CAL totals. The -1 bucket is written with
                // zeros, so it never counts as having licences of its own.
                if(softwareObj.siteId > 0){
                    row.set("TOTALSITELICENSES", softwareObj.purchased); // NO I18N
                    row.set("CALCOUNT", softwareObj.cal); // NO I18N
                }else{
                    row.set("TOTALSITELICENSES", 0l); // NO I18N
                    row.set("CALCOUNT", 0l); // NO I18N
                }
                row.set("ALLOCATED", softwareObj.allocated); // NO I18N
                row.set("AVAILABLE", available); // NO I18N
                row.set("ALLOCATEDTODOWNGRADESW", softwareObj.allocatedtoothers); // NO I18N
                row.set("FREQUENTLYUSED",softwareObj.frequentlyUsed); // NO I18N
                row.set("OCCASIONALLYUSED",softwareObj.occasionallyUsed); // NO I18N
                row.set("RARELYUSED",softwareObj.rarelyUsed); // NO I18N
                dObject.addRow(row);
                
                if(progressTarget == 0 || totalCount % progressTarget == 0 ){
                    complianceCalculatedCount++;
                }
                totalCount ++;
            }
            // Delete-then-insert: all old rows for these software ids are removed first, or every
            // row with a non-null SOFTWAREID in a full run. This way a site that no longer has any
            // data for a software loses its row instead of keeping stale figures.
            if(softwareIds != null){
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareIds ,QueryConstants.IN)); // NO I18N
            }else{
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), null ,QueryConstants.NOT_EQUAL)); // NO I18N
            }
            DataAccessUtil.getInstance().add(dObject);
            logger.log(Level.INFO, "UPDATING SITE BASED COMPLIANCE IN DATABASE.\n"); // NO I18N
            // Called with null, so every software that has an unlimited non-CAL licence is marked,
            // not only this run's ids. TOTALSITELICENSES is set to -1 in all of that software's
            // site rows, and the classification below treats -1 as unlimited.
            List<Long> unlimitedLicensesPurchasedSoftwares = getUnlimitedPurchasedSoftwares(null);//Get list of Software IDs which got Unlimited Licenses purchased
            if(unlimitedLicensesPurchasedSoftwares.size() > 0){
                //UNLIMITED LICENSE
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite"); // NO I18N
                update.setUpdateColumn("TOTALSITELICENSES",-1L); // NO I18N
                Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), unlimitedLicensesPurchasedSoftwares.toArray(), QueryConstants.IN); // NO I18N
                update.setCriteria(criteria);
                DataAccessUtil.getInstance().update(update);
            }
           
            // One update per entry: the software part of each "softwareId-siteId" string selects
            // the rows, and CALCOUNT becomes -1 on them. Duplicate entries simply repeat the same
            // update.
            List<String> unlimitedCALSoftwares = getUnlimitedCALPurchasedSite();                       
            for(String tmp : unlimitedCALSoftwares){
                String[] softwareAndSiteIds = tmp.split("-");
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite"); // NO I18N
                update.setUpdateColumn("CALCOUNT",-1L); // NO I18N
                Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), Long.parseLong(softwareAndSiteIds[0]), QueryConstants.EQUAL); // NO I18N
                update.setCriteria(criteria);
                DataAccessUtil.getInstance().update(update);
            }

            // CALCULATE COMPLIANCE ID
            Long underLicensedId = null;
            Long overLicensedId = null;
            Long compliantId = null;

            dObject = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null); // NO I18N
            Row tempRow = null;String complianceType = null;
            if(dObject.containsTable("SWComplianceType") ){ // NO I18N
                for(Iterator it = dObject.getRows("SWComplianceType"); it.hasNext();){ // NO I18N
                    tempRow = (Row)it.next();
                    complianceType = (String)tempRow.get("COMPLIANCETYPE"); // NO I18N
                    if("Compliant".equals(complianceType)){ // NO I18N
                        compliantId = (Long)tempRow.get("SWCOMPLIANCETYPEID"); // NO I18N
                    }else if("Under Licensed".equals(complianceType)){ // NO I18N
                        underLicensedId = (Long)tempRow.get("SWCOMPLIANCETYPEID"); // NO I18N
                    }else if("Over Licensed".equals(complianceType)){ // NO I18N
                        overLicensedId = (Long)tempRow.get("SWCOMPLIANCETYPEID"); // NO I18N
                    }
                }
            }
            

            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Clamps negatives so that the AVAILABLE = 0 and AVAILABLE > 0 tests below see only
            // non-negative values.
            stmt.executeUpdate("update SWComplianceBySite SET AVAILABLE = 0 WHERE AVAILABLE < 0");

            // The statements run in order, and a later one overwrites an earlier match: the three
            // compliant rules come first, then over-licensed, then under-licensed. For a row with
            // licences 10, allocated 10, available 0 and installed 12, the rule at 290 marks it
            // compliant and the last rule turns it into under-licensed. None of these statements
            // filters by SOFTWAREID, so the whole table is reclassified.
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+compliantId+" WHERE TOTALSITELICENSES = -1");
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+compliantId+" WHERE TOTALSITELICENSES = ALLOCATED AND AVAILABLE = 0");
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+compliantId+" WHERE INSTALLED = ALLOCATED AND AVAILABLE = 0");
            //UPDATE THE LICENSE COMPLIANCE
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+overLicensedId+" WHERE AVAILABLE > 0");
            //UNDER LICENSED SOFTWARES
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+underLicensedId+" WHERE INSTALLED > ALLOCATED AND TOTALSITELICENSES != -1");

            // On success the counter ends equal to the number of sites, whatever the progress
            // increments reached.
            complianceCalculatedCount = siteCount;
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
        }finally{
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        logger.log(Level.INFO, "SITE BASED COMPLIANCE COMPLETED"); // NO I18N
    }

    /**
     * Accumulator for one software in the overall pass. Every count starts at 0, so a column that
     * no query fills is written as 0 rather than null. The outer class reads and writes the fields
     * directly.
     */
    class SoftwareDetails {
        private Long softwareId = null;
        private Long purchased = 0L;
        private Long installed = 0L;
        private Long allocated = 0L;
        private Long directlyallocated = 0L;
        private Long allocatedtoothers = 0L;
        private Long frequentlyUsed = 0L;
        private Long occasionallyUsed = 0L;
        private Long rarelyUsed = 0L;
        private Long cal = 0L;
    }

    /**
     * Site-level twin of SoftwareDetails, keyed in its map by "siteId-softwareId". A siteId of -1
     * stands for rows with no ResourceLocation.
     */
    class SiteSoftwareDetails {
        private Long siteId = null;
        private Long softwareId = null;
        private Long purchased = 0L;
        private Long installed = 0L;
        private Long allocated = 0L;
        private Long directlyallocated = 0L;
        private Long allocatedtoothers = 0L;
        private Long frequentlyUsed = 0L;
        private Long occasionallyUsed = 0L;
        private Long rarelyUsed = 0L;
        private Long cal = 0L;

        /**
         * Used only in log output; it shows just the key fields and the purchased count.
         */
        public String toString(){
            return " siteId = "+ siteId +", softwareId = "+softwareId+", purchased = "+purchased; // NO I18N
        }        
    }

    /**
     * Starts the overall map by counting non-suite installations per software. It reads from
     * SoftwareList LEFT JOIN SoftwareInfo, so software with no installations still returns a row
     * whose count is 0. Workstations on the expired list are excluded. Afterwards every requested
     * id, or every SoftwareList id in a full run, is given an entry, so later steps and the writer
     * see the complete set.
     */
    private Map<Long, SoftwareDetails> getInstalledDetails(Long[] softwareIds) throws Exception {
        Map swDetails = new LinkedHashMap();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            // The inner try/finally releases the JDBC objects before the AssetUtil lookup and the
            // padding below. The outer catch still sets the failure counter and rethrows.
            try{
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                            
                String query = null;
                // A comma list of expired workstation ids, or null. With null the NOT IN clause is
                // left out, so no workstation is excluded.
                String expiredWSCriteria = getExpiredWSCriteria();
                if(softwareIds != null){
                    query = "select slist.SOFTWAREID , count(SOFTWAREINFOID) \"Installed\" from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID where ";
                    if(expiredWSCriteria != null){
                        // The IS NULL branch keeps software that has no installation at all. Its
                        // left-joined WORKSTATIONID is null, and a plain NOT IN test would drop
                        // that row.
                        query += "(SoftwareInfo.WORKSTATIONID NOT IN ("+expiredWSCriteria +") OR SoftwareInfo.SOFTWAREINFOID IS NULL) AND "; // NO I18N
                    }
                    query +="(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) AND slist.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds)+") GROUP BY slist.SOFTWAREID"; // NO I18N
                }else{
                    query = "select slist.SOFTWAREID , count(SOFTWAREINFOID) \"Installed\" from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID where ";
                    if(expiredWSCriteria != null){
                        query += "(SoftwareInfo.WORKSTATIONID NOT IN ("+expiredWSCriteria +") OR SoftwareInfo.SOFTWAREINFOID IS NULL) AND "; // NO I18N
                    }
                    query +="(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) GROUP BY slist.SOFTWAREID"; // NO I18N                
                }

                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

                SoftwareDetails softwareObj = null;
                while(rs.next()){
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                    softwareObj.installed = rs.getLong(2);
                    swDetails.put(rs.getLong(1), softwareObj);
                }
            }finally{
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
            
            // In a full run the id array is rebuilt from every SoftwareList row so padding can
            // cover them. If that table is absent from the result, softwareIds stays null and no
            // padding happens.
            if(softwareIds == null){//FOR ALL SOFTWARES
                DataObject allSoftwares = AssetUtil.getInstance().getAllSoftware();
                if(allSoftwares.containsTable("SoftwareList")){
                    softwareIds = new Long[allSoftwares.size("SoftwareList")];
                    int index = 0;
                    for(Iterator it = allSoftwares.getRows("SoftwareList"); it.hasNext();){
                        softwareIds[index++] = (Long)((Row)it.next()).get("SOFTWAREID");
                    }
                }
            }

            // Pads only when the sizes differ. With ids {1, 2, 3} and query rows for 1 and 3, an
            // entry for 2 with installed 0 is added.
            if(softwareIds != null && softwareIds.length != swDetails.size()){
                SoftwareDetails softwareObj = null;
                for(Long softwareId : softwareIds){
                    if(!swDetails.containsKey(softwareId)){
                        softwareObj = new SoftwareDetails();
                        softwareObj.softwareId = softwareId;
                        softwareObj.installed = 0L;
                        swDetails.put(softwareId, softwareObj);
                    }
                }

            }
            
            return swDetails;
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Adds the purchased count as SUM(INSTALLATIONSCOUNT) over non-CAL, non-downgrade licences
     * that are not Disposed. The WHERE tests on sl, sct and ls drop unmatched left-join rows, so
     * software without such licences gets no row and keeps purchased 0. SUM skips null counts, and
     * if every count is null getLong turns the null sum into 0.
     */
    private Map<Long, SoftwareDetails> getPurchasedDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            String query = null;
            if(softwareIds != null){
                query = "select  cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) \"Purchased\" from ComponentDefinitionSoftware cds LEFT JOIN Resources res" // NO I18N
                    + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    + "ON sl.RESOURCEID = res.RESOURCEID "  // NO I18N
                    + "LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                    + "LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                    + "LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID " // NO I18N
                    + "WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed' ) ) AND cds.SOFTWAREID IN (" // NO I18N
                    + getSoftwareCriteria(softwareIds) +") GROUP by cds.SOFTWAREID"; // NO I18N
            }else{
                query = "select  cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) \"Purchased\" from ComponentDefinitionSoftware cds LEFT JOIN Resources res" // NO I18N
                    + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    + "ON sl.RESOURCEID = res.RESOURCEID "  // NO I18N
                    + "LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                    + "LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                    + "LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID " // NO I18N
                    + "WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) GROUP by cds.SOFTWAREID"; // NO I18N
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SoftwareDetails softwareObj = null;
            while(rs.next()){
                // Merge pattern shared by every builder: reuse the existing entry or create one
                // keyed by the row's id, set this builder's column, and put it back. Putting an
                // existing entry again does no harm.
                softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
                if(softwareObj == null){
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                softwareObj.purchased = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    
    /**
     * Counts installations whose LICENSEID is a licence of this software that is either plain or
     * an upgrade, never a downgrade, and is not tracked by CAL. Licences with no installation add
     * 0, because count() ignores the null left-joined SOFTWAREINFOID.
     */
    private Map<Long, SoftwareDetails> getDirectlyAllocatedInstallations(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            String query = null;
            if(softwareIds != null){
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res" // NO I18N
                    + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    +"ON sl.RESOURCEID = res.RESOURCEID " // NO I18N
                    +"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                    +"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                    +"LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID WHERE " // NO I18N
                    +"sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1'" // NO I18N
                    +" AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND" // NO I18N
                    +" cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP by cds.SOFTWAREID"; // NO I18N
            }else{
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res" // NO I18N
                    + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    +"ON sl.RESOURCEID = res.RESOURCEID " // NO I18N
                    +"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                    +"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                    +"LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID WHERE " // NO I18N
                    +"sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1'" // NO I18N
                    +" AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) GROUP by cds.SOFTWAREID"; // NO I18N
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SoftwareDetails softwareObj = null;
            while(rs.next()){
                softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
                if(softwareObj == null) {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                softwareObj.directlyallocated = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    
    /**
     * Counts each installation of the software that carries any LICENSEID, whatever the licence
     * type. It groups by the installation's SOFTWAREID, whereas the directly-allocated count
     * groups by the software that owns the licence, so the two can differ.
     */
    private Map<Long, SoftwareDetails> getAllocatedDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            
            String query = null;
            if(softwareIds != null){
                query = "select SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo where LICENSEID IS NOT NULL AND SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP BY SoftwareInfo.SOFTWAREID"; // NO I18N
            }else{
                query = "select SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo where LICENSEID IS NOT NULL GROUP BY SoftwareInfo.SOFTWAREID"; // NO I18N
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SoftwareDetails softwareObj = null;
            while(rs.next()){
                softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
                if(softwareObj == null){
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                softwareObj.allocated = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    
    /**
     * Counts installations that sit on licences reached from this software's base licences through
     * DowngradeLicenses.BASELICENSEID. Those installations use up base licences of this software,
     * which is why this count is subtracted from purchased when available is computed.
     */
    private Map<Long, SoftwareDetails> getAllocatedToOtherDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            
            String query = null;
            if(softwareIds != null){
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds" // NO I18N
                    +" LEFT JOIN Resources res " // NO I18N
                    +"ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    +"ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt" // NO I18N
                    +" ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct" // NO I18N
                    +" ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN DowngradeLicenses " // NO I18N
                    +"ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID LEFT JOIN SoftwareInfo " // NO I18N
                    +"ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID WHERE" // NO I18N
                    +" sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR" // NO I18N
                    +" (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP by cds.SOFTWAREID"; // NO I18N
            }else{
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds" // NO I18N
                    +" LEFT JOIN Resources res " // NO I18N
                    +"ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    +"ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt" // NO I18N
                    +" ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct" // NO I18N
                    +" ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN DowngradeLicenses " // NO I18N
                    +"ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID LEFT JOIN SoftwareInfo " // NO I18N
                    +"ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID WHERE" // NO I18N
                    +" sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR" // NO I18N
                    +" (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) GROUP by cds.SOFTWAREID"; // NO I18N
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SoftwareDetails softwareObj = null;
            while(rs.next()){
                softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
                if(softwareObj == null){
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                softwareObj.allocatedtoothers = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    
    /**
     * Counts usage records per usage band and software, leaving out suite installations, 'Not
     * Known' usage and the listed resource states. Rows ("Frequently", 7, 3) and ("Rarely", 7, 1)
     * give software 7 frequentlyUsed 3 and rarelyUsed 1. A band other than the three named ones is
     * ignored, although its entry is still created.
     */
    private Map<Long, SoftwareDetails> getUsageDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String rarelyUsed = "Rarely";  // NO I18N
            String occasionallyUsed = "Occasionally"; // NO I18N
            String frequentlyUsed = "Frequently"; // NO I18N
            String query = null;
            if(softwareIds != null){
                query = "select SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID, count(WmiSWUsageInfo.SOFTWAREINFOID) from WmiSWUsageInfo LEFT JOIN SoftwareInfo ON " // NO I18N
                +"WmiSWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID" // NO I18N
                +" LEFT JOIN SoftwareList slist ON SoftwareInfo.SOFTWAREID = slist.SOFTWAREID where Resources.RESOURCESTATEID NOT IN (4,5) " // NO I18N
                +" AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SOFTWAREUSAGE != 'Not Known' AND SoftwareInfo.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +")"
                +" GROUP BY SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID"; // NO I18N
            }else{
                query = "select SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID, count(WmiSWUsageInfo.SOFTWAREINFOID) from WmiSWUsageInfo LEFT JOIN SoftwareInfo ON " // NO I18N
                +"WmiSWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID" // NO I18N
                +" LEFT JOIN SoftwareList slist ON SoftwareInfo.SOFTWAREID = slist.SOFTWAREID where Resources.RESOURCESTATEID NOT IN (4,5) " // NO I18N
                +" AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SOFTWAREUSAGE != 'Not Known' GROUP BY SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID"; // NO I18N
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            String usage = null;
            SoftwareDetails softwareObj = null;
            while(rs.next()){
                usage = rs.getString(1);
                softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(2));
                if(softwareObj == null){
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(2);
                }
                if(frequentlyUsed.equals(usage)){
                    softwareObj.frequentlyUsed = rs.getLong(3);
                }else if(occasionallyUsed.equals(usage)){
                    softwareObj.occasionallyUsed = rs.getLong(3);
                }else if(rarelyUsed.equals(usage)){
                    softwareObj.rarelyUsed = rs.getLong(3);
                }
                swDetails.put(rs.getLong(2), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Sums CAL licence counts, with a null count taken as -1. CAL licences of 25 and null give 24,
     * and a single null licence gives -1. The overall pass later overwrites CALCOUNT with -1 for
     * software that has an unlimited CAL licence.
     */
    private Map<Long, SoftwareDetails> getCALDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            
            String query = null;
            if(softwareIds != null){
                query = "select  cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res " // NO I18N
                    + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    + "ON sl.RESOURCEID = res.RESOURCEID "// NO I18N
                    + "LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                    + "LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                    + "WHERE sct.TRACKBY = 'CAL' AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP BY cds.SOFTWAREID"; // NO I18N
            }else{
                query = "select  cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res " // NO I18N
                    + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " // NO I18N
                    + "ON sl.RESOURCEID = res.RESOURCEID "// NO I18N
                    + "LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                    + "LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                    + "WHERE sct.TRACKBY = 'CAL' GROUP BY cds.SOFTWAREID"; // NO I18N
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SoftwareDetails softwareObj = null;
            while(rs.next()){
                softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
                if(softwareObj == null){
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                softwareObj.cal = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Returns the SOFTWAREID of each SWComplianceDetails row, in the order the DataObject yields
     * them, or an empty list when the table has no rows.
     */
    public List<Long> getComplianceCalculatedSoftwareIds() throws Exception {
        List<Long> calculatedIds = new ArrayList<Long>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("SWComplianceDetails")){
            for(Iterator it = dObject.getRows("SWComplianceDetails"); it.hasNext();){
                calculatedIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
            }
        }
        return calculatedIds;
    }

    /**
     * Reads every SoftwareList row without any criteria.
     */
    public DataObject getAllSoftware() throws Exception {
         return DataAccessUtil.getInstance().get("SoftwareList", (Criteria)null);
    }

    /**
     * Builds the overall map through seven builders in a fixed order; their exceptions propagate
     * after they set the counter to -1. Rows are written only for SoftwareList entries, limited to
     * the given ids, so map entries for ids not in SoftwareList are dropped. After replacing the
     * stored rows it marks unlimited licences and CALs with -1 and then classifies the table.
     */
    public void updateOverallSoftwareCompliance(Long[] softwareIds) throws Exception {
        logger.log(Level.INFO, "STARTED SW OVERALL COMPLIANCE "); // NO I18N
        Map<Long, SoftwareDetails> details = getInstalledDetails(softwareIds);
        details =  getPurchasedDetails(softwareIds, details);
        details = getDirectlyAllocatedInstallations(softwareIds, details);
        details = getAllocatedDetails(softwareIds, details);
        details = getAllocatedToOtherDetails(softwareIds, details);
        details = getUsageDetails(softwareIds, details);
        details = getCALDetails(softwareIds, details);
        try {
            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            Long swId = null;
            Long available = 0L;
            SoftwareDetails softwareObj =  null;

            DataObject allSoftwares = AssetUtil.getInstance().getAllSoftware();
            Criteria softwareCriteria = null;
            // In a full run softwareCriteria stays null and no SOFTWAREID filter is passed to
            // getRows.
            if(softwareIds != null){
                softwareCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN); // NO I18N
            }
            logger.log(Level.INFO, ""); // NO I18N
            for(Iterator it = allSoftwares.getRows("SoftwareList", softwareCriteria); it.hasNext();){
                swId = (Long)((Row)it.next()).get("SOFTWAREID");
                softwareObj = (SoftwareDetails)details.get(swId);
                // A listed software with no map entry gets no row but still counts towards
                // progress. Its old row is removed by the delete below when its id is in the
                // array.
                if(softwareObj == null){
                    complianceCalculatedCount++;
                    continue;
                }
                // Same rule as the site pass: purchased 8, direct 5 and others 1 gives 2;
                // purchased 3, direct 3 and others 2 gives -2, stored as 0; purchased 0 gives 0.
                if(softwareObj.purchased > 0 ){
                    available = (softwareObj.purchased - (softwareObj.directlyallocated + softwareObj.allocatedtoothers));
                    available = (available < 0)?0L:available;
                }else{
                   available = 0L;
                }
                Row row = null;
                row = new Row("SWComplianceDetails");
                row.set("SOFTWAREID", swId);
                row.set("INSTALLED", softwareObj.installed);
                row.set("PURCHASED", softwareObj.purchased);
                row.set("ALLOCATED", softwareObj.allocated);
                row.set("AVAILABLE", available);
                row.set("ALLOCATEDTODOWNGRADESW", softwareObj.allocatedtoothers);
                row.set("FREQUENTLYUSED",softwareObj.frequentlyUsed);
                row.set("OCCASIONALLYUSED",softwareObj.occasionallyUsed);
                row.set("RARELYUSED",softwareObj.rarelyUsed);
                row.set("CALCOUNT",softwareObj.cal);
                dObject.addRow(row);
                complianceCalculatedCount++;
            }
            logger.log(Level.INFO, ""); // NO I18N

            // Paired with the increment after updateComplianceType. With 50 software rows the
            // counter goes to 50 in the loop, 49 here, and back to 50 only if classification
            // finishes.
            complianceCalculatedCount--;
            
            // Old rows for these ids, or every row in a full run, are removed before the new rows
            // are added, so the table holds only this run's figures for them.
            if(softwareIds != null){
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareIds ,QueryConstants.IN)); // NO I18N
            }else{
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), null ,QueryConstants.NOT_EQUAL)); // NO I18N
            }
            DataAccessUtil.getInstance().add(dObject);
            // Scoped to this run's ids, unlike the site pass, which marks every software.
            // PURCHASED -1 is the unlimited marker that updateComplianceType treats as compliant.
            List<Long> unlimitedLicensesPurchasedSoftwares = getUnlimitedPurchasedSoftwares(softwareIds);//Get list of Software IDs which got Unlimited Licenses purchased
            if(unlimitedLicensesPurchasedSoftwares.size() > 0){
                //UNLIMITED LICENSE
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setUpdateColumn("PURCHASED",-1L); // NO I18N
                update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), unlimitedLicensesPurchasedSoftwares.toArray(), QueryConstants.IN)); // NO I18N
                DataAccessUtil.getInstance().update(update);
            }

            // Software with a CAL licence of null count gets CALCOUNT -1, replacing the summed
            // value computed by getCALDetails.
            List<Long> unlimitedCALSoftwares = getUnlimitedCALPurchasedSoftwares(softwareIds);//Get list of Software IDs which got Unlimited CALs purchased
            if(unlimitedCALSoftwares.size() > 0){
                //UNLIMITED LICENSE
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setUpdateColumn("CALCOUNT",-1L); // NO I18N
                update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), unlimitedCALSoftwares.toArray(), QueryConstants.IN)); // NO I18N
                DataAccessUtil.getInstance().update(update);
            }
            updateComplianceType(softwareIds);
            complianceCalculatedCount++;
            
        } catch (Exception exp) {
            exp.printStackTrace();
            throw exp;
        }
        logger.log(Level.INFO, "COMPLETED SW OVERALL COMPLIANCE "); // NO I18N
    }

    /**
     * For each software with a positive rule value, it asks SoftwareRepository for the
     * workstations that match the rule and drops those already discovered as suite installations.
     * The rest are passed to SoftwareUtil in one call. The rules come from every SuiteScanRule
     * row. A failed rule lookup yields null and the method returns without doing anything.
     */
    public void applySuiteScanRule(Long[] softwareIds) throws Exception {
        Map<Long, Long> scanRules = fetchAutomaticSuiteScanEnabledSoftwares(softwareIds);
        if(scanRules != null){
            Long softwareId = null;
            Long ruleValue = null;
            List<Long> workstationList = null;
            List<Long> alreadyDiscovered = null;
            Long[] workstationIds = null;
            int index = 0;
            for(Iterator it = scanRules.keySet().iterator(); it.hasNext();){
                softwareId = (Long)it.next();
                ruleValue = (Long)scanRules.get(softwareId);
                workstationList = getMatchedSuiteInstallations(softwareId, ruleValue);
                if(workstationList != null){
                    alreadyDiscovered = new ArrayList<Long>();
                    for(Long workstationId : workstationList){
                        if(new SoftwareRepository().isSuiteAlreadyDiscovered(softwareId, workstationId)){
                            alreadyDiscovered.add(workstationId);
                        }
                    }
                    // Removal is done in a second loop so the list is not changed while it is
                    // being iterated. Because workstationId is a Long, List.remove(Object) is the
                    // overload chosen, which removes by equality, not by index.
                    for(Long workstationId : alreadyDiscovered){
                        workstationList.remove(workstationId);
                    }
                    if(workstationList.size() > 0){
                        // The remaining workstations are copied into an array because
                        // updateAsSuiteInstallation takes a Long[].
                        workstationIds = new Long[workstationList.size()];
                        index = 0;
                        for(Long workstationId : workstationList){
                            workstationIds[index ++] = workstationId;
                        }
                        new SoftwareUtil().updateAsSuiteInstallation(softwareId, workstationIds);
                    }
                }
            }
        }
    }

    /**
     * Maps SOFTWAREID to RULEVALUE for rules whose value is above 0, in rule row order; a repeated
     * SOFTWAREID keeps the last value. The result is null when the rule table is absent from the
     * result or the lookup throws, and empty when no rule is positive.
     */
    private Map<Long,Long> fetchAutomaticSuiteScanEnabledSoftwares(Long[] softwareIds) throws Exception{//Get list of automatic suite scan enabled softwares.
        Map<Long,Long> softwareList = null;
        try{
            DataObject dObject = CommonAssetUtil.getInstance().getSuiteScanRules();
            if(dObject.containsTable("SuiteScanRule")){ // NO I18N
                softwareList = new LinkedHashMap<Long, Long>(dObject.size("SuiteScanRule")); // NO I18N
                Row row=null;
                for(Iterator it = dObject.getRows("SuiteScanRule"); it.hasNext();){
                    row = (Row)it.next();
                    if( ((Long)row.get("RULEVALUE"))  > 0){ // NO I18N
                        softwareList.put((Long)row.get("SOFTWAREID"),(Long)row.get("RULEVALUE")); // NO I18N
                    }
                }
            }
        }catch(Exception exp){
            exp.printStackTrace();
            logger.log(Level.INFO,"Exception while fetching automatic suite scan enabled software list : "+exp.getMessage()); // NO I18N
        }
        return softwareList;
    }

    /**
     * Starts the site map from SoftwareInfo, so a software with no installation gets no site
     * entry, unlike the overall pass. Keys are "siteId-softwareId", for example "3-42", and
     * installations whose workstation has no ResourceLocation go under site -1.
     */
    private Map<String, SiteSoftwareDetails> getInstalledDetailsBySite(Long[] softwareIds) throws Exception {
        Map<String, SiteSoftwareDetails> swDetails = new LinkedHashMap<String, SiteSoftwareDetails>();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            String query = null;
            String expiredWSCriteria = getExpiredWSCriteria();
            if(softwareIds != null){
                query = "select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID \"SOFTWAREID\", count(SOFTWAREINFOID) \"Installed\" from SoftwareInfo LEFT JOIN ResourceLocation ON " // NO I18N
                    +"SoftwareInfo.WORKSTATIONID = ResourceLocation.RESOURCEID where "; // NO I18N
                if(expiredWSCriteria != null){
                    // Keeps installations with no workstation, since a null WORKSTATIONID would
                    // fail the NOT IN test.
                    query += "(SoftwareInfo.WORKSTATIONID NOT IN ("+expiredWSCriteria +") OR SoftwareInfo.WORKSTATIONID IS NULL) AND "; // NO I18N
                }
                // Grouping on the raw SITEID while selecting COALESCE(SITEID, -1) puts all
                // unlocated installations into one group, reported as -1.
                query += "(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) AND SoftwareInfo.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +")"  // NO I18N
                + "  GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID"; // NO I18N

            }else{
                query = "select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID \"SOFTWAREID\", count(SOFTWAREINFOID) \"Installed\" from SoftwareInfo LEFT JOIN ResourceLocation ON " // NO I18N
                    +"SoftwareInfo.WORKSTATIONID = ResourceLocation.RESOURCEID where ";
                if(expiredWSCriteria != null){
                    query += "(SoftwareInfo.WORKSTATIONID NOT IN ("+expiredWSCriteria +") OR SoftwareInfo.WORKSTATIONID IS NULL) AND "; // NO I18N
                }
                query += "(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) " // NO I18N
                + " GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID";
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                softwareObj = new SiteSoftwareDetails();
                softwareObj.siteId = rs.getLong(1);
                softwareObj.softwareId = rs.getLong(2);
                softwareObj.installed = rs.getLong(3);
                swDetails.put(rs.getLong(1)+ sep + rs.getLong(2), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Sums countable purchases per software and per licence site, meaning the ResourceLocation of
     * the licence resource, not of the installations. INSTALLATIONSCOUNT IS NOT NULL leaves
     * unlimited licences out of the sum; those are flagged later with -1.
     */
    private Map<String, SiteSoftwareDetails> getPurchasedDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            if(softwareIds != null){
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) from ComponentDefinitionSoftware cds LEFT JOIN Resources res " // NO I18N
                        +" ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl "// NO I18N
                        +"ON sl.RESOURCEID = res.RESOURCEID "// NO I18N
                        + "LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                        + "LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                        +"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID "// NO I18N
                        + "LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID " // NO I18N
                        + "WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) AND INSTALLATIONSCOUNT IS NOT NULL AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP BY cds.SOFTWAREID, ResourceLocation.SITEID")); // NO I18N
            }else{
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) from ComponentDefinitionSoftware cds LEFT JOIN Resources res " // NO I18N
                        +" ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl "// NO I18N
                        +"ON sl.RESOURCEID = res.RESOURCEID "// NO I18N
                        + "LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " // NO I18N
                        + "LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " // NO I18N
                        +"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID "// NO I18N
                        + "LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID " // NO I18N
                        + "WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID, ResourceLocation.SITEID")); // NO I18N
            }

            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                softwareObj = (SiteSoftwareDetails)swDetails.get((rs.getLong(1)+ sep + rs.getLong(2)));
                if(softwareObj == null){
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                // Licences without a location are skipped. A new entry for site -1 is never
                // stored, and an existing -1 entry keeps purchased 0.
                if(softwareObj.siteId == -1){continue;}
                softwareObj.purchased = rs.getLong(3);
                swDetails.put((rs.getLong(1)+ sep + rs.getLong(2)), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    
    /**
     * Counts directly allocated installations per software, grouped by the site of the licence.
     * INSTALLATIONSCOUNT IS NOT NULL limits it to countable licences, so it matches the purchased
     * figure it is later subtracted from.
     */
    private Map<String, SiteSoftwareDetails> getDirectlyAllocatedInstallationBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            if(softwareIds != null){
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from" // NO I18N
                        +" ComponentDefinitionSoftware cds LEFT JOIN Resources res " // NO I18N
                        +" ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" // NO I18N
                        +" ON sl.RESOURCEID = res.RESOURCEID"// NO I18N
                        +" LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID" // NO I18N
                        +" LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID" // NO I18N
                        +" LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID" // NO I18N
                        +" LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID"// NO I18N
                        +" WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1'" // NO I18N
                        +" AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND" // NO I18N
                        +" sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL" // NO I18N
                        +" AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP BY cds.SOFTWAREID,"// NO I18N
                        +" ResourceLocation.SITEID")); // NO I18N
            }else{
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from" // NO I18N
                        +" ComponentDefinitionSoftware cds LEFT JOIN Resources res " // NO I18N
                        +" ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" // NO I18N
                        +" ON sl.RESOURCEID = res.RESOURCEID"// NO I18N
                        +" LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID" // NO I18N
                        +" LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID" // NO I18N
                        +" LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID" // NO I18N
                        +" LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID"// NO I18N
                        +" WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1'" // NO I18N
                        +" AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND" // NO I18N
                        +" sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL" // NO I18N
                        +" GROUP BY cds.SOFTWAREID, ResourceLocation.SITEID")); // NO I18N
            }

            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                softwareObj = (SiteSoftwareDetails)swDetails.get((rs.getLong(1)+ sep + rs.getLong(2)));
                if(softwareObj == null) {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                // As with purchased, licences without a location are skipped, so the -1 bucket
                // never has licences consumed against it.
                if(softwareObj.siteId == -1){continue;}
                softwareObj.directlyallocated = rs.getLong(3);
                swDetails.put((rs.getLong(1)+ sep + rs.getLong(2)), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Groups allocated installations by the site of the installation's workstation. Site -1 is
     * kept here, so allocations on unlocated machines land in the -1 bucket.
     */
    private Map<String, SiteSoftwareDetails> getAllocatedDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            if(softwareIds != null){
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo LEFT JOIN Resources " // NO I18N
                        +"ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN ResourceLocation" // NO I18N
                        +" ON Resources.RESOURCEID = ResourceLocation.RESOURCEID where LICENSEID IS NOT NULL AND" // NO I18N
                        +" SoftwareInfo.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID")); // NO I18N
            }else{
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo LEFT JOIN Resources " // NO I18N
                        +"ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN ResourceLocation" // NO I18N
                        +" ON Resources.RESOURCEID = ResourceLocation.RESOURCEID where LICENSEID IS NOT NULL" // NO I18N
                        + " GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID")); // NO I18N
            }
            
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                softwareObj = (SiteSoftwareDetails)swDetails.get((rs.getLong(1)+ sep + rs.getLong(2)));
                if(softwareObj == null){
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                softwareObj.allocated = rs.getLong(3);
                swDetails.put((rs.getLong(1)+ sep + rs.getLong(2)), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Counts downgraded installations per base licence site and software, for countable licences
     * only. Rows at site -1 are kept and stored, unlike the purchased and directly-allocated
     * builders.
     */
    private Map<String, SiteSoftwareDetails> getAllocatedToOtherDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            String query = null;
            if(softwareIds != null){
                query = "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds" // NO I18N
                    + " LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" // NO I18N
                    + " ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt" // NO I18N
                    + " ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct" // NO I18N
                    + " ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID" // NO I18N
                    + " LEFT JOIN DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID" // NO I18N
                    + " LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID" // NO I18N
                    + " WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1'" // NO I18N
                    + " AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0'" // NO I18N
                    + " AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL AND" // NO I18N
                    + " cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +") GROUP BY cds.SOFTWAREID, ResourceLocation.SITEID"; // NO I18N
            }else{
                query = "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds" // NO I18N
                    + " LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" // NO I18N
                    + " ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt" // NO I18N
                    + " ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct" // NO I18N
                    + " ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID" // NO I18N
                    + " LEFT JOIN DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID" // NO I18N
                    + " LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID" // NO I18N
                    + " WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1'" // NO I18N
                    + " AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0'" // NO I18N
                    + " AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID, ResourceLocation.SITEID"; // NO I18N
            }

            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));

            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                softwareObj = (SiteSoftwareDetails)swDetails.get((rs.getLong(1)+ sep + rs.getLong(2)));
                if(softwareObj == null){
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                softwareObj.allocatedtoothers = rs.getLong(3);
                swDetails.put((rs.getLong(1)+ sep + rs.getLong(2)), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * The columns come back in the order site, usage, software, count. The key is built from
     * columns 1 and 3, and the band from column 2 chooses which field column 4 fills.
     */
    private Map<String, SiteSoftwareDetails> getUsageDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String rarelyUsed = "Rarely";  // NO I18N
            String occasionallyUsed = "Occasionally"; // NO I18N
            String frequentlyUsed = "Frequently"; // NO I18N

            if(softwareIds != null){
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select COALESCE(ResourceLocation.SITEID,-1),SOFTWAREUSAGE, sgm.SOFTWAREID, count(WmiSWUsageInfo.SOFTWAREINFOID)" // NO I18N
                        +" from WmiSWUsageInfo LEFT JOIN SoftwareInfo ON WmiSWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID" // NO I18N
                        +" LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID" // NO I18N
                        +" LEFT JOIN ResourceLocation ON Resources.RESOURCEID = ResourceLocation.RESOURCEID" // NO I18N
                        +" LEFT JOIN SoftwareList sgm ON SoftwareInfo.SOFTWAREID = sgm.SOFTWAREID where" // NO I18N
                        +" Resources.RESOURCESTATEID NOT IN (4,5)  AND SoftwareInfo.ISSUITEINSTALLATION" // NO I18N
                        +" = '0' AND SOFTWAREUSAGE != 'Not Known' AND sgm.SOFTWAREID IN("+getSoftwareCriteria(softwareIds) +")"
                        +" GROUP BY ResourceLocation.SITEID, SOFTWAREUSAGE, sgm.SOFTWAREID")); // NO I18N
            }else{
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select COALESCE(ResourceLocation.SITEID,-1),SOFTWAREUSAGE, sgm.SOFTWAREID, count(WmiSWUsageInfo.SOFTWAREINFOID)" // NO I18N
                        +" from WmiSWUsageInfo LEFT JOIN SoftwareInfo ON WmiSWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID" // NO I18N
                        +" LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID" // NO I18N
                        +" LEFT JOIN ResourceLocation ON Resources.RESOURCEID = ResourceLocation.RESOURCEID" // NO I18N
                        +" LEFT JOIN SoftwareList sgm ON SoftwareInfo.SOFTWAREID = sgm.SOFTWAREID where" // NO I18N
                        +" Resources.RESOURCESTATEID NOT IN (4,5)  AND SoftwareInfo.ISSUITEINSTALLATION" // NO I18N
                        +" = '0' AND SOFTWAREUSAGE != 'Not Known' GROUP BY ResourceLocation.SITEID, SOFTWAREUSAGE, sgm.SOFTWAREID")); // NO I18N
            }

            String usage = null;
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                usage = rs.getString(2);
                softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+ sep + rs.getLong(3));
                if(softwareObj == null){
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(3);
                }
                if(frequentlyUsed.equals(usage)){
                    softwareObj.frequentlyUsed = rs.getLong(4);
                }else if(occasionallyUsed.equals(usage)){
                    softwareObj.occasionallyUsed = rs.getLong(4);
                }else if(rarelyUsed.equals(usage)){
                    softwareObj.rarelyUsed = rs.getLong(4);
                }
                swDetails.put((rs.getLong(1)+ sep + rs.getLong(3)), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Sums CAL counts per licence site and software, with a null count as -1. Two CAL licences at
     * site 4 for software 9, counted 10 and null, give "4-9" a cal value of 9.
     */
    private Map<String, SiteSoftwareDetails> getCALDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            
            if(softwareIds != null){
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds" // NO I18N
                        +" LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" // NO I18N
                        +" ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN ResourceLocation" // NO I18N
                        +" ON res.RESOURCEID = ResourceLocation.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt" // NO I18N
                        +" ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct" // NO I18N
                        +" ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) +")"
                        + " GROUP BY ResourceLocation.SITEID, cds.SOFTWAREID")); // NO I18N
            }else{
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(
                        "select COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds" // NO I18N
                        +" LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" // NO I18N
                        +" ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN ResourceLocation" // NO I18N
                        +" ON res.RESOURCEID = ResourceLocation.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt" // NO I18N
                        +" ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct" // NO I18N
                        +" ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' GROUP BY ResourceLocation.SITEID, cds.SOFTWAREID")); // NO I18N
            }

            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next()){
                softwareObj = (SiteSoftwareDetails)swDetails.get((rs.getLong(1)+ sep + rs.getLong(2)));
                if(softwareObj == null){
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                softwareObj.cal = rs.getLong(3);
                swDetails.put((rs.getLong(1)+ sep + rs.getLong(2)), softwareObj);
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Reads the stored SWComplianceBySite keys in the builders' "siteId-softwareId" format,
     * mapping a null SITEID back to -1 so stored and computed keys compare directly.
     */
    private List getAlreadyCalculatedSoftwares() throws Exception{
        List list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite")); // NO I18N
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite","SWCOMPID")); // NO I18N
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite","SOFTWAREID")); // NO I18N
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite","SITEID")); // NO I18N
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String separator = "-";
        if(dObject.containsTable("SWComplianceBySite")){ // NO I18N
            Row row = null;
            for(Iterator it = dObject.getRows("SWComplianceBySite"); it.hasNext();){ // NO I18N
                row = (Row)it.next();
                list.add(((row.get("SITEID") == null)?Long.valueOf("-1"):row.get("SITEID"))+ separator + row.get("SOFTWAREID")); // NO I18N
            }
        }        
        return list;
    }

    /**
     * Sets the failure counter and rethrows. The exception leaves applySuiteScanRule and reaches
     * the driver's catch, which stops the run.
     */
    private List<Long> getMatchedSuiteInstallations(Long softwareId,Long ruleValue) throws Exception {
        try {
            return new SoftwareRepository().getMatchedSuiteInstallations(softwareId, ruleValue);
        } catch (Exception exp) {
            exp.printStackTrace();
            complianceCalculatedCount = -1;
             exp.printStackTrace();
            throw exp;
        }
    }

    //Pass the software list you want to check, else it finds on its own
    private List getUnlimitedCALPurchasedSoftwares(Long[] softwareIds) throws Exception {
        // CAL variant: software ids that have a CAL-tracked licence with a null
        // INSTALLATIONSCOUNT.
        return getUnlimitedPurchasedSoftwares(softwareIds, true); //Get list of Software IDs which got Unlimited CALs purchased
    }

    /**
     * Non-CAL variant: software ids that have a licence with a null INSTALLATIONSCOUNT under any
     * other tracking.
     */
    private List getUnlimitedPurchasedSoftwares(Long[] softwareIds) throws Exception {
        return getUnlimitedPurchasedSoftwares(softwareIds, false); //Get list of Software IDs which got Unlimited Licenses purchased
    }
    //Pass the software list you want to check, else it finds on its own
    private List getUnlimitedPurchasedSoftwares(Long[] softwareIds, Boolean fetchCAL) throws Exception{
        // Joins SoftwareLicenses to Resources, then ComponentDefinitionSoftware, licence types and
        // compliance tracking. It filters on TRACKBY equal or not equal to CAL and on
        // INSTALLATIONSCOUNT being null, optionally limited to the given ids. It returns the
        // SOFTWAREID of each ComponentDefinitionSoftware row. Errors are only printed, so a failed
        // lookup yields an empty list and callers mark nothing as unlimited.
        List unlimitedIds = new ArrayList();
        try{
           SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses")); // NO I18N
           String[] resourceId = {"RESOURCEID"}; // NO I18N
           Join resources = new Join("SoftwareLicenses", "Resources", resourceId, resourceId, 1); // NO I18N
           query.addJoin(resources);

           String[] componentId = {"COMPONENTID"}; // NO I18N
           Join cds = new Join("Resources", "ComponentDefinitionSoftware", componentId, componentId, 1); // NO I18N
           query.addJoin(cds);

           String[] licenseTypeId = {"LICENSETYPEID"}; // NO I18N
           Join licenseTypes = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1); // NO I18N
           query.addJoin(licenseTypes);

           String[] trackById = {"TRACKBYID"}; // NO I18N
           Join complianceTracking = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1); // NO I18N
           query.addJoin(complianceTracking);
           Criteria criteria = null;
           if(fetchCAL){
               criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL" ,QueryConstants.EQUAL); // NO I18N
           }else{
               criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL" ,QueryConstants.NOT_EQUAL); // NO I18N
           }
           criteria = criteria.and(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT") ,null, QueryConstants.EQUAL); // NO I18N

           if(softwareIds != null){
                criteria = criteria.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID") ,softwareIds, QueryConstants.IN); // NO I18N
           }
           query.setCriteria(criteria);
           query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*")); // NO I18N
           DataObject dObject = DataAccessUtil.getInstance().get(query);
           if(dObject.containsTable("ComponentDefinitionSoftware")){ // NO I18N
                for(Iterator it = dObject.getRows("ComponentDefinitionSoftware"); it.hasNext();){ // NO I18N
                    unlimitedIds.add((Long)((Row)it.next()).get("SOFTWAREID")); // NO I18N
                }
            }
        }catch(Exception exp){
           exp.printStackTrace(); 
        }
        return unlimitedIds;
    }

    /**
     * Classifies every SWComplianceDetails row through ordered updates; a later update overwrites
     * an earlier match. Example: purchased 10, allocated 8, installed 12, available 2 matches
     * neither compliant rule, becomes over-licensed because available is above 0, and ends
     * under-licensed because installed exceeds allocated. Rows that match no rule keep the type
     * they already had.
     */
    private void updateComplianceType(Long[] softwareIds) throws Exception {
        Long underLicensedId = null;
        Long overLicensedId = null;
        Long compliantId = null;

        DataObject dObject = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null); // NO I18N
        Row tempRow = null;String complianceType = null;
        if(dObject.containsTable("SWComplianceType") ){ // NO I18N
            for(Iterator it = dObject.getRows("SWComplianceType"); it.hasNext();){ // NO I18N
                tempRow = (Row)it.next();
                complianceType = (String)tempRow.get("COMPLIANCETYPE"); // NO I18N
                if("Compliant".equals(complianceType)){ // NO I18N
                    compliantId = (Long)tempRow.get("SWCOMPLIANCETYPEID"); // NO I18N
                }else if("Under Licensed".equals(complianceType)){ // NO I18N
                    underLicensedId = (Long)tempRow.get("SWCOMPLIANCETYPEID"); // NO I18N
                }else if("Over Licensed".equals(complianceType)){ // NO I18N
                    overLicensedId = (Long)tempRow.get("SWCOMPLIANCETYPEID"); // NO I18N
                }
            }
        }
                
        // FROM AVAILABLE THE COMPLIANT AND NON COMPLIANT ASSIGNED
        UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails"); // NO I18N
        update.setUpdateColumn("SWCOMPLIANCETYPEID",compliantId); // NO I18N
        // PURCHASED -1 marks unlimited licences, which are always compliant; the under-licensed
        // rule below excludes them.
        update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), (long)-1, QueryConstants.EQUAL)); // NO I18N
        DataAccessUtil.getInstance().update(update);
        
        update = new UpdateQueryImpl("SWComplianceDetails"); // NO I18N
        update.setUpdateColumn("SWCOMPLIANCETYPEID",compliantId); // NO I18N
        // Compares two columns of the same row: all purchased licences allocated, with nothing
        // available, counts as compliant.
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), Column.getColumn("SWComplianceDetails", "ALLOCATED"), QueryConstants.EQUAL); // NO I18N
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), (long)0, QueryConstants.EQUAL);  // NO I18N
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
        
        //FOR SOFTWARES HAVING ALL INSTALLATIONS ALLOCATED AND HAVING 0 AVAILABLE => COMPLIANT
        update = new UpdateQueryImpl("SWComplianceDetails"); // NO I18N
        update.setUpdateColumn("SWCOMPLIANCETYPEID",compliantId); // NO I18N
        criteria = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), Column.getColumn("SWComplianceDetails", "ALLOCATED"), QueryConstants.EQUAL); // NO I18N
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), (long)0, QueryConstants.EQUAL);  // NO I18N
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
        
        
        // ADD THE OVER LICENSED SOFTWARES
        update = new UpdateQueryImpl("SWComplianceDetails"); // NO I18N
        update.setUpdateColumn("SWCOMPLIANCETYPEID",overLicensedId); // NO I18N
        // Any spare licence outweighs the compliant rules above.
        criteria = new Criteria(Column.getColumn("SWComplianceDetails", "AVAILABLE"),(long)0, QueryConstants.GREATER_THAN ); // NO I18N
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
        
        // UPDATE THE UNDER LICENSE COMPLETED SOFTWARE
        update = new UpdateQueryImpl("SWComplianceDetails"); // NO I18N
        update.setUpdateColumn("SWCOMPLIANCETYPEID",underLicensedId); // NO I18N
        // Runs last, so more installations than allocations wins over every earlier match, except
        // for unlimited rows with PURCHASED -1.
        criteria = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), Column.getColumn("SWComplianceDetails", "ALLOCATED"), QueryConstants.GREATER_THAN); // NO I18N
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), (long)-1, QueryConstants.NOT_EQUAL); // NO I18N
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);

        // Called only after all five updates have been applied.
        CommonAssetUtil.getInstance().resetSoftwareCompliance();
    }
    
    /**
     * Joins ids with commas for a SQL IN list: {4, 9, 12} gives "4,9,12". An empty array gives an
     * empty string. Callers only call it with a non-null array.
     */
    private String getSoftwareCriteria(Long[] softwareIds) throws Exception{
        StringBuffer buffer = new StringBuffer();
        for(Long softwareId : softwareIds){
            if(buffer.length() > 0){
                buffer.append(","+softwareId);
            }else{
                buffer.append(softwareId);
            }
        }
        return buffer.toString();
    }

    /**
     * Same comma join over ComplianceCalculationUtil's expired computer list; the loop variable
     * holds those computer ids. It returns null when the list is empty or the lookup throws, and
     * callers then leave out the exclusion clause.
     */
    private String getExpiredWSCriteria(){
        try{
            List<Long> expiredComputerList = ComplianceCalculationUtil.getInstance().getExpiredComputersList();
            if(expiredComputerList.size()  < 1){
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            for(Long softwareId : expiredComputerList){
                if(buffer.length() > 0){
                    buffer.append(","+softwareId);
                }else{
                    buffer.append(softwareId);
                }
            }
            return buffer.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recounts SoftwareLicenses.ALLOCATED. It counts installations per licence, adds base licences
     * of the downgraded licences found, and adds every non-CAL licence of the software with 0 so
     * unused licences are reset. Then it writes each value and, for base licences, adds their
     * downgrades' counts. Example: base 100 with 3 installations and downgrade 200 with 2 is
     * written 100 = 3 and 200 = 2, then 100 = 5.
     */
    public void updateAllocatedDetails(Long[] softwareIds) throws Exception {
        logger.log(Level.INFO, "UPDATING ALLOCATED LICENSE DETAILS\n"); // NO I18N
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo")); // NO I18N
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID")); // NO I18N
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count()); // NO I18N
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"),null, QueryConstants.NOT_EQUAL); // NO I18N
        if (softwareIds != null) {
            cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareIds, QueryConstants.IN); // NO I18N
        }
        query.setCriteria(cri);
        List groupColumns = new ArrayList(1);
        groupColumns.add(Column.getColumn("SoftwareInfo", "LICENSEID")); // NO I18N
        GroupByClause groupBy = new GroupByClause(groupColumns);
        query.setGroupByClause(groupBy);
        // The built query passes through updateHelpdeskCriteria and is turned into a SQL string so
        // it can run on the raw JDBC statement.
        MDHSettings.getInstance().updateHelpdeskCriteria(query);
        String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            Map licenseDetails = new LinkedHashMap();               
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs =  stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                // Values are stored as Integer, and the downgrade pass casts them back to Integer
                // when summing.
                licenseDetails.put(rs.getLong(1), rs.getInt(2));
            }

            // get Downgrade BaseLicensIds if DowngradeLicences are present
            DataObject downgradeDObj = DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseDetails.keySet().toArray(), QueryConstants.IN)); // NO I18N
            if(downgradeDObj.containsTable("DowngradeLicenses")){ // NO I18N
                Long baseLicenseId = null;                
                for(Iterator itr = downgradeDObj.getRows("DowngradeLicenses"); itr.hasNext();){ // NO I18N
                    baseLicenseId = (Long)((Row)itr.next()).get("BASELICENSEID"); // NO I18N
                    // A base licence with no installation of its own gets 0, so the downgrade pass
                    // can still find it in the map and write its total.
                    if(licenseDetails.get(baseLicenseId) == null){
                        licenseDetails.put(baseLicenseId, 0);
                    }
                }
            }

            // SOFTWARE LICENSE IDS
            List<Long> swLicenseIds = getAllLicenseIds(softwareIds); // NO I18N
            // Every non-CAL licence of the software gets an entry, so a licence whose
            // installations were all removed is written back as 0 instead of keeping its old
            // count.
            if(swLicenseIds.size() > 0){
                for(int index = 0; index < swLicenseIds.size(); index ++){
                    if(licenseDetails.get(swLicenseIds.get(index)) == null){ // NO I18N
                        licenseDetails.put(swLicenseIds.get(index),0); // NO I18N
                    }
                }
            }
            if (licenseDetails.size() > 0) {
                Long licenseId = null;
                for(Iterator it = licenseDetails.keySet().iterator(); it.hasNext();){
                    licenseId = (Long)it.next();
                    stmt.executeUpdate("UPDATE SoftwareLicenses SET ALLOCATED = " + licenseDetails.get(licenseId) + " WHERE RESOURCEID = "+ licenseId); // NO I18N
                    logger.log(Level.INFO, "\nUPDATED FOR THE ID : " + licenseId); // NO I18N
                }
            }else{
                // Nothing to write, so the method returns; the finally block still closes the JDBC
                // objects.
                return;
            }


            // Checking for downgrade licenses
            DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseDetails.keySet().toArray(), QueryConstants.IN)); // NO I18N

            // Distinct base licences among the licences just written, each processed once below.
            List<Long> baseLicenseIds = new ArrayList<Long>();
            if(dObject.containsTable("DowngradeLicenses")){ // NO I18N
                Long baseLicenseId = null;
                for(Iterator itr = dObject.getRows("DowngradeLicenses"); itr.hasNext();){ // NO I18N
                    baseLicenseId = (Long)((Row)itr.next()).get("BASELICENSEID"); // NO I18N
                    if(!baseLicenseIds.contains(baseLicenseId)){
                        baseLicenseIds.add(baseLicenseId);
                    }
                }
            }
           logger.log(Level.INFO, "\nBASE LICENSE IDS : " + baseLicenseIds); // NO I18N

            if(baseLicenseIds.size() > 0){
                Criteria criteria = null;
                Row rowObj = null;                
                Integer allocatedCount = null;
                List<Long> downgradeLicenseIds = null;
                for(Long baseLicenseId : baseLicenseIds){
                    criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL); // NO I18N
                    downgradeLicenseIds = new ArrayList<Long>();
                    // Picks this base licence's rows from the DataObject already loaded, with no
                    // new database query.
                    for(Iterator itr = dObject.getRows("DowngradeLicenses",criteria); itr.hasNext();){ // NO I18N
                       downgradeLicenseIds.add((Long)((Row)itr.next()).get("DOWNGRADEDLICENSEID")); // NO I18N
                    }
                    logger.log(Level.INFO, "\nDOWNGRADE IDS : " + downgradeLicenseIds); // NO I18N
                    if(downgradeLicenseIds.size() > 0 && licenseDetails.get(baseLicenseId) != null){
                        allocatedCount = (Integer)licenseDetails.get(baseLicenseId);
                        for(Long downgradeLicenseId : downgradeLicenseIds){
                            if(licenseDetails.get(downgradeLicenseId) != null){
                                allocatedCount += (Integer)licenseDetails.get(downgradeLicenseId);
                            }
                        }
                        // Overwrites the first-pass value for the base licence with its own count
                        // plus those of all its downgraded licences.
                        stmt.executeUpdate("UPDATE SoftwareLicenses SET ALLOCATED = " + allocatedCount + " WHERE RESOURCEID = "+ baseLicenseId); // NO I18N
                        logger.log(Level.INFO, "\nUPDATED FOR THE ID**** : " + baseLicenseId); // NO I18N
                    }
                }
            }
        }catch(Exception exp){
            complianceCalculatedCount = -1;
            exp.printStackTrace();
          throw exp;
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        
    }

    /**
     * Returns the pending modified software ids, plus the DOWNGRADEDTO side of each downgrade row
     * whose DOWNGRADEDFROM is among them. While a scan is running, only entries idle for at least
     * 60 seconds are taken. The result is null when nothing is pending, nothing qualifies or an
     * error occurs.
     */
    private Long[] getSoftwareIdsToCalculateCompliance(boolean isScanRunning) throws Exception{
        try{
            Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();

            if(modifiedSoftwareIds != null && modifiedSoftwareIds.size() > 0){
                ArrayList  frequentlyUsedSoftwareIds = new ArrayList();
                Long softwareId = null;
                DiscoverDetails dd = null;
                Long idleSeconds = null;
                Long currentTime = System.currentTimeMillis();
                for(Iterator it = modifiedSoftwareIds.keySet().iterator(); it.hasNext();){
                    softwareId = (Long)it.next();
                    dd = (DiscoverDetails)modifiedSoftwareIds.get(softwareId);
                    // Milliseconds become whole seconds by integer division: 59 999 ms gives 59,
                    // below the threshold, and 60 000 ms gives 60, which qualifies.
                    idleSeconds = (currentTime - dd.lastScanTime) / 1000;
                    if(!isScanRunning){
                        frequentlyUsedSoftwareIds.add(softwareId);
                    }else if(isScanRunning && idleSeconds >= 60){
                        frequentlyUsedSoftwareIds.add(softwareId);
                    }
                }
                if(frequentlyUsedSoftwareIds.size() <= 0){
                    return null;
                }                
                DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), frequentlyUsedSoftwareIds.toArray(), QueryConstants.IN)); // NO I18N
                if(dObject.containsTable("DowngradeLicenses")){ // NO I18N
                    for(Iterator it = dObject.getRows("DowngradeLicenses"); it.hasNext();){ // NO I18N
                        softwareId = (Long)((Row)it.next()).get("DOWNGRADEDTO"); // NO I18N
                        if(!frequentlyUsedSoftwareIds.contains(softwareId)){
                            frequentlyUsedSoftwareIds.add(softwareId);
                        }
                    }
                }
                Long[] softwareIds = new Long[frequentlyUsedSoftwareIds.size()];
                for(int i = 0; i < frequentlyUsedSoftwareIds.size(); i++){
                    softwareIds[i] = (Long)frequentlyUsedSoftwareIds.get(i);
                }
                return  softwareIds;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Collects both ends of every downgrade row touching the given ids, each once, and then
     * appends any input id not already present. If the lookup throws, the list built so far is
     * returned, which may be empty.
     */
    private List<Long> getSoftwareIdWithDowngradeUpgrade(Long[] softwareIds)throws Exception{
        List<Long> softwareList = new ArrayList<Long>();
        try{
            Criteria downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses","DOWNGRADEDFROM"), softwareIds, QueryConstants.IN); // NO I18N
            downgradeCri = downgradeCri.or(new Criteria(Column.getColumn("DowngradeLicenses","DOWNGRADEDTO"), softwareIds, QueryConstants.IN)); // NO I18N
            DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", downgradeCri);
            if(dObject.containsTable("DowngradeLicenses")){ // NO I18N
                List<Long> downgradeSoftware = new ArrayList<Long>();
                for(Iterator it = dObject.getRows("DowngradeLicenses"); it.hasNext();){ // NO I18N
                    Row downgradeLsRow = (Row)it.next();
                    Long downgradedToSoftwareId = (Long)downgradeLsRow.get("DOWNGRADEDTO");
                    if(!softwareList.contains(downgradedToSoftwareId)){
                        softwareList.add(downgradedToSoftwareId);
                    }
                    Long downgradedFromSoftwareId = (Long)downgradeLsRow.get("DOWNGRADEDFROM");
                    if(!softwareList.contains(downgradedFromSoftwareId)){
                        softwareList.add(downgradedFromSoftwareId);
                    }
               }
                if(downgradeSoftware.size() > 0){
                    for(Long swId : softwareIds){
                        downgradeSoftware.add(swId);
                    }
                    softwareIds = new Long[downgradeSoftware.size()];
                    for (int i = 0; i < downgradeSoftware.size(); i++) {
                        softwareIds[i] = (Long) downgradeSoftware.get(i);
                    }
                }
            }
            // Input ids are appended after the downgrade partners, and duplicates in the input
            // collapse into one entry.
            for(Long swId : softwareIds){
                if(!softwareList.contains(swId)){
                    softwareList.add(swId);
                }
           }
        }catch(Exception e){
            e.printStackTrace();
        }
        return softwareList;
    }

    /**
     * Returns the RESOURCEID of each non-CAL SoftwareLicenses row that belongs to the given
     * software, or to all software when the array is null. updateAllocatedDetails uses them to
     * reset licences that have no installation to 0.
     */
    private List<Long> getAllLicenseIds(Long[] softwareIds)throws Exception{
        List<Long> swLicenseIds = new ArrayList<Long>();
        SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));// NO I18N
        String[] componentId = {"COMPONENTID"};// NO I18N
        Join j1 = new Join("ComponentDefinitionSoftware","Resources",componentId,componentId,1);// NO I18N
        selectQuery.addJoin(j1);
        String[] resourceId = {"RESOURCEID"};// NO I18N
        Join j2 = new Join("Resources","SoftwareLicenses",resourceId,resourceId,2);// NO I18N
        selectQuery.addJoin(j2);
        String[] licenseTypeId = {"LICENSETYPEID"};// NO I18N
        Join ltype = new Join("SoftwareLicenses","SoftwareLicenseTypes",licenseTypeId,licenseTypeId,1);// NO I18N
        selectQuery.addJoin(ltype);
        String[] installationTypeId = {"INSTALLATIONTYPEID"};// NO I18N
        Join swtype = new Join("SoftwareLicenseTypes","SoftwareInstallationTypes",installationTypeId,installationTypeId,1);// NO I18N
        selectQuery.addJoin(swtype);
        String[] trackId = {"TRACKBYID"};// NO I18N
        Join join_swList = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackId,trackId, 1);// NO I18N
        selectQuery.addJoin(join_swList);
        Criteria c = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL); // NO I18N
        if(softwareIds != null){
            c = c.and(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"), softwareIds, QueryConstants.IN);// NO I18N
        }
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn("SoftwareLicenses","*"));// NO I18N
        DataObject dObject = DataAccessUtil.getInstance().get(selectQuery);
        if( dObject!=null && !dObject.isEmpty() && dObject.containsTable("SoftwareLicenses") ){// NO I18N
            for(Iterator it = dObject.getRows("SoftwareLicenses"); it.hasNext();){// NO I18N
                Row swLicenseRow =(Row)it.next();
                swLicenseIds.add((Long)swLicenseRow.get("RESOURCEID"));// NO I18N
            }
        }
        return swLicenseIds;
    }
}
