/*
 * Handles a spell-check request. It reads HTML content from the request, strips <img> tags and
 * splits the text outside tags into located pieces with SpellCheckUtil. It then collects the
 * misspelled words and asks the dictionary for suggestions for each one. The result is a
 * JSON-style array string, stored as the request attribute spellCheck_suggestions together with a
 * newEditor flag before forwarding to success. Any exception is logged, and the method then
 * returns null instead of a forward.
 */
package com.adventnet.weboffice.services;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.weboffice.util.SpellCheckUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.dts.spell.dictionary.SpellDictionary;
import org.json.JSONObject;

public class DocumentSpellCheckService extends Action {
	private static Logger logger = Logger.getLogger("spell checker -->>documentspellcheckservice");
	public ActionForward execute(ActionMapping actionMap, ActionForm actionForm,HttpServletRequest httpReq, HttpServletResponse httpRes) throws Exception {

		try {
			logger.log(Level.FINE, "Spell Checker Called ");
			String publicEditor = httpReq.getParameter("publicEditor");
			Long accountId = null;
			// Only requests marked public skip the credential lookup; every other request reads
			// the account from the current user's credential.
			if(publicEditor != null && publicEditor.equals("public")){
				logger.log(Level.FINER, "PublicEditor: {0}", publicEditor);
			} else {
				Credential c1 = AuthUtil.getUserCredential();
				accountId = c1.getAccountId();
				new Long(accountId);
			}
			httpReq.setCharacterEncoding("UTF-8");
			String content = httpReq.getParameter("SPELL_CHECK_DOCUMENT_CONTENT");
			logger.log(Level.FINER, "SpellCheck Content: {0}", content);
			if(content!=null){
				content = content.trim();
			}
			// URLDecoder.decode without a charset argument decodes with the platform default
			// charset.
			content = URLDecoder.decode(content);
			content = removeImages(content);
			// The dictionary path is relative, so it resolves against the process working
			// directory, and the dictionary is loaded again from the zip on every request.
			String dictFile = ".."+File.separator+"dict"+File.separator+"en_US.zip";
			SpellDictionary dict = new OpenOfficeSpellDictionary(new ZipFile(dictFile), false);
			synchronized(dict)
			{
				SpellChecker checker = new SpellChecker(dict);
				SpellCheckUtil sp = new SpellCheckUtil(dict);			
				//Collects the text outside of the <...> tags, with the start and end points of each piece
				ArrayList words = sp.filterWords(content);
				ArrayList badWords = sp.spellCheck(words);
				int bsize =badWords.size();
				ArrayList<String> al = new ArrayList<String>();
				for(int i=0;i<bsize;i++)
				{
					ArrayList errorWord = (ArrayList)badWords.get(i);
					String errorString = (String)errorWord.get(0);
					// Only the text of each hit is kept, and the same word can be added more than
					// once. The token nbsp, which is what an &nbsp; entity leaves behind, is never
					// reported.
					if(!"nbsp".equals(errorString))
						al.add(errorString);
				}
				String dictLanguage = "en-US";
				String ZOHO_DICTIONARY_LANGUAGE = "[\"ZOHO_DICTIONARY_LANGUAGE\",[\""+dictLanguage+"\"]],";
				String finalString = "";
				finalString = ZOHO_DICTIONARY_LANGUAGE;
				int alSiz = al.size();
				for(int i=0;i<alSiz;i++)
				{
					String errorToken = (String)al.get(i);
					List suggestion = null;
					// A token whose suggestion lookup throws is skipped and gets no entry.
					try{
						suggestion = dict.getSuggestions(errorToken);
					}catch(Exception cme){
						logger.log(Level.INFO, "Concurrent Modification Exception : {0}", cme);
						continue;
					}
					if(suggestion !=null){
						int len = suggestion.size();
						StringBuilder sugString = new StringBuilder("");
						for(int cntr = 0; cntr < len; cntr++){
							sugString.append(JSONObject.quote(suggestion.get(cntr).toString()));
							sugString.append(",");
						}
						int sugStrlen = sugString.length();
						// A token with an empty suggestion list gets no entry. For the token teh
						// with suggestions the and ten, this appends ["teh",["the","ten"]], to
						// finalString.
						if(sugStrlen > 0){
							sugString.setLength((sugString.length()-1));
							sugString.insert(0,"[");
							sugString.append("]");
							finalString = finalString + "["+JSONObject.quote(errorToken)+","+sugString +"],";
						}
					}
				}
				Boolean isNewEditor = false;
				String newEditor=httpReq.getParameter("NEW_EDITOR");
				// parseBoolean gives false for a missing parameter or any value other than true,
				// ignoring case.
				isNewEditor = Boolean.parseBoolean(newEditor);
				// Cutting the last character is safe because the leading entry always ends in a
				// comma, so at least that comma is removed. The result has the form [[language
				// entry],["teh",["the","ten"]]].
				finalString = finalString.substring(0,finalString.length()-1);
				finalString = "["+finalString+"]";
				httpReq.setAttribute("spellCheck_suggestions",finalString);
				httpReq.setAttribute("newEditor",isNewEditor);
			}
			return actionMap.findForward("success");
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception :{0}", exp);
			exp.printStackTrace();
		}
		// This is reached only after an exception; a null forward means Struts follows no forward.
		return null;
	}
	
	/**
	 * Deletes every span from <img up to and including the next >, searching again from the same
	 * index because the buffer has shrunk. For example, a<img src=x>b becomes ab. The match is
	 * case sensitive, so <IMG is left in place.
	 */
	private String removeImages(String contentStr) throws Exception {
		String strToCheck = "<img";
		if(contentStr.indexOf(strToCheck)>-1) {
			StringBuffer contentBuffer = new StringBuffer(contentStr);
			int imageTagStartIndex = contentBuffer.indexOf(strToCheck);
			while(imageTagStartIndex>-1) {
				int imageTagEndIndex = contentBuffer.indexOf(">", imageTagStartIndex);
				contentBuffer.replace(imageTagStartIndex, imageTagEndIndex+1, "");
				imageTagStartIndex = contentBuffer.indexOf(strToCheck, imageTagStartIndex);
			}
			contentStr = contentBuffer.toString();
		}
		return contentStr;
	}
}
