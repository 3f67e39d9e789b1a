package com.calvodex.servicedesk.api.cmdb.ci;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Turns one parsed API record into the matching add-form and hands it to the CMDB layer. bnd must
 * be set before addCI runs, because every column label is looked up through it. technicianId stays
 * -1 unless it is assigned elsewhere.
 */
public class CIExecutor {
    private static Logger logger = Logger.getLogger(CIExecutor.class.getName());
    /**
     * Marker value treated as "no value" for cost and vendor columns, so "(empty)" is neither
     * parsed as a number nor looked up as a vendor.
     */
    private String emptyValue = "(empty)";
    private Long technicianId = -1L;
    private APIResourceBundle bnd = null;

    /**
     * <p>Adds a CI based on the CI type.</p>
     *
     * @param xmlRecordDetails - XML parsed data
     * @return result of adding the CI
     * @throws SDPAPIException - Throws SDPAPIException if some data isn't filled properly
     */
    private DataObject addCI(XmlRecordDetails xmlRecordDetails) throws SDPAPIException {
        // Each value that is turned into a form field is removed from mainColumns. Whatever is
        // left becomes the CI attribute hash at the end and is checked against the CI type's
        // columns, so a consumed column left in the map can surface as an unknown column.
        DataObject output = null;
        // ciName holds the column label used for the name, not the name itself. tmpCIName holds
        // the value, so the finally block can put it back under that label.
        String tmpCIName = null,
                ciName = null;  // Kept so that the original CI name can be restored in the record
        try {
            HashMap<String, String> mainColumns = xmlRecordDetails.getRecords();
            HashMap<String, ArrayList> subColumns = xmlRecordDetails.getSubRecords();
            // A record with no main columns is rejected with code 3018 before any lookup.
            if (mainColumns.size() <= 0) {
                throw new SDPAPIException(3018);
            }

            // The name may arrive under either of two labels. The second label is tried only when
            // the first is missing or blank after trimming.
            ciName = bnd.getString("sdp.common.name").trim();
            if (mainColumns.get(ciName) == null || mainColumns.get(ciName).toString().trim().equals("")) {
                ciName = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName").trim();
                if (mainColumns.get(ciName) == null || mainColumns.get(ciName).toString().trim().equals("")) {
                    throw new Exception(bnd.getString("sdp.admin.api.ciname.cannot.empty"));
                }
            }
            // Captured before the name column is removed near the end of the method.
            tmpCIName = mainColumns.get(ciName);


            Long ciTypeId = null;
            String componentName = null;
            Long componentId = null;
            // With no CI type given, the type is derived from the product. The model column is
            // tried first, then the product name column.
            String ciType = mainColumns.get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType").trim());
            if (ciType == null || ciType.trim().equals("")) {
                componentName = bnd.getString("sdp.inventory.workstations.listview.model");
                componentId = CommonAssetUtil.getInstance().getComponentID(mainColumns.get(componentName));
                if (componentId == null) {
                    componentName = bnd.getString("sdp.inventory.detailAsset.productName");
                    componentId = CommonAssetUtil.getInstance().getComponentID(mainColumns.get(componentName));
                }
                if (componentId == null) {
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3021);
                }

                // The CI type comes from the product found above, so an unknown product fails
                // before this line with code 3021.
                ciTypeId = CMDBUtil.getCITypeIdForComponent(componentId);
            } else {
                ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            }

            // Covers both an unknown type name and a product with no CI type mapped to it.
            if (ciTypeId == null) {
                Object[] ps = new Object[1];
                ps[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", ps), 3021);
            }
            DataObject ciTypeDetails = CMDBUtil.getInstance().getCITypeData(ciTypeId);

            AddCIForm addCIForm = new AddCIForm();
            addCIForm.setDataFromAPI(true);

            // OTHERMAPTO on the CI type row picks the branch below: Department, IT Service, User,
            // Software Installation, groups, or none of these.
            String otherMapTo=(String)ciTypeDetails.getFirstRow("CIType").get("OTHERMAPTO");
            // A given site must exist. Technicians with restricted asset access may only add into
            // sites from their own site list.
            if(mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site")) != null)
            {
                Long siteId = AssetUtil.getInstance().getSiteId(mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site")));

                if(siteId == null)
                {
                    Object[] param = new Object[1];
                    param[0] = mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site")) + "";
                    String errMsg = bnd.getString("sdp.admin.api.site.notfound", param);
                    throw new SDPAPIException(errMsg, 3020);
                }
                else
                {
                    // Stored on the first form. Branches that swap in a new form either copy this
                    // site over or set it again from the site column.
                    addCIForm.setCiSite(siteId.toString());
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",technicianId))
                    {
                        Vector usersSiteList = ServiceDeskUtil.getInstance().getSites(technicianId);
                        if (!usersSiteList.contains(siteId)) {
                            Object[] param = new Object[1];
                            param[0] = mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site"));
                            String errMsg = bnd.getString("sdp.api.add.asset.no.permissions", param);
                            throw new SDPAPIException(errMsg);
                        }
                    }
                }
            }
            else
            {
                // Without a site, the add goes through only for a holder of one of these two
                // roles. Otherwise it fails with code 3016.
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",technicianId))
                {
                    String errMsg = bnd.getString("sdp.api.add.asset.withoutsite.no.permissions");
                    throw new SDPAPIException(errMsg, 3016);
                }
            }

            // CI types backed by a component type are assets: workstations and servers take the
            // workstation form, everything else the asset form.
            if(ciTypeDetails.containsTable("ComponentType"))
            {
                Row componentTypeRow = ciTypeDetails.getFirstRow("ComponentType");
                String componentTypeName = (String)componentTypeRow.get("COMPONENTTYPENAME");
                if(componentTypeName != null){

                    // The name must not already be in use as a resource. A duplicate is rejected
                    // with code 3024 before any form data is built.
                    if(isAlreadyAvailable(mainColumns.get(ciName))){
                        Object[] params = new Object[]{componentTypeName,mainColumns.get(ciName)+""};
                        String errMsg = bnd.getString("sdp.admin.api.resource.already.exists",params);
                        throw new SDPAPIException(errMsg,3024);
                    }
                    if(componentTypeName.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))
                            || componentTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server"))){

                        // Replaces the generic form built earlier. From here on everything must be
                        // set on this instance, which is why the site is applied again further
                        // down.
                        addCIForm = new AddWorkstationForm();
                        addCIForm.setDataFromAPI(true);
                        ((AddWorkstationForm) addCIForm).setWsName(mainColumns.get(ciName));

                        String exp=bnd.getString("sdp.inventory.workstations.listview.model");
                        // VM flags only apply to servers. A VM host takes the host flag and
                        // allowed count. Otherwise a virtual machine takes its flag and the host,
                        // resolved to a resource ID.
                        if (AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)) {
                            ((AddWorkstationForm) addCIForm).setIsServer("true");
                            if (mainColumns.containsKey("Is VM Host")) {
                                ((AddWorkstationForm) addCIForm).setIsVMHost(mainColumns.get("Is VM Host"));
                                if (mainColumns.containsKey("Allowed VMs")) {
                                    ((AddWorkstationForm) addCIForm).setAllowedVMs(mainColumns.get("Allowed VMs"));
                                }
                                // The VM keys are removed even when absent, so they never reach
                                // the generic attribute hash.
                                mainColumns.remove("Is VM Host");
                                mainColumns.remove("Allowed VMs");
                            } else if (mainColumns.containsKey("Is Virtual Machine")) {
                                ((AddWorkstationForm) addCIForm).setIsVirtualMachine(mainColumns.get("Is Virtual Machine"));
                                if (mainColumns.containsKey("VM Host")) {
                                    String hostName = mainColumns.get("VM Host");
                                    ((AddWorkstationForm) addCIForm).setVmHost(AssetUtil.getInstance().getResourceID(hostName).toString());
                                }
                                mainColumns.remove("Is Virtual Machine");
                                mainColumns.remove("VM Host");
                            }
                        }
                        // Model first, then product name. If neither matches an existing product,
                        // a product definition is fetched or created for this component type.
                        Long componentID=CommonAssetUtil.getInstance().getComponentID(mainColumns.get(exp));
                        if (componentID == null) {
                            exp = bnd.getString("sdp.inventory.detailAsset.productName");
                            if (mainColumns.get(exp) == null) {
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3021);
                            }
                            // Records whether a product with this name already exists. The
                            // computer group update below must only touch a definition created by
                            // this call.
                            Boolean addingNewCustomProd=true;
                            SelectQuery getPro = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
                            getPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                            getPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), mainColumns.get(exp), 0));
                            DataObject dDobPro = DataAccessUtil.getInstance().get(getPro);
                            if(dDobPro!= null && dDobPro.containsTable("ComponentDefinition"))
                                addingNewCustomProd=false;

                            componentID = AssetUtil.getInstance().getComponentDefIdForDiscovery(mainColumns.get(exp), null, AssetUtil.getInstance().getComponentTypeId(componentTypeName));
                            // A newly created product is put into the Desktop computer group.
                            // Products that already existed keep their group.
                            if(addingNewCustomProd && componentID!=null) {
                                UpdateQuery uqComGrp = new UpdateQueryImpl("ComponentDefinitionComputer");
                                uqComGrp.setUpdateColumn("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                                uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"), componentID, 0));
                                DataAccessUtil.getInstance().update(uqComGrp);
                            }
                        }
                        // Still no product after the discovery lookup means the product name is
                        // rejected with code 3020.
                        if (componentID == null) {
                            Object[] params = new Object[]{mainColumns.get(exp)};
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.product.unknown.specified", params), 3020);
                        }
                        ((AddWorkstationForm) addCIForm).setComponentID(componentID.toString());
                        ((AddWorkstationForm) addCIForm).setServiceTag(mainColumns.get(bnd.getString("ae.cmdb.source.servTag")));
                        ((AddWorkstationForm) addCIForm).setWsManufacturer(mainColumns.get(bnd.getString("sdp.inventory.detailWS.manufacturer")));
                        ((AddWorkstationForm) addCIForm).setWsModel(mainColumns.get(exp));
                        // The model label is not removed when the product name label was used
                        // instead, so only the label actually read is dropped here.
                        mainColumns.remove(exp);
                        mainColumns.remove(bnd.getString("ae.cmdb.source.servTag"));
                        mainColumns.remove(bnd.getString("sdp.inventory.detailWS.manufacturer"));

                        // Processor rows come from the sub-records, not the main columns.
                        ArrayList noOfProcessor = subColumns.get(bnd.getString("sdp.inventory.detailWS.processorDetails"));
                        addProcessorDetails(noOfProcessor, (AddWorkstationForm) addCIForm);

                        //RAM Capacity
                        String ramExp = bnd.getString("sdp.inventory.detailWS.ram.label");
                        // RAM comes from the RAM label when it holds a positive number, otherwise
                        // from the total physical memory label. A non-numeric value under the
                        // first label throws here, outside the try below, and surfaces through the
                        // generic handler as code 3001.
                        if(mainColumns.get(ramExp) == null || new Integer(mainColumns.get(ramExp)) <= 0) {
                            ramExp = bnd.getString("sdp.inventory.wsDetailView.hw.totPhyMemory");
                        }
                        try
                        {
                            // Zero or negative values are skipped without error. A non-numeric
                            // value is reported as invalid data with code 3020.
                            if(mainColumns.get(ramExp)!=null && new Integer(mainColumns.get(ramExp))>0)
                            {
                                ((AddWorkstationForm)addCIForm).setMemoryCapacity(mainColumns.get(ramExp));
                            }
                        }
                        catch(Exception exp1)
                        {
                            Object[] params = new Object[2];
                            params[0] = ramExp;
                            params[1] = mainColumns.get(ramExp)+"";
                            String errMsg = bnd.getString("sdp.admin.api.data.invalid",params);
                            throw new SDPAPIException(errMsg,3020);
                        }

                        //Virtual Memory
                        String constantExp = bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
                        try
                        {
                            // Same rule as RAM: only positive values are set, and a non-numeric
                            // value gives code 3020.
                            if(mainColumns.get(constantExp)!=null && new Integer(mainColumns.get(constantExp))>0)
                            {
                                ((AddWorkstationForm)addCIForm).setVirtualCapacity(mainColumns.get(constantExp));
                            }
                        }
                        catch(Exception exp1)
                        {
                            Object[] params = new Object[2];
                            params[0] = bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
                            params[1] = mainColumns.get(constantExp)+"";
                            String errMsg = bnd.getString("sdp.admin.api.data.invalid",params);
                            throw new SDPAPIException(errMsg,3020);
                        }
                        // Removed whether or not they were set, so ignored zero values also stay
                        // out of the attribute hash.
                        mainColumns.remove(ramExp);
                        mainColumns.remove(constantExp);

                        //OS Details
                        constantExp=bnd.getString("sdp.inventory.workstations.listview.osNameFilter");
                        String constantExp1=bnd.getString("sdp.inventory.detailWS.osServicePack");
                        ((AddWorkstationForm) addCIForm).setOsName(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setOsServicePack(mainColumns.get(constantExp1));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(constantExp1);

                        //Asset Info
                        constantExp = bnd.getString("sdp.inventory.detailAsset.assetTag");
                        // Asset tag falls back to resource tag, and organisation serial number
                        // falls back to resource serial number. Whichever label was read is the
                        // one removed.
                        if(mainColumns.get(constantExp) == null) {
                            constantExp = bnd.getString("sdp.inventory.detailAsset.resTag");
                        }
                        String snoExp=bnd.getString("sdp.inventory.asset.org.serialnumber") ;
                        if(mainColumns.get(snoExp) == null) {
                            snoExp = bnd.getString("sdp.inventory.detailAsset.resSNo");
                        }
                        String acDate=bnd.getString("sdp.inventory.detailAsset.acquisitionDate") ;
                        String warrexp=bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate") ;
                        String expiry=bnd.getString("sdp.inventory.detailAsset.expiryDate") ;
                        ((AddWorkstationForm) addCIForm).setResourceTag(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setResourceSlNo(mainColumns.get(snoExp));
                        ((AddWorkstationForm) addCIForm).setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(warrexp)));
                        ((AddWorkstationForm) addCIForm).setExpiryDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(expiry)));
                        ((AddWorkstationForm) addCIForm).setAcqDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(acDate)));

                        mainColumns.remove(constantExp);
                        mainColumns.remove(snoExp);
                        mainColumns.remove(warrexp);
                        mainColumns.remove(expiry);
                        mainColumns.remove(acDate);

                        // Purchase cost falls back to total cost when the purchase cost label is
                        // absent. Only a positive number is set, and "(empty)" counts as absent.
                        constantExp=bnd.getString("sdp.inventory.detailAsset.purchaseCost") ;
                        if(mainColumns.get(constantExp) == null) {
                            constantExp = bnd.getString("sdp.inventory.detailAsset.totalcost");
                        }
                        try {
                            // A non-numeric cost throws inside the try and is reported under the
                            // label that was read, with code 3020.
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString()) && new Double(mainColumns.get(constantExp)) >0) {
                                ((AddWorkstationForm) addCIForm).setAssetPrice(mainColumns.get(constantExp));
                            }
                        }catch(Exception exp1)
                        {
                            Object[] params = new Object[2];
                            params[0] = constantExp;
                            params[1] = mainColumns.get(constantExp)+"";
                            String errMsg = bnd.getString("sdp.admin.api.data.invalid",params);
                            throw new SDPAPIException(errMsg,3020);
                        }
                        mainColumns.remove(constantExp);

                        constantExp=bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor") ;
                        // An unknown vendor is an error only when a real value was sent. A missing
                        // value or "(empty)" just leaves the vendor unset.
                        Long vendorID = getVendor(mainColumns.get(constantExp));
                        if (vendorID != null) {
                            ((AddWorkstationForm) addCIForm).setVendor(vendorID.toString());
                        } else {
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                Object[] params = new Object[]{mainColumns.get(constantExp) + ""};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound", params), 3020);
                            }
                        }
                        mainColumns.remove(constantExp);

                        // State handling runs only when a state is given. With no state, the state
                        // defaults to "In Store" below and no lease or ownership data is read.
                        Long resourceState=null;
                        constantExp=bnd.getString("sdp.inventory.detailAsset.AssetState");
                        if( mainColumns.get(constantExp) != null)
                        {
                            resourceState = CommonAssetUtil.getInstance().getAssetStateId(mainColumns.get(constantExp));
                            // The state definition decides whether ownership is required. A state
                            // with no details counts as not requiring ownership.
                            JSONObject stateProperties = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceState);
                            Boolean isOwnershipMandatory= false;
                            if(stateProperties!=null)
                                isOwnershipMandatory=stateProperties.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());

                            ArrayList listLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
                            // Only the first lease entry is used. A lease must carry both a start
                            // and an end date, and a leased asset always requires an owner.
                            if(listLeaseInfo != null && listLeaseInfo.size() >0 ){
                                Properties leaseInfo= (Properties) listLeaseInfo.get(0);
                                ((AddWorkstationForm) addCIForm).setIsLeased("true");
                                if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")) !=null && leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")) !=null)
                                {
                                    ((AddWorkstationForm) addCIForm).setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
                                    ((AddWorkstationForm) addCIForm).setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
                                    isOwnershipMandatory = true;
                                }
                                else
                                {
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3020);
                                }
                            }
                            else if(listLeaseInfo != null && listLeaseInfo.size() >1 )
                            {
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
                            }
                            Boolean isChangeState=false;
                            ArrayList listOwnerShipInfo = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
                            // With no ownership entry the asset only changes state, unless
                            // ownership is mandatory, which fails with code 3021. More than one
                            // entry is rejected with code 3020.
                            if(listOwnerShipInfo == null || listOwnerShipInfo.size() == 0){
                                if(isOwnershipMandatory){
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
                                }else{
                                    isChangeState=true;
                                }
                            }
                            if(listOwnerShipInfo != null && listOwnerShipInfo.size() > 1 ){
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
                            }
                            if(!isChangeState) {
                                Properties ownership = (Properties) listOwnerShipInfo.get(0);
                                String userName = bnd.getString("sdp.inventory.resource.state.user");
                                String deptName = bnd.getString("sdp.inventory.resource.state.department");
                                String associateName = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");
                                // A user or department means an assignment. Otherwise an
                                // associate-to-asset value makes it an association with another
                                // resource.
                                if ((ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) || (ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals(""))) {
                                    ((AddWorkstationForm) addCIForm).setAssignedType("Assign");

                                    // An unknown user is an error only when a non-blank user name
                                    // was sent.
                                    Long userID = ServiceDeskUtil.getInstance().getUserID(ownership.getProperty(userName));
                                    if (userID != null) {
                                        ((AddWorkstationForm) addCIForm).setUser(userID.toString());
                                    } else {
                                        if (ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(userName) + ""};
                                            String errMsg = bnd.getString("sdp.admin.api.owner.unknown.specified", params);
                                            throw new SDPAPIException(errMsg, 3020);
                                        }
                                    }

                                    String departmentName = ownership.getProperty(deptName);
                                    if (departmentName != null) {
                                        // The department is resolved together with its site from
                                        // the ownership entry.
                                        Long departmentID = AssetUtil.getInstance().getDepartmentId(departmentName, ownership.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));

                                        // When both user and department resolve, the user must
                                        // belong to that department. A user with no department is
                                        // mapped to -1, so the check fails for them too.
                                        if (userID != null && departmentID != null) {
                                            Long departmentIDOfUser = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            departmentIDOfUser = departmentIDOfUser == null ? -1L : departmentIDOfUser;
                                            if (departmentIDOfUser.longValue() != departmentID.longValue()) {
                                                Object[] params = new Object[]{ownership.getProperty(userName) + "", departmentName};
                                                throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept", params), 3020);
                                            }
                                        }

                                        // A non-blank department name that did not resolve is
                                        // rejected with code 3020.
                                        if (departmentID != null) {
                                            ((AddWorkstationForm) addCIForm).setDepartment(departmentID.toString());
                                        } else if (departmentID == null && ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(deptName) + ""};
                                            throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error", params), 3020);
                                        }
                                    } else {
                                        // Without a department in the entry, the user's own
                                        // department, if any, is used.
                                        if (userID != null) {
                                            Long departmentID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            if (departmentID != null) {
                                                ((AddWorkstationForm) addCIForm).setDepartment(departmentID.toString());
                                            }
                                        }
                                    }
                                } else if (ownership.getProperty(associateName) != null && !ownership.getProperty(associateName).trim().equals("")) {
                                    ((AddWorkstationForm) addCIForm).setAssignedType("Associate");
                                    // The associated asset must already exist. Otherwise the add
                                    // fails with code 3021.
                                    Long resourceID = AssetUtil.getInstance().getResourceID(ownership.getProperty(associateName));
                                    if (resourceID == null) {
                                        Object[] params = new Object[]{ownership.getProperty(associateName) + ""};
                                        throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available", params), 3021);
                                    }
                                    ((AddWorkstationForm) addCIForm).setAsset(resourceID.toString());
                                }
                            }else{
                                ((AddWorkstationForm) addCIForm).setIsStateChange("true");
                            }
                        }
                        mainColumns.remove(constantExp);
                        // Default state when none was sent.
                        if(resourceState==null)
                            resourceState=CommonAssetUtil.getInstance().getAssetStateId("In Store");
                        ((AddWorkstationForm) addCIForm).setResourceState(resourceState.toString());

                        constantExp = bnd.getString("sdp.inventory.detailAsset.Location") ;
                        ((AddWorkstationForm) addCIForm).setLocation(mainColumns.get(constantExp));
                        mainColumns.remove(constantExp);

                        //Network Details
                        ArrayList noOfnetwork = subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
                        // Network rows come from the sub-records.
                        addNetworkDetails(noOfnetwork, (AddWorkstationForm) addCIForm);

                        //Domain Info
                        constantExp = bnd.getString("sdp.inventory.workstations.listview.domain") ;
                        // A given domain must already exist. Otherwise the add fails with code
                        // 3020.
                        if( mainColumns.get(constantExp) != null){
                            DataObject domainInfo = AssetUtil.getInstance().getDomainInfo(mainColumns.get(constantExp));
                            if(!domainInfo.containsTable("DomainInfo")){
                                Object[] params = new Object[]{mainColumns.get(constantExp)+""};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.domain.notfound", params), 3020);
                            }
                            Row domainRow = domainInfo.getFirstRow("DomainInfo");
                            ((AddWorkstationForm) addCIForm).setDomain(domainRow.get("DOMAINID").toString());
                        }
                        mainColumns.remove(constantExp);

                        constantExp=bnd.getString("sdp.inventory.detailAsset.barCode");
                        String barCode= mainColumns.get(constantExp);
                        Object[] params = new Object[]{barCode};
                        // A non-empty barcode must not be in use already. A duplicate is rejected
                        // with code 3024.
                        if(barCode != null && !"".equals(barCode) && BarcodeUtil.getInstance().isBarcodeAvail(barCode)){
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.barcode.already.exists", params), 3024);
                        }
                        ((AddWorkstationForm) addCIForm).setBarCode(mainColumns.get(constantExp));
                        mainColumns.remove(constantExp);


                        //Monitor Details in XML
                        ArrayList noOfMonitor = subColumns.get("Monitor Details");
                        // Monitor details are optional. They are read from a fixed sub-record
                        // name, not a bundle label.
                        if(noOfMonitor!=null && noOfMonitor.size()>0){
                            addMonitorDetails(noOfMonitor, (AddWorkstationForm) addCIForm);
                        }

                        constantExp = bnd.getString("sdp.inventory.csvimport.mousetype");
                        String constantExp2= bnd.getString("sdp.inventory.detailWS.mouseMan");
                        String constantExp3 = bnd.getString("sdp.inventory.detailWS.mouseSN");
                        ((AddWorkstationForm) addCIForm).setMouseType(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setMouseManufacturer(mainColumns.get(constantExp2));
                        ((AddWorkstationForm) addCIForm).setMouseSerialNumber(mainColumns.get(constantExp3));
                        // Mouse and keyboard columns are copied as given, with no validation, and
                        // then removed.
                        mainColumns.remove(constantExp);
                        mainColumns.remove(constantExp3);
                        mainColumns.remove(constantExp2);


                        constantExp = bnd.getString("sdp.inventory.wsDetailView.hw.kbType");
                        constantExp2 = bnd.getString("sdp.inventory.detailWS.keyboardMan");
                        constantExp3 = bnd.getString("sdp.inventory.detailWS.keyboardSN");

                        ((AddWorkstationForm) addCIForm).setKeyboardType(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setKeyboardManufacturer(mainColumns.get(constantExp2));
                        ((AddWorkstationForm) addCIForm).setKeyboardSerialNumber(mainColumns.get(constantExp3));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(constantExp2);
                        mainColumns.remove(constantExp3);

                        // Re-applied because this form replaced the one that received the site
                        // earlier. The site was already validated there, so the error path here
                        // only triggers for a name that stopped resolving in between.
                        constantExp = bnd.getString("sdp.inventory.workstation.listview.site");
                        if(mainColumns.get(constantExp) != null) {
                            Long siteID = AssetUtil.getInstance().getSiteId(mainColumns.get(constantExp));
                            if(siteID != null) {
                                ((AddWorkstationForm) addCIForm).setSite(siteID.toString());
                            }else{
                                if(mainColumns.get(constantExp) != null){
                                    Object[] params1 = new Object[]{mainColumns.get(constantExp)+""};
                                    String errMsg = bnd.getString("sdp.admin.api.site.notfound", params1);
                                    throw new SDPAPIException(errMsg, 3020);
                                }
                            }
                        }
                        //For Additional Fields
                        addAdditionalFields((AddCIForm) addCIForm, mainColumns, "Workstation_Fields",true);
                        // Resource Fields
                        addAdditionalFields((AddCIForm) addCIForm, mainColumns, "Resource_Fields",true);
                    }else{
                        // Every other component type uses the generic asset form, which again
                        // replaces the earlier form.
                        addCIForm = new AssetDefForm();
                        addCIForm.setDataFromAPI(true);
                        // This flag is put into mainColumns and so travels on in the attribute
                        // hash handed to the form below.
                        mainColumns.put("addSrcFieldData", "true");
                        ((AssetDefForm) addCIForm).setAssetName(mainColumns.get(ciName));

                        String exp=bnd.getString("sdp.inventory.workstations.listview.model");
                        Long componentID=CommonAssetUtil.getInstance().getComponentID(mainColumns.get(exp));
                        if(componentID==null)
                        {
                            exp = bnd.getString("sdp.inventory.detailAsset.productName");
                            componentID = CommonAssetUtil.getInstance().getComponentID(mainColumns.get(exp));
                            if(mainColumns.get(exp) ==null)
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3021);

                            componentID = AssetUtil.getInstance().getComponentDefIdForDiscovery(mainColumns.get(exp), null, AssetUtil.getInstance().getComponentTypeId(componentTypeName));
                        }
                        // A missing product name and an unknown product name both give code 3020,
                        // with different messages.
                        if(componentID==null) {
                            Object[] params = new Object[]{mainColumns.get(exp)};
                            if(params[0] == null)
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3020);
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.product.unknown.specified", params), 3020);
                        }
                        ((AssetDefForm) addCIForm).setComponentID(componentID.toString());
                        mainColumns.remove(exp);

                        //Asset Info
                        String constantExp = bnd.getString("sdp.inventory.detailAsset.assetTag");
                        if(mainColumns.get(constantExp) == null) {
                            constantExp = bnd.getString("sdp.inventory.detailAsset.resTag");
                        }
                        // The asset tag is set only when present. The serial number is not set on
                        // this form, but its label is still removed.
                        if(mainColumns.get(constantExp) != null) {
                            ((AssetDefForm) addCIForm).setAssetTag(mainColumns.get(constantExp).toString());
                        }
                        String snoExp=bnd.getString("sdp.inventory.asset.org.serialnumber") ;
                        if(mainColumns.get(snoExp) == null) {
                            snoExp = bnd.getString("sdp.inventory.detailAsset.resSNo");
                        }
                        String barCodeExp=bnd.getString("sdp.inventory.detailAsset.barCode");
                        String barCode= mainColumns.get(barCodeExp);
                        Object[] barCodeParams = new Object[]{barCode};
                        // Same barcode uniqueness rule as for workstations, code 3024.
                        if(barCode != null && !"".equals(barCode) && BarcodeUtil.getInstance().isBarcodeAvail(barCode)){
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.barcode.already.exists", barCodeParams), 3024);
                        }
                        ((AssetDefForm) addCIForm).setAssetBarCode(mainColumns.get(barCodeExp));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(snoExp);
                        mainColumns.remove(barCodeExp);

                        constantExp=bnd.getString("sdp.inventory.detailAsset.purchaseCost") ;
                        try {
                            // Purchase cost is tried first, then total cost. Only the label that
                            // was used is removed, so an unused non-positive cost stays in the
                            // map.
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString()) && new Double(mainColumns.get(constantExp)) >0) {
                                ((AssetDefForm) addCIForm).setAssetPrice(mainColumns.get(constantExp));
                                mainColumns.remove(constantExp);
                            } else {
                                constantExp = bnd.getString("sdp.inventory.detailAsset.totalcost");
                                if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString()) && new Double(mainColumns.get(constantExp)) >0) {
                                    ((AssetDefForm) addCIForm).setAssetPrice(mainColumns.get(constantExp));
                                    mainColumns.remove(constantExp);
                                }
                            }
                        }catch(Exception exp1)
                        {
                            // The error names the first non-empty cost label. If both are empty,
                            // the message gets null parameters.
                            exp1.printStackTrace();
                            Object[] params = new Object[2];
                            constantExp = bnd.getString("sdp.inventory.detailAsset.purchaseCost");
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                params[0] = constantExp;
                                params[1] = mainColumns.get(constantExp)+"";
                            } else {
                                constantExp = bnd.getString("sdp.inventory.detailAsset.totalcost");
                                if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                    params[0] = constantExp;
                                    params[1] = mainColumns.get(constantExp)+"";
                                }
                            }
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", params), 3020);
                        }

                        constantExp=bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor") ;
                        // Same vendor rule as for workstations: an error only for a real, unknown
                        // value.
                        Long vendorID = getVendor(mainColumns.get(constantExp));
                        if (vendorID != null) {
                            ((AssetDefForm) addCIForm).setVendorID(vendorID.toString());
                        } else
                        {
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                Object[] params = new Object[]{mainColumns.get(constantExp) + ""};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound", params), 3020);
                            }
                        }
                        mainColumns.remove(constantExp);

                        String acDate=bnd.getString("sdp.inventory.detailAsset.acquisitionDate") ;
                        String warrexp=bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate") ;
                        String expiry=bnd.getString("sdp.inventory.detailAsset.expiryDate") ;
                        ((AssetDefForm) addCIForm).setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(warrexp)));
                        ((AssetDefForm) addCIForm).setExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(expiry)));
                        ((AssetDefForm) addCIForm).setAcqDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(acDate)));
                        mainColumns.remove(warrexp);
                        mainColumns.remove(expiry);
                        mainColumns.remove(acDate);

                        constantExp = bnd.getString("sdp.inventory.detailAsset.Location") ;
                        ((AssetDefForm) addCIForm).setLocation(mainColumns.get(constantExp));
                        mainColumns.remove(constantExp);

                        // Same state, lease and ownership rules as the workstation branch, applied
                        // to the asset form.
                        Long resourceState=null;
                        constantExp=bnd.getString("sdp.inventory.detailAsset.AssetState");
                        if( mainColumns.get(constantExp) != null)
                        {
                            resourceState = CommonAssetUtil.getInstance().getAssetStateId(mainColumns.get(constantExp));
                            JSONObject stateProperties = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceState);
                            Boolean isOwnershipMandatory= false;
                            if(stateProperties!=null)
                                isOwnershipMandatory=stateProperties.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());

                            ArrayList listLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
                            if(listLeaseInfo != null && listLeaseInfo.size() >0 ){
                                Properties leaseInfo= (Properties) listLeaseInfo.get(0);
                                ((AssetDefForm) addCIForm).setIsLeased("true");
                                if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")) !=null && leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")) !=null)
                                {
                                    ((AssetDefForm) addCIForm).setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
                                    ((AssetDefForm) addCIForm).setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
                                    isOwnershipMandatory = true;
                                }else
                                {
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3020);
                                }

                            }
                            else if(listLeaseInfo != null && listLeaseInfo.size() >1 )
                            {
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
                            }
                            Boolean isChangeState=false;
                            ArrayList listOwnerShipInfo = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
                            if(listOwnerShipInfo == null || listOwnerShipInfo.size() == 0){
                                if(isOwnershipMandatory){
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
                                }else{
                                    isChangeState=true;
                                }
                            }
                            if(listOwnerShipInfo != null && listOwnerShipInfo.size() > 1 ){
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
                            }
                            if(!isChangeState) {
                                Properties ownership = (Properties) listOwnerShipInfo.get(0);
                                String userName = bnd.getString("sdp.inventory.resource.state.user");
                                String deptName = bnd.getString("sdp.inventory.resource.state.department");
                                String associateName = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");
                                if ((ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) || (ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals(""))) {
                                    ((AssetDefForm) addCIForm).setAssignedType("Assign");

                                    Long userID = ServiceDeskUtil.getInstance().getUserID(ownership.getProperty(userName));
                                    if (userID != null) {
                                        ((AssetDefForm) addCIForm).setUser(userID.toString());
                                    } else {
                                        if (ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(userName) + ""};
                                            String errMsg = bnd.getString("sdp.admin.api.owner.unknown.specified", params);
                                            throw new SDPAPIException(errMsg, 3020);
                                        }
                                    }

                                    String departmentName = ownership.getProperty(deptName);
                                    if (departmentName != null) {
                                        Long departmentID = AssetUtil.getInstance().getDepartmentId(departmentName, ownership.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));

                                        if (userID != null && departmentID != null) {
                                            Long departmentIDOfUser = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            departmentIDOfUser = departmentIDOfUser == null ? -1L : departmentIDOfUser;
                                            if (departmentIDOfUser.longValue() != departmentID.longValue()) {
                                                Object[] params = new Object[]{ownership.getProperty(userName) + "", departmentName};
                                                throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept", params), 3020);
                                            }
                                        }

                                        if (departmentID != null) {
                                            ((AssetDefForm) addCIForm).setDepartment(departmentID.toString());
                                        } else if (departmentID == null && ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(deptName) + ""};
                                            throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error", params), 3020);
                                        }
                                    } else {
                                        if (userID != null) {
                                            Long departmentID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            if (departmentID != null) {
                                                ((AssetDefForm) addCIForm).setDepartment(departmentID.toString());
                                            }
                                        }
                                    }
                                } else if (ownership.getProperty(associateName) != null && !ownership.getProperty(associateName).trim().equals("")) {
                                    ((AssetDefForm) addCIForm).setAssignedType("Associate");
                                    Long resourceID = AssetUtil.getInstance().getResourceID(ownership.getProperty(associateName));
                                    if (resourceID == null) {
                                        Object[] params = new Object[]{ownership.getProperty(associateName) + ""};
                                        throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available", params), 3021);
                                    }
                                    ((AssetDefForm) addCIForm).setAsset(resourceID.toString());
                                }
                            }else{
                                ((AssetDefForm) addCIForm).setIsStateChange("true");
                            }
                        }
                        mainColumns.remove(constantExp);
                        if(resourceState==null)
                            resourceState=CommonAssetUtil.getInstance().getAssetStateId("In Store");
                        ((AssetDefForm) addCIForm).setResourceState(resourceState.toString());

                        // The site is set on this form again because it replaced the one that
                        // received the site earlier.
                        constantExp = bnd.getString("sdp.inventory.workstation.listview.site");
                        if(mainColumns.get(constantExp) != null) {
                            Long siteID = AssetUtil.getInstance().getSiteId(mainColumns.get(constantExp));
                            if(siteID != null) {
                                ((AssetDefForm) addCIForm).setSite(siteID.toString());
                            }else{
                                if(mainColumns.get(constantExp) != null){
                                    Object[] params1 = new Object[]{mainColumns.get(constantExp)+""};
                                    String errMsg = bnd.getString("sdp.admin.api.site.notfound", params1);
                                    throw new SDPAPIException(errMsg, 3020);
                                }
                            }
                        }

                        //Network Details
                        if(mainColumns.containsKey(bnd.getString("ae.cmdb.source.ipAddress"))) {
                            String ipAddress = mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"));
                            if(!MDHSettings.getInstance().isITHelpdesk()) {
                                ipAddress = null;
                            }
                            // Only an address that passes the validity check is accepted. An
                            // invalid one fails with code 3021.
                            if(ipAddress != null && !AssetUtil.getInstance().isValidIp(ipAddress)) {
                                logger.log(Level.INFO,"Invalid IP Provided");
                                Object[] params = new Object[]{"IP Address",mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"))};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", params), 3021);
                            }
                            if(ipAddress != null) {
                                mainColumns.put("CI_NetworkInfo_IPADDRESS", ipAddress);
                                mainColumns.remove(bnd.getString("ae.cmdb.source.ipAddress"));
                            }
                        } else if(subColumns.containsKey(bnd.getString("sdp.inventory.wsDetailView.netdets.title"))) {
                            // Only the first network row is read. Missing values default to "-".
                            ArrayList ipAddressesList = subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
                            Properties networkInfo = (Properties) ipAddressesList.get(0);
                            String macAddressExp = bnd.getString("sdp.inventory.detailWS.macAddress");
                            String ipAddressExp = bnd.getString("sdp.inventory.detailWS.ipAddress");
                            String ipAddValue = "-";
                            String macAddValue = "-";
                            if(networkInfo.containsKey(ipAddressExp)) {
                                ipAddValue = networkInfo.getProperty(ipAddressExp);
                                // Empty, "-", IPv4 and IPv6 values pass. Anything else fails with
                                // code 3021.
                                if(ipAddValue != null && !"-".equals(ipAddValue) && !"".equals(ipAddValue)
                                        && !AssetUtil.getInstance().isValidIp(ipAddValue) && !isIpv6Address(ipAddValue)) {
                                    Object[] params = new Object[]{"IP Address"};
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", params), 3021);
                                }
                            }
                            if(networkInfo.containsKey(macAddressExp)) {
                                macAddValue = networkInfo.getProperty(macAddressExp);
                            }
                            mainColumns.put("CI_NetworkInfo_IPADDRESS", ipAddValue);
                            mainColumns.put("CI_NetworkInfo_MACADDRESS", macAddValue);
                        }
                        // A top-level MAC address overrides the one taken from the network row.
                        if(mainColumns.containsKey(bnd.getString("ae.cmdb.source.macAddress"))) {
                            String macAddress = mainColumns.get(bnd.getString("ae.cmdb.source.macAddress"));
                            if(macAddress != null) {
                                mainColumns.put("CI_NetworkInfo_MACADDRESS", macAddress);
                                mainColumns.remove(bnd.getString("ae.cmdb.source.macAddress"));
                            }
                        }
                        //For Additional Fields
                        addAdditionalFields((AddCIForm) addCIForm, mainColumns, "Resource_Fields",false);

                    }
                }
            }else if("Department".equals(otherMapTo)){
                // Department CIs are refused on portal setups, and otherwise require an
                // organisation admin. Both refusals use code 3016.
                if (MDHSettings.getInstance().isMDHSetup()) {
                    String errMsg = "Department CI cannot be added in ESM builds that have portals";
                    throw new SDPAPIException(errMsg, 3016);
                }
                if (MDHSettings.getInstance().isOrganizationAdmin()) {
                    // The site validated earlier becomes the department's location.
                    String siteID = addCIForm.getCiSite();
                    addCIForm = new DepartmentDefForm();
                    addCIForm.setDataFromAPI(true);
                    ((DepartmentDefForm)addCIForm).setDepartmentName(mainColumns.get(ciName));
                    ((DepartmentDefForm)addCIForm).setLocation(siteID);
                } else {
                    String errMsg = bnd.getString("sdp.api.add.asset.no.permissions.general");
                    throw new SDPAPIException(errMsg, 3016);
                }
            }
            else if("IT Service".equals(otherMapTo))
            {
                // IT service CIs require the SDAdmin role. Otherwise they are refused with code
                // 3016.
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",technicianId))
                {
                    String siteID = addCIForm.getCiSite();
                    addCIForm = new ServiceDefForm();
                    addCIForm.setDataFromAPI(true);
                    addCIForm.setCiSite(siteID);
                    ((ServiceDefForm)addCIForm).setServiceName(mainColumns.get(ciName));
                    ((ServiceDefForm)addCIForm).setDescription(mainColumns.get(bnd.getString("sdp.common.description")));


                    //Department
                    if(mainColumns.get(bnd.getString("ae.cmdb.source.dept")) != null) {
                        // Department and manager are resolved to IDs and passed on as CI_ITService
                        // attribute keys. A name that does not resolve gives code 3021.
                        Long DeptID = AssetUtil.getInstance().getDepartmentId(mainColumns.get(bnd.getString("ae.cmdb.source.dept")));
                        if(DeptID==null) {
                            Object[] params = new Object[1];
                            params[0] = mainColumns.get(bnd.getString("ae.cmdb.source.dept"));
                            String errMsg = bnd.getString("sdp.admin.api.unknownsiteordept.error", params);
                            throw new SDPAPIException(errMsg, 3021);
                        }
                        mainColumns.put("CI_ITService_DEPARTMENTID", DeptID.toString());
                        mainColumns.remove(bnd.getString("ae.cmdb.source.dept"));
                    }

                    //Technician
                    if(mainColumns.get(bnd.getString("ae.cmdb.itServ.manageBy")) != null) {
                        Long userID = getUserID(mainColumns.get(bnd.getString("ae.cmdb.itServ.manageBy")));
                        if(userID==null) {
                            Object[] params = new Object[1];
                            params[0] = mainColumns.get(bnd.getString("ae.cmdb.itServ.manageBy"));
                            String errMsg = bnd.getString("sdp.admin.api.nosuchuser.available", params);
                            throw new SDPAPIException(errMsg, 3021);
                        }
                        mainColumns.put("CI_ITService_MANAGEDBY", userID.toString());
                        mainColumns.remove(bnd.getString("ae.cmdb.itServ.manageBy"));
                    }
                }else{
                    String errMsg = bnd.getString("sdp.api.add.asset.no.permissions.general");
                    throw new SDPAPIException(errMsg, 3016);
                }
            }else if("User".equals(otherMapTo))
            {
                // This CI type is always refused here with code 3016.
                String errMsg = "User CMDB APIs are not supported in this format for ESM builds that have portals. Please use the V3 format.";
                throw new SDPAPIException(errMsg, 3016);
            }else if("Software Installation".equals(otherMapTo))
            {
                String softwareName = mainColumns.get(bnd.getString("sdp.header.software"));
                SoftwareUtil softwareUtil = new SoftwareUtil();
                // Both the software and the workstation must resolve, or the add fails with code
                // 3021. The message names the label, not the value sent.
                Long softwareId = softwareUtil.getSoftwareId(softwareName);
                if (softwareId == null) {
                    Object[] params = new Object[1];
                    params[0] = bnd.getString("sdp.header.software");
                    String errMsg = bnd.getString("sdp.api.validation.mandatory.customize.notfound", params);
                    throw new SDPAPIException(errMsg, 3021);
                } else {
                    String workstationName = mainColumns.get(bnd.getString("sdp.inventory.workstations.listview.ws"));
                    Long workstationId = AssetUtil.getInstance().getWorkstationId(workstationName);
                    if (workstationId == null) {
                        Object[] params = new Object[1];
                        params[0] = bnd.getString("sdp.inventory.workstations.listview.ws");
                        String errMsg = bnd.getString("sdp.api.validation.mandatory.customize.notfound", params);
                        throw new SDPAPIException(errMsg, 3021);
                    }
                    // The installation details are passed on as attribute keys. Their source
                    // labels are removed so they do not appear as unknown columns.
                    mainColumns.put("isSWIns", "true");
                    mainColumns.put("SWWorkstationId", workstationId.toString());
                    mainColumns.put("CI_SoftwareInfo_SOFTWAREID", softwareId.toString());
                    mainColumns.put("CI_SoftwareInfo_LOCATION", mainColumns.get(bnd.getString("sdp.api.softwareci.installpath")));
                    mainColumns.put("CI_SoftwareInfo_FILEVERSION", mainColumns.get(bnd.getString("sdp.api.softwareci.version")));
                    mainColumns.put("CI_SoftwareInfo_FILECREATEDTIME", mainColumns.get(bnd.getString("sdp.api.softwareci.installedon")));
                    mainColumns.put("CI_SWInstallationKeyInfo_PRODUCTKEY", mainColumns.get(bnd.getString("sdp.api.softwareci.licensekey")));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.installpath"));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.version"));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.installedon"));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.licensekey"));
                    mainColumns.remove(bnd.getString("sdp.inventory.workstations.listview.ws"));
                    mainColumns.remove(bnd.getString("sdp.header.software"));
                }
            }
            else if("groups".equals(otherMapTo))
            {
                // The site validated earlier is copied onto the new group form both as its CI site
                // and as its queue site.
                String siteID = addCIForm.getCiSite();
                addCIForm = new QueueDefForm();
                addCIForm.setDataFromAPI(true);
                addCIForm.setCiSite(siteID);
                ((QueueDefForm)addCIForm).setQueueName(mainColumns.get(ciName));
                ((QueueDefForm)addCIForm).setDescription(mainColumns.get(bnd.getString("sdp.common.description")));
                ((QueueDefForm) addCIForm).setQueueSITEID(siteID);

                //Mapped sites
                mainColumns.remove("sdp.inventory.workstation.listview.site");

                //Owned By
                if(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null) {
                    // The group owner goes to CI_SupportGroup_OWNEDBY. Removing the label keeps
                    // the general owner step below from handling it a second time.
                    Long userID = getUserID(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
                    if(userID==null) {
                        Object[] params = new Object[1];
                        params[0] = mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
                        String errMsg = bnd.getString("sdp.admin.api.nosuchtechnician.available", params);
                        throw new SDPAPIException(errMsg, 3021);
                    }
                    mainColumns.put("CI_SupportGroup_OWNEDBY", userID.toString());
                    mainColumns.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
                }

            }

            // These apply to whichever form the branches left in place.
            addCIForm.setCiAddedby(technicianId);
            addCIForm.setCiTypeId(ciTypeId.toString());

            addCIForm.setCiName(mainColumns.get(ciName));
            addCIForm.setCiDescription(mainColumns.get(bnd.getString("sdp.common.description")));

            // For all other types the owner becomes CI_BusinessService_OWNEDBY. An unknown
            // technician fails with code 3021.
            if(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null) {
                Long userID = getUserID(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
                if(userID==null) {
                    Object[] params = new Object[1];
                    params[0] = mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
                    String errMsg = bnd.getString("sdp.admin.api.nosuchtechnician.available", params);
                    throw new SDPAPIException(errMsg, 3021);
                }
                mainColumns.put("CI_BusinessService_OWNEDBY", userID.toString());
                mainColumns.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
            }

            //Removal of Parsed Columns
            mainColumns.remove(ciName);
            mainColumns.remove(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType").trim());
            mainColumns.remove(bnd.getString("sdp.common.description"));
            mainColumns.remove(bnd.getString("sdp.inventory.workstation.listview.site"));


            // System and default attribute values are rewritten before business impact and IP
            // handling.
            replaceValueForSystemAttributes(mainColumns, ciTypeId);
            replaceValueForDefaultAttributes(mainColumns, ciTypeId);

            //Business Impact
            if(mainColumns.containsKey(bnd.getString("ae.cmdb.base.businessImpact"))){
                // The impact name is stored as its ID under the bundle key itself, not under the
                // translated label. An impact that does not resolve surfaces as the generic 3001
                // error.
                String impact = mainColumns.get(bnd.getString("ae.cmdb.base.businessImpact"));
                Long impactID = CMDBUtil.getInstance().getImpactId(impact,null);
                mainColumns.put("ae.cmdb.base.businessImpact",impactID.toString());
                mainColumns.remove(bnd.getString("ae.cmdb.base.businessImpact"));
            }

            // Catches an IP address still under its label, for example one skipped outside IT
            // helpdesk setups. It is moved to the network key only when valid.
            if(mainColumns.containsKey(bnd.getString("ae.cmdb.source.ipAddress")) && mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress")) != null){
                if(!AssetUtil.getInstance().isValidIp(mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress")))) {
                    Object[] params = new Object[]{"IP Address",mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"))};
                    String errMsg = bnd.getString("sdp.admin.api.data.invalid", params);
                    logger.log(Level.INFO,"Invalid IP Provided");
                    throw new SDPAPIException(errMsg, 3021);
                }else{
                    String IpAddress= mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"));
                    mainColumns.put("CI_NetworkInfo_IPADDRESS",IpAddress);
                    mainColumns.remove(bnd.getString("ae.cmdb.source.ipAddress"));
                }
            }

            // The form receives the remaining map before the unknown-column check, so that check
            // must run on the same map contents.
            addCIForm.setAllCIDataHash(mainColumns);

            checkForUnknownColumns(mainColumns, ciTypeId, tmpCIName);
            // The IP check uses the top-most parent type, so subtypes of workstation or server are
            // covered. It relies on those types having taken the workstation branch, since the
            // form is cast to the workstation form.
            Long topMostCitypeID = CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeId);
            String topMostCIName = CMDBUtil.getInstance().getCITypeName(topMostCitypeID);
            if (topMostCIName.equals(CMDBUtil.getInstance().getEditedCIType("Workstation"))
                    || topMostCIName.equals(CMDBUtil.getInstance().getEditedCIType("Server"))) {
                if (mainColumns.containsKey("CI_NetworkInfo_IPADDRESS") &&  !AssetUtil.getInstance().isValidIp(mainColumns.get("CI_NetworkInfo_IPADDRESS"))) {
                    Object[] params = new Object[]{"IP Address", mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"))};
                    String errMsg = bnd.getString("sdp.admin.api.data.invalid", params);
                    logger.log(Level.INFO, "Invalid IP Provided");
                    throw new SDPAPIException(errMsg, 3021);
                } else if (mainColumns.containsKey("CI_NetworkInfo_IPADDRESS")) {
                    String IpAddress = mainColumns.get("CI_NetworkInfo_IPADDRESS");
                    // The form takes a list of addresses. One value becomes a one-element array.
                    String[] ipList = {mainColumns.get("CI_NetworkInfo_IPADDRESS")};
                    ((AddWorkstationForm) addCIForm).setIpAddress(ipList);
                }
            }

            output = CMDBUtil.getInstance().handleAddCI(addCIForm);
        } catch (SDPAPIException sdex) {
            throw sdex;
        } catch (Exception ex) {
            ex.printStackTrace();
            Object[] params = new Object[]{ex.getMessage()};
            String errMsg = bnd.getString("sdp.admin.api.unabletoadd.error.message", params);
            throw new SDPAPIException(errMsg, 3001);
        } finally {
            // The original name value is put back under the label it came from, whether the add
            // succeeded or failed, so the caller's record still carries the CI name.
            if (ciName != null) {
                xmlRecordDetails.getRecords().put(ciName, tmpCIName);
            }
        }
        return output;
    }

}
