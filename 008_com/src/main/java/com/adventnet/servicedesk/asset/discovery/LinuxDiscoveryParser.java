/*
 * Text helpers for parsing command output held as a Vector of lines. They find the first line
 * containing a key, pick the n-th token of a line, test the first line against a prefix, slice
 * ranges of lines, and locate header lines ending in ":" that separate entries. Separate helpers
 * format hex IPs and MAC strings. getInstance lazily creates one shared instance on first call.
 */
package com.adventnet.servicedesk.asset.discovery;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxDiscoveryParser {

	static LinuxDiscoveryParser ldpObject = null;
	public static LinuxDiscoveryParser getInstance() {
		if(ldpObject == null){
			ldpObject = new LinuxDiscoveryParser();
		}
		return ldpObject;

	}

	/**
	 * Returns the first line containing keyString, or null if there is none or the vector is null.
	 */
	public String getOutputLine(Vector dataVector,String keyString){
		int lineCount  = 0;
		if(dataVector != null){
			for(;lineCount < dataVector.size(); lineCount++) {
				String currentLine = (String)dataVector.elementAt(lineCount);
				if(currentLine.indexOf(keyString) != -1) {
					return currentLine;
				}
			}
		}

		return null;
	}






	/**
	 * colCount is zero-based, and token is a set of delimiter characters; null means whitespace.
	 * For example, ("eth0 Link encap:Ethernet", null, 2) returns "encap:Ethernet". A line with too
	 * few tokens, or a null line, returns null.
	 */
	public String getData(String outputLine,String token,int colCount){

		String valueObtainedString = null;
		if(outputLine == null){
			return null;
		}

		try {
			StringTokenizer outTok = null;
			if(token != null){
				outTok = new StringTokenizer(outputLine, token);
			}
			else{
				outTok = new StringTokenizer(outputLine);
			}
			if (outTok.countTokens() < (colCount + 1)) {
				return null;
			}
			int j = 0;
			while(j < colCount) {
				outTok.nextToken();
				j++;
			}
			valueObtainedString = outTok.nextToken();
		}
		catch (Exception e) {
			valueObtainedString = "***";
		}

		return valueObtainedString.trim();
	}


	/**
	 * Returns true only when the first line does not start with checkString, so a matching prefix
	 * marks the output as unusable. An empty or null vector gives false.
	 */
	public boolean isValidOutput(Vector outputVector,String checkString){

		boolean result = false;
		String dataLine = null;

		if(outputVector != null && outputVector.size() > 0){

			dataLine = (String)outputVector.elementAt(0);
			if(!dataLine.startsWith(checkString)) {
				result = true;
			}

		}

		return result;
	}

	/**
	 * Copies lines from begin inclusive to end exclusive.
	 */
	public Vector getLinesFromVector(Vector vec,int begin,int end){
		Vector retVector = new Vector();
		String line = "";
		for(int i = begin;i<end ;i++) {
			line = (String)vec.get(i);
			retVector.add(line);
		}
		return retVector;

	}

	public boolean isSoftwareNameExists(String sourcestring){
		Pattern re = Pattern.compile(".*:$");
		Matcher m = re.matcher(sourcestring);
		if(m.find()){
			return true;
		}
		else{
			return false;
		}

	}

	/**
	 * Returns the index of the next line after begin that ends with ":". If there is none, it
	 * returns 0, not vec.size().
	 */
	public int findNextSoftwareIndex(Vector vec,int begin){
		int end = 0;
		String line = "";
		for(int i = begin + 1;i< vec.size() ;i++) {
			line = (String)vec.get(i);
			if(isSoftwareNameExists(line)) {
				end = i;
				break;
			}
		}
		return end;
	}

	public boolean validateDataVector(Vector dataVector) {
		boolean result = false;
		if(dataVector != null && dataVector.size() >= 1) {
			result = true;
		}
		else{
			Logger.getLogger(HPUXDataCollectionUtil.class.getName()).log(Level.INFO,"Data Vector may be null or empty "+dataVector);
		}
		return result;
	}

	/**
	 * converts the hexdecimal IP to IPV4 version
	 * @param hexdecimalIP
	 * @return validIp converted
	 */
	public String convertHexToValidIP(String hexdecimalIP){
		// Only an 8-character string without dots is converted, with each two-character pair
		// parsed as hex in order, so "0A" becomes 10. Any other input, including null, is returned
		// as given.
		String validIp ="";
		if(hexdecimalIP != null && hexdecimalIP.length()==8 && !hexdecimalIP.contains(".")){
			for(int x=0;x<hexdecimalIP.length();x=x+2){
				String temp = hexdecimalIP.substring(x,x+2);
				int i = Integer.parseInt(temp, 16);
				validIp+= i+".";
			}
			return validIp;
		}else{
			Logger.getLogger(LinuxDiscoveryParser.class.getName()).log(Level.INFO,"Not a valid hexadecimal number");
			return hexdecimalIP;
		}
	}

	/**
	 * Skips the first two characters and then joins two-character pairs with ":". For example,
	 * "0x001A2B3C4D5E" becomes "00:1A:2B:3C:4D:5E". A null input returns "".
	 */
	public String formatMacAddress(String macAddress){
		String macString = "";
		StringBuilder buff = new StringBuilder();
		if(macAddress != null) {
			int i = 2;
			while(i<macAddress.length()) {
				buff.append(macAddress.substring(i++,++i));
				if(i<macAddress.length()) {
					buff.append(":");
				}
			}
			macString = buff.toString();
		}
		return macString;
	}


}
