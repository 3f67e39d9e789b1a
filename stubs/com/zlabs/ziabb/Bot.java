/*
 * Stand-in for the chat bot builder framework's bot (com.zlabs.ziabb, not served by any registry; the chat bot
 * service is not rebuilt): a bot definition (botId, startNode, nodes, slash) with its users' memory and state.
 * Starting a conversation puts the user on the start node and answers that node (its id, name, type and sections);
 * the subroutines and dynamic options it is given are kept, not run.
 */
package com.zlabs.ziabb;

import com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bot {

    private final JSONObject definition;
    private final BotMemory memory;
    private final BotState state;
    private final Map<String, Object> subRoutines = new HashMap<>();
    private DynamicBotOptions dynaOptions;

    public Bot(JSONObject definition, BotMemory memory, BotState state) {
        this.definition = definition;
        this.memory = memory;
        this.state = state;
    }

    public BotMemory getMemory() {
        return memory;
    }

    public BotState getState() {
        return state;
    }

    public void addSubRoutine(String name, Object subRoutine) {
        subRoutines.put(name, subRoutine);
    }

    public void setDynaOptions(DynamicBotOptions dynaOptions) {
        this.dynaOptions = dynaOptions;
    }

    /** The user's conversation from the start node: that node, the user's state set to it. */
    public JSONObject start(String userId) {
        String startNode = definition.optString("startNode", null);
        JSONArray nodes = definition.optJSONArray("nodes");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.optString("id").equals(startNode)) {
                state.setState(userId, definition.optString("botId") + ":::" + startNode);
                return new JSONObject().put("node_id", startNode).put("name", node.optString("name")).put("type", node.optString("type"))
                        .put("sections", node.optJSONArray("sections") == null ? new JSONArray() : node.getJSONArray("sections"));
            }
        }
        throw new IllegalStateException("The bot " + definition.optString("botId") + " has no start node");
    }

    /** The bot's slash commands (its definition's "slash"). */
    public List<BotSlashCommand> getSlashCommands() {
        List<BotSlashCommand> commands = new ArrayList<>();
        JSONArray slash = definition.optJSONArray("slash");
        for (int i = 0; slash != null && i < slash.length(); i++) {
            commands.add(new BotSlashCommand(slash.getJSONObject(i).optString("id"), slash.getJSONObject(i).optString("name")));
        }
        return commands;
    }
}
