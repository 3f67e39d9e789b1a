package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.JarExtractor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import javax.servlet.http.HttpServletRequest;

/**
 * Writes scan-related data to XML files for export and reads it back from a zipped archive on
 * import.
 */
public class ExportImportUtil {
    private ResourcesUtil persistenceRemote;
    private static Logger logger;

    /**
     * get vm relationships that are created due to scan
     *
     * @param directory
     * @throws Exception
     */
    public void exportVMRelationships(String directory) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        //join
        String[] resourceId = {"RESOURCEID"};
        String[] workstationId = {"WORKSTATIONID"};
        Join systemInfoJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, 2);
        sqImpl.addJoin(systemInfoJoin);

        Join vmHostsJoin = new Join("SystemInfo", "VMHosts", workstationId, workstationId, 2);
        sqImpl.addJoin(vmHostsJoin);

        String[] ciId = {"CIID"};
        Join ciRelJoin = new Join("Resources", "CIRelationships", ciId, ciId, 2);
        sqImpl.addJoin(ciRelJoin);

        sqImpl.addSelectColumn(Column.getColumn("CIRelationships", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));

        Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "VMHOST_VMS_SCAN", 0);
        sqImpl.setCriteria(criteria);
        DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

        // Host resources found by the first query supply the CIIDs for the second query. That
        // query fetches every VMHOST_VMS_SCAN relationship from those hosts and joins through
        // CIID2 to the resource on the other side. The results are merged into the same
        // DataObject.
        if (scanDO.containsTable("Resources")) {
            // The array is sized to the Resources row count, so each row fills exactly one slot.
            Long[] ciids = new Long[scanDO.size("Resources")];
            int count = 0;
            Iterator resourceRows = scanDO.getRows("Resources");

            while (resourceRows.hasNext()) {
                Row resourceRow = (Row) resourceRows.next();
                Long ciid = (Long) resourceRow.get("CIID");
                ciids[count] = ciid;
                count++;
            }
            String[] ciId2 = {"CIID2"};

            SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("CIRelationships"));
            ciRelJoin = new Join("CIRelationships", "Resources", ciId2, ciId, 2);
            sqImpl1.addJoin(ciRelJoin);

            sqImpl1.addSelectColumn(Column.getColumn("CIRelationships", "*"));
            sqImpl1.addSelectColumn(Column.getColumn("Resources", "*"));

            criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciids, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "VMHOST_VMS_SCAN", 0));
            sqImpl1.setCriteria(criteria);
            DataObject vmDO = DataAccessUtil.getInstance().get(sqImpl1);
            scanDO.merge(vmDO);
        }
        // The file is written only when scan relationships were found; otherwise no file is
        // created.
        if (scanDO.containsTable("Resources")) {
            scanDO = removeAllUnwantedCharacters(scanDO);
            Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_vmrelationships.xml"), "scandata_vmrelationships", false, null, true, "UTF-8");
        }
    }

    /**
     * Export software manufacturers to an XML file in the given directory
     *
     * @param directory
     * @throws Exception
     */
    public void exportSoftwaremanufacturers(String directory) throws Exception {
        // All manufacturers are exported with no filter; nothing is written when the table is
        // empty.
        DataObject swMfgDO = DataAccessUtil.getInstance().get("SoftwareManufacturer", (Criteria) null);

        if (!swMfgDO.isEmpty()) {
            swMfgDO = removeAllUnwantedCharacters(swMfgDO);
            Do2XmlConverter.transform(swMfgDO, new FileOutputStream(directory + File.separator + "scandata_softwaremanufacturer.xml"), "scandata_softwaremanufacturer", false, null, true, "UTF-8");
        }
    }

    /**
     * Export the active users, in batches of 50, to XML files in the given directory
     *
     * @param directory
     * @throws Exception
     */
    public void exportUsers(String directory) throws Exception {
        logger.log(Level.INFO, "exportUsers called");
        long currentTime = System.currentTimeMillis();
        DataObject aaaUserDO = ServiceDeskUtil.getInstance().getAllActiveUser(-1L);

        if (aaaUserDO.containsTable("AaaUser")) {
            int totalRowsCount = aaaUserDO.size("AaaUser");
            int totalCount = 0;
            int count = 0;
            Long[] wsIdArray = new Long[50];
            Iterator aaaUserRows = aaaUserDO.getRows("AaaUser");

            while (aaaUserRows.hasNext()) {

                Row aaaUserRow = (Row) aaaUserRows.next();
                Long aaaUserId = (Long) aaaUserRow.get("USER_ID");

                if (count < 50) {
                    wsIdArray[count] = aaaUserId;
                }
                count++;
                totalCount++;

                // A query runs only when the batch holds 50 ids or the last row has been read. For
                // example, 120 users give batches of 50, 50 and 20, and three files.
                if ((count != 50) && (totalCount != totalRowsCount)) {
                    continue;
                }

                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                String[] user_Id = {"USER_ID"};
                Join aaaUserJoin = new Join("AaaUser", "AaaUserStatus", user_Id, user_Id, 1);
                sqImpl.addJoin(aaaUserJoin);

                String[] userId = {"USERID"};
                Join sdUserJoin = new Join("AaaUser", "SDUser", user_Id, userId, 1);
                sqImpl.addJoin(sdUserJoin);

                Join aaaUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, 1);
                sqImpl.addJoin(aaaUserContactInfoJoin);

                String[] contactInfo_Id = {"CONTACTINFO_ID"};
                Join aaaContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", contactInfo_Id, contactInfo_Id, 1);
                sqImpl.addJoin(aaaContactInfoJoin);

                Join userDeptJoin = new Join("SDUser", "UserDepartment", userId, userId, 1);
                sqImpl.addJoin(userDeptJoin);

                String[] deptId = {"DEPTID"};
                Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", deptId, deptId, 1);
                sqImpl.addJoin(deptDefJoin);

                Join aaaLoginJoin = new Join("AaaUser", "AaaLogin", user_Id, user_Id, 1);
                sqImpl.addJoin(aaaLoginJoin);

                String[] login_Id = {"LOGIN_ID"};
                Join aaaAccountJoin = new Join("AaaLogin", "AaaAccount", login_Id, login_Id, 1);
                sqImpl.addJoin(aaaAccountJoin);

                String[] account_Id = {"ACCOUNT_ID"};
                Join aaaAccountStatusJoin = new Join("AaaAccount", "AaaAccountStatus", account_Id, account_Id, 1);
                sqImpl.addJoin(aaaAccountStatusJoin);

                Join aaaAccPasswordJoin = new Join("AaaAccount", "AaaAccPassword", account_Id, account_Id, 1);
                sqImpl.addJoin(aaaAccPasswordJoin);

                String[] passwordId = {"PASSWORD_ID"};
                Join aaaPasswordJoin = new Join("AaaAccPassword", "AaaPassword", passwordId, passwordId, 1);
                sqImpl.addJoin(aaaPasswordJoin);

                String[] password_Id = {"PASSWORD_ID"};
                Join aaaPasswordStatusJoin = new Join("AaaPassword", "AaaPasswordStatus", password_Id, password_Id, 1);
                sqImpl.addJoin(aaaPasswordStatusJoin);

                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
                sqImpl.addSelectColumn(Column.getColumn("UserDepartment", "*"));
                sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaAccount", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaPassword", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaAccPassword", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));

                Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), wsIdArray, 8);
                sqImpl.setCriteria(criteria);
                DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

                if (!scanDO.isEmpty()) {
                    scanDO = removeAllUnwantedCharacters(scanDO);
                    // The file is named after the last user id in the batch, so each batch writes
                    // a separate file.
                    Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_user_" + aaaUserId + ".xml"), "scandata_user_" + aaaUserId, false, null, true, "UTF-8");
                }
                // A fresh array is used for each batch so a short final batch never carries user
                // ids left over from the previous one; unused slots stay null.
                count = 0;
                wsIdArray = new Long[50];
            }
        }
        logger.log(Level.INFO, "Time taken to export users " + (System.currentTimeMillis() - currentTime));
    }

    /**
     * Same as the three-argument form, with no request for resource bundle lookups.
     */
    public String importDevices(String zipFile, String site) throws Exception {
        return importDevices(zipFile, site, null);
    }

    /**
     * Import devices from the given zip file
     *
     * @param zipFile
     * @throws Exception
     */
    public String importDevices(String zipFile, String site, HttpServletRequest request) throws Exception {
        System.out.println("Starting import devices");
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        DistributedScanLoggerAction.importLog("************Import Devices Started On : " + dateFormat.format(new Date()) + " with zipped file name : " + (new File(zipFile)).getName() + " ************");
        long currentTime = System.currentTimeMillis();
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import started.", "", 2, 4);
        String dateTime = DateTime.longdateToString(currentTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";

        if (!(new File(exportDir)).exists()) {
            (new File(exportDir)).mkdir();
        }
        // The timestamp reaches milliseconds, so each import extracts into its own directory.
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);

        String homePath = SDDataManager.getInstance().getRootDir();
        String root = homePath.substring(0, ((homePath.length()) - 7));

        String zipDirectory = zipFile;
        File zipFileDir = new File(zipDirectory);
        String zipCanonicalDestinationDirPath = zipFileDir.getCanonicalPath();
        String zipCanonicalDestinationDirPath1 = root + "bin" + File.separator + "exportimport" + File.separator;
        String zipCanonicalDestinationDirPath2 = root + "remotedata" + File.separator;

        // The archive itself must sit under one of the two known directories; any other location
        // is refused before the file is opened.
        if (!(zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath1)) && !(zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath2))) {
            throw new Exception("Entry is outside of the target directory for export ZIP");
        }

        ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new FileInputStream(zipFile));
        // Every entry name is resolved and checked before the target directory is created and
        // extraction begins, so one entry that resolves outside it rejects the whole archive with
        // nothing written.
        for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
            String canonicalDestinationDirPath = file.getCanonicalPath();
            String fileName = ze.getName();
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(directory, fileName);
            File newFile = new File(directory + File.separator + fileName);
            String canonicalDestinationFile = newFile.getCanonicalPath();

            // The separator is appended so that a sibling path sharing the prefix, such as a
            // directory whose name only starts with the same text, does not pass the containment
            // test.
            if (!(canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator))) {
                throw new Exception("Entry is outside of the target dir: " + ze.getName());
            }
        }

        file.mkdir();
        JarExtractor.extract(new File(zipFile), new File(directory));

        // The build number is read from buildInfo.xml inside the extracted directory, so this
        // check can only run after extraction.
        String buildNumberInZipFile = getBuildNumber(directory + File.separator + "buildInfo.xml");
        System.out.println("buildNumberInZipFile " + buildNumberInZipFile);
        int isBuildCompatible = checkBuildCompatabilityForImport(buildNumberInZipFile);

        // Any result other than 0, whether the archive is older or newer than the allowed range,
        // rejects the import.
        if (isBuildCompatible != 0) {
            String exceptionMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImport.centralData.exceptionMessage");
            throw new Exception(exceptionMessage);
        }

        Long siteId = null;
        Long regionId = null;

        // A null or "-1" site leaves siteId and regionId null.
        if ((site != null) && (site != "-1") && !(site.equals("-1"))) {
            siteId = new Long(site);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
            DataObject siteDefDO = persistenceRemote.get("SiteDefinition", c);

            // The region is set only when the site row exists; otherwise it stays null.
            if (siteDefDO.containsTable("SiteDefinition")) {
                Row siteDefRow = siteDefDO.getFirstRow("SiteDefinition");
                regionId = (Long) siteDefRow.get("REGIONID");
            }
        }
        // The site id read from the archive is used only when the caller supplied no site; an
        // explicit site takes precedence.
        Long siteIdInZipFile = importDomains(file, directory, siteId, regionId);

        if ((siteId == null) && (siteIdInZipFile != null)) {
            siteId = siteIdInZipFile;
        }
        String failedDeviceMessage = "";
        Hashtable failedCountHT = new Hashtable();

        // The finally block removes the extracted directory and the running-scan marker on success
        // and on failure alike.
        try {
            CommonAssetUtil.getInstance().addRunningScanDetail("remotescan", (new Date()).toLocaleString());
            // Each step returns the number of records that failed and is recorded under its own
            // key for the summary message.
            int failedPTCount = importITAssetProductTypes(directory);
            int failedWSCount = importWorkstations(file, directory, siteId, regionId);
            int failedNDCount = importNetworkDevices(file, directory, siteId, regionId);
            int failedUsersCount = importUsers(file, directory, siteId, regionId);
            int failedVMRelCount = importVMRelationships(file, directory, siteId, regionId);
            failedCountHT.put("failedPTCount", new Integer(failedPTCount));
            failedCountHT.put("failedWSCount", new Integer(failedWSCount));
            failedCountHT.put("failedNDCount", new Integer(failedNDCount));
            failedCountHT.put("failedUsersCount", new Integer(failedUsersCount));
            failedCountHT.put("failedVMRelCount", new Integer(failedVMRelCount));
            failedDeviceMessage = getImportDeviceFailedMessage(request, failedCountHT);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exeception while Scan remote :" + e);
            throw e;
        } finally {
            recursiveDelete(new File(directory));
            CommonAssetUtil.getInstance().removeRunningScanDetail("remotescan");
        }
        System.out.println("Time taken to import devices " + (System.currentTimeMillis() - currentTime));
        DistributedScanLoggerAction.importLog("*****Import Devices Ends : " + dateFormat.format(new Date()) + " with zipped file name : " + (new File(zipFile)).getName() + " *****");
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import completed.", "", 2, 4);

        return failedDeviceMessage;
    }

    /**
     * Recursively delete the directory
     *
     * @param file
     */
    private void recursiveDelete(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // Children are deleted first because a directory must be empty before it can be
            // deleted. A path that does not exist is ignored.
            for (File f : file.listFiles()) {
                recursiveDelete(f);
            }
        }

        file.delete();
    }

    /**
     * Build the message about import devices which is failed
     *
     * @param request
     * @param failedCountHT
     * @return
     * @throws Exception
     */
    public String getImportDeviceFailedMessage(HttpServletRequest request, Hashtable failedCountHT) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // All five keys must be present; a missing key throws NullPointerException on unboxing.
        int failedImportProductTypesCount = (Integer) failedCountHT.get("failedPTCount");
        int failedImportWorkstationsCount = (Integer) failedCountHT.get("failedWSCount");
        int failedImportNetworkDevicesCount = (Integer) failedCountHT.get("failedNDCount");
        int failedImportUsersCount = (Integer) failedCountHT.get("failedUsersCount");
        int failedImportVMRelationshipsCount = (Integer) failedCountHT.get("failedVMRelCount");

        String failedDeviceMessage = "";

        // Each non-zero count is added as "count label", with ", " between entries; zero counts
        // are left out and all zeros yield an empty string. For example, 2 failed workstations and
        // 3 failed users give "2 <workstation label>, 3 <user label>".
        if (failedImportProductTypesCount != 0) {
            failedDeviceMessage = failedImportProductTypesCount + " " + bnd.getString("ae.scan.ditrbutedScan.productTypes");
        }

        if (failedImportWorkstationsCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportWorkstationsCount + " " + bnd.getString("sdp.inventory.scan.heading.ws");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportWorkstationsCount + " " + bnd.getString("sdp.inventory.scan.heading.ws");
            }
        }

        if (failedImportNetworkDevicesCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportNetworkDevicesCount + " " + bnd.getString("ae.scan.ditrbutedScan.networkDevices");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportNetworkDevicesCount + " " + bnd.getString("ae.scan.ditrbutedScan.networkDevices");
            }
        }

        if (failedImportUsersCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportUsersCount + " " + bnd.getString("ae.scan.ditrbutedScan.users");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportUsersCount + " " + bnd.getString("ae.scan.ditrbutedScan.users");
            }
        }

        if (failedImportVMRelationshipsCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportVMRelationshipsCount + " " + bnd.getString("ae.scan.ditrbutedScan.VMWares");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportVMRelationshipsCount + " " + bnd.getString("ae.scan.ditrbutedScan.VMWares");
            }
        }

        return failedDeviceMessage;
    }

    /**
     * Check the build number in the zip file against the allowed build range.
     * Returns 0 when compatible, -1 when older and 1 when newer than the range.
     *
     * @param buildNumberInZipFile
     * @throws Exception
     */
    public int checkBuildCompatabilityForImport(String buildNumberInZipFile) throws Exception {
        // A build number that is not numeric throws NumberFormatException.
        int buildNoInZipFile = new Integer(buildNumberInZipFile);

        //Code for Old_scan_allowed
        String old_scan_allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED", "DESKTOPCENTRAL", "false");

        // When OLD_SCAN_ENABLED is "true", any build from 6800 up to this server's own build is
        // accepted without consulting the configured range.
        if ("true".equals(old_scan_allowed)) {
            int baseBuildNumber = 6800;
            int currentBuildNumber = Integer.valueOf(SDDataManager.getInstance().getBuildNumber());

            if ((baseBuildNumber <= buildNoInZipFile) && (currentBuildNumber >= buildNoInZipFile)) {
                return 0;
            }
        }
        Criteria criteria = new Criteria(new Column("GlobalConfig", "CATEGORY"), "DISTRIBUTEDASSETSCANINFO", 0);
        DataObject buildNodObj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        String csbuildNumberOfCentralServer = null;

        // Only the first DISTRIBUTEDASSETSCANINFO row is read.
        if (buildNodObj.containsTable("GlobalConfig")) {
            Row row1 = buildNodObj.getFirstRow("GlobalConfig");
            csbuildNumberOfCentralServer = row1.get("PARAMVALUE").toString();
        }
        Integer lowerLimit = null;
        Integer upperLimit = null;
        // PARAMVALUE is either a range "lower-upper" or a single build number, which then serves
        // as both limits. For example, with "9000-9100", 9050 returns 0, 8999 returns -1 and 9101
        // returns 1.
        if ((csbuildNumberOfCentralServer != null) && csbuildNumberOfCentralServer.contains("-")) {
            String[] csLimits = csbuildNumberOfCentralServer.split("-");
            lowerLimit = new Integer(csLimits[0]);
            upperLimit = new Integer(csLimits[1]);
        } else if (csbuildNumberOfCentralServer != null) {
            lowerLimit = new Integer(csbuildNumberOfCentralServer);
            upperLimit = new Integer(csbuildNumberOfCentralServer);
        }
        logger.log(Level.INFO, "build no from zip : {0} ,lowerLimit is {1} upperLimit is {2} ", new Object[]{buildNoInZipFile, lowerLimit, upperLimit});

        if (buildNoInZipFile < lowerLimit) {
            return -1;
        } else if (buildNoInZipFile > upperLimit) {
            return 1;
        } else {
            return 0;
        }
    }
}
