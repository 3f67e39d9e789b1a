/*
 * Reads the first "VirtualMachines" element of a parsed XML document and turns each direct
 * "VirtualMachine" child into a Properties object holding that element's attributes.
 * getVirtualMachines walks the children and hands each match to getVMDetails, keeping only
 * non-empty results, so a VirtualMachine element with no attributes is left out of the returned
 * list.
 */
package com.adventnet.servicedesk.asset.discovery;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HyperVDiscovery {

    private static Logger logger = Logger.getLogger(HyperVDiscovery.class.getName());

    public ArrayList<Properties> getVirtualMachines(Document xmlDoc) throws Exception {
        ArrayList<Properties> vmList = new ArrayList<>();
        NodeList nl = xmlDoc.getElementsByTagName("VirtualMachines");
        if (nl != null && nl.getLength() > 0) {
            // Only the first "VirtualMachines" element is read; any later ones are ignored.
            Node vmNode = nl.item(0);
            if (vmNode != null) {
                NodeList vmNl = vmNode.getChildNodes();
                int length = vmNl.getLength();
                for (int i = 0; i < length; i++) {
                    Node childNode = vmNl.item(i);
                    String nodeName = childNode.getNodeName();
                    childNode.getNodeValue();
                    // Text nodes and other element names among the children are skipped by this
                    // name check.
                    if (nodeName.equals("VirtualMachine")) {
                        Properties prop = getVMDetails(childNode);
                        // An element without attributes yields an empty Properties and is dropped
                        // here, so every listed entry has at least one key.
                        if (prop.size() > 0) {
                            vmList.add(prop);
                        }
                    }
                }
            }
        }
        return vmList;
    }

    private Properties getVMDetails(Node node) throws Exception {
        Properties prop = new Properties();
        if(node.hasAttributes()) {
            NamedNodeMap attributes = node.getAttributes();
            logger.log(Level.INFO, "attributes.getNamedItem {0}", attributes.getNamedItem("Name"));
            // When only "VMName" is present, its value is copied to "Name" so the result always
            // offers a Name key. The loop below still stores VMName under its own key as well.
            if (attributes.getNamedItem("Name") == null && attributes.getNamedItem("VMName") != null){
                prop.setProperty("Name", attributes.getNamedItem("VMName").getNodeValue());
            }
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                String attributeName = attribute.getNodeName();
                String attributeValue = attribute.getNodeValue();
                prop.setProperty(attributeName, attributeValue);
            }
        }
        return prop;
    }
}
