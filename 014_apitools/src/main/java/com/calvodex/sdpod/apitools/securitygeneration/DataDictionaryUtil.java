package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Column properties of the tables that entity fields map to, read from the data-dictionary files
 * in the directories that security_conf's "data_dictionary_module_dir" names under the conf dir.
 * Each ".xml" file holds table elements with column children; every attribute of a column is one
 * of its properties, e.g. {@code <table name="WorkOrder"><column name="TITLE" max_size="250"/></table>}.
 */
public class DataDictionaryUtil {

	public static final String max_size = "max_size";
	public static final String uniquevalue_generator_name = "uniquevalue_generator_name";

	private static final Map<String, Map<String, String>> COLUMN_PROPS = new HashMap<>();

	public static void parseDataDictionaries(String confDir) throws Exception {
		for (String dir : SecurityGen.getDataDictionarySettings()) {
			parse(new File(confDir, dir));
		}
	}

	private static void parse(File file) throws Exception {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				parse(child);
			}
		} else if (file.getName().endsWith(".xml")) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList tables = doc.getElementsByTagName("table");
			for (int i = 0; i < tables.getLength(); i++) {
				Element table = (Element) tables.item(i);
				NodeList columns = table.getElementsByTagName("column");
				for (int j = 0; j < columns.getLength(); j++) {
					Element column = (Element) columns.item(j);
					Map<String, String> props = new HashMap<>();
					NamedNodeMap attrs = column.getAttributes();
					for (int k = 0; k < attrs.getLength(); k++) {
						props.put(attrs.item(k).getNodeName(), attrs.item(k).getNodeValue());
					}
					COLUMN_PROPS.put(table.getAttribute("name") + "." + column.getAttribute("name"), props);
				}
			}
		}
	}

	/**
	 * Null when the column or the property is not in any data dictionary read.
	 */
	public static String getColumnProperty(String tableName, String columnName, String property) {
		Map<String, String> props = COLUMN_PROPS.get(tableName + "." + columnName);
		return props == null ? null : props.get(property);
	}
}
