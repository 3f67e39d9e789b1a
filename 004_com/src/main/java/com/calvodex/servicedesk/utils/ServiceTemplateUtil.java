package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The template util of service catalog (service request) templates. WOTemplateUtil hands a service
 * template's field details to this class and a plain template's back to its own instance, telling
 * the two apart by class name; everything else is WOTemplateUtil's.
 */
public class ServiceTemplateUtil extends WOTemplateUtil
{
	private static ServiceTemplateUtil serviceTemplateUtil = null;

	public static synchronized ServiceTemplateUtil getInstance() throws Exception
	{
		if (serviceTemplateUtil == null) {
			WOTemplateUtil.getInstance();
			serviceTemplateUtil = new ServiceTemplateUtil();
		}
		return serviceTemplateUtil;
	}

	/**
	 * The users who may approve service requests (SRApproverDetails): approver id (as a String) to a map
	 * of NAME and EMAIL, in name order.
	 */
	public Map getServiceApproverDetails() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
		query.addJoin(new Join("SRApproverDetails", "AaaUser", new String[]{"APPROVER"}, new String[]{"USER_ID"}, 2));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
		query.addSelectColumn(Column.getColumn("SRApproverDetails", "APPROVER"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		query.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
		DataObject approverDO = DataAccessUtil.getInstance().get(query);
		Map approvers = new LinkedHashMap();
		Iterator users = approverDO.getRows("AaaUser");
		while (users.hasNext()) {
			Row user = (Row) users.next();
			Long userId = (Long) user.get("USER_ID");
			String email = null;
			Row userContact = approverDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
			if (userContact != null) {
				Row contact = approverDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), userContact.get("CONTACTINFO_ID"), 0));
				email = (contact != null) ? (String) contact.get("EMAILID") : null;
			}
			HashMap details = new HashMap();
			details.put("NAME", user.get("FIRST_NAME"));
			details.put("EMAIL", email);
			approvers.put(String.valueOf(userId), details);
		}
		return approvers;
	}

	/**
	 * A service template's costs as a request takes them: its service cost (RequestTemplate_List.SERVICE_COST)
	 * first; none when the template has no cost.
	 */
	public ArrayList getTemplateCostDetails(Long templateId) throws Exception
	{
		ArrayList costs = new ArrayList();
		if (templateId == null) {
			return costs;
		}
		DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		Object cost = templateDO.containsTable("RequestTemplate_List") ? templateDO.getFirstValue("RequestTemplate_List", "SERVICE_COST") : null;
		if (cost != null) {
			costs.add(((Number) cost).doubleValue());
		}
		return costs;
	}
}
