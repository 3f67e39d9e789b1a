/*
 * Holds an SCCM configuration id together with the millisecond time the wrapper was created, both
 * exposed through read-only getters.
 */
package com.calvodex.servicedesk.asset.util;

public class SCCMValidationWrapper {
	
	private Long sccmId;
	private Long generatedTime;
	
	public SCCMValidationWrapper(Long sccmConfigId) {
		this.sccmId = sccmConfigId;
		this.generatedTime = System.currentTimeMillis();
	}
	
	public Long getSCCMId() {
		return this.sccmId;
	}
	
	public Long getGeneratedTime() {
		return this.generatedTime;
	}
}
