package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The older API's (v2) settings: whether the API is on, its logs, registrations, fetch sizes and formats. */
public class SDPAPIXMLUtil {

    private static final SDPAPIXMLUtil INSTANCE = new SDPAPIXMLUtil();

    public static SDPAPIXMLUtil getInstance() {
        return INSTANCE;
    }

    /** The API's settings (APISettings, one row). */
    public DataObject getAPISettings() throws Exception {
        return DataAccess.get("APISettings", (com.adventnet.ds.query.Criteria) null);
    }

    /*
     * The XML API's documents: a call's input is <API version="…"> holding its records (records/record, or
     * citype/newvalue/record for an update) and its criteria (criteria/parameter), each field a <parameter> with its
     * <name> and <value> (and, in criteria, its <condition>); a record's sub-record is a <subrecord name="group">
     * holding its parameters. The answer is <API version="…"><response><operation name="…"><result> (statuscode,
     * status, message) and the operation's <Details>.
     */

    /** The records to add (API/records/record). */
    public ArrayList<XmlRecordDetails> getAddRecords(Document doc, APIResourceBundle bnd) throws Exception {
        return getRecords(doc, "records");
    }

    /** The new values of an update (API/citype/newvalue/record). */
    public ArrayList<XmlRecordDetails> getUpdateRecord(Document doc, APIResourceBundle bnd) throws Exception {
        return getRecords(doc, "newvalue");
    }

    private ArrayList<XmlRecordDetails> getRecords(Document doc, String containerTag) {
        ArrayList<XmlRecordDetails> records = new ArrayList<>();
        Node container = doc == null ? null : doc.getElementsByTagName(containerTag).item(0);
        if (container == null) {
            return records;
        }
        for (Element recordTag : children((Element) container, "record")) {
            XmlRecordDetails record = new XmlRecordDetails();
            for (Element parameter : children(recordTag, "parameter")) {
                record.getRecords().put(text(parameter, "name"), text(parameter, "value"));
            }
            for (Element subRecord : children(recordTag, "subrecord")) {
                Properties fields = new Properties();
                for (Element parameter : children(subRecord, "parameter")) {
                    String value = text(parameter, "value");
                    fields.setProperty(text(parameter, "name"), value == null ? "" : value);
                }
                record.getSubRecords().computeIfAbsent(subRecord.getAttribute("name"), group -> new ArrayList()).add(fields);
            }
            records.add(record);
        }
        return records;
    }

    /** The call's conditions (criteria/parameter: name, condition, value); none without a document. */
    public ArrayList<XmlCriteria> getCriterias(Document doc) throws Exception {
        ArrayList<XmlCriteria> criterias = new ArrayList<>();
        NodeList criteriaTags = doc == null ? null : doc.getElementsByTagName("criteria");
        for (int i = 0; criteriaTags != null && i < criteriaTags.getLength(); i++) {
            for (Element parameter : children((Element) criteriaTags.item(i), "parameter")) {
                String condition = text(parameter, "condition");
                criterias.add(new XmlCriteria(text(parameter, "name"), condition == null ? "is" : condition, text(parameter, "value")));
            }
        }
        return criterias;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /** The trimmed text of the element's first child of that name; null without one. */
    private static String text(Element parent, String tagName) {
        List<Element> tags = children(parent, tagName);
        return tags.isEmpty() ? null : tags.get(0).getTextContent().trim();
    }

    /** Makes the document an answer: the API's version and an empty response/operation of the name. */
    public void updateTagInformation(Document doc, String version, String operationName) {
        Element api = (Element) doc.getElementsByTagName("API").item(0);
        api.setAttribute("version", version);
        Element response = doc.createElement("response");
        Element operation = doc.createElement("operation");
        operation.setAttribute("name", operationName);
        response.appendChild(operation);
        api.appendChild(response);
    }

    /** The operation's result: done (200, Success) with the message. */
    public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId) {
        updateSuccessInformation(doc, message, locale, technicianId, "200", "Success");
    }

    /** The operation's result with its status code, status and message. */
    public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId, String statusCode, String status) {
        Element result = doc.createElement("result");
        append(doc, result, "statuscode", statusCode);
        append(doc, result, "status", status);
        append(doc, result, "message", message);
        doc.getElementsByTagName("operation").item(0).appendChild(result);
    }

    private static Element append(Document doc, Element parent, String tagName, String text) {
        Element element = doc.createElement(tagName);
        element.setTextContent(text == null ? "" : text);
        parent.appendChild(element);
        return element;
    }

    /** The document as XML text. */
    public String getDocumentAsString(Document doc) throws com.calvodex.servicedesk.sdpapi.SDPAPIException {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new com.calvodex.servicedesk.sdpapi.SDPAPIException(e.getMessage(), 3001);
        }
    }

    /** A new answer of the operation, in the version of the API's settings. */
    private Document newAnswer(String operationName) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("API"));
        updateTagInformation(doc, String.valueOf(getAPISettings().getFirstValue("APISettings", "APIVERSION")), operationName);
        return doc;
    }

    /** The answer of a delete: how many records were deleted. */
    public Document getDeleteResponseAsXML(int deletedRecords, Locale locale, Long technicianId) throws Exception {
        Document doc = newAnswer("delete");
        updateSuccessInformation(doc, deletedRecords + " record(s) deleted", locale, technicianId);
        Element details = doc.createElement("Details");
        Element records = doc.createElement("records");
        records.setAttribute("deleted", String.valueOf(deletedRecords));
        details.appendChild(records);
        doc.getElementsByTagName("operation").item(0).appendChild(details);
        return doc;
    }

    /** The rows of the query as the answer of a read (see the five-argument form). */
    public Document getResultAsXMLDocument(SelectQuery query, Document inputXML, Locale locale, ArrayList columnTypes, Long technicianId) throws Exception {
        return getResultAsXMLDocument(query, inputXML, locale, columnTypes, technicianId, null);
    }

    /**
     * The rows of the query as the answer of a read: each row a <record> of its columns (name: the column's alias, else
     * its name; a value of none as the settings' REPLACENULLAS), under Details; a query of no rows answers 3024.
     */
    public Document getResultAsXMLDocument(SelectQuery query, Document inputXML, Locale locale, ArrayList columnTypes, Long technicianId, HashMap sqlDetails)
            throws Exception {
        Row settings = getAPISettings().getFirstRow("APISettings");
        Object nullText = settings.get("REPLACENULLAS");
        List<Column> columns = RelationalAPI.getInstance().getSelectColumns(query);
        Document doc = newAnswer("read");
        Element details = doc.createElement("Details");
        int count = 0;
        try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet rows = RelationalAPI.getInstance().executeQuery(query, connection)) {
            while (rows.next()) {
                Element record = doc.createElement("record");
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    Object value = rows.getValue(i + 1);
                    Element parameter = doc.createElement("parameter");
                    append(doc, parameter, "name", column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
                    append(doc, parameter, "value", value == null ? (nullText == null ? "" : nullText.toString()) : value.toString());
                    record.appendChild(parameter);
                }
                details.appendChild(record);
                count++;
            }
        }
        if (count == 0) {
            updateSuccessInformation(doc, "No records found", locale, technicianId, "3024", "Failed");
        } else {
            updateSuccessInformation(doc, "Successfully performed the operation", locale, technicianId);
        }
        doc.getElementsByTagName("operation").item(0).appendChild(details);
        return doc;
    }
}
