/*
 * Keeps one process-wide buffer of byte streams: getInstance creates the instance lazily, add
 * appends a stream and prints the count, and getSize reports how many streams are held.
 */
package com.adventnet.servicedesk.asset.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ScannedXMLData {
	
    private static ScannedXMLData scanData = null;
    /**
     * Created on the first add, so getSize returns 0 until then.
     */
    private ArrayList list = null;
    
    private ScannedXMLData() {
    	
    }
    public static ScannedXMLData getInstance() {
    	if(scanData == null) {
    		scanData = new ScannedXMLData();
    	}
    	return scanData;
    }
    
    public void add(ByteArrayInputStream byteArray) throws Exception {
    	System.out.println("ADDING BYTE ARRAY INTO BUFFER");
        if(list == null) {
        	list = new ArrayList();
        }
        list.add(byteArray);
        System.out.println("TOTAL BUFFER SIZE " + list.size());
    }
    
    public int getSize() {
    	int size = list == null ? 0 : list.size();
    	return size;
    }
}
