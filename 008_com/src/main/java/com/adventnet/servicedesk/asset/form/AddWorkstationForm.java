package com.adventnet.servicedesk.asset.form;

import java.util.Properties;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * A workstation's details as the add, edit and copy pages and a scan hand them to AssetUtil: its name,
 * model, site, state and owner, its hardware (processors, memory, disks, network adapters, monitors,
 * keyboard and mouse), operating system, lease and depreciation, and the CI it stands for.
 */
public class AddWorkstationForm extends AddCIForm {

    private String acqDate;
    private String allowedVMs;
    private String asset;
    private String assetPrice;
    private String assignedType;
    private String barCode;
    private String changeComment;
    private String comments;
    private String componentID;
    private String department;
    private String[] dhcpEnabled;
    private String[] dhcpServer;
    private String[] dnsServer;
    private String domain;
    private String expiryDate;
    private String[] gateway;
    private String[] hardDiskCapacity;
    private String[] hardDiskModel;
    private String[] hardDiskSerialNumber;
    private String instanceUuid;
    private String[] ipAddress;
    private String[] ipNetmask;
    private String isLeased;
    private String isServer;
    private String isStateChange;
    private String isThroughScan;
    private String isVMHost;
    private String isVirtualMachine;
    private String keyboardManufacturer;
    private String keyboardSerialNumber;
    private String keyboardType;
    private String leaseEnd;
    private String leaseStart;
    private String location;
    private String[] macAddress;
    private String memoryCapacity;
    private String[] monitorManufacturer;
    private String[] monitorSerialNumber;
    private String[] monitorType;
    private String mouseManufacturer;
    private String mouseSerialNumber;
    private String mouseType;
    private String[] netAddress;
    private String[] nicInfo;
    private String osName;
    private String osServicePack;
    private String[] processorCore;
    private String[] processorManufacturer;
    private String[] processorSpeed;
    private String[] processorType;
    private String region;
    private String resourceSlNo;
    private String resourceState;
    private String resourceTag;
    private String serviceTag;
    private String site;
    private String user;
    private Properties vMInfo;
    private String vendor;
    private String virtualCapacity;
    private String vmHost;
    private String warrantyExpDate;
    private String workstationId;
    private String wsManufacturer;
    private String wsModel;
    private String wsName;

    public String getAcqDate() {
        return acqDate;
    }

    public void setAcqDate(String acqDate) {
        this.acqDate = acqDate;
    }

    public String getAllowedVMs() {
        return allowedVMs;
    }

    public void setAllowedVMs(String allowedVMs) {
        this.allowedVMs = allowedVMs;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getAssetPrice() {
        return assetPrice;
    }

    public void setAssetPrice(String assetPrice) {
        this.assetPrice = assetPrice;
    }

    public String getAssignedType() {
        return assignedType;
    }

    public void setAssignedType(String assignedType) {
        this.assignedType = assignedType;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getChangeComment() {
        return changeComment;
    }

    public void setChangeComment(String changeComment) {
        this.changeComment = changeComment;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String[] getDhcpEnabled() {
        return dhcpEnabled;
    }

    public void setDhcpEnabled(String[] dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
    }

    public String[] getDhcpServer() {
        return dhcpServer;
    }

    public void setDhcpServer(String[] dhcpServer) {
        this.dhcpServer = dhcpServer;
    }

    public String[] getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String[] dnsServer) {
        this.dnsServer = dnsServer;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String[] getGateway() {
        return gateway;
    }

    public void setGateway(String[] gateway) {
        this.gateway = gateway;
    }

    public String[] getHardDiskCapacity() {
        return hardDiskCapacity;
    }

    public void setHardDiskCapacity(String[] hardDiskCapacity) {
        this.hardDiskCapacity = hardDiskCapacity;
    }

    public String[] getHardDiskModel() {
        return hardDiskModel;
    }

    public void setHardDiskModel(String[] hardDiskModel) {
        this.hardDiskModel = hardDiskModel;
    }

    public String[] getHardDiskSerialNumber() {
        return hardDiskSerialNumber;
    }

    public void setHardDiskSerialNumber(String[] hardDiskSerialNumber) {
        this.hardDiskSerialNumber = hardDiskSerialNumber;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String[] getIpNetmask() {
        return ipNetmask;
    }

    public void setIpNetmask(String[] ipNetmask) {
        this.ipNetmask = ipNetmask;
    }

    public String getIsLeased() {
        return isLeased;
    }

    public void setIsLeased(String isLeased) {
        this.isLeased = isLeased;
    }

    public String getIsServer() {
        return isServer;
    }

    public void setIsServer(String isServer) {
        this.isServer = isServer;
    }

    public String getIsStateChange() {
        return isStateChange;
    }

    public void setIsStateChange(String isStateChange) {
        this.isStateChange = isStateChange;
    }

    public String getIsThroughScan() {
        return isThroughScan;
    }

    public void setIsThroughScan(String isThroughScan) {
        this.isThroughScan = isThroughScan;
    }

    public String getIsVMHost() {
        return isVMHost;
    }

    public void setIsVMHost(String isVMHost) {
        this.isVMHost = isVMHost;
    }

    public String getIsVirtualMachine() {
        return isVirtualMachine;
    }

    public void setIsVirtualMachine(String isVirtualMachine) {
        this.isVirtualMachine = isVirtualMachine;
    }

    public String getKeyboardManufacturer() {
        return keyboardManufacturer;
    }

    public void setKeyboardManufacturer(String keyboardManufacturer) {
        this.keyboardManufacturer = keyboardManufacturer;
    }

    public String getKeyboardSerialNumber() {
        return keyboardSerialNumber;
    }

    public void setKeyboardSerialNumber(String keyboardSerialNumber) {
        this.keyboardSerialNumber = keyboardSerialNumber;
    }

    public String getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(String keyboardType) {
        this.keyboardType = keyboardType;
    }

    public String getLeaseEnd() {
        return leaseEnd;
    }

    public void setLeaseEnd(String leaseEnd) {
        this.leaseEnd = leaseEnd;
    }

    public String getLeaseStart() {
        return leaseStart;
    }

    public void setLeaseStart(String leaseStart) {
        this.leaseStart = leaseStart;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String[] getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String[] macAddress) {
        this.macAddress = macAddress;
    }

    public String getMemoryCapacity() {
        return memoryCapacity;
    }

    public void setMemoryCapacity(String memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    public String[] getMonitorManufacturer() {
        return monitorManufacturer;
    }

    public void setMonitorManufacturer(String[] monitorManufacturer) {
        this.monitorManufacturer = monitorManufacturer;
    }

    public String[] getMonitorSerialNumber() {
        return monitorSerialNumber;
    }

    public void setMonitorSerialNumber(String[] monitorSerialNumber) {
        this.monitorSerialNumber = monitorSerialNumber;
    }

    public String[] getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(String[] monitorType) {
        this.monitorType = monitorType;
    }

    public String getMouseManufacturer() {
        return mouseManufacturer;
    }

    public void setMouseManufacturer(String mouseManufacturer) {
        this.mouseManufacturer = mouseManufacturer;
    }

    public String getMouseSerialNumber() {
        return mouseSerialNumber;
    }

    public void setMouseSerialNumber(String mouseSerialNumber) {
        this.mouseSerialNumber = mouseSerialNumber;
    }

    public String getMouseType() {
        return mouseType;
    }

    public void setMouseType(String mouseType) {
        this.mouseType = mouseType;
    }

    public String[] getNetAddress() {
        return netAddress;
    }

    public void setNetAddress(String[] netAddress) {
        this.netAddress = netAddress;
    }

    public String[] getNicInfo() {
        return nicInfo;
    }

    public void setNicInfo(String[] nicInfo) {
        this.nicInfo = nicInfo;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsServicePack() {
        return osServicePack;
    }

    public void setOsServicePack(String osServicePack) {
        this.osServicePack = osServicePack;
    }

    public String[] getProcessorCore() {
        return processorCore;
    }

    public void setProcessorCore(String[] processorCore) {
        this.processorCore = processorCore;
    }

    public String[] getProcessorManufacturer() {
        return processorManufacturer;
    }

    public void setProcessorManufacturer(String[] processorManufacturer) {
        this.processorManufacturer = processorManufacturer;
    }

    public String[] getProcessorSpeed() {
        return processorSpeed;
    }

    public void setProcessorSpeed(String[] processorSpeed) {
        this.processorSpeed = processorSpeed;
    }

    public String[] getProcessorType() {
        return processorType;
    }

    public void setProcessorType(String[] processorType) {
        this.processorType = processorType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getResourceSlNo() {
        return resourceSlNo;
    }

    public void setResourceSlNo(String resourceSlNo) {
        this.resourceSlNo = resourceSlNo;
    }

    public String getResourceState() {
        return resourceState;
    }

    public void setResourceState(String resourceState) {
        this.resourceState = resourceState;
    }

    public String getResourceTag() {
        return resourceTag;
    }

    public void setResourceTag(String resourceTag) {
        this.resourceTag = resourceTag;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Properties getVMInfo() {
        return vMInfo;
    }

    public void setVMInfo(Properties vMInfo) {
        this.vMInfo = vMInfo;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVirtualCapacity() {
        return virtualCapacity;
    }

    public void setVirtualCapacity(String virtualCapacity) {
        this.virtualCapacity = virtualCapacity;
    }

    public String getVmHost() {
        return vmHost;
    }

    public void setVmHost(String vmHost) {
        this.vmHost = vmHost;
    }

    public String getWarrantyExpDate() {
        return warrantyExpDate;
    }

    public void setWarrantyExpDate(String warrantyExpDate) {
        this.warrantyExpDate = warrantyExpDate;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }

    public String getWsManufacturer() {
        return wsManufacturer;
    }

    public void setWsManufacturer(String wsManufacturer) {
        this.wsManufacturer = wsManufacturer;
    }

    public String getWsModel() {
        return wsModel;
    }

    public void setWsModel(String wsModel) {
        this.wsModel = wsModel;
    }

    public String getWsName() {
        return wsName;
    }

    public void setWsName(String wsName) {
        this.wsName = wsName;
    }

}
