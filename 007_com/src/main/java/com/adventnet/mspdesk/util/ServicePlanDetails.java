package com.adventnet.mspdesk.util;

import java.util.Map;

/**
 * A service plan of the MSP edition's billing, which no file of the tree held: its id and the SLAs mapped to
 * it (id to name; null when none), as SCPBillingUtil fills them.
 */
public class ServicePlanDetails {

	private Long servicePlanId;
	private Map mappedSlaMap;

	public Long getServicePlanId() {
		return servicePlanId;
	}

	public void setServicePlanId(Long servicePlanId) {
		this.servicePlanId = servicePlanId;
	}

	public Map getMappedSlaMap() {
		return mappedSlaMap;
	}

	public void setMappedSlaMap(Map mappedSlaMap) {
		this.mappedSlaMap = mappedSlaMap;
	}
}
