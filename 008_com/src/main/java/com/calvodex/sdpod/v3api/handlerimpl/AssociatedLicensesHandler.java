/*
 * Lists software licenses associated with a user and works only on IT helpdesk portals.
 * Authorization throws error 4002 on any other portal, even after the inherited check passes.
 * Metadata is refused unless the request's parentEntity is user, and each field has its href link
 * stripped. List filtering compares SoftwareInfo.LICENSEID with null using code 1. Each returned
 * row has its license type's display name filled in from SoftwareLicenseTypes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AssociatedLicensesHandler extends DefaultEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(AssociatedLicensesHandler.class.getName());
	
	public AssociatedLicensesHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override	
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// The inherited check runs first, so its exceptions surface before the portal check. Its
		// result is returned only when the portal is an IT helpdesk.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		if (!MDHSettings.getInstance().isITHelpdesk()) {
			throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
		}
		return isAuthorized;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected JSONObject getMetaInfoFor( APIRequest apiRequest )
	    throws Exception
	{
	  JSONObject toReturn  = super.getMetaInfoFor(apiRequest);
	  
	  String parentEntity = (String)apiRequest.getTransientValue("parentEntity");
	  if(!"user".equals(parentEntity))
	    {
	      throw new SDPAPIException("sdp.common.url.invalid.param", 4001);
	    }
	  if(!toReturn.isNull("fields"))
	    {
	      JSONObject fields = (JSONObject)toReturn.get("fields");
	      Set keySet = fields.keySet();
	      // Keys are copied first so that entries can be removed and re-added while looping.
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
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		// The LICENSEID condition is ANDed onto any inherited filter, or stands alone when there
		// is none.
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
			if(cri != null){
				cri = cri.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1));
			}
			else{
				cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
			}
		return cri;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray resultArray = super.converToJSONArray(apiRequest, query, listInfo);
		// Each row must hold a software_license object whose license_type object carries a numeric
		// id. That id drives one SoftwareLicenseTypes lookup per row.
		for(int i=0;i<resultArray.length();i++){
			JSONObject jsonObj = (JSONObject) resultArray.get(i);
			if(jsonObj!= null){
				JSONObject swLicense = (JSONObject) jsonObj.get("software_license");
				JSONObject licenseType = (JSONObject) swLicense.get("license_type");
				Long licenseTypeId = licenseType.getLong("id");
				DataObject licenseObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0));
				if(licenseObj != null){
					// The first matching row's DISPLAYNAME is written as license_type.name. For
					// example, a row whose license type id is 3 gains the display name stored for
					// type 3.
					Row licenseRow = licenseObj.getFirstRow("SoftwareLicenseTypes");
					String licenseTypeName = (String) licenseRow.get("DISPLAYNAME");
					licenseType.put("name", licenseTypeName);
					swLicense.put("license_type", licenseType);
					jsonObj.put("software_license", swLicense);
				}
			}
			// Rows are changed in place, so writing each one back at the same index keeps the
			// array order.
			resultArray.put(i, jsonObj);
		}
		return resultArray;
	}
}
