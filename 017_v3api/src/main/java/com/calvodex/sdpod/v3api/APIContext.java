package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-thread request state. A map holds the URI context, version and JSON flag, and a stack holds
 * the APIRequests. Both are static, but every thread sees only its own values.
 */
public class APIContext {

    /**
     * Holds the keys "uricontext", "version" and "isJSON". getThreadLocal creates the map on first
     * use.
     */
    private static ThreadLocal<Map> tl = new ThreadLocal<Map>();
    private static Logger logger = Logger.getLogger(APIContext.class.getName());
    public static final String V1 = "v1";
    public static final String V2 = "v2";
    public static final String V3 = "v3";
    /**
     * The ThreadLocal subclass keeps one list per thread and uses it as a stack, so nested calls
     * each see their own latest request.
     */
    private static APIRequestStack requestStack = new APIRequestStack();

    /**
     * Sets the API request in to thread local space. Must be called before
     * context aware application code is invoked. Can be called multiple times
     * to augment a pre-existing APIrequest
     *
     * @param credential valid APIrequest information
     */
    public static void setAPIrequest(APIRequest credential) {
        logger.log(Level.FINEST, "setUserCredential invoked : {0}", credential);
        // Each push should be paired with removeAPIRequest, or an earlier request becomes visible
        // again too late.
        requestStack.push(credential);
    }

    /**
     * Returns API request if available in threadLocal context
     *
     * @return APIRequest
     */
    public static APIRequest getAPIRequest() {
        logger.log(Level.FINEST, "getUserCredential invoked");
        // Returns the most recently pushed request, or null when nothing was pushed on this
        // thread.
        return requestStack.peek();
    }

    /**
     * The API request that made the current one as an inner call (the one below it in this thread's stack), or null.
     */
    public static APIRequest getCallingAPIRequest() {
        return requestStack.peekCaller();
    }

    /**
     * Removes top most APIRequest in thread local
     */
    public static void removeAPIRequest() {
        logger.log(Level.FINEST, "flushCredentials invoked");
        requestStack.remove();
    }

    /**
     * Removes all APIRequests in thread local
     */
    public static void flushAPIRequests() {
        logger.log(Level.FINEST, "flushCredentials invoked");
        requestStack.flush();
    }

    /**
     * Returns the userId associated with this thread. Returns null if
     * APIContext is not set for this thread request.
     *
     * @return Long - null, if none found else the authenticated userId.
     */
    public static Long getLoggedInUserId() {
        APIRequest req = getAPIRequest();
        if (req != null) {
            return req.userId;
        }
        return null;
    }

    public static Map getThreadLocal() {
        Map obj = tl.get();
        if (obj == null) {
            obj = new HashMap();
            tl.set(obj);
        }
        return obj;
    }

    /**
     * Clears all details associated with APIcontext of this thread
     */
    public static void clearThreadLocal() {
        // Only the map is unbound. The stack list stays attached to the thread and is just
        // emptied.
        tl.remove();
        requestStack.flush();
        logger.log(Level.FINER, "clearing all details in threadlocal.....");
    }

    private static void storeInThreadLocal(Object key, Object value) {
        if (key != null) {
            Map map = getThreadLocal();
            map.put(key, value);
        }
    }

    private static Object getFromThreadLocal(Object key) {
        if (key != null) {
            Map map = getThreadLocal();
            return map.get(key);
        }
        return null;
    }

    /**
     * Stores URI Context in the thread local space
     *
     * @param result - URI parse result with all information of URI
     */
    public static void storeURIContext(URIParseResult result) {
        storeInThreadLocal("uricontext", result);

    }

    /**
     * Returns URI Context information associated with this thread
     *
     * @return URIParseResult
     */
    public static URIParseResult getURIContext() {
        return (URIParseResult) getFromThreadLocal("uricontext");
    }

    /**
     * Stores the portal (help desk) that this thread's API calls work in
     */
    public static void storeCurrentPortal(String portal) {
        storeInThreadLocal("currentportal", portal);
    }

    public static String getCurrentPortal() {
        return (String) getFromThreadLocal("currentportal");
    }

    /** Stores the address of the client whose request this thread's API calls serve */
    public static void setClientIP(String clientIP) {
        storeInThreadLocal("clientip", clientIP);
    }

    /** Stores the user agent of the client whose request this thread's API calls serve */
    public static void setUserAgent(String userAgent) {
        storeInThreadLocal("useragent", userAgent);
    }

    /**
     * Returns Navigation information associated with this request
     *
     * @return {@link NavigationInfo}
     */
    public static NavigationInfo getNavigationInfo() {
        APIRequest apiReq = APIContext.getAPIRequest();
        if (apiReq != null) {
            return apiReq.navigationInfo;
        } else {
            return null;
        }
    }

    /**
     * Stores Accept header information in thread context from {@code request}
     *
     * @param request - HttpServletRequest from the user
     */
    public static void storeAcceptsHeaderInfo(HttpServletRequest request) {
        String value = request.getHeader("Accept");
        // A missing header or one ending in "v3+json" stores "v3". Any other value stores nothing,
        // so a version left from earlier on this thread stays unless the thread was cleared.
        if (value == null || value.endsWith("v3+json")) {
            storeInThreadLocal("version", "v3");
        }
        // Stored as true whatever the Accept header says.
        storeInThreadLocal("isJSON", true);
    }

    /**
     * Returns the version of API as per Accept Header as String
     *
     * @return String - "v3", or null if the Accept header named no version
     */
    public static String getVersion() {
        String version = (String) getFromThreadLocal("version");
        return version;
    }

    /**
     * Returns whether this request is for JSON or XML.
     *
     * @return boolean
     */
    public static boolean isJSON() {
        Boolean val = (Boolean) getFromThreadLocal("isJSON");
        if (val != null) {
            return (boolean) val;
        }
        // Not set means storeAcceptsHeaderInfo has not run on this thread.
        return false;
    }

    private static class APIRequestStack extends ThreadLocal {

        private static Logger logger = Logger.getLogger(APIRequestStack.class.getName());

        @Override
        protected Object initialValue() {
            logger.log(Level.FINEST, "initialValue invoked");
            return new ArrayList(2);
        }

        public void push(APIRequest request) {
            ArrayList requestStack = (ArrayList) super.get();
            requestStack.add(request);
        }

        public APIRequest peek() {
            ArrayList requestStack = (ArrayList) super.get();
            int stackSize = requestStack.size();
            logger.log(Level.FINEST, "requestStackSize in thread local is : {0}", new Integer(stackSize));

            int lastIndex = stackSize - 1;
            APIRequest credential = null;
            // On an empty stack lastIndex is -1, so this returns null.
            if (lastIndex >= 0) {
                credential = (APIRequest) requestStack.get(lastIndex);
            }

            return credential;
        }

        public APIRequest peekCaller() {
            ArrayList requestStack = (ArrayList) super.get();
            return requestStack.size() > 1 ? (APIRequest) requestStack.get(requestStack.size() - 2) : null;
        }

        @Override
        public void remove() {
            ArrayList requestStack = (ArrayList) super.get();
            int stackSize = requestStack.size();
            if (stackSize > 0) {
                requestStack.remove(stackSize - 1);
            }
        }

        public void flush() {
            ArrayList requestStack = (ArrayList) super.get();
            int size = requestStack.size();
            logger.log(Level.FINEST, "No of entries in stack to be cleaned = {0}", new Integer(size));
            requestStack.clear();
        }
    }
}
