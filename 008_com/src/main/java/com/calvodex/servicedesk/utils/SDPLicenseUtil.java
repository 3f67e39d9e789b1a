/*
 * Finds an uploaded license file under the server's licenses directory and, when it is a combined
 * MELicense bundle, splits out the per-product sections. getServerHome supplies the base directory
 * and parseXMLContent turns the file text into a DOM. getLicenseLocation reads the file and checks
 * the root tag. For each AdventNetLicense element it writes a single-root XML file and passes
 * Desktop Central details to DCBundlingUtil. It returns the path of the license to use next.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SDPLicenseUtil {
    private static Logger logger = Logger.getLogger(SDPLicenseUtil.class.getName());

    /**
     * The server.home system property wins; without it the parent of the user directory is used.
     */
    private static String getServerHome() {
        String serverHome = System.getProperty("server.home") ;
        if (serverHome == null) {
            serverHome = ResourcesUtil.getUserDir() + File.separator + "..";
        }
        return serverHome;
    }
    /**
     * The text is encoded as UTF-8 bytes and parsed with the builder from SecurityUtil.
     */
    private static Document parseXMLContent(String xmlContent) throws SAXException, IOException {
        Document document = null;

        InputStream stream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
        document = SecurityUtil.getDocumentBuilder().parse(stream);
        return document;
    }


    /**
     * The file name is stripped of directory traversal characters before being joined to the
     * licenses directory. On any error the trace is printed and the path as computed so far is
     * returned.
     */
    public static String getLicenseLocation(HttpServletRequest request, String filestring) throws Exception{

        String serverHome = SDPLicenseUtil.getServerHome() + File.separator + "licenses";
        filestring= com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(filestring);
        String registered_license_dir = serverHome + File.separator + filestring;
        try {
             Document doc;
            org.w3c.dom.Element rootNode ;
            // OPen the licence file as an xml document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The lines are joined without line breaks before parsing.
            StringBuilder builder = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(registered_license_dir)))) {
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
            }

            doc = parseXMLContent(builder.toString());


            rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();

            // Get the first root element by MELicense
            if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) {

                NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
                logger.log(Level.WARNING,"Product Name Tag : "+productTag.toString());
                // Get the transformer factory
                Transformer tf = TransformerFactory.newInstance().newTransformer();

                rootNode.getElementsByTagName("Product");
                // The temp_license directory is created if it does not exist yet, since the
                // product files below are written into it.
                String dcLicenseDir = serverHome+File.separator+"temp_license";
                File dcLicenseDirFile = new File(dcLicenseDir);
                if(!dcLicenseDirFile.isDirectory()) {
                    dcLicenseDirFile.mkdir();
                }
                // After the loop this map is handed to applyLicenseDependentPluginServers, even
                // when no Desktop Central product was found and it is empty.
                HashMap map = new HashMap();
                for (int j = 0; j < productTag.getLength(); j++) {

                    // Each product has its own try, so one failing product is printed and the rest
                    // are still handled.
                    try {
                        // A fresh document per product gives each output file exactly one root:
                        // the imported product element.
                        Document doc1 = db.newDocument();

                        Element productN = (Element) productTag.item(j);
                        String productName1 = productN.getAttribute("name");
                        logger.log(Level.WARNING,"product name is:"+productName1);

                        // Product names are matched case-insensitively; the Desktop Central
                        // section goes to DCCommonUtil.DC_LICENSE_FILE and is recorded under
                        // "DesktopCentral".
                        if (productName1.equalsIgnoreCase("CalvoDex Desktop Central")) { //No I18N
                            File licFile = new File(DCCommonUtil.DC_LICENSE_FILE);
                            licFile .createNewFile();
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1), stResult);
                            Properties prop = new Properties();
                            prop.setProperty("service-name","DesktopCentral");
                            prop.setProperty("product-name",productName1);
                            prop.setProperty("productCode", "DCEE");
                            map.put("DesktopCentral", prop);
                        }
                        if (productName1.equalsIgnoreCase("AdventNet CalvoDex ServiceDesk Plus")) {

                            // ServiceDesk Plus and AssetExplorer both write
                            // temp_license/servicedeskplus.xml, so if both appear, the later
                            // element in document order is the one left on disk.
                            File licFile = new File(serverHome+ File.separator + "temp_license" + File.separator + "servicedeskplus.xml");
                            licFile .createNewFile();
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1), stResult);

                            // The returned path now points at the extracted product file, not the
                            // uploaded bundle.
                            registered_license_dir = licFile.toString();
                        }

                        if (productName1.equalsIgnoreCase("AdventNet CalvoDex AssetExplorer")) {

                            File licFile = new File(serverHome+ File.separator + "temp_license" + File.separator + "servicedeskplus.xml");
                            licFile .createNewFile();
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1), stResult);

                            registered_license_dir = licFile.toString();

                        }


                    }catch(Exception ex){
                        ex.printStackTrace();
                    }


                }           DCBundlingUtil.getInstance().applyLicenseDependentPluginServers(request,map);
            }

        }catch(Exception e){
            e.printStackTrace();
        }


    // Either the sanitized uploaded path or the extracted servicedeskplus.xml path is returned.
    return registered_license_dir;
    }
}
