/*
 * Turns the captured output of AIX shell commands into asset records. getCommandTable supplies the
 * command strings to run. Every get… method reads an outputTable keyed by those same strings,
 * where each value is a Vector of output lines. Each parser looks up the lines it needs and
 * matches them with regular expressions or the shared LinuxDiscoveryParser instance. It then fills
 * an OperatingSystemInfo, ComputerSystemInfo, NetworkInfo or Properties object, and missing
 * command output mostly leaves fields unset. Sizes are rescaled by factors of 1024 before they are
 * stored.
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

/**
 * A single shared instance is handed out by getInstance. The parsing methods keep no instance
 * fields, so their results depend only on the outputTable passed in.
 */
public class AIXDataCollectionUtil {
	/**
	 * Holds the lazily created shared instance and is written only inside the synchronized
	 * getInstance.
	 */
	private static AIXDataCollectionUtil linuxDataCollectionUtilObject = null;

	private static Logger logger = Logger.getLogger(AIXDataCollectionUtil.class.getName());

	/**
	 * Synchronized so that two threads calling at once cannot both see null and create separate
	 * instances.
	 */
	public static synchronized AIXDataCollectionUtil getInstance() {
		if (linuxDataCollectionUtilObject == null) {
			linuxDataCollectionUtilObject = new AIXDataCollectionUtil();
		}
		return (AIXDataCollectionUtil) linuxDataCollectionUtilObject;
	}

	/**
	 * Builds a fresh table on each call, mapping each shell command text to a label. The command
	 * strings double as outputTable keys in the readers below, so a command changed here must be
	 * changed in its reader too. Hashtable keeps one value per key, and "/usr/sbin/prtconf" is put
	 * twice, so only its later label, NIC_Info2, remains.
	 */
	public Hashtable getCommandTable() {
		Hashtable commandTable = new Hashtable();
		commandTable.put("uname -s", "OS_Category");
		commandTable.put("uname -a", "OS_Information");
		commandTable.put("oslevel", "OS_Level");
		commandTable.put("/usr/sbin/prtconf | grep 'Memory Size'", "Memory_Information");
		commandTable.put("hostname", "Computer_Information");
		commandTable.put("/usr/sbin/prtconf | grep 'System Model:'", "Computer_Model_details");
		commandTable.put("uname -M", "Computer_Model_details1");
		commandTable.put("/usr/sbin/prtconf", "CPU_Information");
		commandTable.put("lsattr -El sys0 | grep -i 'firmware version'", "Bios_INFO");
		commandTable.put("/usr/sbin/lscfg -pv 2 | grep  'Machine/Cabinet Serial No'", "ServiceTag_INFO");
		commandTable.put("/usr/sbin/lscfg -pv 2", "ServiceTag_INFO");
		commandTable.put("uname -m", "ServiceTag_INFO1");
		commandTable.put("/usr/sbin/prtconf | grep 'Machine Serial Number:'", "ServiceTag_Info2");
		commandTable.put("df -k", "Disk_Space");
		commandTable.put("/sbin/ifconfig -a", "NIC_Info");
		commandTable.put("/etc/ifconfig -a", "NIC_Info");
		commandTable.put("/usr/sbin/prtconf", "NIC_Info2");
		commandTable.put("netstat -v", "NIC_Info3");
		commandTable.put("/usr/sbin/lscfg -pv", "Other_Details");
		commandTable.put("iostat -d", "IDE-disk list");
		commandTable.put("lsdev -P -H -c mouse", "Mouse_Details");
		commandTable.put("lsdev -P -H -c keyboard", "Keyboard_Details");
		commandTable.put("last -X | more", "Last_Logged_In_User");
		commandTable.put("oslevel -s", "OS_Version");
		commandTable.put("lparstat -i | grep 'Active'", "Core_Count");
		// Prints one size line per physical volume listed by lspv, in lspv order. The disk readers
		// below treat each line as megabytes and hand the lines out in order to disks whose header
		// gives no size.
		commandTable.put("for i in `lspv | awk {'print $1'}`; do sudo  bootinfo -s $i; done", "Hard_Disk");
		return commandTable;
	}

	/**
	 * Fills name, version, physical and virtual memory and service pack. Each section is
	 * independent, so a missing or unmatched command output just leaves that field unset.
	 */
	public OperatingSystemInfo getOSInformation(final Hashtable outputTable) {
		String osName = null;
		String osVersion = null;
		final OperatingSystemInfo osInformation = new OperatingSystemInfo();
		final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("uname -s");
		if (dataVector != null && dataVector.size() > 0) {
			final String outputLine = (String) dataVector.elementAt(0);
			// A "No such file or directory" message means the command did not run, so the line is
			// not used as a value.
			if (outputLine.indexOf("No such file or directory") == -1 && outputLine != null) {
				osName = parserObject.getData(outputLine, null, 0);
			}
		}
		dataVector = (Vector) outputTable.get("oslevel");
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = (String) dataVector.elementAt(0);
			if (outputLine.indexOf("No such file or directory") == -1 && outputLine != null) {
				osVersion = parserObject.getData(outputLine, null, 0);
			}
		}
		if (osName != null) {
			osInformation.setName(osName);
		}
		if (osVersion != null) {
			osInformation.setVersion(osVersion);
		}
		dataVector = (Vector) outputTable.get("/usr/sbin/prtconf | grep 'Memory Size'");
		if (dataVector != null && dataVector.size() > 0) {
			final String outputLine = (String) dataVector.elementAt(0);
			// The pattern must match the whole line. For example, "Memory Size: 4096 MB" captures
			// "4096 ", which is stored as 4096 * 1024 = 4194304. A non-numeric capture throws
			// NumberFormatException out of getOSInformation.
			final String expression = "\\s*Memory Size:\\s*(.*)MB";
			final Pattern patternObj = Pattern.compile(expression);
			final Matcher matcherObj = patternObj.matcher(outputLine);
			final boolean isPatternMacthed = matcherObj.matches();
			if (isPatternMacthed) {
				String totalPhysicalMemory = matcherObj.group(1);
				long physicalMemoryValue = new Long(totalPhysicalMemory.trim()) * 1024L;
				totalPhysicalMemory = physicalMemoryValue + "";
				osInformation.setTotalPhysicalMemory(totalPhysicalMemory);
			}
		}
		dataVector = (Vector) outputTable.get("/usr/sbin/prtconf");
		try {
			if (dataVector != null && dataVector.size() > 0) {
				String opLine = "";
				String tempVM = "";
				long physicalMemoryValue = 0L;
				for (int index = 0; index < dataVector.size(); ++index) {
					opLine = (String) dataVector.elementAt(index);
					opLine = opLine.trim();
					// Every line mentioning Total Paging Space is parsed, and the last one wins.
					// The last two characters of the parser's index-3 field are dropped as a unit
					// suffix, so "512MB" becomes 512 and is stored as 524288. Any failure is
					// logged and leaves the field unset.
					if (opLine.indexOf("Total Paging Space") != -1) {
						tempVM = parserObject.getData(opLine, null, 3);
						final String totalVirtualMemory = tempVM.substring(0, tempVM.length() - 2);
						physicalMemoryValue = new Long(totalVirtualMemory.trim()) * 1024L;
						final String virtualMemory = physicalMemoryValue + "";
						osInformation.setTotalVirtualMemory(virtualMemory);
					}
				}
			}
		} catch (Exception e) {
			AIXDataCollectionUtil.logger.log(Level.INFO, "Error while fetching the virtual memory...");
		}
		dataVector = (Vector) outputTable.get("oslevel -s");
		try {
			if (dataVector != null && dataVector.size() > 0) {
				String opLine = (String) dataVector.elementAt(0);
				opLine = opLine.trim();
				// For output such as "7100-04-03-1543", the third dash-separated part, "03", is
				// stored as both major and minor service pack. Fewer than three parts throws, and
				// the catch logs it.
				final String servicePack = opLine.split("-")[2];
				if (servicePack != null) {
					osInformation.setServicePackMajor(servicePack);
					osInformation.setServicePackMinor(servicePack);
				}
			}
		} catch (Exception e) {
			AIXDataCollectionUtil.logger.log(Level.INFO, "Error while fetching the service pack...");
		}
		return osInformation;
	}

	/**
	 * Returns the parser's index-0 field from the first line that yields a non-null value. It
	 * returns null when the output is missing or no line yields one. The caller catches and logs
	 * any exception.
	 */
	private String getLastLoggedInUser(final Hashtable outputTable) throws Exception {
		final Vector dataVector = (Vector) outputTable.get("last -X | more");
		final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		String userName = null;
		if (dataVector != null) {
			for (int i = 0; i < dataVector.size(); ++i) {
				final String outputLine = (String) dataVector.elementAt(i);
				userName = parserObject.getData(outputLine, null, 0);
				if (userName != null) {
					return userName;
				}
			}
			return userName;
		}
		return userName;
	}

	/**
	 * hostName is used only when the hostname output reports a missing command or contains
	 * "unknown" in any letter case. If that output is absent or empty, the name stays the empty
	 * string.
	 */
	public ComputerSystemInfo getComputerInformation(final String hostName, final Hashtable outputTable) {
		Vector dataVector = (Vector) outputTable.get("hostname");
		LinuxDiscoveryParser.getInstance();
		final ComputerSystemInfo computerInformation = new ComputerSystemInfo();
		String computerName = "";
		if (dataVector != null && dataVector.size() > 0) {
			final String outputLine = (String) dataVector.elementAt(0);
			if (outputLine.indexOf("No such file or directory") == -1
					&& outputLine.toLowerCase().indexOf("unknown") == -1) {
				computerName = outputLine + "";
			} else {
				computerName = hostName + "";
			}
		}
		computerInformation.setName(computerName);
		dataVector = (Vector) outputTable.get("lsattr -El sys0 | grep -i 'firmware version'");
		if (dataVector != null) {
			for (int index = 0; index < dataVector.size(); ++index) {
				// Every fwversion line is tried, and the last match sets the BIOS version. Group 1
				// is the text between fwversion and the " Firmware version" description.
				final String expression = "fwversion\\s*(.*)\\sFirmware version (\\w*\\s*)*";
				final String outputLine = (String) dataVector.elementAt(index);
				final Pattern patternObj = Pattern.compile(expression);
				final Matcher matcherObj = patternObj.matcher(outputLine);
				final boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					final String biosVersion = matcherObj.group(1);
					computerInformation.setBiosVersion(biosVersion.trim());
				}
			}
		}
		dataVector = (Vector) outputTable.get("/usr/sbin/lscfg -pv 2");
		if (dataVector != null) {
			for (int index = 0; index < dataVector.size(); ++index) {
				String outputLine = (String) dataVector.elementAt(index);
				// Finds the System VPD header, then searches from it for the first serial-number
				// line. The three dots in the serial pattern match any three characters. The outer
				// break stops after the first header whether or not a serial was found.
				String expression = "\\s*System VPD:\\s*";
				Pattern patternObj = Pattern.compile(expression);
				Matcher matcherObj = patternObj.matcher(outputLine);
				boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					// the serial number follows the "System VPD:" header
					for (int systemVPDInd = index; systemVPDInd < dataVector.size(); ++systemVPDInd) {
						outputLine = (String) dataVector.elementAt(systemVPDInd);
						expression = "\\s*Machine/Cabinet Serial No...(.*)$";
						patternObj = Pattern.compile(expression);
						matcherObj = patternObj.matcher(outputLine);
						isPatternMacthed = matcherObj.matches();
						if (isPatternMacthed) {
							final String serialNumber = matcherObj.group(1);
							computerInformation.setServiceTag(serialNumber.trim());
							break;
						}
					}
					break;
				}
			}
		}
		// Model comes from the prtconf line when that command produced output. uname -M is read
		// only when it produced none, so a present but unmatched line leaves the model unset.
		dataVector = (Vector) outputTable.get("/usr/sbin/prtconf | grep 'System Model:'");
		if (dataVector != null && dataVector.size() > 0) {
			final String outputLine = (String) dataVector.elementAt(0);
			final String expression = "System Model:\\s(.*)";
			final Pattern patternObj = Pattern.compile(expression);
			final Matcher matcherObj = patternObj.matcher(outputLine);
			final boolean isPatternMacthed = matcherObj.matches();
			if (isPatternMacthed) {
				final String prodName = matcherObj.group(1);
				computerInformation.setModel(prodName);
			}
		} else {
			dataVector = (Vector) outputTable.get("uname -M");
			if (dataVector != null && dataVector.size() > 0) {
				final String outputLine = (String) dataVector.elementAt(0);
				computerInformation.setModel(outputLine);
			}
		}
		dataVector = (Vector) outputTable.get("uname -M");
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = (String) dataVector.elementAt(0);
			outputLine = outputLine.trim();
			if (outputLine != null && !"".equals(outputLine)) {
				try {
					// Manufacturer is the text before the first comma of uname -M, so
					// "VENDOR,1234-ABC" gives "VENDOR". A line without a comma yields the whole
					// line.
					final String manufacturerName = outputLine.split(",")[0];
					computerInformation.setManufacturer(manufacturerName);
				} catch (Exception e) {
					AIXDataCollectionUtil.logger.log(Level.INFO, "Could not fetch the name of the manufacturer...");
				}
			}
		}
		dataVector = (Vector) outputTable.get("/usr/sbin/prtconf | grep 'Memory Size'");
		if (dataVector != null && dataVector.size() > 0) {
			final String outputLine = (String) dataVector.elementAt(0);
			final String expression = "\\s*Memory Size:\\s*(.*)MB";
			final Pattern patternObj = Pattern.compile(expression);
			final Matcher matcherObj = patternObj.matcher(outputLine);
			final boolean isPatternMacthed = matcherObj.matches();
			if (isPatternMacthed) {
				String totalPhysicalMemory = matcherObj.group(1);
				// Same match as in getOSInformation but scaled twice, so 4096 MB becomes 4096 *
				// 1024 * 1024 = 4294967296.
				long physicalMemoryValue = new Long(totalPhysicalMemory.trim()) * 1024L * 1024L;
				totalPhysicalMemory = physicalMemoryValue + "";
				computerInformation.setTotalPhysicalMemory(totalPhysicalMemory);
			}
		}
		// uname -m is the fallback service tag only when the VPD search found none.
		if (computerInformation.getServiceTag() == null || "".equals(computerInformation.getServiceTag())) {
			dataVector = (Vector) outputTable.get("uname -m");
			if (dataVector != null && dataVector.size() > 0) {
				final String outputLine = (String) dataVector.elementAt(0);
				if (outputLine.length() > 0) {
					computerInformation.setServiceTag(outputLine.trim());
				}
			}
		}
		// Each of these lookups is wrapped so that a failure is logged and the rest of the record
		// is still returned.
		if (computerInformation.getUserName() == null || "".equals(computerInformation.getUserName())) {
			try {
				final String lastLoggedInUserName = getLastLoggedInUser(outputTable);
				computerInformation.setUserName(lastLoggedInUserName);
			} catch (Exception e) {
				AIXDataCollectionUtil.logger.log(Level.INFO, "Error while adding last logged in user!!!");
			}
		}
		if (computerInformation.getDomainName() == null || "".equals(computerInformation.getDomainName())) {
			try {
				final String domainName = getDomainName(outputTable);
				computerInformation.setDomainName(domainName);
				// The same value is stored as both the domain name and the DNS domain name.
				computerInformation.setDnsDomainName(domainName);
			} catch (Exception e) {
				AIXDataCollectionUtil.logger.log(Level.INFO, "Error in fetching the domain name...");
			}
		}
		return computerInformation;
	}

	/**
	 * Returns the parser's index-2 field from the first prtconf line containing Domain Name that
	 * yields non-null. Otherwise it returns null.
	 */
	private String getDomainName(final Hashtable outputTable) throws Exception {
		final Vector dataVector = (Vector) outputTable.get("/usr/sbin/prtconf");
		final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		String domainName = null;
		if (dataVector != null) {
			String outputLine = "";
			for (int index = 0; index < dataVector.size(); ++index) {
				outputLine = (String) dataVector.elementAt(index);
				outputLine = outputLine.trim();
				if (outputLine.indexOf("Domain Name") != -1) {
					domainName = parserObject.getData(outputLine, null, 2);
					if (domainName != null) {
						return domainName;
					}
				}
			}
		}
		return domainName;
	}

	/**
	 * Builds one Properties per reported processor, each with the same name, speed and
	 * per-processor core count. The list is empty when prtconf output is missing or the processor
	 * count is zero or less.
	 */
	public ArrayList getCPUInformation(final Hashtable outputTable) {
		final ArrayList cpuArrayList = new ArrayList();
		final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		String cpuName = "";
		String cpuVendor = "";
		String cpuSpeed = "";
		String cpuModel = "";
		String cpuStep = "";
		String noOfCores = "";
		// Defaults to one, so a prtconf without a processor count still yields a single entry and
		// the core division below has a divisor.
		int noOfcpu = 1;
		final Vector dataVector = (Vector) outputTable.get("/usr/sbin/prtconf");
		if (dataVector != null) {
			for (int index = 0; index < dataVector.size(); ++index) {
				final String outputLine = (String) dataVector.elementAt(index);
				String expression = "\\s*Processor Type:\\s*(.*)$";
				Pattern patternObj = Pattern.compile(expression);
				Matcher matcherObj = patternObj.matcher(outputLine);
				boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					cpuName = matcherObj.group(1);
				}
				expression = "\\s*Number Of Processors:\\s*(.*)$";
				patternObj = Pattern.compile(expression);
				matcherObj = patternObj.matcher(outputLine);
				isPatternMacthed = matcherObj.matches();
				// An unparsable count keeps the previous value and skips the speed checks for this
				// line.
				if (isPatternMacthed) {
					final String noofCPU = matcherObj.group(1);
					try {
						noOfcpu = new Integer(noofCPU);
					} catch (NumberFormatException nfe) {
						System.out.println("AIX Error need to Debug :::");
						continue;
					}
				}
				expression = "\\s*Processor Clock Speed:\\s*(.*)$";
				patternObj = Pattern.compile(expression);
				matcherObj = patternObj.matcher(outputLine);
				isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					cpuSpeed = matcherObj.group(1);
				}
				// A speed that is still empty or carries a MHz unit is replaced by the parser's
				// index-3 field, but only while on the clock speed line itself.
				if ("".equals(cpuSpeed) || cpuSpeed == null || cpuSpeed.indexOf("MHz") != -1) {
					try {
						if (outputLine.indexOf("Processor Clock Speed") == -1) {
							continue;
						}
						cpuSpeed = parserObject.getData(outputLine, null, 3);
					} catch (Exception e) {
						e.printStackTrace();
						AIXDataCollectionUtil.logger.log(Level.INFO, "Unable to fetch CPU processor speed!!!");
					}
				}
			}
			// Only the Active Physical CPUs in system line is used, and the parser's index-6 field
			// is taken as the active core total.
			final Vector cpuCoreCount = (Vector) outputTable.get("lparstat -i | grep 'Active'");
			if (cpuCoreCount != null) {
				String outputLine = "";
				for (int i = 0; i < cpuCoreCount.size(); ++i) {
					outputLine = (String) cpuCoreCount.elementAt(i);
					if (outputLine != null && outputLine.indexOf("Active Physical CPUs in system") != -1) {
						try {
							noOfCores = parserObject.getData(outputLine, null, 6);
							final int coreCount1 = new Integer(noOfCores);
							// Cores are spread over processors, so 16 active physical CPUs over 4
							// processors gives "4" in every entry. noOfCores already holds the raw
							// field before parsing and division. A failed parse, or a count of 0
							// raising ArithmeticException, is logged and keeps that raw value.
							final int finalCoreCount = coreCount1 / noOfcpu;
							noOfCores = Integer.toString(finalCoreCount);
						} catch (Exception e) {
							AIXDataCollectionUtil.logger.log(Level.INFO, "Error while fetching the core count...");
						}
					}
				}
			}
			for (int index = 0; index < noOfcpu; ++index) {
				final Properties cpuProperty = new Properties();
				cpuProperty.put("CPUName", cpuName);
				cpuProperty.put("CPUSpeed", cpuSpeed);
				cpuProperty.put("NumberOfCores", noOfCores);
				cpuArrayList.add(cpuProperty);
			}
		}
		return cpuArrayList;
	}

	/**
	 * Pairs adapters from netstat -v, in order, with inet lines from ifconfig, in order. The nth
	 * matched inet line updates the nth adapter, and extra inet lines get new NetworkInfo objects.
	 * Only entries that received an inet line are returned, so adapters without one are left out.
	 */
	public ArrayList getNICInformation(final Hashtable outputTable) {
		final ArrayList nwArrayList = new ArrayList();
		final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("netstat -v");
		if (dataVector != null) {
			for (int index = 0; index < dataVector.size(); ++index) {
				final NetworkInfo networkInformation = new NetworkInfo();
				final String outputLine = (String) dataVector.elementAt(index);
				// The header pattern allows a single digit, so ent0 through ent9 match. The Device
				// Type and Hardware Address lines are read at fixed offsets, one and two lines
				// below the header.
				String expression = "\\s*ETHERNET STATISTICS \\(ent\\d\\)\\s:\\s*";
				Pattern patternObj = Pattern.compile(expression);
				Matcher matcherObj = patternObj.matcher(outputLine);
				boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					final String nicNameStr = (String) dataVector.elementAt(index + 1);
					expression = "\\s*Device Type:(.*)";
					patternObj = Pattern.compile(expression);
					matcherObj = patternObj.matcher(nicNameStr);
					isPatternMacthed = matcherObj.matches();
					if (isPatternMacthed) {
						final String nicName = matcherObj.group(1);
						networkInformation.setName(nicName);
					}
					final String macAddressStr = (String) dataVector.elementAt(index + 2);
					expression = "\\s*Hardware Address:(.*)";
					patternObj = Pattern.compile(expression);
					matcherObj = patternObj.matcher(macAddressStr);
					isPatternMacthed = matcherObj.matches();
					if (isPatternMacthed) {
						final String macAddress = matcherObj.group(1);
						networkInformation.setMacAddress(macAddress);
					}
					// Added even when neither following line matched, which keeps list positions
					// aligned with adapter headers for the pairing below.
					nwArrayList.add(networkInformation);
				}
			}
		}
		dataVector = (Vector) outputTable.get("/sbin/ifconfig -a");
		if (dataVector != null && dataVector.size() >= 1) {
			final String outputLine = (String) dataVector.elementAt(0);
			// When /sbin/ifconfig printed an error naming itself on its first line, the
			// /etc/ifconfig output is used instead.
			if (outputLine.indexOf("/sbin/ifconfig:") != -1) {
				dataVector = (Vector) outputTable.get("/etc/ifconfig -a");
			}
		}
		final ArrayList nwArrayListIP = new ArrayList();
		// Fewer than four lines is treated as no usable ifconfig output, and an empty list is
		// returned.
		if (dataVector != null && dataVector.size() >= 4) {
			int count = 0;
			for (int index = 0; index < dataVector.size(); ++index) {
				NetworkInfo networkInformation = new NetworkInfo();
				if (nwArrayList.size() > count) {
					networkInformation = (NetworkInfo) nwArrayList.get(count);
				}
				final String outputLine = (String) dataVector.elementAt(index);
				final String expression = "\\s*inet(.*)netmask\\s0x(.*)\\sbroadcast(.*)";
				final Pattern patternObj = Pattern.compile(expression);
				final Matcher matcherObj = patternObj.matcher(outputLine);
				String ipAddress = parserObject.getData(outputLine, null, 1);
				final boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					ipAddress = matcherObj.group(1);
					networkInformation.setIpAddress(ipAddress);
					final String subnetMask = matcherObj.group(2);
					networkInformation.setSubnet(convertHexToValidIP(subnetMask));
					final String gateWay = matcherObj.group(3);
					networkInformation.setGateway(gateWay);
					nwArrayListIP.add(networkInformation);
					// Advances only on a matched inet line, so non-inet lines do not consume
					// adapters.
					++count;
				}
			}
		}
		return nwArrayListIP;
	}

	/**
	 * Row 0 is the df header and is skipped. Each row is split on whitespace: field 0 is the file
	 * system, 1 the total and 2 the free 1024-byte blocks, and 6 the mount point, so every row
	 * needs at least seven fields. Blocks become bytes, so 2097152 gives 2147483648, and a
	 * non-numeric size sets both values to "0".
	 */
	public ArrayList getDiskPartitionInformation(final Hashtable outputTable) {
		final Vector dataVector = (Vector) outputTable.get("df -k");
		LinuxDiscoveryParser.getInstance();
		final ArrayList diskPartitionArrayList = new ArrayList();
		if (dataVector != null) {
			for (int x = 1; x < dataVector.size(); ++x) {
				final Properties diskPartitionProperty = new Properties();
				String mount = null;
				String tempSize = null;
				String tempAvail = null;
				final String outputLine = (String) dataVector.elementAt(x);
				final String expression = "[\\s]+";
				final Pattern patternObj = Pattern.compile(expression);
				final String[] result = patternObj.split(outputLine);
				final String fileSystem = result[0];
				mount = result[6];
				tempSize = result[1];
				tempAvail = result[2];
				try {
					final long totalSpace = Long.parseLong(tempSize) * 1024L;
					final long availSpace = Long.parseLong(tempAvail) * 1024L;
					tempSize = String.valueOf(totalSpace);
					tempAvail = String.valueOf(availSpace);
				} catch (Exception e) {
					tempSize = "0";
					tempAvail = "0";
				}
				if (mount != null) {
					diskPartitionProperty.put("Name", mount);
					diskPartitionProperty.put("Size", tempSize);
					diskPartitionProperty.put("FreeSpace", tempAvail);
					diskPartitionProperty.put("FileSystem", fileSystem);
					diskPartitionArrayList.add(diskPartitionProperty);
				}
			}
		}
		return diskPartitionArrayList;
	}

	/**
	 * Walks lscfg -pv output for hdisk blocks. It returns one Properties per disk that reports a
	 * Machine Type and Model, holding model, serial, size in bytes and manufacturer.
	 */
	public ArrayList getHardDiskInfo(final Hashtable outputTable) {
		final Vector dataVector = (Vector) outputTable.get("/usr/sbin/lscfg -pv");
		// Looks up the sudo form of the per-volume size loop first and falls back to the form
		// without sudo. indexOfHDSpace hands out its lines one per sizeless disk, in order.
		Vector dataVector2 = (Vector) outputTable.get("for i in `lspv | awk {'print $1'}`; do sudo  bootinfo -s $i; done");
		if (dataVector2 == null) {
			dataVector2 = (Vector) outputTable.get("for i in `lspv | awk {'print $1'}`; do  bootinfo -s $i; done");
		}
		int indexOfHDSpace = 0;
		final ArrayList hardDiskInfoList = new ArrayList();
		if (dataVector != null) {
			int hdcount = 0;
			for (int index = 0; index < dataVector.size(); ++index) {
				String outputLine = (String) dataVector.elementAt(index);
				// A header with a parenthesised size, such as "hdisk0 ... Disk Drive (73400 MB)",
				// gives group 2 "73400 MB)". The second pattern accepts a header without a size
				// and marks the disk as sizeless. Only a single digit is allowed after hdisk.
				String expression = "\\s*hdisk\\d\\s*(.*)\\((.*)\\s*";
				Pattern patternObj = Pattern.compile(expression);
				Matcher matcherObj = patternObj.matcher(outputLine);
				boolean isPatternMacthed = matcherObj.matches();
				boolean nosizeHardDisk = false;
				if (!isPatternMacthed) {
					expression = "\\s*hdisk\\d\\s*(.*)\\s*";
					patternObj = Pattern.compile(expression);
					matcherObj = patternObj.matcher(outputLine);
					isPatternMacthed = matcherObj.matches();
					nosizeHardDisk = isPatternMacthed;
				}
				if (isPatternMacthed) {
					String manufracturer = "";
					String type = "";
					String serialNumber = "";
					String capacity = "";
					// index is kept one behind j. The ++index below makes it point at line j
					// again, so that line is re-tested as the next device header. On a hit,
					// --index lets the outer loop revisit it.
					for (int j = index + 1; j < dataVector.size(); ++j) {
						outputLine = (String) dataVector.elementAt(j);
						String manfExpression = "\\s*Manufacturer\\.*(.*)";
						Pattern manfPatternObj = Pattern.compile(manfExpression);
						Matcher manfMatcherObj = manfPatternObj.matcher(outputLine);
						isPatternMacthed = manfMatcherObj.matches();
						if (isPatternMacthed) {
							manufracturer = manfMatcherObj.group(1);
						}
						String serialNumExpression = "\\s*Serial\\sNumber\\.*(.*)";
						Pattern serialNumPatternObj = Pattern.compile(serialNumExpression);
						Matcher serialNumMatcherObj = serialNumPatternObj.matcher(outputLine);
						isPatternMacthed = serialNumMatcherObj.matches();
						if (isPatternMacthed) {
							serialNumber = serialNumMatcherObj.group(1);
						}
						String typeExpression = "\\s*Machine\\sType\\sand\\sModel\\.*(.*)";
						Pattern typePatternObj = Pattern.compile(typeExpression);
						Matcher typeMatcherObj = typePatternObj.matcher(outputLine);
						isPatternMacthed = typeMatcherObj.matches();
						if (isPatternMacthed) {
							type = typeMatcherObj.group(1);
						}
						if (!nosizeHardDisk) {
							try {
								capacity = matcherObj.group(2);
								// The first token of group 2 is the size, so "73400 MB)" gives
								// "73400".
								capacity = capacity.split(" ")[0];
							} catch (Exception e) {
								System.out.println("Need Debug:::");
							}
						}
						// A Device Specific line ends this disk's fields, and the outer loop then
						// resumes at that line.
						String breakExpression = "\\s*Device Specific.(.*)\\s*";
						Pattern breakPatternObj = Pattern.compile(breakExpression);
						Matcher breakMatcherObj = breakPatternObj.matcher(outputLine);
						isPatternMacthed = breakMatcherObj.matches();
						if (isPatternMacthed) {
							break;
						}
						outputLine = (String) dataVector.elementAt(++index);
						expression = "\\s*hdisk\\d\\s*(.*)\\((.*)\\s*";
						patternObj = Pattern.compile(expression);
						matcherObj = patternObj.matcher(outputLine);
						isPatternMacthed = matcherObj.matches();
						nosizeHardDisk = false;
						if (!isPatternMacthed) {
							expression = "\\s*hdisk\\d\\s*(.*)\\s*";
							patternObj = Pattern.compile(expression);
							matcherObj = patternObj.matcher(outputLine);
							isPatternMacthed = matcherObj.matches();
							nosizeHardDisk = isPatternMacthed;
						}
						// A vsa header also ends the current disk's block.
						if (!isPatternMacthed) {
							outputLine = (String) dataVector.elementAt(index);
							expression = "\\s*vsa\\d\\s*(.*)\\s*";
							patternObj = Pattern.compile(expression);
							matcherObj = patternObj.matcher(outputLine);
							isPatternMacthed = matcherObj.matches();
						}
						if (isPatternMacthed) {
							--index;
							break;
						}
					}
					Long capacityL = null;
					// Only a disk whose header gave no size takes the next bootinfo line.
					if ((capacity == null || "".equals(capacity)) && dataVector2.size() > indexOfHDSpace) {
						final String spaceCommandOutput = (String) dataVector2.elementAt(indexOfHDSpace++);
						if (spaceCommandOutput != null) {
							capacity = spaceCommandOutput.trim();
						}
					}
					try {
						// Converts megabytes to bytes, so 73400 becomes 76965478400. If capacity
						// is not a plain number, capacityL stays null and is recorded as the text
						// "null".
						capacityL = new Long(capacity);
						capacityL = capacityL * 1024L * 1024L;
					} catch (Exception e) {
						System.out.println("Debug need ::");
					}
					// Blocks without a Machine Type and Model field are skipped.
					if (type != null && !type.equals("")) {
						final Properties prop = new Properties();
						prop.put("HDModel", type);
						prop.put("HDSerialNumber", serialNumber);
						prop.put("HDSize", capacityL + "");
						prop.put("HDManufacturer", manufracturer);
						hardDiskInfoList.add(prop);
						++hdcount;
					}
				}
			}
		}
		return hardDiskInfoList;
	}

	/**
	 * Walks the same blocks as getHardDiskInfo but also accepts cd headers and records description
	 * and ROS level. It reads only the sudo form of the size loop.
	 */
	public ArrayList getPhysicalDriveInformation(final Hashtable outputTable) {
		final Vector dataVector = (Vector) outputTable.get("/usr/sbin/lscfg -pv");
		final Vector dataVector2 = (Vector) outputTable.get("for i in `lspv | awk {'print $1'}`; do sudo  bootinfo -s $i; done");
		int indexOfHDSpace = 0;
		final ArrayList physicalDriveArrayList = new ArrayList();
		if (dataVector != null) {
			int hdcount = 0;
			for (int index = 0; index < dataVector.size(); ++index) {
				String outputLine = (String) dataVector.elementAt(index);
				String expression = "\\s*hdisk\\d\\s*(.*)\\((.*)\\s*";
				Pattern patternObj = Pattern.compile(expression);
				Matcher matcherObj = patternObj.matcher(outputLine);
				boolean isPatternMacthed = matcherObj.matches();
				boolean cddrive = false;
				boolean nosizeHardDisk = false;
				if (!isPatternMacthed) {
					// The cd pattern is tried before the sizeless hdisk pattern, and a cd drive
					// never takes its capacity from the header.
					expression = "\\s*cd\\d\\s*(.*)\\s*";
					patternObj = Pattern.compile(expression);
					matcherObj = patternObj.matcher(outputLine);
					isPatternMacthed = matcherObj.matches();
					cddrive = isPatternMacthed;
				}
				if (!isPatternMacthed) {
					expression = "\\s*hdisk\\d\\s*(.*)\\s*";
					patternObj = Pattern.compile(expression);
					matcherObj = patternObj.matcher(outputLine);
					isPatternMacthed = matcherObj.matches();
					nosizeHardDisk = isPatternMacthed;
				}
				if (isPatternMacthed) {
					String manufracturer = "";
					String type = "";
					String serialNumber = "";
					String capacity = "";
					String description = "";
					String driverVersion = "";
					for (int j = index + 1; j < dataVector.size(); ++j) {
						outputLine = (String) dataVector.elementAt(j);
						String manfExpression = "\\s*Manufacturer\\.*(.*)";
						Pattern manfPatternObj = Pattern.compile(manfExpression);
						Matcher manfMatcherObj = manfPatternObj.matcher(outputLine);
						isPatternMacthed = manfMatcherObj.matches();
						if (isPatternMacthed) {
							manufracturer = manfMatcherObj.group(1);
						}
						String serialNumExpression = "\\s*Serial\\sNumber\\.*(.*)";
						Pattern serialNumPatternObj = Pattern.compile(serialNumExpression);
						Matcher serialNumMatcherObj = serialNumPatternObj.matcher(outputLine);
						isPatternMacthed = serialNumMatcherObj.matches();
						if (isPatternMacthed) {
							serialNumber = serialNumMatcherObj.group(1);
						}
						String typeExpression = "\\s*Machine\\sType\\sand\\sModel\\.*(.*)";
						Pattern typePatternObj = Pattern.compile(typeExpression);
						Matcher typeMatcherObj = typePatternObj.matcher(outputLine);
						isPatternMacthed = typeMatcherObj.matches();
						if (isPatternMacthed) {
							type = typeMatcherObj.group(1);
						}
						String levelExpression = "\\s*ROS\\sLevel\\sand\\sID\\.*(.*)";
						Pattern levelPatternObj = Pattern.compile(levelExpression);
						Matcher levelMatcherObj = levelPatternObj.matcher(outputLine);
						isPatternMacthed = levelMatcherObj.matches();
						if (isPatternMacthed) {
							driverVersion = levelMatcherObj.group(1);
						}
						if (!cddrive && !nosizeHardDisk) {
							try {
								// Unlike getHardDiskInfo, group 2 is kept whole, including any
								// unit and closing parenthesis.
								capacity = matcherObj.group(2);
							} catch (Exception e) {
								System.out.println("Need Debug::::");
							}
						}
						try {
							// Description is group 1 of whichever header match is current: the
							// text between the device name and the size, or the line end.
							description = matcherObj.group(1);
						} catch (Exception e) {
							System.out.println("Need Debug::::");
						}
						String breakExpression = "\\s*Device Specific.(.*)\\s*";
						Pattern breakPatternObj = Pattern.compile(breakExpression);
						Matcher breakMatcherObj = breakPatternObj.matcher(outputLine);
						isPatternMacthed = breakMatcherObj.matches();
						if (isPatternMacthed) {
							break;
						}
						outputLine = (String) dataVector.elementAt(++index);
						expression = "\\s*hdisk\\d\\s*(.*)\\((.*)\\s*";
						patternObj = Pattern.compile(expression);
						matcherObj = patternObj.matcher(outputLine);
						isPatternMacthed = matcherObj.matches();
						nosizeHardDisk = false;
						if (!isPatternMacthed) {
							expression = "\\s*hdisk\\d\\s*(.*)\\s*";
							patternObj = Pattern.compile(expression);
							matcherObj = patternObj.matcher(outputLine);
							isPatternMacthed = matcherObj.matches();
							nosizeHardDisk = isPatternMacthed;
						}
						if (!isPatternMacthed) {
							outputLine = (String) dataVector.elementAt(index);
							expression = "\\s*vsa\\d\\s*(.*)\\s*";
							patternObj = Pattern.compile(expression);
							matcherObj = patternObj.matcher(outputLine);
							isPatternMacthed = matcherObj.matches();
						}
						if (isPatternMacthed) {
							--index;
							break;
						}
					}
					Long capacityL = null;
					if ((capacity == null || "".equals(capacity)) && dataVector2.size() > indexOfHDSpace) {
						final String spaceCommandOutput = (String) dataVector2.elementAt(indexOfHDSpace++);
						if (spaceCommandOutput != null) {
							capacity = spaceCommandOutput.trim();
						}
					}
					try {
						capacityL = new Long(capacity);
						capacityL = capacityL * 1024L * 1024L;
					} catch (Exception e) {
						System.out.println("Debug need ::");
					}
					if (type != null && !type.equals("")) {
						final Properties prop = new Properties();
						prop.put("Name", type);
						prop.put("Capacity", capacityL + "");
						prop.put("Manufacturer", manufracturer);
						prop.put("Description", description);
						prop.put("Driver", driverVersion);
						physicalDriveArrayList.add(prop);
						++hdcount;
					}
				}
			}
		}
		return physicalDriveArrayList;
	}

	/**
	 * Recognises two block layouts in lscfg -pv output and returns one Properties per block whose
	 * Size field parses. Entries are named "Physical Memory 0", "Physical Memory 1" and so on,
	 * with one counter across both layouts.
	 */
	public ArrayList getMemoryModuleInformation(final Hashtable outputTable) {
		final ArrayList memoryModuleArrayList = new ArrayList();
		LinuxDiscoveryParser.getInstance();
		final Vector dataVector = (Vector) outputTable.get("/usr/sbin/lscfg -pv");
		if (dataVector != null) {
			int memModulecount = 0;
			for (int index = 0; index < dataVector.size(); ++index) {
				final Properties memoryModuleProperty = new Properties();
				String outputLine = (String) dataVector.elementAt(index);
				// First layout: a memory-module Name: header, read until a System Info Specific
				// line.
				String expression = "\\s*Name:\\s*IBM,memory-module\\s*";
				Pattern patternObj = Pattern.compile(expression);
				Matcher matcherObj = patternObj.matcher(outputLine);
				boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					String name = "Physical Memory ";
					String deviceLocator = "";
					String bankLabel = "";
					String capacity = "";
					for (int j = index + 1; j < dataVector.size(); ++j) {
						outputLine = (String) dataVector.elementAt(j);
						String nameExpression = "\\s*Node:\\s*(.*)";
						Pattern namePatternObj = Pattern.compile(nameExpression);
						Matcher nameMatcherObj = namePatternObj.matcher(outputLine);
						isPatternMacthed = nameMatcherObj.matches();
						if (isPatternMacthed) {
							deviceLocator = nameMatcherObj.group(1);
						}
						String bankLabelExpression = "\\s*Physical Location:\\s*(.*)";
						Pattern bankLabelPatternObj = Pattern.compile(bankLabelExpression);
						Matcher labelMatcherObj = bankLabelPatternObj.matcher(outputLine);
						isPatternMacthed = labelMatcherObj.matches();
						if (isPatternMacthed) {
							bankLabel = labelMatcherObj.group(1);
						}
						// Size is in megabytes, so Size.........8192 is stored as 8589934592
						// bytes.
						String sizeExpression = "\\s*Size\\.*(.*)";
						Pattern sizePatternObj = Pattern.compile(sizeExpression);
						Matcher sizeMatcherObj = sizePatternObj.matcher(outputLine);
						isPatternMacthed = sizeMatcherObj.matches();
						if (isPatternMacthed) {
							capacity = sizeMatcherObj.group(1);
						}
						final String breakExpression = "\\s*System Info Specific.(.*)\\s*";
						final Pattern breakPatternObj = Pattern.compile(breakExpression);
						final Matcher breakMatcherObj = breakPatternObj.matcher(outputLine);
						isPatternMacthed = breakMatcherObj.matches();
						if (isPatternMacthed) {
							break;
						}
						// Keeps index one behind j so the outer loop resumes at the terminating
						// line.
						++index;
					}
					Long capacityL = null;
					try {
						capacityL = new Long(capacity);
						capacityL = capacityL * 1024L * 1024L;
					} catch (Exception e) {
						System.out.println("Debug need ::");
					}
					if (capacityL != null) {
						memoryModuleProperty.put("Name", "Physical Memory " + memModulecount);
						memoryModuleProperty.put("DeviceLocator", deviceLocator);
						memoryModuleProperty.put("BankLabel", bankLabel);
						memoryModuleProperty.put("Capacity", capacityL + "");
						++memModulecount;
						memoryModuleArrayList.add(memoryModuleProperty);
					}
				} else {
					// Second layout: a Memory DIMM: header. Its block ends at the next Memory
					// DIMM: header or right after its own Physical Location line, whichever comes
					// first.
					expression = "\\s*Memory\\sDIMM:\\s*";
					patternObj = Pattern.compile(expression);
					matcherObj = patternObj.matcher(outputLine);
					isPatternMacthed = matcherObj.matches();
					if (isPatternMacthed) {
						String name = "Physical Memory ";
						String deviceLocator = "";
						String bankLabel = "";
						String capacity = "";
						for (int j = index + 1; j < dataVector.size(); ++j) {
							outputLine = (String) dataVector.elementAt(j);
							String nameExpression = "\\s*Node:\\s*(.*)";
							Pattern namePatternObj = Pattern.compile(nameExpression);
							Matcher nameMatcherObj = namePatternObj.matcher(outputLine);
							isPatternMacthed = nameMatcherObj.matches();
							if (isPatternMacthed) {
								deviceLocator = nameMatcherObj.group(1);
							}
							String bankLabelExpression = "\\s*Physical Location:\\s*(.*)";
							Pattern bankLabelPatternObj = Pattern.compile(bankLabelExpression);
							Matcher labelMatcherObj = bankLabelPatternObj.matcher(outputLine);
							isPatternMacthed = labelMatcherObj.matches();
							if (isPatternMacthed) {
								bankLabel = labelMatcherObj.group(1);
							}
							String sizeExpression = "\\s*Size\\.*(.*)";
							Pattern sizePatternObj = Pattern.compile(sizeExpression);
							Matcher sizeMatcherObj = sizePatternObj.matcher(outputLine);
							isPatternMacthed = sizeMatcherObj.matches();
							if (isPatternMacthed) {
								capacity = sizeMatcherObj.group(1);
							}
							String breakExpression = "\\s*Memory\\sDIMM:\\s*";
							Pattern breakPatternObj = Pattern.compile(breakExpression);
							Matcher breakMatcherObj = breakPatternObj.matcher(outputLine);
							isPatternMacthed = breakMatcherObj.matches();
							if (isPatternMacthed) {
								break;
							}
							++index;
							breakExpression = "\\s*Physical\\sLocation:\\s*(.*)";
							breakPatternObj = Pattern.compile(breakExpression);
							breakMatcherObj = breakPatternObj.matcher(outputLine);
							isPatternMacthed = breakMatcherObj.matches();
							// Once the Physical Location line is read the block is complete.
							// --index makes the outer loop resume at that line, which is not a
							// header.
							if (isPatternMacthed) {
								--index;
								break;
							}
						}
						Long capacityL = null;
						try {
							capacityL = new Long(capacity);
							capacityL = capacityL * 1024L * 1024L;
						} catch (Exception e) {
							System.out.println("Debug need ::");
						}
						// An empty Node value is replaced by "DIMM " plus the current counter,
						// such as "DIMM 2".
						if (deviceLocator != null && deviceLocator.trim().equals("")) {
							deviceLocator = "DIMM " + memModulecount;
						}
						if (capacityL != null) {
							memoryModuleProperty.put("Name", "Physical Memory " + memModulecount);
							memoryModuleProperty.put("DeviceLocator", deviceLocator);
							memoryModuleProperty.put("BankLabel", bankLabel);
							memoryModuleProperty.put("Capacity", capacityL + "");
							++memModulecount;
							memoryModuleArrayList.add(memoryModuleProperty);
						}
					}
				}
			}
		}
		return memoryModuleArrayList;
	}

	/**
	 * Uses only the first matching line. For example, "mouse 3button std_m 3 button mouse" gives
	 * Name " 3button " and ButtonsCount "3". Returns an empty Properties when nothing matches.
	 */
	public Properties getMouseInfo(final Hashtable outputTable) {
		final Properties mouseProperty = new Properties();
		final Vector dataVector = (Vector) outputTable.get("lsdev -P -H -c mouse");
		if (dataVector != null) {
			for (int index = 0; index < dataVector.size(); ++index) {
				final String outputLine = (String) dataVector.elementAt(index);
				final String expression = "\\s*mouse(.*)std_m\\s*(.*)\\sbutton mouse";
				final Pattern patternObj = Pattern.compile(expression);
				final Matcher matcherObj = patternObj.matcher(outputLine);
				final boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					final String type = matcherObj.group(1);
					final String buttonCnt = matcherObj.group(2);
					mouseProperty.put("Name", type);
					mouseProperty.put("ButtonsCount", buttonCnt);
					return mouseProperty;
				}
			}
			return mouseProperty;
		}
		return mouseProperty;
	}

	/**
	 * For example, "keyboard kb101 std_k 101-key keyboard" gives Name " kb101 (101-key keyboard)".
	 * Only the first match is used, and the result is empty when none matches.
	 */
	public Properties getKeyboardInfo(final Hashtable outputTable) {
		final Properties keyboardProperty = new Properties();
		final Vector dataVector = (Vector) outputTable.get("lsdev -P -H -c keyboard");
		if (dataVector != null) {
			for (int index = 0; index < dataVector.size(); ++index) {
				final String outputLine = (String) dataVector.elementAt(index);
				final String expression = "\\s*keyboard(.*)std_k\\s(.*)";
				final Pattern patternObj = Pattern.compile(expression);
				final Matcher matcherObj = patternObj.matcher(outputLine);
				final boolean isPatternMacthed = matcherObj.matches();
				if (isPatternMacthed) {
					final String Name1 = matcherObj.group(1);
					final String Name2 = matcherObj.group(2);
					keyboardProperty.put("Name", Name1 + "(" + Name2 + ")");
					return keyboardProperty;
				}
			}
			return keyboardProperty;
		}
		return keyboardProperty;
	}

	/**
	 * Splits s at any character of tok and trims each token. Each token is appended in the loop's
	 * update step, after trimming, and StringTokenizer drops empty tokens.
	 */
	public Vector makeVector(final String s, final String tok) {
		final Vector v = new Vector();
		StringTokenizer stok = null;
		String eachToken = null;
		for (stok = new StringTokenizer(s, tok); stok.hasMoreTokens(); v.addElement(eachToken)) {
			eachToken = stok.nextToken();
			if (eachToken != null) {
				eachToken = eachToken.trim();
			}
		}
		return v;
	}

	/**
	 * Reads exactly eight hex digits as four two-digit octets, so "ffffff00" yields 255, 255, 255
	 * and 0, each followed by a dot. Null or any other length is returned unchanged. A non-hex
	 * pair throws NumberFormatException to the caller.
	 */
	public String convertHexToValidIP(final String hexdecimalIP) {
		System.out.println("Hex value :" + hexdecimalIP);
		String validIp = "";
		if (hexdecimalIP != null && hexdecimalIP.length() == 8) {
			for (int x = 0; x < hexdecimalIP.length(); x += 2) {
				final String temp = hexdecimalIP.substring(x, x + 2);
				System.out.println("Hex valu" + temp);
				final int i = Integer.parseInt(temp, 16);
				validIp += i + ".";
			}
			return validIp;
		}
		System.out.println(hexdecimalIP + " Not  a Hex value.");
		return hexdecimalIP;
	}
}
