package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers that apply edits from the asset form to the asset's DataObject. Rows are changed in
 * memory and written by ResourcesUtil inside a user transaction.
 */
public class AssetUtil {

    /**
     * Form value that means "clear this field", unlike null, which leaves the stored value as it
     * is.
     */
    private String emptyValue = "(empty)";
    private static Logger logger;

    /**
     * Applies the form to one asset. The Resources data, cost, location, custom fields and CI
     * details go in one transaction. A state, owner or association change follows in its own
     * transaction. If the asset ID does not parse, the method returns with no message. If a later
     * step throws, the open transaction is rolled back and the exception is rethrown.
     */
    public void updateAssetDetails (AssetDefForm f, HttpServletRequest request, Vector udfVector) 
    throws DataAccessException,Exception {
        Long assetID = null;
        try{
        //sanity check
        assetID=new Long(f.getAssetID());
        }catch(Exception ex) {
            return;
        }
        if (assetID==null) {
            return;
        }

        String assetName=f.getAssetName();
        String assetTag=f.getAssetTag();
        String assetSerialNo=f.getAssetSerialNo();
        String assetBarCode=f.getAssetBarCode();
        f.getOwnerType();
        String assetState=f.getAssetState();
        String newComponentId = f.getComponentID();
        Double assetPrice=null;
        String region = f.getRegion();
		String site =  f.getSite();
		String location = f.getLocation();
        if(f.getAssetPrice()!=null && !f.getAssetPrice().equals("")) {
            assetPrice=new Double(f.getAssetPrice());
        }
        
        String acqDateStr=f.getAcqDate();
        Long acqDate=null;
        if(acqDateStr!=null && !acqDateStr.trim().equals("")) {
            acqDate=new Long(DateTime.dateInLong(acqDateStr, "yyyy-MM-dd"));
        }
        
        String expDateStr=f.getExpDate();
        Long expDate=null;
        if(expDateStr!=null && !expDateStr.trim().equals("")) {
            expDate=new Long(DateTime.dateInLong(expDateStr, "yyyy-MM-dd"));
        }
        
	//adding warranty expiry date
	String warrantyExpDateStr = f.getWarrantyExpDate();
	Long warrantyExpDate = null;
	if(warrantyExpDateStr!=null && !warrantyExpDateStr.trim().equals("") && !emptyValue.equals(warrantyExpDateStr) )
	{
	    warrantyExpDate =new Long(DateTime.dateInLong(warrantyExpDateStr, "yyyy-MM-dd"));
	}
	
        Long vendorID=null;
        String vendorIdStr=f.getVendorID();
        if(vendorIdStr!=null && !vendorIdStr.trim().equals("") && !vendorIdStr.trim().equals("0") && !emptyValue.equals(vendorIdStr)) {
            vendorID=new Long(vendorIdStr);
        }
        
        Long newCompId = null;
        if(newComponentId!=null && !newComponentId.trim().equals("0")) {
            newCompId = new Long(newComponentId);
        }
	
	Long regionId =null;
	if(region!=null && !region.trim().equals("") && !region.trim().equals("0"))
	{
		regionId = new Long(region);
	}
	Long siteId =null;
	// "-1" counts as no site here, like blank and "0". Other negative values still parse, are
	// stored in ResourceLocation, and are only mapped to null before the ownership calls.
	if(site!=null && !site.trim().equals("") && !site.trim().equals("0") && !site.trim().equals("-1"))
	{
		siteId = new Long(site);
	}
        
        // Read before the asset is written so the owner and association handlers get the site the
        // asset had before this edit.
        Long previousSite = null;
        Criteria previousSiteCr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetID, 0);
        DataObject resLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", previousSiteCr);
        if(resLocationDO.containsTable("ResourceLocation")){
            previousSite = (Long)resLocationDO.getFirstValue("ResourceLocation", "SITEID");
        }
	
        Long assetStateId=null;
        if(assetState!=null && !assetState.trim().equals("") && !assetState.trim().equals("0")) {
            assetStateId=new Long(assetState);
        }
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"),
                                                        assetID,0);
            DataObject assetDO = DataAccessUtil.getInstance().getForPersonality("Resources",criteria);
            logger.log(Level.INFO," criteria "+criteria);
            logger.log(Level.INFO," assetDO "+assetDO);
            
            if(assetDO.containsTable("Resources")) {
                Row resourceRow = assetDO.getFirstRow("Resources");
                
                if(assetName!=null) {
                    resourceRow.set("RESOURCENAME", assetName.trim());
                }
                if(assetTag!=null) {
                    resourceRow.set("ASSETTAG",assetTag);
                }

                if(assetSerialNo!=null) {
                    resourceRow.set("SERIALNO", assetSerialNo);
                }
                //For updating barcode                    
                if(assetBarCode!=null) {                    
                    // A non-empty barcode updates the existing row or adds one. An empty one
                    // deletes the existing row. A null barcode leaves barcodes untouched.
                    if(assetDO.containsTable("Barcodes") && !"".equals(assetBarCode)){
                        Row barcodeRow = assetDO.getFirstRow("Barcodes");
                        barcodeRow.set("BARCODE", assetBarCode);                        
                        assetDO.updateRow(barcodeRow);                                                
                    }else if(assetDO.containsTable("Barcodes") && "".equals(assetBarCode)){
                        Row barcodeRow = assetDO.getFirstRow("Barcodes");                        
                        assetDO.deleteRow(barcodeRow);
                    }else if(!"".equals(assetBarCode)){                         
                        Row barcodeRow = new Row("Barcodes");
                        barcodeRow.set("BARCODE", assetBarCode);
                        // Links the resource to the new barcode row, so both rows are written
                        // together with this ID.
                        resourceRow.set("BARCODEID",barcodeRow.get("BARCODEID"));
                        assetDO.addRow(barcodeRow);                        
                    }
                }
                
                // Read before updateComponentId overwrites COMPONENTID, so the old type can still
                // be looked up.
                Long oldComponentId = (Long) resourceRow.get("COMPONENTID");
                // For each date, a parsed value is stored, while "(empty)" or "" clears the
                // column. A null string leaves the stored date.
                if(acqDate!=null && !emptyValue.equals(acqDateStr)) {
                    resourceRow.set("ACQUISITIONDATE", acqDate);
                }else if(emptyValue.equals(acqDateStr)||("".equals(acqDateStr))){
                    resourceRow.set("ACQUISITIONDATE", null);
                }
                if(expDate!=null && !emptyValue.equals(expDateStr)) {
                    resourceRow.set("EXPIRYDATE", expDate);
                }else if(emptyValue.equals(expDateStr) || "".equals(expDateStr)){
                    resourceRow.set("EXPIRYDATE", null);
                }
                if(vendorID!=null && !emptyValue.equals(vendorIdStr)) {
                    resourceRow.set("VENDORID", vendorID);
                }else  if(emptyValue.equals(vendorIdStr)){
                    resourceRow.set("VENDORID", null);
                }
		
		//warranty expiry date
		if(warrantyExpDate!=null && !emptyValue.equals(warrantyExpDateStr)) {
			resourceRow.set("WARRANTYEXPIRY", warrantyExpDate);
		}else if(emptyValue.equals(warrantyExpDateStr) || "".equals(warrantyExpDateStr) ){
			resourceRow.set("WARRANTYEXPIRY", null);
		}
                
                assetDO.updateRow(resourceRow);
                
                // A new component moves the asset to that component. The same component refreshes
                // type data only for Switch, Router and Printer.
                if(newCompId.intValue() != oldComponentId.intValue()) {
                  updateComponentId(assetDO, newCompId, oldComponentId);
                }else {
                    String componentType = getInstance().getComponentType(oldComponentId);
                    if(componentType!=null ){
                        if(componentType.equals(getEditedProductType("Switch"))||componentType.equals(getEditedProductType("Router"))||componentType.equals(getEditedProductType("Printer"))){
                             updateAssetByComponentType(assetDO, componentType);
                        }
                    }
                }
                // Price is applied only when the form has one, so a blank price keeps the stored
                // cost. The first "Purchase Cost" row is updated. With none, a new row is stamped
                // with the current time.
                if(assetPrice!=null) {
                    Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, 0);
                Iterator costFactorRows = assetDO.getRows("ResourceCost", criteria_costFactor);
                if(costFactorRows.hasNext()){
                    Row resourceCostRow = (Row)costFactorRows.next();
                    resourceCostRow.set("COST",assetPrice);
                    assetDO.updateRow(resourceCostRow);
                }else{
                    Row resourceCostRow = new Row("ResourceCost");
                    resourceCostRow.set("RESOURCEID", assetID);
                    resourceCostRow.set("RESOURCECOSTFACTORID",costFactorId);
                    resourceCostRow.set("COST",assetPrice);
                    resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                    assetDO.addRow(resourceCostRow);
                }
            }
		   	// A null location is stored as an empty string.
		   	if(location==null){
			   	location="";
			}
			// Site is always written, so a blank, "0" or "-1" site clears SITEID. The region is
			// derived from the site.
			if(assetDO.containsTable("ResourceLocation")){
				Row resourceLocationRow = assetDO.getFirstRow("ResourceLocation");
                                resourceLocationRow.set("SITEID",siteId);
                                resourceLocationRow.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
				resourceLocationRow.set("LOCATION",location);
				assetDO.updateRow(resourceLocationRow);
			}else{
				Row resourceLocationRow = new Row("ResourceLocation");
				resourceLocationRow.set("RESOURCEID",assetID);
                                resourceLocationRow.set("SITEID",siteId);
                                resourceLocationRow.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
				resourceLocationRow.set("LOCATION",location);
				assetDO.addRow(resourceLocationRow);
			}

			// Custom fields are written only when some were submitted.
			if (udfVector.size()>0){
				ServiceDeskUtil.getInstance().insertUDFProps(f,assetDO,resourceRow.get("RESOURCEID"),udfVector,"Resource_Fields",false);
			}

        //CMDB changes
        if(request != null)
		{

			request.setAttribute("addSrcFieldData", "true");

			HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
	
			// With CMDB off, the request's CI values are replaced by just the CI type for the
			// component and the asset name.
			if(!CMDBUtil.getInstance().isCMDBEnabled(request))
			{
				ciDetailsHash = new HashMap();
				Long ciTypeIdForComp = CMDBUtil.getCITypeIdForComponent(newCompId);
	        	Long ciId = CMDBUtil.getInstance().getConfigurationItemID(assetID);
	        	f.setCiId(ciId+"");
	        	f.setCiName(f.getAssetName());
	        	f.setCiTypeId(ciTypeIdForComp+"");

	        	ciDetailsHash.put("CI_CI_CITYPEID",ciTypeIdForComp+"");
	        	ciDetailsHash.put("CI_CI_CINAME",f.getAssetName());
			}
			f.setAllCIDataHash(ciDetailsHash);
		}
		else
		{
			Long ciTypeIdForComp = CMDBUtil.getCITypeIdForComponent(newCompId);
        	Long ciId = CMDBUtil.getInstance().getConfigurationItemID(assetID);
        	f.setCiId(ciId+"");
        	f.setCiName(f.getAssetName());
        	f.setCiTypeId(ciTypeIdForComp+"");
		}
        // The returned DataObject carries the CI changes, so it must replace assetDO before the
        // write below.
        assetDO = CMDBUtil.getInstance().updateCIDetails(f, assetDO);
	logger.log(Level.INFO," ********************************************* ");
	logger.log(Level.INFO," assetDO "+assetDO);
	logger.log(Level.INFO," --------------------------------------------- ");
        ResourcesUtil.getInstance().getUserTransaction().begin();
        ResourcesUtil.getInstance().update(assetDO);
        ResourcesUtil.getInstance().getUserTransaction().commit();

		// Runs after the commit, outside that transaction.
		AssetCostUtil.getInstance().updateAssetCosts(assetID, true);
                Long userID = ServiceDeskUtil.getInstance().getUserId();
                String stateId = f.getResourceState();
                Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(stateId));
                String isStateChange = f.getIsStateChange();
                // A state change takes precedence over the owner and association handling below.
                // For a state with scanning enabled, only a failure message is added and the state
                // is not changed.
                if(isStateChange != null && isStateChange.equals("true")){
                    Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isScanEnabled(new Long(stateId));
                    if(isOwnerMandatory){
                        ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.listview.modifystate.ownermandatory"), false);                    
                    }
                    else{
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        getInstance().handleState(assetID, new Long(stateId), userID,true);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    }
                }
                else if(stateId!=null && isOwnershipEnabled){                      
                    f.getOwnerType();
                    f.getOwnerID();
                    String isLeased = f.getIsLeased();
                    boolean isLease = false;
                    Long leaseStartLong = null;
                    Long leaseEndLong = null;
                    String assignedType = f.getAssignedType();
                    String user = f.getUser();
                    String department = f.getDepartment();
                    String asset = null;
                    // "0" from the form means no user or no department.
                    if(user!=null && user.equals("0")){
                        user = null;
                    }
                    if(department!=null && department.equals("0")){
                        department = null;
                    }
                    // "Assign" sets an owner. Any other value is handled as an association with
                    // another asset. Lease dates are parsed only when the lease flag is present.
                    if(assignedType.equals("Assign")){
                        if(isLeased != null){
                            String leaseStart = f.getLeaseStart();
                            String leaseEnd = f.getLeaseEnd();
                            leaseStartLong = new Long(DateTime.dateInLong(leaseStart, "yyyy-MM-dd"));
                            leaseEndLong = new Long(DateTime.dateInLong(leaseEnd, "yyyy-MM-dd"));
                            isLease = true;
                        }
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        String tmpSite = null;
                        // Negative site IDs are passed as no site, so -5 becomes null.
                        if(siteId !=null && siteId < 0){
                            tmpSite = null;
                        }
                        else if(siteId !=null){
                            tmpSite = siteId.toString();
                        }
                        getInstance().handleOwnerChange(assetID, new Long(stateId), user, department, tmpSite, isLease, leaseStartLong, leaseEndLong, userID,previousSite, null);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    }
                    else{//association
                        Long tmpSite = null;
                            if(siteId !=null && siteId < 0){
                                tmpSite = null;
                            }
                            else if(siteId !=null){
                                tmpSite = new Long(siteId.longValue());
                            }
                        asset = f.getAsset();                        
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        getInstance().handleAssociationChange(assetID, asset, new Long(stateId), userID,tmpSite,previousSite, null);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    }
                }
        if(request != null)
        {
                String str = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.inventory.assetDefAction.updateSuccess");
    
                ServiceDeskUtil.addSuccessMessage(request, str);
        }
            }
            else {
                // With no Resources row for the ID, nothing is written and only a failure message
                // is added.
                if(request!=null) {
                    String message = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.inventory.assetDefAction.noAsset");
                    logger.log(Level.SEVERE, message+" : {0}", criteria);
    
                    ServiceDeskUtil.addFailureMessage(request,message, false);
                }
            }
        }catch(DataAccessException dae) {
            AssetUtil.rollback();
            throw dae;
        }
        catch(Exception e) {
            AssetUtil.rollback();
            throw e;
        }
    }

    /**
     * Changes COMPONENTID in assetDO only, and the caller writes it. Moving between types drops
     * the SystemInfo row when leaving Workstation or Server. It adds one with the resource ID and
     * name when entering either of them. Server to Workstation does both. The same type falls
     * through to the type-specific refresh.
     */
    public void updateComponentId(DataObject assetDO, Long newComponentId, Long oldComponentId)
    throws Exception
    {
        String newComponentType = getInstance().getComponentType(newComponentId);
        String oldComponentType = getInstance().getComponentType(oldComponentId);

        Row resourceRow = assetDO.getFirstRow("Resources");
        Long resourceId = (Long) resourceRow.get("RESOURCEID");
        String resourceName = (String) resourceRow.get("RESOURCENAME");
        resourceRow.set("COMPONENTID", newComponentId);
        assetDO.updateRow(resourceRow);
        if(!newComponentType.equals(oldComponentType)) {
        
                if(oldComponentType.equals(getEditedProductType("Workstation"))||oldComponentType.equals(getEditedProductType("Server"))) {
                   Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
                   // The SystemInfo rows are merged in so that deleting them becomes part of the
                   // caller's single write.
                   DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", c);
                   assetDO.merge(systemInfoDO);
                   if(assetDO.containsTable("SystemInfo")) {
                       Row systemInfoRow = assetDO.getFirstRow("SystemInfo");
                       assetDO.deleteRow(systemInfoRow);
                   }
                }
                if(newComponentType.equals(getEditedProductType("Workstation"))||newComponentType.equals(getEditedProductType("Server"))) {
                    Row systemInfoRow = new Row("SystemInfo");
                    systemInfoRow.set("WORKSTATIONID", resourceId);
                    // Takes the name from the resource row, which already holds the trimmed new
                    // name set by updateAssetDetails.
                    systemInfoRow.set("WORKSTATIONNAME", resourceName);
                    assetDO.addRow(systemInfoRow);
                }
        }else {
            updateAssetByComponentType(assetDO, newComponentType);
        }
    }

    // Reads the resource row only; no type-specific rows are changed.
    public  void updateAssetByComponentType(DataObject assetDO, String componentType) throws Exception {
        Row resourceRow = assetDO.getFirstRow("Resources");
        Long resourceId = (Long) resourceRow.get("RESOURCEID");
        String resourceName = (String) resourceRow.get("RESOURCENAME");
    }
  
 
}
