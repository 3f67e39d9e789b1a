/*
 * Stand-in for the telnet library's session (com.adventnet.telnet, which no registry serves); the product's code only
 * names it (TelnetHandler.connectToHost, which does nothing with it). Its sessions go through com.adventnet.cli.CLISession.
 */
package com.adventnet.telnet;

public class TelnetSession {
}
