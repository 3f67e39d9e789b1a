/*
 * Turns the captured text output of Solaris system commands into asset records: operating system
 * details, computer identity and firmware, processors, network interfaces, disk partitions,
 * physical drives, USB modules and memory modules. getCommandTable supplies the commands. Each
 * getter later receives a table mapping every command string to a Vector of its output lines, so a
 * lookup key must match a command string character for character. The getters share no state and
 * may be called in any order; each builds a fresh result and reads fields through the
 * LinuxDiscoveryParser singleton. The computer, CPU and memory getters prefer smbios output and
 * fall back to prtdiag, psrinfo or prtfru output when its first line reports an error. Exceptions
 * raised while parsing are logged, and whatever was gathered up to that point is returned.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.common.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no per-instance data; every getter receives its input through the output-table argument.
 */
public class SolarisDataCollectionUtil {

	private static Logger logger = Logger.getLogger(SolarisDataCollectionUtil.class.getName());
	/**
	 * Shared instance, created by the first call to getInstance and reused afterwards.
	 */
	private static SolarisDataCollectionUtil linuxDataCollectionUtilObject = null;

	/**
	 * To get the Single instance of SolarisDataCollectionUtil
	 * @return Instance of the SolarisDataCollectionUtil
	 */
	public static synchronized SolarisDataCollectionUtil getInstance() {
		// The method is synchronized, so concurrent first calls cannot each create an instance;
		// after the first call the same object is always returned.
		if (linuxDataCollectionUtilObject == null) {
			linuxDataCollectionUtilObject = new SolarisDataCollectionUtil();
		}
		return linuxDataCollectionUtilObject;
	}
/*
 * Returns the table of commands to run, mapped to their keys.
 */
	public Hashtable getCommandTable() {
		// Builds a new table on every call, keyed by the exact command string with a category
		// label as value. The getters look output up by these same strings, including the double
		// space in the modinfo command and the backquoted uname -i, so a key edited here must be
		// edited in the matching getter too. Values need not be unique: psrinfo -v and psrinfo -pv
		// both map to CPU_Information, which is harmless because their keys differ.
		Hashtable commandTable = new Hashtable();
		commandTable.put("uname -s", "OS_Category");
		commandTable.put("uname -a", "OS_Information");
		commandTable.put("/usr/sbin/prtconf | grep 'Memory size'", "Memory_Information");
		commandTable.put("cat /etc/nodename", "Computer_Information");
		commandTable.put("hostname", "Computer_Information1");
		commandTable.put("sneep -T", "ServiceTag_INFO2");
		commandTable.put("/usr/sbin/prtconf -pv | grep banner-name", "Computer_Model_details");
		// Its first line is parsed as an integer processor count by getCPUInformation.
		commandTable.put("/usr/sbin/psrinfo -p", "CPU_Information_count");
		commandTable.put("/usr/sbin/psrinfo -v", "CPU_Information");
		commandTable.put("/usr/sbin/psrinfo -pv", "CPU_Information");		
		commandTable.put("cat /etc/release", "CPU_Information1");
		commandTable.put("iostat -En", "IDE-disk list"); // For getting disk drive (physical) information
		commandTable.put("df -k", "Disk_Space"); // for getting Disk partition information	
		// Without -v, prtdiag's first line supplies the manufacturer in getComputerInformation and
		// its network line supplies the NIC name in getNICInformation.
		commandTable.put("/usr/platform/`uname -i`/sbin/prtdiag", "NIC_Name");
		commandTable.put("/sbin/ifconfig -a", "NIC_Info");
		// These three prtdiag -v variants are tried in turn by getComputerInformation when an
		// earlier one gives nothing usable.
		commandTable.put("/usr/platform/`uname -i`/sbin/prtdiag -v", "BIOS_INFO");
		commandTable.put("/usr/sbin/prtdiag -v", "Bios_INFO");
		commandTable.put("/sbin/prtdiag -v", "BIOS_INFO2");	
		commandTable.put("/usr/platform/`uname -i`/sbin/eeprom | grep -i 'serial'", "ServiceTag_INFO");
		commandTable.put("uname -X | grep 'Serial'", "ServiceTag_Info2");				
		commandTable.put("/usr/sbin/modinfo  | grep -i usb", "USB_Contoller");
		commandTable.put("vmstat", "Virtual_MemoryInfo");
		commandTable.put("smbios", "Total_System_Info");
		commandTable.put("/usr/sbin/prtfru -x", "Memory_Module_Info");	
		return commandTable;
	}
	/**
	 * To retrieve the operating system information details from the command output table.
	 * @param outputTable contains the output of each command, keyed by the command
	 * @return instance of the OperatingSystemInfo object.
	 */	
	public OperatingSystemInfo getOSInformation(Hashtable outputTable) {
		//Initialising the variables.
		String osName = null;
		// Both values stay null unless the first uname -a line parses, and the setters below are
		// skipped for null.
		String osVersion = null;
		OperatingSystemInfo osInformation = new OperatingSystemInfo();
		//getting the Single instance of LinuxDiscoveryParser
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		//getting the data vector for the command.
		Vector dataVector = (Vector) outputTable.get("uname -a");
		try {
			if (dataVector != null && !dataVector.isEmpty()) {
				String outputLine = (String) dataVector.elementAt(0);
				if (outputLine.indexOf("No such file or directory") == -1
					&& outputLine != null) {
					// The name is getData field 0, and the version is field 2 followed by field 3
					// in parentheses; for a line whose fields are A B C D this gives name A and
					// version "C (D)".
					osName = parserObject.getData(outputLine, null, 0);
					osVersion =
						parserObject.getData(outputLine, null, 2)
							+ " ("
							+ parserObject.getData(outputLine, null, 3)
							+ ")";
				}
			}
			if (osName != null) {
				osInformation.setName(osName);
			}
			if (osVersion != null) {
				osInformation.setVersion(osVersion);
			}
			// Memory size is field 2 multiplied by 1024, and every matching line is processed, so
			// the last one wins: 4096 is stored as 4194304. If the field is not a number, the
			// exception is swallowed and the raw text is stored unchanged.
			dataVector = (Vector) outputTable.get("/usr/sbin/prtconf | grep 'Memory size'");
			if (dataVector != null) {
				String outputLine = null;
				for (int i = 0; i < dataVector.size(); i++) {
					outputLine = (String) dataVector.elementAt(i);
					if (outputLine != null && outputLine.indexOf("Memory size") != -1) {
						String totalPhysicalMemory = parserObject.getData(outputLine, null, 2);
						try {
						long l =(new Long(totalPhysicalMemory)).longValue()*1024;
						totalPhysicalMemory=l+"";
						} catch (Exception e) {System.out.println("Debug is need :::");}
						osInformation.setTotalPhysicalMemory(totalPhysicalMemory);
					}
				}
			}
			dataVector = (Vector) outputTable.get("vmstat");
			if (dataVector != null && dataVector.size() > 2 ) {
				String outputLine = (String) dataVector.elementAt(1);
				if (outputLine.indexOf("swap") != -1) {
					outputLine = (String) dataVector.elementAt(2);
					String totalVirtualMemory = parserObject.getData(outputLine, null, 3);
					osInformation.setTotalVirtualMemory(totalVirtualMemory);
					String freeVirtualMemory = parserObject.getData(outputLine, null, 4);
					osInformation.setFreeVirtualMemory(freeVirtualMemory);
				}
	  	 	}
			
		} catch (Exception exp) {
			// Fields set before the failure stay on osInformation, which is still returned below.
			logger.log(Level.INFO, "Exception occurred while parsing OSInformation "+exp.getMessage());
			exp.printStackTrace();
			logger.log(Level.INFO, "DEBUG: Output for the command uname -a" + dataVector);
		}
		return osInformation;
	}

	/**
	 * To get the computer system information details.
	 * @return Instance of the ComputerSystemInfo.
	 * @param hostName host name used when the commands give no usable computer name.
	 * @param outputTable contains the output of each command, keyed by the command.
	 */
	public ComputerSystemInfo getComputerInformation(String hostName, Hashtable outputTable) {

		// The node name output is used first; only when its first line reports a missing file does
		// the hostname command's output replace it.
		Vector dataVector = (Vector) outputTable.get("cat /etc/nodename");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ComputerSystemInfo computerInformation = new ComputerSystemInfo();
		String computerName = "";
		if (dataVector != null && dataVector.size() >= 1) {
			String outputLine = (String) dataVector.elementAt(0);
			//if cat /etc/nodename returns an error, get the computer name from the hostname command
			if (outputLine.indexOf("No such file or directory") != -1) {
				logger.log(Level.INFO, "Getting the hostname from the hostname command "+dataVector);
				dataVector = (Vector) outputTable.get("hostname");
			}
		}
		try {
			if (dataVector != null) {
				String outputLine = (String) dataVector.elementAt(0);
				if (outputLine.indexOf("No such file or directory") == -1) {
					// A line of the form HOSTNAME=value yields the text after the first '=', so
					// HOSTNAME=box1 gives box1. Otherwise the whole line is used, unless it
					// contains unknown in any case, in which case the hostName argument is used.
					// If neither output vector exists, the name stays empty.
					if (outputLine.indexOf("HOSTNAME") != -1) {
						int Startindex = outputLine.indexOf("=");
						computerName = outputLine.substring(Startindex + 1, outputLine.length()) + "";
					}
					else if(outputLine.toLowerCase().indexOf("unknown")==-1){
						computerName = outputLine + "";
					}
					else {
						computerName=hostName+"";
					}
				}
				else {
					//fall back to the given host name
					computerName=hostName;
				}
			}
			//Setting the computer name.
			computerInformation.setName(computerName);
			dataVector = (Vector) outputTable.get("smbios");
			// From here on, smbios output decides the route, and its entry must be present: a
			// missing entry makes this line throw, control goes to the catch block, and only the
			// name set above is kept. A first line containing any of the four phrases tested sends
			// parsing to the prtdiag, eeprom, banner-name and prtconf steps in the else branch.
			String outputLine1= (String) dataVector.get(0);
			if(outputLine1 != null && outputLine1.indexOf("cannot open") == -1 &&  outputLine1.indexOf("not found") == -1
	    		&& outputLine1.indexOf("execute permission denied") == -1 && outputLine1.indexOf("failed to load SMBIOS") ==-1) {
                for(int i=0;i<dataVector.size();i++){
                	String outputLine = (String) dataVector.get(i);
                    if(outputLine.trim().equals("")) {
                    	continue;
                    }
                    else if(outputLine.indexOf("(BIOS information)")!= -1 ) {
                        // The BIOS section is read from the six lines after its header, each split
                        // at ':'; the version is the trimmed text after the colon.
                        for(int j=i+1; j< i+7; j++) {
                            outputLine=(String) dataVector.get(j);
                            if(outputLine.trim().equals("")) {
                            	continue;
                            }
                            String tagName =parserObject.getData(outputLine,":",0);
                            String value = parserObject.getData(outputLine,":",1);
                            if(tagName.indexOf("Version") != -1) {
                            computerInformation.setBiosVersion(value.trim());}
                            if(tagName.indexOf("Release Date") != -1 && value.indexOf("/") >0) {
                            // A release date x/y/z is rearranged so its last part comes first,
                            // giving z/x/y. Values with no '/' after their first character are
                            // skipped.
                            String date = value.substring(value.lastIndexOf("/")+1)+"/"+value.substring(0, value.lastIndexOf("/"));
                            computerInformation.setBiosDate(date);}
                        }
                    }
                }	
                for(int i=0;i<dataVector.size();i++){
                	String outputLine = (String) dataVector.get(i);
                    if(outputLine.trim().equals("")) {
                    	continue;
                    }
                    else if(outputLine.indexOf("(system information)")!= -1 ) {
                        // Unlike the BIOS scan, this window starts at the header line itself and
                        // covers seven lines; Manufacturer, Product and Serial Number fill the
                        // manufacturer, model and service tag.
                        for(int j=i; j< i+7; j++) {
                            outputLine=(String) dataVector.get(j);
                            if(outputLine.trim().equals("")) {
                            	continue;
                            } 
                            String tagName =parserObject.getData(outputLine,":",0);
                            String value = parserObject.getData(outputLine,":",1);
                            if(tagName.indexOf("Manufacturer")!= -1) {
                                computerInformation.setManufacturer(value.trim());
                            }
                            if(tagName.indexOf("Product") !=-1){
                                computerInformation.setModel(value.trim());
                            }
                            if(tagName.indexOf("Serial Number")!= -1 ) {
                              computerInformation.setServiceTag(value.trim());
                            }
                         }
                     }
                   }                       
               }
			else {
            // Everything in this else branch, down to the regex memory block, runs only when
            // smbios reported an error.
            dataVector = (Vector) outputTable.get("/usr/platform/`uname -i`/sbin/prtdiag -v");
			// When the platform-specific prtdiag result is absent or holds a single line,
			// /usr/sbin/prtdiag -v is used instead.
			if (dataVector == null || dataVector.size() == 1) {
				dataVector = (Vector) outputTable.get("/usr/sbin/prtdiag -v");
			}
			if (dataVector != null) {
				boolean biosInfoStart = false;
				int indexOfPromRevision = 0;
				for (int x = 1; x < dataVector.size(); x++) {
					String outputLine = (String) dataVector.elementAt(x);
					outputLine = outputLine.trim();
					if (outputLine.indexOf("PROM revisions") != -1) {
						biosInfoStart = true;
						indexOfPromRevision = x + 2;
						if(indexOfPromRevision <= dataVector.size()){
             						outputLine = (String) dataVector.elementAt(indexOfPromRevision);
             						if(outputLine.trim().equals("")){
             							indexOfPromRevision++;
             						}
           					 }
					}
				}
				if (biosInfoStart && indexOfPromRevision != 0 && indexOfPromRevision <= dataVector.size()) {
					String outputLine = (String) dataVector.elementAt(indexOfPromRevision);
					// The version is field 1 unless it lacks a '.', in which case field 3 is used;
					// the date is field 2 unless it lacks a '/', in which case field 4 is used.
					String biosVersion = parserObject.getData(outputLine, null, 1);
					if(biosVersion != null && !biosVersion.contains("."))
						biosVersion = parserObject.getData(outputLine, null, 3);
					if(biosVersion != null) {
						computerInformation.setBiosVersion(biosVersion.trim());
					}
					String biosDate = parserObject.getData(outputLine, null, 2);
					if(biosDate != null && !biosDate.contains("/"))
						biosDate = parserObject.getData(outputLine, null, 4);
					if(biosDate != null) {
						computerInformation.setBiosDate(biosDate.trim());
					}
				}
				// If no version was found, or the version is "-", the first line matching "OBP "
				// is used. It is searched for in the chosen prtdiag output, then in /sbin/prtdiag
				// -v, and the literal string "null" counts as no match. Fields 1 and 2 of that
				// line, split on spaces, become the version and date.
				if(computerInformation.getBiosVersion() == null || "-".equals(computerInformation.getBiosVersion())) {
					String biosInfo = parserObject.getOutputLine(dataVector, "OBP ");
					if(biosInfo == null || "null".equals(biosInfo)) {
						dataVector = (Vector) outputTable.get("/sbin/prtdiag -v");
						if(parserObject.validateDataVector(dataVector))
						biosInfo = parserObject.getOutputLine(dataVector, "OBP ");
					}
					if(biosInfo != null && !"".equals(biosInfo) && biosInfo.length() >=5) {
						String biosVersion = parserObject.getData(biosInfo, " ", 1);
	         				String biosDate = parserObject.getData(biosInfo, " ", 2);
	         				computerInformation.setBiosVersion(biosVersion);
	         				computerInformation.setBiosDate(biosDate);
					}
				}
			}
			// The eeprom serial line is preferred, and uname -X is used when eeprom gave no lines.
			// The first line is rejected when it is empty or contains data not available, unknown
			// or a missing-file message. Otherwise the trimmed text after its first ':' becomes
			// the service tag, so Serial: ABC gives ABC.
			dataVector = (Vector) outputTable.get("/usr/platform/`uname -i`/sbin/eeprom | grep -i 'serial'");			
			if (dataVector == null || dataVector.size() == 0) {
				dataVector = (Vector) outputTable.get("uname -X | grep 'Serial'");
			}
			if (dataVector != null && dataVector.size() != 0) {
				String outputLine = (String) dataVector.elementAt(0);
				if (!outputLine.equals("")
					&& outputLine.indexOf("data not available") == -1 
					&& outputLine.indexOf("unknown") == -1
					&& outputLine.indexOf("No such file or directory") == -1) {
					int index = outputLine.indexOf(":");
					int outputLineLength = outputLine.length();
					if (index != -1) {
						String serialNumber = outputLine.substring(index + 1, outputLineLength);
						computerInformation.setServiceTag(serialNumber.trim());
					}
				}
			}
			// The banner-name value (field 1 when split on ':') has its first and last characters
			// removed before becoming the model. When prtconf gave no lines, field 6 of the first
			// uname -a line is used instead.
			dataVector = (Vector) outputTable.get("/usr/sbin/prtconf -pv | grep banner-name");
			if (dataVector != null && !dataVector.isEmpty()) {
				String outputLine = (String) dataVector.elementAt(0);
				if (outputLine != null && outputLine.indexOf("banner-name:") != -1) {
					String prodName = parserObject.getData(outputLine, ":", 1);
					if(prodName != null) {
						computerInformation.setModel(prodName.substring(1,prodName.length()-1));
					}
				}
			}else{
               		dataVector = (Vector) outputTable.get("uname -a");
               		if(dataVector != null){
                  			String outputLine = (String) dataVector.elementAt(0);
                  			if(outputLine != null )
                  			{
                     				String prodName=parserObject.getData(outputLine, null, 6);
                     				computerInformation.setModel(prodName.trim());
                  			}
               		}}
			// The manufacturer is fields 2 and 3 of the first prtdiag line, joined by a space, but
			// only when that line contains System Configuration.
			dataVector = (Vector) outputTable.get("/usr/platform/`uname -i`/sbin/prtdiag");
			if (dataVector != null && !dataVector.isEmpty()) {
				String outputLine = (String) dataVector.elementAt(0);
				if (outputLine != null && outputLine.indexOf("System Configuration") != -1) {
					String manufacturer = parserObject.getData(outputLine, null, 2) + " " + parserObject.getData(outputLine, null, 3);
					computerInformation.setManufacturer(manufacturer.trim());
				}
			}
			// The first line matching "Memory size:", digits and "Megabytes" gives its first run
			// of digits multiplied by 1024, so 2048 Megabytes becomes 2097152. The break below
			// stops the loop after that first line.
			String patternStr = "Memory size:\\s+[0-9]+\\sMegabytes";
		    Pattern patternObj = Pattern.compile(patternStr);
			dataVector = (Vector) outputTable.get("/usr/sbin/prtconf | grep 'Memory size'");
			if (dataVector != null) {
				String outputLine = null;
				for (int i = 0; i < dataVector.size(); i++) {
					outputLine = (String) dataVector.elementAt(i);
						Matcher matc=patternObj.matcher(outputLine);	
						if(matc.find()){
						
						String patternStr2 = "[0-9]+";
		    			Pattern patternObj2 = Pattern.compile(patternStr2);
						Matcher m2=patternObj2.matcher(outputLine);	
								if (m2.find())
								{
									String totalPhysicalMemory = m2.group();
									try {
										long l =(new Long(totalPhysicalMemory)).longValue()*1024;
										totalPhysicalMemory=l+"";
									} catch (Exception e) {
										logger.log(Level.INFO, "DEBUG: is need :::");
									}
								computerInformation.setTotalPhysicalMemory(totalPhysicalMemory);
								}				
							break;
						}
					}
				}
			}
			// This block runs on both routes and after the one above, so for any line containing
			// Memory size its result replaces the earlier value. Here field 2 is multiplied by
			// 1024 twice: 2048 becomes 2147483648, which still fits a long. A non-numeric field
			// leaves the raw text.
			dataVector = (Vector) outputTable.get("/usr/sbin/prtconf | grep 'Memory size'");
			if (dataVector != null) {
				String outputLine = null;
				for (int i = 0; i < dataVector.size(); i++) {
					outputLine = (String) dataVector.elementAt(i);
					if (outputLine != null && outputLine.indexOf("Memory size") != -1) {
						String totalPhysicalMemory = parserObject.getData(outputLine, null, 2);
						try {
						long l = (new Long(totalPhysicalMemory)).longValue()*1024*1024;
						totalPhysicalMemory=l+"";
						} catch (Exception e) {logger.log(Level.INFO, ":Debug is need::");}
						computerInformation.setTotalPhysicalMemory(totalPhysicalMemory);
					}
				}
			}
			// sneep is consulted only when no service tag is set yet. The tag is field 2 when the
			// line is split on double quotes, and the literal unknown is ignored.
			if(computerInformation.getServiceTag() == null || "".equals(computerInformation.getServiceTag())) {
				dataVector = (Vector) outputTable.get("sneep -T");
				if (dataVector != null && !dataVector.isEmpty()) {
					String outputLine = (String) dataVector.elementAt(0);
					if (outputLine != null && outputLine.indexOf("No such file or directory") == -1) {
						String serviceTag = parserObject.getData(outputLine, "\"", 2);
						if(serviceTag != null && !"unknown".equals(serviceTag)) {
							computerInformation.setServiceTag(serviceTag);
						}
					}
				}
			}
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception occurred while parsing computerInformation "+exp.getMessage());
			exp.printStackTrace();
			logger.log(Level.INFO, "DEBUG: Output for the command " + dataVector);
		}
		return computerInformation;
	}
/**
 * To retrieve the CPU information using the command output table.
	 * @return An arraylist, containing Cpu information objects.
	 * @param outputTable which contains output of the particular command and corresponding key value.
	 */
	public ArrayList getCPUInformation(Hashtable outputTable) {
		//Insitalising the cpuArraylist
		ArrayList cpuArrayList = new ArrayList();
		//getting the Single instance of LinuxDiscoveryParser
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		//getting the data vector for the smbios command.
		Vector dataVector = (Vector) outputTable.get("smbios");
		try {
					// As in getComputerInformation, the smbios entry must exist. Its first line
					// decides between the smbios route and the psrinfo and prtdiag route below.
					String outputLine11= (String) dataVector.elementAt(0);
			if(outputLine11 != null && outputLine11.indexOf("cannot open") == -1 &&  outputLine11.indexOf("not found") == -1
				&& outputLine11.indexOf("execute permission denied") == -1 && outputLine11.indexOf("failed to load SMBIOS") ==-1) {
				System.out.println("Hi inside the processor info smbios info");
                int count=0;
                // The outer index advances by count, the number of lines the current step
                // consumed: one for a blank or unrelated line, and the number of lines read for a
                // processor block.
                for(int i=0;i<dataVector.size();i=i+count) {
                    Properties cpuProperty = new Properties();
                    String outputLine = (String) dataVector.elementAt(i);
                    count=0;
                    if(outputLine == null || outputLine.trim().equals("")) {
                    	count=1;
                    }
                    else if(outputLine.indexOf("(processor)")!= -1 ){
                    System.out.println("Hi inside the processor info smbios info11");
                    
                    // A processor block is read from up to 18 lines after its header and stops
                    // early at the next smbios record header, recognised by SIZE, ID and TYPE on
                    // one line. Manufacturer or Vendor, Version, CPUID and Maximum Speed fill the
                    // property set. For a speed containing MHz, only the text before MHz is kept,
                    // spaces included.
                    for(int j=i+1; j< i+19; j++) {
                            outputLine=(String) dataVector.elementAt(j);
                            count++;
                            if(outputLine == null || outputLine.trim().equals("")) {
                            	continue;
                            }
                            System.out.println("Hi inside the processor info smbios info2222");
                            if(outputLine.indexOf("SIZE")!= -1 && outputLine.indexOf("ID")!= -1 && outputLine.indexOf("TYPE")!= -1) {
                            	i=j;
                            	break;
                            }
                            String tagName =parserObject.getData(outputLine,":",0);
                            String value = parserObject.getData(outputLine,":",1);
                            if(tagName.indexOf("Manufacturer")!= -1 || tagName.indexOf("Vendor")!= -1) {
                                cpuProperty.put("CPUManufacturer", value);
                            }
                            if(tagName.indexOf("Version")!= -1) {
                                cpuProperty.put("CPUName", value);
                            }
                            if(tagName.indexOf("CPUID")!= -1) {
                                cpuProperty.put("CPUSerialNo", value);
                            }
                            if(tagName.indexOf("Maximum Speed") !=-1){
                            	if(value.indexOf("MHz") != -1){
                                cpuProperty.put("CPUSpeed", value.substring(0,value.indexOf("MHz")));
                            }
                            else {
                            	cpuProperty.put("CPUSpeed", value);
                            }
                            }
                        }
                        		// One property set is added per processor header, even if none of
                        		// its tags were found.
                        		cpuArrayList.add(cpuProperty);
                    }
                    else {
                    	count=1;
                    }
            	}	
             }
             else {
			// On the fallback route, the first line of psrinfo -p must be a plain integer. Any
			// other text throws NumberFormatException, which leaves the method through the catch
			// block. Detailed parsing runs only when the count is positive.
			int procCount = 0;
			Vector procCntVector = (Vector) outputTable.get("/usr/sbin/psrinfo -p");
			if (parserObject.validateDataVector(procCntVector)) {
				String cnt = (String) procCntVector.get(0);
				if (cnt != null) {
					procCount = Integer.parseInt(cnt);
				}
			}
			if (procCount > 0) {
				dataVector = (Vector) outputTable.get("/usr/sbin/psrinfo -pv");
				String line = "";
				if (parserObject.validateDataVector(dataVector)) {
					//get start of physical processor
					String startPhysicalProcStr = "The physical processor has ";
					int startIndex = -1;
					int endIndex = -1;
					ArrayList lstSupportedIPs = new ArrayList();
					StringBuffer sourceSB = new StringBuffer();
					ArrayList sourceLinesList = new ArrayList();
					boolean procStarts = false;
					Vector swDet = new Vector();
					// Each line containing "The physical processor has" opens a block that runs to
					// the next such line, or to the end of the output when findNextProcIndex
					// returns 0; one property set is added per block.
					for (int i = 0; i < dataVector.size(); i++) {
						line = (String) dataVector.get(i);
						line = line.trim();
						if (isProcessorDetailsExists(line)) {
							startIndex = i;
							endIndex = findNextProcIndex(dataVector, startIndex);
							if (endIndex < startIndex || endIndex == 0) {
								endIndex = dataVector.size();
							}
							swDet = parserObject.getLinesFromVector(dataVector, startIndex, endIndex);
							Properties prop = new Properties();
							for (int j = 0; j < swDet.size(); j++) {
								line = (String) swDet.get(j);
								line = line.trim();
								if (isProcessorDetailsExists(line)) {
									// The core count is characters 26 to 28, just after the
									// 26-character prefix. "The physical processor has 8 virtual
									// processors" gives " 8 " and then 8 after trimming, and a
									// two-digit count such as 12 also fits.
									String noOfCores = line.substring("The physical processor has".length(), 29);
									noOfCores = (noOfCores != null ? noOfCores.trim() : noOfCores);
									prop.put("NumberOfCores", noOfCores);
								}
								// A line containing MHz supplies the CPU name as the text before
								// its first '('. SPARC names get a fixed manufacturer string. For
								// x86 lines, the manufacturer is the word after the first '(' that
								// starts with a capital letter, so "(Abc family" gives Abc.
								if (line.indexOf("MHz") != -1) {
									String cpuDetails = line.substring(0, line.indexOf("("));
									prop.put("CPUName", cpuDetails);
									if (cpuDetails.indexOf("SPARC") != -1) {
										prop.put("CPUManufacturer", "Oracle");
									}else if(line.indexOf("x86") != -1){
										Pattern re = Pattern.compile("\\((([A-Z])\\w+)");
										Matcher m = re.matcher(line);
										if(m.find() && m.groupCount() > 1){
											prop.put("CPUManufacturer",m.group(1));
										}
									}
								}
								// Any line containing CPU sets the name to the whole trimmed line,
								// so a later match, or a line holding both CPU and MHz, leaves the
								// whole line as the name.
								if (line.indexOf("CPU") != -1) {
									prop.put("CPUName", line);
								}
								// The speed is the digit run after "clock ", so "clock 2400 MHz"
								// gives 2400; without such digits, an empty speed is stored.
								if (line.indexOf("clock") != -1) {
									Pattern regex = Pattern.compile("(clock)\\s([0-9]+).*");
									String cpuSpeed = "";
									Matcher matcher = regex.matcher(line);
									if (matcher.find() && matcher.groupCount()>1) {
										cpuSpeed = matcher.group(2);
									}
									prop.put("CPUSpeed", cpuSpeed);
								}
							}
							cpuArrayList.add(prop);
						}
					}
				}
			}
			// The prtdiag CPU table is used only when psrinfo produced no processor.
			if (cpuArrayList.size() == 0) {
				dataVector = (Vector) outputTable.get("/usr/platform/`uname -i`/sbin/prtdiag -v");
				if (dataVector != null && dataVector.size() == 1) {
					dataVector = (Vector) outputTable.get("/usr/sbin/prtdiag -v");
				}
				if (dataVector != null) {
					int indexOfCPUsHeader = 0;
					for (int i = 0; i < dataVector.size(); i++) {
						String outputLine = (String) dataVector.elementAt(i);
						if (outputLine.indexOf("CPUs") != -1) {
							indexOfCPUsHeader = i;
							break;
						}
					}
					// Data rows start four lines below the CPUs header. Dashed lines are skipped,
					// and the first line containing IO or =======, or a blank line, ends the table
					// and returns the list at once.
					for (int i = indexOfCPUsHeader + 4; i < dataVector.size(); i++) {
						Properties cpuProperty = new Properties();
						String outputLine = (String) dataVector.elementAt(i);
						if (outputLine.indexOf("----") != -1) {
							continue;
						}
						if (outputLine.indexOf("IO") != -1 || outputLine.indexOf("=======") != -1 || outputLine.trim().equals("")) {
							return cpuArrayList;
						} else {
							// The column headings come from the line two below the header, or from
							// the line three below when that line is not a dashed separator.
							String outputLine1 = (String) dataVector.elementAt(indexOfCPUsHeader + 2);
							String outputLine2 = (String) dataVector.elementAt(indexOfCPUsHeader + 3);
							if (outputLine2 != null && outputLine2.indexOf("----") == -1) {
								outputLine1 = outputLine2;
							}
							StringTokenizer outTok = new StringTokenizer(outputLine1);
							int indexOfSpeed = 3;
							int indexOfName = 4;
							int j = 0;
							// On the first data row the heading tokens are scanned: a token
							// containing Hz or Freq marks the speed column, and one containing
							// Implementation marks the name column. Otherwise positions 3 and 4
							// are used.
							if (indexOfCPUsHeader + 4 == i) {
								while (outTok.hasMoreTokens()) {
									String header = outTok.nextToken();
									if (header.indexOf("Hz") != -1 || header.indexOf("Freq") != -1) {
										indexOfSpeed = j;
									}
									if (header.indexOf("Implementation") != -1) {
										indexOfName = j;
									}
									j++;
								}
							}
							// When the heading line contains Status or Location, the name and
							// speed are fields 3 and 1 of the row. Otherwise the name comes from
							// the first prtdiag line, between its first '(' and the character
							// before its last ')', so "X (abc )" gives "abc". Such rows are added
							// only when that first line contains '('.
							if (outputLine1.indexOf("Status") != -1 || outputLine1.indexOf("Location") != -1) {
								String cpuName = parserObject.getData(outputLine, null, 3);
								cpuProperty.put("CPUName", cpuName);
								String cpuSpeed = parserObject.getData(outputLine, null, 1);
								cpuProperty.put("CPUSpeed", cpuSpeed);
								cpuArrayList.add(cpuProperty);
							} else {
								String firstOutputLine = (String) dataVector.elementAt(0);
								if (firstOutputLine.indexOf("(") != -1) {
									String cpuName;
									if (firstOutputLine.lastIndexOf(")") != -1) {
										cpuName = firstOutputLine.substring(firstOutputLine.indexOf("(") + 1, firstOutputLine.lastIndexOf(")") - 1);
									} else {
										cpuName = firstOutputLine.substring(firstOutputLine.indexOf("(") + 1, firstOutputLine.length() - 1);
									}
									cpuProperty.put("CPUName", cpuName);
									String cpuSpeed = parserObject.getData(outputLine, null, indexOfSpeed);
									cpuProperty.put("CPUSpeed", cpuSpeed);
									cpuArrayList.add(cpuProperty);
								}
							}
						}
					}
				}
			}
			}
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception occurred while parsing CPUInformation" + exp.getMessage());
			exp.printStackTrace();
			logger.log(Level.INFO, "DEBUG: Output vector for the command " + dataVector);
		}
		return cpuArrayList;
	}
	/*
	* To check whether the line matches the processor details pattern.
	* Returns true if matches otherwise false.
	*/
	public boolean isProcessorDetailsExists(String sourcestring) {

		// find() is used, so the phrase may appear anywhere in the line, not only at its start;
		// the pattern is compiled on each call.
		Pattern re = Pattern.compile("The physical processor has.*");
		Matcher m = re.matcher(sourcestring);
		if (m.find()) {
			return true;
		}
		else {
			return false;
		}
	}
	/*
	* To find the line no which matches the processor pattern , from the given line
	* returns line no if matches otherwise 0
	*/
	 public int findNextProcIndex (Vector vec,int begin) {
		// The search starts after begin and returns the first match. No match gives 0, which
		// getCPUInformation reads as running to the end; a real match is never 0 for a
		// non-negative begin, because the search starts at begin+1.
		int end = 0;
		String line="";
		for (int i=begin+1;i<vec.size();i++) {
			line = (String) vec.get(i);
			if(isProcessorDetailsExists(line)){
				end = i;
				break;
			}
		}
		return end;
	}
	/**
	 * To get the Network card information using the command output table.
	 * @return An arraylist , containing NetworkInfo objects.
	 * @param outputTable contains the output of the particular command and corresponding key value.
	 */
	public ArrayList getNICInformation(Hashtable outputTable) {
		
		//Initializing the NWarraylist
		ArrayList nwArrayList = new ArrayList();
		//getting the single instance of LinuxDiscoveryParser
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		String nicName = null;
		// One NIC name is read from prtdiag and given to every interface found below. When
		// getOutputLine finds a line for "Name +", the name is field 5 of the network line;
		// otherwise it is field 4.
		Vector dataVector = (Vector) outputTable.get("/usr/platform/`uname -i`/sbin/prtdiag");
		try {
			if (dataVector != null) {
				String outputLine;
				if (parserObject.getOutputLine(dataVector, "Name +") != null) {
					outputLine = parserObject.getData(parserObject.getOutputLine(dataVector, "network"), null, 5);
				}
				else {
					outputLine = parserObject.getData(parserObject.getOutputLine(dataVector, "network"), null, 4);
				}
				nicName = outputLine;
			}
			dataVector = (Vector) outputTable.get("/sbin/ifconfig -a");
			// ifconfig output with fewer than four lines is ignored. Each line containing inet but
			// not inet6 yields one record: field 1 is the address, and field 3 is the netmask,
			// passed through convertHexToValidIP. The following line, if it contains ether,
			// supplies the MAC from its field 1.
			if (dataVector != null && dataVector.size() >= 4) {
				for (int i = 0; i < dataVector.size(); i++) {
					String outputLine = (String) dataVector.elementAt(i);
					if (outputLine != null && outputLine.indexOf("inet") != -1 && outputLine.indexOf("inet6") == -1) {
						NetworkInfo networkInformation = new NetworkInfo();
						if (nicName != null) {
							networkInformation.setName(nicName);
						}
						String ipAddress = parserObject.getData(outputLine, null, 1);
						networkInformation.setIpAddress(ipAddress);
						String subnetMask = parserObject.getData(outputLine, null, 3);
						networkInformation.setSubnet(parserObject.convertHexToValidIP(subnetMask));
						if(i+1 < dataVector.size()){
				    		outputLine = (String) dataVector.elementAt(i + 1);
				    		if (outputLine.indexOf("ether") != -1) {
				    			String macAddress = parserObject.getData(outputLine, null, 1);
				    			networkInformation.setMacAddress(macAddress);
				    		}
				    	}
						if (!ipAddress.equals("xxx.xxx.xxx.xxx") && !ipAddress.equals("0.0.0.0")) {
							nwArrayList.add(networkInformation);
						}
					}
				}
			}
		}
		catch (Exception exp) {
			logger.log(Level.INFO, "Exception occurred while parsing NIC Information "+exp.getMessage());
			exp.printStackTrace();
			logger.log(Level.INFO, "DEBUG: Datavector for the command  /usr/platform/`uname -i`/sbin/prtdiag or /sbin/ifconfig -a " + dataVector);
		}
		return nwArrayList;
	}
	/**
	 * To get informations about disk partitions using the command output table.
	 * @param outputTable which contains output of the command and corresponding key value.
	 * @return An arraylist containing the disk partition objects.
	 */

	public ArrayList getDiskPartitionInformation(Hashtable outputTable) {

		Vector dataVector = (Vector) outputTable.get("df -k");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList diskPartitionArrayList = new ArrayList();
		try {
			if (dataVector != null) {
				
				for (int x = 1; x < dataVector.size(); x++) {
				Properties diskPartitionProperty = new Properties();
				String mount = null;
				String tempSpace = null;
				String tempFreeSpace = null;
				String dataLine = (String) dataVector.elementAt(x);
				StringTokenizer strTok = new StringTokenizer(dataLine);
				String fileSystem;
				if (strTok.countTokens() == 1) {
						fileSystem = dataLine;
						x++;
						if(dataVector.size() > x) {
							String dataLine2 = (String) dataVector.elementAt(x);
							tempSpace = parserObject.getData(dataLine2,null,0);
							tempFreeSpace = parserObject.getData(dataLine2,null,2);
							mount = parserObject.getData(dataLine2,null,4);
						}
					}
					else {
						fileSystem = parserObject.getData(dataLine,null,0);
						tempSpace = parserObject.getData(dataLine,null,1);
						tempFreeSpace = parserObject.getData(dataLine,null,3);
						mount = parserObject.getData(dataLine,null,5);
					}
					String space , freeSpace;
					try{
						// df -k reports kilobytes, so both values are multiplied by 1024 to give
						// bytes: 1000 becomes 1024000. A non-numeric or missing value stores 0 for
						// both.
						long totalSpace = Long.parseLong(tempSpace) * 1024;
						long availSpace = Long.parseLong(tempFreeSpace) * 1024;
						space = String.valueOf(totalSpace);
						freeSpace = String.valueOf(availSpace);
					}catch(Exception e){
						space ="0";
						freeSpace="0";
					}
					// A partition is recorded only when a mount point was found, which excludes a
					// lone name on the last line.
					if(mount != null){
						diskPartitionProperty.put("Name", mount);
						diskPartitionProperty.put("Size",space);
						diskPartitionProperty.put("FreeSpace",freeSpace);
						diskPartitionProperty.put("FileSystem",fileSystem);
						diskPartitionArrayList.add(diskPartitionProperty);
					}
				}
			}

		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception occurred while parsing harddiskinformation "+exp.getMessage());
			logger.log(Level.INFO, "DEBUG:Data Vector for the command df -k is  "+dataVector);
			exp.printStackTrace();
		}
		return diskPartitionArrayList;
	}

	/**
	 * To get informations about physical drive using the command output table.
	 * @param outputTable which contains output of the command and corresponding key value.
	 * @return An arraylist containing the Physical drive objects.
	 */

	public ArrayList getPhysicalDriveInformation(Hashtable outputTable) {

		Vector dataVector = (Vector) outputTable.get("iostat -En");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList physicalDriveArrayList = new ArrayList();

		try {
			if (dataVector != null) {
				for (int i = 0; i < dataVector.size(); i++) {
					String outputLine = (String) dataVector.elementAt(i);
					// Each drive record starts at a line containing Soft Errors after other text,
					// so the index must be above 0 after trimming. At least two following lines
					// must exist: line i+1 holds the vendor or model, and the size is on line i+2
					// or i+3.
					if (outputLine != null
							&& outputLine.trim().indexOf("Soft Errors") > 0) {
						boolean isCapacityAvbl = false;
						if (i + 3 <= dataVector.size()) {
							Properties physicalDriveProperty = new Properties();
							outputLine = (String) dataVector.elementAt(i + 2);

							if (outputLine.indexOf("Size:") != -1) {

								// The capacity is field 0 of field 2 of the Size line, with its
								// first character dropped.
								String capacity = parserObject.getData(parserObject.getData(outputLine, null, 2), null, 0);
								capacity = capacity.substring(1, capacity.length());
								isCapacityAvbl = true;
								physicalDriveProperty.setProperty("Capacity",capacity);
							}
							else
								if (dataVector.size() >= i+3) {
								outputLine = (String) dataVector.elementAt(i + 3);
								if (outputLine.indexOf("Size:") != -1) {

									String capacity = parserObject.getData(parserObject.getData(outputLine, null, 2), null,
										0);
									capacity = capacity.substring(1, capacity.length());
									isCapacityAvbl = true;
									physicalDriveProperty.setProperty("Capacity",capacity);

								}

							} 
							
							outputLine = (String) dataVector.elementAt(i);
							// The drive name is field 0 of the Soft Errors line.
							String name = parserObject.getData(outputLine, null, 0);							
							physicalDriveProperty.setProperty("Name",name);
							outputLine = (String) dataVector.elementAt(i + 1);
							// Values are cut at fixed offsets: "Product:" plus one space is 9
							// characters, "Revision:" is 9 and "Model:" is 6. Each value therefore
							// runs from just after its label to the start of the next label, with
							// trailing spaces kept.
							int modelIndex = outputLine.indexOf("Model:");
							int revisionIndex = outputLine.indexOf("Revision:");
							int snoIndex = outputLine.indexOf("Serial No:");
							int productIndex = outputLine.indexOf("Product:");

							// A line with Vendor gives the manufacturer from field 1 and the
							// description from Product; a line without it takes the description
							// from Model. Revision fills Driver whenever both its label and
							// "Serial No:" are present.
							if (outputLine.indexOf("Vendor") != -1) {

								String temp =  parserObject.getData(outputLine, null, 1);								
								if (temp != null) {
									physicalDriveProperty.setProperty("Manufacturer",temp);
								}
								
								if (productIndex != -1 && revisionIndex != -1) {
									String model = outputLine.substring(productIndex + 9, revisionIndex);
									physicalDriveProperty.setProperty("Description",model);
								}

								if (revisionIndex != -1 && snoIndex != -1) {
									String revision = outputLine.substring(revisionIndex + 9, snoIndex);
									physicalDriveProperty.setProperty("Driver",revision);
								}

							}else {
								if (modelIndex != -1 && revisionIndex != -1) {
									String model = outputLine.substring(modelIndex + 6, revisionIndex);
									physicalDriveProperty.setProperty("Description",model);
								}

								if (revisionIndex != -1 && snoIndex != -1) {
									String revision = outputLine.substring(revisionIndex + 9, snoIndex);
									physicalDriveProperty.setProperty("Driver",revision);
								}

							}							
							// A record is added for each qualifying header, even if no Size,
							// Vendor or Model was found.
							physicalDriveArrayList.add(physicalDriveProperty);
						}
					}
				}
			}

		}catch (Exception exp) {
			logger.log(Level.INFO, "Exception occurred while parsing physicalDriveInfo :"+exp.getMessage());
			logger.log(Level.INFO, "Datavector for the command iostat -En  is "+dataVector.toString());
			exp.printStackTrace();
		}
		return physicalDriveArrayList;
	}

	/**
	 * To get informations about USB information using the command output table.
	 * @param outputTable which contains output of the command and corresponding key value.
	 * @return An arraylist containing the USB objects.
	 */

	public ArrayList getUSBInformation(Hashtable outputTable) {
		ArrayList usbArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/modinfo  | grep -i usb");
		try {
			if (dataVector != null && dataVector.size() > 0) {
				for (int x = 0; x < dataVector.size(); x++) {
					Properties usbProperty = new Properties();
					String dataLine = (String) dataVector.elementAt(x);
					// Each non-blank line of at least two characters gives one USB entry. Its name
					// runs from the first place field 5 occurs in the line to the end, so a
					// description with spaces is kept whole.
					if (dataLine != null && !dataLine.trim().equals("")&& dataLine.length() > 1) {
						String name = parserObject.getData(dataLine, null, 5);
						if(name != null){							
							name = dataLine.substring(dataLine.indexOf(name), dataLine.length());
							if(name != null){
								usbProperty.put("Name",name);
								usbArrayList.add(usbProperty);
							}
						}
					}
				}
			}
		} catch (Exception exp)
		{
			logger.log(Level.INFO, "Exception occurred while parsing USBInformation "+exp.getMessage());
			logger.log(Level.INFO, "Datavector for the command /usr/sbin/modinfo  | grep -i usb is :"+dataVector.toString());
			exp.printStackTrace();
		}
		return usbArrayList;
	}
	/**
	 * To get informations about Memory module information using the command output table.
	 * @param outputTable which contains output of the command and corresponding key value.
	 * @return An arraylist containing the Memory Module objects.
	 */

	public ArrayList getMemoryModuleInformation(Hashtable outputTable) {
		ArrayList memoryModuleArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("smbios");
		try {
			// The smbios entry must exist as in the other getters. Its first line chooses between
			// smbios memory device records and the prtdiag, then prtfru, steps below.
			String outputLine1= (String) dataVector.elementAt(0);
          	if(outputLine1 != null && outputLine1.indexOf("cannot open") == -1 &&  outputLine1.indexOf("not found") == -1
          							&& outputLine1.indexOf("execute permission denied") == -1 && outputLine1.indexOf("failed to load SMBIOS") ==-1) {	
                int memModulecount=0;
            	int count=0;
                for(int i=0;i<dataVector.size();i=i+count) {
					Properties memoryModuleProperty = new Properties();
                    String outputLine = (String) dataVector.elementAt(i);
                    count=0;
                    if(outputLine == null || outputLine.trim().equals("")) {
                    	count=1;
                    }
                    else if(outputLine.indexOf("(memory device)")!= -1 ) {
                        // A memory device block reads up to 16 lines after its header. Meeting the
                        // next record header (SIZE, ID and TYPE) sets i to it and resets count, so
                        // the outer loop resumes exactly on that header.
                        for(int j=i+1; j< i+17; j++) {
                            outputLine=(String) dataVector.elementAt(j);
                            count++;
                            if(outputLine == null || outputLine.trim().equals("")) {
                            	continue;
                            }
                            else if(outputLine.indexOf("SIZE")!= -1 && outputLine.indexOf("ID")!= -1 && outputLine.indexOf("TYPE")!= -1) {
                            	i=j;
                            	count=0;
                            	break;
                            }                      
                            String tagName =parserObject.getData(outputLine,":",0);
                            String value = parserObject.getData(outputLine,":",1);
                            // Location Tag names the module "Physical Memory n", with n counting
                            // from 0 across all blocks, and gives DeviceLocator. Bank Locator
                            // gives BankLabel, and Size keeps only field 0 of its value.
                            if(tagName.indexOf("Location Tag")!= -1) {
                            	memoryModuleProperty.put("Name","Physical Memory "+memModulecount);
                                memoryModuleProperty.put("DeviceLocator", value.trim());
                                memModulecount++;
                            }
                            if(tagName.indexOf("Bank Locator")!= -1) {
                                memoryModuleProperty.put("BankLabel", value.trim());
                            }
                            if(tagName.indexOf("Size")!= -1){
                                memoryModuleProperty.put("Capacity", parserObject.getData(value,null,0));
                            }
                        }
                            // A property set is added for every memory device header, even when
                            // none of the tags was found.
                            memoryModuleArrayList.add(memoryModuleProperty);
                    	}
                    else {
                    	count=1;
                    }
                }
			}
			
		
		else {
		// This step reads the first Memory Configuration section of the platform prtdiag output;
		// if there is no such section, nothing is added here.
		dataVector = (Vector) outputTable.get("/usr/platform/`uname -i`/sbin/prtdiag -v");
			if(dataVector != null){
				int indexOfMemModsHeader = 0;
				boolean memoryAvailable = false;
				
				for(int i = 0; i < dataVector.size(); i++){
					String outputLine = (String) dataVector.elementAt(i);
					if(outputLine.indexOf("Memory Configuration")!= -1){
						memoryAvailable = true;
						indexOfMemModsHeader = i;
						break;
					}
				}
				
				String memSize = null;
				int memModulecount=0;
				if(memoryAvailable){
				// Rows start four lines below the section header. Dashed lines are skipped, and a
				// line containing IO or =======, or a blank line, ends the section.
				for(int i = indexOfMemModsHeader+4; i < dataVector.size(); i++){
					Properties memoryModuleProperty = new Properties();
					String outputLine = (String) dataVector.elementAt(i);
					if(outputLine.indexOf("----") != -1){
						continue;
					}
					if(outputLine.indexOf("IO") != -1 || outputLine.indexOf("=======") != -1 || outputLine.trim().equals("")){
						break;
					}
					else{
						// The heading line is the last of header+2, header+3 and header+4 that is
						// not a dashed line, checked in that order.
						outputLine1 = (String) dataVector.elementAt(indexOfMemModsHeader+2);
						String outputLine2 = (String) dataVector.elementAt(indexOfMemModsHeader+3);
						String outputLine3 = (String) dataVector.elementAt(indexOfMemModsHeader+4);
						if(outputLine2 != null && outputLine2.indexOf("----") == -1){
							outputLine1 = outputLine2;
						}
						if(outputLine3 != null && outputLine3.indexOf("----") == -1){
							outputLine1 = outputLine3;
						}
						StringTokenizer outTok = new StringTokenizer(outputLine1);
						
						// The size column defaults to 3 and is replaced by the position of the
						// heading token containing size.
						int indexOfSize = 3;
						for(int j = 0; j < outTok.countTokens(); j++){
							String header = outTok.nextToken();
							System.out.println("indexOfSize"+ header);
						   	if(header.indexOf("size") != -1){
						   		indexOfSize = j;
						   		break;
						   	}
						}
						System.out.println("indexOfSize"+ indexOfSize);
						memSize = parserObject.getData(outputLine, null, indexOfSize);
						// A value containing MB has MB removed and is multiplied by 1024, so 512MB
						// becomes 524288. A non-numeric remainder leaves the stripped text.
						if(memSize != null && memSize.indexOf("MB") != -1){
							memSize = memSize.replaceAll("MB", "");
							try {
								Long memSizeL = new Long(memSize);
								memSizeL = memSizeL*1024;
								memSize = memSizeL+"";
							}catch(Exception e){System.out.println("Need Debug jar for memory Modules");}
						}
						System.out.println("Size:::"+memSize);
						// A row whose size field is the word size is a heading row and is not
						// recorded. Recorded rows are named "Physical Memory n" with BankLabel
						// "DIMM n", where n counts from 0.
						if(memSize != null && !memSize.equals("size")){
							memoryModuleProperty.put("Name", "Physical Memory "+memModulecount);
							memoryModuleProperty.put("Capacity", memSize);
							memoryModuleProperty.put("BankLabel", "DIMM "+memModulecount);
							memModulecount++;
							memoryModuleArrayList.add(memoryModuleProperty);
						}
					}
				  }
				}
			}
			
			// prtfru -x output is used only when neither earlier step found a module. Scanning
			// starts at the first line containing mem-slot and stops at a line containing
			// power-dist-board or at the end of the output.
			dataVector = (Vector) outputTable.get("/usr/sbin/prtfru -x");
			if(dataVector != null && memoryModuleArrayList.size() == 0){
			String memSize = null;
			int memModulecount=0;
			int fromIndex = 0;
			int toIndex = dataVector.size();
			boolean memAvail = false;
			
			for(int i = 0; i < dataVector.size(); i++){
				String outputLine = (String) dataVector.elementAt(i);
				if(outputLine.indexOf("mem-slot") != -1){
					memAvail = true;
					fromIndex = i;
					break;
				}
			}
			System.out.println("memAvail ::"+memAvail);
			if(memAvail){
				int i = fromIndex;
				while (i < toIndex ) {
					Properties memProp = new Properties();
					String element = (String)dataVector.elementAt(i);
					int startingIndex = -1;
					int endIndex = -1;
					if(element.indexOf("power-dist-board") != -1){
						break;
					}
					startingIndex=i;
					// Vector.indexOf compares with equals, so the closing line must match exactly.
					// With no such line, endIndex is -1, the inner loop does not run, and i moves
					// forward by one.
					endIndex = dataVector.indexOf("</Container> <!-- mem-module -->", startingIndex);
					System.out.println("endIndex Info Line ::"+endIndex);
					for(int j=startingIndex+1;j<endIndex;j++) {
						String keyString = (String) dataVector.elementAt(j);
						String value = "";
						if(keyString.indexOf("Label=") != -1) {
							// Label= values drop the 6 characters of the label and the last 3
							// characters of the line. For Fru_Shortname, Fru_Description and
							// DIMM_Size, the offset of 7 skips value= and the one character after
							// it, and the last 3 characters are again dropped.
							value = keyString.substring(keyString.indexOf("Label=")+6,keyString.length()-3);
							memProp.put("DeviceLocator", value);	
						}
						else if(keyString.indexOf("Fru_Shortname") != -1) {
							value = keyString.substring(keyString.indexOf("value=")+7,keyString.length()-3);
							// BankLabel is the short name followed by the current module number.
							memProp.put("BankLabel", value+" "+memModulecount);
						}else if(keyString.indexOf("Fru_Description value=") != -1) {
							value = keyString.substring(keyString.indexOf("value=")+7,keyString.length()-3);
							memProp.put("MemoryType", value);
						}else if(keyString.indexOf("DIMM_Size value=") != -1) {
							value = keyString.substring(keyString.indexOf("value=")+7,keyString.length()-3);
							if(value != null){
							try {
								// DIMM_Size is multiplied by 1024, so 4096 becomes 4194304.
								Long memSizeL = new Long(value);
								memSizeL	= memSizeL *1024;
								memSize = memSizeL+"";
							}catch(Exception e)
							{System.out.println("Need Debug jar");}
							}
							if(memSize != null)	{
							memProp.put("Capacity", memSize);
							}
						}
					}if(memProp.get("Capacity") != null){
						memProp.put("Name", "Physical Memory "+memModulecount);
						memoryModuleArrayList.add(memProp);
						memModulecount++;
					}
					// After a segment, i jumps two lines past its closing line.
					if (endIndex>0) {
						i=endIndex+2;
					}else {i++;}
				}}
			}
		}
		
			
		}
			catch (Exception exp)
		{
			logger.log(Level.INFO, "DEBUG:jar Exception occurred while parsing memorymoduleinformation :"+exp.getMessage());
			exp.printStackTrace();
			logger.log(Level.INFO, "DEBUG: Data for the command to get memory information is "+dataVector);
		}
		return memoryModuleArrayList;
	}
	/**
     * To get the hard disk information
	 * @param outputHash output table.
     */
	public ArrayList getHardDiskInfo(Hashtable outputHash) {
		Vector dataVector = (Vector) outputHash.get("iostat -En");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList hardDiskInfoList = new ArrayList();
		if (dataVector != null) {
			try {
				// The record layout is the same as in getPhysicalDriveInformation. Records are
				// kept only when a model was read and it contains none of ROM, tape or nfs.
				for (int i = 0; i < dataVector.size(); i++) {
					String outputLine = (String) dataVector.elementAt(i);
					if (outputLine != null
							&& outputLine.trim().indexOf("Soft Errors") > 0) {
						boolean isCapacityAvbl = false;
						if (i + 3 <= dataVector.size()) {
							Properties prop = new Properties();
							outputLine = (String) dataVector.elementAt(i + 2);

							if (outputLine.indexOf("Size:") != -1) {

								String capacity = parserObject.getData(parserObject.getData(outputLine, null, 2), null, 0);
								capacity = capacity.substring(1, capacity.length());
								isCapacityAvbl = true;
								prop.put("HDSize", capacity);
							}
							else if (dataVector.size() > i+3) {
								outputLine = (String) dataVector.elementAt(i + 3);
								if (outputLine.indexOf("Size:") != -1) {

									String capacity = parserObject.getData(parserObject.getData(outputLine, null, 2), null,
										0);
									capacity = capacity.substring(1, capacity.length());
									isCapacityAvbl = true;
									prop.put("HDSize", capacity);

								}

							} 							
							outputLine = (String) dataVector.elementAt(i);
							String name = parserObject.getData(outputLine, null, 0);
							prop.setProperty("Name", name);
							
							outputLine = (String) dataVector.elementAt(i + 1);
							int modelIndex = outputLine.indexOf("Model:");
							int revisionIndex = outputLine.indexOf("Revision:");
							int snoIndex = outputLine.indexOf("Serial No:");
							int productIndex = outputLine.indexOf("Product:");

							if (outputLine.indexOf("Vendor") != -1) {
								String model = "";
								String serialNumber = "";
								if (productIndex != -1 && revisionIndex != -1) {
									model = outputLine.substring(productIndex + 9, revisionIndex);
								}

								if (snoIndex != -1) {
									// The serial number is everything after "Serial No:" (10
									// characters) up to the end of the line.
									serialNumber = outputLine.substring(snoIndex + 10, outputLine.length());
								}
								if(!model.equals("") && model.indexOf("ROM") == -1 && model.indexOf("tape") == -1 && model.indexOf("nfs") == -1){
									prop.put("HDModel", model);
									prop.put("HDSerialNumber", serialNumber);
									// Available is stored as a Boolean object, so
									// Properties.getProperty returns null for it; read it with
									// get.
									prop.put("Available", true);
									hardDiskInfoList.add(prop);
								}										
							}
							else {
								String model = "";
								String serialNumber = "";
								if (revisionIndex != -1 && modelIndex != -1) {
									model = outputLine.substring(modelIndex + 6, revisionIndex);
								}

								if (snoIndex != -1) {
									serialNumber = outputLine.substring(outputLine.indexOf("Serial No:") + 10,
										outputLine.length());
								}
								if(!model.equals("") && model.indexOf("ROM") == -1 && model.indexOf("tape") == -1 && model.indexOf("nfs") == -1 ){
									prop.put("HDModel", model);
									prop.put("HDSerialNumber", serialNumber);
									prop.put("Available", true);
									hardDiskInfoList.add(prop);
								}									
							}							
						}
					}
				}

				// Fallback: read vendor, size and product tokens from any line containing "Vendor:"
				if (hardDiskInfoList.isEmpty()) {
					// This step runs only when the loop above kept no drive. Each line containing
					// Vendor: is split on spaces into one record: the token after Vendor:, the
					// second token after Size: with its first character dropped, and the token
					// after Product:.
					for (int i = 0; i < dataVector.size(); i++) {
						String outputLine = (String) dataVector.get(i);
						Properties prop = new Properties();
						if (outputLine != null && outputLine.indexOf("Vendor:") != -1) {
							Vector lnVec = StringUtil.getInstance().makeVector(outputLine, " ");
							int vendorIndex = lnVec.indexOf("Vendor:");
							if (vendorIndex + 1 <= lnVec.size()) {
								String vendor = (String) lnVec.get(vendorIndex + 1);
								prop.put("HDManufacturer", vendor);
							}
							int sizeIndex = lnVec.indexOf("Size:");
							if (sizeIndex + 2 <= lnVec.size()) {
								String size = (String) lnVec.get(sizeIndex + 2);
								size = size.substring(1, size.length());
								prop.put("HDSize", size);
							}
							int productIndex = lnVec.indexOf("Product:");
							if (productIndex + 1 <= lnVec.size()) {
								String product = (String) lnVec.get(productIndex + 1);
								prop.put("HDModel", product);
							}
							hardDiskInfoList.add(prop);
						}
					}
				}

			}
			catch (Exception exp) {
					logger.log(Level.INFO, "DEBUG:: jar Exception occurred while parsing hardware data, continue the scanning ...");
					logger.log(Level.INFO, "DEBUG:-->Data Vector for the command iostat -En  " + dataVector.toString());
					logger.log(Level.INFO, "DEBUG:" + exp.getMessage() + "Exception occurred while parsing the data ");
					exp.printStackTrace();
			}
		}
		return hardDiskInfoList;
	}
	/**
	 * Splits the string into a Vector of trimmed tokens using the given delimiters.
	 */
	public Vector makeVector(String s, String tok) {
		// Each character of tok acts as a delimiter, and runs of delimiters yield no empty tokens.
		// makeVector("a, b", ",") gives "a" and "b" after trimming, and an empty input gives an
		// empty Vector.
		Vector v = new Vector();
		String eachToken = null;
		StringTokenizer stok = new StringTokenizer(s, tok);
		while (stok.hasMoreTokens()) {
			eachToken = stok.nextToken();
			if (eachToken != null) {
				eachToken = eachToken.trim();
				v.addElement(eachToken);
			}
		}
		return v;
	}
}
