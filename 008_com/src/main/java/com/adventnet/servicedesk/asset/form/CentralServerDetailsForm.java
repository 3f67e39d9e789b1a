package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.security.SecurityUtil;

import org.apache.struts.action.ActionForm;

/**
 * Holds the central server and proxy connection settings. Only the proxy password is transformed
 * on the way in; every other setter stores its argument as is.
 */
public class CentralServerDetailsForm extends ActionForm {

	private String serverName;
	/**
	 * The port is text. Nothing here checks that it is numeric or in range.
	 */
	private String serverPort;
	private String serverProtocol;
	private String apiKey;
	private String site;

	private String isProxyEnabled;
	private String proxyServerName;
	private String proxyServerPort;
	private String proxyUserName;
	private String proxyPassword;

	private String submit;
	private String siteName;
	private String fetch;

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}
	/**
	 * @return the serverPort
	 */
	public String getServerPort() {
		return serverPort;
	}
	/**
	 * @param serverProtocol the serverProtocol to set
	 */
	public void setServerProtocol(String serverProtocol) {
		this.serverProtocol = serverProtocol;
	}
	/**
	 * @return the serverProtocol
	 */
	public String getServerProtocol() {
		return serverProtocol;
	}
	/**
	 * @param apiKey the apiKey to set
	 * @throws Exception
	 */
	public void setApiKey(String apiKey) throws Exception {
		// Despite the throws clause, the key is stored unchanged. Unlike the proxy password, it is
		// not decrypted.
		this.apiKey = apiKey;
	}
	/**
	 * @return the apiKey
	 */
	public String getApiKey() {
		return apiKey;
	}
    /**
     * @param site the site to set
     */
    public void setSite(String site) {
        this.site = site;
    }
    /**
     * @return the site
     */
    public String getSite() {
        return site;
    }
    /**
     * @param isProxyEnabled the isProxyEnabled to set
     */
    public void setIsProxyEnabled(String isProxyEnabled) {
        this.isProxyEnabled = isProxyEnabled;
    }
    /**
     * @return the isProxyEnabled
     */
    public String getIsProxyEnabled() {
        return isProxyEnabled;
    }
    /**
     * @param proxyServerName the proxyServerName to set
     */
    public void setProxyServerName(String proxyServerName) {
        this.proxyServerName = proxyServerName;
    }
    /**
     * @return the proxyServerName
     */
    public String getProxyServerName() {
        return proxyServerName;
    }
    /**
     * @param proxyServerPort the proxyServerPort to set
     */
    public void setProxyServerPort(String proxyServerPort) {
        this.proxyServerPort = proxyServerPort;
    }
    /**
     * @return the proxyServerPort
     */
    public String getProxyServerPort() {
        return proxyServerPort;
    }
    /**
     * @param proxyUserName the proxyUserName to set
     */
    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }
    /**
     * @return the proxyUserName
     */
    public String getProxyUserName() {
        return proxyUserName;
    }
    /**
     * @param proxyPassword the proxyPassword to set
     * @throws Exception
     */
    public void setProxyPassword(String proxyPassword) throws Exception {
    	// Only null and the empty string skip decryption. No other string equals "" even ignoring
    	// case, so a value of only spaces is still passed to the decryptor.
    	if(proxyPassword != null && !proxyPassword.equalsIgnoreCase("")){
        	// The request carries the password RSA-encrypted, and the form keeps the decrypted
        	// text. Passing an already decrypted value back through this setter would decrypt it a
        	// second time. If decryption throws, the exception leaves the setter and the field
        	// keeps its previous value.
        	proxyPassword = SecurityUtil.getInstance().decryptDataWithRSA(proxyPassword);
        }
        this.proxyPassword = proxyPassword;
    }
    /**
     * @return the proxyPassword
     */
    public String getProxyPassword() {
        // Returns the decrypted password, not the text that was submitted.
        return proxyPassword;
    }
    /**
     * @param submit the submit to set
     */
    public void setSubmit(String submit) {
        this.submit = submit;
    }
    /**
     * @return the submit
     */
    public String getSubmit() {
        return submit;
    }
    /**
     * @param siteName the siteName to set
     */
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
    /**
     * @return the siteName
     */
    public String getSiteName() {
        return siteName;
    }
    /**
     * @param fetch the fetch to set
     */
    public void setFetch(String fetch) {
        this.fetch = fetch;
    }
    /**
     * @return the fetch
     */
    public String getFetch() {
        return fetch;
    }

}
