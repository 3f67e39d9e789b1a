/*
 * Builds a criteria that leaves out component resource types whose ResourceType.TYPE matches the
 * given type names. getCommonCriteria first runs a query for matching ResourceType ids joined to
 * ComponentType and collects them. It then returns a ComponentType.RESOURCETYPEID criteria over
 * that id list, so the result reflects the database at call time.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;

public class AssetTypeHandler extends CachedEntityHandler
{
	public AssetTypeHandler(Entity entity)
	{
		super(entity);
	}
	public Criteria getCommonCriteria(String[] excludingTypes) throws Exception 
	{
		SelectQuery exclusingIds = new SelectQueryImpl(Table.getTable("ResourceType"));
		exclusingIds.addSelectColumn(Column.getColumn("ResourceType","RESOURCETYPEID"));
		
		exclusingIds.addJoin(new Join("ResourceType","ComponentType",
										new String[]{"RESOURCETYPEID"},
										new String[]{"RESOURCETYPEID"},2));
		exclusingIds.setCriteria(new Criteria(Column.getColumn("ResourceType", "TYPE"),excludingTypes,8));
		DataObject swDO = DataAccessUtil.getInstance().get(exclusingIds);
		// If no type matches, the id list stays empty and the returned criteria carries an empty
		// array.
		ArrayList<Long> excludedIds = new ArrayList<Long>();
		Iterator<Row> it = swDO.getRows("ResourceType");
		while(it.hasNext()){
			Row r = it.next();
			Long resid = (Long)r.get("RESOURCETYPEID");
			excludedIds.add(resid);
		}
		return new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"),excludedIds.toArray(), 9);
	}

}
