package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common methods related to entities like action, button etc.,
 */
public class ZiaBotUtil {
	
    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.ziabot.util.ZiaBotUtil.class.getName());
    
    /**
     * Null until the first successful load by getEntityPropertiesJSON.
     */
    private static JSONObject entityPropertiesJSON;

	/**
     * Check if the action is used in the workflow.
     */
    public static String isActionInUse(long actionId){
    	
        try{
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
        	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"));
            
            selectQuery.addJoin(new Join("ZiaBot_NodeDetails","ZiaBot_NodeAction_Mapping", new String[]{"ID"},new String[]{"NODE_ID"},2));
            selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping","ZiaBot_ButtonDetails", new String[]{"NODE_ID"},new String[]{"NEXT_NODE"}, 1));
            
            Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), actionId, 0);
            selectQuery.setCriteria(criteriaForNodeActionMapping);
            DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
            
            // Only one button row and one node row are examined, even if several match.
            Row buttonRow=dobj.getRow("ZiaBot_ButtonDetails");
            Row nodeDetailsRow =dobj.getRow("ZiaBot_NodeDetails");
            if(buttonRow==null || !buttonRow.getBoolean("IS_ENABLED")){
            	if(nodeDetailsRow==null) {
            		return null;
            	}else {
            		ArrayList<String> internalActionList=new ArrayList<String>();
            		internalActionList.add("default_action_22");
            		internalActionList.add("default_action_23");
            		String nodeName=(String) nodeDetailsRow.getString("INTERNAL_NAME");
            		if(internalActionList.contains(nodeName)) {
            			return "internally_used";
            		}else {
            			return null;
            		}
            		
            	}
            }else {
                return buttonRow.getString("NAME");
            }
            
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in isActionInUse", e);
            return null;
        }
    }
    
    /**
     * Check if the custom function used in any action and return the action object.
     */
    public static JSONObject getCustomFunctionUsedInBot(long customFunctionid){
        // Stays false when no action row references the custom function.
        boolean isActionInUse = false;
        Long actionId = null;
        try{
            Criteria customFunctionCriteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionid, 0);
            DataObject actionDetailsDO = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails", customFunctionCriteria);
            if(!actionDetailsDO.isEmpty()){
                actionId = (Long) actionDetailsDO.getValue("ZiaBot_ActionDetails", "ID", (Criteria) null);
                isActionInUse = isActionInUse(actionId) != null;
            }

        } catch (Exception ex) {
        	// On any lookup error the function is reported as in use, so callers that check this
        	// flag refuse to remove it.
        	isActionInUse = true;
            logger.log(Level.SEVERE,"Error in getCustomFunctionUsedInBot", ex);
        }
        
        // org.json drops a key that is put with a null value, so "action_id" is missing when no
        // action uses the custom function.
        JSONObject customAction = new JSONObject();
        customAction.put("action_id", actionId);
        customAction.put("is_action_in_use",isActionInUse);
        return customAction;
    }
    
    /**
     * Check if the button is used in the workflow.
     */
    public static String isButtonInUse(long buttonId){
    	
        try{

        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_SectionButton_Mapping"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "OPTIONAL_PARAMS"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
            selectQuery.addJoin(new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_NodeSection", new String[]{"SECTION_ID"},new String[]{"ID"},2));
            selectQuery.addJoin(new Join("ZiaBot_NodeSection", "ZiaBot_NodeDetails", new String[]{"NODE_ID"},new String[]{"ID"},2));
            selectQuery.addJoin(new Join("ZiaBot_NodeDetails","ZiaBot_ButtonDetails", new String[]{"ID"},new String[]{"NEXT_NODE"}, 1));
            Criteria criteriaForButton = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "BUTTON_ID"), buttonId, 0);
            selectQuery.setCriteria(criteriaForButton);
            DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
            
            if(dobj.isEmpty()){
                return null;
            }else{
                StringBuilder buttonList = new StringBuilder();
                // Each button row here belongs to a node whose NEXT_NODE leads to the node holding
                // the checked button, and its name is quoted in the result.
                Iterator itr = dobj.getRows("ZiaBot_ButtonDetails");
                while(itr.hasNext()){
                	Row buttonRow=(Row)itr.next();
                	buttonList.append("'"+buttonRow.getString("NAME")+"'").append(", ");
                }
                if(buttonList.length() == 0) { 
                	Row nodeRow=dobj.getRow("ZiaBot_NodeDetails");
                	String optionalParamsString = nodeRow.getString("OPTIONAL_PARAMS");
                	if(optionalParamsString != null){
                		JSONObject optionalParams = new JSONObject((optionalParamsString));
                		if(optionalParams.has("is_start_node")) { // buttons of the start node are reported with an empty list
                			return "";
                		}
                	}
                	JSONObject buttonObject = ZiaBotUtil.getButtonDetails(buttonId);
                	// A default button with no next node is reported as internally used.
                	if(buttonObject.getBoolean("isDefault") && !buttonObject.has("nextNode")) {
                		return "internally_used";
                	}
                }
                // Drops the trailing ", " from the last entry, e.g. buttons Yes and No give
                // "'Yes', 'No'".
                return buttonList.substring(0, buttonList.length() - 2);
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in isButtonInUse", e);
            return null;
        }
    }
    
    /**
     *  delete the action row
     */
    public static void deleteZiaBotAction(long actionId) {
        updateOrDeleteAction(actionId, "delete", false);
    }
    
    /**
     *  Update the view details of the action and other details
     */
    public static void updateZiaBotAction(JSONObject customFunction) throws Exception {
		
		// The input must contain a numeric "id", otherwise this throws before any query runs.
		Long customFunctionId = customFunction.getLong("id");
		
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "OPTIONAL_PARAMS"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "VIEWDETAILS"));
		selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping", new String[]{"ID"},new String[]{"NODE_ID"},1));
		selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails", new String[]{"ACTION_ID"},new String[]{"ID"}, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionId, 0));
		DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
        if(!dataObject.isEmpty()){
    		Row actionRow = dataObject.getRow("ZiaBot_ActionDetails");
    		Row nodeRow = dataObject.getRow("ZiaBot_NodeDetails");
    		// Only the first matching node is updated.
    		Long nodeId = nodeRow.getLong("ID");
    		JSONObject optionalParams = new JSONObject((nodeRow.getString("OPTIONAL_PARAMS")));
    		
    		JSONArray statementsArray = new JSONArray();
    		JSONObject statement = new JSONObject();
    		statement.put("id", nodeId.toString());
    		statement.put("custom_function_id", customFunctionId);
    		statement.put("is_default", false);
    		statement.put("name", customFunction.get("name"));
    		statement.put("description", customFunction.get("description"));
    		statement.put("internal_name", actionRow.getString("INTERNAL_NAME"));
    		statement.put("position", optionalParams.getJSONObject("position"));
    		statement.put("key", "action");
    		statement.put("view_details", new JSONObject(actionRow.getString("VIEWDETAILS")));
    		statementsArray.put(statement);
    		
    		JSONObject modifiedWorkflow = new JSONObject(); 
    		modifiedWorkflow.put("nodes_updated", new JSONArray().put(nodeId.toString()));
    		JSONObject workflowObject = new JSONObject();
    		workflowObject.put("workflow", new JSONObject().put("statements", statementsArray).put("modified_workflow", modifiedWorkflow));
    		
    		ZiaBotWorkflowUtil.saveWorkflow(workflowObject.getJSONObject("workflow"));
        }
    }
    
    /**
     * update or delete the action
     */
    public static void updateOrDeleteAction(long actionId, String operation,Boolean boolValue) {
        try {
            // Any operation other than "update" deletes the action and the nodes connected after
            // it.
            if(operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ActionDetails");
                    Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), actionId,0);
                    updateQuery.setCriteria(criteriaForActionDetails);
                    updateQuery.setUpdateColumn("ISENABLED",boolValue);
                    ResourcesUtil.getInstance().update(updateQuery);
                    
                } catch(Exception ex){
                	logger.log(Level.SEVERE,"Error in updateOrDeleteAction", ex);
                }
            } else{
            	try{

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
                    
                    selectQuery.addJoin(new Join("ZiaBot_NodeDetails","ZiaBot_NodeAction_Mapping", new String[]{"ID"},new String[]{"NODE_ID"},1));
                    selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping","ZiaBot_ActionDetails", new String[]{"ACTION_ID"},new String[]{"ID"}, 1));
                    
                    Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), actionId, 0);
                    selectQuery.setCriteria(criteriaForNodeActionMapping);
                    DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
                    Long startNodeId = dobj.getRow("ZiaBot_NodeDetails").getLong("ID");
                    
                    List<Long> nodeIds = getConnectedNodes(startNodeId);
            		// The whole chain is deleted before the action row, so startNodeId must be
            		// read from dobj before that row is removed.
            		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeIds.toArray(), 8));
            		
                    Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
                    dobj.deleteRow(rowOfActionDetails);
                    ResourcesUtil.getInstance().update(dobj);

            	}catch(Exception ex){
            		logger.log(Level.SEVERE,"Error in updateOrDeleteAction", ex);
            	}

            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in updateOrDeleteAction", e);
        }
    }
    
    /**
     * Get the connected nodes for a node
     */
    private static List<Long> getConnectedNodes(Long startNodeId) {
    	
    	List<Long> nodeIds = new ArrayList<>();
    	nodeIds.add(startNodeId);
    	try{
            Long targetNode;
            boolean stopTraversing = false;
            Long furtherAssistanceNodeId = ZiaBotWorkflowUtil.getNodeTypeBasedOnStatement("furtherAssistance");
            while(stopTraversing==false) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "TYPE"));
                selectQuery.addJoin(new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails", new String[]{"TARGET_NODE_ID"}, new String[]{"ID"}, 1));
                
                Criteria criteriaForNodeConnectors = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"),startNodeId,0);
                selectQuery.setCriteria(criteriaForNodeConnectors);
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                targetNode = dataObject.getRow("ZiaBot_NodeConnectors").getLong("TARGET_NODE_ID");
                
                Criteria targetNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"),furtherAssistanceNodeId,0);
                Row furtherAssistanceRow = dataObject.getRow("ZiaBot_NodeDetails", targetNodeCriteria);
                if(furtherAssistanceRow==null) {
                	nodeIds.add(targetNode);
                	startNodeId = targetNode;
                }else {
                	stopTraversing = true;
                }
                
            }
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Error in getConnectedNodes", ex);
		}
    	return nodeIds; 
	}
    
    /**
     * Any operation other than "update" deletes the button. On delete, the button's next node is
     * removed from the workflow and its bot command is deleted. The button row is deleted last
     * because NEXT_NODE and BOT_COMMAND_ID are read from it first.
     */
    public static void updateOrDeleteButton(long buttonId, String operation,Boolean boolValue) {
        try {
        	Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), buttonId, 0);

            if(operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ButtonDetails");
                    updateQuery.setCriteria(criteriaForButtonDetails);
                    updateQuery.setUpdateColumn("IS_ENABLED",boolValue);
                    ResourcesUtil.getInstance().update(updateQuery);
                } catch(Exception ex){
                    logger.log(Level.SEVERE,"Error in updateOrDeleteButton", ex);
                }
            } else {
            	try {
                	DataObject dobj = getButtonDO();

                	Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);
                	Long nextNode = rowOfButtonDetails.getLong("NEXT_NODE");
                	if (nextNode != null) {
                		JSONObject modifiedWorkflow = new JSONObject(); 
                		modifiedWorkflow.put("nodes_removed", new JSONArray().put(nextNode.toString()));
                		// The statements list is empty, so the workflow save only removes
                		// nextNode.
                		JSONObject workflowObject = new JSONObject().put("statements", new org.json.simple.JSONArray()).put("modified_workflow", modifiedWorkflow);
                		ZiaBotWorkflowUtil.saveWorkflow(workflowObject);
                	}
                	
            		Long botCommandId = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
                	if (botCommandId != null) {
                		Criteria botCommandCriteria = new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), botCommandId, 0);
                		ResourcesUtil.getInstance().delete(botCommandCriteria);
                	}
                	
                	ResourcesUtil.getInstance().delete(rowOfButtonDetails);
            	} catch(Exception ex){
                    logger.log(Level.SEVERE,"Error in updateOrDeleteButton", ex);
            	}
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in updateOrDeleteButton", e);
        }
    }
    
    /**
     * Retrieve {name, isDefault} for the given action ID.
     */
    public static JSONObject getActionDetails(long actionId){
        try {
            Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), actionId,0);
            DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails", criteriaForActionDetails);
            Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
            String actionName = (String)rowOfActionDetails.getString("ACTION_NAME");
            boolean isActionDefault = (boolean)rowOfActionDetails.getBoolean("ISDEFAULT");
            return new JSONObject().put("name", actionName).put("isDefault", isActionDefault);
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in getActionDetails", e);
            return null;
        }
    }
    
    
    /**
     * Retrieve {name, isDefault, nextNode} for the given button ID.
     */
    public static JSONObject getButtonDetails(long buttonId){
        try {

            DataObject dobj = getButtonDO();
            
            Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), buttonId,0);
            Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);

            String buttonName = (String)rowOfButtonDetails.getString("NAME");
            boolean isButtonDefault = (boolean)rowOfButtonDetails.getBoolean("IS_DEFAULT");
            // A null NEXT_NODE leaves the "nextNode" key out of the result, so callers test
            // has("nextNode") rather than reading a null value.
            return new JSONObject().put("name", buttonName).put("isDefault",isButtonDefault).put("nextNode",rowOfButtonDetails.get("NEXT_NODE"));
            
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in getButtonDetails", e);
            return null;
        }
    }
    
    /**
     * Returns the action row whose CUSTOMFUNCTION_ID matches; only one row is returned even if
     * several match.
     */
    public static Row getActionRowByCF(Long customFunctionID)throws Exception{

    	Criteria criteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"),customFunctionID,0);
    	return getZiaBotActionsDO().getRow("ZiaBot_ActionDetails",criteria);
    }

	/**
	 * Loads <root dir>/ZIA/bot/entity_properties.json once and caches it in a static field. If
	 * reading or parsing fails, the field stays null, the error is logged, and the file is read
	 * again on the next call. The lines are joined without separators, which is harmless for JSON.
	 */
	public static JSONObject getEntityPropertiesJSON() {
		if(entityPropertiesJSON==null) {
			BufferedReader br = null;
			String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
            try {
				String FILEPATH = APPHOMENAME + File.separator + "bot" + File.separator + "entity_properties.json";

            	br = new BufferedReader(new FileReader(FILEPATH));
                String line;
                StringBuilder content = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    content.append(line);
                }
                entityPropertiesJSON = new JSONObject(content.toString());
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Error in getEntityPropertiesJSON", e);
            }
			
		}
		return entityPropertiesJSON;
	}
    
	/**
	 * Lists only modules whose license module is enabled, with display names resolved for the
	 * given user. Throws if the entity properties file could not be loaded.
	 */
	public static JSONObject getAllowedCFModules(Long userId) throws Exception {
		
		JSONArray allowedCFModules = new JSONArray();
		JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
		
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONArray modules = entityPropertiesJSON.getJSONArray("modules");
		JSONObject subModules = entityPropertiesJSON.getJSONObject("sub_modules");
		JSONObject moduleParameter = new JSONObject();
		for (int i = 0; i < modules.length(); i++) {
			JSONObject moduleObj = new JSONObject();
			
			String module = modules.getString(i);
			JSONObject entityObj = entityPropertiesJSON.getJSONObject(module);
			String licenseModule = entityObj.getString("license_module");
			if (ServiceDeskUtil.getInstance().isModuleEnabled(licenseModule)) {
				
				String displayName = (String) bnd.getString(entityObj.getString("display_name"));
				String entityIdParameter = (String) entityObj.getString("entity_id_param");
				
				moduleObj.put("id", module).put("text", displayName);
				// Maps each allowed module id to the name of its entity id parameter.
				moduleParameter.put(module, entityIdParameter);
				
				if (subModules.has(module)) {
					JSONArray childrenArr = new JSONArray();
					JSONArray subEntities = subModules.getJSONArray(module);
					for (int j = 0; j < subEntities.length(); j++) {
						JSONObject childrenObj = new JSONObject();
						String subEntity = subEntities.getString(j);
						JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(subEntity);
					
						String childDisplayName;
						if (subEntityObj.has("display_name")) {
							childDisplayName = bnd.getString(subEntityObj.getString("display_name"));
						}
						else {
							String subEntityModule = subEntityObj.getString("module");
							JSONObject subEntityModuleObj = entityPropertiesJSON.getJSONObject(subEntityModule);
							childDisplayName = bnd.getString(subEntityModuleObj.getString("display_name"));
						}
						// For example, module "m" with sub-entity "s" gives id "m-s" and text "<m
						// name> - <s name>".
						childrenObj.put("id", module+ "-" + subEntity).put("text", displayName + " - " + childDisplayName);
						childrenArr.put(childrenObj);
					}
					
					moduleObj.put("children", childrenArr);
				}
				
				allowedCFModules.put(moduleObj);
			}	
		 }
		
		return new JSONObject().put("allowedCFModules", allowedCFModules).put("moduleParameter", moduleParameter);
	}
}
