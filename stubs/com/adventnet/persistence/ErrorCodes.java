/*
 * Stand-in for the maker's data platform (persistence.ErrorCodes): the registry of error codes by
 * kind ("AdventNetErrorCode": the product's own, which it registers with their names and messages).
 */
package com.adventnet.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorCodes {

    private static final Map<String, Map<Integer, AdventNetErrorCode>> CODES = new ConcurrentHashMap<>();

    /** The codes of the kind by number (an empty map for a kind with none). */
    public static Map getErrorCodeMap(String kind) {
        return CODES.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
    }

    public static void addErrorCode(String kind, int code, String name, String message) {
        getErrorCodeMap(kind).put(code, new AdventNetErrorCode(code, name, message));
    }

    /** One error: its number, name and message (or the message's resource key). */
    public static class AdventNetErrorCode {
        private final String errorMessage;

        public AdventNetErrorCode(int errorCode, String errorName, String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
