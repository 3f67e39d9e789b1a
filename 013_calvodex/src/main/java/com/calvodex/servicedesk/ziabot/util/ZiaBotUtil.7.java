package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotUtil {
	private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

	/**
	 * Builds the bot definition from the ZiaBot tables. Any exception, including a malformed
	 * OPTIONAL_PARAMS or PROPERTIES string, is logged and turns the whole result into null, never
	 * a partial bot. isAgentMode picks the start node by is_agent_node instead of is_start_node,
	 * and it also suppresses slash commands.
	 */
	public static JSONObject getSDPBotJSON(boolean isAgentMode) {
		try {
			DataObject dobj = SDPBotDO();
			JSONObject jsonObject = new JSONObject();
			HashMap<String, JSONObject> jsonObjectSlashArray = new HashMap<String, JSONObject>();
			jsonObject.put("botName", "SDP Bot");
			jsonObject.put("botId", "mainbot");
			// The error_assistance id must parse as a long, or the method returns null. It becomes
			// the fallback of every emitted node.
			Long conditionalFallbackIdConstant = Long.valueOf(getNodeIdByInternalName("error_assistance"));
			ArrayList<JSONObject> jsonObjectNodesArray = new ArrayList<JSONObject>();
			// Ids are held as strings, and duplicates collapse. Only nodes whose id appears here
			// are emitted; every other node row is skipped.
			Set<String> workflowStatementIDs = new TreeSet<String>();
			
			workflowStatementIDs.add(getNodeIdByInternalName("error_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("unauthorized_action"));
			workflowStatementIDs.add(getNodeIdByInternalName("further_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("user_feedback"));
			workflowStatementIDs.add(getNodeIdByInternalName("exit_bot"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_category"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_template"));
			workflowStatementIDs.add(getNodeIdByInternalName("create_incident_template_request"));
			workflowStatementIDs.add(getNodeIdByInternalName("site_list"));
			workflowStatementIDs.add(getNodeIdByInternalName("gpt_solutions"));
			workflowStatementIDs.add(getNodeIdByInternalName("ask_gpt_for_solutions"));
			workflowStatementIDs.add(getNodeIdByInternalName("ask_gpt_for_solutions_input"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_service_category"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_service_template"));
			workflowStatementIDs.add(getNodeIdByInternalName("sad_feedback"));
			workflowStatementIDs.add(getNodeIdByInternalName("assistance_search_solutions_2"));
			workflowStatementIDs.add(getNodeIdByInternalName("no_solution_in_solutionsearch"));
			workflowStatementIDs.add(getNodeIdByInternalName("stateyourproblem_for_convbot"));
			workflowStatementIDs.add(getNodeIdByInternalName("stateyourproblem_for_convbot_2"));
			workflowStatementIDs.add(getNodeIdByInternalName("exit_gpt_node"));
			workflowStatementIDs.add(getNodeIdByInternalName("gpt_was_helpful"));
			workflowStatementIDs.add(getNodeIdByInternalName("gpt_was_not_helpful"));
			workflowStatementIDs.add(getNodeIdByInternalName("requester_interruption_node"));
			workflowStatementIDs.add(getNodeIdByInternalName("default_action_24"));
			workflowStatementIDs.add(getNodeIdByInternalName("ask_agent"));

			workflowStatementIDs.addAll(ZiaBotWorkflowUtil.getWorkflowStatementIDs(dobj));
			Iterator itForNodeDetails = dobj.getRows("ZiaBot_NodeDetails");

			while (itForNodeDetails.hasNext()) {
				Row rowOfNodeDetails = (Row) itForNodeDetails.next();
				Long nodeId = (Long) rowOfNodeDetails.get("ID");
				// The set holds strings, so the Long id is compared through its decimal text.
				if(workflowStatementIDs.contains(nodeId.toString())){
					JSONObject jsonObjectNode = new JSONObject();
					String nodeOptionalParams = rowOfNodeDetails.getString("OPTIONAL_PARAMS");
					JSONObject optionalParams = new JSONObject();
					if(nodeOptionalParams != null) {
						optionalParams = new JSONObject(nodeOptionalParams);
					}
					boolean isStartNode = false;
					if(isAgentMode) { //Check for agent mode
						if(optionalParams.has("is_agent_node") && optionalParams.getBoolean("is_agent_node")) {
							// If several nodes carry the flag, the last one read sets startNode.
							jsonObject.put("startNode", nodeId.toString());
							isStartNode = true;
						}
					}
					else if(optionalParams.has("is_start_node") && optionalParams.getBoolean("is_start_node")) {
						jsonObject.put("startNode", nodeId.toString());
						isStartNode = true;
					}
					
					Criteria criteriaForNodeDetailId = new Criteria(new Column("ZiaBot_NodeDetails", "ID"), nodeId, QueryConstants.EQUAL);
					
					Row rowNodeType = dobj.getRow("ZiaBot_NodeType", criteriaForNodeDetailId);
					String nodeType = (String) rowNodeType.get("NODE_TYPE");
					String nodeName = (String) rowOfNodeDetails.get("NAME");
					
					jsonObjectNode.put("name", nodeName);
					jsonObjectNode.put("id", nodeId.toString());
					jsonObjectNode.put("type", nodeType);
					
					Criteria criteriaForNodeValidationsNodeId = new Criteria(new Column("ZiaBot_NodeValidation", "NODE_ID"), nodeId, QueryConstants.EQUAL);
					Iterator itForNodeValidations = dobj.getRows("ZiaBot_NodeValidation", criteriaForNodeValidationsNodeId);
					ArrayList<JSONObject> nodeValidationsArray = new ArrayList<JSONObject>(); 
					
					while (itForNodeValidations.hasNext()) {
						JSONObject jsonObjectValidation = new JSONObject();
						Row rowOfNodeValidations = (Row) itForNodeValidations.next();
						Long nodeValidationTypeInt = (Long) rowOfNodeValidations.get("TYPE");
						Criteria criteriaForValidationType = new Criteria(new Column("ZiaBot_ValidationType", "ID"), nodeValidationTypeInt, QueryConstants.EQUAL);


						Row rowOfNodeValidationType = dobj.getRow("ZiaBot_ValidationType", criteriaForValidationType);
						String nodeValidationType = (String) rowOfNodeValidationType.get("VALIDATION_TYPE");
						
						if(nodeValidationType.equals("java")) {
							String nodeValidationValue = "sdp";
							String nodeValidationKeyword = (String) rowOfNodeValidations.get("KEYWORD");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("value", nodeValidationValue);
							jsonObjectValidation.put("keyword", nodeValidationKeyword);
							Long nodeValidationsId = (Long) rowOfNodeValidations.get("ID");
							
							Criteria criteriaForNodeValidationInput = new Criteria(new Column("ZiaBot_NodeValidation_ForInput", "VALIDATION_ID"), nodeValidationsId, QueryConstants.EQUAL);
							Iterator itForNodeValidationInput = dobj.getRows("ZiaBot_NodeValidation_ForInput", criteriaForNodeValidationInput);
							JSONObject jsonObjectNodeValidationNextNode = new JSONObject();
							
							while (itForNodeValidationInput.hasNext()) {
								Row rowOfNodeValidationInput = (Row) itForNodeValidationInput.next();
								String keyNextNode = (String) rowOfNodeValidationInput.get("KEY");
								Long valueNextNode = (Long) rowOfNodeValidationInput.get("NODE_ID");
								// A repeated KEY overwrites the earlier target node for that key.
								jsonObjectNodeValidationNextNode.put(keyNextNode, valueNextNode.toString());
							}
							
							jsonObjectValidation.put("nextNode", jsonObjectNodeValidationNextNode);
							nodeValidationsArray.add(jsonObjectValidation);

						} else if(nodeValidationType.equals("nextnode")) {

							Long nodeValidationSuccess = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("success", nodeValidationSuccess.toString());
							nodeValidationsArray.add(jsonObjectValidation);

						} else {
							// The variable comes from the first ZiaBot_NodeSection row of this
							// node, not from the validation row.
							Criteria criteriaForNodeSectionVariable = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), nodeId, QueryConstants.EQUAL);
							Row rowForNodeSectionVariable = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSectionVariable);
							String nodeValidationsVariable = (String) rowForNodeSectionVariable.get("VARIABLE");
							String nodeValidationsValue = (String) rowOfNodeValidations.get("OPTION_ID");
							Long nodeValidationsSuccessNodeId = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
	
							jsonObjectValidation.put("variable", nodeValidationsVariable);
							jsonObjectValidation.put("condition", "=");
							jsonObjectValidation.put("value", nodeValidationsValue);
							jsonObjectValidation.put("success", nodeValidationsSuccessNodeId.toString());
							nodeValidationsArray.add(jsonObjectValidation);
						}
						// A node with no validation rows gets no "validations" key at all.
						jsonObjectNode.put("validations", nodeValidationsArray);
					}
					
					Iterator itForNodeSections = dobj.getRows("ZiaBot_NodeSection", criteriaForNodeDetailId);
					String nodeSectionVariable = "";
					String nodeSectionOptionId = "";
					ArrayList<JSONObject> nodeSectionsArray = new ArrayList<JSONObject>();
					// Each section overwrites this value with its own CONDITIONAL_FALLBACK. The
					// node-level fallback below uses the constant instead.
					Long conditionalFallbackId = null;
		
					while (itForNodeSections.hasNext()) {
						Row rowOfNodeSection = (Row) itForNodeSections.next();
						Long sectionTypeInt = (Long) rowOfNodeSection.get("TYPE");
						Criteria criteriaForNodeSectionType = new Criteria(new Column("ZiaBot_NodeSection", "TYPE"), sectionTypeInt, QueryConstants.EQUAL);

						Row rowSectionType = dobj.getRow("ZiaBot_SectionType", criteriaForNodeSectionType);
						String nodeSectionType = (String)rowSectionType.get("SECTION_TYPE");
		
						
						JSONObject jsonObjectSection = new JSONObject();


						if (nodeSectionType.equals("single")) {
						
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
		
							jsonObjectSection.put("variable", nodeSectionVariable);
							jsonObjectSection.put("type", nodeSectionType);
		
							// An empty or null title is left out, so the client sees no "title"
							// key.
							if (nodeSectionTitle != null && !nodeSectionTitle.isEmpty()) {
								jsonObjectSection.put("title", nodeSectionTitle);
							}
							
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							nodeSectionsArray.add(jsonObjectSection);
							

							Long nodeSectionId = (Long) rowOfNodeSection.get("ID");
							
							
							Criteria criteriaForSectionButtonMappingSectionId = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), nodeSectionId, QueryConstants.EQUAL);
							Iterator itForNodeSectionOptions = dobj.getRows("ZiaBot_SectionButton_Mapping", criteriaForSectionButtonMappingSectionId);
							ArrayList<JSONObject> nodeSectionOptionsArray = new ArrayList<JSONObject>();
							
							while (itForNodeSectionOptions.hasNext()) {
								JSONObject jsonObjectOptions = new JSONObject();
								Row rowOfNodeSectionOption = (Row) itForNodeSectionOptions.next();
								nodeSectionOptionId = (String) rowOfNodeSectionOption.get("OPTION_ID");
								Long nodeSectionButtonDetailsId = (Long) rowOfNodeSectionOption.get("BUTTON_ID");
								Criteria criteriaForButtonDetailsId = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), nodeSectionButtonDetailsId, QueryConstants.EQUAL);
								Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetailsId);
								String nodeSectionOptionText = (String) rowOfButtonDetails.get("NAME");
								Long botCommandID = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
								if(botCommandID != null) {
									Row botCommandRow = dobj.getRow("BotCommands", new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), botCommandID, QueryConstants.EQUAL));
									Long id = botCommandRow.getLong("BOTCOMMANDID");
									// Every "/" is stripped, so "/status" becomes "status". The
									// stripped name keys the map, so two commands with the same
									// name keep only the last one read.
									String name = StringUtils.replace(botCommandRow.getString("COMMAND"),"/","");
									String help = botCommandRow.getString("DESCRIPTION");
									// Example: a NEXT_NODE of 305 gives "mainbot:::305", where the
									// prefix is the botId set above. NEXT_NODE must be set
									// whenever BOT_COMMAND_ID is set.
									String forward = "mainbot:::"+rowOfButtonDetails.getLong("NEXT_NODE").toString();
									if(!isAgentMode) { //Check Slash Mode
										JSONObject slashObject = new JSONObject();
										slashObject.put("id","slash"+id.toString());
										slashObject.put("name", name);
										slashObject.put("value", "sdp");
										slashObject.put("type", "java");
										slashObject.put("forward", forward );
										slashObject.put("help", help);
										jsonObjectSlashArray.put(name,slashObject);
									}
								}
								
								String nodeSectionOptionOther = (String) rowOfButtonDetails.get("PROPERTIES");
								jsonObjectOptions.put("id", nodeSectionOptionId);
								jsonObjectOptions.put("text", nodeSectionOptionText);
								
								JSONObject otherObj = new JSONObject();
								if(nodeSectionOptionOther != null) {
									JSONObject jsonObjectOptionsOther = new JSONObject(nodeSectionOptionOther);
									// A non-null PROPERTIES value must hold an "other" object, or
									// getJSONObject throws and the whole method returns null.
									otherObj = jsonObjectOptionsOther.getJSONObject("other");
									jsonObjectOptions.put("other",otherObj );
								}
								// Options of the start node are marked startnode. When PROPERTIES
								// is null, a fresh "other" object is created just for this marker.
								if(isStartNode) {
									otherObj.put("startnode","true");
									jsonObjectOptions.put("other",otherObj );
								}
								nodeSectionOptionsArray.add(jsonObjectOptions);
							}
							
							// Ids are compared as strings, so "10" sorts before "2". Every
							// OPTION_ID must be a non-null String or this comparison throws.
							Collections.sort(nodeSectionOptionsArray, (it1, it2) -> ((String) it1.get("id")).compareTo((String) it2.get("id"))); // ascending order based on id

							jsonObjectSection.put("options", nodeSectionOptionsArray);
		
						} else if (nodeSectionType.equals("text")) {
		
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
	
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);


							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}



							nodeSectionsArray.add(jsonObjectSection);
						}
						else if (nodeSectionType.equals("dynamic")) {
							
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");

							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}

							jsonObjectSection.put("type", nodeSectionType);

							jsonObjectSection.put("variable", nodeSectionVariable);
							if (nodeSectionTitle != null && !nodeSectionTitle.isEmpty()) {

								jsonObjectSection.put("title", nodeSectionTitle);
									
							}
							
							
							nodeSectionsArray.add(jsonObjectSection);
							

						}	
						else {
							
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}

							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);
							jsonObjectSection.put("variable", nodeSectionVariable);
							nodeSectionsArray.add(jsonObjectSection);
		
						}

						ArrayList<String> orderList = new ArrayList<String>();
						orderList.add("text");
						orderList.add("dynamic");
						orderList.add("single");
						orderList.add("input");
						// Types missing from orderList get index -1, so they sort ahead of "text".
						// Collections.sort is stable, so sections of the same type keep their row
						// order. Re-sorting on each pass still leaves the final list in this
						// order.
						Collections.sort(nodeSectionsArray, (it1, it2) -> new Integer(orderList.indexOf(it1.get("type"))).compareTo(new Integer(orderList.indexOf(it2.get("type")))));
						jsonObjectNode.put("sections", nodeSectionsArray);
						
					}
		
					Long nextNodeId = (Long) rowOfNodeDetails.get("NEXT_NODE");
					
					if(nextNodeId != null) {
						jsonObjectNode.put("nextNode", nextNodeId.toString());
					}
	
					jsonObjectNodesArray.add(jsonObjectNode);
					// timeout 0 is sent on every node alongside the shared error_assistance
					// fallback.
					jsonObjectNode.put("fallback", conditionalFallbackIdConstant.toString());
					jsonObjectNode.put("timeout", 0);
				}
			}
			
			// HashMap values have no defined order, so the slash list order can differ between
			// builds.
			jsonObject.put("slash",jsonObjectSlashArray.values());
			jsonObject.put("nodes", jsonObjectNodesArray);
			// The retry count is fixed at 4 for the whole bot.
			jsonObject.put("retry", 4);
			return jsonObject;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getSDPBotJSON", e);
		}
		return null;
	}
	
	
	/**
	 * Writes the bot JSON to <root>/ZIA/bot/sdpbot_<portal>.json, for example sdpbot_1.json for
	 * portal 1. Any existing file is replaced. The bot directory must already exist, or FileWriter
	 * throws.
	 */
	public static void saveSDPBotJSON(JSONObject sdpBotJSON) throws Exception { 
		String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";

		String FILEPATH = APPHOMENAME + File.separator + "bot";
		// The helpdesk id must be set on the current thread; a null value fails on toString below.
		Long portalID = MDHThreadLocal.getHelpdesk();
		String fileName = "sdpbot_"+portalID.toString() + ".json";

		File path = new File(FILEPATH + File.separator + fileName);

    	// The writer is closed even when write fails, and the text uses the platform default
    	// charset.
    	try( FileWriter wr = new FileWriter(path)) {
        	wr.write(sdpBotJSON.toString());
		}
	}
}
