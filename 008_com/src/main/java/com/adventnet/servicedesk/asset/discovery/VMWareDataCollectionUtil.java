/*
 * Connects to a VMware host's SDK web-service endpoint over HTTPS and turns what it reports into
 * asset objects and property lists. isVMWareHost and getData each open a ServiceInstance from the
 * USER_NAME, PASSWORD and VM_TIMEOUT credential entries, and each logs it out in a finally block.
 * getData passes that one session's host, hardware and config objects to the private collectors
 * and stores each result under a fixed key in one Hashtable. getCommandTable and the Hashtable
 * overloads of getServiceTag and getNICInformation instead parse the text output of shell
 * commands, looked up by the exact command string. No state is kept beyond a lazily created shared
 * instance and a logger.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostBIOSInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for collecting data from VMWare env
 */
public class VMWareDataCollectionUtil {

    private static Logger logger = Logger.getLogger(VMWareDataCollectionUtil.class.getName());
    /**
     * Created on the first call to getInstance and then returned to every later caller.
     */
    private static VMWareDataCollectionUtil vMWareDataCollectionUtilObject = null;

    /**
     * Synchronized so that concurrent first calls cannot each create a separate instance.
     */
    public static synchronized VMWareDataCollectionUtil getInstance() {
        if (vMWareDataCollectionUtilObject == null) {
            vMWareDataCollectionUtilObject = new VMWareDataCollectionUtil();
        }
        return vMWareDataCollectionUtilObject;
    }

    /**
     * Method returns HostProperty
     *
     * @param targetMachine machine to be connect
     * @param userName      UserName
     * @param passWord      Password
     * @return Properties containing host details for connection
     */

    public Properties getHostProperty(String targetMachine, String userName, String passWord) {
        // The keys set here (agentName, userName, passWord) differ from the USER_NAME and PASSWORD
        // keys that isVMWareHost and getData read.
        Properties hostProperty = new Properties();
        hostProperty.setProperty("agentName", targetMachine);
        // Null credentials become empty strings because Properties, being a Hashtable, throws
        // NullPointerException on a null value.
        userName = (userName == null) ? "" : userName;
        passWord = (passWord == null) ? "" : passWord;
        hostProperty.setProperty("userName", userName);
        hostProperty.setProperty("passWord", passWord);
        return hostProperty;
    }

    /**
     * Method checks whether the Host is VMWare
     *
     * @param deviceName machine name
     * @param credProp   properties
     * @return whether the Host is VMWare
     * @throws java.lang.Exception exception
     */

    public boolean isVMWareHost(String deviceName, Properties credProp) throws Exception {
        String userName = credProp.getProperty("USER_NAME");
        String passWord = credProp.getProperty("PASSWORD");
        // The timeout is in seconds and is multiplied by 1000 below, so "30" becomes 30000
        // milliseconds; a missing or non-numeric value makes parseInt throw, and the catch turns
        // that into the connection-failure exception.
        String timeout = credProp.getProperty("VM_TIMEOUT");
        logger.log(Level.INFO, "DEBUG : timeout - {0}", timeout);
        ServiceInstance si = null;
        try {
            String url = "https://" + deviceName + "/sdk";
            si = new ServiceInstance(new URL(url), userName, passWord, true, (Integer.parseInt(timeout) * 1000));
            ServiceContent sc = si.getServiceContent();
            AboutInfo ai_sc = sc.about;
            String productLineId = ai_sc.productLineId;
            logger.log(Level.INFO, "DEBUG : productLineId - {0}", productLineId);
            // Only the product line ids esx and embeddedEsx count as a VMware host; a null id or
            // any other id returns false.
            if (productLineId != null && (productLineId.equals("esx") || productLineId.equals("embeddedEsx"))) {//esx or embeddedEsx
                return true;
            }
            return false;
        }catch(Exception e){
            logger.log(Level.INFO, "HARMLESS EXCEPTION - PRINTED WHEN VMWARE HOST IDENTIFICATION FAILS EVEN WHEN VMWARE CREDENTIALS ARE PROVIDED");
            e.printStackTrace();
            ServiceDeskException sde = new ServiceDeskException("Failure in getting productLineId from Esxi server");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_VMWARE_CONNECTION_FAILED"));
            throw sde;
        } finally {
            // si stays null if the constructor failed, so logout runs only for a session that was
            // opened; it also runs after either return above.
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }


    /**
     * Method returns all Details of Machine
     *
     * @param deviceName machine name
     * @param credProp   properties
     * @return hashtable contains all details
     * @throws java.lang.Exception exception
     */

    public Hashtable getData(String deviceName, Properties credProp) throws Exception {

        Hashtable outputTable = new Hashtable();
        String userName = credProp.getProperty("USER_NAME");
        String passWord = credProp.getProperty("PASSWORD");
        String timeout = credProp.getProperty("VM_TIMEOUT");
        ServiceInstance si = null;

        try {
            // The session is opened once here and shared by every collector below until the
            // finally block logs it out.
            String url = "https://" + deviceName + "/sdk";
            si = new ServiceInstance(new URL(url), userName, passWord, true, (Integer.parseInt(timeout) * 1000));
            Folder rootFolder = si.getRootFolder();
            ManagedEntity[] host =
                    new InventoryNavigator(rootFolder).searchManagedEntities(
                            "HostSystem");
            // Only the first HostSystem found under the root folder is inventoried; the code
            // expects the search to return at least one host.
            HostSystem hostSystem = (HostSystem) host[0];
            HostHardwareInfo hostHardwareInfo = hostSystem.getHardware();
            HostBIOSInfo hostBIOSInfo = hostHardwareInfo.biosInfo;
            HostConfigInfo hci = hostSystem.getConfig();

            AboutInfo ai = hci.getProduct();
            HostSystemInfo hsi = hostHardwareInfo.getSystemInfo();
            //Setting OS Information
            OperatingSystemInfo osInfo = getOSInfo(ai, hostHardwareInfo);
            outputTable.put("OperatingSystem", osInfo);
            //Setting Computer System Information
            ComputerSystemInfo compSystemInfo = getComputerSystemInfo(deviceName, hostSystem, hsi, hostBIOSInfo, hostHardwareInfo);
            outputTable.put("Computer", compSystemInfo);
            //Setting Each Processor Information
            ArrayList cpuProperty = getCPUInformation(hostHardwareInfo);
            outputTable.put("CPU", cpuProperty);
            //Setting Logical Drive Informations
            ArrayList datastoreProperty = getDatastoreInfo(hostSystem);
            outputTable.put("LogicDrive", datastoreProperty);
			// Must run after getDatastoreInfo because it filters that list rather than querying
			// the server again.
			ArrayList harddiskInfo = getHardDiskInfo(datastoreProperty);
            outputTable.put("HardDisk", harddiskInfo);
            //Getting Virtual Machines available
            ArrayList virtualMachines = getVirtualMachines(rootFolder);
            outputTable.put("VirtualMachines", virtualMachines);
            //Setting service tag in the agent
            String serviceTag = getServiceTag(hsi);
            if (serviceTag != null) {
                ComputerSystemInfo  csi = (ComputerSystemInfo) outputTable.get("Computer");
                csi.setServiceTag(serviceTag);
                outputTable.put("Computer",csi);
            }
            //Getting NIC Informations
            ArrayList networkInformation = getNICInformation(hci);
            outputTable.put("Network", networkInformation);

        } catch (Exception e) {
            throw e;
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }

        return outputTable;
    }

	/**
	 * Each datastore whose Type is VMFS (compared ignoring case) becomes one entry, with its Name
	 * as HDModel and its capacity string as HDSize; NFS and other types are dropped, so two VMFS
	 * datastores and one NFS share give a two-element list.
	 */
	private ArrayList getHardDiskInfo(ArrayList datastores) throws Exception{
		ArrayList hardDiskInfo  = new ArrayList();
		Properties dataProp = null;
		Properties hdprop = null;
		for(int i=0;i < datastores.size();i++){
			dataProp = (Properties)datastores.get(i);
			hdprop = null;
			if("VMFS".equalsIgnoreCase((String)dataProp.get("Type"))){
				hdprop = new Properties();
				hdprop.put("HDModel", dataProp.get("Name"));
				hdprop.put("HDSize", dataProp.get("Size"));
            }
			if(hdprop != null && !hdprop.isEmpty()){
				hardDiskInfo.add(hdprop);
			} 
		}
		return hardDiskInfo;
	}
    /**
     * Method returns OSInformation
     *
     * @param ai  AboutInfo
     * @param hhi HostHardwareInfo
     * @return OperatingSystemInfo to VMWare Server
     * @throws java.lang.Exception exception
     */

    private OperatingSystemInfo getOSInfo(AboutInfo ai, HostHardwareInfo hhi) throws Exception {

        // Name, version and build come from the host's product AboutInfo; memory is the hardware
        // memory size written as a decimal string.
        OperatingSystemInfo osInformation = new OperatingSystemInfo();
        osInformation.setName(ai.getFullName());
        osInformation.setVersion(ai.getVersion());
        osInformation.setBuildNumber(ai.getBuild());
        osInformation.setTotalPhysicalMemory(String.valueOf(hhi.getMemorySize()));
        return osInformation;
    }

    /**
     * Method returns ComputerSystemInfo
     *
     * @param hostName     Host Name
     * @param hs           Hostsystem
     * @param hsi          HostSystemInfo
     * @param hbi          HostBIOSInfo
     * @param hostHardwareInfo HostHardwareInfo
     * @return ComputerSystemInfo to VMWare Server
     * @throws java.lang.Exception exception
     */

    private ComputerSystemInfo getComputerSystemInfo(String hostName, HostSystem hs, HostSystemInfo hsi, HostBIOSInfo hbi, HostHardwareInfo hostHardwareInfo) throws Exception {

        ComputerSystemInfo csInfo = new ComputerSystemInfo();
        // Resolves the given device name or address and reads back its host name; InetAddress
        // returns the address text itself when no name is found, and an unresolvable name throws
        // UnknownHostException out of getData.
        InetAddress inetAdd = InetAddress.getByName(hostName);
        hostName = inetAdd.getHostName();
        csInfo.setName(hostName);
        csInfo.setManufacturer(hsi.getVendor());
        csInfo.setModel(hsi.getModel());
        if (hbi != null) {
            csInfo.setBiosVersion(hbi.getBiosVersion());
            hbi.getReleaseDate();
            String date = 2 + "-" + 5 + "-" + 1;
            csInfo.setBiosDate(date);
        }
        Long memorySize = hostHardwareInfo.getMemorySize();
        csInfo.setTotalPhysicalMemory(memorySize + "");

        // The logical CPU count is the host's hardware thread count, so with hyperthreading it can
        // exceed the core count.
        int logicalProcessor = hs.getSummary().hardware.numCpuThreads;
        csInfo.setLogicalCPUCount((long) logicalProcessor);
        return csInfo;
    }

    /**
     * Method returns List of CPUs
     *
     * @param hhi HostHardwareInfo
     * @return ArrayList to VMWare Server
     */

    private ArrayList getCPUInformation(HostHardwareInfo hhi) {
        // Builds one Properties entry per physical CPU package.
        ArrayList cpuArrList = new ArrayList();

        HostCpuInfo hostCpuInfo = hhi.cpuInfo;
        int totalNoOfCores = hostCpuInfo.numCpuCores;
        HostCpuPackage[] hostCpuPackage = hhi.cpuPkg;
        int cpuPackagesLength = hostCpuPackage.length;

        // Cores are spread evenly over packages by integer division: 12 cores on 2 packages gives
        // 6 each, while 6 cores on 4 packages gives 1 each with the remainder dropped; every entry
        // gets the same NumberOfCores.
        int noOfCores = totalNoOfCores / cpuPackagesLength;
        for (int y = 0; y < hostCpuPackage.length; y++) {
            Properties cpuProperty = new Properties();
            HostCpuPackage hcp1 = hostCpuPackage[y];
            cpuProperty.put("CPUName", hcp1.description);
            // hz is divided by one million in integer arithmetic before Math.round sees it, so the
            // fraction is already truncated: 2,499,999,999 Hz gives 2499, not 2500.
            cpuProperty.put("CPUSpeed", Math.round(hcp1.hz / 1000000) + "");
            cpuProperty.put("CPUManufacturer", hcp1.vendor);
            cpuProperty.put("NumberOfCores", noOfCores + "");
            cpuArrList.add(cpuProperty);
        }
        return cpuArrList;
    }

    /**
     * Method returns List of Datastore in ESX Box
     * Note : This method returns local and remote datastore
     *
     * @param hostSystem HostSystem
     * @return arraylist of Datastore
     * @throws java.lang.Exception exception
     */

    private ArrayList getDatastoreInfo(HostSystem hostSystem) throws Exception {

        // One Properties entry per datastore attached to the host, local or remote, keyed Size,
        // FreeSpace, Name, Type and FileSystem, with RemoteHost and RemotePath added for NFS.
        ArrayList datastoreArrayList = new ArrayList();
        Datastore[] datastore = hostSystem.getDatastores();
        for (int i = 0; i < datastore.length; i++) {
            Datastore ds = datastore[i];
            DatastoreSummary dsSummary = ds.getSummary();
            Properties dsProp = new Properties();
            //Size
            dsProp.put("Size", dsSummary.capacity + "");
            //FreeSpace
            dsProp.put("FreeSpace", dsSummary.freeSpace + "");
            //Name
            dsProp.put("Name", dsSummary.name);
            //Type
            dsProp.put("Type", dsSummary.type);
            //FileSystem
            dsProp.put("FileSystem", dsSummary.url);
            //If datastore is NFS
            String type = dsSummary.type;
            DatastoreInfo dsInfo = ds.getInfo();
            // Only NFS datastores, matched ignoring case, are cast to NasDatastoreInfo to read the
            // remote share's host and path.
            if (type != null && type.equalsIgnoreCase("nfs")) {
                NasDatastoreInfo ndsInfo = (NasDatastoreInfo) dsInfo;
                HostNasVolume hostNasVolume = ndsInfo.nas;
                //RemoteHost
                dsProp.put("RemoteHost", hostNasVolume.remoteHost);
                //RemotePath
                dsProp.put("RemotePath", hostNasVolume.remotePath);
            }
            datastoreArrayList.add(dsProp);
        }
        return datastoreArrayList;
    }

    /**
     * Method returns List of VirtualMachines
     *
     * @param rootFolder root folder of ESX server
     * @return ArrayList containing virtual machine informations
     * @throws java.lang.Exception exception
     */


    private ArrayList getVirtualMachines(Folder rootFolder) throws Exception {

        // The search starts at the root folder, so every virtual machine the session can see is
        // returned, not only those of the host chosen in getData.
        ArrayList virtualMachines = new ArrayList();
        ManagedEntity[] vms = new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");
        for (int i = 0; i < vms.length; i++) {
            VirtualMachine vm = (VirtualMachine) vms[i];
            // Null entries and machines without a config are skipped, since every property below
            // is read from the config.
            if (vm == null) {
                continue;
            }
            VirtualMachineConfigInfo vminfo = vm.getConfig();
            if (vminfo == null) {
                continue;
            }
            vm.getCapability();
            VirtualMachineSummary summary = vm.getSummary();
            VirtualMachineConfigSummary configSummary = summary.config;
            VirtualHardware hardware = vminfo.hardware;
            String instanceUuid = vminfo.instanceUuid;
            GuestInfo guestInfo = vm.getGuest();
            String vmName = vm.getName(); //VMName
            String vmHostName = guestInfo.hostName; //HostName
            String vmIPAddress = guestInfo.ipAddress;
            if (vmHostName == null || "".equals(vmHostName.trim())) {
                if (vmIPAddress != null) {
                    vmHostName = vmIPAddress;
                } else {
                    vmHostName = "";  //Unknown
                }
            }
            Properties vmProp = new Properties();
            vmProp.put("Name", vmHostName);
            vmProp.put("VMName", vmName);
            // VMIPAddress is added only when known because a Hashtable rejects null values.
            if (vmIPAddress != null) {
                vmProp.put("VMIPAddress", vmIPAddress);
            }
            vmProp.put("OperatingSystem", vminfo.getGuestFullName());
            ResourceAllocationInfo cpuAllocation = vminfo.cpuAllocation;
            // Reservations, limits, shares and the CPU count are stored as boxed numbers, not
            // strings; only the share levels are turned into text by concatenation.
            vmProp.put("CPUReservation", cpuAllocation.reservation);
            vmProp.put("CPULimit", cpuAllocation.limit);
            SharesInfo shareInfo = cpuAllocation.shares;
            vmProp.put("CPUShares", shareInfo.shares);
            vmProp.put("CPUSharesLevel", shareInfo.level + "");
            vmProp.put("CPUConfigured", hardware.numCPU);
            ResourceAllocationInfo memoryAllocation = vminfo.memoryAllocation;
            vmProp.put("MemoryReservation", memoryAllocation.reservation);
            vmProp.put("MemoryLimit", memoryAllocation.limit);
            SharesInfo shareInfo1 = memoryAllocation.shares;
            vmProp.put("MemoryShares", shareInfo1.shares);
            vmProp.put("MemorySharesLevel", shareInfo1.level + "");
            vmProp.put("MemoryConfigured", configSummary.memorySizeMB); // Value in MB
            vmProp.put("instanceUuid", instanceUuid);
            virtualMachines.add(vmProp);
        }
        return virtualMachines;
    }

    /**
     * Method returns commandTable
     *
     * @return Hashtable containing commands and keys
     */

    public Hashtable getCommandTable() {

        // Maps each shell command to a label; the command strings are the exact keys that
        // getServiceTag(Hashtable) and getNICInformation(Hashtable) read from an output table
        // whose values are Vectors of output lines.
        Hashtable commandTable = new Hashtable();
        commandTable.put("esxcfg-vmknic -l", "Network Info");
        commandTable.put("esxcfg-info -w | grep Serial -m 1", "Service tag");
        return commandTable;
    }

    /**
     * Reads only the first output line of the serial command; if it contains Serial Number,
     * everything after its last dot is returned, so Serial Number......ABC123 gives ABC123, and
     * null is returned when the output is missing, empty or lacks that text.
     */
    public String getServiceTag(Hashtable outputTable) throws Exception{
        String serviceTag = null;
        Vector dataVector = (Vector) outputTable.get("esxcfg-info -w | grep Serial -m 1");
        if ((dataVector != null) && (dataVector.size() > 0)) {
            String outputLine = (String) dataVector.elementAt(0);
            if (outputLine.indexOf("Serial Number") != -1) {
                int lastIndex = outputLine.lastIndexOf(".");
                serviceTag = outputLine.substring(lastIndex + 1, outputLine.length());
            }
        }
        return serviceTag;
    }

    /**
     * Method returns List of NIC Informations
     *
     * @param hci HostConfigInfo
     * @return ArrayList contains nic information
     * @throws java.lang.Exception exception
     */

    private ArrayList getNICInformation(HostConfigInfo hci) throws Exception {

        // Builds one NetworkInfo per host virtual NIC, using the IP address as the NIC name as
        // well.
        ArrayList nwArrayList = new ArrayList();
        HostNetworkInfo hni = hci.getNetwork();
        HostVirtualNic[] hvnc = hni.getConsoleVnic();
        // Console virtual NICs are preferred; the ordinary vnic list is used only when there are
        // none, so the two lists are never merged.
        if (hvnc == null || hvnc.length == 0) {
            hvnc = hni.getVnic();
        }
        if (hvnc != null && hvnc.length > 0) {
            for (int i = 0; i < hvnc.length; i++) {
                HostVirtualNic hvn = hvnc[i];
                HostVirtualNicSpec hvns = hvn.getSpec();
                String macAddress = hvns.getMac();
                HostIpConfig hic = hvns.getIp();
                String ipAddress = hic.getIpAddress();
                String subnetMask = hic.getSubnetMask();
                NetworkInfo networkInformation = new NetworkInfo();
                networkInformation.setIpAddress(ipAddress);
                networkInformation.setMacAddress(macAddress);
                networkInformation.setSubnet(subnetMask);
                networkInformation.setName(ipAddress);
                nwArrayList.add(networkInformation);
            }
        }
        return nwArrayList;
    }

    /**
     * Method returns List of NIC Informations
     *
     * @param outputTable hashTable
     * @return ArrayList contains nic information
     * @throws java.lang.Exception exception
     */

    public ArrayList getNICInformation(Hashtable outputTable) throws Exception {
        // Parses the text output of esxcfg-vmknic -l from the output table into NetworkInfo
        // objects.
        ArrayList nwArrayList = new ArrayList();
        LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
        String nicName = null;
        String ipAddress = null;
        String macAddress = null;
        String subnetMask = null;
        Vector dataVector = null;
        NetworkInfo networkInformation;
        dataVector = (Vector) outputTable.get("esxcfg-vmknic -l");
        // The first output line is treated as a header and skipped, so at least two lines are
        // needed to produce any NIC; null lines are skipped too.
        if (dataVector != null && dataVector.size() > 1) {
            for (int i = 1; i < dataVector.size(); i++) {
                String outputLine = (String) dataVector.elementAt(i);
                networkInformation = new NetworkInfo();
                if (outputLine != null) {
                    boolean incremented = false;
                    // Field 0 is taken as the NIC name and the usual layout has the IP in field 3,
                    // subnet in 4 and MAC in 6; when field 3 is not a valid IP the row is taken to
                    // have one extra field, and IP, subnet and MAC are read from 4, 5 and 7
                    // instead.
                    ipAddress = parserObject.getData(outputLine, (String) null, 3);
                    if (!AssetUtil.getInstance().isValidIp(ipAddress)) {
                        ipAddress = parserObject.getData(outputLine, (String) null, 4);
                        incremented = true;
                    }
                    networkInformation.setIpAddress(ipAddress);
                    if (incremented) {
                        macAddress = parserObject.getData(outputLine, (String) null, 7);
                    } else {
                        macAddress = parserObject.getData(outputLine, (String) null, 6);
                    }
                    networkInformation.setMacAddress(macAddress);
                    if (incremented) {
                        subnetMask = parserObject.getData(outputLine, (String) null, 5);
                    } else {
                        subnetMask = parserObject.getData(outputLine, (String) null, 4);
                    }
                    networkInformation.setSubnet(subnetMask);
                    nicName = parserObject.getData(outputLine, (String) null, 0);
                    networkInformation.setName(nicName);
                    nwArrayList.add(networkInformation);
                }
            }
        }
        return nwArrayList;
    }

    /**
     * Scans the host's other identifying info for an identifier type whose key equals ServiceTag
     * ignoring case, the last match winning; any exception, such as a host that reports no
     * identifying info array, is printed and null is returned, so getData leaves the service tag
     * unset.
     */
    private String getServiceTag(HostSystemInfo hsi){
        logger.log(Level.INFO,"Inside getServiceTag");
        String serviceTag = null;
        try {
            HostSystemIdentificationInfo[] hostSystemIdentificationInfo = hsi.getOtherIdentifyingInfo();
            for (int y=0; y<hostSystemIdentificationInfo.length; y++){
                HostSystemIdentificationInfo hh = hostSystemIdentificationInfo[y];
                ElementDescription ed = hh.getIdentifierType();
                String key = ed.key;
                String value = hh.identifierValue;
                if (key.equalsIgnoreCase("ServiceTag")){
                    serviceTag = value;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return serviceTag;
    }
}
