/*
 * Turns the organizational units of a directory domain into an HTML tree of checkboxes for a web
 * page. The constructor keeps the server, domain, credentials, object type and refresh flag.
 * startOUImport checks the domain, asks OUHandler.processOUInfo for the unit list, and passes that
 * list to constructOUTree, which builds nested tables and marks units already imported. A failure
 * is turned into a script snippet that calls a client-side function instead of being thrown.
 * OUImportUpdater and writeToClient form a second path that streams one createNode script per node
 * to printWriter when one is present.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OUImporter {

    private String domainName;
    private String serverName;
    private String userName;
    private String passWord;
    private String objectType;
    private boolean isRefresh;
    private PrintWriter printWriter = null;
    /**
     * True only while writeToClient is writing and flushing.
     */
    private boolean flushing = false;

    private static Logger logger = Logger.getLogger(OUImporter.class.getName());

    public OUImporter(String formDomainName, String formServerName, String formUserName, String formPassWord, String objectTypeArg, boolean formRefresh) {
        this.domainName = formDomainName;
        this.serverName = formServerName;
        this.userName = formUserName;
        this.passWord = formPassWord;
        this.objectType = objectTypeArg;
        this.isRefresh = formRefresh;
    }

    /**
     * Returns the tree HTML, or a script snippet on failure, and never throws. A null or blank
     * domain raises ER_NO_AD_SERVER here so it passes through getErrorOutput like any other
     * ServiceDeskException. Any other exception yields the generic showErrorMsg message. If
     * constructOUTree gives null, an empty string is returned.
     */
    public String startOUImport() {
        String resultHtml = "";
        try {
            boolean nullDC = this.domainName == null;
            boolean emptyDC = ((this.domainName != null) && ("".equals(this.domainName.trim())));

            if (nullDC || emptyDC) {
                ServiceDeskException sde = new ServiceDeskException("ER_NO_AD_SERVER");
                throw sde;
            }

            OUHandler ouHandler = new OUHandler();
            ArrayList ouList = ouHandler.processOUInfo(this.serverName, this.domainName, this.userName, this.passWord, this.objectType, this.isRefresh);
            StringBuffer htmlStr = constructOUTree(ouList);
            if (htmlStr != null) {
                resultHtml = htmlStr.toString();
            }
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "ServiceDesk Exception while Processing Domain OUs : {0}", sde);
           sde.printStackTrace();
            resultHtml = getErrorOutput(sde);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while Processing Domain OUs : {0}", ex);
            ex.printStackTrace();
            String errorMsg = "Exception occurred while enumerating Organizational Units.";
            resultHtml = "<script>" + new JSONObject().put("function", "showErrorMsg").put("message", errorMsg) + "</script>";
        }
        return resultHtml;
    }

    /**
     * Callback that emits each node as a createNode call with displayName, nodeKey, parent,
     * adsPath and isImported. The four strings are quoted by jsString, and the flag is written as
     * true or false.
     */
    class OUImportUpdater implements OUDetailsUpdater {

        @Override
        public void addChildNode(String displayName, String nodeKey, String parent, String adsPath, boolean isImported) {
            String outputData = "<script> createNode(" + jsString(displayName) + ", " + jsString(nodeKey) + " , " + jsString(parent) + ", " + jsString(adsPath) + ", "+isImported+");</script>";           
           writeToClient( outputData );
        }
    }

    /**
     * String.valueOf turns null into the text null before quoting. JSONObject.quote then escapes
     * quotes, backslashes and control characters and wraps the result in double quotes, so each
     * value stays a single JavaScript string literal.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }
    
    /**
     * Flushes each chunk right after writing it so the page receives nodes as they are produced;
     * with no printWriter the data is dropped.
     */
    private void writeToClient( String outputData ) {
        this.flushing = true;
        if ( printWriter != null ) {
            printWriter.write( outputData );
            printWriter.flush(); 
        }
        this.flushing = false;
    }

    /**
     * Chooses the client script for a ServiceDeskException, starting from a generic showErrorMsg
     * output. First, ADUtil maps the exception message to a resource key; if one is found, that
     * text is shown in the current user's locale. Otherwise the numeric error code is turned into
     * a code string. ER_NO_AD_SERVER switches the page to proceedDirectDomainDiscovery, and any
     * other code is shown through getAdventNetErrorMsg. If a lookup throws, the output built so
     * far is returned.
     */
    String getErrorOutput(ServiceDeskException sde) {
        String errorMsg = "Exception occurred while enumerating Organizational Units.";
        
        String outputData = "<script>"+new JSONObject().put("function","showErrorMsg").put("message",errorMsg) + "</script> ";
        try {
            String errorCode = sde.getMessage();
            String sdpErrorCode = ADUtil.getInstance().getErrorMessageKey(errorCode);
            if (sdpErrorCode != null) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                errorMsg = bnd.getString(sdpErrorCode);
               outputData = "<script>" + new JSONObject().put("function","showErrorMsg").put("message", errorMsg) + "</script> ";
            } else {
                String errorCodeMsg = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                if (errorCodeMsg != null) {
                    if (errorCodeMsg.equals("ER_NO_AD_SERVER")) {
                         outputData = "<script>" + new JSONObject().put("function","proceedDirectDomainDiscovery") + "</script>";
                    } else {
                        errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCodeMsg);
                         outputData = "<script>" + new JSONObject().put("function","showErrorMsg").put("message", errorMsg) + "</script>";
                    }
                }
            }
        } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception occured while getting errorstirng for SDException : {0}", sde);            
        }
    return outputData;
    }
    
    
     /**
      * Emits one nested table per node in depth-first order and returns the markup; each list
      * entry must be a Properties object. Above 5000 units, child cells start hidden and expanders
      * use the -p images; otherwise they are shown with the -m images. Each node with children
      * also gets a script holding its child keys, for example {"key":"a","value":["b","c"]}.
      */
     private StringBuffer constructOUTree(ArrayList ouList) throws Exception {
        StringBuffer htmlStr = new StringBuffer();
        int ouCount = 0;
        if (ouList != null) {
            ouCount = ouList.size();
        }
        OUHandler ouHandler = new OUHandler(); 
        TreeNode rootNode = ouHandler.getOUsASTreeNode( ouList );
        // Gathers the ouId of each entry whose isNodeImported is "true" (trimmed, any case) and
        // whose ouId is not blank. A node whose key is in this list is drawn pre-checked.
        ArrayList checkedNodeList = new ArrayList();
        int i = 0, ouListSize = ouList.size();
        for ( i = 0; i < ouListSize; i++) {
            Properties ouProp = (Properties) ouList.get(i);
            String isNodeImported = ouProp.getProperty("isNodeImported");            
            if(isNodeImported != null && "true".equalsIgnoreCase(isNodeImported.trim())) {
                String ouId = ouProp.getProperty("ouId");
                if ( ouId != null && !"".equals(ouId.trim()) ) {
                    checkedNodeList.add(ouId);
                }
            }
        }
        TreeNode thisNode = rootNode;

        String mainKey = "main"; // No I18N
        String nodeKey = thisNode.getNodeKey();
        String rootNodeName = (String) thisNode.getNodeValue();
        String ouName = null; 
        i = 1;
        ArrayList childList = null;
        int childLen = 0;
        
            // walks the tree depth first, opening a nested table per node and closing them on the way back up
            while ( thisNode != null ) {
                boolean isFirstLevel = false;
                ouName = (String) thisNode.getNodeValue();
                nodeKey = thisNode.getNodeKey();
                // isFirstLevel is true for the root and for any node whose name equals the root's,
                // ignoring case. Those nodes get a child cell that is never hidden.
                if (!ouName.equalsIgnoreCase(rootNodeName)) {
                        String parentNodeName = (String) thisNode.getParent().getNodeValue();
                        if (parentNodeName != null && "ROOT_NODE".equalsIgnoreCase(parentNodeName.trim())){
                            
                        }
                } else {
                    isFirstLevel = true;
                }

                htmlStr.append("<table id=\"tn\" cellpadding=\"0\" cellspacing=\"0\">");  // No I18N
                htmlStr.append("<tr align='left'>"); // No I18N
                htmlStr.append("<td width='10'>"); // No I18N
                boolean isLastChild = false;
                // A non-root node counts as the last child when its parent reports no further
                // child. That is asked after the walk obtained this node through the parent's
                // getNextChildNode.
                if ( !thisNode.isRoot() ) {
                        isLastChild = !( thisNode.getParent().hasNextChild() );                   
                }

                // The root always gets m.gif. A non-root node uses a j-prefixed image when it is
                // the last child and a jb-prefixed one otherwise. Leaves get a plain image with no
                // click handler.
                if (thisNode.isRoot()) {
                    htmlStr.append("<img id=\"ceimg_" + nodeKey + "\" src='images/m.gif' class=\"cursorptr\" onClick='ce(\"" + nodeKey + "\");'>");  // No I18N
                } else if (isLastChild) {
                    if (!thisNode.isLeaf()) {
                        if (ouCount > 5000) {
                            htmlStr.append("<img id=\"ceimg_" + nodeKey + "\" src='images/jn-p.gif' class=\"cursorptr\" onClick='ce(\"" + nodeKey + "\");'>");  // No I18N
                        } else {
                            htmlStr.append("<img id=\"ceimg_" + nodeKey + "\" src='images/jn-m.gif' class=\"cursorptr\" onClick='ce(\"" + nodeKey + "\");'>");
                        }

                    } else {
                        htmlStr.append("<img src='images/j.gif' align='center'>");
                    }
                } else if (!thisNode.isLeaf()) {
                    if (ouCount > 5000) {
                        htmlStr.append("<img id=\"ceimg_" + nodeKey + "\" src='images/jb-p.gif' class=\"cursorptr\" onClick='ce(\"" + nodeKey + "\");'>");  // No I18N
                    } else {
                        htmlStr.append("<img id=\"ceimg_" + nodeKey + "\" src='images/jb-m.gif' class=\"cursorptr\" onClick='ce(\"" + nodeKey + "\");'>");
                    }

                } else {
                    htmlStr.append("<img src='images/jb.gif' align='center'>");
                }
                htmlStr.append("</td>");
                htmlStr.append("<td>");  // No I18N

                if (thisNode.isRoot()) {
                    htmlStr.append("<img src='images/rf.gif'>");  // No I18N
                } else {
                    htmlStr.append("<img src='images/f.gif'>");  // No I18N
                }
                // Only pre-checked boxes carry name="selectedOUs"; every box calls gc with its key
                // when clicked.
                if ( checkedNodeList.contains(nodeKey) ) {
                      htmlStr.append("<input type='checkbox'  name=\"selectedOUs\" value='"+nodeKey+"' id='ID_"+nodeKey+"' onClick='gc(\"" + nodeKey + "\");' checked='true'>"); 
                } else {
                    htmlStr.append("<input type='checkbox' id='ID_"+nodeKey+"' value='"+nodeKey+"' onClick='gc(\"" + nodeKey + "\");'>");  // No I18N
                }               
                // The unit name is HTML-encoded before it is added to the page, unlike nodeKey.
                htmlStr.append(XSSEncoder.getInstance().encodeHTML(ouName));
                childLen = 0;
                childList = thisNode.getChildren();
                if (childList != null) {
                    childLen = childList.size();
                }
                if (childLen > 0) {
                    ArrayList<String> childs = new ArrayList<String>();
                    for (int j = 0; j < childLen; j++) {
                        TreeNode childNode = (TreeNode) childList.get(j);
                        childs.add(childNode.getNodeKey());
                   }
                    htmlStr.append("<script>" + new JSONObject().put("key", nodeKey).put("value", childs) + "</script>");  // No I18N
                }
                htmlStr.append("</td>"); // No I18N
                htmlStr.append("</tr>"); // No I18N

                // When this node has further children, a row is opened whose first cell uses
                // jl.gif as its background if the parent also has more children.
                if (thisNode.hasNextChild()) {
                    htmlStr.append("<tr>"); // No I18N

                    boolean nextSibling = false;
                    if(!thisNode.isRoot()){
                        nextSibling = thisNode.getParent().hasNextChild();
                    }

                    if (nextSibling && !thisNode.isRoot()) {
                        htmlStr.append("<td width='10' BACKGROUND='images/jl.gif'>"); // No I18N
                    } else {
                        htmlStr.append("<td>"); // No I18N
                    }

                }
                htmlStr.append("</td>");  // No I18N

                // CE_ followed by the node key names the cell that will hold this node's children.
                // It starts with class hide above 5000 units, except at first level.
                if (!isFirstLevel) {
                    if (ouCount > 5000) {
                        htmlStr.append("<td valign='top' id=CE_" + nodeKey + " class=\"hide\">");  // No I18N
                    } else {
                        htmlStr.append("<td valign='top' id=CE_" + nodeKey + ">");  // No I18N
                    }

                } else {
                    htmlStr.append("<td id=CE_" + nodeKey + " valign='top'>");  // No I18N
                }
                // Descends into the next child if there is one. Otherwise the walk climbs, closing
                // a td, tr and table set for each ancestor with no child left, then closes one
                // more set and moves to the next child of the first ancestor that has one. The
                // walk ends when no ancestor has children left. Example: a leaf A followed by a
                // sibling B closes A's table and continues with B.
                TreeNode childNode = thisNode.getNextChildNode();
                if ( childNode != null ) {
                    thisNode = childNode;
                    continue;
                } else {
                    TreeNode parentNode = thisNode.getParent();
                    while ( (parentNode != null) && (!parentNode.hasNextChild()) ) {
                        parentNode = parentNode.getParent() ;
                        htmlStr.append("</td>"); // No I18N
                        htmlStr.append("</tr>"); // No I18N
                        htmlStr.append("</table>"); // No I18N
                    }
                    if ( parentNode != null && parentNode.hasNextChild() ) {
                        thisNode = parentNode.getNextChildNode();
                        htmlStr.append("</td>"); // No I18N
                        htmlStr.append("</tr>"); // No I18N
                        htmlStr.append("</table>"); // No I18N
                        continue;
                    } else {
                        thisNode = null;
                    }
                }
            }           
        
        return htmlStr ;
    }
}
