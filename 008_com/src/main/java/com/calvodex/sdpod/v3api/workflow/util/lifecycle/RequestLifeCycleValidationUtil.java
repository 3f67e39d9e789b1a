/*
 * Gives the life cycle checks of the base class the request statuses as their nodes. The active
 * nodes are the ids of every StatusDefinition row, whatever life cycle they belong to. For the
 * statuses about to be dropped, a query over the life cycle's requests and their current states
 * finds those still in use. Each such status is returned once, with its id and name. getInstance
 * builds a new object on every call rather than sharing one.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request module's life cycle checks: its nodes are the request statuses, and a status may not leave a life cycle
 * while a request of that life cycle stands in it.
 */
public class RequestLifeCycleValidationUtil extends LifeCycleValidationUtil {

	protected RequestLifeCycleValidationUtil() {
	}

	public static RequestLifeCycleValidationUtil getInstance() {
		return new RequestLifeCycleValidationUtil();
	}

	@Override
	protected Collection getAllActiveNodeEntities() throws Exception {
		// An empty or missing StatusDefinition table leaves this list empty rather than failing.
		ArrayList<Long> statusIDs = new ArrayList<>();
		// No criteria is passed, so the rows are not narrowed to one life cycle.
		DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", (Criteria) null);
		if (statusDO.containsTable("StatusDefinition")) {
			Iterator rows = statusDO.getRows("StatusDefinition");
			while (rows.hasNext()) {
				statusIDs.add((Long) ((Row) rows.next()).get("STATUSID"));
			}
		}
		return statusIDs;
	}

	/**
	 * Of the statuses leaving the life cycle, those in which a request of the life cycle stands: each its id and name.
	 */
	@Override
	protected JSONArray getNodeEntitiesInUse(Long lifeCycleId, LifeCycleGraph lifeCycleGraph, ArrayList<Long> oldNodeEntityIds) throws Exception {
		// Both joins are inner joins, so a request without a WorkOrderStates row, or a state whose
		// status has no definition, never counts as a use.
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, QueryConstants.INNER_JOIN));
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, QueryConstants.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		// Only requests of this life cycle whose status is one of the statuses being removed
		// match; a status used only by another life cycle's requests is not reported.
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "LIFECYCLEID"), lifeCycleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), oldNodeEntityIds.toArray(new Long[0]), QueryConstants.IN)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		// Keyed by STATUSID, so many requests in one status give one entry. For example, three
		// requests standing in status 5 yield a single {id: 5, name: ...}; insertion order keeps
		// the order in which the rows were read.
		LinkedHashMap<Object, JSONObject> inUse = new LinkedHashMap<>();
		if (dobj.containsTable("StatusDefinition")) {
			Iterator rows = dobj.getRows("StatusDefinition");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				inUse.put(row.get("STATUSID"), new JSONObject().put("id", row.get("STATUSID")).put("name", row.get("STATUSNAME")));
			}
		}
		// With no matching request the array is empty.
		return new JSONArray(inUse.values());
	}
}
