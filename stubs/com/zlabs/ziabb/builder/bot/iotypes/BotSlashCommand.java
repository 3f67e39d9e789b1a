/*
 * Stand-in for the chat bot builder framework's slash command (com.zlabs.ziabb, not rebuilt): its id and name.
 */
package com.zlabs.ziabb.builder.bot.iotypes;

public class BotSlashCommand {

    private final String id;
    private final String name;

    public BotSlashCommand(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
