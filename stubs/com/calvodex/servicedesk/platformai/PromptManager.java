/*
 * Stand-in for the AI platform's prompts of its use cases (another service, not reached): none is set up, so no prompt.
 */
package com.calvodex.servicedesk.platformai;

public class PromptManager {

    /** The use case's base prompt: none. */
    public String getPrompt(String useCaseName) {
        return null;
    }

    /** The use case's prompt of that kind: none. */
    public String getPrompt(String useCaseName, String promptName) {
        return null;
    }
}
