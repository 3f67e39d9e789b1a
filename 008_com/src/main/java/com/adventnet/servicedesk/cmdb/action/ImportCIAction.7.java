package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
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
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;
import org.json.JSONObject;

public class ImportCIAction extends Action {

	private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

	// Fills the asset form from one CSV row; the form fields of cif hold the column indexes of the row.
	private AssetDefForm updateAssetForm(ImportCIForm cif, AssetDefForm assetForm, HttpServletRequest req, Vector data)
			throws Exception {
		try {
			logger.log(Level.INFO, "===inside updating the assetForm=");
			String productType = cif.getProductType();
			String productName = cif.getProductName();
			String assetName = cif.getAssetName();
			String ipAddress = cif.getIpAddressForImport();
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
			String ownerLogin = cif.getOwnerLoginName();
			String ownerDomain = cif.getOwnerDomainName();
			String assetState = cif.getAssetState();
			String dateFormat = cif.getDateFormat();
			Long productTypeId = null;
			String from = req.getParameter("from");
			// For an asset import, the product type comes from the CSV and selects the CI type
			// mapped to it. Otherwise the request's ciTypeId must be numeric, and its MAPTO value
			// gives the product type.
			if ("assetImport".equals(from)) {
				if (productType == null || "-1".equals(productType)) {
					throw new Exception("You didn't provided ProductType for Asset.");
				}
				// Each mapped field holds a column index as text, and "-1" or null means the
				// column is unmapped. An index past the end of a short row throws
				// ArrayIndexOutOfBoundsException and aborts the row.
				String csvproductType = (String) data.get(Integer.parseInt(productType));
				if ("".equals(csvproductType)) {
					throw new Exception("You didn't provided ProductType for Asset.");
				}
				productTypeId = getProductTypeId(csvproductType, req, cif);
				if (productTypeId != null) {
					Long ciTypeId = (Long) DBUtilities.getInstance()
							.getResultObject("CIType",
							new Criteria(Column.getColumn("CIType", "MAPTO"), productTypeId, 0), "TYPEID");
					if (ciTypeId != null) {
						cif.setCiTypeId(ciTypeId.toString());
						assetForm.setCiTypeId(ciTypeId.toString());
					}
				}
			} else {
				Long ciTypeId = new Long(req.getParameter("ciTypeId"));
				productTypeId = (Long) DBUtilities.getInstance()
						.getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0),
						"MAPTO");
			}
			if (productName == null || "-1".equals(productName)) {
				throw new Exception("You didn't provided ProductName for Asset.");
			}
			String csvproductName = (String) data.get(Integer.parseInt(productName));
			// The literal text "null" or "NULL" in the cell counts as missing, just like an empty
			// cell.
			if ("".equals(csvproductName) || "null".equals(csvproductName) || "NULL".equals(csvproductName)) {
				throw new Exception("You didn't provided ProductName for Asset.");
			}
			// An existing component of this type is reused first. A null result from the creation
			// call is reported as missing permission to add products.
			Long productId = getComponentID(csvproductName, new Long(productTypeId.longValue()));
			if (productId == null) {
				try {
					productId = AssetUtil.getInstance()
							.getComponentDefId(csvproductName, new Long(productTypeId.longValue()));
				} catch (Exception e) {
					// the product may already exist under another component type
					Long orgCompId = CommonAssetUtil.getInstance().getComponentID(csvproductName);
					if (orgCompId != null) {
						String orgCompType = AssetUtil.getInstance().getComponentType(orgCompId);
						throw new Exception(csvproductName + " is a " + orgCompType + ", so could not import.");
					}
					throw e;
				}
				if (productId == null) {
					throw new Exception("You do not have enough permission to add new product(s).");
				}
			}
			// The same product id fills both the product name and the component id fields.
			assetForm.setProductName(productId.toString());
			assetForm.setComponentID(productId.toString());
			String csvassetName = null;
			if (assetName == null || "-1".equals(assetName)) {
				throw new Exception("You didn't provided AssetName for Asset.");
			}
			csvassetName = (String) data.get(Integer.parseInt(assetName));
			if ("".equals(csvassetName) || "null".equals(csvassetName) || "NULL".equals(csvassetName)) {
				throw new Exception("You didn't provided AssetName for Asset.");
			}
			assetForm.setAssetName(csvassetName);
			// For optional columns, an empty cell clears the field, while an unmapped column
			// leaves the form value untouched.
			if (ipAddress != null && !"-1".equals(ipAddress)) {
				String csvIpAddress = (String) data.get(Integer.parseInt(ipAddress));
				if (!"".equals(csvIpAddress)) {
					assetForm.setIpAddress(new String[]{csvIpAddress});
				} else {
					assetForm.setIpAddress(null);
				}
			}
			if (resourceTag != null && !"-1".equals(resourceTag)) {
				String csvresourceTag = (String) data.get(Integer.parseInt(resourceTag));
				if (!"".equals(csvresourceTag)) {
					assetForm.setAssetTag(csvresourceTag);
				} else {
					assetForm.setAssetTag(null);
				}
			}
			if (assetSerialNumber != null && !"-1".equals(assetSerialNumber)) {
				String csvassetSerialNumber = (String) data.get(Integer.parseInt(assetSerialNumber));
				if (!"".equals(csvassetSerialNumber)) {
					assetForm.setAssetSerialNo(csvassetSerialNumber);
				} else {
					assetForm.setAssetSerialNo(null);
				}
			}
			if (barCode != null && !"-1".equals(barCode)) {
				String csvbarCode = (String) data.get(Integer.parseInt(barCode));
				if ("".equals(csvbarCode)) {
					assetForm.setAssetBarCode(null);
				} else {
					assetForm.setAssetBarCode(csvbarCode);
				}
			}
			if (vendorName != null && !"-1".equals(vendorName)) {
				String csvvendorName = (String) data.get(Integer.parseInt(vendorName));
				if (!"".equals(csvvendorName)) {
					Long vendorId = getVendorId(csvvendorName);
					assetForm.setVendorID(vendorId.toString());
				} else {
					assetForm.setVendorID(null);
				}
			}
			if (acqDate != null && !"-1".equals(acqDate)) {
				String csvacqDate = (String) data.get(Integer.parseInt(acqDate));
				if (!"".equals(csvacqDate)) {
					// The CSV date is parsed with the user's pattern and stored as yyyy-MM-dd; for
					// example, with "dd/MM/yyyy", "05/03/2021" becomes "2021-03-05".
					// SimpleDateFormat is lenient by default, so an out-of-range day or month
					// rolls over instead of failing. Unparseable text throws ParseException and
					// aborts the row.
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvacqDate);
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvacqDate = sdfDestination.format(date);
					assetForm.setAcqDate(csvacqDate);
				} else {
					assetForm.setAcqDate(null);
				}
			}
			if (warExpDate != null && !"-1".equals(warExpDate)) {
				String csvwarExpDate = (String) data.get(Integer.parseInt(warExpDate));
				if (!"".equals(csvwarExpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvwarExpDate);
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvwarExpDate = sdfDestination.format(date);
					assetForm.setWarrantyExpDate(csvwarExpDate);
				} else {
					assetForm.setWarrantyExpDate(null);
				}
			}
			if (expDate != null && !"-1".equals(expDate)) {
				String csvexpDate = (String) data.get(Integer.parseInt(expDate));
				if (!"".equals(csvexpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvexpDate);
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvexpDate = sdfDestination.format(date);
					assetForm.setExpDate(csvexpDate);
				} else {
					assetForm.setExpDate(null);
				}
			}
			if (location != null && !"-1".equals(location)) {
				String csvLocation = (String) data.get(Integer.parseInt(location));
				if (!"".equals(csvLocation)) {
					assetForm.setLocation(csvLocation);
				} else {
					assetForm.setLocation(null);
				}
			}
			String retainUserSiteToAsset = cif.getRetainUserSiteToAsset();
			String userName = null;
			String deptName = null;
			String siteName = null;
			String ownerLoginName = null;
			String ownerDomainName = null;
			String assetStateName = null;
			boolean isUpdate = false;
			siteName = getSiteName(data, req, site);
			if (assToDept != null && !"-1".equals(assToDept)) {
				deptName = (String) data.get(Integer.parseInt(assToDept));
				// A whitespace-only cell counts as blank, but a non-blank value is kept untrimmed.
				if ("".equals(deptName.trim())) {
					deptName = null;
				}
			}
			if (assToUser != null && !"-1".equals(assToUser)) {
				userName = (String) data.get(Integer.parseInt(assToUser));
				if ("".equals(userName.trim())) {
					userName = null;
				}
			}
			if (ownerDomain != null && !"-1".equals(ownerDomain)) {
				ownerDomainName = (String) data.get(Integer.parseInt(ownerDomain));
				if ("".equals(ownerDomainName.trim())) {
					ownerDomainName = null;
				}
			}
			if (ownerLogin != null && !"-1".equals(ownerLogin)) {
				ownerLoginName = (String) data.get(Integer.parseInt(ownerLogin));
				if ("".equals(ownerLoginName.trim())) {
					ownerLoginName = null;
				}
			}
			if (assetState != null && !"-1".equals(assetState)) {
				assetStateName = (String) data.get(Integer.parseInt(assetState));
				if ("".equals(assetStateName.trim())) {
					assetStateName = null;
					// A blank state cell is reset to "-1", so the branch below treats it the same
					// as an unmapped state column.
					assetState = "-1";
				}
			}
			Long assetStateId = null;
			Boolean isOwnershipEnabled = false;
			Boolean isOwnerMandatory = false;
			if (assetStateName != null) {
				assetStateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
				if (assetStateId != null) {
					JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(assetStateId);
					// The state details are read with lower-case keys, for example
					// "maintainownership". A state name that does not resolve leaves both flags
					// false.
					isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
					isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
				}
			}
			Long resId = null;
			Long prevAssetStateIDLong = null;
			Boolean prevStateHasOwnership = false;
			// an existing resource with the same name means the row updates that asset
			Criteria resourceTableCri = new Criteria(new Column("Resources", "RESOURCENAME"), csvassetName, 0);
			DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", resourceTableCri);
			if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
				isUpdate = true;
				resId = (Long) resourceDO.getRow("Resources").get("RESOURCEID");
				prevAssetStateIDLong = AssetUtil.getInstance().getResourceStateId(resId);
				prevStateHasOwnership = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevAssetStateIDLong);
			}
			Long oldUserId = null;
			Long oldDeptId = null;
			Long leaseStart = null;
			Long leaseEnd = null;
			Boolean isOwned = false;
			Boolean isLeased = false;
			// The current owner and lease are loaded only when the previous state keeps ownership.
			// Only the first row of each table is used.
			if (prevStateHasOwnership) {
				String[] resourceids = {"RESOURCEID"};
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceOwner"));
				sql.addJoin(new Join("ResourceOwner", "ResourceLease", resourceids, resourceids, 1));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
				sql.addSelectColumn(Column.getColumn("ResourceLease", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME"));
				sql.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME"));
				sql.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resId, 0));
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject != null && dObject.containsTable("ResourceOwner")) {
					Row row = dObject.getFirstRow("ResourceOwner");
					if (row != null) {
						isOwned = true;
						oldUserId = (Long) row.get("USERID");
						oldDeptId = (Long) row.get("DEPTID");
					}
					if (dObject.containsTable("ResourceLease")) {
						Row leaseRow = dObject.getFirstRow("ResourceLease");
						if (leaseRow != null) {
							isLeased = true;
							leaseStart = (Long) leaseRow.get("STARTTIME");
							leaseEnd = (Long) leaseRow.get("ENDTIME");
						}
					}
				}
			}
			// update without any state or owner columns: keep the existing state and ownership
			if (isUpdate && assetStateName == null && ownerLoginName == null && userName == null && deptName == null) {
				String prevAssetStateID = prevAssetStateIDLong.toString();
				boolean isAssignType = false;
				boolean isAssociateType = false;
				Long oldSiteId = null;
				// If owned, the user, department and lease carry over as an Assign. If not owned,
				// the asset must have a parent and is kept as an Associate.
				if (prevAssetStateID != null && prevStateHasOwnership) {
					if (isOwned) {
						if (oldUserId != null) {
							assetForm.setUser(oldUserId.toString());
						} else {
							assetForm.setUser(null);
						}
						if (oldDeptId != null) {
							assetForm.setDepartment(oldDeptId.toString());
						} else {
							assetForm.setDepartment(null);
						}
						if (isLeased) {
							assetForm.setIsLeased("true");
							assetForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseStart.longValue())));
							assetForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseEnd.longValue())));
						}
						assetForm.setIsStateChange("false");
						assetForm.setResourceState(prevAssetStateID);
						assetForm.setAssignedType("Assign");
						isAssignType = true;
					} else {
						Long parentResourceId = AssetUtil.getInstance().getParentResourceID(resId);
						if (parentResourceId == null) {
							throw new Exception("In this state, there are no ownership changes for this asset "
									+ csvassetName);
						}
						isAssociateType = true;
						assetForm.setAssignedType("Associate");
						assetForm.setIsStateChange("false");
						assetForm.setResourceState(prevAssetStateID);
						assetForm.setAsset(parentResourceId.toString());
					}
				} else {
					assetForm.setIsStateChange("false");
					assetForm.setResourceState(prevAssetStateID);
				}
				Long newSiteId = null;
				Long existingSiteId = AssetUtil.getInstance().getResourceSite(resId);
				if (existingSiteId != null) {
					assetForm.setPreviousSite(existingSiteId.toString());
				} else {
					assetForm.setPreviousSite(null);
				}
				// A non-null retainUserSiteToAsset makes the site follow the owner's department
				// instead of the CSV site column.
				if (retainUserSiteToAsset != null) {
					if (isAssignType) {
						Long userSiteIdLong = null;
						if (oldDeptId != null) {
							userSiteIdLong = AssetUtil.getInstance().getSiteDepartment(oldDeptId);
						}
						// The asset's current site and its department's site differ, or only one
						// of them exists. In that case the CSV site is used if it resolves,
						// otherwise the current site is kept. When both sites match, the
						// department's site is used.
						if (userSiteIdLong != null && existingSiteId != null
								&& existingSiteId.intValue() != userSiteIdLong.intValue()
								|| userSiteIdLong != null && existingSiteId == null
								|| userSiteIdLong == null && existingSiteId != null) {
							if (!"".equals(siteName) && siteName != null) {
								if (!"".equals(siteName) && siteName != null) {
									Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
									if (csvSiteId == null) {
										newSiteId = existingSiteId;
									} else {
										newSiteId = csvSiteId;
									}
								}
							} else {
								newSiteId = existingSiteId;
							}
						} else {
							newSiteId = userSiteIdLong;
						}
					} else {
						if (!isAssociateType) {
							throw new Exception("no User present for this asset : " + csvassetName);
						}
						Long parentResourceId = AssetUtil.getInstance().getParentResourceID(resId);
						Long parentResourceSiteId = AssetUtil.getInstance().getResourceSite(parentResourceId);
						// For an associated asset, the parent's site is used when it matches the
						// asset's current site. Otherwise a resolvable CSV site is used, falling
						// back to the current site.
						if (parentResourceSiteId == null ? existingSiteId == null
								: parentResourceSiteId.equals(existingSiteId)) {
							newSiteId = parentResourceSiteId;
						} else if (!"".equals(siteName) && siteName != null) {
							if (!"".equals(siteName) && siteName != null) {
								Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
								if (csvSiteId == null) {
									newSiteId = existingSiteId;
								} else {
									newSiteId = csvSiteId;
								}
							}
						} else {
							newSiteId = existingSiteId;
						}
					}
				} else if (!"".equals(siteName) && siteName != null) {
					if (!"".equals(siteName) && siteName != null) {
						Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
						if (csvSiteId == null) {
							newSiteId = existingSiteId;
						} else {
							newSiteId = csvSiteId;
						}
					}
				} else {
					newSiteId = existingSiteId;
				}
				if (newSiteId != null) {
					assetForm.setSite(newSiteId.toString());
				} else {
					assetForm.setSite(null);
				}
			} else if (assetState != null && ("-1".equals(assetState) || isOwnershipEnabled)) {
				String userIdStr = null;
				String deptIdStr = null;
				String deptSiteIdStr = null;
				boolean isOwnerDetailsMentioned = true;
				// An owner login takes precedence over the user and department name columns. An
				// unknown login, or a wrong domain, aborts the row.
				if (!"-1".equals(ownerLogin) && ownerLoginName != null) {
					JSONObject userDetails = getUserDetailsFromLoginName(ownerLoginName, ownerDomainName);
					if (userDetails.length() <= 0) {
						throw new Exception("the owner login Name you mentioned : " + ownerLoginName
								+ " may not present in the domain or the domain name : " + ownerDomainName
								+ " itself may not exist.");
					}
					userIdStr = userDetails.get("userId").toString();
					if (userDetails.has("deptId")) {
						deptIdStr = userDetails.get("deptId").toString();
					}
					if (userDetails.has("deptSiteId")) {
						deptSiteIdStr = userDetails.get("deptSiteId").toString();
					}
				} else if (assToUser.equals("-1") && assToDept.equals("-1")) {
					// User and department are both unmapped here. Only when the state is also "-1"
					// is the row treated as having no owner, which sends it to In Store below.
					if (assToUser.equals("-1") && assToDept.equals("-1") && assetState.equals("-1")) {
						isOwnerDetailsMentioned = false;
					}
				} else {
					Properties ownerProp = null;
					if (retainUserSiteToAsset != null) {
						ownerProp = CSVAssetUtil.getInstance().getOwnerProperty(userName, deptName, siteName);
					} else {
						ownerProp = CSVAssetUtil.getInstance().getOwnerDetails(userName, deptName, siteName);
					}
					userIdStr = ownerProp.getProperty("USER_ID");
					deptIdStr = ownerProp.getProperty("DEPT_ID");
					deptSiteIdStr = ownerProp.getProperty("DEPT_SITE_ID");
					// All mapped owner and state cells were blank, so the row is treated as having
					// no owner.
					if (userName == null && deptName == null && ownerLoginName == null && assetStateName == null) {
						isOwnerDetailsMentioned = false;
					}
				}
				assetForm.setUser(userIdStr);
				assetForm.setDepartment(deptIdStr);
				String assetId = assetForm.getAssetID();
				Long siteId = null;
				if (retainUserSiteToAsset != null) {
					if (deptSiteIdStr != null) {
						assetForm.setSite(deptSiteIdStr);
					} else if (deptSiteIdStr == null && site != null && !"-1".equals(site)) {
						assetForm.setSite(null);
					} else if (deptSiteIdStr == null && (site == null || "-1".equals(site)) && assetId != null) {
						// The site is taken from the existing CI only when no site column was
						// mapped and the form already has an asset id.
						Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(assetId));
						Long existingSiteId = (Long) siteDetails.get("site");
						if (existingSiteId != null) {
							assetForm.setSite(existingSiteId.toString());
						}
					}
				} else {
					if (!"".equals(siteName)) {
						ServiceDeskUtil.getInstance();
						if (ServiceDeskUtil.isMSPLicense()) {
							String csvAccountName = null;
							// Under an MSP license, the account comes from the CSV column named by
							// accountId, unless siteSelect is "1". In that case the accountName
							// parameter is read as a numeric account id.
							if (!req.getParameter("siteSelect").equals("1")) {
								csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
							} else {
								csvAccountName = MSPFactory.getAccountUtil()
										.getAccountName(new Long(req.getParameter("accountName")));
							}
							siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(siteName, req, csvAccountName);
						} else {
							siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
						}
					}
					// Site precedence: a resolved CSV site comes first. If the site column was
					// mapped but did not resolve, the site is cleared. If it was unmapped, an
					// existing asset keeps its current site.
					if (siteId != null) {
						assetForm.setSite(siteId.toString());
					} else if (siteId == null && site != null && !"-1".equals(site)) {
						assetForm.setSite(null);
					} else if (siteId == null && (site == null || "-1".equals(site)) && assetId != null) {
						Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(assetId));
						Long existingSiteId = (Long) siteDetails.get("site");
						if (existingSiteId != null) {
							assetForm.setSite(existingSiteId.toString());
						}
					}
				}
				// With no owner at all, the state is forced to In Store whatever state lookup
				// happened above.
				if (!isOwnerDetailsMentioned) {
					assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					assetForm.setChangeComment("state updated while importing assets from csv import");
				}
				// Without a user or a department, the row fails when the chosen state makes
				// ownership mandatory. Otherwise it is recorded as a state change.
				if (userIdStr == null && deptIdStr == null) {
					if (isOwnerMandatory) {
						throw new Exception("Mention either the owner_login_name or user_name or department_name to which it has to be assigned while the state has mandated ownership");
					}
					assetForm.setIsStateChange("true");
					assetForm.setChangeComment("state updated while importing assets from csv import");
				} else {
					// No new state was given, but the previous state kept ownership. The previous
					// state and its ownership flag are reused, so the lease check below can match
					// it.
					if (assetStateId == null && prevStateHasOwnership) {
						assetStateId = prevAssetStateIDLong;
						isOwnershipEnabled = prevStateHasOwnership;
					}
					// keep the lease only when state and owner stay the same
					if (isOwned && isLeased && prevAssetStateIDLong.equals(assetStateId)) {
						Boolean isUserRetained = oldUserId == null ? userIdStr == null
								: oldUserId.toString().equals(userIdStr);
						Boolean isDeptRetained = oldDeptId == null ? deptIdStr == null
								: oldDeptId.toString().equals(deptIdStr);
						if (isUserRetained && isDeptRetained) {
							assetForm.setIsLeased("true");
							assetForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseStart.longValue())));
							assetForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseEnd.longValue())));
						}
					}
					// An owner was given, but the chosen state does not keep ownership. The state
					// is switched to In Use so that the assignment can be stored.
					if (!isOwnershipEnabled) {
						assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
						assetForm.setAssignedType("Assign");
						assetForm.setChangeComment("state or ownership details updated while importing assets from csv import");
					}
				}
				assetForm.setResourceState(assetStateId.toString());
			} else {
				Long stateId = null;
				// The state is looked up by name. If no name was given, the asset goes to In
				// Store. Either way, an unresolved state aborts the row.
				if (assetStateName != null && (assetStateName == null || !"".equals(assetStateName.trim()))) {
					try {
						stateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
					} catch (Exception e) {
						throw new Exception("The State mentioned for this resource is not present. Kindly create the state ( "
								+ assetStateName + " )");
					}
				} else {
					Long inStoreState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					stateId = inStoreState;
				}
				if (stateId == null) {
					throw new Exception("The Asset state mentioned for this resource is not present, Kindly create the state ( "
							+ assetStateName + " )");
				}
				assetForm.setIsStateChange("true");
				assetForm.setChangeComment("state updated while importing assets from csv import");
				assetForm.setResourceState(stateId.toString());
				String assetId = assetForm.getAssetID();
				Long siteId = null;
				if (!"".equals(siteName)) {
					siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
				}
				if (siteId != null) {
					assetForm.setSite(siteId.toString());
				} else if (siteId == null && site != null && !"-1".equals(site)) {
					assetForm.setSite(null);
				} else if (siteId == null && (site == null || "-1".equals(site)) && assetId != null) {
					Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(assetId));
					Long existingSiteId = (Long) siteDetails.get("site");
					if (existingSiteId != null) {
						assetForm.setSite(existingSiteId.toString());
					}
				}
			}
			// The cost text is copied as it stands, without any number parsing.
			if (assetCost != null && !"-1".equals(assetCost)) {
				String csvassetCost = (String) data.get(Integer.parseInt(assetCost));
				if (!"".equals(csvassetCost)) {
					assetForm.setAssetPrice(csvassetCost);
				} else {
					assetForm.setAssetPrice(null);
				}
			}
		} catch (Exception e) {
			// The exception is rethrown unchanged, so the caller sees the original message, and
			// the custom fields below are skipped for a failed row.
			e.printStackTrace();
			throw e;
		}
		// Custom fields are filled only after every standard field has been set without error.
		assetForm = updateAssetUDFForm(cif, assetForm, req, data);
		return assetForm;
	}
}
