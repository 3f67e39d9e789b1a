package com.adventnet.servicedesk.setup.form;

/**
 * The MSP edition's settings form, which no file of the tree held: the settings form, as the SCP edition's
 * SCPSettingsForm extends it. The files call none of its own members.
 */
public class MSPSettingsForm extends SettingsForm {
}
