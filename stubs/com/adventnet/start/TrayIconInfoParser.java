/*
 * Stand-in for the maker's start-up tool's reader of conf/TrayIconInfo.xml (com.adventnet.start), the
 * file in which the tool notes how the running server is reached: the attributes of its SystemInfo
 * element (and the texts of that element's children), such as RequestScheme and WebPort.
 */
package com.adventnet.start;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrayIconInfoParser {

    private final String filePath;

    public TrayIconInfoParser(String filePath) {
        this.filePath = filePath;
    }

    public Properties getSystemInfo() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new File(filePath));
        Properties info = new Properties();
        NodeList list = doc.getElementsByTagName("SystemInfo");
        if (list.getLength() > 0) {
            Element systemInfo = (Element) list.item(0);
            NamedNodeMap attributes = systemInfo.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                info.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            for (Node n = systemInfo.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    info.setProperty(n.getNodeName(), n.getTextContent().trim());
                }
            }
        }
        return info;
    }
}
