package com.calvodex.sdpod.apitools.validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;

/**
 * This class is a generic class which needs to be configured in runtime for entities/files, and which can be used
 * for generating any violation or error.
 *
 **/
public class ErrorMarker {

	static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.validator");

	private static ErrorMarker errorMarker = null;

	private boolean pluginTask = false;

	private static JSONObject status = new JSONObject();

	private Map<String, ErrorFile> fileMap = new LinkedHashMap<>();

	private Map<String, String> entityFileMap = new HashMap<>();

	private ErrorMarker() {

	}

	/**
	 * One lazily created instance holds the markers for every validated file until the run ends.
	 */
	public static ErrorMarker getInstance() {
		if (errorMarker == null) {
			errorMarker = new ErrorMarker();
		}
		return errorMarker;
	}

	public boolean isPluginTask() {
		return pluginTask;
	}

	public void setPluginTask(boolean zideTask) {
		this.pluginTask = zideTask;
	}


	/**
	 * Entities are looked up by name in addMarker. An unregistered name gives a null file path.
	 */
	public void addEntity (String entity, File file){
		entityFileMap.put(entity, file.getAbsolutePath());
	}

	/**
	 * Method to add marker into the file (not line number provided)
	 * @param entityName
	 * @param errorKey
	 * @param errorValue
	 * @param description
	 */
	public void addMarker (String entityName, String errorKey, String errorValue, String description) {
		//file path
		String filePath = getFilePath(entityName);
		addMarkerToFile(filePath,null, errorKey, errorValue, description);
	}

	/**
	 * Method to traverse JSON based on the Key (element) and assume the Key-Value is in same line
	 * @param reader
	 * @param element
	 * @param value
	 * @return number of lines read until the element/value was found, or 0 if it was not found
	 * @throws Exception
	 */
	public int traverseJSON(BufferedReader reader, String element, String value) throws Exception{
		// Counts only the lines read by this call. All calls share one reader, so the caller adds
		// the counts to get the absolute line number.
		int lineNum = 0;
		String line = null;
		boolean errorKeyWithMarkerFound = false;
		boolean errorStringFound = false;
		if(element != null) {
			//if element is of {\d+} case. eg. /#/definitions/minimal/properties/criteria/0/
			if (element.matches("\\d+")) {
				// A numeric pointer segment is an array index: the reader skips that many objects,
				// counting one per "}" line that follows a "{" line. Index 0 skips nothing and
				// counts as found with 0 lines read, so the next search starts at the first
				// element.
				int noOfElementsToTrack = Integer.valueOf(element);
				// When the previous key line ended in "[ {", that brace has already been read, so
				// counting starts inside the first object.
				boolean openingBraceFound = status.optBoolean("marker_with_openbrace");
				int noOfElements = 0;
				while ((noOfElements < noOfElementsToTrack) && (line = reader.readLine()) != null) {
					lineNum++;
					if (!openingBraceFound && line.contains("{")) {
						openingBraceFound = true;
					} else if(openingBraceFound && line.contains("}")) {
						noOfElements++;
						//if new subsequent objects found need to set the opening brace to false.
						openingBraceFound = false;
					}
				}
				if (noOfElements == noOfElementsToTrack) {
					errorKeyWithMarkerFound = true;
				}
			} else {
				status.put("marker_with_openbrace", false);
				boolean errorKeyFound = false;
				// The key is matched with its quotes, so "name" does not match inside
				// "display_name".
				element = "\"" + element + "\"";
				while (!errorKeyWithMarkerFound && (line = reader.readLine()) != null) {
					lineNum++;
					if (!errorKeyFound) {
						//Need to search the key anywhere in the line.
						Pattern elementRegex = Pattern.compile(element);
						Matcher match = elementRegex.matcher(line);
						if(match.find()) {
							errorKeyFound = true;
							//line should have :
							Pattern regex = Pattern.compile(element+"(\\s*):");
							match = regex.matcher(line);
							//key should have marker (:)
							if (match.find()) {
								errorKeyWithMarkerFound = true;
								//line should have [
								regex = Pattern.compile(element+"(\\s*):(\\s*)\\[(\\s*)\\{");
								match = regex.matcher(line);
								if (match.find()) {
									status.put("marker_with_openbrace", true);
								}
							} else {
								//Sometimes jsonschema issue will be reported with Key name alone and line will have more characters. eg. "filter_criteria"
								int length = line.indexOf(element) + element.length();
								if(line.length() > length) {
									errorKeyFound = false;
									errorKeyWithMarkerFound = false;
								}
							}
						}
					} else {
						//checking whether marker is in next line or not. It can have whitespace between key and marker(:).
						//But sometimes, value can start with ':' e.g.display_data_source:/api/v3/patch_definitions
						if (!errorKeyWithMarkerFound && line.startsWith(":")) {
							errorKeyWithMarkerFound = true;
						} else {
							//need to reset the flags to identify next line.
							errorKeyFound = false;
							errorKeyWithMarkerFound = false;
						}
					}
				}
			}
		}
		// The value search starts on the line where the key was found, because the variable still
		// holds the last line read.
		if(value != null) {
			//Sometimes JSONSchema throws errors like Expected regex : eg. (^[0-9]+$) found: X
			//So just trying to find the error string anywhere in the line rather than line which contains both the Key value
			value = "\"" + value + "\"";
			//need to check current line as well.
			if(line != null && line.contains(value)) {
				errorStringFound = true;
			}
			while (!errorStringFound && (line = reader.readLine()) != null) {
				//need to check \" comes along with value.
				lineNum++;
				if (line.contains(value)) {
					errorStringFound = true;
				}
			}
			// A miss returns 0, but the reader has been read to the end. Every later traversal on
			// it also adds 0.
			if(!errorStringFound) {
				//Wrong traversal
				lineNum = 0;
			}
		} else {
			if(!errorKeyWithMarkerFound) {
				lineNum = 0;
			}
		}
		return lineNum;
	}

	/**
	 * Method to add marker without a known line number.
	 * The line number is located by traversing the file along the JSON schema pointer,
	 * then the error key and the error string.
	 * @param filePath
	 * @param schemaLocation
	 * @param errorKey
	 * @param errorValue
	 * @param description
	 **/
	public void addMarkerToFile (String filePath, String schemaLocation, String errorKey, String errorValue, String description) {
		// Resets the open-brace flag so that state from the previous marker is not carried into
		// this file.
		status = new JSONObject();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			int lineNum = 0;
			//need to traverse JSON
			if (schemaLocation != null && !schemaLocation.isEmpty()) {
				// For example, "#/definitions/x/0" gives "#", "definitions", "x" and "0". The "#"
				// segment is skipped and each other segment moves the reader further on.
				String[] elements = schemaLocation.split("/");
				for (int i = 0; i < elements.length; i++) {
					String element = elements[i];
					if (!element.equals("#")) {
						// The value is searched with the last pointer segment only when there is
						// no error key. Otherwise it is searched after the key.
						if (errorKey == null && (i+1) == elements.length) {
							lineNum +=  traverseJSON(reader, element, errorValue);
						}
						else {
							lineNum +=  traverseJSON(reader, element, null);
						}
					}
				}
			}
			if (errorKey != null) {
				lineNum +=  traverseJSON(reader, errorKey, errorValue);
			}
			if (schemaLocation == null && errorKey == null) {
				//Need to search the error value anywhere in the line.
				lineNum +=  traverseJSON(reader, null, errorValue);
			}
			// When nothing is found, lineNum is 0 and the marker falls back to line 1.
			addMarkerToFile(filePath, lineNum, null, description);
		}
		catch (Exception ex) {
			// If reading or traversal fails, no marker is recorded for this error.
			LOGGER.log(Level.SEVERE, "Error in finding line number", ex);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Exception while closing file", e);
				}
			}
		}
	}

	public void addMarker (String entityName, Integer beginLine, Integer endLine, String description) {
		//file path
		String fileName = getFilePath(entityName);
		addMarkerToFile(fileName,beginLine, endLine, description);
	}

	private String getFilePath(String entityName) {
		return entityFileMap.get(entityName);
	}

	public void addMarkerToFile(String filePath, Integer beginLine, Integer endLine, String description){
		ErrorFile file;
		// There is one ErrorFile per path. The LinkedHashMap keeps files in the order of their
		// first violation.
		if(fileMap.containsKey(filePath)) {
			file = fileMap.get(filePath);
		} else {
			file = new ErrorFile();
			file.name = filePath;
		}

		if(file.violations == null) {
			file.violations = new ArrayList<>();
		}

		Violation violation = new Violation();
		if (description != null) {
			violation.description = description;
		}
		// A null or 0 begin line is reported as line 1.
		if (beginLine == null || beginLine == 0) {
			beginLine = 1;
		}
		violation.fromLine = String.valueOf(beginLine);
		if(endLine != null) {
			violation.endLine = String.valueOf(endLine);
		}

		file.violations.add(violation);
		fileMap.put(filePath, file);

		// In plugin mode, violations only go to the marker file. Otherwise each one is logged as
		// it is added.
		if (!isPluginTask()) {
			LOGGER.log(Level.SEVERE, "JSON Schema failure in {0} : {1}", new Object[] {filePath, violation.toString()});
		}
	}

	/**
	 * In plugin mode the marker file is always written, even with no violations. Otherwise any
	 * recorded violation throws, unless skipException is true, in which case it is only logged.
	 */
	public void handleErrors(String absoluteFileName, boolean skipException) throws  Exception{
		if(isPluginTask()) {
			createMarkerFile(absoluteFileName);
		} else if(fileMap.size() > 0) {
			if (!skipException) {
				throw new Exception("Schema Validation Failed");
			}
			LOGGER.log(Level.SEVERE, "Schema Validation Failed");
		}
	}

	public void createMarkerFile(String absoluteFileName) throws Exception{
		// A null path writes nothing.
		if(absoluteFileName != null) {
			Error error = new Error();
			error.files = new ArrayList<>(fileMap.values());

			JAXBContext jaxbContext = JAXBContext.newInstance(Error.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// The header key of the JAXB implementation that the build serves (not the JDK's former
			// internal copy, which read "com.sun.xml.internal.bind.xmlHeaders").
			jaxbMarshaller.setProperty("com.sun.xml.bind.xmlHeaders", "<!--$Id$-->\n");
			jaxbMarshaller.marshal(error, new FileWriter(new File(absoluteFileName)));
		}
	}

	@XmlRootElement(name="error")
	static class Error{
		@XmlElement(name="file")
		private ArrayList<ErrorFile> files;
	}

	@XmlRootElement(name="file")
	static class ErrorFile{
		@XmlAttribute
		private String name;
		@XmlElement(name = "violation")
		private ArrayList<Violation> violations;
	}

	@XmlRootElement(name="violation")
	static class Violation {
		@XmlAttribute
		private String fromLine;
		@XmlAttribute
		private String endLine;
		@XmlAttribute
		private String description;
		@XmlAttribute
		private String type = "error";
		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("JSONSchemaViolation Line Number: ");
			stringBuilder.append(fromLine);
			stringBuilder.append(" Description: ");
			stringBuilder.append(description);
			return stringBuilder.toString();
		}
	}
	public static void main (String[] args) throws Exception {
		ErrorMarker.getInstance().addMarker("request", 25, null, "Need to do I18N");
		// The marker file is the first argument; with none, nothing is written.
		ErrorMarker.getInstance().createMarkerFile(args.length > 0 ? args[0] : null);
	}
}
