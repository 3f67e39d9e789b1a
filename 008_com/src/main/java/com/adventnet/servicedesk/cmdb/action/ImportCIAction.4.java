package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;
import org.json.JSONObject;

public class ImportCIAction extends Action {

	private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

	/**
	 * Imports one CSV row. The otherMapTo request parameter picks the target: User, groups, IT
	 * Service, Department, or a plain CI for anything else. Mapping parameters hold column
	 * positions into data, so "3" reads data.get(3). Any rejection is thrown as an Exception.
	 */
	private void otherCIImportHandle(ImportCIForm cif, Vector data, Long loggedUserID, String dateFormat,
			HttpServletRequest req) throws Exception {
		JSONObject userData = new JSONObject();
		 
		cif.setDataFromCSVFile(true);
		String tempStr = cif.getCiName();
		String from = req.getParameter("from");
		String otherMapTo = req.getParameter("otherMapTo");
		if("User".equals(otherMapTo) && !MDHSettings.getInstance().isOrganizationAdmin()){
			throw new Exception("Org admin can only import requester");
		}
		// If no CI name column was mapped, the entity's own name column is used as the CI name
		// column.
		if ("User".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("displayName");
		} else if ("IT Service".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("serviceName");
		} else if ("Department".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("deptName");
		} else if ("groups".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("queueName");
		}
		Long ciID = 0L;
		// The CI lookup is skipped only for User rows when CMDB is disabled. In that case ciID
		// stays 0L.
		if(ServiceDeskUtil.getInstance().isCMDBEnabled(req) || !"User".equals(otherMapTo)) {
			// tempStr must be a numeric column position. A null or non-numeric value makes
			// parseInt throw.
			String ciName = (String) data.get(Integer.parseInt(tempStr));
			ciID = getCIID(ciName, Long.valueOf(cif.getCiTypeId()));
			if (ciID != null) {
				cif.setCiId(ciID.toString());
			} else {
				cif.setCiID(null);
			}
		}
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		if (otherMapTo != null && "User".equals(otherMapTo)) {
			logger.log(Level.INFO, "Handling User and Technician inside ImportCIAction");
			JSONObject userInputData = convertCSVDataToJson(req, data, userData, dateFormat);
			userInputData.put("dataFrom", "csvImport");
			String ciTypeId = cif.getCiTypeId();
			userInputData.put("citype_id",ciTypeId);
			String mapMultiCIType = req.getParameter("mapMultiCIType");
			// "-1" means the column was left unmapped.
			if (mapMultiCIType != null && !"-1".equals(mapMultiCIType)) {
				String ciType = (String) data.get(Integer.parseInt(mapMultiCIType));
				if ((ciType != null) && !ciType.equals("")) {
					Long ciTypeID = CMDBUtil.getInstance()
							.getCITypeId((String) data.get(Integer.parseInt(mapMultiCIType)));
					if (ciTypeID == null) {
						throw new Exception("This " + (String) data.get(Integer.parseInt(mapMultiCIType))
								+ " CIType is not available please create the "
								+ (String) data.get(Integer.parseInt(mapMultiCIType)) + " and import.");
					} else {
						// A per-row CI type replaces the selected one only if it is among the
						// selected type's child types. Otherwise the selected type is kept. An
						// unknown type name rejects the row.
						Vector childCITypeIdsVec = CMDBUtil.getChildCITypeIds(new Long(cif.getCiTypeId()), null);
						if (childCITypeIdsVec.contains(ciTypeID)) {
							userInputData.put("citype_id",ciTypeID);
						}
					}

				}
			}
			if (req != null) {
				Map map = req.getParameterMap();
				Iterator it = (map.keySet()).iterator();
				while (it.hasNext()) {
					String formElementName = (String) it.next();
					// This matches "CI_" anywhere in the parameter name, not only as a prefix.
					// Unmapped ("-1") fields are skipped.
					if ((formElementName.indexOf("CI_") != -1) && (req.getParameter(formElementName) != null)
							&& (!("-1".equals(req.getParameter(formElementName))))) {
						updateCITypeAttJSON(userInputData, formElementName, req, data, dateFormat);
					}
				}
			}
			userInputData.put("dataFrom", "csvImport");
			// The presence of "id" chooses update over add. An id that is not positive causes
			// neither an add nor an update.
			if(userInputData.has("id")){
				Long userId = userInputData.getLong("id");
				if(userId!=null && userId>0){
					APIRequest apiRequest = null;
					// In an MDH setup, only an organization admin may write users, and then
					// through the "orguser" entity. Outside MDH the "user" entity is used.
					if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()){
						apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
					}else{
						if(MDHSettings.getInstance().isMDHSetup()){
							throw new Exception("User cannot be updated");
						}
						apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
					}
					// Only the first message group is logged. The throw makes the caller treat
					// this row as failed.
					if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
						logger.log(Level.INFO, "User Updation failed in CSV import");
						logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
						throw new Exception("User Import failed");
					}else{
						logger.log(Level.INFO, "User Updated successfully in CSV import");
					}		
				}
			}else{
				APIRequest apiRequest = null;
				if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()){
					apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
				}else{
					if(MDHSettings.getInstance().isMDHSetup()){
						throw new Exception("User cannot be added");
					}
					apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
				}
				if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
					logger.log(Level.INFO, "User Add failed in CSV import");
					logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
					throw new Exception("User Import failed");
				}else{
					logger.log(Level.INFO, "User Imported(Added) successfully in CSV import");
				}
			}
			
		} else if (otherMapTo != null && ("groups".equalsIgnoreCase(otherMapTo))) {
			logger.log(Level.INFO, "iam inside groups");
			QueueDefForm form = new QueueDefForm();
			form.setDataFromCSVFile(true);
			updateQForm(form, req, data);
			String siteId = form.getQueueSITEID();
			// The site id can arrive as the literal text "null", so it is treated the same as
			// unset and "-1".
			if (!(siteId == null || "null".equals(siteId) || "-1".equals(siteId))) {
				Long siteValue = new Long(siteId);
				String siteSettingDetail = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteValue,
						4);
				boolean isNotAllowed =  (("refer").equals(siteSettingDetail)); 
				if (isNotAllowed)	{
					throw new Exception("Can not create groups under refer sites.");
				}					
			}	
			
			// The queue id is read before addUpdateCIData. A non-null id means an existing group,
			// which needs the modify role; otherwise the create role is needed.
			String queueId = form.getQueueID();
			addUpdateCIData(cif, data, req, dateFormat, null, form, null);
			if (queueId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					// This expects a QueueDefinition row for the id with a CIID. A null result
					// fails at toString.
					ciID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition",
							new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new Long(queueId),
									0, false),
							"CIID");
					form.setCiId(ciID.toString());
					CMDBUtil.getInstance().updateCIDetails(form);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(form);
				}
			}
		} else if (otherMapTo != null && ("IT Service".equalsIgnoreCase(otherMapTo))) {
			logger.log(Level.INFO, "iam inside IT Service");
			ServiceDefForm form = new ServiceDefForm();
			form.setDataFromCSVFile(true);
			String csvServiceName = null;
			String serviceName = req.getParameter("serviceName");
			Long serviceId = null;
			if (serviceName == null || "-1".equals(serviceName)) {
				throw new Exception("Please provice the Service Name.");
			} else {
				// An empty or blank service name in the mapped column rejects the row, the same as
				// an unmapped column.
				csvServiceName = (String) data.get(Integer.parseInt(serviceName));
				if(csvServiceName==null || "".equals(csvServiceName.trim())){
					throw new Exception("Please provice the Service Name.");
				}
				form.setServiceName(csvServiceName);
				serviceId = getServiceId(csvServiceName);
			}
			addUpdateCIData(cif, data, req, dateFormat, null, form, null);
			// A service found by name is updated; otherwise a new one is created. Each path needs
			// its own role.
			if (serviceId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					ciID = (Long) DBUtilities.getInstance().getResultObject("ServiceDefinition",
							new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"),
									new Long(serviceId.longValue()), 0, false),
							"CIID");
					form.setCiId(ciID.toString());
					CMDBUtil.getInstance().updateCIDetails(form, dObject);
					ResourcesUtil.getInstance().update(dObject);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(form);
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) 
					{
						AeSdpBridgeInterface sdpBridge = null;
						Iterator serviceRows = dObject.getRows("ServiceDefinition");
						// create service table
						while (serviceRows.hasNext()) {
							Row servDefRow = (Row) serviceRows.next();
							Long servID = (Long) servDefRow.get("SERVICEID");
							// The bridge class is loaded reflectively, and one table is created
							// per new ServiceDefinition row.
							sdpBridge = (AeSdpBridgeInterface) Class
									.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
							sdpBridge.createTableForService(servID);
						}
						String sortEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
						if("true".equalsIgnoreCase(sortEnabled))
						{
							// With custom sort enabled, a new service is appended after the
							// current highest SORTINDEX. For example, a maximum of 7 gives the new
							// service 8.
							SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
							sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX").maximum());
							Long maxIndex = 0L;
							Connection serviceDefSortConn = null;
							DataSet serviceDefSortDS = null;
							// A failed maximum lookup is only logged, so maxIndex stays 0 and the
							// new service gets index 1. An empty table gives 1 the same way.
							try {
								serviceDefSortConn = DBUtilities.getInstance().getConnection("ServiceDefinitionSort maximum index");
								serviceDefSortDS = RelationalAPI.getInstance().executeQuery(sql, serviceDefSortConn);
								if(serviceDefSortDS.next()) {
									Long maxValue = (Long)serviceDefSortDS.getValue(1);
									// MAX over an empty table yields null
									if (maxValue != null) {
										maxIndex = maxValue;
									}
								}
							} catch(Exception e) {
								logger.log(Level.SEVERE, "Exception while getting maximum sort index from ServiceDefinitionSort"+e.getMessage(), e);
							} finally {
								DBUtilities.closeQuietly(serviceDefSortDS);
								DBUtilities.closeQuietly(serviceDefSortConn);
							}
							// Only the first ServiceDefinition row receives a sort entry.
							Row servDefRow = dObject.getFirstRow("ServiceDefinition");
							DataObject sortObj = ResourcesUtil.getInstance().constructDataObject();
							Row sortRow = new Row("ServiceDefinitionSort");
							sortRow.set("SERVICEID", servDefRow.get("SERVICEID"));
							sortRow.set("SORTINDEX", ++maxIndex);
							sortObj.addRow(sortRow);
							ResourcesUtil.getInstance().add(sortObj);
						}
					}
				}
			}
		} else if (otherMapTo != null && ("Department".equalsIgnoreCase(otherMapTo))) {
			logger.log(Level.INFO, "iam inside Department");
			DepartmentDefForm form = new DepartmentDefForm();
			form.setDataFromCSVFile(true);
			updateDeptForm(form, req, data);
			String deptId = form.getDeptId();
			addUpdateCIData(cif, data, req, dateFormat, null, form, null);
			// An existing department id needs ModifyDept; a new department needs CreateDept. The
			// CIID is read from PortalDepartments.
			if (deptId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyDept")) {
					throw new Exception("User does not have this permission");
				} else {
					ciID = (Long) DBUtilities.getInstance().getResultObject("PortalDepartments",
							new Criteria(Column.getColumn("PortalDepartments", "DEPTID"), new Long(deptId),
									0, false),
							"CIID");
					form.setCiId(ciID.toString());
					CMDBUtil.getInstance().updateCIDetails(form);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateDept")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(form);
				}
			}
		} else {
			// This is the generic CI path. A ciID found by name and type means update; null means
			// create.
			AddCIForm aciForm = addUpdateCIData(cif, data, req, dateFormat, null, null, null);
			aciForm.setDataFromCSVFile(true);
			if (ciID != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().updateCIDetails(aciForm, dObject);
					ResourcesUtil.getInstance().update(dObject);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(aciForm);
				}
			}
		}

	}

	/**
	 * Looks up a CI by name within one CI type. Returns null when no row matches.
	 */
	private Long getCIID(String ciName, Long ciTypeId) throws Exception {
		Long ciID = null;
		Criteria cri = new Criteria(Column.getColumn("CI", "CINAME"), ciName, 0, false);
		cri = cri.and(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0);
		Object ciIDd = DBUtilities.getInstance().getResultObject("CI", cri, "CIID");
		if (ciIDd != null) {
			ciID = (Long) ciIDd;
		}
		return ciID;
	}

}
