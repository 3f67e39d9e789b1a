package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.cli.CLISession;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NodeList;

/**
 * Holds per-scan SNMP state in instance fields; because getInstance hands out one shared object,
 * that state is seen by every scan run through it.
 */
public class NetworkEntitiesAuditUtil {
	private static Logger logger = Logger.getLogger(NetworkEntitiesAuditUtil.class.getName());
	/**
	 * Lazily created singleton returned by getInstance; the constructor is not restricted, so
	 * other instances can still exist alongside it.
	 */
	private static NetworkEntitiesAuditUtil ciscoInventoryAudit = null;
	private static NodeList snmpConfigurationsNodeList;
	/**
	 * -1 means no version recorded yet. getValueForOID stores 0 after a v1 success or 1 after a
	 * v2c success, and handleNwEntitiesDiscovery stores 3 once a v3 credential answers. After
	 * that, getValueForOID, getPhysAddrOidValue, getPrinterDetails, getSwitchPorts and the
	 * interface readers force this version onto the target before querying. Nothing in this class
	 * sets it back to -1.
	 */
	private int successfulSnmpVersion = -1;
	/**
	 * When non-null, addAsset and updateAsset parse it as a Long and write it to a
	 * SystemInfoNetwork row for the resource; a non-numeric value makes them throw
	 * NumberFormatException.
	 */
	private String networkIdStr = null;
	
	/**
	 * Synchronized so two threads calling at the same time cannot each create an instance and
	 * overwrite the field.
	 */
	public static synchronized NetworkEntitiesAuditUtil getInstance() {
		if (ciscoInventoryAudit == null) {
			ciscoInventoryAudit = new NetworkEntitiesAuditUtil();
		}
		return ciscoInventoryAudit;
	}
	
	/**
	 * Collects inventory through command-line sessions. Each credential in sshCredList is tried in
	 * order with type-specific prompt settings, and the first one that connects is used. Every
	 * command stored in InventoryTypeCommand for inventoryType is then run, and its output is
	 * parsed by getParsedOutput into one table keyed "Table.COLUMN". If anything throws, the catch
	 * below may replace that table with SNMP values. fetchCiscoSwitchDO turns whatever table
	 * results into one row per table.
	 */
	public DataObject getInventoryDetails(String inventoryType, String nodeName, SnmpTarget target, ArrayList sshCredList, DiscoveryObject disObj) throws Exception {
		Hashtable<String, String> parseTable = new Hashtable<String, String>();
		try {
			if (sshCredList != null && sshCredList.size() > 0) {
				Properties prop = new Properties();
				// Every inventory type except the two named here gets tempPromptNotSet, which is
				// handed to the telnet handler with the credential.
				if (!(inventoryType.equals("CiscoSwitch") || inventoryType.equals("CiscoRouter"))) {
					prop.setProperty("tempPromptNotSet", "true");
				}
				String messageSuffix = null;
				// The two inventory types named here get a CTRL-Y login prefix in the connection
				// properties.
				if (inventoryType.equals("NortelPassportSwitch")||inventoryType.equals("NortelBayStackSwitch")) {
					prop.setProperty("loginPrefix", "CTRL-Y");
				}
				// Both types named here send each command with a trailing CRLF; the next block
				// sets the same keys again for one of them and also adds ":" to the prompt list.
				if (inventoryType.equals("FoundrySwitch")||inventoryType.equals("3ComSwitch")) {
					prop.setProperty("appendLoginParameter", "true");
					prop.setProperty("tempPromptNotSet", "true");
					messageSuffix = "\r\n";
				}
				if (inventoryType.equals("3ComSwitch")) {
					prop.setProperty("appendToPromptList", ":");
					prop.setProperty("appendLoginParameter", "true");
					prop.setProperty("tempPromptNotSet", "true");
					messageSuffix = "\r\n";
				}
				Properties cliActionProp = new Properties();
				// Answers a "--More--" pager prompt with a space so long command output keeps
				// coming instead of stalling the session.
				cliActionProp.setProperty("--More--", " ");
				TelnetHandler telnetHandler = new TelnetHandler();
				CLISession cliSession = null;
				String password = null;			
				int sshCredItr = 0;
				int sshCredCount =sshCredList.size();
				// The loop stops at the first credential that connects; the connection settings in
				// prop are merged into each credential before use.
				for(sshCredItr = 0; sshCredItr < sshCredCount; sshCredItr++) {
					try {
						Properties sshCred = (Properties)sshCredList.get(sshCredItr);
						password = sshCred.getProperty("PASSWORD");
						// putAll copies the type-specific settings into the caller's credential
						// Properties object, overwriting any keys of the same name there.
						sshCred.putAll(prop);
						if(sshCred != null){
							cliSession = telnetHandler.setExactPromptAndConnect(nodeName, sshCred);
							logger.log(Level.INFO,"DEBUG : ssh connection is established for the device {0}",new Object[]{nodeName});
							disObj.setScannedCredential(Long.parseLong(prop.getProperty("CREDNTIALID")));
							break;
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "DEBUG : Could not establish ssh connection, proceed with the next one.");
						// Only the failure of the last credential throws. That sends control to
						// the outer catch, so after the loop cliSession is non-null whenever
						// execution reaches the command step.
						if (sshCredItr == (sshCredCount-1)) {
							throw new Exception("Could not establish the ssh connection, proceed with snmp credentials.");
						}
					} 
				} 
				cliSession.setCLIPromptAction(cliActionProp);
				// Commands come from InventoryTypeCommand rows for this type. Each row names its
				// own parser, so different commands can fill different columns of the same table.
				Criteria criteria = new Criteria(Column.getColumn("InventoryTypeCommand", "INVENTORYTYPE"), inventoryType, QueryConstants.EQUAL);
				DataObject inventoryTypeCommandDO = DataAccessUtil.getInstance().get("InventoryTypeCommand", criteria);
				Iterator iterator = inventoryTypeCommandDO.getRows("InventoryTypeCommand");
				while(iterator.hasNext()) {
					Row inventoryTypeCommandRow = (Row)iterator.next();
					String command = (String)inventoryTypeCommandRow.get("COMMAND");
					String parser = (String)inventoryTypeCommandRow.get("PARSER");
					// Uses a 30000 timeout for each command and passes the credential password and
					// the type's message suffix along to the handler.
					String output = telnetHandler.executeCommand(cliSession, password, command, messageSuffix, 30000);
					Vector outputVector = telnetHandler.convertToVector(nodeName, command, output);
					// getParsedOutput adds to the same Hashtable, so a key parsed by a later
					// command overwrites the value from an earlier one.
					parseTable = getParsedOutput(parser, outputVector, parseTable);				
				}
				telnetHandler.closeCLISession(cliSession);
			} else {
				// No credentials at all is handled like every credential failing: the exception
				// routes to the SNMP fallback below.
				throw new Exception("ssh credentials is not configured for the device "+nodeName+", so proceed with snmp credentials.");
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure above lands here, including an error in a command or a parser. The three
			// inventory types named on this line replace the parsed table with a single SNMP read.
			// Other types keep parseTable as it stood, which is empty when no command completed.
			if(inventoryType.equals("CiscoSwitch")||inventoryType.equals("CiscoCatOSSwitch")||inventoryType.equals("CiscoRouter")) {
				parseTable = getCiscoSwitchInventoryUsingSnmp(target,inventoryType);
			} else {
				e.printStackTrace();
			}
		}
		DataObject returnDO = fetchCiscoSwitchDO(parseTable);
		return returnDO;
	}

	/**
	 * Converts a "Table.COLUMN" keyed table into a DataObject holding at most one row per table.
	 * For example, "T.SERIALNO" and "T.DRAMSIZE" both land on the same row of table T. Memory-size
	 * columns are turned into byte counts; every other column is stored as the string given.
	 */
	private DataObject fetchCiscoSwitchDO(Hashtable deviceOutput) throws Exception {
		DataObject returnDO = ResourcesUtil.getInstance().constructDataObject();
		Iterator keys = deviceOutput.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String)keys.next();	
			// Splits at the first dot. A key with no dot gives indexOf -1, and substring(0, -1)
			// throws StringIndexOutOfBoundsException.
			int delimiterIndex = key.indexOf(".");
			String tableName = key.substring(0, delimiterIndex);
			String columnName = key.substring(delimiterIndex+1,key.length());
			String value = (String)deviceOutput.get(key);
			// Missing, blank or literal "null" values become "0". Memory columns therefore end up
			// as 0 bytes rather than being left empty.
			if(value == null || value.equalsIgnoreCase("null") || "".equals(value.trim())) {
				value = "0"; //Default value
			}
			boolean isAdd = false;
			Row tempRow = null;
			// Later keys for a table already in the DataObject update its first row instead of
			// adding another.
			if(returnDO.containsTable(tableName)) {
				tempRow = (Row)returnDO.getFirstRow(tableName);
			} else {
				tempRow = new Row(tableName);
				isAdd = true;
			}
			// Memory sizes may carry a K or M suffix. "512K" becomes 512*1024 = 524288, "16M"
			// becomes 16*1024*1024 = 16777216, and "2048" stays 2048. Any other non-numeric text
			// makes the Long constructor throw NumberFormatException, which leaves this method.
			if(columnName.equals("DRAMSIZE") || columnName.equals("NVRAMSIZE") || columnName.equals("FLASHSIZE") || columnName.equals("BOOTFLASHSIZE") || columnName.equals("CODEFLASHSIZE")) {
				if(value != null && !"".equals(value.trim()) && !"NULL".equalsIgnoreCase(value.trim())) {
					Long ramSize = null;
					if(value.indexOf("K") != -1) {
						int token = value.indexOf("K");
						value = value.substring(0,token);
						ramSize = new Long(value.trim());
						ramSize = new Long(ramSize.longValue()*1024);
					} else if(value.indexOf("M") != -1) {
						int token = value.indexOf("M");
						value = value.substring(0,token);
						ramSize = new Long(value.trim());
						ramSize = new Long(ramSize.longValue()*1024*1024);
					} else {
						ramSize = new Long(value.trim());
					}
					tempRow.set(columnName,ramSize);
				}
			} else {
				tempRow.set(columnName,value);
			}
			// A row created in this pass is added; a row taken from the DataObject is updated in
			// place.
			if(isAdd) {
				returnDO.addRow(tempRow);
			} else {
				returnDO.updateRow(tempRow);
			}
		}
		return returnDO;
	}

	/**
	 * Reads six scalar OIDs in one GET and maps them to "Table.COLUMN" keys, using the inventory
	 * type itself as the table name. For any other type, tableName stays null and the keys start
	 * with "null.". The first value becomes PROCESSORBOARDID for routers and SERIALNO otherwise.
	 * The raw memory strings are converted to bytes later by fetchCiscoSwitchDO.
	 */
	private Hashtable getCiscoSwitchInventoryUsingSnmp(SnmpTarget target, String inventoryType)throws Exception {
		Hashtable ciscoSwitchSnmpOutput = new Hashtable();
		String tableName = null;
		if(inventoryType.equals("CiscoSwitch")) {
			tableName = "CiscoSwitch";
		} else if(inventoryType.equals("CiscoCatOSSwitch")) {
			tableName = "CiscoCatOSSwitch";
		} else if(inventoryType.equals("CiscoRouter")) {
			tableName = "CiscoRouter";
		}
		SnmpOID[] snmpoidList = new SnmpOID[6];
		snmpoidList[0] = new SnmpOID(".1.3.6.1.4.1.9.3.6.3.0");//processor board id
		snmpoidList[1] = new SnmpOID(".1.3.6.1.4.1.9.3.6.6.0");//ram size
		snmpoidList[2] = new SnmpOID(".1.3.6.1.4.1.9.3.6.7.0");//nvram size
		snmpoidList[3] = new SnmpOID(".1.3.6.1.4.1.9.2.10.1.0");//flash size
		snmpoidList[4] = new SnmpOID(".1.3.6.1.4.1.9.2.10.2.0");//cpu version
		snmpoidList[5] = new SnmpOID(".1.3.6.1.4.1.9.3.6.9.0");//config register
		// A null result, for example on timeout, leaves the table empty, and the caller then
		// builds an empty DataObject.
		SnmpVar snmpvar[] = target.snmpGetList(snmpoidList);
		if(snmpvar!= null){
			String chasisId = snmpvar[0].toString();
			String ramSize = snmpvar[1].toString();
			String nvRam = snmpvar[2].toString();
			String flashSize = snmpvar[3].toString();
			String chasisVersion = null;
			String configRegister = null;
			// Positions 4 and 5 are read only for routers, so the other types never store those
			// values.
			if(inventoryType.equals("CiscoRouter")) {
				chasisVersion = snmpvar[4].toString();
				configRegister = snmpvar[5].toString();
			} 
			if(inventoryType.equals("CiscoRouter")) {
				ciscoSwitchSnmpOutput.put(tableName+".PROCESSORBOARDID",chasisId);
				ciscoSwitchSnmpOutput.put(tableName+".CPUREVISION",chasisVersion);
				ciscoSwitchSnmpOutput.put(tableName+".CONFIGREGISTER",configRegister);
			} else {
				ciscoSwitchSnmpOutput.put(tableName+".SERIALNO",chasisId);
			}
			ciscoSwitchSnmpOutput.put(tableName+".DRAMSIZE",ramSize);
			ciscoSwitchSnmpOutput.put(tableName+".NVRAMSIZE",nvRam);
			ciscoSwitchSnmpOutput.put(tableName+".FLASHSIZE",flashSize);
		}
		return ciscoSwitchSnmpOutput;
	}
	
	/**
	 * Applies every ParserConf expression stored for the parser to every output line. A line must
	 * match the whole expression (matches, not find). Each ExpressionTokens row then maps one
	 * capture group number to a "Table.COLUMN" key. Example: the expression "Serial: (\S+)" with
	 * token 1 mapped to T.SERIALNO turns the line "Serial: AB12" into T.SERIALNO=AB12. When
	 * several lines match, the last one wins. A group number above the group count throws, and a
	 * group that did not take part yields null, which Hashtable.put rejects with
	 * NullPointerException.
	 */
	private Hashtable getParsedOutput(String parser, Vector outputVector, Hashtable parseTable) throws Exception{
		if(parseTable == null) {
			parseTable = new Hashtable<String, String>();
		}
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ParserConf"));
		String[] cols={"PARSERCONFID"};
		// The join on PARSERCONFID brings in the token rows together with their expressions, so
		// the loop below can filter them in memory without another query.
		Join join=new Join("ParserConf","ExpressionTokens",cols,cols,1);
		sqImpl.addJoin(join);
		Criteria criteria=new Criteria(Column.getColumn("ParserConf","PARSER"),parser,QueryConstants.EQUAL);		
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ParserConf","*"));
		sqImpl.addSelectColumn(Column.getColumn("ExpressionTokens","*"));		
		DataObject parserConfDO = DataAccessUtil.getInstance().get(sqImpl);
		Iterator parserConfRows = parserConfDO.getRows("ParserConf");
		while(parserConfRows.hasNext()) {
			Row parserConfRow = (Row)parserConfRows.next();
			Long parserConfId = (Long)parserConfRow.get("PARSERCONFID");
			String expression = (String)parserConfRow.get("EXPRESSION");
			logger.log(Level.INFO,"expression "+expression);
			for(int j=0;j<outputVector.size();j++){
				String str = (String)outputVector.get(j);	
				Pattern p=Pattern.compile(expression);  
				Matcher m=p.matcher(str);  
				boolean b=m.matches();  
				if(b){
					Criteria c = new Criteria(Column.getColumn("ExpressionTokens", "PARSERCONFID"), parserConfId,
							QueryConstants.EQUAL);
					// Filters the already-loaded ExpressionTokens rows down to those of this
					// expression; the matcher m still holds the current line's groups.
					Iterator expressionTokensRows = parserConfDO.getRows("ExpressionTokens", c);
					while (expressionTokensRows.hasNext()) {
						Row expressionTokensRow = (Row) expressionTokensRows.next();
						Long tokenCount = (Long) expressionTokensRow.get("TOKEN");
						String tableName = (String) expressionTokensRow.get("TABLENAME");
						String columnName = (String) expressionTokensRow.get("COLUMNNAME");
						String tokenValue = m.group(tokenCount.intValue());
						parseTable.put(tableName + "." + columnName, tokenValue);
						logger.log(Level.INFO, "tokenCount " + tokenCount + " tableName" + tableName + " columnName "
								+ columnName + " tokenValue " + tokenValue);
					}
				}
			}
		}
		logger.log(Level.INFO,"parseTable "+parseTable);
		return parseTable;
	}
	
	/**
	 * Default SNMP agent port, used when a credential carries no SNMP_PORT.
	 */
	private int getPort() {
		int port = 161;
		return port;

	}

	/**
	 * Community used when a credential's SNMP_COMMUNITY is missing or empty.
	 */
	private String getCommunity() {

		return (new String("public"));

	}
	
	/**
	 * Returns true only when the device answered SNMP, its model was identified from OIDType, and
	 * add/update did not end early. It returns false without throwing when the product type is
	 * hidden, or when the model was identified but no component type came of it. It throws when
	 * the host is unreachable, when the OID is new (after the asset may already have been saved),
	 * or when the device is excluded or scan-disabled. Errors are also recorded on disObj through
	 * setExInSNMPScan for the caller.
	 */
	public boolean handleNwEntitiesDiscovery(DiscoveryObject disObj, ArrayList snmpCredList, ArrayList snmpV3CredList, ArrayList sshCredList, Long siteId) throws Exception {
		boolean isDiscovered = false;
		Long resId=null;
		if(disObj != null) {
			String deviceName = disObj.getDeviceName();
			logger.log(Level.INFO,"device name to be scanned : "+deviceName);
			if(deviceName != null) {
				// A reachable device is scanned by its pingable name. Otherwise the stored address
				// of the known device is used: the first entry of its comma-separated IP list.
				if(disObj.isReachable()) {
					deviceName = disObj.getPingableName();
					logger.log(Level.INFO,"device name to be scanned-111 : "+deviceName);
				} else {
					Long deviceId = disObj.getDeviceId();
					logger.log(Level.INFO,"device name to be scanned-2222 : "+deviceId);
					if(deviceId != null) {
						String ipAddress = AssetUtil.getInstance().getIpAddress(deviceId);
						logger.log(Level.INFO,"device name to be scanned-111 : "+ipAddress);
			        	if(ipAddress != null) {
			        		deviceName = ipAddress.split(",")[0];
			            }
			        	logger.log(Level.INFO,"IP address of the device - "+deviceName);
					}
				}			
				// isReachable returning null means no response. The error is stored on disObj
				// before being thrown so the caller can report it even if it only inspects disObj.
				if((new IpUtil()).isReachable(deviceName) == null) {
					ServiceDeskException se = new ServiceDeskException("The device is not reachable from the server.");
					se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));	
					disObj.setExInSNMPScan(se);
					throw se;
				}
			}
			SnmpTarget target = null;
			String sysOID = null;
			if(snmpCredList != null) {
				int snmpCredCount=snmpCredList.size();
				int snmpCredItr;
				for(snmpCredItr=0; snmpCredItr<snmpCredCount; snmpCredItr++) {
					// A fresh target for each credential keeps retries, timeout and community from
					// one attempt out of the next.
					target=new SnmpTarget();
					target.setTargetHost(deviceName);
					Properties credProp = (Properties)snmpCredList.get(snmpCredItr);
					String communityStr = credProp.getProperty("SNMP_COMMUNITY");
					String portStr = credProp.getProperty("SNMP_PORT");
					String retriesStr = credProp.getProperty("SNMP_RETRIES");
					String timeOutStr = credProp.getProperty("SNMP_TIMEOUT");
					int port = ((portStr != null)?Integer.parseInt(portStr):getPort());
					target.setTargetPort(port);
					if(retriesStr != null) {
						target.setRetries(Integer.parseInt(retriesStr));
					}
					if(timeOutStr != null) {
						target.setTimeout(Integer.parseInt(timeOutStr));
					}
					if(communityStr == null || communityStr.equals("")) {
						communityStr = getCommunity();
					}
					target.setCommunity(communityStr);
					target.setAttemptPartial(true);
					try {
						// A failed credential is logged and recorded on disObj, and the loop moves
						// on. After a full loop of failures, disObj holds the last credential's
						// error.
						sysOID = getObjectID(target);
					} catch(ServiceDeskException sde) {
						logger.log(Level.INFO,"SNMP Scan getting failed with the error {0}",new Object[]{sde.getMessage()}); 
						disObj.setExInSNMPScan(sde);
					}
					// The first credential whose system OID answers wins. Its CREDENTIALID must
					// parse as a long, otherwise NumberFormatException escapes this method.
					if(sysOID != null) {
						disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
						break;
					}
				}
			}

			// Walked whenever the v3 list is non-null. Each entry gets a new target set to version
			// 3, with user, optional auth/privacy settings and context name.
			if(snmpV3CredList != null) {
				int snmpV3CredCount=snmpV3CredList.size();
				int snmpV3CredItr;
				for(snmpV3CredItr=0; snmpV3CredItr<snmpV3CredCount; snmpV3CredItr++) {
					target=new SnmpTarget();
					target.setTargetHost(deviceName);
					target.setSnmpVersion(3);
					Properties credProp = (Properties)snmpV3CredList.get(snmpV3CredItr);
					String portStr = credProp.getProperty("SNMP_PORT");
					String retriesStr = credProp.getProperty("SNMP_RETRIES");
					String timeOutStr = credProp.getProperty("SNMP_TIMEOUT");
					int port = ((portStr != null)?Integer.parseInt(portStr):getPort());
					String username = credProp.getProperty("SNMPV3_USERNAME");
					String contextName = credProp.getProperty("SNMPV3_CONTEXTNAME");
					String authenticationProtocol = credProp.getProperty("SNMPV3_AUTHENTICATIONPROTOCOL");
					String authenticationPwd = credProp.getProperty("SNMPV3_AUTHENTICATIONPWD");
					String encryptionProtocol = credProp.getProperty("SNMPV3_ENCRYPTIONPROTOCOL");
					String encryptionPwd = credProp.getProperty("SNMPV3_ENCRYPTIONPWD");
					target.setTargetPort(port);
					if(retriesStr != null) {
						target.setRetries(Integer.parseInt(retriesStr));
					}
					if(timeOutStr != null) {
						target.setTimeout(Integer.parseInt(timeOutStr));
					}
					target.setPrincipal(username);
					// "MD5" selects one library auth constant and any other name selects the
					// other. The auth password is set only when a protocol is given.
					if(authenticationProtocol != null) {
						if(authenticationProtocol.equals("MD5")) {
							target.setAuthProtocol(21);
						} else {
							target.setAuthProtocol(22);
						}
						target.setAuthPassword(authenticationPwd);
					}
					// DES, AES-192 and AES-256 each map to their own library constant, and any
					// other name falls to the last one. The privacy password is set only when a
					// protocol is given.
					if(encryptionProtocol != null) {
						if(encryptionProtocol.equals("DES")) {
							target.setPrivProtocol(50);
						} else if (encryptionProtocol.equals("AES-192")) {
							target.setPrivProtocol(48);
						} else if (encryptionProtocol.equals("AES-256")) {
							target.setPrivProtocol(47);
						} else {
							target.setPrivProtocol(49);
						}
						target.setPrivPassword(encryptionPwd);
					}
					if(contextName != null && !"".equals(contextName)) {
						target.setContextName(contextName);
					}
					target.setAttemptPartial(true);
					int isUSMEntryPresent;
					// On the return code -3, the engine entry cached for this host and port and
					// the USM user entry for this principal and engine ID are removed. The v3
					// tables are then created again, so they are rebuilt from this credential's
					// settings.
					isUSMEntryPresent = target.create_v3_tables();
					if(isUSMEntryPresent == -3) {
						SnmpEngineTable engineTable = target.getSnmpEngineTable();
						SnmpEngineEntry engineEntry = engineTable.getEntry(target.getTargetHost(), target.getTargetPort());
						byte[] id = engineEntry.getEngineID();
						engineTable.removeEntry(engineEntry);
						USMUserTable usmtable = target.getUSMTable();
						USMUserEntry usmEntry = usmtable.getEntry(target.getPrincipal().getBytes(),id);
						usmtable.removeEntry(usmEntry);
						isUSMEntryPresent = target.create_v3_tables();
					}
					try {
						sysOID = getObjectID(target);
					} catch(ServiceDeskException sde) {
						logger.log(Level.INFO,"SNMP V3 Scan getting failed with the error {0}",new Object[]{sde.getMessage()}); 
						disObj.setExInSNMPScan(sde);
					}
					logger.log(Level.INFO,"DEBUG : Printing sysOID obtained from the device using SNMPV3 {0}",new Object[]{sysOID});
					if(sysOID != null) {
						disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
						// Recording version 3 makes getValueForOID and the table walkers keep the
						// target on v3 instead of falling back to v1/v2c.
						successfulSnmpVersion = 3;//Ver3
						break;
					}
				}
			}
			if(sysOID!=null){
				// System description, read with the v1-then-v2c fallback of getValueForOID. It
				// feeds both OID matching and the sysDescr rules below.
				String sysDescr = getValueForOID("1.1.0", target,"v1"); //sysDescr oid : 1.1.0
				String model = null;
				String unknownModel = null;
				String modelOID = null;
				Long componentTypeId =null;
				Long snmpInventoryTypeId =null;
				Long vendorId = null;
				boolean modelIdentified =false;
				// A non-null row from getTypeForOID counts as an identified model, and its columns
				// supply the type, model OID, component type, inventory type and vendor.
				Row oidRow = getTypeForOID(sysOID,sysDescr,target);
				if(oidRow != null) {
					model = (String)oidRow.get("TYPE");
					modelOID = (String)oidRow.get("MODELOID");
					componentTypeId = (Long)oidRow.get("COMPONENTTYPEID");
					snmpInventoryTypeId = (Long)oidRow.get("SNMPINVENTORYTYPEID");
					vendorId = (Long)oidRow.get("VENDORID");
					modelIdentified = true;
				} else {
					// Probes run in a fixed order: printer, then router, then switch. The first
					// probe that succeeds fixes the component type and the "Unknown ..." label,
					// and later probes are skipped.
					boolean isPrinter = getIsPrinter(target);
					if(isPrinter) {
						componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Printer"));
						unknownModel = "Unknown Printer";
					}
					if(componentTypeId == null) {
						boolean isRouter = getIsRouter(target);
						if(isRouter) {
							componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Router"));
							unknownModel = "Unknown Router";
						}
					}
					if(componentTypeId == null) {
						boolean isSwitch = getIsSwitch(target);
						if(isSwitch) {
							componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Switch"));
							unknownModel = "Unknown Switch";
						}
					}
					if(componentTypeId != null) {
						// A sysDescr rule for the probed component type can replace
						// componentTypeId and snmpInventoryTypeId with more specific values.
						Row sysDescrIdentificationRow = getTypeForSysDescr(sysDescr,componentTypeId);
						if(sysDescrIdentificationRow != null) {
							model = (String)sysDescrIdentificationRow.get("TYPE");
							modelOID = (String)sysDescrIdentificationRow.get("MODELOID");
							componentTypeId = (Long)sysDescrIdentificationRow.get("COMPONENTTYPEID");
							snmpInventoryTypeId = (Long)sysDescrIdentificationRow.get("SNMPINVENTORYTYPEID");
						}
					}
				}
				// An unidentified device that still got a component type is named after its probe
				// result, for example "Unknown Router".
				if(! modelIdentified && componentTypeId != null){
					model = unknownModel;
				}
				// For identified models with a model OID, the value read from the device replaces
				// the stored TYPE as the asset's model name.
				if(modelIdentified && modelOID != null) {
					String deviceModel = getValueForOID(modelOID,target,"v1");
					if(deviceModel != null) {
						model = deviceModel;
					}
				}
				// Looks for an inventory type by component type and vendor, and
				// getSnmpInventoryTypeId retries by component type alone when that finds nothing.
				if(snmpInventoryTypeId == null && componentTypeId != null) {
					snmpInventoryTypeId = getSnmpInventoryTypeId(componentTypeId,vendorId);
				}
				// A hidden product type stops the scan with false. When the hidden type's name is
				// known, a localized error is recorded on disObj and nothing is thrown.
				if(AssetUtil.getInstance().isComponentTypeHidden(componentTypeId)){
					String componentType = AssetUtil.getInstance().getHiddenComponentTypeName(componentTypeId);
					if(componentType != null) {
						String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message", new Object[]{componentType});
						ServiceDeskException se = new ServiceDeskException(err);
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_HIDDEN"));	
						disObj.setExInSNMPScan(se);
					}
					return false;
				}
				// With no component type, an unknown OID is stored in UnknownTypeOID and reported
				// as a new model. An identified model just returns false.
				if(componentTypeId == null){
					if(! modelIdentified) {
						logger.log(Level.INFO,"ComponentTypeId is also null");
						addToUnknownOIDType(sysOID,sysDescr,deviceName);
						ServiceDeskException sde = new ServiceDeskException("New OID found during scan.");
						sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SNMP_NEW_MODEL"));	
						disObj.setExInSNMPScan(sde);
						throw sde;
					} else {
						return false;
					}
				}
				DataObject snmpInventoryDataDO = DataAccessUtil.getInstance().constructDataObject();
				// Inventory type fallbacks in order: by component type without vendor, then the
				// generic "Network Devices" type. If both are null, an empty DataObject goes on to
				// add/update.
				if(snmpInventoryTypeId == null && vendorId != null) {
					snmpInventoryTypeId = getSnmpInventoryTypeId(componentTypeId,null);
				}
				if(snmpInventoryTypeId == null) {
					snmpInventoryTypeId = getSnmpInventoryTypeId("Network Devices");
				}
				if(snmpInventoryTypeId != null) {
					snmpInventoryDataDO = fetchSnmpInventoryData(snmpInventoryTypeId,target,componentTypeId,deviceName,vendorId,model);
				}
				try {
					// checkIfDeviceExists matches on names and IP. The exclusion check runs before
					// any add or update, so an excluded device is never written.
					Long availableResourceId = checkIfDeviceExists(deviceName,snmpInventoryDataDO);
					Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(snmpInventoryDataDO);
					if(isExcludeFromScan) {
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
						throw se;
					}
					if(availableResourceId==null) {
						resId=addAsset(model, deviceName, snmpInventoryDataDO,componentTypeId,siteId);
						disObj.setDeviceId(resId);
					} else {
						Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(availableResourceId);
						if(isScanDisabled) {
							ServiceDeskException se = new ServiceDeskException();
							se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
							throw se;
						}
						try {
							// The update runs inside a user transaction. The finally call to
							// AssetUtil.rollback runs after both commit and failure, and other
							// exceptions are rethrown unchanged.
							ResourcesUtil.getInstance().getUserTransaction().begin();
							updateAsset(model, deviceName,availableResourceId, snmpInventoryDataDO,componentTypeId,siteId);
							ResourcesUtil.getInstance().getUserTransaction().commit();
						} catch(Exception e) {
							throw e;
						} finally {
							AssetUtil.rollback();
						}
						resId=availableResourceId;
						disObj.setDeviceId(resId);
					}
				} catch(ServiceDeskException sde) {
					String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
					if(errorString.equals("ER_WS_EXCLUDED") || errorString.equals("ER_STATE_SCAN_DISABLED")) {
						throw sde;
					}
				}
				// An unidentified model is reported as a new OID even after the asset was added or
				// updated above, so callers get an exception while the asset row already exists.
				if(! modelIdentified) {
					addToUnknownOIDType(sysOID,sysDescr,deviceName);
					ServiceDeskException sde = new ServiceDeskException("New OID found during scan.");
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SNMP_NEW_MODEL"));	
					disObj.setExInSNMPScan(sde);
					throw sde;
				}
				isDiscovered = true;
			}
		}
		return isDiscovered;
	}
	
	/**
	 * Returns the trimmed value of one OID, or null. With successfulSnmpVersion set, that version
	 * is always used. Otherwise "v1" sets version 0 and, on a null answer or an exception, retries
	 * once with "v2c", which sets version 1. The first success stores the version tried, for
	 * example 0 after a v1 answer and 1 after the v2c retry answers. Once a version is stored, the
	 * "v1" retry reuses it instead of switching, so it is a second attempt with the same version.
	 */
	private String getValueForOID(String oid, SnmpTarget target,String snmpVersion) throws ServiceDeskException {
		String valueForOid = null;
		try{
			SnmpOID[] snmpoidList = new SnmpOID[1];
			snmpoidList[0] = new SnmpOID(oid);
			int tempSnmpVersion = 0;
			if(successfulSnmpVersion != -1) {
				logger.log(Level.INFO,"Setting snmp version to successfulSnmpVersion "+successfulSnmpVersion);
				target.setSnmpVersion(successfulSnmpVersion); 
			} else if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v2c")){
				logger.log(Level.INFO,"Setting snmp version to v2c");
				target.setSnmpVersion(1); 
				tempSnmpVersion = 1;
			} else if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v1")){
				logger.log(Level.INFO,"Setting snmp version to v1");
				target.setSnmpVersion(0); 
			}
			SnmpVar snmpvar[] = target.snmpGetList(snmpoidList);
			if(snmpvar != null) {	
				valueForOid = snmpvar[0].toString();
				if(successfulSnmpVersion == -1){// in case of if it is V2 we need to set the successfulSnmpVersion as 1
					successfulSnmpVersion = tempSnmpVersion;
					logger.log(Level.INFO,"Setting successfulSnmpVersion nmp version "+tempSnmpVersion);
				}
			} else if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v1")){
				logger.log(Level.INFO,"Going to try with snmp version v2c");
				valueForOid = getValueForOID(oid,target,"v2c");
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v1")){
					logger.log(Level.INFO,"Going to try with snmp version v2c");
					valueForOid = getValueForOID(oid,target,"v2c");
				}
			}catch(Exception ex){
				logger.log(Level.INFO,"Trying with snmp version v2c from catch block failed");
				ex.printStackTrace();
			}
		}
		if(valueForOid != null) {
			valueForOid = valueForOid.trim();
		}
		return valueForOid;
	}
	
	/**
	 * Looks for cached OIDType rows with this OID and returns the first one that confirms the
	 * device. A row with MODELOID confirms when the model read from the device equals TYPE,
	 * ignoring case. A row without MODELOID confirms when the device's sysDescr equals SYSDESCR,
	 * ignoring case. If rows exist but none confirms, the last row iterated is returned, so null
	 * comes back only when no row has this OID.
	 */
	private Row getTypeForOID(String oid,String sysDescr,SnmpTarget target) throws Exception {
		Row row = null;
		Criteria c = new Criteria(Column.getColumn("OIDType", "OID"), oid, QueryConstants.EQUAL);
		DataObject allOIDTypeDO = getAllOIDTypeData();
		Iterator oidTypeRows = allOIDTypeDO.getRows("OIDType", c);
		Row matchedOIDTypeRow = null;
		if(oidTypeRows != null) {
			while(oidTypeRows.hasNext()) {
				matchedOIDTypeRow = (Row)oidTypeRows.next();
				logger.log(Level.INFO,"matchedOIDTypeRow: "+matchedOIDTypeRow);
				String modelOID = (String)matchedOIDTypeRow.get("MODELOID");
				if(modelOID != null) {
					// Each candidate row with a model OID costs one SNMP read, with the version
					// fallback of getValueForOID.
					String modelFromDevice = getValueForOID(modelOID, target,"v1");
					String modelFromDB = (String) matchedOIDTypeRow.get("TYPE");
					logger.log(Level.INFO,"model from Device"+modelFromDevice);
					if(modelFromDevice != null && modelFromDB.equalsIgnoreCase(modelFromDevice.trim())) {
						return matchedOIDTypeRow;
					}
				} else {
					if(sysDescr != null){
						String sysDescrFromDB = (String) matchedOIDTypeRow.get("SYSDESCR");
						if(sysDescrFromDB != null && sysDescr.equalsIgnoreCase(sysDescrFromDB.trim())){
							return matchedOIDTypeRow;
						}
					} 
				}
			}
		}
		return matchedOIDTypeRow;
	}
	
	/**
	 * The whole OIDType table is kept in the cache under "OIDTYPE". On a miss it is loaded with no
	 * criteria and cached, so edits to OIDType are seen only through the cache's own invalidation
	 * for that table.
	 */
	private DataObject getAllOIDTypeData() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("OIDType");
		DataObject oidTypeDO = (DataObject)CacheUtil.getFromCache("OIDTYPE", tableNames, true);
		if(oidTypeDO == null) {
			oidTypeDO = DataAccessUtil.getInstance().get("OIDType",(Criteria)null);
			if(oidTypeDO != null) {
				CacheUtil.addToCache("OIDTYPE", oidTypeDO, tableNames);
			}
		}
		return oidTypeDO;
	}
	
	/**
	 * Returns the first SysDescrIdentification row of the component type whose SYSDESCRPARSESTRING
	 * occurs anywhere inside sysDescr, case-sensitive. For example, a parse string "Switch"
	 * matches "Managed Switch 24-port". It returns null when either argument is null or nothing
	 * matches.
	 */
	private Row getTypeForSysDescr(String sysDescr,Long componentTypeId) throws Exception {
		Row sysDescrRow = null;
		if(sysDescr != null && componentTypeId != null){
			Criteria sysDescrCriteria = new Criteria(Column.getColumn("SysDescrIdentification", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
			DataObject sysDescrIdentificationDO = getAllSysDescrIdentificationData();
			Iterator sysDescrIdentificationRows = sysDescrIdentificationDO.getRows("SysDescrIdentification", sysDescrCriteria);
			while(sysDescrIdentificationRows.hasNext()) {
				Row sysDescrIdentificationRow = (Row)sysDescrIdentificationRows.next();
				String sysDescrParseString = (String)sysDescrIdentificationRow.get("SYSDESCRPARSESTRING");
				if(sysDescr.indexOf(sysDescrParseString)!=-1){
					return sysDescrIdentificationRow;
				}
			}
		}
		return sysDescrRow;
	}
	
	/**
	 * Same cache pattern as getAllOIDTypeData, under the key "SYSDESCRIDENTIFICATION".
	 */
	private DataObject getAllSysDescrIdentificationData() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("SysDescrIdentification");
		DataObject sysDescrIdenDO = (DataObject)CacheUtil.getFromCache("SYSDESCRIDENTIFICATION", tableNames, true);
		if(sysDescrIdenDO == null) {
			sysDescrIdenDO = DataAccessUtil.getInstance().get("SysDescrIdentification",(Criteria)null);
			if(sysDescrIdenDO != null) {
				CacheUtil.addToCache("SYSDESCRIDENTIFICATION", sysDescrIdenDO, tableNames);
			}
		}
		return sysDescrIdenDO;
	}
	
	/**
	 * Stores an unknown system OID at most once: the insert is skipped when a row with this OID
	 * exists, so the first device name and sysDescr recorded for it are kept.
	 */
	private void addToUnknownOIDType(String sysOid, String sysDescr, String wsName) throws Exception {
		Criteria unknownOIDCriteria = new Criteria(Column.getColumn("UnknownTypeOID","OID"),sysOid,QueryConstants.EQUAL);
		DataObject unknownTypeOIDDO = DataAccessUtil.getInstance().get("UnknownTypeOID", unknownOIDCriteria);
		if(!unknownTypeOIDDO.containsTable("UnknownTypeOID")) {
			Row unknownTypeOIDRow = new Row("UnknownTypeOID");
			unknownTypeOIDRow.set("OID", sysOid);
			unknownTypeOIDRow.set("SYSDESCR", sysDescr);
			unknownTypeOIDRow.set("DEVICENAME",wsName);
			unknownTypeOIDDO.addRow(unknownTypeOIDRow);
			ResourcesUtil.getInstance().update(unknownTypeOIDDO);
		}
	}
	
	/**
	 * Rebuilds Resources.IPADDRESSES from the NetworkInfo rows linked to the Resources row, joined
	 * with commas and skipping "-" entries. Addresses A, "-", B give "A,B".
	 */
	private void copyIpAddressesToResources(DataObject dataObject) throws Exception {
		Row row = dataObject.getRow("Resources");
		String ipAddresses = "";
		Iterator<Row> nwInfoItr = dataObject.getRows("NetworkInfo", row);
		while (nwInfoItr.hasNext()) {
			String ipAddress = (String)nwInfoItr.next().get("IPADDRESS");
			if("-".equals(ipAddress.trim())){
				continue;
			}
			ipAddresses = ipAddresses+ipAddress;
			if(nwInfoItr.hasNext()) {
				ipAddresses = ipAddresses+",";
			}
		}
		row.set("IPADDRESSES", ipAddresses);
		dataObject.updateRow(row);
	}
	
	/**
	 * Same as the full addAsset with isDistributed false, so no scan type is written to the audit
	 * row.
	 */
	public Long addAsset( String model,String name, DataObject detailsDO,Long componentTypeId,Long siteID) throws Exception{
		return addAsset(model, name, detailsDO, componentTypeId, siteID,false);
	}
	/**
	 * Builds every row a new asset needs inside detailsDO and hands the whole DataObject to
	 * addWorkstationInTransaction, which persists it. The returned ID is read from the Resources
	 * row of the persisted DataObject, or null if it has none. The CI rows must exist before the
	 * ID copy loop, and the ID copy must run before switch ports and audit rows read RESOURCEID.
	 */
	public Long addAsset( String model,String name, DataObject detailsDO,Long componentTypeId,Long siteID,Boolean isDistributed) throws Exception
	{ 
		Long resourceId=null;
				
		// Name choice: with SYSNAME_OVER_DNSNAME "true" and a SYSNAME read from the device,
		// SYSNAME wins. Otherwise an IP name is reverse-resolved, and if resolution gives the same
		// IP text back, SYSNAME is used when known. A host name that is not an IP is kept as
		// passed.
		String sysnameOverDnsname = GlobalConfigUtil.getInstance().getGlobalConfigValue("SYSNAME_OVER_DNSNAME","SNMPSCAN","false");
		String deviceNameObtainedFromDevice = getDeviceNameFromDeviceDetails(detailsDO);
		if("true".equals(sysnameOverDnsname) && deviceNameObtainedFromDevice != null){
			name = deviceNameObtainedFromDevice;
		} else if(name != null && AssetUtil.getInstance().isValidIp(name)){
			String deviceNameAsIP = name;
			try {
				InetAddress addr = InetAddress.getByName(name);
				name=addr.getHostName().trim();
			} catch(Exception ex) {
				logger.log(Level.INFO,"Problem while fetching DNS name of the device");
				ex.printStackTrace();
			}
			if(name.equals(deviceNameAsIP) && deviceNameObtainedFromDevice != null) {
				name = deviceNameObtainedFromDevice;
			}
		}
		logger.log(Level.INFO,"##: Final Name of the asset while adding :## >> "+name);
		Long componentDefId = AssetUtil.getInstance().getComponentDefIdForDiscovery(model,null,componentTypeId);
		boolean isUpdate =false;
		Row resourceRow=new Row("Resources");
		// A Resources row built during inventory collection already carries SYSNAME and other
		// scanned columns, so it is reused instead of replaced.
		if(detailsDO.containsTable("Resources")){
			resourceRow=detailsDO.getFirstRow("Resources");
			isUpdate = true;
		}
		resourceRow.set("RESOURCENAME", name);
		resourceRow.set("COMPONENTID", componentDefId);
		Long stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		// New assets always start in the "In Store" state, and the same state ID opens their state
		// history below.
		resourceRow.set("RESOURCESTATEID", stateId);
		if(isUpdate){
			detailsDO.updateRow(resourceRow);
		} else {
			detailsDO.addRow(resourceRow);
		}
		
		if(siteID!=null){
			Row resLoc = new Row("ResourceLocation");
			// Takes the Resources row's RESOURCEID as it stands now; the loop after addCIInfo
			// writes it into every RESOURCEID column again.
			resLoc.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			resLoc.set("REGIONID",CommonAssetUtil.getInstance().getRegionID(siteID));
			resLoc.set("SITEID", siteID);
			detailsDO.addRow(resLoc);
		}

		if(networkIdStr != null){
			Row systemInfoNetworkRow = new Row("SystemInfoNetwork");
			systemInfoNetworkRow.set("NETWORKID", new Long(networkIdStr));
			systemInfoNetworkRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
			detailsDO.addRow(systemInfoNetworkRow);		
		}
		if(detailsDO.containsTable("NetworkInfo")){
			Iterator networkInfoRows = detailsDO.getRows("NetworkInfo");
			while(networkInfoRows.hasNext()) {
				Row networkInfoRow = (Row)networkInfoRows.next();
				networkInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
				detailsDO.updateRow(networkInfoRow);
			}
		}
		Row asHisRow = new Row("ResourceStateHistory");
		asHisRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
		asHisRow.set("RESOURCESTATEID", stateId);
		asHisRow.set("STARTTIME",new Long(System.currentTimeMillis()));
		detailsDO.addRow(asHisRow);
		//add CI details
		addCIInfo(componentTypeId, detailsDO);
		Row ciRow = (Row)detailsDO.getFirstRow("CI");
		if(detailsDO != null){
			// Copies the CI's CIID and the resource's RESOURCEID into every row of every table
			// that has a CIID, WORKSTATIONID or RESOURCEID column. This covers rows scanned
			// earlier as well as those added above, so all rows point at the same asset.
			List tableNames = detailsDO.getTableNames();
			int size = tableNames.size();
			if(size >0){
				for(int i=0;i<size;i++){
					String tabName =(String)tableNames.get(i);
					Iterator rows = detailsDO.getRows(tabName);
					while(rows.hasNext()){
						Row row = (Row)rows.next();
						List columns = row.getColumns();
						if(columns.contains("CIID")){
							row.set("CIID",ciRow.get("CIID"));
						}
						if(columns.contains("WORKSTATIONID")){
							row.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
						}
						if(columns.contains("RESOURCEID")){
							row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
						}
						detailsDO.updateRow(row);
					}
				}
			}
		}
		// Port CIs and their relationships are created only when the scan produced both a switch
		// CI table and port rows.
		if(detailsDO.containsTable("SwitchCI") && detailsDO.containsTable("SwitchPort")){
			detailsDO = handleSWPortRelationship(detailsDO);
		}
		Row auditHistoryRow = new Row("AuditHistory");
		auditHistoryRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
		auditHistoryRow.set("AUDITTIME", Long.valueOf(System.currentTimeMillis()));
		auditHistoryRow.set("AUDITSTATUS", "SUCCESS");
		// Distributed scans are marked with the TYPEID of the "Distributed asset Scan" row; if
		// that row is absent, r is null and setting SCANTYPE throws.
		if(isDistributed){
			SelectQuery sql=new SelectQueryImpl(Table.getTable("DiscoveryTypeConstants"));
			sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPEID"));
			sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"));
			
			Criteria c=new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "Distributed asset Scan", QueryConstants.EQUAL);
			sql.setCriteria(c);
			DataObject dob=DataAccessUtil.getInstance().get(sql);
			Row r=dob.getFirstRow("DiscoveryTypeConstants");
			auditHistoryRow.set("SCANTYPE", r.get("TYPEID"));
		}
		detailsDO.addRow(auditHistoryRow);
		Row lastAuditInfoRow = new Row("LastAuditInfo");
		lastAuditInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
		// A new asset's last audit and last successful audit both point at this first audit.
		lastAuditInfoRow.set("LAST_AUDITID", auditHistoryRow.get("AUDITID"));
		lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditHistoryRow.get("AUDITID"));
		detailsDO.addRow(lastAuditInfoRow);
		copyIpAddressesToResources(detailsDO);
		// All added and updated rows are written here in one call. The DataObject it returns
		// replaces detailsDO so the generated RESOURCEID can be read.
		detailsDO = AssetUtil.getInstance().addWorkstationInTransaction(detailsDO);
		if(detailsDO.containsTable("Resources")){
			Row resRow  = (Row)detailsDO.getFirstRow("Resources");
			resourceId=(Long)resRow.get("RESOURCEID");
		}
		return resourceId;
	}
	
	/**
	 * Use this function to update an existing resource with the values fetched during asset scan.
	 * @param model
	 * @param name
	 * @param resourceId
	 * @param detailsDO
	 * @throws Exception
	 */
	public void updateAsset(String model,String name,Long resourceId,DataObject detailsDO,Long componentTypeId,Long siteID) throws Exception{
		updateAsset(model, name, resourceId, detailsDO, componentTypeId, siteID,false);
	}
	/**
	 * Merges a fresh scan into an existing resource. It loads the stored asset and adjusts product
	 * and component IDs, then stamps the resource and CI IDs onto the scanned rows and resolves
	 * the name. Scanned rows are merged by primary key, and stored rows the scan no longer reports
	 * are deleted. Audit rows are appended and everything is saved in one update. Depreciation or
	 * asset costs are recalculated afterwards.
	 */
	public void updateAsset(String model,String name,Long resourceId,DataObject detailsDO,Long componentTypeId,Long siteID,Boolean isDistributed) throws Exception
	{
		String componentType = AssetUtil.getInstance().getComponentTypeByName(componentTypeId);
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(componentType);
        Long currentCITypeId = CMDBUtil.getInstance().getCITypeIdForResource(resourceId);		
        SelectQuery networkDevicesSQL = AssetSelectQueryUtil.getInstance().getNetworkDevicesSelectQuery(null, resourceId,currentCITypeId);
		DataObject assetDO = DataAccessUtil.getInstance().get(networkDevicesSQL);
		Long prevComponentTypeId = null;
		if(assetDO.containsTable("ComponentType")){
			Row componentTypeRow = assetDO.getFirstRow("ComponentType");
			prevComponentTypeId = (Long)componentTypeRow.get("COMPONENTTYPEID");
		}
		Long componentDefId = AssetUtil.getInstance().getComponentDefIdForDiscovery(model,null,componentTypeId);
		Row prevComponentDefRow = assetDO.getFirstRow("ComponentDefinition");
		Long prevComponentDefId = (Long)prevComponentDefRow.get("COMPONENTID");		
		logger.log(Level.INFO,"componentTypeId "+componentTypeId+" prevComponentTypeId "+prevComponentTypeId);
		// A changed product type moves the asset to the new component definition and CI type. It
		// is saved at once and then reloaded with the query for the new CI type, so the rest of
		// the method works on rows of the new type.
		if(componentTypeId != null && prevComponentTypeId != null && !componentTypeId.equals(prevComponentTypeId)) {
			CMDBUtil.getInstance().updateComponentId(assetDO, componentDefId, prevComponentDefId, ciTypeId);
			ResourcesUtil.getInstance().update(assetDO);
			networkDevicesSQL = AssetSelectQueryUtil.getInstance().getNetworkDevicesSelectQuery(null, resourceId,ciTypeId);
			assetDO = DataAccessUtil.getInstance().get(networkDevicesSQL);
		}
		Row ciRow = assetDO.getFirstRow("CI");
		Row resourceRow = assetDO.getFirstRow("Resources");
		Boolean isDepreciationConfigured = false;
		// Same product type but a different component definition only changes COMPONENTID. In that
		// case alone the stored depreciation flag is read; otherwise the flag stays false and
		// asset costs are recalculated at the end.
		if(componentTypeId != null && prevComponentTypeId != null && componentTypeId.equals(prevComponentTypeId) && 
		   componentDefId != null && prevComponentDefId !=null && !componentDefId.equals(prevComponentDefId)) { 
			resourceRow.set("COMPONENTID", componentDefId);
			isDepreciationConfigured = (Boolean) resourceRow.get("ISDEPRECIATIONCONFIGURED");
		}
		Long ciId = (Long)ciRow.get("CIID");
		// The scanned rows must carry the stored RESOURCEID and CIID before the primary-key merge
		// below, or their keys would never match the stored rows.
		setResourceIdAndCIID(detailsDO,resourceId,ciId);
		logger.log(Level.INFO,"###:: Name Befor Operation ::####>>> "+name);
		// Name choice: SYSNAME wins when the global setting says so. Otherwise, if SYSNAME equals
		// the current name ignoring case, the first IP from NetworkInfo is reverse-resolved. If
		// the result is still an IP differing from SYSNAME, SYSNAME is used. For example, name
		// "core-sw" with SYSNAME "core-sw" becomes the resolved host of its first IP, or "core-sw"
		// again when that IP does not resolve.
		if(name!=null)
		{
			String deviceNameObtainedFromDevice = getDeviceNameFromDeviceDetails(detailsDO);
			logger.log(Level.INFO,"###:: Name From Device::####>>> "+deviceNameObtainedFromDevice);
			String sysnameOverDnsname = GlobalConfigUtil.getInstance().getGlobalConfigValue("SYSNAME_OVER_DNSNAME","SNMPSCAN","false");
			if("true".equals(sysnameOverDnsname) && deviceNameObtainedFromDevice != null){
				name = deviceNameObtainedFromDevice;
			} else {
				if(deviceNameObtainedFromDevice != null && deviceNameObtainedFromDevice.equalsIgnoreCase(name)){
					name = (String)detailsDO.getFirstValue("NetworkInfo", "IPADDRESS");
					if(name != null) {
						name = name.split(",")[0];
					}
				}
				try{
					logger.log(Level.INFO,"###:: Name Before Inet::####>>> "+name);
					InetAddress addr = InetAddress.getByName(name);
					name=addr.getHostName().trim();
					logger.log(Level.INFO,"###:: Name Inet::####>>> "+name);
				}catch(Exception ex){
					logger.log(Level.INFO,"Problem while fetching DNS name of the device");
					ex.printStackTrace();
				}
				if(name != null && AssetUtil.getInstance().isValidIp(name) && deviceNameObtainedFromDevice != null && !name.equals(deviceNameObtainedFromDevice)){
					logger.log(Level.INFO,"###:: Coming for device name ::####");
					name = deviceNameObtainedFromDevice;
				}
			}
			logger.log(Level.INFO,"##: Final Name of the asset while adding :## >> "+name);		
			resourceRow.set("RESOURCENAME", name);
			ciRow.set("CINAME", name);
		}
		// Site and region are written only for resources without an owner; the CI's SITEID follows
		// the same rule.
		if(siteID!=null && !AssetUtil.getInstance().isResourceHavingOwner(resourceId)){
			Row resLoc = null;
			if(assetDO.containsTable("ResourceLocation")){
				resLoc =(Row)assetDO.getRow("ResourceLocation");
				resLoc.set("SITEID", siteID);
				resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteID));
				resLoc.set("RESOURCEID", resourceId);
				assetDO.updateRow(resLoc);
			} else{
				resLoc = new Row("ResourceLocation");
				resLoc.set("SITEID", siteID);
				resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteID));
				resLoc.set("RESOURCEID", resourceId);
				assetDO.addRow(resLoc);
			}
			ciRow.set("SITEID", siteID);
		}
		assetDO.updateRow(ciRow);
		assetDO.updateRow(resourceRow);
		if(networkIdStr != null){
			if(assetDO.containsTable("SystemInfoNetwork")) {
				Row systemInfoNetworkRow = (Row) assetDO.getFirstRow("SystemInfoNetwork");
				systemInfoNetworkRow.set("NETWORKID", new Long(networkIdStr));
				assetDO.updateRow(systemInfoNetworkRow);
			} else {
				Row systemInfoNetworkRow = new Row("SystemInfoNetwork");
				systemInfoNetworkRow.set("NETWORKID", new Long(networkIdStr));
				systemInfoNetworkRow.set("WORKSTATIONID", resourceId);
				assetDO.addRow(systemInfoNetworkRow);
			}
		}
		if(detailsDO !=null){
			List tableNames=detailsDO.getTableNames();
			int size=tableNames.size();
			Iterator rows=null;
			if(size>0){
				for(int i=0;i<size;i++){
					String tabName=(String)tableNames.get(i);
					// Each scanned table is merged by its primary key. The RESOURCEID and CIID key
					// columns take the method arguments, and other key columns come from the
					// scanned row. A matched stored row takes the scanned non-empty values, and an
					// unmatched scanned row is added.
					TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tabName);
					PrimaryKeyDefinition primaryKeyDef = tabDef.getPrimaryKey();
					List<String> pksForTable = primaryKeyDef.getColumnList();
					Criteria criteriaUnwantedRowsInDB = null;
					rows = detailsDO.getRows(tabName);
					while(rows.hasNext()){
						Row tabRow = (Row)rows.next();
						//check and update the row in dataobject
						Criteria pkCriteria = null;
						for(int j=0;j<pksForTable.size();j++){
							String pkColumn = pksForTable.get(j);
							Object colValue = null;
							if(pkColumn.equals("RESOURCEID")){
								colValue = resourceId;
							} else if(pkColumn.equals("CIID")){
								colValue = ciId;
							} else {
								colValue = tabRow.get(pkColumn);
							}
							if(pkCriteria == null){
								pkCriteria = new Criteria(Column.getColumn(tabName, pkColumn), colValue, QueryConstants.EQUAL);
							} else {
								pkCriteria = pkCriteria.and(new Criteria(Column.getColumn(tabName, pkColumn),colValue, QueryConstants.EQUAL));
							}
						}
						if(pkCriteria != null){
							Row dbAssetRow = assetDO.getRow(tabName,pkCriteria);
							if(dbAssetRow != null){ // if row is available check whether it needs to be updated
								List columnsToBeUpdated = tabDef.getColumnNames();
								// For Resources only the five columns of getColumnsToBeUpdate are
								// copied, so scanned data cannot overwrite the name, state or
								// component of an existing resource.
								if(tabName.equals("Resources")){
									columnsToBeUpdated = getColumnsToBeUpdate("Resources");
								}
								for(int j=0;j<columnsToBeUpdated.size();j++){
									String columnName = (String)columnsToBeUpdated.get(j);
									if(!pksForTable.contains(columnName)){
										Object colValue = tabRow.get(columnName);
										// Null or empty scanned values are skipped, so the stored
										// value stays.
										if(colValue != null && !String.valueOf(colValue).equals("")){
											dbAssetRow.set(columnName, colValue);
										}
									}
								}
								assetDO.updateRow(dbAssetRow);		
							} else {
								assetDO.addRow(tabRow);
							}
							// Collects NOT(key match) for every scanned row. Stored rows of this
							// table matching none of them are deleted. For example, stored
							// interface keys 1, 2 and 3 with scanned keys 1 and 3 delete row 2.
							// Tables absent from detailsDO are not visited and keep their rows.
							Criteria tempCriteria = pkCriteria.negate();
							if(criteriaUnwantedRowsInDB == null){
								criteriaUnwantedRowsInDB = tempCriteria;
							} else {
								criteriaUnwantedRowsInDB = criteriaUnwantedRowsInDB.and(tempCriteria);
							}
						}
					} 
					if(criteriaUnwantedRowsInDB != null){
						Iterator toDeleteRows = assetDO.getRows(tabName,criteriaUnwantedRowsInDB);
						while(toDeleteRows.hasNext()){
							Row toDeleteRow = (Row)toDeleteRows.next();
							assetDO.deleteRow(toDeleteRow);
						}
					}
				}
			}
		}
		// Port CIs are created against the stored asset, which already holds the merged SwitchPort
		// rows.
		if(assetDO.containsTable("SwitchCI") && assetDO.containsTable("SwitchPort")){
			assetDO = handleSWPortRelationship(assetDO);
		}
		Row auditHistoryRow = new Row("AuditHistory");
		auditHistoryRow.set("WORKSTATIONID", resourceId);
		auditHistoryRow.set("AUDITTIME", Long.valueOf(System.currentTimeMillis()));
		auditHistoryRow.set("AUDITSTATUS", "SUCCESS");
		if(isDistributed){
			SelectQuery sql=new SelectQueryImpl(Table.getTable("DiscoveryTypeConstants"));
			sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPEID"));
			sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"));
			
			Criteria c=new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "Distributed asset Scan", QueryConstants.EQUAL);
			sql.setCriteria(c);
			DataObject dob=DataAccessUtil.getInstance().get(sql);
			Row r=dob.getFirstRow("DiscoveryTypeConstants");
			auditHistoryRow.set("SCANTYPE", r.get("TYPEID"));
		}
		assetDO.addRow(auditHistoryRow);
		// An existing LastAuditInfo row is moved to this audit; an asset without one gets a new
		// row.
		if(assetDO.containsTable("LastAuditInfo")){
			Row lastAuditInfoRow = assetDO.getFirstRow("LastAuditInfo");
			lastAuditInfoRow.set("LAST_AUDITID", auditHistoryRow.get("AUDITID"));
			lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditHistoryRow.get("AUDITID"));
			assetDO.updateRow(lastAuditInfoRow);
		} else {
			Row lastAuditInfoRow = new Row("LastAuditInfo");
			lastAuditInfoRow.set("WORKSTATIONID", resourceId);
			lastAuditInfoRow.set("LAST_AUDITID", auditHistoryRow.get("AUDITID"));
			lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditHistoryRow.get("AUDITID"));
			assetDO.addRow(lastAuditInfoRow);
		}
		// IP list is rebuilt from the merged NetworkInfo rows before the single update that
		// persists every change above.
		copyIpAddressesToResources(assetDO);
		ResourcesUtil.getInstance().update(assetDO);
		// Depreciation is recalculated only when the component definition changed and depreciation
		// was configured; otherwise asset costs are refreshed.
		if(isDepreciationConfigured) {
			new DepreciationUtil().depreciationCalculation(resourceId);
		} else {
			AssetCostUtil.getInstance().updateAssetCosts(resourceId, false);
		}
	}
	
	//This method is used to set resource id and ci id in the do for existing assetdo
	private void setResourceIdAndCIID(DataObject assetDO,Long resourceId,Long ciId) throws Exception {
		// Overwrites the ID columns on every row of every table, so any value they held from the
		// scan is replaced.
		if(assetDO != null){
			List tableNames = assetDO.getTableNames();
			int size = tableNames.size();
			if(size >0){
				for(int i=0;i<size;i++){
					String tabName =(String)tableNames.get(i);
					Iterator rows = assetDO.getRows(tabName);
					while(rows.hasNext()){
						Row row = (Row)rows.next();
						List columns = row.getColumns();
						if(columns.contains("CIID")){
							row.set("CIID",ciId);
						}
						if(columns.contains("WORKSTATIONID")){
							row.set("WORKSTATIONID", resourceId);
						}
						if(columns.contains("RESOURCEID")){
							row.set("RESOURCEID", resourceId);
						}
						assetDO.updateRow(row);
					}
				}
			}
		}
	}
	/**
	 * Returns the five Resources columns a rescan may change; any other table name gets an empty
	 * list.
	 */
	private List<String> getColumnsToBeUpdate(String tableName) throws Exception {
		List<String> columns = new ArrayList<String>();
		if(tableName.equals("Resources")){
			columns.add("DESCRIPTION");
			columns.add("LOCATION");
			columns.add("UPTIME");
			columns.add("SYSNAME");
			columns.add("SCANSERIALNUMBER");
		}
		return columns;
	}
	/**
	 * Returns SYSNAME from the first Resources row, or null when the DataObject, the table or the
	 * value is missing.
	 */
	private String getDeviceNameFromDeviceDetails(DataObject snmpInventoryDO) throws Exception {
		String deviceNameObtainedFromDevice = null;
		if(snmpInventoryDO != null && snmpInventoryDO.containsTable("Resources")){
			Row networkDevicesRow = (Row)snmpInventoryDO.getFirstRow("Resources");
			deviceNameObtainedFromDevice = (String)networkDevicesRow.get("SYSNAME");
		}
		return deviceNameObtainedFromDevice;
	}
	/**
	 * Adds a CI for a new asset when a CIType row has MAPTO equal to the component type. The CI is
	 * named after the resource and takes the site from ResourceLocation. A BaseElement row and a
	 * row in the CI type's own table are linked to it by CIID, and that CIID is written back onto
	 * Resources. With no matching CIType nothing is added.
	 */
	private void addCIInfo(Long componentTypeId,DataObject tempDO) throws Exception{
		Criteria criteria = new Criteria(new Column("CIType", "MAPTO"),componentTypeId,QueryConstants.EQUAL);
		logger.log(Level.INFO,"debug:jar contains cisco IP phone table or not "+tempDO.containsTable("CiscoIPPhone"));
		AssetUtil.getInstance().getComponentName(componentTypeId);
		DataObject ciDO = DataAccessUtil.getInstance().get("CIType",criteria);
		if(!ciDO.isEmpty()){
			Row ciTypeRow = ciDO.getFirstRow("CIType");
			String ciTableName=(String) ciTypeRow.get("TABLENAME");
			Long ciTypeId=(Long)ciTypeRow.get("TYPEID");
			Row resourcesRow = tempDO.getFirstRow("Resources");
			String resourceName = (String) resourcesRow.get("RESOURCENAME");
			Row ciRow = new Row("CI");
			// Cisco IP phones are recognised by the presence of the CiscoIPPhone table
			if(tempDO.containsTable("CiscoIPPhone")){
				ciTypeId = CMDBUtil.getInstance().getCITypeId("Cisco IP Phone");
			}
			ciRow.set("CITYPEID", ciTypeId);
			ciRow.set("CINAME",resourceName);
			if(tempDO.containsTable("ResourceLocation")) {
				Row resLoc = tempDO.getFirstRow("ResourceLocation");
				ciRow.set("SITEID",resLoc.get("SITEID"));
			}
			tempDO.addRow(ciRow);
			// An existing BaseElement row is relinked to the new CI instead of adding a second
			// one.
			if(!tempDO.containsTable("BaseElement")){
				Row baseCITypeRow = new Row("BaseElement");
				baseCITypeRow.set("CIID", ciRow.get("CIID"));
				tempDO.addRow(baseCITypeRow);
			} else {
				Row baseCITypeRow = (Row)tempDO.getFirstRow("BaseElement");
				baseCITypeRow.set("CIID", ciRow.get("CIID"));
				tempDO.updateRow(baseCITypeRow);
			}
			// The CI type's own table gets a row only if the scan did not already produce one; a
			// scanned row gets its CIID from the caller's ID loop.
			if(!tempDO.containsTable(ciTableName)){
				Row ciBaseRow = new Row(ciTableName);
				ciBaseRow.set("CIID", ciRow.get("CIID"));
				tempDO.addRow(ciBaseRow);
			}
			resourcesRow.set("CIID", ciRow.get("CIID"));
			tempDO.updateRow(resourcesRow);
		}	
	}
	/**
	 * Turns SwitchPort rows into port CIs linked to the switch CI. It finds the port CI type and a
	 * relationship from the switch's CI type to it under the "Includes" type. Each port not yet
	 * stored gets a CI, a BaseElement row, an attribute row and two CIRelationships rows: switch
	 * to port, and port to switch with the hierarchy child IDs. When no such relationship is
	 * configured, nothing is added.
	 */
	private DataObject handleSWPortRelationship(DataObject tempDO) throws Exception {
		if(!tempDO.isEmpty()) {
			Row ciRow =null;
			if(tempDO.containsTable("CI")){
				ciRow = tempDO.getFirstRow("CI");
			}
			String swCIName = (String)ciRow.get("CINAME");
			Long ciTypeId = (Long ) ciRow.get("CITYPEID");
			Long siteId = (Long ) ciRow.get("SITEID");
			Criteria criteria = new Criteria(new Column("CIType", "TYPENAME"),CMDBUtil.getInstance().getEditedCIType("Switch Ports"),QueryConstants.EQUAL);
			DataObject ciTypeDO = DataAccessUtil.getInstance().get("CIType",criteria);
			String tableName =(String)ciTypeDO.getFirstValue("CIType", "TABLENAME");
			Long portTypeId =(Long)ciTypeDO.getFirstValue("CIType", "TYPEID");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Relationship"));
			String[] base = {"RELATIONSHIPID"};
			String[] ref={"PARENTRID"};
			Join j=new Join("Relationship","RelationshipHierarchy",base,ref,Join.INNER_JOIN);
			sq.addJoin(j);
			String[] base1 = {"RELATIONSHIPTYPEID"};
			String[] ref1={"RELATIONSHIPTYPEID"};
			Join j1=new Join("Relationship","RelationshipType",base1,ref1,Join.INNER_JOIN);
			sq.addJoin(j1);
			String[] base2 = {"RELATIONSHIPTYPEID"};
			String[] ref2={"PARENTRTID"};
			Join j2=new Join("RelationshipType","RelationshipTypeHierarchy",base2,ref2,Join.INNER_JOIN);
			sq.addJoin(j2);
			sq.addSelectColumn(Column.getColumn("Relationship", "*"));
			sq.addSelectColumn(Column.getColumn("RelationshipHierarchy", "*"));
			sq.addSelectColumn(Column.getColumn("RelationshipType", "*"));
			sq.addSelectColumn(Column.getColumn("RelationshipTypeHierarchy", "*"));
			criteria = new Criteria(new Column("Relationship", "CITYPEID1"), ciTypeId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("Relationship", "CITYPEID2"), portTypeId,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(new Column("Relationship", "CITYPEID2"), portTypeId,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(new Column("RelationshipType", "RELATIONSHIPTYPEID"), CMDBUtil.getInstance().getInternalRelTypeId("Includes"),QueryConstants.EQUAL));
			sq.setCriteria(criteria);
			DataObject relDO=DataAccessUtil.getInstance().get(sq);
			if(!relDO.isEmpty()) {
				Long relationshipId = (Long)relDO.getFirstValue("Relationship","RELATIONSHIPID");
				Long relationshipHierarchyId = (Long)relDO.getFirstValue("RelationshipHierarchy","CHILDRID");
				Long relationshipTypeId = (Long)relDO.getFirstValue("Relationship","RELATIONSHIPTYPEID");
				Long relTypeHierarchyId = (Long)relDO.getFirstValue("RelationshipTypeHierarchy","CHILDRTID");
				//to avoid duplicate addition of port 
				Criteria swportCri = new Criteria(Column.getColumn("CI","CINAME"), "*("+swCIName+")", QueryConstants.LIKE,false);
				swportCri = swportCri.and(Column.getColumn("CI","CITYPEID"), portTypeId, QueryConstants.EQUAL);
				DataObject swPortCIDO = DataAccessUtil.getInstance().get("CI", swportCri);
				Iterator portItr = tempDO.getRows("SwitchPort");
				while(portItr.hasNext()) {
					Row swPortRow = (Row)portItr.next();
					String name = (String ) swPortRow.get("PORTIFDESCR");
					String operState =(String)swPortRow.get("PORTOPERSTATE");
					String adminState =(String)swPortRow.get("PORTADMINSTATE");
					Long speed =(Long)swPortRow.get("PORTIFSPEED");
					Row swPortCIRow = new Row("CI");
					// Port CI names combine the port description and the switch CI name. For
					// example, port "Gi0/1" on switch "core-sw" gives "Gi0/1 (core-sw)".
					swPortCIRow.set("CINAME",name+" ("+swCIName+")");
					swPortCIRow.set("CITYPEID",portTypeId);
					Criteria isAlreadyExist = new Criteria(Column.getColumn("CI","CINAME"),name+" ("+swCIName+")",QueryConstants.EQUAL,false);
					// A port already stored under that name is skipped, so rescans do not
					// duplicate port CIs.
					if(!swPortCIDO.isEmpty() && swPortCIDO.getValue("CI","CINAME",isAlreadyExist) != null) {
						logger.log(Level.INFO,name+" ("+swCIName+") was already added as CI");
						continue;
					}
					logger.log(Level.INFO,"Add the SWITCHPORT as CI");
					swPortCIRow.set("SITEID",siteId);
					swPortCIRow.set("DESCRIPTION","Created while scanning..");
					tempDO.addRow(swPortCIRow);
					Row baseCITypeRow = new Row("BaseElement");
					baseCITypeRow.set("CIID", swPortCIRow.get("CIID"));
					tempDO.addRow(baseCITypeRow);
					Row attrRow = new Row(tableName);
					attrRow.set("CIID",swPortCIRow.get("CIID"));
					attrRow.set("ADMINSTATE", adminState);
					attrRow.set("OPERATIONALSTATE", operState);
					attrRow.set("SPEED",speed);
					tempDO.addRow(attrRow);
					Row ciRelationshipsRow1 = new Row("CIRelationships");
					ciRelationshipsRow1.set("CIID", ciRow.get("CIID"));    
					ciRelationshipsRow1.set("CIID2", swPortCIRow.get("CIID")); 
					ciRelationshipsRow1.set("RELATIONSHIPTYPEID",relationshipTypeId);
					ciRelationshipsRow1.set("RELATIONSHIPID",relationshipId);
					tempDO.addRow(ciRelationshipsRow1);
					
					// The reverse link from port to switch uses the child relationship and child
					// relationship type found through the hierarchy tables.
					Row ciRelationshipsRow2 = new Row("CIRelationships");
					ciRelationshipsRow2.set("CIID", swPortCIRow.get("CIID"));    
					ciRelationshipsRow2.set("CIID2", ciRow.get("CIID"));
					ciRelationshipsRow2.set("RELATIONSHIPTYPEID",relTypeHierarchyId);
					ciRelationshipsRow2.set("RELATIONSHIPID",relationshipHierarchyId);
					tempDO.addRow(ciRelationshipsRow2);
				
				}
			}
		}
		return tempDO;
	}
	/**
	 * Checks whether the device is already present as a resource, matching by name, DNS name,
	 * name obtained from the device or IP address.
	 * @param name
	 * @param snmpInventoryDO
	 * @return the resource id of the matching resource, or null if none is present
	 * @throws Exception
	 */
	public Long checkIfDeviceExists(String name,DataObject snmpInventoryDO) throws Exception {
		Long availableResourceId = null;
		String deviceName = null;
		try {
			// For an IP literal, getHostName does a reverse lookup and returns the IP text when
			// none exists; for a host name it returns the name given. A lookup failure leaves
			// deviceName null, and that alternative is then left out of the criteria.
			InetAddress addr = InetAddress.getByName(name);
			deviceName=addr.getHostName().trim();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		String deviceNameObtainedFromDevice = getDeviceNameFromDeviceDetails(snmpInventoryDO);
		logger.log(Level.SEVERE,"name "+name+" deviceName "+deviceName+" deviceNameObtainedFromDevice "+deviceNameObtainedFromDevice);
		SelectQuery sq=new SelectQueryImpl(Table.getTable("Resources"));
		String[] base = {"RESOURCEID"};
		String[] ref={"WORKSTATIONID"};
		Join j=new Join("Resources","NetworkInfo",base,ref,1);
		sq.addJoin(j);
		Criteria cri = null;
		// The criteria OR together exact RESOURCENAME matches on the resolved name, SYSNAME and
		// the given name, plus an IPADDRESS match when the given name is an IP. The first
		// Resources row returned is taken.
		if(deviceName != null) {
			cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceName ,QueryConstants.EQUAL,false);
		}
		if(deviceNameObtainedFromDevice != null) {
			if(cri != null) {
				cri = cri.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceNameObtainedFromDevice ,QueryConstants.EQUAL,false));
			} else {
				cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceNameObtainedFromDevice ,QueryConstants.EQUAL,false);
			}
		}
		 if(name != null) {
			 if(cri != null) {
				 cri = cri.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name ,QueryConstants.EQUAL,false));
			 } else {
				 cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name ,QueryConstants.EQUAL,false);
			 }
			 if(AssetUtil.getInstance().isValidIp(name)){
				 cri = cri.or(new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"), name,QueryConstants.EQUAL,false));
			 }
		 }
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		if(dObject.containsTable("Resources")){
			Row resourceRow = dObject.getFirstRow("Resources");
			availableResourceId = (Long)resourceRow.get("RESOURCEID");
		}
		logger.log(Level.INFO,"device identified "+availableResourceId);
		return availableResourceId;
	}
	/**
	 * A device counts as a printer when the first probed OID returns an integer. Failing that, it
	 * counts when the second one returns anything other than null or "Null". A null first answer
	 * reaches trim and is caught as NullPointerException, which moves on to the second probe.
	 */
	private boolean getIsPrinter(SnmpTarget target) {
		boolean result = false;
		target.setSnmpOID(new SnmpOID("43.5.1.1.1.1"));
		String prtGeneralConfigChanges = target.snmpGet();
		try {
			Integer.parseInt(prtGeneralConfigChanges.trim());
			result = true;
		} catch(NumberFormatException ne) {
			result = false;
		} catch(NullPointerException npe) {
			result = false;
		}
		if(!result) {
			target.setSnmpOID(new SnmpOID("43.5.1.1.6.1"));
			String value = target.snmpGet();
			if(value != null && !value.equalsIgnoreCase("Null")) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Reads the system object ID. If the first GET returns null, a non-v3 target is switched to
	 * version 1 and asked again, and a v3 target is asked again unchanged. The version change
	 * stays on the target. With still no answer, the library's error text is thrown with the
	 * connection-failed code.
	 */
	private String getObjectID(SnmpTarget target) throws Exception  {
		String oid = null;
		SnmpOID[] snmpoidList = new SnmpOID[1];
		snmpoidList[0] = new SnmpOID("1.2.0");//sysOid : 1.2.0
		SnmpVar snmpvar[] = target.snmpGetList(snmpoidList);
		logger.log(Level.INFO,"DEBUG : Getting snmp sysoid with V1 : "+ snmpvar);
		if(snmpvar == null) {
			int snmpVersion = target.getSnmpVersion();
			if (snmpVersion != 3) {
				target.setSnmpVersion(1);
			}
			snmpvar = target.snmpGetList(snmpoidList);
			logger.log(Level.INFO,"DEBUG : Getting snmp sysoid with V2 : "+ snmpvar);
		}
		if(snmpvar != null) {
			oid = snmpvar[0].toString();
		} else {
			String errorMSG = target.getErrorString();
			ServiceDeskException sde = new ServiceDeskException(errorMSG);
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SNMP_CONNECTION_FAILED"));	
			throw sde;
		}
		return oid;
	}
	
	/**
	 * Reads two (type, capacity) pairs in one GET. A pair whose type is "1", "2" or "3" is
	 * skipped; any other type becomes a PrinterMemory row, named by getMemoryType and holding the
	 * capacity as a Long, or null for "NULL". Errors are logged and the rows built so far are
	 * returned.
	 */
	private DataObject queryPrinterMemory(SnmpTarget target) throws Exception {
		DataObject printerMemoryDO = ResourcesUtil.getInstance().constructDataObject();
		try {
			String serialNumber = null;
			SnmpOID[] snmpoidList = new SnmpOID[4];
			snmpoidList[0] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.1.4.0");
			snmpoidList[1] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.1.5.0");
			snmpoidList[2] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.2.4.0");
			snmpoidList[3] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.2.5.0");
			SnmpVar snmpvar[] = target.snmpGetList(snmpoidList);
			if(snmpvar!= null){
				String memoryType1 = snmpvar[0].toString();
				String memoryCapacity1 = snmpvar[1].toString();
				String memoryType2 = snmpvar[2].toString();
				String memoryCapacity2 = snmpvar[3].toString();
				if(memoryType1 != null && !memoryType1.equals("1") && !memoryType1.equals("2") && !memoryType1.equals("3") && memoryCapacity1 != null){
					Row printerMemoryRow =new Row("PrinterMemory");
					printerMemoryRow.set("TYPE", getMemoryType(memoryType1));
					if(memoryCapacity1 != null && !"NULL".equals(memoryCapacity1)) {
						printerMemoryRow.set("CAPACITY", new Long(memoryCapacity1));
					} else {
						printerMemoryRow.set("CAPACITY", null);
					}
					printerMemoryDO.addRow(printerMemoryRow);
				}
				if(memoryType2 != null && !memoryType2.equals("1") && !memoryType2.equals("2") && !memoryType2.equals("3") && memoryCapacity2 != null){
					Row printerMemoryRow = new Row("PrinterMemory");
					printerMemoryRow.set("TYPE", getMemoryType(memoryType2));
					if(memoryCapacity2 != null && !"NULL".equals(memoryCapacity2)) {
						printerMemoryRow.set("CAPACITY", new Long(memoryCapacity2));
					} else {
						printerMemoryRow.set("CAPACITY", null);
					}
					printerMemoryDO.addRow(printerMemoryRow);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching printer memory details for printer");
			e.printStackTrace();
		}	
		return printerMemoryDO;
	}
	
	/**
	 * Names memory codes 4, 5 and 9; any other code gives null, stored as the row's TYPE.
	 */
	private String getMemoryType(String type) {
		String memoryType =null;
		if(type.equals("4")){
			memoryType = "ReadOnlyMemory";
		} else if(type.equals("5")){
			memoryType = "VolatileRandomAccessMemory";
		} else if(type.equals("9")){
			memoryType = "RamRom";
		}
		return memoryType;
	}
	
	/**
	 * A switch is any device answering the probed OID with something other than null or "null"; an
	 * exception counts as not a switch.
	 */
	private boolean getIsSwitch(SnmpTarget target) {
		String splRootPort = null;
		try {
			target.setSnmpOID(new SnmpOID("17.2.7.0"));
			splRootPort = target.snmpGet();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return (splRootPort != null && !splRootPort.equalsIgnoreCase("null"));
	}
	
	/**
	 * A router must answer the probed OID with an SnmpInt of 1 and return more than one row from
	 * the address-table walk. For example, two rows with value 1 give true, while one row, a
	 * non-integer or any exception gives false.
	 */
	private boolean getIsRouter(SnmpTarget target){
		boolean isRouter = false;
		try {
			SnmpVar svar = target.snmpGet(new SnmpOID("4.1.0"));
			if(svar == null) {
				return false;
			}
			if(svar instanceof SnmpInt){
				if((Integer) svar.toValue() == 1){
					isRouter = true;
				}
			}
			SnmpOID[] oid_ipAddr = new SnmpOID[3];
			oid_ipAddr[0] = new SnmpOID(".1.3.6.1.2.1.4.20.1.2");
			target.setSnmpOIDList(oid_ipAddr);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			if (varbinds_add != null && varbinds_add.length > 1 && isRouter) {
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Walks four printer tables and reads memory, then merges them all into printerDO, which is
	 * also returned. Each walk starts from the version stored in successfulSnmpVersion when one is
	 * set. The string passed with each OID list is that table's first column OID, and the helper
	 * cuts it from each returned OID to get the row index.
	 */
	public DataObject getPrinterDetails(SnmpTarget target,DataObject printerDO) throws Exception{
		DataObject inputDO = null;
		DataObject outputDO = null;
		DataObject markerDO = null;
		DataObject printerMemoryDO = null;
		DataObject markerSuppDO = null;
		SnmpOID[] oid_input = new SnmpOID[6];
		oid_input[0] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.13");
		oid_input[1] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.2");
		oid_input[2] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.14");
		oid_input[3] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.8");
		oid_input[4] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.9");
		oid_input[5] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.10");
		
		SnmpOID[] oid_output = new SnmpOID[6];
		oid_output[0] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.7");
		oid_output[1] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.2");
		oid_output[2] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.8");
		oid_output[3] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.3");
		oid_output[4] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.4");
		oid_output[5] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.5");
		SnmpOID[] oid_marker = new SnmpOID[3];
		oid_marker[0] = new SnmpOID(".1.3.6.1.2.1.43.10.2.1.2");
		oid_marker[1] = new SnmpOID(".1.3.6.1.2.1.43.10.2.1.3");
		oid_marker[2] = new SnmpOID(".1.3.6.1.2.1.43.10.2.1.4");
		
		SnmpOID[] oid_markerSupp = new SnmpOID[5];
		oid_markerSupp[0] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.5");
		oid_markerSupp[1] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.6");
		oid_markerSupp[2] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.7");
		oid_markerSupp[3] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.8");
		oid_markerSupp[4] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.9");
		
		
		if(successfulSnmpVersion != -1) {
			target.setSnmpVersion(successfulSnmpVersion); 
		}
		// Each helper catches its own exceptions and returns what it built, so one failing walk
		// leaves the other tables intact.
		inputDO = queryPrinterInputDetails(target,oid_input,".1.3.6.1.2.1.43.8.2.1.13");
		outputDO = queryPrinterOutputDetails(target,oid_output,".1.3.6.1.2.1.43.9.2.1.7");
		markerDO = queryPrinterMarkerDetails(target,oid_marker,".1.3.6.1.2.1.43.10.2.1.2");
		markerSuppDO = queryPrinterMarkerSuppDetails(target,oid_markerSupp,".1.3.6.1.2.1.43.11.1.1.5");
		printerMemoryDO = queryPrinterMemory(target);
		printerDO.merge(inputDO);
		printerDO.merge(markerDO);
		printerDO.merge(outputDO);
		printerDO.merge(markerSuppDO);
		printerDO.merge(printerMemoryDO);
		return printerDO;
	}
	
	/**
	 * Turns each walk row into a PrinterInputSubUnits row. The row index is the returned OID text
	 * after its first oidVal.length() characters. Column 1's type and column 3's unit are resolved
	 * through PrinterConstants. Capacity and current level are stored as "value unit"; a negative
	 * level becomes "0". For example, capacity 500, unit "sheets" and level -3 give "500 sheets"
	 * and "0 sheets". An unresolved unit leaves the text "null" after the value.
	 */
	private DataObject queryPrinterInputDetails(SnmpTarget target,SnmpOID[] oid,String oidVal) throws Exception{
		DataObject dO = ResourcesUtil.getInstance().constructDataObject();
		 try {
			target.setSnmpOIDList(oid);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			if(varbinds_add != null){
				for (int i = 0; i < varbinds_add.length; i++) {
				    Row row = new Row("PrinterInputSubUnits");
				    String address=null;
				    String index=null;
				    String capacityUnit = null;
				    SnmpVar var = varbinds_add[i][0].getVariable();
				    String objectID = varbinds_add[i][0].getObjectID().toString();
				    row.set("INPUTINDEX",objectID.substring(oidVal.length()));
				    if(var !=null && !var.equals("NULL") && !var.equals("null")) {
				    	address = var.toString(); 
				    	row.set("INPUTNAME",address);
				    }
				    var = varbinds_add[i][1].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	row.set("INPUTTYPE", getPrinterConstant(index,"prtInputType"));
				    }
				    var = varbinds_add[i][2].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    }
				    var = varbinds_add[i][3].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	capacityUnit = var.toString();
				    	capacityUnit = getPrinterConstant(capacityUnit,"PrtInputCapacityUnit");
				    }
				    var = varbinds_add[i][4].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	row.set("INPUTCAPACITY",index+" "+capacityUnit);
				    }
				    var = varbinds_add[i][5].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	if(index.indexOf("-") != -1) {
				    		index = "0";
				    	}
				    	row.set("INPUTCURRENTLEVEL", index+" "+capacityUnit);
				    }
				    dO.addRow(row);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching printer input details for printer");
			e.printStackTrace();
		}
		return dO;
	}
	/**
	 * Same row layout as the input table, plus the vendor name from column 2; the capacity unit
	 * resolves under PrtOutputCapacityUnit.
	 */
	private DataObject queryPrinterOutputDetails(SnmpTarget target,SnmpOID[] oid,String oidVal) throws Exception{
		DataObject dO =ResourcesUtil.getInstance().constructDataObject();
		 try {
			target.setSnmpOIDList(oid);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			if(varbinds_add != null){
				for (int i = 0; i < varbinds_add.length; i++) {
				    Row row=new Row("PrinterOutputSubUnits");
				    String address=null;
				    String index=null;
				    String capacityUnit = null;
				    SnmpVar var = varbinds_add[i][0].getVariable();
				    String objectID = varbinds_add[i][0].getObjectID().toString();
				    row.set("OUTPUTINDEX",objectID.substring(oidVal.length()));
				    if(var !=null && !var.equals("NULL") && !var.equals("null")) {
				    	address = var.toString();
				    	row.set("OUTPUTNAME",address);
				    }
				    var = varbinds_add[i][1].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	row.set("OUTPUTTYPE", getPrinterConstant(index,"prtOutputType"));
				    }
				    var = varbinds_add[i][2].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	row.set("OUTPUTVENDORNAME", index);
				    }
				    var = varbinds_add[i][3].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	capacityUnit = var.toString();
				    	capacityUnit = getPrinterConstant(capacityUnit,"PrtOutputCapacityUnit");
				    }
				    var = varbinds_add[i][4].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	row.set("OUTPUTCAPACITY", index+" "+capacityUnit);
				    }
				    var = varbinds_add[i][5].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	if(index.indexOf("-") != -1) {
				    		index = "0";
				    	}
				    	row.set("OUTPUTCURRENTLEVEL", index+" "+capacityUnit);
				    }
				    dO.addRow(row);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching printer output details for printer");
			e.printStackTrace();
		}
		return dO;
	}
	/**
	 * Column 1 holds the counter unit code, which is resolved when column 2's count is stored. If
	 * the lookup maps that code to "impressions", a count of 12345 is stored as "12345
	 * impressions".
	 */
	private DataObject queryPrinterMarkerDetails(SnmpTarget target,SnmpOID[] oid,String oidVal)throws Exception {
		DataObject dO =ResourcesUtil.getInstance().constructDataObject();
		 try {
			target.setSnmpOIDList(oid);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			if(varbinds_add != null){
				for (int i = 0; i < varbinds_add.length; i++) {
				    Row row=new Row("PrinterMarkerSubUnits");
				    String address=null;
				    String index=null;
				    SnmpVar var = varbinds_add[i][0].getVariable();
				    String objectID = varbinds_add[i][0].getObjectID().toString();
				    row.set("MARKERINDEX",objectID.substring(oidVal.length()));
				    if(var !=null && !var.equals("NULL") && !var.equals("null")) {
				    	address = var.toString(); 
				    	row.set("MARKERTECH", getPrinterConstant(address,"prtMarkerMarkTech"));
				    }
				    var = varbinds_add[i][1].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    }
				    var = varbinds_add[i][2].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	String val = var.toString();
				    	row.set("MARKERLIFECOUNT", val+" "+getPrinterConstant(index,"prtMarkerCounterUnit"));
				    }
				    dO.addRow(row);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching printer marker details for printer");
			e.printStackTrace();
		}
		return dO;
	}
	/**
	 * Supply rows keep type and supply unit as PrinterConstants text and description with NUL
	 * characters replaced by spaces. Capacity and level are stored as Longs. A non-numeric
	 * capacity or level throws out of the loop into the catch, so later rows are dropped and
	 * earlier rows stay.
	 */
	private DataObject queryPrinterMarkerSuppDetails(SnmpTarget target,SnmpOID[] oid,String oidVal)throws Exception {
		DataObject dO = ResourcesUtil.getInstance().constructDataObject();
		 try {
			target.setSnmpOIDList(oid);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			if(varbinds_add != null){
				for (int i = 0; i < varbinds_add.length; i++) {
				    Row row = new Row("PrinterMarkerSuppSubUnits");
				    String address=null;
				    String index=null;
				    SnmpVar var = varbinds_add[i][0].getVariable();
				    String objectID = varbinds_add[i][0].getObjectID().toString();
				    row.set("MARKERSUPPINDEX", objectID.substring(oidVal.length()));
				    if(var !=null && !var.equals("NULL") && !var.equals("null")) {
				    	address = var.toString(); 
				    	row.set("MARKERSUPPTYPE", getPrinterConstant(address,"PrtMarkerSuppliesType"));
				    }
				    var = varbinds_add[i][1].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	index = var.toString();
				    	if(index!=null) {
				    		row.set("MARKERSUPPDESC", index.replace((char)0,' '));//remove NULL character if exists
				    	}
				    }
				    String val1 = null;
				    var = varbinds_add[i][2].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	val1 = var.toString();
				    	row.set("MARKERSUPPSUPPLYUNIT", getPrinterConstant(val1,"PrtMarkerSuppliesSupplyUnit"));
				    }
				    var = varbinds_add[i][3].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	val1 = var.toString();
				    	row.set("MARKERSUPPMAXCAPACITY", new Long(val1));
				    }
				    var = varbinds_add[i][4].getVariable();
				    if(var !=null && !var.equals("NULL") && !var.equals("null")){
				    	val1 = var.toString();
				    	row.set("MARKERSUPPLEVEL", new Long(val1));
				    }
				    dO.addRow(row);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching printer marker supply details for printer");
			e.printStackTrace();
		}
		return dO;
	}
	/**
	 * Looks up VALUE in PrinterConstants by parameter name and code; null when no row matches.
	 */
	private String getPrinterConstant(String id,String parameter) throws Exception {
		String value =null;
		Criteria criteria = new Criteria(Column.getColumn("PrinterConstants", "PARAMETER"), parameter, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PrinterConstants", "ID"), id, QueryConstants.EQUAL));
		DataObject dO = DataAccessUtil.getInstance().get("PrinterConstants", criteria);
		if(dO.containsTable("PrinterConstants")){
			Row row  = dO.getFirstRow("PrinterConstants");
			value = (String)row.get("VALUE");
		}
		return value;
	}
	
	/**
	 * Builds SwitchPort rows when the scan produced a SwitchCI row with NUMPORTS. NUMPORTS GETNEXT
	 * calls from the interface-table base OID collect the numeric answers as interface indexes.
	 * For each index, five per-index OIDs give description, speed, operational status, admin
	 * status and type. For example, NUMPORTS "3" answered 1, 2, 3 makes three rows, and index 2's
	 * description comes from ".1.3.6.1.2.1.2.2.1.2.2". Errors are logged and rows added so far
	 * stay.
	 */
	private void getSwitchPorts(SnmpTarget target, DataObject switchDO)
	{
		try {
			if (switchDO.containsTable("SwitchCI")) {
				if(successfulSnmpVersion != -1) {
					target.setSnmpVersion(successfulSnmpVersion); 
				}
				String numberOfPorts = (String) switchDO.getFirstValue("SwitchCI", "NUMPORTS");
				if (numberOfPorts != null) {
					int numPorts = Integer.valueOf(numberOfPorts).intValue();
					SnmpOID basePort = new SnmpOID(".1.3.6.1.2.1.2.2.1");
					Vector portIndexArr = new Vector();
					String portArrVal = null;
					target.setSnmpOID(basePort);
					// Used for bulwalk check
					SnmpOID rootoid = target.getSnmpOIDList()[0];
					for (int i = 0; i < numPorts; i++) {
						// Under an MSP license the walk stops as soon as the target's OID leaves
						// the subtree of the starting OID, so it can collect fewer than NUMPORTS
						// indexes.
						if (ServiceDeskUtil.getInstance().isMSPLicense()) {
							if (!(SnmpTarget.isInSubTree(rootoid, target
									.getSnmpOID()))) {
								logger
										.log(
												Level.INFO,
												"we are in the next subtree map:"
														+ target.getSnmpOID());
								break;
							}
						}
						portArrVal = target.snmpGetNext();
						// Non-numeric or null answers are skipped, not stored, so the index list
						// can be shorter than NUMPORTS.
						if (portArrVal != null && !portArrVal.equalsIgnoreCase("null") && StringUtil.isNumeric(portArrVal)) {
							portIndexArr.add(new Long(portArrVal));
						}
					}
					String switchPort = AssetUtil.getInstance().getEditedProductType("Switch Ports");
					if (switchPort != null) {
						for (int i = 0; i < portIndexArr.size(); i++) {
							Row portRow = new Row("SwitchPort");
							int portIfIndexVal = ((Long) portIndexArr.get(i)).intValue();
							portRow.set("PORTIFINDEX", new Long(portIfIndexVal));

							String descroid = ".1.3.6.1.2.1.2.2.1.2." + portIfIndexVal;
							SnmpOID portIfDescr = new SnmpOID(descroid);
							target.setSnmpOID(portIfDescr);
							String val = target.snmpGet();
							if (val != null && !val.equalsIgnoreCase("NULL")) {
								portRow.set("PORTIFDESCR", val);
							}

							String speedoid = ".1.3.6.1.2.1.2.2.1.5." + portIfIndexVal;
							SnmpOID portIfSpeed = new SnmpOID(speedoid);
							target.setSnmpOID(portIfSpeed);
							val = target.snmpGet();
							if (val != null && !val.equalsIgnoreCase("NULL")) {
								portRow.set("PORTIFSPEED", new Long(val));
							}

							String opStoid = ".1.3.6.1.2.1.2.2.1.8." + portIfIndexVal;
							SnmpOID portOperStatus = new SnmpOID(opStoid);
							target.setSnmpOID(portOperStatus);
							val = target.snmpGet();
							if (val != null && !val.equalsIgnoreCase("NULL")) {
								// Codes 1, 2 and 3 become up, down and testing; any other code is
								// stored as the raw number text.
								if (val.equals("1"))
									val = "up";
								else if (val.equals("2"))
									val = "down";
								else if (val.equals("3"))
									val = "testing";
								portRow.set("PORTOPERSTATE", val);
							}

							String adminStoid = ".1.3.6.1.2.1.2.2.1.7." + portIfIndexVal;
							SnmpOID portAdminStatus = new SnmpOID(adminStoid);
							target.setSnmpOID(portAdminStatus);
							val = target.snmpGet();
							if (val != null && !val.equalsIgnoreCase("NULL")) {
								if (val.equals("1"))
									val = "up";
								else if (val.equals("2"))
									val = "down";
								else if (val.equals("3"))
									val = "testing";
								portRow.set("PORTADMINSTATE", val);
							}

							String typeoid = ".1.3.6.1.2.1.2.2.1.3." + portIfIndexVal;
							SnmpOID type = new SnmpOID(typeoid);
							target.setSnmpOID(type);
							val = target.snmpGet();
							// Type codes are named through getInterfaceType; an unknown code
							// stores null.
							if (val != null && !val.equalsIgnoreCase("NULL")) {
								String type_value = getInstance()
										.getInterfaceType(val);
								portRow.set("PORTIFTYPE", type_value);
							}
							switchDO.addRow(portRow);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching switch ports");
			e.printStackTrace();
		}
	}

	/**
	 * Builds the scanned inventory in three steps. First, each Scalar entry of the inventory type
	 * hierarchy is read by its own GET and written to a single row of its target table. Second,
	 * each Table entry walks its OID columns and adds one row per walk row. Third come
	 * type-specific extras: switch ports for the switch product type, printer tables for the
	 * printer type, and network details always.
	 */
	private DataObject fetchSnmpInventoryData(Long snmpInventoryTypeId, SnmpTarget target, Long componentTypeId,String wsName,Long vendorId,String model) throws Exception {
		DataObject snmpInventoryDO = DataAccessUtil.getInstance().constructDataObject();
		if(snmpInventoryTypeId != null) {
			DataObject snmpInventoryTypeDataDO = fetchSnmpInventoryTypeData(snmpInventoryTypeId);
			DataObject dObj = snmpInventoryTypeDataDO;
			Criteria snmInventoryTypeDataCriteria = new Criteria(Column.getColumn("SnmpInventoryTypeData", "TYPE"), "Scalar", QueryConstants.EQUAL);
			Iterator snmpInventoryTypeDataRows = dObj.getRows("SnmpInventoryTypeData", snmInventoryTypeDataCriteria);
			while(snmpInventoryTypeDataRows.hasNext()) {
				Row snmpInventoryTypeDataRow = (Row)snmpInventoryTypeDataRows.next();
				Long snmpInventoryTypeDataId = (Long)snmpInventoryTypeDataRow.get("SNMPINVENTORYDATAID");
				Criteria snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"), snmpInventoryTypeDataId, QueryConstants.EQUAL);
				Row snmpInventoryOIDDataRow = dObj.getRow("SnmpInventoryOIDData", snmpInventoryTypeCriteria);
				// Scalar entries whose OID row was deleted after an earlier entry filled the same
				// target column are skipped here, so each target column is read once.
				if(snmpInventoryOIDDataRow == null){
					continue;
				}
				String tableName = (String)snmpInventoryOIDDataRow.get("TABLENAME");
				String columnName = (String)snmpInventoryOIDDataRow.get("COLUMNNAME");
				Long attributeId = (Long)snmpInventoryOIDDataRow.get("ATTRIBUTEID");
				Long additionalFieldId = (Long)snmpInventoryOIDDataRow.get("ADDITIONALFIELDID");
				Criteria cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "OID"), "-",QueryConstants.NOT_EQUAL);
				// Same-target OID rows are found by table and column, by attribute, or by
				// additional field. Rows whose OID is "-" are never candidates.
				if(tableName !=null && columnName != null  && attributeId == null ) {
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"), tableName, QueryConstants.EQUAL));
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
				} else if(attributeId != null) {
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL));
				} else if(additionalFieldId != null) {
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"), additionalFieldId,QueryConstants.EQUAL));
				}
				/*
				 * Among the matching OID rows, the one of the max snmp inventory type is used.
				 * */
				Iterator itr = dObj.getRows("SnmpInventoryOIDData", cri);
				// Starting from 0, a candidate replaces the current row only when its inventory
				// type ID is strictly higher. For example, candidates of types 3 and 7 pick type
				// 7's OID; if none is above 0, the entry's own row is kept.
				Long maxSnmpInvTypeID = 0L;
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					Long newSnmpInvTypeID = (Long)dObj.getValue("SnmpInventoryTypeData", "SNMPINVENTORYTYPEID", new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), 
							row.get("SNMPINVENTORYDATAID"), QueryConstants.EQUAL));
					if(newSnmpInvTypeID > maxSnmpInvTypeID) {
						maxSnmpInvTypeID = newSnmpInvTypeID;
						snmpInventoryOIDDataRow = row;
					}
				}
				String oid = (String)snmpInventoryOIDDataRow.get("OID");
				Long dividedBy = (Long)snmpInventoryOIDDataRow.get("DIVIDEDBY");
				Boolean isValueInHex = (Boolean)snmpInventoryOIDDataRow.get("ISVALUEINHEX");
				String units = snmpInventoryOIDDataRow.get("UNITS") != null ? (String)snmpInventoryOIDDataRow.get("UNITS"):null;
				// An attribute names its column directly, with its table taken from its CI type;
				// otherwise its source field supplies both table and column. An additional field
				// takes both from ColumnAliases.
				if(attributeId != null) {
					Criteria attributeCriteria = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
					Row attributeRow = dObj.getRow("Attributes", attributeCriteria);
					columnName = (String)attributeRow.get("COLUMNNAME");
					if(columnName == null) {
						Long sourceFieldId  = (Long)attributeRow.get("SOURCEFIELDID");
						Criteria sourceFieldCriteria = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldId, QueryConstants.EQUAL);
						Row sourceFieldsRow = dObj.getRow("SourceFields", sourceFieldCriteria);
						columnName = (String)sourceFieldsRow.get("COLUMNNAME");
						tableName = (String)sourceFieldsRow.get("TABLENAME");
					} else {
						Criteria ciTypeAttrCriteria = new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
						Row citypeAttributeRow = dObj.getRow("CITypeAttribute", ciTypeAttrCriteria);
						Long ciTypeId = (Long)citypeAttributeRow.get("CITYPEID");
						Criteria ciTypeCriteria = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL);
						Row citypeRow = dObj.getRow("CIType", ciTypeCriteria);
						tableName = (String)citypeRow.get("TABLENAME");
					}
				} else if(additionalFieldId != null) {
					Criteria additonalFieldCri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalFieldId, QueryConstants.EQUAL);
					Row addFieldRow = dObj.getRow("ColumnAliases", additonalFieldCri);
					columnName = (String)addFieldRow.get("COLUMNNAME");
					tableName = (String)addFieldRow.get("TABLENAME");
				}
				logger.log(Level.INFO,"Table Name "+tableName+" Column Name "+columnName);
				if(tableName != null && columnName != null ) {
					String value = null;
					// MAC addresses are read as raw bytes and formatted as dash-separated hex
					// pairs instead of the text value.
					if(columnName.equals("MACADDRESS")){
						value = getPhysAddrOidValue(oid,target);
					} else{
						try {
							value = getValueForOID(oid,target,"v1");
							// Unboxing ISVALUEINHEX throws on null inside this try, so such an
							// entry is skipped like any read failure.
							if(value != null && isValueInHex) {
								value = hexToString(value);
							}
							// Division truncates toward zero. "2048" with DIVIDEDBY 1024 gives
							// "2", and "3000" gives 2.93, stored as "2".
							if(dividedBy != null && value != null && !value.equals("") && !value.equals("NULL") && !value.equals("null")) {
								double value_double = new Long(value).doubleValue() / dividedBy.doubleValue();
								value = String.valueOf(new Double(value_double).longValue());
							}
						} catch(Exception e) {
							e.printStackTrace();
							// Skipping here also skips the deleteRows below, so another scalar
							// entry mapped to the same column can still try its own OID.
							continue;
						}
					}
					if(value != null && !value.equals("") && !value.equals("NULL") && !value.equals("null")) {
						if(units != null) {
							// convertValue applies after division, so UNITS describes the value as
							// divided.
							value = convertValue(units, value);
						}
						if(snmpInventoryDO.containsTable(tableName)) {
							Row row = snmpInventoryDO.getFirstRow(tableName);
							if(value != null && !value.equals("")) {
								if(columnName.equals("OSVERSION")) {
									value = alterValueForOSVersion(value);
								}
								row.set(columnName, value);
							}
							snmpInventoryDO.updateRow(row);
						} else{
							Row row = new Row(tableName);
							if(value != null && !value.equals("")) {
								if(columnName.equals("OSVERSION")) {
									value = alterValueForOSVersion(value);
								}
								row.set(columnName, value);
							}
							snmpInventoryDO.addRow(row);
						}
					}
					// Removes every OID row for this target column from the in-memory DataObject
					// so later scalar entries for it are skipped.
					dObj.deleteRows("SnmpInventoryOIDData", cri);
				}
			}
			
			Criteria tableTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryTypeData", "TYPE"), "Table", QueryConstants.EQUAL);
			Iterator tableTypeRows = snmpInventoryTypeDataDO.getRows("SnmpInventoryTypeData",tableTypeCriteria);
			while(tableTypeRows.hasNext()) {
				Row snmpInventoryTypeDataRow = (Row)tableTypeRows.next();
				String tableName = (String)snmpInventoryTypeDataRow.get("TABLENAME");
				String labelName = (String)snmpInventoryTypeDataRow.get("LABEL");
				Long snmpInventoryTypeDataId = (Long)snmpInventoryTypeDataRow.get("SNMPINVENTORYDATAID");
				// The "Interfaces" table entry also triggers a separate interface walk that adds
				// NetworkDeviceInterfaces rows.
				if(labelName != null && labelName.equals("Interfaces")){
					fetchRouterInterfaceDetails(target, snmpInventoryDO);
				}
				Criteria snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"), snmpInventoryTypeDataId, QueryConstants.EQUAL);
				Iterator snmpInventoryOIDDataRows = snmpInventoryTypeDataDO.getRows("SnmpInventoryOIDData",snmpInventoryTypeCriteria);
				// Keys "0", "1", ... keep each OID's settings in the same order as the OID list
				// built below, so column y of a walk row uses the settings at key y.
				HashMap snmpInventoryOIDDataTable = new HashMap();
				int count = 0;
				while(snmpInventoryOIDDataRows.hasNext()) {
					Row snmpInventoryOIDDataRow = (Row)snmpInventoryOIDDataRows.next();
					Long snmpInventoryOIDDataId = (Long)snmpInventoryOIDDataRow.get("SNMPINVENTORYOIDDATAID");
					String oid = (String)snmpInventoryOIDDataRow.get("OID");
					String columnName = (String)snmpInventoryOIDDataRow.get("COLUMNNAME");
					Long dividedBy = (Long)snmpInventoryOIDDataRow.get("DIVIDEDBY");
					String units = (String)snmpInventoryOIDDataRow.get("UNITS");
					Boolean isValueInHex = (Boolean)snmpInventoryOIDDataRow.get("ISVALUEINHEX");
					Criteria snmpAllowedValuesCriteria = new Criteria(Column.getColumn("SnmpAllowedValues", "SNMPINVENTORYOIDDATAID"), snmpInventoryOIDDataId, QueryConstants.EQUAL);
					Iterator snmpAllowedValueRows = snmpInventoryTypeDataDO.getRows("SnmpAllowedValues", snmpAllowedValuesCriteria);
					HashMap allowedValuesMap = new HashMap();
					while(snmpAllowedValueRows.hasNext()) {
						Row snmpAllowedValueRow = (Row)snmpAllowedValueRows.next();
						String deviceValue = (String)snmpAllowedValueRow.get("DEVICEVALUE");
						String displayValue = (String)snmpAllowedValueRow.get("DISPLAYVALUE");
						allowedValuesMap.put(deviceValue,displayValue);
					}
					Properties prop = new Properties();
					prop.put("OID", oid);
					if(columnName != null) {
						prop.put("ColumnName", columnName);
					}
					if(dividedBy != null) {
						prop.put("DividedBy", dividedBy);
					}
					if(isValueInHex) {
						prop.put("IsValueInHex", "true");
					}
					if(units != null) {
						prop.put("Units", units);
					}
					if(allowedValuesMap.size() > 0) {
						prop.put("AllowedValues", allowedValuesMap);
					}
					snmpInventoryOIDDataTable.put(String.valueOf(count), prop);
					count++;
				}
				SnmpOID[] oids = new SnmpOID[count];
				for(int i=0;i<count;i++) {
					Properties prop = (Properties)snmpInventoryOIDDataTable.get(String.valueOf(i));
					String oid = (String)prop.get("OID");
					oids[i] = new SnmpOID(oid);
				}
				target.setSnmpOIDList(oids);
				// The walk returns one array per table row, and each holds one variable binding
				// per OID in list order.
				SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
				if(varbinds_add != null){
					for (int x = 0; x < varbinds_add.length; x++) {
						Row dataRow = new Row(tableName);   
						for(int y=0;y<count;y++) {
							Row row=null;
							SnmpVar var = varbinds_add[x][y].getVariable();
							if(var != null && !var.equals("NULL") && !var.equals("null")) {
								String value = var.toString();
								Properties prop = (Properties)snmpInventoryOIDDataTable.get(String.valueOf(y));
								String columnName = (String)prop.get("ColumnName");
								Long dividedBy = (Long)prop.get("DividedBy");
								String isValueInHex =(String) prop.get("IsValueInHex");
								if(isValueInHex != null && isValueInHex.equals("true")) {
									value = hexToString(value);
								}
								if(dividedBy != null) {
									double value_double = new Long(value).doubleValue() / dividedBy.doubleValue();
									value = String.valueOf(new Double(value_double).longValue());
								}
								HashMap allowedValues = (HashMap)prop.get("AllowedValues");
								if(allowedValues != null && allowedValues.size() > 0 ) {
									// With allowed values configured, a device value is replaced
									// by its display value. For example, {"1": "Enabled"} turns
									// "1" into "Enabled", and a value not in the map becomes null.
									value = (String)allowedValues.get(value);
								}
								// Values for BIGINT columns are stored as Long, so a null or
								// non-numeric value throws out of this method.
								if(isLongColumn(tableName, columnName)){
									dataRow.set(columnName, Long.valueOf(value));
								} else {
									dataRow.set(columnName, value);
								}
							}
						}
						snmpInventoryDO.addRow(dataRow);
					}
				}
			}
		}
		// Switch ports are read only when the component type equals the switch product type and a
		// switch-port product type exists.
		String switchCIType = AssetUtil.getInstance().getEditedProductType("Switch");
		if(switchCIType != null){
			Long switchComponentTypeId = AssetUtil.getInstance().getComponentTypeId(switchCIType);
			if(switchComponentTypeId.equals(componentTypeId)) {
				String switchPort = AssetUtil.getInstance().getEditedProductType("Switch Ports");
				if(switchPort != null) {
					getSwitchPorts(target, snmpInventoryDO);
				}
			}
		}
		String printer = AssetUtil.getInstance().getEditedProductType("Printer");
		if(printer != null){
			Long printerComponentTypeId = AssetUtil.getInstance().getComponentTypeId(printer);
			if(printerComponentTypeId.equals(componentTypeId)) {
				getPrinterDetails(target, snmpInventoryDO);
			}
		}
		// Runs for every device type and may add or update the NetworkInfo row and
		// Resources.IPADDRESSES.
		getNetworkDetails(target, snmpInventoryDO,wsName);
		return snmpInventoryDO;
	}
	
	/**
	 * Converts a count into whole units by unit name. "Byte" divides by 1024^3 and "KB" by 1024^2,
	 * while "MB" and "GB" both divide by 1024, and the result is truncated. For example, "Byte"
	 * 5368709120 gives "5" and "MB" 4096 gives "4". Any other unit returns the value unchanged,
	 * and non-numeric values for the listed units throw NumberFormatException.
	 */
	private String convertValue(String unit, String value) {
		double toreturn = 0;
		DecimalFormat decFormat = new DecimalFormat("#.##");
		if("Byte".equals(unit)) {
			toreturn = (Long.valueOf(value).longValue()/(1024*1024*1024.0));
		} else if("KB".equals(unit)){
			toreturn = (Long.valueOf(value).longValue()/(1024*1024.0));
		} else if("MB".equals(unit) || "GB".equals(unit)){
			toreturn = (Long.valueOf(value).longValue()/(1024.0));
		} else {
			return value;
		}
		return String.valueOf((long)toreturn);
	}
	
	/**
	 * True only when the table metadata declares the column as BIGINT; false when either name is
	 * null.
	 */
	private boolean isLongColumn(String tableName,String columnName) throws Exception {
		if(tableName != null && columnName != null){
			TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
			ColumnDefinition colDef = tabDef.getColumnDefinitionByName(columnName);
			String dataType = colDef.getDataType();
			if(dataType.equals("BIGINT")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Decodes pairs of hex digits into bytes and then into text with the platform charset. For
	 * example, "4869" gives "Hi". Each pair must be 00 to 7f, since Byte.parseByte rejects larger
	 * values, and an odd-length string throws when the last pair is cut.
	 */
	public static String hexToString(String hexString) {
		byte[] bytes = new byte[hexString.length() / 2];
		int j = 0;
		for (int i=0; i<hexString.length(); i += 2) {
			bytes[j++] = Byte.parseByte(hexString.substring(i, i+2), 16); 
		}
		return new String(bytes);
	}
	
	/**
	 * Keeps the text after the first "$". If another "$" remains, only the final character is
	 * removed. For example, "$Rev 1.2$" gives "Rev 1.2", and "a$b$c" gives "b$".
	 */
	private String alterValueForOSVersion(String osversion) {
		if(osversion != null) {
			int index = osversion.indexOf("$");
			if(index != -1) {
				logger.log(Level.INFO,"index "+index);	
				int length = osversion.length();
				logger.log(Level.INFO,"length "+length);
				osversion = osversion.substring(index+1,length);
				logger.log(Level.INFO,"osversion222 "+osversion);
				if(osversion.indexOf("$") != -1) {
					length = osversion.length();
					osversion = osversion.substring(0,length-1);
					logger.log(Level.INFO,"osversion333 "+osversion);
				}
			}
		}
		return osversion;
	}
	
	/**
	 * Finds an inventory type by its name; null for a null name or no matching row.
	 */
	private Long getSnmpInventoryTypeId(String inventoryType) throws Exception {
		Long snmpInventoryTypeId = null;
		if(inventoryType != null) {
			Criteria criteria = new Criteria(Column.getColumn("SnmpInventoryType","INVENTORYTYPE"), inventoryType, QueryConstants.EQUAL);
			DataObject snmpInventoryTypeDO = DataAccessUtil.getInstance().get("SnmpInventoryType", criteria);
			if(snmpInventoryTypeDO.containsTable("SnmpInventoryType")) {
				Row snmpInventoryTypeRow = snmpInventoryTypeDO.getFirstRow("SnmpInventoryType");
				snmpInventoryTypeId = (Long)snmpInventoryTypeRow.get("SNMPINVENTORYTYPEID");
			}
		}
		return snmpInventoryTypeId;
	}
	/**
	 * Looks up by component type and vendor, and retries by component type alone when that finds
	 * nothing. Only the first matching row is used, and null means no inventory type exists for
	 * the component type.
	 */
	private Long getSnmpInventoryTypeId(Long componentTypeId,Long vendorId) throws Exception {
		Row snmpInventoryTypeRow = null;
		Long snmpInventoryTypeId = null;
		Criteria snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryType","COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
		if(vendorId != null) {
			snmpInventoryTypeCriteria = snmpInventoryTypeCriteria.and(new Criteria(Column.getColumn("SnmpInventoryType","VENDORID"), vendorId, QueryConstants.EQUAL));
		}
		DataObject snmpInventoryTypeDO = DataAccessUtil.getInstance().get("SnmpInventoryType", snmpInventoryTypeCriteria);
		if(!snmpInventoryTypeDO.containsTable("SnmpInventoryType")) {
			snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryType","COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
			snmpInventoryTypeDO = DataAccessUtil.getInstance().get("SnmpInventoryType", snmpInventoryTypeCriteria);
		}
		if(snmpInventoryTypeDO.containsTable("SnmpInventoryType")) {
			snmpInventoryTypeRow = snmpInventoryTypeDO.getFirstRow("SnmpInventoryType");
		}
		if(snmpInventoryTypeRow != null) {
			snmpInventoryTypeId = (Long) snmpInventoryTypeRow.get("SNMPINVENTORYTYPEID");
		}
		return snmpInventoryTypeId;
	}
	
	/**
	 * Loads, in one query, every data entry inherited through SnmpInventoryTypeHierarchy for this
	 * type. The hierarchy rows of the type are joined to the data of their parent types. Each
	 * entry brings its OID rows, allowed values, column aliases, attributes, source fields and CI
	 * types. fetchSnmpInventoryData then works entirely on this in-memory result.
	 */
	private DataObject fetchSnmpInventoryTypeData(Long snmpInventoryTypeId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy", "SNMPINVENTORYTYPEID") ,snmpInventoryTypeId, QueryConstants.EQUAL);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));
		String[] base = {"PARENTSNMPINVENTORYTYPEID"};
		String[] ref={"SNMPINVENTORYTYPEID"};
		Join j=new Join("SnmpInventoryTypeHierarchy","SnmpInventoryTypeData",base,ref,1);
		sq.addJoin(j);
		String[] snmpInventoryOIDDataId = {"SNMPINVENTORYDATAID"};
		Join snmpInventoryOIDDataJoin = new Join("SnmpInventoryTypeData","SnmpInventoryOIDData",snmpInventoryOIDDataId,snmpInventoryOIDDataId,1);
		sq.addJoin(snmpInventoryOIDDataJoin);
		String[] snmpInventoryOIDId={"SNMPINVENTORYOIDDATAID"};
		Join snmpInventoryOIDJoin=new Join("SnmpInventoryOIDData","SnmpAllowedValues",snmpInventoryOIDId,snmpInventoryOIDId,1); //NO I18N
		sq.addJoin(snmpInventoryOIDJoin); //NO I18N
		Join columnAliasesJoin=new Join("SnmpInventoryOIDData","ColumnAliases",new String[]{"ADDITIONALFIELDID"},new String[]{"COLUMNALIASESID"},1); //NO I18N
		sq.addJoin(columnAliasesJoin);
		String[] attributeId ={"ATTRIBUTEID"};
		Join attributesJoin = new Join("SnmpInventoryOIDData","Attributes",attributeId,attributeId,1);
		sq.addJoin(attributesJoin);
		String[] sourceFieldId = {"SOURCEFIELDID"};
		Join sourceFieldsJoin = new Join("Attributes","SourceFields",sourceFieldId,sourceFieldId,1);
		sq.addJoin(sourceFieldsJoin);
		Join citypeAttributeJoin = new Join("Attributes","CITypeAttribute",attributeId,attributeId,1);
		sq.addJoin(citypeAttributeJoin);
		String[] citypeid ={"CITYPEID"};
		String[] typeid ={"TYPEID"};
		Join ciTypeJoin = new Join("CITypeAttribute","CIType",citypeid,typeid,1);
		sq.addJoin(ciTypeJoin);
		criteria = new Criteria(new Column("SnmpInventoryTypeHierarchy", "SNMPINVENTORYTYPEID"), snmpInventoryTypeId, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));
		sq.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "*"));
		sq.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "*"));
		sq.addSelectColumn(Column.getColumn("SnmpAllowedValues", "*"));
		sq.addSelectColumn(Column.getColumn("Attributes", "*"));
		sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		sq.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
		sq.addSelectColumn(Column.getColumn("CIType", "*"));
		sq.addSelectColumn(Column.getColumn("SourceFields", "*"));
		DataObject snmpInventoryTypeDataDO = DataAccessUtil.getInstance().get(sq);
		return snmpInventoryTypeDataDO;
	}

	/**
	 * Returns the Interface Admin status of the Network Devices
	 */

	public String getInterfaceAdminStatus(String adminStatusId)
			throws Exception {
		Hashtable adminStatusHash = new Hashtable();
		adminStatusHash.put("1", "up");
		adminStatusHash.put("2", "down");
		adminStatusHash.put("3", "testing");

		String adminStatus = (String) adminStatusHash.get(adminStatusId);
		return (adminStatus);
	}

	/**
	 * Returns the Interface Operational status of the Network Devices
	 */

	public String getInterfaceOperStatus(String operStatusId) throws Exception {
		Hashtable operStatusHash = new Hashtable();
		operStatusHash.put("1", "up");
		operStatusHash.put("2", "down");
		operStatusHash.put("3", "testing");
		operStatusHash.put("4", "unknown");
		operStatusHash.put("5", "dormant");
		operStatusHash.put("6", "notPresent");
		operStatusHash.put("7", "lowerLayerDown");

		String operStatus = (String) operStatusHash.get(operStatusId);
		return (operStatus);
	}

	/**
	 * Returns the Interface Type of the Network Devices
	 */

	public String getInterfaceType(String typeId) throws Exception {
		Hashtable typeHash = new Hashtable();

		typeHash.put("1", "other");
		typeHash.put("2", "regular1822");
		typeHash.put("3", "hdh1822");
		typeHash.put("4", "ddnX25");
		typeHash.put("5", "rfc877x25");
		typeHash.put("6", "ethernetCsmacd");
		typeHash.put("7", "iso88023Csmacd");
		typeHash.put("8", "iso88024TokenBus");
		typeHash.put("9", "iso88025TokenRing");
		typeHash.put("10", "iso88026Man");
		typeHash.put("11", "starLan");
		typeHash.put("12", "proteon10Mbit");
		typeHash.put("13", "proteon80Mbit");
		typeHash.put("14", "hyperchannel");
		typeHash.put("15", "fddi");
		typeHash.put("16", "lapb");
		typeHash.put("17", "sdlc");
		typeHash.put("18", "ds1");
		typeHash.put("19", "e1");
		typeHash.put("20", "basicISDN");
		typeHash.put("21", "primaryISDN");
		typeHash.put("22", "propPointToPointSerial");
		typeHash.put("23", "ppp");
		typeHash.put("24", "softwareLoopback");
		typeHash.put("25", "eon");
		typeHash.put("26", "ethernet3Mbit");
		typeHash.put("27", "nsip");
		typeHash.put("28", "slip");
		typeHash.put("29", "ultra");
		typeHash.put("30", "ds3");
		typeHash.put("31", "sip");
		typeHash.put("32", "frameRelay");
		typeHash.put("33", "rs232");
		typeHash.put("34", "para");
		typeHash.put("35", "arcnet");
		typeHash.put("36", "arcnetPlus");
		typeHash.put("37", "atm");
		typeHash.put("38", "miox25");
		typeHash.put("39", "sonet");
		typeHash.put("40", "x25ple");
		typeHash.put("41", "iso88022llc");
		typeHash.put("42", "localTalk");
		typeHash.put("43", "smdsDxi");
		typeHash.put("44", "frameRelayService");
		typeHash.put("45", "v35");
		typeHash.put("46", "hssi");
		typeHash.put("47", "hippi");
		typeHash.put("48", "modem");
		typeHash.put("49", "aal5");
		typeHash.put("50", "sonetPath");
		typeHash.put("51", "sonetVT");
		typeHash.put("52", "smdsIcip");
		typeHash.put("53", "propVirtual");
		typeHash.put("54", "propMultiplexor");
		typeHash.put("55", "ieee80212");
		typeHash.put("56", "fibreChannel");
		typeHash.put("57", "hippiInterface");
		typeHash.put("58", "frameRelayInterconnect");
		typeHash.put("59", "aflane8023");
		typeHash.put("60", "aflane8025");
		typeHash.put("61", "cctEmul");
		typeHash.put("62", "fastEther");
		typeHash.put("63", "isdn");
		typeHash.put("64", "v11");
		typeHash.put("65", "v36");
		typeHash.put("66", "g703at64k");
		typeHash.put("67", "g703at2mb");
		typeHash.put("68", "qllc");
		typeHash.put("69", "fastEtherFX");
		typeHash.put("70", "channel");
		typeHash.put("71", "ieee80211");
		typeHash.put("72", "ibm370parChan");
		typeHash.put("73", "escon");
		typeHash.put("74", "dlsw");
		typeHash.put("75", "isdns");
		typeHash.put("76", "isdnu");
		typeHash.put("77", "lapd");
		typeHash.put("78", "ipSwitch");
		typeHash.put("79", "rsrb");
		typeHash.put("80", "atmLogical");
		typeHash.put("81", "ds0");
		typeHash.put("82", "ds0Bundle");
		typeHash.put("83", "bsc");
		typeHash.put("84", "async");
		typeHash.put("85", "cnr");
		typeHash.put("86", "iso88025Dtr");
		typeHash.put("87", "eplrs");
		typeHash.put("88", "arap");
		typeHash.put("89", "propCnls");
		typeHash.put("90", "hostPad");
		typeHash.put("91", "termPad");
		typeHash.put("92", "frameRelayMPI");
		typeHash.put("93", "x213");
		typeHash.put("94", "adsl");
		typeHash.put("95", "radsl");
		typeHash.put("96", "sdsl");
		typeHash.put("97", "vdsl");
		typeHash.put("98", "iso88025CRFPInt");
		typeHash.put("99", "myrinet");
		typeHash.put("100", "voiceEM");
		typeHash.put("101", "voiceFXO");
		typeHash.put("102", "voiceFXS");
		typeHash.put("103", "voiceEncap");
		typeHash.put("104", "voiceOverIp");
		typeHash.put("105", "atmDxi");
		typeHash.put("106", "atmFuni");
		typeHash.put("107", "atmIma ");
		typeHash.put("108", "pppMultilinkBundle");
		typeHash.put("109", "ipOverCdlc ");
		typeHash.put("110", "ipOverClaw ");
		typeHash.put("111", "stackToStack ");
		typeHash.put("112", "virtualIpAddress ");
		typeHash.put("113", "mpc ");
		typeHash.put("114", "ipOverAtm ");
		typeHash.put("115", "iso88025Fiber ");
		typeHash.put("116", "tdlc ");
		typeHash.put("117", "gigabitEthernet ");
		typeHash.put("118", "hdlc ");
		typeHash.put("119", "lapf ");
		typeHash.put("120", "v37 ");
		typeHash.put("121", "x25mlp ");
		typeHash.put("122", "x25huntGroup ");
		typeHash.put("123", "trasnpHdlc ");
		typeHash.put("124", "interleave ");
		typeHash.put("125", "fast ");
		typeHash.put("126", "ip ");
		typeHash.put("127", "docsCableMaclayer ");
		typeHash.put("128", "docsCableDownstream ");
		typeHash.put("129", "docsCableUpstream ");
		typeHash.put("130", "a12MppSwitch ");
		typeHash.put("131", "tunnel ");
		typeHash.put("132", "coffee ");
		typeHash.put("133", "ces ");
		typeHash.put("134", "atmSubInterface ");
		typeHash.put("135", "l2vlan ");
		typeHash.put("136", "l3ipvlan ");
		typeHash.put("137", "l3ipxvlan ");
		typeHash.put("138", "digitalPowerline ");
		typeHash.put("139", "mediaMailOverIp ");
		typeHash.put("140", "dtm ");
		typeHash.put("141", "dcn ");
		typeHash.put("142", "ipForward ");
		typeHash.put("143", "msdsl ");
		typeHash.put("144", "ieee1394 ");
		typeHash.put("145", "if-gsn ");
		typeHash.put("146", "dvbRccMacLayer ");
		typeHash.put("147", "dvbRccDownstream ");
		typeHash.put("148", "dvbRccUpstream ");
		typeHash.put("149", "atmVirtual ");
		typeHash.put("150", "mplsTunnel ");
		typeHash.put("151", "srp ");
		typeHash.put("152", "voiceOverAtm ");
		typeHash.put("153", "voiceOverFrameRelay ");
		typeHash.put("154", "idsl ");
		typeHash.put("155", "compositeLink ");
		typeHash.put("156", "ss7SigLink ");
		typeHash.put("157", "propWirelessP2P ");
		typeHash.put("158", "frForward ");
		typeHash.put("159", "rfc1483 ");
		typeHash.put("160", "usb ");
		typeHash.put("161", "ieee8023adLag ");
		typeHash.put("162", "bgppolicyaccounting ");
		typeHash.put("163", "frf16MfrBundle ");
		typeHash.put("164", "h323Gatekeeper ");
		typeHash.put("165", "h323Proxy ");
		typeHash.put("166", "mpls ");
		typeHash.put("167", "mfSigLink ");
		typeHash.put("168", "hdsl2 ");
		typeHash.put("169", "shdsl ");
		typeHash.put("170", "ds1FDL ");
		typeHash.put("171", "pos ");
		typeHash.put("172", "dvbAsiIn ");
		typeHash.put("173", "dvbAsiOut ");
		typeHash.put("174", "plc ");
		typeHash.put("175", "nfas ");
		typeHash.put("176", "tr008 ");
		typeHash.put("177", "gr303RDT ");
		typeHash.put("178", "gr303IDT ");
		typeHash.put("179", "isup ");
		typeHash.put("180", "propDocsWirelessMaclayer ");
		typeHash.put("181", "propDocsWirelessDownstream ");
		typeHash.put("182", "propDocsWirelessUpstream ");
		typeHash.put("183", "hiperlan2 ");
		typeHash.put("184", "propBWAp2Mp ");
		typeHash.put("185", "sonetOverheadChannel ");
		typeHash.put("186", "digitalWrapperOverheadChannel ");
		typeHash.put("187", "aal2 ");
		typeHash.put("188", "radioMAC ");
		typeHash.put("189", "atmRadio ");
		typeHash.put("190", "imt ");
		typeHash.put("191", "mvl ");
		typeHash.put("192", "reachDSL ");
		typeHash.put("193", "frDlciEndPt ");
		typeHash.put("194", "atmVciEndPt ");
		typeHash.put("195", "opticalChannel ");
		typeHash.put("196", "opticalTransport ");
		typeHash.put("197", "propAtm ");
		typeHash.put("198", "voiceOverCable ");
		typeHash.put("199", "infiniband ");
		typeHash.put("200", "teLink ");
		typeHash.put("201", "q2931 ");
		typeHash.put("202", "virtualTg ");
		typeHash.put("203", "sipTg ");
		typeHash.put("204", "sipSig ");
		typeHash.put("205", "docsCableUpstreamChannel ");
		typeHash.put("206", "econet ");
		typeHash.put("207", "pon155 ");
		typeHash.put("208", "pon622 ");
		typeHash.put("209", "bridge ");
		typeHash.put("210", "linegroup ");
		typeHash.put("211", "voiceEMFGD ");
		typeHash.put("212", "voiceFGDEANA ");
		typeHash.put("213", "voiceDID ");
		typeHash.put("214", "mpegTransport ");
		typeHash.put("215", "sixToFour ");
		typeHash.put("216", "gtp ");
		typeHash.put("217", "pdnEtherLoop1 ");
		typeHash.put("218", "pdnEtherLoop2 ");
		typeHash.put("219", "opticalChannelGroup ");
		typeHash.put("220", "homepna ");
		typeHash.put("221", "gfp ");
		typeHash.put("222", "ciscoISLvlan ");
		typeHash.put("223", "actelisMetaLOOP ");
		typeHash.put("224", "fcipLink ");
		typeHash.put("225", "rpr ");
		typeHash.put("226", "qam ");
		typeHash.put("227", "lmp ");
		typeHash.put("228", "cblVectaStar ");
		typeHash.put("229", "docsCableMCmtsDownstream ");
		typeHash.put("230", "adsl2 ");
		typeHash.put("231", "macSecControlledIF ");
		typeHash.put("232", "macSecUncontrolledIF ");
		typeHash.put("233", "aviciOpticalEther ");
		typeHash.put("234", "atmbond ");
		typeHash.put("235", "voiceFGDOS ");
		typeHash.put("236", "mocaVersion1 ");
		typeHash.put("237", "ieee80216WMAN ");
		typeHash.put("238", "adsl2plus ");
		typeHash.put("239", "dvbRcsMacLayer ");
		typeHash.put("240", "dvbTdm ");
		typeHash.put("241", "dvbRcsTdma ");

		String type = (String) typeHash.get(typeId);
		return (type);
	}
	
	/**
	 * Builds display data for a CI's network tables. Each table mapped to the component type
	 * becomes a Hashtable with "Header", a resource key from headersMap, "Table Headers", column
	 * index to resource key, and "Rows", a list of column index to value maps with "-" for null
	 * values. Every table and column LABEL must be a key of headersMap, since a null resource key
	 * cannot go into the Hashtable-based containers. An empty list means no mapped tables or no
	 * data.
	 */
	public List getNWEntityData(Long componentTypeId, Long ciid) throws Exception {
		HashMap<String, String> headersMap = new HashMap<String, String>();
		headersMap.put("Interfaces", "sdp.inventory.asset.routerinfo.interfaces");
		headersMap.put("Interface Name", "sdp.inventory.asset.routerinfo.interfacename");
		headersMap.put("Speed (Mbps)", "sdp.inventory.asset.routerinfo.speed");
		headersMap.put("IP Address", "sdp.inventory.asset.routerinfo.ipaddress");
		headersMap.put("Interface Type", "sdp.inventory.asset.routerinfo.interfacetype");
		headersMap.put("Operational Status", "sdp.inventory.asset.routerinfo.operationalstatus");
		headersMap.put("Admin Status", "sdp.inventory.asset.routerinfo.adminstatus");
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("ProductTypeToSnmpMapping"));
		String[] cols={"TABLENAME"}; 
		Join join=new Join("ProductTypeToSnmpMapping","SnmpInventoryTypeData",cols,cols,1);
		sqImpl.addJoin(join);
		String[] snmpInvDataId={"SNMPINVENTORYDATAID"}; 
		Join dataOidJoin=new Join("SnmpInventoryTypeData","SnmpInventoryOIDData",snmpInvDataId,snmpInvDataId,1);
		sqImpl.addJoin(dataOidJoin);
		Criteria criteria=new Criteria(Column.getColumn("ProductTypeToSnmpMapping","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL);		
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ProductTypeToSnmpMapping","*"));
		sqImpl.addSelectColumn(Column.getColumn("SnmpInventoryTypeData","*"));
		sqImpl.addSelectColumn(Column.getColumn("SnmpInventoryOIDData","*"));
		// Sorting by OID data ID fixes the column order, so the index numbers in the headers match
		// those used for the row values.
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SnmpInventoryOIDData","SNMPINVENTORYOIDDATAID"),true));
		DataObject tableDO=DataAccessUtil.getInstance().get(sqImpl);
		List tableNames = new ArrayList();
		Iterator productTypeToSnmpRows = tableDO.getRows("ProductTypeToSnmpMapping");
		while(productTypeToSnmpRows.hasNext()) { 
			Row productTypeToSnmpRow = (Row)productTypeToSnmpRows.next();
			String tableName = (String)productTypeToSnmpRow.get("TABLENAME");
			tableNames.add(tableName);
		}
		DataObject ciDO = null;
		if(tableNames.size() > 0) {
			sqImpl=new SelectQueryImpl(Table.getTable("CI"));
			String[] ci_id={"CIID"};
			for(int i=0;i<tableNames.size();i++) {
				String tableName = (String)tableNames.get(i);
				// Each mapped table is joined to CI on CIID, and only those tables' columns are
				// selected.
				join=new Join("CI",tableName,ci_id,ci_id,1);
				sqImpl.addJoin(join);
				sqImpl.addSelectColumn(Column.getColumn(tableName,"*"));
			}
			criteria=new Criteria(Column.getColumn("CI","CIID"),ciid,QueryConstants.EQUAL);		
			sqImpl.setCriteria(criteria);
			ciDO=DataAccessUtil.getInstance().get(sqImpl);
		}
		List outputList = new ArrayList();
		if(ciDO != null && !ciDO.isEmpty()) {
			List tableNamesForCI = ciDO.getTableNames();
			for(int i=0;i<tableNamesForCI.size();i++) {
				Hashtable tablehash = new Hashtable();
				String tableName = (String)tableNamesForCI.get(i);
				Criteria snmpInventoryTypeCriteria= new Criteria(Column.getColumn("SnmpInventoryTypeData","TABLENAME"),tableName,QueryConstants.EQUAL);	
				Row snmpInventoryTypeRow = tableDO.getRow("SnmpInventoryTypeData",snmpInventoryTypeCriteria);
				Long snmpInventoryDataId = (Long)snmpInventoryTypeRow.get("SNMPINVENTORYDATAID");
				String header = (String)snmpInventoryTypeRow.get("LABEL");
				tablehash.put("Header", headersMap.get(header));
				Criteria snmpInventoryOIDCriteria = new Criteria(Column.getColumn("SnmpInventoryOIDData","SNMPINVENTORYDATAID"),snmpInventoryDataId,QueryConstants.EQUAL);	
				Iterator snmpInventoryOIDRows = tableDO.getRows("SnmpInventoryOIDData",snmpInventoryOIDCriteria);
				Properties tableprop = new Properties();
				Properties tempTableprop = new Properties();
				Properties tempTablePropIndex = new Properties();
				int count = 0;
				while(snmpInventoryOIDRows.hasNext()) {
					Row snmpInventoryOIDRow = (Row)snmpInventoryOIDRows.next();
					String columnName = (String)snmpInventoryOIDRow.get("COLUMNNAME");
					String label = (String)snmpInventoryOIDRow.get("LABEL");
					tempTableprop.put(columnName, label);
					tableprop.put(String.valueOf(count), headersMap.get(label));
					tempTablePropIndex.put(columnName, String.valueOf(count));
					count++;
				}
				tablehash.put("Table Headers", tableprop);
				List rowsList = new ArrayList();
				Iterator ciRows = ciDO.getRows(tableName);
				while(ciRows.hasNext()){
					Row ciRow = (Row)ciRows.next();
					Properties valueProp = new Properties();
					Iterator columnNames = tempTableprop.keySet().iterator();
					while(columnNames.hasNext()) {
						String columnName =(String)columnNames.next();
						Object value = ciRow.get(columnName);
						if(value != null) {
							valueProp.put(tempTablePropIndex.get(columnName), value);
						} else {
							valueProp.put(tempTablePropIndex.get(columnName), "-");
						}
					}
					rowsList.add(valueProp);
				}
				tablehash.put("Rows", rowsList);
				if(ciDO.containsTable(tableName)){
					outputList.add(tablehash);
				}
			}
		}
		return outputList ;
	}
	
	/**
	 * Adds a vendor row and returns the VENDORID assigned on insert; a null manufacturer adds
	 * nothing and returns null.
	 */
	public Long addNetworkDeviceVendor(String manufacturer) throws Exception {
		Long addedVendor = null;
		if(manufacturer != null) {
			Row networkDeviceVendorRow = new Row("NetworkDevicesVendor");
			networkDeviceVendorRow.set("VENDOR", manufacturer);
			DataObject networkDeviceVendorDO = ResourcesUtil.getInstance().constructDataObject();
			networkDeviceVendorDO.addRow(networkDeviceVendorRow);
			networkDeviceVendorDO = ResourcesUtil.getInstance().add(networkDeviceVendorDO);
			if(networkDeviceVendorDO.containsTable("NetworkDevicesVendor")) {
				networkDeviceVendorRow = networkDeviceVendorDO.getFirstRow("NetworkDevicesVendor");
				addedVendor = (Long)networkDeviceVendorRow.get("VENDORID"); 
			}
		}
		return addedVendor;
	}
	/**
	 * Returns the network device vendors grouped by vendor id and sorted by vendor name.
	 * @return
	 */
	public DataObject getNetworkDevicesVendors() throws Exception{
			// Groups by VENDORID, selecting the maximum ID and name of each group. The result is
			// sorted ascending by maximum vendor name, and the query goes through getModifiedQuery
			// before running.
			SelectQuery qry = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));                     
			Column col3 = new Column("NetworkDevicesVendor" , "VENDORID");
			col3 = col3.maximum();
			col3.setColumnAlias("VENDORID");
			col3.setColumnName("VENDORID");
			col3.setTableAlias("NetworkDevicesVendor");
			qry.addSelectColumn(col3);
			
			Column col1 = new Column("NetworkDevicesVendor" , "VENDOR");
			col1 = col1.maximum();
			col1.setColumnAlias("VENDOR");
			col1.setColumnName("VENDOR");
			col1.setTableAlias("NetworkDevicesVendor");
			qry.addSelectColumn(col1);
			
			ArrayList<Column> grouby_col_list = new ArrayList<Column>(1);                                           
			Column gCol = new Column("NetworkDevicesVendor" , "VENDORID");                          
			gCol.setColumnAlias("VENDORID");                                            
			grouby_col_list.add(gCol);      
			qry.addGroupByColumns(grouby_col_list); 
			
			Column cc = new Column("NetworkDevicesVendor","VENDOR");
			cc.maximum();               
			cc.setColumnAlias("VENDOR");
			cc.setColumnName("VENDOR");        
			cc.setTableAlias("NetworkDevicesVendor");    
			
			qry.addSortColumn(new SortColumn(cc.maximum(),true));
			qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(qry);
	    return DataAccessUtil.getInstance().get(qry);
	}
	
	//Returns physical address of workstation
	private String getPhysAddrOidValue(String oid, SnmpTarget target) throws ServiceDeskException {
		// Formats the raw bytes as lower-case hex pairs joined by dashes, using the stored version
		// when set. For example, bytes 00 1A 2B give "00-1a-2b". A null answer or any other error
		// is logged and returns null.
		String value=null;
		try {
			if(oid != null && target != null) {
				SnmpOID[] snmpoidList = new SnmpOID[1];
				snmpoidList[0] = new SnmpOID(oid);
				if(successfulSnmpVersion != -1) {
					target.setSnmpVersion(successfulSnmpVersion); 
				} 
				SnmpVar snmpvar[] = target.snmpGetList(snmpoidList);
				if(snmpvar == null){
					String errorMSG = target.getErrorString();
					ServiceDeskException sde = new ServiceDeskException(errorMSG);
					throw sde;
				}
				byte[] byteValue = snmpvar[0].toBytes();
				for(int i=0; i < byteValue.length; ++i) {
				}
				byte[] Hexhars={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
				StringBuilder s=new StringBuilder(2 * byteValue.length);
				int length = byteValue.length;
				for(int i=0; i<byteValue.length; i++){
					int v=byteValue[i] & 0xFF;
					s.append((char)Hexhars[v >> 4]);
					s.append((char)Hexhars[v & 0xf]);
					if(i!=length-1 ){
						s.append('-');
					}
				}
				value = s.toString();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	/**
	 * Does two walks. The first maps each interface index to its address and netmask, with a later
	 * entry for the same index replacing an earlier one. The second walks seven interface columns
	 * into NetworkDeviceInterfaces rows that carry the matching address, with types and statuses
	 * turned into names. Errors are logged and rows already added stay.
	 */
	private void fetchRouterInterfaceDetails(SnmpTarget target, DataObject routerDO) throws Exception{
		try {
			SnmpOID[] oid_ipAddr = new SnmpOID[3];
			oid_ipAddr[0] = new SnmpOID(".1.3.6.1.2.1.4.20.1.2");
			oid_ipAddr[1] = new SnmpOID(".1.3.6.1.2.1.4.20.1.1");
			oid_ipAddr[2] = new SnmpOID(".1.3.6.1.2.1.4.20.1.3");
			if(successfulSnmpVersion != -1) {
				target.setSnmpVersion(successfulSnmpVersion); 
			}
			target.setSnmpOIDList(oid_ipAddr);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			Hashtable ipAddrTable = new Hashtable();
			if(varbinds_add != null){
				for (int i = 0; i < varbinds_add.length; i++) {
					Hashtable ht = new Hashtable();
					String address=null;
					String index=null;
					SnmpVar var = varbinds_add[i][0].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")) {
						index = var.toString(); 
					}
					var = varbinds_add[i][1].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						ht.put("address", address);
					}
					var = varbinds_add[i][2].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						ht.put("netmask", address);
					}
					ipAddrTable.put(index, ht);
				}
			}
			SnmpOID[] oid_ifTable = new SnmpOID[7];
			oid_ifTable[0] = new SnmpOID(".1.3.6.1.2.1.2.2.1.1");
			oid_ifTable[1] = new SnmpOID(".1.3.6.1.2.1.2.2.1.2");
			oid_ifTable[2] = new SnmpOID(".1.3.6.1.2.1.2.2.1.3");
			oid_ifTable[3] = new SnmpOID(".1.3.6.1.2.1.2.2.1.5");
			oid_ifTable[4] = new SnmpOID(".1.3.6.1.2.1.2.2.1.6");
			oid_ifTable[5] = new SnmpOID(".1.3.6.1.2.1.2.2.1.7");
			oid_ifTable[6] = new SnmpOID(".1.3.6.1.2.1.2.2.1.8");
			target.setSnmpOIDList(oid_ifTable);
			varbinds_add = target.snmpGetAllVariableBindings();
			if(varbinds_add != null) {
				for (int i = 0; i < varbinds_add.length; i++) {
					Row row =null;
					String address=null;
					String index=null;
					SnmpVar var = varbinds_add[i][0].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")) {
						index = var.toString(); 
						row = new Row("NetworkDeviceInterfaces");
						Hashtable ht = (Hashtable)ipAddrTable.get(index);
						if(ht != null) {
							String add = (String)ht.get("address");
							String netmask = (String)ht.get("netmask");
							row.set("ADDRESS",add);
							row.set("NETMASK",netmask); 
						}
						row.set("IFINDEX",index);
					}
					var = varbinds_add[i][1].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						row.set("IFDESCR", address);
					}
					var = varbinds_add[i][2].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						String type = getInstance().getInterfaceType(address);
						row.set("IFTYPE", type); 
					}
					var = varbinds_add[i][3].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
					    if(address != null) {
							// Speed is divided by 1024*1024 and truncated. For example, 100000000
							// gives 95.37, stored as "95".
							double value_double = new Long(address).doubleValue() / (1024*1024.0);
							address = String.valueOf(new Double(value_double).longValue());
							row.set("IFSPEED", address);
						}    
					}
					var = varbinds_add[i][4].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = getStringFromHex(var);
						row.set("IFPHYADDR", address); 
					}
					var = varbinds_add[i][5].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						String adminStatus = getInstance().getInterfaceAdminStatus(address);
						row.set("IFADMINSTATUS", adminStatus);          
					}
					var = varbinds_add[i][6].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						String operStatus = getInstance().getInterfaceOperStatus(address);
						row.set("IFOPERSTATUS", operStatus);
					}
					routerDO.addRow(row);
				}	
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching interfaces for router.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the single NetworkInfo row and Resources.IPADDRESSES. When no NetworkInfo row exists
	 * yet, one is seeded with wsName if it is an IP, or with the address it resolves to. An
	 * address walk then maps interface indexes to address and netmask, and an interface walk picks
	 * up index and physical address. Errors are logged and leave what was already written.
	 */
	private void getNetworkDetails(SnmpTarget target, DataObject snmpInventoryDO,String wsName) {
		try {
			String validIndex = "-1";
			boolean networkInfoAdded = false;
			if(!snmpInventoryDO.containsTable("NetworkInfo") && wsName != null) {
				if(AssetUtil.getInstance().isValidIp(wsName)) {
					Row networkInfoRow  = new Row("NetworkInfo");
					networkInfoRow.set("IPADDRESS", wsName);
					snmpInventoryDO.addRow(networkInfoRow);
					networkInfoAdded = true;
				} else {
					InetAddress addr = InetAddress.getByName(wsName);
					String address=addr.getHostAddress();
					if(AssetUtil.getInstance().isValidIp(address)){
						Row networkInfoRow  = new Row("NetworkInfo");
						networkInfoRow.set("IPADDRESS", address);
						snmpInventoryDO.addRow(networkInfoRow);
						networkInfoAdded = true;
					}
				}
			}
			SnmpOID[] oid_ipAddr = new SnmpOID[3];
			oid_ipAddr[0] = new SnmpOID(".1.3.6.1.2.1.4.20.1.2");
			oid_ipAddr[1] = new SnmpOID(".1.3.6.1.2.1.4.20.1.1");
			oid_ipAddr[2] = new SnmpOID(".1.3.6.1.2.1.4.20.1.3");
			String invalidIndex = "-1";
			if(successfulSnmpVersion != -1) {
				target.setSnmpVersion(successfulSnmpVersion); 
			}
			target.setSnmpOIDList(oid_ipAddr);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			Hashtable ipAddrTable = new Hashtable();
			if(varbinds_add != null){
				for (int i = 0; i < varbinds_add.length; i++) {
					Hashtable ht = new Hashtable();
					String address=null;
					String index=null;
					SnmpVar var = varbinds_add[i][0].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")) {
						index = var.toString();
						logger.log(Level.INFO,"Index "+index);
					}
					var = varbinds_add[i][1].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						ht.put("address", address);
						logger.log(Level.INFO,"address "+address);    
					}
					var = varbinds_add[i][2].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")){
						address = var.toString();
						ht.put("netmask", address);
						logger.log(Level.INFO,"netmask "+address);
					}
					if(address != null && !address.equals("127.0.0.1")) {
						ipAddrTable.put(index, ht);
						validIndex = index;
					} else {
						logger.log(Level.INFO, "Invalid Index detected: "+index);
						invalidIndex = index;
					}
				}
			}
			SnmpOID[] oid_ifTable = new SnmpOID[2];
			oid_ifTable[0] = new SnmpOID(".1.3.6.1.2.1.2.2.1.1");
			oid_ifTable[1] = new SnmpOID(".1.3.6.1.2.1.2.2.1.6");
			target.setSnmpOIDList(oid_ifTable);
			varbinds_add = target.snmpGetAllVariableBindings();
			if(varbinds_add != null) {
				for (int i = 0; i < varbinds_add.length; i++) {
					Row row =null;
					String address=null;
					String index=null;
					boolean indexAvailable = false;
					boolean networkInfoupdate = false;
					SnmpVar var = varbinds_add[i][0].getVariable();
					if(var !=null && !var.equals("NULL") && !var.equals("null")) {
						index = var.toString();
						logger.log(Level.INFO,"index 2 "+index);
						// Every interface writes into the same first NetworkInfo row, so the asset
						// keeps one IP/netmask/MAC set, not one per interface.
						if(snmpInventoryDO.containsTable("NetworkInfo")){
							row = snmpInventoryDO.getFirstRow("NetworkInfo");
							networkInfoupdate = true;
						} else {
							row = new Row("NetworkInfo");
						}
						Hashtable ht = (Hashtable)ipAddrTable.get(index);
						if(ht != null && !index.equals(invalidIndex)) {
							indexAvailable = true;
							String add = (String)ht.get("address");
							String netmask = (String)ht.get("netmask");
							logger.log(Level.INFO,"IP Address obtained "+add);
							Row resourceRow = snmpInventoryDO.getFirstRow("Resources");
							// A valid IP already in NetworkInfo is kept as it is. It also marks
							// its own interface as the one whose MAC is taken, once that
							// interface's address equals it.
							if(networkInfoupdate) {
								String previousIP = (String)row.get("IPADDRESS");
								if(previousIP != null && AssetUtil.getInstance().isValidIp(previousIP.split(",")[0])) {
									if(add.equals(previousIP)){
										validIndex = index;
									}
									row.set("IPADDRESS", previousIP);
									resourceRow.set("IPADDRESSES", previousIP);
								} else {
									validIndex = index;
									row.set("IPADDRESS", add);
									resourceRow.set("IPADDRESSES", previousIP);
								}
							} else {
								validIndex = index;
								row.set("IPADDRESS", add);
								resourceRow.set("IPADDRESSES", add);
							}
							row.set("IPNETMASK", netmask);
							snmpInventoryDO.updateRow(resourceRow);
						}
					}	
					if(indexAvailable){
						String macIndex = varbinds_add[i][0].getVariable().toString(); 
						var = varbinds_add[i][1].getVariable();
						// The MAC is written only for the interface whose index equals validIndex
						// at that point: the one matching the kept IP, or before that match, the
						// last index accepted by the address walk. The last write wins.
						if(macIndex.equals(validIndex) && var !=null && !var.equals("NULL") && !var.equals("null")){
							address = getStringFromHex(var);
							logger.log(Level.INFO,"Mac Address obtained "+address);
							row.set("MACADDRESS", address);
						}
						if(networkInfoupdate) {
							snmpInventoryDO.updateRow(row);
						} else {
							snmpInventoryDO.addRow(row);
						}
					}
				}	
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching interfaces for router.");
			e.printStackTrace();
		}
	}
	/**
	 * Same dash-separated lower-case hex formatting as getPhysAddrOidValue, applied to an SnmpVar
	 * already fetched. For example, bytes 0A FF give "0a-ff".
	 */
	private String getStringFromHex(SnmpVar var) throws Exception{
		byte[] byteValue = var.toBytes();
		byte[] Hexhars={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		StringBuilder s=new StringBuilder(2 * byteValue.length);
		int length = byteValue.length;
		for(int i=0; i<byteValue.length; i++){
			int v=byteValue[i] & 0xFF;
			s.append((char)Hexhars[v >> 4]);
			s.append((char)Hexhars[v & 0xf]);
			if(i!=length-1 ){
				s.append('-');
			}
		}
		String value = s.toString();
		return value;
	}
}
