/*
 * Unchecked workflow error that can carry an optional wrapped exception, a result object and an
 * error code. The wrapped exception sits in its own Optional and is not passed to the superclass
 * as the cause, so getCause returns null. Callers read the wrapped exception with getException and
 * ask hasExceptionToBeThrown whether to rethrow it.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.ResultObject;

import java.util.Optional;

public class WorkFlowException extends RuntimeException {

	private Boolean throwException = false;
	private Optional<Exception> exception = Optional.empty();
	private Optional<ResultObject> resultObj = Optional.empty();
	private Optional<ERROR_CODES> errorCode = Optional.empty();

	public WorkFlowException(Exception exception, Boolean throwException, String exceptionMessage){
		super(exceptionMessage);
		this.exception = Optional.ofNullable(exception);
		this.throwException = throwException;
	}

	public WorkFlowException(String exceptionMessage){
		super(exceptionMessage);
	}

	public Optional<Exception> getException() {
		return exception;
	}

	public boolean hasExceptionToBeThrown() {
		if (throwException) {
			// True only when the flag is set and an exception was actually given; an exception
			// built with the message-only constructor always returns false.
			return exception.isPresent();
		}
		return false;
	}

	public Optional<ResultObject> getResultObj() {
		return resultObj;
	}

	public void setResultObj(ResultObject resultObj) {
		this.resultObj = Optional.ofNullable(resultObj);
	}

	public Optional<ERROR_CODES> getErrorCode() {
		return errorCode;
	}

	public WorkFlowException setErrorCode(ERROR_CODES errorCode) {
		this.errorCode = Optional.ofNullable(errorCode);
		// Returns this so that a new exception can be tagged and thrown in one expression.
		return this;
	}
	
	public static enum ERROR_CODES {
		READ_ONLY;
	}


}
