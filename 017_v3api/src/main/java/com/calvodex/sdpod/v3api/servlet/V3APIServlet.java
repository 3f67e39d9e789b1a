package com.calvodex.sdpod.v3api.servlet;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The v3 API entry at /api/v3/*. The HTTP method names the operation, APIRequest parses the path
 * and input, the entity's handler runs it and its result is written as JSON, or streamed when it is a
 * file. A failure, such as an unknown entity, is written as the API's own failure message.
 */
public class V3APIServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		EntityOperation operation = EntityOperation.getOperationForMethod(request.getMethod().toLowerCase());
		if (operation == null) {
			super.service(request, response);
			return;
		}
		APIResult result;
		try {
			APIRequest apiRequest = APIRequest.getInstance(request, response, operation);
			// The product's web client calls without an API key (TECHNICIAN_KEY or AUTHTOKEN, header or parameter), or
			// as a custom function, as NonLoginServlet tells it apart.
			boolean fromWebClient = "customfunction".equalsIgnoreCase(request.getHeader("functionType")) || Stream.of("TECHNICIAN_KEY", "AUTHTOKEN")
					.allMatch(key -> request.getHeader(key) == null && request.getParameter(key) == null);
			apiRequest.setTransientValue("fromWebClient", fromWebClient);
			if (fromWebClient) {
				apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
			}
			apiRequest.getAPIHandler().handleAPICall(apiRequest);
			result = apiRequest.result;
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse((String) null);
			er.addMessages(messages);
			result = new APIResult(er);
		}
		if (result.er instanceof FileResponse) {
			try {
				SDPAPIUtil.writeFileInResponse(request, response, (FileResponse) result.er);
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		} else {
			result.writeResponse(true, response, result.getFinalHttpStatusCode(operation), operation);
		}
		APIContext.clearThreadLocal();
	}
}
