/*
 * Returns, as JSON, the allowed values of a pick-list attribute whose numeric id is the last
 * segment of the request path. doGet reads the id and loads that attribute's PicklistValues rows
 * under a "udf_pick_<id>" key. If no rows come back and the attribute is the business impact
 * attribute or is backed by the ImpactDefinition table, the reply becomes every ImpactDefinition
 * row under "udf_pickref_<id>". Any exception, such as a non-numeric id, is logged with its stack
 * trace, and no JSON body is printed.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIPickListAllowedValues extends HttpServlet {
	private Logger logger = Logger.getLogger(APIPickListAllowedValues.class.getName());

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		logger.log(Level.INFO, " APIPickListAllowedValues's doGet called ... ");
		PrintWriter out = null;
		String url = null;
		try {
			url= req.getRequestURI();
			res.setContentType("application/json");
			res.setCharacterEncoding("UTF-8");
			out = res.getWriter();
			String[] ids = url.split("/");
			// String.split drops trailing empty strings, so both "/x/1234" and "/x/1234/" give
			// "1234".
			String id = ids[ids.length-1];
			JSONObject jObj = getPickListValuesArray(new Long(id));
			HashMap hMap  = CMDBUtil.getInstance().getCIAttributeName(new Long(id));
			// The fallback needs both conditions: an empty pick list, and either the attribute
			// name match or an ImpactDefinition table entry in the attribute map.
			if(jObj.getJSONArray("udf_pick_"+id).length()==0&&("ae.cmdb.base.businessImpact".equals(hMap.get("name").toString())||(hMap.containsKey("tableName")&&"ImpactDefinition".equals(hMap.get("tableName").toString())))) {
				jObj = getBusinessImpact(new Long(id));
			}
			out.println(jObj.toString());
			logger.log(Level.INFO, " Successfully fetched allowed values ... ");
		}

		catch(Exception e) {
			logger.log(Level.INFO, " Excception occurred while getting pick list allowed values... ");
			e.printStackTrace();
		}
	}

	/**
	 * Selects all PicklistValues columns for rows matched on ATTRIBUTEID against the given id, and
	 * wraps each VALUE as {"value": ...}. A null DataObject or no rows still yields the key with
	 * an empty array, which doGet tests.
	 */
	private JSONObject getPickListValuesArray(Long attributeID) throws Exception{
		JSONObject toReturn = new JSONObject();
		JSONArray jArray = new JSONArray();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PicklistValues"));
		sql.addSelectColumn(Column.getColumn("PicklistValues", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeID, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null&&dObj.containsTable("PicklistValues")) {
			Iterator itr = dObj.getRows("PicklistValues");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("value",row.get("VALUE"));
				jArray.put(jObj);
			}
		}
		toReturn.put("udf_pick_"+attributeID, jArray);
		return toReturn;
	}

	/**
	 * Reads every ImpactDefinition row with no filter, so attributeID only names the key. For id
	 * 1234 the result is {"udf_pickref_1234":[{"id":...,"name":...}]}.
	 */
	private JSONObject getBusinessImpact(Long attributeID) throws Exception{
		JSONObject toReturn = new JSONObject();
		JSONArray jArray = new JSONArray();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ImpactDefinition"));
		sql.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null&&dObj.containsTable("ImpactDefinition")) {
			Iterator itr = dObj.getRows("ImpactDefinition");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("id",row.get("IMPACTID"));
				jObj.put("name",row.get("NAME"));
				jArray.put(jObj);
			}
		}
		toReturn.put("udf_pickref_"+attributeID, jArray);
		return toReturn;
	}
	
}
