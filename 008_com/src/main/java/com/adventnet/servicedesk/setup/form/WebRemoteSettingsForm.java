/*
 * Struts form bean that carries one settings form between the request and its action: the
 * framework fills each field through the setter whose name matches a request parameter, and the
 * action reads the values back through the getters. There is no validation or other logic, so
 * unset fields stay null, or 0 for the int ones.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class WebRemoteSettingsForm extends ActionForm{	
	private String protocol;
	private String serverName;
	private int serverPort;
	private String webRDP;
	private int rdpDefaultPort;
	private String webSSH;
	/**
	 * Unlike serverPort and rdpDefaultPort, this port is kept as a String, so the submitted text
	 * is stored unchanged with no numeric conversion.
	 */
	private String sshDefaultPort;
	private String sessionRecording;
	private String credSSP;
	/**
	 * Number of days as an int; a form that never sets it reads 0.
	 */
	private int cleanUpDays;
	private String save;
	
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getWebRDP() {
		return webRDP;
	}

	public void setWebRDP(String webRDP) {
		this.webRDP = webRDP;
	}

	public int getRdpDefaultPort() {
		return rdpDefaultPort;
	}

	public void setRdpDefaultPort(int rdpDefaultPort) {
		this.rdpDefaultPort = rdpDefaultPort;
	}

	public String getWebSSH() {
		return webSSH;
	}

	public void setWebSSH(String webSSH) {
		this.webSSH = webSSH;
	}

	public String getSshDefaultPort() {
		return sshDefaultPort;
	}

	public void setSshDefaultPort(String sshDefaultPort) {
		this.sshDefaultPort = sshDefaultPort;
	}

	public String getSessionRecording() {
		return sessionRecording;
	}

	public void setSessionRecording(String sessionRecording) {
		this.sessionRecording = sessionRecording;
	}

	public String getCredSSP() {
		return credSSP;
	}

	public void setCredSSP(String credSSP) {
		this.credSSP = credSSP;
	}

	public int getCleanUpDays() {
		return cleanUpDays;
	}

	public void setCleanUpDays(int cleanUpDays) {
		this.cleanUpDays = cleanUpDays;
	}

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}

}
