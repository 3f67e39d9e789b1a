/*
 * Processes scanned inventory XML files from the "scannedxmls" folder under the root directory,
 * oldest first, on each run of the task. For each file whose name lacks "Failed_", it loads
 * helpdesk context from a portal id in the name, parses the XML (with one repair retry), and under
 * an MSP license tags the document with a Site element. It then builds a map of scan metadata and
 * sets it as the TaskContext user object before calling DiscoverNode.discover. If a file's
 * processing throws, the file is renamed with a "Failed_" prefix and the failure is written to
 * audit tables by updateScanFails; the original path is then deleted. The run is registered as a
 * running scan at the start and unregistered at the end, after waiting for other XML child
 * threads.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScannedXMLDataTask implements Task {

    private Logger logger = Logger.getLogger(ScannedXMLDataTask.class.getName());
    private static Integer syncInt = new Integer(0);

    public void stopTask() {

    }

    public void executeTask(TaskContext tc) {

        try {
            // When schedule compliance is running, the task returns before registering the scan or
            // touching any file, so all files wait for a later run.
            if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Scanned XML", "Unable to scan, CAUSE : Schedule compliance is running" , "", 2, 4);
                logger.log(Level.INFO, "schedule compliance is running when ScannedXMLDataTask ---> execute.");
                return;
            }
            else {            	
            	// The scan is registered with its start time. A failure here is only logged, and
            	// processing still continues.
            	CommonAssetUtil.getInstance().addRunningScanDetail("ScannedXML", new java.util.Date().toLocaleString());
            }
        } catch (Exception ex) {
        	logger.log(Level.INFO,"Exception during AddingScanDetail In Scanned XML",ex);
        }

        logger.log(Level.INFO, "***===========START PROCESSING  SCANNED XML DATA ==============***");
        logger.log(Level.INFO, "Executing Scanned XML Data in thread : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO, "===========START PROCESSING  SCANNED XML DATA ==============");
        File file = new File(SDDataManager.getInstance().getRootDir() + "scannedxmls");
        // The folder is created when it is absent, so later runs have a place to pick up dropped
        // files.
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        FileFilter ff = new FileFilter() {

            @Override
            public boolean accept(File f) {
                // The match is case-insensitive and finds ".xml" anywhere in the name, so
                // "a.XML.bak" is accepted as well as "a.xml".
                if (f.getName().toLowerCase().indexOf(".xml") >= 0) {
                    return true;
                }
                return false;
            }
        };
        File[] xmls = file.listFiles(ff);
        boolean checkScanXML = false;
        if (xmls != null) {
            // Files are sorted in ascending order of modification time, so the oldest file is
            // discovered first. Arrays.sort on objects is stable, so files with equal times keep
            // their listing order.
            Arrays.sort(xmls, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return -1;
                    }
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return 1;
                    }
                    return 0;
                }
            });
            int count = xmls.length;
            boolean isdelete = true;
            System.out.println("Total No Of Scanned XML(s) = " + count);
            // This is a one-based counter used only for the progress line.
            int i = 1;
            for (File scannedXml : xmls) {
                FileInputStream xmlData = null;
                FileInputStream xmlData1 = null;
                String xmlFile = null;
                Boolean isRenameXML = false;
                try {
                	xmlFile = scannedXml.getName();
                	System.out.println("Loading xml " + i + " of " + count);
                	i++;
                	// Files already marked "Failed_" are skipped entirely. They are neither
                	// parsed, renamed nor deleted, so they stay in the folder.
                	if(xmlFile.indexOf("Failed_") == -1)
                	{
                		Long portalId = null;
                		// A portal id is read from the name, for example "ws1#__portal__#42.xml"
                		// gives params[1] "42.xml", then "42", then 42L. A non-numeric id throws,
                		// and the outer catch marks the file as failed.
                		if(xmlFile.indexOf("#__portal__#") != -1)
                		{
                			String[] params = xmlFile.split("#__portal__#");
                			params[1] = params[1].substring(0,params[1].indexOf(".xml"));
                			portalId = Long.valueOf(params[1]);
                		}
                		portalId = portalId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : portalId;
                		// Helpdesk details are held in a thread-local for the rest of this file's
                		// processing and are removed in the finally block.
                		MDHThreadLocal.loadHelpdeskDetails(portalId);
                		// This flag is set once any file reaches processing. It decides whether
                		// the end of the run waits for child threads.
                		checkScanXML = true;
                		System.out.println("XML Name = " + xmlFile);
                		xmlData = new FileInputStream(scannedXml);
                		Document doc = null;
                		// The default scan type is changed to "Scan at boot" for names containing
                		// "__agent__", and the ScanAgentInfo element may override it later.
                		String scanType = "Script scan";
                		if(xmlFile.indexOf("__agent__") != -1){
                			scanType = "Scan at boot";
                		}
                		try {
                			doc = XMLUtil.getInstance().parseAndCreateDocument(xmlData, true);
                		} catch (Exception e) {
                			logger.log(Level.INFO, "Exception while parsing xml file "+e.toString());
                			// After a parse failure the file is reopened and read as text in the
                			// platform charset. Lines are joined without newline characters.
                			xmlData1 = new FileInputStream(scannedXml);
                			StringBuffer xmlcontent = new StringBuffer();
                			String data = null;
                			BufferedReader br = null;
                			try {
                				br = new BufferedReader(new InputStreamReader(xmlData1));
                				while ((data = br.readLine()) != null) {
                					xmlcontent.append(data);
                				}
                			} catch (Exception exception) {
                				logger.log(Level.INFO, "Exception while reading data from the file " + xmlFile + " : " + exception.toString());
                				throw exception;
                			} finally {
                				br.close();
                			}
                			//retry only when the closing DocRoot tag is present but lacks its '>'
                			if(xmlcontent == null || xmlcontent.indexOf("</DocRoot>")!=-1 || xmlcontent.indexOf("</DocRoot")==-1){
                				// The original parse exception is rethrown, so the outer catch
                				// records the failure and renames the file.
                				throw e;
                			}
                			logger.log(Level.INFO, "Parsexml after appending the char '>'");
                			// For example, content ending in "</DocRoot" becomes "</DocRoot>" and
                			// is parsed once more. A second failure propagates to the outer catch.
                			xmlcontent.append(">");
                			doc = XMLUtil.getInstance().parseAndCreateDocument(new ByteArrayInputStream(xmlcontent.toString().getBytes()), true);
                		}
                		if(doc!=null){
                			String siteId = null;
                			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                				// Only the first Account_Info element is used. Its AccountName and
                				// SiteName attributes resolve the site id and the account id.
                				NodeList accountInfo = doc.getElementsByTagName("Account_Info");
                				if (accountInfo.getLength() != 0) {
                					Node accountNode = accountInfo.item(0);
                					NamedNodeMap map = accountNode.getAttributes();
                					String account = map.getNamedItem("AccountName").getNodeValue();
                					String site = map.getNamedItem("SiteName").getNodeValue();

                					Long siteIdL = MSPFactory.getAccountUtil().getSiteId(account, site);
                					logger.log(Level.INFO, "Account Name" + account + "::siteName" + site);
                					String accountId = MSPFactory.getAccountUtil().getMSPAccountId(account) + "";
                					HashMap hmap = new HashMap();
                					hmap.put("1", accountId);
                					hmap.put("10", "DUMMY");
                					hmap.put("11", true);
                					hmap.put("13", new ArrayList());
                					hmap.put("14", true);
                					// The thread-local map carries the account id under key "1"
                					// for the downstream discovery.
                					MSPThreadLocal.set(hmap);

                					// The account element is removed from the document root before
                					// discovery, so only the added Site element carries the site.
                					doc.getDocumentElement().removeChild(accountNode);
                					if (siteIdL != null) {
                						siteId = siteIdL.toString();
                					}
                				}
                				if (siteId == null) {
                					try {
                						// As a fallback, the site id is the text between "SITE"
                						// and the first dot, for example "wsSITE17.xml" gives
                						// "17". Index errors are printed and leave siteId null.
                						siteId = xmlFile.substring(xmlFile.indexOf("SITE") + 4, xmlFile.indexOf("."));
                					}catch (Exception ex) {
                						ex.printStackTrace();
                					}
                				}
                				// The literal string "null" is excluded as well as a real null, so
                				// no Site element is added in either case.
                				if (siteId != null && !siteId.equals("null")) {
                					Element site = doc.createElement("Site");
                					site.setAttribute("SiteId", siteId);
                					doc.getDocumentElement().appendChild(site);
                				}
                			}
                			DiscoverNode dno = new DiscoverNode();
                			HashMap os = new HashMap();

                			// Mobile devices are flagged, while other devices are identified by
                			// workstation name. Exactly one of the two keys is set.
                			boolean isMobileDevice = XMLUtil.getInstance().isMobileDevice(doc);
                			if (isMobileDevice) {
                				os.put("ISMOBILEDEVICE", isMobileDevice);
                			} else {
                				String workstation = XMLUtil.getInstance().getWorkstationName(doc);
                				os.put("WORKSTATIONNAME", workstation);
                			}
                			Hashtable ht = XMLUtil.getInstance().getPrimaryNodeData(doc, "ScanAgentInfo");
                			String scanAgent = null;
                			// If ScanAgentInfo is present, the scan is marked as a non-SDP scan.
                			// SCCMConnector scans add the SCCM site and audit token, and DC Agent
                			// scans set ISAGENTSCAN.
                			if (!ht.isEmpty()) {
                				os.put("IS_NON_SDP_SCAN", true);
                				Properties p = (Properties) ht.get("ScanAgentInfo");
                				if (p != null) {
                					scanAgent = p.getProperty("Agent");
                					if (scanAgent.equals("SCCMConnector")) {
                						scanType = "SCCM Connector";
                						String sccmSiteId = p.getProperty("SiteId");
                						os.put("SITE", sccmSiteId);
                						String auditId = p.getProperty("AuditToken");
                						os.put("AUDIT_TOKEN", auditId);
                					}
                					if (scanAgent.equals("DC Agent")) {
                						scanType = "DC Agent";
                						os.put("ISAGENTSCAN", true);
                					}
                				}
                			}
                			os.put("SCAN_TYPE", scanType);
                			os.put("XML_DOC", doc);
                			// The metadata and the parsed document travel to DiscoverNode through
                			// the shared TaskContext user object, which is replaced for each file.
                			tc.setUserObject(os);
                			dno.discover(tc);
                		}
                		doc = null;
                		System.out.println(scannedXml.getName() + " updated successfully!!!");
                	}
                } catch (Exception e) {
                	// Any exception while processing this file marks it for renaming and records
                	// an audit failure. The loop then continues with the next file.
                	isRenameXML = true;
                	updateScanFails(scannedXml,e.getMessage());
                	e.printStackTrace();
                } finally {
                	if (xmlData != null) {
                		try {
                			xmlData.close();
                		} catch (Exception exception) {
                			exception.printStackTrace();
                		}
                	}
                	if (xmlData1 != null) {
                		try {
                			xmlData1.close();
                		} catch (Exception exception) {
                			exception.printStackTrace();
                		}
                	}
                	try {
                		// A failed file is moved to "Failed_" plus its name in the same folder, so
                		// later runs skip it at the check above.
                		if (isRenameXML && scannedXml != null && xmlFile.indexOf("Failed_") == -1) {
                			File failedXml = new File(SDDataManager.getInstance().getRootDir() + "scannedxmls" + File.separator + "Failed_"+ xmlFile);
                			scannedXml.renameTo(failedXml);
                		}
                		// The original path is deleted for every file processed in this run,
                		// whether it succeeded or failed.
                		if(xmlFile.indexOf("Failed_") == -1){
                			scannedXml.delete();
                		}
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                	// The helpdesk thread-local is cleared after each file, so the next file's
                	// portal context starts fresh.
                	MDHThreadLocal.remove();
                }
            }
        }
        try {
        	if(checkScanXML){
        		int retryCount = 0;
        		// The task polls every 3 seconds, giving up after 200 polls (600 seconds), and
        		// then unregisters the scan either way.
        		while (CommonAssetUtil.getInstance().isOtherChildThreadRunning("XML")) {
        			Thread.sleep(3000);
        			logger.log(Level.INFO, "Scanned XML task is waiting for other child threads to complete.");
        			if (++retryCount == 200) {
        				break;
        			}
        		}
        		logger.log(Level.INFO, "In Scanned XML Thread Completed");        		
        		CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");
        	}
        	else{
        		// When no file was processed, the scan is unregistered without waiting.
        		CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");        		
        	}
        } catch (Exception ex) {
        	logger.log(Level.INFO,"Exception during removeScanDetail In Scanned XML",ex);
        }
        logger.log(Level.INFO, "=================ALL SCANNED XML DATA PROCESSED=============");
    }

    /**
     * Records a failed scan in the audit history of the workstation
     */
    private void updateScanFails(File xmlFile, String errorMessage) {
        try {
            String fileName = xmlFile.getName();
            // Names with exactly three "#__#" parts are read as workstation name, service tag and
            // MAC part. Any other name is looked up by its text before ".xml".
            String[] params = fileName.split("#__#");
            if (params != null) {
                Long wsId = null;
                if (params.length == 3) {
                    String[] tmp = params[2].split("###");
                    int i = 0;
                    for (String mac : tmp) {
                        tmp[i] = tmp[i].replaceAll("__", ":");
                        i++;
                    }
                    // A LinkedHashMap keeps the insertion order of the lookup keys given to
                    // getWorkstationIdToUpdate.
                    HashMap map = new LinkedHashMap();
                    map.put("SERVICETAG", params[1]);
                    map.put("WSNAME", params[0]);
                    map.put("MACADDRESS", params[2]);
                    wsId = AssetUtil.getInstance().getWorkstationIdToUpdate(map);
                } else {
                    // For example, "WS1.xml" looks up "WS1". A name without ".xml" throws, and the
                    // catch below only prints the error.
                    wsId = AssetUtil.getInstance().getWorkstationId(fileName.substring(0, fileName.indexOf(".xml")));
                }
                logger.log(Level.INFO, "WorkstationId to update the error :" + wsId);
                // When no workstation matches, nothing is recorded, and the caller still renames
                // the file.
                if (wsId != null) {
                    DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                    Row audit = new Row("AuditHistory");
                    audit.set("WORKSTATIONID", wsId);
                    audit.set("AUDITTIME", System.currentTimeMillis());
                    audit.set("AUDITSTATUS", "FAILED");
                    // The comment starts with the first "#__#" part of the name, which is the
                    // whole file name when no "#__#" is present.
                    audit.set("COMMENTS", "/"+params[0]+" : [XML Parser error] : "+errorMessage);
                    dObject.addRow(audit);
                    Row auditFail = new Row("AuditFailureInfo");
                    // The failure row takes the AUDITID held by the unsaved audit row, so both
                    // rows are added together in one DataObject.
                    auditFail.set("AUDITID", audit.get("AUDITID"));
                    auditFail.set("ERRORCODE", Integer.valueOf(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PARSING_SCANNED_XML")));
                    dObject.addRow(auditFail);
                    dObject = ResourcesUtil.getInstance().add(dObject);
                    // The audit id is read back from the DataObject returned by add, so the id
                    // used is the one after persistence.
                    Long auditId = (Long) dObject.getFirstRow("AuditHistory").get("AUDITID");
                    dObject = DataAccessUtil.getInstance().get("LastAuditInfo", new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, 0));
                    // The workstation's LastAuditInfo row is pointed at this failed audit when it
                    // exists; otherwise a new row is inserted.
                    if (dObject.containsTable("LastAuditInfo")) {
                        Row row = dObject.getFirstRow("LastAuditInfo");
                        row.set("LAST_AUDITID", auditId);
                        dObject.updateRow(row);
                        ResourcesUtil.getInstance().update(dObject);
                    } else {
                        Row row = new Row("LastAuditInfo");
                        row.set("WORKSTATIONID", wsId);
                        row.set("LAST_AUDITID", auditId);
                        dObject.addRow(row);
                        ResourcesUtil.getInstance().add(dObject);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only printed, so a failed audit record never stops the calling loop.
            e.printStackTrace();
        }
    }

}
