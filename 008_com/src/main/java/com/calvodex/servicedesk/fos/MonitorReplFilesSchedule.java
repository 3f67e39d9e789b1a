/*
 * Scheduled task that, when the server was started through the FOS service, finds changed or
 * removed files among configured files and folders and reports them to ReplMasterModule as create
 * or delete events. The constructor reads comma-separated file and folder lists from
 * conf/fos-agent.conf. Each run loads a saved map from absolute path to last-modified time, walks
 * the lists, checks recorded paths for deletion, then saves the map to
 * FileLastModifiedList.properties in the working directory. A file is therefore reported only when
 * its timestamp differs from the one saved before. Every step shares filesModifiedListProps.
 */
package com.calvodex.servicedesk.fos;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonitorReplFilesSchedule implements Task {

    private Logger logger = Logger.getLogger(MonitorReplFilesSchedule.class.getName());
    private String confFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "fos-agent.conf";
    private String filesListMonitored;
    private String folderListMonitored;
    private String dcFilesListMonitored;
    private String dcFolderListMonitored;
    /**
     * Keys are absolute file paths; values are last-modified times in milliseconds, stored as
     * decimal strings.
     */
    private Properties filesModifiedListProps = new Properties();

    public MonitorReplFilesSchedule() {
        try {
            Properties props = new Properties();
            FileInputStream file = new FileInputStream(confFilePath);
            props.load(file);
            filesListMonitored = props.getProperty("filesMonitored");
            folderListMonitored = props.getProperty("foldersMonitored");
            dcFilesListMonitored = props.getProperty("dcFilesMonitored");
            dcFolderListMonitored = props.getProperty("dcFoldersMonitored");
            // The DesktopCentral lists are appended only when a ../DesktopCentral_Server directory
            // exists relative to the working directory.
            if (new File("../DesktopCentral_Server").exists()) {
                if (dcFilesListMonitored != null && !dcFilesListMonitored.equals("")) {
                    filesListMonitored = filesListMonitored + dcFilesListMonitored;
                }
                if (dcFolderListMonitored != null && !dcFolderListMonitored.equals("")) {
                    folderListMonitored = folderListMonitored + "," + dcFolderListMonitored;
                }
            }
            logger.log(Level.INFO, "files :: " + filesListMonitored + "\n folders :: " + folderListMonitored);
        } catch (Exception e) {
            logger.log(Level.WARNING, "FOS properties loading error");
        }
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "MonitorReplFilesSchedule task called. Going to monitor and replicate files.");
        try {
            // This marker file under ../fos, relative to the user directory, decides whether the
            // run replicates or only logs a cancellation.
            File fosStartCheck = new File(ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "fos" + File.separator + "SDPFosStart.txt");
            if (fosStartCheck.exists()) {
                logger.log(Level.INFO, "Executing File Monitoring and Replication in thread : {0}", Thread.currentThread().getName());
                startFileCopyProcess();
                logger.log(Level.INFO, "Schedule MonitorReplFiles completed.");
            } else {
                logger.log(Level.INFO, "Schedule MonitorReplFiles cancelled, Not started through fos service.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // A failed run is also recorded as a system log entry; a failure to record it is
                // only printed.
                ServiceDeskUtil.getInstance().populateSystemLog("FOS", "MonitorReplFiles", "Error in processing the Monitoring and File Replication Schedule", "Check FOS logs for more details", 1, 4);
            } catch (Exception er) {
                er.printStackTrace();
                logger.log(Level.INFO, "Exception in adding Error Logs ");
            }
            logger.log(Level.INFO, "Schedule MonitorReplFiles failed. ");
        }

    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "Schedule MonitorReplFiles stopped.");
    }

    /**
     * Responsible for calling replication process
     */
    private void startFileCopyProcess() throws Exception {
        //initialize the file modified timestamp map..
        loadModifiedTimeMap();

        // Each listed entry must contain ServiceDesk/bin/ (AssetExplorer/bin/ in an asset build),
        // or pathFromBinDir throws and the rest of the run stops; the part after that segment is
        // resolved against the working directory.
        String file;
        String files = filesListMonitored;
        StringTokenizer fileTokens = new StringTokenizer(files, ",");
        while (fileTokens.hasMoreTokens()) {
            file = fileTokens.nextToken();
            File f = new File(pathFromBinDir(file));
            replicateFileIfModified(f);
        }

        //check the folders and files
        String folder;
        String folders = folderListMonitored;
        StringTokenizer folderTokens = new StringTokenizer(folders, ",");
        while (folderTokens.hasMoreTokens()) {
            folder = folderTokens.nextToken();
            checkFolderHandler(folder);
        }

        // Runs after both walks, so every path still present already has its current timestamp.
        checkAndRemoveDeletedFiles();

        // Saved last, so the next run compares against this run's timestamps and removals.
        saveModifiedListProps();
    }

    private void checkAndRemoveDeletedFiles() throws Exception {
        String filePath;
        File checkFile;
        Enumeration fileList = filesModifiedListProps.propertyNames();
        while (fileList.hasMoreElements()) {
            filePath = (String) fileList.nextElement();
            // Keys are absolute paths, so they too need the ServiceDesk/bin/ segment for
            // pathFromBinDir to accept them.
            checkFile = new File(pathFromBinDir(filePath));
            if (!checkFile.exists()) {
                // The entry is dropped before the delete event is sent, so a failed send is not
                // repeated on later runs.
                filesModifiedListProps.remove(filePath);
                logger.log(Level.INFO,"MonitorReplFiles :: file " + checkFile.getName() + " delete initiated.");
                try {
                    // Event paths are relative to the ServiceDesk directory, e.g.
                    // bin/Attachments/x.txt.
                    ReplMasterModule.logDeleteEvent(4, pathFromServiceDeskDir(checkFile.getAbsolutePath()));
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveModifiedListProps() throws Exception {
        OutputStream output = null;
        try {
            // Written relative to the working directory; it is the same file loadModifiedTimeMap
            // reads.
            output = new FileOutputStream("FileLastModifiedList.properties");
            filesModifiedListProps.store(output, null);
        } catch (Exception error) {
            throw new Exception(error);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    private void checkFolderHandler(String directoryName) throws Exception {
        File directory = new File(pathFromBinDir(directoryName));
        // A missing or non-directory entry is logged and skipped without stopping the run.
        if (directory.exists() && directory.isDirectory()) {
            File[] fList = directory.listFiles();
            // Subdirectories are walked recursively by passing their absolute path back through
            // pathFromBinDir, which keeps only the part after ServiceDesk/bin/.
            for (File file : fList) {
                if (file.isFile()) {
                    replicateFileIfModified(file);
                } else {
                    //recursive calling, make sure no other folder is linked to parent folder
                    checkFolderHandler(file.getAbsolutePath());
                }
            }
        } else {
            logger.log(Level.INFO,"MonitorReplFiles :: folder " + directoryName + " Folder missing, Please Check.");
        }
    }

    private Boolean replicateFileIfModified(File file) throws Exception {
        String filePath = file.getAbsolutePath();
        // Unchanged means recorded with an equal timestamp; e.g. stored 1000 with lastModified
        // 2000 records 2000 and sends a create event.
        if (filesModifiedListProps.containsKey(filePath) && (new Long(filesModifiedListProps.get(filePath).toString()).longValue() == file.lastModified())) {
            return false;
        } else {
            // A missing file is neither recorded nor reported, yet the method still returns true.
            if (file.exists()) {
                // The timestamp is recorded before the event is sent, so a failed send is not
                // retried until the file changes again.
                filesModifiedListProps.put(filePath, Long.toString(file.lastModified()));
                logger.log(Level.INFO,"MonitorReplFiles :: file " + file.getName() + " copy initiated.");
                try {
                    ReplMasterModule.logCreateEvent(4, pathFromServiceDeskDir(file.getAbsolutePath()));
                    
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private Boolean loadModifiedTimeMap() throws Exception {
        // The list saveModifiedListProps wrote; when it is absent, the map already held in memory is kept.
        File lastModifiedList = new File("FileLastModifiedList.properties");
        if (!lastModifiedList.exists()) {
            return false;
        }
        FileInputStream fipStream = null;
        try {
            fipStream = new FileInputStream(lastModifiedList);
            // The map is replaced by the stored one, so entries added in memory since the last
            // save are dropped.
            filesModifiedListProps = new Properties();
            filesModifiedListProps.load(fipStream);
        } catch (Exception e) {
            throw new Exception("MonitorReplFiles :: Error while reading the last modified list");
        } finally {
            if (fipStream != null) {
                try {
                    fipStream.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE,"Exception when trying to close file input stream- " + ex);
                }
            }
        }
        return true;
    }
    
    /**
     *@param fullPath say /Applications/CalvoDex/ServiceDesk/bin/Attachments/13076/comments/./ABC.txt
     *@return pathFromBinDir               say Attachments/13076/comments/./ABC.txt
     */
    public String pathFromBinDir(String fullPath) throws Exception {
        // The reluctant [^!]*? with lookingAt cuts at the first ServiceDesk/bin segment from the
        // start, with either separator, e.g. C:\App\ServiceDesk\bin\conf\a.xml gives conf\a.xml; a
        // prefix containing ! does not match.
        Pattern pServiceDesk = Pattern.compile("[^!]*?ServiceDesk[/\\\\]bin[/\\\\]"); //Anything followed by ServiceDesk/bin
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            pServiceDesk = Pattern.compile("[^!]*?AssetExplorer[/\\\\]bin[/\\\\]"); //Anything followed by AssetExplorer/bin/
        }

        Matcher m = pServiceDesk.matcher(fullPath);
        if (m.lookingAt()) {
            return fullPath.substring(m.end());
        }
        // A path without the segment is rejected rather than returned unchanged.
        throw new java.lang.IllegalArgumentException("InCorrect fileAttachments filePath [" + fullPath + "]");
    }
    
    public String pathFromServiceDeskDir(String fullPath) throws Exception {
        // For example, /Applications/CalvoDex/ServiceDesk/bin/Attachments/x.txt gives
        // bin/Attachments/x.txt. In an asset build the prefix is cut through AssetExplorer/bin/,
        // the same as pathFromBinDir.
        Pattern pServiceDesk = Pattern.compile("[^!]*?ServiceDesk[/\\\\]"); //Anything followed by ServiceDesk
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            pServiceDesk = Pattern.compile("[^!]*?AssetExplorer[/\\\\]bin[/\\\\]"); //Anything followed by AssetExplorer/bin/
        }

        // As in pathFromBinDir, the match must begin at the start of the path and ends at the
        // first ServiceDesk segment; a path without one throws.
        Matcher m = pServiceDesk.matcher(fullPath);
        if (m.lookingAt()) {
            return fullPath.substring(m.end());
        }
        throw new java.lang.IllegalArgumentException("InCorrect fileAttachments filePath [" + fullPath + "]");
    }
}
