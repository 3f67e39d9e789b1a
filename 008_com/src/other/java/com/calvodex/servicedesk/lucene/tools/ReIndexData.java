/*
 * A command-line tool that rebuilds the Lucene search index for one module, or for every
 * configured search module, while the server is stopped. main passes its single argument to
 * reIndexData, which reads the web port from conf/server.xml via fetchConnectionDetails and checks
 * with isServerAlreadyRunning that the port can be bound. It then initializes persistence,
 * reindexes, and sets the matching LUCENE flags in GlobalConfig through
 * updateGlobalConfigLuceneEntry. On every path the finally block shuts down the database and exits
 * the JVM.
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
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.net.ServerSocket;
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
    static int currentCount = 0;
    private static final int MAX_COUNT = 3;

    /**
     * Exactly one argument, a module name or AllModule, is required; any other count prints the
     * usage banner and returns without touching the database.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 1) {
            ReIndexData rsdp = new ReIndexData();
            rsdp.reIndexData(args[0]);
        } else {
            System.out.println("********************************************************");
            System.out.println("*  Please Use the correct Syntax. Available modules:   *");
            System.out.println("*  For Request Module, use this      => Request        *");
            System.out.println("*  For Solution Module, use this     => Solution       *");
            System.out.println("*  For Project Module, use this      => Project       *");
            System.out.println("*  For Announcement Module, use this => Announcement   *");
            System.out.println("*  For All Modules, use this         => AllModule      *");
            System.out.println("********************************************************");
        }
    }

    public ReIndexData() {
    }

    /**
     * Returns {scheme, port} for the local server, starting from https and 443, preferring the
     * first Connector whose scheme attribute is https and otherwise using http with the first
     * Connector's port; a parse failure returns the starting values.
     */
    public String[] fetchConnectionDetails(){
        String serverHome = System.getProperty("server.dir");
        String filePath = serverHome + File.separator + "conf" + File.separator + "server.xml";
        String[] connectionDetails = new String[2];
        connectionDetails[0] = "https";
        connectionDetails[1] = "443";
        try {
            File f = new File(filePath);
            //Parser configuration
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
            //Parsing
            Document document = docBuilder.parse(f);
            Element rootElement = document.getDocumentElement();
            NodeList conlist = rootElement.getElementsByTagName("Connector");
            Element conElem = null;
            for (int i = 0; i < conlist.getLength(); i++) {
                conElem = (Element) conlist.item(i);
                // Example: with Connectors for http on 8080 and https on 8443, the loop returns
                // {https, 8443} whatever their order in the file.
                if ("https".equals(conElem.getAttribute("scheme"))) {
                    connectionDetails[0] = "https";
                    connectionDetails[1] = conElem.getAttribute("port");
                    return connectionDetails;
                }
            }
            // With no Connector elements at all, item(0) is null, the port lookup throws, the
            // generic handler catches it and the caller receives {http, 443}.
            conElem = (Element) conlist.item(0);
            connectionDetails[0] = "http";
            connectionDetails[1] = conElem.getAttribute("port");
        } catch (ParserConfigurationException p) {
            System.out.println("A serious exception while configuring the parser to read the server.xml file in the method fetchConnectionDetails: {0}" + p.getMessage());
        } catch (SAXException s) {
            System.out.println("A SAXException while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + s.getMessage());
        } catch (Exception e) {
            System.out.println("Exception while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + e.getMessage());
        }
        return connectionDetails;
    }

    /**
     * The port check runs before PersistenceInitializer.initialize, so nothing is initialized
     * while another process holds the port, and the data dictionaries are loaded before any
     * reindex call.
     */
    private void reIndexData(String moduleName) throws Exception
    {

        String sep = File.separator;
        try
        {
            SDDataManager.setStandAlone(true);

        String[] connectionDetails=fetchConnectionDetails();
        String requestScheme= connectionDetails[0];
        // A non-numeric port attribute, including the empty string DOM returns for a Connector
        // without a port, throws NumberFormatException here and is reported by the catch below.
        int webPort = Integer.parseInt(connectionDetails[1]);
        String confDir = SDDataManager.getInstance().getRootDir()+sep+"conf";
        String urlStr = requestScheme+"://localhost:";
        urlStr = urlStr+webPort;


        // A port that cannot be bound is taken as a running server, and then only the warning
        // banner is printed.
        if(!isServerAlreadyRunning(webPort))
            {
            PersistenceInitializer.initialize(confDir);
                if(moduleName.equalsIgnoreCase("AllModule")){
                    // The argument is kept in input because moduleName is overwritten with each
                    // row's NAME inside the loop, and GlobalConfig must still be updated for
                    // AllModule.
                    String input = moduleName;
                    SchemaBrowserUtil.loadAllDDs();
                    DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
                    if (dObj != null && dObj.containsTable("SearchModule")) {
                        Row row = null;
                        Iterator it = dObj.getRows("SearchModule");
                        while (it.hasNext()) {
                            row = (Row) it.next();
                            moduleName = (String) row.get("NAME");
                            LuceneIndexUtil.getInstance().reIndexData(moduleName);
                            System.out.println("********************************************************");
                            System.out.println("***** Successfully reindexed the data given module *****");
                            System.out.println("********************************************************");
                        }
                    // Reached only when SearchModule rows were fetched; otherwise AllModule ends
                    // without changing GlobalConfig.
                    updateGlobalConfigLuceneEntry(input);
                    }
                }
                else{
                    SchemaBrowserUtil.loadAllDDs();
                    LuceneIndexUtil.getInstance().reIndexData(moduleName);
                    System.out.println("********************************************************");
                    System.out.println("***** Successfully reindexed the data given module *****");
                    System.out.println("********************************************************");
                    // Runs only if reIndexData returned without an exception, so a failed reindex
                    // leaves the flag untouched.
                    updateGlobalConfigLuceneEntry(moduleName);
                }
            }
            else
            {
                System.out.println("*******************************************************");
                System.out.println("* SEVERE : Server is running...please stop the server *");
                System.out.println("*******************************************************");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Unable to Index the data: " + e.getMessage());
            System.out.println(e.getMessage() + "\n");
            // The return still runs the finally block, which ends the process.
            return;
        }
        finally {
            try {
                if (logout != null) {
                    logout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ConnectionUtil.shutDownDB();
            // Exit status is 0 on every path, including the server-running and failure cases.
            System.exit(0);
        }
    }

    // Find if the server is already running

    private boolean isServerAlreadyRunning(int portNum) {
        // A negative port counts as occupied, so reIndexData takes the server-running branch and
        // reindexes nothing.
        if (portNum < 0) {
            System.out.println("invalid server port number : " + portNum);
            return true;
        }
        try {
            // Binding a ServerSocket and closing it at once is the probe: success means the port
            // is free, and any exception counts as a running server.
            ServerSocket sock = new ServerSocket(portNum);
            sock.close();
            return false;
        } catch (Exception ex) {
            System.out.println("Port: " + portNum + " is occupied");
            return true;
        }
    }

    /**
     * Sets PARAMVALUE to true for the LUCENE flags that match the module: Request, Solution and
     * Announcement each set their own flag and AllModule sets all three. Other names such as
     * Project set none, yet the fetched rows are still passed to update.
     */
    private void updateGlobalConfigLuceneEntry(String modulename) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LUCENE", 0, true);
        Criteria reqCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isRequestIndexChangedAsMDHCompatible", 0, true);
        Criteria solutionCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isSolutionIndexChangedAsMDHCompatible", 0, true);
        Criteria announcementCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAnouncementIndexChangedAsMDHCompatible", 0, true);
        // CATEGORY must be LUCENE and PARAMETER any one of the three flag names, so one read
        // fetches every row this method may change.
        criteria = criteria.and(reqCriteria.or(solutionCriteria).or(announcementCriteria));
        DataObject gcDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("GlobalConfig", criteria);
        String paramvalue = "true";
        // If no GlobalConfig rows were fetched, nothing is written.
        if (gcDO.containsTable("GlobalConfig")) {
            if ("Request".equalsIgnoreCase(modulename) || "AllModule".equalsIgnoreCase(modulename)) {
                updateParamValueColumn(gcDO, reqCriteria, paramvalue);
            }
            if ("Solution".equalsIgnoreCase(modulename) || "AllModule".equalsIgnoreCase(modulename)) {
                updateParamValueColumn(gcDO, solutionCriteria, paramvalue);
            }
            if ("Announcement".equalsIgnoreCase(modulename) || "AllModule".equalsIgnoreCase(modulename)) {
                updateParamValueColumn(gcDO, announcementCriteria, paramvalue);
            }
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(gcDO);
        }
    }
        /**
         * Edits the row inside the given data object only; the caller writes the data object back
         * once after every flag is set.
         */
        private void updateParamValueColumn(DataObject dataObject, Criteria cri,String value) throws DataAccessException{
        Row gcRow = dataObject.getRow("GlobalConfig", cri);
        gcRow.set("PARAMVALUE", value);
        dataObject.updateRow(gcRow);
    }
}
