package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UserAgent;

import javax.servlet.http.HttpServletRequest;

/**
 * <p> Holds the information collected from the {@link SecurityRequestWrapper#getUserAgent() } API call
 * along with the remote address of the request.
 */
public class AgentInfo {
    private String browserName = null;
    private String browserVersion = null;
    private String osName = null;
    private String osVersion = null;
    private String deviceName = null;
    private String deviceType = null;
    private String remoteIpAddress = null;

    /**
     * If the request cannot be wrapped, every field stays null.
     */
    public AgentInfo(HttpServletRequest httpRequest) {
        SecurityRequestWrapper request = SecurityRequestWrapper.getInstance(httpRequest);
        if (request != null) {
            UserAgent agent = request.getUserAgent();
            if(agent!=null) {
                browserName = agent.getBrowserName();
                // Major 17 and minor 4 give "17/4". The OS version below uses the same format.
                browserVersion = String.valueOf(agent.getBrowserMajorVersion())+"/"+String.valueOf(agent.getBrowserMinorVersion());
                osName = agent.getOsName();
                osVersion = String.valueOf(agent.getOsMajorVersion())+"/"+String.valueOf(agent.getOsMinorVersion());
                deviceName = agent.getDeviceName();
                deviceType = agent.getDeviceType();
            }
            // The remote address is recorded even when no user agent was parsed.
            remoteIpAddress = request.getRemoteAddr();
        }
    }

    /**
     * Returns browser name.
     *
     * @return a String containing the name of the browser. If there is no such information available then returns <code>null</code>
     * @see com.adventnet.iam.security.UserAgent#getBrowserName()
     */
    public String getBrowserName() {
        return browserName;
    }

    /**
     * Returns browser version. major version and minor version is separated by '/'.
     *
     * @return a String containing the version of the browser. If there is no such information available then returns <code>null</code>
     * @see com.adventnet.iam.security.UserAgent#getBrowserMajorVersion()
     * @see com.adventnet.iam.security.UserAgent#getBrowserMinorVersion()
     */
    public String getBrowserVersion() {
        return browserVersion;
    }

    /**
     * Returns name of the operating system.
     *
     * @return a String containing the name of the operating system. If there is no such information available then returns <code>null</code>
     * @see com.adventnet.iam.security.UserAgent#getOsName()
     */
    public String getOsName() {
        return osName;
    }

    /**
     * Returns version of the operating system. major version and minor version is separated by '/'.
     *
     * @return a String containing the version of the operating system. If there is no such information available then returns <code>null</code>
     * @see com.adventnet.iam.security.UserAgent#getOsMajorVersion()
     * @see com.adventnet.iam.security.UserAgent#getOsMinorVersion()
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Returns device name.
     *
     * @return a String containing the device name. If there is no such information available then returns <code>null</code>
     * @see com.adventnet.iam.security.UserAgent#getDeviceName()
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns device type.
     *
     * @return a String containing the device type. If there is no such information available then returns <code>null</code>
     * @see com.adventnet.iam.security.UserAgent#getDeviceType()
     */
    public String getDeviceType() {
        return deviceType;
    }
    /**
     * Returns the Internet Protocol (IP) address of the client or last proxy that sent the request {@link javax.servlet.ServletRequest#getRemoteAddr()}
     * @return a String containing the IP address of the client that sent the request
     */
    public String getRemoteIpAddress() {
        return remoteIpAddress;
    }

    /**
     * The remote IP address is left out of this text. Fields that are null are printed as the word
     * "null", because StringBuilder appends null that way.
     */
    @Override
    public String toString() {
        // 100 is only the starting capacity. The builder grows if the text is longer.
        StringBuilder out = new StringBuilder(100);
        out.append("{ browser: { name :  ");
        out.append(getBrowserName());
        out.append(',').append("version : ").append(getBrowserVersion());
        out.append("},").append("os : {");
        out.append("name : ").append(getOsName());
        out.append(",version:").append(getOsVersion());
        out.append("},");
        out.append("device:{ ").append("name : ").append(getDeviceName());
        out.append(',').append("type : ").append(getDeviceType());
        out.append("}}");
        return out.toString();
    }
}
