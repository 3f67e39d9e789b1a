package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A object of this class holds all information about a device which is yet to be scanned
 */
public class DiscoveryObject
{
    /**
     * Constant to identify the port to be used for scanning a device - in SNMP
     */
    public static final String  SNMP_PORT                       = "SNMP_PORT";

    /**
     * Constant to identify the no of times a device has to be retried - in SNMP
     */
    public static final String  SNMP_RETRIES                    = "SNMP_RETRIES";

    /**
     * Constant to identify the time to wait for a response from device - in SNMP
     */
    public static final String  SNMP_TIMEOUT                    = "SNMP_TIMEOUT";

    /**
     * Constant to identify the community name to access the device - in SNMP
     */
    public static final String  SNMP_COMMUNITY                  = "SNMP_COMMUNITY";


/*The SNMPV3 related variables*/
    /**
     * Constant used to retrieve the value of the User name from the Properties object
     */
    public static final String  SNMPV3_USERNAME                 = "SNMPV3_USERNAME";
    /**
     * Constant to identify the context name
     */
    public static final String  SNMPV3_CONTEXTNAME              = "SNMPV3_CONTEXTNAME";
    /**
     * Constant to identify the authentication protocol - in SNMPV3
     */
    public static final String  SNMPV3_AUTHENTICATIONPROTOCOL   = "SNMPV3_AUTHENTICATIONPROTOCOL";
    /**
     * String - Authentication password
     */
    public static final String  SNMPV3_AUTHENTICATIONPWD        = "SNMPV3_AUTHENTICATIONPWD";
    /**
     * Constant to identify the encryption protocol - in SNMPV3
     */
    public static final String  SNMPV3_ENCRYPTIONPROTOCOL       = "SNMPV3_ENCRYPTIONPROTOCOL";
    /**
     * String - Password for encrypted data
     */
    public static final String  SNMPV3_ENCRYPTIONPWD            = "SNMPV3_ENCRYPTIONPWD";

    /**
     * Constant to identify the server to be accessed - in Cisco
     */
    public static final String  DEVICE_NAME                     = "DEVICE_NAME";
    /**
     * Constant to identify the domain to which the device belongs to - in WMI
     */
    public static final String  DOMAIN_NAME                     = "DOMAIN_NAME";
    /**
     * Constant to identify the user name - in WMI
     */
    public static final String  USER_NAME                       = "USER_NAME";
    /**
     * Constant to identify the password for the given user - in WMI
     */
    public static final String  PASSWORD                        = "PASSWORD";
    /**
     * Constant to identify the private key shared - in SSH
     */
    public static final String  PRIVATE_KEY                     = "PRIVATE_KEY";
    /**
     * Constant to identify the protocol - in SSH
     */
    public static final String  IS_TELNET                       = "IS_TELNET";
    /**
     * Constant to identify the waiting time for the responses - in SSH
     */
    public static final String  SSHCONNECTIONTIMEOUT            = "SSH_CONNECTION_TIMEOUT";
    /**
     * Constant to identify the ports which are in use - in SSH
     */
    public static final String  SSH_TELNET_PORTS                = "SSH_TELNET_PORTS";
    /**
     * Constant to identify the port to be used for scanning a device - in VM
     */
    public static final String  VM_HTTP_PORT                    = "VM_HTTP_PORT";

    /**
     * Constant to identify the time to wait for a response from device - in VM
     */
    public static final String  VM_TIMEOUT                      = "VM_TIMEOUT";

    /**
     * Constant to identify the port to be used for scanning a device - in CISCO
     */
    public static final String  CISCO_HTTP_PORT                 = "CISCO_HTTP_PORT";

    /**
     * Constant to identify the time to wait for a response from device - in CISCO
     */
    public static final String  CISCO_TIMEOUT                   = "CISCO_TIMEOUT";


    public static final String  CREDENTIALID                    = "CREDENTIALID";

    /**
     * Constant to identify whether the case is that sudo is disabled (includes telnet also)
     */
    public static final String  ISSUDODISABLED                  = "ISSUDODISABLED";

    /**
     * List to store all the error messages
     */
    public static ArrayList     errorList               = new ArrayList();
    /**
     * value corresponding to the windows device id
     */
    public static int           windows_device          = 0;
    /**
     * value corresponding to the unix device id
     */
    public static int           unix_device             = 0;
    /**
     * value corresponding to the snmp device id
     */
    public static int           snmp_device             = 0;
    /**
     * value corresponding to the vmware device id
     */
    public static int           vmware_device             = 0;
    /**
     * value corresponding to the unknown device id
     */
    public static int           unknown_device          = 0;
    
    /**
     * value corresponding to the cisco device id
     */
    public static int           cisco_device             = 0;

    /**
     * Resource ID of the device
     */
    private Long                deviceId                = null;

    /**
     * DNS name/IP Address of the device
     */
    private String              deviceName              = null;

    /**
     * State of the device to find its practibility
     */
    private boolean             isReachable             = false;

    /**
     * ping name, if device is reachable
     */
    private String              pingableName            = null;

    
    /**
     * Read from SystemInfo.AGENTID; stays null when the device has no SystemInfo row.
     */
    private String              agentId                 = null;
    
    /**
     * Kept as the string read from SystemInfo.LASTAGENTSCANTIME; stays null without a SystemInfo
     * row.
     */
    private String              lastAgentScanTime       = null;

    /**
     * Last scan of the used method
     */
    private String              scanType                = null;
    
    /**
     * Agent port of the device
     * */
    private Long agentPort = null;

    /**
     * Will be true, if already pinged or will be false
     */
    private boolean             isAlreadyPinged         = false;

    /**
     * Domain ID
     */
    private Long                domainId                = null;

    /**
     * Network ID
     */
    private Long                networkId               = null;
    
    /**
     * DomainID from discoverydetails table used at the time of scan initiation
     */
    private Long                lastDiscoveryDomainId   = null;

    /**
     * NetworkID from discoverydetails table used at the time of scan initiation
     */
    private Long                lastDiscoveryNetworkId  = null;

    /**
     * DeviceType ID of the discovered device
     */
    private int                 deviceTypeId            = 0;

    /**
     * Queried value of deviceTypeId from discoverydetails table
     */
    private int                 lastDiscoveryDeviceTypeId   = 0;

    /**
     * Per-method completion flags. Each starts false for every new object and changes only through
     * its setter.
     */
    private boolean             isWindowsScanDone       = false;

    private boolean             isUnixScanDone          = false;

    private boolean             isSnmpScanDone          = false;

    private boolean             isVMScanDone          = false;
    
    private boolean             isCiscoScanDone          = false;

    
    
    //Following are used by credential manager for scanning using scan type and credentialId 
    
    private boolean             isLocalCredQueried          = false;
    
    /**
     * Like isLocalCredQueried, this starts false and changes only through its setter.
     */
    private boolean             isDomainCredQueried          = false;

    /**
     * Starts false and changes only through setNetworkCredQueried.
     */
    private boolean             isNetworkCredQueried          = false;

    
    /**
     * Defaults to true. The setter ignores null, so this field never becomes null.
     */
    private Boolean isScanUsingAgentInNetworkScan = true; 
    
    /**
     * Agent scan based exception
     */
    private Exception           exInAgentScan           = null;

    /**
     * WMI scan based exception
     */
    private Exception           exInWMIScan             = null;

    /**
     * snmp scan based exception
     */
    private Exception           exInSNMPScan            = null;

    /**
     * Telnet\Ssh scan based exception
     */
    private Exception           exInTelnetSshScan       = null;

    /**
     * VM scan based exception
     */
    private Exception           exInVMScan       = null;

    /**
     * Cisco scan based exception
     */
    private Exception           exInCiscoScan       = null;

    
    /**
     * The following are the credentials we need to scan the devices
     */
    private Properties          wmiCred                 = null;

    /**
     * The following are the credentials we need to scan the devices
     */
    private Properties          sshTelnetCred           = null;

    /**
     * The following are the credentials we need to scan the devices
     */
    private Properties          snmpCred                = null;
    /**
     * The following are the credentials we need to scan the snmp v3 devices
     */
    private Properties          snmpV3Cred              = null;

    /**
     * The following are the credentials we need to scan the VM devices
     */
    private Properties          vmwareCred              = null;

    /**
     * The following are the credentials we need to scan the cisco devices
     */
    private Properties          ciscoCred              = null;
    
    /**
     * Scanned Credential Id
     */
    private Long               scannedCredId           = null;

    /**
     * Credentials used for Domain Scans
     */
    private Properties          domainCredentials       = null;

    /**
     * Credentials used for Network Scans
     */
    private HashMap              networkCredentials = null;

    /**
     * will set true if scan is completed
     */
    private boolean             isScanCompleted         = false;
    
    /**
     * On Demand Executing Scan Mode Id
     */
    private Long scanModeId = null;
    
    /**
    *Full or Delta discovery type value
    */
   private Long scanTypeId = null;

    /**
     * Delta Scan Flag
     */
    private boolean isDeltaScan = false;
    
    /**
     * Audit ID
     */
    private Long auditId = null;
    
    /**
     * Resource ID of the DC resource configured to the current resource
     */
    private Long dcResourceId = null;
    
    /**
     * One logger shared by all instances; constructor failures are reported here at SEVERE.
     */
    private static Logger logger = Logger.getLogger(DiscoveryObject.class.getName());

    /**
     * The no-argument form loads nothing. Type ids, error strings and device details stay unset
     * until callers set them.
     */
    public DiscoveryObject()
    {
    }

    public DiscoveryObject(Long deviceId)
    {
        this.deviceId = deviceId;
        try
        {
            // The static type ids start at 0, so a zero windows_device means the ids have not been
            // loaded yet. windows_device is assigned first in initDeviceTypeIds, so its value is
            // the only one checked. The ids and errorList are static and shared by every instance.
            if(windows_device ==0)
            {
                initDeviceTypeIds();
                initErrorStrings();
            }
            // This must run after the type ids are loaded, because the OS-name fallback assigns
            // them.
            setDeviceDetailsToScan();
        }
        catch(Exception e)
        {
            // Any failure during lookup is logged and swallowed, so the object is still built.
            // Fields the lookup would have filled keep their defaults: lastDiscoveryDeviceTypeId
            // 0, and the agent, DC and last-discovery values null.
            logger.log(Level.SEVERE, "Exception occurred while setting the device details to scan - {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    public DiscoveryObject(String deviceName)
    {
        this.deviceName = deviceName;
        try
        {
            if(windows_device ==0)
            {
                initDeviceTypeIds();
                initErrorStrings();
            }
            setDeviceDetailsToScan();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while setting the device details to scan - {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overloaded constructor that sets both deviceid and devicename
     *
     * @param deviceId
     *            Represents Resource ID of the device
     * @param deviceName
     *            Represents DNS name/IP Address of the device
     */
    public DiscoveryObject(Long deviceId, String deviceName)
    {
        // A null argument leaves that field at its null default. With only a deviceId, the name is
        // later filled from RESOURCENAME. With only a name, the id is resolved through AssetUtil.
        if(deviceId != null)
        {
            this.deviceId = deviceId;
        }
        if(deviceName != null)
        {
            this.deviceName = deviceName;
        }
        try
        {
            if(windows_device ==0)
            {
                initDeviceTypeIds();
                initErrorStrings();
            }
            setDeviceDetailsToScan();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while setting the device details to scan - {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * @return
     *         Returns the scan completion status
     */
    public boolean isScanCompleted()
    {
        return isScanCompleted;
    }

    /**
     * @param isScanCompleted
     *            Sets the scan completion status
     */
    public void setIsScanCompleted(boolean isScanCompleted)
    {
        this.isScanCompleted = isScanCompleted;
    }

    /**
     * Sets the resource id for the given device
     *
     * @param deviceId
     *            Represents Resource ID of the device
     */
    public void setDeviceId(Long deviceId) throws Exception
    {
        this.deviceId = deviceId;
    }

    /**
     * Returns the resource id of the given device
     *
     * @return Long
     *         Returns Resource ID of the device
     */
    public Long getDeviceId() throws Exception
    {
        return deviceId;
    }

    /**
     * Returns the ip address of the given device
     *
     * @return String
     *         Returns DNS name of the device
     */
    public String getDeviceName() throws Exception
    {
        return this.deviceName;
    }

    /**
     * Finds the reachability of the device
     *
     * @return boolean
     *         Returns true if reachable, else false
     *
     * @exception Exception
     *                Will throw exception if feasibility of the device cannot
     *                be found
     */
    public boolean isReachable() throws Exception
    {
        // The ping runs at most once per object, and the result is cached in isReachable and
        // pingableName. With a null deviceName, nothing is pinged, isAlreadyPinged stays false,
        // and the current isReachable value (false by default) is returned.
        if(!isAlreadyPinged && deviceName != null)
        {
            pingableName = new IpUtil().isReachable(deviceName);
            if(pingableName != null)
            {
                isReachable = true;
            }
            else
            {
                // When the ping gives no name, a device that DiscoveryUtil reports as the local
                // host still counts as reachable, and its own name becomes the pingable name.
                if(DiscoveryUtil.isLocalHost(deviceName))
                {
                    isReachable = true;
                    pingableName = deviceName;
                }
            }
            // This is set whether or not the ping succeeded, so an unreachable device is not
            // pinged again by this object.
            isAlreadyPinged = true;
        }
        return isReachable;
    }

    public String getAgentId() 
    {
        return this.agentId;
    }
    
    public Long getAgentPort()
    {
        return this.agentPort;
    }
    
    public String getLastAgentScanTime()
    {
        return this.lastAgentScanTime;
    }
  
    /* Method to fetch the DomainId of the device during the last discovery
     * */
    public Long getLastDiscoveryDomainId()
    {
        return this.lastDiscoveryDomainId; 
    }
    
    /* Method to fetch the NetworkId of the device during the last discovery
     * */
    public Long getLastDiscoveryNetworkId()
    {
        return this.lastDiscoveryNetworkId; 
    }
                 
    /**
     * Returns the IP\DNS, by which the device is pingable. It will be non-null
     * if the device is pingable.
     *
     * @return String
     */
    public String getPingableName() throws Exception
    {
        return this.pingableName;
    }

    /**
     * Returns the exception caught while trying to scan using agent
     *
     * @return java.lang.Exception
     */
    public Exception getExInAgentScan()
    {
        return this.exInAgentScan;
    }

    /**
     * Sets the exception caught while trying to scan
     *
     * @param Exception
     *            Exception to set to error queue
     */
    public void setExInAgentScan(Exception exInAgentScan)
    {
        this.exInAgentScan = exInAgentScan;
    }

    /**
     * Returns the snmp exception caught
     *
     * @return java.lang.Exception
     */
    public Exception getExInSNMPScan()
    {
        return this.exInSNMPScan;
    }

    /**
     * Sets the exception caught while trying to scan a snmp device
     *
     * @param Exception
     *            Exception to set to error queue
     */
    public void setExInSNMPScan(Exception exInSNMPScan)
    {
        this.exInSNMPScan = exInSNMPScan;
    }

    /**
     * Returns the cisco exception caught
     *
     * @return java.lang.Exception
     */
    public Exception getExInCiscoScan()
    {
        return this.exInCiscoScan;
    }

    /**
     * Sets the exception caught while trying to scan cisco device
     *
     * @param Exception
     *            Exception to set to error queue
     */
    public void setExInCiscoScan(Exception exInCiscoScan)
    {
        this.exInCiscoScan = exInCiscoScan;
    }


    /**
     * Returns the exception caught while trying to scan using telnet\ssh
     *
     * @return java.lang.Exception
     */
    public Exception getExInTelnetSshScan()
    {
        return this.exInTelnetSshScan;
    }

    /**
     * Sets the exception caught while trying to scan using telnet\ssh
     *
     * @param Exception
     *            Exception to set to error queue
     */
    public void setExInTelnetSshScan(Exception exInTelnetSshScan)
    {
        this.exInTelnetSshScan = exInTelnetSshScan;
    }

    /**
     * Returns the exception caught while trying to scan a windows device
     *
     * @return java.lang.Exception
     */
    public Exception getExInWMIScan()
    {
        return this.exInWMIScan;
    }

    /**
     * Sets the exception caught while trying to scan a windows device
     *
     * @param Exception
     *            Exception to set to error queue
     */
    public void setExInWMIScan(Exception exInWMIScan)
    {
        this.exInWMIScan = exInWMIScan;
    }

    /**
     * Returns the exception caught while trying to scan a VM device
     *
     * @return java.lang.Exception
     */
    public Exception getExInVMScan()
    {
        return this.exInVMScan;
    }

    /**
     * Sets the exception caught while trying to scan a VM device
     *
     * @param Exception
     *            Exception to set to error queue
     */
    public void setExInVMScan(Exception exInVMScan)
    {
        this.exInVMScan = exInVMScan;
    }

    /**
     * This will return the snmp credentials, comes with properties form
     *
     * @return java.util.Properties
     */
    public Properties getSnmpCred()
    {
        return this.snmpCred;
    }

    /**
     * Sets the snmp credentials required
     *
     * @param Properties
     *            datatype that contains the credentials
     */
    public void setSnmpCred(Properties snmpCred)
    {
        this.snmpCred = snmpCred;
    }

    /**
     * This will return the snmp credentials, comes with properties form
     *
     * @return java.util.Properties
     */
    public Properties getSnmpV3Cred()
    {
        return this.snmpV3Cred;
    }

    /**
     * Sets the snmp credentials required
     *
     * @param Properties
     *            datatype that contains the credentials
     */
    public void setSnmpV3Cred(Properties snmpV3Cred)
    {
        this.snmpV3Cred = snmpV3Cred;
    }

    /**
     * This will return the cisco credentials, comes with properties form
     *
     * @return java.util.Properties
     */
    public Properties getCiscoCred()
    {
        return this.ciscoCred;
    }

    /**
     * Sets the cisco credentials required
     *
     * @param Properties
     *            datatype that contains the credentials
     */
    public void setCiscoCred(Properties ciscoCred)
    {
        this.ciscoCred = ciscoCred;
    }
    /**
     * This will return the ssh credentials, comes with properties form
     *
     * @return java.util.Properties
     */
    public Properties getSshTelnetCred()
    {
        return this.sshTelnetCred;
    }

    /**
     * Sets the ssh credentials required
     *
     * @param Properties
     *            datatype that contains the credentials
     */
    public void setSshTelnetCred(Properties sshCred)
    {
        this.sshTelnetCred = sshCred;
    }

    /**
     * This will return the VM credentials, comes with properties form
     *
     * @return java.util.Properties
     */
    public Properties getVmwareCred()
    {
        return this.vmwareCred;
    }

    /**
     * Sets the VM credentials required
     *
     * @param Properties
     *            datatype that contains the credentials
     */
    public void setVmwareCred(Properties vmwareCred)
    {
        this.vmwareCred = vmwareCred;
    }

    /**
     * This will return the wmi credentials, comes with properties form
     *
     * @return java.util.Properties
     */
    public Properties getWmiCred()
    {
        return this.wmiCred;
    }

    /**
     * Sets the wmi credentials required
     *
     * @param Properties
     *            datatype that contains the credentials
     */
    public void setWmiCred(Properties wmiCred)
    {
        this.wmiCred = wmiCred;
    }

    /**
     * @return Returns the networkCredentials.
     */
    public HashMap getNetworkCredentials()
    {
        return networkCredentials;
    }
    /**
     * @param credentials Network Credentials to set.
     */
    public void setNetworkCredentials(HashMap credentials)
    {
        this.networkCredentials = credentials;
    }



    /**
     * @return Returns the domain credentials.
     */
    public Properties getDomainCredentials()
    {
        return domainCredentials;
    }
    
    /**
     * @param prop set the domain credentials.
     */
    public void setDomainCredentials(Properties prop)
    {
        domainCredentials = prop;
    }
    
    /**
     * To Return the Discovery Type
     * @return scanType
     */
    public String getScanType()
    {
        return scanType;
    }

    /**
     * To Set the Discovery Type
     * @param scanType
     */
    public void setScanType(String scanType)
    {
        this.scanType = scanType;
    }

    /**
     * To return the status of {@link isSnmpScanDone} which is for snmp operation
     * @return isSnmpScanDone
     */
    public boolean isSnmpScanDone()
    {
        return isSnmpScanDone;
    }

    /**
     * To set the {@link isSnmpScanDone to given status}
     * @param isSnmpScanDone
     */
    public void setIsSnmpScanDone(boolean isSnmpScanDone)
    {
        this.isSnmpScanDone = isSnmpScanDone;
    }
    /**
     * To return the status of {@link isCiscoScanDone} which is for cisco scan operations
     * @return isCiscoScanDone
     */
    public boolean isCiscoScanDone()
    {
        return isCiscoScanDone;
    }

    /**
     * To set the {@link isCiscoScanDone to given status}
     * @param isCiscoScanDone
     */
    public void setIsCiscoScanDone(boolean isCiscoScanDone)
    {
        this.isCiscoScanDone = isCiscoScanDone;
    }
    /**
     * To return the status of {@link isUnixScanDone} which is for telnet\ssh operation
     * @return isUnixScanDone
     */
    public boolean isUnixScanDone()
    {
        return isUnixScanDone;
    }
    /**
     * To set the {@link isUnixScanDone to given status}
     * @param isUnixScanDone
     */
    public void setIsUnixScanDone(boolean isUnixScanDone)
    {
        this.isUnixScanDone = isUnixScanDone;
    }
    /**
     * To return the status of {@link isWindowsScanDone} which is for windows operation
     * @return isWindowsScanDone
     */
    public boolean isWindowsScanDone()
    {
        return isWindowsScanDone;
    }
    /**
     * To set the {link isWindowsScanDone} to given status
     * @param isWindowsScanDone
     */
    public void setIsWindowsScanDone(boolean isWindowsScanDone)
    {
        this.isWindowsScanDone = isWindowsScanDone;
    }

    /**
     * To return the status of {@link isVMScanDone} which is for VM operation
     * @return isVMScanDone
     */
    public boolean isVMScanDone()
    {
        return isVMScanDone;
    }

    /**
     * To set the {link isVMScanDone} to given status
     * @param isVMScanDone
     */
    public void setIsVMScanDone(boolean isVMScanDone)
    {
        this.isVMScanDone = isVMScanDone;
    }

    
    /**
     * To set the Domain Id, Used for Scanning Computers in Domains 
     * @param domainId
     */
    public void setDomainId(Long domainId)
    {
        this.domainId = domainId;
    }

    /**
     * To return the Domain Id present in this Discovery Object
     * @return domainId
     */
    public Long getDomainId()
    {
        return this.domainId;
    }

    
    /**
     * To set the Network Id, Used for Scanning Computers in Network 
     * @param networkId
     */
    public void setNetworkId(Long networkId)
    {
        this.networkId = networkId;
    }
    
    /**
     * To return the Network Id present in this Discovery Object
     * @return networkId
     */
    public Long getNetworkId()
    {
        return this.networkId;
    }
    
    
    /**
     * To return windows or unix or snmp or unknown device Id
     * @return deviceTypeId
     */
    public int getDeviceTypeId()
    {
        return this.deviceTypeId;
    }
    /**
     * To set the type of discovered device
     * @param deviceTypeId
     */
    public void setDeviceTypeId(int deviceTypeId)
    {
        // This sets the type found by the current scan; lastDiscoveryDeviceTypeId keeps the type
        // loaded from the previous discovery.
        this.deviceTypeId = deviceTypeId;
    }
    /**
     * To retrun the windows or unix or snmp or unknown device Id during its last discovery
     * @return lastDiscoveryDeviceTypeId
     */
    public int getLastDiscoveryDeviceTypeId()
    {
        return this.lastDiscoveryDeviceTypeId;
    }
    
    /**
     * To set the type of device ( windows or unix or snmp or unknown) during last discovery
     * @param lastDiscoveryDeviceTypeId
     */
    public void setLastDiscoveryDeviceTypeId(int lastDiscoveryDeviceTypeId)
    {
        // Overrides the value loaded or guessed in setDeviceDetailsToScan.
        this.lastDiscoveryDeviceTypeId = lastDiscoveryDeviceTypeId;
    }

    /**
     * The Credentials with which Scan is executed
     * @return
     */
    public Long getScannedCredential() {
        return scannedCredId ;
    }

    /**
     * To set the Credentials with which Scan was executed
     * @param credId Id of the Credentials 
     */
    public void setScannedCredential(Long credId) {
        this.scannedCredId = credId;
    }
    
    /**
     * This method will return the Audit ID of this Scan
     * @return Audit ID
     */
    public Long getAuditId()
    {
        return this.auditId;
    }
    
    /**
     * This method will set the Audit ID for this Scan
     */
    public void setAuditId(Long audId)
    {
        this.auditId = audId;
    }
    
    /**
     * This method will return the Resouce ID of the DC present in the device represented by this DO.
     * @return Resouce ID
     */
    public Long getDCResourceId()
    {
        return this.dcResourceId;
    }
    
    /**
     * This method will set the Resouce ID of the DC present in the device represented by this DO.
     */
    public void setDCResourceId(Long dcResId)
    {
        this.dcResourceId = dcResId;
    }
  
    /**
     * This returns if Domain + Super Admin Credential is already Queried
     * @return boolean {@link DiscoveryObject.isDomainCredQueried}
     */
    public boolean isDomainCredQueried()
    {
        return isDomainCredQueried;
    }

    /**
     * To set Domain Credential Query Status
     * @param isDomainCredQueried
     */
    public void setDomainCredQueried(boolean isDomainCredQueried)
    {
        this.isDomainCredQueried = isDomainCredQueried;
    }

    /**
     * This Method will return if Computer+Local Admin Credential is already Queried
     * @return boolean {@link DiscoveryObject.isLocalCredQueried}
     */
    public boolean isLocalCredQueried()
    {
        return isLocalCredQueried;
    }

    /**
     * To set Computer Level Credential Query Status
     * @param isLocalCredQueried
     */
    public void setLocalCredQueried(boolean isLocalCredQueried)
    {
        this.isLocalCredQueried = isLocalCredQueried;
    }

    /**
     * This Method will return if Network Credential is already Queried
     * @return boolean {@link DiscoveryObject.isNetworkCredQueried}
     */
    public boolean isNetworkCredQueried()
    {
        return isNetworkCredQueried;
    }
    
    /**
     * To set Network Level Credential Query Status
     * @param isNetworkCredQueried
     */
    public void setNetworkCredQueried(boolean isNetworkCredQueried)
    {
        this.isNetworkCredQueried = isNetworkCredQueried;
    }

    
    /**
     * This method will return the State of On Demand Executing Discovery Mode
     * @return scanModeId
     */
    public Long getScanModeId() {
        return scanModeId;
    }

    /**
     * To set the State of On Demand Executing Discovery Mode 
     * @param scanModeId
     */
    public void setScanModeId(Long scanModeId) {
        this.scanModeId = scanModeId;
    }

    /*Method to set Full or Delta discovery type*/
    public void setScanTypeId(Long scanTypeId){
        this.scanTypeId = scanTypeId;
    }
    
    /*Get the Delta or Full scan type*/
    public Long getScanTypeId(){return scanTypeId;}
    
    /**
     * Internal method that sets the device details from the device inventory
     *
     * @exception Exception
     *                Throws exception if failed to set the properties
     *
     */
    private void setDeviceDetailsToScan() throws Exception
    {
        // A device given only by name gets its resource id here. If no id is found, deviceId stays
        // null, the query below is skipped, and every derived field keeps its default.
        if(deviceId == null)
        {
            setDeviceId(); //Will set the deviceId
        }

        // Everything below runs only when a resource id is known, either passed in or resolved
        // from the name.
        if(deviceId != null)
        {
        	
        	// The joins bring SystemInfo, OsInfo, DiscoveryDetails and Resources_OtherAppsMap
        	// columns back in one DataObject. Each table is checked with containsTable before it
        	// is read.
        	SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("Resources"));
        	Join resJoinSI = new Join("Resources", "SystemInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID"}, 1);
        	sq.addJoin(resJoinSI);

        	Join siJoinOS = new Join("SystemInfo", "OsInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID"}, 1);
        	sq.addJoin(siJoinOS);

        	Join resJoinDDN = new Join("Resources", "DiscoveryDetails", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID"}, 1);
        	sq.addJoin(resJoinDDN);
        	//Resources_OtherAppsMap  
        	Join resToOtherMappingJoin = new Join("Resources","Resources_OtherAppsMap",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},1);
        	sq.addJoin(resToOtherMappingJoin);

        	sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        	sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        	sq.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
        	sq.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
        	sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        	sq.addSelectColumn(Column.getColumn("SystemInfo", "AGENTID"));
        	sq.addSelectColumn(Column.getColumn("SystemInfo", "AGENTPORT"));
        	sq.addSelectColumn(Column.getColumn("SystemInfo", "LASTAGENTSCANTIME"));
        	sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
        	sq.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "*"));
        	// This limits the result to the rows of this one resource id.
        	sq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), deviceId, 0));

        	DataObject dObject = DataAccessUtil.getInstance().get(sq);

            // DEVICETYPEID is read as a Long, from the first row only. A null value leaves
            // lastDiscoveryDeviceTypeId at 0, so the OS-name fallback below runs.
            if(dObject.containsTable("DiscoveryDetails"))
            {
                Long devTypeId = (Long)dObject.getFirstValue("DiscoveryDetails","DEVICETYPEID");
                if(devTypeId != null)
                {
                    lastDiscoveryDeviceTypeId = devTypeId.intValue();
                }
            }

            // The type is guessed from the OS name only when DiscoveryDetails gave no type (left
            // at 0) or gave unknown_device. The ids compared and assigned here are the static
            // values from initDeviceTypeIds, so the constructors load those before calling this
            // method.
            if(lastDiscoveryDeviceTypeId == 0 || lastDiscoveryDeviceTypeId == unknown_device)
            {
                if(dObject.containsTable("OsInfo"))
                {
                    String osName = (String)dObject.getFirstValue("OsInfo","OSNAME");
                    // A null, empty or "-" OS name counts as no OS information and gives
                    // unknown_device, not unix_device.
                    if(osName!= null && !"".equals(osName) && !"-".equals(osName))
                    {
                        Pattern p1 = Pattern.compile("window",Pattern.CASE_INSENSITIVE);
                        Pattern p2 = Pattern.compile("microsoft",Pattern.CASE_INSENSITIVE);
                        Matcher m1 = p1.matcher(osName);
                        Matcher m2 = p2.matcher(osName);
                        // Matching is a case-insensitive substring search, and the Windows test
                        // runs before the VMware test. For example, "Microsoft Windows Server"
                        // gives windows_device and "VMware ESXi" gives vmware_device. Any other
                        // non-empty name, such as "Ubuntu" or "AIX", falls through to unix_device.
                        if(m1.find() || m2.find())
                        {
                            lastDiscoveryDeviceTypeId = windows_device;
                        }
                       else
                        {
                           Pattern p3 = Pattern.compile("vmware",Pattern.CASE_INSENSITIVE);
                           Pattern p4 = Pattern.compile("esx",Pattern.CASE_INSENSITIVE);
                           Matcher m3 = p3.matcher(osName);
                           Matcher m4 = p4.matcher(osName);
                           if(m3.find() || m4.find())
                           {
                               lastDiscoveryDeviceTypeId = vmware_device;
                           }
                           else
                           {
                              lastDiscoveryDeviceTypeId = unix_device;
                           }

                        }
                    }
                    else
                    {
                        lastDiscoveryDeviceTypeId = unknown_device ;
                    }
                }
                else
                {
                    // No OsInfo row at all also gives unknown_device.
                    lastDiscoveryDeviceTypeId = unknown_device ;
                }

            }

            if(dObject.containsTable("SystemInfo"))
            {
                // The casts expect AGENTID and LASTAGENTSCANTIME as String and AGENTPORT as Long.
                // A different stored type throws ClassCastException, which the constructors catch
                // and log.
                agentId = (String)dObject.getFirstValue("SystemInfo","AGENTID");
                agentPort = (Long)dObject.getFirstValue("SystemInfo", "AGENTPORT");
                lastAgentScanTime = (String)dObject.getFirstValue("SystemInfo", "LASTAGENTSCANTIME");
            }   

            // These ids record the domain and network of the last discovery. They are kept apart
            // from domainId and networkId, which callers set for the current scan.
            if(dObject.containsTable("DiscoveryDetails"))
            {
                lastDiscoveryDomainId = (Long)dObject.getFirstValue("DiscoveryDetails","DOMAINID");
                lastDiscoveryNetworkId = (Long)dObject.getFirstValue("DiscoveryDetails","NETWORKID");   
            }

            // A name passed to a constructor takes precedence; RESOURCENAME is used only when no
            // name was given.
            if(deviceName == null && dObject.containsTable("Resources"))
            {
                deviceName = (String) dObject.getFirstValue("Resources", "RESOURCENAME");
            }
            // Only the first mapping row is read. dcResourceId is set only when that row's
            // SCANTYPE maps to the "DC Agent" constant string; otherwise it stays null.
            if(dObject.containsTable("Resources_OtherAppsMap")) {
            	Row resOtherRow = dObject.getFirstRow("Resources_OtherAppsMap");
            	// This local Long is the numeric mapping type from Resources_OtherAppsMap. It is
            	// separate from the String field scanType, which it hides inside this block.
            	Long scanType = resOtherRow.getLong("SCANTYPE");
            	Long otherResourceId = resOtherRow.getLong("OTHERAPPID");
            	// getDiscoveryConstantString turns the numeric SCANTYPE into its constant name
            	// before the comparison.
            	if("DC Agent".equals(NodeDiscovery.getInstance().getDiscoveryConstantString(scanType))) {
            		setDCResourceId(otherResourceId);
            	}
            }
        }
    }


    /**
     * Sets the resource id for the given ip address
     *
     * @exception Exception
     *                Will throw exception when getting the properties
     */
    private void setDeviceId() throws Exception
    {
        // The resource id is resolved from deviceName through AssetUtil. A null result makes
        // setDeviceDetailsToScan skip the query.
        deviceId = AssetUtil.getInstance().getDeviceIdForScan(deviceName);
    }

    /**
     * Sets the device Type IDvalues
     *
     * @exception Exception
     *                Will throw exception when getting the properties
     */
    private void initDeviceTypeIds() throws Exception{

        // Each id is looked up by one type name: unix_device takes the id stored for "HP-UX" and
        // snmp_device the id stored for "router". unknown_device is not assigned here. A null
        // lookup result throws a NullPointerException on intValue(), which the constructors catch.
        windows_device = DiscoveryUtil.getInstance().getDeviceTypeId("windows").intValue();
        unix_device = DiscoveryUtil.getInstance().getDeviceTypeId("HP-UX").intValue();
        snmp_device = DiscoveryUtil.getInstance().getDeviceTypeId("router").intValue();
        vmware_device = DiscoveryUtil.getInstance().getDeviceTypeId("vmware").intValue();
        cisco_device = DiscoveryUtil.getInstance().getDeviceTypeId("cisco").intValue();


    }

    /**
     * Initializes the Error String values
     */
    private void initErrorStrings() throws Exception{

        // The codes are appended to the static errorList shared by all instances, in this fixed
        // order. The constructors call this only together with initDeviceTypeIds, while
        // windows_device is still 0.
        errorList.add("ER_NO_RESPONSE_FOR_PING");
        errorList.add("ER_SERVER_NOT_AVAILABLE");
        errorList.add("ER_WBEM_ACCESS_DENIED");
        errorList.add("ER_COM_ACCESSDENIED");
        errorList.add("ER_DISCOVERY_FAILURE");
        errorList.add("ER_JNI_FAILURE");
        errorList.add("ER_OUT_OF_MEMORY");
        errorList.add("ER_NULL_MACHINE");
        errorList.add("ER_NO_DATA_EXISTS");
        errorList.add("ER_TELNET_LOGIN_FAILURE");
        errorList.add("ER_TELNET_CONNECTION_FAILURE");
        errorList.add("ER_AGENT_FAILED_CONNECT");
        errorList.add("ER_NO_AGENT_NOT_AGENTLESS");
        errorList.add("ER_SNMP_NEW_MODEL");
        errorList.add("ER_SNMP_CONNECTION_FAILED");
        errorList.add("ER_AGENT_TIMEOUT");
        errorList.add("ER_CLASS_NOT_REG");
        errorList.add("ER_WBEM_SERVICE_DISABLED");
        errorList.add("ER_UNSUPPORTED_OPERATION");
        errorList.add("ER_SSH_CONNECTION_REFUSED");
        errorList.add("ER_HTTP_CONNECTION_REFUSED");
        errorList.add("ER_CISCOAPI_NOT_AVAILABLE");
        errorList.add("ER_PRODUCTTYPE_HIDDEN");
        errorList.add("ER_HANDSHAKE_FAILURE");
        errorList.add("ER_AUTH_TOKEN_AUTHENTICATION_FAILURE");
        errorList.add("ER_SERVER_COMMUNICATION_FAILURE");
        errorList.add("ER_AGENT_UPGRADE_NOT_ALLOWED_IN_HTTP");
        errorList.add("ER_VMWARE_CONNECTION_FAILED");
        errorList.add("ER_DC_NOT_CONFIGURED");
        errorList.add("ER_DC_NOT_REACHABLE");
        errorList.add("ER_DC_USER_NOT_AVAILABLE");
        errorList.add("ER_AGENT_SCAN_ALREADY_RUNNING");
        errorList.add("ER_AGENT_AGENT_NOT_LIVE");
        errorList.add("ER_AGENT_SCAN_CHECK_LATER");
        errorList.add("ER_AGENT_DC_TIMEOUT_ERROR");
        errorList.add("ER_AGENT_DC_GENERAL_FAILURE");
        errorList.add("ER_DC_ACCESS_ERROR");
        errorList.add("ER_DC_TIMEOUT_ERROR");
        errorList.add("ER_DC_LOCK_ERROR");
        errorList.add("ER_DC_CONTROL_BLOCK_ERROR");
        errorList.add("ER_DC_NW_PATH_ERROR");
        errorList.add("ER_DC_WMI_CONNECTION_ERROR");

    }

	/**
	 * Returns the stored flag, which is never null because the setter skips null values.
	 */
	public Boolean isScanUsingAgentInNetworkScan() {
		return isScanUsingAgentInNetworkScan;
	}

	public void setIsScanUsingAgentInNetworkScan(Boolean value) {
		// A null argument is ignored and the previous value (true by default) is kept, so the
		// getter never returns null.
		if(value != null)
		{
		   this.isScanUsingAgentInNetworkScan = value;
		}
	}


}
