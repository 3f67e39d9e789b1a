package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

	private static XMLUtil util = null;

	private Logger logger = Logger.getLogger(XMLUtil.class.getName());
	
	public XMLUtil() throws Exception {

	}

	/**
	 * Lazily creates one shared instance under the class lock. The constructor stays public, so
	 * other instances can still exist.
	 */
	public synchronized static XMLUtil getInstance() throws Exception {
		if (util == null) {
			util = new XMLUtil();
		}
		return util;
	}
	
	public static Document parseAndCreateDocument(InputStream xmlFileStream, boolean ignoreComment) throws Exception {
		Document doc = null;
		try {
			// Reads with the platform default charset and re-encodes with the same default at
			// getBytes below. Lines are joined with "\n", and a trailing newline is always added.
			BufferedReader br = new BufferedReader(new InputStreamReader(xmlFileStream));
			String readLine = br.readLine();
			StringBuffer xmldata = new StringBuffer();

			while ( readLine!= null) {
				xmldata.append(readLine);
				xmldata.append("\n");
				readLine = br.readLine();
			} // while
			
			String xmlContent = xmldata.toString();
			// Placeholder tokens in the raw text become entity references before parsing, so
			// values carrying &, <, > or " survive as text: "a###AND###b" parses to "a&b". The
			// patterns are regular expressions, which is why '[' is escaped.
			xmlContent = xmlContent.replaceAll("###AND###","&amp;");
			xmlContent = xmlContent.replaceAll("###\\[###","&lt;");
			xmlContent = xmlContent.replaceAll("###]###","&gt;");
			xmlContent = xmlContent.replaceAll("###DQ###","&quot;");
			InputStream is = new ByteArrayInputStream(xmlContent.getBytes());
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setIgnoringElementContentWhitespace(true);
			docBuilderFactory.setIgnoringComments(ignoreComment);
			// The whitespace and comment options are set on the factory before it is passed here;
			// the DocumentBuilder used below comes back from this call.
			DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docBuilderFactory);
			doc = docBuilder.parse(is);
	
		} // try-block
		catch (Exception exp) {
			System.out.println(exp.toString());
			exp.printStackTrace();
			// The exception is printed and then rethrown unchanged, so no document is returned on
			// failure.
			throw exp;
		}
		return doc;
	}

	/**
	 * Collects the named parameter group 'data' from the given Node node.
	 * Extracting all the 'parameter name' and 'parameter value' into a Properties object
	 * 
	 * @param node DOM Node from which the named parameter group 'data' has to be extracted.
	 * 
	 * @return Properties object with name, value pair.
	 */
	private Properties getInfoProperty(Node node) throws Exception {

		// Create a new 'Properties' Object
		Properties prop = new Properties();

		// Check for the attribute(s) of the given node.
		if (node.hasAttributes()) {

			// Getting the list of attributes as a DOM NamedNodeMap
			NamedNodeMap attributes = node.getAttributes();

			// loop through all the attributes in the NamedNodeMap
			for (int i = 0; i < attributes.getLength(); i++) {

				// Getting 'item' i.e the name, value pair of the attribute.
				Node attribute = attributes.item(i);

				// Getting the name of the attribute.
				String attributeName = attribute.getNodeName();

				// Getting the value of the attribute.
				String attributeValue = attribute.getNodeValue();

				// populate the Properties object with the name, value pair of
				// the attribute.
				prop.setProperty(attributeName, attributeValue);

			}
		}

		// Never null: a node without attributes gives an empty Properties.
		return prop;
	}

	/**
	 * Collects a list of Named parameter group 'data' from the given Node node.
	 * Extracting all the 'parameter name' and 'parameter value' into individual
	 * Properties object and adding each into a ArrayList.
	 * 
	 * @param node
	 *            DOM Node from which the named parameter group 'data' has to be
	 *            extracted.
	 * 
	 * @return ArrayList containing Properties object with name, value pair.
	 */
	private ArrayList getCPUInfoList(Node node) throws Exception {

		// create a new result ArrayList
		ArrayList resultArrayList = new ArrayList();

		// Get the child node list of the given node
		NodeList nodeList = node.getChildNodes();
		// Children without attributes, such as whitespace text, are skipped. The list keeps
		// document order and may be empty.
		int length = nodeList.getLength();

		// Loop through all the child nodes
		for (int i = 0; i < length; i++) {
			// get the child node (item).
			Node childNode = nodeList.item(i);
			String nodeName = childNode.getNodeName();
			String nodeValue = childNode.getNodeValue();

			// check for attribute(s) of child node
			if (childNode.hasAttributes()) {

				// get the list of parameter name, value pair in the child node.
				Properties prop = this.getInfoProperty(childNode);

				// add the Properties object into the ArrayList
				resultArrayList.add(prop);
			}
		}

		// return the result list of Properties.
		return resultArrayList;
	}

	/**
	 * Collects a list of Named parameter group 'data' from the given Node node.
	 * Extracting all the 'parameter name' and 'parameter value' into individual
	 * Properties object and adding each into a ArrayList.
	 * If the node has no children, its own attributes form the only entry.
	 * 
	 * @param node
	 *            DOM Node from which the named parameter group 'data' has to be
	 *            extracted.
	 * 
	 * @return ArrayList containing Properties object with name, value pair.
	 */
	private ArrayList getMonitorInfoList(Node node) throws Exception {

		// create a new result ArrayList
		ArrayList resultArrayList = new ArrayList();
		// Get the child node list of the given node
		NodeList nodeList = node.getChildNodes();
		int length = nodeList.getLength();
		Properties prop = null;
		// Any child node counts here, including whitespace text between tags, so
		// "<Monitor>\n</Monitor>" yields an empty list. Only an element with no child nodes at
		// all, such as "<Monitor .../>", falls through to its own attributes.
		if (length > 0) {
			// Loop through all the child nodes
			for (int i = 0; i < length; i++) {
				// get the child node (item).
				Node childNode = nodeList.item(i);

				// check for attribute(s) of child node
				if (childNode.hasAttributes()) {

					// get the list of parameter name, value pair in the child
					// node.
					prop = this.getInfoProperty(childNode);
					// add the Properties object into the ArrayList
					resultArrayList.add(prop);
				}
			}
		} else {
			prop = this.getInfoProperty(node);
			resultArrayList.add(prop);
		}

		// return the result list of Properties.
		return resultArrayList;
	}

	/**
	 * Collects a list of Named parameter group 'data' from the given Node node.
	 * Extracting all the 'parameter name' and 'parameter value' into individual
	 * Properties object and adding each into a ArrayList.
	 * 
	 * @param node
	 *            DOM Node from which the named parameter group 'data' has to be
	 *            extracted.
	 * 
	 * @return ArrayList containing Properties object with name, value pair.
	 */
	private ArrayList getInfoList(Node node) throws Exception {

		// create a new result ArrayList
		ArrayList resultArrayList = new ArrayList();
		// Get the child node list of the given node
		NodeList nodeList = node.getChildNodes();
		// Children without attributes, such as whitespace text, are skipped. The list keeps
		// document order and may be empty.
		int length = nodeList.getLength();

		// Loop through all the child nodes
		for (int i = 0; i < length; i++) {
			// get the child node (item).
			Node childNode = nodeList.item(i);
			String nodeName = childNode.getNodeName();
			String nodeValue = childNode.getNodeValue();

			// check for attribute(s) of child node
			if (childNode.hasAttributes()) {

				// get the list of parameter name, value pair in the child node.
				Properties prop = this.getInfoProperty(childNode);

				// add the Properties object into the ArrayList
				resultArrayList.add(prop);
			}
		}

		// return the result list of Properties.
		return resultArrayList;
	}

	public NetworkInfo getNetworkInfo(Properties prop) {

		// check for empty ('null')Properties object
		if (prop == null) {
			// if property is 'null' return null (empty) NetworkInfo
			return null;
		}

		// create a new NetworkInfo bean
		NetworkInfo nwInfo = new NetworkInfo();

		// Getting the attirbutes from the Properties (attribute names and
		// values)

		// Setting the 'Name' attribute to the NetworkInfo bean.
		String name = prop.getProperty("Name");
		if (name != null) {
			nwInfo.setName(name);
		}
		// Setting the 'Index' attribute to the NetworkInfo bean.
		String index = prop.getProperty("Index");
		if (index != null) {
			nwInfo.setIndex(index);
		}
		// Setting the 'MACAddress' attribute to the NetworkInfo bean.
		String macAddress = prop.getProperty("MACAddress");
		if (macAddress != null) {

			nwInfo.setMacAddress(macAddress);
		}
		// Setting the 'DNSDomain' attribute to the NetworkInfo bean.
		String domain = prop.getProperty("DNSDomain");
		if (domain != null) {
			nwInfo.setDomain(domain);
		}
		// Setting the 'DNSHostName' attribute to the NetworkInfo bean.
		String host = prop.getProperty("DNSHostName");
		if (host != null) {
			nwInfo.setHost(host);
		}
		// Setting the 'DHCPEnabled' attribute to the NetworkInfo bean.
		String dhcpEnabled = prop.getProperty("DHCPEnabled");
		if (dhcpEnabled != null) {
			nwInfo.setDhcpEnabled(dhcpEnabled);
		}
		// Setting the 'DHCPLeaseObtained' attribute to the NetworkInfo bean.
		String dhcpObtained = prop.getProperty("DHCPLeaseObtained");
		if (dhcpObtained != null) {
			nwInfo.setDhcpObtained(dhcpObtained);
		}
		// Setting the 'DHCPLeaseExpires' attribute to the NetworkInfo bean.
		String dhcpExpiry = prop.getProperty("DHCPLeaseExpires");
		if (dhcpExpiry != null) {
			nwInfo.setDhcpExpiry(dhcpExpiry);
		}
		// Setting the 'DHCPServer' attribute to the NetworkInfo bean.
		String dhcpServer = prop.getProperty("DHCPServer");
		if (dhcpServer != null) {
			nwInfo.setDhcpServer(dhcpServer);
		}
		// Setting the 'IpAddress' attribute to the NetworkInfo bean.
		String ipAddress = prop.getProperty("IpAddress");
		if (ipAddress != null) {
			if ("".equals(ipAddress.trim())) {
			} else {
				// StringTokenizer skips empty tokens, so "a--b" yields only "a" and "b".
				StringTokenizer stIP = new StringTokenizer(ipAddress, "-");
				while (stIP.hasMoreTokens()) {
					nwInfo.setIpAddress(stIP.nextToken());

				}
			}
		}
		// Setting the 'Gateway' attribute to the NetworkInfo bean.
		// Multiple gateways are separated by '-'.
		String gateway = prop.getProperty("Gateway");
		if (gateway != null) {

			if ("".equals(gateway.trim())) {
			} else {
				StringTokenizer stgw = new StringTokenizer(gateway, "-");
				while (stgw.hasMoreTokens()) {
					nwInfo.setGateway(stgw.nextToken());
				}
			}
		}

		// Setting the 'DNSServer' attribute to the NetworkInfo bean.
		String dnsServer = prop.getProperty("DnsServer");
		if (dnsServer != null) {
			if ("".equals(dnsServer.trim())) {
			}

			else {
				StringTokenizer stDnsServer = new StringTokenizer(dnsServer, "-");
				while (stDnsServer.hasMoreTokens()) {
					nwInfo.setDnsServer(stDnsServer.nextToken());

				}
			}
		}
		// Setting the 'Subnet' attribute to the NetworkInfo bean.
		String subnet = prop.getProperty("Subnet");
		if (subnet != null) {
			if ("".equals(subnet.trim())) {

			} else {
				StringTokenizer stSubnet = new StringTokenizer(subnet, "-");
				while (stSubnet.hasMoreTokens()) {
					nwInfo.setSubnet(stSubnet.nextToken());

				}
			}
		}

		return nwInfo;
	}

	/**
	 * Every element must be a Properties, or a ClassCastException follows. Null elements are
	 * dropped because getNetworkInfo(Properties) returns null for them.
	 */
	public ArrayList getNetworkInfo(ArrayList list) throws Exception {
		int length = list.size();
		// ArrayList to hold NetworkInfo objects
		ArrayList resultArrayList = new ArrayList();
		int i = 0;
		for (i = 0; i < length; i++) {

			Properties prop = (Properties) list.get(i);
			NetworkInfo nwInfo = this.getNetworkInfo(prop);
			if (nwInfo != null) {
				resultArrayList.add(nwInfo);
			}

		}
		return resultArrayList;
	}

	private ArrayList getNetworkInfo(Node node) throws Exception {

		// ArrayList to hold NetworkInfo objects
		ArrayList resultArrayList = new ArrayList();

		// Getting list of child nodes for the given network node
		NodeList nodeList = node.getChildNodes();
		int length = nodeList.getLength();

		// getting each child node from the node list
		for (int i = 0; i < length; i++) {
			// NetworkInfo object
			NetworkInfo nwInfo;
			// get the child node of the network node
			Node childNode = nodeList.item(i);
			String nodeName = childNode.getNodeName();
			String nodeValue = childNode.getNodeValue();

			// check for attribute(s) for the child node
			if (childNode.hasAttributes()) {
				// collect the parameter group properties of the child node.
				Properties prop = this.getInfoProperty(childNode);
				// Create NetworkInfo object of the parameter group attributes
				nwInfo = this.getNetworkInfo(prop);
				if (nwInfo != null) {
					// add the NwInfo to the list
					resultArrayList.add(nwInfo);
				}
			}
		}

		return resultArrayList;
	}

	/**
	 * prop must not be null. A missing attribute leaves the bean field unset rather than clearing
	 * it.
	 */
	public ComputerSystemInfo getComputerSystemInfo(Properties prop)
			throws Exception {

		// create a new ComputerSystemInfo
		ComputerSystemInfo csInfo = new ComputerSystemInfo();

		// Setting the 'Name' attribute to the ComputerSystemInfo bean.
		String name = prop.getProperty("Name");
		if (name != null) {
			csInfo.setName(name);
		}
		// Setting the 'Manufacturer' attribute to the ComputerSystemInfo
		// bean.
		String manufacturer = prop.getProperty("Manufacturer");
		if (manufacturer != null) {
			csInfo.setManufacturer(manufacturer);
		}
		// Setting the 'Model' attribute to the ComputerSystemInfo bean.
		String model = prop.getProperty("Model");
		if (model != null) {
			csInfo.setModel(model);
		}
		// Setting the 'UserName' attribute to the ComputerSystemInfo bean.
		String userName = prop.getProperty("UserName");
		if (userName != null) {
			csInfo.setUserName(userName);
		}
		// Setting the 'TotalPhysicalMemory' attribute to the
		// ComputerSystemInfo bean.
		String totalPhysicalMemory = prop.getProperty("TotalPhysicalMemory");
		if (totalPhysicalMemory != null) {
			csInfo.setTotalPhysicalMemory(totalPhysicalMemory);
		}

		// Setting the 'Service Tag' attribute to the ComputerSystemInfo
		// bean.
		String serviceTag = prop.getProperty("ServiceTag");
		if (serviceTag != null) {
			csInfo.setServiceTag(serviceTag);
		}
		String workGroup = prop.getProperty("WorkGroup");
		if (workGroup != null) {
			csInfo.setWorkGroup(workGroup);
		}
		String domainName = prop.getProperty("DomainName");
		if (domainName != null) {
			csInfo.setDomainName(domainName);
		}
		String biosName = prop.getProperty("BiosName");
		if (biosName != null) {
			csInfo.setBiosName(biosName);
		}
		String biosManufacturer = prop.getProperty("BiosManufacturer");
		if (biosManufacturer != null) {
			csInfo.setBiosManufacturer(biosManufacturer);
		}
		String biosVersion = prop.getProperty("BiosVersion");
		if (biosVersion != null) {
			csInfo.setBiosVersion(biosVersion);
		}
		String smBiosVersion = prop.getProperty("SMBiosVersion");
		if (smBiosVersion != null) {
			csInfo.setSmBiosVersion(smBiosVersion);
		}
		String biosDate = prop.getProperty("BiosDate");
		if (biosDate != null) {
			csInfo.setBiosDate(biosDate);
		}
		String dnsDomain = prop.getProperty("DNSDomain");
		if (dnsDomain != null) {
			csInfo.setDnsDomainName(dnsDomain);
		}
		String dnsHostName = prop.getProperty("DNSHostName");
		if (dnsHostName != null) {
			csInfo.setDnsHostName(dnsHostName);
		}
		String memorySlotsCount = prop.getProperty("MemorySlotsCount");
		if (memorySlotsCount != null) {
			csInfo.setMemorySlotsCount(memorySlotsCount);
		}
		String isLaptop = prop.getProperty("IsLaptop");
		String is_Laptop = prop.getProperty("isLaptop");
		String chasisType = prop.getProperty("ChassisType");
		 // The order of precedence is IsLaptop, then isLaptop, then ChassisType; the first
		 // attribute present wins even when its value is empty.
		 if(isLaptop != null){
		 	csInfo.setChassisType(isLaptop);
		 }else if(is_Laptop != null){
		 	csInfo.setChassisType(is_Laptop);
		 }
		 else if(chasisType != null){
		 	csInfo.setChassisType(chasisType);
		}
		String domainRole = prop.getProperty("DomainRole");
		if(domainRole != null){
			csInfo.setDomainRole(domainRole);
		}
		String logicalCPUCount = prop.getProperty("LogicalCPUCount");
		if ( logicalCPUCount != null ) {
			// Long.valueOf throws NumberFormatException for a non-numeric or empty value. Inside
			// getHardwareInfo that becomes the scan-script ServiceDeskException.
			csInfo.setLogicalCPUCount(Long.valueOf(logicalCPUCount));
		}
		String primaryIPAddress = prop.getProperty("primaryIPAddress");
		if(primaryIPAddress != null){
            // prefer the first IPv4 address, otherwise keep the first entry
            String[] ips = primaryIPAddress.split(",");
            if(ips.length > 0 ){
                String finalIP = ips[0];
                String regex = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
                Pattern patternObj = Pattern.compile(regex);
                for (int i = 0; i < ips.length; i++) {
                    Matcher matcherObj = patternObj.matcher(ips[i]);
                    if(matcherObj.matches()) {
                        finalIP = ips[i];
                        break;
                    }
                }
				csInfo.setPrimaryIP(finalIP);
            }
		}
		return csInfo;
	}

	/**
	 * prop must not be null. Attribute names differ from bean fields: SerialNumber feeds productId
	 * and TotalVisibleMemorySize feeds totalPhysicalMemory.
	 */
	public OperatingSystemInfo getOperatingSystemInfo(Properties prop)
			throws Exception {

		// Create a new OperatingSystemInfo
		OperatingSystemInfo osInfo = new OperatingSystemInfo();

		// Setting the 'Name' attribute to the OperatingSystemInfo bean.
		String name = prop.getProperty("Name");
		if (name != null) {
			osInfo.setName(name);
		}
		// Setting the 'Version' attribute to the OperatingSystemInfo bean.
		String version = prop.getProperty("Version");
		if (version != null) {
			osInfo.setVersion(version);
		}
		// Setting the 'Build Number' attribute to the OperatingSystemInfo
		// bean.
		String buildNumber = prop.getProperty("BuildNumber");
		if (buildNumber != null) {
			osInfo.setBuildNumber(buildNumber);
		}
		// Setting the 'SP Major' attribute to the OperatingSystemInfo bean.
		String servicePackMajor = prop.getProperty("ServicePackMajorVersion");
		if (servicePackMajor != null) {
			osInfo.setServicePackMajor(servicePackMajor);
		}
		// Setting the 'SP Minor' attribute to the OperatingSystemInfo bean.
		String servicePackMinor = prop.getProperty("ServicePackMinorVersion");
		if (servicePackMinor != null) {
			osInfo.setServicePackMinor(servicePackMinor);
		}
		// Setting the 'Product ID' attribute to the OperatingSystemInfo
		// bean.
		String productId = prop.getProperty("SerialNumber");
		if (productId != null) {
			osInfo.setProductId(productId);
		}
		// Setting the 'Total Physical Memory' attribute to the
		// OperatingSystemInfo bean.
		String totalPhysicalMemory = prop.getProperty("TotalVisibleMemorySize");
		if (totalPhysicalMemory != null) {
			osInfo.setTotalPhysicalMemory(totalPhysicalMemory);
		}
		// Setting the 'Free Physical Memory' attribute to the
		// OperatingSystemInfo bean.
		String freePhysicalMemory = prop.getProperty("FreePhysicalMemory");
		if (freePhysicalMemory != null) {
			osInfo.setFreePhysicalMemory(freePhysicalMemory);
		}
		// Setting the 'Total Virtual Memory' attribute to the
		// OperatingSystemInfo bean.
		String totalVirtualMemory = prop.getProperty("TotalVirtualMemorySize");
		if (totalVirtualMemory != null) {
			osInfo.setTotalVirtualMemory(totalVirtualMemory);
		}
		// Setting the 'Free Virtual Memory' attribute to the
		// OperatingSystemInfo bean.
		String freeVirtualMemory = prop.getProperty("FreeVirtualMemory");
		if (freeVirtualMemory != null) {
			osInfo.setFreeVirtualMemory(freeVirtualMemory);
		}
		// Setting the 'OS Architecture' attribute to the OperatingSystemInfo
		// bean.
		String osArchitecture = prop.getProperty("OSArchitecture");
		if (osArchitecture != null) {
			osInfo.setOsArchitecture(osArchitecture);
		}

		return osInfo;
	}

	/**
	 * Reads only the first Hardware_Info element. If there is none, item(0) is null and the
	 * resulting exception takes the error path. Any failure in here, including a bad
	 * LogicalCPUCount, is replaced by a ServiceDeskException carrying ER_RUNNING_SCAN_SCRIPT.
	 */
	public Hashtable getHardwareInfo(Document xmlDocument) throws Exception {

		// Hashtable to hold key value pair of infos from different sources.
		// i.e. Name ===> Value
		// Computer ===> ComputerSystemInfo
		// Network ===> ArrayList etc..
		Hashtable returnHt = new Hashtable();

		try {

			// Getting the 'Hardware_Info' node list from the XML Document
			// and taking the first node (item 0) as the only node.
			NodeList hwNodeList = xmlDocument
					.getElementsByTagName("Hardware_Info");
			Node hwNode = hwNodeList.item(0);

			// Getting list of child nodes for the 'Hardware_Info' node
			NodeList nodeList = hwNode.getChildNodes();
			int length = nodeList.getLength();
			System.out.println("Length ===>  " + length);

			// getting each child node from the node list
			for (int i = 0; i < length; i++) {

				// get the child node of the 'Hardware_Info'
				Node childNode = nodeList.item(i);
				String nodeName = childNode.getNodeName();
				String nodeValue = childNode.getNodeValue();

				System.out.println("Node @ " + i);
				System.out.println("====================");
				System.out.println("Name  ==> " + nodeName);
				System.out.println("Value ==> " + nodeValue);
				System.out.println("");

				// Text nodes, comment nodes and unknown element names match no branch and are
				// ignored. A repeated element name replaces the earlier entry.
				if (nodeName.equals("Computer")) {
					Properties prop = this.getInfoProperty(childNode);
					ComputerSystemInfo csInfo = this.getComputerSystemInfo(prop);
					returnHt.put("Computer", csInfo);
				}

				else if (nodeName.equals("OperatingSystem")) {
					Properties prop = this.getInfoProperty(childNode);
					OperatingSystemInfo osInfo = this.getOperatingSystemInfo(prop);
					returnHt.put("OperatingSystem", osInfo);
				}

				else if (nodeName.equals("CPU")) {
					ArrayList list = this.getCPUInfoList(childNode);
					returnHt.put("CPU", list);
				}

				else if (nodeName.equals("HardDisk")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("HardDisk", list);
				}

				else if (nodeName.equals("LogicDrive")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("LogicDrive", list);
				}

				else if (nodeName.equals("PhysicalDrive")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("PhysicalDrive", list);
				}

				else if (nodeName.equals("Network")) {
					ArrayList list = this.getNetworkInfo(childNode);
					returnHt.put("Network", list);
				}

				else if (nodeName.equals("KeyBoard")) {
					Properties prop = this.getInfoProperty(childNode);
					returnHt.put("KeyBoard", prop);
				}

				else if (nodeName.equals("Mouse")) {
					Properties prop = this.getInfoProperty(childNode);
					returnHt.put("Mouse", prop);
				}

				else if (nodeName.equals("Monitor")) {
					ArrayList list = this.getMonitorInfoList(childNode);
					returnHt.put("Monitor", list);
				}

				else if (nodeName.equals("Printer")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("Printer", list);
				}

				else if (nodeName.equals("VideoCard")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("VideoCard", list);
				}

				else if (nodeName.equals("SoundCard")) {
					Properties prop = this.getInfoProperty(childNode);
					returnHt.put("SoundCard", prop);
				}

				else if (nodeName.equals("SerialPort")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("SerialPort", list);
				}

				else if (nodeName.equals("ParallelPort")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("ParallelPort", list);
				}

				else if (nodeName.equals("USB")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("USB", list);
				}

				else if (nodeName.equals("MemoryModule")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("MemoryModule", list);
				}

				else if (nodeName.equals("HotFix")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("HotFix", list);
				}

				else if (nodeName.equals("UsersAccount")) {
					ArrayList list = this.getInfoList(childNode);
					returnHt.put("UsersAccount", list);
				}
				else if (nodeName.equals("Resources_Info")) {
					// Resources_Info is wrapped in a one-element list so callers can read it like
					// the list-valued keys.
					Properties prop = this.getInfoProperty(childNode);
					ArrayList list = new ArrayList();
					list.add(prop);
					returnHt.put("Resources_Info", list);
				}

			}
			

			// These three tags are looked up anywhere in the document, not only under
			// Hardware_Info. Only the first occurrence of each is read, and a missing tag leaves
			// its key out.
			hwNodeList = xmlDocument.getElementsByTagName("AgentTaskInfo");

			if (hwNodeList != null) {
				hwNode = hwNodeList.item(0);

				if (hwNode != null) {

					ArrayList list = this.getInfoList(hwNode);

					if (list != null) {
						returnHt.put("AgentTaskInfo", list);
					}
				}
			}

			hwNodeList = xmlDocument.getElementsByTagName("ScanAgentInfo");

			if (hwNodeList != null) {
				hwNode = hwNodeList.item(0);

				if (hwNode != null) {

					Properties list = this.getInfoProperty(hwNode);

					if (list != null) {
						returnHt.put("ScanAgentInfo", list);
					}
				}
			}

			hwNodeList = xmlDocument.getElementsByTagName("scanScriptInfo");

			if (hwNodeList != null) {
				hwNode = hwNodeList.item(0);

				if (hwNode != null) {

					Properties prop = this.getInfoProperty(hwNode);

					returnHt.put("scanScriptInfo", prop);
				}
			}

		}  catch (Exception e) {
			e.printStackTrace();

			// parseErrorMsg never returns null, so its properties can be read directly; keys it
			// lacks log as null.
			Properties errProp = parseErrorMsg(xmlDocument);
			System.out.println("=====================================");

			logger.log(Level.SEVERE, "Exception while getting the data from the machine : {0}.", errProp.getProperty("Name"));
			logger.log(Level.SEVERE, "ERROR CODE : {0}  AND DESCRIPTION : {1}", new Object[]{errProp.getProperty("code"), errProp.getProperty("description")});
			logger.log(Level.SEVERE, "CAUSE : {0} AND RESOLUTION : {1}", new Object[]{errProp.getProperty("cause"), errProp.getProperty("solution")});
			System.out.println("=====================================");

			ServiceDeskException sde = new ServiceDeskException("Problem while running the scan script.");
			// Callers see only this error code; the original exception is printed above but not
			// attached.
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_RUNNING_SCAN_SCRIPT"));
			throw sde;
		}

		return returnHt;
	}

	// Collects the software information from the XML data
	public ArrayList getSoftwareInfo(Document xmlDocument, Properties osProp)
			throws Exception {
		// Hashtable to hold key value pair of infos from different sources.
		// i.e. Name ===> Value
		// InstalledProgramsList ===> ArrayList etc..
		Hashtable swResultTable = new Hashtable();
		try {
			// Getting the 'Software_Info' node list from the XML Document
			// and taking the first node (item 0) as the only node.
			NodeList hwNodeList = xmlDocument
					.getElementsByTagName("Software_Info");
			Node hwNode = hwNodeList.item(0);
			// Getting list of child nodes for the given software node
			NodeList nodeList = hwNode.getChildNodes();
			int length = nodeList.getLength();
			System.out.println("Length ===>  " + length);

			// getting each child node from the node list
			for (int i = 0; i < length; i++) {

				// get the child node of the 'Software information'
				Node childNode = nodeList.item(i);
				String nodeName = childNode.getNodeName();
				String nodeValue = childNode.getNodeValue();

				System.out.println("Node @ " + i);
				System.out.println("====================");
				System.out.println("Name  ==> " + nodeName);
				System.out.println("Value ==> " + nodeValue);
				System.out.println("");

				ArrayList sList = null;

				// Only recognized child names add keys, so absent sections are simply missing from
				// the table passed on below.
				if (nodeName.equals("InstalledProgramsList")) {
					sList = this.getInfoList(childNode);
					if (sList != null) {
						System.out
								.println("############# size of List ===> "
										+ sList.size());
						swResultTable.put("InstalledProgramsList", sList);
					}
				}

				else if (nodeName.equals("MicrosoftOfficeKeys")) {
					System.out
							.println("@@@@@@@@@@@@@@@@@ Inside MicrosoftOfficeKeys");
					ArrayList keyList = this.getInfoList(childNode);
					if (keyList != null && keyList.size() > 0) {
						System.out
								.println("@@@@@@@@@@@@@@@@@ keyList size ==> "
										+ keyList.size());
						Hashtable keyTable = new Hashtable();
						// Entries without a "Key" attribute are dropped, and a repeated Key keeps
						// the later entry. When no child carries attributes, no
						// MicrosoftOfficeKeys entry is added at all.
						for (int idx = 0; idx < keyList.size(); idx++) {
							Properties prop = (Properties) keyList.get(idx);
							String key = prop.getProperty("Key");
							if (key != null)
								keyTable.put(key, prop);
						}
						swResultTable.put("MicrosoftOfficeKeys", keyTable);
					} else {
						System.out
								.println("@@@@@@@@@@@@@@@@@ keyList is NULL");
					}

				} else if (nodeName.equals("WindowsKey")) {
					Properties prop = this.getInfoProperty(childNode);
					swResultTable.put("WindowsKey", prop);
				} else if (nodeName.equals("OracleInfo")) {
					ArrayList keyList = this.getInfoList(childNode);
					// The OracleInfo section is stored under "OracleKey".
					swResultTable.put("OracleKey", keyList);
				}

			}

		}

		catch (Exception e) {

			// The caught exception is not logged here; only the Error details found in the
			// document are.
			Properties errProp = parseErrorMsg(xmlDocument);
			System.out.println("=====================================");

			logger.log(Level.SEVERE, "Exception while getting the data from the machine : {0}.", errProp.getProperty("Name"));
			logger.log(Level.SEVERE, "ERROR CODE : {0}  AND DESCRIPTION : {1}", new Object[]{errProp.getProperty("code"), errProp.getProperty("description")});
			logger.log(Level.SEVERE, "CAUSE : {0} AND RESOLUTION : {1}", new Object[]{errProp.getProperty("cause"), errProp.getProperty("solution")});
			System.out.println("=====================================");

			ServiceDeskException sde = new ServiceDeskException("Problem while running the scan script.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_RUNNING_SCAN_SCRIPT"));
			throw sde;
		}
		ArrayList softwareFinalInformation = null;
		// checkOS(false) and resetOSCheckFlag bracket the call, and both the normal and the
		// failure path reset. The lock is this instance, so it only orders callers sharing one
		// XMLUtil, such as the one from getInstance. Failures here are rethrown as they are, not
		// wrapped.
		synchronized(this)
		{
			try
			{
				WorkStationDiscoverUtil.checkOS(false);
				softwareFinalInformation  = WorkStationDiscoverUtil.getInstance().getFinalProgramsInfoAsList(swResultTable,
						osProp);
				WorkStationDiscoverUtil.resetOSCheckFlag();
			}
			catch(Exception e)
			{
				WorkStationDiscoverUtil.resetOSCheckFlag();
				throw e;
			}
		}
		
		return softwareFinalInformation;
	}

	// Parses the error message from the xml data
	public Properties parseErrorMsg(Document xmlDocument) {
		// Always returns a Properties. When there is no Exception_Msg element the lookup throws
		// and is logged at INFO, and the result holds only Name "-". With several Error children
		// the last one wins.
		Properties retProp = null;
		try {
			NodeList errorNL = xmlDocument
					.getElementsByTagName("Exception_Msg");
			if (errorNL != null) {
				// getting the exception node
				Node errorNode = errorNL.item(0);
				// Getting list of child nodes for the exception node
				NodeList nodeList = errorNode.getChildNodes();
				int length = nodeList.getLength();
				// getting each child node from the node list
				for (int i = 0; i < length; i++) {
					// get the child node of the exception node
					Node childNode = nodeList.item(i);
					String nodeName = childNode.getNodeName();
					String value = null;
					if (nodeName.equals("Error")) {
						retProp = this.getInfoProperty(childNode);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while parsing Error message from xml data :" + e.getMessage());
			retProp = null;
		}

		if (retProp == null) {
			retProp = new Properties();
			retProp.setProperty("Name", "-");
		} else {
			// trying to get Computer Name from the xml data
			String wsName = null;
			try {
				wsName = getWorkstationName(xmlDocument);
			} catch (Exception e) {
				// ignore getting computername
			}
			// A resolved workstation name overrides any Name attribute on the Error element. If
			// the lookup fails, including for a "no_computer_name" value, the Error element's own
			// Name is kept, and that may be absent.
			if (wsName != null) {
				retProp.setProperty("Name", wsName);
			}
		}
		return retProp;
	}

	// ===============================================================================
	// getWorkstationName() | This method returns the workstation name
	// ===============================================================================

	public String getWorkstationName(Document xmlDocument) throws Exception {

		String wsName = getWorkstationNameFromXML (xmlDocument);
		
		// "no_computer_name" is matched ignoring case; that value or a missing name makes this
		// method throw instead of returning.
		if(wsName != null && !"no_computer_name".equalsIgnoreCase(wsName) ) {
			return wsName;
		} 
		else { //failed to get the device name
			logger.log( Level.SEVERE, "WMI is corrupted in this device, so could not scan.");
			throw new Exception("WMI is corrupted in this device, so could not scan.");
		}

	}
	
	// ===============================================================================
	// getWorkstationNameFromXML() | This method returns the workstation name 
	// from the Scan script's XML
	// ===============================================================================

	public String getWorkstationNameFromXML(Document xmlDocument) {

		String wsName = null;

		try {

			// getting the Computer Name from the xml data.
			NodeList ciNodeList = xmlDocument
					.getElementsByTagName("Computer_Info");

			Node compNode = null;
			if (ciNodeList != null) {
				compNode = ciNodeList.item(0);
			}

			if (compNode != null) {
				// Getting list of child nodes for the computer info node
				NodeList nodeList = compNode.getChildNodes();
				int length = nodeList.getLength();
				logger.log(Level.INFO, "length : "+length);

				// getting each child node from the node list
				for (int i = 0; i < length; i++) {
					// get the child node of the computer info node
					Node childNode = nodeList.item(i);
					String nodeName = childNode.getNodeName();

					if (nodeName.equals("Computer")) {

						// If a Computer child has no Name attribute this throws, and the catch
						// returns null without trying the ComputerName fallback below. With
						// several Computer children the last one wins.
						wsName = childNode.getAttributes().getNamedItem("Name")
								.getNodeValue();
						logger.log(Level.INFO, "Computer Name in XML is - "+wsName);
					}
                       
				}
			}else {
				// when no computer info element is available, going for the agent task info
				ciNodeList = xmlDocument.getElementsByTagName("AgentTaskInfo");
				
				if (ciNodeList != null) {
					compNode = ciNodeList.item(0);

					if (compNode != null) {
						// Getting list of child nodes for the agent task info node
						NodeList nodeList = compNode.getChildNodes();
						// Only the first child node is read. Text nodes have no attributes, so if
						// whitespace comes before the first element this throws and the catch
						// below returns null. A missing ComputerName attribute does the same.
						Node childNode = nodeList.item(0);

						wsName = childNode.getAttributes().getNamedItem("ComputerName")
								.getNodeValue();
						logger.log(Level.INFO, "Computer Name in XML is - "+wsName);
					}
				}
			}
			
			// Also reached when Computer_Info exists but has no Computer child.
			if(wsName == null) {
				//trying another tag when the Computer Name is not found in the above tags
				wsName = getOutputTagValue(xmlDocument, "ComputerName");
			    logger.log(Level.INFO, "DEBUG : get computer name as "+wsName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception while getting computer name from "
					+ "the xml data :" + e.getMessage());
			wsName = null;
		}

		return wsName;
	}

	public boolean isMobileDevice(Document xmlDocument) {

		boolean isMobileDevice = false;
		try {

			// Only the presence of a MobilePlatform element matters, not its content; errors are
			// logged and treated as not mobile.
			NodeList ciNodeList = xmlDocument.getElementsByTagName("MobilePlatform");

			if (ciNodeList != null && ciNodeList.getLength() > 0) {
				isMobileDevice = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while identifying the xml data is for mobile device:" + e.getMessage());
		}

		return isMobileDevice;

	}

	public void discoverNode(Document doc, String scanType) throws Exception {

		Hashtable ht = getPrimaryNodeData(doc, "ScanAgentInfo");
		String scanAgent = null;
		if (!ht.isEmpty()) {
			Properties prop = (Properties) ht.get("ScanAgentInfo");
			if (prop != null) {
				scanAgent = prop.getProperty("Agent");
			}
		}
		ScanCountUpdater scu = null;
		DiscoverNodeListener list = new DiscoverNodeListener(scu);
		HashMap os = new HashMap();

		// For mobile devices the workstation name is not looked up. Otherwise getWorkstationName
		// throws before anything is scheduled when no name is found. ISMOBILEDEVICE is put only
		// when true.
		boolean isMobileDevice = isMobileDevice(doc);
		if (isMobileDevice) {
			os.put("ISMOBILEDEVICE", isMobileDevice);
		} else {
			String workstation = getWorkstationName(doc);
			os.put("WORKSTATIONNAME",workstation);
		}
		os.put("SCAN_TYPE", scanType);
		// These map entries, including the parsed document itself, are the parameters passed to
		// the ScanDevice task, which runs asynchronously after this method returns.
		os.put("XML_DOC", doc);

		os.put("LISTENER", list);

		ResourcesUtil rUtil = ResourcesUtil.getInstance();
		Scheduler sc = rUtil.getTaskEngine();

		sc.executeAsynchronously(rUtil.getTaskClassName("ScanDevice"), 10L,
				null, null, -1, os, "Asset");
	}
	
	public Hashtable getPrimaryNodeData(Document xmldoc, String primaryNode)
			throws Exception{
		Hashtable retHash = new Hashtable();
		if(xmldoc!=null){
			NodeList nodeList = xmldoc.getElementsByTagName(primaryNode);
			if (nodeList != null) {
				int noofnodes = nodeList.getLength();
					for (int i = 0; i < noofnodes; i++) {
						Node node = nodeList.item(i);
						// The key defaults to the parent element's name; AgentTaskInfo and
						// Computer_Info are renamed so callers can look them up by a fixed key.
						String key = nodeList.item(i).getParentNode()
						.getNodeName();

						if ("AgentTaskInfo".equalsIgnoreCase(primaryNode))
						{
							key = "AgentTaskInfo";
						}
						if ("Computer_Info".equalsIgnoreCase(primaryNode)) {
							key = "Computer";
						}
						NodeList childnodes = node.getChildNodes();
						int noofchildnodes = childnodes.getLength();
						if (noofchildnodes > 0) {
							ArrayList al = this.getInfoList(node);
							retHash.put(key, al);
							// For those two tags only the first occurrence that has child nodes is
							// returned.
							if ("AgentTaskInfo".equalsIgnoreCase(primaryNode)|| "Computer_Info".equalsIgnoreCase(primaryNode)) 
							{
								return retHash;
							}
						} else {
							// An element with no child nodes, such as a self-closing
							// "<ScanAgentInfo Agent='x'/>", is stored under its own name as
							// Properties, and several such elements overwrite one another. An
							// element with whitespace inside has children and is stored under its
							// parent's name as a list.
							key = node.getNodeName();
							Properties prop = this.getInfoProperty(node);
							retHash.put(key, prop);
						}
					}
				}
			}
			return retHash;
	}
	
	public boolean isDeltaData(Document xmldoc)
			throws Exception{
		boolean result = false;
		if(xmldoc!=null){
			// The presence of any DELTASCAN element is enough; its content is not read.
			NodeList nodeList = xmldoc.getElementsByTagName("DELTASCAN");
				int noofnodes = nodeList.getLength();
				if(noofnodes>0){
					result = true;
				}
			}
			return result;
	}
	
	public boolean isSDPScan(Document xmldoc)
			throws Exception{
		boolean result = true;
		if(xmldoc!=null){
			Hashtable ht = getPrimaryNodeData(xmldoc, "ScanAgentInfo");
			String scanAgent = null;
			if (!ht.isEmpty()) {
				Properties prop = (Properties) ht.get("ScanAgentInfo");
				if (prop != null) {
					scanAgent = prop.getProperty("Agent");
				}
			}
			// Any Agent attribute, even an empty one, marks the scan as not an SDP scan; a null
			// document counts as one.
			if (scanAgent != null ) {
				result =  false;
			}
			}
			return result;
	}
	
	public String getInstalledSW(Document xmlDoc) throws Exception{
		return getOutputTagValue(xmlDoc, "Installed_Softwares");
	}
	
	public String getDebianSW(Document xmlDoc) throws Exception{
		return getOutputTagValue(xmlDoc, "debian_softwares");
	}
	
	public String getOS(Document xmlDoc)throws Exception{
		return getOutputTagValue(xmlDoc, "OS_Category");
	}

	public String getOutputTagValue(Document xmlDoc, String nodeName)throws Exception{
		String output = null;
		NodeList nl = xmlDoc.getElementsByTagName(nodeName);
		if(nl!=null){
			Node node = nl.item(0);
			if(node!=null){
				NodeList childNodes = node.getChildNodes();
				if(childNodes!=null){
					// Takes the second child node, not the first. With the usual indented layout
					// "<Tag>\n  <v>text</v>\n</Tag>", index 0 is the whitespace text and index 1
					// is the <v> element, whose text is returned trimmed. Written on one line as
					// "<Tag><v>text</v></Tag>", there is no index 1 and the result is null.
					node = childNodes.item(1);
					if(node!= null){
						output = node.getTextContent().trim();
					}
				}
			}
		}
		   return output;
	}
	
	public Hashtable getHWDataOfLinux(Document xmlDoc) throws Exception{
		
        Hashtable hwHash = new Hashtable();
        NodeList nl = xmlDoc.getElementsByTagName("Hardware_Info");
		String key = null, value = null;
        if(nl!=null){
                Node node = nl.item(0);
                if(node!=null){
                        NodeList childNodes = node.getChildNodes();
                        if(childNodes!=null){
                                int noofnodes = childNodes.getLength();
                                for(int i =0 ;i<noofnodes;i++)
                                {
                                        node = childNodes.item(i);
                                        if(node!=null)
                                        {
        										logger.log(Level.INFO,  "node==============>"+node.getNodeName() );
                                                NodeList childs = node.getChildNodes();
        										logger.log(Level.INFO,  "childs ===========> "+childs.getLength()+ " and {0} ", childs);
                                                if(childs != null && childs.getLength()>0)
                                                {
        											logger.log(Level.INFO,  "childs ===========>{0}", childs);
                                                        // Each Hardware_Info child must hold the key and
                                                        // then the value as its first two child nodes, with
                                                        // nothing between them. For example,
                                                        // "<d><k>RAM</k><v> 4 GB </v></d>" gives RAM -> "4
                                                        // GB". Whitespace text nodes have no children, so
                                                        // the length check above skips them. A child with
                                                        // only one node makes item(1) null, and the
                                                        // NullPointerException reaches the caller.
                                                        key = childs.item(0).getTextContent();
                                                        value = childs.item(1).getTextContent();
                                                        // The emptiness test runs before trimming, so a
                                                        // value of "  " passes and is stored as "". The key
                                                        // is stored untrimmed, and a repeated key keeps the
                                                        // later value.
                                                        if(key!=null && value!=null && (!"".equals(key)) && (!"".equals(value)))
                                                        {
                                                                hwHash.put(key,value.trim());
                                                        }
        
                                                }
                                        }
                                }
                        }
                }
        }
		return hwHash;
	}
	
	public Long getOtherAppMachineId(Document xmlDoc)throws Exception{
		if(xmlDoc!=null){
			Hashtable ht = getPrimaryNodeData(xmlDoc, "ScanAgentInfo");
			if(!ht.isEmpty()){
				// Expects ScanAgentInfo to be stored as Properties, which getPrimaryNodeData does
				// only when the element has no child nodes. Long.parseLong throws
				// NumberFormatException for a non-numeric value.
				Properties prop = (Properties) ht.get("ScanAgentInfo");
				String machineIdStr = prop.getProperty("MachineID");
				if(machineIdStr != null && !"".equals(machineIdStr))
				{
					return Long.parseLong(machineIdStr);
				}
			}
		}
		return null;
	}
	
	public Long getDCJobId(Document xmlDoc)throws Exception{
		if(xmlDoc!=null){
			Hashtable ht = getPrimaryNodeData(xmlDoc, "ScanAgentInfo");
			if(!ht.isEmpty()){
				// Same expectation as getOtherAppMachineId: ScanAgentInfo must have no child
				// nodes, and jobId must be numeric when present.
				Properties prop = (Properties) ht.get("ScanAgentInfo");
				String jobIdStr = prop.getProperty("jobId");
				if(jobIdStr != null && !"".equals(jobIdStr)){
					return Long.parseLong(jobIdStr);
				}
			}
		}
		return null;
	}
	
	public String getDCCurrentScanTime(Document xmlDoc)throws Exception{
		if(xmlDoc!=null){
			Hashtable ht = getPrimaryNodeData(xmlDoc, "ScanAgentInfo");
			if(!ht.isEmpty()){
				Properties prop = (Properties) ht.get("ScanAgentInfo");
				String currTime = prop.getProperty("currentScanTime");
				if(currTime != null && !"".equals(currTime)){
					return currTime;
				}
			}
		}
		return null;
	}
	
	public String getDCPreviousScanTime(Document xmlDoc)throws Exception{
		if(xmlDoc!=null){
			Hashtable ht = getPrimaryNodeData(xmlDoc, "ScanAgentInfo");
			if(!ht.isEmpty()){
				Properties prop = (Properties) ht.get("ScanAgentInfo");
				String prevTime = prop.getProperty("previousScanTime");
				if(prevTime != null && !"".equals(prevTime)){
					return prevTime;
				}
			}
		}
		return null;
	}
}
