/*
 * Serves the SNMP admin API: each method taking an SDPAPIForm reads its input, calls a data method
 * below, and writes output plus a status, turning any exception into an error status. Device
 * models (OIDType) and manufacturers are listed, paged, searched and edited. Saving a model first
 * makes sure an SnmpInventoryType exists for its product type and vendor, and addSnmpInvType links
 * each new type into SnmpInventoryTypeHierarchy so that getSnmpInventoryOIDs can merge OIDs set on
 * ancestor types. MIB files under snmp/mibs are loaded into this instance's MibOperations and
 * rendered as a JSON tree, and a MIB must be loaded before snmpGet or snmpTable resolve an OID
 * against a device.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTable;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibModule;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.mibs.MibTC;
import com.adventnet.snmp.mibs.MibTrap;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

 /**
  * getInstance builds a new object on every call, so the cached home dir and the loaded MIBs last
  * only as long as the caller keeps the returned instance.
  */
 public class SnmpConfigurationUtil {

	/**
	 * Holds the last instance handed out by getInstance; nothing in this class reads it back.
	 */
	private static SnmpConfigurationUtil util = null;
	/**
	 * Root directory that getHomeDir caches on first use; it is null until then.
	 */
	private String homeDir = null;
	/**
	 * Static, yet every constructor call sets it again to the logger of the same name.
	 */
	private static Logger logger;

	/**
	 * MIB modules loaded through loadMib stay in this object. snmpGet and snmpTable resolve OID
	 * strings and nodes through it, so the MIB must be loaded into the same instance beforehand.
	 */
	private MibOperations mibOps = new MibOperations();

	/**
	 * Only the assignment runs under the lock. Each call returns a fresh instance with an empty
	 * MibOperations, so a MIB loaded through one instance cannot be seen from another.
	 */
	public static synchronized SnmpConfigurationUtil getInstance() throws Exception {
		util = new SnmpConfigurationUtil();
		return util;
	}

	protected SnmpConfigurationUtil() throws Exception {
		logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());
	}

	/**
	 * Asks SDDataManager for the root directory once per instance and reuses the value afterwards.
	 */
	private String getHomeDir() {
		if (homeDir == null) {
			homeDir = SDDataManager.getInstance().getRootDir();
		}
		return homeDir;
	}

	/**
	 * Resolves a MIB file name inside snmp/mibs under the root directory and throws for any name
	 * whose canonical path leaves that folder. For example, "../x.mib" resolves to the parent of
	 * mibs and fails the prefix test. The root dir string is joined to "snmp" with no separator,
	 * so it has to end with one already.
	 */
	private String getMibFilePath(String fileName) throws Exception {
		String mibDir = getHomeDir() + "snmp" + File.separator + "mibs" + File.separator;
		String filePath = mibDir + fileName;
		// The separator is appended to the canonical base so that a sibling folder such as mibs2
		// cannot pass the prefix test.
		String basePath = new File(mibDir).getCanonicalPath() + File.separator;
		if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
			throw new Exception("Invalid MIB file name : " + fileName);// No I18N
		}
		return filePath;
	}

	/**
	 * A null entity id lists every UnknownTypeOID row, and an id narrows the list to that one row.
	 * Failures reuse the error key of the device identification list.
	 */
	public void viewUnknownTypeOIDs(SDPAPIForm apiForm) throws Exception {
		try {
			JSONObject jObj = new JSONObject();
			JSONArray outputJSONArray = getUnknownTypeOIDList(apiForm.getEntityID());
			jObj.put("snmp_unknowntype_oids", outputJSONArray);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
			apiForm.addOutput(jObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting unknown type oids data. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.device.identification.listview.error"));
		}
	}

	/**
	 * associateUnknownTypeOIDs may already have added an error status for a model name clash. The
	 * success status is added only when no status exists, so one clash suppresses it even if other
	 * rows were saved. The output object can be null when nothing was saved.
	 */
	public void associateUnknownTypeOID(SDPAPIForm apiForm) throws Exception {
		try {
			JSONObject jObj= associateUnknownTypeOIDs(apiForm);
			if(apiForm.getOperationalStatus().isEmpty()){
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.unknown.oid.associating.success"));
		    }
			apiForm.addOutput(jObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while associating unknown type oid. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.unknown.oid.associating.error"));
		}
	}

	/**
	 * Builds the filter from the input object when exactly one is sent, then adds the path id and
	 * list_info. After the query it replaces the page info with the result of
	 * getPageNavigationJObj.
	 */
	public void viewDeviceIdentification(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject input_data = new JSONObject();
			JSONObject jObj = new JSONObject();
			if (jArray.length() == 1) {
				input_data = jArray.getJSONObject(0);

			}
			// The path id becomes the id key, which setCriteria turns into a filter on a single
			// OIDTYPEID.
			if (apiForm.getEntityID() != null) {
				input_data.put("id", apiForm.getEntityID());
			}
			input_data.put("list_info", apiForm.getListInfoJson());
			JSONArray outputJSONArray = getOidTypeData(input_data);
			// Page info is only rebuilt when the request carried list info; otherwise the list is
			// returned without navigation data.
			if (apiForm.getListInfoJson() != null) {
				JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson());
				// row_count is overwritten with the number of rows actually returned, while
				// total_count still comes from the separate count query. For example, a request
				// for 10 rows on a last page holding 4 reports 4.
				navJson.put("row_count", outputJSONArray.length());
				apiForm.setListInfoJson(navJson);
			}
			jObj.put("snmp_device_identification", outputJSONArray);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
			apiForm.addOutput(jObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting device identification list. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.device.identification.listview.error"));
		}
	}

	/**
	 * Before any update runs, the change is rejected when the model name is already used under
	 * another product type. The path id is then copied into the input so the data method targets
	 * that row.
	 */
	public void updateOidTypeData(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject input_data = jArray.getJSONObject(0);
			Long producttypeid = input_data.getLong("product_type");
			String model = (String) input_data.get("model");
			if (isModelPresent(producttypeid, model)) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
				return;
			}

			input_data.put("id", apiForm.getEntityID());
			JSONObject jObj = updateOidTypeData(input_data);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.new.model.success"));
			apiForm.addOutput(jObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while updating oid typedata. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.failure"));
		}
	}

	/**
	 * Applies the same model name clash check as the update path before a new OIDType row is
	 * created.
	 */
	public void addOidTypeData(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject input_data = jArray.getJSONObject(0);
			Long producttypeid = input_data.getLong("product_type");
			String model = (String) input_data.get("model");
			if (isModelPresent(producttypeid, model)) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
				return;
			}
			JSONObject jObj = addOidTypeData(input_data);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.new.model.success"));
			apiForm.addOutput(jObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while adding new oid type data. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.failure"));
		}
	}

	/**
	 * Returns true when some OIDType row has the trimmed model name but a product type other than
	 * producttypeid; the same name under the same product type is allowed. For example, model M
	 * stored for product type 5 blocks saving M for type 7 but not for type 5.
	 */
	private boolean isModelPresent(Long producttypeid, String model) throws Exception {
		model = model.trim();// No I18N
		Criteria modelCri = new Criteria(Column.getColumn("OIDType", "TYPE"), model, QueryConstants.EQUAL);// No
																																						// I18N
		modelCri = modelCri.and(new Criteria(Column.getColumn("OIDType", "COMPONENTTYPEID"), producttypeid, QueryConstants.NOT_EQUAL));// No
																																																	// I18N
		DataObject oidObj = DataAccessUtil.getInstance().get("OIDType", modelCri);
		if (!oidObj.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Merges the single path id into the list of bulk ids. An empty list yields the delete error
	 * status and leaves the table untouched.
	 */
	public void deleteSnmpModel(SDPAPIForm apiForm) throws Exception {
		try {
			Long entityID = apiForm.getEntityID();
			List entityIDS = apiForm.getEntityIDs();
			if (entityID != null) {
				entityIDS.add(entityID);
			}
			if (entityIDS.size() > 0) {
				deleteSnmpModel(entityIDS);
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "ae.cmdb.success.deleted"));
			}

			else {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.delete.error.message"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while deleting the oidtype data. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.delete.error.message"));
		}
	}

	/**
	 * Accepts three input shapes. With no list info, the path id is used as the inventory type id.
	 * With list info and an empty first input object, the search fields become the filter.
	 * Otherwise the first input object is used with its product type and vendor keys renamed.
	 */
	public void getAllSnmpInventoryOIDs(SDPAPIForm apiForm) throws Exception {
		try {
			JSONObject input_data = apiForm.getListInfoJson();
			if (input_data == null) {
				input_data = new JSONObject();
				input_data.put("snmpInventoryTypeId", apiForm.getEntityID());
			} else {
				JSONArray jArray = apiForm.getEntityInputArray();
				// An empty input object together with search_fields marks a search request, so the
				// search fields themselves serve as the filter.
				if (jArray.getJSONObject(0).length() == 0 && input_data.has("search_fields")) {
					input_data = input_data.getJSONObject("search_fields");
				} else {
					input_data = jArray.getJSONObject(0);
					// Renames the keys to the dotted forms that getSnmpInventoryOIDs reads;
					// manufacturer is renamed only when it was sent.
					input_data.put("product_type.id", input_data.remove("product_type"));
					if (input_data.has("manufacturer")) {
						input_data.put("manufacturer.id", input_data.remove("manufacturer"));
					}
				}
			}
			JSONObject jObj = getSnmpInventoryOIDs(input_data);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
			apiForm.addOutput(jObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting snmp inventory oid list. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.device.inventory.listview.error"));
		}
	}

	/**
	 * Input without product_type is taken as the OID configuration itself and wrapped under
	 * configure_oid, the key configureOIDToAttribute reads. The path id, when present, fixes the
	 * inventory type.
	 */
	public void updateSnmpInventoryOID(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject input_data = jArray.getJSONObject(0);
			if (!input_data.has("product_type")) {
				JSONObject temp = input_data;
				input_data = new JSONObject();
				input_data.put("configure_oid", temp);
			}
			if (apiForm.getEntityID() != null) {
				input_data.put("snmpInvTypeId", apiForm.getEntityID());
			}
			JSONObject jObj = configureOIDToAttribute(input_data);
			// A result key (sent on deletion) or an error key from configureOIDToAttribute becomes
			// the status message, and no output is added. Only a save or an add returns the
			// configured OID.
			if (jObj.has("result")) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", jObj.getString("result")));
			} else if (jObj.has("error")) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", jObj.getString("error")));
			} else {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.save.attribute.success"));
				apiForm.addOutput(jObj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while updating given oid. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.save.attribute.failure"));
		}
	}

	/**
	 * Wraps the stored vendor under networkdevicemanufacturer. Database errors are told apart from
	 * other failures so that a duplicate gets its own message.
	 */
	public void addNewManufacturer(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject jObj = jArray.getJSONObject(0);
			jObj = addNetworkDeviceManufacturer(jObj);
			JSONObject toReturn = new JSONObject();
			toReturn.put("networkdevicemanufacturer", jObj);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.add.manufacturer.success"));
			apiForm.addOutput(toReturn);
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "DataAccessException occurred while adding new manufacturer. Error message :" + e.getMessage());
			e.printStackTrace();
			// The duplicate check uses the error string mapped from the database error code, so a
			// repeated entry gives the exists message instead of the generic add error.
			String message = ServiceDeskUtil.getInstance().getAdventNetErrorString(e.getErrorCode());
			if ("ER_DUP_ENTRY".equals(message)) {// No I18N
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.exist"));
			} else {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.manufacturer.error"));
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while adding new manufacturer. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.manufacturer.error"));
		}
	}

	/**
	 * The path id is written into the input before the rename, because
	 * updateNetworkDeviceManufacturer reads the id from the JSON.
	 */
	public void updateNetworkDeviceManufacturerInfo(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject jObj = jArray.getJSONObject(0);
			jObj.put("id", apiForm.getEntityID());
			jObj = updateNetworkDeviceManufacturer(jObj);
			JSONObject toReturn = new JSONObject();
			toReturn.put("networkdevicemanufacturer", jObj);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.manufacturer.update.success"));
			apiForm.addOutput(toReturn);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while updating new manufacturer info. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.update.error"));
		}
	}

	/**
	 * A null entity id lists all manufacturers, and an id returns just that one, always inside an
	 * array.
	 */
	public void getNetworkDeviceManufacturer(SDPAPIForm apiForm) throws Exception {
		try {

			JSONArray jArray = getNetworkDeviceManufacturer(apiForm.getEntityID());
			JSONObject toReturn = new JSONObject();
			toReturn.put("networkdevicemanufacturer", jArray);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
			apiForm.addOutput(toReturn);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting manufacturer list. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.listview.error"));
		}
	}

	/**
	 * Merges the path id into the bulk ids. Unlike deleteSnmpModel, the list is passed to the
	 * delete even when it is empty.
	 */
	public void deleteNetworkDeviceManufacturer(SDPAPIForm apiForm) throws Exception {
		try {
			Long manuID = apiForm.getEntityID();
			List manuIDs = apiForm.getEntityIDs();
			if (manuID != null) {
				manuIDs.add(manuID);
			}
			deleteNetworkDeviceManufacturer(manuIDs);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.manufacturer.delete.success"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while deleting manufacturer. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.delete.error"));
		}
	}

	/**
	 * Loads the named MIB, returns its tree under mibbrowser, and clears list info because the
	 * tree is not paged.
	 */
	public void readMIBFile(SDPAPIForm apiForm) throws Exception {
		String mibName = null;
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			mibName = jArray.getJSONObject(0).getString("mib_name");
			JSONArray jObj = getJSONObjectForMIB(mibName);
			JSONObject toReturn = new JSONObject();
			toReturn.put("mib_name", mibName);
			toReturn.put("mib", jObj);
			JSONObject result = new JSONObject();
			result.put("mibbrowser", toReturn);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.mibbrowser.load.success"));
			apiForm.addOutput(result);
			apiForm.setListInfoJson(null);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while reading the mib file. Error message :" + e.getMessage());
			e.printStackTrace();
			String msg = e.getMessage();
			// A failed IMPORTS lookup means the MIB depends on another file that is not in the
			// folder. The message carries both the parser text and the MIB name so the user can
			// tell what to upload.
			if (msg.contains("IMPORTS failed: Could not find the file")) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.exception.loading.mib.dependentmib.upload", null, new ArrayList(Arrays.asList(msg, mibName))));
			} else {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.exception.loading.mib", new Object[] { msg }));
			}
		}
	}

	/**
	 * Runs a single get or a table fetch depending on operation_name. If the first try fails with
	 * a credential that is not SNMP V3, the operation is repeated once with an explicit version.
	 */
	public void getValuesForOID(SDPAPIForm apiForm) throws Exception {
		try {
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject credentialJSON = jArray.getJSONObject(0);
			JSONObject jObj = null;
			// The first attempt passes no version. The target keeps its default, or the version 3
			// that V3 credentials set.
			try {
				if ("Get".equalsIgnoreCase(credentialJSON.getString("operation_name"))) {
					jObj = snmpGet(credentialJSON, null);
				} else {
					jObj = snmpTable(credentialJSON, null);
				}
			} catch (Exception e1) {
				// When an id is given, the protocol is read from the stored credential, because
				// the request then carries only the id.
				String protocol = "";
				if (credentialJSON.has("id")) {
					JSONObject credentialSubJSON = SDPAPIUtil.getJSONObjectForEntity("credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
					protocol = credentialSubJSON.getJSONObject("protocol").getString("name");
				} else {
					protocol = credentialJSON.getJSONObject("protocol").getString("name");
				}
				logger.log(Level.INFO, "protocol: " + protocol);
				// V3 failures are rethrown unchanged, so only community-based credentials get a
				// second attempt.
				if ("SNMP V3".equals(protocol)) {
					e1.printStackTrace();
					throw e1;
				}
				logger.log(Level.INFO, "Going to try with V2c");

				// The retry sets version value 1, which is the fallback the log line above refers
				// to.
				if ("Get".equalsIgnoreCase(credentialJSON.getString("operation_name"))) {
					jObj = snmpGet(credentialJSON, 1);
				} else {
					jObj = snmpTable(credentialJSON, 1);
				}

			}
			logger.log(Level.INFO, "Fetching value for oid successful : ");
			JSONObject toReturn = new JSONObject();
			toReturn.put("snmp", jObj);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.mibbrowser.oid.value.success"));
			apiForm.addOutput(toReturn);
			apiForm.setListInfoJson(null);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while reading the mib file. Error message :" + e.getMessage());
			e.printStackTrace();
			apiForm.setListInfoJson(null);
			// The exception message is used as the message key. snmpGet, snmpTable and
			// getErrorStringForCode throw exceptions whose messages are such keys.
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", e.getMessage()));
		}
	}

	/**
	 * Lists OIDType models with their product type and vendor names, filtered, paged and sorted as
	 * setCriteria decides, and returns one JSON object per model.
	 */
	private JSONArray getOidTypeData(JSONObject input_data) throws Exception {
		JSONArray toReturn = new JSONArray();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OIDType"));
		Join join1 = new Join("OIDType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN);// No
																																																																																								// I18N
		sql.addJoin(join1);
		Join join2 = new Join("OIDType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.LEFT_JOIN);// No
																																																																																																			// I18N
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "TYPE"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "OID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));// No
																																				// I18N
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));// No
																																							// I18N
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));// No
																																									// I18N
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "VENDORID"));// No
																																								// I18N
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "VENDOR"));// No
																																									// I18N
		setCriteria(sql, input_data);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Rows are converted only when all three tables appear in the result. If no fetched model
		// has a matching product type or vendor row, an empty array is returned.
		if ((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("OIDType")) && (dObj.containsTable("ComponentType")) && (dObj.containsTable("NetworkDevicesVendor"))) {
			Iterator itr = dObj.getRows("OIDType");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// Each model's product type and vendor rows are looked up by id in the fetched
				// DataObject, so no further query is made.
				Row comRow = dObj.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), (Long) row.get("COMPONENTTYPEID"), QueryConstants.EQUAL));
				Row netRow = dObj.getRow("NetworkDevicesVendor", new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), (Long) row.get("VENDORID"), QueryConstants.EQUAL));
				JSONObject jObj = new JSONObject();
				JSONObject compTypeJson = new JSONObject();
				JSONObject manuJson = new JSONObject();
				jObj.put("id", (Long) row.get("OIDTYPEID"));// No I18N
				jObj.put("sysoid", (String) row.get("OID"));// No I18N
				jObj.put("model", (String) row.get("TYPE"));// No I18N
				jObj.put("modeloid", (String) row.get("MODELOID"));// No
																													// I18N
				compTypeJson.put("id", (Long) comRow.get("COMPONENTTYPEID"));// No
																																				// I18N
				compTypeJson.put("name", (String) comRow.get("COMPONENTTYPENAME"));// No
																																						// I18N
				jObj.put("product_type", compTypeJson);// No I18N
				manuJson.put("id", (Long) netRow.get("VENDORID"));// No I18N
				manuJson.put("name", (String) netRow.get("VENDOR"));// No I18N
				jObj.put("manufacturer", manuJson);// No I18N
				toReturn.put(jObj);
			}
		}
		return toReturn;
	}

	/**
	 * Combines the list_info search criterion with either a single id or an ids array; id wins
	 * when both keys exist. setListInfoForOIDType also sets the range and sort on the query as a
	 * side effect. For example, {"ids":[4,9]} becomes OIDTYPEID IN (4,9).
	 */
	private void setCriteria(SelectQuery sql, JSONObject input_data) throws Exception {
		Criteria toReturn = null;
		if (input_data.has("list_info")) {
			Criteria cri = setListInfoForOIDType(sql, input_data.getJSONObject("list_info"));
			if (toReturn != null) {
				toReturn.and(cri);
			} else {
				toReturn = cri;
			}
		}
		if (input_data.has("id")) {
			if (toReturn != null) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), input_data.getLong("id"), QueryConstants.EQUAL));// No
																																																																																			// I18N
			} else {
				toReturn = new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), input_data.getLong("id"), QueryConstants.EQUAL);// No
																																																																																															// I18N
			}
		}

		else if (input_data.has("ids")) {
			JSONArray ids = input_data.getJSONArray("ids");// No I18N

			Long[] oidTypeIds = new Long[ids.length()];
			for (int i = 0; i < ids.length(); i++) {
				// The ids array must hold Long values. getAssociatedOIDTypeData fills it with
				// OIDTYPEID values read from stored rows.
				oidTypeIds[i] = (Long) ids.get(i);
			}
			if (toReturn != null) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), oidTypeIds, QueryConstants.IN));// No
																																																																																							// I18N
			} else {
				toReturn = new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), oidTypeIds, QueryConstants.IN);// No
																																																																																															// I18N

			}
		}
		if (toReturn != null) {
			sql.setCriteria(toReturn);
		}

	}

	/**
	 * Applies paging and sorting to the query and returns the search criterion, or null when there
	 * is no list info or no search fields.
	 */
	private Criteria setListInfoForOIDType(SelectQuery sql, JSONObject rowData) throws Exception {
		Criteria toReturn = null;
		if (rowData != null) {
			// start_index and row_count go straight into the Range, so the database takes the page
			// after filtering and sorting.
			Range range = new Range(rowData.getInt("start_index"), rowData.getInt("row_count"));
			sql.setRange(range);
			if ((rowData.has("search_fields")) && (!"".equals(rowData.get("search_fields").toString()))) {
				toReturn = getSearchFieldsCriteria(rowData);
			}
			if ((rowData.has("sort_field")) && (!"".equals(rowData.get("sort_field")))) {
				Boolean isAsc = Boolean.valueOf(true);
				// Only the value "D" sorts descending; any other value, including a missing
				// sort_order, sorts ascending.
				if ("D".equals(rowData.get("sort_order"))) {
					isAsc = Boolean.valueOf(false);
				}
				HashMap<String, String> tableInfo = getTableNameWithColumnName(rowData.getString("sort_field"));
				sql.addSortColumn(new SortColumn(new Column((String) tableInfo.get("tableName"), (String) tableInfo.get("columnName")), isAsc.booleanValue()));
			} else {
				// Without a sort field, the list is ordered by model name in ascending order.
				sql.addSortColumn(new SortColumn(new Column("OIDType", "TYPE"), true));
			}
		}
		return toReturn;
	}

	/**
	 * ANDs one criterion per search key. Keys ending in .id compare for equality, and every other
	 * key uses CONTAINS. For example, {"model":"sw","manufacturer.id":"3"} gives TYPE contains
	 * "sw" and VENDORID equal to "3".
	 */
	private Criteria getSearchFieldsCriteria(JSONObject rowData) throws Exception {
		Criteria toReturn = null;
		JSONObject searchJSON = rowData.getJSONObject("search_fields");
		Iterator itr = searchJSON.keys();
		while (itr.hasNext()) {
			String colName = (String) itr.next();
			String searchText = searchJSON.getString(colName);
			searchText = TableUtil.escapeSpecialCharacters(searchText);
			HashMap<String, String> tableInfo = getTableNameWithColumnName(colName);
			if (toReturn != null) {
				if (colName.endsWith(".id")) {// No I18N
					toReturn = toReturn.and(new Criteria(Column.getColumn((String) tableInfo.get("tableName"), (String) tableInfo.get("columnName")), searchText, QueryConstants.EQUAL));// No
																																																																																																														// I18N
				} else {
					toReturn = toReturn.and(new Criteria(Column.getColumn((String) tableInfo.get("tableName"), (String) tableInfo.get("columnName")), searchText, QueryConstants.CONTAINS, false));// No
																																																																																																																				// I18N
				}
			} else if (colName.endsWith(".id")) {// No I18N
				toReturn = new Criteria(Column.getColumn((String) tableInfo.get("tableName"), (String) tableInfo.get("columnName")), searchText, QueryConstants.EQUAL);// No
																																																																																																							// I18N
			} else {
				toReturn = new Criteria(Column.getColumn((String) tableInfo.get("tableName"), (String) tableInfo.get("columnName")), searchText, QueryConstants.CONTAINS, false);// No
																																																																																																														// I18N
			}
		}
		return toReturn;
	}

	/**
	 * Maps API field names, ignoring case, to the table and column used for search and sort. The
	 * plain product_type and manufacturer names search the joined name columns, while the .id
	 * forms compare the foreign keys on OIDType. An unknown name leaves both entries null.
	 */
	private HashMap<String, String> getTableNameWithColumnName(String fieldName) {
		String tableName = null;
		String columnName = null;
		HashMap<String, String> toReturn = new HashMap();
		if ("product_type".equalsIgnoreCase(fieldName)) {
			tableName = "ComponentType";// No I18N
			columnName = "COMPONENTTYPENAME";// No I18N
		} else if ("manufacturer".equalsIgnoreCase(fieldName)) {// No I18N
			tableName = "NetworkDevicesVendor";// No I18N
			columnName = "VENDOR";// No I18N
		} else if ("sysoid".equalsIgnoreCase(fieldName)) {// No I18N
			tableName = "OIDType";// No I18N
			columnName = "OID";// No I18N
		} else if ("modeloid".equalsIgnoreCase(fieldName)) {// No I18N
			tableName = "OIDType";// No I18N
			columnName = "MODELOID";// No I18N
		} else if ("model".equalsIgnoreCase(fieldName)) {// No I18N
			tableName = "OIDType";// No I18N
			columnName = "TYPE";// No I18N
		} else if ("product_type.id".equalsIgnoreCase(fieldName)) {// No I18N
			tableName = "OIDType";// No I18N
			columnName = "COMPONENTTYPEID";// No I18N
		} else if ("manufacturer.id".equalsIgnoreCase(fieldName)) {// No I18N
			tableName = "OIDType";// No I18N
			columnName = "VENDORID";// No I18N
		}
		toReturn.put("tableName", tableName);
		toReturn.put("columnName", columnName);

		return toReturn;
	}

	/**
	 * Builds the list_info returned to the client from the request's start and size and a fresh
	 * total count, echoing the search fields and the sort order as "asc" or "desc".
	 */
	private JSONObject getPageNavigationJObj(JSONObject naviJSON) throws Exception {
		JSONObject toReturn = new JSONObject();
		int total_count = getCount(naviJSON);
		int start_index = naviJSON.getInt("start_index");
		int row_count = naviJSON.getInt("row_count");
		int end_index = 0;
		Boolean hasMoreData = Boolean.valueOf(false);
		// Example: start 1, size 10, total 25 gives end 10 with more rows. Start 21, size 10,
		// total 25 gives 31 over 25, so end is 25 with no more rows.
		if (start_index + row_count <= total_count) {
			hasMoreData = Boolean.valueOf(true);
			end_index = start_index + row_count - 1;
		} else {
			hasMoreData = Boolean.valueOf(false);
			end_index = total_count;
		}
		if ((naviJSON.has("search_fields")) && (!"".equals(naviJSON.get("search_fields").toString()))) {
			toReturn.put("search_fields", naviJSON.getJSONObject("search_fields"));
		}
		// With no matching rows, end_index is 0, so start_index is also reported as 0. For
		// example, start 1, size 10, total 0 reports 0 to 0.
		if ((total_count == 0) && (end_index == 0)) {
			start_index = 0;
		}
		if (naviJSON.has("sort_order")) {
			String order = naviJSON.getString("sort_order");
			if ("D".equals(order)) {
				order = "desc";
			} else {
				order = "asc";
			}
			toReturn.put("sort_order", order);
			if (naviJSON.has("sort_field")) {
				toReturn.put("sort_field", naviJSON.getString("sort_field"));
			}
		}
		toReturn.put("has_more_rows", hasMoreData);
		toReturn.put("start_index", start_index);
		toReturn.put("end_index", end_index);
		toReturn.put("row_count", row_count);
		toReturn.put("total_count", total_count);
		return toReturn;
	}

	/**
	 * Counts all models that match the search fields only, ignoring range and id, so the total
	 * covers every page.
	 */
	private int getCount(JSONObject rowData) throws Exception {
		int toReturn = 0;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OIDType"));
		Join join1 = new Join("OIDType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN);// No
																																																																																								// I18N
		sql.addJoin(join1);
		Join join2 = new Join("OIDType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.LEFT_JOIN);// No
																																																																																																			// I18N
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "TYPE"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "OID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));// No I18N
		sql.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));// No
																																				// I18N
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));// No
																																							// I18N
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));// No
																																									// I18N
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		if ((rowData.has("search_fields")) && (!"".equals(rowData.get("search_fields").toString()))) {
			sql.setCriteria(getSearchFieldsCriteria(rowData));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("OIDType"))) {
			toReturn = dObj.size("OIDType");
		}
		return toReturn;
	}

	/**
	 * Creates one OIDType row from the request and returns it, read back through getOidTypeData,
	 * under snmp_device_identification.
	 */
	public JSONObject addOidTypeData(JSONObject jObj) throws Exception {

		JSONObject toReturn = new JSONObject();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Long productTypeId = Long.valueOf(jObj.getLong("product_type"));
		Long manufacturerId = Long.valueOf(jObj.getLong("manufacturer"));
		Row row = new Row("OIDType");
		row.set("TYPE", jObj.get("model"));
		row.set("COMPONENTTYPEID", productTypeId);
		row.set("VENDORID", manufacturerId);
		row.set("OID", jObj.get("sysoid"));

		// modeloid is read with get, which throws when the key is absent, so callers must send it.
		String modelOid = jObj.get("modeloid").toString();
		if (modelOid!=null) {
			row.set("MODELOID", modelOid);
		}
		// Ties the model to the inventory type for its product type and vendor, creating that type
		// and its hierarchy rows when they are missing.
		Long snmpInvTypeId=getSnmpInventoryTypeId(productTypeId, manufacturerId);
		if(snmpInvTypeId==null){
			snmpInvTypeId=addSnmpInvType(productTypeId, manufacturerId);
			logger.log(Level.INFO,"SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}",new Object[] { productTypeId,manufacturerId } );
		}
		row.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
		
		dObj.addRow(row);
		// ResourcesUtil.add returns the stored rows. Their generated OIDTYPEID is used to read the
		// full model back with its joined names.
		DataObject addDO = ResourcesUtil.getInstance().add(dObj);
		Row addRow = addDO.getFirstRow("OIDType");
		JSONObject addjObj = new JSONObject();
		addjObj.put("id", addRow.get("OIDTYPEID"));// No I18N
		toReturn.put("snmp_device_identification", getOidTypeData(addjObj));
		return toReturn;
	}

	/**
	 * Overwrites the model name, sysoid, model OID, product type, vendor and inventory type of one
	 * OIDType row, then reads the row back by id with its joined names.
	 */
	public JSONObject updateOidTypeData(JSONObject oidTypeData) throws Exception {
		JSONObject toReturn = new JSONObject();
		Long id = oidTypeData.getLong("id");
		UpdateQuery up = new UpdateQueryImpl("OIDType");
		up.setCriteria(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), id, QueryConstants.EQUAL));
		up.setUpdateColumn("TYPE", oidTypeData.get("model"));
		up.setUpdateColumn("OID", oidTypeData.get("sysoid"));

		String modelOid = oidTypeData.get("modeloid").toString();
		if (modelOid!=null) {
			up.setUpdateColumn("MODELOID", modelOid);
		}

		Long productTypeId = Long.valueOf(oidTypeData.getLong("product_type"));
		Long manufacturerId = Long.valueOf(oidTypeData.getLong("manufacturer"));
		up.setUpdateColumn("COMPONENTTYPEID", productTypeId);
		up.setUpdateColumn("VENDORID", manufacturerId);
		// A changed product type or vendor moves the model to the matching inventory type, which
		// is created with its hierarchy when missing.
		Long snmpInvTypeId=getSnmpInventoryTypeId(productTypeId, manufacturerId);
		if(snmpInvTypeId==null){
			snmpInvTypeId=addSnmpInvType(productTypeId, manufacturerId);
			logger.log(Level.INFO,"SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}",new Object[] { productTypeId,manufacturerId } );
		}
		up.setUpdateColumn("SNMPINVENTORYTYPEID", snmpInvTypeId);
		
		ResourcesUtil.getInstance().update(up);
		oidTypeData = new JSONObject();
		oidTypeData.put("id", id);
		toReturn.put("snmp_device_identification", getOidTypeData(oidTypeData));
		return toReturn;
	}

	/**
	 * Deletes in one statement all OIDType rows whose ids appear in the list.
	 */
	public void deleteSnmpModel(List idToDel) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), idToDel.toArray(), QueryConstants.IN));
	}

	/**
	 * Stores a vendor name and returns the generated id with the stored name. Database errors,
	 * such as a duplicate entry, propagate to addNewManufacturer.
	 */
	public JSONObject addNetworkDeviceManufacturer(JSONObject jObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("NetworkDevicesVendor");
		row.set("VENDOR", jObj.getString("name"));
		dObj.addRow(row);
		dObj = ResourcesUtil.getInstance().add(dObj);
		row = dObj.getFirstRow("NetworkDevicesVendor");
		toReturn.put("id", row.get("VENDORID"));// No I18N
		toReturn.put("name", row.get("VENDOR"));// No I18N
		return toReturn;
	}

	/**
	 * A null id lists all vendors. The result is null rather than an empty array when the fetched
	 * DataObject lacks the vendor table.
	 */
	public JSONArray getNetworkDeviceManufacturer(Long manufacturerID) throws Exception {
		JSONArray toReturn = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));

		if (manufacturerID != null) {
			sql.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerID, QueryConstants.EQUAL));// No
																																																																																			// I18N
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (dObj.containsTable("NetworkDevicesVendor"))) {
			toReturn = new JSONArray();
			Iterator itr = dObj.getRows("NetworkDevicesVendor");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("id", row.get("VENDORID"));// No I18N
				jObj.put("name", row.get("VENDOR"));// No I18N
				toReturn.put(jObj);
			}
		}
		return toReturn;
	}

	/**
	 * Renames a vendor by id and returns the input unchanged, without reading the stored row.
	 */
	public JSONObject updateNetworkDeviceManufacturer(JSONObject input_data) throws Exception {
		UpdateQueryImpl up = new UpdateQueryImpl("NetworkDevicesVendor");
		up.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), Long.valueOf(input_data.getLong("id")), QueryConstants.EQUAL));// No
																																																																																																				// I18N
		up.setUpdateColumn("VENDOR", input_data.get("name").toString());
		ResourcesUtil.getInstance().update(up);
		return input_data;
	}

	/**
	 * Deletes in one statement all vendors whose ids appear in the list.
	 */
	public void deleteNetworkDeviceManufacturer(List manufacturerIDs) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerIDs.toArray(), QueryConstants.IN));// No
																																																																																																															// I18N
	}

	/**
	 * Finds the inventory type row for a product type and vendor pair and returns the first match,
	 * or null. Callers also pass a null vendor to reach the product-only type, and null for both
	 * to reach the generic type.
	 */
	public Long getSnmpInventoryTypeId(Long componentTypeId, Long manufacturerID) throws Exception {
		Long toReturn = null;
		Criteria cri=new Criteria(Column.getColumn("SnmpInventoryType","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("SnmpInventoryType","VENDORID"), manufacturerID,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("SnmpInventoryType", cri);// No
																																								// I18N
		if ((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("SnmpInventoryType"))) {
			Row row = dObj.getFirstRow("SnmpInventoryType");
			toReturn = (Long) row.get("SNMPINVENTORYTYPEID");
		}
		return toReturn;
	}

	/**
	 * Returns the inventory type's id and name, with its product type and vendor as nested
	 * objects. The object stays empty when the result lacks the type table.
	 */
	public JSONObject getSnmpInventoryTypeDetails(Long snmpInventoryTypeId) throws Exception {
		JSONObject toReturn = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryType"));

		Join join = new Join("SnmpInventoryType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN);// No
																																																																																								// I18N
		sql.addJoin(join);
		Join join2 = new Join("SnmpInventoryType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.LEFT_JOIN);// No
																																																																																																			// I18N
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "*"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));// No
																																							// I18N
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));// No
																																									// I18N
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"), snmpInventoryTypeId, QueryConstants.EQUAL));// No
																																																																																							// I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (dObj.containsTable("SnmpInventoryType"))) {
			Row row = dObj.getFirstRow("SnmpInventoryType");
			toReturn.put("id", row.get("SNMPINVENTORYTYPEID"));// No I18N
			toReturn.put("inventory_type_name", row.get("INVENTORYTYPE"));// No
																																		// I18N
			Row comTypeRow = dObj.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), row.get("COMPONENTTYPEID"), QueryConstants.EQUAL));// No
																																																																																										// I18N
			if (comTypeRow != null) {
				JSONObject comTypeJSON = new JSONObject();
				comTypeJSON.put("id", comTypeRow.get("COMPONENTTYPEID"));// No
																																							// I18N
				comTypeJSON.put("name", comTypeRow.get("COMPONENTTYPENAME"));// No
																																									// I18N
				toReturn.put("product_type", comTypeJSON);// No I18N
			}
			Row manuRow = dObj.getRow("NetworkDevicesVendor", new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), row.get("VENDORID"), QueryConstants.EQUAL));// No
																																																																																										// I18N
			if (manuRow != null) {
				JSONObject manuJSON = new JSONObject();
				manuJSON.put("id", manuRow.get("VENDORID"));// No I18N
				manuJSON.put("name", manuRow.get("VENDOR"));// No I18N
				toReturn.put("manufacturer", manuJSON);// No I18N
			}
		}
		return toReturn;
	}

	/**
	 * Returns vendor id to name pairs in name order, optionally filtered by a search text and
	 * capped at noOfRecord entries. The result is null when there are no vendors.
	 */
	public Map getSNMPDeviceManufacurerMap(String searchText, Integer noOfRecord) throws Exception {
		Map hMap = null;
		java.util.List tableNames = new ArrayList();
		tableNames.add("NetworkDevicesVendor");// No I18N
		// The vendor DataObject is cached under a fixed key together with the vendor table name
		// list. On a miss, the sorted query runs once and its result is stored.
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("SNMPDEVICE_MANUFACTURERDO", tableNames, true);// No
																																																																																												// I18N
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));// No
																																												// I18N
			sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
			sql.addSortColumn(new SortColumn(new Column("NetworkDevicesVendor", "VENDOR"), true));
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("SNMPDEVICE_MANUFACTURERDO", dObj,tableNames);// No I18N
		}
		if((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("NetworkDevicesVendor"))) {// No
																																																	// I18N
			hMap = new LinkedHashMap();
			Iterator itr = null;
			if (searchText != null) {
				// The search filters the cached rows in memory with a LIKE pattern that has
				// wildcards on both sides. For example, the text "ne" gives "*ne*".
				itr = dObj.getRows("NetworkDevicesVendor",new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDOR"), "*" + searchText + "*", QueryConstants.LIKE, false));// No
																																																																																						// I18N
			} else {
				itr = dObj.getRows("NetworkDevicesVendor");// No I18N
			}
			// rowCount starts at 1 and the loop runs while it is at most noOfRecord, so noOfRecord
			// entries are taken when enough rows exist. For example, 3 gives the first three
			// vendors by name.
			int rowCount = 1;
			while ((itr.hasNext()) && (rowCount <= noOfRecord.intValue())) {
				rowCount++;
				Row row = (Row) itr.next();
				hMap.put(row.get("VENDORID"), row.get("VENDOR"));// No I18N
			}
		}
		return hMap;
	}

	/**
	 * Returns the ids of the Asset resource type and the IT category under those names. If either
	 * lookup throws, a localized errorStr is added instead.
	 */
	public JSONObject getResourceTypeAndCategoryID() throws Exception {
		JSONObject toReturn = new JSONObject();
		try {
			toReturn.put("Asset", AssetUtil.getInstance().getResourceTypeId("Asset"));
			toReturn.put("IT", AssetUtil.getInstance().getCategoryId("IT"));
		} catch (Exception e) {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			logger.log(Level.INFO, "Exception occurred while getting resource type and category id : " + e.getMessage());
			e.printStackTrace();
			toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.resourcetype.category.id"));
		}
		return toReturn;
	}

	/**
	 * Loads the named file from the mibs folder into this instance's MibOperations so later OID
	 * lookups can use its names. A null module is only logged and is returned as null.
	 */
	public MibModule loadMib(String fileName) throws Exception {
		MibModule mod = null;
		try {
			String url = getMibFilePath(fileName);
			mod = mibOps.loadMibModule(url);
			if (mod == null) {
				logger.log(Level.INFO, "Unable to load mib file");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while loading the mib file : " + e.getMessage());
			throw e;
		}
		return mod;
	}

	/**
	 * Lists every file name in the mibs folder under resultStr, using each name as both key and
	 * value. A missing folder gives an empty list, and a failure gives a localized errorStr
	 * instead.
	 */
	public JSONObject getMibList() throws Exception {
		JSONObject toReturn = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		try {
			JSONObject mibList = new JSONObject();
			String homeDir = getHomeDir() + "snmp" + File.separator + "mibs" + File.separator;
			File file = new File(homeDir);
			if (file.exists()) {
				String[] names = file.list();
				for (String name : names) {
					mibList.put(name, name);
				}
			}
			toReturn.put("resultStr", mibList);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting the mib list : " + e.getMessage());
			e.printStackTrace();
			toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mibbrowser.mibfile.list"));
		}
		return toReturn;
	}	

	/**
	 * Fills obj with one MIB node and then, recursively, with its descendants. A trCount of 0
	 * marks an empty object to fill from the node; a non-zero value means the caller has already
	 * set the object's fields.
	 */
	private void getMIBNodeData(MibModule mod, MibNode node, JSONObject obj, int trCount) throws Exception {

		JSONArray childArray = new JSONArray();
		int count = trCount;
		// The fresh object receives the node's own fields and the children array that the loop
		// below appends to.
		if (count == 0) {
				String syntax = "--";
				obj.put("text", node.getLabel());// No I18N
				obj.put("Is scalar", node.isScalar());// No I18N
				if (node.getSyntax() != null) {
					syntax = node.getSyntax().getDescription();
				}

				obj.put("syntax", syntax);// No I18N
				obj.put("status", node.getStatus());// No I18N
				obj.put("Description", node.getDescription());// No I18N
				obj.put("Numbered OID", node.getNumberedOIDString());// No I18N
				obj.put("Is table", node.isTable());// No I18N
				if (!node.isTable()) {
					// A node counts as numeric unless its syntax description starts with
					// DisplayString; the "--" placeholder for a node without syntax also counts as
					// numeric.
					boolean checkNumeric = !(syntax.startsWith("DisplayString"));// No I18N
					obj.put("checkNumeric", checkNumeric);// No I18N
				}
				String imgStr[] = getIconSource(node);
				obj.put("icon", imgStr[1]);// No I18N
				obj.put("nodeType", imgStr[0]);// No I18N
				obj.put("children", childArray);// No I18N
				trCount++;
		}

		Vector list = node.getChildList();
			for (int i = 0; i < list.size(); i++) {
				String syntax = "--";
				MibNode childNode = (MibNode) list.get(i);
				JSONObject childObj = new JSONObject();

				childObj.put("text", childNode.getLabel());// No I18N
				childObj.put("Is scalar", childNode.isScalar());// No.I18N
				if (childNode.getSyntax() != null) {
					childObj.put("synatx", childNode.getSyntax().getDescription());// No I18N
				}
				childObj.put("status", childNode.getStatus());// No I18N
				childObj.put("Description", childNode.getDescription());// No I18N
				childObj.put("Number OID", childNode.getNumberedOIDString());// No I18N
				childObj.put("is table", childNode.isTable());// No I18N
				String imgStr[] = getIconSource(childNode);
				childObj.put("icon", imgStr[1]);// No I18N
				childObj.put("nodeType", imgStr[0]);// No I18N
				if (!childNode.isTable()) {
					boolean checkNumeric = !(syntax.startsWith("DisplayString"));// No I18N
					childObj.put("checkNumeric", checkNumeric);// No I18N
				}
				// A children array is created only when the child has children of its own. The
				// recursive call appends into that array only from inside its loop, which a leaf
				// never enters.
				if ((childNode.getChildList() != null) && (!childNode.getChildList().isEmpty())) {
					childObj.put("children", new JSONArray());// No I18N
				}
				// Children that the module cannot find by label are left out of the tree. Found
				// children are appended and recursed into with a non-zero count, so their fields
				// set above are not rebuilt.
				if (mod.getMibNodeByName(childNode.getLabel()) == null) {
					trCount = 1;
				} else {
					((JSONArray) obj.get("children")).put(childObj);// No I18N
					getMIBNodeData(mod, childNode, childObj, trCount);
				}

			}
		}

	

	/**
	 * Classifies a MIB node and returns its type name and icon path. A leaf is EXT_INDEX if
	 * imported, INDEX if it is among its parent's index names, then LEAF if writable, RESTRICTED
	 * if only readable, otherwise BACK. A node that is not a leaf is TABLE, ENTRY, FOLDER_CLOSED
	 * when it has children, or DOT.
	 */
	public String[] getIconSource(MibNode x) {
		String[] toRet = new String[2];
		if (x.isLeaf()) {
			// For a leaf, the parent's index names decide whether the leaf is an index column.
			MibNode y = (MibNode) x.getParent();
			Vector v = new Vector();
			v = y.getIndexNames();
			if (x.isImportedNode()) {
				toRet[0] = "EXT_INDEX"; // No I18N
				toRet[1] = getTreeIcons().getProperty("EXT_INDEX_IMAGE");// No I18N
				return toRet;
			} else if ((v != null) && (v.contains(x.getLabel()))) {
				toRet[0] = "INDEX"; // No I18N
				toRet[1] = getTreeIcons().getProperty("INDEX_IMAGE");// No I18N
				return toRet;
			} else if (x.isWriteable()) {
				toRet[0] = "LEAF";// No I18N
				toRet[1] = getTreeIcons().getProperty("LEAF_IMAGE");// No I18N
				return toRet;
			} else if (x.isReadable()) {
				toRet[0] = "RESTRICTED";// No I18N
				toRet[1] = getTreeIcons().getProperty("RESTRICTED_IMAGE");// No I18N
				return toRet;
			} else {
				toRet[0] = "BACK";// No I18N
				toRet[1] = getTreeIcons().getProperty("BACK_IMAGE");// No I18N
				return toRet;
			}
		} else if (x.isTable()) {
			toRet[0] = "TABLE"; // No I18N
			toRet[1] = getTreeIcons().getProperty("TABLE_IMAGE");// No I18N
			return toRet;
		} else if (x.isTableEntry()) {
			toRet[0] = "ENTRY";// No I18N
			toRet[1] = getTreeIcons().getProperty("ENTRY_IMAGE");// No I18N
			return toRet;
		} else {
			Vector v = x.getChildList();
			if ((v != null) && (v.size() > 0)) {
				toRet[0] = "FOLDER_CLOSED";// No I18N
				toRet[1] = getTreeIcons().getProperty("FOLDER_CLOSED_IMAGE");// No
																																					// I18N
				return toRet;
			} else {
				toRet[0] = "DOT";// No I18N
				toRet[1] = getTreeIcons().getProperty("DOT_IMAGE");// No I18N
				return toRet;
			}
		}

	}

	/**
	 * Builds a new map on each call, from the icon keys used by getIconSource to image paths under
	 * /images/.
	 */
	public Properties getTreeIcons() {

		Properties treeImages = new Properties();
		String imgDir = "/images/";// No I18N

		treeImages.put("DOT_IMAGE", imgDir + "mib_directory.gif");// No I18N
		treeImages.put("BACK_IMAGE", imgDir + "goback.png");// No I18N
		treeImages.put("FOLDER_CLOSED_IMAGE", imgDir + "folder_1.gif");// No I18N
		treeImages.put("EXT_INDEX_IMAGE", imgDir + "mib_extkey.gif");// No I18N
		treeImages.put("INDEX_IMAGE", imgDir + "mib_key.gif");// No I18N
		treeImages.put("LEAF_IMAGE", imgDir + "mib_node.gif");// No I18N
		treeImages.put("RESTRICTED_IMAGE", imgDir + "mib_Nonode.gif");// No I18N
		treeImages.put("TABLE_IMAGE", imgDir + "mib_table.gif");// No I18N
		treeImages.put("ENTRY_IMAGE", imgDir + "mib_entry.gif");// No I18N
		treeImages.put("TRAP_LIST_IMAGE", imgDir + "mib_trap.gif");// No I18N
		treeImages.put("TC_LIST_IMAGE", imgDir + "mib_textcon.gif");// No I18N

		return treeImages;
	}

	/**
	 * Parses a MIB file into the array used by the MIB browser: the node tree, then a group of
	 * textual conventions, then a group of traps.
	 */
	public JSONArray getJSONObjectForMIB(String fileName) throws Exception {
		MibModule mod = null;
		int trCount = 0;
		JSONObject parentJson = new JSONObject();
		JSONObject tcJSON  = new JSONObject();
		JSONObject trapJson = new JSONObject();
		mod = loadMib(fileName);
		Enumeration enumer2 = mod.getRootNodes().elements();
			while (enumer2.hasMoreElements()) {
				MibNode node = (MibNode) enumer2.nextElement();
				getMIBNodeData(mod, node, parentJson, trCount);
			}

			tcJSON = getAllTCChildren(mod);
			trapJson = getAllTrapChildren(mod);		
		
		JSONArray jArray = new JSONArray();
		// Empty groups are dropped: the tree when nothing was filled, and the textual conventions
		// and traps when their helpers return null.
		if(parentJson != null && parentJson.length()>0){
				jArray.put(parentJson); 
		}
		if (tcJSON != null) {
			jArray.put(tcJSON);
		}
		if (trapJson != null) {
			jArray.put(trapJson);
		}
		return jArray;
	} 

	/**
	 * Lists the module's textual conventions under one TEXTUALCONVENTION node, with "--" for a
	 * missing syntax, status or description and a spacer icon. Returns null when the module
	 * defines none.
	 */
	private JSONObject getAllTCChildren(MibModule mod) throws Exception {
		JSONArray jArray = new JSONArray();
		JSONObject toReturn = new JSONObject();
		Enumeration en = mod.getDefinedTCs();
		while (en.hasMoreElements()) {
			MibTC node = (MibTC) en.nextElement();
			String syntax = "--";// No I18N
			String status = "--";// No I18N
			String description = "--";// No I18N
			String text = "";// No I18N
			if (node.getSyntax() != null) {
				syntax = node.getSyntax().toString();
			}
			if (node.getStatus() != null) {
				status = node.getStatus();
			}
			if (node.getTCDescription() != null) {
				description = node.getTCDescription();
			}
			if (node.getName() != null) {
				text = node.getName();
			}
			JSONObject jObj = new JSONObject();
			jObj.put("text", text);// No I18N
			jObj.put("Syntax", syntax);// No I18N
			jObj.put("Status", status);// No I18N
			jObj.put("Description", description);// No I18N
			jObj.put("ObjectID", "--");// No I18N
			jObj.put("icon", "/images/spacer.gif");// No I18N
			jArray.put(jObj);
		}
		if (jArray.length() != 0) {
			toReturn.put("text", "TEXTUALCONVENTION");// No I18N
			toReturn.put("children", jArray);// No I18N
			toReturn.put("icon", "icon-textualconvention");// No I18N
		} else {
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * Lists the module's traps under one TRAP node, showing the enterprise string as Syntax.
	 * Status is always "--", and the method returns null when the module defines no traps.
	 */
	private JSONObject getAllTrapChildren(MibModule mod) throws Exception{

		JSONArray jArray = new JSONArray();
		JSONObject toReturn = new JSONObject();
		Enumeration en = mod.getDefinedTraps();
			while (en.hasMoreElements()) {
				MibTrap node = (MibTrap) en.nextElement();
				String syntax = "--";// No I18N
				String status = "--";// No I18N
				String description = "--";// No I18N
				String text = "";// No I18N
				if (node.getEnterpriseString() != null) {
					syntax = node.getEnterpriseString();
				}
				if (node.getDescription() != null) {
					description = node.getDescription();
				}
				if (node.getName() != null) {
					text = node.getName();
				}
				JSONObject jObj = new JSONObject();
				jObj.put("text", text);// No I18N
				jObj.put("Syntax", syntax);// No I18N
				jObj.put("Status", status);// No I18N
				jObj.put("Description", description);// No I18N
				jObj.put("icon", "/images/spacer.gif");// No I18N
				jArray.put(jObj);

			}
			if (jArray.length() != 0) {
				toReturn.put("text", "TRAP");// No I18N
				toReturn.put("children", jArray);// No I18N
				toReturn.put("icon", "icon-trap");// No I18N
			} else {
				toReturn = null;
			}

		return toReturn;
	}  

	/**
	 * Fetches every column of a MIB table from a host and returns it as an HTML table string. The
	 * MIB name is required here, because the column OIDs come from the loaded MIB.
	 */
	public JSONObject snmpTable(JSONObject credentialJSON, Integer version) throws Exception { /* No I18N */

		String hostName = credentialJSON.getString("host_name");
		String selectedOID = credentialJSON.getString("oid");
		String mibName = credentialJSON.getString("mib_name");

		SnmpTable table = new SnmpTable();
		JSONObject toReturn = new JSONObject();
		// Host, OID and MIB name are read before the credential is swapped for the stored entity,
		// which does not carry them.
		if (credentialJSON.has("id")) {
			JSONObject entityJSON = SDPAPIUtil.getJSONObjectForEntity("credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
			credentialJSON = entityJSON;
		}
		// The MIB has to be loaded before the OID strings below are resolved through mibOps.
		loadMib(mibName);
		table.setTargetHost(hostName);
		table.setDebug(true);
		// Authentication and privacy are set only when their protocol value is present and not the
		// text "null". Protocol names become the library's numeric constants: any authentication
		// other than MD5 takes the second branch, and any privacy other than the three named takes
		// the last one. Password fields go through decryptDataWithRSA.
		if ("SNMP V3".equals(credentialJSON.getJSONObject("protocol").getString("name"))) {
			table.setPrincipal(credentialJSON.getString("snmpv3_username"));
			table.setSnmpVersion(3);
			table.setTargetPort(credentialJSON.getInt("snmpv3_port_number"));
			table.setRetries(credentialJSON.getInt("snmpv3_retries"));
			table.setTimeout(credentialJSON.getInt("snmpv3_time_out"));

			if ((credentialJSON.get("snmpv3_authentication_protocol").toString() != null) && (!"null".equals(credentialJSON.get("snmpv3_authentication_protocol").toString()))) {
				if (credentialJSON.getString("snmpv3_authentication_protocol").equals("MD5")) {
					table.setAuthProtocol(21);
				} else {
					table.setAuthProtocol(22);
				}
				if (credentialJSON.has("id")) {
					table.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
				} else {
					table.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
				}

			}
			if ((credentialJSON.get("snmpv3_encryption_protocol").toString() != null) && (!"null".equals(credentialJSON.get("snmpv3_encryption_protocol").toString()))) {

				if ("DES".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
					table.setPrivProtocol(50);
				} else if ("AES-192".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
					table.setPrivProtocol(48);
				} else if ("AES-256".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
					table.setPrivProtocol(47);
				} else {
					table.setPrivProtocol(49);
				}
				if (credentialJSON.has("id")) {
					table.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
				} else {
					table.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
				}

			}
			// A JSON null context name reads as the text "null" and, like an empty name, is not
			// set.
			String contextName = credentialJSON.get("snmpv3_contextname").toString();
			if ((contextName != null) && (!"".equals(contextName)) && (!"null".equals(contextName))) {
				table.setContextName(contextName);
			}
			table.create_v3_tables();
 
		} else {
			// For community credentials, the version is set only on the retry path; the first
			// attempt keeps the table's default.
			if (version != null) {
				table.setSnmpVersion(version.intValue());
			}
			if (credentialJSON.has("id")) {
				table.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));
			} else {
				table.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));
			}

			table.setTargetPort(credentialJSON.getInt("snmp_port_number"));
			table.setRetries(credentialJSON.getInt("snmp_retries"));
			table.setTimeout(credentialJSON.getInt("snmp_time_out"));
		}
		SnmpOID oid = this.mibOps.getSnmpOID(selectedOID);
		MibNode node = this.mibOps.getMibNode(oid);
		// When the chosen table node lists no columns, its parent is tried. The not-a-table key is
		// thrown only if the parent has none either.
		if ((node != null) && (node.isTable())) {
			Vector column = node.getTableItems();
			if ((column == null) || (column.size() == 0)) {
				node = (MibNode) node.getParent();
				column = node.getTableItems();
				if ((column == null) || (column.size() == 0)) {
					throw new Exception("adp.admin.snmp.errormessage.not.table");
				}
			}

			// Each column name is converted to an OID so that one request fetches the whole table.
			SnmpOID[] snmpOids = new SnmpOID[column.size()];
			for (int i = 0; i < column.size(); i++) {
				snmpOids[i] = this.mibOps.getSnmpOID((String) column.elementAt(i));
			}
			table.setSnmpOIDList(snmpOids);
			SnmpVarBind[][] result = table.snmpGetAllVariableBindings();
			if (result != null) {
				// Each result row becomes a table row under headers made of the column names, and
				// each cell value is converted through mibOps and passed through the HTML encoder.
				StringBuffer buf = new StringBuffer();
				buf.append("<div class=\"listview\">"); /* No I18N */
				buf.append("<div class=\"tablelist\">"); /* No I18N */
				buf.append("<table class=\"tableComponent\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" >");
				for (int i = 0; i < column.size(); i++) {
					buf.append("<th>"); /* No I18N */
					buf.append("<div>"); /* No I18N */
					buf.append(column.elementAt(i));
					buf.append("</div>"); /* No I18N */
					buf.append("</th>"); /* No I18N */
				}
				for (int i = 0; i < result.length; i++) {
					buf.append("<tr>"); /* No I18N */
					for (int j = 0; j < result[i].length; j++) {
						buf.append("<td>"); /* No I18N */
						buf.append("<div>"); /* No I18N */
						buf.append(XSSEncoder.getInstance().encodeHTML(this.mibOps.toString(result[i][j].getVariable(), result[i][j].getObjectID()).trim()));
						buf.append("</div>"); /* No I18N */
						buf.append("</td>"); /* No I18N */
					}
					buf.append("</tr>"); /* No I18N */
				}
				buf.append("</table>"); /* No I18N */
				buf.append("</div>"); /* No I18N */
				buf.append("</div>"); /* No I18N */
				toReturn.put("snmp_table", buf.toString());
				return toReturn;
			}
			// A null result means the request failed, and the table's error code is mapped to a
			// message key.
			throw new Exception(getErrorStringForCode(table.getErrorCode())); /* No I18N */
		}
		// A node that is unknown or not a table gives the key asking for a table OID.
		throw new Exception("sdp.admin.snmp.errormessage.enter.table.oid"); /* No I18N */
	}

	/**
	 * Fetches one OID and returns the value as "oid-->value" text, or as one such line per binding
	 * for a bulk result. Unlike snmpTable, the MIB name is optional. When no binding comes back,
	 * it throws the mapped error key.
	 */
	public JSONObject snmpGet(JSONObject credentialJSON, Integer version) throws Exception { /* No I18N */

		JSONObject toReturn = new JSONObject();
		String hostName = credentialJSON.getString("host_name");
		String selectedOID = credentialJSON.getString("oid");
		String mibName = credentialJSON.has("mib_name") ? credentialJSON.getString("mib_name") : null;

		SnmpVarBind[][] result = (SnmpVarBind[][]) null;
		SnmpVarBind resultVarBind = null;
		String instance = "none";
		if (credentialJSON.has("id")) {
			JSONObject entityJSON = SDPAPIUtil.getJSONObjectForEntity("credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
			credentialJSON = entityJSON;
		}
		if ((mibName != null) && (!"".equals(mibName))) {
			loadMib(mibName);
		}
		SnmpTarget target = getSnmpTarget(credentialJSON, hostName);
		SnmpOID oid = this.mibOps.getSnmpOID(selectedOID);
		MibNode node = this.mibOps.getMibNode(oid);
		target.setSnmpOID(oid);
		if (version != null) {
			target.setSnmpVersion(version.intValue());
		}
		// A known node whose OID has an instance part is fetched as given. A scalar without one is
		// fetched as given and, if nothing returns, again with ".0" appended, so a.b.c becomes
		// a.b.c.0. Any other known node fetches all bindings.
		if (node != null) {
			instance = this.mibOps.getInstanceString(oid);
			if ((instance != null) && (!"".equals(instance))) {
				resultVarBind = target.snmpGetVariableBinding();
			} else {
				if (node.isScalar()) {
					oid = this.mibOps.getSnmpOID(selectedOID);
					target.setSnmpOID(oid);
					resultVarBind = target.snmpGetVariableBinding();
					if (resultVarBind == null) {
						selectedOID = selectedOID + ".0";
						oid = this.mibOps.getSnmpOID(selectedOID);
						target.setSnmpOID(oid);
						resultVarBind = target.snmpGetVariableBinding();
					}

				} else {
					result = target.snmpGetAllVariableBindings();
				}
			}
		} else {
			// For an OID that no loaded MIB knows, both a single get and a bulk fetch run, and the
			// single get falls back to the .0 instance.
			target.setSnmpOID(oid);
			resultVarBind = target.snmpGetVariableBinding();
			result = target.snmpGetAllVariableBindings();
			if (resultVarBind == null) {
				oid = this.mibOps.getSnmpOID(selectedOID + ".0");
				target.setSnmpOID(oid);
				resultVarBind = target.snmpGetVariableBinding();
			}
		}
		// A single varbind takes precedence over the bulk result. The replace restores any "-->"
		// that getCleanHTML turned into "--&gt;".
		if (resultVarBind != null) {
			toReturn.put("snmp_get", resultVarBind.getObjectID() + "-->" + StringUtil.getInstance().getCleanHTML(this.mibOps.toString(resultVarBind)).replace("--&gt;", "-->"));
		} else if (result != null) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				for (int j = 0; j < result[i].length; j++) {
					buf.append(result[i][j].getObjectID() + "-->" + StringUtil.getInstance().getCleanHTML(this.mibOps.toString(result[i][j])).replace("--&gt;", "-->") + "\n");
				}
			}
			toReturn.put("snmp_get", buf.toString());
		} else {
			throw new Exception(getErrorStringForCode(target.getErrorCode()));
		}
		return toReturn;
	}

	/**
	 * Turns a library error code into a message key, with several codes sharing one key. Any code
	 * not listed is logged with the library's own error text and reported with the discovery
	 * failure key.
	 */
	private String getErrorStringForCode(int errorCode) throws Exception {
		String toReturn = null;
		if (errorCode == 51) {
			toReturn = "sdp.admin.snmp.errormessage.discover.failed"; /* No I18N */
		} else if (errorCode == 52) {
			toReturn = "sdp.admin.snmp.errormessage.time.out";
		} else if (errorCode == 49) {
			toReturn = "sdp.admin.snmp.errormessage.time.out"; /* No I18N */
		} else if (errorCode == 46) {
			toReturn = "sdp.admin.snmp.errormessage.uknown.username.error"; /* No I18N */
		} else if (errorCode == 26 || errorCode == 24) {
			toReturn = "sdp.admin.snmp.errormessage.empty.data"; /* No I18N */
 
		} else if (errorCode == 33) {
			toReturn = "sdp.admin.snmp.errormessage.illegal.arg";  
		
		} else if (errorCode == 42) {
			toReturn = "sdp.admin.snmp.errormessage.invalid.contextid"; /* No I18N */
		} else if (errorCode == 41) {
			toReturn = "sdp.admin.snmp.errormessage.invalid.contextid";

		} else if (errorCode == 39) {
			toReturn = "sdp.admin.snmp.errormessage.invalid.table.oid";

		} else if (errorCode == 35) {
			toReturn = "sdp.admin.snmp.errormessage.ipaddr.not.specified";

		} else if (errorCode == 30) {
			toReturn = "sdp.admin.snmp.errormessage.mibnode.unavail";

		} else if (errorCode == 53) {
			toReturn = "sdp,admin.snmp.errormessage.wrong.privpassword";
		} else if (errorCode == 22) {
			toReturn = "sdp.admin.snmp.errormessage.req.timeoud";
		}

		else {
			logger.log(Level.INFO, "Error message @#: " + ErrorMessages.getErrorString(errorCode));
			toReturn = "sdp.admin.snmp.errormessage.discover.failed";
		}

		return toReturn;
	}

	/**
	 * Builds an SnmpTarget from a credential the same way snmpTable configures its table. V3 uses
	 * username, port, retries, timeout and optional authentication, privacy and context; other
	 * protocols use the decrypted community string and the plain SNMP port, retries and timeout.
	 */
	private SnmpTarget getSnmpTarget(JSONObject credentialJSON, String hostName) throws Exception {
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(hostName);

		if ("SNMP V3".equals(credentialJSON.getJSONObject("protocol").getString("name"))) {
			target.setSnmpVersion(3);
			target.setPrincipal(credentialJSON.getString("snmpv3_username"));
			target.setTargetPort(credentialJSON.getInt("snmpv3_port_number"));
			target.setRetries(credentialJSON.getInt("snmpv3_retries"));
			target.setTimeout(credentialJSON.getInt("snmpv3_time_out"));

			if ((credentialJSON.get("snmpv3_authentication_protocol").toString() != null) && (!"null".equals(credentialJSON.get("snmpv3_authentication_protocol").toString()))) {
				if (credentialJSON.getString("snmpv3_authentication_protocol").equals("MD5")) {
					target.setAuthProtocol(21);
				} else {
					target.setAuthProtocol(22);
				}
				if (credentialJSON.has("id")) {
					target.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
				} else {
					target.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
				}

			}
			if ((credentialJSON.get("snmpv3_encryption_protocol").toString() != null) && (!"null".equals(credentialJSON.get("snmpv3_encryption_protocol").toString()))) {
				if ("DES".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
					target.setPrivProtocol(50);
				} else if ("AES-192".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
					target.setPrivProtocol(48);
				} else if ("AES-256".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
					target.setPrivProtocol(47);
				} else {
					target.setPrivProtocol(49);
				}
				if (credentialJSON.has("id")) {
					target.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
				} else {
					target.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
				}

			}
			String contextName = credentialJSON.get("snmpv3_contextname").toString();
			if ((contextName != null) && (!"".equals(contextName)) && (!"null".equals(contextName))) {
				target.setContextName(contextName);
			}
			target.create_v3_tables();

		} else {
			if (credentialJSON.has("id")) {
				target.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));
			} else {
				target.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));
			}

			target.setTargetPort(credentialJSON.getInt("snmp_port_number"));
			target.setRetries(credentialJSON.getInt("snmp_retries"));
			target.setTimeout(credentialJSON.getInt("snmp_time_out"));
		}
		return target;
	}

	/**
	 * Fetches the OID configuration of an inventory type, including that of its ancestor types.
	 * The type's hierarchy rows name each parent, whose type data and OID rows are joined with the
	 * mapped CI attribute and additional field. A null type id is looked up from the product type
	 * and vendor.
	 */
	public DataObject getDOOFInventoryOIDs(Long productTypeId, Long manufacturerId, Long snmpInvTypeId) throws Exception {
		if (snmpInvTypeId == null) {
			snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
		}
		DataObject dObj = null;
		if (snmpInvTypeId != null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));
			Join join1 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryTypeData", new String[] { "PARENTSNMPINVENTORYTYPEID" }, new String[] { "SNMPINVENTORYTYPEID" }, Join.LEFT_JOIN);// NO
																																																																																																								// I18N
			sql.addJoin(join1);
			Join join2 = new Join("SnmpInventoryTypeData", "SnmpInventoryOIDData", new String[] { "SNMPINVENTORYDATAID" }, new String[] { "SNMPINVENTORYDATAID" }, Join.LEFT_JOIN);// NO
																																																																																																										// I18N
			sql.addJoin(join2);
			Join join3 = new Join("SnmpInventoryOIDData", "Attributes", new String[] { "ATTRIBUTEID" }, new String[] { "ATTRIBUTEID" }, Join.LEFT_JOIN);// No
																																																																																																					// I18N
			sql.addJoin(join3);
			Join join4 = new Join("SnmpInventoryOIDData", "ColumnAliases", new String[] { "ADDITIONALFIELDID" }, new String[] { "COLUMNALIASESID" }, Join.LEFT_JOIN);// NO
																																																																																																												// I18N
			sql.addJoin(join4);
			Join join5 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryType", new String[] { "PARENTSNMPINVENTORYTYPEID" }, new String[] { "SNMPINVENTORYTYPEID" }, Join.LEFT_JOIN);// NO
																																																																																																															// I18N
			sql.addJoin(join5);
			sql.setCriteria(new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy", "SNMPINVENTORYTYPEID"), snmpInvTypeId, QueryConstants.EQUAL));// No
																																																																																													// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));// No
																																															// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"));// No
																																																			// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYTYPEID"));// No
																																																			// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYOIDDATAID"));// No
																																																				// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"));// No
																																																			// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "OID"));// No
																																												// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"));// No
																																														// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"));// No
																																															// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "LABEL"));// No
																																													// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "UNITS"));// No
																																													// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "ATTRIBUTEID"));// No
																																														// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"));// No
																																																	// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"));// No
																																																// I18N
			sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "INVENTORYTYPE"));// No
																																																	// I18N
			sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));// No
																																													// I18N
			sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));// No
																																														// I18N
			sql.addSelectColumn(Column.getColumn("Attributes", "DATATYPEID"));// No
																																														// I18N
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));// No I18N
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));// No I18N
			dObj = DataAccessUtil.getInstance().get(sql);
		}
		// When the type has no hierarchy rows, the lookup falls back a step. A product type and
		// vendor pair retries with the product type alone, and any other input retries with the
		// type found for a null product type and vendor.
		if ((dObj == null) || (dObj.isEmpty()) || (!dObj.containsTable("SnmpInventoryTypeHierarchy"))) {
			if ((productTypeId != null) && (manufacturerId != null)) {
				dObj = getDOOFInventoryOIDs(productTypeId, null, null);
			} else {
				dObj = getDOOFInventoryOIDs(null, null, null);
			}
		}
		return dObj;
	}

	/**
	 * Returns the CI type of the first CITypeAttribute row that maps the attribute, or null.
	 */
	private Long getCITypeIDForAttributeID(Long attributeID) throws Exception {
		Long toReturn = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
		sql.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeID, QueryConstants.EQUAL));// No
																																																																																							// I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (dObj.containsTable("CITypeAttribute"))) {
			Row row = dObj.getFirstRow("CITypeAttribute");
			toReturn = (Long) row.get("CITYPEID");
		}
		return toReturn;

	}

	/**
	 * Builds the OID mapping list for an inventory type, given either by snmpInventoryTypeId or by
	 * product_type.id and manufacturer.id. Each configured field appears once, taken from the
	 * highest type id among the ancestors. The CI attributes and additional fields that still have
	 * no OID follow.
	 */
	public JSONObject getSnmpInventoryOIDs(JSONObject dataObj) throws Exception {
		Long componentTypeID = null;
		Long manufacturerID = null;
		Long snmpInventoryTypeId = null;
		JSONObject toReturn = new JSONObject();
		if ((dataObj.has("product_type.id")) && (!"".equals(dataObj.get("product_type.id").toString()))) {
			componentTypeID = Long.valueOf(dataObj.getLong("product_type.id"));
		}

		if ((dataObj.has("manufacturer.id")) && (!"".equals(dataObj.get("manufacturer.id").toString()))) {
			manufacturerID = Long.valueOf(dataObj.getLong("manufacturer.id"));
		}

		if ((dataObj.has("snmpInventoryTypeId")) && (!"".equals(dataObj.getString("snmpInventoryTypeId")))) {

			snmpInventoryTypeId = Long.valueOf(dataObj.getLong("snmpInventoryTypeId"));
			// When a type id is given, the product type and vendor come from the stored type and
			// override any sent with the request.
			JSONObject snmpInvTypeJson = getSnmpInventoryTypeDetails(snmpInventoryTypeId);
			toReturn.put("snmpinventorytype", snmpInvTypeJson);
			if (snmpInvTypeJson.has("product_type")) {
				componentTypeID = Long.valueOf(snmpInvTypeJson.getJSONObject("product_type").getLong("id"));
			}

			if (snmpInvTypeJson.has("manufacturer")) {
				manufacturerID = Long.valueOf(snmpInvTypeJson.getJSONObject("manufacturer").getLong("id"));
			}

		}

		// The product type name is used as the prefix in the field type of CI attributes that do
		// not belong to Base Element.
		String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(componentTypeID);

		DataObject dObj = getDOOFInventoryOIDs(componentTypeID, manufacturerID, snmpInventoryTypeId);

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long baseElementCITypeID = CMDBUtil.getInstance().getCITypeId("Base Element");
		ArrayList<Long> attributeIds = new ArrayList();
		ArrayList<Long> additionalFieldIds = new ArrayList();
		JSONArray jArray = new JSONArray();
		JSONObject jObj = null;
		// maxSnmpInvTypeId tracks the highest type id seen within one group of rows that map the
		// same field. It and jObj are reset after every group.
		Long maxSnmpInvTypeId = Long.valueOf(-1L);
		if ((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("SnmpInventoryTypeData")) && (dObj.containsTable("SnmpInventoryOIDData"))) {
			Row typeHierachyRow = dObj.getFirstRow("SnmpInventoryTypeHierarchy");
			// The id is reset to the type that the fetched hierarchy rows belong to; after a
			// fallback in getDOOFInventoryOIDs, this can differ from the requested type.
			snmpInventoryTypeId = (Long) typeHierachyRow.get("SNMPINVENTORYTYPEID");
			Iterator itr = dObj.getRows("SnmpInventoryOIDData");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Criteria cri = null;
				String fieldType = null;
				String dataType = bnd.getString("sdp.admin.customfields.text");
				// A row's target field defines its group: table and column for default attributes
				// (only when no CI attribute is set), a CI attribute id, or an additional field
				// id. A row with none of these is skipped.
				if ((row.get("TABLENAME") != null) && (row.get("COLUMNNAME") != null) && (row.get("ATTRIBUTEID") == null)) {
					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"), row.get("TABLENAME"), QueryConstants.EQUAL);// No
																																																																																											// I18N
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"), row.get("COLUMNNAME"), QueryConstants.EQUAL));// No
																																																																																																			// I18N
					fieldType = bnd.getString("sdp.admin.snmp.default.attribute");
				} else if (row.get("ATTRIBUTEID") != null) {
					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "ATTRIBUTEID"), row.get("ATTRIBUTEID"), QueryConstants.EQUAL);// No
																																																																																														// I18N
					fieldType = bnd.getString("sdp.admin.snmp.ci.attribute");
				} else if (row.get("ADDITIONALFIELDID") != null) {
					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"), row.get("ADDITIONALFIELDID"), QueryConstants.EQUAL);// No
																																																																																																	// I18N
					fieldType = bnd.getString("sdp.csvimportforcis.assetadditionalfields");
				}

				if (cri != null) {
					Iterator oidItr = dObj.getRows("SnmpInventoryOIDData", cri);
					while (oidItr.hasNext()) {
						Row oidRow = (Row) oidItr.next();
						Long snmpInvDataId = (Long) oidRow.get("SNMPINVENTORYDATAID");
						Row snmpDataRow = dObj.getRow("SnmpInventoryTypeData", new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), snmpInvDataId, QueryConstants.EQUAL));// No
																																																																																																														// I18N
						Long newSnmpInvTypeId = (Long) snmpDataRow.get("SNMPINVENTORYTYPEID");
						// Within a group, the row from the highest type id wins. For example, a
						// field configured on types 2 and 6 is reported with the OID and units
						// from type 6 and labelled with type 6's name.
						if (newSnmpInvTypeId.longValue() > maxSnmpInvTypeId.longValue()) {
							maxSnmpInvTypeId = newSnmpInvTypeId;
							jObj = new JSONObject();
							jObj.put("oid", oidRow.get("OID"));// No I18N
							jObj.put("field", oidRow.get("LABEL"));// No I18N
							jObj.put("unit", oidRow.get("UNITS"));// No I18N
							jObj.put("table_name", oidRow.get("TABLENAME"));// No
																																			// I18N
							jObj.put("column_name", oidRow.get("COLUMNNAME"));// No
																																				// I18N
							jObj.put("field_type", fieldType);// No I18N
							// oid_configured_for joins the localized text for the "all" key with
							// the name of the winning type.
							jObj.put("oid_configured_for", bnd.getString("sdp.inventory.assetListViewAction.all") + " " + dObj.getValue("SnmpInventoryType", "INVENTORYTYPE", new Criteria(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"), maxSnmpInvTypeId, QueryConstants.EQUAL)));// No
																																																																																																																																																																											// I18N
							jObj.put("snmpinventory_oid_data_id", oidRow.get("SNMPINVENTORYOIDDATAID"));// No
																																																														// I18N

						}
					}
					if (jObj != null) {
						// A CI attribute gets its attribute id and a field type naming the product
						// type unless it belongs to Base Element. It also gets a localized field
						// name when the bundle has one, and a data type of date time, number or
						// text derived from its data type id.
						if (bnd.getString("sdp.admin.snmp.ci.attribute").equals(fieldType)) {
							Long attributeId = (Long) row.get("ATTRIBUTEID");
							jObj.put("attribute_id", attributeId);// No I18N
							Long attrCITypeID = getCITypeIDForAttributeID(attributeId);
							if ((attrCITypeID == null) || (baseElementCITypeID == null) || (!(baseElementCITypeID.equals(attrCITypeID)))) {
								jObj.put("field_type", componentTypeName + " " + fieldType); 
							} else {
								jObj.put("field_type", bnd.getString("sdp.admin.snmp.attribute.default.ci.attribute"));// No
																																													// I18N
							}
							attributeIds.add(attributeId);
							Row attrRow = dObj.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL));// No
																																																																																											// I18N
							String fieldName = (String) attrRow.get("ATTRIBUTE");
							// A missing bundle key leaves the stored label in place, because the
							// exception is ignored.
							try {
								fieldName = bnd.getString(fieldName);
								jObj.put("field", fieldName);// No I18N
							} catch (Exception e) {

							}
							if (attrRow.get("DATATYPEID") != null) {
								dataType = CMDBUtil.getInstance().getAttributeDataType((Integer) attrRow.get("DATATYPEID"));// No
																																																														// I18N
								dataType = "DateTime".equals(dataType) ? bnd.getString("sdp.admin.customfields.datetime") : "Long".equals(dataType) ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");// No
																																																																																																																																																						// I18N
							}
						} else if (bnd.getString("sdp.csvimportforcis.assetadditionalfields").equals(fieldType)) {
							Long additionalFieldId = (Long) row.get("ADDITIONALFIELDID");
							jObj.put("additional_field_id", additionalFieldId);// No I18N
							additionalFieldIds.add(additionalFieldId);
							Row colRow = dObj.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalFieldId, QueryConstants.EQUAL));// No
																																																																																																		// I18N
							if (colRow.get("ADMINLABEL") != null) {
								dataType = (String) colRow.get("ADMINLABEL");// No
																																			// I18N
								dataType = dataType.contains("Date/Time Field") ? bnd.getString("sdp.admin.customfields.datetime") : dataType.contains("Numeric Field") ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");// No
																																																																																																																																								// I18N
							}
						}
						jObj.put("data_type", dataType);// No I18N
						jArray.put(jObj);
						// The group's rows are removed from the fetched DataObject and iteration
						// restarts, so each field is listed once however many ancestor types
						// configure it.
						dObj.deleteRows("SnmpInventoryOIDData", cri);
						itr = dObj.getRows("SnmpInventoryOIDData");
					}
					maxSnmpInvTypeId = Long.valueOf(-1L);
					jObj = null;
				}

			}
		}

		// Fields not yet configured are appended after the configured ones, leaving out the ids
		// gathered above, so the response also offers fields that have no OID yet.
		getAssociatedCIAttributes(componentTypeID, attributeIds, jArray);
		getAssociatedAdditionalFields(additionalFieldIds, jArray);

		// When only the product type and vendor were sent, the type details come from the id found
		// in the hierarchy rows.
		if (!(toReturn.has("snmpinventorytype"))) {
			toReturn.put("snmpinventorytype", getSnmpInventoryTypeDetails(snmpInventoryTypeId));
		}
		toReturn.put("snmpinventoryoids", jArray);
		return toReturn;
	}

	/**
	 * Appends the CI attributes of the product type's CI type and of Base Element that are not in
	 * attributeIds, leaving out pick lists. Each entry gets a localized name, a data type and a
	 * field type label.
	 */
	public void getAssociatedCIAttributes(Long componentTypeId, ArrayList<Long> attributeIds, JSONArray jArray) throws Exception {
		String dataType = null;
		String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(componentTypeId);
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long baseElementCITypeID = CMDBUtil.getInstance().getCITypeId("Base Element");
		// Attributes of the product type's CI type and of Base Element are both offered.
		Long ciTypeID = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(componentTypeId);
		ArrayList<Long> criIDs = new ArrayList(); 
		criIDs.add(ciTypeID);
		if (baseElementCITypeID != null) {
			criIDs.add(baseElementCITypeID);
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIType"));
		Join join1 = new Join("CIType", "CITypeAttribute", new String[] { "TYPEID" }, new String[] { "CITYPEID" }, Join.LEFT_JOIN);// No
																																																																											// I18N
		sql.addJoin(join1);
		Join join2 = new Join("CITypeAttribute", "Attributes", new String[] { "ATTRIBUTEID" }, new String[] { "ATTRIBUTEID" }, Join.LEFT_JOIN);// No
																																																																																								// I18N
		sql.addJoin(join2);
		Join join3 = new Join("Attributes", "SourceFields", new String[] { "SOURCEFIELDID" }, new String[] { "SOURCEFIELDID" }, Join.LEFT_JOIN);// No
																																																																																						// I18N
		sql.addJoin(join3);

		Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"), criIDs.toArray(), QueryConstants.IN);// No
																																																						// I18N
		cri = cri.and(new Criteria(Column.getColumn("Attributes", "TYPEOFFIELD"), "pick-list", QueryConstants.NOT_EQUAL)); // No I18N
		cri = cri.and(new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeIds.toArray(), QueryConstants.NOT_IN)); // No I18N
		// The source field clause keeps attributes that have no source field, or whose source
		// field is neither in the ComponentDefinition table nor in the COMPONENTNAME column.
		Criteria sourceCri = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "ComponentDefinition", QueryConstants.NOT_EQUAL); // No I18N
		sourceCri = sourceCri.and(new Criteria(Column.getColumn("SourceFields", "COLUMNNAME"), "COMPONENTNAME", QueryConstants.NOT_EQUAL)); // No I18N
		sourceCri = sourceCri.or(new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), null, QueryConstants.EQUAL)); // No I18N
		cri = cri.and(sourceCri); 
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));// No I18N
		sql.addSelectColumn(Column.getColumn("CITypeAttribute", "CITYPEID"));// No
																																					// I18N
		sql.addSelectColumn(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"));// No
																																							// I18N
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));// No
																																				// I18N
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));// No
																																				// I18N
		sql.addSelectColumn(Column.getColumn("Attributes", "DATATYPEID"));// No
																																					// I18N
		sql.addSelectColumn(Column.getColumn("Attributes", "SOURCEFIELDID"));// No
																																					// I18N
		sql.addSelectColumn(Column.getColumn("SourceFields", "SOURCEFIELDID"));// No
																																						// I18N
		sql.addSelectColumn(Column.getColumn("SourceFields", "TABLENAME"));// No
																																				// I18N
		sql.addSelectColumn(Column.getColumn("SourceFields", "COLUMNNAME"));// No
																																				// I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("Attributes"))) {
			Iterator itr = dObj.getRows("Attributes");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String attribute = (String) row.get("ATTRIBUTE");
				try {
					attribute = bnd.getString(attribute);
				} catch (Exception e) {

				}
				if (row.get("DATATYPEID") != null) {
					dataType = CMDBUtil.getInstance().getAttributeDataType((Integer) row.get("DATATYPEID"));// No
																																																											// I18N
					dataType = "DateTime".equals(dataType) ? bnd.getString("sdp.admin.customfields.datetime") : "Long".equals(dataType) ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text"); // No I18N
				}
				JSONObject jObj = new JSONObject();
				jObj.put("attribute_id", row.get("ATTRIBUTEID"));// No I18N
				jObj.put("field", attribute);// No I18N

				// The CI type an attribute belongs to decides its label: Base Element attributes
				// get the default CI attribute label, and the rest are prefixed with the product
				// type name.
				Row ciTypeAttRow = dObj.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), row.get("ATTRIBUTEID"), QueryConstants.EQUAL));// No I18N
				Long baseCITypeID = (Long) ciTypeAttRow.get("CITYPEID");
				if ((baseElementCITypeID == null) || (!(baseElementCITypeID.equals(baseCITypeID)))) {
					jObj.put("field_type", componentTypeName + " " + bnd.getString("sdp.admin.snmp.ci.attribute"));// No I18N
				} else {
					jObj.put("field_type", bnd.getString("sdp.admin.snmp.attribute.default.ci.attribute"));// No I18N
				}
				jObj.put("data_type", dataType);// No I18N
				jArray.put(jObj);
			}
		}

	}

	/**
	 * Appends the asset additional fields (ColumnAliases of Resource_Fields) not in
	 * additionalFieldIds, leaving out pick lists, each with its alias name and a data type taken
	 * from its admin label.
	 */
	public void getAssociatedAdditionalFields(ArrayList<Long> additionalFieldIds, JSONArray jArray) throws Exception {
		String dataType = null;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resource_Fields", QueryConstants.EQUAL);// No
																																																																		// I18N
		cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalFieldIds.toArray(), QueryConstants.NOT_IN));// No I18N 

		cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Pick List", QueryConstants.NOT_EQUAL)); // No I18N
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));// No I18N
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));// No I18N
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));// No I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("ColumnAliases"))) {
			Iterator itr = dObj.getRows("ColumnAliases");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				if (row.get("ADMINLABEL") != null) {
					dataType = (String) row.get("ADMINLABEL");// No I18N
					dataType = dataType.contains("Date/Time Field") ? bnd.getString("sdp.admin.customfields.datetime") : dataType.contains("Numeric Field") ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");// No
																																																																																																							// I18N
				}
				JSONObject jObj = new JSONObject();
				jObj.put("additional_field_id", row.get("COLUMNALIASESID"));// No I18N
				jObj.put("field", row.get("ALIASNAME"));// No I18N
				jObj.put("field_type", bnd.getString("sdp.csvimportforcis.assetadditionalfields"));// No I18N
				jObj.put("data_type", dataType);// No I18N
				jArray.put(jObj);

			}
		}

	}

	/**
	 * Requiring both hierarchy columns to equal the id selects only the type's link to itself. The
	 * result therefore holds only OID rows defined directly on this type, not those inherited from
	 * ancestors.
	 */
	public DataObject getDOForSnmpInvOIDData(Long snmpInvTypeId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));// No
																																																					// I18N
		Join join1 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryTypeData", new String[] { "PARENTSNMPINVENTORYTYPEID" }, new String[] { "SNMPINVENTORYTYPEID" }, Join.LEFT_JOIN);// No
																																																																																																						// I18N
		sql.addJoin(join1);
		Join join2 = new Join("SnmpInventoryTypeData", "SnmpInventoryOIDData", new String[] { "SNMPINVENTORYDATAID" }, new String[] { "SNMPINVENTORYDATAID" }, Join.LEFT_JOIN);// No
																																																																																																										// I18N
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));// No
																																															// I18N
		sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "*"));// No
																																														// I18N
		sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "*"));// No
																																														// I18N

		Criteria cri = new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy", "SNMPINVENTORYTYPEID"), snmpInvTypeId, QueryConstants.EQUAL);// No
																																																																																								// I18N
		cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy", "PARENTSNMPINVENTORYTYPEID"), snmpInvTypeId, QueryConstants.EQUAL));// No
																																																																																																											// I18N
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj;
	}

	/**
	 * Saves, removes or adds one OID mapping for an inventory type and returns the saved mapping,
	 * a result key for a deletion, or an error key. When needed, the type is found or created from
	 * the product type and vendor.
	 */
	public JSONObject configureOIDToAttribute(JSONObject jObj) throws Exception {
		Long productTypeId = jObj.has("product_type") ? Long.valueOf(jObj.getLong("product_type")) : null;
		Long manufacturerId = jObj.has("manufacturer") ? Long.valueOf(jObj.getLong("manufacturer")) : null;
		Long snmpInvTypeId = jObj.has("snmpInvTypeId") ? Long.valueOf(jObj.getLong("snmpInvTypeId")) : null;
		// An explicit type id takes precedence; otherwise the type for the product type and vendor
		// is found, or created with its hierarchy.
		if (snmpInvTypeId == null && productTypeId != null) {
			snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
			if (snmpInvTypeId == null) {
				snmpInvTypeId = addSnmpInvType(productTypeId, manufacturerId);
			}
		}
		JSONObject snmpInvTypeJson = getSnmpInventoryTypeDetails(snmpInvTypeId);
		jObj.put("snmpinventorytype", snmpInvTypeJson);
		if (snmpInvTypeJson.has("product_type")) {
			productTypeId = Long.valueOf(snmpInvTypeJson.getJSONObject("product_type").getLong("id"));
		}

		if (snmpInvTypeJson.has("manufacturer")) {
			manufacturerId = Long.valueOf(snmpInvTypeJson.getJSONObject("manufacturer").getLong("id"));
		}

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// configure_oid may arrive as an object or as JSON text; parsing its string form accepts
		// both.
		JSONObject attrJSON = new JSONObject(jObj.get("configure_oid").toString());
		String givenOID = attrJSON.has("oid") ? attrJSON.getString("oid") : null;
		Long snmpInvOIDdataID = attrJSON.has("snmpinventory_oid_data_id") ? Long.valueOf(attrJSON.getLong("snmpinventory_oid_data_id")) : null;
		Boolean isUpdated = Boolean.valueOf(false);
		JSONObject toReturn = new JSONObject();
		DataObject dObj = getDOForSnmpInvOIDData(snmpInvTypeId);
		// An existing OID row is changed only when it belongs to this type itself. An id from an
		// ancestor type is not found here and falls through to adding a new row.
		if ((snmpInvOIDdataID != null) && (dObj != null) && (!dObj.isEmpty()) && (dObj.containsTable("SnmpInventoryOIDData"))) {
			Row row = dObj.getRow("SnmpInventoryOIDData", new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYOIDDATAID"), snmpInvOIDdataID, QueryConstants.EQUAL));// No
																																																																																																						// I18N
			if (row != null) {
				// An OID that is missing or "-" means removal: the row's SnmpInventoryTypeData row
				// is deleted, and the result key reports the deletion.
				if ((givenOID == null) || ("-".equals(givenOID))) {
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), (Long) row.get("SNMPINVENTORYDATAID"), QueryConstants.EQUAL));// No
																																																																																																																						// I18N
					toReturn.put("result", "sdp.admin.snmp.delete.oid");// No
																																			// I18N
				} else {
					row.set("OID", givenOID);
					if (attrJSON.has("unit")) {
						row.set("UNITS", attrJSON.getString("unit"));// No I18N
					} else {
						row.set("UNITS", null);
					}
					dObj.updateRow(row);
					DataAccessUtil.getInstance().update(dObj);
					toReturn = getConfiguredOIDInfo(row, jObj);
				}
				isUpdated = Boolean.valueOf(true);
			}
		}

		// A new row added under this type for a field inherited from an ancestor is chosen over
		// the ancestor's row by getSnmpInventoryOIDs when its type id is higher.
		if (!isUpdated.booleanValue()) {
			if ((givenOID != null) && (!"-".equals(givenOID))) {
				toReturn = addNewEntryForAttribute(snmpInvTypeId, jObj, bnd);
				isUpdated = Boolean.valueOf(true);
			}
		}

		// Nothing changed; for example, a "-" sent for an OID configured only on a parent type
		// cannot be removed here, so the parent error key is returned.
		if (!isUpdated.booleanValue()) {
			toReturn.put("error", "sdp.admin.snmp.delete.parent.error");// No
																																	// I18N
		}
		return toReturn;
	}

	/**
	 * Adds a scalar SnmpInventoryTypeData row for the type and one SnmpInventoryOIDData row for
	 * the field, both in one DataObject, and returns the stored mapping.
	 */
	private JSONObject addNewEntryForAttribute(Long snmpInvTypeId, JSONObject jObj, SDResourceBundle bnd) throws Exception {
		JSONObject attrJSON = jObj.getJSONObject("configure_oid");
		String fieldType = attrJSON.getString("field_type");
		DataObject newdObj = DataAccessUtil.getInstance().constructDataObject();
		Row typeDataRow = new Row("SnmpInventoryTypeData");// No I18N
		typeDataRow.set("SNMPINVENTORYTYPEID", snmpInvTypeId);// No I18N
		typeDataRow.set("TYPE", "Scalar");// No I18N
		newdObj.addRow(typeDataRow);
		Row snmpOIDDataRow = new Row("SnmpInventoryOIDData");// No I18N
		// The OID row takes its data id from the unsaved type data row, and both rows are added
		// together.
		snmpOIDDataRow.set("SNMPINVENTORYDATAID", typeDataRow.get("SNMPINVENTORYDATAID"));// No
																																												// I18N
		snmpOIDDataRow.set("OID", attrJSON.getString("oid"));// No I18N
		if (attrJSON.has("unit")) {
			snmpOIDDataRow.set("UNITS", attrJSON.getString("unit"));// No I18N
		} else {
			snmpOIDDataRow.set("UNITS", null);
		}
		snmpOIDDataRow.set("LABEL", attrJSON.getString("field"));// No I18N
		// The field type text picks the target column: text containing the default attribute label
		// stores table and column, text containing the CI attribute label stores the attribute id,
		// and anything else stores an additional field id. The default label is tested first.
		if (fieldType.contains(bnd.getString("sdp.admin.snmp.default.attribute"))) {
			snmpOIDDataRow.set("TABLENAME", attrJSON.getString("table_name"));// No
																																				// I18N
			snmpOIDDataRow.set("COLUMNNAME", attrJSON.getString("column_name"));// No
																																					// I18N
		} else if (fieldType.contains(bnd.getString("sdp.admin.snmp.ci.attribute"))) {
			snmpOIDDataRow.set("ATTRIBUTEID", Long.valueOf(attrJSON.getLong("attribute_id")));// No
																																												// I18N
		} else {
			snmpOIDDataRow.set("ADDITIONALFIELDID", Long.valueOf(attrJSON.getLong("additional_field_id")));// No
																																																										// I18N
		}
		newdObj.addRow(snmpOIDDataRow);
		newdObj = DataAccessUtil.getInstance().add(newdObj);
		Row newRow = newdObj.getFirstRow("SnmpInventoryOIDData");// No I18N
		JSONObject toReturn = getConfiguredOIDInfo(newRow, jObj);
		return toReturn;
	}

	/**
	 * Builds the response for one configured OID from the stored row plus the request's field type
	 * and the type details. configureOIDToAttribute must put snmpinventorytype into jObj
	 * beforehand. A null row gives an empty object.
	 */
	private JSONObject getConfiguredOIDInfo(Row row, JSONObject jObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		if (row != null) {
			JSONObject snmpInvOID = new JSONObject();
			snmpInvOID.put("oid", row.get("OID"));// No I18N
			snmpInvOID.put("field", row.get("LABEL"));// No I18N
			snmpInvOID.put("unit", row.get("UNITS"));// No I18N
			snmpInvOID.put("table_name", row.get("TABLENAME"));// No
																																// I18N
			snmpInvOID.put("column_name", row.get("COLUMNNAME"));// No
																																	// I18N
			snmpInvOID.put("attribute_id", row.get("ATTRIBUTEID"));// No I18N
			snmpInvOID.put("additional_field_id", row.get("ADDITIONALFIELDID"));// No
																																					// I18N
			snmpInvOID.put("field_type", jObj.getJSONObject("configure_oid").getString("field_type"));// No
																																																						// I18N
			snmpInvOID.put("oid_configured_for", jObj.getJSONObject("snmpinventorytype").getString("inventory_type_name"));// No
																																																																		// I18N
			snmpInvOID.put("snmpinventory_oid_data_id", row.get("SNMPINVENTORYOIDDATAID"));// No
																																																											// I18N
			toReturn.put("snmpinventorytype", jObj.getJSONObject("snmpinventorytype"));// No
			// I18N
			toReturn.put("snmpinventoryoid", snmpInvOID);// No I18N

		}
		return toReturn;
	}

	/**
	 * Links a new inventory type to its parents: the generic type found with a null product type
	 * and vendor, the product-only type when both ids are given, and the type itself. Each entry
	 * becomes one SnmpInventoryTypeHierarchy row with the new type as child.
	 */
	public void addSnmpTypeHierarchy(Long productTypeId, Long manufacturerId, Long snmpInvTypeId) throws Exception {
		HashMap<Long, Long> hMap = new HashMap();
 		hMap.put(getSnmpInventoryTypeId(null, null), snmpInvTypeId);
		if ((productTypeId != null) && (manufacturerId != null)) {
			hMap.put(getSnmpInventoryTypeId(productTypeId, null), snmpInvTypeId);
		}
		// The map is keyed by parent id, so parents that resolve to the same id, including the
		// type itself, produce one row.
		hMap.put(snmpInvTypeId, snmpInvTypeId);

		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		for (Map.Entry<Long, Long> entry : hMap.entrySet()) {
			Row row = new Row("SnmpInventoryTypeHierarchy");
			row.set("SNMPINVENTORYTYPEID", (Long) entry.getValue());// No I18N
			row.set("PARENTSNMPINVENTORYTYPEID", (Long) entry.getKey());// No I18N
			dObj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dObj);
	}

	/**
	 * Creates the inventory type for a product type and optional vendor. When a vendor is given
	 * and the product-only type is missing, that parent is created too. The id of the last type
	 * created is returned.
	 */
	public Long addSnmpInvType(Long productTypeId, Long manufacturerID) throws Exception {
		Boolean isParentTypeIdExist = Boolean.valueOf(false);
		Long toReturn = null;
		int len = 1;
		String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
		String manufacturerName = null;
		if (manufacturerID != null) {
			manufacturerName = getSnmpManufacturerName(manufacturerID);
			// Example: product type P with vendor V and no product-only type gives len 2, so rows
			// "P" without a vendor and "V P" with vendor V are added, and the id of "V P" is
			// returned. If the product-only type already exists, only "V P" is added.
			if (getSnmpInventoryTypeId(productTypeId, null) != null) {
				isParentTypeIdExist = Boolean.valueOf(true);
			} else {
				len = 2;
			}
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		for (int i = 0; i < len; i++) {
			Row row = new Row("SnmpInventoryType");// No I18N
			if (!isParentTypeIdExist.booleanValue()) {
				row.set("INVENTORYTYPE", componentTypeName);// No I18N
				row.set("VENDORID", null);// No I18N
			} else {
				row.set("INVENTORYTYPE", ((manufacturerName != null) ? manufacturerName + " " : "") + componentTypeName);// No I18N
				row.set("VENDORID", manufacturerID);// No I18N
			}
			row.set("COMPONENTTYPEID", productTypeId);// No I18N
			dObj.addRow(row);
			// After the first row the flag is true, so with len 2 the second row becomes the
			// vendor-specific type.
			isParentTypeIdExist = Boolean.valueOf(true);
		}

		DataAccessUtil.getInstance().add(dObj);
		// Hierarchy rows are added only after the type rows are stored, because they need the
		// generated ids. The product-only type is linked first so that the vendor type can find it
		// as a parent.
		for (int i = 0; i < len; i++) {
			if (len == 2 && i == 0) {
				toReturn = getSnmpInventoryTypeId(productTypeId, null);
				addSnmpTypeHierarchy(productTypeId, null, toReturn);
			} else {
				toReturn = getSnmpInventoryTypeId(productTypeId, manufacturerID);
				addSnmpTypeHierarchy(productTypeId, manufacturerID, toReturn);
			}
		}
 
		return toReturn;
	}

	/**
	 * Returns the vendor name for an id, or null when no row matches.
	 */
	public String getSnmpManufacturerName(Long manufacturerId) throws Exception {
		String manufacturerName = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));// No
																																																					// I18N
		sql.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerId, QueryConstants.EQUAL));// No
																																																																																				// I18N
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));// No
																																																						// I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (!dObj.isEmpty())) {
			Row row = dObj.getFirstRow("NetworkDevicesVendor");
			manufacturerName = row.get("VENDOR").toString();
		}
		return manufacturerName;
	}

	/**
	 * Saves an uploaded MIB under the mibs folder and records its name. Outcomes are reported as
	 * resultStr or errorStr rather than thrown.
	 */
	public JSONObject uploadMIBFile(UploadedFileItem fileItem) throws Exception {

		JSONObject toReturn = new JSONObject();
		InputStream is = null;
		OutputStream os = null;
		try {

			File file = fileItem.getUploadedFile();
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

			// The name is checked against the mibs folder before any copy, so a name that leaves
			// the folder ends in the catch with its message as errorStr.
			String filePath = getMibFilePath(fileItem.getFileName());
			String fileName = fileItem.getFileName();
			Boolean fileExist = new File(filePath).exists();
			if (fileExist.booleanValue()) {
				// Accepted names end in .mib, .txt, .my or .mi2 in any case, or have no extension
				// at all, such as SAMPLE-MIB.
				toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mib.already.exist"));
			} else if ((fileName.toLowerCase().endsWith(".mib") || fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".my") || fileName.toLowerCase().endsWith(".mi2"))
					|| "".equals(FilenameUtils.getExtension(fileName))) {
				is = new FileInputStream(file);
				os = new FileOutputStream(filePath);
				byte buffer[] = new byte[1024];
				int length;
				// The file is copied in 1024-byte chunks, and the streams are closed in finally
				// whether or not the copy succeeds.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				toReturn.put("resultStr", bnd.getString("sdp.admin.snmp.mib.uploaded.success"));
				toReturn.put("fileName", fileName);
				// The name is recorded in UploadedMIB only after a successful copy.
				addMIBNameInTable(fileName);

			} else {
				toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mib.upload.extension"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			toReturn.put("errorStr", e.getMessage());
			return toReturn;
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
		return toReturn;
	}

	private void addMIBNameInTable(String mibName) throws Exception {
		Row row = new Row("UploadedMIB");
		row.set("MIBNAME", mibName);// No I18N
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);

	}

	/**
	 * Lists unknown device OIDs with the device they were identified on and their system
	 * description, using "-" when none is stored.
	 */
	public JSONArray getUnknownTypeOIDList(Long unknownTypeOIDID) throws Exception {
		JSONArray toReturn = new JSONArray();
		// All UnknownTypeOID rows are fetched, and the id filter is applied in memory.
		DataObject invalidTypeOIDDO = DataAccessUtil.getInstance().get("UnknownTypeOID", (Criteria) null);// No
																																																																// I18N
		if ((invalidTypeOIDDO != null) && (invalidTypeOIDDO.containsTable("UnknownTypeOID"))) {
			Iterator invalidTypeOIDRows = null;
			if (unknownTypeOIDID != null) {
				invalidTypeOIDRows = invalidTypeOIDDO.getRows("UnknownTypeOID", new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), unknownTypeOIDID, QueryConstants.EQUAL));// No
																																																																																															// I18N
			} else {
				invalidTypeOIDRows = invalidTypeOIDDO.getRows("UnknownTypeOID");// No
																																												// I18N
			}
			while (invalidTypeOIDRows.hasNext()) {
				Row invalidTypeOIDRow = (Row) invalidTypeOIDRows.next();
				JSONObject unknownOID = new JSONObject();

				unknownOID.put("id", (Long) invalidTypeOIDRow.get("UNKNOWNTYPEOIDID"));// No
																																								// I18N
				unknownOID.put("oid", (String) invalidTypeOIDRow.get("OID"));// No
																																					// I18N
				unknownOID.put("identified_in", (String) invalidTypeOIDRow.get("DEVICENAME"));// No
																																												// I18N
				Object sysDescr = invalidTypeOIDRow.get("SYSDESCR");// No I18N
				if (sysDescr == null) {
					sysDescr = "-";// No I18N
				}
				unknownOID.put("sysdescription", sysDescr.toString());// No
																																			// I18N
				toReturn.put(unknownOID);

			}
		}
		return toReturn;
	}

	/**
	 * Turns unknown device OIDs into models. For each input carrying an id, model name, product
	 * type and vendor, an OIDType row is built from the stored OID and description. All rows are
	 * saved together, and the source unknown rows are deleted afterwards.
	 */
	public JSONObject associateUnknownTypeOIDs(SDPAPIForm apiForm) throws Exception {

		JSONArray jArray = apiForm.getEntityInputArray();
		if (jArray.length() > 0) {
			ArrayList<Long> deleteOIDs = new ArrayList();
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				// The stored unknown OID is read by id. An id with no row leaves the list empty,
				// so getJSONObject(0) throws and the whole batch is aborted.
				JSONObject unknownTypeJobj = getUnknownTypeOIDList(Long.valueOf(jObj.getLong("id"))).getJSONObject(0);
				String model = (String) jObj.getString("model");// No I18N
				Long producttypeid = Long.valueOf(jObj.getLong("product_type"));// No
				// I18N
				if (isModelPresent(producttypeid, model)) {

					// A clashing model only adds an error status, and the loop goes on with the
					// remaining inputs.
					apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
				} else {
					Long manufacturerId = Long.valueOf(jObj.getLong("manufacturer"));// No
																																						// I18N	
					Row row = new Row("OIDType");// No I18N
					row.set("OID", unknownTypeJobj.getString("oid"));// No I18N
					row.set("SYSDESCR", unknownTypeJobj.getString("sysdescription"));// No
																																						// I18N
					row.set("COMPONENTTYPEID", producttypeid);// No I18N
					row.set("TYPE", jObj.getString("model"));// No I18N
					row.set("VENDORID", manufacturerId);// No I18N
					Long snmpInvTypeId=getSnmpInventoryTypeId(producttypeid, manufacturerId);
					if(snmpInvTypeId==null){
						snmpInvTypeId=addSnmpInvType(producttypeid, manufacturerId);
						logger.log(Level.INFO,"SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}",new Object[] { producttypeid,manufacturerId } );
					}
					row.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
					dObj.addRow(row);
					// Only the unknown OIDs that were turned into models are queued for removal.
					deleteOIDs.add(Long.valueOf(jObj.getLong("id")));// No I18N
				}
			}
			// When no row was added, nothing is stored or deleted and null is returned.
			if (dObj.containsTable("OIDType")) {
				DataObject outputDobj = ResourcesUtil.getInstance().add(dObj);
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), deleteOIDs.toArray(), QueryConstants.IN));// No
																																																																															// I18N
				return getAssociatedOIDTypeData(outputDobj);
			}
		}
		return null;
	}

	/**
	 * Reads the generated OIDTYPEID of each stored row and uses the ids filter of getOidTypeData
	 * to return those models with their product type and vendor names.
	 */
	public JSONObject getAssociatedOIDTypeData(DataObject dObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		JSONObject input_data = new JSONObject();
		Iterator itr = dObj.getRows("OIDType");
		JSONArray ids = new JSONArray();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			ids.put((Object) row.get("OIDTYPEID"));
		}
		input_data.put("ids", ids);
		toReturn.put("snmp_unknowntype_oids", getOidTypeData(input_data));
		return toReturn;
	}
 }
