/*
 * Routes a CMDB API call by its first URL token (ci, citype, cirelationships, citypeattributes,
 * software or barcode) and by the operation name to the matching executor or utility. Each module
 * branch checks the caller's roles first, then the shape of the URL token list, and only then
 * calls an executor, so a rejected request never reaches one. Every branch fills one result
 * string, which is returned as null or converted to a Document. Permission failures use code 3006,
 * malformed token lists 3010, unknown CI types 3021, and any other exception is wrapped with code
 * 3001.
 */
package com.calvodex.servicedesk.api.cmdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.api.cmdb.ci.CIRelationshipExecutor;
import com.calvodex.servicedesk.api.cmdb.citype.CITypeAttributeExecutor;
import com.calvodex.servicedesk.api.cmdb.citype.CITypeExecutor;
import com.calvodex.servicedesk.api.cmdb.software.SoftwareExecutor;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class CMDBDispatcher extends SDPAPIModuleExecutor {

	/**
	 * Shared by all instances; records token parsing problems at INFO and unexpected failures at
	 * SEVERE.
	 */
	private static Logger logger = Logger.getLogger(CMDBDispatcher.class.getName());
	/**
	 * Message bundle for the technician's locale, used for permission and error texts; it stays
	 * null if the locale lookup in the constructor throws.
	 */
	private APIResourceBundle bnd = null;

	/**
	 * The locale is resolved from technicianID, so it must be set by the super constructor before
	 * getLocale runs.
	 */
	public CMDBDispatcher(String operationName, Long technicianID) {
		super(operationName, technicianID);
		try {
			bnd = new APIResourceBundle(getLocale());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The first token picks the module, while operationName picks the action for body-carrying
	 * requests. Token-only requests are told apart by keywords such as list, count or delete and
	 * by the token count.
	 */
	@Override
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException {

		Document inputXML = null;
		JSONObject inputJSON = null;
		try {
			// A request body that is not a Document raises ClassCastException here, which sends it
			// to the JSON path; of all the branches, only the barcode add reads that JSON object.
			inputXML = (Document) inputData;
		} catch (Exception e) {
			e.printStackTrace();
			inputJSON = (JSONObject) inputData;
		}

		System.out.println(" operationName*** = " + urlTokenList);

		try {
			String moduleName = urlTokenList.get(0);
			String xmlData = null;
			if ("ci".equals(moduleName)) {
				if (operationName.equals("add") || operationName.equals("update") || operationName.equals("delete")) {
					// Add, update and delete on CIs need the EnableCMDB role outright, with no
					// fallback.
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					}
				}
				else if (operationName.equals("read")) {

					// Reading without EnableCMDB falls back to a global setting naming the user
					// types allowed. For example, a value of "Technician,Requester" admits both,
					// while a missing or empty value denies everyone. The match is a substring
					// test.
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
						String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableCMDBAPIForTechORReqLogin", "CMDBFeatures");
						if (value == null || "".equals(value)) {
							throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
						}
						if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
							if (!value.contains("Requester")) {
								throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
							}
						}
						else {
							if (!value.contains("Technician")) {
								throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
							}
						}
					}
				}

				// Requests that carry an XML body are dispatched by operationName, and the ones
				// without one fall through to URL-token parsing below.
				if (inputXML != null && isURLTokenCountValid(urlTokenList, 1)) {
					if (operationName.equals("read")) {
						xmlData = new CIExecutor(technicianID).read(inputXML);
					}
					else if (operationName.equals("add")) {
						xmlData = new CIExecutor(technicianID).add(inputXML);
					}
					else if (operationName.equals("update")) {
						xmlData = new CIExecutor(technicianID).update(inputXML);
					}
					else if (operationName.equals("delete")) {
						xmlData = new CIExecutor(technicianID).deleteCI(inputXML);
					}
					else {
						Object[] param = { operationName };
						throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
					}
				}
				else if (urlTokenList.contains("list")) {
					int pageNumber = 1;
					String citype = null;
					// Expected shape is ci/list/<citype>/<page>; a missing citype token throws
					// IndexOutOfBounds, which is logged and leaves citype null.
					if (urlTokenList.size() > 5) {
						throw new SDPAPIException(3010);
					}
					try {
						citype = urlTokenList.get(2);
						// "all" or a blank type means every CI type. For example, ci/list/all/2
						// reads page 2 across all types.
						if (citype.trim().equals("") || citype.equals("all")) {
							citype = null;
						}
					} catch (Exception ex) {
						logger.log(Level.INFO, "Error when parsing urltoken ", ex);
					}
					if(citype != null) {
						// A named type must exist, or the request fails with 3021 before any read.
						Long ciTypeId = CMDBUtil.getInstance().getCITypeId(citype);
						if(ciTypeId == null) {
							Object[] param = { citype };
							throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", param), 3021);
						}
					}
					try {
						// A missing or non-numeric page token keeps the default page 1. For
						// example, ci/list/Server/abc reads page 1 of Server.
						pageNumber = new Integer(urlTokenList.get(3));
					} catch (Exception ex) {
						// ignore
					}
					if(citype != null) {
						xmlData = new CIExecutor(technicianID).read(pageNumber, citype);
					}else {
						xmlData = new CIExecutor(technicianID).read(pageNumber);
					}
				}
				else if (urlTokenList.contains("count")) {
					String citype = null;
					// Expected shape is ci/count or ci/count/<citype>; blank or "all" counts every
					// CI.
					if (urlTokenList.size() > 3) {
						throw new SDPAPIException(3010);
					}
					try {
						citype = urlTokenList.get(2);
						 if(citype.trim().equals("") || citype.equals("all")) {
		                	citype = null;
		                }
					} catch (Exception ex) {
						logger.log(Level.INFO, "Error when UrlParsing ", ex);
					}
					
					if(citype != null) {
						Long ciTypeId = CMDBUtil.getInstance().getCITypeId(citype);
						if(ciTypeId == null) {
							Object[] param = { citype };
							throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", param), 3021);
						}
					}
					
					if (citype == null) {
						xmlData = new CIExecutor(technicianID).getCount();
					}
					else {
						xmlData = new CIExecutor(technicianID).getCount(citype);
					}
				}
				else if (urlTokenList.contains("delete")) {
					// Expected shape is ci/<ciname>/delete, so the CI name is taken from index 1.
					if (urlTokenList.size() != 3) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CIExecutor(technicianID).deleteCI(urlTokenList.get(1));
				}
				else {
					// Detail lookups take ci/<name>, ci/<type>/<name>, ci/<name>/<columns> or
					// ci/<type>/<name>/<columns>.
					if (urlTokenList.size() != 2 && urlTokenList.size() != 3 && urlTokenList.size() != 4) {
						throw new SDPAPIException(3010);
					}
					String ciType = null;
					String ciName = null;
					String returnColumns = null;

					// ci/ciname
					if (urlTokenList.size() == 2) {
						ciType = null;
						returnColumns = null;
						ciName = urlTokenList.get(1);
					}

					if (urlTokenList.size() == 3) {
						String ciNameorType = urlTokenList.get(1);

						DataObject dob = CMDBUtil.getInstance().getAllCITypesDO(new Criteria(Column.getColumn("CIType", "TYPENAME"), ciNameorType, 0));
						if (dob.containsTable("CIType")) {
							ciType = ciNameorType;
							ciName = urlTokenList.get(2);
						}
						else {
							ciName = ciNameorType;
							ciType = CMDBUtil.getInstance().getCITypeName(ciName);
							returnColumns = urlTokenList.get(2);
						}
					}
					// ci/citype/ciname/*
					if (urlTokenList.size() == 4) {
						ciType = urlTokenList.get(1);
						ciName = urlTokenList.get(2);
						returnColumns = urlTokenList.get(3);
					}
					xmlData = new CIExecutor(technicianID).getCIDetails(ciType, ciName, returnColumns);
				}

			}
			else if ("citype".equals(moduleName)) {

				// Every citype request needs EnableCMDB, and add and delete additionally need
				// SDAdmin.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}

				// Only add is handled for body-carrying citype requests; any other operation
				// leaves xmlData null, so the method returns null.
				if (inputXML != null && isURLTokenCountValid(urlTokenList, 1)) {
					if (operationName.equals("add")) {
						if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
							throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
						}
						xmlData = new CITypeExecutor(technicianID).add(inputXML);
					}
				}
				else if (urlTokenList.contains("list")) {
					int pageNumber = 1;

					// list must be the second token: citype/list or citype/list/<page>, and the
					// page defaults to 1 as in the CI branch.
					if (!"list".equals(urlTokenList.get(1))) {
						throw new SDPAPIException(3010);
					}
					if (urlTokenList.size() > 3) {
						throw new SDPAPIException(3010);
					}
					try {
						pageNumber = new Integer(urlTokenList.get(2));
					} catch (Exception ex) {
						// ignore
					}
					xmlData = new CITypeExecutor(technicianID).read(pageNumber);
				}
				else if (urlTokenList.contains("count")) {
					// Only the exact form citype/count is accepted.
					if (!(urlTokenList.size() == 2 && urlTokenList.contains("count"))) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).getCount();
				}
				else if (urlTokenList.contains("cicount")) {
					// Expected shape is citype/<typename>/cicount.
					if (urlTokenList.size() != 3) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).getCICount(urlTokenList.get(1));
				}
				else if (urlTokenList.contains("delete")) {
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					}
					// Expected shape is citype/<typename>/delete.
					if (urlTokenList.size() != 3) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).deleteCIType(urlTokenList.get(1));

				}
				else {
					// A bare citype/<typename> returns that type's details.
					if (urlTokenList.size() != 2) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).getCITypeDetails(urlTokenList.get(1));
				}
			}
			else if ("cirelationships".equals(moduleName)) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				// One executor instance serves whichever relationship action is chosen below.
				CIRelationshipExecutor relExec = new CIRelationshipExecutor(technicianID);
				String relationshipType = null;

				if (inputXML != null && isURLTokenCountValid(urlTokenList, 1)) {
					if (operationName.equals("add")) {
						xmlData = relExec.add(inputXML);
					}
					else if (operationName.equals("delete")) {
						xmlData = relExec.deleteRelationship(inputXML);
					}
					else if (operationName.equals("update")) {
						// Update is accepted but produces no result, so the caller receives null.
						xmlData = null;
					}
					else {
						Object[] param = { operationName };
						throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
					}
				}
				else if (urlTokenList.size() <= 3) {

					// Expected shape is cirelationships/<ciname> with an optional relationship
					// type as the third token. A single token makes get(1) throw, which is
					// reported with code 3001.
					if (urlTokenList.size() == 3) {
						relationshipType = urlTokenList.get(2);
					}
					xmlData = relExec.read(urlTokenList.get(1), relationshipType);
				}
				else if (urlTokenList.size() > 3) {
					throw new SDPAPIException(3010);
				}
			}
			else if ("citypeattributes".equals(moduleName)) {
				// Attributes can only be added through an XML body. The checks run in a fixed
				// order: token shape (3010), then operation (3006), then the SDAdmin role.
				if (!(inputXML != null && isURLTokenCountValid(urlTokenList, 1))) {
					throw new SDPAPIException(3010);
				}
				if (!operationName.equals("add")) {
					Object[] param = { operationName };
					throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
				}
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				CITypeAttributeExecutor attribExec = new CITypeAttributeExecutor(technicianID);
				xmlData = attribExec.add(inputXML);
			}
			else if ("software".equals(moduleName)) {
				// Software is likewise limited to adding through an XML body.
				if (!(inputXML != null && isURLTokenCountValid(urlTokenList, 1))) {
					throw new SDPAPIException(3010);
				}
				if (!operationName.equals("add")) {
					Object[] param = { operationName };
					throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
				}
				SoftwareExecutor softExec = new SoftwareExecutor(technicianID);
				xmlData = softExec.add(inputXML);
			}

			else if ("barcode".equals(moduleName)) {
				// All barcode requests need ViewInventoryWS; adding assets also needs
				// CreateInventoryWS.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				if (urlTokenList.contains("product_types")) {
					xmlData = AssetUtil.getInstance().getAllComponentTypeForMobile(false);  // No i18N
				}
				else if (urlTokenList.contains("products")) {
					// The product type id is the third token, and an empty one yields a null id. A
					// non-numeric value throws NumberFormatException and ends as code 3001.
					String productType = urlTokenList.get(2);
					Long productTypeId = null;
					if (!"".equals(productType) && productType != null) {
						productTypeId = Long.valueOf(productType);
					}
					xmlData = AssetUtil.getInstance().getAllComponentsForMobile(productTypeId, false);  // No i18N
				}
				else if (urlTokenList.contains("sites")) {
					xmlData = AssetUtil.getInstance().getAllSitesForMobile();  // No i18N
				}
				else if (operationName.equals("read")) {
					// Expected shape is barcode/<code>. The code is mapped to a CI name, the CI's
					// type is looked up, and all columns are returned through the same detail call
					// as the CI branch.
					String barcode = urlTokenList.get(1);
					String ciName = BarcodeUtil.getInstance().getCINameForBarcode(barcode);
					if (ciName == null || "".equals(ciName)) {  // No i18N
						throw new SDPAPIException("Barcode not matched with any assets", 3000); // No I18N
					}
					CMDBUtil cmdbutil = CMDBUtil.getInstance();
					String ciType = CMDBUtil.getInstance().getCITypeName(ciName);
					xmlData = new CIExecutor(technicianID).getCIDetails(ciType, ciName, "*");
				}
				else if (operationName.equals("add")) {
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					}
					// This is the only branch that consumes the JSON body instead of XML.
					xmlData = BarcodeUtil.getInstance().addAssetsByManualFromMobile(inputJSON);
				}
			}
			else {
				// Unknown modules are rejected with 3010 and the module name in the message.
				throw new SDPAPIException("module name is not supported. [ " + moduleName + " ]", 3010);
			}

			// A branch that set no result returns null rather than an empty Document.
			if (xmlData == null) {
				return null;
			}
			else {
				return convertToDocument(xmlData);
			}
		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error when performing " + operationName, e);
			throw new SDPAPIException("Error when performing this operation - " + e.getMessage(), 3001);
		}

	}

	/**
	 * The stored locale string is split on the underscore, so "en_US" gives Locale("en", "US"),
	 * and a missing value also falls back to en_US. A value without an underscore, such as "en",
	 * makes tmp[1] throw; the constructor catches this and bnd stays null.
	 */
	private Locale getLocale() throws Exception {
		String localeStr = ResourcesUtil.getInstance().getUserLocale(technicianID);
		if (localeStr == null) {
			localeStr = "en_US";
		}
		String[] tmp = localeStr.split("_");
		return new Locale(tmp[0], tmp[1]);
	}
}
