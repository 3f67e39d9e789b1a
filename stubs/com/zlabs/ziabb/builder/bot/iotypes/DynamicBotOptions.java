/*
 * Stand-in for the chat bot builder framework's options that a bot computes while it runs (com.zlabs.ziabb, not
 * rebuilt); none is asked.
 */
package com.zlabs.ziabb.builder.bot.iotypes;

public interface DynamicBotOptions {
}
