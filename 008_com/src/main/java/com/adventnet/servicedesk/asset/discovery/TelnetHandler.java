package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.telnet.TelnetSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class TelnetHandler
{
	private static Logger logger = Logger.getLogger(TelnetHandler.class.getName());
	private static TelnetHandler telnetHandler = null;
	private Integer commandTimeOut = 120000;
	static{
		
		CLIResourceManager.getInstance().setSystemWideMaxConnections(255);
		CLIResourceManager.getInstance().setMaxConnections(10);
	}
	public synchronized static TelnetHandler getInstance()
	{
		if(telnetHandler == null)
		{
			telnetHandler = new TelnetHandler();
		}
		return telnetHandler;
	}

	public void connectToHost(TelnetSession telnetSession, String hostName) throws Exception
	{
	}
	
	public CLISession setExactPromptAndConnect(String deviceName, Properties credProp) throws Exception{
		CLISession cliSession = null;
		String userName = credProp.getProperty("USER_NAME");
		String passWord = credProp.getProperty("PASSWORD");
		String tempPromptNotSet = credProp.getProperty("tempPromptNotSet");
		String appendLoginParameter = credProp.getProperty("appendLoginParameter");
		String appendToPromptList = credProp.getProperty("appendToPromptList");
		String privateKey = credProp.getProperty("PRIVATE_KEY");
		
		String isTelnetStr = credProp.getProperty("IS_TELNET");
		boolean isTelnet = isTelnetStr !=null ? Boolean.valueOf(isTelnetStr).booleanValue() : false;
		String connectionTimeoutStr = credProp.getProperty("SSH_CONNECTION_TIMEOUT");
		Integer timeOut = connectionTimeoutStr==null ? 120000 :((new Integer(connectionTimeoutStr)).intValue());
		String[] promptList = {"$", ">", "#", "%"};
		if (appendToPromptList !=null)
		{
			promptList = new String[] {"$", ">", "#", "%",appendToPromptList};
		}
		System.out.println("appendLoginParameter " + appendLoginParameter);
		if(appendLoginParameter != null && appendLoginParameter.equals("true"))
		{
			if(userName != null && userName.length() > 0)
			{
				userName +="\r";
			}
			if(passWord != null  && passWord.length() > 0)
			{
				passWord +="\r";
			}
		}
		System.out.println("newwwwwwwwwwww one");
	
		Vector portList = null;
		
		String portsList = credProp.getProperty("SSH_TELNET_PORTS");
		if(portsList == null)
		{
			portList = new Vector();
			if(isTelnet)
			{
				portList.add("23");
			}
			else
			{
				portList.add("22");
			}
		}
		if(portsList != null)
		{
			portList = new StringUtil().makeVector(portsList, ",");
		}
		int size = portList.size();
		String errorMsg = "";
		int tempErrorCode = 0;

		for(int i=0;i<size;i++)
		{
			tempErrorCode = 0;
			int port = Integer.parseInt((String)portList.get(i));

			CLIProtocolOptions protoOptions = null;
			if(isTelnet)
			{
				protoOptions = new TelnetProtocolOptionsImpl();
				((TelnetProtocolOptionsImpl)protoOptions).setRemoteHost(deviceName);
				((TelnetProtocolOptionsImpl)protoOptions).setRemotePort(port);
				((TelnetProtocolOptionsImpl)protoOptions).setLoginName(userName);
				((TelnetProtocolOptionsImpl)protoOptions).setPassword(passWord);
				((TelnetProtocolOptionsImpl)protoOptions).setPromptList(promptList);
				((TelnetProtocolOptionsImpl)protoOptions).setLoginPrompt(":");
				((TelnetProtocolOptionsImpl)protoOptions).setPasswdPrompt(":");
			}
			else
			{
				protoOptions = new SshProtocolOptionsImpl();
				((SshProtocolOptionsImpl)protoOptions).setRemoteHost(deviceName);
				((SshProtocolOptionsImpl)protoOptions).setRemotePort(port);
				((SshProtocolOptionsImpl)protoOptions).setLoginName(userName);
				if(privateKey != null && !"".equals(privateKey.trim()))
				{
					((SshProtocolOptionsImpl)protoOptions).setPrivateKeyData(privateKey.getBytes());
				}
				else
				{
					((SshProtocolOptionsImpl)protoOptions).setPassword(passWord);
				}
				((SshProtocolOptionsImpl)protoOptions).setPromptList(promptList);
			}
			
			cliSession = new CLISession(protoOptions);
			CLISession.setDebug(false);
			cliSession.setRequestTimeout(timeOut);
			logger.log(Level.INFO, "set time out for clisession.......");
			if(isTelnet)
			{
				cliSession.setTransportProviderClassName("com.adventnet.cli.transport.TelnetTransportImpl");
			}
			else
			{
				cliSession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
			}
	
			logger.info("Opening CLI Session to " + deviceName);
			try
			{
				logger.log(Level.INFO, "DEBUG Before cliSession open , time out is " +cliSession.getRequestTimeout());
				cliSession.open();
				logger.log(Level.INFO, "After cliSession open");
				
				this.fecthCommandTimeout();
				
				String bashSettingOutput = executeCommand(cliSession, passWord,"bash",null,3000);
				if(bashSettingOutput != null && !"".equals(bashSettingOutput) && bashSettingOutput.indexOf("Command not found") != -1)
					logger.log(Level.INFO, "Bash not found in this machine. Install bash to avoid parsing errors");
				cliSession.setInterruptCmd("\u0003");
				System.out.println("tempPromptNotSet "+tempPromptNotSet);
				if(tempPromptNotSet == null){
					String promptSettingOutPut = executeCommand(cliSession, passWord, "export PS1=\"===>\"", null,commandTimeOut);
					if(promptSettingOutPut != null && promptSettingOutPut.indexOf("is not an identifier") != -1){
						promptSettingOutPut = executeCommand(cliSession, passWord, "PS1=\"===>\"", null,commandTimeOut);
					}
					cliSession.setCLIPrompt("===>");
					
					String localeAvailable =executeCommand(cliSession, passWord, "locale -a | grep en_US.utf8", null,30000);	
					if(localeAvailable!= null && localeAvailable.indexOf("en_US") != -1){
						logger.log(Level.INFO, "locale :  en_US.utf8");
						executeCommand(cliSession, passWord, "export LANG='en_US.utf8'", null,30000);	
					}else{
						executeCommand(cliSession, passWord, "export LANG='en_US.UTF-8'", null,30000);
						logger.log(Level.INFO, "locale :  en_US.UTF-8");
					}
				}
				
				logger.log(Level.INFO, "cliSession opened {0} deviceName {1}",new Object[]{cliSession, deviceName});
			}
			catch(IOException ie){
    			closeCLISession(cliSession);
				String errMsg = deviceName + " : Login Failure @ setExactPromptAndConnect(..) , Prompt = "+promptList + " - "+ie.getMessage();
				logger.log(Level.INFO, "Log message from TelnetHandler : {0}", errMsg);
    			
    			int errorCode = 12001;
    			
    			tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_LOGIN_FAILURE");
    			if (tempErrorCode != 0)
    			{
    				errorCode = tempErrorCode;
    			}
    			ServiceDeskException sdException = new ServiceDeskException(ie.getMessage(),ie);
    			sdException.setErrorCode(errorCode);
    			throw sdException;
		
			}
			catch(Exception e){
    			closeCLISession(cliSession);
    			
    			int errorCode = 12001;
    			
    			String logMsg = deviceName + " : Exception @ setExactPromptAndConnect(...) - "+e.getMessage();
    			logger.log(Level.INFO, "Log message from TelnetHandler : {0}", logMsg);
    			
    			e.printStackTrace();
    			
    			errorMsg = e.getMessage();
    			
    			if(errorMsg.startsWith("Connection refused"))
    			{
    				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_CONNECTION_REFUSED");
    			}
    			else if(errorMsg.indexOf("Connection refused") != -1 || errorMsg.indexOf("A suitable key format could not be found") != -1)
    			{
    				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SSH_CONNECTION_REFUSED");
    			}
    			else if(errorMsg.indexOf("Exception in login") != -1)
    			{
    				if(isTelnet)
    				{
    					tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_CONNECTION_REFUSED");
    				}
    				else
    				{
    					tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SSH_CONNECTION_REFUSED");
    				}
    			}
    			else if(errorMsg.equals("Connection timed out: connect"))
    			{
    				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_CONNECTION_TIMED_OUT");
    			}
    			else
    			{
        			throw e;
    			}      			
			}
			if(tempErrorCode != 0)
			{
				logger.log(Level.INFO, "Error while connecting the device {0} through the port {1}", new Object[]{deviceName, port});
				logger.log(Level.INFO, "Error is {0}", errorMsg);
			}
			else
			{
				break;
			}
		}
		if(tempErrorCode != 0)
		{
			ServiceDeskException sdException = new ServiceDeskException(errorMsg);
			sdException.setErrorCode(tempErrorCode);
			throw sdException;
		}
		
		return cliSession;
	}
	
	private void fecthCommandTimeout()
	{
		try
		{
			
			DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria categoryCrit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Scan_Linux", 0);
			Criteria paramCrit = categoryCrit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SSH_COMMAND_TIMEOUT", 0));
			Row row = gcDO.getRow("GlobalConfig", paramCrit);
			if(row != null)
			{
				String timeoutStr = (String)row.get("PARAMVALUE");
				if(timeoutStr != null && !"".equals(timeoutStr = timeoutStr.trim()))
				{
					commandTimeOut = new Integer(timeoutStr);
					logger.log(Level.INFO,"Command timeOut set to :"+commandTimeOut);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching commandTimeOut from GLOBALCONFIG: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public Hashtable getCommandOutput(String hostName, String password, CLISession cliSession, Hashtable commandTable) throws Exception
	{
		return this.getCommandOutput(hostName, password, cliSession, commandTable , false);
	}
	
	public Hashtable getCommandOutput(String hostName, String password, CLISession cliSession, Hashtable commandTable, boolean isSudoDisabled) throws Exception
	{
		System.out.println("cliSession in getCommandOutput method "+cliSession);
		Hashtable outputHash = new Hashtable();

		try
		{
			Enumeration keys = commandTable.keys();
			
			while(keys.hasMoreElements())
			{
				String command = (String)keys.nextElement();
				String output = null;
				if(isSudoDisabled && command.contains("sudo ")){
					command = command.replaceAll("sudo ", "");
				}
				try{
					output = executeCommand(cliSession, password, command,null,-1);
				}catch(Exception e1){
					if(e1.getMessage() != null && (e1.getMessage().equalsIgnoreCase("Read timed out") || e1.getMessage().equalsIgnoreCase("Timed out")))
					{
						logger.log(Level.INFO, "Timeout 1");
						output = executeCommand(cliSession, password, command,null,commandTimeOut);
					}
					else{
						e1.printStackTrace();
						throw e1;
					}
				}
				if (output == null)
				{
					throw new Exception("Null Response Received");
				}
				Vector vec = convertToVector(hostName, command, output);
				outputHash.put(command, vec);
			}
		}
		catch(Exception e){
			
			String errMsg = hostName + " : Exception @ getCommandOutput(...) - "+e.getMessage();
			logger.log(Level.INFO, "Log message from TelnetHandler : {0}", errMsg);

			int errorCode = 12001;
			int tempErrorCode = 0;
			
			if(e.getMessage() != null)
			{
        			if (e.getMessage().equalsIgnoreCase("Read timed out") || e.getMessage().equalsIgnoreCase("Timed out")   )
        			{
        				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_READ_TIMED_OUT");
        			}
        			if (e.getMessage().equals("Null Response Received"))
        			{
        				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_NULL_RESPONSE");
        			}
        			if (e.getMessage().equals("Software caused connection abort: socket write error"))
        			{
        				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_SOCKET_WRITE_ERROR");
        			}
			}
			if (tempErrorCode != 0)
			{
				errorCode = tempErrorCode;
			}
			ServiceDeskException sdException = new ServiceDeskException(e.getMessage(),e);
			sdException.setErrorCode(errorCode);
			throw sdException;
		}
		finally{
		      closeCLISession(cliSession);
		}
	
		return outputHash;
	}
	
	public String fetchOS(String hostName, Properties credProp) throws Exception
	{
		CLISession cliSession =  setExactPromptAndConnect(hostName,credProp);
		return fetchOS(hostName, cliSession);
	}
	
	public String fetchOS(String hostName, CLISession cliSession) throws Exception{
		
		String os = null;
		System.out.println("cliSession in getCommandOutput method "+cliSession);
		
		try
		{
			String command = "uname -s";
			String output = executeCommand(cliSession, null, command,null,3000);
			if (output == null)
			{
				throw new Exception("Null Response Received");
			}
			// Empty output: retry the same command with a longer timeout
			if (output.trim().equals("")) {
				command = "uname -s";
				output = executeCommand(cliSession, null, command,null,30000);
				if (output == null)
				{
					throw new Exception("Null Response Received");
				}
			}
			Vector vec = convertToVector(hostName, command, output);
			if (vec != null && vec.size() > 0)
			{
				String osNameBuffer = vec.toString();
				if(osNameBuffer.toLowerCase().indexOf("sunos") >= 0)
				{
					os= "SunOS";
				}
				else if(osNameBuffer.toLowerCase().indexOf("darwin") >= 0)
				{
					os= "Darwin";
				}
				else if(osNameBuffer.toLowerCase().indexOf("aix") >= 0)
				{
					os = "AIX";
				}
				else if(osNameBuffer.toLowerCase().indexOf("linux") >= 0)
				{
					os = "Linux";
				}
				else if(osNameBuffer.toLowerCase().indexOf("hp-ux") >= 0)
				{
					os = "HP-UX";
				}
				else
				{
					os= (String)vec.elementAt(0);
				}

			}
			return os;	
		}
		catch(Exception e){
			closeCLISession(cliSession);
			String errMsg = hostName + " : Exception @ getCommandOutput(...) - "+e.getMessage();
			logger.log(Level.INFO, "Log message from TelnetHandler : {0}", errMsg);

			int errorCode = 12001;
			int tempErrorCode = 0;
			
			if(e.getMessage() != null)
			{
        			if (e.getMessage().equals("Read timed out"))
        			{
        				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_READ_TIMED_OUT");
        			}
        			if (e.getMessage().equals("Null Response Received"))
        			{
        				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_NULL_RESPONSE");
        			}
        			if (e.getMessage().equals("Software caused connection abort: socket write error"))
        			{
        				tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_SOCKET_WRITE_ERROR");
        			}
			}
			if (tempErrorCode != 0)
			{
				errorCode = tempErrorCode;
			}
			ServiceDeskException sdException = new ServiceDeskException(e.getMessage(),e);
			sdException.setErrorCode(errorCode);
			throw sdException;
		}
	}
		
	public Vector convertToVector(String hostName, String cmd, String output) throws Exception
	{
		return this.convertToVector(hostName,cmd,output, false);
	}
	
	public Vector convertToVector(String hostName, String cmd, String output, boolean isTrimLine) throws Exception
	{
		Vector outputVector = new Vector();

		try
		{
			StringTokenizer st = new StringTokenizer(output, "\n");
		
			String lineFromOutput;
			while(st.hasMoreTokens())
			{
				lineFromOutput = st.nextToken();
				if(lineFromOutput.charAt(lineFromOutput.length()-1)=='\r'){
					lineFromOutput = lineFromOutput.substring(0, lineFromOutput.length()-1);
				}
				if(isTrimLine){
					outputVector.add(lineFromOutput.trim());
				}else{
					outputVector.add(lineFromOutput);
				}
			}

			int size = outputVector.size();		
		}
		catch(Exception e)
		{
			
			String errMsg = hostName + " - " +cmd+  " - Exception @ convertToVector(...) : "+e.getMessage();
			logger.log(Level.INFO, "Log message from TelnetHandler : {0}", errMsg);
			throw new Exception(errMsg,e);
		}
		return outputVector;
	}
	public static String executeCommand(CLISession cliSession, String password,	String command, String messageSuffix, int requestTimeout) throws Exception
	{
		logger.log(Level.INFO,"Command Going to be executed : "+command);

		CLIMessage msg = new CLIMessage(command);
		msg.setPromptEcho(false);
		msg.setCommandEcho(false);
		msg.setCLIPrompt("===>");
		System.out.println("messageSuffix "+messageSuffix);
		if(messageSuffix != null){
			msg.setMessageSuffix(messageSuffix);
		}if(requestTimeout != -1){
			msg.setRequestTimeout(requestTimeout);
		}

		CLIMessage returnMsg = cliSession.syncSend(msg);
		boolean isPartialRes = returnMsg.getPartialResponse();
		if(isPartialRes)
		{
			logger.log(Level.INFO, "Going to increase the timeout for Command {0} with timeout {1}", new Object[]{command, requestTimeout});
			int reqTime = returnMsg.getRequestTimeout();
			if(requestTimeout != -1)
			{
				reqTime = requestTimeout;
			}
			reqTime = reqTime+1000*10;	
			msg.setRequestTimeout(reqTime);
			returnMsg = cliSession.syncSend(msg);
		}
		String result = returnMsg.getData();
		if(result != null)
		{

			// sudo asked for the password: send it and read the real output
			if(command.startsWith("sudo") && result!= null && result.indexOf("assword") >= 0 && result.trim().endsWith(":"))
			{
				logger.log(Level.INFO, "set the password when it prompts.");
				CLIMessage cliMsg = new CLIMessage(command);
			        cliMsg.setData(password); 
				if(requestTimeout != -1){
					cliMsg.setRequestTimeout(requestTimeout);
				}
			        cliMsg.setPromptEcho(false); 
				cliMsg.setCommandEcho(false); 
				
			  	returnMsg = cliSession.syncSend(cliMsg);
				result = returnMsg.getData();
				if(result!= null)
				{
					result = result.replaceAll("===>","");
					result = result.trim();
				}
	
			}
			
			
			if(result != null)
			{
				result = result.replaceAll("===>","");
				result = result.trim();
			}
		}
		logger.log(Level.FINE, "Trimmed Result : {0}", result);
		return result;
	
	}
	public static void closeCLISession(CLISession cliSession)
        {
		System.out.println("cliSession in closeCLISession "+cliSession);
		if (cliSession != null)
		{
			try{
				cliSession.close();
				System.out.println("cliSession closed");
			}catch(Exception ex)
			{
				System.out.println("Problem while closing sessionnnn");
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
    	}
	
	public Hashtable connectAndGetData(String deviceName, Properties credProp, Hashtable commandTable, boolean isVMWareCredentials) throws Exception
	{
		Hashtable outputTable = new Hashtable();

		CLISession cliSession = null;
		
		String passWord = credProp.getProperty("PASSWORD");
		
		VMWareDataCollectionUtil vmwareDCU = new VMWareDataCollectionUtil();
		
		boolean isVMWareMachine =false;
		if(isVMWareCredentials )
		{
			isVMWareMachine = vmwareDCU.isVMWareHost(deviceName, credProp);
		}
		
		String os = null;
		try
		{
			
			if(isVMWareMachine)
			{
				try
				{
					cliSession = setExactPromptAndConnect(deviceName, credProp);
				}
				catch (Exception e)
				{
					logger.log(Level.INFO,"Exception while trying to establish clisession to host {0}", deviceName);
				}
				outputTable = vmwareDCU.getData(deviceName, credProp);							
				if(cliSession != null)
				{
					Hashtable outputT = null;
					try{
						outputT = getCommandOutput(deviceName, passWord, cliSession, vmwareDCU.getCommandTable());
					}catch(Exception e){
						logger.log(Level.INFO, "Ignoring error while getting vmware data through SSH connection, error {0}", e.getMessage());
					}
					if(outputT != null && outputT.size() > 0)
					{
						Iterator keys = outputT.keySet().iterator();
						while(keys.hasNext())
						{
							String key = (String)keys.next();
							Vector output = (Vector)outputT.get(key);
							outputTable.put(key, output);
	
						}
					}
				}
				outputTable.put("OSIdentified","VMkernel");		
			}
			else if (!isVMWareCredentials)
			{
				
				String disableSudoStr = credProp.getProperty("ISSUDODISABLED");
				boolean isSudoDisabled = disableSudoStr !=null ? Boolean.valueOf(disableSudoStr).booleanValue() : false;
				
				cliSession = setExactPromptAndConnect(deviceName, credProp);				
				os = fetchOS(deviceName, cliSession);
				String oldScanEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED", "DESKTOPCENTRAL", "false");

				if(os != null && os.equals("Darwin")){
					logger.log(Level.INFO,"Is Old scan enabled : "+oldScanEnabled);
					if(!"true".equals(oldScanEnabled)){
						outputTable.put("OSIdentified","Mac");
						logger.log(Level.INFO,"OS Identified as MAC with SSH credentials... this doesn't seem right");
    						ServiceDeskException sdException = new ServiceDeskException("MAC device can be scanned with DC agent only");
    						sdException.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENTLESS_NOT_SUPPORTED"));
    						throw sdException;				
					}else{
						MacDataCollectionUtil macDCU = new MacDataCollectionUtil();
						outputTable = getCommandOutput(deviceName, passWord, cliSession, macDCU.getCommandTable());
						outputTable.put("OSIdentified","Mac");
					}
				}
				else if(os != null && os.equals("SunOS"))
				{
					SolarisDataCollectionUtil solarisDCU = new SolarisDataCollectionUtil();
					outputTable = getCommandOutput(deviceName, passWord, cliSession, solarisDCU.getCommandTable(),isSudoDisabled);
					outputTable.put("OSIdentified","SunOS");		
				}
				else if(os != null && os.equals("AIX"))
				{
					
					AIXDataCollectionUtil aixDCU = new AIXDataCollectionUtil();
					outputTable = getCommandOutput(deviceName, passWord, cliSession, aixDCU.getCommandTable(),isSudoDisabled);
					outputTable.put("OSIdentified","AIX");			
				}
				else if(os != null && os.equals("Linux"))
				{
					logger.log(Level.INFO,"Is Old scan enabled : "+oldScanEnabled);
					if(!"true".equals(oldScanEnabled)){
	    						logger.log(Level.INFO,"OS Identified as Linux with SSH credentials... this doesn't seem right");
	    						ServiceDeskException sdException = new ServiceDeskException("Linux device can be scanned with DC agent only");
	    						sdException.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENTLESS_NOT_SUPPORTED"));
	    						throw sdException;				
					}
					logger.log(Level.INFO,"Executing sudo command only for non-root user to avoid the prompt appending along with the command prompt issue");
					logger.log(Level.INFO,"Executing sudo command only for linux user");
					if(!isSudoDisabled){
						String sudosuOutput =executeCommand(cliSession, passWord, "sudo su -", null,5000);
						if(sudosuOutput.indexOf("sudo:") != -1){
							logger.log(Level.INFO,"sudo not available in the path, check whether sudo is available in the path");
						}
						if(sudosuOutput.indexOf("is not in the sudoers file") != -1){
							logger.log(Level.INFO,"Scan user does not have sudo access, please add the user in sudoers list to get complete hardward information");
						}
						logger.log(Level.INFO,"sudo su Output  :"+sudosuOutput);
					}
					logger.log(Level.INFO, "Resetting the prompt to ===> So as to work for the forecoming commandds ");
					executeCommand(cliSession, passWord, "export PS1=\"===>\"",null,30000);
					executeCommand(cliSession, passWord, "export LANG='en_US.UTF-8'",null,30000);

					outputTable = getCommandOutput(deviceName, passWord, cliSession, commandTable);
				}
				else if(os != null && os.equals("HP-UX"))
				{
					HPUXDataCollectionUtil hpuxDCU = new HPUXDataCollectionUtil();
					outputTable = getCommandOutput(deviceName, passWord, cliSession, hpuxDCU.getCommandTable(),isSudoDisabled);
					outputTable.put("OSIdentified","HP-UX");
				}
				else
				{
					logger.log(Level.SEVERE, "OS Version is not supported {0}", os);
					throw new Exception("OS Version is not supported :" + os);
				}		
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while trying to fetch data using CLI for host {0}", deviceName);
			throw e;
		}
		finally
		{
			if (cliSession != null)
			{
				closeCLISession(cliSession);
			}
		}
		logger.log(Level.INFO, "cliSession in method connectAndGetData {0} hostName {1}",new Object[]{cliSession,deviceName});
		return outputTable;		
	}

	public ArrayList getSoftwareList(String nodeName,Properties credProp) throws Exception
	{
		ArrayList swList = new ArrayList();
		CLISession cliSession = setExactPromptAndConnect(nodeName,credProp);
		try{
			String password = (String)credProp.getProperty("PASSWORD");
			String os = fetchOS(nodeName, cliSession);
			logger.log(Level.INFO,  "Outputttttttttttttt "+os+"node name+"+nodeName );
			if(os != null && os.equals("Darwin"))
			{
				swList= getMacSoftwareList(nodeName,cliSession,null);
				return swList;
			}
			else if(os != null && os.equals("SunOS"))
			{
				swList = getSolarisCmdOutput(nodeName,cliSession,null);
				return swList;
			}
			else if(os != null && os.equals("AIX"))
			{
				swList = getAIXCmdOutput(nodeName,cliSession);
				return swList;
			}
			String debianRel = "cat /etc/debian_version";
			String debResult = executeCommand(cliSession,password, debianRel, null, 30000);
			Pattern failedPattern = Pattern.compile("cat:\\s+(\\/etc\\/debian_version:).*");
			logger.log(Level.INFO, "debug : output of the dbResult :--> "+debResult);
			Matcher mat = failedPattern.matcher(debResult);
			logger.log(Level.INFO, "debug :mat.matches() :--> "+ mat.matches());
			if(mat.matches())
				swList = getRpmCmdOutput(nodeName,cliSession,null);
			else
				swList = getDebianOutput(nodeName,cliSession,null);
			
			Properties orProp=getOracleDetailsForLinux(cliSession,password);
			if(!orProp.isEmpty()){
			    swList.add(orProp);
			}
		}
		catch(Exception e)
		{
			
			String errMsg = "Exception @ getSoftwareList(...) - "+e.getMessage();
			logger.log(Level.INFO, "Log message from TelnetHandler while getting SoftwareList from the different flavour of Linux OS : {0}", errMsg);
			return swList;
		}
		finally{
			closeCLISession(cliSession);
		}

		return swList;
	}
	
	public Properties getOracleDetailsForLinux(CLISession cliSession,String password) throws Exception{
	    
	    String oraTabCmd = "cat /etc/oratab|grep -v \"^#\"|cut -d: -f2 -s|head -1"; // if multiple entries in oratab file, take the first one.
	    String oracleOutput = executeCommand(cliSession,password, oraTabCmd, null,-1);
	    logger.log(Level.INFO, "Oracle command to get version : "+oraTabCmd);
	    logger.log(Level.INFO, "Oracle command output :"+oracleOutput);
	    Properties orProp=new Properties();
        if (oracleOutput!=null && !"".equals(oracleOutput)){
            if(oracleOutput.contains("cat: /etc/oratab:"))
                    logger.log(Level.INFO, "Oracle not installed in this machine, check the location of oratab file");
            else {
        	String oraVer = oracleOutput.substring(oracleOutput.lastIndexOf("/") + 1, oracleOutput.length());
        	logger.log(Level.INFO, "Oracle version is  :"+oraVer);
        	orProp.put("Name","Oracle");
                orProp.put("Version",oraVer);
        	
            }
     	          
        }
	   return orProp;
	}

	public ArrayList getSoftwareList(String nodeName,Document xmlDoc) throws Exception
	{
		String osName = XMLUtil.getInstance().getOS(xmlDoc);
		if(osName != null && "SunOS".equalsIgnoreCase(osName))
		{
			return getSolarisCmdOutput(nodeName, null, xmlDoc);
		}
		ArrayList swList = null;
		String output =XMLUtil.getInstance().getOutputTagValue(xmlDoc, "OS_InformationDebian");
		logger.log(Level.INFO, "DEBUG : OS_InformationDebian >> "+output);
		Pattern pat = Pattern.compile("(?s)(?i).*No such file or directory.*");
		Matcher mat = null;
		if(output != null)
		{
			mat = pat.matcher(output);
			if(!mat.matches())
			{
				swList= getDebianOutput(nodeName, null, xmlDoc);
	               if (swList.size()==0){
	            	   swList=getRpmCmdOutput(nodeName, null, xmlDoc);
	               }
			}
			else
			{
				swList = getRpmCmdOutput(nodeName,null, xmlDoc);
			}
		}
		else
		{
			swList = getRpmCmdOutput(nodeName,null, xmlDoc);
		}
		return swList;
	}
	
	public ArrayList getRpmCmdOutput(String nodeName,CLISession cliSession,Document xmlDoc) throws Exception 
	{
		ArrayList swList = new ArrayList();
		String command = "rpm -qa --queryformat '%{NAME}::%{VERSION}::%{RELEASE}::%{SUMMARY}\n'";
		String output =null;
		if(cliSession != null)
		{
			output = executeCommand(cliSession, null, command, null,30000);
		}
		else if(xmlDoc != null)
		{
			output =XMLUtil.getInstance().getInstalledSW(xmlDoc);
			if(output != null)
			{
				output = output.replaceAll("===>","");
				output = output.trim();
			}
		}
		Vector vec = convertToVector(nodeName,command,output);
		if(vec != null && vec.size() > 0)
		{
			vec.removeElementAt(0);
		}
		for(int i=0;i<vec.size(); i++)
		{
			Properties swProp = new Properties();
			String sw = (String)vec.get(i);
			int nameIndex = sw.indexOf("::");
			System.out.println("nameIndexxxxxxxxx "+nameIndex);
			if (nameIndex != -1)
			{
				String swName = sw.substring(0,nameIndex);
				
				int versionIndex = sw.indexOf("::", nameIndex + 2);
				String version = sw.substring(nameIndex + 2,versionIndex);
				
				swProp.put("Name",swName);
				swProp.put("Version",version);		
				swList.add(swProp);
			}
		}
		return swList;
	}

	public ArrayList getDebianOutput(String nodeName,CLISession cliSession,Document xmlDoc) throws Exception 
	{
		ArrayList swList = new ArrayList();
		String command = "dpkg -l | tail -n +6";
		String output = null;
		if(cliSession != null)
		{
			output = executeCommand(cliSession,  null,command, null, 30000);
		}
		else if(xmlDoc != null)
		{
			output =XMLUtil.getInstance().getDebianSW(xmlDoc);
			if(output != null)
			{
				output = output.replaceAll("===>","");
				output = output.trim();
			}
		}
		System.out.println("debian output "+output);
		Vector vec = convertToVector(nodeName,command,output);
		if(vec != null && vec.size() > 0)
		{
			vec.removeElementAt(0);
		}
		Pattern debResult = Pattern.compile("(\\p{Graph}+)[ ]*(\\p{Graph}+)[ ]*(\\p{Graph}+)[ ]*([\\p{Graph}\\p{Blank}]+)");
		for(int i=0;i<vec.size(); i++)
		{
			Properties swProp = new Properties();
			String sw = (String)vec.get(i);
			Matcher debmat = debResult.matcher(sw);
			if(debmat.find())
			{
				if(debmat.groupCount() >= 4)
				{
					String swName = debmat.group(2).trim();
					String version = debmat.group(3);
					System.out.println("swName "+swName+" version "+version);
					swProp.put("Name",swName);
					swProp.put("Version",version);		
					swList.add(swProp);
				}
			}
		}
		return swList;
	}
	
	private ArrayList getSolarisCmdOutput(String nodeName,CLISession cliSession,Document xml) throws Exception
	{
		ArrayList swList = new ArrayList();
		String command = "pkginfo -l";
		String output = null;
		if(cliSession != null)
		{
			output =  executeCommand(cliSession,  null,command, null, 60000);
		}
		else if(xml != null)
		{
			output = XMLUtil.getInstance().getInstalledSW(xml);
		}
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector vec = convertToVector(nodeName,command,output);
		int i =0;
		while(i<vec.size()-1)
		{
			Properties swProp = new Properties();
			String sw = (String)vec.get(i);
			System.out.println("swName "+sw);
			int count =0;
			if(!"".equals(sw.trim()) && sw.indexOf("PKGINST") != -1){
				for(int j=i+1;j<i+10;j++)
				{
					count++;
					String swName = (String)vec.get(j);
					if(swName.indexOf("PKGINST") != -1)
					{
						i = j;
						break;
					}
					String tagName = parserObject.getData(swName, ":",0);
					String value = parserObject.getData(swName, ":",1);
					if(tagName != null && tagName.indexOf("NAME") != -1)
					{
						System.out.println("swName " + value);
						swProp.put("Name",value.trim()); 
					}
					else if(tagName != null && tagName.indexOf("VERSION") != -1)
					{
						System.out.println("swVersion "+value);
						if(value.indexOf("REV=") != -1)
						{
							value = value.substring(value.indexOf(")") + 1,value.indexOf("REV=") - 1);
						}
						else
						{
							value = value.substring(value.indexOf(")") + 1, value.length());
						}
						swProp.put("Version",value.trim());
					}
					else if(tagName != null && tagName.indexOf("BASEDIR") != -1)
					{
						System.out.println("Location "+value);
						swProp.put("Location",value.trim());
					}
					else if(tagName != null && tagName.indexOf("VENDOR") != -1)
					{
						System.out.println("Vendor "+value);
						swProp.put("Vendor",value.trim());
					}
					else if(tagName != null && tagName.indexOf("DESC") != -1)
					{
						System.out.println("Description "+value);
						swProp.put("Description",value.trim());
					}
					else if(tagName != null && tagName.indexOf("INSTDATE") != -1)
					{
						System.out.println("INSTDATE "+value);
						value = value.trim();
						
						value = value.substring(4,6)+"-"+value.substring(0,3)+"-"+value.substring(7,value.length())+":00:00";
						long longDate = DateTime.dateInLong(value, "dd-MMM-yyyy HH:mm:ss");
						if(new Long(longDate) != null)
						{
							swProp.put("InstallDate",DateTime.longdateToString(longDate, "yyyy-MM-dd"));
						}
					}
				}
			}
			else{
				count = 1;
			}
			i = i+count;
			if(swProp.get("Name") != null)
			{
				swList.add(swProp);
			}
		}
		return swList;	
	}
	public ArrayList getMacSoftwareList(String nodeName,CLISession cliSession,Document xmlDoc) throws Exception
	{
		ArrayList swList = new ArrayList();
		String command = "system_profiler SPApplicationsDataType";
		String output = "";
		if(cliSession != null)
		{
			output = executeCommand(cliSession, null, command, null, 40000);
		}
		if(xmlDoc != null)
		{
			output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
			if(output != null)
			{
				output = output.replaceAll("===>","");
				output = output.trim();
			}
		}
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector vec = convertToVector(nodeName,command,output,true);
		String outputline="";
		String swName="";
		String desc="";
		String location="";
		String version = "";
		String line="";
		int begin = 0,end = 0;
		Vector swDet = new Vector(); 
		for(int i=1;i<vec.size();i++)
		{
			outputline = (String)vec.get(i);

			if(parserObject.isSoftwareNameExists(outputline))
			{
				begin = i;
				end = parserObject.findNextSoftwareIndex(vec, begin);
				if((end < begin) && (end == 0))
				{
					end = vec.size();
				}
			}
			else
			{
				continue;
			}
			swDet = parserObject.getLinesFromVector(vec, begin, end);
			Properties prop =new  Properties();
			for(int j=0;j<swDet.size();j++)
			{
				line = (String)swDet.get(j);
				line = line.trim(); 
				if(parserObject.isSoftwareNameExists(line))
				{
					swName = line.substring(0,line.length() - 1);
					prop.put("Name",swName);
				}
				if(line.indexOf("Get Info String:") != -1)
				{
					desc = line.substring("Get Info String:".length(),line.length());
					prop.put("Description", desc);
				}
				if(line.indexOf("Location:") != -1)
				{
					location = line.substring("Location:".length(),line.length());
					prop.put("Location", location);
				}
				if(line.indexOf("Version:") != -1)
				{
					version = line.substring("Version:".length(),line.length());
					prop.put("Version", version);
				}
			}
			if(prop.containsKey("Name"))
			{
				swList.add(prop);
			}
		}
		return swList;
			
	}

	public ArrayList getAIXCmdOutput(String nodeName, CLISession cliSession) throws Exception
	{
		ArrayList swList = new ArrayList();
		String command = " lslpp -h -c";
		String output = executeCommand(cliSession, null, command, null, 40000);
		Vector vec = convertToVector(nodeName,command,output);
		if(vec != null && vec.size() > 0)
		{
			for(int i=1; i<vec.size(); i++)
			{
				Properties swProp = new Properties();
				String sw = (String)vec.get(i);
				System.out.println("swwwwwwwwwwwwwwww "+sw);
				int pathIndex = sw.indexOf(":");
				System.out.println("nameIndexxxxxxxxx "+pathIndex);
				String swPath =sw.substring(0, pathIndex);
				
				int nameIndex = sw.indexOf(":",pathIndex + 1);
				String swName = sw.substring(pathIndex + 1,nameIndex);
				
				int versionIndex = sw.indexOf(":",nameIndex + 1);
				String swVersion = sw.substring(nameIndex + 1, versionIndex);
				
				int doubleColonIndex = sw.indexOf("::");
				
				int statusIndex = sw.indexOf(":",doubleColonIndex + 2);
				
				int startingIndex = sw.indexOf(":",statusIndex + 1);

				int installDateIndex = sw.indexOf(":",startingIndex + 1);
				String swInstalledDate = sw.substring(startingIndex + 1,installDateIndex);
				if(swInstalledDate != null && !swInstalledDate.trim().equals(""))
				{
					long longDate  = DateTime.dateInLong(swInstalledDate, "MM/dd/yy");
					if(new Long(longDate) != null)
					{
						swProp.put("InstallDate", DateTime.longdateToString(longDate, "yyyy-MM-dd"));
					}
				}
				swProp.put("Name",swName.trim());
				swProp.put("Version",swVersion.trim());
				swProp.put("Location",swPath);
				if(swProp.get("Name") != null)
				{
					swList.add(swProp);
				}
			}
		}
		return swList;
	}
	
	public ArrayList getHPUXSoftwareList(String nodeName, CLISession cliSession,Document xmlDoc)throws Exception
	{
	    ArrayList swList= new ArrayList();
	    String command="swlist | grep -v \"#\"";
	    String output = "";
	    if(cliSession != null)
	    {
		    output = executeCommand(cliSession, null, command, null, 40000);
	    }
	    if(xmlDoc != null)
	    {
			output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
			if(output != null)
			{
				output = output.replaceAll("===>","");
				output = output.trim();
			}
	    }
            if(xmlDoc != null)
            {
	    		output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
	    		if(output != null)
	    		{
			    	output = output.trim();
		    	}
	    }
	   
	    LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
	    Vector dataVector= convertToVector(nodeName,command,output,true);
	    String outputLine="";
	    if(dataVector != null && dataVector.size() > 0 )
	    {
		    for(int i=0; i<dataVector.size(); i++)
		    {
			    Properties swProp = new Properties();
		    	    outputLine = (String)dataVector.get(i);
			    if(!"".equals(outputLine)){
				    outputLine = outputLine.replaceAll("\\s"," ");
				    String[] split = parserObject.getData(outputLine, " ",-1).split("\\s+");
				    String softName = parserObject.getData(outputLine," ",0);
				    String softVersion = parserObject.getData(outputLine, " ",1);
				    swProp.put("Name",softName);
				    swProp.put("Version",softVersion);		
		                    swList.add(swProp);
				    Logger.getLogger(TelnetHandler.class.getName()).log(Level.INFO, "Name :"+softName+"::Version::"+softVersion);
			    }
		   }
	    }
	    return swList;
	}
	
}
