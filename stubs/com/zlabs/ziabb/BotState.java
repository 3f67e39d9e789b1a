/*
 * Stand-in for the chat bot builder framework's conversation state: where each user is, "<bot id>:::<node id>".
 */
package com.zlabs.ziabb;

public interface BotState {

    String getState(String userId);

    void setState(String userId, String state);
}
