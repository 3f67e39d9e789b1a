/*
 * Stand-in for the command-line library's connection limits (com.adventnet.cli, which no registry serves): how many
 * sessions may be open at once, in all and to one host. CLISession.open refuses a session past either limit.
 */
package com.adventnet.cli;

public class CLIResourceManager {

    private static final CLIResourceManager INSTANCE = new CLIResourceManager();

    private int systemWideMaxConnections = Integer.MAX_VALUE;
    private int maxConnections = Integer.MAX_VALUE;

    public static CLIResourceManager getInstance() {
        return INSTANCE;
    }

    public void setSystemWideMaxConnections(int systemWideMaxConnections) {
        this.systemWideMaxConnections = systemWideMaxConnections;
    }

    public int getSystemWideMaxConnections() {
        return systemWideMaxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }
}
