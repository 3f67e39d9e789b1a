package com.calvodex.servicedesk.api.cmdb.ci;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Keys in the CI data map are display labels looked up through bnd, so bnd must be set before
 * updateWorkstationFormDetails runs; every label lookup goes through it.
 */
public class CIExecutor {
    /**
     * Marker value "(empty)" in the CI data asks for a field to be cleared. Tag, serial, location
     * and barcode become "", purchase cost becomes 0.0, asset state becomes In Store, and vendor
     * passes the marker itself on to the form.
     */
    private String emptyValue = "(" + "empty" + ")";
    private Long technicianId = -1L;
    private APIResourceBundle bnd = null;
    
	
 // Fills the workstation form from the CI data: processor, memory, OS, asset, ownership, lease,
 // location, network, monitor, mouse, keyboard and site details.
 private void updateWorkstationFormDetails(AddWorkstationForm form,DataObject dObj, String componentTypeName,HashMap<String,ArrayList> subColumns) throws SDPAPIException {
        try {
        	
        	Map<String,String> data=form.getAllCIDataHash();
                Row cirow = dObj.getFirstRow("CI");
                Row resrow = dObj.getFirstRow("Resources");  
                Row sysrow = dObj.getFirstRow("SystemInfo"); 
                // SystemInfo and Resources rows are read without a check, so both tables must be
                // present in dObj.
                form.setWorkstationId(sysrow.get("WORKSTATIONID").toString());
              //setting Name in to Form 
                String ciNameLabel = bnd.getString("sdp.common.name").trim();
                // Name comes from the common name label, then the CI name column label, then the
                // stored CINAME.
                if(data.get(ciNameLabel) != null)
                {
                	form.setWsName(data.get(ciNameLabel));
                }
                else
                {
                	ciNameLabel = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName");
                    if(data.get(ciNameLabel) != null)
                    	form.setWsName(data.get(ciNameLabel));
                    else
                    	form.setWsName((String)cirow.get("CINAME"));
                }
                
                
                
                
                // Only for the server product type. VM host details take precedence over virtual
                // machine details when both are present, and the VM flags are removed so they are
                // not treated as additional fields.
                if(AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)){
               			form.setIsServer("true");
               			if(data.containsKey("Is VM Host")){
               				form.setIsVMHost(data.get("Is VM Host"));
               				if(data.containsKey("Allowed VMs"))
               					form.setAllowedVMs(data.get("Allowed VMs"));
               				data.remove("Is VM Host");    
                	        data.remove("Allowed VMs");
               			}
               			else if(data.containsKey("Is Virtual Machine")){
               				form.setIsVirtualMachine(data.get("Is Virtual Machine"));
               				if(data.containsKey("VM Host")){
               					String hostName=data.get("VM Host");
               					// The VM host is sent by name and stored on the form as its
               					// resource id.
               					form.setVmHost(AssetUtil.getInstance().getResourceID(hostName).toString());
               					
               				}
               				data.remove("Is Virtual Machine");
            				data.remove("VM Host");
               			}
               			
                    }
                
                //setting cicommonalldetails
                String modelName=data.get(bnd.getString("sdp.inventory.workstations.listview.model"));
                if(modelName==null)
                	modelName=data.get(bnd.getString("sdp.inventory.detailAsset.productName"));
                if(modelName==null)       	
                	modelName=data.get(bnd.getString("sdp.inventory.viewAssets.listView.product"));
                // A model or product value under any of the three labels is refused with code
                // 3022, so the product of an existing workstation cannot change here.
                if(modelName!=null){
                	Object[] param=new Object[1];
                	param[0]=modelName;
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.change",param),3022);
                }
               
               
                form.setComponentID(resrow.get("COMPONENTID").toString());
                
                String serviceTag = bnd.getString("ae.cmdb.source.servTag");
               if(data.get(serviceTag) != null)
                    form.setServiceTag(data.get(serviceTag));
                else
                    form.setServiceTag((String)sysrow.get("SERVICETAG"));
               
                String manufacturer = bnd.getString("sdp.inventory.detailWS.manufacturer");
                if(data.get(manufacturer) != null)
                    form.setWsManufacturer(data.get(manufacturer));
                else
                    form.setWsManufacturer((String)sysrow.get("MANUFACTURER"));
                
                modelName = bnd.getString("sdp.inventory.workstations.listview.model");
                if(data.get(modelName) != null)
                    form.setWsModel(data.get(modelName));
                else
                    form.setWsModel((String)sysrow.get("MODEL"));
                
                
                bnd.getString("sdp.inventory.detailWS.processorCount");
                bnd.getString("sdp.inventory.dynamicgroups.processortype");                        
                bnd.getString("sdp.inventory.assetImport.stepTwo.processorspeed");
                bnd.getString("sdp.inventory.detailWS.processorvendor");
                
                
                Row processor = null;
                if(dObj.containsTable("ProcessorInfo"))
                {
             	   ArrayList noOfProcessor= subColumns.get(bnd.getString("sdp.inventory.detailWS.processorDetails"));
             	   addProcessorDetails(noOfProcessor, form);     	   
                }
                
                else {
                	ArrayList noOfProcessor= subColumns.get(bnd.getString("sdp.inventory.detailWS.processorDetails"));
             	   addProcessorDetails(noOfProcessor, form);  
                }
                
                
                
               //setting Memory information to the form
               Row meminfo = null;
           	   Double totalMemory = 0D;
               Double virtualMemoryValue = 0D;
               if(dObj.containsTable("MemoryInfo"))
                   meminfo = dObj.getFirstRow("MemoryInfo");  
                  String ramValue = bnd.getString("sdp.inventory.detailWS.ram.label");
                 // Falls back to the total physical memory label when the RAM label is absent or
                 // not above zero, so either label can carry the capacity.
                 if ((data.get(ramValue) == null || new Integer(data.get(ramValue))<=0))
            	   ramValue = bnd.getString("sdp.inventory.wsDetailView.hw.totPhyMemory");
                 try{
            	 // Only a whole number above zero is taken from the input. A value such as "8.5"
            	 // or "abc" fails Integer parsing and is reported with its label as code 3020.
            	 // Zero or no value falls back to the stored TOTALMEMORY.
            	 if(data.get(ramValue) != null && new Integer(data.get(ramValue))>0){
            		 form.setMemoryCapacity(data.get(ramValue));
            	 }
            	 else if(meminfo != null && meminfo.get("TOTALMEMORY") != null){
         			// Stored memory is in bytes and is divided by 2^30 to give GiB, e.g.
         			// 8589934592 / 1073741824 = 8.0, shown as "8.0".
         			totalMemory = ((Long)meminfo.get("TOTALMEMORY")).longValue()/1.073741824E09;
                    form.setMemoryCapacity(totalMemory.toString());
            	 }
                 }catch (Exception exp) {
  						Object[] param=new Object[2];
						param[0]= ramValue;
						param[1]= data.get(ramValue)+"";
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", param), 3020);           
                 }
                 String virtualMemory_apilabel= bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
                 try{
                if(data.get(virtualMemory_apilabel) != null && new Integer(data.get(virtualMemory_apilabel))>0){
          		 form.setVirtualCapacity(data.get(virtualMemory_apilabel));
          	 }
          	 else if(meminfo != null && meminfo.get("VIRTUALMEMORY") != null){
       			virtualMemoryValue = ((Long)meminfo.get("VIRTUALMEMORY")).longValue()/1.073741824E09;
                  form.setVirtualCapacity(virtualMemoryValue.toString());
          	 }
                }catch (Exception exp) {
						Object[] param=new Object[2];
						param[0]= bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
						param[1]= data.get(virtualMemory_apilabel)+"";
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", param), 3020);           
               }
                   // Consumed keys are removed so the map later handed to addAdditionalFields and
                   // setAllCIDataHash holds only entries not yet mapped to a form field.
                   data.remove(ramValue);
                   data.remove(virtualMemory_apilabel);
                
                 
                Row osInfo = null;
                if(dObj.containsTable("OsInfo"))
                {
                    osInfo = dObj.getFirstRow("OsInfo"); 
                }
                  
                String osName = bnd.getString("sdp.inventory.workstations.listview.osNameFilter");
                String osServicePack = bnd.getString("sdp.inventory.detailWS.osServicePack");
                Object servicePack = null;
                
                if(data.get(osName) != null)
                    form.setOsName(data.get(osName));
                else if(osInfo != null)
                	form.setOsName(osInfo.get("OSNAME").toString());
                
                if(data.get(osServicePack) != null)
                    form.setOsServicePack(data.get(osServicePack));
                else if(osInfo != null)
                {
                	servicePack = osInfo.get("SERVICEPACK");
                    if(servicePack != null)
                    	form.setOsServicePack(servicePack.toString());
                }
                data.remove(osName);
                data.remove(osServicePack);
                
                //Asset information
                String resourceTag = bnd.getString("sdp.inventory.detailAsset.assetTag");
                // Asset tag may arrive under either of two labels; the second is used only when
                // the first has no value. Serial number follows the same rule.
                if(data.get(resourceTag) == null){
               	 resourceTag = bnd.getString("sdp.inventory.detailAsset.resTag");         	 
               }
                String serialNo = bnd.getString("sdp.inventory.asset.org.serialnumber");
                if(data.get(serialNo)== null){
               	 serialNo = bnd.getString("sdp.inventory.detailAsset.resSNo");         	 
               }
                String acqDate = bnd.getString("sdp.inventory.detailAsset.acquisitionDate");
                String warrantyExpDate= bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate");
                String expiryDate = bnd.getString("sdp.inventory.detailAsset.expiryDate");
                
                if(data.get(resourceTag) != null){
             	   if(!emptyValue.equals(data.get(resourceTag)))
                      form.setResourceTag(data.get(resourceTag));
             	  else
             		 form.setResourceTag("");
                }
                else if(resrow.get("ASSETTAG") != null)
                     {
                          form.setResourceTag(resrow.get("ASSETTAG").toString());
                     }
                if(data.get(serialNo) != null)   {
             	   if(!emptyValue.equals(data.get(serialNo)))
                      form.setResourceSlNo(data.get(serialNo));
             	  else
             		 form.setResourceSlNo("");
                }
                else if(resrow.get("SERIALNO") != null)
                    {
                         form.setResourceSlNo(resrow.get("SERIALNO").toString());
                    }
                // Input dates go through CMDBUtil's format check, while stored ones are formatted
                // here.
                if(data.get(warrantyExpDate) != null)
                    form.setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(data.get(warrantyExpDate)));
                else if(resrow.get("WARRANTYEXPIRY") != null)
                {
                	// Stored dates are epoch milliseconds; 0 or less counts as unset and leaves
                	// the form field untouched, otherwise the value is formatted as yyyy-MM-dd.
                	Long warrantyExpiryDate = new Long(resrow.get("WARRANTYEXPIRY").toString());
                	if(warrantyExpiryDate>0L){
	                     form.setWarrantyExpDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(warrantyExpiryDate)));
                	}
                }
                if(data.get(expiryDate) != null)
                    form.setExpiryDate(CMDBUtil.getInstance().validateDateFormat(data.get(expiryDate)));
                else if(resrow.get("EXPIRYDATE") != null)
                {
                	Long expiryDateVal = new Long(resrow.get("EXPIRYDATE").toString());
                	if(expiryDateVal>0L){
	                    form.setExpiryDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiryDateVal)));
                	}
                    
                }
                if(data.get(acqDate) != null)
                    form.setAcqDate(CMDBUtil.getInstance().validateDateFormat(data.get(acqDate)));
                else if(resrow.get("ACQUISITIONDATE") != null)
                {
                	Long acqDateVal = new Long(resrow.get("ACQUISITIONDATE").toString());
                	if(acqDateVal>0L)
	                    form.setAcqDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(acqDateVal)));
                    
                }
                data.remove(resourceTag);
                data.remove(serialNo);
                data.remove(warrantyExpDate);
                data.remove(expiryDate);
                data.remove(acqDate);
                
                Row resCost = null;
                if(dObj.containsTable("ResourceCost"))
                {
                    resCost = dObj.getFirstRow("ResourceCost"); 
                }     
                String purchaseCost = bnd.getString("sdp.inventory.detailAsset.purchaseCost");
                if(data.get(purchaseCost) == null)
                	purchaseCost = bnd.getString("sdp.inventory.detailAsset.totalcost");
                try{
                // The empty marker becomes 0.0. Like any value not above zero it then falls back
                // to the stored COST when a ResourceCost row exists; a non-numeric value is code
                // 3020.
                if(emptyValue.equals(data.get(purchaseCost)))
                	data.put(purchaseCost, "0.0");
                if(data.get(purchaseCost) != null && (new Double(data.get(purchaseCost))>0))
                    form.setAssetPrice(data.get(purchaseCost));
                else if(resCost != null)
                    form.setAssetPrice(resCost.get("COST").toString());
                }catch (Exception exp) {
						Object[] param=new Object[2];
						param[0]= purchaseCost;
						param[1]= data.get(purchaseCost)+"";
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", param), 3020);    
                }
                data.remove(purchaseCost);
               String vendorName = bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor");
                // A vendor name must resolve to a vendor id; an unknown name is code 3020.
                if(data.get(vendorName) != null && !emptyValue.equals(data.get(vendorName)) ){
                	Long vendorId=getVendor(data.get(vendorName));
                	if(vendorId!=null)
                             form.setVendor(vendorId.toString());
                	else
                	{
                		if(data.get(vendorName)!=null){
                			Object[] param=new Object[1];
                  			param[0]= data.get(vendorName)+"";
                  			throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound", param), 3020);
                		}
                	}
                }
                
               else if(emptyValue.equals(data.get(vendorName)))
             	   form.setVendor(emptyValue);
               else if(resrow.get("VENDORID") != null)
                     form.setVendor(resrow.get("VENDORID").toString());
               data.remove(vendorName);
               
               Long resourceStateId = null;
               String resourceState = bnd.getString("sdp.inventory.detailAsset.AssetState");
               Long newUserId=null;
              if(data.get(resourceState) != null){
             // To map empty values
             // When resource state id is not configured validation error should be shown.	 
                if(emptyValue.equalsIgnoreCase(data.get(resourceState))) {
                    // an empty asset state falls back to In Store
                        data.put(resourceState, "In Store");
                }
                try{    	
                // An unknown state name is reported as a missing configured value with code 3021.
                resourceStateId = CommonAssetUtil.getInstance().getAssetStateId(data.get(resourceState));                	
                }catch(Exception ex) {
             	   Object[] param=new Object[1];
        	     	   param[0]=resourceState;        	  
        	     	  throw new SDPAPIException(bnd.getString("sdp.api.validation.mandatory.customize.notfound", param), 3021);
                }
                
                // The state's settings decide whether an owner is required; the flag is read under
                // its lower-cased key.
                JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
				Boolean isOwnershipMandatory = false;
				if (stateJSON != null) {
					isOwnershipMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
				}
				Boolean isStateChange = false;
				// Ownership is a sub-column list: no entry is allowed unless the chosen state
				// makes ownership mandatory, and more than one entry is rejected with code 3020.
				ArrayList noOfownerInfo = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
				if (noOfownerInfo == null || (noOfownerInfo.size() == 0)) {
					if(isOwnershipMandatory){
						throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
					}
				isStateChange = true;
				}
				else if (noOfownerInfo != null && noOfownerInfo.size() > 1) {
					throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
				}
				
				// Exactly one ownership entry exists here. A non-blank user or department means
				// Assign; otherwise a non-blank asset means Associate; with none of them the
				// assignment is left unset.
				if(!isStateChange){
						Properties ownerInfo = (Properties) noOfownerInfo.get(0);
						String user = bnd.getString("sdp.inventory.resource.state.user");
						String department = bnd.getString("sdp.inventory.resource.state.department");
						String asset = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");
						if ((ownerInfo.getProperty(user) != null && !ownerInfo.getProperty(user).trim().equals("")) || (ownerInfo.getProperty(department) != null && !ownerInfo.getProperty(department).trim().equals(""))) {
							form.setAssignedType("Assign");
						
						Long userId=ServiceDeskUtil.getInstance().getUserID(ownerInfo.getProperty(user));
						if(userId!=null){
							newUserId = userId;
							form.setUser(userId.toString());
							}
						else if(ownerInfo.getProperty(user) != null && !ownerInfo.getProperty(user).trim().equals("")){
							Object[] param=new Object[1];
									param[0]= ownerInfo.getProperty(user)+"";
									throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.unknown.specified", param), 3020);
						}
						String deptName = ownerInfo.getProperty(department);
						if(deptName!=null){
							// The department is resolved within the given site. When both user and
							// department resolve, the user's own department must match; a user
							// with no department maps to -1, so the match fails with code 3020.
							Long deptId= AssetUtil.getInstance().getDepartmentId(deptName, ownerInfo.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));
								if(userId!=null && deptId!=null){
									Long userDeptId= ServiceDeskUtil.getInstance().getUserDeptID(userId);
									userDeptId=(userDeptId==null ? -1L : userDeptId);
									if(userDeptId.longValue()!=deptId.longValue()){
										Object[] param=new Object[2];
										param[0]=deptName;
										param[1]=ownerInfo.getProperty(user)+"";
										throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept",param), 3020);
									}
								}
								if(deptId!=null)
									form.setDepartment(deptId.toString());
								else if(deptId==null && ownerInfo.getProperty(department) != null && !ownerInfo.getProperty(department).trim().equals("")){
						    		Object[] param=new Object[1];
									param[0]=ownerInfo.getProperty(department)+"";
						    		throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error",param), 3020);
						    	}
						}
						else if(userId!=null)
						{
							// With no department given, the owner's own department is used.
							Long deptId=ServiceDeskUtil.getInstance().getUserDeptID(userId);
							if(deptId!=null)
								form.setDepartment(deptId.toString());
							}
							
						} else if (ownerInfo.getProperty(asset) != null && !ownerInfo.getProperty(asset).trim().equals("")) {
							form.setAssignedType("Associate");
						
						Long resId= AssetUtil.getInstance().getResourceID(ownerInfo.getProperty(asset));
						if(resId==null){
							// report that the asset to associate with is not found
							Object[] param=new Object[1];
			        		param[0]=ownerInfo.getProperty(asset)+"";
							throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available", param), 3021);
						}
						form.setAsset(resId.toString());
					}
		} else {
			// No ownership entry was supplied, so the form is flagged as a plain state change.
			form.setIsStateChange("true");
		}
		} else {
			// No state in the input keeps the stored state and copies the existing association, or
			// failing that the existing owner; association wins when both tables are present.
			resourceStateId = (Long) resrow.get("RESOURCESTATEID");// No I18N
			if (dObj.containsTable("ResourceAssociation")) {
				form.setAssignedType("Associate");
				Row resAssociationRow = dObj.getFirstRow("ResourceAssociation");
				if (resAssociationRow.get("ASSTTORESOURCEID") != null) {
					form.setAsset(resAssociationRow.get("ASSTTORESOURCEID").toString());
				}
			} else if (dObj.containsTable("ResourceOwner")) {
				form.setAssignedType("Assign");
				Row resourceOwnerRow = dObj.getFirstRow("ResourceOwner");
				if (resourceOwnerRow.get("USERID") != null) {
					newUserId = (Long) resourceOwnerRow.get("USERID");
					form.setUser(resourceOwnerRow.get("USERID").toString());
				}
				if (resourceOwnerRow.get("DEPTID") != null) {
					form.setDepartment(resourceOwnerRow.get("DEPTID").toString());
				}
			}
		}
      	data.remove(resourceState);
        // Falls back to In Store when no state id was found.
        if(resourceStateId==null)
        	resourceStateId=CommonAssetUtil.getInstance().getAssetStateId("In Store");
      	 form.setResourceState(resourceStateId.toString());
		 // Only the first lease entry is read, and both its start and end dates are required,
		 // otherwise code 3021.
		 ArrayList noOfLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
			if (noOfLeaseInfo != null && noOfLeaseInfo.size() > 0) {
				Properties leaseInfo = (Properties) noOfLeaseInfo.get(0);
				form.setIsLeased("true");
					if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate"))==null || leaseInfo.getProperty(bnd.getString("sdp.common.expenddate"))==null){
						throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3021);
					}
				form.setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
				form.setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
					
			} else if(noOfLeaseInfo != null && noOfLeaseInfo.size() > 1) {
				throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
			}
			else {
					 // With no lease in the input, an existing lease is kept only when the owner
					 // is unchanged. A different or absent new owner (including an Associate
					 // assignment) raises code 3020 instead.
					 Long oldUserId=null;
					 if(dObj.containsTable("ResourceOwner")){
							Row resourceOwnerRow = dObj.getFirstRow("ResourceOwner");
							if (resourceOwnerRow.get("USERID") != null) {
								oldUserId = (Long) resourceOwnerRow.get("USERID");
							}
						} 
					 if(dObj.containsTable("ResourceLease")){
					 	if(newUserId!=null && newUserId.equals(oldUserId)){
					 		 Row lease=dObj.getFirstRow("ResourceLease");
                             
							 form.setIsLeased("true");
							 Long startDate = (Long)lease.get("STARTTIME");
							 Long endDate = (Long)lease.get("ENDTIME");
							 
							 // Stored lease times are epoch milliseconds and are written back as
							 // yyyy-MM-dd.
							 form.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(startDate)));
							 form.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(endDate)));
							}
					 	else{
					 		throw new SDPAPIException(bnd.getString("api.loaned.asset.user.change"), 3020);
					 	}
					 }
			} 			
                
               //setting location
             String location = bnd.getString("sdp.inventory.detailAsset.Location");
              bnd.getString("sdp.inventory.detailWS.nic");
              bnd.getString("sdp.inventory.detailWS.networkTitle"); 
              bnd.getString("sdp.inventory.detailWS.macAddress");
              bnd.getString("sdp.inventory.detailWS.ipAddress");   
              
               Row resLoc = null;
            	   if(dObj.containsTable("ResourceLocation"))
            		   resLoc = dObj.getFirstRow("ResourceLocation");
              
               if(data.get(location) != null)
               {
            	   if(!emptyValue.equals(data.get(location)))
                    form.setLocation(data.get(location));
            	   else
            		   form.setLocation("");
               }
               else if(resLoc != null && resLoc.get("LOCATION")!= null)
                    form.setLocation(resLoc.get("LOCATION").toString());
               
               data.remove(location);
                   //setting network information to form
                 
              ArrayList noOfnetwork= subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
              // Network rows from the input replace the stored NetworkInfo; stored details are
              // used only when none are given.
              if(noOfnetwork != null && noOfnetwork.size()>0){
            	   
            	  addNetworkDetails(noOfnetwork, form);
              	}
              else if(dObj.containsTable("NetworkInfo")){
              	addNetworkDetails(dObj, form);
              }
                  
              
              String barCode = bnd.getString("sdp.inventory.detailAsset.barCode");
                   if(data.get(barCode) != null)
               {
                   if(!emptyValue.equals(data.get(barCode)))
                	   form.setBarCode(data.get(barCode));
               	   else
               		form.setBarCode("");
               }
                   else
                	   if(resrow.get("BARCODEID") != null)
                	   {
                		   form.setBarCode((String)dObj.getFirstValue("Barcodes", "BARCODE"));
                	   }
                   data.remove(barCode);
                   
               String domainName = bnd.getString("sdp.inventory.workstations.listview.domain");
               if(data.get(domainName) != null){
                   // A domain name must match a known domain, otherwise code 3020; without input
                   // the stored SystemInfoDomain is kept.
                   DataObject domainInfo = AssetUtil.getInstance().getDomainInfo(data.get(domainName));
                   if(domainInfo.containsTable("DomainInfo")){
                         Row row = domainInfo.getFirstRow("DomainInfo");
                         form.setDomain((row.get("DOMAINID").toString()));                                    
                 }
                   else if(data.get(domainName)!=null){
                        Object[] param=new Object[1];
                        param[0]= data.get(domainName)+"";
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.domain.notfound", param), 3020);
                       }
               } 
               else  if(dObj.containsTable("SystemInfoDomain"))
               {
                    Row row = dObj.getFirstRow("SystemInfoDomain");
                    form.setDomain((row.get("DOMAINID").toString()));                     
               }
               
               data.remove(domainName);
               
               String dnsServerName = bnd.getString("sdp.inventory.detailWS.dnsServerName");
               // DNS is a single-element array; only the first stored NetworkDnsInfo row is used.
               if(data.get(dnsServerName) != null)
                    form.setDnsServer(new String[]{data.get(dnsServerName)});
               else  if(dObj.containsTable("NetworkDnsInfo"))
               {
                    Row row = dObj.getFirstRow("NetworkDnsInfo");
                    form.setDnsServer(new String[]{(String)row.get("DNSSERVERNAME")});                     
               }
               //setting monitor details to form
               
         ArrayList noOfMonitor= subColumns.get("Monitor Details");
         if(noOfMonitor != null && noOfMonitor.size()>0){
       	  addMonitorDetails(noOfMonitor, form);
         	}
      
         else if(dObj.containsTable("MonitorInfo")){
        	 addMonitorDetails(dObj, form);
         }
             
         
         String mouseType = bnd.getString("sdp.inventory.csvimport.mousetype");
         String mouseManufacturer = bnd.getString("sdp.inventory.detailWS.mouseMan");
         String mouseSerialNumber = bnd.getString("sdp.inventory.detailWS.mouseSN");
         
             //Details Related to Mouse
          Row mouseRow = null;
            if(dObj.containsTable("MouseInfo"))
                 mouseRow = dObj.getFirstRow("MouseInfo");     
           
             if(data.get(mouseType) != null)
                form.setMouseType(data.get(mouseType));
             else if(mouseRow != null)
            	 form.setMouseType((String)mouseRow.get("MOUSETYPE"));
             
             if(data.get(mouseManufacturer) != null)
                  form.setMouseManufacturer(data.get(mouseManufacturer));
             else if(mouseRow != null)
               	form.setMouseManufacturer((String)mouseRow.get("MOUSEMANUFACTURER"));
             
             if(data.get(mouseSerialNumber) != null)
               	form.setMouseSerialNumber(data.get(mouseSerialNumber));
                 else if(mouseRow != null)
               form.setMouseSerialNumber((String)mouseRow.get("MOUSESERIALNUMBER"));
             
             data.remove(mouseType);
             data.remove(mouseSerialNumber);
             data.remove(mouseManufacturer);
              
             //Details related to Keyboard
             
             Row keyboardInfo = null;
            if(dObj.containsTable("KeyboardInfo"))
                 keyboardInfo = dObj.getFirstRow("KeyboardInfo");
                     
            String keyboardType = bnd.getString("sdp.inventory.wsDetailView.hw.kbType");
            String keyboardManufacturer = bnd.getString("sdp.inventory.detailWS.keyboardMan");
            String keyboardSerialNumber = bnd.getString("sdp.inventory.detailWS.keyboardSN");
             
            if(data.get(keyboardType) != null)
                form.setKeyboardType(data.get(keyboardType));
            else if(keyboardInfo != null)
            	form.setKeyboardType((String)keyboardInfo.get("KEYBOARDTYPE"));
          
            if(data.get(keyboardManufacturer) != null)
                 form.setKeyboardManufacturer(data.get(keyboardManufacturer));
             else if(keyboardInfo != null)
            	 form.setKeyboardManufacturer((String)keyboardInfo.get("MANUFACTURER"));
             
           
            if(data.get(keyboardSerialNumber) != null)
                form.setKeyboardSerialNumber(data.get(keyboardSerialNumber));
             else if(keyboardInfo != null)
            	 form.setKeyboardSerialNumber((String)keyboardInfo.get("KEYBOARDSERIALNUMBER"));
             
             data.remove(keyboardType);
             data.remove(keyboardManufacturer);
             data.remove(keyboardSerialNumber);
           
             
             String siteLabel = bnd.getString("sdp.inventory.workstation.listview.site");
             if(data.get(siteLabel) != null)
             {
               // A site name must resolve to a site id, otherwise code 3020; without input the
               // stored SITEID from ResourceLocation is used.
               Long siteId = AssetUtil.getInstance().getSiteId(data.get(siteLabel));
                  if(siteId != null){
                    form.setSite(siteId.toString());
               }
                 else if(data.get(siteLabel)!=null){
                       Object[] param=new Object[1];
                       param[0]= data.get(siteLabel)+"";
                       throw new SDPAPIException(bnd.getString("sdp.admin.api.site.notfound", param), 3020);
                      }
             }
             else if(resLoc != null && resLoc.get("SITEID")!= null)
                  form.setSite(resLoc.get("SITEID").toString());
           
             
            // Stays -1 unless technicianId was set beforehand.
            form.setCiAddedby(technicianId);
                
            //Adding additional fields to form
             addAdditionalFields(form,data,"Workstation_Fields",true);
            addAdditionalFields(form,data,"Resource_Fields",true);
            
     	   ArrayList noOfnetworkOfWS= subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
            // Network rows are also added to the data map, but only for a resource whose component
            // is an IT resource.
            if(noOfnetworkOfWS != null && noOfnetworkOfWS.size()>0 && resrow!= null && AssetUtil.getInstance().isITResource((Long)resrow.get("COMPONENTID"))){
         	  addNetworkDetails(noOfnetworkOfWS, data);
           	}
            
            // Written back after all removals, so the form keeps only unconsumed entries plus
            // anything the steps above added.
            form.setAllCIDataHash(data);
            
        }
        catch(SDPAPIException sdex){
        	// API errors keep their own code; any other failure is wrapped with code 3001 and its
        	// message.
        	throw sdex; 
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(),3001);
        }
    }
}
