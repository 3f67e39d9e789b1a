package com.adventnet.servicedesk.notification;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;

import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The MSP edition's notification placeholder parser, with what its customer portal subclass
 * (SCPNotificationStringParser) calls: a placeholder's choices as the templates' page lists them, a placeholder's
 * "Table.COLUMN" and its value in a record's DataObject. The edition's own placeholders (its accounts' and billing's)
 * come with its licence, which this program does not have: none is filled here.
 */
public class MSPNotificationStringParser extends NotificationStringParser {

    /** The billing placeholders; the program has no billing (MSPBillingUtil refuses), so none is named. */
    protected static String[] billingColumns = new String[2];

    /** Each placeholder (options) with its label (values), as a choice of the templates' page. */
    public static void getCommonListForm(String[] options, String[] values, boolean isSubject, Map map) {
        for (int i = 0; i < options.length; i++) {
            map.put(options[i], values[i]);
        }
    }

    /**
     * The additional fields of a table as choices: "$&lt;prefix&gt;#&lt;column&gt;#" with the field's label, the form
     * that getAppenedString reads back.
     */
    public void getCommonListFormForAdditionalFields(String prefix, Vector columns, Vector labels, Map map) {
        for (int i = 0; i < columns.size(); i++) {
            map.put("$" + prefix + "#" + columns.get(i) + "#", labels.get(i));
        }
    }

    /** The "Table.COLUMN" of a placeholder; null for one the edition does not know. */
    public String getColumnForOption(String optionType) {
        return null;
    }

    /**
     * One placeholder of a text (text: what follows its '$'): its value, then the rest of the text; a placeholder
     * that names no column is kept as it was.
     */
    protected void getAppenedString(String text, StringBuffer buffer, DataObject dObject, boolean isConversation, Long passedKey, Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception {
        int end = 0;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        String option = text.substring(0, end);
        if (getColumnForOption(option) == null) {
            buffer.append('$').append(text);
            return;
        }
        buffer.append(getParsedString(dObject, option));
        appendIfNeeded(text, end, buffer);
    }

    /** The text after a placeholder that ends at index i. */
    protected void appendIfNeeded(String text, int i, StringBuffer buffer) {
        if (i < text.length()) {
            buffer.append(text.substring(i));
        }
    }

    /** The value of "Table.COLUMN" in the DataObject's first row of the table; "" when there is none. */
    protected String getValue(DataObject dObject, String tableColumn) throws Exception {
        int dot = tableColumn.indexOf('.');
        String table = tableColumn.substring(0, dot);
        if (dObject == null || !dObject.containsTable(table)) {
            return "";
        }
        Object value = dObject.getFirstValue(table, tableColumn.substring(dot + 1));
        return value == null ? "" : value.toString();
    }

    /** The value of a placeholder in the record's DataObject; "" when it names no column or has no value. */
    public String getParsedString(DataObject dObject, String columnName) throws Exception {
        String tableColumn = getColumnForOption(columnName);
        return tableColumn == null ? "" : getValue(dObject, tableColumn);
    }

    /** The text with the edition's placeholders filled from a user's JSON: the edition fills none here. */
    public String getNotificationStringBasedOnJSON(JSONObject userJSON, String notifString) throws Exception {
        return notifString;
    }
}
