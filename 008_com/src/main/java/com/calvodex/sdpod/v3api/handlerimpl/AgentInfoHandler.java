/*
 * Restricts the agent-info entity to GlobalConfig rows whose CATEGORY starts with AGENT or whose
 * PARAMETER contains COMPLIANCE, for both single-get and list queries. It also flattens the list
 * result into one parameter-to-value map. Both criteria methods AND this restriction onto any
 * criteria from the parent, or use it alone when the parent gives none.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentInfoHandler extends DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AgentInfoHandler.class.getName());

	public AgentInfoHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		APIContext.getAPIRequest();
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		Criteria cri = sql.getCriteria();
		// comparator 2: wildcard (LIKE) match
		if (cri == null) {
			cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT*", 2);
			cri = cri.or(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "*COMPLIANCE*", 2));
		} else {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT*", 2);
			crit = crit.or(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "*COMPLIANCE*", 2));
			// The OR pair is built before the AND, so the existing criteria apply to both
			// alternatives.
			cri = cri.and(crit);
		}
		sql.setCriteria(cri);
		return sql;
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		// The list filter gets the same restriction as the single-get query, so both paths return
		// the same row set.
		if (cri == null) {
			cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT*", 2);
			cri = cri.or(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "*COMPLIANCE*", 2));
		} else {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT*", 2);
			crit = crit.or(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "*COMPLIANCE*", 2));
			cri = cri.and(crit);
		}
		return cri;
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo)
			throws Exception {
		JSONArray resultArray = super.converToJSONArray(apiRequest, query,listInfo);
		JSONArray finalArray = new JSONArray();
		HashMap<String, String> agentMap = new HashMap<>();
		// Each row contributes one parameter/value entry; a later row with the same parameter
		// overwrites an earlier value.
		for (int i=0; i < resultArray.length(); i++)
		{	
		JSONObject jsonObj = (JSONObject) resultArray.get(i);
		String param = (String) jsonObj.get("parameter");
		String value = (String) jsonObj.get("value");
		String category = (String) jsonObj.get("category");
		agentMap.put(param,value);
		}
		// The result is always a one-element array holding the whole map, which is empty when no
		// rows were found.
		finalArray.put(agentMap);
		return finalArray;
	}
}
