/*
 * Classifies an entity event. The two factory methods derive the type from a request or from a
 * bare operation; neither ever returns MARKED_AS_DELETED, which callers must pass explicitly.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

public enum EventType {
    ADD,UPDATE,DELETE, OPERATION,MARKED_AS_DELETED;

    public static EventType getEventType(APIRequest request) {
        if(request.operation== EntityOperation.ADD)
        {
            return ADD;
        }
        else if(request.operation==EntityOperation.DELETE)
        {
            return DELETE;
        }
        else if(request.convenienceOperationName!=null)
        {
            return OPERATION;
        }
        else
        {
            return UPDATE;
        }
    }

    public static EventType getEventType(EntityOperation operation) {
        if(operation== EntityOperation.ADD)
        {
            return ADD;
        }
        else if(operation==EntityOperation.DELETE)
        {
			return DELETE;
		}
		else if(operation==EntityOperation.UPDATE)
		{
			return UPDATE;
		}
        // Operations other than ADD, DELETE and UPDATE yield null, so callers must handle it.
        return null;
    }
}
