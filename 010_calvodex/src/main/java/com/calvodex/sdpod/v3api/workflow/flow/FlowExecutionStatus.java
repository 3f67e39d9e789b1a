/*
 * Lists the nine flow execution states. When the enum class is first initialised, it fills each
 * constant's id, display key and pending, completed and failure flags from the status records
 * returned by FlowBuilderUtil.getFlowExecutionStatuses(). The static block matches each record
 * name to a constant through getValueForString. It also builds the read-only ID_MAP, which
 * getFlowExecutionStatusById and the pending and failure id lists read. A constant with no
 * matching record keeps a null id and false flags.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

public enum FlowExecutionStatus {
	COMPLETED,FAILED,VIOLATED,DISCARDED,SUSPENDED,YET_TO_START,IN_PROGRESS,WAITING,SCHEDULED;

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowExecutionStatus.class.getSimpleName());
	
	/**
	 * Holds the status record that filled this constant, or null if no record matched it.
	 */
	EntityBeanObject flowExecutionStatusBean;

	private Long id;
	private String i18nKey;
	private Boolean isPending = false;
	private Boolean isCompleted = false;
	private Boolean isFailure = false;
	
	/**
	 * Keyed by the database id of each status record. It is built once in the static block and
	 * wrapped unmodifiable, so its contents are fixed after class initialisation.
	 */
	static final Map<Long, FlowExecutionStatus> ID_MAP;

	static {
		Map<Long, FlowExecutionStatus> ID_MAP_TEMP = new ConcurrentHashMap<>();

		Map<String, EntityBeanObject> executionStatuses = FlowBuilderUtil.getFlowExecutionStatuses();

		FlowExecutionStatus executionStatus;
		EntityBeanObject statusBean;
		for (String statusName : executionStatuses.keySet()) {
			// Record names are upper-cased before the lookup, so a record named in_progress fills
			// IN_PROGRESS.
			executionStatus = FlowExecutionStatus.getValueForString(statusName);
			statusBean = executionStatuses.get(statusName);
			executionStatus.id = statusBean.getId();
			executionStatus.i18nKey = statusBean.getString("display_key");
			executionStatus.isPending = statusBean.getBoolean("is_pending");
			executionStatus.isCompleted = statusBean.getBoolean("is_completed");
			executionStatus.isFailure = statusBean.getBoolean("is_failure");

			executionStatus.flowExecutionStatusBean = statusBean;

			ID_MAP_TEMP.put(executionStatus.id, executionStatus);
		}

		ID_MAP = Collections.unmodifiableMap(ID_MAP_TEMP);
	}

	public Long getId() {
		return this.id;
	}
	
	public boolean isPendingStatus() {
		return this.isPending;
	}

	public boolean isCompletedStatus() {
		return this.isCompleted;
	}
	
	public boolean isFailureStatus() {
		return this.isFailure;
	}
	
	public String getFlowExecutionMessage() {
		return FlowBuilderUtil.getI18NedMessage(this.i18nKey);
	}
	
	/**
	 * Returns null for an id that no loaded status record carries.
	 */
	public static FlowExecutionStatus getFlowExecutionStatusById(Long statusId) {
		if(ID_MAP.containsKey(statusId)) {
			return ID_MAP.get(statusId);
		}
		return null;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	public JSONObject toJSONObject() {
		JSONObject flowExecutionStatusJSON = new JSONObject();
		flowExecutionStatusJSON.put("id", this.id);
		flowExecutionStatusJSON.put("is_completed", this.isCompleted);
		flowExecutionStatusJSON.put("is_pending", this.isPending);
		flowExecutionStatusJSON.put("is_failure", this.isFailure);
		// The display value is resolved through FlowBuilderUtil each time the JSON is built rather
		// than stored on the constant.
		flowExecutionStatusJSON.put("display_value", this.getFlowExecutionMessage());
		return flowExecutionStatusJSON;
	}
	
	public EntityBeanObject getFlowExecutionStatusBean() {
		return this.flowExecutionStatusBean;
	}
	
	/**
	 * Returns null both for null input and for a name that matches no constant. In the second case
	 * valueOf throws IllegalArgumentException, which is logged as severe instead of reaching the
	 * caller.
	 */
	public static FlowExecutionStatus getValueForString(String status) {
		try {
			if(status == null) {
				return null;
			}
			
			return FlowExecutionStatus.valueOf(status.toUpperCase());
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while getting Flow Execution Status.", e);
		}
		
		return null;
	}
	
	public static List<Long> getPendingExecutionStatusIds() {
		// Collects the ids whose record set is_pending. The list order follows the map's iteration
		// order and is not fixed.
		return ID_MAP.keySet().stream().filter(key -> ID_MAP.get(key).isPending).collect(Collectors.toList());
	}
	
	public static List<Long> getFailureExecutionStatusIds() {
		// Same as the pending list, filtered on the is_failure flag instead.
		return ID_MAP.keySet().stream().filter(key -> ID_MAP.get(key).isFailure).collect(Collectors.toList());
	}
}
