/*
 * Stand-in for the AI platform's use cases (approval, reopen and template prediction by an AI vendor's models): the
 * platform is another service, which this server does not reach. No use case is set up with it, so none is on and
 * none has a vendor.
 */
package com.calvodex.servicedesk.platformai;

import org.json.JSONObject;

public class PlatformAIUtil {

    /** The use cases set up with the platform, by name, with their vendor ("platform_ai_vendor_id"): none. */
    public static JSONObject getAIUseCaseDetails() {
        return new JSONObject();
    }

    public static boolean isUseCaseEnabled(String useCase) {
        return getAIUseCaseDetails().has(useCase);
    }

    /** One use case's details (its id "platform_ai_usecase_id", its vendor): none is set up, so null. */
    public static JSONObject getAIUseCaseDetails(String useCaseName) {
        return getAIUseCaseDetails().optJSONObject(useCaseName);
    }

    /** An AI vendor set up with the platform, by id or by name ("Chat GPT", "Azure OpenAI"): none is, so null. */
    public static JSONObject getAIVendor(Long vendorId) {
        return null;
    }

    public static JSONObject getAIVendor(String vendorName) {
        return null;
    }

    /** Turns off the AI agents' use cases: none is on, nothing to do. */
    public static void disableAgentUseCases() {
    }

    /** The prompts of the use cases: none is set up. */
    public static PromptManager getPromptManager() {
        return new PromptManager();
    }
}
