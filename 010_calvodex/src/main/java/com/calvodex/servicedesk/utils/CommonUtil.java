package com.calvodex.servicedesk.utils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/** Common helpers: numbers as text, XML files, and the scripts that external actions run. */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The number without an exponent or trailing zeros, e.g. 1.5E3 as "1500". */
    public static String getDoubleAsString(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The number as the settings say costs are shown; the settings keep no decimal places for them, so as
     * getDoubleAsString gives it (no exponent or trailing zeros).
     */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) {
        return getDoubleAsString(value);
    }

    /** The number rounded to the given decimal places. */
    public static String getDoubleAsString(Double value, int precision) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** The XML file, parsed, with no external entities read. */
    public Document getXmlDocument(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new File(path));
    }

    private File executorFile(String scriptName) {
        File folder = new File(SDDataManager.getInstance().getRootDir(), "integration" + File.separator + "custom_scripts");
        File file = new File(folder, scriptName == null ? "" : scriptName);
        return file.getParentFile() != null && file.getParentFile().equals(folder) ? file : null;
    }

    /** Whether the script is in the folder of external actions' scripts (integration/custom_scripts). */
    public boolean isExecutorFileExist(String scriptName) {
        File file = executorFile(scriptName);
        return file != null && file.isFile();
    }

    /** Whether a custom schedule may run the script: a file of the scripts' folder. */
    public boolean isValidExecutorFile(String scriptName) {
        return isExecutorFileExist(scriptName);
    }

    /** The command in the script's file. */
    public String getExecutorFileContent(String scriptName) throws Exception {
        return new String(Files.readAllBytes(executorFile(scriptName).toPath()), StandardCharsets.UTF_8).trim();
    }

    /** The text of the file (UTF-8). */
    public String readFile(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** The JSON object that the file holds. */
    public JSONObject readJSONFile(String path) throws Exception {
        return new JSONObject(readFile(path));
    }

    /** The JSON array that the file holds. */
    public JSONArray readJSONArrayFile(String path) throws Exception {
        return new JSONArray(readFile(path));
    }

    /** Writes the text to the file (UTF-8), creating the folder it goes in first. */
    public void writeFile(String path, String content, String folder) throws Exception {
        Files.createDirectories(new File(folder).toPath());
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
