package com.calvodex.servicedesk.platformai.prompt;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The prompts that the AI use cases send with their query, and the guardrails sent with a chat: the file
 * platformai/prompts.properties, a use case's prompt under its name, a variant of it under "name.variant"
 * (reply_assistance.grammar), a guardrail under its own name. Written from its callers (PlatformAIHandler,
 * ZiaBotUtil), which no file of the tree held. A prompt that the file lacks is an error of the program.
 */
public class PromptManager {

    private static final String PROMPTS_FILE = "platformai/prompts.properties";

    private static PromptManager instance;

    private final Properties prompts = new Properties();

    public static synchronized PromptManager getInstance() throws Exception {
        if (instance == null) {
            instance = new PromptManager();
        }
        return instance;
    }

    private PromptManager() throws Exception {
        try (InputStream in = PromptManager.class.getClassLoader().getResourceAsStream(PROMPTS_FILE)) {
            if (in == null) {
                throw new IllegalStateException(PROMPTS_FILE + " is not on the class path");
            }
            prompts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** The use case's prompt. */
    public String getPrompt(String useCase) {
        return get(useCase);
    }

    /** The use case's prompt for one of its variants. */
    public String getPrompt(String useCase, String variant) {
        return get(useCase + "." + variant);
    }

    /** The guardrail of that name: what the AI must not do in a chat. */
    public String getGuardrail(String name) {
        return get(name);
    }

    private String get(String key) {
        String prompt = prompts.getProperty(key);
        if (prompt == null) {
            throw new IllegalArgumentException("No prompt " + key + " in " + PROMPTS_FILE);
        }
        return prompt;
    }
}
