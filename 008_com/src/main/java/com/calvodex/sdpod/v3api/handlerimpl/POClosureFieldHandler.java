/*
 * Limits the Close_Mandatory listing to purchase additional fields. Every query is restricted to
 * FIELD_NAME values taken from POUtil's purchase additional field names, read after
 * checkForAdditionalFieldChange on each scoping call. A search on the name field is translated
 * from display aliases in ColumnAliases to column names before filtering FIELD_NAME. Searches on
 * other fields, or without search_criteria, go to the superclass.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class POClosureFieldHandler extends DefaultEntityHandler{

	public POClosureFieldHandler(Entity entity) {
		super(entity);
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		POUtil.getInstance().checkForAdditionalFieldChange();
		
		HashMap fields= null;
		Criteria cri = null;
		Criteria c1 = query.getCriteria();
		try{
			fields = POUtil.getInstance().getPurchaseAdditionalFieldNames();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The keys of the field-name map become the allowed FIELD_NAME values, and this condition
		// is ANDed onto any existing criteria.
		cri = new Criteria(new Column("Close_Mandatory", "FIELD_NAME"), fields.keySet().toArray(), 8);
		if(c1 != null)
		{
			c1 = c1.and(cri);
		}
		else
		{
			c1 = cri;
		}
		query.setCriteria(c1);
	}
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		if(input != null && input.getListInfo().has("search_criteria")){
			JSONObject listInfo = input.getListInfo();
				
			// Only the first entry in search_criteria is read; any further entries are ignored.
			JSONObject searchObj = listInfo.optJSONArray("search_criteria").optJSONObject(0);
			
			String field = searchObj.optString("field");
			if(field.equals("name"))
			{
				JSONArray values = searchObj.optJSONArray("values");
				String condition = searchObj.optString("condition");
				ArrayList<String> listdata = new ArrayList<String>();
				JSONArray jArray = values;
				if(jArray != null)
				{
					for(int i = 0 ; i < jArray.length() ; i++)
					{
						listdata.add(jArray.optString(i));
					}
				}
				ArrayList fieldNames = new ArrayList();
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				Criteria c1 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields", 0);
				Criteria c2 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "UDF_COST*", 1);
				Criteria c3 = null;
				// With condition like, each non-null value is trimmed and wrapped in asterisks as
				// an ALIASNAME criterion, and these are ORed, so values abc and xy give two
				// alternatives. Any other condition matches ALIASNAME against the whole value
				// list.
				if("like".equalsIgnoreCase(condition)){
					for(int i=0;i < listdata.size();i++){
						String search_input = listdata.get(i);
						if(search_input != null){
							Criteria c = new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"),"*"+search_input.trim()+"*",2,false);
							if(c3 == null){
								c3 = c;
							}
							else{
								c3 = c3.or(c);
							}
						}
					}
				}
				else{
					c3 = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), listdata.toArray(), 8);
				}
				// Aliases are looked up only where the PurchaseOrder_Fields and UDF_COST*
				// TABLENAME conditions and the value condition hold together.
				sql.setCriteria(c1.and(c2.and(c3)));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
				DataObject dobj = DataAccessUtil.getInstance().get(sql);
				if(dobj.containsTable("ColumnAliases"))
				{
					Iterator dobItr = dobj.getRows("ColumnAliases");
					while (dobItr.hasNext())
					{
						Row doRow = (Row) dobItr.next();
						String fieldName = (String) doRow.get("COLUMNNAME");
						fieldNames.add(fieldName);
					}
				}
				// The COLUMNNAME of every matching alias row goes into the FIELD_NAME list; when
				// no row matches, that list is empty.
				return new Criteria(new Column("Close_Mandatory", "FIELD_NAME"), fieldNames.toArray(), 8);
			}
			else
			{
				return super.getSearchCriteria(input, query);
			}
			
		}
		else{
			return super.getSearchCriteria(input,query);
		}
	}
}
