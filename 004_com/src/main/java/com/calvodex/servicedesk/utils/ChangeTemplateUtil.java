package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

/** The change templates (ChangeTemplate) and the fields of a change's form that field and form rules act on. */
public class ChangeTemplateUtil
{
	private static final ChangeTemplateUtil INSTANCE = new ChangeTemplateUtil();

	/** The change's own fields: name, label and type, as the form rules name them (WOTemplateUtil's field map of CHANGE). */
	private static final String[][] CHANGE_FIELDS = {
		{"TITLE", "Title", "Single Line"},
		{"TEMPLATE", "Template", "Pick List"},
		{"WORKFLOW", "Workflow", "Pick List"},
		{"CHANGETYPEID", "Change Type", "Pick List"},
		{"WFSTAGEID", "Stage", "Pick List"},
		{"WFSTATUSID", "Status", "Pick List"},
		{"INITIATORID", "Change Requester", "Pick List"},
		{"CHANGEMANAGERID", "Change Manager", "Pick List"},
		{"TECHNICIANID", "Change Owner", "Pick List"},
		{"SITEID", "Site", "Pick List"},
		{"GROUPID", "Group", "Pick List"},
		{"CATEGORYID", "Category", "Pick List"},
		{"SUBCATEGORYID", "Subcategory", "Pick List"},
		{"ITEMID", "Item", "Pick List"},
		{"IMPACTID", "Impact", "Pick List"},
		{"URGENCYID", "Urgency", "Pick List"},
		{"PRIORITYID", "Priority", "Pick List"},
		{"RISKID", "Risk", "Pick List"},
		{"REASONFORCHANGEID", "Reason For Change", "Pick List"},
		{"SERVICEID", "Services Affected", "MultiSelect"},
		{"ASSETID", "Assets Involved", "MultiSelect"},
		{"CIID", "Configuration Items", "MultiSelect"},
		{"SCHEDULEDSTARTTIME", "Scheduled Start", "Date/Time"},
		{"SCHEDULEDENDTIME", "Scheduled End", "Date/Time"},
		{"CREATEDTIME", "Created Time", "Date/Time"},
		{"COMPLETEDTIME", "Completed Time", "Date/Time"},
		{"ISRETROSPECTIVE", "Retrospective", "Boolean"},
	};

	public static ChangeTemplateUtil getInstance()
	{
		return INSTANCE;
	}

	/** The change templates, id to name, in name order. */
	public ReadOnlyMap<Long, String> getAllTemplates() throws Exception
	{
		Map<Long, String> templates = new LinkedHashMap<Long, String>();
		Iterator rows = CMQueryUtil.getInstance().getChTpltDO().getRows("ChangeTemplate");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			templates.put((Long) row.get("TEMPLATEID"), (String) row.get("NAME"));
		}
		return new ReadOnlyMap<Long, String>(templates);
	}

	/**
	 * The fields of the change form that field and form rules act on: the change's own fields, then its
	 * additional fields (the ColumnAliases of Change_Fields), numbered in that order. Every change template's
	 * form holds them all; the user does not narrow them.
	 */
	public ArrayList getTemplateFieldsListForFAFR(Long templateId, Long userId) throws Exception
	{
		ArrayList fields = new ArrayList();
		int position = 0;
		for (String[] field : CHANGE_FIELDS) {
			FieldDetail fd = new FieldDetail(field[0], field[1], field[2]);
			fd.setPosition(++position);
			fields.add(fd);
		}
		DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", 0));
		Iterator rows = udfDO.getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			FieldDetail fd = new FieldDetail((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"), (String) row.get("FIELD_TYPE"));
			fd.setIsUDF(true);
			fd.setUDFTableName((String) row.get("TABLENAME"));
			fd.setUDFColName((String) row.get("COLUMNNAME"));
			fd.setColumnAliasId((Long) row.get("COLUMNALIASESID"));
			fd.setIsReferField(row.get("REFERENCE_ENTITY_ID") != null);
			fd.setPosition(++position);
			fields.add(fd);
		}
		return fields;
	}
}
