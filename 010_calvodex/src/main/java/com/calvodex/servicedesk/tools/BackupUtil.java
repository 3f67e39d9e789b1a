/*
 * Builds the file-backup part of a backup and records a separate search-index backup. doFileBackup
 * drives the work: setZipConfig sizes the archiver, handleFileBackup stages the configured files
 * and folders in a FileBackup folder under the backup directory, and the whole folder is then
 * packed into a password-protected 7z archive. A second pass adds FileList.txt and, outside
 * migration, backup_info.xml into the archive named by the caller. Temporary decrypted copies of
 * server.xml, the plugin folder and the load-balancer properties are made for staging and removed
 * or restored afterwards. The instance fields backupFolder, zipList and the two archiver sizing
 * fields carry state between these steps, so the methods must run in that order.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.client.util.web.ExceptionUtils;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.agent.MEOPBackUpAndRestoreAgentAPI;
import com.adventnet.zoho.agent.OPLockUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.ZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.net.handshake.HandShakeUtil;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;
import com.zoho.toolkit.commons.archive.Zip;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import com.zoho.toolkit.commons.archive.ZipCompress;
import com.zoho.toolkit.commons.archive.ZipExtract;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BackupUtil
{

    private static final Logger LOGGER = Logger.getLogger(BackupUtil.class.getName());
    /**
     * Read from SDDataManager while the object is built; the constructor switches to standalone
     * mode and reads it again when this comes back null.
     */
    private String serverPath = SDDataManager.getInstance().getRootDir();
    private final int bufferSize = 4096;
    /**
     * Entries from backup_files.conf that were zipped as separate folder archives; filled by
     * handleFileBackup and read by doFileBackup both before packing and in its finally block.
     */
    private ArrayList<String> zipList = new ArrayList<String>();
    /**
     * Backup directory for the current run, set at the start of doFileBackup;
     * getAvailableBackupList, createFileList, handleFileBackup and confRegulator all resolve their
     * paths against it.
     */
    private String backupFolder;
    /**
     * Set in the finally block of doFileBackup from ConnectionUtil; left unchanged when that
     * lookup throws.
     */
    private String dbserver = null;
    /**
     * Result of the last doFileBackup call, reset to null at its start, so a failed run leaves it
     * null; getBackupFilePath returns it.
     */
    public String backupFiles = null;
    /**
     * Static, so the stack trace of the last failure is shared by every instance; cleared at the
     * start of each doFileBackup.
     */
    public static String errorMsg = null;
    /**
     * Lazily created by getInstance; getArchivePath and handleFileBackup read fields from this
     * shared instance rather than from the current object.
     */
    private static BackupUtil backupUtil = null;
    /**
     * Derived once in the constructor from isMSP and isSCP; gates the integration backup, the
     * plugin_decrypt substitution and its cleanup.
     */
    public boolean isMSPorSCP = false;
    public boolean isSCP = false;
    public boolean isMSP = false;
    /**
     * Despite the name this holds a thread count, not a percentage; setZipConfig computes it, and
     * -1 remains until that runs.
     */
    int threadCountPercentage = -1;
    /**
     * Percentage between 1 and 100 once setZipConfig runs; -1 before.
     */
    int memoryPercentage = -1;

    /**
     * Returns instance of this class
     *
     * @return
     */
    public static BackupUtil getInstance()
    {
        // First call builds the instance, so the license flags are fixed by whichever mode is
        // active at that moment.
        if (backupUtil == null)
        {
            backupUtil = new BackupUtil();
        }
        return backupUtil;
    }

    public BackupUtil()
    {
        if (serverPath == null)
        {
            SDDataManager.setStandAlone(true);
            serverPath = SDDataManager.getInstance().getRootDir();
        }

        // Scheduled backups take the license flags from ServiceDeskUtil; other runs validate the
        // license through Wield to learn the product.
        if (BackUp.isScheduledBackup)
        {
            isMSP = ServiceDeskUtil.isMSPLicense();
            isSCP = ServiceDeskUtil.isSCPLicense();
        }
        else
        {
            initWield();
        }
        isMSPorSCP = isMSP || isSCP;
        LOGGER.info("isMSP = "+isMSP+", isSCP = "+isSCP+", isMSPorSCP = "+isMSPorSCP);

    }

    /**
     * Points Wield at the conf folder under serverPath and compares the product name it reports
     * with two fixed names to set isMSP and isSCP. Any exception is only logged, leaving both
     * flags false.
     */
    public void initWield()
    {
        try
        {
            Wield wield = Wield.getInstance();
            wield.setLocale("en", "US");
            wield.setBundleName("license");
            wield.setSearchPath(serverPath + File.separator + "conf");
            wield.validateInvoke("License Agreement", serverPath, false, "lib", true);
            isMSP = ("AdventNet CalvoDex ServiceDesk Plus - MSP".equals(wield.getProductName()));
            isSCP = "AdventNet CalvoDex SupportCenter Plus".equals(wield.getProductName());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while initializing wield ", e);
        }
    }

    /**
     * This Method is used to invoke the File Backup.
     *
     * @param backupDir
     * @param backupFileName
     * @throws com.adventnet.db.adapter.BackupRestoreException
     */
    public boolean doFileBackup(String backupDir, String backupFileName) throws BackupRestoreException
    {
        // Delegates with isattachmnetAlone false, so the caller's archive also receives the info
        // files.
        return doFileBackup(backupDir, backupFileName, false);
    }

    /**
     * This Method is used to invoke the File Backup.
     *
     * @param backupDir
     * @param backupFileName
     * @param isattachmnetAlone
     * @throws com.adventnet.db.adapter.BackupRestoreException
     */
    public boolean doFileBackup(String backupDir, String backupFileName, boolean isattachmnetAlone) throws BackupRestoreException
    {
        try
        {
            LOGGER.log(Level.INFO, " BackupFile name ## {0} ", new Object[]{backupFileName});
            backupFolder = backupDir;
            backupFiles = null;
            errorMsg = null;
            // The files archive takes the name of the caller's part-1 file with part 2 in its
            // place; for example, backup_a_part_1.ezip gives backup_a_part_2.ezip.
            String fileBackupName = backupFileName.replace("_part_1.ezip", "") + "_part_2.ezip";
            // Called after backupFolder is set, because it lists that folder; returns the first
            // .ezip found there, or null.
            String backupfileList = getAvailableBackupList();
            String backupFilePassword = BackUp.getInstance().getPassword();
            // When the folder holds no .ezip yet, the files archive becomes part 1 and is the only
            // name listed; otherwise the existing archive and the part-2 name are both written to
            // FileList.txt.
            if (backupfileList == null)
            {
                fileBackupName = backupFileName.replace("_part_1.ezip", "") + "_part_1.ezip";
                createFileList(new String[]
                {
                    fileBackupName
                });
            }
            else
            {
                createFileList(new String[]
                {
                    backupfileList, fileBackupName
                });
            }

            // A migration run writes the files archive under the caller's name unchanged.
            if (MigrationRestoreUtil.isdbMigration)
            {
                fileBackupName = backupFileName;
            }
            // Must run before handleFileBackup and the compress calls, which read the thread and
            // memory fields it sets.
            this.setZipConfig();
            String absolutePath = backupFolder + File.separator + fileBackupName;
            
            // The search index is backed up separately only for scheduled runs that are not
            // started from the prompt.
            if(BackUp.isScheduledBackup && !BackUp.isFromPrompt)
            {
                backupLuceneIndex(backupFilePassword);
            }

            // Stages everything under backupFolder/FileBackup; FileList.txt from createFileList
            // above must already exist, because this step copies it in.
            Set<String> fileToBeBackup = this.handleFileBackup();
            // file backup with the properties configured line by line in conf file

            if (MigrationRestoreUtil.isdbMigration)
            {
                // Marks the staged backup as a migration backup by writing the current build
                // number into a marker file.
                String buildNumber = SDDataManager.getInstance().getBuildNumber();
                File isDbMigration = new File(backupFolder + File.separator + "FileBackup" + File.separator + "dbMigrationFileBackup.txt");
                isDbMigration.createNewFile();
                FileWriter myWriter = new FileWriter(isDbMigration);
                myWriter.write(buildNumber);
                myWriter.close();

                File serverFilename = new File(backupFolder + File.separator + "FileBackup" + File.separator + "conf" + File.separator + "server.xml_decrypt");
                File rename = new File(backupFolder + File.separator + "FileBackup" + File.separator + "conf" + File.separator + "server.xml");
                // The staged copy of server.xml_decrypt holds the re-encrypted keystore password
                // and is renamed to server.xml so that a restore picks it up.
                serverFilename.renameTo(rename);
                
                try
                {
                	// When the load balancer is enabled, its cluster settings and proxy files are
                	// stripped from the staged copy under server.home, and the staged index folder
                	// is replaced with the one under the attachment path. Failures here are only
                	// logged and do not stop the backup.
                	if (AELoadbalancerUtil.getInstance().isEnabled())
					{
						String fileBackupFolder = System.getProperty("server.home") + File.separator + "dbMigrationFileBackup" + File.separator + "FileBackup";
                                                AELoadbalancerUtil.getInstance().removeClusterConfig(false, fileBackupFolder);
                                                FileUtils.deleteFile(fileBackupFolder+File.separator+"conf"+File.separator+"nginx_config.properties");
                                                FileUtils.deleteDir(fileBackupFolder+File.separator+"nginx");
                                               
                                                String attachmentPath=GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment");
                                                FileUtils.deleteDir(System.getProperty("server.home") + File.separator + "dbMigrationFileBackup" + File.separator + "FileBackup" +File.separator+"Luceneindex");
                                                FileUtils.copyDirectory(new File(attachmentPath+File.separator+"LuceneIndex"),new File(System.getProperty("server.home") + File.separator + "dbMigrationFileBackup" + File.separator + "FileBackup" +File.separator+"Luceneindex"));
                                                
					}
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.INFO, "Error while removing load balancer file configurations",e);
                }
                if (isMSPorSCP)
                {
                    // The staged decrypted plugin folder is renamed to plugin for the same reason
                    // as server.xml.
                    File plugindir = new File(backupFolder + File.separator + "FileBackup" + File.separator + "plugin_decrypt");
                    File pluginRename = new File(backupFolder + File.separator + "FileBackup" + File.separator + "plugin");
                    plugindir.renameTo(pluginRename);
                }
            }

            for (String file : zipList)
            {
                fileToBeBackup.add(serverPath + File.separator + file);
            }
            // handleFileBackup saved the original load-balancer properties as
            // old_nginx_config.properties before writing a decrypted password; moving it back
            // restores the encrypted file before packing.
            if(AELoadbalancerUtil.getInstance().isPrimaryFromFile()) {
                String keystorePass = AELoadbalancerUtil.getInstance().getLoadbalancerPropertyValue("keystore_password");
                if (keystorePass!=null)
                {
                    Path target = Paths.get(serverPath + File.separator + "conf" + File.separator + "nginx_config.properties");
                    Path src = Paths.get(serverPath + File.separator + "conf" + File.separator + "old_nginx_config.properties");
                    Files.move(src,target, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            LOGGER.log(Level.INFO, "Going to Zip ::: {0}", new Object[]{fileBackupName});
            if (BackupDB.SHOW_STATUS || BackUp.isFromPrompt)
            {
                ConsoleOut.println("\nGoing to Zip ::: " + backupFolder + File.separator + fileBackupName);
            }

            // Packs only the contents of the FileBackup folder, not the folder itself, into an
            // LZMA2 7z archive with encrypted headers and the backup password.
            SevenZipArchiver archiver = SevenZip.archiverBaseDir(new File(getArchivePath()).toPath());
            SevenZipCompress compressSevenZip = SevenZip.compressBuilder().archiveFile(new File(backupFolder + File.separator + fileBackupName).toPath())
                    .baseDirectory(new File(backupFolder + File.separator + "FileBackup").toPath()).baseDirInclusion(BaseDirInclusion.ONLY_FILES)
                    .method(SevenZipCompress.Method.LZMA2).noOfThreads(threadCountPercentage).memoryPercentage(memoryPercentage)
                    .level(SevenZipCompress.Level.Fast).encryptHeader(true).validateExtension(false).password(backupFilePassword).build();
            archiver.compress(compressSevenZip);

            LOGGER.log(Level.INFO, "Zip Completed ::: {0}", new Object[]{fileBackupName});
            if (BackupDB.SHOW_STATUS || BackUp.isFromPrompt)
            {
                ConsoleOut.println("Zip Completed ::: " + backupFolder + File.separator + fileBackupName);
            }

            // These info files are added to the caller's archive after the folder is packed;
            // backup_info.xml is left out for migrations.
            ArrayList infoFilesList = new ArrayList();
            infoFilesList.add(backupFolder + File.separator + "FileList.txt");
            if (!MigrationRestoreUtil.isdbMigration)
            {
                infoFilesList.add(backupFolder + File.separator + "backup_info.xml");
            }

            String folderLocation = backupFolder + File.separator + "FileBackup";
            LOGGER.log(Level.INFO, "Going to Delete FileBackup Directory");
            // The staged folder and backup_files.conf are removed once packed, whether or not the
            // info-file step below succeeds.
            FileUtils.deleteDir(new File(folderLocation));
            new File(backupFolder + File.separator + "backup_files.conf").delete();

            if (!isattachmnetAlone)
            {

                try
                {
                    SevenZipArchiver archiver1 = SevenZip.archiverBaseDir(new File(getArchivePath()).toPath());
                    // SELECTIVE inclusion with entriesToInclude adds just the listed info files,
                    // taken relative to backupFolder, into the archive named backupFileName.
                    SevenZipCompress.Builder compress = SevenZip.compressBuilder().archiveFile(Paths.get(backupFolder + File.separator + backupFileName))
                            .baseDirectory(Paths.get(backupFolder)).baseDirInclusion(BaseDirInclusion.SELECTIVE).method(SevenZipCompress.Method.LZMA2)
                            .noOfThreads(threadCountPercentage).memoryPercentage(memoryPercentage).password(backupFilePassword).validateExtension(false);
                    compress.entriesToInclude(infoFilesList);
                    archiver1.compress(compress.build());
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.INFO, "Unable to add backup_info.xml and FileList.txt");
                    throw new BackupRestoreException(e.getMessage());
                }
                // Result is the backup folder joined with the earlier archive name, followed by a
                // comma and the files-archive name.
                backupFiles = backupFolder + File.separator + backupfileList + ("," + fileBackupName);
            }
            else
            {
                // Attachment-only runs return just the full path of the files archive.
                backupFiles = absolutePath;
            }

            new File(backupFolder + File.separator + "backup_info.xml").delete();
            new File(backupFolder + File.separator + "FileList.txt").delete();

        }
        catch (IOException | InterruptedException | BackupRestoreException e)
        {
            try
            {
                errorMsg = ExceptionUtils.getStackTrace(e);
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
            }
            catch (BackupRestoreException ex)
            {
                LOGGER.log(Level.SEVERE, "Exception while creating BackupRestoreException", ex);
            }
            return false;
        }
        catch (Exception e)
        {
            errorMsg = ExceptionUtils.getStackTrace(e);
            LOGGER.log(Level.SEVERE, "Exception while taking File Backup", e);
            return false;
        }
        finally
        {

            //delete decrypted serverXml file
            for (String file : zipList)
            {
                // Deletes serverPath joined with each zipList entry, then the decrypted server.xml
                // copy, so no plaintext copy stays beside the original.
                new File(serverPath + File.separator + file).delete();
            }
            new File(serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt").delete();
            try
            {
                // The decrypted plugin folder exists only for MSP or SCP products; a failure to
                // delete it throws from finally, which replaces the method's return value.
                if (isMSPorSCP )
                {
                    org.apache.commons.io.FileUtils.deleteDirectory(new File(serverPath + File.separator + "plugin_decrypt"));
                }

            }
            catch (IOException ex)
            {
                errorMsg = ExceptionUtils.getStackTrace(ex);
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, ex);
            }

            try
            {
                dbserver = ConnectionUtil.getActiveDBServer();
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while getting the DB Name", e);
            }
            boolean isServerUp = HandShakeUtil.isServerListening();
            // The database is stopped only for a manual, non-migration backup when the server is
            // not listening.
            if (!BackUp.isScheduledBackup && !MigrationRestoreUtil.isdbMigration && !isServerUp )
                BackUp.getInstance().stopDB();

        }

        return true;
    }

    /**
     * Reads ZipThreadCountPercentage and ZipMemoryPercentage from the BackupRestore configuration.
     * The thread count is that share of the available processors, with a floor of one: 8
     * processors at 50 give 4 threads, while 1 processor at 50 gives 0.5, which truncates to 0 and
     * is raised to 1.
     */
    public void setZipConfig()
    {
        Properties backupRestoreProps = PersistenceInitializer.getConfigurationProps("BackupRestore");
        int zipThreadCountPercentage = this.getValidPercentage(backupRestoreProps.getProperty("ZipThreadCountPercentage"));
        int zipMemoryPercentage = this.getValidPercentage(backupRestoreProps.getProperty("ZipMemoryPercentage"));
        int noOfThreads = (int) ((int) Runtime.getRuntime().availableProcessors() * (zipThreadCountPercentage * 0.01));
        this.threadCountPercentage = Math.max(1, noOfThreads);
        this.memoryPercentage = zipMemoryPercentage;
    }

    /**
     * Falls back to 50 for anything outside 1 to 100 or that will not parse, including null, which
     * makes parseInt throw: "0" gives 50, "150" gives 50, "75" gives 75.
     */
    private int getValidPercentage(String value)
    {
        try
        {
            int percentage = Integer.parseInt(value);
            if (percentage <= 0 || percentage > 100)
            {
                return 50;
            }
            else
            {
                return percentage;
            }
        }
        catch (Exception e)
        {
            return 50;
        }
    }
	
	/**
	 * Writes the search index through the agent backup API into a new folder under server.dir
	 * named with the build number and a minute-level timestamp. It then records a
	 * SearchBackupSchedule row holding the path, build, password and SUCCESS or FAILED status.
	 * Every exception is logged and swallowed, so this never fails the file backup.
	 */
	public void backupLuceneIndex(String backupFilePassword)
    {
        String buildNumber = SDDataManager.getInstance().getBuildNumber();
        String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date().getTime());
        String backupFilePath = System.getProperty("server.dir")+File.separator+"LuceneIndexBackup"+File.separator+"index_backup_"+buildNumber+"_"+date;
        File dir = new File(backupFilePath);
        // mkdirs failing is not an error here; the agent call then reports the outcome.
        if( !dir.exists())
        {
            if(dir.mkdirs())
            {
                LOGGER.log(Level.INFO, "Created Lucene Index Backup Directory at {0}",backupFilePath);
            }       
        }

        try
        {
            boolean backupState = MEOPBackUpAndRestoreAgentAPI.backup("1", backupFilePath, backupFilePassword);
            if(!backupState)
                LOGGER.log(Level.INFO, "Search Backup Failed");
            else
                LOGGER.log(Level.INFO, "Search Backup Completed Successfully");
            
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("SearchBackupSchedule");
            row.set("CREATEDDATE",new Date().getTime());
            row.set("BACKUPFILEPATH",dir.getAbsolutePath());
            row.set("STATUS",backupState?"SUCCESS":"FAILED");
            row.set("VERSION",buildNumber);
            row.set("PASSWORD",backupFilePassword);
            dataObject.addRow(row);
            
            DataAccessUtil.getInstance().update(dataObject);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while taking search backup",e);
        }
    }

    /**
     * Resolves tools/archiver under the shared instance's server path to its canonical form; every
     * archiver in this class is based there.
     */
    public static String getArchivePath() throws Exception
    {
        String rootDir = getInstance().serverPath;
        String path = new File(rootDir + File.separator + "tools" + File.separator + "archiver").getCanonicalPath();
        return path;
    }

    /**
     * Returns the top-level entries of the staged FileBackup folder. Plain files listed in
     * backup_files.conf are collected, zipped into FileBackup.ezip, which keeps the conf values
     * keyed by canonical path, and then extracted into the folder, so they land there with their
     * relative layout. Entries whose path contains .zip are zipped separately into the folder
     * first. Missing or empty sources are removed from backup_files.conf.
     */
    private Set<String> handleFileBackup() throws Exception
    {
        // Must precede the loop, which substitutes the server.xml_decrypt copy this creates for
        // server.xml.
        decryptServerKeyStorePass();
        if (isMSPorSCP)
        {
            MSPFactory.getMSPDeskUtil().backUpIntegrations(MigrationRestoreUtil.isdbMigration);
        }
        String filenamepath = backupFolder + File.separator + "FileBackup.ezip";
        String folderLocation = backupFolder + File.separator + "FileBackup";
        BackUp.getInstance().checkAndCreateBackupDir(folderLocation);
        File tempFile = new File(folderLocation);
        Properties props = null;
        try
        {
            // A failed load leaves props null, so only the keystore files are collected.
            props = BackUp.getInstance().loadBackupConfFile(backupFolder);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting conf file properties", e);
        }

        Set<String> fileToBeBackup = new HashSet<String>();
        Properties modifiedProps = new Properties();
        if (props != null)
        {
            for (Map.Entry entry : props.entrySet())
            {
                //entry.getKey() - File Path
                //entry.getValue() - MandatorySettings

                String canonicalPath = null;
                try
                {
                    // Keys are relative to the server root, so the canonical form removes any ..
                    // parts before the .zip and existence checks.
                    canonicalPath = new File(serverPath + File.separator + (String) entry.getKey()).getCanonicalPath();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.INFO, "Exception while getting canonical path", e);
                }
                if (canonicalPath.contains(".zip"))
                {
                    // entries ending in ".zip" name a folder that is zipped separately
                    String filetoBeZipped = ((String) entry.getKey()).substring(0, ((String) entry.getKey()).length() - 4);
                    LOGGER.log(Level.INFO, "FiletoBeZipped =::::{0}", filetoBeZipped);
                    if (BackupDB.SHOW_STATUS || BackUp.isFromPrompt)
                    {
                        ConsoleOut.println("\nFolder To Be Zipped ::: " + filetoBeZipped);
                    }
                    File zipper = new File(SDDataManager.getInstance().getRootDir() + File.separator + filetoBeZipped);
                    // Attachment and media folders are looked up under the configured attachment
                    // path instead of the server root.
                    if ("fileAttachments".equalsIgnoreCase(filetoBeZipped) || "mediaFiles".equals(filetoBeZipped))
                    {
                        zipper = new File(getFileAttachmentPath() + filetoBeZipped);
                    }
                    if ((zipper.exists()) && (zipper.list().length != 0))
                    {
                        zipList.add((String) entry.getKey());
                        if ("LuceneIndex".equalsIgnoreCase(filetoBeZipped))
                        {
							// The index folder is locked only for unattended scheduled runs, and
							// the lock is always released in finally; failing to get the lock
							// aborts the whole file backup.
							boolean canLockIndex = BackUp.isScheduledBackup && !BackUp.isFromPrompt;
                            try
                            {
                                if(canLockIndex)
                                {
									boolean lock = OPLockUtil.lockAccount("1");
									if(!lock)
									{
									    throw new Exception("Backup failed for index directory");
									}
                                }
								zipDirectoryWithOutPassword((String) entry.getKey(), folderLocation, zipper);
							}
							catch(Exception e)
							{
							    LOGGER.log(Level.SEVERE, "Exception during backup the index folder", e);
								throw e;
							}
							finally
							{
								if(canLockIndex)
                                {
                                	OPLockUtil.unLockAccount("1");
                                }
							}
                        }
                        else
                        {
                            zipDirectoryWithOutPassword((String) entry.getKey(), folderLocation, zipper);
                        }
                    }
                    // Rechecked after zipping, so a missing or empty folder drops its line from
                    // backup_files.conf.
                    if ((!zipper.exists()) || (zipper.list().length == 0))
                    {
                        //In case of an empty folder file can be deleted & backup_files.conf entry should be removed.
                        confRegulator((String) entry.getKey());
                    }
                }
                else if (new File(canonicalPath).exists())
                {
                    if (canonicalPath.contains("server.xml"))
                    {
                        //if server.xml file then append the decrypted pass to temp server.xml and backup that file,thereby the 
                        //original server.xml will remain in encrypted format itself.
                        canonicalPath = serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt";
                    }
                    // For MSP and SCP products, any path containing plugin is swapped for the
                    // decrypted plugin_decrypt folder.
                    if (isMSPorSCP && canonicalPath.contains("plugin"))
                    {
                        canonicalPath = new File(serverPath + File.separator + "plugin_decrypt").getCanonicalPath();
                    }
                    boolean toBeIncluded = true;
                    if (MigrationRestoreUtil.isdbMigration)
                    {
                        String fileAttachment = (String) entry.getKey();
                        // During migration, attachment and media entries are skipped unless
                        // checkFileAttachmentPath finds them under the server root.
                        if ("fileAttachments".equalsIgnoreCase(fileAttachment) || "mediaFiles".equalsIgnoreCase(fileAttachment))
                        {
                            toBeIncluded = checkFileAttachmentPath();
                            if (!toBeIncluded)
                            {
                                ConsoleOut.println(fileAttachment + " are not saved in servicedesk directory." + "Hence not including it in filebackup.");
                            }
                        }
                        // Outside production migrations, the ssl folder is not copied whole; the
                        // custom trust-store helper works on the collected set, and the conf line
                        // is dropped when it returns 0.
                        if (entry.getKey().equals("conf/ssl") && !MigrationRestoreUtil.isProduction)
                        {
                            if (MigrationRestoreUtil.removeCustomTrustStoreFilesForTestSetup(fileToBeBackup) == 0)
                            {
                                confRegulator((String) entry.getKey());
                            }
                            toBeIncluded = false;
                        }
                    }
                    if (toBeIncluded)
                    {
                        fileToBeBackup.add(canonicalPath);
                    }
                }
                else
                {
                    confRegulator((String) entry.getKey());
                }

                // The value is stored under the canonical path, or its substituted copy, which is
                // the form ZipUtils.zip receives below.
                modifiedProps.setProperty(canonicalPath, entry.getValue().toString());
            }
        }

        //default keystores
        ArrayList<String> keyFileNames = getKeystoreFileName();
        // Each keystore named by a Connector that exists under conf is backed up and added to
        // backup_files.conf as ON_EXCEPTION_FAIL.
        for (String keyFileName : keyFileNames)
        {
            File f = new File(serverPath + File.separator + "conf" + File.separator + keyFileName);
            String filenameProp = "conf/" + keyFileName;

            //handled for optional values in keystore values
            if (f.exists())
            {
                fileToBeBackup.add(serverPath + File.separator + "conf" + File.separator + keyFileName);
                String confFilePath = backupFolder + File.separator + "backup_files.conf";
                this.addPropertyToConfFile(filenameProp, "ON_EXCEPTION_FAIL", confFilePath);
            }
        }

        // Make a ZIP.
        ZipUtils.zip(filenamepath, new ArrayList(fileToBeBackup), true, modifiedProps);

        ZipArchiver archiver = Zip.archiverBaseDir(new File(getArchivePath()).toPath());
        // Extracts into the staged folder using the thread count on the shared instance, which
        // setZipConfig must have set.
        ZipExtract extractZip = Zip.extractBuilder().archiveFile(Paths.get(filenamepath)).noOfThreads(this.getInstance().threadCountPercentage)
                .destination(tempFile.toPath()).build();
        archiver.extract(extractZip);

        // The info files are copied into the staged folder so they are packed with it; migrations
        // carry neither backup_info.xml nor backup_files.conf.
        if (!MigrationRestoreUtil.isdbMigration)
        {
            org.apache.commons.io.FileUtils.copyFileToDirectory(new File(backupFolder + File.separator + "backup_info.xml"), new File(folderLocation));

            org.apache.commons.io.FileUtils.copyFileToDirectory(new File(backupFolder + File.separator + "backup_files.conf"), new File(folderLocation));
        }

        org.apache.commons.io.FileUtils.copyFileToDirectory(new File(backupFolder + File.separator + "FileList.txt"), new File(folderLocation));

        LOGGER.log(Level.INFO, "Going to Delete FileBackup.ezip && status = {0}", new Object[]
        {
            new File(filenamepath).delete()
        });
        fileToBeBackup.clear();
        // Only first-level names are returned, as full paths inside the staged folder.
        String[] innerFiles = tempFile.list();
        for (String pathname : innerFiles)
        {
            String path = folderLocation + File.separator + pathname;
            fileToBeBackup.add(path);
        }

        return fileToBeBackup;
    }

    /**
     * Creates a plain zip, with no password, of the whole directory at folderLocation/key. An
     * archiver error whose message contains exit value 1 is logged and ignored as a warning. Any
     * other exit value is rethrown, and a message without an exit value is swallowed.
     */
    private void zipDirectoryWithOutPassword(String key, String folderLocation, File directoryPath) throws Exception
    {
        try
        {
            ZipArchiver archiver = Zip.archiverBaseDir(new File(getArchivePath()).toPath());
            ZipCompress compressSevenZip = Zip.compressBuilder().archiveFile(new File(folderLocation + File.separator + key).toPath())
                    .baseDirectory(directoryPath.toPath()).baseDirInclusion(BaseDirInclusion.ENTIRE).noOfThreads(threadCountPercentage)
                    .level(ZipCompress.Level.Fast).build();
            archiver.compress(compressSevenZip);
        }
        catch (Exception e)
        {
            String error = e.getMessage();
            Pattern pattern = Pattern.compile("exit value (\\d+)");
            Matcher matcher = pattern.matcher(error);
            if (matcher.find())
            {
                int exitValue = Integer.parseInt(matcher.group(1));
                if (exitValue != 1)
                {
                    throw new Exception(error);
                }
                else
                {
                    LOGGER.log(Level.INFO, "Ignoring the warning while zipping {0}", key);
                }
            }

        }
    }

    /**
     * Loads the properties file, sets one key and writes it all back, so entry order and comments
     * are not kept and Properties.store adds its date line. Errors while reading or writing are
     * only logged; only close failures propagate.
     */
    private void addPropertyToConfFile(String key, String value, String confFilePath) throws Exception
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            Properties properties = new Properties();
            fis = new FileInputStream(confFilePath);
            properties.load(fis);
            properties.setProperty(key, value);
            fos = new FileOutputStream(confFilePath);
            properties.store(fos, null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while adding property to backup_files.conf");
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
    }

    /**
     * Writes a copy of server.xml to server.xml_decrypt with each SSLEnabled connector's
     * keystorePass decrypted, or during migration re-encrypted under a different key name. The
     * original file is not touched. On a primary load-balancer node it first saves the properties
     * file to old_nginx_config.properties, then stores the decrypted keystore password in the live
     * file. Any exception is logged, and the empty output file created earlier is left in place.
     */
    private void decryptServerKeyStorePass()
    {
        LOGGER.log(Level.INFO, "This method decrypts keystore pass in server.xml file");
        try
        {
            if (AELoadbalancerUtil.getInstance().isPrimaryFromFile())
            {
                String keystorePass = AELoadbalancerUtil.getInstance().getLoadbalancerPropertyValue("keystore_password");
                if (keystorePass != null)
                {
                    File srcFile = new File(serverPath + File.separator + "conf" + File.separator + "nginx_config.properties");
                    File outputFile = new File(serverPath + File.separator + "conf" + File.separator + "old_nginx_config.properties");
                    FileUtils.copyFile(srcFile, outputFile);
                    String keystorePassword = CryptoUtil.decrypt(keystorePass);
                    AELoadbalancerUtil.getInstance().updateLoadbalancerConfigProp("keystore_password", keystorePassword);
                }
            }
            String fileName = serverPath + File.separator + "conf" + File.separator + "server.xml";
            File outputFile = new File(serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt");
            outputFile.createNewFile();

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // Any entity with a public id resolves to a bare XML declaration, so no external DTD
            // is fetched; a null return keeps the parser's default handling.
            docBuilder.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException
                {
                    try
                    {
                        if (publicId == null)
                        {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    }
                    catch (Exception exp)
                    {
                        return null;
                    }
                }
            });

            Document doc = docBuilder.parse(new FileInputStream(fileName));
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");

            String keystorepass = "";
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                if (nodeList.item(i) != null)
                {
                    Element elem = (Element) nodeList.item(i);
                    if (elem.getAttribute("SSLEnabled").equalsIgnoreCase("true"))
                    {
                        if (MigrationRestoreUtil.isdbMigration)
                        {
                            keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim());
                            keystorepass = CryptoUtil.encrypt(keystorepass, "MLITE_ENCRYPT_DECRYPT");
                            elem.setAttribute("keystorePass", keystorepass);
                        }
                        else
                        {
                            keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim());
                            elem.setAttribute("keystorePass", keystorepass);
                        }
                    }
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // An empty string for these JAXP attributes allows no protocol for external DTDs or
            // stylesheets.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            StreamResult result = new StreamResult(outputFile);
            DOMSource source = new DOMSource(doc);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, " Exception while decrypting keystorepass in server.xml " + e);
        }

    }

    /**
     * Returns the configured attachment root with a trailing separator. A null value, from a
     * failed lookup, or the literal FileAttachments falls back to the server root directory. The
     * logged value is masked.
     */
    public static String getFileAttachmentPath()
    {
        String rootdir = SDDataManager.getInstance().getRootDir();
        String path = null;
        try
        {
            path = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Unable to fetch parameter from GlobalConfig for FileAttachments_path", e);
        }
        LOGGER.log(Level.INFO, "FileAttachments path from DB is :::{0}", com.calvodex.servicedesk.security.SecurityUtil.getInstance().getMaskedContent(path, com.calvodex.servicedesk.security.SecurityUtil.MASKING_TYPE.PREFIX,2));
        if (path == null || "FileAttachments".equals(path))
        {
            path = rootdir;
        }
        if (!path.endsWith(File.separator))
        {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * Used to replace the newly created backup_file.conf(if file/folder not
     * available).
     *
     * @param path
     */
    private void confRegulator(String path)
    {
        String fileName = "backup_files.conf";
        File identifierFile = new File(backupFolder + File.separator + fileName);
        Scanner s = null;
        try
        {
            s = new Scanner(identifierFile);
        }
        catch (FileNotFoundException e)
        {
            LOGGER.log(Level.SEVERE, "Exception while reading the backup_files.conf file", e);
        }
        ArrayList<String> list = new ArrayList<String>();
        while (s.hasNextLine())
        {
            String item = s.nextLine();
            if (!item.contains(path))
            {
                list.add(item);
            }
        }
        FileWriter writer = null;
        try
        {
            writer = new FileWriter(identifierFile);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Exception when initializing the Writer for backup_files.conf file", e);
        }
        for (String str : list)
        {
            try
            {
                writer.write(str + System.lineSeparator());
            }
            catch (IOException e)
            {
                LOGGER.log(Level.SEVERE, "Exception while writing in backup_files.conf file", e);
            }
        }
        try
        {
            writer.close();
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Exception while closing writer of backup_files.conf file", e);
        }
        s.close();
    }

    /**
     * Returns the existing backup file list.
     *
     * @return
     */
    public String getAvailableBackupList()
    {
        File folder = new File(backupFolder);
        FilenameFilter ezipFilefilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                String lowercaseName = name.toLowerCase();
                if (lowercaseName.endsWith(".ezip"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            }
        };

        String[] fileList = folder.list(ezipFilefilter);
        if (fileList != null && fileList.length > 0)
        {
            return fileList[0];
        }

        return null;

    }

    /**
     * Creates a text file with the information and list of backedup zip fies.
     *
     * @param fileList
     */
    public void createFileList(String[] fileList)
    {
        FileOutputStream fileListTxt = null;
        try
        {
            fileListTxt = new FileOutputStream(new File(backupFolder + File.separator + "FileList.txt"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fileListTxt));
            for (int i = 0; i < fileList.length; i++)
            {
                bw.write(fileList[i]);
                bw.newLine();
            }
            bw.close();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while creating FileList.txt file", ex);
        }
        finally
        {
            if (fileListTxt != null)
            {
                try
                {
                    fileListTxt.close();
                }
                catch (IOException ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception while closing the FileOutputStream of FileList.txt file", ex);
                }
            }
        }
    }

    /**
     *
     * @return keystore file name in server.xml
     * @throws Exception
     */
    private ArrayList<String> getKeystoreFileName() throws Exception
    {
        ArrayList<String> keystoreFileList = new ArrayList<String>();
        try
        {
            //Read server.xml file to collect the keystore file names of the connectors
            File serverFile = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "server.xml");
            Node node;
            Document doc = SecurityUtil.getDocumentBuilder().parse(serverFile);
            NodeList nList = doc.getElementsByTagName("Connector");
            for (int i = 0; i < nList.getLength(); i++)
            {
                if (nList.item(i) != null)
                {
                    String value = null;
                    node = nList.item(i);
                    Element eElement = (Element) node;
                    if (eElement.hasAttribute("keystoreFile"))
                    {
                        value = eElement.getAttribute("keystoreFile");
                        if (value.contains("/"))
                        {
                            value = value.substring(value.lastIndexOf("/") + 1);
                        }
                        else
                        {
                            value = value.substring(value.lastIndexOf("\\") + 1);
                        }
                    }
                    if (value != null)
                    {
                        keystoreFileList.add(value);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, " Exception while fetching the file name of keystore ", e);
        }
        return keystoreFileList;
    }

    /**
     * Outside production this is always true. In production it is true only when the canonical
     * attachment path is the literal FileAttachments or contains the canonical server root, and an
     * IO failure gives false.
     */
    public static boolean checkFileAttachmentPath()
    {
        if (CreateDestDbGUI.isProduction)
        {
            String fileAttachmentPath = null;

            try
            {
                fileAttachmentPath = new File(getFileAttachmentPath()).getCanonicalPath();
                String rootDirPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();

                if ("FileAttachments".equalsIgnoreCase(fileAttachmentPath) || fileAttachmentPath.contains(rootDirPath))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            }
            catch (IOException ex)
            {
                LOGGER.log(Level.SEVERE, "Exception while checking FileAttachmentPath", ex);
                return false;

            }
        }
        return true;
    }

    /**
     * Removes the two info files from the data folder under db.home; errors are only logged.
     */
    public void cleanupTempFiles()
    {
        try
        {
            //Deleting backup_info.xml from archiver/db/data folder
            String backupInfo = System.getProperty("db.home") + File.separator + "data" + File.separator + "backup_info.xml";
            String fileList = System.getProperty("db.home") + File.separator + "data" + File.separator + "FileList.txt";
            List<String> deleteFiles = new ArrayList<>();
            deleteFiles.add(backupInfo);
            deleteFiles.add(fileList);
            FileUtils.deleteFiles(deleteFiles);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while deleting the backup_info.xml and FileList.txt", e);
        }
    }

    public String getBackupFilePath()
    {
        return backupFiles;
    }

    /**
     * Reads the first Task_Input row joined to the schedule named BackupSchedule. A run counts as
     * in progress when its scheduled time has passed and ADMIN_STATUS is 3. For the attachment
     * type, the global ATTACHMENT/BACKUPSCHEDULE setting must also be true.
     */
    public boolean getCurrentBackupStatus(String type) throws Exception
    {
        boolean isBackupinProgress = false;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID")); //NO I18N
        sqi.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME")); //NO I18N
        sqi.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID")); //NO I18N
        sqi.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS")); //NO I18N
        String[] base =
        {
            "SCHEDULE_ID"
        };
        Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
        sqi.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        Long nextBackupTime = null;
        Iterator it = dObject.getRows("Task_Input");
        // Starts at 3, the value the in-progress check compares against, and is replaced by the
        // row's value when a row exists.
        int adminStatus = 3;
        if (it.hasNext())
        {
            Row userRow = (Row) it.next();
            adminStatus = (int) userRow.getInt("ADMIN_STATUS");
            if (userRow.get("SCHEDULE_TIME") != null)
            {
                Date date = new Date(((Timestamp) userRow.get("SCHEDULE_TIME")).getTime());
                nextBackupTime = date.getTime();
            }
        }
        Long currentDate = (new Date()).getTime();
        if (nextBackupTime <= currentDate && adminStatus == 3)
        {
            isBackupinProgress = true;
            if ("attachment".equalsIgnoreCase(type))
            {
                boolean isFileBackupIncluded = GlobalConfigUtil.getInstance().getGlobalConfigValue("ATTACHMENT", "BACKUPSCHEDULE", "false").equalsIgnoreCase("true");
                if (!isFileBackupIncluded)
                {
                    isBackupinProgress = false;
                }
            }
        }

        return isBackupinProgress;
    }

}
