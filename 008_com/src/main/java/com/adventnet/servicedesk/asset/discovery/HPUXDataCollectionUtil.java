/*
 * Turns the text output of HP-UX shell commands into asset records: CPU, disk partition, operating
 * system, computer, network card, hard disk and physical drive details. getCommandTable lists the
 * commands as keys with a label for each. Every other getter takes a Hashtable keyed by those same
 * command strings, each mapped to a Vector of output lines, and reads only the entries it needs.
 * Most token picking, line searching and vector checks go through the LinuxDiscoveryParser
 * singleton. Beyond the lazily created shared instance, the class keeps no state between calls.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HPUXDataCollectionUtil {

    private static Logger logger = Logger.getLogger(HPUXDataCollectionUtil.class.getName());
	private static HPUXDataCollectionUtil linuxDataCollectionUtilObject=null; 
	
	/**
	 * Lazily creates the single shared instance; the method is synchronized so that concurrent
	 * first calls cannot build two objects.
	 */
	public static synchronized HPUXDataCollectionUtil getInstance() 
    {
        if(linuxDataCollectionUtilObject==null)
        {
            linuxDataCollectionUtilObject=new HPUXDataCollectionUtil();
        }            
        return linuxDataCollectionUtilObject;
    }
	
	/**
	 * Builds a new table on each call, mapping each command string to a label. Because Hashtable
	 * keys are unique, the second put for "/usr/contrib/bin/machinfo -v" replaces its first label,
	 * so that command appears once. The two getconf identity commands are separate keys that share
	 * one label.
	 */
	public Hashtable getCommandTable()
    {
        Hashtable commandTable=new Hashtable();
        commandTable.put("hostname","Computer_Information");
        commandTable.put("uname -s","OS_Category");
        commandTable.put("uname -sr","OS_Information");
        commandTable.put("uname -r","OS_Version");
        commandTable.put("getconf CS_MACHINE_SERIAL","Service_Tag");
        commandTable.put("getconf MACHINE_IDENT","Product_ID");
        commandTable.put("getconf CS_MACHINE_IDENT","Product_ID");
        commandTable.put("/usr/contrib/bin/machinfo -v","BIOS_Information");
        commandTable.put("getconf HW_CPU_SUPP_BITS","System_Type");
        commandTable.put("getconf MACHINE_MODEL","Model");
        commandTable.put("/usr/contrib/bin/machinfo -v","Complete_machine_info");        
        commandTable.put("/usr/bin/bdf","Disk_Space");
        commandTable.put("/opt/ignite/bin/print_manifest","Complete_printmannifest_execution");
        commandTable.put("for i in `lanscan -i | awk '{print $1}'`; do ifconfig $i; done","NIC");
        commandTable.put("netstat -in","NIC_2");
        commandTable.put("cat /etc/resolv.conf | grep domain","FQDN");
        commandTable.put("/usr/sbin/swapinfo -ta","VirutalMemory");
        commandTable.put("/usr/sbin/lanscan -ai","MacAddress");
        commandTable.put("/usr/sbin/ioscan -C disk","IDE-disk lis");
        commandTable.put("who -s | tail -1 | awk {'print $1'}","Last_Logged_In_User");
        return commandTable;
    }
	
	/**
	 * Returns the first output line of "uname -s" unchanged. It returns null when that command has
	 * no entry or produced no lines.
	 */
	public String getOSType(Hashtable outputTable) {
		String osType = null;
		Vector dataVector = (Vector) outputTable.get("uname -s");
		if (dataVector != null && dataVector.size() >= 1) {
			osType = (String) dataVector.elementAt(0);
		}
		return osType;
	}
	
	/**
	 * Keeps only the machinfo lines from "CPU info:" up to "Memory:" and scans them for vendor,
	 * name, speed and stepping. A missing machinfo entry gives an empty slice, because
	 * getLinesBetween treats null as empty, so the loop does nothing.
	 */
	public ArrayList getCPUInformation(Hashtable outputTable) {
		Vector dataVector = (Vector) outputTable
				.get("/usr/contrib/bin/machinfo -v");
		String cpuName = "";		
		ArrayList cpuArrList = new ArrayList();
		dataVector = getLinesBetween(dataVector, "CPU info:", "Memory:");
		Properties cpuProperty = new Properties();	
		
		for (int i = 0; i < dataVector.size(); i++) {
			String outputLine = (String) dataVector.get(i);			
			// The vendor is whatever follows the first colon, trimmed.
			if (outputLine.indexOf("Vendor identification:") != -1) {				
				String cpuVendor = outputLine.substring(
						outputLine.indexOf(":") + 1, outputLine.length()).trim();
				cpuProperty.put("CPUManufacturer", cpuVendor);
			}
			if (outputLine.indexOf("processor") != -1) {
				// Example: "8 Intel(R) Itanium 2 processors (1.59 GHz, 18 MB)" gives group 2
				// "Intel(R) Itanium 2 processors " and group 3 "(1.59 GHz, 18 MB)". The "(R)" does
				// not end the name, because the third group needs a digit right after its opening
				// parenthesis.
				Pattern re = Pattern
						.compile("([0-9]\\s+)([A-Za-z].*)(\\([0-9].[0-9]+.*\\))");
				Matcher m = re.matcher(outputLine);
				while (m.find()) {
					if (m.groupCount() >= 3){
						cpuName = m.group(2);
						if (cpuName != "" && cpuName != null)
							cpuProperty.put("CPUName", cpuName);
						String cpuSpeed = m.group(3);
						if (cpuSpeed != null) {
							// Stripping the parentheses from group 3 stores "1.59 GHz, 18 MB" as
							// the speed.
							cpuSpeed = cpuSpeed.replace("(", "")
									.replace(")", "");
							cpuProperty.put("CPUSpeed", cpuSpeed);
						}
					}
				}
			}
			if (outputLine.indexOf("stepping") != -1) {
				// Example: "... model 1 stepping 2" stores "2".
				Pattern re = Pattern.compile("(stepping)\\s+([0-9]+)");
				Matcher m = re.matcher(outputLine);
				if (m.find()) {
					if (m.groupCount() >= 2){
						String cpuStep = m.group(2);
						cpuProperty.put("CPUStepping", cpuStep);
					}
				}
			}			
		}
		// The result holds one Properties entry only when a CPU name was matched. Otherwise the
		// list comes back empty, even if a vendor or stepping was found.
		if (cpuName == null || cpuName.trim().equals(""))
			cpuProperty = null;
		else
			cpuArrList.add(cpuProperty);
		return cpuArrList;
	}
	
	 /**
	  * Parses bdf output into one Properties entry per mount point, with Name, Size, FreeSpace and
	  * FileSystem. Index 0 is skipped because it is the column header line.
	  */
	 public ArrayList getDiskPartitionInformation(Hashtable outputTable)
	    {
	        Vector dataVector=(Vector)outputTable.get("/usr/bin/bdf");
	        LinuxDiscoveryParser parserObject=LinuxDiscoveryParser.getInstance();
	        ArrayList diskPartitionArrayList=new ArrayList();
	        String fileSystem=null;
			if(dataVector!=null)
	        {
	            for(int x=1; x<dataVector.size(); x++)
	            {
	            	Properties diskPartitionProperty=new Properties();
	                String mount=null;
	                String tempSpace=null;
	                String tempFreeSpace=null;
	                String dataLine=(String)dataVector.elementAt(x);
	                StringTokenizer strTok=new StringTokenizer(dataLine);
	                // bdf moves a long file system name onto a line of its own, so a one-token
	                // line is taken as the name. The following line, consumed here through x++,
	                // then holds the numbers, each one column to the left of the usual positions:
	                // total at 0, available at 2, mount at 4 instead of 1, 3 and 5.
	                if(strTok.countTokens()==1)
	                {
	                	fileSystem=dataLine;
	                    x++;
	                    if(dataVector.size()>x)
	                    {
	                        String dataLine2=(String)dataVector.elementAt(x);
	                        tempSpace=parserObject.getData(dataLine2,null,0);
	                        tempFreeSpace=parserObject.getData(dataLine2,null,2);
	                        mount=parserObject.getData(dataLine2,null,4);
	                    }
	                }
	                else
	                {
	                	fileSystem=parserObject.getData(dataLine,null,0);
	                	tempSpace=parserObject.getData(dataLine,null,1);
	                    tempFreeSpace=parserObject.getData(dataLine,null,3);
	                    mount=parserObject.getData(dataLine,null,5);
	                }
	                String space;
	                String freeSpace;
	                try
	                {
	                    // bdf reports kilobytes, so the values are converted to bytes: 1048576 KB
	                    // becomes 1073741824. If either token is missing or not numeric, both
	                    // sizes fall back to "0" rather than dropping the entry.
	                    long totalSpace=Long.parseLong(tempSpace)*1024L;
	                    long availSpace=Long.parseLong(tempFreeSpace)*1024L;
	                    space=String.valueOf(totalSpace);
	                    freeSpace=String.valueOf(availSpace);
	                }
	                catch(Exception e)
	                {
	                    space="0";
	                    freeSpace="0";
	                }
	                // A partition is only recorded when a mount token was found. That drops a
	                // wrapped name line that has no following line.
	                if(mount!=null)
	                {
	                    diskPartitionProperty.put("Name",mount);
	                    diskPartitionProperty.put("Size",space);
	                    diskPartitionProperty.put("FreeSpace",freeSpace);
	                    diskPartitionProperty.put("FileSystem",fileSystem);
	                    diskPartitionArrayList.add(diskPartitionProperty);
	                }
	            }
	        }
	        return diskPartitionArrayList;
	    }
	
	/**
	 * Fills an OperatingSystemInfo from the uname, getconf, swapinfo and machinfo outputs. The OS
	 * name is the "uname -s" text joined with the "uname -r" release by a space.
	 */
	public OperatingSystemInfo getOSInformation(Hashtable outputTable) {
		String osName = null;
		String osVersion = "";
		String systemType = null;
		OperatingSystemInfo osInformation = new OperatingSystemInfo();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("uname -r");
		if (dataVector != null && dataVector.size() >= 1) {
			osVersion = (String) dataVector.elementAt(0);
		}
		if (osVersion != null) {
			osInformation.setVersion(osVersion);
		}

		osName = getOSType(outputTable);

		if (osName != null) {
			osInformation.setName(osName + " " + osVersion);
		}
		dataVector = (Vector) outputTable.get("getconf HW_CPU_SUPP_BITS");
		// getconf output can repeat the command itself on its first line. In that case the second
		// line is used, or an empty string when there is none. The same rule is applied to the
		// other getconf outputs below.
		if (parserObject.validateDataVector(dataVector)) {
			String outputLine =(String) dataVector.get(0);
        	if (outputLine.indexOf("getconf") != -1) {
                if(dataVector.size() > 1) 
                    outputLine =(String) dataVector.get(1);
                else outputLine ="";
            }
			systemType = parserObject.getData(outputLine, null, 0);
			// A value such as "64" is stored as "64 bit". An empty token leaves the architecture
			// unset.
			if (!"".equals(systemType))
			osInformation.setOsArchitecture(systemType+" bit");
		}
		
		dataVector = (Vector)outputTable.get("/usr/sbin/swapinfo -ta");
		// The total virtual memory is token 1 of the swapinfo line containing "total", stored as
		// reported with no unit conversion.
		String totalVirtualMemory=parserObject.getData(parserObject.getOutputLine(dataVector,"total"),null,1);
		osInformation.setTotalVirtualMemory(totalVirtualMemory);
		
		dataVector = (Vector)outputTable.get("/usr/contrib/bin/machinfo -v");
		String buildNo=null;
	    // The build number is the text after "ID Number:" on the matching machinfo line. It is
	    // only set when that line yields a value.
	    buildNo=parserObject.getData(parserObject.getOutputLine(dataVector,"ID Number:"),"ID Number:",0);
	    if(buildNo!=null)
        {
            osInformation.setBuildNumber(buildNo);
        }
		
	    dataVector = (Vector)outputTable.get("getconf MACHINE_IDENT");
	    if(parserObject.validateDataVector(dataVector))
	    {
	    	String productID="";
	    	String outputLine =(String) dataVector.get(0);
	        if (outputLine.indexOf("getconf") != -1) {
	            if(dataVector.size() > 1) 
	                outputLine =(String) dataVector.get(1);
	            else outputLine ="";
	        }
	        productID=parserObject.getData(outputLine,null,0);
	        osInformation.setProductId(productID);
	    }
		return osInformation;
	}

	/**
	 * Builds a ComputerSystemInfo from several command outputs. Every step sits inside the
	 * hostname check, so without hostname output the returned object has no fields set, not even
	 * the manufacturer.
	 */
	public ComputerSystemInfo getComputerInformation(String hostName, Hashtable outputTable) {
		 Vector dataVector=(Vector)outputTable.get("hostname");
		 LinuxDiscoveryParser parserObject=LinuxDiscoveryParser.getInstance();
		 ComputerSystemInfo computerInformation=new ComputerSystemInfo();
		 String computerName="";
		if (dataVector != null) {
			String outputLine=(String) dataVector.elementAt(0);
	        // Hostnames that start with "localhost" or contain "unknown", "Unknown" or
	        // "no_computer" are placeholders. The hostName passed in by the caller is used
	        // instead.
	        if(outputLine.startsWith("localhost")||outputLine.indexOf("unknown")!=-1||outputLine.indexOf("Unknown")!=-1||(outputLine.indexOf("no_computer")!=-1)){
	        	computerName=hostName+"";
	        }
	        else{
	        	computerName=outputLine+"";
	        }
	    	computerInformation.setName(computerName);
				
			
			dataVector = (Vector)outputTable.get("getconf CS_MACHINE_SERIAL");
			if(parserObject.validateDataVector(dataVector))
	        {
	            outputLine =(String) dataVector.get(0);
	        	if (outputLine.indexOf("getconf") != -1) {
	                if(dataVector.size() > 1) 
	                    outputLine =(String) dataVector.get(1);
	                else outputLine ="";
	            }
	        	String serialNumber="";
	            serialNumber = parserObject.getData(outputLine,null,0);
	            computerInformation.setServiceTag(serialNumber);
			}
			
			dataVector = (Vector)outputTable.get("getconf MACHINE_MODEL");
			if(parserObject.validateDataVector(dataVector))
	        {	
				
				outputLine =(String) dataVector.get(0);
	        	if (outputLine.indexOf("getconf") != -1) {
	        		logger.log(Level.INFO, "dataVector.size() "+dataVector.size());
	                if(dataVector.size() > 1) 
	                    outputLine =(String) dataVector.get(1);
	                else outputLine ="";
	            }
	        	String model="";
	            model = parserObject.getData(outputLine,"",0);
	            computerInformation.setModel(model);
	        }
			// The manufacturer is a fixed string, set for every host whose hostname output was
			// present.
			computerInformation.setManufacturer("Hewlett-Packard");
		    
			/** To Get the Computer information through BiOS details */
	    	dataVector = (Vector)outputTable.get("/usr/contrib/bin/machinfo -v");
			if(parserObject.validateDataVector(dataVector))
	        {
				String totalPhysicalMemory;
				// Starts at index 1, so the first machinfo line is never checked for memory or
				// version.
				for(int x=1; x<dataVector.size(); x++)
	            {
					String outputline=(String) dataVector.elementAt(x);
					 outputLine = outputline.trim();
					if(outputline.indexOf("Memory:")!=-1){
						// The first run of digits surrounded by whitespace is read as megabytes
						// and converted to bytes. Example: "Memory: 8164 MB" gives 8164 × 1024 ×
						// 1024 = 8560574464.
						Pattern pattern = Pattern.compile("\\s[0-9]+\\s");
				        Matcher matcher = pattern.matcher(outputline);
				        String memInMbytes="";
				       if (matcher.find())
				       {
				    	   memInMbytes=matcher.group(0).toString();
				    	   if(memInMbytes!=""){
				    		   Long totalPhysicalMem =(Long.parseLong(memInMbytes.trim()))*1024*1024;
				    		   totalPhysicalMemory = totalPhysicalMem.toString();
				    		   computerInformation.setTotalPhysicalMemory(totalPhysicalMemory);
				    	   }
				       }
					}
					/** To get the Bios version from machinfo -v command */
					String osVersion="";
		    		// Reads the text after a capitalised "Word:" label when it starts with an
		    		// uppercase word followed by whitespace. Each matching "Version:" line
		    		// overwrites the previous BIOS version, so the last match wins.
		    		if(outputLine.indexOf("Version:")!=-1){
		    			Pattern.compile("");
		    			Pattern re = Pattern.compile("([A-Z][a-z]+:)\\s+([A-Z]+\\s+.*)");
		    			Matcher m = re.matcher(outputLine);
		    			if (m.find()) {
		    				if(m.groupCount() >= 2)
		    				 osVersion = m.group(2).toString();
		    			}
		    			
		    			if(!"".equals(osVersion))
						{
							computerInformation.setBiosVersion(osVersion);
						}
		    		}
				}
	        }
			
			/** To get the BIOS version and Bios Date from print manifest command */
			dataVector = (Vector)outputTable.get("/opt/ignite/bin/print_manifest");
			// The print_manifest block runs only when there are at least two lines. It then
			// overwrites the BIOS version with the Ignite-UX revision text, replacing any value
			// taken from machinfo, even when that lookup returns nothing.
			if(dataVector!=null && dataVector.size()>1)
	        {
			    String biosRevision;
		    	 String biosDate;
		    	outputLine = parserObject.getOutputLine(dataVector,"It was created with Ignite-UX revision");
		    	biosRevision=parserObject.getData(parserObject.getOutputLine(dataVector,"It was created with Ignite-UX revision"),"It was created with Ignite-UX revision",0);
		    	
		    			computerInformation.setBiosVersion(biosRevision);
		    	
				outputLine = parserObject.getOutputLine(dataVector,"The system was created");
		    	biosDate = "-";
		        if(outputLine != null)
		    	{
		        	// The date is the text after "created" with the last 13 characters cut off.
		        	// Commas are then removed and spaces become slashes. It stays "-" when no "The
		        	// system was created" line exists.
		        	biosDate=outputLine.substring(outputLine.indexOf("created")+7,outputLine.length()-13).trim();
		        	biosDate= biosDate.replace(",","").replace(" ","/");
		    	}
			    computerInformation.setBiosDate(biosDate);
	        }

			/** To get the last logged in user from who -s command */
			dataVector = (Vector)outputTable.get("who -s | tail -1 | awk {'print $1'}");
			if(parserObject.validateDataVector(dataVector))
	        {	
	        	String setUserName="";
	        	// The user name is the first token of the first line, i.e. the user field left by
	        	// the who | tail | awk pipeline.
	        	setUserName = parserObject.getData((String) dataVector.get(0),"",0);
	        	computerInformation.setUserName(setUserName.trim());
	        }	    
	    }
	    return computerInformation;
	}
	
	/**
	 * Collects one NetworkInfo per interface, first from ifconfig output. If no interface with an
	 * address is found there, it falls back to netstat -in, where MAC addresses are recorded as
	 * "-".
	 */
	public ArrayList getNICInformation(Hashtable outputTable) throws Exception
    { 
        ArrayList nwArrayList = new ArrayList();
        LinuxDiscoveryParser parserObject=LinuxDiscoveryParser.getInstance();         
        Vector dataVector=(Vector)outputTable.get("lanscan");
        
        //Command for getting thru loop
        String command = "for i in `lanscan -i | awk '{print $1}'`; do ifconfig $i; done";
        
        boolean tryNetstat = true;
        
        // The "lanscan" entry is read first. When it is absent, the output of the lanscan/ifconfig
        // loop command is used instead.
        if(dataVector == null)
        {
        	dataVector = (Vector)outputTable.get(command);
        }
                
        Vector macAddressVector=(Vector)outputTable.get("/usr/sbin/lanscan -ai");
        String nicName = null;
        String ipAddress = null; 
        String subnetMask = null;
        String gateway = null;        
        String macAddress = null;  
        NetworkInfo networkInformation=null;
        String outputLine=null;
        String macOutputLine=null;
        int nindex=0;
        int mindex=0;
        if(parserObject.validateDataVector(dataVector)){
        for(int i=0; i<dataVector.size(); i++) {
            outputLine=(String)dataVector.get(i);
            logger.log(Level.INFO, "outputLine: "+outputLine);
            // Shell "not found" text means the loop produced no usable output, so parsing stops at
            // that line.
            if(outputLine.indexOf("not found")!=-1){
            	break;
            }
            if(outputLine.indexOf("inet")!=-1) {
                networkInformation = new NetworkInfo(); 
                // On an "inet" line, tokens 1, 3 and 5 are taken as the address, the netmask and
                // the value stored as gateway. Only the hex mask "ffff0000" is converted to dotted
                // form; other masks are stored as printed.
                ipAddress = parserObject.getData(outputLine," ",1);                
                subnetMask = parserObject.getData(outputLine,null,3);
                gateway = parserObject.getData(outputLine,null,5);                
                networkInformation.setIpAddress(ipAddress);
                if("ffff0000".equalsIgnoreCase(subnetMask))
                	subnetMask = parserObject.convertHexToValidIP(subnetMask);
                networkInformation.setSubnet(subnetMask);
                networkInformation.setGateway(gateway);
                // The MAC line is matched by position: an inet line at index i maps to lanscan
                // line (i+1)/2 − 1. Index 1 maps to 0 and index 3 to 1, which assumes two ifconfig
                // lines per interface. Out-of-range indexes leave the MAC unset.
                nindex=i+1;
                mindex=(nindex/2)-1;
                if(parserObject.validateDataVector(macAddressVector))
                {
                    if(mindex >= 0 && mindex < macAddressVector.size())
                    {
                        macOutputLine=(String)macAddressVector.get(mindex);
                        macAddress=parserObject.getData(macOutputLine,null,0);
                        macAddress = parserObject.formatMacAddress(macAddress);
                        networkInformation.setMacAddress(macAddress);
                    }
                }
                // Once any interface with an address is added, the netstat fallback is skipped.
                if(ipAddress!=null)
                {
                	tryNetstat = false;
                    nwArrayList.add(networkInformation);                    
                }                    
            }
        }
        }
        
        logger.log(Level.INFO, "tryNetstat: "+tryNetstat);
        if(tryNetstat){
        	logger.log(Level.INFO, "going to try with netstat");
        	dataVector=(Vector)outputTable.get("netstat -in");
        	if(parserObject.validateDataVector(dataVector))
        	{
	    		int l = dataVector.size();
	    		for(int i=0 ; i < l ; i++ ) 
	    		{	
		    		String line = (String) dataVector.get(i);
		    		
		    		if(line != null && !"".equals((line=line.trim())))
		    		{
		    			// Skips the header line, which starts with "Name ", and loopback lines,
		    			// which start with "lo".
		    			if(line.indexOf("Name ")== 0 || line.indexOf("lo")==0)
		    				continue;
		    			
		    			String words[] = line.split("\\s+");
		    			if(words.length>=4)
		    			{
		    				// In a netstat -in row, column 2 is the network and column 3 the
		    				// address. The subnet is the default mask derived from the network; if
		    				// that lookup throws, the subnet is not set.
		    				ipAddress = words[3];
		    				String networkId = words[2];
		    				networkInformation=new NetworkInfo();
	    	                networkInformation.setIpAddress(ipAddress);
	    	                networkInformation.setMacAddress("-");
	    	                try
	    	                {
	    	                	subnetMask = IpUtil.getDefaultNetMask(networkId);	
	    	                }
	    	                catch(Exception e)
	    	                {
	    	                	logger.log(Level.INFO, "Exception while getting subNetMask: "+e.getMessage());	    	                	
	    	                }
	    	                logger.log(Level.INFO, "ipAddress: "+ipAddress);
	    	                logger.log(Level.INFO, "subnetMask: "+subnetMask);
	    	                if(subnetMask!=null)
	    	                {
	    	                	networkInformation.setSubnet(subnetMask);
	    	                }
	    	                nwArrayList.add(networkInformation);  
	    	                // These are reset so that one row's values are never carried into the
	    	                // next row.
	    	                ipAddress = null;
	    	                subnetMask = null;
		    			}
		    		}
	    		}         		
	    	}   	
        }
        return nwArrayList;
    }
	
	/**
	 * Reads the print_manifest section from "Storage devices" up to "I/O Interfaces" and makes one
	 * entry for each line that mentions "Mb".
	 */
	public ArrayList getHardDiskInfo(Hashtable outputTable){
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList hardDiskInfoList = new ArrayList();
		Vector dataVector = (Vector)outputTable.get("/opt/ignite/bin/print_manifest");
		String hdModel="";
		String hdManufacturer="";
		dataVector = getLinesBetween(dataVector, "Storage devices", "I/O Interfaces");
		if(parserObject.validateDataVector(dataVector))
		{
			for(int i=0;i<dataVector.size();i++)
			{
				String outputLine = (String) dataVector.get(i);
				if(outputLine.indexOf("Mb") != -1)
				{
					Properties prop = new Properties();
					String hdSize = "";
					hdModel = "";
					hdManufacturer = "";
					// Example: "VENDOR MODEL1 70007 Mb" gives model "VENDOR MODEL1" and size 70007
					// × 1024 = 71687168, and the first token "VENDOR" is taken as the
					// manufacturer. If a line contains "Mb" but does not match the pattern, hdSize
					// stays empty and Long.parseLong throws NumberFormatException out of the
					// method.
					Pattern re = Pattern.compile("(.*)\\s+([0-9]+)\\s+(Mb)");
					Matcher m = re.matcher(outputLine);
					while (m.find())
					{ 
						if(m.groupCount() >= 2){						
							hdModel = m.group(1);
							hdSize = m.group(2);
						}
					}
					Long size = Long.parseLong(hdSize.trim())*1024;
					prop.put("HDSize",size.toString());
					prop.put("HDModel",hdModel.trim());
					hdManufacturer = parserObject.getData(outputLine, null, 0).trim();
					prop.put("HDManufacturer",hdManufacturer);
					hardDiskInfoList.add(prop);
				}
			}
		}
		return hardDiskInfoList;
	}
	
	public Vector getLinesBetween(Vector dataVector, String startString, String endString)
    {
        int size = dataVector == null ? 0 : dataVector.size();
        Vector finalVector = new Vector();
        String outputLine=null;
        int startIndex=0;
        int endIndex=0;
        LinuxDiscoveryParser parserObject=LinuxDiscoveryParser.getInstance();
        if (parserObject.validateDataVector(dataVector)) {
            for (int i = 0; i < size; i++) {
                outputLine = (String) dataVector.get(i);
                if (outputLine.indexOf(startString) != -1)
                    startIndex=i;
                if (outputLine.indexOf(endString) != -1)
                    endIndex = i;
            }
            for (int x = startIndex;x < endIndex; x++) {
                outputLine = (String) dataVector.get(x);
                finalVector.add(outputLine);
            }
        }
        return finalVector;
    }
	
	/**
	 * Skips the first two ioscan lines, header and separator, and converts every remaining line
	 * into Description, Name, Manufacturer and Driver. A line whose token count is not 3, 4 or 5
	 * parses to an empty Properties. Putting its null values then throws NullPointerException,
	 * because Properties rejects nulls.
	 */
	public ArrayList getPhysicalDriveInformation(Hashtable outputTable){
		Vector dataVector = (Vector)outputTable.get("/usr/sbin/ioscan -C disk");
		String outputLine = null;
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Properties diskProp = null;
		ArrayList physicalDriveArrayList = new ArrayList();
		Properties driveProp = null;
		if(parserObject.validateDataVector(dataVector))
		{
			for(int i=2;i<dataVector.size();i++)
			{
				diskProp = new Properties();
				outputLine = (String) dataVector.get(i);
				driveProp = getParsedDriveInfo(outputLine);
				diskProp.put("Description", driveProp.getProperty("Description"));
				diskProp.put("Name", driveProp.getProperty("Name"));
				diskProp.put("Manufacturer", driveProp.getProperty("Manufacturer"));
				diskProp.put("Driver", driveProp.getProperty("Driver"));
				physicalDriveArrayList.add(diskProp);
			}
		}
		return physicalDriveArrayList;
		
	}
	
	/**
	 * Maps tokens by count. With 3 tokens they are driver, description and name, and the
	 * manufacturer is "-". With 4 tokens, a last token of "Volume" is joined to the name;
	 * otherwise token 2 is the manufacturer and token 3 the name. With 5 tokens, tokens 3 and 4
	 * together form the name.
	 */
	private Properties  getParsedDriveInfo(String outputLine){
		Properties driveProp = new Properties();
		Vector dVector = new Vector();
		StringTokenizer token = new StringTokenizer(outputLine);
			if(token.countTokens() == 3)
			{
				for(int j=0;j<3;j++)
				{
					dVector.add(token.nextToken());
				}
				driveProp.put("Driver",dVector.get(0));
				driveProp.put("Description",dVector.get(1));
				driveProp.put("Manufacturer","-");
				driveProp.put("Name",dVector.get(2));
			}
			else if(token.countTokens() == 4)
			{
				for(int j=0;j<4;j++)
				{
					dVector.add(token.nextToken());
				}
				if("Volume".equalsIgnoreCase((String)dVector.get(3)))
				{
					driveProp.put("Driver",dVector.get(0));
					driveProp.put("Description",dVector.get(1));
					driveProp.put("Manufacturer","-");
					driveProp.put("Name",dVector.get(2)+" "+dVector.get(3));
				}
				else
				{
					driveProp.put("Driver",dVector.get(0));
					driveProp.put("Description",dVector.get(1));
					driveProp.put("Manufacturer",dVector.get(2));
					driveProp.put("Name",dVector.get(3));
					
				}
			}
			else if(token.countTokens() == 5){
				for(int j=0;j<5;j++)
				{
					dVector.add(token.nextToken());
				}
				driveProp.put("Driver",dVector.get(0));
				driveProp.put("Description",dVector.get(1));
				driveProp.put("Manufacturer",dVector.get(2));
				driveProp.put("Name",dVector.get(3)+" "+dVector.get(4));
			}
		
		return driveProp;
	}

}
