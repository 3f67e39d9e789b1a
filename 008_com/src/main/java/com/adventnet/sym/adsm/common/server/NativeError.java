package com.adventnet.sym.adsm.common.server;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds, per key, an ArrayList of Hashtables that each carry "ERROR_MESSAGE" and may carry
 * "ERROR_CODE" and "ERROR_SEVERITY".
 */
public class NativeError   
{
	
	private Hashtable errors = null;

	/**
	 * Gets the Value for the Key "ERROR_MESSAGE" from the Hashtable and returns it as a String
	 * @param key 
	 * for which the error messages need to be retrieved
	 * @return errorMessage 
	 * String containing all the error messages for the specified key
	 */
	public String getErrorMessage(Object key)
	{
		// Returns null when there is no error table, or when the key has no list or an empty list.
		if(this.errors!=null){
			Hashtable error; 
			ArrayList<Hashtable> eVal = (ArrayList<Hashtable>)this.errors.get(key);
			String errorMsg;
			StringBuilder errorMessage = new StringBuilder();
			if(eVal != null && !eVal.isEmpty()){
				for(Iterator<Hashtable> eItr= eVal.iterator() ; eItr.hasNext() ;){
					error = eItr.next();
					// Every entry must carry a String ERROR_MESSAGE; a missing one makes indexOf
					// throw NullPointerException.
					errorMsg = (String)error.get("ERROR_MESSAGE");
					if(errorMsg.indexOf(".") != -1){		// exclude everything from the last full-stop in the errorMessage
						// For example, "a.b.c" becomes "a.b" and "Done." becomes "Done".
						errorMsg = errorMsg.substring(0, errorMsg.lastIndexOf("."));
					}
					String errMsgWithCode ="Error Message : "+errorMsg;
					if(error.get("ERROR_CODE") != null ) { 
						errMsgWithCode +=  " - " +"Error Code : "+(String)error.get("ERROR_CODE"); 
					}
					// Entries are joined with no separator between them.
					errorMessage.append(errMsgWithCode);
				}
				return (errorMessage.toString());
			}
			else
			{
				return (null);
			}
		}
		else{
			return null;
		}
	}
	
	/**
	 * overrides toString method in Object class and returns a String which contains the String representation of the errors Hashtable which is a Hashtable of ArrayLists containing a Hashtable (each element) as values.
	 */
	public String toString()
	{
		Hashtable error;
		ArrayList<Hashtable> eVal;
		StringBuilder message = new StringBuilder();
		if(this.errors!=null)
		{
			for(Enumeration keys = this.errors.keys(); keys.hasMoreElements();)
			{
				// Keys must be Strings; any other key type throws ClassCastException here.
				String key = (String)keys.nextElement();
				eVal = (ArrayList<Hashtable>)this.errors.get(key);
				message.append("key is "+key);
				message.append("error values = ");
				if(eVal != null && !eVal.isEmpty()){
					for(Iterator<Hashtable> eItr= eVal.iterator() ; eItr.hasNext() ;){
						error = eItr.next();
						message.append("{");
						message.append(("ERROR_SEVERITY : "+error.get("ERROR_SEVERITY")));
						message.append(("ERROR_CODE : "+error.get("ERROR_CODE")));
						message.append(("ERROR_MESSAGE : "+error.get("ERROR_MESSAGE")));
						message.append("}, ");
					}
				}
			}
			return (message.toString());
		}else{
			return (("Error Object is  null"));
		}
	}	
}
