/*
 * Reads two security XML files with a SAX handler and writes an HTML report of how the first (new
 * build) differs from the second (old build). Parsing callbacks fill each instance's URL list, its
 * common properties and its JSON templates. Closing tags then freeze those collections as
 * read-only views. compare then walks both instances and reports URLs, properties, params,
 * templates and keys that are new, removed or modified. Every report line goes to the one static
 * writer that main opens, and every difference clears the static isEqual flag.
 */
package com.calvodex.sdpod.apitools.securitygeneration.comparator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class to handle the security xml files
 *
 */
public class SecurityXML extends DefaultHandler {

	static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");
	/**
	 * Shared by every instance and by the nested equals methods; main must assign it before any
	 * compare runs, or writeInFile has nothing to print to.
	 */
	static PrintWriter writer = null;

	/**
	 * URLs in document order; getMatchingURL scans this list, so the first equal entry wins when
	 * two are equal.
	 */
	private List<URL> urls = new ArrayList<>();
	/**
	 * Keyed by the template's name attribute, so a later template with the same name replaces the
	 * earlier one.
	 */
	private Map<String, JSONTemplate> jsonTemplates = new HashMap<>();
	/**
	 * Attributes of the urls element, plus any throttle attributes seen before the first url
	 * element; getProperties merges these into each URL.
	 */
	private Map<String, String> commonProperties = new HashMap<>();
	private String securityFile = null;
	/**
	 * Starts true and turns false at the first url element, after which throttle attributes go to
	 * the current URL instead of the common map.
	 */
	private boolean isCommonProperty = true;
	/**
	 * The url element being parsed; it is set on its start tag and cleared on its end tag, so
	 * param and file tags outside a url are ignored.
	 */
	private URL url = null;
	private URL.Param file = null;
	private JSONTemplate template = null;
	/**
	 * Static, so one difference in any compared file pair makes the whole run report changes.
	 */
	private static boolean isEqual = true;

	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Every attribute of urls becomes a common property, and a later attribute with the same
		// name overwrites an earlier one.
		if ("urls".equals(qName)) {
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				commonProperties.put(attributes.getQName(i), attributes.getValue(i));
			}
			isCommonProperty = true;
		}
		else if ("url".equals(qName)) {
			url = new URL(attributes.getValue("path"), attributes.getValue("roles"), attributes.getValue("method"), attributes.getValue("operation-type"), attributes.getValue("operation-param"), attributes.getValue("operation-value"));
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				// All attributes, including path, roles and method, are also copied into
				// properties, so compare checks them as properties too.
				url.properties.put(attributes.getQName(i), attributes.getValue(i));
			}
			urls.add(url);
			isCommonProperty = false;
		}
		else if ("throttle".equals(qName)) {
			// Throttle attributes share one map with the other properties, so a throttle attribute
			// named like an existing property replaces it.
			if (isCommonProperty) { // throttle at common properties
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					commonProperties.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
			else { // throttle at url level
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					url.properties.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		}
		else if ("param".equals(qName) && url != null) { // some regular param
			HashMap<String,String> paramProp = new HashMap<>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				paramProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			url.addParam(paramProp);	
		}
		else if ("jsontemplate".equals(qName)) {
			HashMap<String,String> tempProp = new HashMap<>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				tempProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			template = new JSONTemplate(tempProp);
			jsonTemplates.put(template.name, template);
		}
		else if ("key".equals(qName) && template != null) { // key of the current json template
			HashMap<String,String> keyProp = new HashMap<>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				keyProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			template.addKey(keyProp);
		}
		else if ("file".equals(qName) && url != null) { // file param for api
			HashMap<String,String> fileProp = new HashMap<>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				fileProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			// Set after the attributes are copied, so it overrides any param_type attribute given
			// in the XML.
			fileProp.put("param_type", "file");
			file = url.addParam(fileProp);
		}
		else if ("filename".equals(qName) && file != null) { // filename associated with the file
			HashMap<String,String> fileProp = new HashMap<>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				fileProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			// For example, a file named upload gets a companion param named filename_upload with
			// param_type filename.
			fileProp.put("name", "filename_" + file.name);
			fileProp.put("param_type", "filename");
			url.addParam(fileProp);
		}
	}

	
	@Override
	public void endElement(String uri, String localName,String qName) throws SAXException {
		// Freezing here makes the URL's maps read-only once its element closes; clearing url and
		// file stops later param, file and filename tags from attaching to it.
		if ("url".equals(qName)) {
			url.properties = Collections.unmodifiableMap(url.properties);
			url.paramMap = Collections.unmodifiableMap(url.paramMap);
			url = null;
			file = null;
		}
		else if ("jsontemplate".equals(qName)) {
			// Clearing template makes key tags outside a jsontemplate fall through with no effect.
			template.keyMap = Collections.unmodifiableMap(template.keyMap);
			template = null;
		}
		else if ("security".equals(qName)) {
			// Only a closing security element freezes the top-level collections; without one they
			// stay modifiable.
			urls = Collections.unmodifiableList(urls);
			commonProperties = Collections.unmodifiableMap(commonProperties);
			jsonTemplates = Collections.unmodifiableMap(jsonTemplates);
		}
	}

	/**
	 * Holds security params for a particular URL
	 */
	class URL {
		
		private String path = null;
		private String[] roles = null;
		private String method = null;
		private String operationType = null;
		private String operationParam = null;
		private String operationValue = null;
		private Map<String, String> properties = new HashMap<>();
		private Map<String, Param> paramMap = new HashMap<>();
		
		URL(String path, String roles, String method, String operationType, String operationParam, String operationValue) {
			this.path = path;
			// Roles are split on commas only, with no trimming, so "admin, user" yields "admin"
			// and " user"; a missing attribute gives an empty array.
			this.roles = roles == null ? new String[0] : roles.split(","); // split roles to individual role values
			this.method = method == null ? "" : method; // method should not be null
			this.operationType = operationType == null ? "" : operationType; // operation-type should not be null
			this.operationParam = operationParam == null ? "" : operationParam; // operation-param should not be null
			this.operationValue = operationValue == null ? "" : operationValue; // operation-value should not be null
		}

		/**
		 * Identity used to pair URLs across builds: the same path, method and operation type,
		 * param and value, plus the same role set in any order. Other properties such as throttle
		 * are not part of the match, so a changed throttle is reported as a modified property
		 * rather than a new URL.
		 */
		public boolean equals(Object obj) {
			try {
				URL url = (URL) obj;
				// The equal-length check plus the containment loop makes "a,b" equal "b,a". It
				// also makes "a,a" equal "a,b", because containment is only checked in one
				// direction.
				if (roles.length != url.roles.length) {
					return false;
				}
				for (String role : roles) {
					if (!Arrays.asList(url.roles).contains(role)) { // roles mismatch
						return false;
					}
				}
				return path.equals(url.path) && method.equals(url.method) && operationType.equals(url.operationType) && operationParam.equals(url.operationParam) && operationValue.equals(url.operationValue);
			}
			catch(Exception ex) {
				return false;
			}
		}
		
		/**
		 * Add a param to the URL's param list
		 */
		private Param addParam(HashMap<String, String> properties) {
			Param param = new Param(properties);
			// Stores into the param map of the URL the handler is currently parsing, so it is only
			// called while a url element is open.
			url.paramMap.put(param.name, param);
			return param;
		}
		
		/**
		 * returns all the properties associated with this URL and the common properties defined for all URLs
		 * @return all the properties associated with this URL
		 */
		private HashMap<String,String> getProperties() {
			// The URL's own values win over common ones; for example, a common throttle of 10 and
			// a URL throttle of 5 give 5.
			HashMap<String,String> urlProperties = new HashMap<>(this.properties);
			Set<String> commonPropKeys = commonProperties.keySet();
			for(String prop : commonPropKeys) {
				if(!this.properties.containsKey(prop)) {
					urlProperties.put(prop, commonProperties.get(prop));
				}
			}
			// Roles are compared set-wise by equals when URLs are matched, so they are left out of
			// the property diff.
			urlProperties.remove("roles"); // don't handle roles here
			return urlProperties;
		}

		/**
		 * Holds a param for a particular URL
		 */
		class Param {
			private String name = null;
			private Map<String, String> properties = new HashMap<>();
			
			Param(Map<String, String> properties) {
				// Wraps the attribute map built in startElement; the name attribute becomes the
				// key in the URL's param map.
				this.properties = Collections.unmodifiableMap(properties);
				this.name = properties.get("name");
			}

			/**
			 * Reports only the first difference it finds, writing one report line as a side
			 * effect, and leaves the outer compare to add its own modified line. The argument is
			 * the old-build param, so a property it has that this one lacks is labelled removed,
			 * and the reverse is labelled new.
			 */
			public boolean equals(Object obj) {
				Param param = (Param) obj;
				Set<String> propNames = param.properties.keySet(); 
				for (String prop : propNames) {
					if(!properties.containsKey(prop)) { // current param does not have argument present in previous param
						writeInFile("removed", "<b>Property</b>:" + prop + " not present in <b>Param</b>:" + param.name);
						isEqual = false;
						return false;
					}
					else if(!properties.get(prop).equals(param.properties.get(prop))) { // argument values being changed
						writeInFile("modified", "<b>Property</b>:" + prop + " value mismatch in <b>Param</b>:" + param.name);
						isEqual = false;
						return false;
					}
				}
				propNames = properties.keySet();
				for (String prop : propNames) {
					if(!param.properties.containsKey(prop)) { // there is new argument present in current param
						writeInFile("new", "<b>Property</b>:" + prop + " new in <b>Param</b>:" + param.name);
						isEqual = false;
						return false;
					}
				}
				// Reached only when both property sets match exactly, so this name check decides
				// the result.
				return this.name.equals(param.name);
			}

			/**
			 * Hashes by name alone, which is consistent with equals because equal params must have
			 * equal names.
			 */
			public int hashCode() {
				return this.name.hashCode();
			}
		}
	}
	
	/**
	 * Holds the json templates available in a security xml
	 */
	class JSONTemplate {
		private String name = null;
		private Map<String, String> properties = new HashMap<>();
		private Map<String, Key> keyMap = new HashMap<>();
		
		/**
		 * The name attribute keys the template in jsonTemplates, and all attributes are kept as
		 * properties for compare.
		 */
		JSONTemplate(Map<String, String> properties) {
			this.name = properties.get("name");
			this.properties = Collections.unmodifiableMap(properties);
		}

		/**
		 * Custom method to add a key to this jsontemplate's key list
		 */
		private void addKey(Map<String, String> properties) {
			// Keys are built field by field rather than through a constructor, and a duplicate key
			// name replaces the earlier key.
			Key key = new Key();
			key.name = properties.get("name");
			key.properties = Collections.unmodifiableMap(properties);
			keyMap.put(key.name, key);
		}

		/**
		 * Holds key for the templates inside a security xml
		 */
		class Key {
			private String name = null;
			private Map<String, String> properties = new HashMap<>();
			
			/**
			 * Follows the same rules as Param.equals: the argument is the old-build key, the first
			 * difference is written to the report, and the flag is cleared.
			 */
			public boolean equals(Object obj) {
				Key key = (Key) obj;
				Set<String> propNames = key.properties.keySet(); 
				for (String prop : propNames) {
					if(!properties.containsKey(prop)) {
						writeInFile("removed", "<b>Property</b>:" + prop + " not present in <b>Key</b>:" + key.name);
						isEqual = false;
						return false;
					}
					else if(!properties.get(prop).equals(key.properties.get(prop))) {
						writeInFile("modified", "<b>Property</b>:" + prop + " value mismatch in <b>Key</b>:" + key.name);
						isEqual = false;
						return false;
					}
				}
				propNames = properties.keySet();
				for (String prop : propNames) {
					if(!key.properties.containsKey(prop)) {
						writeInFile("new", "<b>Property</b>:" + prop + " new in <b>Key</b>:" + key.name);
						isEqual = false;
						return false;
					}
				}
				return this.name.equals(key.name);
			}
			
			/**
			 * Hashes by name alone, which matches equals.
			 */
			public int hashCode() {
				return this.name.hashCode();
			}
		}
	}

	/**
	 * Linear scan using URL.equals, so compare does work proportional to the product of the two
	 * URL counts.
	 */
	private URL getMatchingURL(URL urlToFind) {
		for (URL url: urls) {
			if(url.equals(urlToFind)) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Method to compare with another SecurityXML object
	 * @param xml the security xml of the old build
	 * @throws IOException 
	 */
	public void compare(SecurityXML xml) throws IOException {
		// check if common properties of url are the same
		for (URL url : xml.urls) {
			// Here this is the new build and xml is the old one, so properties1 and paramMap1 hold
			// new values and the second maps hold old values.
			URL matchingUrl = getMatchingURL(url);
			if(matchingUrl != null) {
				Map<String, String> properties1 = matchingUrl.getProperties();
				Map<String, String> properties2 = url.getProperties();
				// Keys only in the new build are reported as new, and values that differ are
				// reported as modified with both values shown.
				Set<String> propertyNames = properties1.keySet();
				for(String property : propertyNames) {
					if(properties2.containsKey(property)) { // url has given property
						if(!properties1.get(property).equals(properties2.get(property))) { // property values are different
							writeInFile("modified","<b>Property</b>:" + property + " mismatch in url:" + url.path + " Value in new build '" + properties1.get(property) + "', Value in old build '" + properties2.get(property) + "'");
							isEqual = false;
						}
					}
					else { // property not present for matching url
						writeInFile("new","<b>Property</b>:" + property + " new in <b>URL</b>:" + url.path);
						isEqual = false;
					}
				}
				// Keys only in the old build are reported as removed.
				propertyNames = properties2.keySet();
				for(String property : propertyNames) {
					if(!properties1.containsKey(property)) { // property present in current security xml is not present in new xml
						writeInFile("removed", "<b>Property</b>:" + property + " not found in <b>URL</b>:" + url.path);
						isEqual = false;
					}
				}
				
				Map<String, URL.Param> paramMap1 = matchingUrl.paramMap;
				Map<String, URL.Param> paramMap2 = url.paramMap;
				Set<String> paramNames = paramMap1.keySet();
				for (String paramName : paramNames) {
					if (!paramMap2.containsKey(paramName)) { // matching param not present for current param
						writeInFile("new", "<b>Param</b>: " + paramName + " new in <b>URL</b>: " + url.path);
						isEqual = false;
					}
					else if(!paramMap1.get(paramName).equals(paramMap2.get(paramName))) { // param value has been modified
						writeInFile("modified","<b>Param</b>:" + paramName + " value mismatch in <b>URL</b>: " + url.path);
						isEqual = false;
					}
				}
				paramNames = paramMap2.keySet();
				for (String paramName : paramNames) {
					if (!paramMap1.containsKey(paramName)) { // matching param not present for current param
						writeInFile("removed", "<b>Param</b>:" + paramName + " not found in <b>URL</b>:" + url.path);
						isEqual = false;
					}
				}
			}
			else {
				// An old URL with no equal new URL, for example one whose method changed, is
				// reported as removed; the new counterpart is reported as new by the loop below.
				writeInFile("removed", "<b>URL</b>:" + url.path + " not found");
				isEqual = false;
			}
		}
		
		// check for new urls in xml
		for (URL url : urls) {
			// Checks in the opposite direction, so each new-build URL without an old match is
			// listed once as new.
			URL matchingUrl = xml.getMatchingURL(url);
			if(matchingUrl == null) {
				writeInFile("new","<b>URL</b>:" + url.path + " new URL found");
				isEqual = false;
			}
		}
		
		// handle json templates here
		Set<String> templates= jsonTemplates.keySet();
		// Templates are matched by name alone, and then their properties and keys are diffed in
		// the same way as URL properties and params.
		for (String template : templates) {
			if(xml.jsonTemplates.containsKey(template)) {
				JSONTemplate template1 = jsonTemplates.get(template);
				JSONTemplate template2 = xml.jsonTemplates.get(template);
				Set<String> props = template1.properties.keySet();
				for (String prop : props) {
					if (!template2.properties.containsKey(prop)) { // property present in current template is not present in matching template
						writeInFile("new", "<b>Property</b>:" + prop + " found in template:" + template1.name);
						isEqual = false;
					}
					else if(!((String)template2.properties.get(prop)).equals((String) template1.properties.get(prop))) { // property values differ between the templates
						writeInFile("modified", "<b>Property</b> mismatch:" + prop + " in template:" + template1.name + " Value in new build " + ((String) template1.properties.get(prop)) + " Value in old build " +  ((String) template2.properties.get(prop)));
						isEqual = false;
					}
				}
				props = template2.properties.keySet();
				for (String prop : props) {
					if(!template1.properties.containsKey(prop)) { // property present in current security xml is not present in new xml
						writeInFile("removed", "<b>Property</b>:" + prop + " not found in template:" + template1.name);
						isEqual = false;
					}
				}
				
				Map<String, JSONTemplate.Key> keyMap1 = template1.keyMap;
				Map<String, JSONTemplate.Key> keyMap2 = template2.keyMap;
				Set<String> keyNames = keyMap1.keySet();
				for (String keyName : keyNames) {
					if(!keyMap2.containsKey(keyName)){
						writeInFile("new", "<b>Key</b>:" + keyName + " found in <b>Template</b>:" + template);
						isEqual = false;
					}
					else if(!keyMap1.get(keyName).equals(keyMap2.get(keyName))) {
						writeInFile("modified", "<b>Key</b>:" + keyName + " modified in <b>Template</b>:" + template);
						isEqual = false;
					}
				}
				keyNames = keyMap2.keySet();
				for (String keyName : keyNames) {
					if (!keyMap1.containsKey(keyName)) { // key present in current security xml is not present in new xml
						writeInFile("removed", "<b>Key</b>:" + keyName + " not found in <b>Template</b>:" + template);
						isEqual = false;
					}
				}
			}
			else {
				// A template present only in the new build.
				writeInFile("new", "<b>Template</b>:" + template + " found");
				isEqual = false;
			}
		}
		// Templates present only in the old build are reported as removed.
		templates = xml.jsonTemplates.keySet();
		for (String template : templates) {
			if(!jsonTemplates.containsKey(template)) { 
				writeInFile("removed","<b>Template</b>:" + template + " not found");
				isEqual = false;
			}
		}
	}
	
	/**
	 * Compares two security xmls
	 * @throws Exception 
	 */
	public static void compareXML(File file1, File file2) throws Exception {
		// A new factory and parser are built per call, and the parser is reused to parse the two
		// files one after the other.
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		// external entities are not needed to read security xmls
		saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = saxFactory.newSAXParser();
		// A fresh handler is used for each file, so the two parsed states never mix.
		SecurityXML xml1 = new SecurityXML();
		parser.parse(file1, xml1);
		xml1.securityFile = file1.getAbsolutePath();
		SecurityXML xml2 = new SecurityXML();
		parser.parse(file2, xml2);
		xml2.securityFile = file2.getAbsolutePath();
		// The first file is treated as the new build and the second as the old one, which fixes
		// the direction of the new and removed labels.
		xml1.compare(xml2);
	}
	
	/**
	 * The type value becomes the CSS class, and writeHTMLLayout styles new, removed and modified
	 * with background colours.
	 */
	static void writeInFile(String type, String data) {
		writer.println("<li class=\"" + type + "\">" + data + "</li>");
	}
	
	/**
	 * Writes the page head and heading; main passes the old build first and the new build second.
	 */
	public static void writeHTMLLayout(String build1, String build2) {
		writer.print("<!DOCTYPE html>"
				   + "<html lang=\"en\">"
				   + "<head>"
				   + "<meta charset=\"UTF-8\">"
				   + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
				   + "<title>XML Diff</title><style>body{padding:10px}h5{font-size:20px}.new{background-color:#afa}.removed{background-color:#faa}.modified{background-color:#ff7}li{margin:5px 0px;padding:2px}</style></head>"
				   + "<body><h3 style=\"text-align: center;color: #777;\">Showing diff between : <br> " + build1 + " <br> and <br>" + build2);
	}
	
	/**
	 * Lists the file names collected by main: security files only in the new directory, then those
	 * only in the old one.
	 */
	public static void writeFileAdded(List<String> added, List<String> removed) {
		writer.print("<h5>Files Added</h5>");
		for (String fileName : added) {
			writer.print("<li>" + fileName + "</li>");
		}
		writer.print("<h5>Files Removed</h5>");
		for (String fileName : removed) {
			writer.print("<li>" + fileName + "</li>");
		}
	}
	
	/**
	 * Compares the security xmls of a new build (first argument) with those of an old build (second argument)
	 * and writes the diff to SecurityXMLDiff.html inside the first argument's directory
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		
		// Only file names starting with security and ending in .xml take part in a directory
		// comparison.
		FilenameFilter xmlFileFilter =  new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if(name.startsWith("security") && name.endsWith(".xml")) {
						return true;
					}
					return false;
				}
		};
		
		if(args.length < 2) {
			throw new Exception("Insufficient arguments provided. Provide file names to compare");
		}
		// The report is written inside the first argument, so that argument must be a directory;
		// when both arguments are files the path lands under a file and opening it fails.
		writer = new PrintWriter(args[0] + "/SecurityXMLDiff.html", "UTF-8");
		writeHTMLLayout(args[1], args[0]);
		
		File file1 = new File(args[0]);
		File file2 = new File(args[1]);

		// A mixed pair of one file and one directory matches neither branch, so only the page
		// header is written.
		if(file1.isDirectory() && file2.isDirectory()) {
			File[] files = file1.listFiles(xmlFileFilter);
			ArrayList<String> added = new ArrayList<>();
			ArrayList<String> removed = new ArrayList<>();
			// Every new-build file starts in added; the loop over the old directory below removes
			// the names found in both.
			for(File file: files) {
				added.add(file.getName());
				String fileName = file.getName();
				// Looks for a file of exactly the same name in the old directory, and the pair is
				// compared only when exactly one such file is found.
				File[] files2 = file2.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if(name.equals(fileName)) {
							return true;
						}
						return false;
					}
				});
				if(files2.length == 1) {
					LOGGER.log(Level.INFO ,"Comparing file:{0}", fileName);
					writer.println("<h5>Comparing file:" + fileName + "</h5>");
					LOGGER.log(Level.INFO, "Comparing file:{0}", fileName);
					SecurityXML.compareXML(file, files2[0]);
				}
			}
			
			files = file2.listFiles(xmlFileFilter);
			
			for(File file: files) {
				// An old-build file whose name is also in the new directory is not a change; one
				// missing from the new directory goes to removed.
				if(added.contains(file.getName())) {
					added.remove(file.getName());
				}
				else {
					removed.add(file.getName());
				}
			}
			
			writeFileAdded(added, removed);
		}
		
		if(file1.isFile() && file2.isFile()) {
			SecurityXML.compareXML(file1, file2);
		}
		
		// isEqual stays true only if no compare wrote any difference line; added or removed files
		// alone do not clear it.
		if(isEqual) {
			LOGGER.log(Level.INFO, "No Changes");
		}
		LOGGER.log(Level.INFO, "Completed");
		writer.close();
	}
}
