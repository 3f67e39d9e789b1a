/*
 * Command-line tool that rebuilds the search index for one module, for all modules or for the
 * admin modules while the server is stopped. main refuses to run on a non-primary load-balanced
 * instance. reIndexData then checks that the web port read from conf/server.xml is free,
 * initializes persistence, reindexes through LuceneIndexUtil and marks the matching LUCENE
 * GlobalConfig flags true. With no argument, it prints a usage list of the available modules
 * instead. reIndexData ends by shutting the database down and calling System.exit(0), so nothing
 * after it runs.
 */
package com.calvodex.servicedesk.lucene.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReIndexData {

	private BufferedWriter logout = null;
	private static final int MAX_COUNT = 3;

	public static void main(String[] args) throws Exception {
		ReIndexData rsdp = new ReIndexData();
		// When the load balancer is enabled, only the primary instance may reindex; a secondary
		// instance just prints a notice.
		if(AELoadbalancerUtil.getInstance().isEnabledFromFile() && !AELoadbalancerUtil.getInstance().isPrimaryFromFile()){
			System.out.println("********************************************************");
			System.out.println("*     reIndexData only perform in Primary Instance     *");
			System.out.println("********************************************************");
		}else{
			// Exactly one argument names a module or the AllModule/AllAdminModule keyword. Any
			// other count takes the warning path, which prints usage.
			if (args.length == 1) {
				rsdp.reIndexData(args[0]);
			} else {
				rsdp.reIndexData("show_warning_message");
				System.out.println("*  For PurchaseOrder Module, use this => Purchase_Order *");
			}
		}
	}

	/**
	 * Reads server.dir/conf/server.xml and returns {scheme, port}. The first Connector whose
	 * scheme is https wins; otherwise the first Connector's port is returned with http. Parse and
	 * read failures are printed and leave the https/443 defaults.
	 */
	public String[] fetchConnectionDetails() {
		String serverHome = System.getProperty("server.dir");
		String filePath = serverHome + File.separator + "conf" + File.separator + "server.xml";
		String[] connectionDetails = new String[2];
		connectionDetails[0] = "https";
		connectionDetails[1] = "443";
		try {
			File f = new File(filePath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
			Document document = docBuilder.parse(f);
			Element rootElement = document.getDocumentElement();
			NodeList conlist = rootElement.getElementsByTagName("Connector");
			Element conElem = null;
			for (int i = 0; i < conlist.getLength(); i++) {
				conElem = (Element) conlist.item(i);
				if ("https".equals(conElem.getAttribute("scheme"))) {
					connectionDetails[0] = "https";
					connectionDetails[1] = conElem.getAttribute("port");
					return connectionDetails;
				}
			}
			conElem = (Element) conlist.item(0);
			connectionDetails[0] = "http";
			connectionDetails[1] = conElem.getAttribute("port");
			return connectionDetails;
		} catch (ParserConfigurationException p) {
			System.out.println("A serious exception while configuring the parser to read the server.xml file in the method fetchConnectionDetails: {0}" + p.getMessage());
		} catch (SAXException s) {
			System.out.println("A SAXException while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + s.getMessage());
		} catch (Exception e) {
			System.out.println("Exception while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + e.getMessage());
		}
		return connectionDetails;
	}

	private void reIndexData(String moduleName) throws Exception {
		String sep = File.separator;
		try {
			SDDataManager.setStandAlone(true);
			SDDataManager.setIsStandaloneLicense(true);
			String[] connectionDetails = this.fetchConnectionDetails();
			// A non-numeric or empty port throws here and lands in the catch below, so no reindex
			// runs.
			int webPort = Integer.parseInt(connectionDetails[1]);

			String confDir = SDDataManager.getInstance().getRootDir() + sep + "conf";

			String msg = "success";

			// Reindexing proceeds only if this process can bind the web port itself, meaning the
			// server is stopped. Persistence is initialized only in that case.
			if (!isServerAlreadyRunning(webPort)) {
				PersistenceInitializer.initialize(confDir);
				boolean allModuleReIndex = "AllModule".equalsIgnoreCase(moduleName);
				boolean allAdminModuleReIndex = "AllAdminModule".equalsIgnoreCase(moduleName);
				if (allModuleReIndex || allAdminModuleReIndex) {
					String input = moduleName;
					
					SchemaBrowserUtil.loadAllDDs();
					DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
					if (allAdminModuleReIndex) {
						// AllAdminModule narrows the module list to rows whose ZSMODULEID is 12.
						Criteria adminModuleCriteria = new Criteria(Column.getColumn("SearchModule", "ZSMODULEID"), 12L, 0);
						dObj = dObj.getDataObject("SearchModule", adminModuleCriteria);
					}
					if (dObj != null && dObj.containsTable("SearchModule")) {
						Iterator<Row> it = dObj.getRows("SearchModule");
						while (it.hasNext()) {
							Row row = (Row) it.next();
							// Each name has directory-traversal characters removed before
							// reindexing. msg is overwritten for each module, so the banner below
							// depends on the last module reindexed.
							moduleName = row.getString("NAME");
							moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
							msg = LuceneIndexUtil.getInstance().reIndexData(moduleName);
						}
					}
					// The keyword the user typed is passed here, because moduleName now holds the
					// last row's name. Only AllModule sets flags there; AllAdminModule matches no
					// branch.
					updateGlobalConfigLuceneEntry(input);
				}
				else{
					SchemaBrowserUtil.loadAllDDs();
					// The placeholder passed from main selects the usage listing instead of a
					// reindex.
					if (!"show_warning_message".equals(moduleName)){
						try {
							msg = LuceneIndexUtil.getInstance().reIndexData(moduleName);
						} catch (Exception e) {
							// A reindex failure is only printed, and the GlobalConfig flag below
							// is still set.
							System.out.println("Exception while reindexing data " +e);
						}
					updateGlobalConfigLuceneEntry(moduleName);
				}else{
					msg = "show_warning_message";
				   }
				}
				if("success".equals(msg)){
					  System.out.println("********************************************************");
					  System.out.println("***** Successfully reindexed the data given module *****");
					  System.out.println("********************************************************");
				}
				// Lists the two keywords first, then each SearchModule name. paddingLength is the
				// longest "To re-index <name>, use the command" text among the module rows. For
				// example, Request gives 36 characters, so the format becomes %-38s and the arrows
				// line up.
				if("show_warning_message".equals(msg)){
				   DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
				   ArrayList<String> commandsList = new ArrayList<>(Arrays.asList("AllModule","AllAdminModule"));
				   // Stays -1 when no module rows exist, giving %-1s, which pads nothing.
				   int paddingLength = -1;
				    System.out.println("********************************************************");
					System.out.println("*  Please Use the correct Syntax. Available modules:   *");
					 if (dObj != null && dObj.containsTable("SearchModule")) {
					      Iterator<Row> it = dObj.getRows("SearchModule");
							while (it.hasNext()) {
								Row row = (Row) it.next();
								moduleName = row.getString("NAME");
								msg = "To re-index "+moduleName+", use the command";
								paddingLength =  Math.max(paddingLength, msg.length());
								commandsList.add(moduleName);
							}
					   }
					for(String command : commandsList){
						msg = "To re-index "+command+", use the command";
						System.out.printf("%-"+(paddingLength + 2)+"s ====> %s%n",msg,command);
					}
				   System.out.println("********************************************************");
				}
			} else {
				System.out.println("*******************************************************");
				System.out.println("* SEVERE : Server is running...please stop the server *");
				System.out.println("*******************************************************");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Unable to Index the data: " + e.getMessage());
			System.out.println(e.getMessage() + "\n");
			return;
		} finally {
			// Cleanup runs on success, on failure and after the early return alike. The writer is
			// closed, the database is shut down, and the JVM exits with status 0 even after an
			// error.
			try {
				if (this.logout != null) {
					this.logout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ConnectionUtil.shutDownDB();
			System.exit(0);
		}
	}

	/**
	 * A negative port counts as in use, so the caller skips reindexing. Otherwise, binding a
	 * ServerSocket succeeds only when nothing holds the port, and any bind failure counts as the
	 * server running.
	 */
	private boolean isServerAlreadyRunning(int portNum) {
		if (portNum < 0) {
			System.out.println("invalid server port number : " + portNum);
			return true;
		} else {
			try {
				ServerSocket sock = new ServerSocket(portNum);
				sock.close();
				return false;
			} catch (Exception ex) {
				System.out.println("Port: " + portNum + " is occupied");
				return true;
			}
		}
	}

	/**
	 * Loads the LUCENE GlobalConfig rows for the five MDH-compatibility parameters and sets
	 * PARAMVALUE to true for the ones the module name maps to. AllModule sets all five; Request,
	 * Solution, Announcement, Asset or Requester (the user parameter) each set one. Other names
	 * change nothing, though the update still runs. Nothing is written when no row matched.
	 */
	private void updateGlobalConfigLuceneEntry(String modulename) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LUCENE", 0, true);
		Criteria reqCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isRequestIndexChangedAsMDHCompatible", 0, true);
		Criteria solutionCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isSolutionIndexChangedAsMDHCompatible", 0, true);
		Criteria announcementCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAnouncementIndexChangedAsMDHCompatible", 0, true);
		Criteria assetCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAssetIndexChangedAsMDHCompatible", 0, true);
		Criteria userCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isUserIndexChangedAsMDHCompatible", 0, true);
		criteria = criteria.and(reqCriteria.or(solutionCriteria).or(announcementCriteria).or(assetCriteria).or(userCriteria));
		DataObject gcDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("GlobalConfig", criteria);
		String paramvalue = "true";
		if (gcDO.containsTable("GlobalConfig")) {
			if ("AllModule".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, reqCriteria, paramvalue);
				updateParamValueColumn(gcDO, solutionCriteria, paramvalue);
				updateParamValueColumn(gcDO, announcementCriteria, paramvalue);
				updateParamValueColumn(gcDO, assetCriteria, paramvalue);
				updateParamValueColumn(gcDO, userCriteria, paramvalue);
			} else if ("Request".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, reqCriteria, paramvalue);
			} else if ("Solution".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, solutionCriteria, paramvalue);
			} else if ("Announcement".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, announcementCriteria, paramvalue);
			} else if ("Asset".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, assetCriteria, paramvalue);
			} else if ("Requester".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, userCriteria, paramvalue);
			}
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(gcDO);
		}
	}

	/**
	 * Sets the value on the row matching cri and marks it updated in DO. The database write
	 * happens only when the caller updates the whole DataObject.
	 */
	private void updateParamValueColumn(DataObject DO, Criteria cri, String value) throws DataAccessException {
		Row gcRow = DO.getRow("GlobalConfig", cri);
		gcRow.set("PARAMVALUE", value);
		DO.updateRow(gcRow);
	}


}
