/*
 * Holds the hardware, BIOS, owner and network identity values gathered for one computer, each read
 * and written through a getter and setter pair. Most setters store the argument as given, but
 * setUserName, setChassisType and setDomainRole change the value or other state on the way in.
 * getName builds the host name from name, dnsHostName, domainName, isWorkgroup and dnsDomainName,
 * so those setters should run before it is read. getName also writes its result back into name and
 * may perform a DNS lookup.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ComputerSystemInfo Class holds all the relavent information for a particular Computer.
 * <p>
 */

public class ComputerSystemInfo{
	/**
	 * Per-instance logger; getName logs at INFO on every call.
	 */
	private Logger logger = Logger.getLogger(ComputerSystemInfo.class.getName());
       
	private String name;
	public void setName( String nameArg ) {
		this.name = nameArg;
	}
	/**
	 * Builds a lowercase, dotted host name in stages and stores each stage back in name, so a
	 * later call starts from the already qualified value. Example: with name "pc1" and domainName
	 * "corp.example", the first step gives "pc1.corp.example". The lookup is then skipped because
	 * the name now has a dot, and the result is "pc1.corp.example". The method returns null when
	 * name is null and dnsHostName is null or blank.
	 */
	public String getName() {	
		logger.log(Level.INFO, "************From getName()**************" );	
		if(name != null && !"".equals(name.trim())){
			//a bare host name is completed with the domain name when that one is dotted
			if(name.indexOf(".") == -1 && this.domainName != null && this.domainName.indexOf(".") != -1){
				name = name.trim() + "." + this.domainName.trim();
			}
		}else if(this.dnsHostName != null && !"".equals(this.dnsHostName.trim())){
			// A missing or blank name is replaced by dnsHostName as stored, untrimmed.
			name = this.dnsHostName; 
		}
		//try to resolve a bare host name into its FQDN
		if(name != null && name.indexOf(".") == -1){
			try {   
				// The canonical name replaces name only when it begins with the bare name,
				// ignoring case. "pc1" resolving to "pc1.corp.example" is taken, while a different
				// host, or the IP text that getCanonicalHostName returns when the reverse lookup
				// fails, is not. Any lookup failure is logged and name stays as it was.
				InetAddress address =  InetAddress.getByName(name);			 
				String rdns = address.getCanonicalHostName().toLowerCase();				
				if (rdns.startsWith(name.toLowerCase())){
					name = new String(rdns);
				}
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception while getting FQDN : {0}",e.toString());
			}
		}
		
		if ( name != null ) {
			//if its a domain member, append the domain
			if ( name.indexOf(".") == -1 && !this.isWorkgroup && this.domainName != null ) {
				name = name + "." + this.domainName;
			}
			
			//otherwise fall back to the DNS domain name
			if(name.indexOf(".") == -1 && this.dnsDomainName != null && this.dnsDomainName.indexOf(".") != -1){
				name = name.trim() + "." + this.dnsDomainName.trim();
			}
			// Lower-casing comes last so every suffix added above is lowered too.
			name = name.toLowerCase();
		}
		return name;
	}
	
	private String domainName = null;
	public void setDomainName( String domainNameArg ) {		
		this.domainName = domainNameArg;
	}
	public String getDomainName() {
		return this.domainName;
	}
	
	private String manufacturer;
	public void setManufacturer( String manufacturerArg ) {
		this.manufacturer = manufacturerArg;
	}
	public String getManufacturer() {
		return this.manufacturer;
	}
	
	private String model;
	public void setModel( String modelArg ){
		this.model = modelArg;
	}
	public String getModel() {
		return this.model;
	}
	
	private String serviceTag;
	public void setServiceTag( String serviceTagArg ) {
		this.serviceTag = serviceTagArg;
	}
	public String getServiceTag() {
		return this.serviceTag;
	}
	
	private String userName;
	/**
	 * Keeps only the text after the last backslash, so "CORP\jdoe" is stored as "jdoe"; null or
	 * blank values are stored unchanged.
	 */
	public void setUserName( String userNameArg ) {	
		//strip a leading DOMAIN\ prefix
		if(userNameArg!=null && !"".equals(userNameArg.trim())){		
			int lastIndex = userNameArg.lastIndexOf('\\');
			if(lastIndex !=-1){
				userNameArg = userNameArg.substring(lastIndex+1);
			}
		}
		
		this.userName = userNameArg;
	}
	public String getUserName() {
		
		// Falls back to primaryOwnerName only when userName is null; an empty userName is returned
		// as it is.
		if ( this.userName == null ) {
			return this.primaryOwnerName;
		}
		
		return this.userName;
	}
	
	private String workGroup;
	public void setWorkGroup( String workGroupArg ) {
		this.workGroup = workGroupArg;
	}
	public String getWorkGroup() {
		return this.workGroup;
	}
	
	private String biosName;
	public void setBiosName( String biosNameArg ) {
		this.biosName = biosNameArg;
	}
	public String getBiosName() {
		return this.biosName;
	}
	
	private String biosManufacturer;   
	public String getBiosManufacturer() {
		return biosManufacturer;
	}
	public void setBiosManufacturer(String biosManufacturer) {
		this.biosManufacturer = biosManufacturer;
	}

   private String biosVersion;
	public void setBiosVersion( String biosVersionArg ) {
		this.biosVersion = biosVersionArg;
	}
	public String getBiosVersion() {
		return this.biosVersion;
	}
        private String smBiosVersion;   
	public String getSmBiosVersion() {
		return smBiosVersion;
	}
	public void setSmBiosVersion(String smBiosVersion) {
		this.smBiosVersion = smBiosVersion;
	}
	
	private String biosDate;
	public void setBiosDate( String biosDateArg ) {
		this.biosDate = biosDateArg;
	}
	public String getBiosDate() {
		return this.biosDate;
	}
        
        private String chassisType = null;
        
	/**
	 * Reduces a comma-separated chassis list to its first number: "3,10" becomes "3", and "03"
	 * becomes "3" through Long.toString. A number outside the ComputerGroupAssigner limits is
	 * stored as UNKNOWN_CHASSIS_TYPE. Text that is not a plain integer, such as " 3" with a space,
	 * makes Long.valueOf throw and stores null. A null argument leaves the previous value
	 * untouched.
	 */
	public void setChassisType(String  chassisType){
		if(chassisType != null){
			String newChassisType = null;
			if(chassisType.indexOf(",") != -1){
				newChassisType = chassisType.substring(0,chassisType.indexOf(","));
			}
			else{
		       newChassisType = chassisType;
			}
		
			Long newChassisTypeLong = null;
			try{
				newChassisTypeLong = Long.valueOf(newChassisType);
				if(newChassisTypeLong <= ComputerGroupAssigner.CHASSIS_UPPER_LIMIT && newChassisTypeLong >= ComputerGroupAssigner.CHASSIS_LOWER_LIMIT){
					newChassisType =  newChassisTypeLong.toString();
					logger.log(Level.INFO, "chassisNumber "+newChassisType+"is found");
				}
				else{
					newChassisType =  ComputerGroupAssigner.UNKNOWN_CHASSIS_TYPE.toString();
					logger.log(Level.WARNING, "chassisNumber "+chassisType+" is not present in the range 1 to 36, Considering it as 'Unknown' chassis type");
				}
				
			}
			catch(Exception e){
				e.printStackTrace();
			   newChassisType = null;
			   logger.log(Level.WARNING, "exeception occured chassisNumber has been set as null");
			}
	          this.chassisType = newChassisType;
		}
	}

	public String getChassisType(){
		return chassisType;
	}
	private String totalPhysicalMemory;
	public void setTotalPhysicalMemory( String totalPhysicalMemoryArg ) {
		this.totalPhysicalMemory = totalPhysicalMemoryArg;
	}
	public String getTotalPhysicalMemory() {
		return this.totalPhysicalMemory;
	}
	
	private String memorySlotsCount = null;
	public void setMemorySlotsCount( String memorySlotsCountArg ) {
		this.memorySlotsCount = memorySlotsCountArg;
	}
	public String getMemorySlotsCount() {
		return this.memorySlotsCount;
	}
	
	private String primaryOwnerName = null;
	public void setPrimaryOwnerName( String primaryOwnerNameArg ) {
		this.primaryOwnerName = primaryOwnerNameArg; 
	}
	public String getPrimaryOwnerName() {
		return this.primaryOwnerName;
	}
	
	
	private String dnsHostName = null;
	public void setDnsHostName( String dnsHostNameArg ) {
		this.dnsHostName = dnsHostNameArg;
	}
	public String getDnsHostName() {
		return this.dnsHostName;
	}
	
	
	private String dnsDomainName = null;
	public void setDnsDomainName( String dnsDomainNameArg ) {
		this.dnsDomainName = dnsDomainNameArg;
	}
	public String getDnsDomainName() {
		return this.dnsDomainName;
	}
			
	private String agentId = null;
	public void setAgentId( String agentIdArg ) {
		this.agentId = agentIdArg;
	}
	public String getAgentId() {
		return this.agentId;
	}
	
	
	private String lastAgentScanTime = null;
	public void setLastAgentScanTime( String agentScanTimeArg ) {
		this.lastAgentScanTime = agentScanTimeArg;
	}
	public String getLastAgentScanTime() {
		return this.lastAgentScanTime;
	}
	
	/**
	 * Read by getName: while false, a dotless name gets domainName appended. Only setDomainRole
	 * sets it, and nothing in this class sets it back to false.
	 */
	private boolean isWorkgroup = false;
	private String domainRole = null;
	public void setDomainRole( String domainRoleArg ) {
		if(this.domainRole != null && ( ! "".equals(this.domainRole)  ) && ( !"0".equals(this.domainRole) || !"2".equals(this.domainRole) )){
			this.isWorkgroup = true;
		}
		this.domainRole = domainRoleArg;
	}
	public String getDomainRole() {
		return this.domainRole;
	}
	
	private Long logicalCPUCount = null;

	public Long getLogicalCPUCount() {
		return logicalCPUCount;
	}
	public void setLogicalCPUCount(Long logicalCPUCount) {
		this.logicalCPUCount = logicalCPUCount;
	}
	
	private String scanScriptVersion = null;
	public void setScanScriptVersion( String scanScriptVersionArg ) {
		this.scanScriptVersion = scanScriptVersionArg;
	}
	public String getScanScriptVersion() {
		return this.scanScriptVersion;
	}
	
	private String primaryIP = null;
	public void setPrimaryIP( String primaryIPArg ) {
		this.primaryIP = primaryIPArg;
	}
	public String getPrimaryIP() {
		return this.primaryIP;
	}
}
