/*
 * Stand-in for the maker's data platform: its registry of error codes by kind. The kind AdventNetErrorCode holds the
 * codes that the service desk names its errors by (ServiceDeskUtil.getAdventNetErrorCode), each with its name and
 * message; a code of no error has no entry.
 */
package com.adventnet.persistence;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ErrorCodes {

    /** An error: its code, its name (e.g. ER_NO_DATA_EXISTS) and its message. */
    public static class AdventNetErrorCode {

        private final int errorCode;
        private final String errorString;

        AdventNetErrorCode(int errorCode, String errorString) {
            this.errorCode = errorCode;
            this.errorString = errorString;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /** The error's message (ServiceDeskUtil.getAdventNetErrorMsg). */
        public String getErrorMessage() {
            return ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
        }
    }

    /** The errors of the kind by their codes (Integer); only AdventNetErrorCode has any. */
    public static Map getErrorCodeMap(String kind) {
        if (!"AdventNetErrorCode".equals(kind)) {
            return Collections.emptyMap();
        }
        return new AbstractMap<Integer, AdventNetErrorCode>() {
            @Override
            public AdventNetErrorCode get(Object code) {
                String name = code instanceof Number ? ServiceDeskUtil.getInstance().getAdventNetErrorString(((Number) code).intValue()) : null;
                return name == null ? null : new AdventNetErrorCode(((Number) code).intValue(), name);
            }

            @Override
            public boolean containsKey(Object code) {
                return get(code) != null;
            }

            @Override
            public Set<Map.Entry<Integer, AdventNetErrorCode>> entrySet() {
                return Collections.emptySet();
            }
        };
    }
}
