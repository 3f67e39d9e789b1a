/*
 * Acts as the manager plugin for a remote desktop gateway. The gateway asks it for handshake,
 * session, shadowing and player plugins, and each is created on first request and then kept in a
 * static field; the other plugin getters return null. The handshake plugin checks a connect key,
 * looks up the workstation and its stored credentials, and fills in user, password, domain, server
 * and port. The session plugin stores each new session in sessionIdMap and writes a recording row,
 * then finds the same session again at termination to set its end time. Shadowing uses the session
 * manager passed in through setSessionManager, and the player streams a recording back by audit
 * id.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.remote.RemoteControlAgent;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.toremote.gateway.Config;
import com.toremote.gateway.client.ClientException;
import com.toremote.gateway.client.SessionInformation;
import com.toremote.gateway.client.SessionReaderInterface;
import com.toremote.gateway.client.SessionWriterInterface;
import com.toremote.gateway.connection.ServerListInterface;
import com.toremote.gateway.connection.UserListInterface;
import com.toremote.gateway.plugin.HandshakeInterface;
import com.toremote.gateway.plugin.PlayerInterface;
import com.toremote.gateway.plugin.SessionInterface;
import com.toremote.gateway.plugin.ShadowingInterface;
import com.toremote.websocket.handler.AccessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.protocol.mcs.AbstractChannel;

public class HandshakeManager implements com.toremote.gateway.plugin.ManagerInterface {
	
	/**
	 * Because these are static, every HandshakeManager instance hands out the same plugin objects
	 * once they have been created.
	 */
	private static SimpleHandshakePlugin handshake = null;
	private static SessionPlugin session = null;
	
	/**
	 * Set by setSessionManager and read by ShadowingPlugin.onHandshake, so it must be set before
	 * any shadowing handshake arrives.
	 */
	public static SessionWriterInterface manager = null;
	private static Logger logger = Logger.getLogger(HandshakeManager.class.getName());//No I18N
	public static ShadowingPlugin shadow = null;
	public static PlayerPlugin player = null;
	/**
	 * Keyed by gateway session id. Entries are added in onSessionCreated and read in
	 * onSessionTerminated, and no shown code removes them. The shared SessionPlugin uses the map
	 * of whichever manager instance created it first.
	 */
	private HashMap<String, SessionInformation> sessionIdMap = new HashMap<String, SessionInformation>();
	
	/**
	 * Returning null here, and in the remote-app, server-list and user-list getters, means this
	 * manager supplies nothing for those parts.
	 */
	public AbstractChannel[] getChannels(String arg0) {
		
		return null;
	}

	public HandshakeInterface getHandshakePlugin() {
		if( handshake == null ){
			handshake = new SimpleHandshakePlugin();	
		}
		return handshake;
	}

	public com.toremote.gateway.plugin.PlayerInterface getPlayerPlugin() {
		if( player == null ) {
			player = new PlayerPlugin();
		}
		return player;
	}

	public com.toremote.gateway.plugin.RemoteAppInterface getRemoteAppPlugin() {
		return null;
	}

	public ServerListInterface getServersPlugin() {
		return null;
	}

	public com.toremote.gateway.plugin.SessionInterface getSessionPlugin() {
		if( session == null ){
			session = new SessionPlugin();	
		}
		return session;
	}

	public ShadowingInterface getShadowingPlugin() {
		if( shadow == null ){
			shadow = new ShadowingPlugin();
		}
		return shadow;
	}

	public UserListInterface getUsersPlugin() {
		return null;
	}

	class SimpleHandshakePlugin implements HandshakeInterface{

		/**
		 * Changes the gateway's parameter map in place and returns that same map, with user, pwd,
		 * domain and server added and, for rdp or ssh, port.
		 */
		public Map<String, String> onHandshake(Map<String, String> parameters) throws ClientException {
			
			String RDPRandomKey = parameters.get("RDPKey");//No I18N
			String nocredentials = null;
			String invalidConn = null;
			// Messages come from the current user's locale. If any part of that lookup fails,
			// English text is used instead, so later ClientExceptions always carry a message.
			try{
				Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
				nocredentials = bnd.getString("sdp.remotecontrol.nocredential");
				invalidConn = bnd.getString("sdp.remotecontrol.invalidconnection");
			}
			catch(Exception e){
				nocredentials = "Credential is not configured";
				invalidConn = "Invalid Connection";
			}
			// The key is checked first, so an invalid key is rejected before any workstation or
			// credential lookup is done.
			if (!SessionTrackerUtil.validateRDPConnectKey(RDPRandomKey)){
				logger.log(Level.SEVERE,"Random key not match");//No I18N
				throw new ClientException(invalidConn);
			}
			
			String wsIdStr = parameters.get("wsIdStr");//No I18N
			// If wsIdStr is missing or not numeric, parseLong throws NumberFormatException, and
			// that exception is not turned into a ClientException.
			Long wsId = Long.parseLong(wsIdStr);
			String wsName = null;
			try {
				wsName = AssetUtil.getInstance().getWorkstationName(wsId);
			}
			catch (Exception e1) {
				throw new ClientException(nocredentials);
			}
			logger.log(Level.INFO,"Web Remote session invoked. parameters: {0}",
					parameters);//No I18N
			
			try {
				RemoteControlAgent rcAgent = new RemoteControlAgent();
				// A null or empty credential set is rejected with the no-credentials message. The
				// catch below also reports any other lookup failure with that same message.
				Properties rdsProp = rcAgent.getRdsCredential(wsId);//No I18N
				if (rdsProp == null || rdsProp.isEmpty()) {
					throw new ClientException(nocredentials);
				}
				parameters.put("user", rdsProp.getProperty("USERNAME"));//No I18N
				parameters.put("pwd", (String)rdsProp.getProperty("PASSWORD"));//No I18N
				// When no DOMAINNAME is stored, the workstation name is used as the domain.
				if(rdsProp.getProperty("DOMAINNAME") != null) {
					parameters.put("domain", (String) rdsProp.getProperty("DOMAINNAME"));//No I18N
				}
				else {
					parameters.put("domain", wsName);//No I18N
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new ClientException(nocredentials);
			}
			
    		// The value returned by the reachability check replaces wsName. If the check throws,
    		// the original name is kept and the handshake continues.
    		try{
    			IpUtil ipUtil = new IpUtil();
    			wsName = ipUtil.isReachable(wsName);
    		}
    		catch(Exception e){
				logger.log(Level.INFO,"Ping failure during web remote");//No I18N
    		}
			
			parameters.put("server", wsName);//No I18N
			String protocol = parameters.get("protocol");//No I18N
			// The port is set only for "rdp" or "ssh". Any other protocol, or none, leaves
			// whatever port is already in the map.
			if(protocol != null && protocol.equals("rdp")) {//No I18N
				parameters.put("port", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPPort));//No I18N
			}else if(protocol != null && protocol.equals("ssh")) {//No I18N
				parameters.put("port", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webSSHPort));//No I18N
			} 
			return parameters;
		}
	}
	/**
	 * Links the gateway session lifecycle to database rows. Creation inserts an
	 * RDPSessionRecordInfo row under the session's auditId, and termination sets
	 * RdsSummary.ENDTIME for that same auditId.
	 */
	class SessionPlugin implements SessionInterface{
		public void onSessionCreated(String arg0, SessionInformation arg1,
				SessionReaderInterface arg2) {
			sessionIdMap.put(arg1.getSessionId(), arg1);
			int numericId = arg1.getNumericId();
			String sessionID = arg1.getSessionId();
			String fileName = arg1.getRecordingFile();
			String protocol = (String) arg1.getProperties().get("protocol");//No I18N
			// auditId must be a numeric string in the session properties, otherwise parseLong
			// throws before any row is written.
			Long auditId = Long.parseLong((String) arg1.getProperties().get("auditId"));//No I18N
			if(fileName != null && auditId != null) {
				// Keeps only the part of the path after the folder name. For example,
				// "/root/webremoterecordedfiles/a/b.rec" splits into "/root/" and "/a/b.rec", and
				// "/a/b.rec" is stored. A path without that folder name gives a one-element array,
				// so index 1 throws.
				String[] fileNameArr = fileName.split("webremoterecordedfiles");//No I18N
				fileName = fileNameArr[1];
			}
			// Database failures are only printed, so session creation goes ahead even when no
			// record is stored.
			try {
				recordFileOnSessionCreation(auditId, fileName, numericId, sessionID, protocol);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onSessionLogin(String arg0, SessionInformation arg1) {
			//No action to be made
		}

		public void onSessionTerminated(String arg0, SessionReaderInterface arg1) {
			// Depends on the entry that onSessionCreated stored under this same session id.
			SessionInformation s = sessionIdMap.get(arg0);
			Long auditId = Long.parseLong((String) s.getProperties().get("auditId"));//No I18N
			try {
				updateEndTime(auditId.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Writes the current epoch milliseconds, as a string, into ENDTIME of the RdsSummary row
		 * whose SUMMARYID equals the audit id. A null id does nothing.
		 */
		private void updateEndTime(String auditId) throws Exception {
			if(auditId != null) {
				Long auId = Long.parseLong(auditId);
				Long endTime = System.currentTimeMillis();
				UpdateQuery uq = new UpdateQueryImpl("RdsSummary");//No I18N
		        uq.setCriteria( new Criteria(Column.getColumn("RdsSummary", "SUMMARYID"), auId, 0) );//No I18N
		        uq.setUpdateColumn("ENDTIME", String.valueOf(endTime));
		        ResourcesUtil.getInstance().update(uq);
			}
		}
		
		/**
		 * The five values go into a single row, which is added through a new DataObject.
		 */
		private void recordFileOnSessionCreation(Long auditId,String fileName,int numericId,String sessionID, String protocol) throws Exception {
			DataObject rdpRecInfo = ResourcesUtil.getInstance().constructDataObject();
	    	Row rdpSessionRecordInfoRow = new Row("RDPSessionRecordInfo");//No I18N
	    	rdpSessionRecordInfoRow.set("SUMMARYID", auditId);//No I18N
	    	rdpSessionRecordInfoRow.set("FILENAME", fileName);//No I18N
	    	rdpSessionRecordInfoRow.set("PROTOCOL", protocol);//No I18N
	    	rdpSessionRecordInfoRow.set("NUMERICID", numericId);//No I18N
	    	rdpSessionRecordInfoRow.set("SESSIONID", sessionID);//No I18N
    		rdpRecInfo.addRow(rdpSessionRecordInfoRow);
    		ResourcesUtil.getInstance().add(rdpRecInfo);
		}
	}
	class ShadowingPlugin implements ShadowingInterface{
		public void onExit(SessionInformation arg0) {
		}

		/**
		 * The session is found by either numeric or string id through the shared manager, and its
		 * join mode is then set to 0.
		 */
		public void onHandshake(Map<String, String> properties) throws ClientException {	
			String sessionId = properties.get("id");//No I18N
			SessionInformation si = null;
			// nine-character ids are numeric session ids
			if(sessionId.length() == 9) {
				si = manager.getSessionInfo(Integer.parseInt(sessionId));
			}else {
				si = manager.getSessionInfo(sessionId);
			}
			// IO and access failures are only printed, so the shadowing handshake is not rejected
			// because of them.
			try {
				si.setJoinMode(0);
			} catch (IOException e) {
				e.printStackTrace(); 
			} catch (AccessException e) {
				e.printStackTrace();
			}	
		}

		public void onJoin(SessionInformation arg0) {
		}
	}
	
	public void initialize(Config arg0){
		
	}

	/**
	 * Stored statically, so the manager set most recently is the one every ShadowingPlugin uses.
	 */
	public void setSessionManager(SessionWriterInterface sessionManager) {
		manager = sessionManager; 
	}
	class  PlayerPlugin implements PlayerInterface{
		/**
		 * Reads the whole recording for properties' auditId into memory and returns it as a
		 * ByteArrayInputStream together with its length. If any step throws, the exception is
		 * printed and info stays null, so null is returned.
		 */
		public com.toremote.gateway.plugin.StreamInfo getInputStream(Map<String,String> properties) {
			com.toremote.gateway.plugin.StreamInfo info =null;
			String recordedFailNotFound = null;
			try{
				Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
				recordedFailNotFound = bnd.getString("sdp.remotecontrol.recordedFailNotFound");
			}
			catch(Exception e){
				recordedFailNotFound = "Recorded Web Remote fail missing";
			}			
			try {
				Long auditId = Long.parseLong(properties.get("auditId"));//No I18N
				String fileStr = getFileName(auditId);				
				// This ClientException is caught by the outer catch below, so a missing or empty
				// file name also ends in a null return.
				if (fileStr == null || "".equals(fileStr)) {
					throw new ClientException(recordedFailNotFound);
				}
				// The path is built as root dir + "webremoterecordedfiles" + separator + stored
				// name, which is the folder that onSessionCreated stripped off.
				fileStr = SDDataManager.getInstance().getRootDir() + "webremoterecordedfiles" + File.separator +  fileStr;
				File file = new File(fileStr);
				// The buffer is sized from the file length cast to int, and a single read call
				// fills it.
				byte[] bFile = new byte[(int) file.length()];
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(file);
					fileInputStream.read(bFile);
				} catch(FileNotFoundException e){
					logger.log(Level.INFO,"File not found in the rec folder");
					throw new ClientException(recordedFailNotFound);
				} catch(Exception e){
					e.printStackTrace();
					throw e;
				}
				finally {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				}
				ByteArrayInputStream bis = new ByteArrayInputStream(bFile);      
				info = new com.toremote.gateway.plugin.StreamInfo();
				info.length = file.length();
				info.input = bis;
			}catch(Exception e){
				e.printStackTrace();
				try {
					throw e;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return info;
		}
		/**
		 * Returns FILENAME from the RDPSessionRecordInfo row whose RDPSESSIONRECORDID matches the
		 * given id. The result is null when no value is found.
		 */
		private String getFileName(Long auditId) throws Exception {
			Criteria c = new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId, 0);
			String fileName = (String) DBUtilities.getInstance().getResultObject("RDPSessionRecordInfo", c, "FILENAME");
			return fileName;
		}
	}
}
