package com.adventnet.servicedesk.asset.util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil {

	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

	/**
	 * <B>handleAddAsset</B> method is used to add an asset
	 * @param assetDefForm - form which has the values
	 * @param v - user defined fields of the asset
	 * @param loginID - login id of the user
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject handleAddAsset(AssetDefForm assetDefForm, Vector v, Long loginID) throws Exception
	{
		logger.log(Level.INFO,"Inside handleAddAsset()....");

		DataObject assetDO;
		String assetName = assetDefForm.getAssetName();
		String assetTag = assetDefForm.getAssetTag();
		String assetSerialNo = assetDefForm.getAssetSerialNo();
		String assetBarCode = assetDefForm.getAssetBarCode();
		String componentID = assetDefForm.getComponentID(); //resource type
		String acqDateStr = assetDefForm.getAcqDate();
		String region = assetDefForm.getRegion();
		String site = assetDefForm.getSite();
		String location = assetDefForm.getLocation();
		String isPersonal = assetDefForm.getPersonalCheckbox();

				Long acqDate = null;
				ServiceDeskUtil ui = ServiceDeskUtil.getInstance();
				// Under an MSP license every asset needs a site, so a blank site stops the add
				// before any row is built.
				if(ui.isMSPLicense() && (site == null || site.trim().equals(""))){
					throw new Exception("Site is empty in csv");
				}
				// Dates are read as yyyy-MM-dd, for example 2020-01-31; a blank date leaves its
				// column unset.
				if (acqDateStr != null && !acqDateStr.trim().equals("")) {
					acqDate = new Long(DateTime.dateInLong(acqDateStr, "yyyy-MM-dd"));
				}
				String expDateStr = assetDefForm.getExpDate();
				Long expDate = null;

				if (expDateStr != null && !expDateStr.trim().equals("")) {
					expDate = new Long(DateTime.dateInLong(expDateStr, "yyyy-MM-dd"));
				}
				String warrantyExpDateStr = assetDefForm.getWarrantyExpDate();
				Long warrantyExpDate = null;
				if (warrantyExpDateStr != null && !warrantyExpDateStr.trim().equals("")) {
					warrantyExpDate = new Long(DateTime.dateInLong(warrantyExpDateStr, "yyyy-MM-dd"));
				}
				String allocatedTo = assetDefForm.getOwnerType();
				Long vendorID = null;
				String vendorIdStr =  assetDefForm.getVendorID();

				// A vendor id of "0" means no vendor, so the VENDORID column stays unset.
				if (vendorIdStr != null && !vendorIdStr.trim().equals("") && !vendorIdStr.trim().equals("0")) {
					vendorID = new Long(vendorIdStr);
				}

				Double operationalCost = null;
				Double currentCost = null;
				Double assetPrice =  null;
				// Only an exactly empty string counts as no price; any other text must parse as a
				// double.
				if( assetDefForm.getAssetPrice() != null && ! assetDefForm.getAssetPrice().equals("") ){
					assetPrice = new Double( assetDefForm.getAssetPrice() ).doubleValue( );
					}


				assetDO = ResourcesUtil.getInstance().constructDataObject();
				Row resourceRow = new Row("Resources");

				resourceRow.set("RESOURCENAME", assetName);
				resourceRow.set("ASSETTAG", assetTag);
				resourceRow.set("SERIALNO", assetSerialNo);
				if (assetBarCode != null && !"".equals(assetBarCode)) {
					Row barcodeRow = new Row("Barcodes");
					barcodeRow.set("BARCODE",assetBarCode);
					// Copies the new Barcodes row's BARCODEID into the resource so both rows in
					// this data object point to the same barcode.
					resourceRow.set("BARCODEID",barcodeRow.get("BARCODEID"));
					assetDO.addRow(barcodeRow);
				}
				if(isPersonal!=null)
					resourceRow.set("ISPERSONAL",true);

				if (vendorID != null) {
					resourceRow.set("VENDORID", vendorID);
				}
				if (acqDate != null) {
					resourceRow.set("ACQUISITIONDATE", acqDate);
				}

				if (expDate != null) {
					resourceRow.set("EXPIRYDATE", expDate);
				}

				if (warrantyExpDate != null) {
					resourceRow.set("WARRANTYEXPIRY", warrantyExpDate);
				}
				// componentID must be numeric; a null or non-numeric value throws
				// NumberFormatException and no asset is built.
				Long foo = new Long(componentID);
				resourceRow.set("COMPONENTID", foo);

				Long siteId = null;
				// "0" and "-1" both mean no site, and "0" means no region; anything else must
				// parse as a long.
				if (site != null && !site.trim().equals("") && !site.trim().equals("0") && !site.trim().equals("-1") ) {
					siteId = new Long(site);
				}
				Long regionId = null;
				if (region != null && !region.trim().equals("") && !region.trim().equals("0") ) {
					regionId = new Long(region);
				}

                assetDO.addRow(resourceRow);


				/* inserts into resourcecost table */

				if (assetPrice != null) {
					// Cost rows are written only when a price is given; the total cost starts
					// equal to the purchase price.
					Long resourceCostFactorID = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

					Row resourceCostRow = new Row("ResourceCost");

					resourceCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
					resourceCostRow.set("RESOURCECOSTFACTORID", resourceCostFactorID);
					resourceCostRow.set("COST", new Double(assetPrice));
					resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
					assetDO.addRow(resourceCostRow);

					Row resourceToCostRow = new Row("ResourceToCost");

					resourceToCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
					resourceToCostRow.set("PURCHASECOST", assetPrice);
					resourceToCostRow.set("OPERATIONALCOST", operationalCost);
					resourceToCostRow.set("CURRENTCOST", currentCost);
					resourceToCostRow.set("TOTALCOST", assetPrice);
					assetDO.addRow(resourceToCostRow);
				}

				Row resourceLocationRow = new Row("ResourceLocation");

				resourceLocationRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				if (siteId != null) {
					resourceLocationRow.set("SITEID", siteId);
					// The region on the location row comes from the site, not from the form's
					// region field.
					resourceLocationRow.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
				}
				// A null location is stored as "-".
				if(location!=null)
					resourceLocationRow.set("LOCATION", location);
				else
					resourceLocationRow.set("LOCATION", "-");
				assetDO.addRow(resourceLocationRow);

        String resourceState  	=  assetDefForm.getResourceState();
			// The resource state is required in the same way, and it decides below whether owner
			// rows or a state history row are added.
			Long resourceStateID	=  new Long(resourceState);
			resourceRow.set("RESOURCESTATEID", resourceStateID);
			boolean toAdd = false;
			String[] ipAddress = assetDefForm.getIpAddress();
			// A disposed asset gets no NetworkInfo rows, and IPADDRESSES is assigned from null
			// instead of the form's addresses.
			if(ipAddress!=null && (resourceStateID).longValue()!=(ResourceStateInfoUtil.getInstance().getDisposedStateID()).longValue()) {
				for(int j=0;j<ipAddress.length;j++) {
					String ipAddressStr = ipAddress[j];
					Row nwRow = new Row("NetworkInfo");
					nwRow.set("WORKSTATIONID",resourceRow.get("RESOURCEID"));
					// setStringColumn is called before the || so it runs for every address; once
					// any address is set, toAdd stays true and every later NetworkInfo row is
					// added too.
					toAdd = setStringColumn(nwRow,"IPADDRESS",ipAddressStr) || toAdd;
					addIfNeeded(assetDO, nwRow,toAdd);
				}
				assignValuesInCommaSeparated(assetDO, resourceRow,"IPADDRESSES",ipAddress);
			}
			else {
				assignValuesInCommaSeparated(assetDO, resourceRow,"IPADDRESSES",null);
			}


		assetDefForm.getIsLeased();
		boolean isLease = false;
		String leaseStart = assetDefForm.getLeaseStart();
		String leaseEnd = assetDefForm.getLeaseEnd();

		logger.log(Level.INFO,"IsLease : {0}, Lease start : {1}, Lease end : {2}", new Object[]{assetDefForm.getIsLeased(), leaseStart, leaseEnd});


		// v must not be null; user defined fields are inserted only when it holds at least one
		// entry.
		if (v.size() > 0)
		{
			ServiceDeskUtil.getInstance().insertUDFProps(assetDefForm, assetDO, resourceRow.get("RESOURCEID"), v, "Resource_Fields" ,true );
		}
		logger.log(Level.INFO," ********************************************* ");
		logger.log(Level.INFO," allocatedTo "+allocatedTo);
		logger.log(Level.INFO," assetDO "+assetDO);
		logger.log(Level.INFO," --------------------------------------------- ");

			String str = resourceState;
  		Boolean isOwnershipEnabled= ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(str));
			resourceRow.set("RESOURCESTATEID", resourceStateID);
			// When ownership is enabled the owner rows take the place of the state history row; a
			// mandatory owner with no ResourceOwner row aborts the add.
			if(isOwnershipEnabled) {
			        Boolean isOwnerMandatory=ResourceStateInfoUtil.getInstance().isOwnershipMandatory(new Long(str));
				DataObject ownerDO = getOwnerDetails(assetDefForm,loginID,resourceRow);
				if(isOwnerMandatory && (!ownerDO.containsTable("ResourceOwner"))) {
					new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					throw new Exception("Asset state has mandated the ownership");
				}
				assetDO.merge(ownerDO);
			} else {
					/* inserts into resourceStateHistory table */
					Row resourceStateHistoryRow = new Row("ResourceStateHistory");

					resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
					resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateID);
					resourceStateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
					resourceStateHistoryRow.set("USERID", loginID);
					assetDO.addRow(resourceStateHistoryRow);
				}

		Long resourceType = new Long(assetDefForm.getComponentID());
		getInstance().getComponentType(resourceType);
		boolean isITResource = getInstance().isITResource(new Long(componentID));
		DataObject returnDo = assetDO;
        // For IT resources the returned data object is the one checkLicenseAndaddWorkstation gives
        // back, not assetDO itself.
        if(isITResource){ 
	        returnDo = checkLicenseAndaddWorkstation(assetDO);
        }
		return returnDo;
	}
	
	/**
	 * <B>getAsArrayList</B> method is used to set the values of the given table as an arraylist in HttpServletRequest object
	 * @param hash - values to be set
	 * @param request - HttpServletRequest object
	 * @param arrayName - key for the arraylist object
	 */
	public void getAsArrayList(Hashtable hash, HttpServletRequest request, String arrayName) {
	    ServiceDeskUtil.getAsArrayList(hash,request,arrayName);
	}
	
	/**
	 * <B>setAllocateTo</B> method is used to set allocate option choices in HttpServletRequest object
	 * @param request - HttpServletRequest object
	 * @param arrayName - key for the arraylist object
	 */
	public void setAllocateTo(HttpServletRequest request, String arrayName, Long orgID) throws Exception {
		ArrayList arrayList = new ArrayList();		
		Hashtable hash = null;
		String[] allocateTypes = {"Workstation","User","Department"};
		CommonListForm f = null;
		for(int i=0;i<allocateTypes.length;i++){
			// Department and Workstation are offered only when at least one exists, while User is
			// always offered.
			if (allocateTypes[i].equals("Department")){
				hash = ServiceDeskUtil.getInstance().getOrgDepartments();
				if (hash.size() > 0){
					f = new CommonListForm();
					f.setName(allocateTypes[i]);
					f.setId(allocateTypes[i]);					
					arrayList.add(f);
				}
			} else if (allocateTypes[i].equals("Workstation")){
				hash = AssetUtil.getInstance().getAllWorkstation();
				if (hash.size() > 0){
					f = new CommonListForm();
					f.setName(allocateTypes[i]);
					f.setId(allocateTypes[i]);					
					arrayList.add(f);	
				}
			} else {					
				f = new CommonListForm();
				f.setName(allocateTypes[i]);
				f.setId(allocateTypes[i]);					
				arrayList.add(f);					
			}
		}
		f = new CommonListForm();
		// The prompt text is looked up for the request's locale.
		String label = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.inventory.assetDefAction.chooseAllocateToMsg");
		f.setName(label);
		f.setId("0");
		// The prompt with id "0" goes first, so with no departments the list reads: prompt,
		// Workstation, User.
		arrayList.add(0,f);
		
		request.setAttribute(arrayName,arrayList);
	}

}
