/*
 * Stand-in for the integrations framework's servlet, which no registry serves: the fields of an integrated
 * product's module that a sync may map are the names listed in
 * <plug-in folder>/<product>/<module>/conf/fields.properties (none when there is no such file).
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

public class IntegrationServlet extends HttpServlet {

    public HashSet getFieldsForModule(String product, String module) throws Exception {
        HashSet fields = new HashSet();
        File file = new File(IntegrationHandler.getPluginDir() + File.separator + product + File.separator + module + File.separator + "conf", "fields.properties");
        if (file.exists()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            fields.addAll(props.stringPropertyNames());
        }
        return fields;
    }
}
