/*
 * Starts the test server, then calls the program's own add API for urgencies through an internal
 * call with security validation left on, so the input is checked against the URL rules loaded at
 * start. A name alone is accepted and comes back in the result. An extra key is refused with
 * EXTRA_KEY_FOUND_IN_JSON, and the call reports it failed instead of throwing.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The program's own API call (a workflow's internal call) checked against the URL rules that SDServer.start loads. */
@Tag("server")
class InternalAPICallActionDispatcherTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
	}

	static InternalAPICallResult add(JSONObject urgency) {
		// Wraps the urgency under the "urgency" key and aims the call at /urgencies, where its URL
		// rule is found.
		return InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("urgency"), new JSONObject().put("urgency", urgency)).setAPIURL("/urgencies")
				.setSkipSecurityValidation(false).buildAndInvoke();
	}

	@Test
	void theInternalCallFindsItsURLRuleAndItsInputIsCheckedByTheTemplate() throws Exception {
		InternalAPICallResult added = add(new JSONObject().put("name", "From a workflow"));
		assertTrue(added.isAPICallSuccessfull(), added.getExceptionMessage());
		assertEquals("From a workflow", added.getResultJSON().getJSONObject("urgency").getString("name"));

		// "colour" is not a field of the urgency input, so the template check rejects the whole
		// call.
		InternalAPICallResult refused = add(new JSONObject().put("name", "Odd").put("colour", "red"));
		assertFalse(refused.isAPICallSuccessfull());
		assertEquals("EXTRA_KEY_FOUND_IN_JSON", refused.getIamException().getErrorCode());
	}
}
