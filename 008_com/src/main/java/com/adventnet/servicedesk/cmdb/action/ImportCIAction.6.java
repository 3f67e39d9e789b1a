package com.adventnet.servicedesk.cmdb.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;
import org.json.JSONObject;

public class ImportCIAction extends Action {
    
    private Logger logger = Logger.getLogger(ImportCIAction.class.getName());
        
	/**
	 * Maps one CSV row onto wsForm. Each cif getter holds a column index as a string, and "-1"
	 * means the column is not mapped. data holds the row's cell values by position. Errors for the
	 * row are thrown as exceptions whose message is meant for the user, and the user-defined
	 * fields are filled only after every built-in field succeeds.
	 */
	private AddWorkstationForm updateWSForm(ImportCIForm cif, AddWorkstationForm wsForm, HttpServletRequest req, Vector data) throws Exception {
		String dateFormat = cif.getDateFormat();
		try {
			String wsName = cif.getWsName();
			String model = cif.getWsModel();
			String manufacturer = cif.getWsManufacturer();
			String serviceTag = cif.getServiceTag();
			String os = cif.getOsName();
			String domain = cif.getDomain();
			String processor = cif.getProcessorTypeForImport();
			String processorSpeed = cif.getProcessorSpeedForImport();
			String memory = cif.getMemoryCapacity();
			String ipAddress = cif.getIpAddressForImport();
			String hddModel = cif.getHddModel();
			String hddSerialNo = cif.getHddSerialNumber();
			String hddCapacity = cif.getHddCapacity();
			String keyboard = cif.getKeyboardType();
			String mouse = cif.getMouseType();
			String resourceTag = cif.getAssetTag();
			String assetSerialNumber = cif.getAssetSerialNo();
			String barCode = cif.getBarCode();
			String vendorName = cif.getVendorName();
			String assetCost = cif.getAssetCost();
			String acqDate = cif.getAcquisitionDate();
			String warExpDate = cif.getWarrantyDate();
			String expDate = cif.getExpiryDate();
			String location = cif.getLocation();
			String assToUser = cif.getOwnerName();
			String assToDept = cif.getDept();
			String site = cif.getSite();
            String isServer = cif.getIsServer();
            String ownerLogin = cif.getOwnerLoginName();
            String ownerDomain = cif.getOwnerDomainName();
            String assetState = cif.getAssetState();
			String wsName1 = null;
            
			if ((wsName == null) || ("-1".equals(wsName))) {
				throw new Exception("You didn't provide the Workstation name");
			}
			
			// The mapped index is parsed and used to read the cell. An index past the end of the
			// row makes Vector.get throw. A cell holding only spaces counts as a missing name.
			wsName1 = (String) data.get(Integer.parseInt(wsName));
			if ("".equals(wsName1.trim())) {
				throw new Exception("You didn't provided Workstation Name");
			}
			wsForm.setWsName(wsName1);
			
            Long productId = null;
			if ((model == null) || ("-1".equals(model))) {
				throw new Exception("You didn't provide the Workstation Model");
			}
			String wsModel = (String) data.get(Integer.parseInt(model));
			// Besides blank cells, the literal texts "null" and "NULL" are rejected as a model
			// name.
			if ("".equals(wsModel.trim()) || ("null".equals(wsModel)) || "NULL".equals(wsModel)) {
				throw new Exception("You didn't provided Workstation Model.");
			}
            // A product type chosen at import applies to every row. Without one, the type follows
            // the isServer flag, and only the exact text "true" selects Server.
            String productTypeId = cif.getProductType(); // given by user while import
            if(productTypeId == null){
            	if(isServer != null && isServer.equals("true")){
                    productTypeId = getProductTypeId(AssetUtil.getInstance().getEditedProductType("Server"),req,cif).toString();
            	}
            	else{
                    productTypeId = getProductTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"),req,cif).toString();
            	}
            }
            productId = null;
            try{
                // Checks whether a component with this model name already exists before
                // getComponentDefId is called. Only a product that did not exist beforehand gets
                // the "Desktop" computer group. Existing products keep their properties.
                Boolean isNewProduct = true;
                // if product already exists don't change any properties of the product
                SelectQuery sqlPro=new SelectQueryImpl(Table.getTable("ComponentDefinition"));
                sqlPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                sqlPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), wsModel, 0));
                DataObject dDobPro=DataAccessUtil.getInstance().get(sqlPro);
                if(dDobPro != null && dDobPro.containsTable("ComponentDefinition")){
                    isNewProduct = false;
                }
                productId = AssetUtil.getInstance().getComponentDefId(wsModel, new Long(productTypeId));
                if(isNewProduct && productId != null){
                    UpdateQuery uqComGrp = new UpdateQueryImpl("ComponentDefinitionComputer");
                    uqComGrp.setUpdateColumn("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                    uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"), productId,0));
                    DataAccessUtil.getInstance().update(uqComGrp);
                }
            }
            catch(Exception e){
                // When the model name is already used by a different component type, the type is
                // reported. Any other failure is rethrown unchanged.
                Long orgCompId = CommonAssetUtil.getInstance().getComponentID(wsModel);
                if(orgCompId != null) // the model name is already used by another component type
                {
                    String orgCompType = AssetUtil.getInstance().getComponentType(orgCompId);
                    throw new Exception(wsModel+" is a "+orgCompType+", so could not import.");
                }
                else
                    throw e;
            }
            // A null id for a model that could not be found or added is reported as missing
            // permission to add products.
            if(productId == null)
                throw new Exception("You do not have enough permission to add new product(s).");
            
            // The form takes the name as stored for the component, not the raw CSV text.
            wsForm.setWsModel(AssetUtil.getInstance().getComponentName(productId));
            wsForm.setComponentID(productId.toString());

			// Pattern for optional columns: an unmapped column leaves the form field untouched,
			// and a mapped but empty cell clears it to null.
			if ((manufacturer != null) && (!("-1".equals(manufacturer)))) {
				String csvManufacturer = (String) data.get(Integer.parseInt(manufacturer));
				if (!"".equals(csvManufacturer)) {
					wsForm.setWsManufacturer(csvManufacturer);
				} else {
					wsForm.setWsManufacturer(null);
				}
			}
			if ((serviceTag != null) && (!("-1".equals(serviceTag)))) {
				String csvServiceTag = (String) data.get(Integer.parseInt(serviceTag));
				if (!"".equals(csvServiceTag)) {
					wsForm.setServiceTag(csvServiceTag);
				} else {
					wsForm.setServiceTag(null);
				}
			}
			if ((os != null) && (!("-1".equals(os)))) {
				String csvOS = (String) data.get(Integer.parseInt(os));
				if (!"".equals(csvOS)) {
					wsForm.setOsName(csvOS);
				} else {
					wsForm.setOsName(null);
				}
			}
			// The domain name is turned into its id. An empty cell or an unknown domain clears the
			// field.
			if ((domain != null) && (!("-1".equals(domain)))) {
				String csvDomain = (String) data.get(Integer.parseInt(domain));
				Long domainId = null;
				if (csvDomain != null && !"".equals(csvDomain)) {
					domainId = getDomainId(csvDomain, req);
				}
				if (domainId != null) {
					wsForm.setDomain(domainId.toString());
				} else {
					wsForm.setDomain(null);
				}
			}
			// Processor type, processor speed and IP address are set on the form as single-element
			// arrays.
			if ((processor != null) && (!("-1".equals(processor)))) {
				String csvProcessor = (String) data.get(Integer.parseInt(processor));
				if (!"".equals(csvProcessor)) {
					wsForm.setProcessorType(new String[] { csvProcessor });
				} else {
					wsForm.setProcessorType(null);
				}
			}
			if ((processorSpeed != null) && (!("-1".equals(processorSpeed)))) {
				String csvProcessorSpeed = (String) data.get(Integer.parseInt(processorSpeed));
				if (!"".equals(csvProcessorSpeed)) {
					wsForm.setProcessorSpeed(new String[] { csvProcessorSpeed });
				} else {
					wsForm.setProcessorSpeed(null);
				}
			}
			if ((memory != null) && (!("-1".equals(memory)))) {
				String csvMemory = (String) data.get(Integer.parseInt(memory));
				if (!"".equals(csvMemory)) {
					wsForm.setMemoryCapacity(csvMemory);
				} else {
					wsForm.setMemoryCapacity(null);
				}
			}
			if ((ipAddress != null) && (!("-1".equals(ipAddress)))) {
				String csvIpAddress = (String) data.get(Integer.parseInt(ipAddress));
				if (!"".equals(csvIpAddress)) {
					wsForm.setIpAddress(new String[] { csvIpAddress });
				} else {
					wsForm.setIpAddress(null);
				}
			}
			if ((keyboard != null) && (!("-1".equals(keyboard)))) {
				String csvkeyboard = (String) data.get(Integer.parseInt(keyboard));
				if (!"".equals(csvkeyboard)) {
					wsForm.setKeyboardType(csvkeyboard);
				} else {
					wsForm.setKeyboardType(null);
				}
			}
			if ((mouse != null) && (!("-1".equals(mouse)))) {
				String csvmouse = (String) data.get(Integer.parseInt(mouse));
				if (!"".equals(csvmouse)) {
					wsForm.setMouseType(csvmouse);
				} else {
					wsForm.setMouseType(null);
				}
			}
			if ((resourceTag != null) && (!("-1".equals(resourceTag)))) {
				String csvresourceTag = (String) data.get(Integer.parseInt(resourceTag));
				if (!"".equals(csvresourceTag)) {
					wsForm.setResourceTag(csvresourceTag);
				} else {
					wsForm.setResourceTag(null);
				}
			}
			if ((assetSerialNumber != null) && (!("-1".equals(assetSerialNumber)))) {
				String csvassetSerialNumber = (String) data.get(Integer.parseInt(assetSerialNumber));
				if (!"".equals(csvassetSerialNumber)) {
					wsForm.setResourceSlNo(csvassetSerialNumber);
				} else {
					wsForm.setResourceSlNo(null);
				}
			}
			if ((barCode != null) && (!("-1".equals(barCode)))) {
				String csvbarCode = (String) data.get(Integer.parseInt(barCode));
				if ("".equals(csvbarCode) && !("".equals(csvbarCode))) {
					wsForm.setBarCode(null);
				} else {
					wsForm.setBarCode(csvbarCode);
				}
			}
			if ((vendorName != null) && (!("-1".equals(vendorName)))) {
				String csvvendorName = (String) data.get(Integer.parseInt(vendorName));
				if (!"".equals(csvvendorName)) {
					// The vendor is stored on the form by id, resolved from the name in the cell.
					Long vendorId = getVendorId(csvvendorName);
					wsForm.setVendor(vendorId.toString());
				} else {
					wsForm.setVendor(null);
				}
			}
			// Dates are parsed with the user's chosen format and stored as yyyy-MM-dd. For
			// example, "31/12/2020" with "dd/MM/yyyy" becomes "2020-12-31". A cell that cannot be
			// parsed throws ParseException and fails the row. SimpleDateFormat is lenient by
			// default, so "32/12/2020" rolls over to "2021-01-01".
			if ((acqDate != null) && (!("-1".equals(acqDate)))) {
				String csvacqDate = (String) data.get(Integer.parseInt(acqDate));
				if (!"".equals(csvacqDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvacqDate); // parse the date string into Date object
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvacqDate = sdfDestination.format(date); // format the date into yyyy-MM-dd
					wsForm.setAcqDate(csvacqDate);
				} else {
					wsForm.setAcqDate(null);
				}
			}
			if ((warExpDate != null) && (!("-1".equals(warExpDate)))) {
				String csvwarExpDate = (String) data.get(Integer.parseInt(warExpDate));
				if (!"".equals(csvwarExpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvwarExpDate); // parse the date string into Date object
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvwarExpDate = sdfDestination.format(date); // format the date into yyyy-MM-dd
					wsForm.setWarrantyExpDate(csvwarExpDate);
				} else {
					wsForm.setWarrantyExpDate(null);
				}
			}
			if ((expDate != null) && (!("-1".equals(expDate)))) {
				String csvexpDate = (String) data.get(Integer.parseInt(expDate));
				if (!"".equals(csvexpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvexpDate); // parse the date string into Date object
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvexpDate = sdfDestination.format(date); // format the date into yyyy-MM-dd
					wsForm.setExpiryDate(csvexpDate);
				} else {
					wsForm.setExpiryDate(null);
				}
			}
			if ((location != null) && (!("-1".equals(location)))) {
				String csvLocation = (String) data.get(Integer.parseInt(location));
				if (!"".equals(csvLocation)) {
					wsForm.setLocation(csvLocation);
				} else {
					wsForm.setLocation(null);
				}
			}

			// Only null or non-null is checked, so any value enables keeping the user's or
			// parent's site on the asset.
			String retainUserSiteToAsset = cif.getRetainUserSiteToAsset();
			
			String userName = null;
			String deptName = null;
			String siteName = null;
            String ownerLoginName = null;
            String ownerDomainName = null;
            String assetStateName = null;
            
			boolean isUpdate = false;

			// The site name is resolved once here and reused by every ownership branch below.
			siteName = getSiteName(data, req, site);

			if ((assToDept != null) && (!("-1".equals(assToDept)))) {
				deptName = (String) data.get(Integer.parseInt(assToDept));
				if (assToDept != null) {
					if ("".equals(deptName.trim())) {
						deptName = null;
					}
				}
			}
			if ((assToUser != null) && (!("-1".equals(assToUser)))) {
				userName = (String) data.get(Integer.parseInt(assToUser));
				if (assToUser != null) {
					if ("".equals(userName.trim())) {
						userName = null;
					}
				}
			}
            if((ownerDomain != null) && (!("-1".equals(ownerDomain)))){
                ownerDomainName = (String) data.get(Integer.parseInt(ownerDomain));
                if("".equals(ownerDomainName))
                    ownerDomainName = null;
            }
            
			// A blank login cell resets ownerLogin to "-1". The owner branch below then treats the
			// login as unmapped and falls back to the user and department columns.
			if ((ownerLogin != null) && (!("-1".equals(ownerLogin)))) {
				ownerLoginName = (String) data.get(Integer.parseInt(ownerLogin));
                
				if (ownerLoginName != null) {
					if ("".equals(ownerLoginName.trim())) {
                        ownerLogin = "-1";
						ownerLoginName = null;
					}
				}
			}
            // A blank state cell resets assetState to "-1" in the same way. That routes the row
            // into the ownership branch as "state not mapped" rather than into the state-only
            // branch.
            if ((assetState != null) && (!("-1".equals(assetState)))) {
				assetStateName = (String) data.get(Integer.parseInt(assetState));
				if (assetStateName != null) {
					if ("".equals(assetStateName.trim())) {
                        assetState = "-1";
						assetStateName = null;
					}
				}
			}
            
            // ownership settings of the imported state
            Long assetStateId = null;
            Boolean isOwnershipEnabled = false;
            Boolean isOwnerMandatory = false;
            // The ownership flags come from the state named in the CSV. An unknown state name
            // leaves both flags false.
            if(assetStateName != null)
            {
                assetStateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
                if(assetStateId != null)
                {
                    JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(assetStateId);
                    isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
                    isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
                }
            }            
            
			// An existing asset is found by the form's workstation id when one is set, otherwise
			// by the name taken from the CSV.
			String wsIdFromForm = wsForm.getWorkstationId();
			Criteria resourceTableCri = null;
			if (wsIdFromForm != null && !("-1".equals(wsIdFromForm))) {
				resourceTableCri = new Criteria(new Column("Resources", "RESOURCEID"), new Long(wsIdFromForm), 0);
			} else {
				resourceTableCri = new Criteria(new Column("Resources", "RESOURCENAME"), wsName1, 0);
			}
			DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", resourceTableCri);
			Long assetId = null;
            Long prevAssetStateIDLong = null; // to be null if asset does not exists
            Boolean prevStateHasOwnership = false;
			// isUpdate and the previous state are set only when the asset already exists. For a
			// new asset, prevStateHasOwnership stays false.
			if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
				isUpdate = true;
			    assetId = (Long) resourceDO.getRow("Resources").get("RESOURCEID");
                prevAssetStateIDLong = AssetUtil.getInstance().getResourceStateId(assetId);
                prevStateHasOwnership = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevAssetStateIDLong);
			}
			
            Long oldUserId = null;
            Long oldDeptId = null;
            Long leaseStart = null;
            Long leaseEnd = null;
            Boolean isOwned = false;
            Boolean isLeased = false;
            // Ownership is read only for an existing asset whose current state maintains
            // ownership. Only the first owner row and the first lease row are used.
            if(prevStateHasOwnership) // asset is already available and prevState has ownership
            {
                String[] resourceids = {"RESOURCEID"};
                SelectQuery sql=new SelectQueryImpl(Table.getTable("ResourceOwner"));
                sql.addJoin(new Join("ResourceOwner","ResourceLease",resourceids,resourceids,1));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","DEPTID"));
                sql.addSelectColumn(Column.getColumn("ResourceLease","RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("ResourceLease","STARTTIME"));
                sql.addSelectColumn(Column.getColumn("ResourceLease","ENDTIME"));
                sql.setCriteria(new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),assetId,0));
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if(dObject != null && dObject.containsTable("ResourceOwner"))
                {
                    Row row = dObject.getFirstRow("ResourceOwner");
                    if(row != null){
                        isOwned = true; // owner record present
                        oldUserId = (Long) row.get("USERID");
                        oldDeptId = (Long) row.get("DEPTID");
                    }
                    if(dObject.containsTable("ResourceLease")){
                        Row leaseRow = dObject.getFirstRow("ResourceLease");
                        if(leaseRow != null){
                            isLeased = true;
                            leaseStart = (Long)leaseRow.get("STARTTIME");
                            leaseEnd = (Long)leaseRow.get("ENDTIME");
                        }
                    }
                }
            }
            
			// existing asset with no state or owner values in the csv row: keep its current state and ownership
			if (isUpdate && assetStateName == null && ownerLoginName == null && userName == null && deptName == null) {
                // Preparing the wsForm for the resource
                String prevAssetStateID = prevAssetStateIDLong.toString();
                boolean isAssignType = false;
                boolean isAssociateType = false;
                Long oldSiteId = null;
                // When the previous state keeps ownership, an existing owner is re-assigned with
                // the same user, department and lease. An asset without an owner must have a
                // parent to stay associated with, or the row fails.
                if(prevAssetStateID != null && prevStateHasOwnership){
                    if(isOwned){ // owner present previously
                        if(oldUserId != null)
                            wsForm.setUser(oldUserId.toString());
                        else
                            wsForm.setUser(null);
                        if(oldDeptId != null)
                            wsForm.setDepartment(oldDeptId.toString());
                        else
                            wsForm.setDepartment(null);

                        if(isLeased)
                        {
                            wsForm.setIsLeased("true");
                            // Lease times are stored as epoch milliseconds and are formatted back
                            // to yyyy-MM-dd for the form.
                            wsForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseStart.longValue())));
                            wsForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseEnd.longValue())));
                        }
                        wsForm.setIsStateChange("false");
                        wsForm.setResourceState(prevAssetStateID);
                        wsForm.setAssignedType("Assign");
                        isAssignType = true;
                    }
                    else{ // in case of no user present
                        Long parentResourceId = AssetUtil.getInstance().getParentResourceID(assetId);
                        if(parentResourceId == null)	
                            throw new Exception("In this state, there are no ownership changes for this asset "+wsName1);
                        isAssociateType = true;
                        wsForm.setAssignedType("Associate");
                        wsForm.setIsStateChange("false");
                        wsForm.setResourceState(prevAssetStateID);
                        wsForm.setAsset(parentResourceId.toString());
                    }
                }
                else{
			    	wsForm.setIsStateChange("false");
				    wsForm.setResourceState(prevAssetStateID);
                }
                Long newSiteId = null;
                Long existingSiteId = AssetUtil.getInstance().getResourceSite(assetId);
                if (existingSiteId != null) {
                    wsForm.setPreviousSite(existingSiteId.toString());
                } else {
                    wsForm.setPreviousSite(null);
                }
                // Site choice for an existing asset whose ownership is unchanged. With the retain
                // option, the site follows the owner's department or the parent asset. Without it,
                // a resolvable CSV site wins over the current one.
                if (retainUserSiteToAsset != null) {
                    // retain the user's site for assigned assets and the parent's site for associated assets;
                    // a site mentioned in the csv is taken when the sites differ.
                    
                    if(isAssignType){
                        Long userSiteIdLong = null;
                        if(oldDeptId != null){
                            userSiteIdLong = AssetUtil.getInstance().getSiteDepartment(oldDeptId);
                        }
                        // True when the department's site and the asset's current site differ, or
                        // when exactly one of them is null. In those cases a resolvable CSV site
                        // wins. Otherwise the current site is kept.
                        if (((userSiteIdLong != null) && (existingSiteId != null) && (existingSiteId.intValue() != userSiteIdLong.intValue())) || ((userSiteIdLong != null) && (existingSiteId == null)) || ((userSiteIdLong == null) && (existingSiteId != null))) {
                            if (!"".equals(siteName) && siteName != null) {
                                // a csv site name has been mentioned
                                // update this site to the asset
                                if (!"".equals(siteName) && siteName != null) {
                                    Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
                                    // A CSV site name that does not resolve keeps the asset's
                                    // current site instead of clearing it.
                                    if (csvSiteId == null) {
                                        newSiteId = existingSiteId;
                                    } else {
                                        newSiteId = csvSiteId;
                                    }
                                }
                            } else {
                                // older site is retained
                                newSiteId = existingSiteId;
                            }
                        } else {
                            // user site is taken
                            newSiteId = userSiteIdLong;
                        }
                        
                    }
                    else if(isAssociateType){
                        
                        Long parentResourceId = AssetUtil.getInstance().getParentResourceID(assetId);
                        Long parentResourceSiteId = AssetUtil.getInstance().getResourceSite(parentResourceId);
                        // Objects.equals also treats two null sites as equal, so an asset and
                        // parent that both lack a site stay without one.
                        if (Objects.equals(parentResourceSiteId, existingSiteId)) {
                            // copy from parent site
                            newSiteId = parentResourceSiteId;
                        } else if (!"".equals(siteName) && siteName != null) {
                            // a csv site name has been mentioned
                            // update this site to the asset
                            if (!"".equals(siteName) && siteName != null) {
                                Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
                                if (csvSiteId == null) {
                                    newSiteId = existingSiteId;
                                } else {
                                    newSiteId = csvSiteId;
                                }
                            }
                        } else {
                            // older site is retained
                            newSiteId = existingSiteId;
                        }
                    }
                    else{ // user less asset
                        // With the retain option on, an existing asset that was neither assigned
                        // nor associated cannot have its site derived, so the row fails.
                        throw new Exception("no User present for this asset : "+wsName1);
                    }
                }
                else{
                	
                    if (!"".equals(siteName) && siteName != null) {
                        // a csv site name has been mentioned
                        // update this site to the asset
                        if (!"".equals(siteName) && siteName != null) {
                            Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
                            if (csvSiteId == null) {
                                newSiteId = existingSiteId;
                            } else {
                                newSiteId = csvSiteId;
                            }
                        }
                    } else {
                        // older site is retained
                        newSiteId = existingSiteId;
                    }
                }
                if (newSiteId != null) {
                    wsForm.setSite(newSiteId.toString());
                } else {
                    wsForm.setSite(null);
                }
            }
            
			else if((assetState != null) && (("-1".equals(assetState)) || isOwnershipEnabled))
            { // state not mapped or it maintains ownership: apply the owner details from the csv row
                String userIdStr = null;
                String deptIdStr = null;
                String deptSiteIdStr = null;
                boolean isOwnerDetailsMentioned = true;
                // Owner sources are tried in order: login name (with domain) first, then the user
                // and department columns. When both user and department are unmapped, no owner is
                // resolved.
                if((!"-1".equals(ownerLogin)) && ownerLoginName != null){
                    JSONObject userDetails = getUserDetailsFromLoginName(ownerLoginName,ownerDomainName);
                    if(userDetails.length() <= 0)
                        throw new Exception("the owner login Name you mentioned : "+ownerLoginName+" may not present in the domain or the domain name : "+ownerDomainName+" itself may not exist.");
                    userIdStr = userDetails.get("userId").toString();
                    if(userDetails.has("deptId"))
                        deptIdStr = userDetails.get("deptId").toString();
                    if(userDetails.has("deptSiteId"))
                        deptSiteIdStr = userDetails.get("deptSiteId").toString();
                }
                else if((assToUser.equals("-1")) && (assToDept.equals("-1")))
                {
                    // owner is unmentioned
                    if ((assToUser.equals("-1")) && (assToDept.equals("-1")) && (assetState.equals("-1"))) {
                        isOwnerDetailsMentioned = false;
                    }
                }
                else{
                    Properties ownerProp = null;
                    // The retain option selects which CSVAssetUtil lookup resolves the user,
                    // department and department site from the names.
                    if (retainUserSiteToAsset != null) {
                        ownerProp = CSVAssetUtil.getInstance().getOwnerProperty(userName, deptName, siteName);
                    } else {
                        ownerProp = CSVAssetUtil.getInstance().getOwnerDetails(userName, deptName, siteName);
                    }

                    userIdStr = ownerProp.getProperty("USER_ID");
                    deptIdStr = ownerProp.getProperty("DEPT_ID");
                    deptSiteIdStr = ownerProp.getProperty("DEPT_SITE_ID");
                    if ((userName == null) && (deptName == null) && (ownerLoginName == null) && (assetStateName == null)) { // owner is un-mentioned
                        isOwnerDetailsMentioned = false;
                    }
                    
                }
                wsForm.setUser(userIdStr);
                wsForm.setDepartment(deptIdStr);
                
                String wsId = wsForm.getWorkstationId();
                Long siteId = null;
                if (retainUserSiteToAsset != null) {
                    // With the retain option, the department's site wins. If the department has no
                    // site but a site column is mapped, the site is cleared. If no site column is
                    // mapped, the site already stored for the CI is kept.
                    if (deptSiteIdStr != null) {
                        wsForm.setSite(deptSiteIdStr);
                    } else if ((deptSiteIdStr == null) && (site != null) && (!("-1".equals(site)))) {
                        wsForm.setSite(null);
                    } else if ((deptSiteIdStr == null) && (site == null || "-1".equals(site)) && (wsId != null)) {
                        Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(wsId));
                        Long existingSiteId = (Long) siteDetails.get("site");
                        if (existingSiteId != null) {
                            wsForm.setSite(existingSiteId.toString());
                        }
                    }
                } else {
					if(!"".equals(siteName)) {
						// Under an MSP license the site is looked up within an account. When
						// siteSelect is not "1", the account name comes from the row's account
						// column. When it is "1", the accountName parameter carries an account id
						// that is resolved to its name.
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
							String csvAccountName = null;
							if(!(req.getParameter("siteSelect").equals("1")))
								csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
							else
								csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
						    siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(siteName, req, csvAccountName);
						}else{
						    siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
						}
					}
                    if (siteId != null) {
                        wsForm.setSite(siteId.toString());
                    } else if ((siteId == null) && (site != null) && (!("-1".equals(site)))) {
                        wsForm.setSite(null);
                    } else if ((siteId == null) && (site == null || "-1".equals(site)) && (wsId != null)) {
                        Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(wsId));
                        Long existingSiteId = (Long) siteDetails.get("site");
                        if (existingSiteId != null) {
                            wsForm.setSite(existingSiteId.toString());
                        }
                    }
			    }
                // Neither owner nor state was given, so the asset is put in "In Store" as a state
                // change.
                if(!isOwnerDetailsMentioned)
                {
                    assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                    wsForm.setIsStateChange("true");
                	wsForm.setChangeComment("state updated while importing assets from csv import");
                }
                // No user and no department were resolved. This is an error only when the state
                // mandates ownership. Otherwise the row proceeds as a plain state change.
                if(userIdStr == null && deptIdStr == null) // owner isn't mentioned properly
                { // error only if the state mandates ownership
                    if(isOwnerMandatory)
                        throw new Exception("Mention either the owner_login_name or user_name or department_name to which it has to be assigned while the state has mandated ownership");
                    else{
                        wsForm.setIsStateChange("true");
            			wsForm.setChangeComment("state updated while importing assets from csv import");
                    }
                }
                else // owner details present
                {
                    // If the row names no state and the asset's current state keeps ownership, the
                    // asset stays in its current state and only the owner changes.
                    if(assetStateId == null && prevStateHasOwnership) // ownership change from same state
                    {
                        assetStateId = prevAssetStateIDLong;
                        isOwnershipEnabled = prevStateHasOwnership;
                    }
                    // The old lease is carried over only when the state stays the same and both
                    // user and department are unchanged. Null on both sides counts as unchanged.
                    // For example, old user 5 with no department, and a row giving user "5" with
                    // no department, keeps the lease.
                    if(isOwned && isLeased && prevAssetStateIDLong.equals(assetStateId))
                    { // previous state is retained, so copy the old lease to the asset if the owner is unchanged
                        Boolean isUserRetained = (oldUserId == null)?((userIdStr == null)?true:false):(oldUserId.toString().equals(userIdStr));
                        Boolean isDeptRetained = (oldDeptId == null)?((deptIdStr == null)?true:false):(oldDeptId.toString().equals(deptIdStr));
                        if(isUserRetained && isDeptRetained) // previous owner retained
                        {
                            wsForm.setIsLeased("true");
                            wsForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseStart.longValue())));
                            wsForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseEnd.longValue())));
                        }
                    }
                    // A target state that does not maintain ownership cannot hold an owner, so an
                    // assigned asset is put in "In Use".
                    if(!isOwnershipEnabled){
                        // csv import marks all the new state as "In Use" with ownership.
                        assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
                    }
					wsForm.setAssignedType("Assign");
					wsForm.setChangeComment("ownership details updated while importing assets from csv import");
                }
                
				wsForm.setResourceState(assetStateId.toString());
                
            }
            else { // state without ownership: only the state and site are updated
                // imports only state alone then it has to be accepted irrespective of ownership.
                Long stateId = null;
                if (assetStateName != null && !"".equals(assetStateName.trim())) {
                    try {
                        stateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
                    } catch (Exception e) {
                        throw new Exception("The Asset state mentioned for this resource is not present, Kindly create the state (" + assetStateName + ")");
                    }
                } else {
                    Long inStoreState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                    stateId = inStoreState;
                }
                if(stateId == null)
                    throw new Exception("The Asset state mentioned for this resource is not present, Kindly create the state ( "+assetStateName+" )");
                wsForm.setIsStateChange("true");
            	wsForm.setChangeComment("state updated while importing assets from csv import");
                wsForm.setResourceState(stateId.toString());
                
				String wsId = wsForm.getWorkstationId();
				Long siteId = null;
				if (!"".equals(siteName)) {
					siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
				}
				// Same site fallback as above: a resolved CSV site first, then cleared when a site
				// column is mapped, else the CI's stored site.
				if (siteId != null) {
					wsForm.setSite(siteId.toString());
				} else if ((siteId == null) && (site != null) && (!("-1".equals(site)))) {
					wsForm.setSite(null);
				} else if ((siteId == null) && (site == null || "-1".equals(site)) && (wsId != null)) {
					Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(wsId));
					Long existingSiteId = (Long) siteDetails.get("site");
					if (existingSiteId != null) {
						wsForm.setSite(existingSiteId.toString());
					}
				}
            }
            
            // The cost is passed to the form as the raw cell text.
            if (assetCost != null && (!("-1".equals(assetCost)))) {
				String csvassetCost = (String) data.get(Integer.parseInt(assetCost));
				if (!"".equals(csvassetCost)) {

					wsForm.setAssetPrice(csvassetCost);

				} else {
					wsForm.setAssetPrice(null);
				}
			}

			// Hard disk values are set on the form as single-element arrays.
			if ((hddModel != null) && (!("-1".equals(hddModel)))) {
				String[] csvHddModel = { (String) data.get(Integer.parseInt(hddModel)) };

				if (!"".equals(csvHddModel)) {
					wsForm.setHardDiskModel(csvHddModel);
				} else {
					wsForm.setHardDiskModel(null);
				}
			}
			if ((hddSerialNo != null) && (!("-1".equals(hddSerialNo)))) {
				String[] csvHddSerialNo = { (String) data.get(Integer.parseInt(hddSerialNo)) };

				if (!"".equals(csvHddSerialNo)) {
					wsForm.setHardDiskSerialNumber(csvHddSerialNo);
				} else {
					wsForm.setHardDiskSerialNumber(null);
				}
			}
			if ((hddCapacity != null) && (!("-1".equals(hddCapacity)))) {
				String[] csvHddCapacity = { (String) data.get(Integer.parseInt(hddCapacity)) };

				if (!"".equals(csvHddCapacity)) {
					wsForm.setHardDiskCapacity(csvHddCapacity);
				} else {
					wsForm.setHardDiskCapacity(null);
				}
			}

			// Only "true" (in any case) marks a VM host, and it becomes the form's checkbox value
			// "on". Any other text clears the flag. An unmapped column sets "CSV_IMPORT" instead.
			String isVMHost = cif.getIsVMHost();
			if (isVMHost != null && (!("-1".equals(isVMHost)))) {
				String csvIsVMHost = (String) data.get(Integer.parseInt(isVMHost));
				if (csvIsVMHost != null && "true".equalsIgnoreCase(csvIsVMHost)) {
					csvIsVMHost = "on";
				} else {
					csvIsVMHost = null;
				}
				wsForm.setIsVMHost(csvIsVMHost);
				if ("on".equals(csvIsVMHost)) {
					String allowedVMs = cif.getAllowedVMs();
					if (allowedVMs != null && (!("-1".equals(allowedVMs)))) {
						String csvAllowedVMs = (String) data.get(Integer.parseInt(allowedVMs));
						if (csvAllowedVMs != null) {
							try {
								// The allowed VM count must parse as an int after trimming.
								// Otherwise it is logged and cleared rather than failing the row.
								csvAllowedVMs = csvAllowedVMs.trim();
								Integer.parseInt(csvAllowedVMs);
							} catch (Exception e) {
								logger.log(Level.INFO, "DEBUG : allowed vms field is invalid - {0}", e.getCause());
								csvAllowedVMs = null;
							}
						}
						wsForm.setAllowedVMs(csvAllowedVMs);
					}
				}
			} else {
				wsForm.setIsVMHost("CSV_IMPORT");
			}
			String isVM = cif.getIsVirtualMachine();
			if (isVM != null && (!("-1".equals(isVM)))) {
				String csvIsVM = (String) data.get(Integer.parseInt(isVM));
				if (csvIsVM != null) {
					csvIsVM = csvIsVM.trim();
					if ("true".equalsIgnoreCase(csvIsVM)) {
						csvIsVM = "on";
					} else {
						csvIsVM = null;
					}
				}
				wsForm.setIsVirtualMachine(csvIsVM);
				if ("on".equals(csvIsVM)) {
					String vmHost = cif.getVmHost();
					if (vmHost != null && (!("-1".equals(vmHost)))) {
						String csvVMHost = (String) data.get(Integer.parseInt(vmHost));
						// The host is looked up by the workstation name in the cell. If no host
						// matches, vmHost is left as it was.
						csvVMHost = csvVMHost != null ? csvVMHost.trim() : null;
						if (csvVMHost != null) {
							Long vmHostResId = (Long) DBUtilities.getInstance().getResultObject("SystemInfo",
									new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), csvVMHost,
											0, false),
									"WORKSTATIONID");
							if (vmHostResId != null) {
								wsForm.setVmHost(vmHostResId + "");
							}
						}
					}
				}
			} else {
				wsForm.setIsVirtualMachine("CSV_IMPORT");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// Reached only when every built-in field was filled without an error.
		wsForm = updateWSUDFForm(cif, wsForm, req, data);
		return wsForm;
	}
}
