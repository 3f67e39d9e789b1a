/*
 * Stand-in for the command-line library's telnet options (com.adventnet.cli, which no registry serves): besides the
 * host, port, login and prompts, the prompts after which the login name and the password are sent.
 */
package com.adventnet.cli.transport;

public class TelnetProtocolOptionsImpl implements CLIProtocolOptions {

    private String remoteHost;
    private int remotePort = 23;
    private String loginName;
    private String password;
    private String[] promptList = new String[0];
    private String loginPrompt = ":";
    private String passwdPrompt = ":";

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String[] getPromptList() {
        return promptList;
    }

    public void setPromptList(String[] promptList) {
        this.promptList = promptList;
    }

    public String getLoginPrompt() {
        return loginPrompt;
    }

    public void setLoginPrompt(String loginPrompt) {
        this.loginPrompt = loginPrompt;
    }

    public String getPasswdPrompt() {
        return passwdPrompt;
    }

    public void setPasswdPrompt(String passwdPrompt) {
        this.passwdPrompt = passwdPrompt;
    }
}
