/*
 * Reads and updates agent settings stored as name/value rows in the AgentSettings table, and
 * derives TCP protocol and cipher options from them. Every lookup goes through getAgentDataObject,
 * which serves the whole table from one cache entry, so reads after the first skip the database.
 * getAgentParameter picks one row by PARAMNAME and returns its PARAMVALUE, and the TCP helpers
 * split that text on commas. updateAgentParameters writes a batch of new values back through
 * ResourcesUtil. Callers reach the shared instance through getInstance.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentSettingsUtil
{
    private static Logger logger = Logger.getLogger(AgentSettingsUtil.class.getName());

    private static AgentSettingsUtil tcpSettingsUtil = null;

    /**
     * Source lists for the PROTOCOLS and CIPHERS arrays in getTCPOptions and for
     * getDefaultCipherSuites.
     */
    private ArrayList<String> defaultProtocols = null;
    private ArrayList<String> defaultCiphers = null;

    public static AgentSettingsUtil getInstance() throws Exception
    {
        if(tcpSettingsUtil == null)
        {
            tcpSettingsUtil = new AgentSettingsUtil();
        }

        return tcpSettingsUtil;
    }

    /**
     * Reads from the cached table copy, so the result reflects the database as of the last cache
     * load.
     */
    private Row getAgentSettingsRow(String parameterName) throws Exception
    {
        DataObject tcpDO = this.getAgentDataObject();

        return tcpDO.getRow(
                "AgentSettings",
                this.getAgentSettingsCriteria(parameterName)
        );
    }

    private Criteria getAgentSettingsCriteria(String parameterName) {
        Criteria c = new Criteria(Column.getColumn("AgentSettings", "PARAMNAME"), parameterName, 0);
        return c;
    }

    private DataObject getAgentDataObject() throws Exception {

        // A cache hit hands every caller the same DataObject instance, which is why
        // updateAgentParameters clones it before editing.
        if(CacheUtil.getFromCache("AGENT_CONFIGURATIONS") != null) {
            return (DataObject)CacheUtil.getFromCache("AGENT_CONFIGURATIONS");
        }

        // A null criteria loads every AgentSettings row, so the single cached object can answer
        // any parameter name.
        DataObject agentDO = DataAccessUtil.getInstance().get("AgentSettings", (Criteria) null);

        ArrayList<String> affectedTables = new ArrayList<String>();
        affectedTables.add("AgentSettings");

        // Listing AgentSettings as the affected table ties this cache entry to that table.
        CacheUtil.addToCache("AGENT_CONFIGURATIONS", agentDO, affectedTables);

        return agentDO;
    }

    /**
     * Returns the PARAMVALUE text for the named setting. The code expects a matching row to exist
     * for every name asked for.
     */
    public String getAgentParameter(String parameterName) throws Exception {
        String value = null;

        Row tcpRow = getAgentSettingsRow(parameterName);
        value = (String) tcpRow.get("PARAMVALUE");

        return value;
    }

    public DataObject updateAgentParameters(Map<String, String> allSettings) throws Exception
    {
        DataObject agentSettingsDO = getAgentDataObject();
        // Edits go to the clone, so the instance held in the cache is not changed in place before
        // the update is saved.
        agentSettingsDO = (DataObject) agentSettingsDO.clone();

        Set<String> paramNames = allSettings.keySet();
        Iterator<String> paramNameIter = paramNames.iterator();

        // Each map key must name an existing setting row, and its value replaces that row's
        // PARAMVALUE. For example, {IS_TCP_ENABLED=false} rewrites only that row and leaves the
        // others as loaded.
        while (paramNameIter.hasNext()){
            String parameterName = paramNameIter.next();
            Row paramRow = agentSettingsDO.getRow(
                    "AgentSettings",
                    getAgentSettingsCriteria(parameterName)
            );

            String parameterValue = allSettings.get(parameterName);

            paramRow.set("PARAMVALUE", parameterValue);
            agentSettingsDO.updateRow(paramRow);
        }

        // All changed rows are saved in one update call, and the resulting DataObject is returned.
        return ResourcesUtil.getInstance().update(agentSettingsDO);
    }

    /**
     * Builds the settings payload. PROTOCOLS and CIPHERS come from the default lists, and
     * ENPROTOCOLS and ENCIPHERS come from the stored comma-separated values. ISENABLED holds the
     * text true or false rather than a boolean.
     */
    public JSONObject getTCPOptions() throws Exception
    {
        JSONObject options = new JSONObject();
        Boolean isEnabled = isTCPSettingsEnabled();

        //All available TCP protocols
        JSONArray protocols = new JSONArray();
        Iterator<String> protIterator = defaultProtocols.iterator();

        while (protIterator.hasNext())
        {
            protocols.put(protIterator.next());
        }

        //All available TCP ciphers
        JSONArray ciphers = new JSONArray();
        Iterator<String> ciphIterator = defaultCiphers.iterator();

        while (ciphIterator.hasNext())
        {
            ciphers.put(ciphIterator.next());
        }

        //Enabled TCP Protocols
        JSONArray enProtocols = new JSONArray();

        String[] enProts = getEnabledTCPProtocols();
        ArrayList<String> setProtocols = new ArrayList<>(Arrays.asList(enProts));

        protIterator = setProtocols.iterator();

        while (protIterator.hasNext())
        {
            enProtocols.put(protIterator.next());
        }

        //Enabled Ciphers
        JSONArray enCiphers = new JSONArray();

        String[] enCiphs = getEnabledTCPCipherSuites();

        ArrayList<String> setCiphers = new ArrayList<>(Arrays.asList(enCiphs));

        ciphIterator = setCiphers.iterator();

        while (ciphIterator.hasNext())
        {
            enCiphers.put(ciphIterator.next());
        }

        options.put("SETTINGTYPE", "TCP");
        options.put("ISENABLED", isEnabled.toString());
        options.put("PROTOCOLS", protocols);
        options.put("CIPHERS", ciphers);
        options.put("ENPROTOCOLS", enProtocols);
        options.put("ENCIPHERS", enCiphers);

        return options;
    }

    public boolean isTCPSettingsEnabled() throws Exception
    {
        boolean isTCPEnabled;
        String enabled = getAgentParameter("IS_TCP_ENABLED");

        // Only the exact lowercase text true enables TCP. A null value, TRUE or any other text
        // gives false.
        if ("true".equals(enabled)) {
            isTCPEnabled = true;
        } else {
            isTCPEnabled = false;
        }

        return isTCPEnabled;
    }

    public String[] getDefaultCipherSuites()
    {
        return defaultCiphers.toArray(new String[defaultCiphers.size()]);
    }

    public String[] getEnabledTCPProtocols() throws Exception
    {
        String enabledProtocols = getAgentParameter("ENABLED_TCP_PROTOCOLS");
        // Splits on commas without trimming. TLSv1.1,TLSv1.2 gives two entries, while a value
        // written with spaces keeps those spaces inside the entries.
        return enabledProtocols.split(",");
    }

    public String[] getEnabledTCPCipherSuites() throws Exception
    {
        String enabledCiphers = getAgentParameter("ENABLED_TCP_CIPHERS");
        return enabledCiphers.split(",");
    }

    /**
     * Returns the oldest listed protocol by checking from SSLv3 upward. For TLSv1.1,TLSv1.2 it
     * returns TLSv1.1. If no entry exactly matches one of the four names, for example when the
     * value is empty, it returns null.
     */
    public String getMinimumEnabledProtocol() throws Exception
    {
        String enProtocols = AgentSettingsUtil.getInstance().getAgentParameter("ENABLED_TCP_PROTOCOLS");
        String[] protocolsArray = enProtocols.split(",");

        ArrayList<String> protocols = new ArrayList<>(Arrays.asList(protocolsArray));

        if (protocols.contains("SSLv3")) {
            return "SSLv3";
        } else if (protocols.contains("TLSv1")) {
            return "TLSv1";
        } else if (protocols.contains("TLSv1.1")) {
            return "TLSv1.1";
        } else if (protocols.contains("TLSv1.2")) {
            return "TLSv1.2";
        }

        return null;
    }

    /**
     * Works like getMinimumEnabledProtocol but checks from TLSv1.2 downward, so TLSv1.1,TLSv1.2
     * gives TLSv1.2. Names must match exactly, so entries padded with spaces are not found.
     */
    public String getMaximumEnabledProtocol() throws Exception
    {
        String enProtocols = AgentSettingsUtil.getInstance().getAgentParameter("ENABLED_TCP_PROTOCOLS");
        String[] protocolsArray = enProtocols.split(",");

        ArrayList<String> protocols = new ArrayList<String>(Arrays.asList(protocolsArray));

        if (protocols.contains("TLSv1.2")) {
            return "TLSv1.2";
        } else if (protocols.contains("TLSv1.1")) {
            return "TLSv1.1";
        } else if (protocols.contains("TLSv1")) {
            return "TLSv1";
        } else if (protocols.contains("SSLv3")) {
            return "SSLv3";
        }

        return null;
    }
}
