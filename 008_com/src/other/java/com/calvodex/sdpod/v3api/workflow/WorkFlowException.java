/*
 * Unchecked workflow error that may carry a cause and a ResultObject. hasExceptionToBeThrown
 * reports true only when the throw flag was set and a cause is present.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.ResultObject;

import java.util.Optional;

public class WorkFlowException extends RuntimeException {
	private Boolean throwException=false;
	private Optional<Exception> exception = Optional.empty();
	private Optional<ResultObject> resultObj = Optional.empty();
	
	public WorkFlowException(Exception exception,Boolean throwException,String exceptionMessage) {
		super(exceptionMessage);
		// Optional.ofNullable turns a null cause into an empty Optional, so getException never
		// returns null.
		this.exception = Optional.ofNullable(exception);
		this.throwException = throwException;
	}

	public WorkFlowException(String exceptionMessage) {
		super(exceptionMessage);
	}

	public Optional<Exception> getException() {
		return exception;
	}

	/**
	 * With the message-only constructor the flag stays false, so this returns false; a null
	 * throwException passed to the other constructor fails on unboxing here.
	 */
	public boolean hasExceptionToBeThrown() {
		if(this.throwException)
			return this.exception.isPresent();
		return false;
	}

	public Optional<ResultObject> getResultObj(){
		return  this.resultObj;
	}

	/**
	 * A null argument clears the result to an empty Optional rather than storing null.
	 */
	public void setResultObj(ResultObject resultObj){
		this.resultObj = Optional.ofNullable(resultObj);
	}
}
