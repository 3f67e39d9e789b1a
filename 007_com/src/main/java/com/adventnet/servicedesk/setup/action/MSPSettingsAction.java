package com.adventnet.servicedesk.setup.action;

/**
 * The MSP edition's help desk settings action, which no file of the tree held: the settings action, as the SCP
 * edition's SCPSettingsAction extends it. The files call none of its own members.
 */
public class MSPSettingsAction extends SettingsAction {
}
