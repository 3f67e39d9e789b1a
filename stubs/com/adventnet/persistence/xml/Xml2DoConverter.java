/*
 * Stand-in for the maker's data platform (persistence.xml, the XML form of data objects): a file that
 * Do2XmlConverter wrote read back into a data object, a row per element under the root, of the table
 * that names the element, each attribute a column's value in the column's type (from a file or another source).
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml2DoConverter {

    public static DataObject transform(String filePath) throws Exception {
        return transform(new InputSource(new File(filePath).toURI().toString()));
    }

    /** The same, read from a source (a text the desktop-management server answered). */
    public static DataObject transform(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
        DataObject dataObject = new WritableDataObject();
        NodeList elements = root.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Row row = new Row(element.getNodeName(), null);
            NamedNodeMap attributes = element.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                row.set(attribute.getNodeName(), XmlDoUtil.convert(attribute.getNodeValue(), row.getColumnType(attribute.getNodeName())));
            }
            dataObject.addRow(row);
        }
        return dataObject;
    }
}
