/*
 * Serves assets linked to a user. Metadata requests are refused unless the request's transient
 * parentEntity value is user, and each metadata field has its href link stripped. Both the
 * single-record query and list filters are limited to Asset and Component resource types at
 * CITypeHierarchy CHILDLEVEL 1. List filters also pick current or past ownership through a
 * ResourceOwnerHistory.ENDTIME comparison with null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AssociatedAssetsHandler extends DefaultEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(AssociatedAssetsHandler.class.getName());

	public AssociatedAssetsHandler(Entity entity)
	{
		super(entity);
	}
	@SuppressWarnings("rawtypes")
	@Override
	protected JSONObject getMetaInfoFor( APIRequest apiRequest )
	    throws Exception
	{
	  JSONObject toReturn  = super.getMetaInfoFor(apiRequest);
	  
	  // A missing parentEntity also fails this check and raises error 4001.
	  String parentEntity = (String)apiRequest.getTransientValue("parentEntity");
	  if(!"user".equals(parentEntity))
	    {
	      throw new SDPAPIException("sdp.common.url.invalid.param", 4001);
	    }
	  if(!toReturn.isNull("fields"))
	    {
	      JSONObject fields = (JSONObject)toReturn.get("fields");
	      Set keySet = fields.keySet();
	      // Keys are copied to an array first because the loop removes and re-adds entries in the
	      // same object it walks.
	      Object[] keys = keySet.toArray();
	      
	      for(int ind=0;ind < keys.length;ind++)
	        {
	          Object keyObj = keys[ind];
	          String key = keyObj.toString();
	          JSONObject  field = fields.optJSONObject(key);
	          
	          if(field != null && !field.isNull("href"))
	            {
	              field.remove("href");
	            }  
	          fields.remove(key);
	          fields.put(key,field);
	        }
	      
	      toReturn.remove("fields");
	      
	      toReturn.put("fields", fields);
	    }
		
		return toReturn;
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
    SelectQuery sql = super.getSelectQueryForEntityGet(id); 
    ArrayList<String> list = new ArrayList<String>();
		list.add("Asset");
		list.add("Component");
		// The inherited query may or may not carry criteria, so the type filter either becomes the
		// whole criteria or is ANDed onto it.
		Criteria cri = sql.getCriteria();
		if(cri == null)
			{
				cri = new Criteria(Column.getColumn("ResourceType", "TYPE"),list.toArray(),8);
			}
			else
			{
				cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"),list.toArray(),8));
			}
		// The CHILDLEVEL 1 limit is added in every case, after the type filter is in place.
		cri = cri.and(new Criteria(Column.getColumn("CITypeHierarchy","CHILDLEVEL"),1L,0));
		sql.setCriteria(cri);
	 return sql;
	}
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		String filterName = input.getFilterName();
		// The fetch_previously_owned_assets filter compares ENDTIME with null using code 1; any
		// other or absent filter name uses code 0, so every list gets one of the two.
		if(filterName != null && "fetch_previously_owned_assets".equals(filterName))
			{
				if(cri != null){
					cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 1));
				}
				else{
					cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 1);
				}
			}
			else{
				if(cri != null){
					cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
				}
				else{
					cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0);
				}
			}
			
		// These are the same type and hierarchy limits as the single-record query, so list and get
		// results cover the same resource types.
		ArrayList<String> list = new ArrayList<String>();
		list.add("Asset");
		list.add("Component");
		if(cri != null)
			{
				cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), list.toArray(), 8));
			}
			else
			{
				cri = new Criteria(Column.getColumn("ResourceType", "TYPE"), list.toArray(), 8);
			}
			cri = cri.and(new Criteria(Column.getColumn("CITypeHierarchy","CHILDLEVEL"),1L,0));
		return cri;
	}
	
	
}
