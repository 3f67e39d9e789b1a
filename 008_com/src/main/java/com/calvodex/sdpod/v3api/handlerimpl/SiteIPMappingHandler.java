/*
 * Narrows site-related queries for site-to-IP mappings. When another entity lists sites as allowed
 * values, sites that are deleted or already appear in SiteIPMapping are left out. When mappings
 * are listed, only rows whose site is not deleted are kept. Both overrides start from the parent
 * handler's criteria and AND their own condition onto it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SiteIPMappingHandler extends DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(SiteIPMappingHandler.class.getName());

	public SiteIPMappingHandler(Entity entity) {
		super(entity);
		
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntJSON, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception{
		// Stays null unless the referred entity is "site", so for any other entity a null baseCrit
		// is returned as null.
		Criteria siteIP = null;
		if("site".equals(referEnt.getName())) {
			SelectQuery subQuery= new SelectQueryImpl(Table.getTable("SiteIPMapping"));
			subQuery.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
			// The subquery yields every SITEID already mapped; the NOT_IN below uses it so each
			// site can be offered for only one mapping.
			DerivedColumn wsIDS= new DerivedColumn("SITEID", subQuery);
			siteIP = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false,QueryConstants.EQUAL);
			siteIP = siteIP.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"),wsIDS,QueryConstants.NOT_IN));
		}
		if(baseCrit!=null) {
			baseCrit = baseCrit.and(siteIP);
		}
		else {
			baseCrit=siteIP;
		}
		return baseCrit; 
	}
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		try {
			// With parent criteria present, the non-deleted check is placed directly on the
			// SiteDefinition column.
			if(cri !=null) {
				cri =cri.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false,QueryConstants.EQUAL));
			}
			else {
				// Without parent criteria, a subquery of non-deleted SiteDefinition ids filters
				// SiteIPMapping.SITEID with IN.
				SelectQuery subQuery= new SelectQueryImpl(Table.getTable("SiteDefinition"));
				subQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				subQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false,QueryConstants.EQUAL));
				DerivedColumn wsIDS= new DerivedColumn("SITEID", subQuery);
				cri= new Criteria(Column.getColumn("SiteIPMapping", "SITEID"),wsIDS,QueryConstants.IN);
			}		
			return cri;
		}
		catch(Exception e){
			e.printStackTrace();	
			throw new SDPAPIException(4004);
		}
	}
}
