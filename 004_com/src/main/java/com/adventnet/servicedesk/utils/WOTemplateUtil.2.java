package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil.TemplateChangeType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills work order form fields from a template and its stored values, and trims field lists by
 * position, mode and viewability.
 */
public class WOTemplateUtil
{
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    
    /** 
     * This method sets the values of all the Field Details for a workorder.
     * 
     * @param fields The ArrayList of field details.
     * @param woID The Unique ID of the workorder.
     */     
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception
    {
        logger.log(Level.FINE, "in setWorkOrderValues for woID {0}. Field Size is {1}", new Object[]{woID, fields.size()});
        // When no DataObject is passed, the work order is fetched by woID.
        if(woPersonality == null){
        	
            logger.log(Level.FINE, "WO personality is null, hence fetching the object");
        	SelectQuery sql = getWorkOrderSQL(woID); 
        	woPersonality = DataAccessUtil.getInstance().get(sql);
		}
        boolean templateChanged=false;
        TemplateChangeType templateConversionType= TemplateChangeType.NONE;
        Object woTemplate=woPersonality.getValue("WorkOrder","TEMPLATEID",(Criteria)null);
        // Unboxing cast: the column must hold a Boolean.
        boolean isServiceTemplate=(Boolean)woPersonality.getValue("WorkOrder", "IS_CATALOG_TEMPLATE",(Criteria) null);
        Object statusID=woPersonality.getValue("WorkOrderStates", "STATUSID",(Criteria)null);
        logger.log(Level.FINE, "template passed: {0} workorder tmeplate in DB: {1}", new Object[]{requestTemplate, woTemplate});
        HashMap<String, FieldDetail> oldTemplateFieldsMap=new HashMap<String, FieldDetail>();
        // requestTemplate must be non-null. It is compared with the stored TEMPLATEID as text, so
        // "12" against a stored 12L counts as unchanged.
        if(!requestTemplate.equals(woTemplate.toString())){
        	templateChanged=Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
        	for(int fieldCount = 0; fieldCount < fields.size(); fieldCount++)
            {
                FieldDetail field = (FieldDetail)fields.get(fieldCount);
                // The lookup map is built from the same fields list this method walks, so a later
                // field with a duplicate name replaces an earlier one.
                oldTemplateFieldsMap.put(field.getName(),field);
            }
        	// Catalog status of the stored and requested templates gives one of four conversion
        	// types. A non-numeric requestTemplate throws NumberFormatException here.
        	boolean isNewTempIsServiceReq=ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.valueOf(requestTemplate));
            boolean isOldTempIsServiceReq=ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)woTemplate);
            if (isOldTempIsServiceReq){
            	templateConversionType=isNewTempIsServiceReq?TemplateChangeType.SERVICE_TO_SERVICE:TemplateChangeType.SERVICE_TO_INCIDENT;
            }
            else{
            	templateConversionType=isNewTempIsServiceReq?TemplateChangeType.INCIDENT_TO_SERVICE:TemplateChangeType.INCIDENT_TO_INCIDENT;
            }

        }
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        for (Iterator fdIter=fields.iterator();fdIter.hasNext() ; ) 
        {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
            if(fd.getIsUDF())
            {
            
                tableName.append(fd.getUDFTableName());
                columnName.append(fd.getUDFColName());
            }
            else{
                // For non-UDF fields, setTableColumn fills the buffers from the field name. Fresh
                // buffers per field keep one field's names out of the next.
                setTableColumn(tableName, columnName, fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is {0} tableName: {1}", new Object[]{fieldName, tableName});
         
            try {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria) null);
                if (columnName.indexOf("LAST_TECH_UPDATE")>=0){
                    value= SDUtil.getTimeAsString((Long)value, " ");
                }
                else if (value!=null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE")>=0 || columnName.indexOf("TIME")>=0) && !(value.equals(new Long("0"))) && !(value.equals(new Long("-1")))){
                    Long date = (Long)value;
                    value = date.longValue() + ""; //No I18N
                }

                // Turns the &#39; entity in the display name back into an apostrophe.
                if (fieldName.equals("RESPONDEDTIME")){
                	String respondedTime = (String)fd.getDisplayName();
                	if(respondedTime.contains("&#39;")){
                		respondedTime = respondedTime.replaceAll("&#39;","'");
                		fd.setDisplayName(respondedTime);
                	}
                }
                // CIID is handled only when a request is present. The value becomes the list of
                // associated asset maps and the display is their names joined by commas, so A and
                // B give "A,B". An empty or null list leaves the column value in place.
                if("CIID".equals(fieldName) && request != null){
                	ArrayList<HashMap<String,Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(new Long(woID), (request.getHeader("User-Agent")));
                	if(ciList != null && !ciList.isEmpty()){
                		value = ciList;
                		String dispVal = "";
                		StringBuffer buff = new StringBuffer();
                		for (HashMap<String,Object> itr : ciList) {
                			String ciName = (String)itr.get("ASSETNAME");
                			buff.append(ciName);
                			buff.append(",");
						}
                		if(buff.length()>0){
                			dispVal = buff.substring(0, buff.length()-1);
                		}
	                	fd.setDisplayValue(dispVal);
	                	fd.setListValues(null);
                	}
                }
                // After a template change, the order of these tests decides which value wins. A
                // valid template value, still in fd before setValue runs, is kept when there is no
                // same-named field, either field is not editable, the stored value fails
                // validation, or the field is SITEID. This check runs before the conversion rules,
                // so those cases keep the template value even in a cross-type conversion.
                if (templateChanged){
                	FieldDetail oldTemplateFieldDetail=oldTemplateFieldsMap.get(fieldName);
                	if(isValidTemplateFieldValue(fd,fd.getValue())&&(oldTemplateFieldDetail==null||!oldTemplateFieldDetail.getEditable()|| !fd.getEditable()||!isValidTemplateFieldValue(fd,value)||"SITEID".equals(fieldName))){
                		fieldValues.put(fd.getFormName(), fd.getValue());
                	}
                	else if(templateConversionType==TemplateChangeType.SERVICE_TO_INCIDENT && "SERVICE".equals(fieldName)){
                		fieldValues.put(fd.getFormName(), fd.getValue());
                	}
                	else if(templateConversionType==TemplateChangeType.SERVICE_TO_INCIDENT || templateConversionType==TemplateChangeType.INCIDENT_TO_SERVICE){
                		if("DUEBYDATE".equals(fieldName) || "FR_DUETIME".equals(fieldName)){
                			fd.setValue(0L);
                   			fieldValues.put(fd.getFormName(), 0L);
                		}
                    	else{
                    		fd.setValue(value);
                       		fieldValues.put(fd.getFormName(), value);
                    	}               			
                	}
                	else{
                		fd.setValue(value);
               			fieldValues.put(fd.getFormName(), value);
                	}
                }
                else{
                		fd.setValue(value);
                 		fieldValues.put(fd.getFormName(), value);               		
                }
            }
            catch(Exception se) {
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        //Override the dropdown values
        if(HdServiceDeskUtil.getInstance().getUserId() != null)
        {
	        for (Iterator fdIter=fields.iterator();fdIter.hasNext() ; ) 
	        {	
	            FieldDetail fd = (FieldDetail)fdIter.next();
	    		String fieldName = fd.getName();
	    		if(!fd.getIsUDF()){
		    		Object val = fieldValues.get(fd.getFormName());
                    logger.log(Level.FINE, "{0}:-----:{1}", new Object[]{fd.getName(), val});
	    			if(val != null){
	    				if(fieldName.equals("URGENCYID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("IMPACTID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("REQUESTTYPEID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("PRIORITYID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("LEVELID")){
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("MODEID")){
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("STATUSID")){ //No I18N
	    					Hashtable allowedStatuses = null;
	    					if(request!=null){
		    					allowedStatuses = WorkOrderUtil.getInstance().statusDefinitionFGA(request,new Long(val.toString()));
	    					}
	    					else{
	    						allowedStatuses = WorkOrderUtil.getInstance().statusDefinition();
	        					Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled"); //No I18N
                                Long statusId=Long.valueOf(val.toString());
	        					if(cancelStatusId != null && !cancelStatusId.equals(statusId)){
	    	        				if(!HdServiceDeskUtil.getInstance().getIsPending(statusId) || !ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) //No I18N
	    	        				{
	    	        					allowedStatuses.remove(cancelStatusId);
	    	        				}
	    	        			}
	    					}
                            ArrayList allowedStatusesInWorkFlow=null;
                            // An existing work order is loaded as the system user and its flow is
                            // used. A new one (woID null) uses the template's workflow with an
                            // empty bean. In both cases statusID is the WorkOrderStates value read
                            // at the start, not val.
                            if(woID!=null){
                                WorkOrder woBean=(WorkOrder)InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),new Long(woID)).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
                                Long wfID=woBean.getFlowID();
                                if(wfID!=null){
                                    allowedStatusesInWorkFlow=(ArrayList)RequestFlowBuilderUtil.getInstance().getValidStateIdsFromBuilder(woBean, (Long)statusID, null, wfID, true, null);
                                }
                            }
                            else{
                                Long wfID=RequestFlowBuilderUtil.getInstance().getWorkFlowIDFromTemplate(new Long(requestTemplate));
                                if(wfID!=null){
                                    allowedStatusesInWorkFlow=(ArrayList)RequestFlowBuilderUtil.getInstance().getValidStateIdsFromBuilder(EntityBeanObject.getNewBeanObject(Entity.getByName("request")), (Long)statusID, null, wfID, true, null);
                                }
                            }
	    					if(allowedStatusesInWorkFlow!=null){
                                // retainAll on the key set removes entries from the Hashtable
                                // itself.
                                allowedStatuses.keySet().retainAll(allowedStatusesInWorkFlow);
                            }
                            if(allowedStatuses != null) {
	    						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
	    					}
	    				}
						else if(fieldName.equals("CATEGORYID")){
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
						}
						else if(fieldName.equals("CLOSURECODEID")){
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
						}																	
						else if(!isServiceTemplate && fieldName.equals("SERVICE")){
	        				if(ServiceDeskUtil.getInstance().isMSPLicense()){
	        					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
	        				}else{
	        					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
	        				}
						}
						
	    			}
	    		}
	        }
        }
        return fieldValues;
    }
    
    /**
     * This method gets the fields to be present in a Form.
     * @param fields The fields which are in the template.
     * @param mode The mode in which the fields need to be present.
     * @param woID The Unique ID of the workorder.
     * @return ArrayList The ArrayList of field details needed for the mode.
     */
    protected ArrayList getRequiredFields(ArrayList fields,String mode, Long woID, DataObject woDO) throws Exception
    {
        logger.log(Level.FINE, "in getRequiredFields for mode {0}", mode);
        // This is a shallow copy. Removals touch only the copy, so iterating the original is safe,
        // but display values and renames below change the caller's FieldDetail objects.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        
        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent = true;
        if(woDO == null){
        	 userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else{
        	 if(woDO.containsTable("WorkOrder"))
         		userID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
        }
       
        FieldDetail fd ; 	
        while(fdIter.hasNext())
        {
            fd = (FieldDetail)fdIter.next();
            Integer pos=fd.getPosition();
            // Fields with a null or negative position are dropped in every mode. The checks below
            // apply only in view mode.
            if(pos==null||pos<0){//Fields without a position are dropped
                logger.log(Level.FINE, "getRequiredFields >> removing field {0}", fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if("view".equals(mode))
            {
                if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName))
                {
                    posFields.remove(fd);
                }
                else if ("CREATEDBYID".equals(fieldName)){
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("DEPTID".equals(fieldName))
                {
                    displayVal = (fd.getValue() == null)?"-":(HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue()));
                    fd.setDisplayValue(displayVal);
                }
                else if ("SLAID".equals(fieldName))
                {
                    displayVal = (fd.getValue() == null)?"-":(WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue()));
                    fd.setDisplayValue(displayVal);
                }
                else if ("TEMPLATEID".equals(fieldName))
                {
                    displayVal = getTemplateName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
            
                else if ("SUBCATEGORYID".equals(fieldName))
                {
                    Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long)null, (new Boolean(true)).booleanValue());
                    if (fd.getValue() != null)
                    {
                        displayVal = (String)hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                    
                }
                else if ("ITEMID".equals(fieldName))
                {
                    Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long)null, (new Boolean(true)).booleanValue());
                    if (fd.getValue() != null)
                    {
                        displayVal = (String)hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                    
                }
                else if ("GROUPID".equals(fieldName))
                {
                    // Renames the shared FieldDetail, so later lookups by the old name miss it.
                    fd.setName("QUEUEID"); //No I18N
                }
                else if ("TECHNICIANID".equals(fieldName))
                {
                    fd.setName("OWNERID"); //No I18N
                }
                else if ("IMPACTDETAILS".equals(fieldName))
                {       
                    fd.setDisplayValue((String)fd.getValue());
                }
                else if ("CLOSURECOMMENTS".equals(fieldName))
                {       
                    fd.setDisplayValue((String)fd.getValue());
                }
                else if ("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName)){	

                    // Kept only when the time is set and nonzero.
                    if (!(fd.getValue() != null && !(fd.getValue()).equals(new Long("0")))){
                        posFields.remove(fd);
                    }
                }
                
                else if ("STATUSID".equals(fieldName))
                {
                    // status, removeTimeSpent and displayVal carry over between iterations.
                    // TIMESPENTONREQ, CLOSURECODEID and CLOSURECOMMENTS see the status only if the
                    // STATUSID field comes earlier in the list, and once removeTimeSpent turns
                    // false it stays false.
                    status  = SDUtil.getStatusInternalName((Long)fd.getValue(),"null"); //No I18N 
                } 
                else if ("SERVICE".equals(fieldName))
                {
                	Hashtable hash = SDUtil.serviceDefinition((Long)null, (new Boolean(true)).booleanValue());
                	if (fd.getValue() != null)
                	{
                		displayVal = (String)hash.get(fd.getValue());
                	}
                	fd.setDisplayValue(displayVal);

                }
                
                if ("TIMESPENTONREQ".equals(fieldName)){
                    Long timeSpent;
                    if(fd.getValue() != null){
                        timeSpent = (Long)fd.getValue();
                        fd.setDisplayValue(WorkOrderUtil.getDisplayTime(timeSpent));
                    }
                }
                if ("Closed".equalsIgnoreCase(status)||"Resolved".equalsIgnoreCase(status)){
                	removeTimeSpent = false;
                }
                if ("TIMESPENTONREQ".equals(fieldName) && removeTimeSpent){
                	posFields.remove(fd);
                }
                if ("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)){
                	// Closure fields stay only for Closed with the ClosingRequest role, or for
                	// Resolved with the ResolvingRequest role and aging enabled.
                	if(!(("Closed".equalsIgnoreCase(status) && ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) || 
                			(ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") && "Resolved".equalsIgnoreCase(status) && WorkOrderUtil.getInstance().isAgingEnabled())))  //No I18N
                	{
                        posFields.remove(fd);
                    }
                }
                if ("EMAILCC".equals(fieldName)){
                	String emailCC = (String)fd.getValue();
                	if(emailCC != null && !"".equals(emailCC)){
                		// A line break follows each comma for display, so "a,b" becomes "a,<br>b".
                		// A null or empty value drops the field.
                		emailCC = emailCC.replaceAll(",",",<br>");
                		fd.setValue(emailCC);
                		fd.setDisplayValue(emailCC);
                	}
                	else{
                		posFields.remove(fd);
                	}
                }
        
                // Shows the editor's user name. The field is dropped when no editor is set.
                if ("EDITORID".equals(fieldName)){ //No I18N
                	Long editor = (Long)fd.getValue();
                	if(editor != null && !"".equals(editor)){
                		String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                		fd.setDisplayValue(editorName);
                	}
                	else{
                		posFields.remove(fd);
                	}
                }
                
            }
        }
        return posFields;
    } 
    
    
    /**
     * This method gets the viewable fields.
     * @param fields The fields which are in the template.
     * @return ArrayList The ArrayList of field details with viewable property.
     */
    protected ArrayList getViewableFields(ArrayList fields) throws Exception
    {
        
        // Shallow copy with non-viewable fields removed. Order is kept.
        ArrayList viewFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        
        while(fdIter.hasNext())
        {
            FieldDetail fd=(FieldDetail)fdIter.next();
            boolean view = fd.getViewable();
            if (!view)
            {
                viewFields.remove(fd);
            }
        }
        return viewFields;
    }   
    
    
    /** 
     * This method gets the Field Details ArrayList for a workorder.
     * 
     * @param requestTemplate The template for this workorder.
     * @param user The user to whom the fields have to be returned.
     * @return ArrayList The ArrayList of field details.
     */     
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception
    {
        // No request is passed.
        return getTemplateFieldDetails(null, requestTemplate, user);
    }
    
    
    
    /** 
     * This method gets the Field Details ArrayList for a workorder.
     * 
     * @param request The current request.
     * @param requestTemplate The template for this workorder.
     * @param user The user to whom the fields have to be returned.
     * @return ArrayList The ArrayList of field details.
     */     
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user) throws Exception
    {
        return getTemplateFieldDetails(request, requestTemplate, user, null);
    }
    
    /** 
     * This method gets the Field Details ArrayList for a workorder.
     * 
     * @param request The current request.
     * @param requestTemplate The template for this workorder.
     * @param user The user to whom the fields have to be returned.
     * @return ArrayList The ArrayList of field details.
     */     
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, String from) throws Exception
    {
    	// Passes false for the flag.
    	return getTemplateFieldDetails(request,requestTemplate,user,from,Boolean.FALSE);
    }
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, boolean fromFAFR) throws Exception{
    	
    	// Passes null for from.
    	return getTemplateFieldDetails(request,requestTemplate,user,null,fromFAFR);
    }

}
