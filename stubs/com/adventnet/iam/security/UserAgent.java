// Stand-in for the security layer (com.adventnet.iam.security): the browser, operating system and
// device read from a User-Agent header.
package com.adventnet.iam.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgent {

    // Checked in order: Edge and Opera also name Chrome, and Chrome also names Safari.
    private static final String[][] BROWSERS = {{"Edge", "Edg(?:e|A|iOS)?/(\\d+)\\.?(\\d*)"}, {"Opera", "OPR/(\\d+)\\.?(\\d*)"},
        {"Chrome", "Chrome/(\\d+)\\.?(\\d*)"}, {"Firefox", "Firefox/(\\d+)\\.?(\\d*)"}, {"Safari", "Version/(\\d+)\\.?(\\d*).*Safari/"},
        {"IE", "(?:MSIE |rv:)(\\d+)\\.?(\\d*)"}};
    private static final String[][] SYSTEMS = {{"Windows", "Windows NT (\\d+)\\.?(\\d*)"}, {"Android", "Android (\\d+)\\.?(\\d*)"},
        {"iOS", "OS (\\d+)_?(\\d*) like Mac OS X"}, {"Mac OS X", "Mac OS X (\\d+)[_.]?(\\d*)"}, {"Linux", "Linux()()"}};

    private String browserName, osName;
    private int browserMajorVersion, browserMinorVersion, osMajorVersion, osMinorVersion;
    private final String deviceName, deviceType;

    public UserAgent(String header) {
        String ua = header == null ? "" : header;
        for (String[] b : BROWSERS) {
            Matcher m = Pattern.compile(b[1]).matcher(ua);
            if (m.find()) {
                browserName = b[0];
                browserMajorVersion = number(m.group(1));
                browserMinorVersion = number(m.group(2));
                break;
            }
        }
        for (String[] s : SYSTEMS) {
            Matcher m = Pattern.compile(s[1]).matcher(ua);
            if (m.find()) {
                osName = s[0];
                osMajorVersion = number(m.group(1));
                osMinorVersion = number(m.group(2));
                break;
            }
        }
        deviceName = ua.contains("iPad") ? "iPad" : ua.contains("iPhone") ? "iPhone" : osName;
        deviceType = ua.contains("iPad") || ua.contains("Tablet") ? "Tablet" : ua.contains("Mobi") ? "Mobile" : "Desktop";
    }

    private static int number(String s) {
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public String getBrowserName() { return browserName; }
    public int getBrowserMajorVersion() { return browserMajorVersion; }
    public int getBrowserMinorVersion() { return browserMinorVersion; }
    public String getOsName() { return osName; }
    public int getOsMajorVersion() { return osMajorVersion; }
    public int getOsMinorVersion() { return osMinorVersion; }
    public String getDeviceName() { return deviceName; }
    public String getDeviceType() { return deviceType; }
}
