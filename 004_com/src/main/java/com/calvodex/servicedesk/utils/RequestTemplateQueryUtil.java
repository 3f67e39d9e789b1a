/*
 * Builds a RequestTemplate_List criteria of the templates a user may see. It starts from the
 * ISDELETED false condition, then reads the TemplateToGroupMapping rows and the names of the
 * queues the user is a technician of. Finally it adds a TEMPLATEID condition over the mapped
 * templates that no group of the user has.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The queries of the request templates. */
public class RequestTemplateQueryUtil
{
	private static RequestTemplateQueryUtil requestTemplateQueryUtil = null;

	public static synchronized RequestTemplateQueryUtil getInstance()
	{
		if (requestTemplateQueryUtil == null) {
			requestTemplateQueryUtil = new RequestTemplateQueryUtil();
		}
		return requestTemplateQueryUtil;
	}

	/**
	 * The templates the user may use, as a criteria on RequestTemplate_List: those not deleted, and of the
	 * templates shown only to some groups (TemplateToGroupMapping) those of a group the user is in.
	 */
	public Criteria getUserCriteriaForTemplates(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0);
		DataObject mappingDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping", (Criteria) null);
		// With no mapping rows, only the ISDELETED condition is returned.
		if (!mappingDO.containsTable("TemplateToGroupMapping")) {
			return criteria;
		}
		Set<String> userGroups = new HashSet<String>();
		// A null userId leaves the group set empty, so every mapped template ends up in the hidden
		// list.
		if (userId != null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			query.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 2));
			query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
			query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
			query.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
			query.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
			query.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0));
			Iterator queues = DataAccessUtil.getInstance().get(query).getRows("QueueDefinition");
			while (queues.hasNext()) {
				userGroups.add((String) ((Row) queues.next()).get("QUEUENAME"));
			}
		}
		// Rows are matched by queue name, and a template is permitted if any of its rows names a
		// user group. For example, with template 5 mapped to A and B, template 6 mapped to C, and
		// the user in A: mapped is {5,6}, permitted is {5} and hidden is [6].
		Set<Long> mapped = new HashSet<Long>();
		Set<Long> permitted = new HashSet<Long>();
		Iterator rows = mappingDO.getRows("TemplateToGroupMapping");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long templateId = (Long) row.get("TEMPLATEID");
			mapped.add(templateId);
			if (userGroups.contains(row.get("QUEUENAME"))) {
				permitted.add(templateId);
			}
		}
		List<Long> hidden = new ArrayList<Long>(mapped);
		hidden.removeAll(permitted);
		if (!hidden.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), hidden.toArray(), 9));
		}
		return criteria;
	}
}
