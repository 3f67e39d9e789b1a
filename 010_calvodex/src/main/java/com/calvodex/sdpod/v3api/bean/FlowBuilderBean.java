/*
 * Wraps a flow definition's JSON: its module, name, inactive flag, save options and state field
 * key, plus its statements and connectors arrays turned into linked bean graphs. getStatementList
 * builds the statement beans, then calls getConnectorList and attaches each connector to its
 * source's outgoing list, its target's incoming list and the common transitions of any common link
 * source. Both bean lists are cached as transient values, so getStartNode, getEndNode and the key
 * and id maps reuse the same linked instances. Building also writes the beans back into the JSON
 * arrays in place of the raw objects.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FlowBuilderBean extends EntityBeanObject {
	
	/**
	 * An absent key and an explicit JSON null both give Java null; otherwise the raw stored value
	 * is returned, so each caller's cast needs it to be of that type.
	 */
	private Object getValue(String attributeName) {
		return (has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL)) ? opt(attributeName) : null;
	}
	
	public EntityBeanObject getModuleBean() {
		return getEntityBeanObject("module");
	}
	public String getModuleName() {
		return getEntityBeanObject("module").getString("name");
	}
	/**
	 * Returns this so setters can be chained.
	 */
	public FlowBuilderBean setInactive(boolean value) {
		put("inactive", value);
		return this;
	}
	public JSONArray getStatements() {
		return (JSONArray) getValue("statements");
	}
	public JSONArray getConnectors() {
		return (JSONArray) getValue("connectors");
	}
	public Boolean isInactive() {
		return (Boolean) getValue("inactive");
	}
	public String getName() {
		return (String) getValue("name");
	}
	public Long getLastUpdatedTime() {
		return getDateTimeValue("last_updated_time");
	}
	
	@SuppressWarnings("unchecked")
	public List<FlowStatementBean> getStatementList() throws Exception {
		// The transient cache is checked first; only a miss parses the JSON, so the building and
		// linking below run once per bean while that cached list stays set.
		List<FlowStatementBean> statements = (List<FlowStatementBean>) getTransientValue("statements");
		List<FlowConnectorBean> connectors = null;
		if(statements == null) {
			// A flow that has an id but null statements is marked partial; a flow without an id is
			// not.
			if(isNull("statements") && !isNull("id")) {
				setPartialObject(true);
			}
			JSONArray statementsJSON = optJSONArray("statements");
			JSONObject statementJSON = null;
			FlowStatementBean statement = null;
			int statementJSONLen = statementsJSON.length();
			statements = new ArrayList<>();
			HashMap<String, FlowStatementBean> statementMap = new HashMap<>();
			for(int stmtIndex=0; stmtIndex < statementJSONLen; stmtIndex++) {			
				statementJSON = statementsJSON.getJSONObject(stmtIndex);
				statement = (FlowStatementBean)getNewBeanObject(Entity.getByName("flow_statement"), statementJSON);
				statements.add(statement);
				// Replacing each JSON entry with its bean keeps the flow's JSON array and the
				// returned list pointing at the same objects.
				statementsJSON.put(stmtIndex, statement);
				// Indexed by key so connectors can be matched to statements without scanning; if
				// two statements share a key, only the later one stays in the map.
				statementMap.put(statement.getKey(), statement);
				// Every statement gets empty incoming and outgoing lists before the connector pass
				// below adds to them.
				statement.setTransientValue("incoming_connectors",  new ArrayList<FlowConnectorBean>());
				statement.setTransientValue("outgoing_connectors", new ArrayList<FlowConnectorBean>());

			}
			// Connectors are linked only after every statement is in statementMap, since each one
			// is resolved against it.
			connectors = getConnectorList();
			// Effectively final alias, so the lambda below can use the list.
			List<FlowStatementBean> statementsList = statements;
			connectors.forEach((connector) -> {
				FlowStatementBean sourceStmt = connector.getSourceStatement();
				// A connector without a source or target is not attached on that side.
				if(sourceStmt != null) {
					statementMap.get(sourceStmt.getKey()).getOutgoingConnectors().add(connector);
				}
				FlowStatementBean targetStmt = connector.getTargetStatement();
				if(targetStmt != null) {
					statementMap.get(targetStmt.getKey()).getIncomingConnectors().add(connector);
				}

				// Register this connector as a common transition on each of its common link source statements
				if(connector.getCommonLinkSources() != null) {
					JSONArray commonLinkSources = connector.getCommonLinkSources();
					for(Object commonLinkSource : commonLinkSources) {
						Optional<FlowStatementBean> commonLinkSourceStatement = Optional.empty();
						JSONObject statementJSON1 = ((JSONObject) commonLinkSource).getJSONObject("statement");
						// A common link source is matched by key when it has one, otherwise by id
						// through a linear scan, and skipped if it has neither; for example
						// {statement:{id:42}} picks the first statement whose id is 42.
						if(statementJSON1.has("key")) {
							String commonLinkSourceKey = statementJSON1.getString("key");
							commonLinkSourceStatement = Optional.of(statementMap.get(commonLinkSourceKey));
						}
						else if(statementJSON1.has("id")) {
							Long commonLinkSourceId = statementJSON1.getLong("id");
							commonLinkSourceStatement = statementsList.stream()
													.filter(statement1 -> commonLinkSourceId.equals(statement1.getId()))
													.findFirst();
						}						
						if(commonLinkSourceStatement.isPresent()) {
							// Created lazily, so statements that are never a common link source
							// keep no common_transitions list.
							if(commonLinkSourceStatement.get().getTransientValue("common_transitions") == null) {
								commonLinkSourceStatement.get().setTransientValue("common_transitions", new ArrayList<FlowConnectorBean>());
							}
							((List<FlowConnectorBean>) commonLinkSourceStatement.get().getTransientValue("common_transitions")).add(connector);
						}
					}
				}
			}
			);
			setTransientValue("statements", statements);
		}
		return statements;
	}
	
	public FlowStatementBean getStartNode() throws Exception {
		// Caches the first statement flagged as start; if none is flagged nothing is cached and
		// the scan repeats on each call.
		if(getTransientValue("start_node") == null) {
			for(FlowStatementBean statement : getStatementList()) {
				if(statement.isStartNode()) {
					setTransientValue("start_node", statement);
					break;
				}
			}
		}
		return (FlowStatementBean) getTransientValue("start_node");
	}
	
	public FlowStatementBean getEndNode() throws Exception {
		// Same lookup as getStartNode, for the first statement flagged as end.
		if(getTransientValue("end_node") == null) {
			for(FlowStatementBean statement : getStatementList()) {
				if(statement.isEndNode()) {
					setTransientValue("end_node", statement);
					break;
				}
			}
		}
		return (FlowStatementBean) getTransientValue("end_node");
	}
	
	@SuppressWarnings("unchecked")
	public List<FlowConnectorBean> getConnectorList() throws Exception {
		List<FlowConnectorBean> connectors = (List<FlowConnectorBean>) getTransientValue("connectors");
		if(connectors == null) {
			connectors = new ArrayList<>();
			// Unlike statements, a null connectors array marks the flow partial even when it has
			// no id.
			if(isNull("connectors")) {
				setPartialObject(true);
			}
			JSONArray connectorsJSON = optJSONArray("connectors");
			int connectorsJSONLen = connectorsJSON.length();
			JSONObject connectorJSON = null;
			FlowConnectorBean connctor = null;
			for(int connectorItr=0; connectorItr < connectorsJSONLen; connectorItr++) {
				connectorJSON = connectorsJSON.getJSONObject(connectorItr);
				connctor = (FlowConnectorBean)getNewBeanObject(Entity.getByName("flow_connector"), connectorJSON);
				connectors.add(connctor);
				// Writes the bean back into the JSON array, as the statement loop does.
				connectorsJSON.put(connectorItr, connctor);
			}
			setTransientValue("connectors", connectors);
		}
		return connectors;
	}
	public Map<Pair<String, String>, Long> getConnectorsMapForStartAndStateStmt() throws Exception {
		// a connector's source statement is a partial one, whose type holds its id alone: its type is the flow's statement's
		Map<Long, FlowStatementBean> statements = getStatementIdToBeanMap();
		// Keeps connectors leaving a STATE or START statement and maps the (source key, target
		// key) pair to the connector id; for example connector 7 from key s1 to s2 gives (s1, s2)
		// -> 7. Two kept connectors with the same pair make toMap throw IllegalStateException.
		return getConnectorList().stream()
				.filter(connector -> statements.get(connector.getSourceStatement().getId()).getType() == WFStatement.STATEMENT_TYPES.STATE
						|| statements.get(connector.getSourceStatement().getId()).getType() == WFStatement.STATEMENT_TYPES.START)
				.collect(
					Collectors.toMap(
							connector -> 
								Pair.of(
									connector.getSourceStatement().getKey(), 
									connector.getTargetStatement().getKey()
								),
							connector -> connector.getId()
						)
				);
	}
	
	public JSONObject getSaveOptions() {
		return (JSONObject) getValue("save_options");
	}
	
	public Map<String, Long> getStatementsMapBasedOnKey() throws Exception {
		// Maps each statement key to its id; a repeated key makes toMap throw
		// IllegalStateException.
		return getStatementList().stream()
							.collect(Collectors.toMap(statement -> statement.getKey(), statement -> statement.getId()));
	}
	public Map<Long, FlowStatementBean> getStatementIdToBeanMap() throws Exception {
		// Maps each id to the cached, linked bean from getStatementList; a repeated id makes toMap
		// throw IllegalStateException.
		return getStatementList().stream()
							.collect(Collectors.toMap(FlowStatementBean::getId, Function.identity()));
	}
	
	public String getStateFieldAPIKey() {
		return (String) getValue("state_field_api_key");
	}
}
