package com.calvodex.servicedesk.ziabot.subroutines;

/** The service desk's subroutines ("sdp") that the chat bot's java validations and slash commands name; the bot runs none. */
public class SDPSubRoutines {
}
