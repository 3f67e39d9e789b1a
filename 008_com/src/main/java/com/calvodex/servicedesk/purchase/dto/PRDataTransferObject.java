/*
 * Carries a purchase request id and a quote id between layers; both stay null until set.
 */
package com.calvodex.servicedesk.purchase.dto;

import com.calvodex.framework.dto.DataTransferObject;

public class PRDataTransferObject extends DataTransferObject{

private Long requestId = null;
private Long quoteId = null;

public void setRequestId(Long requestId){
	this.requestId = requestId;
}

public Long getRequestId(){
	return requestId;
}

public void setQuoteId(Long quoteId){
	this.quoteId = quoteId;
}

public Long getQuoteId(){
	return quoteId;
}




}
