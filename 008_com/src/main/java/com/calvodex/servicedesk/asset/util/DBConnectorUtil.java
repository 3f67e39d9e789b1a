package com.calvodex.servicedesk.asset.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class will have the methods for connecting to DB
 */

public class DBConnectorUtil {
	/**
	 * Holds one optional jTDS SQL Server connection built from the given properties.
	 */
	private String dbServerName;
	private String dbName;
	private String dbDomainName;
	private String dbUserName;
	private String dbPassword;
	private String dbPort;
	private String instanceName = null;
	private static Logger logger = null;  
	private Connection conn = null; 
	
	private void init() {
		try {
			logger = Logger.getLogger(DBConnectorUtil.class.getName());
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Connection failures are logged, not thrown, so callers must check isConnectionActive(). A
	 * hostName of "host\inst" gives server "host" and instance "inst".
	 */
	public DBConnectorUtil(Properties prop, boolean initConnection) {
		init();
		this.dbServerName = prop.getProperty("hostName"); 
		this.dbName = prop.getProperty("databaseName");
		this.dbDomainName = prop.getProperty("domain");
		this.dbUserName = prop.getProperty("username");
		this.dbPort = prop.getProperty("port");
		this.dbPassword = prop.getProperty("password");
		if (dbServerName != null && dbServerName.contains("\\")) {
			// The regex "\\\\" matches one literal backslash, and a trailing backslash with
			// nothing after it leaves no second element.
			String serverNameArray[] = dbServerName.split("\\\\");
			this.dbServerName = serverNameArray[0];
			this.instanceName = serverNameArray[1];
			logger.log(Level.SEVERE, "Instance detected: " + this.instanceName);
		}
		if (initConnection) {
			try {
				initConnection();
			}
			catch (ClassNotFoundException e) {  //NO I18N  
				logger.log(Level.SEVERE, "Cannot find the JDBC Driver.", e);  //NO I18N
			} 
			catch (SQLException e) {
				logger.log(Level.SEVERE, "Cannot establish the connection", e); //NO I18n
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Cannot establish the connection", e); //NO I18n
			}
		}
	}
	
	/**
	 * Does nothing when a connection is already held. The instance is added to the URL only when
	 * hostName named one.
	 */
	public void initConnection() throws ClassNotFoundException, SQLException
	{
		if(this.conn == null)
		{
			String url = null;
			if(instanceName == null) {
				url = "jdbc:jtds:sqlserver://" + this.dbServerName + ":" + this.dbPort + ";DatabaseName=" + this.dbName + ";domain=" + this.dbDomainName; //NO I18N
			}
			else
			{
				url = "jdbc:jtds:sqlserver://" + this.dbServerName + ":" + this.dbPort + ";instance=" + instanceName + ";DatabaseName=" + this.dbName + ";domain=" + this.dbDomainName; //NO I18N
				logger.log(Level.SEVERE, "Instance URL " + url);
			}
   		
			Class.forName("net.sourceforge.jtds.jdbc.Driver"); //NO I18n
			this.conn = DriverManager.getConnection(url,  this.dbUserName, this.dbPassword);
		}
	}
	
	public Connection getConnection() {
		return this.conn;
	}
	
	public void closeConnection()
	{
		try
		{
			if(this.conn != null)
			{
				this.conn.close();
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks only for a held reference, not whether the connection is still open.
	 */
	public boolean isConnectionActive()
	{
		if(this.conn != null)
		{
			return true;
		}
		else
			return false;
	}
	/** 
	 * This method just tests the connection. It will not keep a connection in the class variable
	 * @return true if the connection to the database is successful. False otherwise
	 * @throws SQLException
	 */
	public boolean testConnection() throws SQLException
	{
		//If a connection is already active, just return
		if(isConnectionActive()) {
			// An existing connection is reported as working without being tested and is left open.
			return true;
		}
		
		try
		{
			initConnection();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Closing and clearing the reference ensures the test leaves no connection behind, so
			// a later initConnection() opens a new one.
			if(this.conn != null) {
				closeConnection(); //Just close the connection
				this.conn = null;
			}
		}
	}
}
