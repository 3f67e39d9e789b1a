/*
 * Rewrites and inspects img elements in HTML content with Jsoup. The main path,
 * processInlineMediaUrls, strips query strings from inline image and video URLs and saves each
 * key= value under its stripped path in a caller map. It also records each kept image path with
 * its video path in a second caller map, and returns the rewritten string. processInlineMediaUrls
 * and fixImageUrls edit by text replacement on the content string; removeImageAPIURLs and
 * disableClickableActionForAnchorTag return the re-serialized parsed document.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.common.util.JsoupUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

	private static final Logger LOGGER = Logger.getLogger(HtmlParser.class.getName());
	
	private static HtmlParser parser = null;
	
	/**
	 * Builds a new HtmlParser on every call and overwrites the static field with it, so two calls
	 * return different instances.
	 */
	public static HtmlParser getInstance() throws Exception {
		parser = new HtmlParser();
		return parser;
	}
	
	/**
	 * Both maps are filled in place: inlineURLs gets image path to video path (the video may be
	 * null), imgSrcVsToken gets bare path to key value. Tags are found by parsing, but each change
	 * is a plain string replace over the whole content, so every identical URL in the text changes
	 * at once.
	 */
	public String processInlineMediaUrls(String content, Map<String, String> inlineURLs, Map<String, String> imgSrcVsToken) throws Exception {

		Document htmlDoc = Jsoup.parse(content);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		for (Element image  : imageElements) {
		        // Keeps src only when it starts with /api/v3/ or /inlineimages/ and is not under
		        // /inlineimages/ze/; anything else, including absolute URLs, leaves imageSrc null
		        // for the URL branch below.
		        String imageSrc = (!image.attr("src").startsWith("/api/v3/") && !image.attr("src").startsWith("/inlineimages/")) || image.attr("src").startsWith("/inlineimages/ze/") ? null : image.attr("src");
		        String videoSrc = image.attr("data-video-id").startsWith("/api/v3/")?image.attr("data-video-id"):null;
				
				// Example: src /api/v3/requests/5/img.png?key=ab12&x=1 gives the query
				// key=ab12&x=1, the path /api/v3/requests/5/img.png and the token ab12, and each
				// copy of the full src in content becomes the bare path.
				if(StringUtils.isNotEmpty(imageSrc) && imageSrc.contains("?")) {
					String query = imageSrc.substring(imageSrc.indexOf("?")+1);
					String imageSrcCopy = imageSrc;
					imageSrc = StringUtils.replace(imageSrc, imageSrc.substring(imageSrc.indexOf("?")), "");
					
					// The value runs from just after key= to the next & or the end of the query;
					// with no key= the query is still stripped but no token is stored.
					int keyIndex = query.indexOf("key=");
                    if (keyIndex != -1) {
                        int valueStart = keyIndex + 4;
                        int valueEnd = query.indexOf("&", valueStart);
                        String keyValue;
                        if (valueEnd == -1) {
                            keyValue = query.substring(valueStart);
                        } else {
                            keyValue = query.substring(valueStart, valueEnd);
                        }
                        imgSrcVsToken.put(imageSrc, keyValue);
                    }
                    
					content = StringUtils.replace(content,imageSrcCopy,imageSrc);
				}
				// Same stripping and token capture as for images, keyed by the bare video path in
				// the same token map.
				if(StringUtils.isNotEmpty(videoSrc) && videoSrc.contains("?")) {
					String query = videoSrc.substring(videoSrc.indexOf("?")+1);
					String videoSrcCopy = videoSrc;
					videoSrc = StringUtils.replace(videoSrc, videoSrc.substring(videoSrc.indexOf("?")), "");
					
					int keyIndex = query.indexOf("key=");
                    if (keyIndex != -1) {
                        int valueStart = keyIndex + 4;
                        int valueEnd = query.indexOf("&", valueStart);
                        String keyValue;
                        if (valueEnd == -1) {
                            keyValue = query.substring(valueStart);
                        } else {
                            keyValue = query.substring(valueStart, valueEnd);
                        }
                        imgSrcVsToken.put(videoSrc, keyValue);
                    }
					content = StringUtils.replace(content,videoSrcCopy,videoSrc);
				}
				// Handles absolute URLs: one whose path matches the inline image pattern or starts
				// with /inlineimages/ is cut down to that path in content and then recorded like a
				// relative one. A src with no protocol, such as an empty one, throws
				// MalformedURLException and is only logged.
				if(imageSrc == null && !image.attr("src").startsWith("/inlineimages/ze/")) {
			        String imageURL = image.attr("src");
			        String videoURL = image.attr("data-video-id");
			        try {
			        	URL url = new URL(imageURL);
			        	if (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(url.getPath()).matches() || url.getPath().startsWith("/inlineimages/")) {
			        		content = content.replace(imageURL, url.getPath());
			        		imageSrc = url.getPath();
			        		if(url.getQuery()!=null && url.getQuery().contains("key=")) {
								String query = url.getQuery();
								int keyIndex = query.indexOf("key=");
			                    if (keyIndex != -1) {
			                        int valueStart = keyIndex + 4;
			                        int valueEnd = query.indexOf("&", valueStart);
			                        String keyValue;
			                        if (valueEnd == -1) {
			                            keyValue = query.substring(valueStart);
			                        } else {
			                            keyValue = query.substring(valueStart, valueEnd);
			                        }
			                        imgSrcVsToken.put(imageSrc, keyValue);
			                    }
							}
			        	}
			        	// The video URL is only examined once the image URL has parsed, and its
			        	// path must match the inline pattern, with no /inlineimages/ alternative.
			        	if(StringUtils.isNotEmpty(videoURL)) {
			        		URL url2 = new URL(videoURL);
			        		if (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(url2.getPath()).matches()) {
				        		content = StringUtils.replace(content, videoURL, url2.getPath());
				        		videoSrc = url2.getPath();
				        		if(url2.getQuery()!=null && url2.getQuery().contains("key=")) {
									String query = url2.getQuery();
									int keyIndex = query.indexOf("key=");
				                    if (keyIndex != -1) {
				                        int valueStart = keyIndex + 4;
				                        int valueEnd = query.indexOf("&", valueStart);
				                        String keyValue;
				                        if (valueEnd == -1) {
				                            keyValue = query.substring(valueStart);
				                        } else {
				                            keyValue = query.substring(valueStart, valueEnd);
				                        }
				                        imgSrcVsToken.put(videoSrc, keyValue);
				                    }
								}
				        	}
			        	}
		        	} catch (MalformedURLException exception) {
		        		LOGGER.log(Level.SEVERE, () -> String.format("Unexpected error occurred in parsing the inline image url - %s", imageURL));
		        		if(StringUtils.isNotEmpty(videoURL)) {
		        			LOGGER.log(Level.SEVERE, () -> String.format("Unexpected error occurred in parsing the inline video url - %s", videoURL));
		        		}
		        	}
				}
			    // Images that matched nothing keep their src in content and never appear in
			    // inlineURLs.
			    if (imageSrc != null) {
			    	 if(imageSrc.startsWith("/inlineimages/")) {
         			    // The file is resolved as .. plus the path against the process working
         			    // directory and must fall canonically under the root dir's inlineimages
         			    // folder and end in .gif, .png, .jpeg, .jpg or .bmp; otherwise the path is
         			    // erased from content and the image is not recorded.
         			    String inlineImagesPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath() + File.separator + "inlineimages" + File.separator;
         				String filePath = ".." + File.separator + imageSrc;
         				String fullPath = new File(filePath).getCanonicalPath();
         				if (!(fullPath.startsWith(inlineImagesPath) && (filePath.endsWith(".gif") || filePath.endsWith(".png") || filePath.endsWith(".jpeg") || filePath.endsWith(".jpg") || filePath.endsWith(".bmp")))) {
         					content = content.replace(imageSrc, "");
         					continue;
         				}
     			}
         			inlineURLs.put(imageSrc, videoSrc);
	         }
		}

			return content;
	}
	/**
	 * Same processing with a throwaway token map, for callers that need no key values.
	 */
	public String processInlineMediaUrls(String content, Map<String, String> inlineURLs) throws Exception {
	    return processInlineMediaUrls(content, inlineURLs, new HashMap<>());
	}
	
	/**
	 * Deletes each img whose src starts with /api/v3/ or is an absolute URL with such a path. With
	 * nothing removed the input string comes back unchanged; otherwise the whole parsed document
	 * is serialized, html, head and body included, with all newlines dropped.
	 */
	public String removeImageAPIURLs(String content)
	{
		boolean returnModifiedContent = false;
		Document htmlDoc = Jsoup.parse(content);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		
		for(Element image : imageElements)
		{
			boolean isV3APIURL = image.attr("src").startsWith("/api/v3/");
			
			if(!isV3APIURL)
			{
				try
				{
					URL uri = new URL(image.attr("src"));
					String path = uri.getPath();
					if(path.startsWith("/api/v3/"))
					{
						isV3APIURL = true;
					}
				}
				catch(MalformedURLException e)
				{
					//Ignore
				}
			}
			
			if(isV3APIURL)
			{
				image.remove();
				returnModifiedContent = true;
			}
		}
		
		if(returnModifiedContent){
			content = htmlDoc.toString().replace("\n", "");
		}
		return content;
	}

	/** The src of each img element of the content, in document order. */
	public List<String> getInlineImageUrls(String content) {
		List<String> urls = new ArrayList<>();
		for (Element image : Jsoup.parse(content).getElementsByTag("img")) {
			urls.add(image.attr("src"));
		}
		return urls;
	}

	public String fixImageUrls(String content, String path) throws Exception {

		Document htmlDoc = Jsoup.parse(content);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		LOGGER.log(Level.FINE,"Source : {0}", new Object[] { content });
		for (Element image : imageElements) {
			String imageSrc = image.attr("src");
			if (imageSrc.indexOf("inline") > 0) {
				String correctedSrc = imageSrc.substring(imageSrc.indexOf("inline") - 1);
				content = content.replaceAll(Pattern.quote(imageSrc), correctedSrc);
			}
			if (path != null) {
				if (imageSrc.startsWith("/api/v3/")) {
					String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
					content = content.replaceAll(Pattern.quote(imageSrc), imageUrl);
				}
				else if(imageSrc.indexOf("/api/v3/") > 0){
					URL src = new URL(imageSrc);
					imageSrc = src.getPath();
					String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
					content = content.replaceAll(Pattern.quote(image.attr("src")), imageUrl);
				}
			}
		}
		LOGGER.log(Level.FINE,"Corrected : {0}", new Object[] { content });
		return content;
	}
	
	/**
	 * Each anchor whose href contains hrefUrl as a substring loses its href and gets
	 * text-decoration:underline appended to its style, so it keeps a link look without a target.
	 */
	public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl) throws Exception
	{
		Document htmlDoc = JsoupUtil.getInstance().parse(htmlContent);
		
		Elements links = htmlDoc.select("a[href]");
		
		for(Element link : links)
		{
			LOGGER.log(Level.FINE, "Link : {0}", link);
			if(link.attr("href").contains(hrefUrl))
			{
				link.removeAttr("href");
				StringBuilder attr = new StringBuilder(link.attr("style"));
				String underline = "text-decoration:underline;";
				attr.append(underline);
				link.attr("style", attr.toString());
				LOGGER.log(Level.FINE, "hrefurl modified Link : {0}", link);
			}
		}
		
		return  htmlDoc.html();
	}
	
	/**
	 * Jsoup normalizes whitespace here, so line breaks collapse into single spaces.
	 */
	public String getPlainTextFromHtml(String content) {
		return Jsoup.parse(content).text();
	}
	/**
	 * wholeText keeps the body text with its original whitespace and newlines.
	 */
	public String getPlainTextFromHtmlWithNewLine(String content) {
		return Jsoup.parse(content).body().wholeText();
	}




}
