package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil
{
    /**
     * Form sentinel meaning "clear this field". A blank value instead leaves most fields as
     * stored, so the two must not be treated alike.
     */
    private String emptyValue = "(empty)";    

    private static Logger logger;

    /**
     * Applies the edited form values to the stored asset row and its related rows, and returns the
     * changed DataObject. An existing NetworkInfo row and site changes are written here directly;
     * everything else rides in the returned object.
     */
    public DataObject updateAssetDetails(AssetDefForm f, java.util.Vector udfVector) throws com.adventnet.persistence.DataAccessException, Exception 
    {
       DataObject returnDO = null;
       Long assetID = null;
       try
       {
            // A missing or non-numeric asset ID is rethrown as a plain Exception before anything
            // is read or changed.
            assetID = new Long(f.getAssetID());
       }
       catch (Exception ex)
       {
            Exception e = new Exception("assetId is not passed along with details");
            throw e;
       }
       if (assetID == null)
       {
            return returnDO;
       }
       
       String assetName = f.getAssetName();
       String[] ipAddress = f.getIpAddress();
       String assetTag = f.getAssetTag();
       String assetSerialNo = f.getAssetSerialNo();
       String assetBarCode = f.getAssetBarCode();
       f.getOwnerType();
       String assetState = f.getAssetState();
       String newComponentId = f.getComponentID();
       String isPersonal = f.getPersonalCheckbox();

       Double assetPrice = null;
       String region = f.getRegion();
       String site = f.getSite();       
       String location = f.getLocation();
       // Blank price leaves the purchase cost untouched, while "(empty)" stores a cost of 0 rather
       // than removing it.
       if(f.getAssetPrice() !=null && !f.getAssetPrice().equals("") && !emptyValue.equals(f.getAssetPrice()))
       {
           assetPrice = new Double(f.getAssetPrice());
       }
       else if(emptyValue.equals(f.getAssetPrice()))
       {
    	   assetPrice = new Double(0);
       }
       
       String acqDateStr =  f.getAcqDate();       
       Long acqDate = null;
       if(acqDateStr !=null && !acqDateStr.trim().equals("") && !emptyValue.equals(acqDateStr))
       {
    	   acqDate = new Long(com.adventnet.servicedesk.common.DateTime.dateInLong(acqDateStr,"yyyy-MM-dd"));
       }       

      String expDateStr = f.getExpDate();
      Long expDate = null;
      if (expDateStr != null && !expDateStr.trim().equals("") && !emptyValue.equals(expDateStr) )
	  {
		  expDate = new Long(com.adventnet.servicedesk.common.DateTime.dateInLong(expDateStr,"yyyy-MM-dd")); 
	  }	  
	  String warrantyExpDateStr = f.getWarrantyExpDate();
	  Long warrantyExpDate = null;
	  if (warrantyExpDateStr != null && !warrantyExpDateStr.trim().equals("") && !emptyValue.equals(warrantyExpDateStr) )
	  {
		  warrantyExpDate = new Long(com.adventnet.servicedesk.common.DateTime.dateInLong(warrantyExpDateStr,"yyyy-MM-dd")); 
	  }
       
       Long vendorID = null;
       String vendorIdStr = f.getVendorID();
       // "0" and "(empty)" both mean no vendor; they end up clearing VENDORID below.
       if(vendorIdStr !=null && !vendorIdStr.trim().equals("") && !vendorIdStr.trim().equals("0") && !emptyValue.equals(vendorIdStr))
       {
    	   vendorID = new Long(vendorIdStr);
       }
       
       Long newCompId = null;
       if (newComponentId !=null && !newComponentId.trim().equals("0"))
       {
           newCompId = new Long(newComponentId);
       }
        
       Long regionId = null;
       if (region != null && !region.trim().equals("") && !region.trim().equals("0"))
       {
    	   regionId = new Long(region);
       }
       
       Long siteId = null;
       // "0" and "-1" both mean no site, so the location row gets a null SITEID.
       if (site != null && !site.trim().equals("") && !site.trim().equals("0") 
    		   					&&!site.trim().equals("-1"))
       {
    	   siteId = new Long(site);
       }
       
       // Read before the location row is changed so the site-change test further down compares
       // against the stored site.
       Long previousSite =null;
       Criteria previousSiteCr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetID, 0);
       DataObject resLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", previousSiteCr);
       if (resLocationDO.containsTable("ResourceLocation"))
       {
    	   previousSite = (Long) resLocationDO.getFirstValue("ResourceLocation","SITEID");    	   
       }	   
	
       Long assetStateId = null;
       if (assetState != null && !assetState.trim().equals("") && !assetState.trim().equals("0"))
       {
    	   assetStateId = new Long(assetState);
       }
       
       try
       {
            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, 0);
            DataObject assetDO = DataAccessUtil.getInstance().getForPersonality("Resources", criteria);
            
            // Merged into assetDO so that resetting the expiry notification flags is carried in
            // the same object as the asset row.
            DataObject assetNotificationObject = getAssetNotifObject(assetID.toString());
            
            if (assetNotificationObject!= null && assetNotificationObject.containsTable("AssetNotificationsStatus")) {
                assetDO.merge(assetNotificationObject);
            }
            
            logger.log(Level.INFO, " criteria " + criteria);
            logger.log(Level.FINE, " assetDO "+assetDO);

            if(!assetDO.containsTable("Resources"))
            {
               Exception e = new Exception("The asset details does not exist in the system.  Probably could have been deleted.");
               throw e;
            }

            Row resourceRow = assetDO.getFirstRow("Resources");
            Row notifRow = null;
            if (assetDO.containsTable("AssetNotificationsStatus"))
            {
                notifRow = assetDO.getFirstRow("AssetNotificationsStatus");       
            }

            if(assetName != null)
            {
                resourceRow.set("RESOURCENAME", assetName.trim());
            }
            if(assetTag != null)
            {
                resourceRow.set("ASSETTAG", assetTag );
            }
            if(assetSerialNo != null)
            {
                resourceRow.set("SERIALNO", assetSerialNo);
            }

            // A null barcode leaves barcodes alone. An empty barcode deletes an existing one. A
            // non-empty barcode updates the existing row or creates a new one.
            if(assetBarCode != null)
            {
               if(assetDO.containsTable("Barcodes") && !"".equals(assetBarCode)){
            	   Row barcodeRow = assetDO.getFirstRow("Barcodes"); 
            	   barcodeRow.set("BARCODE", assetBarCode);
            	   assetDO.updateRow(barcodeRow);
               }else if(assetDO.containsTable("Barcodes") && "".equals(assetBarCode)){
            	   Row barcodeRow = assetDO.getFirstRow("Barcodes"); 
            	   assetDO.deleteRow(barcodeRow);
               }else if(!"".equals(assetBarCode)){
                Row barcodeRow =new Row("Barcodes");
                barcodeRow.set("BARCODE",assetBarCode);
                // Links the resource to the new barcode row through the BARCODEID held by that
                // row.
                resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
                assetDO.addRow(barcodeRow);
               }
            }

            // Checkbox semantics: any submitted value, even an empty one, marks the asset
            // personal; only absence clears it.
            if(isPersonal != null)
            {
                resourceRow.set("ISPERSONAL",true);
	    }
	    else
	    {
                resourceRow.set("ISPERSONAL",false);
	    }
            Long oldComponentId = (Long) resourceRow.get("COMPONENTID");
            
            // A parsed date wins. "(empty)" or an empty string clears the column, and null leaves
            // it as stored.
            if(acqDate != null && !emptyValue.equals(acqDateStr))
            {
            	resourceRow.set("ACQUISITIONDATE", acqDate);
            }
            else if (emptyValue.equals(acqDateStr) || "".equals(acqDateStr) )
            {
				resourceRow.set("ACQUISITIONDATE", null);
			}
            
            if (expDate != null && ! emptyValue.equals(expDateStr))
            {
            	// The stored expiry must be read before EXPIRYDATE is overwritten. The
            	// notification flag is reset only when the date actually changes, so an unchanged
            	// date does not re-send the expiry notice.
            	if(notifRow != null)
            	{
            		Long currentExpiryDate = (Long) resourceRow.get("EXPIRYDATE");
            		if(currentExpiryDate == null || !expDate.equals(currentExpiryDate))
            		{
            			notifRow.set("ASSETEXPIRYNOTIFICATIONSTATUS", false);
            		}
            	}
            	resourceRow.set("EXPIRYDATE", expDate);
            }
            else if (emptyValue.equals(expDateStr) || "".equals(expDateStr))
            {
            	resourceRow.set("EXPIRYDATE",null);
            }
            
            if(vendorID != null && !emptyValue.equals(vendorIdStr))
            {
            	resourceRow.set("VENDORID", vendorID);
            }
            else if (emptyValue.equals(vendorIdStr) || "0".equals(vendorIdStr))
            {
            	resourceRow.set("VENDORID",null);
            }
            
            if (warrantyExpDate != null && !emptyValue.equals(warrantyExpDateStr))
            {
            	// Same rule as the expiry date: reset the warranty notification only when the
            	// stored value differs.
            	if(notifRow != null)
            	{
            		Long currentWarrantyExp = (Long) resourceRow.get("WARRANTYEXPIRY");
            		if(currentWarrantyExp == null || !warrantyExpDate.equals(currentWarrantyExp))
            		{
                		notifRow.set("WARRANTYEXPIRYNOTIFICATIONSTATUS", false);
            		}
            	}
            	resourceRow.set("WARRANTYEXPIRY",warrantyExpDate);
            }
            else if (emptyValue.equals(warrantyExpDateStr) || "".equals(warrantyExpDateStr))
            {
            	resourceRow.set("WARRANTYEXPIRY", null);
            }

            assetDO.updateRow(resourceRow);
            
            if(notifRow != null)
            {
            	assetDO.updateRow(notifRow);
            }
            
            if(newCompId.intValue() != oldComponentId.intValue())
            {
                updateComponentId(assetDO, newCompId, oldComponentId);
            }
            else
            {
                // The component is unchanged, so for switch, router and printer types the
                // type-specific details are refreshed instead.
                String componentType = getInstance().getComponentType(oldComponentId);

                if (componentType != null && (componentType.equals(getEditedProductType("Switch")) || componentType.equals(getEditedProductType("Router")) || componentType.equals(getEditedProductType("Printer"))))
                {
                    updateAssetByComponentType(assetDO, componentType);
                }
            }
            
            // Without a state on the form's asset-state field, the resource state field decides; a
            // non-numeric value there throws.
            if(assetStateId == null){
                                assetStateId = f.getResourceState() == null ? null : Long.valueOf(Long.parseLong(f.getResourceState()));
                        }            
           
            // A disposed asset loses its network info, and the IP update below is skipped for it.
            if(assetStateId != null && assetStateId.longValue() == (ResourceStateInfoUtil.getInstance().getDisposedStateID()).longValue())
            {
                removeNetworkInfo(assetID);
            }  
            if(ipAddress != null && assetStateId != null && assetStateId.longValue() != (ResourceStateInfoUtil.getInstance().getDisposedStateID()).longValue())
            {
                DataObject netObject = DataAccessUtil.getInstance().get("NetworkInfo", new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"),assetID , 0));
                ArrayList array = new ArrayList();

                // Element 0 is the new IP and element 1 the stored one. "-" stands for no
                // NetworkInfo row yet.
                array.add(ipAddress[0]);
                if(!netObject.containsTable("NetworkInfo"))
                {
                    array.add("-");
                }
                else
                {
                    Row nwRow = netObject.getFirstRow("NetworkInfo");
                    array.add((String)nwRow.get("IPADDRESS"));
                }
                // Only the first comma-separated entry is compared, e.g. "a,b" against "a" records
                // no CI history, while "c" against "a" does.
                if(!((String)array.get(0)).split(",")[0].equals(((String)array.get(1)).split(",")[0]))
                {
                    Long ciID = CMDBUtil.getInstance().getConfigurationItemID(assetID);
                    DataObject dObj = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciID, "NetworkInfo", 2, null, array, f.getCiHistoryId());
                    DataObject ciHisDetailsDO = f.getCiHisDetailsDO();
                    if(dObj != null && !dObj.isEmpty() && ciHisDetailsDO != null)
                    {
                         ciHisDetailsDO.merge(dObj); 
                         f.setCiHisDetailsDO(ciHisDetailsDO);
                    }
                }

                // A new NetworkInfo row joins assetDO. An existing one is written at once through
                // ResourcesUtil, since netObject is not part of assetDO.
                if(!netObject.containsTable("NetworkInfo"))
                {
                    Row nwRow = new Row("NetworkInfo");
                    nwRow.set("WORKSTATIONID", assetID);
                    nwRow.set("IPADDRESS", ipAddress[0] );
                    assetDO.addRow(nwRow);
                }
                else
                {
                    Row nwRow = netObject.getFirstRow("NetworkInfo");
                    nwRow.set("IPADDRESS", ipAddress[0]);
                    netObject.updateRow(nwRow);
                    ResourcesUtil.getInstance().update(netObject);
                }
                assignValuesInCommaSeparated(assetDO, resourceRow, "IPADDRESSES", ipAddress);     
            }
            // Only the "Purchase Cost" factor is touched. A new cost row is dated with the current
            // time, and an existing row keeps its date.
            if (assetPrice != null)
            {
                Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                Criteria criteria_costFactor = new Criteria( Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),costFactorId,0);
                Iterator costFactorRows = assetDO.getRows("ResourceCost",criteria_costFactor);
                if(costFactorRows.hasNext())
                {
                    Row resourceCostRow = (Row)costFactorRows.next();
                    resourceCostRow.set("COST",assetPrice);
                    assetDO.updateRow(resourceCostRow);
                }
                else
                {
                    Row resourceCostRow = new Row("ResourceCost");
                    resourceCostRow.set("RESOURCEID",assetID); 
                    resourceCostRow.set("RESOURCECOSTFACTORID",costFactorId); 
                    resourceCostRow.set("COST",assetPrice);
                    resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                    assetDO.addRow(resourceCostRow);
                }
            }

            if(assetDO.containsTable("ResourceLocation"))
            {
                Row resourceLocationRow = assetDO.getFirstRow("ResourceLocation");

                        // Region is always derived from the site, so it is null whenever the site
                        // is. Location is kept unless a real value is given.
                        resourceLocationRow.set("SITEID",siteId);
                        resourceLocationRow.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(siteId));
                        if (location != null && !emptyValue.equals(location))
                        {
                            resourceLocationRow.set("LOCATION", location);
                        }

                assetDO.updateRow(resourceLocationRow);
            }
            else
            {
                Row resourceLocationRow = new Row("ResourceLocation");
                        resourceLocationRow.set("SITEID",siteId);
                        resourceLocationRow.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(siteId));
                        resourceLocationRow.set("RESOURCEID",assetID);
                                                if (location != null && !emptyValue.equals(location))
                                                {
                                                resourceLocationRow.set("LOCATION", location);
                                                }
                assetDO.addRow(resourceLocationRow);
            }
            
            
			Vector assetIDs = new Vector();
		    assetIDs.add(assetID.toString());
		  
			// update site only when site change happens
			if ((previousSite != null && ((siteId != null && siteId.intValue() != previousSite.intValue()) || siteId == null)) || (previousSite == null && siteId != null))
			{
			  handleSiteChange(assetID, siteId, previousSite, false, true);
			}
			
			//Editing UDF asset fields
            if (udfVector.size() > 0) 
	    {   	
                updateAssetDefaultUDFFieldsInForm(f,assetDO,"Resource_Fields", udfVector, false);
                ServiceDeskUtil.getInstance().insertUDFProps((com.adventnet.servicedesk.asset.form.AssetDefForm)f, assetDO, resourceRow.get("RESOURCEID"), udfVector,"Resource_Fields", false);
            }
	

            logger.log(Level.INFO, " ********************************************* ");
            logger.log(Level.INFO, " assetDO "+assetDO);
            logger.log(Level.INFO, " --------------------------------------------- ");
           
            returnDO = assetDO;

       }
       catch (DataAccessException dae)
       {
            // Rolled back on any failure before the original exception propagates to the caller.
            rollback();
            throw dae;
       }
       catch (Exception e)
       {
            rollback();
            throw e;
       }
            
        return returnDO;
        
    }
      
    /**
     * Returns null, after logging a warning, when the ID is not numeric; callers must check for
     * null before merging.
     */
    private DataObject getAssetNotifObject(String resIdStr) throws Exception {
        Long resId = null;
        try {
            resId = new Long(resIdStr);
        } catch(Exception e) {
            logger.log(Level.WARNING, "The asset ID passed as parameter "+resIdStr+" is invalid.");
            return null;
        }

        DataObject notifObj = DataAccessUtil.getInstance().get("AssetNotificationsStatus", new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), resId, 0));

        return notifObj;
    }
}
