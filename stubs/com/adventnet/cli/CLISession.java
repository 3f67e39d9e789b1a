/*
 * Stand-in for the command-line library's session (com.adventnet.cli, which no registry serves): a shell on a
 * remote machine over telnet (commons-net's TelnetClient) or SSH (JSch), by the type of the options given. open()
 * connects and signs in (telnet: the login name after the login prompt, the password after the password prompt;
 * SSH: the password or the private key), then waits for one of the options' prompts; a failed sign-in is an
 * IOException. syncSend sends a message's data and answers what the machine wrote until the prompt (the message's,
 * else the session's CLI prompt, or one of the options' prompts), marked partial when the time-out came first, in
 * which case the interrupt command is sent. Output that stops at a prompt of the prompt actions (a pager's) is
 * answered with that prompt's action, and the reading goes on.
 */
package com.adventnet.cli;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.telnet.TelnetClient;

public class CLISession {

    private static final Logger LOGGER = Logger.getLogger(CLISession.class.getName());

    private static final Map<String, Integer> OPEN_BY_HOST = new HashMap<>();
    private static int openSessions;
    private static boolean debug;

    private final CLIProtocolOptions options;
    private int requestTimeout = 5000;
    private String interruptCmd;
    private String cliPrompt;
    private java.util.Properties promptActions = new java.util.Properties();

    private TelnetClient telnet;
    private Session ssh;
    private ChannelShell shell;
    private OutputStream out;
    private final StringBuffer received = new StringBuffer();
    private volatile boolean ended;
    private boolean counted;

    public CLISession(CLIProtocolOptions options) {
        this.options = options;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    /** The library's transport class for the session; this one takes the transport from the options' type. */
    public void setTransportProviderClassName(String className) {
    }

    /** What is sent to stop a command whose answer did not come in time (such as Ctrl-C). */
    public void setInterruptCmd(String interruptCmd) {
        this.interruptCmd = interruptCmd;
    }

    /** What to send when the machine's output stops at a prompt (a pager's "--More--"), by that prompt; the output goes on. */
    public void setCLIPromptAction(java.util.Properties promptActions) {
        this.promptActions = promptActions;
    }

    public void setCLIPrompt(String cliPrompt) {
        this.cliPrompt = cliPrompt;
    }

    public String getCLIPrompt() {
        return cliPrompt;
    }

    public synchronized void open() throws IOException {
        String host = options.getRemoteHost();
        synchronized (OPEN_BY_HOST) {
            CLIResourceManager limits = CLIResourceManager.getInstance();
            int toHost = OPEN_BY_HOST.getOrDefault(host, 0);
            if (openSessions >= limits.getSystemWideMaxConnections() || toHost >= limits.getMaxConnections()) {
                throw new IOException("Too many open sessions to " + host);
            }
            openSessions++;
            OPEN_BY_HOST.put(host, toHost + 1);
            counted = true;
        }
        try {
            InputStream in;
            if (options instanceof SshProtocolOptionsImpl) {
                SshProtocolOptionsImpl sshOptions = (SshProtocolOptionsImpl) options;
                JSch jsch = new JSch();
                if (sshOptions.getPrivateKeyData() != null) {
                    jsch.addIdentity(sshOptions.getLoginName(), sshOptions.getPrivateKeyData(), null, null);
                }
                ssh = jsch.getSession(sshOptions.getLoginName(), host, sshOptions.getRemotePort());
                if (sshOptions.getPassword() != null) {
                    ssh.setPassword(sshOptions.getPassword());
                }
                ssh.setConfig("StrictHostKeyChecking", "no");
                ssh.connect(requestTimeout);
                shell = (ChannelShell) ssh.openChannel("shell");
                shell.setPtyType("dumb");
                in = shell.getInputStream();
                out = shell.getOutputStream();
                shell.connect(requestTimeout);
            } else {
                telnet = new TelnetClient();
                telnet.setConnectTimeout(requestTimeout);
                telnet.connect(host, options.getRemotePort());
                in = telnet.getInputStream();
                out = telnet.getOutputStream();
            }
            startReading(in);
            if (options instanceof TelnetProtocolOptionsImpl) {
                TelnetProtocolOptionsImpl telnetOptions = (TelnetProtocolOptionsImpl) options;
                signIn(telnetOptions.getLoginPrompt(), telnetOptions.getLoginName());
                signIn(telnetOptions.getPasswdPrompt(), telnetOptions.getPassword());
            }
            Answer answer = waitFor(options.getPromptList(), requestTimeout);
            if (answer.partial) {
                throw new IOException("No prompt from " + host + " after signing in: " + answer.text.trim());
            }
        } catch (JSchException e) {
            close();
            throw new IOException(e.getMessage(), e);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void signIn(String prompt, String value) throws IOException {
        Answer answer = waitFor(new String[] {prompt}, requestTimeout);
        if (answer.partial) {
            throw new IOException("No prompt \"" + prompt + "\" from " + options.getRemoteHost());
        }
        write((value == null ? "" : value) + "\n");
    }

    public CLIMessage syncSend(CLIMessage message) throws IOException {
        if (out == null || ended) {
            throw new IOException("The session to " + options.getRemoteHost() + " is not open");
        }
        String first = message.getCLIPrompt() != null ? message.getCLIPrompt() : cliPrompt;
        String[] prompts = new String[options.getPromptList().length + 1];
        prompts[0] = first;
        System.arraycopy(options.getPromptList(), 0, prompts, 1, options.getPromptList().length);
        int timeout = message.getRequestTimeout() != -1 ? message.getRequestTimeout() : requestTimeout;
        received.setLength(0);
        write(message.getData() + (message.getMessageSuffix() == null ? "" : message.getMessageSuffix()));
        Answer answer = waitFor(prompts, timeout);
        String text = answer.text;
        if (!message.getCommandEcho() && message.getData() != null) {
            int echoEnd = text.indexOf('\n');
            if (echoEnd >= 0 && text.substring(0, echoEnd).trim().endsWith(message.getData().trim())) {
                text = text.substring(echoEnd + 1);
            }
        }
        if (!message.getPromptEcho() && answer.prompt != null) {
            String trimmed = stripEnd(text);
            text = trimmed.substring(0, trimmed.length() - answer.prompt.length());
        }
        if (answer.partial && interruptCmd != null) {
            write(interruptCmd);
        }
        if (debug) {
            LOGGER.log(Level.INFO, "{0} -> {1}", new Object[] {message.getData(), text});
        }
        CLIMessage reply = new CLIMessage(text);
        reply.setRequestTimeout(timeout);
        reply.setPartialResponse(answer.partial);
        return reply;
    }

    public synchronized void close() {
        if (shell != null) {
            shell.disconnect();
        }
        if (ssh != null) {
            ssh.disconnect();
        }
        if (telnet != null) {
            try {
                telnet.disconnect();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Closing the telnet session", e);
            }
        }
        ended = true;
        out = null;
        synchronized (OPEN_BY_HOST) {
            if (counted) {
                counted = false;
                openSessions--;
                OPEN_BY_HOST.merge(options.getRemoteHost(), -1, Integer::sum);
            }
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void startReading(InputStream in) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Reading from " + options.getRemoteHost(), e);
            }
            ended = true;
        }, "CLISession-" + options.getRemoteHost());
        reader.setDaemon(true);
        reader.start();
    }

    /** What came until one of the prompts (taken out of what was received), or all of it when the time-out came first. */
    private Answer waitFor(String[] prompts, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        StringBuilder before = new StringBuilder();
        while (true) {
            String text = received.toString();
            String trimmed = stripEnd(text);
            for (String prompt : prompts) {
                if (prompt != null && !prompt.isEmpty() && trimmed.endsWith(prompt)) {
                    received.delete(0, text.length());
                    return new Answer(before + text, prompt, false);
                }
            }
            String action = null;
            for (String prompt : promptActions.stringPropertyNames()) {
                if (!prompt.isEmpty() && trimmed.endsWith(prompt)) {
                    received.delete(0, text.length());
                    before.append(trimmed, 0, trimmed.length() - prompt.length());
                    action = promptActions.getProperty(prompt);
                    break;
                }
            }
            if (action != null) {
                try {
                    write(action);
                } catch (IOException e) {
                    ended = true;
                }
                continue;
            }
            if (ended || System.currentTimeMillis() >= end) {
                received.delete(0, text.length());
                return new Answer(before + text, null, true);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Answer(text, null, true);
            }
        }
    }

    private static String stripEnd(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    private static final class Answer {
        final String text;
        final String prompt;
        final boolean partial;

        Answer(String text, String prompt, boolean partial) {
            this.text = text;
            this.prompt = prompt;
            this.partial = partial;
        }
    }
}
