package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

/** The service desk's options that the chat bot computes while it runs; the bot asks for none. */
public class DynaBotOps implements DynamicBotOptions {
}
