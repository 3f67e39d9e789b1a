package com.calvodex.servicedesk.api.cmdb.ci;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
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

public class CIExecutor {

    /**
     * Marker a client sends to clear a field rather than leave it unchanged.
     */
    private String emptyValue = "(empty)";
    /**
     * Must be set before updateAssetFormDetails runs, because every label is looked up through it.
     */
    private APIResourceBundle bnd = null;

    /**
     * Builds the update form for an existing CI's asset from API values keyed by localized labels
     * (mainColumns) and from rows already stored (dObj). The rule for each field is that a
     * supplied label wins, the "(empty)" marker clears the field, and an absent label keeps the
     * stored value. Each handled label is removed from mainColumns so that it is not passed on
     * again as an additional field.
     */
    private void updateAssetFormDetails(AssetDefForm form, DataObject dObj, HashMap<String,ArrayList> subColumns) throws SDPAPIException {

        try{
            Map<String,String> mainColumns = form.getAllCIDataHash();
            // Both the CI and the Resources rows must be present in dObj, because their values are
            // read without null checks.
            Row cirow = dObj.getFirstRow("CI");//NO I18N
            Row resrow = dObj.getFirstRow("Resources");//NO I18N

            // This flag is carried in the map to addAdditionalFields and back into the form.
            mainColumns.put("addSrcFieldData","true");//NO I18N
            // Name resolution order: the trimmed common name label, then the CI name column label,
            // then the stored CINAME.
            String ciNameLabel = bnd.getString("sdp.common.name").trim();
            if(mainColumns.get(ciNameLabel)!=null){
                form.setAssetName(mainColumns.get(ciNameLabel));
            }else{
                ciNameLabel = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName");
                if(mainColumns.get(ciNameLabel)!=null){
                    form.setAssetName(mainColumns.get(ciNameLabel));
                }else{
                    form.setAssetName(cirow.get("CINAME").toString());//NO I18N
                }
            }

            /**
             * The product of an existing asset cannot be changed here
             */
            String productLabel = bnd.getString("sdp.inventory.viewAssets.listView.product");
            // Any value under a product label, even "(empty)", rejects the request with 3022.
            if(mainColumns.get(productLabel)!=null){
                Object args[] = new Object[1];
                args[0] = productLabel;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.change"), 3022);
            }

            productLabel = bnd.getString("sdp.inventory.detailAsset.productName");
            if(mainColumns.get(productLabel)!=null){
                Object args[] = new Object[1];
                args[0] = productLabel;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.change",args), 3022);
            }

            form.setComponentID(resrow.get("COMPONENTID").toString());//NO I18N

            /**
             * Updating Asset Tag
             */
            String assetTag = bnd.getString("sdp.inventory.detailAsset.assetTag");
            // Falls back to the resource tag label when the asset tag label is not supplied.
            if(mainColumns.get(assetTag)==null){
                assetTag = bnd.getString("sdp.inventory.detailAsset.resTag");
            }

            String assetSerialNo = bnd.getString("sdp.inventory.asset.org.serialnumber");
            String assetBarCode = bnd.getString("sdp.inventory.detailAsset.barCode");

            // "(empty)" clears the tag to an empty string, and an absent label keeps the stored
            // tag.
            if(mainColumns.get(assetTag)!=null){
                if(!emptyValue.equals(mainColumns.get(assetTag))){
                    form.setAssetTag(mainColumns.get(assetTag));
                }else{
                    form.setAssetTag("");//NO I18N
                }
                mainColumns.remove(assetTag);
            }else if(resrow.get("ASSETTAG")!=null){
                form.setAssetTag(resrow.get("ASSETTAG").toString());//NO I18N
            }

            if(mainColumns.get(assetSerialNo)!=null){
                if(!emptyValue.equals(mainColumns.get(assetSerialNo))){
                    form.setAssetSerialNo(mainColumns.get(assetSerialNo));
                }else{
                    form.setAssetSerialNo("");//NO I18N
                }
                mainColumns.remove(assetSerialNo);
            }else if(resrow.get("SERIALNO")!=null){
                form.setAssetSerialNo(resrow.get("SERIALNO").toString());//NO I18N
            }

            if(mainColumns.get(assetBarCode)!=null){
                if(!emptyValue.equals(mainColumns.get(assetBarCode))){
                    form.setAssetBarCode(mainColumns.get(assetBarCode));
                }else{
                    form.setAssetBarCode("");//NO I18N
                }
                mainColumns.remove(assetBarCode);
            }else if(resrow.get("BARCODEID")!=null){
                // The stored barcode text lives in the Barcodes table, and the resource row only
                // holds its ID.
                form.setAssetBarCode((String)dObj.getFirstValue("Barcodes", "BARCODE"));//NO I18N
            }

            /**
             *  Updating Asset Price
             */
            String purchaseCost = bnd.getString("sdp.inventory.detailAsset.purchaseCost");
            if(mainColumns.get(purchaseCost)==null){
                purchaseCost = bnd.getString("sdp.inventory.detailAsset.totalcost");
            }
            if(mainColumns.get(purchaseCost)!=null){
                try{
                    if(emptyValue.equals(mainColumns.get(purchaseCost))){
                        form.setAssetPrice("0.0");//NO I18N
                    }else if(mainColumns.get(purchaseCost)!=null && new Double(mainColumns.get(purchaseCost))>0){
                        form.setAssetPrice(mainColumns.get(purchaseCost));
                    }
                }catch (Exception exp) {
                    Object args[] = new Object[2];
                    args[0] = purchaseCost;
                    args[1] = mainColumns.get(purchaseCost)+"";
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",args), 3020);
                }
                mainColumns.remove(purchaseCost);
            }else if(dObj.containsTable("ResourceCost")){//NO I18N
                Row resCost = dObj.getFirstRow("ResourceCost");//NO I18N
                form.setAssetPrice(resCost.get("COST").toString());//NO I18N
            }

            /**
             * Updating Vendor
             */
            String vendorName = bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor");
            if(mainColumns.get(vendorName)!=null){
                if(!emptyValue.equals(mainColumns.get(vendorName))){
                    Long vendorId = getVendor(mainColumns.get(vendorName));
                    if(vendorId!=null){
                        form.setVendorID(vendorId.toString());
                    }else if(mainColumns.get(vendorName)!=null){
                        Object[] param = new Object[1];
                        param[0] = mainColumns.get(vendorName)+"";
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound",param), 3021);
                    }
                }else{
                    // Unlike the other fields, the "(empty)" marker itself is passed on as the
                    // vendor ID.
                    form.setVendorID(emptyValue);//NO I18N
                }
                mainColumns.remove(vendorName);
            }else if(resrow.get("VENDORID")!=null){
                form.setVendorID(resrow.get("VENDORID").toString());
            }

            /**
             * Updating Acquisition Date,Warranty Date, Expiry Date
             */
            String acqDate = bnd.getString("sdp.inventory.detailAsset.acquisitionDate");
            String warrantyExpDate = bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate");
            String expiryDate = bnd.getString("sdp.inventory.detailAsset.expiryDate");

            if(mainColumns.get(warrantyExpDate)!=null){
                // Supplied dates go through validateDateFormat. Stored dates are epoch
                // milliseconds formatted as yyyy-MM-dd in the JVM's default time zone, and a value
                // of 0 or below is left unset.
                form.setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(warrantyExpDate)));
            }else if(resrow.get("WARRANTYEXPIRY")!=null){
                Long warrantyExpiryDate = new Long(resrow.get("WARRANTYEXPIRY").toString());
                if(warrantyExpiryDate>0){
                    form.setWarrantyExpDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(warrantyExpiryDate)));
                }
            }
            if(mainColumns.get(expiryDate)!=null){
                form.setExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(expiryDate)));
            }else if(resrow.get("EXPIRYDATE")!=null){
                Long expDate = new Long(resrow.get("EXPIRYDATE").toString());
                if(expDate>0){
                    form.setExpDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expDate)));
                }
            }
            if(mainColumns.get(acqDate)!=null){
                form.setAcqDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(acqDate)));
            }else if(resrow.get("ACQUISITIONDATE")!=null){
                Long acquisitionDate = new Long(resrow.get("ACQUISITIONDATE").toString());
                if(acquisitionDate>0){
                    form.setAcqDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(acquisitionDate)));
                }
            }
            mainColumns.remove(warrantyExpDate);
            mainColumns.remove(expiryDate);
            mainColumns.remove(acqDate);

            /**
             * Updating Location
             */
            String location = bnd.getString("sdp.inventory.detailAsset.Location");
            if(mainColumns.get(location)!=null){
                if(!emptyValue.equals(mainColumns.get(location))){
                    form.setLocation(mainColumns.get(location));
                }else{
                    form.setLocation("");//NO I18N
                }
            }else if(dObj.containsTable("ResourceLocation")){//NO I18N
                Row resloc = dObj.getFirstRow("ResourceLocation");//NO I18N
                if(resloc.get("LOCATION")!=null){//NO I18N
                    form.setLocation(resloc.get("LOCATION").toString());
                }
            }
            mainColumns.remove(location);

            /**
             * Updating Resource State
             */
            Long resourceStateId = null;
            String resourceState = bnd.getString("sdp.inventory.detailAsset.AssetState");
            Long newUserId = null;
            if(mainColumns.get(resourceState)!=null){
                // "(empty)" for the state means resetting it to "In Store".
                if(emptyValue.equalsIgnoreCase(mainColumns.get(resourceState))){
                    mainColumns.put(resourceState,"In Store");//NO I18N
                }
                try{
                    resourceStateId = CommonAssetUtil.getInstance().getAssetStateId(mainColumns.get(resourceState));
                }catch (Exception exp) {
                    Object[] param = new Object[1];
                    param[0] = resourceState;
                    throw new SDPAPIException(bnd.getString("sdp.api.validation.mandatory.customize.notfound",param), 3021);
                }
                Boolean isStateChange = false;
                // A null state JSON means ownership is not mandatory.
                JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
                Boolean isOwnershipMandatory = false;
                if(stateJSON !=null) {
                    isOwnershipMandatory= stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
                }

                ArrayList noOfRecords = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
                // With no ownership row, the request is treated as a plain state change unless the
                // target state requires an owner.
                if(noOfRecords==null || noOfRecords.size()==0){
                     if(isOwnershipMandatory){
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
                     }
                    isStateChange = true;
                }else if(noOfRecords.size()>1){
                    // More than one ownership row is rejected.
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
                }
                if(!isStateChange){
                    Properties ownerInfo = (Properties)noOfRecords.get(0);
                    String user = bnd.getString("sdp.inventory.resource.state.user");
                    String department = bnd.getString("sdp.inventory.resource.state.department");
                    String asset = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");

                    //checking user/department
                    if((ownerInfo.getProperty(user)!=null && !ownerInfo.getProperty(user).trim().equals("")) || (ownerInfo.getProperty(department)!=null && !ownerInfo.getProperty(department).trim().equals(""))){
                        form.setAssignedType("Assign");
                        // This lookup also runs when only a department is given. A null userId is
                        // an error only when a user name was actually supplied.
                        Long userId = ServiceDeskUtil.getInstance().getUserID(ownerInfo.getProperty(user));
                        //setting userId and deptId
                        if(userId!=null){
                            newUserId = userId;
                            form.setUser(userId.toString());
                        }else if(ownerInfo.getProperty(user)!=null && !ownerInfo.getProperty(user).trim().equals("")){
                            Object[] arg1 = new Object[1];
                            arg1[0] = ownerInfo.getProperty(user)+"";
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.unknown.specified", arg1), 3020);
                        }
                        String deptName = ownerInfo.getProperty(department);
                        if(deptName!=null){
                            // The department is resolved together with the site given in the same
                            // ownership row.
                            Long deptId = AssetUtil.getInstance().getDepartmentId(deptName,ownerInfo.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));
                            if(userId!=null && deptId!=null){
                                Long userDeptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                                // A user with no department becomes -1, so any resolved department
                                // fails the match and raises 3020.
                                userDeptId = userDeptId==null?-1:userDeptId;
                                if(userDeptId.longValue() != deptId.longValue()){
                                    Object[] arg1 = new Object[2];
                                    arg1[0] = ownerInfo.getProperty(user)+"";
                                    arg1[1] = deptName;
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept",arg1), 3020);
                                }
                            }
                            if(deptId!=null){
                                form.setDepartment(deptId.toString());
                            }else if(deptId == null && (ownerInfo.getProperty(department)!=null && !ownerInfo.getProperty(department).trim().equals(""))){
                                Object[] arg1 = new Object[1];
                                arg1[0] = ownerInfo.getProperty(department)+"";
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error", arg1), 3020);
                            }
                        }else{
                            // Without a department column, the user's own department is used when
                            // one exists.
                            if(userId!=null){
                                Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                                if(deptId!=null){
                                    form.setDepartment(deptId.toString());
                                }
                            }
                        }
                    }else if(ownerInfo.getProperty(asset)!=null && !ownerInfo.getProperty(asset).trim().equals("")){
                        /**
                         * Checking Asset
                         */
                        form.setAssignedType("Associate");
                        // The associated asset must resolve to an existing resource ID, otherwise
                        // 3021 is raised.
                        Long resId = AssetUtil.getInstance().getResourceID(ownerInfo.getProperty(asset));
                        if(resId ==null){
                            Object[] arg1 = new Object[1];
                            arg1[0] = ownerInfo.getProperty(asset)+"";
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available",arg1), 3021);
                        }else{
                            form.setAsset(resId.toString());
                        }
                    }
                }else{
                    form.setIsStateChange("true");
                }
            }else{
                // With no state supplied, the stored state and the stored owner or associated
                // asset are carried over.
                resourceStateId = (Long) resrow.get("RESOURCESTATEID");
                if(dObj.containsTable("ResourceOwner")){
                    Row resOwner = dObj.getFirstRow("ResourceOwner");
                    Long assetId = getAssociatedAssetId((Long)resOwner.get("RESOURCEOWNERID"));
                    if(assetId!=null){
                        form.setAssignedType("Associate");
                        form.setAsset(assetId.toString());
                    }
                    if (resOwner.get("USERID") != null) {
                        newUserId = (Long) resOwner.get("USERID");
                        form.setUser(resOwner.get("USERID").toString());
                    }
                    if (resOwner.get("DEPTID") != null) {
                        form.setDepartment(resOwner.get("DEPTID").toString());
                    }
                }
            }
            mainColumns.remove(resourceState);
            // Ensures a state is always set; "In Store" is the fallback.
            if(resourceStateId==null){
                resourceStateId = CommonAssetUtil.getInstance().getAssetStateId(("In Store"));//NO I18N
            }
            form.setResourceState(resourceStateId.toString());

            /**
             * Updating Lease Time
             */
            ArrayList noOfLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
            // Exactly one lease row is allowed, and it must have both a start and an end date.
            if(noOfLeaseInfo!=null && noOfLeaseInfo.size()==1){
                Properties leaseInfo = (Properties)noOfLeaseInfo.get(0);
                form.setIsLeased("true");
                if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate"))!=null &&  leaseInfo.getProperty(bnd.getString("sdp.common.expenddate"))!=null){
                    form.setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
                    form.setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
                }else{
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3021);
                }
            }else if(noOfLeaseInfo!=null && noOfLeaseInfo.size()>1){
                throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
            }else{
                Long oldUserId = null;
                if(dObj.containsTable("ResourceOwner")){
                    Row resourceOwnerRow = dObj.getFirstRow("ResourceOwner");
                    if (resourceOwnerRow.get("USERID") != null) {
                        oldUserId = (Long) resourceOwnerRow.get("USERID");
                    }
                }
                if(dObj.containsTable("ResourceLease")){
                    // An asset with a stored lease and no new lease info must keep the same owner
                    // user. A missing new user, or a different one, raises 3020.
                    if(newUserId == null || !newUserId.equals(oldUserId)){
                        throw new SDPAPIException(bnd.getString("api.loaned.asset.user.change"), 3020);
                    }
                    Row resLease = dObj.getFirstRow("ResourceLease");
                    Long startDate = (Long)resLease.get("STARTTIME");
                    Long endDate = (Long)resLease.get("ENDTIME");
                    form.setIsLeased("true");
                    // Stored lease times are epoch milliseconds, formatted the same way as the
                    // other dates.
                    form.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(startDate)));
                    form.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(endDate)));
                }
            }

            /**
             * Updating Site
             */
            String siteLabel = bnd.getString("sdp.inventory.workstation.listview.site");
            if(mainColumns.get(siteLabel)!=null){
               // An "(empty)" site with no match is skipped silently and the site stays unset. Any
               // other unknown name raises 3020.
               Long siteId = AssetUtil.getInstance().getSiteId(mainColumns.get(siteLabel));
               if(siteId!=null){
                   form.setSite(siteId.toString());
               }else if(mainColumns.get(siteLabel)!=null && !emptyValue.equals(mainColumns.get(siteLabel))){
                   Object[] arg1 = new Object[1];
                   arg1[0] = mainColumns.get(siteLabel)+"";
                   throw new SDPAPIException(bnd.getString("sdp.admin.api.site.notfound",arg1), 3020);
               }
            }else if(dObj.containsTable("ResourceLocation")){//NO I18N
                Row resloc = dObj.getFirstRow("ResourceLocation");//NO I18N
                if(resloc.get("SITEID")!=null){//NO I18N
                    form.setSite(resloc.get("SITEID").toString());
                }
            }

            if(subColumns.containsKey(bnd.getString("sdp.inventory.wsDetailView.netdets.title"))) {
                ArrayList ipAddressesList = subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
                Properties prop = (Properties) ipAddressesList.get(0) ;
                String macAddress = bnd.getString("sdp.inventory.detailWS.macAddress");
                String iPAddress = bnd.getString("sdp.inventory.detailWS.ipAddress");
                String ipAddValue = "-";
                String macAddValue= "-";
                if(prop.containsKey(iPAddress)) {
                    ipAddValue = prop.getProperty(iPAddress);
                    // The IP is accepted if it is "-", an empty string, a valid address per
                    // isValidIp, or IPv6. When no IP key is present it is stored as "-".
                    if(ipAddValue !=null && !"-".equals(ipAddValue) && !"".equals(ipAddValue) && AssetUtil.getInstance().isValidIp(ipAddValue) == false &&(isIpv6Address(ipAddValue)==false)){
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",new Object[]{"IP Address"}), 3021);
                    }
                }
                if(prop.containsKey(macAddress)) {
                    macAddValue = prop.getProperty(macAddress);
                }
                mainColumns.put("CI_NetworkInfo_IPADDRESS", ipAddValue);//NO I18N
                mainColumns.put("CI_NetworkInfo_MACADDRESS", macAddValue);//NO I18N
            }

            // Every label still left in mainColumns is passed on here, which is why the fields
            // handled above remove their labels first.
            addAdditionalFields(form,mainColumns,"Resource_Fields",false);//NO I18N
            form.setAllCIDataHash(mainColumns);

        }catch (SDPAPIException sdex) {
            throw sdex;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
    }
}
