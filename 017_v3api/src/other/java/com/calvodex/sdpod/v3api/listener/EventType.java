/*
 * Classifies a request's operation into the event type given to listeners.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

public enum EventType {
    ADD, UPDATE, DELETE, OPERATION;

    public static EventType getEventType(APIRequest request) {
        if (request.operation == EntityOperation.ADD) {
            return ADD;
        }
        if (request.operation == EntityOperation.DELETE) {
            return DELETE;
        }
        // Reached only after ADD and DELETE are ruled out, so an ADD or DELETE that has a
        // convenience name keeps its own type.
        if (request.convenienceOperationName != null) {
            return OPERATION;
        }
        return UPDATE;//not necessary update all other will be UPDATE only
    }
}
