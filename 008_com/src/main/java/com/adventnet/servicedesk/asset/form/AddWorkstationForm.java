/*
 * Carries one workstation's details from a request or a scan to the code that uses them, as plain
 * properties with no logic: each setter stores its argument and each getter returns it unchanged.
 * Single details are text. Items a machine may have several of are arrays of text, one array per
 * attribute. Scanned virtual-machine data is a Properties. Nothing is parsed, trimmed, validated
 * or copied, so a value reads back exactly as set, and a field never set reads null.
 */
package com.adventnet.servicedesk.asset.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

import java.util.HashMap;
import java.util.Properties;

/**
 * Struts form of a workstation (asset of the workstation kind) added or edited by hand, by a scan or an import: its
 * CI details (AddCIForm), its asset details, hardware (network adapters, processors, disks and monitors as one entry
 * per item), operating system, virtual machine details, owner and lease, and its additional fields (udfName1..44 of
 * the workstation, assetudfName1..44 of the asset, read and written by name as AssetUtil maps the UDF columns to them).
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AddWorkstationForm extends AddCIForm {

    /**
     * instanceUuid and wsName are stored without trimming or case change, so "PC1" and "pc1 " read
     * back as different values.
     */
    private String instanceUuid = null;
    private String wsName = null;
    /**
     * isThroughScan, isServer and the other is-prefixed fields are text, not booleans. The form
     * accepts any string, so a reader must compare against whatever values the sender uses.
     */
    private String isThroughScan = null;
    /**
     * vMInfo is the only Properties field. It is stored by reference, so the holder that set it
     * and every reader share one object and see each other's changes.
     */
    private Properties vMInfo = null;
    /**
     * resourceState, isStateChange and changeComment are set separately; no setter here requires
     * or clears another, so each must be checked on its own.
     */
    private String resourceState = null;
    private String isServer = null;
    private String site = null;
    /**
     * workstationId is text, not a number. A reader needing the id must parse it and handle null,
     * which is its value on a form never given one.
     */
    private String workstationId = null;
    /**
     * assetPrice is kept as typed; for example, "1,200.00" keeps its comma. Turning it into a
     * number, and handling a failure to parse it, is left to the reader.
     */
    private String assetPrice = null;
    /**
     * acqDate, expiryDate, warrantyExpDate, leaseStart and leaseEnd are text in whatever format
     * was submitted. No order between dates is enforced here, so a lease end before its start is
     * accepted.
     */
    private String acqDate = null;
    private String resourceTag = null;
    private String resourceSlNo = null;
    /**
     * barCode, resourceTag, resourceSlNo and serviceTag are not checked for uniqueness or format
     * by this class.
     */
    private String barCode = null;
    private String vendor = null;
    private String expiryDate = null;
    /**
     * region, location and site are three separate text fields; setting one neither sets nor
     * clears the others.
     */
    private String region = null;
    private String location = null;
    private String componentID = null;
    private String warrantyExpDate = null;
    private String wsModel = null;
    private String wsManufacturer = null;
    private String serviceTag = null;
    /**
     * The network adapter attributes are separate arrays, each set by its own call. Index i of one
     * array matches index i of another only by the order the writer used. The form does not make
     * their lengths match, so a reader pairing ipAddress[i] with macAddress[i] must check each
     * array for null and length.
     */
    private String[] ipAddress = null;
    private String[] macAddress = null;
    /**
     * nicInfo, dnsServer and gateway are stored as the arrays given, not copied. The getter
     * returns that same array, so writing into an element after the set changes the form's value.
     */
    private String[] nicInfo = null;
    private String[] dnsServer = null;
    private String[] gateway = null;
    /**
     * dhcpEnabled holds text per adapter, not booleans; a null array and a null element both mean
     * no value was given there.
     */
    private String[] dhcpEnabled = null;
    private String[] dhcpServer = null;
    private String[] netAddress = null;
    /**
     * ipNetmask, like ipAddress, is not checked for address syntax.
     */
    private String[] ipNetmask = null;
    /**
     * osName and osServicePack are single text values, so the form holds one operating system,
     * unlike the hardware arrays.
     */
    private String osName = null;
    private String osServicePack = null;
    /**
     * Processor attributes are arrays with one element per processor when the writer keeps them
     * aligned. For example, two processors give processorType and processorSpeed two elements
     * each, with speed as text such as "2400" and no unit conversion.
     */
    private String[] processorCore = null;
    private String[] processorType = null;
    private String[] processorSpeed = null;
    private String[] processorManufacturer = null;
    /**
     * Hard disk model, serial number and capacity follow the same rule: three arrays of text whose
     * lengths this class does not compare, and capacity is not parsed.
     */
    private String[] hardDiskModel = null;
    private String[] hardDiskSerialNumber = null;
    private String[] hardDiskCapacity = null;
    /**
     * Keyboard and mouse details are single values, not arrays, so only one of each can be held,
     * and a second set replaces the first.
     */
    private String keyboardType = null;
    private String keyboardManufacturer = null;
    private String keyboardSerialNumber = null;
    private String mouseType = null;
    private String mouseManufacturer = null;
    private String mouseSerialNumber = null;
    /**
     * Monitor details are arrays, so several monitors can be held at once.
     */
    private String[] monitorType = null;
    private String[] monitorManufacturer = null;
    private String[] monitorSerialNumber = null;
    /**
     * memoryCapacity and virtualCapacity are text, and this class fixes no unit for them; a reader
     * must know the unit the writer used.
     */
    private String memoryCapacity = null;
    private String virtualCapacity = null;
    /**
     * comments is free text, stored as is, with no length check here.
     */
    private String comments = null;
    private String domain = null;
    /**
     * isVMHost, isVirtualMachine, allowedVMs, vmHost and selectedVMHost are set independently.
     * This class ties none of them to another, and allowedVMs stays text until a reader parses it.
     */
    private String isVMHost = null;
    private String isVirtualMachine = null;
    private String allowedVMs = null;
    /**
     * vmHost and selectedVMHost are two separate fields; setting one does not change the other.
     */
    private String vmHost = null;
    /**
     * The ownership and lease fields are set independently, and this form enforces no link between
     * them.
     */
    private String isLeased = null;
    /**
     * assignedType, ownerType, user, department and asset are separate text fields; which of user,
     * department or asset applies is not decided here.
     */
    private String assignedType = null;
    private String user = null;
    private String department = null;
    private String leaseStart = null;
    private String leaseEnd = null;
    private String asset = null;
    /**
     * The four button fields are filled only when the request carries a parameter of that name.
     * After population, a non-null value shows which of them came with the request.
     */
    private String addAnotherButton = null;
    private String addButton = null;
    private String cancelButton = null;
    private String saveButton = null;
    private String ownerType = null;
    /**
     * formNameVsTableName is a raw HashMap, so keys and values come back as Object and a reader
     * must cast them. The map is stored by reference, not copied.
     */
    private HashMap formNameVsTableName = null;
    private String selectedVMHost = null;
    private String isStateChange = null;
    private String changeComment = null;
    /**
     * udfName1 to udfName44 are 44 plain fields, not an array. Each has its own accessor pair, and
     * a loop can reach them only by building the method name, for example through reflection.
     */
    private String udfName1 = null;
    private String udfName2 = null;
    private String udfName3 = null;
    private String udfName4 = null;
    private String udfName5 = null;
    private String udfName6 = null;
    private String udfName7 = null;
    private String udfName8 = null;
    private String udfName9 = null;
    private String udfName10 = null;
    private String udfName11 = null;
    private String udfName12 = null;
    private String udfName13 = null;
    private String udfName14 = null;
    private String udfName15 = null;
    private String udfName16 = null;
    private String udfName17 = null;
    private String udfName18 = null;
    private String udfName19 = null;
    private String udfName20 = null;
    private String udfName21 = null;
    private String udfName22 = null;
    private String udfName23 = null;
    private String udfName24 = null;
    private String udfName25 = null;
    private String udfName26 = null;
    private String udfName27 = null;
    private String udfName28 = null;
    private String udfName29 = null;
    private String udfName30 = null;
    private String udfName31 = null;
    private String udfName32 = null;
    private String udfName33 = null;
    private String udfName34 = null;
    private String udfName35 = null;
    private String udfName36 = null;
    private String udfName37 = null;
    private String udfName38 = null;
    private String udfName39 = null;
    private String udfName40 = null;
    private String udfName41 = null;
    private String udfName42 = null;
    private String udfName43 = null;
    private String udfName44 = null;
    /**
     * assetudfName1 to assetudfName44 are a second set of 44 fields, held apart from udfName1 to
     * udfName44. assetudfName3 and udfName3 are different fields, and setting either leaves the
     * other as it was.
     */
    private String assetudfName1 = null;
    private String assetudfName2 = null;
    private String assetudfName3 = null;
    private String assetudfName4 = null;
    private String assetudfName5 = null;
    private String assetudfName6 = null;
    private String assetudfName7 = null;
    private String assetudfName8 = null;
    private String assetudfName9 = null;
    private String assetudfName10 = null;
    private String assetudfName11 = null;
    private String assetudfName12 = null;
    private String assetudfName13 = null;
    private String assetudfName14 = null;
    private String assetudfName15 = null;
    private String assetudfName16 = null;
    private String assetudfName17 = null;
    private String assetudfName18 = null;
    private String assetudfName19 = null;
    private String assetudfName20 = null;
    private String assetudfName21 = null;
    private String assetudfName22 = null;
    private String assetudfName23 = null;
    private String assetudfName24 = null;
    private String assetudfName25 = null;
    private String assetudfName26 = null;
    private String assetudfName27 = null;
    private String assetudfName28 = null;
    private String assetudfName29 = null;
    private String assetudfName30 = null;
    private String assetudfName31 = null;
    private String assetudfName32 = null;
    private String assetudfName33 = null;
    private String assetudfName34 = null;
    private String assetudfName35 = null;
    private String assetudfName36 = null;
    private String assetudfName37 = null;
    private String assetudfName38 = null;
    private String assetudfName39 = null;
    private String assetudfName40 = null;
    private String assetudfName41 = null;
    private String assetudfName42 = null;
    private String assetudfName43 = null;
    private String assetudfName44 = null;

    /**
     * Every setter below stores its argument as is, null included. Every getter returns the stored
     * value or reference. None of them touches any other field.
     */
    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getInstanceUuid() {
        return this.instanceUuid;
    }

    public void setWsName(String wsName) {
        this.wsName = wsName;
    }

    public String getWsName() {
        return this.wsName;
    }

    public void setIsThroughScan(String isThroughScan) {
        this.isThroughScan = isThroughScan;
    }

    public String getIsThroughScan() {
        return this.isThroughScan;
    }

    /**
     * These accessors use the name VMInfo. JavaBeans introspection keeps two leading capitals, so
     * the property is named VMInfo, and a page or a BeanUtils call must use VMInfo, not vMInfo.
     */
    public void setVMInfo(Properties vMInfo) {
        this.vMInfo = vMInfo;
    }

    public Properties getVMInfo() {
        return this.vMInfo;
    }

    public void setResourceState(String resourceState) {
        this.resourceState = resourceState;
    }

    public String getResourceState() {
        return this.resourceState;
    }

    public void setIsServer(String isServer) {
        this.isServer = isServer;
    }

    public String getIsServer() {
        return this.isServer;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSite() {
        return this.site;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }

    public String getWorkstationId() {
        return this.workstationId;
    }

    public void setAssetPrice(String assetPrice) {
        this.assetPrice = assetPrice;
    }

    public String getAssetPrice() {
        return this.assetPrice;
    }

    public void setAcqDate(String acqDate) {
        this.acqDate = acqDate;
    }

    public String getAcqDate() {
        return this.acqDate;
    }

    public void setResourceTag(String resourceTag) {
        this.resourceTag = resourceTag;
    }

    public String getResourceTag() {
        return this.resourceTag;
    }

    public void setResourceSlNo(String resourceSlNo) {
        this.resourceSlNo = resourceSlNo;
    }

    public String getResourceSlNo() {
        return this.resourceSlNo;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getBarCode() {
        return this.barCode;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return this.vendor;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return this.expiryDate;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return this.region;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return this.location;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getComponentID() {
        return this.componentID;
    }

    public void setWarrantyExpDate(String warrantyExpDate) {
        this.warrantyExpDate = warrantyExpDate;
    }

    public String getWarrantyExpDate() {
        return this.warrantyExpDate;
    }

    public void setWsModel(String wsModel) {
        this.wsModel = wsModel;
    }

    public String getWsModel() {
        return this.wsModel;
    }

    public void setWsManufacturer(String wsManufacturer) {
        this.wsManufacturer = wsManufacturer;
    }

    public String getWsManufacturer() {
        return this.wsManufacturer;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }

    public String getServiceTag() {
        return this.serviceTag;
    }

    public void setIpAddress(String[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String[] getIpAddress() {
        return this.ipAddress;
    }

    public void setMacAddress(String[] macAddress) {
        this.macAddress = macAddress;
    }

    public String[] getMacAddress() {
        return this.macAddress;
    }

    public void setNicInfo(String[] nicInfo) {
        this.nicInfo = nicInfo;
    }

    public String[] getNicInfo() {
        return this.nicInfo;
    }

    public void setDnsServer(String[] dnsServer) {
        this.dnsServer = dnsServer;
    }

    public String[] getDnsServer() {
        return this.dnsServer;
    }

    /**
     * setGateway, like the other adapter setters, replaces the whole array; no method here adds
     * one adapter's value to an existing array.
     */
    public void setGateway(String[] gateway) {
        this.gateway = gateway;
    }

    public String[] getGateway() {
        return this.gateway;
    }

    /**
     * The array setters store null and a zero-length array alike without change, so a reader sees
     * exactly which of the two was given.
     */
    public void setDhcpEnabled(String[] dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
    }

    public String[] getDhcpEnabled() {
        return this.dhcpEnabled;
    }

    public void setDhcpServer(String[] dhcpServer) {
        this.dhcpServer = dhcpServer;
    }

    public String[] getDhcpServer() {
        return this.dhcpServer;
    }

    public void setNetAddress(String[] netAddress) {
        this.netAddress = netAddress;
    }

    public String[] getNetAddress() {
        return this.netAddress;
    }

    public void setIpNetmask(String[] ipNetmask) {
        this.ipNetmask = ipNetmask;
    }

    public String[] getIpNetmask() {
        return this.ipNetmask;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsName() {
        return this.osName;
    }

    public void setOsServicePack(String osServicePack) {
        this.osServicePack = osServicePack;
    }

    public String getOsServicePack() {
        return this.osServicePack;
    }

    /**
     * processorCore holds the cores of each processor as text; for example, {"4","4"} means two
     * quad-core processors. A total must be summed by a reader after parsing each element.
     */
    public void setProcessorCore(String[] processorCore) {
        this.processorCore = processorCore;
    }

    public String[] getProcessorCore() {
        return this.processorCore;
    }

    public void setProcessorType(String[] processorType) {
        this.processorType = processorType;
    }

    public String[] getProcessorType() {
        return this.processorType;
    }

    public void setProcessorSpeed(String[] processorSpeed) {
        this.processorSpeed = processorSpeed;
    }

    public String[] getProcessorSpeed() {
        return this.processorSpeed;
    }

    public void setProcessorManufacturer(String[] processorManufacturer) {
        this.processorManufacturer = processorManufacturer;
    }

    public String[] getProcessorManufacturer() {
        return this.processorManufacturer;
    }

    public void setHardDiskModel(String[] hardDiskModel) {
        this.hardDiskModel = hardDiskModel;
    }

    public String[] getHardDiskModel() {
        return this.hardDiskModel;
    }

    public void setHardDiskSerialNumber(String[] hardDiskSerialNumber) {
        this.hardDiskSerialNumber = hardDiskSerialNumber;
    }

    public String[] getHardDiskSerialNumber() {
        return this.hardDiskSerialNumber;
    }

    /**
     * setHardDiskCapacity keeps capacities as text, so a sum over the disks needs each element
     * parsed, and a null or unparsable element fails that parse.
     */
    public void setHardDiskCapacity(String[] hardDiskCapacity) {
        this.hardDiskCapacity = hardDiskCapacity;
    }

    public String[] getHardDiskCapacity() {
        return this.hardDiskCapacity;
    }

    public void setKeyboardType(String keyboardType) {
        this.keyboardType = keyboardType;
    }

    public String getKeyboardType() {
        return this.keyboardType;
    }

    public void setKeyboardManufacturer(String keyboardManufacturer) {
        this.keyboardManufacturer = keyboardManufacturer;
    }

    public String getKeyboardManufacturer() {
        return this.keyboardManufacturer;
    }

    public void setKeyboardSerialNumber(String keyboardSerialNumber) {
        this.keyboardSerialNumber = keyboardSerialNumber;
    }

    public String getKeyboardSerialNumber() {
        return this.keyboardSerialNumber;
    }

    public void setMouseType(String mouseType) {
        this.mouseType = mouseType;
    }

    public String getMouseType() {
        return this.mouseType;
    }

    public void setMouseManufacturer(String mouseManufacturer) {
        this.mouseManufacturer = mouseManufacturer;
    }

    public String getMouseManufacturer() {
        return this.mouseManufacturer;
    }

    public void setMouseSerialNumber(String mouseSerialNumber) {
        this.mouseSerialNumber = mouseSerialNumber;
    }

    public String getMouseSerialNumber() {
        return this.mouseSerialNumber;
    }

    /**
     * The monitor type, manufacturer and serial number arrays arrive through three separate calls;
     * the form does not check that they cover the same number of monitors.
     */
    public void setMonitorType(String[] monitorType) {
        this.monitorType = monitorType;
    }

    public String[] getMonitorType() {
        return this.monitorType;
    }

    public void setMonitorManufacturer(String[] monitorManufacturer) {
        this.monitorManufacturer = monitorManufacturer;
    }

    public String[] getMonitorManufacturer() {
        return this.monitorManufacturer;
    }

    public void setMonitorSerialNumber(String[] monitorSerialNumber) {
        this.monitorSerialNumber = monitorSerialNumber;
    }

    public String[] getMonitorSerialNumber() {
        return this.monitorSerialNumber;
    }

    /**
     * setMemoryCapacity stores, for example, "8192" as given; a reader parsing it must handle null
     * and non-numeric text.
     */
    public void setMemoryCapacity(String memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    public String getMemoryCapacity() {
        return this.memoryCapacity;
    }

    public void setVirtualCapacity(String virtualCapacity) {
        this.virtualCapacity = virtualCapacity;
    }

    public String getVirtualCapacity() {
        return this.virtualCapacity;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getComments() {
        return this.comments;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Because the type is String, not boolean, introspection reads the property isVMHost through
     * getIsVMHost; an is-prefixed getter applies only to boolean properties.
     */
    public void setIsVMHost(String isVMHost) {
        this.isVMHost = isVMHost;
    }

    public String getIsVMHost() {
        return this.isVMHost;
    }

    public void setIsVirtualMachine(String isVirtualMachine) {
        this.isVirtualMachine = isVirtualMachine;
    }

    public String getIsVirtualMachine() {
        return this.isVirtualMachine;
    }

    /**
     * allowedVMs is stored as text; a number such as "10" must be parsed by whoever uses it, and
     * null means none was given.
     */
    public void setAllowedVMs(String allowedVMs) {
        this.allowedVMs = allowedVMs;
    }

    public String getAllowedVMs() {
        return this.allowedVMs;
    }

    public void setVmHost(String vmHost) {
        this.vmHost = vmHost;
    }

    public String getVmHost() {
        return this.vmHost;
    }

    /**
     * setIsLeased does not touch leaseStart or leaseEnd, so turning a lease off leaves the dates
     * as they were.
     */
    public void setIsLeased(String isLeased) {
        this.isLeased = isLeased;
    }

    public String getIsLeased() {
        return this.isLeased;
    }

    /**
     * setAssignedType and setOwnerType write separate fields; one never changes the other.
     */
    public void setAssignedType(String assignedType) {
        this.assignedType = assignedType;
    }

    public String getAssignedType() {
        return this.assignedType;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return this.user;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartment() {
        return this.department;
    }

    public void setLeaseStart(String leaseStart) {
        this.leaseStart = leaseStart;
    }

    public String getLeaseStart() {
        return this.leaseStart;
    }

    public void setLeaseEnd(String leaseEnd) {
        this.leaseEnd = leaseEnd;
    }

    public String getLeaseEnd() {
        return this.leaseEnd;
    }

    /**
     * setAsset stores only text; the form looks up and creates no asset record.
     */
    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getAsset() {
        return this.asset;
    }

    /**
     * Button setters, like the others, store the submitted text, so a button's value arrives here
     * exactly as sent.
     */
    public void setAddAnotherButton(String addAnotherButton) {
        this.addAnotherButton = addAnotherButton;
    }

    public String getAddAnotherButton() {
        return this.addAnotherButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getAddButton() {
        return this.addButton;
    }

    public void setCancelButton(String cancelButton) {
        this.cancelButton = cancelButton;
    }

    public String getCancelButton() {
        return this.cancelButton;
    }

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }

    public String getSaveButton() {
        return this.saveButton;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getOwnerType() {
        return this.ownerType;
    }

    /**
     * setFormNameVsTableName replaces the whole map; its entries are not merged with those of an
     * earlier map.
     */
    public void setFormNameVsTableName(HashMap formNameVsTableName) {
        this.formNameVsTableName = formNameVsTableName;
    }

    public HashMap getFormNameVsTableName() {
        return this.formNameVsTableName;
    }

    public void setSelectedVMHost(String selectedVMHost) {
        this.selectedVMHost = selectedVMHost;
    }

    public String getSelectedVMHost() {
        return this.selectedVMHost;
    }

    /**
     * isStateChange is text like the other flags; a null here means no such parameter was sent.
     */
    public void setIsStateChange(String isStateChange) {
        this.isStateChange = isStateChange;
    }

    public String getIsStateChange() {
        return this.isStateChange;
    }

    /**
     * changeComment is free text kept as is, with no length check here.
     */
    public void setChangeComment(String changeComment) {
        this.changeComment = changeComment;
    }

    public String getChangeComment() {
        return this.changeComment;
    }

    /**
     * Each udfName accessor touches one field only. For example, after setUdfName1("x"),
     * getUdfName2() still returns whatever udfName2 held, which is null on a new form.
     */
    public void setUdfName1(String udfName1) {
        this.udfName1 = udfName1;
    }

    public String getUdfName1() {
        return this.udfName1;
    }

    public void setUdfName2(String udfName2) {
        this.udfName2 = udfName2;
    }

    public String getUdfName2() {
        return this.udfName2;
    }

    public void setUdfName3(String udfName3) {
        this.udfName3 = udfName3;
    }

    public String getUdfName3() {
        return this.udfName3;
    }

    public void setUdfName4(String udfName4) {
        this.udfName4 = udfName4;
    }

    public String getUdfName4() {
        return this.udfName4;
    }

    public void setUdfName5(String udfName5) {
        this.udfName5 = udfName5;
    }

    public String getUdfName5() {
        return this.udfName5;
    }

    public void setUdfName6(String udfName6) {
        this.udfName6 = udfName6;
    }

    public String getUdfName6() {
        return this.udfName6;
    }

    public void setUdfName7(String udfName7) {
        this.udfName7 = udfName7;
    }

    public String getUdfName7() {
        return this.udfName7;
    }

    public void setUdfName8(String udfName8) {
        this.udfName8 = udfName8;
    }

    public String getUdfName8() {
        return this.udfName8;
    }

    public void setUdfName9(String udfName9) {
        this.udfName9 = udfName9;
    }

    public String getUdfName9() {
        return this.udfName9;
    }

    public void setUdfName10(String udfName10) {
        this.udfName10 = udfName10;
    }

    public String getUdfName10() {
        return this.udfName10;
    }

    public void setUdfName11(String udfName11) {
        this.udfName11 = udfName11;
    }

    public String getUdfName11() {
        return this.udfName11;
    }

    public void setUdfName12(String udfName12) {
        this.udfName12 = udfName12;
    }

    public String getUdfName12() {
        return this.udfName12;
    }

    public void setUdfName13(String udfName13) {
        this.udfName13 = udfName13;
    }

    public String getUdfName13() {
        return this.udfName13;
    }

    public void setUdfName14(String udfName14) {
        this.udfName14 = udfName14;
    }

    public String getUdfName14() {
        return this.udfName14;
    }

    public void setUdfName15(String udfName15) {
        this.udfName15 = udfName15;
    }

    public String getUdfName15() {
        return this.udfName15;
    }

    public void setUdfName16(String udfName16) {
        this.udfName16 = udfName16;
    }

    public String getUdfName16() {
        return this.udfName16;
    }

    public void setUdfName17(String udfName17) {
        this.udfName17 = udfName17;
    }

    /**
     * Any udf field not yet set returns null; all 88 of them are null right after construction.
     */
    public String getUdfName17() {
        return this.udfName17;
    }

    public void setUdfName18(String udfName18) {
        this.udfName18 = udfName18;
    }

    public String getUdfName18() {
        return this.udfName18;
    }

    public void setUdfName19(String udfName19) {
        this.udfName19 = udfName19;
    }

    public String getUdfName19() {
        return this.udfName19;
    }

    public void setUdfName20(String udfName20) {
        this.udfName20 = udfName20;
    }

    public String getUdfName20() {
        return this.udfName20;
    }

    public void setUdfName21(String udfName21) {
        this.udfName21 = udfName21;
    }

    public String getUdfName21() {
        return this.udfName21;
    }

    public void setUdfName22(String udfName22) {
        this.udfName22 = udfName22;
    }

    public String getUdfName22() {
        return this.udfName22;
    }

    public void setUdfName23(String udfName23) {
        this.udfName23 = udfName23;
    }

    public String getUdfName23() {
        return this.udfName23;
    }

    public void setUdfName24(String udfName24) {
        this.udfName24 = udfName24;
    }

    public String getUdfName24() {
        return this.udfName24;
    }

    public void setUdfName25(String udfName25) {
        this.udfName25 = udfName25;
    }

    public String getUdfName25() {
        return this.udfName25;
    }

    public void setUdfName26(String udfName26) {
        this.udfName26 = udfName26;
    }

    public String getUdfName26() {
        return this.udfName26;
    }

    public void setUdfName27(String udfName27) {
        this.udfName27 = udfName27;
    }

    public String getUdfName27() {
        return this.udfName27;
    }

    public void setUdfName28(String udfName28) {
        this.udfName28 = udfName28;
    }

    public String getUdfName28() {
        return this.udfName28;
    }

    public void setUdfName29(String udfName29) {
        this.udfName29 = udfName29;
    }

    public String getUdfName29() {
        return this.udfName29;
    }

    public void setUdfName30(String udfName30) {
        this.udfName30 = udfName30;
    }

    public String getUdfName30() {
        return this.udfName30;
    }

    public void setUdfName31(String udfName31) {
        this.udfName31 = udfName31;
    }

    public String getUdfName31() {
        return this.udfName31;
    }

    public void setUdfName32(String udfName32) {
        this.udfName32 = udfName32;
    }

    public String getUdfName32() {
        return this.udfName32;
    }

    public void setUdfName33(String udfName33) {
        this.udfName33 = udfName33;
    }

    public String getUdfName33() {
        return this.udfName33;
    }

    public void setUdfName34(String udfName34) {
        this.udfName34 = udfName34;
    }

    public String getUdfName34() {
        return this.udfName34;
    }

    public void setUdfName35(String udfName35) {
        this.udfName35 = udfName35;
    }

    public String getUdfName35() {
        return this.udfName35;
    }

    public void setUdfName36(String udfName36) {
        this.udfName36 = udfName36;
    }

    public String getUdfName36() {
        return this.udfName36;
    }

    public void setUdfName37(String udfName37) {
        this.udfName37 = udfName37;
    }

    public String getUdfName37() {
        return this.udfName37;
    }

    public void setUdfName38(String udfName38) {
        this.udfName38 = udfName38;
    }

    public String getUdfName38() {
        return this.udfName38;
    }

    public void setUdfName39(String udfName39) {
        this.udfName39 = udfName39;
    }

    public String getUdfName39() {
        return this.udfName39;
    }

    public void setUdfName40(String udfName40) {
        this.udfName40 = udfName40;
    }

    public String getUdfName40() {
        return this.udfName40;
    }

    public void setUdfName41(String udfName41) {
        this.udfName41 = udfName41;
    }

    public String getUdfName41() {
        return this.udfName41;
    }

    public void setUdfName42(String udfName42) {
        this.udfName42 = udfName42;
    }

    public String getUdfName42() {
        return this.udfName42;
    }

    public void setUdfName43(String udfName43) {
        this.udfName43 = udfName43;
    }

    public String getUdfName43() {
        return this.udfName43;
    }

    public void setUdfName44(String udfName44) {
        this.udfName44 = udfName44;
    }

    /**
     * udfName44 is the last of the workstation set. A 45th field would need its own field, setter
     * and getter, since there is no array to grow.
     */
    public String getUdfName44() {
        return this.udfName44;
    }

    /**
     * The assetudfName accessors match the udfName ones name for name but store into the asset
     * set. A value for the asset's field 1 goes through setAssetudfName1, not setUdfName1.
     */
    public void setAssetudfName1(String assetudfName1) {
        this.assetudfName1 = assetudfName1;
    }

    public String getAssetudfName1() {
        return this.assetudfName1;
    }

    public void setAssetudfName2(String assetudfName2) {
        this.assetudfName2 = assetudfName2;
    }

    public String getAssetudfName2() {
        return this.assetudfName2;
    }

    public void setAssetudfName3(String assetudfName3) {
        this.assetudfName3 = assetudfName3;
    }

    public String getAssetudfName3() {
        return this.assetudfName3;
    }

    public void setAssetudfName4(String assetudfName4) {
        this.assetudfName4 = assetudfName4;
    }

    public String getAssetudfName4() {
        return this.assetudfName4;
    }

    public void setAssetudfName5(String assetudfName5) {
        this.assetudfName5 = assetudfName5;
    }

    public String getAssetudfName5() {
        return this.assetudfName5;
    }

    public void setAssetudfName6(String assetudfName6) {
        this.assetudfName6 = assetudfName6;
    }

    public String getAssetudfName6() {
        return this.assetudfName6;
    }

    public void setAssetudfName7(String assetudfName7) {
        this.assetudfName7 = assetudfName7;
    }

    public String getAssetudfName7() {
        return this.assetudfName7;
    }

    public void setAssetudfName8(String assetudfName8) {
        this.assetudfName8 = assetudfName8;
    }

    public String getAssetudfName8() {
        return this.assetudfName8;
    }

    public void setAssetudfName9(String assetudfName9) {
        this.assetudfName9 = assetudfName9;
    }

    public String getAssetudfName9() {
        return this.assetudfName9;
    }

    public void setAssetudfName10(String assetudfName10) {
        this.assetudfName10 = assetudfName10;
    }

    public String getAssetudfName10() {
        return this.assetudfName10;
    }

    public void setAssetudfName11(String assetudfName11) {
        this.assetudfName11 = assetudfName11;
    }

    public String getAssetudfName11() {
        return this.assetudfName11;
    }

    public void setAssetudfName12(String assetudfName12) {
        this.assetudfName12 = assetudfName12;
    }

    public String getAssetudfName12() {
        return this.assetudfName12;
    }

    public void setAssetudfName13(String assetudfName13) {
        this.assetudfName13 = assetudfName13;
    }

    public String getAssetudfName13() {
        return this.assetudfName13;
    }

    public void setAssetudfName14(String assetudfName14) {
        this.assetudfName14 = assetudfName14;
    }

    public String getAssetudfName14() {
        return this.assetudfName14;
    }

    public void setAssetudfName15(String assetudfName15) {
        this.assetudfName15 = assetudfName15;
    }

    public String getAssetudfName15() {
        return this.assetudfName15;
    }

    public void setAssetudfName16(String assetudfName16) {
        this.assetudfName16 = assetudfName16;
    }

    public String getAssetudfName16() {
        return this.assetudfName16;
    }

    public void setAssetudfName17(String assetudfName17) {
        this.assetudfName17 = assetudfName17;
    }

    public String getAssetudfName17() {
        return this.assetudfName17;
    }

    public void setAssetudfName18(String assetudfName18) {
        this.assetudfName18 = assetudfName18;
    }

    public String getAssetudfName18() {
        return this.assetudfName18;
    }

    public void setAssetudfName19(String assetudfName19) {
        this.assetudfName19 = assetudfName19;
    }

    public String getAssetudfName19() {
        return this.assetudfName19;
    }

    public void setAssetudfName20(String assetudfName20) {
        this.assetudfName20 = assetudfName20;
    }

    public String getAssetudfName20() {
        return this.assetudfName20;
    }

    public void setAssetudfName21(String assetudfName21) {
        this.assetudfName21 = assetudfName21;
    }

    public String getAssetudfName21() {
        return this.assetudfName21;
    }

    public void setAssetudfName22(String assetudfName22) {
        this.assetudfName22 = assetudfName22;
    }

    /**
     * Nothing here copies between the two sets: setAssetudfName22 leaves udfName22 unchanged, and
     * the reverse holds too.
     */
    public String getAssetudfName22() {
        return this.assetudfName22;
    }

    public void setAssetudfName23(String assetudfName23) {
        this.assetudfName23 = assetudfName23;
    }

    public String getAssetudfName23() {
        return this.assetudfName23;
    }

    public void setAssetudfName24(String assetudfName24) {
        this.assetudfName24 = assetudfName24;
    }

    public String getAssetudfName24() {
        return this.assetudfName24;
    }

    public void setAssetudfName25(String assetudfName25) {
        this.assetudfName25 = assetudfName25;
    }

    public String getAssetudfName25() {
        return this.assetudfName25;
    }

    public void setAssetudfName26(String assetudfName26) {
        this.assetudfName26 = assetudfName26;
    }

    public String getAssetudfName26() {
        return this.assetudfName26;
    }

    public void setAssetudfName27(String assetudfName27) {
        this.assetudfName27 = assetudfName27;
    }

    public String getAssetudfName27() {
        return this.assetudfName27;
    }

    public void setAssetudfName28(String assetudfName28) {
        this.assetudfName28 = assetudfName28;
    }

    public String getAssetudfName28() {
        return this.assetudfName28;
    }

    public void setAssetudfName29(String assetudfName29) {
        this.assetudfName29 = assetudfName29;
    }

    public String getAssetudfName29() {
        return this.assetudfName29;
    }

    public void setAssetudfName30(String assetudfName30) {
        this.assetudfName30 = assetudfName30;
    }

    public String getAssetudfName30() {
        return this.assetudfName30;
    }

    public void setAssetudfName31(String assetudfName31) {
        this.assetudfName31 = assetudfName31;
    }

    public String getAssetudfName31() {
        return this.assetudfName31;
    }

    public void setAssetudfName32(String assetudfName32) {
        this.assetudfName32 = assetudfName32;
    }

    public String getAssetudfName32() {
        return this.assetudfName32;
    }

    public void setAssetudfName33(String assetudfName33) {
        this.assetudfName33 = assetudfName33;
    }

    public String getAssetudfName33() {
        return this.assetudfName33;
    }

    public void setAssetudfName34(String assetudfName34) {
        this.assetudfName34 = assetudfName34;
    }

    public String getAssetudfName34() {
        return this.assetudfName34;
    }

    public void setAssetudfName35(String assetudfName35) {
        this.assetudfName35 = assetudfName35;
    }

    public String getAssetudfName35() {
        return this.assetudfName35;
    }

    public void setAssetudfName36(String assetudfName36) {
        this.assetudfName36 = assetudfName36;
    }

    public String getAssetudfName36() {
        return this.assetudfName36;
    }

    public void setAssetudfName37(String assetudfName37) {
        this.assetudfName37 = assetudfName37;
    }

    public String getAssetudfName37() {
        return this.assetudfName37;
    }

    public void setAssetudfName38(String assetudfName38) {
        this.assetudfName38 = assetudfName38;
    }

    public String getAssetudfName38() {
        return this.assetudfName38;
    }

    public void setAssetudfName39(String assetudfName39) {
        this.assetudfName39 = assetudfName39;
    }

    public String getAssetudfName39() {
        return this.assetudfName39;
    }

    public void setAssetudfName40(String assetudfName40) {
        this.assetudfName40 = assetudfName40;
    }

    public String getAssetudfName40() {
        return this.assetudfName40;
    }

    public void setAssetudfName41(String assetudfName41) {
        this.assetudfName41 = assetudfName41;
    }

    public String getAssetudfName41() {
        return this.assetudfName41;
    }

    public void setAssetudfName42(String assetudfName42) {
        this.assetudfName42 = assetudfName42;
    }

    public String getAssetudfName42() {
        return this.assetudfName42;
    }

    public void setAssetudfName43(String assetudfName43) {
        this.assetudfName43 = assetudfName43;
    }

    public String getAssetudfName43() {
        return this.assetudfName43;
    }

    public void setAssetudfName44(String assetudfName44) {
        this.assetudfName44 = assetudfName44;
    }

    /**
     * Like every getter here, this one returns the field unchanged, or null if it was never set.
     */
    public String getAssetudfName44() {
        return this.assetudfName44;
    }
}
