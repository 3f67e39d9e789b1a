/*
 * Stand-in for the integrations framework's handler, which no registry serves: the folder of the integrated
 * products' plug-ins, <product>/<module>/conf/ under it (setting servicedesk.integrations.dir, else the folder
 * integrations of the server's home, server.dir or the working directory).
 */
package com.calvodex.integrations;

import java.io.File;

public class IntegrationHandler {

    public static String getPluginDir() {
        String dir = System.getProperty("servicedesk.integrations.dir");
        if (dir == null) {
            String home = System.getProperty("server.dir", System.getProperty("user.dir"));
            dir = home + File.separator + "integrations";
        }
        return dir;
    }
}
