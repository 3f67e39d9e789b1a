/*
 * Stand-in for the command-line library's message (com.adventnet.cli, which no registry serves): what a session
 * sends (a command, or other data such as a password asked for) and, as the answer, what came back until the prompt,
 * marked partial when the time-out ended it first.
 */
package com.adventnet.cli;

public class CLIMessage {

    private String data;
    private boolean promptEcho = true;
    private boolean commandEcho = true;
    private String cliPrompt;
    private String messageSuffix = "\n";
    private int requestTimeout = -1;
    private boolean partialResponse;

    public CLIMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** Whether the answer keeps the prompt that ended it. */
    public boolean getPromptEcho() {
        return promptEcho;
    }

    public void setPromptEcho(boolean promptEcho) {
        this.promptEcho = promptEcho;
    }

    /** Whether the answer keeps the echo of what was sent. */
    public boolean getCommandEcho() {
        return commandEcho;
    }

    public void setCommandEcho(boolean commandEcho) {
        this.commandEcho = commandEcho;
    }

    /** The prompt that ends this message's answer; null for the session's. */
    public String getCLIPrompt() {
        return cliPrompt;
    }

    public void setCLIPrompt(String cliPrompt) {
        this.cliPrompt = cliPrompt;
    }

    /** What is sent after the data (a new line by default). */
    public String getMessageSuffix() {
        return messageSuffix;
    }

    public void setMessageSuffix(String messageSuffix) {
        this.messageSuffix = messageSuffix;
    }

    /** Milliseconds to wait for the prompt; -1 for the session's time-out. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public boolean getPartialResponse() {
        return partialResponse;
    }

    public void setPartialResponse(boolean partialResponse) {
        this.partialResponse = partialResponse;
    }
}
