package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Cached reads of the request templates (RequestTemplate_List) and of the request's additional fields
 * (the ColumnAliases rows of the request's UDF tables). A cached copy lasts until one of its tables is
 * written; callers get copies.
 */
public class RequestTemplateCacheUtil
{
	private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;

	/** The request's additional fields live in the UDF tables whose names start with this. */
	static final String REQUEST_UDF_TABLE_PREFIX = "WorkOrder_Fields";

	private static final List TEMPLATE_TABLES = new ArrayList(Arrays.asList("RequestTemplate_List"));
	private static final List UDF_TABLES = new ArrayList(Arrays.asList("ColumnAliases"));

	/** The tables that the templates' cached copy is read from (TEMPLATE_TABLES, under the name the editions add theirs to). */
	protected static final List templatesTable = TEMPLATE_TABLES;

	public static synchronized RequestTemplateCacheUtil getInstance()
	{
		if (requestTemplateCacheUtil == null) {
			requestTemplateCacheUtil = new RequestTemplateCacheUtil();
		}
		return requestTemplateCacheUtil;
	}

	/** Every template, deleted ones too, in name order. */
	public DataObject getAllTemplatesDOFromCache() throws Exception
	{
		return getAllTemplatesDOFromCache(Boolean.TRUE);
	}

	/** The templates in name order: all of them with selectAll, else those not deleted. */
	public DataObject getAllTemplatesDOFromCache(Boolean selectAll) throws Exception
	{
		boolean all = Boolean.TRUE.equals(selectAll);
		String cacheName = all ? "REQUEST_TEMPLATES_ALL_DO" : "REQUEST_TEMPLATES_ACTIVE_DO";
		DataObject templatesDO = (DataObject) CacheUtil.getFromCache(cacheName, TEMPLATE_TABLES, true);
		if (templatesDO == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
			if (!all) {
				query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0));
			}
			query.addSortColumn(new SortColumn("RequestTemplate_List", "TEMPLATENAME", true));
			templatesDO = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToCache(cacheName, templatesDO, TEMPLATE_TABLES);
			templatesDO = (DataObject) CacheUtil.getFromCache(cacheName, TEMPLATE_TABLES, true);
		}
		return templatesDO;
	}

	/** The ColumnAliases rows of the request's additional fields. */
	public DataObject getAllRequestUDFDOFromCache() throws Exception
	{
		String cacheName = "REQUEST_UDF_COLUMNALIASES_DO";
		DataObject udfDO = (DataObject) CacheUtil.getFromCache(cacheName, UDF_TABLES, true);
		if (udfDO == null) {
			udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), REQUEST_UDF_TABLE_PREFIX, 10));
			CacheUtil.addToCache(cacheName, udfDO, UDF_TABLES);
			udfDO = (DataObject) CacheUtil.getFromCache(cacheName, UDF_TABLES, true);
		}
		return udfDO;
	}

	/** An additional field's table_name, column_name, alias_name, field_type and api_name; null when there is none. */
	public JSONObject getUDFDetails(Long columnAliasId) throws Exception
	{
		DataObject udfDO = getAllRequestUDFDOFromCache();
		Row row = udfDO.containsTable("ColumnAliases") ? udfDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0)) : null;
		if (row == null) {
			return null;
		}
		JSONObject udf = new JSONObject();
		udf.put("table_name", row.get("TABLENAME"));
		udf.put("column_name", row.get("COLUMNNAME"));
		udf.put("alias_name", row.get("ALIASNAME"));
		udf.put("field_type", row.get("FIELD_TYPE"));
		udf.put("api_name", row.get("API_NAME"));
		return udf;
	}

	/**
	 * The service templates' SLA associations with the user groups each is for (SC_TemplateSLAAssociation, its
	 * SC_TemplateSLAAssn_UG rows by ASSOCIATIONID).
	 */
	public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		query.addJoin(new com.adventnet.ds.query.Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssn_UG", new String[]{"ID"}, new String[]{"ASSOCIATIONID"}, 1));
		query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
		query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssn_UG", "*"));
		return query;
	}
}
