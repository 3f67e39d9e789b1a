/*
 * Validates every .json file under a directory tree against a JSON Schema and hands each leaf
 * violation to the ErrorMarker singleton, which finds a line number and records a marker. main
 * loads the schema and an optional XML file of message patterns, then switches ErrorMarker to
 * plugin mode when a marker file path is given. It then walks the tree and finally calls
 * handleErrors, which either writes the marker file or reports failure. The static schemaErrors
 * list is shared state that parseMessage reads, so loadProperties must run before validation.
 */
package com.calvodex.sdpod.apitools.validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;

/*
* Tool to validate the file against JSON Schema and add them as marker if the plugin is executed as part of ZIDE
* */
public class JSONSchemaValidator {

	public static final String LOGGER_NAMESPACE = "com.calvodex.sdpod.apitools.validator";

	private static final Logger LOGGER = Logger.getLogger(LOGGER_NAMESPACE);

	/**
	 * Starts empty, so without a property file parseMessage matches nothing and passes a null key
	 * and value.
	 */
	private static JSONSchemaErrors schemaErrors = new JSONSchemaErrors();

	public static void main(String[] args) throws Exception {
		//Arguments: schema_file entity_conf_dir [validation_property_file] [skipException(true|false)] [marker_file]
		
		String schemaFile = args[0];
		String entityConfDir = args[1];
		String markerFile = null;
		boolean skipException = false;
		// Optional arguments are positional: the third is the property file, the fourth is
		// skipException and the fifth is the marker file.
		if(args.length >= 3) {
			String validationPropertyFile = args[2];
			loadProperties(validationPropertyFile);	
		}
		if(args.length >= 4) {
			// Boolean.valueOf yields true only for "true" in any case; any other text means false.
			skipException = Boolean.valueOf(args[3]);
		}
		if(args.length >= 5) {
			markerFile = args[4];
		}
		Logger.getLogger(LOGGER_NAMESPACE).setLevel(Level.WARNING);
		JSONObject schemaJson = getJSONObjectFromFile(new File(schemaFile));
		Schema schema = SchemaLoader.load(schemaJson);
		// Must be set before validateFiles, because addMarkerToFile logs each violation only
		// outside plugin mode.
		if(markerFile != null) {
			ErrorMarker.getInstance().setPluginTask(true);
		}
		validateFiles(schema, new File(entityConfDir));
		ErrorMarker.getInstance().handleErrors(markerFile, skipException);
	}

	private static void validateFiles(Schema schema, File file) throws Exception {
		if(file != null) {
			if (file.isDirectory()) {
				for (File files : file.listFiles()) {
					validateFiles(schema, files);
				}
			} else if(file.getName().endsWith(".json")) {
				JSONObject entityJson = getJSONObjectFromFile(file);
				try {
					LOGGER.info("Validating file: " + file.getName());
					schema.validate(entityJson);
				}
				catch (ValidationException ex) {
					parseViolationException(ex, file);
				}
			} else {
				LOGGER.info("Dropping since unknown file format : "+file.getName());
			}
		}
	}

	private static void parseViolationException(ValidationException ex, File jsonFile) {
		// Recurses down to the leaf causes, so a composite failure with three causes yields three
		// markers and none for the parent.
		if(ex.getCausingExceptions().size() > 0){
			for(ValidationException valEx : ex.getCausingExceptions()){
				parseViolationException(valEx, jsonFile);
			}
		} else {
			String message = ex.getMessage();
			LOGGER.info(message);
			parseMessage(ex, jsonFile);
		}
	}

	private static void loadProperties(String propertyFile) {
		// Reset first; a missing file or an unmarshalling error leaves the empty list, and the
		// error is only logged.
		schemaErrors = new JSONSchemaErrors();
		if (propertyFile != null) {
			File file = new File(propertyFile);
			if (file.exists()) {
				try {
					JAXBContext jContext = JAXBContext.newInstance(JSONSchemaErrors.class,JSONSchemaError.class);
					Unmarshaller unMarshaller = jContext.createUnmarshaller();
					schemaErrors = (JSONSchemaErrors) unMarshaller.unmarshal(file);
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while unmarshalling", ex);
				}
			}
		}
	}

	private static void parseMessage(ValidationException validException, File jsonFile) {
		String message = validException.getErrorMessage();
		String key = null;
		String value = null;
		// The first pattern that matches the whole message wins. For example, pattern "required
		// key \[(.*)\] not found" with key-group 1 on "required key [name] not found" gives key
		// "name".
		for(JSONSchemaError error : schemaErrors.errors){
			Pattern pattern = Pattern.compile(error.messagePattern);
			Matcher matcher = pattern.matcher(message);
			if(!matcher.matches()) {
				continue;
			}
			if(error.keyGroup != null){
				key = matcher.group(Integer.parseInt(error.keyGroup));
			}
			if(error.valueGroup != null){
				value = matcher.group(Integer.parseInt(error.valueGroup));
			}
			break;
		}
		// The pointer, such as "#/definitions/x/0", is split on "/" by ErrorMarker to walk the
		// file toward the line.
		ErrorMarker.getInstance().addMarkerToFile(jsonFile.getAbsolutePath(), validException.getPointerToViolation(), key, value, message);
	}

	private static JSONObject getJSONObjectFromFile(File file) throws Exception {
		BufferedReader br = null;
		StringBuilder strBuilder = new StringBuilder();
		try {
			br = new BufferedReader(new FileReader(file));
			char[] buffer = new char[1024];
			int len = 0;
			while ((len = br.read(buffer, 0, buffer.length)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		JSONObject configJSON = new JSONObject(strBuilder.toString());
		return configJSON;
	}
	/**
	 * Expected XML shape is errors containing error elements; key-group and value-group hold group
	 * numbers as text, parsed when a pattern matches.
	 */
	@XmlRootElement(name="errors")
	static class JSONSchemaErrors{
		@XmlElement(name="error")
		private ArrayList<JSONSchemaError> errors = new ArrayList<JSONSchemaError>();
	}
	@XmlRootElement(name="error")
	static class JSONSchemaError{
		@XmlAttribute(name="message-pattern")
		private String messagePattern;
		@XmlAttribute(name="key-group")
		private String keyGroup;
		@XmlAttribute(name="value-group")
		private String valueGroup;
	}
}
