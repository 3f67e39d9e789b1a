package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NetworkEntitiesAuditUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports scan-data XML files into this server's CMDB and maps the remote server's CI attribute
 * columns to the ones used here.
 */
public class ExportImportUtil  {

    private ResourcesUtil persistenceRemote;
    private static Logger logger;
	
    /**
     * Reads scandata_vmrelationships.xml from directory and returns the number of hosts that
     * failed. It returns 0 when the file or its CIRelationships table is absent.
     */
    public int importVMRelationships(File file, String directory, Long siteId, Long regionId) throws Exception {
    	int failedImportVMRelationshipsCount=0;
    	String vmInfoFilePath = directory + File.separator +"scandata_vmrelationships.xml";
    	File vmFile = new File(vmInfoFilePath);
    	
    	if (vmFile.exists()) {
    		DataObject vmDO = Xml2DoConverter.transform(vmInfoFilePath);
    		if ( vmDO.containsTable("CIRelationships")) {
    			Iterator systemInfoRows = vmDO.getRows("SystemInfo");
    			while (systemInfoRows.hasNext()) {
    				// These are declared outside the try so the catch can log them. resourceName
    				// is still null if the failure came before its lookup.
    				String resourceName = null;
    				List resourceVMSList = new ArrayList();
    				try {
						Row systemInfoRow = (Row) systemInfoRows.next();
						Object workstationId = systemInfoRow.get("WORKSTATIONID");
						Criteria siCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, 0);
						
						Row resourceRow = vmDO.getRow("Resources", siCriteria);
						Long ciId = (Long) resourceRow.get("CIID");
						resourceName = (String) resourceRow.get("RESOURCENAME");
						
						Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"),ciId, 0);
						
						Iterator ciRelRows = vmDO.getRows("CIRelationships", criteria);
						
						while (ciRelRows.hasNext()) {
							Row ciRelRow = (Row) ciRelRows.next();
							
							// Related CIs are collected as resource names, because
							// addVMRelationships resolves names to CIIDs on this server.
							Long ciId2= (Long) ciRelRow.get("CIID2");
							Criteria criteria1 = new Criteria(Column.getColumn("Resources", "CIID"),ciId2, 0);
							Row resourceRow_VM = vmDO.getRow("Resources", criteria1);							
							String resourceName_VM = (String) resourceRow_VM.get("RESOURCENAME");							
							resourceVMSList.add(resourceName_VM);
							
						}
						addVMRelationships(resourceName, resourceVMSList);
					}
    				catch (Exception e) {
    					failedImportVMRelationshipsCount++;
    					DistributedScanLoggerAction.importLog("VMRelationships with HostName : " + resourceName + " VmNames : " + resourceVMSList, e);
    				}
    			}
    		}
    	}
    	return failedImportVMRelationshipsCount;
    }
    
    /**
     * Links the host CI to its VM CIs with the "Virtualizes" relationship. It then sets
     * VMInfo.HOSTID of those VMs to the host's resource id.
     */
    private void addVMRelationships(String hostName, List vmNames) throws Exception {
    	logger.log(Level.INFO," hostName "+hostName+" vmNames "+vmNames);
    	AddRelationshipForWSForm relForm = new AddRelationshipForWSForm();
    	List hostList = new ArrayList();
    	hostList.add(hostName);

    	List hostCIIDList = CMDBUtil.getInstance().getCIIDForResources(hostList);
    	List vmCIIDList = CMDBUtil.getInstance().getCIIDForResources(vmNames);	
    	Long hostCIID = null;
    	logger.log(Level.INFO,"hostCIIDList "+hostCIIDList+" vmCIIDList "+vmCIIDList);

    	if (hostCIIDList != null && hostCIIDList.size() > 0) {
    		// Only the first CIID found for the host name is used.
    		hostCIID = (Long) hostCIIDList.get(0);
    		relForm.setciId(hostCIID.toString());
    	    if (vmCIIDList != null && vmCIIDList.size() > 0) {
    	    	String[] vmCIIDs = new String[vmCIIDList.size()];
    	        for (int i = 0; i < vmCIIDList.size(); i++) {
    	        	vmCIIDs[i] = ((Long) vmCIIDList.get(i)).toString();
    			}
    	        logger.log(Level.INFO,"vmCIIDs "+vmCIIDs);
    	    	relForm.setCheckbox(vmCIIDs);
    	    }
    	}
    	relForm.setRelationshipText("VMHOST_VMS_SCAN");

    	relForm.setRelationshipTypeId(CMDBUtil.getInstance().getInternalRelTypeId("Virtualizes").toString());
    	
    	CMDBUtil.getInstance().addRelationshipForCI(relForm);
    	
    	Long hostId = CMDBUtil.getInstance().getResourceID(hostCIID);        
    	// The cast requires getCIIDForResources to return an ArrayList, or it throws.
    	Vector<Long> vmIds = CMDBUtil.getInstance().getResourceIDVec(( ArrayList) vmCIIDList);
    	
		UpdateQuery uq = new UpdateQueryImpl("VMInfo");
		uq.setUpdateColumn("HOSTID", hostId);
		uq.setCriteria( new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"),vmIds.toArray(), com.adventnet.ds.query.QueryConstants.IN ));
        persistenceRemote.update(uq);
    }

    public int importNetworkDevices(File file, String directory, Long siteId, Long regionId ) throws Exception {
    	logger.log(Level.INFO, "Starting to import Network Devices");
    	int failedImportNetworkDevicesCount=0;
    	long startTime = System.currentTimeMillis();
        File[]file1 = file.listFiles();
        for(int i=0;i<file1.length;i++)
		{
        	File completefile=file1[i];
        	String newFileName=completefile.getName();
        	// Only files whose names contain "_networkdevices_" are imported. The path is rebuilt
        	// from directory, so file and directory must name the same folder.
        	if (newFileName.indexOf("_networkdevices_") != -1) {
        		String filePath = directory + File.separator + newFileName;
        		logger.log(Level.INFO, "Starting to parse XML " + filePath);
        		
        		// This must run before the conversion, because it rewrites the remote type table
        		// and attribute columns in the file to the ones used here.
        		manipulateAttributeNames(filePath);
        		DataObject scannedDO = Xml2DoConverter.transform(filePath);
        		
        		if (scannedDO.containsTable("CIType")) {
        			Row ciTypeRow = (Row) scannedDO.getFirstRow("CIType");
        			Object ciTypeId = ciTypeRow.get("TYPEID");
        			String ciTypeName = (String) ciTypeRow.get("TYPENAME");
        			Boolean isDefault = (Boolean) ciTypeRow.get("ISDEFAULT");
        			
        			// A type absent from the default types counts as visible.
        			Boolean isCITypehidden = false;
        			DataObject ciTypeDO = CMDBUtil.getInstance().getDefaultCITypes();
        			Row centralCITypeRow = ciTypeDO.getRow("CIType",  new Criteria(Column.getColumn("InternalCIType", "TYPEID"), ciTypeId ,0));
        			if (centralCITypeRow != null) {
        				isCITypehidden = !(Boolean)centralCITypeRow.get("ISVISIBLE");    				
        			}
        			// Devices of a hidden type are not imported. Each CI of that type is counted
        			// as a failure and logged with a localized message naming the type.
        			if(isCITypehidden)   {
        				if (scannedDO.containsTable("CI")) {
            				Iterator itr = scannedDO.getRows("CI", new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
                			
                			while (itr.hasNext()) {
                				Row ci = (Row)itr.next();   
                				// Message to be shown in result page                				
                				if (ci != null) {
                					failedImportNetworkDevicesCount++;
                						Object[] citypename = {centralCITypeRow.get("TYPENAME")};
                					    String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message", citypename);

                					ServiceDeskException se = new ServiceDeskException(err);
                					DistributedScanLoggerAction.importLog(ciTypeName +" : "+ci.get("CINAME"), se);   
                				}
                			}
            			}
    				}
        			else {
        				// Default types are resolved through their edited name, and others by the
        				// name as given. ISDEFAULT must be present, since unboxing a null throws
        				// outside the per-device try and ends the whole import.
        				Long ciTyId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(ciTypeName));
            			if (!isDefault) {
            				ciTyId = CMDBUtil.getInstance().getCITypeId(ciTypeName);
            			}
            			
            			String baseTableName = CMDBUtil.getInstance().getCITypeTableName(ciTyId);
            			Long mapTo = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(ciTyId);
            			
            			// This is read once per file. When there is no component type mapping,
            			// only the base table, resource and network rows are imported.
            			DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria)null); 
                		List<String> tableNames = new ArrayList();

            			if (mapTo != null) {
                			Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping","COMPONENTTYPEID"), mapTo, 0);
                			Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);
                			while (snmpMappingRows.hasNext()) {
                				Row snmpMappingRow = (Row) snmpMappingRows.next();
                				String tableName = (String) snmpMappingRow.get("TABLENAME");
                				tableNames.add(tableName);
                			}
                		}

            			if (scannedDO.containsTable(baseTableName)) {
            				Iterator baseTableRows = scannedDO.getRows(baseTableName);
            				while (baseTableRows.hasNext()) {
            					String deviceName=null;
            					try {
                				// Each device gets its own DataObject and try, so a bad device is
                				// counted and logged without stopping the rest.
                				DataObject networkDeviceDO = DataAccessUtil.getInstance().constructDataObject();
            					Row baseTableRow = (Row) baseTableRows.next();
            					Long ciId = (Long) baseTableRow.get("CIID");

            					Row baseTableNewRow = getNewRow(baseTableRow);
            					networkDeviceDO.addRow(baseTableNewRow);

            					if (tableNames.size() > 0 )
            					{
            						for(int j=0; j < tableNames.size(); j++)
            						{
            							String tableName = tableNames.get(j);
            							Criteria criteria = new Criteria(Column.getColumn(tableName, "CIID"),ciId, 0);
            							Iterator rows = scannedDO.getRows(tableName, criteria);
            							while (rows.hasNext())
            							{
            								Row row = (Row) rows.next();
            								Row newRow = getNewRow(row);
            								// getNewRow leaves out CIID, so child rows take the
            								// new base row's CIID instead of the scanned one.
            								newRow.set("CIID",baseTableNewRow.get("CIID"));
            								networkDeviceDO.addRow(newRow);
            							}
            						}
            					}
            					
            					
            					logger.log(Level.INFO, "networkDeviceDO "+networkDeviceDO);                				
            					Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"),ciId, 0);

            					String model = null;
            					Row resourceRow = scannedDO.getRow("Resources", resourceCriteria);
            					Row newResourceRow = null;

            					// This is the fallback when no resource carries the scanned CIID.
            					// The UVHValues row with pattern "CI:ciid:<ciId>" (for CIID 42,
            					// "CI:ciid:42") supplies the CIID to look up instead. Without that
            					// row the device fails in the catch below.
            					if (resourceRow == null) {
            						Criteria uvhValuesCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "CI:ciid:"+ciId.toString(), 0);
            						Row uvhValuesRow = scannedDO.getRow("UVHValues", uvhValuesCriteria);
            						
            						Object genValues = uvhValuesRow.get("GENVALUES");
            						
            						resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"),genValues, 0);
                					resourceRow = scannedDO.getRow("Resources", resourceCriteria);
            					}

            					if (resourceRow != null) {
            						newResourceRow = getNewRow(resourceRow);
            						newResourceRow.set("CIID", baseTableNewRow.get("CIID"));
            					}
            						
            					logger.log(Level.INFO, "Resource Row "+resourceRow+" newResourceRow "+newResourceRow);
            					
            					// Without a resource row, the device name and model stay null, and
            					// neither the resource nor its network rows are added.
            					if(resourceRow!=null)
            					{
            						networkDeviceDO.addRow(newResourceRow);
                    				deviceName= (String) resourceRow.get("RESOURCENAME");
                   					Object componentId = resourceRow.get("COMPONENTID");
                					logger.log(Level.INFO, "deviceName "+deviceName+" componentId "+componentId);                				
                					Criteria componentCriteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),componentId, 0);
                					Row componentRow = scannedDO.getRow("ComponentDefinition", componentCriteria);		
                					// The ComponentDefinition row must exist, or the device fails.
                					model = (String) componentRow.get("COMPONENTNAME");
                					logger.log(Level.INFO, "componentRow "+componentRow+" model "+model);                				
            					}
            					
            					if(resourceRow !=null && scannedDO.containsTable("NetworkInfo")) {
            						Object resId = resourceRow.get("RESOURCEID");
            						Criteria networkInfoCriteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"),resId, 0);

            						Iterator networkInfoRows = scannedDO.getRows("NetworkInfo", networkInfoCriteria);
            						while (networkInfoRows.hasNext()) {
            							Row networkInfoRow = (Row) networkInfoRows.next();
            							Row newNetworkInfoRow = getNewRow(networkInfoRow);
            							// Network rows are relinked to the new resource row,
            							// because getNewRow drops WORKSTATIONID.
            							newNetworkInfoRow.set("WORKSTATIONID", newResourceRow.get("RESOURCEID"));
            							networkDeviceDO.addRow(newNetworkInfoRow);
            						}
            					}

            					logger.log(Level.INFO, "deviceName "+deviceName+" model "+model);    
            					NetworkEntitiesAuditUtil neAuditUtil = new NetworkEntitiesAuditUtil();   
            					// A device already known by this name is updated; otherwise it is
            					// added.
            					Long availableResourceId = neAuditUtil.checkIfDeviceExists(deviceName, networkDeviceDO);
            					if (availableResourceId == null) {                					
            						neAuditUtil.addAsset(model, deviceName, networkDeviceDO, mapTo, siteId, true);
            					} else {                					
            						neAuditUtil.updateAsset(model, deviceName,availableResourceId, networkDeviceDO, mapTo, siteId, true);
            					}
            				}
            					catch (Exception e) {
            						failedImportNetworkDevicesCount++;
            						DistributedScanLoggerAction.importLog(ciTypeName +" : "+ deviceName, e);
            					}
            			}
            			}
        		}
        		}
        	}
		}
        return failedImportNetworkDevicesCount ;
	}
       
    /**
     * Copies every column into a new row of the same table, except CIID, RESOURCEID, WORKSTATIONID
     * and NETWORKID in any letter case. Callers set the links they need.
     */
    private Row getNewRow(Row row) throws Exception {

    	String tableName = row.getTableName();
    	List pkColumns = row.getPKColumns();
    	List columns = row.getColumns();
    	
    	Row newRow = new Row(tableName);
    	for (int i=0;i<columns.size() ;i++ ) {
    		String column = (String) columns.get(i);
    		//Do not copy CIID, resourceid, workstationid and networkid.
    		if (column.equalsIgnoreCase("CIID") || column.equalsIgnoreCase("RESOURCEID") || column.equalsIgnoreCase("WORKSTATIONID") || column.equalsIgnoreCase("NETWORKID")) {
    		}
    		else {
    			newRow.set(column, row.get(column));
    		}
    	}
        return newRow;
    
    }
    
    private void manipulateAttributeNames(String filePath) throws Exception{
    	DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
    	Document document = builder.parse(new File(filePath));

    	String remoteCIType=null;
    	String remoteCITypeTableName = null;

    	// If there are several CIType elements, the last one's typename and tablename win. Both
    	// attributes must be present.
    	NodeList ciTypeNodeList = document.getElementsByTagName("CIType");
    	for(int i=0;i<ciTypeNodeList.getLength();i++){
    		Node node = ciTypeNodeList.item(i);
    		NamedNodeMap attributes = node.getAttributes();

    		Node ciTypeNameNode = attributes.getNamedItem("typename");
    		remoteCIType = ciTypeNameNode.getNodeValue();

    		Node ciTypeTableNameNode = attributes.getNamedItem("tablename");
    		remoteCITypeTableName = ciTypeTableNameNode.getNodeValue();

    	}

    	Node baseNode = null;
    	// baseNode ends up as the last scandata element, and is null when there is none.
    	NodeList baseNodeList = document.getElementsByTagName("scandata");
    	for(int i=0;i<baseNodeList.getLength();i++){
    		baseNode = baseNodeList.item(i);
    	}

    	NodeList attributesNodeList = document.getElementsByTagName("Attributes");

    	HashMap remoteAttributes = getRemoteAttributes(attributesNodeList);
    	HashMap centralAttributes = getCentralAttributes(remoteCIType);

    	List nodesToBeRemoved = new ArrayList();
    	List nodesToBeAdded = new ArrayList();
    	HashMap table =new HashMap();

    	// Replacements are collected and applied after the loop. getElementsByTagName returns a
    	// live list, so adding or removing elements here would shift the indices. A central table
    	// name equal to the remote one would also keep growing the list.
    	NodeList remoteCITyTableList =  document.getElementsByTagName(remoteCITypeTableName);
    	for (int i = 0; i < remoteCITyTableList.getLength(); i++) {
    		Node node = remoteCITyTableList.item(i);
    		NamedNodeMap attributes = node.getAttributes();
    		String citypeName = getCentralCITypeTableName(remoteCIType);

    		if(citypeName !=null)
    		{
    			Element centralTable = document.createElement(citypeName);
    			for(int j=0;j<attributes.getLength();j++){
    				Node attributeNode = attributes.item(j);
    				String nodeName = attributeNode.getNodeName() ;
    				String nodeValue = attributeNode.getNodeValue();
    				if(nodeName.indexOf("attribute_") !=-1 )
    				{
    					// Remote map keys are the Attributes columnname values, looked up in upper
    					// case. For example, an "attribute_3" attribute must match an Attributes
    					// element whose columnname is "ATTRIBUTE_3". Otherwise infoMap is null and
    					// the next line throws.
    					HashMap infoMap = (HashMap) remoteAttributes.get(nodeName.toUpperCase());
    					String remoteAttributeName = (String) infoMap.get("attribute");

    					// The remote column is mapped to its attribute name, and that name to this
    					// server's column, so the value lands where this server stores that
    					// attribute.
    					nodeName = (String) centralAttributes.get(remoteAttributeName);

    					if(nodeName ==null)
    					{
    						// An attribute unknown here is created, and the map is reloaded so
    						// later rows reuse it instead of creating it again.
    						nodeName = addMissingRemoteServerAttribute(remoteCIType, infoMap);
    						//Populate once again as centralattributes should be changed in this flow.
    						centralAttributes = getCentralAttributes(remoteCIType);
    					}

    				}

    				// Attributes without "attribute_" in their name keep that name. An attribute
    				// still lacking a central column is dropped. All names are written in lower
    				// case.
    				if(nodeName != null && nodeValue !=null)
    				{
    					centralTable.setAttribute(nodeName.toLowerCase(), nodeValue);
    				}
    			}

    			// Only children that have attributes are copied, and only those attributes. Their
    			// own children and text nodes are not carried over.
    			NodeList remoteNodeList = node.getChildNodes();
    			for(int k=0;k<remoteNodeList.getLength();k++)
    			{
    				Node remoteNodes = remoteNodeList.item(k);
    				if(remoteNodes.hasAttributes())
    				{
    					Element subNode = document.createElement(remoteNodes.getNodeName());

    					NamedNodeMap attrs = remoteNodes.getAttributes();
    					for(int l=0;l<attrs.getLength();l++)
    					{
    						Node attr = attrs.item(l);
    						String nName =  attr.getNodeName();
    						String nValue = attr.getNodeValue();
    						subNode.setAttribute(nName, nValue);
    					}
    					centralTable.appendChild(subNode);
    				}
    			}

    			nodesToBeAdded.add(centralTable);
    			nodesToBeRemoved.add(node);
    		}
    	}

    	// All additions happen before removals. removeChild needs each original to be a direct
    	// child of the last scandata element, or it throws.
    	for(int i=0;i<nodesToBeAdded.size();i++)
    	{
    		Node newNode = (Node) nodesToBeAdded.get(i);
    		baseNode.appendChild(newNode);
    	}

    	for(int i =0;i<nodesToBeRemoved.size();i++)
    	{
    		baseNode.removeChild( (Node)nodesToBeRemoved.get(i) );
    	}

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Empty values turn off access to external stylesheets and DTDs during the transform.
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet","");
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD","");
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result=new StreamResult(new StringWriter());
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source,result);
        // This overwrites the input file with the rewritten document, which importNetworkDevices
        // parses right after.
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)));
        String xmlContent = result.getWriter().toString();
        writer.write(xmlContent, 0, xmlContent.length());
        writer.flush();
        writer.close();
    }

    /**
     * Maps each Attributes element's columnname to its attribute, datatypeid, typeoffield and
     * optional description. Elements without columnname are skipped, and the other three
     * attributes must be present. A repeated columnname keeps the last entry.
     */
    private HashMap getRemoteAttributes(NodeList remoteAttributes) throws Exception {
    	HashMap map = new HashMap();

    	for(int i=0;i<remoteAttributes.getLength();i++){
    		Node attributeNode = remoteAttributes.item(i);
    		NamedNodeMap nodeMap = attributeNode.getAttributes();

    		Node node = nodeMap.getNamedItem("columnname");
    		if(node !=null)
    		{
    			HashMap infoMap = new HashMap();
    			String nodeName = node.getNodeName();
    			String columnValue = node.getNodeValue();

    			Node attribute = nodeMap.getNamedItem("attribute");
    			String attributeValue = attribute.getNodeValue();

    			Node dataType = nodeMap.getNamedItem("datatypeid");
    			String dataTypeID = dataType.getNodeValue();

    			Node description = nodeMap.getNamedItem("description");
    			if(description !=null )
    			{
    				String descriptionValue = description.getNodeValue();
    				infoMap.put("description", descriptionValue);
    			}

    			Node typeoffield = nodeMap.getNamedItem("typeoffield");
    			String typeoffieldValue = typeoffield.getNodeValue();

    			infoMap.put("attribute", attributeValue);
    			infoMap.put("datatypeid", dataTypeID);
    			infoMap.put("typeoffield", typeoffieldValue);

    			map.put(columnValue, infoMap);
    		}

    	}

    	return map;
    }

    /**
     * Maps attribute name to column name for this type on this server. The map is empty when there
     * are no Attributes rows, and a repeated name keeps the last column.
     */
    private HashMap getCentralAttributes(String ciTypeName) throws Exception {
    	HashMap map = new HashMap();
    	Long ciTypeIdInCentralServer = CMDBUtil.getInstance().getCITypeId(ciTypeName);
    	DataObject ciTypeAttributeDOInCentralServer = CMDBUtil.getInstance().getCITypeAttributesDo(ciTypeIdInCentralServer,null);

    	if(ciTypeAttributeDOInCentralServer.containsTable("Attributes"))
    	{
    		Iterator attributeRows = ciTypeAttributeDOInCentralServer.getRows("Attributes");
    		while(attributeRows.hasNext())
    		{
    			Row attributeRow = (Row) attributeRows.next();
    			String column = (String) attributeRow.get("COLUMNNAME");
    			String attribute = (String) attributeRow.get("ATTRIBUTE");
    			map.put(attribute, column);
    		}
    	}

    	return map;
    }

    /**
     * Creates the attribute here with the remote name, data type and field type, using an empty
     * description when none came. It returns the column the new attribute was given.
     */
    private String addMissingRemoteServerAttribute(String ciTypeName, HashMap infoMap) throws Exception{
    	String toReturn =null;
    	Long ciTypeIdInCentralServer = CMDBUtil.getInstance().getCITypeId(ciTypeName);
    	String dataType = (String) infoMap.get("datatypeid");

    	String description = "";

    	if(infoMap.containsKey("description"))
    	{
    		description = (String) infoMap.get("description");
    	}
    	Long attributeId = CMDBUtil.getInstance().addCIAttribute((String)infoMap.get("attribute"), description, dataType,(String)infoMap.get("typeoffield"), null, ciTypeIdInCentralServer, null, null);

    	toReturn = CMDBUtil.getInstance().getAttributeColumnName(attributeId);

    	return toReturn;
    }
}
