package com.adventnet.servicedesk.asset.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
	private static Logger logger;

	public Vector handleScanData(DataObject dObject, String site,
			String auditToken, Row auditHistoryRow, boolean isDelta,
			Hashtable deltaHash, Long scanTypeId, Long scanModeId,
			boolean isRediscovery, Long otherAppId) throws Exception {
		Vector v = null;
		Row sysInfoRow = null;
		if (!isDelta) {
			sysInfoRow = dObject.getFirstRow("SystemInfo");
		} else {
			// For delta scans the working data is the AGENTTASKINFO entry. The matched workstation
			// id is written back into it at the end.
			dObject = (DataObject) deltaHash.get("AGENTTASKINFO");
			sysInfoRow = dObject.getFirstRow("SystemInfo");
		}
		Long wsIdToUpdate = null;
		String wsName = (String) sysInfoRow.get("WORKSTATIONNAME");
		String serTag = (String) sysInfoRow.get("SERVICETAG");
		logger.log(Level.INFO, "scanned wsName :" + wsName
				+ " and scanned ServiceTag " + serTag);
		String macAddress = null;
		boolean isServiceTagCheck = false;
		boolean isMacAddCheckDone = false;
		Criteria wsCriteria = new Criteria(Column.getColumn("SystemInfo",
				"WORKSTATIONNAME"), wsName, 0, false);
		// IP addresses skip the dotted-name handling, otherwise only the first octet would be
		// matched.
		if (!isValidIp(wsName)) {
			// A dotted name also matches its first label, so "pc1.corp.local" finds a stored
			// "pc1". A bare name instead matches stored names starting with "pc1.".
			if (wsName.contains(".")) { // No I18N
				StringTokenizer st = new StringTokenizer(wsName, ".");
				if (st.hasMoreTokens()) {
					String simpleName = (String) st.nextElement();
					simpleName = simpleName.trim();
					wsCriteria = wsCriteria.or(new Criteria(Column.getColumn(
							"SystemInfo", "WORKSTATIONNAME"), simpleName, 0,
							false));
				}
			} else {
				String fqdn = wsName + ".*"; // No I18N
				wsCriteria = wsCriteria.or(new Criteria(Column.getColumn(
						"SystemInfo", "WORKSTATIONNAME"), fqdn, 2, false));
			}
		}
		// Records already renamed with "_old" are fetched too, so one query covers every
		// candidate.
		Criteria criforOldWS = new Criteria(Column.getColumn("SystemInfo",
				"WORKSTATIONNAME"), wsName + "_old*", 2, false);
		Criteria c = wsCriteria;
		c = c.or(criforOldWS);
		Criteria stCriteria = null;
		// Blank, "-" or VMware service tags are treated as absent, so they never match another
		// machine's record.
		if (serTag != null && !"".equals(serTag.trim())
				&& !"-".equals(serTag.trim())
				&& serTag.toLowerCase().indexOf("vmware") == -1) {
			stCriteria = new Criteria(Column.getColumn("SystemInfo",
					"SERVICETAG"), serTag, 0, false);
			c = c.or(stCriteria);
		}
		DataObject dObj = null;
		// A resource already known by this name may have its CI type switched to workstation,
		// using the component id from the scan.
		Long resId = getResourceID(wsName);
		if (resId != null) {
			Long componentDefId = null;
			if (dObject.containsTable("Resources")) {
				Row resourceRow = dObject.getFirstRow("Resources");
				componentDefId = (Long) resourceRow.get("COMPONENTID");
			}
			updateCItoWorkstationIfRequired(resId, componentDefId);
		}
		if (otherAppId != null) {
			// The DC resource id is resolved only for DC Agent scans. For other scan types the id
			// stays null and matching falls through to the service tag or the name.
			if ("DC Agent".equals(NodeDiscovery.getInstance()
					.getDiscoveryConstantString(scanTypeId))) { // DC Resource ID
				wsIdToUpdate = getResourceIdForOtherAppId(otherAppId, scanTypeId);
			}
			String wsToUpdate = getWorkstationName(wsIdToUpdate);
			if (wsIdToUpdate != null) {
				dObj = DataAccessUtil.getInstance().get("SystemInfo", c);
				logger.log(Level.INFO, "wsId having the dcResourceId - "
						+ otherAppId + " is " + wsIdToUpdate);
				Long wsIdForName = (Long) dObj.getValue("SystemInfo",
						"WORKSTATIONID", wsCriteria);
				logger.log(Level.INFO, "wsId of workstation - " + wsName
						+ " is " + wsIdForName);
				// The name belongs to a different record than the one the DC resource id
				// identified. That record is renamed to free the name for this machine.
				if (wsIdForName != null
						&& wsIdForName.compareTo(wsIdToUpdate) != 0) {
					logger.log(Level.INFO, "rename the workstation " + wsName
							+ " as " + wsName + "_old and add " + wsName);
					String newName = renameWorkstation(wsIdForName, wsName, dObj,
							criforOldWS);
					if (newName != null) {
						addErrorLog(getErrorRow(
								wsName
										+ " has been renamed as "
										+ newName
										+ ". Reason:This could have happened if the names of the machines "
										+ wsName + " and " + wsToUpdate
										+ " were swapped in the network."
										+ " This was identified while scanning the machine with name as "
										+ wsName + " in the network"
										+ " which had the same DC resource id - " + otherAppId + ".",
								"Inventory", ""));
					}
				}
			}
		}
		// Matching by service tag runs only when the DC resource id gave no result.
		if (wsIdToUpdate == null && serTag != null
				&& !"".equals(serTag.trim())
				&& !"-".equals(serTag.trim())
				&& serTag.toLowerCase().indexOf("vmware") == -1) {
			if (dObj == null) {
				dObj = DataAccessUtil.getInstance().get("SystemInfo", c);
			}
			if (dObj != null && !dObj.isEmpty()) {
				wsIdToUpdate = (Long) dObj.getValue("SystemInfo",
						"WORKSTATIONID", stCriteria);
				String wsToUpdate = (String) dObj.getValue("SystemInfo",
						"WORKSTATIONNAME", stCriteria);
				if (wsIdToUpdate != null) {
					isServiceTagCheck = true;
					logger.log(Level.INFO, "wsId of serviceTag - " + serTag
							+ " is " + wsIdToUpdate);
					Long wsIdForName = (Long) dObj.getValue("SystemInfo",
							"WORKSTATIONID", wsCriteria);
					logger.log(Level.INFO, "wsId of wsName " + wsName + " is "
							+ wsIdForName);
					// Same rule as the DC resource id case: a name held by another record is moved
					// aside, because the service tag is the stronger identity.
					if (wsIdForName != null
							&& wsIdForName.compareTo(wsIdToUpdate) != 0) {
						logger.log(Level.INFO, "rename the workstation "
								+ wsName + " as " + wsName + "_old and add "
								+ wsName);
						String newName = renameWorkstation(wsIdForName, wsName,
								dObj, criforOldWS);
						if (newName != null) {
							addErrorLog(getErrorRow(
									wsName
											+ " has been renamed as "
											+ newName
											+ ". Reason:This could have happened if the names of the machines "
											+ wsName + " and " + wsToUpdate
											+ " were swapped in the network."
											+ " This was identified while scanning the machine with name as "
											+ wsName + " in the network"
											+ " which had the same service tag - "
											+ serTag + ".", "Inventory", ""));
						}
					}
				} else {
					// The service tag matched no record, so the name alone decides. A stored
					// record with a real tag of its own is a different machine and is renamed. One
					// without a tag is taken over.
					Long wsIdForName = (Long) dObj.getValue("SystemInfo",
							"WORKSTATIONID", wsCriteria);
					logger.log(Level.INFO, "serviceTag " + serTag
							+ " was not found and wsId of " + wsName + " is "
							+ wsIdForName);
					if (wsIdForName != null) {
						String serviceTag = (String) dObj.getValue(
								"SystemInfo", "SERVICETAG", wsCriteria);
						if (serviceTag != null && !"".equals(serviceTag)
								&& !"-".equals(serviceTag)) {
							logger.log(Level.INFO, "serviceTag of wsName "
									+ wsName + " is " + serviceTag
									+ ", rename the workstation " + wsName
									+ " as " + wsName + "_old and add "
									+ wsName);
							String newName = renameWorkstation(wsIdForName,
									wsName, dObj, criforOldWS);
							if (newName != null) {
								addErrorLog(getErrorRow(
										wsName
												+ " has been renamed as "
												+ newName
												+ ". Reason: This could have happened when a old machine with name as "
												+ wsName
												+ " has been removed and a new machine with the same name has been added."
												+ " This could be identified as the name is identical where as the service tags ("
												+ serTag + "," + serviceTag
												+ ") are different.",
										"Inventory", ""));
							}
						} else {
							logger
									.log(Level.INFO, "serviceTag of wsName "
											+ wsName + " is null in DB , wsIdToUpdate " + wsIdForName);
							wsIdToUpdate = wsIdForName;
						}
					}
				}
			}
		} else if (wsIdToUpdate == null) {
			if (dObj == null) {
				dObj = DataAccessUtil.getInstance().get("SystemInfo", c);
			}
			if (dObj != null && !dObj.isEmpty()) {
				wsIdToUpdate = (Long) dObj.getValue("SystemInfo",
						"WORKSTATIONID", wsCriteria);
				logger.log(Level.INFO,
						"serviceTag was not found in scan, wsIdForName "
								+ wsIdToUpdate);
			}
		}

		logger.log(Level.INFO,
				"DEBUG - Add and update workstation synchronized for mail fetching issue.");
		// A missing helpdesk in the thread context marks a scheduler call. Such calls load the
		// matched resource's helpdesk and user, and the finally blocks clear them so they do not
		// leak into the next task on this thread.
		boolean isSchedulerCall = (MDHThreadLocal.getHelpdesk() == null);
		Long portalId = null;
		Long userId = null;
		if (isSchedulerCall) {
			Credential cred = AuthUtil.getUserCredential();
			userId = cred == null ? null : cred.getUserId();
		}
		if (wsIdToUpdate != null) {
			try {
				Criteria resourceCriteria = new Criteria(Column.getColumn(
						"Resources", "RESOURCEID"), wsIdToUpdate, 0);
				DataObject resourceObj = DataAccessUtil.getInstance().get(
						"Resources", resourceCriteria);
				if (isSchedulerCall) {
					portalId = (Long) resourceObj.getValue("Resources",
							"HELPDESKID", resourceCriteria);
					MDHThreadLocal.loadHelpdeskDetails(portalId);
					MDHThreadLocal.setUserId(userId);
				}
				logger.log(Level.INFO, "Final wsIdToUpdate " + wsIdToUpdate);
				if (!isDelta) {
					ArrayList<Long> vmList = new ArrayList<Long>();
					// VM rows get this host's id and are then dropped from the scan data before
					// updateWorkstation runs. The host link is written afterwards by one update
					// over the collected VM workstation ids.
					if (dObject.containsTable("VMInfo")) {
						Iterator<Row> vmRows = dObject.getRows("VMInfo");
						while (vmRows.hasNext()) {
							Row vmRow = vmRows.next();
							logger.log(Level.INFO, "DEBUG : vmRow - {0}", vmRow);
							vmList.add((Long) vmRow.get("WORKSTATIONID"));
							vmRow.set("HOSTID", wsIdToUpdate);
							dObject.updateRow(vmRow);
						}
						dObject.deleteRows("VMInfo", (Criteria) null);
					}
					boolean isHost = isVMHost(wsIdToUpdate);
					DataObject currDO = getWSDetailsForScanNowOption(wsIdToUpdate, isHost);

					Long stateId = (Long) currDO.getFirstValue("Resources", "RESOURCESTATEID");
					Boolean isScanEnabled = ResourceStateInfoUtil.getInstance().isScanEnabled(stateId);
					// Scanning is refused for resources whose state disables it. The exception is
					// rethrown, and the finally block still clears the thread context.
					if (!isScanEnabled) {
						ServiceDeskException sde = new ServiceDeskException(
								"Device excluded during the scan as workstation is in a resource state for which scan is disabled");
						sde.setErrorCode(ServiceDeskUtil.getInstance()
								.getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
						throw sde;
					}

					// A bare scanned name keeps a stored qualified name. A scan of "pc1" against a
					// stored "pc1.corp.local" keeps the longer one.
					if (!wsName.contains(".")) {
						String existName = (String) currDO.getFirstValue(
								"SystemInfo", "WORKSTATIONNAME");
						if (existName.startsWith(wsName + ".")) {
							dObject.set("SystemInfo", "WORKSTATIONNAME",
									existName);
							dObject.set("Resources", "RESOURCENAME", existName);
						}
					}
					// If the record was found by service tag but the first labels of the names
					// differ, the tag is recorded as duplicated. A failure here is only logged and
					// the scan goes on.
					if (isMacAddCheckDone || isServiceTagCheck) {
						try {
							Row currRow = currDO.getFirstRow("SystemInfo");
							String currWsName = (String) currRow.get("WORKSTATIONNAME"); // No I18N
							if (!wsName.equalsIgnoreCase(currWsName)) {
								String currWsSimpleName = null;
								String agentWsSimpleName = null;
								StringTokenizer stCurrWsName = new StringTokenizer(
										currWsName, "."); // No I18N
								if (stCurrWsName.hasMoreTokens()) {
									currWsSimpleName = (String) stCurrWsName
											.nextElement();
									currWsSimpleName = currWsSimpleName.trim();
								}
								StringTokenizer stAgentWsName = new StringTokenizer(
										wsName, "."); // No I18N
								if (stAgentWsName.hasMoreTokens()) {
									agentWsSimpleName = (String) stAgentWsName
											.nextElement();
									agentWsSimpleName = agentWsSimpleName
											.trim();
								}
								if (!currWsSimpleName.equals(agentWsSimpleName)) {
									if (macAddress != null) {
										updateDuplicateServiceTags(currWsName,
												wsName, null, macAddress);
									} else {
										updateDuplicateServiceTags(currWsName,
												wsName, serTag, null);
									}
								}
							}
						} catch (Exception e) {
							logger
									.log(Level.SEVERE,
											"Exception occurred while try to update the duplicated service tags, so continue.");
							e.printStackTrace();
						}
					}
					v = updateWorkstation(currDO, dObject, auditToken,
							auditHistoryRow, site, scanTypeId, scanModeId);
					if (vmList.size() > 0) {
						UpdateQuery uq = new UpdateQueryImpl("VMInfo");
						uq.setUpdateColumn("HOSTID", wsIdToUpdate);
						uq.setCriteria(new Criteria(Column.getColumn("VMInfo",
								"WORKSTATIONID"), vmList.toArray(), 8));
						ResourcesUtil.getInstance().update(uq);
					}
					updateAgentInstallationStatus(wsIdToUpdate);
				} else {
					Long stateId = (Long)DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsIdToUpdate, 0),"RESOURCESTATEID");
					Boolean isScanEnabled = ResourceStateInfoUtil.getInstance().isScanEnabled(stateId);
					if (!isScanEnabled) {
						ServiceDeskException sde = new ServiceDeskException(
								"Device excluded during the scan as workstation is in a resource state for which scan is disabled");
						sde.setErrorCode(ServiceDeskUtil.getInstance()
								.getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
						throw sde;
					}
					logger.log(Level.FINE, "deltaHash :: " + deltaHash);
					v = updateWorkstation(deltaHash, wsIdToUpdate, auditToken,
							auditHistoryRow, site, scanTypeId, scanModeId);
					updateAgentInstallationStatus(wsIdToUpdate);
					dObject.set("SystemInfo", "WORKSTATIONID", wsIdToUpdate);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (isSchedulerCall) {
					MDHThreadLocal.remove();
				}
			}
		} else {
			try {
				if (isSchedulerCall) {
					// Falls back to the default helpdesk when none is set for the thread.
					portalId = MDHThreadLocal.getHelpdesk();
					if (portalId == null) {
						portalId = MDHSettings.getInstance()
								.getDefaultHelpdeskId();
					}
					MDHThreadLocal.loadHelpdeskDetails(portalId);
					MDHThreadLocal.setUserId(userId);
				}
				// Delta data is never enough to create a workstation, so an unmatched delta scan
				// fails with ER_WS_NOT_DELTA_ADD.
				if (isDelta) {
					ServiceDeskException sde = new ServiceDeskException(
							"Could not add the workstation using delta data.");
					sde.setErrorCode(ServiceDeskUtil.getInstance()
							.getAdventNetErrorCode("ER_WS_NOT_DELTA_ADD"));
					throw sde;
				}
				logger.log(Level.INFO, "Going to add the workstation "
						+ wsName);
				ArrayList<Long> vmList = new ArrayList<Long>();
				if (dObject.containsTable("VMInfo")) {
					Iterator<Row> vmRows = dObject.getRows("VMInfo");
					while (vmRows.hasNext()) {
						Row vmRow = vmRows.next();
						logger.log(Level.INFO, "DEBUG : vmRow - {0}", vmRow);
						vmList.add((Long) vmRow.get("WORKSTATIONID"));
					}
					dObject.deleteRows("VMInfo", (Criteria) null);
				}
				addWorkstationInTransaction(dObject, site);
				// The host id is read from the scan data only after the add has completed.
				Object hostId = dObject.getFirstValue("Resources", "RESOURCEID");
				if (vmList.size() > 0) {
					UpdateQuery uq = new UpdateQueryImpl("VMInfo");
					uq.setUpdateColumn("HOSTID", hostId);
					uq.setCriteria(new Criteria(
							Column.getColumn("VMInfo", "WORKSTATIONID"), vmList
									.toArray(), 8));
					ResourcesUtil.getInstance().update(uq);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (isSchedulerCall) {
					MDHThreadLocal.remove();
				}
			}
		}
		// Null when a new workstation was added rather than an existing one updated.
		return v;
	}

	/**
	 * Passes no other-app id, so DC resource id matching never applies.
	 */
	public Vector handleScanData(DataObject dObject, String site,
			String auditToken, Row auditHistoryRow, boolean isDelta,
			Hashtable deltaHash, Long scanTypeId, Long scanModeId,
			boolean isRediscovery) throws Exception {
		return handleScanData(dObject, site, auditToken, auditHistoryRow,
				isDelta, deltaHash, scanTypeId, scanModeId, isRediscovery, null);
	}

	/**
	 * Renames a workstation to the first free name in the sequence wsName_old, wsName_old_1,
	 * wsName_old_2, and so on, probing until one is unused. Returns null and changes nothing when
	 * wsId is null.
	 */
	public String renameWorkstation(Long wsId, String wsName, DataObject dObj,
			Criteria cri) throws Exception {
		String newName = null;
		if (wsId != null) {
			newName = wsName + "_old";
			int n = 1;
			Long resId = getResourceID(newName);
			if (resId != null) {
				String tempName = newName;
				while (true) {
					resId = getResourceID(tempName + "_" + n);
					if (resId == null) {
						newName = tempName + "_" + n;
						break;
					}
					n++;
				}
			}
			try {
				// The SystemInfo, Resources and CI names change in one transaction. Any failure
				// rolls all three back and rethrows.
				ResourcesUtil.getInstance().getUserTransaction().begin();

				UpdateQuery uquery = new UpdateQueryImpl("SystemInfo");
				uquery.setCriteria(new Criteria(Column.getColumn("SystemInfo",
						"WORKSTATIONID"), wsId, 0));
				uquery.setUpdateColumn("WORKSTATIONNAME", newName);
				ResourcesUtil.getInstance().update(uquery);

				uquery = new UpdateQueryImpl("Resources");
				uquery.setCriteria(new Criteria(Column.getColumn("Resources",
						"RESOURCEID"), wsId, 0));
				uquery.setUpdateColumn("RESOURCENAME", newName);
				ResourcesUtil.getInstance().update(uquery);

				Long ciId = (Long) DBUtilities.getInstance().getResultObject(
						"Resources",
						new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0),
						"CIID");
				uquery = new UpdateQueryImpl("CI");
				uquery.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
				uquery.setUpdateColumn("CINAME", newName);
				ResourcesUtil.getInstance().update(uquery);

				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				logger.log(Level.INFO,
						"Exception when rename the workstaion during scan");
				rollback();
				throw e;
			}
		}
		return newName;
	}

	/**
	 * True only when the first SystemInfo row with this exact name has a non-blank AGENTID. A null
	 * or blank name gives false without a query.
	 */
	public Boolean isAgentInstalled(String wsName) throws Exception {
		Boolean isAgent = false;
		if (wsName != null && !"".equals(wsName.trim())) {
			Criteria criteria = new Criteria(Column.getColumn("SystemInfo",
					"WORKSTATIONNAME"), wsName, 0);
			DataObject agentDO = DataAccessUtil.getInstance().get("SystemInfo",
					criteria);
			if (agentDO != null && !agentDO.isEmpty()
					&& agentDO.containsTable("SystemInfo")) {
				Row agentRow = agentDO.getFirstRow("SystemInfo");
				String agentId = (String) agentRow.get("AGENTID");
				if (agentId != null && !"".equals(agentId.trim())) {
					isAgent = true;
				}
			}
		}
		return isAgent;
	}

	/**
	 * Null when wsId is null or no SystemInfo row exists for it.
	 */
	public Row getSystemInfoRow(Long wsId) throws Exception {
		Row row = null;
		if (wsId != null) {
			Criteria criteria = new Criteria(Column.getColumn("SystemInfo",
					"WORKSTATIONID"), wsId, 0);
			DataObject sysInfoDO = DataAccessUtil.getInstance().get(
					"SystemInfo", criteria);
			if (sysInfoDO != null && !sysInfoDO.isEmpty()
					&& sysInfoDO.containsTable("SystemInfo")) {
				row = sysInfoDO.getFirstRow("SystemInfo");
			}
		}
		return row;
	}

	public Long getWorkstationIdToUpdate(String agentId, String serviceTag,
			String wsName, String[] macAddress) throws Exception {
		return getWorkstationIdToUpdate(agentId, serviceTag, wsName,
				macAddress, null);
	}

	/**
	 * Match priority is agent id first, then service tag, then name within the site. Each later
	 * lookup runs only if the earlier ones found nothing.
	 */
	public Long getWorkstationIdToUpdate(String agentId, String serviceTag,
			String wsName, String[] macAddress, String siteId) throws Exception {
		Long wsId = null;
		wsId = getWorkstationIdForAgentId(agentId);
		if (wsId == null) {
			wsId = getWorkstationIdForServiceTag(serviceTag);
		}

		if (wsId == null) {
			wsId = getWorkstationId(wsName, siteId);
		}
		return wsId;
	}

	/**
	 * Sets LASTAGENTSCANTIME to null for every given id in one update. A null or empty array is a
	 * no-op.
	 */
	public void updateLastAgentScanTime(Long[] wsId) throws Exception {
		if (wsId != null && wsId.length > 0) {
			UpdateQuery uquery = new UpdateQueryImpl("SystemInfo");
			uquery.setCriteria(new Criteria(Column.getColumn("SystemInfo",
					"WORKSTATIONID"), wsId, 8));
			uquery.setUpdateColumn("LASTAGENTSCANTIME", null); // No I18N
			ResourcesUtil.getInstance().update(uquery);
		}
	}

}
