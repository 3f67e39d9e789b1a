package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The service catalog: catalog (service) request templates, the active services they are offered under,
 * and the resources of a template with their questions (a question is an additional field, a ColumnAliases
 * row, with its options in Request_UDF_PickListValues).
 */
public class ServiceCatalogUtil
{
	private static ServiceCatalogUtil serviceCatalogUtil = null;

	/** The request's system fields that a template may leave off its form (lower-case column names). */
	private static final Set<String> SYSTEM_DEFAULT_FIELDS = new HashSet<String>(Arrays.asList(
			"statusid", "modeid", "levelid", "priorityid", "technicianid", "ownerid", "groupid", "queueid",
			"categoryid", "subcategoryid", "itemid", "title", "siteid", "description", "requesterdetails",
			"resolution", "emailcc", "requesttypeid", "requester_name", "impactid", "impactdetails", "urgencyid",
			"serviceid", "service", "configuration_items"));

	public static synchronized ServiceCatalogUtil getInstance()
	{
		if (serviceCatalogUtil == null) {
			serviceCatalogUtil = new ServiceCatalogUtil();
		}
		return serviceCatalogUtil;
	}

	/** The template's RequestTemplate_List row, or null when there is none. */
	public Row getTemplateRow(Long templateId) throws Exception
	{
		if (templateId == null) {
			return null;
		}
		DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		return templateDO.containsTable("RequestTemplate_List") ? templateDO.getFirstRow("RequestTemplate_List") : null;
	}

	/** Whether the template is a service catalog (service request) template. */
	public boolean isCatalogTemplate(Long templateId) throws Exception
	{
		Row templateRow = getTemplateRow(templateId);
		return templateRow != null && Boolean.TRUE.equals(templateRow.get("IS_CATALOG_TEMPLATE"));
	}

	/** Whether the (lower-case) field name is one of the request's system fields rather than a template's own. */
	public boolean checkSystemDefaultFieldNames(String fieldName)
	{
		return fieldName != null && SYSTEM_DEFAULT_FIELDS.contains(fieldName);
	}

	/** The services that are not deleted, ServiceDefinition rows sorted by name. */
	public DataObject getActiveServicesDO() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		query.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), false, 0));
		query.addSortColumn(new SortColumn("ServiceDefinition", "NAME", true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The active services, id to name, in name order. */
	public Map getActiveServiceMap() throws Exception
	{
		Map services = new LinkedHashMap();
		DataObject servicesDO = getActiveServicesDO();
		Iterator rows = servicesDO.getRows("ServiceDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			services.put(row.get("SERVICEID"), row.get("NAME"));
		}
		return services;
	}

	public JSONObject getQuestionDetails(Long questionId) throws Exception
	{
		return getQuestionDetails(questionId, false);
	}

	/**
	 * A resource question: its label (question), type (answerType), API name (fieldName), referenceBy
	 * (the entity its answers refer to, 0 for options entered by hand) and, with withOptions, its options
	 * (id and name, in their order).
	 */
	public JSONObject getQuestionDetails(Long questionId, boolean withOptions) throws Exception
	{
		JSONObject question = new JSONObject();
		DataObject questionDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), questionId, 0));
		if (!questionDO.containsTable("ColumnAliases")) {
			return question;
		}
		Row row = questionDO.getFirstRow("ColumnAliases");
		Long referenceBy = (Long) row.get("REFERENCE_ENTITY_ID");
		question.put("id", questionId);
		question.put("question", row.get("ALIASNAME"));
		question.put("answerType", row.get("FIELD_TYPE"));
		question.put("fieldName", row.get("API_NAME"));
		question.put("referenceBy", referenceBy == null ? 0L : referenceBy.longValue());
		if (withOptions) {
			JSONArray options = new JSONArray();
			SelectQuery optionQuery = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
			optionQuery.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "*"));
			optionQuery.setCriteria(new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), questionId, 0)
					.and(new Criteria(Column.getColumn("Request_UDF_PickListValues", "IS_DELETED"), false, 0)));
			optionQuery.addSortColumn(new SortColumn("Request_UDF_PickListValues", "VALUE_INDEX", true));
			DataObject optionDO = DataAccessUtil.getInstance().get(optionQuery);
			Iterator optionRows = optionDO.getRows("Request_UDF_PickListValues");
			while (optionRows.hasNext()) {
				Row option = (Row) optionRows.next();
				options.put(new JSONObject().put("id", String.valueOf(option.get("PickListID"))).put("name", option.get("VALUE")));
			}
			question.put("options", options);
		}
		return question;
	}

	/**
	 * The API names of the questions of the template's resources, in resource order. A fixed resource (one
	 * the requester does not answer) counts only with includeFixed (a technician's form or a view).
	 */
	public ArrayList getTemplateResourceQuestionsList(Long templateId, boolean includeFixed) throws Exception
	{
		return getResourceQuestionNames(templateId, includeFixed, false);
	}

	/** The API names of the questions taken off the template's resources (a removed question or resource). */
	public ArrayList getRemovedTemplateSectionQuestions(Long templateId) throws Exception
	{
		return getResourceQuestionNames(templateId, true, true);
	}

	private ArrayList getResourceQuestionNames(Long templateId, boolean includeFixed, boolean removed) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource_Question"));
		query.addJoin(new Join("Resource_Question", "CatalogResource", new String[]{"CatResID"}, new String[]{"UID"}, 2));
		query.addJoin(new Join("CatalogResource", "ResourceTemplateMapping", new String[]{"UID"}, new String[]{"RESOURCEID"}, 2));
		query.addJoin(new Join("Resource_Question", "ColumnAliases", new String[]{"QUESTIONID"}, new String[]{"COLUMNALIASESID"}, 2));
		query.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
		query.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
		query.addSelectColumn(Column.getColumn("Resource_Question", "IS_DELETED"));
		query.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
		query.addSelectColumn(Column.getColumn("CatalogResource", "FIXED"));
		query.addSelectColumn(Column.getColumn("CatalogResource", "ISDELETED"));
		query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"));
		query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "ISDELETED"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		Criteria criteria = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0);
		Criteria removedCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), true, 0)
				.or(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), true, 0))
				.or(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), true, 0));
		if (removed) {
			criteria = criteria.and(removedCrit);
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), false, 0))
					.and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), false, 0))
					.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
			if (!includeFixed) {
				criteria = criteria.and(new Criteria(Column.getColumn("CatalogResource", "FIXED"), false, 0));
			}
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn("Resource_Question", "UID", true));
		DataObject questionDO = DataAccessUtil.getInstance().get(query);
		ArrayList names = new ArrayList();
		Iterator rows = questionDO.getRows("ColumnAliases");
		while (rows.hasNext()) {
			String apiName = (String) ((Row) rows.next()).get("API_NAME");
			if (apiName != null && !names.contains(apiName)) {
				names.add(apiName);
			}
		}
		return names;
	}

	/** Stores the services' (categories') order: service id to its sort index (ServiceDefinition.SORTINDEX). */
	public void reorderServiceCategories(JSONObject sortIndexes) throws Exception
	{
		for (String serviceId : sortIndexes.keySet()) {
			com.adventnet.servicedesk.utils.DBUtilities.getInstance().updateColumnStatus("ServiceDefinition", "SORTINDEX", sortIndexes.getInt(serviceId), new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), Long.valueOf(serviceId), 0));
		}
	}

	/** Stores the order of the service's templates: template id to its sort index (RequestTemplate_List.SORTINDEX). */
	public void reorderTemplates(Long serviceId, JSONObject sortIndexes) throws Exception
	{
		for (String templateId : sortIndexes.keySet()) {
			com.adventnet.servicedesk.utils.DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List", "SORTINDEX", sortIndexes.getInt(templateId), new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Long.valueOf(templateId), 0));
		}
	}

	/** Whether the service catalog, a licensed module (ServiceCatalog), is on. */
	public boolean isServiceCatalogModuleEnabled()
	{
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
	}
}
