/*
 * Describes the JAXB mapping of a generated security file: a root "urls" element with file-level
 * attributes, an optional "throttles" element and a list of "url" elements. setFileProps copies
 * the file-level throttle config and scope values from SecurityGen's per-file properties.
 * SecuritySettings leaves a URL's matching scope values null, so those values appear once on this
 * root.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "urls")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityURL
{
	@XmlElement(name = "throttles")
	ThrottleConfig throttleConfig;

	@XmlElement(name = "url")
	ArrayList<URL> urls;

	private String name;
	private String location;

	@XmlAttribute
	String apiscope;

	/**
	 * For product code "op" this is null, and JAXB then leaves the attribute out.
	 */
	@XmlAttribute
	String user = "op".equals(SecurityGen.getProductCode()) ? null : "true";

	@XmlAttribute
	String authentication = "required";

	@XmlAttribute
	String api = "true";

	@XmlAttribute
	String internal;

	@XmlAttribute
	String oauthscope;

	public SecurityURL()
	{

	}

	public SecurityURL(boolean isInternal)
	{
		// Stores the flag as "true" or "false", or null for product code "op" so the attribute is
		// left out.
		internal = "op".equals(SecurityGen.getProductCode()) ? null : String.valueOf(isInternal);
	}

	/**
	 * Throttle config is copied only when the file also has a non-empty throttle list, which is
	 * attached to it. Scope attributes are set only when the file defines them.
	 */
	public void setFileProps(String file)
	{
		ThrottleConfig throttleConfig = SecurityGen.getThrottleConfigForFile(file);

		if (throttleConfig != null)
		{
			ArrayList<Throttle> throttleList = SecurityGen.getThrottleListForFile(file);

			if (throttleList != null && !throttleList.isEmpty())
			{
				throttleConfig.throttleList = throttleList;
				this.throttleConfig = throttleConfig;
			}
		}

		String oauthScope = SecurityGen.getFileLevelProps(file, "oauthscope");
		if (oauthScope != null)
		{
			this.oauthscope = oauthScope;
		}

		String apiScope = SecurityGen.getFileLevelProps(file, "apiscope");
		if (apiScope != null)
		{
			this.apiscope = apiScope;
		}

	}

	public void setURL(ArrayList<URL> urls)
	{
		this.urls = urls;
	}

	public ArrayList<URL> getURL()
	{
		return urls;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	@XmlRootElement(name = "throttles")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class ThrottleConfig
	{
		public ThrottleConfig()
		{

		}

		/**
		 * Copies the given list, so later changes to the caller's list do not affect this config.
		 */
		public ThrottleConfig(List<Throttle> throttles)
		{
			this.throttleList = new ArrayList<Throttle>(throttles);
		}

		@XmlAttribute
		String name;

		@XmlAttribute
		String key = "url.path+url.dynamic_key";

		@XmlAttribute
		String scope = "APPSERVER";

		@XmlAttribute
		String window = "ROLLING";

		@XmlElement(name = "throttle")
		List<Throttle> throttleList;
	}

	/**
	 * Each field maps to an XML attribute whose name matches the JSON key that
	 * SecuritySettings.getThrottleList reads.
	 */
	@XmlRootElement(name = "throttle")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Throttle
	{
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
}
