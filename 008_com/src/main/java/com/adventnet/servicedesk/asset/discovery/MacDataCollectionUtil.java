/*
 * Parses the text output of macOS shell commands into asset records: OS and memory details,
 * computer name, serial, model and last user, CPU, display, sound, disks, network cards, memory
 * modules and printers. getCommandTable lists commands by category. Every parsing method takes a
 * Hashtable from a command string to the Vector of its output lines and fetches its input with
 * that same command string as the key. Line matching and field splitting go through
 * LinuxDiscoveryParser's shared instance. Results come back as OperatingSystemInfo,
 * ComputerSystemInfo, NetworkInfo or Properties objects, with most sizes scaled to bytes. The only
 * state kept between calls is the lazily created singleton.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;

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

public class MacDataCollectionUtil
{
	/**
	 * The single shared instance handed out by getInstance. It stays null until the first call
	 * creates it and is never replaced afterwards.
	 */
	private static MacDataCollectionUtil linuxDataCollectionUtilObject = null;

	/**
	 * Synchronized Singleton for this class
	 */
	public static synchronized MacDataCollectionUtil getInstance()
	{
		// getInstance is synchronized, so two threads making the first call together cannot both
		// see null and build separate instances.
		if (linuxDataCollectionUtilObject == null)
			linuxDataCollectionUtilObject = new MacDataCollectionUtil();
		return linuxDataCollectionUtilObject;
	}

	/**
	 * Method to get Host properties object
	 */
	public Properties getHostProperty(String targetMachine, String userName, String passWord)
	{
		// Builds the connection settings for one target under the keys agentName, userName and
		// passWord.
		Properties hostProperty = new Properties();
		hostProperty.setProperty("agentName", targetMachine);
		// Null credentials become empty strings because Properties, being a Hashtable, throws
		// NullPointerException on a null value. An absent credential therefore reaches callers as
		// "" rather than null.
		if (userName == null)
		{
			userName = "";
		}
		if (passWord == null)
		{
			passWord = "";
		}
		hostProperty.setProperty("userName", userName);
		hostProperty.setProperty("passWord", passWord);
		return hostProperty;
	}

	/**
	 * Method to get Command Table
	 */
	public Hashtable getCommandTable()
	{
		// Maps each shell command to a category label. Each command string is also the exact key
		// under which a parsing method below looks up that command's output, so changing a command
		// here means changing the matching get call as well. Three sysctl queries share the
		// Memory_Information label. A fresh table is built on every call.
		Hashtable commandTable = new Hashtable();
		commandTable.put("sw_vers", "OS_Category");
		commandTable.put("sysctl hw.physmem", "Memory_Information");
		commandTable.put("sysctl hw.usermem", "Memory_Information");
		commandTable.put("sysctl hw.memsize", "Memory_Information2");
		commandTable.put("sysctl vm.swapusage", "Memory_Information");
		commandTable.put("hostname", "Computer_Information");
		commandTable.put("hostname -s", "Computer_Information");
		commandTable.put("last | awk '{print $1 \" \" $3}'", "Last_Logged_In_User");
		commandTable.put("system_profiler SPHardwareDataType", "CPU_Information");
		commandTable.put("df -k", "Disk_Space");
		commandTable.put("/sbin/ifconfig", "NIC_Info");
		commandTable.put("/usr/sbin/system_profiler SPDisplaysDataType", "Monitoranddisplayinfo");
		commandTable.put("/usr/sbin/system_profiler SPAudioDataType", "SoundCardinfo");
		commandTable.put("/usr/sbin/system_profiler SPMemoryDataType", "MemoryInfo");
		commandTable.put("/usr/sbin/system_profiler SPParallelATADataType", "PhysicaldrivesInfo");
		commandTable.put("/usr/sbin/system_profiler SPSerialATADataType", "HarddrivesInfo");
		commandTable.put("/usr/sbin/system_profiler SPPrintersDataType -xml", "Printer_Info");
		return commandTable;
	}

	/**
	 * Method for getting OS Type
	 */
	public String getOSType(Hashtable outputTable)
	{
		// Returns the first output line of "uname -s" as the OS type. The table must hold a
		// non-empty Vector under that key.
		Vector dataVector = (Vector) outputTable.get("uname -s");
		String osType = (String) dataVector.elementAt(0);
		return osType;
	}

	/**
	 * Method for getting Operating System Details
	 */
	public OperatingSystemInfo getOSInformation(Hashtable outputTable)
	{
		// Each sw_vers line used here has the form "Key: value". The text after the last colon is
		// trimmed and stored, so "ProductVersion: 10.6.8" gives "10.6.8". A key absent from the
		// output leaves that field unset.
		Vector dataVector = (Vector) outputTable.get("sw_vers");
		OperatingSystemInfo osInformation = new OperatingSystemInfo();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "ProductName:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String os = outputLine.substring(index + 1);
				os = os.trim();
				osInformation.setName(os);
			}
			outputLine = parserObject.getOutputLine(dataVector, "ProductVersion:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String osVersion = outputLine.substring(index + 1);
				osVersion = osVersion.trim();
				osInformation.setVersion(osVersion);
			}
			outputLine = parserObject.getOutputLine(dataVector, "BuildVersion:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String osBuildNumber = outputLine.substring(index + 1);
				osBuildNumber = osBuildNumber.trim();
				osInformation.setBuildNumber(osBuildNumber);
			}
		}
		// hw.physmem is divided by 1024 before it is stored, so "hw.physmem: 2147483648" yields
		// 2097152.
		dataVector = (Vector) outputTable.get("sysctl hw.physmem");
		String phyMem = null;
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "hw.physmem:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null)
				{
					long phyMemLong = new Long(phyMem) / 1024;
					phyMem = String.valueOf(phyMemLong);
				}
				osInformation.setTotalPhysicalMemory(phyMem);
			}
		}
		// phyMem is reset before this block. When hw.memsize is present, its raw value (not
		// divided) replaces the hw.physmem total.
		dataVector = (Vector) outputTable.get("sysctl hw.memsize");
		phyMem = null;
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "hw.memsize:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null)
				{
					long phyMemLong = new Long(phyMem);
					phyMem = String.valueOf(phyMemLong);
				}
				osInformation.setTotalPhysicalMemory(phyMem);
			}
		}
		dataVector = (Vector) outputTable.get("sysctl hw.usermem");
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "hw.usermem:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String usedMem = outputLine.substring(index + 1);
				usedMem = usedMem.trim();
				if (usedMem != null)
				{
					long usedMemLong = new Long(usedMem) / 1024;
					usedMem = String.valueOf(usedMemLong);
				}
				// Subtracts the hw.usermem figure, already divided by 1024, from phyMem as the
				// hw.memsize block left it. phyMem must therefore hold a number when this line
				// runs.
				long freeMem = new Long(phyMem) - new Long(usedMem);
				String freeMemory = String.valueOf(freeMem);
				osInformation.setFreePhysicalMemory(freeMemory);
			}
		}
		dataVector = (Vector) outputTable.get("sysctl vm.swapusage");
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "vm.swapusage:");
			if (outputLine != null)
			{
				// The swap line carries "total = …M used = …M free = …M". The total is the text
				// between "total =" (seven characters skipped) and "used", trimmed, with its last
				// character (the unit letter) dropped. Any comma becomes a dot for locales that
				// print a decimal comma. The value is then rounded and multiplied by 1024, so
				// "total = 1024.00M" gives 1048576.
				int startIndex = outputLine.lastIndexOf("total =");
				int endIndex = outputLine.indexOf("used");
				String swapTotal = outputLine.substring(startIndex + 7, endIndex);
				swapTotal = swapTotal.trim();
				swapTotal = swapTotal.substring(0, swapTotal.length() - 1);
				if (swapTotal != null)
				{
					swapTotal = swapTotal.replaceAll(",", ".");
					double swapTotalDouble = new Double(swapTotal);
					long swapTotalLong = Math.round(swapTotalDouble) * 1024;
					swapTotal = String.valueOf(swapTotalLong);
				}
				System.out.println("swapTotal start " + swapTotal + " end");
				osInformation.setTotalVirtualMemory(swapTotal);

				// The free value runs to the end of the line. After the final character is
				// dropped, the text is split on whitespace, the first piece is kept and its unit
				// letter is dropped. For example, "free = 512.00M (encrypted)" becomes "512.00M
				// (encrypted", then "512.00M", then "512.00", and is stored as 524288.
				startIndex = outputLine.lastIndexOf("free =");
				String swapFree = outputLine.substring(startIndex + 6);
				swapFree = swapFree.trim();
				swapFree = swapFree.substring(0, swapFree.length() - 1);
				if (swapFree != null)
				{
					String[] result = swapFree.split("\\s");
					if (result.length >= 1)
					{
						swapFree = result[0];
						swapFree = swapFree.trim();
						swapFree = swapFree.substring(0, swapFree.length() - 1);
					}
					swapFree = swapFree.replaceAll(",", ".");
					double swapFreeDouble = new Double(swapFree);
					long swapFreeLong = Math.round(swapFreeDouble) * 1024;
					swapFree = String.valueOf(swapFreeLong);
				}
				System.out.println("swapFree start " + swapFree + " end");
				osInformation.setFreeVirtualMemory(swapFree);
			}
		}
		return osInformation;
	}

	/**
	 * Method for getting Memory Information details
	 */
	public Properties getMemoryInformation(Hashtable outputTable)
	{
		// Reads /proc/meminfo-style lines. Each value is field 1, as returned by getData with a
		// null separator, of the line getOutputLine finds for the key. With no output, an empty
		// Properties is returned.
		Vector dataVector = (Vector) outputTable.get("cat /proc/meminfo");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Properties memoryProperty = new Properties();
		if (dataVector != null)
		{
			String totalPhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector,
					"MemTotal"), null, 1);
			memoryProperty.put("TotalPhysicalMemory", totalPhysicalMemory);
			String freePhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemFree"), null, 1);
			memoryProperty.put("FreePhysicalMemory", freePhysicalMemory);
			String totalVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapTotal"), null, 1);
			memoryProperty.put("TotalVirtualMemory", totalVirtualMemory);
			String freeVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapFree"), null, 1);
			memoryProperty.put("FreeVirtualMemory", freeVirtualMemory);
		}
		return memoryProperty;
	}

	/**
	 * Method for getting Computer Information details
	 */
	public ComputerSystemInfo getComputerInformation(String hostName, Hashtable outputTable) throws Exception
	{
		// Prefers the "hostname -s" output. When its first line reports "illegal option", the
		// plain "hostname" output is used instead.
		Vector dataVector = (Vector) outputTable.get("hostname -s");
		if (dataVector != null && dataVector.size() > 0)
		{
			String firstLine = (String) dataVector.elementAt(0);
			if (firstLine != null && firstLine.indexOf("illegal option") != -1)
			{
				dataVector = (Vector) outputTable.get("hostname");
			}
		}

		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ComputerSystemInfo computerInformation = new ComputerSystemInfo();
		String computerName = "";
		
		if (dataVector != null)
		{
			// A name that starts with "localhost" or contains "unknown" in any letter case is
			// treated as unusable, and the hostName argument is used instead.
			String outputLine = (String) dataVector.elementAt(0);
			if (!(outputLine.startsWith("localhost") ||
				  (outputLine.toLowerCase().indexOf("unknown") != -1)))
			{
				computerName = outputLine + "";
			}
			else
			{
				computerName = hostName + "";
			}
			computerInformation.setName(computerName);
		}

		dataVector = (Vector) outputTable.get("system_profiler SPHardwareDataType");
		if (dataVector != null && dataVector.size() > 0)
		{
			// Both serial-number lines are looked up. When both are found, the "Serial Number
			// (system):" value is set last and wins.
			String outputLine = parserObject.getOutputLine(dataVector, "Serial Number:");
			String outputLine1 = parserObject.getOutputLine(dataVector, "Serial Number (system):");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String serviceTag = outputLine.substring(index + 1);
				serviceTag = serviceTag.trim();
				computerInformation.setServiceTag(serviceTag);
			}
			if (outputLine1 != null)
			{
				int index = outputLine1.lastIndexOf(':');
				String serviceTag = outputLine1.substring(index + 1);
				serviceTag = serviceTag.trim();
				computerInformation.setServiceTag(serviceTag);
			}
			// "Machine Model:" takes priority. "Model Name:" is used only when the first label is
			// absent.
			outputLine = parserObject.getOutputLine(dataVector, "Machine Model:");
			outputLine1 = parserObject.getOutputLine(dataVector, "Model Name:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String machineModel = outputLine.substring(index + 1);
				machineModel = machineModel.trim();
				computerInformation.setModel(machineModel);
			}
			else if (outputLine1 != null)
			{
				int index = outputLine1.lastIndexOf(':');
				String machineModel = outputLine1.substring(index + 1);
				machineModel = machineModel.trim();
				computerInformation.setModel(machineModel);
			}
		}

		// Unlike getOSInformation, hw.physmem is stored here without dividing by 1024. hw.memsize,
		// when present, then overrides it.
		dataVector = (Vector) outputTable.get("sysctl hw.physmem");
		String phyMem = null;
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "hw.physmem:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null)
				{
					long phyMemLong = new Long(phyMem);
					phyMem = String.valueOf(phyMemLong);
				}
				computerInformation.setTotalPhysicalMemory(phyMem);
			}
		}
		dataVector = (Vector) outputTable.get("sysctl hw.memsize");
		phyMem = null;
		if (dataVector != null && dataVector.size() > 0)
		{
			String outputLine = parserObject.getOutputLine(dataVector, "hw.memsize:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null)
				{
					long phyMemLong = new Long(phyMem);
					phyMem = String.valueOf(phyMemLong);
				}
				computerInformation.setTotalPhysicalMemory(phyMem);
			}
		}

		dataVector = (Vector) outputTable.get("last | awk '{print $1 \" \" $3}'");
		if (dataVector != null && dataVector.size() > 0)
		{
			ArrayList ipList = new ArrayList();
			// getNetworkInterfaces and getLocalHost throw checked SocketException and
			// UnknownHostException, which this method passes on through its throws Exception
			// clause.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null)
			{
				while (interfaces.hasMoreElements())
				{
					NetworkInterface i = interfaces.nextElement();
					Enumeration<InetAddress> addresses = i.getInetAddresses();

					while (addresses.hasMoreElements())
					{
						InetAddress address = addresses.nextElement();
						if (address.isLoopbackAddress() == false)
						{
							if (address.isSiteLocalAddress())
							{
								ipList.add(address.getHostAddress());
							}
						}
					}
				}
			}
			String array[] =
			{ "127", "0", "0", "1" };
			ipList.add(array[0] + "." + array[1] + "." + array[2] + "." + array[3]);

			InetAddress inAddr = InetAddress.getLocalHost();
			String ServerHostName = inAddr.getHostName();

			for (int i = 0; i < dataVector.size(); i++)
			{
				String outputLine = (String) dataVector.get(i);
				// Each line must have at least two space-separated fields: field 0 is the user and
				// field 1 the host.
				String remoteServerName = outputLine.split(" ")[1];
				String simpleName = ServerHostName.split("\\.")[0];
				if (remoteServerName.contains(simpleName) || ipList.contains(remoteServerName)|| remoteServerName.contains("localhost") ){
					continue; }
				else 
				{
					String userName = outputLine.split(" ")[0];
					computerInformation.setUserName(userName); 
					return computerInformation;
				}

			}
		}

		return computerInformation;
	}

	/**
	 * Method for getting Video Card Details Information
	 */
	public ArrayList getVideoCardDetailsInformation(Hashtable outputTable)
	{
		// The Properties entry is added to the list only when a VRAM line exists. At most one card
		// is reported, and a chipset line alone yields an empty list.
		ArrayList videoCardDetailsList = new ArrayList();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/system_profiler SPDisplaysDataType");
		if (dataVector != null && dataVector.size() > 0)
		{
			Properties prop = new Properties();
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			String outputLine = parserObject.getOutputLine(dataVector, "Chipset Model:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String chipsetModel = outputLine.substring(index + 1);
				chipsetModel = chipsetModel.trim();
				prop.put("VideoCardChipset", chipsetModel);
			}
			outputLine = parserObject.getOutputLine(dataVector, "VRAM (Total):");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String vram = outputLine.substring(index + 1);
				vram = vram.trim();
				// Field 0 of the VRAM value is the number. It is taken as megabytes and scaled to
				// bytes, so "VRAM (Total): 256 MB" gives 268435456.
				vram = parserObject.getData(vram, null, 0);
				if (vram != null)
				{
					long vramLong = new Long(vram) * 1024 * 1024;
					vram = String.valueOf(vramLong);
				}
				prop.put("VideoCardMemory", vram);
				videoCardDetailsList.add(prop);
			}
		}
		return videoCardDetailsList;
	}

	/**
	 * Method for getting Monitor Information
	 */
	public Properties getMonitorInformation(Hashtable outputTable)
	{
		// Stores the text after the last colon of the display-type and resolution lines, so
		// "Resolution: 1920 x 1080" gives "1920 x 1080". A missing line leaves its key unset.
		Properties prop = new Properties();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/system_profiler SPDisplaysDataType");
		if (dataVector != null && dataVector.size() > 0)
		{
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			String outputLine = parserObject.getOutputLine(dataVector, "Display Type:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String displayType = outputLine.substring(index + 1);
				displayType = displayType.trim();
				prop.put("MonitorType", displayType);
			}
			outputLine = parserObject.getOutputLine(dataVector, "Resolution:");
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String resolution = outputLine.substring(index + 1);
				resolution = resolution.trim();
				prop.put("Resolution", resolution);
			}
		}
		return prop;
	}

	/**
	 * Method for getting Sound Card Information
	 */
	public Properties getSoundCardInformation(Hashtable outputTable)
	{
		Properties prop = new Properties();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/system_profiler SPAudioDataType");
		String soundCardInfo = null;
		Logger logger = Logger.getLogger(MacDataCollectionUtil.class.getName());
		if (dataVector != null && dataVector.size() > 0)
		{
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			// The card name is the text after the last colon of the CODEC line. With no CODEC
			// line, the returned Properties is empty.
			String outputLine = parserObject.getOutputLine(dataVector, "CODEC:");
			if (outputLine != null)
			{
				if (outputLine != null)
				{
					int index = outputLine.lastIndexOf(':');
					soundCardInfo = outputLine.substring(index + 1);

				}
				else
				{
					boolean isStart = false;
					String soundCard = null;
					for (int i = 0; i < dataVector.size(); i++)
					{
						outputLine = (String) dataVector.get(i);
						if (outputLine.indexOf("Audio ") != -1 && !isStart)
						{
							System.out.println("Inside Audio");
							isStart = true;
						}
						else if (isStart && outputLine != null
								&& !outputLine.equals("") && outputLine.indexOf("Available Devices") == -1)
						{
							int index = outputLine.lastIndexOf(':');
							soundCardInfo = outputLine.substring(0, index).trim();
							System.out.println("soundCardInfo start " + soundCardInfo + " end");

						}
						else if (outputLine.indexOf("Available Devices") != -1
								&& isStart)
						{
							System.out.println("Inside Available Devices");
							isStart = false;
							break;
						}
					}
				}
				// A blank or missing name is only logged at INFO level, and SoundCardName stays
				// unset.
				if (soundCardInfo == null || "".equals(soundCardInfo.trim()))
				{
					logger.log(Level.INFO, "Not populating soundCardInfo since soundcardname not found");
				}
				else
				{
					soundCardInfo = soundCardInfo.trim();
					prop.put("SoundCardName", soundCardInfo);
				}
			}
		}
		return prop;
	}

	/**
	 * Method for getting CPU Information
	 */
	public ArrayList getCPUInformation(Hashtable outputTable)
	{
		Vector dataVector = (Vector) outputTable.get("system_profiler SPHardwareDataType");
		ArrayList cpuArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Properties cpuProperty = new Properties();
		if (dataVector != null && dataVector.size() > 0)
		{
			// Each CPU attribute tries the older label first and then the newer ones, so output in
			// either style is read.
			String outputLine = parserObject.getOutputLine(dataVector, "CPU Type:");
			if (outputLine == null)
			{
				outputLine = parserObject.getOutputLine(dataVector, "Processor Name:");
			}
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String cpuType = outputLine.substring(index + 1);
				cpuType = cpuType.trim();
				cpuProperty.put("CPUName", cpuType);
			}

			// The count falls back from "Number Of CPUs:" to "Number Of Cores:" to "Number Of
			// Processors:", and the first one found is stored unchanged.
			outputLine = parserObject.getOutputLine(dataVector, "Number Of CPUs:");
			if (outputLine == null)
			{
				outputLine = parserObject.getOutputLine(dataVector, "Number Of Cores:");
			}
			if (outputLine == null)
			{
				outputLine = parserObject.getOutputLine(dataVector, "Number Of Processors:");
			}
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String noOfCpu = outputLine.substring(index + 1);
				noOfCpu = noOfCpu.trim();
				cpuProperty.put("CPUCount", noOfCpu);
			}

			outputLine = parserObject.getOutputLine(dataVector, "CPU Speed:");
			if (outputLine == null)
			{
				outputLine = parserObject.getOutputLine(dataVector, "Processor Speed:");
			}
			if (outputLine != null)
			{
				int index = outputLine.lastIndexOf(':');
				String cpuSpeed = outputLine.substring(index + 1);
				cpuSpeed = cpuSpeed.trim();
				// The speed value splits into a number (field 0) and a unit (field 1). Commas are
				// removed, and a GHz value is converted to MHz by multiplying by 1000 and
				// truncating. "2.5 GHz" gives 2500, while "1,800 MHz" stays in MHz as 1800.
				String cpuSpeedUnits = parserObject.getData(cpuSpeed, null, 1);
				cpuSpeed = parserObject.getData(cpuSpeed, null, 0);
				if (cpuSpeed.indexOf(",") > 0)
				{
					cpuSpeed = cpuSpeed.replaceAll(",", "");
				}
				
				if (cpuSpeedUnits != null && cpuSpeedUnits.trim().equals("GHz"))
				{
					Double cpuspeed = new Double(cpuSpeed);
					cpuspeed = cpuspeed * 1000;
					Long cpuSpeedL = cpuspeed.longValue();
					cpuSpeed = cpuSpeedL + "";
				}
				cpuProperty.put("CPUSpeed", cpuSpeed);
			}
		}
		// The list always gets exactly one Properties, which is empty when there is no hardware
		// output.
		cpuArrayList.add(cpuProperty);
		return cpuArrayList;
	}

	/**
	 * Method for getting Disk Partition Information
	 */
	public ArrayList getDiskPartitionInformation(Hashtable outputTable)
	{
		// Parses "df -k" rows, skipping the header row at index 0.
		Vector dataVector = (Vector) outputTable.get("df -k");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList diskPartitionArrayList = new ArrayList();
		if (dataVector != null)
		{
			for (int x = 1; x < dataVector.size(); x++)
			{
				Properties diskPartitionProperty = new Properties();
				String fileSystem = "";
				String dataLine = (String) dataVector.elementAt(x);
				StringTokenizer strTok = new StringTokenizer(dataLine);
				String tempSpace;
				String tempFreeSpace;
				String mount;
				// A row with a single token is a filesystem name too long for its column, and its
				// figures sit on the next row, which x++ consumes. On that row, size is field 0,
				// available space field 2 and the mount point field 4. Such a row must not be the
				// last one.
				if (strTok.countTokens() == 1)
				{
					fileSystem = dataLine;
					x++;
					String dataLine2 = (String) dataVector.elementAt(x);
					tempSpace = parserObject.getData(dataLine2, null, 0);
					tempFreeSpace = parserObject.getData(dataLine2, null, 2);
					mount = parserObject.getData(dataLine2, null, 4);
				}
				else
				{
					// Otherwise the name may contain spaces, so tokens are joined until the first
					// one that parses as a long, and fileSystemInt ends as the number of name
					// tokens. For "map -hosts 0 0 0 100% /net" the name is "map -hosts",
					// fileSystemInt is 2, and size, available space and mount point are fields 2,
					// 4 and 6.
					int fileSystemInt = 0;
					for (int start = 0; start < strTok.countTokens(); start++)
					{
						String tempFileSystem = parserObject.getData(dataLine, null, start);
						if (start > 0)
						{
							try
							{
								new Long(tempFileSystem).longValue();
								break;
							}
							catch (Exception e)
							{
								fileSystem = fileSystem + " " + tempFileSystem;
							}
						}
						else
							fileSystem = tempFileSystem;
						fileSystemInt++;
					}
					tempSpace = parserObject.getData(dataLine, null, fileSystemInt);
					tempFreeSpace = parserObject.getData(dataLine, null, fileSystemInt + 2);
					mount = parserObject.getData(dataLine, null, fileSystemInt + 4);
				}
				String space;
				String freeSpace;
				// Block counts are in 1024-byte units and are scaled to bytes, so 243915264
				// becomes 249769230336. If either figure fails to parse, both size and free space
				// become "0".
				try
				{
					long totalSpace = Long.parseLong(tempSpace)*1024;
					long availSpace = Long.parseLong(tempFreeSpace)*1024;
					
					space = String.valueOf(totalSpace);
					freeSpace = String.valueOf(availSpace);
				}
				catch (Exception e)
				{
					space = "0";
					freeSpace = "0";
				}
				// Rows for which getData yields no mount point are dropped.
				if (mount != null)
				{
					diskPartitionProperty.put("Name", mount);
					diskPartitionProperty.put("Size", space);
					diskPartitionProperty.put("FreeSpace", freeSpace);
					diskPartitionProperty.put("FileSystem", fileSystem);
					diskPartitionArrayList.add(diskPartitionProperty);
				}
			}
		}
		return diskPartitionArrayList;
	}

	/**
	 * Method for getting NIC Information
	 */
	public ArrayList getNICInformation(Hashtable outputTable)
	{
		ArrayList nwArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

		Vector dataVector = (Vector) outputTable.get("/sbin/ifconfig");

		if (dataVector != null && dataVector.size() > 0)
		{
			String ipAddress = null;
			String netmask = null;
			String macAddress = null;
			for (int i = 0; i < dataVector.size(); i++)
			{
				String outputLine = (String) dataVector.get(i);
				if (outputLine.indexOf("broadcast ") != -1)
				{
					ipAddress = parserObject.getData(outputLine, null, 1);
					ipAddress = ipAddress == null ? "-" : ipAddress;
					netmask = parserObject.getData(outputLine, null, 3);
					netmask = netmask == null ? "-" : netmask;
				}
				// An "ether " line gives the MAC address as field 1, and a null field becomes "-".
				if (outputLine.indexOf("ether ") != -1)
				{
					macAddress = parserObject.getData(outputLine, null, 1);
					macAddress = macAddress == null ? "-" : macAddress;
				}
				// A NetworkInfo is emitted as soon as both an address and a MAC have been seen, in
				// either order. All three values are then cleared so the next pair starts fresh.
				if (ipAddress != null && macAddress != null)
				{
					NetworkInfo networkInformation = new NetworkInfo();
					networkInformation.setMacAddress(macAddress);
					networkInformation.setIpAddress(ipAddress);
					networkInformation.setSubnet(netmask);
					nwArrayList.add(networkInformation);
					ipAddress = null;
					macAddress = null;
					netmask = null;
				}
			}
		}
		return nwArrayList;
	}

	/**
	 * Method for getting Physical Drives Information
	 */
	public ArrayList getPhysicalDriveInformation(Hashtable outputTable)
	{
		// Builds one entry per IDE drive name, then fills in Model, Capacity, Description and
		// Driver from the per-drive outputs. The name list must be built first because each setter
		// fills entries by position.
		Vector dataVector = (Vector) outputTable.get("ls /proc/ide");
		ArrayList physicalDriveArrayList = getPhyDriveArrayList(dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/model");
		setPhysicalDriveModel(physicalDriveArrayList, dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/capacity");
		setPhysicalDriveCapacity(physicalDriveArrayList, dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/media");
		setPhysicalDriveType(physicalDriveArrayList, dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/driver");
		setPhysicalDriveDriver(physicalDriveArrayList, dataVector);

		return physicalDriveArrayList;
	}

	/**
	 * Method for getting Physical Drive Array List
	 */
	public ArrayList getPhyDriveArrayList(Vector dataVector)
	{
		// Every token starting with "hd" in every line becomes a drive entry with that Name, in
		// output order. Tokens are read from index 0 until getData returns null. dataVector must
		// not be null.
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

		ArrayList physicalDriveArrayList = new ArrayList();
		for (int x = 0; x < dataVector.size(); x++)
		{
			int count = 0;
			boolean isNext = true;
			Properties physicalDriveProperty;
			String dataLine = (String) dataVector.elementAt(x);

			while (isNext)
			{
				String entity = parserObject.getData(dataLine, null, count);
				if (entity != null)
				{
					if (entity.startsWith("hd"))
					{
						physicalDriveProperty = new Properties();
						physicalDriveProperty.setProperty("Name", entity);
						physicalDriveArrayList.add(physicalDriveProperty);
					}
					count++;
				}
				else
					isNext = false;
			}
		}
		return physicalDriveArrayList;
	}

	/**
	 * Method for setting Physical Drive Model
	 */
	public void setPhysicalDriveModel(ArrayList physicalDriveArrayList, Vector dataVector)
	{
		// The nth output line is paired with the nth drive. If the two counts differ, no Model is
		// set on any drive.
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0; x < dataVector.size(); x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String model = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Model", model);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * Method for setting Physical Drive Type
	 */
	public void setPhysicalDriveType(ArrayList physicalDriveArrayList, Vector dataVector)
	{
		// Pairs lines with drives by position just as setPhysicalDriveModel does, storing each
		// line as Description. Nothing is set when the counts differ.
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0; x < dataVector.size(); x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String description = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Description", description);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * Method for setting Physical Drive Capacity
	 */
	public void setPhysicalDriveCapacity(ArrayList physicalDriveArrayList, Vector dataVector)
	{
		// Pairs lines with drives by position and stores each line as Capacity. Nothing is set
		// when the counts differ.
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0; x < dataVector.size(); x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String capacity = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Capacity", capacity);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * Method for set Physical Drive Driver
	 */
	public void setPhysicalDriveDriver(ArrayList physicalDriveArrayList, Vector dataVector)
	{
		// Pairs lines with drives by position and stores each line as Driver. Nothing is set when
		// the counts differ.
		if (physicalDriveArrayList.size() == dataVector.size())
		{
			for (int x = 0; x < dataVector.size(); x++)
			{
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String driver = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Driver", driver);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * Method for getting USBInformation
	 */
	public ArrayList getUSBInformation(Hashtable outputTable)
	{
		ArrayList usbArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

		Vector dataVector = (Vector) outputTable.get("grep 'USB Controller' /proc/pci");
		// The output is used only when isValidOutput accepts it against the "grep:" marker. Each
		// line then yields one entry named by field 1, split on ":".
		if (parserObject.isValidOutput(dataVector, "grep:"))
		{
			for (int x = 0; x < dataVector.size(); x++)
			{
				Properties usbProperty = new Properties();
				String dataLine = (String) dataVector.elementAt(x);
				String name = parserObject.getData(dataLine, ":", 1);
				usbProperty.put("Name", name);
				usbArrayList.add(usbProperty);
			}
		}

		return usbArrayList;
	}

	public ArrayList getMemoryModulesInfo(Hashtable outputHash) throws Exception
	{
		// Scans the memory-slot output. A blank line toggles isStart, so lines between the first
		// and second blank lines, the third and fourth, and so on are headings. Any such heading
		// with a colon sets socket to the text before its last colon. Records are emitted later,
		// at Type lines.
		Vector dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPMemoryDataType");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList memInfoList = new ArrayList();

		if (dataVector != null && dataVector.size() > 0)
		{
			boolean isStart = false;
			String socket = null;
			String size = null;
			String type = null;

			for (int i = 0; i < dataVector.size(); i++)
			{
				String outputLine = (String) dataVector.get(i);
				if (outputLine != null)
				{
					if (outputLine.equals("") && !isStart)
					{
						isStart = true;
					}
					else if (isStart && outputLine != null
							&& !outputLine.equals("") && outputLine.lastIndexOf(':') >= 0)
					{
						int index = outputLine.lastIndexOf(':');
						socket = outputLine.substring(0, index).trim();

					}
					else if (outputLine.equals("") && isStart)
					{
						isStart = false;
					}
					// The Size value is read from field 0 and scaled from MB to bytes, or from GB
					// when the text contains "GB". "Size: 4 GB" gives 4 × 1024 × 1024 × 1024 =
					// 4294967296. The value "Empty" is kept as it is.
					if (outputLine.indexOf("Size:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						size = outputLine.substring(index + 1);

						boolean gbConverstion = false;
						if (size != null
								&& size.toUpperCase().indexOf("GB") != -1)
						{
							gbConverstion = true;
						}

						size = parserObject.getData(size, null, 0);

						if (size != null && !size.equals("Empty"))
						{
							try
							{
								long sizeLong = new Long(size) * 1024 * 1024;

								if (gbConverstion)
								{
									sizeLong = sizeLong * 1024;
								}

								size = String.valueOf(sizeLong);
							}
							catch (NumberFormatException nfe)
							{
								System.out
										.println("DEBUG JAR: Number Format Exception .");
								continue;
							}
						}
						
						// When no heading has been captured, the slot name is the text before the
						// last colon of the line just before Size.
						if (socket == null)
						{
							outputLine = (String) dataVector.get(i-1);
							index = outputLine.lastIndexOf(':');
							socket = outputLine.substring(0, index).trim();
						}
					}

					// Each Type line whose value is not "Empty" emits a module with the latest
					// size and slot. The slot is cleared after use so the next module does not
					// repeat it, while the size carries over.
					if (outputLine.indexOf("Type:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						type = outputLine.substring(index + 1).trim();

						if (!type.equals("Empty"))
						{
							Properties prop = new Properties();
							prop.put("Name", type);
							prop.put("Capacity", size);
							if (socket != null)
							{
								prop.put("DeviceLocator", socket);
								socket = null;
							}
							memInfoList.add(prop);
						}
					}
				}
			}
		}
		return memInfoList;
	}
	
	public ArrayList getPhysicalDriveInfo(Hashtable outputHash) throws Exception
	{
		// Walks the parallel ATA output. Each Model line emits one entry and resets the flag. Its
		// Description is "Disk drive" if a Capacity line appeared since the previous Model line,
		// and "-" otherwise, so a capacity line must come before its model line.
		Vector dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPParallelATADataType");
		LinuxDiscoveryParser.getInstance();
		ArrayList physicalDriveInfoList = new ArrayList();

		if (dataVector != null && dataVector.size() > 0)
		{
			boolean isCapacityAvailable = false;
			for (int i = 0; i < dataVector.size(); i++)
			{
				String outputLine = (String) dataVector.get(i);
				if (outputLine != null)
				{
					if (outputLine.indexOf("Capacity:") != -1)
					{
						isCapacityAvailable = true;
					}
					if (outputLine.indexOf("Model:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						String driveName = outputLine.substring(index + 1).trim();
						Properties prop = new Properties();
						prop.put("Name", driveName);
						if (isCapacityAvailable)
						{
							prop.put("Description", "Disk drive");
						}
						else
						{
							prop.put("Description", "-");
						}
						physicalDriveInfoList.add(prop);
						isCapacityAvailable = false;
					}
				}
			}
		}
		return physicalDriveInfoList;

	}

	public ArrayList getHardDiskInfo(Hashtable outputHash, boolean isParallel) throws Exception
	{
		// Reads the parallel or the serial ATA output, depending on isParallel.
		Vector dataVector = new Vector();
		if (isParallel)
		{
			dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPParallelATADataType");
		}
		else
		{
			dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPSerialATADataType");
		}

		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList hardDiskInfoList = new ArrayList();

		if (dataVector != null && dataVector.size() > 0)
		{
			boolean isSerialNumberAvailable = false;
			String model = null;
			String serialNumber = null;
			String capacity = null;

			for (int i = 0; i < dataVector.size(); i++)
			{
				String outputLine = (String) dataVector.get(i);
				if (outputLine != null)
				{
					if (outputLine.indexOf("Capacity:") != -1)
					{
						// Capacity is field 0 of the value with commas removed, rounded to whole
						// units and multiplied by 1024³. "250.06 GB" gives 250 × 1073741824 =
						// 268435456000.
						int index = outputLine.lastIndexOf(':');
						capacity = outputLine.substring(index + 1).trim();
						capacity = parserObject.getData(capacity, null, 0);
						if (capacity != null && capacity.contains(","))
						{
							capacity = capacity.replaceAll(",", "");
						}
						if (capacity != null)
						{
							double capacityDouble = new Double(capacity);
							long capacityLong = Math.round(capacityDouble) * 1024 * 1024 * 1024;
							capacity = String.valueOf(capacityLong);
						}
					}
					if (outputLine.indexOf("Model:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						model = outputLine.substring(index + 1).trim();
					}
					// A Serial Number line arms a record. The next Available line emits it with
					// the latest model and capacity and then disarms it. An Available line with no
					// serial seen since the last record is ignored.
					if (outputLine.indexOf("Serial Number:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						serialNumber = outputLine.substring(index + 1).trim();
						isSerialNumberAvailable = true;
					}

					if (outputLine.indexOf("Available:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						String available = outputLine.substring(index + 1).trim();
						available = parserObject.getData(available, null, 0);
						
						if (isSerialNumberAvailable)
						{
							Properties prop = new Properties();
							prop.put("HDModel", model);
							prop.put("HDSerialNumber", serialNumber);
							prop.put("HDSize", capacity);
							prop.put("Available", available);
							hardDiskInfoList.add(prop);
						}
						isSerialNumberAvailable = false;
					}
				}
			}
		}

		// When the parallel bus yields no disks, the method calls itself once for the serial bus.
		// The serial call never recurses, so the chain stops there.
		if (isParallel && hardDiskInfoList.size() == 0)
		{
			hardDiskInfoList = getHardDiskInfo(outputHash, false);
		}

		return hardDiskInfoList;
	}

	public ArrayList getPrinterInfo(Hashtable outputHash) throws Exception
	{
		// Printer output uses the same blank-line toggle as getMemoryModulesInfo. Each non-blank
		// line inside a toggled section sets printerName to the text before its last colon, so
		// such lines need a colon.
		Vector dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPPrintersDataType");
		LinuxDiscoveryParser.getInstance();
		ArrayList printerInfoList = new ArrayList();

		if (dataVector != null && dataVector.size() > 0)
		{
			boolean isStart = false;
			String printerName = null;
			String isDefault = null;
			String printerType = null;
			for (int i = 0; i < dataVector.size(); i++)
			{
				String outputLine = (String) dataVector.get(i);
				if (outputLine != null)
				{
					if (outputLine.equals("") && !isStart)
					{
						isStart = true;
					}
					else if (isStart && outputLine != null
							&& !outputLine.equals(""))
					{
						int index = outputLine.lastIndexOf(':');
						printerName = outputLine.substring(0, index).trim();
					}
					else if (outputLine.equals("") && isStart)
					{
						isStart = false;
					}
					// The Default value is stored untrimmed and keeps its leading space, unlike
					// the other values.
					if (outputLine.indexOf("Default:") != -1)
					{
						int index = outputLine.lastIndexOf(':');
						isDefault = outputLine.substring(index + 1);
					}
					// Each PPD line emits one printer with the current name and default, and the
					// PPD value is stored under Network. Properties rejects null values, so a name
					// and a Default line must come before each PPD line.
					if (outputLine.indexOf("PPD:") != -1)
					{

						int index = outputLine.lastIndexOf(':');
						printerType = outputLine.substring(index + 1).trim();

						Properties prop = new Properties();
						prop.put("Name", printerName);
						prop.put("Default", isDefault);
						prop.put("Network", printerType);
						printerInfoList.add(prop);
					}
				}
			}
		}
		return printerInfoList;
	}
}
