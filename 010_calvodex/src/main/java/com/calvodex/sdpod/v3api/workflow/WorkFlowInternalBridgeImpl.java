package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk's answers to the workflows (WorkFlowInternalBridge loads it by name): organisation roles
 * (OrgRoles) and who holds them for an organisation, site, region, department or group, a user's
 * department head and manager, whether a user is active, the roles of users (AaaRole), and the service actions
 * (webhooks) of the integrations, which IntegrationUtil reads and runs (loaded by name: it is still kept out of the
 * build, so until it comes in a webhook action fails with its ClassNotFoundException, as the dispatcher reports it).
 */
public class WorkFlowInternalBridgeImpl implements WorkFlowInternalBridge {

	/** The holders' table of each kind of association, with the column of the associated record. */
	private static final String[][] ROLE_HOLDERS = {
		{"ORG", "OrganizationRoleToUserMapping", null},
		{"SITE", "SiteRoleToUserMapping", "SITEID"},
		{"REGION", "RegionRoleToUserMapping", "REGIONID"},
		{"DEPARTMENT", "DeptRoleToUserMapping", "DEPTID"},
		{"GROUP", "QueueRoleToUserMapping", "QUEUEID"},
	};

	/** The role's id, name and the kind of record it is held for; null for no such role. */
	@Override
	public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception {
		Row role = orgRole(orgRoleId);
		return role == null ? null : new JSONObject().put("id", orgRoleId).put("name", role.get("ORGROLENAME")).put("associated_entity", role.get("ASSOCIATEDENTITY"));
	}

	/**
	 * The holders of the role for the associated record (an organisation role has none), each as {"user": {"id"}};
	 * recordId, which no caller gives, does not narrow them.
	 */
	@Override
	public JSONArray getAssociationDetails(Long associationId, Long entityId, Long recordId) throws Exception {
		JSONArray holders = new JSONArray();
		JSONObject role = getOrgRoleDetails(entityId);
		if (role == null) {
			return holders;
		}
		for (String[] holder : ROLE_HOLDERS) {
			if (holder[0].equals(role.getString("associated_entity"))) {
				Criteria criteria = new Criteria(Column.getColumn(holder[1], "ORGROLEID"), entityId, 0);
				if (holder[2] != null) {
					criteria = criteria.and(new Criteria(Column.getColumn(holder[1], holder[2]), associationId, 0));
				}
				DataObject rows = DBUtilities.getInstance().getRows(holder[1], criteria);
				if (rows.containsTable(holder[1])) {
					Iterator<?> iterator = rows.getRows(holder[1]);
					while (iterator.hasNext()) {
						holders.put(new JSONObject().put("user", new JSONObject().put("id", ((Row) iterator.next()).get("USERID"))));
					}
				}
			}
		}
		return holders;
	}

	/** The head of the user's department; null when the user or the department has none. */
	@Override
	public Long getUserDepartmentHead(Long userId) throws Exception {
		Long departmentId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
		return departmentId == null ? null : (Long) value("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, 0), "DEPTHEADID");
	}

	@Override
	public Long getReportingTo(Long userId) throws Exception {
		return (Long) value("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "REPORTINGTO");
	}

	@Override
	public boolean isActiveUser(Long userId) throws Exception {
		return "ACTIVE".equalsIgnoreCase((String) value("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "STATUS"));
	}

	@Override
	public JSONObject executeServiceAction(JSONObject requestJSON) throws Exception {
		return (JSONObject) integrations("executeServiceAction", JSONObject.class, requestJSON);
	}

	@Override
	public JSONObject getServiceAction(Long actionID) throws Exception {
		return (JSONObject) integrations("getServiceAction", Long.class, actionID);
	}

	private static Object integrations(String method, Class<?> argumentType, Object argument) throws Exception {
		Class<?> integrationUtil = Class.forName("com.calvodex.sdpod.v3api.integrations.IntegrationUtil");
		Object instance = integrationUtil.getMethod("getInstance").invoke(null);
		try {
			return integrationUtil.getMethod(method, argumentType).invoke(instance, argument);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** The name of the user role. */
	@Override
	public String getRoleName(Long role) throws Exception {
		return (String) value("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), role, 0), "NAME");
	}

	/** The organisation role's name; the id itself for no such role. */
	@Override
	public String getRoleDisplayNameFromId(Long roleId) {
		try {
			Row role = orgRole(roleId);
			return role != null ? (String) role.get("ORGROLENAME") : String.valueOf(roleId);
		} catch (Exception e) {
			throw new IllegalStateException("The role " + roleId + " could not be read", e);
		}
	}

	private static Row orgRole(Long orgRoleId) throws Exception {
		DataObject role = DBUtilities.getInstance().getRows("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, 0));
		return role.containsTable("OrgRoles") ? role.getFirstRow("OrgRoles") : null;
	}

	private static Object value(String table, Criteria criteria, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject(table, criteria, column);
	}
}
