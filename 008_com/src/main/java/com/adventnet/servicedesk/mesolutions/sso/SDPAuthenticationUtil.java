/*
 * Keeps an in-memory single-sign-on ticket store in two static maps shared by every instance:
 * ticketCacheMap maps each ticket string to a Ticket holding user name, client IP and domain, and
 * sessionToTicketMap maps an HTTP session id to its ticket. createAuthendicationTicket looks up
 * the logged-in user and domain and calls checkAndCreateTicket, which issues at most one ticket
 * per session. validateTicket and isValidTicket answer lookups for a received ticket, and
 * appendTicketToPluginURL passes the session's ticket on as a query parameter. removeSession drops
 * a session's entries from both maps together.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAuthenticationUtil {

	/**
	 * Ticket string to Ticket; entries are added by addTicket and, within this class, removed
	 * through removeTicket.
	 */
	public static Map ticketCacheMap = new HashMap();

	/**
	 * Session id to ticket string, keyed by request.getSession().getId().
	 */
	public static Map sessionToTicketMap = new HashMap();

	public final static String SDP_TICKET = "SDPTICKET";
	
	private static SDPAuthenticationUtil sdpAuthUtil = null;
	
	private static Logger logger = Logger.getLogger(SDPAuthenticationUtil.class.getName());
	
	public static final String PRODOUCT_CODE="SDPEE", PRODOUCT_PARAME_NAME="pname";


	public SDPAuthenticationUtil() {
	}

	/**
	 * Lazily creates the shared instance on first call; the constructor is public, so other
	 * instances can exist, but all of them work on the same static maps.
	 */
	public static SDPAuthenticationUtil getInstance() {
		if (sdpAuthUtil == null) {
			sdpAuthUtil = new SDPAuthenticationUtil();
		}	
		return sdpAuthUtil;
	}

	public void checkAndCreateTicket(HttpServletRequest request, HttpServletResponse response, String userName, String domainName) {
		
		// getSession() creates a session when none exists, so this id matches the one used in the
		// put at the end.
		String sessionId = request.getSession().getId();

		// If a ticket already exists for the session, don't create a new ticket.
		if (sessionId != null && sessionToTicketMap.size() > 0 && sessionToTicketMap.containsKey(sessionId))
		{
			logger.log(Level.SEVERE, "Already ticket exists for the current session hence no need to creart a new ticket. ");
			return;
		}

		
		// The ticket is CryptoUtil.encrypt of the millisecond timestamp as a decimal string, e.g.
		// "1700000000000"; the user details are not in it and live only in the cached Ticket.
		long currentTime = System.currentTimeMillis();
		String userString = "" + currentTime;
		String newTicket = getEncrypted(userString);

		logger.log(Level.SEVERE, "Created New Ticket");
		String ipAddress = request.getRemoteAddr();
		// The ticket is cached before the session is mapped to it, so a session entry never points
		// at a ticket that was not yet added.
		addTicket(newTicket, ipAddress, request, userName, domainName);
		sessionToTicketMap.put(request.getSession().getId(), newTicket);
		
	}

	public void addTicket(String ticketId, String ipAddress, HttpServletRequest request, String userName, String domainName)
	{
		Ticket tick = new Ticket();
		tick.ticketId = ticketId;
		tick.principal = userName;
		tick.ipaddress = ipAddress;
		tick.domainName = domainName;
		ticketCacheMap.put(ticketId, tick);
	}

	public void removeTicket(String ticketID)
	{
		ticketCacheMap.remove(ticketID);
	}

	/**
	 * An unknown ticket yields only RESULT=false; a known one yields RESULT=true, loginUser,
	 * domainName when set, and the release and build numbers from SDDataManager.
	 */
	public Properties validateTicket(String ticket)
	{
		Properties prop = new Properties();
		Ticket tick = (Ticket) ticketCacheMap.get(ticket);
		
		if (tick == null)
		{
			prop.setProperty("RESULT", "false");
		}
		else
		{
			prop.setProperty("RESULT", "true");
			prop.setProperty("loginUser", tick.principal);
			if(tick.domainName != null) {
				prop.setProperty("domainName", tick.domainName);
			}
			SDDataManager sdm = SDDataManager.getInstance();
			String productVersion = sdm.getReleaseNumber();
			String buildNumber = sdm.getBuildNumber();
			prop.setProperty("SDP_VERSION", productVersion);
			prop.setProperty("SDP_BUILD_NUMBER", buildNumber);
		}
		return prop;
	}

	/*
	 * Get ticket corresponding to session
	 */
	
	public String getTicket(String sessID) {
		
		return (String) sessionToTicketMap.get(sessID);
	}

	public boolean isValidTicket(String s) {
		 Ticket ticket = (Ticket)ticketCacheMap.get(s);
	     return ticket != null;
	}

	/**
	 * Returns the removed ticket id, or null when the session had none, in which case neither map
	 * changes.
	 */
	public String removeSession(String sessID)
	{
		String ticketID = (String) sessionToTicketMap.get(sessID);
		
		if (ticketID != null)
		{
			sessionToTicketMap.remove(sessID);
			removeTicket(ticketID);
		}
		return ticketID;
	}

	public String getEncrypted(String str)
	{
		String encrypted = CryptoUtil.encrypt(str);
		return encrypted;
	}
	
	/**
	 * Failures while resolving the user or creating the ticket are logged, not thrown, so the
	 * caller's request carries on without a ticket.
	 */
	public void createAuthendicationTicket(HttpServletRequest request, HttpServletResponse response){
		try {
			String sdpUserName =ServiceDeskUtil.getInstance().getLoginName();
			Long loginID = ServiceDeskUtil.getInstance().getLoginId();
			ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
			String doaminName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
			SDPAuthenticationUtil  sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
			sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, doaminName);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in createAuthendicationTicket() : ",e);
		}
	}
	
	/*
	 * get sdp ticket and product parameter and append to plugInURL
	 */
	public String appendTicketToPluginURL(String finalURL, String sessionID) {
		// E.g. "x?a=1" with ticket T gives "x?a=1&ticket=T&pname=SDPEE"; without a ticket only
		// "&pname=SDPEE" is added, so finalURL needs an existing query string.
		String ticket=getTicket(sessionID);
		StringBuffer stf=new StringBuffer(finalURL);
		if(ticket!=null) {
			stf.append("&ticket=").append(ticket);
		}
		stf.append("&"+PRODOUCT_PARAME_NAME+"=");
		stf.append(PRODOUCT_CODE);
		return stf.toString();
	}


}
