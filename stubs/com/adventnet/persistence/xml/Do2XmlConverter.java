/*
 * Stand-in for the maker's data platform (persistence.xml, the XML form of data objects): a data object written as
 * XML, an element named by the root tag holding an element per row, named by its table, with the row's columns as
 * attributes (a column without a value is left out).
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Do2XmlConverter {

    /** Writes the data object's rows under the root tag; with the XML declaration when asked. */
    public static void transform(DataObject dataObject, OutputStream out, String rootTag, boolean withDeclaration) throws Exception {
        transform(dataObject, out, rootTag, withDeclaration, null, false, null);
    }

    /** As above, indented when asked, in the encoding named (UTF-8 for none); the fifth argument is not read. */
    public static void transform(DataObject dataObject, OutputStream out, String rootTag, boolean withDeclaration, Object unused,
            boolean indent, String encoding) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(rootTag);
        document.appendChild(root);
        for (Object table : dataObject.getTableNames()) {
            for (Iterator<?> rows = dataObject.getRows((String) table); rows.hasNext(); ) {
                Row row = (Row) rows.next();
                Element element = document.createElement((String) table);
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null) {
                        element.setAttribute((String) column, String.valueOf(value));
                    }
                }
                root.appendChild(element);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, withDeclaration ? "no" : "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        out.flush();
    }
}
