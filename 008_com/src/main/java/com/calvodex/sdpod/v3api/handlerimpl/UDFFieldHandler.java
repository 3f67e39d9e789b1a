package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The user-defined fields (entity "udf_field", ColumnAliases rows marked IS_UDF). A list whose input
 * names a module ({"module": {"name": "user"}}, as the CSV and directory user imports ask) holds the
 * fields of that module's udf holders: the rows of the tables their udf_module_name names, as
 * getDynamicFields reads a holder's fields; none for a module without one.
 */
public class UDFFieldHandler extends DefaultEntityHandler {

	public UDFFieldHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject module = input == null ? null : input.optJSONObject("module");
		if (module != null && module.has("name")) {
			Entity moduleEntity = Entity.getByName(module.getString("name"));
			List<String> tables = new ArrayList<>();
			if (moduleEntity != null) {
				for (Field holder : EntityFields.getUDFHolderFields(moduleEntity)) {
					tables.add(holder.getUdfModuleName());
				}
			}
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(new String[0]), QueryConstants.IN));
		}
		query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
	}
}
