/*
 * JAXB model of a "urls" XML document: a root element with file-wide attributes, an optional
 * throttles block, CORS response headers and params, holding the URL entries. The constructors
 * fill fixed defaults that depend on the product code. setFileProps copies a file's settings from
 * SecurityGen onto the root, matching SecuritySettings, which clears URL values equal to them. The
 * nested static classes map the throttle, response and header elements.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

@XmlRootElement(name = "urls")
@XmlAccessorType(XmlAccessType.FIELD)
 public class SecurityURL {
	
	@XmlElement(name = "response")
	Response response;
	
	@XmlElement(name = "throttles")
	ThrottleConfig throttleConfig;
	
	 @XmlElement(name = "url")
	 ArrayList<URL> urls;
		
	@XmlElement(name = "param")
	List<Param> params;
	
	private String name;
	private String location;
	
	@XmlAttribute
	String user;
	@XmlAttribute
	String authentication;
	@XmlAttribute(name="disable-extraparam")
	String disableExtraparam;
	@XmlAttribute
	String api;
	
	@XmlAttribute
	String internal;
	
	@XmlAttribute
	String oauthscope;
	
	@XmlAttribute
	String apiscope;
	
	@XmlAttribute(name="org-oauthscope")
	String orgOauthscope;
	
	/**
	 * Extra attributes are written from this map; keys come from the custom_attr settings as
	 * namespace-free QNames.
	 */
	@XmlAnyAttribute
	Map<QName,Object> customAttrs;
	
	/**
	 * For product code "op" the user attribute stays null, so JAXB omits it; the other three
	 * attributes always get fixed values.
	 */
	public SecurityURL() {
		if("op".equals(SecurityGen.getProductCode())) {
			this.user = null;
		}
		else {
			this.user = "true";
		}
		this.authentication = "required";
		this.disableExtraparam = "true";
		this.api = "true";
	}
	
	/**
	 * Product "op" omits the internal attribute; otherwise it is written as "true" or "false".
	 */
	public SecurityURL(boolean isInternal) {
		this();
		if("op".equals(SecurityGen.getProductCode())) {
			this.internal = null;
		}
		else {
			this.internal = String.valueOf(isInternal);
		}
	}
	
	/**
	 * Throttles are attached only when the file has both a config and a non-empty throttle list,
	 * and the list is set on the config object SecurityGen returned. Each scope and the custom
	 * attributes are copied only when the file defines them.
	 */
	public void setFileProps(String fileName) throws Exception  {
		ThrottleConfig theConfig = SecurityGen.getThrottleConfigForFile(fileName);
		
		if(theConfig != null) {
			ArrayList<Throttle> throttleList = SecurityGen.getThrottleListForFile(fileName);
			if(throttleList != null && !throttleList.isEmpty()) {
				theConfig.throttleList = throttleList;
				this.throttleConfig = theConfig;
			}

		}
		
		String oauthScope = SecurityGen.getFileLevelProps(fileName, "oauthscope");
		
		if(oauthScope != null) {
			this.oauthscope = oauthScope;
		}
		
		oauthScope = SecurityGen.getFileLevelProps(fileName, "org_oauthscope");
		
		if(oauthScope != null) {
			this.orgOauthscope = oauthScope;
		}
		
		oauthScope = SecurityGen.getFileLevelProps(fileName, "apiscope");
		
		if(oauthScope != null) {
			this.apiscope = oauthScope;
		}
		
		Map<QName,Object> customAttrs = SecurityGen.getCustomAttrsForFile(fileName);
		
		if(customAttrs != null) {
			this.customAttrs = customAttrs;
		}
		
		// Each CORS option holds a "header" object and a "coheaders" array, and each entry becomes
		// one header element with its coheaders nested under it.
		if(SecurityGen.isCorsAllowed()) {
			
			Response response = new Response();
			response.headers = new Headers();
			response.headers.headerHolders = new ArrayList<Header>();
			JSONArray corsOptions = SecurityGen.getCorsOptions();
			
			for(int i=0;i<corsOptions.length();i++) {
				JSONObject corsOption = corsOptions.getJSONObject(i);
				JSONObject headerObj = corsOption.getJSONObject("header");
				
				Header headerHolder = new Header();
				// Only the first key of the header object is read; any other keys are ignored, and
				// an empty object throws NoSuchElementException.
				headerHolder.name = (String)headerObj.keys().next();
				headerHolder.value = headerObj.getString(headerHolder.name);
				
				JSONArray coheaderArray = corsOption.getJSONArray("coheaders");
				List<Header> headers = new ArrayList<Header>();
				CoHeader coheaderWrapper = new CoHeader();
				for(int j=0;j<coheaderArray.length();j++) {
					JSONObject coheaderObj = coheaderArray.getJSONObject(j);
					Header coheader = new Header();
					coheader.name = (String)coheaderObj.keys().next();
					coheader.value = coheaderObj.getString(coheader.name);
					headers.add(coheader);
				}
				
				coheaderWrapper.headers = headers;
				
				headerHolder.coheader = coheaderWrapper;
				
				response.headers.headerHolders.add(headerHolder);
			}
			
			this.response = response;
		}
		
		
		
		// Two params are always set, replacing any earlier list: one whose name is matched as a
		// regex over both token names, and a "format" param limited to regex "json".
		JSONObject paramJson = new JSONObject();
		paramJson.put("name","TECHNICIAN_KEY|AUTHTOKEN");
		paramJson.put("name_regex","true");
		paramJson.put("type","String");
		
		Param param = Param.getNewParam(paramJson);
		
		
		List<Param> params = new ArrayList<Param>();
		params.add(param);
		
		paramJson = new JSONObject();
		paramJson.put("name","format");
		paramJson.put("type", "String");
		paramJson.put("regex", "json");
		
		param = Param.getNewParam(paramJson);
		
		params.add(param);
		
		this.params = params;

	}
	

	public void setURL(ArrayList<URL> url) {
		this.urls = url;
	}
	public ArrayList<URL> getURL(){
		return this.urls;
	}

	public List<Param> getParams() {
		return params;
	}


	public void setParams(List<Param> params) {
		this.params = params;
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * Maps to the throttles element, with key, scope and window defaulted by the constructor and
	 * name left null so it is omitted unless set.
	 */
	@XmlRootElement(name = "throttles")
	 @XmlAccessorType(XmlAccessType.FIELD)
	static class ThrottleConfig {
		@XmlAttribute
		String name;
		@XmlAttribute
		String key;
		@XmlAttribute
		String scope;
		@XmlAttribute
		String window;

		@XmlElement(name = "throttle")
		List<Throttle> throttleList;

		public ThrottleConfig() {
			this.key = "url.path+url.dynamic_key";
			this.scope = "APPSERVER";
			this.window = "ROLLING";
		}
		public ThrottleConfig(List<Throttle> throttles) {
			this();
			// The list is copied, so later changes to the caller's list do not reach this config.
			this.throttleList = new ArrayList<Throttle>(throttles);
		}
	}
	
	@XmlRootElement(name = "throttle")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Throttle {
		@XmlAttribute
		String duration;
		@XmlAttribute
		String threshold;
		@XmlAttribute(name = "lock-period")
		String lockPeriod;
		@XmlAttribute(name = "watch-time")
		String watchTime;
		@XmlAttribute(name = "violation-limit")
		String violationLimit;
		@XmlAttribute(name = "lock-factor")
		String lockFactor;
		@XmlAttribute(name = "request-body-limit")
		String requestBodyLimit;
	}
	
	@XmlRootElement(name = "response")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Response {
		@XmlElement(name="headers")
		Headers headers;
	}
	
	@XmlRootElement(name = "headers")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Headers {
		@XmlElement(name="header")
		List<Header> headerHolders;
	}
	
	@XmlRootElement(name = "coheader")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class CoHeader {
		@XmlElement(name="header")
		List<Header> headers;
	}
	
	@XmlRootElement(name = "header")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Header {
		
		@XmlAttribute(name="name")
		String name;
		@XmlAttribute(name="value")
		String value;
		@XmlElement(name="coheader")
		CoHeader coheader;
	}

	

}
