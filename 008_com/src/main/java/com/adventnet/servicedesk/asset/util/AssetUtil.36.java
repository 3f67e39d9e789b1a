package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil
{
	   //Default String Values
	private String emptyValue = "(empty)";
	private static Logger logger;
	
	/**
	 * Saves a workstation's asset details from the submitted form: resource, site,
	 * location, processor, disk, network, monitor, peripheral, memory, domain,
	 * cost and virtual machine data.
	 */
	public DataObject updateWorkstation(AddWorkstationForm form,Vector udfVector,Vector assudfVector) throws Exception 
	{
		ServiceDeskUtil.getInstance().getUserId();
		// A null or blank id makes the method log and return null instead of throwing, so callers
		// must handle a null result.
		String wsIdStr = form.getWorkstationId();
		if(wsIdStr != null && !wsIdStr.equals(""))
		{
			DataObject dObject = getWorkstationInfo(new Long(wsIdStr));
			
			// When no workstation data is found, the CI is linked to the model chosen in the CI
			// data and the data is loaded again. A model of "0" or blank means no model was
			// chosen.
			if(dObject.isEmpty())
			{
				Map attrValues = form.getAllCIDataHash();
					
				Long componentDefId = null;
				if(attrValues!= null)
				{
					Object productId = attrValues.get("CI_SystemInfo_MODEL");
					if(productId != null && !productId.toString().equals("0") && !productId.equals("")){
							componentDefId = new Long(productId.toString());
					}
				}
				if(componentDefId != null){
					updateCItoWorkstationIfRequired(new Long(wsIdStr), componentDefId);
					dObject = getWorkstationInfo(new Long(wsIdStr));
				}
			}
			DataObject assetNotificationObject = getAssetNotifObject(wsIdStr);
	        if(assetNotificationObject != null && assetNotificationObject.containsTable("AssetNotificationsStatus"))
	        {
	        	 dObject.merge(assetNotificationObject);
	        }
			String[] tableNames = {"SystemUserInfo", "Workstation_Fields", "Resource_Fields"};
			DataObject sysUserDO = getDetailsForTables(new Long(wsIdStr));
			dObject.merge(sysUserDO);
        
			String resourceTag = form.getResourceTag();
			String resourceSlNo = form.getResourceSlNo();
			String barCode = form.getBarCode();
			String vendor = form.getVendor();
			String acqDate = form.getAcqDate();
			String expiryDate = form.getExpiryDate();
			form.getRegion();
			String site = form.getSite();
			String location = form.getLocation();
			String componentId = form.getComponentID();
			String isServer = form.getIsServer();
			String warrantyExpDate = form.getWarrantyExpDate();
			String resStateIDStr = form.getResourceState();
			// A state that is not numeric is treated as not submitted, and the stored state is
			// used further down.
			Long resStateID = null;
			try
			{
				if(resStateIDStr != null)
				{
					resStateID = new Long(resStateIDStr);
				}
			}
			catch(NumberFormatException nme)
			{
				resStateIDStr = null;
			}
			    	
			if(!dObject.isEmpty())
			{
				Row wsRow = null;
				Row resourceRow = null;
				Long resourceId = null;
				if(dObject.containsTable("Resources"))
				{	
					resourceRow = dObject.getFirstRow("Resources");
					resourceId = (Long)resourceRow.get("RESOURCEID");
					// With no usable state from the form, the stored RESOURCESTATEID is kept, so
					// the disposed-state checks below still have a value to compare.
					if(resStateIDStr == null)
					{
						resStateID = (Long)resourceRow.get("RESOURCESTATEID");
					}
					Row notifRow = null;
					if(dObject.containsTable("AssetNotificationsStatus")){
						notifRow = dObject.getFirstRow("AssetNotificationsStatus");
					}
					
					if(resourceTag != null)
					{
						resourceRow.set("ASSETTAG",resourceTag);
					}
					if(resourceSlNo != null)
					{
						resourceRow.set("SERIALNO",resourceSlNo);
					}
					// Barcode rules: null leaves it as it is, blank deletes the existing barcode,
					// and any other value updates the existing one or adds a new one.
					if(barCode != null)
					{
						if(dObject.containsTable("Barcodes") && !("".equals(barCode)))
						{
							Row barcodeRow = dObject.getFirstRow("Barcodes");
							barcodeRow.set("BARCODE",barCode);
							dObject.updateRow(barcodeRow);
						}
						else if(dObject.containsTable("Barcodes") && ("".equals(barCode)))
						{

							Row barcodeRow = dObject.getFirstRow("Barcodes");
							dObject.deleteRow(barcodeRow);
						}
						else if(!("".equals(barCode)))
						{
							Row barcodeRow = new Row("Barcodes");
							barcodeRow.set("BARCODE",barCode);
							// The resource takes BARCODEID from the same Row object that is added
							// on the next line, so both must refer to this one instance.
							resourceRow.set("BARCODEID",barcodeRow.get("BARCODEID"));
							dObject.addRow(barcodeRow);
						}
					}
					if(form.getWsName() != null)
					{
						resourceRow.set("RESOURCENAME",form.getWsName().trim());
					}
					if(componentId != null)
					{
						resourceRow.set("COMPONENTID", new Long(componentId));
					}
						
					// A vendor of "0" or "(empty)" clears it and null leaves it as it is. Any
					// other value must parse as a Long id.
					if(vendor != null && !vendor.equals("0") && !emptyValue.equals(vendor))
					{
						Long vendorId = new Long(vendor);
						resourceRow.set("VENDORID",vendorId);
					}	
					else if(emptyValue.equals(vendor) || "0".equals(vendor))
					{
						resourceRow.set("VENDORID",null);
					}
					// Dates are parsed with the pattern yyyy-MM-dd. Blank or "(empty)" clears the
					// date and null leaves it as it is.
					if(acqDate != null && !acqDate.equals("") && !emptyValue.equals(acqDate))
					{
						Long acqDatelong = new Long(DateTime.dateInLong(acqDate,"yyyy-MM-dd"));
						resourceRow.set("ACQUISITIONDATE",acqDatelong);
					}
					else if(emptyValue.equals(acqDate) || "".equals(acqDate))
					{
						resourceRow.set("ACQUISITIONDATE",null);
					}
					if(expiryDate != null && !expiryDate.equals("") && !emptyValue.equals(expiryDate))
					{
						Long expiryDatelong = new Long(DateTime.dateInLong(expiryDate,"yyyy-MM-dd"));
						// The notification flag is reset only when the expiry date really changes,
						// so a notice can go out for the new date. Resubmitting the same date
						// keeps the current status.
						if(notifRow != null)
						{
							Long currentExpiryDate =  (Long)resourceRow.get("EXPIRYDATE");
							if(currentExpiryDate == null || !(expiryDatelong.equals(currentExpiryDate)))
							{
								notifRow.set("ASSETEXPIRYNOTIFICATIONSTATUS",false);
							}
						}
						resourceRow.set("EXPIRYDATE",expiryDatelong);
					}
					else if(emptyValue.equals(expiryDate) || "".equals(expiryDate))
					{
						resourceRow.set("EXPIRYDATE",null);
					}
					if(warrantyExpDate != null && !warrantyExpDate.equals("") && !emptyValue.equals(warrantyExpDate))
					{
						Long warrantyExpDateLong = new Long(DateTime.dateInLong(warrantyExpDate,"yyyy-MM-dd"));
						if(notifRow != null)
						{
							Long currentWarrantyExpiry = (Long)resourceRow.get("WARRANTYEXPIRY");
							if(currentWarrantyExpiry == null || !(warrantyExpDateLong.equals(currentWarrantyExpiry)))
							{
								notifRow.set("WARRANTYEXPIRYNOTIFICATIONSTATUS",false);
							}
						}
						resourceRow.set("WARRANTYEXPIRY",warrantyExpDateLong);
					}
					else if(emptyValue.equals(warrantyExpDate) || "".equals(warrantyExpDate))
					{
						resourceRow.set("WARRANTYEXPIRY",null);
					}
					// The model taken from the CI data replaces the form's model, and its
					// component id replaces the one set from componentId above. Workstations look
					// it up under the Workstation type; servers look it up with no type.
					if(isServer != null && isServer.trim().equals("false"))
					{
						Map attrValues = form.getAllCIDataHash();
							
						if(attrValues!=null)
						{
							Object productId = attrValues.get("CI_SystemInfo_MODEL");
							if(productId != null && !productId.toString().equals("0") && !productId.equals("")){
									form.setWsModel(getComponentName(new Long(productId.toString())));
							}
							if(form.getWsModel() != null && !form.getWsModel().equals(""))
							{
								resourceRow.set("COMPONENTID", getComponentDefId(form.getWsModel(),getComponentTypeId(getEditedProductType("Workstation"))));
							}
						}
							
					}
					else if(isServer != null && isServer.trim().equals("true"))
					{
						Map attrValues = form.getAllCIDataHash();
							
						if(attrValues!=null)
						{
							Object productId = attrValues.get("CI_SystemInfo_MODEL");
							if(productId != null && !productId.toString().equals("0") && !productId.equals("")){
									form.setWsModel(getComponentName(new Long(productId.toString())));
							}
							if(form.getWsModel() != null && !form.getWsModel().equals(""))
							{
								resourceRow.set("COMPONENTID", getComponentDefId(form.getWsModel(),null));
							}
						}
					}
					
					dObject.updateRow(resourceRow);
					if(notifRow != null)
					{
						dObject.updateRow(notifRow);
					}
				}
					
				// previousSite must be read before the location blocks below edit the
				// ResourceLocation row, or the change check further down would compare the new
				// site with itself.
				Long siteId = null;
				Long previousSite = null;
				Criteria previousSiteCr = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),resourceId,0);
				DataAccessUtil.getInstance().get("ResourceLocation",previousSiteCr);
				if(dObject.containsTable("ResourceLocation"))
				{
					previousSite = (Long)dObject.getFirstValue("ResourceLocation","SITEID");
				}
					
				Long finalSiteID = null;
				Long finalRegionID = null;
					
				// A site of "-1" clears both site and region but keeps the location. The block
				// below then runs as well, because siteId ends up null.
				if(site != null && site.trim().equals("-1"))
				{
					if (dObject.containsTable("ResourceLocation"))
					{
						Criteria c = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),resourceId,0);
	 					DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",c);
	 					Row resourceLocationRow = dObject.getFirstRow("ResourceLocation");
	 					resourceLocationRow.set("SITEID",null);
	 					resourceLocationRow.set("REGIONID",null);
	 					// Only an exactly empty location becomes the placeholder "-"; a blank of
	 					// spaces is stored as given.
	 					if(location != null && !location.equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", location);
	 					}
	 					else if(location != null && location.trim().equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", "-");
	 					}
							
	 					dObject.updateRow(resourceLocationRow);
	 					dObject.merge(resourceLocationDO);
					}
					else
					{	
					
	 					Row resourceLocationRow = new Row("ResourceLocation");
	 					resourceLocationRow.set("RESOURCEID",resourceId);
	 					if(location != null && !location.equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION",location);
	 					}
	 					else if(location != null && location.trim().equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", "-");
	 					}
	 					dObject.addRow(resourceLocationRow);
					}
				}
					
				// A blank site, "-1" or the literal text "null" all mean no site.
				if(site != null && (!site.trim().equals("")) && !site.trim().equals("-1") && (!site.equals("null")))
				{
					siteId = new Long(site);	
				}
				else
				{
					siteId = null;
				}
					
				if(siteId != null && siteId > 0)
				{
					Criteria c = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),resourceId,0);
					DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",c);
					if(dObject.containsTable("ResourceLocation"))
					{
	 					Row resourceLocationRow = dObject.getFirstRow("ResourceLocation");
	 					finalSiteID = siteId;
	 					// The region always follows the site and is looked up from the site id.
	 					resourceLocationRow.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(new Long(siteId.longValue())));
	 					resourceLocationRow.set("SITEID",siteId);
	 					if(location != null && !location.equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION",location);
	 					}
	 					else if(location != null && location.trim().equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", "-");
	 					}
	 					dObject.updateRow(resourceLocationRow);
	 					dObject.merge(resourceLocationDO);
					}
					else
					{	
	 					Row resourceLocationRow = new Row("ResourceLocation");
	 					resourceLocationRow.set("RESOURCEID",resourceId);
	 					resourceLocationRow.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(new Long(site)));
	 					resourceLocationRow.set("SITEID",siteId);
	 					finalSiteID = siteId;
	 					if(location != null && !location.equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION",location);
	 					}
	 					// A new row leaves LOCATION unset for a blank location, unlike the update
	 					// path, which stores "-".
	 					dObject.addRow(resourceLocationRow);
					}
				}
				else
				{
					Criteria c = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),resourceId,0);
	 				DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",c);
	 				if (dObject.containsTable("ResourceLocation"))
	 				{
	 					Row resourceLocationRow = dObject.getFirstRow("ResourceLocation");
	 					if(location != null && !location.equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", location);
	 					}
	 					else if(location != null && location.trim().equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", "-");
	 					}
	 					dObject.updateRow(resourceLocationRow);
	 					dObject.merge(resourceLocationDO);
	 				}
	 				else
	 				{
	 					Row resourceLocationRow = new Row("ResourceLocation");
	 					resourceLocationRow.set("RESOURCEID",resourceId);
	 					if(location != null && !location.equals(""))
	 					{
	 						resourceLocationRow.set("LOCATION", location);
	 					}
	 					dObject.addRow(resourceLocationRow);
	 				}
					 
				}
					
				Vector resIDs = new Vector();
				resIDs.add(resourceId.toString());
				    
				// A site change is any difference between the stored and the final site, including
				// one side being null. finalSiteID is set only for a positive site, so a stored
				// site 5 with a submitted "-1" calls handleSiteChange(resourceId, null, 5, ...).
				if( (finalSiteID != null && previousSite != null && (finalSiteID.intValue() != previousSite.intValue()))  || (finalSiteID == null && previousSite != null ) || (previousSite == null && finalSiteID != null ) )
				{
					handleSiteChange(resourceId,finalSiteID,previousSite,false,true);
				}
				
				if(dObject.containsTable("SystemInfo"))
				{
					wsRow = dObject.getFirstRow("SystemInfo");
					   
					if(form.getWsName() != null)
					{
						wsRow.set("WORKSTATIONNAME",form.getWsName().trim());
					}
					String manufacturer = form.getWsManufacturer();
					if(manufacturer != null)
					{
						wsRow.set("MANUFACTURER",manufacturer);
					}
					String model = form.getWsModel();
					if(model != null)
					{
						wsRow.set("MODEL",model);
					}
					if(form.getServiceTag() != null)
					{
						wsRow.set("SERVICETAG",form.getServiceTag());
					}
					// ISSERVER can only be raised to TRUE here, never cleared, and only while the
					// row is not yet marked as manually updated.
					Boolean isManUpd = (Boolean)wsRow.get("ISMANUALLYUPDATED");
					if(!isManUpd)
					{
						if(isServer != null && (!isServer.equals("")) && !isServer.trim().equals("false"))
						{
							wsRow.set("ISSERVER",Boolean.TRUE);
						}
					}
					String isThroughScan = form.getIsThroughScan();
					// A missing scan flag means a manual edit. It is recorded after the ISSERVER
					// check above, so that check still sees the stored flag.
					if(isThroughScan == null)
					{
						wsRow.set("ISMANUALLYUPDATED",true);
					}
					// Clearing the last scan time marks the record as edited since the last agent
					// scan.
					wsRow.set("LASTAGENTSCANTIME", null);
					logger.log(Level.INFO, "DEBUG: updated WorkStation");
					dObject.updateRow(wsRow);
				}
				String[] processorCore = form.getProcessorCore();
				String[] processorType = form.getProcessorType();
				String[] processorSpeed = form.getProcessorSpeed();
				String[] processorManufacturer = form.getProcessorManufacturer();
					
				// Processors are replaced as a whole: stored rows are deleted and rebuilt from the
				// arrays, which share an index. The type array sets how many rows are built.
				if(processorType != null)
				{
					if(dObject.containsTable("ProcessorInfo"))
					{
						Criteria procCri = new Criteria(Column.getColumn("ProcessorInfo","WORKSTATIONID"),wsRow.get("WORKSTATIONID"),0);
						dObject.deleteRows("ProcessorInfo",procCri);
						 
					}
					for (int j = 0; j < processorType.length; j++)
					{
						Row prRow = new Row("ProcessorInfo");
						prRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
						boolean toAdd = false;
						   
						// getting values
						String processorCoreStr = null; 
						if(processorCore != null && processorCore.length >= j)
						{
							processorCoreStr = processorCore[j];
						}
						String processorTypeStr = null;
						if(processorType.length >= j){
							   
							processorTypeStr = processorType[j];
						}
						String processorSpeedStr = null; 
						if(processorSpeed != null && processorSpeed.length >= j)
						{
							processorSpeedStr = processorSpeed[j];
							if(processorSpeed[j] != null && (!"".equals(processorSpeed[j])) )
							{
								// Each speed is multiplied by 1000 before it is stored, e.g. "2.4"
								// becomes "2400.0". A blank or null entry is passed on unchanged.
								Double speedInMhtz = Double.valueOf(processorSpeed[j])*1000d ;
								processorSpeedStr = String.valueOf(speedInMhtz);						
							}
						}						   
						String processorManufacturerStr = null; 
						if(processorManufacturer != null && processorManufacturer.length >= j)
						{
							processorManufacturerStr = processorManufacturer[j];
						}
					   
						// Each helper call sits to the left of || so it runs on every pass; with
						// the operands swapped, later columns would be skipped once toAdd is
						// already true.
						toAdd = setLongColumn(prRow, "NUMBEROFCORES", processorCoreStr) || toAdd;
						toAdd = setStringColumn(prRow, "CPUNAME", processorTypeStr) || toAdd;
						toAdd = setDoubleColumn(prRow, "SPEED", processorSpeedStr) || toAdd;
						toAdd = setStringColumn(prRow, "VENDOR", processorManufacturerStr) || toAdd;
						
						// adding if needed
						addIfNeeded(dObject,prRow,toAdd);
					}
				}
				
				String[] hddModel = form.getHardDiskModel();
				String[] hddSerialNumber = form.getHardDiskSerialNumber();
				String[] hddCapacity = form.getHardDiskCapacity();
				// Disks follow the same replace-all rule, with the capacity array setting the
				// count. The manufacturer comes from the model, not from the form.
				if(hddCapacity != null)
				{
					if(dObject.containsTable("HardDiskInfo"))
					{
						Criteria hardDiskCri = new Criteria(Column.getColumn("HardDiskInfo","WORKSTATIONID"),wsRow.get("WORKSTATIONID"),0);
						dObject.deleteRows("HardDiskInfo",hardDiskCri);
					}
					for (int j = 0; j < hddCapacity.length; j++)
					{
						Row hddRow = new Row("HardDiskInfo");
						hddRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
						boolean toAdd = false;
						
						// getting values
						String hddCapacityStr = null;
						if(hddCapacity != null && hddCapacity.length >= j)		
						{
							hddCapacityStr = new Long(convertIntoBytes(new Double(hddCapacity[j]))).toString();
						}
						String hddSerialNumberStr = null;
						if(hddSerialNumber != null && hddSerialNumber.length >= j)		
						{
							hddSerialNumberStr = hddSerialNumber[j];
						}
						String hddModelStr = null;
						if(hddModel != null && hddModel.length >= j)		
						{
							hddModelStr = hddModel[j];
						}
						String hddManuStr = null;
						hddManuStr = getManufacturerName(hddModelStr);
						
						toAdd =  setLongColumn(hddRow,"CAPACITY",hddCapacityStr) || toAdd;
						toAdd =  setStringColumn(hddRow,"SERIALNUMBER",hddSerialNumberStr) || toAdd;
						toAdd =  setStringColumn(hddRow,"MODELNUMBER",hddModelStr) || toAdd;
						toAdd =  setStringColumn(hddRow,"MANUFACTURER",hddManuStr) || toAdd;
						
						// adding if needed
						addIfNeeded(dObject,hddRow,toAdd);
					}
				}
				// osRow is kept because the VM host path below reads OSNAME from it to find the
				// server type.
				Row osRow = null;
				if(dObject.containsTable("OsInfo"))
				{
					osRow = dObject.getFirstRow("OsInfo");
					if(form.getOsName() != null)
					{
						osRow.set("OSNAME",form.getOsName());
					}
					if(form.getOsServicePack() != null)
					{
						osRow.set("SERVICEPACK",form.getOsServicePack());
					}
					dObject.updateRow(osRow);
				}
				else
				{
					osRow = new Row("OsInfo");
					osRow.set("WORKSTATIONID", wsRow.get("WORKSTATIONID"));
					boolean toAdd = false;
					if(form.getOsName() != null)
					{
						toAdd = setStringColumn(osRow, "OSNAME", form.getOsName()) || toAdd;
					}
					if(form.getOsServicePack() != null)
					{
						toAdd = setStringColumn(osRow, "SERVICEPACK", form.getOsServicePack()) || toAdd;
					}
					addIfNeeded(dObject,osRow,toAdd);					  
				}
				
				// A disposed asset has its network data removed, and the NetworkInfo rebuild below
				// is skipped for it.
				if(resStateID.longValue() == ResourceStateInfoUtil.getInstance().getDisposedStateID().longValue())
				{
 					removeNetworkInfo(resourceId);
				}
					
						
				if(form.getIpAddress() != null && resStateID.longValue() != ResourceStateInfoUtil.getInstance().getDisposedStateID().longValue())
				{
					if(dObject.containsTable("NetworkInfo"))
					{
						Criteria cr = new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"),wsRow.get("WORKSTATIONID"),0);
						dObject.deleteRows("NetworkInfo",cr);
					}	
						
					String[] dnsServer = form.getDnsServer();
					// Old DNS rows are removed only when more than one DNS entry is submitted.
					// With zero or one entry, the stored rows stay and the rows built below are
					// added next to them.
					if(dnsServer  != null && dnsServer.length > 1)
					{
						if( dObject.containsTable("NetworkDnsInfo"))
						{
							Criteria cr = new Criteria(Column.getColumn("NetworkDnsInfo","WORKSTATIONID"),wsRow.get("WORKSTATIONID"),0);
							dObject.deleteRows("NetworkDnsInfo",cr);
						}
					}
					String[] ipAddress = form.getIpAddress();
					String[] macAddress = form.getMacAddress();
					String[] nicInfo = form.getNicInfo();
					String[] gateway = form.getGateway();
					String[] dhcpEnabled = form.getDhcpEnabled();
					String[] dhcpServer = form.getDhcpServer();
					String[] netAddress = form.getNetAddress();
					String[] ipNetmask = form.getIpNetmask();

					// One NetworkInfo row is built for each IP address, and the other arrays are
					// read at the same index.
					for (int j = 0; j < ipAddress.length; j++)
					{
						// Values
						String tempStr = null;
						String ipAddressStr = (String) ipAddress[j];
						String macAddressStr = null;
						if(macAddress != null  && macAddress.length >= j)
						{
							macAddressStr = macAddress[j];
						}
						String nicInfoStr = null;
						if(nicInfo != null && nicInfo.length >= j)
						{
							nicInfoStr = nicInfo[j];
						}
						String dnsServerStr = null;
						if(dnsServer != null && dnsServer.length >= j)
						{
							dnsServerStr = dnsServer[j];
						}
						String gatewayStr = null;
						if(gateway != null && gateway.length >= j)
						{
							gatewayStr = gateway[j];
						}
						String dhcpEnabledStr = null; 
						if(dhcpEnabled != null && dhcpEnabled.length >= j)
						{ 
							dhcpEnabledStr = dhcpEnabled[j];
						}
						String dhcpServerStr = null;
						if(dhcpServer != null && dhcpServer.length >= j)
						{
							dhcpServerStr = dhcpServer[j];
						}
						String netAddressStr = null;
						if(netAddress != null && netAddress.length >= j)
						{
							netAddressStr = netAddress[j];
						}	
						
						String ipNetmaskStr = null;
						if(ipNetmask != null && ipNetmask.length >= j)
						{
							ipNetmaskStr = ipNetmask[j];
						}			
							
						Row nwRow = new Row("NetworkInfo");
						nwRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
						
						// setting values
						boolean toAdd = false;
						if(macAddressStr != null)
						{
							toAdd = setStringColumn(nwRow,"MACADDRESS",macAddressStr) || toAdd;
						}
						
						if(ipAddressStr != null)
						{
							toAdd = setStringColumn(nwRow,"IPADDRESS",ipAddressStr) || toAdd;
						}
						logger.log(Level.INFO, "Is DHCP for saving : {0}",dhcpEnabledStr);
						if(dhcpEnabledStr != null)
						{
							// A blank DHCP flag stores FALSE and a null flag stores "false". Any
							// other value is stored as given. DHCPSERVER is written, and the row
							// kept, only for exactly "true".
							if(dhcpEnabledStr.equals(""))
							{
								nwRow.set("ISDHCP",Boolean.FALSE);
							}
							else
							{
								Boolean dhcp = Boolean.FALSE;
								try
								{
									if(dhcpEnabledStr.equals("true"))
									{
										dhcp = Boolean.TRUE;
									}
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									dhcp = Boolean.FALSE;
								}
								nwRow.set("ISDHCP",dhcpEnabledStr);
								if(dhcp && dhcpEnabledStr != null && (!dhcpEnabledStr.equals("")))
								{
									nwRow.set("DHCPSERVER",dhcpServerStr);
									toAdd = true;
								}
							}
						}
						else
						{
							nwRow.set("ISDHCP","false");
						}
						
						if(nicInfoStr != null)
						{
							toAdd = setStringColumn(nwRow,"NICNAME",nicInfoStr) || toAdd;
						}
						
						if(netAddressStr != null)
						{
							toAdd = setStringColumn(nwRow,"NETWORK",netAddressStr) || toAdd;
						}
						
						if(gatewayStr != null)
						{
							toAdd = setStringColumn(nwRow,"GATEWAY",gatewayStr) || toAdd;
						}
						
						if(ipNetmaskStr != null)
						{
							toAdd = setStringColumn(nwRow,"IPNETMASK",ipNetmaskStr) || toAdd;
						}		
						
						// adding if needed
						addIfNeeded(dObject,nwRow,toAdd);
						
						if( dnsServerStr != null)
						{
							Row dnsRow = new Row("NetworkDnsInfo");
							dnsRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
							dnsRow.set("DNSSERVERNAME",dnsServerStr);
							dObject.addRow(dnsRow);
							
						}
							
							
					}
					// The resource also keeps all submitted IP addresses as one comma-separated
					// value.
					assignValuesInCommaSeparated(dObject,resourceRow,"IPADDRESSES",ipAddress);
				}				
				if(form.getMonitorType() != null)
				{
					String[] monitorType = form.getMonitorType();
					String[] monitorManufacturer = form.getMonitorManufacturer();
					String[] monitorSerialNumber = form.getMonitorSerialNumber();
					if(dObject.containsTable("MonitorInfo"))
					{
						Criteria monitorCri = new Criteria(Column.getColumn("MonitorInfo","WORKSTATIONID"),wsRow.get("WORKSTATIONID"),0);
						dObject.deleteRows("MonitorInfo",monitorCri);
					}	
					// toAdd is declared outside the loop, so once one monitor has a value, every
					// later monitor row is added too, even an empty one.
					boolean toAdd = false;
					for (int j = 0; j < monitorType.length; j++)
					{
						Row monitorRow = new Row("MonitorInfo");
						
						monitorRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
						String monitorTypeStr = (String) monitorType[j];
						toAdd = setStringColumn(monitorRow,"MONITORTYPE",monitorTypeStr) || toAdd;
						// The manufacturer and serial arrays must be at least as long as the type
						// array when they are present.
						if(monitorManufacturer != null)
						{
							String monitorManufacturerStr = (String) monitorManufacturer[j];
							toAdd = setStringColumn(monitorRow,"MANUFACTURER",monitorManufacturerStr) || toAdd;
						}
						if(monitorSerialNumber != null)
						{
							String monitorSerialNumberStr = (String) monitorSerialNumber[j];
							toAdd = setStringColumn(monitorRow,"SERIALNUMBER",monitorSerialNumberStr) || toAdd;
						}
						
						addIfNeeded(dObject,monitorRow,toAdd);
					}
				}
				if(dObject.containsTable("KeyboardInfo"))
				{
					Row kbRow = dObject.getFirstRow("KeyboardInfo");
					if(form.getKeyboardType() != null)
					{
						kbRow.set("KEYBOARDTYPE",form.getKeyboardType());	
					}
					if(form.getKeyboardManufacturer() != null)
					{
						kbRow.set("MANUFACTURER",form.getKeyboardManufacturer());
					}
					if(form.getKeyboardSerialNumber() != null)
					{
						kbRow.set("KEYBOARDSERIALNUMBER",form.getKeyboardSerialNumber());
					}
					dObject.updateRow(kbRow);
				}
				else
				{
					Row kbRow = new Row("KeyboardInfo");
					kbRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
					boolean toAdd = false;
					if(form.getKeyboardType() != null)
					{
						toAdd = setStringColumn(kbRow,"KEYBOARDTYPE", form.getKeyboardType()) || toAdd;
					}
					if(form.getKeyboardManufacturer() != null)
					{
						toAdd = setStringColumn(kbRow,"MANUFACTURER", form.getKeyboardManufacturer()) || toAdd;
					}					
					if(form.getKeyboardSerialNumber() != null)
					{
						toAdd = setStringColumn(kbRow,"KEYBOARDSERIALNUMBER", form.getKeyboardSerialNumber()) || toAdd;
					}					
					addIfNeeded(dObject,kbRow,toAdd);
					
					
				}
				if(dObject.containsTable("MouseInfo"))
				{
					Row mouseRow = dObject.getFirstRow("MouseInfo");
					if(form.getMouseType() != null)
					{
						mouseRow.set("MOUSETYPE",form.getMouseType());
					}
					if(form.getMouseManufacturer() != null)
					{
						mouseRow.set("MOUSEMANUFACTURER",form.getMouseManufacturer());
					}
					if(form.getMouseSerialNumber() != null)
					{
						mouseRow.set("MOUSESERIALNUMBER",form.getMouseSerialNumber());
					}
					dObject.updateRow(mouseRow);
				}
				else
				{
					Row mouseRow = new Row("MouseInfo");
					mouseRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
					boolean toAdd = false;
					if(form.getMouseType() != null)
					{
						toAdd = setStringColumn(mouseRow,"MOUSETYPE", form.getMouseType()) || toAdd;
					}
					if(form.getMouseManufacturer() != null)
					{
						toAdd = setStringColumn(mouseRow,"MOUSEMANUFACTURER", form.getMouseManufacturer()) || toAdd;
					}					
					if(form.getMouseSerialNumber() != null)
					{
						toAdd = setStringColumn(mouseRow,"MOUSESERIALNUMBER", form.getMouseSerialNumber()) || toAdd;
					}					
					addIfNeeded(dObject,mouseRow,toAdd);
					
				}
				if(dObject.containsTable("MemoryInfo"))
				{
					Row memoryRow = dObject.getFirstRow("MemoryInfo");
					String tempStr = form.getMemoryCapacity();
					// On an existing row a blank capacity stores 0; on a new row it leaves the
					// column unset.
					if(tempStr != null && !tempStr.equals(""))
					{
						Double tempDouble = new Double(tempStr);
						memoryRow.set("TOTALMEMORY",new Long(convertIntoBytes(tempDouble)));
					}
					else if(tempStr != null && tempStr.equals(""))
					{
						memoryRow.set("TOTALMEMORY",new Long(0));
					}
					tempStr = form.getVirtualCapacity();
					if(tempStr != null && !tempStr.equals(""))
					{	
						Double tempDouble = new Double(tempStr);
						memoryRow.set("VIRTUALMEMORY",new Long(convertIntoBytes(tempDouble)));
					}
					else if(tempStr != null && tempStr.equals(""))
					{
						memoryRow.set("VIRTUALMEMORY",new Long(0));
					}
					dObject.updateRow(memoryRow);
				}
				else
				{
					Row memoryRow = new Row("MemoryInfo");
					memoryRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
					boolean toAdd = false;					
					String tempStr = form.getMemoryCapacity();
					if(tempStr != null && !tempStr.equals(""))
					{
						Double tempDouble = new Double(tempStr);
						memoryRow.set("TOTALMEMORY",new Long(convertIntoBytes(tempDouble)));
						toAdd = true;
					}
					tempStr = form.getVirtualCapacity();
					if(tempStr != null && !tempStr.equals(""))
					{
						Double tempDouble = new Double(tempStr);
						memoryRow.set("VIRTUALMEMORY",new Long(convertIntoBytes(tempDouble)));
						toAdd = true;
					}
					addIfNeeded(dObject,memoryRow,toAdd);
				}
				if(dObject.containsTable("SystemUserInfo"))
				{
					Row systemUserRow = dObject.getFirstRow("SystemUserInfo");
					if(form.getComments() != null )
					{
						systemUserRow.set("COMMENTS",form.getComments());
					}
					dObject.updateRow(systemUserRow);
				}
				else
				{
					Row systemUserRow = new Row("SystemUserInfo");
					systemUserRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
					boolean toAdd = false;
					if(form.getComments() != null)
					{	
										
						toAdd = setStringColumn(systemUserRow,"COMMENTS",form.getComments()) || toAdd;						
					}
					// A new SystemUserInfo row also takes the location, with "-" for an empty one;
					// an existing row only takes the comments.
					if(form.getLocation() != null && (!"".equals(form.getLocation())))
					{						
						toAdd = setStringColumn(systemUserRow,"LOCATION",form.getLocation()) || toAdd;
					}
					else if(form.getLocation() != null && form.getLocation().equals(""))
					{						
						toAdd = setStringColumn(systemUserRow,"LOCATION","-") || toAdd;
					}
					addIfNeeded(dObject,systemUserRow,toAdd);
				}
						
				if(dObject.containsTable("SystemInfoDomain"))
				{
					Row domainRow = dObject.getFirstRow("SystemInfoDomain");
					if(form.getDomain() != null)
					{
						// A domain of "0" or blank removes the workstation's domain link.
						if(form.getDomain().equals("0") || form.getDomain().equals(""))
						{
							dObject.deleteRow(domainRow);
						}
						else
						{
							domainRow.set("DOMAINID",new Long(form.getDomain()));
							dObject.updateRow(domainRow);
						}
					}
				}
				else
				{
					if(form.getDomain() != null && !form.getDomain().equals("0"))
					{
						Row domainRow = new Row("SystemInfoDomain");
						domainRow.set("WORKSTATIONID",wsRow.get("WORKSTATIONID"));
						domainRow.set("DOMAINID",new Long(form.getDomain()));
						dObject.addRow(domainRow);
					}
				}
				
				// Price rules: "(empty)" stores 0.0, while null or blank leaves the stored cost
				// untouched. Any other value must parse as a double.
				Double assetPrice = null;

				if(form.getAssetPrice() != null && !form.getAssetPrice().equals("") && !(emptyValue.equals(form.getAssetPrice())))
				{

					assetPrice = new Double(form.getAssetPrice());
				}
				else if(emptyValue.equals(form.getAssetPrice()))
				{
					assetPrice = new Double(0.0);
				}
				if(assetPrice != null){	
					
					// The cost is kept under the "Purchase Cost" factor and written in its own
					// call here, separately from the DataObject this method returns.
					Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"); 
					Criteria criteria_costFactor = new Criteria( Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),costFactorId,0 );
					criteria_costFactor = criteria_costFactor.and( new Criteria ( Column.getColumn("ResourceCost","RESOURCEID"),resourceId,0) );		
					DataObject daob = DBUtilities.getInstance().getRows("ResourceCost",criteria_costFactor);
					String newValue = "";
					String oldValue = "";

					if(daob.containsTable("ResourceCost")){
						Row costRow = daob.getFirstRow("ResourceCost");
						Double preCost = (Double)costRow.get("COST");
						newValue = assetPrice.toString();
						oldValue =  preCost.toString();
						costRow.set("COST",assetPrice);
						daob.updateRow(costRow);
						ResourcesUtil.getInstance().update(daob);
					}
					else{
						newValue = assetPrice.toString();
						oldValue = "-";
						daob = DataAccessUtil.getInstance().constructDataObject();
						Row resourceCostRow = new Row("ResourceCost");
						resourceCostRow.set("RESOURCEID",resourceId);
						resourceCostRow.set("RESOURCECOSTFACTORID",costFactorId);
						resourceCostRow.set("COST",assetPrice);
						resourceCostRow.set("DATE",new Long(System.currentTimeMillis()));
						daob.addRow(resourceCostRow);
						ResourcesUtil.getInstance().add(daob);
					}
								
					String ciIdStr = form.getCiId();
					Object historyId = form.getCiHistoryId();
					// History is written only for a CI and only when the cost changed. The list
					// holds the new value first and then the old one, e.g. ["150.0", "100.0"]. A
					// first cost records "-" as the old value.
					if(ciIdStr != null && !newValue.equals(oldValue)){
						
						ArrayList array = new ArrayList();
						array.add(newValue);
						array.add(oldValue);
						DataObject dObj = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, Long.valueOf(ciIdStr), "PurchaseCost", 2, null, array, historyId);
						DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
						if(ciHisDetailsDO != null && dObj != null && !dObj.isEmpty()){
							ciHisDetailsDO.merge(dObj);
							form.setCiHisDetailsDO(ciHisDetailsDO);
						}
					}
				}
				String isThroughScan = form.getIsThroughScan();
				// Scan input fills VMInfo from the VM properties; manual input uses the form
				// checkboxes below.
				if(isThroughScan != null && "true".equalsIgnoreCase(isThroughScan) )
				{
					Properties vmProp = form.getVMInfo();
					if(vmProp != null)
					{
						Row vmInfoRow = null;
						if(dObject.containsTable("VMInfo"))
						{
							vmInfoRow = dObject.getFirstRow("VMInfo");
						}
						else
						{
							vmInfoRow = new Row("VMInfo");
						}
						String vmName = (String) vmProp.get("VMName");
						if(vmName != null)
						{
							vmInfoRow.set("VMNAME", vmName);
						}
						String vmIPAddress = (String) vmProp.get("VMIPAddress");
						if(vmIPAddress != null)
						{
							vmInfoRow.set("VMIPADDRESS", vmIPAddress);
						}
						String instanceUuid = form.getInstanceUuid();
						if(instanceUuid != null && !"".equals(instanceUuid))
						{
							vmInfoRow.set("INSTANCEUUID", instanceUuid);
						}
						String guestOS = (String) vmProp.get("OperatingSystem");
						if(guestOS != null)
						{
							// The guest OS name is applied only when no OS version is known
							if(dObject.containsTable("OsInfo"))
							{
								Row vmOS = dObject.getFirstRow("OsInfo");
								String version = (String) vmOS.get("VERSION");
								if(version == null || "-".equals(version)){
									vmOS.set("OSNAME",guestOS);
									dObject.updateRow(vmOS);
								}
							}
							else
							{
								Row vmOS = new Row("OsInfo");
								vmOS.set("OSNAME",guestOS);
								// WORKSTATIONID is filled from the resource id here and at the
								// VMInfo insert, so this path relies on the two ids being equal.
								vmOS.set("WORKSTATIONID",resourceId);
								dObject.updateRow(vmOS);
							}
						}
						Object cpuReservation = vmProp.get("CPUReservation");
						if(cpuReservation != null)
						{
							vmInfoRow.set("CPURESERVATION", cpuReservation);
						}
						Object cpuLimit = vmProp.get("CPULimit");
						if(cpuLimit != null)
						{
							vmInfoRow.set("CPULIMIT", cpuLimit);
						}
						Object cpuReservationInPercentage = vmProp.get("CPUReservationInPercentage");
						if(cpuReservationInPercentage != null)
						{
							vmInfoRow.set("CPURESERVATIONINPERCENTAGE", cpuReservationInPercentage);
						}
						Object cpuLimitInPercentage = vmProp.get("CPULimitInPercentage");
						if(cpuLimitInPercentage != null)
						{
							vmInfoRow.set("CPULIMITINPERCENTAGE", cpuLimitInPercentage);
						}
						Object cpuShares = vmProp.get("CPUShares");
						if(cpuShares != null)
						{
							vmInfoRow.set("CPUSHARES", cpuShares);
						}
						String cpuSharesLevel = (String) vmProp.get("CPUSharesLevel");
						if(cpuSharesLevel != null)
						{
							vmInfoRow.set("CPUSHARESLEVEL", cpuSharesLevel);
						}
						Object cpuConfigured = vmProp.get("CPUConfigured");
						if(cpuConfigured != null)
						{
							vmInfoRow.set("CPUCONFIGURED", cpuConfigured.toString());
						}
						Object memoryReservation = vmProp.get("MemoryReservation");
						if(memoryReservation != null)
						{
							vmInfoRow.set("MEMORYRESERVATION", memoryReservation);
						}
						Object memoryLimit = vmProp.get("MemoryLimit");
						if(memoryLimit != null)
						{
							vmInfoRow.set("MEMORYLIMIT", memoryLimit);
						}
						Object memoryShares = vmProp.get("MemoryShares");
						if(memoryShares != null)
						{
							vmInfoRow.set("MEMORYSHARES", memoryShares);
						}
						String memorySharesLevel = (String) vmProp.get("MemorySharesLevel");
						if(memorySharesLevel != null)
						{
							vmInfoRow.set("MEMORYSHARESLEVEL", memorySharesLevel);
						}
						Object memoryConfigured = vmProp.get("MemoryConfigured");
						if(memoryConfigured!= null)
						{
							vmInfoRow.set("MEMORYCONFIGURED", memoryConfigured.toString());
						}
						if(dObject.containsTable("VMInfo"))
						{
							dObject.updateRow(vmInfoRow);
						}
						else
						{
							vmInfoRow.set("WORKSTATIONID", resourceId);
							dObject.addRow(vmInfoRow);
						}
					}
					else if(dObject.containsTable("VMInfo")){
						Row vmInfoRow = dObject.getRow("VMInfo");
						dObject.deleteRow(vmInfoRow);
					}
				}
				else
				{
					
					String isVMHostStr = form.getIsVMHost();
					String isVirtualMacStr = form.getIsVirtualMachine();
					
					// Checkbox values count as set only when they equal "on".
					boolean isVMHost = ((isVMHostStr != null) && ("on".equals(isVMHostStr)));
					boolean isVirtualMac = ((isVirtualMacStr != null) && ("on".equals(isVirtualMacStr)));
					Row vmHostRow = null;
					
					if (isVMHost)
					{
						boolean isAdd = true;
						if (dObject.containsTable("VMHosts"))
						{
							vmHostRow = dObject.getRow("VMHosts");
							isAdd = false;
						}
						else
						{
							vmHostRow = new Row("VMHosts");
						}
						
						vmHostRow.set("WORKSTATIONID", (resourceRow.get("RESOURCEID")));
						if (form.getAllowedVMs() == null || form.getAllowedVMs().trim().equals(""))
						{
							vmHostRow.set("ALLOWEDVMS",null);
						}
						else
						{
							vmHostRow.set("ALLOWEDVMS",(Long.parseLong(form.getAllowedVMs())));
						}
						Long serTypeId = getVMServerTypeId("OsInfo","OSNAME",(String) osRow.get("OSNAME"));
						vmHostRow.set("SERVERTYPEID",serTypeId);
						
						if (isAdd)
						{
							dObject.addRow(vmHostRow);
						}
						else
						{
							dObject.updateRow(vmHostRow);
						}
					}
					else if(isServer != null && isServer.trim().equals("true") && (isVMHostStr == null || !"CSV_IMPORT".equals(isVMHostStr) || !"CSV_IMPORT".equals(isVirtualMacStr))){
						dObject.deleteRows("VMHosts",(Criteria) null);
					}
					
					// Host and VM are exclusive; when both boxes are ticked, the host setting
					// wins.
					if(isVirtualMac && !isVMHost)
					{
						Row vmRow = null;
						boolean isAdd = true;
						Long oldHostId = null;
						if (dObject.containsTable("VMInfo"))
						{
							vmRow = dObject.getRow("VMInfo");
							isAdd = false;
							oldHostId = (Long) vmRow.get("HOSTID");
						}
						else
						{
							vmRow = new Row("VMInfo");
						}
						vmRow.set("WORKSTATIONID", (resourceRow.get("RESOURCEID")));
						vmRow.set("VMNAME", (resourceRow.get("RESOURCENAME")));
						String hostName = form.getVmHost();
						// A host of "0" or blank means no host; any other value must parse as a
						// Long.
						Long hostId = (hostName != null && (!"0".equals(hostName = hostName.trim())) && (!"".equals(hostName))) ? Long.valueOf(Long.parseLong(hostName)) : null;
						
						if (hostId != null)
						{
							vmRow.set("HOSTID", hostId);
							Object hostCIId = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), hostId, 0), "CIID");
							Object guestCIId = dObject.getFirstValue("Resources", "CIID");
							logger.log(Level.INFO,"DEBUG : guestCIId - {0}",guestCIId);
							
							if(hostId != null){
								// The relationship is built only when the host differs from the
								// stored one. The call returns the DataObject that is used from
								// here on.
								if(oldHostId != null && hostId.compareTo(oldHostId) == 0){
									logger.log(Level.INFO,"no need to add relationship");
								}
								else
								{
									dObject=CMDBUtil.getInstance().addVMRelationships(dObject, hostId, hostCIId, guestCIId, false, true);
								}
							}
						}
						else if(!"CSV_IMPORT".equals(isVMHostStr) || !"CSV_IMPORT".equals(isVirtualMacStr))
						{
							vmRow.set("HOSTID", null);
						}
						
						if (isAdd)
						{
							dObject.addRow(vmRow);
						}
						else
						{
							dObject.updateRow(vmRow);
						}
					}
					else if(isServer != null && isServer.trim().equals("true") && (isVirtualMacStr == null || (!"CSV_IMPORT".equals(isVMHostStr) || !"CSV_IMPORT".equals(isVirtualMacStr)))){
						dObject.deleteRows("VMInfo",(Criteria) null);
					}
				}
				
				
				boolean hasComeFromScan = false;
				if (form.getIsThroughScan() != null && form.getIsThroughScan().equals("true")) {
					hasComeFromScan = true;
				}
					
				// Custom fields are not touched for scan input.
				if(udfVector.size() > 0 && !hasComeFromScan) {
					updateAssetDefaultUDFFieldsInForm(form, dObject, "Workstation_Fields", udfVector, false);
					ServiceDeskUtil.getInstance().insertUDFProps(form, dObject, wsRow.get("WORKSTATIONID"), udfVector, "Workstation_Fields", false);
				}
				
				if (assudfVector.size() > 0 && !hasComeFromScan) {
					updateAssetDefaultUDFFieldsInForm(form, dObject, "Resource_Fields", assudfVector, true);
					ServiceDeskUtil.getInstance().insertAssetUDFProps(form, dObject, wsRow.get("WORKSTATIONID"), assudfVector, "Resource_Fields", false);
				}
				
				// The component type follows the stored ISSERVER flag. A CI type mapped for that
				// component replaces the CI's own type.
				Boolean isSer = (Boolean) wsRow.get("ISSERVER");
				Long componentTypeId = null;	
				if(isSer)
				{
					componentTypeId = getComponentTypeId(getEditedProductType("Server"));
				}
				else
				{
					componentTypeId = getComponentTypeId(getEditedProductType("Workstation"));
				}
				
				
				Long ciId = (Long)resourceRow.get("CIID");
				Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
				if(ciTypeId != null ){
					Long mappedCITypeId =getMappedCITypedForComponent(componentTypeId,dObject,ciTypeId);
					if(mappedCITypeId != null){
						ciTypeId = mappedCITypeId;
					}
				}
				form.setCiTypeId(ciTypeId.toString());

				return dObject;
			}
			else
			{
				// An id that is present but has no stored data is reported through this error code
				// rather than through a null return.
				ServiceDeskException sde = new ServiceDeskException("Data does not exist");
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				throw sde;
			}
		} 
		else 
		{
			logger.log(Level.INFO, "Workstation id is not available in the request.");
			return null;
		}
    }
}
