package com.calvodex.sdpod.apitools.securitygeneration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.FIELD)
class File
{	
	@XmlAttribute
	String antivirus = "op".equals(SecurityGen.getProductCode()) ? null : "true";
	@XmlAttribute
	String name = SecuritySettings.getDefaultConfig("file_attribute_name");
	@XmlAttribute(name = "max-size")
	String maxSize = SecuritySettings.getDefaultConfig("file_max_size");
	@XmlAttribute(name = "allow-empty")
	String allowEmptyFile;
	@XmlAttribute(name = "content-type-name")
	String contentType;
	@XmlAttribute(name = "allowed-extensions")
	String allowedExtensions;
	
	/**
	 * Under FIELD access this unannotated field is bound as a child element rather than an
	 * attribute.
	 */
	Filename filename = new Filename();
	
	/**
	 * JAXB needs this no-arg constructor; it runs the field initializers, so attributes absent
	 * from parsed XML keep their defaults.
	 */
	public File(){}
	
	public String getAntiVirus()
	{
		return antivirus;
	}
	public void setAntiVirus(String antivirus)
	{
		this.antivirus = antivirus;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getMaxSize()
	{
		return maxSize;
	}
	public void setMaxSize(String maxSize)
	{
		this.maxSize = maxSize;
	}
	public String getAllowEmptyFile()
	{
		return allowEmptyFile;
	}
	public void setAllowEmptyFile(String allowEmptyFile)
	{
		this.allowEmptyFile = allowEmptyFile;
	}
	public String getContentType()
	{
		return contentType;
	}
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	public String getAllowedExtensions()
	{
		return allowedExtensions;
	}
	public void setAllowedExtensions(String allowedExtensions)
	{
		this.allowedExtensions = allowedExtensions;
	}
}
