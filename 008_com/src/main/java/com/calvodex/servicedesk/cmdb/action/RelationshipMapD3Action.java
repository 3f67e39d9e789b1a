/*
 * Serves the relationship map for CMDB configuration items: after checking the EnableCMDB role
 * and, under restricted access, per-CI visibility, it either forwards to the map page, writes view
 * or relationship data as JSON, or exports a client-supplied SVG as a PNG or PDF download. Export
 * decodes the Base64 SVG, rewrites image links, prepends a header band, renders PNG with Batik and
 * optionally wraps that PNG in a one-page PDF. The bnd field is set by execute and read by
 * convertToPng, so a header can only be built after execute has run. The JSON branches write the
 * response themselves and return null; other paths return a Struts forward.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;


public final class RelationshipMapD3Action extends Action {
    
    /**
     * Reassigned at the start of every execute call from the current request; convertToPng reads
     * it for header labels and would throw a NullPointerException if called before any execute.
     */
    SDResourceBundle bnd=null;
    private Logger logger = Logger.getLogger(RelationshipMapD3Action.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, 
    		                     HttpServletRequest request,  HttpServletResponse response) throws Exception {
    	String operation = (String) request.getParameter("operation");
    	String forward = "d3view";
    	bnd=new SDResourceBundle(request);
    	Long userId = (Long) request.getSession().getAttribute("userID");
    	if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB", userId)) {
			return mapping.findForward("AuthError");
		}
    	String ciidStr = request.getParameter("ciId");
    	// The per-CI check runs only when a ciId is given and restricted access is on; otherwise
    	// the role check alone admits the user. This block sits outside the try, so a non-numeric
    	// ciId throws NumberFormatException out of execute.
    	if(ciidStr != null && !"".equals(ciidStr) && ServiceDeskUtil.getInstance().isRestrictedAccess()){
			// uID is a user tied to the CI; when that user is a portal technician, sharing at
			// least one site with the current user is enough to view.
			Object uID = CMDBUtil.getInstance().getUserId(new Long(ciidStr));
			Boolean isUserAllowedToView = false;
			if (uID != null) {
				if(MDHUsers.getInstance().isPortalTechnician(new Long(uID.toString()))) {
					Vector<Long>siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
					Vector<Long>userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(new Long(uID.toString()));
					// Keeps only sites common to both users, e.g. [1,2,3] and [3,4] leave [3],
					// which is non-empty, so viewing is allowed.
					siteIDs.retainAll(userSites);
					if(siteIDs.isEmpty()) {
						isUserAllowedToView = false;
					} else {
						isUserAllowedToView = true;
					}
					// With no shared site, the CI-level permission decides instead.
					if(!isUserAllowedToView)
					{
						isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
					}
				} else {
					isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
				}
			} else {
				isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
			}
			if(!isUserAllowedToView){
			return mapping.findForward("AuthError");
			}
		}
    	request.setAttribute("tabName", bnd.getString("sdp.header.cmdb"));
    	// Defaults to false; only the page path with no ciId sets it to true.
    	request.setAttribute("isNewView", false);

		// showRelD3 is handled exactly like a missing operation, so it renders the map page.
		if(operation!= null && "showRelD3".equals(operation)){
		   operation = null;
		}
		try {
    	// The page path writes nothing itself; it only sets request attributes for the d3view
    	// forward.
    	if (operation == null) {
    		forward = "d3view";
    		Long viewId = null;
    		String ciIdStr = request.getParameter("ciId");
    		if (ciIdStr == null || ciIdStr.equals("")) {
    			request.setAttribute("isNewView", true); //Brand new view
    		} else {
    			Long ciId = Long.parseLong(ciIdStr);
    			request.setAttribute("ciId", ciId);
    			if (request.getParameter("viewId") != null && !request.getParameter("viewId").equals("")) {
    				viewId = Long.parseLong(request.getParameter("viewId"));
    			}

    			// A saved view needs both a ciId and a viewId; without a viewId, no viewId or
    			// editable attribute is set.
    			if (viewId != null) { //Saved view
    				if(BusinessViewUtil.getInstance().isAllowed(userId, viewId)) {
    					request.setAttribute("viewId", viewId);
    				} else {
    					forward = "AuthError";
    				}
    				if (BusinessViewUtil.getInstance().isEditable(userId,viewId) ) {
    					request.setAttribute("editable", "true");
    				} else {
    					request.setAttribute("editable", "false");
    				}
    			}
    		}	
    	}
    	else{		
    		if(operation.equals("getData")) {
        		JSONObject viewData = null;
        		// A viewId loads a stored view; without one, the graph is built live from ciId.
        		// When the view is not allowed, viewData stays null, so nothing is written and the
        		// response body is empty.
        		if (request.getParameter("viewId") != null && !request.getParameter("viewId").equals("")) {
        			Long viewId = Long.parseLong(request.getParameter("viewId"));
        			if(BusinessViewUtil.getInstance().isAllowed(userId, viewId)) {
        				viewData = BusinessViewUtil.getInstance().loadView(viewId);
        			} else {
        				forward = "AuthError";
        			}
        		} else {
        			Long ciId = Long.parseLong(request.getParameter("ciId"));
            		String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
            		viewData = getData(ciId, alreadyConnectedCIS, false, userId);		
        		}
        		// Views the user may open are sent alongside the data, so the client can list
        		// them.
        		JSONArray listOfViews = (JSONArray)BusinessViewUtil.getInstance().getUserPermittedViews(userId, null);
        		if (viewData != null) {
        			JSONObject data = new JSONObject();
        			data.put("viewData", viewData);
        			data.put("listOfViews", listOfViews);
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("application/json");
            		response.getWriter().write(data.toString());
            	}            	
            	return null;
        	}		
        	else if(operation.equals("getRelatedCIData")) {
        		Long ciId = Long.parseLong(request.getParameter("ciId"));
        		String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
        		JSONObject data = getData(ciId, alreadyConnectedCIS, true, userId);		
        		if (data != null) {
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("application/json");
            		response.getWriter().write(data.toString());
            	}            		
            	return null;
    		}
        	else if(operation.equals("export")) {
        		Long ciId = Long.parseLong(request.getParameter("ciId"));

        		Calendar cal = Calendar.getInstance();
        		// Formatted for the user and reused both in the header band and in the download
        		// file name.
        		String date = ServiceDeskUtil.getTimeAsString(userId, cal.getTimeInMillis(), "-");
        		
        		//send exportedBy and managedBy details
        		String exportedBy = ServiceDeskUtil.getInstance().getUserName(userId);
        		JSONObject ownerDetails = BusinessViewUtil.getInstance().getOwnerDetails(ciId);
        		String managedBy = "-";
        		if (ownerDetails.has("name")) {
        			managedBy = (String)ownerDetails.getString("name");
        		}
        		
        		String datauri = request.getParameter("datauri");
        		// A missing or non-numeric size throws here; the outer catch logs it and the
        		// d3view forward is returned.
        		Float imageWidth = Float.parseFloat(request.getParameter("imageWidth"));
        		Float imageHeight = Float.parseFloat(request.getParameter("imageHeight"));

        		// Any exportType other than pdf, in any letter case, yields png; a missing
        		// exportType throws a NullPointerException that the outer catch logs.
        		String fileType = request.getParameter("exportType").toLowerCase().equals("pdf") ? "pdf" : "png";
        		String fileName = request.getParameter("exportFileName");
                // An absent or empty name falls back to "Business View".
                fileName = ((fileName != null && !fileName.equals("")) ? fileName : "Business View");
        		
        		JSONObject headerData = new JSONObject();
        		headerData.put("date", date);
            	headerData.put("exportedBy", exportedBy);
            	headerData.put("managedBy", managedBy);
            	headerData.put("title", fileName);
            	
            	byte [] imageBytes;
            	if (fileType.equals("png")) {
            		ByteArrayOutputStream image = convertToPng(datauri, imageWidth, headerData);
            		imageBytes = image.toByteArray();
					response.setHeader("Content-type", "image/png");
            	} else {
            		// PDF export still renders the PNG first and then embeds those bytes in a PDF
            		// page.
            		ByteArrayOutputStream image = convertToPng(datauri, imageWidth, headerData);
            		ByteArrayOutputStream pdf = convertToPdf(image.toByteArray(), imageWidth, imageHeight);
            		imageBytes = pdf.toByteArray();
					response.setHeader("Content-type", "application/pdf");
            	}
            	// The length is known up front because the whole file is already in memory.
            	response.setContentLength(imageBytes.length);
            	// strip characters that could break out of the header value
            	response.setHeader("Content-disposition", "attachment; filename=\""+ fileName.replaceAll("[\\r\\n\"]", "") +"_"+date+"."+fileType+"\"");
				response.setHeader("Pragma", "public"); 
				response.setHeader("Cache-Control", "max-age=0");
	    		OutputStream outi = response.getOutputStream();
	    		outi.write(imageBytes);
	    		outi.close();
        	}
    	}
		} catch (Exception e) {
			// Failures are logged at INFO with the operation name, and the request still reaches
			// the forward below.
			logger.log(Level.INFO, "BusinessView operation failed : "+operation+" Exception ",e);
		}
    	return mapping.findForward(forward);
    }

	/**
	 * Builds the map data by splitting the comma-separated ids, asking CMDBXmlUtil for the
	 * relationship JSON (which holds a "nodes" array) and, unless onlyRelatedCIs is set, appending
	 * the base CI as one more node and adding its name as baseCIName. With 3 related nodes, the
	 * base CI gets hasChildren and expanded set to true, and nodes grows to 4.
	 */
	private JSONObject getData(Long ciId, String alreadyConnectedCIS, Boolean onlyRelatedCIs, Long userId) throws Exception {
		
		// Starts empty, so the callee gets a non-null vector even when no ids were sent.
		Vector alreadyMappedCIs = new Vector();
		if (alreadyConnectedCIS != null && !alreadyConnectedCIS.equals("")) {
			StringUtil strUtil = new StringUtil();
			alreadyMappedCIs = (Vector)strUtil.makeVector(alreadyConnectedCIS,",");		
		}
		
		JSONObject data = CMDBXmlUtil.getInstance().getCIRelationshipDetailsAsJSON(ciId, alreadyMappedCIs, userId);
    	if (!onlyRelatedCIs) {
    		JSONObject baseCI = CMDBXmlUtil.getInstance().getCIDetails(ciId);
        	// Checked before the base CI is appended, so the count covers only related nodes.
        	if (data.getJSONArray("nodes").length() > 0) {
        		baseCI.put("hasChildren", true);
        		baseCI.put("expanded", true);
        	}
        	else {
        		baseCI.put("hasChildren", false);
        	}
        	data.put("baseCIName", baseCI.get("name"));
        	data.getJSONArray("nodes").put(baseCI);
    	}
    	
		return data;
	}
	public ByteArrayOutputStream convertToPng(String svg, Float imageWidth, JSONObject headerData) throws TranscoderException, IOException, Exception {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
		// instead of failing on them.
		byte[] image = java.util.Base64.getMimeDecoder().decode(svg);
		ByteArrayInputStream imageStream=new ByteArrayInputStream(image);
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setIgnoringElementContentWhitespace(true);
		docBuilderFactory.setIgnoringComments(false);
		DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docBuilderFactory);
		Document doc  = docBuilder.parse(imageStream);
		// Runs before the header is added; it throws if any image points outside custom images,
		// which aborts the export.
		modifyDataURL(doc);
		Element root = doc.getDocumentElement();
	    
	    // Elements created in the SVG namespace are drawn by Batik; elements outside it would not
	    // be.
	    String svgNS = "http://www.w3.org/2000/svg";

	    //create the image header nodes with metadata
	    Element header = doc.createElementNS(svgNS,"g");
	    
	    // A full-width band 60 units tall; both text rows, at y 20 and 40, fall inside it.
	    Element titleBg = doc.createElementNS(svgNS,"rect");
	    titleBg.setAttribute("width", imageWidth.toString());
	    titleBg.setAttribute("height", "60");
	    titleBg.setAttribute("fill", "#eaeaea");
		
		Element titleNode = doc.createElementNS(svgNS, "text");
		titleNode.setAttribute("x","10");
		titleNode.setAttribute("y","20");
		String titleString = bnd.getString("ae.cmdb.businessview.header")+": "+ headerData.getString("title");
		Text titleText = doc.createTextNode(titleString);
		titleNode.appendChild(titleText);
		
		Element timeNode = doc.createElementNS(svgNS, "text");
		timeNode.setAttribute("x","10");
		timeNode.setAttribute("y","40");
		String timeString = bnd.getString("ae.cmdb.businessview.createdat") +": "+ headerData.getString("date");
		Text timeText = doc.createTextNode(timeString);
		timeNode.appendChild(timeText);
		
		Element managedByNode = doc.createElementNS(svgNS, "text");
		// Right-aligned by text-anchor end, 20 units from the right edge; a width of 800 gives x
		// "780.0".
		managedByNode.setAttribute("x",new Float(imageWidth-20).toString());
		managedByNode.setAttribute("y","20");
		managedByNode.setAttribute("text-anchor","end");
		String managedByString = bnd.getString("ae.cmdb.itServ.manageBy") + ": " + headerData.getString("managedBy");
		Text managedBytext = doc.createTextNode(managedByString);
		managedByNode.appendChild(managedBytext);
		
		Element exportedByNode = doc.createElementNS(svgNS, "text");
		exportedByNode.setAttribute("x",new Float(imageWidth-20).toString());
		exportedByNode.setAttribute("y","40");
		exportedByNode.setAttribute("text-anchor","end");
		String exportedByString = bnd.getString("ae.cmdb.businessview.exportedby") + ": " + headerData.getString("exportedBy");
		Text exportedByText = doc.createTextNode(exportedByString);
		exportedByNode.appendChild(exportedByText);
		
		header.appendChild(titleBg);
		header.appendChild(titleNode);
		header.appendChild(timeNode);
		header.appendChild(managedByNode);
		header.appendChild(exportedByNode);
		
		//Insert the metadata the beginning of the chart
		Node firstChild = root.getFirstChild();
		// As the first child it is painted first, beneath the chart; if the root has no children,
		// firstChild is null and insertBefore appends instead.
		root.insertBefore(header, firstChild);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The DOM is serialised to bytes because the transcoder below reads its input from a
        // stream.
        Source xmlSource = new DOMSource(doc);
        Result outputTarget = new StreamResult(outputStream);
        TransformerFactory tf = TransformerFactory.newInstance();
        // Empty values turn off access to external DTDs and stylesheets during the transform.
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = tf.newTransformer();
        transformer.transform(xmlSource, outputTarget);
        transformer.setOutputProperty("indent", "yes");
		
		java.io.InputStream processedInputStream = new ByteArrayInputStream(outputStream.toByteArray());
		ByteArrayOutputStream resultByteStream= new ByteArrayOutputStream();
		TranscoderInput transcoderInput = new TranscoderInput(processedInputStream);
		TranscoderOutput transcoderOutput = new TranscoderOutput(resultByteStream);
		PNGTranscoder pngTranscoder = new PNGTranscoder();
		// Applies the map stylesheet resource during rendering, and a white background so
		// transparent areas come out white.
		pngTranscoder.addTranscodingHint(ImageTranscoder.KEY_ALTERNATE_STYLESHEET, "/svgrelationshipmap.css");
		pngTranscoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.white);
		pngTranscoder.transcode(transcoderInput, transcoderOutput);
		resultByteStream.flush(); 
		return resultByteStream;
	}
	
	/**
	 * Every image element must have an xlink:href containing /custom/customimages/ and a non-blank
	 * name after the last "customimages/", or the export fails. Each href is rewritten to this
	 * server on localhost with the request scheme and port, so Batik loads the image locally. For
	 * .../custom/customimages/a/logo.png, the file name is "a/logo.png".
	 */
	private void modifyDataURL(Document doc) throws Exception{
		NodeList nodeList = doc.getElementsByTagName("image");
		for(int i=0;i<nodeList.getLength();i++){
			Element element  = (Element)nodeList.item(i);
			String url = element.getAttribute("xlink:href");
			if(!url.contains("/custom/customimages/")){
				throw new Exception("Invalid Input");
			}
			String fileName = url.substring(url.lastIndexOf("customimages/")+"customimages/".length());
			// substring never returns null; the trim check rejects an href that ends right after
			// "customimages/".
			if(fileName == null || "".equals(fileName.trim()))
			{
				throw new Exception("Invalid Input");
			}
			element.setAttribute("xlink:href", (SDClientUtil.getRequestScheme()+"://localhost:"+ ServiceDeskUtil.getInstance().getPort()) + "/custom/customimages/"+ fileName);
		}
	}

	/**
	 * Makes a single page 40 units larger than the image in each dimension, so an 800 by 600 image
	 * gets an 840 by 640 page. scaleToFit keeps the aspect ratio within the width and height
	 * given.
	 */
	private ByteArrayOutputStream convertToPdf(byte[] image, Float imageWidth, Float imageHeight) throws  Exception {
		ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
		com.lowagie.text.Document document = new com.lowagie.text.Document();
		com.lowagie.text.Rectangle size = new com.lowagie.text.Rectangle(imageWidth+40, imageHeight+40);
		document.setPageSize(size);
		// The writer must be attached before open so the document streams into pdfStream.
		PdfWriter.getInstance(document, pdfStream);
		
        Image pdfImage = Image.getInstance(image);
        pdfImage.scaleToFit(imageWidth, imageHeight);
        pdfImage.setDpi(300, 300);
        
        document.open();
        document.add(pdfImage);
        // The PDF bytes are complete only after close, which is why the stream is returned after
        // it.
        document.close();
        
        return pdfStream;
	}

}
