/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): the service desk's
 * modules that are integrated with the reporting service, by name with their ids, as the
 * integration's settings (GlobalConfig ZRMEIntegration, IntegModules: "name:id,name:id") list them;
 * a module is enabled while the integration is set up. Without the settings none is.
 */
package com.calvodex.zrmeinteg.modeler;

import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.util.LinkedHashMap;

public class DataModeler {

    private static final DataModeler INSTANCE = new DataModeler();

    public static DataModeler getInstance() {
        return INSTANCE;
    }

    public static LinkedHashMap getIntegModules() throws Exception {
        LinkedHashMap<String, Long> modules = new LinkedHashMap<>();
        String list = ConfigurationInterface.getConfigDetails("IntegModules");
        if (list != null) {
            for (String module : list.split(",")) {
                String[] nameAndId = module.split(":");
                modules.put(nameAndId[0].trim(), Long.valueOf(nameAndId[1].trim()));
            }
        }
        return modules;
    }

    public static boolean isModuleEnabled(String moduleName) throws Exception {
        return getIntegModules().containsKey(moduleName) && ZRConfigurator.getInstance().getZRIntegrationStatus();
    }
}
