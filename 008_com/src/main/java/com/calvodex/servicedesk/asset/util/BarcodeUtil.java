/*
 * Adds and links Code 128 barcodes for assets, records each run as barcode history, and writes
 * printable SVG barcodes and an asset-to-barcode HTML sheet under the web root. The manual and
 * sequential add methods build a CI form per barcode and pass it to CMDBUtil.handleAddCI. The
 * associate methods insert Barcodes rows and point existing Resources rows at them. All four stage
 * a BarcodeHistory row plus its BarcodeHistoryMapping rows in one DataObject and persist it once
 * at the end. Sequential runs store their next start through addBarcodeSequence, and
 * getBarcodeSequence reads it back to prefill the next run; printBarcodes wipes the per-user
 * barcodes folder, including the mappingFile subfolder that getMappingHTMLContent writes.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.svg.SVGCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.DocumentFragment;

/**
 * Class contains all methods which is used for barcode generation.
 */
public class BarcodeUtil {

	private static Logger logger = Logger.getLogger(BarcodeUtil.class.getName());

	/**
	 * Shared instance, created on the first getInstance call and never replaced afterwards; the
	 * class keeps no instance fields, so every caller shares it freely.
	 */
	private static BarcodeUtil util = null;

	/**
	 * Instance of BarcodeUtil are created only once.
	 * 
	 * @return BarcodeUtil instance
	 * @throws Exception
	 */
	public static synchronized BarcodeUtil getInstance() throws Exception {

		// The method is synchronized, so two first callers cannot both see null and build separate
		// instances.
		if (BarcodeUtil.util == null) {
			BarcodeUtil.util = new BarcodeUtil();
		}
		return BarcodeUtil.util;
	}

	/**
	 * To add asset with manually given barcode/s
	 * 
	 * @param data
	 *            - JSONObject of manually barcode details.
	 * @return JSON Object of Barcode given successfully and failure counts and
	 *         failed barcodes with reason.
	 * @throws Exception
	 */
	public JSONObject addAssetsByManulBarcodes(JSONObject data) throws Exception {

		// productType, product, site, location and barcodes must all be present, since getLong and
		// getString throw on a missing key; site and location go through toString, so a numeric
		// value is accepted as text.
		Long productType = data.getLong("productType");
		Long product = data.getLong("product");
		String site = data.get("site").toString();
		String location = data.get("location").toString();
		String barcodes = data.getString("barcodes");
		JSONObject addedDetails = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		// Empty input returns an empty object, with no counts, no history row and no
		// isCountExceeded flag.
		if (barcodes == null || "".equals(barcodes)) {
			return addedDetails;
		}

		String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productType);
		// Every asset added here starts in the In Store state; the id is looked up once and reused
		// for each barcode in the list.
		Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType);
		Integer failureCount = 0;
		Integer totalCount = 0;
		JSONArray failureBarcodes = new JSONArray();
		Boolean isCountExceeded = false;
		// The limit is compared with the raw number of comma-separated pieces, blanks included:
		// for "A1,,A2" barcodeLength is 3 although only two assets would be tried, while trailing
		// empty pieces are dropped by split, so "A1,A2," gives 2.
		int allowedBarcodesCount = getAllowedCountForBarcodes();
		int barcodeLength = barcodes.split(",").length;
		// An empty site or "-1" means no site and gives a null siteId; under restricted access
		// isUserAllowedForSite then requires the "Resources not in any site" role.
		Long siteId = (site != null && !"-1".equals(site) && !"".equals(site)) ? new Long(site) : null;
		Boolean isUserAllowedForSite = isUserAllowedForSite(ServiceDeskUtil.getInstance().getUserId(), siteId);

		// A denied user gets one failure entry per piece with the permission reason; nothing is
		// added and no history row is written.
		if (!isUserAllowedForSite) {
			failureCount = totalCount = barcodeLength;
			for (String barcodeStr : barcodes.split(",")) {
				JSONObject failureBarcode = new JSONObject();
				failureBarcode.put("barcode", barcodeStr);
				failureBarcode.put("reason", bnd.getString("user.permission.barcode.addasset"));
				failureBarcodes.put(failureBarcode);
			}
		} else if (allowedBarcodesCount < barcodeLength) {
			isCountExceeded = true;
			failureCount = totalCount = barcodeLength;
		} else {
			// Once one add fails with ServiceDeskException this flag turns true, and every later
			// barcode fails with the license reason without calling handleAddCI again.
			Boolean isLicenseMaxedOut = false;
			// The history row is built before the loop so each mapping row can copy its HISTORYID;
			// it is added to historyDO only after the loop, once the counts are known, and the
			// whole DataObject is persisted by a single add.
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			Row historyRow = new Row("BarcodeHistory");
			historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
			historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
			if (!"".equals(data.getString("comments"))) {
				historyRow.set("COMMENTS", data.getString("comments"));
			}
			// ISVENDORBARCODE is set only when the flag is true; otherwise the column is left
			// unset on the row.
			if (data.getBoolean("isVendorBarcode")) {
				historyRow.set("ISVENDORBARCODE", Boolean.valueOf(data.getBoolean("isVendorBarcode")));
			}
			historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
			historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Manual"));
			historyRow.set("CITYPENAME", CMDBUtil.getInstance().getCITypeName(CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType)));
			historyRow.set("ISADDED", Boolean.valueOf(true));

			for (String barcode : barcodes.split(",")) {
				AddCIForm form = new AddCIForm();

				// Blank pieces are skipped and not counted, but a non-blank piece is used
				// untrimmed, so " A2" keeps its leading space as both asset name and barcode.
				if ("".equals(barcode.trim())) {
					continue;
				}

				// totalCount counts every non-blank piece, including those that later fail; the
				// reported success count is totalCount minus failureCount.
				totalCount++;
				if (isLicenseMaxedOut) {
					++failureCount;
					JSONObject failureBarcode = new JSONObject();
					failureBarcode.put("barcode", barcode);
					failureBarcode.put("reason", bnd.getString("ae.barcode.reason.license.maxed"));
					failureBarcodes.put(failureBarcode);
					continue;
				}

				try {
					// Workstation and Server types in the helpdesk edition use AddWorkstationForm,
					// which carries workstation name, model, service tag and the server flag;
					// every other type uses AssetDefForm. In both forms the barcode string doubles
					// as the asset name.
					if (MDHSettings.getInstance().isITHelpdesk() && (((AssetUtil.getInstance().getEditedProductType("Workstation")).equals(componentTypeName)) || (AssetUtil.getInstance().getEditedProductType("Server")).equals(componentTypeName))) {
						form = new AddWorkstationForm();
						((AddWorkstationForm) form).setWsName(barcode);
						if ((AssetUtil.getInstance().getEditedProductType("Server")).equals(componentTypeName)) {
							((AddWorkstationForm) form).setIsServer("true");
						}
						((AddWorkstationForm) form).setComponentID(product.toString());
						((AddWorkstationForm) form).setResourceState(resourceStateId.toString());
						((AddWorkstationForm) form).setBarCode(barcode);
						if (data.getBoolean("isServiceTag")) {
							((AddWorkstationForm) form).setServiceTag(barcode);
						}
						((AddWorkstationForm) form).setWsModel(AssetUtil.getInstance().getComponentName(product));
						// The site is put on the form only when it names a real site, neither
						// empty nor "-1"; the location only when non-empty.
						if (!"".equals(site) && !"-1".equals(site)) {
							((AddWorkstationForm) form).setSite(site);
						}
						if (!"".equals(location)) {
							((AddWorkstationForm) form).setLocation(location);
						}
					} else {
						form = new AssetDefForm();
						((AssetDefForm) form).setAssetName(barcode);
						((AssetDefForm) form).setComponentID(product.toString());
						((AssetDefForm) form).setResourceState(resourceStateId.toString());
						((AssetDefForm) form).setAssetBarCode(barcode);
						if (!"".equals(site) && !"-1".equals(site)) {
							((AssetDefForm) form).setSite(site);
						}
						if (!"".equals(location)) {
							((AssetDefForm) form).setLocation(location);
						}
					}
					// Both form types are AddCIForm, so the CI type derived from the product type
					// is set once here for either branch.
					form.setCiTypeId(ciTypeId.toString());
					// A ServiceDeskException from handleAddCI is treated as the license limit
					// being reached, any other exception as a duplicate or rejected barcode; the
					// mapping row below is staged only when handleAddCI returns normally.
					CMDBUtil.getInstance().handleAddCI(form);
					Row historyMappingRow = new Row("BarcodeHistoryMapping");
					historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
					historyMappingRow.set("BARCODE", barcode);
					historyDO.addRow(historyMappingRow);
				} catch (ServiceDeskException sde) {
					// The license case counts this barcode and arms isLicenseMaxedOut so the rest
					// of the list fails fast with the same reason.
					++failureCount;
					isLicenseMaxedOut = true;
					JSONObject failureBarcode = new JSONObject();
					failureBarcode.put("barcode", barcode);
					failureBarcode.put("reason", bnd.getString("ae.barcode.reason.license.maxed"));
					failureBarcodes.put(failureBarcode);
				} catch (Exception e) {
					++failureCount;
					JSONObject failureBarcode = new JSONObject();
					failureBarcode.put("barcode", barcode);

					// The reason depends on whether a resource already holds this barcode or this
					// name: a match yields the duplicate text plus an HTML link to that CI with
					// its name encoded; otherwise the generic already-exists text, or its MDH
					// variant on an MDH setup.
					JSONObject duplicateAsset = getAssetByBarcode(barcode);
					String reason = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
					if (duplicateAsset.length() > 0) {
						reason = bnd.getString("ae.barcode.reason.duplicate") + " <a target='new' href='ViewCIDetails.do?ciId=" + duplicateAsset.get("ciID") + "'>" + XSSEncoder.getInstance().encodeHTML((String) duplicateAsset.get("assetName")) + "</a>";
					} else {
						if (MDHSettings.getInstance().isMDHSetup()) {
							reason = bnd.getString("esm.barcode.alreadyexists");
						}
					}
					failureBarcode.put("reason", reason);
					failureBarcodes.put(failureBarcode);
					e.printStackTrace();
				}
			}
			// Counts are written only now, after every barcode has been tried; SITE is set only
			// for a real site id.
			historyRow.set("FAILURECOUNT", failureCount);
			if (!"".equals(site) && !"-1".equals(site)) {
				historyRow.set("SITE", Long.valueOf(site));
			}
			historyRow.set("SUCCESSCOUNT", totalCount - failureCount);
			historyDO.addRow(historyRow);

			// One add persists the history row and all its mapping rows together; historyId is
			// returned only if the added DataObject contains the history table.
			DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
			if(addedHistoryDO.containsTable("BarcodeHistory")){
				Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
				addedDetails.put("historyId", (Long)addedRow.get("HISTORYID"));
			}
		}
		// These keys are filled on every path past the empty-input check, including permission and
		// limit failures, so callers can read them without special cases.
		addedDetails.put("successCount", (totalCount - failureCount));
		addedDetails.put("failureCount", failureCount);
		addedDetails.put("failureBarcodes", failureBarcodes);
		addedDetails.put("isCountExceeded", isCountExceeded);
		addedDetails.put("allowedBarcodesCount", allowedBarcodesCount);

		return addedDetails;
	}


	/**
	 * To add asset with manually given barcodes for mobile app.
	 * 
	 * @param data
	 *            - JSONObject data from mobile app.
	 * @return XML String of Barcode given successfully and failure counts and
	 *         failed barcodes with reason.
	 * @throws Exception
	 */
	public String addAssetsByManualFromMobile(JSONObject data) throws Exception {
		// Wraps addAssetsByManulBarcodes and turns its JSON result into a small XML string
		// assembled by concatenation with fixed element names.
		String returnXML = "<assets_added_status>";
		JSONObject addedDetails = addAssetsByManulBarcodes(data);
		returnXML += "<succes_count>"+addedDetails.getLong("successCount")+"</succes_count>";
		returnXML += "<failure_count>"+addedDetails.getLong("failureCount")+"</failure_count>";
		JSONArray failureBarcodes = addedDetails.getJSONArray("failureBarcodes");
		// failed_barcodes is emitted whenever failureCount is positive; after a count-limit
		// rejection the failure list is empty, so the element appears with no records inside.
		if(addedDetails.getLong("failureCount") > 0){
			returnXML += "<failed_barcodes>";
			for(int i=0;i<failureBarcodes.length();i++){
				returnXML += "<records>";
				JSONObject failedObject = failureBarcodes.getJSONObject(i);
				returnXML += "<barcode>"+escapeXmlText(failedObject.get("barcode").toString())+"</barcode>";
				String reason = failedObject.get("reason").toString();
				// Only the text before the first comma of the reason is kept: a reason "X, Y"
				// becomes "X".
				String[] reasonSplit = reason.split(",");
				returnXML += "<reason>"+reasonSplit[0]+"</reason>";
				returnXML += "</records>";
			}
			returnXML += "</failed_barcodes>";
		}
		returnXML += "</assets_added_status>";

		return returnXML;
	}

	/**
	 * Escapes the five XML special characters. The ampersand is replaced first so the entities
	 * added afterwards are not escaped again: "a<b&c" becomes "a&lt;b&amp;c". Null input returns
	 * null.
	 */
	private static String escapeXmlText(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * To add asset with sequential barcodes.
	 * 
	 * @param data
	 *            - JSONObject of input from the format and add asset/product
	 *            page.
	 * @return JSON Object of Barcode given successfully and failure counts and
	 *         failed barcodes with reason with start and end barcode sequences.
	 * @throws Exception
	 */
	public JSONObject addAssetsBySequentialBarcodes(JSONObject data)
			throws Exception {

		// prefix and sufix are wrapped around the decimal form of each number with no zero
		// padding, so prefix "AB", from 9 and count 2 yield AB9 and AB10.
		Long productType = data.getLong("productType");
		Long product = data.getLong("product");
		String site = data.get("site").toString();
		String location = data.get("location").toString();
		String prefix = data.getString("prefix");
		String sufix = data.getString("sufix");
		Long from = data.getLong("from");
		Long count = data.getLong("count");
		JSONObject addedDetails = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// to is the last number of the range: from 100 and count 3 give to 102, so AB100 through
		// AB102 are attempted when nothing fails.
		Long to = (from + count - 1);

		if (from == null) {
			return addedDetails;
		}
		String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productType);
		Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType);
		Integer failureCount = 0;
		Integer successCount = 0;
		String startingSeq = "", endingSeq = "";
		JSONArray failureBarcodes = new JSONArray();
		Boolean isCountExceeded = false;
		int allowedBarcodesCount = getAllowedCountForBarcodes();
		Long siteId = (site != null && !"-1".equals(site) && !"".equals(site)) ? new Long(site) : null;
		Boolean isUserAllowedForSite = isUserAllowedForSite(ServiceDeskUtil.getInstance().getUserId(), siteId);
		// A denied user gets one failure entry for every generated barcode in the range, with the
		// permission reason; no history or sequence update is written.
		if(!isUserAllowedForSite) {
			failureCount = count.intValue();
			while (from <= to) {
				String barcode = prefix + from.toString() + sufix;
				JSONObject failureBarcode = new JSONObject();
				failureBarcode.put("barcode", barcode);
				failureBarcode.put("reason", bnd.getString("user.permission.barcode.addasset"));
				failureBarcodes.put(failureBarcode);
				from++;
			}
		} else if(allowedBarcodesCount < count.intValue()) {
			failureCount = count.intValue();
			isCountExceeded = true;
		} else {
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			Row historyRow = new Row("BarcodeHistory");
			historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
			historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
			// comments must be present; it is read with get().toString(), so a non-string value is
			// accepted as text.
			if (!"".equals(data.get("comments").toString())) {
				historyRow.set("COMMENTS", data.get("comments").toString());
			}
			historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
			historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Sequential"));
			historyRow.set("CITYPENAME", CMDBUtil.getInstance().getCITypeName(CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType)));
			historyRow.set("ISADDED", Boolean.valueOf(true));

			// The loop advances from toward to, and to itself can grow: each duplicate extends the
			// range by one so the run still aims at count successes.
			while (from <= to) {
				String barcode = prefix + from.toString() + sufix;
				// startingSeq is overwritten on each pass until the first success, so it ends up
				// as the first barcode actually added: if AB100 fails and AB101 succeeds,
				// startingSeq is AB101. If nothing succeeds it holds the last barcode tried.
				if (successCount == 0) {
					startingSeq = barcode;
				}
				AddCIForm form = new AddCIForm();

				if (!"".equals(barcode)) {
					try {
						if (MDHSettings.getInstance().isITHelpdesk() && (((AssetUtil.getInstance().getEditedProductType("Workstation")).equals(componentTypeName)) || (AssetUtil.getInstance().getEditedProductType("Server")).equals(componentTypeName))) {
							form = new AddWorkstationForm();
							((AddWorkstationForm) form).setWsName(barcode);
							if ((AssetUtil.getInstance().getEditedProductType("Server")).equals(componentTypeName)) {
								((AddWorkstationForm) form).setIsServer("true");
							}
							((AddWorkstationForm) form).setComponentID(product.toString());
							((AddWorkstationForm) form).setResourceState(resourceStateId.toString());
							((AddWorkstationForm) form).setBarCode(barcode);
							if (data.getBoolean("isServiceTag")) {
								((AddWorkstationForm) form).setServiceTag(barcode);
							}
							((AddWorkstationForm) form).setWsModel(AssetUtil.getInstance().getComponentName(product));
							if (!"".equals(site)) {
								((AddWorkstationForm) form).setSite(site);
							}
							if (!"".equals(location)) {
								((AddWorkstationForm) form).setLocation(location);
							}
						} else {
							form = new AssetDefForm();
							((AssetDefForm) form).setAssetName(barcode);
							((AssetDefForm) form).setComponentID(product.toString());
							((AssetDefForm) form).setResourceState(resourceStateId.toString());
							((AssetDefForm) form).setAssetBarCode(barcode);
							if (!"".equals(site)) {
								((AssetDefForm) form).setSite(site);
							}
							if (!"".equals(location)) {
								((AssetDefForm) form).setLocation(location);
							}
						}
						form.setCiTypeId(ciTypeId.toString());
						// As in the manual path, only a normal return from handleAddCI stages a
						// mapping row and counts a success.
						CMDBUtil.getInstance().handleAddCI(form);

						Row historyMappingRow = new Row("BarcodeHistoryMapping");
						historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
						historyMappingRow.set("BARCODE", barcode);
						historyDO.addRow(historyMappingRow);
						successCount++;
					} catch (ServiceDeskException sde) {
						// The license exception stops the run: every barcode not yet added counts
						// as failed (count 5 with 2 successes gives 3), the remaining span is
						// reported as one "current - last" entry, and the exception message is
						// returned as failureMessage.
						failureCount = count.intValue() - successCount;
						addedDetails.put("failureMessage", sde.getMessage());
						JSONObject failureBarcode = new JSONObject();
						endingSeq = barcode;
						failureBarcode.put("barcode", barcode + " - " + prefix + to.toString() + sufix);
						failureBarcode.put("reason", bnd.getString("ae.barcode.reason.license.maxed"));
						failureBarcodes.put(failureBarcode);
						// data's to becomes the current to, and break skips the to+1 update at the
						// end of the loop body; addBarcodeSequence later stores whichever value is
						// left as NEXTSEQUENCESTART.
						data.remove("to");
						data.put("to", to);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						// Extending to by one keeps the number of attempts that can succeed at
						// count: with from 100, count 3 and AB101 rejected, to becomes 103 and
						// AB103 is tried after AB102.
						to++;
						++failureCount;
						JSONObject failureBarcode = new JSONObject();
						failureBarcode.put("barcode", barcode);

						JSONObject duplicateAsset = getAssetByBarcode(barcode);
						String reason = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
						if (duplicateAsset.length() > 0) {
							reason = bnd.getString("ae.barcode.reason.duplicate") + " <a target='new' href='ViewCIDetails.do?ciId=" + duplicateAsset.get("ciID") + "'>" + XSSEncoder.getInstance().encodeHTML((String) duplicateAsset.get("assetName")) + "</a>";
						} else {
							if (MDHSettings.getInstance().isMDHSetup()) {
								reason = bnd.getString("esm.barcode.alreadyexists");
							}
						}

						failureBarcode.put("reason", reason);
						failureBarcodes.put(failureBarcode);
						e.printStackTrace();
					}
				}
				from++;
				// After each attempt endingSeq is the barcode just tried and data's to is one past
				// the current end, so a clean run of AB100 to AB102 leaves to at 103 for the next
				// sequence.
				endingSeq = barcode;
				data.remove("to");
				data.put("to", (to + 1));
			}
			historyRow.set("FAILURECOUNT", failureCount);
			if (!"".equals(site) && !"-1".equals(site)) {
				historyRow.set("SITE", Long.valueOf(site));
			}
			// SEQUENCE holds the "start - end" text; getBarcodeHistory uses its presence to
			// describe the run as sequential.
			historyRow.set("SEQUENCE", (startingSeq + " - " + endingSeq));
			historyRow.set("SUCCESSCOUNT", successCount);
			historyDO.addRow(historyRow);
			DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
			if(addedHistoryDO.containsTable("BarcodeHistory")){
				Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
				addedDetails.put("historyId", (Long)addedRow.get("HISTORYID"));
			}
			// Runs only on this allowed path and after history is saved, so the stored next start
			// reflects the numbers actually consumed; data must still carry productType, prefix,
			// sufix and the updated to.
			addBarcodeSequence(data);
		}
		
		addedDetails.put("failureCount", failureCount);
		addedDetails.put("successCount", successCount);
		addedDetails.put("startingSeq", startingSeq);
		addedDetails.put("endingSeq", endingSeq);
		addedDetails.put("failureBarcodes", failureBarcodes);
		addedDetails.put("isCountExceeded", isCountExceeded);
		addedDetails.put("allowedBarcodesCount", allowedBarcodesCount);
		return addedDetails;
	}
	/**
	 * to add ci_barcode mapping when sequential generation
	 * 
	 * @param data
	 *            - JSONObject of input from the associate barcode page
	 * @return JSON Object of Barcode given successfully and failure counts and
	 *         failed barcodes with reason with start and end barcode sequences.
	 * @throws Exception
	 */
	public JSONObject associateBarcodesBySequential(JSONObject data)
			throws Exception {

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long productType = data.getLong("productType");
		String siteString = data.get("site").toString();
		Long site = null;
		if (!"".equals(siteString) && !"-1".equals(siteString)) {
			site = Long.valueOf(siteString);
		}
		String prefix = data.getString("prefix");
		String sufix = data.getString("sufix");
		Long from = data.getLong("from");
		Integer count = data.getInt("count");

		// Candidates are the assets of this product type and site that getAssetsToAssoBarcodes
		// returns with no mapping field, taken in the order the DataObject yields them.
		DataObject assetDO = getAssetsToAssoBarcodes(productType, site, null);
		Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType);
		Integer failureCount = 0;
		Integer successCount = 0;
		String startingSeq = "",endingSeq ="";
		Integer totalCount = 0;
		JSONObject addedDetails = new JSONObject();
		JSONArray failureBarcodes = new JSONArray();

		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("BarcodeHistory");
		historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
		historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		if(!"".equals(data.get("comments").toString())){
			historyRow.set("COMMENTS", data.get("comments").toString());
		}
		historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
		historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Sequential"));
		historyRow.set("CITYPENAME", CMDBUtil.getInstance().getCITypeName(CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType)));

		// Without any candidate asset the method returns an empty object: no history row, no asset
		// update and no sequence update.
		if (assetDO.containsTable("Resources")) {
			Iterator it = assetDO.getRows("Resources");
			while (it.hasNext()) {
				// The barcode is built from the current from before the count check, so a string
				// exists for every visited asset even when it is not used.
				String barcode = prefix + (from.toString()) + sufix;
				Row resourceRow = (Row) it.next();
				// Only successes raise totalCount, so a failed barcode does not use up the count;
				// assets visited after count is reached are left unchanged.
				if(totalCount < count){
					try {
						DataObject barcodeDO = ResourcesUtil.getInstance().constructDataObject();
						Row barcodeRow = new Row("Barcodes");
						barcodeRow.set("BARCODE", barcode);
						barcodeDO.addRow(barcodeRow);
						// Each barcode is inserted in its own add call before the asset points at
						// it; if that add throws, the asset keeps no barcode and the catch below
						// reports it.
						DataObject addedDO = ResourcesUtil.getInstance().add(barcodeDO);
						if (addedDO.containsTable("Barcodes")) {
							if(totalCount == 0){
								startingSeq = barcode;
							}
							// The new BARCODEID is set only on the in-memory asset row; all linked
							// assets are written together by the single update after the loop.
							resourceRow.set("BARCODEID", addedDO.getFirstValue("Barcodes", "BARCODEID"));
							assetDO.updateRow(resourceRow);
							totalCount = totalCount +1;
							from = from + 1;

							Row historyMappingRow = new Row("BarcodeHistoryMapping");
							historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
							historyMappingRow.set("BARCODE", barcode);
							historyDO.addRow(historyMappingRow);
							ArrayList newBarcode = new ArrayList();
							newBarcode.add(barcode);
							// Records the barcode addition in the CI's own history, one call per
							// linked asset.
							CMDBUtil.getInstance().handleAddDeleteCIhistory(null,null,(Long)resourceRow.get("CIID"), "Barcodes",1,null,newBarcode,null) ;
						}
					}catch(Exception e){
						// A failure still advances from, so the next asset tries the next number:
						// with from 10 and P10 rejected, the following asset gets P11.
						++failureCount;
						from = from + 1;
						JSONObject failureBarcode = new JSONObject();
						failureBarcode.put("barcode", barcode);
						// asset holds an HTML link to the asset that could not be given the
						// barcode, with its name encoded.
						failureBarcode.put("asset", "<a target='new' href='ViewCIDetails.do?ciId="+resourceRow.get("CIID")+"'>"+XSSEncoder.getInstance().encodeHTML((String)resourceRow.get("RESOURCENAME"))+"</a>");

						JSONObject duplicateAsset = getAssetByBarcode(barcode);
						String reason = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
						if(duplicateAsset.length() > 0) {
							reason = bnd.getString("ae.barcode.reason.duplicate") + " <a target='new' href='ViewCIDetails.do?ciId=" + duplicateAsset.get("ciID") + "'>" + XSSEncoder.getInstance().encodeHTML((String)duplicateAsset.get("assetName")) + "</a>";
						} else {
							if (MDHSettings.getInstance().isMDHSetup()){
								reason = bnd.getString("esm.barcode.alreadyexists");
							}
						}
						failureBarcode.put("reason", reason);
						failureBarcodes.put(failureBarcode);
					}
				}
				// endingSeq takes the barcode built for every visited asset, including those
				// visited after count is reached.
				endingSeq = barcode;
			}
			// Persists every BARCODEID change made to the rows of assetDO in one update.
			ResourcesUtil.getInstance().update(assetDO);
			data.remove("to");
			// from was advanced after every attempt, so to is the next unused number;
			// addBarcodeSequence stores it as the next start.
			data.put("to", from);
			addedDetails.put("failureCount", failureCount);
			// successCount is derived as count minus failures, not taken from totalCount: count 5
			// with 1 failure reports 4.
			addedDetails.put("successCount", (count - failureCount));
			addedDetails.put("startingSeq", startingSeq);
			addedDetails.put("endingSeq", endingSeq);
			addedDetails.put("failureBarcodes", failureBarcodes);

			historyRow.set("FAILURECOUNT", failureCount);
			historyRow.set("SUCCESSCOUNT", (count - failureCount));
			// SITE may be null here, the value used when site was empty or "-1".
			historyRow.set("SITE", site);
			historyRow.set("SEQUENCE", (startingSeq + " - " + endingSeq));
			historyDO.addRow(historyRow);

			DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
			if(addedHistoryDO.containsTable("BarcodeHistory")){
				Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
				addedDetails.put("historyId", (Long)addedRow.get("HISTORYID"));
			}
			addBarcodeSequence(data);
		}
		return addedDetails;
	}

	/**
	 * to creating barcode for the assets using the mapping fields
	 * 
	 * @param data
	 *            - JSONObject of input from the create barcode page
	 * @return JSON Object of Barcode given successfully and failure counts and
	 *         failed barcodes with reason.
	 * @throws Exception
	 */
	public JSONObject assoBarcodesByMappingFields(JSONObject data)
			throws Exception {

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long productType = data.getLong("productType");
		String siteString = data.get("site").toString();
		Long site = null;
		if (!"".equals(siteString) && !"-1".equals(siteString)) {
			site = Long.valueOf(siteString);
		}
		Long mappigFieldId = data.getLong("mappingField");

		// The mapping field row supplies the column to read each barcode from and the bundle key
		// for its display name; when no row matches, both stay empty strings.
		DataObject mappingDO = getMappingField(mappigFieldId);
		String mappingField = "", mappingFieldDisplay = "";
		if (mappingDO.containsTable("BarcodeMappingFields")) {
			mappingField = (String) mappingDO.getFirstValue("BarcodeMappingFields", "MAPPINGFIELD");
			mappingFieldDisplay = (String) mappingDO.getFirstValue("BarcodeMappingFields", "DISPLAYNAME");
		}

		// The column name is passed on so the asset query also filters on that column; for
		// SERVICETAG on helpdesk workstations and servers, SystemInfo rows are joined in as well.
		DataObject assetDO = getAssetsToAssoBarcodes(productType, site, mappingField);
		Integer failureCount = 0;
		Integer successCount = 0;
		JSONObject addedDetails = new JSONObject();
		JSONArray failureBarcodes = new JSONArray();

		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("BarcodeHistory");
		historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
		historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		if(!"".equals(data.get("comments").toString())){
			historyRow.set("COMMENTS", data.get("comments").toString());
		}
		historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
		historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Mapping Field"));
		historyRow.set("CITYPENAME", CMDBUtil.getInstance().getCITypeName(CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productType)));
		historyRow.set("MAPPINGFIELDID", mappigFieldId);
		// Two sources: SERVICETAG reads the tag from SystemInfo rows, any other field reads the
		// named column from the Resources row itself. If neither table came back, nothing is
		// written and an empty object is returned.
		if (assetDO.containsTable("SystemInfo") || assetDO.containsTable("Resources")) {
			if ("SERVICETAG".equals(mappingField) && assetDO.containsTable("SystemInfo")) {
				Iterator it = assetDO.getRows("SystemInfo");
				while (it.hasNext()) {
					Row sysInfoRow = (Row) it.next();
					String barcode = (String) sysInfoRow.get(mappingField);
					// Each SystemInfo row is tied back to its asset by looking up the Resources
					// row by RESOURCEID with the row's WORKSTATIONID, the same pairing the join in
					// getAssetsToAssoBarcodes uses.
					Row resourceRow = assetDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Long)sysInfoRow.get("WORKSTATIONID"), 0));
					try {
						DataObject barcodeDO = ResourcesUtil.getInstance().constructDataObject();
						Row barcodeRow = new Row("Barcodes");
						barcodeRow.set("BARCODE", barcode);
						barcodeDO.addRow(barcodeRow);
						// Each value becomes its own Barcodes row; if the add throws, the asset is
						// reported with the duplicate or already-exists reason and stays unlinked.
						DataObject addedDO = ResourcesUtil.getInstance().add(barcodeDO);
						if (addedDO.containsTable("Barcodes")) {
							resourceRow.set("BARCODEID", addedDO.getFirstValue("Barcodes", "BARCODEID"));
							assetDO.updateRow(resourceRow);
							successCount = successCount + 1;
							Row historyMappingRow = new Row("BarcodeHistoryMapping");
							historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
							historyMappingRow.set("BARCODE", barcode);
							historyDO.addRow(historyMappingRow);
							ArrayList newBarcode = new ArrayList();
							newBarcode.add(barcode);
							CMDBUtil.getInstance().handleAddDeleteCIhistory(null,null,(Long)resourceRow.get("CIID"), "Barcodes",1,null,newBarcode,null) ;
						}
					}catch(Exception e){
						++failureCount;
						JSONObject failureBarcode = new JSONObject();
						failureBarcode.put("barcode", barcode);
						failureBarcode.put("asset", "<a target='new' href='ViewCIDetails.do?ciId="+resourceRow.get("CIID")+"'>"+XSSEncoder.getInstance().encodeHTML((String)resourceRow.get("RESOURCENAME"))+"</a>");
						JSONObject duplicateAsset = getAssetByBarcode(barcode);
						String reason = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
						if(duplicateAsset.length() > 0) {
							reason = bnd.getString("ae.barcode.reason.duplicate") + " <a target='new' href='ViewCIDetails.do?ciId=" + duplicateAsset.get("ciID") + "'>" + XSSEncoder.getInstance().encodeHTML((String)duplicateAsset.get("assetName")) + "</a>";
						} else {
							if (MDHSettings.getInstance().isMDHSetup()){
								reason = bnd.getString("esm.barcode.alreadyexists");
							}
						}
						failureBarcode.put("reason", reason);
						failureBarcodes.put(failureBarcode);
					}
				}
			}
			else if (!"SERVICETAG".equals(mappingField) && assetDO.containsTable("Resources")) {
				Iterator it = assetDO.getRows("Resources");
				while (it.hasNext()) {
					Row resourceRow = (Row) it.next();
					String barcode = (String) resourceRow.get(mappingField);
					try {
						DataObject barcodeDO = ResourcesUtil.getInstance().constructDataObject();
						Row barcodeRow = new Row("Barcodes");
						barcodeRow.set("BARCODE", barcode);
						barcodeDO.addRow(barcodeRow);
						DataObject addedDO = ResourcesUtil.getInstance().add(barcodeDO);
						if (addedDO.containsTable("Barcodes")) {
							resourceRow.set("BARCODEID", addedDO.getFirstValue("Barcodes", "BARCODEID"));
							assetDO.updateRow(resourceRow);
							successCount = successCount + 1;
							Row historyMappingRow = new Row("BarcodeHistoryMapping");
							historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
							historyMappingRow.set("BARCODE", barcode);
							historyDO.addRow(historyMappingRow);
							ArrayList newBarcode = new ArrayList();
							newBarcode.add(barcode);
							CMDBUtil.getInstance().handleAddDeleteCIhistory(null,null,(Long)resourceRow.get("CIID"), "Barcodes",1,null,newBarcode,null) ;
						}
					}catch(Exception e){
						++failureCount;
						JSONObject failureBarcode = new JSONObject();
						failureBarcode.put("barcode", barcode);
						failureBarcode.put("asset", "<a target='new' href='ViewCIDetails.do?ciId="+resourceRow.get("CIID")+"'>"+XSSEncoder.getInstance().encodeHTML((String)resourceRow.get("RESOURCENAME"))+"</a>");

						JSONObject duplicateAsset = getAssetByBarcode(barcode);
						String reason = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
						if(duplicateAsset.length() > 0) {
							reason = bnd.getString("ae.barcode.reason.duplicate") + " <a target='new' href='ViewCIDetails.do?ciId=" + duplicateAsset.get("ciID") + "'>" + XSSEncoder.getInstance().encodeHTML((String)duplicateAsset.get("assetName")) + "</a>";
						} else {
							if (MDHSettings.getInstance().isMDHSetup()){
								reason = bnd.getString("esm.barcode.alreadyexists");
							}
						}
						failureBarcode.put("reason", reason);
						failureBarcodes.put(failureBarcode);
					}
				}
			}
			// All linked assets from either loop are saved in one update.
			ResourcesUtil.getInstance().update(assetDO);
			addedDetails.put("failureCount", failureCount);
			addedDetails.put("successCount", successCount);
			addedDetails.put("failureBarcodes", failureBarcodes);
			addedDetails.put("mappedField", mappingField);
			// The stored DISPLAYNAME is a resource bundle key, translated for the current user
			// here.
			addedDetails.put("mappedFieldDisplay", bnd.getString(mappingFieldDisplay));

			historyRow.set("FAILURECOUNT", failureCount);
			historyRow.set("SITE", site);
			historyRow.set("SUCCESSCOUNT", successCount);
			historyDO.addRow(historyRow);

			DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
			if(addedHistoryDO.containsTable("BarcodeHistory")){
				Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
				addedDetails.put("historyId", (Long)addedRow.get("HISTORYID"));
			}
		}
		return addedDetails;
	}

	/**
	 * to add barcode label properties
	 * 
	 * @param data
	 *            - JSONObject of label properties from the add label properties
	 *            dialog
	 * @return JSON Object of label properties and success message
	 * @throws Exception
	 */
	public JSONObject addLabelProperty(JSONObject data) throws Exception {
		// width, height and dpi are required doubles; gap and description are read as text and
		// stored only when non-empty.
		String propertyName = data.getString("propertyName");
		Double width = data.getDouble("width");
		Double height = data.getDouble("height");
		Long columns = data.getLong("columns");
		Double dpi = data.getDouble("dpi");
		String gap = data.get("gap").toString();
		String description = data.get("description").toString();
		Long site = data.getLong("labelSite");
		JSONObject addedDetails = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		try {
			DataObject labelPropObj = ResourcesUtil.getInstance().constructDataObject();

			Row labelPropRow = new Row("BarcodeLabelProperty");
			labelPropRow.set("PROPERTYNAME", propertyName);
			labelPropRow.set("WIDTH", width);
			labelPropRow.set("HEIGHT", height);
			labelPropRow.set("LABELSPERROW", columns);
			labelPropRow.set("DPI", dpi);
			// The Long is unboxed for this numeric test; -1 becomes null, a property tied to no
			// site, which loadLabelProperty lists only for users allowed to see unsited items.
			if(site == -1){
				site = null;
			}
			labelPropRow.set("SITE", site);
			if (!"".equals(gap)) {
				labelPropRow.set("GAPBTWLABELS", gap);
			}
			if (!"".equals(description)) {
				labelPropRow.set("DESCRIPTION", description);
			}
			labelPropObj.addRow(labelPropRow);
			labelPropObj = ResourcesUtil.getInstance().add(labelPropObj);
			if (labelPropObj.containsTable("BarcodeLabelProperty")) {
				addedDetails.put("addedId", labelPropObj.getFirstValue("BarcodeLabelProperty","LABELPROPERTYID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			addedDetails.put("Failure", bnd.getString("ae.barcode.reason.labelProperty.duplicate"));
			return addedDetails;
		}
		// On success the full id-to-name list is reloaded so the caller can refresh its selection.
		addedDetails.put("allProperties", loadLabelProperty());
		addedDetails.put("success", true);
		return addedDetails;
	}

	/**
	 * to update barcode label properties
	 * 
	 * @param data
	 *            - JSONObject of label properties from the update label
	 *            properties dialog
	 * @return JSON Object of label properties and success message
	 * @throws Exception
	 */
	public JSONObject updateLabelProperty(JSONObject data) throws Exception {
		String propertyName = data.getString("propertyName");
		Long propertyId = data.getLong("propertyId");
		Double width = data.getDouble("width");
		Double height = data.getDouble("height");
		Long columns = data.getLong("columns");
		Double dpi = data.getDouble("dpi");
		String gap = data.get("gap").toString();
		String description = data.get("description").toString();
		Long site = data.getLong("labelSite");
		JSONObject updatedDetails = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		try {
			// The row is fetched by id; when none is found nothing is updated, yet success and the
			// list are still returned.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeLabelProperty"));
			sq.addSelectColumn(Column.getColumn("BarcodeLabelProperty", "*"));
			Criteria c = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), propertyId, 0, false);
			sq.setCriteria(c);
			DataObject labelPropObj = DataAccessUtil.getInstance().get(sq);
			if (labelPropObj.containsTable("BarcodeLabelProperty")) {
				Row labelPropRow = labelPropObj.getFirstRow("BarcodeLabelProperty");
				labelPropRow.set("PROPERTYNAME", propertyName);
				labelPropRow.set("WIDTH", width);
				labelPropRow.set("HEIGHT", height);
				labelPropRow.set("LABELSPERROW", columns);
				if(site == -1){
					site = null;
				}
				labelPropRow.set("SITE", site);
				// Unlike add, an empty gap is written as 0 and an empty description as null, so
				// clearing a field in the dialog clears it in storage.
				if (!"".equals(gap)) {
					labelPropRow.set("GAPBTWLABELS", gap);
				} else{
					labelPropRow.set("GAPBTWLABELS", 0d);
				}
				if (!"".equals(description)) {
					labelPropRow.set("DESCRIPTION", description);
				} else{
					labelPropRow.set("DESCRIPTION", null);
				}
				labelPropRow.set("DPI", dpi);
				labelPropObj.updateRow(labelPropRow);
				labelPropObj = ResourcesUtil.getInstance().update(labelPropObj);
				if (labelPropObj.containsTable("BarcodeLabelProperty")) {
					updatedDetails.put("addedId", labelPropObj.getFirstValue("BarcodeLabelProperty","LABELPROPERTYID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updatedDetails.put("Failure", bnd.getString("ae.barcode.reason.labelProperty.duplicate"));
			return updatedDetails;
		}
		updatedDetails.put("allProperties", loadLabelProperty());
		updatedDetails.put("success", true);
		return updatedDetails;
	}

	/**
	 * to delete barcode label properties
	 * 
	 * @param propertyId
	 *            - Barcode label property Id
	 * @return Operation status string
	 * @throws Exception
	 */
	public String deleteLabelProperty(Long propertyId) throws Exception {
		String message = "success";
		try{
			// Deletes rows selected by LABELPROPERTYID; any exception is reported as "Failure"
			// instead of being thrown.
			Criteria cr = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), propertyId, 0);
			ResourcesUtil.getInstance().delete(cr);
		}catch(Exception e){
			e.printStackTrace();
			message = "Failure";
		}
		return message;
	}

	/**
	 * to create barcodes as images (svg)
	 * 
	 * @param data
	 *            - JSONObject of barcode label properties and barcodes
	 * @return - JSONObject values of barcode label properties
	 * @throws - IO/Exception
	 */
	public JSONObject printBarcodes(JSONObject data) throws Exception {

		// Output goes to a per-user folder, <home>webapps/ROOT/barcodes/<userId>; appHome is
		// joined without a separator, so it must already end with one.
		String appHome = ServiceDeskUtil.getInstance().getServerHomeDir();
		String folderPath = appHome + "webapps" + File.separator + "ROOT"
				+ File.separator + "barcodes" + File.separator
				+ data.getLong("userId");
		File barcodeFolder = new File(folderPath);
		//deleting folder if already exists and then create a new one. 
		if (!(barcodeFolder.exists())) {
			barcodeFolder.mkdirs();
		} else {
			// Deleting the whole folder also removes SVGs from the previous print, so only this
			// call's files remain.
			FileUtils.deleteDirectory(barcodeFolder);
			barcodeFolder.mkdirs();
		}

		JSONObject labelProperties = data.getJSONObject("labelProperty");
		JSONArray barcodes = data.getJSONArray("barcodes");
		// The label properties are returned with the user and barcodes added, so the caller can
		// lay out the files 0.svg, 1.svg and so on in the same order.
		labelProperties.put("loggedUser", data.getLong("userId"));
		labelProperties.put("barcodes", barcodes);

		// Create the barcode bean
		if (barcodes != null) {
			Code128Bean bean = new Code128Bean();
			// moduleWidth is counted in printer dots: the label width value is doubled for codes
			// under 8 characters, used as is for codes under 16, and for longer codes kept from
			// the previous barcode (1 for the first). It is then floored at 1 dot.
			Double moduleWidth = 1d;
			double dpi = labelProperties.getDouble("dpi");

			// Configure the barcode generator
			Double width = labelProperties.getDouble("width");
			for (int i = 0; i < barcodes.length(); i++) {
				String barcode = barcodes.get(i).toString();
				Integer barcodeLength = barcode.length();
				if (barcodeLength < 8) {
					moduleWidth = width * 2;
				} else if (barcodeLength < 16) {
					moduleWidth = width;
				}

				// Configure the barcode generator
				if (moduleWidth < 1) {
					moduleWidth = 1d;
				}
				// Dots become inches by dividing by dpi, then millimetres for the bean: 4 dots at
				// 203 dpi is about 0.0197 in, about 0.50 mm.
				bean.setModuleWidth(UnitConv.in2mm(moduleWidth / dpi));

				// Set up the canvas provider for SVG output
				SVGCanvasProvider canvas = new SVGCanvasProvider(false, 0);

				// Generate the barcode
				bean.generateBarcode(canvas, barcode);

				// Serialize the SVG barcode image into an SVG
				DocumentFragment frag = canvas.getDOMFragment();
				TransformerFactory factory = TransformerFactory.newInstance();
				// Setting these JAXP properties to an empty string allows no protocol for external
				// DTDs and stylesheets during the transform.
				factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
				factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

				Transformer trans = factory.newTransformer();
				Source src = new DOMSource(frag);
				// Files are named by array index, so the order of barcodes decides which file
				// holds which code.
				Result res = new StreamResult(new File(folderPath + File.separator + i + ".svg"));
				trans.transform(src, res);
			}
		}
		return labelProperties;
	}

	/**
	 * to get all label properties.
	 * 
	 * @param labelPropertyId
	 *            - Barcode label property Id
	 * @return JSONObject values of barcode label properties
	 * @throws Exception
	 */
	public JSONObject getLabelProperty(Long labelPropertyId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONObject labelProperties = new JSONObject();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BarcodeLabelProperty"));
		// Returns the fields under the keys other methods read (width, dpi, labelsPerRow and so
		// on), with "-" for a missing description; an unknown id yields only a Failure message.
		Criteria criteria = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), labelPropertyId, 0);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("BarcodeLabelProperty", "*"));
		DataObject propertyDO = DataAccessUtil.getInstance().get(sq);
		if (propertyDO.containsTable("BarcodeLabelProperty")) {
			Row propertyRow = propertyDO.getFirstRow("BarcodeLabelProperty");
			labelProperties.put("propertyName", (String) propertyRow.get("PROPERTYNAME"));
			labelProperties.put("labelsPerRow", (Long) propertyRow.get("LABELSPERROW"));
			labelProperties.put("gap", (Double) propertyRow.get("GAPBTWLABELS"));
			labelProperties.put("width", (Double) propertyRow.get("WIDTH"));
			labelProperties.put("height", (Double) propertyRow.get("HEIGHT"));
			labelProperties.put("dpi", (Double) propertyRow.get("DPI"));
			labelProperties.put("labelSite", (Long) propertyRow.get("SITE"));
			String description = (propertyRow.get("DESCRIPTION") != null) ? (String) propertyRow.get("DESCRIPTION") : "-";
			labelProperties.put("description", description);
		}else{
			labelProperties.put("Failure", bnd.getString("ae.barcode.reason.labelProperty.notAvail"));
		}
		return labelProperties;
	}

	/**
	 * to get the barcode label properties
	 * 
	 * @return JSONObject of barcode label properties
	 * @throws Exception
	 */
	public JSONObject loadLabelProperty() throws Exception {
		JSONObject labelProperties = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeLabelProperty"));
		sq.addSelectColumn(Column.getColumn("BarcodeLabelProperty", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("BarcodeLabelProperty", "PROPERTYNAME"), true));
		// The user's site ids form the filter; null is added for admins, users without site
		// restriction and users who may see unsited resources, so properties with no site are
		// listed for them.
		Map userSiteList = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		
		ArrayList userSiteIds = new ArrayList(userSiteList.keySet());
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			userSiteIds.add(null);
		}
		sq.setCriteria(new Criteria(Column.getColumn("BarcodeLabelProperty", "SITE"), userSiteIds.toArray(), 8));
		
		DataObject propertyDO = DataAccessUtil.getInstance().get(sq);
		if (propertyDO.containsTable("BarcodeLabelProperty")) {
			Iterator propertyRows = propertyDO.getRows("BarcodeLabelProperty");
			while (propertyRows.hasNext()) {
				Row propertyRow = (Row) propertyRows.next();
				// The result maps each property id, as text, to its name.
				labelProperties.put(((Long) propertyRow.get("LABELPROPERTYID")).toString(), (String) propertyRow.get("PROPERTYNAME"));
			}
		}
		return labelProperties;
	}

	/**
	 * to get the assets for associating barcodes
	 * 
	 * @param productType, site, mappingField
	 * 			- Product type Id, site Id, mapping field name
	 * @return dataobject with assets to be associated with barcodes
	 * @throws Exception
	 */
	public DataObject getAssetsToAssoBarcodes(Long productType, Long site, String mappingField) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		String[] componentId = new String[]{"COMPONENTID"};
		String[] resourceId = new String[]{"RESOURCEID"};
		// Resources is joined to ComponentDefinition to filter by product type and to
		// ResourceLocation to filter by site.
		Join componentJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
		sqImpl.addJoin(componentJoin);
		Join locationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
		sqImpl.addJoin(locationJoin);

		//For MDH workstations and servers the service tag is taken from the system info table
		String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productType);
		Criteria cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productType, 0);
		// SystemInfo is joined only when the service tag is the mapping field and the type is a
		// helpdesk workstation or server; its columns are then selected and the tag is checked
		// against null and against empty.
		if(MDHSettings.getInstance().isITHelpdesk() && (((AssetUtil.getInstance().getEditedProductType("Workstation")).equals(componentTypeName)) || (AssetUtil.getInstance().getEditedProductType("Server")).equals(componentTypeName)) && "SERVICETAG".equals(mappingField)){
			String[] wsId = new String[]{"WORKSTATIONID"};
			Join sysInfoJoin = new Join("Resources", "SystemInfo", resourceId, wsId, 1);
			sqImpl.addJoin(sysInfoJoin);
			sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));

			cr = cr.and(new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), null, 1));
			cr = cr.and(new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), "", 1));
		}

		// The BARCODEID condition against null is applied in every case, whatever the mapping
		// field or site.
		cr = cr.and(new Criteria(Column.getColumn("Resources", "BARCODEID"), null, 0));
		// site -1 is turned into null after the null test, so the site condition is still added
		// and compares SITEID with null; a null argument adds no site condition at all.
		if (site != null) {
			if(site == -1){
				site = null;
			}
			cr = cr.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), site, 0));
		}
		// For any other mapping field the named Resources column is checked against null and
		// against empty, so mappingField must be a real Resources column.
		if(mappingField != null && !"SERVICETAG".equals(mappingField)){
			cr = cr.and(new Criteria(Column.getColumn("Resources", mappingField), null, 1));
			cr = cr.and(new Criteria(Column.getColumn("Resources", mappingField), "", 1));
		}
		sqImpl.setCriteria(cr);
		// Under restricted access the user's own site limits are added on top of the site
		// argument.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
		}
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * to find the asset using barcode
	 * 
	 * @param barcode
	 * 			- barcode string
	 * @return Json object containing asset details with a barcode
	 * @throws Exception
	 */
	public JSONObject getAssetByBarcode(String barcode) throws Exception{
		JSONObject assetDetails = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));

		String[] barcodeId = new String[] {"BARCODEID"};
		Join join_barcode = new Join("Resources", "Barcodes", barcodeId, barcodeId, 1);
		sq.addJoin(join_barcode);
		// The value is checked against both the Barcodes value and the resource name, so an asset
		// named like the barcode also counts; only the first resource found is returned, and an
		// empty object means none.
		Criteria cr = new Criteria(Column.getColumn("Barcodes", "BARCODE"), barcode, 0,false);
		cr = cr.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), barcode, 0,false));
		sq.setCriteria(cr);

		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
		DataObject resourceDO = DataAccessUtil.getInstance().get(sq);
		if (resourceDO.containsTable("Resources")) {
			Row resourceRow = resourceDO.getFirstRow("Resources");
			assetDetails.put("ciID", (Long)resourceRow.get("CIID"));
			assetDetails.put("assetName", (String)resourceRow.get("RESOURCENAME"));
		}

		return assetDetails;
	}

	/**
	 * to get the barcode sequence for the product type
	 * 
	 * @param productTypeId
	 * 			- product type Id
	 * @return Json object with barcode sequence string
	 * @throws Exception
	 */
	public JSONObject getBarcodeSequence(Long productTypeId, Boolean countNeeded, Long site) throws Exception {
		JSONObject sequence = new JSONObject();
		// seqAvailable stays false unless a BarcodeSequences row exists for the CI type behind
		// productTypeId; then from, prefix and sufix prefill the next sequential run.
		sequence.put("seqAvailable", false);
		Long citypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productTypeId);
		DataObject sequenceDO = DataAccessUtil.getInstance().get("BarcodeSequences", new Criteria(Column.getColumn("BarcodeSequences", "CITYPEID"), citypeId, 0));
		if (sequenceDO.containsTable("BarcodeSequences")) {
			sequence.remove("seqAvailable");
			sequence.put("seqAvailable", true);
			Row sequenceRow = sequenceDO.getRow("BarcodeSequences");
			sequence.put("from", sequenceRow.get("NEXTSEQUENCESTART"));
			sequence.put("prefix", sequenceRow.get("PREFIX"));
			sequence.put("sufix", sequenceRow.get("SUFFIX"));
		}

		// countNeeded is unboxed and must not be null; count is the number of assets
		// getAssetsToAssoBarcodes would offer for association at this site.
		if (countNeeded) {
			DataObject assetDO = getAssetsToAssoBarcodes(productTypeId, site, null);
			sequence.put("count", assetDO.size("Resources"));
		}

		return sequence;
	}

	/**
	 * to add the barcode sequence
	 * 
	 * @param data
	 * 			- data with sequence details
	 * @throws Exception
	 */
	public void addBarcodeSequence(JSONObject data) throws Exception {
		// Keeps one row per CI type: it updates NEXTSEQUENCESTART, PREFIX and SUFFIX when the row
		// exists and inserts it otherwise. data must hold productType, to, prefix and sufix.
		Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(data.getLong("productType"));
		DataObject sequenceDO = DataAccessUtil.getInstance().get("BarcodeSequences", new Criteria(Column.getColumn("BarcodeSequences", "CITYPEID"), ciTypeId, 0));
		if (sequenceDO.containsTable("BarcodeSequences")) {
			Row sequenceRow = sequenceDO.getRow("BarcodeSequences");
			sequenceRow.set("NEXTSEQUENCESTART", data.getLong("to"));
			sequenceRow.set("PREFIX", data.getString("prefix"));
			sequenceRow.set("SUFFIX", data.getString("sufix"));

			sequenceDO.updateRow(sequenceRow);
			ResourcesUtil.getInstance().update(sequenceDO);
		} else {
			// The new row goes into the DataObject returned by the lookup, which holds no
			// BarcodeSequences row on this branch.
			Row sequenceRow = new Row("BarcodeSequences");
			sequenceRow.set("CITYPEID", ciTypeId);
			sequenceRow.set("NEXTSEQUENCESTART", data.getLong("to"));
			sequenceRow.set("PREFIX", data.getString("prefix"));
			sequenceRow.set("SUFFIX", data.getString("sufix"));
			sequenceDO.addRow(sequenceRow);
			ResourcesUtil.getInstance().add(sequenceDO);
		}

	}

	/**
	 * to get the barcode type id
	 * 
	 * @param barcodeType
	 * 			- barcode type
	 * @return Long Id of the barcode type
	 * @throws Exception
	 */
	public Long getBarcodeTypeId(String barcodeType) throws Exception {
		// Returns the id for the named type, or null when no row has that name; callers store the
		// result directly on history rows.
		Long barcodeTypeId = null;
		DataObject typeDO = DataAccessUtil.getInstance().get("BarcodeTypes", new Criteria(Column.getColumn("BarcodeTypes", "BARCODETYPE"), barcodeType, 0));
		if (typeDO.containsTable("BarcodeTypes")) {
			barcodeTypeId = (Long) typeDO.getFirstValue("BarcodeTypes", "BARCODETYPEID");
		}
		return barcodeTypeId;
	}

	/**
	 * to get the barcode generated type id
	 * 
	 * @param generatedType
	 * 			- barcode created type
	 * @return Long Id of the type (manual/sequential etc)
	 * @throws Exception
	 */
	public Long getBarcodeGeneratedTypeId(String generatedType) throws Exception {
		// Looks up the generation type ("Manual", "Sequential", "Mapping Field") the history rows
		// refer to; null when the name is not found.
		Long typeId = null;
		DataObject typeDO = DataAccessUtil.getInstance().get("BarcodeGenerationTypes", new Criteria(Column.getColumn("BarcodeGenerationTypes", "TYPE"), generatedType, 0));
		if (typeDO.containsTable("BarcodeGenerationTypes")) {
			typeId = (Long) typeDO.getFirstValue("BarcodeGenerationTypes", "GENERATIONTYPEID");
		}
		return typeId;
	}

	/**
	 * to set print_later flag to true for the generated barcodes
	 * 
	 * @param historyId
	 * 			- History of the barcode generated
	 * @throws Exception
	 */
	public void setPrintLater(Long historyId) throws Exception {
		// Marks a history entry so getBarcodeHistory lists it in print-later mode;
		// updateBarcodeHistory clears the flag again, and an unknown id changes nothing.
		DataObject historyDO = DataAccessUtil.getInstance().get("BarcodeHistory", 
				new Criteria(Column.getColumn("BarcodeHistory", "HISTORYID"), historyId, 0));
		if (historyDO.containsTable("BarcodeHistory")) {
			Row historyRow = historyDO.getFirstRow("BarcodeHistory");
			historyRow.set("ISPRINTLATER", true);
			historyDO.updateRow(historyRow);
			ResourcesUtil.getInstance().update(historyDO);
		}
	}

	/**
	 * to get the barcodes of a history with label property
	 * 
	 * @param data
	 * 			- History id of barcode generated
	 * @return Json object with all the barcodes and label property
	 * @throws Exception
	 */
	public JSONObject getBarcodesWithProperty(JSONObject data) throws Exception {
		JSONArray barcodes = new JSONArray();
		JSONObject barcodesWithProperty = new JSONObject();
		// labelProperty must be present in data, since its labelsPerRow also sizes a test print.
		JSONObject labelProperty = getLabelProperty(data.getLong("labelProperty"));
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
		Criteria cr = new Criteria(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"), Long.valueOf(data.getLong("historyId")), 0);
		sq.setCriteria(cr);
		sq.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "*"));
		// A test print fetches only a range sized by labelsPerRow, one row of labels.
		if(data.getBoolean("isTest")){
			Range range = new Range(1, labelProperty.getInt("labelsPerRow"));
			sq.setRange(range);
		}

		DataObject historyMappingDO = DataAccessUtil.getInstance().get(sq);
		if (historyMappingDO.containsTable("BarcodeHistoryMapping")) {

			Iterator mappingRows = historyMappingDO.getRows("BarcodeHistoryMapping");
			while (mappingRows.hasNext()) {
				Row mappingRow = (Row) mappingRows.next();
				barcodes.put(((String) mappingRow.get("BARCODE")).toString());
			}
		}
		barcodesWithProperty.put("barcodes", barcodes);
		barcodesWithProperty.put("labelProperty", labelProperty);

		return barcodesWithProperty;
	}


	/**
	 * to get the barcodes with label property for print settings
	 * @param data
	 * 			- Print settings data and label property
	 * @return Json object with all the barcodes and label property
	 * @throws Exception
	 */
	public JSONObject getBarcodesWithPropertyToPrint(JSONObject data) throws Exception {
		JSONArray barcodesArray = new JSONArray();
		JSONArray barcodes = new JSONArray();
		JSONObject barcodesWithProperty = new JSONObject();
		JSONObject labelProperty = getLabelProperty(data.getLong("labelProperty"));
		// Manual codes are split on commas without trimming; sequential codes follow the
		// prefix-number-suffix rule: prefix "A", from 7, count 3 gives A7, A8, A9.
		if(data.getBoolean("isManual")){
			String malualBarcode = data.getString("manualCodes");
			String[] manualBarcodes = malualBarcode.split(",");
			barcodes = new JSONArray(Arrays.asList(manualBarcodes));
		}else{
			String prefix = data.getString("prefix");
			String sufix = data.getString("sufix");
			Long from = data.getLong("from");
			Long count = data.getLong("count");
			for(int i=0;i<count;i++){
				barcodes.put(prefix + from.toString() + sufix);
				from = from + 1;
			}
		}

		// A test print keeps at most one row of labels: with labelsPerRow 4 and 2 codes both are
		// kept, with 10 codes the first 4.
		if(data.getBoolean("isTest")){
			int count = labelProperty.getInt("labelsPerRow");
			if(barcodes.length() < count) {
				count = barcodes.length();
			}
			for(int i=0;i<count;i++){
				barcodesArray.put(barcodes.get(i).toString());
			}
			barcodesWithProperty.put("barcodes", barcodesArray);
		}else{
			barcodesWithProperty.put("barcodes", barcodes);
		}
		barcodesWithProperty.put("labelProperty", labelProperty);
		return barcodesWithProperty;
	}

	/**
	 * to get all mapping field options for asset
	 * 
	 * @param productTypeId
	 * 			- Product type id
	 * @return Json object all mapping fields possible for the product type
	 * @throws Exception
	 */
	public JSONObject getAllMappingFields(Long productTypeId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONObject mappingFields = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeMappingFields"));
		//Service tag mapping field is offered only for MDH workstations and servers
		Boolean isWorkstation = false;
		// A null product type, or any type other than a helpdesk workstation or server, leaves
		// isWorkstation false, and the SERVICETAG condition is then added to the query.
		if(productTypeId != null){
			String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
			if(MDHSettings.getInstance().isITHelpdesk() && (((AssetUtil.getInstance().getEditedProductType("Workstation")).equals(componentTypeName)) || (AssetUtil.getInstance().getEditedProductType("Server")).equals(componentTypeName))){
				isWorkstation = true;
			}
		}
		if(!isWorkstation){
			Criteria cr = new Criteria(Column.getColumn("BarcodeMappingFields", "MAPPINGFIELD"), "SERVICETAG", 1);
			sq.setCriteria(cr);
		}
		sq.addSelectColumn(Column.getColumn("BarcodeMappingFields", "*"));
		DataObject mappingFieldsDO = DataAccessUtil.getInstance().get(sq);
		if (mappingFieldsDO.containsTable("BarcodeMappingFields")) {

			Iterator mappingRows = mappingFieldsDO.getRows("BarcodeMappingFields");
			while (mappingRows.hasNext()) {
				Row mappingRow = (Row) mappingRows.next();
				// Keys are mapping field ids as text; values are display names resolved through
				// the bundle.
				mappingFields.put(((Long)mappingRow.get("MAPPINGFIELDID")).toString(), bnd.getString((String)mappingRow.get("DISPLAYNAME")));
			}
		}
		return mappingFields;
	}

	/**
	 * to get mapping field for asset
	 * 
	 * @param mappingFieldId
	 * 			- MappingFieldId
	 * @return Dataobject with mapping details of the mapping field
	 * @throws Exception
	 */
	public DataObject getMappingField(Long mappingFieldId) throws Exception {
		// Returns the raw DataObject, which has no BarcodeMappingFields rows when the id is
		// unknown; callers check containsTable.
		DataObject mappingDO = DataAccessUtil.getInstance().get("BarcodeMappingFields", new Criteria(Column.getColumn("BarcodeMappingFields", "MAPPINGFIELDID"), mappingFieldId, 0));
		return mappingDO;
	}

	/**
	 * to create html doc content for the barcode and mapping field
	 * @param historyId
	 * 			- HistoryId of the barcode generated
	 * @param loggedUser
	 * 			- Logged in SDP user Id
	 * @throws Exception
	 */
	public void getMappingHTMLContent(Long historyId, Long loggedUser) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Header labels come from the user's resource bundle; the body cells added below are
		// HTML-encoded.
		String mappingHtml = "<!doctype html>" +
				"<html>"+
				"<head>"+
				"<meta http-equiv='X-UA-Compatible' content='IE=Edge'>"+
				"<meta name='viewport' content='width=device-width, initial-scale=1.0'>"+
				"<meta charset='utf-8'>"+
				"<title>"+ bnd.getString("ae.barcode.mappingDoc.title") +"</title>"+
				"<style>"+
				"body, table, td { font-family:Arial, Helvetica, sans-serif;font-size:14px;font-weight:normal; }"+
				"table {border:1px #ccc solid; }"+
				"table th { background-color:#ddd; font-weight:bold;}"+
				"table td { border-bottom:1px #ccc solid; }"+
				"table td { border-right:1px #ccc solid; }"+
				"</style>"+
				"</head>"+
				"<body><table cellpadding='5' cellspacing='0' width='100%' border='0'>"+
				"<tr>"+
				"<th width='20%'>"+ bnd.getString("sdp.header.asset") +"</th>"+
				"<th width='15%'>"+ bnd.getString("ae.barcode.barcode") +"</th>"+
				"<th width='25%'>"+ bnd.getString("sdp.inventory.detailWS.ipAddress") +"</th>"+
				"<th width='15%'>"+ bnd.getString("sdp.inventory.detailAsset.Location") +"</th>"+
				"<th>"+ bnd.getString("sdp.common.owner") +"</th>"+
				"<th>"+ bnd.getString("sdp.purchase.addNew.Pview.contact") +"</th>"+
				"<th>"+ bnd.getString("sdp.admin.department.listview.location") +"</th>"+
				"</tr>";

		String barcode ="-";
		String assetName = "-";
		String location ="-";
		String owner ="-";
		String contact ="-";
		String site ="-";

		// One query pulls the history's codes with their Barcodes, Resources, owner, contact and
		// site rows; the loop then picks related rows out of the combined DataObject by key
		// instead of querying per asset.
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
		String[] barcodeColumn = new String[]{"BARCODE"};
		Join barcodeJoin = new Join("BarcodeHistoryMapping", "Barcodes", barcodeColumn, barcodeColumn, 1);
		sqImpl.addJoin(barcodeJoin);
		String[] barcodeId = new String[]{"BARCODEID"};
		Join resourceJoin = new Join("Barcodes", "Resources", barcodeId, barcodeId, 1);
		sqImpl.addJoin(resourceJoin);

		String[] resourceId = new String[]{"RESOURCEID"};
		Join ownerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
		sqImpl.addJoin(ownerJoin);
		Join locationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
		sqImpl.addJoin(locationJoin);
		String[] userId = new String[]{"USERID"};
		Join jsduser = new Join("ResourceOwner", "SDUser", userId, userId, 1); 
		sqImpl.addJoin(jsduser);
		String[] aaaUserId = new String[]{"USER_ID"};
		Join aaaUserJoin = new Join("SDUser", "AaaUser", userId, aaaUserId, 1);
		sqImpl.addJoin(aaaUserJoin);
		String[] baseColumns = new String[] {"USER_ID"};
		Join aaaUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", baseColumns, baseColumns, 1);
		sqImpl.addJoin(aaaUserContactInfoJoin);

		baseColumns = new String[] {"CONTACTINFO_ID"};
		Join aaaContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns, baseColumns, 1);
		sqImpl.addJoin(aaaContactInfoJoin);

		String[] siteid1 = new String[]{"SITEID"};
		String[] siteid2 = new String[]{"SITEID"};				
		// The site name comes from SDOrganization: SiteDefinition.SITEID is joined to
		// SDOrganization.ORG_ID, so the organization row carrying the site's id supplies NAME.
		sqImpl.addJoin(new Join("ResourceLocation","SiteDefinition",siteid2,siteid1,1));

		String[] org_id1 = new String[]{"ORG_ID"};
		String[] org_id2 = new String[]{"SITEID"};
		sqImpl.addJoin(new Join("SiteDefinition","SDOrganization",org_id2,org_id1,1));


		sqImpl.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Barcodes", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

		Criteria cr = new Criteria(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"), historyId, 0);
		sqImpl.setCriteria(cr);
		DataObject mappingDO = DataAccessUtil.getInstance().get(sqImpl);

		// Lines are produced per Resources row, so a history code with no Resources row in the
		// result gets no line.
		if (mappingDO.containsTable("Resources")) {
			Iterator it = mappingDO.getRows("Resources");
			while (it.hasNext()) {
				Row row = (Row) it.next();

				//resetting the values so that one asset's details are not shown for the next
				location = "-";
				owner = "-";
				contact = "-";
				site = "-";

				// owner is the owner's FIRST_NAME and contact the MOBILE from their contact info;
				// each stays "-" when any link in that chain is missing.
				Long resourceID = (Long)row.get("RESOURCEID");
				Criteria c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceID, 0);
				Row resoOwnerRow = mappingDO.getRow("ResourceOwner", c);
				if(resoOwnerRow != null){
					Long userID = (Long)resoOwnerRow.get("USERID");
					if(userID != null){
						cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
						Row userRow = (Row)mappingDO.getRow("AaaUser", cr);
						if(userRow != null){
							owner = (String)userRow.get("FIRST_NAME");
						}
						cr = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, 0);
						Row userContactRow = (Row)mappingDO.getRow("AaaUserContactInfo", cr);
						if(userContactRow != null){
							Long contactInfoId = (Long)userContactRow.get("CONTACTINFO_ID");
							if(contactInfoId != null){
								cr = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, 0);
								Row aaaContactRow = (Row)mappingDO.getRow("AaaContactInfo", cr);
								if(aaaContactRow != null){
									String mobile = (String)aaaContactRow.get("MOBILE");
									if(mobile != null){
										contact = mobile;
									}
								}
							}
						}
					}
				}

				c = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceID, 0);
				Row resoLocRow = mappingDO.getRow("ResourceLocation", c);
				if (resoLocRow != null) {
					Long siteId = (Long)resoLocRow.get("SITEID");
					if(!"".equals(siteId) && siteId!= null){
						Criteria siteDefinitionCriteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
						Row siteDefinitionRow = mappingDO.getRow("SiteDefinition", siteDefinitionCriteria);
						// siteDefinitionRow and sdOrganizationRow are used without a null check,
						// so the joins must have returned them for every non-null siteId.
						Long org_id = (Long)siteDefinitionRow.get("SITEID");
						if(org_id !=null && !"".equals(org_id)){
							Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), org_id, 0);
							Row sdOrganizationRow = mappingDO.getRow("SDOrganization", sdOrganizationCriteria);
							String siteName = (String)sdOrganizationRow.get("NAME");
							if(siteName!= null){
								site = siteName;
							}
						}
					}
					String resLocation = (String)resoLocRow.get("LOCATION");
					if(resLocation!= null){
						location = resLocation;
					}
				}

				// The code shown is the Barcodes value the asset links to now, found by its
				// BARCODEID.
				Long barcodeID = (Long)row.get("BARCODEID");
				c = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barcodeID, 0);
				Row barcodeRow = mappingDO.getRow("Barcodes", c);
				barcode = (String)barcodeRow.get("BARCODE");
				assetName = (String)row.get("RESOURCENAME");

				// An empty or missing IPADDRESSES value is shown as "-".
				String ipAddress = (String)row.get("IPADDRESSES");
				if(ipAddress == null || "".equals(ipAddress)){
					ipAddress = "-";
				}
				//adding to the html content
				mappingHtml += "<tr>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(assetName)+"</td>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(barcode)+"</td>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(ipAddress)+"</td>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(location)+"</td>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(owner)+"</td>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(contact)+"</td>"+
						"<td>"+XSSEncoder.getInstance().encodeHTML(site)+"</td>"+
						"</tr>";
			}
		}
		mappingHtml += "</table></body></html>";

		//creating folder to add the html
		String appHome = ServiceDeskUtil.getInstance().getServerHomeDir();
		// The file lands in barcodes/<loggedUser>/mappingFile, which is wiped and recreated, so
		// only the latest mapping sheet exists per user.
		String folderPath = appHome + "webapps" + File.separator + "ROOT" + File.separator + "barcodes" + File.separator + loggedUser + File.separator + "mappingFile";
		File barcodeFolder = new File(folderPath);
		if (!(barcodeFolder.exists())) {
			barcodeFolder.mkdirs();
		}
		else {
			FileUtils.deleteDirectory(barcodeFolder);
			barcodeFolder.mkdirs();
		}

		// Written as UTF-8 to match the charset declared in the page header.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(folderPath + File.separator + "AssetBarcodeMapping.html"), "utf-8"));
		writer.write(mappingHtml);
		writer.close();
	}

	/**
	 * to get table list barcode history
	 * @param criterias
	 * 			- search string,site id, history startindex, is print later details
	 * @return Json object barcode history details
	 * @throws Exception
	 */
	public JSONObject getBarcodeHistory(JSONObject criterias) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONArray barcodeHistory = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeHistory"));
		String[] generatedBy = new String[]{"GENERATEDBY"};
		String[] aaaUserId = new String[]{"USER_ID"};
		// Each history row is joined to its creator, generation type, mapping field, barcode type
		// and site organization so the display values come back in one query.
		Join userJoin = new Join("BarcodeHistory", "AaaUser", generatedBy, aaaUserId, 1);
		sq.addJoin(userJoin);


		String[] generatedType = new String[]{"GENERATEDTYPE"};
		String[] generatedTypeId = new String[]{"GENERATIONTYPEID"};
		Join genTypeJoin = new Join("BarcodeHistory", "BarcodeGenerationTypes", generatedType, generatedTypeId, 1);
		sq.addJoin(genTypeJoin);

		String[] mappingFieldId = new String[]{"MAPPINGFIELDID"};
		Join mapFieldJoin = new Join("BarcodeHistory", "BarcodeMappingFields", mappingFieldId, mappingFieldId, 1);
		sq.addJoin(mapFieldJoin);

		String[] barcodeTypeId = new String[]{"BARCODETYPEID"};
		Join barcodeTypeJoin = new Join("BarcodeHistory", "BarcodeTypes", barcodeTypeId, barcodeTypeId, 1);
		sq.addJoin(barcodeTypeJoin);

		String[] site = new String[]{"SITE"};
		String[] org_id = new String[]{"ORG_ID"};
		Join siteJoin = new Join("BarcodeHistory", "SDOrganization", site, org_id, 1);
		sq.addJoin(siteJoin);

		//Any time failure count == total count then there is no successfully created barcodes. So no need to show that in the history.
		Criteria cr = new Criteria(Column.getColumn("BarcodeHistory", "SUCCESSCOUNT"), 0l, 1);

		// Print-later mode returns all flagged entries without paging; otherwise a page of 20
		// starting at startIndex.
		Boolean isPrintLater = criterias.getBoolean("isPrintLater");
		if(isPrintLater){
			cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "ISPRINTLATER"), true, 0));
		}else{
			sq.setRange(new Range(criterias.getInt("startIndex"), 20));
		}

		Long siteId = null;
		// Site values: "" adds no site filter; "0" filters by the logged user's sites, with null
		// added for the same roles as loadLabelProperty; "-1" filters for entries with no site;
		// any other number filters for that site.
		String siteString = criterias.get("site").toString();
		if (!"".equals(siteString) && !"0".equals(siteString) && siteString != null) {
			siteId = Long.valueOf(siteString);
		}

		if (siteId != null && !"0".equals(siteString)) {
			if(siteId == -1){
				siteId = null;
			}
			if(cr == null) {
				cr = new Criteria(Column.getColumn("BarcodeHistory", "SITE"), siteId, 0);
			} else {
				cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "SITE"), siteId, 0));
			}
		} else if("0".equals(siteString)) {
			Map userSiteList = ServiceDeskUtil.getInstance().getUserSites(Long.valueOf(criterias.getLong("loggedUser")));

			ArrayList userSiteIds = new ArrayList(userSiteList.keySet());
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				userSiteIds.add(null);
			}
			if (cr == null) {
				cr = new Criteria(Column.getColumn("BarcodeHistory", "SITE"), userSiteIds.toArray(), 8);
			} else {
				cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "SITE"), userSiteIds.toArray(), 8));
			}
		}

		// searchText is wrapped as *text* and matched against the barcodes of each run through a
		// subquery on BarcodeHistoryMapping, the creator's first name and the CI type name; empty
		// or "-1" means no search.
		String searchText = criterias.get("searchText").toString();
		if(!"".equals(searchText) && searchText != null && !"-1".equals(searchText)){
			searchText = "*"+searchText+"*";

			SelectQueryImpl barcodeMappingSq = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
			barcodeMappingSq.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"));
			barcodeMappingSq.setCriteria(new Criteria(Column.getColumn("BarcodeHistoryMapping", "BARCODE"), searchText, 2, false));
			Column dc = new DerivedColumn("HISTORYID", barcodeMappingSq);

			Criteria searchCriteria = new Criteria(Column.getColumn("BarcodeHistory", "HISTORYID"), dc, 8);
			searchCriteria = searchCriteria.or(new Criteria (Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false));
			searchCriteria = searchCriteria.or(new Criteria (Column.getColumn("BarcodeHistory", "CITYPENAME"), searchText, 2, false));
			if(cr == null){
				cr = searchCriteria;
			} else{
				cr = cr.and(searchCriteria);
			}
		}
		sq.addSelectColumn(Column.getColumn("BarcodeHistory", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("BarcodeTypes", "*"));
		sq.addSelectColumn(Column.getColumn("BarcodeGenerationTypes", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("BarcodeMappingFields", "*"));

		// Newest runs come first, sorted on GENERATEDTIME.
		sq.addSortColumn(new SortColumn(Column.getColumn("BarcodeHistory", "GENERATEDTIME"), false));
		if(cr != null){
			sq.setCriteria(cr);
		}
		DataObject historyDO = DataAccessUtil.getInstance().get(sq);
		if (historyDO.containsTable("BarcodeHistory")) {
			Iterator historyRows = historyDO.getRows("BarcodeHistory");
			while (historyRows.hasNext()) {
				JSONObject historyObj = new JSONObject();
				Row historyRow = (Row) historyRows.next();
				historyObj.put("productType", (String)historyRow.get("CITYPENAME"));
				historyObj.put("createdTime", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) historyRow.get("GENERATEDTIME"), "N/A"));
				Date createdDate = new Date((Long)historyRow.get("GENERATEDTIME"));
				// createdMonth holds the full month name and year, createdHour the 24-hour time,
				// both in the JVM's default time zone and locale.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMMM yyyy");
				SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
				historyObj.put("createdMonth", dateFormat.format(createdDate));
				historyObj.put("createdHour", hourFormat.format(createdDate));
				historyObj.put("createdBy", (String)historyDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long)historyRow.get("GENERATEDBY"), 0)));
				historyObj.put("successcount", (Long)historyRow.get("SUCCESSCOUNT"));

				// details is chosen by precedence: manual text, replaced by vendor text when
				// ISVENDORBARCODE is set, then by sequential text when SEQUENCE is stored, then by
				// mapping text when MAPPINGFIELDID is stored. The Boolean casts unbox, so both
				// flags must be non-null on each row.
				String details = bnd.getString("ae.barcode.history.manual");
				if((Boolean)historyRow.get("ISVENDORBARCODE")){
					details = bnd.getString("ae.barcode.history.addedVendor");
				}

				if((Boolean)historyRow.get("ISADDED")){
					historyObj.put("addOrAsso", bnd.getString("ae.barcode.history.addedTo"));
				} else{
					historyObj.put("addOrAsso", bnd.getString("ae.barcode.history.assoTo"));
				}
				if((String)historyRow.get("SEQUENCE") != null){
					details = bnd.getString("ae.barcode.history.sequential") + " (" + (String)historyRow.get("SEQUENCE") + ")";
				}
				if((Long)historyRow.get("MAPPINGFIELDID") != null){
					details = bnd.getString("ae.barcode.history.mapping") + " (" + bnd.getString((String)historyDO.getValue("BarcodeMappingFields", "DISPLAYNAME", new Criteria(Column.getColumn("BarcodeMappingFields", "MAPPINGFIELDID"), (Long)historyRow.get("MAPPINGFIELDID"), 0))) + ")";
				}
				historyObj.put("details", details);
				historyObj.put("historyId", historyRow.get("HISTORYID"));
				String comments = (historyRow.get("COMMENTS") != null) ? (String)historyRow.get("COMMENTS") : "-";
				historyObj.put("comments", comments);
				barcodeHistory.put(historyObj);
			}
		}
		JSONObject barcodeHistoryObj = new JSONObject();
		barcodeHistoryObj.put("isPrintLater", isPrintLater);
		barcodeHistoryObj.put("barcodeHistory", barcodeHistory);

		return barcodeHistoryObj;
	}

	/**
	 * to update the printing stage of barcode
	 * @param historyId
	 * 			- BArcode history Id
	 * @throws Exception
	 */
	public String updateBarcodeHistory(String historyId) throws Exception {
		// Clears ISPRINTLATER, which drops the entry from the print-later list; historyId must
		// parse as a long, and "Success" is returned whenever no exception is thrown.
		UpdateQuery uquery = new UpdateQueryImpl("BarcodeHistory");
		uquery.setCriteria(new Criteria(new Column("BarcodeHistory", "HISTORYID"), Long.valueOf(historyId), 0));
		uquery.setUpdateColumn("ISPRINTLATER",false);
		ResourcesUtil.getInstance().update(uquery);
		return "Success";
	}

	/**
	 * to get CI name for given barcode
	 * @param barcode
	 * 			- Barcode
	 * @return String - Name of the CI
	 * @throws Exception
	 */
	public String getCINameForBarcode(String barcode) throws Exception{
		String ciName ="";
		// Null or empty input returns ""; otherwise the CINAME of the first CI linked through
		// Resources to that Barcodes value, or "" when there is none.
		if(barcode != null && !"".equals(barcode)){
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Barcodes"));
			String[] baseColumns = new String[] {"BARCODEID"};
			String[] refColumns = new String[] {"BARCODEID"};
			Join join = new Join("Barcodes", "Resources", baseColumns, refColumns, 1);
			sq.addJoin(join);
			String[] ciBaseColumns = new String[] {"CIID"};
			String[] ciRefColumns = new String[] {"CIID"};
			Join join1 = new Join("Resources", "CI", ciBaseColumns, ciRefColumns, 1);
			sq.addJoin(join1);
			sq.addSelectColumn(Column.getColumn("Barcodes", "BARCODEID"));
			sq.addSelectColumn(Column.getColumn("Barcodes", "BARCODE"));
			sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sq.addSelectColumn(Column.getColumn("Resources", "CIID"));
			sq.addSelectColumn(Column.getColumn("CI", "CIID"));
			sq.addSelectColumn(Column.getColumn("CI", "CINAME"));

			Criteria c = new Criteria(Column.getColumn("Barcodes", "BARCODE"), barcode, 0, false);
			sq.setCriteria(c);
			DataObject dOb = DataAccessUtil.getInstance().get(sq);
			if(dOb.containsTable("Resources") && dOb.containsTable("CI")){
				Row row = dOb.getFirstRow("Resources");
				Long ciId = (Long)row.get("RESOURCEID");
				Row ciRow = dOb.getFirstRow("CI");
				ciName = (String)ciRow.get("CINAME");
			}
		}
		return ciName;
	}

	/**
	 * to get Barcode Ids for given CI ids
	 * @param ciIds
	 * 			- Ids of CI
	 * @return LIst of Barcode Ids to be removed
	 * @throws Exception
	 */
	public ArrayList getBarcodesToDelete(Object[] ciIds) throws Exception{

		SelectQuery sq = new SelectQueryImpl(Table.getTable("Barcodes"));
		String[] baseColumns = new String[] {"BARCODEID"};
		String[] refColumns = new String[] {"BARCODEID"};
		Join join = new Join("Barcodes", "Resources", baseColumns, refColumns, 1);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn("Barcodes", "BARCODEID"));
		sq.addSelectColumn(Column.getColumn("Barcodes", "BARCODE"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "CIID"));
		// Collects the ids of Barcodes rows whose linked Resources row has one of the given CI
		// ids; deleteBarcodes takes this list next.
		Criteria c = new Criteria(Column.getColumn("Resources", "CIID"), ciIds, 8);
		sq.setCriteria(c);
		DataObject barcodeDO = DataAccessUtil.getInstance().get(sq);
		ArrayList barcodeIds = new ArrayList();
		if (barcodeDO.containsTable("Barcodes")) {
			Iterator barcodeRows = barcodeDO.getRows("Barcodes");
			while (barcodeRows.hasNext()) {
				Row barcodeRow = (Row) barcodeRows.next();
				barcodeIds.add((Long) barcodeRow.get("BARCODEID"));
			}
		}
		return barcodeIds;
	}

	/**
	 * to delete given Barcode Ids
	 * @param barcodeIds
	 * 			- Ids of barcodes to be deleted
	 * @throws Exception
	 */
	public void deleteBarcodes(ArrayList barcodeIds) throws Exception{
		// An empty list skips the delete, so no condition built on an empty array is sent.
		if(!barcodeIds.isEmpty()){
			Criteria cr = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barcodeIds.toArray(), 8);
			ResourcesUtil.getInstance().delete(cr);
		}
	}

	/**
	 * to validate duplicate barcode entry
	 * @param barcode
	 * 			- barcode to validate
	 * @return Boolean - Is barcode already available in DB
	 * @throws Exception
	 */
	public Boolean isBarcodeAvail(String barcode) throws Exception{

		Boolean isAvail = false;

		SelectQuery sq = new SelectQueryImpl(Table.getTable("Barcodes"));
		sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
		// true means a Barcodes row already holds this value, so the code is taken.
		Criteria cr = new Criteria(Column.getColumn("Barcodes", "BARCODE"), barcode, 0, false);
		sq.setCriteria(cr);
		DataObject barcodeDO = DataAccessUtil.getInstance().get(sq);
		if (barcodeDO.containsTable("Barcodes")) {
			isAvail = true;
		}

		return isAvail;
	}
	
	/**
	 * to fetch limit count for barcode creation
	 * @return Integer - Count for barcode creation configured in global param
	 * @throws Exception
	 */
	public int getAllowedCountForBarcodes() throws Exception {
		Integer allowedCount = 0;
		// Read from global config barcodes/countLimit and parsed from a String; a missing value
		// gives 0, and since callers compare it with the requested count, every request for one or
		// more barcodes then counts as exceeded. A non-numeric value throws NumberFormatException.
		Object value= ServiceDeskUtil.getInstance().getGlobalConfigParamValue("barcodes", "countLimit");
		if (value != null) {
			allowedCount = Integer.valueOf((String)value);
		}
		return allowedCount;
	}

	/**
	 * to check the user permission to add asset for the given site
	 * @param userId, siteId
	 * @return Boolean - True if the user can add asset for site else false.
	 * @throws Exception
	 */
	public boolean isUserAllowedForSite(Long userId, Long siteId) throws Exception {
		Boolean isUserAllowed = true;
		// Without restricted access every user is allowed. With it, a null site needs the
		// "Resources not in any site" role and any other site must be a key in the user's site
		// map: site 5 passes only if getUserSites returns key 5.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			isUserAllowed = false;
			Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
			if((siteId == null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (siteId != null && siteDetails.containsKey(siteId))) {
				isUserAllowed = true;
			}
		}
		return isUserAllowed;
	}
}
