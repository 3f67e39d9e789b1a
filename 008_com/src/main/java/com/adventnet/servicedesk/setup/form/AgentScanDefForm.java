/*
 * Carries agent scan settings between a Struts page and its action: two boolean mode flags plus
 * string fields for server, ports, protocol and scan options, each bound from the request
 * parameter that matches its property name. No setter validates or converts, so ports arrive as
 * unparsed text and checking them falls to whoever reads the form.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class AgentScanDefForm extends ActionForm {
	
    /**
     * The two mode flags are independent primitives that start false; nothing here stops both
     * being true, or both false, at once.
     */
    private boolean agentMode = false;
    private boolean agentLessMode = false;
    
	
	public void setAgentMode(boolean agentMode)
	{
		this.agentMode=agentMode;
	}
	public boolean getAgentMode()
	{
		return agentMode;
	}
	public void setAgentLessMode(boolean agentLessMode)
	{
		this.agentLessMode=agentLessMode;
	}
	public boolean getAgentLessMode()
	{
		return agentLessMode;
	}
	/**
	 * Held as text exactly as submitted, so a non-numeric port or an empty server name passes
	 * through unchanged.
	 */
	private String saveButton;                
	private String serverName;                         
	private String serverIP;          
	private String serverPort;           	   
	private String protocol;                
	private String agentPort;              
	private String scanAtBoot;
	private String updateMSI;
	private String methods; 
	public void setSaveButton(String saveButtonArg) {
		this.saveButton = saveButtonArg;
	}	
	public String getSaveButton() {
		return this.saveButton;
	}
	
	public void setServerName(String serverNameArg) {
		this.serverName = serverNameArg;
	}	
	public String getServerName() {
		return this.serverName;
	}
	
	public void setServerIP(String serverIPArg) {
		this.serverIP = serverIPArg;
	}	
	public String getServerIP() {
		return this.serverIP;
	}
	public void setServerPort(String serverPortArg) {
		this.serverPort = serverPortArg;
	}	
	public String getServerPort() {
		return this.serverPort;
	}
	public void setProtocol(String protocolArg) {
		this.protocol = protocolArg;
	}	
	public String getProtocol() {
		return this.protocol;
	}
	
	public void setAgentPort(String agentPortArg) {
		this.agentPort = agentPortArg;
	}	
	public String getAgentPort() {
		return this.agentPort;
	}
	
	public void setScanAtBoot(String scanAtBootArg) {
		this.scanAtBoot = scanAtBootArg;
	}	
	public String getScanAtBoot() {
		return this.scanAtBoot;
	}
	public void setUpdateMSI(String updateMSIArg) {
		this.updateMSI = updateMSIArg;
	}	
	public String getUpdateMSI() {
		return this.updateMSI;
	}
	public void setMethods(String methodsArg) {
		this.methods = methodsArg;
	}	
	public String getMethods() {
		return this.methods;
	}
	
}
