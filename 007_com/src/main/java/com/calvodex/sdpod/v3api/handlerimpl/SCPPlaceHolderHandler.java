/*
 * Hides the on_behalf_of, editor and shared_requesters placeholders from the query built by
 * getSelectQueryWithoutSelectColumns. It does this by ANDing a NOT IN condition on
 * PlaceHolders.NAME into the parent's query. The exclusion lives in a protected method, so a
 * subclass can override the list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

public class SCPPlaceHolderHandler extends PlaceHolderHandler
{
	public SCPPlaceHolderHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		Criteria oldCriteria = sql.getCriteria();
		// A null parent criteria would fail on and(), so the exclusion becomes the whole criteria
		// in that case.
		if (oldCriteria != null)
		{
			oldCriteria = oldCriteria.and(getExcludePlaceHoldersCriteria());
		}
		else
		{
			oldCriteria = getExcludePlaceHoldersCriteria();
		}
		sql.setCriteria(oldCriteria);

		return sql;
	}

	protected Criteria getExcludePlaceHoldersCriteria() throws Exception
	{
		ArrayList<String> placeHoldersToExclude = new ArrayList<String>();
		placeHoldersToExclude.add("on_behalf_of");
		placeHoldersToExclude.add("editor");
		placeHoldersToExclude.add("shared_requesters");
		// The list is rebuilt on every call and passed as an Object array for the NOT_IN match.
		Criteria criteria = new Criteria(Column.getColumn("PlaceHolders", "NAME"), placeHoldersToExclude.toArray(), QueryConstants.NOT_IN);
		return criteria;
	}
}
