/*
 * Forms the root "security" element of the generated XML. Its name, namespace and schema-location
 * attributes come from the default config. Depending on the constructor mode it holds URL lists or
 * JSON templates. getSecurityObjectForURLs normalises paths and splits URLs into internal and
 * published groups, and createSecurityFile marshals the result. createSecurityTemplateFile splits
 * the templates alphabetically across three files.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "security")
@XmlAccessorType(XmlAccessType.FIELD)
public class Security {
	@XmlAttribute(name = "name")
	String serviceName;
	
	/**
	 * The attribute names carry the xsi prefix literally, so the namespace declaration and schema
	 * location appear as plain attributes on the root.
	 */
	@XmlAttribute(name = "xmlns:xsi")
	String coreNameSpace;
	
	@XmlAttribute(name = "xsi:noNamespaceSchemaLocation")
	String noNameSpaceSchemaLocation;

	
	public Security() {
		this.serviceName = SecuritySettings.getDefaultConfig(SecurityConstants.SERVICE_NAME);
		this.coreNameSpace = SecuritySettings.getDefaultConfig(SecurityConstants.CORE_NAMESPACE);
		this.noNameSpaceSchemaLocation = SecuritySettings.getDefaultConfig(SecurityConstants.SCHEMA_LOCATION);
	}
	
	private static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");
	
	/**
	 * "urls" creates the published list, and also the unpublished one unless the product code is
	 * "op". "jsontemplates" creates the template holder. Any other mode leaves all three children
	 * null.
	 */
	public Security(String mode) {
		this();
		if (mode.equals("urls")) {
			publishedURLs = new SecurityURL(false);
			if (!"op".equals(SecurityGen.getProductCode()))
			{
				unpublishedURLs = new SecurityURL(true);
			}
		} else if (mode.equals("jsontemplates")) {
			secTemplate = new SecurityTemplate();
		}
	}
	
	/**
	 * Requires "urls" mode, since publishedURLs is dereferenced without a null check.
	 */
	public void setURLFileProps(String fileName) throws Exception {
		publishedURLs.setFileProps(fileName);
		
		if (unpublishedURLs != null) {
			unpublishedURLs.setFileProps(fileName);
		}
	}

	/**
	 * Both lists marshal under the element name "urls"; they differ only by the flag given to
	 * SecurityURL at construction.
	 */
	@XmlElement(name = "urls")
	SecurityURL publishedURLs = null;
	
	@XmlElement(name = "urls")
	SecurityURL unpublishedURLs = null;
	
	@XmlElement(name = "jsontemplates")
	SecurityTemplate secTemplate = null;
	
	/**
	 * Passing null removes the list so no element is written. A non-null list needs the object
	 * created in "urls" mode.
	 */
	public void setUnpublishedSecurityURL(ArrayList<URL> urlList) {
		if (urlList == null) {
			this.unpublishedURLs = null;
		} else {
			this.unpublishedURLs.setURL(urlList);
		}
	}
	
	public void setPublishedSecurityURL(ArrayList<URL> urlList) {
		if (urlList == null) {
			this.publishedURLs = null;
		} else {
			this.publishedURLs.setURL(urlList);
		}
	}
	
	public void setSecurityTemplate(SecurityTemplate secTemplate) {
		this.secTemplate = secTemplate;
	}
	
	public void setSecurityTemplate(ArrayList<JSONTemplate> templateList) {
		this.secTemplate.setTemplates(templateList);
	}
	
	public void addTemplates(ArrayList<JSONTemplate> templateList) {
		this.secTemplate.addTemplates(templateList);
	}
	
	public SecurityTemplate getSecurityTemplate() {
		return this.secTemplate;
	}
	
	/**
	 * Marshals with indentation, straight to the given path.
	 */
	public static void doXMLMarshaling(Security sobj, String fileName) throws Exception{
		JAXBContext jaxbContext = JAXBContext.newInstance(Security.class);
 
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
 
		jaxbMarshaller.marshal(sobj, new FileWriter(new File(fileName)));
		
		LOGGER.info("Generating security file"+ fileName);
	}
	
	/**
	 * A null object writes nothing. Failures are logged and then rethrown to the caller.
	 */
	public static void createSecurityFile(Security sobj, String fileName, String outputDir) throws Exception{
		
		if (sobj == null) {
			return;
		}
		
		try {
			LOGGER.info("going to generate security.xml");
			
			String filePath = SecuritySettings.getXMLPath(outputDir, fileName);
			doXMLMarshaling(sobj, filePath);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception while creating security file",e);
			throw e;
		}
	}
	
	/**
	 * Returns null for a null or empty list. Each URL's path is changed in place: with prefix
	 * "/api", the path "/x" becomes "/api/x", while "/api/x" is left as is. Only the string "true"
	 * marks a URL as internal; published URLs have the marker removed so it is not written. An
	 * empty group is set to null so no empty element is produced.
	 */
	public static Security getSecurityObjectForURLs(String fileName, ArrayList<URL> urlList) throws Exception {
		
		ArrayList<URL> internalURLs = new ArrayList<URL>();
		ArrayList<URL> publishedURLs = new ArrayList<URL>();
		Security sobj = null;
		
		if (urlList != null && !urlList.isEmpty()) {
			sobj = new Security("urls");
			sobj.setURLFileProps(fileName);
			
			for (URL url: urlList) {
				String path = url.getPath();
				String prefix = SecuritySettings.getURIPrefix(url);
				
				if (!path.startsWith(prefix)) {
					path = prefix + path;
				}
				url.setPath(path);
				
				Object internal = url.getInternal();
				if (internal != null && internal.equals("true")) {
					internalURLs.add(url);
				} else {
					publishedURLs.add(url);
					url.removeInternal();
				}
			}
			
			if (!internalURLs.isEmpty()) {
				sobj.setUnpublishedSecurityURL(internalURLs);
			} else {
				sobj.setUnpublishedSecurityURL(null);
			}
			
			if (!publishedURLs.isEmpty()) {
				sobj.setPublishedSecurityURL(publishedURLs);
			} else {
				sobj.setPublishedSecurityURL(null);
			}
		}
		
		return sobj;
	}
	
	public static Security getSecurityObjectForTemplates(ArrayList<JSONTemplate> templates) {
		Security sobj = new Security("jsontemplates");
		sobj.setSecurityTemplate(templates);
		return sobj;
	}
	
	/**
	 * Templates are bucketed by the character code of the first letter of their name. Anything at
	 * or below 'i', which includes uppercase letters and digits, goes to the first file, up to 'r'
	 * to the second, and the rest to the third. For example, "incident", "request" and "task" land
	 * in files one, two and three. All three files are written even if empty. Errors are printed,
	 * not thrown.
	 */
	public static void createSecurityTemplateFile(Security sobj, String outputDir) {
		if (sobj == null) {
			return;
		}
		
		try {
			LOGGER.info("going to generate security template XMLs");
			ArrayList<JSONTemplate> templateList1 = new ArrayList<JSONTemplate>();
			ArrayList<JSONTemplate> templateList2 = new ArrayList<JSONTemplate>();
			ArrayList<JSONTemplate> templateList3 = new ArrayList<JSONTemplate>();
			ArrayList<JSONTemplate> templateList = sobj.secTemplate.getTemplates();
			
			for (JSONTemplate template: templateList) {
				char firstChar = template.getName().charAt(0);
				if (firstChar <= 'i') {
					templateList1.add(template);
				} else if (firstChar <= 'r') {
					templateList2.add(template);
				} else {
					templateList3.add(template);
				}
			}
			
			String[] fileNames = new String[3];
			
			fileNames[0] = SecuritySettings.getXMLPath(outputDir, "security-template-a-i.xml");
			fileNames[1] = SecuritySettings.getXMLPath(outputDir, "security-template-j-r.xml");
			fileNames[2] = SecuritySettings.getXMLPath(outputDir, "security-template-s-z.xml");
			
			Security tempSecurityObj = new Security("jsontemplates");
			tempSecurityObj.setSecurityTemplate(templateList1);
			doXMLMarshaling(tempSecurityObj, fileNames[0]);
			
			tempSecurityObj = new Security("jsontemplates");
			tempSecurityObj.setSecurityTemplate(templateList2);
			doXMLMarshaling(tempSecurityObj, fileNames[1]);
			
			tempSecurityObj = new Security("jsontemplates");
			tempSecurityObj.setSecurityTemplate(templateList3);
			doXMLMarshaling(tempSecurityObj, fileNames[2]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
