/*
 * A Struts form bean that holds one credential entry as strings: an id, a protocol id, a name and
 * a description. These are followed by separate groups of settings for SNMP, SNMPv3, a generic
 * user name and password, SSH/Telnet, vm, HTTP and rds. Every field is private and reached only
 * through its getter and setter, which Struts calls by matching request parameter names. The form
 * carries all groups at once, and nothing here links protocolId to the group that applies or
 * clears the others.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class CredentialsLibraryForm extends ActionForm {

	/**
	 * This is null until set and kept as text, so an empty string and a missing id are different
	 * values to anything that tests for null.
	 */
	private String credentialId;

	private String protocolId;

	private String name;

	private String description;

	/**
	 * The SNMP port, timeout and retry count below are held as String, like every other field. No
	 * parsing or range check is done here, so a value such as "abc" for a port is stored as given.
	 */
	private String snmpRead;

	private String snmpPort;

	/**
	 * Note the capital O: this property is snmpTimeOut, while the SNMPv3 one is snmpV3Timeout, and
	 * a request parameter must match each spelling exactly.
	 */
	private String snmpTimeOut;

	private String snmpRetries;

	/**
	 * SNMPv3 keeps its own port, timeout and retries, independent of the SNMP fields above;
	 * setting one group never updates the other.
	 */
	private String snmpV3UserName;

	private String snmpV3ContextName;

	private String snmpV3AuthProtocol;

	private String snmpV3AuthPwd;

	private String snmpV3EncryptProtocol;

	private String snmpV3EncryptPwd;

	private String snmpV3Port;

	private String snmpV3Timeout;

	private String snmpV3Retries;

	/**
	 * This is a generic user name and password pair, separate from the SSH/Telnet, vm and rds
	 * pairs further down; each pair is stored and returned independently.
	 */
	private String userName;

	private String password;

	private String sshTelnetPort;

	private String sshTelnetTimeout;

	/**
	 * Note the lowercase n in sshTelnetUsername and vmUsername, against userName and rdsUserName.
	 * Property names follow the accessor spelling, so parameters must match that case.
	 */
	private String sshTelnetUsername;

	private String sshTelnetPassword;

	/**
	 * This flag is a String, not a boolean, so it keeps whatever text the request sends; nothing
	 * here maps it to true or false.
	 */
	private String usePublicKeyAuth;

	private String sshPrivateKey;

	private String vmUsername;

	private String vmPassword;

	private String httpPort;

	private String httpTimeout;

	/**
	 * saveCredential is likewise text rather than a boolean, and it is stored as received.
	 */
	private String saveCredential;
	
	private String rdsDomainName;
	
	private String rdsUserName;
	
	private String rdsPassword;

	/**
	 * The accessors are plain pass-throughs: each setter stores its argument as is, null included,
	 * and each getter returns that same reference.
	 */
	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getHttpTimeout() {
		return httpTimeout;
	}

	public void setHttpTimeout(String httpTimeout) {
		this.httpTimeout = httpTimeout;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(String protocolId) {
		this.protocolId = protocolId;
	}

	public String getSaveCredential() {
		return saveCredential;
	}

	public void setSaveCredential(String saveCredential) {
		this.saveCredential = saveCredential;
	}

	public String getSnmpPort() {
		return snmpPort;
	}

	public void setSnmpPort(String snmpPort) {
		this.snmpPort = snmpPort;
	}

	public String getSnmpRead() {
		return snmpRead;
	}

	public void setSnmpRead(String snmpRead) {
		this.snmpRead = snmpRead;
	}

	public String getSnmpRetries() {
		return snmpRetries;
	}

	public void setSnmpRetries(String snmpRetries) {
		this.snmpRetries = snmpRetries;
	}

	public String getSnmpTimeOut() {
		return snmpTimeOut;
	}

	public void setSnmpTimeOut(String snmpTimeOut) {
		this.snmpTimeOut = snmpTimeOut;
	}

	public String getSnmpV3AuthProtocol() {
		return snmpV3AuthProtocol;
	}

	public void setSnmpV3AuthProtocol(String snmpV3AuthProtocol) {
		this.snmpV3AuthProtocol = snmpV3AuthProtocol;
	}

	public String getSnmpV3AuthPwd() {
		return snmpV3AuthPwd;
	}

	public void setSnmpV3AuthPwd(String snmpV3AuthPwd) {
		this.snmpV3AuthPwd = snmpV3AuthPwd;
	}

	public String getSnmpV3ContextName() {
		return snmpV3ContextName;
	}

	public void setSnmpV3ContextName(String snmpV3ContextName) {
		this.snmpV3ContextName = snmpV3ContextName;
	}

	public String getSnmpV3EncryptPwd() {
		return snmpV3EncryptPwd;
	}

	public void setSnmpV3EncryptPwd(String snmpV3EncryptPwd) {
		this.snmpV3EncryptPwd = snmpV3EncryptPwd;
	}

	public String getSnmpV3EncryptProtocol() {
		return snmpV3EncryptProtocol;
	}

	public void setSnmpV3EncryptProtocol(String snmpV3EncryptProtocol) {
		this.snmpV3EncryptProtocol = snmpV3EncryptProtocol;
	}

	public String getSnmpV3Port() {
		return snmpV3Port;
	}

	public void setSnmpV3Port(String snmpV3Port) {
		this.snmpV3Port = snmpV3Port;
	}

	public String getSnmpV3Retries() {
		return snmpV3Retries;
	}

	public void setSnmpV3Retries(String snmpV3Retries) {
		this.snmpV3Retries = snmpV3Retries;
	}

	public String getSnmpV3Timeout() {
		return snmpV3Timeout;
	}

	public void setSnmpV3Timeout(String snmpV3Timeout) {
		this.snmpV3Timeout = snmpV3Timeout;
	}

	public String getSnmpV3UserName() {
		return snmpV3UserName;
	}

	public void setSnmpV3UserName(String snmpV3UserName) {
		this.snmpV3UserName = snmpV3UserName;
	}

	public String getSshTelnetPassword() {
		return sshTelnetPassword;
	}

	public void setSshTelnetPassword(String sshTelnetPassword) {
		this.sshTelnetPassword = sshTelnetPassword;
	}

	public String getSshTelnetPort() {
		return sshTelnetPort;
	}

	public void setSshTelnetPort(String sshTelnetPort) {
		this.sshTelnetPort = sshTelnetPort;
	}

	public String getSshTelnetTimeout() {
		return sshTelnetTimeout;
	}

	public void setSshTelnetTimeout(String sshTelnetTimeout) {
		this.sshTelnetTimeout = sshTelnetTimeout;
	}

	public String getSshTelnetUsername() {
		return sshTelnetUsername;
	}

	public void setSshTelnetUsername(String sshTelnetUsername) {
		this.sshTelnetUsername = sshTelnetUsername;
	}

	public String getSshPrivateKey() {
		return sshPrivateKey;
	}

	public void setSshPrivateKey(String sshPrivateKey) {
		this.sshPrivateKey = sshPrivateKey;
	}

	public String getUsePublicKeyAuth() {
		return usePublicKeyAuth;
	}

	public void setUsePublicKeyAuth(String usePublicKeyAuth) {
		this.usePublicKeyAuth = usePublicKeyAuth;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getVmPassword() {
		return vmPassword;
	}

	public void setVmPassword(String vmPassword) {
		this.vmPassword = vmPassword;
	}

	public String getVmUsername() {
		return vmUsername;
	}

	public void setVmUsername(String vmUsername) {
		this.vmUsername = vmUsername;
	}

	public String getRdsDomainName() {
		return rdsDomainName;
	}

	public void setRdsDomainName(String rdsDomainName) {
		this.rdsDomainName = rdsDomainName;
	}

	public String getRdsUserName() {
		return rdsUserName;
	}

	public void setRdsUserName(String rdsUserName) {
		this.rdsUserName = rdsUserName;
	}

	public String getRdsPassword() {
		return rdsPassword;
	}

	public void setRdsPassword(String rdsPassword) {
		this.rdsPassword = rdsPassword;
	}
	
	
}
