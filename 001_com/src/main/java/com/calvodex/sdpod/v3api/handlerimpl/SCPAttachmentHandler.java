/*
 * Adds SCP handling of a boolean global filter on attachments. In MDH setups the search_criteria
 * context gets SCPAttachmentRuleValidator, which lets a global variable through rule validation.
 * When attachments are listed under an account or subaccount, getModifiedGlobalAttachmentQuery
 * turns that criterion into a condition on SDeskAttachment.HELPDESKID merged into the already
 * scoped query.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.SCPAttachmentRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPAttachmentHandler extends MSPAttachmentHandler
{
	protected static final Logger LOGGER = Logger.getLogger(SCPAttachmentHandler.class.getName());

	public SCPAttachmentHandler(Entity entity)
	{
		super(entity);
	}
	
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException
	{
		if (MDHSettings.getInstance().isMDHSetup() && "search_criteria".equals(ruleContext)) // Get RuleValidator depending on ruleContext, Not entity.
		{
			return new SCPAttachmentRuleValidator(entityForRule, currentBean, ruleContext);
		}
		// Outside that case the field argument is dropped and the three-argument parent lookup is
		// used.
		return super.getRuleValidatorInstance(entityForRule, field, currentBean);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception
	{
		// The inherited scoping runs first, so the global condition is merged into its criteria
		// rather than replacing them.
		super.applyScopingRulesForSelectQuery(query,apiRequest);

		Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
		if(parentEntity!=null)
		{
			String parentEntityName = parentEntity.getName();
			if("account".equalsIgnoreCase(parentEntityName) || "subaccount".equalsIgnoreCase(parentEntityName))
			{	
				getModifiedGlobalAttachmentQuery(query,apiRequest);
			}
		}
	}

	private void getModifiedGlobalAttachmentQuery(SelectQuery query,APIRequest apiRequest) throws Exception
	{
		JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
		// Only a search_criteria object whose field is global is handled. For example, a value of
		// true adds the comparator 0 test against null, and false adds the comparator 1 test. Any
		// other search criteria leave the query untouched.
		if(ServiceDeskUtil.isSCPLicense() && listInfo != null && listInfo.has("search_criteria"))
		{
			JSONObject searchcriteria  = listInfo.getJSONObject("search_criteria");
			if(searchcriteria.has("field"))
			{
				String field = searchcriteria.getString("field");
				if(field.equals("global"))
				{
					boolean global = searchcriteria.getBoolean("value");

					Criteria global_crit = null;

					if(global)
					{
						global_crit=new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, 0);

					}
					else
					{
						global_crit=new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, 1);
					}

					query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),global_crit));
				}
			}
		}
	}
}
