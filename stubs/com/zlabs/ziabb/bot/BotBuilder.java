/*
 * Stand-in for the chat bot builder framework's builder (com.zlabs.ziabb, not rebuilt): a bot from its JSON
 * definition.
 */
package com.zlabs.ziabb.bot;

import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;

import org.json.JSONObject;

public class BotBuilder {

    private final JSONObject definition;

    private BotBuilder(JSONObject definition) {
        this.definition = definition;
    }

    public static BotBuilder fromJSON(JSONObject definition) {
        if (definition == null) {
            throw new IllegalArgumentException("No bot definition");
        }
        return new BotBuilder(definition);
    }

    public Bot build(BotMemory memory, BotState state) throws Exception {
        return new Bot(definition, memory, state);
    }
}
