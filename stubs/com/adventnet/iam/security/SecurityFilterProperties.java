// Stand-in for the security layer (com.adventnet.iam.security): the URL rules of one security
// filter context, read from the security XML files of a folder (the form SecurityGen writes: <url>
// elements with their path, method, roles, authentication and input_data template, grouped in
// <urls> that give the defaults; <jsontemplate> elements with their keys). A context has
// properties only once they are created for it; getInstance gives null otherwise, and the v3 API
// then validates nothing. The root web application's context ("") is named ROOT.
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

    private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<>();

    private final List<URLRule> urlRules;

    public SecurityFilterProperties(String context, List<URLRule> urlRules) {
        this.urlRules = urlRules;
        INSTANCES.put(name(context), this);
    }

    /** The properties of the context, made from the security XML files (security*.xml) of the folders. */
    public static SecurityFilterProperties initialize(String context, File... dirs) throws Exception {
        Map<String, URLRule> rules = new LinkedHashMap<>();
        List<File> files = new ArrayList<>();
        for (File dir : dirs) {
            File[] inDir = dir.listFiles((d, n) -> n.startsWith("security") && n.endsWith(".xml"));
            Arrays.sort(inDir);
            files.addAll(Arrays.asList(inDir));
        }
        for (File file : files) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            NodeList urls = root.getElementsByTagName("url");
            for (int i = 0; i < urls.getLength(); i++) {
                Element url = (Element) urls.item(i), group = (Element) url.getParentNode();
                String roles = attribute(url, group, "roles"), template = null;
                NodeList params = url.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element) params.item(j);
                    if ("input_data".equals(param.getAttribute("name")) && param.hasAttribute("template")) {
                        template = param.getAttribute("template");
                    }
                }
                ActionRule rule = new ActionRule(url.getAttribute("method"),
                        "ZSEC_DEFAULT_OPERATION_VALUE", roles.isEmpty() ? null : Arrays.asList(roles.split(",")), template,
                        "required".equals(attribute(url, group, "authentication")));
                for (Map.Entry<String, String> attribute : SecurityUtil.convertToMap(url).entrySet()) {
                    rule.setCustomAttribute(attribute.getKey(), attribute.getValue());
                }
                rules.computeIfAbsent(url.getAttribute("path"), path -> new URLRule(path, null)).addActionRule(rule);
            }
            NodeList templates = root.getElementsByTagName("jsontemplate");
            for (int i = 0; i < templates.getLength(); i++) {
                Element template = (Element) templates.item(i);
                Map<String, String> keys = new LinkedHashMap<>();
                NodeList keyList = template.getElementsByTagName("key");
                for (int j = 0; j < keyList.getLength(); j++) {
                    Element key = (Element) keyList.item(j);
                    keys.put(key.getAttribute("name"), key.hasAttribute("template") ? key.getAttribute("template") : null);
                }
                new JSONTemplateRule(template.getAttribute("name"), keys);
            }
        }
        return new SecurityFilterProperties(context, new ArrayList<>(rules.values()));
    }

    /** The URL's own attribute, else its group's. */
    private static String attribute(Element url, Element group, String name) {
        return url.hasAttribute(name) ? url.getAttribute(name) : group.getAttribute(name);
    }

    private static String name(String context) {
        return context.isEmpty() || "/".equals(context) ? "ROOT" : context;
    }

    public static SecurityFilterProperties getInstance(String context) {
        return context == null ? null : INSTANCES.get(name(context));
    }

    /** The contexts that have security properties. */
    public static java.util.Set<String> getServiceWebContexts() {
        return INSTANCES.keySet();
    }

    public URLRule getURLRule(String uri) {
        for (URLRule rule : urlRules) {
            if (rule.matches(uri)) {
                return rule;
            }
        }
        return null;
    }

    /** The first rule of the URI that has actions for the HTTP method, else the first rule of the URI. */
    public URLRule getURLRule(String uri, String method) {
        for (URLRule rule : urlRules) {
            if (rule.matches(uri) && rule.getActionRuleLookupMap().containsKey(method.toUpperCase())) {
                return rule;
            }
        }
        return getURLRule(uri);
    }
}
