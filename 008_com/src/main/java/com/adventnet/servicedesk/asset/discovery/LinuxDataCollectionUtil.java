/*
 * Turns the captured output of Linux shell commands into asset records. getCommandTable maps each
 * command string to a label. Every parsing method takes a Hashtable keyed by those same command
 * strings, whose values are Vectors of output lines, so a key must match its command character for
 * character. Each getter reads one or more entries, tries fallback keys when an entry is absent or
 * too short, and fills OperatingSystemInfo, ComputerSystemInfo, NetworkInfo or Properties lists.
 * Field splitting goes through the shared LinuxDiscoveryParser instance.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.common.StringUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no instance fields: every method works only on its arguments, locals and the parser
 * singleton, so the shared instance carries no data from one call to the next.
 */
public class LinuxDataCollectionUtil
{
	
	
	/**
	 * Lazily created shared instance; getInstance sets it once and nothing clears it.
	 */
	private static LinuxDataCollectionUtil linuxDataCollectionUtilObject = null;
	private static Logger logger = Logger.getLogger(LinuxDataCollectionUtil.class.getName());

	/**
	 * Synchronized so that two first callers cannot both see null and each build their own
	 * instance; later calls just return the stored object.
	 */
	public static synchronized LinuxDataCollectionUtil getInstance()
	{
		if (linuxDataCollectionUtilObject == null)
		{
			linuxDataCollectionUtilObject = new LinuxDataCollectionUtil();
		}

		return linuxDataCollectionUtilObject;
	}

	/**
	 * Packs connection settings into Properties under agentName, userName, passWord and
	 * privateKey. A null user name is stored as an empty string, so every result has a userName
	 * key. A null password or key leaves that key out, because Properties, being a Hashtable,
	 * rejects null values.
	 */
	public Properties getHostProperty(String targetMachine, String userName, String passWord,String privateKey)
	{
		Properties hostProperty = new Properties();
		hostProperty.setProperty("agentName", targetMachine);

		if (userName == null)
		{
			userName = "";
		}
		hostProperty.setProperty("userName", userName);
		if (passWord != null)
		{
			hostProperty.setProperty("passWord", passWord);
		}
		if (privateKey != null)
		{
			hostProperty.setProperty("privateKey", privateKey);
		}

		return hostProperty;
	}

	/**
	 * Returns a new table keyed by command line, with a label for each command. The parsing
	 * methods look these exact key strings up in the output table, so changing a command here
	 * without changing its matching get call breaks that lookup. Several commands share a label,
	 * such as three release files under OS_InformationDebian and both hostname forms under
	 * Computer_Information, because Hashtable keys must be unique but values need not.
	 */
	public Hashtable getCommandTable()
	{
		Hashtable commandTable = new Hashtable();
		commandTable.put("uname -s", "OS_Category");
		commandTable.put("cat /proc/version","OS_Information");
		commandTable.put("cat /etc/redhat-release","OS_InformationRedhat");
		commandTable.put("cat /etc/debian_version","OS_InformationDebian");
		commandTable.put("cat /etc/SuSE-release","OS_InformationSuSE");
		commandTable.put("cat /etc/lsb-release","OS_InformationDebian");
		commandTable.put("cat /etc/os-release","OS_InformationDebian");
		commandTable.put("cat /proc/meminfo","Memory_Information");
		commandTable.put("hostname -f","Computer_Information");
		commandTable.put("hostname","Computer_Information");
		// Prints the user and the third column of each login record; getComputerInformation splits
		// these lines on one space into user name and origin.
		commandTable.put("last -w | awk '{print $1 \" \" $3}'","Last_Logged_In_User");
		commandTable.put("cat /proc/cpuinfo","CPU_Information");
		commandTable.put("ls /proc/ide","IDE-disk-list");
		commandTable.put("cat /proc/ide/hd*/model","IDE_model");
		commandTable.put("cat /proc/ide/hd*/capacity","IDE_Capacity");
		commandTable.put("cat /proc/ide/hd*/media","IDE_Media");
		commandTable.put("cat /proc/ide/hd*/driver","IDE_Driver");
		commandTable.put("df -k","Disk_Space");
		commandTable.put("lspci","NIC_Name");
		commandTable.put("/sbin/lspci","NIC_Name");
		// getNICInformation reads this output in both the older and the newer ifconfig layouts.
		commandTable.put("/sbin/ifconfig","NIC_Info");
		commandTable.put("grep 'USB Controller' /proc/pci","USB_Contoller");
		
		// These entries require root authentication
		commandTable.put("sudo /usr/sbin/dmidecode --type bios --type system --type chassis", "ServiceTag_BIOS");
		// Read by getMemoryModuleInformation, which falls back to the full dmidecode key when this
		// entry is missing or has a single line.
		commandTable.put("sudo /usr/sbin/dmidecode --type memory device", "Memory_Module");
		commandTable.put("sudo /usr/sbin/dmidecode", "Complete_dmidecode_execution");
        // getMultimediaInfo reads this entry and falls back to an unprefixed "lspci -v" key, which
        // this table does not list.
        commandTable.put("sudo lspci -v", "multimedia_information");
        // Shared by getPhysicalDriveInformation and getHardDiskInfo, which both fall back to the
        // unprefixed "lshw -C disk" key.
        commandTable.put("sudo lshw -C disk","PhysicalDrive_Information");
                                                
		return commandTable;
	}

	/**
	 * Returns the first line of the uname -s output, or null when that key is absent or its vector
	 * is empty.
	 */
	public String getOSType(Hashtable outputTable)
	{
		String osType = null;
		Vector dataVector = null;

		dataVector = (Vector) outputTable.get("uname -s");
		if (dataVector != null && dataVector.size() >= 1)
		{
			osType = (String) dataVector.elementAt(0);
		}

		return osType;
	}

        /**
         * Drops lines that begin with '#', so comment lines in release files never become the
         * first line the OS checks read. It returns null both for null input and when every line
         * was a comment, so callers need only one null test.
         */
        private Vector removeUnwantedLines(Vector vec){
           if (vec == null){
            return null;
           }
           Vector outputVec = new Vector();           
           for (int index = 0; index < vec.size(); index++) {
           String outputLine = (String) vec.get(index);
           if (!(outputLine.startsWith("#"))){               
            outputVec.add(outputLine);
          }
        }
           if (outputVec.size() == 0){
            outputVec = null;
        }
         return outputVec;
       }
	/**
	 * Works out the distribution name and version by trying release files in a fixed order:
	 * redhat-release, os-release, lsb-release, debian_version, SuSE-release. Each later file is
	 * consulted only while osDetected is false. Whatever is still null afterwards is taken from
	 * /proc/version, and the memory figures come from /proc/meminfo. Name and version are set on
	 * the result only when non-null, so unset fields keep OperatingSystemInfo's own values.
	 */
	public OperatingSystemInfo getOSInformation(Hashtable outputTable)
	{
                        
		String osName = null;
		String osVersion = null;
                boolean osDetected = false; 
                boolean osVersionDetected = false;
		OperatingSystemInfo osInformation = new OperatingSystemInfo();
		Vector dataVector = null;
		
                // The Red Hat file is accepted only when its first line names Red Hat or CentOS.
                // The name is kept even without the word "release", but osDetected then stays
                // false, so a later file may still overwrite it.
                dataVector = (Vector) outputTable.get("cat /etc/redhat-release");
                if(dataVector != null){
                  String outputLine = (String) dataVector.elementAt(0);
                  if(outputLine.indexOf("Red Hat") != -1 || outputLine.indexOf("CentOS") != -1){
                   if (outputLine != null){
                    osName = outputLine;
                    if(osName.indexOf("release") != -1){
                    osDetected = true;
                      }
                    }
                  }
                 }
                if (!osDetected){
                  // Comment lines are removed first, then the file is searched for its PRETTY_NAME
                  // line. If the first remaining line is a missing-file message, nothing is read
                  // and lsb-release is tried next.
                  dataVector = (Vector) outputTable.get("cat /etc/os-release");
                  dataVector = removeUnwantedLines(dataVector);
                  if(dataVector != null){
                    String outputLine = (String) dataVector.elementAt(0);
                    if(outputLine.indexOf("No such file or directory") != -1){
                   }
                    else{
                      for(int i=0;i< dataVector.size();i++){
                          String temp = (String)dataVector.get(i);
                          if(temp.contains("PRETTY_NAME")){
                              String distribStr = (String) dataVector.get(i);
                              
                              // Takes the text after the first '=' up to any second '=' and strips
                              // the quotes, so PRETTY_NAME="Example Linux 9" gives Example Linux
                              // 9.
                              osName = distribStr.split("=")[1];
                              osName = osName.replace("\"", "");
                              osDetected = true;
                              break;                   
                              }
                          }
                     }
                  }
                 }
                 if (!osDetected){
                  dataVector = (Vector) outputTable.get("cat /etc/lsb-release");
                  dataVector = removeUnwantedLines(dataVector);
                  if(dataVector != null){
                    String outputLine = (String) dataVector.elementAt(0);
                    if(outputLine.indexOf("No such file or directory") != -1 || dataVector.size()<=1){
                    }
                    else{
                              String distribStr = (String) dataVector.get(0);
                              String versionStr = (String) dataVector.get(1);
                              String distribName = distribStr.split("=")[1];
                              String distribVersion =versionStr.split("=")[1];
                              osName = distribName + " " + distribVersion;
                              osVersion = distribVersion;
                              osDetected = true;
                    }
                  }
                }
                if (!osDetected)
                {
                 // debian_version counts as detected only when its first line parses as a number:
                 // "10.4" sets name Debian and version 10.4. A non-numeric codename throws in new
                 // Double and prints the trace, leaving osDetected false. osName and osVersion
                 // stay set, so /proc/version will not replace them later.
                 dataVector = (Vector) outputTable.get("cat /etc/debian_version");
                 if(dataVector != null)
                 {
                   String outputLine = (String) dataVector.elementAt(0);
                   if(outputLine.indexOf("No such file or directory") != -1)
                   {
                   }
                   else
                   {
                     if (outputLine != null){
                      osName = "Debian";
                      osVersion = outputLine;
                      try
                      {
                       // The Double is built only to test whether the text parses; the value
                       // itself is discarded.
                       new Double(osVersion);
                       osDetected = true;
                       osVersionDetected = true;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                      }
                    }
                  }
                }
              }
               if (!osDetected)
               {
                 dataVector = (Vector) outputTable.get("cat /etc/SuSE-release");
                 if(dataVector != null)
                 {
                  int dataVectorSize = dataVector.size();
                  if (dataVectorSize > 0)
                  {
                   String outputLine = (String) dataVector.elementAt(0);
                   if(outputLine.indexOf("No such file or directory") != -1 || dataVector.size()<=1)
                   {
                   }
                   else
                   {
                        if (outputLine != null)
                          osName = outputLine;
                        if(dataVectorSize > 1)
                        { 
                          outputLine = (String) dataVector.elementAt(1);   
                          if (outputLine != null){
                            int outputLineLength = outputLine.length();
                            int versionIndex = outputLine.indexOf("VERSION =");
                            if(versionIndex != -1)
                            {
                              // Offset 9 is the length of "VERSION =", and the substring starts at
                              // 9 whatever the index found, so "VERSION = 12" yields " 12" with
                              // its leading space kept.
                              osVersion = outputLine.substring(9, outputLineLength);
                              osVersionDetected = true;
                            }
                            osDetected = true;
                          }
                         }
                       }      
                     }
                   }
                  }

		// /proc/version fills only the fields that the release files left null.
		dataVector = (Vector) outputTable.get("cat /proc/version");
        LinuxDiscoveryParser parserObject =LinuxDiscoveryParser.getInstance();

		if (dataVector != null)
		{
			String outputLine = (String) dataVector.elementAt(0);
			String osDistributor;
			String osNameWrapper;
			if (osName == null){
			// For the name, the parser takes piece 3 of the line split at '(' and then the part
			// before ')'. The last space-separated word is then dropped, so a piece "Distro
			// 4.1.2-3" gives "Distro"; with no space, the whole piece is kept.
			osDistributor = parserObject.getData(outputLine,"(", 3);
                        osNameWrapper = parserObject.getData(osDistributor, ")", 0);
                        int lastIndex = osNameWrapper.lastIndexOf(" ");
                        if(lastIndex == -1){
                         lastIndex = osNameWrapper.length();
                         }
                        osName = osNameWrapper.substring(0, lastIndex);
                         }
			if (osVersion == null){
			// The version is field 2 of the line, split with no separator given.
			osVersion = parserObject.getData(outputLine,null, 2);
                        }
                     }
		if (osName != null)
		{
			osInformation.setName(osName);

		}
		if (osVersion != null)
		{
			osInformation.setVersion(osVersion);
		}

		// The four meminfo readings are stored as the raw strings the parser returns for the
		// MemTotal, MemFree, SwapTotal and SwapFree lines.
		dataVector = (Vector) outputTable.get("cat /proc/meminfo");
		if (dataVector != null)
		{
			String totalPhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemTotal"), null,1);
			osInformation.setTotalPhysicalMemory(totalPhysicalMemory);

			String freePhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemFree"), null,1);
			osInformation.setFreePhysicalMemory(freePhysicalMemory);

			String totalVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapTotal"), null,1);
			osInformation.setTotalVirtualMemory(totalVirtualMemory);

			String freeVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapFree"), null,1);			
			osInformation.setFreeVirtualMemory(freeVirtualMemory);
		}
	
		return osInformation;
	}

	/**
	 * Returns the same four meminfo readings as Properties under fixed keys; empty Properties when
	 * meminfo has no entry.
	 */
	public Properties getMemoryInformation(Hashtable outputTable)
	{

		Vector dataVector = null;
		String totalPhysicalMemory;
		String freePhysicalMemory;
		String totalVirtualMemory;
		String freeVirtualMemory;
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		
		Properties memoryProperty = new Properties();

		dataVector = (Vector) outputTable.get("cat /proc/meminfo");
		if (dataVector != null)
		{
			totalPhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemTotal"), null,1);
			memoryProperty.put("TotalPhysicalMemory", totalPhysicalMemory);

			freePhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemFree"), null,1);		
			memoryProperty.put("FreePhysicalMemory", freePhysicalMemory);

			totalVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapTotal"), null,1);
			memoryProperty.put("TotalVirtualMemory", totalVirtualMemory);

			freeVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapFree"), null,1);
			memoryProperty.put("FreeVirtualMemory", freeVirtualMemory);
		}

		return memoryProperty;
	}
	

	/**
	 * Fills the name, BIOS, system, chassis, memory and last-login fields. It throws when MemTotal
	 * does not parse as a number or when the local host lookup fails.
	 */
	public ComputerSystemInfo getComputerInformation(String hostName, Hashtable outputTable) throws Exception
	{
		Vector dataVector = null;
		String outputLine;
                
		String computerName = "";
		boolean sysInfoStart = false;
                boolean biosInfoStart = false;
                boolean chassisInfoStart = false;
	
		// hostname -f is preferred. If its first line contains "hostname:", which is taken as an
		// error message, the plain hostname output is used instead.
		dataVector = (Vector) outputTable.get("hostname -f");
		if (dataVector == null){
		 dataVector = (Vector) outputTable.get("hostname");
		}
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ComputerSystemInfo computerInformation = new ComputerSystemInfo();

		if(dataVector != null && dataVector.size() > 0){
                 outputLine = (String)dataVector.elementAt(0);
                 if(outputLine.indexOf("hostname:")!=-1){
                   dataVector = (Vector) outputTable.get("hostname");
                  }
                }
		if (dataVector != null)
		{
                   outputLine = "";
                   if(dataVector.size() != 0)
                    {outputLine = (String) dataVector.elementAt(0);}
                    // Names that start with localhost, contain unknown, Unknown or no_computer, or
                    // are empty are replaced by the hostName argument; for example
                    // "localhost.localdomain" becomes the passed host name.
                    if (outputLine.startsWith("localhost") || outputLine.indexOf("unknown") != -1  || outputLine.indexOf("Unknown") != -1 || outputLine.indexOf("no_computer") != -1 || "".equals(outputLine))
                     {computerName = hostName + "";}
                    else
                     {computerName = outputLine + "";}
                computerInformation.setName(computerName);
		}

		// dmidecode output is taken from the typed query first, then from full sudo dmidecode,
		// then from unprefixed dmidecode. A vector of exactly one line is treated as a failed run
		// and moves on to the next key.
		dataVector = (Vector) outputTable.get("sudo /usr/sbin/dmidecode --type bios --type system --type chassis");
         if (dataVector == null || dataVector.size()==1){
                dataVector = (Vector) outputTable.get("sudo /usr/sbin/dmidecode");
                }
        if (dataVector == null || dataVector.size()==1){
                dataVector = (Vector) outputTable.get("/usr/sbin/dmidecode");
                }
                if (dataVector != null)
                {
                 for (int x = 1; x<dataVector.size(); x++)
                 {
                  outputLine = (String) dataVector.elementAt(x);
                  outputLine = outputLine.trim();
                  if (outputLine.indexOf("BIOS Information")!= -1)
                  {
                        biosInfoStart = true;
                  }
                if (biosInfoStart)
                   {
                    int biosVersionIndex = outputLine.indexOf("Version:");
                    int outputLineLength = outputLine.length();
                    if (biosVersionIndex != -1)
                    {
                      // Offset 8 is the length of "Version:", so "Version: 1.2.3" gives "1.2.3"
                      // after trimming; continue skips the other section checks for this line.
                      String biosVersion1 = outputLine.substring(biosVersionIndex+8, outputLineLength);
                      computerInformation.setBiosVersion(biosVersion1.trim());
                        continue;
                      }
                    // Either "Release Date:" (13 characters) or "Release:" (8 characters) sets the
                    // BIOS date and closes the BIOS section.
                    int biosDateIndex = outputLine.indexOf("Release Date:");
                    if (biosDateIndex != -1)
                    {
                      String biosDate1 = outputLine.substring(biosDateIndex+13, outputLineLength);
                      computerInformation.setBiosDate(biosDate1.trim());
                      biosInfoStart = false;
                      continue;
                    }
                   biosDateIndex = outputLine.indexOf("Release:");
                    if (biosDateIndex != -1)
                    {
                      String biosDate1 = outputLine.substring(biosDateIndex+8, outputLineLength);
                      computerInformation.setBiosDate(biosDate1.trim());
                      biosInfoStart = false;
                      continue;
                    }
                    }
			// "Manufacturer:" or "Vendor:" and "Product Name:" or "Product:" are accepted as
			// alternatives, each offset matching its label's length. The section stays open until
			// "Serial Number:", which becomes the service tag and closes it.
			if(outputLine.indexOf("System Information") != -1)
                        {
                           sysInfoStart = true;                    
                         }
		if (sysInfoStart)
                 {
                    int outputLineLength = outputLine.length();
                    int manuIndex = outputLine.indexOf("Manufacturer:");
                    if (manuIndex != -1)
                    {
                      String manufacturer1 = outputLine.substring(manuIndex+13, outputLineLength);
                      computerInformation.setManufacturer(manufacturer1.trim());
                      continue;
                    }
                    manuIndex = outputLine.indexOf("Vendor:");
                    if (manuIndex != -1)
                    {
                      String manufacturer1 = outputLine.substring(manuIndex+7, outputLineLength);
                      computerInformation.setManufacturer(manufacturer1.trim());
                      continue;
                    }
                   int prodNameIndex = outputLine.indexOf("Product Name:");
                    if (prodNameIndex != -1)
                    {
                     String prodName = outputLine.substring(prodNameIndex+13, outputLineLength);
                      computerInformation.setModel(prodName.trim());
                      continue;
                    }
                    prodNameIndex = outputLine.indexOf("Product:");
                    if (prodNameIndex != -1)
                    {
                      String prodName = outputLine.substring(prodNameIndex+8, outputLineLength);
                      computerInformation.setModel(prodName.trim());
                      continue;
                    }
                    int serialNoIndex = outputLine.indexOf("Serial Number:");
                    if (serialNoIndex != -1)
                    {
                      String serialNumber1= outputLine.substring(serialNoIndex+14, outputLineLength);
                      computerInformation.setServiceTag(serialNumber1.trim());
                      sysInfoStart = false;
                      continue;
                     }
                   }
		if(outputLine.indexOf("Chassis Information") != -1)
                        {
                           chassisInfoStart = true;                    
                         }
		if (chassisInfoStart)
                 {
                  // Only the first "Type:" after the chassis heading is used: offset 5 skips the
                  // label, ComputerGroupAssigner turns the text into an id, and the section
                  // closes.
                  int chassisTypeIndex = outputLine.indexOf("Type:");
                  int outputLineLength = outputLine.length();
                  if (chassisTypeIndex != -1)
                  {
                    String chassisType1 = outputLine.substring(chassisTypeIndex+5, outputLineLength);
                    computerInformation.setChassisType(ComputerGroupAssigner.getIdBasedOnChassisTypeInString(chassisType1));
                    chassisInfoStart = false;
                   }
                  }
		}

		}

		// MemTotal is given in kilobytes, so it is multiplied by 1024: 16318548 becomes
		// 16710193152 bytes, stored as a string. new Long throws unless the parser's value is
		// digits only.
		dataVector = (Vector) outputTable.get("cat /proc/meminfo");
		if (dataVector != null && dataVector.size() > 0)
		{
			String totalPhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemTotal"), null,1);
			computerInformation.setTotalPhysicalMemory((new Long(totalPhysicalMemory)).longValue()*1024+"");
			
		}
                dataVector = (Vector) outputTable.get("last -w | awk '{print $1 \" \" $3}'");
                if(dataVector != null && dataVector.size() > 0){
                    ArrayList ipList = new ArrayList();
                    Enumeration<NetworkInterface> interfaces = NetworkInterface
                            .getNetworkInterfaces();
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface i = (NetworkInterface) interfaces
                                    .nextElement();
                            Enumeration<InetAddress> addresses = i.getInetAddresses();
                            while(addresses.hasMoreElements()) {
                                InetAddress address = (InetAddress) addresses.nextElement();
                                // Only non-loopback site-local addresses are collected, so public
                                // or link-local addresses of this machine are not excluded.
                                if (!address.isLoopbackAddress()) {
                                    if(address.isSiteLocalAddress()){
                                        ipList.add(address.getHostAddress());
                                    }
                                }
                            }
                        }
                    }
                    String[] array = { "127", "0", "0", "1" };
                    ipList.add(array[0]+"."+array[1]+"."+array[2]+"."+array[3]);
                    InetAddress inAddr = InetAddress.getLocalHost();
                    String ServerHostName = inAddr.getHostName();
   
                    for(int i=0;i<dataVector.size();i++){
                        outputLine = (String) dataVector.get(i);
                        // A null line or one without two space-separated fields, such as a blank
                        // line, ends the search with no user set.
                        if(outputLine == null || outputLine.split(" ").length < 2){
                         logger.log(Level.INFO,"Last LoggedIN user not found");
                         return computerInformation;
                        }
                        String remoteServerName = outputLine.split(" ")[1].toLowerCase();
                        // The short name is the local host name before its first dot, so
                        // "srv01.lan" gives "srv01"; the origin is matched against it as a
                        // substring.
                        String simpleName = ServerHostName.split("\\.")[0].toLowerCase();
                        // skip logins made from this server itself or from localhost
                        if(remoteServerName.contains(simpleName) || ipList.contains(remoteServerName) || remoteServerName.contains("localhost")){
                                continue;
                        }
                        else
                         {String userName = outputLine.split(" ")[0];
                         computerInformation.setUserName(userName);
                         return computerInformation;}
                    }
                 }
		return computerInformation;
	}

	/**
	 * Parses /proc/cpuinfo by fixed offsets from each "processor" line: +1 vendor, +3 model, +4
	 * name, +5 stepping, +7 speed and +12 cores. A block is read only when line i+12 exists.
	 * Entries whose CPU name is null or blank are dropped.
	 */
	public ArrayList getCPUInformation(Hashtable outputTable)
	{
		Vector dataVector = null;
		String outputLine;
		String brkStr;

		dataVector = (Vector) outputTable.get("cat /proc/cpuinfo");		
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList  cpuArrList = new ArrayList();
		Properties cpuProperty;
		String cpuName;
		String cpuVendor;
		String cpuSpeed;
		String cpuModel;
		String cpuStep;
		String noOfCores;
                               
		// Output of six lines or fewer is ignored outright.
		if (dataVector != null && dataVector.size() > 6)
		{

                        int j =1;
                for (int i =0; i<dataVector.size(); i++)
               {
                // Piece 0 of a line split at ':' is its key; trimming handles the tab padding
                // before the colon.
                brkStr = parserObject.getData((String)dataVector.elementAt(i), ":", 0);
                if (brkStr != null && brkStr.trim().equals("processor"))
                  {
                      if((i+12)<dataVector.size())//check that the processor block is complete
                       {
                        cpuProperty = new Properties();
                        cpuName = parserObject.getData((String)dataVector.elementAt(i+4), ":",1);
                        cpuProperty.put("CPUName", cpuName);

                        cpuVendor = parserObject.getData((String)dataVector.elementAt(i+1), ":",1);
                        cpuProperty.put("CPUManufacturer", cpuVendor);

                        cpuSpeed = parserObject.getData((String)dataVector.elementAt(i+7), ":",1);
                        cpuProperty.put("CPUSpeed", cpuSpeed);

                        cpuModel = parserObject.getData((String)dataVector.elementAt(i+3), ":", 1);
                        cpuProperty.put("CPUModel", cpuModel);

                        cpuStep = parserObject.getData((String)dataVector.elementAt(i+5), ":",1);
                        cpuProperty.put("CPUStepping", cpuStep);
                        
                        noOfCores = parserObject.getData((String)dataVector.elementAt(i+12), ":",1);
                        cpuProperty.put("NumberOfCores", noOfCores);

                       if(cpuName != null && !cpuName.trim().equals(""))
                      {  cpuArrList.add(cpuProperty);}
                       // Adding 12 here, plus the loop's own increment, resumes the scan at line
                       // i+13.
                       i = i+12;
                        }

                }

            }
		}
		return cpuArrList;
	}

	/**
	 * Builds one Properties per VGA controller from lspci -v. A controller line opens a new entry,
	 * and later prefetchable "Memory at" lines set its memory size. Each finished entry is added
	 * when the next controller appears, and the last one is added after the loop.
	 */
	public ArrayList getMultimediaInfo(Hashtable outputTable)
	{
		 Vector dataVector = null;

        dataVector = (Vector) outputTable.get("sudo lspci -v");
        if(dataVector == null)
        {
            dataVector = (Vector) outputTable.get("lspci -v");
        }
        
        LinuxDiscoveryParser.getInstance();

        ArrayList  multimediaInfoList = new ArrayList();

        Properties mprop = null;
        String outputLine = null;
        Long sizeInBytes = null;
            
                
                
        // A missing entry gives size 0, so the loop does not run and an empty list is returned.
        int vectorSize = (dataVector == null) ? 0 : dataVector.size();

        for (int i = 0; i < vectorSize; i++)
        {
            outputLine = (String)dataVector.elementAt(i);
            if(outputLine != null) {
                if (outputLine.indexOf("VGA compatible controller: ") != -1) {

                    // Offset 27 is the length of "VGA compatible controller: ". Text from the
                    // first '(' onward, such as a revision note, is dropped.
                    outputLine = outputLine.substring( outputLine.indexOf("VGA compatible controller: ") + 27);
                    if (outputLine.indexOf("(") != -1) {
                        outputLine =  outputLine.substring( 0, outputLine.indexOf("("));
                    }

                    if (outputLine != null) {
                        if (mprop != null) {
                            multimediaInfoList.add(mprop);
                        }
                        mprop = new Properties();
                        mprop.put("VideoCardChipset", outputLine.trim());
                        mprop.put("VideoCardName", outputLine.trim());
                    }
                } else if ((outputLine.indexOf("Memory at ") != -1) && (outputLine.indexOf(", prefetchable)") != -1)) {

                    // The size comes from text such as "[size=256M]": 256 with M gives 268435456
                    // bytes, and a G value is multiplied by 1024 once more. Only a nonzero size is
                    // stored, and a later prefetchable region of the same controller overwrites an
                    // earlier one. Parse errors are logged and leave the entry unchanged.
                    outputLine = outputLine.substring(outputLine.indexOf("[size=") + 6);
                    try {
                        sizeInBytes = 0L;
                        
                        if ((outputLine != null) && (outputLine.indexOf("M") != -1)) {
                            outputLine = outputLine.substring(0, outputLine.indexOf("M]"));
                            sizeInBytes = (outputLine == null) ? 0L : Long.parseLong(outputLine) * 1024L * 1024L;
                        } else if ((outputLine != null) && (outputLine.indexOf("G") != -1)) {
                            outputLine = outputLine.substring(0, outputLine.indexOf("G]"));
                            sizeInBytes = (outputLine == null) ? 0L : Long.parseLong(outputLine) * 1024L * 1024L * 1024L ;
                        }
                        if (sizeInBytes != 0L) {
                            if (mprop != null) {
                                mprop.put("VideoCardMemory", String.valueOf(sizeInBytes));
                            }
                        }

                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error while parsing Video card memory: " +  e.getMessage());
                    }

                }
            }
        }
		// Adds the entry still open when the loop ends; without this the last controller would be
		// lost.
		if(mprop != null) {
		multimediaInfoList.add(mprop);
		}

        return multimediaInfoList;
	}

	public ArrayList getDiskPartitionInformation(Hashtable outputTable)
	{
		Vector dataVector = null;
		String dataLine = null;
		String fileSystem = null;
		String mount = null;
		String totalSpace = null;
		String freeSpace = null;
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

		ArrayList diskPartitionArrayList = new ArrayList();
		Properties diskPartitionProperty = null;
		String tempSpace = null;
		String tempFreeSpace = null;	
		
		dataVector = (Vector) outputTable.get("df -k");
		if (dataVector != null)
		{
			for (int x = 1;x<dataVector.size();x++)
			{
                // Per-row values are reset for each row, so a row never reuses the previous row's
                // mount or sizes.
                diskPartitionProperty = new Properties();
                mount = null;
                tempSpace = null;
                tempFreeSpace = null;
                dataLine = (String)dataVector.elementAt(x);
		if (dataLine != null && dataLine.contains("Permission denied")){			
		   continue;
		 }
                StringTokenizer strTok = new StringTokenizer(dataLine);
                // When a long device name makes df wrap, the name stands alone and the numbers
                // follow on the next line, so the fields shift down by one: size 0, available 2,
                // mount 4 instead of 1, 3 and 5.
                if(strTok.countTokens() == 1)
                {
                 fileSystem = dataLine;
                 // Advancing x here uses up the continuation line, so the outer loop does not
                 // parse it again as a row of its own.
                 x++;
                 if(dataVector.size() > x)
                 {
                  String dataLine2 = (String)dataVector.elementAt(x);
                  tempSpace = parserObject.getData(dataLine2, null,0);
                  tempFreeSpace = parserObject.getData(dataLine2, null,2);
                  mount = parserObject.getData(dataLine2, null,4);
                 }
                }
                else
                {
                 fileSystem = parserObject.getData(dataLine, null,0);
                 tempSpace = parserObject.getData(dataLine, null,1);
                 tempFreeSpace = parserObject.getData(dataLine, null,3);
                 mount = parserObject.getData(dataLine, null,5);
                }
                
                try{
                    // For example, 51475068 kB becomes 52710469632 bytes.
                    long totalSpace1 = Long.parseLong(tempSpace) * 1024L;
                    long availSpace = Long.parseLong(tempFreeSpace) * 1024L;
                    totalSpace = String.valueOf(totalSpace1);
                    freeSpace = String.valueOf(availSpace);
                }catch(Exception e){
                    totalSpace = "0" ;
                    freeSpace = "0";
                }
                if(mount != null)
                {
                 diskPartitionProperty.put("Name", mount);
                 diskPartitionProperty.put("Size", totalSpace);
                 diskPartitionProperty.put("FreeSpace", freeSpace);
                 diskPartitionProperty.put("FileSystem", fileSystem);
                 diskPartitionArrayList.add(diskPartitionProperty);
                   }
             }
		}
		return diskPartitionArrayList;
	}

	/**
	 * Parses ifconfig output in two passes. The first handles the older layout, where HWaddr is on
	 * the interface line and "inet addr:" holds the address and mask, and adds an entry at each
	 * inet line. The second pass runs only when no entry from the first has an IP or MAC; it reads
	 * the newer "inet"/"ether" lines. At least four lines are required.
	 */
	public ArrayList getNICInformation(Hashtable outputTable)
	{
		String ipAddress = null;
		String macAddress = null;
		String subnetMask = null;

		ArrayList nwArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject =LinuxDiscoveryParser.getInstance();

		String nicName = null;
		Vector dataVector = null;
                dataVector = (Vector) outputTable.get("/sbin/ifconfig");
        NetworkInfo networkInformation = null;		
		if(dataVector != null && dataVector.size() >= 4)
		{
                 for(int i =0;i<dataVector.size();i++)
                 {
                   String outputLine = (String)dataVector.elementAt(i);
                   // A new NetworkInfo is started only when none is in progress; subnetMask and
                   // networkInformation are cleared together after each add, so the pair marks "no
                   // entry in progress".
                   if(subnetMask == null && networkInformation == null){
                   networkInformation = new NetworkInfo();
                   }
                   if (outputLine != null && outputLine.indexOf("HWaddr") != -1){
                    // The MAC address is field 4 of the interface line, the value after the HWaddr
                    // label.
                    macAddress = parserObject.getData(outputLine,null, 4);
                    networkInformation.setMacAddress(macAddress);
                   }
                   if (outputLine != null && outputLine.indexOf("inet addr") != -1){
                    // Field 1 is "addr:<ip>", cut after ':' to the address. The mask is taken from
                    // field 3 ("Mask:..."), or from field 2 when field 3 yields nothing, as on
                    // lines without a Bcast field.
                    String addressString = parserObject.getData(outputLine,null, 1);
                    ipAddress = parserObject.getData(addressString,":", 1);
                    ipAddress = (ipAddress == null) ? "-"  : ipAddress;
                    networkInformation.setIpAddress(ipAddress);
                    String netmaskString = parserObject.getData(outputLine,null, 3);
                    subnetMask = parserObject.getData(netmaskString, ":", 1);
                    if(subnetMask == null){
                    netmaskString = parserObject.getData(outputLine,null, 2);
                    subnetMask = parserObject.getData(netmaskString, ":", 1);
                    }
                    subnetMask = (subnetMask == null) ? "-":subnetMask;
                    networkInformation.setSubnet(subnetMask);
                    // Both values were given "-" defaults above, so every inet line adds an entry.
                    if(ipAddress!=null && subnetMask != null){
                    nwArrayList.add(networkInformation);
                    }
                    subnetMask = null;
                    networkInformation = null;
                   }

                }
                // fall back to the newer ifconfig output format

                boolean doesNICInfoExist = true;
                // doesNICInfoExist stays true only when no collected entry has an IP or MAC
                // address, which includes an empty list; only then does the second pass run.
                for(int j=0;j<nwArrayList.size();j++)
                {
                 NetworkInfo netInfo = (NetworkInfo)nwArrayList.get(j);
                 if(netInfo.getIpAddress() != null || netInfo.getMacAddress() != null)
                 {
                  doesNICInfoExist = false;
                 }
                }

                if(doesNICInfoExist)
                {

                 // In the newer layout the inet line comes before the ether line, so address and
                 // mask are set first and the entry is closed at the ether line. An interface
                 // without an ether line, such as loopback, leaves its data in the pending entry,
                 // where the next interface's inet line overwrites it.
                 for(int i =0;i<dataVector.size();i++)
                 {
                  String outputLine = (String)dataVector.elementAt(i);
                  if(networkInformation == null){
                  networkInformation = new NetworkInfo();
                  }
                  if (outputLine != null && outputLine.indexOf("inet ") != -1){
                    ipAddress = parserObject.getData(outputLine,null, 1);
                    ipAddress = (ipAddress == null) ? "-"  : ipAddress;
                    networkInformation.setIpAddress(ipAddress);
                    subnetMask = parserObject.getData(outputLine,null, 3);
                    subnetMask = (subnetMask == null) ? "-":subnetMask;
                    networkInformation.setSubnet(subnetMask);
                  }
                  else if (outputLine != null && outputLine.indexOf("ether") != -1){
                    macAddress = parserObject.getData(outputLine,null, 1);
                    networkInformation.setMacAddress(macAddress);
                    nwArrayList.add(networkInformation);
                    networkInformation = null;
                   }
                 }
               }
       }	
		return nwArrayList;
	}

	/**
	 * Joins the lshw output into one string, splits it at "*-" node markers (one or more
	 * asterisks, then a dash), and reads each chunk back as lines by splitting on commas. Every
	 * chunk with at least one piece adds a Properties entry, including the text before the first
	 * marker, even when no label matched.
	 */
	public ArrayList getPhysicalDriveInformation(Hashtable outputTable)
	{
		Vector dataVector = (Vector) outputTable.get("sudo lshw -C disk");
		if (dataVector == null) {
			dataVector = (Vector) outputTable.get("lshw -C disk");
		}
		ArrayList physicalDriveArrayList = new ArrayList();
		
        if (dataVector != null && dataVector.size()>0)
        {
			String diskOutput = StringUtil.getInstance().makeString(dataVector);
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			
			String[] disks = diskOutput.split("\\*+\\-");
			int len = disks.length;
			
			for(int i=0;i<len;i++){
				String diskInfo = disks[i];
				
				Vector diskVec = StringUtil.getInstance().makeVector(diskInfo, ",");
				if (diskVec != null && diskVec.size() >= 1 )
				{
					Properties diskProp = new Properties();
					for (int j=0; j< diskVec.size();j++){
						String outputLine = (String) diskVec.get(j);
						// Each value is the text after the first ':' of its line; lshw's version:
						// field is stored under Driver.
						if(outputLine.indexOf("description:") != -1){
			                             diskProp.put("Description", parserObject.getData(outputLine, ":", 1));
			                        }		
						if(outputLine.indexOf("product:") != -1){
			                             diskProp.put("Name", parserObject.getData(outputLine, ":", 1));
			                        }	
						if(outputLine.indexOf("vendor:") != -1){
			                             diskProp.put("Manufacturer", parserObject.getData(outputLine, ":", 1));
			                        }
						if(outputLine.indexOf("version:") != -1){
			                             diskProp.put("Driver", parserObject.getData(outputLine, ":", 1));
			                        }
						
					}
					physicalDriveArrayList.add(diskProp);
				}
			}
						           
		}
		
		return physicalDriveArrayList;
	}
	
	
       /**
        * Reads serial, product, vendor and size for each lshw disk node, as
        * getPhysicalDriveInformation does, but keeps only nodes where at least one label matched.
        * If no node matched, the parted -l output is parsed instead.
        */
       public ArrayList getHardDiskInfo(Hashtable outputTable)
	{
       logger.log(Level.INFO,"Inside get hard diskinfo");
       boolean isinfoavailable = false;
		Vector dataVector = (Vector) outputTable.get("sudo lshw -C disk");
		if (dataVector == null) {
			dataVector = (Vector) outputTable.get("lshw -C disk");
		}
		ArrayList hardDiskArrayList = new ArrayList();
		
        if (dataVector != null && dataVector.size()>0)
        {
			String diskOutput = StringUtil.getInstance().makeString(dataVector);
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			
			String[] disks = diskOutput.split("\\*+\\-");
			int len = disks.length;
			
			for(int i=0;i<len;i++){
				String diskInfo = disks[i];
				
				Vector diskVec = StringUtil.getInstance().makeVector(diskInfo, ",");
				if (diskVec != null && diskVec.size() >= 1 )
				{
					Properties hdDiskProp = new Properties();
					for (int j=0; j< diskVec.size();j++){
						String outputLine = (String) diskVec.get(j);
						if(outputLine.indexOf("serial:") != -1){
			                             hdDiskProp.put("HDSerialNumber", parserObject.getData(outputLine, ":", 1));
			                        }		
						if(outputLine.indexOf("product:") != -1){
			                             hdDiskProp.put("HDModel", parserObject.getData(outputLine, ":", 1));
			                        }	
						if(outputLine.indexOf("vendor:") != -1){
			                             hdDiskProp.put("HDManufacturer", parserObject.getData(outputLine, ":", 1));
			                        }
						if(outputLine.indexOf("size:") != -1){
			                             // The size comes from the bracketed part of a line such
			                             // as "size: 465GiB (500GB)". The text after '(' is
			                             // "500GB)", which is cut at "GB)" to 500 and times 1024^3
			                             // gives 536870912000 bytes. A TB value gets one more
			                             // factor of 1024. A parse failure is logged and HDSize
			                             // stays "0".
			                             String hdSize = parserObject.getData(outputLine, "(", 1);
			                              Long hdSizeInBytes = 0L;
			                             try{
			                             String hdSizeStr = null;
			                              Boolean inGB = true;
			                             if(hdSize != null && hdSize.indexOf("GB)") != -1){
				                               hdSizeStr = parserObject.getData(hdSize, "GB)", 0);
			                             }
			                             else{  
				                              hdSizeStr = parserObject.getData(hdSize, "TB)", 0);
				                              inGB = false;
			                             }
                                     if(hdSizeStr != ""){
			                              Double hdSizeGB = Double.parseDouble(hdSizeStr) * 1024*1024*1024;
					                      hdSizeInBytes = hdSizeGB.longValue();
					                   if(!inGB){
					                    hdSizeInBytes = hdSizeInBytes *1024;   
						               }
                                      }
			                          logger.log(Level.INFO,"hdSizeInBytes: "+hdSizeInBytes);
					                 }
					                 catch(Exception e){
				                       logger.log(Level.INFO,"hdSizeInBytes --->"+hdSizeInBytes);
					                 }
			                         hdDiskProp.put("HDSize",hdSizeInBytes.toString());
			                        }
						
					}
					// Empty Properties mean no wanted label was found in that chunk, so it is
					// neither listed nor counted as available information.
					if(!hdDiskProp.isEmpty()){
					   hardDiskArrayList.add(hdDiskProp);
					      isinfoavailable = true;
					}
				}
			}
						           
		}
		// parted fallback: the joined output is split on commas. A "Model:" line starts a new
		// disk, and a following "Disk ...: 500GB" line sets its size. Each disk is added when the
		// next Model line appears, and the last one after the loop.
		if(!isinfoavailable)
		{
				dataVector = (Vector) outputTable.get("sudo parted -l");
				if (dataVector == null) {
					dataVector = (Vector) outputTable.get("parted -l");
				}
			 logger.log(Level.INFO,"Alt command: sudo parted -l");

			if (dataVector != null && dataVector.size() > 0)
			{
				String diskOutput = StringUtil.getInstance().makeString(dataVector);
				LinuxDiscoveryParser.getInstance();

				String[] diskinfolines = diskOutput.split(",");
				int l = diskinfolines.length;
				Properties hdDiskProp = null;
				for(int i=0;i<l;i++){
					String outputLine = diskinfolines[i];
					if( (outputLine != null) && (outputLine.startsWith("Model:")))
					{
						if (hdDiskProp != null && !(hdDiskProp.isEmpty())){
							        hardDiskArrayList.add(hdDiskProp);
							    }
						hdDiskProp = new Properties();
						String model = outputLine.replace("Model:","");
						if (model != null) {
							model = model.trim();
							hdDiskProp.put("HDModel", model);
						}
					}
					else if( (outputLine != null) && (outputLine.startsWith("Disk")) && hdDiskProp != null)
					{
						// The size lies between ": " and the unit, so "Disk /dev/sda: 500GB" gives
						// " 500", trimmed to 500 and converted to 536870912000 bytes. A line such
						// as "Disk Flags:" with no GB or TB fails the index checks and is ignored.
						int start = outputLine.indexOf(": ");
						int end = outputLine.indexOf("GB");
						boolean isGB = true;
						if(end == -1){
							end = outputLine.indexOf("TB");
							isGB = false;
						}
						if(start<end && start != -1 && end != -1){
						String size = outputLine.substring(start+1, end);
						logger.log(Level.INFO,"size:"+size);
						
						if (size != null) {
							size = size.trim();
							
							try{
                                Double sizedouble = Double.parseDouble(size) * 1024 *1024 *1024;
                                Long sizeinBytes = sizedouble.longValue();
                                if(!isGB){
                                  sizeinBytes = sizeinBytes * 1024;   
				                }
								size = sizeinBytes.toString();
							    logger.log(Level.INFO,"size in bytes:"+size);
								
							}
							catch(Exception e){
								// On a parse failure, the unconverted trimmed text is what gets
								// stored as HDSize.
								logger.log(Level.INFO,"unable to parse size:"+size);
							}
							hdDiskProp.put("HDSize", size.trim());
						}
						
					}
					}
				}
				if (hdDiskProp != null && !(hdDiskProp.isEmpty())){
                         hardDiskArrayList.add(hdDiskProp);
                            }
			}
			

		}
		return hardDiskArrayList;
	}
	
	/**
	 * Makes one Properties per token that starts with "hd", across all lines; a line "hda hdc"
	 * gives entries named hda and hdc. Tokens are fetched by rising index until the parser returns
	 * null.
	 */
	public ArrayList getPhyDriveArrayList(Vector dataVector)
	{
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

		ArrayList physicalDriveArrayList = new ArrayList();
		for (int x = 0; x<dataVector.size(); x++)
		{
			int count = 0;
			boolean isNext = true;
			String dataLine = (String)dataVector.elementAt(x);
			while(isNext)
			{
				String entity = parserObject.getData(dataLine, null,count);	
				if (entity != null)
				{
					if (entity.startsWith("hd"))
					{
						Properties physicalDriveProperty = new Properties();
						physicalDriveProperty.setProperty("Name",entity);
						physicalDriveArrayList.add(physicalDriveProperty);
					}
					count++;
				}
				else
				{
					isNext = false;
				}
			}
		}
		return physicalDriveArrayList;
	}

	/**
	 * These set methods pair list entries with output lines by position, in the order
	 * getPhyDriveArrayList built them, and write only when the counts match exactly; a mismatch
	 * leaves every entry unchanged. The Properties is changed in place, and set stores the same
	 * object back.
	 */
	public void setPhysicalDriveModel(ArrayList physicalDriveArrayList ,Vector dataVector){
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0;x<dataVector.size();x++)
			{
				Properties physicalDriveProperty= (Properties) physicalDriveArrayList.get(x);
				String model = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Model" ,model);
				physicalDriveArrayList.set(x,physicalDriveProperty);
			}
		}
	}

	/**
	 * Same positional pairing as setPhysicalDriveModel, writing Description.
	 */
	public void setPhysicalDriveType(ArrayList physicalDriveArrayList ,Vector dataVector){
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0;x<dataVector.size();x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String description = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Description" ,description);
				physicalDriveArrayList.set(x,physicalDriveProperty);
			}
		}
	}

	/**
	 * Same positional pairing, writing Capacity as the raw line text.
	 */
	public void setPhysicalDriveCapacity(ArrayList physicalDriveArrayList ,Vector dataVector){
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0;x<dataVector.size();x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String capacity = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Capacity" ,capacity);
				physicalDriveArrayList.set(x,physicalDriveProperty);
			}
		}
	}

	/**
	 * Same positional pairing, writing Driver.
	 */
	public void setPhysicalDriveDriver(ArrayList physicalDriveArrayList ,Vector dataVector){
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0;x<dataVector.size();x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String driver = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Driver" ,driver);
				physicalDriveArrayList.set(x,physicalDriveProperty);
			}
		}
	}

	/**
	 * Takes the text after the first ':' of each grep line as a USB controller name.
	 * isValidOutput, given "grep:", decides whether the lines are used at all, and lines that give
	 * a null name are skipped.
	 */
	public ArrayList getUSBInformation(Hashtable outputTable)
	{
		ArrayList usbArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Properties usbProperty;
		Vector dataVector;	
		String dataLine;
		String name;

		dataVector = (Vector) outputTable.get("grep 'USB Controller' /proc/pci");
		if (parserObject.isValidOutput(dataVector,"grep:"))
		{
			for (int x = 0;x<dataVector.size();x++)
			{
				usbProperty = new Properties();
				dataLine = (String)dataVector.elementAt(x);
				name = parserObject.getData(dataLine,":",1);
				if (name != null){
					usbProperty.put("Name",name);
					usbArrayList.add(usbProperty);
				}
			}
		}
		return usbArrayList;
	}
	
	/**
	 * Walks dmidecode output, using the same one-line fallback chain as getComputerInformation,
	 * and opens a module at each "Memory Device" heading, named "Physical Memory 0", 1 and so on.
	 * The first "Locator:" line closes the module and adds it. A "Size: No Module Installed" slot
	 * gets no Capacity but is still listed.
	 */
	public ArrayList getMemoryModuleInformation(Hashtable outputTable)
	{
		ArrayList memoryModuleArrayList = new ArrayList();
		LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("sudo /usr/sbin/dmidecode --type memory device");
		if (dataVector == null || dataVector.size() == 1) {
			dataVector = (Vector) outputTable.get("sudo /usr/sbin/dmidecode");
		}
		if (dataVector == null || dataVector.size() == 1) {
			dataVector = (Vector) outputTable.get("/usr/sbin/dmidecode");
		}
		if (dataVector != null)
		{
			int count = 0;
			boolean memoryDeviceStart = false;
			Properties memoryModuleProperty = null;
			String outputLine = null;
			
			for (int x = 0; x<dataVector.size(); x++)
			{
				
				outputLine = (String) dataVector.get(x);
				outputLine = outputLine.trim();
				if (outputLine.indexOf("Memory Device")!= -1)
				{
					memoryDeviceStart = true;
					
					memoryModuleProperty = new Properties();
					memoryModuleProperty.put("Name","Physical Memory "+count);
					count++;
				}
				int outputLineLength = outputLine.length();
				
				if(memoryDeviceStart)
				{
					int sizeIndex = outputLine.indexOf("Size:");
					if (sizeIndex != -1)
					{
						// MB is checked before GB. "Size: 8192 MB" gives 8192 * 1024 * 1024 =
						// 8589934592 bytes, and "Size: 8 GB" gives the same through one more
						// factor of 1024.
						int unitIndex = outputLine.indexOf("MB");
						boolean isGB = false;
						if (unitIndex == -1){
							unitIndex = outputLine.indexOf("GB");
							isGB = true;	
						}
						System.out.println("outputLine "+outputLine+" sizeIndex "+sizeIndex+" unitIndex "+unitIndex);
						if (unitIndex != -1){
							// Offset 5 skips "Size:", so the number is the text between the label
							// and the unit.
							String size = outputLine.substring(sizeIndex+5,unitIndex);
							if (size != null){
								size = size.trim();
								
								long longSize = (Long.parseLong(size) * 1024L * 1024L);
								if(isGB){
									longSize *= 1024L;
								}
								size = String.valueOf(longSize);
							}
							memoryModuleProperty.put("Capacity", size);
							
						}
					}
					// In a dmidecode device section, "Locator:" comes before "Bank Locator:", so
					// the first match closes the module before the bank line can match again.
					int locatorIndex = outputLine.indexOf("Locator:");
					if (locatorIndex != -1)
					{
						String locator = outputLine.substring(locatorIndex+8,outputLineLength);
						memoryModuleProperty.put("DeviceLocator",locator.trim());
						memoryDeviceStart = false;
						memoryModuleArrayList.add(memoryModuleProperty);
					}
					
				}
			
			}
		}
		
		return memoryModuleArrayList;
	}
}
