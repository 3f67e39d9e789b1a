package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil
{
	private static Logger logger=Logger.getLogger(WOTemplateUtil.class.getName());

	protected static final List<String> REQUEST_TEMPLATE_TABLE_NAMES;

	private static WorkOrderUtil woUtil = null;

	public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, String from, boolean fromFAFR) throws Exception{
		long startTime,endTime;
		startTime=System.nanoTime();
		String reqTemplate="";
		Long requestTemplateID=null;
		// A call counts as FAFR when the URI contains "FieldFormRule" or the action parameter is
		// "getFieldJson". The outer null check guards both tests.
		Boolean isFAFR = request != null && (request.getRequestURI() != null && request.getRequestURI().contains("FieldFormRule") || "getFieldJson".equalsIgnoreCase(request.getParameter("action")));
		logger.log(Level.FINE,"in getTemplateFieldDetails >> requestTemplate:{0} userType:{1}",new Object[]{requestTemplate,user});
		if (fromFAFR) {
			isFAFR = true;
		}
		// These thread-local flags are set only for a live request that is not FAFR, and they are
		// removed again just before the normal return.
		if (request != null && !fromFAFR) {
			APIContext.getThreadLocal().put("isFromRequestForm", true);
			APIContext.getThreadLocal().put("ignore_operation", true);
		}
		if(requestTemplate != null && !requestTemplate.equals(""))
		{
			try
			{
				// A non-numeric template value is caught below and used as the template name. Its
				// id is then looked up by that name.
				requestTemplateID = new Long(requestTemplate.toString());

				boolean isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);

				// "Default Service Item" is always routed as a service template. Its fields are
				// also rebuilt on every call further down, because the cache check is skipped for
				// it.
				if("Default Service Item".equals(getTemplateName(requestTemplateID))) {
					isServiceTemplate = true;
				}

				// Id -1 is the global FAFR scope and is never handed to the other template util.
				if(requestTemplateID != -1) {
// A service template is handled by service utils, a plain template by request utils.
// In MSP/SCP the instance may be forwarded to a subclass implementing the same method.
					if (isServiceTemplate && (getClass().getName().equals("com.adventnet.servicedesk.utils.WOTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && getClass().getName().equals("com.adventnet.servicedesk.utils.MSPWOTemplateUtil")))) {
						return ServiceTemplateUtil.getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					} else if(!isServiceTemplate && (getClass().getName().equals("com.calvodex.servicedesk.utils.ServiceTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && getClass().getName().equals("com.calvodex.servicedesk.utils.MSPServiceTemplateUtil")))) {
						return getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}
				}

				// For -1 the name becomes "global_fafr". It is reset to "" before the customizer
				// data is loaded.
				reqTemplate = getTemplateName(requestTemplateID);
				if (requestTemplateID == -1) {
					reqTemplate = "global_fafr";
				}
			}catch(NumberFormatException nfe){
				reqTemplate=requestTemplate.toString();
			}catch (Exception ue){
				logger.log(Level.SEVERE,"UnKnown exception in getTemplateFieldDetails :{0}  {1}", new Object[]{requestTemplate, ue});
			}
		}else{
			reqTemplate=	"Default Request";
		}
		logger.log(Level.FINE,"reqTemplate is {0}",reqTemplate);
		// The id is still null when a name was passed or parsing failed, so it is resolved from
		// the name.
		if(requestTemplateID == null)
			requestTemplateID = getTemplateId(reqTemplate);

// The SDP cache is one per template per user type (requester vs technician) and is
// kept across requests. The suffix keeps both variants cached independently.

		String usr;
		// Any user value other than "requester", including null, is cached under the technician
		// variant.
		if("requester".equalsIgnoreCase(user))
			usr = "_REQ";
		else
			usr = "_TCH";
		// For example, template 5, a requester and a FAFR call give
		// "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ_FAFR".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_" + requestTemplateID.toString() + usr;

// Template id -1 is the global FAFR scope; its cache key is taken from the module
// parameter, or a static key when there is no request.

		if(requestTemplateID == -1){
			if(request != null){
				// The module parameter is appended as-is, so a missing parameter yields
				// "..._null_TCH" or "..._null_REQ".
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+request.getParameter("module")+usr;
			}else{
				cacheName  = "REQUEST_TEMPLATE_FIELD_DETAILS_SERVICE"+usr;
			}
		}

		if(isFAFR){
			cacheName += "_FAFR";
		}

		logger.log(Level.FINE,"getting templateFieldDetails from cache {0}", cacheName);

		Long serviceId = null;
		try
		{
			// A serviceId parameter takes precedence over the template's parent service. A
			// non-numeric value throws here, which skips the parent lookup and leaves serviceId
			// null.
			if(request != null)
      {
				String serviceIdStr = request.getParameter("serviceId");

				if(serviceIdStr != null) {
					serviceId = new Long(serviceIdStr);
				}
      }

			if(serviceId == null && requestTemplateID != -1) {
				serviceId =  getParentService(requestTemplateID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception @ getTemplateFieldDetails(...) - {0}", e);
		}

// getTemplateFieldDetails() does not take the service id as an argument, so it is
// passed on to the field loaders through SDPThreadLocal.

		if(serviceId != null || requestTemplateID == -1){
			HashMap temp = new HashMap();
			temp.put("SERVICEID", serviceId);
			SDPThreadLocal.set(temp);
		}

		// An empty cached list is treated as a miss and rebuilt.
		ArrayList fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName, REQUEST_TEMPLATE_TABLE_NAMES, false);
		if (fields == null || fields.size() == 0 || "Default Service Item".equals(reqTemplate)){
			logger.log(Level.FINE,"Creating {0} Cache form scratch for template {1}", new Object[]{cacheName,requestTemplateID});
            // The build order matters: default fields, then UDF fields, then default values, then
            // constraints. Only then are requester-only removals applied.
            fields = new ArrayList(25);
            fields.addAll(getDefaultFields());
            logger.log(Level.FINE,"getTemplateFieldDetails >>  default field size {0} fields are :{1}",new Object[]{fields.size(), fields});
						// FAFR loads the same UDF tables and differs only in the isFAFR flag
						// passed to the loader.
						if(isFAFR){
							fields.addAll(getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false), true));
						} else {
							fields.addAll(getUDFFields());
						}
			logger.log(Level.FINE,"getTemplateFieldDetails >>  total field size {0}",fields.size());
				if (requestTemplateID == -1 && reqTemplate.equals("global_fafr")) {
					reqTemplate = "";
				}
				DataObject fcDO = getCustomizerDataForTemplate(reqTemplate);
				setTemplateDefaultValues(fields, reqTemplate, fcDO);
				setFieldConstraints(fields, reqTemplate, user, fcDO);

				if("requester".equalsIgnoreCase(user))
				{
					fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
				}
				logger.log(Level.FINE,"adding templateFieldDetails to cache {0}",cacheName);
				// ArrayList.clone is shallow, so the cache shares the FieldDetail objects. That
				// sharing is why each one is cloned again below before it is changed.
				CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), REQUEST_TEMPLATE_TABLE_NAMES);
			}

			// As the pick list values are getting added for UDF fields, that change will affect the template in the cache.
			// To avoid problems in the cache, we do a clone of all the fields instead of caching the same.
		ArrayList clonedFields = new ArrayList(fields.size());
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fdIter.next();

			FieldDetail fdCloned = (FieldDetail) fd.clone();
			switch(fdCloned.getName())
			{
				case "TECHNICIANID":
				case "SITEID":
				case "GROUPID":
					// Technician, site and group choices are computed per call and never stored in
					// the cache.
					addSGTAllowedValuesForFeildDetails(fdCloned, isFAFR);
					break;
				case "STATUSID":
					// With a request, status choices come from statusDefinitionFGA, given the id
					// of the "Open" status. Without one, the plain status definition is used.
					if(request != null){
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"))));
					}else{
						fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinition()));
					}
				break;
				case "MODEID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().modeDefinition()));
				break;
				case "LEVELID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().levelDefinition()));
				break;
				case "PRIORITYID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().priorityDefinition()));
				break;
				case "CATEGORYID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().categoryDefinition()));
				break;
				case "REQUESTTYPEID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
				break;
				case "IMPACTID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
				break;
				case "URGENCYID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
				break;
				case "SERVICE":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
				break;
				case "CONFIGURATION_ITEMS":
					if (!HdServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
					continue;
				break;
			}
			String type=fdCloned.getType();
			// This runs after the switch. An option-type field without an href URL therefore gets
			// its allowed values from its own options, replacing any set above.
			if ((type.equals("Pick List") || type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")) && fd.getHrefURL().isEmpty())
			{
				fdCloned.setAllowedValues(getOptionAllowedValues(fdCloned));
			}

			// MSP/SCP adjustments apply only to technician views of a real template, never to the
			// global scope.
			if(ServiceDeskUtil.isMSPOrSCP() && requestTemplateID != -1)
			{
				if(!"requester".equalsIgnoreCase(user)) {
					modifyFieldDetails(fdCloned);
				}
			}

			clonedFields.add(fdCloned);

		}
		APIContext.getThreadLocal().remove("isFromRequestForm");
		APIContext.getThreadLocal().remove("ignore_operation");
		return clonedFields;
	}

	protected void setTemplateDefaultValues(ArrayList fields,String reqTemplate,DataObject fcDO) throws Exception
	{
		// The ColumnAliases lookup is restricted to the UDF tables in this list.
		String[] s = RequestUDFUtil.getInstance().getUDFTableList(false, false, true, false).toArray(new String[0]);
		Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),s,8);
		setTemplateDefaultValues(fields, reqTemplate, fcDO, gdcr);
	}

	/**
	 * 
	 * @param fields FieldDetails for all the fields
	 * @param reqTemplate Template name
	 * @param fcDO DataObject for Form_Customizer and RequestTemplate_Fields
	 * @param udfTableCrit Criteria for selecting the UDF tables whose default values are used
	 * @throws Exception
	 */
	protected void setTemplateDefaultValues(ArrayList fields,String reqTemplate,DataObject fcDO, Criteria udfTableCrit) throws Exception
	{
		Object defValue=null;
        DataObject rtDO=null;
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO =getCustomizerDataForTemplate(reqTemplate);
		}
        if(fcDO.containsTable("RequestTemplate_Fields")){
            rtDO = fcDO;
        }
        else{
            SelectQuery sql = getRequestTemplateSQL(reqTemplate);
            rtDO=DataAccessUtil.getInstance().get(sql);
        }
        DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases", udfTableCrit);
        logger.log(Level.FINE,"rtDO : {0}",rtDO);
        Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
		 	FieldDetail fd = (FieldDetail) fldIter.next();
			String fldName = fd.getName();
			Long udf_id		= fd.getColumnAliasId();
			String defValTable = null;
			String columnName = null;
			if (fd.getIsUDF())
			{
				columnName = fd.getName();
				fldName = fd.getDisplayName();
            }
            else
            {
				defValTable = "RequestTemplate_Fields";
				columnName = fd.getName();
				// A system field's name is lowercased and cut at its first "id", e.g. "PRIORITYID"
				// becomes "priority". Here it is used only for logging.
				fldName = fd.getName().toLowerCase();
				int idx = fldName.indexOf("id");
				fldName = (idx>=0) ? fldName.substring(0,idx) : fldName;
			}
			try
			{
				if (fd.getIsUDF())
				{
					// UDF defaults come from the Form_Customizer row keyed by the dynamic field
					// name. The column-alias default is used only when that lookup returns null.
					String api_key = getDynamicFieldName(fd.getType(), udf_id);
					Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),api_key, 0);
					defValue = fcDO.getValue("Form_Customizer","DEFAULT_VALUE",fldCrit);
				}
				else
				{
					if("SERVICE".equals(columnName))
					{
						// System defaults are read from the template's RequestTemplate_Fields row
						// without a filter, and the service default is stored as SERVICEID.
						defValue = rtDO.getValue(defValTable, "SERVICEID",(Criteria)null);
						//service can be null
	                }
					else if("STATUSID".equals(columnName))
					{
						defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
						// A stored status that is not a current status definition falls back to
						// "Open".
						if (!woUtil.getInstance().statusDefinition().containsKey(defValue))
						{
                            defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
                        }
					}
					else if("APPROVERS".equals(columnName))
					{
						defValue = "";
                    }
                    else
                    {
						defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
					}
				}
				logger.log(Level.FINE,"setTemplateDefaultValues >>> fieldName: {0} default value: {1}",new Object[]{fldName,defValue});                                
				// Date/Time UDF defaults are normalised to a numeric string, while 0 and -1 are
				// left unchanged. A non-numeric value throws, and the field keeps its earlier
				// value.
				if(defValue != null && !defValue.equals("") && fd.getIsUDF() && fd.getType().equalsIgnoreCase("Date/Time") && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1")))
				{
					Long date =new Long(defValue.toString());
					defValue = ""+date.longValue();
				}
				if(defValue==null && fd.getIsUDF())
				{
				    Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), udf_id, 0));
                    logger.log(Level.FINE,"setTemplateDefaultValues >>> new Crieria is {0}",newCR);
                    defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",newCR);
				}
				fd.setValue(defValue);
				fd.setDefaultValue(defValue);
			}
			catch(Exception er)
			{
			    // Failures for these four columns are ignored without logging.
			    if (columnName.equals("REQUESTERDETAILS") || columnName.equals("REQUESTER_NAME") || columnName.equals("SPACEID") || columnName.equals("CONFIGURATION_ITEMS")) {

			    } else {
                    logger.log(Level.SEVERE,"Exception fetching default value for " + columnName,er);
                }
			}
		}
	}

	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception
	{
		setFieldConstraints(fields,reqTemplate,user,null);
	}
	/**
	 * Applies the customizer's mandatory, editable and viewable flags and the position to each
	 * field. Requesters get INDEX_REQ, everyone else INDEX_TECH.
	 */
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user,DataObject fcDO) throws Exception
	{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){

		fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
		 	FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName=null;

			if (fd.getIsUDF())
			{
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}
			else
			{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if (idx >= 0)
				{
					fieldName = fieldName.substring(0,idx);
				}
			}
			// The key is built the same way as in setTemplateDefaultValues, e.g. "STATUSID"
			// becomes "status".
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName, 0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			Boolean mand=false, edit=true, view=true;
			Integer pos=-1, rid=-1, cid=-1;
			if(mevRow !=  null)
			{
				mand =(Boolean)mevRow.get("MANDATORY");
				edit =(Boolean)mevRow.get("EDIT");
				view =(Boolean)mevRow.get("VIEWABLE");
				if(user !=null && user.toLowerCase().equals("requester"))
				{
					pos  =(Integer)mevRow.get("INDEX_REQ");
				}
				else
				{
					pos  =(Integer)mevRow.get("INDEX_TECH");
				}

			}else{
				logger.log(Level.SEVERE,"FORM_CUSTOMIZER entry is null for the field :: {0}",fieldName);
				// Without a customizer row, title and status become mandatory at position 10 and
				// description becomes optional at position 10. Every other field stays optional,
				// editable and viewable at -1.
				if(fieldName.equals("title")||fieldName.equals("description")||fieldName.equals("status")){
					mand = true;
					edit = true;
					view = true;
					pos = 10;
					if(fieldName.equals("description")){
						mand = false;
					}
				}
			}
			// Null columns fall back to the same defaults. Row and column indexes are never read
			// from the row, so they always stay -1.
			if (mand!=null)
			{
				fd.setMandatory(mand);
			}
			else
			{
				fd.setMandatory(false);
			}

			if (edit!=null)
			{
				fd.setEditable(edit);
			}
			else
			{
				fd.setEditable(true);
			}

			if (view!=null)
			{
				fd.setViewable(view);
			}
			else
			{
				fd.setViewable(true);
			}
			if (pos!=null)
			{
				fd.setPosition(pos);
			}
			else
			{
				fd.setPosition(-1);
			}
			if (rid!=null)
			{
				fd.setRowIndex(rid);
			}
			else
			{
				fd.setRowIndex(-1);
			}
			if (cid!=null)
			{
				fd.setColumnIndex(cid);
			}
			else
			{
				fd.setColumnIndex(-1);
			}
		}
	}

	/**
	 * Keeps only fields whose customizer INDEX_TECH is 0 or more. A field with no customizer row
	 * or a null index is dropped.
	 */
	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user,DataObject fcDO) throws Exception
	{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		// Removals go to a copy, so iterating the original list cannot fail. remove(fd) deletes
		// the first element equal to fd.
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName=null;

			if (fd.getIsUDF())
			{
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}
			else
			{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if (idx >= 0)
				{
					fieldName = fieldName.substring(0,idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName, 0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			Integer pos=-1;
			if(mevRow !=  null)
			{
				pos  =(Integer)mevRow.get("INDEX_TECH");
			}
			if(pos!=null && pos>=0)
			{
				continue;
			}
			else{
				posFields.remove(fd);
			}
		}
		return posFields;
	}

	public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) throws Exception
	{
		// The technician field set is filtered down to viewable fields. Removing from the clone
		// keeps the iteration over fields valid.
		ArrayList fields = getTemplateFieldDetails(request,reqTemplate,"technician");
		ArrayList reqFields  =(ArrayList) fields.clone();
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fldIter.next();
			if(!fd.getViewable())
			{
				reqFields.remove(fd);
			}
		}
		logger.log(Level.FINE,"reqFields : {0}",reqFields);
		return reqFields;
	}

	public ArrayList getUDFFields() throws Exception
	{
		return getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false), false);
	}

	public ArrayList getUDFFields(ArrayList<String> udfTables, Boolean isFAFR) throws Exception
	{
		ArrayList udfFields = new ArrayList();
		for(String tableName : udfTables)
		{
			udfFields.addAll(getUDFFields(tableName, isFAFR));
		}
		return udfFields;
	}

	public ArrayList getTemplateSpecificQuestionFieldDetails(Long templateId) throws Exception {
		DataObject templateDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId,true);
		ArrayList associatedResourceFieldDetails=new ArrayList();
		Iterator columnAliasesIterator=templateDO.getRows("ColumnAliases");
		ArrayList<String> uniqueTables = new ArrayList<>();
		while(columnAliasesIterator.hasNext())
		{
			Row columnAliasesRow = (Row)columnAliasesIterator.next();
			String tableName = (String) columnAliasesRow.getString("TABLENAME");
			// Each UDF table is loaded once, in order of its first appearance among the
			// ColumnAliases rows.
			if(!uniqueTables.contains(tableName)){
				associatedResourceFieldDetails.addAll(getUDFFields(tableName, false));
				uniqueTables.add(tableName);
			}
		}
		return associatedResourceFieldDetails;
	}
}
