/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): one session: its ids, recording file, connection properties and
 * the mode in which others may join it.
 */
package com.toremote.gateway.client;

import com.toremote.websocket.handler.AccessException;

import java.io.IOException;
import java.util.Map;

public class SessionInformation {

    private final String sessionId;
    private final int numericId;
    private final String recordingFile;
    private final Map<String, Object> properties;
    private int joinMode;

    public SessionInformation(String sessionId, int numericId, String recordingFile, Map<String, Object> properties) {
        this.sessionId = sessionId;
        this.numericId = numericId;
        this.recordingFile = recordingFile;
        this.properties = properties;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getNumericId() {
        return numericId;
    }

    public String getRecordingFile() {
        return recordingFile;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setJoinMode(int mode) throws IOException, AccessException {
        this.joinMode = mode;
    }
}
