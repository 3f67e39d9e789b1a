/*
 * Serves API calls that need no login: GET maps to the entity GET operation and POST to ADD, both
 * through handleCall. handleCall stores the Accept header and portal in APIContext and checks that
 * entity metadata is loaded and a specific URL rule matched. It then parses the path, builds input
 * data and a map of client flags, and runs a non-login precheck. Next it dispatches to a
 * convenience, list, get or add call and post-processes the result before sendResponse writes it.
 * Any exception becomes a failure-message response via exceptionHandling, and thread-local flags
 * are cleared in finally.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.NonLoginAPICore;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NonLoginServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(NonLoginServlet.class.getName());

	/**
	 * Names listed here are run by NonLoginAPICore directly instead of the generic SDPAPIUtil
	 * convenience dispatch, for GET without an id and for POST.
	 */
	private static final List<String> supportedConvenienceOperations = new ArrayList<String>(Arrays.asList(new String[] {
			"_get_captcha", "_sendOTP" }));

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        handleCall(req, resp, EntityOperation.GET);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        handleCall(request, response, EntityOperation.ADD);
    }

    private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws ServletException, IOException {

        long startTime = System.currentTimeMillis();

        APIContext.storeAcceptsHeaderInfo(request);

        String portal;
        // If the helpdesk lookup throws, the portal falls back to "fw_default" so APIContext
        // always holds a portal.
        try {
            portal = MDHThreadLocal.getHelpdesk().toString();
        }
        catch (Exception th) {

            portal = "fw_default";
        }
        APIContext.storeCurrentPortal(portal);

        // Only the start time and the elapsed init time are written to this map here.
        HashMap<String, Long> time = new HashMap<String, Long>();
        time.put("start", startTime);

        try {
            if (!Entity.isInitialized()) {

            	logger.log(Level.WARNING, "Entity is not initialized");

                throw new SDPAPIException(12000);
            }

            // The request is cast to SecurityRequestWrapper, so it must arrive wrapped by the
            // security layer. A rule path ending in the generic pattern "/[a-z0-9_/]+" means only
            // a catch-all matched, and the call is rejected with 4007.
            ActionRule rule = ((SecurityRequestWrapper) request).getURLActionRule();
            if(rule.getPath().endsWith("/[a-z0-9_/]+")){
            	logger.severe("URL Rule for the given path is not configured");
                throw new SDPAPIException(4007);
            }

            time.put("init", System.currentTimeMillis() - startTime);
            // Set for downstream code on this thread; the finally block removes it so a reused
            // thread does not keep it.
            MDHThreadLocal.setAdditionalInfo("isRequestFromNonLogin",true);

            String reqPath = request.getPathInfo();
            URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
            Entity entity = uriParseResult.entity;
            APIRequest apiRequest = null;
            Long id = uriParseResult.entityId;
            InputData inputData = InputData.constructInputData(uriParseResult, request, true);
            
            // Flags describing the caller, passed to every SDPAPIUtil call below; fromPublicApi is
            // always true here.
            HashMap transientMap = new HashMap<>();
            
            boolean fromWebClient=isRequestFromWebClient(request);
            transientMap.put("fromPublicApi", true);
            transientMap.put("fromMobileClient", isRequestFromMobileClient(request));
            transientMap.put("fromWebClient", fromWebClient);
            transientMap.put("Referer", request.getHeader("Referer"));
            transientMap.put("from", request.getHeader("from"));

            // A false result from the non-login precheck ends the call with error 4002 before any
            // entity operation runs.
            if (!NonLoginAPICore.preProcessNonLoginAPICall(uriParseResult, operation, inputData, request)) {

                throw new SDPAPIException(4002);
            }

            // GET without an id runs a convenience operation, or a list call when none is named.
            // GET with an id runs an id-based convenience operation or a plain get.
            if (EntityOperation.GET == operation) {
                if (id == null) {
					/* List or Convenience operation api request */
					if (uriParseResult.convenienceOperationName != null) {
						if (supportedConvenienceOperations.contains(uriParseResult.convenienceOperationName)) {
							apiRequest = NonLoginAPICore.executeConvenienceOperation(request, response, operation,
									uriParseResult);
						}
						else {
							apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), id, reqPath,
									EntityOperation.GET, inputData.getInputJSON(), null,
									uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam,
									true, true, false, true, transientMap, false);
						}
					}
					else {
						ListInfo listInfo = inputData.getListInfo();
						// A request without list_info still gets an empty ListInfo, so
						// modifyListInfo always has an object to adjust.
						if (listInfo == null) {
							listInfo = new ListInfo();
						}

						NonLoginAPICore.modifyListInfo(listInfo, entity);

						apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(),
								new JSONObject().put("list_info", listInfo.getListInfo()), null, reqPath, null, null,
								true, false, null, null, transientMap, true);
					}
                } else {
					/* GET or Convenience operation with id request */
					if (uriParseResult.convenienceOperationName != null) {

						apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), id, reqPath,
								EntityOperation.GET, inputData.getInputJSON(), null,
								uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam,
								true, true, false, true, transientMap, false);
					}
                    else {

						apiRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), id, reqPath, null, true, true, true,
								transientMap);
					}
                }
			} else if (EntityOperation.ADD == operation) {
				// contains(null) is false, so plain adds fall to the id check. A POST that carries
				// an id and no supported convenience name leaves apiRequest null and ends in 4002
				// below.
				if (supportedConvenienceOperations.contains(uriParseResult.convenienceOperationName)) {
					apiRequest = NonLoginAPICore.executeConvenienceOperation(request, response, operation,
							uriParseResult);
				}
				else if (id == null) {

					apiRequest = SDPAPIUtil.invokeAddAPI(entity.getName(), reqPath,
							inputData.getInputJSON().getJSONObject(entity.getName()), null, true, false, false, false,
							transientMap, false, false);
				}
			}
            // Any branch that produced no request or no result is reported as 4002.
            if (apiRequest == null || apiRequest.result == null) {

                throw new SDPAPIException(4002);
            }
            //modify response json, message and status

            NonLoginAPICore.modifyResponseAfterSuccess(uriParseResult, apiRequest, inputData);

            sendResponse(request, response, apiRequest.result, operation);

            // The response is already sent at this point. A failed plain ADD is only recorded in
            // the system log, with its result JSON or a placeholder text when that JSON is null or
            // empty.
            if (EntityOperation.ADD == operation && apiRequest.convenienceOperationName == null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                JSONObject finalFailureResult = apiRequest.er.getResultJSON(EntityOperation.ADD);
                String message = (finalFailureResult != null && !finalFailureResult.isEmpty())
                        ? String.valueOf(finalFailureResult)
                        : "Failure response not available";
                ErrorLogUtil.getInstance().populateSystemLog("Non Login", entity.getName(), message, "Non Login API ADD operation failed", 1, 1, null);
            }

		} catch (Exception exception) {

			logger.log(Level.SEVERE, exception.getMessage(), exception);
			// Errors are logged and then returned to the client as a failure message, not
			// rethrown.
			exceptionHandling(request, response, operation, exception);
		} finally {
			MDHThreadLocal.removeAdditionalInfo("isRequestFromNonLogin");
			// Also clears cm_non_login_values, which this class never sets, so no value survives
			// on the thread past this request.
			MDHThreadLocal.removeAdditionalInfo("cm_non_login_values");
		}
    }

    /**
     * Wraps the exception as a single failure message in a response with no entity name and sends
     * it through the normal response path.
     */
    private void exceptionHandling(HttpServletRequest request, HttpServletResponse response, EntityOperation operation, Exception exception) {

        EntityMessages messages = new EntityMessages();
        messages.addFailure(exception);

        EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse((String) null);
        entityOrRelationshipResponse.addMessages(messages);
        APIResult apiResult = new APIResult(entityOrRelationshipResponse);

        sendResponse(request, response, apiResult, operation);
    }

    /**
     * A null result writes nothing and leaves the default status. File results are streamed; other
     * results are written as JSON with the status the result computes for the operation.
     */
    private void sendResponse(HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation) {

        int responseCode = 200;

        if (result != null) {
            if (result.er instanceof FileResponse) {

                try {

                    writeResponse(request, response, (FileResponse) result.er);
                } catch (Exception ex) {

                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            } else {

                responseCode = result.getFinalHttpStatusCode(operation);

                JSONObject responseJsonObj = result.getResultJSON(operation);

                if(responseJsonObj != null) {
					String incomingETag = request.getHeader("If-None-Match");
					// With If-None-Match "abc" and a response ETag "abc", the status becomes 304
					// and writeResponse sends no body.
					String responseETag = result.er.getETag();

					if (incomingETag != null && incomingETag.equals(responseETag)) {
						responseCode = HttpServletResponse.SC_NOT_MODIFIED;
					}

					writeResponse(response, responseJsonObj.toString(), "application/json", responseCode, result.er.getETag());
				}
            }
        }

    }

    private void writeResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fr) throws Exception {
        try {
            // The query parameter mode=view marks the file for preview; any other or missing value
            // leaves the file response unchanged.
            if (request.getParameter("mode") != null && "view".equals(request.getParameter("mode"))) {
                fr.setPreview(true);
            }
            SDPAPIUtil.writeFileInResponse(request, response, fr);
        } catch (Exception e) {
            // A failure while streaming is turned into a failure JSON response, always labelled as
            // a GET.
            exceptionHandling(request, response, com.calvodex.sdpod.v3api.EntityOperation.GET, e);
        }
    }
    
    private void writeResponse(HttpServletResponse response, String result, String contentType, int responseCode, String etag) {

        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.setStatus(responseCode);

        // A 304 gets only headers; the JSON text is not written.
        if (responseCode == HttpServletResponse.SC_NOT_MODIFIED) {
            response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
        } else {
			// An ETag header is sent only when the value is non-empty, together with a no-cache
			// header so clients revalidate each time.
			if (etag != null && !etag.isEmpty()) {
				response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
				response.setHeader("ETag", etag);
			}

            PrintWriter pout = null;
            try {
                pout = response.getWriter();
                pout.print(result);
            } catch (Exception e) {

                logger.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                if (pout != null) {

                    // The writer is closed even when printing fails, ending the response.
                    pout.close();
                }
            }
        }
    }

    /**
     * Treated as a web client when functionType is customfunction (any case), or when neither
     * TECHNICIAN_KEY nor AUTHTOKEN is present. A header takes precedence over a request parameter
     * of the same name.
     */
    private boolean isRequestFromWebClient(HttpServletRequest req) {
    	String techKey=req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY")
				: req.getParameter("TECHNICIAN_KEY");
		if(techKey==null){
			techKey=req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN")
						: req.getParameter("AUTHTOKEN");
		}
    
		if(("customfunction".equalsIgnoreCase(req.getHeader("functionType")))){
			return true;
		}

		return techKey == null;
    }

    private boolean isRequestFromMobileClient(HttpServletRequest req) {
    	// Mobile only when APICLIENT is exactly sdp_mobile or requestFrom is exactly
    	// sdpmobilenative; the comparisons are case-sensitive.
    	return ((req.getHeader("APICLIENT") != null && req.getHeader("APICLIENT").equals("sdp_mobile")) || ((req.getHeader("requestFrom") != null) && req.getHeader("requestFrom").equals("sdpmobilenative")));
    }

    /**
     * Classifies the request source in a fixed order: web client first, then the thread-local
     * mobile-native check, otherwise external client.
     */
    private void setRequestSource(HttpServletRequest request, APIRequest apiRequest) {
    
    	if (isRequestFromWebClient(request)) {
    		apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
    	}
    	else if (MDHThreadLocal.isRequestFromSDPMobileNative()) {
    		apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
    	}
    	else {
    		apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
    	}
    }

}
