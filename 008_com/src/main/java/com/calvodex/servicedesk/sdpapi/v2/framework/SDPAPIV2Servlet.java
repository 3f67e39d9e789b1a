package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The older API (v2), at /sdpapi/v2/*: the path names an entity, after its parent and grandparent with their
 * ids (e.g. /changes/5/approval_levels), and may end with an operation on a record (/approvals/3/approve).
 * The entity's module (sdpapi-v2-modules.conf: a module name and its executor class, one a line) serves the
 * request's operation: GET of a record or of the list (GET, GET_ALL), POST add, PUT update, DELETE delete,
 * with the input of the input_data parameter. The answer is JSON: the statuses (response_status) and the
 * module's output; 404 for a path that no module serves, 400 when an operation ended in an error.
 */
public class SDPAPIV2Servlet extends HttpServlet {

	static final String MODULES_FILE = "/sdpapi-v2-modules.conf";

	private static final Logger LOGGER = Logger.getLogger(SDPAPIV2Servlet.class.getName());

	private final Map<String, String> modules = new HashMap<>();

	@Override
	public void init() throws ServletException {
		try (InputStream in = SDPAPIV2Servlet.class.getResourceAsStream(MODULES_FILE);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					String[] fields = line.split("\\s+");
					modules.put(fields[0], fields[1]);
				}
			}
		} catch (Exception e) {
			throw new ServletException("The modules of the v2 API (" + MODULES_FILE + ") can't be read", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		List<String> entities = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		String sophisticatedOperation = null;
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (sophisticatedOperation != null) {
				entities.clear();
				break;
			}
			if (segment.matches("\\d+") && !entities.isEmpty() && ids.get(ids.size() - 1) == null) {
				ids.set(ids.size() - 1, Long.valueOf(segment));
			} else if (!entities.isEmpty() && ids.get(ids.size() - 1) != null && !modules.containsKey(segment)) {
				sophisticatedOperation = segment;
			} else {
				entities.add(segment);
				ids.add(null);
			}
		}
		String executorClass = entities.isEmpty() ? null : modules.get(entities.get(entities.size() - 1));
		response.setContentType("application/json;charset=UTF-8");
		if (executorClass == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			SDPAPIForm form = new SDPAPIForm();
			form.addOperationStatus("4000", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
			response.getWriter().write(form.getResponse().toString());
			return;
		}
		Long entityID = ids.get(ids.size() - 1);
		String method = request.getMethod();
		String operation = "GET".equals(method) ? (entityID == null && sophisticatedOperation == null ? "GET_ALL" : "GET")
				: "POST".equals(method) ? "add" : "PUT".equals(method) ? "update" : "DELETE".equals(method) ? "delete" : method;
		Credential credential = AuthUtil.getUserCredential();
		SDPAPIForm form = new SDPAPIForm(request, operation, entities.toArray(new String[0]), ids.toArray(new Long[0]), sophisticatedOperation,
				credential == null ? null : credential.getUserId());
		try {
			SDPAPIV2ModuleExecutor executor = (SDPAPIV2ModuleExecutor) Class.forName(executorClass).getConstructor(SDPAPIForm.class).newInstance(form);
			form.setSingularModuleName(executor.getSingularModuleName());
			executor.execute(path);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The v2 API's " + operation + " of " + path + " failed", e);
			form.addOperationStatus("3001", MessageUtil.getInstance().constructMSGForm("error", "3001", new Object[] {String.valueOf(e.getMessage())}));
		}
		for (Cookie cookie : form.getCookies()) {
			response.addCookie(cookie);
		}
		if (form.hasFailed()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		response.getWriter().write(form.getResponse().toString());
	}
}
