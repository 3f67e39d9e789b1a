/*
 * Holds string-valued operating system details for a workstation, set through plain setters and
 * read back through getters. Most getters return the stored value unchanged. getName adds a vendor
 * prefix to Windows names. The total and free memory getters parse the stored text as a whole
 * number and multiply it by 1024 before returning it as text.
 */
package com.adventnet.servicedesk.asset;

/**
 * OperatingSystemInfo stores the information about the operating system running
 * on the workstation. It holds the name and version details of the OS.
 */

public class OperatingSystemInfo{

    /**
     * All details are kept as raw strings, so nothing is parsed or checked when a setter is
     * called; the numeric memory fields are parsed only when read.
     */
    private String name,version,buildNumber,servicePackMajor,servicePackMinor;
    private String productId;
    private String totalPhysicalMemory;

    public void setName(String nameArg){
        name = nameArg;
    }

    /**
     * The prefix is written back into the field, so a stored "Windows 10" is returned as
     * "Microsoft Windows 10" on this and every later call; later calls add no second prefix
     * because the value no longer starts with "Windows".
     */
    public String getName(){
        if(name != null && name.startsWith("Windows")){
            name = "Microsoft "+name;
        }
        return name;
    }

    public void setVersion(String versionArg){
        version = versionArg;
    }

    public String getVersion(){
        return version;
    }
    
    public void setBuildNumber(String buildNumberArg){
        buildNumber = buildNumberArg;
    }
    
    public String getBuildNumber(){
        return buildNumber;
    }
    
    public void setServicePackMajor(String servicePackMajorArg){
        servicePackMajor = servicePackMajorArg;
    }
    
    public String getServicePackMajor(){
        return servicePackMajor;
    }

    public void setServicePackMinor(String servicePackMinorArg){
        servicePackMinor = servicePackMinorArg;
    }
    
    public void setProductId(String productIdArg){
        this.productId = productIdArg;
    }

    public String getProductId(){
        return productId;
    }
    
    public void setTotalPhysicalMemory(String totalPhysicalMemoryArg){
        totalPhysicalMemory = totalPhysicalMemoryArg;
    }

    /**
     * Null, blank and the placeholder "-" come back unchanged. Any other value must parse as a
     * long, so text such as "4 GB" makes this throw NumberFormatException. For example, "2048" is
     * returned as "2097152".
     */
    public String getTotalPhysicalMemory(){
        if(totalPhysicalMemory != null){
            if((!"".equals(totalPhysicalMemory.trim())) && (!"-".equals(totalPhysicalMemory))){
                long l = (new Long(totalPhysicalMemory)).longValue() * 1024;
                return ""+l;
            }
        }
        return totalPhysicalMemory;
    }
    private String freePhysicalMemory = null;
    public void setFreePhysicalMemory(String freePhysicalMemoryArg){
    }
    
    private String totalVirtualMemory;
    public String getFreePhysicalMemory(){
        if(freePhysicalMemory != null){
            if((!"".equals(freePhysicalMemory.trim())) && (!"-".equals(freePhysicalMemory))){
                long l = (new Long(freePhysicalMemory)).longValue() * 1024;
                freePhysicalMemory = ""+l;
            }
        }
        return freePhysicalMemory;
    }
    
    public void setTotalVirtualMemory(String totalVirtualMemoryArg){
        totalVirtualMemory = totalVirtualMemoryArg;
    }

    /**
     * Uses the same checks and 1024 multiplier as getTotalPhysicalMemory and, like it, leaves the
     * stored field untouched.
     */
    public String getTotalVirtualMemory(){
        if(totalVirtualMemory != null){
            if((!"".equals(totalVirtualMemory.trim())) && (!"-".equals(totalVirtualMemory))){
                long l = (new Long(totalVirtualMemory)).longValue() * 1024;
                return ""+l;
            }
        }
        return totalVirtualMemory;
    }
    private String freeVirtualMemory = null;
    public void setFreeVirtualMemory(String freeVirtualMemoryArg){
    }
    
    public String getFreeVirtualMemory(){
        if(freeVirtualMemory != null){
            if((!"".equals(freeVirtualMemory.trim())) && (!"-".equals(freeVirtualMemory))){
                long l = (new Long(freeVirtualMemory)).longValue() * 1024;
                freeVirtualMemory = ""+l;
            }
        }
        return freeVirtualMemory;
    }
    
    private String osArchitecture = null;
    public void setOsArchitecture(String osArchitectureArg){
    	osArchitecture = osArchitectureArg;
    }
    
    public String getOsArchitecture(){
    	return osArchitecture;
    }
}
