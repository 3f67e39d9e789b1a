/*
 * Writes workflow log lines through two java.util.logging loggers. The logger named
 * "WorkflowLogger" receives every message. This class's own logger receives a copy only when a
 * caller passes logInServiceDeskLogger as true. The many public overloads each fix a level (INFO,
 * WARNING, SEVERE, FINE or FINER) and shape the arguments, then all of them reach the private
 * five-argument log, which adds the source tag and picks the java.util.logging call.
 * logOperationInfo builds one summary line from the API request that APIContext holds for the
 * current call and writes it at INFO.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFLogger {

	/**
	 * Shared by every instance, and every message lands here whatever the logInServiceDeskLogger
	 * flag says. Raising this logger to FINE also turns on the extra fields in
	 * appendAdditionalLogs.
	 */
	private static final Logger WORKFLOW_LOGGER = Logger.getLogger("WorkflowLogger");
	/**
	 * Receives a message only when logInServiceDeskLogger is true.
	 */
	private static final Logger DEFAULT_LOGGER = Logger.getLogger(WFLogger.class.getName());

	/**
	 * The constructor always replaces this empty default, so a null argument prints as "[null]:: "
	 * in front of each message.
	 */
	private String sourceClass = "";

	/**
	 * To get an instance of the WorkFlow Logger
	 */
	public WFLogger(String sourceClass) {
		this.sourceClass = sourceClass;
	}

	/**
	 * logs basic information about the operation that triggers the workflow rule
	 */
	public void logOperationInfo() {
		StringBuilder messageBuilder = new StringBuilder();
		// Null when no API request is bound to the current context; the summary then holds only
		// the user part.
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long loggedInUserID = null;
		try {
			messageBuilder.append("\n------------------ ");
			String triggeringEntityDetails = null;
			if (apiRequest != null) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				// A missing transient object is handled the same way as an absent internal event,
				// so the "Internal Event" part is skipped.
				Optional<EntityInternalEvent> internalEvent = wfTransObj != null ? wfTransObj.entityInternalEvent : Optional.empty();
				if (internalEvent.isPresent()) {
					String internalEventAsString = internalEvent.get().getEntityInternalEventForLog();
					// Falls back to the event's toString when its log text is null or blank.
					internalEventAsString = (internalEventAsString != null && (! internalEventAsString.isBlank())) ? internalEventAsString : internalEvent.get().toString();
					triggeringEntityDetails = internalEvent.get().getTriggeringEntityDetailsForLog();
					messageBuilder.append("Internal Event : ").append(internalEventAsString).append(" | ");
				}
				// If reading entity or operation throws here, control goes to the catch, which
				// logs at SEVERE; the partly built message is still written at the end.
				messageBuilder.append("Module : ").append(apiRequest.entity.getName()).append(" | ");
				EntityOperation operation = apiRequest.operation;
				if (apiRequest.convenienceOperationName != null)  {
					messageBuilder.append("Convenience Operation : ").append(apiRequest.convenienceOperationName).append(" | ");
				}
				messageBuilder.append("Operation : ").append(operation.name()).append(" | ");
				if (apiRequest.entityId != null) {
					messageBuilder.append("Entity Id : ").append(apiRequest.entityId).append(" | ");
				}
				if (apiRequest.reqPath != null) {
					messageBuilder.append("Path : ").append(apiRequest.reqPath).append(" | ");
				}
				appendAdditionalLogs(messageBuilder, apiRequest);
				// May still be null; the chain below then tries the context user and, last, the
				// system user.
				loggedInUserID = apiRequest.userId;
			}
			if (loggedInUserID == null) {
				loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
				if (loggedInUserID == null) {
					loggedInUserID = ServiceDeskUtil.getInstance().getSystemUser();
				}
			}
			// The system user prints as "System" instead of its id. E.g. a module named Requests,
			// operation UPDATE, entity id 5, no convenience name, no path and a level above FINE
			// give "\n------------------ Module : Requests | Operation : UPDATE | Entity Id : 5 |
			// User : System. ------------".
			messageBuilder.append("User : ").append(loggedInUserID != null && loggedInUserID.equals(ServiceDeskUtil.getInstance().getSystemUser()) ? "System" : loggedInUserID).append(".");
			// The details go on a second line, and only when an internal event supplied non-blank
			// text.
			if (apiRequest != null && triggeringEntityDetails != null && (! triggeringEntityDetails.isBlank())) {
				messageBuilder.append("\n------------------ Internal Event Details : ").append(triggeringEntityDetails);
			}
			messageBuilder.append(" ------------");
		} catch (Exception e) {
			// Runs before the log call below, so on failure the SEVERE entry comes before the
			// partial summary.
			logSevere( "Error occurred while printing log message", e);
		}
		// Written at INFO and only to the workflow logger, since no logInServiceDeskLogger flag is
		// passed.
		log(messageBuilder.toString());
	}

	/**
	 * adds additional log details if the log level is fine, finer or finest
	 */
	private void appendAdditionalLogs(StringBuilder messageBuilder, APIRequest apiRequest) {
		// The level is checked on the workflow logger, so the extra fields follow its level even
		// though the summary itself is written at INFO.
		if(WORKFLOW_LOGGER.isLoggable(Level.FINE)) {
			if (apiRequest.navigationInfo != null) {
				messageBuilder.append("Navigation Info : ").append(apiRequest.navigationInfo).append(" | ");
			}
			if (apiRequest.requestPolicy != null) {
				if (apiRequest.requestPolicy.requestSource != null) {
					messageBuilder.append("Request Source : ").append(apiRequest.requestPolicy.requestSource).append(" | ");
				}
				// Appended whenever a request policy exists, even when requestSource is null.
				messageBuilder.append("Is Import : ").append(apiRequest.requestPolicy.isImport).append(" | ");
			}
		}
	}

	/**
	 * prints log message
	 */
	public void log(String messgae) {
		// The null binds to the Object[] overload, so the message is written with no parameters.
		log(Level.INFO, messgae, null);
	}

	/**
	 * prints log message with stack trace
	 */
	public void log(String message, Throwable throwable) {
		// Passes the Throwable through so the stack trace is recorded, and only in the workflow
		// logger.
		log(Level.INFO, message, throwable, false);
	}

	public void log(String message, Throwable throwable, boolean logInServiceDeskLogger) {
		log(Level.INFO, message, throwable, logInServiceDeskLogger);
	}

	public void log(String message, boolean logInServiceDeskLogger) {
		// The Object[] cast picks the params overload over the Throwable one, since both accept
		// null.
		log(Level.INFO, message, (Object[]) null, logInServiceDeskLogger);
	}

	public void log(String messgae, Object... params) {
		// Parameters fill {0}-style placeholders when the handler's formatter formats the record.
		log(Level.INFO, messgae, params);
	}

	public void log(String messgae, Object param) {
		log(Level.INFO, messgae, new Object[] {param});
	}

	public void log(String messgae, Object param, boolean logInServiceDeskLogger) {
		log(Level.INFO, messgae, new Object[] {param}, logInServiceDeskLogger);
	}

	public void log(String messgae, Object[] params, boolean logInServiceDeskLogger) {
		log(Level.INFO, messgae, params, logInServiceDeskLogger);
	}

	/**
	 * prints basic log message by defining the log level
	 */
	public void log(Level level, String messgae) {
		// Uses the same null binding as log(String), with the level chosen by the caller.
		log(level, messgae, null);
	}

	public void log(Level level, String messgae, boolean logInServiceDeskLogger) {
		log(level, messgae, (Object[]) null, logInServiceDeskLogger);
	}

	public void logWarning(String message) {
		// Goes through the three-argument public log, so the message never reaches the default
		// logger.
		log(Level.WARNING, message, null);
	}

	public void logWarning(String message, Object param) {
		log(Level.WARNING, message, new Object[] {param});
	}

	public void logWarning(String message, Object param, boolean logInServiceDeskLogger) {
		log(Level.WARNING, message, new Object[] {param}, logInServiceDeskLogger);
	}

	public void logWarning(String message, boolean logInServiceDeskLogger) {
		log(Level.WARNING, message, (Object[]) null, logInServiceDeskLogger);
	}

	public void logWarning(String message, Object[] params) {
		log(Level.WARNING, message, params);
	}

	public void logWarning(String message, Object[] params, boolean logInServiceDeskLogger) {
		log(Level.WARNING, message, params, logInServiceDeskLogger);
	}

	public void logWarning(String message, Throwable throwable) {
		// The false flag keeps the stack trace in the workflow logger only.
		log(Level.WARNING, message, throwable, false);
	}

	public void logWarning(String message, Throwable throwable, boolean logInServiceDeskLogger) {
		log(Level.WARNING, message, throwable, logInServiceDeskLogger);
	}

	public void logSevere(String message) {
		log(Level.SEVERE, message, null);
	}

	public void logSevere(String message, Object param) {
		log(Level.SEVERE, message, new Object[] {param});
	}

	public void logSevere(String message, Object param, boolean logInServiceDeskLogger) {
		log(Level.SEVERE, message, new Object[] {param}, logInServiceDeskLogger);
	}

	public void logSevere(String message, boolean logInServiceDeskLogger) {
		log(Level.SEVERE, message, (Object[]) null, logInServiceDeskLogger);
	}

	public void logSevere(String message, Object[] params) {
		log(Level.SEVERE, message, params);
	}

	public void logSevere(String message, Object[] params, boolean logInServiceDeskLogger) {
		log(Level.SEVERE, message, params, logInServiceDeskLogger);
	}

	public void logSevere(String message, Throwable throwable) {
		log(Level.SEVERE, message, throwable, false);
	}

	public void logSevere(String message, Throwable throwable, boolean logInServiceDeskLogger) {
		log(Level.SEVERE, message, throwable, logInServiceDeskLogger);
	}

	/**
	 * method to log fine logs
	 */
	public void logFine(String message, Object... params) {
		// java.util.logging drops the record unless the workflow logger's level allows FINE. When
		// the flag is set, the default logger applies its own level.
		log(Level.FINE, message, params);
	}

	public void logFine(String message, Object[] params, boolean logInServiceDeskLogger) {
		log(Level.FINE, message, params, logInServiceDeskLogger);
	}

	public void logFine(String message) {
		log(Level.FINE, message, null);
	}

	public void logFine(String message, Object param) {
		log(Level.FINE, message, new Object[] {param});
	}

	public void logFine(String message, Object param, boolean logInServiceDeskLogger) {
		log(Level.FINE, message, new Object[] {param}, logInServiceDeskLogger);
	}

	public void logFine(String message, boolean logInServiceDeskLogger) {
		log(Level.FINE, message, (Object[]) null, logInServiceDeskLogger);
	}

	public void logFine(String message, Throwable throwable) {
		log(Level.FINE, message, throwable, false);
	}

	public void logFine(String message, Throwable throwable, boolean logInServiceDeskLogger) {
		log(Level.FINE, message, throwable, logInServiceDeskLogger);
	}

	/**
	 * method to log finer logs
	 */
	public void logFiner(String message, Object[] params) {
		// Takes an array rather than varargs, so a single non-array argument binds to
		// logFiner(String, Object).
		log(Level.FINER, message, params);
	}

	public void logFiner(String message, Object[] params, boolean logInServiceDeskLogger) {
		log(Level.FINER, message, params, logInServiceDeskLogger);
	}

	public void logFiner(String message) {
		log(Level.FINER, message, null);
	}

	public void logFiner(String message, Object param) {
		log(Level.FINER, message, new Object[] {param});
	}

	public void logFiner(String message, Object param, boolean logInServiceDeskLogger) {
		log(Level.FINER, message, new Object[] {param}, logInServiceDeskLogger);
	}

	public void logFiner(String message, boolean logInServiceDeskLogger) {
		log(Level.FINER, message, (Object[]) null, logInServiceDeskLogger);
	}

	public void logFiner(String message, Throwable throwable) {
		log(Level.FINER, message, throwable, false);
	}

	public void logFiner(String message, Throwable throwable, boolean logInServiceDeskLogger) {
		log(Level.FINER, message, throwable, logInServiceDeskLogger);
	}

	public void log(Level level, String message, Object[] params) {
		// Entry point for the overloads that take no flag; the default logger is skipped.
		log(level, message, params, false);
	}

	public void log(Level level, String message, Object[] params, boolean logInServiceDeskLogger) {
		log(level, message, params, null, logInServiceDeskLogger);
	}

	public void log(Level level, String message, Throwable throwable, boolean logInServiceDeskLogger) {
		// Passes an empty parameter array, so when throwable is null the record still takes the
		// params branch, with no values.
		log(level, message, new Object[] {}, throwable, logInServiceDeskLogger);
	}

	/**
	 * logs the text
	 */
	private void log(Level level, String message, Object[] params, Throwable throwable, boolean logInServiceDeskLogger) {
		// A null message is dropped silently, even when a throwable is given.
		if (message != null) {
			// E.g. sourceClass "RuleEngine" and message "start" give "[RuleEngine]:: start".
			message = "[" + sourceClass + "]:: " + message;
			// The throwable takes priority over params, because java.util.logging has no single
			// call that accepts both; params passed together with a throwable are not logged.
			if (throwable != null) {
				WORKFLOW_LOGGER.log(level, message, throwable);
				if(logInServiceDeskLogger) {
					DEFAULT_LOGGER.log(level, message, throwable);
				}
			} else if (params != null) {
				WORKFLOW_LOGGER.log(level, message, params);
				if(logInServiceDeskLogger) {
					DEFAULT_LOGGER.log(level, message, params);
				}
			} else {
				// Reached only when params and throwable are both null.
				WORKFLOW_LOGGER.log(level, message);
				if(logInServiceDeskLogger) {
					DEFAULT_LOGGER.log(level, message);
				}
			}
		}
	}

	/**
	 * static method to get the instance of the logger class
	 */
	public static WFLogger getLogger(String sourceClass) {
		// Builds a new instance on each call. An instance holds only its tag, while the two
		// loggers are shared statics.
		return new WFLogger(sourceClass);
	}

}
