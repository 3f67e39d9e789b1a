/*
 * Holds mutable per-operation state for a lifecycle workflow: the module, template associations
 * and ids, the response, history rows and several skip flags, read and written through plain
 * accessors. setLifeCycleModule turns partial module input into an object carrying both id and
 * name. History rows collect in a DataObject that is created only when the first row arrives.
 * toMap and toString reflect over the declared fields to dump the current state.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleTransientObject
{
	private static Logger logger = Logger.getLogger(LifeCycleTransientObject.class.getName());
	public LifeCycleTransientObject()
	{
	}


	/**
	 * Empty by default and public, so callers read and replace it directly instead of through
	 * accessors.
	 */
	public Optional<Function> transactionFailureFunction = Optional.empty();

	@Override
	public String toString()
	{
		// toMap also picks up the static logger, because getDeclaredFields includes static fields,
		// so it is dropped before printing.
		HashMap transMap = toMap();
		transMap.remove("logger");
		transMap.remove("oldDataObject");
		return transMap.toString();
	}

	/**
	 * Maps each declared field name, private and static ones included, to its value on this
	 * instance. If reading a field throws, the error is logged and the fields added before it are
	 * still returned.
	 */
	public HashMap toMap()
	{
		HashMap transMap = new HashMap();
		try
		{
			for (Field field : LifeCycleTransientObject.class.getDeclaredFields())
			{
				transMap.put(field.getName(), field.get(this));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception occured while converting LifeCycleTransientObject to HashMap");
			e.printStackTrace();
		}
		return transMap;
	}


	private JSONObject lifeCycleModule = null;

	/**
	 * Requires setLifeCycleModule to have stored a module first; otherwise lifeCycleModule is null
	 * and this call throws.
	 */
	public String getLifeCycleModuleName()
	{
		return lifeCycleModule.getString("name");
	}

	/**
	 * With both keys the given name is kept; with only a name the id is looked up; with only an id
	 * the name is looked up. A null module, or one with neither key, leaves the current value
	 * unchanged.
	 */
	public void setLifeCycleModule(JSONObject module) throws Exception
	{
		if(module != null)
		{
			if (module.has("name") && module.has("id"))
			{
				this.lifeCycleModule = EntityBeanUtil.getTempObject("module",module.getLong("id"));
				this.lifeCycleModule.put("name",module.getString("name"));
			}
			else if (module.has("name"))
			{
				Long id = WorkFlowRuleUtil.getModuleId(module.getString("name"));
				JSONObject modObj = EntityBeanUtil.getTempObject("module",id);
				modObj.put("name",module.getString("name"));
				this.lifeCycleModule = modObj;
			}
			else if (module.has("id"))
			{
				JSONObject modObj = EntityBeanUtil.getTempObject("module",module.getLong("id"));
				String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
				modObj.put("name",name);
				this.lifeCycleModule = modObj;
			}
		}
	}

	private JSONArray templateAssociations = null;

	public JSONArray getTemplateAssociations()
	{
		return templateAssociations;
	}

	public void setTemplateAssociations(JSONArray templateAssociations)
	{
		this.templateAssociations = templateAssociations;
	}

	private String convenienceOperation = null;

	public String getConvenienceOperation()
	{
		return convenienceOperation;
	}

	public void setConvenienceOperation(String convenienceOperation)
	{
		this.convenienceOperation = convenienceOperation;
	}

	/**
	 * The getter returns the stored list itself, so callers can add to it in place; the setter
	 * replaces the reference.
	 */
	private ArrayList<Long> templateIds = new ArrayList<Long>();

	public ArrayList<Long> getTemplateIds()
	{
		return this.templateIds;
	}

	public void setTemplateIds(ArrayList<Long> templateIds)
	{
		this.templateIds = templateIds;
	}

	private EntityOrRelationshipResponse response = null;

	public EntityOrRelationshipResponse getResponse()
	{
		return response;
	}

	public void setResponse(EntityOrRelationshipResponse response)
	{
		this.response = response;
	}

	private Boolean skipTemplateAssociationOperation = false;

	public Boolean getSkipTemplateAssociationOperation()
	{
		return skipTemplateAssociationOperation;
	}

	public void setSkipTemplateAssociationOperation(Boolean skipTemplateAssociationOperation)
	{
		this.skipTemplateAssociationOperation = skipTemplateAssociationOperation;
	}

	private JSONObject metainfo = null;

	public JSONObject getMetainfo()
	{
		return metainfo;
	}

	public void setMetainfo(JSONObject metainfo)
	{
		this.metainfo = metainfo;
	}

	private Long lifeCycleId = null;

	public void setLifeCycleId(Long lifeCycleId)
	{
		this.lifeCycleId = lifeCycleId;
	}

	public Long getLifeCycleId()
	{
		return lifeCycleId;
	}

	private DataObject historyDO = null;

	/**
	 * getHistoryDO stays null until the first row is added. A failure in creating the DataObject
	 * or in addRow is logged without the exception and is not rethrown, so the row is dropped.
	 */
	public void addRowToHistoryDO(Row historyRow)
	{
		try
		{
			if (historyDO == null)
			{
				this.historyDO = ResourcesUtil.getInstance().constructDataObject();
			}
			this.historyDO.addRow(historyRow);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error while adding history row");
		}
	}

	public DataObject getHistoryDO()
	{
		return historyDO;
	}

	/**
	 * Kept as a primitive, so setSkipHistory(null) throws NullPointerException on unboxing, and
	 * the getter never returns null.
	 */
	private boolean skipHistory = false;

	public void setSkipHistory(Boolean skipHistory)
	{
		this.skipHistory = skipHistory;
	}

	public Boolean getSkipHistory()
	{
		return skipHistory;
	}

	private JSONObject detailsJson = null;

	public void setDetailsJson(JSONObject detailsJson)
	{
		this.detailsJson = detailsJson;
	}

	public JSONObject getDetailsJson()
	{
		return this.detailsJson;
	}

	private String lifeCycleEntityName = "lifecycle";

	public String getLifeCycleEntityName()
	{
		return this.lifeCycleEntityName;
	}

	public void setLifeCycleEntityName(String lifeCycleEntityName)
	{
		this.lifeCycleEntityName = lifeCycleEntityName;
	}

	private String ruleKey = "";

	public String getRuleKey()
	{
		return this.ruleKey;
	}

	public void setRuleKey(String ruleKey)
	{
		this.ruleKey = ruleKey;
	}
	private Optional<Object> reqFieldUpdateSite = Optional.empty();

	public Optional<Object> getReqFieldUpdateSite()
	{
		return reqFieldUpdateSite;
	}

	/**
	 * Optional.ofNullable turns a null argument into an empty Optional, so a null is never stored.
	 */
	public void setReqFieldUpdateSite(Object reqFieldUpdateSite)
	{
		this.reqFieldUpdateSite = Optional.ofNullable(reqFieldUpdateSite);
	}


}
