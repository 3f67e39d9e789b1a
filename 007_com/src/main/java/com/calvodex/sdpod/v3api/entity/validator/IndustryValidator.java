/*
 * Validates industry records on top of the base entity validation. An add must carry a name; an
 * update checks the name only when it appears in the diff. Both reject blank names and names that
 * match an existing industry without regard to case. The only exception is when the match is the
 * industry being updated.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import java.util.Map;

public class IndustryValidator extends DefaultEntityValidator
{
	public IndustryValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// The base validation runs first, and a false result returns at once without the industry
		// checks.
		boolean returnValue  = super.validate(diff, currentBean, apiRequest);
		if(!returnValue)
		{
			return false;
		}
		if(apiRequest.operation == EntityOperation.UPDATE)
		{
			validateIndustryBeanForUpdate(diff,currentBean,apiRequest);
		}
		else if(apiRequest.operation == EntityOperation.ADD)
		{
			validateIndustryBeanForAdd(currentBean,apiRequest);
		}
		return returnValue;
	}

	private void validateIndustryBeanForAdd(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
	{
		if(!currentBean.has("name"))
		{
			throw new SDPAPIException("sdp.api.validation.mandatory.notfound",new Object[] {"name"}, 4012, "name");
		}
		// Passing a null id means any name match counts as a duplicate.
		validateIndustryName(currentBean.getString("name"),null);
	}

	private void validateIndustryBeanForUpdate(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
			APIRequest apiRequest) throws Exception {
		
		if(diff.containsKey("name"))
		{
			validateIndustryName(currentBean.getString("name"),apiRequest.entityId);
		}
	}
	
	private void validateIndustryName(String name, Long id) throws Exception
	{
		// Trimming makes a name of only spaces fail with 4001.
		if("".equals(name.trim()))
		{
			throw new SDPAPIException("scp.industry.name.empty", 4001, "name");
		}
		checkForDuplicateIndustryName(name,id);		
	}

	private void checkForDuplicateIndustryName(String name, Long id) throws Exception {
		
		boolean isDuplicate =  false;
		// getAllIndustry is read as a map from Long id to name, and the loop stops at the first
		// case-insensitive match. For example, updating id 5 to "Retail" passes when "retail"
		// belongs to id 5 but fails with 4008 when it belongs to id 7.
		Iterator it = SCPAccountUtil.getInstance().getAllIndustry().entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			if(entry.getValue().toString().equalsIgnoreCase(name))
			{
				if(id!=null)
				{
					Long indId = (Long)entry.getKey();
					// A match on the industry's own id returns at once, so renaming only the
					// letter case of its own name passes.
					if(id.equals(indId))
						return;
					else
					{
						isDuplicate = true;
						break;
					}
				}
				else{
					isDuplicate = true;
					break;
				}
			}
		}

		if(isDuplicate)
		{
			throw new SDPAPIException("scp.industry.name.duplicate", 4008, "name");
		}
	}
}
