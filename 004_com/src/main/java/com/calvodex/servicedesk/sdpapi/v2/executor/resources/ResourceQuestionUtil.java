/*
 * Builds one query that loads a catalog template's resources, their questions and each question's
 * ColumnAliases row into a single DataObject, read through DataAccessUtil.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The questions of a catalog template's resources (Resource_Question, each an additional field of ColumnAliases). */
public class ResourceQuestionUtil
{
	/**
	 * Created once at class load, so getInstance needs no locking; the class keeps no other state.
	 */
	private static final ResourceQuestionUtil INSTANCE = new ResourceQuestionUtil();

	public static ResourceQuestionUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The template's resources (CatalogResource, through ResourceTemplateMapping) with their questions and the
	 * questions' ColumnAliases rows; with activeOnly, only resources, mappings and questions not deleted.
	 */
	public DataObject getCataLogResourcesQuestionsDO(Long templateId, boolean activeOnly) throws Exception
	{
		// The query is rooted at ResourceTemplateMapping, and each join chains from the table
		// before it: mapping RESOURCEID to resource UID, resource UID to question CatResID,
		// question QUESTIONID to COLUMNALIASESID.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
		query.addJoin(new Join("ResourceTemplateMapping", "CatalogResource", new String[]{"RESOURCEID"}, new String[]{"UID"}, 2));
		query.addJoin(new Join("CatalogResource", "Resource_Question", new String[]{"UID"}, new String[]{"CatResID"}, 2));
		query.addJoin(new Join("Resource_Question", "ColumnAliases", new String[]{"QUESTIONID"}, new String[]{"COLUMNALIASESID"}, 2));
		for (String table : new String[]{"ResourceTemplateMapping", "CatalogResource", "Resource_Question", "ColumnAliases"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		Criteria criteria = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0);
		// The deleted flags sit on three tables, so all three are checked; the ColumnAliases rows
		// get no such filter.
		if (activeOnly) {
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), false, 0))
					.and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), false, 0))
					.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
		}
		query.setCriteria(criteria);
		// Questions come back in ascending UID order whichever resource holds them, e.g. UIDs 7,
		// 3, 5 come back as 3, 5, 7.
		query.addSortColumn(new SortColumn("Resource_Question", "UID", true));
		return DataAccessUtil.getInstance().get(query);
	}
}
