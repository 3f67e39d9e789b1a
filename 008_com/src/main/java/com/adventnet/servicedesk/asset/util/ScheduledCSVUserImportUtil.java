package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled import of users from a CSV file (ScheduledCSVUserImportTask). What to import is set in
 * conf/scheduledCSVUserImportMapping.xml under the server's root, a properties file in XML: csvFile (the CSV file,
 * under the root when not absolute), dateFormat, and a CSV column's header for each field of a user, under the
 * field names of the user import (userName, firstName, emailId, department, office, ...) or, for any other field
 * of a user, under that field's name. CSVUtil adds or updates each row's user.
 */
public class ScheduledCSVUserImportUtil {

    public static final String MAPPING_FILE = "scheduledCSVUserImportMapping.xml";

    /** The fields that the user import reads by their column's position; moveAssetsAlso is a flag. */
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("displayName", "firstName", "middleName", "lastName", "empId", "emailId",
            "phone", "mobile", "department", "reportingTo", "reportingToEMail", "jobTitle", "office", "userName", "password", "userDomain",
            "account");

    private static Logger logger = Logger.getLogger(ScheduledCSVUserImportUtil.class.getName());

    private static ScheduledCSVUserImportUtil instance = null;

    public static synchronized ScheduledCSVUserImportUtil getInstance() {
        if (instance == null) {
            instance = new ScheduledCSVUserImportUtil();
        }
        return instance;
    }

    public void userImportSchedule() throws Exception {
        File mappingFile = new File(SDDataManager.getInstance().getConfDir() + MAPPING_FILE);
        if (!mappingFile.isFile()) {
            logger.log(Level.INFO, "No scheduled CSV user import is set: {0} does not exist", mappingFile);
            return;
        }
        Properties mapping = new Properties();
        try (InputStream in = new FileInputStream(mappingFile)) {
            mapping.loadFromXML(in);
        }
        File csvFile = new File(mapping.getProperty("csvFile", ""));
        if (!csvFile.isAbsolute()) {
            csvFile = new File(SDDataManager.getInstance().getRootDir(), csvFile.getPath());
        }
        if (!csvFile.isFile()) {
            throw new Exception("The CSV file of the scheduled user import does not exist: " + csvFile);
        }
        Vector headers;
        CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csvFile)));
        try {
            headers = reader.getAllFieldsInLine();
        } finally {
            reader.close();
        }
        Properties headerMappingProp = new Properties();
        Properties userMappings = new Properties();
        for (String key : mapping.stringPropertyNames()) {
            String value = mapping.getProperty(key);
            if (DEFAULT_FIELDS.contains(key)) {
                headerMappingProp.setProperty(key, String.valueOf(indexOf(headers, value)));
            } else if ("dateFormat".equals(key) || "moveAssetsAlso".equals(key)) {
                headerMappingProp.setProperty(key, value);
            } else if (!"csvFile".equals(key)) {
                userMappings.setProperty(key, value);
            }
        }
        logger.log(Level.INFO, "Scheduled CSV user import from {0}", csvFile);
        try (InputStream stream = new FileInputStream(csvFile)) {
            CSVUtil.getInstance().importDataFromCSV(stream, headerMappingProp, userMappings);
        }
    }

    /** The position of the column of that header, -1 (not mapped) when the file has none. */
    private int indexOf(Vector headers, String header) {
        for (int i = 0; i < headers.size(); i++) {
            if (String.valueOf(headers.get(i)).trim().equalsIgnoreCase(header.trim())) {
                return i;
            }
        }
        return -1;
    }
}
