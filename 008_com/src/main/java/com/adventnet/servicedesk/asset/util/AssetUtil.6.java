package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns an AddWorkstationForm into the linked Resources, SystemInfo and hardware rows of one
 * asset.
 */
public class AssetUtil {

    private static Logger logger;
    
    /**
     * To add workstations.
     */
    public DataObject addWorkstation(AddWorkstationForm addWorkstationForm, Vector udfVector, Vector assudfVector, Long userID) throws Exception{

        logger.log(Level.INFO,"Inside addWorkstation()....");
        String nodeName = addWorkstationForm.getWsName();

        // A blank name returns null before any lookup or row is built.
        if(nodeName != null && !nodeName.trim().equals("")){

            String resourceTag = addWorkstationForm.getResourceTag();
            String resourceSlNo = addWorkstationForm.getResourceSlNo();
            String barCode = addWorkstationForm.getBarCode();
            String vendor = addWorkstationForm.getVendor();
            String acqDate = addWorkstationForm.getAcqDate();
            String expiryDate = addWorkstationForm.getExpiryDate();
            addWorkstationForm.getRegion();
            String site = addWorkstationForm.getSite();
            String location =  addWorkstationForm.getLocation();
            String instanceUuid = addWorkstationForm.getInstanceUuid();
            String componentId = addWorkstationForm.getComponentID();
            String isServerConfigured = addWorkstationForm.getIsServer();
            String isThroughScan=addWorkstationForm.getIsThroughScan();
            boolean isServer = false;
           
            // Checked before any row is built, so a missing site under MSP leaves nothing
            // half-made.
            if(ServiceDeskUtil.getInstance().isMSPLicense() && (site == null || site.trim().equals("")) ) {
                throw new Exception("Site is empty in csv");
            }

            String warrantyExpDate = addWorkstationForm.getWarrantyExpDate();

            Row resourceRow = new Row("Resources");

            resourceRow.set("RESOURCENAME", addWorkstationForm.getWsName());			  

            // The server branch runs only when isServer is anything other than "false" and no
            // componentId was supplied. Every other case, including a null flag, falls through to
            // the workstation branch.
            if(isServerConfigured!= null && !isServerConfigured.trim().equals("false") && componentId==null){

                // A model id found in the CI data overrides any model typed into the form. "0" and
                // "" mean no model. Any other value must parse as a Long, or NumberFormatException
                // aborts the whole add.
                Map map = addWorkstationForm.getAllCIDataHash();
                                       if(map!=null){
                                    Object model = map.get("CI_SystemInfo_MODEL");
                                    if(model != null && !model.toString().equals("0") && !model.equals("")) {
                                        addWorkstationForm.setWsModel(getComponentName(new Long(model.toString())));
                                    }
                                }
                if(addWorkstationForm.getWsModel() != null && !addWorkstationForm.getWsModel().equals("")){
                    Long componentDefID = null;
                    // A null isThroughScan marks a manual entry. Discovered assets resolve the
                    // component through the discovery lookup instead, with a null second argument.
                    if(isThroughScan==null){
                        componentDefID = getComponentDefId(addWorkstationForm.getWsModel(),getComponentTypeId(getEditedProductType("Server")));
                    }else{
                        componentDefID = getComponentDefIdForDiscovery(addWorkstationForm.getWsModel(),null,getComponentTypeId(getEditedProductType("Server")));
                    }
                   
                    resourceRow.set("COMPONENTID",componentDefID);
                }else{

                    // Without a model, the asset is attached to the "Unknown Server" component of
                    // the Server product type, so COMPONENTID is never left unset.
                    if(isThroughScan==null){
                        resourceRow.set("COMPONENTID", getComponentDefId("Unknown Server",getComponentTypeId(getEditedProductType("Server"))));
                    }else{
                        resourceRow.set("COMPONENTID", getComponentDefIdForDiscovery("Unknown Server",null,getComponentTypeId(getEditedProductType("Server"))));
                    }
                }

                isServer = true;
            }
            else{

                Map map = addWorkstationForm.getAllCIDataHash();
                                   
                                       if(map!=null){
                    Object model = map.get("CI_SystemInfo_MODEL");
                    if(model != null && !model.toString().equals("0") && !model.equals("")) {
                        addWorkstationForm.setWsModel(getComponentName(new Long(model.toString())));
                    }
                }
                                   
            if(addWorkstationForm.getWsModel() != null && !addWorkstationForm.getWsModel().equals("")){

                if(isThroughScan==null){
                    resourceRow.set("COMPONENTID", getComponentDefId(addWorkstationForm.getWsModel(),getComponentTypeId(getEditedProductType("Workstation"))));
                }else{
                    resourceRow.set("COMPONENTID", getComponentDefIdForDiscovery(addWorkstationForm.getWsModel(),null,getComponentTypeId(getEditedProductType("Workstation"))));
                }

            }else {

                // The workstation fallback mirrors the server one, using "Unknown Workstation"
                // under the Workstation product type.
                if(isThroughScan==null){
                    resourceRow.set("COMPONENTID", getComponentDefId("Unknown Workstation",getComponentTypeId(getEditedProductType("Workstation"))));
                }else{
                    resourceRow.set("COMPONENTID", getComponentDefIdForDiscovery("Unknown Workstation",null,getComponentTypeId(getEditedProductType("Workstation"))));
                }
            }
            }//Check for workstation

            // ISSERVER depends only on the flag, not on componentId. A server with a supplied
            // componentId is still flagged as a server even though the component lookup above was
            // skipped.
            if(isServerConfigured!= null && !isServerConfigured.trim().equals("false") ){

                isServer = true;
            }

            DataObject dObject = ResourcesUtil.getInstance().constructDataObject();

            //Start of setting resource status
            String resourceState = addWorkstationForm.getResourceState();
            // resourceState must be a numeric string. A null or non-numeric value throws
            // NumberFormatException here.
            Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(resourceState));
            Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(new Long(resourceState));

            Long resourceStateId = new Long(resourceState);
            resourceRow.set("RESOURCESTATEID", resourceStateId);
            // Ownership-enabled states take their rows, including any state history, from
            // getOwnerDetails. Only the other states get the ResourceStateHistory row built below.
            if (isOwnershipEnabled) {
                DataObject ownerDO = this.getOwnerDetails(addWorkstationForm, userID, resourceRow);
                // A mandatory owner needs a non-empty DataObject that contains a ResourceOwner
                // table. An empty result fails the whole add.
                if (isOwnerMandatory && (ownerDO.isEmpty() || !ownerDO.containsTable("ResourceOwner"))) {
                    new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    throw new Exception("Asset state has mandated the ownership");//No I18N
                }
                dObject.merge(ownerDO);
            } else {
                //Adding ResourceStateHistory Row.
                Row stateHistoryRow = new Row("ResourceStateHistory");
                // Links to the resource through the RESOURCEID value resourceRow holds now, before
                // it is persisted.
                stateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                stateHistoryRow.set("RESOURCESTATEID", resourceStateId);
                stateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                stateHistoryRow.set("USERID", userID);
                dObject.addRow(stateHistoryRow);
            }
            //End of setting resource status

            
            if(resourceTag!= null) {

                resourceRow.set("ASSETTAG",resourceTag);
            }

            if(resourceSlNo!= null){

                resourceRow.set("SERIALNO",resourceSlNo);
            }

            // An empty barcode adds no Barcodes row. Otherwise the resource takes its BARCODEID
            // from the new barcode row.
            if(barCode!= null && !"".equals(barCode)){

                Row barcodeRow = new Row("Barcodes");
                barcodeRow.set("BARCODE",barCode);
                resourceRow.set("BARCODEID",barcodeRow.get("BARCODEID"));
                dObject.addRow(barcodeRow);
            }

            // "0" means no vendor was chosen. Any other value must be numeric.
            if(vendor!= null && !vendor.equals("0")) {
                Long vendorId = new Long(vendor);
                resourceRow.set("VENDORID",vendorId);
            }

            if(acqDate!= null && !acqDate.equals("")) {
                // Acquisition, expiry and warranty dates are all read with the yyyy-MM-dd pattern.
                // Empty strings leave the column unset.
                Long acqDatelong = new Long(DateTime.dateInLong(acqDate,"yyyy-MM-dd"));
                resourceRow.set("ACQUISITIONDATE",acqDatelong);
            }

            if(expiryDate!= null &&!expiryDate.equals("")) {
                Long expiryDatelong = new Long(DateTime.dateInLong(expiryDate,"yyyy-MM-dd"));
                resourceRow.set("EXPIRYDATE",expiryDatelong);
            }

            if(warrantyExpDate!= null &&!warrantyExpDate.equals("") ) {
                Long  warrantyExpDateLong = new Long(DateTime.dateInLong(warrantyExpDate,"yyyy-MM-dd"));
                resourceRow.set("WARRANTYEXPIRY",warrantyExpDateLong);
            }

            Row wsRow = new Row("SystemInfo");
            wsRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));

            wsRow.set("WORKSTATIONNAME", addWorkstationForm.getWsName());

            wsRow.set("ISSERVER", new Boolean(isServer));
            // Only manual entries are marked as manually updated. Discovered assets leave the
            // column untouched.
            if(isThroughScan==null){
                wsRow.set("ISMANUALLYUPDATED", Boolean.TRUE);
            }

            String manufacturer = addWorkstationForm.getWsManufacturer();
            if(manufacturer != null  && !manufacturer.equals("")) {

                wsRow.set("MANUFACTURER", manufacturer );

            }

            String model = addWorkstationForm.getWsModel();
            if(model != null  && !model.equals("")) {
                wsRow.set("MODEL", model );

            }

           if(addWorkstationForm.getServiceTag() != null){
                wsRow.set("SERVICETAG", addWorkstationForm.getServiceTag());
           }

            dObject.addRow(resourceRow);
            dObject.addRow(wsRow);

            //Add ResourceLocation details regionID and SiteID
            Long siteId = null;

            // A blank site or "-1" means no site. Any other value must parse as a Long.
            if(site != null && !site.trim().equals("")&& !site.trim().equals("-1")) {
                siteId = new Long(site);
            }else{
                siteId =null;
            }

            // A positive site gets its region looked up, and the location defaults to "-" when
            // left blank.
            if(siteId != null && siteId > 0){

                Row resourceLocationRow = new Row("ResourceLocation");
                resourceLocationRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceLocationRow.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(new Long(siteId)));
                resourceLocationRow.set("SITEID", siteId);
                if(location != null && !location.trim().equals("")){
                    resourceLocationRow.set("LOCATION", location);
                }else {
                    resourceLocationRow.set("LOCATION", "-");
                }
                dObject.addRow(resourceLocationRow);
            }else{
                // With no positive site, a ResourceLocation row is still added. The site may stay
                // null, the region is whatever getRegionID returns for it, and a blank location is
                // left unset.
                Row resourceLocationRow = new Row("ResourceLocation");
                resourceLocationRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));

                Long tmpSite = null;
                if(site != null && !site.equals("-1")){
                    tmpSite = new Long(site);
                }
                Long tmpRegion = CommonAssetUtil.getInstance().getRegionID(tmpSite);
                resourceLocationRow.set("SITEID", tmpSite);
                resourceLocationRow.set("REGIONID", tmpRegion);
                if(location != null && !location.trim().equals("")){
                    resourceLocationRow.set("LOCATION", location);
                }                               
                dObject.addRow(resourceLocationRow);
            }
            //End

            //NetworkInfo
            boolean toAdd = false;
            String ipAddress[] = addWorkstationForm.getIpAddress();
            String macAddress[] = addWorkstationForm.getMacAddress();
            String nicInfo[] = addWorkstationForm.getNicInfo();
            String dnsServer[] = addWorkstationForm.getDnsServer();
            String gateway[] = addWorkstationForm.getGateway();
            String dhcpEnabled[] = addWorkstationForm.getDhcpEnabled();
            String dhcpServer[] = addWorkstationForm.getDhcpServer();
            String netAddress[] = addWorkstationForm.getNetAddress();
            String ipNetmask[] = addWorkstationForm.getIpNetmask();
            String tempStr = null;

            // Disposed assets get no network rows at all. ipAddress drives the loop, and each
            // parallel array is read at the same index. An array shorter than ipAddress yields
            // null for the missing positions.
            if(ipAddress != null && resourceStateId.longValue() != ResourceStateInfoUtil.getInstance().getDisposedStateID().longValue()){
                for(int j=0;j < ipAddress.length;j++){

                    String ipAddressStr = ipAddress[j];

                    String macAddressStr = null;
                    if(macAddress != null && macAddress.length > j) macAddressStr = macAddress[j];

                    String nicInfoStr = null;
                    if(nicInfo != null && nicInfo.length > j) nicInfoStr = nicInfo[j];

                    String dnsServerStr = null;
                    if(dnsServer != null && dnsServer.length > j) dnsServerStr = dnsServer[j];

                    String gatewayStr = null;
                    if(gateway != null && gateway.length > j) gatewayStr = gateway[j];

                    String dhcpEnabledStr = null;
                    if(dhcpEnabled != null && dhcpEnabled.length > j) dhcpEnabledStr = dhcpEnabled[j];

                    String dhcpServerStr = null;
                    if(dhcpServer != null && dhcpServer.length > j) dhcpServerStr = dhcpServer[j];

                    String netAddressStr = null;
                    if(netAddress != null && netAddress.length > j) netAddressStr = netAddress[j];

                    String ipNetmaskStr = null;
                    if(ipNetmask != null && ipNetmask.length > j) ipNetmaskStr = ipNetmask[j];

                    Row nwRow = new Row("NetworkInfo");
                    nwRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));

                    // The call sits on the left of "||" so the column is always set. With toAdd
                    // first, the first non-empty field would short-circuit the call and later
                    // columns would silently stay unset. Keep this order in every toAdd line
                    // below.
                    toAdd = setStringColumn(nwRow,"MACADDRESS",macAddressStr) || toAdd;
                    toAdd = setStringColumn(nwRow, "IPADDRESS",ipAddressStr) || toAdd;
                    toAdd = setStringColumn(nwRow, "IPNETMASK", ipNetmaskStr) || toAdd;

                    logger.log(Level.INFO,"Is DHCP  : {0}",dhcpEnabledStr);

                    // Any non-empty DHCP value marks the row to add. DHCPSERVER is written only
                    // when the value is exactly "true".
                    if(dhcpEnabledStr != null && !dhcpEnabledStr.equals("")) {
                        Boolean dhcp = Boolean.FALSE;
                        if(dhcpEnabledStr.equals("true")){
                            dhcp = Boolean.TRUE;
                        }
                        nwRow.set("ISDHCP", dhcpEnabledStr);
                        if(dhcp) setStringColumn(nwRow, "DHCPSERVER", dhcpServerStr);
                        toAdd =  true;
                    }

                    toAdd = setStringColumn(nwRow, "NICNAME", nicInfoStr) || toAdd;
                    toAdd = setStringColumn(nwRow, "NETWORK", netAddressStr) || toAdd;
                    toAdd = setStringColumn(nwRow, "GATEWAY", gatewayStr) || toAdd;

                    addIfNeeded(dObject, nwRow, toAdd);

                    Row dnsRow = null;
                    // The DNS row is added on its own, whether or not the NetworkInfo row for this
                    // index was added.
                    if(dnsServerStr != null && !dnsServerStr.equals("")){
                        dnsRow = new Row("NetworkDnsInfo");
                        dnsRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
                        dnsRow.set("DNSSERVERNAME", dnsServerStr);
                        dObject.addRow(dnsRow);
                    }
                }

                // The whole ipAddress array is also written into the resource's IPADDRESSES
                // column.
                assignValuesInCommaSeparated(dObject, resourceRow, "IPADDRESSES", ipAddress);    // No I18N
            }
            //OsInfo
            toAdd = false;
            Row osRow = new Row("OsInfo");
            osRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
            toAdd = setStringColumn(osRow, "OSNAME", addWorkstationForm.getOsName()) || toAdd;
            toAdd = setStringColumn(osRow, "SERVICEPACK", addWorkstationForm.getOsServicePack()) || toAdd;
            addIfNeeded(dObject, osRow, toAdd);

            //ProcessorInfo
            toAdd = false;
            String processorCore[] = addWorkstationForm.getProcessorCore();
            String processorType[] = addWorkstationForm.getProcessorType();
            String processorSpeed[] = addWorkstationForm.getProcessorSpeed();
            String processorManufacturer[] = addWorkstationForm.getProcessorManufacturer();

            if(processorType != null) {
                // processorType drives the loop. Core, speed and manufacturer arrays may be
                // shorter and then yield null.
                for(int j=0;j < processorType.length ;j++) {
                    Row prRow =  new Row("ProcessorInfo");
                    prRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
                    // Reset for each processor so that one processor's data cannot force an empty
                    // row for the next.
                    toAdd = false;

                    String processorCoreStr = null;
                    if(processorCore != null && processorCore.length > j) processorCoreStr = processorCore[j];

                    String processorTypeStr = null;
                    if(processorType.length > j) processorTypeStr =processorType[j];

                    String processorSpeedStr = null;
                    if(processorSpeed != null && processorSpeed.length > j){
                        processorSpeedStr = processorSpeed[j];
                        if(processorSpeed[j] != null && !"".equals(processorSpeed[j])){   //No I18N
                            // The form value is multiplied by 1000 before storing. For example,
                            // "2.4" is stored as "2400.0". A non-numeric speed throws
                            // NumberFormatException.
                            Double speedInMhtz = Double.valueOf(processorSpeed[j]) * 1000;
                            processorSpeedStr = String.valueOf(speedInMhtz);
                        }
                    }

                    String processorManufacturerStr = null;
                    if(processorManufacturer != null && processorManufacturer.length > j) processorManufacturerStr = processorManufacturer[j];

                    toAdd = setLongColumn(prRow, "NUMBEROFCORES", processorCoreStr)||toAdd;
                    toAdd = setStringColumn(prRow, "CPUNAME", processorTypeStr) || toAdd;
                    toAdd = setDoubleColumn(prRow, "SPEED", processorSpeedStr) || toAdd;
                    toAdd = setStringColumn(prRow, "VENDOR", processorManufacturerStr) || toAdd;
                    addIfNeeded(dObject, prRow, toAdd);

                }
            }
            //HardDiskInfo

            String hddModel[] = addWorkstationForm.getHardDiskModel();
            String hddSerialNumber[] = addWorkstationForm.getHardDiskSerialNumber();
            String hddCapacity[] = addWorkstationForm.getHardDiskCapacity();

            // Each capacity entry must parse as a Double. It is passed through convertIntoBytes
            // and stored as a whole Long.
            if(hddCapacity != null) {
                for(int j=0;j < hddCapacity.length ;j++) {
                    Row hddRow = new Row("HardDiskInfo");
                    hddRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
                    toAdd = false;

                    String hddCapacityStr = null;
                    if(hddCapacity != null && hddCapacity.length > j) hddCapacityStr =new Long(convertIntoBytes(new Double(hddCapacity[j]))).toString();

                    String hddSerialNumberStr =null;
                    if(hddSerialNumber != null && hddSerialNumber.length > j) hddSerialNumberStr = hddSerialNumber[j];

                    String hddModelStr = null;
                    if(hddModel != null && hddModel.length > j) hddModelStr = hddModel[j];

                    String hddManuStr = null;
                     // The disk manufacturer is derived from the model string, not taken from the
                     // form.
                     hddManuStr = getManufacturerName(hddModelStr);

                     toAdd = setLongColumn(hddRow, "CAPACITY", hddCapacityStr) || toAdd;
                     toAdd = setStringColumn(hddRow, "SERIALNUMBER", hddSerialNumberStr) || toAdd;
                     toAdd = setStringColumn(hddRow, "MODELNUMBER", hddModelStr) || toAdd;
                     toAdd = setStringColumn(hddRow, "MANUFACTURER", hddManuStr) || toAdd;
                     addIfNeeded(dObject, hddRow, toAdd);
                }
            }

            //KeyboardInfo
            Row kbRow = new Row("KeyboardInfo");
            kbRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));

            toAdd = false;
            toAdd = setStringColumn(kbRow, "KEYBOARDTYPE",addWorkstationForm.getKeyboardType()) || toAdd;
            toAdd = setStringColumn(kbRow, "MANUFACTURER",addWorkstationForm.getKeyboardManufacturer()) || toAdd;
            // The keyboard serial is set only when present. Type and manufacturer alone can still
            // make the row worth adding.
            if(addWorkstationForm.getKeyboardSerialNumber() != null){
                toAdd = setStringColumn(kbRow, "KEYBOARDSERIALNUMBER", addWorkstationForm.getKeyboardSerialNumber()) || toAdd;
            }
            addIfNeeded(dObject, kbRow, toAdd);

            //MouseInfo
            Row mouseRow = new Row("MouseInfo");
            mouseRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
            toAdd = false;

            toAdd = setStringColumn(mouseRow, "MOUSETYPE", addWorkstationForm.getMouseType()) || toAdd;
            toAdd = setStringColumn(mouseRow, "MOUSEMANUFACTURER", addWorkstationForm.getMouseManufacturer()) || toAdd;
            if(addWorkstationForm.getMouseSerialNumber() != null){
                toAdd = setStringColumn(mouseRow, "MOUSESERIALNUMBER", addWorkstationForm.getMouseSerialNumber()) || toAdd;
            }
            addIfNeeded(dObject, mouseRow, toAdd);

            //Monitor

            String monitorType[] = addWorkstationForm.getMonitorType();
            String monitorManufacturer[] = addWorkstationForm.getMonitorManufacturer();
            String monitorSerialNumber[] = addWorkstationForm.getMonitorSerialNumber();
            toAdd = false;

            // monitorType drives the loop. Non-null manufacturer and serial arrays are read at the
            // same index, so they must be at least as long as monitorType.
            if(monitorType !=  null){
                for(int j=0; j < monitorType.length; j++){
                    Row monitorRow = new Row("MonitorInfo");
                    monitorRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
                    
                    String monitorTypeStr = monitorType[j];
                    toAdd = setStringColumn(monitorRow, "MONITORTYPE", monitorTypeStr) || toAdd;
                    if(monitorManufacturer != null){
                        String monitorManufacturerStr = monitorManufacturer[j];
                        toAdd = setStringColumn(monitorRow, "MANUFACTURER", monitorManufacturerStr) || toAdd;
                    }
                    if(monitorSerialNumber != null){
                        String monitorSerialNumberStr = monitorSerialNumber[j];
                        toAdd = setStringColumn(monitorRow, "SERIALNUMBER", monitorSerialNumberStr) || toAdd;
                    }
                    addIfNeeded(dObject, monitorRow, toAdd);
                }
            }

            //Memory
            Row memoryRow = new Row("MemoryInfo");
            memoryRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
            toAdd = false;

            tempStr = addWorkstationForm.getMemoryCapacity();
            // Memory values go through the same convertIntoBytes conversion as disk capacity. An
            // empty string leaves the column unset.
            if(tempStr != null && !tempStr.equals("")){
                memoryRow.set("TOTALMEMORY", new Long(convertIntoBytes(new Double(tempStr))));
                toAdd = true;
            }

            tempStr = addWorkstationForm.getVirtualCapacity();
            if(tempStr != null && !tempStr.equals("")){
                memoryRow.set("VIRTUALMEMORY", new Long(convertIntoBytes(new Double(tempStr))));
                toAdd = true;
            }
            addIfNeeded(dObject, memoryRow, toAdd);

            //SystemUserInfo
            Row systemUserRow = new Row("SystemUserInfo");
            systemUserRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
            systemUserRow.set("COMMENTS", addWorkstationForm.getComments());
            // Always added, even when the comments are null.
            dObject.addRow(systemUserRow);

            //System Domain
            if(addWorkstationForm.getDomain() != null && !addWorkstationForm.getDomain().equals("0")){
                Row domainRow = new Row("SystemInfoDomain");
                domainRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
                domainRow.set("DOMAINID", new Long(addWorkstationForm.getDomain()));
                dObject.addRow(domainRow);
            }

            //Cost

            //To calculate ResourceCost and ResourceToCost

            Double assetPrice = null;

            // A price creates two rows: a ResourceCost entry under the "Purchase Cost" factor,
            // timestamped now, and a ResourceToCost summary whose total equals the purchase price.
            if(addWorkstationForm.getAssetPrice() != null && !addWorkstationForm.getAssetPrice().equals("")){
                assetPrice = new Double (addWorkstationForm.getAssetPrice());
            }

            if(assetPrice != null) {
                Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

                Row resourceCostRow = new Row("ResourceCost");
                resourceCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceCostRow.set("RESOURCECOSTFACTORID", costFactorId);
                resourceCostRow.set("COST", assetPrice);
                resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                dObject.addRow(resourceCostRow);

                Row resourceToCostRow = new Row("ResourceToCost");
                resourceToCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceToCostRow.set("PURCHASECOST", assetPrice);
                resourceToCostRow.set("OPERATIONALCOST", null);
                resourceToCostRow.set("CURRENTCOST", null);
                resourceToCostRow.set("TOTALCOST", assetPrice);
                dObject.addRow(resourceToCostRow);
            }
            //end of cost


            //VMInfo
            Properties vmInfo = addWorkstationForm.getVMInfo();

            // Only keys present in the VM properties are copied. An absent key leaves its column
            // unset.
            if(vmInfo != null){

                Row vmInfoRow = new Row("VMInfo");
                
                String vmName = (String)vmInfo.get("VMName");
                if(vmName != null) {
                    vmInfoRow.set("VMNAME", vmName);
                }
                String vmIPAddress = (String)vmInfo.get("VMIPAddress");
                if(vmIPAddress != null) {
                    vmInfoRow.set("VMIPADDRESS", vmIPAddress);
                }
                 if(instanceUuid != null && !"".equals(instanceUuid)){
                     vmInfoRow.set("INSTANCEUUID",instanceUuid);  
               }
                String guestOS = (String)vmInfo.get("OperatingSystem");
                // The guest OS goes into a separate OsInfo row for the same workstation, added
                // next to the osRow built from the form fields.
                if(guestOS != null) {
                    Row osInfoRow = new Row("OsInfo");
                    osInfoRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
                    osInfoRow.set("OSNAME", guestOS);
                    dObject.addRow(osInfoRow);
                    logger.log(Level.INFO,"OS while adding VM : "+osInfoRow);
                }
                Object cpuReservation = vmInfo.get("CPUReservation");
                if(cpuReservation != null) {
                    vmInfoRow.set("CPURESERVATION", cpuReservation);
                }
                Object cpuLimit = vmInfo.get("CPULimit");
                if(cpuLimit != null) {
                    vmInfoRow.set("CPULIMIT", cpuLimit);
                }
                Object cpuReservationInPercentage = vmInfo.get("CPUReservationInPercentage");
                if(cpuReservationInPercentage != null) {
                    vmInfoRow.set("CPURESERVATIONINPERCENTAGE", cpuReservationInPercentage);
                }
                Object cpuLimitInPercentage = vmInfo.get("CPULimitInPercentage");
                if(cpuLimitInPercentage != null) {
                    vmInfoRow.set("CPULIMITINPERCENTAGE", cpuLimitInPercentage);
                }
                Object cpuShares = vmInfo.get("CPUShares");
                if(cpuShares != null) {
                    vmInfoRow.set("CPUSHARES", cpuShares);
                }
                String cpuSharesLevel = (String)vmInfo.get("CPUSharesLevel");
                if(cpuSharesLevel != null) {
                    vmInfoRow.set("CPUSHARESLEVEL", cpuSharesLevel);
                }
                Object cpuConfigured = vmInfo.get("CPUConfigured");
                if(cpuConfigured != null) {
                    // Configured CPU and memory values are stored as their string forms.
                    vmInfoRow.set("CPUCONFIGURED", cpuConfigured.toString());
                }
                Object memoryReservation = vmInfo.get("MemoryReservation");
                if(memoryReservation != null) {
                    vmInfoRow.set("MEMORYRESERVATION", memoryReservation);
                }
                Object memoryLimit = vmInfo.get("MemoryLimit");
                if(memoryLimit != null) {
                    vmInfoRow.set("MEMORYLIMIT", memoryLimit);
                }
                Object memoryShares = vmInfo.get("MemoryShares");
                if(memoryShares != null) {
                    vmInfoRow.set("MEMORYSHARES", memoryShares);
                }
                String memorySharesLevel = (String)vmInfo.get("MemorySharesLevel");
                if(memorySharesLevel != null) {
                    vmInfoRow.set("MEMORYSHARESLEVEL", memorySharesLevel);
                }
                Object memoryConfigured = vmInfo.get("MemoryConfigured");
                if(memoryConfigured != null) {
                    vmInfoRow.set("MEMORYCONFIGURED", memoryConfigured.toString());
                }
                
                vmInfoRow.set("WORKSTATIONID",resourceRow.get("RESOURCEID"));
                dObject.addRow(vmInfoRow);
		}
		String isVMHostStr = addWorkstationForm.getIsVMHost();
                String isVirtualMacStr = addWorkstationForm.getIsVirtualMachine();
                // Checkbox values count as set only when they equal "on".
                boolean isVMHost = (isVMHostStr != null && "on".equals(isVMHostStr))? true : false;
                boolean isVirtualMac = (isVirtualMacStr != null && "on".equals(isVirtualMacStr))? true : false;
                // When both boxes are ticked, the host branch wins and no guest VMInfo row is
                // built.
                if(isVMHost){
                    Row vmHostRow = new Row("VMHosts");
                    vmHostRow.set("WORKSTATIONID",resourceRow.get("RESOURCEID"));
                    
                    String allowedVMs = addWorkstationForm.getAllowedVMs();
                    if(allowedVMs != null && !allowedVMs.trim().equals("")){
                        // A non-blank allowed-VM count must be a whole number. A blank count
                        // stores null.
                        vmHostRow.set("ALLOWEDVMS", Long.valueOf(Long.parseLong(addWorkstationForm.getAllowedVMs())));
                    }else{
                        vmHostRow.set("ALLOWEDVMS", null);
                    }
                    // The server type is looked up by the OS name taken from osRow. The value is
                    // null when no OS name was entered.
                    Long serTypeId = getVMServerTypeId("OsInfo", "OSNAME", (String)osRow.get("OSNAME"));
                    vmHostRow.set("SERVERTYPEID",serTypeId);
									  
                    dObject.addRow(vmHostRow);
                }
                else if(isVirtualMac){
                    logger.log(Level.INFO, "test debug12222"); //No I18N
                	Row vmRow = new Row("VMInfo");
			vmRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID")); // id of vm
                	vmRow.set("VMNAME",resourceRow.get("RESOURCENAME"));
                	String hostName=addWorkstationForm.getVmHost();
                	// "0" or blank means no host. hostName is trimmed inside the condition, so the
                	// checks after it see the trimmed value.
                	Long hostId = (hostName != null && !"0".equals(hostName=hostName.trim()) && !"".equals(hostName))?Long.valueOf(Long.parseLong(hostName)):null;
                	if(hostId != null){
                        vmRow.set("HOSTID",Long.valueOf(Long.parseLong(hostName)));
                  		// The host's CIID is read from the stored Resources row. The guest's CIID
                  		// comes from the Resources row in the DataObject being built.
                  		Object hostCIId = DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources","RESOURCEID"),hostId,0),"CIID");
                                Object guestCIId =  dObject.getFirstValue("Resources","CIID");
                                logger.log(Level.INFO, "DEBUG : guestCIId - {0}", guestCIId);
                                // dObject is replaced by the returned object. vmRow is then added
                                // to that returned object, so it sits with the relationship rows.
                                dObject = CMDBUtil.getInstance().addVMRelationships(dObject, hostId, hostCIId, guestCIId, false, false);
                        }
					  
                	dObject.addRow(vmRow);
                }

                //SystemInfoUDFs
                if(udfVector.size() > 0){
                    ServiceDeskUtil.getInstance().insertUDFProps(addWorkstationForm, dObject, wsRow.get("WORKSTATIONID"), udfVector, "Workstation_Fields", true);
                }

                //AssetUDFs
                if(assudfVector.size() > 0){
                    ServiceDeskUtil.getInstance().insertAssetUDFProps(addWorkstationForm, dObject, wsRow.get("WORKSTATIONID"), assudfVector, "Resource_Fields", true);
                }

                // The result of the licence check is what the caller receives, not the DataObject
                // built above.
                dObject = checkLicenseAndaddWorkstation(dObject);
                return dObject;
        }

       
        return null;
    }
 }
