package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A Windows workstation's data and a domain's users and computers. The domain's objects are read
 * through the directory sync framework (ADSNativeHandler); the workstation's own data comes over
 * WMI, which only the product's native library on a Windows server reads and which is not in the
 * build, so those calls answer ER_DISCOVERY_FAILURE. The installed programs that a scan sent (XML)
 * are turned into the final software list here.
 */
public class WorkStationDiscoverUtil {

	private static final WorkStationDiscoverUtil INSTANCE = new WorkStationDiscoverUtil();
	private static final ThreadLocal<Boolean> OS_CHECK = ThreadLocal.withInitial(() -> Boolean.TRUE);

	public static WorkStationDiscoverUtil getInstance() {
		return INSTANCE;
	}

	/** Whether this thread's calls need the server's OS to read the workstation (false while a scan's XML is parsed). */
	public static void checkOS(boolean isCheckRequired) {
		OS_CHECK.set(isCheckRequired);
	}

	public static void resetOSCheckFlag() {
		OS_CHECK.set(Boolean.TRUE);
	}

	public Hashtable discoverWorkStation(String nodeName, String domainName, String userName, String password) throws Exception {
		throw wmiUnavailable(nodeName);
	}

	public boolean enableRemoteAdminandDcom(String nodeName, String domainName, String userName, String password) {
		return false;
	}

	public Hashtable getBasicSystemInfo(String adServerName, String nodeName, String userName, String password) throws Exception {
		throw wmiUnavailable(nodeName);
	}

	public ArrayList getFinalProgramsInformation(String nodeName, String domainName, String userName, String password, Properties osProp) throws Exception {
		throw wmiUnavailable(nodeName);
	}

	/**
	 * The installed programs (InstalledProgramsList) and Oracle products (OracleKey) with a name, one
	 * for each name; a Microsoft Office product gets its key (MicrosoftOfficeKeys, by product name).
	 */
	public ArrayList getFinalProgramsInfoAsList(Hashtable swhash, Properties osProp) {
		ArrayList result = new ArrayList();
		List<String> names = new ArrayList<String>();
		Hashtable officeKeys = (Hashtable) swhash.get("MicrosoftOfficeKeys");//No I18N
		for (String section : Arrays.asList("InstalledProgramsList", "OracleKey")) {//No I18N
			List programs = (List) swhash.get(section);
			for (Iterator it = programs == null ? null : programs.iterator(); it != null && it.hasNext(); ) {
				Properties program = (Properties) it.next();
				String name = program.getProperty("Name");//No I18N
				if (name == null || name.trim().isEmpty() || names.contains(name.trim().toLowerCase())) {
					continue;
				}
				names.add(name.trim().toLowerCase());
				if (officeKeys != null) {
					for (Object key : officeKeys.values()) {
						Properties keyProp = (Properties) key;
						if (name.equalsIgnoreCase(keyProp.getProperty("ProductName")) && keyProp.getProperty("Key") != null) {//No I18N
							program.setProperty("Key", keyProp.getProperty("Key"));//No I18N
						}
					}
				}
				result.add(program);
			}
		}
		return result;
	}

	/** The login names of the users under the OU (its distinguished name). */
	public String[] getADUsers(String domainName, String ouDN, String userName, String password, String lastImportTime) throws Exception {
		return names(domainName, ouDN, "(&(objectClass=user)(objectCategory=person))", "sAMAccountName");//No I18N
	}

	/** The names of the computers under the OU (its distinguished name). */
	public String[] getADComputers(String domainName, String ouDN, String userName, String password) throws Exception {
		return names(domainName, ouDN, "(objectClass=computer)", "cn");//No I18N
	}

	/** The domains of the network that the directory sync framework reaches. */
	public String[] getDomains() {
		return ADSNativeHandler.getDomainNames();
	}

	public String[] getComputersInDomain(String domainName, String domainController, String userName, String password) throws Exception {
		return names(domainName, null, "(objectClass=computer)", "cn");//No I18N
	}

	/** The domain's DNS name, from its naming context ("DC=corp,DC=example" gives "corp.example"). */
	public String getDomainName(String domainName, String domainController, String userName, String password) throws Exception {
		Properties asked = new Properties();
		asked.setProperty("USER_DOMAIN_NAME", domainName);//No I18N
		String context = ADSNativeHandler.getDomainDetails(asked).getProperty("DEFAULT_NAMING_CONTEXT");//No I18N
		StringBuilder sb = new StringBuilder();
		for (String part : context.split(",")) {
			sb.append(sb.length() == 0 ? "" : ".").append(part.substring(part.indexOf('=') + 1).trim());
		}
		return sb.toString();
	}

	private String[] names(String domainName, String baseDN, String filter, String attribute) throws Exception {
		Properties domain = new Properties();
		domain.setProperty("DOMAIN_NAME", domainName);//No I18N
		List found = ADSNativeHandler.getObjectsWithOutListener(domain, baseDN, new ArrayList<String>(Arrays.asList(attribute)), filter);
		List<String> names = new ArrayList<String>();
		for (Object o : found) {
			String name = ((Properties) o).getProperty(attribute);
			if (name != null) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The product's error code of a WMI error code ("0x" and its hexadecimal digits, as a WMI call fails with it):
	 * access denied by DCOM or by WMI, the machine's RPC server unavailable, out of memory; any other code is a
	 * failed discovery.
	 */
	public int getAdventNetErrorCode(String wmiErrorCode) {
		String code = wmiErrorCode == null ? "" : wmiErrorCode.trim().toLowerCase();
		String name = "ER_DISCOVERY_FAILURE";//No I18N
		if ("0x80070005".equals(code)) {
			name = "ER_COM_ACCESSDENIED";//No I18N
		} else if ("0x80041003".equals(code)) {
			name = "ER_WBEM_ACCESS_DENIED";//No I18N
		} else if ("0x800706ba".equals(code)) {
			name = "ER_SERVER_NOT_AVAILABLE";//No I18N
		} else if ("0x8007000e".equals(code)) {
			name = "ER_OUT_OF_MEMORY";//No I18N
		}
		return ServiceDeskUtil.getInstance().getAdventNetErrorCode(name);
	}

	private ServiceDeskException wmiUnavailable(String nodeName) throws Exception {
		ServiceDeskException sde = new ServiceDeskException("The workstation " + nodeName + " can't be read over WMI from this server");//No I18N
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE"));//No I18N
		return sde;
	}
}
