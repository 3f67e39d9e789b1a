/*
 * Collects database diagnostics for performance monitoring and mails system-error alerts to
 * technicians. One eagerly built shared instance reads the configured database name once, and most
 * queries embed that name. Each query method runs one SQL statement through
 * SDQueryExecutor.execQuery with an anonymous transformer that walks the DataSet, usually keeping
 * the last row's value, and returns a default when the query fails. SQL Server catalog queries and
 * PostgreSQL queries sit side by side in the same class. PostgreSQL settings are cached in a
 * static map shared by all callers, and notifySystemError wraps caller content in an HTML frame
 * and sends it to the addresses from PerformanceUtil.getTechToNofity.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBMonitoring {
    private final Logger logger = Logger.getLogger(DBMonitoring.class.getName());
    /**
     * Captured when the singleton is constructed during class initialization; every query here
     * except the AG and Collation lookups, and getDBName, use this value.
     */
    final String dataBase=ConnectionUtil.getDBName();
    /**
     * Built eagerly so getInstance needs no locking and always returns this same object.
     */
    private static DBMonitoring dbMonitoring= new DBMonitoring();
    /**
     * Static cache for getPGSQLDetails; once any entry is present the query is not run again, and
     * all callers receive this same map.
     */
    private static HashMap pgsqlDetails = new HashMap();
    public static DBMonitoring getInstance() {
        return dbMonitoring;
    }
    /**
     * Returns the support address shown in notification footers. A rebranded install
     * short-circuits first; otherwise the default address is kept unless the product name matches
     * one of the three cases. A null product name makes the string switch throw, which is caught
     * and logged, leaving the default.
     */
    public String fetchProductMailId(){
        if(RebrandUtil.getInstance().isRebrand()){
            return "support@rebrand.example";
        }
        String mailId="servicedesk-support@product.example";
        try{
            String productName=ServiceDeskUtil.getInstance().getProductName();

            switch(productName){
                case "AdventNet CalvoDex AssetExplorer":
                    mailId="asset-support@product.example";
                    break;
                case "AdventNet CalvoDex FacilitiesDesk Plus":
                    mailId="facilities-support@product.example";
                    break;
                case "AdventNet CalvoDex SupportCenter Plus":
                    mailId="supportcenter-support@product.example";
                    break;
            }
        }catch(Exception exp){
            logger.log(Level.SEVERE, exp.getMessage(), exp);
        }
        

        return mailId;
    }
    /**
     * Yields "Unknown" in two ways: the transformer's default covers an empty result, and the
     * outer default covers a failed query. With several rows the last one wins.
     */
    public String getRecoveryModel() {
        String recoveryModelType = "Unknown";
        logger.log(Level.INFO, "Going to get Recovery Model ... ");
        String sqlQuery = "SELECT recovery_model_desc FROM sys.databases WHERE name = '" + dataBase + "'";
        try {
            recoveryModelType = SDQueryExecutor.execQuery(sqlQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    String recoveryModel = "Unknown";
                    while (dbDataSet.next()) {
                        recoveryModel = dbDataSet.getAsString("recovery_model_desc");
                    }
                    return recoveryModel;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting RecoveryModel from DB", e);
        }
        return recoveryModelType;
    }
    /**
     * Runs each labelled query and stores the first column of its last row under the label, or ""
     * when a query returns no rows. HashMap iteration means the queries run in no fixed order. Any
     * failure is logged and null is returned instead of a partial map, so callers must handle
     * null.
     */
    public HashMap queryDBDetailsMSSQL() throws Exception {
        HashMap details = new HashMap();

        Map<String, String> queries = new HashMap<>();
        queries.put("SSMS Version", "SELECT @@VERSION AS 'SSMS Version';");
        queries.put("DB Server OS", "SELECT CONCAT(host_distribution, ' ', host_release) AS 'D Server OS' FROM sys.dm_os_host_info;");
        queries.put("Virtual Machine Type", "SELECT virtual_machine_type FROM sys.dm_os_sys_info;");
        queries.put("CPU Thread Count", "SELECT cpu_count AS 'CPU Thread Count' FROM sys.dm_os_sys_info;");
        // Divides kilobytes by 1024*1024 to get gigabytes with two decimals, so 8388608 KB
        // available of 16777216 KB total reads "8.00 / 16.00 GB".
        queries.put("DB RAM", "SELECT CONCAT(FORMAT(available_physical_memory_kb / (1024.0 * 1024), 'N2'),' / ',FORMAT(total_physical_memory_kb / (1024.0 * 1024), 'N2'), ' GB' ) AS 'DB RAM' FROM sys.dm_os_sys_memory;");
        // Returns the database name only when it has a replica-state row; otherwise the result is
        // the empty string from the transformer.
        queries.put("AG", "SELECT sdb.name FROM sys.dm_hadr_database_replica_states drs left join sys.databases sdb on sdb.database_id = drs.database_id where sdb.name = '"+ConnectionUtil.getDBName()+"';");
        queries.put("Maximum Memory Configured MB", "SELECT [value_in_use] as 'Maximum Memory Configured MB' FROM sys.configurations WHERE [name] = 'max server memory (MB)';");
        queries.put("MAXDOP","SELECT value as CurrentMAXDOP FROM sys.database_scoped_configurations WHERE name= 'MAXDOP';");
        queries.put("CTFP","SELECT value AS 'Configuration Value' FROM sys.configurations WHERE name = 'cost threshold for parallelism'");
        // DB_NAME() refers to the connection's current database rather than the cached dataBase
        // field.
        queries.put("Collation","SELECT collation_name AS 'Collation' FROM sys.databases WHERE name = DB_NAME();");

        try {
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                details.put(entry.getKey(), SDQueryExecutor.execQuery(entry.getValue(), new SDQueryExecutor.SDDataSetTransformer<String>() {
                    @Override
                    public String transform(DataSet ds) throws SQLException {
                        String result = "";
                        while (ds.next()) {
                            result = ds.getAsString(1);
                        }
                        return result;
                    }
                }));
            }
            return details;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting SQL Server Specific DB Information", e);
        }
        return null;
    }
    /**
     * Reads one row per physical file and sorts values into LOGFILE_* or DATAFILE_* keys by file
     * extension. Files matching neither extension are skipped, and when several files share an
     * extension the last row overwrites the earlier ones. The transformer's return value is
     * ignored; results reach the caller through the captured map, and null is returned on failure.
     */
    public HashMap getGrowthandSize() {
        final HashMap dbdetails = new HashMap();
        String sqlQuery = "SELECT physical_name,growth,is_percent_growth,size,is_read_committed_snapshot_on,max_size FROM sys.master_files mf INNER JOIN sys.databases db ON db.database_id = mf.database_id where db.name='" + dataBase + "'";

        try {
            SDQueryExecutor.execQuery(sqlQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    Boolean isPercent = false;
                    while (dbDataSet.next()) {
                        // Reset for every row so a percent-growth flag from one file does not
                        // carry into the next.
                        isPercent = false;
                        // The bit column is accepted as either "true" or "1". RCSI is written on
                        // every row, so the last row's value is what remains.
                        if(("true".equals(dbDataSet.getAsString("is_read_committed_snapshot_on"))) | ("1".equals(dbDataSet.getAsString("is_read_committed_snapshot_on")))) {
                            dbdetails.put("RCSI","true");
                        } else {
                            dbdetails.put("RCSI","false");
                        }
                        if(("true".equals(dbDataSet.getAsString("is_percent_growth"))) | ("1".equals(dbDataSet.getAsString("is_percent_growth")))) {
                            isPercent = true;
                        }
                        String name = dbDataSet.getAsString("physical_name");
                        String size = dbDataSet.getAsString("size");
                        String growth = dbDataSet.getAsString("growth");
                        String max_size = dbDataSet.getAsString("max_size");
                        if (name.toLowerCase().contains(".ldf")) {
                            dbdetails.put("LOGFILE_SIZE",size);
                            dbdetails.put("LOGFILE_GROWTH", growth);
                            // Stored as a Boolean, unlike the other entries, which are strings.
                            dbdetails.put("LOGFILE_IS_PERCENTGROWTH", isPercent);
                            dbdetails.put("LOGFILE_MAXSIZE", max_size);
                        } else if (name.toLowerCase().contains(".mdf")) {
                            dbdetails.put("DATAFILE_SIZE", size);
                            dbdetails.put("DATAFILE_GROWTH",growth);
                            dbdetails.put("DATAFILE_IS_PERCENTGROWTH",isPercent);
                            dbdetails.put("DATAFILE_MAXSIZE",max_size);
                        }
                    }
                    return null;
                }
            });
            return dbdetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting Autogrowth and DBSize from DB", e);
            return null;
        }
    }
    /**
     * PostgreSQL-only size in bytes. Without an alias, PostgreSQL names the result column after
     * the function, which is why "pg_database_size" is read back. Returns 0 when the query fails
     * or yields no row.
     */
    public Long getDBSize() {
        logger.log(Level.INFO, "Going to get db file size from db :: {0}",dataBase);
        String dbSizeQuery = "SELECT  pg_database_size('"+dataBase+"') ";
        Long dbSize = 0L;
        try {
            dbSize =  SDQueryExecutor.execQuery(dbSizeQuery, new SDQueryExecutor.SDDataSetTransformer<Long>() {
                @Override
                public Long transform(DataSet dbDataSet) throws SQLException {
                    Long size = 0L;
                    while (dbDataSet.next()) {
                        size = dbDataSet.getAsLong("pg_database_size");
                    }
                    return size;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting dbsize", e);
        }
        return dbSize;
    }
    public String getDBName() {
        return  dataBase;
    }
    /**
     * The type 'L' filter limits the search to log backups. MAX without GROUP BY produces exactly
     * one row, so on success the value comes from that row, and null is returned when the query
     * fails.
     */
    public String getLastBackupTime(){
        String lastLogBackUpTimeQuery = "select MAX(backup_finish_date) AS LastBackUpTime from msdb.dbo.backupset where database_name='" + dataBase + "' and type='L'";
        String lastLogBackUpTime = null;
        try {
            lastLogBackUpTime = SDQueryExecutor.execQuery(lastLogBackUpTimeQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    logger.log(Level.INFO, "Got resultset for last backup time");
                    String value = "0";
                    while (dbDataSet.next()) {
                        value = dbDataSet.getAsString("LastBackUpTime");
                    }
                    return value;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting logfilelastbackup time", e);
        }
        return lastLogBackUpTime;
    }
    /**
     * True only when the current login holds VIEW SERVER STATE at server scope, since the filtered
     * permission list then has a row. Any error yields false.
     */
    public boolean getviewServerStatePermission(){
        try{
            String viewServerStatePermissionQuery = "SELECT * FROM fn_my_permissions(NULL, 'SERVER') where permission_name = 'VIEW SERVER STATE'";
            boolean permission = SDQueryExecutor.execQuery(viewServerStatePermissionQuery, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
                @Override
                public Boolean transform(DataSet dbDataSet) throws SQLException {
                    logger.log(Level.INFO, "Got resultset for ViewServerStatePermission");
                    if(dbDataSet.next()){
                        return true;
                    }
                    return false;
                }
            });
            return permission;
        }catch(Exception e){
            logger.log(Level.SEVERE, "Error in getting view server state permisssion", e);
            return false;
        }
    }
    /**
     * Reports whether a procedure named sp_whoisactive exists in the current database's
     * sys.procedures. Errors are logged and reported as false.
     */
    public boolean getsp_whoisactive(){
        String spwhoisactiveQuery = "Select name from sys.procedures where name = 'sp_whoisactive'";
        try {
            boolean result = SDQueryExecutor.execQuery(spwhoisactiveQuery, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
                @Override
                public Boolean transform(DataSet dbDataSet) throws SQLException {
                    logger.log(Level.INFO, "Got resultset for spwhoisactive");
                    if (dbDataSet.next()) {
                        return true;
                    }
                    return false;
                }
            });
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting spwhoisactive info ", e);
        }
        return false;
    }
    /**
     * Queries pg_settings only while the cache is empty, then returns the shared static map.
     * Exceptions from the query propagate to the caller, and a setting missing from the result
     * simply has no key.
     */
    public HashMap getPGSQLDetails() throws Exception{
        if(pgsqlDetails.isEmpty()){
            // Six settings are requested; the if chain below stores each under its pg_settings
            // name, with the raw setting text as the value.
            String pgsqlQuery = "select name,setting from pg_settings where name ='max_connections' or name = 'shared_buffers' or name = 'listen_addresses' or name='work_mem'or name='maintenance_work_mem' or name='effective_cache_size'";
            SDQueryExecutor.execQuery(pgsqlQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    logger.log(Level.INFO, "Got resultset for pgsqldetails");
                    while(dbDataSet.next()){
                            String val = dbDataSet.getAsString("setting");
                            String settingName = dbDataSet.getAsString("name");
                            if(settingName.equals("max_connections")){
                                pgsqlDetails.put("max_connections", val);
                            }else if(settingName.equals("shared_buffers")){
                                pgsqlDetails.put("shared_buffers", val);
                            }else if(settingName.equals("listen_addresses")){
                                pgsqlDetails.put("listen_addresses", val);
                            }else if(settingName.equals("work_mem")){
                                pgsqlDetails.put("work_mem", val);
                            }else if(settingName.equals("maintenance_work_mem")){
                                pgsqlDetails.put("maintenance_work_mem", val);
                            }else if(settingName.equals("effective_cache_size")){
                                pgsqlDetails.put("effective_cache_size", val);
                            }
                    }
                    return null;
                }
            });
        }
        return pgsqlDetails;
    }
    /**
     * Sends an HTML mail about a system error to the technicians to be notified.
     * @param titleReceived mail title
     * @param contentReceived HTML body placed between the header and the footer
     */
    public void notifySystemError(String titleReceived, String contentReceived) {
        logger.log(Level.FINE, "notifySystemError called");

        String toAddress = null;
        String messageID = null;
        StringBuilder header = new StringBuilder();
        String title = titleReceived;

        try {
            // Becomes the href of the go-to-application button built into the footer.
            String applicationUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
            String productName = SDDataManager.getInstance().getProductName();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // Opens the bordered outer box and the content block, and closes the red title banner.
            // The footer's closing tags further down end these blocks, so the two strings must be
            // changed together.
            String commonHeader = "<div style=\"border: 3px solid red;border-radius: 20px;font-family: sans-serif;max-width: 820px;\">" +
                    "<div style=\"background: red;color: white;padding: 10px 40px;border-radius: 15px 15px 0px 0px;text-align: center;\">" +
                    "<h2 style=\"margin: auto;margin-bottom: 10px;max-width: 455px;font-size: 15px;\">" + productName + "</h2>" +
                    "<h1 style=\"margin: auto;margin-bottom: 2px;font-size: 20px;max-width: 430px;\">" + title + "</h1></div>" +
                    "<div style=\"padding: 25px 45px;font-size: 14px;\">";
            header.append(commonHeader);
            
            // The HTML fragments are passed as message arguments so the localized text decides
            // where the markup and the product name appear.
            header.append(bnd.getString("sdp.notification.product.name", new Object[] {"<p style=\"margin-bottom: 10px; margin-top: 0;\">", "<strong>", productName, "</strong></p>" }));
            header.append("<br>"+bnd.getString("sdp.notification.build.number", new Object[] {"<p style=\"margin-bottom: 10px; margin-top: 0;\">", "<strong>", SDDataManager.getInstance().getBuildNumber(), "</strong></p>" }));

            // Puts the support address from fetchProductMailId into the footer text.
            String footer = "<br><br><hr><br>" + bnd.getString("sdp.notification.mailyourqueriesat", new Object[] {"<p style=\"margin-bottom: 10px; margin-top: 20px; line-height: 1.5;\">", fetchProductMailId(), "</p>" });
            String commonfooter = "<div style=\"text-align:center\"><a href=" + applicationUrl + " target=\"_blank\" style=\"text-decoration: none;color: #fff;background: red;padding: 10px 20px;border-radius: 40px;" + "margin-top: 15px;display: inline-block;\">";
            // commonfooter supplies the opening anchor and its centering block; the second
            // argument closes the anchor and every block still open.
            footer = footer + bnd.getString("sdp.notification.preformance.gotoapp", new Object[]{commonfooter, "</a></div></div></div></div>" });
            String content = header.toString() + contentReceived + footer;

            // Keys are user ids cast to Long below and values are email strings. When the table is
            // empty, the warning is logged and nothing is sent or recorded.
            Hashtable hash = PerformanceUtil.getTechToNofity();
            if (hash.isEmpty()) {
                logger.log(Level.WARNING, "Can't send notification to user the hash is empty");
            } else {
                // Joins every address into one comma-separated recipient string, so all
                // technicians receive a single mail. Hashtable enumeration gives no fixed order.
                for (Enumeration en = hash.keys(); en.hasMoreElements();) {
                    Long temp = (Long) en.nextElement();
                    if (toAddress != null) {
                        toAddress += "," + ((String) hash.get(temp));
                    } else {
                        toAddress = (String) hash.get(temp);
                    }
                }
                // The message id returned by the send is stored with the notification record
                // written next.
                messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null);
                NotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1L), null, title, content, "", messageID, toAddress, null, null, null, null);
            }
        } catch (Exception nsee) {
            // Every failure, including failed sending, is only logged, so the caller gets no
            // signal that the mail was not sent.
            logger.log(Level.WARNING, "Exception while notifying system error {0}", nsee);
        }

    }
    
    /**
     * Builds a user-id-to-email table from the users linked to escalateToID in EscalateToN plus
     * every organization admin. Only ACTIVE users with contact info and a non-empty email are
     * kept.
     */
    public Hashtable getUsersToNofity(Long escalateToID, String type) throws ServiceDeskException, Exception {
        logger.log(Level.FINE, " inside getUsersToNofity ");
        Hashtable hash = new Hashtable();
        try {
            Vector users;
            // A set, so a user who is both an escalation target and an admin is looked up and
            // added once.
            Set usersToNotify = new HashSet();
            ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
            // With a null id the escalation lookup is skipped and only organization admins are
            // considered.
            if (escalateToID != null) {
                users = DBUtilities.getInstance().getResultVector("EscalateToN",
                        new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "USERID");
                usersToNotify.addAll(users);
            }
            usersToNotify.addAll(orgAdminUsers);
            for (Iterator itr = usersToNotify.iterator(); itr.hasNext();) {
                Long uID = (Long) itr.next();
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
                String isActive =(String) userDO.getFirstValue("SDUser", "STATUS");
                // Both checks must pass: users without an AaaUserContactInfo row or with a status
                // other than ACTIVE are skipped.
                if (userDO.containsTable("AaaUserContactInfo") && isActive.equals("ACTIVE")) {
                    Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    if (contID != null) {
                        String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (temp != null && !temp.equals("")) {
                            hash.put(uID, temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from a single user lookup, discards the partly built
            // table and is rethrown with error code 18020.
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        return hash;
    }

}
