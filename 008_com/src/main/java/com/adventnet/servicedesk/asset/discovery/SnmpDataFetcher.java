/*
 * Fetches inventory and software-metering data from a host's SNMP agent through one shared
 * SnmpTarget and turns the replies into DataObject rows. The singleton loads a MIB and the
 * table-to-OID mappings once. Callers point it at a host with init, then getAgentData or
 * getAgentSwData query each table's OIDs and convert the values by column type. getSWMeter reads
 * metering records for an agent, issues a second get logged as a buffer clean-up, and maps each
 * record to a software history row. Because every caller shares the same target, host, port and
 * OID settings carry over from one call to the next.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.XmlDoUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.SnmpXMLUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.snmp.beans.SnmpTarget;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpDataFetcher {

	/**
	 * One target shared by every caller; each init or fetch changes its host, port or OIDs for all
	 * later calls.
	 */
	private SnmpTarget st;
	private static SnmpDataFetcher sdf;
	/**
	 * Placeholders from getAgentInfo, each naming a table and mapping column names to OIDs; used
	 * by getAgentData.
	 */
	private Vector v;
	/**
	 * Placeholders from getAgentSwInfo, in the same form; used by getAgentSwData.
	 */
	private Vector swV;
	private Logger logger;

	/**
	 * Loads the MIB from the classpath resource conf/SwMeteringMIB and then reads both OID mapping
	 * sets. Any Exception is printed and rethrown to getInstance.
	 */
	private SnmpDataFetcher() throws Exception {
		try {
			logger = Logger.getLogger(SnmpDataFetcher.class.getName());
			this.st = new SnmpTarget();
			URL url = this.getClass().getClassLoader().getResource("conf/SwMeteringMIB");
			logger.log(Level.INFO,"URL is : "+url+" URL path is : "+url.getPath()+" URL file is : "+url.getFile());
			st.loadMibs(url.getPath());
			System.out.println("Snmp Target Constructed : "+st);
			SnmpXMLUtil xml = new SnmpXMLUtil();
			System.out.println("Going to read oid's to be fetched from the Agent.");
			this.v = xml.getAgentInfo();
			this.swV = xml.getAgentSwInfo();
		}catch(Throwable e) {
			e.printStackTrace();
			if(e instanceof Exception) {
				throw (Exception)e;
			}
		}
	}

	/**
	 * Creates the single instance lazily under the class lock; if construction throws, sdf stays
	 * null and the next call tries again.
	 */
	public static synchronized SnmpDataFetcher getInstance() throws Exception {
		if(sdf == null) {
			sdf = new SnmpDataFetcher();
		}
		return sdf;
	}

	public void init(String agent, int port) throws Exception {
		logger.log(Level.INFO,"Snmptarget is going to be initialized for the agent : "+agent+" in port "+port );
		this.st.setTargetHost(agent);
		this.st.setTargetPort(port);
	}

	/**
	 * Changes only the port and keeps whatever host was set before.
	 */
	public void init(int port) throws Exception {
		logger.log(Level.INFO,"Snmptarget is going to be initialize on port "+port );
		this.st.setTargetPort(port);
	}

	/**
	 * Sets a timeout of 10 (in SnmpTarget's units) on the shared target and returns true only when
	 * the get for oid reports error code 0.
	 */
	public boolean snmpPing(String oid) {
		this.st.setTimeout(10);
		System.out.println("Going to test the Agent with the oid : "+oid);
		this.st.setObjectID(oid);
		this.st.snmpGet();
		if(this.st.getErrorCode() != 0) {
			logger.log(Level.INFO, "Error while fetching data from Agent.  "+st.getErrorString());
			return false;
		}
		return true;
	}

	/**
	 * Throws ServiceDeskException when reading the metering table fails; an error on the follow-up
	 * get is only logged.
	 */
	public DataObject getSWMeter(String agent) throws Exception {
		logger.log(Level.INFO,"Action invoked to get the SW meter data for the agent {0}.",agent);
		st.setTargetHost(agent);
		String[] oids = {".1.3.6.1.4.1.2162.1.1.4.1"};
		st.setObjectIDList(oids);
		String[][] result = st.snmpGetAllList();
		if(st.getErrorCode() != 0) {
			logger.log(Level.INFO, "Issue while fetching data from WS : {0}.  Error message : {1} ",new Object[]{agent,st.getErrorString()});
			throw new ServiceDeskException("error.sdmeter.no_response");
		}
		logger.log(Level.INFO,"Going to clean up SW metering for the Agent : {0}",agent);
		String cleanBuffer = ".1.3.6.1.4.1.2162.1.1.8.0";
		st.setObjectID(cleanBuffer);
		cleanBuffer = st.snmpGet();
		logger.log(Level.INFO,"Result of SW metering buffer cleaning up : {0} ",cleanBuffer);
		if(st.getErrorCode() != 0) {
			logger.log(Level.INFO, "Issue while cleaning SW data in WS : {0}.  Error message : {1} ",new Object[]{agent,st.getErrorString()});
		}
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		if(result != null && result.length != 0) {
			// The reply is read as four equal blocks placed one after another. For 12 entries,
			// totalRows is 3, and row i takes entries i, i+3, i+6 and i+9; the name comes from the
			// first block and the start and end times from the third and fourth.
			int totalRows = result.length / 4;
			for(int i=0;i<totalRows;i++) {
				String[] one = result[i];
				String[] two = result[i+totalRows];
				String[] three = result[i+2*totalRows];
				String[] four = result[i+3*totalRows];
				String swName = one[0];
				// Keeps only the text after the last backslash, so C:\Apps\tool.exe becomes
				// tool.exe; a name with no backslash is kept whole.
				int index = swName.lastIndexOf("\\");
				swName = swName.substring(index+1).trim();
				logger.log(Level.INFO,"SoftwareId is going to be fetched for the Software : {0}",swName);
				Criteria c = new Criteria(Column.getColumn("SoftwareInfo","SOFTWARE"),swName,2);
				logger.log(Level.INFO,"Criteria formed to fetch Software : {0}",c);
				DataObject tempDO = DataAccessUtil.getInstance().get("SoftwareInfo",c);
				logger.log(Level.INFO,"Result for fetching based on criteria : {0}",tempDO);
				// Software not found in SoftwareInfo is skipped; otherwise its id becomes part of
				// a new SWMeterHistory row.
				if(tempDO.isEmpty()) {
					logger.log(Level.INFO,"Resultant DO is empty for the Software {0}.. hence proceeding further.",swName);
				}
				else {
					Row row = tempDO.getFirstRow("SoftwareInfo");
					Object swId = row.get("SOFTWAREID");
					row = new Row("SWMeterHistory");
					// Start and end values are multiplied by 1000 before they are stored: a reply
					// of 5 is stored as 5000.
					long startTime = new Long(three[0].trim()).longValue();
					long endTime = new Long(four[0].trim()).longValue();
					row.set("SWSTARTTIME",new Long(startTime*1000));
					row.set("SWENDTIME",new Long(endTime*1000));
					row.set("SOFTWAREID",swId);
					dObject.addRow(row);
				}
			}
			sop("Errorcode : "+st.getErrorCode()+" Error String : "+st.getErrorString());
			logger.log(Level.INFO, "SW meter data for the agent {0} : {1}",new Object[]{agent,dObject});
			return dObject;
		}
		else {
			return dObject;
		}
	}

	/**
	 * Sends one set per software name to a fixed OID, using the write community set here; an error
	 * is logged and the loop continues.
	 */
	public void setAgentData(Vector sw) throws Exception {
		String oid = ".1.3.6.1.4.1.1.1.1.1.0";
		this.st.setObjectID(oid);
		this.st.setWriteCommunity("private");
		int size = sw.size();
		for(int i=0;i<size;i++) {
			String software = (String)sw.get(i);
			logger.log(Level.INFO,"Going to set SW metering for the software : "+software);
			this.st.snmpSet(software);
		        if(this.st.getErrorCode() != 0) {
				logger.log(Level.INFO, "Error while fetching data from Agent.  "+st.getErrorString());
			}
		}
	}

	/**
	 * For each placeholder, columns and OIDs are filled from the same enumeration, so index k
	 * pairs column k with OID k. All rows are then fetched and each value is converted by its
	 * column type. A table whose fetch returns null is skipped; a non-zero error code is only
	 * printed.
	 */
	public DataObject getAgentData() throws Exception {
		System.out.println("Going to fetch data from Agent.");
		Iterator iterator = this.v.iterator();
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		while(iterator.hasNext()) {
			PlaceHolder ph = (PlaceHolder)iterator.next();
			String tableName = ph.getTableName();
			sop("Table name : "+tableName);
			Hashtable ht = ph.getEntries();
			int size = ht.size();
			Enumeration keys = ht.keys();
			String[] oids = new String[size];
			String[] columns = new String[size];
			String[] oidValues = new String[size];
			String key;
			String value;
			int i=0;
			while(keys.hasMoreElements()) {
				key = (String)keys.nextElement();
				value = (String)ht.get(key);
				columns[i] = key;
				oids[i++] = value;
			}
			this.st.setObjectIDList(oids);
			String[][] result = this.st.snmpGetAllList();
			if(st.getErrorCode() != 0) {
				sop("Error : "+st.getErrorString());
			}
			if(result == null) {
				continue;
			}
			for(i=0;i<result.length;i++) {
				String[] r = result[i];
				String temp ="";
				// Copies the reply row into oidValues by position, matching the column order built
				// above.
				for(int j=0;j<r.length;j++) {
					oidValues[j] = r[j];
				}
				Row row = new Row(tableName);
				for(int k=0;k<size;k++) {
					String colType = row.getColumnType(columns[k]);
					logger.log(Level.FINE, "Column type for the column {0} is {1}",new Object[]{columns[k],colType});
					Object value1;
					// BIGINT columns of HardDiskInfo and DriveInfo are set to 0 instead of being
					// converted from the reply.
					boolean isConversion = (colType.equalsIgnoreCase("BIGINT") && (tableName.equalsIgnoreCase("HardDiskInfo") || tableName.equalsIgnoreCase("DriveInfo") ) );					
					System.out.println("#### isConversion ==> " + isConversion);
					if(isConversion)
					{
						System.out.println("\n$$$$$$$$ oidValue        ==> " +oidValues[k]+ "   %%% TableName ==> " +tableName+ "   $$$$ ColumnName ==> " +columns[k]);
						System.out.println("\n$$$$$$$$ oidValue  Class ==> " +oidValues[k].getClass());
						value1 = 0;
					}
					else
					{
					 value1 = XmlDoUtil.convert(oidValues[k],colType);
					}
				
					row.set(columns[k],value1);
				}
				dObject.addRow(row);
			}
		}
		return dObject;
	}


	/**
	 * Follows the same flow as getAgentData over the software placeholders, but converts every
	 * column with no BIGINT special case.
	 */
	public DataObject getAgentSwData() throws Exception {
		System.out.println("Going to fetch data from Agent.");
		Iterator iterator = this.swV.iterator();
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		while(iterator.hasNext()) {
			PlaceHolder ph = (PlaceHolder)iterator.next();
			String tableName = ph.getTableName();
			sop("Table name : "+tableName);
			Hashtable ht = ph.getEntries();
			int size = ht.size();
			Enumeration keys = ht.keys();
			String[] oids = new String[size];
			String[] columns = new String[size];
			String[] oidValues = new String[size];
			String key;
			String value;
			int i=0;
			while(keys.hasMoreElements()) {
				key = (String)keys.nextElement();
				value = (String)ht.get(key);
				columns[i] = key;
				oids[i++] = value;
			}
			this.st.setObjectIDList(oids);
			String[][] result = this.st.snmpGetAllList();
			if(st.getErrorCode() != 0) {
				sop("Error : "+st.getErrorString());
			}
			if(result == null) {
				continue;
			}
			for(i=0;i<result.length;i++) {
				String[] r = result[i];
				String temp ="";
				for(int j=0;j<r.length;j++) {
					oidValues[j] = r[j];
				}
				Row row = new Row(tableName);
				for(int k=0;k<size;k++) {
					String colType = row.getColumnType(columns[k]);
					logger.log(Level.FINE, "Column type for the column {0} is {1}",new Object[]{columns[k],colType});
					Object value1 = XmlDoUtil.convert(oidValues[k],colType);
					row.set(columns[k],value1);
				}
				dObject.addRow(row);
			}
		}
		return dObject;
	}


	/**
	 * Prints to standard output, not to the logger.
	 */
	private void sop(Object o) {
		System.out.println(o);
	}




}
