package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.asset.discovery.PlaceHolder;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The object ids that SnmpDataFetcher asks the workstation's SNMP agent for, read from
 * conf/SnmpAgentInfo.xml on the class path (beside conf/SwMeteringMIB, which the fetcher loads the
 * same way): under &lt;AgentInfo&gt; (the hardware tables) and &lt;AgentSwInfo&gt; (the software), a
 * &lt;Table name="..."&gt; with &lt;Column name="..." oid="..."/&gt; for each column.
 */
public class SnmpXMLUtil {

	private static final String CONF = "conf/SnmpAgentInfo.xml";//No I18N

	public Vector getAgentInfo() throws Exception {
		return read("AgentInfo");//No I18N
	}

	public Vector getAgentSwInfo() throws Exception {
		return read("AgentSwInfo");//No I18N
	}

	private Vector read(String section) throws Exception {
		Vector holders = new Vector();
		InputStream in = SnmpXMLUtil.class.getClassLoader().getResourceAsStream(CONF);
		if (in == null) {
			throw new Exception(CONF + " not found on the class path");//No I18N
		}
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);//No I18N
			doc = dbf.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		NodeList sections = doc.getElementsByTagName(section);
		for (int s = 0; s < sections.getLength(); s++) {
			NodeList tables = ((Element) sections.item(s)).getElementsByTagName("Table");//No I18N
			for (int t = 0; t < tables.getLength(); t++) {
				Element table = (Element) tables.item(t);
				PlaceHolder ph = new PlaceHolder(table.getAttribute("name"));//No I18N
				NodeList columns = table.getElementsByTagName("Column");//No I18N
				for (int c = 0; c < columns.getLength(); c++) {
					Element column = (Element) columns.item(c);
					ph.getEntries().put(column.getAttribute("name"), column.getAttribute("oid"));//No I18N
				}
				holders.add(ph);
			}
		}
		return holders;
	}
}
