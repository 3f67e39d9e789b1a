/*
 * Runs a silent install of a downloaded package on Windows or Linux, then is polled to follow it.
 * The polls read the installer log for a result, detect lock files, rewrite install.txt with an
 * admin email, start the installed application and probe it until it answers. Every step records
 * its state as attributes through AplusQSUtil and persists them with saveToJsonFile. Three poll
 * counters are reloaded from those stored attributes by getInstance and bound how long each stage
 * waits. The stages depend on each other: checkAndStartAplus acts only after
 * isAPlusLockFileCreated has stored isApluslockCreated, and isInstallationComplete moves
 * currentAction on to integ.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class Installer implements AplusQSConstants {
	/**
	 * Single shared instance, created on the first getInstance call and returned by every later
	 * call.
	 */
	private static Installer installer = null;
	private SDResourceBundle bnd     = null;
	/**
	 * The three counters start at -1 when no stored value exists, so the first poll's increment
	 * brings them to 0.
	 */
	private int instPrgChkCount      = -1;
	private int instCompCount        = -1;
	private int chkAplusAccessCount  = -1;
	private String logFileName       = null;
	private AplusQSUtil aplusQSUtil  = null;
	/**
	 * Generic failure text shown to the user; checkInstallPrgInWindows replaces it with a more
	 * specific message when the log reports a failing result code.
	 */
	private String errMsg            = "";
	private ZRMEFrameWorkHandler zrHandler = null;

	/**
	 * Builds the instance and its default errMsg only once, but re-reads the log path and the
	 * three counters from stored attributes on every call, so counts persisted by earlier polls
	 * carry over; a stored counter that is not numeric makes Integer.parseInt throw.
	 */
	public static Installer getInstance() throws Exception {
		if (installer == null) {
			installer = new Installer();
			installer.bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
			installer.aplusQSUtil = AplusQSUtil.getInstance(); 
			installer.errMsg = installer.bnd.getString("qsetup.install.failed") 
					+ " " + installer.bnd.getString("qsetup.failed.unknown.excep")
					+ " " + installer.aplusQSUtil.supportZipMsg;
		}
		
		installer.aplusQSUtil = AplusQSUtil.getInstance();
		installer.logFileName = installer.aplusQSUtil.getString("installLogFilePath");
		// Example: a stored instPrgChkCount of "3" is loaded as 3, and the next
		// getInstallationProgressStatus raises it to 4.
		installer.instPrgChkCount = installer.aplusQSUtil.getString("instPrgChkCount") != null ?  
				Integer.parseInt(installer.aplusQSUtil.getString("instPrgChkCount")) : -1 ;
		installer.instCompCount = installer.aplusQSUtil.getString("instCompCount") != null ? 
				Integer.parseInt(installer.aplusQSUtil.getString("instCompCount")) : -1; 
		installer.chkAplusAccessCount = installer.aplusQSUtil.getString("chkAplusAccessCount") != null ?  
				Integer.parseInt(installer.aplusQSUtil.getString("chkAplusAccessCount")) : -1;
		
		installer.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		
		return installer;
	}
	
	/**
	 * installs the downloaded exe File and accordingly invokes the corresponding method.
	 * @throws Exception
	 */
	public void install() throws Exception {
		ZRLogger.log(Level.INFO, "[QSinstall] install action started..");
		// Marks the install stage as current and resets the user message before anything is
		// launched, so a poll reading the JSON sees a fresh state.
		aplusQSUtil.addAplusAttribute("currentAction", "install");
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", aplusQSUtil.successMessage);
		aplusQSUtil.addAplusAttribute("installInitTime", System.currentTimeMillis());
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.init"));	
		
		String executableFileName = aplusQSUtil.getString("executablePath");
		String issFileName = aplusQSUtil.getString("issLocation") + aplusQSUtil.getString("issFileName");
		
		// Without a log path no later progress check could find the installer's result, so the
		// install is refused before any process starts.
		if(logFileName == null) {
			ZRLogger.log(Level.SEVERE, "[QSinstall]Err: ***  initiation failed  due to aplusinstall log filename is set as null");
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			throw new Exception("[QSinstallError]aplus install log file is set as null");
		}
		
		// A log left from an earlier run is removed so the progress checks cannot read its old
		// result; a failed delete is only logged and the install still goes ahead.
		try {
			File installLog = new File(logFileName);
			if(installLog.exists()) {
				FileUtils.forceDelete(installLog);
			}
		}catch (Exception e) {
			ZRLogger.log(Level.SEVERE, "[QSinstall]Err: initiation check failed due to...",e);	
		}
				
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.prg.txt"));
		// On an OS type that is neither windows nor linux no installer is launched, yet the
		// attributes set above are still saved.
		if ("windows".equals(AplusQSUtil.getOSType())) {
			initInstallInWindows();
		}else if ("linux".equals(AplusQSUtil.getOSType())) {
			initInstallInLinux(executableFileName,issFileName);
		}
		
		aplusQSUtil.saveToJsonFile();
	}
	
	private void initInstallInWindows() throws Exception {
		// The command passes the iss file name after -f1 and aplusInstall.log after -f2, both
		// relative to the working directory, which is ../meaplus.
		String installCmd = "cmd /C " + aplusQSUtil.getString("sourceFile") + " -s -a -s -f1."+
				File.separator + aplusQSUtil.getString("issFileName")+" -f2."+File.separator+"aplusInstall.log";
		
		try {
	    	// The installer runs on its own thread so install returns at once; errors inside the
	    	// thread are only printed, since the outer catch covers only creating and starting the
	    	// thread.
	    	Thread runInstaller = new Thread(() ->{
	    		try {
	    			Runtime.getRuntime().exec(installCmd,null,new File("." + File.separator + ".." + File.separator + "meaplus"));
	    			zrHandler.logRemoteCommand("SDPHome/meaplus INSTALL_APLUS CMD");
					// isInstallCmdExecuted is stored only once exec has returned without throwing.
					setInstallationCmdExecuted(true);
					aplusQSUtil.saveToJsonFile();    				
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    	});
    		runInstaller.start();
		}catch(Exception e) {
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			ZRLogger.log(Level.INFO, " *** get an exception on installation progress", e);
			throw e;
		}
	}
	
	private void initInstallInLinux(String executableFileName, String issFileName) throws Exception {
		String respOutput = ""; // Used for getting response output.
		String s;
		boolean isChmodCmdSuccess = false;
		// The downloaded file must be made executable before it can be run as the installer below.
		String chmodCmd = "chmod 755 "+ AplusQSUtil.getServiceDeskHomeDir() + "meaplus" + File.separator + aplusQSUtil.getString("sourceFile");
		
		try  {
			Process process_chmod = Runtime.getRuntime().exec(chmodCmd);
			zrHandler.logRemoteCommand("chmod 755 <SDPHome>/meaplus/SRC_FILE");
			String errOutput = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(process_chmod.getInputStream()));
			// Reads stdout until the chmod process closes it, so this waits for chmod to finish.
			while ((s = br.readLine()) != null) {
			     respOutput = respOutput + s + "\n";
			}
			aplusQSUtil.addAplusAttribute("install_chmod_resp", respOutput);
			BufferedReader br2 = new BufferedReader(new InputStreamReader(process_chmod.getErrorStream()));
			// ready() reports only stderr data already buffered, so lines written after this loop
			// starts are not captured.
			while (br2.ready()) {
			    if((s = br2.readLine()) != null ) {
			    	errOutput  = errOutput + s;
			    }else {
			    	break;
			    }
			}
			ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux chmod cmd response errOutput:: {0} ", errOutput);
			aplusQSUtil.addAplusAttribute("install_chmod_err", errOutput);
			// Set as soon as the command ran and both streams were read without an IOException.
			isChmodCmdSuccess = true;
		}catch(IOException  ex){
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: linux chmod cmd response output: ", ex);
			throw ex;
		}
	
		aplusQSUtil.addAplusAttribute("isChmodCmdSuccess",isChmodCmdSuccess);
				
		if(isChmodCmdSuccess) {
			// Runs the executable silently, using the iss response file given after -f.
			String installCmd = executableFileName +" -f "+issFileName+ " -i silent";
			try{
				Process process = Runtime.getRuntime().exec(installCmd);
				zrHandler.logRemoteCommand("SDPHome/meaplus INSTALL_APLUS CMD");
				// The command is flagged as executed and saved before its output is read, so
				// pollers see it while the installer is still running.
				setInstallationCmdExecuted(true);
				aplusQSUtil.saveToJsonFile();
				// Waits seven seconds, then reads stdout until the installer closes it, so this
				// call blocks for the installer's run.
				Thread.sleep(7000);
				respOutput = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((s = br.readLine()) != null) {
				     respOutput = respOutput + s;
				}
				// installer could not find its bundled VM: start over with a fresh download
				if(respOutput.startsWith("The included VM could not be")) {
					tryDownloadAndInstallAgain();
				}else {
					// Stdout and stderr are kept in the attributes for later inspection.
					aplusQSUtil.addAplusAttribute("install_cmd_resp", respOutput);
					
					BufferedReader br2 = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					String errOutput = "";
					while (br2.ready()) {
					    if((s = br2.readLine()) == null ) {
					    	break;
					    }
					    errOutput  = errOutput + s;
					}
					ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux aplusinstall cmd response errOutput:: {0} ", errOutput);
					aplusQSUtil.addAplusAttribute("install_cmd_err", errOutput);
					aplusQSUtil.saveToJsonFile();
					// The init stage counts as passed only if the install directory exists and
					// nothing arrived on stderr.
					if(aplusQSUtil.isAPlusExist() && "".equals(errOutput)) {
						aplusQSUtil.addAplusAttribute("install_init_status", true);
					}
				} 
			}catch(IOException ex){
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
				ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: ***linux aplusinstall cmd response output: ", ex);
				throw ex;
			}
		}
	}
	
	
	/**
	 * check whether the installation is in progress or not.
	 */
	public void getInstallationProgressStatus() {
		try {
			instPrgChkCount++;
			aplusQSUtil.addAplusAttribute("instPrgChkCount",instPrgChkCount);
			if("linux".equals(AplusQSUtil.getOSType())) {
				// On Linux the installer writes its log inside the new install directory, so once
				// that directory exists logFileName is switched to that log.
				if(aplusQSUtil.isAPlusExist()) {
					setLogFileForLinux();
				}
			}
			
			if(logFileName == null) {
				throw new Exception("[QSinstall]Err: logFileName is null!!");
			}
			
			File installLog = new File(logFileName);
			if (installLog.exists()) {
				if ("windows".equals(AplusQSUtil.getOSType())) {
					// Only the first poll, at count 0, waits seven seconds before reading the
					// Windows log.
					if(instPrgChkCount == 0) {
						Thread.sleep(7000);
					}
					checkInstallPrgInWindows(installLog);
				} else if ("linux".equals(AplusQSUtil.getOSType())) {
					checkInstallPrgInLinux(installLog);
				}
			}else {
				// Example: on the 302nd poll the count reaches 301, and if no log exists yet the
				// stage fails.
				if(instPrgChkCount > 300) {
					ZRLogger.log(Level.SEVERE, "The log file is not yet created...Hence unable to check progress status..");
					throw new Exception("[QSinstall]Err: Installation was unsuccesful since the log file is not at all created!!");	//No I18N
				}
			}
			aplusQSUtil.saveToJsonFile();
		}catch (Exception ex) {
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			ZRLogger.log(Level.SEVERE, "[QSinstall]Err: Exception in getting install prg status..",ex);
		}
	}
	
	/**
	 * Re-reads the Windows log without moving the poll counter; a failure is logged with the file
	 * name only and not shown to the user.
	 */
	public void getWindowsInstallResultCode() {
		if(logFileName != null) {
			try {
				File installLog = new File(logFileName);
				if(installLog.exists()) {
					checkInstallPrgInWindows(installLog);
				}
			}catch(Exception ex) {
				ZRLogger.log(Level.SEVERE, "[QSinstallERR] getWindowsInstallResultCode installLog exists..{0}", logFileName);
			}
		}
	}
	
	/**
	 * Scans the log for the first line that starts with ResultCode=. ResultCode=0 marks success.
	 * ResultCode=-3 or any other value sets a specific errMsg with the prerequisites link and a
	 * support link for the current product, then throws.
	 */
	private void checkInstallPrgInWindows(File installLog) throws Exception {	
		BufferedReader bfr = null;
		String line = null;
		String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.common.assetexplorer") : bnd.getString("sdp.common.servicedeskplus");
		String prereqlink = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.qsetup.prereq.link") : bnd.getString("qsetup.prereq.link");
		try {
			bfr = new BufferedReader(new InputStreamReader(Files.newInputStream(installLog.toPath()),StandardCharsets.UTF_8));
			while ((line = bfr.readLine()) != null) {
				// Only the first ResultCode line counts; the break below skips the rest of the
				// file.
				if (line.startsWith("ResultCode=")) {
					if(line.contains("ResultCode=0")){
						aplusQSUtil.addAplusAttribute("windowsInstallResultCode","0");					
						aplusQSUtil.addAplusAttribute("install_progress_status",true);
						aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.zipextract.txt"));	
						aplusQSUtil.saveToJsonFile();
						ZRLogger.log(Level.INFO, "[QSinstall] -getInstallationProgressStatus ****SUCCESS****");
					}else if (line.contains("ResultCode=-3")) {
						aplusQSUtil.addAplusAttribute("windowsInstallResultCode","-3");
						errMsg = bnd.getString("qsetup.install.failed") + ". " + bnd.getString("qsetup.set.nevernotify.info",new Object[] {AplusQSUtil.getPluginHostName(),prereqlink,"_blank"}) + " " + bnd.getString("qsetup.err.msg.tosupp",new Object [] {"/jsp/SupportLoading.jsp","_blank",productName});
						ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS****silent installation inputs are not sufficient to proceed with the executable");
						throw new Exception("[QSinstall]Err:Problem with silent installation of aplus. Check the iss file is compatible with download url");
					}else {
						aplusQSUtil.addAplusAttribute("windowsInstallResultCode",line);
						errMsg = bnd.getString("qsetup.install.failed") + ". " + bnd.getString("qsetup.err.msg.prereqlink",new Object[] {prereqlink,"_blank"}) + " "+ bnd.getString("qsetup.err.msg.tosupp",new Object [] {"/jsp/SupportLoading.jsp","_blank",productName});
						ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS********Problem with silent installation:: resultCode received is :: {0} ",line);
						throw new Exception("[QSinstall]Err:Problem with silent installation:: resultCode received is : " + line);
						
					}
					break;
				}
			}
			// Also reached when no ResultCode line exists yet, so the init status becomes true
			// while the installer may still be running.
			aplusQSUtil.addAplusAttribute("install_init_status", true);
		}catch(Exception ex) {
			throw ex;
		}finally {
			if(bfr != null) {
	   			 try {
					bfr.close();
				} catch (IOException e) {ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in closing bufferedreader..", e);}
	   		}
		}
		
	}
	
	
	private void checkInstallPrgInLinux(File installLog) throws Exception {	
		BufferedReader bfr = null;
		String line = null;
		try {
			try {
				// A copy of the log goes to the meaplus folder under the plugin home; if the copy
				// fails this is only logged.
				FileUtils.copyFile(new File(logFileName),new File(aplusQSUtil.getString("pluginHomeDir") + "meaplus" +File.separator + "aplusInstall.log"));
			}catch(Exception e) {ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus prob in copying linux install txt in meaplus dir due to ",e);}
			bfr = new BufferedReader(new InputStreamReader(Files.newInputStream(installLog.toPath()),StandardCharsets.UTF_8));
				
			while ((line = bfr.readLine()) != null) {
				// Any line containing " Status: ERROR" fails the install. If there is none,
				// progress is marked successful right after the scan, even for a partly written
				// log.
				if (line.contains(" Status: ERROR")) { 
					aplusQSUtil.addAplusAttribute("linuxInstallStatus","ERROR");
					ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS**   **Problem with silent installation::"
							+ "result line is : {0}, check the file:{1} ",new Object[] {line,logFileName});
					throw new Exception("[QSinstall]Err: APLUS:Problem with silent installation:: resultCode received is : " + line);
				}
			}
			aplusQSUtil.addAplusAttribute("install_progress_status",true);
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.zipextract.txt"));	
		}catch(Exception ex) {
			throw ex;
		}finally {
			if(bfr != null) {
	   			 try {
					bfr.close();
				} catch (IOException e) {ZRLogger.log(Level.SEVERE, "[QSinstall]Err: closing buffreader..", e);}
	   		}
		}
	}
	
	/**
	 * Drops quicksetup.lock into the install home when that directory exists; an existing lock
	 * file is left as it is.
	 */
	private void createPluginLockFileInAplus() {
		String aplushome = AplusQSUtil.getAplusHomeDir();
		File aplusFolder = new File(aplushome);
		
		if(aplusFolder.exists() && aplusFolder.isDirectory()) {
			File pluginLockFile = new File(aplushome+ File.separator + "quicksetup.lock");
			
			try {
				if(!pluginLockFile.exists()) {
					pluginLockFile.createNewFile();
				}
			} catch (IOException e) {ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in creating quicksetup.lock under aplushome..", e);}
		}
	}
	
	/**
	 * Looks for the first subdirectory whose name starts with _CalvoDex and ends with
	 * installation, and takes the first entry of its Logs folder. listFiles gives no ordering, so
	 * which entry counts as first is not fixed. The path is stored so later getInstance calls
	 * reload it.
	 */
	private void setLogFileForLinux() {
		String aplushome = AplusQSUtil.getAplusHomeDir();
		
		File aplusFolder = new File(aplushome);
		
		if(aplusFolder.exists() && aplusFolder.isDirectory()) {
			File[] aplusFolderFiles = aplusFolder.listFiles();
			
			for(File f : aplusFolderFiles) {
				if(f.isDirectory()) {
					if(f.getName().startsWith("_CalvoDex") && f.getName().endsWith("installation")) {
						String installDirName = f.getName();
						File logFilesDir = new File(aplushome + File.separator + installDirName + File.separator + "Logs");
						File[] list = logFilesDir.listFiles();
						if(list != null && list.length > 0) {
							logFileName = list[0].getAbsolutePath();
							aplusQSUtil.addAplusAttribute("installLogFilePath", logFileName);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true once aplugin.lock exists in the install home. Then it also sets the flag and
	 * creates quicksetup.lock. The JSON is saved in the finally block, so it is written whether or
	 * not the check succeeds.
	 */
	public boolean isAPlusLockFileCreated() {
		boolean status = false;
		try { 
			String aplusInstallCompleteChkLogFile = AplusQSUtil.getAplusHomeDir() + File.separator + "aplugin.lock";
			File f = new File(aplusInstallCompleteChkLogFile);
			
			if(f.exists()) {
				status = true;
				aplusQSUtil.addAplusAttribute("isApluslockCreated",true);
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.completing.txt"));
				createPluginLockFileInAplus();
			}
		}catch(Exception e) {
			ZRLogger.log(Level.SEVERE, "[QSinstall]Err: isAPlusLockFileCreated *** aplusinstall initiation  check failed due to...",e);	
		}finally {
			try {
				aplusQSUtil.saveToJsonFile();	
			}catch(Exception e) {ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in write json", e);}
			
		}
		
		return status;
	}
	
	
	/**
	 * Each call is one poll. It acts only once the lock flag is stored and the application has not
	 * been started. It rewrites install.txt and then runs the platform start command from the
	 * install's bin folder. After 50 polls without the lock flag, the failure message is shown.
	 */
	public void checkAndStartAplus() {
		instCompCount++;
		aplusQSUtil.addAplusAttribute("instCompCount",instCompCount);
		try {
			if(aplusQSUtil.getBoolean("isApluslockCreated") && !aplusQSUtil.getBoolean("isAplusStarted")) {
				// Stored explicitly so the flag exists in the JSON before the start attempt.
				aplusQSUtil.addAplusAttribute("isAplusStarted",false);
				
				Thread.sleep(2000);
				// The rewrite runs at most once, since rewriteAPlusInstallTxt sets
				// isInstallTxtUpdated on success.
				if(!aplusQSUtil.getBoolean("isInstallTxtUpdated")) {
					boolean isEmailUpdatedInInstallTxt = rewriteAPlusInstallTxt();
					
					if(isEmailUpdatedInInstallTxt) { 
						String directory = AplusQSUtil.getAplusHomeDir() + File.separator + "bin" + File.separator; 
						if(AplusQSUtil.getOSType().equals("windows")) {
							Runtime.getRuntime().exec("cmd /C wrapper.exe -t .." + File.separator + "conf" + File.separator + "wrapper.conf", null,new File(directory));
							zrHandler.logRemoteCommand("cmd /C wrapper.exe -t .." + File.separator + "conf" + File.separator + "wrapper.conf");
						}else if(AplusQSUtil.getOSType().equals("linux")) {
							Runtime.getRuntime().exec("sh app_ctl.sh run", null, new File(directory)); 
							zrHandler.logRemoteCommand("sh app_ctl.sh run");
						}
						
						aplusQSUtil.addAplusAttribute("isAplusStarted",true);
						aplusQSUtil.saveToJsonFile();
					}
				}
				
			}else if(instCompCount > 50){
				throw new Exception("[QSinstall]Err: unable to start as the installation is not done properly. apluslock file is not at all created");
			}
		}catch(Exception ex) {
			ZRLogger.log(Level.SEVERE, "[QSinstall]Err: checkAndStartAplus::",ex);
			ZRLogger.log(Level.INFO, " *** get an exception on installation progress", ex);
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
		}finally {
			try {
				aplusQSUtil.saveToJsonFile();
			}catch(Exception e1) {
				ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in writing json", e1);
			}
		}
	}
	
	
	/**
	 * Copies install.txt line by line into installtemp.txt. Each line starting with user.emailid=
	 * gets the admin email instead, and every line ends in \n. After five seconds the copy
	 * replaces the source and the temp file is deleted. The method returns true or throws: any
	 * failure is stored under INSTALL_TXT_UPDATED_MESSAGE and rethrown as a generic exception.
	 */
	boolean rewriteAPlusInstallTxt() throws Exception{
		boolean isOverWritten = false;
		String srcFileName = AplusQSUtil.getAplusHomeDir() + File.separator + "conf" + File.separator + "install.txt";
		String tempFileName = AplusQSUtil.getAplusHomeDir() + File.separator + "conf" + File.separator + "installtemp.txt";
		
		File srcFile = new File(srcFileName);
		File destFile = new File(tempFileName);
		if(!destFile.exists()) {
			destFile.createNewFile();
		}
		BufferedReader bfr = null;
		FileWriter fw = null;
		try {
			bfr = new BufferedReader(new InputStreamReader(Files.newInputStream(srcFile.toPath()),StandardCharsets.UTF_8));
			String line = null;
			
			fw = new FileWriter(destFile);
			
			while((line = bfr.readLine()) !=null) {
				if(line.startsWith("user.emailid=")) {
					line = "user.emailid="+aplusQSUtil.getAplusAdminEmail();
				}
				
				fw.write(line + "\n");
			}
			
			// Both files are closed before the copy so the written content is complete when it
			// replaces the source; the finally block closes them again.
			fw.flush();
			fw.close();
			bfr.close();
			
			Thread.sleep(5000);
			FileUtils.copyFile(destFile,srcFile);
			destFile.delete();
			
			isOverWritten = true;
			aplusQSUtil.addAplusAttribute("isInstallTxtUpdated",true);
		}catch(Exception e) {
			ZRLogger.log(Level.SEVERE, "[QSinstall]Err:-rewriteAPlusInstallTxt-Unable to write to issFile type due to :::",e);
			aplusQSUtil.addAplusAttribute("INSTALL_TXT_UPDATED_MESSAGE","Unable to write installTxt due to "+e.getMessage());
			throw new Exception("[QSinstall]Err: Unable to write installTxt");
		} finally {
			if(bfr != null) {
				bfr.close();
			}
			
			if(fw != null) {
				fw.close();
			}
		}
		
		return isOverWritten;
	}
	
	/**
	 * Each call is one access probe. A 200 marks the install complete, and so does a 403 once the
	 * count passes 20. Example: on the count-21 probe a 403 switches currentAction to integ. A
	 * ConnectException past 90 probes shows the not-started message. Any other exception past 100
	 * probes shows the verify-failed message.
	 */
	public void isInstallationComplete() throws Exception{
		chkAplusAccessCount++;
		aplusQSUtil.addAplusAttribute("chkAplusAccessCount",chkAplusAccessCount);	
		String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.common.assetexplorer") : bnd.getString("sdp.common.servicedeskplus");
		String prereqlink = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.qsetup.prereq.link") : bnd.getString("qsetup.prereq.link");
		
		// Stays 0 if the request throws, so neither success condition can match.
		int respCode = 0;
		
		try {
			respCode = AplusQSUtil.getInstance().getRequestResponseCode();
			
			// From the fifth probe on, the loader text reports that startup is completing.
			if(chkAplusAccessCount >=5) {
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.aplus.startup.complete.txt"));
			}
			//after more than 20 checks a 403 response is also taken as aplus being up
			if( respCode == 200 || (chkAplusAccessCount > 20 && respCode == 403)) {
				aplusQSUtil.addAplusAttribute("install_complete_status",true);
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", aplusQSUtil.successMessage);
				aplusQSUtil.addAplusAttribute("currentAction", "integ");	 
				aplusQSUtil.saveToJsonFile();
				ZRLogger.log(Level.INFO, "[QSinstall]  INSTALL COMPLETE!!");
			}
		}catch(Exception e) {
			ZRLogger.log(Level.INFO, "[QSinstall] - isInstallationComplete - err....",e);
			// Example: a ConnectException at count 95 takes this branch; one at count 50 is only
			// logged, so polling continues.
			if((e instanceof ConnectException) && chkAplusAccessCount > 90) {
				ZRLogger.log(Level.SEVERE, "[QSinstall] - ConnectException - chkAplusAccessCount > 90");
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", bnd.getString("qsetup.aplus.not.started",new Object [] {"/jsp/SupportLoading.jsp","_blank",productName}));
				return;
			}else if(chkAplusAccessCount > 100) {
				ZRLogger.log(Level.SEVERE, "[QSinstall] Err: chkAplusAccessCount > 100");
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", bnd.getString("qsetup.verify.install.status.failed") + " " + bnd.getString("qsetup.err.msg.prereqlink",new Object[] {prereqlink,"_blank"}) + " "+ bnd.getString("qsetup.err.msg.tosupp",new Object [] {"/jsp/SupportLoading.jsp","_blank",productName}));
			}
		}finally {
			try {
				aplusQSUtil.saveToJsonFile();
			}catch(Exception e1) {
				ZRLogger.log(Level.SEVERE, "[QSinstall] - aplusjsonwrite - err....",e1);
			}
		}
	}
	
	/**
	 * Clears both the download and the install attributes and switches back to the download stage.
	 * It deletes the executable and the install directory, then starts a new download. Failures in
	 * saving or deleting are only logged, so the new download begins anyway.
	 */
	public void tryDownloadAndInstallAgain() throws Exception{
		Downloader.getInstance().removeDownloadSpecificAttributes();//reset the download related attributes
		removeInstallSpecificAttributes();
		aplusQSUtil.addAplusAttribute("currentAction", "download");	
		try {
			aplusQSUtil.saveToJsonFile();
			FileUtils.forceDelete(new File(aplusQSUtil.getString("executablePath")));
		}catch(Exception ex) {
			ZRLogger.log(Level.SEVERE, "[QSinstall] - tryDownloadAndInstallAgain err: ",ex);
		}
		AplusQSUtil.deleteAPlusDir();
		Downloader.initiateDownload();
	}
	
	/**
	 * Persists immediately so the flag survives even if the caller fails afterward.
	 */
	public void setInstallationCmdExecuted(boolean status) throws Exception {
		aplusQSUtil.addAplusAttribute("isInstallCmdExecuted", status);
		aplusQSUtil.saveToJsonFile();
	}
	
	/**
	 * removes  attributes specific to all the three states
	 */
	public void removeInstallSpecificAttributes() { 
		removeInitAttributes();
		removePrgAttributes();
		removeCompleteAttributes();
		aplusQSUtil.removeAplusAttribute("tryDownloadAndInstallAgain");
		aplusQSUtil.removeAplusAttribute("removeAllInstallAttributes");
	}
	
	/**
	 * removes attribute in init status of installation
	 */
	public void removeInitAttributes() {
		// Resets the message so an error from a previous attempt is not shown after the clear.
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", aplusQSUtil.successMessage);
		aplusQSUtil.removeAplusAttribute("install_init_status");
		aplusQSUtil.removeAplusAttribute("isInstallCmdExecuted");
		aplusQSUtil.removeAplusAttribute("installInitTime");
		aplusQSUtil.removeAplusAttribute("install_chmod_resp");//linux: chmod output
		aplusQSUtil.removeAplusAttribute("install_chmod_err");//linux: chmod errors
		aplusQSUtil.removeAplusAttribute("install_cmd_resp");//linux: resp and err of cmd exec
		aplusQSUtil.removeAplusAttribute("install_cmd_err");
		aplusQSUtil.removeAplusAttribute("isChmodCmdSuccess");
		aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");//windows
	}
	
	/**
	 * removes attribute in progress status of installation
	 */
	public void removePrgAttributes() {
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", aplusQSUtil.successMessage);
		aplusQSUtil.removeAplusAttribute("install_progress_status");
		aplusQSUtil.removeAplusAttribute("APLUS_INSTALL_LOADER_MSG");
		aplusQSUtil.removeAplusAttribute("install_complete_status");
		aplusQSUtil.removeAplusAttribute("isApluslockCreated");
		aplusQSUtil.removeAplusAttribute("isInstallTxtUpdated");
		// Removing the stored counters makes the next getInstance load them as -1, so the polls
		// count from zero again.
		aplusQSUtil.removeAplusAttribute("instPrgChkCount");
		aplusQSUtil.removeAplusAttribute("instCompCount");
		aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");;
	}
	
	/**
	 * removes attribute in complete status of installation
	 */
	public void removeCompleteAttributes() {
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", aplusQSUtil.successMessage);
		aplusQSUtil.removeAplusAttribute("isAplusStarted");
		// With the stored access count gone, a later getInstance starts probing from zero.
		aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
	}
	
	/**
	 * Only the stored attribute is removed; the in-memory field keeps its value, and
	 * isInstallationComplete increments it and stores it again.
	 */
	public void checkInstallComplete() throws Exception{
		aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
		installer.isInstallationComplete();	
	}
}
