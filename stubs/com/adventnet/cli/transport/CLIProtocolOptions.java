/*
 * Stand-in for the command-line library's session options (com.adventnet.cli, which no registry serves): the remote
 * host and port, the login and the prompts that end a command's output.
 */
package com.adventnet.cli.transport;

public interface CLIProtocolOptions {

    String getRemoteHost();

    int getRemotePort();

    String getLoginName();

    String getPassword();

    /** The prompts that end the output of a command (one of them ends the output, trailing blanks aside). */
    String[] getPromptList();
}
